/*
 * Tests that read back the drift event of EventRecordingTest as written by the other event
 * archivers. @BeforeAll builds two runtimes once for the class. The first is the drift-event run
 * with extra archiver modules and added hardware settings; it waits until every path in FILES is
 * announced, then reads the per-channel sample count n from the COSMOS header. Each format test
 * parses its file's bytes and checks the samples through assertSamples against
 * EventRecordingTest.expected. The second runtime, started with this class's main, prints the
 * first packets of three plug-in outputs. The last test parses those printed lines. Both runtimes
 * close in @AfterAll.
 */
package kmi.smarts.app;

import static kmi.smarts.app.EventRecordingTest.expected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.SMARTSData;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.GenPacket;
import kmi.tools.NamedEvent;

/**
 * The other event archivers on the drift event of EventRecordingTest: COSMOS, MSM,
 * SEISAN (also into a SEISAN database), SUDS, BCSIMS and EVT (zipped) files under formats/, read
 * back against the generated samples; beside it, a second runtime's generators publish through
 * the GEN and GENC output plug-in layouts and a GENC layout that bundles three seconds.
 */
class EventFormatsTest
{
  @TempDir
  static Path tmp;

  /**
   * Names of the event's files, whose time stamps are 00:00:02 on 1970-01-01.
   */
  static final String SEISAN = "1970-01-01-0000-02S.KX____002", EVT = "19700101000002.ST1.ch5.TEST.evt",
      ZIP = "19700101000002.TEST.evt.zip";
  /**
   * Every one of these must appear as a NewFile announcement before any test runs.
   */
  static final List<String> FILES = List.of("formats/19700101000002.KX.ST1..HNZ.v0",
      "formats/19700101000002.KX.ST1..HNE.v0", "formats/19700101000002_1.txt", "formats/" + SEISAN,
      "seisan/wav/KX___/1970/01/" + SEISAN, "formats/19700101000002.KX.sud",
      "formats/19700101000002.TEST.bcs", "formats/" + EVT, "formats/" + ZIP);

  static SMARTSRun run, plugins;
  static int n;   // samples a channel in the event

  /** Prints the first packets of the plug-in outputs, then runs as EventRecordingTest.main. */
  public static void main(String[] args) throws Exception
  {
    // Subscribes on the global EventMgr before the runtime's main runs, so the first packets of
    // each topic are caught.
    for (String topic : List.of("GenSG_Output", "GencSG_Output", "BundleSG_Output"))
      EventMgr.Global.subscribe(topic, new EventHandler()
      {
        int count = 0;

        public void handle(NamedEvent event)
        {
          SMARTSData sd = (SMARTSData) event.getData();
          // count advances only on packets with data, so at most three are printed per topic. Each
          // line gives the start time, then the samples decoded from the binary Samples block,
          // then the record's own samples; the last test compares the two lists.
          if (sd != null && count++ < 3)
            System.out.println("Packet " + topic + " " + sd.getParams().getValue("BinaryDataFormat") + " "
                + sd.getStartTime() + " "
                + Arrays.toString(new GenPacket(sd.getBinaryData("Samples")).getSamples()) + " "
                + Arrays.toString(Arrays.copyOf(sd.getSamples(), sd.getNSamples())));
        }

        public String getName()
        {
          return "EventFormatsTest";
        }
      });
    // Everything else runs as the drift event's main.
    EventRecordingTest.main(args);
  }

