package kmi.smarts.lib;

import java.nio.ByteBuffer;

/**
 * Status packet exchanged with a unit monitor: a 1280-byte buffer whose first 80 bytes are the
 * common header (magic, type, echo of the request time, unit clock and start time, log
 * counters, status code, startups, storage and power levels, station id); subclasses such as
 * StatusPkt_0 fill the rest. Numbers are big-endian.
 */
public class StatusPkt
{
    public static final int SIZE = 1280;

    private static final int MAGIC = 0x534D5350;
    private static final int OFF_MAGIC       = 0;
    private static final int OFF_TYPE        = 4;
    private static final int OFF_ECHO        = 8;
    private static final int OFF_SMARTSRTC   = 16;
    private static final int OFF_STARTUPRTC  = 24;
    private static final int OFF_ERRORS      = 32;
    private static final int OFF_WARNINGS    = 36;
    private static final int OFF_LOGS        = 40;
    private static final int OFF_EVENTS      = 44;
    private static final int OFF_STATUS      = 48;
    private static final int OFF_NSTARTUPS   = 52;
    private static final int OFF_STORAGE     = 56;
    private static final int OFF_POWER       = 57;
    private static final int OFF_STATIONID   = 58;
    private static final int STATIONID_LEN   = 22;

    protected byte[] _buf = new byte[SIZE];

    public StatusPkt()
    {
        clear();
    }

    public StatusPkt(StatusPkt statusPkt)
    {
        System.arraycopy(statusPkt._buf, 0, _buf, 0, SIZE);
    }

    public void clear()
    {
        java.util.Arrays.fill(_buf, (byte) 0);
        buf().putInt(OFF_MAGIC, MAGIC);
    }

    private ByteBuffer buf()
    {
        return ByteBuffer.wrap(_buf);
    }

    public byte[] getBuf()
    {
        return _buf;
    }

    public boolean testMagic()
    {
        return buf().getInt(OFF_MAGIC) == MAGIC;
    }

    public int getType()
    {
        return buf().getInt(OFF_TYPE);
    }

    public void setType(int type)
    {
        buf().putInt(OFF_TYPE, type);
    }

    public long getEcho()
    {
        return buf().getLong(OFF_ECHO);
    }

    public void setEcho(long echo)
    {
        buf().putLong(OFF_ECHO, echo);
    }

    /** The unit's clock when it answered, ms. */
    public long getSMARTSRTC()
    {
        return buf().getLong(OFF_SMARTSRTC);
    }

    /** The unit's start time, ms. */
    public long getStartupRTC()
    {
        return buf().getLong(OFF_STARTUPRTC);
    }

    public int getErrorCount()
    {
        return buf().getInt(OFF_ERRORS);
    }

    public int getWarningCount()
    {
        return buf().getInt(OFF_WARNINGS);
    }

    public int getLogCount()
    {
        return buf().getInt(OFF_LOGS);
    }

    public int getEventCount()
    {
        return buf().getInt(OFF_EVENTS);
    }

    /** Bit 0: warning, bit 1: error. */
    public int getStatusCode()
    {
        return buf().getInt(OFF_STATUS);
    }

    public int getNStartups()
    {
        return buf().getInt(OFF_NSTARTUPS);
    }

    /** 0..100, or 0xFF if not known. */
    public int getStoragePercentFree()
    {
        return _buf[OFF_STORAGE] & 0xFF;
    }

    public int getPowerPercentAvail()
    {
        return _buf[OFF_POWER] & 0xFF;
    }

    /** Fills the header with the unit's status; the station id keeps its first 22 characters. */
    public void setStatus(long smartsRTC, long startupRTC, int errors, int warnings, int logs,
                          int events, int statusCode, int nStartups, int storagePercentFree,
                          int powerPercentAvail, String stationId)
    {
        buf().putLong(OFF_SMARTSRTC, smartsRTC).putLong(OFF_STARTUPRTC, startupRTC)
             .putInt(OFF_ERRORS, errors).putInt(OFF_WARNINGS, warnings).putInt(OFF_LOGS, logs)
             .putInt(OFF_EVENTS, events).putInt(OFF_STATUS, statusCode)
             .putInt(OFF_NSTARTUPS, nStartups);
        _buf[OFF_STORAGE] = (byte) storagePercentFree;
        _buf[OFF_POWER] = (byte) powerPercentAvail;
        byte[] id = stationId.getBytes();
        System.arraycopy(id, 0, _buf, OFF_STATIONID, Math.min(id.length, STATIONID_LEN));
    }

    public String getStationId()
    {
        int n = 0;
        while (n < STATIONID_LEN && _buf[OFF_STATIONID + n] != 0) {
            n++;
        }
        return new String(_buf, OFF_STATIONID, n);
    }
}
