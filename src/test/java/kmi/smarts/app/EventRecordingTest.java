/*
 * Runs one SMARTS runtime through two events and checks every product the event recording writes.
 * recordTwoEvents builds the layout with driftEventRun, writes the IIR coefficient files and
 * starts the runtime under this class's name. It waits for the drift event's seven files and one
 * SEISLOG file, then creates kbtri so that main's poll broadcasts KBTRI, and waits for fourteen
 * files and two SEISLOG files. Every test shares the static run and input. Each test reads the
 * runtime's output log or the events/ directory and compares samples with expected(), which
 * regenerates what each generator played.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import edu.sc.seis.seisFile.sac.SacHeader;
import edu.sc.seis.seisFile.sac.SacTimeSeries;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Matrix;

/**
 * Event recording in one run: two generators (channel 5 plays a quiet file with a
 * one-second burst at 12 s, channel 6 a 2 Hz sine) through DataIntegrator; OASISSimpleDrift makes
 * their difference the drift channel 7 that OASISDriftTrigger watches; EventRecorder records the
 * event for SAC, miniSEED, SEISLOG, MAT, SummaryData and JMASummary; then a KBTRI broadcast makes
 * a second event. DIYIIRTRGFilter filters channel 6 beside them.
 */
class EventRecordingTest
{
  /**
   * N is the number of samples in channel 5's input file, 40 s at SG5's 100 SPS. BURST is the
   * index where the 100-sample burst starts, which is 12 s into the data.
   */
  static final int N = 4000, BURST = 1200;
  /**
   * Converts counts to g with channel 7's FullScale, FullScaleADCCounts and Sensitivity from
   * hardware.cfg. One count is 2.5 / 8388608 / 1.25, about 2.38e-7 g.
   */
  static final double G_PER_COUNT = 2.5 / 8388608 / 1.25;

  @TempDir
  static Path tmp;

  static SMARTSRun run;
  /**
   * driftEventRun fills this array, and expected() reads it for channel 5.
   */
  static int[] input = new int[N];

  /** Starts the runtime, prints the file broadcasts, and sends KBTRI once the file kbtri exists. */
  public static void main(String[] args) throws Exception
  {
    // The handler is subscribed before SMARTSApp.main, so broadcasts sent while the runtime starts
    // are also printed.
    EventMgr.Global.subscribe("Broadcast", new EventHandler()
    {
      public void handle(NamedEvent event)
      {
        Parameters p = (Parameters) event.getData();
        // The "" default keeps a broadcast without Argv0 from failing. Only names starting with
        // "New" are printed, so the NewFile announcements appear in the output as "Broadcast:
        // NewFile <path> <kind>", which eachFileIsAnnouncedWithItsThumbnails searches for.
        if (p.getValue("Argv0", "").startsWith("New"))
          System.out.println("Broadcast: " + p.getValue("Argv0") + " " + p.getValue("Argv1") + " "
                             + p.getValue("Argv2"));
      }

      public String getName()
      {
        return "EventRecordingTest";
      }
    });
    SMARTSApp.main(args);
    // Polls every 200 ms for kbtri in the working directory. recordTwoEvents creates that file
    // only after the drift event's files exist, so the keyboard event always comes second.
    while (!new File("kbtri").exists())
      Thread.sleep(200);
    Parameters kbtri = new Parameters();
    // Argc counts the two arguments set below, Argv0 and Argv1.
    kbtri.setValue("Argc", "2");
    kbtri.setValue("Argv0", "KBTRI");
    kbtri.setValue("Argv1", "1");
    SMARTSModule.broadcast(kbtri);
  }

