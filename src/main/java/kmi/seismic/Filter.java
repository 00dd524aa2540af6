package kmi.seismic;

/** A sample-by-sample integer filter: feed filter(x), and when it returns true read filtered(). */
public interface Filter
{
  /** Takes one input sample; true when an output sample is ready. */
  boolean filter(int sample);

  /** The latest output sample. */
  int filtered();

  /** Clears the filter's history. */
  void reset();

  void setSPS(int sps);
}
