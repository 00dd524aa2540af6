package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TestSequencer: a sequence file run against Q330FrontEnd and its stand-in
 * stubs/q330.py: the loop variable, the range/gain step, the calibration report with its limits,
 * an unknown keyword, the report batch and the exit.
 */
class TestSequencerTest
{
  @TempDir
  Path tmp;

  @Test
  void runsASequenceFileAndWritesItsReport() throws Exception
  {
    int base = 20000 + 2 * new Random().nextInt(10000);
    Files.createDirectories(tmp.resolve("raw"));
    Files.write(tmp.resolve("seq.txt"), List.of(
        "; bench sequence",
        "msg Bench sequence start",
        "caldata",
        "loop pass 2",
        "msg pass $pass$ of 2",
        "range low 16",
        "next pass",
        "sleep 0:0.05",
        // grounded counts 0..10 and reference counts 900000..1100000 pass
        "calreport 0/0/0 10/0/0 900000/0/0 1100000/0/0",
        "frobnicate 1",
        "report",
        "exit"));
    Process q330 = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/q330.py").toString(),
        "--base-port", "" + base, "--serial", "0100000000000001", "--log", tmp.resolve("q330.log").toString())
        .redirectErrorStream(true).redirectOutput(tmp.resolve("q330.out").toFile()).start();
    try (SMARTSRun run = new SMARTSRun(tmp))
    {
      run.cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.Name=bench1",
          "dig1.Host=127.0.0.1", "dig1.BasePort=" + base, "dig1.SerialNo=0100000000000001",
          "dig1.AuthCode=0000000000000000", "LocalBasePort=" + (base + 100))
          .cfg("layout.cfg", "Type=Q330FrontEnd", "Name=Q330FrontEnd", "SubscribesTo=none", "",
              "Type=TestSequencer", "Name=TestSequencer", "SubscribesTo=Q330FrontEnd_Output")
          .cfg("modules/Q330FrontEnd.cfg", "DigitizerId=dig1", "LocalHost=127.0.0.1", "ArchType=Q330S+",
              "VCh1=CH1,100", "VCh2=CH2,100", "VCh3=CH3,100")
          .cfg("modules/TestSequencer.cfg", "SequenceFile=seq.txt", "RawDirectory=raw/", "TargetDirectory=target/")
          .start();
      run.waitFor("the sequence's exit", 90, () -> run.read("exit.cfg").contains("IAmDone=true") && !run.isRunning());
      String log = run.read("SMARTSLog.txt");
      assertTrue(log.contains("msg pass 1 of 2") && log.contains("msg pass 2 of 2"), log);
      assertFalse(log.contains("pass 3"), log);
      assertTrue(log.contains("Bad Sequence Cmd: frobnicate 1"), log);

      // "range low 16": preamps on, then the gain 16 / 8 on the three channels in use, once a pass
      String commands = run.read("q330.log");
      assertTrue(commands.contains("C1_SPREAMP 1"), commands);
      assertEquals(2, commands.split("C1_SPGA gains=2,2,2,1,1,1").length - 1, commands);

      // the stand-in's counts (grounded 3 * ch, reference 1000000) with those outside the limits starred
      String rpt = run.read("raw/bench1.RPT");
      assertTrue(rpt.contains(".text Digitizer: bench1 (dig1)"), rpt);
      Matcher m = Pattern.compile("\\.ftext (\\S+)").matcher(rpt);
      assertTrue(m.find(), rpt);
      List<String> cal = Files.readAllLines(tmp.resolve(m.group(1)));
      cal.removeIf(String::isEmpty);
      assertEquals(List.of("Calibration data (bench1):", "Ch\tGrounded\tReference", "1\t3\t1000000",
          "2\t6\t1000000", "3\t9\t1000000", "4\t*12\t1000000", "5\t*15\t1000000", "6\t*18\t1000000"), cal);
      assertTrue(run.read("reporting.bat").contains("qreport \"raw/bench1.rpt|final\""), run.read("reporting.bat"));
    }
    finally
    {
      q330.destroy();
    }
  }

  /** An ACP test on two digitizers: the pending preamble goes into both reports. */
  @Test
  void acpTestWritesThePreambleIntoEveryReport() throws Exception
  {
    Files.createDirectories(tmp.resolve("raw"));
    Files.write(tmp.resolve("seq.txt"), List.of("acptest ACP and min 0.5 max 2.0", "exit"));
    try (SMARTSRun run = benchOfTwo())
    {
      run.waitFor("the sequence's exit", 60, () -> !run.isRunning());
      for (String dig : List.of("bench1 (dig1)", "bench2 (dig2)"))
      {
        String rpt = run.read("raw/" + dig.substring(0, 6) + ".RPT");
        assertTrue(rpt.contains(".intro Q330 NOISE TEST REPORT") && rpt.contains(".text Digitizer: " + dig)
            && rpt.contains(".text ACP Current (ACP) BAD"), dig + ": " + rpt);
      }
    }
  }

  /** A report with no report file for the first digitizer goes on with the second and the sequence. */
  @Test
  void reportSkipsADigitizerWithoutReportFile() throws Exception
  {
    Files.createDirectories(tmp.resolve("raw"));
    Files.write(tmp.resolve("raw/bench2.RPT"), List.of(".sohtest T 0 10 key 5"));
    Files.write(tmp.resolve("seq.txt"), List.of("report", "exit"));
    try (SMARTSRun run = benchOfTwo())
    {
      run.waitFor("the runtime's end", 60, () -> !run.isRunning());
      assertTrue(run.read("exit.cfg").contains("IAmDone=true"), run.read("SMARTSLog.txt"));
      String bat = run.read("reporting.bat");
      assertTrue(bat.contains("qreport \"raw/bench2.rpt|0\"") && bat.contains("qreport \"raw/bench2.rpt|final\"")
          && !bat.contains("bench1"), bat);
    }
  }

  /** The sequencer alone, seq.txt on two digitizers bench1 and bench2 (no unit: plink is a stand-in). */
  private SMARTSRun benchOfTwo() throws Exception
  {
    return new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.Name=bench1",
            "dig1.Host=127.0.0.1", "dig2.Name=bench2", "dig2.Host=127.0.0.1")
        .cfg("layout.cfg", "Type=TestSequencer", "Name=TestSequencer", "SubscribesTo=none")
        .cfg("modules/TestSequencer.cfg", "SequenceFile=seq.txt", "RawDirectory=raw/", "TargetDirectory=target/")
        .start();
  }
}
