package kmi.smarts.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import kmi.tools.Parameters;

/**
 * SMARTS data item, the unit passed between modules: a block of samples of one channel of one
 * digitizer (its start time in ms, rate and channel number), or a message, status or marker
 * carried in its parameters. A channel is known by its uniq id "<digitizerId>.ch<chNumber>".
 */
public class SMARTSData implements Serializable, Cloneable
{
    private int[]      _samples     = null;
    private int        _nSamples    = 0;
    private long       _startTime   = 0L;
    private int        _sps         = 0;
    private int        _chNumber    = 0;
    private String     _digitizerId = "";
    private Parameters _params      = null;
    private Hashtable<String, byte[]> _binaryData = null;
    private String     _replyTo     = null;

    public SMARTSData()
    {
    }

    /**
     * @param samples      the samples, or null for none.
     * @param startTime    time of the first sample, ms since 1970.
     * @param sps          samples per second.
     * @param chNumber     channel number, from 1.
     * @param digitizerId  digitizer id, e.g. "dig1".
     */
    public SMARTSData(int[] samples, long startTime, int sps, int chNumber, String digitizerId)
    {
        setSamples(samples);
        _startTime = startTime;
        _sps = sps;
        _chNumber = chNumber;
        setDigitizerId(digitizerId);
    }

    /**
     * A message item; the text is its "Msg" parameter.
     */
    public SMARTSData(String msg)
    {
        getParams().setValue("Msg", msg);
    }

    /**
     * A parameters item, such as a front end status.
     */
    public SMARTSData(Parameters params)
    {
        _params = params;
    }

    public int[] getSamples()
    {
        return _samples;
    }

    public int getNSamples()
    {
        return _nSamples;
    }

    public void setSamples(int[] samples)
    {
        setSamples(samples, samples == null ? 0 : samples.length);
    }

    /**
     * Only the first nSamples of the array are valid.
     */
    public void setSamples(int[] samples, int nSamples)
    {
        _samples = samples;
        _nSamples = samples == null ? 0 : nSamples;
    }

    public long getStartTime()
    {
        return _startTime;
    }

    public void setStartTime(long startTime)
    {
        _startTime = startTime;
    }

    /**
     * The start time on the whole-second grid that groups the channels of one second: the start
     * time rounded to the nearest second.
     */
    public long getNominalStartTime()
    {
        return Math.floorDiv(_startTime + 500L, 1000L) * 1000L;
    }

    /**
     * Time of sample i, ms.
     */
    public long getSampleTime(int i)
    {
        return _sps > 0 ? _startTime + (i * 1000L) / _sps : _startTime;
    }

    public int getSPS()
    {
        return _sps;
    }

    public void setSPS(int sps)
    {
        _sps = sps;
    }

    public int getChNumber()
    {
        return _chNumber;
    }

    public void setChNumber(int chNumber)
    {
        _chNumber = chNumber;
    }

    public String getDigitizerId()
    {
        return _digitizerId;
    }

    public void setDigitizerId(String digitizerId)
    {
        _digitizerId = digitizerId == null ? "" : digitizerId;
    }

    /**
     * @return the uniq channel id, e.g. "dig1.ch3".
     */
    public String getUniqId()
    {
        return ChIdPool.getIdData(_digitizerId, _chNumber).getUniqStr();
    }

    /**
     * @return a small index, from 0, that stands for the uniq channel id in this run.
     */
    public int getUniqIndex()
    {
        return ChIdPool.getIdData(_digitizerId, _chNumber).getUniqIndex();
    }

    /**
     * The item's parameters, created empty on first use.
     */
    public synchronized Parameters getParams()
    {
        if (_params == null) {
            _params = new Parameters();
        }
        return _params;
    }

    public synchronized void setParams(Parameters params)
    {
        _params = params;
    }

    public synchronized byte[] getBinaryData(String key)
    {
        return _binaryData == null ? null : _binaryData.get(key);
    }

    public synchronized void setBinaryData(String key, byte[] data)
    {
        if (_binaryData == null) {
            _binaryData = new Hashtable<String, byte[]>();
        }
        _binaryData.put(key, data);
    }

    /**
     * A request names the module that the reply goes to.
     */
    public boolean isRequest()
    {
        return _replyTo != null;
    }

    public String getReplyTo()
    {
        return _replyTo;
    }

    public void setReplyTo(String name)
    {
        _replyTo = name;
    }

    /**
     * A copy with its own samples, parameters and binary data.
     */
    public synchronized Object clone()
    {
        try {
            SMARTSData copy = (SMARTSData) super.clone();
            if (_samples != null) {
                copy._samples = _samples.clone();
            }
            if (_params != null) {
                copy._params = new Parameters();
                copy._params.load(_params);
            }
            if (_binaryData != null) {
                copy._binaryData = new Hashtable<String, byte[]>(_binaryData);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * @return e.g. "dig1|1|100|1000000": digitizer, channel, rate and start time.
     */
    public String toShortString()
    {
        return _digitizerId + "|" + _chNumber + "|" + _sps + "|" + _startTime;
    }

    public String toString()
    {
        return toShortString() + "|" + _nSamples;
    }

    /**
     * Writes the item (not its binary data) in the form read().
     */
    public synchronized void write(DataOutputStream dos) throws IOException
    {
        dos.writeUTF(_digitizerId);
        dos.writeInt(_chNumber);
        dos.writeInt(_sps);
        dos.writeLong(_startTime);
        dos.writeInt(_nSamples);
        for (int i = 0; i < _nSamples; i++) {
            dos.writeInt(_samples[i]);
        }
        dos.writeUTF(_params == null ? "" : _params.toString());
    }

    public static SMARTSData read(DataInputStream dis) throws IOException
    {
        SMARTSData data = new SMARTSData();
        data.setDigitizerId(dis.readUTF());
        data._chNumber = dis.readInt();
        data._sps = dis.readInt();
        data._startTime = dis.readLong();
        int n = dis.readInt();
        int[] samples = new int[n];
        for (int i = 0; i < n; i++) {
            samples[i] = dis.readInt();
        }
        data.setSamples(samples);
        String params = dis.readUTF();
        if (params.length() > 0) {
            data.getParams().load(params);
        }
        return data;
    }
}
