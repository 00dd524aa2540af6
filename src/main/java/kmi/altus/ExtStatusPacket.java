package kmi.altus;

import java.nio.ByteBuffer;

/**
 * The data of an extended status reply (0x86), big-endian: short temperature (0.1 C), byte clock
 * source, short GPS status, double latitude, double longitude, short altitude (m), long last GPS
 * lock (ms), int fault flags, int last RAM error, long last restart (ms), short external battery
 * (0.1 V).
 */
public class ExtStatusPacket extends AltusPacket
{
  private final ByteBuffer _b = ByteBuffer.allocate(49);

  public void setTemperature(int tenthsC)   { _b.putShort(0, (short) tenthsC); }
  public void setClockSource(int source)    { _b.put(2, (byte) source); }
  public void setGPSStatus(int status)      { _b.putShort(3, (short) status); }
  public void setLatitude(double deg)       { _b.putDouble(5, deg); }
  public void setLongitude(double deg)      { _b.putDouble(13, deg); }
  public void setAltitude(int m)            { _b.putShort(21, (short) m); }
  public void setLastGPSLock(long ms)       { _b.putLong(23, ms); }
  public void setFaultFlags(int flags)      { _b.putInt(31, flags); }
  public void setLastRAMError(int error)    { _b.putInt(35, error); }
  public void setLastRestart(long ms)       { _b.putLong(39, ms); }
  public void setExtBattery(int tenthsV)    { _b.putShort(47, (short) tenthsV); }

  public byte[] getData()  { return _b.array(); }
  public int getDataLen()  { return _b.capacity(); }
}
