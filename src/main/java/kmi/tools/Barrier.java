package kmi.tools;

/**
 * A meeting point for a fixed number of threads: waitFor returns when that many threads have
 * arrived, or when the timeout has passed. Once all have arrived it stays open.
 */
public class Barrier
{
  private int _count;
  private int _arrived = 0;

  public Barrier(int count)
  {
    _count = count;
  }

  /** @return true when all threads arrived, false on timeout */
  public synchronized boolean waitFor(long timeoutMs)
  {
    long end = System.currentTimeMillis() + timeoutMs;

    if (++_arrived >= _count)
      notifyAll();
    while (_arrived < _count)
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return false;
      try
      {
        wait(left);
      }
      catch (InterruptedException ie)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
