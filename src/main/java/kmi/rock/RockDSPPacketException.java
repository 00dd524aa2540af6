package kmi.rock;

/**
 * Thrown when a DSP packet can't be built or sent.
 */
public class RockDSPPacketException extends Exception
{
    public RockDSPPacketException(String msg)
    {
        super(msg);
    }
}
