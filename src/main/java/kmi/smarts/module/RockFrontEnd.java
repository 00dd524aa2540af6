/*
 * Runs the digitizer front end for a set of DSP boards (called BF boards in the code), each
 * carrying four physical input channels. onCreate reads configuration into runtime parameters,
 * maps virtual channels to physical channel and sample rate, starts the status-file worker and
 * opens the RockIOManifold that carries all commands and packets. digitizerRxLoop flushes stale
 * packets, starts StartupWorker to load time source, filter coefficients, rates and ranges, then
 * sorts incoming packets by type code: data goes to the base-class queue, SOH packets go into
 * _sohPkts under _sohSync, and acks wake waiting senders. translateAndPublishLoop drains that
 * queue, publishes SMARTSData, adds the optional SOH channels and feeds each block to whichever
 * test state machines onBroadcast has started. Longer jobs run on worker threads that read and
 * write the outer instance's fields directly.
 */
package kmi.smarts.module;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import kmi.jsupport.JSupport;
import kmi.rock.RockDPktType_Ack;
import kmi.rock.RockDPktType_Data;
import kmi.rock.RockDPktType_Msg;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockDSPPacket;
import kmi.rock.RockDSPPacketException;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.DataSet;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase
{
    /**
     * Entries that start with "x " are always disabled. Other entries are disabled only while
     * SMARTSModuleFactory.stringRegCheck fails for "Feature." plus the name. purgeModulesICantUse
     * reads this list both to add names to disallowed.cfg and to delete matching class files.
     */
    String[] disableList = {
	"x TwitterMsgSender",		// [1]
	"x HTTPServ",			// [2]
	"x SVDRTelemetry",		// [3]
	"x AltusTCPFrontEnd",		// [4]
	"x AltusRS232FrontEnd",		// [5]
	"x Etna2FrontEnd",		// [6]
	"x PebbleFrontEnd",		// [7]
	"x Q330FrontEnd",		// [8]
	"x PebbleFrontEnd",		// [9]
	"x Rock2FrontEnd",		// [10]
	"x TSASMAFrontEnd",		// [11]
	"x MZD24FrontEnd",		// [12]
	"x ICOBI3FrontEnd",		// [13]
	"x PseudoSampleGenerator",	// [14]
	"x F200FrontEnd",		// [15]
	"x DFSFrontEnd",		// [16]
	"x DFSTCPFrontEnd",		// [17]
	"x DigitizerDuplicator",	// [18]
	"x RECMIDSRelays",		// [19]
	"x OASISDataBridge",		// [20]
	"x OASISIntegrator",		// [21]
	"x OASISSimpleDrift",		// [22]
	"x OASISDriftTrigger",		// [23]
	"x OASISAlarms",		// [24]
	"x OASISStatistics",		// [25]
	"x OASIS",			// [26]
	"x F200Archiver",		// [27]
	"x Q330Test",			// [28]
	"x SOH",			// [29]
	"x PGASOH",			// [30]
	"x InfoDisplay",		// [31]
	"x NMSQueueMonitor",		// [32]
	"x TempController",		// [33]
	"x TestSequencer",		// [34]
	"x TomcatWebServer",		// [35]
	"x ToneDACStepper",		// [36]
	"DIYIIRTRGFilter",		// [37]
    };

    /**
     * The literal 144 used in onCreate and parseChannelMapping has the same value as this bound.
     */
    public final static int MaxChannels = 144;
    /**
     * The code divides by the literal 4 to turn a 1-based physical channel into a board index,
     * which matches this value. For example, physical channel 6 is on board (6-1)/4 = 1.
     */
    public final static int ChannelsPerGroup = 4;
    /**
     * gpsDateString compares against the same literal and reports any time below it as UNKNOWN.
     */
    public final static int TENYEARS = 315532800;
    /**
     * The noise and range tests pass the same 40000 as the second argument of FileBasedIntArray.
     */
    protected final static int RAMSAMPLES = 40000;
    /**
     * sendBFStartupCmds splits the coefficient upload into cfd commands of at most this many
     * values, written there as the literal 125.
     */
    private final static int MAX_COEF_ARGS = 125;
    /**
     * LASSEN_IQ and COPERNICUS hold the two values, 0 and 1, that onCreate stores in _gpsType
     * after reading the board revision.
     */
    private static final int LASSEN_IQ = 0;
    private static final int COPERNICUS = 1;

    /**
     * These three flags hold the last GPIO state that was broadcast. The setters broadcast only
     * when the value changes, so StartupWorker sets each flag to true first to force an OFF
     * broadcast at startup.
     */
    private boolean _alarmState = false;
    private boolean _eventState = false;
    private boolean _triggerState = false;
    /**
     * Read from the InternalDeck config key in rereadDynamicParameters. When true, board 0 takes
     * different paths in the deck parameter load, the loopback test and the OWSB check.
     */
    private boolean _internalDeck = false; // Is the digitizer board internal to the Rock or external?
    /**
     * Starts from the AVOIDDSPRELOAD system property. It is forced back to false when
     * ForceDSPReconfig or the done.tag file requests a reconfiguration. While true,
     * sendBFStartupCmds and the flush skip almost every DSP command, but they still rebuild the
     * local tables.
     */
    private boolean _avoidDFSReload = false; // Should we avoid reloading the PIC/DFS on startup?
    /**
     * Read from the SMARTS EasyMode key. In easyModeParameter it decides whether the physical
     * backup values or the virtual channel values are the source.
     */
    private boolean _easyMode = false; // Set only minimal properties (during debugging)
    /**
     * Set only when exactly one board is present, then passed to RockIOManifold.setLLMode.
     */
    protected boolean _llMode = false; // Enable use of low-latency system on data cards
    private int _debugCount = 0;
    /**
     * From the NBFBOARDS property, falling back to the hardware config. onCreate throws when the
     * count is below 1. Every per-board array is sized by this value, and board indexes run from 0
     * to _nBFBoards-1.
     */
    private int _nBFBoards = 0; // Number of Blackfins present in the system
    /**
     * Counts the VChN entries that parseChannelMapping accepts. Data blocks carry virtual channel
     * numbers 1.._nVChannels, and the optional SOH channels are numbered after them.
     */
    private int _nVChannels = 0; // Number of virtual channels present in the system
    /**
     * Incremented by optionalChannel and optionalBoardChannel. Each optional channel takes number
     * _nVChannels plus this count at the moment it is added.
     */
    private int _nPSDataChannels = 0; // Number of permanent streamed data channels present in the system
    /**
     * 0 or 1 from the Autozero key. Sent together with _pgaGain as "pga,<autozero>,<gain>" at the
     * end of startup.
     */
    private int _pgaAutoZero = 0; // Are DACs being used to automatically keep the PGA Vcms within range?
    /**
     * From the Gain key, default 1. It is also published as the PGAGainViaFrontEnd runtime
     * parameter.
     */
    private int _pgaGain = 1; // PGA gain of sensor
    private long _firstDataTime = 0;

    /**
     * Lock held while an SOH packet is stored and summarised, while status info is published from
     * a data block, and while the optional SOH channels are published. It keeps those readers from
     * seeing a half-updated _sohPkts entry.
     */
    private Object _sohSync = new Object();
    /**
     * Holds the latest SOH packet for each board, indexed by board number. An entry stays null
     * until that board's first SOH arrives, so readers check for null first. isSOHAvailable looks
     * only at entry 0.
     */
    private RockDPktType_Soh[] _sohPkts = null;
    /**
     * One parsed script set per board, built from the GrpN config entry. Boards from the first
     * missing GrpN onward stay null, and doSensorScript then sends nothing to them.
     */
    private RockSensorScript[] _sensorScript = null;
    /**
     * Created at the end of onCreate. Every command send, ack wait and packet read in this class
     * goes through it, so it must exist before digitizerRxLoop or any worker runs.
     */
    private RockIOManifold _ioManifold = null;

    /**
     * Station token used with ParamsList.tokenize for the Local* runtime parameter keys. Some
     * methods use the literal "dig1" instead.
     */
    private String _digitizerId = null;
    /**
     * Both names come from config and are passed to RockIOManifold: the I/O device (default
     * /dev/nssp) and the control file (default /proc/nssp_ctl).
     */
    private String _nsspCtlFilename = "";
    private String _nsspIOFilename = "";
    /**
     * Built in onCreate as "(avoid/force/tag)" from the three reconfiguration inputs, before they
     * are combined.
     */
    private String _reconfigDetails = "N/A";

    /**
     * Holds the rules from VChN config. getPhysicalChannel returns -1 for an unmapped virtual
     * channel, and getVirtualChannel turns a physical channel and rate back into the virtual
     * number.
     */
    private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
    /**
     * Registered with SWWatchdog in onCreate. translateAndPublishLoop hits it once per published
     * data block while the manifold reports no BF error.
     */
    private WatchdogZone _zone = null;

    //
    // The PSIOWorker thread reads from the proc filesystem
    //
    private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");
    /**
     * _psWorker starts in onCreate and reads the status file. This NTRWorker starts only when
     * TimeSource is 5.
     */
    private NTRWorker _ntrWorker = new NTRWorker(this);
    /**
     * When set, PSIOWorker's wait between polls ends early and clears the flag.
     */
    private boolean _psUpdateNow = false;
    /**
     * These worker references are replaced each time onBroadcast starts a new worker of that kind.
     * Apart from _psocLoadWorker, which digitizerRxLoop checks before starting the boards, the
     * code never reads them back.
     */
    private MASSCTRWorker _massCtrWorker = null;
    private SRTWorker _srtWorker = null;
    private PSOCLoadWorker _psocLoadWorker = null;
    private StartupWorker _startupWorker = new StartupWorker(this);

    private FERWorker _ferWorker = null;
    private VCOCheckWorker _vcoChkWorker = null;
    private OWSBCheckWorker _owsbChkWorker = null;
    private NoiseTestWorker _noiseWorker = null;
    /**
     * Set by FERWorker before each fer command. While true, processStatusPacket adds "*" to values
     * outside its tolerances. It is cleared after every status packet.
     */
    private boolean _gradingActive = false;
    private FECWorker _fecWorker = null;
    private CALWorker _calWorker = null;

    /**
     * Static and shared by every instance. MASSCTRWorker sets it for its whole run, and SNSMASSCTR
     * is refused while it is true.
     */
    private static boolean _massCtrBusy = false;

    /**
     * Each retry time is the earliest moment the matching Notify may be broadcast again. A
     * broadcast moves it 24 hours ahead, and 0 allows an immediate notice. publishStatusInfo
     * clears it once the value is back inside the recovery range.
     */
    private long _retryTimeTemperature = 0;
    private long _retryTimeBattery = 0;
    private long _retryLostGPS = 0;
    private long _retryLostAC = 0;
    /**
     * From PerformSRT. When above 0, parseChannelMapping forces every channel to this rate and
     * lets each physical channel be mapped only once, and SNSCAL runs the response test script 2
     * instead of script 1.
     */
    private int _srtDataRate = 0;
    /**
     * Countdown in seconds. A NewFile broadcast resets it to 60, and SRTWorker sets it to 300,
     * then counts it down once per second before restarting.
     */
    private int _fileCreationTimer = 0;
    /**
     * Each of these three fields is -1 when nothing is pending. PSIOWorker writes a set value into
     * the status file as a key=value line, then puts the field back to -1.
     */
    private int _batteryTest = -1;
    private int _externalChargerTest = -1;
    private int _sensorPower  = -1;
    /**
     * Next time the "ops" command goes out. Setting it to 0 on trigger and recording changes makes
     * PSIOWorker send it on its next pass.
     */
    private long _blackfinOpsSendTime = 0;
    private long _sohDebugInfoSendTime = 0;
    /**
     * Next time PSIOWorker rewrites the ping file. 0 forces a rewrite at once after the status
     * file is opened.
     */
    private long _rhPingTime = 0;
    /**
     * Set by the SNSCAL thread. The next published block stores its nominal start time as
     * SNSCALTime and SNSCALType (1 in SRT mode), then clears the flag.
     */
    private boolean _declareSNSCALTime = false;

    /**
     * onCreate stores PSOCFreq minus 1. PSIOWorker sleeps 1 s after each read plus this many
     * 1-second steps, so the default of 5 gives about one poll every 5 seconds.
     */
    private int _pollingFrequency = 4;
    /**
     * The data rate and mode are sent together as "dfs,<rate>,<mode>" during startup unless reload
     * is avoided.
     */
    private int _dfsDataRate = 0;
    private int _dfsMode = 1; // 0=Normal Mode, 1=Low Latency Mode
    /**
     * Configured TimeSource. The values match the TIM_SRC_* codes below. It selects the gpsoptmode
     * and "tim,src" commands, starts NTRWorker for 5, and limits publishing of GPS position to 2,
     * 3 and 4.
     */
    private int _timeSource = 2;
    /**
     * Set from the BoardRev line that follows a matching PartNumber in the owview output.
     */
    private int _gpsType = 0;
    /**
     * One string per board of the form "vtd,a,b,c,d", where each letter is the full-scale code of
     * one physical position. Callers append ",0", ",1" or a power bit before sending it.
     */
    private String[] _vtdBaseCmd = null;
    /**
     * sendBFStartupCmds sets bit p for each of a board's four positions. OWSBCheckWorker picks the
     * device values it expects from this mask.
     */
    private int[] _ipbPerBF = null;
    /**
     * True for a board when at least one virtual channel maps to one of its four physical
     * channels. optionalBoardChannel, publishPSChannels and MASSCTRWorker act only on active
     * boards.
     */
    private boolean[] _bfActive = null; // Mask for active Blackfins

    /**
     * Toggled by the ROCKGPSSOH SOHON/SOHOFF commands. When true, the board-0 SOH handler echoes
     * the GPS device messages to the console. _snrFromSOH does the same for the satellite SNR list
     * under SNRON/SNROFF.
     */
    private boolean _timingStatusFromSOH = false; // Is the timing status read from the text SOH message?
    private boolean _snrFromSOH = false;

    /**
     * Earliest time for the next "unable to recover" PSOC COMMs message. publishPSChannels moves
     * it 15 minutes ahead each time it reports.
     */
    private long _nextPSOCCOMMsMessage = 0;
    /**
     * Set the first time a PSOC COMMs error is seen. It keeps the restart watchdog zone from being
     * added more than once per run.
     */
    private boolean _psocCommFailure = false;

    /**
     * Disk usage percentage, load times 100, and heap use in KB. All three are refreshed by each
     * board-0 SOH packet and published as optional channels.
     */
    private long _percentUsed = 0;
    private long _loadAverage = 0;
    private long _memUsed = 0;

    /**
     * Highest and lowest configured sample rate and the virtual channel carrying each. The high
     * channel drives latency checks, and the lowest rate picks the settle delay in SNSCAL.
     */
    protected int _highestSPS = 1;
    private int _highSPSChannel = 1;
    protected int _lowestSPS = 1;
    private int _lowSPSChannel = 1;

    /**
     * Seconds from the Duration key. When above 0, turning the alarm on starts a thread that
     * broadcasts Notify Alarm OFF after that many seconds.
     */
    private int _alarmDuration = 0;
    /**
     * Latency tolerance in ms. NeedsResync is configured in seconds and multiplied by 1000, so the
     * default 30 becomes 30000.
     */
    private long _needsResync = 30*1000;
    /**
     * 0 while no resync is pending. Otherwise it holds the time after which a persistent latency
     * triggers the clock adjustment.
     */
    private long _latencyResyncTimer = 0;
    /**
     * Latency samples gathered while a resync is pending. Their average sets the size of the clock
     * step.
     */
    private Vector _latencyVector = new Vector();
    /**
     * Created only when UserStat is enabled. USERSTAT commands queue values here, and
     * publishPSChannels takes one per publish into _userStatus.
     */
    private Vector _userstat = null;
    private int _userStatus  = 0;

    /**
     * Passed to RockDPktType_Data.setENOBS before packets are processed.
     */
    private int _enobs = 24;
    /**
     * NStartups value captured by RSVERIFY 0. Later RSVERIFY calls compare against it.
     */
    private int _rsReference = 0;
    /**
     * Full-scale code from VTDSET. The value is stored in a field so the anonymous thread can read
     * it.
     */
    private int _wrange = 0;
    /**
     * While true, every published block goes to processLocalCalibration, and the board is reported
     * as being in FEC mode. CALWorker sets it for its DAC run, and FECWorker sets it and leaves it
     * set.
     */
    private boolean _xscaleBasedCalibration = false;
    /**
     * While true, the cal key in a status report does not open calibration_history.txt. CALWorker
     * sets it during DAC and AVX clearing.
     */
    private boolean _skipCalReport = false;
    /**
     * Set by FERWorker with the WRITE option. It makes every report with a cal key go to the
     * history file.
     */
    private boolean _forceCalToFile = false;
    /**
     * FERWorker sets this true after each fer command and polls until processStatusPacket clears
     * it, or 5 seconds pass.
     */
    private boolean _waitFERResponse = false;

    /**
     * Running sum, count and target for calAcquire. processLocalCalibration fills them from the
     * data thread.
     */
    private double _pointsAccumulation = 0;
    private int _pointsSeen = 0;
    private int _pointsNeeded = 0;
    /**
     * Integer.MIN_VALUE, the initial value here, means no channel is being collected.
     * processLocalCalibration sets it back once enough points are seen.
     */
    private int _pointsChannel = -2147483648;
    /**
     * Average mass position saved by CALWorker AVXMPOS1 and used as the reverse position by
     * AVXMPOS2. AVXCLEAR resets it to 0.
     */
    private int _mposSave = 0;

    //
    // Needed information to run a sensor noise test
    //
    private final int NOISETEST_IDLE = 0;
    /**
     * processNoiseTestData uses these numbers as its case labels. 6 means NoiseTestWorker is
     * running, and only that worker returns the state to 0.
     */
    private final int NOISETEST_INIT = 1;
    private final int NOISETEST_SETTLING = 2;
    private final int NOISETEST_COLLECTDATA = 3;
    private final int NOISETEST_HAVEALLDATA = 4;
    private final int NOISETEST_PROCESSDATA = 5;
    private final int NOISETEST_THREADRUNNING = 6;
    private final int NOISETEST_COMPLETE = 7;

    /**
     * The fields below are filled from the NOISETEST command arguments in onBroadcast. A value of
     * -1 disables the matching limit or frequency check.
     */
    private boolean _noisetestInternal = false;
    private int _noisetestDuration = 0;
    private double _noisetestLowerLimit = -1;
    private double _noisetestUpperLimit = -1;
    private int _noisetestKbtri = -1;
    private double _noisetestLowFreq = -1;
    private double _noisetestHighFreq = -1;
    private double _noisetestFreqLimit = -1;
    /**
     * Nominal data time at which settling ends. It is compared with block start times, not with
     * the wall clock.
     */
    private long _noisetestEndTime = -1;
    /**
     * Channel whose blocks decide when settling ends.
     */
    private int _noisetestSyncChannel = -1;

    /**
     * Current noise-test step. Any value other than 0 sends every published block to
     * processNoiseTestData.
     */
    private int _noisetestState = NOISETEST_IDLE;
    /**
     * One file-backed sample array per virtual channel, indexed by channel number minus 1.
     * NoiseTestWorker frees each array after analysing it.
     */
    private FileBasedIntArray[] _noisetestDataArray = null;
    /**
     * Samples stored per channel, capped at duration times rate.
     */
    private int[] _noisetestSampleCount = null;
    /**
     * Blocks seen per channel. A channel counts as done once this reaches _noisetestDuration.
     */
    private int[] _noisetestCounts = null;
    /**
     * Rate of the block that ended settling. It is set to -1 when an array cannot be allocated,
     * which makes the collect step abort.
     */
    private int _noisetestSampleRate = 0;

    //
    // Needed information to run a sensor range test
    //
    private final int SNSRANGE_IDLE = 0;
    /**
     * processSensorRangeData uses these numbers as its case labels.
     */
    private final int SNSRANGE_INIT = 1;
    private final int SNSRANGE_SETTLING = 2;
    private final int SNSRANGE_COLLECTDATA = 3;
    private final int SNSRANGE_PROCESSBASELINE = 4;
    private final int SNSRANGE_PROCESSSTEP = 5;
    private final int SNSRANGE_RESULTS = 6;
    private final int SNSRANGE_WAIT = 7;
    /**
     * Matches the literal 30 used as the block count per physical channel in range collection.
     */
    private final int SNSRANGE_SAMPLE = 30;

    /**
     * Current range-test step. The SNSRANGE command moves 0 to 1 only when the test is idle.
     */
    private int _snsrangeState = SNSRANGE_IDLE;
    /**
     * Step to enter after collection: 4 after the baseline pass, 5 after the step pass.
     */
    private int _snsrangeNextStep = -1;

    /**
     * Physical channel for each virtual channel, recorded during settling. -1 means not yet seen.
     */
    private int[] _snsrangePhysical = null;
    /**
     * Highest rate seen on each physical channel, indexed by physical channel minus 1. -1 or 0
     * leaves that channel out of collection and reporting.
     */
    private int[] _snsrangeUsedSPS = null;
    private int[] _snsrangeSampleCount = null;
    private int[] _snsrangeCounts = null;
    /**
     * Mean counts before and after the sensor step. Their difference gives the detected range.
     */
    private double[] _snsrangeBaseMean = null;
    private double[] _snsrangeStepMean = null;
    /**
     * True once a physical channel has its 30 blocks. Collection ends when every channel with a
     * positive rate is done.
     */
    private boolean[] _snsrangeDone = null;
    /**
     * Freed by eraseDataArrays between passes.
     */
    private FileBasedIntArray[] _snsrangeDataArray = null;
    /**
     * Nominal data time that ends the current settle or cleanup wait.
     */
    private long _snsrangeStartTime = 0;

    //
    // Needed information to run a calibration check
    //
    private final int CALCHECK_IDLE = 0;
    /**
     * processCalCheckData uses these numbers as its case labels. The negative values are the
     * sub-states for zero, plus and minus.
     */
    private final int CALCHECK_INIT = 1;
    private final int CALCHECK_STARTWAIT = 2;
    private final int CALCHECK_SETTLING = 3;
    private final int CALCHECK_COLLECTDATA = 4;
    private final int CALCHECK_PROCESSDATA = 5;
    private final int CALCHECK_COMPLETE = 6;
    private final int CALCHECK_ENDWAIT = 7;
    /**
     * The sub-state order is fixed, from -1 to -2 to -3, because each pass sends the next
     * reference command.
     */
    private final int CALCHECK_CHKZERO = -1;
    private final int CALCHECK_CHKPLUS = -2;
    private final int CALCHECK_CHKMINUS = -3;

    /**
     * Any value other than 0 sends each published block to processCalCheckData and marks FEC as
     * active.
     */
    private int _calcheckState = CALCHECK_IDLE;
    private int _calcheckSubState = -1;
    /**
     * Virtual channel whose blocks decide when a wait ends.
     */
    private int _calcheckSyncChannel = -1;
    /**
     * Volt tolerances from the CALCHECK arguments, for the zero and the ±2.5 V checks.
     */
    private double _calcheckZeroLimit = -1;
    private double _calcheckFSLimit = -1;
    /**
     * Nominal data time ending the current wait.
     */
    private long _calcheckEndTime = -1;

    /**
     * Thirty collected blocks per virtual channel, indexed by channel number minus 1.
     */
    private SMARTSData[][] _calcheckDataArray = null;
    private int[] _calcheckCounts = null;
    /**
     * Numbers of channels that failed in any sub-state, each stored once, used for the summary
     * file.
     */
    private String _ccError = null;
    private Vector _ccFailedChannels = new Vector();

    //
    // Needed information to run a DAC verification
    //
    private final int DACCHECK_IDLE = 0;
    /**
     * processDacCheckData uses these numbers as its case labels, with the same sub-state scheme as
     * the calibration check.
     */
    private final int DACCHECK_INIT = 1;
    private final int DACCHECK_STARTWAIT = 2;
    private final int DACCHECK_SETTLING = 3;
    private final int DACCHECK_COLLECTDATA = 4;
    private final int DACCHECK_PROCESSDATA = 5;
    private final int DACCHECK_COMPLETE = 6;
    private final int DACCHECK_ENDWAIT = 7;
    private final int DACCHECK_CHKZERO = -1;
    private final int DACCHECK_CHKPLUS = -2;
    private final int DACCHECK_CHKMINUS = -3;

    /**
     * Any value other than 0 sends each published block to processDacCheckData and marks FEC as
     * active.
     */
    private int _daccheckState = DACCHECK_IDLE;
    private int _daccheckSubState = -1;
    private int _daccheckSyncChannel = -1;
    /**
     * Volt tolerances from the DACCHECK arguments, for the zero and the ±5 V checks.
     */
    private double _daccheckZeroLimit = -1;
    private double _daccheckFSLimit = -1;
    private long _daccheckEndTime = -1;

    private SMARTSData[][] _daccheckDataArray = null;
    private int[] _daccheckCounts = null;
    private String _dcError = null;
    private Vector _dcFailedChannels = new Vector();

    //
    // The following are for Blackfin to XScale loopback verification
    //
    private final int LOOPBACK_IDLE = 0;
    /**
     * Mode 0 uses states 4 to 6, mode 1 uses 7 to 9, and mode 2 uses 10 to 12. 98 restores the
     * settings and publishes the result, and 99 waits before going idle.
     */
    private final int LOOPBACK_INIT = 1;
    private final int LOOPBACK_STARTWAIT = 2;
    private final int LOOPBACK_SETUP = 3;
    private final int LOOPBACK_M0_SET = 4;
    private final int LOOPBACK_M0_DELAY = 5;
    private final int LOOPBACK_M0_PROCESS = 6;
    private final int LOOPBACK_M1_SET = 7;
    private final int LOOPBACK_M1_DELAY = 8;
    private final int LOOPBACK_M1_PROCESS = 9;
    private final int LOOPBACK_M2_SET = 10;
    private final int LOOPBACK_M2_DELAY = 11;
    private final int LOOPBACK_M2_PROCESS = 12;
    private final int LOOPBACK_COMPLETE = 98;
    private final int LOOPBACK_ENDWAIT = 99;

    /**
     * LOOPBACKATE arguments Argv0..Argv(n-1). Index 1 selects the mode and the rest give the
     * values and the tolerance.
     */
    private String[] _lbArgs = null;
    /**
     * Expected voltages. Their meaning depends on the mode chosen in state 3.
     */
    private double[] _lbVExpected = new double[4];
    /**
     * The array at this line and the next three are read in parallel by _lbCheckIx during mode 0.
     * For example, index 4 writes 8 to the control register, expects MPOS index 2 at
     * _lbVExpected[1], and expects MPOS index 1 at _lbVExpected[0].
     */
    private int[] _lbSCtlBits = {0, 1, 2, 3, 4, 8, 12}; // Bits to be set in DAC
    private int[] _lbExpMPOSIx = {1,1,1,1,2,2,2}; // Expected MPOS channel
    private int[] _lbOtherMPOSIx = {2,2,2,2,1,1,1}; // Unexpected MPOS channels -- should be zero voltage
    private int[] _lbExpVoltage = {0,1,2,3,1,2,3}; // Index of _lbVExpected to be used per DAC state
    /**
     * Mode 1 DAC steps: 0, then +value, then -value.
     */
    private int[] _lbDACVal = new int[3]; // Chosen DAC voltages
    /**
     * Latest block per virtual channel, kept for the voltage checks.
     */
    private SMARTSData[] _lbData = null;
    /**
     * Allowed deviation in volts for every loopback voltage check.
     */
    private double _lbVRange = 0.0;
    /**
     * Current step within the selected mode.
     */
    private int _lbCheckIx = 0;
    /**
     * Virtual channel whose blocks are counted as delay ticks.
     */
    private int _lbSyncChannel = 0;
    /**
     * Blocks of the sync channel still to wait. Each tick is one sync-channel block.
     */
    private int _lbDelay = 0; // Number of tenth seconds to delay between measurements
    /**
     * Errors collected with errorAccum. null at the end means PASS.
     */
    private String _lbError = null;

    /**
     * Any value other than 0 sends each published block to processLoopBackData and marks FEC as
     * active.
     */
    private int _lbState = LOOPBACK_IDLE;
    /**
     * Start of the current step. The time spent sending commands is added to the next delay.
     */
    private long _lbTimeStart = 0;

    private int _manifoldDelay = 0; // Packet delivery delay after Manifold arrival
    /**
     * 20000 marks "no SOH delta yet" for waitTopOfSecond. Each board-0 SOH replaces it with the
     * board seconds minus the system seconds.
     */
    private int _sohTimeDelta = 20000; // Normal difference between 1000sps and TOE

    // Parameters for reporting when IRIG goes invalid, and switching to internal clock
    private double _utcOffset = 0;
    /**
     * _utcOffset is in hours and this value is in ms; convertToSMARTSData adds it to each block
     * time. Example: 5.5 h gives 19,800,000 ms. Both are zero unless the UTCOffset key is nonzero
     * and TZString is non-empty.
     */
    private long _utcOffsetMS = 0;
    /**
     * Published as LocalGPSTZString. Cleared together with the offset when either one is missing.
     */
    private String _tzString = "";
    /**
     * Countdown per board, starting at 6, decremented by each SOH packet whose time quality did
     * not change since the previous one.
     */
    private int[] _irigErrorTimers = null;
    /**
     * Time quality from the previous SOH of each board, used to detect a timing bus that has
     * stopped updating.
     */
    private int[] _irigLastValues = null;
    /**
     * Bit n is set while board n (n ≥ 1) appears to have a stalled timing bus. Any set bit makes
     * getSystemTimeQual return 0.
     */
    private int _bfIRIGErrorMask = 0;
    private int _bfIRIGLastErrorMask = 0;
    /**
     * Repeat time for the timing bus error message, one hour after the last report.
     */
    private long _irigNextMessageTime = 0;
    /**
     * Short and long countdown lengths. The SOH handler uses the same numbers as literals.
     */
    private final int IRIG_ERROR_SHORT_TIMER = 6;
    private final int IRIG_ERROR_LONG_TIMER = 360;

    /**
     * Time of the latest data packet. Published as the age in ms once it is nonzero.
     */
    private long _timeOfLastDataArrival = 0;
    /**
     * Wall-clock time at which the board-0 last-lock time last changed. Published as
     * LocalGPSLockChanged.
     */
    private long _timeLockLastChange = 0; // When we last either achieved or lost clock lock
    private long _lastTimeLock = 0;

    /**
     * Rates that can be configured. Each index is the rate code sent in gdt commands, and each
     * rate names a FilterType<rate> key.
     */
    private int[] _rates = {1,10,20,50,100,200,250,500,1000,2000};

    /**
     * Parallel to _groupDelayValue. Each rate maps to a delay in ms, and SNSCAL sleeps for the
     * value of the lowest configured rate. The values are replaced from the GDAC or GDC lines of
     * the coefficient file.
     */
    private int[] _groupDelaySPS = {1,10,20,50,100,200,250,500,1000,2000, 30000};
    /**
     * Default delays. For example, a lowest rate of 100 sps makes SNSCAL wait 493 ms before the
     * keyboard trigger.
     */
    private int[] _groupDelayValue = {47642,4733,2402,947,493,238,238,110,36,16,0};

    /**
     * NOTIFY EVENTSTART sets 1 and EVENTEND sets 2. PSIOWorker shows the storing LED once for 2
     * and then resets the state to 0.
     */
    private final int RECORDING_IDLE = 0;
    private final int RECORDING_STARTED = 1;
    private final int RECORDING_ENDED = 2;

    /**
     * decodeTimeSource returns these ids, and timingType is indexed by id plus 1. For example, -1
     * gives "OTHER" and 4 gives "TOE".
     */
    private final int TIME_SRC_OTHER = -1;
    private final int TIME_SRC_RTC = 0;
    private final int TIME_SRC_KEYBOARD = 1;
    private final int TIME_SRC_GPS = 3;
    private final int TIME_SRC_TOE = 4;
    private final int TIME_SRC_NTP = 5;
    private final String[] timingType = {"OTHER", "RTC", "KEYBOARD", "EXT", "GPS", "TOE", "NTP"};

    /**
     * Board-0 time quality, or 0 when any timing bus error is flagged. It is refreshed by each
     * board-0 SOH.
     */
    private int _timeQuality = 0;
    /**
     * Read by PSIOWorker for the event LED and by the "ops" command for the recording flag.
     */
    private int _recordingState = RECORDING_IDLE;

    /**
     * PSOCLoadWorker uses the same count, as a literal, for its send retries and for its attempt
     * limit before renaming an image to .failed.
     */
    private static final int PSOCLOAD_RETRIES = 10;
    /**
     * PSIOWorker rewrites this file with the current ms time about once a minute. onCreate marks
     * it for deletion on exit.
     */
    private static String _rhPingFile = "/tmp/kmi/rhping";

    // Time source codes
    private final int TIM_SRC_TOE = 1;
    /**
     * These are the configured TimeSource values that sendBFStartupCmds handles. 3 and 4 both put
     * the DSP on source 3 and differ only in the gpsoptmode argument.
     */
    private final int TIM_SRC_INT_GPS = 2;
    private final int TIM_SRC_EXT_GPS_S = 3;
    private final int TIM_SRC_EXT_GPS_L = 4;
    private final int TIM_SRC_NTP = 5;

    /**
     * Arguments passed to the gpsoptmode system command.
     */
    private final int GPS_MODE_OFF = 0;
    private final int GPS_MODE_EXT_S = 3;
    private final int GPS_MODE_EXT_L = 4;

    /**
     * Matches the 1200 s limit above which translateAndPublishLoop only logs that a reboot is
     * needed and does not step the clock.
     */
    private final int NEEDSSYNCANDREBOOT = 20*60*1000; // 20-minutes

    /**
     * publishStatusInfo uses these limits as literals: notify at 65 °C or above, or at -20 °C or
     * below, and re-arm strictly between -10 and 55.
     */
    private static final float MIN_TEMP = -20.0f;
    private static final float MAX_TEMP = 65.0f;
    private static final float MIN_RECOVER_TEMP = -10.0f;
    private static final float MAX_RECOVER_TEMP = 55.0f;
    /**
     * Battery notices fire below 12 and re-arm above 12.5. The time-quality notice fires at or
     * below 80 and re-arms at 90 or above.
     */
    private static final float MIN_BATTERY = 12.0f;
    private static final float MIN_RECOVER_BATTERY = 12.5f;
    private static final float MIN_CLOCK_QUALITY = 80.0f;
    private static final float MIN_RECOVER_CLOCK_QUALITY = 90.0f;
    /**
     * One day in ms, the interval between repeated notices, written as 24*60*60*1000 in the code.
     */
    private static final long RETRY_IN_24_HRS = 86400000;

    /**
     * Runs the board startup on its own thread. Its acks arrive through digitizerRxLoop, which
     * must keep draining packets while sendVTDCmdWaitForAck waits.
     */
    private static class StartupWorker extends Thread
    {
        private final RockFrontEnd outer;

        private StartupWorker(RockFrontEnd outer)
        {
            this.outer = outer;
        }

        /**
         * The GPIO resets come first and the board startup commands come last.
         */
        @Override
        public void run()
        {
            // These will cause all relays and ADC to be reinitialized
            outer._alarmState = true;
            // Each flag was set true just before its setter runs, so the setter sees a change and
            // broadcasts OFF.
            outer.alarmState(false);
            outer._eventState = true;
            outer.eventState(false);
            outer._triggerState = true;
            // sendBFStartupCmds runs next and can block for a long time on sensor power and acks.
            outer.triggerState(false);

            // Send startup records to Blackfins to initialize them (must be last!)
            outer.sendBFStartupCmds();
        }
    }

    // ----------------------------------------
    // SMARTSModule Lifecycle
    // ----------------------------------------
    
    /**
     * Create attibute instances that we need to run.
     */
    protected void onCreate()
    throws SMARTSException
    {
        // Absolute maximum channel count
        setMaxChannels(144);

        // Do the rest
        super.onCreate();

	    // super.onCreate has run by this point, so the config getters work. The steps below
	    // publish runtime parameters other modules read, size the per-board arrays, parse the
	    // channel mapping before the optional channels, then start PSIOWorker and open the
	    // manifold.
	    UserMsg.log("RockFrontEnd v1.0.0");

        // Flag that we run on a Rock
        RuntimeParams.getParams().setValue("Rock","true");

        // Get hardware config
        Parameters hwcfg = getHardwareConfig();

        // Get number of BF boards from the NBFBOARDS system property
        _nBFBoards = Misc.atoi(System.getProperty("NBFBOARDS"));
        // Any other value of the property, including a missing one, keeps the DSP reload on.
        _avoidDFSReload = Misc.atoi(System.getProperty("AVOIDDSPRELOAD")) == 1;
        boolean forceReconfig = getPersistentConfig().getBoolean("ForceDSPReconfig",false);
        boolean tagFound = false;

        // Force a DSP reconfig if the tag file exists
        File tag = new File("config" + File.separator + "done.tag");
        // The tag file forces a reconfiguration once and is deleted on sight.
        if (tag.exists())
        {
            tagFound = true;
            tag.delete();
        }
        // Built before the overrides below, so it records the raw inputs. Example: property 1,
        // flag false, tag present gives "(true/false/true)", and reload then goes ahead.
        _reconfigDetails = "(" + _avoidDFSReload + "/" + forceReconfig
                + "/" + tagFound + ")";
        if ( tagFound )
        {
            forceReconfig = true;
        }
        if ( forceReconfig )
        {
            _avoidDFSReload = false;
        }
        SMARTSModule.getPersistentConfig().setValue("ForceDSPReconfig","false");

        // SRT data rate
        _srtDataRate = getConfig().getInt("PerformSRT", 0);
        // Only a positive rate is published, so other modules see PerformSRT only in SRT mode.
        if ( _srtDataRate > 0 )
        {
            RuntimeParams.getParams().setValue("PerformSRT",
                    "" + _srtDataRate);
        }

        // DFS data rate
        _dfsDataRate = Misc.atoi(getConfig().getValue("DFS", "0"));
        // DFS rate and mode are published here so other modules can read them. They are sent to
        // the DSP later as "dfs,rate,mode".
        RuntimeParams.getParams().setValue("DFSDataRate",
                "" + _dfsDataRate);
        // DFS digitizer mode
        _dfsMode = Misc.atoi(getConfig().getValue("ModeDFS", "1"));
        RuntimeParams.getParams().setValue("DFSMode",
                "" + _dfsMode);

        // Fall back to the hardware config board count
        if ( _nBFBoards < 1 )
        _nBFBoards = hwcfg.getInt("NBFBoards", 0);
        // With no boards, no arrays or commands make sense. The exception stops creation, and the
        // message says a restart is forced.
        if ( _nBFBoards < 1 )
        {
            UserMsg.error(getName()+": No BF boards detected, forcing restart");
            throw new SMARTSException("No BF boards detected, forcing restart");
        }

        // PGA gain from config, also published so other modules can read it.
        _pgaGain = getConfig().getInt("Gain", 1);
        RuntimeParams.getParams().setValue("PGAGainViaFrontEnd", "" + _pgaGain);

        // Manifold device and control paths, with defaults.
        _nsspIOFilename = getConfig().getValue("NSSPIOFilename", "/dev/nssp");
        _nsspCtlFilename = getConfig().getValue("NSSPCtlFilename",
        "/proc/nssp_ctl");

        // Get digitizer id
        _digitizerId = getDigitizerId();

        // Check autozero config
        if ( getConfig().getBoolean("Autozero",false) )
        {
            // Autozero on is sent as 1 in the pga command.
            _pgaAutoZero = 1;
        }

        // Low latency mode
        if ( _nBFBoards == 1 )
        {
            // Low latency mode is used only with one board.
            _llMode = true;
        }

        // PSOC polling interval
        _pollingFrequency = getConfig().getInt("PSOCFreq", 5) - 1;

        // Time source
        _timeSource = Misc.atoi(getConfig().getValue("TimeSource", "2"));

        // Needs resync, configured in seconds
        _needsResync = getConfig().getLong("NeedsResync", 30L);
        // Converts the configured seconds to ms.
        _needsResync *= 1000L;

        // Clear a PSOC restart stamp older than 30 minutes
        long lastRestart = getPersistentConfig().
        getLong("lastPSOCRestart", 0L);
        // Clears a PSOC restart stamp older than 30 minutes (1800000 ms). After such a gap, a new
        // PSOC COMMs error again arms a reboot instead of being reported as unrecoverable.
        if ( lastRestart != 0L )
        {
            if ( lastRestart + 1800000L < System.currentTimeMillis() )
            {
                getPersistentConfig().setValue("lastPSOCRestart", "");
            }
        }

        // Passed to the data packet decoder in digitizerRxLoop.
        _enobs = getConfig().getInt("ENOBS", 24);

        // Published with a default of "200" when the key is absent.
        RuntimeParams.getParams().setValue("MaxSampleRate",
                getConfig().getValue("MaxSampleRate", "200")
        );

        // Number of physical channels
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.NPhysicalChannels",
                        "sta", _digitizerId),
                getConfig().getValue("NPhysicalChannels")
        );

        // Number of digitizer channels
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.NDigitizerChannels",
                        "sta", _digitizerId),
                getConfig().getValue("NDigitizerChannels")
        );

        // Setup the filter types
        for ( int i = 0; i < _rates.length; i++ )
        {
            // Each rate gets FilterType<rate> = 1 for "causal" and 0 for anything else.
            // sendBFStartupCmds reads it back to pick GDC or GDAC lines.
            int type = 0;
            if ( getConfig().getValue("FilterType"+_rates[i],
            "acausal").equalsIgnoreCase("causal") )
            {
                type = 1;
            }
            RuntimeParams.getParams().setValue("FilterType"+_rates[i], type + "");
        }

        // Record the software version
        try
        {
            // Writes the version line to a fixed file. Any I/O failure is only logged.
            BufferedWriter log = new BufferedWriter(
                    new FileWriter("/var/log/versions/kmi-rockhound"));
            if ( log != null )
            {
                log.write("KMI Rockhound " + SMARTSVersion.getSWVersionStr());
                log.newLine();
                log.close();
                log = null;
            }
        }
        catch (IOException ioe)
        {
            UserMsg.error(getName()+": Can't write version info: " + ioe.toString());
        }

        // Fetch serial number from board
        try
        {
            // Parses owview output as key=value lines. Lines without exactly two "=" tokens are
            // ignored.
            BufferedReader reader = null;
            String eSerialNo = null;
            // SystemCall runs the owview program and returns its stdout lines.
            String[] lines = SystemCall.runWithStdIO("owview",null,null);
            boolean seenBoardNo = false;
            for ( int i = 0; i < lines.length; i++ )
            {
                StringTokenizer st = new StringTokenizer(lines[i],"=");
                if ( st.countTokens() == 2 )
                {
                    String key = st.nextToken();
                    // ESerialNo is only remembered here. It is published when UnitTagNo arrives,
                    // so it must come earlier in the output or null is stored.
                    if ( key.equals("ESerialNo") )
                    {
                        eSerialNo = st.nextToken();
                    }
                    if ( key.equals("UnitTagNo") )
                    {
                        String sn = st.nextToken();
                        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", _digitizerId), sn);
                        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalESerialNumber", "sta", _digitizerId), eSerialNo);
                        RuntimeParams.getParams().setValue("SerialNumber", sn);
                    }
                    // BoardRev counts only after a PartNumber line with the matching value and
                    // until the next PartNumber line.
                    if ( key.equals("PartNumber") )
                    {
                        String s = st.nextToken();
                        if ( s.equals("112140") )
                        {
                            seenBoardNo = true;
                        }
                        else
                        {
                            seenBoardNo = false;
                        }
                    }

                    // Board revisions up to D use GPS type 0
                    if ( seenBoardNo && key.equals("BoardRev") )
                    {
                        // Revisions up to "D" in string order give type 0, so "A" to "D" give 0
                        // and "E" or "DA" give 1.
                        String s = st.nextToken().toUpperCase();
                        if ( s.compareTo("D") <= 0 )
                        {
                            _gpsType = 0;
                        }
                        else
                        {
                            _gpsType = 1;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including owview not running, leaves the serial number unset and is
            // only logged.
            UserMsg.error(getName()+": Error getting Unit SN: " +
            e.toString());
        }

        // Digitizer info
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastRestart", "sta", _digitizerId),
                ""+RuntimeParams.getSystemStartTime());
        // The trigger status starts as 0x01. NOTIFY changes it to 0x03 during events and back to
        // 0x01 afterwards.
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", _digitizerId),
                "0x01");
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", _digitizerId),
                RuntimeParams.getParams().getValue("SMARTSId", "UNK"));
        // Suppresses the LostGPS notice for the first 30 minutes after start.
        _retryLostGPS = System.currentTimeMillis()+1800000; // 30 Minutes

        // The zone takes 5*60 as its second argument. translateAndPublishLoop hits it for each
        // published block.
        _zone = new WatchdogZone(
                "RockFrontEnd "+getName(),
                5 * 60
        );
        SWWatchdog.addZone(_zone);

        // Both arrays start with null entries, filled later by SOH packets and by
        // parseSensorGrouping.
        _sohPkts = new RockDPktType_Soh[_nBFBoards];
        _sensorScript = new RockSensorScript[_nBFBoards];

        _irigErrorTimers = new int[_nBFBoards];
        _irigLastValues = new int[_nBFBoards];
        for ( int i = 0; i < _nBFBoards; i++ )
        {
            // Each board starts its stall countdown at the short length, 6.
            _irigErrorTimers[i] = 6;
        }
        _bfIRIGErrorMask = 0;
        _bfIRIGLastErrorMask = 0;

        // Parse config parameters
        parseChannelMapping();
        // Runs after parseChannelMapping, because easy mode and sensor grouping both need
        // _chMapper and _nVChannels.
        parseEasyModeParams();
        parseSensorGrouping();
        // Reset so the optional channels are numbered from _nVChannels+1. The order of the calls
        // below must match the publish order in publishPSChannels.
        _nPSDataChannels = 0;

        // Optional channels
        optionalChannel("Temperature", "deg");
        optionalChannel("Humidity", "hum");
        optionalChannel("VofV12Batt", "vvb");
        optionalChannel("VofSysPwr", "vep");
        optionalChannel("IofSysPwr", "vec");
        optionalChannel("LoadAverage", "cpu");
        optionalChannel("PercentUsed", "dsk");
        optionalChannel("RAMUsed", "mem");
        // Only when UserStat is enabled does a queue exist, so USERSTAT values are kept only then.
        if ( getConfig().getBoolean("UserStat",false) )
        {
            _userstat = new Vector();
        }
        optionalChannel("UserStat", "usr");
        optionalChannel("TimeQual", "lcq");
        optionalChannel("TCXODAC", "vco");
        optionalChannel("TCXODrift", "lce");

        // Now check the physical channel to board mapping
        _bfActive = new boolean[_nBFBoards];
        // Clear whatever the last config was
        for ( int i = 0; i < _nBFBoards; i++ )
        {
            _bfActive[i] = false;
        }
        for ( int i = 1; i <= _nVChannels; i++ )
        {
            // Check if we have a mapping for this channel
            int physChan = _chMapper.getPhysicalChannel(i);
            if ( physChan != -1 )
            {
                // Four physical channels per BF board
                int bf = (physChan-1) / 4;
                // Example: a virtual channel on physical 6 marks board (6-1)/4 = 1 active.
                _bfActive[bf] = true;
            }
        }

        // Sensor-specific board channels
        optionalBoardChannel("ADCSkew", "sk", "");
        // SOH voltages
        optionalBoardChannel("SOHVolts1","v","1");
        // The SOH voltage channels use prefix "v" and suffixes 1 to 9, then "a" for the tenth, so
        // each suffix is one character.
        optionalBoardChannel("SOHVolts2","v","2");
        optionalBoardChannel("SOHVolts3","v","3");
        optionalBoardChannel("SOHVolts4","v","4");
        optionalBoardChannel("SOHVolts5","v","5");
        optionalBoardChannel("SOHVolts6","v","6");
        optionalBoardChannel("SOHVolts7","v","7");
        optionalBoardChannel("SOHVolts8","v","8");
        optionalBoardChannel("SOHVolts9","v","9");
        optionalBoardChannel("SOHVolts10","v","a");
        // Mass position
        optionalBoardChannel("MassPos1","u","1");
        // Mass-position channels take their ids and codes from the MPos<board><axis> keys of the
        // hardware config.
        optionalBoardChannel("MassPos2","u","2");
        optionalBoardChannel("MassPos3","u","3");

        // Include the optional channels in the digitizer channel count
        setNDigitizerChannels(getConfig().getInt(
        "NDigitizerChannels", 1) + _nPSDataChannels, false);

        // Add the optional data channels to the channel count
        RuntimeParams.incIntParam("NChannels",_nPSDataChannels);

	// Pretend we dont have any SOH alarms 
        RuntimeParams.setParam(ParamsList.tokenize(
                        "$sta$.LocalAlarmState",
                        "sta",
                        _digitizerId),
        		"false");

        // Get data for adding UTCOffset to parms
        _utcOffset = getConfig().getDouble("UTCOffset",0);
        // The time zone string is read with the offset, and the check below needs both.
        _tzString = getConfig().getValue("TZString", "");

        // If either the offset or the time zone string is missing, both are dropped, so a lone
        // offset is never applied.
        if ( _utcOffset == 0.0 || _tzString.length() == 0 )
        {
            _utcOffset = 0.0;
            _tzString = "";
        }
        // Offset in milliseconds
        _utcOffsetMS = (long )(_utcOffset * 3600.0 * 1000.0);

        // Set parameters that other modules need
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", _digitizerId),
                ""+_utcOffset
        );
        // The offset in ms is published so other modules can use it.
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", _digitizerId),
                ""+_utcOffsetMS
        );
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", _digitizerId),
                _tzString
        );

        // The ping file is removed when the JVM exits.
        new File(_rhPingFile).deleteOnExit();

        // Called before any worker starts.
        setReadyForShutdown();

        // Must start before the board startup, because sendBFStartupCmds waits for the SensorPwr
        // value this worker reads.
        _psWorker.start();

        // Only the NTP time source sends ntr commands.
        if ( _timeSource == 5 ) {
            _ntrWorker.start();
        }

        try
        {
            // Any manifold failure becomes a SMARTSException carrying only the message, and
            // creation stops.
            _ioManifold = new RockIOManifold(_nBFBoards,
                    _nsspIOFilename,
                    _nsspCtlFilename);
            // The transfer size is fixed at 8192.
            _ioManifold.setXferSize(8192);
            _ioManifold.setLLMode(_llMode);
        } catch(Exception e) {
            throw new SMARTSException(e.getMessage());
        }
        // Runs the deck loading and the alarm duration read once at startup. onReconfiguration
        // repeats it when the config changes.
        rereadDynamicParameters();
	// Removes modules this platform cannot run.
	purgeModulesICantUse(disableList,"ROCK");
    }
    
    /**
     * Collects the names to disable, drops names already listed in disallowed.cfg (compared
     * without case), appends the rest under a platform header, then deletes matching class files
     * from ./classes/kmi/smarts/module. A class file that cannot be deleted triggers a full
     * shutdown.
     */
    protected void purgeModulesICantUse(String[] disableList, String platform)
    {
        Vector disables = new Vector();
        for ( int i = 0; i < disableList.length; i++ )
        {
            // The "x " prefix marks an unconditional disable. The name is the second whitespace
            // token.
            if ( disableList[i].startsWith("x ") )
            {
                StringTokenizer st = new StringTokenizer(disableList[i]);
                if ( st.countTokens() == 2 )
                {
                    // Burn the x
                    st.nextToken();
                    // Save the name
                    disables.add(st.nextToken());
                }
            }
            else
            {
                // An entry without the prefix is disabled only when no feature registration exists
                // for it.
                if ( !SMARTSModuleFactory.stringRegCheck("Feature."+
                disableList[i]) )
                {
                    disables.add(disableList[i]);
                }
            }
        }


        // Parse out the override file disallowed.cfg
        try
        {
            // A missing disallowed.cfg throws IOException, which is ignored, so the whole list is
            // appended below.
            BufferedReader reader = new BufferedReader(
            new FileReader("disallowed.cfg"));
            while (true)
            {
                String s = reader.readLine();
                if ( s == null )
                {
                    break;
                }
                // Ignore comments
                if ( s.startsWith("#") || s.startsWith(";") )
                {
                    // Lines starting with # or ; are comments. Only the first listed match is
                    // removed for each file line.
                    continue;
                }
                String name = s.trim();
                if (name.length() > 0)
                {
                    for (int i = 0; i < disables.size(); i++)
                    {
                        if (name.equalsIgnoreCase((String)disables.get(i)))
                        {
                            disables.remove(i);
                            break;
                        }
                    }
                }
            }
            reader.close();
        }
        catch (IOException ioe)
        {
        }

        // Nothing is written when every name is already present.
        if (disables.size() > 0)
        {
            try
            {
                // Opens the file in append mode, so earlier entries stay.
                BufferedWriter writer = new BufferedWriter(
                new FileWriter("disallowed.cfg",true));
                if ( writer != null )
                {
                    writer.newLine();
                    writer.write("# Disabled on the " + platform);
                    writer.newLine();
                }
                // Write out the stripped list
                 for (int i = 0; i < disables.size(); i++)
                {
                    writer.write((String)disables.get(i));
                    writer.newLine();
                }
                writer.close();

            }
            catch (IOException ioe)
            {
                // Ignore
            }
        }

        // Relative directory of the module class files.
        String className = "." + Misc.FILESEP + "classes" + Misc.FILESEP
        + "kmi" + Misc.FILESEP + "smarts" + Misc.FILESEP + "module";
        
        // listFiles returns null when the directory does not exist, and the method then stops.
        File[] files = new File(className).listFiles();
        if ( files == null )
        {
            return;
        }
        
        for (int i = 0; i < files.length; i++) {
            String f = files[i].getName();
            for (int j = 0; j < disableList.length; j++)
            {
                // Build the class name to disable for
                String c = disableList[j];
                // Strips the "x " prefix to get the class name to match.
                if ( disableList[j].startsWith("x ") )
                {
                    StringTokenizer st = new StringTokenizer(disableList[j]);
                    if ( st.countTokens() == 2 )
                    {
                        // Burn the x
                        st.nextToken();
                        // Save the name
                        c = st.nextToken();
                    }
                }
                
                // Skip modules whose feature is registered
                if ( SMARTSModuleFactory.stringRegCheck("Feature."+
                disableList[j]) )
                {
                    continue;
                }
                // Matches the class and its nested classes only. For c = "HTTPServ", the files
                // HTTPServ.class and HTTPServ$1.class match but HTTPServer.class does not.
                if ( (f.startsWith(c+".") || f.startsWith(c+"$")) &&
                  f.endsWith(".class")) {
                    if ( files[i].exists() && !files[i].delete())
                    {
                        // Can't delete it: report and shut down
                        UserMsg.error("Invalid class file: " + f);
                        SMARTSModuleFactory.shutdown();
                    }
                }
            }
        }
    }

    // Optional channels
    void optionalChannel(String name, String type)
    {
        // Only an enabled key adds a channel. Its number is _nVChannels plus the new count.
        // Example: 6 virtual channels and Temperature as the first enabled entry give dig.ch7 with
        // default Id "deg". The other fields come from <name>.Loc, .NwId, .StnId, .Seg, .Calib and
        // .Calper in the hardware config.
        if ( getConfig().getBoolean(name,false) )
        {
            _nPSDataChannels++;
            String id = getHardwareConfig().getValue(
            name+".Id", type);
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                      (_nVChannels+_nPSDataChannels) +
                      ".Id", id
                          );
            String location = getHardwareConfig().getValue(
            name+".Loc", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".LocationCode", location
                    );
            String network = getHardwareConfig().getValue(
            name+".NwId", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".NetworkCode", network
                    );
            String station = getHardwareConfig().getValue(
            name+".StnId", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".StationCode", station
                    );
            String seg = getHardwareConfig().getValue(
            name+".Seg", "-");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".SegType", seg
                    );
            String calib = getHardwareConfig().getValue(
            name+".Calib", "0.0");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".Calib", calib
                    );
            String calper = getHardwareConfig().getValue(
            name+".Calper", "-1.0");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".Calper", calper
                    );
            // Marks the channel as an SOH channel.
            RuntimeParams.setParam(
                        getDigitizerId() + ".ch" +
                        (_nVChannels+_nPSDataChannels) +
                        ".SOH", "true"
                        );
        }
    }

	/**
	 * Adds one channel per active board for an enabled key, in board order. Mass-position entries
	 * ("u" prefix) read every field from MPos<board><suffix> keys. Example: MassPos2 on board
	 * index 0 reads MPos12.Id with default "u", board number, "2". Other kinds set only an Id
	 * built the same way.
	 */
	void optionalBoardChannel(String which, String pfx, String sfx)
	{
		if(getConfig().getBoolean(which, false))
		{
			for(int i = 0; i < _nBFBoards; ++i)
			{
				if(_bfActive[i])
				{
					++_nPSDataChannels;
					if(pfx.equalsIgnoreCase("u"))
					{
						String s;

						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Id", pfx + Misc.itoa(i + 1, 1) + sfx);
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Loc", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".LocationCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".NwId", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".NetworkCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".StnId", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".StationCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Seg", "-");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SegType", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Calib", "0.0");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calib", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Calper", "-1.0");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calper", s);
					}
					else
					{
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id", pfx + Misc.itoa(i + 1, 1) + sfx);
					}
					RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SOH", "true");
				}
			}
		}
	}

	/**
	 * Only board 0's SOH is tested. Callers that then read other boards check those entries for
	 * null themselves.
	 */
	boolean isSOHAvailable()
	{
		/** TODO: retrieve the SOH from all active boards. */
		if(_sohPkts[0] != null)
			return(true);
		return(false);
	}

	/**
	 * Returns 0 when there is no SOH or when any board has a stalled timing bus. Otherwise it
	 * returns board 0's time quality.
	 */
	int getSystemTimeQual()
	{
		if(isSOHAvailable() == true && _bfIRIGErrorMask == 0)
			/** TODO: get quality from all boards. */
			return(_sohPkts[0].getTimeQual());
		return(0);
	}

	/**
	 * Overwrites the file with the current ms time as text. Write errors are ignored and the
	 * stream is always closed.
	 */
	static void updateRHPingFile()
	{
		FileOutputStream fo = null;

		try
		{
			String s = "" + System.currentTimeMillis();

			fo = new FileOutputStream(_rhPingFile);
			fo.write(s.getBytes());
		}
		catch(IOException e)
		{
		}
		finally
		{
			if(fo != null) try { fo.close(); } catch(IOException e) {}
		}
	}

	/**
	 * Writes the value to the physical backup key of physCh and to every virtual channel mapped to
	 * physCh. Example: "$sta$.ch$ch$.SensorSN" with physCh 2 and virtual channels 2 and 5 on it
	 * writes dig1.ch2.Phys.SensorSN, dig1.ch2.SensorSN and dig1.ch5.SensorSN.
	 */
	protected void setEasyAndVirtUpdatedParameter(String parName, String value,
	                                              int physCh,
	                                              ConfigFile hardwareConfig)
	{
		// Note: it is assumed that physCh is the good (existing) physical
		// channel. See RockFrontEnd.rereadDynamicParameters().
		setUpdatedParameter(ParamsList.tokenize(ParamsList.tokenize(virtNameToPhysName(parName), "sta", "dig1"),
		               "ch", "" + physCh), value,	hardwareConfig);

		// Scans all virtual channels because several can share one physical channel.
		for(int i= 1; i <= _nVChannels; ++i)
		{
			if(physCh == _chMapper.getPhysicalChannel(i))
			{
				setUpdatedParameter(ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                    "ch", "" + i), value, hardwareConfig);
			}
		}
	}

	/**
	 * Reads the alarm duration and the deck flag. When an internal deck is present and ReloadDeck
	 * is true, it copies the deck module values from owview into the sensor parameters of physical
	 * channels 1 to 3 and broadcasts NEWPARAMS RECONFIG.
	 */
	protected void rereadDynamicParameters()
	{
		getHardwareConfig();

		_alarmDuration = getConfig().getInt("Duration", 0);

		_internalDeck = getConfig().getBoolean("InternalDeck", false);

		// Published so other modules know which deck is present.
		RuntimeParams.getParams().setValue("InternalDeck", "" + _internalDeck);

		if(_internalDeck && getConfig().getBoolean("ReloadDeck", true))
		{
			try
			{
				// Three slots, one per deck module, filled from keys ending in the digits 1 to 3.
				// Any parse problem, including an index outside 1..3, throws and is caught and
				// logged at the end.
				int iDeck = 0, deckFound = 0;
				int[] deckSerial = new int[3], deckType = new int[3];
				int[] deckRange = new int[3], deckSensorGain = new int[3];
				float[] deckNF = new float[3], deckDamping = new float[3];
				float[] deckCalCoil = new float[3];

				float[] deck4G = new float[3], deck2G = new float[3];
				float[] deck1G = new float[3], deck05G = new float[3];
				float[] deck025G = new float[3];

				String[] s = SystemCall.runWithStdIO("owview", null, null);

				for(int i = 0; i < s.length; ++i)
				{
					StringTokenizer tk = new StringTokenizer(s[i], "=");

					if(tk.countTokens() == 2)
					{
						String key = tk.nextToken();
						String val = tk.nextToken();

						// Deck keys count only after a PartNumber line with the matching value and
						// until the next PartNumber line. deckFound records that at least one such
						// line was seen.
						if(key.equals("PartNumber"))
						{
							if(val.equals("111990"))
							{
								iDeck = 1;
								deckFound = 1;
							}
							else
								iDeck = 0;
						}
						else
						{
							if(iDeck != 0)
							{
								// Each substring offset equals the length of the key prefix.
								// Example: "DeckModSerialNo2" has a 15-character prefix, so its
								// value goes to slot 1.
								if(key.startsWith("DeckModSerialNo"))
									deckSerial[Misc.atoi(key.substring(15))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModType"))
									deckType[Misc.atoi(key.substring(11))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModNF"))
									deckNF[Misc.atoi(key.substring(9))-1] = Misc.atof(val);
								if(key.startsWith("DeckModDamping"))
									deckDamping[Misc.atoi(key.substring(14))-1] = Misc.atof(val);
								if(key.startsWith("DeckModCalCoil"))
									deckCalCoil[Misc.atoi(key.substring(14))-1] = Misc.atof(val);

								if(key.startsWith("DeckModRange"))
									deckRange[Misc.atoi(key.substring(12))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModSensorGain"))
									deckSensorGain[Misc.atoi(key.substring(17))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModSpan4G"))
									deck4G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan2G"))
									deck2G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan1G"))
									deck1G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan05G"))
									deck05G[Misc.atoi(key.substring(14))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan025G"))
									deck025G[Misc.atoi(key.substring(15))-1] = Misc.atof(val);
							}
						}
					}
				}
				// Without a deck part number nothing is written and an error is logged.
				if(deckFound != 0)
				{
					String name = getName();
					// Local copies of the module and hardware config files. If either cannot be
					// read, the method returns before changing anything.
					ConfigFile cfg = new ConfigFile("." + Misc.FILESEP + "config" +
					                                Misc.FILESEP + "modules" +
					                                Misc.FILESEP + name + ".cfg");

					ConfigFile hardwareConfig = new ConfigFile("." + Misc.FILESEP + "config" +
					                                Misc.FILESEP + "hardware.cfg");

					try
					{
						hardwareConfig.read();
						cfg.read();
					}
					catch(IOException e)
					{
						UserMsg.error("Deck info save: " + e.toString());
						return;
					}

					// Slot i goes to physical channel i+1 and to every virtual channel mapped to
					// it.
					for(int i = 0; i < 3; ++i)
					{
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.SensorSN", "" + deckSerial[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.SensorType", "" + deckType[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.NaturalFreq", "" + deckNF[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Damping", "" + deckDamping[i], i+1, hardwareConfig);
						// Gain is always written as 1 for deck channels.
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Gain", "" + 1, i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiCalCoil", "" + deckCalCoil[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiRange", "" + deckRange[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiGain", "" + deckSensorGain[i], i+1, hardwareConfig);

						// Sensor gain codes 1, 2, 4 and 8 map to 2.5, 5.0, 10.0 and 20.0. Any
						// other code keeps 5.0.
						String sensorGain = "5.0";

						switch(deckSensorGain[i])
						{
							case 1:
								sensorGain = "2.5";
								break;
							case 2:
								sensorGain = "5.0";
								break;
							case 4:
								sensorGain = "10.0";
								break;
							case 8:
								sensorGain = "20.0";
								break;
						}

						float span = deck4G[i];

						// Range codes 1 to 5 pick the 4G, 2G, 1G, 0.5G or 0.25G span. Any other
						// code keeps the 4G span.
						switch(deckRange[i])
						{
							case 1:
								span = deck4G[i];
								break;
							case 2:
								span = deck2G[i];
								break;
							case 3:
								span = deck1G[i];
								break;
							case 4:
								span = deck05G[i];
								break;
							case 5:
								span = deck025G[i];
								break;
						}

						// Example: span 1.0 with gain code 4 (10.0) gives a sensitivity of 1.0 ×
						// 10.0 / 2.5 = 4.0.
						float sens = span * Misc.atof(sensorGain) / 2.5f;

						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Sensitivity", "" + sens, i+1, hardwareConfig);
					}

					// ReloadDeck is set false in the module config object. DEFDECK sets it true
					// again in getConfig() and rereads.
					cfg.setValue("ReloadDeck", "false");
					UserMsg.log(getName() + ": Internal deck parameters were loaded");
					UserMsg.info(getName() + ": Internal deck parameters were loaded");

					Parameters p = new Parameters();

					p.setValue("Argc", "2");
					p.setValue("Argv0", "NEWPARAMS");
					p.setValue("Argv1", "RECONFIG");
					// Tells other modules that the parameters changed.
					broadcast(p);
				}
				else
				{
					UserMsg.error(getName() + ": Error did not find internal deck info");
				}
			}
			catch(Exception e)
			{
				UserMsg.error(getName() + ": Error reading internal deck info: " + e.toString());
			}
		}
	}

	/**
	 * Writes the same value to runtime params, to the shared hardware config and to the caller's
	 * ConfigFile copy.
	 */
	protected void setUpdatedParameter(String parName, String value,
	                                   ConfigFile hardwareConfig)
	{
		RuntimeParams.getParams().setValue(parName, value);
		getHardwareConfig().setValue(parName, value);
		hardwareConfig.setValue(parName, value);
	}

	/**
	 * Rereads only when the base class reports a config change.
	 */
	protected void onReconfiguration()
	{
		if(isConfigChanged())
			rereadDynamicParameters();
	}

	/**
	 * Inserts ".Phys" before the last dot. Example: "dig1.ch2.SensorSN" becomes
	 * "dig1.ch2.Phys.SensorSN". A name with no dot, or with its only dot at position 0, is
	 * returned unchanged.
	 */
	private String virtNameToPhysName(String vname)
	{
		int i = vname.lastIndexOf(".");

		if(i > 0)
		{
			return(vname.substring(0, i) + ".Phys" + vname.substring(i));
		}
		return(vname);
	}

	/**
	 * In easy mode the physical backup value wins and falls back to the virtual key, then to
	 * defVal. Otherwise the virtual key (or defVal) is copied to the physical backup. In both
	 * cases the backup is written only by the first virtual channel mapped to each physical
	 * channel, and every virtual key is rewritten.
	 */
	private void easyModeParameter(ConfigFile hardwareConfig, String parName, String defVal)
	{
		HashSet backedUpChannels;
		String vname, pname, val;

		if(_easyMode)
		{
			backedUpChannels = new HashSet();
			for(int i = 1; i <= _nVChannels; ++i)
			{
				vname = ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + i);
				int ch = _chMapper.getPhysicalChannel(i);

				pname = virtNameToPhysName(ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + ch));

				val = hardwareConfig.getValue(pname);
				if(val == null)
					val = hardwareConfig.getValue(vname, defVal);
				// One entry per physical channel, so the physical backup is written only by the
				// first virtual channel mapped to it.
				if(!backedUpChannels.contains(Integer.valueOf(ch)))
				{
					setUpdatedParameter(pname, val, hardwareConfig);
					backedUpChannels.add(Integer.valueOf(ch));
				}
				setUpdatedParameter(vname, val, hardwareConfig);
			}
		}
		else
		{
			// The virtual parameter is read and copied to the physical
			// backup parameter, once per physical channel.
			backedUpChannels = new HashSet();
			for(int i = 1; i <= _nVChannels; ++i)
			{
				// Example in normal mode: VCh1 and VCh4 both on physical 1. The backup gets VCh1's
				// value, and VCh4 only rewrites its own key.
				vname = ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + i);
				val = hardwareConfig.getValue(vname, defVal);
				int ch = _chMapper.getPhysicalChannel(i);
				if(!backedUpChannels.contains(Integer.valueOf(ch)))
				{
					setUpdatedParameter(virtNameToPhysName(vname), val, hardwareConfig);
					backedUpChannels.add(Integer.valueOf(ch));
				}
				setUpdatedParameter(vname, val, hardwareConfig);
			}
		}
	}

	/**
	 * Applies easyModeParameter to each sensor field and saves hardware.cfg with one deferred
	 * write. If the file cannot be read, nothing changes.
	 */
	private void parseEasyModeParams()
	{
		_easyMode = getSMARTSConfig().getBoolean("EasyMode", false);

		ConfigFile hardwareConfig = new ConfigFile("." + Misc.FILESEP + "config" +
                                Misc.FILESEP + "hardware.cfg");

		try
		{
			hardwareConfig.read();
		}
		catch(IOException e)
		{
			UserMsg.error("Easy mode info read: " + e.toString());
			return;
		}

		// Deferred write collects all the updates below into the single write at the end.
		hardwareConfig.setDeferredWrite(true);

		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Sensitivity", "1.25");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.FullScale", "2.5");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.SensorType", "32");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.SensorSN", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.NaturalFreq", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Damping", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Gain", "1");
 		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiGain", "1");
  		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiRange", "1");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiCalCoil", "0.05");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Altitude", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Azimuth", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetNorth", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetEast", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetUp", "0");
		// The default full-scale count is 8388608, which is 2 to the 23rd power.
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.FullScaleADCCounts", "8388608");

		try
		{
			hardwareConfig.write();
		}
		catch(IOException e)
		{
			UserMsg.error("Easy mode info write: " + e.toString());
		}
	}

	/**
	 * Reads VCh1, VCh2 and so on until the first missing key. Each value is "ch<physical>" and a
	 * rate, separated by commas, spaces or @. Example: "ch5,100" maps that virtual channel to
	 * physical 5 at 100 sps, on board (5-1)/4 = 1. It also tracks the highest and lowest rates.
	 */
	private void parseChannelMapping()
	{
		String s;
		Parameters p = getConfig();
		// Indexed directly by the 1-based physical number and used only in SRT mode.
		boolean channelAlreadyUsed[] = new boolean[144];

		for(int i = 0; i < 144; ++i)
		{
			channelAlreadyUsed[i] = false;
		}
		_highestSPS = 1;
		_highSPSChannel = 1;
		// Starts above any listed rate so the first mapped channel sets the lowest rate.
		_lowestSPS = 30000;
		_lowSPSChannel = 1;

		boolean disabled = false;
		boolean disabledNotAtTheEnd = false;

		for(int i = 1; i <= 144; ++i)
		{
			s = p.getValue("VCh" + i);
			if(s == null)
				break;
			// A disabled entry counts as offline and is skipped. The loop continues, so later
			// entries are still read.
			if(s.equals("disabled"))
			{
				RuntimeParams.incIntParam("NOfflineChannels", 1);
				disabled = true;

				continue;
			}

			StringTokenizer tk = new StringTokenizer(s, ", @");

			// Anything but two tokens is logged and neither counted nor mapped.
			if(tk.countTokens() != 2)
				UserMsg.error(getName() + ": Config error for VCh" + i);
			else
			{
				String su = tk.nextToken();
				// substring(2) drops the "ch" prefix before the number is parsed.
				int pch = Misc.atoi(su.substring(2));
				int sps = Misc.atoi(tk.nextToken());

				if(sps > _highestSPS)
				{
					_highestSPS = sps;
					_highSPSChannel = i;
				}
				if(sps < _lowestSPS)
				{
					_lowestSPS = sps;
					_lowSPSChannel = i;
				}

				int boardID = (pch - 1) / 4;
				// A physical channel on a board that is not present is skipped and counted as
				// offline.
				if(boardID >= _nBFBoards)
				{
					UserMsg.error(getName() +
								  ": Ignoring physical Ch" + pch +
								  "! No BF" + boardID + " detected.");
					RuntimeParams.incIntParam("NOfflineChannels", 1);
					disabled = true;
					continue;
				}

				// If SRT data are available then the number of active samples
				// per second is fixed and defines the maximum data rate. Any
				// further mapping of the same physical channel will be
				// ignored.
				if(_srtDataRate > 0)
				{
					if(channelAlreadyUsed[pch])
					{
						RuntimeParams.incIntParam("NOfflineChannels", 1);
						disabled = true;
						continue;
					}
					sps = _srtDataRate;
					channelAlreadyUsed[pch] = true;
				}

				// The rule label joins the key name and the raw config text.
				_chMapper.addRule(pch, sps, i, "VCh"+i+s);

				// Publishes the rate of each accepted virtual channel under the literal station
				// "dig1".
				String ch = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", "dig1"),
				               "ch", "" + i);
				RuntimeParams.getParams().setValue(ch, "" + sps);

				// Set when an accepted channel follows a disabled or skipped one. That layout is
				// only reported, not rejected.
				if(disabled != false)
					disabledNotAtTheEnd = true;

				++_nVChannels;
			}
		}
		if(_nVChannels < 1)
			UserMsg.error(getName() + ": Missing virtual channel mapping.");
		if(disabledNotAtTheEnd != false)
			UserMsg.error(getName() + ": Disabled virtual channels ONLY ALLOWED at end of list");
	}

		/**
		 * Holds one filter's taps from the coefficient file. The offset is the total coefficient
		 * count when the INDEX line was read, so it points into the combined array sent with cfd.
		 * setTaps must run before set, since it creates _vals.
		 */
		private class CoeffArray {
			int _index;
			int _toffset;
			int _taps;
			int _vals[];
			CoeffArray(int i, int o) 
				{ _index=i; _toffset=o; }
			void setTaps(int t) 
				{ _taps=t; _vals=new int[t]; }
			void set(int pos, int val)
				{ _vals[pos]=val; }
			int get(int pos)
				{ return _vals[pos]; }
			int taps()
				{ return _taps; }
			int index()
				{ return _index; }
			int offset()
				{ return _toffset; }
		}

	/** parse the sensor grouping information */
	private void parseSensorGrouping() {
		String sf = "false";
		String lcsf ="false";
		String mcsf = "false";
		Parameters config = getConfig();
		int b, c;

		// Walks boards until the first missing GrpN key. For each board, the first mapped virtual
		// channel gives ratio = FullScale / Sensitivity. pgagain is ratio/4, and gshift counts
		// doublings until the rounded ratio reaches 4. Example: 2.5/1.25 = 2 gives pgagain 0.5 and
		// gshift 1. A board with no mapped channel keeps 1.0 and 0.
		for (b=0; b<_nBFBoards; b++) {
			String grp = config.getValue( "Grp"+(b+1) );
			if (grp == null)
				break;
			// Find the first 'in use' channel of this board to get the scale
			double pgagain = 1.0;
			int gshift = 0;
			for (c=1; c<=_nVChannels; c++) {
				int bf = _chMapper.getPhysicalChannel(c);
				// Board b holds physical channels b*4+1 to b*4+4, for example 5 to 8 for board 1.
				if (bf > 0 && bf>(b*4) && bf<=((b+1)*4)) {
					String fkey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.FullScale", "sta", _digitizerId ), "ch", ""+c);
					double mvfull = getHardwareConfig().getDouble( fkey, 2.5 );
					fkey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.Sensitivity", "sta", _digitizerId ), "ch", ""+c);
					double sensis = getHardwareConfig().getDouble( fkey, 1.25 );
					double ratio = ((double) mvfull) / sensis;
					pgagain = ratio / 4.0;
					gshift = 0;
					while ( ((int) (ratio+0.5)) < 4 ) {
						ratio = ratio * 2;
						gshift ++;
					}
					break;	// Only the first channel found on this board is used
				}
			}
			// The script text comes from the GrpN value. The scaling values go along with it.
			_sensorScript[b] = new RockSensorScript(grp, pgagain, gshift, b);
			if (_sensorScript[b].errors() != 0) {
				for (int e=0; e<_sensorScript[b].errors(); e++)
					UserMsg.error(getName()+": "+_sensorScript[b].error(e));
			}
			// Scripts 0 to 7 are expected. A null script is logged for each board but does not
			// stop parsing.
			for (int s=0; s<8; s++) {
				if ( _sensorScript[b].script(s) == null ) {
					UserMsg.error(getName()
						+": Sensor script "+_sensorScript[b].scriptName(s)+" for board "+(b+1)+" is missing or invalid");
				}
			}
			// Any non-empty script 3, 4 or 5 marks the sensor as having seismometer functions
			if ( !scriptEmptyCheck(3, b) 
				|| !scriptEmptyCheck(4, b) 
					|| !scriptEmptyCheck(5, b) ) {
				// SeismometerFunctions is set if any board has script 3, 4 or 5. Lock functions
				// are set for scripts 3 or 4, and mass-centre functions for script 5.
				sf = "true";
				if ( !scriptEmptyCheck(3, b) 
					|| !scriptEmptyCheck(4, b) )
					lcsf = "true";
				if ( !scriptEmptyCheck(5, b) )
					mcsf = "true";
			}
		}
		// Publish the results in the RuntimeParams
		RuntimeParams.getParams().setValue("SeismometerFunctions", sf );
		RuntimeParams.getParams().setValue("SeismometerLockFunctions", lcsf );
		RuntimeParams.getParams().setValue("SeismometerMassCtrFunctions", mcsf );
	}
		
	/** This helper method determines whether a particular script's contents are empty */
	private boolean scriptEmptyCheck(int funcId, int b) {
		// Null and empty both count as empty. The caller must make sure _sensorScript[b] is not
		// null.
		String script = _sensorScript[b].script(funcId);
		if ( script == null || script.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null. The class sends and receives through _ioManifold.
	 */
	protected DataConnection[] getDataConnection() throws Exception {		
		return null;
	}

	/** This method loads the params lists into local variables and loads the ROCK */
	private void sendBFStartupCmds() {
		int c;
		int bf;
		boolean fsdiffer;
		String lastfs;
		String lastvtd;

		// Runs the board startup in this order: time source and time, rates and full-scale tables,
		// the sensor power wait, the DFS mode, the filter coefficients and group delays, per-board
		// sps and VTD commands with script 0, the board layout check, then pga and run. While
		// _avoidDFSReload is true, the DSP commands are skipped but the tables and script 0 still
		// happen.
		if (_avoidDFSReload) {
			UserMsg.info("DSP reconfiguration avoided by BDC recovery");
		} else {
			UserMsg.info("DSPs will be reconfigured");
		}

		// Set up the GPS option board and the DSP time source
		if (!_avoidDFSReload) {
			// Sources 1, 2 and 5 leave the GPS option board in mode 0. 3 and 4 pass their own mode
			// to gpsoptmode.
			switch (_timeSource) {
				case 1:
				case 2:
				case 5:
					setGPSOptMode(0);
					break;
				case 3:
					setGPSOptMode(3);
					break;
				case 4:
					setGPSOptMode(4);
					break;
				default:
					break;
			}
			// Only board 0 gets the time source command. Sources 3 and 4 both select DSP source 3.
			switch (_timeSource) {
				case 1:
				case 2:
				case 5:
					sendDSPCmd("tim,src,"+_timeSource+",0", 0);
					break;
				case 3:
				case 4:
					sendDSPCmd("tim,src,3,0", 0);
					break;
				default:
					break;
			}
			// Board time is set to the current epoch seconds on every board (-1).
			sendDSPCmd("tim,set,"+(System.currentTimeMillis()/1000L), -1);
		}

		StringBuffer[] spsbuf = new StringBuffer[_nBFBoards];
		_vtdBaseCmd = new String[_nBFBoards];	// VTD command per board, built from the full scale codes
		_ipbPerBF = new int[_nBFBoards];		// Bit mask of the channels per board
		int bc[] = new int[_nBFBoards];		// Count of channels used in each BF

		// Build a set of strings, one for each board, holding its channel,rate pairs
		for (bf=0; bf<_nBFBoards; bf++) {
			spsbuf[bf] = null;
			_vtdBaseCmd[bf] = null;
			_ipbPerBF[bf] = 0x0;
			bc[bf] = 0;
		}
		// Builds ",position,rate" pairs per board and counts them. Example: virtual channels on
		// physical 5 at 100 sps and physical 6 at 20 sps give board 1 the text ",0,100,1,20" and a
		// count of 2.
		for (int g=1; g<=_nVChannels; g++) {
			int chan = _chMapper.getPhysicalChannel(g);
			if (chan != -1) {
				bf = (chan-1)/4;
				int rate = _chMapper.getSPS(g);
				bc[bf] ++;   // count channels for this board
				if (spsbuf[bf] == null)
					spsbuf[bf] = new StringBuffer();
				StringBuffer sps = spsbuf[bf];
				chan = ((chan-1) % 4);
				sps.append(',');
				sps.append( chan );
				sps.append(',');
				sps.append( rate );
				spsbuf[bf] = sps;
			}
		}

		// Get the full scale for each channel, and determine the proper VTD cmd to send
		// A differing full scale config across the board is NOT a legitimate situation
		for (bf=0; bf<_nBFBoards; bf++) {
			// Looks up the full scale of each of a board's four positions. Only positions 0 to 2
			// take part in the mismatch check, because the fourth position breaks out before it.
			fsdiffer = false;
			lastfs = null;
			lastvtd = "vtd";
			for (int p=0; p<4; p++) {
				int fscode = 0;
				String fsval = "2.5";
				String fskey = null;
				for (c=1; c<=_nVChannels; c++) {
					int chan = _chMapper.getPhysicalChannel(c);
					if (chan>0 && chan == (bf*4)+p+1) {
						fskey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.FullScale", "sta", _digitizerId ), "ch", ""+c);
						// A missing key gives null, which maps to code 0 below.
						fsval = getHardwareConfig().getValue( fskey );
						if (!(p<3)) break;
						if (lastfs == null)	// This is the first channel we've processed, set lastfs
							lastfs = fsval;
						else {				// Ok perform the check for data mismatching
							if (!lastfs.equalsIgnoreCase(fsval)) {
								fsdiffer = true;
							}
						}
						break;
					}
				}
				// No virtual channel maps to this position, so it keeps the 2.5 default.
				if (fskey == null)
					UserMsg.warning( getName()+": Physical channel "+((bf*4)+p+1) +" is not used" );
				_ipbPerBF[bf] |= (0x1<<p);		// Mark this channel in the board's mask
				// Text containing "2.5" gives 0, "5.0" gives 1 and "20.0" gives 2. Anything else
				// gives 0. Example: three positions at 2.5 and the fourth at 20.0 give
				// "vtd,0,0,0,2".
				if (fsval == null || fsval.indexOf("2.5") >= 0)
					fscode = 0;
				else if (fsval.indexOf("5.0") >= 0)
					fscode = 1;
				else if (fsval.indexOf("20.0") >= 0)
					fscode = 2;
				String temp = lastvtd+",";
				lastvtd = temp + fscode;
			}
			_vtdBaseCmd[bf] = lastvtd;

				// A mismatch is only logged. The command still uses each position's own code.
				if (fsdiffer) {
					StringBuffer sb = new StringBuffer("*** Full Scale for physical Ch");
					sb.append( bf*4+1 ).append( "-Ch" ).append( bf*4+3 ).append( " do NOT match!" );
					UserMsg.error( getName()+": "+sb.toString() );
				}
		}


		// Delay after each VTD command
		int vtdDelay1 = 2;
		long chkmillis;

		// Before any processing is done wait for the sensor power status
		if ( !getConfig().getBoolean( "NoPSU", false) ) {
			chkmillis = -1;
			int ps = -1;
			for (;;) {
				if ( _psWorker.getPSParams() != null )
					ps = _psWorker.getPSParams().getInt("SensorPwr", -1);
				if ( ps >= 0 ) {
					if (ps == 0) {
						UserMsg.log( getName()+": Turning off sensor power." );
						for (bf=0; bf<_nBFBoards; bf++) {
							if (!_avoidDFSReload && spsbuf[bf] != null) {
								if (!sendVTDCmdWaitForAck(_vtdBaseCmd[bf]+",0", bf, 30000, 10))
									UserMsg.error( getName()+": BF"+bf+"; Timeout sending VTD,x,x,x,x,0 command" );
							}
						}

						vtdDelay1 = 1000;		// Longer delay after the sensor power was cycled

						UserMsg.log( getName()+": Turning on sensor power." );
						_sensorPower = 1;
						Misc.sleep(2000);
					}
					break;
				} else {
					if (chkmillis < System.currentTimeMillis()) {
						UserMsg.log( getName()+": Waiting sensor power status." );
						chkmillis = System.currentTimeMillis()+10000;
					}
					Misc.sleep(1000);
				}
			}
		}
		
		if (!_avoidDFSReload) {
			sendDSPCmd("dfs,"+_dfsDataRate+","+_dfsMode, 0);
		}

		// The next block of code sends filter information to the DSPs
		String line;
		// The file has ";" comment lines, INDEX= and TAPS= headers, a "static fract32" line that
		// starts the integer taps, "}" ending each filter, and SPS= headers with GDAC= and GDC=
		// group delay lines.
		Vector coeffs = new Vector();
		CoeffArray cca = null;
		int tcoeff = 0;				// Total coeff
		int ft = 0;					// Filter type for the current sps
		int ratecode = 0;			// Index of the current sps in _rates
		int systap = 0;
		boolean building = false;	// This bool determines if coeff are being built (data between the brackets)
		StringBuffer grline = new StringBuffer();
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader("rockFIRCoefficients.txt"));
			for (;;) {
				if ( (line=fileReader.readLine()) == null )
					break;
				if (line.startsWith(";") || line.length() < 1) continue;
				if (line.startsWith("INDEX=")) {
					// The offset is the number of coefficients read so far, so each filter knows
					// where it starts in the combined array.
					cca = new CoeffArray( Misc.atoi(line.substring(6)), tcoeff );
					continue;
				}
				if (line.startsWith("TAPS=")) {
					cca.setTaps( Misc.atoi(line.substring(5)) );
					continue;
				}
				if (line.startsWith("static fract32")) {
					building = true;
					systap = 0;
					continue;
				}
				if (line.startsWith("}")) {
					coeffs.add(cca);
					building = false;
					continue;
				}
				if (building) {
					cca.set(systap++, Misc.atoi(line));
					tcoeff++;		// The total coeff, for ALL filters
					continue;
				}
				// These are the headers for each filter: SPS=, GDC=, GDAC=
				if (line.startsWith("SPS=")) {
					// Send all of the coeff collected so far
					if (coeffs != null) {
						if (!_avoidDFSReload) {
							sendDSPCmd("csz," + tcoeff, -1);
						}
						// Send the coeff array in blocks of up to 125 values
						int selcoeff=0, selcp=0;
						StringBuffer cfd = null;
						for (int q = 0; q < coeffs.size(); q++) {
							cca = (CoeffArray) coeffs.get(q);
							for (int z = 0; z < cca.taps(); z++) {
								if (selcp == 0) {
									cfd = new StringBuffer();
									cfd.append("cfd,");
									cfd.append(selcoeff);
								}
								cfd.append(",");
								cfd.append(cca.get(z));
								selcp++;
								selcoeff++;
								if (selcp >= 125) {
									if (!_avoidDFSReload) {
										sendDSPCmd(cfd.toString(), -1);
									}
									selcp = 0;
								}
							}
						}
						if (selcp > 0) {
							if (!_avoidDFSReload) {
								sendDSPCmd(cfd.toString(), -1);
							}
						}

						// One cof command per filter, in file order, with index, taps and offset.
						while (coeffs.size() > 0) {
							cca = (CoeffArray) coeffs.get(0);
							StringBuffer ccc = new StringBuffer();
							ccc.append("cof,");
							ccc.append(cca.index());
							ccc.append(",");
							ccc.append(cca.taps());
							ccc.append(",");
							ccc.append(cca.offset());

							if (!_avoidDFSReload) {
								sendDSPCmd(ccc.toString(), -1);
							}
							coeffs.remove(0);
						}
						coeffs = null;
					}

					// Look up the rate index and the filter type for this sps
					int gft = Misc.atoi(line.substring(4));
					for (int g=0; g<_rates.length; g++) {
						if (gft == _rates[g]) {
							ratecode = g;
							break;
						}
					}
					// FilterType 0 (acausal) uses GDAC lines and 1 (causal) uses GDC lines. The
					// other kind is ignored.
					ft = RuntimeParams.getParams().getInt("FilterType"+gft, 0);
					grline = new StringBuffer();
					grline.append( "gdt," + ratecode +"," );
				}
				if (ft == 0 && line.startsWith("GDAC=")) {
					String macggdelay = line.substring(5);
					StringTokenizer st = new StringTokenizer( macggdelay, "," );
					if (st.countTokens() == 3) {
						String s1 = st.nextToken();
						String s2 = st.nextToken();
						String s3 = st.nextToken();
						grline.append(s1+","+s2+","+s3);
						// Delay in ms = second field × 1000 + third field ÷ 1,000,000. Example:
						// "x,4,733000000" gives 4733. The value is stored locally and
						// "gdt,<code>,x,4,733000000" is sent.
						int gd = (Misc.atoi( s2 )*1000) + ((int) (Misc.atol( s3 ) / (long)1000000));
						_groupDelayValue[ratecode] = gd;
						if (!_avoidDFSReload) {
							sendDSPCmd(grline.toString(), -1);
						}
					}
				}
				if (ft == 1 && line.startsWith("GDC=")) {
					String macggdelay = line.substring(4);
					StringTokenizer st = new StringTokenizer( macggdelay, "," );
					if (st.countTokens() == 3) {
						String s1 = st.nextToken();
						String s2 = st.nextToken();
						String s3 = st.nextToken();
						grline.append(s1+","+s2+","+s3);
						int gd = (Misc.atoi( s2 )*1000) + ((int) (Misc.atol( s3 ) / (long)1000000));
						_groupDelayValue[ratecode] = gd;
						if (!_avoidDFSReload) {
							sendDSPCmd(grline.toString(), -1);
						}
					}
				}
			}
		} catch (IOException ioe) { 
			UserMsg.error( getName()+": Processing FIR filters: "+ioe.toString() );
		} finally {
			if (fileReader != null) {
				try { fileReader.close(); } catch (IOException cioe) {}
			}
		}


		// With NTP time, waits an extra 4 s per board before the per-board commands.
		if (_timeSource == 5) {
			Misc.sleep(_nBFBoards*4000);
		}

		// Send the channel/rate mapping to each individual DSP board
		String slcoch = "";
		// Boards with channels get "sps,<count>,pairs..." and VTD ",1" with an ack wait, and are
		// marked "1". Other boards get "sps,0" and are marked "0". Example with three boards and
		// channels on boards 0 and 2: "101".
		for ( bf=0; bf<_nBFBoards; bf++) {
			StringBuffer sps = spsbuf[bf];
			if (sps != null) {
				sps.insert(0, "sps,"+bc[bf]);		// Number of channels first on this line, then channel,rate pairs

				if (!_avoidDFSReload) {
					sendDSPCmd(sps.toString(), bf);
				}

				if (_timeSource == 5) {
					Misc.sleep(2000);
				}

				if (!_avoidDFSReload) {
					if (!sendVTDCmdWaitForAck(_vtdBaseCmd[bf]+",1", bf, 30000, 10))
						UserMsg.error( getName()+": BF"+bf+"; Timeout sending VTD,x,x,x,x,1 command " );
				}
				Misc.sleep( vtdDelay1 );
	
				slcoch = slcoch + "1";
			} else {
				if (!_avoidDFSReload) {
					sendDSPCmd("sps,0", bf);
				}

				slcoch = slcoch + "0";
			}
			// Run sensor script 0 on this board
			doSensorScript( 0, bf );
		}


		// A change in the number of physical channels or used boards forces a restart
		String cof = getPersistentConfig().getValue("LastChanOrgInfo");
		String cnf = getConfig().getValue( "NPhysicalChannels" )+"|"+slcoch;
		if ( cof != null ) {
			if (!cof.equalsIgnoreCase(cnf)) {
				saveBoardInfo( cnf );
				UserMsg.log( getName()+": Number physical channels or DSP boards used has changed, forcing restart" );
				SWWatchdog.addZone( new WatchdogZone("RockFrontEnd_NPhys_Restart", 1) );
				Misc.sleep(20000);
			}
		} else saveBoardInfo( cnf );	// No channel info was saved

		// pga and run are the last commands sent to all boards.
		if (!_avoidDFSReload) {
			sendDSPCmd( "pga,"+_pgaAutoZero+","+_pgaGain, -1);
			sendDSPCmd("run", -1);
		}
	}
	
	/** Stores the channel organisation info in the persistent config */
	void saveBoardInfo(String toSave) {
		// Saved in the persistent config so the next start can compare.
		SMARTSModule.getPersistentConfig().setValue( "LastChanOrgInfo", toSave );
	}

	/** Sends a call to set the GPS optional board internal mode.
	 * @param mode	See the commands type numbers in the gpsoptmode command
	 * @return false if there was any problems
	 */	
	boolean setGPSOptMode(int mode) {
		// Returns true only when the exit code is 0. A failure in mode 0 is not reported, and
		// exceptions are logged.
		try {
			int sc = SystemCall.run("gpsoptmode "+mode, true);
			if (sc == 0) {
				return true;
			} else if (mode != 0) {
				UserMsg.error( getName()+": Unable to configure the GPS option board." );
			}

		} catch (Exception exc) { 
			UserMsg.error( getName()+": Failed system call, "+exc.toString() );
		}
		return false;
	}

	/** Sends the given sensor script of a board to that board's DSP.
	 * @return Returns false if undefined or empty scripts encountered
	 */
	protected boolean doSensorScript(int scriptNo, int board) {
		// A board without a script set returns true without sending anything. A missing or empty
		// script returns false with an error or warning, and otherwise "scr,<script>" goes to that
		// board only.
		if ( _sensorScript[board] != null ) {
			if ( _sensorScript[board].script(scriptNo) == null ) {
				UserMsg.error( getName()+": Sensor script " + _sensorScript[board].scriptName(scriptNo)
					+ " for board " + (board+1) + " is missing or invalid" );
				return false;
			} else if ( _sensorScript[board].script(scriptNo).length() == 0 ) {
				UserMsg.warning( getName()+": Sensor script " + _sensorScript[board].scriptName(scriptNo)
					+ " for board " + (board+1) + " is empty" );
				return false;
			}
			sendDSPCmd( "scr"+","+_sensorScript[board].script(scriptNo)
				, board );
		}
		return true;
	}


    //++++++++++++++++++++++++++++++++++++++++++
    //
    protected void digitizerRxLoop() throws Exception {
    //
    //----------------------------------------*/
    //
    //
    //Called to manage sending data to and receiving data from the digitizer module.
    //
    //
        try {
        	// Debug mask 16 makes the manifold discard data. Mask 32 turns on manifold and data
        	// packet debugging.
        	if (isDebugMask(16)){
        		_ioManifold.setDiscardData(true);
        	}
        	if (isDebugMask(32)){
        		_ioManifold.setDebug(true);
                RockDPktType_Data.setDebug(true);
        	}
            RockDPktType_Data.setENOBS(_enobs);

            // A boot image load is checked first. When it starts, psocapp.current is deleted, so
            // any psocapp.new will later differ and load too. Otherwise the application image is
            // checked.
            if (!checkOnPSOCLoad("psocboot", 1)){
                checkOnPSOCLoad("psocapp",0);
            }
            else new File("psocapp.current").delete();

            // While a PSOC load worker runs, the boards are not started. That worker ends with a
            // reboot.
            if (!isQuit() && !isShutdownPending() && _psocLoadWorker==null){
            	// Flush out stale packets from _ioManifold if the board needs to be reset.

            	if (!_avoidDFSReload){
                	// Sends clr, then for up to 30 s clears the receive queue whenever it holds
                	// packets. The flush ends early after more than 5 empty seconds in a row.
                	int noDataCnt = 0;					// Number of wait cycles with no data in a row.

                	sendDSPCmd("clr", -1);
                	UserMsg.log(getName() + ": Flushing old data.");

                	for (int k=0; k<30; k++){			// Wait for up to 30 sec.
                		Misc.sleep(1000);

                		if (_ioManifold.getRxQueueSize() > 0){
                			// Examine the next packet and throw away the queued packets.
                			RockDSPPacket pkt;

                			// Only the first waiting packet is decoded, and only for debug output.
                			// clearRxQueue then drops the rest.
                			if ((pkt = _ioManifold.getNextDSPPkt()) != null){
                				if (isDebugMask(2)){
		                   			switch(pkt.getTypeCode()){
										case 1: {
											RockDPktType_Msg m = new RockDPktType_Msg(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; Msg: " + m.getMessage());
											break;
										}

										case 4: {
											RockDPktType_Ack m = new RockDPktType_Ack(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; ACK: " + m.getMessage());
											break;
										}

										case 6: {
											RockDPktType_Msg m = new RockDPktType_Msg(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; Cons: " + m.getMessage());
											break;
										}

										default:
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; PktType: " + pkt.getTypeCode());
											break;
		                   			}
								}
	                   			_ioManifold.clearRxQueue();
	                   			noDataCnt = 0;
	                		}
                		}
                		else if (++noDataCnt > 5) break;		// No data to flush after 5 times.
                	}

                	// noDataCnt of 5 or less means the 30-second limit ended the flush while data
                	// was still arriving.
                	if (noDataCnt <= 5) UserMsg.warning(getName() + ": Failed flushing old data");
            	}

				// Start up worker process to get digitizer running.
            	_startupWorker.setName(getName());
            	// Startup runs on StartupWorker, so this thread can go on to the loop below and
            	// deliver the acks it waits for.
            	_startupWorker.start();
            }

			// Each pass waits up to 2 s for data, then drains every waiting packet.
			while (!isQuit() && !isShutdownPending()){
				//Read and process any packets that have come in since we last did this...
				_ioManifold.waitForData(2000);		// Sleep until next packet arrives or 2 seconds elapses.

	            // Tell the world when DPktData packets last arrived.
	            if (_timeOfLastDataArrival != 0L){
	            	// Age in ms of the newest data packet, never negative.
	            	RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTimeSinceDataArrival", "sta", _digitizerId), "" + Math.max(System.currentTimeMillis() - _timeOfLastDataArrival,0L));
	            }

	            RockDSPPacket pkt;
	            while ((pkt = _ioManifold.getNextDSPPkt()) != null){
	            	int typeCode = pkt.getTypeCode();

	    			// Type 1 is logged, 2 is data for the base queue, 3 is SOH, 4 is an ack, 6 is
	    			// console text and 7 is a status report. Anything else is a warning.
	    			switch(typeCode){
	    				case 1: {
	    					RockDPktType_Msg m = new RockDPktType_Msg(pkt);

                            UserMsg.log(getName() + ": BF" + pkt.getBFBoard() + "; " + m.getMessage());
                            if (isDebugMask(2)){
	                            UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + m.getMessage());
                            }
                            break;
	    				}

	    				case 2:
	    					incomingQueuePut(pkt);			// Let the base class deal with it.
	    					_timeOfLastDataArrival = System.currentTimeMillis();
                            break;

	    				case 3:
							// Collect DSP status updates.
							synchronized (_sohSync){
								// SOH handling runs under _sohSync so the publishers see a
								// consistent packet and summary.
								int brdNo = pkt.getBFBoard();

								// Store in the _sohPkts array so that all can be summarized together.
								_sohPkts[pkt.getBFBoard()] = new RockDPktType_Soh(pkt);

								if (isDebugMask(512)){
									UserMsg.info("BF" + brdNo + " time quality: " + _sohPkts[brdNo].getTimeQual());
								}

								// Examine the timing bus data for changes.  Determine whether there's an error.
								if (brdNo > 0){
									if (_sohPkts[brdNo].getTimeQual() == _irigLastValues[brdNo]){
										_irigErrorTimers[brdNo]--;			// Bus didn't update since last pkt.
										if (_irigErrorTimers[brdNo] <= 0){
											// This board appears to have a timing bus error.
											_bfIRIGErrorMask = _bfIRIGErrorMask | (1 << brdNo);		// Set this BF number in the error mask.
											_irigErrorTimers[brdNo] = 360;
										}
									}
									else {
										// Bus is being updated.  Assume it is alright, for now.
										_irigLastValues[brdNo] = _sohPkts[brdNo].getTimeQual();
										_bfIRIGErrorMask = _bfIRIGErrorMask & ~(1 << brdNo);	// Clear this BF number in the error mask.
										_irigErrorTimers[brdNo] = 6;		// Six unchanged SOH packets before deciding it is broken.
									}
								}

								// Process a couple of little things for board 0.
								if (brdNo == 0){
									// Reports when the error mask changed or an hour has passed,
									// listing the boards from 1 upward.
									if (_bfIRIGErrorMask != 0 && (_bfIRIGErrorMask != _bfIRIGLastErrorMask || System.currentTimeMillis() > _irigNextMessageTime)){
										String bfs = "";

										for (int i=1; i<_nBFBoards; i++){
											if ((_bfIRIGErrorMask & (1<<i)) != 0){
												if (bfs.length() > 0){
													bfs += ", ";
												}
												bfs += "BF" + i;
											}
										}

										UserMsg.error("Timing bus failure: " + bfs);
										_bfIRIGLastErrorMask = _bfIRIGErrorMask;
										_irigNextMessageTime = System.currentTimeMillis() + 3600000;	// One hour later...
									}

									// Copy certain SOH items to runtime params for easier access by the status ticker.
									_timeQuality = getSystemTimeQual();

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", _digitizerId), "" + _timeQuality);

									// Unknown codes decode to -1, which picks timingType[0],
									// "OTHER".
									int decodedTimeSrc = decodeTimeSource(_sohPkts[0].getTimeSrc());
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockSource", "sta", _digitizerId), "" + decodedTimeSrc);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", _digitizerId), "" + timingType[decodedTimeSrc+1]);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSStatus", "sta", _digitizerId), Misc.toHex(_sohPkts[0].getTimeStatus(), 2));

									// Each change in the last-lock time restarts the lock-changed
									// timer.
									long lastTimeLockMs = _sohPkts[0].getLastTimeLockSec(0) * 1000L;		// ms since E'70.

									if (lastTimeLockMs != _lastTimeLock){
										_timeLockLastChange = System.currentTimeMillis();
										_lastTimeLock = lastTimeLockMs;
									}

									if (_timeLockLastChange != 0){
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockChanged", "sta", _digitizerId), "" + Math.max(System.currentTimeMillis() - _timeLockLastChange,0L));
									}

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId), "" + lastTimeLockMs);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock2", "sta", _digitizerId), "" + (_sohPkts[0].getLastTimeLockSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSTurnOn", "sta", _digitizerId), "" + (_sohPkts[0].getLastPowerUpSec(0)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSTurnOn2", "sta", _digitizerId), "" + (_sohPkts[0].getLastPowerUpSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSUpdate", "sta", _digitizerId), "" + (_sohPkts[0].getLastRTCUpdateSec(0)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSUpdate2", "sta", _digitizerId), "" + (_sohPkts[0].getLastRTCUpdateSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSUpdateCount", "sta", _digitizerId), "" + _sohPkts[0].getTimeUpdateCount());

									// Position is published only for time sources 2, 3 and 4.
									if (_timeSource == 2 ||
										_timeSource == 3 ||
										_timeSource == 4){
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", _digitizerId), "" + _sohPkts[0].getLatitude());
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", _digitizerId), "" + _sohPkts[0].getLongitude());
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", _digitizerId), "" + _sohPkts[0].getAltitude());
									}

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTcxoDAC", "sta", _digitizerId), "" + _sohPkts[0].getTcxoDac());

									// Diff in sec.
									_sohTimeDelta = _sohPkts[0].getTimeSec() - (int)(System.currentTimeMillis()/(1000));

									// Local disk usage for the data directory.
									DecimalFormat df = new DecimalFormat();

									df.setMinimumFractionDigits(1);
									df.setMaximumFractionDigits(1);

									String path = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));

									if (!path.endsWith(File.separator)){
										path = path + File.separator;
									}

									// Percent used = 100 × (total − available) / total. Example:
									// 1,000,000 KB total with 250,000 KB free gives 75.
									long totalKB = JSupport.getDiskKBTotal(path);
									_percentUsed = (100*(totalKB - (long)JSupport.getDiskKBAvailable(path)))/totalKB;
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", _digitizerId), "" + _percentUsed);

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", _digitizerId), "" + (JSupport.getDiskKBAvailable(path) * 1024));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveBBytesFree", "sta", _digitizerId), "" + (-1));		// Not used.

									_loadAverage = 0;

									// The load text times 100. Example: "0.42" becomes 42. A null
									// reading leaves 0.
									String loadStr = JSupport.getCPULoad();

									if (loadStr != null){
										double load = Misc.atod(loadStr);
										_loadAverage = (long)(load * 100);
									}
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLoadAverage", "sta", _digitizerId), "" + _loadAverage);

									// Used heap in KB.
									_memUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalMemoryUsed", "sta", _digitizerId), "" + _memUsed);

									// Collect GPS device messages.
									Vector gpsMsgs = new Vector();
									// Also stores the antenna, almanac and status parameters, so
									// it runs on every board-0 SOH even when nothing is shown.
									gpsDeviceMsgs(gpsMsgs);

									if (_timingStatusFromSOH){
										for (int i=0; i<gpsMsgs.size(); i++){
											displayToConsole("BF0; " + (String)gpsMsgs.get(i));
										}
									}

									// Send any pending SNR info to the console and process internally.
									int nSats = _sohPkts[0].getGpsSatInView();
									int nSNRs = _sohPkts[0].getGpsSatSNRCount();

									if (_snrFromSOH){
										if (nSats > 0){
											displayToConsole("BF0; " + "Satellites in view: " + nSats);
										}

										for (int i=0; i<nSNRs; i++){
											String msg = "SV  " + _sohPkts[0].getGpsSatNum(i);

											// Pads "SV  <num>" to 8 characters before the SNR.
											// Example: "SV  12" becomes "SV  12  " followed by the
											// value.
											while (msg.length() < 8){
												msg += " ";
											}

											msg += Misc.places(_sohPkts[0].getGpsSatSNR(i), 2);

											// Print it for the history.
											displayToConsole("BF0; " + msg);
										}
									}

									// Update the runtime params so the current values can be viewed by the operator (and the ticker).
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesInView", "sta", _digitizerId), "" + nSats);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesReporting", "sta", _digitizerId), "" + nSNRs);

									for (int i=0; i<nSNRs; i++){
										// The index is appended to the key, for example
										// LocalGPSSatelliteSNR0.
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteNumber", "sta", _digitizerId) + i, "" + _sohPkts[0].getGpsSatNum(i));
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteSNR", "sta", _digitizerId) + i, "" + Misc.places(_sohPkts[0].getGpsSatSNR(i), 2));
									}
								}

								if (isDebugMask(64)){
									UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; SOH flags: " + Misc.toHex(_sohPkts[brdNo].getBFStatus(), 8));
								}
							}
	    					break;

	    				case 4:
                            if (isDebugMask(2)){
								// Debug only: the second comma field is parsed as the ack status.
								String msg = new RockDPktType_Ack(pkt).getMessage();
								StringTokenizer st = new StringTokenizer(msg, ",");
								int ackStatus = 0;

								if (st.countTokens() >= 2){
									st.nextToken();		// Skip the first field.
									try {
										ackStatus = Integer.parseInt(st.nextToken(),10);

										UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " ACK" + ackStatus);
									}
									catch(NumberFormatException e1){
										UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " Non-numeric ackStatus field in ack packet.");
									}
								}
								else {
									UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " Malformed ack packet.");
								}
                            }

                            // Deliver it to any waiting threads.
                            String result = _ioManifold.notifyAckRx(pkt);
                            if (result != null){
                            	displayToConsole(result);
                            }
	    					break;

	    				case 6: {
	    					RockDPktType_Msg m = new RockDPktType_Msg(pkt);
	    					displayToConsole("BF" + pkt.getBFBoard() + "; " + m.getMessage());
	    					break;
	    				}

	    				case 7:
	    					processStatusPacket(pkt);
							break;

	    				default:
	    					UserMsg.warning(getName() + ": BF" + pkt.getBFBoard() + "; " + pkt.toString());
	            }
			}
		}
		}
		finally {
		    // Runs on every exit, including exceptions, so the manifold is always cleaned up.
		    _ioManifold.cleanup();
			UserMsg.log(getName() + ": Disconnected.");
		}
    }

