/*
 * Drives the OASIS console end to end under Xvfb with three runtimes. The unit serves two
 * generated digitizers from a ring-buffer server. The site runtime reads them through two
 * RBFrontEnds, keeps them in its own ring buffer, archives them as text and opens the OASIS
 * console. The site runtime's main is this class's main: it clicks through the console by menu
 * text and private fields, prints what the windows show, and fills in and confirms a data
 * extraction that writes the replay folder. openTheConsole returns only once that extraction has
 * run. The tests then check the printed output and the generated configuration. Last, they start
 * the replay runtime and compare its samples with the live archive.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OASIS console under Xvfb: a layout module of Type OASIS opens it on the
 * data of a unit's two digitizers, reaped from the unit's ring buffer and kept in the local one;
 * its menu opens the building, waveform (with FFT, spectra and particle motion), wind sensor,
 * digitizer configuration and data extraction windows, which show the live data; the data
 * extraction of a minute writes the extraction folder, whose runtime replays that minute from the
 * local ring buffer through DigitizerDuplicator.
 */
class OASISConsoleTest
{
  @TempDir
  static Path tmp;

  /**
   * unit serves the raw data, run is the site runtime with the console, and replay is the folder
   * the extraction writes and later runs.
   */
  static SMARTSRun unit, run, replay;
  static Process xvfb;

