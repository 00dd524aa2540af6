/*
 * Edits a SMARTSConfig through a Swing dialog: a list of units, each with its own address, command
 * port, login name, local path and SCP/FTP settings, plus shared utility paths and the
 * advanced-user settings kept in SMARTSCfgSupport. jbInit(true) builds the panes once and fills
 * them from the config, while jbInit(false) only refreshes the borders and tool tips that carry
 * the current unit's name. The per-unit fields show one unit at a time: updateSMARTSSpecificInfo
 * saves them back into the unit recorded in _lastSelection and loads the unit now selected.
 * processSelectChanges switches that swap off while updateSMARTSSelection rebuilds the combo box.
 * The password and base-directory handlers call writeUpdatedConfig at once, while OK calls it
 * after storing the shown unit and the utility paths. Small adapter classes at the end route each
 * component's action events to the matching handler.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ChangePasswordDialog;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.PasswordDialog;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.tools.Parameters;

/**
 * Keeps every component in a field so that the handlers and both jbInit passes can reach it; the
 * instance edits the SMARTSConfig reference passed to its constructor in place through its
 * setters.
 */
public class SMARTSTalkConfig extends JDialog {

  /**
   * Column of titled sub-panes laid out by gridLayout2, whose row count jbInit sets to the number
   * of sub-panes added.
   */
  JPanel parametersPane        = new JPanel();
  JPanel innerPane             = new JPanel();
  JPanel advancedLevelPane     = new JPanel();
  JPanel smartsPathPane        = new JPanel();
  JPanel consoleConnectPathPane = new JPanel();
  JPanel osConnectPathPane     = new JPanel();
  JPanel fileXferPathPane      = new JPanel();
  /**
   * Two-row pane, SCP checkbox and port on top and FTP below; like smartsPathPane it is only added
   * when the 0x20000 advance bit is set.
   */
  JPanel useFTPPane = new JPanel();
  JPanel ftpSubPane1 = new JPanel();
  JPanel ftpSubPane2 = new JPanel();
  JPanel smartsIPAddressPane   = new JPanel();
  JPanel smartsFTPPane         = new JPanel();
  JPanel smartsSelectPane      = new JPanel();
  JPanel passwordPane          = new JPanel();
  JPanel mainPane              = new JPanel();
  BorderLayout borderLayout3   = new BorderLayout();
  JPanel okCancelPane          = new JPanel();
  BorderLayout borderLayout2   = new BorderLayout();
  /**
   * Stacks Cancel above OK: one column, two rows and a 5 pixel gap, all set in jbInit.
   */
  GridLayout gridLayout1       = new GridLayout();
  GridLayout gridLayout2       = new GridLayout();

  JButton passwordButton       = new JButton();
  JButton advancedLevels       = new JButton();
  JButton cancelButton         = new JButton();
  JButton okButton             = new JButton();

  /**
   * One FlowLayout instance shared by most sub-panes, so its LEFT alignment, set later in jbInit,
   * applies to all of them; changing it for one pane changes every pane that uses it.
   */
  FlowLayout flowLayout1       = new FlowLayout();
  JCheckBox advancedUser       = new JCheckBox();
  /**
   * Width of 30 columns only sets the preferred size used by pack; text length is not limited.
   */
  JTextField smartsPath        = new JTextField(30);
  JTextField consoleConnectPath = new JTextField(30);
  JTextField osConnectPath     = new JTextField(30);
  JTextField fileXferPath      = new JTextField(30);
  JCheckBox  useFTP            = new JCheckBox();
  JCheckBox  useSCP            = new JCheckBox();
  /**
   * Port fields start at the standard SCP and FTP ports; jbInit and every unit load overwrite them
   * with the stored per-unit numbers.
   */
  LabeledTextField useSCPPort = new LabeledTextField("SCP Port: ","22",true,null);
  LabeledTextField useFTPPort = new LabeledTextField("FTP Port: ","21",true,null);
  JTextField smartsIPAddress   = new JTextField(30);
  /**
   * Command port is kept as text here and passed to the config as a string, unlike the SCP/FTP
   * ports, which are stored as numbers.
   */
  JTextField smartsCommandPort = new JTextField(6);
  JButton    smartsConsolePassword = new JButton();
  JButton    smartsBrowseButton = new JButton();
  JButton    consoleConnectBrowseButton = new JButton();
  JButton    osConnectBrowseButton = new JButton();
  JButton    fileXferBrowseButton = new JButton();
  JTextField smartsFTPName     = new JTextField(30);
  JButton    smartsFTPPassword = new JButton();
  JCheckBox smartsFTPBasedir   = new JCheckBox();
  /**
   * Entry i of this combo box stands for unit i of _blrCfg; updateSMARTSSelection rebuilds it in
   * the config's order so the indexes stay aligned.
   */
  JComboBox smartsSelection    = new JComboBox();
  JButton   smartsSelectAdd    = new JButton();
  JButton   smartsSelectDel    = new JButton();
  JButton   smartsSelectRen    = new JButton();
  JButton   smartsSelectFast   = new JButton();

  /**
   * Borders 2, 3 and 4 embed the current unit name and are rebuilt by jbInit(false), as are 6 to
   * 8; borders 1 and 5 are built only once.
   */
  Border titledBorder1;
  Border titledBorder2;
  Border titledBorder3;
  Border titledBorder4;
  Border titledBorder5;
  Border titledBorder6;
  Border titledBorder7;
  Border titledBorder8;

  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();

  static String jStr = "";

  /**
   * The config being edited; every read and write in this dialog goes through it.
   */
  SMARTSConfig _blrCfg = null;
  /**
   * Index of the unit whose values the per-unit fields now show; -1 means the next
   * updateSMARTSSpecificInfo call saves nothing and only loads.
   */
  int _lastSelection = -1;
  /**
   * When false, updateSMARTSSpecificInfo does nothing at all; cleared only while the combo box
   * items are being replaced.
   */
  boolean processSelectChanges = true;

