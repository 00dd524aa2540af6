/*
 * Packets are built with RockDSPPacket and decoded back, both through the byte parser and through
 * the typed ack, data and SOH wrappers, whose getters are checked against known field values.
 */
package kmi.rock;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** DSP packet framing and the decoding of ack, data and SOH packets. */
class RockDSPPacketTest
{
    @Test
    void framingSkipsNoiseAndKeepsPartialPackets() throws Exception
    {
        byte[] a = new RockDSPPacket("sps,1,0,100", 0).toBytes(2);
        byte[] b = new RockDSPPacket("run", 0).toBytes(1);
        byte[] buf = new byte[3 + a.length + b.length];
        buf[0] = 0x5A;
        buf[1] = 0;
        buf[2] = (byte) 0xA5;
        System.arraycopy(a, 0, buf, 3, a.length);
        System.arraycopy(b, 0, buf, 3 + a.length, b.length);
        Vector out = new Vector();
        // Two bytes short of the buffer cuts the second packet; parse returns the bytes it used,
        // the noise plus the first packet, and leaves the partial one for a later call.
        int used = RockDSPPacket.parse(buf, buf.length - 2, out);
        assertEquals(1, out.size());
        RockDSPPacket p = (RockDSPPacket) out.get(0);
        assertEquals(RockDSPPacket.TYPE_CMD, p.getTypeCode());
        assertEquals(2, p.getBFBoard());
        assertEquals("sps,1,0,100", p.getText());
        assertEquals(3 + a.length, used);
        out.clear();
        byte[] rest = new byte[buf.length - used];
        System.arraycopy(buf, used, rest, 0, rest.length);
        assertEquals(rest.length, RockDSPPacket.parse(rest, rest.length, out));
        assertEquals("run", ((RockDSPPacket) out.get(0)).getText());
        assertThrows(RockDSPPacketException.class, () -> new RockDSPPacket("", 0));
    }

    @Test
    void ackStatus()
    {
        RockDPktType_Ack ok = new RockDPktType_Ack(new RockDSPPacket(4, 0, "vtd,0,1".getBytes()));
        assertEquals("vtd", ok.getCommand());
        assertEquals(0, ok.getStatus());
        // A reply with no status field, or one that is not a number, gives -1.
        assertEquals(-1, new RockDPktType_Ack(new RockDSPPacket(4, 0, "vtd".getBytes())).getStatus());
        assertEquals(-1, new RockDPktType_Ack(new RockDSPPacket(4, 0, "vtd,x".getBytes())).getStatus());
    }

    @Test
    void dataPacketKeepsTheTopENOBSBits()
    {
        ByteBuffer b = ByteBuffer.allocate(12 + 3 * 4);
        b.putInt(1700000000).putInt(250000000).putShort((short) 5).putShort((short) 3);
        b.putInt(1000 << 8).putInt(-1000 << 8).putInt(0x7FFFFF00);
        // With 24 effective bits, each 32-bit word is shifted right by 8 with its sign kept: 1000
        // << 8 gives 1000 and 0x7FFFFF00 gives 0x7FFFFF. The setting is static and carries over to
        // later packets.
        RockDPktType_Data.setENOBS(24);
        RockDPktType_Data d = new RockDPktType_Data(new RockDSPPacket(2, 1, b.array()));
        assertEquals(1700000000, d.getTimeSec());
        assertEquals(250000000, d.getTimeNanoSec());
        assertEquals(5, d.getChannelIndex());
        assertEquals(3, d.getSPS());
        assertArrayEquals(new int[] {1000, -1000, 0x7FFFFF}, d.getSamples());
        // The lowest index is static, so the test only bounds it by this packet's index.
        assertTrue(RockDPktType_Data.getLowestChIndex() <= 5);
    }

    @Test
    void sohFields()
    {
        ByteBuffer b = ByteBuffer.allocate(39 * 4 + 2 * 8);
        for (int i = 0; i < 38; i++)
            b.putInt(i * 10);
        // Words 0 to 37 hold ten times their index, so each getter's value shows its word: 80 is
        // word 8 and 370 is word 37. They are followed by the count 2 and two pairs of satellite
        // number and level, the level in hundredths, so 4150 reads as 41.5.
        b.putInt(2).putInt(7).putInt(4150).putInt(12).putInt(3000);
        RockDPktType_Soh s = new RockDPktType_Soh(new RockDSPPacket(3, 0, b.array()));
        assertEquals(0, s.getTimeSec());
        assertEquals(10, s.getTimeQual());
        assertEquals(80, s.getLastTimeLockSec(1));
        assertEquals(150 / 1e6, s.getLatitude());
        assertEquals(180, s.getTcxoDac());
        assertEquals(250, s.getSOHVolts(1));
        assertEquals(360, s.getMassPos(2));
        assertEquals(370, s.getGpsSatInView());
        assertEquals(2, s.getGpsSatSNRCount());
        assertEquals(12, s.getGpsSatNum(1));
        assertEquals(41.5, s.getGpsSatSNR(0));
        s.setBFStatusBit(0x100000);
        // The bit is ORed into word 20, which holds 200.
        assertEquals(200 | 0x100000, s.getBFStatus());
    }
}
