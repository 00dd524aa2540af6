package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.ToolBarToggleButton;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

/**
 * Main frame of the file viewer: menus, toolbar, preference-driven state and window title.
 */
public class FileViewerFrame extends JFrame {

	JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel mainPane = new JPanel();

    JMenuBar jMenuBar = new JMenuBar();
    
    JPanel jToolBarPanel = new JPanel();
    JToolBar toolBar = new JToolBar();
    JPanel utilityPane = new JPanel();

    GridLayout gridLayout1 = new GridLayout();

    ToolBarButton openButton = new ToolBarButton(this, "open.gif");
    ToolBarButton saveAsButton = new ToolBarButton(this, "save.gif");
    ToolBarButton printButton = new ToolBarButton(this, "print.gif");
    ToolBarButton wizardButton = new ToolBarButton(this, "Wizard.gif");
    ToolBarButton headerButton = new ToolBarButton(this, "header.gif");
    ToolBarButton aboutButton = new ToolBarButton(this, "help.gif");
    ToolBarToggleButton gridButton = new ToolBarToggleButton(this, "grid.gif");
    ToolBarToggleButton negDisplayButton = new ToolBarToggleButton(this, "negdisplay.gif");
    ToolBarToggleButton dacModeButton = new ToolBarToggleButton(this, "dac.gif");
    ToolBarToggleButton multiChButton = new ToolBarToggleButton(this, "multich.gif");
    ToolBarButton selectChButton = new ToolBarButton(this, "selectChannel.gif");
    ToolBarToggleButton cursorButton = new ToolBarToggleButton(this, "cursor.gif");
    ToolBarButton reSyncXButton = new ToolBarButton(this, "snap.gif");
    ToolBarButton reSyncYButton = new ToolBarButton(this, "snapy.gif");
    ToolBarButton zoomOutButton = new ToolBarButton(this, "autoscale.gif");

    LabeledChoiceField unitsSelect = new LabeledChoiceField();
    
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Only index 0 is used until the preferences are read. The super font is always 2 points
     * smaller than the title font taken from this table.
     */
    int[] _fontSizes = {12,14,16,18,20,22,24};
    Font titleFont = new Font("Dialog", Font.BOLD, _fontSizes[0]);
    Font superFont = new Font("Dialog", Font.BOLD, _fontSizes[0]-2);

    /**
     * Stays null until a serial number is known, and the title omits the SN part while it is null.
     */
    String _stationSN = null;

    String frameTitle = "File Viewer";

    private JMenu jMenuFile = new JMenu();
    private JMenuItem jMenuFileOpen = new JMenuItem();
    private JMenuItem jMenuFileSaveAs = new JMenuItem();
    private JMenuItem jMenuFilePrint = new JMenuItem();
    private JMenuItem jMenuFileWizard = new JMenuItem();
    private JMenuItem jMenuFileExit = new JMenuItem();
    private JMenu jMenuView = new JMenu();
    private JMenuItem jMenuViewHeader = new JMenuItem();
    private JMenuItem jMenuViewGrid = new JMenuItem();
    private JMenuItem jMenuViewNegDisplay = new JMenuItem();
    private JMenuItem jMenuViewDacMode = new JMenuItem();
    private JMenuItem jMenuViewMultiCh = new JMenuItem();
    private JMenuItem jMenuViewSelectCh = new JMenuItem();
    private JMenuItem jMenuViewCursor = new JMenuItem();
    private JMenuItem jMenuViewReSyncX = new JMenuItem();
    private JMenuItem jMenuViewReSyncY = new JMenuItem();
    private JMenuItem jMenuViewZoomOut = new JMenuItem();
    private JMenu jMenuHelp = new JMenu();
    private JMenuItem jMenuHelpAbout = new JMenuItem();

    /**
     * The stored UNITS preference is a position in this array, not a label, because the labels are
     * translated. Reordering the entries changes the meaning of saved preferences. The default 1
     * selects "Volts".
     */
    String accelerationUnitChoices[] = {Language.translate("Counts"), Language.translate("Volts"), Language.translate("g"), Language.translate("cm/s^2"), Language.translate("gal")};

    private ImageIcon image1;

