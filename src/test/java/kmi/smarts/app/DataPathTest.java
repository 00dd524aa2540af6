/*
 * Tests of the path from generators through integration and recording into TextSampleArchiver
 * files. Each test starts a runtime, either as shipped or with overridden config files, and waits
 * for the files to appear. It then parses them with SMARTSRun.tsaBlocks, which maps each block
 * header to its samples. The helpers samples() and fullFiles() leave out the parts that may still
 * be being written: the last packet of each file, and the first and newest files. The checks cover
 * packet sizes and values, the pairing and time order of channels, gap filling, file cuts and the
 * number format.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generated samples through DataIntegrator and ContinuousRecorder into text sample files, and the
 * rules of that path: grouping, gap filling and file cuts.
 */
class DataPathTest
{
  /**
   * Fresh per test method, as the field is not static.
   */
  @TempDir
  Path tmp;

  /** The shipped settings: a 1 Hz sine of peak 10000 at 100 sps on the three channels. */
  @Test
  void shippedLayoutArchivesTheSineOfTheGenerator() throws Exception
  {
    // No config overrides: the shipped layout.
    try (SMARTSRun run = new SMARTSRun(tmp).start())
    {
      // 9 complete packets are three seconds of three channels; samples() has already dropped each
      // file's last packet.
      run.waitFor("three seconds of three channels", 40, () -> samples(run).size() >= 9);
      for (List<Integer> packet : samples(run))
      {
        assertEquals(100, packet.size());
        // A 1 Hz sine at 100 sps reaches ±10000 exactly, at samples 25 and 75.
        assertEquals(10000, packet.stream().mapToInt(Integer::intValue).max().getAsInt(), "" + packet);
        assertEquals(-10000, packet.stream().mapToInt(Integer::intValue).min().getAsInt());
        // The packet starts at phase zero.
        assertEquals(0, (int) packet.get(0));
        // 10000·sin(0.2π) rounds to 5878.
        assertEquals(Math.round(10000 * Math.sin(2 * Math.PI * 10 / 100)), (long) packet.get(10));
      }
    }
  }

