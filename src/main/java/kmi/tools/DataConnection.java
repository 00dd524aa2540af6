/*
 * Declares the contract of a byte-stream connection: opening and closing it, reporting its state
 * and readiness, and giving access to its input and output streams.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A byte stream connection (serial port, TCP socket, ...). */
public interface DataConnection
{
  public void connect() throws IOException;
  public void disconnect();
  public boolean isConnected();
  public InputStream getInputStream();
  public OutputStream getOutputStream();
  public boolean isTxReady();
  public boolean isRxReady();
}