    /**
     * A null or empty array means no file names appear in the title.
     */
    String[] _dfiles     = null;

    ChannelStorage _channelStorage = null;
    
    //persistant variables for preferences
    ConfigFile _cfg = null;
    ConfigFile _msbCfg = null;
    String _filePath = null;
    int _autoScale = 1;
    int _meanRemoval = 1;
    int _columns = 1;
    int _fontSize = 0;
    int _units = 1;
    /**
     * 1 << 23 = 8388608 counts is the default full-scale ADC value, used when FULLSCALEADC is not
     * stored.
     */
    int _fullScaleADC = 1 << 23;
    int _asciiSampleRate = 200;
    boolean _skipTheTimeChannel = false;
    int _asciiChannelCount = 4;
    double _fullScaleVolts = 2.5; 
    double _sensitivity = 1.25;
    boolean _grid = false;
    boolean _negDisplay = false;
    boolean _dacMode = false;
    boolean _multiCh = true;

    boolean openSuccess = false;

    /**
     * Forwards About events to the frame. The menu item and the toolbar button each get their own
     * adapter instance.
     */
    class FileViewerFrame_about_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_about_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.about_actionPerformed(e);
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
    	
    	// Cleared at the start, so a failure partway through initialization never leaves a stale
    	// success flag.
    	openSuccess = false;
    	
        this.getContentPane().setBackground(SystemColor.control);
        // The title is computed from whatever _dfiles, _channelStorage and _stationSN hold at this
        // point. It is computed again only when this method is called again.
        determineApplicationTitle();
        utilityPane.setLayout(borderLayout3);
        mainPane.setLayout(borderLayout2);
        innerPane.setLayout(borderLayout1);
        // A 1 x 1 grid with 5 pixel gaps, so the parameters pane holds a single cell.
        parametersPane.setLayout(gridLayout1);
        // Rows and columns are set after setLayout. GridLayout reads them at layout time, so the
        // order does not matter here.
        gridLayout1.setColumns(1);
        gridLayout1.setRows(1);
        gridLayout1.setVgap(5);
        gridLayout1.setHgap(5);

        image1 = loadImage("kmilogo.gif");
        
