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

public class FileViewerFrame extends JFrame 
{
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel oneChanPane = new JPanel();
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
    Vector velocities = new Vector();
    Vector displacements = new Vector();
    Vector drifts = new Vector();
    int[] _fontSizes = {12,14,16,18,20,22,24};
    /**
     * Titles are bold 12 point from _fontSizes[0]; superFont is two points smaller, at 10.
     */
    Font titleFont = new java.awt.Font("Dialog", 1, _fontSizes[0]);
    Font superFont = new java.awt.Font("Dialog", 1, _fontSizes[0] - 2);
    String _stationSN = null;
    boolean _isPrinting = false;
    String frameTitle = "File Viewer";
    /**
     * -1 has all 32 bits set, so every channel bit starts out on.
     */
    int _multiChBitmap = -1; // initially, present all availble channels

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
     * The four unit arrays are parallel: one unit index picks the matching label from each, so all
     * must keep five entries in the same order.
     */
    String accelerationUnitChoices[] = {
	Language.translate("Counts"),
	Language.translate("Volts"),
	Language.translate("g"),
	Language.translate("cm/s^2"),
	Language.translate("gal")};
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
    String _dfiles[] = null;
    String _tfiles[] = null;
    /**
     * Entry order must stay in step with EVT_INDEX through COSMOS_INDEX below; reordering or
     * inserting here shifts every index.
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
     * The first six indices are positions in supportedExtensions. MSEED_INDEX through MSM_INDEX
     * lie past its last entry, so only indices 0 to 5 may be used to index that array.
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
     * ".v0" appears both here and in supportedExtensions.
     */
    String multiFileExtensions[] = {
		"MSEED",
        "SAC",
        ".v0"
    };
    /**
     * -1 matches none of the index constants.
     */
    int _fileTypeIndex = -1;

    ChannelStorage _channelStorage = null;
    KGraphicPanel _kPanels[] = null;
    ConfigFile _cfg = null;
    ConfigFile _msbCfg = null;
    String _filePath = null;
    int _autoScale = 1;
    int _meanRemoval = 1;
    int _columns = 1;
    int _fontSize = 0;
    /**
     * 1 selects the second entry of each unit array, which is "Volts".
     */
    int _units = 1;
    int _fullScaleADC = 8388608;
    int _asciiSampleRate = 200;
    boolean _skipTheTimeChannel = false;
    int _asciiChannelCount = 4;
    double _fullScaleVolts = 2.5;
    double _sensitivity = 1.25; // Volts/g
    boolean _grid = false;
    boolean _negDisplay = false;
    boolean _dacMode = false;
    boolean _multiCh = true;
    boolean _cursor = false;
    boolean _allChannelsAreTheSame = false;
    int _channelIndex = 0; // for single channel display
    Color _legendColor = Color.black;
    boolean openSuccess = false;
    private boolean _sysExitEnabled = false;
    private boolean _filesAreTemporary = true;
    private String _commonTimeString = null;
    private FileViewerFrame _thisFrame;

    public FileViewerFrame(String[] dfiles, String[] tfiles) 
    {
	// The arrays are kept as passed, not copied, so later changes by the caller show through.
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
        // Runs even when jbInit throws, so the frame is packed with whatever components were built
        // before the failure.
        pack();
	// Set only after jbInit and pack, so it is still null while the components are being built.
	_thisFrame = this;
    }

    /**
     * Leaves _dfiles and _tfiles null.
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

    public boolean openSuccess()
    {
	return openSuccess;
    }

    public void setSysExitEnabled(boolean enabled)
    {
	_sysExitEnabled = enabled;
    }

    public void filesAreTemporary(boolean temporary)
    {
	_filesAreTemporary = temporary;
    }

    /**
     * Window size and position are restored only when the frame is shown. Hiding skips the metrics
     * file, and each show builds a new WinMetricsMgr.
     */
    public void setVisible(boolean vis)
    {
	if(vis)
	{
	    String winMetricsFilePath = System.getProperty("user.home") +
		File.separatorChar +
		"FileViewerWinMetrics.cfg";
	    // The default size is half the screen plus 40 pixels of width; for example, a 1920x1080
	    // screen gives 1000x540.
	    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	    _wmm = new WinMetricsMgr(this, 
				     new Dimension((d.width/2) + 40, 
						   d.height/2), 
				     winMetricsFilePath);
	    _wmm.setXYWH();
	}
	super.setVisible(vis);
    }

}