  @BeforeAll
  static void recordTwoEvents() throws Exception
  {
    // The archivers, SummaryData and JMASummary all subscribe to EventRecorder_Output. Two
    // DIYIIRTRGFilters filter SG6's samples, and each writes to its own text archive. MatLabSOH
    // writes to events/soh/ so that its file does not count among the top-level events/ files.
    run = driftEventRun(tmp,
            "Type=SACArchiver", "Name=SAC", "SubscribesTo=EventRecorder_Output", "",
            "Type=MiniSeedArchiver", "Name=MiniSeed", "SubscribesTo=EventRecorder_Output", "",
            "Type=SEISLOGArchiver", "Name=SEISLOG", "SubscribesTo=EventRecorder_Output", "",
            "Type=MatLabL5Archiver", "Name=MatLab", "SubscribesTo=EventRecorder_Output", "",
            "Type=MatLabL5Archiver", "Name=MatLabSOH", "SubscribesTo=EventRecorder_Output", "",
            "Type=SummaryData", "Name=Summary", "SubscribesTo=EventRecorder_Output", "",
            "Type=JMASummary", "Name=JMA", "SubscribesTo=EventRecorder_Output", "",
            "Type=DIYIIRTRGFilter", "Name=IIR", "SubscribesTo=SG6_Output", "",
            "Type=TextSampleArchiver", "Name=IIRText", "SubscribesTo=IIR_Output", "",
            "Type=DIYIIRTRGFilter", "Name=BadIIR", "SubscribesTo=SG6_Output", "",
            "Type=TextSampleArchiver", "Name=BadIIRText", "SubscribesTo=BadIIR_Output")
        .cfg("modules/SAC.cfg", "OutputDir=./events/")
        .cfg("modules/MiniSeed.cfg", "OutputDir=./events/", "Compression=Steim2")
        .cfg("modules/SEISLOG.cfg", "OutputDir=./events/", "MaxDataAge=0")
        .cfg("modules/MatLab.cfg", "OutputDir=./events/")
        .cfg("modules/MatLabSOH.cfg", "OutputDir=./events/soh/", "SOH=true")
        .cfg("modules/Summary.cfg", "OutputDir=./events/")
        .cfg("modules/JMA.cfg", "OutputDir=./events/", "ChannelGroup1=HNZ,HNE,HNZ")
        .cfg("modules/IIR.cfg", "Coefficients=iir.txt")
        .cfg("modules/IIRText.cfg", "OutputDir=./", "ForcedFlush=true")
        .cfg("modules/BadIIR.cfg", "Coefficients=bad.txt")
        .cfg("modules/BadIIRText.cfg", "OutputDir=./", "ForcedFlush=true");
    // The coefficient file's first line states the recurrence that
    // iirFilterRunsItsCoefficientsAndABadFilePassesThrough recomputes.
    Files.write(run.dir.resolve("iir.txt"), List.of("; y = 0.5 (x[n] + x[n-1]) - 0.5 y[n-1]", "0.5", "1 1", "0.5 1"));
    // The test expects BadIIR to pass the samples through unchanged with this file.
    Files.write(run.dir.resolve("bad.txt"), List.of("0.5", "1 1 1"));
    run.start(EventRecordingTest.class.getName());
    // Seven top-level files per event: two SAC files, two miniSEED files, one MAT file, one
    // summary and one JMA summary. SEISLOG writes into events/ST1 and is counted separately.
    run.waitFor("the drift event's files", 60, () -> events("1970*").size() == 7 && seislogFiles() == 1);
    // Creating kbtri only now keeps the keyboard event from starting before the drift event's
    // files are complete.
    Files.createFile(run.dir.resolve("kbtri"));
    run.waitFor("the keyboard event's files", 60, () -> events("1970*").size() == 14 && seislogFiles() == 2);
  }