        // A failure to set the window icon is reported and initialization carries on. The frame
        // then keeps the default icon.
        try {
            setIconImage(image1.getImage());
        }
        catch (Exception e) {
            GUI.error("Unable to access kmilogo.gif");
        }
        jMenuFile.setMnemonic('F');
        jMenuFile.setText(Language.translate("File"));
        jMenuFileOpen.setMnemonic('O');
        jMenuFileOpen.setText(Language.translate("Open"));
        jMenuFileOpen
                .addActionListener(new FileViewerFrame_open_actionAdapter(this));
        jMenuFileSaveAs.setMnemonic('S');
        jMenuFileSaveAs.setText(Language.translate("Save As"));
        jMenuFileSaveAs
                .addActionListener(new FileViewerFrame_saveAs_actionAdapter(this));
        jMenuFilePrint.setMnemonic('P');
        jMenuFilePrint.setText(Language.translate("Print"));
        jMenuFilePrint
                .addActionListener(new FileViewerFrame_print_actionAdapter(this));
        jMenuFileWizard.setMnemonic('W');
        jMenuFileWizard.setText(Language.translate("Setup"));
        jMenuFileWizard
        		.addActionListener(new FileViewerFrame_wizard_actionAdapter(this));
        jMenuFileExit.setMnemonic('X');
        jMenuFileExit.setText(Language.translate("Exit"));
        jMenuFileExit
                .addActionListener(new FileViewerFrame_fileExit_actionAdapter(this));
        jMenuView.setMnemonic('V');
        jMenuView.setText(Language.translate("View"));
        jMenuViewHeader.setMnemonic('H');
        jMenuViewHeader.setText(Language.translate("Header display"));
        jMenuViewHeader
                .addActionListener(new FileViewerFrame_header_actionAdapter(this));
        jMenuViewGrid.setMnemonic('G');
        jMenuViewGrid.setText(Language.translate("Grid mode"));
        jMenuViewGrid
                .addActionListener(new FileViewerFrame_gridMenu_actionAdapter(this));
        jMenuViewNegDisplay.setMnemonic('N');
        jMenuViewNegDisplay.setText(Language.translate("Negative display"));
        jMenuViewNegDisplay
                .addActionListener(new FileViewerFrame_negDisplayMenu_actionAdapter(this));
        jMenuViewDacMode.setMnemonic('D');
        jMenuViewDacMode.setText(Language.translate("DAC mode"));
        jMenuViewDacMode
                .addActionListener(new FileViewerFrame_dacModeMenu_actionAdapter(this));
        jMenuViewMultiCh.setMnemonic('M');
        jMenuViewMultiCh.setText(Language.translate("Multichannel mode"));
        jMenuViewMultiCh
                .addActionListener(new FileViewerFrame_multiChMenu_actionAdapter(this));
        jMenuViewSelectCh.setMnemonic('L');
        jMenuViewSelectCh.setText(Language.translate("Select channel(s)"));
        jMenuViewSelectCh
                .addActionListener(new FileViewerFrame_selectChMenu_actionAdapter(this));
        jMenuViewCursor.setMnemonic('C');
        jMenuViewCursor.setText(Language.translate("Cursor"));
        jMenuViewCursor
                .addActionListener(new FileViewerFrame_cursorMenu_actionAdapter(this));
        jMenuViewReSyncX.setMnemonic('X');
        jMenuViewReSyncX.setText(Language.translate("Re-Sync X axes"));
        jMenuViewReSyncX
                .addActionListener(new FileViewerFrame_reSyncX_actionAdapter(this));
        jMenuViewReSyncY.setMnemonic('Y');
        jMenuViewReSyncY.setText(Language.translate("Re-Sync Y axes"));
        jMenuViewReSyncY
                .addActionListener(new FileViewerFrame_reSyncY_actionAdapter(this));
        jMenuViewZoomOut.setMnemonic('Z');
        jMenuViewZoomOut.setText(Language.translate("Zoom out"));
        jMenuViewZoomOut
                .addActionListener(new FileViewerFrame_zoomOut_actionAdapter(this));
        jMenuHelp.setMnemonic('H');
        jMenuHelp.setText(Language.translate("Help"));
        jMenuHelpAbout.setMnemonic('A');
        jMenuHelpAbout.setText(Language.translate("About"));
        jMenuHelpAbout
                .addActionListener(new FileViewerFrame_about_actionAdapter(this));
        
