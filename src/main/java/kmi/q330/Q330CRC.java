package kmi.q330;

/**
 * The 32-bit CRC of the Q330 UDP protocol (polynomial 0x56070368, initial value 0, most
 * significant bit first). A packet carries it in its first four bytes, over the bytes after them.
 */
public class Q330CRC {

  /** Lookup table, one entry per byte value. */
  private static final int[] TABLE = new int[256];

  static {
    for (int count = 0; count < 256; count++) {
      int tdata = count << 24;
      int accum = 0;
      for (int bits = 0; bits < 8; bits++) {
        accum = ((tdata ^ accum) < 0) ? (accum << 1) ^ 0x56070368 : accum << 1;
        tdata <<= 1;
      }
      TABLE[count] = accum;
    }
  }

  /**
   * Calculate the CRC over part of a buffer.
   * @param buf Buffer.
   * @param off First byte.
   * @param len Number of bytes.
   * @return The CRC.
   */
  public static int calc(byte[] buf, int off, int len) {
    int crc = 0;
    for (int i = off; i < off + len; i++) {
      crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
    }
    return crc;
  }
}
