package kmi.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * A UDP socket tied to one remote peer: sends datagrams to it and receives its answers with a
 * timeout.
 */
public class SimpleUDP {

  /** The socket, bound to the local address and port. */
  private DatagramSocket _socket;

  /** Remote peer address. */
  private InetAddress _remoteAddr;

  /** Remote peer port. */
  private int _remotePort;

  /**
   * A socket bound to a given local address and port, talking to a remote peer.
   * @param localHost Local address to bind, or null for any.
   * @param localPort Local port to bind.
   * @param remoteHost Remote host.
   * @param remotePort Remote port.
   * @throws IOException if the socket can't be bound or the host is unknown.
   */
  public SimpleUDP(String localHost, int localPort, String remoteHost, int remotePort)
      throws IOException {
    _socket = new DatagramSocket(null);
    try {
      _socket.setReuseAddress(true);
      _socket.bind(localHost == null ? new InetSocketAddress(localPort)
                                     : new InetSocketAddress(localHost, localPort));
      _socket.setSoTimeout(1000);
      _remoteAddr = InetAddress.getByName(remoteHost);
    }
    catch (IOException e) {
      _socket.close();
      throw e;
    }
    _remotePort = remotePort;
  }

  /**
   * A socket on any free local port, talking to a remote peer.
   * @param remoteHost Remote host.
   * @param remotePort Remote port.
   * @param timeoutMs Receive timeout in ms.
   * @throws IOException if the socket can't be made or the host is unknown.
   */
  public SimpleUDP(String remoteHost, int remotePort, int timeoutMs) throws IOException {
    _socket = new DatagramSocket();
    _socket.setSoTimeout(timeoutMs);
    _remoteAddr = InetAddress.getByName(remoteHost);
    _remotePort = remotePort;
  }

  /**
   * Set the receive timeout.
   * @param timeoutMs Timeout in ms.
   */
  public void setTimeout(int timeoutMs) throws IOException {
    _socket.setSoTimeout(timeoutMs);
  }

  /**
   * Send a datagram to the remote peer.
   * @param buf Data.
   * @param len Number of bytes.
   */
  public void send(byte[] buf, int len) throws IOException {
    _socket.send(new DatagramPacket(buf, len, _remoteAddr, _remotePort));
  }

  /**
   * Receive one datagram from the remote peer; datagrams from elsewhere are dropped.
   * @param buf Buffer for the datagram.
   * @return Number of bytes received.
   * @throws IOTimeoutException if nothing arrives within the timeout.
   */
  public int receive(byte[] buf) throws IOException {
    DatagramPacket packet = new DatagramPacket(buf, buf.length);
    while (true) {
      try {
        _socket.receive(packet);
      }
      catch (SocketTimeoutException e) {
        throw new IOTimeoutException("No answer from " + _remoteAddr.getHostAddress() + ":" +
                                     _remotePort);
      }
      if (packet.getAddress().equals(_remoteAddr) && packet.getPort() == _remotePort) {
        return packet.getLength();
      }
    }
  }

  /**
   * Close the socket.
   */
  public void close() {
    _socket.close();
  }
}
