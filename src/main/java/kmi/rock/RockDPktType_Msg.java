package kmi.rock;

/**
 * A text packet from a DSP board: a message (type 1), console text (6) or status text (7).
 */
public class RockDPktType_Msg
{
    private final String _msg;

    public RockDPktType_Msg(RockDSPPacket pkt)
    {
        _msg = pkt.getText();
    }

    public String getMessage()
    {
        return _msg;
    }
}
