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
}
