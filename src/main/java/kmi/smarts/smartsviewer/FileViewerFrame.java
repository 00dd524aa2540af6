/*
 * Swing window that loads one or more recorder data files, converts their samples to millivolts
 * and plots each channel in its own KGraphicPanel. It shows either all selected channels in a grid
 * or one channel at a time. Opening a file runs verifyFileTypes, which picks a format index from
 * the file extension or by probing the content with holder classes in turn. loadFileData then
 * calls one loader per format, and each loader fills the shared ChannelStorage with samples, bit
 * weights, titles and a text header. loadAndDisplayData builds one panel per channel,
 * setInitialDisplayLimits picks the axis limits, and rePaintAll sets titles, unit scaling and
 * which panels sit in the layout. Display options are fields that toolbar buttons and menu items
 * toggle and that are kept in a ConfigFile in the home directory; most handlers return early until
 * openSuccess is true.
 */
package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.SortedStringListModel;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.ToolBarToggleButton;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import kmi.guiutil.GUI;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import javax.swing.BorderFactory;
import kmi.seismic.COSMOSDataHolder;
import kmi.seismic.MSMDataHolder;
import kmi.seismic.MatLabDataHolder;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.seismic.SACChannelHolder;
import kmi.seismic.SEISANDataHolder;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import java.io.BufferedReader;
import java.io.FileReader;
import kmi.altus.GenericEvent;
import kmi.tools.Misc;
import kmi.tools.UserMsg;
import kmi.tools.GMTCalendar;
import kmi.seismic.MatLabL5DataHolder;
import java.awt.Cursor;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.JFileChooser;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.ScrollMessageDialog;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.LocalCalendar;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import kmi.tools.StringCallback;

/**
 * Viewer state lives in package-private fields that the dialogs built with this frame share. After
 * FileViewerSensitivityDlg or FileViewerASCIIDlg closes, the loaders read _fullScaleADC,
 * _fullScaleVolts, _sensitivity and the ASCII settings back from these fields. The fields
 * therefore carry dialog results as well as preferences.
 */
public class FileViewerFrame extends JFrame 
{
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel oneChanPane = new JPanel();
    /**
     * Only one of singleChanPane and multiChanPane sits in parametersPane at a time. rePaintAll
     * removes both and adds back the one that matches _multiCh, and print_actionPerformed prints
     * whichever one that is.
     */
    KPrintPanel singleChanPane = new KPrintPanel();
    KPrintPanel multiChanPane = new KPrintPanel();
    JPanel mainPane = new JPanel();
    JMenuBar jMenuBar = new JMenuBar();
    JPanel jToolBarPanel = new JPanel();
    JToolBar toolBar = new JToolBar();
    JPanel utilityPane = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    ToolBarButton openButton = new ToolBarButton(this,"open.gif");
    ToolBarButton saveAsButton = new ToolBarButton(this,"save.gif");
    ToolBarButton printButton = new ToolBarButton(this,"print.gif");
    ToolBarButton wizardButton = new ToolBarButton(this,"Wizard.gif");
    ToolBarButton headerButton = new ToolBarButton(this,"header.gif");
    ToolBarButton aboutButton = new ToolBarButton(this,"help.gif");
    ToolBarToggleButton gridButton = new ToolBarToggleButton(this,"grid.gif");
    ToolBarToggleButton negDisplayButton = new ToolBarToggleButton(this,"negdisplay.gif");
    ToolBarToggleButton dacModeButton = new ToolBarToggleButton(this,"dac.gif");
    ToolBarToggleButton multiChButton = new ToolBarToggleButton(this,"multich.gif");
    ToolBarButton selectChButton = new ToolBarButton(this,"selectChannel.gif");
    ToolBarToggleButton cursorButton = new ToolBarToggleButton(this,"cursor.gif");
    ToolBarButton reSyncXButton = new ToolBarButton(this,"snap.gif");
    ToolBarButton reSyncYButton = new ToolBarButton(this,"snapy.gif");
    ToolBarButton zoomOutButton = new ToolBarButton(this,"autoscale.gif");
    LabeledChoiceField unitsSelect = new LabeledChoiceField();
    SortedStringListModel _listModel = new SortedStringListModel(false);
    JList fileList = new JList(_listModel);
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Channel IDs listed under Velocity, Displacement and Drift in the second preferences file.
     * loadAndDisplayData rebuilds all three lists on each load, and any channel found in none of
     * them is typed as acceleration.
     */
    Vector velocities = new Vector();
    Vector displacements = new Vector();
    Vector drifts = new Vector();
    /**
     * Point sizes chosen by _fontSize, which must stay within 0..6. The title font uses the chosen
     * size and the superscript font two points less; index 2 gives 16 and 14.
     */
    int[] _fontSizes = {12,14,16,18,20,22,24};
    /**
     * Built from the first size because _fontSize is not known yet; jbInit rebuilds both fonts
     * once the preferences are read.
     */
    Font titleFont = new java.awt.Font("Dialog", 1, _fontSizes[0]);
    Font superFont = new java.awt.Font("Dialog", 1, _fontSizes[0] - 2);
    /**
     * Serial number appended to the window title as "(SN ...)". loadSACData and buildEvtHeader set
     * it, and each Open clears it so a file without one does not show an old number.
     */
    String _stationSN = null;
    /**
     * While this is true, rePaintAll puts the channel ID in each panel's left title instead of the
     * unit and drops the top title, so the printed page carries short labels.
     */
    boolean _isPrinting = false;
    String frameTitle = "File Viewer";
    /**
     * Bit i selects channel i for the multichannel view. The value -1 has all 32 bits set, so
     * every channel up to the 32nd is shown. selectCh_actionPerformed rebuilds the bitmap, and
     * loadAndDisplayData sets it back to -1 after each successful load.
     */
    int _multiChBitmap = -1; // initially, present all availble channels

    /**
     * Created on each setVisible(true) and saved by closeDown, so the window reopens at its last
     * position and size.
     */
    private WinMetricsMgr _wmm = null;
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
     * All four unit label arrays are indexed by _units, whose order (0 Counts, 1 Volts, 2 g, 3
     * cm/s^2, 4 gal) matches the switch in rePaintAll and scaleAndLabel. Each array must keep five
     * entries so that one index works for every channel type. This array also fills the toolbar's
     * units combo box.
     */
    String accelerationUnitChoices[] = {
	Language.translate("Counts"),
	Language.translate("Volts"),
	Language.translate("g"),
	Language.translate("cm/s^2"),
	Language.translate("gal")};
    /**
     * Indices 2 to 4 all read cm/s. For these indices rePaintAll also gives non-acceleration
     * channels one shared factor.
     */
    String velocityUnitChoices[] = {
	Language.translate("Counts"),
	Language.translate("Volts"),
	Language.translate("cm/s"),
	Language.translate("cm/s"),
	Language.translate("cm/s")};
    String displacementUnitChoices[] = {
	Language.translate("Counts"),
	Language.translate("Volts"),
	Language.translate("cm"),
	Language.translate("cm"),
	Language.translate("cm")};
    String driftUnitChoices[] = {
	Language.translate("Counts"),
	Language.translate("Volts"),
	Language.translate("cm"),
	Language.translate("cm"),
	Language.translate("cm")};
    private ImageIcon image1;
    private boolean _packed = false;
    /**
     * Names shown in the title and in error messages; entry i matches entry i of _tfiles.
     */
    String _dfiles[] = null;
    /**
     * Paths that are actually read, copied by Save As and, when temporary, deleted on close.
     */
    String _tfiles[] = null;
    /**
     * The position of a matching extension becomes _fileTypeIndex, so this order must match
     * EVT_INDEX..COSMOS_INDEX (0 to 5) and the literal indices that loadFileData dispatches on.
     * Extensions are compared in lower case, and open_actionPerformed makes one file filter per
     * entry.
     */
    String supportedExtensions[] = 
	{".evt",            // Raw EVT file
	 ".trg",            // Raw TRG file
	 ".txt",            // ASCII format, plain text
	 ".asc",            // ASCii format, special
	 ".mat",			// .mat binary file
	 ".v0"				// Cosmos data file
    };
    /**
     * Indices 6 to 10 have no extension. verifyFileTypes reaches them only by probing the file
     * content, and it writes the same numbers as literals.
     */
    private final static int EVT_INDEX = 0;
    private final static int TRG_INDEX = 1;
    private final static int ASCII1_INDEX = 2;
    private final static int ASCII2_INDEX = 3;
    private final static int MAT_INDEX = 4;
    private final static int COSMOS_INDEX = 5;
    private final static int MSEED_INDEX = 6;
    private final static int SAC_INDEX = 7;
    private final static int SEISAN_INDEX = 8;
    private final static int ML_INDEX = 9;
    private final static int MSM_INDEX = 10;
    /**
     * Type strings for which several files may be opened together, each file then giving one
     * channel. verifyFileTypes compares them with the detected type: "MSEED" and "SAC" come from
     * content probing, ".v0" from the extension.
     */
    String multiFileExtensions[] = {
		"MSEED",
        "SAC",
        ".v0"
    };
    /**
     * -1 after a failed type check or before any check; otherwise the index that loadFileData
     * dispatches on.
     */
    int _fileTypeIndex = -1;

    /**
     * loadFileData replaces this with a fresh instance on every call. The loaders fill it, and the
     * panels, titles, header dialog and key calculations read from it.
     */
    ChannelStorage _channelStorage = null;
    /**
     * One panel per stored channel, created in loadAndDisplayData at the same index as its storage
     * channel.
     */
    KGraphicPanel _kPanels[] = null;
    /**
     * Main preferences file in the home directory. Display toggles, paths and per-channel bit
     * weights written here are read back on the next start.
     */
    ConfigFile _cfg = null;
    /**
     * Optional second preferences file, read only when it exists. It supplies the channel-type
     * lists and is passed to the setup dialog.
     */
    ConfigFile _msbCfg = null;
    String _filePath = null;
    /**
     * 0 sets fixed limits from full scale, 1 sets one common peak range for all channels, 2
     * auto-scales each channel (see setInitialDisplayLimits).
     */
    int _autoScale = 1;
    /**
     * 1 subtracts each channel's mean before display; 0 shows the data as stored.
     */
    int _meanRemoval = 1;
    /**
     * Grid columns of the multichannel view; rows are the selected channel count divided by this,
     * rounded up.
     */
    int _columns = 1;
    /**
     * Index into _fontSizes.
     */
    int _fontSize = 0;
    /**
     * Index into the unit label arrays and into the scaling switch of rePaintAll.
     */
    int _units = 1;
    /**
     * Default full-scale count, 2^23. With the 2.5 V default below, one count is 1000 * 2.5 /
     * 8388608, about 0.000298 mV.
     */
    int _fullScaleADC = 8388608;
    /**
     * ASCII import settings, edited in FileViewerASCIIDlg and saved to the preferences. The sample
     * rate also sets the minimum number of data lines: one second's worth.
     */
    int _asciiSampleRate = 200;
    boolean _skipTheTimeChannel = false;
    int _asciiChannelCount = 4;
    /**
     * Working bit-weight fields. Each loader that asks the user fills them from the per-channel
     * preference keys before the dialog, then copies them into storage.
     */
    double _fullScaleVolts = 2.5;
    /**
     * Volts per g, used to turn millivolts into g, cm/s^2 and gal: 1250 mV at 1.25 V/g reads as 1
     * g.
     */
    double _sensitivity = 1.25; // Volts/g
    boolean _grid = false;
    boolean _negDisplay = false;
    boolean _dacMode = false;
    boolean _multiCh = true;
    boolean _cursor = false;
    /**
     * Once a sensitivity dialog reports that all channels are the same, later channels of the same
     * load skip the dialog and reuse the three current bit-weight fields.
     */
    boolean _allChannelsAreTheSame = false;
    /**
     * Channel shown in single-channel view; the page keys move it within 0 to channels - 1.
     */
    int _channelIndex = 0; // for single channel display
    Color _legendColor = Color.black;
    /**
     * True only once the last load has built panels for its channels. Most handlers return early
     * while it is false, because _kPanels may not match the storage.
     */
    boolean openSuccess = false;
    /**
     * When true, closeDown ends the JVM instead of only disposing of the frame.
     */
    private boolean _sysExitEnabled = false;
    /**
     * When true, closeDown deletes every file in _tfiles. Open sets it to false because files
     * picked there belong to the user.
     */
    private boolean _filesAreTemporary = true;
    /**
     * RECORDSTART text of the first COSMOSDataHolder file; every later file must carry exactly the
     * same string or loading stops.
     */
    private String _commonTimeString = null;
    /**
     * Reference to this frame used inside the header thread's Runnable and in channel selection.
     */
    private FileViewerFrame _thisFrame;

    /**
     * dfiles are the names shown in the title and in errors; tfiles are the paths that are read.
     * Both must be set before jbInit, because jbInit loads the data at once. An exception from
     * jbInit is only printed, and the frame is packed anyway.
     */
    public FileViewerFrame(String[] dfiles, String[] tfiles) 
    {
	_dfiles = dfiles;
        _tfiles = tfiles;
        try 
	{
            jbInit();
        }
        catch(Exception e) 
	{
            e.printStackTrace();
        }
        pack();
	_thisFrame = this;
    }

    /**
     * With no files the type check passes and loading yields zero channels, so the frame opens
     * empty with openSuccess true.
     */
    public FileViewerFrame() 
    {
        try 
	{
            jbInit();
        }
        catch(Exception e) 
	{
            e.printStackTrace();
        }
        pack();
	_thisFrame = this;
    }

    /**
     * Lets the creator check whether the constructor's data load succeeded before showing the
     * frame.
     */
    public boolean openSuccess()
    {
	return openSuccess;
    }

    /**
     * For standalone use: closeDown then calls System.exit(0) after saving geometry and removing
     * temporary files.
     */
    public void setSysExitEnabled(boolean enabled)
    {
	_sysExitEnabled = enabled;
    }

    /**
     * Callers that pass in files they own should set this to false, otherwise closeDown deletes
     * them.
     */
    public void filesAreTemporary(boolean temporary)
    {
	_filesAreTemporary = temporary;
    }

    /**
     * Each show creates a new WinMetricsMgr that restores geometry from FileViewerWinMetrics.cfg
     * in the home directory. The default is half the screen width plus 40 pixels by half the
     * screen height, e.g. 1000 by 540 on a 1920 by 1080 screen.
     */
    public void setVisible(boolean vis)
    {
	if(vis)
	{
	    String winMetricsFilePath = System.getProperty("user.home") +
		File.separatorChar +
		"FileViewerWinMetrics.cfg";
	    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	    _wmm = new WinMetricsMgr(this, 
				     new Dimension((d.width/2) + 40, 
						   d.height/2), 
				     winMetricsFilePath);
	    _wmm.setXYWH();
	}
	// Called after setXYWH so the frame first appears at the restored position.
	super.setVisible(vis);
    }


/**
 * Main frame of the file viewer: menus, toolbar, preference-driven state and window title.
 */

    class FileViewerFrame_about_actionAdapter implements java.awt.event.ActionListener {
        /**
         * Forwards the About event to about_actionPerformed. The other adapter classes further
         * down follow the same pattern.
         */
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
    	
    	// Builds the menus, reads the preferences, wires up the toolbar and then loads the data,
    	// in that order. loadAndDisplayData depends on preference fields such as _columns, _grid
    	// and _autoScale, and on the toolbar units selector, which loadMSMData changes.
    	openSuccess = false;
    	
        this.getContentPane().setBackground(SystemColor.control);
        // Runs before any load, so _channelStorage is still null and the title holds only file
        // names. open_actionPerformed calls it again after a successful load to add the start
        // time.
        determineApplicationTitle();
        utilityPane.setLayout(borderLayout3);
        mainPane.setLayout(borderLayout2);
        innerPane.setLayout(borderLayout1);
        parametersPane.setLayout(gridLayout1);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(1);
        gridLayout1.setVgap(5);
        gridLayout1.setHgap(5);

        // loadImage returns null when the resource is missing. The exception getImage then throws
        // is caught below and reported, and initialization goes on.
        image1 = loadImage("kmilogo.gif");
        
        try {
            setIconImage(image1.getImage());
        }
        catch (Exception e) {
            GUI.error("Unable to access kmilogo.gif");
        }
        // Each menu item and its toolbar twin get separate adapters. Toggle items use the *Menu
        // adapters, which pass true so the handler inverts the button state instead of reading it.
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
        // The View menu offers the same actions as the display buttons on the toolbar, each
        // through its own adapter.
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

        // The ConfigFile still works when its file is missing; every getter below then returns the
        // default it is given.
        try {
			_cfg.read();
		} catch (FileNotFoundException e) {
			// Perfectly normal to not find a preferences file, just means we start with defaults
		}

		// The second preferences file is optional. When it is absent, _msbCfg stays null,
		// loadAndDisplayData types every channel as acceleration, and the setup dialog receives
		// null.
		String msbCfgPath = System.getProperty("user.home")+File.separatorChar+"oasisviewerpreferences.cfg";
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
        // Each preference has a default for a missing key. Booleans are stored as "true"/"false"
        // text by the toggle handlers further down.
        _autoScale = _cfg.getInt("AUTOSCALE", 1);
        _fontSize = _cfg.getInt("FONTSIZE", 0);
        _meanRemoval = _cfg.getInt("MEANREMOVE", 1);
        _grid = _cfg.getBoolean("GRID", false);
        _negDisplay = _cfg.getBoolean("NEGDISPLAY", false);
        _dacMode = _cfg.getBoolean("DACMODE", false);
        _multiCh = _cfg.getBoolean("MULTICH", true);
        _columns = _cfg.getInt("COLUMNS", 1);
        _units = _cfg.getInt("UNITS", 1);
        // 1 << 23 is 8388608, the same default as the field initializer.
        _fullScaleADC = _cfg.getInt("FULLSCALEADC", (1 << 23));
        _fullScaleVolts = _cfg.getDouble("FULLSCALEVOLTS", 2.5);
        _sensitivity = _cfg.getDouble("SENSITIVITY", 1.25);
        _asciiSampleRate = _cfg.getInt("ASCIISAMPLERATE", 200);
        _skipTheTimeChannel = _cfg.getBoolean("ASCIISKIPTIMECHANNEL", false);
        _asciiChannelCount = _cfg.getInt("ASCIICHANNELCOUNT", 4);

        // Rebuilt here because the field initializers ran before _fontSize was read.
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
        // Replaces the combo box made by the field initializer, so only this one is in the
        // toolbar. Its items are the acceleration labels, and the listener has to go on this
        // instance.
        unitsSelect = new LabeledChoiceField(Language.translate("Units:"), accelerationUnitChoices, false, null, false);
		unitsSelect.getComboBox().addActionListener(new FileViewerFrame_units_actionAdapter(this));
		unitsSelect.setToolTipText(Language.translate("Display units"));
        // _units from the preferences must be 0..4 to pick a valid item.
        unitsSelect.getComboBox().setSelectedIndex(_units);
        headerButton.addActionListener(new FileViewerFrame_header_actionAdapter(this));
        headerButton.setToolTipText(Language.translate("Header display"));
        gridButton.addActionListener(new FileViewerFrame_grid_actionAdapter(this));
        gridButton.setToolTipText(Language.translate("Grid mode"));
        // The toggle buttons start in the state read from the preferences, so the first click
        // flips the stored value.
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
        // innerPane holds the toolbar row at the top, the channel display area (parametersPane) in
        // the centre and mainPane below.
        this.getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(utilityPane, BorderLayout.NORTH);
        innerPane.add(parametersPane, BorderLayout.CENTER);
        // The left-aligned FlowLayout keeps the toolbar at its natural width instead of stretching
        // it.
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
        // Every toolbar component gets its own key handler, so the page and calculation keys reach
        // the single-channel view while the toolbar has focus.
        openButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(saveAsButton);
        saveAsButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        toolBar.add(printButton);
        printButton.addKeyListener(new ToolBarKeyboardInputHandler(this, this));
        // Separators group file actions, setup, display controls and help.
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
     * Builds the title from the display names, then adds channel 0's start time in GMT when data
     * is loaded and the serial number when known. Two files a and b with serial 1234 give "File
     * Viewer - Multiple files, starting with a - <start> (SN 1234)", with the fixed parts
     * translated.
     */
    void determineApplicationTitle() {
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

        // Channel 0's start time stands for all channels; a zero time prints as "none" through
        // convertTime.
        if (_channelStorage != null && _channelStorage.getChannels() > 0) {
            frameTitle = frameTitle + " - "
                    + convertTime(_channelStorage.getIndividualStartTime(0), false);
        }

        if (_stationSN != null) {
            frameTitle = frameTitle + " (SN " + _stationSN + ")";
        }
        setTitle(frameTitle);
    }