  //----------------------------------------------------------------------------
  public SMARTSTalkConfig(Frame parent, SMARTSConfig blrCfg) {

    // The config is stored before jbInit because jbInit reads unit names and values from it; an
    // exception in jbInit is only printed, so the dialog is still packed and usable, possibly with
    // part of its layout missing.
    super(parent);

    _blrCfg = blrCfg;
    try {
      jbInit(true);
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  //----------------------------------------------------------------------------
  private void jbInit(boolean full) throws Exception {

    // full=true builds the layout, listeners and starting values once; full=false runs after each
    // selection change, rename, add or delete to re-title borders and tool tips with the new
    // current unit name, without touching the components.
    if (full) {
      getContentPane().setBackground(SystemColor.control);

      setTitle("ROCKTalk Setup");

      titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Advanced User Level",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"File Path to "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder3 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"IP Address and Command Port of "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder4 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"SCP/FTP Login name and password of "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder5 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Unit Selection and List Updates",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder6 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Console Connection utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder7 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"OS Connection utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder8 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"File Transfer utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      mainPane.setLayout(borderLayout2);
      innerPane.setMinimumSize(new Dimension(119, 91));
      innerPane.setLayout(borderLayout1);
      parametersPane.setLayout(gridLayout2);
      okCancelPane.setLayout(gridLayout1);
      gridLayout1.setColumns(1);
      gridLayout1.setRows(2);
      gridLayout1.setVgap(5);
      gridLayout2.setColumns(1);
      // 0x20000: SCP/FTP or COPY for config access
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x20000) != 0) {
        // Nine rows hold unit selection, IP, login, path, SCP/FTP, the three utility panes and the
        // advanced pane; without the bit the path and SCP/FTP panes are left out, leaving seven.
        gridLayout2.setRows(9);
      } else {
        gridLayout2.setRows(7);
      }
      gridLayout2.setVgap(1);

      // Each listener is one of the adapter classes at the end, forwarding to the matching
      // *_actionPerformed method of this dialog.
      cancelButton.addActionListener(new SMARTSTalkConfig_cancelButton_actionAdapter(this));
      cancelButton.setToolTipText("Exit and discard changes");
      cancelButton.setText("Cancel");

      okButton.addActionListener(new SMARTSTalkConfig_okButton_actionAdapter(this));
      okButton.setText("OK");
      okButton.setToolTipText("Exit and accept changes");

      passwordButton.addActionListener(new SMARTSTalkConfig_passwordButton_actionAdapter(this));
      passwordButton.setToolTipText("Set Advanced User password");
      passwordButton.setText("Set Password");

      advancedLevels.addActionListener(new SMARTSTalkConfig_advancedLevels_actionAdapter(this));
      advancedLevels.setToolTipText("Set Advanced User level");
      advancedLevels.setText("Advanced Level");

      passwordPane.setLayout(flowLayout1);
      advancedLevelPane.setLayout(flowLayout1);
      advancedLevelPane.setBorder(titledBorder1);
      advancedUser.addActionListener(new SMARTSTalkConfig_advancedUser_actionAdapter(this));
      advancedUser.setText("Advanced User privileges");

      smartsPathPane.setLayout(flowLayout1);
      smartsPathPane.setBorder(titledBorder2);
      smartsPath.setToolTipText("File Path to "+_blrCfg.getCurrentSMARTSName()+" - (if not using SCP/FTP for file transfers)");
      smartsBrowseButton.addActionListener(new SMARTSTalkConfig_smartsBrowseButton_actionAdapter(this));
      smartsBrowseButton.setToolTipText("Browse to locate "+_blrCfg.getCurrentSMARTSName()+" path");
      smartsBrowseButton.setText("Browse Path");

      consoleConnectPathPane.setLayout(flowLayout1);
      consoleConnectPathPane.setBorder(titledBorder6);
      consoleConnectPath.setToolTipText("File Path to Console Connect utility - (if not using system supplied Telnet)");
      consoleConnectBrowseButton.addActionListener(new SMARTSTalkConfig_consoleConnectBrowseButton_actionAdapter(this));
      consoleConnectBrowseButton.setToolTipText("Browse to locate Console Connect utility path");
      consoleConnectBrowseButton.setText("Browse Path");

      osConnectPathPane.setLayout(flowLayout1);
      osConnectPathPane.setBorder(titledBorder7);
      osConnectPath.setToolTipText("File Path to OS Connect utility");
      osConnectBrowseButton.addActionListener(new SMARTSTalkConfig_osConnectBrowseButton_actionAdapter(this));
      osConnectBrowseButton.setToolTipText("Browse to locate OS Connect utility path");
      osConnectBrowseButton.setText("Browse Path");

      fileXferPathPane.setLayout(flowLayout1);
      fileXferPathPane.setBorder(titledBorder8);
      fileXferPath.setToolTipText("File Path to File Transfer utility");
      fileXferBrowseButton.addActionListener(new SMARTSTalkConfig_fileXferBrowseButton_actionAdapter(this));
      fileXferBrowseButton.setToolTipText("Browse to locate File Transfer utility path");
      fileXferBrowseButton.setText("Browse Path");

      // Built here in both cases, but its two sub-panes are filled below only when the 0x20000 bit
      // is set.
      useFTPPane.setLayout(new GridLayout(2,1));
      ftpSubPane1.setLayout(flowLayout1);
      ftpSubPane2.setLayout(flowLayout1);
      useFTP.addActionListener(new SMARTSTalkConfig_useFTP_actionAdapter(this));
      useFTP.setText("FTP used for file transfers");
      useFTP.setToolTipText("Check to use FTP for file transfers");
      useSCP.addActionListener(new SMARTSTalkConfig_useSCP_actionAdapter(this));
      useSCP.setText("SCP used for file transfers");
      useSCP.setToolTipText("Check to use SCP for file transfers");
      useSCPPort.setToolTipText("Port number for SCP transfers");
      useFTPPort.setToolTipText("Port number for FTP transfers");

      smartsIPAddressPane.setLayout(flowLayout1);
      smartsIPAddressPane.setBorder(titledBorder3);
      smartsIPAddress.setToolTipText("IP Address of "+_blrCfg.getCurrentSMARTSName()+" - (always required)");
      smartsCommandPort.setToolTipText("Command Port of "+_blrCfg.getCurrentSMARTSName()+" - (always required)");
      smartsConsolePassword.addActionListener(new SMARTSTalkConfig_smartsConsolePassword_actionAdapter(this));
      smartsConsolePassword.setText("Console Password");
      smartsConsolePassword.setToolTipText("Console Login Password of "+_blrCfg.getCurrentSMARTSName());

      smartsFTPPane.setLayout(flowLayout1);
      smartsFTPPane.setBorder(titledBorder4);
      smartsFTPName.setToolTipText("SCP/FTP Login Name of "+_blrCfg.getCurrentSMARTSName());
      smartsFTPPassword.addActionListener(new SMARTSTalkConfig_smartsFTPPassword_actionAdapter(this));
      smartsFTPPassword.setText("SCP/FTP Password");
      smartsFTPPassword.setToolTipText("SCP/FTP Login Password of "+_blrCfg.getCurrentSMARTSName());
      smartsFTPBasedir.addActionListener(new SMARTSTalkConfig_smartsFTPBasedir_actionAdapter(this));
      smartsFTPBasedir.setText("Use SCP/FTP base directory");

      smartsSelectPane.setLayout(flowLayout1);
      smartsSelectPane.setBorder(titledBorder5);
      // Attached before updateSMARTSSelection runs at the end of this pass, so any action event
      // from that first selection already reaches the handler.
      smartsSelection.addActionListener(new SMARTSTalkConfig_smartsSelection_actionAdapter(this));
      smartsSelectAdd.addActionListener(new SMARTSTalkConfig_smartsAdd_actionAdapter(this));
      smartsSelectAdd.setToolTipText("Add a new unit entry to the list");
      smartsSelectAdd.setText("Add");
      smartsSelectDel.addActionListener(new SMARTSTalkConfig_smartsDel_actionAdapter(this));
      smartsSelectDel.setToolTipText("Delete the current unit entry from the list");
      smartsSelectDel.setText("Delete");
      smartsSelectRen.addActionListener(new SMARTSTalkConfig_smartsRename_actionAdapter(this));
      smartsSelectRen.setToolTipText("Rename the current unit entry");
      smartsSelectRen.setText("Rename");
      smartsSelectFast.addActionListener(new SMARTSTalkConfig_smartsFast_actionAdapter(this));
      smartsSelectFast.setToolTipText("Fast setup of the current unit entry");
      smartsSelectFast.setText("Fast Setup");

      // Set after the panes took flowLayout1; because they share the instance, all of them become
      // left aligned.
      flowLayout1.setAlignment(FlowLayout.LEFT);
      getContentPane().setLayout(borderLayout4);
      getContentPane().add(innerPane, BorderLayout.CENTER);
      innerPane.add(parametersPane, BorderLayout.NORTH);
      parametersPane.add(smartsSelectPane, null);
      parametersPane.add(smartsIPAddressPane, null);
      parametersPane.add(smartsFTPPane, null);
      // Same bit as the row count above; without it the path and SCP/FTP components are never
      // placed in the window, yet they are still loaded and saved for each unit.
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x20000) != 0) {
        parametersPane.add(smartsPathPane, null);
        parametersPane.add(useFTPPane, null);
      }
      parametersPane.add(consoleConnectPathPane, null);
      parametersPane.add(osConnectPathPane, null);
      parametersPane.add(fileXferPathPane, null);
      parametersPane.add(advancedLevelPane, null);
      advancedLevelPane.add(advancedLevels, null);
      advancedLevelPane.add(advancedUser, null);
      advancedLevelPane.add(passwordButton, null);
      if ((SMARTSCfgSupport.getAdvanceLevel() & 0x20000) != 0) {
        smartsPathPane.add(smartsPath, null);
        smartsPathPane.add(smartsBrowseButton, null);
        useFTPPane.add(ftpSubPane1, null);
        useFTPPane.add(ftpSubPane2, null);
        ftpSubPane1.add(useSCP, null);
        ftpSubPane1.add(useSCPPort, null);
        ftpSubPane2.add(useFTP, null);
        ftpSubPane2.add(useFTPPort, null);
      }
      consoleConnectPathPane.add(consoleConnectPath, null);
      consoleConnectPathPane.add(consoleConnectBrowseButton, null);
      osConnectPathPane.add(osConnectPath, null);
      osConnectPathPane.add(osConnectBrowseButton, null);
      fileXferPathPane.add(fileXferPath, null);
      fileXferPathPane.add(fileXferBrowseButton, null);
      smartsIPAddressPane.add(smartsIPAddress, null);
      smartsIPAddressPane.add(smartsCommandPort, null);
      smartsIPAddressPane.add(smartsConsolePassword, null);
      smartsFTPPane.add(smartsFTPName, null);
      smartsFTPPane.add(smartsFTPPassword, null);
      smartsFTPPane.add(smartsFTPBasedir, null);
      smartsSelectPane.add(smartsSelection, null);
      smartsSelectPane.add(smartsSelectAdd, null);
      smartsSelectPane.add(smartsSelectFast, null);
      smartsSelectPane.add(smartsSelectDel, null);
      smartsSelectPane.add(smartsSelectRen, null);
      innerPane.add(mainPane, BorderLayout.SOUTH);
      mainPane.add(okCancelPane, BorderLayout.EAST);
      okCancelPane.add(cancelButton, null);
      okCancelPane.add(okButton, null);

