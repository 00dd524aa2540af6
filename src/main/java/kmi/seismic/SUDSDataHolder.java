/*
 * Gathers the settings of n components in parallel arrays indexed by component, with stream-wide
 * values held once, and turns them into SUDS structures on write. The write method makes two
 * passes: first a station block with its comment for each component, then a trace block with its
 * samples for each component. Samples are read from the arrays passed to setSamples, and only the
 * first count values of each. The setters can be called in any order before write, but any
 * component with a non-zero count needs its data set.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import kmi.tools.FileBasedTempDataArray;

/**
 * Components of one recording as a SUDS file: structures in PC (little-endian) byte order, each
 * led by a 12-byte structure tag (sync 'S', machine '6', short structure id, long structure
 * length, long length of the data that follows). First a STATIONCOMP (id 5) per component, with a
 * COMMENT (id 20) holding the values that have no field there (sensitivity, sensor offsets
 * north/east/up, pre-event seconds, full scale volts), then a DESCRIPTRACE (id 7) per component
 * followed by its samples as 4-byte integers. -32767 stands for an unknown value.
 */
public class SUDSDataHolder
{
  /**
   * Fills every numeric value that was never set and is written as it stands, narrowed to a short
   * or a float where the field needs it.
   */
  private static final int UNKNOWN = -32767;

  private int _n;
  private String _network = "", _station = "";
  private char _dataType = '2', _dataUnits = 'd', _descriptor = 'g';
  /**
   * _start is in seconds and _utcOffset in hours; write converts the offset to minutes.
   */
  private int _start = 0, _utcOffset = 0, _preEvent = UNKNOWN, _fullScaleBits = UNKNOWN;
  private int[] _sps, _azimuth, _gain, _samples;
  private char[] _status, _polarity, _component, _sensorType;
  private double[] _lat, _lon, _elev, _fullScale, _sensitivity, _north, _east, _up;
  private FileBasedTempDataArray[] _data;

  public SUDSDataHolder(int n)
  {
    _n = n;
    _sps = new int[n];
    // Azimuth and gain start as UNKNOWN, while the rate and sample count start at 0.
    _azimuth = filled(n);
    _gain = filled(n);
    _samples = new int[n];
    _status = new char[n];
    _polarity = new char[n];
    _component = new char[n];
    _sensorType = new char[n];
    // A blank component keeps statIdent's component byte readable; the other char arrays stay '\0'
    // until set.
    Arrays.fill(_component, ' ');
    _lat = new double[n]; _lon = new double[n]; _elev = new double[n]; _fullScale = new double[n];
    _sensitivity = new double[n]; _north = new double[n]; _east = new double[n]; _up = new double[n];
    // The doubles hold -32767.0 until set, and that value also appears in the comment text.
    for (double[] a : new double[][] { _lat, _lon, _elev, _fullScale, _sensitivity, _north, _east, _up })
      Arrays.fill(a, UNKNOWN);
    _data = new FileBasedTempDataArray[n];
  }

  private static int[] filled(int n)
  {
    int[] a = new int[n];
    Arrays.fill(a, UNKNOWN);
    return a;
  }

  /**
   * Only the first character of each code is kept, so an empty string throws
   * StringIndexOutOfBoundsException.
   */
  public void setDataType(String t)    { _dataType = t.charAt(0); }
  public void setDataUnits(String u)   { _dataUnits = u.charAt(0); }
  public void setDescriptor(String d)  { _descriptor = d.charAt(0); }
  public void setNetworkName(String n) { _network = n; }
  public void setStationName(String s) { _station = s; }
  public void setDataStartTime(int s)  { _start = s; }
  public void setUTCOffset(int hours)  { _utcOffset = hours; }
  public void setPreEvent(int s)       { _preEvent = s; }
  public void setFullScaleBitRange(int counts) { _fullScaleBits = counts; }

  public void setSampleRate(int i, int sps)                { _sps[i] = sps; }
  public void setComponentStatus(int i, String s)          { _status[i] = s.charAt(0); }
  public void setComponentPolarity(int i, String p)        { _polarity[i] = p.charAt(0); }
  public void setComponentType(int i, String c)            { _component[i] = c.charAt(0); }
  public void setSensorType(int i, String t)               { _sensorType[i] = t.charAt(0); }
  public void setComponentAzimuth(int i, int degrees)      { _azimuth[i] = degrees; }
  public void setComponentLatitude(int i, double lat)      { _lat[i] = lat; }
  public void setComponentLongitude(int i, double lon)     { _lon[i] = lon; }
  public void setComponentElevation(int i, double m)       { _elev[i] = m; }
  public void setComponentFullScale(int i, double volts)   { _fullScale[i] = volts; }
  public void setComponentGain(int i, int gain)            { _gain[i] = gain; }
  public void setSensorSensitivity(int i, double s)        { _sensitivity[i] = s; }
  public void setOffsetNorth(int i, double m)              { _north[i] = m; }
  public void setOffsetEast(int i, double m)               { _east[i] = m; }
  public void setOffsetUp(int i, double m)                 { _up[i] = m; }

