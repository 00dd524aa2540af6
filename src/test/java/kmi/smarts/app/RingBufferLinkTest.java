/*
 * Runs two runtimes linked over loopback TCP and compares what each archives. A generates samples,
 * keeps them in a ring buffer served on a free port and writes them to a text archive; B pulls
 * them from that port and archives them too. samplesByTime keys every sample as "channel@ms", so
 * A's and B's samples can be matched one to one. Commands reach A as "orbm"-framed messages
 * written by hand to the same port, and dlcmd packs that exchange for SMARTSAppTest as well. A
 * must listen before any client writes, and A's restart reuses its ring directory.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kmi.orb.OrbGetMsg;
import kmi.orb.OrbMsgStatus;
import kmi.tools.SimpleSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runtime A stores its generated data with RBServer; runtime B reaps it with RBFrontEnd and
 * re-publishes it, also after A restarts; a command written to A's /pf/dlcm is broadcast in A and
 * answered.
 */
class RingBufferLinkTest
{
  /**
   * JUnit gives each test a fresh folder; the first test puts its two runtimes in subfolders a and
   * b of it.
   */
  @TempDir
  Path tmp;

  /** Samples of a text sample archive by "channel@time ms". */
  static Map<String, Integer> samplesByTime(SMARTSRun run)
  {
    // An empty map stands for "no samples yet" when the archive is absent or unreadable, so
    // waitFor conditions keep polling instead of failing.
    Map<String, Integer> m = new HashMap<>();
    Path f = run.dir.resolve("Text_Output.txt");
    if (!Files.exists(f))
      return m;
    Map<String, List<Integer>> blocks;
    try
    {
      // The runtime may still be writing the file, and a partly written line can fail to parse;
      // that round then counts as having no samples.
      blocks = SMARTSRun.tsaBlocks(f);
    }
    catch (Exception e)
    {
      return m;
    }
    for (Map.Entry<String, List<Integer>> b : blocks.entrySet())
    {
      // The key is the header after "#TSA|": digitizer|channel|SPS|start ms.
      String[] h = b.getKey().split("\\|");
      // Integer milliseconds between samples: 100 SPS gives 10.
      int step = 1000 / Integer.parseInt(h[2]);
      // Example: header "dig1|1|100|5000" gives its fourth sample (i = 3) the key "1@5030".
      for (int i = 0; i < b.getValue().size(); i++)
        m.put(h[1] + "@" + (Long.parseLong(h[3]) + i * step), b.getValue().get(i));
    }
    return m;
  }

  /**
   * Only keys present in both maps are compared, with a's value expected and the key as the
   * message. An empty overlap passes silently, which is why callers also check count.
   */
  static void assertSameSamples(Map<String, Integer> b, Map<String, Integer> a)
  {
    for (Map.Entry<String, Integer> e : b.entrySet())
      if (a.containsKey(e.getKey()))
        assertEquals(a.get(e.getKey()), e.getValue(), e.getKey());
  }

  /**
   * Number of samples both archives hold for the same channel and time.
   */
  static long count(Map<String, Integer> b, Map<String, Integer> a)
  {
    return b.keySet().stream().filter(a::containsKey).count();
  }

