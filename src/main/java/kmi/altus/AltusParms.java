/*
 * Holds the unit's parameter block as one big-endian byte buffer and reads and writes each field
 * in place at a fixed offset. The offsets are not literals. Each constant takes the current value
 * of a shared counter as its offset and then moves the counter past its own width, so the order
 * and sizes of the declarations fix the layout. The unit fields end at 309 bytes and each channel
 * block is 76 bytes. Integer fields go through one pair of width-switching helpers, text goes
 * through the base class's NUL-padded helpers, and floats go straight to the buffer.
 */
package kmi.altus;

import java.nio.ByteBuffer;

/**
 * The unit's parameter block of the block protocol: read by a parameter request (reply 0x81) and
 * written by a write-parameters request (2). Big-endian: the unit fields in the order of the
 * offsets below (text NUL-padded), then one channel block per channel (12 channels for header
 * version 140, 18 for 150); channel numbers are 1-based. Thresholds are fractions of full scale,
 * STA length and STA/LTA ratio in tenths, battery and temperature in tenths, UTC offset in hours.
 */
public class AltusParms extends AltusPacket
{
  /**
   * Running offset, used only while the class initialises. Each f call hands out its current value
   * and moves it past the field. Static initialisers run in textual order, and that is why the
   * layout follows the declaration order.
   */
  private static int _next = 0;

  /**
   * Returns the offset for a field of size bytes and advances the counter by size. f(0) marks an
   * end without taking space, so UNIT_SIZE and CH_SIZE equal the byte total of the fields before
   * them.
   */
  private static int f(int size)
  {
    int off = _next;
    _next += size;
    return off;
  }

  /**
   * Unit fields from offset 0: INSTRUMENT is 0, HEADER_SIZE 1, STATION 8, SITE 14 and COMMENT 32,
   * and UNIT_SIZE comes to 309. Adding, removing or resizing a field moves every later offset,
   * every channel block included, so this list and the unit's byte layout must change together.
   * USER_CODES holds four shorts, GPS_LOCKS two ints and PHONES two 24-byte numbers.
   */
  static final int INSTRUMENT = f(1), HEADER_SIZE = f(2), INSTALLED = f(1), USED = f(1), MAX_CH = f(1),
      APP_VERSION = f(2), STATION = f(6), SITE = f(18), COMMENT = f(34), USER_CODES = f(8), KB_VOTES = f(2),
      EXT_VOTES = f(2), SERIAL = f(4), LATITUDE = f(4), LONGITUDE = f(4), ELEVATION = f(2), GPS_LOCKS = f(8),
      GPS_STATUS = f(2), BATTERY = f(2), TEMPERATURE = f(2), CLOCK = f(1), CHANNEL_MAP = f(4),
      VOTES_TRIGGER = f(2), VOTES_DETRIGGER = f(2), PRE_EVENT = f(2), POST_EVENT = f(2), MIN_RUN = f(2),
      SPS = f(2), AA_FILTER = f(1), UTC_OFFSET = f(4), GPS_INTERVAL = f(2), GPS_MAX_ON = f(2), GPS_MODE = f(1),
      DFS_BAUD = f(1), DFS_MAP = f(4), SDS_COMPRESS = f(1), SDS_BUFFER = f(2), SDS_SPS = f(2), SDS_BLOCK = f(2),
      SDS_MAP = f(4), SDS_TIMEOUT = f(2), BUF256 = f(1), MODEM_FLAGS = f(1), MODEM_INIT = f(64),
      MODEM_PREFIX = f(16), MODEM_HANGUP = f(16), PHONES = f(48), MODEM_WAIT = f(2), MODEM_PAUSE = f(2),
      MODEM_DIALS = f(1), MODEM_EXTEND = f(1), MODEM_COMPLETE = f(1), CHECKIN = f(1), CKI_MINUTES = f(2),
      CKI_DAYS = f(2), UNIT_SIZE = f(0);

  /**
   * Resets the counter between the two lists so that channel offsets count from the start of a
   * channel block. This block must stay after the unit constants and before the channel ones;
   * otherwise the channel offsets would start at 309.
   */
  static
  {
    _next = 0;
  }

