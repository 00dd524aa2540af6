package kmi.seismic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * Up to 12 channels of one recording in counts as a multi-channel text file laid out by the style
 * file (msm.cfg): the TextLines text header lines (settings Line1..; per-channel values are
 * "/"-joined strings, channels 1-6 in the "1" fields and 7-12 in the "2" fields, which the
 * archiver builds in the public accumulators), then one line a sample with a column a channel
 * (DataFormat, e.g. 12I10).
 */
public class MSMDataHolder extends StyledDataHolder
{
  public static final int MAXCHANNELS = 12;

  public String _sps = "", _sps2 = "", intrvl1 = "", intrvl2 = "", fsvals1 = "", fsvals2 = "",
      dmp1 = "", dmp2 = "", naturalfreq = "", naturalfreq2 = "", smpledur1 = "", smpledur2 = "",
      totalsamples = "", totalsamples2 = "", trgrs1 = "", trgrs2 = "", peaksample1 = "",
      peaksample2 = "", peakix1 = "", peakix2 = "";
  public int numchannels = 0;
  public int _samplecount = 0;
  public int[] chnums = new int[MAXCHANNELS];

  protected FileBasedTempDataArray[] _data = new FileBasedTempDataArray[MAXCHANNELS];

  public void setData(FileBasedTempDataArray data, int slot)
  {
    _data[slot] = data;
  }

  /** The start (YYYYMMDDhhmmss, YYYYDDDhhmmss when julian, GMT) and "_"; the caller adds a count. */
  public String makeFileName(int seconds, boolean julian)
  {
    return COSMOSDataHolder.stamp(seconds, julian) + "_";
  }

  public void write(BufferedWriter out) throws IOException
  {
    String channels = "";
    for (int i = 0; i < MAXCHANNELS; i++)
      if (_data[i] != null)
        channels += chnums[i] + "/";
    setHeaderString("CHANNELNUMBERS", channels);
    for (String line : textLines("Line", setting("TextLines", 0), 'L', null))
      COSMOSDataHolder.line(out, line);
    int width = format("DataFormat", "12I10")[1];
    StringBuilder sb = new StringBuilder();
    for (int s = 0; s < _samplecount; s++)
    {
      sb.setLength(0);
      for (int i = 0; i < MAXCHANNELS; i++)
        if (_data[i] != null)
          sb.append(String.format("%" + width + "d", _data[i].get(s)));
      COSMOSDataHolder.line(out, sb.toString());
    }
  }

  /** Frees the channels' sample arrays. */
  public void cleanup()
  {
    for (int i = 0; i < MAXCHANNELS; i++)
      if (_data[i] != null)
        _data[i].cleanup();
    _data = new FileBasedTempDataArray[MAXCHANNELS];
    datas = new double[0][];
  }

  /** What readFile found: the channels, their samples in mV (datas[channel][sample]), ... */
  public int chcount = 0, smplcnt = 0, spsfromfile = 0;
  public double[][] datas = new double[0][];
  public String recorderName = "", recstart = "", unitsfromfile = "Counts";

  /**
   * Reads a file laid out as write lays it out (by the style loaded, else the default style); its
   * counts become mV by the recorder's full scale and bits. False when the file doesn't follow the
   * style.
   */
  public boolean readFile(String fileName)
  {
    if (!defaultStyle("defaultmsm.cfg"))
      return false;
    try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
    {
      String[] lines = new String[setting("TextLines", 0)];
      for (int i = 0; i < lines.length; i++)
        lines[i] = in.readLine();
      String first = _settings.getOrDefault("Line1", "").trim();
      if (lines.length == 0 || first.length() == 0 || !lines[0].startsWith(first.substring(0, Math.min(10, first.length()))))
        return false;
      readTextLines(lines, 'L', null);
      chcount = getHeaderInteger("CHANNELCOUNT");
      recorderName = getHeaderString("RECORDERNAME");
      recstart = getHeaderString("RECORDSTART");
      spsfromfile = Misc.atoi(getHeaderString("SAMPLERATES1").split("/")[0].trim());
      double mvPerCount = 1000.0 * getHeaderReal("RECORDERFULLSCALE") / (1 << (getHeaderInteger("RECORDERBITS") - 1));
      java.util.ArrayList<String[]> rows = new java.util.ArrayList<String[]>();
      String line;
      while ((line = in.readLine()) != null)
        if (line.trim().length() > 0)
          rows.add(line.trim().split("\\s+"));
      smplcnt = rows.size();
      datas = new double[chcount][smplcnt];
      for (int s = 0; s < smplcnt; s++)
        for (int c = 0; c < chcount; c++)
          datas[c][s] = Integer.parseInt(rows.get(s)[c]) * mvPerCount;
      return chcount > 0 && smplcnt > 0;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
