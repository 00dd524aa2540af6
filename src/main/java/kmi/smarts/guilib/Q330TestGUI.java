/*
 * Builds the test station window for a digitizer and runs the state machine that inspects incoming
 * sample data during tests. The constructor reads a per-user config in the home directory, which
 * names the main test config, and fills in defaults in memory when the main config can't be read;
 * its MPlus flag picks which set of test controls is used. onInit must run before any data
 * arrives, since it sizes the per-channel arrays from the hardware config. arrivals then filters
 * each data block and, holding the frame's lock, acts on it by _arrivalState: it gathers blocks
 * into _collections, or checks samples against the per-channel _calLimit until every channel
 * agrees, then falls back to ARRIVAL_TOSS. broadcasts enables the controls when a "PreEvent
 * Published" message comes in, and BroadcastWorker asks the frame for a status update about every
 * three seconds.
 */
package kmi.smarts.guilib;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import javax.swing.border.TitledBorder;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import java.text.DecimalFormat;
import kmi.tools.SystemCall;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.SMARTSModuleFactory;
import java.awt.Frame;
import javax.swing.JDialog;
import java.awt.AWTEvent;
import java.awt.event.ActionListener;
import javax.swing.border.EmptyBorder;
import kmi.tools.GMTCalendar;

public class Q330TestGUI extends JFrame {
	/*
	*    this is the GUI for the Quanterra Q330S+ test.
	*/
	private String _icfgName = null;
	/**
	 * Per-user database config, shared by all instances because it is static; it holds UnitSN and
	 * LBBSN, which the constructor blanks and displayTitle fills in.
	 */
	private static ConfigFile _icfg = null;
	private String _cfgName = null;
	/**
	 * Main test config, whose path comes from the Q330CfgDB key of _icfg.
	 */
	private static ConfigFile _cfg = null;
	private String _lbbName = null;
	private static ConfigFile _lbb = null;
	private String _testName = null;
	/**
	 * Read from the MPlus key of _cfg; it decides which checkboxes and manual buttons broadcasts
	 * enables.
	 */
	private boolean _mPlusMode = false;
	private long _lastStatusUpdateTime = 0;
	//
	//	Q330S+ and M+ commands
	//
	private static final int MPLUS_CMD_ZERO_LEVEL		= 0;
	private static final int MPLUS_CMD_CHECK_LBB_PLUS	= 1;
	private static final int MPLUS_CMD_HR_PLUS_LEVEL    = 3;
	private static final int MPLUS_CMD_HR_MINUS_LEVEL    = 4;
	private static final int MPLUS_CMD_LR_PLUS_LEVEL    = 5;
	private static final int MPLUS_CMD_LR_MINUS_LEVEL    = 6;
	private static final int MPLUS_CMD_DAC_SPANX1 = 8;
	private static final int MPLUS_CMD_DAC_SPANX2 = 9;
	private static final int MPLUS_CMD_MPOS_OPEN = 10;
	private static final int MPLUS_CMD_MPOS_ZERO = 11;
	private static final int MPLUS_CMD_MPOS_PLUS = 12;
	private static final int MPLUS_CMD_MPOS_MINUS = 13;
	private static final int MPLUS_CMD_HR_PLUS_LEVEL_CMRR    = 14;
	private static final int MPLUS_CMD_HR_MINUS_LEVEL_CMRR    = 15;
	private static final int MPLUS_CMD_LR_PLUS_LEVEL_CMRR    = 16;
	private static final int MPLUS_CMD_LR_MINUS_LEVEL_CMRR    = 17;
	//
	//	Layout components
	//
	JMenuBar      jMenuBar  = new JMenuBar();
	private JMenu jMenuConfig = new JMenu();
	private JMenuItem jMenuConfigTestGUI = new JMenuItem();
	private JMenuItem jMenuConfigDB = new JMenuItem();
	private JMenuItem jMenuConfigCal = new JMenuItem();
	private JMenuItem jMenuConfigExport = new JMenuItem();
	private JMenu jMenuHelp = new JMenu();
	private JMenuItem jMenuHelpAbout = new JMenuItem();
	private JLabel      customerBar = new JLabel();
	private JPanel  JPanel1 = new JPanel();
	private JPanel JPanel1Combo = new JPanel();
	private JPanel JPanel1a = new JPanel();
	private JPanel JPanel1b = new JPanel();
	private JPanel  JPanel2 = new JPanel();
	private JPanel JPanel1button = new JPanel();
	private JPanel MPlusSPlusButtons = new JPanel();
	private JPanel JPanel1status = new JPanel();
	private JPanel JPanel1tests = new JPanel();
	private JPanel JPanel1selects = new JPanel();
	private JScrollPane JScrollPane2 = new JScrollPane();
	private JPanel statusPane = new JPanel();
	private JButton [] scButtons = null;
	private JButton jTest1 = new JButton("Reboot Q330S+");
	private JButton jTest7 = new JButton("Run Selected");
	private JButton jTest8 = new JButton("Change Ranges");
	private JButton jTestA = new JButton("Abort Tests");
	private JButton jTestB = new JButton("All");
	private JButton dacOut = new JButton("DAC Step");
	private JButton q330Gain = new JButton("Gain");
	private JCheckBox jCheck2 = new JCheckBox();
	private JCheckBox jCheck3 = new JCheckBox();
	private JCheckBox jCheck4 = new JCheckBox();
	private JCheckBox jCheck5 = new JCheckBox();
	private JCheckBox jCheck6 = new JCheckBox();
	private JCheckBox jCheck9 = new JCheckBox();
	private JCheckBox jCheck10 = new JCheckBox();
	private JCheckBox jCheck11 = new JCheckBox();
	//
	//	Labels for Q330S+ test boxes
	//
	private JLabel jLabel2 = new JLabel("Hi Span/Zero");
	private JLabel jLabel3 = new JLabel("Lo Span/Zero");
	private JLabel jLabel4 = new JLabel("DAC Span/Zero");
	private JLabel jLabel5 = new JLabel("Temp & ESN");
	private JLabel jLabel6 = new JLabel("MPOS Span/Zero");

	private JLabel jLabel9 = new JLabel("Cal Filter");
	private JLabel jLabel10 = new JLabel("Repeat");
	private JLabel jLabel11 = new JLabel("Q330M+");
	//
	//	Q330M+ buttons
	//
	private JCheckBox jCheckM2a = new JCheckBox();
	private JLabel jLabelM2a = new JLabel("Hi Span/Zero");
	private JCheckBox jCheckM3a = new JCheckBox();
	private JLabel jLabelM3a = new JLabel("Lo Span/Zero");
	private JCheckBox jCheckM5 = new JCheckBox();
	private JLabel jLabelM5 = new JLabel("CMRR Test");
	private JCheckBox jCheckM4 = new JCheckBox();
	private JLabel jLabelM4 = new JLabel("DAC Span/Zero");
	private JCheckBox jCheckM6 = new JCheckBox();
	private JLabel jLabelM6 = new JLabel("MPOS Span/Zero");

	private JButton systemActivity = new JButton();
	private Color activityColor = Color.gray;
	private LabeledTextField lastDataTime = null;
	private JTextField statusMsg = new JTextField();
	//
	//	Status bits
	//
	private static final int SCBITS_A1						= 0x01;
	private static final int SCBITS_A2						= 0x02;
	private static final int SCBITS_A3						= 0x04;
	private static final int SCBITS_CE_A					= 0x08;
	private static final int SCBITS_B1						= 0x10;
	private static final int SCBITS_B2						= 0x20;
	private static final int SCBITS_B3						= 0x40;
	private static final int SCBITS_CE_B					= 0x80;
	//
	//  Test return values.
	//
	private static final int TEST_OK						  = 0;
	private static final int TEST_BAD						   = 1;
	//
	//  Samples tossed, then kept, after a step edge
	//
	private static final int DROOP_TOSS					   = 30;
	private static final int DROOP_SIZE						= 70;
	//
	//
	private int _scBits = 0;
	private int _lastSCBits = -1;
	private String [] _buttonLabels = {"A1", "A2", "A3", "CE-A", "B1", "B2", "B3", "CE-B"};
	private boolean _firstTimeSCSetup = true;
	/**
	 * The workers are only constructed here; nothing in this constructor starts them.
	 */
	private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker(this);
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	private TestWorker _testWorker = new TestWorker(this);
	private int _digCount = 0;
	private int _msgCount = 0;
	private int _nChannels = 0;
	private boolean _published = false;
	/**
	 * Outside MPOS gathering, arrivals drops every block whose rate differs from this value.
	 */
	private int _expectedSPS = -1;
	/**
	 * Has six slots so the mass position channels fit. onInit allocates only the array, so each
	 * Vector must exist before a gather state is entered, because arrivals calls size() on the
	 * first nc of them.
	 */
	private Vector[] _collections = null;
	private int _collectionSize = 0;
	/**
	 * Holds the blocks still missing on the channel with the fewest collected, so it tracks the
	 * slowest channel.
	 */
	private int _collectRemaining = 0;
	private DataSet[] _dataSets = null;
	private ConfigFile _report = null;
	/**
	 * Per-channel threshold that the checking states compare sample values against.
	 */
	private int[] _calLimit = null;
	private int[] _calToss = null;
	private int[] _calCounter = null;
	/**
	 * Per-channel pass flag; a checking state ends only once the first _nChannels flags are all
	 * true. ARRIVAL_BOTH_TRANSITIONS never clears a flag, so the flags must be cleared before
	 * entering that state.
	 */
	private boolean[] _calValidate = null;
	private int[][] _calAtStep = null;
	/**
	 * _ping and _pong keep the two most recent blocks per channel, with _pong the newer one.
	 */
	private SMARTSData[] _ping = null;
	private SMARTSData[] _pong = null;
	/*
	*  Whether the LBB tests still need to be run.
	*/
	private boolean _lbbTestRequired = true;
	/*
	*  What arrivals() does with incoming data
	*/
	private static final int ARRIVAL_TOSS = 0;
	private static final int ARRIVAL_GATHER_DATA = 2;
	private static final int ARRIVAL_HIGHER_THAN = 3;
	private static final int ARRIVAL_LOWER_THAN = 4;
	private static final int ARRIVAL_LOWER_THAN_MINUS = 5;
	private static final int ARRIVAL_GATHER_MPOS = 6;
	private static final int ARRIVAL_BOTH_TRANSITIONS = 7;
	private static final int ARRIVAL_EDGE_TRANSITION = 8;
	/**
	 * arrivals reads and changes this only inside synchronized(this), so other code that switches
	 * states should take the same lock.
	 */
	private int _arrivalState = ARRIVAL_TOSS;
	private Q330TestGUI _testGUI = null;

	/**
	 * The per-user config is read first because it names the main config; if it is missing, the
	 * program exits with status 0.
	 */
	public Q330TestGUI() {
		super();
		_icfgName = System.getProperty("user.home")
			+ String.valueOf(File.separatorChar)
			+ "Q330CfgDB.cfg";
		_icfg = new ConfigFile(_icfgName);
		try {
			_icfg.read();
		} catch(IOException ioe) {
			GUI.error("Can't find home/Q330CfgDB.cfg");
			System.exit(0);
		}
		//	Major config stuff
		_cfgName = _icfg.getValue("Q330CfgDB", "H:\\Q330S+\\ATECfg\\Q330Test.cfg");
		_cfg = new ConfigFile(_cfgName);
		try {
			_cfg.read();
		} catch(IOException ioe) {
			// No config file yet, fill in defaults.
			_cfg.setValue("SampleRate", "100");
			_cfg.setValue("ReportDir", "C:\\Temp\\");
			_cfg.setValue("DBDir", "C:\\Temp\\");
			_cfg.setValue("StartupDelay", "300");
			_cfg.setValue("ShortDelay", "60");
			_cfg.setValue("ZeroSize", "300");
			//
			//  Zero limits, in volts and in LSB counts
			//
			_cfg.setValue("ZeroLimitVolts", "0.000120");
			_cfg.setValue("ZeroLimitCounts", "100");
			_cfg.setValue("SymmetryLimit", "6");
			_cfg.setValue("HighNoiseLimit", "132");
			_cfg.setValue("LowNoiseLimit", "131");
			_cfg.setValue("SampleSize", "60");
			_cfg.setValue("SpanError", "0.5");
			//	DAC step test values
			_cfg.setValue("DACSettle", "10");
			_cfg.setValue("DACSample", "20");
			_cfg.setValue("DACZeroLimit", "5");
			_cfg.setValue("DACSymmetryLimit", "100");
			_cfg.setValue("DACSpanLimit", "1");
			//	Mass pos test settings
			_cfg.setValue("MPOSSettle", "15");
			_cfg.setValue("MPOSSample", "60");
			_cfg.setValue("MPOSSpanLimit", "10");
			_cfg.setValue("MPOSZeroLimit", "2");
			//	Wait for GPS lock
			_cfg.setValue("WaitGPS", "false");
			_cfg.setValue("MPlus", "false");
		}
		// Both serial numbers are blanked at every start, before displayTitle reads them.
		_icfg.setValue("UnitSN", "");
		_icfg.setValue("LBBSN", "");
		_mPlusMode = _cfg.getBoolean("MPlus", false);
		/*
		*	Display the serial number in whatever's available
		*/
		displayTitle();
		//
		//	Graphical layout
		//
		initComponents();
		_testGUI = this;
	}
	/**
	 * Sets the title from UnitSN, falling back on dig1.Name from the hardware config. A name equal
	 * to "dig1" counts as no name and gives "Unknown"; any name found is saved back to UnitSN. For
	 * example, with UnitSN null, dig1.Name "3412" and no LBBSN, the title is "Unit 3412, LBB s/n
	 * Unknown".
	 */
	public void displayTitle() {
		String sn = _icfg.getValue("UnitSN");
		if(sn == null) {
			/*
			* Fall back on the digitizer name from the hardware config
			*/
			sn = SMARTSModule.getHardwareConfig().getValue("dig1.Name");
			if(sn.equalsIgnoreCase("dig1")) {
				sn = null;
			}
		}
		if(sn == null) {
			sn = "Unknown";
		} else {
			_icfg.setValue("UnitSN", sn);
		}
		String lsn = _icfg.getValue("LBBSN", "Unknown");
		setTitle("Unit "+ sn + ", LBB s/n " + lsn);
	}
	/**
	 * Called for each incoming data block. EOF markers and trigger info are dropped, and a clone
	 * is made so the caller's block is not renumbered. Outside MPOS gathering, blocks are also
	 * filtered by rate and channel. The frame lock is held while the current state consumes the
	 * block.
	 */
	public void arrivals(SMARTSData sd) {
		/*
		*	Ignore EOF markers
		*/
		if(SDManipulator.isEOFMarker(sd) != false) {
			return;
		}
		/*
		* Ignore DT channels
		*/
		if(SDManipulator.isSysTriggerInfo(sd)) {
			return;
		}
		// The clone lets setChNumber below, and storage in _collections, leave the caller's object
		// untouched.
		sd = (SMARTSData) sd.clone();
		/*
		*	MPOS channels skip the rate and channel filtering
		*/
		if(_arrivalState != ARRIVAL_GATHER_MPOS) {
			if(sd.getSPS() != _expectedSPS) {
				return;
			}
			int ch = sd.getChNumber();
			// Channels run over two banks, so 1 to 2*_nChannels are accepted and anything else is
			// dropped.
			if(ch < 1 || ch > _nChannels * 2) {
				return;
			}
			/*
			*  Fold both channel banks onto 1.._nChannels
			*/
			ch = ((ch - 1) % _nChannels) + 1;
			sd.setChNumber(ch);
		}
		// While the frame is disabled, every block is ignored.
		if(isEnabled() == false) {
			return;
		}
		synchronized(this) {
			/*
			*	In MPOS mode the channel comes from the channel Id,
			*	the _collections etc, are larger
			*/
			int ch = sd.getChNumber();
			if(_arrivalState == ARRIVAL_GATHER_MPOS) {
				// Looks up the runtime parameter dig1.ch<n>.Id. Only ids starting with "vm" are
				// used, and the digits after "vm" give the slot number, so "vm4" goes to slot
				// index 3.
				String key = RuntimeParams.getParams().getValue(
					ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Id",
						"sta",
						"dig1"),
					"ch",
					"" + ch));
				if(key == null) {
					return;
				}
				if(key.startsWith("vm") == false) {
					return;
				}
				ch = Misc.atoi(key.substring(2));
			} else {
				// ch was already folded above, so this leaves it unchanged; for example, 2 stays 2
				// when _nChannels is 3.
				ch = ((ch - 1) % _nChannels) + 1;
			}
			int ch0key = ch - 1;
			// MPOS slots skip this range check, so ch0key must fall within the six slots of
			// _collections.
			if(_arrivalState != ARRIVAL_GATHER_MPOS && (ch < 1 || ch > _nChannels)) {
				return;
			}
			switch(_arrivalState) {
				case ARRIVAL_TOSS: {
					break;
				}
				case ARRIVAL_GATHER_MPOS:
				case ARRIVAL_GATHER_DATA: {
					/*
					*  Have we seen enough data?
					*/
					if(_collections[ch0key].size() < _collectionSize) {
						_collections[ch0key].add(sd);
						int ocur = Integer.MAX_VALUE;
						int nc = 0;
						/*
						*	nChannels replaced with 6 for MPOS
						*/
						if(_arrivalState == ARRIVAL_GATHER_MPOS) {
							nc = 6;
						} else {
							nc = _nChannels;
						}
						for(int i=0; i<nc; i++) {
							if(ocur > _collections[i].size()) {
								ocur = _collections[i].size();
							}
						}
						_collectRemaining = _collectionSize - ocur;
						if(ocur >= _collectionSize) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
				// A block passes only if every sample's magnitude is at least the limit, and one
				// low sample clears the flag. The state therefore ends only when the latest block
				// on every channel passes. With limit 1000, the samples 1200, -1500, 900 fail at
				// 900.
				case ARRIVAL_HIGHER_THAN: {
					int[] buf = sd.getSamples();
					boolean ok = true;  //  Assume all is well
					int nsmp = sd.getNSamples();
					out:
					for(int i=0; i<nsmp; i++) {
						if(Math.abs(buf[i]) < _calLimit[ch0key]) {  // Appears cal is not yet turned on
							ok = false;
							break out;
						}
					}
					_calValidate[ch0key] = ok;
					if(ok) {
						for(int i=0; i<_nChannels; i++) {
							if(_calValidate[i] == false) {
								ok = false;
								break;
							}
						}
						if(ok) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
				// The mirror of the check above: a block passes only if no sample's magnitude
				// exceeds the limit.
				case ARRIVAL_LOWER_THAN: {
					int[] buf = sd.getSamples();
					boolean ok = true;  //  Assume all is well
					int nsmp = sd.getNSamples();
					out:
					for(int i=0; i<nsmp; i++) {
						if(Math.abs(buf[i]) > _calLimit[ch0key]) {  // Appears cal is not yet turned off
							ok = false;
							break out;
						}
					}
					_calValidate[ch0key] = ok;
					if(ok) {
						for(int i=0; i<_nChannels; i++) {
							if(_calValidate[i] == false) {
								ok = false;
								break;
							}
						}
						if(ok) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
				// The comparison is signed, so negative samples of any size pass and only samples
				// above the limit fail. With limit 500, -20000 passes and 600 fails.
				case ARRIVAL_LOWER_THAN_MINUS: {
					int[] buf = sd.getSamples();
					boolean ok = true;  //  Assume all is well
					int nsmp = sd.getNSamples();
					out:
					for(int i=0; i<nsmp; i++) {
						if(buf[i] > _calLimit[ch0key]) {  // Appears cal is not yet turned off
							ok = false;
							break out;
						}
					}
					_calValidate[ch0key] = ok;
					if(ok) {
						for(int i=0; i<_nChannels; i++) {
							if(_calValidate[i] == false) {
								ok = false;
								break;
							}
						}
						if(ok) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
				// The flag is tested before this block is scanned. The block that first crosses
				// the limit is therefore still stored in _pong, with the block before it in _ping,
				// and after that both stop changing.
				case ARRIVAL_BOTH_TRANSITIONS: {
					/*
					 * Keep the last two blocks seen until the signal
					 * goes past the limit on this channel.
					 */
					if(!_calValidate[ch0key]) {
						_ping[ch0key] = _pong[ch0key];
						_pong[ch0key] = sd;
					}
					int[] buf = sd.getSamples();
					out:
					for(int i=0; i<sd.getNSamples(); i++) {
						if(Math.abs(buf[i]) > _calLimit[ch0key]) {
							_calValidate[ch0key] = true;
							break out;
						}
					}
					/*
					*	Is it done with yet?
					*/
					if(_calValidate[ch0key]) {
						boolean allDone = true;
						for(int i=0; i<_nChannels; i++) {
							if(!_calValidate[i]) {
								allDone = false;
								break;
							}
						}
						/*
						*	If all done, back to normal business
						*/
						if(allDone) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
				// Counts persist across blocks. A sample below the limit re-arms the counts to
				// toss 30 and store 70. Done is set by the first above-limit sample after the
				// buffer fills, which takes 101 consecutive above-limit samples after the last low
				// one. With both counts at zero, as onInit leaves them, the first above-limit
				// sample marks the channel done at once.
				case ARRIVAL_EDGE_TRANSITION: {
					int[] buf = sd.getSamples();
					boolean done = false;
					sampleLoop:
					for(int i=0; i<sd.getNSamples(); i++) {
						if(Math.abs(buf[i]) < _calLimit[ch0key]) {  // Below the limit, start over
							/*
							*	Skip the samples right after the edge
							*/
							_calToss[ch0key] = DROOP_TOSS;
							/*
							*  re-initialise the buffer as well
							*/
							_calCounter[ch0key] = DROOP_SIZE;
						} else if(_calToss[ch0key] > 0) {
							_calToss[ch0key]--;
						} else {
							if (_calCounter[ch0key] > 0) {
							 /*
							 *	Store the sample after the step
							 */
								 _calAtStep[ch0key][DROOP_SIZE - _calCounter[ch0key]] = buf[i];
								 _calCounter[ch0key]--;
							 } else {
								/*
								*	Buffer is full
								*/
								done = true;
								break sampleLoop;
							}
						}
					}
					// A block that ends before the buffer fills clears the flag, but the partly
					// filled buffer and its counts carry into the next block.
					_calValidate[ch0key] = done;
					if(done) {
						// Are all channels done?
						for(int i=0; i<_nChannels; i++) {
							if(_calValidate[i] == false) {
								done = false;
								break;
							}
						}
						// Yes, return normal state
						if(done) {
							_arrivalState = ARRIVAL_TOSS;
						}
					}
					break;
				}
			}
		}
	}
	/**
	 * The hardware NChannels value is halved with integer division, so 6 gives 3 and the default 3
	 * gives 1. Every per-channel array is sized from this result, and the state is reset to
	 * tossing data.
	 */
	public void onInit() {
		_nChannels = SMARTSModule.getHardwareConfig().getInt("NChannels", 3) / 2;
		/*
		*	Six slots so the mass position channels fit
		*/
		_collections = new Vector[6];
		_dataSets = new DataSet[6];
		_calLimit = new int[_nChannels];
		_calToss = new int[_nChannels];
		_calCounter = new int[_nChannels];
		_calValidate = new boolean[_nChannels];
		// Each row holds DROOP_SIZE samples taken after the step edge.
		_calAtStep = new int[_nChannels][DROOP_SIZE];
		_ping = new SMARTSData[_nChannels];
		_pong = new SMARTSData[_nChannels];
		_published = false;
		_arrivalState = ARRIVAL_TOSS;
	}
	/**
	 * Reacts to runtime messages. On "PreEvent" with Argv1 "Published", it enables the controls
	 * that belong to the current mode plus the common ones, disables "All", and sets _published.
	 */
	public void broadcasts(Parameters p) {
		String arg1;
		String action = p.getValue("Argv0", "");
		if(action.equalsIgnoreCase("Q330Test")) {
			p.getValue("Argv1", "");
			p.getValue("Argv2", "");
		}
		/*
		*  Looking for Published message,
		*  enable some buttons if event now ready.
		*/
		if(action.equalsIgnoreCase("PreEvent")) {
			arg1 = p.getValue("Argv1", "");
			if(arg1.equalsIgnoreCase("Published")) {
				// If the first mode checkbox is already enabled, an earlier Published message has
				// been handled, so "Ready" is not shown again. The controls are still re-enabled
				// either way.
				boolean msgOnly = false;
				//
				//	Already enabled means "Ready" was shown before
				//
				if(_mPlusMode) {
					msgOnly = jCheckM2a.isEnabled();
				} else {
					msgOnly = jCheck2.isEnabled();
				}
				// Enable the tests
				if(_mPlusMode) {
					jCheckM2a.setEnabled(true);
					jLabelM2a.setEnabled(true);
					jCheckM3a.setEnabled(true);
					jLabelM3a.setEnabled(true);
					jCheckM5.setEnabled(true);
					jLabelM5.setEnabled(true);
					jCheckM4.setEnabled(true);
					jLabelM4.setEnabled(true);
					jCheckM6.setEnabled(true);
					jLabelM6.setEnabled(true);
				} else {
					jCheck2.setEnabled(true);
					jLabel2.setEnabled(true);
				}
				// Enable the Q330S+ tests
				if(!_mPlusMode) {
					jCheck4.setEnabled(true);
					jLabel4.setEnabled(true);
					jCheck6.setEnabled(true);
					jLabel6.setEnabled(true);
					jCheck9.setEnabled(true);
					jLabel9.setEnabled(true);
					jCheck3.setEnabled(true);
					jLabel3.setEnabled(true);
				}
				// Enable the Q330M+ manual test buttons
				if(_mPlusMode) {
					dacOut.setEnabled(true);
					q330Gain.setEnabled(true);
				}
				jTest1.setEnabled(true);
				// Common for both platforms
				jCheck5.setEnabled(true);
				jLabel5.setEnabled(true);
				jTest7.setEnabled(true);
				jTest8.setEnabled(true);
				jTestB.setEnabled(false);
				/*
				*	Status bar message
				*/
				if(!msgOnly) {
					statusMessage("Ready");
				}
				_published = true;
			}
		}
	}
	/**
	 * Builds the icon straight from a file path. Swing reports a missing file through the icon's
	 * load status rather than by throwing an exception.
	 */
	ImageIcon loadImageFromFile(String name) {
		ImageIcon theIcon = new ImageIcon(name);
		return theIcon;
	}
	/**
	 * Background loop that calls gui.scStatusUpdate about every three seconds unless paused. now()
	 * cuts the wait short, and an interrupt ends the thread.
	 */
	static class BroadcastWorker extends Thread {
		boolean _paused = false;
		int _count = 0;
		private Q330TestGUI gui = null;
		BroadcastWorker(Q330TestGUI g) {
			gui = g;
			_paused = false;
			_count = 0;
		}
		public void run() {
			RuntimeParams.getParams();
			try {
				while(!isInterrupted()) {
					// The wait is 30 ticks of 100 ms each, about three seconds.
					_count = 30;
					/*
					*   Update the status unless paused
					*/
					if(!_paused) {
						gui.scStatusUpdate();
					}
					//  Wait about three seconds, or until now() is called
					while(_count > 0) {
						sleep(100);
						_count--;
					}
				}
			} catch(InterruptedException ie) {
				/*
				*	Interrupted, the thread ends
				*/
			}
		}
		public void pause() {
			_paused = true;
		}
		public void unpause() {
			_paused = false;
		}
		/**
		 * Zeroes the countdown, so the next update runs once the current 100 ms sleep ends.
		 */
		public void now() {
			_count = 0;
		}
	}

/*
 * Drives a test window with a row of eight toggle buttons, sets of test checkboxes and a status
 * pane, and records test results in a text file. The eight buttons stand for the bits of
 * `_scBits`. `scStatusUpdate` repaints them and broadcasts the mask through `SMARTSModule` once
 * data has arrived. `initComponents` builds the layout, starts the status and broadcast workers,
 * and, if tests are active, ticks the checkboxes named by the `DoTests` digits before starting the
 * test worker. `accumTestResults` removes a finished test's digit from `DoTests` and appends a
 * line to the results file. `updateDisplayOrganization` pauses both workers while it rebuilds the
 * content pane.
 */

	private void initComponents()
	{
		// Closing the window is routed to `exitForm` instead of disposing the frame.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		WindowListener listener = null;
		listener = new WindowAdapter() { public void windowClosing(WindowEvent e) { exitForm(e); }};
		this.addWindowListener(listener);

		this.setSize(new Dimension(640, 680));
		updateDisplayOrganization();

		RuntimeParams.getParams();
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
		this.setIconImage(Toolkit.getDefaultToolkit()
			.getImage(Q330TestGUI.class.getResource("kmilogo.gif")));

		//initialize components
		jMenuConfig.setMnemonic('C');
		jMenuConfig.setText(Language.translate("Configuration"));

		jMenuConfigTestGUI.setMnemonic('T');
		jMenuConfigTestGUI.setText(Language.translate("Test GUI "));
		jMenuConfigTestGUI.addActionListener(new Q330TestGUI_testgui_actionAdapter(this));
		jMenuConfigDB.setMnemonic('D');
		jMenuConfigDB.setText(Language.translate("LBB Database "));
		jMenuConfigDB.addActionListener(new Q330TestGUI_database_actionAdapter(this));
		jMenuConfigCal.setMnemonic('L');
		jMenuConfigCal.setText(Language.translate("LBB Calibration "));
		jMenuConfigCal.addActionListener(new Q330TestGUI_lbbcal_actionAdapter(this));
		jMenuConfigExport.setMnemonic('X');
		jMenuConfigExport.setText(Language.translate("LBB DB Export "));
		jMenuConfigExport.addActionListener(new Q330TestGUI_lbbexport_actionAdapter(this));
		jMenuConfig.add(jMenuConfigTestGUI);
		jMenuConfig.add(jMenuConfigDB);
		jMenuConfig.add(jMenuConfigCal);
		jMenuConfig.add(jMenuConfigExport);
		jMenuConfig.setBackground(Color.lightGray);
		jMenuBar.add(jMenuConfig);

		// help menu item
		jMenuHelpAbout.setMnemonic('A');
		jMenuHelpAbout.setText(Language.translate("About"));
		jMenuHelpAbout.addActionListener( new JMenuHelpAbout_ActionAdapter(this));

		// help menu
		jMenuHelp.setMnemonic('H');
		jMenuHelp.setText(Language.translate("Help"));
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar.add(jMenuHelp);

		// start with menu bar
		this.setJMenuBar(jMenuBar);
		// The frame is shown before the background workers start.
		this.setVisible(true);

		// start the threads to run in the background
		_statusUpdateWorker.start();
		_broadcastWorker.start();

		// check on whether we should start tests
		if (SMARTSModule.getTransientConfig().getBoolean("TestsActive",true))
		{
			_testName = SMARTSModule.getTransientConfig().getValue("TestName");
			// `DoTests` is a string of test digits. For example, "259" outside M+ mode ticks
			// `jCheck2`, `jCheck5` and `jCheck9`. Any other character is ignored, and so is '9' in
			// M+ mode.
			String tests = SMARTSModule.getTransientConfig().getValue("DoTests","");
			int len = tests.length();
			String dotests = "";
			for (int i=0; i<len; ++i)
			{
				if (_mPlusMode)
				{
					switch(tests.charAt(i))
					{
						case '2':
							jCheckM2a.setSelected(true);
							break;
						case '3':
							jCheckM3a.setSelected(true);
							break;
						case '4':
							jCheckM4.setSelected(true);
							break;
						case '5':
							jCheckM5.setSelected(true);
							break;
						case '6':
							jCheckM6.setSelected(true);
							break;
					}
				}
				else
				{
					switch(tests.charAt(i))
					{
						case '2':
							jCheck2.setSelected(true);
							break;
						case '3':
							jCheck3.setSelected(true);
							break;
						case '4':
							jCheck4.setSelected(true);
							break;
						case '5':
							jCheck5.setSelected(true);
							break;
						case '6':
							jCheck6.setSelected(true);
							break;
						case '9':
							jCheck9.setSelected(true);
							break;
					}
				}
			}
			// The test worker is created and started only after the checkboxes have been ticked
			// from `DoTests`.
			_testWorker = new TestWorker(this);
			_testWorker.start();
		}
	}
	
	void updateDisplayOrganization()
	{
		// Both workers are paused, then the calling thread sleeps two seconds, before any
		// component is removed; they are unpaused at the end of the rebuild.
		_statusUpdateWorker.pause();
		_broadcastWorker.pause();
		Misc.sleep(2000);
		// remove components
		this.getContentPane().removeAll();
		// specify new layout (set pane content size)
		this.getContentPane().setLayout(new BorderLayout(10,10));
		// add panels
		this.getContentPane().add(JPanel1, BorderLayout.CENTER);
		this.getContentPane().add(JPanel2, BorderLayout.SOUTH);

		// break JPanel1 down into internal organization
		JPanel1.removeAll();
		// Three rows: the button and mode panel, the test checkboxes, then the test action
		// buttons.
		JPanel1.setLayout(new GridLayout(3, 1));
		// A new button array replaces the old one; each adapter is given its index i, which links
		// the button to bit i.
		scButtons = new JButton[8];
		JPanel1button.setLayout(new FlowLayout(FlowLayout.LEFT));
		for (int i=0; i<8; ++i)
		{
			scButtons[i] = new JButton(_buttonLabels[i]);
			scButtons[i].addActionListener(new Q330TestGUI_scbuttons_actionAdapter(this,i));
			JPanel1button.add(scButtons[i]);
		}
		JPanel1a.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel1a.add(JPanel1button);
		JPanel panel;
		panel = new JPanel();
		// The M+ checkbox shows the current mode.
		if (_mPlusMode) jCheck11.setSelected(true); else jCheck11.setSelected(false);
		jCheck11.addActionListener(new Q330TestGUI_MPlusSPlus_actionAdapter(this));
		panel.add(jCheck11);
		panel.add(jLabel11);
		MPlusSPlusButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		MPlusSPlusButtons.add(panel);
		dacOut.addActionListener(new Q330TestGUI_dacOut_actionAdapter(this));
		q330Gain.addActionListener(new Q330TestGUI_q330Gain_actionAdapter(this));
		
		JPanel1b.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel1b.add(MPlusSPlusButtons);
		// The DAC Step and Gain buttons are added only in M+ mode, and they start disabled.
		if (_mPlusMode)
		{
			dacOut.setEnabled(false);
			JPanel1b.add(dacOut);
			q330Gain.setEnabled(false);
			JPanel1b.add(q330Gain);
		}
		JPanel1Combo.setLayout(new GridLayout(2, 1));
		JPanel1Combo.add(JPanel1a);
		JPanel1Combo.add(JPanel1b);
		JPanel1.add(JPanel1Combo);

		String [] onOff = new String[2];
		onOff[0] = "No";
		onOff[1] = "Yes";
		// Every test checkbox and its label start disabled. The six-row grid holds five rows in M+
		// mode and six otherwise, with Lo Span/Zero listed before Hi Span/Zero.
		if (_mPlusMode)
		{
			JPanel1selects.setLayout(new GridLayout(6, 1));
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM3a);
			panel.add(jLabelM3a);
			jCheckM3a.setEnabled(false);
			jLabelM3a.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM2a);
			panel.add(jLabelM2a);
			jCheckM2a.setEnabled(false);
			jLabelM2a.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM4);
			panel.add(jLabelM4);
			jCheckM4.setEnabled(false);
			jLabelM4.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM5);
			panel.add(jLabelM5);
			jCheckM5.setEnabled(false);
			jLabelM5.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM6);
			panel.add(jLabelM6);
			jCheckM6.setEnabled(false);
			jLabelM6.setEnabled(false);
			JPanel1selects.add(panel);
		}
		else
		{
			JPanel1selects.setLayout(new GridLayout(6, 1));
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck3);
			panel.add(jLabel3);
			jCheck3.setEnabled(false);
			jLabel3.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck2);
			panel.add(jLabel2);
			jCheck2.setEnabled(false);
			jLabel2.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck4);
			panel.add(jLabel4);
			jCheck4.setEnabled(false);
			jLabel4.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck6);
			panel.add(jLabel6);
			jCheck6.setEnabled(false);
			jLabel6.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck9);
			panel.add(jLabel9);
			jCheck9.setEnabled(false);
			jLabel9.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck5);
			panel.add(jLabel5);
			jCheck5.setEnabled(false);
			jLabel5.setEnabled(false);
			JPanel1selects.add(panel);
		}
		JPanel1.add(JPanel1selects);
		// Of the test buttons, only Reboot and Abort are left enabled here; Change Ranges, All and
		// Run Selected start disabled.
		jTest1.addActionListener(new Q330TestGUI_jtest1_actionAdapter(this));
		jTest1.setEnabled(true);
		JPanel1tests.add(jTest1);
		jTestA.addActionListener(new Q330TestGUI_jtestA_actionAdapter(this));
		JPanel1tests.add(jTestA);
		jTest8.addActionListener(new Q330TestGUI_jtest8_actionAdapter(this));
		jTest8.setEnabled(false);
		JPanel1tests.add(jTest8);
		jTestB.addActionListener(new Q330TestGUI_jtestB_actionAdapter(this));
		JPanel1tests.add(jTestB);
		jTestB.setEnabled(false);

		jTest7.addActionListener(new Q330TestGUI_jtest7_actionAdapter(this));
		jTest7.setEnabled(false);
		JPanel1tests.add(jTest7);
		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// The Repeat checkbox is read by `accumTestResults`: while it is ticked, a finished test
		// stays ticked and its result is also printed to standard output.
		panel.add(jCheck10);
		panel.add(jLabel10);
		JPanel1tests.add(panel);

		JPanel1.add(JPanel1tests);
		JPanel1.setDoubleBuffered(true);

		// insert JPanel2
		JPanel2.removeAll();
		JPanel2.setLayout(new BorderLayout(10,10));
		JPanel2.add(JScrollPane2);
		JPanel2.setDoubleBuffered(true);

		// status pane
		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);
		JPanel subPanel = new JPanel();
		panel = new JPanel();
		// add data activity button
		systemActivity.setText(" ");
		systemActivity.setToolTipText(Language.translate("Green=OK, Red=No Data"));
		systemActivity.setBackground(Color.gray);
		activityColor = Color.gray;
		// A new labeled field is created on each rebuild, so earlier references to `lastDataTime`
		// no longer point at the displayed field.
		lastDataTime = new LabeledTextField(Language.translate("Data Time"),"",false,null,true);
		lastDataTime.getLabel().setFont(new Font("Dialog",Font.BOLD,16));
		lastDataTime.getTextField().setFont(new Font("Dialog",Font.BOLD,14));
		lastDataTime.setToolTipText(Language.translate("Time of last received data"));
		subPanel.setBackground(Color.lightGray);
		subPanel.add(systemActivity);
		subPanel.add(lastDataTime);
		panel.setBackground(Color.lightGray);
		statusMsg.setBackground(Color.lightGray);
		statusMsg.setForeground(Color.red);
		panel.add(statusMsg);
		statusPane.setBackground(Color.lightGray);
		GridLayout gl = new GridLayout();
		gl.setRows(2);
		gl.setColumns(1);
		statusPane.setLayout(gl);
		statusPane.add(subPanel);
		statusPane.add(panel);
		// add status panel to scroll pane
		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		JScrollPane2.getViewport().add(statusPane);
		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
			Language.translate("System Status"),
			TitledBorder.CENTER,
			TitledBorder.TOP,
			new Font("Dialog",Font.BOLD,14), Color.white));
		JScrollPane2.setBackground(Color.GRAY);
		JScrollPane2.setDoubleBuffered(true);

		statusMessage("Starting Up");

		// Set again after a rebuild so the setup broadcast precedes the next mask broadcast.
		_firstTimeSCSetup = true;
		_statusUpdateWorker.unpause();
		_broadcastWorker.unpause();
	}// end of updateDisplayOrganization() method

	final void exitForm(WindowEvent event)
	{
	}// end of exitForm() method

	private void quit()
	{
		_statusUpdateWorker.interrupt();
		System.exit(0);
	}// end of quit() method

	/**
	 * Acts only when the mask differs from the last one sent and `DataIntegrator.NArrivals` is
	 * above zero. With no arrivals, it asks the broadcast worker to run now. With arrivals but an
	 * unchanged mask, it does nothing.
	 */
	void scStatusUpdate()
	{
		// get latest status parameters
		Parameters params = RuntimeParams.getParams();
		if (_scBits != _lastSCBits && params.getLong("DataIntegrator.NArrivals",0) > 0)
		{
			if (scButtons != null)
			{
				// The setup command goes out once, ahead of the first mask broadcast after startup
				// or a rebuild.
				if (_firstTimeSCSetup)
				{
					Parameters p1 = new Parameters();
					p1.setValue("Argc","1");
					p1.setValue("Argv0","q330scsetup");
					SMARTSModule.broadcast(p1);
					_firstTimeSCSetup = false;
				}
				scButtonStates();
				// The mask is recorded as sent before broadcasting, so an equal mask is not sent
				// again on the next poll.
				_lastSCBits = _scBits;
				// broadcast changes
				Parameters p2 = new Parameters();
				// Sent as a command plus one argument: `q330ssc` and the mask in decimal. For
				// example, with A1 and A3 set, bits 0 and 2 give "5".
				p2.setValue("Argc","2");
				p2.setValue("Argv0","q330ssc");
				p2.setValue("Argv1",""+_scBits);
				SMARTSModule.broadcast(p2);
			}
		}
		else if (params.getLong("DataIntegrator.NArrivals",0) <= 0)
			_broadcastWorker.now();
	}

	/**
	 * Walks bits 0 to 7, shifting `bit` left each pass. A clear bit paints button i black with
	 * white text, and a set bit paints it white with black text. For example, mask 129 (bits 0 and
	 * 7) whitens A1 and CE-B.
	 */
	void scButtonStates()
	{
		int bit = 1;
		for (int i=0; i<8; ++i,bit<<=1)
		{
			if ((_scBits&bit) == 0)
			{
				scButtons[i].setBackground(Color.black);
				scButtons[i].setForeground(Color.white);
			}
			else
			{
				scButtons[i].setBackground(Color.white);
				scButtons[i].setForeground(Color.black);
			}
		}
		// update the status panel to show changes
		JPanel1status.revalidate();
	}
	
	/**
	 * Every character of `DoTests` equal to `testColumn` is dropped, so "2592" with "2" becomes
	 * "59". Because the comparison is made one character at a time, a `testColumn` longer than one
	 * character removes nothing.
	 */
	void accumTestResults(String testColumn, String comment, String status, JCheckBox jCheck)
	{
		ConfigFile t = SMARTSModule.getTransientConfig();
		String tests = t.getValue("DoTests","");
		int len = tests.length();
		String dotests = "";
		for (int i=0; i<len; ++i)
		{
			String ch = tests.substring(i,i+1);
			if (!ch.equals(testColumn)) dotests += ch;
		}
		t.setValue("DoTests",dotests);
		LocalCalendar lcal = new LocalCalendar(System.currentTimeMillis());
		// The name is `ReportDir` joined directly to `TestResults_`, the serial number, a
		// time-based file name and `.txt`. So `ReportDir` must end in a path separator, as the
		// default does. The name is stored as `TestName` so that later results go to the same
		// file.
		if (_testName == null)
		{
			String path = _cfg.getValue("ReportDir","C:\\Temp\\");
			_testName = path + "TestResults_" + _icfg.getValue("UnitSN","") +
				"_" + lcal.toFileName() + ".txt";
			t.setValue("TestName",_testName);
		}
		// The header is written only when the file does not exist yet, and `TestTime` is set only
		// then.
		boolean needsHeader = true;
		File efile = new File(_testName);
		if (efile.exists()) needsHeader = false;

		// write to file
		try
		{
			// The file is opened in append mode, so each call adds one `comment: status` line with
			// CRLF endings.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_testName,true));
			if (needsHeader)
			{
				out.write(new String("Test Results for Q330S+ s/n " +
					_icfg.getValue("UnitSN","") + "\r\n").getBytes());
				out.write(new String("Date: " + lcal.toUSAString() + "\r\n\r\n").getBytes());
				t.setValue("TestTime",lcal.toUSAString());
			}
			out.write(comment.getBytes());
			out.write(": ".getBytes());
			out.write(status.getBytes());
			out.write("\r\n".getBytes());
			out.close();
		}
		catch (IOException e)
		{
			// A write failure is only reported; `DoTests` has already been updated, and the
			// checkbox handling below still runs.
			GUI.error("Failed writing results: " + e.toString());
		}

		// Without Repeat, the finished test is unticked; with Repeat, it stays ticked and the
		// result is echoed to the console.
		if (!jCheck10.isSelected())
			jCheck.setSelected(false);
		else System.out.println("Result: " + comment + ": " + status);
	}