  /**
   * Offsets within one channel block, from CH_ID at 0 to CH_FILTER_TYPE at 75, which makes CH_SIZE
   * 76. c() adds the block's start to these.
   */
  static final int CH_ID = f(6), CH_LOCATION = f(3), CH_NETWORK = f(3), CH_PHYSICAL = f(1), CH_NORTH = f(2),
      CH_EAST = f(2), CH_UP = f(2), CH_AZIMUTH = f(2), CH_ALTITUDE = f(2), CH_NATFREQ = f(4), CH_DAMPING = f(4),
      CH_SENSOR_SN = f(4), CH_SENSOR_TYPE = f(2), CH_GAIN = f(1), CH_FULL_SCALE = f(4), CH_SENSITIVITY = f(4),
      CH_VOTES = f(1), CH_EPI_GAIN = f(1), CH_EPI_RANGE = f(1), CH_EPI_SENSED = f(1), CH_CAL_COIL = f(4),
      CH_STA = f(2), CH_LTA = f(2), CH_RATIO = f(2), CH_DETRIGGER_PCT = f(2), CH_TRIGGER = f(4),
      CH_DETRIGGER = f(4), CH_ALARM = f(4), CH_TRIGGER_TYPE = f(1), CH_FILTER_TYPE = f(1), CH_SIZE = f(0);

  /**
   * Big-endian by ByteBuffer's default. Its capacity is the whole block, and getBuf returns its
   * backing array, so a write through either one shows in the other.
   */
  private final ByteBuffer _b;

  /** An empty block of header version 140 (12 channels) or 150 (18 channels). */
  public AltusParms(int version)
  {
    // Sizes the buffer from the version: 150 or more gives 309 + 18 * 76 = 1677 bytes, and
    // anything lower gives 309 + 12 * 76 = 1221. The block's own size then goes into HEADER_SIZE,
    // and every other field starts at zero.
    _b = ByteBuffer.allocate(UNIT_SIZE + (version >= 150 ? 18 : 12) * CH_SIZE);
    setHeaderSize(_b.capacity());
  }

  /** The block of a write-parameters request. */
  public AltusParms(AltusEmulationPacket packet)
  {
    // The buffer is at least 1221 bytes (the 12-channel size), so a short request still leaves the
    // unit fields and channels 1 to 12 addressable, with the missing bytes reading as zero. A
    // longer request, such as an 18-channel block, is kept whole. HEADER_SIZE is whatever the
    // request carried; it is not recomputed. The relative put moves the buffer's position, which
    // the absolute accessors here ignore.
    _b = ByteBuffer.allocate(Math.max(packet.getDataLen(), UNIT_SIZE + 12 * CH_SIZE));
    _b.put(packet.getData(), 0, packet.getDataLen());
  }

  /**
   * Reads a signed big-endian integer of n bytes at off: n of 1 is a byte, 2 a short, and anything
   * else an int. Bytes and shorts are sign-extended, so a stored byte 0xC8 comes back as -56.
   * Getters that need unsigned values mask the result, as getHeaderSize and getModemFlags do.
   */
  private int i(int off, int n)
  {
    return n == 1 ? _b.get(off) : n == 2 ? _b.getShort(off) : _b.getInt(off);
  }

  /**
   * Writes v at off in n bytes, using the same width rule as the reader and keeping only the low
   * bytes: writing 300 as one byte stores 0x2C, which reads back as 44.
   */
  private void i(int off, int n, int v)
  {
    if (n == 1)
      _b.put(off, (byte) v);
    else if (n == 2)
      _b.putShort(off, (short) v);
    else
      _b.putInt(off, v);
  }

  /** Offset of a field of channel ch (1-based). */
  private static int c(int ch, int field)
  {
    // Channel 1's block starts right after the unit fields. For example, channel 3's trigger
    // threshold is at 309 + 2 * 76 + 62 = 523. A 1221-byte buffer holds only channels 1 to 12; an
    // offset past the capacity makes ByteBuffer throw IndexOutOfBoundsException.
    return UNIT_SIZE + (ch - 1) * CH_SIZE + field;
  }

