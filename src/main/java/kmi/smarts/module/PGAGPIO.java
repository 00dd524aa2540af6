package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SOHData;
import kmi.tools.DataConnection;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Generates GPIO commands for displaying PGA and relay/LED states.
 */
public class PGAGPIO extends SMARTSModule {
	
	/**
	 * Configuration keys whose integer value is the output number for each indicator (1–6 system
	 * GPIO, 7–14 relay). The same key prefixed with Invert is that indicator's inversion flag, and
	 * several of these strings also serve as Argv0 targets in broadcasts.
	 */
	static final String Alarm1GPIO		= "Alarm1GPIO";
	static final String Alarm2GPIO		= "Alarm2GPIO";
	static final String Alarm3GPIO		= "Alarm3GPIO";
	static final String Alarm4GPIO		= "Alarm4GPIO";
	static final String AudibleGPIO		= "AudibleGPIO";
	static final String TriggerGPIO		= "TriggerGPIO";
	static final String EventGPIO		= "EventGPIO";
	static final String HeartbeatGPIO	= "HeartbeatGPIO";
	static final String Always1GPIO		= "Always1GPIO";
	static final String Always2GPIO		= "Always2GPIO";
	static final String SOHGPIO			= "SOHGPIO";

	/**
	 * Row indexes into msgTimes and msgText, one per health check; SOH_OK is both the row count
	 * and the marker for the all-clear message.
	 */
	static final int SOH_TEMPERATURE	= 0;
	static final int SOH_HUMIDITY		= 1;
	static final int SOH_BATTERY		= 2;
	static final int SOH_VOLTAGE		= 3;
	static final int SOH_DATAFLOW		= 4;
	static final int SOH_CLKQUAL		= 5;
	static final int SOH_DRIFT			= 6;
	static final int SOH_STORAGE		= 7;
	static final int SOH_OK				= 8;

	/**
	 * Count of entries in _alarmState; index i holds alarm i+1.
	 */
	static final int ALARM_LEVELS		= 4;

	static final String On				= "On";
	static final String Off				= "Off";
	
	/**
	 * Output numbers 1..HIGHEST_GPIO are system GPIO lines; HIGHEST_GPIO+1..HIGHEST_RELAY map to
	 * relay mask bits 0..7, so output 7 is bit 0 and output 14 is bit 7.
	 */
	static final int LOWEST_GPIO	= 1;
	static final int HIGHEST_GPIO	= 6;
	static final int HIGHEST_RELAY	= 14;

	/**
	 * States of AlarmCycleThread's on/off loop.
	 */
	static final int CYCLE_PULSE_START	= 0;
	static final int CYCLE_PULSE_WAIT	= 1;
	static final int CYCLE_WAIT			= 2;

	/** Line end used in the HTTP replies. */
	private static final String newline = "\r\n";


	/**
	 * Copy of getName() taken in onCreate and used in log text written from worker threads.
	 */
	protected String	_moduleName = null;

	/**
	 * Number of channels in data set.
	 */
	private int					_nChannels = 0;
	/**
	 * Number of channels to use (0 if all).
	 */
	private int					_selectChannels = 0;
	/**
	 * Number of channels to use.
	 */
	private int					_activeChannels = 0;
	/**
	 * Channel names.
	 */
	private String[]			_digitizerNames;
	/**
	 * Channel numbers.
	 */
	private int[]				_channelNumbers;

	/**
	 * Per-slot channel ids and sample rates, rebuilt by each finishProcessing from the first chunk
	 * of each channel.
	 */
	private String[]			_channelID;
	private int[]				_sps;

	/** session files info. */
	private SessionData			_sessionData = null;
	/** True if arrays used for completion need to be sorted. */
	private boolean				_sortRequired = true;

	/** COM port device name. */
	private String	_comPort = null;
	/** COM port parameters (baud rate, etc.). */
	private String	_portParams = null;
	/** COM port baud rate. */
	private int		_baudRate = 9600;
	/** millisec spacing between I/O operations. */
	private int		_spacing = 0;
	
	/**
	 * Wall time of conditionalSleep's last pause.
	 */
	private long	_lastSleepTime = 0;
	
	/** Network board IP address. */
	private String	_ipAddress = null;
	/** Network board IP port. */
	private int		_ipPort = 2101;
	
	/** Name of relay board command set. */
	private String	_commandSet = "Standard";
	/** Internal copy of relay mask. */
	private int		_relayMask = 0;

	/**
	 * True between open() and close(); onArrival opens a new session whenever it is false.
	 */
	private boolean _opened = false;

	/**
	 * Percent-of-full-scale thresholds for alarms 2–4, compared with pgaPercentFS in
	 * finishProcessing.
	 */
	private double	_alarm2Level = 10.0;
	private double	_alarm3Level = 20.0;
	private double	_alarm4Level = 30.0;
	/**
	 * Number of 2-second IOWorker ticks between heartbeat toggles; onCreate sets it to
	 * HBInterval/2, so HBInterval reads as seconds.
	 */
	private int		_hbInterval	 = 4;
	/**
	 * Lowest alarm number (1-based) that sounds the audible output; AudibleWorker compares it with
	 * i+1.
	 */
	private int		_audibleLevel = 1;
	/** TRUE if Audible relay should be pulsed, not constantly on. */
	private boolean	_pulsed = true;
	/** Number of seconds we've been snoozing if _pulsed. */
	private int		_snoozeCount = 0;

	/** Directory to save the MSG file in. */
	private String	_msgDir = "";
	/** Filename extension (default 'txt'). */
	private String	_extension = "txt";
	/** If non-zero, only this many files are kept in the MSG directory. */
	private int		_filesToKeep = 0;
	/** Template file. */
	private String	_messageTemplate = null;


	/** Upper bound in ms of allowable data flow problem. */
	int		_sohLimitDataFlow		= 120 * 1000;
	/** SOH: Min. allowable timing quality. */
	int		_sohLimitTimeQuality	= 75;
	/** SOH: Max. allowable timing drift. */
	int		_sohLimitDrift			= -1;
	/** SOH: Max. allowable storage use in percent. */
	int		_sohLimitStorage		= 95;
	/** SOH: Min. allowable voltage in V. */
	double	_sohLimitVoltage		= 12.0;
	/** SOH: Min. allowable battery voltage in V. */
	double	_sohLimitBattery		= 12.0;

	/**
	 * Lock guarding _relayMask; setGPIOState notifies on it so RelayWorker's timed wait ends early
	 * after a change.
	 */
	private Object	_sync = new Object();

	/** keeps track of whether I am a Rock (or TSA) vs a Rock SR or a Rock Plus. */	
	private boolean	_iAmARockOrTSA = false;
	/** keeps track of whether I am a Rock 2/X600M/X602M vs a Rock 1/X600 etc. */	
	private boolean	_iAmARock2 = false;
	/** keeps track of whether I am an ETNA 2 vs an ETNA 1. */	
	private boolean	_iAmAnEtna2 = false;
	/** keeps track of whether I am an Arm based system. */	
	private boolean	_iAmAPebble = false;

	/** Number of digitizers. */
	private int	 _digCount = 0;
	/** Current state of warning relays. */
	private boolean[] _alarmState = { false, false, false, false, };
	/** Current state of soh relay. */
	private boolean	_sohRelayState = false;
	/** Current state of SOH warning. */
	private boolean	_sohCondition = false;
	/** Event rev/stop relay. */
	private boolean	_eventState = false;
	/** Event trigger relay. */
	private boolean	_triggerState = false;

	/**
	 * Five slots each: index 0–3 for alarms 1–4 and index 4 for SOH. processCycleTime fills the
	 * pulse and cycle seconds, which alarmState and sohState use only when no hold duration is
	 * set.
	 */
	private AlarmCycleThread[]		_alarmCycleThreads;
	private int[]					_relayCyclePulse;
	private int[]					_relayCycleTime;

	/**
	 * _alarmDuration holds the seconds an alarm stays on; _alarmLoop is the live countdown run by
	 * AlarmDurationThread, set back to the full duration when the alarm is raised again.
	 */
	private AlarmDurationThread[]	_alarmDurationThreads;
	private int[]					_alarmDuration;
	private int[]					_alarmLoop;

	/**
	 * Indexed by check (SOH_* row) and digitizer (column). msgTimes holds the time before which
	 * the same fault message is not re-sent, or -1 when clear; msgText holds the last fault text,
	 * which finishProcessing lists in the message file.
	 */
	private long[][]				msgTimes;
	private String[][]				msgText;

	/**
	 * Unit codes for the PGA; onInit sets UnitType and UnitPrecision from PGAUnits.
	 */
	static final int UNITS_BITS			= 0;
	static final int UNITS_VOLTS		= 1;
	static final int UNITS_G			= 2;
	static final int UNITS_CM			= 3;
	static final int UNITS_GAL			= 4;

	/**
	 * Pulse pattern of AudibleWorker: the counter wraps at SNOOZE_MAX seconds and sounds only
	 * during the first SNOOZE_ALERT of them.
	 */
	static final int SNOOZE_MAX			= 60;
	static final int SNOOZE_ALERT		= 9;

	private int UnitType		= UNITS_G;
	private int UnitPrecision	= 6;

	/** Keeps track of HTTP server reqests. */
	private RxWorker _rxWorker = null;
	/**
	 * Web page state. RxWorker rewrites _localHost and _localHostWithPort for each request to the
	 * local address facing the requesting host; TxWorker and getHomePage read them.
	 */
	private int		_tcpPort = 0;
	private int		_refresh = 5;
	private String	_localHost = null;
	private String	_localHostWithPort = null;
	private String	_hostname = null;
	private String	_xhostname = null;
	private String	_outsideAddress = null;
	private ServerSocket	_serverSocket = null;
	
	/**
	 * Display time zone name and its offset in ms, read once in onCreate; formatTimeString uses
	 * them when the name is set.
	 */
	private String	_utcTZ = null;
	private long	_utcOffset = 0;

	/**
	 * Watchdog relay number, watchdog timer and the state string written to that relay by the HTTP
	 * command set; InvertWDRelay (default true) selects "1".
	 */
	private int		_wdRelay = 10;
	private int		_wdTimer = 120;
	private String	_wdState = "1";

	/**
	 * Name/value pairs parsed from the last state.json reply; each caller of sendX600MCommand
	 * first replaces it with an empty table.
	 */
	private Hashtable	_x600MStates = new Hashtable();

	private String	_backgroundImage		= "background_stripe.gif";
	private String	_tableTitleFontColor	= "#FFFFFF";
	private String	_tableTitleBarColor		= "#000000";
	private String	_tableBackgroundColor	= "#F0F0F0";
	private String	_tableFontColor			= "#000000";
	private String	_pageBackgroundColor	= "#E0E0E0";
	private String	_pageFontColor			= "#000000";
	private String	_alertFontColor			= "#E00000";
	
	/**
	 * Width-to-height ratio of the alarm panel image.
	 */
	private int	AP_RATIO = 3;

	private String	_stylingDetails = "link=\"#0011CC\" alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\"";
	private String	_tableStyling = "font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;";
	
	private String	_alarmPanelFile = "alarmpanel.png";

	/**
	 * Relay mask and PGA text of the last image drawn, so makeAlarmPanelFile can skip redrawing
	 * when both are unchanged. -1 never equals a real mask, so the first call always draws.
	 */
	private int	_savedAPRelayMask = -1;
	private String	_savedPGAString = "XXX";

	private int		_apWidth = 600;

	/**
	 * LED colors and titles for the eight relay positions, indexed by relay bit and filled on the
	 * first panel draw.
	 */
	private int[]	_alarmLEDColor = new int[8];
	private String	_alarmTitles[] = null;

	/**
	 * Path of the latest .txt file announced by NEWFILE that contains a UnitID: line; the panel
	 * shows it and TxWorker serves it as the summary file.
	 */
	private String	_lastSummaryFile = null;


	/**
	 * Beep server. Each client in _beepClientList gets a BeepTxWorker, and AudibleWorker locks the
	 * list while it sets their beep flags.
	 */
	private int				_beepPort = 0;
	protected Vector		_beepClientList = null;
	private TCPServiceProvider	_serviceProvider = null;
	private TCPServer			_beepTcpServer = null;

	/** True once onInit has run. */
	private boolean			_creationsComplete = false;

	
	/**
	 * Runs an external command and returns its exit code, or 1 when the command could not be run.
	 * The method is synchronized so that GPIO commands do not interleave; any nonzero code is
	 * logged together with the command.
	 */
	private synchronized int callGPIOUtil(String cmd) {
		int rc;
		try {
			rc = SystemCall.run(cmd, true);
		} catch (Exception e) {
			rc = 1;
			UserMsg.error(e);
		}
		
		if (rc != 0) {
			UserMsg.error(getName() + " Failed GPIO cmd: " + cmd);
		}
		return rc;
	}
	
	/**
	 * Turn the relay GPIO bits on or off.
	 * On and Off are with reference to the near (device) end of the opto.
	 * The last parameter is used to change this so that, for instance, the
	 * Audible bit can be turned "On" to turn off the noise.
	 */
	private void setGPIOState(int bit, String newState, boolean flipState) {
		// Output numbers below 1 mark an indicator that is not wired, so nothing happens.
		if (bit < 1) return;
		
		
		// Only On or Off (in any case) are accepted; any other state is ignored.
		int val;
		if (newState.equalsIgnoreCase(On)) val = 1;
		else if (newState.equalsIgnoreCase(Off)) val = 0;
		else return;
		
		// Inversion swaps the value after parsing, so Off with flipState set writes 1.
		if (flipState) {
			val = val == 1 ? 0 : 1;
		}
		


		// If the bit is 6 or less, it is a GPIO line of the system itself
		if (bit <= HIGHEST_GPIO) {


			// The hardware type is queried again on every call instead of reusing the values from
			// onInit.
			_iAmARock2 = SMARTSUtil.iAmARock2();
			_iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
			_iAmAPebble = SMARTSUtil.iAmAPebble();

			if (_iAmARock2) {
				// Instead of using the owgpio utility, broadcast a CommPower command.
				if (bit >= 1 && bit <= 3) {
					Parameters par = new Parameters();
					par.setValue("Argc", "3");
					par.setValue("Argv0", "CommPower");
					par.setValue("Argv1", "" + bit);
					par.setValue("Argv2", "" + val);
					broadcast(par);
				}
			} else if (_iAmAnEtna2) {
				if (bit >= 1 && bit <= 2) {
					Parameters par = new Parameters();
					par.setValue("Argc", "3");
					par.setValue("Argv0", "RelayState");
					par.setValue("Argv1", "" + bit);
					par.setValue("Argv2", "" + val);
					broadcast(par);
				}
			} else {
				callGPIOUtil("owgpio W " + bit + " " + val);
			}
		}
		
		
		// If the bit is larger than 6, write it to the relay.
		if (bit > HIGHEST_GPIO && bit <= HIGHEST_RELAY) {
			// Output 9 gives mask 1 << (9-6-1) = 4, relay bit 2. The board is not written here:
			// RelayWorker compares _relayMask with the board's state and writes the difference.
			int mask = 1 << (bit - HIGHEST_GPIO - 1);	// offset of 7 if GPIO > 6
			synchronized(_sync) {
				if (val == 0) {
					_relayMask &= ~mask;
				} else {
					_relayMask |= mask;
				}
				_sync.notify();
			}
		}

	}
	
	/**
	 * Sets an indicator to its start state using its configured output and its Invert<name> flag.
	 */
	private void initGPIO(String name, String state) {
		int bit = Misc.atoi(getConfig().getValue(name));
		setGPIOState(bit, state, getConfig().getBoolean("Invert" + name, false));
	}
	
