/*
 * Reads and writes the two text regions of a type-0 status packet held in the inherited byte
 * buffer: a run-log tail in bytes 80 to 600 and an error-log tail in bytes 601 to 1279. Each
 * getter stops at the first zero byte, and each setter keeps only the end of an over-long string.
 */
package kmi.smarts.lib;

/**
 * Defines the internal format of a status packet type 0.
 *
 */
public class StatusPkt_0 extends StatusPkt
{
    private static final int _TYPE          = 0;
    private static final int _runLogTailStart= 80;
    private static final int _runLogTailEnd  = 600;
    private static final int _errorLogTailStart= 601;
    private static final int _errorLogTailEnd  = 1279;
    
    public StatusPkt_0()
    {
        super();
        setType(_TYPE);
    }
    
    public StatusPkt_0(StatusPkt statusPkt)
    {
        super(statusPkt);
    }
    
    public void clear()
    {
        super.clear();
        setType(_TYPE);
    }

    /**
     * Returns at most 520 bytes, the end minus the start, decoded with the platform default
     * charset; a zero at byte 80 yields an empty string.
     */
    public String getRunLogTail()
    {
        int max = _runLogTailEnd - _runLogTailStart;
        for(int i=_runLogTailStart; i <= _runLogTailEnd; i++)
            if( _buf[i] == 0 )
            {
                max = i - _runLogTailStart;
                break;
            }
        return new String(_buf, _runLogTailStart, max);
    }

    public void setRunLogTail(String s)
    {
        int max = _runLogTailEnd - _runLogTailStart;
        int start = 0;
        
        if( s.length() < max )
        {
            max = s.length();
            _buf[_runLogTailStart + max] = 0;   //null terminate
        }
        else
        {
            // Example: a 600-character string with max 520 gives start 80, so characters 80 to 599
            // are copied and no terminator is written. Each char is cast to a byte, keeping only
            // its low 8 bits.
            start = s.length() - max;    //take the tail
        }
        for(int i=0; i < max; i++)
        {
            _buf[_runLogTailStart + i] = (byte)s.charAt(i + start);
        } 
    }
    
    public String getErrorLogTail()
    {
        int max = _errorLogTailEnd - _errorLogTailStart;
        for(int i=_errorLogTailStart; i <= _errorLogTailEnd; i++)
            if( _buf[i] == 0 )
            {
                max = i - _errorLogTailStart;
                break;
            }
        return new String(_buf, _errorLogTailStart, max);
    }

    public void setErrorLogTail(String s)
    {
        int max = _errorLogTailEnd - _errorLogTailStart;
        int start = 0;
        
        if( s.length() < max )
        {
            max = s.length();
            _buf[_errorLogTailStart + max] = 0;   //null terminate
        }
        else
        {
            start = s.length() - max;    //take the tail
        }
        for(int i=0; i < max; i++)
        {
            _buf[_errorLogTailStart + i] = (byte)s.charAt(i + start);
        } 
    }
    
}
