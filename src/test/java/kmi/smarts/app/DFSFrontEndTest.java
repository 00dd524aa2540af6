/*
 * Six DFSFrontEnd modules run at once. Each reads one end of a pseudo-terminal pair whose other
 * end a Python script drives, and each feeds its own TextSampleArchiver, which writes
 * TextN_Output.txt in the run directory. The test waits until every channel holds four 100-sample
 * blocks. It then compares the later blocks with the expected sine waves and leaves out the
 * earliest ones. DFS6 runs mode 4 without filter settings, fed by a script given a bad-CRC
 * argument, so zeros are expected in its blocks. All helper processes are killed after each test.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DFSFrontEnd in its five modes, each on the DFS digitizer stand-in (stubs/dfs.py) over a socat
 * pseudo-terminal pair, in one runtime: it publishes one-second blocks of the stand-in's samples;
 * mode 4 runs them through a decimating FIR stage of its filter file, mode 5 through the noise
 * filter.
 */
class DFSFrontEndTest
{
  @TempDir
  Path tmp;

  /**
   * Every socat and script process started by digitizer(); stop() kills them forcibly after each
   * test.
   */
  private final List<Process> _procs = new ArrayList<>();

  @AfterEach
  void stop()
  {
    _procs.forEach(Process::destroyForcibly);
  }