  @BeforeAll
  static void recordTheDriftEvent() throws Exception
  {
    // Eight archiver modules subscribe to the recorder's output. SEISANDB also files into a SEISAN
    // database, and BadEVT is given a directory it cannot create.
    run = EventRecordingTest.driftEventRun(tmp,
            "Type=COSMOSArchiver", "Name=COSMOS", "SubscribesTo=EventRecorder_Output", "",
            "Type=MSMArchiver", "Name=MSM", "SubscribesTo=EventRecorder_Output", "",
            "Type=SEISANArchiver", "Name=SEISAN", "SubscribesTo=EventRecorder_Output", "",
            "Type=SEISANArchiver", "Name=SEISANDB", "SubscribesTo=EventRecorder_Output", "",
            "Type=SUDSArchiver", "Name=SUDS", "SubscribesTo=EventRecorder_Output", "",
            "Type=BCSIMSArchiver", "Name=BCSIMS", "SubscribesTo=EventRecorder_Output", "",
            "Type=AltusEvtArchiver", "Name=EVT", "SubscribesTo=EventRecorder_Output", "",
            "Type=AltusEvtArchiver", "Name=BadEVT", "SubscribesTo=EventRecorder_Output")
        .cfg("modules/COSMOS.cfg", "OutputDir=./formats/", "NorthAzimuth=0,0,0,0,45,90")
        .cfg("modules/MSM.cfg", "OutputDir=./formats/")
        .cfg("modules/SEISAN.cfg", "OutputDir=./formats/")
        .cfg("modules/SEISANDB.cfg", "OutputDir=./seisan/", "DirectToDB=true")
        .cfg("modules/SUDS.cfg", "OutputDir=./formats/")
        .cfg("modules/BCSIMS.cfg", "OutputDir=./formats/")
        .cfg("modules/EVT.cfg", "OutputDir=./formats/", "ZipSingleFiles=true")
        // a folder that can't be made: under a file
        .cfg("modules/BadEVT.cfg", "OutputDir=./SG5_Input.txt/");
    // beside it, the output plug-ins in a runtime of their own
    plugins = new SMARTSRun(tmp.resolve("plugins"))
        .cfg("layout.cfg", "Type=SampleGenerator", "Name=GenSG", "SubscribesTo=GenSG_Enable", "",
            "Type=SampleGenerator", "Name=GencSG", "SubscribesTo=GencSG_Enable", "",
            "Type=SampleGenerator", "Name=BundleSG", "SubscribesTo=BundleSG_Enable")
        .cfg("modules/GenSG.cfg", "ChannelNumber=1", "DigitizerId=Sta2", "Mode=0", "SPS=100", "FreqHz=2",
            "Peak=1000", "OutputPluginLayout=GEN")
        .cfg("modules/GencSG.cfg", "ChannelNumber=2", "DigitizerId=Sta2", "Mode=0", "SPS=100", "FreqHz=31",
            "Peak=8000000", "OutputPluginLayout=GENC")
        .cfg("modules/BundleSG.cfg", "ChannelNumber=3", "DigitizerId=Sta2", "Mode=0", "SPS=100", "FreqHz=2",
            "Peak=1000", "OutputPluginLayout=Bundle")
        .cfg("pluginlo/Bundle.cfg", "Plugins=GencFormatter", "PFSTStyle=Antelope", "ORBDataLatency=3")
        .start(EventFormatsTest.class.getName());
    // Appended before start. The Sta1 latitude shows in the SEISAN channel header, and channel 5's
    // sensitivity in the SEISAN and BCSIMS headers. The JST zone of dig1 must not change the GMT
    // label checked below.
    Files.write(run.dir.resolve("config/hardware.cfg"), List.of("Sta1.LocalGPSLatitude=34.5",
        "Sta1.ch5.Sensitivity=2.5", "dig1.LocalGPSTZString=JST"), StandardOpenOption.APPEND);
    // The three style files are copied into the run directory before start.
    for (String style : List.of("defaultcosmos.cfg", "defaultmsm.cfg", "defaultseisan.cfg"))
      Files.copy(SMARTSRun.ROOT.resolve(style), run.dir.resolve(style));
    run.start(EventFormatsTest.class.getName());
    // Each announcement reads "NewFile ./path " with a trailing space, so a name that merely
    // starts with another does not match.
    run.waitFor("the event's files", 90, () -> FILES.stream().allMatch(f -> run.out().contains("NewFile ./" + f + " ")));
    String cosmos = read("19700101000002.KX.ST1..HNZ.v0");
    // The COSMOS text header gives the raw sample count per channel.
    Matcher m = Pattern.compile(" *(\\d+) raw accel.pts").matcher(cosmos);
    assertTrue(m.find(), cosmos);
    n = Integer.parseInt(m.group(1));
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
    plugins.close();
  }

