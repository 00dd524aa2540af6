/*
 * Models one recorded event in memory and converts it to and from the EVT byte format with
 * DataOutputStream and DataInputStream. A writer sets the header version, calls initialMemoryAlloc
 * to create 12 or 18 channel records, and fills in unit and channel settings and sample arrays
 * through the setters. It then calls initialChannelIndexes, writeHeader and writeData on the same
 * stream. A reader calls loadFromFile, which parses the header in the same field order, and then
 * readTimeSeriesFromFile, which skips the header by its stored length and decodes frames into a
 * count matrix that getEvtData scales. These methods share the channel array, the index map, the
 * scan count and the sample rate.
 */
package kmi.altus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kmi.tools.FileBasedTempDataArray;

/**
 * The legacy EVT event file. All big-endian:
 * <ul>
 * <li>a 12-byte tag: 'K', 1 (big-endian), short header version (140: up to 12 channels, 150: up
 * to 18), byte instrument type, byte 0, short header length (bytes after the tag), int number of
 * one-second frames;</li>
 * <li>the header: the unit's parameter block (in the order of writeHeader), the channel block of
 * each of the 12 or 18 channels, then the trigger stream times (short count, then byte state and
 * long ms each);</li>
 * <li>the frames: long start (ms), short scans, int channel bitmap, then each scan's samples,
 * channel by channel, as 3-byte (24-bit) signed words.</li>
 * </ul>
 * Times are ms since 1970 (GMT); thresholds are fractions of full scale.
 */
public class GenericEvent
{
  /**
   * Version 140 gives 12 channel records, and 150 or more gives 18. Set the version before
   * initialMemoryAlloc, because the channel count is fixed there.
   */
  private int _headerVersion = 140, _instrumentType = 0, _sampleRate = 0, _antiAliasFilter = 0;
  private int _sdsSampleRate, _sdsTimeout, _sdsBufferSize, _sdsTxBlockSize, _sdsChannelMap;
  private boolean _sdsCompression;
  private int _usedChannels, _installedChannels, _maxChannels, _scans, _serialNumber;
  private String _stationId = "", _siteId = "", _comment = "";
  private long _triggerTime, _startTime;
  private int _preEvent, _postEvent, _minRunTime;
  /**
   * Four user codes, written and read as shorts in index order.
   */
  private int[] _userCode = new int[4];
  private float _latitude, _longitude, _gpsLatitude, _gpsLongitude;
  private int _elevation, _gpsElevation;
  private double _gpsLocalOffset;
  private int _bootVersion, _dspVersion, _appVersion, _a2dBits, _gpsStatus, _tcxoDac, _streamFlags;
  private int _triggerVotes, _detriggerVotes, _externalVotes, _triggerBitmap, _headerChannelBitmap;
  private double _batteryVoltage, _temperature;
  private int _clockSource, _gpsRtcUpdates;
  /**
   * Two entries each. writeHeader and loadFromFile walk them in the order last lock, turn on,
   * update, index 0 then 1, as six longs.
   */
  private long[] _gpsLastLock = new long[2], _gpsTurnOn = new long[2], _gpsUpdate = new long[2];
  /**
   * Parallel to the times below: state i took effect at time i (ms). writeHeader writes one entry
   * per state and takes each time from the same position.
   */
  private boolean[] _triggerStates = new boolean[0];
  private long[] _triggerStateTimes = new long[0];
  /**
   * One record per header channel, created by initialMemoryAlloc. The array is empty until then,
   * so any per-channel setter or getter called earlier throws ArrayIndexOutOfBoundsException.
   */
  private Channel[] _ch = new Channel[0];
  /**
   * Maps the position of a used channel, as frames store them, to its header channel.
   * initialChannelIndexes makes this the identity.
   */
  private int[] _channelIndex = new int[0];
  /**
   * Counts decoded by readTimeSeriesFromFile, indexed [used channel][scan]. Only the read side
   * fills it.
   */
  private int[][] _evtData = new int[0][];

  /** One channel's settings, its samples and their peaks. */
  private static class Channel
  {
    /**
     * These fields mirror one channel block of the header field for field. max, min and their
     * times come from setMeansAndMaxes and are only stored, apart from maxAbs, which
     * calculatePeaks uses.
     */
    int sensorType, sensorSN, fullScaleADC, sensorGain, epiGain, rangeCode, sensedRangeCode;
    float sensitivity, naturalFrequency, damping, fullScale, calCoil;
    int filterType, triggerType, ltaLength, offsetN, offsetE, offsetUp, azimuth, altitude, votes;
    float threshold, detrigger, alarm, staLength, staltaRatio, staltaDetrigger;
    String id = "", location = "", network = "";
    int max, maxTime, min, minTime, maxAbs, signedMax, maxMinTime;
    float mean, peakG;
    /**
     * Read scan by scan through get in writeData; cleanupBeforeExit releases it.
     */
    FileBasedTempDataArray samples;
    /**
     * Not part of the header block. It is set and read only through the physical mapping
     * accessors, so writeHeader and loadFromFile do not carry it.
     */
    int physicalMapping;
  }

