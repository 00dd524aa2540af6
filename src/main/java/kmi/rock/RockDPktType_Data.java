package kmi.rock;

import java.nio.ByteBuffer;
import kmi.tools.UserMsg;

/**
 * One second of one channel from a DSP board (type 2). Payload, big-endian: seconds since 1970
 * (int), nanoseconds (int), channel index over all boards, 0-based (u16), samples per second
 * (u16), then the samples as left-justified 32-bit words, of which the top ENOBS bits are kept.
 */
public class RockDPktType_Data
{
    private static boolean _debug = false;
    private static int _enobs = 24;
    private static int _lowestChIndex = Integer.MAX_VALUE;

    private final int _sec;
    private final int _nsec;
    private final int _chIndex;
    private final int _sps;
    private final int[] _samples;

    public RockDPktType_Data(RockDSPPacket pkt)
    {
        ByteBuffer b = ByteBuffer.wrap(pkt.getPayload());
        _sec = b.getInt();
        _nsec = b.getInt();
        _chIndex = b.getShort() & 0xFFFF;
        _sps = b.getShort() & 0xFFFF;
        _samples = new int[b.remaining() / 4];
        for (int i = 0; i < _samples.length; i++)
            _samples[i] = b.getInt() >> (32 - _enobs);
        synchronized (RockDPktType_Data.class)
        {
            if (_chIndex < _lowestChIndex)
                _lowestChIndex = _chIndex;
        }
        if (_debug)
            UserMsg.debug("RockDPktType_Data: BF" + pkt.getBFBoard() + " ch " + _chIndex + ", " + _sps + " sps, " + _sec + "." + _nsec);
    }

    public static void setDebug(boolean on) { _debug = on; }

    /** Effective number of bits of the samples (1 to 32). */
    public static void setENOBS(int enobs) { _enobs = enobs; }

    /** The lowest channel index seen so far. */
    public static int getLowestChIndex() { return _lowestChIndex; }

    public int getTimeSec() { return _sec; }
    public int getTimeNanoSec() { return _nsec; }
    public int getChannelIndex() { return _chIndex; }
    public int getSPS() { return _sps; }
    public int[] getSamples() { return _samples; }
}
