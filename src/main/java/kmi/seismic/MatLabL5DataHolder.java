/*
 * Holds the channels of one event and writes them as a level 5 MAT file, or reads such a file
 * back. For writing, the constructor fixes the channel count, the setters fill each channel index,
 * and write builds every variable in memory and then streams the file uncompressed. Samples are
 * kept in counts and scaled to the chosen unit only inside write. For reading, the no-argument
 * constructor is followed by readFile, which replaces the per-channel arrays with ones sized by
 * MLChVars. getSample then divides by the same scale, so values come back as counts.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Cell;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Sinks;

/**
 * Channels of one event as a MATLAB level 5 MAT file, written through mfl-core, with the
 * variables the text MatLabArchiver writes: EventId, StartTime (ISO 8601, UTC), StationId,
 * NetworkId, and for each channel Ch_<station number>_<ch>_<Id> (a column of samples in the
 * chosen units) with its _SPS, _FSADC, _FSVOLTS, _SENSITIVITY and _GAIN; beside them SWVersion,
 * UTCOffset (hours), Units, each channel's _STATION, _NETWORK, _LOCATION and _SOH, and MLChVars,
 * the channel names in order.
 */
public class MatLabL5DataHolder
{
  /**
   * The index in this array is the unit argument of write and scale, and getSample finds the
   * stored Units string here to get that index back. An unknown string gives -1, which scale
   * treats as counts.
   */
  private static final String[] UNITS = { "Counts", "Volts", "g", "cm", "gal" };

  private String    _swVersion;
  private int       _utcOffset = 0;
  private String    _stationId = "";
  private String    _networkId = "";
  private long      _startTime = 0;
  /**
   * Parallel arrays, one entry per channel index and all sized by the constructor, so index i
   * means the same channel in every setter and getter.
   */
  private String[]  _chName, _stationCode, _networkCode, _locationCode;
  private boolean[] _soh;
  private int[]     _fsadc, _gain, _sps;
  private double[]  _fsv, _sensitivity;
  private double[][] _data;

  public MatLabL5DataHolder(int nChannels, String swVersion)
  {
    _swVersion    = swVersion;
    _chName       = new String[nChannels];
    _stationCode  = new String[nChannels];
    _networkCode  = new String[nChannels];
    _locationCode = new String[nChannels];
    _soh          = new boolean[nChannels];
    _fsadc        = new int[nChannels];
    _gain         = new int[nChannels];
    _sps          = new int[nChannels];
    _fsv          = new double[nChannels];
    _sensitivity  = new double[nChannels];
    // Each channel starts with no samples, so write emits an empty column for any channel whose
    // setSampleData was never called.
    _data         = new double[nChannels][0];
  }

  public void setUTCOffset(int hours)     { _utcOffset = hours; }
  public void setStationID(String id)     { _stationId = id; }
  public void setNetworkCode(String code) { _networkId = code; }
  public void setStartTime(long ms)       { _startTime = ms; }

  /** Names the channel Ch_<stationNumber>_<ch>_<id>, with any other character than a letter or digit as _. */
  public void setChannelCode(int i, int stationNumber, int ch, String id)
  {
    // For example, station 3, channel 2 and id "HN-Z" give Ch_3_2_HN_Z, a valid MATLAB variable
    // name. The same name prefixes each of the channel's other variables in write and readFile.
    _chName[i] = ("Ch_" + stationNumber + "_" + ch + "_" + id).replaceAll("[^A-Za-z0-9_]", "_");
  }

  public void setChannelSOH(int i, boolean soh)           { _soh[i] = soh; }
  public void setFSADC(int i, int counts)                 { _fsadc[i] = counts; }
  public void setFSV(int i, double volts)                 { _fsv[i] = volts; }
  public void setSensitivity(int i, double voltsPerG)     { _sensitivity[i] = voltsPerG; }
  public void setGain(int i, int gain)                    { _gain[i] = gain; }
  public void setStationCode(int i, String code)          { _stationCode[i] = code; }
  public void setNetworkCode(int i, String code)          { _networkCode[i] = code; }
  public void setLocationCode(int i, String code)         { _locationCode[i] = code; }

  /**
   * Copies the first n samples of data, in counts, into a fresh array whose length becomes the
   * column length written; sps is stored alongside them.
   */
  public void setSampleData(int i, int sps, FileBasedTempDataArray data, int n)
  {
    _sps[i]  = sps;
    _data[i] = new double[n];
    for (int k = 0; k < n; k++)
      _data[i][k] = data.get(k);
  }