  /** In the runtime: opens every window from the console, prints what they show, extracts. */
  public static void main(String[] args) throws Exception
  {
    // Points user.home at the runtime's working directory, so files the console keeps under the
    // home directory stay in the run's folder.
    System.setProperty("user.home", new File("").getAbsolutePath());
    SMARTSApp.main(args);
    // Polls every 200 ms until a showing frame titled "OASIS" exists, since SMARTSApp.main returns
    // before the console is up.
    Frame console = null;
    while (console == null)
    {
      Thread.sleep(200);
      for (Frame f : Frame.getFrames())
        if (f.getTitle().equals("OASIS") && f.isShowing())
          console = f;
    }
    // Waits until the DataIntegrator has published at least two groups, so the windows open on
    // live data.
    while (kmi.smarts.lib.RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0) < 2)
      Thread.sleep(200);
    // Rounds the current time down to a whole second and adds two seconds; at 1000.7 s this gives
    // 1002000 ms, the start of the minute extracted later.
    long start = (System.currentTimeMillis() / 1000 + 2) * 1000;
    for (String item : List.of("Building", "Waveforms", "Wind Sensor", "Digitizer Parameters"))
      click(console, JMenuItem.class, item);
    // Waits for the waveform dialog that the "Waveforms" click opened.
    Window waveforms = window("OASISWaveformDlg");
    // The buttons are private fields, so they are reached by reflection and clicked on the event
    // thread; invokeAndWait finishes each click before the next.
    for (String button : List.of("fftButton", "spectraButton", "pmButton"))
      SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(waveforms, button)).doClick());
    // The eight seconds let the new windows fill with data before they are inspected.
    Thread.sleep(8000);
    for (Window w : Window.getWindows())
      if (w.isShowing())
        System.out.println("Window: " + w.getClass().getSimpleName());
    // The channel count comes from the preferences written in openTheConsole, which select two
    // channels; a null array counts as 0.
    Object[] channels = (Object[]) field(waveforms, "_selectedChannels");
    System.out.println("Waveform channels: " + (channels == null ? 0 : channels.length));
    // Each subdialog's _x array holds its plotted points, and the test checks these counts.
    for (String dlg : List.of("_fft", "_spectra", "_pm"))
      System.out.println("Points " + dlg + ": " + ((double[]) field(field(waveforms, dlg), "_x")).length);
    // Saves a screenshot of the virtual display as screen.png in the working directory.
    javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(
        new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", new File("screen.png"));
    // the extraction of the minute from start, once the ring buffer holds it, answering Yes when asked
    while (System.currentTimeMillis() < start + 70000)
      Thread.sleep(500);
    // This point comes only after the wait above ends at start plus 70 s, the 60 s of the
    // extracted minute plus 10 s, so the ring buffer holds the whole minute.
    click(console, JMenuItem.class, "Data Extraction");
    Window extract = window("OASISDataExtractDlg");
    // Calendar uses the default time zone, and its months count from 0, hence the +1 below.
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.setTimeInMillis(start);
    String[] fields = { "yearField", "monthField", "dayField", "hourField", "minuteField", "secondField" };
    int[] values = { c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
        c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE),
        c.get(java.util.Calendar.SECOND) };
    for (int i = 0; i < fields.length; i++)
      ((JTextField) field(extract, fields[i])).setText("" + values[i]);
    ((kmi.guiutil.LabeledTextField) field(extract, "durationField")).setText("1");
    ((JTextField) field(extract, "workingDirField")).setText(args.length > 0 ? args[0] : "../work");
    // Polls every 200 ms without end for dialogs titled "Extract?" or "Create" and clicks their
    // Yes button on the event thread; the thread lives until the runtime is closed.
    new Thread(() -> {
      while (true)
      {
        for (Window w : Window.getWindows())
          if (w.isShowing() && w instanceof javax.swing.JDialog
              && List.of("Extract?", "Create").contains(((javax.swing.JDialog) w).getTitle()))
            SwingUtilities.invokeLater(() -> click(w, javax.swing.JButton.class, "Yes"));
        kmi.tools.Misc.sleep(200);
      }
    }).start();
    // Queued on the event thread after the fields are set; the confirmations that follow are
    // answered by the thread above.
    SwingUtilities.invokeLater(() -> ((AbstractButton) field(extract, "closeButton")).doClick());
  }

  /**
   * Polls every 200 ms, with no time limit, for a showing window whose class has this simple name.
   */
  static Window window(String className) throws InterruptedException
  {
    while (true)
    {
      for (Window w : Window.getWindows())
        if (w.getClass().getSimpleName().equals(className) && w.isShowing())
          return w;
      Thread.sleep(200);
    }
  }

  /**
   * Reads a private field by reflection, trying the object's own class first and then its direct
   * superclass; deeper superclasses are not searched.
   */
  static Object field(Object o, String name)
  {
    try
    {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }
    catch (NoSuchFieldException | IllegalAccessException e)
    {
      // When the direct superclass is Object, or the second lookup fails too, the first failure is
      // thrown wrapped in IllegalStateException.
      if (o.getClass().getSuperclass() != Object.class)
        try
        {
          java.lang.reflect.Field f = o.getClass().getSuperclass().getDeclaredField(name);
          f.setAccessible(true);
          return f.get(o);
        }
        catch (ReflectiveOperationException e2)
        {
        }
      throw new IllegalStateException(e);
    }
  }

  /** Clicks the button (or menu item) of the given text inside c. */
  static void click(Container c, Class<? extends AbstractButton> type, String text)
  {
    // Collects every match in the component tree and, for a JFrame, in its menu bar, then clicks
    // the first match found; with no match it throws.
    List<AbstractButton> found = new ArrayList<>();
    find(c, type, text, found);
    if (c instanceof javax.swing.JFrame && ((javax.swing.JFrame) c).getJMenuBar() != null)
      find(((javax.swing.JFrame) c).getJMenuBar(), type, text, found);
    if (found.isEmpty())
      throw new IllegalStateException("no " + text);
    found.get(0).doClick();
  }

  static void find(Container c, Class<? extends AbstractButton> type, String text, List<AbstractButton> found)
  {
    // A JMenu keeps its items in a popup rather than as child components, so getMenuComponents is
    // the only way down into them.
    Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
    for (Component child : children)
    {
      if (type.isInstance(child) && text.equals(((AbstractButton) child).getText()))
        found.add((AbstractButton) child);
      if (child instanceof Container)
        find((Container) child, type, text, found);
    }
  }

  @BeforeAll
  static void openTheConsole() throws Exception
  {
    StringBuilder display = new StringBuilder();
    // RelayBoard.xvfb starts the X server and writes its display name into display, which the
    // run's DISPLAY gets below.
    xvfb = RelayBoard.xvfb(display);
    // the unit: two digitizers (sines with noise) in its ring buffer
    int unitPort = ConsoleTest.freePort(), port = ConsoleTest.freePort();
    List<String> unitIds = new ArrayList<>(List.of("SMARTSId=UNIT", "NetworkId=KX", "NChannels=3"));
    List<String> hardware = new ArrayList<>(List.of("SMARTSId=TEST", "NetworkId=KX", "NChannels=6"));
    for (int i = 1; i <= 2; i++)
    {
      hardware.addAll(List.of("rb" + i + ".RBServer=127.0.0.1", "rb" + i + ".Port=" + unitPort, "rb" + i + ".NPhysicalChannels=3"));
      for (int n = 1; n <= 3; n++)
      {
        // For digitizer i and channel n the id is "H", then N or G, then Z, N or E; digitizer 1
        // channel 1 gives HNZ, and digitizer 2 channel 3 gives HGE.
        String id = "H" + "NG".charAt(i - 1) + "ZNE".charAt(n - 1);
        unitIds.add("dig" + i + ".ch" + n + ".Id=" + id);
        // Each site channel is sourced from the unit's channel of the same id, named by network
        // KX, unit UNIT and the channel id.
        hardware.addAll(List.of("rb" + i + ".ch" + n + ".Id=" + id, "rb" + i + ".ch" + n + ".Source=KX_UNIT_" + id));
      }
    }
    unit = new SMARTSRun(Files.createDirectories(tmp.resolve("unit")))
        .cfg("layout.cfg", "Type=SampleGenerator", "Name=G1", "SubscribesTo=G1_Enable", "",
            "Type=SampleGenerator", "Name=G2", "SubscribesTo=G2_Enable", "",
            "Type=RBServer", "Name=RBServer", "SubscribesTo=G1_Output G2_Output")
        .cfg("modules/G1.cfg", "FreqHz=1", "Noise=200", "DigitizerId=dig1", "RTCStartTime=true", "OutputPluginLayout=GENC")
        .cfg("modules/G2.cfg", "FreqHz=3", "Noise=200", "DigitizerId=dig2", "RTCStartTime=true", "OutputPluginLayout=GENC")
        .cfg("modules/RBServer.cfg", "TCPPort=" + unitPort, "RBDir=./rb/", "RBSizeKB=2000", "RBMaxRam=100")
        .cfg("hardware.cfg", unitIds.toArray(new String[0]))
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "StatusPort=" + ConsoleTest.freePort())
        .start();
    // the site: the unit's digitizers rb1 and rb2, kept in its own ring buffer
    run = new SMARTSRun(Files.createDirectories(tmp.resolve("run")))
        .cfg("layout.cfg", "Type=RBFrontEnd", "Name=_rb1_1_RBFrontEnd", "SubscribesTo=none", "",
            "Type=RBFrontEnd", "Name=_rb2_1_RBFrontEnd", "SubscribesTo=none", "",
            "Type=RBServer", "Name=RBServer", "SubscribesTo=_rb1_1_RBFrontEnd_Output _rb2_1_RBFrontEnd_Output", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=_rb1_1_RBFrontEnd_Output _rb2_1_RBFrontEnd_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=DataIntegrator_Output", "",
            "Type=OASIS", "Name=OASIS", "SubscribesTo=DataIntegrator_Output")
        .cfg("modules/_rb1_1_RBFrontEnd.cfg", "NDigitizerChannels=3", "DigitizerId=rb1", "MaximumAge=3", "OutputPluginLayout=GENC")
        .cfg("modules/_rb2_1_RBFrontEnd.cfg", "NDigitizerChannels=3", "DigitizerId=rb2", "MaximumAge=3", "OutputPluginLayout=GENC")
        .cfg("modules/RBServer.cfg", "TCPPort=" + port, "RBDir=./rb/", "RBSizeKB=4000", "RBMaxRam=100")
        .cfg("modules/DataIntegrator.cfg", "ReportInSyncSec=10")
        .cfg("modules/OASIS.cfg")
        .cfg("hardware.cfg", hardware.toArray(new String[0]));
    // The work folder starts empty; the extraction done by the run's main writes its configuration
    // and extract.bat there.
    replay = new SMARTSRun(Files.createDirectories(tmp.resolve("work")));
    // Selects rb1.ch1 and rb1.ch2, which makes "Waveform channels: 2" the expected count.
    Files.write(run.dir.resolve("OASISwaveformpreferences.cfg"),
        List.of("CHANNELCOUNT=2", "CHANNELSELECT0=rb1.ch1", "CHANNELSELECT1=rb1.ch2"));
    run.env.put("DISPLAY", display.toString());
    run.start(OASISConsoleTest.class.getName());
    // The test takes this output line as the sign that the extraction has run, so the replay
    // folder is written before any test starts.
    run.waitFor("the extraction folder", 180, () -> run.out().contains("Could not start extraction layout"));
  }

  @AfterAll
  static void stop()
  {
    replay.close();
    run.close();
    unit.close();
    // The X server is stopped last, after every runtime that might use the display.
    xvfb.destroyForcibly();
  }

  @Test
  void consoleOpensItsWindowsOnTheLiveDataAndWritesTheExtractionFolder() throws Exception
  {
    String out = run.out();
    for (String w : List.of("OASISGUI", "OASISBuildingDlg", "OASISWaveformDlg", "OASISWindSensorDlg",
                            "OASISDigitizerConfigDlg", "OASISFFTDlg", "OASISSpectraDlg", "OASISPMDlg"))
      assertTrue(out.contains("Window: " + w + "\n"), out);
    assertTrue(out.contains("Waveform channels: 2"), out);
    // (?s) lets .* cross newlines; the number must have at least two digits without a leading
    // zero, so 10 or more FFT points.
    assertTrue(out.matches("(?s).*Points _fft: [1-9][0-9]+\n.*"), out);
    assertTrue(out.contains("Points _spectra: 60"), out);
    String layout = replay.read("config/layout.cfg");
    // In the extraction layout the first digitizer is renamed rb0 and reads from the ring buffer,
    // and the second digitizer is duplicated from rb0's output.
    assertTrue(layout.contains("Type=RBFrontEnd\nName=_rb0_1_RBFrontEnd\nSubscribesTo=NOTHING"), layout);
    assertTrue(layout.contains("Type=DigitizerDuplicator\nName=_rb2_1_RBFrontEnd\nSubscribesTo=_rb0_1_RBFrontEnd_Output"), layout);
    assertTrue(layout.contains("Name=TextSampleArchiver\nSubscribesTo=ContinuousRecorder_Output"), layout);
    assertEquals(-1, layout.indexOf("Type=OASIS\n"), layout);
    String hardware = replay.read("config/hardware.cfg");
    // Channel 4 of rb0 is the site's copy of HGZ, the first channel of the second digitizer, which
    // matches rb2's ChannelOffset=3 below.
    assertTrue(hardware.contains("rb0.ch4.Source=KX_TEST_HGZ\n") && hardware.contains("rb0.RBServer=127.0.0.1\n"), hardware);
    String rb2 = replay.read("config/modules/_rb2_1_RBFrontEnd.cfg");
    assertTrue(rb2.contains("ChannelOffset=3\n") && rb2.contains("NewName=rb2\n"), rb2);
    assertTrue(replay.read("extract.bat").contains("kmi.smarts.app.SMARTSApp"));
  }

  @Test
  void extractionRuntimeReplaysTheMinuteOfBothDigitizers() throws Exception
  {
    replay.start();
    // Six channels, three on each of two digitizers, with 6000 samples apiece, make 36000 samples
    // for the minute.
    replay.waitFor("the extracted minute", 180, () -> samples(replay.dir.resolve("extract")).size() == 6 * 6000);
    Map<String, Integer> extracted = samples(replay.dir.resolve("extract"));
    // Removes each entry whose key and value both match the live archive; an entry that is left
    // differs in value or was never recorded live.
    extracted.entrySet().removeAll(samples(run.dir).entrySet());
    assertEquals(0, extracted.size(), "samples unlike the live recording");
  }

  /** The samples of the text archive files in dir by "digitizer.channel@time ms". */
  static Map<String, Integer> samples(Path dir)
  {
    Map<String, Integer> m = new HashMap<>();
    try (java.util.stream.Stream<Path> files = Files.list(dir))
    {
      // Only files whose names start with TextSampleArchiver_ are read.
      for (Path f : files.filter(f -> f.getFileName().toString().startsWith("TextSampleArchiver_")).toList())
        for (Map.Entry<String, List<Integer>> b : SMARTSRun.tsaBlocks(f).entrySet())
        {
          // The block key splits on "|" into digitizer, channel, sample rate and start time in ms;
          // at rate 100, sample 5 falls at start + 5*1000/100 = start + 50 ms.
          String[] h = b.getKey().split("\\|");
          for (int i = 0; i < b.getValue().size(); i++)
            m.put(h[0] + "." + h[1] + "@" + (Long.parseLong(h[3]) + i * 1000 / Integer.parseInt(h[2])), b.getValue().get(i));
        }
    }
    catch (Exception e)
    {
      // not there yet, or a line half written
    }
    // A failure keeps whatever was read so far, so waitFor polls again instead of stopping.
    return m;
  }
}
