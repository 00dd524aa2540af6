/*
 * Starts one runtime whose layout holds several independent module chains, waits until the
 * archivers have written enough files, and then has each test read the output files and compare
 * them with values computed from the generator settings. The static tmp and run are shared by
 * every test. The startup method must write all configs and the GenFile input before run.start;
 * the tests only read files and never change the runtime.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listed modules from layout blocks of their own, in one run: a two-channel
 * sine through DataIntegrator and ContinuousRecorder (2 s files) into MultiChTextSampleArchiver,
 * F200Archiver and MatLabArchiver; PowerCycleTestFE, a file-playing and a swept-sine
 * SampleGenerator (started by the sine's first packet) each into a TextSampleArchiver.
 */
class ModulesTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;

  @BeforeAll
  static void startRuntime() throws Exception
  {
    // Gen runs at 20 SPS and 1 Hz, so each sine period is 20 samples with peak 1000. GenSweep
    // subscribes to Gen_Output, so Gen's first packet is what starts the sweep.
    run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=2", "dig1.ch1.Id=HNZ", "dig1.ch2.Id=HNE")
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=DataIntegrator", "Name=DI", "SubscribesTo=Gen_Output", "",
            "Type=ContinuousRecorder", "Name=CR", "SubscribesTo=DI_Output", "",
            "Type=MultiChTextSampleArchiver", "Name=MultiCh", "SubscribesTo=CR_Output", "",
            "Type=F200Archiver", "Name=F200", "SubscribesTo=CR_Output", "",
            "Type=MatLabArchiver", "Name=MatLab", "SubscribesTo=CR_Output", "",
            "Type=PowerCycleTestFE", "Name=PC", "SubscribesTo=none", "",
            "Type=TextSampleArchiver", "Name=ArchPC", "SubscribesTo=PC_Output", "",
            "Type=SampleGenerator", "Name=GenFile", "SubscribesTo=GenFile_Enable", "",
            "Type=TextSampleArchiver", "Name=ArchFile", "SubscribesTo=GenFile_Output", "",
            "Type=SampleGenerator", "Name=GenSweep", "SubscribesTo=Gen_Output", "",
            "Type=TextSampleArchiver", "Name=ArchSweep", "SubscribesTo=GenSweep_Output")
        .cfg("modules/Gen.cfg", "DigitizerId=dig1", "SPS=20", "FreqHz=1", "Peak=1000", "RTCStartTime=true")
        .cfg("modules/DI.cfg")
        .cfg("modules/CR.cfg", "FileDurationSec=2")
        .cfg("modules/MultiCh.cfg", "OutputDir=./", "UniqueFilenames=true")
        .cfg("modules/F200.cfg", "OutputDir=./", "DirLayout=FLAT", "DataRate=1", "ScaleDivisor=1")
        .cfg("modules/MatLab.cfg", "OutputDir=./")
        .cfg("modules/PC.cfg", "DigitizerId=dig2", "SPS=10", "Peak=50", "Step=10")
        .cfg("modules/GenFile.cfg", "Mode=100", "ChannelNumber=1", "DigitizerId=dig3", "SPS=10", "NSweeps=2",
            "Bias=100", "ScaleFactor=2")
        .cfg("modules/GenSweep.cfg", "Mode=2", "ChannelNumber=1", "DigitizerId=dig4", "SPS=100", "FreqHz=1",
            "Freq2Hz=8", "SweepFactor=2", "SweepStep=100", "NSweeps=1", "Peak=1000");
    // The three TextSampleArchivers share one config, so it is added in a loop after the chained
    // calls.
    for (String archiver : new String[] {"ArchPC", "ArchFile", "ArchSweep"})
      run.cfg("modules/" + archiver + ".cfg", "OutputDir=./", "ForcedFlush=true");
    List<String> input = new ArrayList<>();
    for (int i = 1; i <= 15; i++)
      input.add("" + i);
    Files.write(run.dir.resolve("GenFile_Input.txt"), input);
    run.start();
    // Three files per glob are required because rows and the MatLab test read the second file,
    // which must be a finished one rather than the file still being written.
    run.waitFor("two closed files of each archiver", 40,
        () -> files("*.TEST.txt").size() >= 3 && files("*.1.txt").size() >= 3 && files("M*.m").size() >= 3);
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  static List<Path> files(String glob)
  {
    return run.files(glob);
  }

  /** The rows of the second file (a whole one) of the glob, split at white space. */
  private static List<int[]> rows(String glob) throws Exception
  {
    List<int[]> rows = new ArrayList<>();
    // Index 1 skips the first file, which need not be a whole 2 s file.
    for (String line : Files.readAllLines(files(glob).get(1)))
      rows.add(java.util.Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray());
    return rows;
  }

  private static void assertSineRows(List<int[]> rows)
  {
    // FileDurationSec=2 at 20 SPS gives 2 × 20 = 40 rows.
    assertEquals(40, rows.size(), "two seconds at 20 sps");
    for (int i = 0; i < rows.size(); i++)
    {
      assertEquals(2, rows.get(i).length);
      // The expected value is round(1000·sin(2π·(i mod 20)/20)). For example, i=5 gives sin(π/2) =
      // 1, so 1000, and i=25 gives the same value. This check assumes each file starts at phase
      // zero.
      assertEquals(Math.round(1000 * Math.sin(2 * Math.PI * (i % 20) / 20)), rows.get(i)[0], "row " + i);
      assertEquals(rows.get(i)[0], rows.get(i)[1]);
    }
  }

  @Test
  void multiChannelArchiverWritesOneColumnPerChannel() throws Exception
  {
    assertSineRows(rows("*.TEST.txt"));
  }

  @Test
  void f200ArchiverWritesTheGroupsOnItsDataRate() throws Exception
  {
    assertSineRows(rows("*.1.txt"));
  }

  @Test
  void matLabArchiverWritesAScriptPerFile() throws Exception
  {
    String script = new String(Files.readAllBytes(files("M*.m").get(1)));
    assertTrue(script.startsWith("EventId = '"), script);
    assertTrue(script.contains("StationId = 'TEST';\nNetworkId = 'KX';\n"), script);
    assertTrue(script.contains("Ch_1_1_HNZ_SPS = 20;\n"), script);
    // These numbers are 1000·sin(2πk/20) for k = 0 to 6; for example, k=1 gives 1000·sin(18°) ≈
    // 309. The next check shows that later data is appended to the same variable.
    assertTrue(script.contains("Ch_1_2_HNE = [ 0 309 588 809 951 1000 951 "), script);
    assertTrue(script.contains("Ch_1_2_HNE = [ Ch_1_2_HNE 0 309 "), script);
    assertTrue(script.endsWith("MLChVars = { 'Ch_1_1_HNZ' 'Ch_1_2_HNE' };\n"), script);
  }

  @Test
  void powerCycleTestFrontEndPublishesATriangleInRealTime() throws Exception
  {
    Map<String, List<Integer>> blocks = SMARTSRun.tsaBlocks(run.dir.resolve("ArchPC_Output.txt"));
    List<Integer> ch1 = new ArrayList<>();
    long lastStart = 0;
    for (Map.Entry<String, List<Integer>> block : blocks.entrySet())
    {
      // Field 1 of a block header is the channel number, and field 3 is its start time in
      // milliseconds.
      String[] header = block.getKey().split("\\|");
      if (header[1].equals("1"))
        ch1.addAll(block.getValue());
      lastStart = Long.parseLong(header[3]);
    }
    // The last block may start at most one second after the current wall clock.
    assertTrue(lastStart <= System.currentTimeMillis() + 1000, "data time ahead of the clock");
    // With Peak=50 and Step=10, the signal rises by 10 to 50, holds 50 for one more sample at the
    // turn, falls to −50, repeats it, then rises again.
    assertEquals(List.of(0, 10, 20, 30, 40, 50, 50, 40, 30, 20, 10, 0, -10, -20, -30, -40, -50, -50, -40),
        ch1.subList(0, 19));
  }

  @Test
  void sampleGeneratorPlaysItsFileNSweepsTimes() throws Exception
  {
    List<Integer> expected = new ArrayList<>();
    // NSweeps=2 means the file is played twice, and the assertion expects all 30 values in a
    // single block.
    for (int pass = 0; pass < 2; pass++)
      for (int i = 1; i <= 15; i++)
        expected.add(100 + 2 * i);
    assertEquals(List.of(expected), new ArrayList<>(
        SMARTSRun.tsaBlocks(run.dir.resolve("ArchFile_Output.txt")).values()));
  }

  @Test
  void sampleGeneratorSweepsFromFreqHzToFreq2Hz() throws Exception
  {
    List<Integer> samples = SMARTSRun.tsaBlocks(run.dir.resolve("ArchSweep_Output.txt")).values().iterator().next();
    // SweepFactor=2 doubles the frequency every SweepStep=100 samples, which is one second at 100
    // SPS.
    assertEquals(400, samples.size(), "four one-second steps: 1, 2, 4, 8 Hz");
    for (int second = 0; second < 4; second++)
    {
      int crossings = 0;
      // This counts the sign changes from non-negative to negative within one second, which is one
      // per period. For example, second 3 runs at 8 Hz and gives 8. Starting each count at
      // second·100+1 keeps every compared pair inside its own second.
      for (int i = second * 100 + 1; i < second * 100 + 100; i++)
        if (samples.get(i - 1) >= 0 && samples.get(i) < 0)
          crossings++;
      assertEquals(1 << second, crossings, "second " + second);
    }
    // GenSweep stays subscribed to Gen_Output after its single sweep, so packets keep arriving
    // after it has finished.
    assertFalse(run.out().contains("IllegalThreadStateException"), "arrivals after the end are ignored");
  }
}
