package kmi.trimble;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ATGIOManager and CopernicusIOManager driven as their mains drive them, against
 * stubs/tsip_gps.py over socat pty pairs, and on a pty with nothing answering. All four managers
 * start together, so the class takes about as long as one manager needs to trust the time.
 */
class GPSManagersTest
{
  static List<Process> _procs = new ArrayList<Process>();
  static TSIPIOManager _atg, _cop, _atgSilent, _copSilent;
  static long _started;
  static Path _dir;

  /** A socat pty pair in dir: returns the program's end (name…_0); name…_1 is the device's end. */
  static String ptyPair(Path dir, String name) throws Exception
  {
    // gnu.io locks a port by its file name, so the names hold this process's id; it fails on
    // long paths, so they are short.
    name += ProcessHandle.current().pid();
    Path end0 = dir.resolve(name + "_0"), end1 = dir.resolve(name + "_1");
    _procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + end1).inheritIO().start());
    for (int i = 0; i < 50 && !(Files.exists(end0) && Files.exists(end1)); i++) Thread.sleep(100);
    String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
    System.setProperty("gnu.io.rxtx.SerialPorts", (ports == null ? "" : ports + java.io.File.pathSeparator) + end0);
    return end0.toString();
  }

  static String gps(Path dir, String name, String model) throws Exception
  {
    String port = ptyPair(dir, name);
    _procs.add(new ProcessBuilder("python3", "stubs/tsip_gps.py", port.replaceAll("_0$", "_1"), model).inheritIO().start());
    return port;
  }

  @BeforeAll
  static void start() throws Exception
  {
    Path dir = _dir = Files.createTempDirectory("gps");
    _started = System.currentTimeMillis();
    _atg = new ATGIOManager(gps(dir, "a", "atg"));
    _cop = new CopernicusIOManager(gps(dir, "c", "copernicus"));
    _atgSilent = new ATGIOManager(ptyPair(dir, "as"));
    _copSilent = new CopernicusIOManager(ptyPair(dir, "cs"));
    for (TSIPIOManager m : new TSIPIOManager[] {_atg, _cop, _atgSilent, _copSilent}) m.gpsReportingOK(true);
  }

  @AfterAll
  static void stop() throws Exception
  {
    for (TSIPIOManager m : new TSIPIOManager[] {_atg, _cop, _atgSilent, _copSilent}) if (m != null) m.cleanup();
    for (Process p : _procs) p.destroy();
    for (Process p : _procs) p.waitFor();
    Files.delete(_dir);
    System.clearProperty("gnu.io.rxtx.SerialPorts");
  }

  /**
   * The main's loop until a trusted time packet and a queued packet of id want have come, or 40 s:
   * returns the time packet first, then the queued packets.
   */
  static List<TSIPPacket> mainLoop(TSIPIOManager m, int want) throws Exception
  {
    List<TSIPPacket> got = new ArrayList<TSIPPacket>();
    TSIPPacket time = null, pkt;
    long end = System.currentTimeMillis() + 40000;
    while (m.isAlive() && System.currentTimeMillis() < end && (time == null || got.stream().noneMatch(p -> p.getId() == want)))
    {
      if (time == null) time = m.getNextPPSTime(1200);
      else Thread.sleep(200);
      while ((pkt = m.getNextPkt(0)) != null) got.add(pkt);
    }
    assertNotNull(time, "no trusted time packet");
    got.add(0, time);
    return got;
  }

  @Test
  void atgConfiguresPrintsTimeAndReplies() throws Exception
  {
    List<TSIPPacket> got = mainLoop(_atg, 0x46);
    assertTrue(_atg.isGPSConfigured());
    assertEquals(System.currentTimeMillis() / 1000.0, PrimaryTimeParser.getSecsSinceEpoch(got.get(0)), 2.5);
    assertTrue(got.stream().anyMatch(p -> p.getId() == 0x46), "no reply to the periodic 0x26 request");
  }

  @Test
  void copernicusConfiguresPrintsTimeAndPassesRepliesOnce() throws Exception
  {
    List<TSIPPacket> got = mainLoop(_cop, 0x45);
    assertTrue(_cop.isGPSConfigured());
    assertEquals(System.currentTimeMillis() / 1000.0, GPSTimeParser.getSecsSinceEpoch(got.get(0)), 2.5);

    // A 0x8F reply is passed up as it is, with no empty packet behind it.
    _cop.send(new TSIPPacket(0x8e, new byte[] {0x4f}));
    Thread.sleep(1500);
    TSIPPacket pkt;
    got.clear();
    while ((pkt = _cop.getNextPkt(0)) != null) got.add(pkt);
    assertTrue(got.stream().anyMatch(p -> p.getId() == 0x8f && p.getSubCode() == 0x4f), got.toString());
    assertTrue(got.stream().noneMatch(p -> p.getId() == 0), got.toString());
  }

  @Test
  void nothingAnsweringGivesTheMainsNothingToPrint() throws Exception
  {
    Thread.sleep(Math.max(0, _started + 12000 - System.currentTimeMillis()));
    for (TSIPIOManager m : new TSIPIOManager[] {_atgSilent, _copSilent})
    {
      assertNull(m.getNextPPSTime(1200));
      assertEquals(0, m.pktsAvailable());
      assertFalse(m.isGPSConfigured());
    }
  }
}
