package kmi.seismic;

import java.io.DataOutputStream;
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
}
