package kmi.smarts.smartstalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layout configurator (issue 16) under Xvfb: each job runs SMARTSTalk in its own JVM, in a
 * working directory holding a copy of 003_smarts/config, driven through its own windows by main()
 * below (it clicks the frame's buttons and answers the dialogs), and the test reads what it leaves
 * on disk and prints.
 */
class SMARTSTalkTest
{
  static final Path ROOT = Paths.get(System.getProperty("user.dir"));
  static Process xvfb;
  static String display;

  @TempDir
  Path dir;

  @BeforeAll
  static void startXvfb() throws Exception
  {
    xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
  }

  @AfterAll
  static void stopXvfb()
  {
    xvfb.destroy();
  }

  /** Copies 003_smarts/config into dir, runs main(job) there and gives what it printed. */
  String run(String job, String... iniLines) throws Exception
  {
    Path from = ROOT.resolve("003_smarts/config");
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path p : (Iterable<Path>) files::iterator)
      {
        Path to = dir.resolve("config").resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else
          Files.copy(p, to);
      }
    }
    Files.write(dir.resolve("SMARTSTalk.ini"), Arrays.asList(iniLines));
    ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"), SMARTSTalkTest.class.getName(), job);
    pb.directory(dir.toFile()).redirectErrorStream(true).environment().put("DISPLAY", display);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue(), out);
    return out;
  }

  String file(String name) throws Exception
  {
    return new String(Files.readAllBytes(dir.resolve(name)));
  }

  @Test
  void editAndSaveTheLocalLayout() throws Exception
  {
    String out = run("edit", "Advanced=true", "AdvanceLevel=" + (0x8000 | 0x2000));
    assertTrue(out.contains("warned: Unsaved changes have been made!"), out);
    String layout = file("config/layout.cfg");
    assertTrue(layout.contains("Type=PseudoSampleGenerator") && !layout.contains("Type=SampleGenerator"), layout);
    assertTrue(layout.contains("Name=Console2") && !layout.contains("Name=Console\n"), layout);
    assertTrue(layout.contains("Type=CommandConsole") && !layout.contains("TextSampleArchiver\n"), layout);
    assertTrue(!Files.exists(dir.resolve("config/modules/TextSampleArchiver.cfg")));
    assertTrue(file("config/hardware.cfg").contains("SMARTSId=TALK"));
    assertTrue(file("config/modules/ContinuousRecorder.cfg").contains("FileDurationSec=30"));
  }

  // ---- the driver, in the configurator's JVM ----

  public static void main(String[] args) throws Exception
  {
    SMARTSTalk.main(new String[0]);
    Frame1 f = until("the main window", () -> Frame1.primaryFrame != null && Frame1.primaryFrame.isShowing() ? Frame1.primaryFrame : null);
    if (args[0].equals("edit"))
      edit(f);
    System.exit(0);
  }

  static void edit(Frame1 f) throws Exception
  {
    click(f.openButton);
    click(window("Open from a local directory"), "OK");
    chooseDir(new File("config"));
    until("the layout", () -> f.textArea.getText().contains("Layout") ? f : null);
    click(f.editsmartsButton);
    Window w = window("Hardware Configuration");
    type(w, "SMARTSId", "TALK");
    click(w, "OK");
    click(f.editmodsButton);
    w = window("FileDurationSec");
    type(w, "ContinuousRecorder_FileDurationSec", "30");
    click(w, "OK");
    // insert a console, rename it, delete the archiver
    advanced(f, "Insert a module");
    pick(window("Type of module to insert"), "Command console");
    answer(window("Name of new module"), "Console");
    click(window("Select subscriptions"), "OK");
    close(window("Advanced Features"));
    advanced(f, "Rename a module");
    pick(window("Module rename"), "Command console");
    answer(window("New name of the module"), "Console2");
    close(window("Advanced Features"));
    advanced(f, "Delete a module");
    pick(window("Module to be deleted"), "TextSampleArchiver");
    click(window("There are subscribers to this module"), "Yes");
    close(window("Advanced Features"));
    click(f.replaceButton);
    pick(window("Module to replace"), "SMARTS data source test class");
    pick(window("Select a new module"), "Test source that fills");
    until("the replacement", () -> types(f).toString().contains("PseudoSampleGenerator") ? f : null);
    click(f.saveButton);
    click(window("Save to a local directory"), "OK");
    chooseDir(new File("config"));
    until("the save", () -> !f.getTitle().contains("Unsaved") ? f : null);
    // a change left unsaved: Exit warns, and No keeps the window
    click(f.editsmartsButton);
    w = window("Hardware Configuration");
    type(w, "NetworkId", "XX");
    click(w, "OK");
    SwingUtilities.invokeLater(() -> f.fileExit_actionPerformed(null));
    w = window("Unsaved changes have been made!");
    System.out.println("warned: " + ((Dialog) w).getTitle());
    click(w, "No");
  }

  static List<String> types(Frame1 f)
  {
    List<String> types = new ArrayList<>();
    for (int i = 0; i < f.blrCfg.getLayoutCount(); i++)
      types.add(f.blrCfg.getLayoutType(i) + " " + f.blrCfg.getLayoutName(i));
    return types;
  }

  static void advanced(Frame1 f, String feature) throws Exception
  {
    click(f.advButton);
    pick(window("Advanced Features"), feature);
  }

  interface Probe<T>
  {
    T get() throws Exception;
  }

  static <T> T until(String what, Probe<T> probe) throws Exception
  {
    for (int i = 0; i < 300; i++)
    {
      T t = probe.get();
      if (t != null)
        return t;
      Thread.sleep(50);
    }
    List<String> open = new ArrayList<>();
    for (Window w : Window.getWindows())
      if (w.isShowing())
        open.add(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "" + w);
    throw new AssertionError("no " + what + "; windows: " + open);
  }

  /** The showing dialog whose title or one of whose labels or lists holds text. */
  static Window window(String text) throws Exception
  {
    return until("window with \"" + text + "\"", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing()
            && (((Dialog) w).getTitle().contains(text) || find(w, c -> c instanceof JLabel && ("" + ((JLabel) c).getText()).contains(text)
                || c instanceof JList && ("" + ((JList<?>) c).getModel().getElementAt(0)).contains(text)
                || c instanceof AbstractButton && ((AbstractButton) c).getText().contains(text)) != null))
          return w;
      return null;
    });
  }

  static Component find(Container c, Predicate<Component> p)
  {
    for (Component child : c.getComponents())
    {
      if (p.test(child))
        return child;
      if (child instanceof Container && find((Container) child, p) != null)
        return find((Container) child, p);
    }
    return null;
  }

  static void click(AbstractButton b)
  {
    SwingUtilities.invokeLater(b::doClick);
  }

  static void click(Window w, String text)
  {
    click((AbstractButton) find(w, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())));
  }

  static void close(Window w) throws Exception
  {
    click(w, "Cancel");
    until("the dialog to close", () -> w.isShowing() ? null : w);
  }

  /** Picks the first list entry holding text, then OK. */
  static void pick(Window w, String text) throws Exception
  {
    JList<?> list = (JList<?>) find(w, c -> c instanceof JList);
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++)
        if (("" + list.getModel().getElementAt(i)).replaceAll("<[^>]*>", "").contains(text))
        {
          list.setSelectedIndex(i);
          break;
        }
    });
    click(w, "OK");
    until("the dialog to close", () -> w.isShowing() ? null : w);
  }

  /** Types the answer into the dialog's text field, then OK. */
  static void answer(Window w, String text) throws Exception
  {
    JTextField field = (JTextField) find(w, c -> c instanceof JTextField);
    SwingUtilities.invokeAndWait(() -> field.setText(text));
    click(w, "OK");
  }

  /** Types into the parameter editor's field of that name. */
  static void type(Window w, String name, String text) throws Exception
  {
    JTextField field = (JTextField) find(w, c -> c instanceof JTextField && name.equals(c.getName()));
    SwingUtilities.invokeAndWait(() -> field.setText(text));
  }

  static void chooseDir(File d) throws Exception
  {
    Window w = until("a file chooser", () -> {
      for (Window x : Window.getWindows())
        if (x.isShowing() && find(x, c -> c instanceof JFileChooser) != null)
          return x;
      return null;
    });
    JFileChooser fc = (JFileChooser) find(w, c -> c instanceof JFileChooser);
    SwingUtilities.invokeLater(() -> {
      fc.setSelectedFile(d.getAbsoluteFile());
      fc.approveSelection();
    });
  }
}
