package kmi.mzd24;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.tools.GenComp;
import kmi.tools.Misc;
import kmi.trimble.TSIPPacket;

/**
 * The MZD24 line packet and the decompression of the one-second data it carries; the rule by which
 * a manifold takes a GPS time for its units.
 */
class MZD24RulesTest
{
  static final int[] SAMPLES = {5, -3, 1000, -99000, 2000000000};
  /** SAMPLES as differences coded in 1, 1, 2, 3 and 5 bytes. */
  static final byte[] BLOCK = {0x05, 0x78, (byte)0x83, (byte)0xEB, (byte)0xDE, 0x79, 0x60, (byte)0xE0, 0x77, 0x37, 0x16, (byte)0xB8};

  @Test
  void dataPacketDecodesThroughGenComp() throws IOException
  {
    byte[] data = new byte[16 + BLOCK.length];
    MZD24Pkt.putInt(data, 0, 1700000000);
    MZD24Pkt.putInt(data, 8, 16 + 2);
    MZD24Pkt.putInt(data, 12, 16 + 4);
    System.arraycopy(BLOCK, 0, data, 16, BLOCK.length);
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    line.write(new byte[] {0x13, (byte)0xAA, 0x00});                     // noise before the sync
    new MZD24Pkt(MZD24Digitizer.CMD_DATA | MZD24Digitizer.REPLY, 1002, data).send(line);

    MZD24Pkt pkt = MZD24Pkt.read(new ByteArrayInputStream(line.toByteArray()));
    assertEquals(1002, pkt.getSerialNo());
    assertEquals(data.length, pkt.getDataLen());
    assertEquals(1700000000, pkt.getDataInt(0));

    GenComp comp = new GenComp();
    int[] out = comp.getDecompBuf();
    assertEquals(5, comp.decompress(pkt.getPktBuf(), MZD24Pkt.HDR_LEN + 16, BLOCK.length));
    assertArrayEquals(SAMPLES, java.util.Arrays.copyOf(out, 5));
    // the third block alone (from offset 12's start): its first difference counts from 0
    assertEquals(2, comp.decompress(pkt.getPktBuf(), MZD24Pkt.HDR_LEN + pkt.getDataInt(12), BLOCK.length - 4));
    assertArrayEquals(new int[] {-100000, 1999999000}, java.util.Arrays.copyOf(out, 2));
    // a block that ends inside a code
    assertEquals(-1, comp.decompress(BLOCK, 0, 3));
  }

  @Test
  void badCrcThrowsAndSilenceIsNull() throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    new MZD24Pkt(MZD24Digitizer.CMD_SELFTEST, 7, null).send(line);
    byte[] bytes = line.toByteArray();
    bytes[4] ^= 1;
    assertThrows(IOException.class, () -> MZD24Pkt.read(new ByteArrayInputStream(bytes)));
    assertNull(MZD24Pkt.read(new ByteArrayInputStream(new byte[] {(byte)0xAA, 0x55, 1})));
  }

  /** A 0x8F-AD time packet as the GPS manager hands it on, received now. */
  static TSIPPacket timePacket() throws IOException
  {
    byte[] data = new byte[22];
    data[0] = (byte)0xAD;
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    new TSIPPacket(0x8F, data).send(line);
    TSIPPacket pkt = new TSIPPacket();
    pkt.fill(new ByteArrayInputStream(line.toByteArray()));
    return pkt;
  }

  /**
   * A GPS time is taken only when the phase of this machine's clock stays within 100 ms of the
   * mean of the last five tries (so never on the first five; also across the second's edge) and
   * the packet is under 300 ms old.
   */
  @Test
  void gpsTimeNeedsASteadyPhaseAndAFreshPacket(@TempDir Path tmp) throws Exception
  {
    Path end0 = tmp.resolve("rs485_0");
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + tmp.resolve("rs485_1")).start();
    try
    {
      for (int i = 0; i < 50 && !Files.exists(end0); i++)
        Thread.sleep(100);
      System.setProperty("gnu.io.rxtx.SerialPorts", end0.toString());
      MZD24IOManifold m = new MZD24IOManifold(end0.toString(), 115200, 100, 1, new Vector());
      Misc.sleep(1200 - System.currentTimeMillis() % 1000);   // away from the second's edge

      for (int i = 0; i < 5; i++)
        assertFalse(m.setGPSPacketTime(0, timePacket()));
      assertTrue(m.setGPSPacketTime(0, timePacket()));
      TSIPPacket old = timePacket();
      Misc.sleep(1000);
      assertFalse(m.setGPSPacketTime(0, old));
      Misc.sleep(300);
      assertFalse(m.setGPSPacketTime(0, timePacket()));
      assertFalse(m.setGPSPacketTime(0, null));
      // a phase that is steady across the second's edge: 990, 10, 990, 10, 990, then 10
      Misc.sleep(1990 - System.currentTimeMillis() % 1000);
      for (int i = 0; i < 5; i++)
      {
        m.setGPSPacketTime(0, timePacket());
        Misc.sleep(i % 2 == 0 ? 1020 : 980);
      }
      assertTrue(m.setGPSPacketTime(0, timePacket()));
    }
    finally
    {
      socat.destroy();
      socat.waitFor();
      System.clearProperty("gnu.io.rxtx.SerialPorts");
    }
  }
}