  /**
   * The whole backing array, including any bytes beyond the fields, as the reply data.
   */
  public byte[] getBuf()                       { return _b.array(); }
  /**
   * Masked to 0..65535 because the field is stored as a signed short. 1677 reads the same either
   * way, but a size over 32767 would otherwise read as negative.
   */
  public int getHeaderSize()                   { return i(HEADER_SIZE, 2) & 0xFFFF; }
  public void setHeaderSize(int n)             { i(HEADER_SIZE, 2, n); }
  /**
   * The setters below change the buffer at once; nothing else is kept, so the buffer is the only
   * state.
   */
  public void setInstrumentType(int t)         { i(INSTRUMENT, 1, t); }
  public int getInstalledChan()                { return i(INSTALLED, 1); }
  public void setInstalledChan(int n)          { i(INSTALLED, 1, n); }
  public int getUsedChannels()                 { return i(USED, 1); }
  public void setUsedChannels(int n)           { i(USED, 1, n); }
  public int getMaxChannels()                  { return i(MAX_CH, 1); }
  public void setMaxChannels(int n)            { i(MAX_CH, 1, n); }
  public void setAppVersion(int v)             { i(APP_VERSION, 2, v); }
  public String getStationID()                 { return getText(_b, STATION, 6); }
  /**
   * Cut to 6 bytes, so "ABCDEFG" stores "ABCDEF". A shorter id is padded with NULs, and the getter
   * stops at the first of them. A value at full width has no NUL, and the getter then stops at the
   * field's end.
   */
  public void setStationID(String s)           { putText(_b, STATION, 6, s); }
  public String getSiteID()                    { return getText(_b, SITE, 18); }
  public void setSiteID(String s)              { putText(_b, SITE, 18, s); }
  public String getComment()                   { return getText(_b, COMMENT, 34); }
  public void setComment(String s)             { putText(_b, COMMENT, 34, s); }
  /**
   * Code n of the four shorts in USER_CODES; n from 0 to 3 stays within the field.
   */
  public int getUserCode(int n)                { return i(USER_CODES + 2 * n, 2); }
  public void setUserCode(int n, int code)     { i(USER_CODES + 2 * n, 2, code); }
  public void setKeyboardVotes(int n)          { i(KB_VOTES, 2, n); }
  public int getExternalVotes()                { return i(EXT_VOTES, 2); }
  public void setExternalVotes(int n)          { i(EXT_VOTES, 2, n); }
  public void setSerialNumber(int sn)          { i(SERIAL, 4, sn); }
  /**
   * Latitude and longitude are stored as raw 4-byte floats in degrees, not through the integer
   * helper.
   */
  public void setLatitude(float deg)           { _b.putFloat(LATITUDE, deg); }
  public void setLongitude(float deg)          { _b.putFloat(LONGITUDE, deg); }
  public void setElevation(int m)              { i(ELEVATION, 2, m); }
  /** Seconds since 1980 of GPS lock n (0 or 1). */
  public void setGPSLastLock(int s1980, int n) { i(GPS_LOCKS + 4 * n, 4, s1980); }
  public void setGpsStatus(int status)         { i(GPS_STATUS, 2, status); }
  /**
   * Stored in tenths of a volt, rounded to nearest: 12.34 V becomes 123. A negative voltage stores
   * as a negative short.
   */
  public void setBatteryVoltage(double v)      { i(BATTERY, 2, (int) Math.round(v * 10)); }
  /**
   * Tenths of a degree, rounded the same way: 21.26 becomes 213.
   */
  public void setTemperature(double c)         { i(TEMPERATURE, 2, (int) Math.round(c * 10)); }
  public void setClockSource(int source)       { i(CLOCK, 1, source); }
  /**
   * Read as the full 4-byte int, so a map with bit 31 set comes back negative.
   */
  public int getChannelMap()                   { return i(CHANNEL_MAP, 4); }
  public void setChannelMap(int bits)          { i(CHANNEL_MAP, 4, bits); }
  public int getInstrumentVotesToTrigger()     { return i(VOTES_TRIGGER, 2); }
  public void setInstrumentVotesToTrigger(int n) { i(VOTES_TRIGGER, 2, n); }
  public int getInstrumentVotesToDetrigger()   { return i(VOTES_DETRIGGER, 2); }
  public void setInstrumentVotesToDetrigger(int n) { i(VOTES_DETRIGGER, 2, n); }
  public int getPreEvent()                     { return i(PRE_EVENT, 2); }
  public void setPreEvent(int s)               { i(PRE_EVENT, 2, s); }
  public int getPostEvent()                    { return i(POST_EVENT, 2); }
  public void setPostEvent(int s)              { i(POST_EVENT, 2, s); }
  public int getMinRunTime()                   { return i(MIN_RUN, 2); }
  public void setMinRunTime(int s)             { i(MIN_RUN, 2, s); }
  public int getSampleRate()                   { return i(SPS, 2); }
  public void setSampleRate(int sps)           { i(SPS, 2, sps); }
  public int getAntiAliasFilter()              { return i(AA_FILTER, 1); }
  public void setAntiAliasFilter(int type)     { i(AA_FILTER, 1, type); }
  public double getUTCOffset()                 { return _b.getFloat(UTC_OFFSET); }
  /**
   * Hours are narrowed to a float. An offset such as 5.5 survives exactly, but precision beyond a
   * float's is lost.
   */
  public void setUTCOffset(double hours)       { _b.putFloat(UTC_OFFSET, (float) hours); }
  public void setGPSTurnOnInterval(int n)      { i(GPS_INTERVAL, 2, n); }
  public void setGPSMaxTurnOnTime(int n)       { i(GPS_MAX_ON, 2, n); }
  public int getGpsMode()                      { return i(GPS_MODE, 1); }
  public void setGpsMode(int mode)             { i(GPS_MODE, 1, mode); }
  public int getDFSBaudRate()                  { return i(DFS_BAUD, 1); }
  public void setDFSBaudRate(int code)         { i(DFS_BAUD, 1, code); }
  public int getDFSChannelMap()                { return i(DFS_MAP, 4); }
  public void setDFSChannelMap(int bits)       { i(DFS_MAP, 4, bits); }
  /**
   * Any nonzero byte reads as true, and the setter writes only 0 or 1. The other boolean fields
   * follow the same rule.
   */
  public boolean getSdsCompression()           { return i(SDS_COMPRESS, 1) != 0; }
  public void setSdsCompression(boolean on)    { i(SDS_COMPRESS, 1, on ? 1 : 0); }
  public int getSdsBufferSize()                { return i(SDS_BUFFER, 2); }
  public void setSdsBufferSize(int n)          { i(SDS_BUFFER, 2, n); }
  public int getSdsSampleRate()                { return i(SDS_SPS, 2); }
  public void setSdsSampleRate(int sps)        { i(SDS_SPS, 2, sps); }
  public void setSdsTxBlockSize(int n)         { i(SDS_BLOCK, 2, n); }
  public int getSdsChannelMap()                { return i(SDS_MAP, 4); }
  public void setSdsChannelMap(int bits)       { i(SDS_MAP, 4, bits); }
  public int getSdsTimeOut()                   { return i(SDS_TIMEOUT, 2); }
  public void setSdsTimeOut(int n)             { i(SDS_TIMEOUT, 2, n); }
  public int getBuf256()                       { return i(BUF256, 1); }
  public void setBuf256(int code)              { i(BUF256, 1, code); }
  /**
   * Masked to 0..255 so that flag bit 0x80 does not make the value negative, unlike the other
   * one-byte getters.
   */
  public int getModemFlags()                   { return i(MODEM_FLAGS, 1) & 0xFF; }
  public void setModemFlags(int bits)          { i(MODEM_FLAGS, 1, bits); }
  public String getModemInit()                 { return getText(_b, MODEM_INIT, 64); }
  public void setModemInit(String s)           { putText(_b, MODEM_INIT, 64, s); }
  public String getModemPrefix()               { return getText(_b, MODEM_PREFIX, 16); }
  public void setModemPrefix(String s)         { putText(_b, MODEM_PREFIX, 16, s); }
  public String getModemHangup()               { return getText(_b, MODEM_HANGUP, 16); }
  public void setModemHangup(String s)         { putText(_b, MODEM_HANGUP, 16, s); }
  /**
   * Number n of the two 24-byte slots in PHONES, with n 0 or 1; number 1 starts at 249 + 24 = 273.
   * Longer text is cut to 24 bytes.
   */
  public String getPhoneNumber(int n)          { return getText(_b, PHONES + 24 * n, 24); }
  public void setPhoneNumber(String s, int n)  { putText(_b, PHONES + 24 * n, 24, s); }
  public int getModemWait()                    { return i(MODEM_WAIT, 2); }
  public void setModemWait(int s)              { i(MODEM_WAIT, 2, s); }
  public int getModemPause()                   { return i(MODEM_PAUSE, 2); }
  public void setModemPause(int s)             { i(MODEM_PAUSE, 2, s); }
  public int getModemMaxDials()                { return i(MODEM_DIALS, 1); }
  public void setModemMaxDials(int n)          { i(MODEM_DIALS, 1, n); }
  public int getModemExtendCall()              { return i(MODEM_EXTEND, 1); }
  public void setModemExtendCall(int minutes)  { i(MODEM_EXTEND, 1, minutes); }
  public boolean getModemCompleteCall()        { return i(MODEM_COMPLETE, 1) != 0; }
  public void setModemCompleteCall(boolean on) { i(MODEM_COMPLETE, 1, on ? 1 : 0); }
  public boolean getDailyCheckin()             { return i(CHECKIN, 1) != 0; }
  public void setDailyCheckin(boolean on)      { i(CHECKIN, 1, on ? 1 : 0); }
  public int getDailyCkiMinutes()              { return i(CKI_MINUTES, 2); }
  public void setDailyCkiMinutes(int minutes)  { i(CKI_MINUTES, 2, minutes); }
  public int getDailyCkiDays()                 { return i(CKI_DAYS, 2); }
  public void setDailyCkiDays(int days)        { i(CKI_DAYS, 2, days); }