  /** The short name of a sensor type code, as the COSMOS and MSM archivers name them. */
  public static String intToSensorType(int type)
  {
    // Codes 10 to 16 all give the same name. Other codes map one to one, and any unlisted code
    // gives UNKNOWN.
    if (type >= 10 && type <= 16)
      return "FBA-11";
    switch (type)
    {
      case 20: return "FBA-23";
      case 32: return "EpiSnsr";
      case 34: return "MarkL22";
      case 35: return "MarkL4";
      case 37: return "CMG3T";
      case 38: return "CMG40T";
      case 39: return "CMG5";
      default: return "UNKNOWN";
    }
  }

  /** The full-scale range of a sensor range code. */
  public static String intToRangeCodeString(int code)
  {
    // Each range code from 1 to 5 halves the range, from 4g down to 0.25g. Other codes give
    // UNKNOWN.
    switch (code)
    {
      case 1: return "4g";
      case 2: return "2g";
      case 3: return "1g";
      case 4: return "0.5g";
      case 5: return "0.25g";
      default: return "UNKNOWN";
    }
  }

  /**
   * These unit setters only store the value; nothing reaches a stream until writeHeader. The
   * version also goes into the tag and must be set before initialMemoryAlloc.
   */
  public void setHeaderVersion(int v)       { _headerVersion = v; }
  public void setInstrumentType(int t)      { _instrumentType = t; }
  public void setStationID(String id)       { _stationId = id; }
  public void setSampleRate(int sps)        { _sampleRate = sps; }
  public void setAntiAliasFilter(int type)  { _antiAliasFilter = type; }
  public void setSDSSampleRate(int sps)     { _sdsSampleRate = sps; }
  public void setSDSTimeout(int s)          { _sdsTimeout = s; }
  public void setSDSBufferSize(int size)    { _sdsBufferSize = size; }
  public void setSdsTxBlockSize(int size)   { _sdsTxBlockSize = size; }
  public void setSDSChannelMap(int map)     { _sdsChannelMap = map; }
  public void setSDSCompression(boolean on) { _sdsCompression = on; }
  public void setUsedChannels(int n)        { _usedChannels = n; }
  public void setInstalledChan(int n)       { _installedChannels = n; }
  public void setMaxChannels(int n)         { _maxChannels = n; }
  public void setSerialNumber(int sn)       { _serialNumber = sn; }
  public void setSiteID(String id)          { _siteId = id; }
  public void setComment(String comment)    { _comment = comment; }
  public void setTriggerTime(long ms)       { _triggerTime = ms; }
  public void setStartTime(long ms)         { _startTime = ms; }
  public void setPreEvent(int s)            { _preEvent = s; }
  public void setPostEvent(int s)           { _postEvent = s; }
  public void setMinRunTime(int s)          { _minRunTime = s; }
  /**
   * i from 0 to 3.
   */
  public void setUserCode(int i, int code)  { _userCode[i] = code; }
  public void setLatitude(float lat)        { _latitude = lat; }
  public void setLongitude(float lon)       { _longitude = lon; }
  public void setElevation(int m)           { _elevation = m; }
  public void setGpsLatitude(float lat)     { _gpsLatitude = lat; }
  public void setGpsLongitude(float lon)    { _gpsLongitude = lon; }
  public void setGpsElevation(int m)        { _gpsElevation = m; }
  public void setGpsLocalOffset(double h)   { _gpsLocalOffset = h; }
  public void setBootVersion(int v)         { _bootVersion = v; }
  public void setDspVersion(int v)          { _dspVersion = v; }
  public void setAppVersion(int v)          { _appVersion = v; }
  public void setA2DBits(int bits)          { _a2dBits = bits; }
  public void setGpsStatus(int status)      { _gpsStatus = status; }
  public void setTCXODAC(int dac)           { _tcxoDac = dac; }
  public void setStreamFlags(int flags)     { _streamFlags = flags; }
  public void setTriggerVotes(int n)        { _triggerVotes = n; }
  public void setDetriggerVotes(int n)      { _detriggerVotes = n; }
  public void setExternalVotes(int n)       { _externalVotes = n; }
  public void setTriggerBitmap(int bits)    { _triggerBitmap = bits; }
  public void setHeaderChannelBitmap(int bits) { _headerChannelBitmap = bits; }
  /** Volts; negative while charging. */
  public void setBatteryVoltage(double v)   { _batteryVoltage = v; }
  public void setTemperature(double c)      { _temperature = c; }
  public void setClockSource(int source)    { _clockSource = source; }
  /**
   * i is 0 or 1, the same for the two setters below.
   */
  public void setGpsLastLock(long ms, int i) { _gpsLastLock[i] = ms; }
  public void setGPSTurnOn(long ms, int i)  { _gpsTurnOn[i] = ms; }
  public void setGPSUpdate(long ms, int i)  { _gpsUpdate[i] = ms; }
  public void setGPSRTCUpdates(int n)       { _gpsRtcUpdates = n; }

