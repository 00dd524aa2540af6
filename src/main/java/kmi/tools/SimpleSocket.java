package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A TCP connection: to a host and port, or the next client accepted on a server socket. connect()
 * makes the connection; disconnect() ends it (and, after useServerDisconnect(), closes the server
 * socket too); quit() closes everything.
 */
public class SimpleSocket implements DataConnection
{
  private String       _host         = null;
  private int          _port         = 0;
  private ServerSocket _serverSocket = null;
  private Socket       _socket       = null;
  private Input        _in           = null;
  private OutputStream _out          = null;
  private boolean      _serverDisconnect = false;

  public SimpleSocket(String host, int port)
  {
    _host = host;
    _port = port;
  }

  /** connect() waits for and accepts the next client of serverSocket. */
  public SimpleSocket(ServerSocket serverSocket)
  {
    _serverSocket = serverSocket;
  }

  /** An already connected socket. */
  SimpleSocket(Socket socket) throws IOException
  {
    use(socket);
  }

  public void connect() throws IOException
  {
    disconnectSocket();
    use(_serverSocket != null ? _serverSocket.accept() : new Socket(_host, _port));
  }

  private synchronized void use(Socket socket) throws IOException
  {
    _socket = socket;
    _in     = new Input(socket.getInputStream());
    _out    = socket.getOutputStream();
  }

  /**
   * The connection's input: a byte that isConnected() read ahead comes first, with what else has
   * arrived; once the peer has ended its stream (a read gives -1), the connection is over: no
   * longer connected.
   */
  private class Input extends java.io.FilterInputStream
  {
    private final ReentrantLock reading = new ReentrantLock();
    private int                 ahead   = -1;

    Input(InputStream in)
    {
      super(in);
    }

    public int read() throws IOException
    {
      reading.lock();
      try
      {
        int b = ahead;
        ahead = -1;
        return b >= 0 ? b : ended(super.read());
      }
      finally
      {
        reading.unlock();
      }
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      reading.lock();
      try
      {
        if (ahead < 0 || len == 0)
          return ended(super.read(b, off, len));
        b[off] = (byte)ahead;
        ahead = -1;
        // with what else has arrived, as a read of the socket itself gives
        int more = Math.min(len - 1, super.available());
        return 1 + (more > 0 ? super.read(b, off + 1, more) : 0);
      }
      finally
      {
        reading.unlock();
      }
    }

    public int available() throws IOException
    {
      return super.available() + (ahead >= 0 ? 1 : 0);
    }

    /** Whether the peer has ended its stream: with nothing waiting and no read under way, a read of up to 1 ms tells. */
    boolean peerEnded(Socket socket) throws IOException
    {
      if (ahead >= 0 || super.available() > 0 || !reading.tryLock())
        return false;
      int timeout = socket.getSoTimeout();
      try
      {
        socket.setSoTimeout(1);
        return (ahead = super.read()) < 0;
      }
      catch (SocketTimeoutException e)
      {
        return false;
      }
      finally
      {
        socket.setSoTimeout(timeout);
        reading.unlock();
      }
    }
  }

  private int ended(int n)
  {
    if (n < 0)
      disconnectSocket();
    return n;
  }

  /**
   * Whether the connection is open. A client accepted on a server socket is also asked whether it
   * has ended the connection, so that the server goes back to accepting the next; a connection to
   * a host is not, so that polling it takes no time.
   */
  public synchronized boolean isConnected()
  {
    try
    {
      if (_serverSocket != null && _socket != null && !_socket.isClosed() && _in.peerEnded(_socket))
        disconnectSocket();
    }
    catch (IOException e)
    {
      disconnectSocket();
    }
    return _socket != null && _socket.isConnected() && !_socket.isClosed();
  }

  /** The stream of the last connection (null before the first); it fails once that has ended. */
  public synchronized InputStream getInputStream()
  {
    return _in;
  }

  public synchronized OutputStream getOutputStream()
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
      return isConnected() && getInputStream().available() > 0;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** The peer's IP address, e.g. "127.0.0.1"; "" when not connected. */
  public synchronized String getRemoteAddressString()
  {
    return _socket == null || _socket.getInetAddress() == null ? "" : _socket.getInetAddress().getHostAddress();
  }

  public synchronized Socket getSocket()
  {
    return _socket;
  }

  /** From now on disconnect() also closes the server socket. */
  public void useServerDisconnect()
  {
    _serverDisconnect = true;
  }

  public void disconnect()
  {
    disconnectSocket();
    if (_serverDisconnect)
      closeServer();
  }

  /** Closes the connection and the server socket (which ends a waiting connect()). */
  public void quit()
  {
    disconnectSocket();
    closeServer();
  }

  private synchronized void disconnectSocket()
  {
    try
    {
      if (_socket != null)
        _socket.close();
    }
    catch (IOException e)
    {
    }
    _socket = null;
  }

  private void closeServer()
  {
    try
    {
      if (_serverSocket != null)
        _serverSocket.close();
    }
    catch (IOException e)
    {
    }
  }
}