	/**
	 * Applies state to the named indicator when tar equals its name, ignoring case. The return
	 * value tells onBroadcast whether it matched, so onBroadcast can stop at the first hit.
	 */
	private boolean checkAndSet(String tar, String state, String name) {
		if (!tar.equalsIgnoreCase(name)) return false;
		
		if (isDebugMask(64))
			UserMsg.debug(getModuleName() + ": " + name + " set " + state);
		
		setGPIOState(Misc.atoi(getConfig().getValue(name)), state, getConfig().getBoolean("Invert" + name, false));
		return true;
	}
	
	/**
	 * Parses a cycle setting "pulse:cycle" in seconds: "2:10" gives 2 s on, 10 s off and no hold
	 * duration. Any other form is read as a single hold duration, so "30" holds for 30 s. In the
	 * two-part form, either part at or below 0 disables both parts.
	 */
	protected void processCycleTime(int index, String name) {
		_relayCyclePulse[index] = 0;
		_relayCycleTime[index] = 0;
		
		_alarmDuration[index] = 0;
		_alarmLoop[index] = 0;
		StringTokenizer st = new StringTokenizer(getConfig().getValue(name, ""), ":");
		if (st.countTokens() == 2) {
			_relayCyclePulse[index] = Misc.atoi(st.nextToken());
			_relayCycleTime[index] = Misc.atoi(st.nextToken());
			if (_relayCyclePulse[index] <= 0 || _relayCycleTime[index] <= 0) {
				_relayCyclePulse[index] = 0;
				_relayCycleTime[index] = 0;
			} else {
				_alarmDuration[index] = 0;
			}
		} else _alarmDuration[index] = getConfig().getInt(name, 0);
	}
	
	/**
	 * 
	 * @see kmi.smarts.lib.SMARTSModule#onCreate()
	 */
	protected void onCreate() throws SMARTSException {

		// PortName or Host decides whether RelayWorker talks over a serial port or a socket;
		// RelayWorker does nothing when neither is set.
		_comPort = getConfig().getValue("PortName");
		_baudRate = getConfig().getInt("BaudRate", 9600);
		_spacing = getConfig().getInt("Spacing", 20);
		_portParams = getConfig().getValue("PortParams", "8N1N");

		_ipAddress = getConfig().getValue("Host");
		_ipPort = getConfig().getInt("Port", 2101);

		_commandSet = getConfig().getValue("CommandSet", "Standard");

		_alarm2Level = getConfig().getDouble("Alarm2Trigger", 10.0);
		_alarm3Level = getConfig().getDouble("Alarm3Trigger", 20.0);
		_alarm4Level = getConfig().getDouble("Alarm4Trigger", 30.0);


		DecimalFormat fsFormat = new DecimalFormat();
		fsFormat.setMinimumFractionDigits(1);
		fsFormat.setMaximumFractionDigits(1);
		// The thresholds are published with one decimal, such as 10.0, so other modules can show
		// them.
		RuntimeParams.setParam(getName() + ".LEVEL2", fsFormat.format(_alarm2Level));
		RuntimeParams.setParam(getName() + ".LEVEL3", fsFormat.format(_alarm3Level));
		RuntimeParams.setParam(getName() + ".LEVEL4", fsFormat.format(_alarm4Level));

		_audibleLevel = getConfig().getInt("Audible", 1);
		_pulsed = getConfig().getBoolean("Pulsed", true);

		_extension = getConfig().getValue("FileExtension", "txt");
		_filesToKeep = getConfig().getInt("FilesToKeep", 0);
		_messageTemplate = getConfig().getValue("Message");
		// The message directory is created if it is missing, and it always ends with the separator
		// so file names can be appended directly.
		_msgDir = FileUtil.fixPath(getConfig().getValue("MSGDir", Misc.FILESEP + "data" + Misc.FILESEP + "msg" + Misc.FILESEP));
		_msgDir = FileUtil.fixPath(_msgDir);
		if (!_msgDir.endsWith(Misc.FILESEP)) _msgDir = _msgDir + Misc.FILESEP;
		File aDir = new File(_msgDir);
		if (!aDir.isDirectory()) aDir.mkdirs();

		// Five slots: four alarms plus SOH at index 4.
		_alarmCycleThreads = new AlarmCycleThread[HIGHEST_GPIO - 1];
		_relayCyclePulse = new int[HIGHEST_GPIO - 1];
		_relayCycleTime = new int[HIGHEST_GPIO - 1];

		_alarmDurationThreads = new AlarmDurationThread[HIGHEST_GPIO - 1];
		_alarmDuration = new int[HIGHEST_GPIO - 1];
		_alarmLoop = new int[HIGHEST_GPIO - 1];

		for (int i = 0; i < HIGHEST_GPIO - 1; i++) {
			_alarmDuration[i] = 0;
			_alarmLoop[i] = 0;
		}

		processCycleTime(0, "Alarm1Cycle");
		processCycleTime(1, "Alarm2Cycle");
		processCycleTime(2, "Alarm3Cycle");
		processCycleTime(3, "Alarm4Cycle");
		processCycleTime(4, "SOHCycle");

		// Configured in seconds and stored in ms, so the default 120 becomes 120000.
		_sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
		_sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
		_sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
		_sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
		_sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
		_sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);

		// HBInterval is halved because IOWorker counts in 2-second sleeps; the default 8 gives 4
		// ticks, an 8 s toggle period.
		_hbInterval = getConfig().getInt("HBInterval", 8) / 2;

		_wdRelay = getConfig().getInt("WDRelay", 10);
		if (getConfig().getBoolean("InvertWDRelay", true)) {
			_wdState = "1";
		} else {
			_wdState = "0";
		}

		_relayMask = 0;

		_moduleName = getName();

		// The workers start now. IOWorker waits for onInit, while AudibleWorker and RelayWorker
		// run at once.
		new IOWorker(this).start();
		new AudibleWorker(this).start();
		new RelayWorker(this).start();

