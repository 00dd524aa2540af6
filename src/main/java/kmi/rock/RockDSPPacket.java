package kmi.rock;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One packet on the NSSP link between the host and the Blackfin DSP boards. On the wire a packet
 * is the sync bytes 0xA5 0x5A, its type code, its board number, the payload length (16 bits,
 * big-endian) and the payload. The host sends commands as type 5 packets holding the command
 * text; the boards answer with messages (1), data (2), SOH (3), acks (4), console text (6) and
 * status text (7).
 */
public class RockDSPPacket
{
    public static final int TYPE_MSG = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_SOH = 3;
    public static final int TYPE_ACK = 4;
    public static final int TYPE_CMD = 5;
    public static final int TYPE_CONSOLE = 6;
    public static final int TYPE_STATUS = 7;

    static final int SYNC1 = 0xA5;
    static final int SYNC2 = 0x5A;
    static final int HEADER_LEN = 6;
    static final int MAX_PAYLOAD = 0xFFFF;

    private int _type;
    private int _board;
    private byte[] _payload;

    /**
     * A command packet for a board.
     */
    public RockDSPPacket(String textCmd, int board) throws RockDSPPacketException
    {
        if (textCmd == null || textCmd.length() == 0)
            throw new RockDSPPacketException("Empty DSP command");
        _payload = textCmd.getBytes(StandardCharsets.US_ASCII);
        if (_payload.length > MAX_PAYLOAD)
            throw new RockDSPPacketException("DSP command too long: " + _payload.length + " bytes");
        _type = TYPE_CMD;
        _board = board;
    }

    RockDSPPacket(int type, int board, byte[] payload)
    {
        _type = type;
        _board = board;
        _payload = payload;
    }

    public int getTypeCode() { return _type; }
    public int getBFBoard() { return _board; }
    byte[] getPayload() { return _payload; }

    /** The payload as text, without trailing NULs. */
    String getText()
    {
        int n = _payload.length;
        while (n > 0 && _payload[n - 1] == 0)
            n--;
        return new String(_payload, 0, n, StandardCharsets.US_ASCII);
    }

    /** This packet framed for the given board. */
    byte[] toBytes(int board)
    {
        byte[] b = new byte[HEADER_LEN + _payload.length];
        b[0] = (byte) SYNC1;
        b[1] = (byte) SYNC2;
        b[2] = (byte) _type;
        b[3] = (byte) board;
        b[4] = (byte) (_payload.length >> 8);
        b[5] = (byte) _payload.length;
        System.arraycopy(_payload, 0, b, HEADER_LEN, _payload.length);
        return b;
    }

    /**
     * Takes every whole packet from buf[0..len) into out, skipping bytes that don't start a
     * packet.
     * @return the number of bytes used; the rest starts an incomplete packet
     */
    static int parse(byte[] buf, int len, Vector out)
    {
        int i = 0;
        while (len - i >= HEADER_LEN)
        {
            if ((buf[i] & 0xFF) != SYNC1 || (buf[i + 1] & 0xFF) != SYNC2)
            {
                i++;
                continue;
            }
            int n = ((buf[i + 4] & 0xFF) << 8) | (buf[i + 5] & 0xFF);
            if (len - i < HEADER_LEN + n)
                break;
            byte[] payload = new byte[n];
            System.arraycopy(buf, i + HEADER_LEN, payload, 0, n);
            out.add(new RockDSPPacket(buf[i + 2] & 0xFF, buf[i + 3] & 0xFF, payload));
            i += HEADER_LEN + n;
        }
        // Keep a lone first sync byte at the end for the next read.
        if (len - i < HEADER_LEN && i < len && (buf[i] & 0xFF) != SYNC1)
        {
            while (i < len && (buf[i] & 0xFF) != SYNC1)
                i++;
        }
        return i;
    }

    public String toString()
    {
        return "BF" + _board + " packet type " + _type + ", " + _payload.length + " bytes";
    }
}
