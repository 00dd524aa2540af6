package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Q330Test window under Xvfb: the runtime opens it through the module
 * Q330Test, it shows the data state of Q330FrontEnd's data through DataIntegrator, and its A1
 * button sends the new control mask to the Q330 stand-in; a run of Temp & ESN writes its results
 * (shown with notepad) and CSV row. Both settings editors save an edit of the default
 * settings, and a refused LBB serial number starts no run. The runtime runs through main below,
 * which reads the window, presses its buttons and answers its dialogs.
 */
class Q330TestWindowTest
{
  @TempDir
  Path tmp;

  @Test
  void opensFromTheRuntimeShowsTheDataStateAndSendsItsButtons() throws Exception
  {
    int base = 20000 + 2 * new Random().nextInt(10000);
    String display = ":" + (100 + ProcessHandle.current().pid() % 50);
    Process xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-screen", "0", "1280x1024x24")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("xvfb.txt").toFile()).start();
    Process q330 = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/q330.py").toString(),
        "--base-port", "" + base, "--serial", "0100000000000001", "--log", tmp.resolve("q330.log").toString())
        .redirectErrorStream(true).redirectOutput(tmp.resolve("q330.out").toFile()).start();
    Files.write(tmp.resolve("Q330CfgDB.cfg"), ("Q330CfgDB=" + tmp.resolve("Q330Test.cfg") + "\n").getBytes());
    for (String ped : new String[] {"Q330Test.ped", "Q330LBB.ped"})
      Files.copy(SMARTSRun.ROOT.resolve("src/main/resources/kmi/smarts/guilib/" + ped), tmp.resolve(ped));
    Files.write(tmp.resolve("Q330Test.cfg"), ("ReportDir=" + tmp + "/\nDBDir=" + tmp + "/\n").getBytes());
    Files.write(tmp.resolve("LBB_0000007.cfg"), "LBBSN=0000007\n".getBytes());
    try (SMARTSRun run = new SMARTSRun(tmp))
    {
      run.cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.Name=bench1",
          "dig1.Host=127.0.0.1", "dig1.BasePort=" + base, "dig1.SerialNo=0100000000000001",
          "dig1.AuthCode=0000000000000000", "LocalBasePort=" + (base + 100))
          .cfg("layout.cfg", "Type=Q330FrontEnd", "Name=Q330FrontEnd", "SubscribesTo=none", "",
              "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=Q330FrontEnd_Output", "",
              "Type=Q330Test", "Name=Q330Test", "SubscribesTo=DataIntegrator_Output")
          .cfg("modules/Q330FrontEnd.cfg", "DigitizerId=dig1", "LocalHost=127.0.0.1", "ArchType=Q330S+",
              "VCh1=CH1,100", "VCh2=CH2,100", "VCh3=CH3,100");
      run.env.put("DISPLAY", display);
      run.env.put("JAVA_TOOL_OPTIONS", "-Duser.home=" + tmp);
      run.start(Q330TestWindowTest.class.getName());
      run.waitFor("the A1 mask at the stand-in and the settings editor", 90, () -> run.read("driver.txt").contains("editor")
          && run.read("q330.log").contains("C1_SSC 1"));
      String seen = run.read("driver.txt");
      assertTrue(run.read("out.txt").contains("\nReady\n"), run.read("out.txt"));
      assertTrue(seen.matches("(?s).*data time \\d{4}.*"), seen);
      assertTrue(seen.contains("editor Test GUI Parameter Editor") && seen.contains("Report directory|"), seen);
      run.waitFor("the edited settings", 30, () -> run.read("Q330Test.cfg").contains("ShortDelay=61"));
      // the test run: its results file, shown with notepad, and its CSV row
      run.waitFor("the test report", 120, () -> run.read("stubcalls.txt").contains("notepad"));
      seen = run.read("driver.txt");
      assertTrue(seen.matches("(?s).*asked LBB SN\\?.*\nasked Error Database entry not found for LBB 0000003!.*"
          + "\nasked LBB SN\\?.*\nasked SN\\?.*"), seen);
      String results = run.read("stubcalls.txt").replaceAll("(?s).*notepad (\\S+).*", "$1");
      String report = new String(Files.readAllBytes(Path.of(results)));
      assertTrue(report.contains("Test Results for Q330S+ s/n 0042") && report.matches("(?s).*Temperature A: \\d+.*LBB ESN A: \\w+.*"), report);
      String csv = run.read("Unit_Test_0042.csv");
      assertTrue(csv.startsWith("UnitSN,When,NChannels,LBBSN,") && csv.contains("\r\n0042,"), csv);
      String[] columns = csv.split("\r\n")[0].split(",");
      assertTrue(java.util.Arrays.stream(columns).distinct().count() == columns.length, csv);   // no column twice
      run.waitFor("the LBB record saved", 60, () -> run.read("driver.txt").contains("LBB record saved"));
      assertTrue(run.read("LBB_0000007.cfg").contains("V3P0MSP=3.1")
          && run.read("LBB_0000007.cfg").contains("NeedExport=Yes"), run.read("LBB_0000007.cfg"));
    }
    finally
    {
      q330.destroy();
      xvfb.destroy();
    }
  }

  static Object field(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The first dialog that shows. */
  static javax.swing.JDialog dialog() throws InterruptedException
  {
    while (true)
    {
      Thread.sleep(200);
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof javax.swing.JDialog && w.isShowing())
          return (javax.swing.JDialog) w;
    }
  }

  /** The texts of the labels in c, joined by "|". */
  static String labels(java.awt.Container c)
  {
    StringBuilder sb = new StringBuilder();
    for (java.awt.Component k : c.getComponents())
      if (k instanceof javax.swing.JLabel)
        sb.append(((javax.swing.JLabel) k).getText()).append('|');
      else if (k instanceof java.awt.Container)
        sb.append(labels((java.awt.Container) k));
    return sb.toString();
  }

  /** Types text into d's field of that name (its first field when null) and presses its OK. */
  static void edit(javax.swing.JDialog d, String name, String text) throws Exception
  {
    JTextField field = VisionTest.find(d, JTextField.class, k -> name == null || name.equals(k.getName())).get(0);
    SwingUtilities.invokeAndWait(() -> field.setText(text));
    SwingUtilities.invokeAndWait(VisionTest.find(d, JButton.class, k -> "OK".equals(k.getText())).get(0)::doClick);
  }

  static void note(String line) throws IOException
  {
    try (FileWriter w = new FileWriter("driver.txt", true))
    {
      w.write(line + "\n");
    }
  }

  /** The runtime, with a thread that waits for the window, notes what it shows, presses A1 and runs Temp & ESN. */
  public static void main(String[] args) throws Exception
  {
    Thread driver = new Thread(() -> {
      try
      {
        Frame gui = null;
        while (gui == null)
        {
          Thread.sleep(200);
          for (Frame f : Frame.getFrames())
            if (f.getClass().getName().equals("kmi.smarts.guilib.Q330TestGUI") && f.isShowing())
              gui = f;
        }
        // the status line's "Ready" is soon overwritten by the test thread's waiting: the test reads it from stdout
        Object dataTime = field(gui, "lastDataTime");
        java.lang.reflect.Method text = dataTime.getClass().getMethod("getText");
        while (!((String) text.invoke(dataTime)).matches("\\d.*"))
          Thread.sleep(200);
        note("data time " + text.invoke(dataTime));
        JButton a1 = ((JButton[]) field(gui, "scButtons"))[0];
        SwingUtilities.invokeAndWait(a1::doClick);
        note("pressed " + a1.getText());
        // Configuration > Test GUI opens the settings editor described by Q330Test.ped
        javax.swing.JMenuItem testGUI = (javax.swing.JMenuItem) field(gui, "jMenuConfigTestGUI");
        SwingUtilities.invokeLater(testGUI::doClick);
        javax.swing.JDialog d = dialog();
        note("editor " + d.getTitle() + " " + labels(d));
        edit(d, "ShortDelay", "61");
        // Run Selected with only Temp & ESN checked: the LBB's and the unit's serial numbers are
        // asked; LBB 3 has no record, so the next Run Selected asks for the LBB again
        for (String check : new String[] {"jCheck2", "jCheck3", "jCheck4", "jCheck6", "jCheck9"})
          ((javax.swing.JCheckBox) field(gui, check)).setSelected(false);
        ((javax.swing.JCheckBox) field(gui, "jCheck5")).setSelected(true);
        for (String sn : new String[] {"3", "", "7", "42"})
        {
          if (sn.equals("3") || sn.equals("7"))
            SwingUtilities.invokeLater(((JButton) field(gui, "jTest7"))::doClick);
          d = dialog();
          note("asked " + d.getTitle() + " " + labels(d));
          if (sn.isEmpty())
            SwingUtilities.invokeAndWait(d::dispose);
          else
            edit(d, null, sn);
        }
        // after the run, Configuration > LBB Database edits the record of LBB 7 and ticks Needs export
        Thread run;
        while ((run = (Thread) field(gui, "_testWorker")).getState() == Thread.State.NEW)
          Thread.sleep(200);
        run.join();
        SwingUtilities.invokeLater(((javax.swing.JMenuItem) field(gui, "jMenuConfigDB"))::doClick);
        edit(dialog(), null, "7");
        d = dialog();
        javax.swing.JCheckBox needExport = VisionTest.find(d, javax.swing.JCheckBox.class,
            k -> "NeedExport".equals(k.getName())).get(0);
        SwingUtilities.invokeAndWait(() -> needExport.setSelected(true));
        edit(d, "V3P0MSP", "3.1");
        note("LBB record saved");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    });
    driver.setDaemon(true);
    driver.start();
    SMARTSApp.main(args);
  }
}
