package kmi.smarts.module;
import java.util.Vector;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.FileBasedIntArray;

/**
 * Front end built on FrontEndBase. Besides acquisition and state-of-health state, it keeps
 * separate state machines for noise tests, sensor range tests, calibration checks, DAC checks and
 * Blackfin loopback checks, each driven by its own state field.
 */
public class RockFrontEnd extends FrontEndBase
{
    /**
     * Every entry except the last carries the "x " prefix. The bracketed numbers count entries
     * from 1.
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
     * With 4 channels per group, 144 channels make 36 groups.
     */
    public final static int MaxChannels = 144;
    public final static int ChannelsPerGroup = 4;
    /**
     * 315532800 is 3652 days of 86400 seconds, which is ten years including two leap days.
     */
    public final static int TENYEARS = 315532800;
    protected final static int RAMSAMPLES = 40000;
    private final static int MAX_COEF_ARGS = 125;
    private static final int LASSEN_IQ = 0;
    private static final int COPERNICUS = 1;

    private boolean _alarmState = false;
    private boolean _eventState = false;
    private boolean _triggerState = false;
    private boolean _internalDeck = false; // Is the digitizer board internal to the Rock or external?
    private boolean _avoidDFSReload = false; // Should we avoid reloading the PIC/DFS on startup?
    private boolean _easyMode = false; // Set only minimal properties (during debugging)
    private boolean _llMode = false; // Enable use of low-latency system on data cards
    private int _debugCount = 0;
    private int _nBFBoards = 0; // Number of Blackfins present in the system
    private int _nVChannels = 0; // Number of virtual channels present in the system
    private int _nPSDataChannels = 0; // Number of permanent streamed data channels present in the system
    private int _pgaAutoZero = 0; // Are DACs being used to automatically keep the PGA Vcms within range?
    private int _pgaGain = 1; // PGA gain of sensor
    private long _firstDataTime = 0;

    private Object _sohSync = new Object();
    private RockDPktType_Soh[] _sohPkts = null;
    private RockSensorScript[] _sensorScript = null;
    private RockIOManifold _ioManifold = null;

    private String _digitizerId = null;
    private String _nsspCtlFilename = "";
    private String _nsspIOFilename = "";
    private String _reconfigDetails = "N/A";

    private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
    private WatchdogZone _zone = null;

    //
    // The PSIOWorker thread reads from the proc filesystem
    //
    private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");
    private NTRWorker _ntrWorker = new NTRWorker(this);
    private boolean _psUpdateNow = false;
    private MASSCTRWorker _massCtrWorker = null;
    private SRTWorker _srtWorker = null;
    private PSOCLoadWorker _psocLoadWorker = null;
    private StartupWorker _startupWorker = new StartupWorker(this);

    private FERWorker _ferWorker = null;
    private VCOCheckWorker _vcoChkWorker = null;
    private OWSBCheckWorker _owsbChkWorker = null;
    private NoiseTestWorker _noiseWorker = null;
    private boolean _gradingActive = false;
    private FECWorker _fecWorker = null;
    private CALWorker _calWorker = null;

    /**
     * Static, so one busy flag is shared by every RockFrontEnd instance.
     */
    private static boolean _massCtrBusy = false;

    private long _retryTimeTemperature = 0;
    private long _retryTimeBattery = 0;
    private long _retryLostGPS = 0;
    private long _retryLostAC = 0;
    private int _srtDataRate = 0;
    private int _fileCreationTimer = 0;
    private int _batteryTest = -1;
    private int _externalChargerTest = -1;
    private int _sensorPower  = -1;
    private long _blackfinOpsSendTime = 0;
    private long _sohDebugInfoSendTime = 0;
    private long _rhPingTime = 0;
    private boolean _declareSNSCALTime = false;

    private int _pollingFrequency = 4;
    private int _dfsDataRate = 0;
    private int _dfsMode = 1; // 0=Normal Mode, 1=Low Latency Mode
    private int _timeSource = 2;
    private int _gpsType = 0;
    private String[] _vtdBaseCmd = null;
    private int[] _ipbPerBF = null;
    private boolean[] _bfActive = null; // Mask for active Blackfins