  /** Makes room for the channels of the header version, each with scans samples. */
  public void initialMemoryAlloc(int scans)
  {
    // Replaces every channel with a fresh record, which drops any settings and sample arrays set
    // before. A version of 150 or more gives 18 records, anything else 12.
    _ch = new Channel[_headerVersion >= 150 ? 18 : 12];
    for (int i = 0; i < _ch.length; i++)
      _ch[i] = new Channel();
    // Feeds the header's scan field, the frame loop in writeData and the tag's frame count.
    _scans = scans;
  }

  /** The number of scans; the samples so far stay unless clear. */
  public void setNewScanCount(int scans, boolean clear)
  {
    // With clear false, the sample arrays set before stay. With clear true, only the references
    // are dropped; cleanup is called only by cleanupBeforeExit, on arrays still held.
    _scans = scans;
    if (clear)
      for (Channel c : _ch)
        c.samples = null;
  }

  /** Channel i of the file is channel i of the header. */
  public void initialChannelIndexes()
  {
    // Sized from the current channel array, so this must follow initialMemoryAlloc. writeData
    // reads one entry per used channel.
    _channelIndex = new int[_ch.length];
    for (int i = 0; i < _ch.length; i++)
      _channelIndex[i] = i;
  }

  public void clearChannelVotes()
  {
    // Zeros the votes byte that writeHeader writes for each channel; other settings stay.
    for (Channel c : _ch)
      c.votes = 0;
  }

  /**
   * Channel setters take the header channel index, counted from 0, as the last argument and need
   * initialMemoryAlloc first.
   */
  public void setSensorType(int t, int i)              { _ch[i].sensorType = t; }
  public void setSensorSN(int sn, int i)               { _ch[i].sensorSN = sn; }
  public void setSensitivity(float vPerG, int i)       { _ch[i].sensitivity = vPerG; }
  public void setNaturalFrequency(float hz, int i)     { _ch[i].naturalFrequency = hz; }
  public void setDamping(float d, int i)               { _ch[i].damping = d; }
  public void setFullScale(float volts, int i)         { _ch[i].fullScale = volts; }
  public void setFullScaleADC(int counts, int i)       { _ch[i].fullScaleADC = counts; }
  public void setChannelID(String id, int i)           { _ch[i].id = id; }
  public void setSensorGain(int gain, int i)           { _ch[i].sensorGain = gain; }
  public void setEpiSensorGain(int gain, int i)        { _ch[i].epiGain = gain; }
  public void setSensorRangeCode(int code, int i)      { _ch[i].rangeCode = code; }
  public void setSensorSensedRangeCode(int code, int i) { _ch[i].sensedRangeCode = code; }
  public void setCalCoilSensitivity(float s, int i)    { _ch[i].calCoil = s; }
  public void setTriggerFilterType(int type, int i)    { _ch[i].filterType = type; }
  public void setTriggerType(int type, int i)          { _ch[i].triggerType = type; }
  public void setThreshold(float f, int i)             { _ch[i].threshold = f; }
  public void setDetriggerThreshold(float f, int i)    { _ch[i].detrigger = f; }
  public void setAlarmThreshold(float f, int i)        { _ch[i].alarm = f; }
  public void setSTALength(float s, int i)             { _ch[i].staLength = s; }
  public void setLTALength(int s, int i)               { _ch[i].ltaLength = s; }
  public void setSTALTATriggerRatio(float r, int i)    { _ch[i].staltaRatio = r; }
  public void setSTALTADetriggerPercent(float p, int i) { _ch[i].staltaDetrigger = p; }
  public void setSensorOffsetN(int m, int i)           { _ch[i].offsetN = m; }
  public void setSensorOffsetE(int m, int i)           { _ch[i].offsetE = m; }
  public void setSensorOffsetUp(int m, int i)          { _ch[i].offsetUp = m; }
  public void setSensorAzimuth(int deg, int i)         { _ch[i].azimuth = deg; }
  public void setSensorAltitude(int deg, int i)        { _ch[i].altitude = deg; }
  public void setChannelLocationCode(String code, int i) { _ch[i].location = code; }
  public void setChannelNetworkCode(String code, int i)  { _ch[i].network = code; }
  public void setChannelVotes(int votes, int i)        { _ch[i].votes = votes; }
  /**
   * writeData reads scan s with get(s), so the array must cover every scan up to the scan count.
   */
  public void setSampleArray(int i, FileBasedTempDataArray samples) { _ch[i].samples = samples; }

  /** The trigger state changes while recording: n states and their times (ms). */
  public void setTriggerStreamTimes(int n, boolean[] states, long[] times)
  {
    // n only chooses between the given arrays and none. With n above zero, both arrays are kept as
    // passed, and writeHeader writes their full length, not n. times must be at least as long as
    // states.
    _triggerStates = n > 0 ? states : new boolean[0];
    _triggerStateTimes = n > 0 ? times : new long[0];
  }

  /** The peaks measured while recording (times in ms into the event) and the sum of the samples. */
  public void setMeansAndMaxes(int i, int n, int max, int maxTime, int min, int minTime, int maxAbs,
                               int signedMax, int maxMinTime, long sum)
  {
    // Peaks and times are stored as given; the mean is the float quotient sum / n.
    Channel c = _ch[i];
    c.max = max; c.maxTime = maxTime; c.min = min; c.minTime = minTime;
    c.maxAbs = maxAbs; c.signedMax = signedMax; c.maxMinTime = maxMinTime;
    // A sum of 1500 over 1000 samples gives 1.5. An n of zero gives 0 instead of dividing.
    c.mean = n > 0 ? (float) sum / n : 0f;
  }

