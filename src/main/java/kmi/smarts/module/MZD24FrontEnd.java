/*
 * Runs a set of MZD24 digitizer units on RS-485 ports as a SMARTS front end, turning their packets
 * into per-channel SMARTSData and publishing station state of health. onCreate reads the
 * configuration, writes channel, station and serial-number entries into RuntimeParams, sets up
 * optional state-of-health channels and starts PSIOWorker, which polls and drives the power-supply
 * proc file. translateAndPublishLoop powers the sensors, starts a GPS I/O manager and builds the
 * MZD24Group. It then decompresses each packet into three channels, services the GPS queue to
 * grade time quality, publishes status every ten seconds and steps the OS clock when latency
 * drifts. onBroadcast turns commands into fields that the loops and the worker thread read, such
 * as _recordingState, _batteryTest and _timeQuality. A fatal error counts down a keep-alive timer
 * and then shuts down all modules.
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
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.mzd24.MZD24Group;
import kmi.mzd24.MZD24Pkt;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GenComp;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;
import kmi.trimble.ATGIOManager;
import kmi.trimble.CopernicusIOManager;
import kmi.trimble.GPSTimeParser;
import kmi.trimble.IDPacketParser;
import kmi.trimble.PositionParser;
import kmi.trimble.PrimaryTimeParser;
import kmi.trimble.SNRPacketParser;
import kmi.trimble.SOHPacketParser;
import kmi.trimble.SVPacketParser;
import kmi.trimble.StatusParser;
import kmi.trimble.TSIPIOManager;
import kmi.trimble.TSIPPacket;
import kmi.trimble.VerPacketParser;

public class MZD24FrontEnd extends FrontEndBase
{
  /**
   * Module names passed to purgeModulesICantUse at the end of onCreate. Any name not spared by its
   * feature licence check is appended to disallowed.cfg, and its class files are deleted from the
   * module class directory.
   */
  String[] disableList = new String[] {"TwitterMsgSender", "SampleGenerator", "HTTPServ", "RBServer", 
          "DFSTelemetry", "SVDRTelemetry", "AltusTCPFrontEnd", "AltusRS232FrontEnd", 
          "Q330FrontEnd", "PebbleFrontEnd", "RockFrontEnd", "Rock2FrontEnd", "Etna2FrontEnd", 
          "RBFrontEnd", "PseudoSampleGenerator", "F200FrontEnd", "DFSFrontEnd", 
          "DigitizerDuplicator", "OASISDataBridge", "OASISIntegrator", "OASISSimpleDrift", 
          "OASISDriftTrigger", "OASISAlarms", "OASISStatistics", "F200Archiver", 
          "NMSQueueMonitor", "TempController", "TestSequencer",
          "ToneDACStepper", "SOH", "PGASOH", "Q330Test", "OASIS",};

  /**
   * Values of _recordingState. PSIOWorker switches on the literals 0, 1 and 2, so these numbers
   * must stay in step with the case labels there.
   */
  protected final int RECORDING_IDLE   = 0;
  protected final int RECORDING_STARTED = 1;
  protected final int RECORDING_ENDED   = 2;

  /**
   * Seconds used both as the watchdog zone timeout and as the countdown before shutdown after a
   * fatal error. A KEEPALIVE broadcast resets the countdown to this value.
   */
  private final int SHUTDOWN_TIMER = 300;

  boolean _isFirefly = false;
  String _moduleName = null;

  /**
   * Handed to setMaxChannels before super.onCreate runs.
   */
  public static final int    MAXCHANNELS   = 24;

  private static final int _baud = 115200;

  private static final String _firmwareFile = "mzd24image";

  /**
   * gpsDateString reports any positive time below this value as UNKNOWN.
   */
  public final static int TENYEARS = 315532800;

  protected String _digitizerId = null;

  private WatchdogZone _zone = null;

  private int _nVChannels = 0;                  // # of "real" channels
  private int _mzd24UnitCount = 0;              // # of MZD24 data units.
  private String _rs485Ports = "";              // Comma delimited list of ports
  private String _gpsPort = "";                 // serial path to GPS communication.

  private TSIPIOManager _gpsMgr                = null;

  private MZD24Group        _mzd24Group          = null;
  private GenComp          _genComp             = new GenComp();

  /**
   * _sps and _gain apply to every physical channel and are also passed to the MZD24Group
   * constructor.
   */
  private int             _sps                 = 0;
  private int             _gain                = 0;
  private boolean          _alarmState         = false;
  private boolean          _eventState         = false;
  private boolean          _triggerState       = false;
  /**
   * Seconds after an alarm turns on before an automatic Alarm OFF is broadcast; 0 disables the
   * automatic turn-off. Reread from the Duration key on reconfiguration.
   */
  private int             _alarmDuration       = 0; // In seconds

  /**
   * Written by onBroadcast on EVENTSTART and EVENTEND, and returned to RECORDING_IDLE by the
   * PSIOWorker thread one cycle after RECORDING_ENDED.
   */
  protected int           _recordingState      = RECORDING_IDLE;

  // Startup worker and its associated classes.

  private StartupWorker       _startupWorker  = new StartupWorker(this);
  
  /**
   * Its parameter table feeds publishStatusInfo, publishPSChannels, publishResults and TEMPCHECK.
   * onCreate starts it only when _isFirefly is false.
   */
  protected PSIOWorker _psWorker = new PSIOWorker(this,"/proc/kmissp");   // The power supply I/O worker and its associated classes

  /**
   * Raised by optionalChannel for each enabled option; these channels are numbered directly after
   * the _nVChannels physical channels.
   */
  private int             _nPSDataChannels     = 0;  // # of parameter derived channels

  /**
   * When true, the worker cuts its polling wait short and clears the flag.
   */
  private boolean         _psUpdateNow         = false;

  /**
   * A value of -1 means no request is pending. onBroadcast stores the requested value, and the
   * worker writes it to the proc file once and resets it to -1.
   */
  private int             _batteryTest         = -1;
  private int             _externalChargerTest = -1;
  /**
   * Number of extra one-second waits per worker cycle. onCreate sets it to PSOCFreq minus one so
   * that, with the fixed one-second sleep after each read, a cycle lasts about PSOCFreq seconds;
   * the default 5 gives 1 + 4 seconds.
   */
  protected int           _pollingFrequency    = 4;
  /**
   * SNSCAL sets this to 1. The next data packet schedules the calibration and resets it to -1.
   */
  private int             _sensorCalType       = -1;  // None
  /**
   * Recomputed in each publishStatusInfo call and sent as state-of-health samples by
   * publishPSChannels. The load average is stored times 100, so a load of 0.75 becomes 75.
   */
  private long            _percentUsed         = 0;
  private long            _loadAverage         = 0;
  /**
   * Queue of USERSTAT values as strings. It exists only when UserStat is enabled, and
   * publishPSChannels takes one entry per packet into _userStatus.
   */
  private Vector          _userstat            = null;
  private int             _userStatus          = 0;

