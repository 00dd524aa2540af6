package kmi.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A list of strings kept in a text file, one a line, so that it survives a restart. Each change
 * rewrites the file, unless deferred writes are set: then only write() does.
 */
public class DiskStringVector
{
  protected Vector<String> _items = new Vector<String>();
  private String  _fileName;
  private boolean _deferredWrite = false;

  /** The list held in fileName; empty when there is no such file. */
  public DiskStringVector(String fileName)
  {
    _fileName = fileName;
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      for (String line = in.readLine(); line != null; line = in.readLine())
        if (line.length() > 0)
          _items.add(line);
      in.close();
    }
    catch (IOException e)
    {
    }
  }

  public synchronized void setDeferredWrite(boolean deferred)
  {
    _deferredWrite = deferred;
  }

  /** Adds str at the end. */
  public synchronized void put(String str)
  {
    _items.add(str);
    changed();
  }

  public synchronized int size()
  {
    return _items.size();
  }

  /** Removes and returns the string at index; null when there is none. */
  public synchronized String remove(int index)
  {
    if (index < 0 || index >= _items.size())
      return null;
    String str = _items.remove(index);
    changed();
    return str;
  }

  /** Writes the list to its file. */
  public synchronized void write()
  {
    try
    {
      FileWriter out = new FileWriter(_fileName);
      for (String str : _items)
        out.write(str + Misc.EOL);
      out.close();
    }
    catch (IOException e)
    {
      UserMsg.error("Cannot write " + _fileName + ": " + e.getMessage());
    }
  }

  private void changed()
  {
    if (!_deferredWrite)
      write();
  }
}
