package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.nio.file.Path;

import kmi.smarts.lib.SMARTSData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data links as the runtime joins them: TCP telemetry, the telemetry tee, the
 * ring-buffer server and its front end, the SeedLink mirror.
 */
class DataLinksTest
{
  /**
   * This is an instance field, so JUnit gives each test method a new directory; each test hands it
   * to its SMARTSRun.
   */
  @TempDir
  Path tmp;

  /**
   * Tries to connect every 200 ms until the port accepts or `seconds` have passed, so a test can
   * connect while the runtime is still starting its modules. The returned socket has a 15 s read
   * timeout, so a link that goes silent fails the test instead of hanging it.
   */
  static Socket connect(int port, long seconds) throws Exception
  {
    long end = System.currentTimeMillis() + seconds * 1000;
    while (true)
    {
      try
      {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(15000);
        return s;
      }
      catch (java.io.IOException e)
      {
        // The deadline is checked only after a failed attempt, so even with seconds 0 one attempt
        // is made. The IOException rethrown is the real failure of the last attempt.
        if (System.currentTimeMillis() > end)
          throw e;
        Thread.sleep(200);
      }
    }
  }

  /** The shipped generator (1 Hz sine, peak 10000, 100 sps) into SimpleTCPTelemetry. */
  SMARTSRun generatorInto(String type, String... moduleCfg) throws Exception
  {
    // The generator listens on its own Enable topic and publishes to SampleGenerator_Output, which
    // the module under test subscribes to. moduleCfg becomes that module's config file, named
    // after its type. The run comes back unstarted, so the caller starts it.
    return new SMARTSRun(tmp)
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
            "Type=" + type, "Name=" + type, "SubscribesTo=SampleGenerator_Output")
        .cfg("modules/" + type + ".cfg", moduleCfg);
  }

  /** Each block goes out as its text line; a second client replaces the first. */
  @Test
  void simpleTcpTelemetryStreamsLinesToTheNewestClient() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = generatorInto("SimpleTCPTelemetry", "TCPPort=" + port).start();
        Socket first = connect(port, 30))
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
      String line = in.readLine();
      // Fields are split on single spaces: channel name, start time in milliseconds, a third
      // field, then the samples.
      String[] f = line.split(" ");
      assertTrue(f[0].matches("KX_TEST_HN[ZNE]"), line);
      // Blocks start on whole seconds.
      assertEquals(0, Long.parseLong(f[1]) % 1000, line);
      // 3 leading fields plus one second of samples at 100 sps.
      assertEquals(3 + 100, f.length, line);
      // With the block starting at phase zero, sample 10 of a 1 Hz sine at 100 sps is
      // 10000·sin(0.2π), which rounds to 5878.
      assertEquals(Math.round(10000 * Math.sin(2 * Math.PI * 10 / 100)), Long.parseLong(f[3 + 10]), line);
      try (Socket second = connect(port, 5))
      {
        BufferedReader in2 = new BufferedReader(new InputStreamReader(second.getInputStream()));
        // The newest client gets lines as well.
        assertTrue(in2.readLine().startsWith("KX_TEST_HN"));
        String rest;
        // Reading the first stream to its end shows the module closed it when the second client
        // came. If it stayed open, the 15 s read timeout would throw here instead.
        do
          rest = in.readLine();
        while (rest != null);
        assertNull(rest);
      }
    }
  }

  /** Greets, stays paused until resume, sends only the channels of setdigchan, ends on exit. */
  @Test
  void telemetryTeeStreamsSelectedChannelsAfterResume() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = generatorInto("TelemetryTee", "TCPPort=" + port).start();
        Socket s = connect(port, 30))
    {
      // The greeting is text, but the records that follow are binary SMARTSData, read straight
      // from this stream.
      DataInputStream in = new DataInputStream(s.getInputStream());
      String greeting = "";
      // Reads byte by byte so nothing past the newline is taken from the stream. A buffering
      // reader could swallow the start of the first record.
      for (int c; (c = in.read()) != '\n'; )
        greeting += (char) c;
      assertTrue(greeting.startsWith("TEST "), greeting);
      // Selects channel 2 of digitizer dig1 before resuming.
      s.getOutputStream().write("setdigchan dig1.ch2\n".getBytes());
      Thread.sleep(1500);
      // At 100 sps a running tee would have sent a one-second block within 1.5 s, so an empty
      // stream shows it is still paused.
      assertEquals(0, in.available());
      s.getOutputStream().write("resume\n".getBytes());
      // The first record after resume is the selected channel, holding one second of 100 samples.
      SMARTSData sd = SMARTSData.read(in);
      assertEquals(2, sd.getChNumber());
      assertEquals(100, sd.getNSamples());
      s.getOutputStream().write("exit\n".getBytes());
      try
      {
        // Records already in flight after exit must still be channel 2. The loop ends only when
        // the stream ends or the socket is reset, and both count as success.
        while (true)
          assertEquals(2, SMARTSData.read(in).getChNumber());
      }
      catch (EOFException | java.net.SocketException e)
      {
        // closed by exit
      }
    }
  }

  /** The text mode that a web viewer asks for ends with its connection: the next client gets records. */
  @Test
  void telemetryTeeTextModeEndsWithItsClient() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = generatorInto("TelemetryTee", "TCPPort=" + port).start())
    {
      try (Socket web = connect(port, 30))
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(web.getInputStream()));
        // Skips the greeting line.
        in.readLine();
        // setjswfv puts this connection into text mode; the three commands go in one write.
        web.getOutputStream().write("setjswfv\nsetdigchan dig1.ch2\nresume\n".getBytes());
        String line = in.readLine();
        // In text mode a block comes as a comma-separated line headed by the channel and 100.
        assertTrue(line.startsWith("dig1.ch2,100,"), line);
      }
      // Opened only after the text-mode client has closed.
      try (Socket s = connect(port, 5))
      {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (in.read() != '\n')
          ;
        s.getOutputStream().write("setdigchan dig1.ch2\nresume\n".getBytes());
        // text read as a record would take no end
        SMARTSData sd = assertTimeoutPreemptively(java.time.Duration.ofSeconds(15), () -> SMARTSData.read(in));
        // A binary record comes back, so text mode ended with the connection that set it.
        assertEquals(2, sd.getChNumber());
        assertEquals(100, sd.getNSamples());
      }
    }
  }

  /** Writes a file per channel of the SeedLink stand-in's records, with their samples. */
  @Test
  void seedLinkMirrorWritesTheRecordsOfEachChannel() throws Exception
  {
    int port = ConsoleTest.freePort();
    List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
    Process server = RelayBoard.start(new ProcessBuilder("python3",
        SMARTSRun.ROOT.resolve("stubs/seedlink.py").toString(), "" + port), lines);
    // The mirror subscribes to nothing; it connects to Host and Port and writes under OutputDir.
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("layout.cfg", "Type=SLinkMirror", "Name=Mirror", "SubscribesTo=none")
        .cfg("modules/Mirror.cfg", "Host=127.0.0.1", "Port=" + port, "OutputDir=./")
        .start())
    {
      // Waits until both HHZ and HHN have at least three 512-byte records across their files.
      run.waitFor("three records of each channel", 40, () -> List.of("HHZ", "HHN").stream().allMatch(ch ->
          run.files("STUB.XX." + ch + ".00.*.seed").stream().mapToLong(f -> f.toFile().length()).sum() >= 3 * 512));
      for (int k = 0; k < 2; k++)
      {
        // k 0 picks the HHZ file, k 1 the HHN file; only the first file of each channel is
        // checked.
        byte[] file = Files.readAllBytes(run.files("STUB.XX.HH" + "ZN".charAt(k) + ".00.*.seed").get(0));
        // Steps one 512-byte record at a time. A partial record at the end would make wrap throw
        // IndexOutOfBoundsException.
        for (int off = 0; off < file.length; off += 512)
        {
          // slice makes the absolute offsets below count from the record's start, with the
          // buffer's default big-endian order.
          ByteBuffer r = ByteBuffer.wrap(file, off, 512).slice();
          // Bytes 8 to 19 of the miniSEED fixed header: station padded to 5, location, channel,
          // network.
          assertEquals("STUB 00HH" + "ZN".charAt(k) + "XX", new String(file, off + 8, 12));
          java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
          c.clear();
          // Start time from the fixed header: year at 20, hour, minute and second bytes at 24 to
          // 26. Day of year (at 22) is set separately and overrides month and day.
          c.set(r.getShort(20), 0, 1, r.get(24), r.get(25), r.get(26));
          c.set(java.util.Calendar.DAY_OF_YEAR, r.getShort(22));
          // The fraction at 28 is in units of 1/10000 s, so dividing by 10 gives milliseconds.
          long start = c.getTimeInMillis() + r.getShort(28) / 10;
          // Each record holds 112 samples, counted at offset 30.
          assertEquals(112, r.getShort(30));
          // Samples are 4-byte ints from offset 64. Channel k carries a 1 Hz sine of peak
          // 1000·(k+1) on absolute time, 10 ms per sample. For example, a sample 250 ms past a
          // whole second on HHZ is 1000.
          for (int i = 0; i < 112; i++)
            assertEquals(Math.round(1000 * (k + 1) * Math.sin(2 * Math.PI * (start + i * 10) / 1000.0)), r.getInt(64 + 4 * i));
        }
      }
    }
    finally
    {
      // Runs even when an assertion fails, so the Python process never outlives the test.
      server.destroyForcibly();
    }
  }

  /** A record that nothing follows for a while is written all the same. */
  @Test
  void seedLinkMirrorWritesARecordThatNothingFollows() throws Exception
  {
    int port = ConsoleTest.freePort();
    Process server = RelayBoard.start(new ProcessBuilder("python3",
        SMARTSRun.ROOT.resolve("stubs/seedlink.py").toString(), "" + port),
        new java.util.concurrent.CopyOnWriteArrayList<>());
    java.net.ServerSocket one = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    one.setSoTimeout(30000);
    // Resources close in reverse order: source, mirror, run, then the listening socket.
    try (one; SMARTSRun run = new SMARTSRun(tmp)
            .cfg("layout.cfg", "Type=SLinkMirror", "Name=Mirror", "SubscribesTo=none")
            .cfg("modules/Mirror.cfg", "Host=127.0.0.1", "Port=" + one.getLocalPort(), "OutputDir=./")
            .start();
        Socket mirror = one.accept(); Socket source = connect(port, 10))
    {
      // the mirror's DATA request, passed on; then the stand-in's first record alone
      source.getOutputStream().write(mirror.getInputStream().readNBytes(5));
      // A SeedLink packet is an 8-byte header plus a 512-byte record. Only the first one is passed
      // on, and nothing follows it.
      mirror.getOutputStream().write(source.getInputStream().readNBytes(8 + 512));
      // Exactly 512 bytes: the lone record is written without waiting for a next one.
      run.waitFor("the record written", 20,
          () -> run.files("STUB.XX.*.seed").stream().mapToLong(f -> f.toFile().length()).sum() == 512);
    }
    finally
    {
      server.destroyForcibly();
    }
  }
}