  static String read(String name) throws Exception
  {
    return new String(Files.readAllBytes(run.dir.resolve("formats").resolve(name)));
  }

  static void assertAnnounced(String path, String kind)
  {
    // Matches the whole broadcast, "Broadcast: NewFile ./<path> <kind>", where kind is event or
    // zip.
    assertTrue(run.out().contains("Broadcast: NewFile ./" + path + " " + kind), run.out());
  }

  /** The event's samples of channel 5 then 6, from sample 200 (2 s) on. */
  static void assertSamples(int channel, List<Integer> samples)
  {
    // The event starts 2 s into the generated signal, so at 100 sps sample i of the file is
    // generated sample 200 + i.
    assertEquals(n, samples.size());
    for (int i = 0; i < n; i++)
      assertEquals(expected(channel, 200 + i), samples.get(i), "channel " + channel + " sample " + i);
  }

  @Test
  void cosmosFileEachChannelWithItsHeaderBlocksAndCounts() throws Exception
  {
    // Over 10 s of samples, in whole seconds at 100 sps.
    assertTrue(n > 1000 && n % 100 == 0, "" + n);
    for (int channel = 5; channel <= 6; channel++)
    {
      // Channel 5 is HNZ and channel 6 is HNE.
      String name = "19700101000002.KX.ST1..HN" + (channel == 5 ? "Z" : "E") + ".v0";
      assertAnnounced("formats/" + name, "event");
      List<String> lines = Files.readAllLines(run.dir.resolve("formats").resolve(name));
      assertEquals("Station: ST1      Network: KX   Channel:   " + channel, lines.get(1).substring(0, 44));
      assertEquals("Rcrd start time: 01/01/1970 00:00:02.000 GMT", lines.get(3).substring(0, 44));
      assertEquals(" 100 Integer-header values follow on  10 lines, Format= (10I8)", lines.get(6));
      assertEquals(1970, Integer.parseInt(lines.get(8).substring(24, 32).trim()), "STARTYEAR, slot 14");
      assertEquals(" 100 Real-header values follow on  17 lines, Format= (6F13.6)", lines.get(17));
      assertEquals(2.0, Double.parseDouble(lines.get(19).substring(52, 65)), "STARTSECOND, slot 11");
      List<Integer> samples = new ArrayList<>();
      for (String line : lines.subList(37, 37 + (n + 7) / 8))
        for (int i = 0; i < line.length(); i += 10)
          samples.add(Integer.parseInt(line.substring(i, i + 10).trim()));
      assertSamples(channel, samples);
      assertEquals("End-of-data for Chan   " + channel + " acceleration", lines.get(37 + (n + 7) / 8));
    }
  }

  @Test
  void cosmosHeaderGivesTheConfiguredNorthAzimuth() throws Exception
  {
    for (int channel = 5; channel <= 6; channel++)
    {
      String line5 = read("19700101000002.KX.ST1..HN" + (channel == 5 ? "Z" : "E") + ".v0").split("\n")[4];
      // Columns 72 to 75 of the fifth line hold the azimuth. Channels 5 and 6 take the fifth and
      // sixth entries of NorthAzimuth, 45 and 90.
      assertEquals(channel == 5 ? "45" : "90", line5.substring(72, 76).trim(), line5);
    }
  }

  @Test
  void msmFileHoldsBothChannelsInColumns() throws Exception
  {
    assertAnnounced("formats/19700101000002_1.txt", "event");
    List<String> lines = Files.readAllLines(run.dir.resolve("formats/19700101000002_1.txt"));
    assertEquals("Channel numbers:       5/6/", lines.get(7).trim());
    assertEquals("Sample rates:          100/100/", lines.get(8).trim());
    // Sample counts are written as decimals.
    assertEquals("Samples:               " + n + ".0/" + n + ".0/", lines.get(22).trim());
    // 28 header lines, then one row per sample.
    assertEquals(28 + n, lines.size());
    for (int channel = 5; channel <= 6; channel++)
    {
      List<Integer> samples = new ArrayList<>();
      for (String line : lines.subList(28, 28 + n))
        samples.add(Integer.parseInt(line.substring((channel - 5) * 10, (channel - 4) * 10).trim()));
      assertSamples(channel, samples);
    }
  }

