package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Reads the MATLAB script (.m) of MatLabArchiver: "NAME = 'text';" and "NAME = number;" lines, the
 * samples of each channel Ch_<station number>_<ch>_<Id> as "Ch_.. = [ s1 s2 ... ];" (a later line
 * "Ch_.. = [ Ch_.. s ... ];" appends), and its _SPS, _FSADC, _FSVOLTS, _SENSITIVITY and _GAIN.
 */
public class MatLabDataHolder
{
  private boolean _identifyOnly;
  private Hashtable<String, String> _values = new Hashtable<String, String>();
  private ArrayList<String> _channels = new ArrayList<String>();
  private ArrayList<int[]> _samples = new ArrayList<int[]>();
  private int[] _counts;
  private long _time;

  /** identifyOnly: keep no samples, only tell whether a file is such a script. */
  public MatLabDataHolder(boolean identifyOnly)
  {
    _identifyOnly = identifyOnly;
  }

  /** false when the file isn't such a script (no StartTime, StationId and channel). */
  public boolean readFile(String fileName)
  {
    try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        int eq = line.indexOf(" = ");
        if (eq <= 0 || !line.endsWith(";"))
          return false;
        String name = line.substring(0, eq).trim(), value = line.substring(eq + 3, line.length() - 1).trim();
        if (value.startsWith("["))
          samples(name, value.substring(1, value.length() - 1).trim().split("\\s+"));
        else
          _values.put(name, value.replace("'", ""));
      }
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      iso.setTimeZone(TimeZone.getTimeZone("GMT"));
      _time = iso.parse(_values.get("StartTime")).getTime();
      return _values.containsKey("StationId") && !_channels.isEmpty();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private void samples(String name, String[] values)
  {
    int ch = _channels.indexOf(name);
    if (ch < 0)
    {
      _channels.add(name);
      _samples.add(new int[0]);
      _counts = java.util.Arrays.copyOf(_counts == null ? new int[0] : _counts, _channels.size());
      ch = _channels.size() - 1;
    }
    int[] s = _samples.get(ch);
    int first = (values.length > 0 && values[0].equals(name)) ? 1 : 0;
    if (_identifyOnly)
      return;
    if (_counts[ch] + values.length > s.length)
      _samples.set(ch, s = java.util.Arrays.copyOf(s, 2 * (_counts[ch] + values.length)));
    for (int i = first; i < values.length; i++)
      if (values[i].length() > 0)
        s[_counts[ch]++] = Integer.parseInt(values[i]);
  }

  private double number(int ch, String suffix)
  {
    return Double.parseDouble(_values.getOrDefault(_channels.get(ch) + suffix, "0"));
  }

  public int getChannelCount()               { return _channels.size(); }
  public String getChannelName(int ch)       { return _channels.get(ch); }
  public int getScanCount(int ch)            { return _counts[ch]; }
  public int getSample(int ch, int i)        { return _samples.get(ch)[i]; }
  public int getSPS(int ch)                  { return (int) number(ch, "_SPS"); }
  public int getChannelFSADC(int ch)         { return (int) number(ch, "_FSADC"); }
  public double getChannelFSVolts(int ch)    { return number(ch, "_FSVOLTS"); }
  public double getChannelSensitivity(int ch) { return number(ch, "_SENSITIVITY"); }
  public int getChannelGain(int ch)          { return (int) number(ch, "_GAIN"); }
  public String getStationName()             { return _values.get("StationId"); }
  /** The time of the first sample (ms). */
  public long getTime()                      { return _time; }

  public void cleanupBeforeExit()
  {
    _samples.clear();
  }
}