  /** Each channel's peak in g from its largest absolute count, full scale and sensitivity. */
  public void calculatePeaks()
  {
    // Converts counts to volts and then to g. maxAbs 838861 with a full scale of 2.5 V over
    // 8388608 counts is about 0.25 V, which at 1.25 V/g is 0.2 g. A zero count scale or zero
    // sensitivity gives 0. Call this after setMeansAndMaxes and the channel settings and before
    // writeHeader, which only writes the stored value.
    for (Channel c : _ch)
      c.peakG = (c.fullScaleADC == 0 || c.sensitivity == 0) ? 0f
          : (float) ((double) c.maxAbs * c.fullScale / c.fullScaleADC / c.sensitivity);
  }

  /**
   * Writes the 12-byte tag and then the header to os and flushes. readTimeSeriesFromFile expects
   * the frames right after this.
   */
  public void writeHeader(OutputStream os) throws IOException
  {
    // The header is built in memory first because the tag in front of it carries the header's byte
    // length, which is known only after every field is written.
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(bytes);
    // The field order here is the file format. loadFromFile reads the same sequence and widths, so
    // any change must be made there too. The unit part comes to 221 bytes.
    h.writeByte(_instrumentType);
    // Text fields go through text(), which pads with spaces or cuts to the width.
    text(h, _stationId, 6);
    h.writeInt(_serialNumber);
    text(h, _siteId, 18);
    text(h, _comment, 34);
    h.writeShort(_sampleRate);
    h.writeByte(_antiAliasFilter);
    h.writeByte(_a2dBits);
    h.writeByte(_usedChannels);
    h.writeByte(_installedChannels);
    h.writeByte(_maxChannels);
    h.writeInt(_scans);
    // Start and trigger times are 8-byte values in ms since 1970.
    h.writeLong(_startTime);
    h.writeLong(_triggerTime);
    h.writeShort(_preEvent);
    h.writeShort(_postEvent);
    h.writeShort(_minRunTime);
    for (int code : _userCode)
      h.writeShort(code);
    h.writeFloat(_latitude);
    h.writeFloat(_longitude);
    h.writeShort(_elevation);
    h.writeFloat(_gpsLatitude);
    h.writeFloat(_gpsLongitude);
    h.writeShort(_gpsElevation);
    h.writeFloat((float) _gpsLocalOffset);
    h.writeShort(_gpsStatus);
    h.writeShort(_gpsRtcUpdates);
    // Six longs: both last locks, then both turn-ons, then both updates.
    for (long[] times : new long[][] { _gpsLastLock, _gpsTurnOn, _gpsUpdate })
      for (long t : times)
        h.writeLong(t);
    h.writeShort(_tcxoDac);
    h.writeByte(_clockSource);
    // Battery and temperature are stored in tenths, rounded. 12.6 V becomes 126, and -13.1 V while
    // charging becomes -131. loadFromFile divides by 10 again.
    h.writeShort((short) Math.round(_batteryVoltage * 10));
    h.writeShort((short) Math.round(_temperature * 10));
    h.writeShort(_bootVersion);
    h.writeShort(_dspVersion);
    h.writeShort(_appVersion);
    h.writeShort(_sdsSampleRate);
    h.writeShort(_sdsTimeout);
    h.writeShort(_sdsBufferSize);
    h.writeShort(_sdsTxBlockSize);
    h.writeInt(_sdsChannelMap);
    h.writeBoolean(_sdsCompression);
    h.writeByte(_streamFlags);
    h.writeShort(_triggerVotes);
    h.writeShort(_detriggerVotes);
    h.writeShort(_externalVotes);
    h.writeInt(_triggerBitmap);
    h.writeInt(_headerChannelBitmap);
    // One 121-byte block for each of the 12 or 18 records, used or not. For version 140 with no
    // trigger stream, the header is 221 + 12 * 121 + 2 = 1675 bytes; for 18 channels it is 2401.
    for (Channel c : _ch)
    {
      text(h, c.id, 6);
      text(h, c.location, 3);
      text(h, c.network, 3);
      h.writeShort(c.sensorType);
      h.writeInt(c.sensorSN);
      h.writeFloat(c.sensitivity);
      h.writeFloat(c.naturalFrequency);
      h.writeFloat(c.damping);
      h.writeFloat(c.fullScale);
      h.writeInt(c.fullScaleADC);
      h.writeByte(c.sensorGain);
      h.writeByte(c.epiGain);
      h.writeByte(c.rangeCode);
      h.writeByte(c.sensedRangeCode);
      h.writeFloat(c.calCoil);
      h.writeByte(c.filterType);
      h.writeByte(c.triggerType);
      h.writeFloat(c.threshold);
      h.writeFloat(c.detrigger);
      h.writeFloat(c.alarm);
      h.writeFloat(c.staLength);
      h.writeShort(c.ltaLength);
      h.writeFloat(c.staltaRatio);
      h.writeFloat(c.staltaDetrigger);
      h.writeShort(c.offsetN);
      h.writeShort(c.offsetE);
      h.writeShort(c.offsetUp);
      h.writeShort(c.azimuth);
      h.writeShort(c.altitude);
      h.writeByte(c.votes);
      for (int v : new int[] { c.max, c.maxTime, c.min, c.minTime, c.maxAbs, c.signedMax, c.maxMinTime })
        h.writeInt(v);
      h.writeFloat(c.mean);
      h.writeFloat(c.peakG);
    }
    // Trigger stream: a count, then 9 bytes per entry (a state byte and a time long). loadFromFile
    // stops before this part.
    h.writeShort(_triggerStates.length);
    for (int i = 0; i < _triggerStates.length; i++)
    {
      h.writeBoolean(_triggerStates[i]);
      h.writeLong(_triggerStateTimes[i]);
    }
    DataOutputStream out = new DataOutputStream(os);
    // The tag repeats the instrument type and carries the header's byte length.
    out.writeByte('K');
    out.writeByte(1);
    out.writeShort(_headerVersion);
    out.writeByte(_instrumentType);
    out.writeByte(0);
    // Header length as a short. 1675 fits, and readTimeSeriesFromFile reads it back unsigned to
    // skip the header.
    out.writeShort(bytes.size());
    // Frame count, rounded up: 1050 scans at 100 sps give (1050 + 99) / 100 = 11 frames, the last
    // one partial. With no sample rate the count is 0.
    out.writeInt(_sampleRate > 0 ? (_scans + _sampleRate - 1) / _sampleRate : 0);
    bytes.writeTo(out);
    out.flush();
  }

