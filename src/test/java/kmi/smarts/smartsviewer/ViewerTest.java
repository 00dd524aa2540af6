/*
 * Runs the data-file viewer as a separate JVM against Xvfb and checks what it prints about the
 * files it opens. writeEventFiles builds one three-channel, 100 sps, 1000-sample event from a
 * single sine table and writes it in nine formats, collecting their paths in files. Each test
 * starts a child JVM through viewer(), which runs main below with file arguments and the
 * environment keys VIEWER_SAVE, VIEWER_WEB or VIEWER_SCREENSHOT. main opens each argument, prints
 * FILE and CH lines, and exercises the view, Save As with Print, or the web panel, while
 * answerDialogs clicks through any dialog. The tests then match that output against values worked
 * out from samples.
 */
package kmi.smarts.smartsviewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.altus.GenericEvent;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.ScrollMessageDialog;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.COSMOSDataHolder;
import kmi.seismic.MSMDataHolder;
import kmi.seismic.MatLabL5DataHolder;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.seismic.SACChannelHolder;
import kmi.seismic.SEISANDataHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.UserMsg;

/**
 * The data-file viewer under Xvfb: SMARTSViewerApp opens event files of each format
 * that the project's writers make (three channels, 100 sps, 10 s) and shows their channels with
 * the right values and times; its view actions, Save As and Print; a file that is no data file.
 * The viewer runs in a JVM of its own (main below) that answers its dialogs and prints what it
 * shows.
 */
class ViewerTest
{
  /**
   * The shared event shape: 100 samples a second, 1000 samples (10 s), and a start of START
   * seconds plus MS milliseconds.
   */
  static final int SPS = 100, N = 1000, START = 1700000000, MS = 250;
  /**
   * One count in millivolts for a 2.5 V full scale (2500 mV) over 0x800000 = 8388608 counts. This
   * is the scale the viewer applies to the shown values.
   */
  static final double MV_PER_COUNT = 2500.0 / 8388608;
  /**
   * JUnit's shared temporary directory. It holds every written file and is also the child JVM's
   * home and working directory.
   */
  @TempDir static Path tmp;
  static Process xvfb;
  static String display;
  /**
   * Counts of each channel, filled in writeEventFiles. The checks use them as expected values.
   */
  static int[][] samples = new int[3][N];
  /**
   * One entry per format, in the order the tests index them (0 EVT, 1 SAC, 2 miniSEED, 3 COSMOS, 4
   * MSM, 5 SEISAN, 6 MAT, 7 script, 8 text). A multi-file event is one entry with its paths joined
   * by ';'.
   */
  static List<String> files = new ArrayList<>();

  /**
   * A sine with a period of 50 samples, an amplitude of 100000·(c+1) and an offset of 1000·c, so
   * that each channel differs. For example, c = 1 and i = 0 gives 0 + 1000 = 1000.
   */
  static int sample(int c, int i)
  {
    return (int) Math.round(100000 * (c + 1) * Math.sin(2 * Math.PI * i / 50.0)) + 1000 * c;
  }

