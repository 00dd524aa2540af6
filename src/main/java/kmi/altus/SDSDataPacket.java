package kmi.altus;

import java.nio.ByteBuffer;

/**
 * One real-time (SDS) record: one second of one channel, as sent in an 0x8A (and resent in an
 * 0x8B) packet. Big-endian: int unit serial number, int record sequence, byte channel index, byte
 * flags (0: plain samples), int start time (s since 1980), short its ms, short sps, short sample
 * count, then the samples as 3-byte signed words.
 */
public class SDSDataPacket extends AltusPacket
{
  static final int HEAD = 20;
  private final ByteBuffer _b;

  public SDSDataPacket(int serial, int recSeq, int channel, long startMs, int sps, int[] samples, int n)
  {
    _b = ByteBuffer.allocate(HEAD + 3 * n);
    _b.putInt(serial).putInt(recSeq).put((byte) channel).put((byte) 0);
    _b.putInt((int) Math.floorDiv(startMs - get1970To1980MS(), 1000L));
    _b.putShort((short) Math.floorMod(startMs, 1000L)).putShort((short) sps).putShort((short) n);
    for (int i = 0; i < n; i++)
      _b.put((byte) (samples[i] >> 16)).put((byte) (samples[i] >> 8)).put((byte) samples[i]);
  }

  public int getRecordSeq()  { return _b.getInt(4); }
  public int getChannel()    { return _b.get(8); }
  public byte[] getBuf()     { return _b.array(); }
  public int getDataLen()    { return _b.capacity(); }
}