      // The checkbox mirrors the stored advanced flag and the level button is usable only while it
      // is set; the flag itself is written back only on OK.
      advancedUser.setSelected(SMARTSCfgSupport.getAdvanced());
      advancedLevels.setEnabled(SMARTSCfgSupport.getAdvanced());
      // Fields start from unit 0; updateSMARTSSelection below then selects the config's current
      // unit, and the selection event loads that unit over these values.
      smartsPath.setText(_blrCfg.getSMARTSPath(0));
      useSCP.setSelected(_blrCfg.getUseSCP(0));
      useSCPPort.getTextField().setText(""+_blrCfg.getUseSCPPort(0));
      useFTP.setSelected(_blrCfg.getUseFTP(0));
      useFTPPort.getTextField().setText(""+_blrCfg.getUseFTPPort(0));
      consoleConnectPath.setText(_blrCfg.getConsoleConnectPath());
      osConnectPath.setText(_blrCfg.getOSConnectPath());
      fileXferPath.setText(_blrCfg.getFileXferPath());
      smartsIPAddress.setText(_blrCfg.getSMARTSIPAddress(0));
      smartsCommandPort.setText(_blrCfg.getSMARTSCommandPort(0));
      smartsFTPName.setText(_blrCfg.getSMARTSFTPName(0));
      smartsFTPBasedir.setSelected(_blrCfg.getFTPBasedir(0));
      // _lastSelection is still -1 here, so the load triggered by the selection below writes
      // nothing over the current unit.
      processSelectChanges = true;
      updateSMARTSSelection(_blrCfg.getCurrentSMARTSIndex());
      // Applies the enable and disable rules to the SCP/FTP flags just loaded.
      setFTPState();
    } else {
      // Only borders and tool tips are recreated, with the current unit name; borders 6 to 8 are
      // recreated with unchanged titles, and no component is added or removed.
      titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"File Path to "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder3 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"IP Address and Command Port of "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder4 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"SCP/FTP Login name and password of "+_blrCfg.getCurrentSMARTSName(),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder6 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Console Connection utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder7 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"OS Connection utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      titledBorder8 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"File Transfer utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
      smartsPathPane.setBorder(titledBorder2);
      smartsIPAddressPane.setBorder(titledBorder3);
      smartsFTPPane.setBorder(titledBorder4);
      consoleConnectPathPane.setBorder(titledBorder6);
      consoleConnectPath.setToolTipText("File Path to Console Connect utility - (if not using system supplied Telnet)");
      consoleConnectBrowseButton.setToolTipText("Browse to locate Console Connect utility path");
      osConnectPathPane.setBorder(titledBorder7);
      osConnectPath.setToolTipText("File Path to OS Connect utility");
      osConnectBrowseButton.setToolTipText("Browse to locate OS Connect utility path");
      fileXferPathPane.setBorder(titledBorder8);
      fileXferPath.setToolTipText("File Path to File Transfer utility");
      fileXferBrowseButton.setToolTipText("Browse to locate File Transfer utility path");
      smartsPath.setToolTipText("File Path to "+_blrCfg.getCurrentSMARTSName()+" - (if not using SCP/FTP for file transfers)");
      smartsBrowseButton.setToolTipText("Browse to locate "+_blrCfg.getCurrentSMARTSName()+" path");
      smartsIPAddress.setToolTipText("IP Address of "+_blrCfg.getCurrentSMARTSName()+" - (always required)");
      smartsCommandPort.setToolTipText("Command Port of "+_blrCfg.getCurrentSMARTSName()+" - (always required)");
      smartsConsolePassword.setToolTipText("Console Login Password of "+_blrCfg.getCurrentSMARTSName());
      smartsFTPName.setToolTipText("SCP/FTP Login Name of "+_blrCfg.getCurrentSMARTSName());
      smartsFTPPassword.setToolTipText("SCP/FTP Login Password of "+_blrCfg.getCurrentSMARTSName());
      // smartsFTPBasedir gets its tool tip only in this branch, so it has none until the first
      // jbInit(false) call.
      smartsFTPBasedir.setToolTipText("SCP/FTP transfers are made relative to the base directory for "+_blrCfg.getCurrentSMARTSName());
    }
  }
  //----------------------------------------------------------------------------
  private void setFTPState() {
    // Derives which widgets are usable from the SCP and FTP checkboxes: with either set, the local
    // path is locked grey and the login name, password and base directory are usable; with neither
    // set it is the reverse, and both port fields are disabled.
    if (useFTP.isSelected() || useSCP.isSelected()) {
      // Both set is refused by clearing FTP, so SCP wins; for example, ticking FTP while SCP is on
      // shows the error and leaves only SCP set with its port enabled.
      if (useFTP.isSelected() && useSCP.isSelected()) {
        kmi.guiutil.GUI.error("SCP and FTP cannot be selected at the same time.");
        useFTP.setSelected(false);
      }
      if (useFTP.isSelected()) {
        useFTPPort.getTextField().setEnabled(true);
        useSCPPort.getTextField().setEnabled(false);
      }
      if (useSCP.isSelected()) {
        useSCPPort.getTextField().setEnabled(true);
        useFTPPort.getTextField().setEnabled(false);
      }
      // A local path is not used in either transfer mode, so it is shown read-only.
      smartsPath.setEditable(false);
      smartsPath.setBackground(Color.lightGray);
      smartsBrowseButton.setEnabled(false);
      smartsFTPName.setEditable(true);
      smartsFTPName.setBackground(Color.white);
      smartsFTPPassword.setEnabled(true);
      smartsFTPBasedir.setEnabled(true);
    } else {
      smartsPath.setEditable(true);
      smartsPath.setBackground(Color.white);
      smartsBrowseButton.setEnabled(true);
      smartsFTPName.setEditable(false);
      smartsFTPName.setBackground(Color.lightGray);
      smartsFTPPassword.setEnabled(false);
      smartsFTPBasedir.setEnabled(false);
      useSCPPort.getTextField().setEnabled(false);
      useFTPPort.getTextField().setEnabled(false);
    }
    // The three utility paths are editable in every mode.
    consoleConnectPath.setEditable(true);
    consoleConnectPath.setBackground(Color.white);
    consoleConnectBrowseButton.setEnabled(true);
    osConnectPath.setEditable(true);
    osConnectPath.setBackground(Color.white);
    osConnectBrowseButton.setEnabled(true);
    fileXferPath.setEditable(true);
    fileXferPath.setBackground(Color.white);
    fileXferBrowseButton.setEnabled(true);
  }

  //----------------------------------------------------------------------------
  void updateSMARTSSelection(int index) {

    // Rebuilds the combo box from the config's unit names and selects index, which callers keep
    // within 0..count-1; it also sets the config's current index, which the name-based borders and
    // tool tips read.
    int i;
    String str;

    // Guard off while items are removed and added, so combo events fired by these edits neither
    // save the fields into a unit nor load one.
    processSelectChanges = false;
    smartsSelection.removeAllItems();

    for (i = 0; i < _blrCfg.getSMARTSSelectCount(); i++) {
      // Unnamed units are listed by their 1-based position, so an empty name at index 2 shows as
      // 3.
      if ((str=_blrCfg.getSMARTSName(i)).length() == 0) {
        str = ""+(i+1);
      }
      smartsSelection.addItem(str);
    }

    // Guard back on and _lastSelection cleared before selecting, so the event from
    // setSelectedIndex only loads the chosen unit; after a delete the shown fields may belong to a
    // removed or moved unit and must not be written back.
    processSelectChanges = true;
    _lastSelection = -1;
    smartsSelection.setSelectedIndex(index);
    _blrCfg.setCurrentSMARTSIndex(index);
  }

  //----------------------------------------------------------------------------
  void updateSMARTSSpecificInfo() {

    // Swaps the per-unit fields: first saves what is shown into unit _lastSelection, then loads
    // the unit now selected and remembers its index. Example: with unit 0 shown and unit 1 picked,
    // the edits go into unit 0, unit 1's values fill the fields and _lastSelection becomes 1.
    if (processSelectChanges) {
      if (_lastSelection >= 0) {
        _blrCfg.setSMARTSIPAddress(smartsIPAddress.getText(),_lastSelection);
        _blrCfg.setSMARTSCommandPort(smartsCommandPort.getText(),_lastSelection);
        _blrCfg.setSMARTSFTPName(smartsFTPName.getText(),_lastSelection);
        _blrCfg.setSMARTSPath(smartsPath.getText(),_lastSelection);
        _blrCfg.setUseFTP(useFTP.isSelected(),_lastSelection);
        // Port text goes through Misc.atoi because the config stores ports as integers.
        _blrCfg.setUseFTPPort(kmi.tools.Misc.atoi(useFTPPort.getTextField().getText()),_lastSelection);
        _blrCfg.setUseSCP(useSCP.isSelected(),_lastSelection);
        _blrCfg.setUseSCPPort(kmi.tools.Misc.atoi(useSCPPort.getTextField().getText()),_lastSelection);
        _blrCfg.setFTPBasedir(smartsFTPBasedir.isSelected(),_lastSelection);
      }
      // getSelectedIndex gives -1 for an empty combo box; then nothing is loaded and
      // _lastSelection becomes -1, so the next call saves nothing.
      int indx = smartsSelection.getSelectedIndex();
      if (indx >= 0) {
        smartsIPAddress.setText(_blrCfg.getSMARTSIPAddress(indx));
        smartsCommandPort.setText(_blrCfg.getSMARTSCommandPort(indx));
        smartsFTPName.setText(_blrCfg.getSMARTSFTPName(indx));
        smartsPath.setText(_blrCfg.getSMARTSPath(indx));
        useFTP.setSelected(_blrCfg.getUseFTP(indx));
        useFTPPort.getTextField().setText(""+_blrCfg.getUseFTPPort(indx));
        useSCP.setSelected(_blrCfg.getUseSCP(indx));
        useSCPPort.getTextField().setText(""+_blrCfg.getUseSCPPort(indx));
        smartsFTPBasedir.setSelected(_blrCfg.getFTPBasedir(indx));
        // Keeps the config's current unit in step with the combo box, which the password handlers
        // and the border titles rely on.
        _blrCfg.setCurrentSMARTSIndex(indx);
      }
      _lastSelection = indx;
      // Rechecks enablement because the newly loaded unit may use a different transfer mode.
      setFTPState();
    }
  }
  //----------------------------------------------------------------------------
  void smartsSelection_actionPerformed(ActionEvent e) {

    // Save-and-load runs first so the config's current index is the new unit before jbInit(false)
    // re-titles everything with its name.
    updateSMARTSSpecificInfo();
    try {
      jbInit(false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  //----------------------------------------------------------------------------
  void smartsRename_actionPerformed(ActionEvent e) {

    // A cancelled prompt returns null and changes nothing; otherwise the list is rebuilt with the
    // new label at the same index and the titles refreshed.
    int indx = smartsSelection.getSelectedIndex();
    String str = kmi.guiutil.GUI.getString("New name for "+_blrCfg.getCurrentSMARTSName(), "Rename");
    if (str != null) {
      _blrCfg.setSMARTSName(str, indx);
      updateSMARTSSelection(indx);
      try {
        jbInit(false);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  //----------------------------------------------------------------------------
  void smartsFast_actionPerformed(ActionEvent e) {

    // Walks a chain of prompts; cancelling any of them returns before anything changes, because
    // every answer stays in local variables until the block after the prompts.
    kmi.guiutil.GUI.info("Fast Unit Setup\n\nThis asks questions to help with fast, basic setup of ROCKTalk\nconfiguration to communicate with a Rock digitizer or PC running Rockhound.\n\nIt will configure addresses, passwords, and settings for typical use.\n\nSpecial configurations or Advanced Features must be configured separately."); 
    int indx = smartsSelection.getSelectedIndex();
    if (!kmi.guiutil.GUI.getYesNo("Do Fast Setup for "+_blrCfg.getCurrentSMARTSName()+"?", "Continue?")) return;
    String str = kmi.guiutil.GUI.getChoice(this, "Select",
                                           "Type of Connection", 
                                           new String[] {"Digitizer", "Rockhound on PC"}, 
                                           "Digitizer");
    if (str == null) return;
    // Starting values used as prompt pre-fills; the Digitizer branch turns SCP on with an empty
    // local path, the PC branch turns SCP and FTP off and asks for a folder.
    String ip = "127.0.0.1";
    String consolePass = "kmi";
    String scpUserName = "root";
    String scpPassword = "kmi";
    boolean scpBasedir = false;
    boolean useScp = false;
    boolean useFtp = false;
    String smartsPath = "";
    if (str.equals("Digitizer")) {
      // Digitizer prompts start from the address already in the field.
      ip = kmi.guiutil.GUI.getString("Digitizer's IP address?", "IP Addr", this.smartsIPAddress.getText());
      if (ip == null) return;
      consolePass = kmi.guiutil.GUI.getString("Console password?", "Password", consolePass);
      if (consolePass == null) return;
      scpUserName = kmi.guiutil.GUI.getString("SCP login user name?", "User name", scpUserName);
      if (scpUserName == null) return;
      scpPassword = kmi.guiutil.GUI.getString("SCP password?", "Password", scpPassword);
      if (scpPassword == null) return;
    scpBasedir = false;
      useScp = true;
      useFtp = false;
      smartsPath = "";
    } else {
      // For a PC, a remote host is accepted only after the user confirms direct file access, since
      // this branch sets a local folder path instead of using SCP/FTP.
      str = kmi.guiutil.GUI.getChoice(this, "Location", 
                                      "Where is Rockhound running?", 
                                      new String[] {"This PC", "Another PC"},
                                      "This PC");
      if (str == null) return;
      if (str.equals("This PC")) {
        ip = "127.0.0.1";
      } else {
        if (!kmi.guiutil.GUI.getYesNo("Do you have direct file access to Rockhound on the remote PC?", "Must have direct access")) return;
        ip = kmi.guiutil.GUI.getString("PC's IP address?", "IP Addr", this.smartsIPAddress.getText());
        if (ip == null) return;
      }
      consolePass = kmi.guiutil.GUI.getString("Console password?", "Password", consolePass);
      if (consolePass == null) return;
      // Login name and SCP/FTP password keep the unit's present values, since neither is used
      // without SCP/FTP.
      scpUserName = smartsFTPName.getText();
      scpPassword = _blrCfg.getFTPPassword(indx);
      scpBasedir = false;
      useScp = false;
      useFtp = false;
      // The chooser starts in the working directory and accepts folders only; cancelling it
      // abandons the whole setup.
      JFileChooser fc = new JFileChooser(".");
      fc.setDialogTitle("File Path to "+_blrCfg.getCurrentSMARTSName()+" (SMARTSDist folder)");
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int i = fc.showOpenDialog(this);
      if (i == JFileChooser.APPROVE_OPTION) {
        smartsPath = fc.getSelectedFile().getAbsolutePath();
      } else {
        return;
      }
    }
    // Set answers:
    this.smartsIPAddress.setText(ip);
    // Passwords go straight into the config for unit indx; the other answers go into the fields,
    // which the call below saves into unit _lastSelection.
    _blrCfg.setConsolePassword(consolePass, indx);
    this.smartsFTPName.setText(scpUserName);
    _blrCfg.setFTPPassword(scpPassword, indx);
    this.smartsFTPBasedir.setSelected(scpBasedir);
    this.useSCP.setSelected(useScp);
    // Ports are reset to the standard SCP and FTP numbers whatever the answers were.
    this.useSCPPort.getTextField().setText("22");
    this.useFTP.setSelected(useFtp);
    this.useFTPPort.getTextField().setText("21");
    this.smartsPath.setText(smartsPath);
    // Forces the guard on so updateSMARTSSpecificInfo stores the answers and reloads the selected
    // unit, which also reapplies setFTPState.
    processSelectChanges = true;
    updateSMARTSSpecificInfo();
  }
  //----------------------------------------------------------------------------
  void smartsAdd_actionPerformed(ActionEvent e) {

    // A new name is compared, ignoring case, with every existing unit name, and a clash shows an
    // error and adds nothing; a null from the prompt also adds nothing.
    int indx = smartsSelection.getSelectedIndex();
    int count = _blrCfg.getSMARTSSelectCount();

    String str = kmi.guiutil.GUI.getString("Name of the new unit", "Add");
    if (str != null) {
      for (int i = 0; i < count; i++) {
        if (str.equalsIgnoreCase(_blrCfg.getSMARTSName(i))) {
          kmi.guiutil.GUI.error("That target name is already in use");
          return;
        }
      }
      // The new unit is created from fixed literal values, so Fast Setup or manual edits are
      // needed before it matches a real device.
      _blrCfg.addSMARTSInfo(str,"127.0.0.1","9900","admin","kmi","","",true,false,false);
      // Selects index count, the slot just past the old last entry: with three units at 0..2 the
      // new one is selected at 3.
      updateSMARTSSelection(count);
      try {
        jbInit(false);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  //----------------------------------------------------------------------------
  void smartsDel_actionPerformed(ActionEvent e) {

    // At least one unit must remain, so a delete with one unit is refused.
    int indx = smartsSelection.getSelectedIndex();
    int count = _blrCfg.getSMARTSSelectCount();

    if (count <= 1) {
      kmi.guiutil.GUI.error("Sorry, you must have at least one unit defined");
      return;
    }

    if (kmi.guiutil.GUI.getYesNo("Are you SURE you want to do this?", "Delete")) {
      _blrCfg.delSMARTSInfo(indx);
      count--;
      // Clamps the selection to the new last index: with three units and index 2 deleted, count
      // becomes 2 and the index becomes 1; deleting index 0 keeps 0, which is now the former unit
      // 1.
      indx = indx >= count ? count-1 : indx;
      updateSMARTSSelection(indx);
      try {
        jbInit(false);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  //----------------------------------------------------------------------------
  void okButton_actionPerformed(ActionEvent e) {

    // Order matters: the shown unit's fields are stored first, then the shared paths, then the
    // whole config is written and the dialog closed.
    SMARTSCfgSupport.setAdvanced(advancedUser.isSelected());
    updateSMARTSSpecificInfo();
    // The console connect path is stored with no restart check.
    _blrCfg.setConsoleConnectPath(consoleConnectPath.getText());
    // A restart notice is due when the OS connect or file transfer path goes from empty or null to
    // set, or from set to empty; replacing one non-empty path with another does not trigger it.
    boolean resetNeeded = false;
    // Each check reads the stored value, so it must run before the matching setter; for example a
    // stored empty OS path and a field holding a path sets resetNeeded.
    if ((_blrCfg.getOSConnectPath() == null || _blrCfg.getOSConnectPath().length() <= 0) && osConnectPath.getText().length() > 0) {
      resetNeeded = true;
    }
    if (_blrCfg.getOSConnectPath() != null && _blrCfg.getOSConnectPath().length() > 0 && osConnectPath.getText().length() <= 0) {
      resetNeeded = true;
    }
    _blrCfg.setOSConnectPath(osConnectPath.getText());
    if ((_blrCfg.getFileXferPath() == null || _blrCfg.getFileXferPath().length() <= 0) && fileXferPath.getText().length() > 0) {
      resetNeeded = true;
    }
    if (_blrCfg.getFileXferPath() != null && _blrCfg.getFileXferPath().length() > 0 && fileXferPath.getText().length() <= 0) {
      resetNeeded = true;
    }
    if (resetNeeded) {
      kmi.guiutil.GUI.info("To complete this change, you must exit and restart ROCKTalk");
    }
    _blrCfg.setFileXferPath(fileXferPath.getText());
    // All changes, including unit switches, adds, deletes and renames made in this session, reach
    // the file here.
    _blrCfg.writeUpdatedConfig();
    this.dispose();
  }

  //----------------------------------------------------------------------------
  void cancelButton_actionPerformed(ActionEvent e) {
    // Only closes the dialog; values already pushed into _blrCfg by unit switches, Add, Delete,
    // Rename or Fast Setup stay in that object, and password and base-directory changes were
    // already written.
    this.dispose();
  }

  //----------------------------------------------------------------------------
  void advancedLevels_actionPerformed(ActionEvent e) {

    // Builds a form description for the parameter editor: params[0] is a title widget and
    // params[1..12] hold one bool widget each, named var0..var11, while pars holds their starting
    // values taken from the matching bits of the current level.
    int i;
    int count = 12;
    Parameters pars = new Parameters();
    Parameters[] params = new Parameters[count+1];

    params[0] = new Parameters();
    params[0].setValue("Type","TitleParamWidget");
    params[0].setValue("Prompt","Advanced Features");

    String[] names = new String[count];
    String[] prompts = new String[count];
    String[] helps = new String[count];
    // advMasks[i] is the level bit controlled by entry i; prompts[i] and helps[i] label it.
    int[] advMasks = new int[count];

    prompts[0] = "Configuration archival";
    advMasks[0] = 0x10000;
    helps[0] = "Allow saving configuration parameters into a file";

    prompts[1] = "Archive as XML";
    advMasks[1] = 0x100000;
    helps[1] = "Configuration archive/dearchive is done as XML rather than as JAR";

    prompts[2] = "SCP/FTP or COPY for config access";
    advMasks[2] = 0x20000;
    helps[2] = "Allow choice of SCP/FTP or local file copy to transmit parameters";

    prompts[3] = "Advanced modules";
    advMasks[3] = 0x40000;
    helps[3] = "Allow access to advanced modules";

    prompts[4] = "Advanced module parameters";
    advMasks[4] = 0x80000;
    helps[4] = "Allow access to advanced parameters of any module";

    prompts[5] = "Save of config to directory";
    advMasks[5] = 0x800;
    helps[5] = "Allow save of config files to a directory";

    prompts[6] = "Editing of debug levels";
    advMasks[6] = 0x1000;
    helps[6] = "Allow editing of module debug levels";
    
    prompts[7] = "Module renaming";
    advMasks[7] = 0x2000;
    helps[7] = "Allow renaming of module names in layout";

    prompts[8] = "Test modules and test parameters";
    advMasks[8] = 0x4000;
    helps[8] = "Allow access to test module and test parameters";
    
    prompts[9] = "Plugin management";
    advMasks[9] = 0x8000;
    helps[9] = "Allow access to plugin management functions";

    prompts[10] = "Subscription editing";
    advMasks[10] = 0x400;
    helps[10] = "Allow subscription editing within layout";

    prompts[11] = "Always display layouts";
    advMasks[11] = 0x1;
    helps[11] = "Always display layout details even if no problems found";

    for (i = 0; i < count; i++) {
      // Each value is stored as the text true or false under the name var followed by the index.
      names[i] = "var"+i;
      if ((SMARTSCfgSupport.getAdvanceLevel() & advMasks[i]) != 0) {
        pars.setValue(names[i],"true");
      } else {
        pars.setValue(names[i],"false");
      }
      params[i+1] = new Parameters();
      params[i+1].setValue("Type","BoolParamWidget");
      params[i+1].setValue("Name",names[i]);
      params[i+1].setValue("ExtName",names[i]);
      params[i+1].setValue("Prompt",prompts[i]);
      params[i+1].setValue("Default","0");
      params[i+1].setValue("Help",helps[i]);
    }

    // A new level is built only when the editor returns true; it starts at zero and ORs in each
    // checked entry's mask, so bits outside the twelve masks are cleared. Example: checking only
    // entries 2 and 11 gives 0x20000 | 0x1 = 0x20001.
    if (Frame1.editParameters("Advanced Levels", pars, params)) {
      int newLevel = 0;
      for (i = 0; i < count; i++) {
        if (pars.getBoolean(names[i],false)) {
          newLevel |= advMasks[i];
        }
      }
      // XOR with the old level marks every bit that changed: old 0x20001 and new 0x1 give 0x20000,
      // which triggers only the re-enter setup notice.
      int change = SMARTSCfgSupport.getAdvanceLevel()^newLevel;
      // archival, advanced modules or test modules changed
      if ((change & 0x10000) != 0 ||
          (change & 0x40000) !=0 || 
          (change & 0x4000) !=0 ) {
        kmi.guiutil.GUI.info("To complete this change, you must exit and restart ROCKTalk");
      }
      if ((change & 0x20000) != 0) {
        kmi.guiutil.GUI.info("To complete this change, you must exit and re-enter ROCKTalk Setup");
      }
      // Stored at once, while the panes that depend on bit 0x20000 keep the layout built from the
      // old value until the dialog is opened again.
      SMARTSCfgSupport.setAdvanceLevel(newLevel);
    }
  }
  //----------------------------------------------------------------------------
  void passwordButton_actionPerformed(ActionEvent e) {

    // The dialog supplies the old and new passwords; when both are null nothing happens, otherwise
    // a null side counts as empty. The stored advanced password must equal the old one, and then
    // the new one is saved and the config written at once.
    ChangePasswordDialog cpwDialog =
        new ChangePasswordDialog(this, "Change Advanced User Password", "ROCKTalk");
    String oldPassword = cpwDialog.getOldPassword();
    String newPassword = cpwDialog.getNewPassword();

    if (oldPassword != null || newPassword != null) {
      if (oldPassword == null) oldPassword = "";
      if (newPassword == null) newPassword = "";
      if (_blrCfg.getPassword().equals(oldPassword)) {
        _blrCfg.setPassword(newPassword);
        _blrCfg.writeUpdatedConfig();
      } else {
        GUI.error("Password invalid");
      }
    }
  }

  //----------------------------------------------------------------------------
  void smartsConsolePassword_actionPerformed(ActionEvent e) {

    // Same rule as passwordButton_actionPerformed, applied to the console password of the config's
    // current unit.
    ChangePasswordDialog cpwDialog =
        new ChangePasswordDialog(this, "Change Console Password", "ROCKTalk");
    String oldPassword = cpwDialog.getOldPassword();
    String newPassword = cpwDialog.getNewPassword();

    if (oldPassword != null || newPassword != null) {
      if (oldPassword == null) oldPassword = "";
      if (newPassword == null) newPassword = "";
      if (_blrCfg.getConsolePassword(_blrCfg.getCurrentSMARTSIndex()).equals(oldPassword)) {
        _blrCfg.setConsolePassword(newPassword, _blrCfg.getCurrentSMARTSIndex());
        _blrCfg.writeUpdatedConfig();
      } else {
        GUI.error("Password invalid");
      }
    }
  }

  //----------------------------------------------------------------------------
  void smartsFTPPassword_actionPerformed(ActionEvent e) {

    // Same rule for the SCP/FTP password of the current unit; Fast Setup can also replace this
    // password without asking for the old one.
    ChangePasswordDialog cpwDialog =
        new ChangePasswordDialog(this, "Change SCP/FTP Password", "ROCKTalk");
    String oldPassword = cpwDialog.getOldPassword();
    String newPassword = cpwDialog.getNewPassword();

    if (oldPassword != null || newPassword != null) {
      if (oldPassword == null) oldPassword = "";
      if (newPassword == null) newPassword = "";
      if (_blrCfg.getFTPPassword(_blrCfg.getCurrentSMARTSIndex()).equals(oldPassword)) {
        _blrCfg.setFTPPassword(newPassword, _blrCfg.getCurrentSMARTSIndex());
        _blrCfg.writeUpdatedConfig();
      } else {
        GUI.error("Password invalid");
      }
    }
  }

  //----------------------------------------------------------------------------
  void smartsFTPBasedir_actionPerformed(ActionEvent e) {
    // Applied to the current unit and written immediately; the checkbox is also saved again by
    // updateSMARTSSpecificInfo on the next unit switch or OK.
    _blrCfg.setFTPBasedir(smartsFTPBasedir.isSelected(), _blrCfg.getCurrentSMARTSIndex());
    _blrCfg.writeUpdatedConfig();
  }

  //----------------------------------------------------------------------------
  void advancedUser_actionPerformed(ActionEvent e) {

    // match is set only when the password check fails: checking the box while a non-empty password
    // is stored prompts for it, and a null or different answer shows an error and unchecks the
    // box. Unchecking, or an empty stored password, needs no prompt.
    boolean match = false;

    if (advancedUser.isSelected()) {
      String str = _blrCfg.getPassword();
      if (str.length() > 0) {
        match = true;
        PasswordDialog pwdDialog = new PasswordDialog(null, "Advanced User password?", "ROCKTalk");
        if (pwdDialog.getPassword() != null && pwdDialog.getPassword().equals(str)) {
          match = false;
        }
        if (match) {
          GUI.error("Password invalid");
          advancedUser.setSelected(false);
        }
      }
    }
    // The level button follows the box; the flag reaches SMARTSCfgSupport only on OK.
    advancedLevels.setEnabled(advancedUser.isSelected());
    // The re-enter notice appears for every change that was not refused.
    if (!match) {
      GUI.info("To complete this change, you must exit and re-enter ROCKTalk Setup");
    }
  }

  //----------------------------------------------------------------------------
  void smartsBrowseButton_actionPerformed(ActionEvent e) {

    // Picking a local folder means direct file access, so SCP and FTP are both cleared and the
    // widget states reapplied; cancelling the chooser changes nothing.
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int i = fc.showOpenDialog(this);
    if (i == JFileChooser.APPROVE_OPTION) {
      smartsPath.setText(fc.getSelectedFile().getAbsolutePath());
      useSCP.setSelected(false);
      useFTP.setSelected(false);
      setFTPState();
    }
  }

  //----------------------------------------------------------------------------
  void consoleConnectBrowseButton_actionPerformed(ActionEvent e) {

    // Utility choosers accept files only and fill the field only on approval; the path is stored
    // into the config on OK.
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int i = fc.showOpenDialog(this);
    if (i == JFileChooser.APPROVE_OPTION) {
      consoleConnectPath.setText(fc.getSelectedFile().getAbsolutePath());
    }
  }

  //----------------------------------------------------------------------------
  void osConnectBrowseButton_actionPerformed(ActionEvent e) {

    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int i = fc.showOpenDialog(this);
    if (i == JFileChooser.APPROVE_OPTION) {
      osConnectPath.setText(fc.getSelectedFile().getAbsolutePath());
    }
  }

  //----------------------------------------------------------------------------
  void fileXferBrowseButton_actionPerformed(ActionEvent e) {

    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int i = fc.showOpenDialog(this);
    if (i == JFileChooser.APPROVE_OPTION) {
      fileXferPath.setText(fc.getSelectedFile().getAbsolutePath());
    }
  }

  //----------------------------------------------------------------------------
  void useFTP_actionPerformed(ActionEvent e) {
    // Both checkboxes call setFTPState, so the both-selected check runs whichever box was clicked.
    setFTPState();
  }

  //----------------------------------------------------------------------------
  void useSCP_actionPerformed(ActionEvent e) {
    setFTPState();
  }

}
//==============================================================================
class SMARTSTalkConfig_cancelButton_actionAdapter implements java.awt.event.ActionListener {
  /**
   * The dialog that receives the forwarded events, set once in the constructor.
   */
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_cancelButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
/**
 * Each adapter below follows the same pattern: it keeps the dialog and forwards actionPerformed to
 * one handler method.
 */
class SMARTSTalkConfig_okButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_okButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.okButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_passwordButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_passwordButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.passwordButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_advancedLevels_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_advancedLevels_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.advancedLevels_actionPerformed(e);
  }
}
class SMARTSTalkConfig_advancedUser_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_advancedUser_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.advancedUser_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsBrowseButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsBrowseButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsBrowseButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_consoleConnectBrowseButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_consoleConnectBrowseButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.consoleConnectBrowseButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_osConnectBrowseButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_osConnectBrowseButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.osConnectBrowseButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_fileXferBrowseButton_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_fileXferBrowseButton_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.fileXferBrowseButton_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsConsolePassword_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsConsolePassword_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsConsolePassword_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsFTPPassword_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsFTPPassword_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsFTPPassword_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsFTPBasedir_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsFTPBasedir_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsFTPBasedir_actionPerformed(e);
  }
}
/**
 * This adapter also fires for changes the code makes to the combo box, which is why
 * updateSMARTSSpecificInfo checks processSelectChanges.
 */
class SMARTSTalkConfig_smartsSelection_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsSelection_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsSelection_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsDel_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsDel_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsDel_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsAdd_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsAdd_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsAdd_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsFast_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsFast_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsFast_actionPerformed(e);
  }
}
class SMARTSTalkConfig_smartsRename_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig adaptee;

  SMARTSTalkConfig_smartsRename_actionAdapter(SMARTSTalkConfig adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.smartsRename_actionPerformed(e);
  }
}
/**
 * Same forwarding pattern, holding the dialog in a field named _adaptee.
 */
class SMARTSTalkConfig_useFTP_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig _adaptee;
  SMARTSTalkConfig_useFTP_actionAdapter(SMARTSTalkConfig adaptee) {
    _adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    _adaptee.useFTP_actionPerformed(e);
  }
}
class SMARTSTalkConfig_useSCP_actionAdapter implements java.awt.event.ActionListener {
  SMARTSTalkConfig _adaptee;
  SMARTSTalkConfig_useSCP_actionAdapter(SMARTSTalkConfig adaptee) {
    _adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    _adaptee.useSCP_actionPerformed(e);
  }
}
