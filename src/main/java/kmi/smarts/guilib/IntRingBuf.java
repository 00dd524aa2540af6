package kmi.smarts.guilib;

/**
 * A ring of the newest int samples of a channel (its capacity), for a scope. A snapshot is the
 * samples held, oldest first; its sample number counts every sample ever added up to the newest.
 */
public class IntRingBuf
{
  private final int[] _buf;
  private int _next = 0;
  private long _count = 0;
  private int _snapshotSampleNum = 0;

  public IntRingBuf(int capacity)
  {
    _buf = new int[Math.max(1, capacity)];
  }

  public synchronized void add(int sample)
  {
    _buf[_next] = sample;
    _next = (_next + 1) % _buf.length;
    _count++;
  }

  public synchronized void add(int[] samples)
  {
    for (int s : samples)
      add(s);
  }

  public synchronized void clear()
  {
    _next = 0;
    _count = 0;
  }

  /** The samples held, oldest first. */
  public synchronized double[] getDoubleSnapshot()
  {
    int n = (int) Math.min(_count, _buf.length);
    double[] d = new double[n];
    int first = (_next - n + _buf.length) % _buf.length;
    for (int i = 0; i < n; i++)
      d[i] = _buf[(first + i) % _buf.length];
    _snapshotSampleNum = (int) _count;
    return d;
  }

  /** How many samples had been added when the last snapshot was taken. */
  public synchronized int getSnapshotSampleNum()
  {
    return _snapshotSampleNum;
  }
}
