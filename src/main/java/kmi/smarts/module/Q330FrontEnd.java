package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.jsupport.JSupport;
import kmi.q330.CompressedSegmentedBlockette;
import kmi.q330.Q330Defs;
import kmi.q330.Q330Digitizer;
import kmi.q330.Q330Pkt_C1_LOG;
import kmi.q330.SampleData;
import kmi.q330.SampleDataBlockette;
import kmi.q330.SegmentedDataGrouper;
import kmi.q330.SortedSampleDataCollection;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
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
import kmi.tools.FileUtil;
import kmi.tools.IOTimeoutException;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleUDP;
import kmi.tools.UserMsg;

/**
 * Q330 Front End SMARTS Module.  Supports multiple Q330's.
 */
public class Q330FrontEnd extends SMARTSModule {

  /** Incrementor to increase local ports used. */
  private static int _localPortModifier = 2;

  /** Counter used to build default digitizer IDs. */
  private static int _sCount = 0;

  /** Used to sync the Q330 connections on startup. */
  private static long _meetingTime = System.currentTimeMillis() + 5000;

  /** Need a special synchronization object when doing concurrent un-synchronized access. */
  private static Object _sync = new Object();

  /** Flag to enable/disable virtual channel mapping. */
  private boolean _chMapperEnabled = true;

  /** Registered with the Q330 flag.  When TRUE, we can send command packets. */
  private boolean _connectedAndRegistered = false;

  /** Set to TRUE when we want to get the Q330 fixed info. */
  private boolean _fixedInfoRequest = false;

  /** True to flush on next connect. */
  private boolean _flushOnConnect = false;

  /** Shutdown flag. */
  private boolean _haltPublication = false;

  /** Survival mode flag. */
  private boolean _survivability = false;

  /** Sync the digitizer clocks to the PC clock when enabled. */
  private boolean _syncToPCClock = false;

  /** True to ignore the number of seen channels and timeouts (power cycle mode). */
  private boolean _ignoreData = false;

  /** True if we've issued an ignore-channel msg. */
  private boolean _ignoreMsg = false;

  /** True if the unit is in power cycle sleep mode waiting for a manual wakeup. */
  private boolean _unitIsSleeping = false;

  /**
   * When TRUE, 10 Hz blockettes are assumed to be for 10 Hz channels.
   */
  private boolean _tenIsOne = true;

  /** Freq bit mask for the 6 seismic channels. */
  private byte[] _chFreqMask = null;

  /** Keeps track of the number of unique channel seen in the current packet set. */
  private int _chSeenCount = 0;

  /** Base port from the config file. */
  private int _localBasePort = 0;

  /** Local port for control info. */
  private int _localCtrlPort = 0;

  /** Local port for incoming data packets. */
  private int _localDataPort = 0;

  /** Logical port number. */
  private int _logicalPort = 0;

  /** Number of 'broadband' auxiliary channels to read. */
  private int _nAuxChannels = 0;

  /** Number of output groups dropped after a flush on connect. */
  private int _nDropped = 0;

  /** Number of output groups published. */
  private int _nPublished = 0;

  /** Number of v channels, including aux channels, that are published for this digitizer. */
  private int _nVChannels = 0;

  /** Base port for remote Q330. */
  private int _q330BasePort = 0;

  /** Remote control port. */
  private int _remoteCtrlPort = 0;

  /** Remote data port. */
  private int _remoteDataPort = 0;

  /** Cal duration from the config file. */
  private int _sensorCalDurationSec = 0;

  /** Cal type from the config file. */
  private int _sensorCalType = 0;

  /* Last statuses. */

  /** Last clock drift. */
  private int _lastClockDrift = 0;

  /** Last clock quality. */
  private int _lastClockQuality = -999;

  /** Last volts read data for the Q330. */
  private int _lastSysVolts = 0;

  /** Last temp read data for the internal Q330 temperature. */
  private int _lastSysTemp = 0;

  /** Last Main current. */
  private int _lastIMain = 0;

  /** Last Ant current. */
  private int _lastIANT = 0;

  /** Last VCO. */
  private int _lastVCO = 0;

  /** Last FEVCO. */
  private int _lastFEVCO = 0;

  /** Last Battery volt. */
  private int _lastBatVolts = 0;

  /** Last Battery current. */
  private int _lastIBat = 0;

  /** Last mass pos. */
  private int _lastMPos1 = 0;

  /** Last mass pos. */
  private int _lastMPos2 = 0;

  /** Last mass pos. */
  private int _lastMPos3 = 0;

  /** Last mass pos. */
  private int _lastMPos4 = 0;

  /** Last mass pos. */
  private int _lastMPos5 = 0;

  /** Last mass pos. */
  private int _lastMPos6 = 0;

  /** Override the blockette frequency if != 0. */
  private int _testHighSPS = 0;

  /** Number of alignment errors allowed before taking the unit off-line; zero disables. */
  private int _alignmentReject = 0;

  /** Current failed alignment count. */
  private int _alignmentCount = 0;

  /** Last GPS last lock timestamp. */
  private long _lastGPSLastLock = 0;

  /**
   * To determine if the current packet time is newer than the last in order to send the packet(s)
   * into SMARTS.
   */
  private long _prevTime = 0;

  /** Keeps track of the seen channel's, only seen once per packet. */
  private long _chSeenMask = 0;

  /** Current cal counts. */
  private Parameters _calCounts = new Parameters();

  /** Digitizer hardware device. */
  private Q330Digitizer _digitizer = null;

  /** Aligns seismic data. */
  private Q330DataAligner _dataAligner = new Q330DataAligner();

  /** A reusable grouper. */
  private SegmentedDataGrouper _segmentGrouper = new SegmentedDataGrouper(_tenIsOne, _ignoreData);

  /** A sorted collection by time/channel retrieved from the digitizer. */
  private SortedSampleDataCollection _sortedData = new SortedSampleDataCollection();

  /** Digitizer authorization code. */
  private String _authCode = null;

  /** Digitizer ID string. */
  private String _digitizerId = null;

  /** Remote host address. */
  private String _host = null;

  /** Digitizer serial number string. */
  private String _serialNo = null;

  /** Cached local host address. */
  private String _localHost = null;

  /** An output group - a quanta's worth of samples for all channels. */
  private Vector _outputGroup = new Vector();

  /** Output buffer from Q3 - a reference to the buffer in the interface itself. */
  private Vector _rxDataBuf = null;

  /** Virtual channel mapper and aggregator. */
  private VirtualChannelMapper _chMapper = new VirtualChannelMapper();

  /** Used to control and monitor things like use of the watchdog. */
  private WatchdogZone _zone = null;

  // Power cycle mode variables

  /** A power cycle monitoring worker thread, only used when ignoring data. */
  private PowerCycleMonitorWorker _powerCycleWorker = null;

  /** A timeout counter. */
  private int _noDataTimeout = 0;

  /** Set to declare the SNSCAL time on the next publication. */
  private boolean _declareSNSCALTime = false;

  /** Number of optional SOH data channels defined. */
  private int _nPSDataChannels = 0;

  /** Number of actual data channels defined. */
  private int _nSeismicChannels = 0;

  /** High sample rate or zero for standard. */
  private int _highSPS = 0;

  /** "Clock is locked" threshold. */
  private int _q_locked = 0;

  /** "Clock is tracking" threshold. */
  private int _q_track = 0;

  /** "Clock is holding" threshold. */
  private int _q_hold = 0;

  /** "Clock is out" threshold. */
  private int _q_off = 0;

  /** "Clock is in high power internal mode" threshold. */
  private int _q_high = 0;

  /** "Clock is in low power internal mode" threshold. */
  private int _q_low = 0;

  /** "Clock never locked" threshold. */
  private int _q_never = 0;

  /** Clock quality degrade time in minutes. */
  private int _degrade_time = 0;

  /** Number of allowed connection re-tests without rebooting the PC. */
  private final static int CONNECTION_RETRIES = 6;

  /** KLUDGE: Used to count DP1 station errors. */
  private static int _dp1StationErrors = 0;

