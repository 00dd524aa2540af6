/*
 * Runs one drift event layout from EventRecordingTest with three more modules: OASISPlusMonitor
 * and VIM on the integrated data, and OASISStatistics on the recorded event. runTheEvent copies
 * the BeSafe settings and coefficient files from the project root, appends two virtual channels,
 * and writes one filter file before the start. The runtime's main keeps writing its parameter
 * snapshot, and the tests read that snapshot through params. VimFilters runs a second runtime with
 * two VIMs to cover filter-file edge cases.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.RuntimeParams;
import kmi.tools.Parameters;

/**
 * Building monitoring in one run of the drift event layout: OASISPlusMonitor
 * combines the generated channels into two virtual channels on two floors, OASISStatistics sums
 * up the recorded event, and VIM starts behind its registration check. The runtime's parameters
 * are written to params.txt each half second.
 */
class OASISTest
{
  /**
   * Full scale 2.5 over 8388608 counts over sensitivity 1.25, the ch7 values in hardware.cfg,
   * gives about 2.384e-7 g per count, and times 980.665 about 2.338e-4 per count.
   */
  static final double G_PER_COUNT = 2.5 / 8388608 / 1.25, CM_PER_COUNT = G_PER_COUNT * 980.665;

  @TempDir
  static Path tmp;

  static SMARTSRun run;

