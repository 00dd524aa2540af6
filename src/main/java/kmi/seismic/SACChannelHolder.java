package kmi.seismic;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import edu.sc.seis.seisFile.sac.SacConstants;
import edu.sc.seis.seisFile.sac.SacHeader;
import edu.sc.seis.seisFile.sac.SacTimeSeries;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * One channel as a big-endian binary SAC file (evenly sampled time series in counts), written
 * through seisFile. Beside the standard fields: USER0 natural frequency, USER1 damping, USER2 bit
 * weight in microvolts a count, USER3 channel number, KUSER0 station and KUSER1 sensor serial
 * number; LPSPOL is set for a known sensor type. -12345 leaves a field undefined.
 */
public class SACChannelHolder
{
  private SacHeader _header = SacHeader.createEmptyEvenSampledTimeSeriesHeader();
  private float[]   _samples;

  /** For reading a file (readFile). */
  public SACChannelHolder()
  {
    _samples = new float[0];
  }

  public SACChannelHolder(int nSamples, int sps)
  {
    _samples = new float[nSamples];
    _header.setBigEndian();
    _header.setIftype(SacConstants.ITIME);
    _header.setLeven(SacConstants.TRUE);
    _header.setIdep(SacConstants.IUNKN);
    _header.setIztype(SacConstants.IB);
    _header.setNpts(nSamples);
    _header.setDelta(1.0f / sps);
    _header.setB(0);
    _header.setE((nSamples - 1) * (1.0f / sps));
  }

  public void setStationName(byte[] name)  { _header.setKstnm(new String(name)); }
  public void setNetworkCode(byte[] code)  { _header.setKnetwk(new String(code)); }
  public void setLocationCode(byte[] code) { _header.setKhole(new String(code)); }
  public void setChannelName(byte[] name)  { _header.setKcmpnm(new String(name)); }
  public void setChannelType(byte[] type)  { _header.setKinst(new String(type)); }
  public void setStationSN(int sn)         { _header.setKuser0("" + sn); }
  public void setChannelSN(int sn)         { _header.setKuser1("" + sn); }
  public void setChannelNumber(int ch)     { _header.setUser3(ch); }
  public void setChannelNaturalFreq(float f) { _header.setUser0(f); }
  public void setChannelDamping(float d)   { _header.setUser1(d); }
  public void setChannelBitWt(double uV)   { _header.setUser2((float) uV); }
  public void setLatitude(float lat)       { _header.setStla(lat); }
  public void setLongitude(float lon)      { _header.setStlo(lon); }
  public void setDepth(float depth)        { _header.setStdp(depth); }
  public void setAzimuth(float az)         { _header.setCmpaz(az); }
  public void setIncident(float inc)       { _header.setCmpinc(inc); }

  /** Components of positive polarity (the left-hand rule) for any known sensor type, not 0. */
  public void setLeftHandRule(int sensorType)
  {
    _header.setLpspol(sensorType != 0 ? SacConstants.TRUE : SacConstants.FALSE);
  }

  /** The time of the first sample, which is the reference time. */
  public void setTime(int seconds, short msec)
  {
    _header.setNzTime(Instant.ofEpochMilli(seconds * 1000L + msec));
  }

  public void loadData(FileBasedTempDataArray data)
  {
    for (int i = 0; i < _samples.length; i++)
      _samples[i] = data.get(i);
  }

  public void writeHeader(DataOutputStream out) throws IOException
  {
    _header.writeHeader(out);
  }

  public void writeSamples(DataOutputStream out) throws IOException
  {
    new SacTimeSeries(_header, _samples).writeData(out);
  }

  /**
   * YYYYMMDDhhmmss (YYYYDDDhhmmss when julian) in GMT, ".mmm" when msec isn't 0, then
   * ".station.channel" (the channel number when the channel has no name), and ".sac" when asked.
   */
  public static String makeFileName(int seconds, int msec, byte[] station, int chNumber,
                                    byte[] channel, boolean julian, boolean sacExtension)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(seconds * 1000L));
    String name = Misc.itoa(c.get(Calendar.YEAR), 4);
    if (julian)
      name += Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3);
    else
      name += Misc.itoa(c.get(Calendar.MONTH) + 1, 2) + Misc.itoa(c.get(Calendar.DATE), 2);
    name += Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2) + Misc.itoa(c.get(Calendar.MINUTE), 2)
        + Misc.itoa(c.get(Calendar.SECOND), 2);
    if (msec != 0)
      name += "." + Misc.itoa(msec, 3);
    String chan = new String(channel).trim();
    name += "." + new String(station).trim() + "." + (chan.length() > 0 ? chan : "" + chNumber);
    return (sacExtension ? name + ".sac" : name).replace(' ', '_');
  }

  /**
   * Reads an evenly sampled SAC time series file of either byte order; false when the file is no
   * such file (its header version isn't 6 or its length doesn't match the sample count).
   */
  public boolean readFile(String fileName)
  {
    try
    {
      File f = new File(fileName);
      SacTimeSeries sac = SacTimeSeries.read(f);
      SacHeader h = sac.getHeader();
      if (h.getNvhdr() != SacConstants.DEFAULT_NVHDR || h.getIftype() != SacConstants.ITIME || h.getNpts() < 0
          || f.length() != SacConstants.data_offset + 4L * h.getNpts())
        return false;
      _header = h;
      _samples = sac.getY();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public int getScanCount()              { return _header.getNpts(); }
  public float getSample(int i)          { return _samples[i]; }
  /** Samples a second, from DELTA (a float) to 4 decimals. */
  public double getSPS()                 { return Math.round(1e4 / _header.getDelta()) / 1e4; }
  /** The time of the first sample (ms since 1970). */
  public long getTime()
  {
    return _header.getNzTime().toInstant().toEpochMilli() + Math.round(_header.getB() * 1000.0);
  }
  public String getStationName()         { return text(_header.getKstnm()); }
  public String getNetworkCode()         { return text(_header.getKnetwk()); }
  public String getChannelName()         { return text(_header.getKcmpnm()); }
  public String getChannelType()         { return text(_header.getKinst()); }
  public String getInstrumentType()      { return text(_header.getKinst()); }
  public String getStationSN()           { return text(_header.getKuser0()); }
  public String getChannelSN()           { return text(_header.getKuser1()); }
  public int getChannelNumber()          { return (int) _header.getUser3(); }
  public float getChannelNaturalFreq()   { return _header.getUser0(); }
  public float getChannelDamping()       { return _header.getUser1(); }
  public float getChannelBitWt()         { return _header.getUser2(); }
  public float getLatitude()             { return _header.getStla(); }
  public float getLongitude()            { return _header.getStlo(); }
  public float getDepth()                { return _header.getStdp(); }
  public float getAzimuth()              { return _header.getCmpaz(); }
  public float getIncident()             { return _header.getCmpinc(); }
  public int getLeftHandRule()           { return _header.getLpspol(); }

  /** A text field, "" when undefined (-12345). */
  private static String text(String s)
  {
    return s == null || s.trim().equals("-12345") ? "" : s.trim();
  }

  public void cleanupBeforeExit()
  {
    _samples = new float[0];
  }
}
