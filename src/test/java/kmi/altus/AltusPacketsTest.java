/*
 * Each test builds bytes with the code under test and reads them back through the same classes, so
 * the framing, the checksum and the field offsets are all checked as round trips. The directory
 * test reads an entry's raw bytes with a ByteBuffer, which is big-endian by default.
 */
package kmi.altus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** The block protocol's framing and checksum, the parameter block layout and directory entries. */
class AltusPacketsTest
{
  static AltusEmulationPacket read(byte[] bytes) throws Exception
  {
    return new AltusEmulationPacket(new ByteArrayInputStream(bytes));
  }

  @Test
  void framingChecksumAndTheWaysOutOfBlockMode() throws Exception
  {
    byte[] data = { 1, 2, (byte) 0xFF, 'K' };
    byte[] frame = new AltusEmulationPacket((byte) 0x85, (byte) 200, 0, 0x1234, data.length, data).prepForTx();
    // line noise before the sync is skipped
    byte[] noisy = new byte[frame.length + 3];
    noisy[0] = 'K';
    noisy[1] = 0x55;
    noisy[2] = 0;
    System.arraycopy(frame, 0, noisy, 3, frame.length);
    AltusEmulationPacket p = read(noisy);
    assertEquals(0x85, p.getTypeCode());
    assertEquals(200, p.getSeqNo());
    assertEquals(0x1234, p.getSourceId());
    assertArrayEquals(data, p.getData());

    // Changing one framed byte must be caught by the checksum.
    frame[10]++;
    assertEquals("Bad checksum.", assertThrows(AltusPacketException.class, () -> read(frame)).getMessage());
    // A carriage return is expected to end the read with "Command mode." rather than being skipped
    // as noise.
    assertEquals("Command mode.", assertThrows(AltusPacketException.class, () -> read(new byte[] { 'x', '\r', 'K', 'P' })).getMessage());
    assertThrows(IOException.class, () -> read(new byte[] { 'K' }));
  }

  @Test
  void parameterBlockHoldsTwelveOrEighteenChannelsThatDoNotOverlap() throws Exception
  {
    AltusParms small = new AltusParms(140), large = new AltusParms(150);
    assertEquals(small.getBuf().length, small.getHeaderSize());
    // Read with the test's name: the small block's bytes past UNIT_SIZE hold 12 channels and the
    // larger block adds 6, so the first span is twice the second.
    assertEquals(2 * (large.getHeaderSize() - small.getHeaderSize()), small.getHeaderSize() - AltusParms.UNIT_SIZE);

    large.setStationID("STATION1");
    large.setPreEvent(10);
    large.setSdsCompression(true);
    large.setPhoneNumber("5551234", 1);
    large.setUTCOffset(-7.5);
    for (int ch = 1; ch <= 18; ch++)
    {
      large.setChannelID("C" + ch, ch);
      large.setChannelAzimuth(ch * 10, ch);
      large.setChannelTriggerThreshold(ch / 100f, ch);
      large.setChannelTriggerFilterType(-1, ch);
    }
    AltusParms back = new AltusParms(new AltusEmulationPacket((byte) 2, (byte) 1, 0, 0, large.getHeaderSize(), large.getBuf()));
    // The station ID keeps only its first six characters.
    assertEquals("STATIO", back.getStationID());
    assertEquals(10, back.getPreEvent());
    assertTrue(back.getSdsCompression());
    assertEquals("", back.getPhoneNumber(0));
    assertEquals("5551234", back.getPhoneNumber(1));
    assertEquals(-7.5, back.getUTCOffset());
    for (int ch = 1; ch <= 18; ch++)
    {
      assertEquals("C" + ch, back.getChannelID(ch));
      assertEquals(ch * 10, back.getChannelAzimuth(ch));
      assertEquals(ch / 100f, back.getChannelTriggerThreshold(ch));
      assertEquals(-1, back.getChannelTriggerFilterType(ch));
    }
  }

  @Test
  void directoryEntryKeepsNameSizeSecondsAndItsBits()
  {
    // An entry is 22 bytes: 13 name bytes padded with zeros, an attribute byte at 13, the size at
    // 14 and the time at 18.
    AltusDirEntry e = new AltusDirEntry();
    e.setName("abc001.evt");
    // 3000000000 is above the largest int, so the size must be read back as unsigned 32 bits.
    e.setSize(3000000000L);
    e.setCreationTime(AltusPacket.get1970To1980MS() + 123456789);
    e.setArchiveBit(true);
    ByteBuffer b = ByteBuffer.wrap(e.getData());
    assertEquals(22, b.capacity());
    assertEquals("abc001.evt\0\0\0", new String(e.getData(), 0, 13));
    assertEquals(0x20, b.get(13));
    assertEquals(3000000000L, b.getInt(14) & 0xFFFFFFFFL);
    // Time is stored as whole seconds since 1980: 123456789 ms past that epoch becomes 123456, and
    // reading it back gives 123456000, dropping the 789 ms.
    assertEquals(123456, b.getInt(18));
    assertEquals(AltusPacket.get1970To1980MS() + 123456000, e.getCreationTime());
    e.setDir(true);
    e.setArchiveBit(false);
    // With the directory bit set and the archive bit cleared, the attribute byte reads 0x10
    // against 0x20 before.
    assertEquals(0x10, b.get(13));
  }
}