// Methods.

// FrontEndBase.processStatusPacket
protected void processStatusPacket(RockDSPPacket nextPacket)
//
//      Parses a comma separated "name=value" status message, builds a
// console report for fecreport, dacreport and avxreport data types,
// optionally writes the calibration values to calibration_history.txt
// and appends the report to /tmp/calibration.txt.
//
//      Example input:
// datatype=fecreport,numrpt=16,clean=0,psflags=88,...,reportindex=10,
// pots=100 100 100 100 100 100,spanadj=1.8885,zerolimit=39341
    {
        // Tokens are handled in order, and datatype must come first. Until it names fecreport,
        // dacreport or avxreport, every other token is echoed as UNKNOWN. The flags reset at the
        // end let a waiting FERWorker move on.
        RockDPktType_Msg aMsgPkt = new RockDPktType_Msg(nextPacket);

        // Indexed by reportindex to label each report. An out-of-range index shows "UNKNOWN n".
        String[] pszOrdinalADCName =
        {
            "2.5V w/ IPB",
            "5V w/ IPB",
            "20V w/ IPB",
            "2.5V w/o IPB",
            "5V w/o IPB",
            "20V w/o IPB",
            "Cal DAC",
            "SOH ADC"
        };


        // BEG MAGIC VALUES
        int[] intNominalPots =
        {
            124,
            126,
            129,
            124,
            126,
            129,
        };

        double[] doubNominalSpanAdj =
        {
            0.175964505,
            0.175964505,
            0.175964505,
            0.171543586,
            0.171543586,
            0.171543586,
        };

        double[] doubSOHADC_CountLimitOffset = // In Counts +/-
        {
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819
        };

        // END MAGIC VALUES

        try
        {
            // The packet text is a comma-separated list of name=value tokens.
            StringTokenizer st = new StringTokenizer( aMsgPkt.getMessage(), "," );

            String datatype = "unknown";
            int nextPacketIndex = -1;
            String cleanState = null;
            String pots = "ALL BAD";
            String spanadj = "ALL BAD";
            String statusMsg = "";
            String dacOffsetCount = null;
            String[] szDACOffsets = null;
            String[] szDACSpanAdjs = null;

            LogFile calFile = null;

            while ( st.hasMoreTokens() )
            {
                String theToken = st.nextToken(); // datatype=fecreport,numrpt=16,clean=0,...
                StringTokenizer varValTokens = new StringTokenizer( theToken, "=" );
                // Tokens without exactly one "=" are skipped.
                if ( varValTokens.countTokens() != 2 )
                    continue;
                String varName = varValTokens.nextToken();
                String varValue = varValTokens.nextToken();

                if ( varName.equalsIgnoreCase( "datatype" ) )
                    datatype = varValue;
                else if ( datatype.equalsIgnoreCase( "fecreport" ) || datatype.equalsIgnoreCase( "dacreport" ) || datatype.equalsIgnoreCase( "avxreport" ) )
                {
                    if ( varName.equalsIgnoreCase( "clean" ) )
                    {
                        // clean=1 marks the calibration COMPLETE. Any other value marks it
                        // INCOMPLETE.
                        if ( varValue.equals( "1" ) )
                            cleanState = "COMPLETE";
                        else
                            cleanState = "*** INCOMPLETE ***";
                    }
                    else if ( varName.equalsIgnoreCase( "psflags" ) )
                    {
                        // ff means all pass and 00 means all fail. Otherwise the low nibble holds
                        // the pot bits and the high nibble the span bits, one per chip. Example:
                        // "5f" gives pots OK and span "FAILED 2 4".
                        if ( varValue.equalsIgnoreCase( "ff" ) )
                        {
                            pots = "OK";
                            spanadj = "OK";
                        }
                        else if ( varValue.equalsIgnoreCase( "00" ) )
                        {
                            pots = "ALL BAD";
                            spanadj = "ALL BAD";
                        }
                        else
                        {
                            int bitmask = Misc.htoi( varValue );
                            pots = "FAILED";
                            spanadj = "FAILED";
                            int ci;

                            // Low nibble flags the pots, high nibble the span, one bit per chip.
                            for ( ci = 0 ; ci < 4 ; ci++ )
                            {
                                if ( ( bitmask & ( 0x00000010 << ci ) ) == 0 )
                                    spanadj += " " + ( ci + 1 );
                                if ( ( bitmask & ( 0x00000001 << ci ) ) == 0 )
                                    pots += " " + ( ci + 1 );
                            }
                            if ( ( bitmask & 0x000000F0 ) == 0x000000F0 )
                                spanadj = "OK";
                            if ( ( bitmask & 0x0000000F ) == 0x0000000F )
                                pots = "OK";
                        }
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState + ", Pots: " + pots + ", Span: " + spanadj );

                        String rowVal = "Value";
                        // Header columns are 13 wide after a 16-character label. Example for board
                        // 1: "Ch 5" ends at 29, "Ch 6" at 42, and so on.
                        rowVal = padTo( rowVal, 16 );
                        // EXAMPLE: Value        Ch 1         Ch 2          Ch 3          Ch 4
                        int cc;
                        for ( cc = 0 ; cc < 4 ; cc++ )
                        {
                            rowVal += "Ch ";
                            rowVal = padTo( rowVal + ( nextPacket.getBFBoard() * 4 + ( cc + 1 ) ), 16 + 13 * ( cc + 1 ) );
                        }
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    else if ( varName.equalsIgnoreCase( "reportindex" ) )
                    {
                        // A new report index resets the summary fields to their failing defaults
                        // until flags arrive.
                        nextPacketIndex = Misc.atoi( varValue );
                        cleanState = "*** INCOMPLETE ***";
                        pots = "ALL BAD";
                        spanadj = "ALL BAD";
                    }
                    else if ( varName.equalsIgnoreCase( "cal" ) )
                    {
                        // A history file opens for cal=1 or when forced, unless CALWorker is
                        // suppressing reports. It holds 100 KB with 20 as the second setMaxSize
                        // argument.
                        if ( ( Misc.atoi( varValue ) == 1 || _forceCalToFile ) && !_skipCalReport )
                        {
                            calFile = new LogFile( "calibration_history.txt" );

                            calFile.setMaxSize( 100*1024, 20 );

                            writeToCalFile( calFile, "===========================================================" );
                            writeToCalFile( calFile, new LocalCalendar().toString() + " (GMT)");

                            writeToCalFile( calFile, "For BF"+nextPacket.getBFBoard() );
                            writeToCalFile( calFile, "===========================================================" );
                            writeToCalFile( calFile, "ReportIndex=" + nextPacketIndex );
                        }
                    }
                    else if ( varName.equalsIgnoreCase( "calpsocdacoffset" ) )
                    {
                        // The offset is kept until the span line prints both together.
                        dacOffsetCount = varValue;
                    }
                    else if ( varName.equalsIgnoreCase( "calpsocdacspanadj" ) )
                    {
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState );
                        String rowVal = "Value";
                        rowVal = padTo( rowVal, 16 );
                        rowVal = padTo( rowVal + "Offset", 32 );
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal + "Span" );
                        rowVal = ordinalName( pszOrdinalADCName, nextPacketIndex );
                        rowVal = padTo( rowVal, 16 );

                        rowVal += dacOffsetCount;
                        // When grading, an offset beyond 2% of 32767 is starred. Example:
                        // 700/32767 ≈ 0.0214 gets "*".
                        if ( _gradingActive && Math.abs( ( Misc.atod( dacOffsetCount ) / 32767 ) ) > .02 )
                            rowVal += "*";
                        rowVal = padTo( rowVal, 32 );

                        rowVal += varValue;
                        // When grading, the span is starred when |(span + 0.074995) / 0.925005|
                        // exceeds 0.02.
                        if ( _gradingActive && Math.abs( ( ( Misc.atod( varValue ) + .074995 ) / .925005 ) ) > .02 )
                            rowVal += "*";
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    else if ( varName.equalsIgnoreCase( "avoffset" ) )
                    {
                        // The offsets fill the table, and every span starts as "0.0" until
                        // avspanadj arrives.
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        szDACOffsets = new String[cc.countTokens()];
                        szDACSpanAdjs = new String[cc.countTokens()];
                        int hh = 0;
                        while ( cc.hasMoreTokens() )
                        {
                            szDACOffsets[hh] = cc.nextToken();
                            szDACSpanAdjs[hh++] = "0.0";
                        }
                    }
                    else if ( varName.equalsIgnoreCase( "avspanadj" ) )
                    {
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState );
                        String rowVal = "Value";
                        rowVal = padTo( rowVal, 16 );
                        rowVal = padTo( rowVal + "Offset", 32 );
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal + "Span" );
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        // Without a previous avoffset both arrays are empty, so the table has no
                        // rows.
                        if ( szDACSpanAdjs == null || szDACOffsets == null )
                        {
                            szDACOffsets = new String[0];
                            szDACSpanAdjs = new String[0];
                        }
                        // Align the associated spans with the larger token list for raw presentation to screen.
                        int ch2 = szDACSpanAdjs.length - ( cc.countTokens() + 2 );
                        while ( cc.hasMoreTokens() )
                        {
                            String aSpan = cc.nextToken();
                            if ( ch2 >= 0 && ch2 < szDACSpanAdjs.length )
                                szDACSpanAdjs[ch2] = aSpan;
                            ch2++;
                        }

                        int ch;
                        for ( ch = 0 ; ch < szDACSpanAdjs.length ; ch++ )
                        {
                            rowVal = padTo( "SOH Ch" + ( ch + 1 ), 16 );
                            rowVal += szDACOffsets[ch];
                            // Offsets beyond the per-channel count limit are starred during
                            // grading.
                            if ( _gradingActive && ch < doubSOHADC_CountLimitOffset.length && Math.abs( Misc.atod( szDACOffsets[ch] ) ) > doubSOHADC_CountLimitOffset[ch] )
                                rowVal += "*";
                            rowVal = padTo( rowVal, 32 );

                            rowVal += szDACSpanAdjs[ch];
                            // Spans beyond ±0.05 are starred during grading.
                            if ( _gradingActive && Math.abs( Misc.atod( szDACSpanAdjs[ch] ) ) > .05 )
                                rowVal += "*";
                            statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                        }
                    }
                    else
                    {
                        String rowVal = varName;
                        rowVal = padTo( rowVal + ":", 16 );
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        int ch = 0;
                        String[] szChNames = new String[4];
                        // A pots value with more than two tokens uses the first as the label for
                        // channels 1 to 3 and the second for channel 4.
                        if ( varName.equalsIgnoreCase( "pots" ) )
                        {
                            // A longer pots report starts with the labels for the first three channels and the fourth.
                            if ( cc.countTokens() > 2 )
                            {
                                String aTokenVal = cc.nextToken();
                                String aTokenVal2 = cc.nextToken();
                                szChNames[0] = szChNames[1] = szChNames[2] = aTokenVal;
                                szChNames[3] = aTokenVal2;
                            }
                        }
                        while ( cc.hasMoreTokens() )
                        {
                            String aTokenVal = cc.nextToken();
                            if ( ch < szChNames.length && szChNames[ch] != null )
                            {
                                rowVal += szChNames[ch];
                                rowVal += " & ";
                            }
                            // Grading applies only when reportindex is within the nominal tables.
                            // Example: zerolimit 39341 differs from 39078 by 263, which is within
                            // 350, so it is not starred.
                            if ( _gradingActive && nextPacketIndex >= 0 && nextPacketIndex < intNominalPots.length && nextPacketIndex < doubNominalSpanAdj.length )
                            {
                                if ( varName.equalsIgnoreCase( "pots" ) )
                                    if ( Math.abs( Misc.htoi( aTokenVal ) - intNominalPots[nextPacketIndex] ) > 5 )
                                        aTokenVal += "*";
                                if ( varName.equalsIgnoreCase( "spanadj" ) )
                                    if ( Math.abs( ( Misc.atod( aTokenVal ) - doubNominalSpanAdj[nextPacketIndex] ) / ( 1 + doubNominalSpanAdj[nextPacketIndex] ) ) > .0025 )
                                        aTokenVal += "*";
                                if ( varName.equalsIgnoreCase( "zerolimit" ) )
                                    if ( Math.abs( Misc.atoi( aTokenVal ) - 39078 ) > 350 )
                                        aTokenVal += "*";
                            }
                            rowVal = padTo( rowVal + aTokenVal, 16 + 13 * ( ch + 1 ) );

                            ch++;
                        }
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    // Each handled value is also written to the history file. That does nothing
                    // when the file is not open.
                    writeToCalFile( calFile, varName + "=" + varValue );
                }
                else
                    statusMsg = accumConsoleMsgs( statusMsg, "BF" + nextPacket.getBFBoard() + "; UNKNOWN " + theToken );
            }

            // The whole report goes to the console as one message and is appended to
            // /tmp/calibration.txt.
            displayToConsole( statusMsg );

            BufferedWriter fout = new BufferedWriter(
                new FileWriter( "/tmp/calibration.txt", true ) );

            if ( fout != null )
            {
                fout.write( statusMsg );
                fout.write( "\r\n" );
                fout.close();
                fout = null;
            }
            if ( calFile != null )
                calFile.close();
        }
        catch ( IOException x )
        {
        }

        // The grading and force flags apply to one report only, and FERWorker waits for the
        // response flag to clear.
        _gradingActive = false;
        _forceCalToFile = false;

        _waitFERResponse = false;
    }

    protected void writeToCalFile( LogFile fl, String nextLine )
    {
        // Writes a line ending in CRLF when a file is open, and does nothing otherwise.
        if ( fl != null )
            fl.appendPreFormatted( nextLine + "\r\n" );
    }

    protected String accumConsoleMsgs( String accumSoFar, String nextLine )
    {
        // Puts CRLF between lines. The first line has no prefix.
        if ( accumSoFar.length() > 0 )
            accumSoFar += "\r\n";
        return accumSoFar + nextLine;
    }

    protected void displayToConsoleAndLog( String msg )
    {
        // Sends the text to the console and also to the log under the module name.
        displayToConsole( msg );
        UserMsg.log( getName() + ": " + msg );
    }

    protected void displayToConsole( String msg )
    {
        // The message reaches the console through a CONSOLEMSG broadcast and is echoed to debug
        // under mask 2.
        if ( isDebugMask( 2 ) )
            UserMsg.debug( getName() + ": " + msg );

        Parameters mp = new Parameters();
        mp.setValue( "Argc", "2" );
        mp.setValue( "Argv0", "CONSOLEMSG" );
        mp.setValue( "Argv1", msg );
        SMARTSModule.broadcast( mp );
    }

    /** Maps a time source code to its index.
        @param orderFromLMain time source code
        @returns the index, or -1 for an unknown code.
    */
    protected int decodeTimeSource( int orderFromLMain )
    {
        // SOH codes 0, 1, 2 and 5 map to ids 0, 4, 3 and 5. Any other code gives -1. Example: code
        // 1 gives id 4, and timingType[5] is "TOE".
        int id = -1;
        switch ( orderFromLMain )
        {
        case 0:
            id = 0;

            break;
        case 1:
            id = 4;

            break;
        case 2:
            id = 3;
            break;

        case 5:
            id = 5;
            break;

        default:
        }
        return id;
    }

    private String ordinalName( String[] names, int index )
    {
        // Returns "UNKNOWN <index>" instead of throwing for an index out of range.
        if ( index >= 0 && index < names.length )
            return names[index];
        return "UNKNOWN " + index;
    }

    private String padTo( String text, int width )
    {
        // Pads with spaces up to width and never shortens longer text.
        StringBuffer padded = new StringBuffer( text );
        while ( padded.length() < width )
            padded.append( ' ' );
        return padded.toString();
    }

    protected boolean checkOnPSOCLoad( String fseoName, int tidOption )
    {
        // Returns false when there is no .new image. It also returns false when .new matches
        // .current (and deletes .new) or when the compare fails. Otherwise it sends clr to all
        // boards, starts PSOCLoadWorker and returns true.
        File fileNew = new File( fseoName + ".new" );
        File fileCurrent = new File( fseoName + ".current" );
        if ( fileNew.exists() == false )
            return false;
        if ( fileCurrent.exists() )
        {
            try
            {
                if ( FileUtil.binaryCompare( fseoName + ".new", fseoName + ".current" ) == 0 )
                {
                    fileNew.delete();
                    return false;
                }
            }
            catch ( IOException x )
            {
                UserMsg.error( getName() + ": Can't compare PSOC files: " + x.toString() );
                return false;
            }
        }
        sendDSPCmd( "clr", -1 );
        _psocLoadWorker = new PSOCLoadWorker( this, fseoName, tidOption );
        _psocLoadWorker.setName( getName() );
        _psocLoadWorker.start();
        return true;
    }

    protected void digitizerTxLoop()
    throws Exception
    {
        // Nothing is transmitted here. The loop only idles, once a second, until quit or shutdown.
        for ( ;; )
        {
            if ( isQuit() || isShutdownPending() )
                break;

            Misc.sleep( 1000 );
        }
    }

  /* ====================================================================== */

  /**
  Publishes the enabled power supply, SOH and board status values and sends
  notifications for out-of-range conditions.
  */

  private void publishStatusInfo()
  {
    // Called every tenth data second while _sohSync is held. It sets the temperature, power and
    // clock parameters, sends Notify messages at most once a day per condition, and publishes the
    // enabled values as one SMARTSData.
    Parameters params = new Parameters();
    long curTime = System.currentTimeMillis();

    /* === PS values =================================================== */

    conditionalPSUStatus(params, "Temperature", "Temp",
      "$sta$.LocalTemperature", 1.0F);

    // The temperature runtime parameter is written even when the Temperature channel is disabled.
    float temp = (float)
      (1.0F * _psWorker.getPSParams().getFloat("Temp", 0));

    RuntimeParams.getParams().setValue(
      ParamsList.tokenize("$sta$.LocalTemperature", "sta", _digitizerId),
      temp + "");

    // Example: 66 °C notifies and blocks repeats for a day. 60 °C leaves the timer alone, and 50
    // °C re-arms it.
    if (temp >= 65.0F || temp <= -20.0F)
    {
      if (curTime > _retryTimeTemperature)
      {
        Parameters notifyParams = new Parameters();
        notifyParams.setValue("Argc", "2");
        notifyParams.setValue("Argv0", "Notify");
        notifyParams.setValue("Argv1", "ExtremeTemperature");

        broadcast(notifyParams);

        _retryTimeTemperature = curTime + 24 * 60 * 60 * 1000;
      }
    }
    else if (temp > -10.0F && temp < 55.0F)
    {
      // Reset so that once temperature reaches stable range, we will
      // signal if it exceeds limits again.

      _retryTimeTemperature = 0;
    }

    if (getConfig().getBoolean("Humidity", false))
    {
      conditionalPSUStatus(params, "Humidity", "Humidity",
        "$sta$.LocalHumidity", 1.0F);
    }

    if (getConfig().getBoolean("VofV12Batt", false))
    {
      conditionalPSUStatus(params, "VofV12Batt", "VofV12Batt",
        "$sta$.LocalRockBattery", 1.0F);

      float batt = (float)
        (1.0F * _psWorker.getPSParams().getFloat("VofV12Batt", 0));

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalBattery", "sta", _digitizerId),
        batt + "");

      float dcVoltage = (float)
        (1.0F * _psWorker.getPSParams().getFloat("Vof12ExtDC", 0));

      String batteryMessage = "Charging";

      // The unit is on battery when the battery voltage is at or above the external DC voltage.
      // Example: battery 12.6 with DC 0 gives LostAC and "ON BATTERY". Battery 11.5 with DC 13.8
      // gives "Charging - LOW OR MISSING" and no LowBattery notice.
      if (batt >= dcVoltage)
      {
        if (curTime > _retryLostAC)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostAC");

          broadcast(notifyParams);

          _retryLostAC = curTime + 24 * 60 * 60 * 1000;
        }

        batteryMessage = "ON BATTERY";
      }
      else
      {
        _retryLostAC = 0;

        if (batt < 12)
        {
          batteryMessage += " - LOW OR MISSING";
        }
      }

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalBattStatus", "sta", _digitizerId),
        batteryMessage);

      // LowBattery needs both conditions: on battery and below 12.
      if (batt >= dcVoltage && batt < 12)
      {
        if (curTime > _retryTimeBattery)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LowBattery");

          broadcast(notifyParams);

          _retryTimeBattery = curTime + 24 * 60 * 60 * 1000;
        }
      }
      else if ((dcVoltage > batt) && (batt > 12.5F))
      {
        // Reset so that the next time the battery drops below this range,
        // we will signal.

        _retryTimeBattery = 0;
      }
    }
    else
    {
      // Without a battery channel, a system voltage below 12 is treated as lost AC.
      float voltage = (float)
        (1.0F * _psWorker.getPSParams().getFloat("VofSysPwr", 0));

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalVoltage", "sta", _digitizerId),
        voltage + "");

      String voltageMessage = "OK";

      if (voltage < 12)
      {
        if (curTime > _retryLostAC)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostAC");

          broadcast(notifyParams);

          _retryLostAC = curTime + 24 * 60 * 60 * 1000;
        }

        voltageMessage = "LOW";
      }
      else
      {
        _retryLostAC = 0;
      }

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalVoltStatus", "sta", _digitizerId),
        voltageMessage);
    }

    conditionalPSUStatus(params, "VofSysPwr", "VofSysPwr",
      "$sta$.LocalRockDCVolts", 1.0F);

    // System current is scaled by 1000 before it is published.
    conditionalPSUStatus(params, "IofSysPwr", "IofSysPwr",
      "$sta$.LocalRockCurrent", 1000.0F);

    /* === CPU values ================================================== */

    conditionalSOHStatus(params, "LoadAverage", _loadAverage,
      "$sta$.LocalLoadAverage");
    conditionalSOHStatus(params, "PercentUsed", _percentUsed, 
      "$sta$.LocalStoragePercentUsed");
    conditionalSOHStatus(params, "RAMUsed", _memUsed,
      "$sta$.LocalMemoryUsed");
    conditionalSOHStatus(params, "UserStat", _userStatus, 
      "$sta$.LocalUserStatus");

    // Time-quality values need board-0 SOH. The first LostGPS notice is held back until 30 minutes
    // after start.
    if (isSOHAvailable())
    {
      conditionalSOHStatus(params, "TimeQual", getSystemTimeQual(),
        "$sta$.LocalClockQuality");

      float qual = (float)getSystemTimeQual();

      if (qual <= 80)
      {
        if (curTime > _retryLostGPS)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostGPS");

          broadcast(notifyParams);

          _retryLostGPS = curTime + 24 * 60 * 60 * 1000;
        }
      }
      else if (qual >= 90)
      {
        _retryLostGPS = 0;
      }
  
      conditionalSOHStatus(params, "TCXODAC", _sohPkts[0].getTcxoDac(),
        "$sta$.LocalTcxoDAC");
  
      conditionalSOHStatus(params, "TCXODrift", _sohPkts[0].getTcxoDrift(),
        "$sta$.LocalTcxoDrift");
    }

    /* === VC values =================================================== */

    for (int i = 0; i < _nBFBoards; i++)
    {
      if (_sohPkts[i] == null)
      {
        continue;
      }

      conditionalSOHStatus(params, "ADCSkew", _sohPkts[i].getADCSkew(),
        ParamsList.tokenize("$sta$.bd$bd$.LocalADCSkew", "bd",
        i + "")); 

      for (int j = 0; j < 10; j++)
      {
        conditionalSOHStatus(params, "SOHVolts" + (j + 1), 
          _sohPkts[i].getSOHVolts(j), 
          ParamsList.tokenize("$sta$.bd$bd$.LocalSOHVolts", "bd", 
          i + "") + (j + 1)); 
      }

      for (int j = 0; j < 3; j++)
      {
        conditionalSOHStatus(params, "MassPos" + (j + 1), 
          _sohPkts[i].getMassPos(j), 
          (ParamsList.tokenize("$sta$.bd$bd$.LocalMassPos", "bd", 
          i + "")) + (j + 1)); 
      }
    }

    // Nothing is published when no optional status item is enabled.
    if (params.size() > 0)
    {
      SMARTSData md = new SMARTSData(params);
      md.setDigitizerId(_digitizerId);
      publishOutput(md);
    }
  }

  void conditionalPSUStatus(Parameters params, String ifpsu, 
    String toPS, String toKey, float scale)
  {
    // Scales the PS value and adds it under the station key only when the config flag is set.
    if (getConfig().getBoolean(ifpsu, false))
    {
      float fval = scale *  _psWorker.getPSParams().getFloat(toPS, 0.0F);

      params.setValue(
        ParamsList.tokenize(toKey, "sta", _digitizerId), fval + "");
    }
  }

  void conditionalSOHStatus(Parameters params, String tag, 
    float value, String key)
  {
    // Integer callers are widened to float, so the text may read like "42.0".
    if (getConfig().getBoolean(tag, false))
    {
      params.setValue(
        ParamsList.tokenize(key, "sta", _digitizerId), value + "");
    }
  }

  /**
  Converts a Rock data packet to SMARTSData. Returns null if the packet's
  channel has no virtual channel mapping.
  */

  private SMARTSData convertToSMARTSData(RockDSPPacket rdp)
  {
    // Decodes a data packet. A sample count that differs from the rate is logged but still
    // converted.
    RockDPktType_Data dp = new RockDPktType_Data(rdp);
    SMARTSData sdReturn = null;

    int dataBytes[] = dp.getSamples();

    if (dataBytes.length != dp.getSPS())
    {
      UserMsg.log(getName() + ": Irregular frame; chIndex=" + 
        dp.getChannelIndex() + ", sps=" + dp.getSPS() + ", nSamples=" +
        dataBytes.length);
    }

    int ch = -1;

    try
    {
      // Physical channel is the packet index plus 1. An Error thrown by the mapper leaves -1,
      // which drops the packet.
      ch = _chMapper.getVirtualChannel(dp.getChannelIndex() + 1, dp.getSPS());
    }
    catch (Error e) {}

    if (ch == -1)
    {
      UserMsg.error(getName() + ": Unmapped channel - ch " + 
        (dp.getChannelIndex() + 1) + ", " + dp.getSPS() + " sps");
    }
    else
    {
      // Starts from the UTC offset in ms.
      long diffms = _utcOffsetMS;

      // round the nanosecond part to milliseconds
      if (dp.getTimeNanoSec() >= 500000)
      {
        // Only nanoseconds of 500,000 or more add ms. Example: 1,700,000 ns adds 2 ms and 400,000
        // ns adds none.
        diffms += (dp.getTimeNanoSec() + 500000) / 1000000;
      }

      sdReturn = new SMARTSData(dataBytes, dp.getTimeSec() * 1000L + diffms,
        dp.getSPS(), ch, getDigitizerId());

      // Once every ten data seconds, on the lowest channel index, the block gets status params and
      // the status info is published under the SOH lock.
      if (dp.getTimeSec() % 10 == 0 &&
        dp.getChannelIndex() == RockDPktType_Data.getLowestChIndex())
      {
        synchronized (_sohSync)
        {
          Parameters params = new Parameters();

          params.setValue("FrontEndStatus", getName());
          params.setValue("FrontEndStatus.ClockQ", _timeQuality + "");
          sdReturn.setParams(params);

          publishStatusInfo();
        }
      }
    }

    return sdReturn;
  }

  private void publishPSDataChannel(String psFrom, float scale, 
    long tm, int chnum)
  {
    // Example: Temp 23.47 scaled by 10 is stored as 234.
    int dataBytes[] = new int[1];
    dataBytes[0] = (int)(scale * _psWorker.getPSParams().getFloat(psFrom, 0.0F));

    SMARTSData sd = new SMARTSData(dataBytes, tm, 1, chnum, getDigitizerId());
    publishOutput(sd);
  }

  private void publishSOHDataChannel(int data, long tm, int chnum)
  {
    // Wraps one value as a single-sample block at 1 sps.
    int dataBytes[] = new int[1];
    dataBytes[0] = data;

    SMARTSData sd = new SMARTSData(dataBytes, tm, 1, chnum, getDigitizerId());
    publishOutput(sd);
  }

  /**
  Publish the enabled PS and SOH values as SPS = 1 channels, numbered from
  the last virtual channel number + 1, always in the same order.
  */

  private void publishPSChannels(long tm)
  {
    // Runs once per arrival of the last virtual channel. Each enabled item takes the next number,
    // in the order onCreate added them.
    int chnum = _nVChannels + 1;

    // Temperature and humidity are scaled by 10 and the voltages and current by 1000, then
    // truncated to int.
    chnum = optPSPublish("Temperature", "Temp", 10.0F, tm, chnum);
    chnum = optPSPublish("Humidity", "Humidity", 10.0F, tm, chnum);
    chnum = optPSPublish("VofV12Batt", "VofV12Batt", 1000.0F, tm, chnum);
    chnum = optPSPublish("VofSysPwr", "VofSysPwr", 1000.0F, 
      tm, chnum);
    chnum = optPSPublish("IofSysPwr", "IofSysPwr", 1000.0F, 
     tm, chnum);

    synchronized (_sohSync)
    {
      // SOH-based channels need board-0 SOH. They are all numbered after the PS channels, so
      // skipping them never renumbers those.
      if (isSOHAvailable())
      {
        chnum = optSOHPublish("LoadAverage", (int)_loadAverage, tm, chnum);
        chnum = optSOHPublish("PercentUsed", (int)_percentUsed, tm, chnum);
        chnum = optSOHPublish("RAMUsed", (int)_memUsed, tm, chnum);

        // Takes one queued USERSTAT value per publish and keeps the last one between commands.
        if (_userstat != null && _userstat.size() > 0)
        {
          _userStatus = Misc.atoi((String)_userstat.elementAt(0));
          _userstat.removeElementAt(0);

          RuntimeParams.getParams().setValue(
            ParamsList.tokenize("$sta$.LocalUserStatus", "sta", _digitizerId),
            _userStatus + "");
        }

        chnum = optSOHPublish("UserStat", _userStatus, tm, chnum);

        chnum = optSOHPublish("TimeQual", getSystemTimeQual(), tm, chnum);

        chnum = optSOHPublish("TCXODAC", _sohPkts[0].getTcxoDac(), tm, chnum);
        chnum = optSOHPublish("TCXODrift",
          _sohPkts[0].getTcxoDrift(), tm, chnum);

        // Board channels are published only when every active board has SOH, so the numbering per
        // board stays stable.
        boolean allSOHPresent = true;

        for (int i = 0; i < _nBFBoards; i++)
        {
          if (_bfActive[i] && _sohPkts[i] == null)
          {
            allSOHPresent = false;

            break;
          }
        }

        if (allSOHPresent)
        {
          // One loop per kind, each across all active boards, matching the add order in
          // optionalBoardChannel.
          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("ADCSkew", 
            _sohPkts[i].getADCSkew(), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts1", 
              _sohPkts[i].getSOHVolts(0), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts2", 
              _sohPkts[i].getSOHVolts(1), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts3", 
              _sohPkts[i].getSOHVolts(2), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts4", 
              _sohPkts[i].getSOHVolts(3), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts5", 
              _sohPkts[i].getSOHVolts(4), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts6", 
              _sohPkts[i].getSOHVolts(5), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts7", 
              _sohPkts[i].getSOHVolts(6), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts8", 
              _sohPkts[i].getSOHVolts(7), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts9", 
              _sohPkts[i].getSOHVolts(8), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts10", 
              _sohPkts[i].getSOHVolts(9), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos1", 
              _sohPkts[i].getMassPos(0), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos2", 
              _sohPkts[i].getMassPos(1), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos3", 
              _sohPkts[i].getMassPos(2), tm, chnum);
          }

          // FEC counts as active during local calibration or any running check or loopback, or
          // while a board reports bit 0x200000.
          boolean activeFEC = _xscaleBasedCalibration || _calcheckState != 0 ||
            _daccheckState != 0 || _lbState != 0;

          long curTime = System.currentTimeMillis();
          // Records whether the failure flag was already set before this pass, so the reboot
          // message prints only while it was not.
          boolean nowCommsBroken = _psocCommFailure;

          /*
          Check each active board for calibration in progress and for
          PSOC COMMs errors.
          */

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            // calibration in progress status bit
            if ((_sohPkts[i].getBFStatus() & 0x200000)
              != 0)
            {
              activeFEC = true;
            }

            // PSOC COMMs error status bit
            if ((_sohPkts[i].getBFStatus() & 0x20) != 0)
            {
              /*
              Within 10 minutes of the first recorded error, arm the watchdog
              to restart; after that, only report the error every 15 minutes.
              */

              long lastPSRestart = getPersistentConfig().getLong(
                "lastPSOCRestart", 0);

              // A first error stamps the time and arms a restart zone once. If errors continue
              // more than 10 minutes after the stamp, the code only logs "unable to recover", at
              // most every 15 minutes. onCreate clears stamps older than 30 minutes, so a later
              // error tries a reboot again.
              if (lastPSRestart != 0 && lastPSRestart + 10 * 60 * 1000 < curTime)
              {
                if (_nextPSOCCOMMsMessage < curTime)
                {
                  UserMsg.error(getName() + ": PSOC COMMs Error on BF" + i + " - Unable to recover");

                  _nextPSOCCOMMsMessage = curTime + 15 * 60 * 1000;  
                }
              }
              else
              {
                if (lastPSRestart == 0)
                {
                  getPersistentConfig().setValue("lastPSOCRestart", curTime + "");
                }

                if (!nowCommsBroken)
                {
                  UserMsg.error(getName() + ": PSOC COMMs Error on BF" + i + " rebooting to attempt fix");
                }

                if (!_psocCommFailure)
                {
                  SWWatchdog.addZone(
                    new WatchdogZone("RockFrontEnd_PSOC_COMMs", 1));

                  _psocCommFailure = true;
                }
              }
            }
          }

          // The mode is changed only when it differs from the published FECInProgress.
          if (RuntimeParams.getParams().getBoolean("FECInProgress", 
            false) != activeFEC)
          {
            setFECMode(activeFEC);
          }
        }
      }
    }
  }

  void setFECMode(boolean active)
  {
    // FECInProgress is "true" while active and removed (null) otherwise.
    if (active)
    {
      RuntimeParams.getParams().setValue("FECInProgress", "true");
    }
    else
    {
      RuntimeParams.getParams().setValue("FECInProgress", null);
    }

    if (isDebugMask(32))
    {
      // In this debug mode, packet debugging is turned off while FEC is active.

      _ioManifold.setDebug(!active);
      RockDPktType_Data.setDebug(!active);
    }
  }

  /**
  Add a virtual channel containing PS data if the indicated PS channel is
  enabled.<br/>
  @return The next channel number: chnum + 1 if a channel was published,
  otherwise chnum.
  */

  int optPSPublish(String ps, String psName, float scale, 
    long tm, int chnum)
  {
    // Returns chnum+1 after publishing, or chnum unchanged when the item is disabled.
    if (getConfig().getBoolean(ps, false))
    {
      publishPSDataChannel(psName, scale, tm, chnum++);
    }

    return chnum;
  }

  /**
  Add a virtual channel containing SOH data if the indicated SOH channel is 
  enabled.<br/>
  @return The next channel number: chnum + 1 if a channel was published,
  otherwise chnum.
  */

  int optSOHPublish(String ps, int data, long tm, int chnum)
  {
    // Clips the value to 0x7fffff before publishing, so large counters stay within 24 bits.
    if (getConfig().getBoolean(ps, false))
    {
      publishSOHDataChannel(Misc.sampleClip(data, 0x7fffff), tm, chnum++);
    }

    return chnum;
  }

    /**
     * Waits for the first packet, discards startup data whose timestamps predate a clock
     * correction, then publishes blocks, runs the active test machines and keeps the system clock
     * near the data time.
     */
    protected void translateAndPublishLoop() throws Exception {

        // Clear Queue
        int totalCleared = 0;

        RockDSPPacket pkt = null;
        while (!isQuit() && !isShutdownPending()) {
            if (incomingQueueSize() > 0) {
                pkt = (RockDSPPacket) incomingQueueGet();
                break;
            } else {
                Misc.sleep(1000);
            }
        }

        int firstTime = 0;
        // Only the first packet's time decides which purge path runs.
        if (pkt != null) {
            firstTime = new RockDPktType_Data(pkt).getTimeSec();
        }

        // A first timestamp below the fixed threshold is treated as old. For up to 2 minutes the
        // code watches the newest queued packet. Once it is more than 3600 s ahead, it waits 10 s
        // and removes packets stamped up to that time plus 5 s.
        if (firstTime < 946598400) {
            
            // This is an old time stamp. Wait up to 2 minutes for GPS sync
            // to occur then clear out the initial data.
            long countTime = 120*1000l + System.currentTimeMillis();
            
            Vector inQueue = getIncomingQueue();
            
            while (!isQuit() && !isShutdownPending() && System.currentTimeMillis() < countTime) {
                if (incomingQueueSize() > 0) {
                    RockDSPPacket tmpPkt = (RockDSPPacket) inQueue.lastElement();
                    if (tmpPkt == null) {
                        continue;
                    }
                    
                    RockDPktType_Data dPkt = new RockDPktType_Data(tmpPkt);

                    int lastTime = dPkt.getTimeSec();
                    if (lastTime - firstTime > 3600) {
                        UserMsg.debug(getName()+": Time adjusted by GPS; discarding old data.");

                        // Our Clock been adjusted by GPS!
                        // Pause briefly and clear any data in queue that has a
                        // timestamp up to the last time plus a buffer.

                        Misc.sleep(10000);

                        //  Give us a 5 second buffer
                        lastTime += 5;

                        // Walks backwards so removal does not shift the indexes still to visit.
                        for (int i = inQueue.size() - 1; i >= 0; i--) {
                            RockDSPPacket tPkt = (RockDSPPacket) inQueue.elementAt(i);
                            if (tPkt == null) {
                                continue;
                            }
                            dPkt = new RockDPktType_Data(tPkt);
                            if (dPkt.getTimeSec() <= lastTime) {
                                inQueue.removeElementAt(i);
                                totalCleared++;
                             }
                        }

                        break;
                    }
                }
                Misc.sleep(1000);
            }
        } else {
            // just clear any command responses from queue
            Vector inQueue = getIncomingQueue();
            
            // With a current first timestamp, it waits 5 s and drops packets stamped up to the
            // first time plus 2 s.
            Misc.sleep(5000);
            // Give us a 2 second buffer
            int lastTime = firstTime + 2;
            for (int i = inQueue.size() - 1; i >= 0; i--) {
                RockDSPPacket tPkt = (RockDSPPacket) inQueue.elementAt(i);
                if (tPkt == null) {
                    continue;
                }
                RockDPktType_Data dPkt = new RockDPktType_Data(tPkt);
                if (dPkt.getTimeSec() <= lastTime) {
                    inQueue.removeElementAt(i);
                    totalCleared++;
                }
            }
        }

        SMARTSData tmp;

        int latencyPrintCnt = 0;

        boolean debugEnabled = isDebugMask(4);

        long latency = 0;

        while (!isQuit() && !isShutdownPending()) {

            waitForIncommingQueueData(2000);

            while (incomingQueueSize() > 0) {

                pkt = (RockDSPPacket) incomingQueuePop();

                if (pkt == null) {
                    continue;
                }
                // Unmapped packets convert to null and are skipped.
                tmp = convertToSMARTSData(pkt);
                if (tmp == null) {
                    continue;
                }
                publishOutput(tmp);

                if (_declareSNSCALTime) {
                    // Declare new time of First sample for node.
                    RuntimeParams.getParams().setValue("SNSCALTime",
                             ""+tmp.getNominalStartTime());
                    if (_srtDataRate > 0) {
                        RuntimeParams.getParams().setValue("SNSCALType","1");
                    } else {
                        RuntimeParams.getParams().setValue("SNSCALType","0");
                    }
                    _declareSNSCALTime = false;
                }

                // While the manifold reports a BF error, the watchdog zone is not hit.
                if (!_ioManifold.isBFError()) {
                    _zone.hit();
                }

                // Each active machine sees every published block in arrival order.
                if (_xscaleBasedCalibration) {
                    processLocalCalibration(tmp);
                }

                if (_noisetestState != 0) {
                    processNoiseTestData(tmp);
                }
                if (_snsrangeState != 0) {
                    processSensorRangeData(tmp);
                }
                if (_calcheckState != 0) {
                    processCalCheckData(tmp);
                }
                if (_daccheckState != 0) {
                    processDacCheckData(tmp);
                }
                if (_lbState != 0) {
                    processLoopBackData(tmp);
                }

                // The last virtual channel triggers the optional channels with its start time.
                if (tmp.getChNumber() == this._nVChannels) {
                    publishPSChannels(tmp.getStartTime());
                }

                // Determine deviation from UTC and re-sync with system time
                // if out by more than a specified tolerance.

                if (_timeSource != 5) {

                    // Latency = now − block start + UTC offset in ms.
                    latency = System.currentTimeMillis()
                                 - tmp.getNominalStartTime() + _utcOffsetMS;

                    long stime = Math.abs(latency);

                    // Data from highest SPS channel must arrive before we try
                    // to process latency stuff.  Otherwise some SPS channels might
                    // not have been Dequeued.
                    if ((_latencyResyncTimer != 0 ||
                            (_latencyResyncTimer == 0 &&
                             tmp.getNominalStartTime() % (3*60*1000l) == 0))
                         && tmp.getChNumber() == _highSPSChannel)
                    {
    
                        boolean resyncNow = false;

                        // If our reported latency exceeds the resync tolerance and
                        // the queue is not backed up then reset clocks.
                        if (stime > _needsResync &&
                            incomingQueueSize() <= (_nVChannels*2))
                        {
                            // Time needs to be adjusted.
                            if (_latencyResyncTimer == 0) {
                                // Start sync timer
                                // Adjustment must persist for 30 seconds.
                                _latencyResyncTimer = System.currentTimeMillis()+30*1000l;
                                _latencyVector = new Vector();
                            } else {
                                // We're already waiting for resync.
                                _latencyVector.add(new Long(latency));

                                if (System.currentTimeMillis() > _latencyResyncTimer) {
                                    resyncNow = true;
                                }
                            }
                        } else {
                            _latencyResyncTimer = 0;
                        }

                        if (resyncNow) {

                            // Only offsets under 1200 s are applied. Larger ones are only logged.
                            if (stime < 1200l*1000l) {
                                // If latency is less than 20 minutes,
                                // adjust the OS clock.  Otherwise reboot is needed.

                                // Determine average offset.
                                // Note: deltaTime is the negated average latency.
                                double deltaTime = 0.0;
                                for (int i=0; i<_latencyVector.size(); i++) {
                                    deltaTime = deltaTime +
                                             (Long) _latencyVector.get(i);
                                }
                                // deltaTime is minus the mean latency. Example: a mean of 45,200
                                // ms gives -45,200, and (−45,700)/1000 truncates to -45, so "stime
                                // -45" runs. A mean of -3,400 ms gives "stime +3".
                                deltaTime = -(deltaTime / _latencyVector.size());

                                // Round to whole seconds and shift the OS clock.
                                long deltaset = 0l;
                                if (deltaTime <= 0) {
                                    deltaset = (long)(deltaTime - 500.0) / 1000l;
                                    SystemCall.run("stime " + deltaset,true);
                                } else {
                                    deltaset = (long)(deltaTime + 500.0) / 1000l;
                                    SystemCall.run("stime +" + deltaset,true);
                                }
                                UserMsg.log("RockFrontEnd: OS Time adjusted by " +
                                             deltaset + " seconds.");
                            } else {
                                // System needs to be rebooted soon.
                                UserMsg.log("RockFrontEnd: Large OS Time adjustment requires reboot.");
                            }

                            //  Reset resync timer
                            _latencyResyncTimer = 0;
                        }
                    }

                    // With debug mask 4, every 51st block logs the latency.
                    if (debugEnabled) {
                        latencyPrintCnt++;

                        if (latencyPrintCnt > 50) {
                            latencyPrintCnt = 0;
                            UserMsg.debug(getName() + " Latency: " + latency);
                        }
                    }
                }
            }
        }
    }

    /**
     *  Sends a VTD command to all BF boards
     *  to assure they are all started at the "same" time.
     **/
    private synchronized boolean sendVTDCommandsAndWait(String newCmd, String suffix) {

        // A given newCmd goes to all boards with up to 10 single-try waits. With null, board 0's
        // base command is used when every board shares it. Otherwise each board gets its own base
        // command with retries. Example: two boards with "vtd,0,0,0,0" and suffix ",1" send
        // "vtd,0,0,0,0,1" to all.
        boolean ret = true;

        String useCommand = newCmd;

        if (useCommand == null) {
            boolean useSourceBased = true;
            for (int i=1; i < _nBFBoards; i++) {
                if (!_vtdBaseCmd[0].equals(_vtdBaseCmd[i])) {
                    useSourceBased = false;
                    break;
                }
            }
            if (useSourceBased) {
                useCommand = _vtdBaseCmd[0];
            }
        }

        if (useCommand == null) {
            for (int i=0; i < _nBFBoards; i++) {
                if (!sendVTDCmdWaitForAck(_vtdBaseCmd[i]+ suffix, i,
                    30000, 10)) {
                    UserMsg.error(getName() + "BF" + i +
                         ": Timeout sending VTD,x,x,x,x,1 command");
                    ret = false;
                }
            }
        } else {
            int maxRetrys = 10;
            for (int i=0; i < maxRetrys; i++) {

                if (sendDSPCmdWaitForAck(useCommand + suffix, -1,
                         30000, 1)) {
                    ret = true;
                    break;
                } else {
                    ret = false;
                    displayToConsole(getName() + ": Resending " +
                           useCommand + " to all BFs");

                    Misc.sleep(500l);
                }
            }
        }

        return ret;
    }

    /**
     *  Sends a VTD command to the specified BF, retrying until it responds.
     **/
    private synchronized boolean sendVTDCmdWaitForAck(String newCmd, int BF,
                                int timeout, int maxRetrys) {

        // Rejects a negative board. Otherwise it makes up to maxRetrys single waits, 500 ms apart,
        // and returns at the first ack.
        String useCommand = newCmd;
        if (BF < 0) {
            UserMsg.error(getName() + ": BF# must be > 0: " + useCommand);
            return false;
        }

        for (int i=0; i < maxRetrys; i++) {

            if (sendDSPCmdWaitForAck(useCommand, BF, timeout, 1)) {
                return true;
            } else {
                displayToConsole(getName() + ": Resending " +
                       useCommand + " to BF" + BF);

                Misc.sleep(500l);
            }
        }

        return false;
    }


    /**
     *  Sends a command then waits for response.
     **/
    private synchronized boolean sendDSPCmdWaitForAck(String cmd,
                            int BF_inst, int timeout, int maxRetries) {

        // Each try builds a new packet and waits up to timeout ms for the ack. Packet build errors
        // are logged and retried. All send methods synchronize on this instance, so one thread's
        // wait blocks the others.
        boolean ret = false;

        if (cmd == null) {
            return ret;
        }

        for (int i=0; i < maxRetries; i++) {
            try {
                RockDSPPacket pkt = new RockDSPPacket(cmd,0);

                ret = _ioManifold.sendDSPPktWaitForAck(pkt, BF_inst, timeout);

                if (isDebugMask(1)) {
                    if (BF_inst < 0) {
                        UserMsg.debug(getName() + ": Sending cmd to all BF's: " +
                            cmd);
                    } else {
                        UserMsg.debug(getName() + ": Sending cmd to BF" + BF_inst +
                            ": " + cmd);
                    }
                }

                if (ret) {
                    return ret;
                }
            } catch (RockDSPPacketException e) {
                UserMsg.error(e);
            }
        }

        return ret;
    }


    /**
     *  Sends a command to the Front End.
     **/
    private synchronized void sendDSPCmd(String cmd, int BF_inst) {

        // Sends without waiting for an ack. BF_inst -1 addresses every board, and errors are only
        // logged.
        if (cmd == null) {
            return;
        }

        try {
            RockDSPPacket pkt = new RockDSPPacket(cmd,0);

            _ioManifold.sendDSPPkt(pkt, BF_inst);

            if (isDebugMask(1)) {
                if (BF_inst < 0) {
                    UserMsg.debug(getName() + ": Sending cmd to all BF's: " +
                        cmd);
                } else {
                    UserMsg.debug(getName() + ": Sending cmd to BF" + BF_inst +
                        ": " + cmd);
                }
            }
        } catch (RockDSPPacketException e) {
            UserMsg.error(e);
        }
    }


    /**
     *  Sets state on Trigger GPIO
     */
    private void triggerState(boolean newState) {

        // Broadcasts TriggerGPIO ON or OFF only when the state changes.
        if (_triggerState != newState) {
            _triggerState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","TriggerGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);
        }
    }

    /**
     *  Sets state on Event GPIO
     */
    private void eventState(boolean newState) {

        // Broadcasts EventGPIO only on change. PSIOWorker calls it on every poll.
        if (_eventState != newState) {
            _eventState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","EventGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);
        }
    }

    /**
     *  Sets state on Alarm GPIO
     */
    private void alarmState(boolean newState) {

        // Broadcasts AlarmGPIO only on change.
        if (_alarmState != newState) {
            _alarmState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","AlarmGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);

            // The timer thread only broadcasts Notify Alarm OFF. _alarmState keeps its value.
            if (newState && _alarmDuration > 0) {
                // Send an alarm off notification after alarm duration time has elapsed
                new Thread( new Runnable() {
                    public void run() {
                        Misc.sleep(1000*_alarmDuration);

                        // send an ALARM OFF notification
                        Parameters out = new Parameters();
                        out.setValue("Argc","3");
                        out.setValue("Argv0","Notify");
                        out.setValue("Argv1","Alarm");
                        out.setValue("Argv2","OFF");

                        SMARTSModule.broadcast(out);
                    }
                }).start();
            }
        }
    }

    /**
     *  Publishes test results back to Smarts and terminal display.
     */
    protected boolean publishResults(String type, String msg) {
         // Shows the outcome, then writes PASS or "FAILED: msg" with the temperature to /tmp/<type
         // lowercased>_result.txt. Example: "VCOCheck" writes /tmp/vcocheck_result.txt. Returns
         // true only when msg is null and the write worked.
         if (msg != null) {
             displayToConsole(type + " error: " + msg);
         } else {
             displayToConsole(type + " complete.");
         }

        try {
            BufferedWriter resultsFile = null;
            String output = null;

            // Give results to SMARTS
            resultsFile = new BufferedWriter(new FileWriter(
                  "/tmp/" + type.toLowerCase() + "_result.txt"));

            if (msg == null) {
                output = "PASS";
            } else {
                // get Temperature
                double temp = _psWorker.getPSParams().getDouble("Temp",0.0);

                msg = "FAILED: " + msg;
                output = "" + msg + "\r\n";
                output = output + "At temperature: " + Misc.places(temp,1) + "C";
            }

            resultsFile.write(output);
            resultsFile.newLine();
            resultsFile.close();

            output = null;

        } catch (IOException e) {
            displayToConsole(type + " error: " + e.toString());
            return false;
        }

        if (msg != null) {
            return false;
        }

        return true;
    }

    /**
     *  This method waits for an SOH time delta to be reported,
     *  then until the adjusted seconds count modulo 10 is 4 or 5.
     *  If <code>announce</code> is true, the output is
     *  echoed to the terminal.
     */
    protected void waitTopOfSecond(boolean announce) {

        if (announce) {
            displayToConsole("Waiting for accurate starting point");
        }

        // 20000 is the sentinel. The loop waits up to 20 s (200 × 100 ms) for an SOH packet to
        // replace it, and uses 0 when none does.
        _sohTimeDelta = 20000;
        for (int i=0;i<200 && _sohTimeDelta >= 20000;i++) {
            Misc.sleep(100);
        }
        
        if (_sohTimeDelta >= 20000) {
            _sohTimeDelta = 0;
        }

        // Polls every 20 ms, for at most 1000 tries, until the board-adjusted seconds mod 10 is 4
        // or 5. Example: system seconds ending in 3 with a delta of -1 gives 2, so it keeps
        // waiting.
        for (int i=0;i<1000;i++) {
            //  Adjust SOH time according to latest value.
            int hundreds = (int) (System.currentTimeMillis() / 1000);
            hundreds = hundreds + _sohTimeDelta;
            hundreds = hundreds % 10;
            if (hundreds >= 4 && hundreds <= 5) {
                break;
            } else {
                Misc.sleep(20);
            }
        }
    }

    /**
     * Empty hook that the SNSCAL thread calls when it finishes.
     */
    protected void clearManifoldPollingInterval() {
    
    }


