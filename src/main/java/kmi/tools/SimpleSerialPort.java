package kmi.tools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

/**
 * A serial port (gnu.io) as a DataConnection. The line settings are four characters: data bits,
 * parity (N, O, E, M, S), stop bits and flow control (H = RTS/CTS, X = XON/XOFF, else none), e.g.
 * "8N1N" or "8o1n". A read that waits longer than the read timeout returns -1. As gnu.io fails
 * when a port is closed under a read, disconnect() first waits for a read in progress.
 */
public class SimpleSerialPort implements DataConnection
{
  private String       _portName;
  private int          _baud;
  private String       _params;
  private boolean      _debug;
  private int          _rdTimeout;
  private SerialPort   _port = null;
  private InputStream  _in   = null;
  private OutputStream _out  = null;
  private Object       _readLock = new Object();

  public SimpleSerialPort(String portName, int baud, String params)
  {
    this(portName, baud, params, false, 2500, 1000);
  }

  /**
   * @param debug     when true, opening and closing are reported through UserMsg.debug
   * @param rdTimeout read timeout in ms (0 blocks)
   * @param wrTimeout write timeout in ms; gnu.io has none, so writes wait for the driver
   */
  public SimpleSerialPort(String portName, int baud, String params, boolean debug, int rdTimeout, int wrTimeout)
  {
    _portName  = portName;
    _baud      = baud;
    _params    = params.toUpperCase();
    _debug     = debug;
    _rdTimeout = rdTimeout;
  }

  public synchronized void connect() throws IOException
  {
    if (isConnected())
      return;
    try
    {
      _port = (SerialPort)CommPortIdentifier.getPortIdentifier(_portName).open("SimpleSerialPort", 2000);
      int parity = "NOEMS".indexOf(_params.charAt(1));
      _port.setSerialPortParams(_baud, _params.charAt(0) - '0', _params.charAt(2) == '2' ? SerialPort.STOPBITS_2 : SerialPort.STOPBITS_1,
                                parity < 0 ? SerialPort.PARITY_NONE : parity);
      char flow = _params.length() > 3 ? _params.charAt(3) : 'N';
      _port.setFlowControlMode(flow == 'H' ? SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT
                               : flow == 'X' ? SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT
                               : SerialPort.FLOWCONTROL_NONE);
      setTimeouts(_rdTimeout, 0);
      _in  = new PortInputStream(_port.getInputStream());
      _out = _port.getOutputStream();
      if (_debug)
        UserMsg.debug("SimpleSerialPort: opened " + this);
    }
    catch (Exception e)
    {
      disconnect();
      throw new IOException("SimpleSerialPort: cannot open " + _portName + ": " + e, e);
    }
  }

  public synchronized void disconnect()
  {
    synchronized (_readLock)
    {
      if (_port != null)
      {
        _port.close();
        if (_debug)
          UserMsg.debug("SimpleSerialPort: closed " + this);
      }
      _port = null;
      _in   = null;
      _out  = null;
    }
  }

  public boolean isConnected()
  {
    return _port != null;
  }

  public InputStream getInputStream()
  {
    return _in;
  }

  public OutputStream getOutputStream()
  {
    return _out;
  }

  public boolean isTxReady()
  {
    return isConnected();
  }

  public boolean isRxReady()
  {
    try
    {
      return isConnected() && _in.available() > 0;
    }
    catch (IOException ioe)
    {
      return false;
    }
  }

  /** Sets the read timeout (ms, 0 blocks); gnu.io has no write timeout, so wrTimeout is not used. */
  public void setTimeouts(int rdTimeout, int wrTimeout)
  {
    _rdTimeout = rdTimeout;
    try
    {
      if (_port == null)
        return;
      if (rdTimeout > 0)
        _port.enableReceiveTimeout(rdTimeout);
      else
        _port.disableReceiveTimeout();
    }
    catch (Exception e)
    {
      UserMsg.error("SimpleSerialPort: " + _portName + ": " + e);
    }
  }

  public String toString()
  {
    return _portName + " " + _baud + " " + _params;
  }

  /** The port's input; each call holds the read lock and fails once the port is closed. */
  private class PortInputStream extends FilterInputStream
  {
    PortInputStream(InputStream in)
    {
      super(in);
    }

    public int read() throws IOException
    {
      synchronized (_readLock)
      {
        return open().read();
      }
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
      synchronized (_readLock)
      {
        return open().read(buf, off, len);
      }
    }

    public int available() throws IOException
    {
      synchronized (_readLock)
      {
        return open().available();
      }
    }

    private InputStream open() throws IOException
    {
      if (_port == null)
        throw new IOException("SimpleSerialPort: " + _portName + " is closed");
      return in;
    }
  }
}
