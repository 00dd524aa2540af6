package kmi.smarts.lib;

import java.util.ArrayList;

/**
 * Puts the data blocks of one channel back in start-time order. A block is held until the queue
 * holds its capacity, or until it has waited a second, so a late block can still slip in before it.
 */
public class TimeLimitedSDSorter
{
  private static final long HOLD_MS = 1000;
  private final int _capacity;
  private final ArrayList<SMARTSData> _blocks = new ArrayList<SMARTSData>();
  private final ArrayList<Long> _arrivals = new ArrayList<Long>();

  public TimeLimitedSDSorter(int capacity)
  {
    _capacity = Math.max(1, capacity);
  }

  public synchronized void put(SMARTSData data)
  {
    int i = _blocks.size();
    while (i > 0 && _blocks.get(i - 1).getStartTime() > data.getStartTime())
      i--;
    _blocks.add(i, data);
    _arrivals.add(i, System.currentTimeMillis());
  }

  /** The earliest block once it is due, else null. */
  public synchronized SMARTSData get()
  {
    if (_blocks.isEmpty())
      return null;
    long oldest = Long.MAX_VALUE;
    for (long t : _arrivals)
      oldest = Math.min(oldest, t);
    if (_blocks.size() < _capacity && System.currentTimeMillis() - oldest < HOLD_MS)
      return null;
    _arrivals.remove(0);
    return _blocks.remove(0);
  }
}