    private boolean _timingStatusFromSOH = false; // Is the timing status read from the text SOH message?
    private boolean _snrFromSOH = false;

    private long _nextPSOCCOMMsMessage = 0;
    private boolean _psocCommFailure = false;

    private long _percentUsed = 0;
    private long _loadAverage = 0;
    private long _memUsed = 0;

    private int _highestSPS = 1;
    private int _highSPSChannel = 1;
    private int _lowestSPS = 1;
    private int _lowSPSChannel = 1;

    private int _alarmDuration = 0;
    private long _needsResync = 30*1000;
    private long _latencyResyncTimer = 0;
    private Vector _latencyVector = new Vector();
    private Vector _userstat = null;
    private int _userStatus  = 0;

    private int _enobs = 24;
    private int _rsReference = 0;
    private int _wrange = 0;
    private boolean _xscaleBasedCalibration = false;
    private boolean _skipCalReport = false;
    private boolean _forceCalToFile = false;
    private boolean _waitFERResponse = false;

    private double _pointsAccumulation = 0;
    private int _pointsSeen = 0;
    private int _pointsNeeded = 0;
    /**
     * Integer.MIN_VALUE, so it matches no channel number until a real one is stored.
     */
    private int _pointsChannel = -2147483648;
    private int _mposSave = 0;

    //
    // Needed information to run a sensor noise test
    //
    private final int NOISETEST_IDLE = 0;
    private final int NOISETEST_INIT = 1;
    private final int NOISETEST_SETTLING = 2;
    private final int NOISETEST_COLLECTDATA = 3;
    private final int NOISETEST_HAVEALLDATA = 4;
    private final int NOISETEST_PROCESSDATA = 5;
    private final int NOISETEST_THREADRUNNING = 6;
    private final int NOISETEST_COMPLETE = 7;

    private boolean _noisetestInternal = false;
    private int _noisetestDuration = 0;
    private double _noisetestLowerLimit = -1;
    private double _noisetestUpperLimit = -1;
    private int _noisetestKbtri = -1;
    private double _noisetestLowFreq = -1;
    private double _noisetestHighFreq = -1;
    private double _noisetestFreqLimit = -1;
    private long _noisetestEndTime = -1;
    private int _noisetestSyncChannel = -1;

    private int _noisetestState = NOISETEST_IDLE;
    private FileBasedIntArray[] _noisetestDataArray = null;
    private int[] _noisetestSampleCount = null;
    private int[] _noisetestCounts = null;
    private int _noisetestSampleRate = 0;

    //
    // Needed information to run a sensor range test
    //
    private final int SNSRANGE_IDLE = 0;
    private final int SNSRANGE_INIT = 1;
    private final int SNSRANGE_SETTLING = 2;
    private final int SNSRANGE_COLLECTDATA = 3;
    private final int SNSRANGE_PROCESSBASELINE = 4;
    private final int SNSRANGE_PROCESSSTEP = 5;
    private final int SNSRANGE_RESULTS = 6;
    private final int SNSRANGE_WAIT = 7;
    private final int SNSRANGE_SAMPLE = 30;

    private int _snsrangeState = SNSRANGE_IDLE;
    private int _snsrangeNextStep = -1;

    private int[] _snsrangePhysical = null;
    private int[] _snsrangeUsedSPS = null;
    private int[] _snsrangeSampleCount = null;
    private int[] _snsrangeCounts = null;
    private double[] _snsrangeBaseMean = null;
    private double[] _snsrangeStepMean = null;
    private boolean[] _snsrangeDone = null;
    private FileBasedIntArray[] _snsrangeDataArray = null;
    private long _snsrangeStartTime = 0;

    //
    // Needed information to run a calibration check
    //
    private final int CALCHECK_IDLE = 0;
    private final int CALCHECK_INIT = 1;
    private final int CALCHECK_STARTWAIT = 2;
    private final int CALCHECK_SETTLING = 3;
    private final int CALCHECK_COLLECTDATA = 4;
    private final int CALCHECK_PROCESSDATA = 5;
    private final int CALCHECK_COMPLETE = 6;
    private final int CALCHECK_ENDWAIT = 7;
    /**
     * The sub-state values are negative so they never collide with the main CALCHECK states, 0
     * through 7.
     */
    private final int CALCHECK_CHKZERO = -1;
    private final int CALCHECK_CHKPLUS = -2;
    private final int CALCHECK_CHKMINUS = -3;

