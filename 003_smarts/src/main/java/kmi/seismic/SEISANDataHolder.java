package kmi.seismic;

import java.io.DataOutputStream;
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
    String[] lines = textLines("Line", 2, 'L', null);
    for (String line : lines)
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
}
