package kmi.altus;

import java.nio.ByteBuffer;

/**
 * The data of a status reply (0x83), big-endian: int system time (s since 1980), short event
 * count, 6 bytes station id, int serial number, short recording errors, byte trigger status (2
 * triggered | formatting bits | 1 acquiring), byte clock source, long drive A and long drive B
 * bytes free, short battery (0.1 V), int hardware fault flags.
 */
public class StatusPacket extends AltusPacket
{
  private final ByteBuffer _b = ByteBuffer.allocate(42);

  public void setSystemTime(long s1980)            { _b.putInt(0, (int) s1980); }
  public void setEventCount(int n)                 { _b.putShort(4, (short) n); }
  public void setStationId(String id)              { putText(_b, 6, 6, id); }
  public void setSerialNumber(int sn)              { _b.putInt(12, sn); }
  public void setRecordingErrors(int n)            { _b.putShort(16, (short) n); }
  public void setTriggerStatus(int bits)           { _b.put(18, (byte) bits); }
  public void setClockSource(int source)           { _b.put(19, (byte) source); }
  public void setDriveABytesAvailable(long bytes)  { _b.putLong(20, bytes); }
  public void setDriveBBytesAvailable(long bytes)  { _b.putLong(28, bytes); }
  public void setBatteryVolts(double v)            { _b.putShort(36, (short) Math.round(v * 10)); }
  public void setHardwareFaults(int flags)         { _b.putInt(38, flags); }

  public byte[] getData()  { return _b.array(); }
  public int getDataLen()  { return _b.capacity(); }
}