        // read in preferences, if available
        _cfg = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"viewerpreferences.cfg");

        // A missing preferences file is expected. Only FileNotFoundException is absorbed here, and
        // the defaults below then apply.
        try {
			_cfg.read();
		} catch (FileNotFoundException e) {
			// Perfectly normal to not find a preferences file, just means we start with defaults
		}

		String msbCfgPath = System.getProperty("user.home")+File.separatorChar+"oasisviewerpreferences.cfg";
		// The second preferences file is only read when it already exists. Otherwise _msbCfg stays
		// null, so any use of it must check for null.
		if ((new File(msbCfgPath) ).exists()) {
			_msbCfg = new ConfigFile(msbCfgPath);
	        try {
				_msbCfg.read();
			} catch (FileNotFoundException e) {
				// Perfectly normal to not find a preferences file,
				//just means we start with defaults
			}			
		}
        //end of oasis/normal checks
        
        _filePath = _cfg.getValue("PATH", System.getProperty("user.home"));
        _autoScale = _cfg.getInt("AUTOSCALE", 1);
        _fontSize = _cfg.getInt("FONTSIZE", 0);
        _meanRemoval = _cfg.getInt("MEANREMOVE", 1);
        _grid = _cfg.getBoolean("GRID", false);
        _negDisplay = _cfg.getBoolean("NEGDISPLAY", false);
        _dacMode = _cfg.getBoolean("DACMODE", false);
        _multiCh = _cfg.getBoolean("MULTICH", true);
        _columns = _cfg.getInt("COLUMNS", 1);
        _units = _cfg.getInt("UNITS", 1);
        // Read as an int, so a stored full scale must fit in 32 bits. The default is 2^23 counts.
        _fullScaleADC = _cfg.getInt("FULLSCALEADC", (1 << 23));
        _fullScaleVolts = _cfg.getDouble("FULLSCALEVOLTS", 2.5);
        _sensitivity = _cfg.getDouble("SENSITIVITY", 1.25);
        _asciiSampleRate = _cfg.getInt("ASCIISAMPLERATE", 200);
        _skipTheTimeChannel = _cfg.getBoolean("ASCIISKIPTIMECHANNEL", false);
        _asciiChannelCount = _cfg.getInt("ASCIICHANNELCOUNT", 4);

        // FONTSIZE from the preferences is used as an index into _fontSizes, so it must be 0 to 6.
        // Any other stored value throws ArrayIndexOutOfBoundsException out of jbInit. For example,
        // index 0 gives a 12 pt title font and a 10 pt super font, and index 6 gives 24 and 22.
        titleFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]);
        superFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]-2);

        openButton.addActionListener(new FileViewerFrame_open_actionAdapter(this));
        openButton.setToolTipText(Language.translate("Open"));
        saveAsButton.addActionListener(new FileViewerFrame_saveAs_actionAdapter(this));
        saveAsButton.setToolTipText(Language.translate("Save As"));
        printButton.addActionListener(new FileViewerFrame_print_actionAdapter(this));
        printButton.setToolTipText(Language.translate("Print"));
        wizardButton.addActionListener(new FileViewerFrame_wizard_actionAdapter(this));
        wizardButton.setToolTipText(Language.translate("Setup"));
        // This replaces the instance created at field initialization. It has to happen before the
        // listener is attached and before toolBar.add(unitsSelect), or the discarded instance
        // would be the one wired up and shown.
        unitsSelect = new LabeledChoiceField(Language.translate("Units:"), accelerationUnitChoices, false, null, false);
		// Only the inner combo box gets the units listener. A wrapper-level listener would not see
		// selection changes.
		unitsSelect.getComboBox().addActionListener(new FileViewerFrame_units_actionAdapter(this));
		unitsSelect.setToolTipText(Language.translate("Display units"));
        // The combo listener is attached first, and JComboBox fires an action event on
        // setSelectedIndex, so the units handler runs here during initialization. UNITS must be 0
        // to 4 to match accelerationUnitChoices, or setSelectedIndex throws
        // IllegalArgumentException.
        unitsSelect.getComboBox().setSelectedIndex(_units);
        headerButton.addActionListener(new FileViewerFrame_header_actionAdapter(this));
        headerButton.setToolTipText(Language.translate("Header display"));
        gridButton.addActionListener(new FileViewerFrame_grid_actionAdapter(this));
        gridButton.setToolTipText(Language.translate("Grid mode"));
        gridButton.setSelected(_grid);
        negDisplayButton.addActionListener(new FileViewerFrame_negDisplay_actionAdapter(this));
        negDisplayButton.setToolTipText(Language.translate("Negative display"));
        negDisplayButton.setSelected(_negDisplay);
        dacModeButton.addActionListener(new FileViewerFrame_dacMode_actionAdapter(this));
        dacModeButton.setToolTipText(Language.translate("DAC mode"));
        dacModeButton.setSelected(_dacMode);
        multiChButton.addActionListener(new FileViewerFrame_multiCh_actionAdapter(this));
        multiChButton.setToolTipText(Language.translate("Multichannel mode"));
        multiChButton.setSelected(_multiCh);
        selectChButton.addActionListener(new FileViewerFrame_selectCh_actionAdapter(this));
        selectChButton.setToolTipText(Language.translate("Select channel(s)"));
        cursorButton.addActionListener(new FileViewerFrame_cursor_actionAdapter(this));
        cursorButton.setToolTipText(Language.translate("Cursor"));
        zoomOutButton.addActionListener(new FileViewerFrame_zoomOut_actionAdapter(this));
        zoomOutButton.setToolTipText(Language.translate("Zoom out"));
        reSyncXButton.addActionListener(new FileViewerFrame_reSyncX_actionAdapter(this));
        reSyncXButton.setToolTipText(Language.translate("Re-Sync X axes"));
        reSyncYButton.addActionListener(new FileViewerFrame_reSyncY_actionAdapter(this));
        reSyncYButton.setToolTipText(Language.translate("Re-Sync Y axes"));
        aboutButton.addActionListener(new FileViewerFrame_about_actionAdapter(this));
        aboutButton.setToolTipText(Language.translate("Help"));

        //Assembles GUI components
        this.getContentPane().setLayout(borderLayout4);
        this.getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(utilityPane, BorderLayout.NORTH);
        innerPane.add(parametersPane, BorderLayout.CENTER);
        // The left-aligned FlowLayout keeps the toolbar at its preferred size at the west edge,
        // instead of letting it stretch.
        jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        jToolBarPanel.add(toolBar);
        utilityPane.add(jToolBarPanel, BorderLayout.WEST);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        jMenuFile.add(jMenuFileOpen);
        jMenuFile.add(jMenuFileSaveAs);
        jMenuFile.add(jMenuFilePrint);
        jMenuFile.add(jMenuFileWizard);
        jMenuFile.add(jMenuFileExit);
        jMenuBar.add(jMenuFile);
        jMenuView.add(jMenuViewHeader);
        jMenuView.add(jMenuViewGrid);
        jMenuView.add(jMenuViewNegDisplay);
        jMenuView.add(jMenuViewDacMode);
        jMenuView.add(jMenuViewMultiCh);
        jMenuView.add(jMenuViewSelectCh);
        jMenuView.add(jMenuViewCursor);
        jMenuView.add(jMenuViewReSyncX);
        jMenuView.add(jMenuViewReSyncY);
        jMenuView.add(jMenuViewZoomOut);
        jMenuBar.add(jMenuView);
        jMenuHelp.add(jMenuHelpAbout);
        jMenuBar.add(jMenuHelp);
        this.setJMenuBar(jMenuBar);
        
        //Tool bar buttons
        toolBar.add(openButton);
        // Each toolbar component gets its own keyboard handler instance, built with this frame
        // passed twice.
        openButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(saveAsButton);
        saveAsButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(printButton);
        printButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        // The separators split the toolbar into file actions, setup, view toggles and help, each
        // 10 x 20 pixels.
        toolBar.addSeparator(new Dimension(10,20));
        toolBar.add(wizardButton);
        wizardButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.addSeparator(new Dimension(10,20));
        toolBar.add(headerButton);
        headerButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(gridButton);
        gridButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(negDisplayButton);
        negDisplayButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(dacModeButton);
        dacModeButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(multiChButton);
        multiChButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(selectChButton);
        selectChButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(unitsSelect);
        unitsSelect.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(cursorButton);
        cursorButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(reSyncXButton);
        reSyncXButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(reSyncYButton);
        reSyncYButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(zoomOutButton);
        zoomOutButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.addSeparator(new Dimension(10,20));
        toolBar.add(aboutButton);
        aboutButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        
        // load and display the data right away
        loadAndDisplayData();
    }

    /**
     * Builds the window title from the file list, the first channel's start time and the station
     * serial number, then applies it with setTitle.
     */
    void determineApplicationTitle() {
        // A null or empty _dfiles falls through to the plain title. One file appends its name, and
        // several files name only the first.
        if (_dfiles != null && _dfiles.length > 0) {
            if (_dfiles.length == 1) {
                frameTitle = Language.translate("File Viewer")
                        + " - " + _dfiles[0];
            } else {
                frameTitle = Language.translate("File Viewer - Multiple files, starting with")
                        + " " + _dfiles[0];
            }
        } else {
            frameTitle = Language.translate("File Viewer");
        }

        // The start time is appended only when storage exists and holds at least one channel,
        // because it is read from channel 0. For example, one file "a.evt" with channels and
        // serial "123" gives "File Viewer - a.evt - <start time> (SN 123)".
        if (_channelStorage != null && _channelStorage.getChannels() > 0) {
            frameTitle = frameTitle + " - "
                    + convertTime(_channelStorage.getIndividualStartTime(0), false);
        }

        // A null serial number leaves the title without the SN suffix.
        if (_stationSN != null) {
            frameTitle = frameTitle + " (SN " + _stationSN + ")";
        }
        setTitle(frameTitle);
    }

}
