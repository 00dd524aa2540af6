package kmi.tools;

/**
 * Integers and floating point numbers in byte arrays, most significant byte first (network
 * order) unless named "Swapped"; "SE" readers sign-extend.
 */
public class ByteUtil
{
  /** The n bytes at off as an unsigned number. */
  public static long toLong(byte[] buf, int off, int n)
  {
    long value = 0;
    for (int i = 0; i < n; i++)
      value = (value << 8) | (buf[off + i] & 0xFF);
    return value;
  }

  /** The n bytes at off as a signed number. */
  public static int toIntSE(byte[] buf, int off, int n)
  {
    return (int)(toLong(buf, off, n) << (64 - 8 * n) >> (64 - 8 * n));
  }

  public static int toInt1(byte[] buf, int off)
  {
    return (int)toLong(buf, off, 1);
  }

  public static int toInt2(byte[] buf, int off)
  {
    return (int)toLong(buf, off, 2);
  }

  public static int toInt3(byte[] buf, int off)
  {
    return (int)toLong(buf, off, 3);
  }

  public static int toInt4(byte[] buf, int off)
  {
    return (int)toLong(buf, off, 4);
  }

  public static int toIntSE2(byte[] buf, int off)
  {
    return toIntSE(buf, off, 2);
  }

  /** The 2 bytes at off, least significant first, unsigned. */
  public static int toInt2Swapped(byte[] buf, int off)
  {
    return swap2ByteUnsignedInt(toInt2(buf, off));
  }

  public static float toFloat4(byte[] buf, int off)
  {
    return Float.intBitsToFloat(toInt4(buf, off));
  }

  /** The low 2 bytes of value in the other order. */
  public static int swap2ByteUnsignedInt(int value)
  {
    return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
  }

  /** The low 3 bytes of value in the other order, sign-extended. */
  public static int swap3ByteSignedInt(int value)
  {
    int swapped = ((value & 0xFF) << 16) | (value & 0xFF00) | ((value >> 16) & 0xFF);
    return swapped << 8 >> 8;
  }

  private static void stuff(long value, byte[] buf, int off, int n)
  {
    for (int i = n - 1; i >= 0; i--, value >>= 8)
      buf[off + i] = (byte)value;
  }

  public static void stuff2ByteInt(int value, byte[] buf, int off)
  {
    stuff(value, buf, off, 2);
  }

  public static void stuffInt(int value, byte[] buf, int off)
  {
    stuff(value, buf, off, 4);
  }

  public static void stuffLong(long value, byte[] buf, int off)
  {
    stuff(value, buf, off, 8);
  }

  public static void stuffFloat(float value, byte[] buf, int off)
  {
    stuffInt(Float.floatToIntBits(value), buf, off);
  }

  public static void stuffDouble(double value, byte[] buf, int off)
  {
    stuffLong(Double.doubleToLongBits(value), buf, off);
  }
}
