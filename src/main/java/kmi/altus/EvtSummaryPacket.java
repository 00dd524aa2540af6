package kmi.altus;

import java.nio.ByteBuffer;

/**
 * The data of an event summary reply (0x9B), big-endian: byte channels, byte A/D bits, byte
 * stream flags, short sps, int scans, int trigger time (s since 1980), short its ms, int start
 * time, short its ms, int trigger bitmap, int channel bitmap; then per channel 32 bytes: int max
 * peak, int its offset (ms), int min peak, int its offset, float full scale (V), float
 * sensitivity (V/g), 6 bytes channel id, short gain.
 */
public class EvtSummaryPacket extends AltusPacket
{
  static final int HEAD = 29, CH = 32;
  private final ByteBuffer _b = ByteBuffer.allocate(HEAD + 18 * CH);

  public void setNChannels(int n)             { _b.put(0, (byte) n); }
  public void setA2DBits(int bits)            { _b.put(1, (byte) bits); }
  public void setFlags(int flags)             { _b.put(2, (byte) flags); }
  public void setSPS(int sps)                 { _b.putShort(3, (short) sps); }
  public void setScans(int scans)             { _b.putInt(5, scans); }
  public void setTriggerTime(long s1980)      { _b.putInt(9, (int) s1980); }
  public void setTriggerTimeMSec(int ms)      { _b.putShort(13, (short) ms); }
  public void setStartTime(long s1980)        { _b.putInt(15, (int) s1980); }
  public void setStartTimeMSec(int ms)        { _b.putShort(19, (short) ms); }
  public void setTriggerBitMap(int bits)      { _b.putInt(21, bits); }
  public void setChannelBitMap(int bits)      { _b.putInt(25, bits); }
  public void setMaxPeak(int i, int v)        { _b.putInt(HEAD + i * CH, v); }
  public void setMaxPeakOffset(int i, int ms) { _b.putInt(HEAD + i * CH + 4, ms); }
  public void setMinPeak(int i, int v)        { _b.putInt(HEAD + i * CH + 8, v); }
  public void setMinPeakOffset(int i, int ms) { _b.putInt(HEAD + i * CH + 12, ms); }
  public void setFullScale(int i, float v)    { _b.putFloat(HEAD + i * CH + 16, v); }
  public void setSensitivity(int i, float v)  { _b.putFloat(HEAD + i * CH + 20, v); }
  public void setChannelId(int i, String id)  { putText(_b, HEAD + i * CH + 24, 6, id); }
  public void setGain(int i, int gain)        { _b.putShort(HEAD + i * CH + 30, (short) gain); }

  public byte[] getData()  { return _b.array(); }
  public int getDataLen()  { return HEAD + (_b.get(0) & 0xFF) * CH; }
}
