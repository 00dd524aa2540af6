package kmi.tools;

/**
 * Decompression of a block of samples that a digitizer sends compressed. The block holds the
 * first differences of the samples (the first sample as its difference from 0), each coded in
 * 1 to 5 bytes by the top bits of its first byte, big-endian:
 * <pre>
 *   0xxxxxxx                    7-bit signed difference
 *   10xxxxxx + 1 byte          14-bit signed difference
 *   110xxxxx + 2 bytes         21-bit signed difference
 *   111xxxxx + 4 bytes         32-bit difference (the low 5 bits of the first byte unused)
 * </pre>
 * The samples land in one buffer that every call reuses (getDecompBuf).
 */
public class GenComp
{
  public static final int MAX_SAMPLES = 4000;

  private int[] _decompBuf = new int[MAX_SAMPLES];

  /** The buffer that decompress fills; it is the same array for every call. */
  public int[] getDecompBuf()
  {
    return _decompBuf;
  }

  /**
   * Decompresses len bytes of buf from off into the buffer.
   * @return the number of samples, or -1 when the block ends inside a code or overflows the buffer
   */
  public int decompress(byte[] buf, int off, int len)
  {
    int end   = off + len;
    int n     = 0;
    int value = 0;

    while (off < end)
    {
      int b = buf[off++] & 0xFF;
      int diff;
      int extra;

      if ((b & 0x80) == 0)
      {
        diff  = (b << 25) >> 25;
        extra = 0;
      }
      else if ((b & 0xC0) == 0x80)
      {
        diff  = b & 0x3F;
        extra = 1;
      }
      else if ((b & 0xE0) == 0xC0)
      {
        diff  = b & 0x1F;
        extra = 2;
      }
      else
      {
        diff  = 0;
        extra = 4;
      }

      if (off + extra > end || n >= _decompBuf.length)
        return -1;
      for (int i = 0; i < extra; i++)
        diff = (diff << 8) | (buf[off++] & 0xFF);
      if (extra == 1)
        diff = (diff << 18) >> 18;
      else if (extra == 2)
        diff = (diff << 11) >> 11;

      value += diff;
      _decompBuf[n++] = value;
    }

    return n;
  }
}