  private static void text(DataOutputStream out, String s, int length) throws IOException
  {
    // The format's width and precision both equal length, so "AB" at 6 becomes "AB    " and longer
    // text is cut. writeBytes keeps only each char's low byte.
    out.writeBytes(String.format("%-" + length + "." + length + "s", s == null ? "" : s));
  }

  /**
   * The one-second frames of the used channels' samples.
   * @param compressed  frames of compressed samples; this version writes plain 24-bit words only.
   */
  public void writeData(OutputStream os, boolean compressed) throws IOException
  {
    DataOutputStream out = new DataOutputStream(os);
    // Frames hold n used channels in the index map's order, never more than there are channel
    // records.
    int n = Math.min(_usedChannels, _ch.length);
    // One frame per second of scans. With a sample rate of zero, nothing is written.
    for (int first = 0; _sampleRate > 0 && first < _scans; first += _sampleRate)
    {
      // The last frame takes the remainder: 1050 scans at 100 sps end with a 50-scan frame.
      int scans = Math.min(_sampleRate, _scans - first);
      // The frame starts at the event start plus its offset, so the frame at scan 200 at 100 sps
      // starts 2000 ms in. The long literal keeps the product from overflowing an int.
      out.writeLong(_startTime + first * 1000L / _sampleRate);
      out.writeShort(scans);
      // Bitmap with the low n bits set: 3 channels give 0x7. For 32 or more, all ones are written,
      // since Java would wrap 1 << 32 to 1.
      out.writeInt(n >= 32 ? -1 : (1 << n) - 1);
      for (int s = first; s < first + scans; s++)
        for (int i = 0; i < n; i++)
        {
          // A channel without a sample array writes zeros. Within a scan, channels are interleaved
          // in index-map order.
          int v = _ch[_channelIndex[i]].samples == null ? 0 : _ch[_channelIndex[i]].samples.get(s);
          // The low 24 bits, big-endian: -2 is written as FF FF FE. A value outside
          // -8388608..8388607 loses its upper bits.
          out.writeByte(v >> 16);
          out.writeByte(v >> 8);
          out.writeByte(v);
        }
    }
    out.flush();
  }