  /** The Fortran records of a SEISAN file: each framed by its length before and after. */
  static List<byte[]> records(Path file) throws Exception
  {
    // Each record is a big-endian 4-byte length, that many bytes, then the same length again. A
    // mismatch fails the assertion, and a truncated file throws BufferUnderflowException.
    List<byte[]> records = new ArrayList<>();
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
    while (b.hasRemaining())
    {
      byte[] r = new byte[b.getInt()];
      b.get(r);
      assertEquals(r.length, b.getInt());
      records.add(r);
    }
    return records;
  }

  @Test
  void seisanFileAndItsDatabaseEntry() throws Exception
  {
    String name = SEISAN;
    assertAnnounced("formats/" + name, "event");
    List<byte[]> records = records(run.dir.resolve("formats").resolve(name));
    // Each channel has two records: its header at 12 or 14, then its samples at 13 or 15.
    assertEquals(2 + 10 + 2 * 2, records.size());
    String header = new String(records.get(0));
    assertEquals(" KX", header.substring(0, 3));
    assertEquals("  2 70   1  1  1  0  0  2.000", header.substring(30, 59));
    // Duration in seconds at columns 60–68: n / 100 at 100 sps.
    assertEquals(n / 100.0, Double.parseDouble(header.substring(60, 69)));
    // Record 2 lists the first channel with offset 0.00 and its duration in whole seconds.
    assertEquals(" ST1 HNZ     0.00    " + n / 100 + ".00", new String(records.get(2)).substring(0, 26));
    for (int channel = 5; channel <= 6; channel++)
    {
      String ch = new String(records.get(12 + 2 * (channel - 5)));
      assertEquals(1040, ch.length());
      assertEquals("ST1  HN" + (channel == 5 ? "Z" : "E") + "  70   1  1  1  0  0  2.000  100.00" + String.format("%7d", n),
          ch.substring(0, 50));
      // From the appended Sta1.LocalGPSLatitude.
      assertEquals(" 34.5000", ch.substring(51, 59), "the channel's station latitude");
      // Channel 5's value comes from the appended Sensitivity=2.5.
      assertEquals(channel == 5 ? "2.500000" : "1.250000", ch.substring(80, 92).trim());
      assertSamples(channel, new IntBufferList(records.get(13 + 2 * (channel - 5))));
    }
    Path wav = run.dir.resolve("seisan/wav/KX___/1970/01/" + name);
    // The database copy has the same size as the plain file.
    assertEquals(Files.size(run.dir.resolve("formats").resolve(name)), Files.size(wav));
    List<String> sfile = Files.readAllLines(run.dir.resolve("seisan/rea/KX___/1970/01/01-0000-02R.S197001"));
    assertEquals(" 1970 0101 0000  0.0 R", sfile.get(0).substring(0, 22));
    // The S-file's third line names the waveform file, left-justified in 78 columns.
    assertEquals(String.format(" %-78s6", name), sfile.get(2));
    assertAnnounced("seisan/wav/KX___/1970/01/" + name, "event");
  }

  /** Big-endian 4-byte integers as a list. */
  static class IntBufferList extends java.util.AbstractList<Integer>
  {
    /**
     * Read with absolute gets, so the buffer's position never moves and get(i) can be called in
     * any order.
     */
    final ByteBuffer b;

    IntBufferList(byte[] bytes)
    {
      b = ByteBuffer.wrap(bytes);
    }

    public Integer get(int i)
    {
      return b.getInt(4 * i);
    }

    public int size()
    {
      // Trailing bytes short of a whole int are not counted.
      return b.capacity() / 4;
    }
  }

