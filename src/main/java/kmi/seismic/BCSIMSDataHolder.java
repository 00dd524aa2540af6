package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;

import kmi.tools.FileBasedTempDataArray;

/**
 * Channels of one recording as a BCSIMS binary file (big-endian): the magic "BCSIMS01", the
 * start (long ms), station id (16 bytes), site id (16), comment (64), the number of channels;
 * per channel its station number, channel number, id (8 bytes), sps, sample count, full scale
 * counts, sensor type, full scale volts (double) and sensitivity (double, V/g); then each
 * channel's samples as 4-byte integers. Texts are ASCII, blank-padded.
 */
public class BCSIMSDataHolder
{
  private int _n;
  private long _start = 0;
  private String _stationId = "", _siteId = "", _comment = "";
  private int[] _staNum, _ch, _sps, _samples, _fsadc, _type;
  private String[] _id;
  private double[] _fsv, _sensitivity;
  private FileBasedTempDataArray[] _data;

  public BCSIMSDataHolder(int n)
  {
    _n = n;
    _staNum = new int[n]; _ch = new int[n]; _sps = new int[n]; _samples = new int[n];
    _fsadc = new int[n]; _type = new int[n]; _id = new String[n];
    _fsv = new double[n]; _sensitivity = new double[n];
    _data = new FileBasedTempDataArray[n];
  }

  public void setStartTime(long ms)      { _start = ms; }
  public void setStationID(String id)    { _stationId = id; }
  public void setSiteID(String id)       { _siteId = id; }
  public void setComment(String comment) { _comment = comment; }

  public void setSampleData(int i, int sps, FileBasedTempDataArray data, int n)
  {
    _sps[i] = sps;
    _data[i] = data;
    _samples[i] = n;
  }

  public void setChannelCode(int i, int stationNumber, int ch, String id)
  {
    _staNum[i] = stationNumber;
    _ch[i] = ch;
    _id[i] = id == null ? "" : id;
  }

  public void setFSADC(int i, int counts)          { _fsadc[i] = counts; }
  public void setChType(int i, int type)           { _type[i] = type; }
  public void setFSV(int i, double volts)          { _fsv[i] = volts; }
  public void setSensitivity(int i, double vPerG)  { _sensitivity[i] = vPerG; }

  /** The start (YYYYMMDDhhmmss, GMT), ".stationId" and ".bcs". */
  public String makeFileName()
  {
    return (COSMOSDataHolder.stamp((int) (_start / 1000), false) + "." + _stationId + ".bcs").replace(' ', '_');
  }

  public void write(DataOutputStream out) throws IOException
  {
    out.writeBytes("BCSIMS01");
    out.writeLong(_start);
    text(out, _stationId, 16);
    text(out, _siteId, 16);
    text(out, _comment, 64);
    out.writeInt(_n);
    for (int i = 0; i < _n; i++)
    {
      out.writeInt(_staNum[i]);
      out.writeInt(_ch[i]);
      text(out, _id[i], 8);
      out.writeInt(_sps[i]);
      out.writeInt(_data[i] == null ? 0 : _samples[i]);
      out.writeInt(_fsadc[i]);
      out.writeInt(_type[i]);
      out.writeDouble(_fsv[i]);
      out.writeDouble(_sensitivity[i]);
    }
    for (int i = 0; i < _n; i++)
      for (int s = 0; _data[i] != null && s < _samples[i]; s++)
        out.writeInt(_data[i].get(s));
  }

  private static void text(DataOutputStream out, String s, int length) throws IOException
  {
    out.writeBytes(String.format("%-" + length + "." + length + "s", s == null ? "" : s));
  }

  /** Frees the channels' sample arrays. */
  public void cleanupBeforeExit()
  {
    for (int i = 0; i < _n; i++)
      if (_data[i] != null)
        _data[i].cleanup();
    _data = new FileBasedTempDataArray[_n];
  }
}
