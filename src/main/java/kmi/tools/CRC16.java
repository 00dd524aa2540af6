package kmi.tools;

/** A running 16-bit CRC (CRC-16/ARC: polynomial 0x8005 reflected, start value 0). */
public class CRC16
{
  private int _start = 0;
  private int _crc = 0;

  public CRC16()
  {
  }

  /** A CRC of the same polynomial with another start value. */
  protected CRC16(int start)
  {
    _start = _crc = start;
  }

  public void update(byte b)
  {
    _crc ^= b & 0xFF;
    for (int i = 0; i < 8; i++)
      _crc = (_crc & 1) != 0 ? (_crc >>> 1) ^ 0xA001 : _crc >>> 1;
  }

  public int value()
  {
    return _crc;
  }

  public void reset()
  {
    _crc = _start;
  }
}
