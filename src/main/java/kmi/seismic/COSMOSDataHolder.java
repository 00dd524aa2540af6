package kmi.seismic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * One channel in counts as a COSMOS-style text file laid out by the style file (cosmos.cfg):
 * the TextLines text header lines (settings Line1..), the integer block (IntegerCount values in
 * IntegerFormat, e.g. 10I8), the real block (RealCount values in RealFormat, e.g. 6F13.6), a
 * comment count line, then the samples (DataFormat, e.g. 8I10) and an end-of-data line, each
 * block led by a line that gives its size and format.
 */
public class COSMOSDataHolder extends StyledDataHolder
{
  protected int _nSamples;
  protected int _sps;
  protected FileBasedTempDataArray _data = null;

  public COSMOSDataHolder()
  {
    this(0, 1);
  }

  public COSMOSDataHolder(int nSamples, int sps)
  {
    _nSamples = nSamples;
    _sps = sps;
  }

  /** The channel's samples; also sets RAWRECORDLENR, the record length in seconds. */
  public void setData(FileBasedTempDataArray data)
  {
    _data = data;
    setHeaderReal("RAWRECORDLENR", _nSamples / (double) _sps);
  }

  /**
   * The file name: the start (YYYYMMDDhhmmss, YYYYDDDhhmmss when julian, GMT), then with
   * altNaming 0 ".station.chNumber", else ".network.station.location.channelId" (the channel
   * number when there is no id), and ".v0".
   */
  public String makeFileName(int seconds, String station, String network, String location,
                             int chNumber, String chId, boolean julian, int altNaming)
  {
    String name = stamp(seconds, julian) + "." + station;
    if (altNaming != 0)
      name = stamp(seconds, julian) + "." + network + "." + station + "." + location + "."
          + (chId.length() > 0 ? chId : "" + chNumber);
    else
      name += "." + chNumber;
    return (name + ".v0").replace(' ', '_');
  }

  static String stamp(int seconds, boolean julian)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(seconds * 1000L));
    return Misc.itoa(c.get(Calendar.YEAR), 4)
        + (julian ? Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3)
                  : Misc.itoa(c.get(Calendar.MONTH) + 1, 2) + Misc.itoa(c.get(Calendar.DATE), 2))
        + Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2) + Misc.itoa(c.get(Calendar.MINUTE), 2)
        + Misc.itoa(c.get(Calendar.SECOND), 2);
  }

  public void write(BufferedWriter out) throws IOException
  {
    for (String line : textLines("Line", setting("TextLines", 0), 'L', null))
      line(out, line);
    int[] f = format("IntegerFormat", "10I8");
    int n = setting("IntegerCount", 100);
    line(out, String.format("%4d Integer-header values follow on %3d lines, Format= (%s)", n,
        (n + f[0] - 1) / f[0], _settings.getOrDefault("IntegerFormat", "10I8").trim()));
    values(out, block('I', n), f);
    f = format("RealFormat", "6F13.6");
    n = setting("RealCount", 100);
    line(out, String.format("%4d Real-header values follow on %3d lines, Format= (%s)", n,
        (n + f[0] - 1) / f[0], _settings.getOrDefault("RealFormat", "6F13.6").trim()));
    values(out, block('R', n), f);
    line(out, "  0 Comment line(s) follow, each starting with a \"|\":");
    f = format("DataFormat", "8I10");
    line(out, String.format("%8d raw accel.pts, approx %4d secs, units=counts (50),Format=(%s)",
        _nSamples, _nSamples / _sps, _settings.getOrDefault("DataFormat", "8I10").trim()));
    double[] samples = new double[_nSamples];
    for (int i = 0; i < _nSamples; i++)
      samples[i] = _data.get(i);
    values(out, samples, f);
    line(out, String.format("End-of-data for Chan %3d acceleration", getHeaderInteger("RECORDERCHNUM")));
  }

  static void line(BufferedWriter out, String line) throws IOException
  {
    out.write(line);
    out.newLine();
  }

  /** The values f[0] a line, each f[1] wide with f[2] decimals (an integer format when 0). */
  static void values(BufferedWriter out, double[] values, int[] f) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++)
    {
      sb.append(f[2] == 0 ? String.format("%" + f[1] + "d", Math.round(values[i]))
                          : String.format("%" + f[1] + "." + f[2] + "f", values[i]));
      if ((i + 1) % f[0] == 0 || i == values.length - 1)
      {
        line(out, sb.toString());
        sb.setLength(0);
      }
    }
  }

  public void cleanup()
  {
    _data = null;
  }

  private String _header = "";
  private int[] _samples = new int[0];

  /**
   * Reads a file laid out as write lays it out (by the style loaded, else the default style); false
   * when the file doesn't follow it.
   */
  public boolean readFile(String fileName)
  {
    if (!defaultStyle("defaultcosmos.cfg"))
      return false;
    StringBuilder header = new StringBuilder();
    try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
    {
      String[] lines = new String[setting("TextLines", 0)];
      for (int i = 0; i < lines.length; i++)
        header.append(lines[i] = in.readLine()).append('\n');
      readTextLines(lines, 'L', null);
      readBlock('I', numbers(in, header, "IntegerFormat", "10I8"));
      readBlock('R', numbers(in, header, "RealFormat", "6F13.6"));
      String comments = in.readLine();
      header.append(comments).append('\n');
      for (int i = Misc.atoi(comments.trim().split("\\s+")[0]); i > 0; i--)
        header.append(in.readLine()).append('\n');
      String line = in.readLine();
      header.append(line).append('\n');
      _nSamples = Misc.atoi(line.trim().split("\\s+")[0]);
      _samples = new int[_nSamples];
      int n = 0, width = format("DataFormat", "8I10")[1];
      while (n < _nSamples && (line = in.readLine()) != null)
        for (int c = 0; c + width <= line.length() && n < _nSamples; c += width)
          _samples[n++] = Integer.parseInt(line.substring(c, c + width).trim());
      _header = header.toString();
      return n == _nSamples && _nSamples > 0;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** A block of values: the line giving their count, then the lines of values in its format. */
  private double[] numbers(BufferedReader in, StringBuilder header, String format, String dflt) throws IOException
  {
    String line = in.readLine();
    header.append(line).append('\n');
    int[] f = format(format, dflt);
    double[] values = new double[Misc.atoi(line.trim().split("\\s+")[0])];
    for (int i = 0; i < values.length; i += f[0])
    {
      line = in.readLine();
      header.append(line).append('\n');
      for (int k = 0; k < f[0] && i + k < values.length; k++)
        values[i + k] = Double.parseDouble(line.substring(k * f[1], (k + 1) * f[1]).trim());
    }
    return values;
  }

  /** The text of the file up to the samples. */
  public String getHeader()
  {
    return _header;
  }

  public int getSampleinADC(int i)
  {
    return _samples[i];
  }
}