  /** Another generator with other settings: random samples within -500..500 on two channels. */
  @Test
  void pseudoSampleGeneratorRandomSamplesStayWithinPeak() throws Exception
  {
    // Two hardware channels to match NDigitizerChannels=2.
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "NChannels=2")
        .cfg("layout.cfg",
            "Type=PseudoSampleGenerator", "Name=Pseudo", "SubscribesTo=none", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=Pseudo_Output", "",
            "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=DataIntegrator_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output")
        .cfg("modules/Pseudo.cfg", "Mode=1", "Peak=500", "NDigitizerChannels=2", "SPS=50")
        .start())
    {
      // 4 packets are two seconds of two channels.
      run.waitFor("two seconds of two channels", 40, () -> samples(run).size() >= 4);
      for (List<Integer> packet : samples(run))
      {
        // SPS=50 gives 50 samples per one-second packet.
        assertEquals(50, packet.size());
        assertTrue(packet.stream().allMatch(v -> v >= -500 && v <= 500), "" + packet);
        // More than 10 distinct values tells random samples from a constant or a short repeating
        // pattern.
        assertTrue(packet.stream().distinct().count() > 10, "" + packet);
      }
    }
  }

  /**
   * Two single-channel generators of one digitizer: random samples within Peak 100, and 3 s played
   * from a file, then nothing. The integrator publishes both channels of each second together, in
   * time order, and fills the missing second channel with GapFillValue. The recorder cuts a file
   * every 3 groups, aligned to 3 s.
   */
  @Test
  void integratorGroupsAndFillsGapsRecorderCutsFiles() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "NChannels=2")
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=Gen1", "SubscribesTo=Gen1_Enable", "",
            "Type=SampleGenerator", "Name=Gen2", "SubscribesTo=Gen2_Enable", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=Gen1_Output Gen2_Output", "",
            "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=DataIntegrator_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output")
        .cfg("modules/Gen1.cfg", "ChannelNumber=1", "DigitizerId=dig1", "SPS=10", "Mode=1", "Peak=100",
            "RTCStartTime=true")
        .cfg("modules/Gen2.cfg", "ChannelNumber=2", "DigitizerId=dig1", "SPS=10", "Mode=100",
            "NSweeps=1", "RTCStartTime=true")
        .cfg("modules/DataIntegrator.cfg", "GapFillWithValue=true", "GapFillValue=777",
            "ReportInSyncSec=10", "MaxLatencySec=3")
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=3", "FileBegins=3")
        .cfg("modules/TextSampleArchiver.cfg", "OutputDir=./", "UniqueFilenames=true"))
    {
      // Gen2 plays these 30 values. At SPS 10 they last 3 s, after which only gap filling supplies
      // channel 2. The file is written before start so it exists when Gen2 begins.
      Files.write(run.dir.resolve("Gen2_Input.txt"), Collections.nCopies(30, "5"));
      run.start();
      // fullFiles skips the first file, which may be short, and the newest, which is still open.
      run.waitFor("two full files", 60, () -> fullFiles(run).size() >= 2);

      // Carried across files, so time order is checked over the whole run, not just within a file.
      long previous = 0;
      boolean filled = false;
      for (Path file : fullFiles(run))
      {
        List<String> headers = new ArrayList<>(SMARTSRun.tsaBlocks(file).keySet());
        // 3 seconds per file (FileDurationSec=3) times 2 channels.
        assertEquals(6, headers.size(), file + ": " + headers);
        for (int i = 0; i < headers.size(); i += 2)
        {
          // Headers split on '|': field 1 is the channel number, field 3 the start time in ms.
          String[] a = headers.get(i).split("\\|"), b = headers.get(i + 1).split("\\|");
          assertEquals(Set.of("1", "2"), Set.of(a[1], b[1]), "both channels of a second together");
          // Rounding to the nearest second lets the two channels' slightly different start times
          // compare equal.
          long t = nominal(a[3]);
          assertEquals(t, nominal(b[3]));
          assertTrue(t > previous, "time order");
          // Only a file's first pair is checked against the 3 s grid (FileBegins=3).
          if (i == 0)
            assertEquals(0, t % 3000, "file starts on a 3 s boundary");
          previous = t;
          Map<String, List<Integer>> blocks = SMARTSRun.tsaBlocks(file);
          // Takes channel 1's header from the pair, whichever of the two it is.
          List<Integer> ch1Samples = blocks.get(headers.get(a[1].equals("1") ? i : i + 1));
          assertTrue(ch1Samples.stream().allMatch(v -> v >= -100 && v <= 100)
              && ch1Samples.stream().distinct().count() > 3, "random within Peak: " + ch1Samples);
          List<Integer> ch2Samples = blocks.get(headers.get(a[1].equals("2") ? i : i + 1));
          // Accumulates over all pairs: one fully gap-filled second in any full file is enough,
          // since early seconds hold the played values.
          filled |= ch2Samples.stream().allMatch(v -> v == 777);
        }
      }
      assertTrue(filled, "second channel gap-filled with 777");
    }
  }

  /** A generator on the computer's clock with DurationSec=3 publishes three seconds, then stops. */
  @Test
  void generatorOnTheClockPublishesForItsDuration() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=Gen_Output")
        .cfg("modules/Gen.cfg", "ChannelNumber=1", "SPS=10", "RTCStartTime=true", "DurationSec=3")
        .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true")
        .start())
    {
      // Counts one line per sample, skipping blank and '#' lines; with one channel, 3 s at 10 sps
      // gives 30.
      java.util.function.LongSupplier samples =
          () -> run.read("Text_Output.txt").lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).count();
      run.waitFor("three seconds", 30, () -> samples.getAsLong() >= 30);
      // Three seconds more with still exactly 30 shows the generator stopped rather than ran
      // slowly.
      Thread.sleep(3000);
      assertEquals(30, samples.getAsLong(), run.out());
    }
  }

  /** Files cut every second of a generator that runs ahead of the clock: each keeps its samples and a name in seconds. */
  @Test
  void fileCutsWithinOneSecondKeepEveryFile() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=Gen_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output")
        .cfg("modules/Gen.cfg", "SPS=10", "Accelerate=true", "DurationSec=6", "RTCStartTime=true")
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=1")
        .start())
    {
      // Sums the sample lines of every archiver file, skipping '#' lines.
      java.util.function.LongSupplier samples = () -> run.files("TextSampleArchiver_*.txt").stream()
          .mapToLong(f -> run.read(f.getFileName().toString()).lines().filter(l -> !l.startsWith("#")).count()).sum();
      // 6 s × 3 channels × 10 sps = 180.
      run.waitFor("six seconds of three channels", 30, () -> samples.getAsLong() >= 180);
      // A pause lets any further files or samples appear before counting.
      Thread.sleep(2000);
      List<Path> files = run.files("TextSampleArchiver_*.txt");
      // One file for each of the six seconds, so no cut within a second overwrote another file.
      assertEquals(6, files.size(), files.toString());
      assertTrue(files.stream().allMatch(f -> f.getFileName().toString().matches("TextSampleArchiver_\\d{10}\\.txt")), "" + files);
      // No sample was lost or written twice across the cuts.
      assertEquals(180, samples.getAsLong());
    }
  }

  /** A divisor below 1 on large samples: 8000000 / 0.5 is written as 1.6E7. */
  @Test
  void scaledSamplesAboveNineMillionAreWrittenWhole() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp)
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=Gen", "SubscribesTo=Gen_Enable", "",
            "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=Gen_Output")
        .cfg("modules/Gen.cfg", "ChannelNumber=1", "SPS=4", "FreqHz=1", "Peak=8000000", "RTCStartTime=true")
        .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true", "ScaleDivisor=0.5")
        .start())
    {
      // Lines are parsed as doubles, so 1.6E7 and 16000000.0 compare the same.
      java.util.function.Supplier<List<Double>> values = () -> run.read("Text_Output.txt").lines()
          .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(Double::parseDouble).toList();
      run.waitFor("two seconds", 30, () -> values.get().size() >= 8);
      // At 4 sps a 1 Hz sine is sampled at phases 0, ¼, ½ and ¾, giving 0, +8000000, 0 and
      // −8000000. Divided by 0.5, these become 0, 1.6e7, 0 and −1.6e7.
      assertEquals(List.of(0.0, 1.6e7, 0.0, -1.6e7), values.get().subList(0, 4));
    }
  }

  /**
   * Rounds milliseconds to the nearest whole second, halves up: 2499 gives 2000 and 2500 gives
   * 3000. floorDiv rounds negative times the same way: −500 gives 0.
   */
  private static long nominal(String startTime)
  {
    return Math.floorDiv(Long.parseLong(startTime) + 500, 1000) * 1000;
  }

  /** The archiver's files but the first, which may be short, and the newest, still written. */
  private static List<Path> fullFiles(SMARTSRun run)
  {
    List<Path> files = run.files("TextSampleArchiver_*.txt");
    // Fewer than two files yields an empty list, and with exactly two, subList(1, 1) is empty as
    // well.
    return files.size() < 2 ? new ArrayList<>() : files.subList(1, files.size() - 1);
  }

  /** The packets of all archiver files. */
  private static List<List<Integer>> samples(SMARTSRun run)
  {
    List<List<Integer>> packets = new ArrayList<>();
    try
    {
      for (Path file : run.files("TextSampleArchiver_*.txt"))
      {
        Map<String, List<Integer>> blocks = SMARTSRun.tsaBlocks(file);
        // the last packet may still be partly written
        blocks.values().stream().limit(Math.max(0, blocks.size() - 1)).forEach(packets::add);
      }
    }
    catch (Exception e)
    {
      // Unchecked so samples() can be called inside the lambdas passed to waitFor.
      throw new RuntimeException(e);
    }
    return packets;
  }
}
