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
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OASIS console (issue 14, job 4) under Xvfb: a layout module of Type OASIS opens it on the
 * generated data; its menu opens the building, waveform (with FFT, spectra and particle motion),
 * wind sensor, digitizer configuration and data extraction windows, which show the live data;
 * the data extraction writes its layout into the extraction directory.
 */
class OASISConsoleTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static Process xvfb;

  /** In the runtime: opens every window from the console, prints what they show, extracts. */
  public static void main(String[] args) throws Exception
  {
    System.setProperty("user.home", new File("").getAbsolutePath());
    SMARTSApp.main(args);
    Frame console = null;
    while (console == null)
    {
      Thread.sleep(200);
      for (Frame f : Frame.getFrames())
        if (f.getTitle().equals("OASIS") && f.isShowing())
          console = f;
    }
    while (kmi.smarts.lib.RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0) < 2)
      Thread.sleep(200);
    for (String item : List.of("Building", "Waveforms", "Wind Sensor", "Digitizer Parameters"))
      click(console, JMenuItem.class, item);
    Window waveforms = window("OASISWaveformDlg");
    for (String button : List.of("fftButton", "spectraButton", "pmButton"))
      SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(waveforms, button)).doClick());
    Thread.sleep(8000);
    for (Window w : Window.getWindows())
      if (w.isShowing())
        System.out.println("Window: " + w.getClass().getSimpleName());
    Object[] channels = (Object[]) field(waveforms, "_selectedChannels");
    System.out.println("Waveform channels: " + (channels == null ? 0 : channels.length));
    for (String dlg : List.of("_fft", "_spectra", "_pm"))
      System.out.println("Points " + dlg + ": " + ((double[]) field(field(waveforms, dlg), "_x")).length);
    javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(
        new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", new File("screen.png"));
    // the extraction of one minute an hour ago, answering Yes when asked
    click(console, JMenuItem.class, "Data Extraction");
    Window extract = window("OASISDataExtractDlg");
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.add(java.util.Calendar.HOUR, -1);
    String[] fields = { "yearField", "monthField", "dayField", "hourField", "minuteField" };
    int[] values = { c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
        c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE) };
    for (int i = 0; i < fields.length; i++)
      ((JTextField) field(extract, fields[i])).setText("" + values[i]);
    ((JTextField) field(extract, "workingDirField")).setText(args.length > 0 ? args[0] : "../work");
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
    SwingUtilities.invokeLater(() -> ((AbstractButton) field(extract, "closeButton")).doClick());
  }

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
    xvfb = RelayBoard.xvfb(display);
    run = new SMARTSRun(Files.createDirectories(tmp.resolve("run")))
        .cfg("layout.cfg", "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=SampleGenerator_Output", "",
            "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=DataIntegrator_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output", "",
            "Type=OASIS", "Name=OASIS", "SubscribesTo=DataIntegrator_Output")
        .cfg("modules/OASIS.cfg")
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.NPhysicalChannels=3",
            "dig1.ch1.Id=HNZ", "dig1.ch2.Id=HNN", "dig1.ch3.Id=HNE");
    Files.createDirectories(tmp.resolve("work"));
    Files.write(run.dir.resolve("OASISwaveformpreferences.cfg"),
        List.of("CHANNELCOUNT=2", "CHANNELSELECT0=dig1.ch1", "CHANNELSELECT1=dig1.ch2"));
    run.env.put("DISPLAY", display.toString());
    run.start(OASISConsoleTest.class.getName());
    run.waitFor("the extraction layout", 60, () -> Files.exists(tmp.resolve("work/config/layout.cfg.orig")));
  }

  @AfterAll
  static void stop()
  {
    run.close();
    xvfb.destroyForcibly();
  }

  @Test
  void consoleOpensItsWindowsOnTheLiveDataAndWritesTheExtractionLayout() throws Exception
  {
    String out = run.out();
    for (String w : List.of("OASISGUI", "OASISBuildingDlg", "OASISWaveformDlg", "OASISWindSensorDlg",
                            "OASISDigitizerConfigDlg", "OASISFFTDlg", "OASISSpectraDlg", "OASISPMDlg"))
      assertTrue(out.contains("Window: " + w + "\n"), out);
    assertTrue(out.contains("Waveform channels: 2"), out);
    assertTrue(out.matches("(?s).*Points _fft: [1-9][0-9]+\n.*"), out);
    assertTrue(out.contains("Points _spectra: 60"), out);
    String layout = Files.readString(tmp.resolve("work/config/layout.cfg"));
    assertTrue(layout.contains("Type=RBFrontEnd\nName=_rb0_1_RBFrontEnd\nSubscribesTo=NOTHING"), layout);
    assertTrue(layout.contains("Name=TextSampleArchiver"), layout);
    assertEquals(-1, layout.indexOf("Type=OASIS\n"), layout);
  }
}