/*  These variables control the alert notifications. The long value is the next date/time for
  that message being sent. A value of zero indicates that the alert should be sent
  next time through if the condition persists. */

  private long            _retryTimeTemperature = 0l;
  private long            _retryTimeBattery = 0l;
  private long            _retryLostGPS = 0l;
  private long            _retryLostAC = 0l;

  /**
   * Ladder of clock quality: TIME_QUAL_MIN at start, at least TIME_QUAL_REPORTING on each GPS time
   * report, TIME_QUAL_LOCKED after a group GPS sync in the last 15 minutes, and TIME_QUAL_LOSTLOCK
   * when reports stop. After that it falls by one every 10 minutes down to TIME_QUAL_MIN.
   */
  protected int             _timeQuality         = 0;

  /**
   * System time at which the worker next rewrites the ping file. The worker zeroes it each time it
   * reopens the proc file, so the first pass writes at once.
   */
  private long            _rhPingTime          = 0;

  private int             _rsReference        = 0;  // To keep track of reboot count.

  /**
   * The offset is used only when UTCOffset is nonzero and TZString is non-empty; otherwise both
   * are cleared. _utcOffsetMS is added to every packet's start time, so an offset of 5.5 hours
   * adds 19 800 000 ms.
   */
  private double            _utcOffset           = 0.0;
  private long             _utcOffsetMS         = 0;
  private String            _tzString            = "";

  /**
   * Seconds left before shutdown once the data loop has failed; decremented once per second in
   * that loop's error handler.
   */
  private int              _shutDownTimer = SHUTDOWN_TIMER;

  /**
   * Set once the data loop has failed; after that a KEEPALIVE also logs a debug message.
   */
  private boolean          _unitIsDead   =  false;

  /**
   * Becomes true once the time base has switched to the GPS PPS signal, after which
   * handleTimeArrival no longer tries to switch.
   */
  private boolean          _usingGPSPPS = false;

  /**
   * Latency threshold in ms that starts a clock correction; NeedsResync is given in seconds, with
   * a default of 30 000 ms.
   */
  private long             _needsResync = 30000l;

  /**
   * Zero means no latency sample window is open; otherwise it holds the system time at which the
   * 30 second window closes.
   */
  private long             _latencyResyncTimer = 0l;

  /**
   * Signed latencies in ms collected during the open window and averaged for the stime correction.
   */
  private Vector           _latencyVector = new Vector();

  /**
   * Time source codes are used as timingType[code + 1]: TIME_SRC_RTC 0 gives "RTC", TIME_SRC_GPS 3
   * gives "GPS", TIME_SRC_TOE 4 gives "TOE", and TIME_SRC_UNKNOWN -1 gives "OTHER".
   */
  private final int        TIME_SRC_UNKNOWN = -1;
  private final int        TIME_SRC_RTC = 0;
  private final int        TIME_SRC_KEYBOARD = 1;
  private final int        TIME_SRC_GPS = 3;
  private final int        TIME_SRC_TOE = 4;

  /**
   * Index is the time source code plus one, so the order of these names must track the TIME_SRC_
   * values.
   */
  private final String []  timingType = {"OTHER", "RTC", "KEYBOARD", "EXT", "GPS", "TOE"};


  private long             _timeOfLastTimeReport = 0;    // System time of last time arrival.


  private long                 _timeOfLastQualityDegrade = 0;    // System time of last quality change.

  private boolean          _timingStatusFromSOH = false;  // Log GPS status broadcasts to the console.
  private boolean          _snrFromSOH = false;           // Log SNR broadcasts to the console.

  /**
   * Set from GPS status reports. Time packets are processed as time arrivals only while this is
   * true.
   */
  private boolean          _gpsOK  = false;

  /**
   * _lastTimeSrc starts at -1 so that the first packet always publishes LocalTimingType.
   */
  private int              _timeSrc = TIME_SRC_RTC;
  private int              _lastTimeSrc = -1;

  /**
   * The MAX_VALUE sentinels mean no fix has arrived yet; the STAT output skips the position line
   * while the latitude still holds the sentinel.
   */
  private float            _lastLatitude = Float.MAX_VALUE;
  private float            _lastLongitude = Float.MAX_VALUE;
  private int              _lastAltitude = Integer.MAX_VALUE;
  private String           _lastAlmanac  = "?";
  private String           _lastAntenna  = "?";
  private String           _lastStatusCode  = "?";
  private String           _lastGPSID = "Unknown";
  private String           _lastGPSVer = "?/?";
  private int                _lastSNRCount = 0;
  /**
   * Rebuilt from each SNR and satellites-in-view report and read by the console diagnostics in
   * digitizerRxLoop.
   */
  private int [ ]            _lastSatNums;
  private float [ ]          _lastSatSNR;
  private int                _lastSatInView = 0;
  private int [ ]            _lastSatSVS;

  /*
    A bit mask to enable display to the app console various things reported by
    the GPS subsystem:
    0x01    Time in packet
    0x02    Time verification
    0x04    Time quality
    0x08    Time sync
    0x10    Position
  */

  private int                _gpsDiagMask = 0;
  /**
   * System time of the next diagnostic print in digitizerRxLoop. A tim,dgm command zeroes it so
   * that the next pass prints at once.
   */
  private long               _gpsMessageTime = 0;
  private static int         GPS_MESSAGE_TIME = 30000; // 30 seconds between messages
  private static int         GPS_DIAG_TIME = 0x01;
  private static int         GPS_DIAG_VERF = 0x02;
  private static int         GPS_DIAG_TQ   = 0x04;
  private static int         GPS_DIAG_SYNC = 0x08;
  private static int         GPS_DIAG_POS  = 0x10;


  /**
   * Latency, in ms, at or above which the clock is not stepped and only a reboot message is
   * logged.
   */
  private final int NEEDSSYNCANDREBOOT = 20*60*1000;  // 20 minutes


  /**
   * Holds the current system time in ms as text. The PSIOWorker rewrites it about once a minute,
   * and onCreate marks it for deletion on exit.
   */
  private static String _rhPingFile = "/tmp/kmi/rhping";
 
  /**
   * Temperature hysteresis: an alert is raised at or beyond MIN_TEMP or MAX_TEMP, and the 24 hour
   * hold is cleared only once the reading is back strictly inside the MIN_RECOVER_TEMP to
   * MAX_RECOVER_TEMP band.
   */
  protected static final float MIN_TEMP = -20.0f;
  protected static final float MAX_TEMP = 65.0f;
  protected static final float MIN_RECOVER_TEMP = -10.0f;
  protected static final float MAX_RECOVER_TEMP = 55.0f;
  /**
   * Battery hysteresis: an alert is raised below MIN_BATTERY while on battery, and the hold is
   * cleared only above MIN_RECOVER_BATTERY with external power higher than the battery.
   */
  protected static final float MIN_BATTERY = 12.0f;
  protected static final float MIN_RECOVER_BATTERY = 12.5f;
  /**
   * Quality levels are ordered so that comparisons work: MIN 10 < LOSTLOCK 60 < EXISTS 80 <
   * REPORTING 90 < LOCKED 100.
   */
  protected static final int   TIME_QUAL_MIN  = 10;      // Reset quality to this when time restored.
  protected static final int   TIME_QUAL_LOSTLOCK  = 60;
  protected static final int   TIME_QUAL_EXISTS    = 80;
  protected static final int   TIME_QUAL_REPORTING = 90;
  protected static final int   TIME_QUAL_LOCKED    = 100;
  /**
   * After TMO_LOST_LOCK without a report the quality drops to TIME_QUAL_LOSTLOCK. TMO_QUAL_DEGRADE
   * is the spacing between later one-point drops.
   */
  protected static final int   TMO_LOST_LOCK = 15 * 60 * 1000;  // Drop to TIME_QUAL_LOSTLOCK after this many ms without a time report.
  protected static final int   TMO_QUAL_DEGRADE = 10 * 60 * 1000;
  /**
   * 86 400 000 ms; the hold time after each notification is sent.
   */
  protected static final long RETRY_IN_24_HRS = 24 * 60 * 60 * 1000l;
  
  /**
   * setMaxChannels must run before super.onCreate, and the optional channels are added only after
   * _nVChannels is known, because their numbers follow the physical channels.
   */
  protected void onCreate() throws SMARTSException
  {
    setMaxChannels(MAXCHANNELS);
    super.onCreate();

    _moduleName = getName();
    UserMsg.log(_moduleName + " v1.0.0");

    _digitizerId = getDigitizerId();

    // Publishes that a TSA is present, its type (default iCOBI) and the maximum sample rate for
    // other modules to read.
    RuntimeParams.getParams().setValue("TSA", "true");
    
    RuntimeParams.getParams().setValue("TSATYPE", getConfig().getValue("TSATYPE", "iCOBI"));

    RuntimeParams.getParams().setValue("MaxSampleRate", getConfig().getValue("MaxSampleRate", "200"));

    // Integer division by three: NPhysicalChannels 7 gives 2 units, and the remaining channel is
    // not covered by any unit.
    _mzd24UnitCount   = getConfig().getInt       ("NPhysicalChannels", 3) / 3; // Three channels per unit.

    _rs485Ports       = getConfig().getValue     ("RS485Ports", "/dev/ttyS4");

    // Digitizer configuration (store it in the runtime parameters).

    _sps  = getConfig().getInt       ("SPS", 100);
    // _gpsPort defaults to empty, and translateAndPublishLoop starts no GPS manager in that case.
    _gain = getConfig().getInt       ("Gain", 2);
    _gpsPort         = getConfig().getValue    ("GPSPort", "");

    // For each physical channel, writes the gain into the hardware configuration and the sample
    // rate into the runtime parameters, with tokenize filling the sta and ch tokens. Channel
    // numbers are 1-based, so i = 0 produces the ch1 keys.
    for(int i = 0; i < _mzd24UnitCount * 3; i++)
    {
      String key = "$sta$.ch$ch$.Gain";
      key = ParamsList.tokenize(key, "sta", _digitizerId);
      key = ParamsList.tokenize(key, "ch", "" + (i + 1));
      getHardwareConfig().setValue(key, "" + _gain);

      key="$sta$.ch$ch$.SPS";
      key = ParamsList.tokenize(key, "sta", _digitizerId);
      key = ParamsList.tokenize(key, "ch", "" + (i + 1));
      RuntimeParams.getParams().setValue(key, "" + _sps);    // The SMARTS modules need to know
    }

    // PSOCFreq 5 gives 4 extra one-second waits per worker cycle.
    _pollingFrequency = getConfig().getInt("PSOCFreq", 5)-1;

    // Seconds converted to ms: the default 30 becomes 30 000.
    _needsResync      = getConfig().getLong  ("NeedsResync", 30) * 1000l;

    _nVChannels = getConfig().getInt     ("NPhysicalChannels", 3);
    // When fewer physical channels than digitizer channels are configured, the difference is added
    // to NOfflineChannels, so 3 physical and 6 digitizer channels add 3.
    if(_nVChannels < getConfig().getInt("NDigitizerChannels", _nVChannels))
      RuntimeParams.incIntParam("NOfflineChannels", getConfig().getInt("NDigitizerChannels", _nVChannels) - _nVChannels);

    //=========   This very long, repetitive section adds "source" channels ====================
    
    _nPSDataChannels = 0;
    // Enabled options take consecutive channel numbers in this order, which must match the order
    // in publishPSChannels. With 3 physical channels and only Temperature and TimeQual enabled,
    // they become channels 4 and 5. The second argument is the default channel designator used
    // when no .Id entry exists.
    optionalChannel("Temperature", "deg");
    optionalChannel("Humidity", "hum");
    optionalChannel("VofV12Batt", "vvb");
    optionalChannel("VofSysPwr", "vep");
    optionalChannel("VofSC", "vsc");
    optionalChannel("IofSysPwr", "vec");
    optionalChannel("TimeQual", "lcq");
    optionalChannel("LoadAverage", "cpu");
    optionalChannel("PercentUsed", "dsk");

    // The queue is created only when UserStat is on, so USERSTAT broadcasts are dropped otherwise.
    if(getConfig().getBoolean("UserStat", false))   _userstat = new Vector();
    optionalChannel("UserStat", "usr");

    // Digitizer channel count is the configured NDigitizerChannels (default 1) plus the enabled
    // optional channels.
    setNDigitizerChannels(getConfig().getInt("NDigitizerChannels", 1) + _nPSDataChannels, false);

    RuntimeParams.incIntParam("NChannels",  _nPSDataChannels);
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.NPhysicalChannels",   "sta", _digitizerId), getConfig().getValue("NPhysicalChannels"));
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.NDigitizerChannels",  "sta", _digitizerId), getConfig().getValue("NPhysicalChannels"));

    RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarmState",  "sta", _digitizerId), "false");

    _utcOffset = getConfig().getDouble("UTCOffset", 0);    // Hrs to add to GPS time to represent real time.
    _tzString = getConfig().getValue("TZString", "");
    // Both the offset and the zone string are cleared unless both are given, so a zone without an
    // offset, or an offset without a zone, has no effect.
    if(_utcOffset == 0 || _tzString.length() == 0) { _tzString = ""; _utcOffset = 0; }
    _utcOffsetMS = (long)(_utcOffset * 60 * 60 * 1000);

    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSUTCOffset",   "sta", _digitizerId), "" + _utcOffset);
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", _digitizerId), "" + _utcOffsetMS);
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSTZString",    "sta", _digitizerId), _tzString);

    // A failure to write the version file is logged and startup continues.
    writeRHVersion();

    // Get the unit serial numbers and store them in the runtime parameters

    if(!_isFirefly)
    {
      try
      {
        Object owViewO        = (Object)null;
        String eserialStr = null;
        // Runs owview and reads its key=value output lines; lines that do not split into exactly
        // two tokens on '=' are ignored.
        String loc_owViewO[ ] = SystemCall.runWithStdIO("owview", null, null);
        for(int i = 0; i < loc_owViewO.length; i++)
        {
          StringTokenizer st = new StringTokenizer(loc_owViewO[i], "=");
          if(st.countTokens() == 2)
          {
            String psus = st.nextToken();
            // ESerialNo is only remembered. When UnitTagNo is reached, LocalESerialNumber receives
            // eserialStr as it stands at that line, which is null if no ESerialNo line came first.
            if(psus.equals("ESerialNo")) eserialStr = st.nextToken();
            if(psus.equals("UnitTagNo"))
            {
              String serialStr = st.nextToken();
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSerialNumber",  "sta", _digitizerId), serialStr);
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalESerialNumber", "sta", _digitizerId), eserialStr);
              RuntimeParams.getParams().setValue("SerialNumber", serialStr);
            }
          }
        }
      }
      catch (Exception e)
      {
        // A failure here is only logged; the serial-number entries stay unset and startup
        // continues.
        UserMsg.error(getName() + ": Error getting Unit SN: " + e.toString());
      }
    }

    // Publish this module's startup time
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastRestart", "sta", _digitizerId), "" + RuntimeParams.getSystemStartTime());

    // Trigger status text goes to 0x03 on EVENTSTART, 0x00 on DISUSPEND, and back to 0x01 on
    // EVENTEND or DIRESUME.
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", _digitizerId),"0x01");

    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", _digitizerId),
                                       RuntimeParams.getParams().getValue("SMARTSId","UNK"));

    _retryLostGPS = System.currentTimeMillis() + 30 * 60 * 1000l;    // Don't automatically send this right after startup so it doesn't happen just because of warm-up.

    (new File(_rhPingFile)).deleteOnExit();

    // The power-supply worker runs for the whole module life and reads and writes the proc file on
    // its own thread.
    if(!_isFirefly) _psWorker.start();

    // translateAndPublishLoop hits this zone for every packet and removes it when the loop fails.
    _zone = new WatchdogZone(_moduleName + " " + getName(), SHUTDOWN_TIMER);
    SWWatchdog.addZone(_zone);

    // Loads the alarm Duration for the first time; onReconfiguration repeats this when the
    // configuration changes.
    rereadDynamicParameters();

    setReadyForShutdown();
    
    // Runs last so that class files of unlicensed modules are removed only after this module has
    // finished setting up.
    if(!_isFirefly) purgeModulesICantUse(disableList, getConfig().getValue("TSATYPE", "iCOBI"));
  }

  
  /**
   * Remove all class files for the modules not to be used in the element.
   */
  
  protected void purgeModulesICantUse(String [ ] configModulesToRun, String requiredTSAType)
  {
    
    // Get a list of the modules to delete, leaving out those that are licensed.
    
    Vector modulesToDelete = new Vector();
    
    // Builds the list to disable, leaving out any name whose feature licence check passes for the
    // five licensed modules checked here.
    for(int i = 0; i < configModulesToRun.length; i++)
    {
      if((configModulesToRun[i].equals("RBServer") && SMARTSModuleFactory.stringRegCheck("Feature.RBServer"))
          || (configModulesToRun[i].equals("ContinuousRecorder") && SMARTSModuleFactory.stringRegCheck("Feature.ContinuousRecorder")) 
          || (configModulesToRun[i].equals("RockGPIO") && SMARTSModuleFactory.stringRegCheck("Feature.RockGPIO")) 
          || (configModulesToRun[i].equals("PGAGPIO") && SMARTSModuleFactory.stringRegCheck("Feature.PGAGPIO")) 
          || (configModulesToRun[i].equals("QSCDPush") && SMARTSModuleFactory.stringRegCheck("Feature.QSCDPush")))
        continue;
      
      modulesToDelete.add(configModulesToRun[i]);
    }

    // Remove any modules in the list that are already listed in disallowed.cfg.
    
    try
    {
      // If disallowed.cfg cannot be opened or read, the IOException is swallowed and the whole
      // list is appended below.
      BufferedReader br = new BufferedReader(new FileReader("disallowed.cfg"));
      String cfgLine = (String)null;

      while(true)
      {
        cfgLine = br.readLine();
        if(cfgLine == null) break;
        // The comment check runs before trim, so an indented "#" line is still compared as a
        // module name.
        if(cfgLine.startsWith("#") || cfgLine.startsWith(";")) continue;    // Skip comment lines.

        cfgLine = cfgLine.trim();
        if(cfgLine.length() > 0)
        {
          for(int i = 0; i < modulesToDelete.size(); i++)
          {
            // Match ignores case and removes only the first equal entry, so one configuration line
            // cancels at most one pending name.
            if(cfgLine.equalsIgnoreCase((String)modulesToDelete.get(i)))
            {
              modulesToDelete.remove(i); 
              break;
            }
          }  
        }
      }

      br.close();
    }
    catch (IOException e) { }


    // Save the new list in disallowed.cfg
    
    if(modulesToDelete.size() > 0)
    {
      try
      {
        BufferedWriter bw = null;

        // Appends a blank line, a header naming the TSA type, then one module name per line;
        // nothing is written when every name is already listed.
        bw = new BufferedWriter(new FileWriter("disallowed.cfg", true));
        if(bw != null)
        {
          bw.newLine( );
          bw.write("# Disabled on the " + requiredTSAType);
          bw.newLine( );
        }

        for(int i = 0; i < modulesToDelete.size(); i++)
        {
          bw.write((String)modulesToDelete.get(i));
          bw.newLine( );            
        }
        
        bw.close();
      }
      catch (IOException e) { }
    }

    // Now remove all the class files for the modules that are not allowed.
    
    String fileSep = Misc.FILESEP;  
    // Relative path, so it resolves against the process working directory.
    String fileString = "." + fileSep + "classes" + fileSep + "kmi" + fileSep + "smarts" + fileSep + "module";

    File f = new File(fileString);           // Directory.

    File [ ] childFiles = f.listFiles();

    // listFiles returns null when the directory is missing, and the loop then does nothing.
    for(int i = 0; childFiles != null && i < childFiles.length; i++)
    {
      String fileName = childFiles[i].getName();

      for(int j = 0; j < configModulesToRun.length; j++)
      {
        // Only the RBServer and ContinuousRecorder licences are checked in this pass.
        if((configModulesToRun[j].equals("RBServer") && SMARTSModuleFactory.stringRegCheck("Feature.RBServer"))
            || (configModulesToRun[j].equals("ContinuousRecorder") && SMARTSModuleFactory.stringRegCheck("Feature.ContinuousRecorder"))) continue;

        // Deletes the module's own class file and its nested or anonymous classes: "SOH" matches
        // SOH.class and SOH$1.class but not SOHMonitor.class.
        if((fileName.startsWith(configModulesToRun[j] + ".") || fileName.startsWith(configModulesToRun[j] + "$"))
            && fileName.endsWith(".class"))
            childFiles[i].delete();
      }
    }
  }
  
  /**
   * Overwrites the ping file with the current time in ms; I/O errors are ignored and the stream is
   * closed in every case.
   */
  static void updateRHPingFile() {
    FileOutputStream fos = null;
    
    try {
      String ms = "" + System.currentTimeMillis();
      fos = new FileOutputStream (_rhPingFile);
      fos.write(ms.getBytes());
    } catch (IOException ioe) {
    }
    finally {
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Only the dynamic parameters are reloaded; channel layout and port settings from onCreate are
   * not reread.
   */
  protected void onReconfiguration()
  {
    if(isConfigChanged())
    {
      rereadDynamicParameters();
    }
  }

  /**
   * Reloads the alarm Duration in seconds.
   */
  protected void rereadDynamicParameters()
  {
    getHardwareConfig();
    
    _alarmDuration = getConfig().getInt("Duration", 0);
  }

  /**
   * Set up everything about an optional channel. Add a digitizer channel if the
   * option is enabled in the configuration.
   */

  void optionalChannel(String configLabel, String defaultCSSChannelDesignator )
  {
    // A disabled option returns before the counter changes, so it consumes no channel number.
    if(!getConfig().getBoolean(configLabel, false)) return;

    // The counter is raised first, so the new channel number is _nVChannels plus the updated
    // count.
    _nPSDataChannels++;

    // Each entry is read from the hardware configuration with a default and written under the
    // digitizer's ch<n> key.
    String itemEntry = getHardwareConfig().getValue(configLabel + ".Id", defaultCSSChannelDesignator);
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id", itemEntry);    // channel ID

    itemEntry = getHardwareConfig().getValue(configLabel + ".Loc", "");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".LocationCode", itemEntry);    // Location code

    itemEntry = getHardwareConfig().getValue(configLabel + ".NwId", "");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".NetworkCode", itemEntry);      // Network code
    
    itemEntry = getHardwareConfig().getValue(configLabel+ ".StnId", "");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".StationCode", itemEntry);      // Station code
    
    itemEntry = getHardwareConfig().getValue(configLabel+ ".Seg", "-");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SegType", itemEntry);
    
    itemEntry = getHardwareConfig().getValue(configLabel+ ".Calib", "0.0");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calib", itemEntry);
    
    itemEntry = getHardwareConfig().getValue(configLabel+ ".Calper", "-1.0");
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calper", itemEntry);
    
    RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SOH", "true");
  }


  /**
   * Publish status out to any listeners.
   */
  
  private void publishStatusInfo()
  {
    // Writes Local* runtime parameters on each call, but puts an entry in the outgoing statusInfo
    // only for the options enabled in the configuration. It also raises notifications that then
    // wait 24 hours before repeating.
    Parameters statusInfo = new Parameters();
    
    long sysTime = System.currentTimeMillis();
    
    // Update the runtime parameter store with the values. Only add the entities that aren't hardware channels.
    
    if(!_isFirefly)
    {
      // Temperature goes into statusInfo only when enabled, but the runtime value and the extreme
      // checks are updated regardless.
      conditionalPSUStatus(statusInfo, "Temperature",    "Temp",            "$sta$.LocalTemperature", 1.0f);
      
      float temp = _psWorker.getPSParams().getFloat("Temp", 0) * 1.0f;
      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", _digitizerId), "" + temp);

      // Check for temperature extremes. Send out a notification when extremes first encountered and don't send another
      // for 24 hours. 
      
      Parameters tempWarningMsg = null;
      
      // With the defaults, 70 degrees sends ExtremeTemperature and holds further alerts for 24
      // hours. Falling to 50 clears the hold so that the next excursion alerts at once, while 60
      // is in neither range and leaves the hold unchanged.
      if(temp >= MAX_TEMP || temp <= MIN_TEMP)
      {
        if(sysTime > _retryTimeTemperature)
        {
          tempWarningMsg = new Parameters();
          tempWarningMsg.setValue("Argc", "2");
          tempWarningMsg.setValue("Argv0", "Notify");
          tempWarningMsg.setValue("Argv1", "ExtremeTemperature");
          broadcast(tempWarningMsg);
          _retryTimeTemperature = sysTime + RETRY_IN_24_HRS;
        }
      }
      else if(_retryTimeTemperature > 0l && temp > MIN_RECOVER_TEMP && temp < MAX_RECOVER_TEMP)
      {
        _retryTimeTemperature = 0l;
      }
    }
    
    // Humidity
    
    if(getConfig().getBoolean("Humidity", false)) conditionalPSUStatus(statusInfo, "Humidity", "Humidity", "$sta$.LocalHumidity", 1.0f);

    // Update Voltages and Check Ranges 

    if(getConfig().getBoolean("VofV12Batt", false))
    {
      // With VofV12Batt enabled, the battery voltage is compared with the external DC voltage
      // Vof12ExtDC: when the battery is at or above it the unit is treated as on battery and
      // LostAC is sent at most once per 24 hours.
      conditionalPSUStatus(statusInfo, "VofV12Batt", "VofV12Batt", "$sta$.LocalRockBattery", 1.0f);
        float v12batt = _psWorker.getPSParams().getFloat("VofV12Batt", 0) * 1.0f;
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", _digitizerId), "" + v12batt);

          float v12batt_ac = _psWorker.getPSParams().getFloat("Vof12ExtDC", 0) * 1.0f;   // Get DC power voltage.
          String gblString = "Charging";
          if(v12batt >= v12batt_ac)
          {
            if(sysTime > _retryLostAC) 
            {
              Parameters gblMsg = new Parameters();
              gblMsg.setValue("Argc", "2");
              gblMsg.setValue("Argv0", "Notify");
              gblMsg.setValue("Argv1", "LostAC");
              broadcast(gblMsg);
              _retryLostAC = sysTime + RETRY_IN_24_HRS; // Try again in 24 hours
            }
            gblString = "ON BATTERY";
          }
          else 
          {
            _retryLostAC = 0l;
            // When charging, a battery below MIN_BATTERY gets " - LOW OR MISSING" appended to the
            // status text.
            if(v12batt < MIN_BATTERY) gblString += " - LOW OR MISSING";
          }
          RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalBattStatus", "sta", _digitizerId), gblString);

          // Send LowBattery notification if the battery voltage is below MIN_BATTERY and not lower than the
          // external charger voltage (running on battery). Once that condition has been detected, _retryTimeBattery
          // will contain a nonzero value. If the battery recovers above MIN_RECOVER_BATTERY this resets. If
          // not, only notify again after 24 hours.

          if(v12batt >= v12batt_ac && v12batt < MIN_BATTERY)
          {
            if(sysTime > _retryTimeBattery) 
            {
              Parameters batteryWarningMsg = new Parameters();
              batteryWarningMsg.setValue("Argc", "2");
              batteryWarningMsg.setValue("Argv0", "Notify");
              batteryWarningMsg.setValue("Argv1", "LowBattery");
              broadcast(batteryWarningMsg);
              _retryTimeBattery = sysTime + RETRY_IN_24_HRS;   // in ms
            }
          } 
          // Reset _retryTimeBattery to zero if external voltage is greater 
          // than battery voltage and battery is above MIN_RECOVER_BATTERY
          else if(v12batt_ac > v12batt && v12batt > MIN_RECOVER_BATTERY)
          {
            _retryTimeBattery = 0l;
          }

    }
    else
    {
      // Without the battery option, system power below 12 V marks the voltage LOW and raises
      // LostAC. Any higher reading clears the LostAC hold.
      float svb = _psWorker.getPSParams().getFloat("VofSysPwr", 0) * 1.0f;
      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", _digitizerId), "" + svb);

        String gblString = "OK";
        if(svb < 12)
        {
          if(sysTime > _retryLostAC) 
          {
            Parameters gblMsg = new Parameters();
            gblMsg.setValue("Argc", "2");
            gblMsg.setValue("Argv0", "Notify");
            gblMsg.setValue("Argv1", "LostAC");
            broadcast(gblMsg);
            _retryLostAC = sysTime + RETRY_IN_24_HRS;
          }
          gblString = "LOW";
        }
        else _retryLostAC = 0l;

      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalVoltStatus", "sta", _digitizerId), gblString);
    }

    // Update Percent Storage Used and Drive Status

    String dataPath = RuntimeParams.getParams().getValue("DataDir", "");
    // A separator is appended so that the disk queries get a directory path.
    dataPath = FileUtil.fixPath(dataPath);
    if(!dataPath.endsWith(java.io.File.separator)) dataPath += java.io.File.separator;
    long diskSize = JSupport.getDiskKBTotal(dataPath);
    // Integer percentage: 1 000 000 KB total with 250 000 KB free gives 100 * 750 000 / 1 000 000
    // = 75.
    _percentUsed = 100l * (diskSize - JSupport.getDiskKBAvailable(dataPath)) / diskSize;
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", _digitizerId), "" + _percentUsed);
 
    // Publish even if there is no SOH requested.

    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", _digitizerId), "" + (1024l * JSupport.getDiskKBAvailable(dataPath)));
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveBBytesFree", "sta", _digitizerId), "-1");       // Not applicable here.

    // Publish super capacitor voltage.

    if(_isFirefly)
    {
       float scv = _psWorker.getPSParams().getFloat("VofSC", 0) * 1.0f;   // Get super cap voltage
       RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSCVoltage", "sta", _digitizerId), "" + scv);
    }

    // Reset to 0 each call, so a null CPU load string is published as 0.
    _loadAverage = 0;
    String o = JSupport.getCPULoad();
    if(o != null) _loadAverage = (long)(Misc.atod(o) * 100.0);
    
    RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLoadAverage", "sta", _digitizerId), "" + _loadAverage);

    // The current reading is scaled by 1000; the remaining entries are published as read.
    conditionalPSUStatus(statusInfo, "VofSysPwr",      "VofSysPwr",        "$sta$.LocalRockDCVolts",        1.0f);
    conditionalPSUStatus(statusInfo, "IofSysPwr",      "IofSysPwr",        "$sta$.LocalRockCurrent",  1000.0f);
    conditionalSOHStatus(statusInfo, "LoadAverage",    _loadAverage,       "$sta$.LocalLoadAverage");
    conditionalSOHStatus(statusInfo, "PercentUsed",    _percentUsed,       "$sta$.LocalStoragePercentUsed");
    conditionalPSUStatus(statusInfo, "VofSC",           "VofSC",               "$sta$.LocalSCVolts", 1.0f);
    conditionalSOHStatus(statusInfo, "UserStat",        _userStatus,           "$sta$.LocalUserStatus");
    // Check this status because a null _gpsMgr generally can't get a time quality

    if(_gpsMgr != null)  conditionalSOHStatus(statusInfo, "TimeQual",       _timeQuality,           "$sta$.LocalClockQuality");

    // Issue a warning notification if the time quality is not above EXISTS.

    float tq = _timeQuality;
    // LostGPS is sent when quality is at or below TIME_QUAL_EXISTS and the hold has passed; the
    // hold clears only at TIME_QUAL_REPORTING or above. onCreate sets the first hold 30 minutes
    // ahead.
    if(tq <= TIME_QUAL_EXISTS)
    {
      if(sysTime > _retryLostGPS)
      {
        Parameters lgpsMsg = new Parameters();
        lgpsMsg.setValue("Argc", "2");
        lgpsMsg.setValue("Argv0", "Notify");
        lgpsMsg.setValue("Argv1", "LostGPS");
        broadcast(lgpsMsg);
        _retryLostGPS = sysTime + RETRY_IN_24_HRS;
      }
    }
    else if(tq >= TIME_QUAL_REPORTING)
    {
      _retryLostGPS = 0l;
    }

    // Publish to any listeners
    
    if(statusInfo.size() > 0)
    {
      SMARTSData statusPkt = new SMARTSData(statusInfo);
      statusPkt.setDigitizerId(_digitizerId);
      publishOutput(statusPkt);
    }
  }
  
  /**
   * Reads the worker's value (default 0), scales it and stores it as text under the tokenized key,
   * but only when the config flag named psicKey is true.
   */
  void conditionalPSUStatus(Parameters sA, String psicKey, String psKey, String data, float scale)
  {
    if(getConfig().getBoolean(psicKey, false)) 
    {
      float value = _psWorker.getPSParams().getFloat(psKey, 0) * scale;
      sA.setValue(ParamsList.tokenize(data, "sta", _digitizerId), "" + value);
    }
  }
  
  /**
   * The int or long value is widened to float, so 75 is stored as "75.0".
   */
  void conditionalSOHStatus(Parameters sA, String psicKey, float value, String data)
  {
    if(getConfig().getBoolean(psicKey, false)) 
    {
      sA.setValue(ParamsList.tokenize(data, "sta", _digitizerId), "" + value);
    }
  }
  

  /**
   * Takes a value from the PS Params object and puts it out on the queue in SMARTSData format with
   * the specifed channel number.
   */
  
  private void publishPSDataChannel(String dataItem, float scale, long nominalStartTime, int channelNo)
  {
    // Builds a one-sample record at 1 sample per second on the given channel.
    int [ ] outData = new int [ 1 ];
    // Scaled and truncated to int: a temperature of 23.47 with scale 10 becomes 234.
    outData[0] = (int)(scale * _psWorker.getPSParams().getFloat(dataItem, 0));
        publishOutput(new SMARTSData(outData, nominalStartTime, 1, channelNo, getDigitizerId()));
  }

  
  private void publishSOHDataChannel(int value, long nominalStartTime, int channelNo)
  {
    int [ ] outData = new int [ 1 ];
    outData[0] = value;
        publishOutput(new SMARTSData(outData, nominalStartTime, 1, channelNo, getDigitizerId()));
  }
  
  
  /**
   * Publish the PS channels, checking Config for existence. Use the already present time stamp
   * to add the data. Channel function chained for ease of coding.
   */
  
  private void publishPSChannels(long nominalStartTime)
  {
    // The nested optPSPublish calls run innermost first, so Temperature takes the first number and
    // each call returns the next free one. With 3 physical channels and Temperature, VofSysPwr and
    // TimeQual enabled, they are sent on channels 4, 5 and 6.
    int channelNo = _nVChannels + 1;
    channelNo = optPSPublish("IofSysPwr", "IofSysPwr", 1000.0f, nominalStartTime,  
              optPSPublish("VofSC", "VofSC", 1000.0f, nominalStartTime,
              optPSPublish("VofSysPwr", "VofSysPwr", 1000.0f, nominalStartTime,
              optPSPublish("VofV12Batt", "VofV12Batt", 1000.0f, nominalStartTime,
              optPSPublish("Humidity", "Humidity", 10.0f, nominalStartTime, 
              optPSPublish("Temperature", "Temp", 10.0f, nominalStartTime, channelNo))))));

    channelNo = optSOHPublish("TimeQual", _timeQuality, nominalStartTime,  channelNo);
    channelNo = optSOHPublish("LoadAverage", (int)_loadAverage, nominalStartTime,  channelNo);
    channelNo = optSOHPublish("PercentUsed", (int)_percentUsed, nominalStartTime,  channelNo);

    // Takes at most one queued USERSTAT value per call; when the queue is empty, the previous
    // _userStatus is sent again.
    if(_userstat != null && _userstat.size() > 0)
    {
      _userStatus = Misc.atoi((String)_userstat.elementAt(0));
      _userstat.removeElementAt(0);
      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalUserStatus", "sta", _digitizerId), "" + _userStatus);
    }

    channelNo = optSOHPublish("UserStat", _userStatus, nominalStartTime, channelNo);
  }


  /**
   * Publish a PS data value out to the digitizer queue in SMARTSData format.
   */
  
  int optPSPublish( String psicName, String psName, float scale, long nominalStartTime, int channelNo )
  {
    // The current number is passed and then advanced only when the option is enabled, matching the
    // numbering made by optionalChannel.
    if(getConfig().getBoolean(psicName, false))
            publishPSDataChannel(psName, scale, nominalStartTime, channelNo++);
    
    return channelNo;
  }

  
  int optSOHPublish( String psicName, int value, long nominalStartTime,  int channelNo )
  {
    if(getConfig().getBoolean(psicName, false)) 
    {
            // The value passes through Misc.sampleClip with limit 0x7FFFFF before it is published.
            publishSOHDataChannel(Misc.sampleClip(value, 0x7FFFFF), nominalStartTime, channelNo++);
    }
    
    return channelNo;
  }
  
  /**
   * Broadcasts TriggerGPIO ON or OFF only when the state changes; StartupWorker relies on this by
   * forcing the field to the opposite value first.
   */
  private void triggerState(boolean val)
  {
    if(_triggerState != val)  
    { 
      _triggerState = val;
      Parameters paramsObj = new Parameters();
      paramsObj.setValue("Argc", "2");
      paramsObj.setValue("Argv0", "TriggerGPIO");
      if(_triggerState) paramsObj.setValue("Argv1", "ON");
      else paramsObj.setValue("Argv1", "OFF");
      broadcast(paramsObj);
    }
  }

  
  /**
   * Called on every PSIOWorker cycle, so the change check keeps EventGPIO from being rebroadcast
   * each time.
   */
  protected void eventState(boolean val) 
  {
    if(_eventState != val)
    {
      _eventState = val;
      Parameters paramsObj = new Parameters();
      paramsObj.setValue("Argc", "2");
      paramsObj.setValue("Argv0", "EventGPIO");
      if(_eventState) paramsObj.setValue("Argv1", "ON");
      else paramsObj.setValue("Argv1", "OFF");
      broadcast(paramsObj);
    }
  }

  
  /**
   * Same change-only pattern as triggerState, for the AlarmGPIO output.
   */
  private void alarmState(boolean val)
  {
    if(_alarmState != val)
    {
      _alarmState = val;
      Parameters paramsObj = new Parameters();
      paramsObj.setValue("Argc", "2");
      paramsObj.setValue("Argv0", "AlarmGPIO");
      if(_alarmState) paramsObj.setValue("Argv1", "ON");
      else paramsObj.setValue("Argv1", "OFF");
      broadcast(paramsObj);

      // If turning on and the duration is set to a positive amount, start a thread and turn off
      // the alarm after that much time elapses

      if(_alarmState && _alarmDuration > 0)
      {
        (new Thread(new Runnable()
              {
                public void run()
                {
                  // After the delay, broadcasts Notify Alarm OFF, which onBroadcast turns into
                  // alarmState(false). Each ON transition with a positive duration starts its own
                  // thread.
                  Misc.sleep(1000 * _alarmDuration);
                  Parameters paramsObj = new Parameters();
                  paramsObj.setValue("Argc", "3");
                  paramsObj.setValue("Argv0", "Notify");
                  paramsObj.setValue("Argv1", "Alarm");
                  paramsObj.setValue("Argv2", "OFF");
                  SMARTSModule.broadcast(paramsObj);
                }
              })).start();
      }
    }
  }


  /**
   * Send results to the console and to a file in /tmp.
   */
  
  protected boolean publishResults(String testName, String failMsg)
  {
    // Writes PASS, or FAILED with the message and current temperature, to a result file under
    // /tmp. Returns true only when there was no failure and the file was written.
    if(failMsg != null) displayToConsole(testName + " error: " + failMsg);
    else displayToConsole(testName + " complete.");
    
    try
    {
      BufferedWriter bw = null;
      
      // The file name comes from the lowercased test name, so "TEMPCheck" writes
      // tempcheck_result.txt.
      bw = new BufferedWriter(new FileWriter("/tmp/" + testName.toLowerCase() + "_result.txt"));
      String testResults = "";
      if(failMsg == null) testResults = "PASS";
      else
      {
        testResults = "FAILED: " + failMsg + "\r\n";
        
        testResults += "At temperature: " + Misc.places(_psWorker.getPSParams().getDouble("Temp", 0), 1) + "C";
      }

      bw.write(testResults);
      bw.newLine( );
      bw.close();
      bw = null;
    } 
    catch (IOException e)
    {
      displayToConsole(testName + " error: " + e.toString());

      return false;
    }
    
    // An I/O error has already returned false above.
    return (failMsg == null);
  }
  
  
  /**
   * Handle the extra broadcast commands.
   */

  protected void onBroadcast(Parameters pD)
  {
    // An extra command stored in Argv0 has been received.

    String command = pD.getValue("Argv0", "");

    // Command names match without regard to case, and each is tested separately, so a single
    // broadcast can match more than one block only if the names were equal.
    if(command.equalsIgnoreCase("SNSCAL"))
    {
      if(isDebugMask(0x0001))
        UserMsg.debug(getName() + ": Requesting sensor calibration");
      
      _sensorCalType = 1;
    }
    
    if(command.equalsIgnoreCase("BATTTEST"))
    {
      // A missing Argv1 gives 0, which is still a request because the worker acts on any value of
      // 0 or more.
      _batteryTest = pD.getInt("Argv1", 0);
    }

    if(command.equalsIgnoreCase("EXTCHARGERTEST"))
    {
      _externalChargerTest = pD.getInt("Argv1", 0);
      displayToConsole("Requesting external charger test (" + _externalChargerTest + " minutes)");
    }

    if(command.equalsIgnoreCase("USERSTAT"))
    {
      // Queues the value for the next publishPSChannels call and reports PASS even when the queue
      // does not exist.
      if(_userstat != null) _userstat.add(pD.getValue("Argv1", "0"));
      publishResults("UserStat", null);
    }
    
    if(command.equalsIgnoreCase("NOTIFY"))
    {
      String data = pD.getValue("Argv1", "");
      
      if(data.equalsIgnoreCase("EVENTSTART"))
      {
        // EVENTSTART and EVENTEND drive _recordingState, which the worker maps to the event LED,
        // while the trigger output follows directly.
        _recordingState = RECORDING_STARTED;
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", getDigitizerId()),"0x03");
        triggerState(true);
      }
      else if(data.equalsIgnoreCase("EVENTEND"))
      {
        _recordingState = RECORDING_ENDED;
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", getDigitizerId()),"0x01");
        triggerState(false);
      }
      else if(data.equalsIgnoreCase("ALARM"))
      {
        boolean alarmState = false;
        // Only an Argv2 of ON (any case) turns the alarm on; anything else, or no value, turns it
        // off.
        if(pD.getValue("Argv2", "OFF").equalsIgnoreCase("ON"))
        {
          alarmState = true;
        }
        RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarmState",  "sta", getDigitizerId()), "" + alarmState);
        alarmState(alarmState);
      }
    }

    // Both suspend and resume leave the trigger output off and differ only in the published
    // trigger status.
    if(command.equalsIgnoreCase("DISUSPEND"))
    {
      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", getDigitizerId()),"0x00");
      triggerState(false);
    }
    
    if(command.equalsIgnoreCase("DIRESUME"))
    {
      RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", getDigitizerId()),"0x01");
      triggerState(false);
    }

    if(command.equalsIgnoreCase("TEMPCHECK"))  
    {
      // Missing arguments default to -1.
      int temperature = pD.getInt("Argv1", -1);
      int pm = pD.getInt("Argv2", -1);

      String failMsg = null;

      if(_psWorker.getPSParams() != null)
      {
        double modTemp = _psWorker.getPSParams().getDouble("Temp", 0);

        // Passes when the reading is within temperature ± pm inclusive: with 25 and 3, 27.5 passes
        // and 28.2 fails.
        if(modTemp > temperature + pm || modTemp < temperature - pm)
        {
          failMsg = "Temperature out of range. Is " + modTemp + ", is expected between " + (temperature - pm) + " and " + (temperature + pm);
        }
      }
      else failMsg = "No PSU data yet";
      
      publishResults("TEMPCheck", failMsg);
    }

    if(command.equalsIgnoreCase("RSVERIFY"))  
    {
      int refNo = pD.getInt("Argv1", -1);
      String failMsg = null;
      
      // Startup count from persistent configuration; a restart between two RSVERIFY calls changes
      // it.
      int startups = getPersistentConfig().getInt("NStartups",0);
      
      // A reference of 0 stores the current count; any other value compares against the stored
      // count.
      if(refNo == 0) _rsReference = startups;
        else if(_rsReference != startups) failMsg = "Unit has restarted!";
        
      publishResults("RSVerify", failMsg);
      
      if(failMsg == null) failMsg = "Restart check: OK";
      
      try
      {
        BufferedWriter bw = null;
        
        // Overwrites a separate results file with the outcome, or with "Restart check: OK"; write
        // errors are ignored.
        bw = new BufferedWriter(new FileWriter("/tmp/rsverify_results.txt", false));
        if(bw != null) { bw.write(failMsg); bw.write("\r\n"); bw.close(); bw = null; }
      } 
      catch (IOException e) { }
    }

    if(command.equalsIgnoreCase("ROCKGPSSOH"))
    {
      String action = pD.getValue("Argv1", "");
      
      // These flags only decide what digitizerRxLoop prints; they do not affect publishing.
      if(action.equalsIgnoreCase("SOHON")) _timingStatusFromSOH = true;
      if(action.equalsIgnoreCase("SOHOFF")) _timingStatusFromSOH = false;
      if(action.equalsIgnoreCase("SNRON")) _snrFromSOH = true;
      if(action.equalsIgnoreCase("SNROFF")) _snrFromSOH = false;
      
      // Prints a one-time summary of the last known GPS state to the console.
      if(action.equalsIgnoreCase("STAT"))
      {
        Vector outSA = new Vector();
        String tmpStr = null;

        outSA.add("Power is ON");
        
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(6);
        df.setMaximumFractionDigits(6);

        // The position line appears only after a fix has replaced the MAX_VALUE sentinel.
        if(_lastLatitude != Float.MAX_VALUE)
        {
          tmpStr = "Last position: " + df.format(_lastLatitude) 
              + "N " + df.format(_lastLongitude) + "E "  + _lastAltitude +"m";
          
          outSA.add(tmpStr);
        }

        // Both values are system times in ms stored by the data loop, with the earlier lock moved
        // to LocalLastGPSLock2 when it changes.
        tmpStr = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId));
        if(tmpStr != null) outSA.add("Last lock at: " + gpsDateString(tmpStr));

        tmpStr = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock2", "sta", _digitizerId));
        if(tmpStr != null) outSA.add("Last lock at: " + gpsDateString(tmpStr));        
        
        outSA.add("Time quality: " + _timeQuality);
        
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        outSA.add("UTC offset (hrs): " + df.format(_utcOffset));

        // _timeSrc plus one indexes timingType.
        outSA.add("Time source: " + timingType[_timeSrc + 1]);
        outSA.add("Almanac: " + _lastAlmanac);
        outSA.add("Antenna: " + _lastAntenna);
        outSA.add("GPS Status: " + _lastStatusCode);
        
        displayToConsole("");
        
        for(int i = 0; i < outSA.size(); i++)
        {
          displayToConsole((String)outSA.get(i));
        }
      }
      
      if(action.equalsIgnoreCase("ID"))
      {
        displayToConsole("");
        displayToConsole(_lastGPSID + " " + _lastGPSVer);
      }
    }
        
    if(command.equalsIgnoreCase("ROCKDSPCMD"))
    {
      String gpsCommand = pD.getValue("Argv2", "");
      
      // Handles a tim,dgm,xx console command, where xx is the hex value of the GPS diagnostic
      // mask.
      if(gpsCommand.toLowerCase().startsWith("tim,dgm"))
      {
        // Take tim,dgm,xx command and convert hex xx to the GPS diagnostic mask.
        
        StringTokenizer gpsSt = new StringTokenizer(gpsCommand, ",");
        
        // Requires exactly three comma-separated tokens; any other form leaves the mask unchanged.
        if(gpsSt.countTokens() == 3)
        {
          gpsSt.nextToken();
          gpsSt.nextToken();
          // "tim,dgm,1c" gives 0x1C, which enables time quality, sync and position output.
          _gpsDiagMask = Misc.htoi(gpsSt.nextToken());
          _gpsMessageTime = 0;
        }
      }
    }

    if(command.equalsIgnoreCase("MZD24") 
      && pD.getValue("Argv1", "").equalsIgnoreCase("KEEPALIVE"))
    {
      // The keep-alive is accepted whether or not the unit is dead; it only extends the shutdown
      // countdown.
      if(_unitIsDead)
	UserMsg.debug(getName() + ": Web page keeping unresponsive unit alive");
      // Resets the countdown used by the error handler of translateAndPublishLoop.
      _shutDownTimer = SHUTDOWN_TIMER;
    }
  }
  
  /**
   * Parses the text as a long ms value and formats it in GMT.
   */
  public String gpsDateString(String gmt)
  {
    long time = Misc.atol(gmt);
    
    if(time > 0)
    {
      // Values of 0 or less, unparsable text, and positive values below TENYEARS all give UNKNOWN.
      if(time < TENYEARS) return "UNKNOWN";
      
      DateFormat tig = new SimpleDateFormat("MMM dd, yyyy (D) HH:mm:ss.SSS z");
      
      // The pattern includes the day of the year in parentheses, from the D field.
      tig.setTimeZone(TimeZone.getTimeZone("GMT"));
      return tig.format(new Date(time));
    }
    
    return "UNKNOWN";
  }


  /**
   * Release anything created outside of this module space.
   */
  
  protected void onQuit()
  {
    // translateAndPublishLoop also calls MZD24Group.quit in its finally block, so both exit paths
    // release the group.
    MZD24Group.quit();
  }
  

  /**
   * Overwrites the version file with a single line holding the software version; returns false and
   * logs on failure.
   */
  private boolean writeRHVersion()
  {
    FileOutputStream fileOutputStream = null;
    boolean result = true;
    try
    {
      fileOutputStream = new FileOutputStream("/var/log/versions/kmi-rockhound");
      StringBuffer sbuf = new StringBuffer("KMI Rockhound ");
      sbuf.append(SMARTSVersion.getSWVersionStr());
      sbuf.append("\n");
      fileOutputStream.write(sbuf.toString().getBytes());
  }
    catch (IOException e)
    {
      UserMsg.error(getName() + ": Error writing Rockhound version info: " + e.toString());
      result = false;
    }
    finally 
  {
      if(fileOutputStream!=null) {
        try
        {
          fileOutputStream.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    
    return result;
  }
  
 
  /**
   * Writes SensorPwr=1 or SensorPwr=0 to the same proc file that PSIOWorker polls; returns false
   * when the write fails.
   */
  private boolean setSensorPwr(boolean on)
  {
    FileOutputStream fileOutputStream = null;
    boolean result = true;
    try
    {
      fileOutputStream = new FileOutputStream("/proc/kmissp");
      StringBuffer sbuf = new StringBuffer("SensorPwr=");

      if(on) sbuf.append("1\n");
      else sbuf.append("0\n");

      fileOutputStream.write(sbuf.toString().getBytes());
    }
    catch (IOException e)
    {
      UserMsg.error(getName() + ": Error setting sensor power: " + e.toString());
      result = false;
    }
    finally 
    {
      if(fileOutputStream!=null) {
        try
        {
          fileOutputStream.close();
        }
        catch (IOException e)
        {
        }
      }
    }

    return result;
  }

  
  /**
   * Returns null because data arrives through MZD24Group rather than a DataConnection.
   */
  protected DataConnection[ ]    getDataConnection           ()    throws Exception   { return null; }   // This class doesn't use this interface

  /**
   * Start the startup worker and periodically display GPS diagnostics to the console.
   */
  
  protected void digitizerRxLoop( ) throws Exception
  {
    // Starts the worker that drives the alarm, event and trigger outputs to OFF, then wakes once a
    // second until quit or shutdown.
    _startupWorker.setName(getName());
    _startupWorker.start();

    while(!isQuit() && !isShutdownPending())
    {
      long currentTime = System.currentTimeMillis();

      // Send out GPS data every now and then when the diagnostic mask is set.

      if(currentTime > _gpsMessageTime)
      {
        // Diagnostics print at most every GPS_MESSAGE_TIME (30 s) and only while some mask bit is
        // set.
        if(_gpsDiagMask != 0) 
        {
          if((_gpsDiagMask & GPS_DIAG_TQ) != 0) displayToConsole("Time quality: " + _timeQuality);
          
          // Status and SNR lines are shown only while the time source is GPS.
          if(_timeSrc == this.TIME_SRC_GPS)
          {
            if(_timingStatusFromSOH)
            {
              displayToConsole("Almanac: " + _lastAlmanac);
              displayToConsole("Antenna: " + _lastAntenna);
              displayToConsole("GPS Status: " + _lastStatusCode);
            }
            
            if(_snrFromSOH)
            {
              if(_lastSatInView > 0) displayToConsole("Satellites in view: " + _lastSatInView);
              
              // The references are copied once, and the loop is bounded by the shorter array,
              // because serviceGPSQueue on the data thread replaces both arrays with each SNR
              // report.
              int [ ] satNums = _lastSatNums;
              float [ ] satSNR = _lastSatSNR;
              for(int i = 0; satNums != null && satSNR != null && i < Math.min(satNums.length, satSNR.length); i++) 
              {
                // Pads to 8 characters before the SNR, so satellite 7 prints as "SV  7   "
                // followed by its SNR to two places.
                String str = "SV  " + satNums[i];

                while(str.length() < 8) str += " ";
                
                str = str + Misc.places(satSNR[i], 2);
                  
                displayToConsole("" + str);
              }
            }
          }                  
        }
        
        // The next print is scheduled whether or not anything was shown.
        _gpsMessageTime = System.currentTimeMillis() + GPS_MESSAGE_TIME;
      }
      
      Misc.sleep(1000l);
    }
  }
  
  
  /**
   * Nothing is sent to the units from here; the loop only waits for quit or shutdown.
   */
  protected void digitizerTxLoop( ) throws Exception
  {
    while(!isQuit() && !isShutdownPending())
    {
      Misc.sleep(1000l);
    }
  }


  /**
   * Sleeps one second at a time and returns true only when the full count elapsed; a quit or
   * shutdown ends it early with false.
   */
  private boolean qSleep(int seconds)
  {
    for(; seconds > 0 && !isQuit() && !isShutdownPending(); seconds--) Misc.sleep(1000l);

    return (seconds == 0);
  }
  

  private SMARTSData[ ] convertToSMARTSData(MZD24Pkt mzd24Pkt)
  {
    int pointCount = (mzd24Pkt.getDataLen() - 8) / 3 / 4;   // Three 4-byte samples per point.
    int [ ] ch1Data = new int [pointCount];
    int [ ] ch2Data = new int [pointCount];
    int [ ] ch3Data = new int [pointCount];
    
    int byteOffset = 8;
    for(int i = 0; i < pointCount; i++)
    {
      ch1Data[i] = mzd24Pkt.getDataInt(byteOffset);   // Published as ch1, ch2, ch3 etc
      byteOffset += 4;
      ch2Data[i] = mzd24Pkt.getDataInt(byteOffset);
      byteOffset += 4;
      ch3Data[i] = mzd24Pkt.getDataInt(byteOffset);
      byteOffset += 4;
    } 
    
    long nominalStartTime = 1000l * mzd24Pkt.getDataInt(0) + _utcOffsetMS;
    int unitNo = (mzd24Pkt.getDigId() - 1) * 3;
    SMARTSData [ ] smartsData = new SMARTSData [3];
    smartsData[0] = new SMARTSData(ch1Data, nominalStartTime, _sps, unitNo + 1, _digitizerId);
    smartsData[1] = new SMARTSData(ch2Data, nominalStartTime, _sps, unitNo + 2, _digitizerId);
    smartsData[2] = new SMARTSData(ch3Data, nominalStartTime, _sps, unitNo + 3, _digitizerId);
    
    return smartsData;
  }
  
  
  /**
   * Packet layout as read here: data int 0 holds the start time in seconds, data int 8 and data
   * int 12 hold offsets of the second and third compressed blocks, and the first block starts at
   * 16. Each block's length runs to the next offset, or to the end of the data for the last block.
   */
  private SMARTSData[ ] decompToSMARTSData(MZD24Pkt mzd24Pkt)
  {
    byte [ ] pktBuf      = mzd24Pkt.getPktBuf();
    int         xCompIndex = 0;
    int         yCompIndex = 0;
    // The third block's offset is the same in both layouts.
    int         zCompIndex = mzd24Pkt.getDataInt(12);
    int         xCompLen = 0;
    int         yCompLen = 0;
    int         zCompLen = 0;
    
    // The order of the component descriptors in the packet differs on the Firefly.

    if(!_isFirefly)
    {
      // With offsets 400 and 790 and a data length of 1200, X runs from 16 for 384 bytes, Y from
      // 400 for 390 bytes and Z from 790 for 410 bytes.
      xCompIndex = 16; 
      yCompIndex = mzd24Pkt.getDataInt(8);
      xCompLen = yCompIndex - xCompIndex;
      yCompLen = zCompIndex - yCompIndex;
    }
    else
    {
      yCompIndex = 16;
      xCompIndex = mzd24Pkt.getDataInt(8);
      yCompLen = xCompIndex - yCompIndex;
      xCompLen = zCompIndex - xCompIndex;
    }
    
    // The last block extends to the end of the packet data.
    zCompLen = mzd24Pkt.getDataLen() - zCompIndex;
    
    // decompress fills one shared buffer on every call, so each result is copied out before the
    // next call overwrites it.
    int [ ] xTmpData = _genComp.getDecompBuf();
    // Blocks are read from pktBuf at 10 plus their data offset.
    int pointCount = _genComp.decompress(pktBuf, 10 + xCompIndex, xCompLen);
    
    int [ ] xData = new int[pointCount];
    System.arraycopy(xTmpData, 0, xData, 0, xData.length);
    
    pointCount = _genComp.decompress(pktBuf, 10 + yCompIndex, yCompLen);
    
    int [ ] yData = new int[pointCount];
    
    // On the Firefly layout, Y samples are negated while copying.
    if(!_isFirefly) System.arraycopy(xTmpData, 0, yData, 0, yData.length);
    else for(int i = 0; i < pointCount; i++) yData[i] = -xTmpData[i];    // Invert Y
    
    pointCount = _genComp.decompress(pktBuf, 10 + zCompIndex, zCompLen);
    
    int [ ] zData = new int[pointCount];
    System.arraycopy(xTmpData, 0, zData, 0, zData.length);
    
    if(isDebugMask(0x8))
    {
      // Ratio of compressed bytes to 4 bytes per decoded sample, printed only with debug mask 0x8.
      float xRatio = (float)xCompLen / (float)(xData.length * 4);
      float yRatio = (float)yCompLen / (float)(yData.length * 4);
      float zRatio = (float)zCompLen / (float)(zData.length * 4);
      UserMsg.debug(getName() + " comp stats: X=" + xRatio + ", Y=" + yRatio + ", Z=" + zRatio);
    }
    
    // Start time is seconds times 1000 plus the UTC offset in ms.
    long nominalStartTime = 1000l * mzd24Pkt.getDataInt(0) + _utcOffsetMS;
    // Units are numbered from 1, so digitizer 2 publishes channels 4, 5 and 6.
    int unitNo = (mzd24Pkt.getDigId() - 1) * 3;
    SMARTSData [ ] smartsData = new SMARTSData [3];
    
    if(!_isFirefly)
    {
      smartsData[0] = new SMARTSData(xData, nominalStartTime, _sps, unitNo + 1, _digitizerId);
      smartsData[1] = new SMARTSData(yData, nominalStartTime, _sps, unitNo + 2, _digitizerId);
      smartsData[2] = new SMARTSData(zData, nominalStartTime, _sps, unitNo + 3, _digitizerId);
    }
    else
    {
      // On the Firefly layout the channels are published in Z, Y, X order.
      smartsData[0] = new SMARTSData(zData, nominalStartTime, _sps, unitNo + 1, _digitizerId);
      smartsData[1] = new SMARTSData(yData, nominalStartTime, _sps, unitNo + 2, _digitizerId);
      smartsData[2] = new SMARTSData(xData, nominalStartTime, _sps, unitNo + 3, _digitizerId);
    }
    
    return smartsData;
  }
  

  /**
   * Runs the gpsoptmode command with the configured distance; true only for exit code 0, with
   * failures and exceptions logged.
   */
  boolean setGPSOptMode(int mode)
  {
    try
    {
      int exitCode = SystemCall.run("gpsoptmode " + mode, true);
      
      if(exitCode == 0) return true;
      
      UserMsg.error(getName() + ": Unable to configure the GPS option board.");
      
    }
    catch (Exception e)
    {
      UserMsg.error(getName() + ": Failed system call, " + e.toString());
    }

    return false;
  }
  

  /**
   * Runs mz485ppsmode: 0 selects internally generated second boundaries and 1 the GPS PPS signal;
   * true only for exit code 0.
   */
  boolean setMZ485PPSMode(int mode)
  {
    try
    {
      int exitCode = SystemCall.run("mz485ppsmode " + mode, true);
      
      if(exitCode == 0) return true;
      
      UserMsg.error(getName() + ": Unable to configure the MZ485 option board.");
      
    }
    catch (Exception e)
    {
      UserMsg.error(getName() + ": Failed system call, " + e.toString());
    }

    return false;
  }


  /**
   * Each GPS time report raises quality to at least TIME_QUAL_REPORTING and restarts both the
   * lost-lock and the degrade timers.
   */
  void handleTimeArrival(String utcTime)
  {
    if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS Time pkt arrived, " + utcTime);

    if((_gpsDiagMask & GPS_DIAG_TIME) != 0)
    {
      String vrf = "OK";
      if(!_gpsMgr.isTimeStreamGood()) vrf = " (" + _gpsMgr.timeRetriesRemaining() + ")";
      displayToConsole("Time in packet: " + utcTime + " " + vrf);
    }

    if((_gpsDiagMask & GPS_DIAG_VERF) != 0)
    {
      if(!_gpsMgr.isTimeStreamGood())
      {
        int vT = _gpsMgr.timeRetriesRemaining();
        if(vT > 0) displayToConsole("Verifying time (" + vT + ") as of " + utcTime);
      }

    }

    // Only raises the quality, so a LOCKED unit stays at 100 here.
    setMinimumTimeQuality(TIME_QUAL_REPORTING);

    // Both timers are restarted from this report, so the 15 minute lost-lock and 10 minute degrade
    // clocks measure from the last report.
    _timeOfLastTimeReport = System.currentTimeMillis();
    _timeOfLastQualityDegrade = _timeOfLastTimeReport;

    // Switches the time base once: Firefly switches at once, while other units switch only if the
    // PPS mode command succeeds; a failed switch is retried on each later report.
    if(!_usingGPSPPS)
    {
      if(_isFirefly)
      {
        _usingGPSPPS = true; 
        _mzd24Group.setTSIPIOManager(_gpsMgr);
        UserMsg.info(_moduleName + ": Switched time base to GPS PPS signal.");
      }
      else if(setMZ485PPSMode(1))
      {
        _usingGPSPPS = true;
        _mzd24Group.setTSIPIOManager(_gpsMgr);
        UserMsg.info(_moduleName + ": Switched time base to GPS PPS signal.");
      }
    }
  }


  /**
   * Empty the incoming queue of GPS packets and process them.
   */
  
  void serviceGPSQueue( ) throws InterruptedException
  {
    // No GPS port or no manager means there is nothing to drain.
    if(_gpsMgr == null) return;

    TSIPPacket tsipPkt = (TSIPPacket)null;
    
    while(true)
    {
      // Drains every queued packet until getNextPkt(0) returns null.
      tsipPkt = _gpsMgr.getNextPkt(0);
      if(tsipPkt == null) break;
      // Time packets are processed only while _gpsOK is true; otherwise they fall through to the
      // ID switch and are ignored there.
      if(PrimaryTimeParser.verify(tsipPkt) && _gpsOK)      // Time 0x41
      {
        // Log the report time.
        handleTimeArrival(PrimaryTimeParser.getDateStr(tsipPkt));
      }
      else if(GPSTimeParser.verify(tsipPkt) && _gpsOK)      // Time 0x8F-AB
      {
        handleTimeArrival(GPSTimeParser.getDateStr(tsipPkt));
      }
      else switch(tsipPkt.getId())
      {
        case 0x45:              // Version
          if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS receiver versions pkt arrived.");
          if(VerPacketParser.verify(tsipPkt)) _lastGPSVer = VerPacketParser.getReceiverVer(tsipPkt);

          break;
        case 0x46:                // SOH Report
          if(SOHPacketParser.verify(tsipPkt))
          {
            if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS Rcvr SOH report pkt arrived.");
            _lastAntenna = SOHPacketParser.antennaStatus(tsipPkt);
            _lastStatusCode = SOHPacketParser.statusCode(tsipPkt);
            // Both status report types update _gpsOK and pass it to the manager.
            _gpsOK = SOHPacketParser.statusCheck(tsipPkt);
            _gpsMgr.gpsReportingOK(_gpsOK);
            
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAntenna", "sta", _digitizerId), _lastAntenna);
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSDecoded", "sta", _digitizerId), _lastStatusCode);
          }
          break;
        case 0x47:                // Signal to Noise Report
          if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS signal-to-noise report pkt arrived.");
          if(SNRPacketParser.verify(tsipPkt))
          {
            _lastSNRCount = SNRPacketParser.getSNRCount(tsipPkt);
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesReporting", "sta", _digitizerId), "" + _lastSNRCount);
            // The arrays are replaced with each report. _lastSNRCount sizes them, and their lengths
            // bound the display loop in digitizerRxLoop.
            _lastSatNums = new int[_lastSNRCount];
            _lastSatSNR = new float[_lastSNRCount];
            for(int i = 0; i < _lastSNRCount; i++) 
            {
              _lastSatNums[i] = SNRPacketParser.getGpsSatNum(tsipPkt, i);
              // The satellite index is appended after tokenizing, so the first entry's key ends in
              // LocalGPSSatelliteNumber0.
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteNumber", "sta", _digitizerId) + i, "" + _lastSatNums[i]);
              _lastSatSNR[i] = SNRPacketParser.getGpsSatSNR(tsipPkt, i);
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteSNR", "sta", _digitizerId) + i, Misc.places(_lastSatSNR[i], 2));
            }
          }
          break;
        case 0x4A:                // Single Precision Position Fix (Latitude, Longitude)
          if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS positional fix pkt arrived.");
          if(PositionParser.verify(tsipPkt))
          {
            // Position parameters are written only when latitude, longitude or altitude changed.
            if(_lastLatitude != PositionParser.getLatitude(tsipPkt) 
                || _lastLongitude != PositionParser.getLongitude(tsipPkt)
                || _lastAltitude != PositionParser.getAltitude(tsipPkt))
            {
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", _digitizerId), "" + PositionParser.getLatitude(tsipPkt));
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", _digitizerId), "" + PositionParser.getLongitude(tsipPkt));
              RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", _digitizerId), "" + PositionParser.getAltitude(tsipPkt));
              
              _lastLatitude = PositionParser.getLatitude(tsipPkt);
              _lastLongitude = PositionParser.getLongitude(tsipPkt);
              _lastAltitude = PositionParser.getAltitude(tsipPkt);
            }
            
            if((_gpsDiagMask & GPS_DIAG_POS) != 0)
            {
              DecimalFormat df = new DecimalFormat();
              df.setMinimumFractionDigits(6);
              df.setMaximumFractionDigits(6);
              displayToConsole("Position in packet: " + df.format(_lastLatitude) 
                + "N " + df.format(_lastLongitude) + "E "  + _lastAltitude +"m");
            }
            
          }
          break;
        case 0x8F:        // Status
          switch(tsipPkt.getSubCode())
          {
            case 0xAC:
              if(StatusParser.verify(tsipPkt))
              {
                if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS status report pkt arrived.");
                
                _lastAlmanac = StatusParser.almanacStatus(tsipPkt);
                _lastAntenna = StatusParser.antennaStatus(tsipPkt);
                _lastStatusCode = StatusParser.statusCode(tsipPkt);
                _gpsOK = StatusParser.statusCheck(tsipPkt);
                _gpsMgr.gpsReportingOK(_gpsOK);

                RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAntenna", "sta", _digitizerId), _lastAntenna);
                RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAlmanac", "sta", _digitizerId), _lastAlmanac);
                RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSDecoded", "sta", _digitizerId), _lastStatusCode);
              }
              break;
            default:
              break;
          }
          break;
        case 0x4b:      // ID
          if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS receiver ID pkt arrived.");
          if(IDPacketParser.verify(tsipPkt))
          {
            _lastGPSID = IDPacketParser.getReceiverType(tsipPkt);
            _lastAlmanac = IDPacketParser.almanacStatus(tsipPkt);

            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAlmanac", "sta", _digitizerId), _lastAlmanac);
          }
          break;
        case 0x6D:              // Satellites in view
          if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: GPS satellites in view pkt arrived.");
          if(SVPacketParser.verify(tsipPkt))
          {
            _lastSatInView = SVPacketParser.getSatCount(tsipPkt);
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesInView", "sta", _digitizerId), "" + _lastSatInView);
            _lastSatSVS = new int[_lastSatInView];
            for(int i = 0; i < _lastSatInView; i++)
            {
              _lastSatSVS[i] = SVPacketParser.getGpsSVS(tsipPkt, i);
            }
          }
          break;
        default:
          break;
      }
    }
  }
  
  
  /**
   * Never lowers the quality; lowering goes through setTimeQuality, setLostLockQuality or
   * degradeQuality.
   */
  private void setMinimumTimeQuality(int quality)
  {
    if(quality > _timeQuality) setTimeQuality(quality);
  }
  
  
  /**
   * The field changes only when the value differs.
   */
  private void setTimeQuality(int quality)
  {
    if(quality != _timeQuality)
    {
      // LocalClockQuality is published only when a GPS manager exists.
      if(_gpsMgr != null) RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", _digitizerId), "" + quality);
      _timeQuality = quality;
    }
  }


  /**
   * If the time quality is below the "signal exists" level and a time report arrived within the
   * last 15 minutes, return to the "signal exists" state.
   */
  
  private void setExistsQuality()
  {
    // Raises the field straight to TIME_QUAL_EXISTS, not through setTimeQuality, and only within
    // TMO_LOST_LOCK of the last time report.
    if(_timeQuality < TIME_QUAL_EXISTS && System.currentTimeMillis() < _timeOfLastTimeReport + TMO_LOST_LOCK)
        _timeQuality = TIME_QUAL_EXISTS;
  }
  

  /**
   * Drop the timing quality to the lost-lock level and tell the MZD24 group that sync has been lost.
   */
  
  private void setLostLockQuality()
  {
    // Acts only when quality is above TIME_QUAL_LOSTLOCK, so repeated calls after the drop do
    // nothing.
    if(_timeQuality > TIME_QUAL_LOSTLOCK)
    {
      setTimeQuality(TIME_QUAL_LOSTLOCK);

      // The group is told that sync was lost, and the degrade timer restarts from this drop.
      _mzd24Group.haveLostSync();

      _timeOfLastQualityDegrade = System.currentTimeMillis();
    }
  }


  /**
   * Lower the timing quality by one degree.
   */
  
  private void degradeQuality()
  {
    // Steps only inside (TIME_QUAL_MIN, TIME_QUAL_LOSTLOCK], so from 60 it takes 50 steps to reach
    // 10, at least 10 minutes apart each while packets keep arriving.
    if(_timeQuality <= TIME_QUAL_LOSTLOCK && _timeQuality > TIME_QUAL_MIN)
    {
      setTimeQuality(_timeQuality - 1);
      _timeOfLastQualityDegrade = System.currentTimeMillis();
    }
  }


  /**
   * The thread to take the incoming MZD24 data packets and 
   * translate them to Data objects and SMARTS changes values.
   */
  
  protected void translateAndPublishLoop( ) throws Exception
  {
    try
    {
      // Startup order: RTC source at minimum quality, sensor power cycled, GPS manager started, 15
      // s boot wait, firmware image check, group creation, unit and licence checks, serial
      // numbers, then the packet loop.
      _timeSrc = this.TIME_SRC_RTC;
      _timeOfLastTimeReport = System.currentTimeMillis();
      setTimeQuality(TIME_QUAL_MIN);

      if(!_isFirefly)
      {
        UserMsg.log(_moduleName + ": Cycling sensor power.");
        // Power stays off for three seconds before PPS mode is set and power returns; a quit
        // during the wait returns at once.
        setSensorPwr(false);          // Turn off sensor power--necessary at startup.

        // A false return means quit or shutdown was requested during the wait.
        if(!qSleep(3)) return;

        // Internal second boundaries are used until handleTimeArrival switches to GPS PPS.
        setMZ485PPSMode(0);        // Set to internally generated second boundaries for now.
        UserMsg.info(_moduleName + ": Using internally generated PPS signal.");
        setSensorPwr(true);
      }

      if(_gpsPort.length() > 0)
      {
        // GPSDist (default 2) is passed to gpsoptmode for non-Firefly units.
        int gpsDistance = Misc.atoi(getConfig().getValue("GPSDist", "2"));
        
        try
        {
          if(!qSleep(3)) return;

	  if(_isFirefly)
	    _gpsMgr = new CopernicusIOManager(_gpsPort);
	  else
	  {
	    // For non-Firefly units, the manager is created only if the option board was configured.
	    if(setGPSOptMode(gpsDistance)) _gpsMgr = new ATGIOManager(_gpsPort);
	  }
        }
        catch (Exception errO)
        {
          UserMsg.error(getName() + ": Unable to start GPS IO manager, " + errO.toString());
          // Any failure leaves _gpsMgr null, so the unit runs on RTC time.
          if(_gpsMgr != null) _gpsMgr.cleanup();
          _gpsMgr = null;
        }
      }

      UserMsg.log(_moduleName + ": Waiting for unit(s) to boot.");

      // A quit or shutdown during the boot wait ends the loop before the group is created.
      if(!qSleep(15)) return;

      // Compare the two file images and if they are the same, delete the .new image. Otherwise the
      // .new image replaces the .current one after the group has been created.

      File newImage = new File(_firmwareFile + ".new");
      File currentImage = new File(_firmwareFile + ".current");
      
      if(newImage.exists() && currentImage.exists())
      {
        try
        {
          // Equal images mean nothing new, so the .new copy is removed before the group is built.
          if(FileUtil.binaryCompare(_firmwareFile + ".new", _firmwareFile + ".current") == 0) newImage.delete();
        }
        catch (IOException e)
        {
          UserMsg.error(getName() + ": Can't compare MZD24 firmware files: " + e.toString());
        }
      }

      String digitizerOrder = getConfig().getValue("DigitizerOrder");
      Parameters dOP = null;        // Use automatic discovery by default
      
      // DigitizerOrder tokens, split on spaces or commas, get 1-based positions: "A12, B34" maps
      // A12 to 1 and B34 to 2. Without the key, dOP stays null.
      if(digitizerOrder != null)
      {
        StringTokenizer st = new StringTokenizer(digitizerOrder, " ,");
        
        int index = 1;
        dOP = new Parameters();
        while(st.hasMoreTokens())
        {
          dOP.setValue(st.nextToken(), "" + index++);
        }
      }
      // Built after the image check so that it sees the .new image only when it differs from
      // .current.
      _mzd24Group = new MZD24Group(_rs485Ports, _baud, _sps, _gain, _firmwareFile + ".new", dOP, getDebugMask());

      // MZD24Group arranges to reflash the unit. We can safely rename it here if it exists.

      if(newImage.exists())
      {
        // After the group is built, .new replaces .current.
        currentImage.delete();
        newImage.renameTo(currentImage);
      }

      // Make sure that the number of discovered units is as expected.
      
      if(MZD24Group.nDiscovered() != _mzd24UnitCount)
      {
        UserMsg.error(_moduleName + ": Incorrect number of units discovered.");
        // A count mismatch is always logged but is fatal only on Firefly or when more units than
        // configured are found; fewer units on other hardware keep running.
        if(_isFirefly || MZD24Group.nDiscovered() > _mzd24UnitCount) throw new Exception(_moduleName + ": Incorrect number of units discovered.");
      }
      
      // Make sure that if the system is configured as an iDAS it is licensed.
      
      if(getConfig().getValue("TSATYPE", "iCOBI").equals("iDAS") && !SMARTSModuleFactory.stringRegCheck("Product.iDAS"))
      {
        UserMsg.error(_moduleName + ": Configured as iDAS, but not authorized.");
        throw new Exception(_moduleName + ": Configured as iDAS, but not authorized.");
      }

      // Get the unit serial numbers and save them in the hardware configuration

      int i = 0;

      Parameters localMZD24Parms = MZD24Group.getSerialNumbers();
      String serialNumber = (String)null;
      String resetLoc = (String)null;
      
      while(true)
      {
        // Reads dig1, dig2 and so on until the first missing entry, storing each under the
        // matching mz<n> LocalUnitSN key.
        serialNumber = localMZD24Parms.getValue("dig" + (i + 1));
        if(serialNumber == null) break;
        
        resetLoc = "$sta$.mz$mz$.LocalUnitSN";
        resetLoc = ParamsList.tokenize(resetLoc, "sta", _digitizerId);
        resetLoc = ParamsList.tokenize(resetLoc, "mz", "" + (i + 1));
        getHardwareConfig().setValue(resetLoc, serialNumber);
        i++;
      }

      // Set the firefly serial numbers also.
      
      if(_isFirefly)
      {
        String oSerialNumber = null;
        resetLoc = "$sta$.mz$mz$.LocalUnitSN";
        resetLoc = ParamsList.tokenize(resetLoc, "sta", _digitizerId);
        resetLoc = ParamsList.tokenize(resetLoc, "mz", "1");
        if(resetLoc != null)
        {
          serialNumber = getHardwareConfig().getValue(resetLoc);
          if(serialNumber != null) 
          {
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", _digitizerId), serialNumber);
            RuntimeParams.getParams().setValue("SerialNumber", serialNumber);

            // Pads the serial to 16 characters with the uppercase TSA type in front: type iDAS and
            // serial 1234 give IDAS000000001234.
            oSerialNumber = getConfig().getValue("TSATYPE", "MZ").toUpperCase();    // Prepend TSATYPE to the zero padded SN.
            while(serialNumber.length() < (16 - oSerialNumber.length())) serialNumber = "0" + serialNumber;
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalESerialNumber", "sta", _digitizerId), oSerialNumber + serialNumber);
          }
        }
      }

      StringBuffer startupInfo = new StringBuffer("MZD24 Software versions:\n");
      startupInfo.append(MZD24Group.getSoftwareVers().toSingleLine("\n"));

      UserMsg.log(startupInfo.toString());
 
      UserMsg.log(_moduleName + ": Awaiting data from " + _mzd24UnitCount + " unit(s).");

      int debugLatencyCnt = 0;
      // With debug mask 0x0200, latency is logged on every 51st packet.
      boolean debugLatency = isDebugMask(0x0200);
      long startTime = 0;
      
      while(true)
      {
        if(isQuit() || isShutdownPending()) break;
        
        // waitDataQueue returns a batch of packets, which is drained head first.
        Vector newPackets = MZD24Group.waitDataQueue();
       
        while(newPackets.size() > 0)
        {
          MZD24Pkt tmpPkt = (MZD24Pkt)newPackets.elementAt(0);  // Get head of queue
          newPackets.removeElementAt(0);

          // The decompressed channels are needed first, because their start time drives the status
          // timing and the latency checks.
          SMARTSData [ ] sData = decompToSMARTSData(tmpPkt);
          long nominalStartTime = 0;

          // If a runcal was requested, schedule it.

          if(_sensorCalType > -1)
          {
            _sensorCalType = -1;
            // Calibration is scheduled 8 seconds after this packet's start time in seconds.
            MZD24Group.scheduleFT(8 + tmpPkt.getDataInt(0));
          }

          long lastTime = System.currentTimeMillis();

          // The GPS queue is serviced once per packet, so time quality changes only as fast as
          // packets arrive.
          serviceGPSQueue();
          if(_gpsMgr != null && _gpsMgr.isGPSConfigured()) 
          {
            setExistsQuality();
            _timeSrc = TIME_SRC_GPS;
          }
          else _timeSrc = TIME_SRC_RTC;

          // Bring time quality 'lower' if necessary.

          if(lastTime > _timeOfLastTimeReport + TMO_LOST_LOCK) setLostLockQuality();

          // The degrade timer is also restarted by time reports and by the lost-lock drop.
          if(lastTime > _timeOfLastQualityDegrade + TMO_QUAL_DEGRADE) degradeQuality();

          if(_timeSrc != _lastTimeSrc)
          {
            // Source changes are published only on a transition.
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", _digitizerId), timingType[_timeSrc + 1]);

            _lastTimeSrc = _timeSrc;
          }

          // The start of the first channel decides when status is due.
          nominalStartTime = sData[0].getStartTime();
          
          // Every 10 seconds, publish the status information.

          if((nominalStartTime / 1000l) % 10l == 0 && sData[0].getChNumber() == 1)
          {
            // Status is due when the start time falls on a 10 second boundary and the first
            // channel is 1, that is only for the first unit: 120 000 ms gives 120, which is a
            // multiple of 10. The status parameters ride on that packet's first channel.
            Parameters params = new Parameters();
            params.setValue("FrontEndStatus", getName());
            params.setValue("FrontEndStatus.ClockQ", "" + _timeQuality);
            sData[0].setParams(params);

            publishStatusInfo();
          }

          publishOutput(sData[0]);
          publishOutput(sData[1]);
          publishOutput(sData[2]);

          // Update the PS channels AFTER the data is published.

          publishPSChannels(sData[2].getStartTime());
          
          // Computed as current system time minus the packet's nominal start, plus the UTC offset
          // in ms.
          long latency =  System.currentTimeMillis() - sData[0].getNominalStartTime() + _utcOffsetMS;
          long latabs = Math.abs(latency);
          
          // Measure latency at 3 minute boundaries. When it exceeds _needsResync, collect latencies for
          // 30 seconds, then correct the OS clock with stime by the average in seconds. Errors of
          // NEEDSSYNCANDREBOOT or more are only logged as requiring a reboot.

          if(_latencyResyncTimer != 0 || (_latencyResyncTimer == 0 && sData[0].getNominalStartTime() % 180000 == 0))
          {
            boolean needsResync = false;
            
            // Sampling continues only while the incoming queue holds at most twice _nVChannels
            // items. The first qualifying packet only opens the 30 second window, later ones add
            // samples, and any packet under the threshold cancels the window.
            if(latabs > _needsResync && incomingQueueSize() <= _nVChannels * 2)
            {
              if(_latencyResyncTimer == 0)
              {
                _latencyResyncTimer = System.currentTimeMillis() + 30000;
                _latencyVector = new Vector();
              }
              else
              {
                // A sample is stored on each qualifying packet inside the window; needsResync is
                // set on the first one after the window closes.
                _latencyVector.add(new Long(latency));
                if(System.currentTimeMillis() > _latencyResyncTimer) needsResync = true;
              }
            }
            else _latencyResyncTimer = 0;
            
            if(needsResync)
            {
              // Corrections of NEEDSSYNCANDREBOOT (20 minutes) or more are only logged.
              if(latabs < NEEDSSYNCANDREBOOT)
              {
                double nLatencyV = 0;
                for(int j = 0; j < _latencyVector.size(); j++) nLatencyV += ((Long)_latencyVector.get(j)).doubleValue();
                // The mean latency is negated, so a system clock ahead of the data gives a
                // negative step.
                nLatencyV = -(nLatencyV / (double)_latencyVector.size());
                long syncAmt = 0;
                
                if(nLatencyV > 0)
                {
                  // Rounds to whole seconds: a negated mean of 45 000 ms gives (45 500)/1000 = 45,
                  // and runs stime +45.
                  syncAmt = (long)(nLatencyV + 500) / 1000;
                  SystemCall.run("stime +" + syncAmt, true);
                }
                else  // negative number
                {
                  // A mean of -2600 ms gives (-3100)/1000 = -3, and runs stime -3.
                  syncAmt = (long)(nLatencyV - 500) / 1000;
                  SystemCall.run("stime " + syncAmt, true);
                }
                
                UserMsg.log(_moduleName + ": OS Time adjusted by " + syncAmt + " seconds.");
              }
              else 
                UserMsg.log(_moduleName + ": Large OS Time adjustment requires reboot.");
             
              _latencyResyncTimer = 0;
            }
          }

          
          if(debugLatency)
          {
            // The counter runs 1 to 51 and resets, so every 51st packet is logged.
            if(++debugLatencyCnt > 50)
            {
              debugLatencyCnt = 0;
              UserMsg.debug(getName() + " Latency: " + latency);
            }
          }

          // One watchdog hit per packet; if packets stop, the zone times out.
          _zone.hit();           // Hit the watchdog             
        }

        // Runs after each batch: a group GPS sync within the last 15 minutes sets the quality to
        // LOCKED and records the sync time.
        if(System.currentTimeMillis() - _mzd24Group.sysTimeOfLastGPSSync() < TMO_LOST_LOCK)
        {
          String timeslip = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId));
          // When the recorded sync time changes, the previous one moves to LocalLastGPSLock2
          // before the new one is stored.
          if(timeslip != null && !timeslip.equals("" + _mzd24Group.sysTimeOfLastGPSSync())) 
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock2", "sta", _digitizerId), timeslip);
          RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId), "" + _mzd24Group.sysTimeOfLastGPSSync());

          setTimeQuality(TIME_QUAL_LOCKED);

          // The messages fire only within a second of the sync.
          if(System.currentTimeMillis() - _mzd24Group.sysTimeOfLastGPSSync() < 1000)
          {
            if(isDebugMask(0x004)) UserMsg.debug("MZDFrontEnd: A GPS time sync recently occurred.");
            if((_gpsDiagMask & GPS_DIAG_SYNC) != 0) displayToConsole("Time sync complete.");
          }
        }
      }
    }
    catch (Exception errO)
    {
      // A failure logs, removes the watchdog zone and marks the unit dead. It then waits for
      // _shutDownTimer to reach zero before stopping every module.
      UserMsg.error(_moduleName + ": " + errO.getMessage());

      errO.printStackTrace();
      
      // The zone is removed so that the watchdog does not act while the countdown runs.
      SWWatchdog.removeZone(_zone);
      _unitIsDead = true;
      
      while(_shutDownTimer > 0 && !isQuit() && !isShutdownPending())   
      {
        Misc.sleep(1000l);
        // DIEXTEND goes out each time the counter is a multiple of 60; from 300 that is at 300,
        // 240, 180, 120 and 60 seconds.
        if(_shutDownTimer % 60 == 0)
        {
          Parameters paramsObj = new Parameters();
          paramsObj.setValue("Argc", "1");
          paramsObj.setValue("Argv0", "DIEXTEND");
          broadcast(paramsObj);
        }
        _shutDownTimer--;
      }

      // Reached only when the countdown ends, not on quit or shutdown.
      SMARTSModuleFactory.shutdown();
    }
    finally
    {
      // The group is released on every exit, normal or failed.
      MZD24Group.quit();
    }
  }


  /**
   * Simple function to display messages to the console and to the log if the correct mask is set.
   */
  
  protected void displayToConsole(String outStr)
  {
    // The line goes to the console module as a CONSOLEMSG broadcast, and to the log only with
    // debug mask 0x02.
    if(isDebugMask(0x02)) UserMsg.debug(getName() + ": " + outStr);
    Parameters paramsObj = new Parameters();
    paramsObj.setValue("Argc", "2");
    paramsObj.setValue("Argv0", "CONSOLEMSG");
    paramsObj.setValue("Argv1", outStr);
    SMARTSModule.broadcast(paramsObj);
  }
  
  
  /**
   * The thread that sets the output lines after digitizer startup.
   */
  
  private static class StartupWorker extends Thread
  {
    /**
     * Runs once, on its own thread, after the receive loop starts.
     */
    private final MZD24FrontEnd frontEnd;

    private StartupWorker(MZD24FrontEnd frontEnd)
    {
      this.frontEnd = frontEnd;
    }
    
    public void run()
    {
      // Force each output to the "off" state.

      frontEnd._alarmState = true;
      // Each field is set to true first so that the setter sees a change and broadcasts OFF once,
      // whatever the field held before.
      frontEnd.alarmState(false);

      frontEnd._eventState = true;
      frontEnd.eventState(false);

      frontEnd._triggerState = true;
      frontEnd.triggerState(false);
    }
  }

  
  /**
   * An I/O worker thread that writes to and reads from the PSoC.
   */
  protected static class PSIOWorker extends Thread
  {
    /**
     * Each cycle opens the proc file, reads and parses its values, and updates the status and
     * event LEDs from the front end's state. It then writes pending outputs and one-shot test
     * requests, refreshes the ping file and waits. On an I/O error it closes the file, waits 5 s
     * and reopens it.
     */
    private final MZD24FrontEnd frontEnd;
    
    /**
     * Written to the proc file as EventLED=<n>.
     */
    private final int EVENT_LED_NONE        = 0;
    private final int EVENT_LED_STREAMING   = 1;
    private final int EVENT_LED_STORING     = 2;
    private final int EVENT_LED_STORED      = 3;

    /**
     * FLAGS_STATUS_LED_GOODTIME is bit 0x20 of the Flags value and is set while time quality is at
     * or above TIME_QUAL_REPORTING.
     */
    private final int FLAGS_STATUS_LED_BADTIME  = 0x00;
    private final int FLAGS_STATUS_LED_GOODTIME = 0x20;
    private final int FLAGS_OUTPUT_BIT_ON       = 2;

    /**
     * Replaced in content on each read and shared with the front end through getPSParams.
     */
    private Parameters                  _psParams = new Parameters();
    private String                      _filename     = null;
    private RandomAccessFile            _io           = null;
    private int                         _flagsOutVal = 0;
    private int                         _eventLEDOutVal = 0;
    /**
     * Starts true so that the first pass writes Flags and EventLED.
     */
    private boolean                     _outputRequired = true;
    /**
     * The -1 starting values force the first pass to evaluate time quality and the event LED.
     */
    private int                         _lastTimeQuality = -1;
    private int                         _lastRecordingLEDStatus = -1;

    public PSIOWorker(MZD24FrontEnd frontEnd, String filename)
    {
      this.frontEnd = frontEnd;
      
      _filename = filename;
    }
    
    private void addFlagsVal(int newVal)
    {
      // Sets bits through setFlagsVal so that only a real change marks output as needed.
      setFlagsVal(_flagsOutVal | newVal);
    }
    
    private void subFlagsVal(int newVal)
    {
      setFlagsVal(_flagsOutVal & ~newVal);
    }
    
    /**
     * Marks output as needed only when the value differs, unlike setEventLED, which always marks
     * it.
     */
    private void setFlagsVal(int newVal)
    {
      if(_flagsOutVal != newVal)
      {
        _flagsOutVal = newVal;
        _outputRequired = true;
      }
    }

    private void setEventLED(int newVal)
    {
      _eventLEDOutVal = newVal;
      _outputRequired = true;
    }
    
    /**
     * The outer loop reopens the file after any I/O error until quit or shutdown.
     */
    public void run()
    {
      while(!frontEnd.isQuit() && !isShutdownPending())
      {
        try
        {
          // Opened read-write because values are read and commands written through the same
          // handle.
          _io = new RandomAccessFile(_filename, "rw");
          byte readB [ ] = new byte [2048];  
          int readCnt = 0;
                    
          // Both outputs are cleared on each (re)open, which also marks output as needed so the
          // cleared state is written on the first pass.
          setFlagsVal(0);             // Clear all bits
          setEventLED(EVENT_LED_NONE);    // Clear the event LED
          
          frontEnd._rhPingTime = 0;
          
          while(!frontEnd.isQuit() && !isShutdownPending())
          {

            // Fill table with values. Update the corresponding runtime parameters also.

            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", frontEnd._digitizerId), "" + System.currentTimeMillis());

            // Reads up to 2048 bytes; an empty read raises an IOException and triggers the reopen
            // path.
            readCnt = _io.read(readB);
            
            if(readCnt < 1) throw new IOException("Read error.");
            
            // Rewinds so that the next read or write starts at the beginning of the file.
            _io.seek(0);                 // Rewind
            _psParams.load(new String(readB, 0, readCnt));        // Parse into table
            
            Misc.sleep(1000l);
            
            // Update the status LED flag when the time quality changes.
            
            if(frontEnd._timeQuality != _lastTimeQuality)
            {
              // Runs only when quality changed since the last cycle; the GOODTIME bit follows the
              // TIME_QUAL_REPORTING threshold.
              if(frontEnd._timeQuality >= TIME_QUAL_REPORTING) addFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              else subFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              
              // At LOCKED, the last lock time is copied into LocalGPSLockedSince; any other
              // quality sets it to null.
              if(frontEnd._timeQuality == TIME_QUAL_LOCKED) 
              {
                // Store the time when the clock became locked.
                
                String timeSinceLock = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", frontEnd._digitizerId));
                if(timeSinceLock != null) RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), timeSinceLock);
              }
              else RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), null);
              
              _lastTimeQuality = frontEnd._timeQuality;
            }

            // Set the event LED to the appropriate setting
            
            int rStatus = EVENT_LED_NONE;
            
            // Case labels are the literal RECORDING_ values and must stay equal to them.
            switch(frontEnd._recordingState)
            {
              case 0:   // RECORDING_IDLE
              {
                Parameters modParams = SMARTSModule.getPersistentConfig();
                // When idle, a positive EventCount in persistent config shows STORED and turns the
                // event output on; otherwise both are off.
                int eCount = modParams.getInt("EventCount", 0);
                
                if(eCount > 0)
                {
                  rStatus = EVENT_LED_STORED;
                  frontEnd.eventState(true);
                }
                else
                {
                  rStatus = EVENT_LED_NONE;
                  frontEnd.eventState(false);
                }
              }
              break;
              case 1:   // RECORDING_STARTED
              {
                rStatus = EVENT_LED_STORING;
                frontEnd.eventState(true);
              }
              break;
              // An ended recording shows STORING for one more cycle and then returns the state to
              // idle.
              case 2:   // RECORDING_ENDED
              {
                rStatus = EVENT_LED_STORING;
                frontEnd._recordingState = 0;
                frontEnd.eventState(true);
              }
              break;
            }
            
            // The event LED is written only when its value changes.
            if(rStatus != _lastRecordingLEDStatus)
            {
              setEventLED(rStatus);
              _lastRecordingLEDStatus = rStatus;
            }
            
            if(_outputRequired)
            {
              _outputRequired = false;
              
              // Flags 0x20 and EventLED 2 write "Flags=32\nEventLED=2\n" from offset 0, and the
              // file is then rewound.
              String propStr = "Flags=" + _flagsOutVal + "\n"
                  + "EventLED=" + _eventLEDOutVal + "\n";
              
              _io.write(propStr.getBytes());
              _io.seek(0);                 // Rewind
            }
            
            // One-shot requests from onBroadcast are written once and reset to -1.
            if(frontEnd._batteryTest >= 0)
            {
              String batteryTest = "BattTest=" + frontEnd._batteryTest + "\n";
              _io.write(batteryTest.getBytes());
              _io.seek(0);                 // Rewind
              frontEnd._batteryTest = -1;
            }

            if(frontEnd._externalChargerTest >= 0)
            {
              String externalChargerTest = "ExtChgTest=" + frontEnd._externalChargerTest + "\n";
              _io.write(externalChargerTest.getBytes());
              _io.seek(0);                 // Rewind
              frontEnd._externalChargerTest = -1;
            }
            
            // The ping file is refreshed at most once a minute.
            if(System.currentTimeMillis() > frontEnd._rhPingTime)
            {
	      updateRHPingFile();
              frontEnd._rhPingTime = System.currentTimeMillis() + (1000 * 60);
            }

            // Waits _pollingFrequency seconds one at a time, stopping early when _psUpdateNow is
            // set.
            for(int i = 0; i < frontEnd._pollingFrequency; i++)
            {
              if(frontEnd._psUpdateNow)
              {
                frontEnd._psUpdateNow = false;
                break;
              }
              
              Misc.sleep(1000l);
            }

            if(frontEnd.isDebugMask(0x00100)) 
              UserMsg.info("Total: " + Runtime.getRuntime().totalMemory()
                            + " Free: " + Runtime.getRuntime().freeMemory());
          }
        }
        catch (IOException e)
        {
          // The error is logged and the finally block closes the file before the retry.
          UserMsg.error("MZD24FrontEnd.PSIOWorker: " + e.toString());
        }
        finally
        {
          if(_io != null) try { _io.close(); } catch (IOException ce) { }
        }

        // Waits 5 s before reopening, unless the module is stopping.
        if(!frontEnd.isQuit() && !isShutdownPending()) Misc.sleep(5000l);
      }
    }

    /**
     * Returns the live table, which the worker refills on each cycle, so callers read the latest
     * values.
     */
    public Parameters getPSParams( )
    {
      return _psParams;
    }
    
    public void setPSParams(Parameters value)
    {
      _psParams = value;
    }
    
  }
  
}
