/*
 * Runs the Q330FrontEnd module in a SMARTS runtime against the Python script stubs/q330.py, which
 * answers as the digitizer. The test then checks what reaches the text archiver, the runtime's
 * output and the script's own log. start writes the config files, launches the script on a random
 * base port, and then starts the runtime. The two ordered tests share that one run, so the
 * broadcast test works on the connection the acquisition test has already seen running. The third
 * test builds its own run with nothing answering on its port.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Q330FrontEnd against the Q330 stand-in stubs/q330.py: acquisition into a
 * text archiver with SOH channels and status, the broadcast commands, and a silent digitizer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Q330FrontEndTest
{
  /**
   * Shared by every test: the config, the archiver's files, q330.log and q330.out all live here.
   */
  @TempDir
  static Path tmp;

  static SMARTSRun run;

  static Process q330;

  static String[] hardware(int base)
  {
    // The digitizer q3_1 gets the base port, and the runtime's local ports start 100 above it so
    // the two ranges stay apart.
    return new String[] {"SMARTSId=TEST", "NetworkId=KX", "q3_1.Host=127.0.0.1", "q3_1.BasePort=" + base,
        "q3_1.SerialNo=0100000000000001", "q3_1.AuthCode=0000000000000000", "LocalBasePort=" + (base + 100)};
  }

  static int freeBase()
  {
    // Gives an even base in 20000..39998; for example, nextInt 5000 gives 30000.
    return 20000 + 2 * new Random().nextInt(10000);
  }

  @BeforeAll
  static void start() throws Exception
  {
    int base = freeBase();
    // Console is a TestBroadcaster that reads broadcast.txt for the second test. VCh1..3 set the
    // rates 100, 40 and 250 that the sps table in the first test expects.
    run = new SMARTSRun(tmp).cfg("hardware.cfg", hardware(base))
        .cfg("layout.cfg",
            "Type=Q330FrontEnd", "Name=Q330FrontEnd", "SubscribesTo=none", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=Q330FrontEnd_Output", "",
            "Type=TestBroadcaster", "Name=Console", "SubscribesTo=none")
        .cfg("modules/Q330FrontEnd.cfg", "DigitizerId=q3_1", "LocalHost=127.0.0.1", "ArchType=Q330S+",
            "VCh1=CH1,100", "VCh2=CH2,40", "VCh3=CH3,250", "Temperature=true", "VEP=true", "LCQ=true")
        .cfg("debug.cfg", "Q330FrontEnd=4");
    // The script uses the same base port and serial as hardware.cfg, and logs every command it
    // receives to q330.log.
    q330 = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/q330.py").toString(), "--base-port",
        "" + base, "--serial", "0100000000000001", "--log", tmp.resolve("q330.log").toString())
        .redirectErrorStream(true).redirectOutput(tmp.resolve("q330.out").toFile()).start();
    run.start();
  }

  @AfterAll
  static void stop()
  {
    run.close();
    q330.destroy();
  }

  /** The stand-in's wave form: input ch at time t in s. */
  static long wave(int ch, double t)
  {
    // Offset 100·ch plus a sine of amplitude 1000·ch at 0.1·ch Hz. For example, ch 2 at t = 1.25 s
    // gives 200 + 2000·sin(π/2) = 2200.
    return Math.round(100 * ch + 1000 * ch * Math.sin(2 * Math.PI * 0.1 * ch * t));
  }

  /** Archived blocks by channel: the header fields and samples of each. */
  static Map<Integer, List<Map.Entry<String[], List<Integer>>>> blocks() throws IOException
  {
    Map<Integer, List<Map.Entry<String[], List<Integer>>>> byCh = new LinkedHashMap<>();
    for (Path file : run.files("TextSampleArchiver_*.txt"))
      for (Map.Entry<String, List<Integer>> e : SMARTSRun.tsaBlocks(file).entrySet())
      {
        // The header fields split on "|": index 1 is the channel, 2 the rate and 3 the start time
        // in ms, as the first test reads them.
        String[] h = e.getKey().split("\\|");
        byCh.computeIfAbsent(Integer.parseInt(h[1]), k -> new ArrayList<>()).add(Map.entry(h, e.getValue()));
      }
    return byCh;
  }

  @Test
  @Order(1)
  void acquiresTheStandInsSamplesWithSOHChannelsAndStatus() throws Exception
  {
    // A failed read counts as not yet, so the wait simply polls again until channels 1–6 all have
    // blocks and channel 3 has three of them.
    run.waitFor("three seconds of channels 1-6", 60, () -> {
      try
      {
        Map<Integer, List<Map.Entry<String[], List<Integer>>>> b = blocks();
        return b.keySet().containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)) && b.get(3).size() >= 3;
      }
      catch (IOException e)
      {
        return false;
      }
    });
    // Indexed by channel number; slot 0 is unused.
    int[] sps = {0, 100, 40, 250};
    Map<Integer, List<Map.Entry<String[], List<Integer>>>> b = blocks();
    for (int ch = 1; ch <= 3; ch++)
      for (Map.Entry<String[], List<Integer>> block : b.get(ch))
      {
        assertEquals("" + sps[ch], block.getKey()[2]);
        assertEquals(sps[ch], block.getValue().size());
        double t = Long.parseLong(block.getKey()[3]) / 1000.0;
        // Each block holds exactly one second of samples and starts on a whole second.
        assertEquals(0, Long.parseLong(block.getKey()[3]) % 1000, "aligned to the second");
        // Sample k lies k/sps s after the block start; for channel 3 at 250 sps, sample 125 is at
        // t + 0.5 s. A tolerance of 1 count allows for rounding.
        for (int k = 0; k < sps[ch]; k++)
          assertEquals(wave(ch, t + (double) k / sps[ch]), block.getValue().get(k), 1, "ch" + ch + " sample " + k);
      }
    // Channels 4, 5 and 6 carry the SOH values named in the messages: temperature, input volts and
    // clock quality.
    assertTrue(b.get(4).get(0).getValue().get(0) >= 23, "temperature");
    assertEquals(12450, (int) b.get(5).get(0).getValue().get(0), "input volts in mV");
    assertEquals(100, (int) b.get(6).get(0).getValue().get(0), "clock quality of a locked clock");
    // Status lines appear later than the data, so wait for them before checking the calibration
    // counts.
    run.waitFor("status", 20, () -> run.out().contains("FrontEndStatus.ClockQ=100"));
    assertTrue(run.out().contains("FrontEndStatus.GroundedCalCounts2=6"), run.out());
    assertTrue(run.out().contains("FrontEndStatus.ReferenceCalCounts1=1000000"), run.out());
  }

  @Test
  @Order(2)
  void broadcastCommandsReachTheDigitizer() throws Exception
  {
    // Commands are only broadcast once the script has logged DT_OPEN.
    run.waitFor("the data flow", 60, () -> run.read("q330.log").contains("DT_OPEN"));
    Path commands = run.dir.resolve("broadcast.tmp");
    Files.write(commands, Arrays.asList("Q330GAIN 4", "SNSCAL 66 60",
        "Q330INPUTCTRL GROUNDEDPREAMP", "Q330PREAMPCONFIG HIGH", "Q330SSC 5", "Q330SYNCTOPCCLOCK", "Q330FLUSH",
        "Q330SAVETOEEPROM", "Q330RESYNC", "Q330REBOOT"));
    // The file is written under a temporary name and then moved, so the broadcaster never reads
    // half a list.
    Files.move(commands, run.dir.resolve("broadcast.txt"), StandardCopyOption.ATOMIC_MOVE);
    // REBOOT is the last command, so once it appears every earlier command has had its chance to
    // arrive.
    run.waitFor("the reboot", 60, () -> run.read("q330.log").contains("C1_CTRL REBOOT"));
    String log = run.read("q330.log");
    // Each expected entry is searched for from the previous match's start, so the log must show
    // them in the order they were broadcast.
    int at = 0;
    for (String expected : new String[] {"C1_SPGA gains=4,4,4,1,1,1 high=250", "C1_QCAL 66 60 255 0 0 0 0",
        "C1_SMUX 1", "C1_SPREAMP 2", "C1_SSC 0 5", "C1_SRTC offset=", "C1_CTRL FLUSH", "C1_CTRL SAVE",
        "C1_CTRL RESYNC", "C1_CTRL REBOOT"})
    {
      int found = log.indexOf(expected, at);
      assertTrue(found >= 0, expected + " after " + at + " in\n" + log);
      at = found;
    }
  }

  @Test
  void silentDigitizerGivesRetriesThenARestartThenOffLine(@TempDir Path dir) throws Exception
  {
    // Nothing is listening on this base port, so every command goes unanswered.
    try (SMARTSRun r = new SMARTSRun(dir).cfg("hardware.cfg", hardware(freeBase()))
        .cfg("layout.cfg", "Type=Q330FrontEnd", "Name=Q330FrontEnd", "SubscribesTo=none")
        .cfg("debug.cfg", "Q330FrontEnd=16").start())
    {
      // The runtime exits in order to restart after the failed retries.
      r.waitFor("the restart", 60, () -> !r.isRunning());
      assertTrue(r.out().contains("no answer to command 0x10, trying again"), r.out());
      assertTrue(r.out().contains("no answer to command 0x10 after 3 tries"), r.out());
      assertTrue(r.out().contains("Connection problem, restarting the system"), r.out());
      assertTrue(r.read("config/transient.cfg").contains("PastFailedLives=1"), r.read("config/transient.cfg"));

      // After CONNECTION_RETRIES failed lives the unit is taken off-line instead.
      r.cfg("transient.cfg", "Q330FrontEnd.PastFailedLives=6").cfg("modules/Q330FrontEnd.cfg", "ConnectionRecheck=0")
          .start();
      // With six past failed lives and no recheck, the unit goes off-line and the runtime stays
      // up.
      r.waitFor("the unit off-line", 30, () -> r.out().contains("Not responding, unit taken off-line"));
      assertTrue(r.isRunning());
    }
  }
}
