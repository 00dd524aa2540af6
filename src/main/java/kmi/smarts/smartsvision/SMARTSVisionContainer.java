/*
 * Connects to a unit's waveform stream and splits the incoming records among scope windows.
 * connect runs the handshake on the calling thread, then hands the socket's input to a daemon
 * reader thread; that thread alone fills _proxies and creates windows. cleanup, called from
 * another thread, clears _running, sends exit, closes the socket and destroys the proxies. init
 * lays out the status line and channel list and should run before connect, which writes into them.
 */
package kmi.smarts.smartsvision;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kmi.guiutil.GUI;
import kmi.smarts.guilib.MultiScopeProxy;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The live waveform viewer's content: connects to the unit's TelemetryTee (host, tee port), reads
 * its greeting "SMARTSId[:#serial] ch-Id ch-Id ...", selects up to maxTxChannels of those channels
 * (setdigchan), resumes the stream and feeds each SMARTSData record to the scope windows (one
 * window for all channels when singlePane, else one per channel). Shows the unit and channels.
 */
public class SMARTSVisionContainer extends Container
{
  private String _host;
  private int _port;
  private boolean _realTimeFFT, _negative, _singlePane;
  private int _minBitLevel, _maxTxChannels;
  private Parameters _cpv, _sns;
  private String _diagnostics;
  private JLabel _status = new JLabel(" ");
  private JTextArea _channels = new JTextArea();
  private Socket _socket = null;
  private String _station = "";
  /**
   * Holds one MultiScopeProxy per channel Id, or a single one under the empty key when singlePane.
   * Each is created when the first record for it arrives.
   */
  private Hashtable _proxies = new Hashtable();
  /**
   * Volatile because cleanup clears it on a different thread from the reader that tests it.
   */
  private volatile boolean _running = false;

  public SMARTSVisionContainer(String host, String port, boolean realTimeFFT, boolean negative,
      int minBitLevel, int maxTxChannels, Parameters cpvValues, Parameters snsValues,
      String diagnostics, boolean singlePane)
  {
    _host = host;
    _port = Misc.atoi(port);
    _realTimeFFT = realTimeFFT;
    _negative = negative;
    _minBitLevel = minBitLevel;
    _maxTxChannels = maxTxChannels;
    _cpv = cpvValues != null ? cpvValues : new Parameters();
    _sns = snsValues != null ? snsValues : new Parameters();
    _diagnostics = diagnostics != null ? diagnostics : "";
    _singlePane = singlePane;
  }

  public void init()
  {
    setLayout(new BorderLayout());
    _channels.setEditable(false);
    add(_status, BorderLayout.NORTH);
    add(new JScrollPane(_channels), BorderLayout.CENTER);
    _status.setText("Unit " + _host + ", port " + _port);
  }

  /** Connects and starts the stream; a unit that does not answer gets the viewer's message. */
  public void connect()
  {
    try
    {
      if (_host == null || _port <= 0)
        throw new IOException("no telemetry tee port");
      _socket = new Socket(_host, _port);
      DataInputStream in = new DataInputStream(_socket.getInputStream());
      StringBuffer greeting = new StringBuffer();
      // Reads the greeting one byte at a time up to the newline, dropping carriage returns; end of
      // stream before the newline counts as a failed connection.
      for (int c; (c = in.read()) != '\n'; )
      {
        if (c < 0)
          throw new IOException("connection closed");
        if (c != '\r')
          greeting.append((char) c);
      }
      StringTokenizer st = new StringTokenizer(greeting.toString());
      _station = st.hasMoreTokens() ? st.nextToken() : "";
      StringBuffer select = new StringBuffer("setdigchan");
      StringBuffer shown = new StringBuffer();
      // Channels beyond _maxTxChannels are neither selected nor listed; a limit of zero or less
      // selects none.
      for (int n = 0; st.hasMoreTokens() && n < _maxTxChannels; n++)
      {
        String ch = st.nextToken();
        int dash = ch.lastIndexOf('-');
        // Only the part before the last dash goes into setdigchan, e.g. "12-HNZ" becomes "12".
        // When the token has no dash, or its last dash is its first character, the whole token is
        // sent.
        select.append(' ').append(dash > 0 ? ch.substring(0, dash) : ch);
        shown.append(ch).append('\n');
      }
      _status.setText("Unit " + _station + " at " + _host + ":" + _port);
      _channels.setText(shown.toString());
      OutputStream out = _socket.getOutputStream();
      out.write((select + "\nresume\n").getBytes());
      out.flush();
      // Set before the reader starts so that its loop runs at least once.
      _running = true;
      Thread reader = new Thread("SMARTSVisionReader")
      {
        public void run()
        {
          readLoop(in);
        }
      };
      reader.setDaemon(true);
      reader.start();
    }
    catch (IOException e)
    {
      _status.setText("Not connected");
      GUI.error("Unable to connect to the unit's waveform data at " + _host + ":" + _port +
          " (" + e.getMessage() + "). Check that the unit runs TelemetryTee and is reachable.");
    }
  }

  private void readLoop(DataInputStream in)
  {
    try
    {
      while (_running)
      {
        SMARTSData sd = SMARTSData.read(in);
        String ch = sd.getUniqId();
        // In single pane mode every channel shares the proxy stored under the empty key.
        String key = _singlePane ? "" : ch;
        MultiScopeProxy proxy = (MultiScopeProxy) _proxies.get(key);
        if (proxy == null)
          _proxies.put(key, proxy = new MultiScopeProxy());
        // A channel's scope is created again whenever its proxy reports it closed, so a closed
        // window reopens with that channel's next record. Missing CPV. and SNS. entries default to
        // 1.0 and 1.25.
        if (proxy.isClosed(ch))
          proxy.create(_station, _station + " " + ch, ch, 0, _realTimeFFT, _negative, _minBitLevel,
              _cpv.getDouble("CPV." + ch, 1.0), _sns.getDouble("SNS." + ch, 1.25), _diagnostics, null);
        proxy.addSamples(ch, sd);
      }
    }
    catch (IOException e)
    {
      // An exception after cleanup has cleared _running comes from closing the socket, so the
      // status line is left as it is.
      if (_running)
        _status.setText("Disconnected: " + e.getMessage());
    }
  }

  /** Ends the stream (exit) and closes the scope windows. */
  public void cleanup()
  {
    _running = false;
    try
    {
      if (_socket != null)
      {
        try
        {
          // The finally closes the socket even if writing exit fails; the write error itself is
          // swallowed below.
          _socket.getOutputStream().write("exit\n".getBytes());
        }
        finally
        {
          _socket.close();
        }
      }
    }
    catch (IOException ignore)
    {
    }
    java.util.Enumeration e = _proxies.elements();
    while (e.hasMoreElements())
      ((MultiScopeProxy) e.nextElement()).destroy();
  }
}
