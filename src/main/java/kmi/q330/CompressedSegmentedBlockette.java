package kmi.q330;

/**
 * A compressed data blockette that holds one segment of a channel's second; the segments of a
 * second come in order and the last one is flagged.
 */
public class CompressedSegmentedBlockette extends SampleDataBlockette {

  /** Segment number within the second, from 0. */
  private int _segment;

  /** True on the last segment of the second. */
  private boolean _last;

  CompressedSegmentedBlockette(int channel, int freqBit, long time, int[] samples, int length,
                               int segment, boolean last) {
    super(Q330Defs.BT_SEGMENTED, channel, freqBit, time, samples, length);
    _segment = segment;
    _last = last;
  }

  public int getSegment() {
    return _segment;
  }

  public boolean isLastSegment() {
    return _last;
  }
}