  @BeforeAll
  static void writeEventFiles() throws Exception
  {
    // Takes a display number from 150 to 249 from the process id, so concurrent runs on one host
    // are unlikely to share a display. For example, pid 12345 gives :195.
    display = ":" + (150 + ProcessHandle.current().pid() % 100);
    xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-screen", "0", "1280x1024x24")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("xvfb.txt").toFile()).start();
    // The file-backed arrays below create their backing files in this directory.
    FileUtil.setKMITempDir(tmp.toString() + File.separator);
    FileBasedTempDataArray[] data = new FileBasedTempDataArray[3];
    for (int c = 0; c < 3; c++)
    {
      // Each array gets a length and capacity of N. The loop fills it and the samples table in the
      // same step, so writers and checks share identical counts.
      data[c] = new FileBasedTempDataArray("viewer" + c, N, N);
      for (int i = 0; i < N; i++)
        data[c].set(samples[c][i] = sample(c, i), i);
    }
    // Start in milliseconds, with the 250 ms fraction that every timed format has to carry
    // through.
    long ms = START * 1000L + MS;
    // EVT
    GenericEvent evt = new GenericEvent();
    evt.setHeaderVersion(140);
    evt.setSampleRate(SPS);
    evt.setUsedChannels(3);
    evt.setMaxChannels(3);
    evt.initialMemoryAlloc(N);
    evt.initialChannelIndexes();
    evt.setStationID("ST01");
    evt.setStartTime(ms);
    // Bits 0 to 2 set, one for each of the three channels in use.
    evt.setHeaderChannelBitmap(7);
    // Paths of the per-channel SAC and miniSEED files, joined by ';' so that main opens each set
    // as one event.
    String sac = "", mseed = "";
    for (int c = 0; c < 3; c++)
    {
      evt.setChannelID("HN" + c, c);
      evt.setFullScale(2.5f, c);
      evt.setFullScaleADC(0x800000, c);
      evt.setSensitivity(1.25f, c);
      evt.setSampleArray(c, data[c]);
      // SAC and miniSEED: a file a channel
      SACChannelHolder s = new SACChannelHolder(N, SPS);
      s.setStationName("ST01".getBytes());
      s.setChannelName(("HN" + c).getBytes());
      s.setTime(START, (short) MS);
      s.loadData(data[c]);
      Path f = tmp.resolve("sac" + c);
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f.toFile())))
      {
        s.writeHeader(out);
        s.writeSamples(out);
      }
      sac += (c > 0 ? ";" : "") + f;
      // The same channel data, Steim-2 compressed into miniSEED records.
      MiniSeedChannelHolder m = new MiniSeedChannelHolder(N, 9, SPS);
      m.setStationName("ST01".getBytes());
      m.setChannelName(("HN" + c).getBytes());
      m.setTime(START, (short) MS);
      m.loadData(data[c]);
      // The number of records written. Each record is 128 ints (512 bytes), so records·128 words
      // are copied out.
      int records = m.compress_steim2(false);
      FileBasedIntArray words = m.getCompressedData();
      f = tmp.resolve("mseed" + c);
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f.toFile())))
      {
        for (int i = 0; i < records * 128; i++)
          out.writeInt(words.get(i));
      }
      mseed += (c > 0 ? ";" : "") + f;
    }
    try (FileOutputStream out = new FileOutputStream(tmp.resolve("event.evt").toFile()))
    {
      evt.writeHeader(out);
      evt.writeData(out, false);
    }
    files.add(tmp.resolve("event.evt").toString());
    files.add(sac);
    files.add(mseed);
    // COSMOS (one channel a file)
    COSMOSDataHolder cosmos = new COSMOSDataHolder(N, SPS);
    // Every text or binary writer below first needs its style file to load. A failed load stops
    // setup at once rather than producing a malformed file.
    assertTrue(cosmos.loadStyle("defaultcosmos.cfg"));
    cosmos.setHeaderString("RECORDERNAME", "ST01");
    cosmos.setHeaderInteger("RECORDERCHNUM", 1);
    cosmos.setHeaderReal("SAMPLEINTERVAL", 1.0 / SPS);
    cosmos.setHeaderString("RECORDSTART", "2023-11-14 22:13:20.250");
    cosmos.setData(data[0]);
    try (BufferedWriter out = new BufferedWriter(new FileWriter(tmp.resolve("event.v0").toFile())))
    {
      cosmos.write(out);
    }
    files.add(tmp.resolve("event.v0").toString());
    // MSM
    MSMDataHolder msm = new MSMDataHolder();
    assertTrue(msm.loadStyle("defaultmsm.cfg"));
    // The sample count is set on the field directly, before the channel data is loaded.
    msm._samplecount = N;
    for (int c = 0; c < 3; c++)
    {
      msm.setData(data[c], c);
      // Channel numbers in this format start at 1.
      msm.chnums[c] = c + 1;
    }
    msm.setHeaderInteger("CHANNELCOUNT", 3);
    msm.setHeaderString("RECORDERNAME", "ST01");
    msm.setHeaderString("RECORDSTART", "2023-11-14 22:13:20.250");
    msm.setHeaderString("SAMPLERATES1", "100/100/100/");
    msm.setHeaderReal("RECORDERFULLSCALE", 2.5);
    msm.setHeaderInteger("RECORDERBITS", 24);
    try (BufferedWriter out = new BufferedWriter(new FileWriter(tmp.resolve("msm.txt").toFile())))
    {
      msm.write(out);
    }
    files.add(tmp.resolve("msm.txt").toString());
    // SEISAN
    SEISANDataHolder seisan = new SEISANDataHolder(START, N, 3, SPS);
    assertTrue(seisan.loadStyle("defaultseisan.cfg"));
    seisan.setTime(ms);
    seisan.setHeaderString("NETWORKNAME", "KX");
    for (int c = 0; c < 3; c++)
    {
      seisan.setData(c, data[c]);
      seisan.setHeaderString("C#" + (c + 1) + "STATIONCODE", "ST01");
      seisan.setHeaderString("C#" + (c + 1) + "COMPONENT", "HN" + c);
    }
    // SEISAN output uses the file name the holder derives from its own header.
    Path seisanFile = tmp.resolve(seisan.makeFileName("KX"));
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(seisanFile.toFile())))
    {
      seisan.write(out);
    }
    files.add(seisanFile.toString());
    // MATLAB level 5
    MatLabL5DataHolder mat = new MatLabL5DataHolder(3, "3.22");
    mat.setStationID("ST01");
    mat.setStartTime(ms);
    for (int c = 0; c < 3; c++)
    {
      mat.setChannelCode(c, 1, c + 1, "HN" + c);
      mat.setFSADC(c, 0x800000);
      mat.setFSV(c, 2.5);
      mat.setSensitivity(c, 1.25);
      mat.setSampleData(c, SPS, data[c], N);
    }
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.resolve("event.mat").toFile())))
    {
      mat.write(out, 1);   // in volts
    }
    files.add(tmp.resolve("event.mat").toString());
    // MatLab script as MatLabArchiver writes it: the samples in blocks of one second
    List<String> script = new ArrayList<>(List.of("EventId = 'E1';", "StartTime = '2023-11-14T22:13:20.250Z';",
        "MLStartTime = '14-Nov-2023 22:13:20';", "StationId = 'ST01';", "NetworkId = 'KX';"));
    for (int c = 0; c < 3; c++)
      script.addAll(List.of("Ch_1_" + (c + 1) + "_HN" + c + "_SPS = 100;", "Ch_1_" + (c + 1) + "_HN" + c + "_FSADC = 8388608;",
          "Ch_1_" + (c + 1) + "_HN" + c + "_FSVOLTS = 2.500;", "Ch_1_" + (c + 1) + "_HN" + c + "_SENSITIVITY = 1.250;",
          "Ch_1_" + (c + 1) + "_HN" + c + "_GAIN = 1;"));
    for (int second = 0; second < N / SPS; second++)
      for (int c = 0; c < 3; c++)
      {
        String name = "Ch_1_" + (c + 1) + "_HN" + c;
        // The first second opens each channel's vector. Each later second repeats the name inside
        // the brackets, so the script appends one second of samples at a time: 10 seconds × 3
        // channels give 30 such lines.
        StringBuilder line = new StringBuilder(name + " = [" + (second > 0 ? " " + name : ""));
        for (int i = second * SPS; i < (second + 1) * SPS; i++)
          line.append(" ").append(samples[c][i]);
        script.add(line + " ];");
      }
    // Lists the channel variable names the viewer is to read.
    script.add("MLChVars = { 'Ch_1_1_HN0' 'Ch_1_2_HN1' 'Ch_1_3_HN2' };");
    Files.write(tmp.resolve("M20231114.m"), script);
    files.add(tmp.resolve("M20231114.m").toString());
    // text: columns of samples (the ASCII dialog is answered from the preferences)
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < N; i++)
      rows.add(samples[0][i] + "\t" + samples[1][i] + "\t" + samples[2][i]);
    Files.write(tmp.resolve("columns.txt"), rows);
    files.add(tmp.resolve("columns.txt").toString());
    // The viewer's preferences in the child's home and working directory. They hold the rate and
    // column count that answer the ASCII dialog for the text file.
    Files.write(tmp.resolve("viewerpreferences.cfg"), List.of("ASCIISAMPLERATE=100", "ASCIICHANNELCOUNT=3"));
  }

  @AfterAll
  static void stopXvfb()
  {
    // Runs once after all tests; without it, the X server would outlive the test run.
    xvfb.destroyForcibly();
  }

  /** Runs main below under Xvfb with the arguments; its output. */
  static String viewer(String... args) throws Exception
  {
    return viewer(Map.of(), args);
  }

  static String viewer(Map<String, String> env, String... args) throws Exception
  {
    // The same java binary and class path as this JVM, with user.home pointed at tmp and
    // ViewerTest as the main class.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + tmp, "-cp", System.getProperty("java.class.path"), ViewerTest.class.getName()));
    cmd.addAll(List.of(args));
    // Output and errors are merged into one stream, so ERROR lines and stack traces reach the
    // assertion message.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(tmp.toFile());
    pb.environment().put("DISPLAY", display);
    pb.environment().putAll(env);
    Process p = pb.start();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Drains the child's output while it runs, so a full pipe cannot block the child before it
    // exits.
    Thread reader = new Thread(() -> {
      try
      {
        p.getInputStream().transferTo(out);
      }
      catch (java.io.IOException e)
      {
      }
    });
    reader.start();
    // Allows 60 s. The child is then killed either way, and a timeout fails with everything
    // printed so far.
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    p.destroyForcibly();
    reader.join(5000);
    assertTrue(ended, out.toString());
    return out.toString();
  }

  /** The values the viewer shows of each channel: mV of samples 0, 7 and 123. */
  static void assertChannels(String out, String file, int nChannels, long start, String... ids)
  {
    // Only the first path of a ';'-joined set names the event in main's report.
    String name = new File(file.split(";")[0]).getName();
    assertTrue(out.contains("FILE " + name + " ok=true channels=" + nChannels), out);
    for (int c = 0; c < nChannels; c++)
    {
      String prefix = "CH " + name + " " + c + "|";
      // A missing CH line becomes "", whose split fails the checks below with that line in the
      // message.
      String line = out.lines().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
      String[] f = line.split("\\|");
      assertEquals(ids[c], f[1], line);
      assertEquals(SPS, Double.parseDouble(f[2]), line);
      assertEquals(start, Long.parseLong(f[3]), line);
      assertEquals(N, Integer.parseInt(f[4]), line);
      for (int k = 0; k < 3; k++)
        assertEquals(samples[c][new int[] { 0, 7, 123 }[k]] * MV_PER_COUNT, Double.parseDouble(f[5 + k]), 1e-6, line);
    }
  }

  @Test
  void opensEachFormatWithItsValuesAndTimes() throws Exception
  {
    // All nine formats open in one child JVM. Only the first, the EVT file, also has its view
    // exercised.
    String out = viewer(files.toArray(new String[0]));
    long ms = START * 1000L + MS;
    assertChannels(out, files.get(0), 3, ms, "HN0", "HN1", "HN2");
    assertChannels(out, files.get(1), 3, ms, "HN0", "HN1", "HN2");
    assertChannels(out, files.get(2), 3, ms, "HN0", "HN1", "HN2");
    // COSMOS carries one channel here. The viewer names it "Ch 1" and reports start 0, as it does
    // for MSM and the text columns.
    assertChannels(out, files.get(3), 1, 0, "Ch 1");
    assertChannels(out, files.get(4), 3, 0, "C1", "C2", "C3");
    assertChannels(out, files.get(5), 3, ms, "HN0", "HN1", "HN2");
    assertChannels(out, files.get(6), 3, ms, "Ch_1_1_HN0", "Ch_1_2_HN1", "Ch_1_3_HN2");
    assertChannels(out, files.get(7), 3, ms, "Ch_1_1_HN0", "Ch_1_2_HN1", "Ch_1_3_HN2");
    assertChannels(out, files.get(8), 3, 0, "Ch1", "Ch2", "Ch3");
    // the view of the EVT file: header, channel select, grid, zoom, cursor
    assertTrue(out.contains("HEADER EVT Header, Version 1.40,"), out);
    assertTrue(out.contains("HEADERDIALOG Header display"), out);
    // The channel-select dialog is answered by answerDialogs, which picks the list's last entry
    // before clicking OK.
    assertTrue(out.contains("SELECTED 4"), out);
    assertTrue(out.contains("GRID true"), out);
    // The drag-zoom narrows panel 2, and zoom out restores the full range 0 to 1000 samples.
    assertTrue(out.contains("ZOOMED true OUT 0-1000"), out);
    assertTrue(out.contains("CURSOR true"), out);
  }

  @Test
  void saveAsCopiesTheFileAndPrintGoesThroughThePrintPanel() throws Exception
  {
    String copy = tmp.resolve("copy.evt").toString();
    // Recorded before the child starts, so only PDFs modified since then count as this run's page.
    long start = System.currentTimeMillis();
    String out = viewer(Map.of("VIEWER_SAVE", copy), files.get(0));
    // Save As must produce a byte-for-byte copy of the EVT file.
    assertArrayEquals(Files.readAllBytes(Path.of(files.get(0))), Files.readAllBytes(Path.of(copy)), out);
    // the page goes to CUPS (which .ci/run starts) and its cups-pdf queue writes it into ~/PDF
    assertTrue(out.contains("PRINTED"), out);
    String pdf = "";
    // Polls up to 300 × 100 ms = 30 s until a new PDF is complete, that is, its text ends with
    // %%EOF.
    for (int i = 0; i < 300 && !pdf.endsWith("%%EOF"); i++)
    {
      Thread.sleep(100);
      File[] made = new File(System.getProperty("user.home"), "PDF").listFiles(f -> f.lastModified() >= start);
      for (int k = 0; made != null && k < made.length; k++)
        pdf = new String(Files.readAllBytes(made[k].toPath()), "ISO-8859-1").trim();
    }
    assertTrue(pdf.startsWith("%PDF") && pdf.endsWith("%%EOF"), out);
  }

  @Test
  void aFileThatIsNoDataFileGetsTheViewersError() throws Exception
  {
    Path notes = tmp.resolve("notes.dat");
    Files.write(notes, List.of("Not a data file", "12 34"));
    String out = viewer(notes.toString());
    // The viewer's error reaches the output through the handler set in main, prefixed "ERROR ".
    assertTrue(out.contains("ERROR " + notes + " is not a supported file type!"), out);
    assertTrue(out.contains("FILE notes.dat ok=false channels=0"), out);
  }

  @Test
  void webPanelListsTheStandInsFilesAndOpensOne() throws Exception
  {
    // A directory holding the EVT and COSMOS files, for the Python file-list server to serve.
    Path unit = Files.createDirectories(tmp.resolve("unit"));
    Files.copy(Path.of(files.get(0)), unit.resolve("event.evt"));
    Files.copy(Path.of(files.get(3)), unit.resolve("event.v0"));
    int port;
    // Binds port 0 to get a free port, then closes it, so the server can bind to that port.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    Process server = new ProcessBuilder("python3", "stubs/filelist_server.py", unit.toString(), "" + port)
        .redirectErrorStream(true).redirectOutput(tmp.resolve("server.txt").toFile()).start();
    try
    {
      // Gives the Python server time to start listening before the viewer connects.
      Thread.sleep(500);
      String out = viewer(Map.of("VIEWER_WEB", "" + port));
      assertTrue(out.contains("LIST [event.evt, event.v0]"), out);
      assertChannels(out, "event.evt", 3, START * 1000L + MS, "HN0", "HN1", "HN2");
    }
    finally
    {
      server.destroyForcibly();
    }
  }

  @Test
  void opensATextFileUpToALineOfOtherColumnsAndAnMSMFileToldByItsContent() throws Exception
  {
    // the text file of columns with two columns in its line 151
    List<String> rows = new ArrayList<>(Files.readAllLines(Path.of(files.get(8))));
    rows.add(150, "1 2");
    Path cut = tmp.resolve("cut.txt");
    Files.write(cut, rows);
    Path msm = tmp.resolve("event.msm");
    Files.copy(Path.of(files.get(4)), msm);
    // first a file that is no data file, so that main works no view (its settings are kept)
    Path none = tmp.resolve("none.dat");
    Files.write(none, List.of("no data"));
    // none.dat comes first because main exercises only its first argument. A failed open there
    // leads main to just take a screenshot, so cut.txt and event.msm are only reported.
    String out = viewer(none.toString(), cut.toString(), msm.toString());
    assertTrue(out.contains("ERROR *** Wrong number of data columns at line 151"), out);
    assertTrue(out.contains("FILE cut.txt ok=true channels=3"), out);
    for (int c = 0; c < 3; c++)
    {
      String prefix = "CH cut.txt " + c + "|";
      String line = out.lines().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
      // The fourth CH field is the scan count: 150 rows before the bad line.
      assertEquals(150, Integer.parseInt(line.split("\\|")[4]), line);
    }
    // event.msm holds the MSM writer's output under another extension. It must open as MSM by its
    // content, with the same ids and start as files[4].
    assertChannels(out, msm.toString(), 3, 0, "C1", "C2", "C3");
  }

  @Test
  void webPanelTakesAHeaderInTwoPartsAndFreesItsHostFieldsAfterTheList() throws Exception
  {
    byte[] evt = Files.readAllBytes(Path.of(files.get(0)));
    // Serves on loopback only, with a backlog of 5. The socket closes when the try ends, which
    // makes accept throw and ends the server thread.
    try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")))
    {
      // a unit's web server that sends the first line of each header on its own
      Thread t = new Thread(() -> {
        while (true)
          try (java.net.Socket s = server.accept())
          {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
            String request = in.readLine();
            // Reads past the request headers until a blank line, end of stream or a Connection
            // header.
            for (String l = in.readLine(); l != null && !l.isEmpty() && !l.startsWith("Connection:"); l = in.readLine())
              ;
            // The file list gives one name|size|time line per file; any other GET returns the EVT
            // bytes.
            byte[] body = request.startsWith("GET /filelist ")
                ? ("event.evt|" + evt.length + "|2023/11/14 22:13:20\r\nevent.v0|1|2023/11/14 22:13:20\r\n").getBytes() : evt;
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n".getBytes());
            // The status line and the remaining headers go out 200 ms apart, so the client
            // receives the header in two reads.
            Thread.sleep(200);
            s.getOutputStream().write(("Content-Length: " + body.length + "\r\n\r\n").getBytes());
            s.getOutputStream().write(body);
          }
          catch (Exception e)
          {
            return;
          }
      });
      // A daemon thread does not keep the test JVM alive if accept is still waiting.
      t.setDaemon(true);
      t.start();
      String out = viewer(Map.of("VIEWER_WEB", "" + server.getLocalPort()));
      assertTrue(out.contains("LIST [event.evt, event.v0]"), out);
      // The panel's host field is expected to be editable again once the list has loaded.
      assertTrue(out.contains("EDITABLE true"), out);
      assertChannels(out, "event.evt", 3, START * 1000L + MS, "HN0", "HN1", "HN2");
    }
  }

  // ---------------------------------------------------------------- the viewer's own JVM

  static FileViewerFrame _frame;

  /** Opens each argument (files joined by ';') as SMARTSViewerApp does and prints what it shows. */
  public static void main(String[] args) throws Exception
  {
    // Errors the viewer reports through UserMsg become "ERROR ..." lines in the output that the
    // tests match.
    UserMsg.setErrorHandler(s -> System.out.println("ERROR " + s));
    // Runs for the whole child JVM, clicking through dialogs the viewer opens while main is
    // waiting on it.
    Thread answer = new Thread(ViewerTest::answerDialogs);
    answer.setDaemon(true);
    answer.start();
    if (System.getenv("VIEWER_WEB") != null)
      webPanel(System.getenv("VIEWER_WEB"));
    List<Frame> seen = new ArrayList<>();
    for (int a = 0; a < args.length; a++)
    {
      String[] f = args[a].split(";");
      // Each new viewer frame is told apart from earlier ones by the seen list. If no new frame
      // appears, _frame stays the previous one.
      new SMARTSViewerApp(f);
      for (Frame fr : Frame.getFrames())
        if (fr instanceof FileViewerFrame && !seen.contains(fr))
          _frame = (FileViewerFrame) fr;
      seen.add(_frame);
      report(new File(f[0]).getName());
      // Only the first argument is acted on: Save As and Print when VIEWER_SAVE is set, otherwise
      // the view actions if it opened, otherwise just a screenshot.
      if (a == 0 && System.getenv("VIEWER_SAVE") != null)
        saveAndPrint(System.getenv("VIEWER_SAVE"));
      else if (a == 0 && _frame.openSuccess())
        exerciseView();
      else if (a == 0)
        screenshot(_frame);
    }
    // The Swing threads would keep the JVM running, so the exit ends the child once all reports
    // are printed.
    System.exit(0);
  }

  /** Prints what the viewer holds of each channel. */
  static void report(String name)
  {
    // Channel storage is null when a file could not be opened; the report then shows channels=0
    // and no CH lines.
    FileViewerFrame.ChannelStorage st = _frame._channelStorage;
    System.out.println("FILE " + name + " ok=" + _frame.openSuccess() + " channels=" + (st == null ? 0 : st.getChannels()));
    for (int c = 0; st != null && c < st.getChannels(); c++)
      System.out.println("CH " + name + " " + c + "|" + st.getChannelID(c) + "|" + st.getIndividualSPS(c) + "|"
          + st.getIndividualStartTime(c) + "|" + st.getIndividualNScans(c) + "|" + st.getData(c)[0] + "|"
          + st.getData(c)[7] + "|" + st.getData(c)[123]);
  }

  static void exerciseView() throws Exception
  {
    FileViewerFrame v = _frame;
    // Prints the header's second line, which names the format and version.
    System.out.println("HEADER " + v._channelStorage.getHeader().split("\n")[1]);
    SwingUtilities.invokeAndWait(() -> v.header_actionPerformed(null));
    // Waits up to 5 s for the header dialog to show, because header_actionPerformed opens it on
    // the event queue.
    for (int i = 0; i < 50 && window(ScrollMessageDialog.class) == null; i++)
      Thread.sleep(100);
    System.out.println("HEADERDIALOG " + ((JDialog) window(ScrollMessageDialog.class)).getTitle());
    window(ScrollMessageDialog.class).dispose();
    SwingUtilities.invokeAndWait(() -> v.selectCh_actionPerformed(null, false));
    System.out.println("SELECTED " + v._multiChBitmap);
    SwingUtilities.invokeAndWait(() -> v.grid_actionPerformed(null, true));
    System.out.println("GRID " + v._grid);
    // Each press, drag and release is dispatched on the event thread inside one invokeAndWait, so
    // the zoom has finished before its bounds are read.
    KGraphicPanel p = v._kPanels[2];
    SwingUtilities.invokeAndWait(() -> {
      Rectangle r = p.getBounds();
      // Drags from 30% to 60% of the width and from one third to two thirds of the height.
      int y0 = r.height / 3, y1 = 2 * r.height / 3;
      int[] x = { 3 * r.width / 10, 6 * r.width / 10 };
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x[0], y0, 1, false, MouseEvent.BUTTON1));
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, 0, x[1], y1, 1, false, MouseEvent.BUTTON1));
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x[1], y1, 1, false, MouseEvent.BUTTON1));
    });
    // Zoomed means the left bound is above 0, the right bound is below N, and the top value is
    // below panel 1's. All three are read before zooming out.
    String zoomed = "" + (p.getLeft() > 0 && p.getRight() < N && p.getTop() < v._kPanels[1].getTop());
    SwingUtilities.invokeAndWait(() -> v.zoomOut_actionPerformed(null));
    System.out.println("ZOOMED " + zoomed + " OUT " + Math.round(p.getLeft()) + "-" + Math.round(p.getRight()));
    SwingUtilities.invokeAndWait(() -> v.cursor_actionPerformed(null, true));
    System.out.println("CURSOR " + v._cursor);
    screenshot(v);
  }

  /** The web file-list panel in a frame: Refresh, then View of the first file. */
  static void webPanel(String port) throws Exception
  {
    // Host fixed to loopback, where both web tests' servers listen.
    SMARTSViewerContainer panel = new SMARTSViewerContainer("127.0.0.1", port, "false");
    SwingUtilities.invokeAndWait(() -> {
      javax.swing.JFrame f = new javax.swing.JFrame("Files");
      try
      {
        // init runs on the event thread. Its checked exception is rethrown unchecked so that
        // invokeAndWait reports it.
        panel.init();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      f.getContentPane().add(panel);
      f.setSize(500, 300);
      f.setVisible(true);
    });
    SwingUtilities.invokeAndWait(() -> button(panel, "Refresh").doClick());
    JList<?> list = find(panel, JList.class);
    // Waits up to 5 s for both served file names, because the list fills in after Refresh returns.
    for (int i = 0; i < 50 && list.getModel().getSize() < 2; i++)
      Thread.sleep(100);
    List<Object> names = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++)
      names.add(list.getModel().getElementAt(i));
    System.out.println("LIST " + names);
    javax.swing.JTextField host = find(panel, javax.swing.JTextField.class);
    // Waits up to 5 s for the host field to become editable again.
    for (int i = 0; i < 50 && !host.isEditable(); i++)
      Thread.sleep(100);
    System.out.println("EDITABLE " + host.isEditable());
    SwingUtilities.invokeAndWait(() -> {
      list.setSelectedIndex(0);
      button(panel, "View").doClick();
    });
    // Waits up to 10 s for a showing viewer frame opened by View.
    for (int i = 0; i < 100 && _frame == null; i++)
    {
      Thread.sleep(100);
      for (Frame fr : Frame.getFrames())
        if (fr instanceof FileViewerFrame && fr.isShowing())
          _frame = (FileViewerFrame) fr;
    }
    report("event.evt");
    screenshot(_frame);
    System.exit(0);
  }

  static JButton button(java.awt.Container c, String text)
  {
    // Depth-first search returning the first button with this text in component order, or null.
    for (java.awt.Component k : c.getComponents())
    {
      if (k instanceof JButton && text.equals(((JButton) k).getText()))
        return (JButton) k;
      if (k instanceof java.awt.Container && button((java.awt.Container) k, text) != null)
        return button((java.awt.Container) k, text);
    }
    return null;
  }

  /** Save As into the file copy, then Print and the print dialog's Print button. */
  static void saveAndPrint(String copy) throws Exception
  {
    // Set before Save As, because answerDialogs fills the file chooser from _saveAs.
    _saveAs = copy;
    SwingUtilities.invokeAndWait(() -> _frame.saveAs_actionPerformed(null));
    System.out.println("SAVED " + new File(copy).length());
    // invokeLater rather than invokeAndWait, since the print panel would block this thread until
    // it is answered.
    SwingUtilities.invokeLater(() -> _frame.print_actionPerformed(null));
    // Waits up to 5 s for any showing dialog, taken to be the print panel.
    for (int i = 0; i < 50 && window(JDialog.class) == null; i++)
      Thread.sleep(100);
    JDialog d = (JDialog) window(JDialog.class);
    javax.swing.JOptionPane message = find(d, javax.swing.JOptionPane.class);
    System.out.println("PRINTDIALOG " + d.getTitle() + (message != null ? ": " + message.getMessage() : ""));
    screenshot(_frame);
    SwingUtilities.invokeAndWait(() -> button(d, "Print").doClick());
    // Runs on the event thread after the Print click has returned, so PRINTED is printed only
    // after that click.
    SwingUtilities.invokeAndWait(() -> System.out.println("PRINTED"));
  }

  static String _saveAs;

  static void screenshot(Window w) throws Exception
  {
    // Screenshots are written only when the environment names a target PNG file.
    String shot = System.getenv("VIEWER_SCREENSHOT");
    if (shot == null)
      return;
    // Gives the windows 500 ms to paint before the whole screen is captured.
    Thread.sleep(500);
    ImageIO.write(new Robot().createScreenCapture(new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())),
                  "png", new File(shot));
  }

  static Window window(Class<?> type)
  {
    // Returns the first showing window of the type, or null when none is showing yet.
    for (Window w : Window.getWindows())
      if (type.isInstance(w) && w.isShowing())
        return w;
    return null;
  }

  /** Answers the viewer's dialogs: OK to the bit weights and text questions, the last channel. */
  static void answerDialogs()
  {
    while (true)
    {
      try
      {
        // Scans all windows every 100 ms. A window that stays open is clicked again on later
        // passes.
        Thread.sleep(100);
        for (Window w : Window.getWindows())
          if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JFileChooser.class) != null)
            SwingUtilities.invokeAndWait(() -> {
              JFileChooser fc = find((JDialog) w, JFileChooser.class);
              fc.setSelectedFile(new File(_saveAs));
              fc.approveSelection();
            });
          else if (w.isShowing() && (w instanceof FileViewerSensitivityDlg || w instanceof FileViewerASCIIDlg
                                || w instanceof StringSelectDialog))
            SwingUtilities.invokeAndWait(() -> {
              // A list dialog gets its last entry selected before its default button is clicked.
              if (w instanceof StringSelectDialog)
              {
                JList<?> list = find((JDialog) w, JList.class);
                list.setSelectedIndex(list.getModel().getSize() - 1);
              }
              ((JDialog) w).getRootPane().getDefaultButton().doClick();
            });
      }
      catch (Exception e)
      {
        // A failure is printed and the loop goes on, so one bad dialog does not stop the
        // answering.
        e.printStackTrace();
      }
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T find(java.awt.Container c, Class<T> type)
  {
    // Depth-first search returning the first component of the type in component order, or null.
    for (java.awt.Component k : c.getComponents())
    {
      if (type.isInstance(k))
        return (T) k;
      if (k instanceof java.awt.Container)
      {
        T t = find((java.awt.Container) k, type);
        if (t != null)
          return t;
      }
    }
    return null;
  }
}