    private int _calcheckState = CALCHECK_IDLE;
    private int _calcheckSubState = -1;
    private int _calcheckSyncChannel = -1;
    private double _calcheckZeroLimit = -1;
    private double _calcheckFSLimit = -1;
    private long _calcheckEndTime = -1;

    private SMARTSData[][] _calcheckDataArray = null;
    private int[] _calcheckCounts = null;
    private String _ccError = null;
    private Vector _ccFailedChannels = new Vector();

    //
    // Needed information to run a DAC verification
    //
    private final int DACCHECK_IDLE = 0;
    private final int DACCHECK_INIT = 1;
    private final int DACCHECK_STARTWAIT = 2;
    private final int DACCHECK_SETTLING = 3;
    private final int DACCHECK_COLLECTDATA = 4;
    private final int DACCHECK_PROCESSDATA = 5;
    private final int DACCHECK_COMPLETE = 6;
    private final int DACCHECK_ENDWAIT = 7;
    /**
     * As with the calibration check, the negative sub-states stay apart from the main states, 0
     * through 7.
     */
    private final int DACCHECK_CHKZERO = -1;
    private final int DACCHECK_CHKPLUS = -2;
    private final int DACCHECK_CHKMINUS = -3;

    private int _daccheckState = DACCHECK_IDLE;
    private int _daccheckSubState = -1;
    private int _daccheckSyncChannel = -1;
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
    /**
     * COMPLETE and ENDWAIT sit well above the M0 to M2 steps, so more measurement steps can be
     * numbered in between without renumbering them.
     */
    private final int LOOPBACK_COMPLETE = 98;
    private final int LOOPBACK_ENDWAIT = 99;

    private String[] _lbArgs = null;
    private double[] _lbVExpected = new double[4];
    /**
     * These four arrays are read in step: entry i gives the DAC bits, the MPOS channel expected to
     * carry voltage, the MPOS channel expected to read zero, and the index into _lbVExpected. For
     * example, entry 4 sets bits 8, expects MPOS 2, checks MPOS 1 for zero and uses
     * _lbVExpected[1]. All four must stay the same length, and every _lbExpVoltage value must stay
     * within 0..3 to index _lbVExpected.
     */
    private int[] _lbSCtlBits = {0, 1, 2, 3, 4, 8, 12}; // Bits to be set in DAC
    private int[] _lbExpMPOSIx = {1,1,1,1,2,2,2}; // Expected MPOS channel
    private int[] _lbOtherMPOSIx = {2,2,2,2,1,1,1}; // Unexpected MPOS channels -- should be zero voltage
    private int[] _lbExpVoltage = {0,1,2,3,1,2,3}; // Index of _lbVExpected to be used per DAC state
    private int[] _lbDACVal = new int[3]; // Chosen DAC voltages
    private SMARTSData[] _lbData = null;
    private double _lbVRange = 0.0;
    private int _lbCheckIx = 0;
    private int _lbSyncChannel = 0;
    private int _lbDelay = 0; // Number of tenth seconds to delay between measurements
    private String _lbError = null;

    private int _lbState = LOOPBACK_IDLE;
    private long _lbTimeStart = 0;

    private int _manifoldDelay = 0; // Packet delivery delay after Manifold arrival
    private int _sohTimeDelta = 20000; // Normal difference between 1000sps and TOE

    // Parameters for reporting when IRIG goes invalid, and switching to internal clock
    private double _utcOffset = 0;
    private long _utcOffsetMS = 0;
    private String _tzString = "";
    private int[] _irigErrorTimers = null;
    private int[] _irigLastValues = null;
    private int _bfIRIGErrorMask = 0;
    private int _bfIRIGLastErrorMask = 0;
    private long _irigNextMessageTime = 0;
    private final int IRIG_ERROR_SHORT_TIMER = 6;
    private final int IRIG_ERROR_LONG_TIMER = 360;