  /** A socat pty pair with the stand-in in mode on its device end; returns the runtime's end. */
  String digitizer(int mode, int nch, int sps, int offset, String... badCrc) throws Exception
  {
    // The name includes the mode and badCrc, so DFS4 and DFS6, both mode 4, get distinct links:
    // "dfs4" and "dfs410".
    String name = "dfs" + mode + String.join("", badCrc);
    String end0 = tmp.resolve(name + "_0").toString(), end1 = tmp.resolve(name + "_1").toString();
    // socat joins the two links as raw ptys without echo, so bytes written to one come out of the
    // other unchanged.
    _procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + end1).start());
    // Waits at most 5 s (50 × 100 ms) for the link before starting the script; after that it goes
    // on even if the link is missing.
    for (int i = 0; i < 50 && !new File(end1).exists(); i++)
      Thread.sleep(100);
    // The script gets its device end, the mode, channel count, samples per second, offset and the
    // joined badCrc, which is empty when none is given.
    _procs.add(new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/dfs.py").toString(), end1, "" + mode,
        "" + nch, "" + sps, "" + offset, String.join("", badCrc)).inheritIO().start());
    return end0;
  }

  /** The one-second blocks of a channel of module DFS<m> (its archive holds it alone). */
  static List<List<Integer>> blocks(SMARTSRun run, int m, int ch)
  {
    List<Integer> all = new ArrayList<>();
    try
    {
      // Keeps the entries whose key starts with dig<m>|<ch>| and joins their samples; any read
      // error leaves the list empty, so a poll sees no blocks yet.
      SMARTSRun.tsaBlocks(run.dir.resolve("Text" + m + "_Output.txt")).entrySet().stream()
          .filter(e -> e.getKey().startsWith("dig" + m + "|" + ch + "|")).forEach(e -> all.addAll(e.getValue()));
    }
    catch (Exception e)
    {
    }
    List<List<Integer>> blocks = new ArrayList<>();
    // Cuts the samples into whole blocks of 100 and drops any remainder; 350 samples give three
    // blocks.
    for (int i = 0; i + 100 <= all.size(); i += 100)
      blocks.add(all.subList(i, i + 100));
    return blocks;
  }

  /** True when the block is f(n0), f(n0 + 1), … within tol for some n0 of the period. */
  static boolean follows(List<Integer> block, IntUnaryOperator f, int period, int tol)
  {
    // Tries each start phase in turn; the first sample that differs from f by more than tol ends
    // that try.
    for (int n0 = 0; n0 < period; n0++)
    {
      int i = 0;
      while (i < block.size() && Math.abs(block.get(i) - f.applyAsInt(n0 + i)) <= tol)
        i++;
      if (i == block.size())
        return true;
    }
    return false;
  }

  static int sine(int amplitude, int n, int sps)
  {
    // One cycle takes sps samples, so at 100 samples per second the period is 100.
    return (int) Math.round(amplitude * Math.sin(2 * Math.PI * n / sps));
  }

  /** s / 2 rounded half away from 0. */
  static int halfRounded(int s)
  {
    // 3 gives 2 and -3 gives -2: halves are rounded away from zero, and the shift of a
    // non-negative value divides it by 2.
    return s >= 0 ? (s + 1) >> 1 : -((-s + 1) >> 1);
  }

  @Test
  void fiveModesPublishTheStandInsSamples() throws Exception
  {
    // In fract32 each tap 1073741824 is 0.5 (2^30 of 2^31), so the output is the mean of two
    // neighbouring samples.
    Files.write(tmp.resolve("fir.txt"), List.of("; two-tap average", "TAPS=2", "static fract32 avg2[2] = {",
        "1073741824", "1073741824", "}"));
    // Mode 4 at 200 samples per second, decimated by 2, gives 100 per second like the others;
    // DFS5's script adds an offset of 5000.
    String p1 = digitizer(1, 2, 100, 0), p2 = digitizer(2, 2, 100, 0), p3 = digitizer(3, 1, 100, 0),
        p4 = digitizer(4, 1, 200, 0), p5 = digitizer(5, 2, 100, 5000), p6 = digitizer(4, 1, 100, 0, "10");
    // hardware.cfg sets the station id TEST and two channels.
    SMARTSRun run = new SMARTSRun(tmp.resolve("run").toAbsolutePath())
        .cfg("hardware.cfg", "SMARTSId=TEST", "NChannels=2")
        .cfg("layout.cfg",
            "Type=DFSFrontEnd", "Name=DFS1", "SubscribesTo=none", "",
            "Type=DFSFrontEnd", "Name=DFS2", "SubscribesTo=none", "",
            "Type=DFSFrontEnd", "Name=DFS3", "SubscribesTo=none", "",
            "Type=DFSFrontEnd", "Name=DFS4", "SubscribesTo=none", "",
            "Type=DFSFrontEnd", "Name=DFS5", "SubscribesTo=none", "",
            "Type=DFSFrontEnd", "Name=DFS6", "SubscribesTo=none", "",
            "Type=TextSampleArchiver", "Name=Text1", "SubscribesTo=DFS1_Output", "",
            "Type=TextSampleArchiver", "Name=Text2", "SubscribesTo=DFS2_Output", "",
            "Type=TextSampleArchiver", "Name=Text3", "SubscribesTo=DFS3_Output", "",
            "Type=TextSampleArchiver", "Name=Text4", "SubscribesTo=DFS4_Output", "",
            "Type=TextSampleArchiver", "Name=Text5", "SubscribesTo=DFS5_Output", "",
            "Type=TextSampleArchiver", "Name=Text6", "SubscribesTo=DFS6_Output")
        .cfg("modules/DFS1.cfg", "Mode=1", "NDigitizerChannels=2", "DigitizerId=dig1", "PortName=" + p1)
        .cfg("modules/DFS2.cfg", "Mode=2", "NDigitizerChannels=2", "DigitizerId=dig2", "PortName=" + p2)
        .cfg("modules/DFS3.cfg", "Mode=3", "NDigitizerChannels=1", "DigitizerId=dig3", "PortName=" + p3)
        .cfg("modules/DFS4.cfg", "Mode=4", "NDigitizerChannels=1", "DigitizerId=dig4", "PortName=" + p4,
            "SPS=200", "FilterFile=" + tmp.resolve("fir.txt"), "FiltSel1=avg2", "FiltDec1=2")
        .cfg("modules/DFS5.cfg", "Mode=5", "NDigitizerChannels=2", "DigitizerId=dig5", "ComPort=" + p5,
            "NoiseFilter=true")
        .cfg("modules/DFS6.cfg", "Mode=4", "NDigitizerChannels=1", "DigitizerId=dig6", "PortName=" + p6)
        .cfg("modules/Text1.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/Text2.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/Text3.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/Text4.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/Text5.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/Text6.cfg", "OutputDir=./", "ForcedFlush=true");
    // RXTX takes the port names listed in gnu.io.rxtx.SerialPorts, so the pty links are named
    // there for the modules to open; the JVM reads JAVA_TOOL_OPTIONS at startup.
    run.env.put("JAVA_TOOL_OPTIONS", "-Dgnu.io.rxtx.SerialPorts=" + String.join(File.pathSeparator, p1, p2, p3, p4, p5, p6));
    try (SMARTSRun r = run.start())
    {
      // Each pair gives a module number and a channel; DFS3, DFS4 and DFS6 have only one channel.
      int[][] channels = { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 5, 2 }, { 6, 1 } };
      run.waitFor("four blocks of every channel", 60, () -> java.util.Arrays.stream(channels)
          .allMatch(c -> blocks(run, c[0], c[1]).size() >= 4));
      for (int ch = 1; ch <= 2; ch++)
      {
        // Channel 1 carries amplitude 1000 and channel 2 carries 2000.
        final int a = 1000 * ch;
        for (List<Integer> b : blocks(run, 1, ch).subList(2, 4))
          assertTrue(b.size() == 100 && follows(b, n -> sine(a, n, 100) << 8, 100, 0), "mode 1: " + b);
        for (List<Integer> b : blocks(run, 2, ch).subList(2, 4))
          assertTrue(b.size() == 100 && follows(b, n -> sine(a, n, 100), 100, 0), "mode 2: " + b);
        // With NoiseFilter=true the offset of 5000 must be removed (mean under 2500) while the
        // wave remains (range above the amplitude); only these levels are checked.
        for (List<Integer> b : blocks(run, 5, ch).subList(1, 4))
        {
          double mean = b.stream().mapToInt(Integer::intValue).average().getAsDouble();
          assertTrue(b.size() == 100 && Math.abs(mean) < 2500 && b.stream().mapToInt(Integer::intValue).max()
              .getAsInt() - b.stream().mapToInt(Integer::intValue).min().getAsInt() > a, "mode 5: " + b);
        }
      }
      for (List<Integer> b : blocks(run, 3, 1).subList(2, 4))
        assertTrue(b.size() == 100 && follows(b, n -> sine(1000, n, 100), 100, 0), "mode 3: " + b);
      for (List<Integer> b : blocks(run, 4, 1).subList(2, 4))
        assertTrue(b.size() == 100 && follows(b, n -> halfRounded(sine(1000, 2 * n - 1, 200) + sine(1000, 2 * n, 200)), 100, 0),
            "mode 4: " + b);
      // each frame with a bad CRC, and the one after it (its count is not the one expected), gives 4 zeros
      for (List<Integer> b : blocks(run, 6, 1).subList(1, 4))
        assertTrue(b.size() == 100 && follows(b, n -> sine(1000, n, 100), 100, 1000)
            && b.stream().filter(v -> v == 0).count() >= 8 && java.util.stream.IntStream.range(0, 100).anyMatch(n0 ->
                java.util.stream.IntStream.range(0, 100).allMatch(i -> b.get(i) == 0 || b.get(i) == sine(1000, n0 + i, 100))),
            "bad CRC: " + b);
    }
  }
}
