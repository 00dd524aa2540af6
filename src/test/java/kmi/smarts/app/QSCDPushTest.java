/*
 * Runs a SampleGenerator feeding QSCDPush, which sends UDP packets to the Python script
 * stubs/qscd_receiver.py. The script writes each packet it receives to qscd.txt as "OK " followed
 * by hex. The tests parse these lines back with QSCDPacket and check the station code, the window
 * peaks and PGA in gal, and the one-second spacing. The last test builds a packet in memory and
 * checks its byte offsets and CRC. crcMode is static, so each test sets it before it checks a CRC.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.QSCDPacket;
import kmi.tools.ByteUtil;

/** QSCDPush's packets caught by the receiver stand-in, and the packet layout. */
class QSCDPushTest
{
  /**
   * A new directory for each test, so each run has its own qscd.txt.
   */
  @TempDir
  Path tmp;

  /** Gal per count with the default full scale (2.5 V of 8388608 counts) and sensitivity 1.25. */
  static final double GAL = 2.5 / 8388608 / 1.25 * 981;

  @Test
  void sendsOnePacketPerGroupPerSecondWithValidCRC() throws Exception
  {
    // Picks a port in 20000..39999.
    int port = 20000 + new Random().nextInt(20000);
    Process receiver = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/qscd_receiver.py").toString(),
        "--port", "" + port, "--out", tmp.resolve("qscd.txt").toString(), "--q330crc")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("receiver.out").toFile()).start();
    // Group 2 fills only its third slot, with HNX at location 10. Every channel gets the same 1 Hz
    // sine of 1000 counts, about 0.234 gal at GAL ≈ 2.339e-4 gal per count.
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=4", "dig1.ch1.Id=HNZ", "dig1.ch2.Id=HNN",
            "dig1.ch3.Id=HNE", "dig1.ch4.Id=HNX", "dig1.ch4.LocationCode=10")
        .cfg("layout.cfg", "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=QSCDPush", "Name=QSCDPush", "SubscribesTo=Gen_Output")
        .cfg("modules/Gen.cfg", "DigitizerId=dig1", "SPS=20", "FreqHz=1", "Peak=1000", "RTCStartTime=true")
        .cfg("modules/QSCDPush.cfg", "ChannelGroup1=HNE, HNN, HNZ", "ChannelGroup2=,,HNX", "Host=127.0.0.1",
            "UDPPort=" + port, "Window=2", "SPS=20", "CRCMode=true").start())
    {
      // At one packet per group each second, six lines make three seconds.
      run.waitFor("packets of three seconds", 40, () -> run.read("qscd.txt").split("\n").length >= 6);
    }
    finally
    {
      receiver.destroy();
    }
    List<String> lines = Files.readAllLines(tmp.resolve("qscd.txt"));
    // Matches CRCMode=true in QSCDPush.cfg.
    QSCDPacket.crcMode(true);
    List<Integer> times = new ArrayList<>();
    for (String line : lines)
    {
      assertTrue(line.startsWith("OK "), line);
      QSCDPacket p = new QSCDPacket(HexFormat.of().parseHex(line.substring(3)));
      assertTrue(p.checkCRC());
      // NetworkId KX and SMARTSId TEST, joined and cut to the five-character station field.
      assertEquals("KXTES", p.getStationCode());
      // Location 10 marks the packet of group 2.
      boolean second = p.getLocationCode().equals("10");
      // The third slot is up-down, so both groups peak at ±1000 counts there.
      assertEquals(1000 * GAL, p.getUDWinMax(), 1e-6);
      assertEquals(-1000 * GAL, p.getUDWinMin(), 1e-6);
      assertEquals(second ? 0 : 1000 * GAL, p.getEWWinMax(), 1e-6);
      // Group 1's two horizontals peak together at 1000 counts, giving √(1000² + 1000²) ≈ 1414
      // counts. Group 2 has no horizontal channels, so it shows 0.
      assertEquals(second ? 0 : Math.sqrt(2) * 1000 * GAL, p.getHorizontalPGA(), 1e-5);
      if (!second)
        times.add(p.getTime());
    }
    // Only group 1's times are collected, so their count is half the lines.
    assertEquals(lines.size() / 2, times.size(), "one packet of each group");
    for (int i = 1; i < times.size(); i++)
      assertEquals(times.get(i - 1) + 1, times.get(i), "one packet per group each second");
  }

  @Test
  void scalesEachAxisByItsOwnSensitivity() throws Exception
  {
    int port = 20000 + new Random().nextInt(20000);
    Process receiver = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/qscd_receiver.py").toString(),
        "--port", "" + port, "--out", tmp.resolve("qscd.txt").toString(), "--q330crc")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("receiver.out").toFile()).start();
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.ch1.Id=HNZ", "dig1.ch2.Id=HNN",
            "dig1.ch3.Id=HNE", "dig1.ch1.Sensitivity=2.5")
        .cfg("layout.cfg", "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=QSCDPush", "Name=QSCDPush", "SubscribesTo=Gen_Output")
        .cfg("modules/Gen.cfg", "DigitizerId=dig1", "SPS=20", "FreqHz=1", "Peak=1000", "RTCStartTime=true")
        .cfg("modules/QSCDPush.cfg", "ChannelGroup1=HNE, HNN, HNZ", "Host=127.0.0.1", "UDPPort=" + port,
            "Window=2", "SPS=20", "CRCMode=true").start())
    {
      run.waitFor("a packet", 40, () -> run.read("qscd.txt").startsWith("OK "));
    }
    finally
    {
      receiver.destroy();
    }
    QSCDPacket.crcMode(true);
    QSCDPacket p = new QSCDPacket(HexFormat.of().parseHex(Files.readAllLines(tmp.resolve("qscd.txt")).get(0).substring(3)));
    assertEquals(1000 * GAL, p.getEWWinMax(), 1e-6);
    // HNZ's sensitivity of 2.5 is twice the default 1.25, so its up-down peak comes out at half
    // the gal of the east-west one.
    assertEquals(1000 * GAL / 2, p.getUDWinMax(), 1e-6, "UD by its own sensitivity of 2.5");
  }

  @Test
  void packetLayoutAndCRC()
  {
    // Station "ABCDEFG" keeps only "ABCDE" in bytes 7–11. The time goes at 12, the up-down max as
    // a float at 20, channel code 1 at 116 and the location at 118–119.
    QSCDPacket p = new QSCDPacket();
    p.setTime(0x01020304);
    p.setStationCode("ABCDEFG");
    p.setLocationCode("10");
    p.setUDWinMax(1.5);
    p.setChannelCode1(0x32);
    // In this mode the int at offset 0 is the standard CRC32 of the 116 bytes from offset 4 to the
    // end.
    QSCDPacket.crcMode(false);
    p.setCRC();
    byte[] b = p.getPkt();
    assertEquals(120, QSCDPacket.getPktSize());
    assertEquals("ABCDE", new String(b, 7, 5));
    assertEquals(0x01020304, ByteUtil.toInt4(b, 12));
    assertEquals(1.5f, ByteUtil.toFloat4(b, 20));
    assertEquals(0x32, b[116]);
    assertEquals("10", new String(b, 118, 2));
    CRC32 crc = new CRC32();
    crc.update(b, 4, 116);
    assertEquals((int) crc.getValue(), ByteUtil.toInt4(b, 0));
    assertTrue(p.checkCRC());
    // The stored value fails under the other mode, so the two modes compute different CRCs.
    QSCDPacket.crcMode(true);
    assertFalse(p.checkCRC(), "the other CRC");
    p.setCRC();
    // Changing a single byte must make a packet built from b fail its check.
    b[50]++;
    assertFalse(new QSCDPacket(b).checkCRC());
  }
}
