package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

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
  private InputStream  _in           = null;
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
    _in     = new java.io.FilterInputStream(socket.getInputStream())
    {
      public int read() throws IOException
      {
        return ended(super.read());
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        return ended(super.read(b, off, len));
      }
    };
    _out    = socket.getOutputStream();
  }

  /** Once the peer has ended its stream (a read gives -1), the connection is over: no longer connected. */
  private int ended(int n)
  {
    if (n < 0)
      disconnectSocket();
    return n;
  }

  public synchronized boolean isConnected()
  {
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