/*
 * Runs Q330 digitizer tests from a Swing frame. It checks and changes range and gain through
 * hardware.cfg and broadcast commands, and shows countdowns in a status field while it waits.
 * Collected sample blocks become DataSets, and their means, droop and noise go into a report
 * config. The wait methods share the per-channel _cal arrays and _arrivalState with sample
 * processing: they fill limits, set a scan code and poll until the state returns to 0. A typical
 * order is validateDataFlow, then validateHighRange or correctRange, a wait, and then makeDataSets
 * before any check, since every check reads _dataSets.
 */

    /**
     * Indicates if a particular test had not been run, writing text to
     * output file if so.
     * @param	textSymbol	Symbol to search for in DontTests param.
     * @param	msg		Message to put into report file if not run.
     * @param	reportHeaderWritten	True if header already on file.
     * @return				True if header is now on file.
     */
    boolean accumNotRun(String textSymbol, String msg, boolean reportHeaderWritten)
    {
	ConfigFile	transientCfg;	// Transient params
	BufferedOutputStream
			s;		// Out stream to results

	// Acts only when textSymbol appears anywhere in the DontTests string, as a substring match.
	// Otherwise the flag is returned unchanged.
	transientCfg = SMARTSModule.getTransientConfig();
	if (transientCfg.getValue("DontTests", "").indexOf(textSymbol) >= 0)
	    {
	    // The results name is fixed on first use and stored as TestName in the transient config.
	    // It joins ReportDir, UnitSN and a timestamp, so the SN part is empty if askSN has not
	    // run.
	    if (_testName == null)
		{
		LocalCalendar
			now;		// Date for filename
		String	fn;		// FIle name

		now = new LocalCalendar(System.currentTimeMillis());
		fn = _cfg.getValue("ReportDir", "C:\\Temp\\");
		_testName = fn + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" + now.toFileName() + ".txt";
		transientCfg.setValue("TestName", _testName);
		}
	    try
		{
		// Append mode, so each call adds one line. The header goes out once because the caller
		// passes the returned flag back in on the next call.
		s = new BufferedOutputStream(new FileOutputStream(_testName, true));
		if (!reportHeaderWritten)
		    {
		    s.write("\r\nTests not run: \r\n".getBytes());
		    reportHeaderWritten = true;
		    }
		s.write("  ".getBytes());
		s.write(msg.getBytes());
		s.write("\r\n".getBytes());
		s.close();
		}
	    catch (IOException e)
		{
		// Write errors are shown in a dialog and not rethrown; the flag is still returned.
		GUI.error("Failed writing non-results: " + e.toString());
		}
	    }
	return reportHeaderWritten;
	}

    /**
     * Displays test report from file in notepad.
     */
    void displayReport()
    {
	// Needs a results file name, which only accumNotRun sets here.
	if (_testName == null)
	    {
	    GUI.error("No test result file defined");
	    return;
	    }
	try
	    {
	    SystemCall.run("notepad " + _testName, false);
	    }
	catch (Exception e)
	    {
	    // Any failure to launch the editor is shown in a translated error dialog.
	    GUI.error(Language.translate("Can't notepad for") + " (" + _testName + "): " + e);
	    }
	}

    /**
     * Output the given msg to status-area field.
     * @param	msg	the message to post.
     */
    void statusMessage(String msg)
    {
	statusMsg.setText(msg);
	// Also echoes to stdout. Countdowns use statusOnlyMessage instead, so the log does not get a
	// line every second.
	System.out.println(msg);
	statusPane.revalidate();
	}

    /**
     * Output the given msg to status-area field without logging msg itself.
     * @param	msg	the message to post.
     */
    void statusOnlyMessage(String msg)
    {
	statusMsg.setText(msg);
	statusPane.revalidate();
	}

    /**
     * Ensures there is some data available upon which to run tests.
     * @return				True if validity for test set.
     */
    boolean validateDataFlow()
    {
	// Validate that data source is available
	if (!_published)
	    {
	    GUI.error("Data is not available yet. Please wait!");
	    return	false;
	    }
	return	true;
	}

    /**
     * Sets the sps for processing.  If it changed, waits for 30 seconds for
     * the system to pick up the change before returning.
     * @param	nsps New samplerate in Hz.
     */
    void setSPS(int nsps)
    {
	// Waits only when the rate changes. The new rate is recorded before the wait, and no command
	// is sent from here.
	if (_expectedSPS != nsps)
	    {
	    _expectedSPS = nsps;
	    int	remaining;		// Wait remaining

	    statusMessage("Changing sampling rates...");
	    // Blocks the calling thread for about 30 s, showing 00:30 down to 00:01.
	    for (remaining = 30; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}
	    }
	}

    /**
     * Confirms that the Q330 is in the given high-range mode.
     * @param	mode		The desired mode for the Q330, HIGH==0, LOW==1.
     * @param	gainIndex	The desired gain.
     * @param	dlgupd	Indicates if an error dialog should appear.
     * @return				True if mode is correct for access.
     */
    boolean validateHighRange(int mode, int gainIndex, boolean dlgupd)
    {
	final	String	errmsg = "Gain/Range wrong (is ";
	String	rngStr = "UNKNOWN";// Name of range for error message
	String	gainStr = "" + gainIndex;// Name of gain for error message
	int	preampMode;		// Actual Q330 mode
	boolean	wrongRange;		// True if wrong range
	boolean	wrongGain;		// True if wrong gain
	int	chanIdx;		// Loop index over chans
	
	// Ensure we are at desired range, and desired gain, so prep both
	// msg and error-return value
	preampMode = RuntimeParams.getParams().getInt("Q330Preamps",
	    -1);
	// Q330Preamps in the runtime params gives the current mode. When it is unset (-1) the
	// per-channel checks are skipped, and the final compare then fails for mode 0 or 1.
	wrongRange = wrongGain = false;
	if (preampMode >= 0)
	    {
	    int		chgain;		// Current gain
	    String	fullscale_label;// Key for fullscale
	    String	gain_label;	// Key for gain values
	    String	hwpath;		// Hardware config path
	    ConfigFile	hwcfg;		// Hardware config file
	    
	    // hardware.cfg is re-read from the working directory on every call. A read failure is
	    // ignored, so FullScale falls back to "x", which never matches, and gain falls back to 1.
	    hwpath = "." + File.separatorChar + "config" + File.separatorChar + "hardware.cfg";
	    hwcfg = new ConfigFile(hwpath);
	    try
		{
		hwcfg.read();
		}
	    catch (IOException e)
		{
		}
	    for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
		{
		// Keys come from the template with the station token and the 1-based channel number filled
		// in.
		fullscale_label = ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		    "ch", ""+(chanIdx + 1));
		gain_label = ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"),
		    "ch", ""+(chanIdx + 1));
		chgain = hwcfg.getInt(gain_label, 1);
		// Low mode (1) expects FullScale to be the exact text 2.5, and any other mode expects
		// 20.0. The comparison is textual, so "2.50" counts as a mismatch.
		if (preampMode == 1)
		    {
		    if (!hwcfg.getValue(fullscale_label, "x").equals("2.5"))
			{
			rngStr = "MISMATCHED";
			wrongRange = true;
			}
		    }
		else
		    {
		    if (!hwcfg.getValue(fullscale_label, "x").equals("20.0"))
			{
			rngStr = "MISMATCHED";
			wrongRange = true;
			}
		    }
		// Only the gain of the last mismatching channel ends up in the message.
		if (chgain != gainIndex)
		    {
		    gainStr = "" + chgain;
		    wrongGain = true;
		    }
		}
	    }
	if (mode != preampMode || wrongRange || wrongGain)
	    {
	    // For preamp mode 0 or 1 the switch replaces MISMATCHED with HIGH or LOW. With mode -1 the
	    // text stays UNKNOWN. For example, asking for (0, gain 1) with Q330Preamps 1 and a channel
	    // gain of 4 gives "Gain/Range wrong (is LOW:4)".
	    switch (preampMode)
		{
		case 0:
		    rngStr = "HIGH";
		    break;
		case 1:
		    rngStr = "LOW";
		    break;
		default:
		    break;
		}
	    // When dlgupd is false the failure is silent and only the return value reports it.
	    if (dlgupd)
		GUI.error(errmsg + rngStr + ":" + gainStr + ")");
	    return	false;
	    }
	return	true;
	}

    /**
     * Sets the Q330 in the desired range and gain, optionally resyncs and
     * waits for new data to arrive.
     * @param	mode	The desired mode for the Q330, HIGH==0, LOW==1.
     * @param	gainIndex	The desired gain.
     * @param	dconfirm	True if confirm by dialog
     * @param	resync	True to resync and wait for data afterwards.
     */
    void correctRange(int mode, int gainIndex, boolean dconfirm, boolean resync)
    {
	String	rgstr = "LOW";		// Mode string name
	String	hwpath;		// Hardware config path
	ConfigFile
		hwcfg;		// Hardware config file
	Parameters
		params;		// Parameters to broadcast
	int	chanIdx;		// Loop index over chans
	
	// Update the user and get confirmation if desired
	if (mode == 0)
	    rgstr = "HIGH";
	// Declining the dialog returns with nothing changed. Without the dialog the change goes ahead
	// and is only logged.
	if (dconfirm)
	    {
	    if (!GUI.getYesNo("Correct range to " + rgstr + "?", "Fix?"))
		return;
	    }
	else
	    System.out.println("Correcting range to " + rgstr + ", resyncing");

	// Correct both local and client side.  This means first setting
	// hardware config parameters, and then forwarding instructions to
	// cause changes to happen.
	hwpath = "." + File.separatorChar + "config" + File.separatorChar + "hardware.cfg";
	hwcfg = new ConfigFile(hwpath);
	// A read failure is ignored; the loop still sets keys and the file is still written.
	try
	    {
	    hwcfg.read();
	    }
	catch (IOException e)
	    {
	    }
	
	// Mode 1 (low) uses FullScale 2.5, mode 0 (high) uses 20.0;
	// RuntimeParams Q330Preamps follows the mode.
	String	newvalue;		// New value of parameter
	String fullscale_label;// Key for fullscale
	String gain_label;	// Key for gain values
	// Each channel's FullScale and Gain go into both the file copy and the shared hardware config,
	// so the scale helpers see the new values at once. Q330Preamps is rewritten on every pass with
	// the same value.
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    fullscale_label = ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", ""+(chanIdx + 1));
	    gain_label = ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"),
		"ch", ""+(chanIdx + 1));

	    if (mode == 1)
		{
		newvalue = "2.5";
		hwcfg.setValue(fullscale_label, newvalue);
		SMARTSModule.getHardwareConfig().setValue(fullscale_label, newvalue);
		RuntimeParams.getParams().setValue("Q330Preamps", "1");
		}
	    else
		{
		newvalue = "20.0";
		hwcfg.setValue(fullscale_label, newvalue);
		SMARTSModule.getHardwareConfig().setValue(fullscale_label, newvalue);
		RuntimeParams.getParams().setValue("Q330Preamps", "0");
		}
	    hwcfg.setValue(gain_label, "" + gainIndex);
	    SMARTSModule.getHardwareConfig().setValue(gain_label, "" + gainIndex);
	    }
	// Write failures are ignored, so the shared config holds the new values even if the file does
	// not.
	try
	    {
	    hwcfg.write();
	    hwcfg = null;
	    }
	catch (IOException e)
	    {
	    }

	// We have changed our config, now command SMARTS and the Q330 to
	// change.
	params = new Parameters();
	// Commands go out as Argc/ArgvN Parameters on one reused object. Argv1 from an earlier command
	// is still set when the single-argument commands are sent with Argc 1.
	params.setValue("Argc", "2");
	params.setValue("Argv0", "q330preampconfig");
	String mode_str = "low";
	// High range (mode 0) sends off. Low range sends high when gainIndex is above 8 and low
	// otherwise; for example, mode 1 with gain 16 sends high, and gain 4 sends low.
	if (mode == 1)
	    {
	    if (gainIndex > 8)
		mode_str = "high";
	    }
	else
	    mode_str = "off";		// High range, preamps off
	params.setValue("Argv1", mode_str);
	SMARTSModule.broadcast(params);

	// Set the gain level second.
	params.setValue("Argc", "2");
	params.setValue("Argv0", "q330gain");
	params.setValue("Argv1", "" + gainIndex);
	SMARTSModule.broadcast(params);

	// Save in Q330 memory, then pause 5 seconds.
	params.setValue("Argc", "1");
	params.setValue("Argv0", "q330savetoeeprom");
	SMARTSModule.broadcast(params);
	// Fixed 5 s pause after the save command.
	Misc.sleep(5000);

	// Only if wanted, resync and then wait for effect
	if (resync)
	    {
	    int	remaining;		// Wait for remaining
	    long	ngroups;		// Groups published before
	    
	    // Resync runs a 30 s countdown, then polls every 2 s until DataIntegrator.NGroupsPublished
	    // differs from the value read first, then runs a 15 s purge countdown. The poll has no
	    // deadline.
	    params.setValue("Argc", "1");
	    params.setValue("Argv0", "q330resync");
	    SMARTSModule.broadcast(params);
	    statusMessage("Waiting resync...");
	    for (remaining = 30; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}

	    // Wait until we have actual datagrams that are usable
	    params = RuntimeParams.getParams();
	    ngroups = params.getLong("DataIntegrator.NGroupsPublished", 0);
	    statusMessage("Waiting new data arrival");
	    while (ngroups == params.getLong("DataIntegrator.NGroupsPublished", 0))
		{
		Misc.sleep(2000);
		}
	    statusMessage("Purging...");
	    for (remaining = 15; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}
	    }
	statusMessage("Ready");
	}

    /**
     * Gets serial (tag) number for unit under test if none is set yet.  It is
     * normalized to be at least 4 chars long, leading zeroes if needed.
     * @return				False if entry was cancelled.
     */
    boolean askSN()
    {
	String	newval;			// New entered value

	// Prompts only while UnitSN is empty, so a stored SN is kept. Entered text goes through
	// Misc.atoi and is left-padded to 4 digits, for example 42 becomes 0042.
	newval = _icfg.getValue("UnitSN", "");
	if (newval.length() <= 0)
	    {
	    newval = GUI.getString("Enter serial (tag) number", "SN?", newval);
	    if (newval == null)
		return	false;
	    newval = "" + Misc.atoi(newval);
	    while (newval.length() < 4)
		newval = "0" + newval;
	    _icfg.setValue("UnitSN", newval);
	    displayTitle();
	    }
	return	true;
	}

    /**
     * Gets LBB serial number for unit under test.  If the LBB config file must
     * be present and an LBB ID is already in internal config, does not prompt.
     * It is normalized to be at least 7 chars long, leading zeroes if needed.
     * @param	dbpresent	True if LBB config file must be present.
     * @return				True if new or restored LBB name.
     */
    boolean askLBB(boolean dbpresent)
    {
	String	newval;			// New entered value

	newval = _icfg.getValue("LBBSN", "");
	// Without dbpresent it always prompts, prefilled with the stored LBBSN. With dbpresent it
	// prompts only when no LBBSN is stored; otherwise it returns true without reading any LBB
	// file.
	if (!dbpresent || newval.length() <= 0)
	    {
	    newval = GUI.getString("Enter LBB s/n", "LBB SN?", newval);
	    if (newval == null)
		return	false;
	    // Padded to 7 digits, for example 1234 becomes 0001234. The padded value, not the raw
	    // entry, names the file.
	    newval = "" + Misc.atoi(newval);
	    while (newval.length() < 7)
		newval = "0" + newval;

	    // Name the name of the eventual external database config file
	    _lbbName = _cfg.getValue("DBDir", "C:\\Temp\\") + "LBB_" + newval + ".cfg";

	    // If required, the database entry for this LBB must already exist.
	    if (dbpresent && !(new File(_lbbName)).exists())
		{
		GUI.error("Database entry not found for LBB " + newval + "!");
		return	false;
		}
	    _icfg.setValue("LBBSN", newval);
	    lbbRead(_lbbName);
	    }
	return	true;
	}

    /**
     * Reads LBB config or sets defaults for a new one, then updates the title.
     * @param	path name of file.
     */
    void lbbRead(String path)
    {
	// Any read failure, such as a new LBB with no file yet, seeds defaults: the SN, two sensor IDs
	// from the runtime params and fixed reference values. Nothing is written to disk here.
	_lbb = new ConfigFile(path);
	try
	    {
	    _lbb.read();
	    }
	catch (IOException e)
	    {
	    _lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
	    _lbb.setValue("SensorAULAN", RuntimeParams.getParams().getValue(
		ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1")));
	    _lbb.setValue("SensorBULAN", RuntimeParams.getParams().getValue(
		ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1")));
	    _lbb.setValue("HighRangeRef", "16.875");
	    _lbb.setValue("LowRangeRef", "2.048");
	    }
	displayTitle();
	}

    /**
     * Returns a string for the given number of seconds as hh:mm:ss.  If hh is
     * zero, it is omitted.
     * @param	nseconds	The seconds to convert to string.
     * @return				The string.
     */
    String timeToHHMMSS(int nseconds)
    {
	DecimalFormat
		df;			// Formatter
	String	hhmmss;			// Built time
	int	minutes;		// Minutes
	int	hours;			// Hours
	
	// Build on the rightmost portion, sec
	df = new DecimalFormat();
	df.setMinimumFractionDigits(0);
	df.setMaximumFractionDigits(0);
	df.setMinimumIntegerDigits(2);
	df.setGroupingUsed(false);
	hhmmss = ":" + df.format(nseconds % 60);

	// MM
	minutes = nseconds / 60;
	hhmmss = df.format(minutes % 60) + hhmmss;

	// H, only if needed
	hours = minutes / 60;
	if (hours > 0)
	    hhmmss = df.format(hours) + ":" + hhmmss;
	return	hhmmss;
	}

    /**
     * Wait N seconds, showing a countdown in the status field.
     * @param	nsecs			Seconds to wait.
     */
    void settling(int nsecs)
    {
	statusMessage("Settling...");
	// Counts down once per second. Zero or negative nsecs returns right after the status message.
	while (nsecs > 0)
	    {
	    statusOnlyMessage("Settling: " + timeToHHMMSS(nsecs));
	    Misc.sleep(1000);
	    nsecs--;
	    }
	}

    /**
     * Waits until data arrival is back to scanning state, showing the
     * remaining collection count.
     */
    void collecting()
    {
	// Polls every 2 s with no timeout until _arrivalState is 0, showing _collectRemaining as read
	// on each poll.
	while (_arrivalState != 0)
	    {
	    statusOnlyMessage("Collecting: " + _collectRemaining);
	    Misc.sleep(2000);
	    }
	}

    /**
     * Shifts data accumulation on data source into DataSets that easily calc various
     * data values.  Does the shifting from vectors of SMARTSData into simple int
     * array.
     * @param	nchannels		Number of channels to convert.
     */
    void makeDataSets(int nchannels)
    {
	int[]	out;			// Out
	int	o;			// Offs within dataset
	int	ch;			// Loop index over chans
	int	g;			// Index over gathered blocks
	
	// Two passes per channel: the first sums block sizes to allocate one array, the second copies
	// the blocks in Vector order. Blocks of 40 and 60 samples give a 100-sample array, with the
	// second block starting at offset 40.
	for (ch = 0; ch < nchannels; ch++)
	    {
	    // Size output array
	    o = 0;
	    // _collections and _dataSets must both have at least nchannels entries. An empty Vector
	    // gives a zero-length DataSet.
	    for (g = 0; g < _collections[ch].size(); g++)
		o += ((SMARTSData)_collections[ch].get(g)).getNSamples();
	    out = new int[o];

	    // Shift into output
	    o = 0;
	    for (g = 0; g < _collections[ch].size(); g++)
		{
		SMARTSData sd = (SMARTSData)_collections[ch].get(g);
		for (int i = 0; i < sd.getNSamples(); i++)
		    out[o + i] = sd.getSamples()[i];
		o += sd.getNSamples();
		}
	    // Replaces any earlier DataSet for the channel, so later checks see only this collection.
	    _dataSets[ch] = new DataSet(out);
	    }
	}

    /**
     * Writes out the mean values to report entries for each channel.
     * @param	script			Testpart name.
     * @param	raw			True to convert the raw counts to volts.
     * @param	nchannels		Channels to check, also max overwritten.
     */
    void meanCheck(String script, boolean raw, int nchannels)
    {
	int	chanIdx;		// Index over array
	double	mean;			// Mean of data
	double	cts_per_volt;		// Counts at full-scale
	double	full_scale;		// Q330 full scale
	
	// Report keys are script plus the 1-based channel number, so script X gives X1, X2 and so on.
	for (chanIdx = 0; chanIdx < nchannels; chanIdx++)
	    {
	    mean = _dataSets[chanIdx].mean();
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // With raw true the count mean becomes volts, mean / FullScaleADCCounts * FullScale, to 9
	    // places. For example, 838860.8 with defaults 8388608 and 2.5 gives 0.25. Otherwise the
	    // mean stays in counts with 1 place.
	    if (raw)
		_report.setValue(script + (chanIdx + 1),
		    Misc.places((mean / cts_per_volt) * full_scale, 9));
	    else
		_report.setValue(script + (chanIdx + 1),
		    Misc.places(mean, 1));
	    }
	}

    /**
     * Writes out the mean value in volts to a report entry for the first channel.
     * @param	item			Report item name.
     * @param	calCounter		Scaling value.
     * @param	raw			True if the value is divided by the scaling value.
     */
    void meanCheckOfOne(String item, double calCounter, boolean raw)
    {
	int	chanIdx	= 0;		// Index over array
	double	mean;			// Mean of data
	double	cts_per_volt;		// Scaling convertion
	double	full_scale;		// Q330 full scale
	
	// Uses channel 0 only. Both branches convert to volts, and raw also divides by calCounter, so
	// 0.25 V with calCounter 0.5 reports 0.5.
	mean = _dataSets[chanIdx].mean();
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chanIdx + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chanIdx + 1)), 8388608);
	if (raw)
	    _report.setValue(item,
		Misc.places((mean / cts_per_volt) * full_scale / calCounter, 9));
	else
	    _report.setValue(item,
		Misc.places((mean / cts_per_volt) * full_scale, 9));
	}

    /**
     * Writes out high to low transition value in counts.
     * @param	script			Report entry.
     * @param	nchannels		Channels of concern.
     */
    void droopCheck(String script, int nchannels)
    {
	int	chanIdx;		// Channel index
	int	droop;			// Average droop in counts
	double	mean;			// Sum of values at step
	
	for (chanIdx = 0; chanIdx < nchannels; chanIdx++)
	    {
	    // Must have had 2nd phase ended, so droop can be measured
	    droop = -1;
	    mean = 0;
	    // A channel is measured only after its toss and step counters reach 0 and it has a
	    // DataSet. Droop is the absolute difference between the mean of the 70 values in
	    // _calAtStep and the dataset mean, truncated to int. A step mean of 100000 and a dataset
	    // mean of 99250.6 give 749.
	    if (_calToss[chanIdx] == 0 && _calCounter[chanIdx] == 0
		&& _dataSets[chanIdx] != null)
		{
		for (int i = 0; i < 70; i++)
		    mean += _calAtStep[chanIdx][i];
		droop = (int)Math.abs(mean / 70 - _dataSets[chanIdx].mean());
		}
	    if (droop >= 0)
		_report.setValue(script + (chanIdx + 1), "" + droop);
	    else
		_report.setValue(script + (chanIdx + 1), null);
	    }
	}

    /**
     * Removes mean from dataset and determines noise level in dB (scale not fixed!!!)
     * @param	script			Name of measurement, at end of report config entry.
     */
    void noiseCheck(String script)
    {
	int	chanIdx;		// Index over array
	double	rms;			// RMS in counts
	double	cts_per_volt;		// Scaling to volts
	double	noise_level;		// Absolute level
	double	cts_per_dB;		// Scaling to dB value
	double	full_scale;		// Q330 full scale set DAS
	
	// We are reporting dB, but for what scale????????????????
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // removeMean acts on the stored DataSet itself, so run mean-based checks on this data
	    // before this one.
	    _dataSets[chanIdx].removeMean();
	    rms = _dataSets[chanIdx].rms();
	    // Noise in volts is rms * FullScale / counts, and the reference expression reduces to
	    // FullScale / sqrt(2). The figure is the magnitude of 20·log10 of their ratio. With
	    // FullScale 2.5, 8388608 counts and rms 84, that is about 2.5e-5 V against 1.768 V, giving
	    // 97.0.
	    noise_level = (rms * full_scale) / cts_per_volt;
	    cts_per_dB = ((full_scale * 2) / (2 * Math.sqrt(2)));
	    noise_level = Math.abs(20 * Math.log(noise_level / cts_per_dB) / Math.log(10));
	    _report.setValue(script + (chanIdx + 1),
		Misc.places(noise_level, 1));
	    }
	}

    /**
     * Computes counts for a given voltage using the full scale and counts
     * set in config for the channel, indexed 0..n.
     * @param	volts			Voltage to convert to counts.
     * @param	chan			0-indexed absolute channel.
     * @return				Counts value.
     */
    double scaleVoltsToCts(double volts, int chan)
    {
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// Get DAS config values
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 8388608);
	// Defaults apply when keys are missing. For example, 1.25 V with 2.5 and 8388608 gives 4194304
	// counts, not rounded.
	return	(volts / full_scale) * cts_per_volt;
	}

    /**
     * Converts counts for given channel (accessed as 0..n) into Volts.
     * @param	cts		Count to convert to volts.
     * @param	chan			0-indexed absolute channel.
     * @return				Volts value.
     */
    double scaleCtsToVolts(int cts, int chan)
    {
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// Get DAS config values
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 8388608);
	// Floating-point division because cts_per_volt is double; 4194304 counts gives 1.25 V with the
	// defaults.
	return	(cts / cts_per_volt) * full_scale;
	}

    /**
     * Sets up for waiting true if a common value rises above the given level on
     * all channels.  Set limits for channels and validity, then sets the
     * arrival state to scan above and waits for it to finish.
     * @param	maxVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean waitAbove(double maxVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// secs * 1000 is computed as int before widening, so it wraps for secs above about 2.1
	// million.
	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // The limit in counts is truncated to int. For example, 1.0 V at FullScale 20.0 with
	    // 8388608 counts gives 419430.
	    _calLimit[chanIdx] = (int)((maxVal / full_scale) * cts_per_volt);
	    _calValidate[chanIdx] = false;
	    }
	// State 3 starts the above-level scan. The poll checks once a second, and on timeout it
	// returns false with the state still at 3.
	_arrivalState = 3;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}

    /**
     * Same as other waitAbove, but sets state to scan for the step edge.
     * @param	maxVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean waitAboveEdge(double maxVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    _calLimit[chanIdx] = (int)((maxVal / full_scale) * cts_per_volt);
	    // Unlike the other waits, this also arms a toss count of 30 and a step count of 70 per
	    // channel, which droopCheck later relies on.
	    _calToss[chanIdx] = 30;
	    _calCounter[chanIdx] = 70;
	    _calValidate[chanIdx] = false;
	    }
	// State 8 selects the edge scan; the timeout behaves as in waitAbove.
	_arrivalState = 8;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}

    /**
     * Same as other waitAbove, but sets state to scan for a step.
     * @param	tstVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean getStep(double tstVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		    "ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		    "ch", "" + (chanIdx + 1)), 8388608);
	    // The limit is truncated to int counts, as in waitAbove.
	    _calLimit[chanIdx] = (int)((tstVal / full_scale) * cts_per_volt);
	    _calValidate[chanIdx] = false;
	    }
	// State 7 selects the step scan. The toss and step counters are left as they were.
	_arrivalState = 7;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}

/*
 * Swing frame for a multi-channel unit test station. It converts voltage limits into per-channel
 * ADC count thresholds and waits for a shared state word to clear, and it keeps a per-unit report
 * config whose fields are flattened into an appended CSV row. It also handles the menu and button
 * actions. The static configs _icfg (unit and board serials), _cfg (directories and the mode flag)
 * and _lbb (board database record) are read by most handlers, so they must be loaded before those
 * handlers run. Long actions run on their own threads with their button disabled, and board
 * records are edited, calibrated through a modal dialog and exported, with a NeedExport flag
 * gating recalibration.
 */

    /**
     * Converts a voltage limit to counts on every channel, arms state 4, then polls once a second
     * until the state clears (true) or tout seconds pass (false). Config keys come from
     * substituting dig1 and the 1-based channel number into the pattern, e.g. dig1.ch3.FullScale.
     */
    boolean waitBelow(double limit, int tout)
    {
    long t = System.currentTimeMillis() + (tout * 1000);
        for(int i=0; i< _nChannels; i++)
        {
        double _fs = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            2.5);
        double _adcCounts = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            0x800000);

            // With the defaults of 2.5 full scale and 0x800000 (8388608) counts, a limit of 0.5
            // gives 0.5/2.5*8388608 = 1677721.6, which the cast truncates to 1677721. The validate
            // flag is reset so each channel starts unconfirmed.
            _calLimit[i] = (int)((limit/_fs)*_adcCounts);
            _calValidate[i] = false;
        }
        // Armed only after all thresholds are written, so the watcher never sees a half-filled
        // table.
        _arrivalState = 4;
        while(_arrivalState != 0)
        {
            // The deadline is checked before each sleep, so the wait can run up to a second past
            // tout; a state already at 0 returns true at once.
            if(System.currentTimeMillis() > t)
            return false;
            Misc.sleep(1000);
        }
        return true;
    }

    /**
     * Identical conversion and timeout to waitBelow, but it arms state 5 so the code watching
     * _arrivalState can apply the negative-side check.
     */
    boolean waitBelowMinus(double limit, int tout)
    {
    long t = System.currentTimeMillis() + (tout * 1000);
        for(int i=0; i< _nChannels; i++)
        {
        double _fs = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            2.5);
        double _adcCounts = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            0x800000);

            _calLimit[i] = (int)((limit/_fs)*_adcCounts);
            _calValidate[i] = false;
        }
        _arrivalState = 5;
        while(_arrivalState != 0)
        {
            if(System.currentTimeMillis() > t)
            return false;
            Misc.sleep(1000);
        }
        return true;
    }

    /**
     * Loads Unit_Test_<UnitSN>.cfg from ReportDir into _report and returns false if the read
     * fails; _report is replaced either way.
     */
    boolean openReport()
    {
        _report = 
            new ConfigFile(
                _cfg.getValue("ReportDir", "C:\\Temp\\")+              
                "Unit_Test_"+
                _icfg.getValue("UnitSN", "")+
                ".cfg");

        try
        {
            _report.read();
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Stores a pass/fail code under Result_<what> and returns text to append to a status message:
     * 0 gives " (OK)\n", 1 gives " (BAD)\n", and any other code gives " (??)\n". openReport must
     * come first, because _report is dereferenced.
     */
    String
    reportStatus(String what, int status)
    {
    String t = "??";
        switch(status)
        {
            case 0: t = "OK"; break;
            case 1: t = "BAD"; break;
        }

        _report.setValue("Result_"+what, t);
        return " ("+t+")\n";
    }

    /**
     * Only drops the reference and writes nothing, so a later reportStatus needs another
     * openReport.
     */
    boolean closeReport()
    {
        _report = null;
        return true;
    }

    /**
     * Appends one row for the current unit to Unit_Test_<UnitSN>.csv in ReportDir, writing the
     * header first if the file did not exist yet; returns false on an I/O error.
     */
    boolean
    writeCSV(String when)
    {                                       
    // Column order of the CSV. The header and data rows both follow it, so editing it keeps new
    // rows consistent but shifts them against rows already in an existing file.
    String Order[] = new String[]
    {
    "UnitSN",
    "When",
    "NChannels",
    "LBBSN",

    "Result_LowZero1",
    "Result_LowZero2",
    "Result_LowZero3",
    "Result_LowZero4",
    "Result_LowZero5",
    "Result_LowZero6",

    "Result_LowNoise1",
    "Result_LowNoise2",
    "Result_LowNoise3",
    "Result_LowNoise4",
    "Result_LowNoise5",
    "Result_LowNoise6",

    "Result_LowSpan1",
    "Result_LowSpan2",
    "Result_LowSpan3",
    "Result_LowSpan4",
    "Result_LowSpan5",
    "Result_LowSpan6",

    "Result_LowSpanError1",
    "Result_LowSpanError2",
    "Result_LowSpanError3",
    "Result_LowSpanError4",
    "Result_LowSpanError5",
    "Result_LowSpanError6",

    "Result_SymmetryLow1",
    "Result_SymmetryLow2",
    "Result_SymmetryLow3",
    "Result_SymmetryLow4",
    "Result_SymmetryLow5",
    "Result_SymmetryLow6",

    "Result_HighZero1",
    "Result_HighZero2",
    "Result_HighZero3",
    "Result_HighZero4",
    "Result_HighZero5",
    "Result_HighZero6",

    "Result_HighNoise1",
    "Result_HighNoise2",
    "Result_HighNoise3",
    "Result_HighNoise4",
    "Result_HighNoise5",
    "Result_HighNoise6",

    "Result_HighSpan1",
    "Result_HighSpan2",
    "Result_HighSpan3",
    "Result_HighSpan4",
    "Result_HighSpan5",
    "Result_HighSpan6",

    "Result_HighSpanError1",
    "Result_HighSpanError2",
    "Result_HighSpanError3",
    "Result_HighSpanError4",
    "Result_HighSpanError5",
    "Result_HighSpanError6",

    "Result_SymmetryHighError1",
    "Result_SymmetryHighError2",
    "Result_SymmetryHighError3",
    "Result_SymmetryHighError4",
    "Result_SymmetryHighError5",
    "Result_SymmetryHighError6",

    "Result_DACZero",

    "Result_DacFilterMidCheck1",
    "Result_DacFilterMidCheck2",
    "Result_DacFilterMidCheck3",
    "Result_DacFilterMidCheck4",
    "Result_DacFilterMidCheck5",
    "Result_DacFilterMidCheck6",

    "Result_DacFilterSlopeA1",
    "Result_DacFilterSlopeA2",
    "Result_DacFilterSlopeA3",
    "Result_DacFilterSlopeA4",
    "Result_DacFilterSlopeA5",
    "Result_DacFilterSlopeA6",

    "Result_DacFilterSlopeB1",
    "Result_DacFilterSlopeB2",
    "Result_DacFilterSlopeB3",
    "Result_DacFilterSlopeB4",
    "Result_DacFilterSlopeB5",
    "Result_DacFilterSlopeB6",

    "Result_DACSpan",
    "Result_DACSpan2",
    "Result_DACSymmetry",
    "Result_DACSymmetry2",

    "Result_MPOSGnd1",
    "Result_MPOSGnd2",
    "Result_MPOSGnd3",
    "Result_MPOSGnd4",
    "Result_MPOSGnd5",
    "Result_MPOSGnd6",

    "Result_MPOSOpen1",
    "Result_MPOSOpen2",
    "Result_MPOSOpen3",
    "Result_MPOSOpen4",
    "Result_MPOSOpen5",
    "Result_MPOSOpen6",

    "Result_MPOSSpan1",
    "Result_MPOSSpan2",
    "Result_MPOSSpan3",
    "Result_MPOSSpan4",
    "Result_MPOSSpan5",
    "Result_MPOSSpan6",

    "LowZero1",
    "LowZero2",
    "LowZero3",
    "LowZero4",
    "LowZero5",
    "LowZero6",

    "LowNoise1",
    "LowNoise2",
    "LowNoise3",
    "LowNoise4",
    "LowNoise5",
    "LowNoise6",

    "LowMinus1",
    "LowMinus2",
    "LowMinus3",
    "LowMinus4",
    "LowMinus5",
    "LowMinus6",

    "LowPlus1",
    "LowPlus2",
    "LowPlus3",
    "LowPlus4",
    "LowPlus5",
    "LowPlus6",

    "Low2Zero1",
    "Low2Zero2",
    "Low2Zero3",
    "Low2Zero4",
    "Low2Zero5",
    "Low2Zero6",

    "Low2Noise1",
    "Low2Noise2",
    "Low2Noise3",
    "Low2Noise4",
    "Low2Noise5",
    "Low2Noise6",

    "SymmetryLow1",
    "SymmetryLow2",
    "SymmetryLow3",
    "SymmetryLow4",
    "SymmetryLow5",
    "SymmetryLow6",

    "HighZero1",
    "HighZero2",
    "HighZero3",
    "HighZero4",
    "HighZero5",
    "HighZero6",

    "HighNoise1",
    "HighNoise2",
    "HighNoise3",
    "HighNoise4",
    "HighNoise5",
    "HighNoise6",

    "HighMinus1",
    "HighMinus2",
    "HighMinus3",
    "HighMinus4",
    "HighMinus5",
    "HighMinus6",

    "HighPlus1",
    "HighPlus2",
    "HighPlus3",
    "HighPlus4",
    "HighPlus5",
    "HighPlus6",

    "High2Zero1",
    "High2Zero2",
    "High2Zero3",
    "High2Zero4",
    "High2Zero5",
    "High2Zero6",

    "High2Noise1",
    "High2Noise2",
    "High2Noise3",
    "High2Noise4",
    "High2Noise5",
    "High2Noise6",

    "SymmetryHigh1",
    "SymmetryHigh2",
    "SymmetryHigh3",
    "SymmetryHigh4",
    "SymmetryHigh5",
    "SymmetryHigh6",
    
    "DACMinus",
    "DACMinusRaw",
    "DACMinusZero",
    "DACMinusZeroRaw",
    "DACPlus",
    "DACPlusRaw",
    "DACPlusZero",
    "DACPlusZeroRaw",
    "DACSymmetry",

    "MPOSGnd1",
    "MPOSGnd2",
    "MPOSGnd3",
    "MPOSGnd4",
    "MPOSGnd5",
    "MPOSGnd6",

    "MPOSMinus1",
    "MPOSMinus2",
    "MPOSMinus3",
    "MPOSMinus4",
    "MPOSMinus5",
    "MPOSMinus6",

    "MPOSOpen1",
    "MPOSOpen2",
    "MPOSOpen3",
    "MPOSOpen4",
    "MPOSOpen5",
    "MPOSOpen6",

    "MPOSPlus1",
    "MPOSPlus2",
    "MPOSPlus3",
    "MPOSPlus4",
    "MPOSPlus5",
    "MPOSPlus6",

    "TemperatureA",
    "TemperatureB",
    "LBBESNA",
    "LBBESNB",

    "Result_HighSettle1",
    "Result_HighSettle2",
    "Result_HighSettle3",
    "Result_HighSettle4",
    "Result_HighSettle5",
    "Result_HighSettle6",

    "HighSettle1",
    "HighSettle2",
    "HighSettle3",
    "HighSettle4",
    "HighSettle5",
    "HighSettle6",
    }; 

    String fname = _cfg.getValue("ReportDir", "C:\\Temp\\")+              
        "Unit_Test_"+
        _icfg.getValue("UnitSN", "")+
        ".csv";
    boolean first = false;

        // Checked before the stream opens, because opening in append mode creates the file and the
        // header decision would then be lost.
        if(!(new File(fname).exists())) first = true;

        try
        {
            // Rereads the report from disk so the row reflects the latest saved results; any field
            // the report lacks comes out as NA.
            openReport();
            BufferedOutputStream s =
                new BufferedOutputStream((new FileOutputStream(fname, true)));

            if(first) //Write header first
            {
            String b = "";

                for(int i=0; i < Order.length; i++)
                {
                    if(i != 0) b+=",";
                    b+=Order[i];
                }

                s.write(b.getBytes());
                s.write("\r\n".getBytes());
            }

        String b = "";
            for(int i=0; i < Order.length; i++)
            {
                if(i != 0) b+=",";
                // Only the When column comes from the argument; every other column, including
                // UnitSN and LBBSN, is taken from the report file.
                if(Order[i].equalsIgnoreCase("when"))
                    b+=when;
                else
                    b+=_report.getValue(Order[i], "NA");
            }
            s.write(b.getBytes());
            s.write("\r\n".getBytes());

            s.close();
            closeReport();
        }
        catch (IOException e)
        {
            System.out.println("CSV write error: "+e.toString());
            return false;
        }
        return true;
    }
    
    public void jMenuHelpAbout_actionPerformed(ActionEvent e) 
    {
        GUI.info("Q330S+ Test GUI, v2.10\nCopyright (c) Example Corp 2011-2019");
    }

    /**
     * Opens the parameter editor on the main config using Q330Test.ped from the working directory.
     * If the edit is accepted, _cfg is reread so the in-memory settings match; a read failure is
     * ignored and the old values stay.
     */
    void testgui_actionPerformed(ActionEvent e)
    {
		if(!(new File("Q330Test.ped")).exists())
		{
			GUI.error("Q330Test.ped does not exist!");
			return;
		}

        ParamEditor dlg = 
            new ParamEditor(_testGUI, "Test GUI Parameter Editor", 
                "Q330Test.ped", _cfgName);

        if(!dlg.isCancelled())
        {
            try { _cfg.read(); } catch (IOException ee) {}
        }
    }

    /**
     * Acts only when the checkbox differs from the starting mode: it stores MPlus as "true" or
     * "false" in _cfg, then shuts the module factory down so the program restarts in the other
     * mode.
     */
    void MPlusSPlus_actionPerformed(ActionEvent e)
    {
        if(jCheck11.isSelected() != _mPlusMode)
        {
            if(jCheck11.isSelected())
                _cfg.setValue("MPlus", "true");
            else
                _cfg.setValue("MPlus", "false");

            GUI.info("Restarting to change M+/S+ modes");
            SMARTSModuleFactory.shutdown();
        }
    }

    /**
     * Sends one DAC step command on its own thread, because it then waits 60 seconds. The button
     * stays disabled for that time and is re-enabled on every exit path.
     */
    void dacOut_actionPerformed(ActionEvent e) 
    {
        new Thread (
            new Runnable()
            {
                public void run() 
                {
                    dacOut.setEnabled(false);

                int amp = 0;
                String ss = GUI.getString(
                    "Enter amplitude",
                    "Amplitude? -6 to -102 dB");

                    if(ss == null){dacOut.setEnabled(true); return;}

                    amp=Misc.atoi(ss);

                    if( amp >= 0)  //!< invalid
                    {
                        GUI.error(
                            "Amplitude must be < 0");
                        dacOut.setEnabled(true);
                        return;
                    }

                    // Integer division truncates toward zero. For example, -30 gives -5+1 = -4, so
                    // 4 steps are sent and -(4+1)*6 = -30 is reported; -6 and -10 both give 0
                    // steps and report -6; -102 gives 16 steps. Only amp >= 0 is rejected, so -3
                    // gives 1 step and reports -12.
                    ss = ""+Math.abs((amp/6)+1);
                int steps = Misc.atoi(ss);
                
                    // Reports the amplitude implied by the step count, not the value typed.
                    statusMessage("Amplitude set to -"+
                        ((steps+1)*6));

                Parameters p = new Parameters();
                    p.setValue("Argc", "6");
                    p.setValue("Argv0", "SNSCAL");
                    p.setValue("Argv1", "3");
                    p.setValue("Argv2", "30");
                    p.setValue("Argv3", ""+_scBits);
                    p.setValue("Argv4", "0");
                    // Argv5 carries the step count computed above; the other arguments are fixed.
                    p.setValue("Argv5", ss);

                    SMARTSModule.broadcast(p);
                    // Pressing the button again during this wait is impossible, because it stays
                    // disabled until after the sleep.
                    Misc.sleep(60000);
                    statusMessage("Ready");
                    dacOut.setEnabled(true);
                }
            }).start();
    }

    /**
     * Changes the gain on its own thread, accepting only powers of two from 1 to 64, and checks
     * the request against the range implied by the current hardware config.
     */
    void q330Gain_actionPerformed(ActionEvent e) 
    {
        new Thread (
            new Runnable()
            {
                public void run() 
                {
                    q330Gain.setEnabled(false);

                int newgain;
                String ss = GUI.getString(
                    "Enter Gain",
                    "Gain? 1-64");

                    if(ss == null)
                    {
                        GUI.error("No gain entered");
                        q330Gain.setEnabled(true);
                        return;
                    }

                    newgain=Misc.atoi(ss);

                    switch(newgain)
                    {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                        case 32:
                        case 64:
                            break;
                        default:
                            GUI.error("Invalid gain entered");
                            q330Gain.setEnabled(true);
                            return;
                    }

                String strGain = ""+newgain;
                String _hardwareFile = "."+File.separatorChar+"config"+
                    File.separatorChar+"hardware.cfg";
                // Read from config/hardware.cfg under the working directory; if that file is
                // unreadable, the current gain defaults to 1.
                ConfigFile _hardwareCFG=new ConfigFile(_hardwareFile);

                    try{_hardwareCFG.read();}catch(IOException ex){}

                // Only channel 1's gain is taken as the current gain.
                int gain1 = _hardwareCFG.getInt(
                        ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"), 
                            "ch", "1"), 
                        1);

                    //Range check from actual range, not previous set gain
                int range=0;

                    // When validateHighRange accepts channel 1's current gain, range 0 applies and
                    // gains above 8 are rejected; otherwise range 1 applies, with the 64 ceiling.
                    if(validateHighRange(range, gain1, false))
                    {
                        range = 0;        
                        if(newgain > 8) //!< High range limit
                        {
                            GUI.error("Invalid gain entered for this range");
                            q330Gain.setEnabled(true);
                            return;
                        }
                    }
                    else
                    {
                        range = 1;
                        if(newgain > 64) //!< Low range limit
                        {
                            GUI.error("Invalid gain entered for this range");
                            q330Gain.setEnabled(true);
                            return;
                        }
                    }

                Parameters p = new Parameters();
                    // correctRange runs only when the gain actually changes; picking the current
                    // gain just reports Ready.
                    if(newgain != gain1)
                    {
                        correctRange(range, newgain, false, true);
                    }                     
                    statusMessage("Ready");
                    Misc.sleep(2000);
                    q330Gain.setEnabled(true);
                }
            }).start();
    }

    /**
     * Opens LBB_<LBBSN>.cfg in DBDir for the board chosen through askLBB(false) and makes it the
     * shared _lbb record.
     */
    void database_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

        if(!askLBB(false)) return;

        _lbbName = _cfg.getValue("DBDir", "C:\\Temp\\")+
            "LBB_"+
            _icfg.getValue("LBBSN", "")+
            ".cfg";
        _lbb = new ConfigFile (_lbbName);

        try
        { 
            _lbb.read();
        } catch (IOException ee) 
        {
           // A missing or unreadable record is seeded with the serial and these fixed values, so
           // the editor opens on a filled-in record.
           _lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
           _lbb.setValue("HighRangeRef", "16.875");
           _lbb.setValue("LowRangeRef", "2.048");
           _lbb.setValue("DACBufferGain", "2.000");
        }

        ParamEditor dlg = 
            new ParamEditor(_testGUI, "LBB DataBase Parameter Editor", 
                "Q330LBB.ped", _lbbName);
        // Reread after acceptance so _lbb holds what the editor saved.
        if(!dlg.isCancelled())
        {
            try{_lbb.read();}catch(IOException ee){}
        }
    }

    /**
     * Runs the checks in order: the definition file, validateDataFlow, askLBB(true), then a fresh
     * read of _lbb. Any failure stops before the modal calibration dialog opens.
     */
    void lbbcal_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

        if(!validateDataFlow()) return;
        if(!askLBB(true)) return;

        try { _lbb.read(); } catch (IOException ee) 
        {
            GUI.error("Can't read LBB data!");
            return;
        }

        // Recalibration is refused while the record is flagged NeedExport=Yes; the export handler
        // below is what sets the flag back to No.
        if(_lbb.getValue("NeedExport", "No").equalsIgnoreCase("Yes"))
        {
            GUI.error("You must export LBB data before you can recalibrate!");
            return;
        }

        LBBCalDlg dlg = new LBBCalDlg(this, this);
        dlg.setModal(true);
        // The dialog is modal, so this handler returns only after it closes.
        dlg.setVisible(true);
    }

    /**
     * Writes one long-format CSV row: board serial, SensorAULAN, CalDoneDate, the variable name
     * and its value, with NA for any missing field. Writer exceptions propagate to the caller.
     */
    void expWrite(BufferedWriter bos,
        ConfigFile icfg, String what) throws IOException
    {
        bos.write(
            icfg.getValue("LBBSN", "NA")+","+
            icfg.getValue("SensorAULAN", "NA")+","+
            icfg.getValue("CalDoneDate", "NA")+","+
            what+","+
            icfg.getValue(what, "NA")+
            "\r\n");
    }

    /**
     * After confirmation, scans DBDir for LBB_*.cfg files, matching the name case-insensitively.
     * Each readable record flagged NeedExport=Yes has its 16 variables written as rows to
     * LBBExport_<timestamp>.csv, and then its flag is set to No.
     */
    void lbbexport_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

    String fname;
    String dbDir;

        if(GUI.getYesNo("Export recent LBB calibration data?", "Export?"))
        {
        LocalCalendar dc = new LocalCalendar(System.currentTimeMillis());
        BufferedWriter bos = null;
            dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
            fname = dbDir+"LBBExport_"+dc.toFileName()+".csv";
        ConfigFile lbbDB;

        int records = 0;
        File dbDirFiles = new File(dbDir);
        // File.listFiles returns null when DBDir is missing or not a directory; the loop then
        // throws a NullPointerException, which the general catch reports as LBB Export2.
        File[] files = dbDirFiles.listFiles();

               try
                {
                    for(int i=0; i < files.length; i++)
                    {
                    String fn = files[i].getName();

                        if(
                            (fn.toUpperCase().startsWith("LBB_")) &&
                            (fn.toUpperCase().endsWith(".CFG"))
                        )
                        {
                            //Path+fn
                            lbbDB = new ConfigFile(dbDir+fn);

                            try { 
                                lbbDB.read();
                                } catch (IOException ee) 
                                {
                                    // An unreadable record is skipped without stopping the export.
                                    continue;
                                }

                        //>Add changed ones to the export file
                            if(lbbDB.getValue("NeedExport", "No").equalsIgnoreCase("Yes"))
                            {
                                // The writer and header are created only at the first record that
                                // needs export, so nothing is written when there are no changes;
                                // bos staying null selects the message below.
                                if(bos == null)
                                {
                                    bos = new BufferedWriter(new FileWriter(fname));
                                    bos.write(
                                        "LBBSN,"+
                                        "SensorAULAN,"+
                                        "CalDoneDate,"+
                                        "Variable,"+
                                        "Value\r\n");
                                }
                                expWrite(bos, lbbDB, "CalWho");
                                expWrite(bos, lbbDB, "TP1REF");
                                expWrite(bos, lbbDB, "TP4REF");
                                expWrite(bos, lbbDB, "TP3REF");
                                expWrite(bos, lbbDB, "Gain4Plus");
                                expWrite(bos, lbbDB, "Gain4Minus");
                                expWrite(bos, lbbDB, "GainStageGain");
                                expWrite(bos, lbbDB, "Plus12Supply");
                                expWrite(bos, lbbDB, "Minus12Supply");

                                expWrite(bos, lbbDB, "HighRangeRef");
                                expWrite(bos, lbbDB, "LowRangeRef");
                                expWrite(bos, lbbDB, "DACBufferGain");

                                expWrite(bos, lbbDB, "DMMSN");
                                expWrite(bos, lbbDB, "Q330Temp");
                                expWrite(bos, lbbDB, "SnsATemp");
                                expWrite(bos, lbbDB, "SnsBTemp");

                                // Changes the flag in the loaded ConfigFile object.
                                lbbDB.setValue("NeedExport", "No");
                            }
                        }
                    } //end for files.length

                    if(bos != null)
                    {
                        bos.close();
                        // Opens the finished export file with notepad.
                        SystemCall.run("notepad "+fname, false);
                    }
                    else
                        GUI.info("No LBB records have had any changes since last export!");
                }
                catch (IOException ee)
                {
                    GUI.error("LBB Export1: "+ee.toString());
                }
                catch (Exception eee)
                {
                    GUI.error("LBB Export2: "+eee.toString());
                }
        }
    }

