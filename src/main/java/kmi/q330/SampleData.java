package kmi.q330;

/**
 * One channel's samples for one second with their start time, as taken from the digitizer.
 */
public class SampleData {

  private long _time;

  private int _channel;

  private int _sps;

  private int[] _samples;

  /**
   * @param timeMs Time of the first sample in ms.
   * @param channel Channel number.
   * @param sps Samples per second.
   * @param samples Samples.
   */
  public SampleData(long timeMs, int channel, int sps, int[] samples) {
    _time = timeMs;
    _channel = channel;
    _sps = sps;
    _samples = samples;
  }

  public long getTime() {
    return _time;
  }

  /** @return The time rounded to the nearest whole second, in ms. */
  public long getNominalTime() {
    return Math.floorDiv(_time + 500, 1000) * 1000;
  }

  public int getChannel() {
    return _channel;
  }

  public void setChannel(int channel) {
    _channel = channel;
  }

  public int getSPS() {
    return _sps;
  }

  public int[] getSamples() {
    return _samples;
  }

  public void setSamples(int[] samples) {
    _samples = samples;
  }
}