  /**
   * The runtime in dir set up for the drift event: channel 5 of Sta1 plays a quiet file with a
   * burst at 12 s, channel 6 a 2 Hz sine; the drift of their difference triggers EventRecorder,
   * whose output feeds the modules of moreLayout.
   */
  static SMARTSRun driftEventRun(Path dir, String... moreLayout) throws IOException
  {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < N; i++)
    {
      // Samples are zero except during one second: for i in [1200, 1300) the value is
      // 20000·sin((i−1200)/5). For example, i = 1208 gives 20000·sin(1.6) ≈ 19991.
      input[i] = (i >= BURST && i < BURST + 100) ? (int) (20000 * Math.sin((i - BURST) / 5.0)) : 0;
      lines.add("" + input[i]);
    }
    // DI merges both generators and serves EventRecorder's requests. Drift watches the merged
    // data, and both triggers watch Drift. Voter2 needs two drift votes, so it never fires here.
    // Only DriftTrigger feeds EventRecorder.
    List<String> layout = new ArrayList<>(List.of(
            "Type=SampleGenerator", "Name=SG5", "SubscribesTo=SG5_Enable", "",
            "Type=SampleGenerator", "Name=SG6", "SubscribesTo=SG6_Enable", "",
            "Type=DataIntegrator", "Name=DI", "SubscribesTo=SG5_Output SG6_Output EventRecorder_Request", "",
            "Type=OASISSimpleDrift", "Name=Drift", "SubscribesTo=DI_Output", "",
            "Type=OASISDriftTrigger", "Name=DriftTrigger", "SubscribesTo=Drift_Output", "",
            "Type=OASISDriftTrigger", "Name=Voter2", "SubscribesTo=Drift_Output", "",
            "Type=EventRecorder", "Name=EventRecorder", "SubscribesTo=DriftTrigger_Output", ""));
    // The EventRecorder block ends with "", which separates it from the first block appended here.
    layout.addAll(List.of(moreLayout));
    // PreEventSec=10 with a trigger at 12 s makes the event start at 2 s, hence the 19700101000002
    // file names and the offset of 200 samples at 100 SPS used by the tests. PostEventSec=5 sets
    // the end that sacFilesHoldTheEventSpanOfGeneratedSamples checks.
    SMARTSRun run = new SMARTSRun(dir)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=2", "Sta1.Name=ST1",
            "Sta1.ch1.Id=A1", "Sta1.ch2.Id=A2", "Sta1.ch1.OffsetUp=3", "Sta1.ch2.OffsetUp=0",
            "Sta1.ch5.Id=HNZ", "Sta1.ch6.Id=HNE", "Sta1.FirstDriftChannel=7", "Sta1.NDigitizerChannels=7",
            "Sta1.ch7.FullScale=2.5", "Sta1.ch7.FullScaleADCCounts=8388608", "Sta1.ch7.Sensitivity=1.25")
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./data/",
            "TempDataDir=./tmp/", "PreEventSec=10", "PostEventSec=5", "Thumbnails=true",
            "SNSCALTime=-3600000")   // no sensor calibration near the 1970 data
        .cfg("layout.cfg", layout.toArray(new String[0]))
        .cfg("modules/SG5.cfg", "ChannelNumber=5", "DigitizerId=Sta1", "Mode=100", "SPS=100", "NSweeps=1")
        .cfg("modules/SG6.cfg", "ChannelNumber=6", "DigitizerId=Sta1", "Mode=0", "SPS=100", "FreqHz=2",
            "Peak=1000")
        .cfg("modules/DI.cfg")
        .cfg("modules/Drift.cfg", "Drift=A1:A2", "NPhysicalChannels=2", "DigitizerId=Sta1", "ChannelNumber=7")
        .cfg("modules/DriftTrigger.cfg", "DriftLevel1=0.5", "TriggerHoldOff=0")
        .cfg("modules/Voter2.cfg", "DriftLevel1=0.5", "DriftsVotes1=2", "TriggerHoldOff=0")
        .cfg("modules/EventRecorder.cfg", "EventEndDelay=1");
    // SG5 plays this file, one sample per line.
    Files.write(run.dir.resolve("SG5_Input.txt"), lines);
    // Creates the directory named by TempDataDir before the run starts.
    Files.createDirectories(run.dir.resolve("tmp"));
    return run;
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  /** The names of the files in events/ matching the glob, sorted. */
  static List<String> events(String glob)
  {
    List<String> names = new ArrayList<>();
    // An IOException, such as events/ not existing yet, leaves the list empty, so a waitFor
    // condition stays false instead of throwing.
    try (var files = Files.newDirectoryStream(run.dir.resolve("events"), glob))
    {
      files.forEach(p -> names.add(p.getFileName().toString()));
    }
    catch (java.io.IOException e)
    {
    }
    // Sorting in natural order lets callers compare the result against List.of literals.
    names.sort(null);
    return names;
  }

  static int seislogFiles()
  {
    String[] names = run.dir.resolve("events/ST1").toFile().list();
    // list() returns null while events/ST1 does not exist, which counts as zero files.
    return names == null ? 0 : names.length;
  }

  static Path event(String name)
  {
    return run.dir.resolve("events").resolve(name);
  }

  /** The generator's sample n of channel 5 (the file, then the last value, 0) and channel 6. */
  static int expected(int channel, long n)
  {
    if (channel == 5)
      return n < N ? input[(int) n] : 0;
    // Channel 6 is 1000·sin(2π·2·n/100) rounded. For example, n = 12 gives 1000·sin(0.48π) ≈ 998,
    // and n = 25 gives 0.
    return (int) Math.round(1000 * Math.sin(2 * Math.PI * 2 * n / 100));
  }

  /** The data stream times (ms) of the log lines that match prefix + a time. */
  static List<Long> times(String prefix)
  {
    List<Long> list = new ArrayList<>();
    // Every occurrence in the whole output is collected in order, so the same prefix logged twice
    // yields two times.
    Matcher m = Pattern.compile(Pattern.quote(prefix) + "1970/01/01 (\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?")
        .matcher(run.out());
    while (m.find())
      list.add(1000L * (3600 * Integer.parseInt(m.group(1)) + 60 * Integer.parseInt(m.group(2))
          + Integer.parseInt(m.group(3))) + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4).substring(1))));
    return list;
  }

  @Test
  void driftCrossingAndKeyboardTriggerEachMakeOneEvent()
  {
    List<Long> started = times("EventRecorder: Event triggered at data stream time: ");
    List<Long> ended = times("EventRecorder: Event ended at data stream time: ");
    List<Long> keyboard = times("DriftTrigger: Keyboard triggered at data stream time: ");
    assertEquals(2, started.size(), run.out());
    // The first event starts at the burst, 12 s into the data.
    assertEquals(12000, started.get(0), "the burst crosses the drift level at 12.02 s");
    assertEquals(1, keyboard.size(), run.out());
    // The second event's start equals the keyboard time truncated to the whole second. For
    // example, 15730 ms becomes 15000.
    assertEquals(keyboard.get(0) / 1000 * 1000, started.get(1));
    // The *02 glob matches only the first event's two SAC files.
    assertEquals(List.of("19700101000002.ST1.HNE", "19700101000002.ST1.HNZ"), events("*02.ST1.*"));
    List<String> sac = events("*.ST1.HNZ");
    // The second SAC name is the second start minus PreEventSec, formatted by hhmmss. For example,
    // a start of 95000 ms gives 85 s, which is 000125.
    assertEquals(List.of("19700101000002.ST1.HNZ", String.format("19700101%06d.ST1.HNZ",
        hhmmss(started.get(1) - 10000))), sac);
    // the second voter wants two drift votes and has only one
    assertFalse(run.out().contains("Voter2: System triggered"), run.out());
  }

  static int hhmmss(long ms)
  {
    long s = ms / 1000;
    // For example, 3725000 ms is 3725 s, which gives 1·10000 + 2·100 + 5 = 10205 (01:02:05).
    return (int) (s / 3600 * 10000 + s / 60 % 60 * 100 + s % 60);
  }

  @Test
  void sacFilesHoldTheEventSpanOfGeneratedSamples() throws Exception
  {
    long keyboard = times("DriftTrigger: Keyboard triggered at data stream time: ").get(0);
    // The event ends PostEventSec after the last detrigger before the keyboard trigger, which
    // belongs to the first event.
    long end = times("DriftTrigger: System detriggered at data stream time: ").stream()
        .filter(t -> t < keyboard).max(Long::compare).get() + 5000;   // PostEventSec after the last
    for (int channel = 5; channel <= 6; channel++)
    {
      SacTimeSeries sac = SacTimeSeries.read(event("19700101000002.ST1.H" + (channel == 5 ? "NZ" : "NE")).toFile());
      SacHeader h = sac.getHeader();
      assertEquals("ST1", h.getKstnm().trim());
      // The file starts at 00:00:02.000, 10 s before the trigger at 12 s.
      assertEquals(List.of(1970, 1, 0, 0, 2, 0), List.of(h.getNzyear(), h.getNzjday(), h.getNzhour(),
          h.getNzmin(), h.getNzsec(), h.getNzmsec()));
      float[] y = sac.getY();
      // At 100 SPS sample i lies 10·i ms after the 2000 ms start. The last sample may fall up to 2
      // s after the computed end.
      long last = 2000 + (y.length - 1) * 10L;
      assertTrue(last >= end && last < end + 2000, "last sample at " + last + " for an end of " + end);
      for (int i = 0; i < y.length; i++)
        assertEquals(expected(channel, 200 + i), (int) y[i], "sample " + i);
    }
  }

  @Test
  void miniSeedFileDecodesToTheSacSamples() throws Exception
  {
    float[] sac = SacTimeSeries.read(event("19700101000002.ST1.HNZ").toFile()).getY();
    List<Integer> samples = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(new FileInputStream(event("19700101000002.KX.TEST..HNZ.mseed").toFile())))
    {
      while (true)
      {
        // Reads 512-byte records until EOFException ends the loop, which the empty catch below
        // absorbs.
        DataRecord r = (DataRecord) SeedRecord.read(in, 512);
        // Each record must start exactly where the samples already decoded end, so a gap or
        // overlap between records fails here. Format 11 is Steim2 in the SEED standard.
        assertEquals(2000 + samples.size() * 10L, r.getHeader().getStartBtime().toInstant().toEpochMilli());
        assertEquals(11, ((Blockette1000) r.getBlockettes(1000)[0]).getEncodingFormat(), "Steim2");
        for (int v : r.decompress().getAsInt())
          samples.add(v);
      }
    }
    catch (EOFException e)
    {
    }
    assertEquals(sac.length, samples.size());
    for (int i = 0; i < sac.length; i++)
      assertEquals((int) sac[i], samples.get(i));
  }

  @Test
  void seislogFileHoldsBothChannelsSecondBySecond() throws Exception
  {
    // The SAC file's length gives n, the samples per channel in the event.
    int n = SacTimeSeries.read(event("19700101000002.ST1.HNZ").toFile()).getY().length;
    byte[] bytes = Files.readAllBytes(event("ST1/19700101000002.000_ST1.dat"));
    String header = new String(bytes, 0, 1060);
    // The first 16 header characters are the channel count, SPS and sample count, left-justified
    // in widths 3, 5 and 8. For example, n = 1900 gives "2  100  1900    ".
    assertEquals(String.format("%-3s%-5s%-8s", 2, 100, n), header.substring(0, 16));
    assertEquals("19700101000002.000 1", header.substring(16, 36));
    // The size is the 1060-byte header plus 2 channels × n samples × 4-byte ints.
    assertEquals(1060 + 2 * n * 4, bytes.length);
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // Data goes second by second: channel 5's 100 samples, then channel 6's. Integer division
    // skips a partial last second.
    for (int second = 0; second < n / 100; second++)
      for (int channel = 5; channel <= 6; channel++)
      {
        boolean quiet = true;
        for (int i = 0; i < 100; i++)
          quiet &= expected(channel, 200 + second * 100 + i) == 0;
        for (int i = 0; i < 100; i++)
          assertEquals(quiet ? Integer.MAX_VALUE : expected(channel, 200 + second * 100 + i),
              b.getInt(1060 + 4 * ((second * 2 + channel - 5) * 100 + i)));
      }
  }

  @Test
  void matFileHoldsEachChannelInCounts() throws Exception
  {
    Mat5File mat = Mat5.readFromFile(event("19700101000002.TEST.mat").toString());
    assertEquals("19700101000002.TEST", mat.getChar("EventId").getString());
    assertEquals("1970-01-01T00:00:02.000Z", mat.getChar("StartTime").getString());
    // Only channel 5's SPS matrix is checked here. Every channel's samples are compared below,
    // with the same 200-sample offset as the SAC files.
    assertEquals(100, mat.getMatrix("Ch_1_5_HNZ_SPS").getInt(0));
    for (int channel = 5; channel <= 6; channel++)
    {
      Matrix m = mat.getMatrix("Ch_1_" + channel + "_H" + (channel == 5 ? "NZ" : "NE"));
      for (int i = 0; i < m.getNumRows(); i++)
        assertEquals(expected(channel, 200 + i), m.getDouble(i), "sample " + i);
    }
  }

  @Test
  void matArchiverWithSohArchivingOnKeepsEveryChannel() throws Exception
  {
    // The SOH archiver's file is awaited through main's printed NewFile broadcast before it is
    // read.
    run.waitFor("the SOH archiver's MAT file", 30, () -> run.out().contains("NewFile ./events/soh/19700101000002.TEST.mat "));
    Mat5File mat = Mat5.readFromFile(event("soh/19700101000002.TEST.mat").toString());
    assertEquals(100, mat.getMatrix("Ch_1_5_HNZ_SPS").getInt(0));
    // The SOH-enabled archiver must also hold channel 6, so both SPS matrices are read.
    assertEquals(100, mat.getMatrix("Ch_1_6_HNE_SPS").getInt(0));
  }

  @Test
  void eachFileIsAnnouncedWithItsThumbnails() throws Exception
  {
    for (String name : List.of("19700101000002.ST1.HNZ", "19700101000002.KX.TEST..HNE.mseed",
                               "ST1/19700101000002.000_ST1.dat", "19700101000002.TEST.mat"))
    {
      // The thumbnail name is the file's base name, without its events/ subdirectory.
      String file = new File(name).getName();
      assertTrue(run.out().contains("Broadcast: NewFile ./events/" + name + " event"), run.out());
      assertTrue(run.out().contains("Broadcast: NewFile ./data/png/" + file + ".png image"), run.out());
      // SAC and miniSEED files hold one channel; the SEISLOG and MAT files hold two.
      int channels = name.contains("HN") ? 1 : 2;
      var image = ImageIO.read(run.dir.resolve("data/png/" + file + ".png").toFile());
      // The image is 675 pixels wide and 145 pixels tall per channel. For example, the MAT file
      // gives 675×290.
      assertEquals(List.of(675, 145 * channels), List.of(image.getWidth(), image.getHeight()));
      image = ImageIO.read(run.dir.resolve("data/png/" + file + ".th.png").toFile());
      // The .th.png thumbnail is 154 pixels wide and 29 pixels tall per channel.
      assertEquals(List.of(154, 29 * channels), List.of(image.getWidth(), image.getHeight()));
    }
  }

  /** The summary rows' minimum and maximum against the event's samples, less their mean, in g and gal. */
  @Test
  void summariesHoldTheEventsPeaks() throws Exception
  {
    int n = SacTimeSeries.read(event("19700101000002.ST1.HNZ").toFile()).getY().length;
    String summary = new String(Files.readAllBytes(event(events("*.TEST.txt").get(0))));
    String jma = new String(Files.readAllBytes(event(events("*.TEST.JMA.txt").get(0))));
    // Only the drift channel ch7 triggered the event.
    assertTrue(summary.contains("1 Channel(s) Triggered: Sta1.ch7"), summary);
    // The JMA text must contain a row that starts with the ChannelGroup1 value, then a number,
    // then a frequency in Hz.
    assertTrue(jma.matches("(?s).*JMA Processing:.*\nHNZ,HNE,HNZ +[0-9.-]+ +[0-9.]+Hz.*"), jma);
    for (int channel = 5; channel <= 6; channel++)
    {
      double mean = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      for (int i = 0; i < n; i++)
        mean += expected(channel, 200 + i) / (double) n;
      for (int i = 0; i < n; i++)
      {
        min = Math.min(min, expected(channel, 200 + i) - mean);
        max = Math.max(max, expected(channel, 200 + i) - mean);
      }
      String id = channel == 5 ? "HNZ" : "HNE";
      assertRow(summary, "Sta1.ch" + channel, id, min * G_PER_COUNT, max * G_PER_COUNT, 1e-6);
      // Multiplying g by 981 gives gal (cm/s²). The tolerances are 1e-6 g and 1e-3 gal.
      assertRow(jma, "Sta1.ch" + channel, id, min * G_PER_COUNT * 981, max * G_PER_COUNT * 981, 1e-3);
    }
  }

  static void assertRow(String text, String channel, String id, double min, double max, double delta)
  {
    // A row is matched by channel, id and 100 SPS, followed by two whitespace-separated numbers,
    // minimum then maximum. Only the first match is checked.
    Matcher m = Pattern.compile(Pattern.quote(channel) + " +" + id + " +100 +(\\S+) +(\\S+)").matcher(text);
    assertTrue(m.find(), text);
    assertEquals(min, Double.parseDouble(m.group(1)), delta, text);
    assertEquals(max, Double.parseDouble(m.group(2)), delta, text);
  }

  @Test
  void iirFilterRunsItsCoefficientsAndABadFilePassesThrough() throws Exception
  {
    List<Integer> filtered = new ArrayList<>(), passed = new ArrayList<>();
    SMARTSRun.tsaBlocks(run.dir.resolve("IIRText_Output.txt")).values().forEach(filtered::addAll);
    SMARTSRun.tsaBlocks(run.dir.resolve("BadIIRText_Output.txt")).values().forEach(passed::addAll);
    // Both archives must hold at least the 1000 samples compared below.
    assertTrue(filtered.size() >= 1000 && passed.size() >= 1000);
    double x1 = 0, y1 = 0;
    for (int i = 0; i < 1000; i++)
    {
      int x = expected(6, i);
      // y1 stays unrounded between steps, and only the comparison rounds it. For example, x = 0
      // then 125 gives y = 0 and then 62.5, which rounds to 63. Next, x = 249 gives 0.5·(249 +
      // 125) − 31.25 = 155.75, which rounds to 156.
      y1 = 0.5 * (x + x1) - 0.5 * y1;
      x1 = x;
      assertEquals(Math.round(y1), (long) filtered.get(i), "sample " + i);
      // With bad.txt the filter's output must equal its input exactly.
      assertEquals(x, passed.get(i), "sample " + i);
    }
  }
}