  @Test
  void sudsFileStationsTracesAndSamples() throws Exception
  {
    assertAnnounced("formats/19700101000002.KX.sud", "event");
    // SUDS fields are little-endian.
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(run.dir.resolve("formats/19700101000002.KX.sud")))
        .order(ByteOrder.LITTLE_ENDIAN);
    List<Integer> ids = new ArrayList<>();
    int channel = 5;
    while (b.hasRemaining())
    {
      // Every structure begins with the bytes 'S' and '6'.
      assertEquals('S', b.get());
      assertEquals('6', b.get());
      // Declarators run left to right. After the 2-byte id, at points 8 bytes on, past the length
      // and data ints, to the structure body. length is the body's size, data the size of what
      // follows the body.
      int id = b.getShort(), at = b.position() + 8, length = b.getInt(), data = b.getInt();
      ids.add(id);
      // Every structure except id 20 starts its body with network and station text.
      if (id != 20)
        assertEquals("KX  TEST ", new String(b.array(), at, 9));
      // Id 7 is a trace: start 2.0 s at +12, sample count at +28, rate at +32, samples right after
      // the body. channel++ maps the first trace to 5 and the second to 6.
      if (id == 7)
      {
        assertEquals(2.0, b.getDouble(at + 12));
        assertEquals('2', b.get(at + 22));
        assertEquals(n, b.getInt(at + 28));
        assertEquals(100f, b.getFloat(at + 32));
        List<Integer> samples = new ArrayList<>();
        for (int i = 0; i < data / 4; i++)
          samples.add(b.getInt(at + length + 4 * i));
        assertSamples(channel++, samples);
      }
      // Skips body and data to the next structure.
      b.position(at + length + data);
    }
    assertEquals(List.of(5, 20, 5, 20, 7, 7), ids);
  }

  @Test
  void bcsimsFileChannelsAndSamples() throws Exception
  {
    assertAnnounced("formats/19700101000002.TEST.bcs", "event");
    try (DataInputStream in = new DataInputStream(Files.newInputStream(run.dir.resolve("formats/19700101000002.TEST.bcs"))))
    {
      // One buffer is reused for the 8-, 96- and 8-byte text fields.
      byte[] text = new byte[8 + 8 + 96];
      in.readFully(text, 0, 8);
      assertEquals("BCSIMS01", new String(text, 0, 8));
      // Start time in milliseconds: 2 s.
      assertEquals(2000, in.readLong());
      in.readFully(text, 0, 96);
      assertEquals("TEST", new String(text, 0, 16).trim());
      // Two channels follow.
      assertEquals(2, in.readInt());
      for (int channel = 5; channel <= 6; channel++)
      {
        assertEquals(List.of(1, channel), List.of(in.readInt(), in.readInt()));
        in.readFully(text, 0, 8);
        assertEquals(channel == 5 ? "HNZ" : "HNE", new String(text, 0, 8).trim());
        assertEquals(List.of(100, n, 8388608, 1), List.of(in.readInt(), in.readInt(), in.readInt(), in.readInt()));
        assertEquals(List.of(2.5, channel == 5 ? 2.5 : 1.25), List.of(in.readDouble(), in.readDouble()));
      }
      for (int channel = 5; channel <= 6; channel++)
      {
        List<Integer> samples = new ArrayList<>();
        for (int i = 0; i < n; i++)
          samples.add(in.readInt());
        assertSamples(channel, samples);
      }
      // Nothing follows the second channel's samples.
      assertEquals(-1, in.read());
    }
  }

  @Test
  void evtFileIn24BitFramesAndItsZip() throws Exception
  {
    String name = EVT;
    assertAnnounced("formats/" + name, "event");
    assertAnnounced("formats/" + ZIP, "zip");
    byte[] evt = Files.readAllBytes(run.dir.resolve("formats").resolve(name));
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(run.dir.resolve("formats/" + ZIP))))
    {
      // The zip holds the evt under its own name, byte for byte.
      assertEquals(name, zip.getNextEntry().getName());
      assertTrue(Arrays.equals(evt, zip.readAllBytes()));
    }
    ByteBuffer b = ByteBuffer.wrap(evt);
    assertEquals(List.of('K', 1, 140, 30), List.of((char) b.get(), (int) b.get(), (int) b.getShort(), (int) b.get()));
    b.get();
    // Header length at 6, frame count at 8; there is one frame per second of the event.
    int headerLength = b.getShort(), frames = b.getInt();
    assertEquals(n / 100, frames);
    assertEquals("TEST  ", new String(evt, 13, 6));
    // Frames start after the 12-byte fixed part plus the header.
    b.position(12 + headerLength);
    List<List<Integer>> samples = List.of(new ArrayList<>(), new ArrayList<>());
    for (int f = 0; f < frames; f++)
    {
      // Each frame starts with its time in ms, 2000 plus one second per frame.
      assertEquals(2000 + 1000L * f, b.getLong());
      assertEquals(List.of(100, 3), List.of((int) b.getShort(), b.getInt()));
      for (int s = 0; s < 100; s++)
        for (int c = 0; c < 2; c++)
          samples.get(c).add((b.get() << 16) | ((b.get() & 0xFF) << 8) | (b.get() & 0xFF));
    }
    // The frames fill the file exactly.
    assertEquals(0, b.remaining());
    assertSamples(5, samples.get(0));
    assertSamples(6, samples.get(1));
  }

  /**
   * Each plug-in's packet decodes to the block's samples; GENC also across steps above 2^23, and
   * in the Antelope style three one-second blocks in one.
   */
  /** Data stream times are GMT: so labelled also where the unit knows its local zone. */
  @Test
  void eventRecorderLabelsDataStreamTimesGMT()
  {
    Matcher m = Pattern.compile("EventRecorder: Event triggered at data stream time: (.*)").matcher(run.out());
    assertTrue(m.find(), run.out());
    // The trigger at 12 s of data stream time is labelled GMT, though dig1 is set to JST.
    assertEquals("1970/01/01 00:00:12 GMT", m.group(1).trim());
  }

  @Test
  void evtFileThatCannotBeWrittenIsReported()
  {
    // BadEVT's failure goes to SMARTSError.txt, naming the path it could not use.
    assertTrue(run.read("SMARTSError.txt").contains("SG5_Input.txt"), run.read("SMARTSError.txt"));
  }

  @Test
  void genAndGencPacketsDecodeToThePublishedSamples() throws Exception
  {
    // split gives one more piece than there are matches, so more than 3 pieces means at least
    // three Bundle lines.
    plugins.waitFor("three bundles", 30, () -> plugins.out().split("Packet BundleSG").length > 3);
    for (String topic : List.of("GenSG GEN", "GencSG GENC", "BundleSG GENC"))
    {
      // "GenSG GEN" becomes "GenSG_Output GEN". The groups capture start time, decoded samples and
      // record samples.
      Matcher m = Pattern.compile("Packet " + topic.replace(" ", "_Output ") + " (\\d+) \\[([^]]*)\\] \\[([^]]*)\\]")
          .matcher(plugins.out());
      for (int i = 0; i < 3; i++)
      {
        assertTrue(m.find(), plugins.out());
        assertEquals(m.group(3), m.group(2));
        int[] s = Arrays.stream(m.group(2).split(", ")).mapToInt(Integer::parseInt).toArray();
        // The Bundle layout puts three one-second blocks of 100 samples into one packet.
        assertEquals(topic.startsWith("Bundle") ? 300 : 100, s.length);
        int step = 0;
        for (int k = 1; k < s.length; k++)
          step = Math.max(step, Math.abs(s[k] - s[k - 1]));
        // GencSG's 8000000 peak at 31 Hz and 100 sps makes steps above 2^23. The other two only
        // need to vary.
        assertTrue(topic.startsWith("Genc") ? step > 1 << 23 : step > 0, "largest step " + step);
        if (topic.startsWith("Bundle"))
          for (int k = 0; k < s.length; k++)
            assertEquals(expected(6, Long.parseLong(m.group(1)) / 10 + k), s[k], "sample " + k);
      }
    }
  }
}
