/*
 * Builds the main window for editing a unit's layout configuration, which is held in the shared
 * static blrCfg and shown as the text of blrCfg.layoutReview() with a status bar below it. Toolbar
 * buttons and menu items reach the *_actionPerformed handlers through small adapter classes, and
 * several handlers pass their work to a Thread subclass that calls back into a do... method on
 * this frame. Transfers to and from a unit share one sequence: log in on the command port, send
 * ECHO ON and BASEDIR to learn the remote base directory, move a file by FTP, SCP or plain file
 * copy, then send a VALIDATE or VMEXIT command. The -i and -o command-line switches set up an
 * archive to restore when the frame is first shown and a file to archive into. They also hide the
 * open, save, terminal, viewer, registration and firmware actions. Any handler that would discard
 * edits first asks bewareChanges, which reads blrCfg's change status.
 */
package kmi.smarts.smartstalk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.WinMetricsMgr;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.smartsvision.SMARTSVisionFrame;
import kmi.tools.ConfigUtils;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

//
// Top level frame
// this version can use a command line argument in the form -i path_to_input_jar
public class Frame1 extends JFrame
{
  /**
   * Set by the constructor and again by jbInit. The static dialog helpers (choiceSelect,
   * multiChoiceSelect, editParameters) use it as the parent window, and displayTitle checks it for
   * null before using it.
   */
  static Frame1 primaryFrame = null;
  /**
   * One configuration object shared by every handler and every worker thread. It holds the layout,
   * the unit list, the paths and the change status, and the constructor checks createdOK() to
   * report a setup error on the status bar.
   */
  static SMARTSConfig blrCfg = new SMARTSConfig(true);
  
  //************************* Viewer stuff ***********************
  Parameters cpvValues = null;
  /**
   * Viewer settings. getTelemetryTeePort resets them and fills them from the unit's HOSTSERVICES
   * reply, and ViewerInfo then passes them to the viewer frame.
   */
  Parameters snsValues = null;
  boolean realTimeFFT = false;
  boolean negative = false;
  int minBitLevel = 15;
  int maxTxChannels = 24;
  String diagnostics = null;
  boolean singlePane = true;
  //************************* end Viewer stuff ***********************

  boolean _needEtna2Warning = true;
  /**
   * Each warning flag starts true and is cleared by the first call of its warning method, whether
   * or not the device was detected. At most one warning per frame is shown, and only by the first
   * layout checked.
   */
  boolean _needPebbleWarning = true;
  JPanel contentPane;
  /**
   * Holds the layout review after any load or edit, or the registration file text after a fetch.
   */
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * In jbInit each button gets its listener and its place on the toolbar under the same condition,
   * so a button is either fully wired or absent.
   */
  ToolBarButton aboutButton = new ToolBarButton(this, "help2.gif");
  ToolBarButton openButton = new ToolBarButton(this, "open.gif");
  ToolBarButton saveButton = new ToolBarButton(this, "save.gif");
  ToolBarButton editsmartsButton = new ToolBarButton(this, "editsmarts.gif");
  ToolBarButton editmodsButton = new ToolBarButton(this, "editmodules.gif");
  ToolBarButton advButton = new ToolBarButton(this, "advanced.gif");
  ToolBarButton archiveButton = new ToolBarButton(this, "archive.gif");
  ToolBarButton dearchiveButton = new ToolBarButton(this, "dearchive.gif");
  ToolBarButton lwizButton = new ToolBarButton(this, "layoutwizard.gif");
  ToolBarButton replaceButton = new ToolBarButton(this, "replace.gif");
  ToolBarButton terminalButton = new ToolBarButton(this, "terminal.gif");
  ToolBarButton osconnectButton = new ToolBarButton(this, "osconnect.gif");
  ToolBarButton filexferButton = new ToolBarButton(this, "filexfer.gif");
  ToolBarButton viewerButton = new ToolBarButton(this, "viewer.gif");
  JPanel jToolBarPanel = new JPanel();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so that the static statusMsg can set it from any handler or worker thread.
   */
  static JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenu1 = new JMenu();
  JMenuItem jMenuItem1 = new JMenuItem();
  JMenuItem jMenuItem2 = new JMenuItem();
  JMenuItem jMenuItem3 = new JMenuItem();
  JMenu jMenu2 = new JMenu();
  JMenuItem jMenuItem4 = new JMenuItem();
  JMenuItem jMenuItem5 = new JMenuItem();
  JMenu jMenu3 = new JMenu();
  JMenuItem jMenuItem6 = new JMenuItem();
  JMenu jMenu4 = new JMenu();
  JMenuItem jMenuItem7 = new JMenuItem();
  JMenuItem jMenuItem8 = new JMenuItem();
  JMenuItem jMenuItem9 = new JMenuItem();
  JMenuItem jMenuItem10 = new JMenuItem();
  JMenuItem jMenuItem11 = new JMenuItem();
  JMenuItem jMenuItem12 = new JMenuItem();
  JMenuItem jMenuItem13 = new JMenuItem();
  JMenuItem jMenuItem14 = new JMenuItem();
  JMenuItem jMenuItem15 = new JMenuItem();
  JMenuItem jMenuItem16 = new JMenuItem();
  JMenuItem jMenuItem18 = new JMenuItem();
  JMenuItem jMenuItem19 = new JMenuItem();
  JMenuItem jMenuItem20 = new JMenuItem();

  /**
   * Created on the first setVisible(true) to restore the window geometry, and asked to save it on
   * setVisible(false).
   */
  private WinMetricsMgr _wmm = null;

  /**
   * Start directory for the restore file chooser, set by -i. dearchiveButton_actionPerformed
   * clears it after one use.
   */
  String _inDirectory = null;
  /**
   * Archive file from -i. While it is non-null, setVisible starts a restore thread. The restore
   * clears it, so the restore runs once.
   */
  String _inFile = null;
  /**
   * Output directory from -o, either the given directory or the parent of a given .jar path.
   * archiveButton_actionPerformed clears it after one archive.
   */
  String _outDirectory = null;
  /**
   * Output .jar from -o, kept exactly as typed. When it is set, archiving skips the chooser, and
   * bewareChanges offers save-and-exit.
   */
  String _outFile = null;
  /**
   * Set by any accepted -i or -o value. It hides several actions in jbInit and always enables
   * archiving.
   */
  boolean _enableArchivals = false;
  
