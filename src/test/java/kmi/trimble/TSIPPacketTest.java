package kmi.trimble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The rules the GPS managers rest on: TSIP framing with DLE bytes in the data, and the time parsers' UTC conversion. */
class TSIPPacketTest
{
  @Test
  void framingStuffsAndUnstuffsDLEAndNeverWaitsPastTheData() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new TSIPPacket(0x8f, new byte[] {(byte)0xab, 0x10, 0x03, 0x10}).send(out);
    assertArrayEquals(new byte[] {0x10, (byte)0x8f, (byte)0xab, 0x10, 0x10, 0x03, 0x10, 0x10, 0x10, 0x03}, out.toByteArray());

    // Joined mid-stream: the tail of a packet (with a stuffed DLE), then ours, then one cut by a
    // lone DLE (a new start), then the end of the line.
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    line.write(new byte[] {0x10, 0x10, 0x10, 0x03});
    line.write(out.toByteArray());
    line.write(new byte[] {0x10, 0x45, 0x01, 0x10, 0x46, 0x00, 0x10, 0x10, 0x10, 0x03, 0x10, 0x47});
    ByteArrayInputStream in = new ByteArrayInputStream(line.toByteArray());

    TSIPPacket p = new TSIPPacket();
    p.fill(in);
    assertEquals("TSIP 0x8F [4]: AB 10 03 10", p.toString());
    assertEquals(0xab, p.getSubCode());
    assertEquals(0x0310, p.getInt2(2));
    assertTrue(Math.abs(System.currentTimeMillis() - p.getRxSysTime()) < 1000);
    p.fill(in);
    assertEquals("TSIP 0x46 [2]: 00 10", p.toString());
    p.fill(in);
    assertEquals(0, p.getId());
  }

  static TSIPPacket packet(int[] data)
  {
    byte[] b = new byte[data.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte)data[i];
    return new TSIPPacket(0x8f, b);
  }

  @Test
  void timeParsersReadUTCWhateverTheMachineZone()
  {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
    try
    {
      // 2024-02-29 23:59:58 UTC = 1709251198
      TSIPPacket ad = packet(new int[] {0xad, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 23, 59, 58, 29, 2, 0x07, 0xe8, 0, 3, 0, 0});
      assertTrue(PrimaryTimeParser.verify(ad));
      assertFalse(GPSTimeParser.verify(ad));
      assertEquals(1709251198L, PrimaryTimeParser.getSecsSinceEpoch(ad));
      assertEquals("02/29/2024 23:59:58", PrimaryTimeParser.getDateStr(ad));

      TSIPPacket ab = packet(new int[] {0xab, 0, 0, 0, 0, 0, 0, 0, 18, 3, 58, 59, 23, 29, 2, 0x07, 0xe8});
      assertTrue(GPSTimeParser.verify(ab));
      assertFalse(PrimaryTimeParser.verify(ab));
      assertEquals(1709251198L, GPSTimeParser.getSecsSinceEpoch(ab));
      assertEquals("02/29/2024 23:59:58", GPSTimeParser.getDateStr(ab));
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }
}