		// Station-level time zone values are read with $sta$ replaced by dig1.
		_utcTZ = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"));
		_utcOffset = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);
		
		_tcpPort = getConfig().getInt("WebPort", 0);
		_refresh = getConfig().getInt("WebRefresh", 5);
		_apWidth = getConfig().getInt("WebWidth", 600);
		_beepPort = getConfig().getInt("BeepPort", 0);
		// The web server is set up only when WebPort is positive. If the port cannot be bound,
		// creation fails with SMARTSException.
		if (_tcpPort > 0) {
			try {
				_localHost = Misc.getMyOutsideIPAddress(null);
				_outsideAddress = _localHost;
				_localHostWithPort = _localHost;

				_serverSocket = new ServerSocket(_tcpPort, 10);
				_localHostWithPort = _localHost + ":" + _tcpPort;
			} catch (Exception e) {
				throw new SMARTSException(e.getMessage());
			}

			// Deletes any alarm panel image already on disk, so the first request draws a fresh
			// one.
			File aFile = new File(_alarmPanelFile);
			if (aFile.exists()) aFile.delete();

			if (_rxWorker == null) {
				_rxWorker = new RxWorker(this, getName(), _tcpPort);
				_rxWorker.start();
			}

			// The beep server runs only together with the web server, on its own port.
			if (_beepPort != 0) {
				_serviceProvider = new ServiceStarter();
				_beepClientList = new Vector();
				_beepTcpServer = new TCPServer(_serviceProvider, _beepPort);
				new Thread(_beepTcpServer).start();
			}
		}

		setReadyForShutdown();
	}
	
	/**
	 * 
	 * @see kmi.smarts.lib.SMARTSModule#onInit()
	 */
	protected void onInit() {

		// How many digitizers does this system have?
		_digCount = 0;
		// Counts digitizers by probing dig1.Name, dig2.Name and so on up to the first missing
		// name, so a gap ends the count.
		while (true) {
			String digName;

			digName = RuntimeParams.getParams().getValue("dig" + (_digCount+1) + ".Name");

			if (digName == null) break;
			if (digName != null) _digCount++;
		}

		_iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();	
		_iAmARock2 = SMARTSUtil.iAmARock2();	
		_iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();	
		_iAmAPebble = SMARTSUtil.iAmAPebble();	

		_creationsComplete = true;

		// The fault tables are sized SOH_OK rows by digitizer count, and -1 marks that no message
		// is pending.
		msgTimes = new long[SOH_OK][_digCount];
		msgText = new String[SOH_OK][_digCount];
		for (int dig = 0; dig < _digCount; dig++) {
			for (int j = 0; j < SOH_OK; j++) {
				msgTimes[j][dig] = -1;
				msgText[j][dig] = null;
			}
		}

		// Each state is first forced to the opposite value so that the change guards in
		// alarmState, sohState, eventState and triggerState pass and an OFF broadcast actually
		// goes out.
		for (int i = 0; i < ALARM_LEVELS; i++) {
			_alarmState[i] = true;
			alarmState(i, false);
		}
		_sohRelayState = true;
		sohState(false);
		_eventState = true;
		eventState(false, 1);
		_triggerState = true;
		triggerState(false);

		RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm1State", "sta", "dig1"), "false");
		RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm2State", "sta", "dig1"), "false");
		RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm3State", "sta", "dig1"), "false");
		RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm4State", "sta", "dig1"), "false");

		// An unknown unit name keeps the defaults (g, 6 decimals) but is still published as UNITS.
		String unitName = getConfig().getValue("PGAUnits", "g");
		if (unitName.equalsIgnoreCase("g")) {
			UnitType = UNITS_G;
			UnitPrecision = 6;
		}
		if (unitName.equalsIgnoreCase("cm")) {
			UnitType = UNITS_CM;
			UnitPrecision = 3;
		}
		if (unitName.equalsIgnoreCase("gal")) {
			UnitType = UNITS_GAL;
			UnitPrecision = 3;
		}
		if (unitName.equalsIgnoreCase("Volts")) {
			UnitType = UNITS_VOLTS;
			UnitPrecision = 6;
		}

		RuntimeParams.setParam(getName() + ".UNITS", unitName);

		// The slots are sized to the live channel count. GetChanList fills the configured channels
		// and returns their count; a count of 0 makes onArrival claim free slots as channels
		// appear.
		_nChannels = getLiveChannels();
		_digitizerNames = new String[_nChannels];
		_channelNumbers = new int[_nChannels];
		_selectChannels = SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), _digitizerNames, _channelNumbers);
		if (_selectChannels > 0) _activeChannels = _selectChannels;
		
		_opened = false;

		// SOH monitoring always starts here, while the event monitor starts only when
		// _iAmARockOrTSA is false.
		new SOHWorker(this).start();

		if (!_iAmARockOrTSA) {
			new MonitorWorker(this).start();
		}
	}
	
	/**
	 * Starts a session: it finishes any open one, returns false if shutdown is pending, raises
	 * alarm 1 and creates fresh temp file names.
	 */
	private boolean open() {
		boolean rc = false;
		close();
		if (isShutdownPending()) return rc;
		if (isDebugMask(4))
			System.out.println("PGAGPIO: " + getName() + " Opening.");

		// Alarm 1 goes on as soon as session data arrives; alarms 2–4 wait for the peak computed
		// at close.
		alarmState(0, true);
		
		_sessionData = new SessionData();	// Create temp file names etc.
		_sessionData.init();
		_opened = true;
		return _opened;
	}
	
	/**
	 * _sessionData is detached before finishing. The finish holds the module lock, so onArrival
	 * waits until this session is done before it opens a new one.
	 */
	private synchronized void close() {
		// Does nothing when no session is open, so repeated end markers have no effect.
		if (_opened == false) return;
		if (_sessionData == null) return;
		
		SessionData tmp = _sessionData;
		_sessionData = null;	// could be read and written in possible multiple threads
		finishProcessing(tmp);			// this does the work (i.e. completing) and could take long.
		_opened = false;

		if (isDebugMask(4))
			System.out.println("PGAGPIO: " + getName() + " Closing.");
	}
	
	/**
	 * Closes the web page's listening socket, which ends a waiting accept and frees the port.
	 */
	protected void onQuit() {
		try {
			if (_serverSocket != null)
				_serverSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 
	 * @see kmi.smarts.lib.SMARTSModule#onArrival(java.lang.String, kmi.smarts.lib.SMARTSData)
	 */
	protected final void onArrival(String arriveName, final SMARTSData sd) {

		// The end-of-file marker closes the session on a separate thread, because close is
		// synchronized and finishing can take long; this call returns at once.
		if (SDManipulator.isEOFMarker(sd)) {
			// Finish the session in its own thread
			new Thread(new Runnable() {
				public void run() {
					close();
				}
			}).start();
			return;
		}

		if (isEnabled() == false) return; // disabled turns off processing

		synchronized (this) {
	
			// A session opens lazily on the first data after a close.
			if (!_opened) if (open() == false) return;
	
			// Trigger info is kept for finishProcessing and is not written to any channel file.
			if (SDManipulator.isSysTriggerInfo(sd)) {
				_sessionData.trigInfo = sd.getParams();
				return;
			}

			String digName = sd.getDigitizerId();
			int chNumber = sd.getChNumber();
	
			if (isDebugMask(1))
				System.out.println(getName() + ": " + "Data arrival from " + digName + ", ch" + chNumber);

			// Finds this channel's slot. A match ends the search; so does the first empty slot
			// (channel number 0), which is claimed only when no channel list was configured. Data
			// for channels without a slot is dropped. For example, with slots A/1 and A/2 filled,
			// data for A/3 takes slot 2 and sets _activeChannels to 3.
			int insert = -1;
			for (int i = 0; i < _nChannels; i++) {
				if (_digitizerNames[i] != null && digName.equals(_digitizerNames[i]) &&
					chNumber == _channelNumbers[i]) {
					insert = i;
					break;
				}
				if (_channelNumbers[i] != 0) continue;
				if (_selectChannels == 0) {
					_digitizerNames[i] = digName;
					_channelNumbers[i] = chNumber;
					_activeChannels = i + 1;
					insert = i;
				}
				break;
			}
			if (insert < 0) return;
	
			// Chunk start times bound the session; the first chunk sets both bounds because init
			// starts them at Long.MAX and Long.MIN.
			final long st = sd.getStartTime();

			if (st < _sessionData.earliestTime) {
				_sessionData.earliestTime = st;
			}
			if (st > _sessionData.latestTime) {
				_sessionData.latestTime = st;
			}

			// Each chunk is serialized to its slot's temp file and counted, so finishProcessing
			// knows how many objects to read back.
			try {
				// If we haven't allocated the file for this channel, do it now.
				if (_sessionData.outStream[insert] == null) {
					try {
						_sessionData.outFile[insert] = new FileOutputStream(_sessionData.tempFileName[insert]);
						_sessionData.outStream[insert] = new ObjectOutputStream(new BufferedOutputStream(_sessionData.outFile[insert]));
					} catch (FileNotFoundException e) {
						UserMsg.error(getName() + ": " + e.toString());
						return;
					}
					_sessionData.outSMARTSData[insert] = 0;
				}

				// Write the SMARTSData object to the file
				_sessionData.outStream[insert].writeObject(sd);
				_sessionData.outSMARTSData[insert]++;

			} catch (IOException e) {}
		}
	}

	protected String getModuleName() { return _moduleName; }

	/**
	 * 
	 * @see kmi.smarts.lib.SMARTSModule#onBroadcast(kmi.tools.Parameters)
	 */
	protected void onBroadcast(Parameters pars) {
		// Commands are ignored while the module is disabled.
		if (isEnabled() == false) return;

		String tar = pars.getValue("Argv0", "");
		String arg = pars.getValue("Argv1", "");

		// NOTIFY EVENTSTART turns on both event and trigger, and EVENTEND clears only the trigger;
		// the event output is also driven by MonitorWorker.
		if (tar.equalsIgnoreCase("NOTIFY")) {
			String s = pars.getValue("Argv1", "");
			if (s.equalsIgnoreCase("EVENTSTART")) {
				eventState(true, 0);
				triggerState(true);
			} else if (s.equalsIgnoreCase("EVENTEND")) {
				triggerState(false);
			} else if (s.equalsIgnoreCase("ALARM")) {
				String alarmstate = pars.getValue("Argv2", "OFF");
				// ALARM OFF stops every duration and cycle thread, clears all four alarms and
				// their runtime flags, clears SOH only when no SOH fault is active, and resets the
				// countdowns.
				if (alarmstate.equalsIgnoreCase("OFF")) {
					for (int i = 0; i < HIGHEST_GPIO - 1; i++) {
						if (_alarmCycleThreads[i] != null) {
							_alarmCycleThreads[i].interrupt();
							_alarmCycleThreads[i] = null;
						}
						if (_alarmDurationThreads[i] != null) {
							_alarmDurationThreads[i].interrupt();
							_alarmDurationThreads[i] = null;
						}
					}
					RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm1State", "sta", "dig1"), "false");
					alarmState(0, false);
					RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm2State", "sta", "dig1"), "false");
					alarmState(1, false);
					RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm3State", "sta", "dig1"), "false");
					alarmState(2, false);
					RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarm4State", "sta", "dig1"), "false");
					alarmState(3, false);
					if (_sohCondition == false) {
						RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalSOHState", "sta", "dig1"), "false");
						sohState(false);
					}
					for (int i = 0; i < HIGHEST_GPIO - 1; i++) _alarmLoop[i] = 0;
				}
			}

		} else if (tar.equalsIgnoreCase("NEWFILE")) {
			// A NEWFILE naming a .txt file is read line by line, and it becomes the summary file
			// only if one of its lines starts with UnitID:. A file that cannot be read is ignored.
			String fname = pars.getValue("Argv1", "");
			if (fname.endsWith(".txt")) {
				boolean isOK = false;
				try {
					BufferedReader br = new BufferedReader(new FileReader(fname));
					String str;
    
					while ((str = br.readLine()) != null) {	// look for the summary file's UnitID line
						if (str.startsWith("UnitID:")) {
							isOK = true;
							break;
						}
					}
					br.close();
					if (isOK) _lastSummaryFile = fname;
					
				} catch (IOException e) {
				}
			}
			return;
		}

		// The remaining commands take the form <indicator name> On|Off, and the first matching
		// name wins.
		if (!arg.equalsIgnoreCase(On) && !arg.equalsIgnoreCase(Off)) return;

		if (checkAndSet(tar, arg, Alarm1GPIO)) return;
		if (checkAndSet(tar, arg, Alarm2GPIO)) return;
		if (checkAndSet(tar, arg, Alarm3GPIO)) return;
		if (checkAndSet(tar, arg, Alarm4GPIO)) return;
		if (checkAndSet(tar, arg, AudibleGPIO)) return;
		if (checkAndSet(tar, arg, SOHGPIO)) return;

		// Also triggered manually from below
		if (checkAndSet(tar, arg, TriggerGPIO)) return;
		if (checkAndSet(tar, arg, EventGPIO)) return;
	}
	
	/**
	 * Module category.
	 */
	public String getCategory() {
		return "Custom";
	}
	
	/**
	 * Computes the PGA of a finished session, sets the alarms and writes the MSG file.
	 */
	protected void finishProcessing(final SessionData sessionData) {

		// Defaults used when a channel has no calibration parameters: full-scale ADC counts,
		// sensitivity and full-scale value.
		int desiredFullScaleADCCounts = 8388608;
		double desiredSensitivity = 1.25;
		double desiredFullScale = 2.5;
		
		double[] sensitivity = null;
		double[] fullScale = null;
		boolean sessionDataOK = false;

		// The per-slot arrays are rebuilt for each session, sized to all slots although only
		// _activeChannels are used.
		String uniqIds[] = new String[_nChannels];
		
		_channelID = new String[_nChannels];
		Parameters pp = RuntimeParams.getParams();

		sessionData.channelDataIsThere = new boolean[_nChannels];
		int npts = 0;
		double[] dp = null;
		sensitivity = new double[_nChannels];
		fullScale = new double[_nChannels];
		_sps = new int[_nChannels];
		
		// If necessary, sort chunk files by digitizer name and ch number.
		// This is a simple bubble sort as we expect a small number of out-of-order files (if any).
		boolean needsSort = _sortRequired;
		// Bubble sort: each pass finds the first neighbouring pair out of order by name and then
		// by channel number, swaps every parallel array for it and starts again. It runs only
		// while _sortRequired holds, and that flag is cleared during the first session's sort.
		while (needsSort) {
			needsSort = false;

			for (int i = 0; i < _activeChannels-1; i++) {
				if (_digitizerNames[i].compareTo(_digitizerNames[i+1]) > 0) needsSort = true;
				if (_digitizerNames[i].equals(_digitizerNames[i+1]))
					if (_channelNumbers[i] > _channelNumbers[i+1]) needsSort = true;
				
				if (needsSort) {
					String tfn = sessionData.tempFileName[i+1];
					FileOutputStream ofi = sessionData.outFile[i+1];
					ObjectOutputStream ost = sessionData.outStream[i+1];
					FileInputStream ifi = sessionData.inFile[i+1];
					ObjectInputStream ist = sessionData.inStream[i+1];
					int osd = sessionData.outSMARTSData[i+1];
					String dn = _digitizerNames[i+1];
					int cn = _channelNumbers[i+1];
    
					sessionData.tempFileName[i+1] = sessionData.tempFileName[i];
					sessionData.outFile[i+1] = sessionData.outFile[i];
					sessionData.outStream[i+1] = sessionData.outStream[i];
					sessionData.inFile[i+1] = sessionData.inFile[i];
					sessionData.inStream[i+1] = sessionData.inStream[i];
					sessionData.outSMARTSData[i+1] = sessionData.outSMARTSData[i];
					_digitizerNames[i+1] = _digitizerNames[i];
					_channelNumbers[i+1] = _channelNumbers[i];

					sessionData.tempFileName[i] = tfn;
					sessionData.outFile[i] = ofi;
					sessionData.outStream[i] = ost;
					sessionData.inFile[i] = ifi;
					sessionData.inStream[i] = ist;
					sessionData.outSMARTSData[i] = osd;
					_digitizerNames[i] = dn;
					_channelNumbers[i] = cn;

					break;
				}
			}
			_sortRequired = false;
		}

		// First pass per channel: closes the write side, reopens the file for reading and reads
		// the first chunk for the unique id, channel id and sample rate.
		for (int ci = 0; ci < _activeChannels; ci++) {
			sessionData.channelDataIsThere[ci] = false;
			if (sessionData.outStream[ci] != null) {
		
				// First close the output file and reopen them for input.
				try {
    
				// Flush and close this channel
				sessionData.outStream[ci].flush();
				sessionData.outFile[ci].close();
				sessionData.outStream[ci] = null;
				sessionData.outFile[ci] = null;
	
				// Reopen it for reading
				sessionData.inFile[ci] = new FileInputStream(sessionData.tempFileName[ci]);
				sessionData.inStream[ci] = new ObjectInputStream(new BufferedInputStream(sessionData.inFile[ci]));
    
				} catch (IOException e) {
					// An I/O failure here stops the pass with sessionDataOK false, which skips all
					// PGA work.
					sessionDataOK = false;
					break;
				}
			}

			// Read the first chunk for the channel info
			for (int chunk = 0; chunk < sessionData.outSMARTSData[ci]; chunk++) {
				sessionDataOK = true;
    
	    		// Read the SMARTSData object from the file
				SMARTSData sd;
				try {
					sd = (SMARTSData)sessionData.inStream[ci].readObject();
				} catch (ClassNotFoundException e) {
					sessionDataOK = false; break;
				} catch (IOException e) {
					sessionDataOK = false; break;
				}
    
				sessionData.channelDataIsThere[ci] = true;
    
				// Extract all the information we need from the first chunk
				if (chunk == 0) {
					uniqIds[ci] = sd.getUniqId();
					_channelID[ci] = SMARTSUtil.GetChID(sd.getDigitizerId(), sd.getChNumber(), ci);
					_sps[ci] = sd.getSPS();
					break;
				}
			}
		}

		if (sessionDataOK) {
			long eTime = sessionData.latestTime;
			long sTime = sessionData.earliestTime;
			// Duration in whole seconds, adding one second past the last chunk start (as EndTime
			// does) plus 500 ms for rounding. Starts at 0 and 9000 ms give (9000+1500)/1000 = 10.
			long dur = (eTime - sTime + 1500) / 1000;
			RuntimeParams.setParam(getName() + ".Duration", "" + dur);
			RuntimeParams.setParam(getName() + ".StartTime", new GMTCalendar(sTime).toString());
			RuntimeParams.setParam(getName() + ".EndTime", new GMTCalendar(eTime + 1000).toString());

			// The trigger time comes from the recorder named in Current.Recorder; a missing value
			// gives 0.
			String mrch = sessionData.trigInfo.getValue("Current.Recorder", "");
			long trigTime = sessionData.trigInfo.getLong(mrch + ".TriggerTime", 0);
			RuntimeParams.setParam(getName() + ".TrigTime", new GMTCalendar(trigTime).toString());

			// The current voter's contributors form a ~ list, so "a~b~c" becomes "a b c" with
			// ChannelsTriggered 3.
			String voterid = sessionData.trigInfo.getValue("Current.Voter", "");
			if (voterid.length() != 0) {
				String list = sessionData.trigInfo.getValue(voterid + ".Contributors", "");
				int chan = 0;
				String workStr = "";
				StringTokenizer st = new StringTokenizer(list, "~");
				while (st.hasMoreTokens()) {
					if (chan > 0) workStr += " ";
					workStr += st.nextToken();
					chan++;
				}

				RuntimeParams.setParam(getName() + ".ChannelsTriggered", "" + chan);
				RuntimeParams.setParam(getName() + ".ChannelList", workStr);
			}

			double pgaLevel = 0;
			double pgaPercentFS = 0;

			// PGA values use UnitPrecision decimals, and the percent of full scale uses one.
			DecimalFormat pgaFormat = new DecimalFormat();
			pgaFormat.setMinimumFractionDigits(UnitPrecision);
			pgaFormat.setMaximumFractionDigits(UnitPrecision);

			DecimalFormat fsFormat = new DecimalFormat();
			fsFormat.setMinimumFractionDigits(1);
			fsFormat.setMaximumFractionDigits(1);

			for (int ci = 0; ci < _activeChannels; ci++) {
				// Channels flagged as SOH in runtime parameters, and channels with no data, are
				// left out of the peak.
				boolean sohCheck = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", _digitizerNames[ci]), "ch", "" + _channelNumbers[ci]), false);
				if (sessionData.channelDataIsThere[ci] == false || sohCheck) continue;

				// The defaults give convert = 2.5 / 8388608 per count. At the first chunk they are
				// replaced from <uniqId>.FullScaleADCCounts, .Sensitivity and .FullScale.
				double full_scale_adc_cnts = desiredFullScaleADCCounts;
				sensitivity[ci] = desiredSensitivity;
				fullScale[ci] = desiredFullScale;
				double convert = fullScale[ci] / full_scale_adc_cnts;
				double scale = 1.0;

				// Reopen the chunk file for reading
				try {
					// Reopens the file from the start, because the first pass already consumed
					// chunk 0; an open failure stops the whole channel loop.
					if (sessionData.inFile[ci] != null) sessionData.inFile[ci].close();
					sessionData.inFile[ci] = new FileInputStream(sessionData.tempFileName[ci]);
					sessionData.inStream[ci] = new ObjectInputStream(new BufferedInputStream(sessionData.inFile[ci]));
				} catch (IOException e) {
					break;
				}
    
				// Read chunk file and process
				for (int chunk = 0; chunk < sessionData.outSMARTSData[ci]; chunk++) {
					sessionDataOK = true;
    
					// Read the SMARTSData object from the file
					SMARTSData sd;
					try {
						sd = (SMARTSData)sessionData.inStream[ci].readObject();
						// Each read may pause briefly so that a long session does not hold the CPU
						// continuously.
						conditionalSleep();
    
					} catch (ClassNotFoundException e) {
						sessionDataOK = false; break;
					} catch (IOException e) {
						sessionDataOK = false; break;
					}

					// Extract all the information we need from the first chunk
					if (chunk == 0) {
						if (!sohCheck) {
							full_scale_adc_cnts = pp.getDouble(uniqIds[ci] + ".FullScaleADCCounts", desiredFullScaleADCCounts);
							sensitivity[ci] = pp.getDouble(uniqIds[ci] + ".Sensitivity", desiredSensitivity);
							fullScale[ci] = pp.getDouble(uniqIds[ci] + ".FullScale", desiredFullScale);
							convert = fullScale[ci] / full_scale_adc_cnts;
						} else {
							// SOH channels are not calibrated.
							full_scale_adc_cnts = 1;
							sensitivity[ci] = 1;
							fullScale[ci] = 1;
							convert = 1;
						}
						// The sample buffer is sized as sample rate times chunk count, which
						// allows sps samples per chunk.
						dp = new double[sd.getSPS() * sessionData.outSMARTSData[ci]];
						npts = 0;
					}

					// scale turns the converted values into the output unit. Bits multiply back by
					// counts per full scale, g divides by sensitivity, and cm and gal also
					// multiply by 980.665 or 981.
					switch (UnitType) {
					case UNITS_BITS: scale = 1.0 / convert; break;
					case UNITS_VOLTS: scale = 1.0; break;
					case UNITS_G: scale = 1.0 / sensitivity[ci]; break;
					case UNITS_CM: scale = 1.0 / sensitivity[ci] * 980.665; break;
					case UNITS_GAL: scale = 1.0 / sensitivity[ci] * 981.0; break;
					}

					int data[] = sd.getSamples();
					int nPts = sd.getNSamples();
					// Samples are stored after convert only; scale is applied to the peaks alone.
					for (int i = 0; i < nPts; i++) dp[npts++] = data[i] * convert;
				}

				if (sessionDataOK) {
					DataSet ds = new DataSet(dp);
					// The mean is removed before the peaks are taken, so a constant offset does
					// not add to the peak.
					ds.removeMean();

					// Per-channel results are published under <module>.<uniqId>.*, and the RMS
					// values use the channel's own sensitivity and full scale.
					double peak = ds.absPeak() * scale;
					RuntimeParams.setParam(getName() + "." + uniqIds[ci] + ".AbsPeak", pgaFormat.format(peak));
					RuntimeParams.setParam(getName() + "." + uniqIds[ci] + ".MaxPeak", pgaFormat.format(ds.maxPeak() * scale));
					RuntimeParams.setParam(getName() + "." + uniqIds[ci] + ".MinPeak", pgaFormat.format(ds.minPeak() * scale));
					RuntimeParams.setParam(getName() + "." + uniqIds[ci] + ".RmsInG", pgaFormat.format(ds.rmsInG(sensitivity[ci])));
					RuntimeParams.setParam(getName() + "." + uniqIds[ci] + ".RmsIndB", "" + ds.rmsIndB(fullScale[ci]));

					// The channel with the largest scaled peak sets both the PGA and its percent
					// of full scale. A converted peak of 0.25 with sensitivity 1.25 and full scale
					// 2.5 gives 0.2 g and 0.25/2.5×100 = 10 %.
					if (peak > pgaLevel) {
						pgaLevel = peak;
						pgaPercentFS = (ds.absPeak() / fullScale[ci]) * 100.0;
					}
				}
			}	// end for

			// Save the PGA.
			RuntimeParams.setParam(getName() + ".PGA", pgaFormat.format(pgaLevel));
			RuntimeParams.setParam(getName() + ".PGAFS", fsFormat.format(pgaPercentFS));

			// Alarms 2–4 go on when the percent reaches their level, so 10 % with the defaults
			// 10/20/30 raises only alarm 2. Nothing here turns them off; ALARM OFF or a hold
			// duration does that.
			if (pgaPercentFS >= _alarm2Level) alarmState(1, true);
			if (pgaPercentFS >= _alarm3Level) alarmState(2, true);
			if (pgaPercentFS >= _alarm4Level) alarmState(3, true);

			// The message file is written only when a template file is configured and exists.
			if (_messageTemplate != null && _messageTemplate.length() > 0) {
				File f = new File(_messageTemplate);
				if (f.exists()) {

					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					cal.setTime(new Date(System.currentTimeMillis()));

					String networkID = pp.getValue("NetworkId", "KX");
					String smartsID = pp.getValue("SMARTSId", "KMI");

					int sn = pp.getInt("SerialNumber", 0);
					String snStr = "";
					if (sn != 0) snStr = "_" + sn;

					// The name is MSG_<NetworkId>_<SMARTSId>[_<serial>].<ext>. When FilesToKeep is
					// set, it gets a yyyyMMddHHmmss_ prefix in GMT, so each session keeps its own
					// file instead of overwriting a single one.
					String msgFileName = "MSG_" + networkID + "_" + smartsID + snStr + "." + _extension;
					if (_filesToKeep != 0) {
						String tmpStr;
						String tmpDate;
						String tmpTime;
						tmpStr = Misc.itoa(cal.get(Calendar.YEAR), 4);
						tmpStr += Misc.itoa(cal.get(Calendar.MONTH)+1, 2);
						tmpStr += Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
						tmpDate = tmpStr;
						tmpStr = Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2);
						tmpStr += Misc.itoa(cal.get(Calendar.MINUTE), 2);
						tmpStr += Misc.itoa(cal.get(Calendar.SECOND), 2);
						tmpTime = tmpStr;
						msgFileName = tmpDate + tmpTime + "_" + "MSG_" + networkID + "_" + smartsID + snStr + "." + _extension;
					}

					BufferedWriter bw = null;
					BufferedReader br = null;
					try {
						bw = new BufferedWriter(new FileWriter(_msgDir + msgFileName));
						// The first line is the GMT time as yyyyMMdd HHmmss, followed by an SOH
						// line and a blank line.
						bw.write("" + Misc.itoa(cal.get(Calendar.YEAR), 4)
								+ Misc.itoa(cal.get(Calendar.MONTH)+1, 2)
								+ Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2)
								+ " " + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2)
								+ Misc.itoa(cal.get(Calendar.MINUTE), 2)
								+ Misc.itoa(cal.get(Calendar.SECOND), 2));
						bw.write("\r\n");
			
						// The SOH line lists the pending fault texts for every digitizer and
						// check, joined by commas. It reads OK when there are none and UNUSED when
						// no SOH output is configured.
						if (Misc.atoi(getConfig().getValue(SOHGPIO)) > 0) {
							String soh = "";
				
							for (int dig = 0; dig < _digCount; dig++) {
								for (int j = 0; j < SOH_OK; j++) {
									if (msgTimes[j][dig] != -1) {
										if (soh.length() != 0) soh += ",";
										soh += msgText[j][dig];
									}
								}
							}
							if (soh.length() == 0) {
								bw.write("SOH: " + "OK");
							} else {
								bw.write("SOH: " + soh);
							}
						} else {
							bw.write("SOH: " + "UNUSED");
						}
						bw.write("\r\n");
						bw.write("\r\n");


						br = new BufferedReader(new FileReader(_messageTemplate));

						// Copy the template, replacing ^name^ tokens by their values
						String str;
						// Each ^name^ pair in a line is replaced by tokenLookup's value and the
						// line is scanned again, so "PGA: ^X.PGA^" with X.PGA = 0.2 gives "PGA:
						// 0.2". A lone ^ without a closing ^ ends the replacement for that line.
						while((str = br.readLine()) != null) {
							int items = 100;
							String it = "^";
							int i = 0;
							StringBuffer sb = new StringBuffer(str + items);
							while ((i = str.indexOf(it)) >= 0) {
								int j = str.indexOf(it, i + 1);
								if (j <= 0) break;
								String tar = str.substring(i + 1, j);
								sb.setLength(0);
								if (i > 0) sb.append(str.substring(0, i));
								sb.append(tokenLookup(tar, pp));
								if (j + 1 < str.length()) sb.append(str.substring(j + 1));
								str = sb.toString();
							}
							bw.write(str);
							bw.write("\r\n");
						}
						br.close();

						bw.close();
        
						// Other modules are told about the new file, with Argv2 set to soh.
						Parameters par = new Parameters();
						par.setValue("Argc", "3");
						par.setValue("Argv0", "NewFile");
						par.setValue("Argv1", _msgDir + msgFileName);
						par.setValue("Argv2", "soh");
						broadcast(par);

					} catch (IOException e) {
						UserMsg.error(_moduleName + ": Template " + e.toString());
					} finally {
						try { if (br != null) br.close(); } catch (IOException e) {}
						try { if (bw != null) bw.close(); } catch (IOException e) {}
					}
				}
			}		
		
			// Pruning: while more files than FilesToKeep remain, the oldest regular file is
			// deleted, and subdirectories are dropped from the count. With 12 files and
			// FilesToKeep 10, the two oldest are deleted.
			if (_filesToKeep != 0) {
				File aDir = new File(_msgDir);
				File[] files = aDir.listFiles();

				// remove oldest files
				for (int i = files.length; i > _filesToKeep; i--) {
					// Starts at the largest long so that any real modification time is older.
					long lastTime = 0x7fffffffffffffffl;
					int idx = -1;
					for (int j = 0; j < files.length; j++) {
						if (files[j] == null) continue;
						if (files[j].isFile()) {
							long lt = files[j].lastModified();
							if (lt < lastTime) {
								idx = j;
								lastTime = lt;
							}
						} else {
							files[j] = null;
							i--;
						}
					}
					if (idx < 0) break;
					files[idx].delete();
					files[idx] = null;
				}
			}
		}

		// Close and delete our output and input streams/files
		for (int ci = 0; ci < _nChannels; ci++){
			try{
				if (sessionData.outStream[ci] != null){
					sessionData.outStream[ci].flush();
					sessionData.outFile[ci].close();
					sessionData.outStream[ci] = null;
					sessionData.outFile[ci] = null;
				}
				if (sessionData.inStream[ci] != null){
					sessionData.inFile[ci].close();
					sessionData.inStream[ci] = null;
					sessionData.inFile[ci] = null;
				}
				sessionData.outSMARTSData[ci] = 0;
				new File(sessionData.tempFileName[ci]).delete();
			} catch (IOException e) {}
		}
		sessionData.trigInfo = null;
	}


	/**
	 * Resolves a template token from the runtime parameters first, then pp, then the module
	 * config, and otherwise returns N/A. A missing SerialNumber prints as 0000.
	 */
	private String tokenLookup(String tar, Parameters pp) {
		String rc = "";
		
		String pv = RuntimeParams.getParams().getValue(tar, "");
		if (pv.length() == 0) pv = pp.getValue(tar, "");
		if (pv.length() == 0) pv = getConfig().getValue(tar, "N/A");
		
		if (tar.equals("SerialNumber") && pv.equals("N/A")) {
			pv = "0000";
		}

		return pv;
	}

	/**
	 * Pauses 100 ms at most once per second of wall time, so tight read loops give up about a
	 * tenth of their time.
	 */
	protected void conditionalSleep() {
		long cts = System.currentTimeMillis();
		if (cts - _lastSleepTime > 1000L) {
			_lastSleepTime = cts;
			Misc.sleep(100L);
		}
		
	}
	
	/**
	 * Sends cmd as the query of GET /state.json over a new socket to Host:Port, reads one reply
	 * buffer of up to 4096 bytes and disconnects. It returns false only when connecting or the I/O
	 * fails.
	 */
	boolean sendX600MCommand(String cmd) {
		String format = "GET /state.json?" + cmd + " HTTP/1.1\r\n"
			+ "HOST: " + _ipAddress + "\r\n"
			+ "\r\n";
		
		int len = 0;
		byte[] readBuffer = new byte[4096];
		
		
		DataConnection c = null;
		try {
			c = new SimpleSocket(_ipAddress, _ipPort);
			c.connect();
			if (!c.isConnected()) {
				UserMsg.error(getName()+ " Could not connect");
				return false;
			}

			c.getOutputStream().write(format.getBytes());
			len = c.getInputStream().read(readBuffer);
			
		} catch (IOException e) {
			System.out.println("*1 " + e.toString());
			return false;
		} catch (Exception e) {
			System.out.println("*2 " + e.toString());
			return false;
		} finally {
			// The socket is disconnected on success and on failure alike.
			if (c != null) c.disconnect();
		}
		// The reply must contain exactly one {. The text after it is split on quotes, commas,
		// colons, spaces and } into name/value pairs, so {"relay1":1,"watchdog":120} stores
		// relay1=1 and watchdog=120.
		if (len > 0) {
			String jsonStr = new String(readBuffer, 0, len);
			StringTokenizer st = new StringTokenizer(jsonStr, "{");
			int cnt = st.countTokens();
			if (cnt == 2) {
				String dummy = st.nextToken();
				String x = st.nextToken();
				
				st = new StringTokenizer(x, "}\", :");
				while (st.countTokens() >= 2) {
					String nam = st.nextToken();
					String val = st.nextToken();
					_x600MStates.put(nam, val);
				}
			}

		}
		
		if (isDebugMask(64)) UserMsg.debug("Sent: " + format);
				
		return true;
	}




	/** Event trigger relay. */
	private void triggerState(boolean newState) {
		// Broadcasts only when the state changes, naming TriggerGPIO with ON or OFF.
		if (_triggerState == newState) return;
		_triggerState = newState;
		
		Parameters par = new Parameters();
		par.setValue("Argc", "2");
		par.setValue("Argv0", TriggerGPIO);
		if (newState == true) par.setValue("Argv1", "ON");
		else par.setValue("Argv1", "OFF");
		broadcast(par);
	}

	/** Event start or stop relay. */
	private void eventState(boolean newState, int origin) {
		// Same change guard as triggerState, for EventGPIO.
		if (_eventState == newState) return;
		_eventState = newState;
		
		Parameters par = new Parameters();
		par.setValue("Argc", "2");
		par.setValue("Argv0", EventGPIO);
		if (newState == true) par.setValue("Argv1", "ON");
		else par.setValue("Argv1", "OFF");
		broadcast(par);
	}

	/**
	 * Only an SOH fault counts here; AlarmDurationThread keeps the SOH output on while this is
	 * true.
	 */
	private boolean alarmsActive() {
		if (_sohCondition) return true;
		
		return false;
	}
	
	/** Sets the state of the SOH relay. */
	private void sohState(boolean newState) {
		// The first broadcast reports the new state for display (PGA SOHGPIO true/false); the
		// second carries the On/Off command for the output in the form onBroadcast handles.
		boolean st = newState;
		if (_sohRelayState == st) return;
		_sohRelayState = st;

		Parameters par = new Parameters();

		par.setValue("Argc", "3");
		par.setValue("Argv0", "PGA");
		par.setValue("Argv1", SOHGPIO);
		par.setValue("Argv2", "" + _sohRelayState);
		broadcast(par);

		par = new Parameters();
		par.setValue("Argc", "2");
		par.setValue("Argv0", SOHGPIO);
		if (newState == true) par.setValue("Argv1", "ON");
		else par.setValue("Argv1", "OFF");
		broadcast(par);

		// When raised, a configured duration starts a countdown thread or sets an existing one
		// back to the full duration; failing that, a pulse setting starts a cycle thread.
		if (newState) {
			if (_alarmDuration[4] > 0) {
				if (_alarmDurationThreads[4] == null) {
					_alarmDurationThreads[4] = new AlarmDurationThread(this, 4, SOHGPIO);
					_alarmDurationThreads[4].start();
				} else {
					_alarmLoop[4] = _alarmDuration[4];
				}
			} else if (_relayCyclePulse[4] > 0) {
				_alarmCycleThreads[4] = new AlarmCycleThread(this, 4, SOHGPIO);
				_alarmCycleThreads[4].start();
			}
		}
	}

	/** Sets the state of one of the alarm relays. */
	private void alarmState(int bit, boolean newState) {
		// Same sequence as sohState, for alarm index bit 0–3, which maps to
		// Alarm1GPIO..Alarm4GPIO.
		boolean st;
		st = newState;
		if (_alarmState[bit] == st) return;
		_alarmState[bit] = st;

		Parameters par = new Parameters();

		par.setValue("Argc", "3");
		par.setValue("Argv0", "PGA");
		par.setValue("Argv1", "Alarm" + (bit+1) + "GPIO");
		par.setValue("Argv2", "" + _alarmState[bit]);
		broadcast(par);

		par = new Parameters();
		par.setValue("Argc", "2");
		par.setValue("Argv0", "Alarm" + (bit+1) + "GPIO");
		if (newState == true) par.setValue("Argv1", "ON");
		else par.setValue("Argv1", "OFF");
		broadcast(par);

		if (newState) {
			if (_alarmDuration[bit] > 0) {
				if (_alarmDurationThreads[bit] == null) {
					_alarmDurationThreads[bit] = new AlarmDurationThread(this, bit, "Alarm" + (bit+1) + "GPIO");
					_alarmDurationThreads[bit].start();
				} else {
					_alarmLoop[bit] = _alarmDuration[bit];
				}
			} else if (_relayCyclePulse[bit] > 0) {
				_alarmCycleThreads[bit] = new AlarmCycleThread(this, bit, "Alarm" + (bit+1) + "GPIO");
				_alarmCycleThreads[bit].start();
			}
		}
	}

	/**
	 * Builds a page that shows title and, after delay seconds, loads refer through a meta refresh;
	 * it is used when no summary file is available.
	 */
	private synchronized String getHomePageRedirect(String title, String refer, int delay) {

		
		String hdr = "<!DOCTYPE html>";
		hdr += "<HTML>" + newline;
		hdr += "<HEAD>" + newline;
		hdr += "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" + newline;
		hdr += "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" + newline;
		hdr += "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">" + newline;
		hdr += "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">" + newline;
		hdr += "<META http-equiv=\"Refresh\" content=\"" + delay + "; URL=" + refer + "\">" + newline;
		hdr += "<TITLE>";

		httpBuffer rc = new httpBuffer(hdr);
		rc.append(title);
		rc.append("</TITLE>" + newline);
		rc.append("</HEAD>" + newline);
		rc.append("<BODY " + _stylingDetails + ">");
		rc.fontsize();

		rc.header();
		rc.append(title);
		rc.noheader();

		rc.append("<PRE>" + newline);

		rc.append("</PRE>" + newline);
		rc.append("</BODY>" + newline);
		rc.append("</HTML>" + newline);

		return rc.toString();
	}

	private synchronized String getHomePage(String link) {
		// Refresh period in ms for the script that reloads the panel image.
		int time = _refresh * 1000;	// e.g.: 2000 for every 2 secs or 5000 for every 5 secs 
		
		String hdr = "<!DOCTYPE html><HTML>"
				+ "<HEAD>"
				+ "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" + newline
				+ "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" + newline
				+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">" + newline
				+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">" + newline;
		
		// The script gives the image source a random query string each period, so browsers fetch
		// the panel again instead of using a cached copy.
		hdr += "<script type=\"text/javascript\">"
				+ "function refreshIt() {"
				+ "  if (!document.images)"
				+ " return;"
				+ "  document.images['myCam'].src ="
				+ " '" + _alarmPanelFile + "?'" 
				+ " + Math.random();"
				+ "  setTimeout('refreshIt()',"
				+ time
				+ ");"
				+ "}"
				+ "</script>";
		
		hdr += "<TITLE>";

		httpBuffer rc = new httpBuffer(hdr);
		rc.append("Alarm Panel");
		rc.append("</TITLE></HEAD>");
		rc.append("<BODY " + _stylingDetails + " onLoad=\"setTimeout('refreshIt()',"
				+ time + ")\">");
		rc.header();
		rc.append("Alarm Panel");
		rc.noheader();
		
		rc.hr();
		rc.center();
		// The image URL embeds the host:port that RxWorker chose for this client.
		rc.append("<IMG SRC=\"/" + _localHostWithPort + "/" + _alarmPanelFile + "\" name=\"myCam\" galleryimg=\"no\">");
		
		rc.br();
		
		if (_beepPort != 0) {
			rc.append("<APPLET CODE=\"kmi.smarts.guilib.BeeperApplet\" ARCHIVE=\"kmismartsguilib.jar,kmitools.jar\" WIDTH=\"150\" HEIGHT=\"20\">");
			rc.append("If you are seeing this message, your browser does not");
			rc.append(" ");
			rc.append("support Java. You can get Java at www.java.com.");
			rc.append("<PARAM NAME=\"HTTPHost\" VALUE=\"" + _localHost + "\">");
			rc.append("<PARAM NAME=\"Port\" VALUE=\"" + _beepPort + "\">");
			rc.append("</APPLET>");
			rc.br();
		}
		
		// The Summary File button submits to links?summaryfile=…, which TxWorker recognises by the
		// word summaryfile near the start of the request.
		rc.append("<FORM ACTION=\"links\">");
		rc.append("<INPUT TYPE=SUBMIT NAME=\"summaryfile\" VALUE=\"Summary File\"");
		rc.append(">");
		
		
		
		rc.noform();
		rc.nocenter();
		
		rc.append("</body>");	
		rc.append("</html>");
		
		// The panel image is redrawn under SOHData._fileSync, the lock TxWorker also holds while
		// it redraws and sends the image.
		synchronized(SOHData._fileSync) {
			makeAlarmPanelFile(_relayMask);
		}
		
		return rc.toString();
	}

	/**
	 * Formats a ms time as yyyy/MM/dd HH:mm:ss plus a zone label. The label is GMT unless a local
	 * zone was configured, in which case the zone's offset is added, so an offset of 3600000 shows
	 * one hour later.
	 */
	protected String formatTimeString(long tim) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		long offset = 0;
		String tz = "GMT";
		
		if (_utcTZ != null) {
			tz = _utcTZ;
			offset = _utcOffset; 
		}
		return sdf.format(new Date(tim + offset)) + " " + tz; 
	}
	
	/**
	 * Draws the alarm panel PNG for mask: a title and LED for each relay position and, while any
	 * alarm is on, the PGA and the summary file name.
	 */
	private void makeAlarmPanelFile(int mask) {
		
		
		String ppgaLevel = RuntimeParams.getParams().getValue(getName() + ".PGA", "XXX");
		// Skips the work when neither the relay mask nor the published PGA text has changed since
		// the last draw.
		if (mask == _savedAPRelayMask && _savedPGAString.equals(ppgaLevel)) return;

		KImage im = new KImage();

		int w = _apWidth;
		// The default width of 600 gives a 600×200 image.
		int h = w / AP_RATIO;
		im.setSize(w, h);
		im.fill(0,0,w,h,0);
		im.rectangle(0, 0, w, h, 0xFFFFFF);
		
		// Titles are set once, from the relay each indicator is wired to; indicators on system
		// GPIO lines get no position.
		if (_alarmTitles == null) {
			_alarmTitles = new String[8];
			checkAlarmName(Always1GPIO, "READY");
			checkAlarmName(Always2GPIO, "READY");
			checkAlarmName(SOHGPIO, "SOH");
			checkAlarmName(Alarm1GPIO, "ALARM 1");
			checkAlarmName(Alarm2GPIO, "ALARM 2");
			checkAlarmName(Alarm3GPIO, "ALARM 3");
			checkAlarmName(Alarm4GPIO, "ALARM 4");
			checkAlarmName(AudibleGPIO, "AUDIBLE");
			checkAlarmName(TriggerGPIO, "TRIGGER");
			checkAlarmName(EventGPIO, "EVENT");
			checkAlarmName(HeartbeatGPIO, "HEARTBEAT");

			for (int i = 0; i < _alarmLEDColor.length; i++) {
				_alarmLEDColor[i] = 0x808080;
			}
		}

		checkBitState(Always1GPIO);
		checkBitState(Always2GPIO);
		checkBitState(SOHGPIO);
		checkBitState(Alarm1GPIO);
		checkBitState(Alarm2GPIO);
		checkBitState(Alarm3GPIO);
		checkBitState(Alarm4GPIO);
		checkBitState(AudibleGPIO);
		checkBitState(TriggerGPIO);
		checkBitState(EventGPIO);
		checkBitState(HeartbeatGPIO);

		// Rows are fractions of the height: with h = 200, titles sit at y 40, LEDs at 80, the PGA
		// at 160 and the file name at 180.
		int y1 = h * 1 / 5;	// titles
		int y2 = h * 4 / 5;	// bottom row 1
		int y3 = h * 9 / 10;	// bottom row 2
		int y4 = h * 2 / 5;	// LED row
		
		// With w = 600, the LED radius is 18 and the text 12 px; the first LED is at x 36 and each
		// next one 75 px further.
		int cr = w / 32;		// size of circles or LEDs
		int fs = h / 16;		// text size

		double x = 0;
		x = cr * 2;
		double xs = w / 8.0;

		KFont font = new KFont(im, 0xFFFFFF, fs, 2);
		for (int i = 0; i < 8; i++) {
			if (_alarmTitles[i] != null) font.render((int)x, y1, _alarmTitles[i]);

			im.fillCircle((int)x, y4, cr, _alarmLEDColor[i]);
			im.circle((int)x, y4, cr, 0xFFFFFF);
			x += xs;
		}
		
		String cPGA = RuntimeParams.getParams().getValue(getName() + ".PGA");
		// The PGA line appears only while an alarm is on and a PGA value is published;
		// SessionData.init clears that value at each new session.
		if ((_alarmState[0] || _alarmState[1] || _alarmState[2] || _alarmState[3]) && cPGA != null) {

			String pUnit = RuntimeParams.getParams().getValue(getName() + ".UNITS").toUpperCase();
			String a = "PGA = " + cPGA + " (" + pUnit + ")";
			font = new KFont(im, 0xFFFFFF, fs * 2, 2);
			font.render(w / 2, y2, a);

			if (_lastSummaryFile != null) {
				String tempStr = _lastSummaryFile.toUpperCase();
				// Only the part after the last separator is shown, in upper case.
				int idx = _lastSummaryFile.lastIndexOf(Misc.FILESEP);
				if (idx > 0) tempStr = tempStr.substring(idx+1);
				font = new KFont(im, 0xFFFFFF, fs, 2);
				font.render(w / 2, y3, tempStr);
			}
		}
		
		PngEncoder png_encoder = 
			new PngEncoder(im, 0, 9);
      
        try {
			FileOutputStream out = new FileOutputStream(_alarmPanelFile);
			byte[] bs = png_encoder.pngEncode();
			if (bs == null) {
				System.out.println("Null image");
			} else out.write(bs);
			out.flush();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Remembers what was drawn so the next call can skip an unchanged panel.
		_savedAPRelayMask = mask;
		_savedPGAString = RuntimeParams.getParams().getValue(getName() + ".PGA", "XXX");
	}
	
	/**
	 * Colors an indicator's LED from _relayMask: green when an always-on or heartbeat relay is
	 * set, red for any other set relay, black when clear. Output 9 gives bit 2 and mask 4.
	 */
	private void checkBitState(String alarm) {
		int bit = Misc.atoi(getConfig().getValue(alarm)) - HIGHEST_GPIO - 1;
		if (bit < 0) return;
		
		boolean state = false;
		int mask = 1 << bit;
		if ((_relayMask & mask) != 0) state = true;

		if (state) {
			if (alarm.equals(Always1GPIO) || alarm.equals(Always2GPIO) || alarm.equals(HeartbeatGPIO)) {
				_alarmLEDColor[bit] = 0x00FF00;
			} else {
				_alarmLEDColor[bit] = 0xFF0000;					
			}
		} else {
			_alarmLEDColor[bit] = 0x000000;
		}
	}
	
	/**
	 * Places a title at the indicator's relay position; outputs 1–6 give a negative bit and are
	 * ignored.
	 */
	private void checkAlarmName(String alarm, String name) {
		int bit = Misc.atoi(getConfig().getValue(alarm)) - HIGHEST_GPIO - 1;
		if (bit < 0) return;
		
		_alarmTitles[bit] = name;
	}

	
	/**
	 * Sends a bare 304 status line; TxWorker closes the connection afterwards.
	 */
	private void txHTMLNotModified(DataConnection dc) {
		
		String hdr = "HTTP/1.1 304 Not Modified" + "\r\n";
		
		try {
			dc.getOutputStream().write(hdr.getBytes());
			dc.getOutputStream().flush();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Sends a 200 header with the file's length and modification time, then copies the file in
	 * blocks of at most 10000 bytes, reading one byte at a time.
	 */
	private void txHTMLBinaryFile(DataConnection dc, String fileName, long lastModified, String contentType) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String tstamp = simpledateformat.format(new Date(lastModified));
		String now = simpledateformat.format(new Date());
		
		PrintStream ps = new PrintStream(dc.getOutputStream());
		
		File f = new File(fileName);
		int len = (int)f.length();

		String headerBuffer = "HTTP/1.1 200 OK" + newline
		+ "Server: KMI ROCK HTTPConfig" + newline
		+ "Date: " + now + newline
		+ "Content-Length: " + len + newline
		+ "Last-Modified: " + tstamp + newline
		+ "Content-Type: " + contentType + newline
		;
		
		headerBuffer += newline;

		try {
			BufferedInputStream bf = new BufferedInputStream(new FileInputStream(f));
			ps.write(headerBuffer.getBytes());
			while (len > 0) {
				int l = len;
				if (l > 10000) l = 10000;
				byte[] binaryBuffer = new byte[l];
				int idx = 0;
				int b = -1;
				while (idx < l && (b = bf.read()) != -1) {
					binaryBuffer[idx++] = (byte) b;
				}
				ps.write(binaryBuffer);
				len -= l;
			}
			bf.close();
		} catch (IOException e) {
		}
	}

	private void txHTMLPage(DataConnection dc, String text) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Last-Modified is set one minute in the past and caching is disabled, so browsers always
		// fetch the page again.
		String tstamp = simpledateformat.format(new Date(System.currentTimeMillis() - 1000 * 60));	// - 1 minute
		String now = simpledateformat.format(new Date());

		byte binaryBuffer[] = text.getBytes();
		String hdr = "HTTP/1.1 200 OK" + newline
		+ "Server: KMI ROCK HTTPConfig" + newline
		+ "Allow: GET" + newline
		+ "Date: " + now + newline
		+ "Cache-Control: no-cache" + newline
		+ "Last-Modified: " + tstamp + newline
		+ "Content-Length: " + binaryBuffer.length + newline
		;
		hdr += "Content-Type: text/html" + newline + newline;

		try {
			dc.getOutputStream().write(hdr.getBytes());
			dc.getOutputStream().write(binaryBuffer);
			dc.getOutputStream().flush();
		} catch (IOException e) {
		}	
	}
	
	/**
	 * Accepts a path only if it has no ".." and every character is a letter, a digit or one of . _
	 * - $ \ /; any other character gives false.
	 */
	boolean securityCheckOK(String f) {
		if (f.indexOf("..") >= 0) return false;
		
		int l = f.length();
		for (int i = 0; i < l; i++) {
			char c = f.charAt(i);
			if (c == '.') continue;
			if (c == '_') continue;
			if (c == '-') continue;
			if (c == '$') continue;
			if (c == '\\') continue;
			if (c == '/') continue;
			if (c >= 'a' && c <= 'z') continue;
			if (c >= 'A' && c <= 'Z') continue;
			if (c >= '0' && c <= '9') continue;
			
			return false;
		}
		
		return true;
	}

	/**
	 * Replaces every occurrence of oldStr, searching again from the start after each one.
	 */
	String strReplace(String str, String oldStr, String newStr) {
		int i = 0;
		int l = oldStr.length();
		while (i >= 0) {
			i = str.indexOf(oldStr); 
			if (i >= 0) str = str.substring(0, i) + newStr + str.substring(i + l); 
		}
		return str;
	}

	// =================================================================================================
	
	protected static class BeepTxWorker extends Thread {
		/**
		 * A beep client connection. AudibleWorker sets _beep through beep(); run polls it every
		 * 500 ms and sends BEEP once on each change from off to on.
		 */
		private final PGAGPIO owner;

		private OutputStream _outStream = null;
		protected DataConnection _dataCon = null;
		protected boolean _beep = false;
		protected boolean _lastBeep = false;

		public BeepTxWorker(PGAGPIO _owner, String name, DataConnection dataCon) {
			super(name);
			owner = _owner;
			_dataCon = dataCon;
		}

		public DataConnection connection() {
			return _dataCon;
		}

		public void close() {
			if (_outStream != null) {
				try {
					_outStream.close();
					_outStream = null;
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Returns at once if the module is quitting or disabled. After that, the finally block
		 * removes the worker from the client list however the loop ends.
		 */
		public void run() {
			if (owner.isQuit() || owner.isEnabled() == false) return;


			try {
				_outStream = _dataCon.getOutputStream();

				UserMsg.log(getName() + " Connected: " + _dataCon.toString());

				while (!owner.isQuit() && _dataCon.isConnected()) {
					Misc.sleep(500);

					// Send a beep when the beep state turns on
					if (_beep == true && _lastBeep == false) {
						tx("BEEP\r\n");
					}
					_lastBeep = _beep;
				}
			}
			catch (Exception e) {
				if (!owner.isQuit() && _dataCon.isConnected()) {
					UserMsg.error(getName() + ": " + e.getMessage());
				}

			} finally {
				disconnect();
				UserMsg.log(getName() + " Disconnected.");
			}
		}

		public void beep(boolean on) {
			_beep = on;
		}
		
		/**
		 * Closes the stream, interrupts this thread, drops the connection and removes the worker
		 * from owner._beepClientList.
		 */
		public void disconnect() {
			close();
			interrupt();
			if (_dataCon != null) _dataCon.disconnect();
			owner._beepClientList.remove(this);
		}

		public void tx(String msg) {
			tx(msg.getBytes());
		}

		/**
		 * A write failure disconnects the client.
		 */
		public void tx(byte[] message) {
			if (owner.isQuit() || _dataCon.isConnected() == false) return;

			try {
				_outStream.write(message);
				_outStream.flush();
				
			} catch (IOException e) {
				if (owner.isDebugMask(1)) {
					UserMsg.error(getName() + ": " + e.getMessage());
				}
				disconnect();
			}
		}
	}

	// =================================================================================================
	
	class ServiceStarter implements TCPServiceProvider {
		
		/**
		 * Called for each incoming beep connection: it records the peer's host, adds a
		 * BeepTxWorker to the client list and starts it.
		 */
		public void provideService(SimpleSocket simpleSocket) {
			// Get incoming client info
			StringTokenizer st = new StringTokenizer(simpleSocket.getRemoteAddressString());
			// Incoming host name
			if (st.hasMoreTokens()) _hostname = st.nextToken();
	
			BeepTxWorker beepServer = new BeepTxWorker(PGAGPIO.this, getName(), simpleSocket);
			_beepClientList.add(beepServer);
			beepServer.start();
		}
	}

	// =================================================================================================

	private class httpBuffer {

		/**
		 * A small HTML builder around a StringBuffer; each helper appends fixed markup, some of it
		 * using the page styling fields.
		 */
		StringBuffer buf;

		public httpBuffer(String s) {
			buf = new StringBuffer(s);
		}

		public void append(String s) {
			buf.append(s);
		}

		public void append(StringBuffer sb) {
			buf.append(sb.toString());
		}

		public String toString() {
			return buf.toString();
		}

		public StringBuffer toStringBuffer() {
			return buf;
		}

		public void center() {
			buf.append("<" + "CENTER" + ">");
		}

		public void nocenter() {
			buf.append("<" + "/" + "CENTER" + ">");
		}

		public void p() {
			buf.append("<" + "P" + ">");
		}

		public void pcenter() {
			buf.append("<" + "P align=\"center\"" + ">");
		}

		public void nop() {
			buf.append("<" + "/" + "P" + ">");
		}

		public void form() {
			buf.append("<" + "FORM" + ">");
		}

		public void form(String name) {
			buf.append("<" + "FORM name=\"" + name + "\">");
		}

		public void noform() {
			buf.append("<" + "/" + "FORM" + ">");
		}

		public void hr() {
			buf.append("<" + "HR" + ">");
		}

		public void br() {
			buf.append("<" + "BR" + ">");
		}

		public void td() {
			buf.append("<" + "TD bgcolor=\"" + _tableBackgroundColor +"\">");
		}

		public void td(String bgcolor) {
			buf.append("<" + "TD bgcolor=\"" + bgcolor +"\">");
		}

		public void notd() {
			buf.append("<" + "/" + "TD" + ">");
		}

		public void tr() {
			buf.append("<" + "TR" + ">");
		}

		public void trLeft() {
			buf.append("<" + "TR ALIGN=LEFT" + ">");
		}

		public void th(String bgcolor) {
			buf.append("<" + "TH bgcolor=\"" + bgcolor +"\">");
		}

		public void body(String color) {
			buf.append("<" + "BODY " + _stylingDetails + " bgcolor=\"" + color +"\">");
			fontsize();
		}

		public void font(String color) {
			buf.append("<" + "FONT color=\"" + color +"\">");
		}

		public void nofont() {
			buf.append("<" + "/" + "FONT" + ">");
		}

		/**
		 * Appends nothing.
		 */
		public void fontsize() {
		}

		public void table() {
			buf.append("<" + "TABLE style=\"" + _tableStyling + "\" BORDER=\"1\" BGCOLOR=\"" + _tableBackgroundColor +"\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
		}
		public void tableLeft() {
			buf.append("<" + "TABLE style=\"" + _tableStyling + "\" ALIGN=\"LEFT\" BORDER=\"1\" BGCOLOR=\"" + _tableBackgroundColor +"\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
		}

		public void notable() {
			buf.append("<" + "/" + "TABLE" + ">");
		}
		public void noselect() {
			buf.append("<" + "/" + "SELECT" + ">");
		}
		public void header() {
			buf.append("<H3 align=\"center\">");
		}

		public void noheader() {
			buf.append("</H3>");
		}
	}
	
	// =================================================================================================

	private static class TxWorker extends Thread {
		/**
		 * Handles one HTTP request on _dataCon: it reads the request, serves the panel image, the
		 * summary file or a jar when asked, and then writes the home page. RxWorker waits up to 60
		 * s for it.
		 */
		private final PGAGPIO owner;

		private DataConnection _dataCon = null;
		private long _theTimeNow = 0;

		public TxWorker(PGAGPIO _owner, String name, DataConnection dataCon) {
			super(name);
			owner = _owner;
			_dataCon = dataCon;
		}
		
		/**
		 * Stores the peer host names on the owner before starting, where getHomePage and the debug
		 * log read them.
		 */
		public void start(String hostname, String xhostname, long now) {
			owner._hostname = hostname;
			owner._xhostname = xhostname;
			_theTimeNow = now;
			super.start();
		}

		public void run() {
			if (owner.isDebugMask(1)) {
				UserMsg.debug(getName() + " HTTP request from: " + _dataCon.toString());
			}
			// The first read takes at most 16 KB; the larger buffer leaves room for a POST body
			// read later.
			byte[] buffer = new byte[800000];
			int len = 0;
			try {
				while (len <= 0) {
					// Waits through two checks 100 ms apart for data; if none arrives, the request
					// is dropped.
					int tries = 2;
					while (tries-- > 0) {
						if (_dataCon.getInputStream().available() > 0) {
							len = _dataCon.getInputStream().read(buffer, 0, 16 << 10);
							if (len > 0) break;
						}

						Misc.sleep(100);
					}
					if (len <= 0) break;

					String tstring = new String(buffer, 0, len);
					if (tstring == null) return;

					if (owner.isDebugMask(32)) {
						UserMsg.debug(getName() + "conn: " + owner._xhostname);
					}
					
					// For a POST read the rest of the body
					String clen_str = "Content-Length:";
					// For a POST with Content-Length, the expected total is the body length plus
					// the header end (the position of the blank line plus 4). Reading continues in
					// 128-byte steps, waiting up to 15 s for each gap. A blank line at index 200
					// and a length of 50 give 254 bytes.
					int cLenFoundAt = tstring.indexOf(clen_str);
					if (tstring.indexOf("POS") == 0 && cLenFoundAt > 0) {
						int in = cLenFoundAt + clen_str.length();
						int sz = Misc.atoi(tstring.substring(in));
						sz += tstring.indexOf("\r\n" + "\r\n") + 4;
						while (len < sz) {
							boolean hasData = false;
							if (_dataCon.getInputStream().available() <= 0) {
								int gsm = 15000;
								while (gsm > 0) {
									if (_dataCon.getInputStream().available() <= 0) {
										Misc.sleep(20); gsm -= 20; continue;
									}
									hasData = true;
									break;
								}
								if (!hasData) break;
							}

							len += _dataCon.getInputStream().read(buffer, len, 128);
							if (len >= sz) break;
							Thread.yield();
						}
					}
					
					if (len <= 0) break;

					// The method is judged by its first three bytes: GET, POS (POST) or HEA
					// (HEAD).
					String hdr = (new String(buffer, 0, 3));
					tstring = new String(buffer, 0, len);
					StringTokenizer st = new StringTokenizer(tstring);

					if (hdr.equalsIgnoreCase("GET") || hdr.equalsIgnoreCase("POS") || hdr.equalsIgnoreCase("HEA")) {
						st.nextToken();
						if (st.hasMoreTokens()) {
							String fileName = st.nextToken();
							// Encoded slashes %5C and %2F become /.
							fileName = owner.strReplace(fileName, "%5C", "/");
							fileName = owner.strReplace(fileName, "%2F", "/");
						
							// The word summaryfile in the first 64 bytes of the request turns it
							// into a request for a virtual summaryfile.txt.
							int x = (new String(buffer, 0, 64)).indexOf("summaryfile");
							if (x != -1) {
								String fname = owner._localHostWithPort + "/" + "summaryfile" + ".txt";
								fileName = fname;
							}
		
							// Only paths that name the local host, a .jar, or /alarmpanel.png? are
							// looked up as files; everything else gets the home page.
							if (fileName.indexOf(owner._localHost) >= 0 || fileName.indexOf(".jar") > 0 || fileName.startsWith("/alarmpanel.png?")) {
							
								int lastSlash = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
								if (lastSlash >= 0) {
									File f = null;

									// The query string is dropped, and only the last path part is
									// used as the file name.
									int qpos = fileName.lastIndexOf('?');
									if (qpos > 0) {
										fileName = fileName.substring(0, qpos);
									}
									String fn = fileName.substring(lastSlash+1);
									// The summary file is served only while an alarm is on and
									// both a summary file and a PGA exist; otherwise a notice page
									// returns to / after 10 s.
									if (fn.equals("summaryfile.txt")) {
									
										String ppgaLevel = RuntimeParams.getParams().getValue(owner.getName() + ".PGA");
										if ((owner._alarmState[0] || owner._alarmState[1] || owner._alarmState[2] || owner._alarmState[3]) && owner._lastSummaryFile != null && ppgaLevel != null) {
											fn = owner._lastSummaryFile;
										} else {
											String txx = owner.getHomePageRedirect("* There is no active Summary File *", "/", 10);
											if (txx != null) owner.txHTMLPage(_dataCon, txx);
											return;
										}
									}

									// Jar files are read from the lib directory.
									if (fn.indexOf(".jar") > 0) {
										fn = "lib" + File.separator + fn;						
									}
									f = new File(fn);
								
									boolean secOK = false;
									// The file must exist and its name must pass securityCheckOK;
									// otherwise no file is sent.
									if (f.exists()) secOK = owner.securityCheckOK(fileName.substring(lastSlash+1));
									if (secOK) {

										// An If-Modified-Since equal to the file's time, in the
										// same GMT format, gets a 304 and no body.
										int mfi = tstring.indexOf("If-Modified-Since:");
		
										if (mfi >= 0) {
											String s = tstring.substring(mfi + 18).trim();
											SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
											simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
											String tstamp = simpledateformat.format(new Date(f.lastModified()));
										
											if (s.indexOf(tstamp) == 0) {
												owner.txHTMLNotModified(_dataCon);
												return;
											}
										}
									
										String contentType = null;
									
										// The panel image is redrawn and sent while
										// SOHData._fileSync is held, so the send does not read a
										// file that is being rewritten.
										if (fn.indexOf(".png") > 0) {
											contentType = "image/png";

											synchronized(SOHData._fileSync) {
												owner.makeAlarmPanelFile(owner._relayMask);
												owner.txHTMLBinaryFile(_dataCon, fn, f.lastModified(), contentType);
											}
										}
										if (fn.indexOf(".txt") > 0) {
											contentType = null;
											if (owner._lastSummaryFile != null) 
												owner.txHTMLBinaryFile(_dataCon, owner._lastSummaryFile, f.lastModified(), "text/plain");
										}
										if (fn.indexOf(".jar") > 0) {
											contentType = null;
											
											owner.txHTMLBinaryFile(_dataCon, fn, f.lastModified(), contentType);
										}
									}
								}
							}
						}

						// Reached for every GET, POST or HEAD that did not return above, including
						// after a file was sent.
						String txx = owner.getHomePage(owner._xhostname);
						if (txx != null) owner.txHTMLPage(_dataCon, txx);			
						return;
					} else {
						// Any other method is logged, and the connection is closed.
						UserMsg.warning(getName() + " Unknown HTTP request: " + hdr);
						return;
					}
				}
			} catch (IOException e) {
			} finally {
				_dataCon.disconnect();
			}
		}
	}
	
	// =================================================================================================

	private static class RxWorker extends Thread {
		/**
		 * The web server's accept loop: it takes one connection at a time, picks the local address
		 * that faces the client, and runs a TxWorker for it.
		 */
		private final PGAGPIO owner;

		int _port = 0;

		public RxWorker(PGAGPIO _owner, String name, int port) {
			super(name);
			owner = _owner;
			_port = port;
		}

		public void run() {

			Vector q = new Vector();

			try {

				while (true) {
					// While disabled it idles in 1 s steps and leaves only when the module quits.
					if (owner.isEnabled() == false) {
						if (owner.isQuit()) break;
						Misc.sleep(1000); continue;
					}

					boolean delay = false;
					synchronized(this) {
						// Throttle when more than 60 connections arrived within 10 seconds
						if (q.size() > 65) q.removeElementAt(0);
						int count = 0;
						long now = System.currentTimeMillis();
						q.add(new Long(now));
						for (int i = 0; i < q.size(); i++) {
							Long x = (Long)q.get(i);
							if (x > now - 10000) count++;
						}
						if (count > 60) {
							if (owner.isDebugMask(2)) System.out.println(getName() + " Throttling connections");
							UserMsg.log(getName() + ": Throttling HTTP connections");
							delay = true;
						}

						// Blocks for the next connection; null means the module is quitting.
						DataConnection dc = waitForConnection(_port);
						if (dc == null) break;	// module is quitting

						long tnow = System.currentTimeMillis();
						
						// Get incoming client info
						StringTokenizer st = new StringTokenizer(((SimpleSocket)dc).getRemoteAddressString());
						
						String hostname = "";
						String xhostname = "";
						// Incoming host name
						if (st.hasMoreTokens()) {
							hostname = st.nextToken();
							xhostname = hostname;
						}
						
						if (hostname.equals("127.0.0.1")) {
							if (owner.isDebugMask(1)) {
								UserMsg.debug(getName() + " Rejected HTTP request from: " + hostname);
							}
							dc.disconnect();
							dc = null;
							continue;
						}

						owner._localHost = null;
						try {
							// Chooses which local address the client should use in links, and
							// refuses the request if that fails or gives null. An IPv6 address is
							// put in brackets, so its links read [address]:port.
							owner._localHost = Misc.determineIPAddresstoUse(hostname);
						} catch (Exception e) {
							if (owner.isDebugMask(1)) {
								UserMsg.debug(getName() + " Rejected HTTP request from: " + hostname);
							}
							dc.disconnect();
							dc = null;
							continue;
						}

						boolean ipV6 = false;
						if (owner._localHost != null && owner._localHost.indexOf(":") >= 0) ipV6 = true;
						
						
						owner._outsideAddress = owner._localHost;

						if (ipV6) {
							owner._localHostWithPort = "[" + owner._localHost + "]";
						} else owner._localHostWithPort = owner._localHost;

						if (owner._localHost == null) {
							if (owner.isDebugMask(1)) {
								UserMsg.debug(getName() + " Rejected HTTP request from: " + hostname);
							}
							dc.disconnect();
							dc = null;
							continue;
						}

						if (ipV6) {
							owner._localHostWithPort = "[" + owner._localHost + "]" + ":" + owner._tcpPort;
						} else owner._localHostWithPort = owner._localHost + ":" + owner._tcpPort;

						// start the transmit worker
						TxWorker tx = new TxWorker(owner, getName(), dc);
						tx.start(hostname, xhostname, tnow);

						// Wait for the tx thread to exit and empty the output stream or timeout
						try {
							// Waits up to 60 s for the request to finish before accepting the next
							// one.
							tx.join(60000);
						} catch (InterruptedException e) {
							UserMsg.log(getName() + " (Tx) " + e.getMessage());
						}
						tx = null;
					}

					if (delay) {
						Misc.sleep(1000);
					} else {
						Misc.sleep(50);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Accepts on the owner's server socket and retries every second after an error, until a
		 * connection succeeds or the module quits, in which case it returns null.
		 */
		private DataConnection waitForConnection(int port) {
			DataConnection rc = null;
			while (!owner.isQuit()) {
				try {
					rc = new SimpleSocket(owner._serverSocket);
					rc.connect();

					if (owner.isQuit()) {
						rc.disconnect();
						rc = null;
					}

					break;
					
				} catch (Exception e) {
					if (rc != null) {
						rc.disconnect();
						rc = null;
					}

					// onQuit closes the socket to end the wait: nothing to log then
					if (!owner.isQuit())
						UserMsg.log(getName() + " (Rx) " + e.getMessage());

					Misc.sleep(1000);
				}
			}

			return rc;
		}

	}

	// =================================================================================================

	/**
	 * Class to store a session's data.
	 */
	private class SessionData {
		/**
		 * Temp file state for one session, per slot; the arrays are indexed like _digitizerNames
		 * and sized _nChannels.
		 */
		public long				earliestTime, latestTime;
		public String[]			tempFileName;
		public int[]			outSMARTSData;
		public FileInputStream[] inFile;
		public ObjectInputStream[] inStream;
		public FileOutputStream[] outFile;
		public ObjectOutputStream[] outStream;
		public boolean[]		channelDataIsThere;
		public Parameters		trigInfo;

		public void init() {
			// Starts at the extremes so that the first chunk start replaces both bounds.
			earliestTime = 0x7fffffffffffffffl;
			latestTime = 0x8000000000000000l;

			tempFileName = new String[_nChannels];
			outSMARTSData = new int[_nChannels];
			inFile = new FileInputStream[_nChannels];
			inStream = new ObjectInputStream[_nChannels];
			outFile = new FileOutputStream[_nChannels];
			outStream = new ObjectOutputStream[_nChannels];
			// Clears the published PGA so the panel and the summary request stop showing the
			// previous session's value.
			RuntimeParams.setParam(getName() + ".PGA", null);
			RuntimeParams.setParam(getName() + ".PGAFS", null);
			for (int i = 0; i < _nChannels; i++) {
				outSMARTSData[i] = 0;
				inFile[i] = null;
				inStream[i] = null;
				outFile[i] = null;
				outStream[i] = null;
				tempFileName[i] = FileUtil.getKMITempDir();
				if (tempFileName[i].endsWith(File.separator) == false)
					tempFileName[i] += File.separator;
				// Temp names carry the module name, creation time and slot, as in
				// <tmp>/<name>_<millis>_C0.pgatmp.
				tempFileName[i] += (getName() + "_" + System.currentTimeMillis() + "_C" + i + ".pgatmp");
			}
		}
	}

	private static class AlarmDurationThread extends Thread {
		/**
		 * Holds an alarm (tix 0–3) or SOH (tix 4) on for _alarmDuration seconds, then clears it
		 * and frees its slot. alarmState and sohState set _alarmLoop back to the full duration to
		 * extend the hold.
		 */
		private final PGAGPIO owner;

		private int _tix = 0;
		private String _relayName = null;

		public AlarmDurationThread(PGAGPIO _owner, int tix, String relayName) {
			owner = _owner;
			_tix = tix;
			_relayName = relayName;
		}

		public void run() {
			owner._alarmLoop[_tix] = owner._alarmDuration[_tix];
			while (!isInterrupted()) {
				if (owner._alarmLoop[_tix] <= 0) break;
				Misc.sleep(1000);

				// For SOH, the countdown restarts every second while an SOH fault persists, so the
				// output stays on until the fault has been gone for the whole duration.
				if (_tix == HIGHEST_GPIO - 2) {	// SOH
					if (owner.alarmsActive()) {
						owner._alarmLoop[_tix] = owner._alarmDuration[_tix];
						continue;
					}
				}
				
				owner._alarmLoop[_tix]--;
			}
			
			// tix 0–3 clear an alarm; tix 4 clears SOH.
			if (_tix < HIGHEST_GPIO - 2) {
				owner.alarmState(_tix, false);
			} else {
				owner.sohState(false);
			}
			owner._alarmDurationThreads[_tix] = null;
		}
	}
	
	private static class AlarmCycleThread extends Thread {
		/**
		 * Repeats ON for _pulse seconds and OFF for _cycle seconds by broadcast until interrupted;
		 * both values are copied when the thread is built.
		 */
		private final PGAGPIO owner;

		private int _tix = 0;
		private int _pulse = 0;
		private int _cycle = 0;
		private String _relayName = null;

		public AlarmCycleThread(PGAGPIO _owner, int tix, String relayName) {
			owner = _owner;
			_tix = tix;
			_pulse = owner._relayCyclePulse[tix];
			_cycle = owner._relayCycleTime[tix];
			_relayName = relayName;
		}

		public void run() {
			int state = 0;
			int count = 0;
			while (!isInterrupted()) {
				// The cases fall through: START broadcasts ON and drops into PULSE_WAIT, whose
				// expiry broadcasts OFF and drops into WAIT, and each break sleeps 1 s. With 2:10
				// this gives ON, two 1 s sleeps, OFF, ten sleeps, and then ON again without a
				// sleep.
				switch (state) {
				case CYCLE_PULSE_START: {
					Parameters par = new Parameters();
					par.setValue("Argc", "2");
					par.setValue("Argv0", _relayName);
					par.setValue("Argv1", "ON");
					broadcast(par);
					count = _pulse;
					state = CYCLE_PULSE_WAIT;
				}
				case CYCLE_PULSE_WAIT: {
					if (count-- > 0) break;
					Parameters par = new Parameters();
					par.setValue("Argc", "2");
					par.setValue("Argv0", _relayName);
					par.setValue("Argv1", "OFF");
					broadcast(par);
					count = _cycle;
					state = CYCLE_WAIT;
				}
				case CYCLE_WAIT: {
					if (count-- > 0) break;
					state = CYCLE_PULSE_START;
					continue;
				}
				}
				Misc.sleep(1000);
			}
			owner._alarmCycleThreads[_tix] = null;
		}
	}

	// =================================================================================================

	private static class MonitorWorker extends Thread {
		/**
		 * Copies the persistent EventCount onto the event output every 200 ms: on while it is
		 * positive, off at zero. Started only when _iAmARockOrTSA is false.
		 */
		private final PGAGPIO owner;

		private MonitorWorker(PGAGPIO _owner) {
			owner = _owner;
		}

		public void run() {

			Misc.sleep(3000); 
			while (!owner.isQuit() && !isShutdownPending()) {

				int count1 = getPersistentConfig().getInt("EventCount", 0);
				
				if (count1 > 0) {
					owner.eventState(true, 2);
				} else {
					owner.eventState(false, 3);
				}
					
				Misc.sleep(200);
			}
		}
	}

	// =================================================================================================

	private static class SOHWorker extends Thread {
		private final PGAGPIO owner;

		private SOHWorker(PGAGPIO _owner) {
			owner = _owner;
		}

		/**
		 * Time at which the all-clear message may next be sent. -1 allows it now; Long.MAX_VALUE
		 * blocks it until a new fault is reported.
		 */
		long msgSOHTimes;
		/**
		 * Last seen data-flow value per digitizer; only index 0 is used when one system counter
		 * covers all digitizers.
		 */
		double[] lastDF;

		/**
		 * Every 2 s, checks each digitizer's health values and raises the SOH output when any
		 * check fails.
		 */
		public void run() {
			int prevState = -1;
			int trigCount = 0;
			long lastChange = -1;
			owner._sohCondition = false;
			lastDF = new double[owner._digCount];
			long[] digLastChange = new long[owner._digCount];
			msgSOHTimes = -1;
			
			// Waits until onInit has set _creationsComplete.
			while (!owner._creationsComplete) {
				Misc.sleep(1000);
			}

			while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {
				boolean sohBad = false;

				Parameters pp = RuntimeParams.getParams();
				for (int dig = 0; dig < owner._digCount; dig++) {
					double currentLevel = 0;
					String digXref = "dig" + (dig+1);
					String digXrefName = RuntimeParams.getParams().getValue(digXref + ".Name");
					// When _iAmARockOrTSA is false and Republish is set, values are read under
					// digN.dig1.
					if (owner._iAmARockOrTSA == false) {
						boolean isRepublished = RuntimeParams.getParams().getBoolean("Republish", false);
						if (isRepublished) digXref += ".dig1";
					}
					String s;

					// Each check is skipped when its value is absent. A temperature outside
					// -20..65 C is a fault.
					s = pp.getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);
						if (currentLevel < -20 || currentLevel > 65) {
							sohBad = true;
							sohMessage(SOH_TEMPERATURE, dig, "- Temperature fault on " + digXrefName + " (" + currentLevel + "C)");
						} else {
							sohMessage(SOH_TEMPERATURE, dig, null);
						}
					}

					s = pp.getValue(ParamsList.tokenize("$sta$.LocalHumidity", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);
						// Humidity of 60 % or more is a fault.
						if (currentLevel >= 60) {
							sohBad = true;
							sohMessage(SOH_HUMIDITY, dig, "- Humidity fault on " + digXrefName + " (" + currentLevel + "%)");
						} else {
							sohMessage(SOH_HUMIDITY, dig, null);
						}
					}

					s = pp.getValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);
						boolean isRock = pp.getBoolean("dig" + (dig+1) + ".Rock", false);
						boolean isTSA = pp.getBoolean("dig" + (dig+1) + ".TSA", false);
						// For a digitizer without the .Rock or .TSA flag, on a host where
						// iAmARockOrTSA is false, any positive battery value is a fault. Otherwise
						// a value below SOHLimitBattery (12 V by default) is a fault.
						if (!SMARTSUtil.iAmARockOrTSA() && isRock == false && isTSA == false) {
							if (currentLevel > 0) {
								sohBad = true;
								sohMessage(SOH_BATTERY, dig, "- Battery fault on " + digXrefName + " (" + currentLevel + "V)");
							} else {
								sohMessage(SOH_BATTERY, dig, null);
							}
						} else {
							if (currentLevel < owner._sohLimitBattery) {
								sohBad = true;
								sohMessage(SOH_BATTERY, dig, "- Battery fault on " + digXrefName + " (" + currentLevel + "V)");
							} else {
								sohMessage(SOH_BATTERY, dig, null);
							}
						}
					}

					s = pp.getValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);
						// A value below SOHLimitVoltage is a fault.
						if (currentLevel < owner._sohLimitVoltage) {
							sohBad = true;
							sohMessage(SOH_VOLTAGE, dig, "- Voltage fault on " + digXrefName + " (" + currentLevel + "V)");
						} else {
							sohMessage(SOH_VOLTAGE, dig, null);
						}
					}

					// On these hosts one system counter covers all digitizers and is checked once,
					// at dig 0; otherwise each digitizer's LastRBArrival is watched. A value
					// unchanged for longer than the limit (120 s by default) is a data-flow fault,
					// and any change restarts the timer.
					if (SMARTSUtil.iAmARockOrTSA() || SMARTSUtil.iAmAnAltus()) {
						if (dig == 0) {
							double groups = pp.getDouble("DataIntegrator.NGroupsPublished", 0);

							if (owner._sohLimitDataFlow > 0 && groups == lastDF[0]) {
								long hmt = System.currentTimeMillis();
								if (hmt > lastChange + owner._sohLimitDataFlow) {
									sohBad = true;
									sohMessage(SOH_DATAFLOW, 0, "- Data flow fault");
								} else {
									sohMessage(SOH_DATAFLOW, 0, null);
								}
							} else {
								lastChange = System.currentTimeMillis();
								lastDF[0] = groups;
							}
						}
					} else {
						double arrivalTime = pp.getDouble("dig" + (dig+1) + ".LastRBArrival", 0);
						if (owner._sohLimitDataFlow > 0 && arrivalTime == lastDF[dig]) {
							long hmt = System.currentTimeMillis();
							if (hmt > digLastChange[dig] + owner._sohLimitDataFlow) {
								sohBad = true;
								sohMessage(SOH_DATAFLOW, dig, "- Data flow fault on " + digXrefName);
							} else {
								sohMessage(SOH_DATAFLOW, dig, null);
							}
						} else {
							digLastChange[dig] = System.currentTimeMillis();
							lastDF[dig] = arrivalTime;
						}
					}

					s = pp.getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);
						// Clock quality below SOHLimitTimeQuality (75 by default) is a fault.
						if (currentLevel < owner._sohLimitTimeQuality) {
							sohBad = true;
							sohMessage(SOH_CLKQUAL, dig, "- Clock quality fault: on " + digXrefName + " (" + currentLevel + "%)");
						} else {
							sohMessage(SOH_CLKQUAL, dig, null);
						}
					}

					s = pp.getValue(ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", digXref));
					if (s != null) {
						currentLevel = Misc.atod(s);

						// Scale and default limit depend on the timing type
						double driftScale = 1000;
						double defaultLimit = 5;
						String units = "us";
						
						String timingType = pp.getValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", digXref));
						if (timingType != null && timingType.equalsIgnoreCase("NTP")) {
							driftScale = 1e6;
							defaultLimit = 10;
							units = "ms";
						}
						
						int drift_limit = -1;
						if (owner._sohLimitDrift > 0) drift_limit = owner._sohLimitDrift;
						if (drift_limit <= 0) drift_limit = (int)defaultLimit;
						currentLevel = currentLevel / driftScale;
						if (Math.abs(currentLevel) > drift_limit) {
							sohBad = true;
							sohMessage(SOH_DRIFT, dig, "- Clock drift fault: on " + digXrefName + " (" + currentLevel + units + ")");
						} else {
							sohMessage(SOH_DRIFT, dig, null);
						}
					}


					// Storage use of DataDir is computed with integer division, so 1000 KB total
					// with 40 available gives 96 %, a fault against the default 95. A zero total
					// reads as 0 %. The check repeats for each digitizer but always reports in
					// column 0.
					String dataDir = FileUtil.fixPath(pp.getValue("DataDir", ""));

					if (!dataDir.endsWith((File.separator))) dataDir = dataDir + File.separator;
					
					long total = JSupport.getDiskKBTotal(dataDir);
					long avail = 0;
					double pctUsed = 0;

					if (total != 0) {
						avail = JSupport.getDiskKBAvailable(dataDir);
						pctUsed = (total - avail) * 100L / total;
					}

					currentLevel = pctUsed;
					if (currentLevel >= owner._sohLimitStorage) {
						sohBad = true;
						sohMessage(SOH_STORAGE, 0, "- Storage filled fault (" + currentLevel + "%)");
					} else {
						sohMessage(SOH_STORAGE, 0, null);
					}
				}
				
				// Acts only on a change. A new fault sets _sohCondition and raises the SOH output.
				// Clearing only drops _sohCondition and sends the all-clear, leaving the output
				// for AlarmDurationThread or ALARM OFF to clear.
				if (prevState != (sohBad ? 1 : 0)) {
					if (sohBad) {
						owner._sohCondition = true;
						owner.sohState(true);

					} else {
						owner._sohCondition = false;
						sohMessage(SOH_OK, -1, "OK");
					}
					prevState = sohBad ? 1 : 0;
				}
   
				Misc.sleep(2000);
			}

		}
	
		/**
		 * Broadcast an SOH message (or its removal) for the SOH panel.
		 */
		void sohMessage(int bit, int dig, String text) {

			// A null text clears a pending fault and broadcasts its removal. A fault is logged and
			// broadcast once, then repeated only after its 15-minute display time. SOH_OK ignores
			// dig, is sent once per clearing, and resets every message time.
			long cts = System.currentTimeMillis();
			long targetTime = msgSOHTimes;			// time the OK message may next be sent
			if (bit != SOH_OK) {
				if (text == null) {
					if (owner.msgText[bit][dig] != null) {
						owner.msgTimes[bit][dig] = -1;
						owner.msgText[bit][dig] = null;

						Parameters par = new Parameters();
						par.setValue("Argc", "3");
						par.setValue("Argv0", "PGA");
						par.setValue("Argv1", "MSG");
						par.setValue("Argv2", "" + 8);
						par.setValue("Argv3", "" + owner._digCount);
						par.setValue("Argv4", "" + bit);
						par.setValue("Argv5", "" + dig);
						broadcast(par);
					}
					return;
				}
				targetTime = owner.msgTimes[bit][dig];
			}

			// A fault first seen at time t has msgTimes -1, so it goes out at once and blocks
			// repeats until t + 900000 ms.
			if (cts > targetTime) {
				UserMsg.error(owner._moduleName + ": SOH Check " + text);
				
				if (bit == SOH_OK) {
					for (int d = 0; d < owner._digCount; d++) {
						for (int b = 0; b < SOH_OK; b++) {
							owner.msgTimes[b][d] = -1;
						}
					}
					
					Parameters par = new Parameters();
					par.setValue("Argc", "4");
					par.setValue("Argv0", "PGA");
					par.setValue("Argv1", "MSGOK");
					par.setValue("Argv2", "" + 8);
					par.setValue("Argv3", "" + owner._digCount);
					broadcast(par);
					msgSOHTimes = Long.MAX_VALUE;
				} else {
					// Any reported fault re-enables the next all-clear.
					msgSOHTimes = -1;
					owner.msgTimes[bit][dig] = cts + 15 * 60 * 1000;			// 15 minute display time
					owner.msgText[bit][dig] = text;
					
					Parameters par = new Parameters();
					par.setValue("Argc", "3");
					par.setValue("Argv0", "PGA");
					par.setValue("Argv1", "MSG");
					par.setValue("Argv2", "" + 8);
					par.setValue("Argv3", "" + owner._digCount);
					par.setValue("Argv4", "" + bit);
					par.setValue("Argv5", "" + dig);
					par.setValue("Argv6", text);
					broadcast(par);
				}
			}
		}
	}

	// ================================================================================================= 

	private static class RelayWorker extends Thread {
		/**
		 * Keeps the relay board in step with _relayMask over a serial port or a socket,
		 * reconnecting after any error. RELAY_INIT prepares the board; RELAY_SCAN reads its
		 * relays, writes the mask when they differ, then waits on _sync for up to 10 s. When the
		 * loop ends, the relays are switched off.
		 */
		private final PGAGPIO owner;
		private RelayWorker(PGAGPIO _owner) {
			owner = _owner;
		}

		/**
		 * Single-byte board commands: CMD_MODE prefixes each one, and CMD_RESPONSE is the
		 * acknowledgement byte.
		 */
		static final int CMD_MODE			= 0xfe;
		static final int CMD_DEVICE			= 0xfc;
		static final int CMD_DEVICE_XR		= '1';
		static final int CMD_REPORTING		= 0x1b;
		static final int CMD_SETRELAYS		= 0x28;
		static final int CMD_GETRELAYS		= 0x18;
		static final int CMD_COMTEST		= 0x21;
		static final int CMD_RESPONSE		= 'U';

		static final int DEVICE0			= 0x00;
		static final int DEVICE0_XR			= 0x01;

		static final int RELAY_INIT			= 0;
		static final int RELAY_SCAN			= 1;

		static final int DELAY_OPENLOOP		= 100;
		static final int DELAY_SPACING		= 20;	// millisec spacing between I/O 
		static final int DELAY_SHORT		= 500;
		static final int DELAY_LONG			= 10000;
		static final int DELAY_NORMAL		= 1000;

		static final int STATUS_OFF			= 0;

		static final int RECHECK_COUNT		= 3;

		public void run() {
			if (owner._comPort == null && owner._ipAddress == null) return;

			int	 state = RELAY_INIT;
			
			int  retryCount = 0;
			while (!owner.isQuit() && !isShutdownPending()) {
				DataConnection port = null;
				try {
					if (owner._comPort != null) {
						SimpleSerialPort com = null;
						// The serial port uses PortParams when it is set, otherwise 8N1U.
						if (owner._portParams != null && owner._portParams.length() > 0) com = new SimpleSerialPort(owner._comPort, owner._baudRate, owner._portParams);
						else com = null;
						if (com == null) com = new SimpleSerialPort(owner._comPort, owner._baudRate, "8N1U");
						port = com;
					} else if (owner._ipAddress != null) {
						SimpleSocket ss = null;
						ss = new SimpleSocket(owner._ipAddress, owner._ipPort);
						port = ss;
					}

					// Reset the connection before use.
					port.disconnect();
					Misc.sleep(2000);
			
					port.connect();
			
					if (owner.isDebugMask(8))
						System.out.println("PGAGPIO: Opened");
			
					OutputStream out = port.getOutputStream();
					InputStream in = port.getInputStream();

					while (!owner.isQuit() && !owner.isShutdownPending()) {

						switch (state) {
							case RELAY_INIT: {
								if (owner.isDebugMask(8))
									System.out.println("PGAGPIO: Initializing");

								// HTTP set: arms the watchdog relay and timer, and treats the
								// board as ready only when the reply shows a watchdog above 0. A
								// failure breaks out and is retried after 1 s.
								if (owner._commandSet.equalsIgnoreCase("X600M")) {
									String s = "";
									if (owner._wdRelay != 0) {
										s = "relay" + owner._wdRelay + "State=" + owner._wdState + "&";
									}
									s += "watchdog=" + owner._wdTimer;

									owner._x600MStates = new Hashtable();
									if (!owner.sendX600MCommand(s)) break;
									String xx = (String)owner._x600MStates.get("watchdog");
									if (xx == null || Misc.atoi(xx) <= 0) break;
									
									if (owner.isDebugMask(8))
										System.out.println("RockGPIO: Initialization complete");

									retryCount = RECHECK_COUNT;
									state = RELAY_SCAN;
								} else {
									// Byte set: selects device 0 (one command set uses
									// CMD_DEVICE_XR and DEVICE0_XR instead), sends CMD_REPORTING,
									// drains any reply bytes, and sends a test that must be
									// answered with CMD_RESPONSE.
									out.write(CMD_MODE);
									Misc.sleep(owner._spacing);
									if (owner._commandSet.equalsIgnoreCase("ProXR")) {
										out.write(CMD_DEVICE_XR);
										Misc.sleep(owner._spacing);
										out.write(DEVICE0_XR);
									} else {
										out.write(CMD_DEVICE);
										Misc.sleep(owner._spacing);
										out.write(DEVICE0);
									}
									Misc.sleep(100);
									out.write(CMD_MODE);
									Misc.sleep(owner._spacing);
									out.write(CMD_REPORTING);
									purge(in);
									out.write(CMD_MODE);
									Misc.sleep(owner._spacing);
		
									out.write(CMD_COMTEST);
									Misc.sleep(owner._spacing);
		
									// The response check is skipped when in debug
									if (owner.isDebugMask(16) == false) {
										if (getResult(in) != CMD_RESPONSE) break;
									}
		
									if (owner.isDebugMask(8))
										System.out.println("PGAGPIO: Initialization complete");
		
									retryCount = RECHECK_COUNT;
									state = RELAY_SCAN;
								}
								break;
							}
							case RELAY_SCAN: {
								int currentMask = -1;
								// HTTP set: each state.json reply gives relayN values, mapped to
								// bit N-1 with the watchdog relay left out, so relay3=1 sets bit
								// 2. Debug mask 16 takes the board's state as equal to _relayMask.
								if (owner._commandSet.equalsIgnoreCase("X600M")) {
									if (owner.isDebugMask(16)) {
										currentMask = owner._relayMask;
									} else {
										String s = "";
										if (owner._wdRelay != 0) {
											s = "relay" + owner._wdRelay + "State=" + owner._wdState + "&";
										}
										s += "watchdog=" + owner._wdTimer;

										owner._x600MStates = new Hashtable();
										if (owner.sendX600MCommand(s)) {
											int mask = 0;
											boolean valid = false;
											for (int b = 1; b <= 10; b++) {
												if (b == owner._wdRelay) continue;
												String s1 = "relay" + b;
												String len = (String)owner._x600MStates.get(s1);
												if (len != null) {
													valid = true;
													mask |= (Misc.atoi(len) << (b - 1));
												}
											}
											if (valid) currentMask = mask;
										}
									}
								} else {
									out.write(CMD_MODE);
									Misc.sleep(owner._spacing);
									out.write(CMD_GETRELAYS);
									Misc.sleep(owner._spacing);

									if (owner.isDebugMask(16)) {
										currentMask = owner._relayMask;
									} else {
										currentMask = getResult(in);
									}
								}
		
		
								// Under _sync, a mask that could not be read (-1) is retried 500
								// ms later, up to RECHECK_COUNT times, before the board is set up
								// again. Otherwise the mask is written, and the thread waits on
								// _sync for a change or 10 s; continue skips the 1 s sleep.
								synchronized(owner._sync) {
									if (currentMask != owner._relayMask) {
										if (currentMask == -1) {
											if (--retryCount < 0) {
												state = RELAY_INIT;
												break;
											}
		
											Misc.sleep(DELAY_LONG/20);
											continue;
										}
		
										if (owner.isDebugMask(8))
											System.out.println("PGAGPIO: State change " + Misc.toHex(currentMask, 2) + " vs " + Misc.toHex(owner._relayMask, 2));
		
										if (owner._commandSet.equalsIgnoreCase("X600M")) {
											String s = "";
											// Writes every relay 1–10 from its mask bit, the
											// watchdog relay with _wdState, and then the watchdog
											// timer.
											for (int b = 1; b <= 10; b++) {
												String s1;
												if (b != owner._wdRelay) {
													s1 = "relay" + b + "State=";
													if ((owner._relayMask & (1 << (b - 1))) == 0) s1 += "0"; else s1 += "1";
												} else {
													s1 = "relay" + owner._wdRelay + "State=" + owner._wdState;
												}
												if (s.length() == 0) s = s1;
												else s += "&" + s1;
											}
											s += "&watchdog=" + owner._wdTimer;
											if (!owner.sendX600MCommand(s)) {
												Misc.sleep(DELAY_LONG/20);
												continue;
											}
										} else {
											out.write(CMD_MODE);
											Misc.sleep(owner._spacing);
											out.write(CMD_SETRELAYS);
											Misc.sleep(owner._spacing);
											// The byte set sends the mask as one byte; if no
											// acknowledgement comes, it retries after 500 ms.
											out.write(owner._relayMask);
											Misc.sleep(owner._spacing);
		
											if (getResult(in) != CMD_RESPONSE) {
												Misc.sleep(DELAY_LONG/20);
												continue;
											}
										}
		
										if (owner.isDebugMask(8)) {
											System.out.println("PGAGPIO: Waiting");
										}
	
										try {
											owner._sync.wait(DELAY_LONG);
										} catch (InterruptedException e) {
										}

										retryCount = RECHECK_COUNT;
										continue;
									}
								}
								break;
							}
							default:
								break;
						}
						Misc.sleep(DELAY_NORMAL);
					}
			
					// When the loop ends, every relay except the watchdog is switched off.
					if (owner._commandSet.equalsIgnoreCase("X600M")) {
						String s = "";
						for (int b = 1; b <= 10; b++) {
							if (b == owner._wdRelay) continue;			// skip the watchdog relay
							
							String s1 = "relay" + b + "State=0";
							if (s.length() == 0) s = s1;
							else s += "&" + s1;
						}
						owner.sendX600MCommand(s);
					} else {
						out.write(CMD_MODE);
						Misc.sleep(owner._spacing);
						out.write(CMD_SETRELAYS);
						Misc.sleep(owner._spacing);
						out.write(STATUS_OFF);
					}

				} catch (Exception e) {
					UserMsg.error("I/O error in RelayWorker thread");
					if (port != null) port.disconnect();
				}
			}
		}
		
		/**
		 * Drains input until it has been idle for 21 checks of 50 ms, about one second.
		 */
		void purge(InputStream in) {		
			try {
				int count = 20;
				while (count >= 0) {
					if (in.available() > 0 ) in.read();
					else {
						Misc.sleep(50);
						count--;
					}
				}
			} catch (IOException e) {
			}
		}
		
		/**
		 * Returns the first byte that arrives within about one second, or -1.
		 */
		int getResult(InputStream in) {		
			int rc = -1;
			try {
				int count = 20;
				while (count >= 0) {
					if (in.available() > 0 ) return in.read();
					Misc.sleep(50);
					count--;
				}
			} catch (IOException e) {
			}
			return rc;
		}
	}

	// ================================================================================================= 

	private static class IOWorker extends Thread {
		/**
		 * Once onInit is done, sets each indicator to its start state (the two always-on outputs
		 * and SOH on, the rest off). It then toggles the heartbeat every _hbInterval × 2 s, never
		 * faster than every 2 s, and returns right after setup when no heartbeat output is
		 * configured.
		 */
		private final PGAGPIO owner;
		private IOWorker(PGAGPIO _owner) {
			owner = _owner;
		}
		
		public void run() {
			while (!owner._creationsComplete) {
				Misc.sleep(1000);
			}
			owner.initGPIO(Always1GPIO, On);
			owner.initGPIO(Always2GPIO, On);
			owner.initGPIO(SOHGPIO, On);
			owner.initGPIO(Alarm1GPIO, Off);
			owner.initGPIO(Alarm2GPIO, Off);
			owner.initGPIO(Alarm3GPIO, Off);
			owner.initGPIO(Alarm4GPIO, Off);
			owner.initGPIO(AudibleGPIO, Off);
			owner.initGPIO(TriggerGPIO, Off);
			owner.initGPIO(EventGPIO, Off);
			owner.initGPIO(HeartbeatGPIO, Off);

			int hbBit = Misc.atoi(owner.getConfig().getValue(HeartbeatGPIO));
			if (hbBit < 1) return;

			int	state = 0;
			while (true) {
				// Wait...
				int tlc = 0;
				while (tlc < Math.max(1, owner._hbInterval)) {
					tlc++;
					// Quit is checked every 2 s, so the thread ends promptly.
					if (owner.isQuit() || SMARTSModule.isShutdownPending()) return;
					Misc.sleep(2000);
				}
    
				state = state == 0 ? 1 : 0;
    
				if (state != 0) {
					owner.setGPIOState(hbBit, On, false);
				} else {
					owner.setGPIOState(hbBit, Off, false);
				}
			}
		}

	}
	private static class AudibleWorker extends Thread {
		/**
		 * Once per second, drives the audible output from the alarm states. It sounds when any
		 * alarm at or above _audibleLevel is on, so with Audible 2, alarm 1 alone stays silent.
		 */
		private final PGAGPIO owner;
		private AudibleWorker(PGAGPIO _owner) {
			owner = _owner;
		}
		
		public void run() {
			int lastState = -1;	// do forced first time set
			
			while (!owner.isQuit() && !isShutdownPending()) {
				int currentState = 0;

				for (int i = 0; i < ALARM_LEVELS; i++) {
					if (owner._alarmState[i] && (i+1) >= owner._audibleLevel) currentState = 1;
				}
				
				// On a change: going quiet sends OFF and resets the snooze counter; going active
				// sends a steady ON only when output is not pulsed.
				if (currentState != lastState) {
					lastState = currentState;
					if (lastState == 0) {
						Parameters par = new Parameters();
						par.setValue("Argc", "2");
						par.setValue("Argv0", AudibleGPIO);
						par.setValue("Argv1", "OFF");
						broadcast(par);
						doBeeps(false);
						owner._snoozeCount = 0;
							
					} else {
						if (!owner._pulsed) {
							Parameters par = new Parameters();
							par.setValue("Argc", "2");
							par.setValue("Argv0", AudibleGPIO);
							par.setValue("Argv1", "ON");
							broadcast(par);
							doBeeps(true);
						}
					}
				}
				
				// Pulsed pattern over a 60 s cycle: counts 0–8 give on, on, off three times, then
				// silence until the counter wraps at 60 and the pattern repeats.
				if (currentState == 1 && owner._pulsed) {
					boolean newValue = false;
					if (owner._snoozeCount < SNOOZE_ALERT && owner._snoozeCount % 3 < 2) newValue = true;
					if (++owner._snoozeCount >= SNOOZE_MAX) owner._snoozeCount = 0;
					
					Parameters par = new Parameters();
					par.setValue("Argc", "2");
					par.setValue("Argv0", AudibleGPIO);
						
					if (newValue) {
						par.setValue("Argv1", "ON");
						doBeeps(true);
					} else {
						par.setValue("Argv1", "OFF");
						doBeeps(false);
					}
					broadcast(par);
				}
				Misc.sleep(1000);
			}
		}
		
		/**
		 * Passes the state to every beep client; each BeepTxWorker sends BEEP only on a change
		 * from off to on.
		 */
		private void doBeeps(boolean newValue) {
			if (owner._beepClientList != null) {
				synchronized (owner._beepClientList) {
					for (int i = 0; i < owner._beepClientList.size(); i++) {
						BeepTxWorker btw = (BeepTxWorker)owner._beepClientList.get(i);
						if (btw == null) continue;
						btw.beep(newValue);
					}
				}
			}			
		}
	}
}
