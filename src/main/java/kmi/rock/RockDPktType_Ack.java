package kmi.rock;

import java.util.StringTokenizer;

/**
 * A DSP board's answer to a command (type 4): the text "cmd,status,…", where cmd is the
 * command's first field and status is decimal, 0 for success.
 */
public class RockDPktType_Ack extends RockDPktType_Msg
{
    public RockDPktType_Ack(RockDSPPacket pkt)
    {
        super(pkt);
    }

    /** The command this acknowledges. */
    String getCommand()
    {
        StringTokenizer st = new StringTokenizer(getMessage(), ",");
        return st.hasMoreTokens() ? st.nextToken().trim() : "";
    }

    /** The status field, or -1 if it is missing or not a number. */
    int getStatus()
    {
        StringTokenizer st = new StringTokenizer(getMessage(), ",");
        if (st.countTokens() < 2)
            return -1;
        st.nextToken();
        try
        {
            return Integer.parseInt(st.nextToken().trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