  /**
   * Clears the old display, reads the channel-type lists, checks and loads the files, then builds
   * one KGraphicPanel per channel with the current colour, grid, DAC and mean-removal settings.
   * The old panels are gone before loading starts, so a failed check or load leaves the area empty
   * and openSuccess false.
   */
  void loadAndDisplayData() {
    openSuccess = false;
    _channelIndex = 0;
    multiChanPane.removeAll();
    singleChanPane.removeAll();
    parametersPane.remove( multiChanPane );
    parametersPane.remove( singleChanPane );
    velocities = new Vector();
    displacements = new Vector();
    drifts = new Vector();
    // Lists are split on spaces and commas, so a value "X1, X2" gives the two IDs X1 and X2.
    if ( _msbCfg != null ) {
      // Analyze Properties into appropriate vectors
      String velList = _msbCfg.getValue( "Velocity" );
      if ( velList != null ) {
        StringTokenizer t = new StringTokenizer( velList, " ," );
        while ( t.hasMoreTokens() ) {
          velocities.add( t.nextToken() );
        }
      }
      String disList = _msbCfg.getValue( "Displacement" );
      if ( disList != null ) {
        StringTokenizer t = new StringTokenizer( disList, " ," );
        while ( t.hasMoreTokens() ) {
          displacements.add( t.nextToken() );
        }
      }
      String driftList = _msbCfg.getValue( "Drift" );
      if ( driftList != null ) {
        StringTokenizer t = new StringTokenizer( driftList, " ," );
        while ( t.hasMoreTokens() ) {
          drifts.add( t.nextToken() );
        }
      }
    }
    // loadFileData runs only after the type check has succeeded and set _fileTypeIndex.
    if ( verifyFileTypes() && loadFileData() ) {
      // Sized to the new channel count so that panel index and storage index match.
      _kPanels = new KGraphicPanel[_channelStorage.getChannels()];
      multiChanPane.setLayout( gridLayout2 );
      gridLayout2.setColumns( _columns );
      // Counts the set bits of the selection bitmap, capped at the channel count, to size the
      // grid. With bitmap -1, 6 channels and 2 columns this gives 6, then (6 + 2 - 1) / 2 = 3
      // rows.
      int nch = 0;
      for ( int i = 0; i < 32; i++ ) {
        if ( ( _multiChBitmap & ( 1 << i ) ) != 0 ) {
          nch++;
        }
      }
      if ( nch > _channelStorage.getChannels() ) {
        nch = _channelStorage.getChannels();
      }
      int rows = ( nch + _columns - 1 ) / _columns;
      gridLayout2.setRows( rows );
      gridLayout2.setVgap( 5 );
      singleChanPane.setLayout( gridLayout3 );
      gridLayout3.setColumns( 1 );
      gridLayout3.setRows( 1 );
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        // Determine type of channel data
        int chType = 0; // assume acceleration
        String id = _channelStorage.getChannelID( ch );
        if ( velocities.contains( id ) ) {
          chType = 1;
        }
        else if ( displacements.contains( id ) ) {
          chType = 2;
        }
        else if ( drifts.contains( id ) ) {
          chType = 3;
        }
        _channelStorage.setChannelType( ch, chType );
        // create graphic panel for channel
        _kPanels[ch] = new KGraphicPanel();
        // set graphic component parameter
        _kPanels[ch].setBorder( BorderFactory.createRaisedBevelBorder() );
        // Sets colours from _negDisplay and also sets _legendColor, which rePaintAll uses for the
        // titles.
        displayColors( _kPanels[ch], _negDisplay );
        // set the right sample rate of this channel
        _kPanels[ch].setSps( _channelStorage.getIndividualSPS( ch ) );
        // enable zoom
        _kPanels[ch].setZoom( true );
        // set grid mode for this channel if neccessary
        _kPanels[ch].setGridMode( _grid );
        // set dac mode
        _kPanels[ch].setDacMode( _dacMode );
        // move data in panel
        DataSet ds = new DataSet( _channelStorage.getData( ch ) );
        // if enabled: always remove mean
        if ( _meanRemoval == 1 ) {
          // Mean removal acts on the DataSet given to the panel; meanRemoval_actionPerformed later
          // rebuilds these sets from storage.
          ds.removeMean();
        }
        // The panel plots data set 0. setInitialDisplayLimits and the key calculations read it
        // back from the panel.
        _kPanels[ch].setDataSet( 0, ds );
      }
      openSuccess = true;
      _channelIndex = 0;
      // Each fresh load shows all channels again and drops any earlier channel selection.
      _multiChBitmap = -1;
      // Sets the axis limits and repaints, which puts the panels on screen.
      setInitialDisplayLimits();
    }
  }

