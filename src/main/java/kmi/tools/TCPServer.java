package kmi.tools;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a TCP port (run it in a thread) and hands each accepted connection to a
 * TCPServiceProvider, in the listening thread, until quit().
 */
public class TCPServer implements Runnable
{
  private TCPServiceProvider _provider;
  private int                _port;
  private ServerSocket       _serverSocket = null;
  private volatile boolean   _quit = false;

  public TCPServer(TCPServiceProvider provider, int port)
  {
    _provider = provider;
    _port     = port;
  }

  public void run()
  {
    try
    {
      ServerSocket serverSocket = new ServerSocket();
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new java.net.InetSocketAddress(_port));
      synchronized (this)
      {
        _serverSocket = serverSocket;
        if (_quit)
          serverSocket.close();
      }
      while (!_quit)
      {
        Socket socket = serverSocket.accept();
        _provider.provideService(new SimpleSocket(socket));
      }
    }
    catch (IOException e)
    {
      if (!_quit)
        UserMsg.error("TCPServer on port " + _port + ": " + e);
    }
  }

  /** Stops listening. */
  public synchronized void quit()
  {
    _quit = true;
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