  /**
   * Parses the switches before jbInit, because jbInit reads _enableArchivals to decide which
   * buttons and menu items exist.
   */
  public Frame1(String[] args)
  {
    // Turns on window events so that the overridden processWindowEvent receives WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    if (args.length > 0)
    {
      // some sort of arguments
      for (int i = 0; i < args.length; ++i)
      {
        // The switch name is matched case-insensitively, so "-I" also works.
        if (args[i].equalsIgnoreCase("-i"))
        {
          // A -i at the end of the arguments has no value and only reports an error. Parsing
          // carries on with the next argument.
          if (i + 1 < args.length)
          {
            // -i <input_file_or_directory> found
            String input = args[i + 1];
            File inFile = new File(input);
            if (inFile.exists())
            {
              if (inFile.isFile())
              {
                // For a file, the chooser starts in the file's parent directory and the file
                // itself is restored automatically when the frame is shown.
                _inDirectory = inFile.getParent();
                _inFile = input;
                _enableArchivals = true;
                // Skips the consumed value. On any error path the value is not skipped, and the
                // next pass examines it as a possible switch.
                i++;
                continue;
              }
              else if (inFile.isDirectory())
              {
                // For a directory, only the chooser start directory is set. No automatic restore
                // happens, but archive mode is still enabled.
                _inDirectory = input;
                _inFile = null;
                _enableArchivals = true;
                i++;
                continue;
              }
              else
                GUI.error("ROCKTalk: -i input in unknown");
            }
            else
              GUI.error("ROCKTalk: -i input does not exist");
          }
          else
            GUI.error("ROCKTalk: No -i input defined");
        }
        // Reached for every argument that a successful -i branch did not continue past, so a
        // failed -i value can fall through to this test.
        if (args[i].equalsIgnoreCase("-o"))
        {
          if (i + 1 < args.length)
          {
            // -o <output_file_or_directory> found
            String output = args[i + 1];
            File outFile = new File(output);
            // A .jar value does not have to exist yet, only its parent directory. Example: "-o
            // out/cfg.jar" sets _outDirectory to the absolute path of "out" and keeps _outFile as
            // "out/cfg.jar".
            if (output.toLowerCase().endsWith(".jar"))
            {
              // Using getAbsoluteFile() gives a bare name such as "cfg.jar" the working directory
              // as its parent instead of null.
              _outDirectory = outFile.getAbsoluteFile().getParent();
              File _outFileCheck = new File(_outDirectory);
              if (!_outFileCheck.exists())
                GUI.error("ROCKTalk: -o output does not exist");
              else
              {
                _outFile = output;
                _enableArchivals = true;
                i++;
              }
            }
            else if (outFile.exists())
            {
              // A value that is not .jar must name an existing directory. An existing plain file
              // is reported as unknown.
              if (outFile.isDirectory())
              {
                _outDirectory = output;
                _outFile = null;
                _enableArchivals = true;
                i++;
              }
              else
                GUI.error("ROCKTalk: -o output in unknown");
            }
            else
              GUI.error("ROCKTalk: -o output does not exist");
          }
          else
            GUI.error("ROCKTalk: No -o output defined");
        }
      }
    }

    // A failure here is only printed. The constructor still registers the frame and checks the
    // configuration.
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // A configuration that failed to load is reported on the status bar instead of stopping
    // start-up.
    if (!blrCfg.createdOK())
      statusMsg(SMARTSCfgSupport.getError());
    // Set only after jbInit, whose own assignment already let dialogs opened during initialisation
    // find a parent.
    primaryFrame = this;
  }
  //Component initialization
  private void jbInit() throws Exception
  {
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    // The class object is looked up once through classForName and cached in frame1Class. Later
    // calls reuse it to find the icon resource next to this class.
    setIconImage(Toolkit.getDefaultToolkit().getImage((frame1Class == null ? (frame1Class = classForName("kmi.smarts.smartstalk.Frame1")) : frame1Class).getResource("kmilogo.gif")));
    contentPane = (JPanel)this.getContentPane();
    contentPane.setLayout(borderLayout1);
    // This is the base size. setVisible passes it, widened by 40, as the default geometry to the
    // window metrics manager.
    this.setSize(new Dimension(650, 300));
    primaryFrame = this;
    // Runs after primaryFrame is set, so a title change through displayTitle can take effect.
    blrCfg.displaySMARTSName();
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    aboutButton.addActionListener(new Frame1_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    // In archive mode the Open and Save actions get no listener, and later steps leave them off
    // the toolbar and menu.
    if (!_enableArchivals)
    {
      openButton.addActionListener(new Frame1_openButton_actionAdapter(this));
      openButton.setToolTipText("Open Layout");
      saveButton.addActionListener(new Frame1_saveButton_actionAdapter(this));
      saveButton.setToolTipText("Save Layout");
    }
    editsmartsButton.addActionListener(new Frame1_editsmartsButton_actionAdapter(this));
    editsmartsButton.setToolTipText("Edit Hardware Config");
    editmodsButton.addActionListener(new Frame1_editmodsButton_actionAdapter(this));
    editmodsButton.setToolTipText("Edit Parameters");
    advButton.addActionListener(new Frame1_advButton_actionAdapter(this));
    advButton.setToolTipText("Advanced Features");
    // Archiving is available either in archive mode or when bit 0x10000 of the advance level is
    // set.
    if (_enableArchivals || (SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
    {
      archiveButton.addActionListener(new Frame1_archiveButton_actionAdapter(this));
      archiveButton.setToolTipText("Archive Layout");
    }
    // De-archiving depends only on bit 0x10000. Archive mode alone does not enable the button,
    // even though a -i restore still calls the handler directly.
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
    {
      dearchiveButton.addActionListener(new Frame1_dearchiveButton_actionAdapter(this));
      dearchiveButton.setToolTipText("De-Archive Layout");
    }
    lwizButton.addActionListener(new Frame1_lwizButton_actionAdapter(this));
    lwizButton.setToolTipText("Layout Wizard");
    replaceButton.addActionListener(new Frame1_replaceButton_actionAdapter(this));
    replaceButton.setToolTipText("Replace Module");
    if (!_enableArchivals)
    {
      terminalButton.addActionListener(new Frame1_terminalButton_actionAdapter(this));
      terminalButton.setToolTipText("Terminal Window");
    }
    // The OS connect action exists only when an external tool path is configured. A null or empty
    // path removes both the button and the menu item.
    if (blrCfg.getOSConnectPath() != null && blrCfg.getOSConnectPath().length() > 0)
    {
      osconnectButton.addActionListener(new Frame1_osconnectButton_actionAdapter(this));
      osconnectButton.setToolTipText("OS Connect Window");
    }
    if (blrCfg.getFileXferPath() != null && blrCfg.getFileXferPath().length() > 0)
    {
      filexferButton.addActionListener(new Frame1_filexferButton_actionAdapter(this));
      filexferButton.setToolTipText("File Transfers");
    }
    if (!_enableArchivals)
    {
      viewerButton.addActionListener(new Frame1_viewerButton_actionAdapter(this));
      viewerButton.setToolTipText("Waveform Viewer Window");
    }
    // The nested panels use border layouts: jPanel3 holds the menu bar above the toolbar, and
    // jPanel2 holds the status bar at the bottom.
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.blue);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);
    jMenu1.setText("File");
    // The same archive-mode test is repeated for each menu item so that the menus match the
    // toolbar.
    if (!_enableArchivals)
    {
      jMenuItem1.addActionListener(new Frame1_openButton_actionAdapter(this));
      jMenuItem1.setText("Open Layout");
      jMenuItem2.addActionListener(new Frame1_saveButton_actionAdapter(this));
      jMenuItem2.setText("Save Layout");
    }
    jMenuItem3.addActionListener(new Frame1_exitButton_actionAdapter(this));
    jMenuItem3.setText("Exit");
    jMenu2.setText("Setup");
    if (!_enableArchivals)
    {
      jMenuItem15.addActionListener(new Frame1_setRegInfoButton_actionAdapter(this));
      jMenuItem15.setText("Send registration Info");
      jMenuItem14.addActionListener(new Frame1_getRegInfoButton_actionAdapter(this));
      jMenuItem14.setText("Get registration Info");
    }
    if (!_enableArchivals)
    {
      jMenuItem13.addActionListener(new Frame1_terminalButton_actionAdapter(this));
      jMenuItem13.setText("Terminal Window");
    }
    if (blrCfg.getOSConnectPath() != null && blrCfg.getOSConnectPath().length() > 0)
    {
      jMenuItem19.addActionListener(new Frame1_osconnectButton_actionAdapter(this));
      jMenuItem19.setText("OS Connect Window");
    }
    if (blrCfg.getFileXferPath() != null && blrCfg.getFileXferPath().length() > 0)
    {
      jMenuItem20.addActionListener(new Frame1_filexferButton_actionAdapter(this));
      jMenuItem20.setText("File Transfers");
    }
    if (!_enableArchivals)
    {
      jMenuItem16.addActionListener(new Frame1_viewerButton_actionAdapter(this));
      jMenuItem16.setText("Waveform Viewer Window");
    }
    // Setup and the Layout Wizard stay available in every mode.
    jMenuItem18.addActionListener(new Frame1_setupButton_actionAdapter(this));
    jMenuItem18.setText("ROCKTalk setup");
    if (!_enableArchivals)
    {
      jMenuItem4.addActionListener(new Frame1_firmwareButton_actionAdapter(this));
      jMenuItem4.setText("Firmware Update");
    }
    jMenuItem5.addActionListener(new Frame1_lwizButton_actionAdapter(this));
    jMenuItem5.setText("Layout Wizard");
    jMenu3.setText("Help");
    jMenuItem6.addActionListener(new Frame1_aboutButton_actionAdapter(this));
    jMenuItem6.setText("About");
    jMenu4.setText("Edit");
    jMenuItem7.addActionListener(new Frame1_editsmartsButton_actionAdapter(this));
    jMenuItem7.setText("Edit Hardware Config");
    jMenuItem8.addActionListener(new Frame1_editmodsButton_actionAdapter(this));
    jMenuItem8.setText("Edit Parameters");
    if (_enableArchivals || (SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
    {
      jMenuItem9.addActionListener(new Frame1_archiveButton_actionAdapter(this));
      jMenuItem9.setText("Archive Layout");
    }
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
    {
      jMenuItem10.addActionListener(new Frame1_dearchiveButton_actionAdapter(this));
      jMenuItem10.setText("De-archive Layout");
    }
    jMenuItem11.addActionListener(new Frame1_advButton_actionAdapter(this));
    jMenuItem11.setText("Advanced Features");
    jMenuItem12.addActionListener(new Frame1_replaceButton_actionAdapter(this));
    jMenuItem12.setText("Replace Module");
    // The menu bar is placed inside jPanel3 instead of being set with setJMenuBar, so it sits in
    // the content pane above the toolbar.
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    jToolBarPanel.add(toolBar);
    jPanel3.add(jToolBarPanel, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    // The toolbar order is Open, Save, Wizard, Terminal, OS connect, File transfer, Viewer,
    // Hardware, Parameters, Archive, De-archive, Replace, Advanced, Help. Entries whose conditions
    // fail are skipped.
    if (!_enableArchivals)
    {
      toolBar.add(openButton);
      toolBar.add(saveButton);
    }
    toolBar.add(lwizButton);
    if (!_enableArchivals)
      toolBar.add(terminalButton);
    if (blrCfg.getOSConnectPath() != null && blrCfg.getOSConnectPath().length() > 0)
      toolBar.add(osconnectButton);
    if (blrCfg.getFileXferPath() != null && blrCfg.getFileXferPath().length() > 0)
      toolBar.add(filexferButton);
    if (!_enableArchivals)
      toolBar.add(viewerButton);
    toolBar.add(editsmartsButton);
    toolBar.add(editmodsButton);
    if (_enableArchivals || (SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
      toolBar.add(archiveButton);
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
      toolBar.add(dearchiveButton);
    toolBar.add(replaceButton);
    toolBar.add(advButton);
    toolBar.add(aboutButton);
    // The text area fills the centre inside the scroll pane, so long layout reviews can be
    // scrolled.
    contentPane.add(jScrollPane1,  BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    jPanel2.add(jPanel1, BorderLayout.NORTH);
    // The menus appear as File, Setup, Edit, Help. The Help menu is added to the bar before it
    // receives its About item.
    jMenuBar1.add(jMenu1);
    jMenuBar1.add(jMenu2);
    jMenuBar1.add(jMenu4);
    jMenuBar1.add(jMenu3);
    if (!_enableArchivals)
    {
      jMenu1.add(jMenuItem1);
      jMenu1.add(jMenuItem2);
    }
    // The File menu places Archive and De-archive between Open/Save and Exit, under the same
    // advance-level tests as the toolbar.
    if (_enableArchivals || (SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
      jMenu1.add(jMenuItem9);
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0)
      jMenu1.add(jMenuItem10);
    jMenu1.add(jMenuItem3);
    jMenu2.add(jMenuItem5);
    if (!_enableArchivals)
      jMenu2.add(jMenuItem13);
    if (blrCfg.getOSConnectPath() != null && blrCfg.getOSConnectPath().length() > 0)
      jMenu2.add(jMenuItem19);
    if (blrCfg.getFileXferPath() != null && blrCfg.getFileXferPath().length() > 0)
      jMenu2.add(jMenuItem20);
    if (!_enableArchivals)
      jMenu2.add(jMenuItem16);
    // Setup is always present. Registration and firmware items follow it only outside archive
    // mode.
    jMenu2.add(jMenuItem18);
    if (!_enableArchivals)
    {
      jMenu2.add(jMenuItem14);
      jMenu2.add(jMenuItem15);
      jMenu2.add(jMenuItem4);
    }
    jMenu3.add(jMenuItem6);
    jMenu4.add(jMenuItem7);
    jMenu4.add(jMenuItem8);
    jMenu4.add(jMenuItem12);
    jMenu4.add(jMenuItem11);
    
  }
  
  // Overridden to restore and save the window metrics and to start a pending -i restore
  public void setVisible(boolean b)
  {
    // The metrics file lives in the user's home directory, so the window geometry is kept per
    // user.
    String baseDir = System.getProperty("user.home");
    final String WM_FILE = "RockTalk_WinMetrics.cfg";
    if (b)
    {
      int w = getWidth();
      int h = getHeight();
      // The frame's current size plus 40 pixels of width is passed as the default, for use when no
      // saved metrics exist.
      _wmm = new WinMetricsMgr(this, new Dimension(w + 40, h), baseDir + File.separatorChar + WM_FILE);
      _wmm.setXYWH();
    }
    else if (_wmm != null)
      _wmm.saveXYWH();
    
    // The frame is shown before the restore thread starts, so the restore's dialogs have a visible
    // parent.
    super.setVisible(b);
    if (_inFile != null)
    {
      // The restore runs on its own thread instead of the caller's thread. This applies to
      // setVisible(false) too, as long as _inFile is still set.
      new Thread(new Runnable()
      {
        public void run()
        {
          // Passing a null event is enough because the handler never reads it. The handler sees
          // _inFile and restores that file without a chooser.
          dearchiveButton_actionPerformed(null);
        }
      }).start();
    }
  }
  
  /**
   * bewareChanges(true) returns true when the user keeps the edits, and then the exit is
   * cancelled.
   */
  public void fileExit_actionPerformed(ActionEvent e)
  {
    if (bewareChanges(true))
      return;
    System.exit(0);
  }
  
  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    // Returning before the superclass call means a declined close leaves the window open and
    // untouched.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      if (bewareChanges(true))
        return;
    super.processWindowEvent(e);
    // The process exits only after normal close processing, so a window hidden by the superclass
    // still ends the program.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      System.exit(0);
  }
  /**
   * The version strings come from the version class at run time.
   */
  void aboutButton_actionPerformed(ActionEvent e)
  {
    GUI.info("ASC ROCKTalk - v" + SMARTSVersion.getRockTalkVersion() + "\n(For use with Rockhound v" + SMARTSVersion.getSWVersionStr() + ")" + "\n\nCopyright (c) 2001-" + SMARTSVersion.getCopyRightYear() + ", Acme Seismic Corp.");
  }
  /**
   * Refuses to open over unsaved edits unless the user agrees to lose them.
   */
  void openButton_actionPerformed(ActionEvent e)
  {
    if (bewareChanges(false))
      return;
    statusMsg("Opening...");
    // Opening can block on dialogs and on one-second sleeps during a unit fetch, so it runs on its
    // own thread and the event thread stays free.
    new OpenThread(this, this).start();
  }
  
  /**
   * A thread that only calls doTheOpen on the frame it was given.
   */
  private static class OpenThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public OpenThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }

    public void run()
    {
      frame.doTheOpen();
    }
  }
  
  /**
   * Shows the open-source dialog and then loads the module descriptors and the layout from a local
   * directory (choice 0) or from config.jar fetched from the unit (choice 1).
   */
  void doTheOpen()
  {
    OpenChoice oc = new OpenChoice(this, blrCfg);
    
    Dimension dlgSize = oc.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    // Centres the dialog over the frame. Example: a 650x300 frame at (100,100) with a 300x200
    // dialog gives x = (650-300)/2+100 = 275 and y = (300-200)/2+100 = 150.
    oc.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    // Modal, so show() returns only after a choice has been made. Any value other than 0 or 1
    // falls through to "Ready".
    oc.setModal(true);
    oc.show();
    switch (oc.getChoice())
    {
      case 0:
        // Selects config path slot 0 before reading it, so the chooser starts next to that slot's
        // path.
        blrCfg.chooseConfigPath(0);
        String newConfigPath = blrCfg.getConfigPath();
        JFileChooser fc = new JFileChooser(new File(newConfigPath).getAbsoluteFile().getParentFile());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Open config directory (should have a 'modules' subdirectory)");
        if (newConfigPath.endsWith(File.separator))
          newConfigPath = newConfigPath.substring(0, newConfigPath.length() - 1);
        fc.setSelectedFile(new File(newConfigPath));
        // If the chooser is cancelled, the code breaks out of the switch and the status returns to
        // "Ready".
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
          blrCfg.setConfigPath(fc.getSelectedFile().getPath());
          // Module descriptors are read before the layout, and the layout reader depends on this
          // order. Either failure shows the library error and stops without touching the text
          // area.
          if (!blrCfg.readModuleDescr(""))
          {
            GUI.error(SMARTSCfgSupport.getError());
            statusMsg("Problems reading module descriptor file.");
            return;
          }
          if (!blrCfg.readLayout())
          {
            GUI.error(SMARTSCfgSupport.getError());
            statusMsg("Problems reading layout file.");
            return;
          }
          // A freshly loaded layout counts as unchanged, so bewareChanges will not prompt until it
          // is edited.
          blrCfg.resetChangeStatus();
          textArea.setText(blrCfg.layoutReview());
          // These warnings appear only if this is the first layout checked.
          etna2Warning();
          pebbleWarning();
          statusMsg("Open completed");
          return;
        }
        break;
      case 1:
        // Slot 1 is the config path used for unit transfers. readConfigData unpacks the fetched
        // archive there before the same two reads run.
        blrCfg.chooseConfigPath(1);
        if (!readConfigData())
          return;
        if (!blrCfg.readModuleDescr(""))
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems reading module descriptor file.");
          return;
        }
        if (!blrCfg.readLayout())
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems reading layout file.");
          return;
        }
        blrCfg.resetChangeStatus();
        textArea.setText(blrCfg.layoutReview());
        etna2Warning();
        pebbleWarning();
        statusMsg("Open completed");
        return;
    }
    statusMsg("Ready");
  }
 
  // waits for the console prompt, sending the password until a '>' prompt is seen
  private boolean sendPassword(int idx, SimpleSocket s) throws IOException
  {
    // Reads command-port output and answers with the password until a '>' is seen. Each round
    // drains all available bytes, waits one second and drains again if more arrived. It returns
    // false if a round got nothing, true if a '>' arrived, and otherwise sends the password and
    // starts a new round.
    while (true)
    {
      int b;
      boolean gotAnything = false;
      // Both flags reset at the start of each outer round, so a '>' counts only if it arrives
      // after the latest password was sent.
      boolean sawGT = false;
      while (true)
      {
        while (s.getInputStream().available() > 0)
        {
          b = s.getInputStream().read();
          gotAnything = true;
          // Any '>' byte in the batch counts as the prompt, wherever it appears.
          if (b == '>')
            sawGT = true;
        }
        Misc.sleep(1000);
        // more data arrived while waiting - keep reading
        if (s.getInputStream().available() > 0)
          continue;
        // Silence for a full second with no bytes at all ends the login as failed. Example: if the
        // unit never answers, the first round returns false after about one second.
        if (!gotAnything)
          return false;
        if (sawGT)
          return true;
        // The password for this unit index, followed by a newline. Example: the unit prints
        // "Password:", so no '>' is seen and the password is sent; the next round sees "...>" and
        // returns true.
        byte[] buf = (blrCfg.getConsolePassword(idx) + "\n").getBytes();
        OutputStream os = s.getOutputStream();
        os.write(buf);
        os.flush();
        // Gives the unit a second to reply before the next round starts reading.
        Misc.sleep(1000);
        break;
      }
    }
  }
  
  // fetches config.jar from the unit and unpacks it into the local config directory
  private boolean readConfigData()
  {
    // Copies config.jar from the unit's outjar directory into the local config path, then unpacks
    // it there with readArchive in 'F' mode. It returns false after putting a message on the
    // status bar.
    String configPath = blrCfg.getConfigPath();
    // A trailing separator is added so that "config.jar" can be appended directly.
    if (!configPath.endsWith(File.separator))
      configPath += File.separator;
    
    // Fetch the data
    int idx = blrCfg.getCurrentSMARTSIndex();
    // With FTP or SCP, the remote base directory must first be learned over the command port.
    // Otherwise the unit's directory is reached as a local or mounted path.
    if (blrCfg.getUseFTP(idx) || blrCfg.getUseSCP(idx))
    {
      String basedir = "";
      SimpleSocket cmdSocket = new SimpleSocket(blrCfg.getSMARTSIPAddress(idx),Misc.atoi(blrCfg.getSMARTSCommandPort(idx)));
      try
      {
        BufferedReader br;
        String val1;
        GUI.floater("Connecting to command port");
        if (!cmdSocket.isConnected())
          cmdSocket.connect();
        if (!cmdSocket.isConnected())
        {
          statusMsg("Not connected to command port anymore...");
          GUI.floater(null);
          return false;
        }
        GUI.floater("Waiting command port feedback");
        // Consumes one byte of the unit's first output, then waits a second so the rest of the
        // greeting is available to sendPassword.
        cmdSocket.getInputStream().read();
        Misc.sleep(1000);
        // The reader is created here but first read after the login. sendPassword reads the raw
        // stream directly, so nothing from the greeting is buffered in the reader.
        br = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()));
        GUI.floater("Command port starting");
        if (!sendPassword(idx, cmdSocket))
          throw new Exception("Can't send password");
        GUI.floater("Asking for working directory");
        // ECHO ON makes the unit repeat each command, and the loop below relies on that echo to
        // find the line that follows BASEDIR.
        val1 = "ECHO ON\n";
        String val2 = "BASEDIR\n";
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(1000);
        GUI.floater("Waiting response");
        // Reads lines only while data is ready. If no line ends with "BASEDIR" before the input
        // runs dry, basedir keeps the last line read, or "" if none was read.
        while (br.ready())
        {
          basedir = br.readLine();
          // The echoed command line ends with BASEDIR, and the next line is the directory itself,
          // for example "/opt/unit".
          if (basedir.endsWith("BASEDIR"))
          {
            basedir = br.readLine();
            break;
          }
          else
            Misc.sleep(1000);
        }
      }
      catch (Exception e)
      {
        // Any failure, including a failed login, leaves the layout untouched. The finally block
        // still closes the socket.
        statusMsg("Unable to connect to command port...");
        GUI.floater(null);
        return false;
      }
      finally
      {
        // The command socket is closed before the file transfer, which uses its own connection.
        GUI.floater("Disconnecting command port");
        if (cmdSocket.isConnected())
          cmdSocket.disconnect();
      }
      int opRC;
      GUI.floater("Getting config information");
      if (blrCfg.getUseFTP(idx))
      {
        FTPCom ftp = new FTPCom(blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseFTPPort(idx));
        // Builds the remote directory with condDirectory, for example "/opt/unit/outjar", and
        // tries the transfer 10 times according to the argument shown.
        opRC = ftp.getBinaryFile("config.jar", configPath + "config.jar", condDirectory(basedir, "outjar", idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), 10);
        // -1 means the transfer failed and 0 means the file was not found. Any other value is
        // treated as success.
        switch (opRC)
        {
          case -1:
            statusMsg("Unable to copy config from unit (1)");
            GUI.floater(null);
            ftp.quit();
            return false;
          case 0:
            statusMsg("No config info found on unit");
            GUI.floater(null);
            ftp.quit();
            return false;
          default:
            break;
        }
      }
      else
      {
        // SCP returns 0 on success. The remote path is the outjar directory plus "/config.jar",
        // and the local target is the config directory.
        if ((opRC = SCPCom.get(30, blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseSCPPort(idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), condDirectory(basedir, "outjar", idx) + "/" + "config.jar", configPath)) != 0)
        {
          statusMsg("SCP transfer failed");
          GUI.floater(null);
          return false;
        }
      }
    }
    else
    {
      // An empty unit path means no unit has been set up, so there is nothing to copy from.
      String smartsPath = blrCfg.getSMARTSPath(idx);
      if (smartsPath.length() == 0)
      {
        statusMsg("No path selected yet!");
        GUI.floater(null);
        return false;
      }
      if (!smartsPath.endsWith(File.separator))
        smartsPath += File.separator;
      try
      {
        GUI.floater("Getting config information");
        // Copies from <unit path>/outjar/config.jar, the same file the network branches fetch.
        FileUtil.copy(smartsPath + "outjar" + File.separator + "config.jar", configPath + "config.jar");
      }
      catch (IOException e)
      {
        statusMsg("Unable to copy config from unit (2)");
        GUI.floater(null);
        return false;
      }
    }
    GUI.floater(null);
    // at this point, the fetched data (config.jar) has been loaded into the current config executable directory
    // now read in the data below locally
    boolean ok;
    // 'F' selects the full restore mode, the same letter dearchiveButton_actionPerformed uses for
    // a full unit restore.
    ok = blrCfg.readArchive(configPath + "config.jar", blrCfg.getConfigPath(), 'F');
    if (!ok)
      statusMsg(SMARTSCfgSupport.getError());
    return ok;
  }
  void saveButton_actionPerformed(ActionEvent e)
  {
    // Refuses to save when no layout is loaded.
    if (!layoutExists("saved"))
      return;
    statusMsg("Saving...");
    // Runs doTheSave on its own thread, because the unit path blocks on sleeps and network
    // transfers.
    new SaveThread(this, this).start();
  }
  
