package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import kmi.tools.Misc;

/**
 * Header values of a file format laid out by a style file (cosmos.cfg, msm.cfg, seisan.cfg).
 * A style file holds key=value lines ('#' starts a comment). Keys in capitals are header values:
 * NAME=kind where [default], kind I (integer), R (real) or T (text), and where one of
 * "-" (kept, not written), "I<n>" or "R<n>" (slot n of the integer or real block),
 * "L<line>.<col>.<width>[.<decimals>]" (columns of a text header line, 1-based) or the same with
 * "C" for a line of each channel's header, or several of these joined by commas. A name
 * "C#NAME" stands for each channel's "C#<n>NAME" (n from 1). Other keys are the format's settings (Line1.. the text
 * header lines, block sizes and formats). A value set under a name the style doesn't list is
 * kept and not written. The readers of these formats use the same style.
 */
public abstract class StyledDataHolder
{
  protected Hashtable<String, String[]> _fields   = new Hashtable<String, String[]>();
  protected Hashtable<String, String>   _settings = new Hashtable<String, String>();
  protected Hashtable<String, String>   _values   = new Hashtable<String, String>();
  protected String _error = "";

  /** Reads the style file; false (see error()) when it can't be read. */
  public boolean loadStyle(String fileName)
  {
    try
    {
      return loadStyle(new FileReader(fileName));
    }
    catch (IOException e)
    {
      _error = "Unable to load style file " + fileName + ": " + e.getMessage();
      return false;
    }
  }

  /** A reader of a file without a style loaded takes the default style (defaultcosmos.cfg, ...) kept with these classes. */
  protected boolean defaultStyle(String name)
  {
    if (!_fields.isEmpty())
      return true;
    try
    {
      return loadStyle(new java.io.InputStreamReader(StyledDataHolder.class.getResourceAsStream(name)));
    }
    catch (IOException | NullPointerException e)
    {
      _error = "Unable to load style " + name;
      return false;
    }
  }

