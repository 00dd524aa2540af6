package kmi.q330;

import java.util.Hashtable;

import kmi.tools.UserMsg;

/**
 * Joins the segments of segmented blockettes into one second of samples per channel and rate.
 */
public class SegmentedDataGrouper {

  /** Passed to the blockettes' getSPS. */
  private boolean _tenIsOne;

  /** True in power cycle mode, where broken groups are dropped silently. */
  private boolean _ignoreData;

  /** Groups being filled, by channel and rate. */
  private Hashtable _groups = new Hashtable();

  /** A group being filled. */
  private static class Group {
    long time;
    int nextSegment;
    int[] samples = new int[0];
  }

  /**
   * @param tenIsOne Passed to the blockettes' getSPS.
   * @param ignoreData True to drop broken groups without a message.
   */
  public SegmentedDataGrouper(boolean tenIsOne, boolean ignoreData) {
    _tenIsOne = tenIsOne;
    _ignoreData = ignoreData;
  }

  /**
   * Add a segment.
   * @param blk The segment.
   * @param highSPS The high sample rate, for frequency bit 7.
   * @return The second's samples once its last segment is in, else null.
   */
  public SampleData add(CompressedSegmentedBlockette blk, int highSPS) {
    int sps = blk.getSPS(highSPS, _tenIsOne);
    String key = blk.getChannel() + "@" + sps;
    Group group = (Group) _groups.get(key);

    if (blk.getSegment() == 0) {
      if (group != null && !_ignoreData) {
        UserMsg.error("SegmentedDataGrouper: ch " + blk.getChannel() + " incomplete second dropped");
      }
      group = new Group();
      group.time = blk.getTime();
      _groups.put(key, group);
    }
    else if (group == null || group.nextSegment != blk.getSegment()) {
      if (!_ignoreData) {
        UserMsg.error("SegmentedDataGrouper: ch " + blk.getChannel() + " segment " +
                      blk.getSegment() + " out of order, second dropped");
      }
      _groups.remove(key);
      return null;
    }

    int[] add = blk.getSamples();
    int[] samples = new int[group.samples.length + add.length];
    System.arraycopy(group.samples, 0, samples, 0, group.samples.length);
    System.arraycopy(add, 0, samples, group.samples.length, add.length);
    group.samples = samples;
    group.nextSegment++;

    if (!blk.isLastSegment()) return null;
    _groups.remove(key);
    return new SampleData(group.time, blk.getChannel(), sps, group.samples);
  }
}
