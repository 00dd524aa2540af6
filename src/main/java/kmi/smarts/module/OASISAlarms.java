package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/*
 *	0 - Green LED	0x01
 *	1 - Yellow LED	0x02
 *	2 - Orange LED	0x04
 *	3 - Red LED		0x08
 *	4 - Audible		0x10
 *
 */
public class OASISAlarms extends SMARTSModule
	{
	/** The thread that actually communicates with the alarm board
	 */
	protected AlarmWorker _worker = new AlarmWorker(this);

	/** Port, if using serial board
	 */
	private String _comPort = null;

	/** Port parameters
	 */
	private String _portParams = null;

	/** Baud rate, if applicable
	 */
	private int _baudRate = 9600;

	/** Spacing of chars to the board
	 */
	private int _spacing = 0;

	/** Host, if using an IP board
	 */
	private String _ipAddress = null;

	/** Port, if using ip board
	 */
	private int _ipPort = 2101;

	// Bit values for the basic command set
	static final int STATUS_OFF		= 0;
	static final int STATUS_GREEN	= 0x01;
	static final int STATUS_YELLOW	= 0x02;
	static final int STATUS_ORANGE	= 0x04;
	static final int STATUS_RED		= 0x08;
	static final int STATUS_AUDIBLE	= 0x10;
	static final int STATUS_BLUE	= STATUS_GREEN;

	// Bit values for the second alarm type

	static final int STATUS2_OFF		= 0;
	static final int STATUS2_GREEN		= 0x01;
	static final int STATUS2_YELLOW		= 0x02;
	static final int STATUS2_ORANGE		= 0x04;
	static final int STATUS2_RED		= 0x08;
	static final int STATUS2_AUDIBLE	= 0x10;
	static final int STATUS2_ALWAYSON	= 0x20;
	static final int STATUS2_EVENT		= 0x40;
	static final int STATUS2_SOH		= 0x80;
	static final int STATUS2_BLUE	= STATUS2_GREEN;

    static final int SNOOZE_MAX = 60;	/* number of seconds in cycle */
	static final int SNOOZE_ALERT = 9;	/* note that it's this many seconds active */

	static final long HB_INTERVAL = 30 * 1000; /* interval between HB colour changes */

	/** The command set being used.
	  */
	private String _commandSet = "Standard";

    /** the SMARTS relays which get the watchdog
	  */
	private int _wdRelay = 10;

	/** The watchdog timer value sent to the X600M.
	  */
	private int _wdTimer = 120;

	/** The state the watchdog relay is set to.
	  */
	private String _wdState = "1";

	/** Saved states reported by the X600M
	  */
	private Hashtable _x600MStates = new Hashtable();

	/** SOH alarm param control value: the parm that "controls" the SOH alarm output
	  */
	static final String SOHGPIO = "SOHGPIO";

	/** SOH alarm param control value: the On parm for controlling the SOH alarm
	  */
	static final String On = "On";

	/** SOH alarm param control value: the Off parm for controlling the SOH alarm
	  */
	static final String Off = "Off";

	private int _digCount = 0;

	private boolean _iAmARockOrTSA = false;

    /** Alarms are tracked as bit masks on the output lines, indexed by trigger level
	  */
	int _alarmMasks[] = {STATUS_GREEN, STATUS_GREEN,
						STATUS_YELLOW, STATUS_ORANGE, STATUS_RED};

	/**
	 * Indexes 0-4 are trigger levels and 5 is unused. Index 6 is always-on, 7 is event and 8 is
	 * SOH; the scan loop adds these by fixed index.
	 */
	int _alarmMasks2[] = {STATUS2_GREEN, STATUS2_GREEN,
						STATUS2_YELLOW, STATUS2_ORANGE, STATUS2_RED, 0, STATUS2_ALWAYSON, STATUS2_EVENT, STATUS2_SOH};

	/** Current triggered level
	  */
	int _triggerLevel = 0;

	/** True if audible alert is triggered
	  */
	boolean _audible = false;

	/** Minimum level for audible
	  */
	int _soundLevel = 1;

	/** duration for real-time alarm
	  */
	int _alarmDuration = 0;

	/** resetTime for real-time alarm
	  */
	long _alarmResetTime = 0;

	/** External software to execute
	  */
	String _externalSoftware = "";

	/** Snooze count for audible alert pulses
	  */
	int _snoozeCount = 0;

	/** If false, audible relay will render a constant sound
	  */
	boolean _pulsedAudible = true;

	/** If true, the always-on output toggles every HB_INTERVAL as a heartbeat,
		otherwise it stays on
	  */
	boolean _heartBeat = false;	
	/** Current heartbeat state
	  */
	int _hbState;

	/** Time of the next heartbeat toggle.
	  */
	long _heartBeatNextTime;

	/** Triggered when an event start happens, reset when the event end message received.
	  */
	boolean eventTriggered = false;
	/** Set and reset by the SOH checks.
	  */
	
	boolean SOHTriggered = false;

	/** Set by a calibration broadcast and reported in the JSON alert until simulationEndTime.
	  */
	boolean simulation = false;
	long simulationEndTime = 0;


	/** Our name
	  */
	protected String _moduleName = null;

	// SOH levels

	int _sohLimitDataFlow = 120000;

	int _sohLimitTimeQuality = 75;

	/** SOH drift limit, in ms if NTP, us if not; -1 uses the default
	  */
	int _sohLimitDrift = -1;

	int _sohLimitStorage = 95;

	double _sohLimitVoltage = 12;

	double _sohLimitBattery = 12;

	/**
	 * Starts the old file cleanup
	 */
	protected void onInit()
	{
		// Digitizers dig1, dig2, ... up to the first without a name are checked for SOH
		while (RuntimeParams.getParams().getValue("dig" + (_digCount + 1) + ".Name") != null)
			_digCount++;
		_iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
		//This will remove "/tmp/OASISjson*" files on startup.
		oldFileDeleter delete = new oldFileDeleter(this);
		delete.start();
		// The module reports itself ready for shutdown immediately; the worker threads check
		// isQuit and the shutdown flag themselves.
		setReadyForShutdown();
	}

	/**
	 * Reads the configuration and starts the SOH and JSON threads
	 */
	protected void onCreate() throws SMARTSException
	{
		// COM2 unless a port is named, or a Host names a network board.
		_comPort = getConfig().getValue("PortName", getConfig().getValue("Host") == null ? "COM2" : null);
		_baudRate = getConfig().getInt("BaudRate", 9600);
		_spacing = getConfig().getInt("Spacing", 20);
		_portParams = getConfig().getValue("PortParams", "8N1H");
		_ipAddress = getConfig().getValue("Host");
		_ipPort = getConfig().getInt("Port", 2101);
		_commandSet = getConfig().getValue("CommandSet", "Standard");
		_wdRelay = getConfig().getInt("WDRelay", 10);
		// With the default true the watchdog relay is driven to "1".
		if(getConfig().getBoolean("InvertWDRelay", true))
           _wdState = "1";
		else
           _wdState = "0";
           
		// Configure our heart beat
		_heartBeat = getConfig().getBoolean("Heartbeat", false);
		// The heartbeat starts in the on phase.
		_hbState = 1;
		_heartBeatNextTime = System.currentTimeMillis() + HB_INTERVAL;

		_moduleName = getName();

		// Configured in seconds; the default 120 becomes 120000 ms. A value of 0 disables the data
		// flow check.
		_sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
		_sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
		_sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
		_sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
		_sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
		_sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);

		SOHWorker soh = new SOHWorker(this);
		soh.start();

		rereadDynamicParameters();

		JSONAlertThread jsonAlert = new JSONAlertThread(this);
		jsonAlert.start();
	}

	protected void rereadDynamicParameters()
		{
		_soundLevel = getConfig().getInt("Audible", 1);
		_alarmDuration = getConfig().getInt("Duration", 0);
		_externalSoftware = getConfig().getValue("External", "");
		_pulsedAudible = getConfig().getBoolean("Pulsed", true);

		}

	protected void onArrival(String fromModule, SMARTSData data)
		{
		// This module takes no data; any arrival is only logged as an error.
		UserMsg.error(getName() + " Unexpected arrival.");
		}

	private boolean checkAndSet(String token, String state, String param)
		{
		if(token.equalsIgnoreCase(param))
			{
			}
		return false;
		}


	protected void onBroadcast(Parameters message)
		{
		if(message.getValue("Argv0", "none").equalsIgnoreCase("SNSCAL"))
			{
			// Start of a calibration run; flag it as a simulation for a while
			simulation = true;
			int nTime = Misc.atoi(RuntimeParams.getParams().getValue("OASISPlusSimulationTime", "30"));
			// OASISPlusSimulationTime is in seconds, default 30, so the flag holds for 30000 ms
			// after the last SNSCAL.
			simulationEndTime = System.currentTimeMillis() + nTime * 1000;
			}

		if(message.getValue("Argv0", "none").equalsIgnoreCase("OASIS"))
			{
			if(message.getValue("Argv1", "none").equalsIgnoreCase("Trigger"))
				{
				int nTrigger = Misc.atoi(message.getValue("Argv2", "none"));
				
				// Triggers only escalate; a lower or equal level is ignored until AlarmReset.
				// External software, the duration timer and the audible start all happen only on
				// escalation.
				if(_triggerLevel < nTrigger)
					{
					_triggerLevel = nTrigger;
					if(_externalSoftware.length() > 0)
						{
						try {
							String [] arg = new String[2];
							arg[0] = _externalSoftware;
							arg[1] = "" + _triggerLevel;
							SystemCall.run(arg, false);
							}
						catch(Exception e)
							{
							UserMsg.error(getName() + ": Can't execute external software (" +
								_externalSoftware + ") : " + e);
							}
						}
					if(_alarmDuration > 0)
						{
						// Each escalation pushes the auto-reset time out again. Duration is in
						// seconds, so 10 gives now + 10000 ms.
						_alarmResetTime = System.currentTimeMillis() + (_alarmDuration * 1000);
						}

					// The audible alert turns on once the trigger reaches the configured sound level
					if(_triggerLevel >= _soundLevel)
						{
						_audible = true;
						// Restarting the snooze count begins a fresh beep burst for the new level.
						_snoozeCount = 0;
						}
					}
				}
			
			if(message.getValue("Argv1", "none").equalsIgnoreCase("AlarmReset"))
				{
				_triggerLevel = 0;
				// A reset clears the level, the sound, and the event and SOH flags together.
				_audible = false;
				eventTriggered = false;
				SOHTriggered = false;
				}
			}
		
		if(message.getValue("Argv0", "none").equalsIgnoreCase("OASIS_JSON"))
			{
			if(!message.getValue("Argv1", "none").equalsIgnoreCase("none"))
				{
				}
			}

		if(message.getValue("Argv0", "none").equalsIgnoreCase("NOTIFY"))
			{
			if(message.getValue("Argv1", "none").equalsIgnoreCase("EVENTSTART"))
				{
				// The event flag adds the event bit (index 7 of _alarmMasks2) until EVENTEND or
				// AlarmReset.
				eventTriggered = true;
				}

			if(message.getValue("Argv1", "none").equalsIgnoreCase("EVENTEND"))
				{
				eventTriggered = false;
				}
			}
		}

	/**
	 * Sends a state.json request to the X600M and stores the returned
	 * key/value pairs in _x600MStates. Returns false if it could not be sent.
	 */
	boolean sendX600MCommand(String command)
		{
		String msgBuf = "GET /state.json?" + command + " HTTP/1.1\r\n" + "HOST: " + _ipAddress + "\r\n\r\n";

		byte buf[] = new byte[4096];
		int nRead;

		DataConnection cnx = null;
		try {
			cnx = new SimpleSocket(_ipAddress, _ipPort);
			cnx.connect();

			if(!cnx.isConnected())
				{
				UserMsg.error(getName() + " Could not connect");
				return false;
				}
			
			cnx.getOutputStream().write(msgBuf.getBytes());

			// Only a single read of at most 4096 bytes is parsed.
			nRead = cnx.getInputStream().read(buf);
		}
		catch(IOException e)
			{
			System.out.println("*1 " + e.toString());
			return false;
			}
		catch(Exception e)
			{
			System.out.println("*2 " + e.toString());
			return false;
			}
		finally
			{
			if(cnx != null)
				{
				try {
					cnx.disconnect();
					}
				catch(Exception e)
					{
					}
				}
			}


		if(nRead > 0)
			{
			// Splitting on "{" expects exactly one brace: headers then one flat JSON object. A
			// nested object, or a reply split across reads, gives a token count other than 2 and
			// stores nothing.
			StringTokenizer st = new StringTokenizer(new String(buf, 0, nRead), "{");
			
			if(st.countTokens() == 2)
				{
				st.nextToken();	// The metadata -  "HTTP/1.1 200 OK" 
				String data = st.nextToken();	// The actual JSON
				// The remaining tokens alternate key and value. For example,
				// {"relay1":"1","watchdog":"120"} stores relay1→1 and watchdog→120. An odd final
				// token is dropped.
				st = new StringTokenizer(data, "}\", :");
				while(st.countTokens() >= 2)
					_x600MStates.put(st.nextToken(), st.nextToken());
				}
			}
		if(isDebugMask(1))
			UserMsg.debug("Sent: " + msgBuf);
		// Returns true whenever the request was sent, even if nothing was parsed. Callers must
		// check _x600MStates themselves.
		return true;
		}


	public String getCategory()
		{
		return "OASISAlarm";
		}
		
	public static class JSONAlertThread extends Thread
		{
		long curTime;
		Parameters sysParams;
		String staID;
		private final OASISAlarms owner;

		public JSONAlertThread(OASISAlarms owner)
			{
			this.owner = owner;
			this.curTime = System.currentTimeMillis();
			this.sysParams = RuntimeParams.getParams();
			this.staID = sysParams.getValue("SMARTSId", "") + " " + sysParams.getValue("SiteId", "");
			}

		public void JSONAlertThread()
			{
			}
			
		public void run()
		    {
		    while (!owner.isQuit() && !SMARTSModule.isShutdownPending())
		    	{
				Misc.sleep(1000);
				// JSON output runs only while at least one virtual channel is configured;
				// otherwise the thread just sleeps.
				if (Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum", "0")) > 0)
					{
			        curTime = System.currentTimeMillis();
			        
			        if (curTime > owner.simulationEndTime)
			        	{
			        	owner.simulation = false;
			        	}

			        // Names are per second, so two writes within the same second reuse one file.
			        String fileName = "/tmp/OASISjson" + (curTime/1000);
			        
			        BufferedWriter bw = null;
			        try{
			        	bw = new BufferedWriter(new FileWriter(fileName));
			        	
			        	bw.write("{");
			        	bw.newLine();
			        	
			        	bw.write("\"message_id\":null,");
			        	bw.newLine();
			        	
			        	TimeZone tz = TimeZone.getTimeZone("UTC");
			        	DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			        	df.setTimeZone(tz);
			        	String time = df.format(new Date());
			        	bw.write("\"created_on\":\"" + time + "\",");
			        	bw.newLine();
			        	
			        	bw.write("\"oasis_system_id\":\"" + staID + "\",");
			        	bw.newLine();
			        	
			        	String simulationString = "false";
			        	if (owner.simulation == true)
			        		{
			        		simulationString = "true";
			        		}
			        	bw.write("\"simulation\":" + simulationString + ",");
			        	bw.newLine();
			        	
			        	bw.write("\"event_trigger\":" + owner.eventTriggered + ",");
			        	bw.newLine();
			        	
			        	bw.write("\"oasis_alarm_level\":" + owner._triggerLevel + ",");
			        	bw.newLine();
			        	
			        	// The level written to the file is also published for other modules.
			        	RuntimeParams.getParams().setValue("CurrentOASISOverallAlertLevel",(owner._triggerLevel + ""));
			        	
			        	bw.write("\"floor_alert_levels\": [");
			        	bw.newLine();
			        	
			        	Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum", "0"));
			        	
			        	final int numFloors = Misc.atoi(RuntimeParams.getParams().getValue("OASISPlusFloors", "1"));
			        	for (int i = 0; i < numFloors; i++)
			        		{
			        		final double pfa = Misc.atod(RuntimeParams.getParams().getValue("OASISPlusFloor" + (i + 1) + "Pfa", "0"));
			        		// Six decimals are always written: 0.0123 becomes "0.012300".
			        		DecimalFormat dcf = new DecimalFormat("#0.000000");
			        		final String pfaS = dcf.format(pfa);
			        		final String pfv= dcf.format(Misc.atod(RuntimeParams.getParams().getValue("OASISPlusFloor" + (i + 1) + "Pfv", "0")));
			        		// The displacement is reported as its absolute value.
			        		final String pfd= dcf.format(Math.abs(Misc.atod(RuntimeParams.getParams().getValue("OASISPlusFloor" + (i + 1) + "Pfd", "0"))));
			        		final String pid= dcf.format(Misc.atod(RuntimeParams.getParams().getValue("OASISPlusFloor" + (i + 1) + "Pid", "0.0")));
			        		String toJSON = "{ \"floor\":" + (i + 1) + ", \"alert_level\":" + RuntimeParams.getParams().getValue("OASISPlusFloor" + (i + 1) + "AlarmLevel", "0")+ ", \"pfa\":" + pfaS + ", \"pfv\":" + pfv + ", \"pfd\":" + pfd + ", \"pid\":" + pid + "}";

			        		// A comma follows every floor except the last, keeping the array valid
			        		// JSON.
			        		if (i != numFloors - 1)
			        			{
			        			toJSON += ",";
			        			}
			        			bw.write(toJSON);
			        			bw.newLine();
			        		}
			        	bw.write("]");
			        	bw.newLine();
			        	bw.write("}");	

			        	bw.close();
			        	
			        	Parameters msg = new Parameters();
			            msg.setValue("Argc", "2");
			            msg.setValue("Argv0", "OASIS_JSON");
			            msg.setValue("Argv1", fileName);
			            // The broadcast carries the file path as Argv1.
			            kmi.smarts.lib.SMARTSModule.broadcast(msg);
			        	}
			        catch(Exception e) {UserMsg.error("Failed to write/broadcast json file in OASISAlarms Module.  Error: " + e);}
			        finally
			        	{
			        	if (bw != null)
			        		{
			        		try {bw.close();} catch(IOException e) {}
			        		}
			        	}
					}
		    	}
		    }
		}
	public static class oldFileDeleter extends Thread 
		{
		private final OASISAlarms owner;

		public oldFileDeleter(OASISAlarms owner)
			{
			this.owner = owner;
			}

		public void oldFileDeleter()
			{
			}

		public void run(){
			File file = new File("/tmp/");
			file.mkdirs();
				File[] fileArray;
				// Runs once at start-up, removing every /tmp entry named OASISjson*, with a 100 ms
				// pause per entry listed.
				if ((fileArray = file.listFiles()).length > 0)
					{
				    for (int i = 0; i < fileArray.length; i++)
				    	{
				    	Misc.sleep(100);
				        if (fileArray[i].getName().startsWith("OASISjson"))
				        	{
				            fileArray[i].delete(); 
				        	}
				        }
					}
		}
	}
		

/**
 * Background thread for serial I/O.
 */
protected static class AlarmWorker extends Thread
	{
	static final int CMD_MODE =		0xfe;
	static final int CMD_DEVICE =	0xfc;
	static final int CMD_REPORTING=	0x1b;
	static final int CMD_SETRELAYS=	0x28;
	static final int CMD_GETRELAYS=	0x18;
	static final int CMD_COMTEST=	0x21;
	static final int CMD_RESPONSE=	0x55;

	// ProXR stuff
	static final int CMD_DEVICE_XR=	0x31;
	static final int DEVICE0 = 0;
	static final int DEVICE0_XR = 1;


	static final int ALARM_INIT =	0x00;
	static final int ALARM_SCAN =	0x01;

	/** Delay between serial out chars for open-loop tests
	  */
	static final int	DELAY_OPENLOOP	= 100;

	/** Short delay length
	  */
	static final int	DELAY_SHORT = 500;

	/** Main delay length
	  */
	static final int	DELAY_NORMAL = 1000;

	/** Interchar spacing used elsewhere
	  */
	static final int	DELAY_SPACING = 20;

	/** How many times a failed relay read is retried before reinitializing
	 */
	static final int	RECHECK_COUNT = 3;

	private final OASISAlarms owner;

	/**
	 * Create with parent
	 */
	public AlarmWorker(OASISAlarms owner)
		{
		this.owner = owner;
		// The thread starts as soon as the module object is built, before onCreate reads the port
		// settings. mainLoop reads them only after its initial 2 s wait.
		start();
		}

	/**
	 * Thread's entry point for I/O
	 */
	public void run()
		{
		try
			{
			mainLoop();
			}
		catch(Exception e)
			{
			UserMsg.error("I/O error in Alarm worker thread: " + e);
			}
		}
		
	/**
	 * Bascially wrapped by run(), and carries the bulk of the thread's execution
	 */
	private void mainLoop() throws Exception
		{
		OutputStream oStrm;
		InputStream iStrm;
		int state = ALARM_INIT;
		int correctCount = 0;	// remaining retries for a failed relay read

		Misc.sleep(2000);
		
		if(owner.isDebugMask(2))
			System.out.print("Alarm thread started");

		// Set up the interface: serial board if a port is configured, otherwise IP
		DataConnection cnx = null;
		if(owner._comPort != null)
			{
			SimpleSerialPort ss = null;

			if(owner._portParams != null && owner._portParams.length() > 0)
				ss = new SimpleSerialPort(owner._comPort, owner._baudRate, owner._portParams);
			// An empty or absent PortParams falls back to "8N1U".
			if(ss == null)
				ss = new SimpleSerialPort(owner._comPort, owner._baudRate, "8N1U");

			cnx = ss;
			}
		else if(owner._ipAddress != null)
			{
			SimpleSerialPort ss = null;
			cnx = new SimpleSocket(owner._ipAddress, owner._ipPort);
			}

		// Closing first and waiting 2 s means each start begins from a closed connection.
		cnx.disconnect();
		Misc.sleep(2000);
		cnx.connect();

		oStrm = cnx.getOutputStream();
		iStrm = cnx.getInputStream();

		UserMsg.info("Alarm loop started");

		if(owner.isDebugMask(2))
			System.out.print("Alarm loop started");

		while(!owner.isQuit() && !SMARTSModule.isShutdownPending())
			{

			// Only Audible, Duration, External and Pulsed are reread here. Other settings take
			// effect only through onCreate.
			if(owner.isConfigChanged())
				owner.rereadDynamicParameters();

			switch(state)
				{
				case	ALARM_INIT:

					// Configure before continuing
					if(owner._commandSet.equalsIgnoreCase("X600M"))
						{
						String cmd1 = "";

						// If we're using a relay for the WD, then set its state.
						if(owner._wdRelay != 0)
							cmd1 = "relay" + owner._wdRelay + "State=" + owner._wdState + "&";

                        // Add the watchdog timer to the command
						String cmd = cmd1 + "watchdog=" + owner._wdTimer;

						// If the watchdog comes back set, then we've connected.
						owner._x600MStates = new Hashtable();

						if(owner.sendX600MCommand(cmd))
							{
							// Did this work?
                            String sWDSetting = null;
							sWDSetting = (String)owner._x600MStates.get("watchdog");
							// A missing or non-positive watchdog value leaves state at ALARM_INIT.
							// The break exits the switch and the next pass tries again.
							if(sWDSetting == null || Misc.atoi(sWDSetting) <= 0)
								break;

							if(owner.isDebugMask(8))
							    System.out.println("OASISAlarms: Initialization complete");
							state = ALARM_SCAN;
	    	                correctCount = RECHECK_COUNT;
							}
						// The X600M goes on to the scan in the same pass
						}
					else
						{
						// MODE to terminal
						osWrite(oStrm, CMD_MODE);
						Misc.sleep(owner._spacing);

						if(owner._commandSet.equalsIgnoreCase("ProXR"))
							{
							// Raw writes skip the osWrite spacing and debug echo; the explicit
							// sleep supplies the gap.
							oStrm.write(CMD_DEVICE_XR);           // seems to be unique for the ProXR
							Misc.sleep(owner._spacing);
							oStrm.write(DEVICE0_XR);
							}
						else
							{
							oStrm.write(CMD_DEVICE);		// Assume standard
							Misc.sleep(owner._spacing);
							oStrm.write(DEVICE0);
							}

						dbNL();
						Misc.sleep(100);

						osWrite(oStrm, CMD_MODE);
						Misc.sleep(owner._spacing);

						osWrite(oStrm, CMD_REPORTING);	// Reporting mode
						dbNL();
						purge(iStrm);

						osWrite(oStrm, CMD_MODE);
						Misc.sleep(owner._spacing);
								
						osWrite(oStrm, CMD_COMTEST);
						Misc.sleep(owner._spacing);

						dbNL();

						if(getResult(iStrm) == CMD_RESPONSE)
							{
							if(owner.isDebugMask(8))
								System.out.println("OASISAlarms: Initialization complete");
							state = ALARM_SCAN;
							correctCount = RECHECK_COUNT;
							}
						break;
						}

				// Read the relay state and set it to match the alarm state.
				case	ALARM_SCAN:
					// With a Duration set, the alarm clears itself once the reset time passes,
					// even without an AlarmReset broadcast.
					if(	owner._triggerLevel > 0 &&
						owner._alarmDuration > 0 &&
						System.currentTimeMillis() > owner._alarmResetTime)
						{
						owner._triggerLevel = 0;
						owner._audible = false;
						}

					boolean audibled = false;

					// Pulse the audible output, or drive it constantly if not pulsed
					if(owner._pulsedAudible)
						{
						if(owner._audible)
							{
							if(	owner._snoozeCount < owner.SNOOZE_ALERT &&
								(owner._snoozeCount % 3) < 2)
								audibled = true;

							// Audible pulse pattern: counts 0,1,3,4,6,7 sound (count % 3 < 2,
							// below SNOOZE_ALERT 9). That is six beeps in the first nine scan
							// passes, then silence until the count wraps at SNOOZE_MAX 60. With
							// DELAY_NORMAL each pass is at least one second.
							if(++owner._snoozeCount >= owner.SNOOZE_MAX)
								owner._snoozeCount = 0;
							}
						}
					else
						audibled = owner._audible;
					
					int nAlarm ;
					
					// Types 2 and 3 both use the second bit layout; any other value uses the old
					// layout.
					if(RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 2 || RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 3)
						{
						nAlarm = 0;
						if(owner._triggerLevel > 0)
						    {
						    // Level bits (0x01-0x08), audible 0x10 and the 0x20/0x40/0x80 extras
						    // never overlap, so adding them equals OR-ing them. For example, level
						    // 3 with audible and always-on gives 0x04 + 0x10 + 0x20 = 0x34.
						    nAlarm = owner._alarmMasks2[owner._triggerLevel] + (audibled ? owner.STATUS2_AUDIBLE : 0);
						    }
						else	// We're off. Check for base display
						    {
						    // In the second alarm type no level bit is set at level 0; only
						    // audible and the extras below can light.
						    nAlarm = 0 + (audibled ? owner.STATUS2_AUDIBLE : 0);
						    }
						if(owner._heartBeat == false)
						    {
						    nAlarm += owner._alarmMasks2[6];
						    }
						else	// Check for IDLE color change
						    {
						    if(owner._hbState == 1)   // If state is ON set the always-on bit (alarmMasks2[6])
							{
							nAlarm += owner._alarmMasks2[6];
							}

						    // With heartbeat on, the always-on bit is set for one HB_INTERVAL (30
						    // s) and clear for the next, so it blinks.
						    if(System.currentTimeMillis() > owner._heartBeatNextTime)   // Toggle the heartbeat state
							{
							owner._heartBeatNextTime = System.currentTimeMillis() + owner.HB_INTERVAL;
							if(owner._hbState == 0)
							    {
							    owner._hbState = 1;
							    }
							else
							    {
							    owner._hbState = 0;
							    }
							}
						    }
						    
						if(owner.eventTriggered)
							{
							nAlarm += owner._alarmMasks2[7];		
							}
						
						if(owner.SOHTriggered)
							{
							nAlarm += owner._alarmMasks2[8];		
							}
						}
					else //Old alarms
						{
						// Level 0 and 1 both map to green here, so the old alarm type lights green
						// even with no trigger.
						nAlarm = owner._alarmMasks[owner._triggerLevel] + (audibled ? owner.STATUS_AUDIBLE : 0);
						}
					
					// Set up the command, exec and read out what it's doing
					int reading = -1;

					if(owner._commandSet.equalsIgnoreCase("X600M"))
						{
						String cmd1 = "";
						if(owner._wdRelay != 0)
							cmd1 = "relay" + owner._wdRelay + "State=" + owner._wdState + "&";

                        // Add the watchdog timer to the command
						String cmd = cmd1 + "watchdog=" + owner._wdTimer;

						owner._x600MStates = new Hashtable();

						if(owner.sendX600MCommand(cmd))
							{
							int currentSet = 0;
							boolean gotSome = false;

							for(int x = 1; x <= 10; x++)
								{
								if(x == owner._wdRelay)
									continue;
								
								String ss = "relay" + x;
								String sr = (String)owner._x600MStates.get(ss);
								if(sr != null)
									{
									// Shift this current state into position
									currentSet |= Misc.atoi(sr) << (x - 1);
									gotSome = true;
									}
								}

							// Did this work?
							if(gotSome)
								reading = currentSet;
							}
						}
					else
						{
						osWrite(oStrm, CMD_MODE);		// Set terminal mode
						Misc.sleep(owner._spacing);

						osWrite(oStrm, CMD_GETRELAYS);		// Get relay states
						Misc.sleep(owner._spacing);

						dbNL();
						reading = getResult(iStrm);
						}

					// A reading of -1 means no usable reply. Any other mismatch means the relays
					// must be rewritten.
					if(reading != nAlarm)
						{		
						if(reading == -1)
							{
							// Illegal value. Recover. And quickly.
							if(--correctCount >= 0)
								{
								Misc.sleep(DELAY_SHORT);
								continue;
								}
				
							state = ALARM_INIT;
							// The board may have dropped the connection: it is opened afresh before INIT writes
							cnx.disconnect();
							while(!owner.isQuit())
								{
								Misc.sleep(2000);
								try	{
									cnx.connect();
									break;
									}
								catch(IOException e)
									{
									System.err.println(getName() + ": " + e.toString());
									}
								}
							oStrm = cnx.getOutputStream();
							iStrm = cnx.getInputStream();
							break;
							}
	
						if(owner._commandSet.equalsIgnoreCase("X600M"))
							{
							String cmd = "";

							// Set each relay in turn
							for(int x = 1; x <= 10; x++)
								{
								if(x != owner._wdRelay)
									{
									String ss = "relay" + x + "State=";
	
									// Uses the same relay-to-bit mapping as the read-back, with
									// relay x driven from bit x-1. The watchdog relay instead gets
									// _wdState.
									if((nAlarm & (1 << (x - 1))) == 0)
										ss += "0";
									else
										ss += "1";
									
									if(cmd.length() == 0)
										cmd = ss;
									else
										cmd += "&" + ss;
									}
								else if(x == owner._wdRelay)	// Or reassert the watchdog
									{
									String ss = "relay" + owner._wdRelay + "State=" + owner._wdState;

									if(cmd.length() == 0)
										cmd = ss;
									else
										cmd += "&" + ss;
									}
								}

							// Add the watchdog timer to the command
							cmd += "&watchdog=" + owner._wdTimer;

							if(!owner.sendX600MCommand(cmd))
								{
								Misc.sleep(DELAY_SHORT);
								// A failed write is retried on the next pass after only
								// DELAY_SHORT.
								continue;
								}
							}
						else
							{	
							osWrite(oStrm, CMD_MODE);		// Set terminal mode
							Misc.sleep(owner._spacing);

							osWrite(oStrm, CMD_SETRELAYS);	// Set relays
							Misc.sleep(owner._spacing);

							osWrite(oStrm, nAlarm);
							Misc.sleep(owner._spacing);

							dbNL();
							if(getResult(iStrm) != CMD_RESPONSE)
								{
								Misc.sleep(DELAY_SHORT);
								continue;
								}
							}
						// A successful write restores the full retry allowance.
						correctCount = RECHECK_COUNT;
						}
				}	//	switch

				Misc.sleep(DELAY_NORMAL);
			}

		// If we're here, we're shutting down. Cut nuisance alarms and shut down.

		if(owner.isDebugMask(2))
			System.out.print("Alarm thread exiting");

		// On exit all alarm relays are cleared so no alarm stays lit after the module stops.
		if(owner._commandSet.equalsIgnoreCase("X600M"))
			{
			String cmd = "";
			for(int x = 1; x <= 10; x++)
				{
				if(x != owner._wdRelay)
					cmd += (cmd.length() == 0 ? "" : "&") + "relay" + x + "State=0";
				}
			owner.sendX600MCommand(cmd);
			}
		else
			{
			osWrite(oStrm, CMD_MODE);		// Set terminal mode
			osWrite(oStrm, CMD_SETRELAYS);	// Set relays
			osWrite(oStrm, 0);		// ALL off
			dbNL();
			}
		}

	/**
	 * Recover the inbound garbage
	 */
	void purge(InputStream iStrm)
		{
		int nwaits = 20;

		try	{
			// nwaits never resets, so purging ends after 21 empty polls of 50 ms in total, however
			// many bytes arrive in between.
			while(nwaits >= 0)
				{	
				if(iStrm.available() > 0)
					{
					iStrm.read();
					}
				else
					{
					Misc.sleep(DELAY_SHORT / 10);
					nwaits--;
					}
				}
			}
		catch(IOException e)
			{
			}
		}


	/**
	 * Returns int result of previous command; -1 on timeout
	 */
	int getResult(InputStream iStrm)
		{
		// Read a single byte. Timeout if too many seq missed chars

		int result = -1;

		try	{
			int ch;
			int nwaits = 20;

			// Waits at most 21 polls of 50 ms (about 1.05 s) and returns only the first byte that
			// arrives.
			while(nwaits >= 0)
				{	
				if(iStrm.available() > 0)
					{
					result = ch = iStrm.read();
					if(owner.isDebugMask(2))
						System.out.println("<" + Misc.toHex(ch, 2) + ">");
					break;
					}
				else
					{
					Misc.sleep(DELAY_SHORT / 10);
					nwaits--;
					}
				}

			if(nwaits < 0)
				{
				if(owner.isDebugMask(2))
					System.out.println("<-->");
				}
			}
		catch(IOException e)
			{
			}
		return result;
		}


	/**
	 * Send a single character to the OASIS board
	 */
	void osWrite(OutputStream oStrm, int c)
		{
		if(owner.isDebugMask(2))
			System.out.print("[" + Misc.toHex(c, 2) + "]");
		
		try	{
			oStrm.write(c);
			// Every byte is followed by _spacing ms; callers that also sleep add to this gap.
			Misc.sleep(owner._spacing);
			}
		catch(IOException e)
			{
			System.err.println(getName() + ": " + e.toString());
			}
		}

	/**
	 * Take a line out
	 */
	void dbNL()
		{
		if(owner.isDebugMask(2))
			{
			System.out.println("");
			}
		}
	} // class Alarm worker


private static class SOHWorker extends Thread {
	final int SOH_TEMPERATURE = 0;
	final int SOH_HUMIDITY = 1;
	final int SOH_BATTERY = 2;
	final int SOH_VOLTAGE = 3;
	final int SOH_DATAFLOW = 4;
	final int SOH_CLKQUAL = 5;
	final int SOH_DRIFT = 6;
	final int SOH_STORAGE = 7;
	final int SOH_OK = 8;
	long msgTimes[];

	private final OASISAlarms owner;

	private SOHWorker(OASISAlarms owner) {
		this.owner = owner;
	}

	public void run() {
		// Starting at -1 guarantees the first pass reports either a fault or OK.
		int lastState = -1;
		int currentState = 0;
		double lastDataFlow = 0;
		long whenLastDataFlow = -1;
		Misc.atoi(owner.getConfig().getValue(SOHGPIO));
		msgTimes = new long[9];

		for (int j = 0; j <= SOH_OK; j++) msgTimes[j] = -1;

		while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {
			// Any single failing check on any DIG sets the state to 1. SOHTriggered changes only
			// when the overall state changes.
			currentState = 0;

			Parameters params = RuntimeParams.getParams();

			for (int i = 0; i < owner._digCount; i++) {
				String dig = "dig" + (i + 1);
				String digSite = RuntimeParams.getParams().getValue(dig + ".Name");
				String ref = dig;
				// When republishing on a unit that is neither a Rock nor a TSA, station values are
				// looked up under the ".dig1" sub-name.
				if ((!owner._iAmARockOrTSA) && RuntimeParams.getParams().getBoolean("Republish", false))
					ref += ".dig1";

				/* Local Temperature: acceptable range is -20 to 65 C. */

				double value;
				String svalue = params.getValue(ParamsList.tokenize("$sta$." + "LocalTemperature", "sta", ref));
				if(svalue != null)
					{
					value = Misc.atod(svalue);

					if ((value < -20) || (value > 65)) {
						sohMessage(SOH_TEMPERATURE, "- Temperature fault on " + digSite + " (" + value + "C)");
						currentState = 1;
					}
					}

				/* Local Humidity: 60% and above is a fault. */
				svalue = params.getValue(ParamsList.tokenize("$sta$." + "LocalHumidity", "sta", ref));
				if(svalue != null)
					{
					value = Misc.atod(svalue);
					if (value >= 60) {
						sohMessage(SOH_HUMIDITY, "- Humidity fault on " + digSite + " (" + value + "%)");
						currentState = 1;
					}
					}

				/* Local Battery: on a DIG that is neither a Rock nor a TSA any positive
					reading is a fault; otherwise readings below the battery limit are. */
				svalue = params.getValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", ref));
				if(svalue != null)
					{
					value = Misc.atod(svalue);

					boolean sdai = params.getBoolean("dig" + (i + 1) + ".Rock", false);
					boolean isLCS = params.getBoolean("dig" + (i + 1) + ".TSA", false);
					if ((!SMARTSUtil.iAmARockOrTSA()) && (!sdai) && (!isLCS)) { // a non-TSA, non-rock DIG
					if (value > 0) {
						sohMessage(SOH_BATTERY, "- Battery fault on " + digSite + " (" + value + "V)");
						currentState = 1;
					}
					}
					else {
						if (value < owner._sohLimitBattery) {
						sohMessage(SOH_BATTERY, "- Battery fault on " + digSite + " (" + value + "V)");
						currentState = 1;
					}
					}
					}

					svalue = params.getValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", ref));
					if(svalue != null)
						{
					value = Misc.atod(svalue);

					if (value < owner._sohLimitVoltage) {
						sohMessage(SOH_VOLTAGE, "- Voltage fault on " + digSite + " (" + value + "V)");
						currentState = 1;
					}
					}

				double currentDataFlow = params.getDouble("DataIntegrator.NGroupsPublished", 0);
				// A fault is raised when the published group count stays unchanged longer than the
				// limit. Any change resets the timer.
				if (owner._sohLimitDataFlow > 0 && currentDataFlow == lastDataFlow) {
					long now = System.currentTimeMillis();
					if (now > (whenLastDataFlow + owner._sohLimitDataFlow)) {
						sohMessage(SOH_DATAFLOW, "- Data flow fault");
						currentState = 1;
					}
				}
				else {
					whenLastDataFlow = System.currentTimeMillis();
					lastDataFlow = currentDataFlow;
				}

				svalue = params.getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", ref));
				if(svalue != null)
					{
					value = Misc.atod(svalue);

					if (value < owner._sohLimitTimeQuality) {
						sohMessage(SOH_CLKQUAL, "- Clock quality fault: on " + digSite + " (" + value + "%)");
						currentState = 1;
					}
					}

				svalue = params.getValue(ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", ref));
				if(svalue != null)
					{
					value = Misc.atod(svalue);
				double scale = 1000;
				double limit = 5;
				String units = "us";
				String timing = params.getValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", ref));
				if((timing != null) && (timing.equalsIgnoreCase("NTP")))
					{
					scale = 1e6;
					limit = 10;
					units = "ms";
					}
				// Clock drift filter
				if (owner._sohLimitDrift > 0) limit = owner._sohLimitDrift;
				// Non-NTP values are divided by 1000 and compared with 5 us; NTP values are
				// divided by 1e6 and compared with 10 ms. For example, 7000 without NTP gives 7
				// us, which is a fault. A positive SOHLimitDrift replaces the limit in both cases.
				double dtmp = value / scale;
				if (Math.abs(dtmp) > limit) {
					sohMessage(SOH_DRIFT, "- Clock drift fault: on " + digSite + " ("+ dtmp + units + ")");
					currentState = 1;
				}
				}

				// Disk storage filter; issued once per DIG
				String path = FileUtil.fixPath(params.getValue("DataDir", ""));
				if (!path.endsWith(File.separator)) path = path + File.separator;
				long Avail = JSupport.getDiskKBTotal(path);
				double used = 0;

				// Long arithmetic truncates the percentage: 1000 KB total with 40 KB free gives
				// 96, which reaches the default 95. A zero total leaves used at 0.
				if (Avail != 0) used = ((Avail - JSupport.getDiskKBAvailable(path)) * 100) / Avail;
				if (used >= owner._sohLimitStorage) {
					sohMessage(SOH_STORAGE, "- Storage filled fault on " + digSite + " (" + used + "%)");
					currentState = 1;
				}
			}

			// Is the SOH state at a new level? Fire the proper pulse.

			if (lastState != currentState) {
				if (currentState != 0) {
					owner.SOHTriggered = true;
					owner.checkAndSet(SOHGPIO, On, SOHGPIO);
				}
				else {
					sohMessage(SOH_OK, "OK");
					owner.SOHTriggered = false;
					owner.checkAndSet(SOHGPIO, Off, SOHGPIO);
				}

				lastState = currentState;
			}

			Misc.sleep(2000);
		}
}

		void sohMessage(int msgClass, String msg) {
			long now = System.currentTimeMillis();
			// Each fault class is logged at most once per 15 minutes; -1 means it may log now. For
			// example, a temperature fault at time t is silent until t + 900000 ms.
			if (now > msgTimes[msgClass]) {
				UserMsg.error(owner._moduleName + ": SOH Check " + msg);
				if (msgClass == SOH_OK) {

					// Everything is OK. Re-arm all the fault messages and
					// suppress further OK messages until a fault is reported.

					for (int j = SOH_TEMPERATURE; j < SOH_OK; j++) {
						msgTimes[j] = -1;
					}

					// OK is then never older than now, so it is not repeated until a fault re-arms
					// it with -1.
					msgTimes[SOH_OK] = 0x7fffffffffffffffL; // Max long
				}
				else {
				
					// Something is wrong. Re-arm the OK message and hold this fault for 15 minutes.
					msgTimes[SOH_OK] = -1;
					// 15 minutes = 900000 ms.
					msgTimes[msgClass] = now + (15 * 60 * 1000);
				}
			}
		}
	}
}