  /**
   * write reads values 0..n-1 of data, so data must hold at least n values.
   */
  public void setSamples(int i, FileBasedTempDataArray data, int n)
  {
    _data[i] = data;
    _samples[i] = n;
  }

  /** The start (YYYYMMDDhhmmss, YYYYDDDhhmmss when julian, GMT), ".network" and ".sud". */
  public String makeFileName(int seconds, String network, boolean julian)
  {
    // Any blanks in the stamp or the network name become underscores.
    return (COSMOSDataHolder.stamp(seconds, julian) + "." + network + ".sud").replace(' ', '_');
  }

  public void write(DataOutputStream out) throws IOException
  {
    for (int i = 0; i < _n; i++)
    {
      // 76 bytes: 12 of STATIDENT, 8 of azimuth and incidence, 20 of position, 6 of blanks and a
      // short, 6 single-byte codes, 12 of gain and scale, then 16 of numbers and times.
      ByteBuffer b = struct(76);
      statIdent(b, i);
      b.putShort((short) _azimuth[i]).putShort((short) UNKNOWN);
      b.putDouble(_lat[i]).putDouble(_lon[i]).putFloat((float) _elev[i]);
      b.put((byte) ' ').put((byte) ' ').put((byte) ' ').put((byte) ' ').putShort((short) 0);
      b.put((byte) ' ').put((byte) _sensorType[i]).put((byte) _dataType).put((byte) _dataUnits);
      b.put((byte) _polarity[i]).put((byte) _status[i]);
      b.putFloat(_gain[i]).putFloat(_fullScaleBits);
      // Scale in millivolts per count, for example 5 V over 1000000 counts gives 0.005; without a
      // positive count range it is UNKNOWN.
      b.putFloat(_fullScaleBits > 0 ? (float) (_fullScale[i] * 1000 / _fullScaleBits) : UNKNOWN);
      b.putShort((short) (i + 1)).putShort((short) 1).putInt(_start).putFloat(0).putFloat(0);
      tag(out, 5, b, 0);
      byte[] text = String.format("Sensitivity=%s OffsetNorth=%s OffsetEast=%s OffsetUp=%s PreEvent=%d FullScale=%s",
          _sensitivity[i], _north[i], _east[i], _up[i], _preEvent, _fullScale[i]).getBytes();
      // The comment points back at structure id 5 and item i, and gives the length of the text
      // that follows.
      b = struct(8).putShort((short) 5).putShort((short) i).putShort((short) text.length).putShort((short) 0);
      tag(out, 20, b, text.length);
      out.write(text);
    }
    for (int i = 0; i < _n; i++)
    {
      // With no samples, min and max keep their extreme starting values and are written as floats.
      int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
      double sum = 0;
      for (int s = 0; s < _samples[i]; s++)
      {
        int v = _data[i].get(s);
        min = Math.min(min, v);
        max = Math.max(max, v);
        sum += v;
      }
      // 64 bytes: 12 of STATIDENT, 10 of start and offset, 6 of codes and shorts, 16 of count,
      // rate, min and max, then 20 of mean and zero fields.
      ByteBuffer b = struct(64);
      statIdent(b, i);
      // The offset goes out in minutes, so 2 hours is written as 120.
      b.putDouble(_start).putShort((short) (_utcOffset * 60));
      b.put((byte) _dataType).put((byte) _descriptor).putShort((short) 0).putShort((short) 0);
      b.putInt(_samples[i]).putFloat(_sps[i]).putFloat(min).putFloat(max);
      // A zero count gives a mean of 0 instead of a division by zero.
      b.putFloat(_samples[i] > 0 ? (float) (sum / _samples[i]) : 0).putInt(0).putDouble(0).putFloat(0);
      tag(out, 7, b, 4 * _samples[i]);
      // Buffered little-endian because DataOutputStream.writeInt would write big-endian.
      ByteBuffer d = ByteBuffer.allocate(4 * _samples[i]).order(ByteOrder.LITTLE_ENDIAN);
      for (int s = 0; s < _samples[i]; s++)
        d.putInt(_data[i].get(s));
      out.write(d.array());
    }
  }

  private static ByteBuffer struct(int length)
  {
    return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** The STATIDENT: network (4), station (5), component and a short instrument type. */
  private void statIdent(ByteBuffer b, int i)
  {
    // Network and station are padded or cut to 4 and 5 bytes, and the short after the component is
    // the instrument type, written as 0.
    b.put(String.format("%-4.4s%-5.5s", _network, _station).getBytes()).put((byte) _component[i]);
    b.putShort((short) 0);
  }

  private static void tag(DataOutputStream out, int id, ByteBuffer struct, int dataLength) throws IOException
  {
    ByteBuffer t = struct(12).put((byte) 'S').put((byte) '6').putShort((short) id);
    // The structure length comes from the buffer's capacity, so it always matches the bytes
    // written next.
    t.putInt(struct.capacity()).putInt(dataLength);
    out.write(t.array());
    out.write(struct.array());
  }

  public void cleanup()
  {
    // Only the sample sources are dropped; the settings and counts stay, so call setSamples again
    // before another write.
    _data = new FileBasedTempDataArray[_n];
  }
}
