package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RockFrontEnd on the DSP board stand-in, in one run: one channel at 100
 * sps with the time quality and TCXO DAC of the board's SOH into a TextSampleArchiver, and the
 * broadcasts that reach the board.
 */
class RockFrontEndTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static RockDSP dsp;

  @BeforeAll
  static void start() throws Exception
  {
    run = new SMARTSRun(tmp).cfg("layout.cfg",
        "Type=RockFrontEnd", "Name=RockFE", "SubscribesTo=none", "",
        "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=RockFE_Output", "",
        "Type=TestBroadcaster", "Name=Cmd", "SubscribesTo=none")
        .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("debug.cfg", "RockFE=2");
    dsp = new RockDSP(run);
    dsp.frontEnd("RockFE", "NDigitizerChannels=1", "VCh1=Ch1,100", "TimeQual=true", "TCXODAC=true");
    run.start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    run.stop();
    dsp.close();
  }

  /** The archived blocks of a channel at a rate, by their start times. */
  static List<List<Integer>> blocks(String ch) throws Exception
  {
    Map<String, List<Integer>> all = SMARTSRun.tsaBlocks(run.dir.resolve("Text_Output.txt"));
    return all.entrySet().stream().filter(e -> e.getKey().startsWith("Sta1|" + ch + "|"))
        .map(Map.Entry::getValue).toList();
  }

  @Test
  void boardDataAndSohReachTheArchiver() throws Exception
  {
    run.waitFor("two seconds of channel 1", 90, () -> run.read("Text_Output.txt").split("#TSA\\|Sta1\\|1\\|100\\|").length > 2);
    String head = run.read("Text_Output.txt").split("#TSA\\|Sta1\\|1\\|100\\|")[1];
    long t = Long.parseLong(head.substring(0, head.indexOf('\n')));
    assertEquals(0, t % 1000);
    assertTrue(Math.abs(t - System.currentTimeMillis()) < 60000);
    List<Integer> s = blocks("1|100").get(0);
    assertEquals(100, s.size());
    for (int i = 0; i < 100; i++)
      assertEquals((int) (1000 * Math.sin(2 * Math.PI * i / 100)), s.get(i), 1);
    // Channel 2 is the board's SOH time quality: 100 once the front end has set the board's clock.
    assertEquals(List.of(100), blocks("2|1").get(0));
  }

  @Test
  void broadcastCommandsReachTheBoardAndTheirAcksAreReported() throws Exception
  {
    run.waitFor("the board running", 60, () -> dsp.commands.contains("BF0 run"));
    dsp.broadcast("ROCKDSPCMD 0 tim dac 1234", "CALIBRATE AVXCLEAR 0", "NOISETEST int 2");
    run.waitFor("the commands at the board", 30, () -> dsp.commands.containsAll(
        List.of("BF0 tim,dac,1234", "BF0 avx,1,0,0", "BF0 avx,13,0,0", "BF0 scr,psc 16 00")));
    run.waitFor("the acks reported", 10, () -> run.out().contains("BF0; avx,0 ACK0"));
    // The DAC value comes back in the board's SOH: channel 3 (TCXODAC).
    run.waitFor("the new DAC value in the SOH", 10, () -> {
      try
      {
        List<List<Integer>> b = blocks("3|1");
        return b.get(b.size() - 1).equals(List.of(1234));
      }
      catch (Exception e)
      {
        return false;
      }
    });
  }

  /** A board group whose sensor script has no LOCK, UNLOCK or MASS_CTR section still starts. */
  @Test
  void aSensorScriptWithoutLockSectionsStarts(@TempDir Path dir) throws Exception
  {
    SMARTSRun r = new SMARTSRun(dir).cfg("layout.cfg", "Type=RockFrontEnd", "Name=RockFE", "SubscribesTo=none");
    try (r; RockDSP d = new RockDSP(r))
    {
      d.frontEnd("RockFE", "NDigitizerChannels=1", "VCh1=Ch1,100", "Grp1=grp1");
      Files.writeString(dir.resolve("grp1.csq"), ":INIT\nSCSET 1 3\nEND\n");
      r.start();
      r.waitFor("the board running", 60, () -> d.commands.contains("BF0 run"));
    }
  }
}