    private long _timeOfLastDataArrival = 0;
    private long _timeLockLastChange = 0; // When we last either achieved or lost clock lock
    private long _lastTimeLock = 0;

    private int[] _rates = {1,10,20,50,100,200,250,500,1000,2000};

    private int[] _groupDelaySPS = {1,10,20,50,100,200,250,500,1000,2000, 30000};
    /**
     * This array pairs with _groupDelaySPS index by index, so both must keep the same length and
     * order. For example, 100 sps maps to 493 and 30000 maps to 0.
     */
    private int[] _groupDelayValue = {47642,4733,2402,947,493,238,238,110,36,16,0};

    private final int RECORDING_IDLE = 0;
    private final int RECORDING_STARTED = 1;
    private final int RECORDING_ENDED = 2;

    private final int TIME_SRC_OTHER = -1;
    private final int TIME_SRC_RTC = 0;
    private final int TIME_SRC_KEYBOARD = 1;
    private final int TIME_SRC_GPS = 3;
    private final int TIME_SRC_TOE = 4;
    private final int TIME_SRC_NTP = 5;
    /**
     * Names line up with the TIME_SRC_ codes offset by one: code -1 is "OTHER", 0 is "RTC", 3 is
     * "GPS" and 5 is "NTP". Entry 3, "EXT", has no TIME_SRC_ constant.
     */
    private final String[] timingType = {"OTHER", "RTC", "KEYBOARD", "EXT", "GPS", "TOE", "NTP"};

    private int _timeQuality = 0;
    private int _recordingState = RECORDING_IDLE;

    private static final int PSOCLOAD_RETRIES = 10;
    private static String _rhPingFile = "/tmp/kmi/rhping";

    // Time source codes
    private final int TIM_SRC_TOE = 1;
    private final int TIM_SRC_INT_GPS = 2;
    private final int TIM_SRC_EXT_GPS_S = 3;
    private final int TIM_SRC_EXT_GPS_L = 4;
    private final int TIM_SRC_NTP = 5;

    private final int GPS_MODE_OFF = 0;
    /**
     * GPS_MODE_EXT_S and GPS_MODE_EXT_L use the same values, 3 and 4, as TIM_SRC_EXT_GPS_S and
     * TIM_SRC_EXT_GPS_L.
     */
    private final int GPS_MODE_EXT_S = 3;
    private final int GPS_MODE_EXT_L = 4;

    private final int NEEDSSYNCANDREBOOT = 20*60*1000; // 20-minutes

    /**
     * Each RECOVER limit lies inside its trip limit, leaving a band of 10 degrees at each
     * temperature end, 0.5 for the battery and 10 points for clock quality.
     */
    private static final float MIN_TEMP = -20.0f;
    private static final float MAX_TEMP = 65.0f;
    private static final float MIN_RECOVER_TEMP = -10.0f;
    private static final float MAX_RECOVER_TEMP = 55.0f;
    private static final float MIN_BATTERY = 12.0f;
    private static final float MIN_RECOVER_BATTERY = 12.5f;
    private static final float MIN_CLOCK_QUALITY = 80.0f;
    private static final float MIN_RECOVER_CLOCK_QUALITY = 90.0f;
    /**
     * 24 h x 3600 s x 1000 = 86400000 ms.
     */
    private static final long RETRY_IN_24_HRS = 86400000;

    /**
     * Thread that forces the alarm, event and trigger states back to false and then sends the
     * Blackfin startup records. It holds an explicit reference to the front end because the class
     * is static.
     */
    private static class StartupWorker extends Thread
    {
        private final RockFrontEnd outer;

        private StartupWorker(RockFrontEnd outer)
        {
            this.outer = outer;
        }

        /**
         * Setting each field to true before calling its setter with false means every setter call
         * starts from the opposite state, whatever the state was before.
         */
        @Override
        public void run()
        {
            // These will cause all relays and ADC to be reinitialized
            outer._alarmState = true;
            outer.alarmState(false);
            outer._eventState = true;
            outer.eventState(false);
            outer._triggerState = true;
            outer.triggerState(false);

            // Send startup records to Blackfins to initialize them (must be last!)
            outer.sendBFStartupCmds();
        }
    }

}