  /**
   * Initialize the module.
   * @throws SMARTSException if we can't initialize correctly.
   */
  protected void onCreate() throws SMARTSException {

    Parameters config = getConfig();

    // The counter is raised before use, so default IDs start at q3_1. This ID prefixes every
    // hardware config key read below.
    _digitizerId = config.getValue("DigitizerId", "q3_" + (++_sCount));

    _chMapperEnabled = config.getBoolean("ChMapperEnabled", true);

    _sensorCalType = Misc.atoi(config.getValue("SensorCalType", "0"));
    _sensorCalDurationSec = config.getInt("SensorCalDurationSec", 30);

    _flushOnConnect = config.getBoolean("FlushOnConnect", false);

    _survivability = config.getBoolean("Survivability", false);

    // Power cycle mode flag.
    //  TRUE = Ignore channels from Q330 and timeouts...
    //  FALSE = Don't ignore channels from Q330 and timeouts...
    _ignoreData = config.getBoolean("IgnoreData", false);

    // Allows the testing of high frequency digitizers on the fly, without
    // the hardware needing to be modified.
    _testHighSPS = config.getInt("TestHighSPS", 0);

    // A special flag for dealing with 10 Hz blockette data
    _tenIsOne = config.getBoolean("TenIsOne", true);

    _alignmentReject = config.getInt("AlignmentRejects", 0);

    // Rebuilt here because the field initializer ran before TenIsOne and IgnoreData were read.
    _segmentGrouper = new SegmentedDataGrouper(_tenIsOne, _ignoreData);

    _zone = new WatchdogZone("Q330FrontEnd " + getName(), 300);
    SWWatchdog.addZone(_zone);

    try {
      // When the lookup fails, the error is logged and _localHost stays null.
      _localHost = config.getValue("LocalHost", InetAddress.getLocalHost().getHostAddress());
    }
    catch (Exception e) {
      UserMsg.error(e);
    }

    _syncToPCClock = getSMARTSConfig().getBoolean("SyncDigitizersToPCClock", false);

    if (config.getBoolean("FastAndDangerous", false)) {
      // Puts the sorted data in shutdown mode from the start.
      _sortedData.setShutdownMode();
    }

    // The following are clock quality threshold levels
    _q_locked = config.getInt("TQLocked", 100);
    _q_track = config.getInt("TQTrack", 90);
    _q_hold = config.getInt("TQHold", 80);
    _q_off = config.getInt("TQOff", 80);
    _q_high = config.getInt("TQHigh", 60);
    _q_low = config.getInt("TQLow", 10);
    _q_never = config.getInt("TQNever", 0);

    // Decay time: (Clock quality - 1) after 10 minutes, (Clock quality - 2) after
    // 20 minutes, etc. 0 (zero) will return a fixed constant.
    _degrade_time = config.getInt("TQDegradeTime", 10);

    _nAuxChannels = config.getInt("NAuxChannels", 0);
    // At most eight aux channels are read.
    if (_nAuxChannels > 8) _nAuxChannels = 8;

    if (config.getBoolean("FlushOnce", false)) {
      _flushOnConnect = true;
      // FlushOnce is cleared as soon as it is seen, so only this run flushes on connect.
      setTransientParam("FlushOnce", "false");
    }

    // Assume that the hardware config has been sorted out...
    Parameters hardwareConfig = getHardwareConfig();

    _host = hardwareConfig.getValue(_digitizerId + ".Host", "10.0.0.150");

    _authCode = hardwareConfig.getValue(_digitizerId + ".AuthCode", "0000000000000000");

    _serialNo = hardwareConfig.getValue(_digitizerId + ".SerialNo", "0000000000000000");

    _q330BasePort = hardwareConfig.getInt(_digitizerId + ".BasePort", 5330);

    _logicalPort = hardwareConfig.getInt(_digitizerId + ".LogicalPort", 1);

    _localBasePort = hardwareConfig.getInt("LocalBasePort", 9700);

    // Remote control and data ports derive from the base and logical port.
    _remoteCtrlPort = _q330BasePort + (2 * _logicalPort);
    // The data port is the control port plus one. With base 5330 and logical port 1, control is
    // 5330 + 2 = 5332 and data is 5333.
    _remoteDataPort = _remoteCtrlPort + 1;

    // Increasing local ports.
    _localCtrlPort = getNextLocalPort();
    _localDataPort = getNextLocalPort();

    _digitizer = new Q330Digitizer(getName() + ":" + _digitizerId, _serialNo, _authCode,
                                   _logicalPort);

    boolean isQ330SPlus = getConfig().getValue("ArchType", "Q330").equalsIgnoreCase("Q330S+") ||
                          getConfig().getValue("ArchType", "Q330").equalsIgnoreCase("Q330SPlus") ||
                          getConfig().getValue("ArchType", "Q330").equalsIgnoreCase("Q330MPlus");

    // Must run before parseChannelMapping, which checks isQ330SPlus to accept rates above 200.
    _digitizer.setQ330SPlus(isQ330SPlus, _ignoreData,
                            getConfig().getBoolean("SkipPGAAndHF", false),
                            getConfig().getValue("ArchType", "Q330")
                                      .equalsIgnoreCase("Q330MPlus"));

    if (_ignoreData) {
      _powerCycleWorker = new PowerCycleMonitorWorker(this);
      _powerCycleWorker.start();
    }

    // The real buffer lives in the digitizer.
    _rxDataBuf = _digitizer.getRxDataBuf();

    // Do this now so that we can handle exceptions and exit in a controlled fashion.
    if (_chMapperEnabled) {
      // Needs _digitizer to exist, because it stores gains and the high frequency there.
      parseChannelMapping();
    }
    else {
      _chMapper.setEnabled(false);
    }

    // Mark this as a Q330-based test.
    RuntimeParams.getParams().setValue("Q330", "true");
    if (getConfig().getValue("ArchType", "Q330").equalsIgnoreCase("Q330MPlus")) {
      RuntimeParams.getParams().setValue("Q330MPlus", "true");
    }

    // Write the version info on KMI hardware.
    if (JSupport.isKMIHardware()) {
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter("/var/log/versions/kmi-rockhound"));
        if (writer != null) {
          writer.write("KMI Rockhound " + SMARTSVersion.getSWVersionStr());
          writer.newLine();
          writer.close();
          writer = null;
        }
      }
      catch (IOException e) {
        UserMsg.error(getName() + ": Can't write version info: " + e.toString());
      }
      finally {
        if (writer != null) {
          try {
            writer.close();
          }
          catch (IOException e) {}
        }
      }
    }

    // Can do this now, all error conditions have been checked.
    PublicationWorker worker = new PublicationWorker(this);
    worker.setName(getName());
    worker.start();

    DigitizerIOWorker worker2 = new DigitizerIOWorker(this);
    worker2.setName(getName());
    worker2.start();
  }

  /**
   * Parse and load the virtual channel mapping.
   */
  private void parseChannelMapping() {

    // Positional - corresponds to the supported Q330 data channel numbers.
    _chFreqMask = new byte[6];

    StringTokenizer tokenizer;
    Parameters config = getConfig();
    _highSPS = 0; // High sample rate or zero for standard

    // Entries are read from VCh1 upward, and the first missing number ends the list. Anything
    // after a gap is never read.
    for (int vchNo = 1; vchNo <= 48; vchNo++) {
      String vchConfig = config.getValue("VCh" + vchNo);
      if (vchConfig == null) break;
      if (vchConfig.equals("disabled")) {
        // Increment number of offline channels based on the "disabled" keyword
        RuntimeParams.incIntParam("NOfflineChannels", 1);
      }
      else {
        // The value holds two tokens split on comma, space or '@'. The first token's leading two
        // characters are dropped to get the Q330 channel number.
        tokenizer = new StringTokenizer(vchConfig, ", @");
        if (tokenizer.countTokens() != 2) {
          UserMsg.error(getName() + ": Config error for VCh" + vchNo);
          // Increment number of offline channels based on errors
          RuntimeParams.incIntParam("NOfflineChannels", 1);
        }
        else {
          int channelNo = Misc.atoi(tokenizer.nextToken().substring(2));
          int sps = Misc.atoi(tokenizer.nextToken());

          // Sanity...
          if (sps > 200) { // ie. above 200

            // High Frequency must be a Q330S+
            if (!_digitizer.isQ330SPlus()) {
              UserMsg.error(getName() + ": Config error - Invalid SPS, " + sps);
              // Increment number of offline channels based on errors
              RuntimeParams.incIntParam("NOfflineChannels", 1);
              continue;
            }

            if (_highSPS == 0) {
              _highSPS = sps;
            }
            else if (_highSPS != sps) {
              UserMsg
                  .error(getName() + ": Config error - Multiple high SPS, " + sps + " and " +
                         _highSPS);
              // Increment number of offline channels based on errors
              RuntimeParams.incIntParam("NOfflineChannels", 1);
              continue;
            }
          }

          // Restrict the range of the Q330 channel to 1-6.
          if (channelNo > 0 && channelNo <= 6) {
            // Just check that the sps is a valid value at this point.
            int spsToBitNo = Q330Defs.spsToBitNo(sps);
            if (spsToBitNo == -1) {
              UserMsg.error(getName() + ": Config error - Invalid SPS, " + sps);
              // Increment number of offline channels based on errors
              RuntimeParams.incIntParam("NOfflineChannels", 1);
              continue;
            }

            _chMapper.addRule(channelNo, sps, vchNo, "VCh" + vchNo + vchConfig);

            // Create the frequency mask for data acquisition from the Q330
            _chFreqMask[channelNo - 1] |= (1 << spsToBitNo);

            // Set the gain now and configure the PGA's as required.
            // But it can be overriden later on by sending a command from the GUI.
            // The gain is stored with the Q330Digitizer so the PGA's can be set
            // after the digitizer acks the connection but before starting the data flow.
            int gain = getHardwareConfig()
                .getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta",
                                                                _digitizerId), "ch",
                                            channelNo + ""), 1);
            _digitizer.setGain(channelNo - 1, gain);
          } // if channel

          _nVChannels++;
        }
      }
    } // while parsing
    _nSeismicChannels = _nVChannels;

    // Something for testing...
    if (_highSPS == 0 && _testHighSPS != 0) _highSPS = _testHighSPS;
    _digitizer.setHighFrequency(_highSPS);

    // Now just use linear decoding for any further channels...
    if (_nAuxChannels > 0) {
      for (int i = 1; i <= _nAuxChannels; i++) {
        String value = getConfig().getValue("Aux" + i + "Name", "AX" + i);
        // Aux channel IDs follow the seismic channels. With three seismic channels, Aux1 becomes
        // ch4.
        RuntimeParams
            .setParam(_digitizerId + ".ch" + (_nSeismicChannels + i) + ".Id", value);
      }

      // Done with the aux channels
      _nVChannels += _nAuxChannels;
    }

    // Now deal with any optional channels...
    _nPSDataChannels = 0;
    optionalChannel("Temperature", "deg");
    optionalChannel("VEP", "vep");
    optionalChannel("VEC", "vec");
    optionalChannel("VEA", "vea");
    optionalChannel("VCO", "vco");
    optionalChannel("LCQ", "lcq");
    optionalChannel("LCE", "lce");

    optionalChannel("VM1", "vm1");
    optionalChannel("VM2", "vm2");
    optionalChannel("VM3", "vm3");
    optionalChannel("VM4", "vm4");
    optionalChannel("VM5", "vm5");
    optionalChannel("VM6", "vm6");

    RuntimeParams.incIntParam("NChannels", _nPSDataChannels);

    if (_nVChannels < 1) {
      UserMsg.warning(getName() + ": Missing virtual channel mapping.");
    }
  }

  protected String getDigitizerId() {
    return _digitizerId;
  }

  /**
   * Add optional channels - AX, MP, SOH, etc.
   * @param key Configuration key.
   * @param id Default ID string that's used if not found in hardware config.
   */
  void optionalChannel(String key, String id) {
    if (getConfig().getBoolean(key, false)) {

      _nPSDataChannels++;

      id = getHardwareConfig().getValue(key + ".Id", id);
      // Each enabled key takes channel _nVChannels + _nPSDataChannels. After the increment, the
      // first enabled key is channel _nVChannels + 1. This matches the numbering used in
      // publishSOHChannels.
      RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id",
                             id);

      id = getHardwareConfig().getValue(key + ".Loc", "");
      RuntimeParams
          .setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".LocationCode",
                    id);

      id = getHardwareConfig().getValue(key + ".NwId", "");
      RuntimeParams
          .setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".NetworkCode",
                    id);

      id = getHardwareConfig().getValue(key + ".StnId", "");
      RuntimeParams
          .setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".StationCode",
                    id);

      // dbr's
      id = getHardwareConfig().getValue(key + ".Seg", "-");
      RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SegType", id);

      // nm/count
      id = getHardwareConfig().getValue(key + ".Calib", "0.0");
      RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calib", id);

      // SECONDS
      id = getHardwareConfig().getValue(key + ".Calper", "-1.0");
      RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calper", id);

      // SOH FLAG
      RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SOH", "true");
    }
  }

  /**
   * Nothing to do here.
   */
  protected void onQuit() {
  }

  /**
   * Halt the data flow when shutdown is pending.
   */
  protected void onShutdownPending() {
    // Acking stops so the data flow halts before shutdown.
    _digitizer.stopAcking();
  }

  /**
   * Handle broadcasts intended for this Q330.
   * @param parameters The broadcast message.
   */
  protected void onBroadcast(Parameters parameters) {

    String command = parameters.getValue("Argv0", "");

    // SNSCAL external broadcast trigger.
    if (command.equalsIgnoreCase("SNSCAL")) {

      if (_connectedAndRegistered) {

        String argv = parameters.getValue("Argv1");

        // Preconditions.
        int sensorCalMode = _sensorCalType; // YES, this is odd...
        int sensorCalType = _sensorCalType;
        int sensorCalDurationSec = _sensorCalDurationSec;
        int sensorCalCmd2 = 0xFF;
        int sensorCalCmd3 = 0;
        int sensorCalCmd4 = 0;
        int sensorCalCmd5 = 0;
        int sensorCalCmd6 = 0;

        // Older, simplier way of sending data.
        if (argv != null) {
          sensorCalMode = Misc.atoi(argv);
          // Argv1 carries the full mode sent to the digitizer, and its low six bits give the type.
          // For example, 66 (0x42) gives type 2. Types above 4 are dropped.
          sensorCalType = sensorCalMode & 0x3F; // Only use the least significant bits.
        }

        // Only types 0-4 are supported
        if (sensorCalType < 0 || sensorCalType > 4) {
          return;
        }

        argv = parameters.getValue("Argv2");
        if (argv != null) sensorCalDurationSec = Misc.atoi(argv);

        argv = parameters.getValue("Argv3");
        if (argv != null) sensorCalCmd2 = Misc.atoi(argv);

        argv = parameters.getValue("Argv4");
        if (argv != null) sensorCalCmd3 = Misc.atoi(argv);

        argv = parameters.getValue("Argv5");
        if (argv != null) sensorCalCmd4 = Misc.atoi(argv);

        argv = parameters.getValue("Argv6");
        if (argv != null) sensorCalCmd5 = Misc.atoi(argv);

        argv = parameters.getValue("Argv7");
        if (argv != null) sensorCalCmd6 = Misc.atoi(argv);

        if (isDebugMask(1)) {
          UserMsg.debug(getName() + ": Requesting sensor calibration, type: " + sensorCalType);
        }

        _digitizer
            .startSensorCal(sensorCalMode, sensorCalDurationSec, sensorCalCmd2, sensorCalCmd3,
                            sensorCalCmd4, sensorCalCmd5, sensorCalCmd6);

        _declareSNSCALTime = true;
      }
    }

    else if (command.equalsIgnoreCase("Q330INPUTCTRL")) {
      if (_connectedAndRegistered) {

        String argv = parameters.getValue("Argv1");
        if (argv == null) return;

        try {
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting input mode: " + argv);
          }

          if (argv.equalsIgnoreCase("NORMAL")) {
            _digitizer.setInputsNormal(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          else if (argv.equalsIgnoreCase("GROUNDEDPREAMP")) {
            _digitizer.setInputsGroundedPreampsOn(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          else if (argv.equalsIgnoreCase("REFERENCE")) {
            _digitizer.setInputsReferenceOn(new SimpleUDP(_host, _q330BasePort, 10000));
          }
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed setting input mode: " + argv + " - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330PREAMPCONFIG")) {
      if (_connectedAndRegistered) {

        String argv = parameters.getValue("Argv1");
        if (argv == null) return;

        try {
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting preamp config: " + argv);
          }

          if (argv.equalsIgnoreCase("LOW")) {
            _digitizer.configurePreampsOnLowGain(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          else if (argv.equalsIgnoreCase("HIGH")) {
            _digitizer.configurePreampsOnHighGain(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          else if (argv.equalsIgnoreCase("OFF")) {
            _digitizer.configurePreampsOff(new SimpleUDP(_host, _q330BasePort, 10000));
          }
        }
        catch (Exception e) {
          UserMsg
              .error(getName() + ": Failed setting preamp config: " + argv + " - " + e.toString());
        }
      }
    }

    // Q330MPlus Specific broadcast message: "Q330TIMINGMODE GPS...."
    else if (command.equalsIgnoreCase("Q330TIMINGMODE")) {
      if (_connectedAndRegistered) {

        String argv = parameters.getValue("Argv1");
        if (argv == null) return;

        try {
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting timing mode: " + argv);
          }

          if (argv.equalsIgnoreCase("GPS")) {
            _digitizer.setMPlusGPSMode(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          else if (argv.equalsIgnoreCase("PTP")) {
            _digitizer.setMPlusPTPMode(new SimpleUDP(_host, _q330BasePort, 10000));
          }
        }
        catch (Exception e) {
          UserMsg
              .error(getName() + ": Failed setting timing mode: " + argv + " - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330GAIN")) {
      if (_connectedAndRegistered) {

        String argv = parameters.getValue("Argv1");
        if (argv == null) return;

        try {
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting gain config: " + argv);
          }

          int gain = Misc.atoi(argv);
          Parameters config = getConfig();
          // Replays the channel parsing to set the new gain on every valid mapped channel 1 to 6.
          // The PGA's and high frequency are then sent together.
          for (int vchNo = 1; vchNo <= 48; vchNo++) {
            String vchConfig = config.getValue("VCh" + vchNo);
            if (vchConfig == null) break;
            if (!vchConfig.equals("disabled")) {
              StringTokenizer tokenizer = new StringTokenizer(vchConfig, ", @");
              if (tokenizer.countTokens() == 2) {
                int channelNo = Misc.atoi(tokenizer.nextToken().substring(2));
                int sps = Misc.atoi(tokenizer.nextToken());
                  // Sanity...
                if (sps > 200) { //  ie. above 200
                  // High Frequency must be a Q330S+
                  if (!_digitizer.isQ330SPlus()) continue;
                  if (_highSPS == 0) {
                    _highSPS = sps;
                  }
                  else if (_highSPS != sps) {
                    continue;
                  }
                }
                if (channelNo > 0 && channelNo <= 6) {
                  int spsToBitNo = Q330Defs.spsToBitNo(sps);
                  if (spsToBitNo != -1) {
                    _digitizer.setGain(channelNo - 1, gain);
                  }
                }
              }
            }
          }

          // FINALLY
          _digitizer.setPGAAndHF(new SimpleUDP(_host, _q330BasePort, 10000));

        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed setting gain: " + argv + " - " + e.toString());
        }
      }
    }

    // Can handle all connected and registered units
    else if (command.equalsIgnoreCase("Q330SAVETOEEPROM")) {
      String argv = parameters.getValue("Argv1");
      // Without Argv1, every unit saves. Otherwise only the named unit does.
      if (argv == null || (argv != null && _digitizerId.equalsIgnoreCase(argv))) {

        if (_connectedAndRegistered) {
          try {
            _digitizer.saveConfigToEEPROM(new SimpleUDP(_host, _q330BasePort, 10000));
            if (isDebugMask(1)) {
              UserMsg.debug(getName() + ": Requesting save to EEPROM");
            }
          }
          catch (Exception e) {
            UserMsg.error(getName() + ": Failed setting save to EEPROM - " + e.toString());
          }
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330HIGHSPS")) {
      if (_connectedAndRegistered && _digitizer.isQ330SPlus()) {
        int sps = Misc.atoi(parameters.getValue("Argv1"));
        if (sps != 0) {
          try {
            _digitizer.setHighFrequency(sps);
            _digitizer.setPGAAndHF(new SimpleUDP(_host, _q330BasePort, 10000));
          }
          catch (Exception e) {
            UserMsg.error(getName() + ": Failed setting Q330 high SPS: - " + e.toString());
          }
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330REBOOT")) {
      if (_connectedAndRegistered) {
        try {
          _digitizer.rebootQ330(new SimpleUDP(_host, _q330BasePort, 10000));
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting Q330 reboot");
          }
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed setting Q330 reboot: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330RESYNC")) {
      if (_connectedAndRegistered) {
        try {
          _digitizer.resyncQ330(new SimpleUDP(_host, _q330BasePort, 10000));
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting Q330 resync");
          }
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed setting Q330 resync: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330FLUSH")) {
      if (_connectedAndRegistered) {
        try {
          _digitizer.flushQ330(new SimpleUDP(_host, _q330BasePort, 10000));
          if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Requesting Q330 flush and restart");
          }
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed setting Q330 flush: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330RQFIXPKT")) {
      if (_connectedAndRegistered) {
        try {
          _digitizer.requestFixedPkt();
        }
        catch (IOException e) {}

        // The flag is set even if the request threw.
        _fixedInfoRequest = true; // Send me up any returned packets!
      }
    }

    else if (command.equalsIgnoreCase("Q330RQFIXED")) {
      if (_connectedAndRegistered) {
        _fixedInfoRequest = true; // Send me up any returned packets!
        if (isDebugMask(1)) {
          UserMsg.debug(getName() + ": Requesting Q330 fixed info");
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330SYNCTOPCCLOCK")) {
      if (_connectedAndRegistered) {
        try {
          _digitizer.setRTCToPCClock(new SimpleUDP(_host, _q330BasePort, 10000));
          UserMsg.log(getName() + ": Syncing RTC to PC clock.");
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed syncing RTC to PC clock: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330GPSTIMEOUT")) {
      if (_connectedAndRegistered) {
        String argv = parameters.getValue("Argv1");
        if (_digitizerId.equalsIgnoreCase(argv)) {
          takeUnitOffline("GPS Clock Quality timeout", true);
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330RECONNECT")) {
      // Clearing both counters lets the next start try to connect instead of waiting for the
      // recheck.
      setTransientParam("PastFailedLives", "0");
      setTransientParam("PastFailedRestart", null);
    }

    else if (command.equalsIgnoreCase("Q330PROTOCOLSTATS")) {
      UserMsg.log(_digitizerId + " Protocol Stats:" + Misc.EOL + _digitizer.getIOStats().toString());
    }

    else if (command.equalsIgnoreCase("Q330SSC")) {
      if (_connectedAndRegistered) {
        try {
          String argv = parameters.getValue("Argv1", "");
          int controlBits = Misc.atoi(argv);
          _digitizer.setSensorControlBits(new SimpleUDP(_host, _q330BasePort, 10000), controlBits);
          UserMsg.log(getName() + ": Setting Sensor control bits to 0x" + Misc.toHex(controlBits, 2));
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed to set sensor control bits: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330SCSETUP")) {
      if (_connectedAndRegistered) {
        try {
          int controlBits = 0; // All OFF
          _digitizer.setSSCSensorControl(new SimpleUDP(_host, _q330BasePort, 10000), controlBits);
          UserMsg.log(getName() + ": Setting SSC Sensor Control bits to 0x" + Misc.toHex(controlBits, 2));
        }
        catch (Exception e) {
          UserMsg.error(getName() + ": Failed to set SSC Sensor Control bits: - " + e.toString());
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330NOPOWERCYCLE")) {
      String argv = parameters.getValue("Argv1", "");
      if (_digitizerId.equalsIgnoreCase(argv)) {
        if (_connectedAndRegistered) {
          try {
            _digitizer.setNoPowerCycle(new SimpleUDP(_host, _q330BasePort, 10000));
            UserMsg.log(getName() + ": Disabling power cycling mode");
            _unitIsSleeping = false;
          }
          catch (Exception e) {
            UserMsg.error(getName() + ": Failed to disable power cycling mode: - " + e.toString());
          }
        }
      }
    }

    else if (command.equalsIgnoreCase("Q330POWERCYCLE")) {
      String argv = parameters.getValue("Argv1", "");
      if (_digitizerId.equalsIgnoreCase(argv)) {
        if (_connectedAndRegistered) {
          try {
            _digitizer.setPowerCycle(new SimpleUDP(_host, _q330BasePort, 10000));
            UserMsg.log(getName() + ": Enabling power cycling mode");
            _unitIsSleeping = true;
          }
          catch (Exception e) {
            UserMsg.error(getName() + ": Failed to enable power cycling mode: - " + e.toString());
          }
        }
      }
    }

    // KLUDGE: Assume the unit is already sleeping.
    else if (command.equalsIgnoreCase("Q330ASSUMESLEEPING")) {
      _unitIsSleeping = true;
    }

    // KLUDGE: Clear the registration count.
    else if (command.equalsIgnoreCase("Q330CLEARCYCLECOUNT")) {
      if (_connectedAndRegistered) {
        _digitizer.setRegistrationCount(0);
      }
    }

  }

  /**
   * Incoming data is not expected by this module.
   * @param source The source module or agent.
   * @param data The SMARTSData object that came in from this source.
   */
  protected void onArrival(String source, SMARTSData data) {
    // This module only produces data, so any arrival is reported.
    UserMsg.error(getName() + ": Unexpected arrival.");
  }

  /**
   * Get the category (logically grouped) label for this module.
   * @return Category for GUI display.
   */
  public String getCategory() {
    return "Digitizer";
  }

  private void takeUnitOffline(String reason, boolean noPause) {
    RuntimeParams.incIntParam("NOfflineChannels", _nVChannels);
    RuntimeParams.incIntParam("NOfflineChannels", _nPSDataChannels);
    RuntimeParams.incIntParam("NOfflineDigitizers", 1);
    // Setting the lives to the limit sends the next start of DigitizerIOWorker straight to the
    // off-line wait. The zone is removed so the watchdog doesn't fire for a unit that has stopped.
    setTransientParam("PastFailedLives", CONNECTION_RETRIES + "");
    UserMsg.info(getName() + ": " + reason + ", unit taken off-line...");
    SWWatchdog.removeZone(_zone);
    setReadyForShutdown();
    _haltPublication = true; // Halt publication here, too.

    // Broadcast the test failure.
    Parameters params = new Parameters();
    params.setValue("Argc", "4");
    params.setValue("Argv0", "q330testfailure");
    params.setValue("Argv1", reason);
    params.setValue("Argv2", _digitizerId);
    params.setValue("Argv3", noPause + "");

    broadcast(params);
  }

  protected void addCheckPublish(SMARTSData data) {

    // Drop the first output groups when flushing on connect.
    if (_flushOnConnect && _nDropped < 10) {
      _nDropped++;
      _outputGroup.removeAllElements();
      _outputGroup.addElement(data);
      return;
    }

    // Attempt to verify that the right number of channels has been seen.
    // If it's not, then restart the system.
    int trustLevel = getConfig().getInt("TrustLevel", 180);
    if (_nPublished <= trustLevel) {
      int chNumber = data.getChNumber();
      long chBit = 0x01L;
      // A long has 64 bits and Java shifts by the low six bits of the count. So only channel
      // numbers 0 to 63 get distinct bits in the seen mask.
      if (chNumber <= 1000) {
        chBit <<= chNumber;
        if ((_chSeenMask & chBit) == 0) {
          _chSeenCount++;
          _chSeenMask |= chBit;
        }
      }

      // The channel count is checked once, when exactly trustLevel groups have been published.
      // Only a matching count resets the failed-lives counters read by DigitizerIOWorker.
      if (_nPublished == trustLevel) {
        if (_ignoreData) {
          if (!_ignoreMsg) {
            UserMsg.debug(getName() + ": Trusting that the number of channels is correct");
            _ignoreMsg = true;
          }
          // In power cycle mode the seen count is forced to match, so a partial channel set never
          // triggers a restart.
          _chSeenCount = _nVChannels;
        }

        if (_nVChannels != _chSeenCount) {
          UserMsg.error(getName() + ": Wrong # of channels.  Expected " + _nVChannels + " got " +
                        _chSeenCount + ".  Restarting...");

          SMARTSModuleFactory.shutdown();

          /**
           * If you don't remove the watchdog zone, things hang everywhere while the VM shuts down.
           */
          SWWatchdog.removeZone(_zone);
          setReadyForShutdown();
          _haltPublication = true;
        }
        else {
          // If we've made it here, then everything's cool, hopefully!
          setTransientParam("PastFailedLives", "0");
          setTransientParam("PastFailedRestart", null);
        }
      }
    }

    /**
     * Use the nominal time as the checkpoint.
     */
    long time = data.getNominalStartTime();
    // The group is published only when a sample with a new nominal start time arrives. The sample
    // that triggers this starts the next group.
    if (time != _prevTime) {
      _prevTime = time;
      for (int index = 0; index < _outputGroup.size(); index++) {
        SMARTSData tmp = (SMARTSData) _outputGroup.elementAt(index);
        publishOutput(tmp);
      }
      _nPublished++;

      // The published count is posted every 10 groups and disk usage every 60. Percent used is
      // (total - available) * 100 / total; 1000000 KB total with 250000 KB free gives 75.
      if (_nPublished % 10 == 0) {
        RuntimeParams.getParams().setValue(_digitizerId + ".NPublished", _nPublished + "");

        if (_nPublished % 60 == 0) {
          String dir = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));
          if (!dir.endsWith(File.separator)) {
            dir += File.separator;
          }

          long totalSpace = JSupport.getDiskKBTotal(dir);
          long percent = (totalSpace - JSupport.getDiskKBAvailable(dir)) * 100 / totalSpace;
          RuntimeParams.getParams()
              .setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", _digitizerId),
                        percent + "");
          RuntimeParams.getParams()
              .setValue(ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", _digitizerId),
                        (JSupport.getDiskKBAvailable(dir) * 1024) + "");
        }
      }
      _outputGroup.removeAllElements();

      // Declare the time of the sensor calibration once.
      if (_declareSNSCALTime) {
        RuntimeParams.getParams().setValue("SNSCALTime", time + "");
        _declareSNSCALTime = false;
      }

      // Give the watchdog service a flag upon publication
      _zone.hit();
      _noDataTimeout = 0;
    }

    _outputGroup.addElement(data);
  }

  private void publishStatusInfo() {
    Parameters tmp = new Parameters();
    tmp.setValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", _digitizerId),
                 _digitizer.getInputPowerMilliVolts() / 1000.0f + "");
    tmp.setValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", _digitizerId),
                 _digitizer.getSysTemperatureCelsius() + "");
    if (_lastClockQuality >= 0) {
      tmp.setValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", _digitizerId),
                   _lastClockQuality + "");
    }

    if (_lastGPSLastLock > 0) {
      tmp.setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId),
                   _lastGPSLastLock + "");
    }

    // Get these less often
    _lastClockDrift = _digitizer.getClockDrift();
    tmp.setValue(ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", _digitizerId),
                 _lastClockDrift + "");

    SMARTSData data = new SMARTSData(tmp);
    data.setDigitizerId(_digitizerId);
    publishOutput(data);
  }

  /**
   * Private utility method.
   */
  private void publishSOHChannels(long time) {

    int chNumber = _nVChannels + 1;
    chNumber = optSOHPublish("Temperature", _lastSysTemp, time, chNumber);
    // The order here must match the order of the optionalChannel calls in parseChannelMapping.
    // Each enabled key takes the next channel number after _nVChannels.
    chNumber = optSOHPublish("VEP", _lastSysVolts, time, chNumber);
    chNumber = optSOHPublish("VEC", _lastIMain, time, chNumber);
    chNumber = optSOHPublish("VEA", _lastIANT, time, chNumber);
    chNumber = optSOHPublish("VCO", _lastVCO, time, chNumber);
    chNumber = optSOHPublish("LCQ", _lastClockQuality, time, chNumber);
    chNumber = optSOHPublish("LCE", _lastClockDrift, time, chNumber);

    // Mass position - six potential channels
    chNumber = optSOHPublish("VM1", _lastMPos1, time, chNumber);
    chNumber = optSOHPublish("VM2", _lastMPos2, time, chNumber);
    chNumber = optSOHPublish("VM3", _lastMPos3, time, chNumber);
    chNumber = optSOHPublish("VM4", _lastMPos4, time, chNumber);
    chNumber = optSOHPublish("VM5", _lastMPos5, time, chNumber);
    chNumber = optSOHPublish("VM6", _lastMPos6, time, chNumber);
  }

  /**
   * Private utility method.
   */
  int optSOHPublish(String key, int value, long time, int chNumber) {
    if (getConfig().getBoolean(key, false)) {
      if (value == Integer.MIN_VALUE) {
        value = 0; // Silently do this...
      }
      // The channel number is passed and then incremented, so a disabled key keeps the same number
      // for the next key. Values are clipped with 8388607 (2^23 - 1). Integer.MIN_VALUE is sent as
      // zero.
      publishSOHDataChannel(Misc.sampleClip(value, 8388607), time, chNumber++);
    }
    return chNumber;
  }

  /**
   * Private utility method.
   */
  private void publishSOHDataChannel(int tmp, long time, int waveType) {
    int[] buffer = new int[1];
    buffer[0] = tmp;
    SMARTSData value = new SMARTSData(buffer, time, 1, waveType, _digitizerId);
    publishOutput(value);
  }

  /**
   * Increment the class static port.
   */
  private int getNextLocalPort() {
    int port;

    synchronized (_sync) {
      // The modifier is static and starts at 2, so ports are shared across all instances. With
      // base 9700, the first module gets 9702 and 9703, and the next gets 9704 and 9705. The lock
      // keeps concurrent creations from taking the same port.
      port = _localBasePort + (_localPortModifier++);
    }

    return port;
  }

  /**
   * Convert the clock status into a clock quality value.
   */
  private int clockQual(int clkStat, int gpsLockedCnt) {
    int ibm_cq;
    int degraded_q;

    // A status of 0x80 or more, or any of bits 1 to 3 set, picks a threshold from the top two
    // bits. The masked value can only be one of the four cases. Otherwise bit 0 chooses between a
    // degrading internal-clock quality and "never locked".
    if (clkStat >= 0x80 || (clkStat & 0x0E) != 0) {
      switch (clkStat & 0xC0) {
        case 0x00:
          ibm_cq = _q_off;
          break;
        case 0x40:
          ibm_cq = _q_hold;
          break;
        case 0x80:
          ibm_cq = _q_track;
          break;
        case 0xC0:
          ibm_cq = _q_locked;
          break;
        default:
          ibm_cq = 0;
      }
    }
    else {
      if ((clkStat & 0x01) != 0) {
        if (_degrade_time > 0) {
          // Quality drops one step per _degrade_time minutes since lock and never goes below
          // _q_low. With high 60, a count of 25 and a degrade time of 10, this gives 60 - 2 = 58.
          // A count of 65534 clamps to _q_low.
          degraded_q = _q_high - (gpsLockedCnt / _degrade_time);
        }
        else {
          degraded_q = _q_high;
        }
        ibm_cq = degraded_q < _q_low ? _q_low : degraded_q;
      }
      else {
        ibm_cq = _q_never;
      }
    }
    return ibm_cq;
  }

  /**
   * An inner class that adjusts data being received from the Q330 so that samples line up with
   * their nominal times.
   */
  private class Q330DataAligner {

    /** Array sized to outside requirement is OK. */
    SampleData[] _dataByChannel = new SampleData[49];

    /** Array sized to outside requirement is OK. */
    int[] _adjByChannel = new int[49];

    /** Basic constructor. */
    public Q330DataAligner() {}

    /**
     * This was made into a separate method for removing redundant code.
     */
    public void calcAdjustment(SampleData data) {
      int chNumber = data.getChannel();
      float diffInMillis = data.getNominalTime() - data.getTime();

      // Number of samples between the nominal time and the sample time.
      int adjustment = (int) (((diffInMillis / 1000.0f) / (1.0f / data.getSPS())));
      _adjByChannel[chNumber] = 0; // Default is remove no samples
      if (adjustment > 0) {
        _adjByChannel[chNumber] = adjustment;
      }
    }

    /**
     * Align all data channels so that their sample values will be representative of the samples
     * times. Adjust all samples to the system sample frequency. This isn't as simple as truncating
     * all of the samples because we have samples which are out of time with one another (because
     * the digitizer can't get in sync).
     */
    public SampleData getAligned(SampleData data) {
      // The first packet on a channel is only stored, so each channel's output runs one packet
      // behind its input. Channel numbers must fit the 49-slot arrays, that is 0 to 48.
      int chNumber = data.getChannel();

      // Adjust along the way...
      if (_dataByChannel[chNumber] == null) {
        _dataByChannel[chNumber] = data;
        calcAdjustment(data);

        // Ignore this one...
        return null;
      }

      // Using this is adjustment value...
      int adjustment = _adjByChannel[chNumber];

      // Always track the new one...
      SampleData prvData = _dataByChannel[chNumber];
      _dataByChannel[chNumber] = data;

      long nomDiffInMs = data.getNominalTime() - prvData.getNominalTime();
      // A gap of more than one second between nominal times means the stored packet can't be
      // joined to this one. The offset is recalculated and nothing is returned for this pass.
      if (nomDiffInMs > 1000) { // 1 second in ms
        calcAdjustment(data); // Recalculate for the future
        UserMsg.log(getName() + ".Q330DataAligner: nomTDiff=" + nomDiffInMs +
                    ", Recalculating...");

        // Keep note of the number
        if (_alignmentReject > 0) {
          _alignmentCount++;
          if (_alignmentCount > _alignmentReject) {
            takeUnitOffline("Too many alignment errors", false);
          }
        }

        return null;
      }

      // Return the prv data adjusted as necessary...
      int sps = data.getSPS();
      if (adjustment >= 1 && sps > 1) {
        int[] aligned = new int[sps];
        int[] prvSamples = prvData.getSamples();
        int[] prvSamplesGood;
        int[] curSamples = data.getSamples();

        // Worked example with sps 40, adjustment 10 and a 40-sample previous packet: cnt = 40 - 10
        // = 30. The copies fill aligned[0..29] from prev[10..39] and aligned[30..39] from
        // cur[0..9].
        int cnt = prvSamples.length;
        cnt = Math.min(cnt, aligned.length);
        cnt -= adjustment;

        // Now copy as many as you can
        System.arraycopy(prvSamples, adjustment, aligned, 0, cnt);

        // Not enough current samples to fill the gap: combine and keep for the next pass.
        if (adjustment > curSamples.length) {
          // The current packet has fewer samples than the shift needs. The usable previous samples
          // and all current ones are joined and kept as the stored packet, so the next packet can
          // finish the second.
          prvSamplesGood = new int[cnt + curSamples.length];
          System.arraycopy(aligned, 0, prvSamplesGood, 0, cnt);
          System.arraycopy(curSamples, 0, prvSamplesGood, cnt, curSamples.length);

          prvData.setSamples(prvSamplesGood);
          _dataByChannel[chNumber] = prvData;

          // Ignore this one...
          return null;
        }
        else {
          System.arraycopy(curSamples, 0, aligned, cnt, adjustment);
          // The start time moves forward by the samples skipped. With 10 samples at 40 sps, that
          // is 10 * 1000 / 40 = 250 ms.
          SampleData retData = new SampleData(prvData.getTime() + ((adjustment * 1000) / sps),
                                              prvData.getChannel(), prvData.getSPS(), aligned);
          return retData;
        }
      }
      else {
        // With no offset, or at 1 sps or less, the stored packet is returned unchanged.
        return prvData;
      }
    }
  }

  /**
   * An inner exception class for signalling channel mapping failures.
   */
  private static class ChannelMappingException extends Exception {

    private final Q330FrontEnd frontEnd;

    public ChannelMappingException(Q330FrontEnd frontEnd) {
      this.frontEnd = frontEnd;
    }

    public ChannelMappingException(Q330FrontEnd frontEnd, String mesg) {
      super(mesg);
      this.frontEnd = frontEnd;
    }
  }

  private class Q330EmptyDetector {

    private int[] _stats = new int[10];

    private int _index = 0;

    private int _threshold = 0;

    public Q330EmptyDetector(int threshold) {
      _threshold = threshold;
      // -1 marks an empty slot. The detector reports empty only once all ten slots hold real
      // counts.
      for (int i = 0; i < _stats.length; _stats[i++] = -1) ;
    }

    public void addStatistic(int stat) {
      _stats[_index++] = stat;
      if (_index >= _stats.length) _index = 0;
    }

    public boolean isQ330Empty() {
      int sum = 0;
      for (int i = 0; i < _stats.length; i++) {
        int stat = _stats[i];
        if (stat < 0) return false;
        sum += stat;
      }
      // Integer average of the last ten queue sizes. With a threshold of 10, a sum of 95 averages
      // to 9 and counts as empty.
      return (sum / _stats.length) <= _threshold;
    }
  }

  private static class PublicationWorker extends Thread {

    Q330EmptyDetector emptyDetector;

    private final Q330FrontEnd frontEnd;

    private PublicationWorker(Q330FrontEnd frontEnd) {
      this.frontEnd = frontEnd;
      // The threshold is the channel count plus four.
      emptyDetector = frontEnd.new Q330EmptyDetector(frontEnd._nVChannels + 4);
    }

    public void run() {
      while (!SMARTSModule.isShutdownPending() && !frontEnd.isQuit()) {
        if (frontEnd.isEnabled()) break;
        Misc.sleep(1000);
      }

      int sortedQueueCount;
      SampleData data = null;
      int[] samples = null;
      int count = 0, noSpam = 0;
      long spamTime = System.currentTimeMillis() + 10000;
      int maxCnt = 10;
      // cnt starts at maxCnt so status info is published on the first pass.
      int chNumber = 0, cnt = maxCnt;
      boolean debugPackets = frontEnd.isDebugMask(4);
      int gPSLastLockCnt = 65534;
      Parameters status = null;
      while (!frontEnd.isQuit()) {

        Misc.sleep(1000);
        cnt++;

        // Log how full the outgoing queue is for the sake of performance analysis
        sortedQueueCount = frontEnd._sortedData.size();

        // Queue sizes are tracked only after the first publication, so the empty state isn't
        // reported before data has flowed.
        if (frontEnd._nPublished > 0) {
          emptyDetector.addStatistic(sortedQueueCount);
        }

        // noSpam is never cleared, so the empty-buffer notice goes out at most once per worker.
        if (noSpam == 0 && emptyDetector.isQ330Empty() && !PowerCycleMgr.isRecordingEvent()) {
          noSpam = 1;

          PowerCycleMgr.notifyBufferEmpty(getName());

          // KLUDGE: Stop acking when power cycled
          if (PowerCycleMgr.isPowerCycled()) {
            frontEnd._digitizer.stopAcking();
          }
        }

        if (frontEnd.isDebugMask(2)) {
          UserMsg.debug(getName() + ": Queue level = " + sortedQueueCount + "");
          spamTime = System.currentTimeMillis() + 10000;
        }

        if (frontEnd._haltPublication) {
          return;
        }

        // Pull the whole lot off...
        for (int index = 0; (index < sortedQueueCount && !frontEnd._haltPublication); index++) {

          data = frontEnd._sortedData.get();

          // Paranoid, but this will trap an error.
          if (data == null) {
            break;
          }

          samples = data.getSamples();
          chNumber = data.getChannel();
          if (chNumber <= 1000) {

            // Adjust along the way...
            data = frontEnd._dataAligner.getAligned(data);

            if (data == null) {
              // Nothing aligned to publish yet.
              continue;
            }

            samples = data.getSamples();

            SMARTSData output = new SMARTSData(samples, data.getTime(), samples.length, chNumber,
                                               frontEnd._digitizerId);
            // This should be added after the aligner.
            if (status != null && chNumber == frontEnd._sortedData.getFirstChannel()) {

              output.setParams(status);
              if (debugPackets) {
                UserMsg.debug(getName() + ":" + Misc.EOL + status.toString());
              }

              // Reset for reuse
              status = null;
            }

            /**
             * Publish the SOH channels once the last virtual channel has come through, so they
             * stay at the end.
             */
            if (output.getChNumber() == frontEnd._nVChannels) {
              frontEnd.publishSOHChannels(output.getStartTime());
            }

              frontEnd.addCheckPublish(output);
          }
          else if (chNumber > 1000 && chNumber <= 2000) {
            // One Parameters object collects all SOH values of a packet.
            if (status == null) {
              // One set of params per packet
              status = new Parameters();
              status.setValue("FrontEndStatus", getName());
            }

            // You have to manually ask for the fixed info to be emitted
            if (frontEnd._fixedInfoRequest) {
              frontEnd._fixedInfoRequest = false;
              status.setValue("FrontEndStatus.SysSer",
                              frontEnd._digitizer.getFixedInfo().getSysSerialNum());
              status.setValue("FrontEndStatus.AMBSer",
                              frontEnd._digitizer.getFixedInfo().getAnalogMBSerialNum());
              status.setValue("FrontEndStatus.QAP1Ser",
                              frontEnd._digitizer.getFixedInfo().getQAP1SerialNum() + "");
              status.setValue("FrontEndStatus.QAP2Ser",
                              frontEnd._digitizer.getFixedInfo().getQAP2SerialNum() + "");
              status.setValue("FrontEndStatus.SysVer",
                              frontEnd._digitizer.getFixedInfo().getSysVer());
              status.setValue("FrontEndStatus.SlaveVer",
                              frontEnd._digitizer.getFixedInfo().getSlaveProcessorVer());
              status.setValue("FrontEndStatus.CalVer",
                              frontEnd._digitizer.getFixedInfo().getCalibratorVer());
              status.setValue("FrontEndStatus.AuxVer",
                              frontEnd._digitizer.getFixedInfo().getAuxVer());
              status.setValue("FrontEndStatus.PLDVer",
                              frontEnd._digitizer.getFixedInfo().getPLDVer());

              if (!(frontEnd.getConfig().getValue("ArchType", "Q330")
                  .equalsIgnoreCase("Q330MPlus"))) {
                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta",
                                                  frontEnd._digitizerId),
                              frontEnd._digitizer.getFixedInfo().getSeismo1SerialNum());
              }
              RuntimeParams.getParams()
                  .setValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta",
                                                frontEnd._digitizerId),
                            frontEnd._digitizer.getFixedInfo().getSeismo2SerialNum());
            }

            // Adjust for references, etc.
            switch (chNumber) {
              case 1001:
                frontEnd._lastSysVolts = samples[0];
                // The raw value is scaled by 150 before use.
                frontEnd._lastSysVolts *= 150;

                // Attach the cal counts to the status.
                status.append(frontEnd._calCounts);
                break;

              case 1002:
                frontEnd._lastSysTemp = samples[0];

                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta",
                                                  frontEnd._digitizerId), frontEnd._lastSysTemp +
                                                                          "");
                break;

              case 1004:
                frontEnd._lastIMain = samples[0];
                break;

              case 1005:
                frontEnd._lastIANT = samples[0];
                break;

              case 1010:
                frontEnd._lastVCO = samples[0];
                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalClockVCO", "sta", frontEnd._digitizerId),
                              frontEnd._lastVCO + "");
                break;

              case 1011:
                frontEnd._lastFEVCO = samples[0];
                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalClockFEVCO", "sta", frontEnd._digitizerId),
                              frontEnd._lastFEVCO + "");
                break;

              case 1020:
                gPSLastLockCnt = samples[0];
                // The count is in minutes before the sample time; 5 gives a lock 300000 ms
                // earlier. The count is kept for the clock quality calculation on channel 1021.
                frontEnd._lastGPSLastLock = data.getTime() - (gPSLastLockCnt * 60000L);
                break;

              case 1021:
                // Uses the latest 1020 count. Until one arrives, the start value of 65534 gives
                // the lowest internal-clock quality.
                frontEnd._lastClockQuality = frontEnd.clockQual(samples[0], gPSLastLockCnt);
                status.setValue("FrontEndStatus.ClockQ", frontEnd._lastClockQuality + "");
                break;

              case 1030:
                frontEnd._lastBatVolts = samples[0];
                break;

              case 1031:
                frontEnd._lastIBat = samples[0];
                break;

              case 1050:
                frontEnd._lastMPos1 = samples[0];
                break;

              case 1051:
                frontEnd._lastMPos2 = samples[0];
                break;

              case 1052:
                frontEnd._lastMPos3 = samples[0];
                break;

              case 1053:
                frontEnd._lastMPos4 = samples[0];
                break;

              case 1054:
                frontEnd._lastMPos5 = samples[0];
                break;

              case 1055:
                frontEnd._lastMPos6 = samples[0];
                break;

              // Seismometer temperatures
              case 1056:
                int tmp7 = samples[0];
                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta",
                                                  frontEnd._digitizerId), tmp7 + "");
                break;

              case 1057:
                int tmp8 = samples[0];
                RuntimeParams.getParams()
                    .setValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta",
                                                  frontEnd._digitizerId), tmp8 + "");
                break;
            }
          }
          else {
            // Publish the other channels as they are
            SMARTSData output = new SMARTSData(samples, data.getTime(), samples.length, chNumber,
                                               frontEnd._digitizerId);
            frontEnd.addCheckPublish(output);
          }

          // Give other threads a chance
          Thread.yield();
        }

        /**
         * Publish status info every ten seconds.
         */
        if (cnt >= maxCnt) {
          cnt = 0;
          frontEnd.publishStatusInfo();
        }
      } // isQuit
    }
  }

  // ===================================================================
  // Power cycle monitoring
  // ===================================================================

  static class PowerCycleMonitorWorker extends Thread {

    private boolean _quit;

    private final Q330FrontEnd frontEnd;

    PowerCycleMonitorWorker(Q330FrontEnd frontEnd) {
      this.frontEnd = frontEnd;
      _quit = false;
    }

    /**
     * The interrupt ends the 5 s sleep early so the loop can see the flag.
     */
    public void quit() {
      _quit = true;
      interrupt();
    }

    public void run() {

      while (!_quit) {

        // Log the power cycle count and other stuff...
        if (frontEnd._unitIsSleeping) {

          RuntimeParams.getParams()
              .setValue(ParamsList.tokenize("$sta$.PowerCycleCount", "sta", frontEnd._digitizerId),
                        frontEnd._digitizer.getRegistrationCount() + "");
          RuntimeParams.getParams()
              .setValue(ParamsList.tokenize("$sta$.RegistrationSpacing", "sta", frontEnd._digitizerId),
                        frontEnd._digitizer.getRegistrationSpacing() + "");
          RuntimeParams.getParams()
              .setValue(ParamsList.tokenize("$sta$.RegistrationReference", "sta", frontEnd._digitizerId),
                        frontEnd._digitizer.getRegistrationReference() + "");

          // Keep the watchdog zone alive while the unit sleeps.
          frontEnd._zone.hit();
        }

        Misc.sleep(5000);
      }
    }
  }

  private static class DigitizerIOWorker extends Thread {

    private final Q330FrontEnd frontEnd;

    private DigitizerIOWorker(Q330FrontEnd frontEnd) {
      this.frontEnd = frontEnd;
    }

    public void run() {

      SimpleUDP ctrlSocket, dataSocket;
      SampleDataBlockette subData;
      SampleData sampleData;
      int virtualChannel;
      Q330Pkt_C1_LOG dataLogPkt;

      // Check for exceeding the total number of retries here
      if (frontEnd.getConfig().getInt("PastFailedLives", 0) >= CONNECTION_RETRIES) {

        // Take the unit off-line
        frontEnd.takeUnitOffline("Not responding", false);

        //24*60*60
        if (frontEnd.getConfig().getInt("ConnectionRecheck", 86400) == 0) return;

        // The default recheck of 86400 s becomes 86,400,000 ms, which still fits the int product.
        // A deadline saved earlier in PastFailedRestart wins, so a restart doesn't push the
        // recheck back.
        long nextTime = System.currentTimeMillis() +
                        (frontEnd.getConfig().getInt("ConnectionRecheck", 86400) * 1000);
        if (frontEnd.getConfig().getValue("PastFailedRestart") != null) {
          nextTime = frontEnd.getConfig().getLong("PastFailedRestart", 0);
        }
        else {
          frontEnd.setTransientParam("PastFailedRestart", nextTime + "");
        }

        // Waits a minute at a time until the deadline. The counters are then cleared and the whole
        // system restarts to try the unit again.
        while (nextTime > System.currentTimeMillis()) {
          Misc.sleep(60000); // Check minute by minute
        }

        // Reset the counter and restart
        frontEnd.setTransientParam("PastFailedLives", "0");
        frontEnd.setTransientParam("PastFailedRestart", null);

        UserMsg.info(getName() +
                     ": Time to check re-established failed connection, restarting the system...");
        SMARTSModuleFactory.shutdown();
        return;
      }
      // We haven't been here before...
      else {
        // Counts this start as a life before any connection attempt. A hang or crash from here on
        // still uses up a retry.
        frontEnd.setTransientParam("PastFailedLives",
                                   (frontEnd.getConfig().getInt("PastFailedLives", 0) + 1) + "");
        frontEnd.setTransientParam("PastFailedRestart", null);
      }

      // Wait for the module to be enabled, shut down or quit
      do {
        Misc.sleep(1000);
      }
      while (!SMARTSModule.isShutdownPending() && !frontEnd.isQuit() && !frontEnd.isEnabled());

      int maxAuxChannel = 2000 + frontEnd._nAuxChannels;

      try {
        ctrlSocket = new SimpleUDP(frontEnd._localHost, frontEnd._localCtrlPort, frontEnd._host,
                                   frontEnd._remoteCtrlPort);
        dataSocket = new SimpleUDP(frontEnd._localHost, frontEnd._localDataPort, frontEnd._host,
                                   frontEnd._remoteDataPort);

        frontEnd._digitizer.setDebug(frontEnd.isDebugMask(16));

        // Do the meeting thing...
        while (System.currentTimeMillis() < Q330FrontEnd._meetingTime) {
          Misc.sleep(100L);
        }
        frontEnd._digitizer.connect(ctrlSocket, dataSocket);

        frontEnd._digitizer.setHostAndBasePort(frontEnd._host, frontEnd._q330BasePort, frontEnd._remoteCtrlPort);

        // Do this initially
        frontEnd._digitizer.register();

        // KLUDGE: Checks that the DP1 station ID matches the configured station name
        if (frontEnd._ignoreData && frontEnd._digitizer.requestDP1TokenMemory() != null) {
          String dp1Id = RuntimeParams.getParams()
              .getValue(ParamsList.tokenize("$sta$.Name", "sta", frontEnd._digitizerId), "UNK");
          // IDs are compared as numbers. A value that doesn't parse as a number won't match a
          // numeric station name.
          if (Misc.atoi(frontEnd._digitizer.requestDP1TokenMemory().getStationID()) !=
              Misc.atoi(dp1Id)) {
            synchronized (_sync) {
              _dp1StationErrors++;
            }
            GUI.error("Configuration Error!\n\n" + "The DP1 station ID for " + dp1Id + " (" +
                      frontEnd._digitizerId + ") is WRONG\n" + "(the unit is set to " +
                      frontEnd._digitizer.requestDP1TokenMemory().getStationID() + ")\n\n" +
                      "If the unit is set to something like TAG#, then the unit\n" +
                      "must be changed. If two numbers report, then it is likely that\n" +
                      "the SequenceGUI unit ID is wrong.\n\n" +
                      "You must fix this and then restart the test." + "");

            // Flag completion and exit
            boolean lastError;
            synchronized (_sync) {
              _dp1StationErrors--;
              lastError = (_dp1StationErrors == 0);
            }
            // The static count is raised around the error dialog. The exit file and shutdown
            // happen only when no other instance is inside that section.
            if (lastError) {
              ConfigFile exitConfig = new ConfigFile("exit.cfg");
              exitConfig.setValue("IAmDone", "true");
              exitConfig = null;
              SMARTSModuleFactory.shutdown();
            }
          }
        }

        // Set the PGA's and high frequency
        frontEnd._digitizer.setPGAAndHF(new SimpleUDP(frontEnd._host, frontEnd._q330BasePort, 10000));

        UserMsg.info(getName() + ": Registered!");

        dataLogPkt = frontEnd._digitizer.getLogicalPortInfo();

        // The sorted collection uses the window size reported for this logical port.
        frontEnd._sortedData.setWindowSize(dataLogPkt.getWindowSize());

        frontEnd._digitizer.getStatusInfo();

        // Publish the preamp status
        RuntimeParams.getParams()
            .setValue("Q330Preamps", frontEnd._digitizer.getPreampStatus() + "");
        // Set only after registration and the status reads. From here on, broadcast commands act
        // on this unit.
        frontEnd._connectedAndRegistered = true;

        if (frontEnd._syncToPCClock) {
          frontEnd._digitizer
              .setRTCToPCClock(new SimpleUDP(frontEnd._host, frontEnd._q330BasePort, 10000));
          UserMsg.log(getName() + ": Syncing RTC to PC clock.");
        }

        // Grounded and reference cal counts for the 6 channels
        int calibCounts[];
        // Six grounded counts come first, then six reference counts.
        calibCounts = frontEnd._digitizer.getCalibrationCounts();
        for (int index = 0; index < 6; index++) {
          frontEnd._calCounts
              .setValue("FrontEndStatus.GroundedCalCounts" + (index + 1), calibCounts[index] + "");
          frontEnd._calCounts
              .setValue("FrontEndStatus.ReferenceCalCounts" + (index + 1),
                        calibCounts[index + 6] + "");
        }

        frontEnd._digitizer.startDataFlow(frontEnd._chFreqMask, frontEnd._flushOnConnect);

        int stopCnt = 0;
        frontEnd._noDataTimeout = 0;

        while (true) {

          // User configurable
          if (frontEnd._survivability && !frontEnd._unitIsSleeping) {
            // The counter rises about once a second and is reset by each publication, so 240
            // allows roughly four minutes without data. In power cycle mode the zone is hit
            // instead of failing.
            if (frontEnd._noDataTimeout > 240) {

              // This is normal for Power Cycle Mode.
              if (!(frontEnd._ignoreData)) {
                throw new IOTimeoutException(frontEnd._digitizerId + ": Stopped sending data.");
              }
              else {
                if (!frontEnd._haltPublication) {
                  UserMsg.info(frontEnd._digitizerId +
                               ": No data seen in a while. Being patient...");
                }
                frontEnd._zone.hit();
                frontEnd._noDataTimeout = 0;
              }
            }
            frontEnd._noDataTimeout++;
          }

          Misc.sleep(1000);

          // The size is read once, and element 0 is removed on each pass. Blockettes added during
          // the loop wait for the next second. After a halt the buffer is still drained so it
          // doesn't grow.
          for (int index = frontEnd._digitizer.getRxDataBufSize() - 1; index >= 0; index--) {

            subData = (SampleDataBlockette) frontEnd._rxDataBuf.elementAt(0);
            frontEnd._rxDataBuf.removeElementAt(0);

            // Drained but not processed once publication is halted
            if (frontEnd._haltPublication) continue;

            int chNumber = subData.getChannel();

            // SOH channels
            if (chNumber > 1000 && chNumber <= 2000) {
              sampleData = new SampleData(subData.getTime(), chNumber,
                                          subData.getSPS(frontEnd._highSPS, frontEnd._tenIsOne),
                                          subData.getSamples());
              frontEnd._sortedData.add(sampleData);
            }
            // Auxiliary seismic channels, only up to the configured count
            else if (chNumber > 2000 && chNumber <= 3000) {
              // Only the configured number of aux channels is kept. With two aux channels, 2001
              // and 2002 pass. They are renumbered to follow the seismic channels, so 2001 becomes
              // _nSeismicChannels + 1.
              if (chNumber <= maxAuxChannel) {
                sampleData = new SampleData(subData.getTime(),
                                            chNumber - 2000 + frontEnd._nSeismicChannels,
                                            subData.getSPS(frontEnd._highSPS, frontEnd._tenIsOne),
                                            subData.getSamples());
                frontEnd._sortedData.add(sampleData);
              }
            }
            // Segmented blockettes have to be grouped before they can be processed
            else if (subData.getType() == 240) {
              // The filter delay is removed before grouping, so the grouped data carries the
              // corrected time.
              subData.setTime(subData.getTime() - frontEnd._digitizer.getFilterDelay(chNumber,
                                                                                     subData.getSPS(
                                                                                             frontEnd._highSPS,
                                                                                             frontEnd._tenIsOne)));

              sampleData = frontEnd._segmentGrouper
                  .add((CompressedSegmentedBlockette) subData, frontEnd._highSPS);
              if (sampleData != null) {

                virtualChannel = frontEnd._chMapper
                    .getVirtualChannel(sampleData.getChannel(), sampleData.getSPS());
                if (virtualChannel != -1) {
                  sampleData.setChannel(virtualChannel);
                  frontEnd._sortedData.add(sampleData);
                }

                else if (!frontEnd._ignoreData) {
                  // An unmapped channel is fatal unless data is ignored, as in power cycle mode.
                  throw new ChannelMappingException(frontEnd,
                                                    frontEnd._digitizerId + ": Unmapped channel" +
                                                    " - ch " + sampleData.getChannel() + ", " +
                                                    sampleData.getSPS() + " sps");
                }
              }
            }
            else {
              subData.setTime(subData.getTime() - frontEnd._digitizer.getFilterDelay(chNumber,
                                                                                     subData.getSPS(
                                                                                             frontEnd._highSPS,
                                                                                             frontEnd._tenIsOne)));
              virtualChannel = frontEnd._chMapper
                  .getVirtualChannel(subData.getChannel(), subData.getSPS(frontEnd._highSPS,
                                                                          frontEnd._tenIsOne));
              if (virtualChannel != -1) {
                sampleData = new SampleData(subData.getTime(), virtualChannel,
                                            subData.getSPS(frontEnd._highSPS, frontEnd._tenIsOne),
                                            subData.getSamples());
                frontEnd._sortedData.add(sampleData);
              }
              else if (!frontEnd._ignoreData) {
                throw new ChannelMappingException(frontEnd, frontEnd._digitizerId +
                                                            ": Unmapped channel" + " - ch " +
                                                            subData.getChannel() + ", " +
                                                            subData.getSPS(frontEnd._highSPS,
                                                                    frontEnd._tenIsOne) + " sps");
              }
            }
          }

          // Wind down the data flow over a few cycles when shutting down.
          if (SMARTSModule.isShutdownPending()) {

            // Shutdown winds down over passes: stop the flow, then put the sorted data in shutdown
            // mode, then leave after the fourth pass.
            if (stopCnt == 0) frontEnd._digitizer.stopDataFlow();

            if (stopCnt == 1) frontEnd._sortedData.setShutdownMode();

            if (++stopCnt > 3) {
              break;
            }
          }

          if (frontEnd.isQuit()) {
            break;
          }
        } // while (true)

      }
      catch (ChannelMappingException e) {
        try {

          // After more than 200 publications the mapping is treated as having changed mid-run. The
          // connected flag is set so the exit path below takes the unit off-line instead of
          // restarting.
          if (frontEnd._nPublished > 200) {
            UserMsg.info(getName() +
                         ": Incorrect channel mapping. Should not have changed - forcing unit reject...");
            frontEnd._connectedAndRegistered = true; // FORCE A REJECT!
          }
          else {
            UserMsg.info(getName() +
                         ": Incorrect channel mapping. Flushing and restarting...");
            if (frontEnd._survivability) {
              frontEnd._connectedAndRegistered = false;
            }
          }

          frontEnd._haltPublication = true;

          UserMsg.debug(e.getMessage());

          // The next run flushes once on connect.
          frontEnd.setTransientParam("FlushOnce", "true");
          // The high rate is re-sent before the save and reboot. Each broadcast is followed by a 5
          // s wait before the next command.
          if (frontEnd._highSPS != 0) {
            Parameters p = new Parameters();
            p.setValue("Argc", "2");
            p.setValue("Argv0", "q330highsps");
            p.setValue("Argv1", frontEnd._highSPS + "");
            SMARTSModule.broadcast(p);
            Misc.sleep(5000);
          }

          Parameters kl = new Parameters();
          kl.setValue("Argc", "1");
          // With no Argv1, the save applies to every connected unit that gets this broadcast.
          kl.setValue("Argv0", "q330savetoeeprom");
          SMARTSModule.broadcast(kl);
          Misc.sleep(5000);

          Parameters kl2 = new Parameters();
          kl2.setValue("Argc", "1");
          kl2.setValue("Argv0", "q330reboot");
          SMARTSModule.broadcast(kl2);

          // Flush here just in case
          frontEnd._digitizer.stopDataFlow();

          Misc.sleep(2000);
        }
        catch (Exception ee) {
          UserMsg.error(ee);
        }
      }
      catch (Exception e) {
        UserMsg.error(e);

        if (!frontEnd._survivability) {
          UserMsg.info(getName() + ": Connection problem, restarting the system...");
        }
      }

      // Be very very paranoid...
      boolean resurrect = frontEnd._connectedAndRegistered;
      // The flag is captured before clearing. Clearing it makes broadcast commands stop acting on
      // this unit during the teardown.
      frontEnd._connectedAndRegistered = false;

      try {
        if (frontEnd._powerCycleWorker != null) frontEnd._powerCycleWorker.quit();
        frontEnd._digitizer.disconnect(0);
      }
      catch (Exception e) {
        UserMsg.error(e);
      }

      if (frontEnd.isDebugMask(1)) {
        UserMsg.debug(frontEnd._digitizerId + ":" + Misc.EOL +
                      frontEnd._digitizer.getIOStats().toString());
      }

      frontEnd.setReadyForShutdown();

      if (frontEnd._survivability) {

        // A unit that had registered and then failed is taken off-line instead of restarting the
        // system, unless shutdown is already under way.
        if (resurrect) {
          // Are we already in the process of shutting down?
          if (SMARTSModule.isShutdownPending() || frontEnd.isQuit()) return;

          // Else declare death
          frontEnd.takeUnitOffline("Stopped responding", false);
          return;
        }

        UserMsg.info(getName() + ": Connection problem (" +
                     frontEnd.getConfig().getInt("PastFailedLives", 0) +
                     "), restarting the system...");

        // Gives the failure time to settle before the system-wide shutdown below.
        Misc.sleep(60000); // Make sure it goes down
      }

      // Restart the system
      SMARTSModuleFactory.shutdown();
    }
  }
}
