package kmi.altus;

import java.nio.ByteBuffer;

/** Base of the legacy recorder's protocol packets: its times are seconds since 1980-01-01 GMT. */
public class AltusPacket
{
  /** Milliseconds from 1970-01-01 to 1980-01-01 (GMT). */
  public static long get1970To1980MS()
  {
    return 315532800000L;
  }

  /** Writes s at off as len bytes of text, NUL-padded (cut to len). */
  static void putText(ByteBuffer b, int off, int len, String s)
  {
    byte[] t = (s == null ? "" : s).getBytes();
    for (int i = 0; i < len; i++)
      b.put(off + i, i < t.length ? t[i] : 0);
  }

  /** The text at off, up to len bytes or the first NUL. */
  static String getText(ByteBuffer b, int off, int len)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < len && b.get(off + i) != 0; i++)
      s.append((char) (b.get(off + i) & 0xFF));
    return s.toString();
  }
}