/**
 * Each command name is tested in its own if, with no else chain. Long operations run on new
 * threads or workers so the caller is not blocked.
 */
protected void onBroadcast(Parameters cmd)
//------------------------------------
{
String cmdName = cmd.getValue("Argv0","");

	// ROCK DSP Command
	if(cmdName.equalsIgnoreCase("ROCKDSPCMD"))
		{
		// Argv1 is the board, default -1 for all. Argv2 onward are joined and split on spaces,
		// commas and tabs, then rejoined with commas. Example: "tim" and "dac 1200" become
		// "tim,dac,1200". Empty input sends nothing.
		int nargs=cmd.getInt("Argc",0);
		int bnum=cmd.getInt("Argv1",-1);
		StringBuffer sargs=new StringBuffer();
		for(int i=2; i<=nargs; i++)
			{
			sargs.append(cmd.getValue("Argv"+i,""));
			sargs.append(" ");
			}

		// Force comma delimiters between parameters
		StringTokenizer st = new StringTokenizer(sargs.toString()," ,\t");
		if(!st.hasMoreTokens())
			return;
		sargs.setLength(0);
		sargs.append(st.nextToken());
		while(st.hasMoreTokens())
			{
			sargs.append(',');
			sargs.append(st.nextToken());
			}			
	
		sendDSPCmd(sargs.toString(),bnum);
		}
	
	// GPS simulator SOH controls
	if(cmdName.equalsIgnoreCase("ROCKGPSSOH"))
		{
		// SOHON/SOHOFF and SNRON/SNROFF switch the console echoes. STAT prints a status listing.
		String type=cmd.getValue("Argv1","");
		if(type.equalsIgnoreCase("SOHON")){_timingStatusFromSOH=true;}
		if(type.equalsIgnoreCase("SOHOFF")){_timingStatusFromSOH=false;}
		if(type.equalsIgnoreCase("SNRON")){_snrFromSOH=true;}
		if(type.equalsIgnoreCase("SNROFF")){_snrFromSOH=false;}

		if(type.equalsIgnoreCase("STAT"))
			{
			Vector msgs=new Vector();
			if(isSOHAvailable())
				{
				String txtbuf=null;

				// Basic time status
				txtbuf=(((_sohPkts[0].getTimeBits()&0x01)!=0x00)?"ON":"OFF");
				msgs.add("Power is "+txtbuf);
				msgs.add("No. of RTC updates: "+_sohPkts[0].getTimeUpdateCount());
				msgs.add("No. of failed locks: "+_sohPkts[0].getFailedLockCount());										 
				msgs.add("Last power up at: "+gpsDateString(_sohPkts[0].getLastPowerUpSec(0)));
				msgs.add("Last power up at: "+gpsDateString(_sohPkts[0].getLastPowerUpSec(1)));
				if((_sohPkts[0].getTimeBits()&0x01)!=0x00)
				{
					if((_sohPkts[0].getTimeBits()&0x02)!=0x00)
					{msgs.add("Power always ON");}
					else if((_sohPkts[0].getTimeBits()&0x02)!=0x00)
					{msgs.add("Power always OFF");}
					else
					{
						msgs.add("Next power on at: "+gpsDateString(_sohPkts[0].getNextPowerOnSec()));
						msgs.add("Next power off at: "+gpsDateString(_sohPkts[0].getNextPowerOffSec()));
					}
				}
			
				// Position 
				DecimalFormat dfmt= new DecimalFormat();
				// Position is printed with six decimals.
				dfmt.setMinimumFractionDigits(6);dfmt.setMaximumFractionDigits(6);
				msgs.add("Last position: "+dfmt.format(_sohPkts[0].getLatitude())+"N "+
												dfmt.format(_sohPkts[0].getLongitude())+"E "+
												_sohPkts[0].getAltitude()+"m");					

				// RTC
				msgs.add("Last lock at: "+gpsDateString(_sohPkts[0].getLastTimeLockSec(0)));
				msgs.add("Last lock at: "+gpsDateString(_sohPkts[0].getLastTimeLockSec(1)));															
				msgs.add("Last RTC update at: "+gpsDateString(_sohPkts[0].getLastRTCUpdateSec(0)));
				msgs.add("Last RTC update at: "+gpsDateString(_sohPkts[0].getLastRTCUpdateSec(1)));										
				msgs.add("Time quality: "+getSystemTimeQual());										 
				msgs.add("DAC value (current): "+_sohPkts[0].getTcxoDac());	
				dfmt.setMinimumFractionDigits(2);dfmt.setMaximumFractionDigits(2);
				msgs.add("UTC offset (hrs): "+dfmt.format(_utcOffset));
				int lastupt = decodeTimeSource(_sohPkts[0].getTimeSrc());
				msgs.add("Time source: "+timingType[lastupt+1]);
				
				// GPS device lines are added only while bit 0 is set.
				if((_sohPkts[0].getTimeBits()&0x01)!=0x00)
				{
				   // GPS specific SOH
                  gpsDeviceMsgs(msgs);
				}					
				}
			else
				{
				msgs.add("No SOH data available yet");
				}
		
			displayToConsole("");
			for(int i=0; i<msgs.size(); i++)
				{
				displayToConsole((String)msgs.get(i));
				}
			}
		}
		

	// ROCK Fast Event Control
	if(cmdName.equalsIgnoreCase("ROCKFEC"))
		{
		(_fecWorker=new FECWorker(this)).setName(getName()); 
	   _fecWorker.start();
		}		
	
	// ROCK Fast Event Recording
	if(cmdName.equalsIgnoreCase("ROCKFER"))
		{
		// Argv1 is the grade type and Argv2 the option, both handed to FERWorker.
		String starttime=cmd.getValue("Argv1","");
		String durations=cmd.getValue("Argv2","");
		
		(_ferWorker=new FERWorker(this,starttime,durations)).setName(getName()); 
	   _ferWorker.start();
		}		

	// Collect the user status value (if collecting) and publish
	if(cmdName.equalsIgnoreCase("USERSTAT"))
		{
		// The value is queued only when UserStat is enabled, but PASS is written either way.
		if(_userstat!=null){_userstat.add(cmd.getValue("Argv1","0"));}
		
		publishResults("UserStat",null);
		}

	// Set VTD to given absolute value (interactive diagnostic)
	if(cmdName.equalsIgnoreCase("VTDSET"))
		{
		// VTDSET applies the same code to all four positions of every board, with suffix ",1".
		_wrange=cmd.getInt("Argv1",0);
		(new Thread(new Runnable(){public void run(){
			for(int i=0; i<_nBFBoards; i++){
				if(!sendVTDCmdWaitForAck("vtd,"+_wrange+","+
								_wrange+","+_wrange+","+_wrange+",1",i,30000,10))
					{
					UserMsg.error(getName()+": BF"+i+"; Timeout sending VTD,x,x,x,x,1 command");
					}
				}
			publishResults("VTDSet",null);				
			}
		})).start();
		}

	// Calibrate Rock request
	if(cmdName.equalsIgnoreCase("SNSCAL"))
		{
		// "0" runs the test on a thread. Any other value sets PerformSRT to 1000 and shuts down so
		// the restart comes up in SRT mode.
		String state=cmd.getValue("Argv1","0");
		
		if(state.equals("0"))
			{
			(new Thread(new Runnable(){public void run(){
				// Uses the highest keyboard-trigger and no-trigger values over all board scripts,
				// from the SRT variants in SRT mode.
				int kbtri=-1;
				for(int i=0; i<_nBFBoards; i++)
					{
					if(_sensorScript[i]!=null)
						{
						int trialtri=-1;
					   if(_srtDataRate>0)
					   {
						   trialtri=_sensorScript[i].keyboardTrigger2();
					   }
					   else
						{
						trialtri=_sensorScript[i].keyboardTrigger1();
						}
						if(trialtri>kbtri)kbtri=trialtri;
						}
					}

				int notrigger=-1;
				for(int i=0; i<_nBFBoards; i++){
					if(_sensorScript[i]!=null)
						{
						int trytri=-1;
		               if(_srtDataRate>0)
		               {
		                	trytri=_sensorScript[i].noTrigger2();
		               }
		               else
											{
							  		 trytri=_sensorScript[i].noTrigger1();
							  		}
						if(trytri>notrigger)notrigger=trytri;
						}
					}

				// Triggers are suspended only when a no-trigger time is set.
				if(notrigger>0) 
					{
					Parameters suspendtr=new Parameters();
					suspendtr.setValue("Argc","1");
					suspendtr.setValue("Argv0","TRSuspend");
					SMARTSModule.broadcast(suspendtr);
					}
					

				// Waits for the data-time alignment used by waitTopOfSecond before starting the
				// sensor scripts.
				waitTopOfSecond(true);

            if(_srtDataRate>0)
            {
   				displayToConsole("Requesting sensor response test");            			
					for(int i=0; i<_nBFBoards; i++)
	               {doSensorScript(2,i);}
            }
            else
            {
  				displayToConsole("Requesting sensor functional test");
					for(int i=0; i<_nBFBoards; i++)
					{doSensorScript(1,i);}
            }

				// Sleep to allow the sensor time to settle
				int snssettle=1;
				// The settle time is the group delay in ms for the lowest configured rate.
				for(int i=0; i<_groupDelaySPS.length; i++){
					if(_groupDelaySPS[i]==_lowestSPS){snssettle=_groupDelayValue[i];break;}
					}
				if(snssettle>0){Misc.sleep(snssettle);}
					
						// The keyboard trigger goes here!
				if(kbtri>=0)
					{	
					Parameters kbcmd=new Parameters();
					kbcmd.setValue("Argc","2");
					kbcmd.setValue("Argv0","KBTRI");
					kbcmd.setValue("Argv1",kbtri+"");
					SMARTSModule.broadcast(kbcmd);
					}

				// The next published block records its start as SNSCALTime.
				_declareSNSCALTime=true;
				

				// Resumes triggers after the no-trigger seconds.
				if(notrigger>0) 
					{
					Misc.sleep(notrigger*1000L);
					Parameters resumetr=new Parameters();
					resumetr.setValue("Argc","1");
					resumetr.setValue("Argv0","TRResume");
					SMARTSModule.broadcast(resumetr);
					}

				// Clear the manifold polling interval
				clearManifoldPollingInterval();
					
				}
			
			})).start();
			}
		else
			{
			displayToConsole("Sensor Response Test commanded, reconfiguring...");
			setTransientParam("PerformSRT","1000");
			SMARTSModuleFactory.shutdown();
			}
		}


    // Presentation of an event allows for the recovery of a sensor responce test
    if(cmdName.equalsIgnoreCase("PreEvent") && cmd.getValue("Argv1","").equalsIgnoreCase("Published"))
    	{
		 // An SRT worker starts only in SRT mode, when an event has been published.
		 if(_srtDataRate>0){ _srtWorker = new SRTWorker(this); _srtWorker.setName(getName()); _srtWorker.start();}
		 }

	// Creation of a new file is signalled here
	if(cmdName.equalsIgnoreCase("NewFile"))
		{
		// Extends the SRT file wait to 60 s from now.
		_fileCreationTimer=60;
		}
		
	// Script based sensor lock request
	if(cmdName.equalsIgnoreCase("SNSLOCK"))
		{
		(new Thread(new Runnable(){public void run(){

			// Triggers are suspended while script 3 runs on each board, then resumed.
			Parameters suspendtr=new Parameters();
			suspendtr.setValue("Argc","1");
			suspendtr.setValue("Argv0","TRSuspend");
			SMARTSModule.broadcast(suspendtr);
			
			displayToConsoleAndLog("Requesting sensor lock");

			for(int i=0; i<_nBFBoards; i++){doSensorScript(3,i);}

			Parameters resumetr=new Parameters();
			resumetr.setValue("Argc","1");
			resumetr.setValue("Argv0","TRResume");
			SMARTSModule.broadcast(resumetr);
			
			}
		})).start();
		}

	// Script based sensor unlock request
	if(cmdName.equalsIgnoreCase("SNSUNLOCK"))
		{
		(new Thread(new Runnable(){public void run(){

			// Triggers are suspended while script 4 runs on each board, then resumed.
			Parameters suspendtr=new Parameters();
			suspendtr.setValue("Argc","1");
			suspendtr.setValue("Argv0","TRSuspend");
			SMARTSModule.broadcast(suspendtr);

			displayToConsoleAndLog("Requesting sensor unlock");

			for(int i=0; i<_nBFBoards; i++){doSensorScript(4,i);}

			Parameters resumetr=new Parameters();
			resumetr.setValue("Argc","1");
			resumetr.setValue("Argv0","TRResume");
			SMARTSModule.broadcast(resumetr);
			
			}
		})).start();
		}

	// Script based sensor mass centering request
	if(cmdName.equalsIgnoreCase("SNSMASSCTR"))
		{
		// Only one mass centering may run at a time.
		if(massCtrBusy())
			{UserMsg.error(getName()+": Mass centering is busy");}
		else
			{
			(_massCtrWorker=new MASSCTRWorker(this)).setName(getName()); 
			_massCtrWorker.start();
			}
		}


	// Script based calibrate step request
	if(cmdName.equalsIgnoreCase("SNSSTEP"))
		{
		(new Thread(new Runnable(){public void run(){
			// Runs script 6 on every board on a background thread.
			for(int i=0; i<_nBFBoards; i++){doSensorScript(6,i);}
			}
		})).start();
		}

	// Script based calibrate unstep request
	if(cmdName.equalsIgnoreCase("SNSUNSTEP"))
		{
		(new Thread(new Runnable(){public void run(){
			// Runs script 7 on every board on a background thread.
			for(int i=0; i<_nBFBoards; i++){doSensorScript(7,i);}
			}
		})).start();
		}
	
	// Sensor range test
	if(cmdName.equalsIgnoreCase("SNSRANGE"))
		{if(_snsrangeState==0)_snsrangeState=1;/* Start state */}

	// Battery test
	if(cmdName.equalsIgnoreCase("BATTTEST")) 
	{
		// PSIOWorker writes BattTest=<value> to the status file.
		_batteryTest = cmd.getInt("Argv1",0);
	}
	
	if(cmdName.equalsIgnoreCase("EXTCHARGERTEST"))
	{
		// PSIOWorker writes ExtChgTest=<value> to the status file.
		_externalChargerTest = cmd.getInt("Argv1",0);
		displayToConsole("Requesting external charger test ("+_externalChargerTest+" minutes)");
	}
		
	
	// External event notification
	if(cmdName.equalsIgnoreCase("NOTIFY"))
		{
		// EVENTSTART sets recording to 1, trigger status 0x03 and the trigger GPIO on. EVENTEND
		// sets recording to 2 and status 0x01. Both force the next ops command at once.
		String msgtoken=cmd.getValue("Argv1","");
		if(msgtoken.equalsIgnoreCase("EVENTSTART"))
			{
			_recordingState=1;
			
			RuntimeParams.getParams().setValue(
				ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x03");
			triggerState(true);
			// Make sure this goes out right away
			_blackfinOpsSendTime=0L;
			}
		else if(msgtoken.equalsIgnoreCase("EVENTEND"))
			{
			_recordingState=2;
			
			RuntimeParams.getParams().setValue(
				ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x01");
			triggerState(false);
			_blackfinOpsSendTime=0L;
			}
		else if(msgtoken.equalsIgnoreCase("ALARM"))
			{
			boolean alarm=false;
			
			// Anything other than ON turns the alarm off.
			if(cmd.getValue("Argv2","OFF").equalsIgnoreCase("ON")){alarm=true;}
			else{alarm=false;}
			
			RuntimeParams.setParam(
								ParamsList.tokenize("$sta$.LocalAlarmState","sta",getDigitizerId()),
								alarm+"");
			alarmState(alarm);
			}
		}
		
	// Disarm (suspend) station command
	if(cmdName.equalsIgnoreCase("DISUSPEND"))
		{
		// DISUSPEND sets trigger status 0x00, DIRESUME sets 0x01, and both turn the trigger GPIO
		// off.
		RuntimeParams.getParams().setValue(
			ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x00");				
		triggerState(false);
		_blackfinOpsSendTime=0L;
		}

	// Arm (resume) station command
	if(cmdName.equalsIgnoreCase("DIRESUME"))
		{
		RuntimeParams.getParams().setValue(
			ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x01");				
		triggerState(false);
		_blackfinOpsSendTime=0L;
		}

	// Calibrate command (COMPLETION notices are ignored)
	if(cmdName.equalsIgnoreCase("CALIBRATE"))
		{
		// COMPLETION is the notice CALWorker sends, so it is ignored here to avoid starting a new
		// worker.
		String type=cmd.getValue("Argv1","0");
		
		if(!type.equalsIgnoreCase("COMPLETION"))
			{
			_calWorker= new CALWorker(this,type,cmd);
			_calWorker.setName(getName());
			_calWorker.start();
			}
		}
		
	// Noisetest test
   // /cmd TEST NOISETEST [ext || int] durn lower_limit upper_limit kb_tri fmin fmax freq_limit
	if(cmdName.equalsIgnoreCase("NOISETEST"))
		{
		// The arguments are taken only while the test is idle.
		if(_noisetestState==0)
			{
			_noisetestInternal=false;
			if(cmd.getValue("Argv1","int").equalsIgnoreCase("int")){_noisetestInternal=true;}
			_noisetestDuration=cmd.getInt("Argv2",60);
			_noisetestLowerLimit=cmd.getDouble("Argv3",-1.0D);
			_noisetestUpperLimit=cmd.getDouble("Argv4",-1.0D);
			_noisetestKbtri=cmd.getInt("Argv5",-1);
			_noisetestLowFreq=cmd.getDouble("Argv6",-1.0D);
			_noisetestHighFreq=cmd.getDouble("Argv7",-1.0D);
			_noisetestFreqLimit=cmd.getDouble("Argv8",-1.0D);
			_noisetestState=1;
			}
		}

	// Calcheck test
	if(cmdName.equalsIgnoreCase("CALCHECK")){
			// CALCHECK restarts the machine from state 1 whatever its current state.
			_calcheckZeroLimit=cmd.getDouble("Argv1",-1);
			_calcheckFSLimit=cmd.getDouble("Argv2",-1);
			_calcheckState=1;
			setFECMode(true);
			}

	// Daccheck test
	if(cmdName.equalsIgnoreCase("DACCHECK")){
			_daccheckZeroLimit=cmd.getDouble("Argv1",-1);
			_daccheckFSLimit=cmd.getDouble("Argv2",-1);
			_daccheckState=1;
			setFECMode(true);
			}
		
	// Loopback ATE
	if(cmdName.equalsIgnoreCase("LOOPBACKATE")){
			// All arguments are kept. Index 1 selects the loopback mode.
			int nargs=cmd.getInt("Argc",0);
			_lbArgs = new String[nargs];
			for(int i=0; i<nargs; i++){
				_lbArgs[i]=cmd.getValue("Argv"+i,"");
				}
			_lbState=1;
			setFECMode(true);
			}

	// New SPS Rate command
	if(cmdName.equalsIgnoreCase("NEWSPSATE"))
		{
		// Rewrites every VChN in the digitizer's module config as "ch<N> <sps>sps", so virtual
		// channel N maps to physical N, then shuts down.
		int newsps=cmd.getInt("Argv1",100);
		
		// Write the string into the configuration (for the reboot)
		String ccfgdir =System.getProperty("user.dir")+File.separatorChar+"config"+
								File.separatorChar+"modules"+File.separatorChar;
		String digitizer = RuntimeParams.getParams().getValue("System.Digitizer");

		if(digitizer != null)
			{
			try{
				
				ConfigFile cf= new ConfigFile(ccfgdir+digitizer+".cfg");
				cf.read();
				cf.setDeferredWrite(true);
				int i=1;
				while(cf.getValue("VCh"+i)!=null)
					{
					cf.setValue("VCh"+i,"ch"+i+" "+newsps+"sps");
					i++;
					}
				cf.write();
				
				UserMsg.log(getName()+": NEWSPSATE sample rate set to "+newsps);
				UserMsg.info(getName()+": NEWSPSATE sample rate set to "+newsps);
				
				SMARTSModuleFactory.shutdown();
				publishResults("NEWSPSATE",null);
				
				}
			catch(IOException e)
				{
				displayToConsole("NEWSPSATE error: "+e.toString());
				}
			}
		}
		
	// Send the current VCO DAC value to the DSP
	if(cmdName.equalsIgnoreCase("VCOSTABLE"))
		{
		// Sends "ntd <dac>" to board 0, only at time quality 100.
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100)
				{sendDSPCmd("ntd "+soh.getTcxoDac(),0);}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}

		publishResults("VCOStable",rslt);
		}
	
	
	// PLL check
	if(cmdName.equalsIgnoreCase("PLLCHECK"))
		{
		// Argv1 is the drift limit and Argv2 the DAC limit. If both fail, the VCO message replaces
		// the drift message.
		int maxlce=cmd.getInt("Argv1",-1);
		int maxvco=cmd.getInt("Argv2",-1);
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100)
				{if(Math.abs(soh.getTcxoDrift())>maxlce)
					{rslt="LCE out of range ("+soh.getTcxoDrift()+")";}
				 if(Math.abs(soh.getTcxoDac())>maxvco)
				 	{rslt="VCO out of range ("+soh.getTcxoDac()+")";}
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		publishResults("PLLCheck",rslt);
		}
	
	// Internal board temperature check
	if(cmdName.equalsIgnoreCase("TEMPCHECK"))
		{
		// Passes inside [expected − tol, expected + tol]. Example: 40 and 5 pass from 35 to 45.
		int maxtemp=cmd.getInt("Argv1",-1);
		int tol=cmd.getInt("Argv2",-1);
		String rslt=null;
		
		if(_psWorker.getPSParams()!=null)
			{
			double temp=_psWorker.getPSParams().getDouble("Temp",0.0);
			if(temp>(maxtemp+tol)||temp<(maxtemp-tol))
				{
				rslt="Temperature out of range. Is "+temp+", is expected between "+(maxtemp-tol)+" and "+(maxtemp+tol);
				}
			}
		else
			{
			rslt="No PSU data yet";
			}

		publishResults("TEMPCheck",rslt);
		}

	// SOH Limit check (nominal voltage and tolerance per channel)
	if(cmdName.equalsIgnoreCase("SOHCHECK"))
		{
		// Argv(2i+1) and Argv(2i+2) are the nominal and tolerance in volts for SOH channel i.
		// Readings in mV are divided by 1000 and must lie strictly inside. Example: nominal 3.3
		// and tol 0.1 pass 3350 mV.
		String rslt=null;
		Vector channelsOutofBounds = new Vector();
				
		double nomv[]=new double[10];
		double tolv[]=new double[10];
		for(int i=0; i<10; i++){
			nomv[i]=cmd.getDouble(new String("Argv"+(2*i+1)),0.0);
			tolv[i]=cmd.getDouble(new String("Argv"+(2*i+2)),0.0);
			}
		try
		{
			BufferedWriter ob = null;
			
			ob= new BufferedWriter(new FileWriter("/tmp/sohchk_results.txt"));
			
			if(ob != null)
			{
				StringBuffer sohPktStr = new StringBuffer();
				sohPktStr.append("At temperature: ");
				sohPktStr.append(Misc.places(_psWorker.getPSParams().getDouble("Temp",0.0),1));
				sohPktStr.append("C");
				
				ob.write(sohPktStr.toString());
				ob.write("\r\n");
			}
			
			// A board without SOH ends the loop. rslt only changes the console message, and the
			// summary reflects the failures found before it.
			for(int bfn=0; bfn<_nBFBoards; bfn++){
				if(_sohPkts[bfn]==null)
					{
					rslt="No SOH data yet for BF"+(bfn+1);
					break;
					}
				
				else
				{
					for(int chan=0; chan<10; chan++)
					{
						double test=_sohPkts[bfn].getSOHVolts(chan);
						test=test/1000.0D; // Convert to Volts
						String resline;
						if(test<(nomv[chan]+tolv[chan])&&test>(nomv[chan]-tolv[chan])){
							resline="BF"+bfn+"/AVX"+chan+": "+Misc.places(test,6)+"V - Pass";
						}
						else
						{
						   resline="BF"+bfn+"/AVX"+chan+": "+Misc.places(test,6)+"V - Fail";
							if(!channelsOutofBounds.contains(new String("BF"+bfn+"/AVX"+chan))){
								channelsOutofBounds.add(new String("BF"+bfn+"/AVX"+chan));
							}
						}
					   displayToConsole(resline);
                  
					   /* Now write this to /tmp/sohchk_results.txt */
						
					   if(ob != null)
					   {
					   	ob.write(resline);
					   	ob.write("\r\n");
					   }
					}
				}
				
			}
			ob.close();
			ob = null;
			
			BufferedWriter ob2 = null;
			ob2= new BufferedWriter(new FileWriter("/tmp/sohcheck_result.txt"));
			
			String summary;
			if(channelsOutofBounds.size() == 0)
			{
				summary = "PASS";
			}
			else
			{
				summary = "FAILED SOH Check on channels ";
				for(int i = 0 ; i < channelsOutofBounds.size() ; i++)
				{
					if(i > 0)
					{
						summary+= ", ";
					}
					summary += (String)channelsOutofBounds.get(i);
				}
			}
			ob2.write(summary);
			ob2.newLine();
			ob2.close();
			ob2 = null;
		
			if(rslt==null)
			{
				displayToConsole("SOHCheck complete.");
			}
			else
			{
				displayToConsole("SOHCheck error: "+rslt);
			}
		}
		catch (IOException e)
		//---------------------
		{
			displayToConsole("SOHCheck error: "+e.toString());
		}
		
		}
		
	// Restart verification (startup sequence)
	if(cmdName.equalsIgnoreCase("RSVERIFY"))
		{
		int reference=cmd.getInt("Argv1",-1);
		String rslt=null;
				
		// Argv1 of 0 stores the startup count. Any other value checks that it has not changed.
		int startups=getPersistentConfig().getInt("NStartups",0);
		
		if(reference==0)
			{_rsReference=startups;}
		else
			{if(_rsReference!=startups)
				{rslt="Unit has restarted!";}
			}
		
		publishResults("RSVerify",rslt);
		
		if(rslt==null){rslt="Restart check: OK";}
		try
		{
			BufferedWriter ob = null;
			
			ob= new BufferedWriter(new FileWriter("/tmp/rsverify_results.txt",false));
			
			if(ob != null)
			{
				ob.write(rslt);
				ob.write("\r\n");
				ob.close();
				ob = null;
			}
	
		}
		catch (IOException e)
		//---------------------
		{
			// Don't do anything really
		}
		}
	
	// VCO verify
	if(cmdName.equalsIgnoreCase("VCOVERIFY"))
		{
		// Argv1 of 0 stores the current DAC as VCOReference. Any other value fails when the DAC
		// moved by more than that many counts.
		int maxvco=cmd.getInt("Argv1",-1);
		String rslt=null;
		int newdac=0;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100){
				newdac=soh.getTcxoDac();
				if(maxvco==0)
					{setTransientParam("VCOReference",""+newdac);}
				else
					{
					int refdac=getConfig().getInt("VCOReference",0);
					int test=Math.abs(refdac-newdac);
					if(test>maxvco)
						{rslt="VCO out of range ("+refdac+" vs "+newdac+")";}
					}
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		publishResults("VCOVerify",rslt);
				
		if(rslt==null)
			{rslt="VCO stability check: "+Math.abs(getConfig().getInt("VCOReference",0)-newdac)+
					" counts";}
				
				try
				{
					BufferedWriter ob = null;
					
					ob= new BufferedWriter(new FileWriter("/tmp/vcoverify_results.txt",false));
					
					if(ob != null)
					{
						StringBuffer sohPktStr = new StringBuffer();
						sohPktStr.append("At temperature: ");
						sohPktStr.append(Misc.places(_psWorker.getPSParams().getDouble("Temp",0.0),1));
						sohPktStr.append("C");
						
						ob.write(sohPktStr.toString());
						ob.write("\r\n");
						ob.write(rslt);
						ob.write("\r\n");
						ob.close();
								ob = null;
					}
			
				}
				catch (IOException e)
				//---------------------
				{
					// Don't do anything really
				}

		}
		
	// VCO check
	if(cmdName.equalsIgnoreCase("VCOCHECK"))
		{
		// The four arguments go to VCOCheckWorker in order as seconds, DAC delta, minimum pull and
		// maximum pull.
		int maxdpctcxerr=cmd.getInt("Argv1",-1);
		int maxdpcdac=cmd.getInt("Argv2",-1);
		int mintlcerr=cmd.getInt("Argv3",-1);
		int mintdac=cmd.getInt("Argv4",-1);
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100)
				{
				(_vcoChkWorker=new VCOCheckWorker(this,"VCOCheck",maxdpctcxerr,
					maxdpcdac,mintlcerr,mintdac)).setName(getName()); 
				_vcoChkWorker.start();
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		// Only a failed precondition is published here. Otherwise the worker publishes.
		if(rslt!=null)
			{publishResults("VCOCheck",rslt);}
		}

		
	// Orientation Sensor Board check
	if(cmdName.equalsIgnoreCase("OWSBCHECK"))
		{
		(_owsbChkWorker=new OWSBCheckWorker(this,"OWSBCheck")).setName(getName()); 
		// The worker publishes its own result under "OWSBCheck".
		_owsbChkWorker.start();
		}

		
	// Default deck 
	if(cmdName.equalsIgnoreCase("DEFDECK"))
		{
		// Only with an internal deck: sets ReloadDeck and reloads the deck parameters at once.
		if(_internalDeck)
			{
			getConfig().setValue("ReloadDeck","true");
			rereadDynamicParameters();
			}
		}
}

    /**
     * Return a date/gps string
     *
     * @param gpsTime
     *          a GPS time in seconds since the standard Unix epoch
     * @return
     *          a GPS string
     */
    public String gpsDateString(int gpsTime) {
        // Times below the threshold are UNKNOWN. Others are formatted in GMT with the day of year
        // in parentheses.
        if (gpsTime < 315532800)
            return "UNKNOWN";   // 1980-JAN-01
        long millis = (1000L * (long) gpsTime);
        DateFormat gpsFmt = new SimpleDateFormat("MMM dd, yyyy (D) HH:mm:ss.SSS z");
        gpsFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return gpsFmt.format(new Date(millis));
    }

    /**
     * Add a set of verbose status message strings to the msg file
     *
     * @param msgList
     *          a list of the strings to display
     */
    public void gpsDeviceMsgs(Vector msgList) {
        // Report GPS status only for time source 3
        if (decodeTimeSource(_sohPkts[0].getTimeSrc()) != 3)
            return;

        // Runs only when the decoded time source is 3 ("EXT"). It needs board-0 SOH to be present.
        int devstatus = _sohPkts[0].getDeviceStatusFlags();
        int gpsstatus = _sohPkts[0].getDeviceStatusCode();
        String[] gpsorig = {
                "Doing position fixes",
                "Don't have GPS time yet",
                "Need initialization",
                "PDOP too high",
                "",
                "",
                "",
                "",
                "No useable satellites",
                "1 useable satellite",
                "2 useable satellites",
                "3 useable satellites",
                "Chosen satellite unuseable"
        };

        String antennaStatus = "Unknown";
        String almanacStatus = "Unknown";
        String _gpsDecStat = "Invalid GPS code of 0x" + Misc.toHex(gpsstatus, 2);

        // Codes outside the table keep the "Invalid GPS code" text.
        if (gpsstatus >= 0 && gpsstatus < gpsorig.length)
            _gpsDecStat = gpsorig[gpsstatus];

        // Flag bits: 1 = antenna OK, 2 = antenna open, 4 = almanac complete
        if ((devstatus & 1) != 0)
            antennaStatus = "OK";
        else if ((devstatus & 2) != 0)
            antennaStatus = "Open";
        else
            antennaStatus = "Short";

        if ((devstatus & 4) != 0)
            almanacStatus = "OK";
        else
            almanacStatus = "Incomplete";

        msgList.add("Almanac: " + almanacStatus);
        msgList.add("Antenna: " + antennaStatus);
        msgList.add("GPS Status: " + _gpsDecStat);

        //
        // Store them in the runtime parameters
        //
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAntenna", "sta", _digitizerId),
                antennaStatus);
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAlmanac", "sta", _digitizerId),
                almanacStatus);
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSDecoded", "sta", _digitizerId),
                _gpsDecStat);
    }

    /**
     * Tweak a line and send it.
     *
     * @param text                  a line of hex text holding the address and data to send
     * @param offset                an offset added to the line's address
     * @param filename              a file name to associate with any error messages
     * @return                      true if successful, false if error
     */
    boolean sendLine(String text, int offset, String filename) {
        // Characters 3 to 6 are a 4-hex-digit address, shifted by offset and split into two bytes.
        // The 64 hex pairs from character 9 follow. Example: an address of "0100" with offset 0
        // starts "cld,01,00,". The command goes to all boards, with one 120 s ack wait.
        String comStr = "cld";
        String lineNumber = text.substring(3,7);
        String numberNew = Misc.toHex(Misc.htoi(lineNumber) + offset,4);
        comStr = comStr +  "," + numberNew.substring(0,2);
        comStr = comStr + "," + numberNew.substring(2,4);
        for (int i = 9 ; i < 137 ; i+=2)
            comStr =  comStr + "," + text.substring(i,i+2);
        if (!sendDSPCmdWaitForAck(comStr,-1,120000,1)) {
            UserMsg.error(getName() + ": CLD Failed loading PSOC image " + filename);
            return false;
        }
        return true;
    }

    /**
     * Returns true if a mass storage command is in progress
     */
    private static boolean massCtrBusy() {
        // Reads the static busy flag set by MASSCTRWorker.
        return(_massCtrBusy);
    }

    /**
     * get an average value for a channel
     *
     * @param channel           the channel index
     * @param numPoints         the number of points to acquire
     * @return                  the average (integer) value
     */
    int calAcquire(int channel, int numPoints) {

        // Collects from channel channel*4+1, for example 5 for board 1. The loop blocks in 1 s
        // sleeps until processLocalCalibration, running on the data thread, has seen numPoints.
        // Data arrives only while _xscaleBasedCalibration is set. Whole blocks are added, so more
        // than numPoints can be averaged.
        _pointsAccumulation = 0.0;
        _pointsSeen = 0;
        _pointsNeeded = numPoints;
        _pointsChannel = (channel * 4) + 1;
        while (_pointsSeen < _pointsNeeded)
            Misc.sleep(1000);
        return((int) (_pointsAccumulation / (double) _pointsSeen));
    }

    /**
     * Processes channel data for local calibration
     *
     * @param ch            channel of the data
     */
    void processLocalCalibration(SMARTSData ch) {
        // Adds every sample of a matching block. When the target is reached, the channel goes back
        // to Integer.MIN_VALUE so no further blocks count.
        if (ch.getChNumber() == _pointsChannel) {
            for (int i = 0 ; i < ch.getNSamples() ; i++) {
                _pointsAccumulation = _pointsAccumulation + (double)ch.getSamples()[i];
                _pointsSeen++;
            }
            if (_pointsSeen >= _pointsNeeded)
                _pointsChannel = Integer.MIN_VALUE;
        }
    }

    /**
     * Processes data and collects it into the appropriate array
     *
     * @param ch  channel data
     */
    void processNoiseTestData(SMARTSData ch) {
        // State 1 starts settling, 2 allocates the arrays after settling, 3 collects duration
        // blocks per channel, 4 and 5 advance on the next blocks, and 5 starts NoiseTestWorker.
        // Each state acts on one published block.
        long endTime = 0;

        switch ( _noisetestState ) {
            case 1:
                //
                // Initialize: free old arrays and set the settling end time
                //
                if (incomingQueueSize() > (_nVChannels * 2))
                    return;

                // Time spent in this state is added to the settling end below.
                endTime = System.currentTimeMillis() ;
                _noisetestSyncChannel = ch.getChNumber();

                if (_noisetestDataArray != null) {
                    for (int i = 0 ; i < _nVChannels ; i++) {
                         if (_noisetestDataArray[i] != null) {
                             _noisetestDataArray[i].cleanup();
                             _noisetestDataArray[i] = null;
                         }
                     }
                    _noisetestDataArray = null;
                }

                //
                // Special noise test command for internal
                //
                if ( _noisetestInternal ) {
                    // The internal test sends its setup script and waits for the ack before
                    // settling starts.
                    sendDSPCmdWaitForAck("scr,psc 16 00", -1, 60000,4);
                }

                //
                // Settling time: 30 s, or 150 s when a KBTRI value is set
                //
                if ( _noisetestKbtri < 0)
                    _noisetestEndTime = ch.getNominalStartTime() + 30000 + (System.currentTimeMillis() - endTime);
                else
                    _noisetestEndTime = ch.getNominalStartTime() + 150000 + (System.currentTimeMillis() - endTime);

                _noisetestState = 2;
                gcDebug("NT_INIT");
                break;

            case 2:
                //
                // Allocate the data arrays once settled
                //
                if (incomingQueueSize() > _nVChannels)
                    return;

                // Waits for the sync channel's first block at or after the settling end, with at
                // most one block per channel queued.
                if ((_noisetestSyncChannel != ch.getChNumber()) ||
                    (_noisetestEndTime > ch.getNominalStartTime()))
                    return;

                _noisetestSampleRate = ch.getSPS();
                _noisetestDataArray = new FileBasedIntArray[_nVChannels];
                _noisetestSampleCount = new int[_nVChannels];
                _noisetestCounts = new int[_nVChannels];

                for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                    try {
                        // Each array holds duration × rate + 2 samples. Example: 60 s at 100 sps
                        // gives 6002. A failed allocation sets the rate to -1, which makes the
                        // collect state abort.
                        _noisetestDataArray[ic] = new FileBasedIntArray("ntsamples", 40000,
                                _noisetestDuration * _noisetestSampleRate + 2);
                    } catch (IOException e) {
                        _noisetestDataArray[ic] = null;
                        _noisetestSampleRate = -1;
                    }
                    _noisetestSampleCount[ic] = 0;
                    _noisetestCounts[ic] = 0;
                }

                //
                // Broadcast the KBTRI command
                //
                if ( _noisetestKbtri > 0 ) {
                    Parameters kbtricmd = new Parameters();
                    kbtricmd.setValue("Argc", "2");
                    kbtricmd.setValue("Argv0", "KBTRI");
                    kbtricmd.setValue("Argv1", ""+_noisetestKbtri);
                    SMARTSModule.broadcast(kbtricmd);
                }
                _noisetestState = 3;
                gcDebug("NT_ALLOC");
                break;

            case 3:
                //
                // Collect all channels data into array
                //
                int chn = ch.getChNumber() - 1 ;
                // Counts blocks, not seconds. A channel is done after duration blocks.
                if ( _noisetestCounts[chn] < _noisetestDuration ) {
                    //
                    // Abort if the sample rate changed or the arrays are missing
                    //
                    if ( ch.getSPS() != _noisetestSampleRate ) {
                        if (_noisetestDataArray[chn] != null )
                            displayToConsole("NoiseTest error: Sample rates do not match!");
                        else
                            displayToConsole("NoiseTest error: Could not allocate data arrays!");
                        //
                        // Clean up
                        //
                        for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                             if (_noisetestDataArray[ic] != null ) {
                                 _noisetestDataArray[ic].cleanup();
                                 _noisetestDataArray[ic] = null;
                             }
                        }
                        _noisetestDataArray = null;
                        _noisetestSampleCount = null;
                        _noisetestCounts = null;

                        _noisetestState = 0;
                        return;
                    }

                    int nsamp = ch.getNSamples();
                    int curSamp = _noisetestSampleCount[chn];

                    //
                    // Collect the data
                    //
                    for ( int i = 0 ; i < nsamp ; i++ ) {
                        // Samples beyond duration × rate are dropped, and the count is capped
                        // there.
                        if ((curSamp + i) < (_noisetestDuration * _noisetestSampleRate))
                            _noisetestDataArray[chn].set(ch.getSamples()[i], curSamp + i);
                    }
                    _noisetestSampleCount[chn] += nsamp;
                    if ( _noisetestSampleCount[chn] > _noisetestDuration * _noisetestSampleRate ) {
                        _noisetestSampleCount[chn] = _noisetestDuration * _noisetestSampleRate;
                    }
                    _noisetestCounts[chn]++;

                } else {
                    // Are all the channels done?
                    boolean hasAll = true;
                    // State 4 is entered only once every channel has its blocks.
                    for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                         if (_noisetestCounts[ic] < _noisetestDuration) {
                             hasAll = false;
                             break;
                         }
                     }
                    if ( hasAll )
                        _noisetestState = 4;
                }
                break;

            case 4:
                _noisetestState = 5;
                gcDebug("NT_HASALL");
                break;

            case 5:
                //
                // Work with all the data
                //
                gcDebug("NT_WORKER");
                _noiseWorker = new NoiseTestWorker(this);
                _noiseWorker.setName(getName());
                _noiseWorker.start();
                _noisetestState = 6;
                break;

            default:
                break;
        }
    }

    /**
     * Processes data and collects it into the appropriate array
     *
     * @param ch  channel data
     */
    void processSensorRangeData(SMARTSData ch) {
        // Unstep and settle 10 s, then collect 30 blocks per physical channel for the baseline
        // mean. Step and settle, collect again for the step mean, unstep, report, wait 15 s and
        // resume triggers.
        switch(_snsrangeState) {
            case 1:
                //
                // Initialize the per channel arrays and unstep the sensors
                //
                if (incomingQueueSize() > (_nVChannels * 2))
                    return;

                // Broadcast TRSuspend
                Parameters trsuspend = new Parameters();
                trsuspend.setValue("Argc","1");
                trsuspend.setValue("Argv0","TRSuspend");
                broadcast(trsuspend);

                _snsrangePhysical = new int[_nVChannels];
                // Per-physical arrays are sized from NPhysicalChannels, default 36, and indexed by
                // physical channel minus 1.
                int nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                _snsrangeUsedSPS = new int[nPhysChan];
                _snsrangeBaseMean = new double[nPhysChan];
                _snsrangeStepMean = new double[nPhysChan];
                for ( int ic = 0 ; ic < _nVChannels ; ic++ )
                    _snsrangePhysical[ic] = -1;
                eraseDataArrays();
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    _snsrangeUsedSPS[i]  = -1;
                    _snsrangeBaseMean[i] = 0.0;
                    _snsrangeStepMean[i] = 0.0;
                }

                Parameters setup = new Parameters() ;
                setup.setValue("Argc","1");
                setup.setValue("Argv0", "SNSUNSTEP");
                broadcast(setup);
                displayToConsole("Initial channel settling...");

                _snsrangeStartTime = ch.getNominalStartTime() + 10000;
                _snsrangeState = 2;
                _snsrangeNextStep = 4;
                break;

            case 2:
                //
                // Wait for settling, then allocate the data arrays
                //
                int chnum = ch.getChNumber();
                // During settling, the method records each virtual channel's physical channel and
                // the highest rate seen on it.
                int pchan = _chMapper.getPhysicalChannel(chnum);
                int sps = ch.getSPS();
                if ( sps > _snsrangeUsedSPS[pchan-1] )
                    _snsrangeUsedSPS[pchan-1] = sps;
                if ( _snsrangePhysical[chnum-1] < 0 ) {
                    _snsrangePhysical[chnum-1] = pchan;
                }

                if ( _snsrangeStartTime > ch.getNominalStartTime() )
                    return;

                // Waits until the settle time passes and at most one block per channel is queued.
                if ( incomingQueueSize() > _nVChannels )
                    return;

                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                _snsrangeDataArray = new FileBasedIntArray[nPhysChan];
                _snsrangeSampleCount = new int[nPhysChan];
                _snsrangeCounts = new int[nPhysChan];
                _snsrangeDone = new boolean[nPhysChan];

                for ( int ic = 0 ; ic < nPhysChan ; ic++ ) {
                    try {
                        if ( _snsrangeUsedSPS[ic] > 0 )
                             _snsrangeDataArray[ic] = new FileBasedIntArray("srsamples", 40000, 30 * _snsrangeUsedSPS[ic] + 50);
                    } catch ( IOException e ) {
                        _snsrangeDataArray[ic] = null;
                    }
                    _snsrangeSampleCount[ic] = 0;
                    _snsrangeCounts[ic] = 0;
                    _snsrangeDone[ic] = false;
                }

                _snsrangeState = 3;
                displayToConsole("Collecting data...");
                break;

            case 3:
                //
                // Gather 30 packets per physical channel
                //
                int chn = ch.getChNumber();
                int physchan = _snsrangePhysical[chn-1];
                // Channels with no recorded physical channel or rate are ignored.
                if ((physchan <= 0) || (_snsrangeUsedSPS[physchan-1] <= 0))
                    return;

                // Blocks from every virtual channel on one physical channel count toward the same
                // 30.
                if ( _snsrangeCounts[physchan-1] < 30 ) {
                    //
                    // Collect the data
                    //
                    int nsamp = ch.getNSamples();
                    int curSamp = _snsrangeSampleCount[physchan-1];

                    for ( int i = 0 ; i < nsamp ; i++ ) {
                        if ((curSamp + i) < (30 * _snsrangeUsedSPS[physchan-1]))
                            _snsrangeDataArray[physchan-1].set(ch.getSamples()[i],curSamp+i);
                    }
                    _snsrangeSampleCount[physchan-1] += nsamp;
                    if ( _snsrangeSampleCount[physchan-1] > 30 * _snsrangeUsedSPS[physchan-1] ) {
                        _snsrangeSampleCount[physchan-1] = 30 * _snsrangeUsedSPS[physchan-1];
                    }
                    _snsrangeCounts[physchan-1]++;
                } else {
                    _snsrangeDone[physchan-1] = true;

                    // Are all the channels done?
                    boolean gotAll = true;
                    // Collection ends once every used physical channel is done, then moves to the
                    // next step.
                    nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                    for ( int ic = 0 ; ic < nPhysChan ; ic++ ) {
                         if (_snsrangeUsedSPS[ic] > 0 &&
                             !_snsrangeDone[ic]) {
                             gotAll = false;
                             break;
                         }
                     }

                    if ( gotAll ) {
                         displayToConsole("Data collected...");
                         _snsrangeState = _snsrangeNextStep;
                    }
                }
                break;

            case 4:
                //
                // Store the base means and step the sensors
                //
                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    if ( _snsrangeUsedSPS[i] > 0 ) {
                        // Copies the samples out of the file array to compute the mean.
                        int[] isamp = new int[_snsrangeSampleCount[i]];
                        for ( int j = 0 ; j < _snsrangeSampleCount[i] ; j++ ) {
                            isamp[j] = _snsrangeDataArray[i].get(j);
                        }
                        DataSet ds = new DataSet(isamp);
                        _snsrangeBaseMean[i] = ds.mean();
                        isamp = null;
                    }
                }
                eraseDataArrays();

                Parameters setup2 = new Parameters() ;
                setup2.setValue("Argc","1");
                setup2.setValue("Argv0","SNSSTEP");
                broadcast(setup2);
                displayToConsole("Channel settling after step...");

                // The step pass also settles for 10 s, then collects into fresh arrays.
                _snsrangeStartTime = ch.getNominalStartTime() + 10000;
                _snsrangeState = 2;
                _snsrangeNextStep = 5;
                break;

            case 5:
                //
                // Store the step means and unstep the sensors
                //
                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    if ( _snsrangeUsedSPS[i] > 0 ) {
                        int[] isamp = new int[_snsrangeSampleCount[i]];
                        for ( int j = 0 ; j < _snsrangeSampleCount[i] ; j++ ) {
                            isamp[j] = _snsrangeDataArray[i].get(j);
                        }
                        DataSet ds = new DataSet(isamp);
                        _snsrangeStepMean[i] = ds.mean();
                        isamp = null;
                    }
                }
                eraseDataArrays();
                Parameters setup3 = new Parameters() ;
                setup3.setValue("Argc","1");
                setup3.setValue("Argv0","SNSUNSTEP");
                broadcast(setup3);
                _snsrangeState = 6;
                break;

            case 6:
                //
                // Report the detected range and sensitivity per channel
                //
                displayToConsole("");
                displayToConsole("Results:");
                displayToConsole(padTo(padTo(padTo("Digitizer",12) + "Digitizer",23) + "Nominal",36) + "Nominal");
                displayToConsole(padTo(padTo(padTo("Physical",12) + "Voltage",23) + "Detected",36) + "Detected");
                displayToConsole(padTo(padTo(padTo("Channel",12) + "Range",23) + "g Range",36) + "Sensitivity");

                // Each used physical channel is reported once, because its rate is cleared after
                // reporting.
                for ( int chan = 0 ; chan < _nVChannels ; chan++ ) {
                    int pc = _chMapper.getPhysicalChannel(chan+1);
                    if ( _snsrangeUsedSPS[pc-1] <= 0 )
                        continue;

                    // Set Range
                    double fsrange = 5.0/2.0;
                    fsrange = getHardwareConfig().
                              getDouble(ParamsList.tokenize
                              (ParamsList.tokenize
                              ("$sta$.ch$ch$.FullScale",
                              "sta",_digitizerId),"ch",
                              ""+(chan+1)),fsrange);

                    double adc = 8388608.;
                    adc = getHardwareConfig().
                          getDouble(ParamsList.tokenize
                          (ParamsList.tokenize
                          ("$sta$.ch$ch$.FullScaleADCCounts",
                          "sta",_digitizerId),"ch",
                          ""+(chan+1)),adc);

                    // Range in g from the step size, 0.15 per step
                    double vinc = Math.abs(_snsrangeStepMean[pc-1] - _snsrangeBaseMean[pc-1]);
                    // This simplifies to FullScaleADCCounts × 0.15 / |step − base|. Example:
                    // 8388608 × 0.15 / 314573 ≈ 4.0, which reports "4g" and 2.5/4 = 0.625 V/g.
                    double value = fsrange / (vinc * fsrange / adc / 0.15);
                    String range = null;
                    _snsrangeUsedSPS[pc-1] = 0;

                    // Values within the listed bands snap to 4, 2, 1, 1/2 or 1/4 g. Any other
                    // value reports Unknown.
                    if ((value < 4.3) && (value > 3.7)) {
                        range = "4";
                        value = 4.0;
                    } else if ((value < 2.2) && (value > 1.8)) {
                        range = "2";
                        value = 2.0;
                    } else if ((value < 1.2) && (value > 0.8)) {
                        range = "1";
                        value = 1.0;
                    } else if ((value < 0.6) && (value > 0.4)) {
                        range = "1/2";
                        value = 0.5;
                    } else if ((value < 0.35) && (value > 0.15)) {
                        range = "1/4";
                        value = 0.25;
                    }

                    String msg;
                    String sen;
                    if ( range != null ) {
                        msg = range + "g";
                        sen = Misc.places(fsrange/value, 3) + "V/g";
                    } else {
                        msg = "Unknown";
                        sen = "Unknown";
                    }

                    String line = padTo(""+pc,12) + Misc.places(fsrange,1)
                        + "V";
                    line = padTo(line,23) + msg;
                    line = padTo(line,36) + sen;
                    displayToConsole(line);

                }
                displayToConsole("Cleaning up...");
                // Waits 15 s of data time before resuming triggers.
                _snsrangeStartTime = ch.getNominalStartTime() + 15000;
                _snsrangeState = 7;
                break;

            case 7:
                //
                // Resume once the cleanup time has passed
                //
                if ( _snsrangeStartTime > ch.getNominalStartTime() )
                    return;

                Parameters abool = new Parameters();
                abool.setValue("Argc","1");
                abool.setValue("Argv0","TRResume");
                broadcast(abool);
                _snsrangeState = 0;
                break;

            default:
                break;
        }
    }


    /**
    Free data arrays.
    */
    void eraseDataArrays()
    {
        // Frees each file-backed range array and drops the array itself.
        int nChans = getConfig().getInt("NPhysicalChannels", 36);

        if ( _snsrangeDataArray != null ) {
            for ( int ii = 0; ii < nChans; ii++ ) {
                if ( _snsrangeDataArray[ii] != null ) {
                    _snsrangeDataArray[ii].cleanup();
                    _snsrangeDataArray[ii] = null;
                }
            }
            _snsrangeDataArray = null;
        }
    }


    /**
    Appends a message to an accumulated error string, separated by CRLF.
    */
    String errorAccum( String acc, String msg )
    {
        // Example: acc "A" and msg "B" give "A\r\nB". A null acc returns msg alone.
        if ( acc == null )
            return msg;
        else {
            acc = new StringBuffer().append(acc).append("\r\n").toString();
            return new StringBuffer().append(acc).append(msg).toString();
        }
    }


    /**
    Log a memory usage message to the user message system.
    */
    void gcDebug(String msg)
    {
        // Logs heap totals under debug mask 128.
        if ( isDebugMask(128) ) {
            UserMsg.debug(new StringBuffer().append(getName()).append(": ").append(msg).append(" Total: ").append(Runtime.getRuntime().
                totalMemory()).append(", Free: ").append(Runtime.getRuntime().freeMemory()).toString());
        }
    }


    /**
    Process state changes and counters for calibration check.  Averages the data of each
    channel and compares it to the limits for the current substate.
    */
    void processCalCheckData(SMARTSData d)
    {
        // Settle 3 s, switch to the 20 V range, then check zero, plus and minus references over 30
        // blocks per channel each. Write the results, restore the ranges and script 0, and settle
        // 10 s before going idle.
        double paramsTemp = 0.0;
        long nowTime = 0L;

          // Skips blocks while more than one block per channel is queued, so only current data is
          // used.
          if ( incomingQueueSize() > _nVChannels )

                return;

        switch (_calcheckState)
        {
            case 1:
			// Starting cal check.  Note time start for 3 second wait period.
			// Initialize other vars.
                _calcheckSyncChannel = d.getChNumber();
                _calcheckEndTime = d.getNominalStartTime() + 3000L;
                _calcheckState++;
                _ccFailedChannels = new Vector();
                _ccError = null;
                break;

            case 2:
			// Waiting for 3 second window for transients to settle out, then switch
			// to the 20V range.
                
				if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
							// Switch to 20V range.
                    long nsnsrange = System.currentTimeMillis();
                    displayToConsole("Set to 20V range");
                    // Puts every board on full-scale code 5 with suffix ",1" before measuring.
                    if ( ! sendVTDCommandsAndWait("vtd,5,5,5,5", ",1") ) {
                        UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                    }
                    			// Send DSP script command.
                    sendDSPCmdWaitForAck("scr,psc 16 10", -1, 60000, 4);
                    // Inputs settle for 10 s of data time plus the time the commands took.
                    _calcheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nsnsrange);
                    _calcheckState++;
                    _calcheckSubState = -1;
                }
                break;

            case 3:
			// Waiting for 10 second window for input to change.
			// Initialize counts var.
                if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
                    _calcheckDataArray = new SMARTSData[_nVChannels][30];
                    _calcheckCounts = new int[_nVChannels];
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        _calcheckCounts[ii] = 0;
                    }
                    _calcheckState++;
                }
                break;

            case 4:
			// Gathering data for each channel.  Go to next state if every
			// channel has 30 blocks of data.
                int arind = d.getChNumber() - 1;
				// Accumulate.
                if ( _calcheckCounts[arind] < 30 ) {
                    // Keeps the first 30 blocks per channel. A block arriving after a channel is
                    // full triggers the completion check.
                    _calcheckDataArray[arind][_calcheckCounts[arind]] = d;
                    _calcheckCounts[arind]++;
                }
				// Check for completion.
                else {
					// All channels full
                    boolean dataArrayFull = true;

                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        if ( _calcheckCounts[ii] < 30 ) {
                            dataArrayFull = false;
                            break;
                        }
                    }
					// If all full, then go to next state to average and display
					// data
                    if ( dataArrayFull )
                        _calcheckState++;
                }
                break;

            case 5:
			// Full array available for processing.  Log and display average of each channel,
			// comparing to limits in order to assign pass or fail.
                Object dc = null;
                try {
                    BufferedWriter bw = null;
                    String msg = null;
                    boolean append = true;
                    switch (_calcheckSubState)
                    {
                        case -1: msg = "Zero limits:";
                            append = false;
                            break;
                        case -2: msg = "Plus reference:";
                            break;
                        case -3: msg = "Minus reference:";
                            break;
                        }
                    // The zero pass overwrites the results file. The plus and minus passes append
                    // to it.
                    bw = new BufferedWriter(new FileWriter("/tmp/calchk_results.txt", append));
                    displayToConsole(msg);
                    if ( bw != null ) {
                        if ( _calcheckSubState == -1 )
                        {
                            paramsTemp = _psWorker.getPSParams().getDouble("Temp", 0.0);
                            bw.write(new StringBuffer().append("At temperature: ").append(Misc.places(
                                paramsTemp, 1)).append("C").toString());
                            bw.write("\r\n");
                        }
                        bw.write(msg);
                        bw.newLine();
                    }
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
					// Just average selected channel
                        int dataSampleSize = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            dataSampleSize += _calcheckDataArray[ii][jj].getNSamples();
                        }
                        int samples[] = new int[dataSampleSize];
                        int ljj = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            for ( int kk = 0; kk < _calcheckDataArray[ii][jj].getNSamples(); kk++ ) {
                                samples[ljj + kk] = _calcheckDataArray[ii][jj].getSamples()[kk];
                            }
                            ljj += _calcheckDataArray[ii][jj].getNSamples();
                        }
                        DataSet dr = new DataSet(samples);
                        double vRef = 20.0;
                        double scaleAdjust = getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize(
                            "$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", Integer.toString(ii + 1)),
                            8.388608E06);
                        // Volts = mean × 20 / FullScaleADCCounts. Example: a mean of 1048576 with
                        // 8388608 gives 2.5 V, which passes the plus check when within the limit
                        // of 2.5.
                        double fs = dr.mean() * vRef / scaleAdjust;
                        boolean pass = false;
                        switch (_calcheckSubState)
                        {
                            case -1: 
                                if ( Math.abs(fs) <= _calcheckZeroLimit ) {
                                    pass = true;
                                }
                                break;
                            case -2: 
                                if ( Math.abs(2.5 - fs) <= _calcheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            case -3: 
                                if ( Math.abs(-2.5 - fs) <= _calcheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            }
                        String result = null;
                        if ( pass ) {
						// Pass
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Pass").toString();
                        }
                        else {
						// Fail, log with different label
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Fail").toString();
                            if ( !_ccFailedChannels.contains(new StringBuffer().append("").append(ii + 1).
                                toString()) ) {
                                _ccFailedChannels.add(new StringBuffer().append("").append(ii + 1).toString());
                            }
                        }
                        displayToConsole(result);
                        if ( bw != null ) {
                            bw.write(result);
                            bw.write("\r\n");
                        }
                    }
                    bw.close();
                    Object bw2 = null;
				// If state is minus reference, then set status display in calcheck_result.txt
                    if ( _calcheckSubState == -3 ) {
                        BufferedWriter bw1 = null;
                        bw1 = new BufferedWriter(new FileWriter("/tmp/calcheck_result.txt"));
                        String resultFile = null;
                        if ( _ccFailedChannels.size() == 0 ) {

						// Pass silently
                            resultFile = "PASS";
                        }
                        else {
						// Log as fail, add channel numbers separated by commas.
                            resultFile = "FAILED Cal Check on channels ";
                            for ( int ii = 0; ii < _ccFailedChannels.size(); ii++ ) {
                                if ( ii > 0 ) {
                                    resultFile = new StringBuffer().append(resultFile).append(", ").toString();
                                }
                                resultFile = new StringBuffer().append(resultFile).append((String)
                                    _ccFailedChannels.get(ii)).toString();
                            }
                        }
                        bw1.write(resultFile);
                        bw1.newLine();
                        bw1.close();
                        bw1 = null;
					// No further calcheck operations,go to the Return to Operational state.
                        _calcheckState++;
                        break;
                    }		
				// Determine next state - up and down must come in a particular order
                    switch (_calcheckSubState)
                    {
                        // Zero is followed by the plus reference command, and plus by the minus
                        // one. Each returns to the 10 s wait.
                        case -1: 
                            sendDSPCmdWaitForAck("scr,psc 1c 1", -1, 60000, 4);

                            _calcheckEndTime = d.getNominalStartTime() + 10000L;
                            _calcheckState = 3;
                            _calcheckSubState--;
                            break;
                        case -2: 
                            sendDSPCmdWaitForAck("scr,psc 1c 2", -1, 60000, 4);

                            _calcheckEndTime = d.getNominalStartTime() + 10000L;
                            _calcheckState = 3;
                            _calcheckSubState--;
                            break;
                    }
                }
                catch(IOException ioe) {
                    displayToConsole(new StringBuffer().append("CalCheck error: ").append(ioe.toString()).toString());
                    _calcheckState = 6;
                }
                break;

            case 6:
			// Return to Operational state.  Note time, then reset to the original
			// voltage range.
                nowTime = System.currentTimeMillis();
                displayToConsole("Return to original voltage range.");
                // A null command restores each board's base VTD setting.
                if ( !sendVTDCommandsAndWait(null, ",1") ) {
                    UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                }
			// Set back to active states
                for ( int ii = 0; ii < _nBFBoards; ii++ ) {
                    doSensorScript(0, ii);
                }
                _calcheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nowTime);
                _calcheckState = 7;
                break;

            case 7:
			// Wait for return to the original range.  Note end of test,
			// resetting state variables.
                if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
                    displayToConsole("CalCheck complete.");
					// Free up data array to save memory
                    _calcheckDataArray = (SMARTSData[][]) null;
                    _calcheckCounts = null;
                    _calcheckState = 0;
                }
                break;

            default:
                break;
        }
    }


    /**
    Process incoming collected data in the DAC calibration check.
    */
    void processDacCheckData(SMARTSData d)
    {
        // Same flow as the calibration check, but using the DAC at its middle, full and zero
        // codes, with ±5 V expected.
        double paramsTemp = 0.0;
        long nowTime = 0L;

          if ( incomingQueueSize() > _nVChannels )

                return;

        switch (_daccheckState)
        {
            case 1:
			// Starting DAC check - allow 3 seconds for transients to die down.
                _daccheckSyncChannel = d.getChNumber();
                _daccheckEndTime = d.getNominalStartTime() + 3000L;
                _daccheckState++;
                _dcFailedChannels = new Vector();
                _dcError = null;
                break;

            case 2:
			// Waiting for 3 second window for transients to settle out, then switch
			// to the 20V range.
			
                    if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
				// Switch to 20V range.
                    long nsnsrange = System.currentTimeMillis();
                    displayToConsole("Set to 20V range");		
                    if ( !sendVTDCommandsAndWait("vtd,5,5,5,5", ",1") ) {
                        UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                    }
				// Send DSP script commands.
                    sendDSPCmdWaitForAck(new StringBuffer().
					append("scr,psc 30 8000").append(
					",psc 1c 00").append(
					",psc 16 10").toString(),  -1, 60000, 4);
                    _daccheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nsnsrange);
                    _daccheckState++;
                    _daccheckSubState = -1;
                }
                break;

            case 3:
			// Waiting for 10 second window for input to change.
			// Initialize counts var.
                if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
                    _daccheckDataArray = new SMARTSData[_nVChannels][30];
                    _daccheckCounts = new int[_nVChannels];
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        _daccheckCounts[ii] = 0;
                    }
                    _daccheckState++;
                }
                break;

            case 4:
			// Gathering data for each channel.  Go to next state if every
			// channel has 30 blocks of data.
                int arind = d.getChNumber() - 1;
				// Accumulate.
                if ( _daccheckCounts[arind] < 30 ) {
                    _daccheckDataArray[arind][_daccheckCounts[arind]] = d;
                    _daccheckCounts[arind]++;
                }
				// Check for completion.
                else {
					// All channels full
                    boolean dataArrayFull = true;

                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        if ( _daccheckCounts[ii] < 30 ) {
                            dataArrayFull = false;
                            break;
                        }
                    }
					// If all full, then go to next state to average and display
					// data
                    if ( dataArrayFull )
                        _daccheckState++;
                }
                break;

            case 5:
			// Full array available for processing.  Log and display average of each channel,
			// comparing to limits in order to assign pass or fail.
                Object dc = null;
                try {
                    BufferedWriter bw = null;
                    String msg = null;
                    boolean append = true;
                    switch (_daccheckSubState)
                    {
                        case -1: msg = "Zero limits:";
                            append = false;
                            break;
                        case -2: msg = "Plus check:";
                            break;
                        case -3: msg = "Minus check:";
                            break;
                        }
                    bw = new BufferedWriter(new FileWriter("/tmp/dacchk_results.txt", append));
                    displayToConsole(msg);
                    if ( bw != null ) {
                        if ( _daccheckSubState == -1 )
                        {
                            paramsTemp = _psWorker.getPSParams().getDouble("Temp", 0.0);
                            bw.write(new StringBuffer().append("At temperature: ").append(Misc.places(
                                paramsTemp, 1)).append("C").toString());
                            bw.write("\r\n");
                        }
                        bw.write(msg);
                        bw.newLine();
                    }
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
					// Just average selected channel
                        int dataSampleSize = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            dataSampleSize += _daccheckDataArray[ii][jj].getNSamples();
                        }
                        int samples[] = new int[dataSampleSize];
                        int ljj = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            for ( int kk = 0; kk < _daccheckDataArray[ii][jj].getNSamples(); kk++ ) {
                                samples[ljj + kk] = _daccheckDataArray[ii][jj].getSamples()[kk];
                            }
                            ljj += _daccheckDataArray[ii][jj].getNSamples();
                        }
                        DataSet dr = new DataSet(samples);
                        double vRef = 20.0;
                        double scaleAdjust = getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize(
                            "$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", Integer.toString(ii + 1)),
                            8.388608E06);
                        double fs = dr.mean() * vRef / scaleAdjust;
                        boolean pass = false;
                        switch (_daccheckSubState)
                        {
                            case -1: 
                                if ( Math.abs(fs) <= _daccheckZeroLimit ) {
                                    pass = true;
                                }
                                break;
                            case -2: 
                                // The plus and minus checks expect ±5.0 V within the full-scale
                                // limit.
                                if ( Math.abs(5.0 - fs) <= _daccheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            case -3: 
                                if ( Math.abs(-5.0 - fs) <= _daccheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            }
                        String result = null;

                        if ( pass ) {
						// Pass
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Pass").toString();
                        }
                        else {
						// Fail, log with different label
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Fail").toString();
                            if ( !_dcFailedChannels.contains(new StringBuffer().append("").append(ii + 1).
                                toString()) ) {
                                _dcFailedChannels.add(new StringBuffer().append("").append(ii + 1).toString());
                            }
                        }
                        displayToConsole(result);
                        if ( bw != null ) {
                            bw.write(result);
                            bw.write("\r\n");
                        }
                    }
                    bw.close();
                    Object bw2 = null;
				// If state is minus check, then set status display in daccheck_result.txt
                    if ( _daccheckSubState == -3 ) {
                        BufferedWriter bw1 = null;
                        bw1 = new BufferedWriter(new FileWriter("/tmp/daccheck_result.txt"));
                        String resultFile = null;
                        if ( _dcFailedChannels.size() == 0 ) {

						// Pass silently
                            resultFile = "PASS";
                        }
                        else {
						// Log as fail, add channel numbers separated by commas.
                            resultFile = "FAILED DAC Check on channels ";
                            for ( int ii = 0; ii < _dcFailedChannels.size(); ii++ ) {
                                if ( ii > 0 ) {
                                    resultFile = new StringBuffer().append(resultFile).append(", ").toString();
                                }
                                resultFile = new StringBuffer().append(resultFile).append((String)
                                    _dcFailedChannels.get(ii)).toString();
                            }
                        }
                        bw1.write(resultFile);
                        bw1.newLine();
                        bw1.close();
                        bw1 = null;
					// No further daccheck operations, go to the Return to Operational state.
                        _daccheckState++;
                        break;
                    }		
				// Determine next state - up and down must come in a particular order
                    switch (_daccheckSubState)
                    {
                        case -1: 
                            // Zero is followed by DAC ffff (plus), and plus by DAC 0000 (minus).
                            sendDSPCmdWaitForAck("scr,psc 30 ffff", -1, 60000, 4);

                            _daccheckEndTime = d.getNominalStartTime() + 10000L;
                            _daccheckState = 3;
                            _daccheckSubState--;
                            break;
                        case -2: 
                            sendDSPCmdWaitForAck("scr,psc 30 0000", -1, 60000, 4);

                            _daccheckEndTime = d.getNominalStartTime() + 10000L;
                            _daccheckState = 3;
                            _daccheckSubState--;
                            break;
                    }
                }
                catch(IOException ioe) {
                    displayToConsole(new StringBuffer().append("DacCheck error: ").append(ioe.toString()).toString());
                    _daccheckState = 6;
                }
                break;

            case 6:
			// Return to Operational state.  Reset to the original voltage range.
                nowTime = System.currentTimeMillis();
                displayToConsole("Return to original voltage range.");
                if ( !sendVTDCommandsAndWait(null, ",1") ) {
                    UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                }
			// Set back to active states
                for ( int ii = 0; ii < _nBFBoards; ii++ ) {
                    doSensorScript(0, ii);
                }
                _daccheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nowTime);
                _daccheckState++;
                break;

            case 7:
			// Wait for return to the original range.  Note end of test,
			// resetting state variables.
                if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
                    displayToConsole("DacCheck complete.");
					// Free up data array to save memory
                    _daccheckDataArray = (SMARTSData[][]) null;
                    _daccheckCounts = null;
                    _daccheckState = 0;
                }
                break;

            default:
                break;
        }
    }

  /**
   * Advances one step per current block. Delays are counted in sync-channel blocks, as 30 plus the
   * seconds spent since the step began. Example: 4 s of commands give 34 ticks.
   */
  void processLoopBackData ( SMARTSData pData )
  {
    double vExp, vAct;

    /*
     * Do not do anything if a large amount of packets still in queue. This
     * makes sure that we process only current data packets.
     */
    if ( incomingQueueSize() > _nVChannels )
    {
      return;
    }

    switch ( _lbState )
    {
      // Test is idle. Waiting for event.
      case 0:
        break;

      // Start-up. Select the sync channel
      case 1:
        // The first block's channel becomes the sync channel, and three of its blocks pass before
        // the test starts.
        _lbSyncChannel = pData.getChNumber();
        _lbDelay = 3;
        _lbState = 2;
        break;

      // Settling. Waiting a while before doing anything
      case 2:
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
            _lbState = 3;
        }
        break;

      // Start the selected test
      case 3:
        _lbError = null;

        /*
         * Start timer
         */
        _lbTimeStart = System.currentTimeMillis();

        // Mode 0 checks the mass-position outputs through the sensor control bits. Mode 1 checks
        // the CAL DAC against MPOS1, or Ch4 with an internal deck. Mode 2 checks the four input
        // channels across the power and range settings.
        switch ( Misc.atoi(_lbArgs[1]) )
        {
          case 0:
            _lbVExpected[0] = Misc.atod(_lbArgs[2]);
            _lbVExpected[1] = Misc.atod(_lbArgs[3]);
            _lbVExpected[2] = Misc.atod(_lbArgs[4]);
            _lbVExpected[3] = Misc.atod(_lbArgs[5]);
            _lbVRange = Misc.atod(_lbArgs[6]);
            _lbCheckIx = 0;
            _lbState = 4;
            break;

          case 1:
            for ( int b = 0; b < _nBFBoards; b++)
            {
              // With an internal deck, board 0 gets VTD ",0" and its own routing. Other boards get
              // the external routing script.
              if ( b == 0 && _internalDeck )
              {
                /*
                 * Internal deck; send the base VTD command with ",0" and
                 * configure the DSP.
                 */
                if ( !sendVTDCmdWaitForAck(_vtdBaseCmd[b] + ",0", b, 30000, 10) )
                  UserMsg.error(getName() + ": BF" + b + "; Timeout sending VTD,x,x,x,x,0 command");
                sendDSPCmdWaitForAck("scr,psc 30 8000,psc 16 DF", b, 60000, 4);
              }
              else
              {
                /*
                 * External deck; configure the DSP.
                 */
                sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 00,psc 16 4F", b, 60000, 4);
              }
            }
            _lbDACVal[0] = 0;
            _lbDACVal[1] = Misc.atoi(_lbArgs[2]);
            _lbDACVal[2] = - Misc.atoi(_lbArgs[2]);
            _lbVExpected[0] = 0.0;
            _lbVExpected[1] = Misc.atod(_lbArgs[3]);
            _lbVExpected[2] = - Misc.atod(_lbArgs[3]);
            _lbVRange = Misc.atod(_lbArgs[4]);
            _lbCheckIx = 0;
            _lbState = 7;
            break;

          case 2:
            /*
             * Configure the DSP on all boards.
             */
            
          sendDSPCmdWaitForAck("scr,psc 30 8000,psc 16 2F", -1, 60000, 4);

          /*
           * DSP: Set CAL DAC value from argument
           */
          sendDSPCmdWaitForAck("scr,psc 30 " + Misc.toHex(0x8000 + Misc.atoi(_lbArgs[2]), 4), -1, 60000, 4);

          _lbVExpected[0] = Misc.atod(_lbArgs[3]);
          _lbVExpected[1] = - Misc.atod(_lbArgs[3]);
          _lbVRange = Misc.atod(_lbArgs[4]);

          _lbCheckIx = 0;
          _lbState = 10;
          break;

        default:
          break;
      }
      break;

    // Set calibration DAC to LB value
    case 7:
      /*
       * Set CAL DAC to 0 or specified value
       */
      displayToConsole("Setting CAL DAC value to " + _lbDACVal[_lbCheckIx]);
      // Example: 1000 sends 0x83E8, and -1000 sends 0x7C18.
      sendDSPCmdWaitForAck("scr,psc 30 " + Misc.toHex(0x8000 + _lbDACVal[_lbCheckIx], 4), -1, 60000, 4);

      /*
       * Wait a while to make sure that data from previous iteration were
       * flushed
       */
      _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
      _lbState = 8;
      _lbData = new SMARTSData[_nVChannels];
      displayToConsole("Waiting data to settle");
      break;

    // Settling. Collecting channel data
    case 8:
      int chIx = pData.getChNumber() - 1;
      if ( chIx >= 0 && chIx < _nVChannels )
        _lbData[chIx] = pData;
      if ( _lbSyncChannel == pData.getChNumber() )
      {
        _lbDelay -= 1;
        if ( _lbDelay <= 0)
          _lbState = 9;
      }
      break;

    // Check DAC voltages
    case 9:
      for ( int b = 0; b < _nBFBoards; b++)
      {
        if ( _sohPkts[b] == null )
        {
          _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": NO SOH data for BF" + b);
        }
        else
        {
          if ( b == 0 && _internalDeck )
          {
            // The internal deck reads Ch4 as mean / 0x800000 × 5 V. Others read MPOS1 in mV /
            // 1000.
            DataSet chData = new DataSet(_lbData[3].getSamples());
            vAct = (chData.mean() / 0x00800000) * 5.0;
          }
          else
            vAct = (double)_sohPkts[b].getMassPos(0)/1000.0;
          if ( Math.abs(vAct - _lbVExpected[_lbCheckIx]) > _lbVRange )
          {
            if ( b == 0 && _internalDeck )
              _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": Voltage check for " +
                                      "Ch4" + " for BF" + b + " - s/b " + _lbVExpected[_lbCheckIx] + ", is " + vAct);
            else
              _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": Voltage check for " +
                                      "MPOS1" + " for BF" + b + " - s/b " + _lbVExpected[_lbCheckIx] + ", is " + vAct);
          }
        }
      }
      _lbCheckIx += 1;
      if ( _lbCheckIx >= _lbDACVal.length)
        _lbState = 98;
      else
      {
        _lbTimeStart = System.currentTimeMillis();
        _lbState = 7;
      }
      break;

    // Set sensor power
    case 10:
      /*
       * Set four-channel power mode for given power and voltage range setting
       */
      int pwBits = _lbCheckIx & 0x0001;
      // _lbCheckIx runs from 0 to 5, giving (range 0, power 0), (0,1), (1,0), (1,1), (2,0) and
      // (2,1).
      int vtdBits = _lbCheckIx / 2;
      _lbData = new SMARTSData[_nVChannels];
      displayToConsole("Setting sensor power bits to " + pwBits);
      for (int b = 0; b < _nBFBoards; b++)
      {
        if ( b == 0 && _internalDeck )
        {
          if ( !sendVTDCmdWaitForAck("vtd," + vtdBits + "," + vtdBits + "," + vtdBits + "," + vtdBits + ",1", b, 30000, 10) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending VTD,x,x,x,x,1 command");
          // With an internal deck, board 0 gets power through register 1D, with the value pwBits ×
          // 8.
          if ( !sendDSPCmdWaitForAck("scr,psc 1D " + pwBits*8, b, 60000, 4) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending psc 1D command");
        }
        else
        {
          if ( !sendVTDCmdWaitForAck("vtd," + vtdBits + "," + vtdBits + "," + vtdBits + "," + vtdBits + "," + pwBits, b, 30000, 10) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending VTD,x,x,x,x,p command");
        }
      }
      if ( !sendDSPCmdWaitForAck("scr,psc 16 2F", -1, 60000, 4) )
        _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending psc 16 command");
      _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
      _lbState = 11;
      displayToConsole("Waiting input data to settle");
      break;

    // Wait for 4-chan packet
    case 11:
      chIx = pData.getChNumber() - 1;
      if ( chIx >= 0 && chIx < _nVChannels )
        _lbData[chIx] = pData;
      if ( _lbSyncChannel == pData.getChNumber() )
      {
        _lbDelay -= 1;
        if ( _lbDelay <= 0)
          _lbState = 12;
      }
      break;

    // Check voltages of 4-chan packet
    case 12:
      vtdBits = _lbCheckIx / 2;
      pwBits = _lbCheckIx & 0x0001;
      int firstCh = 0;
      // With an internal deck, only channels from the fourth onward are checked.
      if ( _internalDeck )
        firstCh = 3;
      for ( int ch = firstCh; ch < _nVChannels; ch++)
      {
        if ( _lbData[ch] == null )
          _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": NO data for channel " + (ch+1));
        else
        {
          double fscl = 0.0;
          switch ( vtdBits )
          {
            case 0:
              fscl = 2.5; break;
            case 1:
              fscl = 5.0; break;
            case 2:
              fscl = 20.0; break;
          }
          DataSet chData = new DataSet(_lbData[ch].getSamples());
          // Range codes 0, 1 and 2 map to full scales of 2.5, 5 and 20 V.
          vAct = (chData.mean() / 0x00800000) * fscl;
          // With power off, the internal deck's Ch4 must read near 0 V.
          if ( ch == 3 && (pwBits == 0) && _internalDeck)
          {
            if ( Math.abs(vAct) > _lbVRange )
              _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Voltage check for " +
                                      "channel " + (ch+1) + " - s/b " + _lbVExpected[pwBits] + ", is " + vAct);
          }
          else
          {
            vExp = _lbVExpected[pwBits];
            if ( Math.abs(vAct - vExp) > _lbVRange )
              _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Voltage check for " +
                                      "channel " + (ch+1) + " - s/b " + vExp + ", is " + vAct);
          }
        }
      }
      _lbCheckIx += 1;
      if ( _lbCheckIx >= 6 )
        _lbState = 98;
      else
      {
        _lbTimeStart = System.currentTimeMillis();
        _lbState = 10;
      }
      break;

      // Set sensor control bits to LB value
      case 4:
        displayToConsole("Setting sensor control bits to 0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2));
        /*
         * Set sensor control bits to selected value
         */
        sendDSPCmdWaitForAck("scr,psc 1D " + Misc.toHex(_lbSCtlBits[_lbCheckIx], 1), -1, 60000, 4);

        /*
         * Wait a while to make sure that data from previous iteration were
         * flushed
         */
        _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
        _lbState = 5;
        displayToConsole("Waiting MPOS data to settle");
        break;

      // Settling. Waiting a while to collect MPOS data
      case 5:
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
            _lbState = 6;
        }
        break;

      // Check MPOS voltages
      case 6:
        for ( int b = 0; b < _nBFBoards; b++)
        {
          if ( _sohPkts[b] == null )
          {
            _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) + ": NO SOH data for BF" + b);
          }
          else
          {
            if ( b != 0 || ! _internalDeck )
            {
              // Checks the expected MPOS output against its voltage, and the other MPOS against
              // _lbVExpected[0]. Board 0 with an internal deck is skipped.
              vAct = (double)_sohPkts[b].getMassPos(_lbExpMPOSIx[_lbCheckIx])/1000.0;
              vExp = _lbVExpected[_lbExpVoltage[_lbCheckIx]];
              if ( Math.abs(vAct - vExp) > _lbVRange )
              {
                _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) +
                                      ": Voltage check for MPOS" + (_lbExpMPOSIx[_lbCheckIx]+1) +
                                      " for BF" + b + " - s/b " + vExp + ", is " + vAct);
              }
              vAct = (double)_sohPkts[b].getMassPos(_lbOtherMPOSIx[_lbCheckIx])/1000.0;
              vExp = _lbVExpected[0];
              if ( Math.abs(vAct - vExp) > _lbVRange )
              {
                _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) +
                                      ": Voltage check for MPOS" + (_lbOtherMPOSIx[_lbCheckIx]+1) +
                                      " for BF" + b + " - s/b " + vExp + ", is " + vAct);
              }
            }
          }
        }
        _lbCheckIx += 1;
        if ( _lbCheckIx >= _lbSCtlBits.length)
          _lbState = 98;
        else
        {
          _lbTimeStart = System.currentTimeMillis();
          _lbState = 4;
        }
        break;

      // Restore settings and publish results
      case 98:
        _lbTimeStart = System.currentTimeMillis();
        /*
         * Return to original voltage range. Return sensor control to original
         * setting.
         */
        displayToConsole("Return to original voltage range.");
        // Restores the base VTD, the DAC and routing registers and script 0, then publishes PASS
        // or the collected errors.
        if ( !sendVTDCommandsAndWait(null, ",1") )
          UserMsg.error(getName() + ": Timeout sending VTD,x,x,x,x,1 command");
        sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 03,psc 16 0F", -1, 60000, 4);
        sendDSPCmdWaitForAck("scr,psc 1D 0", -1, 60000, 4);
        for ( int b = 0; b < _nBFBoards; b++)
          doSensorScript(0, b);
        /*
         * Publish test results
         */
        publishResults("LOOPBACKATE", _lbError);
        _lbDelay = 10 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
        _lbState = 99;
        break;

      // Wait a bit more before going to idle
      case 99:
        // After ten or more further sync blocks, the test clears its buffers and goes idle.
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
          {
            /*
             * Clear memory
             */
            _lbArgs = null;
            _lbData = null;
            _lbState = 0;
          }
        }
        break;

      default:
        break;
    }
  }

  //
  // Worker for the status file.
  //
  private static class PSIOWorker extends Thread
  {
    /**
     * The bit value 32 is set in Flags while time quality is 90 or more. The EventLED codes are 0
     * for none and 2 or 3 for storing and stored.
     */
    private final int FLAGS_OUTPUT_BIT_ON = 2;
    private final int FLAGS_STATUS_LED_BADTIME = 0;
    private final int FLAGS_STATUS_LED_GOODTIME = 32;

    private final int EVENT_LED_NONE = 0;
    private final int EVENT_LED_STREAMING = 1;
    private final int EVENT_LED_STORING = 2;
    private final int EVENT_LED_STORED = 3;

    private Parameters _psParams = new Parameters();
    private String _filename = null;
    private RandomAccessFile _io = null;
    private int _flagsOutVal = 0;
    private int _eventLEDOutVal = 0;
    private boolean _outputRequired = true;
    private int _lastTimeQuality = -1;
    private int _lastRecordingLEDStatus = -1;
    
    private final RockFrontEnd frontEnd;
    
    public PSIOWorker(RockFrontEnd frontEnd, String filename)
    {
      this.frontEnd = frontEnd;
      _filename = filename;
    }
    
    private void addFlagsVal(int arg)
    {
      setFlagsVal(_flagsOutVal | arg);
    }

    private void subFlagsVal(int arg)
    {
      setFlagsVal(_flagsOutVal & ~arg);
    }

    /**
     * Marks output as needed only when the flags change. setEventLED always marks it.
     */
    private void setFlagsVal(int arg)
    {
      if (_flagsOutVal != arg) {
        _flagsOutVal = arg;
        _outputRequired = true;
      }
    }

    private void setEventLED(int arg)
    {
      _eventLEDOutVal = arg;
      _outputRequired = true;
    }

    /**
     * The outer loop reopens the status file after any I/O error, 5 s later, until quit or
     * shutdown.
     */
    public void run()
    {
      while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
        try {
          int b = 0;
          // Each reopen resets the flags and LED, delays the ops and SOH debug sends by 2 minutes,
          // and forces a ping.
          _io = new RandomAccessFile(_filename, "rw");
          byte[] tmp = new byte[2048];
          setFlagsVal(0);
          setEventLED(EVENT_LED_NONE);
          frontEnd._blackfinOpsSendTime = System.currentTimeMillis() + 120000L;
          frontEnd._sohDebugInfoSendTime = System.currentTimeMillis() + 120000L;
          frontEnd._rhPingTime = 0L;
          // Main Loop.
          while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", frontEnd._digitizerId),"" + System.currentTimeMillis());
            // Reads up to 2048 bytes, and treats an empty read as an error. Every read and write
            // seeks back to 0.
            b = _io.read(tmp);
            if (b < 1) {
              throw new IOException("Read error.");
            }
            _io.seek(0L);
            // The text is loaded as key=value lines into the same Parameters object that
            // getPSParams returns.
            _psParams.load(new String(tmp, 0, b));
            Misc.sleep(1000L);
            // On a time quality change the good-time bit is updated. At quality 100 the last lock
            // time is copied to LockedSince, and below 100 LockedSince is cleared.
            if (frontEnd._timeQuality != _lastTimeQuality) {
              // Set the time quality bit.
              if (frontEnd._timeQuality >= 90) {
                addFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              } else {
                subFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              }
              // If good, store the last lock time.
              if (frontEnd._timeQuality == 100) {
                String val = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", frontEnd._digitizerId));
                if (val != null) {
                  RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), val);
                }
                // Otherwise clear it to signify a problem.
              } else {
                RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), null);
              }
              _lastTimeQuality = frontEnd._timeQuality;
            }

            // Let's do something with the recording LED here.
            int ledStatus = EVENT_LED_NONE;
            // State 0 shows stored when EventCount is above 0. State 1 shows storing. State 2
            // shows storing once, then returns to 0.
            switch (frontEnd._recordingState) {
              // Socket only or off.
              case 0:
                if (SMARTSModule.getPersistentConfig().getInt("EventCount", 0) > 0) {
                  ledStatus = EVENT_LED_STORED;
                  frontEnd.eventState(true);
                } else {
                  ledStatus = EVENT_LED_NONE;
                  frontEnd.eventState(false);
                }
                break;
              // Storing
              case 1:
                ledStatus = EVENT_LED_STORING;
                frontEnd.eventState(true);
                break;
              // Storing, but then stopped.
              case 2:
                ledStatus = EVENT_LED_STORING;
                frontEnd._recordingState = 0;
                frontEnd.eventState(true);
                break;
            }
            if (ledStatus != _lastRecordingLEDStatus) {
              setEventLED(ledStatus);
              _lastRecordingLEDStatus = ledStatus;
            }
            // Flags and EventLED are written only after a change.
            if (_outputRequired) {
              _outputRequired = false;
              String bufOut = "Flags=" + _flagsOutVal + "\n" + "EventLED=" + _eventLEDOutVal + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
            }
            // Battery test results.
            if (frontEnd._batteryTest >= 0) {
              String bufOut = "BattTest=" + frontEnd._batteryTest + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._batteryTest = -1;
            }
            // External charger test results.
            if (frontEnd._externalChargerTest >= 0) {
              String bufOut = "ExtChgTest=" + frontEnd._externalChargerTest + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._externalChargerTest = -1;
            }
            // Sensor power.
            if (frontEnd._sensorPower >= 0) {
              String bufOut = "SensorPwr=" + frontEnd._sensorPower + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._sensorPower = -1;
            }
            // blackfinOps stuff
            if (System.currentTimeMillis() > frontEnd._blackfinOpsSendTime) {
              String cmd = "ops," + RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", frontEnd._digitizerId), "25");
              if (frontEnd._recordingState == 1) {
                cmd = cmd + ",1";
              } else {
                cmd = cmd + ",0";
              }
              for (int i = 2; i < 16; i++) {
                cmd = cmd + ",0";
              }
              frontEnd.sendDSPCmd(cmd, -1);
              if (frontEnd.getConfig().getInt("NPhysicalChannels",36) >= 24) {
                System.gc();
              }
              frontEnd._blackfinOpsSendTime = System.currentTimeMillis() + 600000L;
            }
            // Debug SOH.
            if (frontEnd.isDebugMask(1024)) {
              // Under debug mask 1024, a one-line SOH summary is logged every 2 minutes.
              if (System.currentTimeMillis() > frontEnd._sohDebugInfoSendTime) {

                Parameters tmpParams = RuntimeParams.getParams();
                String message = "" + tmpParams.getValue("DataIntegrator.NArrivals", "N/A") + " ";
                message = message + frontEnd._timeQuality + " ";
                long cpuUsage = 0L;
                String tmp2 = JSupport.getCPULoad();
                if (tmp2 != null) {
                  cpuUsage = (long) (Misc.atod(tmp2) * 100.0D);
                }
                message = message + cpuUsage + " ";
                long memUsage = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
                message = message + memUsage + " ";
                
                if(frontEnd.isSOHAvailable())
                {
                int tmpInt2 = 0;
                RockDPktType_Soh soh = frontEnd._sohPkts[0];
                message = message + soh.getTcxoDac() + " ";
                message = message + soh.getTcxoDrift() + " ";
                int gpsSatInViewCount = soh.getGpsSatInView();
                message = message + gpsSatInViewCount + " ";
                tmpInt2 = soh.getGpsSatSNRCount();
                for (int i = 0; i < tmpInt2; i++) {
                  message = message + soh.getGpsSatNum(i) + ":" + Misc.places(soh.getGpsSatSNR(i), 2) + " ";
                }
                }

                UserMsg.debug(message);
                frontEnd._sohDebugInfoSendTime = System.currentTimeMillis() + 120000L;
              }
            }
            // Update the rh ping file.
            if (System.currentTimeMillis() > frontEnd._rhPingTime) {
              RockFrontEnd.updateRHPingFile();
              frontEnd._rhPingTime = System.currentTimeMillis() + 60000L;
            }
            // Sleep until it is time for a poll.
            sleepselect:
            {
              // Sleeps _pollingFrequency seconds, and stops early when _psUpdateNow is set.
              for (int i = 0; i < frontEnd._pollingFrequency; i++) {
                if (frontEnd._psUpdateNow) {
                  frontEnd._psUpdateNow = false;
                  break sleepselect;
                }
                Misc.sleep(1000L);
              }
            }
            if (frontEnd.isDebugMask(256)) {
              UserMsg.info("Total: " + Runtime.getRuntime().totalMemory() + " Free: " + Runtime.getRuntime().freeMemory());
            }
          } // END MAIN LOOP
        } catch (IOException ioE) {
          UserMsg.error("RockFrontEnd.PSIOWorker: " + ioE.toString());
        } finally {
          if (_io != null) {
            try { _io.close(); } catch (IOException closeE) {}
            _io = null;
          }
        }
        // Wait before reopening the file.
        if (frontEnd.isQuit() || SMARTSModule.isShutdownPending()) {
        } else {
          Misc.sleep(5000L);
        }
      } // END RECONNECT LOOP
    }

    /**
     * Returns the live object, updated in place on each poll.
     */
    public Parameters getPSParams()
    {
      return _psParams;
    }
  } // END PSIOWorker

  //
  // Worker for running NTRs.
  //
  private static class NTRWorker extends Thread
  {
    private final RockFrontEnd frontEnd;
    
    private NTRWorker(RockFrontEnd frontEnd)
    {
      this.frontEnd = frontEnd;
    }
    
    /**
     * Waits 30 s, then loops every 10 s. ntpchk runs only after 60 passes while the last check was
     * good, or on the next pass after a failure. An offset below 0.3 counts as synced.
     */
    public void run()
    {
      Misc.sleep(30000L);
      long timeStamp;
      int timeInt = 60;
      while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
        Parameters p = new Parameters();
        p.setValue("Argc", "6");
        p.setValue("Argv0", "ROCKDSPCMD");
        p.setValue("Argv1", "0");
        p.setValue("Argv2", "ntr");
        boolean isSynced = false;
        String result = "NTPCHK";
        if (timeInt >= 60) {
          try {
            String[] tmpStr = SystemCall.runWithStdIO("ntpchk", null, null);
            if (tmpStr != null) {
              double tmpDbl = Double.parseDouble(tmpStr[0]);
              if (Math.abs(tmpDbl) < 0.3D) {
                isSynced = true;
              }
            }
          } catch (Exception E) {
          }
          timeInt = 0;
        } else {
          isSynced = true;
        }
        if (isSynced) {
          String type = "RA";
          try {
            // The first line of /proc/kmi1hz becomes the type. "RA" is kept when reading fails.
            String[] tmpStr = SystemCall.runWithStdIO("cat /proc/kmi1hz", null, null);
            type = tmpStr[0];
          } catch (Exception E) {
          }
          while (true) {
            timeStamp = System.currentTimeMillis();
            long localTime3 = timeStamp % 1000L;
            // Waits for 350 to 650 ms into the second, then broadcasts ROCKDSPCMD to board 0 as
            // "ntr,<sec>,<µs>,<type>". Example: 1000500 ms gives 1000 and 500000.
            if (localTime3 > 350L && localTime3 < 650L) {
              p.setValue("Argv3", "" + (timeStamp / 1000L));
              p.setValue("Argv4", "" + (timeStamp % 1000L) * 1000L);
              p.setValue("Argv5", type);
              SMARTSModule.broadcast(p);
              break;
            }
            Misc.sleep(50L);
          }
        } else {
          timeInt = 60;
        }
        Misc.sleep(10000L);
        timeInt++;
      }
    }
  } // END NTRWorker

  //
  // Worker for running the noise test.
  //
  private static class NoiseTestWorker extends Thread
  {
    private final RockFrontEnd frontEnd;
    
    private NoiseTestWorker(RockFrontEnd frontEnd)
    {
      this.frontEnd = frontEnd;
    }
    
    /**
     * For each channel, the worker removes mean and trend and converts the RMS to dB relative to a
     * full-scale sine. It then checks the dB limits and an optional spectral peak limit, writes
     * the results files when limits are set, restores script 0 and returns the test to idle.
     */
    public void run()
    {
      boolean isPassed = true;
      double logTen = Math.log(10.0D);
      String failedChannels = null;

      BufferedWriter writer = null;

      frontEnd.gcDebug("NT_SETBACK");

      // Internal noise test: send the setup script command.
      if (frontEnd._noisetestInternal) {
        frontEnd.sendDSPCmdWaitForAck("scr,psc 16 0f", -1, 60000, 4);
      }

      // Runs one step below the current priority so the data path keeps up.
      setPriority(getPriority() - 1);

      try {
        // Initialize the file writer.
        if (frontEnd._noisetestUpperLimit > 0.0D) {
          String tmpStr = null;
          writer = new BufferedWriter(new FileWriter("/tmp/noise_results.txt"));
          if (writer != null) {
            tmpStr = "At temperature: " + Misc.places(frontEnd._psWorker.getPSParams().getDouble("Temp", 0.0D), 1) + "C";
            writer.write(tmpStr);
            writer.write("\r\n");
            tmpStr = null;
          }
        }

        // One buffer of duration × rate samples is reused for every channel, and DataSet is given
        // the channel's own count.
        int[] tmpCounts = new int[frontEnd._noisetestDuration * frontEnd._noisetestSampleRate];

        for (int tmpInt = 0; tmpInt < frontEnd._nVChannels; tmpInt++) {
          for (int tmpInt2 = 0; tmpInt2 < frontEnd._noisetestSampleCount[tmpInt]; tmpInt2++) {
            tmpCounts[tmpInt2] = frontEnd._noisetestDataArray[tmpInt].get(tmpInt2);
          }
          DataSet ds = new DataSet(tmpCounts, frontEnd._noisetestSampleCount[tmpInt]);
          PSDDataSet pds = new PSDDataSet(ds, frontEnd._noisetestSampleRate);
          double FS = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", frontEnd._digitizerId), "ch", "" + (tmpInt + 1)), 2.5D);
          double CS = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", frontEnd._digitizerId), "ch", "" + (tmpInt + 1)), 8388608.0D);
          pds.meanType(2); // Remove mean and trend.
          pds.removeMean();
          double stdDev = pds.rms(); // Calculates standard deviation.
          // dB = |20 log10((rms × FS/CS) / (FS/√2))|. Example: FS 2.5, CS 8388608 and 10 counts
          // RMS give about 115.5 dB.
          double xdb1 = FS * 2.0D / (2.0D * Math.sqrt(2.0D));
          double xdb2 = stdDev * FS / CS;
          double xdb3 = Math.log(xdb2 / xdb1);
          double xdb4 = 20.0D * xdb3;
          double xdb5 = xdb4 / logTen;
          double result = Math.abs(xdb5);
          Misc.sleep(10L);
          boolean ctPassed = false;
          String displayStr = null;
          // Check dB levels against the limits.
          if (frontEnd._noisetestUpperLimit > 0.0D) {
            // CheckdB levels.
            if ((result >= frontEnd._noisetestLowerLimit) && (result <= frontEnd._noisetestUpperLimit)) {
              displayStr = "Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB - Pass";
            } else {
              displayStr = "Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB - Fail";
              if (failedChannels == null) {
                failedChannels = "" + (tmpInt + 1);
              } else {
                failedChannels = failedChannels + ", " + (tmpInt + 1);
              }
              // Set when the dB check already listed the channel, so the peak check does not list
              // it again.
              ctPassed = true;
              isPassed = false;
            }
            frontEnd.displayToConsole(displayStr);
            if (writer != null) {
              writer.write(displayStr);
              writer.write("\r\n");
            }
          } else {
            frontEnd.displayToConsole("Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB");
          }

          if (frontEnd._noisetestFreqLimit > 0.0D) {
            // Fails when the PSD value at the dominant frequency between the low and high bounds
            // exceeds the limit.
            double freqPeak = pds.dominantFreq(frontEnd._noisetestLowFreq, frontEnd._noisetestHighFreq);
            double valPeak = pds.psdValueAtFreq(freqPeak);
            if (valPeak > frontEnd._noisetestFreqLimit) {
              isPassed = false;

              displayStr = "Ch" + (tmpInt + 1) + ": Peak of " + Misc.places(valPeak, 1) + " @ " + Misc.places(freqPeak, 1) + " Hz - Fail";
              if (ctPassed == false) {
                if (failedChannels == null) {
                  failedChannels = "" + (tmpInt + 1);
                } else {
                  failedChannels = failedChannels + ", " + (tmpInt + 1);
                }
              }
              frontEnd.displayToConsole(displayStr);
              if (writer != null) {
                writer.write(displayStr);
                writer.write("\r\n");
              }
            }
            Misc.sleep(10L);
          }
          ds = null;
          frontEnd.gcDebug("NT_CH" + (tmpInt + 1));
          // Each channel's file array is freed after analysis.
          frontEnd._noisetestDataArray[tmpInt].cleanup();
          frontEnd._noisetestDataArray[tmpInt] = null;
        }
        tmpCounts = null;
        if (frontEnd._noisetestUpperLimit > 0.0D) {
          writer.close();
          writer = null;
          BufferedWriter writer2 = new BufferedWriter(new FileWriter("/tmp/noisetest_result.txt"));
          if (isPassed) {
            writer2.write("PASS");
          } else {
            writer2.write("FAILED Noise test on channels " + failedChannels);
          }
          writer2.newLine();
          writer2.close();
          writer2 = null;
        }
      } catch (IOException ioE) {
        frontEnd.displayToConsole("NoiseTest error: " + ioE.toString());
      }
      // Script 0 runs on every board even after an I/O error.
      for (int i = 0; i < frontEnd._nBFBoards; i++) {
        frontEnd.doSensorScript(0, i);
      }
      frontEnd.displayToConsole("NoiseTest complete.");
      frontEnd._noisetestDataArray = null;
      frontEnd._noisetestSampleCount = null;
      frontEnd._noisetestCounts = null;
      frontEnd.gcDebug("NT_DONE");
      frontEnd._noisetestState = 0;
    }
  } // END NoiseTestWorker


    /**
     * A calibration worker. Launch one of these to do extended calibrations.
     */
    private static class CALWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _type;

        Parameters _params;

        public CALWorker(RockFrontEnd frontEnd, String type, Parameters params)
        {
            this.frontEnd = frontEnd;

            _type = type;

            _params = params;
        }

        /**
         * DAC measures zero and +full through the ADC on a 20 V range and derives the offset and
         * gain. AVXCLEAR erases 13 AVX entries. AVXMPOS1 and AVXMPOS2 average mass positions in
         * the two directions. AVXSINGLE sets an offset from one SOH voltage. Every branch ends
         * with a CALIBRATE COMPLETION broadcast.
         */
        public void run()
        {
            if (_type.equalsIgnoreCase("DAC")) {

                // Setup so that the ADC is given DAC output

                frontEnd._xscaleBasedCalibration = true;

                int bfNum = _params.getInt("Argv2", 0);

                int adcNum = (bfNum * 4) + 1;

                double fullScale = 20.0;

                double maxAdcCount = SMARTSModule.getHardwareConfig().getDouble(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", frontEnd._digitizerId), "ch", ""+adcNum), 
                    8388608.0);

                double offsetTol = _params.getDouble("Argv3", 0.5);

                double gainTol = _params.getDouble("Argv4", 0.5);

                // Range to max

                frontEnd.displayToConsole("Set to 20V range");

                frontEnd.sendVTDCmdWaitForAck("vtd,5,5,5,5,1", bfNum, 30000, 10);

                frontEnd.displayToConsole("BF"+bfNum+"; Connect DAC to inputs");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 00,psc 16 10", bfNum, 120000, 5);

                Misc.sleep(10000);

                // Clear any previous DAC calibration

                frontEnd.displayToConsole("BF"+bfNum+"; Clear any previous DAC calibration");

                // Suppresses history writes while the calibration is cleared and measured.
                frontEnd._skipCalReport = true;
                
                frontEnd.sendDSPCmd("cdc,0,0", bfNum);

                Misc.sleep(3000);

                // Measure zero

                frontEnd.displayToConsole("BF"+bfNum+"; Measure DAC at zero");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000", bfNum, 120000, 5);

                Misc.sleep(10000);

                // Averages 3000 points from channel bfNum*4+1 and converts them to volts on the 20
                // V scale.
                double dacAtZero = ((double)frontEnd.calAcquire(bfNum, 3000) * fullScale) / maxAdcCount;

                // Measure full scale

                frontEnd.displayToConsole("BF"+bfNum+"; Measure DAC at +full scale");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 ffff", bfNum, 120000, 5);

                Misc.sleep(10000);

                double dacAtFullScale = ((double)frontEnd.calAcquire(bfNum, 3000) * fullScale) / maxAdcCount;

                // Compute the computed changes to the calibration

                int offsetV = (int)java.lang.Math.round((dacAtZero / 2.0) * 1000.0);

                double fullSwingV = 5.00;

                // offset = round(zero / 2 × 1000) and gain = round(0x7fffffff × (5 / (full − zero)
                // − 1)). Example: zero 0.010 V and full 5.050 V give 5 and about -17,043,521.
                int gainV = (int)java.lang.Math.round((0x7fffffff * ((fullSwingV / (dacAtFullScale - dacAtZero)) - 1.0)));

                // Is anything out of range?

                boolean err = false;

                // Errors when |zero| > 5 × offsetTol or |gain| > 0x7fffffff × gainTol. Both
                // tolerances default to 0.5.
                if (java.lang.Math.abs(dacAtZero) > (fullSwingV * offsetTol)) {

                    err = true;
                }

                if (java.lang.Math.abs(gainV) > (0x7fffffff * gainTol)) {

                    err = true;
                }

                // Set the range back to normal

                frontEnd.displayToConsole("Return to original voltage range.");

                frontEnd.sendVTDCmdWaitForAck(frontEnd._vtdBaseCmd[bfNum]+",1", bfNum, 30000, 10);

                // Reset the DAC 

                frontEnd.displayToConsole("BF"+bfNum+"; Return DAC to original state");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 03,psc 16 0f", bfNum, 120000, 5);

                Misc.sleep(5000);

                frontEnd.doSensorScript(0, bfNum);

                frontEnd._xscaleBasedCalibration = false;

                frontEnd._skipCalReport = false;

                // Apply or toss the updated calibration

                if (!err) {

                    frontEnd.displayToConsole("BF"+bfNum+"; Save new DAC calibration");

                    frontEnd.sendDSPCmd("cdc,"+offsetV+","+gainV, bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    frontEnd.displayToConsole("Computed DAC calibration out of range: " + offsetV + ", " + gainV);

                    // Zero offset with a fixed gain

                    frontEnd.sendDSPCmd("cdc,0,-161050686", bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXCLEAR")) {

                // Erase calibration

                boolean err = false;

                int bfNum = _params.getInt("Argv2", 0);

                frontEnd.displayToConsole("BF"+bfNum+"; Clear any previous AVX calibration");

                frontEnd._skipCalReport = true;

                // Sends avx,1..13,0,0 and reports failure if the board has no SOH 5 s later.
                for (int i = 0; i < 13; i++) {

                    frontEnd.sendDSPCmd("avx,"+(i+1)+",0,0", bfNum);
                }

                // Wait for any SOH responses

                Misc.sleep(5000);

                frontEnd._mposSave = 0;

                if (frontEnd._sohPkts[bfNum] == null) {

                    err = true;
                }

                // Tell the caller

                if (!err) {

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Failed to erase");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXMPOS1")) {

                // Collect mass position values for averaging

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int mposType = _params.getInt("Argv5", 0);

                int channel = _params.getInt("Argv4", 0);

                int nSamples = 4;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                Misc.sleep(10000);

                // Four readings 12 s apart, after a 10 s wait, make the saved average.
                for (int j = 0; j < nSamples; j++) {

                    // Wait for values to update

                    Misc.sleep(12000);

                    // Take reading

                    sum += frontEnd._sohPkts[bfNum].getMassPos(channel);
                }

                frontEnd._mposSave = (int)(sum / (double)nSamples);

                // Report back

                Parameters p = new Parameters();

                p.setValue("Argc", "3");

                p.setValue("Argv0", "CALIBRATE");

                p.setValue("Argv1", "COMPLETION");

                p.setValue("Argv2", "OK");

                SMARTSModule.broadcast(p);

            } else if (_type.equalsIgnoreCase("AVXMPOS2")) {

                // Average and send to DSP

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int fwdRev = _params.getInt("Argv3", 0);

                int channel = _params.getInt("Argv4", 0);

                int mposType = _params.getInt("Argv5", 0);

                double rangeMin = _params.getDouble("Argv7", -0.05);

                double rangeMax = _params.getDouble("Argv8", 0.05);

                double gainMin = _params.getDouble("Argv9", -0.05);

                double gainMax = _params.getDouble("Argv10", 0.05);

                int nSamples = 4;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                Misc.sleep(10000);

                for (int j = 0; j < nSamples; j++) {

                    Misc.sleep(12000);

                    sum += frontEnd._sohPkts[bfNum].getMassPos(channel);
                }

                int fwdPos = (int)(sum / (double)nSamples);

                int revPos = frontEnd._mposSave;

                // Compute the values

                int offset = (int)((fwdPos + revPos) / 2.0);

                // Nominal full range

                double fullRange = 30000.0;

                // offset = (fwd + rev) / 2 and gain = (30000 − (rev − fwd)) / (rev − fwd) ×
                // 0x7fffffff. Example: rev 15200 and fwd -14800 give offset 200 and gain 0, inside
                // the default ±1500 offset band.
                int gain = (int)((fullRange - (revPos - fwdPos)) / (double)(revPos - fwdPos) * 0x7fffffff);

                boolean err = false;

                if (offset < (rangeMin * fullRange)) {

                    err = true;
                }
                if (offset > (rangeMax * fullRange)) {

                    err = true;
                }
                if (gain < (gainMin * 0x7fffffff)) {

                    err = true;
                }
                if (gain > (gainMax * 0x7fffffff)) {

                    err = true;
                }

                if (!err) {

                    frontEnd.sendDSPCmd("avx,"+(mposType+1)+","+offset+","+gain, bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    frontEnd.displayToConsole("Computed AVX calibration out of range: " + offset + ", " + gain);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXSINGLE")) {

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int expect = _params.getInt("Argv3", 0);

                int channel = _params.getInt("Argv4", 0);

                int mposType = _params.getInt("Argv5", 0);

                double fullRange = _params.getDouble("Argv6", 0.0);

                double rangeMin = _params.getDouble("Argv7", -0.05);

                double rangeMax = _params.getDouble("Argv8", 0.05);

                int nSamples = 1;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                for (int j = 0; j < nSamples; j++) {

                    sum += frontEnd._sohPkts[bfNum].getSOHVolts(channel);
                }

                int value = (int)(sum / (double)nSamples);

                // Compute offset + verify

                int offset = value - expect;

                boolean err = false;

                if (offset < (java.lang.Math.abs(expect) * rangeMin)) {

                    err = true;
                }
                if (offset > (java.lang.Math.abs(expect) * rangeMax)) {

                    err = true;
                }

                if (!err) {

                    if (mposType == 12) {

                        frontEnd.displayToConsole("BF"+bfNum+"; Save new AVX calibration");
                    }

                    frontEnd.sendDSPCmd("avx,"+(mposType+1)+","+offset+",0", bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    frontEnd.displayToConsole("Computed AVX calibration out of range: " + offset);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else {

                Parameters p = new Parameters();

                p.setValue("Argc", "3");

                p.setValue("Argv0", "CALIBRATE");

                p.setValue("Argv1", "COMPLETION");

                p.setValue("Argv2", "Unknown " + _type);

                SMARTSModule.broadcast(p);
            }
        }
    }

    /**
     * A Worker for just checking for one-wire devices.
     */
    private static class OWSBCheckWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _name;

        public OWSBCheckWorker(RockFrontEnd frontEnd, String name)
        {
            this.frontEnd = frontEnd;

            _name = name;
        }

        /**
         * Per board, clears old ack info, sends the OWSB script and needs an ack of 18 comma
         * fields. It skips two fields and reads offset, gain and type, then compares them with the
         * values expected for the board's _ipbPerBF mask. The first error stops the check.
         */
        public void run()
        {
            String err = null;

            frontEnd.displayToConsole(_name+" Checking for one-wire devices...");

            boolean pass = false;

            for (int i = 0; i < frontEnd._nBFBoards && err == null; i++) {

                frontEnd._ioManifold.clearAckInfo();

                pass = frontEnd.sendDSPCmdWaitForAck("scr,psc 7 0 0 0 0", i, 120000, 5);

                if (!pass) {

                    err = "BF"+i+": Failed to send OWSB request";

                    break;
                }

                if (frontEnd._ioManifold.ackInfo() == null) {

                    err = "BF"+i+": Got no OWSB ACK response";

                    break;

                } else {

                    StringTokenizer st = new StringTokenizer(frontEnd._ioManifold.ackInfo(), ",");

                    if (st.countTokens() != 18) {

                        err = "BF"+i+": OWSB response not 16 values: " + st.countTokens();

                        break;
                    }

                    // Toss the first two values

                    st.nextToken(); st.nextToken();

                    int afOffset = Misc.atoi(st.nextToken());

                    int afGain = Misc.atoi(st.nextToken());

                    int typeValue = Misc.atoi(st.nextToken());

                    // Check the device values against the IPB channel combination

                    switch(frontEnd._ipbPerBF[i]) {
                        // A mask of 7 expects 1,1,1 and 8 expects 2,2,30. 0xF expects 2,2,30 on
                        // board 0 with an internal deck and 3,3,31 otherwise. A mask of 0 only
                        // reports. Any other mask fails.
                        case 0:

                            // No IPBs

                            frontEnd.displayToConsole(_name+" BF"+i+": No IPBs being used");

                            break;

                        case 7:

                            if (afOffset != 1 || afGain != 1 || typeValue != 1) {

                                err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;                                
                            }

                            break;

                        case 8:

                            if (afOffset != 2 || afGain != 2 || typeValue != 30) {

                                err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                            }

                            break;

                        case 0xf:

                            if (i == 0 && frontEnd._internalDeck) {

                                // Internal deck on the first board

                                if (afOffset != 2 || afGain != 2 || typeValue != 30) {

                                    err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                                }

                            } else {

                                if (afOffset != 3 || afGain != 3 || typeValue != 31) {

                                    err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                                }
                            }

                            break;

                        default:

                            err = "BF"+i+": Invalid IPB channel combination";

                            break;
                    }
                }
            }

            frontEnd.publishResults(_name, err);
        }
    }

    /**
     * A Worker for running a simple VCO pull rate test.
     */
    private static class VCOCheckWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _name;

        int _secs;

        int _vcoDelta;

        int _minDrift;

        int _maxDrift;

        public VCOCheckWorker(RockFrontEnd frontEnd, String name, int secs, int vcoDelta, int minDrift, int maxDrift)
        {
            this.frontEnd = frontEnd;

            _name = name;

            _secs = secs;

            _vcoDelta = vcoDelta;

            _minDrift = minDrift;

            _maxDrift = maxDrift;
        }

        /**
         * Opens the timing loop, records a baseline drift over _secs, offsets the DAC and measures
         * drift again over _secs. It checks the pull, closes the loop and publishes. After 120 s
         * it writes the rate to a results file.
         */
        public void run()
        {
            String err = null;

            // Open the timing loop

            frontEnd.displayToConsole(_name+" Opening the timing loop...");

            frontEnd.sendDSPCmd("tim,dol,1", 0);

            Misc.sleep(10000);

            int baseDac = frontEnd._sohPkts[0].getTcxoDac();

            int drift0 = frontEnd._sohPkts[0].getTcxoDrift();

            // Baseline, over _secs seconds

            frontEnd.displayToConsole(_name+" Determining baseline drift...");

            Misc.sleep(_secs * 1000);

            int drift1 = frontEnd._sohPkts[0].getTcxoDrift();

            // Start the shift

            frontEnd.displayToConsole(_name+" Offsetting the VCO...");

            frontEnd.sendDSPCmd("tim,dac,"+(baseDac+_vcoDelta), 0);

            // Compute over _secs seconds

            frontEnd.displayToConsole(_name+" Determining VCO pull...");

            Misc.sleep(_secs * 1000);

            int drift2 = frontEnd._sohPkts[0].getTcxoDrift();

            // Check drift amount

            double pull = (drift2 - drift1 - (drift1 - drift0)) / ((double)_secs * (double)_vcoDelta);

            if (pull < _minDrift || pull > _maxDrift) {

                err = "Invalid pull of " + Misc.places(pull, 2) + " (s/b " + _minDrift + " to " + _maxDrift + ")";
            }

            // Close the timing loop

            frontEnd.displayToConsole(_name+" Closing the timing loop...");

            frontEnd.sendDSPCmd("tim,dol,0", 0);

            // Announce results

            frontEnd.publishResults(_name, err);

            // Let results be read and then print out to file

            Misc.sleep(120000);

            if (err == null) {

                err = "VCO pull rate: " + Misc.places(pull, 2) + " ns/count/sec";
            }

            try {

                BufferedWriter bw = new BufferedWriter(new FileWriter("/tmp/vcochk_results.txt", false));

                if (bw != null) {

                    bw.write("At temperature: " + Misc.places(frontEnd._psWorker.getPSParams().getDouble("Temp", 0.0), 1) + "C");

                    bw.write("\r\n");

                    bw.write(err);

                    bw.write("\r\n");

                    bw.close();

                    bw = null;
                }

            } catch (IOException e) {
            }
        }
    }

    /**
     * A FER grading worker.
     */
    private static class FERWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _type, _option;

        public FERWorker(RockFrontEnd frontEnd, String type, String option)
        {
            this.frontEnd = frontEnd;

            _type = type;

            _option = option;
        }

        /**
         * Removes the old report file, then requests report indexes 0 to 7 from each board in
         * turn. The flags are set before each request because every status packet clears them.
         * Each request waits up to 5 s for its reply, then PASS is published.
         */
        public void run()
        {
            // Delete current calibration file

            new File("/tmp/calibration.txt").delete();

            for (int i = 0; i < frontEnd._nBFBoards; i++) {

                for (int j = 0; j < 8; j++) {

                    frontEnd._gradingActive = _type.equalsIgnoreCase("GRADE");

                    frontEnd._forceCalToFile = _option.equalsIgnoreCase("WRITE");

                    frontEnd.sendDSPCmd("fer,"+j, i);

                    frontEnd._waitFERResponse = true;

                    // Wait up to 5 seconds for the response

                    for (int k = 0; k < 50; k++) {

                        Misc.sleep(100);

                        if (!frontEnd._waitFERResponse) {

                            break;
                        }
                    }
                }
            }

            frontEnd.publishResults("Calibrate", null);
        }
    }

	/**
	 * Worker that performs the front end calibration
	 */
	private static class FECWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private FECWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		/**
		 * Calibrates ranges 0, 1 and 2 in order. For each one it sets the range on every board,
		 * sends fec, waits 20 s, then polls every 10 s, up to 90 times, until no board with SOH
		 * shows bit 0x200000. A timeout stops the sequence. A restart zone is always registered
		 * afterwards.
		 */
		public void run() {
			// Mark that a calibration was performed
			frontEnd._xscaleBasedCalibration = true;
			frontEnd.setFECMode(true);

			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < frontEnd._nBFBoards; b++) {
					if (!frontEnd.sendVTDCmdWaitForAck("vtd," + r + "," + r + "," + r + "," + r + ",1", b, 30000, 10)) {
						UserMsg.error(getName() + ": BF" + b + "; Timeout sending VTD,x,x,x,x,1 command");
					}
				}
				// Now kick off the Front End Calibration
				frontEnd.sendDSPCmd("fec", -1);
				Misc.sleep(20000); // Wait 20 seconds before status checks

				// Wait until the fec bit is off on every board
				// (10 seconds, x90)
				boolean calProblem = true;
				for (int z = 0; z < 90; z++) {
					boolean fecDone = true;
					for (int b = 0; b < frontEnd._nBFBoards; b++) {
						if ((frontEnd._sohPkts[b] != null) && ((frontEnd._sohPkts[b].getBFStatus() & 0x200000) != 0)) {
							fecDone = false;
						}
					}
					if (fecDone) {
						calProblem = false;
						break;
					}
					Misc.sleep(10000); // Wait 10 seconds, do a check
				}
				if (calProblem) {
					UserMsg.error(getName() + ": FEC has timed out for range " + r + "!");
					break;
				}
			}

			UserMsg.error(getName() + ": FEC completion REBOOT!");
			SWWatchdog.addZone(new WatchdogZone("RockFrontEnd_FEC_Restart", 1));
		}
	}

	/**
	 * Worker that centers the sensor masses
	 */
	private static class MASSCTRWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private MASSCTRWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		/**
		 * Needs SOH from every active board. The largest retries, wait and window over all scripts
		 * are used, each at least 1. Pass -1 only checks, and later passes run script 5, wait, and
		 * then check every second for the window. A position is out when |massPos| exceeds limit ×
		 * 1000, for example 2000 for a limit of 2.0. Triggers are resumed at the end in every
		 * case.
		 */
		public void run() {
			// Set some status flags
			_massCtrBusy = true;

			// Step 1 - Make sure we have SOH statuses to work with...
			boolean soh = true;
			for (int x = 0; x < frontEnd._nBFBoards; x++) {
				if (frontEnd._bfActive[x]) {
					if (frontEnd._sohPkts[x] == null) {
						soh = false;
						break;
					}
				}
			}

			if (soh) {
				// soh data available, do the mass position update
				boolean done = false;
				boolean ok = false;
				int retries = 1;
				int wait = 1;
				int window = 1;
				for (int x = 0; x < frontEnd._nBFBoards; x++) {
					if (frontEnd._sensorScript[x] != null) {
						if (frontEnd._sensorScript[x].massPosRetries() > retries) {
							retries = frontEnd._sensorScript[x].massPosRetries();
						}
						if (frontEnd._sensorScript[x].massPosWait() > wait) {
							wait = frontEnd._sensorScript[x].massPosWait();
						}
						if (frontEnd._sensorScript[x].massPosWindow() > window) {
							window = frontEnd._sensorScript[x].massPosWindow();
						}
					}
				}

				// suspend scheduler
				Parameters shutdownParam = new Parameters();
				shutdownParam.setValue("Argc", "1");
				shutdownParam.setValue("Argv0", "TRSuspend");
				SMARTSModule.broadcast(shutdownParam);

				ok = true;
				frontEnd.displayToConsoleAndLog("Requesting sensor mass center");

				// Run it and check after wait (n times)
				for (int n = -1; n < retries; n++) {
					if (n >= 0) {
						// The first pass only checks, without running the script.
						// Step 1 - run the sensor centering script
						for (int x = 0; x < frontEnd._nBFBoards; x++) {
							if (done) {
								break;
							}
							if (!frontEnd.scriptEmptyCheck(5, x)) {
								if (!frontEnd.doSensorScript(5, x)) {
									done = true;
								}
							}
						}

						// Step 2 - let the sensors center themselves.
						for (int x = 0; x < wait; x++) {
							if (frontEnd.isQuit() || SMARTSModule.isShutdownPending() || done) {
								done = true;
								break;
							}

							Misc.sleep(1000);
						}
					}

					//
					// Step 3 - check the limits up until window time
					//
					ok = true;
					// ok resets at the start of each window. One reading over the limit during the
					// window fails that pass.
					for (int x = 0; x < window; x++) {
						if (frontEnd.isQuit() || SMARTSModule.isShutdownPending() || done) {
							done = true;
							ok = false;
							break;
						}

						for (int y = 0; y < frontEnd._nBFBoards; y++) {
							if (frontEnd._sensorScript[y] != null) {
								if (!frontEnd.scriptEmptyCheck(5, y)) {
									for (int z = 0; z < 3; z++) // Loop over
																// xyz axis
									{
										double limit = frontEnd._sensorScript[y].settlingLimit(z);
										if ((limit > 0) && (limit * 1000 < Math.abs(frontEnd._sohPkts[y].getMassPos(z)))) {
											ok = false;
										}
									}
								}
							}
						}
						Misc.sleep(1000);
					}

					if (ok) {
						frontEnd.displayToConsoleAndLog("Sensor mass centering complete");
						done = true;
					}

					if (done) {
						break;
					}
				}
				if (!ok) {
					frontEnd.displayToConsoleAndLog("Sensor mass centering FAILED");
				}
			} else {
				UserMsg.error(getName() + ": Mass centering not available yet");
			}

			// resume scheduler
			Parameters shutdownParam = new Parameters();
			shutdownParam.setValue("Argc", "1");
			shutdownParam.setValue("Argv0", "TRResume");
			SMARTSModule.broadcast(shutdownParam);

			// Mass position centering has completed, reset flags
			_massCtrBusy = false;
		}
	}

	/**
	 * Worker that loads a PSOC image and reboots afterwards
	 */
	private static class PSOCLoadWorker extends Thread {
		private final RockFrontEnd frontEnd;
		String _filename = null;
		int _type = -1;

		PSOCLoadWorker(RockFrontEnd frontEnd, String filename, int type) {
			this.frontEnd = frontEnd;
			_filename = filename;
			_type = type;
		}

		/**
		 * Counts the ":40" lines, waits 30 s, then sends sld twice, each with up to 10 tries.
		 * Lines are streamed only when their length is 139 and their bytes sum to 0 mod 256. The
		 * two address-0000 blocks are held back and sent last. Success renames .new to .current.
		 * Failure bumps PSOCLoadAttempts and renames the image to .failed at 10. The finally block
		 * always arms a restart, even after an early return.
		 */
		public void run() {
			String nfn = _filename + ".new";
			String cfn = _filename + ".current";
			String ffn = _filename + ".failed";
			BufferedReader rdr = null;
			String vline1 = null;
			String vline2 = null;
			boolean ok = false;
			int numlines = 0;

			UserMsg.info(getName() + ": loading PSOC image " + nfn);
			try {
				// Count the data lines in the image
				rdr = new BufferedReader(new FileReader(nfn));
				for (;;) {
					String line = rdr.readLine();
					if (line == null) {
						break;
					} else if (line.startsWith(":40")) {
						numlines++;
					}
				}
				rdr.close();

				// Wait for about 30 seconds
				Misc.sleep(30000);

				// Send the SLD command
				ok = false;
				for (int x = 0; x < 10; x++) {
					if (frontEnd.sendDSPCmdWaitForAck("sld," + _type + "," + numlines, -1, 120 * 1000, 1)) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					UserMsg.error(getName() + ": SLD1 Failed loading PSOC image " + nfn);
					return;
				}
				// Send the SLD command a second time
				ok = false;
				for (int x = 0; x < 10; x++) {
					if (frontEnd.sendDSPCmdWaitForAck("sld," + _type + "," + numlines, -1, 120 * 1000, 1)) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					UserMsg.error(getName() + ": SLD2 Failed loading PSOC image " + nfn);
					return;
				}

				// Only a fully sent image counts as success
				ok = false;

				// Re-open the file, send all the CLD packets.
				rdr = new BufferedReader(new FileReader(nfn));
				for (;;) {
					String line = rdr.readLine();
					if (line == null) {
						ok = true;
						break;
					} else if (line.startsWith(":40")) {
						// Check length
						if (line.length() != 139) {
							UserMsg.error(getName() + ": Incorrect line length in PSOC image " + nfn);
							break;
						}
						// Check checksum
						int sum = 0;
						// Adds the 69 hex byte pairs from character 1, including the checksum
						// byte. A valid line sums to 0 mod 256.
						for (int x = 1; x < 139; x += 2) {
							sum += Misc.htoi(line.substring(x, x + 2));
						}
						if ((sum & 0xFF) != 0) {
							UserMsg.error(getName() + ": Incorrect checksum in PSOC image " + nfn);
							break;
						}
						// Save the first two vector blocks
						if (line.substring(3, 7).equals("0000")) {
							// Lines at address 0000 are held back so they are written after every
							// other block.
							if (vline1 == null) {
								vline1 = line;
								continue;
							} else if (vline2 == null) {
								vline2 = line;
								continue;
							} else {
								UserMsg.error(getName() + ": Too many vector blocks in PSOC image " + nfn);
								break;
							}
						}
						// Send the CLD packet
						if (!frontEnd.sendLine(line, 0, nfn)) {
							UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
							break;
						}
					}
				}
				rdr.close();
				// Send the saved vector blocks last
				if (vline1 != null && ok) {
					if (!frontEnd.sendLine(vline1, 0, nfn)) {
						UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
						ok = false;
					}
				}
				// and again
				if (vline2 != null && ok) {
					if (!frontEnd.sendLine(vline2, 0, nfn)) {
						UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
						ok = false;
					}
				}

				// Process is complete
				if (ok) {
					File nf = new File(nfn);
					File cf = new File(cfn);
					// Rename .new to .current
					cf.delete();
					nf.renameTo(cf);
					UserMsg.info(getName() + ": PSOC load complete: " + nfn);
				}
			} catch (IOException e) {
				UserMsg.error(getName() + ": Error loading PSOC: " + e.toString());
			} finally {
				if (!ok) {
					// increment fail count
					int ft = frontEnd.getConfig().getInt("PSOCLoadAttempts", 0);
					if (ft >= 10) {
						File nf = new File(nfn);
						File cf = new File(ffn);
						// Rename .new to .failed as-is
						cf.delete();
						nf.renameTo(cf);
						UserMsg.error(getName() + ": PSOC load failed: " + nfn);
						frontEnd.setTransientParam("PSOCLoadAttempts", "0");
					} else {
						UserMsg.error(getName() + ": PSOC load failed (#" + ft + " will retry): " + nfn);
						frontEnd.setTransientParam("PSOCLoadAttempts", "" + (ft + 1));
					}
				} else {
					frontEnd.setTransientParam("PSOCLoadAttempts", "0");
				}

				UserMsg.log(getName() + ": PSOC Load REBOOT!");
				SWWatchdog.addZone(new WatchdogZone("RockFrontEnd_PSOC_Restart", 1));
			}
		}
	}

	/**
	 * Worker thread that commands the SRT and waits for its completion
	 */
	private static class SRTWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private SRTWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		/**
		 * Extends the file wait to 300 s, waits 30 s and broadcasts SNSCAL 0. It then marks bit
		 * 0x100000 on the stored SOH objects and polls until a fresh SOH from each board replaces
		 * them without that bit. After the file countdown reaches 0 it clears PerformSRT and shuts
		 * down.
		 */
		public void run() {
			frontEnd._fileCreationTimer = 300;

			Misc.sleep(30000);
			frontEnd.displayToConsole("Commanding the sensor response test");

			Parameters param = new Parameters();
			param.setValue("Argc", "2");
			param.setValue("Argv0", "SNSCAL");
			param.setValue("Argv1", "0");
			SMARTSModule.broadcast(param);

			Misc.sleep(5000);
			frontEnd.displayToConsole("Waiting SRT script completion");

			// Mark each board as waiting for the SRT
			for (int x = 0; x < frontEnd._nBFBoards; x++) {
				// Setting the bit on the stored packet means only a newer SOH without it can clear
				// the wait.
				if (frontEnd._sohPkts[x] != null) {
					frontEnd._sohPkts[x].setBFStatusBit(0x100000);
				}
			}

			boolean srtDone = false;

			// Look at board statuses, wait for all SRT to complete
			while (!srtDone) {
				srtDone = true;
				for (int y = 0; y < frontEnd._nBFBoards; y++) {
					if ((frontEnd._sohPkts[y] != null) && ((frontEnd._sohPkts[y].getBFStatus() & 0x100000) != 0)) {
						srtDone = false;
					}
				}
				Misc.sleep(1000);
			}

			// Wait a bit longer to make sure any files are created
			frontEnd.displayToConsole("Waiting creation of any resulting files");
			// NewFile broadcasts reset the countdown to 60, so the wait lasts until 60 s after the
			// last new file.
			while (frontEnd._fileCreationTimer > 0) {
				Misc.sleep(1000);
				frontEnd._fileCreationTimer--;
			}

			// Clear the SRT request and restart
			frontEnd.displayToConsole("Sensor Response Test completed, reconfiguring...");
			frontEnd.setTransientParam("PerformSRT", null);

			SMARTSModuleFactory.shutdown();
		}
	}

}
