/*
 * Runs the runtime from EventRecordingTest.driftEventRun with an AltusEvtArchiver writing EVT
 * files to events/ and an AltusTCPEmulator serving them on a free TCP port. The script
 * stubs/altus_host.py drives it in command mode and in block mode. Tests run by @Order: the
 * order-0 tests create and remove their own files in events/, so the keyboard trigger at order 2
 * leaves exactly one EVT file, which order 3 downloads and summarizes. The static link is the
 * address the script connects to; the last test repoints it to a pseudo-terminal. The serial
 * runtime starts through main, so gnu.io learns the emulator's port.
 */
package kmi.smarts.app;

import static kmi.smarts.app.EventRecordingTest.expected;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy recorder emulation over TCP, in the layout of EventRecordingTest with two
 * sines (channel 5: 1 Hz, channel 6: 2 Hz) and a drift level that never triggers: keyboard events
 * are recorded as EVT files under events/, which an AltusTCPEmulator serves; the host-program
 * stand-in stubs/altus_host.py plays the terminal user (command mode) and the host program (block
 * mode, real-time stream). Beside it, a CGS unit's emulation on a socat pseudo-terminal.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AltusEmulationTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static String link;

  @BeforeAll
  static void startTheRuntime() throws Exception
  {
    // Binding port 0 picks a free port; the socket is closed again so the emulator can take the
    // port from Altus.cfg.
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    link = "127.0.0.1:" + port;
    // The 1 Hz sine peaks at 500, below DriftLevel1=1000, so only the keyboard and block-mode
    // triggers record events.
    run = EventRecordingTest.driftEventRun(tmp,
            "Type=AltusEvtArchiver", "Name=EVT", "SubscribesTo=EventRecorder_Output", "",
            "Type=AltusTCPEmulator", "Name=Altus", "SubscribesTo=DI_Output")
        .cfg("modules/SG5.cfg", "ChannelNumber=5", "DigitizerId=Sta1", "Mode=0", "SPS=100", "FreqHz=1", "Peak=500")
        .cfg("modules/DriftTrigger.cfg", "DriftLevel1=1000", "TriggerHoldOff=0")
        .cfg("modules/EVT.cfg", "OutputDir=./events/")
        .cfg("modules/Altus.cfg", "TCPPort=" + port, "EventDir=./events/", "Buffer=10");
    // Appended to the hardware.cfg and smarts.cfg that driftEventRun already wrote.
    Files.write(run.dir.resolve("config/hardware.cfg"), List.of("dig1.Name=ST1", "Rock=true"),
        java.nio.file.StandardOpenOption.APPEND);
    Files.write(run.dir.resolve("config/smarts.cfg"), List.of("AltusEVTStyle=true"),
        java.nio.file.StandardOpenOption.APPEND);
    Files.createDirectories(run.dir.resolve("events"));
    run.start(EventRecordingTest.class.getName());
    // The emulator is used only once the runtime reports its pre-event buffer ready.
    run.waitFor("the data", 60, () -> run.out().contains("Pre-Event buffer ready"));
  }

  /** Runs the runtime with gnu.io told of the serial emulator's port. */
  public static void main(String[] args) throws Exception
  {
    // Read from the working directory of the serial run, whose Altus.cfg names the
    // pseudo-terminal.
    kmi.tools.ConfigFile cfg = new kmi.tools.ConfigFile("config/modules/Altus.cfg");
    cfg.read();
    // Set before SMARTSApp.main so gnu.io includes that path among its serial ports.
    System.setProperty("gnu.io.rxtx.SerialPorts", cfg.getValue("PortName"));
    SMARTSApp.main(args);
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  /** The EVT files of events/ (downloaded ones named without their leading "_"), sorted. */
  static List<String> evtFiles()
  {
    List<String> names = new ArrayList<>();
    // A downloaded file gains a leading "_", which is stripped so a name stays the same before and
    // after download.
    for (String name : run.dir.resolve("events").toFile().list((d, n) -> n.endsWith(".evt")))
      names.add(name.replaceFirst("^_", ""));
    // Natural order, so get(0) is stable.
    names.sort(null);
    return names;
  }

  /** Runs the host-program stand-in on the emulator's port with the requests; its output. */
  static String host(String... requests) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of("python3", SMARTSRun.ROOT.resolve("stubs/altus_host.py").toString(), link));
    cmd.addAll(List.of(requests));
    // Runs in run.dir so the script's relative output files, such as got.evt, land there.
    Process p = new ProcessBuilder(cmd).directory(run.dir.toFile()).redirectErrorStream(true).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "host stand-in hangs");
    String out = new String(p.getInputStream().readAllBytes());
    // A nonzero exit fails the test and shows the runtime's output alongside.
    assertEquals(0, p.exitValue(), out + "\nruntime printed:\n" + run.out());
    return out;
  }

  @Test
  @Order(2)
  void commandModeAnswersAtThePromptAndTriggersFromTheKeyboard() throws Exception
  {
    // Three backslashes at the prompt act as a keyboard trigger, and Q ends the session.
    assertTrue(host("cmd", "\\\\\\", "cmd", "Q").equals("\\\\\\\nKeyboard trigger\nQ\nGoodbye\n"));
    run.waitFor("the keyboard event's EVT file", 60, () -> evtFiles().size() == 1);
    String evt = evtFiles().get(0);
    String out = host("cmd", "DIR", "cmd", "STATUS", "cmd", "TIME", "cmd", "VERSION", "cmd", "HELP",
        "cmd", "DIR *.EVT", "cmd", "FROB", "cmd", "Q");
    // DIR lists the one EVT file with its size, the archive attribute A and a total line.
    assertTrue(out.matches("(?s)DIR\n" + Pattern.quote(evt) + " +\\d+ A .*1 file\\(s\\) \\d+ bytes\n.*"), out);
    assertTrue(out.contains("Station:     TEST\nSerial:"), out);
    assertTrue(out.matches("(?s).*TIME\nTime: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d GMT\n.*"), out);
    assertTrue(out.contains("VERSION\nSW: 3."), out);
    assertTrue(out.contains("HELP\nALARM - Alarm output\n") && out.contains("\nWINDOW - Live status window\n"), out);
    assertTrue(out.contains("DIR *.EVT\n" + evt + " "), out);
    assertTrue(out.contains("FROB\nUnknown command or invalid parameter list\n"), out);
    assertTrue(out.endsWith("Q\nGoodbye\n"), out);
  }

  @Test
  @Order(3)
  void blockModeServesStatusFilesSummaryTimeAndTriggers() throws Exception
  {
    String evt = evtFiles().get(0);
    byte[] bytes = Files.readAllBytes(run.dir.resolve("events").resolve(evt));
    String out = host("block", "params", "status", "extstatus", "dir", ".", "get", evt, "got.evt", "dir", ".",
        "summary", evt, "settime", "1000000000", "trigger");
    assertTrue(out.matches("(?s)block mode\nparams size \\d+ instrument 30 .* station TEST pre 10 post 5 .* sps 100\n.*"), out);
    assertTrue(out.matches("(?s).*\nstatus time 19\\d\\d-.* events 1 station TEST .* triggered 0 acquiring 1 .*"), out);
    assertTrue(out.contains("\nextstatus temperature "), out);
    // listed with its archive bit, which the download clears
    assertTrue(out.contains("\nentry " + evt + " ") && out.contains(" " + bytes.length + " -A\n"), out);
    assertTrue(out.contains("\ngot " + evt + " " + bytes.length + " bytes\n"), out);
    assertArrayEquals(bytes, Files.readAllBytes(run.dir.resolve("got.evt")));
    // Downloading clears the bit and renames the file with a leading "_".
    assertTrue(out.contains(" " + bytes.length + " --\n") && Files.exists(run.dir.resolve("events/_" + evt)), out);
    // The scan count is kept so command-mode SUM can be compared against it.
    Matcher m = Pattern.compile("summary channels 2 bits 24 sps 100 scans (\\d+) start 1970-01-01 ").matcher(out);
    assertTrue(m.find(), out);
    // command mode finds the downloaded file under its listed name
    String sum = host("cmd", "SUM " + evt, "cmd", "Q");
    // SUM under the listed name still finds the renamed file.
    assertTrue(sum.contains("\nSPS: 100  Scans: " + m.group(1) + "  Channels: 2\n"), sum);
    // The acks for settime and trigger, in request order, both with status 1.
    assertTrue(out.contains("\nack 26 status 1\nack 24 status 1\n"), out);
    // settime must reach the system as a date call followed by reboot, both logged in
    // stubcalls.txt.
    assertTrue(run.read("stubcalls.txt").contains("date 090901462011.40\nreboot"), run.read("stubcalls.txt"));
    long end = System.currentTimeMillis() + 30000;
    // Polls for up to 30 s until status reports the trigger as active.
    while (!host("block", "status").contains(" triggered 1 ") && System.currentTimeMillis() < end)
      Thread.sleep(500);
    String detrigger = host("block", "detrigger", "trigger");
    // After detrigger (ack 25, status 1), a new trigger gets ack 24 with status 0.
    assertTrue(detrigger.contains("ack 25 status 1\nack 24 status 0\n"), detrigger);
  }

  @Test
  @Order(1)
  void realTimeStreamCarriesTheGeneratedSamplesUntilStopped() throws Exception
  {
    // Requests the real-time stream and stops it after three.
    String out = host("block", "sds", "3");
    Matcher m = Pattern.compile("sds record \\d+ channel (\\d) start 1970-01-01 00:(\\d\\d):(\\d\\d)\\.000 sps 100 samples (.*)")
        .matcher(out);
    int[] records = new int[2];
    while (m.find())
    {
      // channel 0 is Sta1's channel 5 (1 Hz), channel 1 its channel 6 (2 Hz), in every record
      int channel = Integer.parseInt(m.group(1));
      records[channel]++;
      // The sample index since the epoch at 100 sps: a start of 00:01:05 gives (60 + 5) × 100 =
      // 6500.
      long first = (Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 100L;
      String[] samples = m.group(4).split(" ");
      assertEquals(100, samples.length);
      for (int i = 0; i < 100; i++)
        assertEquals(channel == 1 ? expected(6, first + i) : (int) Math.round(500 * Math.sin(2 * Math.PI * (first + i) / 100)),
            Integer.parseInt(samples[i]), m.group());
    }
    // Both channels must appear in at least two records.
    assertTrue(records[0] >= 2 && records[1] >= 2, out);
    // The stream is opened and stopped with ack 32, and no records may follow the stop.
    assertTrue(out.startsWith("block mode\nack 32 status 1\n") && out.endsWith("ack 32 status 1\nsds records after stop 0\n"), out);
  }

  /** A file of whole blocks that is no EVT file: its download clears its archive bit, its summary is refused. */
  @Test
  @Order(0)
  void blockModeEndsAFileOfWholeBlocksAndRefusesTheSummaryOfANonEvent() throws Exception
  {
    Path blk = run.dir.resolve("events/blk.evt");
    // 8192 zero bytes: whole blocks with no EVT header.
    Files.write(blk, new byte[8192]);
    try
    {
      String out = host("block", "get", "blk.evt", "blk.got", "summary", "blk.evt");
      // The download succeeds, but the summary of a non-event is refused with ack 27, status 0.
      assertTrue(out.contains("\ngot blk.evt 8192 bytes\nack 27 status 0\n"), out);
      assertTrue(Files.exists(run.dir.resolve("events/_blk.evt")), out);
    }
    finally
    {
      // Removed again so that events/ holds only the keyboard event for the later tests.
      Files.deleteIfExists(blk);
      Files.deleteIfExists(run.dir.resolve("events/_blk.evt"));
    }
  }

  /** DELETE of a directory asks before it deletes the files in it. */
  @Test
  @Order(0)
  void deleteOfADirectoryAsksFirst() throws Exception
  {
    Path sub = Files.createDirectories(run.dir.resolve("events/sub"));
    Files.write(sub.resolve("a.evt"), new byte[1]);
    // A raw socket on the emulator's port, without the script, so the prompt can be answered by
    // hand.
    try (Socket s = new Socket("127.0.0.1", Integer.parseInt(link.split(":")[1])))
    {
      // A 20 s timeout makes a missing prompt fail the test instead of hanging.
      s.setSoTimeout(20000);
      s.getOutputStream().write("\rDELETE sub\r".getBytes());
      StringBuilder seen = new StringBuilder();
      // Reads one character at a time until the confirmation prompt or the end of the stream.
      for (int c; !seen.toString().endsWith("(Y/N)? ") && (c = s.getInputStream().read()) >= 0;)
        seen.append((char) c);
      assertTrue(seen.toString().endsWith("Delete 1 file(s) (Y/N)? "), seen.toString());
      // Answers N, then Q; readAllBytes drains until the emulator closes the connection.
      s.getOutputStream().write("N\rQ\r".getBytes());
      s.getInputStream().readAllBytes();
      assertTrue(Files.exists(sub.resolve("a.evt")));
    }
    finally
    {
      Files.deleteIfExists(sub.resolve("a.evt"));
      Files.deleteIfExists(sub);
    }
  }

  @Test
  @Order(4)
  void serialLinkOfACGSUnit() throws Exception
  {
    // socat joins link paths 0 and 1 as a connected pair of pseudo-terminals; the runtime opens 0
    // and the script opens 1.
    String tty = "/tmp/altus" + ProcessHandle.current().pid() + "_";   // gnu.io wants short paths
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty + 0, "pty,raw,echo=0,link=" + tty + 1).start();
    try (SMARTSRun serial = new SMARTSRun(tmp.resolve("serial")))
    {
      serial.cfg("layout.cfg", "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
              "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=SampleGenerator_Output", "",
              "Type=CGSAltusRS232Emulator", "Name=Altus", "SubscribesTo=DataIntegrator_Output")
          .cfg("modules/Altus.cfg", "PortName=" + tty + 0, "BaudRate=115200", "EventDir=./", "Buffer=5");
      Files.write(serial.dir.resolve("config/hardware.cfg"), List.of("dig1.Name=ST1"), java.nio.file.StandardOpenOption.APPEND);
      // Started through main, which reads PortName from this run's Altus.cfg.
      serial.start(AltusEmulationTest.class.getName());
      serial.waitFor("the data", 60, () -> serial.out().contains("Pre-Event buffer ready"));
      // The script now gets a device path instead of host:port.
      link = tty + 1;
      String out = host("cmd", "SUCCESS", "block", "status", "sds", "2", "command", "cmd", "Q");
      // Command, block and command mode in one session, with at least three stream records on
      // channels 0 to 2.
      assertTrue(out.matches("(?s)SUCCESS\nblock mode\nstatus time .* station TEST .*\nack 32 status 1\n"
          + "(sds record \\d+ channel [0-2] .*\n){3,}ack 32 status 1\nsds records after stop 0\ncommand mode\nQ\nGoodbye\n\n"), out);
    }
    finally
    {
      // Waiting for socat makes sure the pseudo-terminal links are gone before the run ends.
      socat.destroy();
      socat.waitFor();
    }
  }
}
