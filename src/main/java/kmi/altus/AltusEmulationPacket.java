package kmi.altus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * One block-mode packet of the legacy recorder's protocol, as sent on the serial line or TCP
 * link. Frame (big-endian): sync 'K' 'P', byte type code, byte sequence number, byte sub-channel,
 * short source/destination id, short data length, the data, then a short checksum: the 16-bit sum
 * of every byte from the type code to the end of the data. Replies carry the request's code | 0x80;
 * 0x80 is an acknowledgement {request code, status}.
 */
public class AltusEmulationPacket extends AltusPacket
{
  static final int SYNC1 = 'K', SYNC2 = 'P', HEADER = 9;
  /** Longest wait for the rest of a packet once its sync has come. */
  static final int PACKET_TIMEOUT_MS = 5000;

  private int _type, _seq, _subChan, _id;
  private byte[] _data;

  /** Reads the next request; bytes before a sync are skipped, but a carriage return there means a
   * terminal user wants command mode. Throws IOException when the stream has ended. */
  public AltusEmulationPacket(InputStream in) throws IOException, AltusPacketException
  {
    int prev = -1;
    for (int c = in.read(); !(prev == SYNC1 && c == SYNC2); c = in.read())
    {
      if (c < 0)
        throw new IOException("End of stream.");
      if (c == '\r')
        throw new AltusPacketException("Command mode.");
      prev = c;
    }
    byte[] head = new byte[HEADER - 2];
    long deadline = System.currentTimeMillis() + PACKET_TIMEOUT_MS;
    readFully(in, head, deadline);
    _type = head[0] & 0xFF;
    _seq = head[1] & 0xFF;
    _subChan = head[2] & 0xFF;
    _id = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
    _data = new byte[((head[5] & 0xFF) << 8) | (head[6] & 0xFF)];
    readFully(in, _data, deadline);
    byte[] sum = new byte[2];
    readFully(in, sum, deadline);
    if ((((sum[0] & 0xFF) << 8) | (sum[1] & 0xFF)) != checksum(head, _data))
      throw new AltusPacketException("Bad checksum.");
  }

  public AltusEmulationPacket(byte type, byte seq, int subChan, int destId, int len, byte[] data)
  {
    _type = type & 0xFF;
    _seq = seq & 0xFF;
    _subChan = subChan;
    _id = destId;
    _data = new byte[len];
    if (len > 0)
      System.arraycopy(data, 0, _data, 0, len);
  }

  private static void readFully(InputStream in, byte[] buf, long deadline)
      throws IOException, AltusPacketException
  {
    for (int n = 0; n < buf.length;)
    {
      if (in.available() <= 0)
      {
        if (System.currentTimeMillis() > deadline)
          throw new AltusPacketException("Packet timeout.");
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted.");
        }
        continue;
      }
      int k = in.read(buf, n, buf.length - n);
      if (k < 0)
        throw new IOException("End of stream.");
      n += k;
    }
  }

  private static int checksum(byte[] head, byte[] data)
  {
    int sum = 0;
    for (byte b : head)
      sum += b & 0xFF;
    for (byte b : data)
      sum += b & 0xFF;
    return sum & 0xFFFF;
  }

  public int getTypeCode()  { return _type; }
  public int getSeqNo()     { return _seq; }
  public int getSourceId()  { return _id; }
  public byte[] getData()   { return _data; }
  public int getDataLen()   { return _data.length; }

  /** The framed bytes to send. */
  public byte[] prepForTx()
  {
    byte[] head = { (byte) _type, (byte) _seq, (byte) _subChan, (byte) (_id >> 8), (byte) _id,
        (byte) (_data.length >> 8), (byte) _data.length };
    byte[] out = new byte[HEADER + _data.length + 2];
    out[0] = SYNC1;
    out[1] = SYNC2;
    System.arraycopy(head, 0, out, 2, head.length);
    System.arraycopy(_data, 0, out, HEADER, _data.length);
    int sum = checksum(head, _data);
    out[out.length - 2] = (byte) (sum >> 8);
    out[out.length - 1] = (byte) sum;
    return out;
  }
}