  /**
   * Sets each panel's x range to 0..scan count and picks the y range by _autoScale.
   * setLinearDataLimits takes left, top, right, bottom. Nothing happens before a successful load.
   */
  void setInitialDisplayLimits() {
    double xmin, xmax, ymin, ymax, minall = Double.POSITIVE_INFINITY, maxall = Double.NEGATIVE_INFINITY;
    if ( openSuccess ) {
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        // set exact linear limits
        xmin = 0.0;
        // Mode 0 limits come from full-scale volts in millivolts, cut to an integer: 2.5 V gives
        // 2500 and -2500.
        ymax = (int) ( 1000d * _channelStorage.getFullScale( ch ) );
        xmax = _channelStorage.getIndividualNScans( ch );
        ymin = -(int) ymax;
        switch ( _autoScale ) {
          case 0: {
            // fixed limits from full scale
            _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
            break;
          }
          // Mode 1 gives all channels one y range so their amplitudes can be compared directly.
          case 1: {
            // collect the common peak range; limits are set below for all channels
            DataSet ds = _kPanels[ch].dataSet( 0 );
            ymin = ds.minPeak();
            ymax = ds.maxPeak();
            if ( ymin < minall ) {
              minall = ymin;
            }
            if ( ymax > maxall ) {
              maxall = ymax;
            }
            break;
          }
          // Mode 2 starts from the full-scale range and lets each panel fit its own data.
          case 2: {
            _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
            _kPanels[ch].autoScaleLinearY( 1 );
            break;
          }
        } // end switch ( _autoScale )
      } // end for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ )
      if ( _autoScale == 1 ) {
        for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
          xmin = (double) 0.0;
          xmax = _channelStorage.getIndividualNScans( ch );
          // Centres the range on the common peaks and adds 10% margin: peaks of -200 and 600 give
          // centre 200 and half-range 400, so limits 640 and -240.
          double ya = 0.5 * ( maxall + minall );
          double dy = 0.5 * ( maxall - minall );
          ymax = ya + 1.1 * dy;
          ymin = ya - 1.1 * dy;
          _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
        }
      }
      // Repaint applies titles and unit scaling on top of the new limits.
      rePaintAll();
    } // end if( openSuccess )
  } // end void setInitialDisplayLimits()

  /**
   * dc true selects the dark scheme (black background, green trace, white legends) used for
   * negative display; otherwise a white background and a blue trace. _legendColor keeps the colour
   * of the last call, which fits every panel because all of them share _negDisplay.
   */
  void displayColors( KGraphicPanel kvg, boolean dc ) {
    if ( dc == true ) {
      kvg.setBackground( Color.black );
      kvg.setDataColor( 0, Color.green );
      kvg.setAxisLegends( titleFont, superFont, Color.white, Color.gray );
      kvg.setZoomColor( Color.blue );
      kvg.setMouseEditColor( Color.red );
      _legendColor = Color.white;
    }
    else {
      kvg.setBackground( Color.white );
      kvg.setDataColor( 0, Color.blue );
      kvg.setAxisLegends( titleFont, superFont, Color.black, Color.gray );
      kvg.setZoomColor( Color.red );
      kvg.setMouseEditColor( Color.red );
      _legendColor = Color.black;
    }
  }

  /**
   * Applies titles, cursor or zoom mode and y-axis unit scaling to every panel, then rebuilds the
   * display. Every panel is removed from both panes and only the visible ones are added back, so
   * nothing stays behind in the pane that is not shown.
   */
  void rePaintAll() {
    // Returns at once with no channels, which also covers a load that produced zero channels.
    if ( _channelStorage.getChannels() <= 0 ) {
      return;
    }
    // update data in all channels
    for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
      // On screen the left title is the unit label for the channel type and the top title is the
      // channel title.
      if ( !_isPrinting ) {
        // set title left
        switch ( _channelStorage.getChannelType( ch ) ) {
          case 0: // acceleration in: Counts, Volts, g, cm/s^2, gal
            _kPanels[ch].setLeftTitle( accelerationUnitChoices[_units], titleFont, _legendColor );
            break;
          case 1: // velocity in: Counts, Volts, cm/s
            _kPanels[ch].setLeftTitle( velocityUnitChoices[_units], titleFont, _legendColor );
            break;
          case 2: // displacement in: Counts, Volts, cm
            _kPanels[ch].setLeftTitle( displacementUnitChoices[_units], titleFont, _legendColor );
            break;
          case 3: // drift in: Counts, Volts, cm
            _kPanels[ch].setLeftTitle( driftUnitChoices[_units], titleFont, _legendColor );
            break;
          default:
            break;
        }// end switch
        // set title top
        _kPanels[ch].setTopTitle( _channelStorage.getTitle( ch ), titleFont, _legendColor );
      } // end if ( !_isPrinting )
      else {
        _kPanels[ch].setTopTitle( null, titleFont, _legendColor );
        // While printing, the left title carries the channel ID.
        _kPanels[ch].setLeftTitle( _channelStorage.getChannelID( ch ), titleFont, _legendColor );
      }
      // Mouse editing and zoom are exclusive: cursor mode turns one on and the other off.
      _kPanels[ch].setMouseEdit( _cursor );
      _kPanels[ch].setZoom( !_cursor );
      // set yaxis format
      double scaling = 1.0;
      int decpl = 6; // six decimal places
      switch ( _units ) {
        case 0: // Counts
          scaling = 1.0e-3 / _channelStorage.getFullScale( ch ) * _channelStorage.getFullScaleADC( ch );
          // Counts show no decimals; every other unit shows six.
          decpl = 0;
          break;
        case 1: // Volts
          scaling = 1.0e-3; // scale to Volts
          break;
        case 2: // g
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch );
          break;
        case 3: // cm/s^2
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 980.665;
          break;
        case 4: // gal
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 981.0;
          break;
        default:
          break;
      }
      // Velocity, displacement and drift channels get the g-to-cm/s^2 factor for all three of the
      // last unit choices, matching the single cm/s or cm label in their arrays.
      if ( _channelStorage.getChannelType( ch ) != 0 ) { // _units:
        // Counts, Volts, g, cm/s^2, gal
        switch ( _units ) {
          case 2: // g
          case 3: // cm/s^2
          case 4: // gal
            scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 980.665;
            break;
          default:
            break;
        }
      }
      _kPanels[ch].setYAxisFormat( scaling, decpl );
      // clear all graphic panels
      multiChanPane.remove( _kPanels[ch] );
      singleChanPane.remove( _kPanels[ch] );
    }
    // clear panel
    parametersPane.remove( multiChanPane );
    parametersPane.remove( singleChanPane );
    parametersPane.repaint();
    // The multichannel view adds the selected panels in channel order and clears their key
    // callbacks.
    if ( _multiCh ) {
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        if ( ( _multiChBitmap & ( 1 << ch ) ) != 0 ) {
          _kPanels[ch].setKeyPressCallback( null );
          multiChanPane.add( _kPanels[ch], null );
        }
      }
      parametersPane.add( multiChanPane, BorderLayout.NORTH );
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        if ( ( _multiChBitmap & ( 1 << ch ) ) != 0 ) {
          _kPanels[ch].repaint();
        }
      }
    }
    else {
      // Single view installs a KeyPressCallback only on the panel it shows, so the page and
      // calculation keys act on that channel.
      _kPanels[_channelIndex].setKeyPressCallback( new KeyPressCallback( this ) );
      singleChanPane.add( _kPanels[_channelIndex], null );
      parametersPane.add( singleChanPane, BorderLayout.NORTH );
      _kPanels[_channelIndex].repaint();
    }
    // Lays out the changed containers; panels added to a visible frame do not appear until the
    // layout is validated.
    validate();
  }

  /**
   * Loads an image from the class path relative to this class. When it is missing, it prints to
   * stderr and returns null, so callers must handle null.
   */
  ImageIcon loadImage( String imageName ) {
    ImageIcon image = null;
    URL imageURL = getClass().getResource( imageName );

    if ( imageURL != null ) {
      image = new ImageIcon( imageURL );
    }
    else {
      System.err.println( "Unable to open " + imageName );
    }
    return image;
  }

  /**
   * Finds one format for all files and stores its index in _fileTypeIndex. It tries the
   * lower-cased extension after the last dot first, then probes the content with
   * MiniSeedChannelHolder (settings 9, 10, 12), SACChannelHolder, SEISANDataHolder,
   * MatLabDataHolder and MSMDataHolder in turn, releasing each holder after its test. All files
   * must give the same type string, and several files are allowed only for multiFileExtensions
   * types. Returns true without checks when there are no files.
   */
  boolean verifyFileTypes() {
    // Reset first so that any return false leaves -1.
    _fileTypeIndex = -1;
    if ( _dfiles == null ) {
      return true;
    }
    String type = null;
    /* ind is file index counter */
    for ( int ind = 0; ind < _dfiles.length; ind++ ) {
      boolean isFound = false; // mark a filetype as unknown
      String suffix = null;
      // The extension comes from the display name, while probing reads the path in _tfiles. A name
      // with no dot, or whose only dot is its first character, goes straight to probing.
      int jnd = _dfiles[ind].lastIndexOf( '.' );
      if ( jnd > 0 ) {
        suffix = _dfiles[ind].toLowerCase().substring( jnd );
        for ( int index = 0; index < supportedExtensions.length; index++ ) {
          if ( suffix.equals( supportedExtensions[index] ) ) {
            // The first file's type becomes the reference that every other file must match
            // exactly.
            if ( type == null ) {
              type = suffix;
            }
            isFound = true;
            _fileTypeIndex = index;
            break;
          }
        }
      }
      // if file not yet identified: probe the file content
      if ( !isFound ) {
        // The probe uses the same three settings, in the same order, as loadMSeedData.
        MiniSeedChannelHolder miniHolder = new MiniSeedChannelHolder( 9 );
        StringBuffer errMSG = new StringBuffer();
        boolean not = false; // mark not as successfully identified
        try {
          // readFile returns true on success, so not becomes true as soon as one of the three
          // settings reads the file.
          not = miniHolder.readFile( _tfiles[ind], errMSG );
          if ( !not ) {
            miniHolder = new MiniSeedChannelHolder( 10 );
            StringBuffer errMSG1 = new StringBuffer();
            not = miniHolder.readFile( _tfiles[ind], errMSG1 );
            if ( !not ) {
              miniHolder = new MiniSeedChannelHolder( 12 );
              StringBuffer errMSG2 = new StringBuffer();
              not = miniHolder.readFile( _tfiles[ind], errMSG2 );
            }
          }
        }
        catch ( final IOException ex ) {
          // treated as not MiniSEED
        }
        if ( not ) {
          suffix = "MSEED";
          if ( type == null ) {
            type = suffix;
          }
          // Probing only identifies the file; the loader reads it again, so the holder is released
          // here.
          miniHolder.cleanupBeforeExit();
          isFound = true;
          _fileTypeIndex = 6; // MSEED
        }
        else {
          SACChannelHolder sacHolder = new SACChannelHolder();
          if ( sacHolder.readFile( _tfiles[ind] ) ) {
            suffix = "SAC";
            if ( type == null ) {
              type = suffix;
            }
            sacHolder.cleanupBeforeExit();
            isFound = true;
            _fileTypeIndex = 7; // SAC
          }
          else {
            SEISANDataHolder seisanHolder = new SEISANDataHolder();
            // The SEISANDataHolder reader needs seisan.cfg from the class path. If that style file
            // fails to load, the check fails at once, before the remaining probes run.
            if ( !seisanHolder.loadStyle( FileUtil.getResourceFile( getClass().getResourceAsStream( "seisan.cfg" ),
                "seisan.cfg" ) ) ) {
              GUI.error( "*** " + seisanHolder.error() );
              _fileTypeIndex = -1;
              return false;
            }
            if ( seisanHolder.readFile( _tfiles[ind] ) ) {
              suffix = "SEISAN";
              if ( type == null ) {
                type = suffix;
              }
              seisanHolder.cleanupBeforeExit();
              isFound = true;
              _fileTypeIndex = 8; // SEISAN
            }
            else {
              MatLabDataHolder matlabHolder = new MatLabDataHolder( true );
              // MatLabDataHolder is probed with true here, while loadMatlabMData reads with false.
              if ( matlabHolder.readFile( _tfiles[ind] ) ) {
                suffix = "ML";
                if ( type == null ) {
                  type = suffix;
                }
                matlabHolder.cleanupBeforeExit();
                isFound = true;
                _fileTypeIndex = 9; // Matlab m
              }
              else {
                MSMDataHolder msmHolder = new MSMDataHolder();
                // MSM is the last probe; a file that no probe recognises ends the check with an
                // error naming its display name.
                if ( !msmHolder.readFile( _tfiles[ind] ) ) {
                  // still not found - give up!
                  GUI.error( _dfiles[ind] + " " + Language.translate( "is not a supported file type!" ) );
                  _fileTypeIndex = -1;
                  return false;
                }
                suffix = "MSM";
                if ( type == null ) {
                  type = suffix;
                }
                msmHolder.cleanup();
                isFound = true;
                _fileTypeIndex = 10; // MSM
              }
            }
          }
        }
      } // end if ( !isFound )
        // test if the other files could be of the same kind
      if ( !suffix.equals( type ) ) {
        // Type strings must match exactly, so .evt and .trg files cannot be mixed even though both
        // load through loadEvtData.
        GUI.error( Language.translate( "Unsupported mixture of file types!" ) );
        _fileTypeIndex = -1;
        return false;
      }
    } // end for( int ind = 0; ind < _dfiles.length; ind++ )
    boolean ms = false;
    // Checks whether the shared type allows several files: two files probed as SAC pass, two .evt
    // files fail.
    for ( int i = 0; i < multiFileExtensions.length; i++ ) {
      if ( type.equals( multiFileExtensions[i] ) ) {
        ms = true;
        break;
      }
    }
    if ( !ms && ( _dfiles.length > 1 ) ) {
      GUI.error( Language.translate( "Unsupported use of multiple multichannel files!" ) );
      _fileTypeIndex = -1;
      return false;
    }
    // _fileTypeIndex now holds the type that every file shares.
    return true;
  }

  /**
   * Creates fresh storage and calls the loader for _fileTypeIndex once per file; a loader that
   * returns false stops the whole load. The multi-file loaders (COSMOS, MSEED, SAC) get the file's
   * position and the file count, so the first call allocates storage for all files and the last
   * one writes titles and the final header. With no files it returns true and leaves zero
   * channels.
   */
  boolean loadFileData() {
    _channelStorage = new ChannelStorage();
    if ( _tfiles == null ) {
      return true;
    }
    for ( int fi = 0; fi < _tfiles.length; fi++ ) {
      // EVT and TRG files both load through GenericEvent.
      if ( ( _fileTypeIndex == 0 ) || ( _fileTypeIndex == 1 ) ) {
        if ( !loadEvtData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 4 ) {
        if ( !loadMatlabLatData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 5 ) {
        if ( !loadCosmosData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 6 ) { // MSEED
        if ( !loadMSeedData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      // ASCII files (.txt, .asc) are first tried as MSM. If that read succeeds, its data is kept
      // and loading ends without the ASCII dialog; otherwise the file goes through ASCII import.
      if ( ( _fileTypeIndex == 2 ) || ( _fileTypeIndex == 3 ) ) {
        // first try MSM
        if ( loadMSMData( _tfiles[fi] ) ) {
          return true; // stop iteration
        }
        if ( !loadASCIIData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 7 ) { // SAC
        if ( !loadSACData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 8 ) { // SEISAN
        if ( !loadSEISANData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 9 ) { // Matlab m
        if ( !loadMatlabMData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 10 ) { // MSM
        if ( !loadMSMData( _tfiles[fi] ) ) {
          return false;
        }
      }
    } // end for( int fi = 0; fi < _tfiles.length; fi++ )
    // Every file loaded with its format's loader.
    return true;
  }

  /**
   * Loads one COSMOSDataHolder file as channel fi of nf. File 0 allocates storage and records
   * RECORDSTART, and every later file must repeat that start text. Samples are converted from ADC
   * counts to millivolts with the bit weights confirmed in the sensitivity dialog. Each file's
   * header text is appended to the combined header, and titles for all channels are written once
   * the last file is read.
   */
  boolean loadCosmosData( String fn, int fi, int nf ) {
    COSMOSDataHolder dh = new COSMOSDataHolder();
    // read cosmos file
    if ( dh.readFile( fn ) ) {
      // get generated variables
      int unknowni = dh.getHeaderInteger( "UNKNOWNI" );
      double unknownr = dh.getHeaderReal( "UNKNOWNR" );
      // The sample rate is the truncated reciprocal of the sample interval (0.005 s gives 200),
      // and the scan count is rate times record length (200 * 60.0 = 12000).
      int SPS = (int) ( 1.0 / dh.getHeaderReal( "SAMPLEINTERVAL" ) );
      int xpts = (int) ( SPS * dh.getHeaderReal( "RAWRECORDLENR" ) );
      // A recorder channel number of 0 falls back to the file's position, giving "Ch 1", "Ch 2"
      // and so on.
      int ChannelID = dh.getHeaderInteger( "RECORDERCHNUM" );
      // check if first file to read
      if ( fi == 0 ) {
        _channelStorage.allocStorage( nf );
        _channelStorage.setHeader( "" );
        // Only the text is compared, so the same moment written in another form counts as a
        // mismatch.
        _commonTimeString = dh.getHeaderString( "RECORDSTART" );
        _allChannelsAreTheSame = false;
      }
      else {
        if ( !_commonTimeString.equals( dh.getHeaderString( "RECORDSTART" ) ) ) {
          GUI.error( "* Files to not have the same start time" );
          dh.cleanup();
          return false;
        }
      }
      // set SPS for this channel
      _channelStorage.setIndividualSPS( fi, SPS );
      // set scan count for this channel
      _channelStorage.setIndividualNScans( fi, xpts );
      // set start time
      _channelStorage.setIndividualStartTime( fi, (long) 0 );
      // set station ID
      _channelStorage.setIndividualStationID( fi, dh.getHeaderString( "RECORDERNAME" ) );
      // set channel id e.g., Ch 1; Ch 2; etc.
      if ( ChannelID == 0 ) {
        _channelStorage.setChannelID( fi, "Ch " + ( fi + 1 ) );
      }
      else {
        _channelStorage.setChannelID( fi, "Ch " + ChannelID );
      }
      // ask for the bit weights of this channel unless all channels share them
      if ( !_allChannelsAreTheSame ) {
        // Per-channel keys such as FULLSCALEADC0 give the dialog its starting values; when a key
        // is absent, the previous channel's value is used. The dialog may change the three fields,
        // and the result is written back under the same keys.
        _fullScaleADC = _cfg.getInt( "FULLSCALEADC" + fi, _fullScaleADC );
        _fullScaleVolts = _cfg.getDouble( "FULLSCALEVOLTS" + fi, _fullScaleVolts );
        _sensitivity = _cfg.getDouble( "SENSITIVITY" + fi, _sensitivity );
        FileViewerSensitivityDlg dlg = new FileViewerSensitivityDlg( this, this, _channelStorage
            .getChannelID( fi ) );
        dlg.setModal( true );
        dlg.setVisible( true );
        _cfg.setValue( "FULLSCALEADC" + fi, "" + _fullScaleADC );
        _cfg.setValue( "FULLSCALEVOLTS" + fi, "" + _fullScaleVolts );
        _cfg.setValue( "SENSITIVITY" + fi, "" + _sensitivity );
        _allChannelsAreTheSame = dlg.allChannelsSame();
      }
      // Stored per channel so that rePaintAll and scaleAndLabel convert each channel with its own
      // weights.
      _channelStorage.setBitWeights( fi, _fullScaleADC, _fullScaleVolts, _sensitivity );
      // convert data from counts to 'mV'
      double c2mV = 1000.0 * _fullScaleVolts / _fullScaleADC; // conversion factor: counts
      // to mV
      // transfer sample data from COSMOS object to ChannelStorage
      for ( int jj = 0; jj < xpts; jj++ ) {
        // With 2.5 V over 8388608 counts, a sample of 1,000,000 counts becomes about 298 mV.
        _channelStorage.setData( fi, jj, dh.getSampleinADC( jj ) * c2mV );
      }
      // set the titles of all channels once the last file is read
      if ( fi == ( nf - 1 ) ) {
        // Titles wait for the last file so that every channel's station ID is set. The RECORDSTART
        // text comes from the last file, which the check above has made equal to the first.
        for ( int i = 0; i < nf; i++ ) {
          _channelStorage.setTitle( i, Language.translate( "Station ID:" ) + " "
              + _channelStorage.getIndividualStationID( i ) + "  " + Language.translate( "Channel" ) + " "
              + ( i + 1 ) + ": " + _channelStorage.getChannelID( i ) + " "
              + dh.getHeaderString( "RECORDSTART" ) );
        }
      }
      // create header
      String header = _channelStorage.getHeader();
      // Headers of several files are joined with a "---" separator line.
      if ( fi != 0 ) {
        header += "---\n\n";
      }
      header += dh.getHeader();
      _channelStorage.setHeader( header );
      // cleanup COSMOS object
      dh.cleanup();
      return true;
    }
    // A file that cannot be read stops the whole load.
    GUI.error( "* Can't open input file" );
    // cleanup COSMOS object
    dh.cleanup();
    return false;
  }

/*
 * Loads channel data into storage from MSM, ASCII and event files.
 */

    class ChannelInfoBuf
    {
        /**
         * Builds one text row of a header table. Columns are absolute character positions from the
         * start of the row, so rows built with the same positions line up in the monospaced header
         * dialog.
         */
        StringBuffer _buf = new StringBuffer();
        
        public void append(String s)
        {
            _buf.append(s);
        }

        /**
         * Appends spaces until the row is numSpaces long; a row that is already that long is left
         * as it is.
         */
        public void padTo(int numSpaces)
        {
            while (_buf.length() < numSpaces) _buf.append(' ');
        }
        
        /**
         * Pads so that s ends at column maxLen: row "  Peak-to-peak:" (15 characters), s "0.5V"
         * and maxLen 28 pad to 24 and end at 28. If the row is already past maxLen minus the
         * length of s, s is appended directly and ends later.
         */
        public void rightJustify(String s, int maxLen)
        {
            padTo(maxLen-s.length());
            _buf.append(s);
        }

        public String toString()
        {
            return _buf.toString();
        }
    }
    
    /**
     * Reads an MSMDataHolder file, taking channel count, scan count, sample rate, recorder name
     * and start text from the holder. Bit weights come from the sensitivity dialog, the units
     * selector follows the unit name in the file, and the header is the file's first 100 lines.
     * Returns false when the holder cannot read the file, which loadFileData uses to fall back to
     * ASCII import.
     */
    boolean loadMSMData(String filename)
    {
        MSMDataHolder holder = new MSMDataHolder();

        if ( holder.readFile(filename) )
        {
            // Every channel shares the holder's one scan count and one sample rate.
            _channelStorage.allocStorage(holder.chcount);
            _channelStorage._nChannels = holder.chcount;
            _channelStorage.setHeader("");

            for (int ic=0; ic<holder.chcount; ic++)
            {
                _channelStorage.setIndividualNScans(ic, holder.smplcnt);
                _channelStorage.setIndividualStationID(ic, holder.recorderName);
                _channelStorage.setIndividualSPS(ic, holder.spsfromfile);
                _channelStorage.setIndividualStationID(ic, holder.recorderName);
                _channelStorage.setChannelID(ic, "C" + (ic+1));
                
                if (!_allChannelsAreTheSame)
                {
                    _fullScaleADC   = _cfg.getInt(("FULLSCALEADC"+ic), _fullScaleADC);
                    _fullScaleVolts = _cfg.getDouble(("FULLSCALEVOLTS"+ic), _fullScaleVolts);
                    _sensitivity    = _cfg.getDouble(("SENSITIVITY"+ic), _sensitivity);
                                     
                    FileViewerSensitivityDlg fvs = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(ic));
                    fvs.setModal(true);
                    fvs.setVisible(true);                
                                
                    _cfg.setValue(("FULLSCALEADC"+ic), ""+_fullScaleADC);
                    _cfg.setValue(("FULLSCALEVOLTS"+ic), ""+_fullScaleVolts);
                    _cfg.setValue(("SENSITIVITY"+ic), ""+_sensitivity);
                    _allChannelsAreTheSame = fvs.allChannelsSame();
                }
                
                _channelStorage.setBitWeights(ic, _fullScaleADC, _fullScaleVolts, _sensitivity);
                
                for (int is=0; is<holder.smplcnt; is++)
                {
                    // Samples are copied as the holder gives them, without the millivolt factor
                    // the other loaders apply.
                    _channelStorage.setData(ic, is, holder.datas[ic][is]);              
                }
            }
            
            // Titles use the holder's start text and the position-based channel number.
            for (int ic = 0; ic< _channelStorage._nChannels; ++ic)
            {
                String stationIDStr = Language.translate("Station ID:");
                String channelLabel = Language.translate("Channel");
                
                _channelStorage.setTitle(ic,(stationIDStr + " "+ _channelStorage.getIndividualStationID(ic)+ "  "+channelLabel+ " " + (ic+1) + " "+ holder.recstart));
            }
            
            // Selecting an item fires units_actionPerformed, which stores _units and returns
            // without repainting because openSuccess is false during the load. A unit name that
            // matches none of these leaves the selection unchanged.
            if (holder.unitsfromfile.equals("Counts"))
                unitsSelect.getComboBox().setSelectedIndex(0);
            else if (holder.unitsfromfile.equals("Volts"))
                unitsSelect.getComboBox().setSelectedIndex(1);
            else if (holder.unitsfromfile.equals("Gal"))
                unitsSelect.getComboBox().setSelectedIndex(4);
            else if (holder.unitsfromfile.equals("g"))
                unitsSelect.getComboBox().setSelectedIndex(2);
            else if (holder.unitsfromfile.equals("cm/sec^2"))
                unitsSelect.getComboBox().setSelectedIndex(3);
            
            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(filename));
                String ts = "";
                String line = "";
                
                // Copies the first 100 lines of the raw file into the header that the header
                // dialog shows.
                for (int nl = 0; nl < 100; nl++)
                {
                    line = reader.readLine(); ts += line + '\n';
                }
                _channelStorage.setHeader(ts);
                reader.close();
            }
            catch (IOException e)
            {
                UserMsg.log("failed to read/write header");
                return false;
            }
            
            // Released only after the file has been read twice, once by the holder and once for
            // the header.
            holder.cleanup();
            return true;
        }
        else
        {
            holder.cleanup();
            return false;
        }
    }
        
    /**
     * Imports a whitespace-separated text file. The ASCII dialog sets the sample rate, the channel
     * count and whether the first column is time. The file is read twice: first to check and count
     * the data lines, then to fill storage. Values are treated as counts and turned into
     * millivolts with each channel's bit weights, and a header with duration and per-channel
     * peak-to-peak voltages is built.
     */
    boolean loadASCIIData(String filename)
    {        
        FileViewerASCIIDlg fd = new FileViewerASCIIDlg(this, this);
        fd.setModal(true);
        fd.setVisible(true);
        
        // The sample rate must be positive and the channel count not negative; valid values are
        // saved for the next import.
        if (_asciiSampleRate <= 0)
        {
            GUI.error(Language.translate("*** Invalid sampling rate"));
            return false;
        }
        else
            _cfg.setValue("ASCIISAMPLERATE", ""+_asciiSampleRate);

        _cfg.setValue("ASCIISKIPTIMECHANNEL", ""+_skipTheTimeChannel);
        
        if (_asciiChannelCount < 0)
        {
            GUI.error(Language.translate("*** Invalid channel count"));
            return false;
        }
        else
            _cfg.setValue("ASCIICHANNELCOUNT", ""+_asciiChannelCount);
        
        try
        {
            // First pass - check the contents, count the lines, and make sure all lines
            // have the same number of columns
            
            int nlines = 0;     // # of data lines
            int ncomments = 0;  // # of comment lines (lines beginning with ; or #)
            int ncolumns = 0;
            
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            
            while (true)
            {
                String line = reader.readLine();
                if (line == null) break;
                
                line = line.trim();
                
                // Both passes skip blank lines and lines starting with ; or #, so line numbers in
                // messages count only non-blank lines.
                if (line.length() <= 0) continue;
                
                if (line.startsWith(";") || line.startsWith("#"))
                {
                    ++ncomments;
                    continue;
                }
                
                StringTokenizer tok2 = new StringTokenizer(line);
                
                if (nlines == 0)
                {
                    ncolumns = tok2.countTokens();
                    // Each data line needs one column per channel, plus one when the time column
                    // is skipped: 4 channels with a time column need 5. Extra columns are ignored.
                    int minRequired = _asciiChannelCount;
                    if (_skipTheTimeChannel) minRequired++;
                    if (minRequired > ncolumns)
                    {
                        GUI.error(Language.translate("*** Input file does not have enough data columns"));
                        reader.close();
                        return false;
                    }
                }
                
                // The first line with a different column count ends the first pass after an error
                // message. Only the lines before it are counted and later loaded.
                if (ncolumns != tok2.countTokens())
                {
                    GUI.error(Language.translate("*** Wrong number of data columns at line ") + (nlines+ncomments+1));
                    break;
                }
                
                ++nlines;
            }
            
            // At least one second of data is required: 200 samples per second needs 200 data
            // lines.
            if (nlines < _asciiSampleRate)
            {
                GUI.error(Language.translate("*** Not enough lines in the file to proceed"));
                reader.close();
                return false;
            }
            
            reader.close();
            
            // OK, we seem to have the data.  Now allocate storage, read in the data, and generate a header
            
            _channelStorage.allocStorage(_asciiChannelCount);
            
            // Forces the sensitivity dialog for the first channel of every ASCII import.
            _allChannelsAreTheSame = false; // prompt the user
            
            for (int ic = 0; ic<_asciiChannelCount; ++ic)
            {
                _channelStorage.setChannelID(ic, "Ch"+(ic+1));
                String channel = Language.translate("Channel");
                _channelStorage.setTitle(ic,(channel + " " + (ic+1) + ": "+ _channelStorage.getChannelID(ic)));
                
                if (!_allChannelsAreTheSame)
                {
                    _fullScaleADC   = _cfg.getInt(("FULLSCALEADC" + ic), _fullScaleADC);
                    _fullScaleVolts = _cfg.getDouble(("FULLSCALEVOLTS" + ic), _fullScaleVolts);
                    _sensitivity    = _cfg.getDouble(("SENSITIVITY"+ic), _sensitivity);
                                     
                    FileViewerSensitivityDlg fvs = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(ic));
                    fvs.setModal(true);
                    fvs.setVisible(true);                
                                
                    _cfg.setValue(("FULLSCALEADC"+ic), ""+_fullScaleADC);
                    _cfg.setValue(("FULLSCALEVOLTS"+ic), ""+_fullScaleVolts);
                    _cfg.setValue(("SENSITIVITY"+ic), ""+_sensitivity);
                    _allChannelsAreTheSame = fvs.allChannelsSame();
                }
                
                _channelStorage.setBitWeights(ic, _fullScaleADC, _fullScaleVolts, _sensitivity);
                   
                // Every channel gets the import's sample rate, the counted line count and start
                // time 0, which convertTime prints as "none".
                _channelStorage.setIndividualSPS(ic, _asciiSampleRate);
                _channelStorage.setIndividualNScans(ic, nlines);
                _channelStorage.setIndividualStartTime(ic, 0L);
            }
            
            // The second pass stops after nlines data lines, matching the buffers sized in the
            // first pass.
            reader = new BufferedReader(new FileReader(filename));
            int dataIndex = 0;
            
            while (true)
            {
                String line = reader.readLine();  if (line == null || dataIndex >= nlines) break;
                line = line.trim();               if (line.length() <= 0 || line.startsWith(";") || line.startsWith("#")) continue;
                
                StringTokenizer tok = new StringTokenizer(line);
                
                if (_skipTheTimeChannel)
                    tok.nextToken(); // skip the time column
                
                for (int ic=0; ic<_asciiChannelCount; ++ic)
                {
                    // Counts to millivolts: full scale 2.5 V over 8388608 counts gives about
                    // 0.000298 mV per count.
                    double value = _channelStorage.getFullScale(ic) * 1000.0 / _channelStorage.getFullScaleADC(ic);
                    _channelStorage.setData(ic, dataIndex, value * Misc.atod(tok.nextToken()));
                }
                
                ++dataIndex;
            }
            
            reader.close();
            
            String h = "";
            
            // build the header
            h += "" + "Sample rate: " + _asciiSampleRate + '\n';
            // Duration uses integer division: 1000 lines at 200 samples per second print as 5
            // seconds, and so do 1100 lines.
            h += "Duration: " + (nlines / _asciiSampleRate) + " seconds, " + nlines + " scans\n";
            h += '\n';
            
            // Peak-to-peak table with three channels per row. IDs start at columns 22, 38 and 54
            // and values end at 28, 44 and 60. Millivolt spans are divided by 1000 to print volts.
            for (int icf=0; icf<_asciiChannelCount; icf +=3)
            {
                int ic = icf;
                
                ChannelInfoBuf hchan = new ChannelInfoBuf();
                hchan.append("Ch");
                
                ChannelInfoBuf hpp = new ChannelInfoBuf();
                hpp.append("  Peak-to-peak:");
                
                for (int nic=0; nic<3 && ic<_asciiChannelCount; ++nic, ++ic)
                {
                    int fmax = 2+16*(nic+1);
                    int fwid = 10;
                    
                    hchan.padTo(fmax+4);
                    hchan.append(""+_channelStorage.getChannelID(ic));

                    DataSet dsj = new DataSet(_channelStorage.getData(ic));
                    hpp.rightJustify((Misc.places((dsj.maxPeak()-dsj.minPeak())/1000.0,6))+"V", fmax+fwid);
                }
                
                h += hchan.toString() + '\n';
                h += hpp.toString() + '\n';
                h += '\n';
            }
            
            
            h += '\n';
            
            _channelStorage.setHeader(h);
        }
        catch (IOException e)
        {
            GUI.error(Language.translate("*** Can't process input file"));
            return false;
        }
        
        return true;
    }
    
    /**
     * Loads an EVT or TRG file through GenericEvent. The file header gives the used-channel count;
     * then the time series is read, where a fatal problem ends the load and other complaints only
     * raise a warning. Each channel takes its ID, title, bit weights, samples, start time and rate
     * from the event, and buildEvtHeader writes the text header. Samples are copied as the event
     * returns them.
     */
    boolean loadEvtData(String filename)
    {
        try
        {
            GenericEvent event = new GenericEvent();            
                
            if (event.loadFromFile(filename))
            {
                StringBuffer complaints = new StringBuffer();
                
                // Storage is sized from the header before the time series is read.
                _channelStorage.allocStorage(event.getUsedChannels());
             
                if ( !event.readTimeSeriesFromFile(filename, complaints) )
                {
                    GUI.error("* " + complaints.toString());
                    event.cleanupBeforeExit();
                    return false;
                }
                
                // Non-empty complaints after a successful read only warn, and loading goes on.
                if (complaints.length() > 0)
                {
                    GUI.warning("Frame-header consistency checks suggest problems with this file.\nUse KWTC to check file.\n\n" + complaints.toString());
                }
                
                int scanCount = event.getScanCount();
                int nCh = _channelStorage.getChannels();
                
                for (int ic=0; ic<nCh; ++ic)
                {
                    _channelStorage.setIndividualNScans(ic, scanCount);
                    // channelIndex(ic) is used as a 1-based physical channel number, hence the -1
                    // when looking up the ID. An empty ID falls back to "Ch" plus that number.
                    if (event.getChannelID(event.channelIndex(ic)-1).length() == 0)
                        _channelStorage.setChannelID(ic, "Ch " + event.channelIndex(ic));
                    else
                        _channelStorage.setChannelID(ic, event.getChannelID(event.channelIndex(ic)-1));
                    String station = Language.translate("Station ID:");
                    String channel = Language.translate("Channel");
                    _channelStorage.setTitle(ic, station + " " + event.getStationID() + "  " + channel + " " + (ic+1) + ": " + _channelStorage.getChannelID(ic) + "  " + convertTime(event.getStartTime(), false));
                    // Bit weights come from the file, so EVT loading shows no sensitivity dialog.
                    _channelStorage.setBitWeights(ic, event.getFullScaleADC(ic), event.getFullScale(ic), event.getSensitivity(ic));
                    
                    for (int is=0; is<scanCount; ++is)
                    {
                        _channelStorage.setData(ic, is, event.getEvtData(ic,is));
                    }
                    
                    _channelStorage.setIndividualStartTime(ic, event.getStartTime());
                    _channelStorage.setIndividualSPS(ic, event.getSampleRate());
                }
                
                // The header report needs the storage filled first, because it ends with
                // peak-to-peak values from the loaded data.
                buildEvtHeader(filename, event);
            }
            
            // The event is released whether or not its header loaded.
            event.cleanupBeforeExit();
            
            return true;
            
        }
        catch (IOException e)
        {
            GUI.error(Language.translate("*** Can't process input file"));
            return false;
        }
    }    

    /**************************************************************************

     MiniSeed file is tried with 9, then 10, then 12 bit amplitude encoding

    **************************************************************************/

    boolean loadMSeedData(
	String filename,
	int chIndex,
	int nChannels)
    {
	try
	{
	    // Each failed attempt replaces both the holder and the error buffer, so only the last
	    // attempt's message is shown.
	    MiniSeedChannelHolder channel =
		new MiniSeedChannelHolder(9);
	    StringBuffer errBuf = new StringBuffer();
	    if (!channel.readFile(filename, errBuf))
	    {
		channel = new MiniSeedChannelHolder(10);
		errBuf = new StringBuffer();
		if (!channel.readFile(filename, errBuf))
		{
		    channel = new MiniSeedChannelHolder(12);
		    errBuf = new StringBuffer();
		    if (!channel.readFile(filename, errBuf))
		    {
			GUI.error("* " + errBuf.toString());
			channel.cleanupBeforeExit();
			return(false);
		    }
		}
	    }
	    // The first file allocates storage for all nChannels files and resets the header and the
	    // shared-weights flag; later files fill their own slot.
	    if (chIndex == 0)
	    {
		_channelStorage.allocStorage(nChannels);
		_channelStorage.setHeader("");
		_allChannelsAreTheSame = false;
	    }
	    _channelStorage.setIndividualNScans(
		chIndex, channel.getScanCount());
	    _channelStorage.setIndividualStartTime(
		chIndex, channel.getStartTimeMsec());
	    _channelStorage.setIndividualStationID(
		chIndex, channel.getStationID());
	    // A positive rate is samples per second. Otherwise its negation is seconds per sample: -10
	    // gives 1 / 10 = 0.1 samples per second.
	    if (channel.getSamplerate() > 0)
		_channelStorage.setIndividualSPS(
		    chIndex, channel.getSamplerate());
	    else
		_channelStorage.setIndividualSPS(
		    chIndex, 1.0 / (double)(-channel.getSamplerate()));
	    // An empty channel code falls back to the file's position.
	    if (channel.getChannelID().length() == 0)
	    {
		_channelStorage.setChannelID(
		    chIndex, "Ch " + (chIndex + 1));
	    }
	    else
		_channelStorage.setChannelID(
		    chIndex, channel.getChannelID());
	    if (!_allChannelsAreTheSame)
	    {
		//*********************************************************************
		// Get full scale bits and volts and sensitivity from
		// config or use defaults. The user can change them in dialog
		//*********************************************************************
		_fullScaleADC = _cfg.getInt(
		    "FULLSCALEADC" + chIndex, _fullScaleADC);
		_fullScaleVolts = _cfg.getDouble(
		    "FULLSCALEVOLTS" + chIndex, _fullScaleVolts);
		_sensitivity = _cfg.getDouble(
		    "SENSITIVITY" + chIndex, _sensitivity);

		FileViewerSensitivityDlg dlg =
		    new FileViewerSensitivityDlg(
			this, this,
			_channelStorage.getChannelID(chIndex));
		dlg.setModal(true);
		dlg.setVisible(true);
		_cfg.setValue("FULLSCALEADC" + chIndex,
		    "" + _fullScaleADC);
		_cfg.setValue("FULLSCALEVOLTS" + chIndex,
		    "" + _fullScaleVolts);
		_cfg.setValue("SENSITIVITY" + chIndex,
		    "" + _sensitivity);
		_allChannelsAreTheSame = dlg.allChannelsSame();
	    }
	    _channelStorage.setBitWeights(
		chIndex, _fullScaleADC, _fullScaleVolts, _sensitivity);
	    int npts = channel.getScanCount();
	    double mv_per_volt = (_fullScaleVolts * 1000.);
	    // With 2.5 V and 8388608 counts, mv_per_bit is 2500 / 8388608, about 0.000298 mV per
	    // count.
	    double mv_per_bit = mv_per_volt / (double)_fullScaleADC;
	    for (int j = 0; j < npts; j++)
	    {
		_channelStorage.setData(
		    chIndex, j, (double)channel.getMData(j) * mv_per_bit);
	    }
	    // After the last file, checkAggregateChannelTimes trims every channel to the span all
	    // files cover and fails if that overlap is under one second. Titles are written
	    // afterwards, so they show the trimmed start times.
	    if (chIndex == nChannels - 1)
	    {
		if (!_channelStorage.checkAggregateChannelTimes())
		{
		    GUI.error("* Channels do not share overlapping data times");
		    channel.cleanupBeforeExit();
		    return(false);
		}
		for (int j = 0; j < nChannels; j++)
		{
		    _channelStorage.setTitle(
			j,
			Language.translate("Station ID:") + " " +
			_channelStorage.getIndividualStationID(j) + "  " +
			Language.translate("Channel") + " " +
			(j+1) + ": " +
			_channelStorage.getChannelID(j) + " " +
			convertTime(
			    _channelStorage.getIndividualStartTime(j), false));
		}
	    }

	    //****************************************************************
	    // Pump info into the info area
	    //****************************************************************
	    String str = _channelStorage.getHeader();
	    // Each file appends its own block, separated by "---". The peak-to-peak table is added
	    // only after the last file, from the trimmed data.
	    if (chIndex != 0)
		str += "---\n\n";
	    str += "Station ID: " + channel.getStationID() + "\n";
	    str += "Location ID: " + channel.getLocationID() + "\n";
	    str += "Channel ID: " + channel.getChannelID() + "\n";
	    str += "Network Code: " + channel.getNetworkCode() + "\n";
	    str += "Start Time: " + Misc.itoa(channel.getMonth(), 2)
		+ "/" + Misc.itoa(channel.getDay(), 2) + "/" +
		+ channel.getYear() + " " +
		Misc.itoa(channel.getHour(), 2) + ":" +
		Misc.itoa(channel.getMinute(), 2) + ":" +
		Misc.itoa(channel.getSecond(), 2) + "\n";
	    // Integer division by 10: 2345 prints as 234.
	    str += "  Microseconds: " + channel.get100uSeconds()/10 + "\n";
	    // Rates derived from a negative value are rounded to two places for display.
	    if (channel.getSamplerate() > 0)
		str += "Sample rate: " +
		    _channelStorage.getIndividualSPS(chIndex) + "\n";
	    else
		str += "Sample rate: " +
		    Misc.places(_channelStorage.getIndividualSPS(chIndex),
			2) + "\n";
	    str += "Time correction: " + channel.getTimeCorrection() + "\n";
	    str += "Time quality: " + channel.getTimingQuality() + "\n";
	    str += "Encoding format: " + channel.getEncodingFormat() + "\n";
	    str += "Word order: " + channel.getWordOrder() + "\n";
	    str += "Data record length: " + channel.getDataRecordLength() + "\n";
	    str += "\n";
	    if (chIndex == nChannels - 1) // pump channel info
	    {
		for (int j = 0; j < _channelStorage.getChannels(); j+=3)
		{
		    int jsave = j;
		    // Same table layout as the ASCII import: col 1, 2, 3 give beg 18, 34, 50, IDs at 22,
		    // 38, 54 and values ending at 28, 44, 60.
		    int col = 1;
		    ChannelInfoBuf ch_buf = new ChannelInfoBuf();
		    ch_buf.append("Ch");
		    ChannelInfoBuf rms_buf = new ChannelInfoBuf();
		    rms_buf.append("  Peak-to-peak:");
		    int nch = 0;
		    for (nch = 0; nch < 3 && jsave < _channelStorage.getChannels();
			    nch++,jsave++)
		    {
			int beg = 2 + 16 * col++;
			int end = beg + 10;
			ch_buf.padTo(beg + 4);
			ch_buf.append("" + _channelStorage.getChannelID(jsave));
			DataSet ds = new DataSet(_channelStorage.getData(jsave));
			rms_buf.rightJustify(
			    Misc.places((ds.maxPeak() - ds.minPeak())/1000.,6)
			    + "V", end);
		    }
		    str += ch_buf.toString()+"\n";
		    str += rms_buf.toString()+"\n";
		    str += "\n";
		}
		str += "\n";
	    }
	    // Storage keeps the header built so far, and the next file appends to it.
	    _channelStorage.setHeader(str);

	    channel.cleanupBeforeExit();
	    return(true);
	}
	catch (IOException e)
	{
	    GUI.error(
		Language.translate("*** Can't process input file"));
	    return(false);
	}
    }

    /**
     * Loads one SACChannelHolder file as channel chIndex of nChannels, in the same sequence as
     * loadMSeedData. The first file allocates storage, each file goes through the sensitivity
     * dialog unless the weights are shared, samples become millivolts, and the last file trims the
     * channels to their common time span and writes titles. The header lists the holder's fields
     * for each file.
     */
    boolean loadSACData(
	String filename,
	int chIndex,
	int nChannels)
    {
	SACChannelHolder channel = new SACChannelHolder();
	// A read failure reports an error and stops the whole load.
	if (!channel.readFile(filename))
	{
	    GUI.error(
		Language.translate("*** Can't process input file"));
	    channel.cleanupBeforeExit();
	    return(false);
	}
	//
	// Scale and copy data into storage channels
	//
	if (chIndex == 0)
	{
	    _channelStorage.allocStorage(nChannels);
	    _channelStorage.setHeader("");
	    _allChannelsAreTheSame = false;
	}
	_channelStorage.setIndividualNScans(
	    chIndex, channel.getScanCount());
	_channelStorage.setIndividualStartTime(
	    chIndex, channel.getTime());
	_channelStorage.setIndividualStationID(
	    chIndex, channel.getStationName());
	// The holder gives samples per second directly, with no sign convention.
	_channelStorage.setIndividualSPS(
	    chIndex, channel.getSPS());
	if (channel.getChannelName().length() == 0)
	{
	    _channelStorage.setChannelID(
		chIndex, "Ch " + (chIndex + 1));
	}
	else
	    _channelStorage.setChannelID(
		chIndex, channel.getChannelName());
	if (!_allChannelsAreTheSame)
	{
	    //*********************************************************************
	    // Get full scale bits and volts and sensitivity from
	    // config or use defaults. The user can change them in dialog
	    //*********************************************************************
	    _fullScaleADC = _cfg.getInt(
		"FULLSCALEADC" + chIndex, _fullScaleADC);
	    _fullScaleVolts = _cfg.getDouble(
		"FULLSCALEVOLTS" + chIndex, _fullScaleVolts);
	    _sensitivity = _cfg.getDouble(
		"SENSITIVITY" + chIndex, _sensitivity);

	    FileViewerSensitivityDlg dlg =
		new FileViewerSensitivityDlg(
		    this, this,
		    _channelStorage.getChannelID(chIndex));
	    dlg.setModal(true);
	    dlg.setVisible(true);
	    _cfg.setValue("FULLSCALEADC" + chIndex,
		"" + _fullScaleADC);
	    _cfg.setValue("FULLSCALEVOLTS" + chIndex,
		"" + _fullScaleVolts);
	    _cfg.setValue("SENSITIVITY" + chIndex,
		"" + _sensitivity);
	    _allChannelsAreTheSame = dlg.allChannelsSame();
	}
	_channelStorage.setBitWeights(
	    chIndex, _fullScaleADC, _fullScaleVolts, _sensitivity);

	int npts = channel.getScanCount();
	// Same millivolt factor as the other loaders: a sample of 8388608 at 2.5 V full scale becomes
	// 2500 mV.
	double mv_per_dspt = (_fullScaleVolts * 1000.) / (double)_fullScaleADC;
	for (int j = 0; j < npts; j++)
	{
	    _channelStorage.setData(
		chIndex, j, (double)channel.getSample(j) * mv_per_dspt);
	}
	if (chIndex == nChannels - 1)
	{
	    if (!_channelStorage.checkAggregateChannelTimes())
	    {
		GUI.error("* Channels do not share overlapping data times");
		channel.cleanupBeforeExit();
		return(false);
	    }
	    for (int j = 0; j < nChannels; j++)
	    {
		_channelStorage.setTitle(
		    j,
		    Language.translate("Station ID:") + " " +
		    _channelStorage.getIndividualStationID(j) + "  " +
		    Language.translate("Channel") + " " +
		    (j+1) + ": " +
		    _channelStorage.getChannelID(j) + " " +
		    convertTime(
			_channelStorage.getIndividualStartTime(j), false));
	    }
	}

	//****************************************************************
	// Pump info into the info area
	//****************************************************************
	String str = _channelStorage.getHeader();
	if (chIndex != 0)
	    str += "---\n\n";
	str += "Station ID: " + channel.getStationName() + "\n";
	str += "Station SN: " + channel.getStationSN() + "\n";
	// Each file overwrites the serial number, so the title shows the last file's.
	_stationSN = "" + channel.getStationSN();
	str += "Network Code: " + channel.getNetworkCode() + "\n";
	str += "Instrument Type: " + channel.getInstrumentType() + "\n";
	str += "Channel ID: " + channel.getChannelName() + "\n";
	str += "Channel Number: " + channel.getChannelNumber() + "\n";
	str += "Channel SN: " + channel.getChannelSN() + "\n";
	str += "Channel Type: " + channel.getChannelType() + "\n";
	str += "Sample Count: " + channel.getScanCount() + "\n";
	str += "Sample rate: " + channel.getSPS() + "\n";
	str += "Latitude: " + channel.getLatitude() + "\n";
	str += "Longitude: " + channel.getLongitude() + "\n";
	str += "Depth: " + channel.getDepth() + "\n";
	str += "Incident: " + channel.getIncident() + "\n";
	str += "Azimuth: " + channel.getAzimuth() + "\n";
	str += "Channel Natural Frequency: " +
	    channel.getChannelNaturalFreq() + "\n";
	str += "Channel Damping: " +
	    channel.getChannelDamping() + "\n";
	str += "Channel Bit Weight: " +
	    channel.getChannelBitWt() + "\n";
	// getTime is treated as milliseconds, like the start time in storage; the Start Time and Time
	// lines print the same value.
	str += "Start Time: " +
	    (new GMTCalendar(channel.getTime())).toString() + "\n";
	str += "Left Hand Rule: " + channel.getLeftHandRule() + "\n";
	str += "Time: " +
	    (new GMTCalendar(channel.getTime())).toString() + "\n";
	str += "\n";
	// The peak-to-peak table comes after the last file, once trimming has finished.
	if (chIndex == nChannels - 1) // pump channel info
	{
	    for (int j = 0; j < _channelStorage.getChannels(); j+=3)
	    {
		int jsave = j;
		int col = 1;
		ChannelInfoBuf ch_buf = new ChannelInfoBuf();
		ch_buf.append("Ch");
		ChannelInfoBuf rms_buf = new ChannelInfoBuf();
		rms_buf.append("  Peak-to-peak:");
		int nch = 0;
		for (nch = 0; nch < 3 && jsave < _channelStorage.getChannels();
			nch++,jsave++)
		{
		    int beg = 2 + 16 * col++;
		    int end = beg + 10;
		    ch_buf.padTo(beg + 4);
		    ch_buf.append("" + _channelStorage.getChannelID(jsave));
		    DataSet ds = new DataSet(_channelStorage.getData(jsave));
		    rms_buf.rightJustify(
			Misc.places((ds.maxPeak() - ds.minPeak())/1000.,6)
			+ "V", end);
		}
		str += ch_buf.toString()+"\n";
		str += rms_buf.toString()+"\n";
		str += "\n";
	    }
	    str += "\n";
	}
	_channelStorage.setHeader(str);
	channel.cleanupBeforeExit();
	return(true);
    }

  
  // SEISAN (DataHolder)
  boolean loadSEISANData(String fileName) {
    // Loads a single SEISANDataHolder file that holds all channels. The reader's style file
    // seisan.cfg comes from the class path and must load first. Every channel shares the holder's
    // scan count, start time, station and rate. Bit weights come from the sensitivity dialog, and
    // titles are set per channel with no trimming step.
    SEISANDataHolder  psd = new SEISANDataHolder();
    
    if(!psd.loadStyle(FileUtil.getResourceFile(this.getClass().getResourceAsStream("seisan.cfg"), "seisan.cfg"))) {
      GUI.error("*** " + psd.error());
      return false;
    }
    
    if(psd.readFile(fileName)) {
      _channelStorage.allocStorage(psd.getChannelCount());
      _channelStorage.setHeader("");
      // Resets the shared flag so the dialog appears at least for the first channel.
      _allChannelsAreTheSame = false;
      
      // Copy and adjust the data in each channel
      for(int c=0;c<psd.getChannelCount();c++) {
        _channelStorage.setIndividualNScans(c, psd.getScanCount());
        _channelStorage.setIndividualStartTime(c, psd.getTime());
        _channelStorage.setIndividualStationID(c, psd.getStationName());
        _channelStorage.setIndividualSPS(c, psd.getSPS());
        
        // An empty channel name falls back to the 1-based position.
        if(psd.getChannelName(c).length() == 0) _channelStorage.setChannelID(c, "Ch " + (c + 1));
        else  _channelStorage.setChannelID(c, psd.getChannelName(c));
        
        // Ask for each channel until the user says all channels are the same; then reuse the last values
        if(!_allChannelsAreTheSame) {
          _fullScaleADC = _cfg.getInt("FULLSCALEADC" + c, _fullScaleADC);
          _fullScaleVolts = _cfg.getDouble("FULLSCALEVOLTS" + c, _fullScaleVolts);
          _sensitivity = _cfg.getDouble("SENSITIVITY" + c, _sensitivity);      
          
          FileViewerSensitivityDlg dlg = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(c));
          dlg.setModal(true); 
          dlg.setVisible(true);
          
          _cfg.setValue("FULLSCALEADC" + c, "" + _fullScaleADC);
          _cfg.setValue("FULLSCALEVOLTS" + c, "" + _fullScaleVolts);
          _cfg.setValue("SENSITIVITY" + c, "" + _sensitivity);          
          
          _allChannelsAreTheSame = dlg.allChannelsSame();
        }  
        _channelStorage.setBitWeights(c, _fullScaleADC, _fullScaleVolts, _sensitivity);  
  
        int n = psd.getScanCount();
        // Turns counts into millivolts with the weights just confirmed.
        double scale = _fullScaleVolts * 1000 / (double)_fullScaleADC;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, psd.getSample(c, i) * scale);
        
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      
      
      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      // Station-wide lines come first, then one block per channel; the peak-to-peak table follows
      // the last channel's block.
      header += "Station ID: " + psd.getStationName() + "\n";
      header += "Start Time: " + (new GMTCalendar(psd.getTime())).toString() + "\n";
      header += "Sample Count: " + psd.getScanCount() + "\n";
      header += "Sample rate: " + psd.getSPS() + "\n"; 
      
      for(int c=0;c<psd.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        header += "Channel ID: " + psd.getChannelName(c) + "\n";
        header += "Comment: " + psd.getComment(c).trim() + "\n";
        header += "Latitude: " + psd.getLatitude(c) + "\n";
        header += "Longitude: " + psd.getLongitude(c) + "\n";
        header += "Depth: " + psd.getDepth(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == psd.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              // str_pos is 18, 34 and 50, the same columns as the other header tables.
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      psd.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      psd.cleanupBeforeExit();
      return false;
    }
  }
  
  // MatLab (DataHolder) Level 5 MAT file
  boolean loadMatlabLatData(String fileName) {
    // Loads a MatLabL5DataHolder file in which each channel carries its own scan count, rate,
    // station code and bit weights. No dialog is shown. The shared bit-weight fields take each
    // channel's values in turn and end up holding the last channel's, which later dialogs start
    // from. Titles are set per channel, and the header adds the optional codes only when the file
    // has them.
    MatLabL5DataHolder  md = new MatLabL5DataHolder();
    
    if(md.readFile(fileName)) {
      _channelStorage.allocStorage(md.getChannelCount());
      _channelStorage.setHeader("");
      
      // Copy and adjust the data in each channel
      for(int c=0;c<md.getChannelCount();c++) {
        // Scan count and rate are per channel here, so channels may differ in length.
        _channelStorage.setIndividualNScans(c, md.getScanCount(c));
        _channelStorage.setIndividualStartTime(c, md.getStartTime());
        _channelStorage.setIndividualStationID(c, md.getStationCode(c));
        _channelStorage.setIndividualSPS(c, md.getSPS(c));
        
        if(md.getChannelName(c).length() == 0) _channelStorage.setChannelID(c, "Ch " + (c + 1));
        else  _channelStorage.setChannelID(c, md.getChannelName(c));

        // Bit weights come from the file rather than from the preferences or a dialog.
        _fullScaleADC = md.getChannelFSADC(c);
        _fullScaleVolts = md.getChannelFSVolts(c);
        _sensitivity = md.getChannelSensitivity(c);    

        _channelStorage.setBitWeights(c, _fullScaleADC, _fullScaleVolts, _sensitivity);  
  
        int n = md.getScanCount(c);
        double scale = _fullScaleVolts * 1000 / (double)_fullScaleADC;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, md.getSample(c, i) * scale);
        
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      

      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      header += "Station ID: " + md.getStationName() + "\n";
      header += "Event ID: " + md.getEventId() + "\n";
      header += "Start Time: " + md.getStartTimeStr() + "\n";
      
      for(int c=0;c<md.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        // Codes missing from the file (null) leave out their header line.
        if(md.getStationCode(c) != null)  header += "Station ID: " + md.getStationCode(c) + "\n";
        if(md.getNetworkCode(c) != null)  header += "Network Code: " + md.getNetworkCode(c) + "\n";
        header += "Channel ID: " + md.getChannelName(c) + "\n";
        if(md.getLocationCode(c) != null) header += "Location Code: " + md.getLocationCode(c) + "\n";
        header += "Full Scale: " + Misc.places(md.getChannelFSVolts(c), 3) + "\n";
        header += "Sensitivity: " + Misc.places(md.getChannelSensitivity(c), 3) + "\n";
        header += "Sample rate: " + md.getSPS(c) + "\n"; 
        header += "Gain: " + md.getChannelGain(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == md.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      md.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      md.cleanupBeforeExit();
      return false;
    }
  }

  // MatLab (DataHolder) MAT file
  boolean loadMatlabMData(String fileName) {
    // Loads a MatLabDataHolder file the same way as loadMatlabLatData, but keeps the bit weights
    // in locals so the shared fields stay unchanged. Channel names are used as given, with no "Ch
    // n" fallback.
    MatLabDataHolder  md = new MatLabDataHolder(false);
    
    if(md.readFile(fileName)) {
      _channelStorage.allocStorage(md.getChannelCount());
      _channelStorage.setHeader("");
      
      // Copy and adjust the data in each channel
      for(int c=0;c<md.getChannelCount();c++) {
        _channelStorage.setIndividualNScans(c, md.getScanCount(c));
        // All channels share the holder's single start time and station name.
        _channelStorage.setIndividualStartTime(c, md.getTime());
        _channelStorage.setIndividualStationID(c, md.getStationName());
        _channelStorage.setIndividualSPS(c, md.getSPS(c));
        _channelStorage.setChannelID(c, md.getChannelName(c));

        double fsv = md.getChannelFSVolts(c);
        int fsa= md.getChannelFSADC(c);
        
        _channelStorage.setBitWeights(c, fsa, fsv, md.getChannelSensitivity(c));  
  
        int n = md.getScanCount(c);
        
        // Millivolt factor from the file's own weights: 2.5 V over 8388608 counts gives about
        // 0.000298 mV per count.
        double scale = fsv * 1000 / (double)fsa;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, md.getSample(c, i) * scale);
        
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      

      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      header += "Station ID: " + md.getStationName() + "\n";
      header += "Start Time: " + (new GMTCalendar(md.getTime())).toString() + "\n";
      
      for(int c=0;c<md.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        header += "Channel ID: " + md.getChannelName(c) + "\n";
        header += "Sample rate: " + md.getSPS(c) + "\n"; 
        header += "Full scale: " + md.getChannelFSVolts(c) + "\n";
        header += "Sensitivity: " + md.getChannelSensitivity(c) + "\n";
        header += "Gain: " + md.getChannelGain(c) + "\n";
        header += "Sample count: " + md.getScanCount(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == md.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      md.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      md.cleanupBeforeExit();
      return false;
    }
  }

/**
 * Viewer frame for SMART/EVT files.
 */

  private void buildEvtHeader(String pathname, GenericEvent event) {
    // Writes the EVT header report into the storage header. Coded fields are decoded through
    // paired arrays, a value or mask list and a name list with matching positions: eVal looks for
    // an exact value, eMask lists every set bit. Per-channel settings print as tables of three
    // channels per block, followed by trigger, GPS and modem settings and a peak-to-peak table
    // from the loaded data.
    String buf = "";

    int i;//general loop variable

    int dumpBaseHeader = 0;

    //decode Restart Source
    int argv_Restart[] = { 0x20, 0x80 };
    // Each argv_ array must stay the same length as its choice array, because eVal and eMask use
    // one index for both.
    String choiceRestart[] = { "Watchdog reset", "Power down"
    };

    //decode System Errors bit-wise
    int argv_SystemErrs[] = { 1 };
    String choiceSystemErrs[] = {
        "DSP error",
    };

    //decode Memory Mode
    int argv_MemMode[] = { 0, 1, 2
    };
    String choiceMemMode[] = { "Dynamic 256-2048", "Fixed 256",
        "Dynamic 256-4096"
    };

    //decode Clock Source
    int argv_ClockSrc[] = { 0, 1, 2, 3, 4, 5
    };
    String choiceClockSrc[] = { "RTC", "Keyboard", "External pulse", "GPS", "TOE",
        "NTP"
    };

    //decode Primary/Secondary Storage
    int argv_Storage[] = { 0, 1
    };
    String choiceStorage[] = { "A:", "B:"
    };

    //decode Digital Field Station
    int argv_DFS[] = { 0, 1, 2, 3
    };
    String choiceDFS[] = { "OFF", "4800 baud", "9600 baud", "19200 baud"
    };

    //decode Trigger Filter
    int argv_TrigFilter[] = {0, 1, 2};
    String choiceTrigFilter[] = {"IIR A", "Classic SM", "IIR C"};
    
    //decode Trigger Type
    int argv_TrigType[] = {0, 1};
    String choiceTrigType[] = {"Threshold", "STA/LTA"};
    
    //decode instrument type
    int argv_UnitType[] = {
                     0, 1, 2, 3, 4, 5, 6, 7, 8,	//7=ETNA-SI, 8=ETNA-JM
                     41, 42, 43, 44, 45,
                     46, 47,
    };
    // Instrument codes are not contiguous; a code missing from argv_UnitType prints as Unknown
    // with its hex value.
    String choiceUnitType[] = {"K2","Etna","MW","Makalu","ROCK","QDR","SSA","Etna-SI","Etna-JM",
    		"Basalt", "Granite", "Obsidian", "Obsidian L", "Etna2", "iCOBI3", "Pebble"
    };

    //decode GPS mode
    int argv_GpsMode[] = { 0, 1, 2
    };
    String choiceGpsMode[] = { "Free Field", "Master", "Slave"
    };

    //decode GPS status byte
    int argv_GpsStatus[] = { 1, 2, 4, 8, 0x10, 0x20
    };
    String choiceGpsStatus[] = { "Checking GPS presence", "GPS present",
        "GPS comm error", "GPS lock timed out", "GPS not locked",
        "GPS power is ON"
    };

    //decode GPS SOH byte
    int argv_GpsSOH[] = { 0, 1, 3, 8, 9, 10, 11, 12
    };
    String choiceGpsSOH[] = { "Doing position fixes", "Don't have GPS time yet",
        "PDOP is too high", "No usable satellites",
        "Only 1 usable satellite", "Only 2 usable satellites",
        "Only 3 usable satellites", "The chosen satellite is unusable"
    };

    //decode Modem Flags
    int argv_ModemFlags[] = { 1, 0x10, 2, 4, 0x20, 8, 0x40
    };

    // Masks and names pair by position, not by bit order, so 0x10 is the second entry.
    String choiceModemFlags[] = { "Auto answer on", "Call on event",
        "Call on low battery", "Call on loss of AC",
        "Call on loss of GPS lock", "Call on overtemperature",
        "call on alarm trigger"
    };

    //Extended header fields are present for header versions 1.40 and 1.50.
    boolean vol140 = event.getHeaderVersion()	== 140 ||							//defined for 1.40
    		         event.getHeaderVersion()	== 150 ;					//defined for 1.50 == 140 + 10

    boolean vol018 = event.getHeaderVersion()    <=  130 ;							//version numbers <= 130 are ALL from the pre-1.40 header era.

    buf = buf + "File: " + pathname;
    // Only the file's modification time is shown in local time; every other time in the report is
    // GMT.
    buf = buf + "  " + convertTime(new File(pathname).lastModified(), true);
    buf = buf + "\n";

    int temp = event.getHeaderVersion();
    buf = buf + "EVT Header, Version " + Misc.places(temp, 2)
                  + ", S/N " + event.getSerialNumber();
    // Kept so the window title can show the serial number.
    _stationSN =      ""   + event.getSerialNumber();

    buf = buf + "\n";

    //Build decoded unit type string
    buf = buf + eVal(event.getExtUnitType(), argv_UnitType, choiceUnitType);
    buf = buf + "  Stn: " + event.getStationID() + "  Site: " + event.getSiteID();
    // Stream-flag bits 1 and 2 each add a test label, and both can appear.
    if ((event.getStreamFlags() & 1) == 1) buf  += "  Functional Test";
    if ((event.getStreamFlags() & 2) == 2) buf  += "  Sensor Response Test";
    buf = buf + "\n";

    //Build number channels selected display
    buf = buf + " " + event.getMaxChannels() + "  channel unit, "
                    + event.getUsedChannels() + " channel(s) selected: ";
    // Checks 18 channel slots and lists the enabled ones as 1-based numbers.
    for (i = 0; i < 18; i++) {
      if (event.isChannelEnabled(i))
        buf = buf + " " + (i+1);
    }
    buf = buf + "\n";

    //Build number channels triggered display
    temp = event.getTriggerBitmap();
    // Bit i of the trigger bitmap stands for channel i + 1; an empty bitmap prints the keyboard or
    // external trigger text instead.
    if (temp != 0) {
      buf = buf + " Channel(s) triggered: ";
      for (i = 0; i < 18; i++)
        if ((temp & (1<<i)) != 0) buf +=  " " + (i+1);
    }
    else buf = buf + " Keyboard or External Trigger";
    buf = buf + "\n";

    buf = buf + "Comment: " + event.getComment();
    buf = buf + "\n";
    buf = buf + "UserCodes: ";
    for (i = 0; i < 4; i++)
      buf = buf + "  " + event.getUserCode(i);
    buf = buf + "\n\n";

    //A negative battery voltage means the battery is charging
    double voltage = event.getBatteryVoltage();
    String voltagestring;
    // -12.5 prints as "12.5V, charging".
    if (voltage >= 0) {
    	voltagestring = "" + event.getBatteryVoltage() + "V";
    }
    else {
    	voltagestring = "" + -voltage + "V, charging";
    }
    
    if(event.getMinAlarmVoltage() >= 10) //only report a minimum alarm voltage of 10V or more
      buf = buf +"Main battery: " + voltagestring
                      + ", minimum alarm voltage: "+event.getMinAlarmVoltage()+"V";
    else
      buf = buf +"Main battery: " + voltagestring;


    
    
    buf = buf + "\n";

    // A/D resolution and group delay are printed as stored.
    buf = buf + "   " + event.getA2DBits() + " bit A/D with group delay: "
                      + event.getGroupDelay() + " msec";
    buf = buf + "\n";

    buf = buf + "Temperature: " + event.getTemperature() + " deg.C";
    buf = buf + "\n\n";

    buf = buf + "Restart Source(s):\n";
    // Restart and system-error fields are bit sets, so several causes can be listed.
    buf = buf + eMask(event.getRestartSource(), argv_Restart, choiceRestart);
    buf = buf + "\n";

    buf = buf + "System Error(s):\n";
    buf = buf + eMask(event.getSystemErrors(), argv_SystemErrs, choiceSystemErrs);
    buf = buf + "\n";

    buf = buf + "I/O Error(s): " + event.getIOErrors();
    buf = buf + "\n\n";

    buf = buf + "Block File Transfer Buffer:";
    // A value outside the three memory modes prints Unknown with its hex value.
    buf = buf + eVal(event.getBuf256(), argv_MemMode, choiceMemMode);
    buf = buf + "\n\n";

    buf = buf + "Altus Time Source:";
    buf = buf + eVal(event.getClockSource(), argv_ClockSrc, choiceClockSrc);
    buf = buf + "\n";

    buf = buf + "Event Start Time: ";
    buf = buf + convertTime(event.getStartTime(),false);
    buf = buf + "\n";

    buf = buf + "Event Trigger Time: ";
    buf = buf + convertTime(event.getTriggerTime(),false);
    buf = buf + "\n";

    buf = buf + "\n";

    buf = buf + "Samples per second: " + event.getSampleRate() + "\n";
    buf = buf + "Duration: " + event.getDuration() + " seconds\n";
    buf = buf + "Pre-event: " + event.getPreEvent() + " seconds\n";
    buf = buf + "Minimum runtime: " + event.getMinRunTime() + " seconds\n";
    buf = buf + "Post-event: " + event.getPostEvent() + " seconds\n";
    buf = buf + "Array propagation window: " + event.getAPW() + " seconds\n";

    buf = buf + "Storage: Primary";
    // Primary and secondary storage use the same decode table.
    buf = buf + eVal(event.getPrimaryStorage(), argv_Storage, choiceStorage);
    buf = buf + ", Secondary";
    buf = buf + eVal(event.getSecondaryStorage(), argv_Storage, choiceStorage);

    buf = buf + "\n\n";

    buf = buf + "Digital Field Station:";
    buf = buf + eVal(event.getDFSBaudRate(), argv_DFS, choiceDFS);
    buf = buf + "\n\n";

    buf = buf + "Program versions:";
    buf = buf + " bootBlk " + Misc.places(event.getBootVersion(), 2);
    buf = buf + ", appBlk " + Misc.places(event.getAppVersion(), 2);
    buf = buf + ", dspBlk " + Misc.places(event.getDspVersion(), 2);

    buf = buf + "\n\n";

    //Lat, long, and altitude as set by user OR by GPS averaging mechanism
    buf = buf + "User input or GPS averaged:\n";
    // Instrument position prints with six decimals, the GPS position below with two.
    buf = buf + "Instrument latitude: " + Misc.places(event.getLatitude(), 6) + " Degrees North\n";
    buf = buf + "Instrument longitude: " + Misc.places(event.getLongitude(), 6) + " Degrees East\n";
    buf = buf + "Instrument elevation: " + event.getElevation() + " Meters relative sea level\n";
    buf = buf + "\n";

    buf = buf + "GPS latitude: " + Misc.places(event.getGpsLatitude(), 2)  + " Degrees North\n";
    buf = buf + "GPS longitude: " + Misc.places(event.getGpsLongitude(), 2) + " Degrees East\n";
    buf = buf + "GPS altitude: " + event.getGpsAltitude()                    + " Meters relative sea level\n";
    buf = buf + "\n";

    //Channel tables are laid out three channels per block.
    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      // The first table indexes by position among the used channels, while the later tables use
      // the physical channel, channelIndex - 1.
      int channel = i; //field is one int

      ChannelInfoBuf chanid	    	= new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf Peaks		= new ChannelInfoBuf();
      Peaks.append("  MaxPeak:");
      ChannelInfoBuf PeakLocations	= new ChannelInfoBuf();
      PeakLocations.append("   at seconds:");
      ChannelInfoBuf Valleys		= new ChannelInfoBuf();
      Valleys.append("  MinPeak:");
      ChannelInfoBuf ValleyLocations	= new ChannelInfoBuf();
      ValleyLocations.append("   at seconds:");
      ChannelInfoBuf Mean		= new ChannelInfoBuf();
      Mean.append("  Mean:");
      ChannelInfoBuf AcqOffset		= new ChannelInfoBuf();
      AcqOffset.append("  AcqOffset:");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        // Columns 18, 34 and 50 start each channel; IDs begin 4 later and values end 10 later.
        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 10;

        chanid.padTo(cur_column + 4);
        chanid.append("" + event.channelIndex(channel));

        // Peak, valley, mean and offset values are divided by full-scale ADC and multiplied by
        // full-scale volts to print in volts.
        Peaks.rightJustify(Misc.places(event.getChannelMaxPeak(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);

        // Peak offsets are sample positions divided by the sample rate: 1500 at 200 samples per
        // second is 7.5 s.
        PeakLocations.rightJustify(Misc.places((double)event.getChannelMaxPeakOffset(channel)/event.getSampleRate(), 3), value_column);

        Valleys.rightJustify(Misc.places(event.getChannelMinPeak(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel),
        				7)	+"V", value_column);

        ValleyLocations.rightJustify(Misc.places((double)event.getChannelMinPeakOffset(channel)/event.getSampleRate(), 3),value_column);

        Mean.rightJustify(Misc.places(event.getChannelMean(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);

        AcqOffset.rightJustify(Misc.places(event.getChannelAcqOffset(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);
      }

      buf = buf + chanid.toString(	) + "\n";
      buf = buf + Peaks.toString(	        ) + "\n";
      buf = buf + PeakLocations.toString(   ) + "\n";
      buf = buf + Valleys.toString(	        ) + "\n";
      buf = buf + ValleyLocations.toString(	) + "\n";
      buf = buf + Mean.toString(	        ) + "\n";
      buf = buf + AcqOffset.toString(       ) + "\n";

      buf = buf + "\n";
    }

    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      int channel = i; //field is one int

      ChannelInfoBuf chanid		= new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf SensorTypes	= new ChannelInfoBuf();
      SensorTypes.append("  Chan ID:");
      ChannelInfoBuf SensorType		= new ChannelInfoBuf();
      SensorType.append("  Sensors:");
      ChannelInfoBuf SensorSNs		= new ChannelInfoBuf();
      ChannelInfoBuf mappedChan = new ChannelInfoBuf();
      mappedChan.append("  Mapped Channel:");
      ChannelInfoBuf inverted = new ChannelInfoBuf();
      inverted.append("  Inverted:");
      ChannelInfoBuf PosLat		= new ChannelInfoBuf();
      PosLat.append("  Displace, N:");
      ChannelInfoBuf PosLong		= new ChannelInfoBuf();
      PosLong.append("  Displace, E:");
      ChannelInfoBuf Pos_el		= new ChannelInfoBuf();
      Pos_el.append("  Displace, U:");
      ChannelInfoBuf Orients		= new ChannelInfoBuf();
      Orients.append("  Alt,Azi(deg):");

      // Values end 9 past the column start in this table, and channel numbers start 4 past it.
      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        int chanIdx = event.channelIndex(channel) - 1;

        chanid.padTo(id_column); 
        chanid.append("" + event.channelIndex(channel));

        // The ID and its comma end two columns left of the value column.
        SensorTypes.rightJustify(event.getChannelID(chanIdx)+",", value_column-2);

        // An unrecognised sensor type prints its raw code in brackets after UNKNOWN.
        String sensorType = GenericEvent.intToSensorType(event.getSensorType(chanIdx));
        if (sensorType.equalsIgnoreCase("UNKNOWN")) {
          sensorType = sensorType + " (" + event.getSensorType(chanIdx)+")";
        }

        SensorType.rightJustify(sensorType, value_column + 1);

        SensorSNs.rightJustify("s/n "+ event.getSensorSN(chanIdx)	, value_column);

        // Mapping rows exist only for app version 260 and later. validateChannelMapping runs on
        // the first channel of each group of three physical channels before its mapping is
        // printed.
        if (event.getAppVersion() >= 260) {
          // Validate channel mappings
          if(chanIdx % 3 == 0) {
            // Validate once per group.
            validateChannelMapping(event, chanIdx);
          }

          // The low 7 bits of the mapping are the 0-based physical channel, printed 1-based, and
          // bit 0x80 marks an inverted channel.
          mappedChan.rightJustify("" + ((event.getChannelPhysicalMapping(chanIdx)&0x7f)+1), value_column);
          String inv = "no";
          if((event.getChannelPhysicalMapping(chanIdx)&0x80) != 0) {
            inv = "yes";
          }
          inverted.rightJustify(inv, value_column);
        }


        PosLat.rightJustify(event.getSensorOffsetN(chanIdx) + "", value_column);

        PosLong.rightJustify(event.getSensorOffsetE(chanIdx)+""	, value_column);

        Pos_el.rightJustify(event.getSensorOffsetUp(chanIdx)+""	, value_column);

        // Altitude and azimuth share one cell: altitude and its comma end 5 columns left of the
        // value column, and azimuth ends at it.
        Orients.rightJustify(event.getSensorAltitude(chanIdx)	+",", value_column-5);

        Orients.rightJustify(event.getSensorAzimuth(chanIdx)+""		, value_column);
      }

      buf = buf + chanid.toString(	  ) + "\n";
      buf = buf + SensorTypes.toString(   ) + "\n";
      buf = buf + SensorType.toString(    ) + "\n";
      buf = buf + SensorSNs.toString(     ) + "\n";
      // The mapping rows are added only when they were filled, so the blocks stay aligned for
      // older versions.
      if (event.getAppVersion() >= 260) {
        //Don't know this data until firmware 2.60 was in use.
        buf = buf + mappedChan.toString() + "\n";
        buf = buf + inverted.toString() + "\n";
      }
      buf = buf + PosLat.toString(	  ) + "\n";
      buf = buf + PosLong.toString(	  ) + "\n";
      buf = buf + Pos_el.toString(	  ) + "\n";
      buf = buf + Orients.toString(	  ) + "\n";

      buf = buf + "\n";
    }

    for (i = 0; i < event.getUsedChannels(); i+=3) {
      int channel = i;

      ChannelInfoBuf channelNum = new ChannelInfoBuf();
      channelNum.append("Ch");

      ChannelInfoBuf gain = new ChannelInfoBuf();
      gain.append("  Gain:");

      ChannelInfoBuf fullscale = new ChannelInfoBuf();
      fullscale.append("  Fullscale:");

      ChannelInfoBuf sensitivity = new ChannelInfoBuf();
      sensitivity.append("  Sensitivity:");

      ChannelInfoBuf damping = new ChannelInfoBuf();
      damping.append("  Damping:");

      ChannelInfoBuf natFreq = new ChannelInfoBuf();
      natFreq.append("  NatFreq:");

      ChannelInfoBuf epiGain = new ChannelInfoBuf();
      epiGain.append("  EpiSensor only:");

      ChannelInfoBuf calCoil = new ChannelInfoBuf();
      calCoil.append("   CalCoil:");

      ChannelInfoBuf epiSensorGain = new ChannelInfoBuf();
      epiSensorGain.append("   Sensor Gain:");

      ChannelInfoBuf epiRange = new ChannelInfoBuf();
      epiRange.append("   Range:");

      ChannelInfoBuf epiSensedRange = new ChannelInfoBuf();
      epiSensedRange.append("   Sensed Range:");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        // Same positions as the sensor table: starts at 18, 34 and 50, values ending 9 later.
        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        int chanIdx = event.channelIndex(channel) - 1;

        channelNum.padTo(id_column);
        channelNum.append("" + event.channelIndex(channel));

        gain.rightJustify(event.getSensorGain(chanIdx)+"", value_column);

        fullscale.rightJustify(Misc.places(event.getFullScale(chanIdx), 2)+"V", value_column);

        sensitivity.rightJustify(Misc.places(event.getSensitivity(chanIdx), 4) +"V/g", value_column);

        damping.rightJustify(Misc.places(event.getDamping(chanIdx), 4), value_column);

        natFreq.rightJustify(Misc.places(event.getNaturalFrequency(chanIdx),2)+"Hz", value_column);

        // Sensor type 32 gets its extra rows filled in; every other type shows "---" so the rows
        // still line up.
        if(event.getSensorType(chanIdx) == 32) {
          calCoil.rightJustify(Misc.places(event.getCalCoilSensitivity(chanIdx),4), value_column);

          epiSensorGain.rightJustify("" + event.getEpiSensorGain(chanIdx)                                               , value_column);

          epiRange.rightJustify(GenericEvent.intToRangeCodeString(event.getSensorRangeCode(chanIdx)), value_column);

          epiSensedRange.rightJustify(GenericEvent.intToRangeCodeString(event.getSensorSensedRangeCode(chanIdx)), value_column);
        }
        else {
          String na = "---";
          calCoil.rightJustify(na, value_column);
          epiSensorGain.rightJustify(na,value_column);
          epiRange.rightJustify(na, value_column);
          epiSensedRange.rightJustify(na, value_column);
        }
      }
      buf = buf + channelNum.toString(	) + "\n";
      buf = buf + gain.toString(    	) + "\n";
      buf = buf + fullscale.toString(	) + "\n";
      buf = buf + sensitivity.toString(	) + "\n";
      buf = buf + damping.toString(	) + "\n";
      buf = buf + natFreq.toString( 	) + "\n";
      buf = buf + epiGain.toString( 	) + "\n";
      buf = buf + calCoil.toString(	) + "\n";
      buf = buf + epiSensorGain.toString() + "\n";
      buf = buf + epiRange.toString( 	 ) + "\n";
      buf = buf + epiSensedRange.toString() + "\n";

      buf = buf + "\n";
    }

    //Trigger settings per channel
    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      // Trigger table per block of three channels; its rows depend on whether the extended trigger
      // fields exist.
      int channel = i;

      ChannelInfoBuf channelNumber		= new ChannelInfoBuf();
      channelNumber.append("Ch");
      ChannelInfoBuf TriggerFilter		= new ChannelInfoBuf();
      TriggerFilter.append("Trigger Filter:");
      ChannelInfoBuf TriggerType	        = new ChannelInfoBuf();
      TriggerType.append("Trigger Type:");
      ChannelInfoBuf Tthreshold		        = new ChannelInfoBuf();
      ChannelInfoBuf DeTthreshold		= new ChannelInfoBuf();
      // The extended trigger rows appear when the header is version 140 or 150, or for raw
      // instrument type 20 with app version 1000 or later.
      if (vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        Tthreshold.append(" ");//Add a space to make sure these are the same column width.
        DeTthreshold.append(" ");
      }
      Tthreshold.append("Trigger Threshold:");
      DeTthreshold.append("Detrigger Threshold:");
      ChannelInfoBuf staDuration		= new ChannelInfoBuf();
      staDuration.append(" STA Length(sec):");
      ChannelInfoBuf ltaDuration		= new ChannelInfoBuf();
      ltaDuration.append(" LTA Length(sec):");
      ChannelInfoBuf staLtaRatio		= new ChannelInfoBuf();
      staLtaRatio.append(" Trigger Ratio:");
      ChannelInfoBuf detriggerPercent	        = new ChannelInfoBuf();
      detriggerPercent.append(" Detrigger% of Trigger:");
      ChannelInfoBuf AlarmThreshold		= new ChannelInfoBuf();
      AlarmThreshold.append("Alarm Trig Threshold:");
      ChannelInfoBuf ChanVotes			= new ChannelInfoBuf();
      ChanVotes.append("Votes:");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        // These tables start at 24, 40 and 56, leaving room for the longer row labels.
        int cur_column = 8+16*(chcnt+1);
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        int chanIdx = event.channelIndex(channel) - 1;

        channelNumber.padTo(id_column);
        channelNumber.append("" + event.channelIndex(channel));

        //0 = amplitude threshold trigger
        int triggerType = 0;
        // Without the extended fields the trigger type stays 0, the threshold trigger.
        if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
          triggerType = event.getTriggerType(chanIdx);

          TriggerFilter.rightJustify(eVal(event.getTriggerFilterType(chanIdx), argv_TrigFilter, choiceTrigFilter), value_column);

          TriggerType.rightJustify(eVal(triggerType, argv_TrigType, choiceTrigType), value_column);
        }

        if(triggerType == 0) {
          // Thresholds are stored as fractions of full scale and printed as percent, so 0.01
          // prints as 1 %FS. Threshold channels show "----" in the STA/LTA rows.
          Tthreshold.rightJustify(Misc.places(event.getThreshold(chanIdx)*100, 3)+"%FS", value_column);
          DeTthreshold.rightJustify(Misc.places(event.getDetriggerThreshold(chanIdx) *100,3)+"%FS", value_column);
          staDuration.rightJustify("----", value_column);
          ltaDuration.rightJustify("----", value_column);
          staLtaRatio.rightJustify("----", value_column);
          detriggerPercent.rightJustify("----", value_column);
        }
        else {
          // STA/LTA channels show "----" in the threshold rows and fill the STA/LTA rows instead.
          Tthreshold.rightJustify("----", value_column);
          DeTthreshold.rightJustify("----", value_column);
          staDuration.rightJustify(Misc.places(event.getSTALength(chanIdx),		1), value_column);
          ltaDuration.rightJustify(""+event.getLTALength(chanIdx), value_column);
          staLtaRatio.rightJustify(Misc.places(event.getSTALTATriggerRatio(chanIdx),	1), value_column);
          detriggerPercent.rightJustify(Misc.places(event.getSTALTADetriggerPercent(chanIdx),	0)+"%", value_column);
        }

        // The alarm threshold prints for every trigger type, in percent of full scale.
        AlarmThreshold.rightJustify(Misc.places(event.getAlarmThreshold(chanIdx)	*100, 3)+"%FS", value_column);

        ChanVotes.rightJustify(""+event.getChannelVotes(chanIdx)			     , value_column);
      }
      buf = buf + channelNumber.toString(     ) + "\n";
      if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        buf = buf + TriggerFilter.toString(     ) + "\n";
        buf = buf + TriggerType.toString(     ) + "\n";
      }
      buf = buf + Tthreshold.toString(	) + "\n";
      buf = buf + DeTthreshold.toString(	) + "\n";
      if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        buf = buf + staDuration.toString(   ) + "\n";
        buf = buf + ltaDuration.toString(	) + "\n";
        buf = buf + staLtaRatio.toString(	) + "\n";
        buf = buf + detriggerPercent.toString(     ) + "\n";
      }
      buf = buf + AlarmThreshold.toString(	) + "\n";
      buf = buf + ChanVotes.toString(		) + "\n";

      buf = buf + "\n";
    }

    if (vol140) {
      String choiceAntiAliasString = "Causal";
      // An anti-alias value of 1 prints Causal; any other value prints Non-Causal.
      if (event.getAntiAliasFilter() != 1) choiceAntiAliasString = "Non-Causal";
      buf += "Anti-alias Filter: " + choiceAntiAliasString + "\n";
    }
    // Vote counts are printed for every header version.
    buf = buf + "External Trigger Votes: " + event.getExternalVotes() + "\n";
    buf = buf + "Keyboard Trigger Votes: " + event.getKeyboardVotes() + "\n";
    buf = buf + "Stream: Votes to trigger: " + event.getTriggerVotes()
                    + ", Votes to detrigger: " + event.getDetriggerVotes() + "\n";
    buf = buf + "\n";

    buf = buf + "GPS";
    buf = buf + eVal(event.getGpsMode(), argv_GpsMode, choiceGpsMode);
    buf = buf + "\n";

    buf = buf + "GPS turn on interval: " + event.getGpsTurnOnInterval() + " minute(s)\n";
    buf = buf + "GPS maximum on time: " + event.getGpsMaxTurnOnTime() + " minute(s)\n";
    // The local offset from UTC is printed in hours.
    buf = buf + "All times as set manually, or "
                  + Misc.places(event.getGpsLocalOffset(), 2) + " hour(s) from UTC if from GPS\n";

    buf = buf + "Clock Source:";
    buf = buf + eVal(event.getClockSource(), argv_ClockSrc, choiceClockSrc);
    buf = buf + "\n";

    buf = buf + "GPS Status byte decoded:\n";
    // The GPS status is a bit set; the SOH byte below is a single code.
    buf = buf + eMask(event.getGpsStatus(), argv_GpsStatus, choiceGpsStatus);

    buf = buf + "GPS SOH byte:\n";
    buf = buf + eVal(event.getGpsSOH(), argv_GpsSOH, choiceGpsSOH);
    buf = buf + "\n";

    buf = buf + "GPS updated the RTC "+event.getGPSRTCUpdates()+" times since last reset\n";

    buf = buf + "Drift at last two RTC updates to UTC: " + event.getGPSDrift(0) + " & " + event.getGPSDrift(1) + " msec\n";

    // Each of the two stored GPS times prints through convertTime, so a zero prints "none".
    long updateTimes[] = {0, 0};
    updateTimes[0] = event.getGPSUpdate(0);
    updateTimes[1] = event.getGPSUpdate(1);
    buf = buf + "Last GPS update times were:\n  ";
    buf = buf + convertTime(updateTimes[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(updateTimes[1],false);
    buf = buf + "\n";

    long updateTurnOnTimes[] = {0, 0};
    updateTurnOnTimes[0] = event.getGPSTurnOn(0);
    updateTurnOnTimes[1] = event.getGPSTurnOn(1);
    buf = buf + "Last GPS turn on times were:\n  ";
    buf = buf + convertTime(updateTurnOnTimes[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(updateTurnOnTimes[1],false);
    buf = buf + "\n";

    long lastLocks[] = {0, 0};
    lastLocks[0] = event.getGpsLastLock(0);
    lastLocks[1] = event.getGpsLastLock(1);
    buf += "Last GPS lock times were:" + "\n  ";
    buf = buf + convertTime(lastLocks[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(lastLocks[1],false);
    buf = buf + "\n";

    buf = buf + "Count of times GPS lock timed out: "+event.getGPSLockfailures()+"\n";
    buf = buf + "\n";

    buf = buf + "Modem strings [null terminated] from header:\n";
    buf = buf + "  Initialization: " + event.getModemInit() + "\n";
    buf = buf + "  Dialing prefix: " + event.getModemPrefix() + "\n";
    buf = buf + "  Dialing suffix: " + event.getModemSuffix() + "\n";
    buf = buf + "  Hangup command: " + event.getModemHangup() + "\n";
    buf = buf + "  Callout message: " + event.getModemCallMsg() + "\n";
    buf = buf + "  Callout acknowledge message: " + event.getModemAckMsg() + "\n";

    buf = buf + "Cellular phone parameters:\n";
    if (vol140) {
      String enabled = "disabled";
      if ((event.getModemCPPC() & 1) == 1) enabled = "enabled";

      buf = buf + "  Cellular Phone Power Control (CPPC) output " + enabled + "\n";
    }
    buf = buf + "  CPPC duration: " + event.getModemCPPCDuration() + " minutes\n";
    buf = buf + "  CPPC warmup: " + event.getModemCPPCWarmup() + " minutes\n";

    String issue_trigger = "disabled";
    if ((event.getModemCPPC() & 2) == 2) issue_trigger = "enabled";
    buf = buf + "  Cellular trigger " + issue_trigger + "\n";
    if ((event.getModemCPPC() & 2) == 2) {
      if ((event.getModemCPPC() & 4) == 4) {
        buf = buf + "    Impulse trigger: pre-event + post-event\n";
      }
      else {
        buf = buf + "    Duration: CPPC duration + CPPC warmup\n";
      }
    }
    buf = buf + "  Call-in windows times or timed event start times:\n";

    // Five call-in windows. A negative offset means off; any other offset is minutes split into
    // hours and minutes, so 90 gives hour 1 and minute 30.
    for (int cw = 0; cw < 5; cw++) {
      int offset = event.getModemCPPCWindow(cw);

      if (offset < 0) {
        buf = buf + "   OFF  ";
      }
      else {
        buf = buf + "   " + Misc.itoa(offset / 60, 2);
        buf = buf + ":" + Misc.itoa(offset % 60, 2);
      }
    }
    buf = buf + "\n";

    buf = buf + "Checkin Time (callout): ";
    // The daily check-in uses the same minute split and adds how many days are skipped.
    if (event.getDailyCheckin()) {
      buf = buf + Misc.itoa(event.getDailyCkiMinutes() / 60, 2);
      buf = buf + ":" + Misc.itoa(event.getDailyCkiMinutes() % 60, 2);
      buf = buf + ", skip " + event.getDailyCkiDays() + " days\n";
    }
    else {
      buf = buf + "Not active\n";
    }

    buf = buf + "Phone Numbers:\n";
    buf = buf + "  1: " + event.getPhoneNumber(0) + "    2: "+ event.getPhoneNumber(1) + "\n";

    buf = buf + "Auto answer/call modes:\n";
    // Zero flags print None; otherwise each set flag is listed, followed by the call-completion
    // setting.
    if (event.getModemFlags() == 0) {
      buf = buf + "  None\n";
    }
    else {
      buf = buf + eMask(event.getModemFlags(), argv_ModemFlags, choiceModemFlags);
      buf = buf + "  Call completion ";
      if (event.getModemCompleteCall()) {
        buf = buf + "enabled\n";
      }
      else {
        buf = buf + "disabled\n";
      }
    }
    buf = buf + "Wait for connection "  + event.getModemWait()       + " seconds\n";
    buf = buf + "Pause "                + event.getModemPause()      + " seconds between calls\n";
    buf = buf + "Extend pause between calls " + event.getModemExtendCall() + " minutes\n";
    buf = buf + "Max dial attempts: "   + event.getModemMaxDials()   + "\n";
    buf = buf + "\n";
    
    // The closing table uses the data as loadEvtData stored it, divided by 1000 like the other
    // loaders' tables.
    for (i = 0; i < this._channelStorage.getChannels();	i+=3) {
      int channel = i; // field is one int.

      ChannelInfoBuf chanid = new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf PeakToPeak = new ChannelInfoBuf();
      PeakToPeak.append("  Peak-to-peak:");

      for (int chcnt = 0; chcnt < 3 && channel < this._channelStorage.getChannels(); channel++, chcnt++) {

        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 10;

        chanid.padTo(cur_column + 4);
        chanid.append("" + this._channelStorage.getChannelID(channel));

        DataSet cdara = new DataSet(this._channelStorage.getData(channel));

        PeakToPeak.rightJustify(Misc.places((cdara.maxPeak()-cdara.minPeak())/1000., 6)+"V", value_column);
      }

      buf = buf + chanid.toString(	) + "\n";
      buf = buf + PeakToPeak.toString() + "\n";

      buf = buf + "\n";
    }
    buf = buf + "\n";

    // Replaces whatever header the storage held.
    this._channelStorage.setHeader(buf);

  }

  // if the three mappings starting at channel are all zero, or do not cover
  // channel..channel+2, reset them to a one-to-one mapping
  private void validateChannelMapping (GenericEvent event, int channel)
  {
  	// The three mapping entries starting at channel are checked together: each low-7-bit value
  	// minus channel must hit 0, 1 and 2 once each. Mappings 4, 3, 5 at channel 3 give 1, 0, 2 and
  	// are kept; 3, 3, 5 miss offset 1 and are reset to 3, 4, 5.
  	int i;
  	boolean found[] = new boolean[3];
  	boolean unInitialized = true;
  	boolean invalidMapping = false;
  	
  	found[1] = found[2] = found[0] = false;
  	
  	for (i = channel; i < (channel + 3); i++) {
      // The inverted bit 0x80 is masked off before comparing.
      int x = event.getChannelPhysicalMapping(i) & 0x7F;
      if (x != 0) unInitialized = false;
      x -= channel;
      if (x >= 0 && x <= 2) {
      	found[x] = true;
      }
  	}
  	
  	invalidMapping = !found[0] || !found[1] || !found[2];

  	// An all-zero group also counts as unset and is reset to a one-to-one mapping.
  	if (unInitialized || invalidMapping) {
  		event.setChannelPhysicalMapping(channel, channel);
  		event.setChannelPhysicalMapping(channel + 1, channel + 1);
  		event.setChannelPhysicalMapping(channel + 2, channel + 2);
  	}
  }

  /**
   * Returns one indented line for each mask whose bit is set in vi: GPS status 0x30 lists "GPS not
   * locked" and "GPS power is ON". Bits outside every mask are ignored once any mask has matched.
   * With no match, 0 prints "None Known" and any other value "Unknown" with its hex value.
   */
  private String eMask(int vi, int masks[], String names[])
  {
  	String str = "";
    
    for (int i = 0; i < masks.length; i++) {
      if ((vi & masks[i]) != 0)
      	str = str + "  " + names[i] + "\n";
    }
    
    if (str.length() == 0) {
    	if (vi == 0) {
        str = str + "None Known\n";
      } else {
        str = str + "Unknown (" + Misc.toHex(vi, 4) + ")\n";
      }
    }
    
    return str;
  }
  
  /**
   * Returns the names whose value equals vi, each after a space so it can follow a label directly:
   * clock source 3 gives " GPS". With no match it returns " Unknown" with the hex value.
   */
  private String eVal(int vi, int values[], String names[]) 
  {
  	String str = "";
    
    for (int i = 0; i < values.length; i++) {
      if (vi == values[i])
        str = str + " " + names[i];
    }
    
    if (str.length() == 0) str = str + " Unknown (" + Misc.toHex(vi, 4) + ")";
    
    return str; 
  }
  
  /**
   * Formats a millisecond time in GMT, or in local time when localTime is true, as "Mon D, YYYY
   * HH:MM:SS.mmm". Zero returns "none", so unset times print that way.
   */
  private String convertTime (long gmtms, boolean localTime)
  {
  	if (gmtms == 0) return "none";
  	
  	GregorianCalendar j = (localTime ? new LocalCalendar(gmtms) : new GMTCalendar(gmtms));
  	
  	StringBuffer s = new StringBuffer();
  	// MONTH is 0-based, so month 2 reads characters 6 to 9, "Mar".
  	int z = j.get(Calendar.MONTH)*3;  	
  	s.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(z, z + 3));
  	s.append(" " + j.get(Calendar.DAY_OF_MONTH));
  	s.append(", " + j.get(Calendar.YEAR));
  	s.append("  " + Misc.itoa(j.get(Calendar.HOUR_OF_DAY), 2));
  	s.append(":" + Misc.itoa(j.get(Calendar.MINUTE), 2));
  	s.append(":" + Misc.itoa(j.get(Calendar.SECOND), 2));
  	s.append("." + Misc.itoa(j.get(Calendar.MILLISECOND), 3));
  
  	return s.toString();
  }

  // --------------------------- menu callbacks ---------------------------------

  void fileExit_actionPerformed(ActionEvent e) {
    // The Exit menu uses the same close path as the window's close button.
    closeDown();
  }

  // user is wanting to select one or more files to display
  void open_actionPerformed(ActionEvent e) 
  {
  	// The filter chosen last time, saved as its description.
  	String s = _cfg.getValue("EXTENSION"); 	// last file filter used (if any)
  	int type = -1;

  	JFileChooser fc1 = new JFileChooser(_filePath);
    fc1.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc1.setMultiSelectionEnabled(true);
    fc1.setDialogTitle(Language.translate("Open a file to view"));
    
    // Every extension except the remembered one becomes a filter, and the remembered one is set
    // last so it is selected when the dialog opens. Without a match, the last extension in the
    // list is selected.
    for (int i = 0; i < supportedExtensions.length; i++) {
      if (s != null && s.startsWith(supportedExtensions[i])) {
      	type = i;
      } else {
        fc1.setFileFilter(new ExtFileFilter(supportedExtensions[i]));
      }
    }
    
    if (type >= 0) fc1.setFileFilter(new ExtFileFilter(supportedExtensions[type]));
    
    // Cancelling returns before any state changes, so the current data stays shown.
    if (fc1.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    
    // reset any previous file selection
    _dfiles = _tfiles = null;
    // Files picked here belong to the user and must survive closeDown.
    _filesAreTemporary = false;
    _stationSN = null;
    determineApplicationTitle();

    // An empty selection leaves both arrays null, and the load then gives zero channels.
    File files[] = fc1.getSelectedFiles();
    if (files.length > 0) {
          
      _dfiles = new String[files.length];
      _tfiles = new String[files.length];
      
      for (int i = 0; i < files.length; i++) {      
        // Both arrays hold the same path, because files from disk need no separate display name.
        _dfiles[i] = _tfiles[i] = files[i].getPath();  // _tfiles & _dfiles same when from file system
      }
    }

    // The next Open and Save As start in this folder.
    _filePath = fc1.getCurrentDirectory().getPath();
      
    // The wait cursor covers the whole load, including any dialogs the loaders open.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    loadAndDisplayData();
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    _cfg.setValue("PATH", fc1.getCurrentDirectory().getPath());
    
    // The filter is remembered only when an extension identified the type (indices 0 to 5), not
    // when content probing did.
    if (_fileTypeIndex >= 0 && _fileTypeIndex < supportedExtensions.length) {
      _cfg.setValue("EXTENSION", fc1.getFileFilter().getDescription());    
    }

    // On success the title is rebuilt with the start time and serial number set during loading.
    if (openSuccess) determineApplicationTitle();         
  }

  // allows the user to save a local copy of each current file
  void saveAs_actionPerformed(ActionEvent e) 
  {   	
  	// Shows one save dialog per file, each copying the read path to the chosen place. Each dialog
  	// starts in the last folder used and proposes the display name's last path part. Cancelling
  	// any dialog, or a failed copy, skips the remaining files.
  	if (_tfiles == null) return;
  	for (int i = 0; i < _tfiles.length; i++) {
	    JFileChooser fc1 = new JFileChooser(_filePath);
	    fc1.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc1.setDialogTitle(Language.translate("Save local copy of file"));
	
	    String inputFile = FileUtil.fixPath(_dfiles[i]);
	    int k = inputFile.lastIndexOf(File.separatorChar);
	    if (k >= 0) {
	      inputFile = inputFile.substring(k + 1);
	    }
	    
	    File file = new File(inputFile);
	    
	    fc1.setSelectedFile(file);
	
	    if (fc1.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
	
	    try {
	      FileUtil.copy(_tfiles[i], fc1.getSelectedFile().getPath());
	    } catch (IOException ie) {
	      GUI.error(Language.translate("File copy:") + " " + ie.toString());
	      return;
	    }
	    
	    // The chosen folder becomes the start folder for the next dialog, including the next file
	    // in this loop.
	    _cfg.setValue("PATH", fc1.getCurrentDirectory().getPath());  
	    _filePath = fc1.getCurrentDirectory().getPath();
    }
  }

	// prints the full Single/Multi Channel Panel
  void print_actionPerformed(ActionEvent e) 
  {
  	// Prints the pane that is currently on screen.
  	KPrintPanel printPane = null ;
  	
  	if (_multiCh) {
  		printPane = multiChanPane;
  	} else {
  		printPane = singleChanPane;
  	}

  	// Set before rePaintAll so the titles switch to channel IDs. A cancelled print job (null)
  	// clears it again and changes nothing else.
  	_isPrinting = true;
  	
    int i;
    PageAttributes pageAttributes = new PageAttributes() ;
    pageAttributes.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE) ;
    PrintJob pj = getToolkit().getPrintJob(this, Language.translate("File Viewer"), null, pageAttributes);
    if (pj == null) _isPrinting = false;
    if(pj != null) {

    	// Small plain fonts for the printed panels; the preference fonts return after printing.
    	titleFont = new Font("Dialog", Font.PLAIN, 6);
    	superFont = new Font("Dialog", Font.PLAIN, 4);
    	rePaintAll();
      printPane.printJobSetup(pj) ;

      if (_multiCh) {
      	// seqLast is the highest selected channel; only that panel gets different skipAxisScale
      	// flags from the others.
      	int seqLast = -1;
      	for (i = 0; i < _channelStorage.getChannels(); i++) {
      		if ((_multiChBitmap & (1 << i)) != 0) seqLast = i;
      	}

      	for (i = 0; i < _channelStorage.getChannels(); i++) {
      		if ((_multiChBitmap & (1 << i)) != 0) {
		      	_kPanels[i].skipAxisScale( (i != seqLast), false, (i == seqLast));
        		displayColors(_kPanels[i], _negDisplay);      	
		      	printPane.printGraphic(_kPanels[i]); 
      		}
      	}
      } else {
      	displayColors(_kPanels[_channelIndex], _negDisplay);      	
        printPane.printGraphic(_kPanels[_channelIndex]);
      }

      // The legend carries the window title, including file name, start time and serial number.
      printPane.printLegend(new Font("Dialog", Font.PLAIN, 6), 
                   Color.black, frameTitle, true);
    
      // print full page, then set all panels back to default (false):            
      printPane.printJobCompleted(pj, true) ;
      
      _isPrinting = false;
      
	  	// Restores the screen fonts, then resets every panel's skipAxisScale flags and colours
	  	// before repainting.
	  	titleFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]);
	  	superFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize] - 2);
      for (i = 0; i < _channelStorage.getChannels(); i++) {
		    _kPanels[i].skipAxisScale(false, false, false);
        displayColors(_kPanels[i], _negDisplay);      	
      }      
      
    	rePaintAll();
    }    
  }

//---display header & allow save to disk if desired
  void header_actionPerformed(ActionEvent e) {
    // The header dialog runs on its own thread so this handler returns at once. SAVEPATH, starting
    // from the home directory, is passed in, and the folder the dialog reports is stored for next
    // time.
    Thread t = new Thread(new Runnable() {
      public void run() {
    String defaultPath = _cfg.getValue("SAVEPATH", System.getProperty("user.home"));
    ScrollMessageDialog mfd = new ScrollMessageDialog(_thisFrame,
        _channelStorage.getHeader(),
        "Header display",
        new Font("Monospaced", Font.PLAIN, 12),
        600, 400,
        false,                  // non-modal dialog
        defaultPath,
        ".txt");
    
    _cfg.setValue("SAVEPATH", mfd.getSavePath()); 
      }
    });
    t.start();
   }

  void grid_actionPerformed(ActionEvent e, boolean rePaint) {
  	// rePaint is true from the menu item and false from the toolbar. The toolbar toggle has
  	// already flipped its own state, so that state is copied; the menu leaves the button
  	// unchanged, so its state is inverted. DAC mode, multichannel, negative display and cursor
  	// follow the same pattern.
  	if (rePaint) {
  		_grid = !gridButton.isSelected();  // toggle
  	} else {
  		_grid = gridButton.isSelected();
  	}
  	
  	gridButton.setSelected(_grid);
    // Saved as "true"/"false" text even when nothing is loaded; the panels are updated only after
    // a successful load.
    _cfg.setValue("GRID", "" + _grid);      // default is FALSE

    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      _kPanels[i].setGridMode(_grid);
    }
    rePaintAll();    
  }

  void dacMode_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_dacMode = !dacModeButton.isSelected(); // toggle
  	} else {
  		_dacMode = dacModeButton.isSelected();
  	}
  	
  	dacModeButton.setSelected(_dacMode);
    _cfg.setValue("DACMODE", "" + _dacMode);      // default is FALSE

    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      _kPanels[i].setDacMode(_dacMode);
    }
    rePaintAll();    
  }

  /**
   * Only the layout changes: rePaintAll picks the single or multichannel pane from _multiCh.
   */
  void multiCh_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_multiCh = !multiChButton.isSelected(); // toggle
  	} else {
  		_multiCh = multiChButton.isSelected();
  	}
  	
  	multiChButton.setSelected(_multiCh);
    _cfg.setValue("MULTICH", "" + _multiCh);      // default is TRUE    

    if (!openSuccess) return;
    rePaintAll();
  }

  void selectCh_actionPerformed(ActionEvent e, boolean rePaint) {
    int i;

    if (!openSuccess) return;
    
	  // In multichannel view a multi-select dialog rebuilds the bitmap from the chosen IDs, and
	  // every channel whose ID matches is selected, so duplicate IDs select together. A null
	  // result keeps the old selection.
	  if (multiChButton.isSelected()) {
  		String s0[] = new String[_channelStorage.getChannels()];
  		for (i = 0; i < _channelStorage.getChannels(); i++) {
  			s0[i] = _channelStorage.getChannelID(i);
  		}

  		StringSelectDialog ssd = new StringSelectDialog(this,
  						              Language.translate("Select channels"),
					             			Language.translate("File Viewer"), 
					             		  s0, true, 0);
			String selectedChans[] = ssd.getSelections();
			
	    if (selectedChans != null) {
	    	// An empty selection clears every bit, so the multichannel pane shows no panels.
	    	_multiChBitmap = 0;

	    	for (i = 0; i < selectedChans.length; i++) {
	    		String st = selectedChans[i];
	    		for (int j = 0; j < _channelStorage.getChannels(); j++) {
	    			if (st.equals(_channelStorage.getChannelID(j))) {
	    				_multiChBitmap |= (1 << j);
	    			}
	    		}
	    	}
	    	
		    multiChanPane.removeAll();
		    multiChanPane.setLayout(gridLayout2);
		    gridLayout2.setColumns(_columns);
		    
		    int k = 0;
		    for (i = 0; i < 32; i++) {
		    	if ((_multiChBitmap & (1 << i)) != 0) k++;
		    }
		    if (k > _channelStorage.getChannels()) {
		    	k = _channelStorage.getChannels();
		    }
			    
		    // Rows are the selected count divided by columns, rounded up: 5 channels in 2 columns
		    // need 3 rows.
		    k = (k + _columns - 1) / _columns;
		    gridLayout2.setRows(k);
		    gridLayout2.setVgap(5);
	    }
		} else {
  		String s0[] = new String[_channelStorage.getChannels()];
  		for (i = 0; i < _channelStorage.getChannels(); i++) {
  			s0[i] = _channelStorage.getChannelID(i);
  		}

  		StringSelectDialog ssd = new StringSelectDialog(this,
  						              Language.translate("Select channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
			// In single view the chosen index becomes the shown channel; -1 means nothing was
			// chosen.
			int s = ssd.getIndex();      
			if (s >= 0) {
				_thisFrame._channelIndex = s;
				_thisFrame.rePaintAll();
			}
		}
		
    // Repaints in every case so a new selection or grid size takes effect.
    rePaintAll();
  }
  
  void negDisplay_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_negDisplay = !negDisplayButton.isSelected(); // toggle
  	} else {
  		_negDisplay = negDisplayButton.isSelected();
  	}
  	
  	negDisplayButton.setSelected(_negDisplay);
    _cfg.setValue("NEGDISPLAY", "" + _negDisplay);      // default is FALSE     

    // New colours are applied to every panel, shown or not, so switching views keeps them
    // consistent.
    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      displayColors(_kPanels[i], _negDisplay);
    }
    rePaintAll();
  }

//---select number of columns for multichannel display
  void columns_actionPerformed(LabeledChoiceField e) {
    // The combo index is columns minus one, so index 1 means 2 columns; an unchanged value returns
    // at once.
    if (_columns == (int) e.getComboBox().getSelectedIndex() + 1) return;
    
    _columns = (int) e.getComboBox().getSelectedIndex() + 1;
    _cfg.setValue("COLUMNS", "" + _columns);      // default is one

    if (!openSuccess) return;
    multiChanPane.removeAll();
    multiChanPane.setLayout(gridLayout2);
    gridLayout2.setColumns(_columns);
    
    int k = 0;
    for (int i = 0; i < 32; i++) {
    	if ((_multiChBitmap & (1 << i)) != 0) k++;
    }
    if (k > _channelStorage.getChannels()) {
    	k = _channelStorage.getChannels();
    }
    
    // 7 selected channels in 3 columns give (7 + 2) / 3 = 3 rows.
    k = (k + _columns - 1) / _columns;
    gridLayout2.setRows(k);
    gridLayout2.setVgap(5);
    rePaintAll();
  }

  void units_actionPerformed(ActionEvent e) {
    // The index must follow the order of the unit label arrays.
    _units = unitsSelect.getComboBox().getSelectedIndex();
    _cfg.setValue("UNITS", "" + _units);

    if (!openSuccess) return;
    rePaintAll();
  }

  void wizard_actionPerformed(ActionEvent e) {
    // The setup dialog gets the second preferences file, which may be null.
    FileViewerAdvDlg dlg = new FileViewerAdvDlg
        (this, this, _msbCfg);
    dlg.setModal(true);
    dlg.setVisible(true);
  }
  
  void meanRemoval_actionPerformed(LabeledChoiceField e) {
  	// Rebuilds each panel's data set from the stored samples, subtracting the mean only when the
  	// new value is 1, then resets the axis limits for the new data.
  	if (_meanRemoval != (int) e.getComboBox().getSelectedIndex()) {
	  	_meanRemoval = (int) e.getComboBox().getSelectedIndex();
      _cfg.setValue("MEANREMOVE", "" + _meanRemoval);
    
      if (!openSuccess) return;
      for (int i = 0; i < _channelStorage.getChannels(); i++) {
    		DataSet ds = new DataSet(_channelStorage.getData(i));
    		if (_meanRemoval == 1) ds.removeMean();
    		_kPanels[i].setDataSet(0, ds);  		
      }
      setInitialDisplayLimits();      
  	}
  }
  
  void autoScale_actionPerformed(LabeledChoiceField e) {
  	// 0 fixed, 1 common, 2 per channel. setInitialDisplayLimits does nothing before a successful
  	// load.
  	if (_autoScale != (int) e.getComboBox().getSelectedIndex()) {
	  	_autoScale = (int) e.getComboBox().getSelectedIndex();
      _cfg.setValue("AUTOSCALE", "" + _autoScale);
    
      setInitialDisplayLimits();
  	}
  }

  void fontSize_actionPerformed(LabeledChoiceField e) {
  	// New fonts take effect through a full reload, which reads every file again and may show the
  	// per-channel dialogs again.
  	if (_fontSize != (int) e.getComboBox().getSelectedIndex()) {
	  	_fontSize = (int) e.getComboBox().getSelectedIndex();
  		titleFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]);
  		superFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize] - 2);
      _cfg.setValue("FONTSIZE", "" + _fontSize);
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      loadAndDisplayData();
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  	}
  }

  void cursor_actionPerformed(ActionEvent e, boolean rePaint) {
  	// Cursor mode is not saved in the preferences. While it is set, rePaintAll turns mouse editing
  	// on and zoom off.
  	if (rePaint) {
  		_cursor = !cursorButton.isSelected(); // toggle
  	} else {
  		_cursor = cursorButton.isSelected();
  	}
  	
  	cursorButton.setSelected(_cursor);

    if (!openSuccess) return;
    rePaintAll();
  }

	void reSyncX_actionPerformed(ActionEvent e) {
		
		// Lists channel IDs so the user can pick a reference; -1 cancels.
		String s0[] = new String[_channelStorage.getChannels()];
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			s0[i] = _channelStorage.getChannelID(i);
		}

		StringSelectDialog ssd = new StringSelectDialog(this, 
						              Language.translate("Reference channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
		int n = ssd.getIndex();
		
		if (n < 0) return;
		
		// Converts the reference's visible sample range to seconds and applies it to every other
		// channel at its own rate, keeping their y limits. 400 to 1200 at 200 samples per second
		// is 2 to 6 s, which becomes 200 to 600 on a 100 samples per second channel.
		double left = _kPanels[n].getLeft() / _kPanels[n].getSps();
		double right = _kPanels[n].getRight() / _kPanels[n].getSps();
		
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			if ( i != n) {
        _kPanels[i].setLinearDataLimits (
            left * _kPanels[i].getSps(), _kPanels[i].getTop(), 
            right * _kPanels[i].getSps(), _kPanels[i].getBottom());		
			}
		}
		
		if (openSuccess) rePaintAll();
	}

	void reSyncY_actionPerformed(ActionEvent e) 
	{

		String s0[] = new String[_channelStorage.getChannels()];
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			s0[i] = _channelStorage.getChannelID(i);
		}

		StringSelectDialog ssd = new StringSelectDialog(this, 
						              Language.translate("Reference channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
		int n = ssd.getIndex();
		
		if (n < 0) return;
		
		// Copies the reference channel's top and bottom to every other channel, keeping each one's
		// x range.
		double top = _kPanels[n].getTop();
		double bottom = _kPanels[n].getBottom();
		
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			if ( i != n) {
        _kPanels[i].setLinearDataLimits (_kPanels[i].getLeft(), top, 
		        _kPanels[i].getRight(), bottom); 		
			}
		}
		
		if (openSuccess) rePaintAll();
	}

	void zoomOut_actionPerformed(ActionEvent e) {
		// Restores the limits chosen by _autoScale, undoing any zoom or re-sync.
		setInitialDisplayLimits();
	}

  void about_actionPerformed(ActionEvent e) {
    GUI.info(
    "ASC " + Language.translate("File Viewer") + " - v4.0\n" +
    "Copyright (c) 2005-2023, Acme Seismic Corp.");
  }
  
  // handle closing window
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // Default processing runs first; on closing, geometry is saved, temporary files are removed,
    // and the frame is disposed of or the JVM exits.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeDown();
    }
  }

  void closeDown() 
  {
    // Saves geometry only if the window has been shown.
    if (_wmm != null) _wmm.saveXYWH();
    
    // cleanup any temp files
    if (_tfiles != null) {
    	// Temporary files are deleted only when they were handed in as temporary.
    	if (_filesAreTemporary) {
	      for (int i = 0; i < _tfiles.length; i++) {
	        File file = new File(_tfiles[i]);
	        file.delete();
	      }
    	}

      // all done - get out!
      if (!_sysExitEnabled) {
        // Disposing happens only when a file list exists and exiting is off.
        dispose();
      }     
    }            
    
    // Exit happens after cleanup so temporary files are removed first.
    if (_sysExitEnabled) {
      System.exit(0);      
    }
  }


    // ----------------------------------------------------------------------
    // Scales a raw value to the current y-axis units and appends the unit label.

    String scaleAndLabel(double rawCounts) {
        // Converts a value in the stored data's units to the current unit for the shown channel,
        // using the same factors as the acceleration case of rePaintAll, and adds a short unit
        // name. In unit 2, 1250 at 1.25 V/g gives 1.0 before formatting, labelled g. Counts keep
        // one decimal.
        double efactor = 1.;
        int nPlaces = 6;
        String units = "";

        switch (_units) {
        case 0:
            // Counts
            efactor = 1.E-3 / _channelStorage.getFullScale(_channelIndex)
                    * _channelStorage.getFullScaleADC(_channelIndex);
            units = "cts";
            nPlaces = 1;
            break;

        case 1:
            // Raw data is voltage x 10^-3; therefore multiply by 10^-3
            efactor = 1.E-3;
            units = "V";
            break;

        case 2:
            // Sensor units; raw data is sensor units x 10^-3
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex);
            units = "g";
            break;

        case 3:
            // Sensor units times g in cm/s^2
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex) * 980.665;
            units = "cm/s^2";
            break;

        case 4:
            // Sensor units times 981 cm/s^2, labelled as gal
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex) * 981.;
            units = "gal";
            break;

        default:
            break;
        }

        return Misc.places(rawCounts * efactor, nPlaces) + units;
    }

    // ----------------------------------------------------------------------
    // Data values

    class ChannelStorage {
        /**
         * Set by allocStorage; every per-channel array has this length.
         */
        private int _nChannels;
        /**
         * Each row is created by setIndividualNScans, so setData for a channel only works after
         * its scan count is set.
         */
        private double _data[][] = null; // indexed by ch#, bsn
        private int _fullScaleADC[] = null; // display deltas in bits, and in this way also
        private double _fullScale[] = null; //      voltage-, sensor-, and mks-units
        private double _sensitivity[] = null;
        private String _title[] = null;
        private String _channelID[] = null;
        private String _individualStationID[] = null;
        private int _individualNScans[] = null;
        private double _individualSPS[] = null;
        private long _individualStartTime[] = null;
        private int _type[] = null;

        /**
         * Text shown by the header dialog; holds a placeholder message until a loader replaces it.
         */
        private String _header = null;

        /**
         * Channel type codes written by loadAndDisplayData and read by rePaintAll's label switch.
         */
        private final static int ACCELERATION = 0;
        private final static int VELOCITY = 1;
        private final static int DISPLACEMENT = 2;
        private final static int DRIFT = 3;

        ChannelStorage() {
            super();
            _nChannels = 0;
            _header = "A file must be opened first!";
        }

        /**
         * Replaces every per-channel array and discards all earlier channels. The header string is
         * left as it is, so loaders reset it themselves.
         */
        public void allocStorage(int nChannels) {
            _nChannels = nChannels;

            _data = new double[_nChannels][];
            _fullScaleADC = new int[_nChannels];
            _fullScale = new double[_nChannels];
            _sensitivity = new double[_nChannels];
            _title = new String[_nChannels];
            _channelID = new String[_nChannels];
            _individualStationID = new String[_nChannels];
            _individualNScans = new int[_nChannels];
            _individualSPS = new double[_nChannels];
            _individualStartTime = new long[_nChannels];
            _type = new int[_nChannels];
        }

        // ------------------------------------------------------------------
        // Interrogation
        public boolean checkAggregateChannelTimes() {
            // Finds the latest start and the earliest end over all channels, then trims each
            // channel to that window. Times are milliseconds, and nms is milliseconds per sample.
            long aggregateStartTime = Long.MIN_VALUE, aggregateEndTime = Long.MAX_VALUE;
            double nms;
            long endTime;
            int newNScans, diff;
            double tmp[];

            // Established aggregate start and end times.
            for (int i = 0; i < _nChannels; ++i) {
                nms = 1000. / _individualSPS[i];
                if (aggregateStartTime < _individualStartTime[i])
                    aggregateStartTime = _individualStartTime[i];
                // A channel's end is its start plus scans times the sample period: 1000 scans at
                // 100 samples per second end 10000 ms after the start.
                endTime = _individualStartTime[i] + (long) (_individualNScans[i] * nms);
                if (aggregateEndTime > endTime)
                    aggregateEndTime = endTime;
            }

            // Less than 1000 ms of overlap fails and leaves the data as it was.
            if ((aggregateEndTime - aggregateStartTime) < 1000) // I.e., shorter than 1 s.
                return false;

            // Now prune all channels to the aggregate time frame.
            for (int i = 0; i < _nChannels; ++i) {
                nms = 1000. / _individualSPS[i];
                // Example: A starts at 0 ms and B at 2000 ms, both at 100 samples per second with
                // 1000 scans. The window is 2000 to 10000 ms, so newNScans is 800. A has diff 200
                // and keeps samples 200 to 999 with start 2000; B has diff 0 and keeps its array,
                // but its scan count drops to 800.
                newNScans = (int) ((aggregateEndTime - aggregateStartTime) / nms);
                diff = (int) ((aggregateStartTime - _individualStartTime[i]) / nms);
                // Prune if needed
                if (diff > 0) {
                    tmp = new double[newNScans];
                    for (int j = 0; j < newNScans; ++j)
                        tmp[j] = _data[i][j + diff]; // step across # of scans in diff
                    _data[i] = tmp;
                    _individualStartTime[i] = aggregateStartTime;
                }

                // Limit the scan count to newNScans
                _individualNScans[i] = newNScans;
            }

            return true;
        }

        // ------------------------------------------------------------------
        // Manipulations
        public void setData(int ch, int i, double data) {
            // No allocation happens here; the channel's row must already have been created by
            // setIndividualNScans.
            _data[ch][i] = data;
        }

        /**
         * Full-scale counts, full-scale volts and volts per g for one channel, used for every
         * later unit conversion.
         */
        public void setBitWeights(int ch, int fsADC, double fs, double sens) {
            _fullScaleADC[ch] = fsADC;
            _fullScale[ch] = fs;
            _sensitivity[ch] = sens;
        }

        public void setTitle(int ch, String title) {
            _title[ch] = title;
        }

        public void setHeader(String header) {
            _header = header;
        }

        public int getChannels() {
            return _nChannels;
        }

        // Also allocates the channel's data buffer.
        public void setIndividualNScans(int ch, int nScans) {
            _individualNScans[ch] = nScans;
            // Calling this again after setData throws away that channel's samples.
            _data[ch] = new double[nScans];
        }

        public void setIndividualSPS(int ch, double SPS) {
            _individualSPS[ch] = SPS;
        }

        public void setIndividualStartTime(int ch, long startTime) {
            _individualStartTime[ch] = startTime;
        }

        public void setChannelType(int ch, int type) {
            _type[ch] = type;
        }

        public double[] getData(int ch) {
            return _data[ch];
        }

        public void setChannelID(int ch, String id) {
            _channelID[ch] = id;
        }

        public String getChannelID(int ch) {
            return _channelID[ch];
        }

        public void setIndividualStationID(int ch, String stationID) {
            _individualStationID[ch] = stationID;
        }

        public String getIndividualStationID(int ch) {
            return _individualStationID[ch];
        }

        double getFullScale(int ch) {
            return _fullScale[ch];
        }

        /**
         * Returns the stored integer count as a double, so divisions by it in callers are floating
         * point.
         */
        double getFullScaleADC(int ch) {
            return _fullScaleADC[ch];
        }

        double getSensitivity(int ch) {
            return _sensitivity[ch];
        }

        String getTitle(int ch) {
            return _title[ch];
        }

        int getIndividualNScans(int ch) {
            return _individualNScans[ch];
        }

        double getIndividualSPS(int ch) {
            return _individualSPS[ch];
        }

        long getIndividualStartTime(int ch) {
            return _individualStartTime[ch];
        }

        public int getChannelType(int ch) {
            return _type[ch];
        }

        String getHeader() {
            return _header;
        }
    }

    /**
     * Each adapter below forwards one event to the matching frame method; toggle handlers get
     * false from toolbar adapters and true from the *Menu adapters.
     */
    class FileViewerFrame_wizard_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_wizard_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.wizard_actionPerformed(e);
        }
    }

    class FileViewerFrame_zoomOut_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_zoomOut_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.zoomOut_actionPerformed(e);
        }
    }

    class FileViewerFrame_reSyncY_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_reSyncY_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.reSyncY_actionPerformed(e);
        }
    }

    class FileViewerFrame_reSyncX_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_reSyncX_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.reSyncX_actionPerformed(e);
        }
    }

    class FileViewerFrame_cursor_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_cursor_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.cursor_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_cursorMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_cursorMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.cursor_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_selectCh_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_selectCh_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.selectCh_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_multiCh_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_multiCh_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multiCh_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_selectChMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_selectChMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.selectCh_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_multiChMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_multiChMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multiCh_actionPerformed(e, true);
        }
    }
    class FileViewerFrame_dacMode_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_dacMode_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.dacMode_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_dacModeMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_dacModeMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.dacMode_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_negDisplay_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_negDisplay_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.negDisplay_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_negDisplayMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_negDisplayMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.negDisplay_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_grid_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_grid_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.grid_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_gridMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_gridMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.grid_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_header_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_header_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.header_actionPerformed(e);
        }
    }

    class FileViewerFrame_units_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_units_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.units_actionPerformed(e);
        }
    }

    class FileViewerFrame_fileExit_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_fileExit_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.fileExit_actionPerformed(e);
        }
    }

    class FileViewerFrame_print_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_print_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.print_actionPerformed(e);
        }
    }

    class FileViewerFrame_saveAs_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_saveAs_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.saveAs_actionPerformed(e);
        }
    }

    class FileViewerFrame_open_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_open_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.open_actionPerformed(e);
        }
    }

    /**
     * Installed by rePaintAll on the panel of the single-channel view. Keys arrive as decimal
     * key-code strings: 34 steps to the previous channel and 33 to the next, within the channel
     * count, while 80, 82 and 68 compute peak-to-peak, RMS and RMS in dB over the visible range of
     * the shown channel.
     */
    class KeyPressCallback implements StringCallback {
        public KeyPressCallback(FileViewerFrame frame) {
            super();
            _frame = frame;
        }

        FileViewerFrame _frame = null;

        public void handle(String key) {
            // Page Down
            if (key.equals(String.valueOf(34))) {
                // Stops at channel 0; the repaint shows the new channel's panel and moves the
                // callback to it.
                if (_frame._channelIndex > 0) {
                    --_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Page Up
            else if (key.equals(String.valueOf(33))) {
                // Stops at the last channel.
                if (_frame._channelIndex < (_frame._channelStorage.getChannels() - 1)) {
                    ++_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Calculate peak to peak value.
            else if (key.equals(String.valueOf(80))) {
                String meanType;
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        // Limits the calculation to the visible x range: a view from 400.0 to
                        // 1200.0 uses samples 400 through 1199.
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        // The user picks the preprocessing, and a cancelled choice (null) skips
                        // the calculation.
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                // Detrend sets mean type 2 before the same removeMean call that
                                // -Mean uses.
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // Span between the highest and lowest value, turned into display units
                            // by scaleAndLabel.
                            double peak = dsmod.maxPeak() - dsmod.minPeak();
                            GUI.info("Peak-to-peak: " + scaleAndLabel(peak));
                        }
                    }
                }
            }
            // Calculate RMS
            else if (key.equals(String.valueOf(82))) {
                String meanType;
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // RMS over the same visible range, in the same display units.
                            double rms = dsmod.rms();
                            GUI.info("RMS: " + scaleAndLabel(rms));
                        }
                    }
                }
            }
            // Calculate RMS in dB...
            else if (key.equals(String.valueOf(68))) {
                String meanType;
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // There's no unit conversion for dB rms -- dB are done with respect to full scale.
                            double ndb = dsmod.rmsIndB(_channelStorage.getFullScale(_channelIndex));
                            GUI.info("RMS in dB: " + Misc.places(ndb, 1));
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Toolbar keyboard handler: channel navigation and calculations in single channel view
    static class ToolBarKeyboardInputHandler extends KeyAdapter {
        /**
         * The static handler reaches frame state through _frame and _owner; every construction in
         * jbInit passes this frame for both.
         */
        FileViewerFrame _frame = null;
        private final FileViewerFrame _owner;

        public ToolBarKeyboardInputHandler(FileViewerFrame owner, FileViewerFrame frame) {
            super();
            _owner = owner;
            _frame = frame;
        }

        /**
         * Keys are handled only in single-channel view, and every press is consumed whether or not
         * it was handled.
         */
        public void keyPressed(KeyEvent evt) {
            if (!_frame._multiCh) // Only in single channel view
                handle(String.valueOf(evt.getKeyCode()));
            evt.consume();
        }

        /**
         * Same key codes and calculations as KeyPressCallback, acting on _owner's current channel.
         */
        public void handle(String key) {
            // Page Down
            if (key.equals(String.valueOf(34))) {
                if (_frame._channelIndex > 0) {
                    --_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Page Up
            else if (key.equals(String.valueOf(33))) {
                if (_frame._channelIndex < (_frame._channelStorage.getChannels() - 1)) {
                    ++_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Calculate peak to peak value.
            else if (key.equals(String.valueOf(80))) {
                String meanType;
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        // Uses the visible range of _owner's current panel, with the same
                        // end-exclusive bound.
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            double peak = dsmod.maxPeak() - dsmod.minPeak();
                            // Scaled with _owner's current unit and channel.
                            GUI.info("Peak-to-peak: " + _owner.scaleAndLabel(peak));
                        }
                    }
                }
            }
            // Calculate RMS
            else if (key.equals(String.valueOf(82))) {
                String meanType;
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            double rms = dsmod.rms();
                            // RMS shown in the current display unit.
                            GUI.info("RMS: " + _owner.scaleAndLabel(rms));
                        }
                    }
                }
            }
            // Calculate RMS in dB...
            else if (key.equals(String.valueOf(68))) {
                String meanType;
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // There's no unit conversion for dB rms -- dB are done with respect to full scale.
                            double ndb = dsmod.rmsIndB(_owner._channelStorage.getFullScale(_owner._channelIndex));
                            GUI.info("RMS in dB: " + Misc.places(ndb, 1));
                        }
                    }
                }
            }
        }
    }
}
