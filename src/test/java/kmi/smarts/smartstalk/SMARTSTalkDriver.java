package kmi.smarts.smartstalk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;


/**
 * Test helper (SMARTSTalkTest): runs SMARTSTalk in this JVM, in the working directory, and drives
 * a job through its own windows: it clicks the frame's buttons and answers the dialogs, and prints
 * what the user is told.
 */
public class SMARTSTalkDriver
{
  public static void main(String[] args) throws Exception
  {
    Frame1 f = args[0].equals("panel") ? null : start(args);
    try
    {
      if (args[0].equals("panel"))
        panel(args[1], args[2]);
      if (args[0].equals("edit"))
        edit(f);
      if (args[0].equals("doc"))
        doc();
      if (args[0].equals("send"))
        send(f, args[1], args[2], args[3]);
      if (args[0].equals("fetch"))
        fetch(f);
      if (args[0].equals("wizard"))
        wizard(f);
      if (args[0].equals("register"))
        register(f);
      if (args[0].equals("open"))
        openDefault(f);
      if (args[0].equals("subs"))
        subscriptions(f);
      if (args[0].equals("rename"))
        renameSingleUse(f);
      if (args[0].equals("rewizard"))
        rewizard(f);
      if (args[0].equals("retry"))
        wizardRetry(f);
      if (args[0].equals("archive"))
      {
        openAndEdit(f);
        click(f.archiveButton);
        chooseDir(new File("talk.jar"));
        System.out.println("status: " + until("the archive", () -> status("Layout has", "Problems")));
      }
      if (args[0].equals("-i"))
      {
        // the archive is restored by itself; Archive then writes to the -o archive
        until("the restored layout", () -> f.blrCfg.getLayoutCount() > 0 ? f : null);
        if (args[args.length - 1].equals("exit"))
          exitUnsaved(f);
        else
        {
          click(f.archiveButton);
          System.out.println("status: " + until("the archive", () -> status("Layout has", "Problems")));
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }

  static Frame1 start(String[] args) throws Exception
  {
    SMARTSTalk.main(args[0].equals("-i") ? args : new String[0]);
    return until("the main window", () -> Frame1.primaryFrame != null && Frame1.primaryFrame.isShowing() ? Frame1.primaryFrame : null);
  }

  /** Opens the layout of ./config. */
  static void open(Frame1 f) throws Exception
  {
    click(f.openButton);
    click(window("Open from a local directory"), "OK");
    chooseDir(new File("config"));
    until("the layout", () -> f.textArea.getText().contains("Layout") ? f : null);
  }

  /** Saves the layout into ./config. */
  static void save(Frame1 f) throws Exception
  {
    click(f.saveButton);
    click(window("Save to a local directory"), "OK");
    chooseDir(new File("config"));
    System.out.println("status: " + until("the save", () -> status("Save completed", "Problems")));
  }

  /** Opens the layout of ./config, lets DataIntegrator subscribe to all it is offered and saves it. */
  static void subscriptions(Frame1 f) throws Exception
  {
    open(f);
    advanced(f, "Subscription edit");
    pick(window("Module to revise"), "Main class of the Data Integrator");
    click(window("Select subscriptions"), "OK");
    close(window("Advanced Features"));
    save(f);
  }

  /** Opens the layout of ./config, inserts a module of type SiteLog and renames it. */
  static void renameSingleUse(Frame1 f) throws Exception
  {
    open(f);
    advanced(f, "Insert a module");
    pick(window("Type of module to insert"), "SiteLog");
    close(window("Advanced Features"));
    advanced(f, "Rename a module");
    pick(window("Module rename"), "SiteLog");
    System.out.println("error: " + ((Dialog) window("Duplicate names not allowed")).getTitle());
    close(window("Advanced Features"));
    System.out.println("layout: " + types(f));
  }

  /** Opens the layout of ./config and builds the test signal layout over it, keeping its parameters. */
  static void rewizard(Frame1 f) throws Exception
  {
    open(f);
    click(f.lwizButton);
    click(window("Save parameters for use in the new layout?"), "Yes");
    pick(window("Select Layout"), "Continuous recording of a test signal");
    close(window("Select Options"));
    until("the new layout", () -> status("Layout creation is complete") != null ? f : null);
    save(f);
  }

  /**
   * Builds the layout of a chosen data source: the first pick of the source is cancelled, the
   * abort refused, then the test source is picked; saves it in ./config.
   */
  static void wizardRetry(Frame1 f) throws Exception
  {
    click(f.lwizButton);
    pick(window("Select Layout"), "Continuous recording of a chosen data source");
    close(window("Select module by type"));
    click(window("ABORT Layout creation"), "No");
    pick(window("Select module by type"), "Test source that fills");
    close(window("Select Options"));
    until("the new layout", () -> status("Layout creation is complete") != null ? f : null);
    save(f);
  }

  /** Changes the restored layout and exits, saving to the -o archive. */
  static void exitUnsaved(Frame1 f) throws Exception
  {
    click(f.editsmartsButton);
    Window w = window("Hardware Configuration");
    type(w, "SMARTSId", "EXIT");
    click(w, "OK");
    until("the change", () -> f.getTitle().contains("Unsaved") ? f : null);
    SwingUtilities.invokeLater(() -> f.fileExit_actionPerformed(null));
    click(window("Save and Exit?"), "Yes");
    w = window("your changes will be lost");
    System.out.println("warned: " + ((Dialog) w).getTitle());
    click(w, "No");
  }

  /** Opens the layout of ./config and sets the unit's id to TALK. */
  static void openAndEdit(Frame1 f) throws Exception
  {
    open(f);
    click(f.editsmartsButton);
    Window w = window("Hardware Configuration");
    type(w, "SMARTSId", "TALK");
    click(w, "OK");
    until("the change", () -> f.getTitle().contains("Unsaved") ? f : null);
  }

  /**
   * Adds unit LOCAL (this PC: the console at 127.0.0.1:port with that password, files through the
   * runtime's folder), opens and changes the local layout, saves it and sends it to the unit.
   */
  static void send(Frame1 f, String password, String port, String unitDir) throws Exception
  {
    SwingUtilities.invokeLater(() -> f.setupButton_actionPerformed(null));
    SMARTSTalkConfig setup = (SMARTSTalkConfig) until("the setup", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof SMARTSTalkConfig && w.isShowing())
          return w;
      return null;
    });
    click(setup.smartsSelectAdd);
    answer(window("Name of the new unit"), "LOCAL");
    until("the new unit", () -> ("" + setup.smartsSelection.getSelectedItem()).equals("LOCAL") ? f : null);
    click(setup.smartsSelectFast);
    click(window("Do Fast Setup for LOCAL?"), "Yes");
    choose(window("Type of Connection"), "Rockhound on PC");
    choose(window("Where is Rockhound running?"), "This PC");
    answer(window("Console password?"), password);
    chooseDir(new File(unitDir));
    until("the unit path", () -> setup.smartsPath.getText().equals(unitDir) ? f : null);
    SwingUtilities.invokeAndWait(() -> setup.smartsCommandPort.setText(port));
    click(setup.okButton);
    until("the setup to close", () -> setup.isShowing() ? null : f);
    openAndEdit(f);
    click(f.saveButton);
    SaveChoice save = (SaveChoice) window("Save and send to unit LOCAL");
    click(save, "Save and send to unit LOCAL");
    click(save, "OK");
    System.out.println("status: " + until("the end of the save", () -> status("Save completed", "Unable")));
  }

  /**
   * Opens the folder the chooser offers (./config at first), adds a console and saves it there
   * the same way.
   */
  static void openDefault(Frame1 f) throws Exception
  {
    click(f.openButton);
    click(window("Open from a local directory"), "OK");
    click(chooser(), "Open");
    System.out.println("status: " + until("the open", () -> status("Open completed", "Problems")));
    insertConsole(f);
    click(f.saveButton);
    click(window("Save to a local directory"), "OK");
    click(chooser(), "Save");
    System.out.println("status: " + until("the save", () -> status("Save completed", "Problems")));
  }

  /** Opens the layout of the current unit. */
  static void fetch(Frame1 f) throws Exception
  {
    click(f.openButton);
    click(window("Open from unit LOCAL"), "Open from unit LOCAL");
    click(window("Open from unit LOCAL"), "OK");
    System.out.println("status: " + until("the end of the open", () -> status("Open completed", "Unable", "No ")));
    System.out.println("layout: " + types(f));
  }

  /** Sends ./reginfo.cfg to the current unit as its registration info, then gets it back into ./got.cfg. */
  static void register(Frame1 f) throws Exception
  {
    click(f.jMenuItem15);
    chooseDir(new File("reginfo.cfg"));
    System.out.println("status: " + until("the end of the send", () -> status("Registration Info set", "Registration info send", "Unable", "No ", "Not ")));
    click(f.jMenuItem14);
    chooseDir(new File("got.cfg"));
    System.out.println("status: " + until("the end of the get", () -> status("Registration Info fetch", "Fetch of", "Unable", "No ", "Not ")));
    System.out.println("text: " + f.textArea.getText());
  }

  /** Builds a layout from the first canned layout with a command console, and saves it in ./config. */
  static void wizard(Frame1 f) throws Exception
  {
    click(f.lwizButton);
    pick(window("Select Layout"), "Continuous recording of a test signal");
    pick(window("Select Options"), "Command console");
    close(window("Select Options"));
    until("the new layout", () -> status("Layout creation is complete") != null ? f : null);
    save(f);
  }

  /**
   * The layout wizard panel of a unit on this PC: Create Layout from the files that the unit's web
   * server on port serves, keeping the parameters of the unit's layout, then Send Created Layout
   * into the unit's folder.
   */
  static void panel(String port, String unitDir) throws Exception
  {
    LayoutWizardContainer c = new LayoutWizardContainer("127.0.0.1", "false", port, "0", unitDir, "0");
    c.init();
    JFrame frame = new JFrame("Layout wizard");
    SwingUtilities.invokeAndWait(() -> {
      frame.add(c);
      frame.pack();
      frame.setVisible(true);
    });
    click(frame, "Create Layout");
    click(window("Do you want to continue?"), "Yes");
    click(window("Save parameters for use in the new layout?"), "Yes");
    pick(window("Select Layout"), "Continuous recording of a test signal");
    pick(window("Select Options"), "Command console");
    close(window("Select Options"));
    click(window("Layout Validation"), "OK");
    click(frame, "Send Created Layout");
    click(window("Do you want to continue?"), "Yes");
    Window w = window("Remember to review");
    System.out.println("status: " + ((JLabel) find(c, x -> x instanceof JLabel)).getText());
    click(w, "OK");
  }

  /** Opens the modules documentation dialog on a Frame2, types ./manual.txt and ./manual.ix into it and runs it. */
  static void doc() throws Exception
  {
    Frame2 f2 = new Frame2();
    ModulesDocProcess d = new ModulesDocProcess(f2, new SMARTSConfig(true));
    SwingUtilities.invokeAndWait(() -> {
      f2.setVisible(true);
      d.setVisible(true);
      d.docFileName.setText("manual.txt");
      d.ixFileName.setText("manual.ix");
    });
    click(d.okButton);
    until("the run", () -> d.isShowing() ? null : d);
  }

  /** The status line once it starts with one of the texts. */
  static String status(String... texts)
  {
    for (String t : texts)
      if (Frame1.statusBar.getText().startsWith(t))
        return Frame1.statusBar.getText();
    return null;
  }

  static void edit(Frame1 f) throws Exception
  {
    openAndEdit(f);
    Window w;
    click(f.editmodsButton);
    w = window("FileDurationSec");
    type(w, "ContinuousRecorder_FileDurationSec", "30");
    click(w, "OK");
    // insert a console, rename it, delete the archiver
    insertConsole(f);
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

  /** Inserts a command console named Console. */
  static void insertConsole(Frame1 f) throws Exception
  {
    advanced(f, "Insert a module");
    pick(window("Type of module to insert"), "Command console");
    answer(window("Name of new module"), "Console");
    click(window("Select subscriptions"), "OK");
    close(window("Advanced Features"));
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

  static void click(Container w, String text)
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

  /** Picks the choice in the dialog's combo box, then OK. */
  static void choose(Window w, String choice) throws Exception
  {
    javax.swing.JComboBox<?> box = (javax.swing.JComboBox<?>) find(w, c -> c instanceof javax.swing.JComboBox);
    SwingUtilities.invokeAndWait(() -> box.setSelectedItem(choice));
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

  static JFileChooser chooser() throws Exception
  {
    Window w = until("a file chooser", () -> {
      for (Window x : Window.getWindows())
        if (x.isShowing() && find(x, c -> c instanceof JFileChooser) != null)
          return x;
      return null;
    });
    return (JFileChooser) find(w, c -> c instanceof JFileChooser);
  }

  static void chooseDir(File d) throws Exception
  {
    JFileChooser fc = chooser();
    SwingUtilities.invokeLater(() -> {
      fc.setSelectedFile(d.getAbsoluteFile());
      fc.approveSelection();
    });
  }
}
