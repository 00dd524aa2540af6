package kmi.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of named string values (key=value), kept in the order the keys were first set, with
 * lenient typed getters. Text is read one "key=value" a line; blank lines and '#' comments are
 * skipped, key and value are trimmed.
 */
public class Parameters implements Serializable
{
  private LinkedHashMap<String, String> _table = new LinkedHashMap<String, String>();

  public synchronized String getValue(String key)
  {
    return _table.get(key);
  }

  public String getValue(String key, String def)
  {
    String value = getValue(key);
    return value == null ? def : value;
  }

  /** Sets key to value; a null value removes the key. */
  public void setValue(String key, String value)
  {
    synchronized (this)
    {
      if (value == null)
        _table.remove(key);
      else
        _table.put(key, value);
    }
    changed();
  }

  /** Decimal, or hexadecimal with a 0x prefix. */
  public int getInt(String key, int def)
  {
    String value = getValue(key);
    if (value == null || value.trim().length() == 0)
      return def;
    value = value.trim();
    if (value.startsWith("0x") || value.startsWith("0X"))
      return Misc.htoi(value);
    return Misc.atoi(value);
  }

  public long getLong(String key, long def)
  {
    String value = getValue(key);
    return value == null || value.trim().length() == 0 ? def : Misc.atol(value);
  }

  public double getDouble(String key, double def)
  {
    String value = getValue(key);
    return value == null || value.trim().length() == 0 ? def : Misc.atod(value);
  }

  public float getFloat(String key, float def)
  {
    return (float)getDouble(key, def);
  }

  /** true/yes/1 and false/no/0 (any case); anything else gives def. */
  public boolean getBoolean(String key, boolean def)
  {
    String value = getValue(key);
    if (value == null)
      return def;
    value = value.trim();
    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"))
      return true;
    if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0"))
      return false;
    return def;
  }

  /** The keys, as they stand now (later changes don't disturb the enumeration). */
  public synchronized Enumeration<String> getTags()
  {
    return Collections.enumeration(new ArrayList<String>(_table.keySet()));
  }

  public synchronized int size()
  {
    return _table.size();
  }

  public void clear()
  {
    synchronized (this)
    {
      _table.clear();
    }
    changed();
  }

  /** Replaces all values by those of params. */
  public void load(Parameters params)
  {
    Map<String, String> copy = params.copy();
    synchronized (this)
    {
      _table.clear();
      _table.putAll(copy);
    }
    changed();
  }

  /** Replaces all values by the key=value lines of text. */
  public void load(String text)
  {
    try
    {
      parse(new StringReader(text));
    }
    catch (IOException e)
    {
      // a string reader doesn't fail
    }
    changed();
  }

  /** Adds (and overwrites with) the values of params. */
  public void append(Parameters params)
  {
    Map<String, String> copy = params.copy();
    synchronized (this)
    {
      _table.putAll(copy);
    }
    changed();
  }

  /** Adds (and overwrites with) the key=value lines read from in up to its end. */
  public void append(InputStream in) throws IOException
  {
    Parameters params = new Parameters();
    params.parse(new InputStreamReader(in));
    append(params);
  }

  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> e : _table.entrySet())
      sb.append(e.getKey()).append('=').append(e.getValue()).append(Misc.EOL);
    return sb.toString();
  }

  /** The key=value pairs on one line, parted by sep. */
  public synchronized String toSingleLine(String sep)
  {
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> e : _table.entrySet())
      sb.append(sb.length() > 0 ? sep : "").append(e.getKey()).append('=').append(e.getValue());
    return sb.toString();
  }

  /** Replaces this table by the key=value lines of reader, without calling changed(). */
  protected void parse(Reader reader) throws IOException
  {
    BufferedReader in = new BufferedReader(reader);
    LinkedHashMap<String, String> read = new LinkedHashMap<String, String>();
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      line = line.trim();
      int eq = line.indexOf('=');
      if (line.startsWith("#") || eq <= 0)
        continue;
      read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    synchronized (this)
    {
      _table.clear();
      _table.putAll(read);
    }
  }

  protected synchronized Map<String, String> copy()
  {
    return new LinkedHashMap<String, String>(_table);
  }

  /** Called after each change of the values. */
  protected void changed()
  {
  }
}