/*
 * Runs span and zero calibration sequences on a data logger from a Swing frame, and reboots the
 * unit through a module broadcast. Each test phase writes a control word to _scBits and pushes it
 * with the broadcast worker. It then waits for the signal to reach an expected level, lets it
 * settle, and collects a fixed number of samples per channel into _collections. Those samples are
 * reduced into named values in the open _report. After all phases, the stored values are checked
 * against limits from _cfg and _lbb, each channel's result is recorded, and a combined status
 * string is returned.
 */

	/**
	 * Flips one bit of the control word: ndx 3 gives mask 8, while ndx 0 or a negative ndx leaves
	 * the mask at 1; pressing the same button twice restores the previous word.
	 */
	void scbuttons_actionPerformed(ActionEvent e, int ndx)
	{
		// toggle the control bit for this button
		int mn = 1;
		if (ndx >= 1)
			mn <<= ndx;
		_scBits ^= mn;
		_broadcastWorker.now();
	} // scbuttons_actionPerformed

	/**
	 * Broadcasts a one-argument command and then shuts down the module factory, so callers must
	 * not rely on modules afterwards.
	 */
	void rebootTheQ330()
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330reboot");
		SMARTSModule.broadcast(p);
		SMARTSModuleFactory.shutdown();
	}

	void jtest1_actionPerformed(ActionEvent e)
	{
		if (GUI.getYesNo("Reboot the Q330S+?", "Reboot?"))
			rebootTheQ330();
	} // jtest1_actionPerformed

	/**
	 * Before rebooting, clears the active flag and the test selection, name and time keys in the
	 * transient config, so the stored state no longer marks tests as running.
	 */
	void jtestA_actionPerformed(ActionEvent e)
	{
		if (GUI.getYesNo("Abort all tests and reboot the Q330?", "Abort?"))
		{
			ConfigFile tc = SMARTSModule.getTransientConfig();
			tc.setValue("TestsActive", "false");
			tc.setValue("DoTests", null);
			tc.setValue("DontTests", null);
			tc.setValue("TestName", null);
			tc.setValue("TestTime", null);
			rebootTheQ330();
		}
	} // jtestA_actionPerformed

	/**
	 * Works as a select-all/clear-all toggle: if any box in the current mode's set is checked, all
	 * are cleared; if none is checked, all are checked; the other mode's boxes are left untouched.
	 */
	void jtestB_actionPerformed(ActionEvent e)
	{
		boolean atLeastOneSet = false;
		if (_mPlusMode)
		{
			if (jCheckM2a.isSelected() || jCheckM3a.isSelected()
					|| jCheckM4.isSelected() || jCheckM5.isSelected()
					|| jCheckM6.isSelected())
				atLeastOneSet = true;
			jCheckM2a.setSelected(atLeastOneSet ? false : true);
			jCheckM3a.setSelected(atLeastOneSet ? false : true);
			jCheckM4.setSelected(atLeastOneSet ? false : true);
			jCheckM5.setSelected(atLeastOneSet ? false : true);
			jCheckM6.setSelected(atLeastOneSet ? false : true);
		}
		else
		{
			if (jCheck2.isSelected() || jCheck3.isSelected() || jCheck4.isSelected()
					|| jCheck5.isSelected() || jCheck6.isSelected() || jCheck9.isSelected())
				atLeastOneSet = true;
			jCheck2.setSelected(atLeastOneSet ? false : true);
			jCheck3.setSelected(atLeastOneSet ? false : true);
			jCheck4.setSelected(atLeastOneSet ? false : true);
			jCheck5.setSelected(atLeastOneSet ? false : true);
			jCheck6.setSelected(atLeastOneSet ? false : true);
			jCheck9.setSelected(atLeastOneSet ? false : true);
		}
	} // jtestB_actionPerformed

	/**
	 * Runs the high range sequence in order: power check, zero, plus, minus, zero again, with each
	 * phase storing per-channel means, noise or droop under keyed names. It then grades the stored
	 * values and returns "OK" or the value built up by accumStatus, or the calFail/powerFail
	 * result on an early exit.
	 */
	String doTest2()
	{
		setSPS(_cfg.getInt("SampleRate", 100));
		// Jump into the HIGH range
		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);

		statusMessage("High range span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", _cfg.getInt("SampleRate", 100) + "");
		_report.setValue("NChannels", _nChannels + "");
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// make sure we have power
		int scBits0 = _scBits;
		// Only the first test in an instance checks power, requiring the signal to exceed 80% of
		// LowRangeRef (with the default, 2.048 × 0.8 = 1.6384) within 120.
		if (_lbbTestRequired)
		{
			_scBits = 0x000A;
			_broadcastWorker.now();
			Misc.sleep(2000);
			statusMessage("Checking LBB power");
			if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// High Zero at start
		_scBits = 0x0008;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.5, 120))
			return calFail("* High Span: Never got starting zero level");
		// A longer StartupDelay (default 300) is used when bit 0x08 was clear in the word before
		// this test; if it was already set, ShortDelay (default 60) is enough.
		if ((scBits0 & 0x08) == 0)
			settling(_cfg.getInt("StartupDelay", 300));
		else
			settling(_cfg.getInt("ShortDelay", 60));
		// Resetting the vectors and both counters in this order before collecting() is repeated in
		// every phase; skipping it would mix phases or stop at once.
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighZero", true, _nChannels);
		noiseCheck("HighNoise");

		// High Plus
		_scBits = 0x009A;
		// The plus phase waits for a rising edge above 5.0 rather than a plain level.
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitAboveEdge(5.0, 120))
			return calFail("* High Span: Never got plus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighPlus", true, _nChannels);
		meanCheck("HighPlusRaw", false, _nChannels);
		droopCheck("HighSettle", _nChannels);

		// High Minus
		_scBits |= 0x0004;
		// The OR keeps the plus word's bits and adds 0x0004, so the word becomes 0x009E.
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelowMinus(-5.0, 120))
			return calFail("* High Span: Never got minus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighMinus", true, _nChannels);
		meanCheck("HighMinusRaw", false, _nChannels);

		// High zero at end
		_scBits = 0x0008;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.5, 120))
			return calFail("* High Span: Never got ending zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("High2Zero", true, _nChannels);
		noiseCheck("High2Noise");

		// Get report with data on it
		String accum = "OK";
		// Each loop below grades one property per channel; keys use 1-based channel numbers, so
		// channel index 0 reads "HighZero1".
		int i;
		for (i = 0; i < _nChannels; i++ )
		{
			int fail = 0;
			double preZ = _report.getDouble("HighZero" + (i + 1), 0.);
			double postZ = _report.getDouble("High2Zero" + (i + 1), 0.);
			// ZeroLimitCounts is given in counts and converted to volts per channel, because the
			// stored zero means are in volts.
			if (Math.abs(preZ) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			if (Math.abs(postZ) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			accum = accumStatus(accum, fail);
			reportStatus("HighZero" + (i + 1), fail);
		}
		// Offset of the mid-pulse from the mid-zero, in counts, expressed per million of 8388608
		// (2^23): a 50-count difference gives 50 / 8388608 × 1e6 ≈ 5.96, just under the default
		// limit of 6.0.
		for (i = 0; i < _nChannels; i++ )
		{
			// (highZero0 + highZero1)/2 - (highPlus + highMinus)/2
			double ppPlus = Math.abs(scaleVoltsToCts((
					_report.getDouble("HighZero" + (i + 1), 0.) + _report.getDouble("High2Zero" + (i + 1), 0.)) / 2. - (
					_report.getDouble("HighPlus" + (i + 1), 0.) + _report.getDouble("HighMinus" + (i + 1), 0.)) / 2., i)) /
					8388608. * 1000000.;
			_report.setValue("SymmetryHigh" + (i + 1), Misc.places(ppPlus, 1));
			int fail = ppPlus > _cfg.getDouble("SymmetryLimit", 6.0) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("SymmetryHigh" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// High span
			// ((plus-0)-(minus-0))/2
			double plus = _report.getDouble("HighPlus" + (i + 1), 0.);
			// Any pulse magnitude outside 15.0 to 18.0 returns the calFail result at once,
			// skipping the remaining channels and the later checks.
			if (Math.abs(plus) > 18.0)
				return calFail("* High Span: Abnormally large positive pulse: Call Dana");
			if (Math.abs(plus) < 15.0)
				return calFail("* High Span: Abnormally small positive pulse: Call Dana");
			double minus = _report.getDouble("HighMinus" + (i + 1), 0.);
			if (Math.abs(minus) > 18.0)
				return calFail("* High Span: Abnormally large negative pulse: Call Dana");
			if (Math.abs(minus) < 15.0)
				return calFail("* High Span: Abnormally small negative pulse: Call Dana");
			// Half of plus minus minus is compared with the reference as a percentage: plus 16.9
			// and minus −16.85 give a span of 33.75, a half of 16.875, and 0% error against
			// 16.875.
			double span = plus - minus;
			double refSpan = _lbb.getDouble("HighRangeRef", 16.875);
			int fail = Math.abs((span / 2) - refSpan) / refSpan * 100 > _cfg.getDouble("SpanError", 0.25) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("HighSpan" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// High Noise
			int fail = _report.getDouble("HighNoise" + (i + 1), 0.) < _cfg.getDouble("HighNoiseLimit", 132.) ?
			1 :
			0;
			accum = accumStatus(accum, fail);
			reportStatus("HighNoise" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{

			// High Settling
			int droop = _report.getInt("HighSettle" + (i + 1), -1);
			// A droop of −1 is the default when no value is stored, so that channel is neither
			// graded nor reported.
			if (droop >= 0)
			{
				int fail = droop >= _cfg.getInt("HighSettlingCounts", 10) ? 1 : 0;
				accum = accumStatus(accum, fail);
				reportStatus("HighSettle" + (i + 1), fail);
			}
		}
		closeReport();
		statusMessage("High range span/zero check completed");
		return accum;
	} // doTest2

	/**
	 * Same sequence as doTest2, parameterised: prefix names every report key, pulseAmpl sets the
	 * wait levels, pulse tolerances and reference span, noiseLimit is the fallback noise limit,
	 * and pd and rng select the range. There is no droop check.
	 */
	String doTestM2(String prefix, double pulseAmpl, double noiseLimit, int pd, int rng)
	{
		setSPS(_cfg.getInt("SampleRate", 100));
		// Jump into the range
		if (!validateHighRange(pd, rng, false))
			correctRange(pd, rng, false, true);

		statusMessage(prefix + " Range: span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", _cfg.getInt("SampleRate", 100) + "");
		_report.setValue("NChannels", _nChannels + "");
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue(prefix + "RangeLimit", pulseAmpl + "");

		// make sure we have power
		int scBits0 = _scBits;
		// The power threshold here is 90% of LowRangeRef, and the power word differs from the one
		// doTest2 uses.
		if (_lbbTestRequired)
		{
			_scBits = 0x0001;
			_broadcastWorker.now();
			Misc.sleep(2000);
			statusMessage("Checking LBB power");
			if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.9, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// Zero at start
		_scBits = 0x0000;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.1, 120))
			return calFail("* " + prefix + " Range: Never got starting zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Zero", true, _nChannels);
		noiseCheck(prefix + "Noise");

		// Plus
		if (pd == 0)
			_scBits = 0x0003;
		else
			_scBits = 0x0005;
		// pd == 0 selects 0x0003 for plus and 0x0004 for minus; any other pd uses 0x0005 and
		// 0x0006.
		_broadcastWorker.now();
		Misc.sleep(2000);
		// Waits for 90% of the expected amplitude: with pulseAmpl 2.0, the edge must pass 1.8.
		if (!waitAboveEdge(pulseAmpl * 0.9, 120))
			return calFail("* " + prefix + " Range: Never got plus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Plus", true, _nChannels);
		meanCheck(prefix + "PlusRaw", false, _nChannels);

		// Minus
		if (pd == 0)
			_scBits = 0x0004;
		else
			_scBits = 0x0006;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelowMinus(-(pulseAmpl * 0.9), 120))
			return calFail("* " + prefix + " Range: Never got minus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Minus", true, _nChannels);
		meanCheck(prefix + "MinusRaw", false, _nChannels);

		// Zero at end
		_scBits = 0x0000;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.1, 120))
			return calFail("* " + prefix + " Range: Never got ending zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "2Zero", true, _nChannels);
		noiseCheck(prefix + "2Noise");

		// Get report with data on it
		String accum = "OK";
		int i;
		for (i = 0; i < _nChannels; i++ )
		{
			int fail = 0;
			double preZ = _report.getDouble(prefix + "Zero" + (i + 1), 0.);
			double postZ = _report.getDouble(prefix + "2Zero" + (i + 1), 0.);
			if (Math.abs(preZ) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			if (Math.abs(postZ) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Zero" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// (zero0 + zero1)/2 - (plus + minus)/2
			double ppPlus = Math.abs(scaleVoltsToCts((
					_report.getDouble(prefix + "Zero" + (i + 1), 0.) + _report.getDouble(prefix + "2Zero" + (i + 1), 0.)) / 2.- (
					_report.getDouble(prefix + "Plus" + (i + 1), 0.) + _report.getDouble(prefix + "Minus" + (i + 1), 0.)) / 2.,
					i)
					) / 8388608. * 1000000.;
			_report.setValue("Symmetry" + prefix + (i + 1), Misc.places(ppPlus, 1));
			int fail = ppPlus > _cfg.getDouble("SymmetryLimit", 6.0) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("Symmetry" + prefix + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// Span
			// ((plus-0)-(minus-0))/2
			double plus = _report.getDouble(prefix + "Plus" + (i + 1), 0.);
			// Pulses must fall within ±15% of pulseAmpl: with 2.0, magnitudes from 1.7 to 2.3
			// pass, and anything else ends the test with calFail.
			if (Math.abs(plus) > pulseAmpl * 1.15)
				return calFail("* " + prefix + " Range: Abnormally large positive pulse: Call Dana");
			if (Math.abs(plus) < pulseAmpl * 0.85)
				return calFail("* " + prefix + " Range: Abnormally small positive pulse: Call Dana");
			double minus = _report.getDouble(prefix + "Minus" + (i + 1), 0.);
			if (Math.abs(minus) > pulseAmpl * 1.15)
				return calFail("* " + prefix + " Range: Abnormally large negative pulse: Call Dana");
			if (Math.abs(minus) < pulseAmpl * 0.85)
				return calFail("* " + prefix + " Range: Abnormally small negative pulse: Call Dana");
			double span = plus - minus;
			double refSpan = pulseAmpl;
			// Percentage error of the half-span against pulseAmpl; it is also stored to six places
			// under prefix + "SpanError", and the limit defaults to 0.5 here instead of the 0.25
			// used in doTest2.
			double spanErr = Math.abs((span / 2) - refSpan) / refSpan * 100;
			_report.setValue(prefix + "SpanError" + (i + 1), Misc.places(spanErr, 6));
			int fail = spanErr > _cfg.getDouble("SpanError", 0.5) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Span" + (i + 1), fail);
		}
		// The limit is read from the key prefix + "NoiseLimit" in _cfg, and the noiseLimit
		// argument is used only when that key is absent.
		for (i = 0; i < _nChannels; i++ )
		{
			// Noise
			int fail = _report.getDouble(prefix + "Noise" + (i + 1), 0.) < _cfg.getDouble(
					prefix + "NoiseLimit",
					noiseLimit) ?
			1 :
			0;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Noise" + (i + 1), fail);
		}
		closeReport();
		statusMessage(prefix + " Range span/zero check completed");
		return accum;
	} // doTestM2

/*
 * Runs two calibration-board test sequences on the unit under test and scores the results into a
 * report. Each phase writes a switch pattern into _scBits and triggers _broadcastWorker. It then
 * waits for the measured level to pass a threshold, lets it settle, refills the per-channel
 * _collections and stores means or noise in _report under channel-numbered keys. After the last
 * phase the stored values are read back to derive zero, symmetry, span and CMRR figures, and each
 * channel's pass/fail is folded into one status string. A failed level wait or power check returns
 * null instead of a status.
 */

	/**
	 * Execute low range span/zero: #3
	 * @return the final status of the test.
	 */
	String doTest3() {
		/*
		 * Initialize
		 */
		setSPS(_cfg.getInt("SampleRate",100));
		// The range is checked first and correctRange is called only when that check fails, so an
		// already-correct unit is left as it is.
		if(!validateHighRange(1,1,false)) {
			correctRange(1,1,false,true);
		}
		statusMessage("Low range span/zero check started");

		/*
		 * Setup report file
		 */
		openReport();
		// Header values come from the instrument and board configs. The literal fallbacks apply
		// only when a key is missing, and doTestM5 uses a different HighRangeRef fallback
		// (19.504762 instead of 16.875).
		_report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
		_report.setValue("SampleRate",
			"" + _cfg.getInt("SampleRate",100));
		_report.setValue("NChannels",""+_nChannels);
		_report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
		_report.setValue("HighRangeRef",
			_lbb.getValue("HighRangeRef","16.875"));
		_report.setValue("LowRangeRef",
			_lbb.getValue("LowRangeRef","2.048"));

		/*
		 * Activate LBB for low range zero
		 */
		int prevBits = _scBits;
		// prevBits was captured before the power check overwrites _scBits with 10. The settling
		// choice further down therefore depends on the setting the previous test left, not on this
		// check.
		if(_lbbTestRequired) {
			_scBits = 10;
			_broadcastWorker.now();
			Misc.sleep(2000L);
			statusMessage("Checking LBB power");
			// With the default reference the threshold is 2.048 * 0.8 = 1.6384. If it is not
			// reached, powerFail aborts all tests and the method returns null.
			if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048) * 0.8,
					120)) {
				return(powerFail());
			}
			_lbbTestRequired = false;
		}

		// Starting-zero phase: the level must fall below 0.5 before any data is taken.
		_scBits = 8;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.5,120)) {
			return(calFail("* Low Span: Never got starting zero level"));
		}
		// A longer StartupDelay (default 300) is used when bit 8 was clear in the previous
		// setting. For example, prevBits 0 gives 300, while prevBits 10 (bit 8 set) gives
		// ShortDelay (default 60).
		if((prevBits & 8) == 0) {
			settling(_cfg.getInt("StartupDelay",300));
		} else {
			settling(_cfg.getInt("ShortDelay",60));
		}
		// Fresh vectors, a new target size and a reset remaining count are all set before
		// collecting(), so each phase starts from empty per-channel data.
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("ZeroSize",300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		// Stores per-channel means as LowZero1..LowZeroN. The analysis below reads them back under
		// those exact keys.
		meanCheck("LowZero",true,_nChannels);
		noiseCheck("LowNoise");

		/*
		 * Switch to + wait for level
		 */
		_scBits = 26;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitAbove(1.5,120)) {
			return(calFail("* Low Span: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		// Plus and minus phases use SampleSize (default 60), while the zero phases use the larger
		// ZeroSize (default 300).
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("LowPlus",true,_nChannels);
		meanCheck("LowPlusRaw",false,_nChannels);

		/*
		 * Switch to - wait for level
		 */
		_scBits |= 4;
		// The OR with 4 turns the previous 26 into 30 and leaves the other bits set.
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// The minus phase needs the level to drop below -1.5, mirroring the +1.5 wait of the plus
		// phase.
		if(!waitBelowMinus(-1.5,120)) {
			return(calFail("* Low Span: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("LowMinus",true,_nChannels);
		meanCheck("LowMinusRaw",false,_nChannels);

		/*
		 * Return to zero and check for stabilization
		 */
		_scBits = 8;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.5,120)) {
			return(calFail("* Low Span: Never got ending zero level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("ZeroSize",300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		// End-of-test zero goes under Low2Zero/Low2Noise, so it can be compared with the starting
		// zero.
		meanCheck("Low2Zero",true,_nChannels);
		noiseCheck("Low2Noise");

		/*
		 * Analyze data
		 */
		String status = "OK";
		double zeroBefore,zeroAfter,zeroBU,zeroAU;
		int bad;
		for(int i=0;i<_nChannels;i++) {
			zeroBefore = _report.getDouble("LowZero"+(i+1),0.0);
			zeroAfter = _report.getDouble("Low2Zero"+(i+1),0.0);
			bad = 0;
			// A channel is bad when its start or end zero mean's magnitude is above ZeroLimitCounts
			// (default 100) converted to volts for that channel.
			if(Math.abs(zeroBefore) > scaleCtsToVolts(
					_cfg.getInt("ZeroLimitCounts",100),i))
				bad = 1;
			if(Math.abs(zeroAfter) > scaleCtsToVolts(
					_cfg.getInt("ZeroLimitCounts",100),i))
				bad = 1;
			// Each channel's result is folded into status, so one bad channel affects the overall
			// result.
			status = accumStatus(status,bad);
			reportStatus("LowZero" + (i+1),bad);
		}

		// Compute symmetry
		for(int i=0;i<_nChannels;i++) {
			// zeroBU averages the two zero readings and zeroAU averages the plus and minus means.
			// Their difference, in counts, is divided by 0x800000 (8388608) and scaled by 1e6. A
			// 50-count difference gives about 5.96 and passes the default limit of 6, while 100
			// counts gives about 11.92 and fails.
			zeroBU = (_report.getDouble("LowZero"+(i+1),0.0) +
				_report.getDouble("Low2Zero"+(i+1),0.0)) / 2.;
			zeroAU = (_report.getDouble("LowPlus"+(i+1),0.0) +
				_report.getDouble("LowMinus"+(i+1),0.0)) / 2.;
			double symm = Math.abs(
				scaleVoltsToCts(zeroBU - zeroAU,i))
				/ 0x800000 * 1.0E6;
			_report.setValue("SymmetryLow"+(i+1),Misc.places(symm,1));
			bad = 0;
			if(symm > _cfg.getDouble("SymmetryLimit",6.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("SymmetryLow" + (i+1),bad);
		}

		// No plus or minus pulse > 2.25 or < 1.875; validate low span
		double span;
		for(int i=0;i<_nChannels;i++) {
			double plus = _report.getDouble("LowPlus"+(i+1),0.0);
			// Any channel whose pulse magnitude falls outside 1.875..2.25 aborts the whole test
			// with null. Later channels and the noise loop are then not evaluated.
			if(Math.abs(plus) > 2.25) {
				return(calFail("* Low Span: Abnormally large " +
					"positive pulse: Call Dana"));
			}
			if(Math.abs(plus) < 1.875) {
				return(calFail("* Low Span: Abnormally small " +
					"positive pulse: Call Dana"));
			}
			double minus = _report.getDouble("LowMinus"+(i+1),0.0);
			if(Math.abs(minus) > 2.25) {
				return(calFail("* Low Span: Abnormally large " +
					"negative pulse: Call Dana"));
			}
			if(Math.abs(minus) < 1.875) {
				return(calFail("* Low Span: Abnormally small " +
					"negative pulse: Call Dana"));
			}
			// Half the peak-to-peak span is compared with LowRangeRef as a percentage. For
			// example, plus 2.06 and minus -2.04 give span 4.10, and |2.05 - 2.048| / 2.048 * 100
			// ≈ 0.098, which is within the default SpanError of 0.25.
			span = plus - minus;
			double lowSpan = _lbb.getDouble("LowRangeRef",2.048);
			bad = 0;
			if(Math.abs(span/2. - lowSpan) / lowSpan * 100.
							> _cfg.getDouble(
							"SpanError",.25)) {
				bad = 1;
			}
			status = accumStatus(status,bad);
			reportStatus("LowSpan" + (i+1),bad);
		}

		// Did noise meet spec
		for(int i=0;i<_nChannels;i++) {
			bad = 0;
			// Each channel's LowNoise value from the starting zero phase is compared with
			// LowNoiseLimit (default 131), and the outcome goes into status.
			if(_report.getDouble("LowNoise"+(i+1),0.0)
				< _cfg.getDouble("LowNoiseLimit",131.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("LowNoise" + (i+1),bad);
		}

		/*
		 * Done
		 */
		closeReport();
		statusMessage("Low range span/zero check completed");
		return(status);
	}

	/**
	 * Execute CMRR: #M5
	 * @return the final status of the test.
	 */
	String doTestM5() {
		/*
		 * Initialize
		 */
		statusMessage("CMRR Test started");
		// The high-range phases come first, after checking the range with a first argument of 0.
		setSPS(_cfg.getInt("SampleRate",100));
		if(!validateHighRange(0,1,false)) {
			correctRange(0,1,false,true);
		}

		/*
		 * Setup report file
		 */
		openReport();
		_report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
		_report.setValue("SampleRate",
			"" + _cfg.getInt("SampleRate",100));
		_report.setValue("NChannels",""+_nChannels);
		_report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
		_report.setValue("HighRangeRef",
			_lbb.getValue("HighRangeRef","19.504762"));
		_report.setValue("LowRangeRef",
			_lbb.getValue("LowRangeRef","2.048"));

		/*
		 * Deactivate LBB & wait for it to zero for high range CMRR
		 */
		double hiRef = _lbb.getDouble("HighRangeRef",19.504762);
		// The references are read once here and reused for every threshold below. With the
		// defaults, 0.9 * hiRef ≈ 17.554 and 0.9 * loRef ≈ 1.843.
		double loRef = _lbb.getDouble("LowRangeRef",2.048);
		double cmrrSS = hiRef / loRef * 2.;
		int prevBits = _scBits;
		// This power check drives _scBits to 1 and uses a 0.9 factor, unlike the 10 and 0.8 used
		// in doTest3.
		if(_lbbTestRequired) {
			_scBits = 1;
			_broadcastWorker.now();
			Misc.sleep(2000L);
			statusMessage("Checking LBB power");
			if(!waitAbove(loRef * 0.9,
					120)) {
				return(powerFail());
			}
			_lbbTestRequired = false;
		}
		// After the optional power check, the method pauses 5 s and then requires the level to
		// fall below 0.1 before the first high-range phase.
		Misc.sleep(5000L);
		_scBits = 0;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi Range: Never got starting zero level"));
		}

		/*
		 * Switch to + wait for level
		 */
		_scBits = 3;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// The plus phases use waitAboveEdge rather than waitAbove.
		if(!waitAboveEdge(hiRef * 0.9,120)) {
			return(calFail("* Hi Range: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiPlus",true,_nChannels);
		meanCheck("CMRRHiPlusRaw",false,_nChannels);

		/*
		 * Switch com + Wait for level
		 */
		_scBits = 14;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// After switching to the common-mode setting the level must fall below 0.1 rather than
		// rise, because this phase expects a near-zero reading.
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi CMRR: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiCompPlus",true,_nChannels);
		meanCheck("CMRRHiCompPlusRaw",false,_nChannels);

		/*
		 * Switch to - 
		 */
		_scBits = 4;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// Negative threshold is -(0.9 * hiRef), about -17.554 with the default reference.
		if(!waitBelowMinus(-(hiRef * 0.9),120)) {
			return(calFail("* Hi Range: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiMinus",true,_nChannels);
		meanCheck("CMRRHiMinusRaw",false,_nChannels);

		/*
		 * Switch com -  + Wait for level
		 */
		_scBits = 15;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi CMRR: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiCompMinus",true,_nChannels);
		meanCheck("CMRRHiCompMinusRaw",false,_nChannels);

		/*
		 * Activate LBB for low range zero
		 */
		if(!validateHighRange(1,1,false)) {
			correctRange(1,1,false,true);
		}
		// The low-range phases mirror the high-range ones, using bits 5, 16, 6 and 17 and
		// loRef-based thresholds. They run after the range is rechecked with a first argument of
		// 1.
		_scBits = 0;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo Range: Never got starting zero level"));
		}

		/*
		 * Switch to + wait for level
		 */
		_scBits = 5;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitAboveEdge(loRef * 0.9,120)) {
			return(calFail("* Lo Range: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoPlus",true,_nChannels);
		meanCheck("CMRRLoPlusRaw",false,_nChannels);

		/*
		 * Switch com + Wait for level
		 */
		_scBits = 16;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo CMRR: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoCompPlus",true,_nChannels);
		meanCheck("CMRRLoCompPlusRaw",false,_nChannels);

		/*
		 * Switch to - 
		 */
		_scBits = 6;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelowMinus(-(loRef * 0.9),120)) {
			return(calFail("* Lo Range: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoMinus",true,_nChannels);
		meanCheck("CMRRLoMinusRaw",false,_nChannels);

		/*
		 * Switch com -  + Wait for level
		 */
		_scBits = 17;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo CMRR: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoCompMinus",true,_nChannels);
		meanCheck("CMRRLoCompMinusRaw",false,_nChannels);

		/*
		 * Return LBB to zero state
		 */
		_scBits = 0;
		// Leaves the board at setting 0. No level wait follows, because only the stored means are
		// used from here on.
		_broadcastWorker.now();
		Misc.sleep(2000L);

		/*
		 * Analyze results (log10 via division by ln 10)
		 */
		String status = "OK";
		int bad;
		for(int i=0;i<_nChannels;i++) {
			// seg1 is the plus-to-minus step in normal mode and seg2 the same step in common mode.
			// For example, seg1 20 and seg2 0.0007 give 0.0007 / 7.071 ≈ 9.9e-5, and 20 * log10 of
			// that is ≈ -80.09. Its magnitude, 80.09, passes the default limit of 80.
			double seg1 = Math.abs(
				_report.getDouble("CMRRHiPlus"+(i+1),0.0)
				- _report.getDouble("CMRRHiMinus"+(i+1),0.0));
			double seg2 = Math.abs(
				_report.getDouble("CMRRHiCompPlus"+(i+1),0.0)
				- _report.getDouble("CMRRHiCompMinus" +(i+1),0.0));
			double CMRR = 20. * Math.log(
				seg2 / (seg1 / (2. * Math.sqrt(2.))))
				/ 2.302585093;
			// Taking the magnitude means a result below 0 dB is scored the same as its positive
			// value.
			if(CMRR < 0.) CMRR = -CMRR;
			_report.setValue("CMRRHi" + (i+1),Misc.places(CMRR,1));
			bad = 0;
			if(CMRR < _cfg.getDouble("CMRRHiLimit",80.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("CMRRHi" + (i+1),bad);

			// The same calculation is repeated for the low-range values, against CMRRLoLimit.
			seg1 = Math.abs(
				_report.getDouble("CMRRLoPlus"+(i+1),0.0)
				- _report.getDouble("CMRRLoMinus"+(i+1),0.0));
			seg2 = Math.abs(
				_report.getDouble("CMRRLoCompPlus"+(i+1),0.0)
				- _report.getDouble("CMRRLoCompMinus" +(i+1),0.0));
			CMRR = 20. * Math.log(
				seg2 / (seg1 / (2. * Math.sqrt(2.))))
				/ 2.302585093;
			if(CMRR < 0.) CMRR = -CMRR;
			_report.setValue("CMRRLo" + (i+1),Misc.places(CMRR,1));
			bad = 0;
			if(CMRR < _cfg.getDouble("CMRRLoLimit",80.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("CMRRLo" + (i+1),bad);
		}

		/*
		 * Done
		 */
		closeReport();
		statusMessage("CMMR Test completed");
		return(status);
	}

	/**
	 * powerFail Write to the user that power is not available,
	 * abort all tests and reboot the Q330.
	 * @return null
	 */
	String powerFail() {
		// Clears the shared transient test settings and marks tests inactive before telling the
		// user and rebooting. The null return becomes the caller's status.
		ConfigFile cfg = SMARTSModule.getTransientConfig();
		cfg.setValue("TestsActive","false");
		cfg.setValue("DoTests",null);
		cfg.setValue("DontTests",null);
		cfg.setValue("TestName",null);
		cfg.setValue("TestTime",null);
		GUI.error("LBB power not detected. All tests aborted");
		rebootTheQ330();
		return(null);
	}

	/**
	 * Write to the user that a calibration failure has occurred.
	 * @return null
	 */
	String calFail(String msg) {
		// Only reports the message. The returned null is passed up as the test status, and the
		// report opened earlier is not closed on this path.
		GUI.error(msg);
		return(null);
	}

/*
 * Runs two DAC span and zero calibration tests and returns a status string: "OK" if every check
 * passes, otherwise the result of accumStatus or of an early powerFail()/calFail() return. Each
 * test sets the sample rate and range, opens _report and writes the unit and LBB details. It
 * drives the hardware by writing _scBits and calling _broadcastWorker.now(), and by sending SNSCAL
 * Parameters through SMARTSModule.broadcast, then follows the resulting signal with
 * waitAbove/waitBelow. For each measured level it resets _collections and the collection counters,
 * blocks in collecting(), and averages the data into report keys with makeDataSets and
 * meanCheckOfOne. At the end it reads those keys back and checks zero, symmetry and span against
 * limits from _cfg. The steps must run in this fixed order, because each wait expects the level
 * produced by the step before it.
 */

	/**
	 * Run a DAC span/zero check
	 */

	String doTest4()
	{
		// doTest4 runs two SNSCAL sequences, selector 3 and then selector 67. Each sequence
		// measures one level before its step and one after it, so the test records four means. The
		// final block turns them into zero, symmetry and span results.
		setSPS(_cfg.getInt("SampleRate", 100));
		// If validation fails, correctRange is called with the same first arguments. The test then
		// continues without validating again.
		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);
		statusMessage("DAC span/zero check started");
		openReport();
		// Missing keys fall back to the literal defaults: an empty serial number, "???" for the
		// LBB serial, and the two reference strings.
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);

		// Get LBB info
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// Compute DAC Span range
		double highRangeRef = _lbb.getDouble("HighRangeRef", 16.875);
		double lowRangeRef  = _lbb.getDouble("LowRangeRef", 2.048);
		// Worked example with the default references: 16.875 / 2.048 = 8.2397..., and doubling
		// gives a dacSpanRef of about 16.479. Every meanCheckOfOne call in this test gets this
		// same value.
		double dacSpanRef = (highRangeRef/lowRangeRef) * 2.0;

		// Turn on the LBB power
		if (_lbbTestRequired)
		{
			// The power check runs only while _lbbTestRequired is true. Once it passes, the flag
			// stays false, so later calls on the same instance go straight to the calibration
			// bits.
			_scBits = 0x0a;  // Turn on LBB power
			_broadcastWorker.now();
			Misc.sleep(2000);
			// With the default low reference, the wait needs the level to rise above 2.048 × 0.8 =
			// 1.6384 within 120. If it doesn't, the test returns whatever powerFail() gives.
			statusMessage("Checking LBB power");
			// Background waiter: looking for at least 80% of low range ref level
 			if (!waitAbove(lowRangeRef * 0.8, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// Set SC bits for the positive calibration
		_scBits = 0x8a;
		_broadcastWorker.now();
		Misc.sleep(2000);

		// Round settle + sample time up to whole minutes
		int settle = (_cfg.getInt("DACSettle", 10) + _cfg.getInt("DACSample", 20) + 59) / 60;
		// Worked example with the defaults: 10 + 20 + 59 = 89, and integer division by 60 gives 1,
		// so settle becomes 60. With a DACSettle of 50: 50 + 20 + 59 = 129, 129 / 60 = 2, so
		// settle becomes 120.
		settle *= 60;

		// Now start measuring
		// Start CAL at +span gain
		Parameters p = new Parameters();
		p.setValue("Argc", "6");
		p.setValue("Argv0", "SNSCAL");
		p.setValue("Argv1", "3");	// Calibration selector
		p.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p.setValue("Argv4", "" + settle);	// Wait again for settling
		p.setValue("Argv5", "2");	// Activate the step
		// The broadcast only requests the calibration. The waits that follow confirm it by
		// tracking the expected pattern: above 5.0, below 0.5, above 10.0, below 0.5 again, then
		// back above 5.0.
		SMARTSModule.broadcast(p);

		// Wait for CAL signal before starting the activity
		statusMessage("Waiting CAL1 signal above 5.0V");
		if (!waitAbove(5.0, 180))
		{
			// rebootTheQ330 is called only when the starting level never appears. Every later wait
			// failure returns calFail without a reboot.
			rebootTheQ330();
			return calFail("* DAC Span: Never got starting signal level");
		}

		// Wait for Cal step to start
		statusMessage("Waiting CAL1 start");
		// Collection starts only after the level has dropped below 0.5 and the DACSettle pause has
		// run. Collecting before that would average samples taken during the transition.
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		// The per-channel Vectors are recreated and the counters reset before every collecting()
		// call, so each pass gathers a fresh DACSample count. _collections must already have
		// _nChannels slots, or the loop throws.
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		// The value 2 marks incoming data as wanted for this pass; the field comment gives 0 as
		// not interested.
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		// Each level is recorded twice: once under a plain key with true, and once under a Raw key
		// with false. Only the plain keys DACPlusZero, DACPlus and DACMinus are read back in the
		// evaluation.
		meanCheckOfOne("DACPlusZero", dacSpanRef, true);
		meanCheckOfOne("DACPlusZeroRaw", dacSpanRef, false);

//---

		// Wait for CAL level to run away
		statusMessage("Waiting CAL1 step start");
		// The wait for the step starts only after the zero-level means are stored. Waiting any
		// earlier could mix the two levels into one collection.
		if (!waitAbove(10.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Re-Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlus", dacSpanRef, true);
		meanCheckOfOne("DACPlusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CAL1 step end");
		// Falling below 0.5 and then rising above 5.0 shows that the positive sequence has fully
		// ended. Only then is the negative sequence started, so the two calibrations never
		// overlap.
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration step never happened");
		statusMessage("Waiting CAL1 end");
		if (!waitAbove(5.0, 300))
			return calFail("* DAC Span: Calibration not terminated");

		// Now its the turn of -span gain calibration
		// Start CAL
		statusMessage("Start negative Cal");
		// The new bits reach the hardware in two ways: now() sends them at once, and Argv3 of pm
		// repeats them as the position to switch to.
		_scBits = 0x83;
		_broadcastWorker.now();
		Misc.sleep(2000);
		Parameters pm = new Parameters();
		pm.setValue("Argc", "6");
		pm.setValue("Argv0", "SNSCAL");
		// Only the selector differs from the first request; the settle times and the step argument
		// are the same.
		pm.setValue("Argv1", "67");	// Calibration selector
		pm.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm.setValue("Argv4", "" + settle);	// Wait again for settling
		pm.setValue("Argv5", "2");	// Activate the step
		SMARTSModule.broadcast(pm);

		// Wait for CAL signal before starting the activity
		statusMessage("Waiting CAL2 signal above 5.0V");
		if (!waitAbove(5.0, 180))
		{
			rebootTheQ330();
			return calFail("* DAC Span: Never got starting signal level");
		}

		// Wait for Cal step to start
		statusMessage("Waiting CAL2 start");
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//---------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinusZero", dacSpanRef, true);
		meanCheckOfOne("DACMinusZeroRaw", dacSpanRef, false);

//---

		// Wait for CAL level after to run away
		statusMessage("Waiting CAL2 step start");
		if (!waitAbove(10.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//----------------------------------------------------------------------------------------

		// Re-Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus", dacSpanRef, true);
		meanCheckOfOne("DACMinusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CAL2 step end");
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration step never happened");
		statusMessage("Waiting CAL2 end");
		if (!waitAbove(5.0, 300))
			return calFail("* DAC Span: Calibration not terminated");

//----------------------------------------------------------------------------

		// Reset to normal modulation
		_scBits = 0x08;
		// The bits are restored after the last wait. From here on, the evaluation uses only
		// _report and _cfg.
		_broadcastWorker.now();

		// Evaluate the results of the measurements

		// Zero Offset
		String status  = "OK";
		// Worked example: a DACPlusZero of 0.01 gives 0.01 / 1.25 × 100 = 0.8, which is under the
		// default limit of 5.0, so failed is 0. The magnitude is compared, so a negative mean fails
		// as a positive one does, and a missing key reads as 0.0.
		int failed = Math.abs(_report.getDouble("DACPlusZero", 0.0) / 1.25 * 100) > _cfg.getDouble("DACZeroLimit", 5.0) ? 1 : 0;
		// status starts as "OK" and is passed through accumStatus after each check, so the
		// returned string reflects all three checks.
		status = accumStatus(status, failed);
		reportStatus("DACZero", failed);

		// Symmetry Error
		double val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus", 0.0) + _report.getDouble("DACMinus", 0.0)) / 2.0);
		// Worked example: zero 0.001, plus 1.26 and minus -1.25 give a midpoint of 0.005 and a
		// distance of 0.004. Then 0.004 / 1.25 = 0.0032, and × 1,000,000 = 3200, which exceeds the
		// default limit of 100.
		val /= 1.25;  // Relative to full scale, in ppm
		val *= 1000000.0;
		_report.setValue("DACSymmetry", Misc.places(val, 1));
		failed = val > _cfg.getDouble("DACSymmetryLimit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry", failed);

		// Percentage Span Error
		double spanError = (_report.getDouble("DACPlus", 0.0) - _report.getDouble("DACMinus", 0.0));
		double nominalSpan = 1.25;
		// Worked example: plus 1.27 and minus -1.25 give a difference of 2.52 and a half of 1.26.
		// Then |1.26 - 1.25| / 1.25 × 100 = 0.8, which is under the default of 1.0. This value is
		// checked but not written to _report.
		val = Math.abs((spanError / 2.0) - nominalSpan) / nominalSpan;
		val *= 100;
		failed = val > _cfg.getDouble("DACSpanLimit", 1.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan", failed);

		// Reached only after every wait has succeeded.
		closeReport();
		statusMessage("DAC span/zero check completed");
		return status;
	}

	/**
	 * Run a DAC span/zero check
	 */

	String doTestM4()
	{
		// doTestM4 measures a zero level, then a plus and a minus level with bits 0x08, then
		// another plus and minus pair with bits 0x09. That gives five means. The evaluation
		// compares both symmetries against the zero mean and both spans against fixed nominal
		// values.
		setSPS(_cfg.getInt("SampleRate", 100));
		// This test first validates with first argument 1, then switches to 0 once the zero
		// measurement is done.
		if (!validateHighRange(1, 1, false))
			correctRange(1, 1, false, true);
		statusMessage("DAC span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);

		// Get LBB info
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "19.504762"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// Compute DAC Span range
		double highRangeRef = _lbb.getDouble("HighRangeRef", 19.504762);
		double lowRangeRef  = _lbb.getDouble("LowRangeRef", 2.048);
		// Worked example with the defaults: 19.504762 / 2.048 is about 9.5238, and doubling gives
		// about 19.048. Every meanCheckOfOne call in this test passes false, so this value reaches
		// them only alongside false.
		double dacSpanRef = (highRangeRef/lowRangeRef) * 2.0;

		// Turn on the LBB power

		_scBits = 0x01;
		_broadcastWorker.now();
		Misc.sleep(2000);
		statusMessage("Checking LBB power");
		// Background waiter: looking for at least 90% of low range ref level
		if (!waitAbove(lowRangeRef * 0.9, 120))
			return powerFail();
		// The bits are cleared without a now() call; the following waitBelow is what confirms the
		// drop.
		_scBits = 0x00;
		if (!waitBelow(lowRangeRef * 0.9, 120))
			return powerFail();
		_lbbTestRequired = false;

		// Turn on DAC
		_scBits = 0x08;
		_broadcastWorker.now();
		Misc.sleep(2000);

		// Round settle + sample time up to whole minutes
		int settle = (_cfg.getInt("DACSettle", 10) + _cfg.getInt("DACSample", 20) + 59) / 60;
		settle *= 60;

		// Now start measuring
		statusMessage("Start zero Cal check");

		Parameters p = new Parameters();
		// This request has seven arguments instead of six. Argv6 carries settle, and the two rest
		// times are fixed at 5 and 0 instead of settle.
		p.setValue("Argc", "7");
		p.setValue("Argv0", "SNSCAL");
		p.setValue("Argv1", "3");	// Calibration selector
		p.setValue("Argv2", "5");	// Rest at current SC posn for a while
		p.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p.setValue("Argv4", "0");	// Wait again for settling
		p.setValue("Argv5", "4");	// activate DAC and stay
		p.setValue("Argv6", "" + settle);

		SMARTSModule.broadcast(p);

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALZero step start");
		// The zero step is tracked with one threshold, 0.3, first upward and then downward.
		if (!waitAbove(0.3, 300))
			return calFail("* DAC Zero: Calibration step never happened");

		// Wait for CALZero step

		if (!waitBelow(0.3, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlusZero", dacSpanRef, false);
		meanCheckOfOne("DACPlusZeroRaw", dacSpanRef, false);
		statusMessage("Waiting CALZero step end");

		// A fixed pause of 60 follows the zero measurement, before the range is validated again
		// with first argument 0.
		settling(60);

		// Done with Offset correction

		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);

//-------------------------------------------------------------------------------------


		statusMessage("Start Plus X1 Cal check");

		Parameters p2 = new Parameters();
		p2.setValue("Argc", "6");
		p2.setValue("Argv0", "SNSCAL");
		p2.setValue("Argv1", "3");	// Calibration selector
		p2.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p2.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p2.setValue("Argv4", "0");	// Wait again for settling
		p2.setValue("Argv5", "0");	// switch off and stay
		SMARTSModule.broadcast(p2);

		statusMessage("Waiting CALPlusX1 start");
		// A settling pause comes between the broadcast and the first level wait. In doTest4, by
		// contrast, the wait follows the broadcast at once.
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALPlusX1 step start");
		// The bits 0x08 steps use ±8.0 as thresholds; the bits 0x09 steps below use ±4.0.
		if (!waitAbove(8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlus", dacSpanRef, false);
		meanCheckOfOne("DACPlusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALPlusX1 step end");
		if (!waitBelow(8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

//-------------------------------------------------------------------------------------

		statusMessage("Start Minus X1 Cal check");

		Parameters pm3 = new Parameters();
		pm3.setValue("Argc", "6");
		pm3.setValue("Argv0", "SNSCAL");
		pm3.setValue("Argv1", "67");	// Calibration selector
		pm3.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm3.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm3.setValue("Argv4", "0");	// Wait again for settling
		pm3.setValue("Argv5", "0");	// switch off and stay
		SMARTSModule.broadcast(pm3);

		statusMessage("Waiting CALMinusX1 start");
		settling(_cfg.getInt("DACSettle", 10));

		statusMessage("Waiting CALMinusX1 step start");
		// waitBelowMinus(-8.0) detects the negative step. The return is then detected by
		// waitBelow(8.0).
		if (!waitBelowMinus(-8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus", dacSpanRef, false);
		meanCheckOfOne("DACMinusRaw", dacSpanRef, false);

		statusMessage("Waiting CALMinusX1 step end");
		if (!waitBelow(8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

		// These bits are not sent through now(). They reach the calibration as Argv3 of p3 and
		// pm4.
		_scBits = 0x09;  // change gain of DAC modulation

		settling(30);

		// craft X2 stuff

		statusMessage("Start Plus X2 Cal check");
		Parameters p3 = new Parameters();
		p3.setValue("Argc", "6");
		p3.setValue("Argv0", "SNSCAL");
		p3.setValue("Argv1", "3");	// Calibration selector
		p3.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p3.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p3.setValue("Argv4", "0");	// Wait again for settling
		p3.setValue("Argv5", "2");

		SMARTSModule.broadcast(p3);

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALPlusX2 start");
		settling(_cfg.getInt("DACSettle", 10));

		statusMessage("Waiting CALPlusX2 step start");
		if (!waitAbove(4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		// The bits 0x09 results go under their own keys with a 2 in the name, so the earlier
		// DACPlus and DACMinus values stay intact for the first span check.
		meanCheckOfOne("DACPlus2", dacSpanRef, false);
		meanCheckOfOne("DACPlus2Raw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALPlusX2 step end");
		if (!waitBelow(4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

//------------------------

		settling(30);

		// now X2 negative

		statusMessage("Start negative X2 Cal check");
		Parameters pm4 = new Parameters();
		pm4.setValue("Argc", "6");
		pm4.setValue("Argv0", "SNSCAL");
		pm4.setValue("Argv1", "67");	// Calibration selector
		pm4.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm4.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm4.setValue("Argv4", "0");	// Wait again for settling
		pm4.setValue("Argv5", "2");

		SMARTSModule.broadcast(pm4);

		statusMessage("Waiting CALMinusX2 start");

		settling(_cfg.getInt("DACSettle", 10));

		// Wait for Cal step to start
		statusMessage("Waiting CALMinusX2 step start");
		if (!waitBelowMinus(-4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus2", dacSpanRef, false);
		meanCheckOfOne("DACMinus2Raw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALMinusX2 step end");
		if (!waitBelow(4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

//----------------------------------------------------------------------------

		_scBits = 0x00;
		// All bits are cleared before evaluation; no report value changes after this point except
		// the computed results.
		_broadcastWorker.now();
		// Evaluate the results of the measurements

		// Zero Offset of Range 0
		String status  = "OK";
		// The zero mean's magnitude is compared unscaled. With the default limit of 0.02, a mean of
		// 0.015 passes and 0.025 or -0.025 fails.
		int failed = Math.abs(_report.getDouble("DACPlusZero", 0.0)) > _cfg.getDouble("DACZeroLimit", 0.02) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACZero", failed);


		// Symmetry Error of R 0
		double val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus", 0.0) + _report.getDouble("DACMinus", 0.0)) / 2.0);
		// Worked example: zero 0.0, plus 10.0 and minus -9.9 give a distance of 0.05. Multiplying by
		// 1,000,000 gives 50000, which is written with four places and compared with the default of
		// 100.
		val *= 1000000.0;
		_report.setValue("DACSymmetry", Misc.places(val, 4));
		failed = val > _cfg.getDouble("DACSymmetryLimit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry", failed);

		// Symmetry Error of R1
		val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus2", 0.0) + _report.getDouble("DACMinus2", 0.0)) / 2.0);
		// The same formula is applied to the bits 0x09 pair, using DACSymmetry2Limit.
		val *= 1000000.0;
		_report.setValue("DACSymmetry2", Misc.places(val, 4));
		failed = val > _cfg.getDouble("DACSymmetry2Limit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry2", failed);

		// Span Error Range 0
		double nominalSpan = 10.0;

		double spanError = (_report.getDouble("DACPlus", 0.0) - _report.getDouble("DACMinus", 0.0));
		// Worked example: plus 10.1 and minus -10.0 give a difference of 20.1 and a half of 10.05.
		// Then 0.05 / 10 × 100 = 0.5, which is under the default of 1.0; the value is written with
		// five places.
		double spanPercentError = Math.abs((spanError / 2.0) - nominalSpan) / nominalSpan;
		spanPercentError *= 100;

		_report.setValue("DACSpanError", Misc.places(spanPercentError, 5));
		failed = spanPercentError > _cfg.getDouble("DACSpanLimit", 1.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan", failed);

		// Span Error Range 1
		nominalSpan = 5.0;

		double spanError2 = (_report.getDouble("DACPlus2", 0.0) - _report.getDouble("DACMinus2", 0.0));
		// Worked example with a nominal of 5.0: plus 5.1 and minus -5.0 give a half of 5.05. Then
		// 0.05 / 5 × 100 = 1.0, which is under the default DACSpan2Limit of 5.0.
		double spanPercentError2 = Math.abs((spanError2 / 2.0) - nominalSpan) / nominalSpan;
		spanPercentError2 *= 100;

		_report.setValue("DACSpan2Error", Misc.places(spanPercentError2, 5));
		failed = spanPercentError2 > _cfg.getDouble("DACSpan2Limit", 5.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan2", failed);

		closeReport();
		statusMessage("DAC span/zero check completed");

		// Reached only after all six calibration windows succeed. Any earlier failure has already
		// returned from powerFail() or calFail().
		return status;

	}

/*
 * Runs seismometer checks through a Q330 and records their results in a report opened by
 * openReport() and written by closeReport(). doTest5 broadcasts a q330rqfixed request and then
 * polls runtime parameters for two temperatures and two serial numbers. doTest6 and doTestM6 step
 * the SC bits through four MPOS states. For each state they set _scBits, call
 * _broadcastWorker.now(), wait for settling, reset the per-channel collections and counters,
 * collect samples, and call meanCheck. They then read the per-channel means back from the report
 * under keys such as MPOSGnd1..MPOSGnd6, compare them with limits, and fold each result into one
 * status with accumStatus.
 */

// ----------------------------------------------------------------------------------------------------------
// Temperature and ESN Test
	String doTest5()
	{
		// These flags record whether each polling loop ended because both values arrived, not
		// because it timed out.
		boolean found1 = false;
		boolean found2 = false;

		// start
		statusMessage("Temperature and ESN check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// fetch seismo temperatures
		statusMessage("Waiting temperature reports");
		String temp1 = null;
		String temp2 = null;
		// The deadline is 1000 * 60 * 15 = 900000 ms, so the loop below polls for at most fifteen
		// minutes.
		long time_stop = System.currentTimeMillis() + (1000L * 60L * 15L);
		Parameters p = new Parameters();
		// The request is broadcast before polling starts, so the runtime parameters polled below
		// can be filled in.
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330rqfixed");
		SMARTSModule.broadcast(p);
		while (true)
		{
			// fetch params
			temp1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
			temp2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));

			// loop control
			if ((temp1 != null) && (temp2 != null)) {found1 = true; break;}
			if (System.currentTimeMillis() > time_stop) {break;}
			Misc.sleep(1000L);
		}

		// check status
		if (!found1)
		{
			// Only a value that is still null is replaced, so when one of the two was read it is
			// reported as read.
			if (temp1 == null) {temp1 = "Can't read";}
			if (temp2 == null) {temp2 = "Can't read";}
		}

		// fetch seismo ESNs
		statusMessage("Waiting ESN reports");
		String A = null;
		String B = null;
		// A fresh deadline is set here, so the whole test can take up to about thirty minutes when
		// neither value ever arrives.
		time_stop = System.currentTimeMillis() + (1000L * 60L * 15L);
		// The same request is broadcast again before the serial numbers are polled.
		p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330rqfixed");
		SMARTSModule.broadcast(p);
		while (true)
		{
			// fetch params
			A = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
			B = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1"));

			// loop control
			if ((A != null) && (B != null)) {found2 = true; break;}
			if (System.currentTimeMillis() > time_stop) {break;}
			Misc.sleep(1000L);
		}

		// check status
		if (!found2)
		{
			if (A == null) {A = "Can't read";}
			if (B == null) {B = "Can't read";}
		}


		// Builds the text returned to the caller as CRLF-separated lines, and each value is also
		// stored in the report.
		String rval = "";
		rval += "\r\n";
		rval += "  Temperature A: ";
		rval += temp1 + "\r\n";
		_report.setValue("TemperatureA", temp1);
		rval += "  Temperature B: ";
		rval += temp2 + "\r\n";
		_report.setValue("TemperatureB", temp2);
		rval += "  LBB ESN A: ";
		rval += A + "\r\n";
		_report.setValue("LBBESNA", A);
		rval += "  LBB ESN B: ";
		rval += B + "\r\n";
		_report.setValue("LBBESNB", B);
		// The report is closed only after all four values have been stored.
		closeReport();

		// done
		statusMessage("Temperature and ESN check completed");
		return(rval);
	}


// -----------------------------------------------------------------------------------------------------------------------
// MPOS Test
	String doTest6()
	{
		// set sample rate
		setSPS(_cfg.getInt("SampleRate", 100));

		// ensure correct range is ready for broadcast
		if (!validateHighRange(0, 1, false)) {correctRange(0, 1, false, true);}

		//start
		statusMessage("MPOS check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// compute timing
		int settleLoop = _cfg.getInt("MPOSSettle", 15) + 5;
		int sampleLoop = _cfg.getInt("MPOSSample", 60);
		// Rounds settle plus sample up to a whole multiple of 60; with the defaults, 20 + 60 = 80,
		// then (80 + 59) / 60 = 2, then 2 * 60 = 120.
		int span = settleLoop + sampleLoop;
		span += 59;
		span /= 60;
		span *= 60;

		// if first ever MPOS check, wait until the reading reaches 80% of the LBB low range reference
		if (_lbbTestRequired)
		{
			// The power check uses SC bits 0x000A and waits two seconds for them to take effect
			// before it reads anything.
			_scBits = 0x000A;
			_broadcastWorker.now();
			Misc.sleep(2 * 1000L);						// wait for action to take effect

			statusMessage("Checking LBB power");
			// The threshold is 80% of the low range reference; with the default 2.048 that is
			// 1.6384, and waitAbove is given 120.
			boolean status = waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120);
			if (!status) {return(powerFail());}
			_lbbTestRequired = false;
		}

		// MPOS open (Sc bits 138 = 0x8A)
		_scBits = 0x008A;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		// The collections are replaced with new vectors before every phase, so means from one SC
		// state never mix with another; _collections must already hold at least six slots.
		for (int chan = 0; chan < 6; chan++)
			{_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS open");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSOpen", false, 6);

		// MPOS grounded (Sc bits 170 = 0xAA)
		_scBits |= 0x20;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS grounded");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSGnd", false, 6);

		// MPOS plus (Sc bits 250 = 0xFA)
		_scBits = 0xFA;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS plus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSPlus", false, 6);

		// MPOS minus (Sc bits 254 = 0xFE)
		_scBits |= 0x04;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS minus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSMinus", false, 6);

		// final SC bits (0x0008)
		_scBits = 0x0008;
		_broadcastWorker.now();

		// now evaluate results
		String errors = "OK";

		// MPOS zero check
		int failure;
		// A grounded mean passes when its magnitude is within MPOSZeroLimit, which defaults to
		// 2.0; a key missing from the report reads as 0.0 and passes.
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.0));
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSGnd" + (i + 1), failure);
		}

		// MPOS open check, expect 18.0 within MPOSZeroLimit
		for (int i = 0; i < 6; i++)
		{
			// The open mean must lie within MPOSZeroLimit of 18.0; for example, 19.5 gives |1.5|
			// and passes with the default limit of 2.0.
			double v = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.0) - 18.0);
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSOpen" + (i + 1), failure);
		}

		// MPOS span check, expect 84.0 within MPOSSpanLimit
		for (int i = 0; i < 6; i++)
		{
			double plus = _report.getDouble("MPOSPlus" + (i + 1), 0.0);
			double minus = _report.getDouble("MPOSMinus" + (i + 1), 0.0);
			// The span is half of plus minus minus; for example, plus 86 and minus -80 give 83,
			// and |83 - 84| = 1 passes with the default limit of 10.0.
			double span2 = (plus - minus) / 2.0;
			double v = Math.abs(span2 - 84.0);
			double limit = _cfg.getDouble("MPOSSpanLimit", 10.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSSpan" + (i + 1), failure);
		}

		closeReport();
		statusMessage("MPOS check completed");
		// Returns "OK" only when every one of the eighteen checks passed; otherwise it returns the
		// first non-OK status produced by accumStatus.
		return(errors);
	}



// -----------------------------------------------------------------------------------------------------------------------
// MPOS test with alternate SC bit settings
	String doTestM6()
	{
		// set sample rate
		setSPS(_cfg.getInt("SampleRate", 100));

		// ensure correct range is ready for broadcast
		if (!validateHighRange(0, 1, false)) {correctRange(0, 1, false, true);}

		//start
		statusMessage("MPOS check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		// The default high range reference here is 19.504762, not the 16.875 used by doTest6.
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "19.504762"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// compute timing
		int settleLoop = _cfg.getInt("MPOSSettle", 15) + 5;
		int sampleLoop = _cfg.getInt("MPOSSample", 60);
		int span = settleLoop + sampleLoop;
		span += 59;
		span /= 60;
		span *= 60;

		// if first ever MPOS check, wait until the reading reaches 90% of the LBB low range reference
		if (_lbbTestRequired)
		{
			// The power check here uses SC bits 0x0001.
			_scBits = 0x0001;
			_broadcastWorker.now();
			Misc.sleep(2 * 1000L);						// wait for action to take effect

			statusMessage("Checking LBB power");
			// The threshold is 90% of the low range reference; with the default 2.048 that is
			// 1.8432.
			boolean status = waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.9, 120);
			if (!status) {return(powerFail());}
			_lbbTestRequired = false;
		}

		// MPOS open (Sc bits 10 = 0x000A)
		_scBits = 0x000A;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS open");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSOpen", false, 6);

		// MPOS grounded (Sc bits 11 = 0x000B)
		_scBits = 0x000B;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS grounded");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSGnd", false, 6);

		// MPOS plus (Sc bits 12 = 0x000C)
		_scBits = 0x000C;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS plus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSPlus", false, 6);

		// MPOS minus (Sc bits 13 = 0x000D)
		_scBits = 0x000D;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS minus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSMinus", false, 6);

		// final SC bits (0x0000)
		_scBits = 0x0000;
		_broadcastWorker.now();

		// now evaluate results
		String errors = "OK";

		// MPOS zero check
		int failure;
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.0));
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSGnd" + (i + 1), failure);
		}

		// MPOS open check, expect 18.0 within MPOSZeroLimit
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.0) - 18.0);
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSOpen" + (i + 1), failure);
		}

		// MPOS span check, expect 97.0 within MPOSSpanLimit
		for (int i = 0; i < 6; i++)
		{
			double plus = _report.getDouble("MPOSPlus" + (i + 1), 0.0);
			double minus = _report.getDouble("MPOSMinus" + (i + 1), 0.0);
			// The span is derived as in doTest6 but is compared with 97.0, and MPOSSpanLimit
			// defaults to 5.0 here; for example, plus 99 and minus -93 give 96, and |96 - 97| = 1
			// passes.
			double span2 = (plus - minus) / 2.0;
			double v = Math.abs(span2 - 97.0);
			double limit = _cfg.getDouble("MPOSSpanLimit", 5.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSSpan" + (i + 1), failure);
		}

		closeReport();
		statusMessage("MPOS check completed");
		return(errors);
	}



	// once the status is no longer OK it is kept; otherwise the failure code sets it
	String accumStatus(String errors, int failure)
		{
		// The comparison ignores case, so "ok" also counts as OK; for example, OK with 0 stays OK,
		// OK with 1 becomes FAIL, OK with 2 becomes "??", and FAIL with 0 stays FAIL.
		if (errors.equalsIgnoreCase("OK"))
			{
			switch(failure)
				{
				case 0: break;
				case 1: errors = "FAIL"; break;
				default: errors = "??"; break;
				}
			}
		return (errors);
		}

/*
 * Runs a bench of hardware tests from a Swing frame and writes their results into a report config.
 * jtest7_actionPerformed records which numbered tests are selected as DoTests and DontTests in the
 * transient config and starts a fresh TestWorker. jtest8_actionPerformed checks on a background
 * thread that every channel in hardware.cfg has the same gain, then switches the range. doTest9
 * drives a calibration signal by setting _scBits and calling _broadcastWorker.now(), waits for set
 * voltage levels, and then measures the step in the per-channel _ping and _pong sample buffers.
 * Each check is folded into one status string through accumStatus.
 */

/**
 * Appends the test id to DoTests when the box is selected, or to DontTests when it is not, so ids
 * build up in call order. For example, with only boxes 2 and 9 selected in the plain mode, DoTests
 * gains "2" then "9" and DontTests gains "3", "4", "6", "5".
 */
void setTestState(String test, JCheckBox box)
{
    ConfigFile trans = SMARTSModule.getTransientConfig();
    if(box.isSelected())
    {
        trans.setValue(
            "DoTests",
            trans.getValue("DoTests","") +
            test
            );
    }
    else
    {
        trans.setValue(
            "DontTests",
            trans.getValue("DontTests","") +
            test
            );
    }
}


void jtest7_actionPerformed(ActionEvent e)
{

    // Each check returns false to abort the run, so a refusal leaves the transient config
    // untouched.
    if(!validateDataFlow()) return;
    if(!askLBB(true)) return;
    if(!askSN()) return;

    boolean dotest = false;
    if(_mPlusMode)
    {
        if(jCheckM2a.isSelected() ||
           jCheckM3a.isSelected() ||
           jCheckM4.isSelected() ||
           jCheckM5.isSelected() ||
           jCheckM6.isSelected()
           )
            dotest = true;
    }
    else
    {
        if(jCheck2.isSelected() ||
           jCheck3.isSelected() ||
           jCheck4.isSelected() ||
           jCheck5.isSelected() ||
           jCheck6.isSelected() ||
           jCheck9.isSelected()
           )
            dotest = true;
    }
    if(!dotest)
    {
        GUI.error("No tests selected!");
        return;
    }

    // The id lists are reset to null before setTestState appends to them; without this, ids from
    // an earlier run would build up.
    SMARTSModule.getTransientConfig().setValue("TestsActive","true");
    SMARTSModule.getTransientConfig().setValue("DoTests",null);
    SMARTSModule.getTransientConfig().setValue("DontTests",null);
    SMARTSModule.getTransientConfig().setValue("TestName",null);
    SMARTSModule.getTransientConfig().setValue("TestTime",null);

    // In mPlus mode the M2a and M3a boxes are recorded under ids 2 and 3, and test 9 is never
    // listed.
    if(_mPlusMode)
    {
        setTestState("2",jCheckM2a);
        setTestState("3",jCheckM3a);
        setTestState("4",jCheckM4);
        setTestState("5",jCheckM5);
        setTestState("6",jCheckM6);
    }
    else
    {
        setTestState("2",jCheck2);
        setTestState("3",jCheck3);
        setTestState("4",jCheck4);
        setTestState("6",jCheck6);
        setTestState("9",jCheck9);
        setTestState("5",jCheck5);
    }

    _testName = null;
    _lbbTestRequired = true;

    // A fresh worker is made for each run instead of starting the earlier one again.
    _testWorker = new TestWorker(this);
    _testWorker.start();

}

void jtest8_actionPerformed(ActionEvent e)
{
    if(!validateDataFlow()) return;
    if(!askSN()) return;
    // The work runs on its own thread, so the waits and dialogs inside do not hold the action
    // handler.
    new Thread(new Runnable()
    {
        public void run()
        {
            statusMessage("Switch ranges");
            // The path is relative to the process working directory, giving ./config/hardware.cfg.
            String hwFN = 
                "."               +   // Use current directory
                File.separatorChar + // Directory separator
                "config"          +   // Config sub-directory
                File.separatorChar + // Directory separator
                "hardware.cfg";      // Hardware configuration file
            ConfigFile hw = 
                new ConfigFile(hwFN);

            try
            {
                hw.read();
            }
            catch(IOException ex){}
            // The gain of channel 1 is the reference; the key is built by substituting sta=dig1
            // and ch=1 into the template, and a missing key reads as 1.
            int origGain = hw.getInt(
                ParamsList.tokenize(
                    ParamsList.tokenize("$sta$.ch$ch$.Gain","sta","dig1"),
                    "ch","1"),1);
            // Every channel 1.._nChannels is compared with channel 1, and any mismatch ends the
            // action with the status reset to Ready.
            for(int i=0;i<_nChannels;i++)
            {
                int gain = hw.getInt(
                    ParamsList.tokenize(
                        ParamsList.tokenize("$sta$.ch$ch$.Gain","sta","dig1"),
                        "ch",Integer.toString(i+1)),1);
                if(gain != origGain)
                {
                    GUI.error("Gain values are not consistent");
                    statusMessage("Ready");
                    return;
                }
            }
            boolean goodHiRangePlus = false;
            boolean goodHiRangeMinus = false;
            if(validateHighRange( 0, origGain, false)) goodHiRangePlus = true;
            if(validateHighRange( 1, origGain, false)) goodHiRangeMinus = true;

            // The unit is moved to the range other than the one that validates: passing at 0 sets
            // 1, passing at 1 sets 0. The user is asked only when neither range validates, and
            // cancelling the choice leaves the range as it is.
            if(goodHiRangePlus)
            {
                correctRange( 1, origGain, true, true);
            }
            else
            if(goodHiRangeMinus)
            {
                correctRange( 0, origGain, true, true);
            }
            else
            {
                String chosenRange = GUI.getChoice(
                    "Select range",
                    "Range", 
                    new String [] { "High", "Low" },
                    "High"
                    );
                if(chosenRange != null)
                {
                    if(chosenRange.equalsIgnoreCase("High"))
                        correctRange( 0, origGain, true, true);
                    if(chosenRange.equalsIgnoreCase("Low"))
                        correctRange( 1, origGain, true, true);
                }

            }
            statusMessage("Ready");
        }
     }).start();
    
}

String doTest9()
{

    // The test runs at 1000 samples per second and on range 0 with gain 1; the range is corrected
    // only when it fails to validate.
    setSPS(1000);

    if(!validateHighRange( 0, 1, false)) correctRange( 0, 1, false, true);

    statusMessage("CAL filter check started");
    openReport();
    _report.setValue(
        "UnitSN",
        _icfg.getValue("UnitSN","")
        );
    _report.setValue(
        "SampleRate",
        ""+_cfg.getInt("SampleRate",100)
        );
    _report.setValue(
        "NChannels",
        ""+_nChannels
        );

    _report.setValue(
        "LBBSN",
        _lbb.getValue("LBBSN","???")
        );

    // Power check threshold is 80% of LowRangeRef; with the default 2.048 the signal must rise
    // above 1.6384 within the given wait.
    if(_lbbTestRequired)
    {
        _scBits = 10;
        _broadcastWorker.now();
        Misc.sleep(2000);
        statusMessage("Checking LBB power");
        if(!waitAbove(
            (_lbb.getDouble("LowRangeRef",2.048))*0.8,
            120
            ))
        {
            return(powerFail());
        }    
        _lbbTestRequired = false;
    }

    _scBits = 128+8+2;
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Six-argument command broadcast to start the calibration; Argv3 carries the current _scBits.
    Parameters emailCmd = new Parameters();
    emailCmd.setValue("Argc","6");
    emailCmd.setValue("Argv0","SNSCAL");
    emailCmd.setValue("Argv1","3");
    emailCmd.setValue("Argv2","10");
    emailCmd.setValue("Argv3",""+_scBits);
    emailCmd.setValue("Argv4","0");
    emailCmd.setValue("Argv5",""+3);
    SMARTSModule.broadcast(emailCmd);

    // check for +5V ..
    statusMessage("Waiting CAL signal above 5.0V");
    // The waits follow the expected signal shape: high, low, step high, low, then high again. Each
    // miss returns calFail with its own message, and only the first miss also reboots the unit.
    if(!waitAbove(5.0,180))
    {
        rebootTheQ330();
        return(calFail("* CAL Filter: Never got starting signal level"));
    }
    // check for 0.0V
    statusMessage("Waiting CAL start");
    if(!waitBelow(0.5,300))
    {
        return(calFail("* CAL Filter: Calibration never seen to start"));
    }
    // check for +5.0V
    statusMessage("Waiting CAL step start");
    if(!getStep(5.0,300))
    {
        return(calFail("* CAL Filter: Calibration step never happened"));
    }
    // check for 0.0V
    statusMessage("Waiting CAL step end");
    if(!waitBelow(0.5,300))
    {
        return(calFail("* CAL Filter: Calibration step never happened"));
    }
    // check for +5.0V
    statusMessage("Waiting CAL end");
    if(!waitAbove(5.0,300))
    {
        return(calFail("* CAL Filter: Calibration not terminated"));
    }

    // Calibration bits are cleared before analysis, so later broadcasts no longer carry them.
    _scBits = 0;
    _broadcastWorker.now();

    String status = "OK";

    double [] zeroLevel = new double[_nChannels];
    double [] highLevel = new double[_nChannels];
    int [] midPoint = new int[_nChannels];

    double fullRange = 0.0;

    int i;
    for(i=0;i<_nChannels;i++)
    {
        SMARTSData ping = _ping[i];
        SMARTSData pong = _pong[i];
        int pings[] = ping.getSamples();
        int pongs[] = pong.getSamples();
        // At least 800 samples per buffer are needed: 500 for the zero average, some high-level
        // samples after that, and 60 for the dump at the end.
        if(ping.getNSamples()<800 ||
           pong.getNSamples()<800)
        {
            return(calFail(
                "* CAL Filter:\n\n"+
                "C"+(i+1)+": Not enough samples "+
                ping.getNSamples()+
                ":"+
                pong.getNSamples()
                ));
        }

        // Zero level from the first samples, high level from the rest
        int nstable = 500;
        int nFound = 0;
        // Zero level is the mean of the first 500 ping samples. High level is the mean of pong
        // samples from index 500 to the end, so 800 pong samples average 300 values.
        for(int j=0;j<nstable;j++)
        {
            zeroLevel[i] += pings[j];
            nFound++;
        }
        nFound = 0;
        for(int j=nstable;j<pong.getNSamples();j++)
        {
            highLevel[i] += pongs[j];
            nFound++;
        }
        zeroLevel[i] /= nstable;
        _report.setValue("DacFilterZeroLevel"+(i+1),
            Misc.places(zeroLevel[i],1));
        highLevel[i] /= nFound;
        _report.setValue("DacFilterHighLevel"+(i+1),
            Misc.places(highLevel[i],1));
        // The midpoint is truncated to an int; for example, zero 100.0 and high 5000.0 give 2550.
        midPoint[i] = (int)((zeroLevel[i]+highLevel[i])/2);
        _report.setValue("DacFilterMidPoint"+(i+1),""+midPoint[i]);
    } // i

    for(i=0;i<_nChannels;i++)
    {
        // All limit targets scale with the measured full range through lsb, so a larger step
        // widens every window by the same factor.
        fullRange = highLevel[i] - zeroLevel[i];
        double lsb = fullRange * 20.0 /
              8388608 /
              10.302197802197803;

        double target97Low = lsb * 1.0951327744E06;
        double target98Low = lsb * 1.323302912E06;
        double target98Hi = lsb * 1.9851640831999998E06;
        double target99Low = lsb * 2.3429382144E06;
        double target99Hi = lsb * 2.9406265344000002E06;
        double target998Hi = lsb * 3.37641472E06;

        SMARTSData ping = _ping[i];
        SMARTSData pong = _pong[i];
        int pings[] = ping.getSamples();
        int pongs[] = pong.getSamples();

        int origRatio0=0, origRatio90=0;
        int loIndex=4, hiIndex=5;
        // Fractional position of the midpoint between pong samples 4 and 5; for example,
        // pongs[4]=2000, pongs[5]=3000 and midpoint 2550 give 0.55.
        double ratio = 
            (double)(midPoint[i]-pongs[loIndex])/
            (pongs[hiIndex]-pongs[loIndex]);

        boolean ratio0Needed = true;
        // This first pair is accepted only when the midpoint lies inside the target window and the
        // ratio is in [0,1).
        if(midPoint[i] > zeroLevel[i]+target98Hi &&
           midPoint[i] < zeroLevel[i]+target99Low &&
           ratio>=0.0 && ratio<1.0)
        {
            ratio0Needed = false;
            _report.setValue("DacFilterRatio"+(i+1),
                Misc.places(ratio,6));
        }
        if(ratio0Needed)
        {
            // A ratio in (-1,0) means the crossing is one sample earlier, so samples 3 and 4 are
            // tried; the retries are accepted on the ratio range alone.
            if(ratio> -1.0 && ratio < 0.0)
            {
                origRatio0 = 1;
                loIndex = 3;
                hiIndex = 4;
                ratio = 
                    (double)(midPoint[i]-pongs[loIndex])/
                    (pongs[hiIndex]-pongs[loIndex]);
                if(ratio>=0.0 && ratio<1.0)
                {
                    _report.setValue("DacFilterRatio"+(i+1),
                        Misc.places(ratio,6));
                    ratio0Needed = false;
                }
            }
            // A ratio in [1,2) means the crossing is one sample later, so samples 5 and 6 are
            // tried. This is a separate if, so it sees any ratio recomputed just above.
            if(ratio>=1.0&& ratio < 2.0)
            {
                origRatio90 = 1;
                loIndex = 5;
                hiIndex = 6;
                ratio = 
                    (double)(midPoint[i]-pongs[loIndex])/
                    (pongs[hiIndex]-pongs[loIndex]);
                if(ratio>=0.0 && ratio<1.0)
                {
                    _report.setValue("DacFilterRatio"+(i+1),
                        Misc.places(ratio,6));
                    ratio0Needed = false;
                }
            }
        }
        if(ratio0Needed)
        {
            _report.setValue("DacFilterRatio"+(i+1),
                Misc.places(ratio,6));
        }

        // A result of 1 means no sample pair bracketed the midpoint, and it counts as a failure in
        // status.
        int midCheck = ratio0Needed ? 1 : 0;
        status = accumStatus(status,midCheck);
        reportStatus("DacFilterMidCheck"+(i+1),midCheck);

        // The chosen samples always lie one before loIndex and one after hiIndex: 2 and 5 for the
        // early pair, 4 and 7 for the late pair, 3 and 6 for the default pair.
        int origHiPoint0 = 0, origLoPoint90 = 0;
        if(origRatio0==1)
        {
            origHiPoint0 = pongs[2];
            origLoPoint90 = pongs[5];
        }
        else
        if(origRatio90==1)
        {
            origHiPoint0 = pongs[4];
            origLoPoint90 = pongs[7];
        }
        else
        {
            origHiPoint0 = pongs[3];
            origLoPoint90 = pongs[6];
        }

        // Both points are interpolated by the same ratio, giving values one sample after and one
        // sample before the fractional midpoint crossing.
        int iHiPoint90 = 
                pongs[hiIndex]+(int)((origLoPoint90-pongs[hiIndex])*ratio);
        int iLoPoint0 = 
                origHiPoint0+(int)((pongs[loIndex]-origHiPoint0)*ratio);

        // Slope A is the rise from the midpoint to one sample later. It passes only if it lies
        // strictly between the limits built from target99Hi and target998Hi, each less the
        // midpoint's height above zero.
        double expectedLoSlope = target99Hi-(midPoint[i]-zeroLevel[i]);
        double expectedHiSlope = target998Hi-(midPoint[i]-zeroLevel[i]);
        double actualSlope = iHiPoint90-midPoint[i];

        _report.setValue("DacFilterHiSlopeA"+(i+1),
            Misc.places(expectedHiSlope,6));
        _report.setValue("DacFilterLoSlopeA"+(i+1),
            Misc.places(expectedLoSlope,6));
        _report.setValue("DacFilterSlopeA"+(i+1),
            Misc.places(actualSlope,6));

        int slopeCheck = 1;
        if(actualSlope > expectedLoSlope && 
           actualSlope < expectedHiSlope)
        {
            slopeCheck = 0;
        }
        status = accumStatus(status,slopeCheck);
        reportStatus("DacFilterSlopeA"+(i+1),slopeCheck);

        // Slope B is the rise from one sample earlier to the midpoint. Its limits are the midpoint
        // height less target98Low and less target97Low; the latter is stored as the Hi limit.
        expectedLoSlope = midPoint[i]-zeroLevel[i]-target98Low;
        expectedHiSlope = midPoint[i]-zeroLevel[i]-target97Low;
        actualSlope = midPoint[i]-iLoPoint0;

        _report.setValue("DacFilterHiSlopeB"+(i+1),
            Misc.places(expectedHiSlope,6));
        _report.setValue("DacFilterLoSlopeB"+(i+1),
            Misc.places(expectedLoSlope,6));
        _report.setValue("DacFilterSlopeB"+(i+1),
            Misc.places(actualSlope,6));

        slopeCheck = 1;
        if(actualSlope > expectedLoSlope && 
           actualSlope < expectedHiSlope)
        {
            slopeCheck = 0;
        }
        status = accumStatus(status,slopeCheck);
        reportStatus("DacFilterSlopeB"+(i+1),slopeCheck);

        String cspec = "C"+(i+1)+",";

        // Dump the samples around the ping/pong boundary
        int ntoe = ping.getNSamples()-60;

        for(int j=ntoe;j<ping.getNSamples();j++)
        {
            System.out.println(
                cspec +
                (j-ping.getNSamples()) + "," +
                pings[j]
                );
        }
        for(int j=0;j<60;j++)
        {
            System.out.println(
                cspec +
                j + "," +
                pongs[j]
                );
        }
    } // i

    closeReport();
    statusMessage("Cal filter completed");

    // Returns "OK" unless accumStatus changed it for a failed check; the early failure paths
    // return calFail's result instead.
    return(status);
}

/**
 * Looks up a class by name and rethrows a missing class as NoClassDefFoundError, so callers need
 * not handle the checked exception.
 */
static Class class$(String class_name)
{
    try
    {
        return Class.forName(class_name);
    }
    catch(ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

/*
 * A Swing frame and its calibration dialog for an LBB board, keyed to a Q330 digitizer. The dialog
 * reads stored calibration values from the static `_lbb` config and live temperatures from
 * `RuntimeParams`, and shows each in a read-only row. Each Cal button refreshes the temperatures
 * and resets the owner's `_scBits` from `_mPlusMode`. It then asks for a DMM reading, range-checks
 * it, and on success updates the row and marks the data as changed. `_icfg` and `_lbb` must be
 * assigned before a dialog is built, because `jbInit` dereferences both.
 */

  /**
   * Each measured quantity follows one pattern: a row panel, an optional Cal button, a label, a
   * read-only text field, and a String mirroring the field's text.
   */
  private static class LBBCalDlg extends JDialog {
    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton okButton;
    JButton cancelButton;
    /**
     * Each pair gives a test-point name per board revision. `lookupTP` picks index 0 when no
     * revision is recorded and index 1 for revision A.
     */
    String []_e1Rev = {"E1","TP31"};
    String []_e2Rev = {"E2","TP30"};
    String []_e20Rev = {"E20","TP33"};

    JPanel q330Temp;
    JLabel q330TempLabel;
    JTextField q330TempText;
    String q330TempStr = null;

    JPanel tempA;
    JLabel tempALabel;
    JTextField tempAText;
    String tempAStr = null;

    JPanel tempB;
    JLabel tempBLabel;
    JTextField tempBText;
    String tempBStr = null;

    JPanel lbbPSU;
    JButton lbbPSUCal;
    JLabel lbbPSULabel;
    JTextField lbbPSUText;
    String lbbPSUStr = null;

    JPanel tp1Ref;
    JButton tp1RefCal;
    JLabel tp1RefLabel;
    JTextField tp1RefText;
    String tp1RefStr = null;

    JPanel tp4Ref;
    JButton tp4RefCal;
    JLabel tp4RefLabel;
    JTextField tp4RefText;
    String tp4RefStr = null;

    JPanel tp3Ref;
    JButton tp3RefCal;
    JLabel tp3RefLabel;
    JTextField tp3RefText;
    String tp3RefStr = null;

    JPanel gain4Plus;
    JButton gain4PlusCal;
    JLabel gain4PlusLabel;
    JTextField gain4PlusText;
    String gain4PlusStr = null;

    JPanel gain4Minus;
    JButton gain4MinusCal;
    JLabel gain4MinusLabel;
    JTextField gain4MinusText;
    String gain4MinusStr = null;

    JPanel gainStageGain;
    JLabel gainStageGainLabel;
    JTextField gainStageGainText;
    String gainStageGainStr = null;

    JPanel plus12;
    JButton plus12Cal;
    JLabel plus12Label;
    JTextField plus12Text;
    String plus12Str = null;

    JPanel minus12;
    JButton minus12Cal;
    JLabel minus12Label;
    JTextField minus12Text;
    String minus12Str = null;

    JPanel highRangeSpan;
    JButton highRangeSpanCal;
    JLabel highRangeSpanLabel;
    JTextField highRangeSpanText;
    String highRangeSpanStr = null;

    JPanel lowRangeSpan;
    JButton lowRangeSpanCal;
    JLabel lowRangeSpanLabel;
    JTextField lowRangeSpanText;
    String lowRangeSpanStr = null;

    JPanel dacBufGain;
    JButton dacBufGainCal;
    JLabel dacBufGainLabel;
    JTextField dacBufGainText;
    String dacBufGainStr = null;

    /**
     * Raw text the user typed for each calibration, stored only after it passes `rangeCheck`. Null
     * means that quantity has not been measured in this dialog.
     */
    String askedLBBPSUCal = null;
    String askedTp1RefCal = null;
    String askedTp4RefCal = null;
    String askedTp3RefCal = null;
    String askedGain4PlusCal = null;
    String askedGain4MinusCal = null;
    String askedMinus12Cal = null;
    String askedPlus12Cal = null;
    String askedHighRangePlusCal = null;
    String askedHighRangeMinusCal = null;
    String askedLowRangePlusCal = null;
    String askedLowRangeMinusCal = null;
    String askedDACBufGainPlusCal = null;
    String askedDACBufGainMinusCal = null;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    /**
     * Configured in `jbInit` as a single column of 15 rows, one per row panel.
     */
    GridLayout gridLayout1 = new GridLayout();
    /**
     * Serial number read from `_icfg` in `jbInit`, defaulting to "Unknown", and used in the window
     * title.
     */
    String _lbbsn = null;
    /**
     * Frame the dialog is centered over each time `setVisible` is called.
     */
    Frame _parent = null;
    /**
     * Set true by any Cal handler whose input passes the range check. It is never reset in the
     * shown code.
     */
    boolean _dataChanged = false;
    /**
     * Value written to the owner's `_scBits` when not in `_mPlusMode`.
     */
    int STD_BITS = 0xba;
    private final Q330TestGUI owner;

    /**
     * Forwards OK button clicks to the dialog's handler, so the handler logic stays on the dialog
     * itself.
     */
    class LBBCalDlg_ok_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_ok_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.ok_actionPerformed(e);
      }
    }

    class LBBCalDlg_cancel_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_cancel_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }

    class LBBCalDlg_dacbufgaincal_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_dacbufgaincal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.dacbufgaincal_actionPerformed(e);
      }
    }

    /**
     * All components are created here before `jbInit` runs, because `jbInit` wires listeners and
     * adds these exact instances to panels. Text field widths in columns are sized to each value's
     * expected length, for example 3 for temperatures and 10 for the range spans.
     */
    public LBBCalDlg(Q330TestGUI owner, Frame parent) {
      this.owner = owner;
      _parent = parent;
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      okButton = new JButton();
      cancelButton = new JButton();
      q330Temp = new JPanel();
      q330TempLabel = new JLabel("Q330S+ Temp: ");
      q330TempText = new JTextField(3);
      tempA = new JPanel();
      tempALabel = new JLabel("Sensor A Temp: ");
      tempAText = new JTextField(3);
      tempB = new JPanel();
      tempBLabel = new JLabel("Sensor B Temp: ");
      tempBText = new JTextField(3);
      lbbPSU = new JPanel();
      lbbPSULabel = new JLabel("V3P0MSP: ");
      lbbPSUText = new JTextField(9);
      lbbPSUCal = new JButton("Cal");
      tp1Ref = new JPanel();
      tp1RefCal = new JButton("Cal");
      tp1RefLabel = new JLabel("TP1 REF: ");
      tp1RefText = new JTextField(9);
      tp4Ref = new JPanel();
      tp4RefCal = new JButton("Cal");
      tp4RefLabel = new JLabel("TP4 REF: ");
      tp4RefText = new JTextField(9);
      tp3Ref = new JPanel();
      tp3RefCal = new JButton("Cal");
      tp3RefLabel = new JLabel("TP3 REF: ");
      tp3RefText = new JTextField(9);
      gain4Plus = new JPanel();
      gain4PlusCal = new JButton("Cal");
      gain4PlusLabel = new JLabel("Gain4+: ");
      gain4PlusText = new JTextField(9);
      gain4Minus = new JPanel();
      gain4MinusCal = new JButton("Cal");
      gain4MinusLabel = new JLabel("Gain4-: ");
      gain4MinusText = new JTextField(9);
      gainStageGain = new JPanel();
      gainStageGainLabel = new JLabel("Gain stage gain: ");
      gainStageGainText = new JTextField(9);
      plus12 = new JPanel();
      plus12Cal = new JButton("Cal");
      plus12Label = new JLabel("Plus 12V supply: ");
      plus12Text = new JTextField(6);
      minus12 = new JPanel();
      minus12Cal = new JButton("Cal");
      minus12Label = new JLabel("Minus 12V supply: ");
      minus12Text = new JTextField(7);
      highRangeSpan = new JPanel();
      highRangeSpanCal = new JButton("Cal");
      highRangeSpanLabel = new JLabel("High range span: ");
      highRangeSpanText = new JTextField(10);
      lowRangeSpan = new JPanel();
      lowRangeSpanCal = new JButton("Cal");
      lowRangeSpanLabel = new JLabel("Low range span: ");
      lowRangeSpanText = new JTextField(10);
      dacBufGain = new JPanel();
      dacBufGainCal = new JButton("Cal");
      dacBufGainLabel = new JLabel("DAC buffer gain: ");
      dacBufGainText = new JTextField(9);
      // Window events are enabled so the dialog receives them through its own event processing,
      // not only through added listeners.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      // Any failure while building the layout is reported with `GUI.error` and a stack trace, not
      // thrown. The dialog is then packed with whatever had been added up to that point.
      try {
        jbInit();
      }
      catch(Exception ex) {
        GUI.error("LBBCalDlg 1: " + ex.toString());
        ex.printStackTrace();
      }
      // `pack` runs after layout so the dialog takes the preferred size of its 15 rows plus the
      // button bar.
      pack();
    }

    /**
     * Re-centers on `_parent` on every call, including when hiding, before delegating to the
     * normal show/hide.
     */
    public void setVisible(boolean b) {
      GUI.centerComponent(this,_parent);
      super.setVisible(b);
    }

    /**
     * Returns a test-point name for the board revision in `_lbb`'s `BOMRev`. A missing key
     * defaults to "NC", so that case returns `s[0]` (for example "E1"). `BOMRev` "A" or "a"
     * returns `s[1]` (for example "TP31"). Any other revision, for example "B", returns "UNK_TP".
     */
    private String lookupTP(String []s) {
      String revLevel =
        Q330TestGUI._lbb.getValue("BOMRev","NC");
      if(revLevel != null && revLevel.length() > 0 && !revLevel.equalsIgnoreCase("NC")) {
        if(revLevel.equalsIgnoreCase("A")) {
          return s[1];
        }
        else {
          return "UNK_TP";
        }
      }
      else {
        return s[0];
      }
    }

    /**
     * Reads the two sensor temperatures and the Q330 temperature from the runtime parameters and
     * pushes them into their fields. Keys are built from a `$sta$` template with "sta" bound to
     * "dig1". This runs at init and before every Cal prompt, so the temperatures shown match the
     * moment of measurement.
     */
    private void updDynamics() {
        tempAStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalSeismoTemp1","sta","dig1"));
        tempAText.setText(tempAStr);
        tempBStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalSeismoTemp2","sta","dig1"));
        tempBText.setText(tempBStr);
        q330TempStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalTemperature","sta","dig1"));
        q330TempText.setText(q330TempStr);
    }

    //Component initialization
    private void jbInit() throws Exception  {
      _lbbsn = _icfg.getValue("LBBSN","Unknown");
      this.setTitle("LBB " + _lbbsn + " Calibration");
      this.setResizable(false);

      q330Temp.setLayout(new FlowLayout(FlowLayout.LEFT));
      q330Temp.add(q330TempLabel);
      q330Temp.add(q330TempText);
      // All value fields are read-only; they change only through a Cal handler or `updDynamics`.
      q330TempText.setEditable(false);

      tempA.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempA.add(tempALabel);
      tempA.add(tempAText);
      tempAText.setEditable(false);

      tempB.setLayout(new FlowLayout(FlowLayout.LEFT));;
      tempB.add(tempBLabel);
      tempB.add(tempBText);
      tempBText.setEditable(false);

      lbbPSU.setLayout(new FlowLayout(FlowLayout.LEFT));
      lbbPSUCal.addActionListener(new LBBCalDlg_lbbpsucal_actionAdapter(this));
      lbbPSU.add(lbbPSUCal);
      lbbPSU.add(lbbPSULabel);
      // Stored V3P0MSP, or 5.0 if absent, formatted to 6 decimal places for display. The other
      // calibration rows below follow the same pattern, each with its own key and default.
      lbbPSUStr = Misc.places(
        Q330TestGUI._lbb.getDouble("V3P0MSP",5.0),6);
      lbbPSUText.setText(lbbPSUStr);
      lbbPSU.add(lbbPSUText);
      lbbPSUText.setEditable(false);

      tp1Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp1RefCal.addActionListener(new LBBCalDlg_tp1refcal_actionAdapter(this));
      tp1Ref.add(tp1RefCal);
      tp1Ref.add(tp1RefLabel);
      tp1RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP1REF",2.048),6);
      tp1RefText.setText(tp1RefStr);
      tp1Ref.add(tp1RefText);
      tp1RefText.setEditable(false);

      tp4Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp4RefCal.addActionListener(new LBBCalDlg_tp4refcal_actionAdapter(this));
      tp4Ref.add(tp4RefCal);
      tp4Ref.add(tp4RefLabel);
      tp4RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP4REF",1.024),6);
      tp4RefText.setText(tp4RefStr);
      tp4Ref.add(tp4RefText);
      tp4RefText.setEditable(false);

      tp3Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp3RefCal.addActionListener(new LBBCalDlg_tp3refcal_actionAdapter(this));
      tp3Ref.add(tp3RefCal);
      tp3Ref.add(tp3RefLabel);
      tp3RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP3REF",-1.024),6);
      tp3RefText.setText(tp3RefStr);
      tp3Ref.add(tp3RefText);
      tp3RefText.setEditable(false);

      gain4Plus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4PlusCal.addActionListener(new LBBCalDlg_gain4pluscal_actionAdapter(this));
      gain4Plus.add(gain4PlusCal);
      gain4Plus.add(gain4PlusLabel);
      gain4PlusStr = Misc.places(
        Q330TestGUI._lbb.getDouble("Gain4Plus",8.4396),6);
      gain4PlusText.setText(gain4PlusStr);
      gain4Plus.add(gain4PlusText);
      gain4PlusText.setEditable(false);

      gain4Minus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4MinusCal.addActionListener(new LBBCalDlg_gain4minuscal_actionAdapter(this));
      gain4Minus.add(gain4MinusCal);
      gain4Minus.add(gain4MinusLabel);
      gain4MinusStr = Misc.places(
        Q330TestGUI._lbb.getDouble("Gain4Minus",-8.4396),6);
      gain4MinusText.setText(gain4MinusStr);
      gain4Minus.add(gain4MinusText);
      gain4MinusText.setEditable(false);

      // Gain stage gain has no Cal button, so it only displays the stored or default value (8.0).
      gainStageGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      gainStageGain.add(gainStageGainLabel);
      gainStageGainStr = Misc.places(
        Q330TestGUI._lbb.getDouble("GainStageGain",8.0),6);
      gainStageGainText.setText(gainStageGainStr);
      gainStageGain.add(gainStageGainText);
      gainStageGainText.setEditable(false);

      plus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      plus12Cal.addActionListener(new LBBCalDlg_plus12cal_actionAdapter(this));
      plus12.add(plus12Cal);
      plus12.add(plus12Label);
      // The two 12V supply readings are shown with 2 decimal places, unlike the 6 used for the
      // references and gains.
      plus12Str = Misc.places(
        Q330TestGUI._lbb.getDouble("Plus12Supply",12.0),2);
      plus12Text.setText(plus12Str);
      plus12.add(plus12Text);
      plus12Text.setEditable(false);

      minus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      minus12Cal.addActionListener(new LBBCalDlg_minus12cal_actionAdapter(this));
      minus12.add(minus12Cal);
      minus12.add(minus12Label);
      minus12Str = Misc.places(
        Q330TestGUI._lbb.getDouble("Minus12Supply",12.0),2);
      minus12Text.setText(minus12Str);
      minus12.add(minus12Text);
      minus12Text.setEditable(false);

      highRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      highRangeSpanCal.addActionListener(new LBBCalDlg_highrangespancal_actionAdapter(this));
      highRangeSpan.add(highRangeSpanCal);
      highRangeSpan.add(highRangeSpanLabel);
      highRangeSpanStr = Misc.places(
        Q330TestGUI._lbb.getDouble("HighRangeRef",16.875),6);
      highRangeSpanText.setText(highRangeSpanStr);
      highRangeSpan.add(highRangeSpanText);
      highRangeSpanText.setEditable(false);

      lowRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      lowRangeSpanCal.addActionListener(new LBBCalDlg_lowrangespancal_actionAdapter(this));
      lowRangeSpan.add(lowRangeSpanCal);
      lowRangeSpan.add(lowRangeSpanLabel);
      lowRangeSpanStr = Misc.places(
        Q330TestGUI._lbb.getDouble("LowRangeRef",2.048),6);
      lowRangeSpanText.setText(lowRangeSpanStr);
      lowRangeSpan.add(lowRangeSpanText);
      lowRangeSpanText.setEditable(false);

      dacBufGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      dacBufGainCal.addActionListener(new LBBCalDlg_dacbufgaincal_actionAdapter(this));
      dacBufGain.add(dacBufGainCal);
      dacBufGain.add(dacBufGainLabel);
      dacBufGainStr = Misc.places(
        Q330TestGUI._lbb.getDouble("DACBufferGain",2.0),6);
      dacBufGainText.setText(dacBufGainStr);
      dacBufGain.add(dacBufGainText);
      dacBufGainText.setEditable(false);

      // Must run after the temperature fields exist. It fills them before the dialog is first
      // shown.
      updDynamics();
      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      // The row count must match the 15 panels added below; adding a row panel needs this raised
      // too.
      gridLayout1.setRows(15);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      // Left inset of 60 pixels indents the rows from the dialog edge.
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      okButton.addActionListener(new LBBCalDlg_ok_actionAdapter(this));
      okButton.setText("OK");
      cancelButton.addActionListener(new LBBCalDlg_cancel_actionAdapter(this));
      cancelButton.setText("Cancel");
      this.getContentPane().add(panel1, null);
      insetsPanel2.add(q330Temp);
      insetsPanel2.add(tempA);
      insetsPanel2.add(tempB);
      insetsPanel2.add(lbbPSU);
      insetsPanel2.add(tp1Ref);
      insetsPanel2.add(tp4Ref);
      insetsPanel2.add(tp3Ref);
      insetsPanel2.add(gain4Plus);
      insetsPanel2.add(gain4Minus);
      insetsPanel2.add(gainStageGain);
      insetsPanel2.add(plus12);
      insetsPanel2.add(minus12);
      insetsPanel2.add(highRangeSpan);
      insetsPanel2.add(lowRangeSpan);
      insetsPanel2.add(dacBufGain);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(okButton, null);
      insetsPanel1.add(cancelButton, null);
      // Buttons go at the bottom and the grid of rows at the top of `panel1`.
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);
      // Initializes the owner's `_scBits` as soon as the dialog is built, using the same rule the
      // Cal handlers apply.
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS;;
      }
      else {
        owner._scBits = 0;
      }
    }

    //
    // Checks that the value in s lies between lo and hi
    //
    boolean rangeCheck(String s, double lo, double hi) {
      double val = Misc.atod(s);
      if(val < lo) {
        GUI.error("Value of " + s + " is too low. Minimum is " + lo);
        return false;
      }
      if(val > hi) {
        GUI.error("Value of " + s + " is too high. Maximum is " + hi);
        return false;
      }
      return true;
    }

    /**
     * Handles the V3P0MSP Cal button. It refreshes temperatures, resets `_scBits`, then prompts
     * for the DMM reading.
     */
    void lbbpsucal_actionPerformed(ActionEvent e) {
      updDynamics();
      // `_scBits` is reapplied on every calibration, so a change to `_mPlusMode` since the dialog
      // opened takes effect here.
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS ;
      }
      else {
        owner._scBits = 0;
      }
      String s = GUI.getString(
        "Enter measurement using DMM between E66(+) and TP2(gnd)",
        "V3P0MSP");
      // A null result means no value was entered, and nothing changes.
      if(s != null) {
        // Accepts 3.25 to 3.35 V. For example, "3.3" passes: the field shows the value reformatted
        // to 6 places, while `askedLBBPSUCal` keeps the raw "3.3".
        if(rangeCheck(s,3.25,3.35)) {
          lbbPSUStr = Misc.places(Misc.atod(s),6);
          lbbPSUText.setText(lbbPSUStr);
          askedLBBPSUCal = s;
          // Marks that at least one calibration value in the dialog now differs from what was
          // loaded.
          _dataChanged = true;
        }
      }
    }

    /**
     * Handles the TP1 REF Cal button with the same sequence as the V3P0MSP handler.
     */
    void tp1refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS;
      }
      else {
        owner._scBits = 0;
      }
      String s = GUI.getString(
        "Enter measurement using DMM between TP1(+) and TP2(gnd)",
        "TP1 Ref");
      if(s != null) {
        // The window is ±0.0008 around the 2.048 default, so "2.0485" passes while "2.0490" is
        // rejected as too high.
        if(rangeCheck(s,2.0472,2.0488)) {
          tp1RefStr = Misc.places(Misc.atod(s),6);
          tp1RefText.setText(tp1RefStr);
          askedTp1RefCal = s;
          _dataChanged = true;
        }
      }
    }

    /**
     * Refreshes temperatures, resets `_scBits` and asks for one DMM reading between tp and
     * TP2(gnd). Returns the reading once it passes `rangeCheck`, else null.
     */
    String askDMM(String tp, String title, double lo, double hi) {
      updDynamics();
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS;
      }
      else {
        owner._scBits = 0;
      }
      String s = GUI.getString(
        "Enter measurement using DMM between " + tp + " and TP2(gnd)", title);
      if(s != null && rangeCheck(s,lo,hi)) {
        _dataChanged = true;
        return s;
      }
      return null;
    }

    void tp4refcal_actionPerformed(ActionEvent e) {
      String s = askDMM("TP4(+)", "TP4 Ref", 1.0236, 1.0244);
      if(s != null) {
        tp4RefStr = Misc.places(Misc.atod(s),6);
        tp4RefText.setText(tp4RefStr);
        askedTp4RefCal = s;
      }
    }

    void tp3refcal_actionPerformed(ActionEvent e) {
      String s = askDMM("TP3(+)", "TP3 Ref", -1.0244, -1.0236);
      if(s != null) {
        tp3RefStr = Misc.places(Misc.atod(s),6);
        tp3RefText.setText(tp3RefStr);
        askedTp3RefCal = s;
      }
    }

    void gain4pluscal_actionPerformed(ActionEvent e) {
      String s = askDMM(lookupTP(_e1Rev) + "(+)", "Gain4+", 8.0, 8.9);
      if(s != null) {
        gain4PlusStr = Misc.places(Misc.atod(s),6);
        gain4PlusText.setText(gain4PlusStr);
        askedGain4PlusCal = s;
      }
    }

    void gain4minuscal_actionPerformed(ActionEvent e) {
      String s = askDMM(lookupTP(_e2Rev) + "(+)", "Gain4-", -8.9, -8.0);
      if(s != null) {
        gain4MinusStr = Misc.places(Misc.atod(s),6);
        gain4MinusText.setText(gain4MinusStr);
        askedGain4MinusCal = s;
      }
    }

    void plus12cal_actionPerformed(ActionEvent e) {
      String s = askDMM("+12V(+)", "Plus 12V", 11.0, 13.0);
      if(s != null) {
        plus12Str = Misc.places(Misc.atod(s),2);
        plus12Text.setText(plus12Str);
        askedPlus12Cal = s;
      }
    }

    void minus12cal_actionPerformed(ActionEvent e) {
      String s = askDMM("-12V(+)", "Minus 12V", -13.0, -11.0);
      if(s != null) {
        minus12Str = Misc.places(Misc.atod(s),2);
        minus12Text.setText(minus12Str);
        askedMinus12Cal = s;
      }
    }

    /**
     * A span row takes a plus and a minus level reading and shows their difference.
     */
    void highrangespancal_actionPerformed(ActionEvent e) {
      String p = askDMM(lookupTP(_e1Rev) + "(+)", "High range +", 7.5, 10.5);
      if(p == null) return;
      String m = askDMM(lookupTP(_e2Rev) + "(+)", "High range -", -10.5, -7.5);
      if(m == null) return;
      highRangeSpanStr = Misc.places(Misc.atod(p) - Misc.atod(m),6);
      highRangeSpanText.setText(highRangeSpanStr);
      askedHighRangePlusCal = p;
      askedHighRangeMinusCal = m;
    }

    void lowrangespancal_actionPerformed(ActionEvent e) {
      String p = askDMM("TP4(+)", "Low range +", 0.9, 1.15);
      if(p == null) return;
      String m = askDMM("TP3(+)", "Low range -", -1.15, -0.9);
      if(m == null) return;
      lowRangeSpanStr = Misc.places(Misc.atod(p) - Misc.atod(m),6);
      lowRangeSpanText.setText(lowRangeSpanStr);
      askedLowRangePlusCal = p;
      askedLowRangeMinusCal = m;
    }

    /**
     * The DAC buffer gain is its output span divided by the low range span shown above.
     */
    void dacbufgaincal_actionPerformed(ActionEvent e) {
      String p = askDMM(lookupTP(_e20Rev) + "(+)", "DAC buffer +", 1.8, 2.3);
      if(p == null) return;
      String m = askDMM(lookupTP(_e20Rev) + "(+)", "DAC buffer -", -2.3, -1.8);
      if(m == null) return;
      dacBufGainStr = Misc.places((Misc.atod(p) - Misc.atod(m)) / Misc.atod(lowRangeSpanStr),6);
      dacBufGainText.setText(dacBufGainStr);
      askedDACBufGainPlusCal = p;
      askedDACBufGainMinusCal = m;
    }

    /**
     * Stores each calibrated row, the temperatures, who calibrated with which DMM and when into
     * the LBB record, flags it NeedExport=Yes and writes it. Without changes it just closes.
     */
    void ok_actionPerformed(ActionEvent e) {
      ConfigFile lbb = Q330TestGUI._lbb;
      if(_dataChanged) {
        String who = GUI.getString("Enter your name", "Calibrated by", lbb.getValue("CalWho", ""));
        if(who == null) return;
        String dmm = GUI.getString("Enter the DMM serial number", "DMM SN", lbb.getValue("DMMSN", ""));
        if(dmm == null) return;
        if(askedLBBPSUCal != null) lbb.setValue("V3P0MSP", lbbPSUStr);
        if(askedTp1RefCal != null) lbb.setValue("TP1REF", tp1RefStr);
        if(askedTp4RefCal != null) lbb.setValue("TP4REF", tp4RefStr);
        if(askedTp3RefCal != null) lbb.setValue("TP3REF", tp3RefStr);
        if(askedGain4PlusCal != null) lbb.setValue("Gain4Plus", gain4PlusStr);
        if(askedGain4MinusCal != null) lbb.setValue("Gain4Minus", gain4MinusStr);
        if(askedPlus12Cal != null) lbb.setValue("Plus12Supply", plus12Str);
        if(askedMinus12Cal != null) lbb.setValue("Minus12Supply", minus12Str);
        if(askedHighRangePlusCal != null) lbb.setValue("HighRangeRef", highRangeSpanStr);
        if(askedLowRangePlusCal != null) lbb.setValue("LowRangeRef", lowRangeSpanStr);
        if(askedDACBufGainPlusCal != null) lbb.setValue("DACBufferGain", dacBufGainStr);
        lbb.setValue("Q330Temp", q330TempStr);
        lbb.setValue("SnsATemp", tempAStr);
        lbb.setValue("SnsBTemp", tempBStr);
        lbb.setValue("CalWho", who);
        lbb.setValue("DMMSN", dmm);
        lbb.setValue("CalDoneDate", new LocalCalendar(System.currentTimeMillis()).toUSAString());
        lbb.setValue("NeedExport", "Yes");
        try {
          lbb.write();
        }
        catch(IOException ex) {
          GUI.error("Can't write LBB data: " + ex.getMessage());
          return;
        }
      }
      dispose();
    }

    void cancel_actionPerformed(ActionEvent e) {
      dispose();
    }


        /**
         * Each adapter only forwards its event to the matching *_actionPerformed method of the
         * dialog it was built with.
         */
        class LBBCalDlg_lbbpsucal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_lbbpsucal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.lbbpsucal_actionPerformed(event);
            }
        }

        class LBBCalDlg_tp1refcal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_tp1refcal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.tp1refcal_actionPerformed(event);
            }
        }

        class LBBCalDlg_tp4refcal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_tp4refcal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.tp4refcal_actionPerformed(event);
            }
        }

        class LBBCalDlg_tp3refcal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_tp3refcal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.tp3refcal_actionPerformed(event);
            }
        }

        class LBBCalDlg_gain4pluscal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_gain4pluscal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.gain4pluscal_actionPerformed(event);
            }
        }

        class LBBCalDlg_gain4minuscal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_gain4minuscal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.gain4minuscal_actionPerformed(event);
            }
        }

        class LBBCalDlg_plus12cal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_plus12cal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.plus12cal_actionPerformed(event);
            }
        }

        class LBBCalDlg_minus12cal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_minus12cal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.minus12cal_actionPerformed(event);
            }
        }

        class LBBCalDlg_highrangespancal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_highrangespancal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.highrangespancal_actionPerformed(event);
            }
        }

        class LBBCalDlg_lowrangespancal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_lowrangespancal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.lowrangespancal_actionPerformed(event);
            }
        }
  }


/*
 * Runs a Swing frame for testing Q330 digitizers, with three background threads that share its
 * fields. A broadcast thread asks the frame for a status update about every three seconds. A
 * status thread polls runtime parameters every two seconds: it colors the activity indicator,
 * shows the newest data time, finds the LBB serial and sets which test buttons are enabled. A test
 * thread waits for data, a defined sample rate, an optional GPS lock and a known LBB, then runs
 * the checked tests in a fixed order. The transient config's TestsActive flag links them, since it
 * decides the button states and the test thread clears it at the end, and _mPlusMode picks both
 * the test set and how the LBB serial is found.
 */

    /**
     * An internal thread that every 2 seconds tracks data arrivals and the
     * last data time, looks up the LBB serial number and enables or disables
     * the test buttons.
     */
    static class StatusUpdateWorker extends Thread
    {

        boolean _paused;
        /**
         * _timeOfLastSystemActivity starts at -1 so the red timeout cannot fire before any arrival
         * is seen; the other two hold the last counter values seen, for change detection.
         */
        long _timeOfLastSystemActivity, _lastNArrivals, _lastDataTime;
        String pvalue, fvalue;
        StringBuffer lvalue;
        private final Q330TestGUI gui;

        StatusUpdateWorker(Q330TestGUI gui)
        {
            this.gui = gui;
            _paused = false;
            _timeOfLastSystemActivity = -1;
            _lastNArrivals = 0;
            _lastDataTime = 0;
        }

        public void run()
        {
            // One Parameters handle is fetched up front and polled on every pass for the arrival
            // count and the newest data time.
            Parameters myParam = RuntimeParams.getParams();
            try
            {
                while (!isInterrupted())
                {
                    // Pausing only skips the activity and data-time updates; the LBB lookup and
                    // button management below still run on every pass.
                    if (!_paused)
                    {
                        // Cuts the broadcast countdown short so that a scStatusUpdate follows this
                        // status pass.
                        gui._broadcastWorker.now();
                        // start a new broadcast cycle
                        gui._lastStatusUpdateTime = System.currentTimeMillis();

                        // look for the number of arrivals
                        long nArrivals = myParam.getLong("DataIntegrator.NArrivals", 0);
                        // Any change in the count, up or down, counts as activity and refreshes
                        // the timestamp.
                        if (nArrivals != _lastNArrivals)
                        {
                            // Runs on the pass where the count leaves zero: a two-argument
                            // PreEvent Published command is broadcast and the title is redrawn. If
                            // the count ever fell back to 0 and rose again, this would run again.
                            if (_lastNArrivals == 0)
                            {
                                // Started handling arrivals
                                // set the runtime params to 'published'
                                Parameters p = new Parameters();
                                p.setValue("Argc", "2");
                                p.setValue("Argv0", "PreEvent");
                                p.setValue("Argv1", "Published");
                                SMARTSModule.broadcast(p);

                                // Update the titles
                                gui.displayTitle();
                            }
                            // set the active flag in sys status box and
                            // remember when we first saw this arrival number
                            _lastNArrivals = nArrivals;
                            // Stamps the activity with this pass's start time, which the stale
                            // check below compares against.
                            _timeOfLastSystemActivity = gui._lastStatusUpdateTime;
                            gui.systemActivity.setBackground(Color.green);
                            gui.activityColor = Color.green;
                        }
                        else if (_timeOfLastSystemActivity > 0 && gui._lastStatusUpdateTime > _timeOfLastSystemActivity + 30000
                                && gui.activityColor != Color.red)
                        {
                            // For example, a change seen at a pass time of 100000 ms turns the
                            // indicator red on the first later pass whose time exceeds 130000 ms,
                            // provided no newer change came first; activityColor keeps this from
                            // repeating.
                            gui.systemActivity.setBackground(Color.red);
                            gui.activityColor = Color.red;
                        }

                        //  look for the last nominal time queued by integrator
                        // but we only need to keep track of changes
                        boolean changes = false;
                        long dataTimeNow = myParam.getLong("DataIntegrator.NewestNomTQueued", 0);
                        // Only a change rewrites the label and revalidates the panel; an unchanged
                        // time leaves the display alone.
                        if (dataTimeNow != _lastDataTime)
                        {	//  oops...it's different
                            _lastDataTime = dataTimeNow;
                            changes = true;
                        }

                        if (changes)
                        {
                            // Show the last data time
                            if (_lastDataTime == 0)
                            {
                                // A value of 0, which is also the default when the key is absent,
                                // shows a translated None rather than a date.
                                gui.lastDataTime.setText(Language.translate("None"));
                            }
                            else
                            {
                                // The nominal time is handed to GMTCalendar and shown in its short
                                // form.
                                GMTCalendar gc = new GMTCalendar(_lastDataTime);
                                gui.lastDataTime.setText(gc.toShortString());
                            }

                            // Update the Panel
                            gui.statusPane.revalidate();
                        }

                    } //  end of 'not paused' block

                    // Check for the LBB serial number
                    if (_icfg.getValue("LBBSN") == null)
                    {
                        // In M mode the user is asked through askLBB; a false answer leaves LBBSN
                        // null, so the question comes again on the next pass, about two seconds
                        // later.
                        if (gui._mPlusMode)
                        {	//  fire dialog and hope for some response
                            if (gui.askLBB(true))
                            {	//  answered yes and results stored
                                // A true answer is followed by a second check of LBBSN, and the
                                // title is refreshed only when a value is actually present.
                                if (_icfg.getValue("LBBSN") == null)
                                {
                                    System.out.println("Re-reading LBB serial number (got zeros)");
                                }
                                else
                                {
                                    gui.displayTitle();
                                }
                            }
                        }
                        else
                        {
                            // Otherwise the sensor serial is read from the runtime parameters,
                            // using the key that ParamsList.tokenize builds from the
                            // LocalSeismoSer1 template with dig1 for sta.
                            String esn = RuntimeParams.getParams().
                                    getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
                            if (esn != null)
                            {
                                // see if we can find it in our DB
                                String dbdir = _cfg.getValue("DBDir", "C:\\Temp\\");
                                // listFiles returns null when DBDir is missing or is not a
                                // directory; the loop guard then skips the scan and the not-found
                                // branch below runs.
                                File[] files = new File(dbdir).listFiles();
                                for (int fi = 0; files != null && fi < files.length; fi++)
                                {
                                    String name = files[fi].getName();
                                    // The name match ignores case, so lbb_x.cfg and LBB_X.CFG both
                                    // qualify.
                                    if (name.toUpperCase().startsWith("LBB_") && name.toUpperCase().endsWith(".CFG"))
                                    {	// scan this one
                                        ConfigFile lcf = new ConfigFile(dbdir + name);
                                        try
                                        {
                                            lcf.read();
                                            String esn1 = lcf.getValue("SensorAULAN");
                                            // A record with no SensorAULAN, or with a different
                                            // serial compared ignoring case, is skipped.
                                            if (esn1 == null || !esn1.equalsIgnoreCase(esn))
                                            {
                                                continue;
                                            };
                                            // The first matching record wins: its LBBSN is copied
                                            // into _icfg and its path is handed to lbbRead, and
                                            // the break stops the scan so later duplicates are
                                            // ignored.
                                            _icfg.setValue("LBBSN", lcf.getValue("LBBSN"));
                                            gui.lbbRead(dbdir + name);
                                            break;
                                        }
                                        catch (IOException ex)
                                        {
                                            // A record that fails to read is skipped, and the scan
                                            // continues with the next file.
                                            continue;
                                        }
                                    }
                                }
                                // When no record matched, the whole lookup repeats on every pass
                                // until LBBSN is set.
                                if (_icfg.getValue("LBBSN") == null)
                                {
                                    // failed to find a record for this sensor!
                                    if (esn.equals("0000000000000000"))
                                    {
                                        // An all-zero serial leads to a one-argument q330rqfixpkt
                                        // broadcast before the next attempt; any other unmatched
                                        // serial only prints a console message, once per pass.
                                        System.out.println("Re-reading LBB serial number (got zeros)");
                                        Parameters p = new Parameters();
                                        p.setValue("Argc", "1");
                                        p.setValue("Argv0", "q330rqfixpkt");
                                        SMARTSModule.broadcast(p);
                                    }
                                    else
                                    {
                                        System.out.println("New LBB " + esn + " found - not in database?");
                                    }
                                }
                                else
                                {
                                    // Got it - update titles
                                    gui.displayTitle();
                                }
                            }
                            else
                            {
                                // don't have LBB info
                                Parameters p = new Parameters();
                                // When no serial is reported at all, a one-argument q330rqfixed
                                // request is broadcast; this repeats every pass until the serial
                                // appears.
                                p.setValue("Argc", "1");
                                p.setValue("Argv0", "q330rqfixed");
                                SMARTSModule.broadcast(p);
                            }
                        }
                    }

                    // Manage the button set - grey out the start button while tests are active,
                    // reactivate it when they are idle
                    if (SMARTSModule.getTransientConfig().getBoolean("TestsActive", true))
                    {
                        // TestsActive defaults to true when absent, so until the flag is written
                        // Abort is enabled and All is disabled.
                        gui.jTestA.setEnabled(true);
                        gui.jTestB.setEnabled(false);
                    }
                    else
                    {
                        gui.jTestA.setEnabled(false);
                        // All is enabled only once arrivals have been seen; with none it keeps
                        // whatever state it already had, since nothing in this branch disables it.
                        if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) > 0)
                        {
                            gui.jTestB.setEnabled(true);
                        }
                    }

                    // A fixed two-second gap follows each pass; an interrupt here ends the thread
                    // through the catch below.
                    sleep(2000);
                } //  end of outer while

            }
            catch (InterruptedException ex)
            {
            }
        }

        public void pause()
        {
            _paused = true;
        }

        public void unpause()
        {
            _paused = false;
        }
    };	//	end of StatusUpdateWorker class

    /**
     * The test driver thread waits for the conditions that must exist to start
     * any testing, then runs each selected test in sequence. With the repeat
     * option checked, the set is run again until a test fails or is aborted.
     * Finally the CSV is written, the transient test settings are cleared and
     * the report is shown.
     */
    static class TestWorker extends Thread
    {

        private final Q330TestGUI gui;

        TestWorker(Q330TestGUI gui)
        {
            this.gui = gui;
        }

        public void run()
        {
            String res;	//	result
            // Wait for all conditions to arrive before proceeding
            do
            {
                // The conditions are checked in a fixed order: arrivals, _arrivalState, GPS when
                // WaitGPS is set, then LBBSN. Each failure posts its message, sleeps 10 seconds
                // and continues, which restarts the checks from the first, so a condition that
                // lapses while the thread waits on a later one is caught again.
                if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) <= 0)
                {
                    gui.statusMessage("Waiting for data to be published");
                    Misc.sleep(10000);
                    continue;
                }

                if (gui._arrivalState != 0)
                {
                    gui.statusMessage("Waiting for sample rate to be defined");
                    Misc.sleep(10000);
                    continue;
                }

                if (_cfg.getBoolean("WaitGPS", false))
                {	// also wait for GPS to be available
                    // The clock quality must equal the string 100 exactly; a missing value
                    // defaults to 0 and keeps the thread waiting.
                    if (!RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", "dig1"), "0").
                            equals("100"))
                    {
                        gui.statusMessage("Waiting for GPS at 100%");
                        Misc.sleep(10000);
                        continue;
                    }
                }

                // The empty-string default makes a missing LBBSN and an empty one both count as
                // undiscovered.
                if (_icfg.getValue("LBBSN", "").length() <= 0)
                {
                    gui.statusMessage("Waiting for LBB to be discovered");
                    Misc.sleep(10000);
                    continue;
                }
                break; // passed all conditions
            }
            while (true);

            gui.statusMessage("Testing ready to start...");

            while (true)	//  do again until cancelled
            {
                // Reset on every pass so that a pass with no boxes checked leaves it null for the
                // check after the test blocks.
                res = null;
                // Now go through all checked tests in sequence
                if (gui._mPlusMode)
                {
                    // Each block runs one checked test and returns from run when the result is
                    // null, which also skips the CSV, the clearing of TestsActive and the report.
                    // With jCheck10 checked, any result other than OK, compared ignoring case,
                    // returns before accumTestResults records it.
                    if (gui.jCheckM3a.isSelected())
                    {
                        // The reference value comes from _lbb, or the default when the key is
                        // absent; the other arguments are passed as they stand.
                        res = gui.doTestM2("Low", _lbb.getDouble("LowRangeRef", (double) 2.048), 131, 1, 1);
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        // In M mode the low-range test runs before the high-range one and is
                        // recorded under id 3.
                        gui.accumTestResults("3", "Lo Span/Zero", res, gui.jCheckM3a);
                    }
                    if (gui.jCheckM2a.isSelected())
                    {
                        res = gui.doTestM2("High", _lbb.getDouble("HighRangeRef", (double) 19.504762), 132, 0, 1);
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("2", "Hi Span/Zero", res, gui.jCheckM2a);
                    }
                    if (gui.jCheckM4.isSelected())
                    {
                        res = gui.doTestM4();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("4", "DAC Span/Zero", res, gui.jCheckM4);
                    }
                    if (gui.jCheckM5.isSelected())
                    {
                        res = gui.doTestM5();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("5", "CMRR Test", res, gui.jCheckM5);
                    }
                    if (gui.jCheckM6.isSelected())
                    {
                        res = gui.doTestM6();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("6", "MPOS Span/Zero", res, gui.jCheckM6);
                    }
                }	//  end of M generation specific tests
                else
                {	// Q330-1 tests
                    // The Q330-1 order is low span, high span, DAC, MPOS, calibration filter, then
                    // temperature and serial; each result's id comes from its accumTestResults
                    // call, not from the order of the runs.
                    if (gui.jCheck3.isSelected())
                    {
                        res = gui.doTest3();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("3", "Low Span/Zero", res, gui.jCheck3);
                    }
                    if (gui.jCheck2.isSelected())
                    {
                        res = gui.doTest2();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("2", "High Span/Zero", res, gui.jCheck2);
                    }
                    if (gui.jCheck4.isSelected())
                    {
                        res = gui.doTest4();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("4", "DAC Span/Zero", res, gui.jCheck4);
                    }
                    if (gui.jCheck6.isSelected())
                    {
                        res = gui.doTest6();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("6", "MPOS Span/Zero", res, gui.jCheck6);
                    }
                    if (gui.jCheck9.isSelected())
                    {
                        res = gui.doTest9();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("9", "Cal Filter", res, gui.jCheck9);
                    }
                    if (gui.jCheck5.isSelected())
                    {
                        res = gui.doTest5();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("5", "Temperature & ESN", res, gui.jCheck5);
                    }
                } // end of Q330 generation-specific else block

                // no test was run in this pass
                if (res == null)
                {
                    // res is null here only when no box was checked, because a test returning null
                    // has already left run; the thread then ends with a restart message and does
                    // not touch TestsActive.
                    gui.statusMessage("Test will restart");
                    return;
                }
                // With repeat checked the whole selected set runs again; because the only exits
                // are the returns above, the CSV and report steps below are reached only when
                // repeat is off.
                if (gui.jCheck10.isSelected())
                {
                    continue;
                    //	no need to set results for UNselected tests to DONE
                }
                // The flag is passed into and returned from each accumNotRun call in turn, so each
                // call sees what the earlier ones produced.
                boolean not = false;

                // place the not-run status into the results of the tests that were not selected
                if (gui._mPlusMode)
                {
                    // The not-run entries list this mode's test ids and labels in the same order
                    // as the runs above.
                    not = gui.accumNotRun("3", "Low Span/Zero", not);
                    not = gui.accumNotRun("2", "High Span/Zero", not);
                    not = gui.accumNotRun("4", "DAC Span/Zero", not);
                    not = gui.accumNotRun("5", "CMRR Test", not);
                    not = gui.accumNotRun("6", "MPOS Span/Zero", not);
                }
                else
                {
                    // for Q330-1
                    not = gui.accumNotRun("3", "Low Span/Zero", not);
                    not = gui.accumNotRun("2", "High Span/Zero", not);
                    not = gui.accumNotRun("4", "DAC Span/Zero", not);
                    not = gui.accumNotRun("6", "MPOS Span/Zero", not);
                    not = gui.accumNotRun("9", "Cal Filter", not);
                    not = gui.accumNotRun("5", "Temperature & ESN", not);
                }
                break;
            }

            // Write the CSV, clear the transient test settings and generate the report
            ConfigFile icfg = SMARTSModule.getTransientConfig();
            // TestTime, or NA when absent, is passed to writeCSV before the transient keys are
            // cleared, since TestTime is cleared just below.
            gui.writeCSV(icfg.getValue("TestTime", "NA"));

            // Writing false lets StatusUpdateWorker, on its next pass, disable Abort and, once
            // arrivals have been seen, enable All again.
            icfg.setValue("TestsActive", "false");
            icfg.setValue("DoTests", null);
            icfg.setValue("DontTests", null);
            icfg.setValue("TestName", null);
            icfg.setValue("TestTime", null);

            // The report is shown only after the CSV is written and the transient test keys are
            // cleared.
            gui.displayReport();
        }

    };	//	end of TestWorker
}
