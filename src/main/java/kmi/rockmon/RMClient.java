package kmi.rockmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import kmi.tools.DiskStringQueue;
import kmi.tools.Parameters;

/**
 * One report to a monitor server: connect() sends the unit's identity, its SOH values and the
 * queued new-file names as "key=value" lines ended by an empty line, then reads the server's
 * answer the same way; its keys Reboot, RHRestart, SNSCal and KBTri (value 1) are the server's
 * requests.
 */
public class RMClient
{
  private static final int TIMEOUT_MS = 30000;

  private String _host;
  private int _port;
  private Parameters _report = new Parameters();
  private DiskStringQueue _newFiles;
  private Parameters _answer = new Parameters();

  public RMClient(String host, int port, String rockType, int serialNumber, String stationId,
      int reportIntervalMins, DiskStringQueue newFiles, Parameters sohParams)
  {
    _host = host;
    _port = port;
    _newFiles = newFiles;
    _report.setValue("RockType", rockType);
    _report.setValue("SerialNumber", "" + serialNumber);
    _report.setValue("StationID", stationId);
    _report.setValue("ReportIntervalMins", "" + reportIntervalMins);
    _report.append(sohParams);
  }

  /**
   * Sends the report and reads the server's answer; the sent file names leave the queue, unless
   * the report fails.
   */
  public void connect() throws IOException
  {
    Socket socket = new Socket();
    Vector sent = new Vector();
    try
    {
      socket.connect(new InetSocketAddress(_host, _port), TIMEOUT_MS);
      socket.setSoTimeout(TIMEOUT_MS);
      StringBuffer sb = new StringBuffer();
      for (Enumeration<String> e = _report.getTags(); e.hasMoreElements(); )
      {
        String key = e.nextElement();
        sb.append(key).append('=').append(oneLine(_report.getValue(key))).append('\n');
      }
      while (_newFiles.hasData())
      {
        String name = _newFiles.get();
        sent.add(name);
        sb.append("NewFile=").append(oneLine(name)).append('\n');
      }
      sb.append('\n');
      OutputStream os = socket.getOutputStream();
      os.write(sb.toString().getBytes());
      os.flush();

      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      StringBuffer answer = new StringBuffer();
      for (String line = in.readLine(); (line != null) && (line.length() > 0); line = in.readLine())
        answer.append(line).append('\n');
      _answer.load(answer.toString());
    }
    catch (IOException e)
    {
      for (int i = 0; i < sent.size(); i++)
        _newFiles.put((String)sent.get(i));
      throw e;
    }
    finally
    {
      socket.close();
    }
  }

  private static String oneLine(String s)
  {
    return (s == null) ? "" : s.replace('\r', ' ').replace('\n', ' ');
  }

  public boolean isRebootReq()
  {
    return _answer.getBoolean("Reboot", false);
  }

  public boolean isRHRestartReq()
  {
    return _answer.getBoolean("RHRestart", false);
  }

  public boolean isSNSCalReq()
  {
    return _answer.getBoolean("SNSCal", false);
  }

  public boolean isKBTriReq()
  {
    return _answer.getBoolean("KBTri", false);
  }
}
