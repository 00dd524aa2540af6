package kmi.smarts.smartsvision;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JLabel;

import kmi.tools.Parameters;

/**
 * The content of SMARTSVisionFrame: the live view of a unit's TelemetryTee at host:port. Written
 * for issue 16 with only what the frame calls, so that the configurator that opens it compiles:
 * it connects to the tee (a unit that does not answer fails connect, as the frame expects) and says
 * so; the scope windows that show the streamed channels are issue 17's.
 */
public class SMARTSVisionContainer extends Container
{
  private String _host;
  private int _port;
  private Socket _socket = null;
  private JLabel _status = new JLabel("", JLabel.CENTER);

  public SMARTSVisionContainer(String host, String port, boolean realTimeFFT, boolean negative,
                               int minBitLevel, int maxTxChannels, Parameters cpvValues,
                               Parameters snsValues, String diagnostics, boolean singlePane)
  {
    _host = host;
    _port = Integer.parseInt(port.trim());
  }

  public void init()
  {
    setLayout(new BorderLayout());
    add(_status, BorderLayout.CENTER);
  }

  public void connect() throws IOException
  {
    _socket = new Socket(_host, _port);
    _status.setText("Connected to " + _host + ":" + _port);
  }

  public void cleanup()
  {
    try
    {
      if (_socket != null)
        _socket.close();
    }
    catch (IOException e)
    {
      // closing anyway
    }
  }
}
