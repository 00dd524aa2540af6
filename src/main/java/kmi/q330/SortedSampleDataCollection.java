package kmi.q330;

import java.util.Vector;

/**
 * Seconds of channel data kept in order of nominal time, then channel. A second is handed out
 * only once data a window's worth of seconds newer has come in, so that late channels of the
 * same second still sort in; in shutdown mode everything is handed out.
 */
public class SortedSampleDataCollection {

  /** The data, sorted. */
  private Vector _items = new Vector();

  /** Seconds of newer data needed before an entry is handed out. */
  private int _windowSize = 2;

  /** Hand out everything. */
  private boolean _shutdownMode = false;

  /** Newest nominal time added. */
  private long _newest = Long.MIN_VALUE;

  /** Lowest data channel seen, the first of each second. */
  private int _firstChannel = -1;

  /**
   * Add one channel's second in its place.
   * @param data The data.
   */
  public synchronized void add(SampleData data) {
    long time = data.getNominalTime();
    int index = _items.size();
    while (index > 0) {
      SampleData prev = (SampleData) _items.elementAt(index - 1);
      if (prev.getNominalTime() < time ||
          (prev.getNominalTime() == time && prev.getChannel() <= data.getChannel())) {
        break;
      }
      index--;
    }
    _items.insertElementAt(data, index);
    if (time > _newest) _newest = time;
    if (data.getChannel() <= 1000 && (_firstChannel < 0 || data.getChannel() < _firstChannel)) {
      _firstChannel = data.getChannel();
    }
  }

  /**
   * Take out the oldest entry.
   * @return The entry, or null when empty.
   */
  public synchronized SampleData get() {
    if (_items.isEmpty()) return null;
    SampleData data = (SampleData) _items.elementAt(0);
    _items.removeElementAt(0);
    return data;
  }

  /** @return The number of entries ready to be taken out. */
  public synchronized int size() {
    if (_shutdownMode) return _items.size();
    long limit = _newest - _windowSize * 1000L;
    int count = 0;
    while (count < _items.size() && ((SampleData) _items.elementAt(count)).getNominalTime() <= limit) {
      count++;
    }
    return count;
  }

  /** @return The lowest data channel seen, or -1. */
  public synchronized int getFirstChannel() {
    return _firstChannel;
  }

  /** Hand out everything from now on. */
  public synchronized void setShutdownMode() {
    _shutdownMode = true;
  }

  /**
   * @param windowSize Seconds of newer data needed before an entry is handed out; the
   * digitizer's acknowledge window in data records, of a second at most each.
   */
  public synchronized void setWindowSize(int windowSize) {
    _windowSize = windowSize;
  }
}