  /**
   * Channel accessors take the 1-based channel number last and locate the field with c(). Text
   * fields use the same cut-and-pad rule as the unit's.
   */
  public String getChannelID(int ch)                      { return getText(_b, c(ch, CH_ID), 6); }
  public void setChannelID(String s, int ch)              { putText(_b, c(ch, CH_ID), 6, s); }
  public String getChannelLocationCode(int ch)            { return getText(_b, c(ch, CH_LOCATION), 3); }
  public void setChannelLocationCode(String s, int ch)    { putText(_b, c(ch, CH_LOCATION), 3, s); }
  public String getChannelNetworkCode(int ch)             { return getText(_b, c(ch, CH_NETWORK), 3); }
  public void setChannelNetworkCode(String s, int ch)     { putText(_b, c(ch, CH_NETWORK), 3, s); }
  /**
   * One signed byte of the channel block.
   */
  public void setChannelPhysicalMapping(int phys, int ch) { i(c(ch, CH_PHYSICAL), 1, phys); }
  public int getChannelOffsetNorth(int ch)                { return i(c(ch, CH_NORTH), 2); }
  public void setChannelOffsetNorth(int m, int ch)        { i(c(ch, CH_NORTH), 2, m); }
  public int getChannelOffsetEast(int ch)                 { return i(c(ch, CH_EAST), 2); }
  public void setChannelOffsetEast(int m, int ch)         { i(c(ch, CH_EAST), 2, m); }
  public int getChannelOffsetUp(int ch)                   { return i(c(ch, CH_UP), 2); }
  public void setChannelOffsetUp(int m, int ch)           { i(c(ch, CH_UP), 2, m); }
  public int getChannelAzimuth(int ch)                    { return i(c(ch, CH_AZIMUTH), 2); }
  public void setChannelAzimuth(int deg, int ch)          { i(c(ch, CH_AZIMUTH), 2, deg); }
  public int getChannelAltitude(int ch)                   { return i(c(ch, CH_ALTITUDE), 2); }
  public void setChannelAltitude(int deg, int ch)         { i(c(ch, CH_ALTITUDE), 2, deg); }
  /**
   * Natural frequency, damping, full scale, sensitivity, cal coil and the thresholds are stored as
   * raw 4-byte floats in the channel block.
   */
  public void setChannelNaturalFrequency(float hz, int ch) { _b.putFloat(c(ch, CH_NATFREQ), hz); }
  public void setChannelDamping(float d, int ch)          { _b.putFloat(c(ch, CH_DAMPING), d); }
  public void setChannelSensorSerialNumber(int sn, int ch) { i(c(ch, CH_SENSOR_SN), 4, sn); }
  public void setChannelSensorType(int t, int ch)         { i(c(ch, CH_SENSOR_TYPE), 2, t); }
  public void setChannelSensorGain(int g, int ch)         { i(c(ch, CH_GAIN), 1, g); }
  public void setChannelFullScale(float v, int ch)        { _b.putFloat(c(ch, CH_FULL_SCALE), v); }
  public void setChannelSensitivity(float v, int ch)      { _b.putFloat(c(ch, CH_SENSITIVITY), v); }
  public int getChannelVotes(int ch)                      { return i(c(ch, CH_VOTES), 1); }
  public void setChannelVotes(int n, int ch)              { i(c(ch, CH_VOTES), 1, n); }
  public void setChannelEpiSensorGain(int g, int ch)      { i(c(ch, CH_EPI_GAIN), 1, g); }
  public void setChannelEpiSensorRangeCode(int r, int ch) { i(c(ch, CH_EPI_RANGE), 1, r); }
  public void setChannelEpiSensorSensedRangeCode(int r, int ch) { i(c(ch, CH_EPI_SENSED), 1, r); }
  public void setChannelEpiSensorCalCoilSensitivity(float v, int ch) { _b.putFloat(c(ch, CH_CAL_COIL), v); }
  public int getChannelSTALength(int ch)                  { return i(c(ch, CH_STA), 2); }
  /**
   * Takes the value already in tenths and stores it as a short without scaling. The LTA setter
   * below stores its value unscaled too.
   */
  public void setChannelSTALength(int tenths, int ch)     { i(c(ch, CH_STA), 2, tenths); }
  public int getChannelLTALength(int ch)                  { return i(c(ch, CH_LTA), 2); }
  public void setChannelLTALength(int s, int ch)          { i(c(ch, CH_LTA), 2, s); }
  public int getChannelSTALTATriggerRatio(int ch)         { return i(c(ch, CH_RATIO), 2); }
  public void setChannelSTALTATriggerRatio(int tenths, int ch) { i(c(ch, CH_RATIO), 2, tenths); }
  public int getChannelSTALTADetriggerPercent(int ch)     { return i(c(ch, CH_DETRIGGER_PCT), 2); }
  public void setChannelSTALTADetriggerPercent(int p, int ch) { i(c(ch, CH_DETRIGGER_PCT), 2, p); }
  public float getChannelTriggerThreshold(int ch)         { return _b.getFloat(c(ch, CH_TRIGGER)); }
  /**
   * A threshold of 0.01 on a channel whose full scale is 2.5 V stands for 25 mV.
   */
  public void setChannelTriggerThreshold(float f, int ch) { _b.putFloat(c(ch, CH_TRIGGER), f); }
  public float getChannelDetriggerThreshold(int ch)       { return _b.getFloat(c(ch, CH_DETRIGGER)); }
  public void setChannelDetriggerThreshold(float f, int ch) { _b.putFloat(c(ch, CH_DETRIGGER), f); }
  public float getChannelAlarmThreshold(int ch)           { return _b.getFloat(c(ch, CH_ALARM)); }
  public void setChannelAlarmThreshold(float f, int ch)   { _b.putFloat(c(ch, CH_ALARM), f); }
  /**
   * Trigger and filter types are single signed bytes, so codes above 127 read back negative.
   */
  public int getChannelTriggerType(int ch)                { return i(c(ch, CH_TRIGGER_TYPE), 1); }
  public void setChannelTriggerType(int t, int ch)        { i(c(ch, CH_TRIGGER_TYPE), 1, t); }
  public int getChannelTriggerFilterType(int ch)          { return i(c(ch, CH_FILTER_TYPE), 1); }
  public void setChannelTriggerFilterType(int t, int ch)  { i(c(ch, CH_FILTER_TYPE), 1, t); }
}