  private boolean loadStyle(java.io.Reader reader) throws IOException
  {
    try (BufferedReader in = new BufferedReader(reader))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        int eq = line.indexOf('=');
        if (line.startsWith("#") || eq <= 0)
          continue;
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1);
        if (key.equals(key.toUpperCase()))
        {
          String[] f = value.trim().split("\\s+", 3);
          _fields.put(key, f.length > 1 ? f : new String[] { f[0], "-" });
        }
        else
          _settings.put(key, value);
      }
      return true;
    }
  }

  public String error()
  {
    return _error;
  }

  public void setHeaderInteger(String name, int value)   { _values.put(name, "" + value); }
  public void setHeaderReal(String name, double value)   { _values.put(name, "" + value); }
  public void setHeaderString(String name, String value) { _values.put(name, value); }

  public int getHeaderInteger(String name)
  {
    return (int) Math.round(Misc.atod(value(name, "UNKNOWNI")));
  }

  public double getHeaderReal(String name)
  {
    return Misc.atod(value(name, "UNKNOWNR"));
  }

  public String getHeaderString(String name)
  {
    return value(name, null);
  }

  /** The value set under name, else the style's default, else the value of unknown (or ""). */
  private String value(String name, String unknown)
  {
    String v = _values.get(name);
    if (v != null)
      return v;
    String[] f = _fields.get(style(name));
    if (f != null && f.length > 2)
      return f[2].trim();
    return (unknown == null || name.equals(unknown)) ? "" : value(unknown, null);
  }

  /** The style key of a value: "C#<n>NAME" (a channel's value) is laid out by "C#NAME". */
  private static String style(String name)
  {
    return name.startsWith("C#") ? "C#" + name.substring(2).replaceFirst("^[0-9]+", "") : name;
  }

  protected int setting(String key, int dflt)
  {
    return _settings.containsKey(key) ? Misc.atoi(_settings.get(key).trim()) : dflt;
  }

  /** The numbers of a Fortran-like format setting, e.g. "6F13.6" gives {6, 13, 6}. */
  protected int[] format(String key, String dflt)
  {
    String[] p = _settings.getOrDefault(key, dflt).trim().split("[A-Za-z.]");
    return new int[] { Misc.atoi(p[0]), Misc.atoi(p[1]), p.length > 2 ? Misc.atoi(p[2]) : 0 };
  }

  /** The n text header lines (settings prefix1..prefixn) with the values of area 'L' or 'C'. */
  protected String[] textLines(String prefix, int n, char area, String channel)
  {
    StringBuilder[] lines = new StringBuilder[n];
    for (int i = 0; i < n; i++)
      lines[i] = new StringBuilder(_settings.getOrDefault(prefix + (i + 1), ""));
    for (String name : _fields.keySet())
    {
      String kind = _fields.get(name)[0];
      for (String where : _fields.get(name)[1].split(","))
      {
        if (where.charAt(0) != area || (name.startsWith("C#") && channel == null))
          continue;
        String[] at = where.substring(1).split("\\.");
        int line = Misc.atoi(at[0]) - 1, col = Misc.atoi(at[1]) - 1, width = Misc.atoi(at[2]);
        if (line < 0 || line >= n)
          continue;
        String key = name.startsWith("C#") ? "C#" + channel + name.substring(2) : name;
        String text = kind.equals("T") ? getHeaderString(key)
            : kind.equals("I") ? String.format("%" + width + "d", getHeaderInteger(key))
            : String.format("%" + width + "s", Misc.places(getHeaderReal(key), at.length > 3 ? Misc.atoi(at[3]) : 3));
        text = String.format("%-" + width + "." + width + "s", text);
        while (lines[line].length() < col + width)
          lines[line].append(' ');
        lines[line].replace(col, col + width, text);
      }
    }
    String[] text = new String[n];
    for (int i = 0; i < n; i++)
      text[i] = lines[i].toString();
    return text;
  }

  /** Slot 1..n of the integer ('I') or real ('R') block. */
  protected double[] block(char area, int n)
  {
    double[] values = new double[n];
    java.util.Arrays.fill(values, area == 'I' ? getHeaderInteger("UNKNOWNI") : getHeaderReal("UNKNOWNR"));
    for (String name : _fields.keySet())
    {
      for (String where : _fields.get(name)[1].split(","))
      {
        int slot = where.charAt(0) == area ? Misc.atoi(where.substring(1)) - 1 : -1;
        if (slot >= 0 && slot < n)
          values[slot] = area == 'I' ? getHeaderInteger(name) : getHeaderReal(name);
      }
    }
    return values;
  }

  /** Takes the values of area 'L' or 'C' out of text header lines, as textLines placed them. */
  protected void readTextLines(String[] lines, char area, String channel)
  {
    for (String name : _fields.keySet())
      for (String where : _fields.get(name)[1].split(","))
      {
        if (where.charAt(0) != area || (name.startsWith("C#") && channel == null))
          continue;
        String[] at = where.substring(1).split("\\.");
        int line = Misc.atoi(at[0]) - 1, col = Misc.atoi(at[1]) - 1, width = Misc.atoi(at[2]);
        if (line < 0 || line >= lines.length || lines[line].length() <= col)
          continue;
        String key = name.startsWith("C#") ? "C#" + channel + name.substring(2) : name;
        _values.put(key, lines[line].substring(col, Math.min(lines[line].length(), col + width)).trim());
      }
  }

  /** Takes slot 1..n of the integer ('I') or real ('R') block out of values. */
  protected void readBlock(char area, double[] values)
  {
    for (String name : _fields.keySet())
      for (String where : _fields.get(name)[1].split(","))
      {
        int slot = where.charAt(0) == area ? Misc.atoi(where.substring(1)) - 1 : -1;
        if (slot >= 0 && slot < values.length)
          _values.put(name, area == 'I' ? "" + (long) values[slot] : "" + values[slot]);
      }
  }
}
