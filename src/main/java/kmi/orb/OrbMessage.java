package kmi.orb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * A message of the ring-buffer (ORB) protocol, as the server answers a client. On the wire (TCP,
 * big-endian): "orbm", the message id (int32), a status (int32, 0 = OK; see OrbMsgStatus) and,
 * when the status is OK, the body: its length (int32) and its bytes. Bodies are text, except the
 * packets of OrbGetMsg. A request of a client is "orbm", the command (int32) and its own fields.
 */
public class OrbMessage
{
  public static final byte[] MARKER = { 'o', 'r', 'b', 'm' };

  protected int    _id;
  protected byte[] _body = new byte[0];

  protected OrbMessage(int id)
  {
    _id = id;
  }

  /** Reads the body of message id, whose marker, id and status have been read from ss. */
  public OrbMessage(SimpleSocket ss, int id) throws IOException
  {
    _id = id;
    DataInputStream in = new DataInputStream(ss.getInputStream());
    _body = new byte[in.readInt()];
    in.readFully(_body);
  }

  public int messageID()
  {
    return _id;
  }

  /** @return the message's name and id, then its body text */
  public String toString()
  {
    return getClass().getSimpleName() + " " + _id + "\n" + new String(_body).trim();
  }

  /** Writes a message: marker, id, status and, when the status is 0, the body. */
  public static void write(OutputStream out, int id, int status, byte[] body) throws IOException
  {
    byte[] b = new byte[16 + (status == 0 ? body.length : 0)];
    System.arraycopy(MARKER, 0, b, 0, 4);
    ByteUtil.stuffInt(id, b, 4);
    ByteUtil.stuffInt(status, b, 8);
    if (status == 0)
    {
      ByteUtil.stuffInt(body.length, b, 12);
      System.arraycopy(body, 0, b, 16, body.length);
    }
    out.write(b, 0, status == 0 ? b.length : 12);
    out.flush();
  }
}
