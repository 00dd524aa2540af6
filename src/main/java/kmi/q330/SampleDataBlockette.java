package kmi.q330;

import java.io.IOException;

/**
 * One blockette of a Q330 data record: the samples of one channel for one second (or a part of
 * it). Channels 1-6 are the seismic inputs, 1001-2000 SOH values, 2001-3000 auxiliary inputs.
 * <p>
 * Layouts (big-endian): an SOH blockette is type 0x10, 0, u16 channel, i32 value. A compressed
 * blockette is type, channel (0x80 | n for aux input n), frequency bit, segment (number | 0x80 on
 * the last one; 0 when not segmented), u16 blockette length, u16 sample count, i32 first sample,
 * u16 word count, a map of 2 bits per word (MSB first, padded to a byte), then the words. A
 * word's code gives its differences: 1 = four 8-bit, 2 = two 16-bit, 3 = one 32-bit, 0 = none.
 */
public class SampleDataBlockette {

  /** Blockette type. */
  protected int _type;

  /** Channel number. */
  protected int _channel;

  /** Frequency bit, or -1 for a 1 sps SOH value. */
  protected int _freqBit;

  /** Time of the first sample in ms. */
  protected long _time;

  /** Decoded samples. */
  protected int[] _samples;

  /** Length on the wire in bytes. */
  protected int _length;

  protected SampleDataBlockette(int type, int channel, int freqBit, long time, int[] samples,
                                int length) {
    _type = type;
    _channel = channel;
    _freqBit = freqBit;
    _time = time;
    _samples = samples;
    _length = length;
  }

  /**
   * Decode the blockette at an offset of a data record.
   * @param buf The record.
   * @param off Offset of the blockette.
   * @param end End of the record.
   * @param timeMs Time of the record's second in ms.
   * @return The blockette (a CompressedSegmentedBlockette for segmented data).
   * @throws IOException for an unknown or truncated blockette.
   */
  public static SampleDataBlockette parse(byte[] buf, int off, int end, long timeMs)
      throws IOException {
    int type = buf[off] & 0xFF;
    if (type == Q330Defs.BT_SOH) {
      if (off + 8 > end) throw new IOException("Truncated SOH blockette");
      return new SampleDataBlockette(type, u16(buf, off + 2), -1, timeMs,
                                     new int[] {i32(buf, off + 4)}, 8);
    }
    if (type != Q330Defs.BT_COMP && type != Q330Defs.BT_SEGMENTED) {
      throw new IOException("Unknown blockette type 0x" + Integer.toHexString(type));
    }
    int chCode = buf[off + 1] & 0xFF;
    int channel = (chCode & 0x80) != 0 ? 2000 + (chCode & 0x7F) : chCode;
    int freqBit = buf[off + 2] & 0xFF;
    if (freqBit > 7) throw new IOException("Bad frequency bit " + freqBit);
    int segment = buf[off + 3] & 0xFF;
    int length = u16(buf, off + 4);
    if (length < 14 || off + length > end) throw new IOException("Truncated data blockette");
    int[] samples = decompress(buf, off + 8, u16(buf, off + 6));
    if (type == Q330Defs.BT_SEGMENTED) {
      return new CompressedSegmentedBlockette(channel, freqBit, timeMs, samples, length,
                                              segment & 0x7F, (segment & 0x80) != 0);
    }
    return new SampleDataBlockette(type, channel, freqBit, timeMs, samples, length);
  }

  /**
   * Decode compressed samples: the first sample, the word count, the map and the words.
   * @param buf Buffer.
   * @param off Offset of the first sample.
   * @param nSamples Number of samples.
   * @return The samples.
   */
  static int[] decompress(byte[] buf, int off, int nSamples) throws IOException {
    int[] samples = new int[nSamples];
    if (nSamples == 0) return samples;
    int value = i32(buf, off);
    samples[0] = value;
    int nWords = u16(buf, off + 4);
    int map = off + 6;
    int words = map + (nWords + 3) / 4;
    int n = 1;
    for (int w = 0; w < nWords && n < nSamples; w++) {
      int code = (buf[map + w / 4] >> (6 - 2 * (w % 4))) & 3;
      int p = words + 4 * w;
      int count = code == 1 ? 4 : code == 2 ? 2 : code == 3 ? 1 : 0;
      for (int i = 0; i < count && n < nSamples; i++) {
        int diff = code == 1 ? buf[p + i] : code == 2 ? (short) u16(buf, p + 2 * i) : i32(buf, p);
        value += diff;
        samples[n++] = value;
      }
    }
    if (n < nSamples) throw new IOException("Short compressed data: " + n + " of " + nSamples);
    return samples;
  }

  static int u16(byte[] buf, int off) {
    return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
  }

  static int i32(byte[] buf, int off) {
    return (u16(buf, off) << 16) | u16(buf, off + 2);
  }

  /** @return Length on the wire in bytes. */
  public int getLength() {
    return _length;
  }

  public int getType() {
    return _type;
  }

  public int getChannel() {
    return _channel;
  }

  public int[] getSamples() {
    return _samples;
  }

  public long getTime() {
    return _time;
  }

  public void setTime(long time) {
    _time = time;
  }

  /**
   * Sample rate of the blockette.
   * @param highSPS The high rate set in the digitizer, used for frequency bit 7.
   * @param tenIsOne When false, the 10 Hz frequency bit is taken for a 1 sps channel.
   * @return Samples per second.
   */
  public int getSPS(int highSPS, boolean tenIsOne) {
    if (_freqBit < 0) return 1;
    if (_freqBit == 7) return highSPS;
    if (_freqBit == 1 && !tenIsOne) return 1;
    return Q330Defs.BIT_SPS[_freqBit];
  }
}
