package kmi.tools;

/** A first-in first-out queue of strings kept in a text file, so that it survives a restart. */
public class DiskStringQueue extends DiskStringVector
{
  public DiskStringQueue(String fileName)
  {
    super(fileName);
  }

  /** The oldest string, left in the queue; null when it is empty. */
  public synchronized String peek()
  {
    return _items.isEmpty() ? null : _items.get(0);
  }

  /** Removes and returns the oldest string; null when the queue is empty. */
  public synchronized String get()
  {
    return remove(0);
  }

  public synchronized boolean hasData()
  {
    return !_items.isEmpty();
  }

  public int nQueued()
  {
    return size();
  }
}
