package kmi.seismic;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Blockette1001;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Writer side: one channel as miniSEED data records of 2^recLenExp bytes: the 48-byte fixed header, blockette
 * 1000 (encoding, big-endian words, record length) and blockette 1001 (timing quality from the
 * clock quality of the record's first sample), then Steim1 or Steim2 frames from 64 bytes on,
 * compressed by seedCodec. The difference of the first sample is taken from the last value, so
 * a channel cut into several files stays one stream.
 * Reader side: processRecord() takes the header of a received record (codes, start, rate, number
 * of samples) for the getters.
 */
public class MiniSeedChannelHolder
{
  private static final int DATA_OFFSET = 64;
  private static final int RAM_INTS    = 40000;

  private int               _recLen;
  private int               _sps;
  private int[]             _samples;
  private byte[]            _clock;
  private String            _station  = "";
  private String            _network  = "";
  private String            _location = "";
  private String            _channel  = "";
  private long              _startX10 = 0;   // start time in 1/10000 s since 1970
  private int               _lastValue = 0;
  private FileBasedIntArray _compressed = null;
  private int               _scanCount = 0;
  private int[]             _btime = new int[6];   // year, day of year, hour, minute, second, 1/10000 s

  /** A reader of records of 2^recLenExp bytes (processRecord, readFile). */
  public MiniSeedChannelHolder(int recLenExp)
  {
    this(0, recLenExp, 0);
  }

  public MiniSeedChannelHolder(int nSamples, int recLenExp, int sps)
  {
    _recLen  = 1 << recLenExp;
    _sps     = sps;
    _samples = new int[nSamples];
    _clock   = new byte[nSamples];
  }

  public void setStationName(byte[] name)  { _station = new String(name).trim(); }
  public void setNetworkCode(byte[] code)  { _network = new String(code).trim(); }
  public void setLocationCode(byte[] code) { _location = new String(code).trim(); }
  public void setChannelName(byte[] name)  { _channel = new String(name).trim(); }

  public void setTimeX10(int seconds, int tenthMsec)
  {
    _startX10 = seconds * 10000L + tenthMsec;
  }

  public void setTime(int seconds, short msec)
  {
    setTimeX10(seconds, msec * 10);
  }

  public void setLastValue(int value) { _lastValue = value; }
  public int getLastValue()           { return _lastValue; }
  public int getDataRecLen()          { return _recLen; }

  public void loadData(FileBasedTempDataArray data)
  {
    for (int i = 0; i < _samples.length; i++)
    {
      _samples[i] = data.get(i);
      _clock[i]   = data.getClock(i);
    }
  }

  public int compress_steim1(boolean yield)
  {
    return compress(1, yield);
  }

  public int compress_steim2(boolean yield)
  {
    return compress(2, yield);
  }

  /**
   * Builds the records; the last value becomes the last sample. Returns the record count, which
   * stops short where a sample can't be coded (Steim2 differences beyond 30 bits) or stored.
   */
  private int compress(int steim, boolean yield)
  {
    int frames = (_recLen - DATA_OFFSET) / 64;
    // A frame holds at least 13 samples, even when every difference needs a whole word.
    int maxRecords = _samples.length / (13 * frames) + 1;
    cleanup();
    int records = 0;
    try
    {
      _compressed = new FileBasedIntArray("mseed", RAM_INTS, maxRecords * _recLen / 4);
      for (int offset = 0; offset < _samples.length; records++)
      {
        int[] rest = Arrays.copyOfRange(_samples, offset, _samples.length);
        SteimFrameBlock block = (steim == 1) ? Steim1.encode(rest, frames, _lastValue)
                                             : Steim2.encode(rest, frames, _lastValue);
        offset = record(block, records, offset);
        if (yield)
          Thread.yield();
      }
    }
    catch (IOException | SteimException e)
    {
      UserMsg.error("MiniSeedChannelHolder: " + e.getMessage());
    }
    return records;
  }

  /**
   * Reads the header of the record at off.
   * @param decode true to decode its Steim frames too (blockette 1000 tells which) and check
   *               that they hold the record's number of samples
   * @param err    gets the reason when the record is refused
   * @return -1 when it is no miniSEED record (or its data fail to decode), 0 for a record without
   *         samples, 1 for one with samples
   */
  public int processRecord(int off, byte[] buf, boolean decode, StringBuffer err)
  {
    if (buf == null || buf.length - off < 48 || "DRQM".indexOf((char) buf[off + 6]) < 0)
    {
      err.append("not a miniSEED data record");
      return -1;
    }
    ByteBuffer b = ByteBuffer.wrap(buf, off, buf.length - off).slice();
    _station  = new String(buf, off + 8, 5).trim();
    _location = new String(buf, off + 13, 2).trim();
    _channel  = new String(buf, off + 15, 3).trim();
    _network  = new String(buf, off + 18, 2).trim();
    _btime = new int[] { b.getShort(20), b.getShort(22), b.get(24), b.get(25), b.get(26), b.getShort(28) };
    _scanCount = b.getShort(30) & 0xFFFF;
    int factor = b.getShort(32), mult = b.getShort(34);
    _sps = factor == 0 ? 0 : (int) Math.round(factor > 0 ? (mult >= 0 ? factor * Math.max(mult, 1) : -factor / (double) mult)
                                                        : (mult > 0 ? -mult / (double) factor : 1.0 / (factor * mult)));
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.clear();
    c.set(Calendar.YEAR, _btime[0]);
    c.set(Calendar.DAY_OF_YEAR, _btime[1]);
    c.set(Calendar.HOUR_OF_DAY, _btime[2]);
    c.set(Calendar.MINUTE, _btime[3]);
    c.set(Calendar.SECOND, _btime[4]);
    _startX10 = c.getTimeInMillis() * 10 + _btime[5];
    if (decode && _scanCount > 0)
    {
      int dataOff = b.getShort(44), encoding = -1;
      for (int next = b.getShort(46); next >= 48 && next + 6 < b.limit(); next = b.getShort(next + 2))
        if (b.getShort(next) == 1000)
          encoding = b.get(next + 4);
      try
      {
        byte[] data = Arrays.copyOfRange(buf, off + dataOff, off + _recLen);
        int[] samples = encoding == 10 ? Steim1.decode(data, _scanCount, false)
                      : encoding == 11 ? Steim2.decode(data, _scanCount, false) : null;
        if (samples == null || samples.length != _scanCount)
          throw new SteimException("encoding " + encoding);
      }
      catch (SteimException | RuntimeException e)
      {
        err.append("bad data: " + e.getMessage());
        return -1;
      }
    }
    return _scanCount > 0 ? 1 : 0;
  }

  public String getStationID()   { return _station; }
  public String getLocationID()  { return _location; }
  public String getChannelID()   { return _channel; }
  public String getNetworkCode() { return _network; }
  public int getSamplerate()     { return _sps; }
  public int getScanCount()      { return _scanCount; }
  public long getStartTimeMsec() { return _startX10 / 10; }
  public int getYear()           { return _btime[0]; }
  public int getDayOfYear()      { return _btime[1]; }
  public int getHour()           { return _btime[2]; }
  public int getMinute()         { return _btime[3]; }
  public int getSecond()         { return _btime[4]; }

  public int getMonth()
  {
    return startCalendar().get(Calendar.MONTH) + 1;
  }

  public int getDay()
  {
    return startCalendar().get(Calendar.DATE);
  }

  private Calendar startCalendar()
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(getStartTimeMsec()));
    return c;
  }

  /** Stores record number index from block and returns the offset of the next sample. */
  private int record(SteimFrameBlock block, int index, int offset) throws IOException
  {
    int n = block.getNumSamples();
    byte[] record = new byte[_recLen];
    header(ByteBuffer.wrap(record), index + 1, offset, n, block.getSteimVersion());
    byte[] data = block.getEncodedData();
    System.arraycopy(data, 0, record, DATA_OFFSET, Math.min(data.length, _recLen - DATA_OFFSET));
    IntBuffer words = ByteBuffer.wrap(record).asIntBuffer();
    for (int i = 0; i < _recLen / 4; i++)
      _compressed.set(words.get(i), index * _recLen / 4 + i);
    _lastValue = _samples[offset + n - 1];
    return offset + n;
  }

  private void header(ByteBuffer b, int sequence, int offset, int n, int steim)
  {
    long time = _startX10 + Math.round(offset * 10000.0 / _sps);
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(time / 10));
    b.put((Misc.itoa(sequence % 1000000, 6) + "D ").getBytes());
    b.put(pad(_station, 5)).put(pad(_location, 2)).put(pad(_channel, 3)).put(pad(_network, 2));
    b.putShort((short) c.get(Calendar.YEAR)).putShort((short) c.get(Calendar.DAY_OF_YEAR));
    b.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE));
    b.put((byte) c.get(Calendar.SECOND)).put((byte) 0).putShort((short) (time % 10000));
    b.putShort((short) n).putShort((short) _sps).putShort((short) 1);
    b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 2);   // flags, 2 blockettes
    b.putInt(0).putShort((short) DATA_OFFSET).putShort((short) 48);
    b.putShort((short) 1000).putShort((short) 56);
    b.put((byte) (steim == 1 ? 10 : 11)).put((byte) 1);
    b.put((byte) Integer.numberOfTrailingZeros(_recLen)).put((byte) 0);
    b.putShort((short) 1001).putShort((short) 0);
    b.put(_clock.length > offset ? _clock[offset] : 0).put((byte) 0).put((byte) 0);
    b.put((byte) ((_recLen - DATA_OFFSET) / 64));
  }

  private static byte[] pad(String s, int n)
  {
    return (s + "     ").substring(0, n).getBytes();
  }

  /** The records of the last compression, as big-endian words. */
  public FileBasedIntArray getCompressedData()
  {
    return _compressed;
  }

  public void cleanup()
  {
    if (_compressed != null)
      _compressed.cleanup();
    _compressed = null;
  }

  /**
   * Names a file by its GMT start. Cimarron names (with cimarron set) are one file a day that
   * later data is appended to: STA.NET.LOC.CHAN.YYYY.DDD. Otherwise YYYYMMDDhhmmss (YYYYDDDhhmmss
   * when julian), then with alternate naming 0 ".STA.chN", else ".NET.STA.LOC.CHAN" (the channel
   * number for an SOH channel or one without a name), and ".mseed".
   */
  public String makeFileName(int seconds, byte[] station, byte[] network, byte[] location,
                             int chNumber, byte[] channel, boolean julian, boolean cimarron,
                             boolean cimarronNames, int alternateNaming, boolean soh)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(seconds * 1000L));
    String sta  = new String(station).trim();
    String net  = new String(network).trim();
    String loc  = new String(location).trim();
    String chan = new String(channel).trim();
    if (soh || chan.length() == 0)
      chan = "ch" + chNumber;
    String name;
    if (cimarron && cimarronNames)
    {
      name = sta + "." + net + "." + loc + "." + chan + "." + Misc.itoa(c.get(Calendar.YEAR), 4)
          + "." + Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3);
    }
    else
    {
      name = Misc.itoa(c.get(Calendar.YEAR), 4);
      if (julian)
        name += Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3);
      else
        name += Misc.itoa(c.get(Calendar.MONTH) + 1, 2) + Misc.itoa(c.get(Calendar.DATE), 2);
      name += Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2) + Misc.itoa(c.get(Calendar.MINUTE), 2)
          + Misc.itoa(c.get(Calendar.SECOND), 2);
      if (alternateNaming == 0)
        name += "." + sta + ".ch" + chNumber;
      else
        name += "." + net + "." + sta + "." + loc + "." + chan;
      name += ".mseed";
    }
    return name.replace(' ', '_');
  }

  private DataHeader _first = null;
  private Blockette1000 _b1000 = null;
  private int _timingQuality = 0;

  /**
   * Reads the data records of one channel from a miniSEED file and decompresses their samples;
   * false, with the reason in err, when the file holds no such records.
   */
  public boolean readFile(String fileName, StringBuffer err) throws IOException
  {
    int n = 0;
    boolean found = false;
    int[] samples = new int[0];
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
    {
      while (true)
      {
        in.mark(8);
        byte[] seq = new byte[7];
        try
        {
          in.readFully(seq);
        }
        catch (EOFException e)
        {
          break;
        }
        in.reset();
        for (int i = 0; i < 6; i++)
          if (seq[i] != ' ' && (seq[i] < '0' || seq[i] > '9'))
            return error(err, fileName + ": not a miniSEED data record");
        if ("DRQM".indexOf(seq[6]) < 0)
          return error(err, fileName + ": not a miniSEED data record");
        SeedRecord record = SeedRecord.read(in, _recLen);
        if (!(record instanceof DataRecord))
          continue;
        DataRecord dr = (DataRecord) record;
        int[] values = dr.decompress().getAsInt();
        if (!found)
        {
          found = true;
          _first = dr.getHeader();
          _b1000 = (Blockette1000) dr.getUniqueBlockette(1000);
          Blockette1001 b1001 = (Blockette1001) dr.getUniqueBlockette(1001);
          _timingQuality = b1001 != null ? b1001.getTimingQuality() : 0;
        }
        if (n + values.length > samples.length)
          samples = Arrays.copyOf(samples, 2 * (n + values.length));
        System.arraycopy(values, 0, samples, n, values.length);
        n += values.length;
      }
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      return error(err, fileName + ": " + e.getMessage());
    }
    if (!found)
      return error(err, fileName + ": no miniSEED data records");
    _samples = Arrays.copyOf(samples, n);
    _scanCount = n;
    _station  = _first.getStationIdentifier().trim();
    _location = _first.getLocationIdentifier().trim();
    _channel  = _first.getChannelIdentifier().trim();
    _network  = _first.getNetworkCode().trim();
    // the sample rate factor: samples a second when positive, else seconds a sample negated
    _sps      = _first.getSampleRateFactor();
    _btime    = new int[] { _first.getStartBtime().year, _first.getStartBtime().jday, _first.getStartBtime().hour,
                            _first.getStartBtime().min, _first.getStartBtime().sec, _first.getStartBtime().tenthMilli };
    _startX10 = _first.getStartBtime().toInstant().toEpochMilli() * 10 + _btime[5] % 10;
    return true;
  }

  private static boolean error(StringBuffer err, String msg)
  {
    err.append(msg);
    return false;
  }

  public int getMData(int i)         { return _samples[i]; }
  public int get100uSeconds()        { return _btime[5]; }
  public int getTimeCorrection()     { return _first.getTimeCorrection(); }
  public int getTimingQuality()      { return _timingQuality; }
  public int getEncodingFormat()     { return _b1000 != null ? _b1000.getEncodingFormat() : 0; }
  public int getWordOrder()          { return _b1000 != null ? _b1000.getWordOrder() : 1; }
  public int getDataRecordLength()   { return _b1000 != null ? _b1000.getDataRecordLength() : _recLen; }

  public void cleanupBeforeExit()
  {
    cleanup();
    _samples = new int[0];
  }
}