  @Test
  void frontEndRepublishesTheServersSamplesAndResumesAfterARestart() throws Exception
  {
    // The RBServer listens on this port, B's hardware.cfg points dig1 at it, and the test's own
    // socket connects to it.
    int port = ConsoleTest.freePort();
    Files.createDirectories(tmp.resolve("a"));
    Files.createDirectories(tmp.resolve("b"));
    // try-with-resources closes b, then a, which kills whichever is still running.
    try (SMARTSRun a = new SMARTSRun(tmp.resolve("a"))
            .cfg("layout.cfg",
                "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
                "Type=RBServer", "Name=RBServer", "SubscribesTo=SampleGenerator_Output", "",
                "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=SampleGenerator_Output")
            .cfg("modules/SampleGenerator.cfg", "Mode=0", "SPS=100", "FreqHz=1", "Peak=10000",
                "DigitizerId=dig1", "RTCStartTime=true", "OutputPluginLayout=GENC")
            .cfg("modules/RBServer.cfg", "TCPPort=" + port, "RBDir=./rb/", "RBSizeKB=200", "RBMaxRam=100",
                "RemoteWrites=true")
            .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true")
            .start();
        SMARTSRun b = new SMARTSRun(tmp.resolve("b"))
            .cfg("layout.cfg",
                "Type=RBFrontEnd", "Name=RBFE", "SubscribesTo=none", "",
                "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=RBFE_Output")
            .cfg("hardware.cfg", "SMARTSId=B", "NetworkId=KX", "NChannels=3", "dig1.RBServer=127.0.0.1",
                "dig1.Port=" + port, "dig1.ch1.Source=KX_TEST_HNZ", "dig1.ch2.Source=KX_TEST_HNN",
                "dig1.ch3.Source=KX_TEST_HNE")
            .cfg("modules/RBFE.cfg", "NDigitizerChannels=3", "DigitizerId=dig1", "MaximumAge=3")
            .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true")
            .start())
    {
      // Waits until 500 samples match across all channels before taking the first snapshot.
      b.waitFor("B's first reaped seconds", 90, () -> count(samplesByTime(b), samplesByTime(a)) >= 500);
      // A's samples before the restart, kept so that they can be merged in after it.
      Map<String, Integer> before = samplesByTime(a);
      assertSameSamples(samplesByTime(b), before);
      // Channel 3 must appear among B's keys, not just the first channel.
      assertTrue(samplesByTime(b).keySet().stream().anyMatch(k -> k.startsWith("3@")));

      // a client writes a command: A broadcasts it (RBServer logs the notice) and answers
      SimpleSocket c = new SimpleSocket("127.0.0.1", port);
      c.connect();
      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      // The regex selects both A's log packets and its /pf/dlcmr reply.
      String sel = "KX_TEST/(log|pf/dlcmr)";
      // Each message is "orbm" and an int id; id 9 carries the selector's length, counting its NUL
      // terminator, and then its bytes.
      out.write("orbm".getBytes());
      out.writeInt(9);
      out.writeInt(sel.length() + 1);
      out.write((sel + "\0").getBytes());
      out.write("orbm".getBytes());
      // Message id 7 with the single int argument -14, as the exchange sends it.
      out.writeInt(7);
      out.writeInt(-14);
      out.write("orbm".getBytes());
      // Message id 3 with 16 zero bytes; responses with id 3 carry packets, which OrbGetMsg reads
      // below.
      out.writeInt(3);
      out.write(new byte[16]);
      String src = "KX_TEST/pf/dlcm", cmd = "command notify logmsg hello\0";
      out.write("orbm".getBytes());
      // The packet write (id 1): -1, the cmd and src lengths as shorts, the time in seconds as a
      // double, then the src bytes followed by the cmd bytes. The lengths count chars, so they
      // equal the byte counts only for ASCII text like this.
      out.writeInt(1);
      out.writeInt(-1);
      out.writeShort(cmd.length());
      out.writeShort(src.length());
      out.writeDouble(System.currentTimeMillis() / 1000.0);
      out.write((src + cmd).getBytes());
      String reply = null, log = null;
      // Runs until both the reply and the log notice have arrived, in either order; with no
      // timeout it blocks on the socket if one never comes.
      while (reply == null || log == null)
      {
        byte[] head = c.getInputStream().readNBytes(8);
        // Bytes 4 to 7 of each 8-byte header hold the message id, big-endian: 00 00 00 03 gives 3.
        int id = ((head[4] & 0xFF) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
        // The status follows the header and comes before any body; every response must be OK.
        assertTrue(new OrbMsgStatus(c, id).isOK());
        if (id != 3)
        {
          // Bodies of other ids are read and dropped so that the next header read starts at a
          // message boundary.
          new kmi.orb.OrbMessage(c, id);
          continue;
        }
        OrbGetMsg m = new OrbGetMsg(c, id);
        // A source ending in /pf/dlcmr is the command reply; anything else matched the log part of
        // the selector.
        if (m.packetSource().endsWith("/pf/dlcmr"))
          reply = new String(m.packetData());
        else
          log = new String(m.packetData());
      }
      c.disconnect();
      // The reply is tab-separated key and value text.
      assertTrue(reply.contains("command\tnotify logmsg hello") && reply.contains("disposition\tdone"), reply);
      assertTrue(log.contains("L:hello"), log);

      // A restarts on its ring file; B goes on with the packets stored after that
      a.stop();
      // stop sends SIGTERM; start runs in the same folder, so A reopens its ./rb/ ring file.
      long restart = System.currentTimeMillis();
      a.start();
      // B must archive a sample more than 2 s after the restart. substring(2) skips a
      // one-character channel and its '@', which holds for channels 1 to 3.
      b.waitFor("B's seconds after A's restart", 90, () -> samplesByTime(b).keySet().stream()
          .anyMatch(k -> Long.parseLong(k.substring(2)) > restart + 2000));
      Map<String, Integer> after = samplesByTime(a);
      // putAll lets the pre-restart values win on any key that both snapshots hold.
      after.putAll(before);
      assertSameSamples(samplesByTime(b), after);
      assertTrue(count(samplesByTime(b), after) > 500);
      // Reopening the ring file must not have made A report corruption.
      assertFalse(a.out().contains("corrupted"), a.out());
    }
  }

  /** A dlcmd reboot for another unit is answered and ignored; one for this unit shuts it down. */
  @Test
  void rebootForAnotherTargetIsIgnored() throws Exception
  {
    // A single runtime with only an RBServer that takes remote writes, using the Antelope
    // parameter-file style.
    int port = ConsoleTest.freePort();
    try (SMARTSRun a = new SMARTSRun(tmp)
            .cfg("layout.cfg", "Type=RBServer", "Name=RBServer", "SubscribesTo=none")
            .cfg("modules/RBServer.cfg", "TCPPort=" + port, "RBDir=./rb/", "RBSizeKB=200", "RBMaxRam=100",
                "RemoteWrites=true", "PFSTStyle=Antelope")
            .start())
    {
      // The command is answered with "done" even though its target is another unit.
      assertTrue(dlcmd(port, "targets KX_OTHER\ncommand reboot\0").contains("disposition\tdone"));
      // Checked right after the reply, so a reboot for KX_OTHER must not have started a shutdown
      // by then.
      assertFalse(a.out().contains("shutdown is pending"), a.out());
      // This reply is not checked; the shutdown must show in the output within 10 s.
      dlcmd(port, "targets KX_TEST\ncommand reboot\0");
      a.waitFor("the shutdown", 10, () -> a.out().contains("shutdown is pending"));
    }
  }

  /** Writes cmd to the unit's /pf/dlcm and returns the reply packet. */
  static String dlcmd(int port, String cmd) throws Exception
  {
    SimpleSocket c = new SimpleSocket("127.0.0.1", port);
    // Retries every 200 ms while the runtime is still starting: i runs 0 to 100 with a sleep each
    // time, and the 102nd failure rethrows, about 20 s in all.
    for (int i = 0; !c.isConnected(); i++)
      try
      {
        c.connect();
      }
      catch (java.io.IOException e)
      {
        if (i > 100)
          throw e;
        Thread.sleep(200);
      }
    DataOutputStream out = new DataOutputStream(c.getOutputStream());
    // The selector matches only the reply source, so the first packet (id 3) is the reply.
    String sel = "KX_TEST/pf/dlcmr", src = "KX_TEST/pf/dlcm";
    out.write("orbm".getBytes());
    // Same framing as the first test, minus its id 7 message.
    out.writeInt(9);
    out.writeInt(sel.length() + 1);
    out.write((sel + "\0").getBytes());
    out.write("orbm".getBytes());
    out.writeInt(3);
    out.write(new byte[16]);
    out.write("orbm".getBytes());
    out.writeInt(1);
    out.writeInt(-1);
    out.writeShort(cmd.length());
    out.writeShort(src.length());
    out.writeDouble(System.currentTimeMillis() / 1000.0);
    out.write((src + cmd).getBytes());
    while (true)
    {
      byte[] head = c.getInputStream().readNBytes(8);
      // Other ids have their bodies read and dropped until the packet arrives; the socket is
      // closed only on that path.
      int id = ((head[4] & 0xFF) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
      assertTrue(new OrbMsgStatus(c, id).isOK());
      if (id == 3)
      {
        String reply = new String(new OrbGetMsg(c, id).packetData());
        c.disconnect();
        return reply;
      }
      new kmi.orb.OrbMessage(c, id);
    }
  }
}
