package kmi.seismic;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * Channels of one recording (same start, rate and length) as a SEISAN waveform file: Fortran
 * unformatted records (each framed by its byte length before and after, big-endian) of an 80-byte
 * event header line, a blank line, the channel list (three channels a line, at least 10 lines),
 * then per channel a 1040-byte channel header and a record of its 4-byte samples. Where the
 * values stand in the header lines is laid out by the style file (seisan.cfg): the event header
 * in 'L' lines, each channel header in 'C' lines ("C#NAME" for a channel's own value).
 */
public class SEISANDataHolder extends StyledDataHolder
{
  protected int _startSec;
  protected int _nSamples;
  protected int _nChannels;
  protected int _sps;
  protected long _time;
  protected FileBasedTempDataArray[] _data;

  public SEISANDataHolder()
  {
    this(0, 0, 0, 1);
  }

  public SEISANDataHolder(int startSec, int nSamples, int nChannels, int sps)
  {
    _startSec = startSec;
    _nSamples = nSamples;
    _nChannels = nChannels;
    _sps = sps;
    _time = startSec * 1000L;
    _data = new FileBasedTempDataArray[nChannels];
  }

  public void setData(int i, FileBasedTempDataArray data)
  {
    _data[i] = data;
  }

  /** The time of the first sample (ms). */
  public void setTime(long ms)
  {
    _time = ms;
  }

  /** YYYY-MM-DD-HHMM-SSS.<network>_<number of channels> of the start (GMT). */
  public String makeFileName(String network)
  {
    Calendar c = calendar();
    return Misc.itoa(c.get(Calendar.YEAR), 4) + "-" + Misc.itoa(c.get(Calendar.MONTH) + 1, 2) + "-"
        + Misc.itoa(c.get(Calendar.DATE), 2) + "-" + Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2)
        + Misc.itoa(c.get(Calendar.MINUTE), 2) + "-" + Misc.itoa(c.get(Calendar.SECOND), 2) + "S."
        + network + "_" + Misc.itoa(_nChannels, 3);
  }

  private Calendar calendar()
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(_time));
    return c;
  }

  public void write(DataOutputStream out) throws IOException
  {
    Calendar c = calendar();
    setHeaderInteger("NCHANNELS", _nChannels);
    setHeaderInteger("YEAR", c.get(Calendar.YEAR) - 1900);
    setHeaderInteger("DOY", c.get(Calendar.DAY_OF_YEAR));
    setHeaderInteger("MONTH", c.get(Calendar.MONTH) + 1);
    setHeaderInteger("DAY", c.get(Calendar.DATE));
    setHeaderInteger("HOUR", c.get(Calendar.HOUR_OF_DAY));
    setHeaderInteger("MINUTE", c.get(Calendar.MINUTE));
    setHeaderReal("SECOND", c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / 1000.0);
    setHeaderReal("SPS", _sps);
    setHeaderInteger("NSAMPLES", _nSamples);
    double window = _nSamples / (double) _sps;
    setHeaderReal("WINDOW", window);
    for (String line : textLines("Line", 2, 'L', null))
      record(out, line, 80);
    int nLines = Math.max(10, (_nChannels + 2) / 3);
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < nLines * 3; i++)
    {
      String sta = i < _nChannels ? getHeaderString("C#" + (i + 1) + "STATIONCODE") + "     " : "";
      list.append(i >= _nChannels ? String.format("%26s", "")
          : String.format(" %-4.4s%-4.4s%1.1s%7.2f %8.2f", sta, getHeaderString("C#" + (i + 1) + "COMPONENT"),
                          sta.substring(4), 0.0, window));
      if (i % 3 == 2)
      {
        record(out, list.toString(), 80);
        list.setLength(0);
      }
    }
    for (int i = 0; i < _nChannels; i++)
    {
      StringBuilder header = new StringBuilder();
      for (String line : textLines("Channel", 13, 'C', "" + (i + 1)))
        header.append(String.format("%-80.80s", line));
      record(out, header.toString(), 1040);
      out.writeInt(4 * _nSamples);
      for (int s = 0; s < _nSamples; s++)
        out.writeInt(_data[i] == null ? 0 : _data[i].get(s));
      out.writeInt(4 * _nSamples);
    }
  }

  /** One Fortran record of text, padded with blanks to length. */
  private static void record(DataOutputStream out, String text, int length) throws IOException
  {
    out.writeInt(length);
    out.writeBytes(String.format("%-" + length + "." + length + "s", text));
    out.writeInt(length);
  }

  public void cleanup()
  {
    _data = new FileBasedTempDataArray[_nChannels];
  }

  private int[][] _samples = new int[0][];
  private String[] _channelHeaders = new String[0];

  /** Reads a file laid out as write lays it out by the style loaded; false when it isn't one. */
  public boolean readFile(String fileName)
  {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
    {
      String[] lines = { record(in), record(in) };
      if (lines[0].length() != 80)
        return false;
      readTextLines(lines, 'L', null);
      _nChannels = getHeaderInteger("NCHANNELS");
      for (int i = Math.max(10, (_nChannels + 2) / 3); i > 0; i--)
        record(in);
      _samples = new int[_nChannels][];
      _channelHeaders = new String[_nChannels];
      for (int c = 0; c < _nChannels; c++)
      {
        String header = _channelHeaders[c] = record(in);
        String[] channel = new String[header.length() / 80];
        for (int k = 0; k < channel.length; k++)
          channel[k] = header.substring(80 * k, 80 * k + 80);
        readTextLines(channel, 'C', "" + (c + 1));
        int length = in.readInt();
        _samples[c] = new int[length / 4];
        for (int s = 0; s < _samples[c].length; s++)
          _samples[c][s] = in.readInt();
        if (in.readInt() != length)
          return false;
      }
      _nSamples = _nChannels > 0 ? _samples[0].length : 0;
      _sps = (int) Math.round(getHeaderReal("SPS"));
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      c.clear();
      c.set(getHeaderInteger("YEAR") + 1900, getHeaderInteger("MONTH") - 1, getHeaderInteger("DAY"),
            getHeaderInteger("HOUR"), getHeaderInteger("MINUTE"));
      _time = c.getTimeInMillis() + Math.round(getHeaderReal("SECOND") * 1000);
      return _nChannels > 0;
    }
    catch (IOException | RuntimeException e)
    {
      return false;
    }
  }

  /** One Fortran record of text. */
  private static String record(DataInputStream in) throws IOException
  {
    int length = in.readInt();
    if (length <= 0 || length > 65536)
      throw new IOException("no text record");
    byte[] b = new byte[length];
    in.readFully(b);
    if (in.readInt() != length)
      throw new IOException("no text record");
    return new String(b);
  }

  public int getChannelCount()          { return _nChannels; }
  public int getScanCount()             { return _nSamples; }
  public int getSPS()                   { return _sps; }
  /** The time of the first sample (ms). */
  public long getTime()                 { return _time; }
  public String getStationName()        { return _nChannels > 0 ? getHeaderString("C#1STATIONCODE") : ""; }
  public String getChannelName(int c)   { return getHeaderString("C#" + (c + 1) + "COMPONENT"); }
  /** The first line of the channel's header. */
  public String getComment(int c)       { return _channelHeaders[c].substring(0, 80); }
  public double getLatitude(int c)      { return getHeaderReal("C#" + (c + 1) + "LATITUDE"); }
  public double getLongitude(int c)     { return getHeaderReal("C#" + (c + 1) + "LONGITUDE"); }
  /** The elevation (m) given for the channel. */
  public double getDepth(int c)         { return getHeaderReal("C#" + (c + 1) + "ELEVATION"); }
  public int getSample(int c, int s)    { return _samples[c][s]; }

  public void cleanupBeforeExit()
  {
    cleanup();
    _samples = new int[0][];
  }
}
