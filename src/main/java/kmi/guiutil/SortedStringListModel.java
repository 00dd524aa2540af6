/*
 * Holds strings in a Vector kept sorted at each insert and notifies list listeners of every
 * change, so a JList shows them in order without re-sorting.
 */
package kmi.guiutil;

import java.util.Vector;

import javax.swing.AbstractListModel;

/** A list model of strings kept in order (descending when asked). */
public class SortedStringListModel extends AbstractListModel<String>
{
  private Vector<String> _items = new Vector<String>();
  private boolean _descending;

  public SortedStringListModel(boolean descending)
  {
    _descending = descending;
  }

  public void addElement(String s)
  {
    int i = 0;
    // Ascending, e.g. ["a","c"] plus "b", stops at index 1; an equal string goes before its
    // equals. Descending skips items not smaller than s, so an equal string goes after them.
    while (i < _items.size() && (_items.get(i).compareTo(s) < 0) != _descending)
      i++;
    _items.add(i, s);
    fireIntervalAdded(this, i, i);
  }

  public void clear()
  {
    int n = _items.size();
    _items.clear();
    // Nothing is fired when the list was already empty.
    if (n > 0)
      fireIntervalRemoved(this, 0, n - 1);
  }

  public int getSize()
  {
    return _items.size();
  }

  public String getElementAt(int i)
  {
    return _items.get(i);
  }
}