  /**
   * Reads the tag and header of an EVT file (the reader side, as the block mode's event summary
   * uses it). Returns false when the file is no EVT file.
   */
  public boolean loadFromFile(String fileName) throws IOException
  {
    // The stream is closed when the method leaves, including by exception.
    try (DataInputStream h = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
    {
      // Anything other than 'K' followed by 1 in the first two bytes is not an EVT file.
      if (h.readByte() != 'K' || h.readByte() != 1)
        return false;
      // Through initialMemoryAlloc below, this version decides whether 12 or 18 channel blocks are
      // parsed, so the file's channel blocks must match it.
      _headerVersion = h.readShort();
      // Skips the tag's instrument byte, its zero byte and the header length. The instrument type
      // is taken from the header instead.
      h.skipBytes(4);
      int frames = h.readInt();
      // From here on, fields are read in writeHeader's order and widths.
      _instrumentType = h.readByte();
      _stationId = text(h, 6);
      _serialNumber = h.readInt();
      _siteId = text(h, 18);
      _comment = text(h, 34);
      _sampleRate = h.readShort();
      _antiAliasFilter = h.readByte();
      _a2dBits = h.readByte();
      // readByte is signed, so one-byte fields holding 128 to 255 read back as negative.
      _usedChannels = h.readByte();
      _installedChannels = h.readByte();
      _maxChannels = h.readByte();
      _scans = h.readInt();
      _startTime = h.readLong();
      _triggerTime = h.readLong();
      _preEvent = h.readShort();
      _postEvent = h.readShort();
      _minRunTime = h.readShort();
      for (int i = 0; i < 4; i++)
        _userCode[i] = h.readShort();
      _latitude = h.readFloat();
      _longitude = h.readFloat();
      _elevation = h.readShort();
      _gpsLatitude = h.readFloat();
      _gpsLongitude = h.readFloat();
      _gpsElevation = h.readShort();
      _gpsLocalOffset = h.readFloat();
      _gpsStatus = h.readShort();
      _gpsRtcUpdates = h.readShort();
      for (long[] times : new long[][] { _gpsLastLock, _gpsTurnOn, _gpsUpdate })
        for (int i = 0; i < times.length; i++)
          times[i] = h.readLong();
      _tcxoDac = h.readShort();
      _clockSource = h.readByte();
      // Tenths back to units: 126 becomes 12.6.
      _batteryVoltage = h.readShort() / 10.0;
      _temperature = h.readShort() / 10.0;
      _bootVersion = h.readShort();
      _dspVersion = h.readShort();
      _appVersion = h.readShort();
      _sdsSampleRate = h.readShort();
      _sdsTimeout = h.readShort();
      _sdsBufferSize = h.readShort();
      _sdsTxBlockSize = h.readShort();
      _sdsChannelMap = h.readInt();
      _sdsCompression = h.readBoolean();
      _streamFlags = h.readByte();
      _triggerVotes = h.readShort();
      _detriggerVotes = h.readShort();
      _externalVotes = h.readShort();
      _triggerBitmap = h.readInt();
      _headerChannelBitmap = h.readInt();
      // Recreates the channel records and an identity index map before parsing them, which
      // discards any earlier channel data.
      initialMemoryAlloc(_scans);
      initialChannelIndexes();
      for (Channel c : _ch)
      {
        c.id = text(h, 6);
        c.location = text(h, 3);
        c.network = text(h, 3);
        c.sensorType = h.readShort();
        c.sensorSN = h.readInt();
        c.sensitivity = h.readFloat();
        c.naturalFrequency = h.readFloat();
        c.damping = h.readFloat();
        c.fullScale = h.readFloat();
        c.fullScaleADC = h.readInt();
        c.sensorGain = h.readByte();
        c.epiGain = h.readByte();
        c.rangeCode = h.readByte();
        c.sensedRangeCode = h.readByte();
        c.calCoil = h.readFloat();
        c.filterType = h.readByte();
        c.triggerType = h.readByte();
        c.threshold = h.readFloat();
        c.detrigger = h.readFloat();
        c.alarm = h.readFloat();
        c.staLength = h.readFloat();
        c.ltaLength = h.readShort();
        c.staltaRatio = h.readFloat();
        c.staltaDetrigger = h.readFloat();
        c.offsetN = h.readShort();
        c.offsetE = h.readShort();
        c.offsetUp = h.readShort();
        c.azimuth = h.readShort();
        c.altitude = h.readShort();
        c.votes = h.readByte();
        c.max = h.readInt();
        c.maxTime = h.readInt();
        c.min = h.readInt();
        c.minTime = h.readInt();
        c.maxAbs = h.readInt();
        c.signedMax = h.readInt();
        c.maxMinTime = h.readInt();
        c.mean = h.readFloat();
        c.peakG = h.readFloat();
      }
      // Only the frame count's sign is checked. The trigger stream after the channel blocks is
      // left unread, so trigger states set earlier stay.
      return frames >= 0;
    }
  }

  private static String text(DataInputStream in, int length) throws IOException
  {
    byte[] b = new byte[length];
    in.readFully(b);
    // Decodes the bytes with the platform charset and trims them, which removes both the space
    // padding from text() and any leading spaces.
    return new String(b).trim();
  }

  public int getUsedChannels()              { return _usedChannels; }
  public int getStreamFlags()               { return _streamFlags; }
  public int getSampleRate()                { return _sampleRate; }
  public int getScanCount()                 { return _scans; }
  public long getTriggerTime()              { return _triggerTime; }
  public long getStartTime()                { return _startTime; }
  public int getTriggerBitmap()             { return _triggerBitmap; }
  /**
   * The stored peak counts, widened to float.
   */
  public float getChannelMaxPeak(int i)     { return _ch[i].max; }
  /** ms into the event */
  public int getChannelMaxPeakOffset(int i) { return _ch[i].maxTime; }
  public float getChannelMinPeak(int i)     { return _ch[i].min; }
  public int getChannelMinPeakOffset(int i) { return _ch[i].minTime; }
  public float getFullScale(int i)          { return _ch[i].fullScale; }
  public float getSensitivity(int i)        { return _ch[i].sensitivity; }
  public String getChannelID(int i)         { return _ch[i].id; }
  public int getSensorGain(int i)           { return _ch[i].sensorGain; }

  /** Frees the channels' sample arrays. */
  public void cleanupBeforeExit()
  {
    // Calls cleanup once on each sample array still held and drops the reference, so calling this
    // again does nothing more for those arrays.
    for (Channel c : _ch)
      if (c.samples != null)
      {
        c.samples.cleanup();
        c.samples = null;
      }
  }

  /**
   * Reads the frames of an EVT file (after loadFromFile read its header): each used channel's
   * samples. Frames whose start doesn't follow on from the header are told in complaints; false
   * when the frames can't be read at all.
   */
  public boolean readTimeSeriesFromFile(String fileName, StringBuffer complaints) throws IOException
  {
    // The matrix is sized from the header already loaded, so loadFromFile must run first.
    int n = Math.min(_usedChannels, _ch.length);
    _evtData = new int[n][_scans];
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
    {
      // Skips 'K', 1, the version short, the instrument byte and the zero byte, which are 6 bytes.
      // The header length read next plus the 4-byte frame count then brings the stream to the
      // first frame.
      in.skipBytes(6);
      in.skipBytes(in.readUnsignedShort() + 4);
      // The same frame walk as writeData, so the expected start, scan count and bitmap are
      // computed the same way.
      for (int first = 0; _sampleRate > 0 && first < _scans; first += _sampleRate)
      {
        long start = in.readLong();
        int scans = in.readShort(), bitmap = in.readInt();
        // A start that differs from the expected second is only noted, and reading goes on.
        if (start != _startTime + first * 1000L / _sampleRate)
          complaints.append("Frame at scan " + first + " starts at " + start + " ms\n");
        // A wrong scan count or bitmap stops reading, because the frame's byte length is worked
        // out from them.
        if (scans != Math.min(_sampleRate, _scans - first) || bitmap != (n >= 32 ? -1 : (1 << n) - 1))
        {
          complaints.append("Frame at scan " + first + ": " + scans + " scans, channels 0x"
                            + Integer.toHexString(bitmap) + "\n");
          return false;
        }
        for (int s = first; s < first + scans; s++)
          for (int i = 0; i < n; i++)
            _evtData[i][s] = (in.readByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
      }
    }
    catch (java.io.EOFException e)
    {
      // Running out of bytes mid-frame is reported and returns false; the counts read up to that
      // point stay in the matrix.
      complaints.append("The file ends before its last frame\n");
      return false;
    }
    // True when every frame had the expected scan count and bitmap.
    return true;
  }

  /** Sample scan of the i-th used channel in mV (from its full scale). */
  public double getEvtData(int i, int scan)
  {
    // i is a used-channel position, and the index map picks its header channel for the scale.
    Channel c = _ch[_channelIndex[i]];
    // Counts to mV: 4194304 counts with a full scale of 2.5 V over 8388608 counts give 1250 mV. A
    // zero count scale returns the raw counts.
    return c.fullScaleADC == 0 ? _evtData[i][scan] : _evtData[i][scan] * 1000.0 * c.fullScale / c.fullScaleADC;
  }

  /** The channel number (from 1) of the i-th used channel. */
  public int channelIndex(int i)             { return _channelIndex[i] + 1; }
  /**
   * Bit i of the header channel bitmap, counted from 0: 0x5 enables channels 0 and 2.
   */
  public boolean isChannelEnabled(int i)     { return (_headerChannelBitmap & (1 << i)) != 0; }
  public int getHeaderVersion()              { return _headerVersion; }
  public int getRawInstrumentType()          { return _instrumentType; }
  /**
   * Returns the same value as getRawInstrumentType.
   */
  public int getExtUnitType()                { return _instrumentType; }
  public int getSerialNumber()               { return _serialNumber; }
  public String getStationID()               { return _stationId; }
  public String getSiteID()                  { return _siteId; }
  public String getComment()                 { return _comment; }
  public int getMaxChannels()                { return _maxChannels; }
  public int getUserCode(int i)              { return _userCode[i]; }
  public double getBatteryVoltage()          { return _batteryVoltage; }
  public double getTemperature()             { return _temperature; }
  public int getA2DBits()                    { return _a2dBits; }
  public int getClockSource()                { return _clockSource; }
  /** Seconds of data. */
  public int getDuration()                   { return _sampleRate > 0 ? _scans / _sampleRate : 0; }
  public int getPreEvent()                   { return _preEvent; }
  public int getPostEvent()                  { return _postEvent; }
  public int getMinRunTime()                 { return _minRunTime; }
  public int getBootVersion()                { return _bootVersion; }
  public int getAppVersion()                 { return _appVersion; }
  public int getDspVersion()                 { return _dspVersion; }
  public float getLatitude()                 { return _latitude; }
  public float getLongitude()                { return _longitude; }
  public int getElevation()                  { return _elevation; }
  public float getGpsLatitude()              { return _gpsLatitude; }
  public float getGpsLongitude()             { return _gpsLongitude; }
  public int getGpsAltitude()                { return _gpsElevation; }
  public int getAntiAliasFilter()            { return _antiAliasFilter; }
  public int getExternalVotes()              { return _externalVotes; }
  public int getTriggerVotes()               { return _triggerVotes; }
  public int getDetriggerVotes()             { return _detriggerVotes; }
  public double getGpsLocalOffset()          { return _gpsLocalOffset; }
  public int getGpsStatus()                  { return _gpsStatus; }
  public int getGPSRTCUpdates()              { return _gpsRtcUpdates; }
  /**
   * Index 0 or 1 for these three getters.
   */
  public long getGPSUpdate(int i)            { return _gpsUpdate[i]; }
  public long getGPSTurnOn(int i)            { return _gpsTurnOn[i]; }
  public long getGpsLastLock(int i)          { return _gpsLastLock[i]; }
  /**
   * Mean counts as set by setMeansAndMaxes.
   */
  public float getChannelMean(int i)         { return _ch[i].mean; }
  /** The mean counts off zero as the channel was acquired. */
  public float getChannelAcqOffset(int i)    { return _ch[i].mean; }
  public int getFullScaleADC(int i)          { return _ch[i].fullScaleADC; }
  public int getSensorType(int i)            { return _ch[i].sensorType; }
  public int getSensorSN(int i)              { return _ch[i].sensorSN; }
  public int getSensorOffsetN(int i)         { return _ch[i].offsetN; }
  public int getSensorOffsetE(int i)         { return _ch[i].offsetE; }
  public int getSensorOffsetUp(int i)        { return _ch[i].offsetUp; }
  public int getSensorAltitude(int i)        { return _ch[i].altitude; }
  public int getSensorAzimuth(int i)         { return _ch[i].azimuth; }
  public float getDamping(int i)             { return _ch[i].damping; }
  public float getNaturalFrequency(int i)    { return _ch[i].naturalFrequency; }
  public float getCalCoilSensitivity(int i)  { return _ch[i].calCoil; }
  public int getEpiSensorGain(int i)         { return _ch[i].epiGain; }
  public int getSensorRangeCode(int i)       { return _ch[i].rangeCode; }
  public int getSensorSensedRangeCode(int i) { return _ch[i].sensedRangeCode; }
  public int getTriggerType(int i)           { return _ch[i].triggerType; }
  public int getTriggerFilterType(int i)     { return _ch[i].filterType; }
  public float getThreshold(int i)           { return _ch[i].threshold; }
  public float getDetriggerThreshold(int i)  { return _ch[i].detrigger; }
  public float getAlarmThreshold(int i)      { return _ch[i].alarm; }
  public float getSTALength(int i)           { return _ch[i].staLength; }
  public int getLTALength(int i)             { return _ch[i].ltaLength; }
  public float getSTALTATriggerRatio(int i)  { return _ch[i].staltaRatio; }
  public float getSTALTADetriggerPercent(int i) { return _ch[i].staltaDetrigger; }
  public int getChannelVotes(int i)          { return _ch[i].votes; }
  /** The physical channel (from 0; bit 0x80: inverted) that channel i is recorded from. */
  public int getChannelPhysicalMapping(int i) { return _ch[i].physicalMapping; }
  /**
   * Kept in memory only; see the field.
   */
  public void setChannelPhysicalMapping(int i, int physical) { _ch[i].physicalMapping = physical; }

  // This header version holds no modem, GPS schedule, storage, DFS or error-count settings of the
  // unit, nor keyboard votes or an alarm voltage: they read as none (0, empty, off).
  public int getMinAlarmVoltage()            { return 0; }
  public int getGroupDelay()                 { return 0; }
  public int getRestartSource()              { return 0; }
  public int getSystemErrors()               { return 0; }
  public int getIOErrors()                   { return 0; }
  public int getBuf256()                     { return 0; }
  public int getAPW()                        { return 0; }
  public int getPrimaryStorage()             { return 0; }
  public int getSecondaryStorage()           { return 0; }
  public int getDFSBaudRate()                { return 0; }
  public int getKeyboardVotes()              { return 0; }
  public int getGpsMode()                    { return 0; }
  public int getGpsTurnOnInterval()          { return 0; }
  public int getGpsMaxTurnOnTime()           { return 0; }
  public int getGpsSOH()                     { return 0; }
  public int getGPSDrift(int i)              { return 0; }
  public int getGPSLockfailures()            { return 0; }
  public String getModemInit()               { return ""; }
  public String getModemPrefix()             { return ""; }
  public String getModemSuffix()             { return ""; }
  public String getModemHangup()             { return ""; }
  public String getModemCallMsg()            { return ""; }
  public String getModemAckMsg()             { return ""; }
  public int getModemCPPC()                  { return 0; }
  public int getModemCPPCDuration()          { return 0; }
  public int getModemCPPCWarmup()            { return 0; }
  /** Minutes after midnight; -1: off. */
  public int getModemCPPCWindow(int i)       { return -1; }
  public boolean getDailyCheckin()           { return false; }
  public int getDailyCkiMinutes()            { return 0; }
  public int getDailyCkiDays()               { return 0; }
  public String getPhoneNumber(int i)        { return ""; }
  public int getModemFlags()                 { return 0; }
  public boolean getModemCompleteCall()      { return false; }
  public int getModemWait()                  { return 0; }
  public int getModemPause()                 { return 0; }
  public int getModemExtendCall()            { return 0; }
  public int getModemMaxDials()              { return 0; }
}