  /** Starts the runtime with its home in the working directory and writes its parameters. */
  public static void main(String[] args) throws Exception
  {
    System.setProperty("user.home", new File("").getAbsolutePath());
    SMARTSApp.main(args);
    while (true)
    {
      // Writing to a temporary file and then moving it atomically means params never reads a
      // half-written params.txt.
      Files.writeString(Path.of("params.tmp"), RuntimeParams.getSnapshot().toString());
      Files.move(Path.of("params.tmp"), Path.of("params.txt"), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
      Thread.sleep(500);
    }
  }

  @BeforeAll
  static void runTheEvent() throws Exception
  {
    run = EventRecordingTest.driftEventRun(tmp,
            "Type=OASISPlusMonitor", "Name=BeSafe", "SubscribesTo=DI_Output", "",
            "Type=OASISStatistics", "Name=Stats", "SubscribesTo=EventRecorder_Output", "",
            "Type=VIM", "Name=VIM", "SubscribesTo=DI_Output")
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=2", "Sta1.Name=ST1",
            "Sta1.ch1.Id=A1", "Sta1.ch2.Id=A2", "Sta1.ch1.OffsetUp=3", "Sta1.ch2.OffsetUp=0",
            "Sta1.ch5.Id=HNZ", "Sta1.ch6.Id=HNE", "Sta1.FirstDriftChannel=7", "Sta1.NDigitizerChannels=7",
            "Sta1.ch7.FullScale=2.5", "Sta1.ch7.FullScaleADCCounts=8388608", "Sta1.ch7.Sensitivity=1.25",
            "Sta1.NPhysicalChannels=6")
        .cfg("modules/BeSafe.cfg")
        .cfg("modules/Stats.cfg", "SpectraChan1=HNE", "SpectraPeriod1=0.5", "SpectraDamping1=5")
        .cfg("modules/VIM.cfg", "FilterDirectory=./filters/", "ConfigFilePath=./", "OutputDir=./vim/",
            "ReportDir=./vim/");
    // The appended lines below add to this copied settings file, so the copy must come first.
    Files.copy(SMARTSRun.ROOT.resolve("OASISBeSafeSettings.cfg"), run.dir.resolve("OASISBeSafeSettings.cfg"));
    for (String f : List.of("vCoeffs.txt", "pIntCoeffs.txt", "dCoeffs.txt", "pIntCoeffs2.txt"))
      Files.copy(SMARTSRun.ROOT.resolve(f), run.dir.resolve(f));
    // floor 1: the weighted sum 2 HNZ + HNE; floor 2: HNE alone
    Files.write(run.dir.resolve("OASISBeSafeSettings.cfg"), List.of("VChannel1Type=2",
        "VChannel1ParentChannels=HNZ,HNE", "VChannel1Constants=2.0,1.0", "VChannel2ParentChannels=HNE"),
        java.nio.file.StandardOpenOption.APPEND);
    Files.createDirectories(run.dir.resolve("filters"));
    // The comment line of the filter reappears as the header of VIM's threshold file, and its
    // corners as VIMFreqDescr1.
    Files.write(run.dir.resolve("filters/filter1.flt"), List.of("; Filter Corners 1.0 10.0", "1", "1 1"));
    run.start(OASISTest.class.getName());
    // Waiting until floor 1 exceeds 30000 counts' worth makes sure the burst has reached the
    // monitor, not only the sine.
    run.waitFor("the event's statistics and VIM's threshold file", 40,
        () -> params().getValue("OASISMaxPGA") != null && Files.exists(run.dir.resolve("SourceThresholds.cfg"))
            && params().getDouble("OASISPlusFloor1Pfa", 0) > 30000 * CM_PER_COUNT);
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  /**
   * Parses a fresh Parameters from params.txt on each call, so every call sees the latest
   * snapshot.
   */
  static Parameters params()
  {
    Parameters p = new Parameters();
    p.load(run.read("params.txt"));
    return p;
  }

  @Test
  void plusMonitorPublishesThePeaksOfEachFloor()
  {
    Parameters p = params();
    assertEquals("2", p.getValue("OASISPlusFloors"));
    // the burst of HNZ (20000 counts) weighed twice, plus the sine of HNE (1000 counts)
    double floor1 = p.getDouble("OASISPlusFloor1Pfa", 0), floor2 = p.getDouble("OASISPlusFloor2Pfa", 0);
    // 2 × 20000 + 1000 = 41000 counts, checked between 38000 and 42000.
    assertTrue(floor1 > 38000 * CM_PER_COUNT && floor1 < 42000 * CM_PER_COUNT, "" + floor1);
    assertTrue(floor2 > 950 * CM_PER_COUNT && floor2 < 1050 * CM_PER_COUNT, "" + floor2);
    assertTrue(p.getDouble("OASISPlusFloor1Pfv", 0) > p.getDouble("OASISPlusFloor2Pfv", 0), p.toString());
    assertTrue(p.getDouble("OASISPlusFloor2Pfd", 0) > 0, p.toString());
    assertTrue(run.out().contains("Virtual channels added: 2"), run.out());
  }

  @Test
  void statisticsHoldTheEventsPeaksAndTheResonantSpectralAcceleration()
  {
    Parameters p = params();
    double pga = 20000 * 0.99957 * G_PER_COUNT * 980.665;
    // The tolerance is 2 % of the expected PGA.
    assertEquals(pga, p.getDouble("Sta1.ch5.PGA", 0), pga * 0.02, p.toString());
    assertEquals(pga, p.getDouble("OASISMaxPGA", 0), pga * 0.02);
    // HNE is a 2 Hz sine of 1000 counts: at a 0.5 s period and 5 % damping its steady response
    // is sqrt(1 + 0.1^2) / 0.1 times the input
    double sa = Math.sqrt(1.01) / 0.1 * 1000 * G_PER_COUNT;
    assertEquals(sa, p.getDouble("OASISSA1", 0), sa * 0.03, p.toString());
    // At least 15 seconds of event duration.
    assertTrue(p.getInt("OASISDurationSecs", 0) >= 15, p.toString());
  }

  @Test
  void vimSaysItIsNotRegisteredAndGoesOnToItsSettings() throws Exception
  {
    assertTrue(run.out().contains("Vibration Impact Monitor module not registered"), run.out());
    // One header line and then one threshold line per channel, two in this layout.
    assertEquals(List.of(";Freq 1 Filter Corners 1.0 10.0", "Ch_1_Frequency_1_Threshold:-",
        "Ch_2_Frequency_1_Threshold:-"), Files.readAllLines(run.dir.resolve("SourceThresholds.cfg")));
    assertEquals("1.0,10.0", params().getValue("VIMFreqDescr1"));
  }

  /** Two VIMs of one runtime: one whose filter file ends in an empty line, one without its filter directory. */
  @Nested
  @TestInstance(TestInstance.Lifecycle.PER_CLASS)
  class VimFilters
  {
    Path dir;

    SMARTSRun vims;

    @BeforeAll
    void startTheVims(@TempDir Path dir) throws Exception
    {
      this.dir = dir;
      // VIM2 points at ./nofilters/, which is never created, while VIM reads the filter written
      // below.
      vims = new SMARTSRun(dir)
          .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./", "PreEventSec=2")
          .cfg("layout.cfg", "Type=SampleGenerator", "Name=SG", "SubscribesTo=SG_Enable", "",
              "Type=DataIntegrator", "Name=DI", "SubscribesTo=SG_Output", "",
              "Type=VIM", "Name=VIM", "SubscribesTo=DI_Output", "",
              "Type=VIM", "Name=VIM2", "SubscribesTo=DI_Output")
          .cfg("modules/SG.cfg", "Mode=0", "SPS=100", "FreqHz=1", "Peak=10000", "DigitizerId=dig1")
          .cfg("modules/DI.cfg")
          .cfg("modules/VIM.cfg", "FilterDirectory=./filters/", "ConfigFilePath=./", "OutputDir=./vim/",
              "ReportDir=./vim/")
          .cfg("modules/VIM2.cfg", "FilterDirectory=./nofilters/", "ConfigFilePath=./vim2/", "OutputDir=./vim2/",
              "ReportDir=./vim2/");
      Files.createDirectories(dir.resolve("filters"));
      // The final empty string gives the filter file a blank last line.
      Files.write(dir.resolve("filters/filter1.flt"), List.of("; Filter Corners 1.0 10.0", "1", "1 1", ""));
      vims.start(OASISTest.class.getName());
    }

    @AfterAll
    void stopTheVims()
    {
      vims.close();
    }

    @Test
    void aFilterFileEndingInAnEmptyLineLoads() throws Exception
    {
      // This layout's generator yields three channel lines, against two in the outer run.
      vims.waitFor("VIM's threshold file", 40, () -> Files.exists(dir.resolve("SourceThresholds.cfg")));
      assertEquals(List.of(";Freq 1 Filter Corners 1.0 10.0", "Ch_1_Frequency_1_Threshold:-",
          "Ch_2_Frequency_1_Threshold:-", "Ch_3_Frequency_1_Threshold:-"),
          Files.readAllLines(dir.resolve("SourceThresholds.cfg")));
    }

    @Test
    void aMissingFilterDirectoryIsReported() throws Exception
    {
      vims.waitFor("VIM2's error", 40, () -> vims.read("SMARTSError.txt").contains("No filters found"));
    }
  }
}
