package kmi.seismic;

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
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * One channel as miniSEED data records of 2^recLenExp bytes: the 48-byte fixed header, blockette
 * 1000 (encoding, big-endian words, record length) and blockette 1001 (timing quality from the
 * clock quality of the record's first sample), then Steim1 or Steim2 frames from 64 bytes on,
 * compressed by seedCodec. The difference of the first sample is taken from the last value, so
 * a channel cut into several files stays one stream.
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
}