  /**
   * A thread that only calls doTheSave.
   */
  private static class SaveThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public SaveThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }
    
    public void run()
    {
      frame.doTheSave();
    }
  }
  
  /**
   * Mirrors doTheOpen. Choice 0 writes the layout into a chosen local directory, and choice 1
   * writes it to config path slot 1 and then sends it to the unit with writeConfigData.
   */
  void doTheSave()
  {
    SaveChoice sc = new SaveChoice(this, blrCfg);
    
    Dimension dlgSize = sc.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    sc.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    sc.setModal(true);
    sc.show();
    // Cancelling the dialog or the chooser falls through to "Ready" without writing anything.
    switch (sc.getChoice())
    {
      case 0:
        blrCfg.chooseConfigPath(0);
        String newConfigPath = blrCfg.getConfigPath();
        JFileChooser fc = new JFileChooser(new File(newConfigPath).getAbsoluteFile().getParentFile());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Save to config directory (should have a 'modules' subdirectory)");
        if (newConfigPath.endsWith(File.separator))
          newConfigPath = newConfigPath.substring(0, newConfigPath.length() - 1);
        fc.setSelectedFile(new File(newConfigPath));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
          blrCfg.setConfigPath(fc.getSelectedFile().getPath());
          // A local save leaves the change status as it is. Only a successful send to the unit
          // clears it, inside writeConfigData.
          if (!blrCfg.writeLayout(true))
          {
            GUI.error(SMARTSCfgSupport.getError());
            statusMsg("Problems writing layout file.");
            return;
          }
          statusMsg("Save completed");
          return;
        }
        break;
      case 1:
        blrCfg.chooseConfigPath(1);
        if (!blrCfg.writeLayout(true))
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems writing layout file.");
          return;
        }
        // writeConfigData reports its own errors, so only success prints "Save completed".
        if (!writeConfigData())
          return;
        statusMsg("Save completed");
        return;
    }
    statusMsg("Ready");
  }

  // called when the layout is saved to the unit via the save button
  // writeLayout should have already been done
  private boolean writeConfigData()
  {
    // Archives the already-written layout into config.jar, reloads it to refresh the display,
    // uploads it to the unit as injar/ftpconfig.jar, and tells the unit to update or reconfigure.
    // The change status is cleared only after those commands have been sent.
    String configPath = blrCfg.getConfigPath();
    if (!configPath.endsWith(File.separator))
      configPath += File.separator;

    // at this point, the current layout must be written as the config.jar file in the local config executable directory
    int idx = blrCfg.getCurrentSMARTSIndex();
    // The socket object is created up front because both the BASEDIR query and the final VALIDATE
    // step use it. On the local-copy path it is connected only in the final step.
    SimpleSocket cmdSocket = new SimpleSocket(blrCfg.getSMARTSIPAddress(idx),Misc.atoi(blrCfg.getSMARTSCommandPort(idx)));
    // The archive is built from the whole config directory into config.jar inside that same
    // directory.
    if (!blrCfg.writeArchive(configPath, configPath + "config.jar"))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems writing archive file");
      return false;
    }
    // The layout is re-read from the files just written, so the text area shows what will actually
    // be sent.
    if (!blrCfg.readModuleDescr(""))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems reading module descriptor file");
      return false;
    }
    if (!blrCfg.readLayout())
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems reading layout file");
      return false;
    }
    textArea.setText(blrCfg.layoutReview());
    etna2Warning();
    pebbleWarning();

    // send the data to the unit
    if (!blrCfg.getUseFTP(idx) && !blrCfg.getUseSCP(idx))
    {
      // Without FTP or SCP, the unit's directory is a path and the archive is copied straight into
      // its injar directory.
      String smartsPath = blrCfg.getSMARTSPath(idx);
      if (smartsPath.length() == 0)
      {
        statusMsg("No path selected yet!");
        return false;
      }
      if (!smartsPath.endsWith(File.separator))
        smartsPath += File.separator;
      try
      {
        GUI.floater("Sending config information");
        // The file is renamed to ftpconfig.jar on the unit. Every transfer path uses that name.
        FileUtil.copy(configPath + "config.jar", smartsPath + "injar" + File.separator + "ftpconfig.jar");
      }
      catch (IOException e)
      {
        statusMsg("Unable to copy config to unit");
        GUI.floater(null);
        return false;
      }
    }
    else
    {
      // Unlike readConfigData, this try block has no finally, so a successful login leaves the
      // socket connected and the final step reuses it without logging in again.
      String basedir = "";
      try
      {
        BufferedReader br;
        String val1;
        GUI.floater("Connecting to command port");
        if (!cmdSocket.isConnected())
          cmdSocket.connect();
        if (!cmdSocket.isConnected())
        {
          statusMsg("Not connected to command port anymore...");
          GUI.floater(null);
          return false;
        }
        GUI.floater("Waiting for command port feedback");
        cmdSocket.getInputStream().read();
        Misc.sleep(1000);
        br = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()));
        GUI.floater("Command port starting");
        if (!sendPassword(idx, cmdSocket))
          throw new Exception("Can't send password");
        GUI.floater("Asking for working directory");
        val1 = "ECHO ON\n";
        String val2 = "BASEDIR\n";
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(1000);
        GUI.floater("Getting response");
        while (br.ready())
        {
          basedir = br.readLine();
          if (basedir.endsWith("BASEDIR"))
          {
            basedir = br.readLine();
            break;
          }
          else
            Misc.sleep(1000);
        }
      }
      catch (Exception e)
      {
        // Every failure from here on disconnects by hand, because there is no finally block until
        // the last step.
        statusMsg("Unable to connect to command port...");
        GUI.floater(null);
        if (cmdSocket.isConnected())
          cmdSocket.disconnect();
        return false;
      }
      GUI.floater("Sending config information");
      int opRC;
      if (blrCfg.getUseFTP(idx))
      {
        FTPCom ftp = new FTPCom(blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseFTPPort(idx));
        // Binary upload into the remote injar directory as ftpconfig.jar, with a retry count of
        // 10.
        if (!ftp.putBinaryFile(configPath + "config.jar", "ftpconfig.jar", condDirectory(basedir, "injar", idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), 10, false))
        {
          statusMsg("Unable to copy config to unit");
          GUI.floater(null);
          ftp.quit();
          if (cmdSocket.isConnected())
            cmdSocket.disconnect();
          return false;
        }
      }
      else
      {
        // SCP upload of the same archive. Any nonzero result is treated as failure.
        if ((opRC = SCPCom.put(30, blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseSCPPort(idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), configPath + "config.jar", condDirectory(basedir, "injar", idx), "ftpconfig.jar")) != 0)
        {
          statusMsg("SCP transfer failed");
          GUI.floater(null);
          if (cmdSocket.isConnected())
            cmdSocket.disconnect();
          return false;
        }
      }
    }
    // Sends the final VALIDATE command. It connects and logs in only when no earlier step left the
    // socket connected, which is the local-copy case.
    try
    {
      String val1;
      String val2;
      byte[] buf1;
      byte[] buf2;
      GUI.floater("Connecting to command port");
      if (!cmdSocket.isConnected())
      {
        cmdSocket.connect();
        cmdSocket.getInputStream().read();
      GUI.floater("Command port starting");
      if (!sendPassword(idx, cmdSocket))
        throw new Exception("Can't send password");
      }
      if (!cmdSocket.isConnected())
      {
        statusMsg("Not connected to command port anymore...");
        GUI.floater(null);
        return false;
      }
      // The library decides between a full restart (UPDATE) and a reconfigure (RECONFIG), based on
      // what the edits changed.
      if (blrCfg.restartRequiredStatus())
      {
        GUI.floater("Telling unit to restart");
        Misc.sleep(1000);
        // Each VALIDATE command is written twice, one second apart.
        val1 = "VALIDATE UPDATE\n";
        val2 = val1;
        buf1 = val1.getBytes();
        buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        // Only the restart path waits another five seconds before disconnecting.
        Misc.sleep(5000);
      }
      else
      {
        GUI.floater("Telling unit to reconfigure");
        Misc.sleep(1000);
        val1 = "VALIDATE RECONFIG\n";
        val2 = val1;
        buf1 = val1.getBytes();
        buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
      }
      // Reached only after the commands were written, so a failed send leaves the layout marked as
      // changed.
      blrCfg.resetChangeStatus();
    }
    catch (Exception e)
    {
      statusMsg("Unable to connect to command port...");
      GUI.floater(null);
      return false;
    }
    finally
    {
      // Always disconnects and clears the floater, whatever the outcome.
      GUI.floater("Disconnecting command port");
      if (cmdSocket.isConnected())
        cmdSocket.disconnect();
      GUI.floater(null);
    }
    GUI.floater(null);
    return true;
  }
  
  // call starts a separate thread for the remaining work
  void setRegInfoButton_actionPerformed(ActionEvent e)
  {
    // Sending registration info blocks on dialogs and transfers, so it runs on its own thread.
    statusMsg("Setting Registration Info...");
    new SetRegInfoThread(this, this).start();
  }

  /**
   * A thread that only calls setTheRegInfo.
   */
  private static class SetRegInfoThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public SetRegInfoThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }
    
    public void run()
    {
      frame.setTheRegInfo();
    }
  }

  /**
   * Switches to config path slot 1 before the upload. putRegInfo reports failures itself.
   */
  void setTheRegInfo()
  {
    String configPath;
    blrCfg.chooseConfigPath(1);
    configPath = blrCfg.getConfigPath();
    if (!putRegInfo())
      return;
    statusMsg("Registration Info set completed");
  }

  /**
   * Uploads a chosen local .cfg file to the unit as config/smartsregistration.cfg, then sends
   * VMEXIT and waits five seconds. The file content is never parsed here.
   */
  private boolean putRegInfo()
  {
    JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setDialogTitle("Open registration info file (.cfg file)");
    fc.setFileFilter(new ExtFileFilter(".cfg"));
    // Cancelling the file chooser is reported both as a warning and on the status bar.
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
    {
      GUI.warning("Registration info send skipped");
      statusMsg("Registration info send aborted");
      return false;
    }
    String configPath = blrCfg.getConfigPath();
    if (!configPath.endsWith(File.separator))
      configPath += File.separator;
    
    // Send the data
    int idx = blrCfg.getCurrentSMARTSIndex();
    SimpleSocket cmdSocket = new SimpleSocket(blrCfg.getSMARTSIPAddress(idx),Misc.atoi(blrCfg.getSMARTSCommandPort(idx)));
    // As in writeConfigData, a successful login is left connected for the VMEXIT step that
    // follows.
    if (blrCfg.getUseSCP(idx) || blrCfg.getUseFTP(idx))
    {
      String basedir = "";
      try
      {
        BufferedReader br;
        String val1;
        GUI.floater("Connecting to command port");
        if (!cmdSocket.isConnected())
          cmdSocket.connect();
        if (!cmdSocket.isConnected())
        {
          statusMsg("Not connected to command port anymore...");
          GUI.floater(null);
          return false;
        }
        GUI.floater("Waiting command port feedback");
        cmdSocket.getInputStream().read();
        Misc.sleep(1000);
        br = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()));
        GUI.floater("Command port starting");
        if (!sendPassword(idx, cmdSocket))
          throw new Exception("Can't send password");
        GUI.floater("Asking for working directory");
        val1 = "ECHO ON\n";
        String val2 = "BASEDIR\n";
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(1000);
        GUI.floater("Waiting response");
        while (br.ready())
        {
          basedir = br.readLine();
          if (basedir.endsWith("BASEDIR"))
          {
            basedir = br.readLine();
            break;
          }
          else
            Misc.sleep(1000);
        }
      }
      catch (Exception e)
      {
        statusMsg("Unable to connect to command port...");
        GUI.floater(null);
        if (cmdSocket.isConnected())
          cmdSocket.disconnect();
        return false;
      }
      GUI.floater("Sending registration info to unit");
      if (blrCfg.getUseFTP(idx))
      {
        FTPCom ftp = new FTPCom(blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseFTPPort(idx));
        // Sent in ASCII mode into the remote config directory, under the fixed name
        // smartsregistration.cfg.
        if (!ftp.putAsciiFile(fc.getSelectedFile().getPath(), "smartsregistration.cfg", condDirectory(basedir, "config", idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), 10, false))
        {
          statusMsg("Unable to copy registration info to unit");
          GUI.floater(null);
          ftp.quit();
          if (cmdSocket.isConnected())
            cmdSocket.disconnect();
          return false;
        }
      }
      else
      {
        int opRC;
        // SCP places the file in the same remote config directory under the same fixed name.
        if ((opRC = SCPCom.put(30, blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseSCPPort(idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), fc.getSelectedFile().getPath(), condDirectory(basedir, "config", idx), "smartsregistration.cfg")) != 0)
        {
          statusMsg("SCP transfer failed");
          GUI.floater(null);
          if (cmdSocket.isConnected())
            cmdSocket.disconnect();
          return false;
        }
      }
    }
    else
    {
      // In local mode the registration file is copied into <unit path>/config.
      String smartsPath = blrCfg.getSMARTSPath(idx);
      if (smartsPath.length() == 0)
      {
        statusMsg("No path selected yet!");
        GUI.floater(null);
        return false;
      }
      if (!smartsPath.endsWith(File.separator))
        smartsPath += File.separator;
      try
      {
        GUI.floater("Sending registration info to unit");
        FileUtil.copy(fc.getSelectedFile().getPath(), smartsPath + "config" + File.separator + "smartsregistration.cfg");
      }
      catch (IOException e)
      {
        statusMsg("Unable to send registration info to unit");
        GUI.floater(null);
        return false;
      }
    }
    // at this point, the data has been loaded - now run "VMEXIT" to restart unit and bring in the new registration data
    try
    {
      String val1;
      byte[] buf1;
      GUI.floater("Connecting to command port");
      // Connects and logs in again only if the earlier steps left no open connection, as happens
      // on the local-copy path.
      if (!cmdSocket.isConnected())
      {
        cmdSocket.connect();
        cmdSocket.getInputStream().read();
      GUI.floater("Command port starting");
      if (!sendPassword(idx, cmdSocket))
        throw new Exception("Can't send password");
      }
      if (!cmdSocket.isConnected())
      {
        statusMsg("Not connected to command port anymore...");
        GUI.floater(null);
        return false;
      }
      GUI.floater("Telling unit to restart");
      Misc.sleep(1000);
      // VMEXIT is sent once. No VALIDATE command follows, unlike the layout and firmware paths.
      val1 = "VMEXIT\n";
      buf1 = val1.getBytes();
      OutputStream os = cmdSocket.getOutputStream();
      os.write(buf1);
      os.flush();
      Misc.sleep(5000);
    }
    catch (Exception e)
    {
      statusMsg("Unable to connect to command port...");
      GUI.floater(null);
      return false;
    }
    finally
    {
      GUI.floater("Disconnecting command port");
      if (cmdSocket.isConnected())
        cmdSocket.disconnect();
      GUI.floater(null);
    }
    GUI.floater(null);
    statusMsg("Registration update completed");
    return true;
  }
  
  /**
   * Fetching registration info blocks on dialogs and transfers, so it runs on its own thread.
   */
  void getRegInfoButton_actionPerformed(ActionEvent e)
  {
    statusMsg("Getting Registration Info...");
    new GetRegInfoThread(this, this).start();
  }

  /**
   * A thread that only calls getTheRegInfo.
   */
  private static class GetRegInfoThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public GetRegInfoThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }
    
    public void run()
    {
      frame.getTheRegInfo();
    }
  }
  
  /**
   * Shows the fetched registration text in the main text area. A null result means readRegInfo has
   * already reported the problem.
   */
  void getTheRegInfo()
  {
    String configPath;
    blrCfg.chooseConfigPath(1);
    configPath = blrCfg.getConfigPath();
    String data = readRegInfo();
    if (data == null)
      return;
    textArea.setText(data);
    statusMsg("Registration Info fetch completed");
  }
  
  /**
   * Asks where to save, fetches config/smartsregistration.cfg from the unit into that file, then
   * reads the saved file back as text. It returns null on any failure or cancel.
   */
  private String readRegInfo()
  {
    String configPath = blrCfg.getConfigPath();
    if (!configPath.endsWith(File.separator))
      configPath += File.separator;
    JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setDialogTitle("Save registration info file (as a .cfg file)");
    fc.setFileFilter(new ExtFileFilter(".cfg"));
    if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
    {
      GUI.warning("Fetch of registration info skipped");
      statusMsg("Fetch of registration info skipped");
      return null;
    }
    String smartscfg = fc.getSelectedFile().getPath();
    // A missing extension is added. Example: "unitA" becomes "unitA.cfg".
    if (!smartscfg.endsWith(".cfg"))
      smartscfg += ".cfg";
    
    // Fetch the data
    int idx = blrCfg.getCurrentSMARTSIndex();
    // Here the command connection is only needed for BASEDIR, so the finally block closes it
    // before the transfer.
    if (blrCfg.getUseSCP(idx) || blrCfg.getUseFTP(idx))
    {
      String basedir = "";
      SimpleSocket cmdSocket = new SimpleSocket(blrCfg.getSMARTSIPAddress(idx),Misc.atoi(blrCfg.getSMARTSCommandPort(idx)));
      try
      {
        BufferedReader br;
        String val1;
        GUI.floater("Connecting to command port");
        if (!cmdSocket.isConnected())
          cmdSocket.connect();
        if (!cmdSocket.isConnected())
        {
          statusMsg("Not connected to command port anymore...");
          GUI.floater(null);
          return null;
        }
        GUI.floater("Waiting command port feedback");
        cmdSocket.getInputStream().read();
        Misc.sleep(1000);
        br = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()));
        GUI.floater("Command port starting");
        if (!sendPassword(idx, cmdSocket))
          throw new Exception("Can't send password");
        GUI.floater("Asking for working directory");
        val1 = "ECHO ON\n";
        String val2 = "BASEDIR\n";
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = cmdSocket.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(1000);
        GUI.floater("Waiting response");
        while (br.ready())
        {
          basedir = br.readLine();
          if (basedir.endsWith("BASEDIR"))
          {
            basedir = br.readLine();
            break;
          }
          else
            Misc.sleep(1000);
        }
      }
      catch (Exception e)
      {
        statusMsg("Unable to connect to command port...");
        GUI.floater(null);
        return null;
      }
      finally
      {
        GUI.floater("Disconnecting command port");
        if (cmdSocket.isConnected())
          cmdSocket.disconnect();
      }
      GUI.floater("Getting registration info from unit");
      if (blrCfg.getUseFTP(idx))
      {
        FTPCom ftp = new FTPCom(blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseFTPPort(idx));
        int opRC;
        // ASCII download straight into the chosen file. -1 means the transfer failed and 0 means
        // the file was not found on the unit.
        opRC = ftp.getAsciiFile("smartsregistration.cfg", smartscfg, condDirectory(basedir, "config", idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), 10);
        switch (opRC)
        {
          case -1:
            statusMsg("Unable to copy registration info from unit");
            GUI.floater(null);
            ftp.quit();
            return null;
          case 0:
            statusMsg("No registration info found on unit");
            GUI.floater(null);
            ftp.quit();
            return null;
          default:
            break;
        }
      }
      else
      {
        int opRC;
        // fetch into the temp directory first, then copy to the chosen file
        String lpath = System.getProperty("java.io.tmpdir");
        // SCP downloads into the temporary directory under the remote name, and the next step
        // copies it to the chosen name.
        if ((opRC = SCPCom.get(30, blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseSCPPort(idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), condDirectory(basedir, "config", idx) + "/" + "smartsregistration.cfg", lpath)) != 0)
        {
          statusMsg("SCP transfer failed");
          GUI.floater(null);
          return null;
        }
        try
        {
          // Copying from the temporary directory gives the file the name the user picked.
          FileUtil.copy(lpath + File.separatorChar + "smartsregistration.cfg", smartscfg);
        }
        catch (IOException e)
        {
          statusMsg("Could not rename the file locally");
          GUI.floater(null);
          return null;
        }
      }
    }
    else
    {
      String smartsPath = blrCfg.getSMARTSPath(idx);
      if (smartsPath.length() == 0)
      {
        statusMsg("No path selected yet!");
        GUI.floater(null);
        return null;
      }
      if (!smartsPath.endsWith(File.separator))
        smartsPath += File.separator;
      try
      {
        GUI.floater("Getting registration info from unit");
        // In local mode the file is copied directly from <unit path>/config.
        FileUtil.copy(smartsPath + "config" + File.separator + "smartsregistration.cfg", smartscfg);
      }
      catch (IOException e)
      {
        statusMsg("Unable to copy registration info from unit");
        GUI.floater(null);
        return null;
      }
    }
    GUI.floater(null);
    
    // read in the registration file
    String data = "";
    // The saved copy is read back to produce the returned text, whichever transfer path was used.
    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new FileReader(smartscfg));
      while (true)
      {
        String str;
        str = br.readLine();
        if (str == null)
          break;
        // Lines are joined with "\n" and no trailing newline is added. Example: lines "A" and "B"
        // give "A\nB", and an empty file gives "".
        if (data.length() > 0)
          data += "\n";
        data += str;
      }
      if (br != null)
        br.close();
    }
    catch (IOException e)
    {
      statusMsg("Can't read local registration info file.");
      return null;
    }
    return data;
  }
  
  /**
   * Starts an external console program for the current unit without waiting for it, using the
   * unit's IP address and command port as arguments.
   */
  void terminalButton_actionPerformed(ActionEvent e)
  {
    // see if the unit config has specified a replacement
    int idx = blrCfg.getCurrentSMARTSIndex();
    // A negative index means no unit is selected, so there is no address to pass.
    if (idx < 0)
    {
      GUI.info("Missing current IP address and port.");
      return;
    }
    String smartsipaddr = blrCfg.getSMARTSIPAddress(idx);
    String smartscommandport = blrCfg.getSMARTSCommandPort(idx);
    try
    {
      // A configured console-connect program is used first, with arguments IP and port.
      String consolecon = blrCfg.getConsoleConnectPath();
      if (consolecon != null && consolecon.length() > 0)
      {
        String[] command = new String[3];
        command[0] = consolecon;
        command[1] = smartsipaddr;
        command[2] = smartscommandport;
        SystemCall.run(command, false);
      }
      else
      {
        // Otherwise a platform script is used: a batch file on Windows, or a shell script run
        // through sh elsewhere.
        if (Misc.isWindows())
        {
          String[] command = new String[3];
          command[0] = "winruntelnet.bat";
          command[1] = smartsipaddr;
          command[2] = smartscommandport;
          SystemCall.run(command, false);
        }
        else
        {
          String[] command = new String[4];
          command[0] = "sh";
          command[1] = "unixruntelnet.sh";
          command[2] = smartsipaddr;
          command[3] = smartscommandport;
          SystemCall.run(command, false);
        }
      }
    }
    catch (Exception ex)
    {
      // Errors from launching the program are shown in a dialog, not on the status bar.
      GUI.error("Unable to communicate with unit: " + ex.getMessage());
    }
  }
  
  /**
   * Starts the configured OS connect tool with the unit's IP address as its only argument.
   */
  void osconnectButton_actionPerformed(ActionEvent e)
  {
    int idx = blrCfg.getCurrentSMARTSIndex();
    if (idx < 0)
    {
      GUI.info("Missing current IP address.");
      return;
    }
    String smartsipaddr = blrCfg.getSMARTSIPAddress(idx);
    try
    {
      String osConPath = blrCfg.getOSConnectPath();
      if (osConPath != null && osConPath.length() > 0)
      {
        String[] command = new String[2];
        command[0] = osConPath;
        command[1] = smartsipaddr;
        SystemCall.run(command, false);
      }
      else
        GUI.error("No OS Connect utility defined.");
    }
    catch (Exception ex)
    {
      GUI.error("Unable to communicate with unit: " + ex.getMessage());
    }
  }
  
  /**
   * Starts the configured file transfer tool with the unit's IP address as its only argument.
   */
  void filexferButton_actionPerformed(ActionEvent e)
  {
    int idx = blrCfg.getCurrentSMARTSIndex();
    if (idx < 0)
    {
      GUI.info("Missing current IP address.");
      return;
    }
    String smartsipaddr = blrCfg.getSMARTSIPAddress(idx);
    try
    {
      String fileXferPath = blrCfg.getFileXferPath();
      if (fileXferPath != null && fileXferPath.length() > 0)
      {
        String[] command = new String[2];
        command[0] = fileXferPath;
        command[1] = smartsipaddr;
        SystemCall.run(command, false);
      }
      else
        GUI.error("No File Transfer utility defined.");
    }
    catch (Exception ex)
    {
      GUI.error("Unable to communicate with unit: " + ex.getMessage());
    }
  }

  /**
   * Logs into the unit's command port, sends HOSTSERVICES, and parses the reply into the viewer
   * fields. It returns the TelemetryTee value as an integer, or 0 if the connection failed or the
   * key was missing.
   */
  public int getTelemetryTeePort()
  {
    int teePort = 0;
    String status = "0";
    int idx = blrCfg.getCurrentSMARTSIndex();
    String smartsipaddr = blrCfg.getSMARTSIPAddress(idx);
    String smartscommandport = blrCfg.getSMARTSCommandPort(idx);
    
    //***************** Viewer ****************
    realTimeFFT = false;
    // The viewer fields are reset before the query, so values from an earlier unit never carry
    // over. A failed query leaves these defaults in place.
    negative = false;
    minBitLevel = 15;
    maxTxChannels = 24;
    diagnostics = "";
    // This default is false, while the field's initial value is true. A unit has to report
    // SinglePane:1 to get a single pane.
    singlePane = false;
    cpvValues = new Parameters();
    snsValues = new Parameters();

    // Fetch the data
    
    SimpleSocket cmdServer = new SimpleSocket(smartsipaddr,Misc.atoi(smartscommandport));
    try
    {
      BufferedReader br;
      String val1;
      String val2;
      String outStr;
      GUI.floater("Connecting to command port");
      if (!cmdServer.isConnected())
      cmdServer.connect();
      if (!cmdServer.isConnected())
      {
        statusMsg("Not connected to command port anymore...");
        GUI.floater(null);
        return 0;
      }
      GUI.floater("Waiting command port feedback");
      // The same greeting, login and ECHO ON sequence as the transfer methods, followed by a
      // services query.
      cmdServer.getInputStream().read();
      Misc.sleep(1000);
      br = new BufferedReader(new InputStreamReader(cmdServer.getInputStream()));
      GUI.floater("Command port starting");
      if (!sendPassword(idx, cmdServer))
      {
        throw new Exception("Can't send password");
      }
      GUI.floater("Asking for current services");
      val1 = "ECHO ON\n";
      val2 = "HOSTSERVICES\n";
      byte[] buf1 = val1.getBytes();
      byte[] buf2 = val2.getBytes();
      OutputStream os = cmdServer.getOutputStream();
      os.write(buf1);
      os.flush();
      Misc.sleep(1000);
      os.write(buf2);
      os.flush();
      Misc.sleep(1000);
      GUI.floater("Waiting response");
      // Skips lines until the echoed HOSTSERVICES command and parses only the single line after
      // it.
      while (br.ready())
      {
        outStr = br.readLine();
        if (outStr.endsWith("HOSTSERVICES"))
        {
          outStr = br.readLine(); // should be "NAME:value NAME:value" etc.
          // The reply is split on whitespace into NAME:value items. Example: "TelemetryTee:5001
          // RealTimeFFT:1 CPV.gain:2" sets status to "5001", sets realTimeFFT, and stores
          // "CPV.gain"="2".
          StringTokenizer st = new StringTokenizer(outStr);
          int itemCount = st.countTokens();
          for (int loop = 0; loop < itemCount; ++loop)
          {
            String thisItem = st.nextToken();
            StringTokenizer nvPair = new StringTokenizer(thisItem, ":", false);
            // Items without a colon are ignored. For an item with more than one colon, such as
            // "A:B:C", only B is taken as the value.
            if (nvPair.countTokens() > 1)
            {
              String s1 = nvPair.nextToken();
              if (s1.equals("TelemetryTee"))
              {
                // Kept as a string and converted only after the connection is closed. A
                // non-numeric value goes through Misc.atoi.
                status = nvPair.nextToken();
              }
              if (s1.equals("RealTimeFFT"))
                if (Misc.atoi(nvPair.nextToken()) == 1)
                {
                  realTimeFFT = true;
                }
              if (s1.equals("Negative"))
                if (Misc.atoi(nvPair.nextToken()) == 1)
                {
                  negative = true;
                }
              if (s1.equals("MinBitLevel"))
              {
                minBitLevel = Misc.atoi(nvPair.nextToken());
              }
              if (s1.equals("MaxTxChannels"))
              {
                maxTxChannels = Misc.atoi(nvPair.nextToken());
              }
              if (s1.equals("Diagnostics"))
              {
                diagnostics = nvPair.nextToken();
              }
              if (s1.equals("SinglePane"))
                if (Misc.atoi(nvPair.nextToken()) == 1)
                {
                  singlePane = true;
                }
              // CPV. and SNS. keys are stored with their prefix intact.
              if (s1.startsWith("CPV."))
              {
                cpvValues.setValue(s1, nvPair.nextToken());
              }
              if (s1.startsWith("SNS."))
              {
                snsValues.setValue(s1, nvPair.nextToken());
              }
            }
          }
          // Stops after the first HOSTSERVICES reply line. Nothing further is read.
          break;
        }
        else
        {
          Misc.sleep(1000);
        }
      }
    }
    catch (Exception e)
    {
      statusMsg("Unable to connect to command port...");
      GUI.floater(null);
      return 0;
    }
    finally
    {
      GUI.floater("Disconnecting command port");
      if (cmdServer.isConnected())
        cmdServer.disconnect();
      GUI.floater(null);
    }
    // A unit that never reports TelemetryTee gives atoi("0"), so 0 is returned.
    teePort = Misc.atoi(status);
    return teePort;
  }
  
  /**
   * Querying the unit and opening the viewer block the caller, so the work runs on its own thread.
   */
  void viewerButton_actionPerformed(ActionEvent e)
  {
    new ViewerInfoThread(this, this).start();
  }

  /**
   * A thread that only calls ViewerInfo.
   */
  private static class ViewerInfoThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public ViewerInfoThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }
    
    public void run()
    {
      frame.ViewerInfo();
    }
  }
  
  void ViewerInfo()
  {
    int idx = blrCfg.getCurrentSMARTSIndex();
    // Java evaluates arguments left to right, so getTelemetryTeePort() runs before the viewer
    // fields that follow it are read, and the viewer gets the freshly parsed values.
    SMARTSVisionFrame frame = new SMARTSVisionFrame("" + blrCfg.getSMARTSIPAddress(idx), "" + (getTelemetryTeePort()), realTimeFFT, negative, minBitLevel, maxTxChannels, cpvValues, snsValues, diagnostics, singlePane);
    frame.setVisible(true);
  }
  
  void editsmartsButton_actionPerformed(ActionEvent e)
  {
    // Every edit handler checks first that a layout is loaded.
    if (!layoutExists("edited"))
      return;
    // -1 shows the library error, 1 reports success, and 0 means the edit step already reported
    // its outcome.
    switch (blrCfg.hardwareConfigEdit())
    {
      case -1:
        GUI.error(SMARTSCfgSupport.getError());
        statusMsg("Problems performing hardware config edit");
        break;
      case 1:
        statusMsg("Hardware config edit is complete");
        break;
      case 0:
        // already reported - do nothing
        break;
    }
  }
  void editmodsButton_actionPerformed(ActionEvent e)
  {
    if (!layoutExists("edited"))
      return;
    switch (blrCfg.parameterEdit())
    {
      case -1:
        GUI.error(SMARTSCfgSupport.getError());
        statusMsg("Problems performing parameter edit");
        break;
      case 1:
        statusMsg("Parameter edit is complete");
        break;
      case 0:
        // already reported - do nothing
        break;
    }
  }
  /**
   * Reached from both the Replace button and its menu item. Only a successful replace refreshes
   * the layout review.
   */
  void editReplaceButton_actionPerformed(ActionEvent e)
  {
    if (!layoutExists("edited"))
      return;
    switch (blrCfg.moduleReplace())
    {
      case -1:
        GUI.error(SMARTSCfgSupport.getError());
        statusMsg("Problems replacing modules");
        break;
      case 0:
        statusMsg("Module replacement aborted");
        break;
      case 1:
        textArea.setText(blrCfg.layoutReview());
        etna2Warning();
        pebbleWarning();
        statusMsg("Module replacement is complete");
        break;
    }
  }
  void lwizButton_actionPerformed(ActionEvent e)
  {
    // Uses config path slot 0, then checks for unsaved edits before anything is cleared.
    blrCfg.chooseConfigPath(0);
    if (bewareChanges(false))
      return;
    // The library gets a chance to handle saving of the current layout before clearLayout discards
    // it.
    blrCfg.checkLayoutSaving(this);
    blrCfg.clearLayout(true);
    if (!blrCfg.readModuleDescr(""))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems reading module descriptor file.");
      return;
    }
    // A result of zero or less is treated as failure, and the partial layout is cleared again so
    // no half-built layout remains.
    if (blrCfg.layoutWizard("Select Layout", ".cannedlayout=", false, "") <= 0)
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems creating new layout");
      blrCfg.clearLayout(true);
      return;
    }
    // A new layout is marked as changed, so quitting before saving or archiving triggers the
    // unsaved-changes prompt.
    blrCfg.changeStatus(true, true);
    textArea.setText(blrCfg.layoutReview());
    etna2Warning();
    pebbleWarning();
    statusMsg("Layout creation is complete");
  }
  
  /**
   * Writes the layout to config path slot 0, archives that directory to a .jar (or to an .xml
   * through a temporary .jar when bit 0x100000 of the advance level is set), and reloads it. It
   * returns true only when every step succeeds, and bewareChanges relies on that result.
   */
  boolean archiveButton_actionPerformed(ActionEvent e)
  {
    if (!layoutExists("archived"))
      return false;
    blrCfg.chooseConfigPath(0);
    // The layout files are written first so the archive contains the current edits.
    if (!blrCfg.writeLayout(true))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems writing layout file.");
      return false;
    }
    
    JFileChooser fc = null;
    String smartsco = null;
    // With no -o file, a chooser opens in the -o directory if one was given, and otherwise in the
    // last archive directory.
    if (_outFile == null)
    {
      if (_outDirectory != null)
        fc = new JFileChooser(_outDirectory);
      else
        fc = new JFileChooser(blrCfg.getArchiveDirectory());
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) == 0)
      {
        fc.setDialogTitle("Archive configuration info (as a .jar file)");
        fc.setFileFilter(new ExtFileFilter(".jar"));
      }
      else
      {
        fc.setDialogTitle("Archive configuration info (as an .xml file)");
        fc.setFileFilter(new ExtFileFilter(".xml"));
      }
      if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      {
        GUI.warning("Archiving skipped");
        return false;
      }
      smartsco = fc.getSelectedFile().getPath();
      // The expected extension is appended when missing. Example: "site1" becomes "site1.jar", or
      // "site1.xml" in XML mode.
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) == 0)
      {
        if (!smartsco.endsWith(".jar"))
          smartsco += ".jar";
      }
      else
      {
        if (!smartsco.endsWith(".xml"))
          smartsco += ".xml";
      }
      // The directory the chooser ended in is remembered as the start point for the next archive
      // or restore.
      blrCfg.setArchiveDirectory(fc.getCurrentDirectory().getPath());
    }
    else
    {
      // An -o file is used as typed, with no chooser and no extension check, because it was
      // accepted as ending in .jar.
      smartsco = _outFile;
      blrCfg.setArchiveDirectory(_outDirectory);
    }
    // The -o target is used once. Later archives show the chooser, and bewareChanges no longer
    // offers save-and-exit.
    _outDirectory = null;
    _outFile = null;
    String configPath = blrCfg.getConfigPath();
    if (!configPath.endsWith(File.separator))
      configPath += File.separator;
    String cc = smartsco;
    // In XML mode the jar is written to the temporary directory as config.jar, and the conversion
    // below writes the chosen .xml file.
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) != 0)
    {
      String tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(File.separator))
        tempDir = tempDir + File.separator;
      cc = tempDir + "config.jar";
    }
    if (!blrCfg.writeArchive(configPath, cc))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems writing archive file");
      return false;
    }
    // The written files are read back, so the display reflects the archived state.
    if (!blrCfg.readModuleDescr(""))
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems reading module descriptor file");
      return false;
    }
    if (!blrCfg.readLayout())
    {
      GUI.error(SMARTSCfgSupport.getError());
      statusMsg("Problems reading layout file");
      return false;
    }
    // The conversion runs after the reload, so its failure leaves the layout loaded but still
    // marked as changed.
    if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) != 0)
    {
      // convert from jar to xml
      if (!ConfigUtils.convertJarToXml(cc, smartsco, null))
      {
        statusMsg("Translation failed: " + ConfigUtils.error());
        return false;
      }
    }
    // A successful archive clears the change status, so exiting no longer prompts.
    blrCfg.changeStatus(false, false);
    textArea.setText(blrCfg.layoutReview());
    etna2Warning();
    pebbleWarning();
    statusMsg("Layout has been successfully archived");
    return true;
  }
  
  /**
   * Restores a layout archive into config path slot 1. It uses the chooser and a method dialog,
   * or, after -i, the -i file with a full restore. Then it reloads module descriptors and layout
   * and marks the result as changed.
   */
  void dearchiveButton_actionPerformed(ActionEvent e)
  {
    // Slot 0 is selected first so that the unsaved-changes check and the chooser use it. Slot 1 is
    // selected just before the archive is read.
    blrCfg.chooseConfigPath(0);
    if (bewareChanges(false))
      return;
    JFileChooser fc = null;
    String smartsco = null;
    String mc = null;
    
    // With no -i file, a chooser opens in the -i directory if one was given, and otherwise in the
    // last archive directory.
    if (_inFile == null)
    {
      // Get the archive file and method
      if (_inDirectory != null)
        fc = new JFileChooser(_inDirectory);
      else
        fc = new JFileChooser(blrCfg.getArchiveDirectory());
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) == 0)
      {
        fc.setDialogTitle("Open configuration archive file (.jar file)");
        fc.setFileFilter(new ExtFileFilter(".jar"));
      }
      else
      {
        fc.setDialogTitle("Open configuration archive file (.xml file)");
        fc.setFileFilter(new ExtFileFilter(".xml"));
      }
      if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      {
        GUI.warning("Archive Restore skipped");
        return;
      }
      blrCfg.chooseConfigPath(1);
      smartsco = fc.getSelectedFile().getPath();
      
      String[] cl = new String[2];
      cl[0] = "Full unit specific restore|Restores all aspects of the layout and configuration, including hardware and non-hardware specific components.";
      cl[1] = "Model restore based on another unit|Restores only those parts of the layout configuration that are not hardware specific - that is to say everything except hardware.cfg. This allows the information to be used as the basis for the layout and configuration of another similar unit.";
      String ms = "Select restore method";
      // The switch below keys on the first letter of the choice. These entries start with F (full)
      // and M (model), and a cancel returns null.
      mc = choiceSelect(ms, cl, false, true);
      if (mc == null)
      {
        GUI.warning("Archive Restore skipped");
        return;
      }
      // In XML mode the chosen .xml file is converted into config.jar in the temporary directory,
      // and the restore continues from that jar.
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x100000) != 0)
      {
        // convert from xml to jar
        String tempDir = System.getProperty("java.io.tmpdir");
        if (!tempDir.endsWith(File.separator))
          tempDir = tempDir + File.separator;
        String cc = tempDir + "config.jar";
        if (!ConfigUtils.convertXmlToJar(smartsco, cc))
        {
          GUI.info("Translation failed: " + ConfigUtils.error());
          return;
        }
        smartsco = cc;
      }
      blrCfg.setArchiveDirectory(fc.getCurrentDirectory().getPath());
    }
    else
    {
      // called via -i switch - just grab the file
      blrCfg.chooseConfigPath(1);
      // A -i restore is always a full restore ("F") of the -i file, with no dialogs.
      smartsco = _inFile;
      mc = "F";
      blrCfg.setArchiveDirectory(_inDirectory);
    }
    // Clearing both fields makes the automatic restore happen only once, and later restores go
    // through the chooser.
    _inDirectory = null;
    _inFile = null;
    // Read in the archive config data
    boolean ok;
    // Any letter other than F or M does nothing.
    switch (mc.toUpperCase().charAt(0))
    {
      default:
        break;
      case 'F':
      case 'M':
        // The restore mode letter is passed on, so the library can leave out the hardware
        // configuration in model mode.
        ok = blrCfg.readArchive(smartsco, blrCfg.getConfigPath(), mc.toUpperCase().charAt(0));
        if (!ok)
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems reading archive file");
          break;
        }
        if (!blrCfg.readModuleDescr(""))
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems reading module descriptor file");
          break;
        }
        if (!blrCfg.readLayout())
        {
          GUI.error(SMARTSCfgSupport.getError());
          statusMsg("Problems reading layout file");
          break;
        }
        // A restored layout is marked as changed, so it prompts until it has been saved or
        // archived.
        blrCfg.changeStatus(true, true);
        textArea.setText(blrCfg.layoutReview());
        etna2Warning();
        pebbleWarning();
        statusMsg("Archive has been restored");
        break;
    }
    return;
  }
  
  /**
   * Shows the advanced-features menu until it is cancelled, and runs the chosen layout operation
   * each time. Non-advanced users only get an error.
   */
  void advButton_actionPerformed(ActionEvent e)
  {
    if (!SMARTSCfgSupport.getAdvanced())
    {
      GUI.error("Sorry - Advanced users only");
      return;
    }
    while (true)
    {
      String ms;
      String mc;
      int i;
      // Two entries are always present, plus one for each of bits 0x1000, 0x2000, 0x400 and
      // 0x8000. Example: a level with only 0x1000 and 0x400 set gives 4 entries, Insert, Delete,
      // Level, Subscription.
      int optCount = 2;
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x1000) != 0)
        ++optCount;
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x2000) != 0)
        ++optCount;
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x400) != 0)
        ++optCount;
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x8000) != 0)
        ++optCount;
      String[] cl = new String[optCount];
      cl[0] = "Insert a module|A method to insert modules into the layout. Be aware that a module can publish data that is subscribed to by other modules. If you insert module C into the data stream between modules A and B you may need to edit the subscriptions such that module B now subscribes to the output of the new module C and the new module C now subscribes to the output of module A.";
      cl[1] = "Delete a module|A method to delete modules out of the layout. Be aware that a module being deleted may publish data which is then in turn subscribed to by other modules. If you delete module B of a data stream consisting of modules A, B, and C you may need to first change module C so that it now subscribes to module A and then delete module B.";
      // Optional entries fill the array from index 2 in a fixed order: plug-ins, debug, rename,
      // subscriptions. The array size counted above matches that order.
      i = 2;
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x8000) != 0)
        cl[i++] = "Manage plug-in layouts|A set of functions for handling plug-in layouts. These functions allow you to create, edit, delete and rename plug-in layouts. Once plug-in layouts are created, they may be edited to specify activities to be performed on the data for each channel (the actual plug-ins). The created plug-in layouts are available for selection from modules that support plug-ins.";
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x1000) != 0)
        cl[i++] = "Level of debug|A method to set the debug levels of each module. Debug levels are primarily intended for use by Acme Seismic personnel and should only be used by the customer under specific direction from Acme Seismic personnel (Special advanced level only). Debug levels and their meanings are subject to change at any time.";
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x2000) != 0)
        cl[i++] = "Rename a module|A method to rename modules. This should only be necessary under very special test conditions. Module renaming is primarily intended for use by Acme Seismic personnel and should only be used by the customer under specific direction from Acme Seismic personnel (Special advanced level only).";
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x400) != 0)
        cl[i++] = "Subscription edit|A method for editing module subscriptions. This is something that rarely, if ever, should need to be done by the customer. Editing subscriptions alters the data flow in the system and could leave some modules as orphans that no longer receive data. Although subscription editing is not substantially restricted beyond requiring Advanced User status, it is primarily intended for use by Acme Seismic personnel and should only be used by the customer under specific direction from Acme Seismic personnel (Special advanced level only).";
      
      ms = "Advanced Features";
      
      // With cancel enabled, a null result leaves the method. Any other choice runs and then the
      // menu is shown again.
      mc = choiceSelect(ms, cl, true, true);
      if (mc == null)
        return;
      switch (mc.toUpperCase().charAt(0))
      {
        default:
          break;
        case 'S':
          if (!layoutExists("edited"))
            break;
          // Subscription edits refresh the review only on success. 0 means the edit step reported
          // its own outcome.
          switch (blrCfg.alterSubscriptions())
          {
            case -1:
              GUI.error(SMARTSCfgSupport.getError());
              statusMsg("Problems changing subscriptions");
              break;
            case 1:
              textArea.setText(blrCfg.layoutReview());
              etna2Warning();
              pebbleWarning();
              statusMsg("Subscription edit is complete");
              break;
            case 0:
              // already reported - do nothing
              break;
          }
          break;
        case 'M':
          // The plug-in submenu repeats until it is cancelled. Its results are not checked here.
          while (true)
          {
            String pm = "Manage Plug-in Layouts";
            String[] pl = new String[4];
            pl[0] = "Create a plug-in layout|A Plug-in layout is always associated with a module, such as the DATAINTEGRATOR, and provides a way for the data stream to be quickly and efficiently routed out from the module - through the plug-in and then back into the module for further processing.";
            pl[1] = "Edit a plug-in layout|Defines the plug-in processing activities to be performed for each group of channels.";
            pl[2] = "Rename a plug-in layout|Changes the name of a plug-in layout.";
            pl[3] = "Delete a plug-in layout|Deletes a plug-in layout and removes it from the system.";
            // Without cancel enabled, this dialog still returns null when dismissed, and that ends
            // the submenu loop.
            String pc = choiceSelect(pm, pl, false, true);
            if (pc == null)
              break;
            switch (pc.toUpperCase().charAt(0))
            {
              default:
                break;
              case 'D':
                blrCfg.deletePlugin();
                break;
              case 'E':
                blrCfg.editPlugin();
                break;
              case 'R':
                blrCfg.renamePlugin();
                break;
              case 'C':
                // A null name means the prompt was cancelled, and nothing is created.
                String name = GUI.getString("Enter Name of Plug-in Layout (no spaces or special characters)", "Manage Plug-in Layouts");
                if (name == null)
                  break;
                // Only spaces are rejected here. Other characters go straight to newPlugin.
                if (name.indexOf(' ') >= 0)
                {
                  GUI.error(name + ": No special characters allowed!");
                  break;
                }
                blrCfg.newPlugin(name);
                break;
            }
          }
          break;
        case 'R':
          if (!layoutExists("edited"))
            break;
          switch (blrCfg.moduleRename())
          {
            case -1:
              GUI.error(SMARTSCfgSupport.getError());
              statusMsg("Problems renaming a module");
              break;
            case 1:
              textArea.setText(blrCfg.layoutReview());
              etna2Warning();
              pebbleWarning();
              // The status message warns the user to check parameters after a rename.
              statusMsg("Rename is complete - ** DOUBLE CHECK parameters that may have reverted to defaults **");
              break;
            case 0:
              // already reported - do nothing
              break;
          }
          break;
        case 'L':
          if (!layoutExists("edited"))
            break;
          switch (blrCfg.debugEdit())
          {
            case -1:
              GUI.error(SMARTSCfgSupport.getError());
              statusMsg("Problems performing debug levels edit");
              break;
            case 1:
              statusMsg("Debug levels edit is complete");
              break;
            case 0:
              // already reported - do nothing
              break;
          }
          break;
        case 'I':
          if (!layoutExists("edited"))
            break;          
          switch (blrCfg.moduleInsert())
          {
            case -1:
              GUI.error(SMARTSCfgSupport.getError());
              statusMsg("Problems inserting a module");
              break;
            case 1:
              textArea.setText(blrCfg.layoutReview());
              etna2Warning();
              pebbleWarning();
              statusMsg("Insert is complete");
              break;
            case 0:
              // already reported - do nothing
              break;
          }
          break;
        case 'D':
          if (!layoutExists("edited"))
            break;
          switch (blrCfg.moduleDelete())
          {
            case -1:
              GUI.error(SMARTSCfgSupport.getError());
              statusMsg("Problems deleting a module");
              break;
            case 1:
              textArea.setText(blrCfg.layoutReview());
              etna2Warning();
              pebbleWarning();
              statusMsg("Delete is complete");
              break;
            case 0:
              // already reported - do nothing
              break;
          }
          break;
      }
    }
  }
  
  /**
   * Checks for unsaved edits, then discards the layout, clears the display and change status, and
   * opens the setup dialog for config path slot 0.
   */
  void setupButton_actionPerformed(ActionEvent e)
  {
    if (bewareChanges(false))
      return;
    blrCfg.clearLayout(true);
    textArea.setText("");
    blrCfg.resetChangeStatus();
    blrCfg.chooseConfigPath(0);
    // A modal dialog centred over the frame with the same arithmetic as doTheOpen. show() blocks
    // until it closes.
    SMARTSTalkConfig stc = new SMARTSTalkConfig(this, blrCfg);
    Dimension dlgSize = stc.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    stc.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    stc.setModal(true);
    stc.show();
  }
  
  /**
   * A firmware update waits on choosers and on transfers to each unit, so it runs on its own
   * thread.
   */
  void firmwareButton_actionPerformed(ActionEvent e)
  {
    statusMsg("Updating firmware...");
    new UpdateThread(this, this).start();
  }
  
  /**
   * A thread that only calls doTheUpdate.
   */
  private static class UpdateThread extends Thread
  {
    Frame1 frame;
    private final Frame1 owner;
    
    public UpdateThread(Frame1 b, Frame1 f)
    {
      owner = b;
      frame = f;
    }
    
    public void run()
    {
      frame.doTheUpdate();
    }
  }
  
  void doTheUpdate()
  {
    blrCfg.chooseConfigPath(1);
    JFileChooser fc = new JFileChooser(blrCfg.getFirmwareDirectory());
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setDialogTitle("Open firmware update file (.jar file)");
    fc.setFileFilter(new ExtFileFilter(".jar"));
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
    {
      GUI.warning("Firmware update skipped");
      statusMsg("Firmware update aborted");
      return;
    }
    String smartsfw = fc.getSelectedFile().getPath();
    blrCfg.setFirmwareDirectory(fc.getCurrentDirectory().getPath());
    
    // Choose the units
    int[] list = null;
    // A single configured unit is updated without asking. The trailing -1 is a sentinel that stops
    // the loop below.
    if (blrCfg.getSMARTSSelectCount() == 1)
    {
      list = new int[2];
      list[0] = 0;
      list[1] = -1;
    }
    else
    {
      int tf = 0;
      Parameters pp = new Parameters();
      // One boolean checkbox prompt is built per unit, named after the unit, and all of them start
      // unchecked.
      Parameters[] prp = new Parameters[blrCfg.getSMARTSSelectCount()];
      for (int loop = 0; loop < blrCfg.getSMARTSSelectCount(); ++loop)
      {
        pp.setValue(blrCfg.getSMARTSName(loop), "false");
        prp[loop] = new Parameters();
        prp[loop].setValue("Type", "BoolParamWidget");
        prp[loop].setValue("Prompt", blrCfg.getSMARTSName(loop));
        prp[loop].setValue("Name", blrCfg.getSMARTSName(loop));
        prp[loop].setValue("Help", "Select each unit that you want to send updated firmware to.");
      }
      // If the editor is cancelled, tf stays 0 and the update is abandoned as skipped.
      if (editParameters("Select unit to Update", pp, prp))
        for (int loop = 0; loop < blrCfg.getSMARTSSelectCount(); ++loop)
          if (pp.getBoolean(blrCfg.getSMARTSName(loop), false))
            ++tf;
      // The selected unit indices are collected in order. Example: with units A, B and C and only
      // A and C ticked, list = {0, 2}.
      if (tf > 0)
      {
        int o = 0;
        list = new int[tf];
        for (int loop = 0; loop < blrCfg.getSMARTSSelectCount(); ++loop)
          if (pp.getBoolean(blrCfg.getSMARTSName(loop), false))
            list[o++] = loop;
      }
      else
      {
        GUI.warning("Firmware update skipped");
        statusMsg("Firmware update aborted");
        return;
      }
    }
    boolean allok = true;
    boolean doingLocal = false;
    int idx;
    for (int loop = 0; loop < list.length; ++loop)
    {
      if ((idx = list[loop]) < 0)
        break;
      // A failed unit stops the run, so later units keep their old firmware and "completed" is
      // never shown.
      if (!smartsFirmwareUpdate(idx, smartsfw))
      {
        allok = false;
        break;
      }
      if (blrCfg.getSMARTSIPAddress(idx).equals("127.0.0.1"))
        doingLocal = true;
    }
    if (allok)
    {
      GUI.floater(null);
      statusMsg("Firmware updates completed");
    }
    if (doingLocal)
      GUI.warning("NOTE! Updated software has been installed locally, including ROCKTalk.\nROCKTalk should be closed and restarted immediately after installation completes.");
  }

  /**
   * Uploads one firmware file to unit idx as injar/ftpupdate.jar, logging in for BASEDIR if FTP or
   * SCP is used, then sends VALIDATE UPDATE. It returns false with a status message on any
   * failure.
   */
  boolean smartsFirmwareUpdate(int idx, String smartsfw)
  {
    String smartsName = blrCfg.getSMARTSName(idx);
    // One socket serves both the BASEDIR query and the restart command. A successful first login
    // is left open for reuse.
    SimpleSocket ss = new SimpleSocket(blrCfg.getSMARTSIPAddress(idx),Misc.atoi(blrCfg.getSMARTSCommandPort(idx)));
    
    if (blrCfg.getUseSCP(idx) || blrCfg.getUseFTP(idx))
    {
      String basedir = "";
      try
      {
        BufferedReader br;
        String val1;
        GUI.floater(smartsName + ": Connecting to command port");
        if (!ss.isConnected())
        ss.connect();
        if (!ss.isConnected())
        {
          statusMsg(smartsName + ": Not connected to command port anymore...");
          GUI.floater(null);
          return false;
        }
        GUI.floater(smartsName + ": Waiting feedback from command port");
        ss.getInputStream().read();
        Misc.sleep(1000);
        br = new BufferedReader(new InputStreamReader(ss.getInputStream()));
        GUI.floater(smartsName + ": Command port starting");
        if (!sendPassword(idx, ss))
          throw new Exception(smartsName + ": Can't send password");
        GUI.floater(smartsName + ": Requesting working directory");
        val1 = "ECHO ON\n";
        String val2 = "BASEDIR\n";
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = ss.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(1000);
        GUI.floater(smartsName + ": Getting response");
        while (br.ready())
        {
          basedir = br.readLine();
          if (basedir.endsWith("BASEDIR"))
          {
            basedir = br.readLine();
            break;
          }
          else
            Misc.sleep(1000);
        }
      }
      catch (Exception e)
      {
        statusMsg(smartsName + ": Unable to connect to command port...");
        GUI.floater(null);
        if (ss.isConnected())
          ss.disconnect();
        return false;
      }
      int opRC;
      GUI.floater(smartsName + ": Sending updated firmware");
      if (blrCfg.getUseFTP(idx))
      {
        FTPCom ftp = new FTPCom(blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseFTPPort(idx));
        // Binary upload of the chosen file under the fixed name ftpupdate.jar, with a retry count
        // of 10.
        if (!ftp.putBinaryFile(smartsfw, "ftpupdate.jar", condDirectory(basedir, "injar", idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), 10, false))
        {
          statusMsg(smartsName + ": Unable to copy firmware to unit");
          GUI.floater(null);
          ftp.quit();
          if (ss.isConnected())
            ss.disconnect();
          return false;
        }
      }
      else
      {
        if ((opRC = SCPCom.put(30, blrCfg.getSMARTSIPAddress(idx), blrCfg.getUseSCPPort(idx), blrCfg.getSMARTSFTPName(idx), blrCfg.getFTPPassword(idx), smartsfw, condDirectory(basedir, "injar", idx), "ftpupdate.jar")) != 0)
        {
          statusMsg("SCP transfer failed");
          GUI.floater(null);
          if (ss.isConnected())
            ss.disconnect();
          return false;
        }
      }
    }
    else
    {
      // Without FTP or SCP, an empty unit path stops the update for this unit.
      String smartsPath = blrCfg.getSMARTSPath(idx);
      if (smartsPath.length() == 0)
      {
        statusMsg(smartsName + ": No path selected yet!");
        return false;
      }
      if (!smartsPath.endsWith(File.separator))
        smartsPath += File.separator;
      try
      {
        GUI.floater(smartsName + ": Sending updated firmware");
        // The local copy uses the same fixed target name as the network upload.
        FileUtil.copy(smartsfw, smartsPath + "injar" + File.separator + "ftpupdate.jar");
      }
      catch (IOException e)
      {
        statusMsg(smartsName + ": Unable to copy firmware to unit");
        GUI.floater(null);
        return false;
      }
    }
    try
    {
      String val1;
      GUI.floater(smartsName + ": Connecting to command port");
      // Connects and logs in again only when the socket is not already open, which is the
      // local-copy case.
      if (!ss.isConnected())
      {
        ss.connect();
        ss.getInputStream().read();
      GUI.floater(smartsName + ": Command port starting");
      if (!sendPassword(idx, ss))
        throw new Exception(smartsName + ": Can't send password");
      }
      if (ss.isConnected())
      {
        GUI.floater(smartsName + ": Telling unit to restart");
        Misc.sleep(1000);
        // VALIDATE UPDATE is written twice, 1 s apart, with a 5 s wait before disconnecting. The
        // layout's change status stays: the update sends no layout.
        val1 = "VALIDATE UPDATE\n";
        String val2 = val1;
        byte[] buf1 = val1.getBytes();
        byte[] buf2 = val2.getBytes();
        OutputStream os = ss.getOutputStream();
        os.write(buf1);
        os.flush();
        Misc.sleep(1000);
        os.write(buf2);
        os.flush();
        Misc.sleep(5000);
      }
      else
      {
        statusMsg(smartsName + ": Not connected to command port anymore...");
        GUI.floater(null);
        return false;
      }
    }
    catch (Exception e)
    {
      statusMsg(smartsName + ": Unable to connect to command port...");
      GUI.floater(null);
      return false;
    }
    finally
    {
      GUI.floater(smartsName + ": Disconnecting command port");
      // Always closes the socket and the floater, even after an error.
      if (ss.isConnected())
        ss.disconnect();
      GUI.floater(null);
    }
    return true;
  }
  
  // Convenience routines
  
  public static String choiceSelect(String title, String[] selections, boolean cancel, boolean useHTML)
  {
    // Flag bit 1 turns on HTML rendering and bit 2 adds a cancel option. Example: useHTML and
    // cancel both true give flags = 3.
    int flags = 0;
    if (useHTML)
      flags |= 1;
    if (cancel)
      flags |= 2;
    StringSelectDialog ssd = new StringSelectDialog(primaryFrame, title, "ROCKTalk", selections, false, flags);
    return ssd.getSelection();
  }
  
  public static String[] multiChoiceSelect(String title, String[] selections, boolean cancel)
  {
    // The multi-choice version always sets the HTML bit, and cancel only adds bit 2.
    int flags = 1;
    if (cancel)
      flags |= 2;
    StringSelectDialog ssd = new StringSelectDialog(primaryFrame, title, "ROCKTalk", selections, true, flags);
    return ssd.getSelections();
  }
  /**
   * The editor works on a copy, so the caller's values change only when the edit was not
   * cancelled.
   */
  public static boolean editParameters(String title, Parameters values, Parameters[] prompts)
  {
    Parameters modValues = new Parameters();
    modValues.load(values);
    ParamEditor pe = new ParamEditor(primaryFrame, title, prompts, modValues);
    // Repaints the main frame after the editor has been constructed.
    primaryFrame.repaint();
    if (pe.isCancelled())
      return false;
    values.load(modValues);
    return true;
  }
  
  public static boolean confirm(String mainMsg)
  {
    // The one-argument form always uses this generic second line with the caller's main message.
    String msg = "Are you sure you want to do this?";
    return GUI.getYesNo(msg, mainMsg);
  }
  
  public static boolean confirm(String mainMsg, String confirmMsg)
  {
    // The confirmation text is passed first and the main message second, the same order as the
    // one-argument form.
    return GUI.getYesNo(confirmMsg, mainMsg);
  }
  
  public static void displayTitle(String msg)
  {
    // Calls before the constructor has run are ignored.
    if (primaryFrame != null)
      primaryFrame.setTitle(msg);
  }
  
  // Class specific methods
    
  String condDirectory(String dir, String sub, int idx)
  {
    // When the unit's FTP base-directory flag is set, the path is relative and the base is
    // dropped. Example: dir "/opt/unit" and sub "injar" give "injar" with the flag set and
    // "/opt/unit/injar" without it.
    if (blrCfg.getFTPBasedir(idx))
      return sub;
    return dir + "/" + sub;
  }

  boolean bewareChanges(boolean exit)
  {
    // Returns true only when there are changes and the user refuses to lose them, which tells the
    // caller to abort.
    if (blrCfg.somethingChangedStatus())
    {
      // Only on exit, and only with an -o output file, is a save offered. Saying yes archives to
      // that file and lets the exit go ahead once the archive succeeds; saying no, or a failed
      // archive, falls through to the lose-changes question.
      if (_enableArchivals && exit && _outFile != null && confirm("Unsaved changes have been made!", "Save and Exit?"))
      {
        // we are running via archive and have a defined output file so just save to that location
        if (archiveButton_actionPerformed(null))
          return false;
      }
      // Declining this question keeps the edits. Agreeing returns false and lets the caller go on
      // and discard them.
      if (!confirm("Unsaved changes have been made!", "If you continue, your changes will be lost!\nAre you sure you want to do this?"))
        return true;
    }
    return false;
  }
  
  boolean layoutExists(String msg)
  {
    // A layout count of zero or less blocks the action. The message is completed with the caller's
    // verb, such as "saved" or "edited".
    if (blrCfg.getLayoutCount() <= 0)
    {
      GUI.error("A layout must be opened or created before it can be " + msg);
      return false;
    }
    return true;
  }
  
  public static void statusMsg(String msg)
  {
    // Also called from worker threads, since the label is static.
    statusBar.setText(msg);
  }
  
  void etna2Warning()
  {
    if (_needEtna2Warning)
    {
      if (blrCfg.isEtna2())
        GUI.warning("-- ETNA2 DETECTED --\n\n" +
          "The Etna2 runs a limited version of the Rockhound\n" +
          "software with fewer available Rockhound modules and\n" +
          "is normally limited to 7 virtual channels.\n\n" +
          "Allow for this when building your Etna2 configuration.\n\n" +
          "The Etna2 manual will list the available modules.");
      // Cleared even when the check fails, so only the first layout reviewed is ever checked.
      _needEtna2Warning = false;
    }
  }
  
  void pebbleWarning()
  {
    if (_needPebbleWarning)
    {
      if (blrCfg.isPebble())
        GUI.warning("-- PEBBLE DETECTED --\n\n" +
          "The Pebble runs a limited version of the Rockhound\n" +
          "software with fewer available Rockhound modules and\n" +
          "is normally limited to 6 virtual channels.\n\n" +
          "Allow for this when building your Pebble configuration.\n\n" +
          "The Pebble manual will list the available modules.");
      // Same one-time rule: the flag is cleared after the first check, whatever the result.
      _needPebbleWarning = false;
    }
  }

  // Test code
  
  void initGUIForTest()
  {
    // Clears the text area before test output is added.
    textArea.setText("");
  }
  
  void addToGUI(String line)
  {
    // Each line is followed by a newline.
    textArea.append(line);
    textArea.append("\n");
  }
  
  /**
   * Holds the class object once classForName has resolved it. It is used by the icon lookup in
   * jbInit.
   */
  static Class frame1Class;

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The checked exception is rethrown as an error, so callers need no try block.
      throw new NoClassDefFoundError(
        e.getMessage());
    }
  }

  /**
   * Each adapter keeps a reference to the frame and forwards actionPerformed to one handler. The
   * exit adapter calls fileExit_actionPerformed.
   */
  class Frame1_exitButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_exitButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      adaptee.fileExit_actionPerformed(e);
    }
  }
  class Frame1_aboutButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_aboutButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.aboutButton_actionPerformed(e);
    }
  }
  class Frame1_setupButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_setupButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.setupButton_actionPerformed(e);
    }
  }
  class Frame1_openButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_openButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.openButton_actionPerformed(e);
    }
  }
  class Frame1_saveButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_saveButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.saveButton_actionPerformed(e);
    }
  }
  class Frame1_setRegInfoButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_setRegInfoButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.setRegInfoButton_actionPerformed(e);
    }
  }
  class Frame1_getRegInfoButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_getRegInfoButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.getRegInfoButton_actionPerformed(e);
    }
  }
  class Frame1_viewerButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_viewerButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.viewerButton_actionPerformed(e);
    }
  }
  class Frame1_terminalButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_terminalButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.terminalButton_actionPerformed(e);
    }
  }
  class Frame1_replaceButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_replaceButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      // The Replace adapter forwards to editReplaceButton_actionPerformed, whose name differs from
      // the adapter's.
      adaptee.editReplaceButton_actionPerformed(e);
    }
  }
  class Frame1_editsmartsButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_editsmartsButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.editsmartsButton_actionPerformed(e);
    }
  }
  class Frame1_editmodsButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_editmodsButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.editmodsButton_actionPerformed(e);
    }
  }
  class Frame1_advButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_advButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.advButton_actionPerformed(e);
    }
  }
  class Frame1_lwizButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_lwizButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.lwizButton_actionPerformed(e);
    }
  }
  class Frame1_archiveButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_archiveButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      // The boolean result of the archive handler is not used here. Only bewareChanges uses it.
      adaptee.archiveButton_actionPerformed(e);
    }
  }
  class Frame1_dearchiveButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_dearchiveButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.dearchiveButton_actionPerformed(e);
    }
  }
  class Frame1_firmwareButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_firmwareButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.firmwareButton_actionPerformed(e);
    }
  }
  class Frame1_osconnectButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_osconnectButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.osconnectButton_actionPerformed(e);
    }
  }
  class Frame1_filexferButton_actionAdapter implements java.awt.event.ActionListener
  {
    Frame1 adaptee;
    
    Frame1_filexferButton_actionAdapter(Frame1 adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      // Reached from both the File transfer button and its Setup menu item, which exist only when
      // a tool path is configured.
      adaptee.filexferButton_actionPerformed(e);
    }
  }
}