  /** YYYYMMDDhhmmss of the start (UTC), the station (or override) and ".mat". */
  public String makeFileName(String stationOverride)
  {
    return eventId(stationOverride) + ".mat";
  }

  private String eventId(String stationOverride)
  {
    // The calendar fields are read in GMT, so the name doesn't depend on the default time zone.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(_startTime));
    // A null override falls back to the station id from setStationID; write passes null, so
    // EventId always carries that id.
    String station = (stationOverride != null) ? stationOverride : _stationId;
    // The replacement keeps letters, digits, underscore, dot and hyphen, so a station "A B"
    // becomes A_B in both the file name and EventId.
    return (Misc.itoa(c.get(Calendar.YEAR), 4) + Misc.itoa(c.get(Calendar.MONTH) + 1, 2)
        + Misc.itoa(c.get(Calendar.DATE), 2) + Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2)
        + Misc.itoa(c.get(Calendar.MINUTE), 2) + Misc.itoa(c.get(Calendar.SECOND), 2) + "."
        + station).replaceAll("[^A-Za-z0-9_.-]", "_");
  }

  /** Writes the file with the samples in unit 0..4: counts, volts, g, cm/s/s or gal. */
  public void write(DataOutputStream out, int unit) throws IOException
  {
    Mat5File mat = Mat5.newMatFile();
    java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("GMT"));
    // EventId is the file name that makeFileName(null) would give, without ".mat".
    mat.addArray("EventId", Mat5.newString(eventId(null)));
    mat.addArray("StartTime", Mat5.newString(iso.format(new Date(_startTime))));
    mat.addArray("StationId", Mat5.newString(_stationId));
    mat.addArray("NetworkId", Mat5.newString(_networkId == null ? "" : _networkId));
    mat.addArray("SWVersion", Mat5.newString(_swVersion));
    mat.addArray("UTCOffset", Mat5.newScalar(_utcOffset));
    // A unit outside 0..4 throws ArrayIndexOutOfBoundsException here, before any byte is written
    // to out.
    mat.addArray("Units", Mat5.newString(UNITS[unit]));
    Cell names = Mat5.newCell(1, _chName.length);
    for (int i = 0; i < _chName.length; i++)
    {
      // Each channel is scaled by its own FSVOLTS, FSADC and sensitivity, so channels may differ
      // in unit size.
      double scale = scale(i, unit);
      // An n-by-1 column, which readFile reads back by its element count.
      Matrix samples = Mat5.newMatrix(_data[i].length, 1);
      for (int k = 0; k < _data[i].length; k++)
        samples.setDouble(k, _data[i][k] * scale);
      String name = _chName[i];
      names.set(i, Mat5.newString(name));
      mat.addArray(name, samples);
      mat.addArray(name + "_SPS", Mat5.newScalar(_sps[i]));
      mat.addArray(name + "_FSADC", Mat5.newScalar(_fsadc[i]));
      mat.addArray(name + "_FSVOLTS", Mat5.newScalar(_fsv[i]));
      mat.addArray(name + "_SENSITIVITY", Mat5.newScalar(_sensitivity[i]));
      mat.addArray(name + "_GAIN", Mat5.newScalar(_gain[i]));
      mat.addArray(name + "_STATION", Mat5.newString(text(_stationCode[i])));
      mat.addArray(name + "_NETWORK", Mat5.newString(text(_networkCode[i])));
      mat.addArray(name + "_LOCATION", Mat5.newString(text(_locationCode[i])));
      mat.addArray(name + "_SOH", Mat5.newLogicalScalar(_soh[i]));
    }
    // MLChVars keeps the channel order; readFile finds every channel's variables through it and
    // returns false without it.
    mat.addArray("MLChVars", names);
    // A stream can't seek back to a compressed array's size, so the arrays are written plain.
    Mat5.newWriter(Sinks.wrapNonSeeking(out)).setDeflateLevel(Deflater.NO_COMPRESSION)
        .writeMat(mat);
  }

  private static String text(String s)
  {
    return (s == null) ? "" : s;
  }

  public void cleanupBeforeExit()
  {
    // Keeps the channel count, so getChannelCount still answers while the samples are released.
    _data = new double[_data.length][0];
  }

  /** For reading a file (readFile). */
  public MatLabL5DataHolder()
  {
    // Starts with zero channels; readFile replaces every per-channel array once it knows the
    // count.
    this(0, "");
  }

  private String _eventId = "", _startTimeStr = "", _units = "Counts";

  /** Reads a MAT file written by write; false when it isn't one (or lacks MLChVars). */
  public boolean readFile(String fileName)
  {
    try (Mat5File mat = Mat5.readFromFile(fileName))
    {
      Cell names = mat.getCell("MLChVars");
      int n = names.getNumElements();
      // This holder only allocates arrays sized n; its arrays are taken over below.
      MatLabL5DataHolder h = new MatLabL5DataHolder(n, mat.getChar("SWVersion").getString());
      _chName = h._chName; _stationCode = h._stationCode; _networkCode = h._networkCode;
      _locationCode = h._locationCode; _soh = h._soh; _fsadc = h._fsadc; _gain = h._gain;
      _sps = h._sps; _fsv = h._fsv; _sensitivity = h._sensitivity; _data = h._data;
      _eventId = mat.getChar("EventId").getString();
      _startTimeStr = mat.getChar("StartTime").getString();
      java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      iso.setTimeZone(TimeZone.getTimeZone("GMT"));
      // StartTime must match the pattern write uses exactly, or parse throws and readFile returns
      // false.
      _startTime = iso.parse(_startTimeStr).getTime();
      _stationId = mat.getChar("StationId").getString();
      // _units later chooses the scale that getSample divides by.
      _units = mat.getChar("Units").getString();
      for (int i = 0; i < n; i++)
      {
        // Names come from MLChVars in order, so channel i here is channel i as written.
        String name = _chName[i] = names.getChar(i).getString();
        Matrix samples = mat.getMatrix(name);
        _data[i] = new double[samples.getNumElements()];
        for (int k = 0; k < _data[i].length; k++)
          _data[i][k] = samples.getDouble(k);
        _sps[i] = mat.getMatrix(name + "_SPS").getInt(0);
        _fsadc[i] = mat.getMatrix(name + "_FSADC").getInt(0);
        _fsv[i] = mat.getMatrix(name + "_FSVOLTS").getDouble(0);
        _sensitivity[i] = mat.getMatrix(name + "_SENSITIVITY").getDouble(0);
        _gain[i] = mat.getMatrix(name + "_GAIN").getInt(0);
        _stationCode[i] = mat.getChar(name + "_STATION").getString();
        _networkCode[i] = mat.getChar(name + "_NETWORK").getString();
        _locationCode[i] = mat.getChar(name + "_LOCATION").getString();
      }
      return true;
    }
    catch (Exception e)
    {
      // Any missing variable, wrong type or unreadable file ends here.
      return false;
    }
  }

  public int getChannelCount()                { return _chName.length; }
  public String getChannelName(int i)         { return _chName[i]; }
  public int getChannelFSADC(int i)           { return _fsadc[i]; }
  public double getChannelFSVolts(int i)      { return _fsv[i]; }
  public double getChannelSensitivity(int i)  { return _sensitivity[i]; }
  public int getChannelGain(int i)            { return _gain[i]; }
  public int getSPS(int i)                    { return _sps[i]; }
  public int getScanCount(int i)              { return _data[i].length; }
  public String getStationCode(int i)         { return _stationCode[i]; }
  public String getNetworkCode(int i)         { return _networkCode[i]; }
  public String getLocationCode(int i)        { return _locationCode[i]; }
  public String getStationName()              { return _stationId; }
  public String getEventId()                  { return _eventId; }
  public long getStartTime()                  { return _startTime; }
  public String getStartTimeStr()             { return _startTimeStr; }

  /** Sample k of channel i in counts, whatever units the file holds. */
  public double getSample(int i, int k)
  {
    // Example: fsv 10, fsadc 1000, sensitivity 2 and Units "g" give a scale of 0.005, so a stored
    // 0.5 returns 100 counts. A zero FSADC or sensitivity makes the scale infinite or NaN.
    return _data[i][k] / scale(i, java.util.Arrays.asList(UNITS).indexOf(_units));
  }

  /** What a count of channel i is in unit 0..4: counts, volts, g, cm/s/s or gal. */
  private double scale(int i, int unit)
  {
    // The scale is built up step by step: volts per count is fsv/fsadc, g per count divides that
    // by the sensitivity in volts per g, and cm/s/s or gal multiply the g value.
    double scale = 1;
    if (unit > 0)
      scale = _fsv[i] / _fsadc[i];
    if (unit > 1)
      scale /= _sensitivity[i];
    // Example: fsv 10, fsadc 1000, sensitivity 2 and unit 3 give 0.01, then 0.005, then 4.903325
    // cm/s/s per count.
    if (unit == 3)
      scale *= 980.665;
    else if (unit == 4)
      scale *= 981.0;
    return scale;
  }
}
