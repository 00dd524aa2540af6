/*
 * Starts one Xvfb display for the class and runs the viewer in a separate JVM (main), whose
 * DISPLAY is set to it. main builds SMARTSVisionFrame against a runtime port, works the scope, FFT
 * and PSD controls and prints one "KEY value" line per check. viewer collects that output, and
 * field pulls single values out of it for the assertions. The third test checks FFTDataSet,
 * PSDDataSet and IntRingBuf directly and needs no display.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.guiutil.KGraphicPanel;
import kmi.smarts.guilib.FFTPanel;
import kmi.smarts.guilib.IntRingBuf;
import kmi.smarts.guilib.PSDPanel;
import kmi.smarts.smartsvision.SMARTSVisionFrame;
import kmi.tools.FFTDataSet;
import kmi.tools.PSDDataSet;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * The live waveform viewer under Xvfb: SMARTSVisionFrame on a runtime whose
 * SampleGenerator (5 Hz sine, peak 10000 about 3000, 500 sps) feeds TelemetryTee; its scope controls, its FFT
 * and PSD windows; a unit that does not answer. The viewer runs in a JVM of its own (main below)
 * that works its controls and prints what it shows.
 */
class VisionTest
{
  @TempDir static Path tmp;
  static Process xvfb;
  static String display;

  @BeforeAll
  static void startXvfb() throws Exception
  {
    // The display number depends on the pid so that concurrent test JVMs seldom share one, e.g.
    // pid 12345 gives 45 and ":295"; the range is :250 to :349.
    display = ":" + (250 + ProcessHandle.current().pid() % 100);
    // The 1280x1024 screen matches the rectangle that main captures at the end.
    xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-screen", "0", "1280x1024x24")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("xvfb.txt").toFile()).start();
    // There is no readiness check, so a fixed half second is allowed for Xvfb to open the display.
    Thread.sleep(500);
  }

  @AfterAll
  static void stopXvfb()
  {
    xvfb.destroy();
  }

