package kmi.orb;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * A packet reaped from the ring (message 3). Body: packet id (int32), time (double, s), source
 * length (int32), source, then the packet's data.
 */
public class OrbGetMsg extends OrbMessage
{
  public OrbGetMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  /** @return the body of a packet message */
  static byte[] body(int pktId, double time, byte[] src, byte[] data)
  {
    byte[] b = new byte[16 + src.length + data.length];
    ByteUtil.stuffInt(pktId, b, 0);
    ByteUtil.stuffDouble(time, b, 4);
    ByteUtil.stuffInt(src.length, b, 12);
    System.arraycopy(src, 0, b, 16, src.length);
    System.arraycopy(data, 0, b, 16 + src.length, data.length);
    return b;
  }

  public int packetID()
  {
    return ByteUtil.toInt4(_body, 0);
  }

  public double packetTime()
  {
    return Double.longBitsToDouble(ByteUtil.toLong(_body, 4, 8));
  }

  public String packetSource()
  {
    return new String(_body, 16, ByteUtil.toInt4(_body, 12));
  }

  public byte[] packetData()
  {
    int off = 16 + ByteUtil.toInt4(_body, 12);
    byte[] b = new byte[_body.length - off];
    System.arraycopy(_body, off, b, 0, b.length);
    return b;
  }

  /** @return the time (ms) as "yyyy-MM-dd HH:mm:ss.SSS" UTC */
  public static String stringTime(long ms)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  public String toString()
  {
    return "OrbGetMsg " + packetID() + " " + packetSource() + " " + stringTime((long) (packetTime() * 1000));
  }
}