  /** Runs main below with the tee port under Xvfb and returns what it printed. */
  static String viewer(int port) throws Exception
  {
    // The same java binary and classpath as this JVM; the arguments are the tee port and the PNG
    // path for the screenshot.
    ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + tmp, "-cp", System.getProperty("java.class.path"), VisionTest.class.getName(), "" + port,
        tmp.resolve("vision" + port + ".png").toString()).redirectErrorStream(true);
    pb.environment().put("DISPLAY", display);
    Process p = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A separate thread drains the child's output so that the child cannot block on a full pipe
    // while waitFor runs.
    Thread t = new Thread(() -> {
      try
      {
        p.getInputStream().transferTo(out);
      }
      catch (Exception ignore)
      {
      }
    });
    t.start();
    // After 60 s the child is killed, and whatever it printed so far is still returned.
    if (!p.waitFor(60, TimeUnit.SECONDS))
      p.destroyForcibly();
    t.join(2000);
    return out.toString();
  }

  /**
   * Returns the trimmed rest of the first line beginning with the key and a space, e.g. "PEAK
   * 10234.0" gives "10234.0"; it returns "" if there is no such line, which makes the numeric
   * parses below throw and fail the test.
   */
  static String field(String out, String key)
  {
    for (String line : out.split("\n"))
      if (line.startsWith(key + " "))
        return line.substring(key.length() + 1).trim();
    return "";
  }

  /** Channels move with the generator; remove mean, pause, resume, Y limit, units, auto scale; FFT and PSD peaks at 5 Hz. */
  @Test
  void viewerShowsTheGeneratorsChannelsAndTheirSpectra() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
            "Type=TelemetryTee", "Name=TelemetryTee", "SubscribesTo=SampleGenerator_Output")
        .cfg("modules/SampleGenerator.cfg", "Mode=0", "SPS=500", "FreqHz=5", "Peak=10000", "Bias=3000",
            "DigitizerId=dig1",
            "RTCStartTime=true")
        .cfg("modules/TelemetryTee.cfg", "TCPPort=" + port).start())
    {
      // One connection to the tee's port, closed at once, before the viewer is started.
      DataLinksTest.connect(port, 30).close();
      Thread.sleep(3000);   // the tee learns the channels from the data it sees
      String out = viewer(port);
      assertTrue(Integer.parseInt(field(out, "CHANNELS")) >= 1, out);
      // Peak 10000 on a bias of 3000 reaches 13000 in absolute value, well above 9000.
      assertTrue(Double.parseDouble(field(out, "PEAK")) > 9000, out);
      assertEquals("true", field(out, "MOVING"), out);
      // About 3000, the generator's Bias, and about 0 once -Mean is clicked.
      assertEquals(3000, Double.parseDouble(field(out, "MEAN")), 100, out);
      assertEquals(0, Double.parseDouble(field(out, "MEANREMOVED")), 100, out);
      assertEquals("true", field(out, "PAUSED"), out);
      assertEquals("true", field(out, "RESUMED"), out);
      assertEquals("5000", field(out, "YLIMIT"), out);
      assertEquals("4.000", field(out, "UNITS"), out);   // 5000 counts / (1000 counts/V * 1.25 V/g)
      assertTrue(Double.parseDouble(field(out, "AUTOTOP")) > 9000, out);
      // The FFT peak may be off 5 Hz by up to 0.6, the PSD peak by up to 1.1.
      assertTrue(Math.abs(Double.parseDouble(field(out, "FFTPEAK")) - 5) < 0.6, out);
      assertTrue(Math.abs(Double.parseDouble(field(out, "PSDPEAK")) - 5) < 1.1, out);
    }
  }

  /** No unit at the port: the viewer says so and stays up. */
  @Test
  void aUnitThatDoesNotAnswerGetsTheViewersMessage() throws Exception
  {
    String out = viewer(ConsoleTest.freePort());
    assertTrue(field(out, "ERROR").startsWith("Unable to connect to the unit's waveform data"), out);
    assertEquals("true", field(out, "UP"), out);
  }

  /** The spectra of a known sine peak at its frequency; the ring buffer keeps the newest samples. */
  @Test
  void spectraPeakAtTheSineAndTheRingKeepsTheNewest()
  {
    // 12.5 Hz is 256 times the bin spacing 200/4096, so the sine falls on a whole number of
    // spacings; the offset of 50 is taken away by removeMean.
    int sps = 200, n = 4096;
    double[] x = new double[n];
    for (int i = 0; i < n; i++)
      x[i] = 1000 * Math.sin(2 * Math.PI * 12.5 * i / sps) + 50;
    FFTDataSet fft = new FFTDataSet(x, 0, n - 1, sps);
    fft.removeMean();
    // The searches start at index 1, skipping the zero-frequency point.
    int best = 1;
    for (int i = 1; i < fft.fftPoints(); i++)
      if (fft.fftValueAt(i) > fft.fftValueAt(best))
        best = i;
    assertEquals(12.5, fft.fftFreqAt(best), 0.05);
    assertEquals(1000, fft.fftValueAt(best), 20);
    PSDDataSet psd = new PSDDataSet(x, sps);
    psd.psdParams(6, sps, 0.625);
    psd.removeMean();
    best = 1;
    for (int i = 1; i < psd.psdPoints(); i++)
      if (psd.psdValueAt(i) > psd.psdValueAt(best))
        best = i;
    assertEquals(12.5, psd.psdFreqAt(best), 0.2);
    // Capacity 4 with six samples added (1 to 6) keeps the newest four, 3 to 6; the sample number
    // 6 is the count of all samples added.
    IntRingBuf ring = new IntRingBuf(4);
    ring.add(1);
    ring.add(new int[] {2, 3, 4, 5, 6});
    assertArrayEquals(new double[] {3, 4, 5, 6}, ring.getDoubleSnapshot());
    assertEquals(6, ring.getSnapshotSampleNum());
    ring.clear();
    assertEquals(0, ring.getDoubleSnapshot().length);
  }

  // ---- the viewer's JVM ----

  static <T extends Component> List<T> find(Container c, Class<T> type, Predicate<T> p)
  {
    // Depth-first: a match is listed before the matches inside it, at any depth of nesting.
    List<T> list = new ArrayList<>();
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k) && p.test(type.cast(k)))
        list.add(type.cast(k));
      if (k instanceof Container)
        list.addAll(find((Container) k, type, p));
    }
    return list;
  }

  static Window window(String className) throws Exception
  {
    // Polls for up to 100 × 200 ms = 20 s for a showing window of exactly that class, then fails.
    for (int i = 0; i < 100; i++)
    {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w.getClass().getName().equals(className))
          return w;
      Thread.sleep(200);
    }
    throw new AssertionError("no window " + className);
  }

  static void click(Container c, String text) throws Exception
  {
    // Takes the first button with that exact text; if there is none, get(0) throws.
    AbstractButton b = find(c, AbstractButton.class, k -> text.equals(k.getText())).get(0);
    // The click runs on the event thread, and the call waits for it to finish.
    SwingUtilities.invokeAndWait(b::doClick);
  }

  static double[] trace(KGraphicPanel p)
  {
    // A copy of data set 0, or empty if it has none; the copy lets later comparisons see a fixed
    // snapshot.
    return p.dataSet(0) == null ? new double[0] : p.dataSet(0).values().clone();
  }

  public static void main(String[] args) throws Exception
  {
    // Error messages become "ERROR ..." lines, which the test for an unreachable unit reads.
    UserMsg.setErrorHandler(s -> System.out.println("ERROR " + s));
    Parameters cpv = new Parameters();   // counts per volt, as the unit's HOSTSERVICES gives them
    for (int c = 1; c <= 3; c++)
      cpv.setValue("CPV.dig1.ch" + c, "1000");
    SwingUtilities.invokeAndWait(() -> new SMARTSVisionFrame("127.0.0.1", args[0], true, false, 15, 24,
        cpv, new Parameters(), "", true).setVisible(true));
    // With no unit at the port the frame shows the "Not connected" label; that path prints UP and
    // exits before any scope checks run.
    if (find(window(SMARTSVisionFrame.class.getName()), javax.swing.JLabel.class,
        l -> l.getText().startsWith("Not connected")).size() > 0)
    {
      System.out.println("UP true");
      System.exit(0);
    }
    Window scope = window("kmi.smarts.guilib.MultiScopeFrame");
    KGraphicPanel p = null;
    // Polls for up to 20 s until the first panel holds at least 1000 samples.
    for (int i = 0; i < 100 && (p == null || trace(p).length < 1000); i++)
    {
      Thread.sleep(200);
      List<KGraphicPanel> panels = find(scope, KGraphicPanel.class, k -> true);
      p = panels.isEmpty() ? null : panels.get(0);
    }
    System.out.println("CHANNELS " + find(scope, KGraphicPanel.class, k -> true).size());
    double[] a = trace(p);
    double peak = 0;
    for (double v : a)
      peak = Math.max(peak, Math.abs(v));
    System.out.println("PEAK " + peak);
    Thread.sleep(2500);
    System.out.println("MOVING " + !java.util.Arrays.equals(a, trace(p)));
    System.out.println("MEAN " + java.util.Arrays.stream(trace(p)).average().getAsDouble());
    click(scope, "-Mean");
    Thread.sleep(2500);
    System.out.println("MEANREMOVED " + java.util.Arrays.stream(trace(p)).average().getAsDouble());
    click(scope, "Pause");
    // The pause lets any update already in progress land before the snapshot is taken, so the
    // equality 1.5 s later tests the pause itself.
    Thread.sleep(700);
    a = trace(p);
    Thread.sleep(1500);
    System.out.println("PAUSED " + java.util.Arrays.equals(a, trace(p)));
    click(scope, "Resume");
    Thread.sleep(2500);
    System.out.println("RESUMED " + !java.util.Arrays.equals(a, trace(p)));
    click(scope, "Auto Scale");   // off
    JTextField y = find(scope, JTextField.class, f -> true).get(1);   // the first channel's Width, Y Limit
    y.setText("5000");
    // Fires the field's action listeners as pressing Enter would, so the new Y limit is applied.
    SwingUtilities.invokeAndWait(y::postActionEvent);
    Thread.sleep(1000);
    System.out.println("YLIMIT " + Math.round(p.getTop()));
    javax.swing.JComboBox<?> units = find(scope, javax.swing.JComboBox.class, k -> true).get(0);
    SwingUtilities.invokeAndWait(() -> units.setSelectedItem("3 - g"));
    System.out.println("UNITS " + y.getText());
    click(scope, "Auto Scale");   // on
    Thread.sleep(3000);
    System.out.println("AUTOTOP " + p.getTop());
    click(scope, "FFT");
    Window fftFrame = window("kmi.smarts.guilib.FFTScopeFrame");
    // PSDPanel instances also match FFTPanel here, so they are filtered out.
    FFTPanel fft = find(fftFrame, FFTPanel.class, k -> !(k instanceof PSDPanel)).get(0);
    // Waits up to 10 s for a peak text; the PSD wait below allows 15 s.
    for (int i = 0; i < 50 && fft.getPeakText().isEmpty(); i++)
      Thread.sleep(200);
    // Keeps only digits and dots, e.g. "5.00 Hz" becomes "5.00".
    System.out.println("FFTPEAK " + fft.getPeakText().replaceAll("[^0-9.]", ""));
    click(scope, "PSD");
    Window psdFrame = window("kmi.smarts.guilib.PSDScopeFrame");
    PSDPanel psd = find(psdFrame, PSDPanel.class, k -> true).get(0);
    for (int i = 0; i < 75 && psd.getPeakText().isEmpty(); i++)
      Thread.sleep(200);
    System.out.println("PSDPEAK " + psd.getPeakText().replaceAll("[^0-9.]", ""));
    ImageIO.write(new Robot().createScreenCapture(new Rectangle(0, 0, 1280, 1024)), "png", new File(args[1]));
    // The exit is needed because the open Swing windows would otherwise keep this JVM alive until
    // viewer's timeout.
    System.exit(0);
  }
}
