/*
 * Serves an interactive text console over a TCP connection for the station software. Each
 * connection is first checked against an address whitelist and an optional password. After that,
 * each typed line is split into a command word and arguments and dispatched by reflection to a
 * public method named with a group prefix such as cmdstd_ or cmdadvrock_ followed by the
 * upper-case command. Most commands either print local information or pack their arguments into a
 * Parameters message (Argc, Argv0..n) and broadcast it to the other modules. Replies come back
 * through onBroadcast, which forwards notices to the session and fills the shared fields read by
 * the AQ display and calibration loops. Unit-type flags, refreshed on every command, decide which
 * prefix groups are searched and listed; a helper thread suspends and resumes triggering around
 * sensor step tests.
 */
package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ConsoleBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.EventMgr;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Session I/O (_rxWorker), the echo settings, batch handling and the prompt are not declared here
 * and come through ConsoleBase. The methods below are callbacks invoked by that chain and by the
 * module framework, plus the cmd*_ handlers reached through routeCommand.
 */
public class CommandConsole extends ConsoleBase 
{
	/**
	 * Shared empty default for parameter lookups and the value stored in the command hashtables,
	 * where only the key matters.
	 */
	private static final String _blank = "";
	/**
	 * Column width used by displayCommands: shorter names are padded with spaces so five fit a
	 * row, and longer names get no padding.
	 */
	private static final int CMD_LEN = 15;

	/**
	 * Station id read from hardware config key SMARTSId in onCreate ("Unk" when absent) and shown
	 * in the welcome line.
	 */
	private String _smartsID	= null;
	/**
	 * Sequence sent by CLS, by DATAFLOW and AQ before each redraw, and after a correct password,
	 * to clear the terminal.
	 */
	private String _clsStr		= "\033[H\033[J";
	/**
	 * Compared in onBroadcast: 1 or more forwards CriticalMsg, 2 or more adds LogMsg, and only
	 * exactly 99 adds DebugMsg, so 99 shows all three kinds. It is reset to 1 on disconnect.
	 */
	private int _msgLevel		= 1;	// 0=None, 1=Critical, 2=All, 99=Debug
	/**
	 * Failed password count for the current connection; reset in onConnect, and the third failure
	 * closes the session.
	 */
	private int _loginAttempts	= 0;
	/**
	 * Upper-case command names that routeCommand refuses and listCommands hides; rebuilt from
	 * scratch by rereadDynamicParameters.
	 */
	private Hashtable _disabledCmds	= new Hashtable();
	/**
	 * Commands refused while a batch file is running; filled once in onCreate.
	 */
	private Hashtable _noBatchCmds	= new Hashtable();
	/**
	 * Captured in onConnect before echo may be forced off for the password prompt;
	 * validatePassword restores it after a correct password.
	 */
	private boolean _startupEchoState	= false;	// Initial state of Echo before login
	/**
	 * Unit-type flags copied from SMARTSUtil and RuntimeParams at the start of every onCommand
	 * call, so they follow changes without a restart. They choose which prefix groups routeCommand
	 * and HELP search.
	 */
	private boolean _iAmARock	= false;
	private boolean _iAmARock2	= false;
	private boolean _iAmAnEtna2	= false;
	private boolean _iAmAnICOBI3= false;
	private boolean _iAmAPebble	= false;
	private boolean _iAmATSA	= false;
	private boolean _iAmARockOrTSA = false; 
	private boolean _seismometer= false;
	
	/**
	 * Static, so all console instances share it. It is true when persistent config
	 * RegistrationHack is set or the platform is not Windows, and HWID passes it to
	 * JSupport.getMACAddr.
	 */
	private static boolean _registrationHack = false;

	/**
	 * Watchdog zone armed by WATCHDOGTEST; created once per console, so repeated tests reuse the
	 * same zone object.
	 */
	private WatchdogZone _wdTestZone	= new WatchdogZone("WatchdogTest", 2);
	
	/**
	 * Set while the AQ DVM screen loop runs and cleared when it ends.
	 */
	private boolean _aqDVMon			= false;
	/**
	 * One-based group of six channels shown by the AQ display; group 2 covers status entries 6 to
	 * 11.
	 */
	private int _aqDVMgroup				= 1;
	/**
	 * Comma-separated values from the latest AQDVMSTATUS broadcast, one string per element;
	 * replaced as a whole on each message.
	 */
	private Vector _aqDVMstatus			= new Vector();
	/**
	 * Written by onBroadcast on the broadcasting thread and read by the AQ loop on the session
	 * thread, hence volatile.
	 */
	private volatile String aqStatus	= "";
	/**
	 * Flipped by stepOrUnstep; the AQ cleanup sends SNSUNSTEP if it is still set.
	 */
	private boolean _isStep				= false;	//Default state is Unstep

	/**
	 * Address patterns checked by onConnect, rebuilt on every connection; the first entry is
	 * always 127.0.0.1.
	 */
	private Vector _whiteList			= null;
	/**
	 * Initial placeholder that is never started; extendStep replaces it with a new, started thread
	 * whenever the current one is not running.
	 */
	private stepThread _stepThread 		= new stepThread(this);
	
	/**
	 * Handshake with onBroadcast. Calibration code sets _waitingCalResponse, broadcasts, then
	 * polls until a CALIBRATE COMPLETION message clears it. _calResponse stays null on OK or holds
	 * the error text.
	 */
	String _calResponse					= null;
	boolean _waitingCalResponse			= false;
	/**
	 * Head of the list that avxCalibrator constructors build; each new entry is pushed at the
	 * head.
	 */
	avxCalibrator _avxCalibrators		= null;


	/**
	 *	Module overrides
	 */

	protected void onBroadcast(Parameters p)
	{
		// Receives every module broadcast; messages are ignored unless a session is connected.
		// Argv0 selects the handling: NOTIFY and CONSOLEMSG print to the session, CALIBRATE
		// COMPLETION ends a calibration wait, and AQDVMSTATUS refreshes the AQ display text.
		if (_rxWorker == null) return;
		DataConnection conn = _rxWorker.connection();
		if ((conn == null) || !conn.isConnected()) return;

		String argv0 = p.getValue("Argv0", _blank);
		if (argv0.equalsIgnoreCase("NOTIFY"))
		{
			String argv1 = p.getValue("Argv1", _blank);
			// Each notice kind has its own threshold against _msgLevel; Argv2 carries the text.
			if ((_msgLevel >= 1) && argv1.equalsIgnoreCase("CriticalMsg"))
			{
				_rxWorker.tx("CRITICAL: " + p.getValue("Argv2", _blank) + "\r\n");
			}
			else if ((_msgLevel >= 2) && argv1.equalsIgnoreCase("LogMsg"))
			{
				_rxWorker.tx("LOG: " + p.getValue("Argv2", _blank) + "\r\n");
			}
			else if ((_msgLevel == 99) && argv1.equalsIgnoreCase("DebugMsg"))
			{
				_rxWorker.tx("DBG: " + p.getValue("Argv2", _blank) + "\r\n");
			}
		}
		else if (argv0.equalsIgnoreCase("CONSOLEMSG"))
		{
			// Printed whatever the message level, then the prompt is redrawn; the prompt appears
			// only once logged in.
			_rxWorker.tx(p.getValue("Argv1", _blank) + "\r\n");
			conditionalPrompt();
		}
		else if (argv0.equalsIgnoreCase("CALIBRATE"))
		{
			// Only the COMPLETION sub-message is handled; anything else under CALIBRATE is
			// ignored.
			if (p.getValue("Argv1", _blank).equalsIgnoreCase("COMPLETION"))
			{
				if (p.getValue("Argv2", _blank).equalsIgnoreCase("OK"))
				{
					_calResponse = null;
				}
				else
				{
					//  Collect all arguments into the error text
					_calResponse = "ERROR";
					// The loop starts at Argv0, so the text repeats the command words: with Argc 3
					// and Argv2 FAIL it becomes "ERROR CALIBRATE COMPLETION FAIL".
					int argc = p.getInt("Argc", 0);
					for (int i = 0; i < argc; i++)
					{
						_calResponse = _calResponse + " " + p.getValue("Argv" + i, _blank);
					}
				}
				// Cleared last, so the polling loop in the calibration methods finds _calResponse
				// already set when it stops waiting.
				_waitingCalResponse = false;
			}
		}
		else if (argv0.equalsIgnoreCase("AQDVMSTATUS"))
		{
			// Defaults to three zeros when Argv1 is absent.
			StringTokenizer st = new StringTokenizer(p.getValue("Argv1", "0,0,0"), ",");
			_aqDVMstatus = new Vector();
			while (st.hasMoreTokens()) _aqDVMstatus.add(st.nextToken());

			// If the chosen group starts past the received values, it falls back to group 1: with
			// 8 values, group 3 would start at index 12, so it resets.
			if (((_aqDVMgroup - 1) * 6) >= _aqDVMstatus.size()) _aqDVMgroup = 1;

			//  Show the values of the selected group of six channels
			String status = _blank;
			// Walks at most six entries of the group and stops at the last value. With 8 values
			// and group 2, i runs 6 and 7 and breaks after index 7, giving two values, each
			// followed by two spaces.
			for (int i = (_aqDVMgroup - 1) * 6; i < (_aqDVMgroup * 6); i++)
			{
				status = status + _aqDVMstatus.elementAt(i) + "  ";
				if ((i + 1) == _aqDVMstatus.size()) break;
			}
			// A single reference write; the AQ loop prints whichever string is current on its next
			// one-second redraw.
			aqStatus = status;
		}
	}

	/**
	 * Called by the module framework before connections are served; sets up the station id,
	 * dynamic settings, the host-service entry and the batch blocklist.
	 */
	protected void onCreate() throws SMARTSException
	{
		super.onCreate();

		setReadyForShutdown();

		_smartsID	= getHardwareConfig().getValue("SMARTSId", "Unk");

		// Logical OR: any non-Windows platform turns the flag on whatever the config value.
		_registrationHack = SMARTSModule.getPersistentConfig().getBoolean("RegistrationHack", false)
		                    || !Misc.isWindows();
		
		// Builds echo settings and _disabledCmds now; every onConnect reads them again.
		rereadDynamicParameters();

		// Advertises this console as "class:port" under HostServices; HOSTSERVICES prints that
		// parameter back with '~' shown as spaces.
		RuntimeParams.appendParam("HostServices", getClassName() + ":" + _tcpPort);

		// Fill-in hashtable of commands that are not allowed within a batch file
		_noBatchCmds.put("MKBATCH", "");
		_noBatchCmds.put("RUN", "");
	}

	/**
	 * Declared final: this console takes no data deliveries, so any arrival is only logged as an
	 * error.
	 */
	protected final void onArrival(String name, SMARTSData data)
	{
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}

	/**
	 *	Determines whether a string (s) matches a pattern in which '*' and ',' act as wildcards
	 */
	public static boolean wildcardMatch(String regex, String s) {
		// A null pattern matches anything. Otherwise this fills a match table row by row: curr[j]
		// true means the first j pattern characters can match the input read so far. '*' matches
		// zero or more characters, ',' matches exactly one character of any kind, and any other
		// character must be equal. A char 0 is appended to both strings so the last step forces
		// the pattern's end to line up with the input's end.
		if (regex == null) return(true);
		s = s + (char) 0;
		regex = regex + (char) 0;
		int m = regex.length();
		boolean[] prev = new boolean[m+1];
		boolean[] curr = new boolean[m+1];

		curr[0] = true;
		for (int i = 0; i < s.length(); i++) {
		  prev = curr;
		  curr = new boolean[m+1];
		  char a = s.charAt(i);

		  for (int j = 0; j < m; j++) {

			char b = regex.charAt(j);
			// Writing into prev lets '*' match the empty string: because j runs upward, the next
			// column of the same row becomes reachable before it is read.
			if (prev[j] && b == '*') prev[j+1] = true;

			if (prev[j] && a == b) curr[j+1] = true;
			if (prev[j] && b == ',') curr[j+1] = true;
			// Staying on column j lets '*' take this character and keep matching more; moving to
			// j+1 ends the star run here.
			if (prev[j] && b == '*') curr[j]   = true;
			if (prev[j] && b == '*') curr[j+1] = true;
		  }
		}
		// Column m is reached only if the whole pattern, including its 0 sentinel, was used up
		// together with the last input character.
		return curr[m];
	}

	/**
	 * Runs for each new connection. It resets login state, rereads settings, enforces the address
	 * whitelist, negotiates echo, prints the welcome, then either logs in at once or starts the
	 * password dialog. The whitelist check comes first, so a refused client gets only "Bye" and no
	 * banner or prompt.
	 */
	public void onConnect()
	{
		// Login state and the attempt count belong to one connection, so they are reset before
		// anything else.
		_rxWorker.loggedIn(false);
		_loginAttempts = 0;

		rereadDynamicParameters();

		String remoteAddr = "127.0.0.1";
		StringTokenizer st = new StringTokenizer(((SimpleSocket)_rxWorker.connection()).getRemoteAddressString());
		if (st.hasMoreTokens()) remoteAddr = st.nextToken();
		// Own inside address, used below to build the default subnet pattern.
		String myIP = Misc.getMyInsideIPAddress(false);

		// A WhiteList setting made only of separators counts as absent and falls through to the
		// default list.
		String whiteListPars = getConfig().getValue("WhiteList");
		if (whiteListPars != null) {
			st = new StringTokenizer (whiteListPars, " ,;");
			if (st.countTokens() > 0) {
				_whiteList = new Vector();
				// Loopback is always allowed, ahead of the configured patterns, which are split on
				// spaces, commas and semicolons.
				_whiteList.add("127.0.0.1");
				while (st.hasMoreTokens()) {
					_whiteList.add(st.nextToken());
				}
			}
			else {
				whiteListPars = null;
			}
		}
		if (whiteListPars == null) {
			_whiteList = new Vector();
			_whiteList.add("127.0.0.1");
			st = new StringTokenizer(myIP, ".");
			if (!remoteAddr.equalsIgnoreCase("127.0.0.1") && st.countTokens() == 4) {
				String addr = st.nextToken() + "." +
							st.nextToken() + "." +
							st.nextToken() + "." + "*";
				_whiteList.add(addr);
			 }
		}
		// Both branches above set _whiteList, so this check runs on every connection. Patterns are
		// tried with wildcardMatch, and the first hit allows access.
		if (_whiteList != null) {
			boolean allowed = false;
			for (int i = 0; i < _whiteList.size(); i++) {
				if (wildcardMatch((String)_whiteList.get(i), remoteAddr)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				UserMsg.error(getName() + ": Access denied from " + remoteAddr);
				_rxWorker.tx("\r\nBye\r\n");
				// Waits two seconds after sending Bye, then disconnects and returns before any
				// banner or prompt is sent.
				Misc.sleep(2000);
				_rxWorker.disconnect();

				return;
			}
		}

		// With AutoEcho on, a fixed byte sequence is sent before the banner; only element 4
		// changes, chosen from the current Echo setting.
		if (getAutoEcho())
		{
			byte[] autoEchoOn =
			{
				(byte)0xFF,
				(byte)0xFB,
				(byte)0x03,
				(byte)0xFF,
				(byte)0xFB,
				(byte)0x01,
				(byte)0xFF,
				(byte)0xFE,
				(byte)0x22
			};

			//  Turn auto echo on or off depending on the default setting
			if (getEcho())
			{
				autoEchoOn[4] = (byte)0xFB;
			}
			else
			{
				autoEchoOn[4] = (byte)0xFC;
			}

			// Send the telnet option negotiation
			_rxWorker.tx(autoEchoOn);
		}

		// Remembered before the password branch below can switch echo off, so a correct password
		// can put it back.
		_startupEchoState = getEcho();

		_rxWorker.tx("\r\nWelcome to Station " + _smartsID + "\r\n");

		//  Check to see if the console is required to have a password
		if (getConfig().getValue("ConsolePassword") != null)
		{
			//  Check for no password
			if (getConfig().getValue("ConsolePassword").equalsIgnoreCase("NONE"))
			{
				_rxWorker.loggedIn(true);
				_rxWorker.tx("\r\nOK\r\n\r\n");
			}
			else
			{
				// The timeout worker closes the session after about 30 seconds without a correct
				// password; echo goes off so the typed password is not shown.
				new LoginTimeoutWorker(this, getName(), _rxWorker).start();
				setEcho(false);
				_rxWorker.tx("\r\nEnter password:\r\n\r\n");
			}
		}
		else
		{
			_rxWorker.loggedIn(true);
			_rxWorker.tx("\r\nOK\r\n\r\n");
		}

		// The prompt appears only if an open-access branch logged in; in the password case the
		// user sees only the "Enter password" text.
		conditionalPrompt();
	}

/**
 * Per-connection timer for the password dialog. It wakes every five seconds, and after six
 * wake-ups (30 seconds) with the session still connected and not logged in, it closes the session
 * through cmdstd_EXIT. It stops early when login succeeds, the connection drops, or the console is
 * quitting. It keeps the RxWorker it was started with.
 */
public static class LoginTimeoutWorker extends Thread
{
	//  This worker kills the connection if an authorization is not achieved
	//  in a reasonable amount of time.

	RxWorker	_rxWorker;
	private final CommandConsole _console;

	LoginTimeoutWorker(CommandConsole console, String name, RxWorker rxw)
	{
		super(name);
		_console	= console;
		_rxWorker	= rxw;
	}

	public void run()
	{
		// Seconds left, reduced by 5 per sleep, so the exit happens on the sixth wake-up.
		int remaining = 30;

		while (!_console.isQuit())
		{
			Misc.sleep(5000);
			remaining -= 5;
			// Login and connection are checked after each sleep, so a login just before the time
			// runs out still wins over the timeout test.
			if (_rxWorker.loggedIn()) return;
			if (!_rxWorker.connection().isConnected()) return;
			if (remaining <= 0)
			{
				// Ends the session through the console's EXIT handler, which sends Bye and
				// disconnects.
				_console.cmdstd_EXIT("");
				UserMsg.log(getName() + " Login failed - timeout");
				return;
			}
		}
	}
}

	/**
	 * Rebuilds the echo defaults and the disabled-command set from config and unit type. It is
	 * called from onCreate and every onConnect, so config edits take effect at the next
	 * connection.
	 */
	protected void rereadDynamicParameters()
	{
		setEcho(getConfig().getBoolean("Echo", true));
		setAutoEcho(getConfig().getBoolean("AutoEcho", true));

		// A new table each time, so commands removed from DisabledCmds become usable again; names
		// from config are upper-cased to match routeCommand's keys.
		_disabledCmds = new Hashtable();
		String v = getConfig().getValue("DisabledCmds");
		if (v != null)
		{
			StringTokenizer st = new StringTokenizer(v.toUpperCase());
			while (st.hasMoreTokens()) _disabledCmds.put(st.nextToken(), _blank);
		}

		//  This disables the factory testing commands on Etna2 and Pebble
		if (SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble())
		{
			_disabledCmds.put("CALIBRATE", _blank);
			_disabledCmds.put("CALCHECK",  _blank);
			_disabledCmds.put("DACCHECK",  _blank);
			_disabledCmds.put("EXTCHARGERTEST",  _blank);
			_disabledCmds.put("BATTERYTEST",  _blank);
			_disabledCmds.put("OWSBCHECK", _blank);
			_disabledCmds.put("DSPCMD",    _blank);
			
			// NOISETEST stays enabled on iAmAPebble units and, on iAmAnEtna2 units, only when
			// runtime parameter ETNA2TESTMODE is true.
			if (!SMARTSUtil.iAmAPebble() && !RuntimeParams.getParams().getBoolean("ETNA2TESTMODE", false)) 
				_disabledCmds.put("NOISETEST", _blank);
		}
	
		//  disable etna2 commands for other types of instruments
		if (!SMARTSUtil.iAmAnEtna2()) _disabledCmds.put("SENSORZERO", _blank);
		// disable pebble commands for other types of instruments
		if (!SMARTSUtil.iAmAPebble()) {
			// The PBL commands are hidden and refused on every unit where iAmAPebble() is false.
			_disabledCmds.put("PBLCHL", _blank);
			_disabledCmds.put("PBLDAC", _blank);
			_disabledCmds.put("PBLMPOS", _blank);
			_disabledCmds.put("PBLPUBL", _blank);
			_disabledCmds.put("PBLSCB", _blank);
			_disabledCmds.put("PBLTQ", _blank);
			_disabledCmds.put("PBLVRNG", _blank);
			_disabledCmds.put("PBLZCAL", _blank);
		}
	}

	/**
	 * Only the message level is reset here; login state, attempt count and whitelist are reset by
	 * the next onConnect.
	 */
	public void onDisconnect()
	{
		_msgLevel = 1;
	}

	/**
	 * Entry point for each line. It refreshes the unit flags, takes the first whitespace token as
	 * the command, and either treats that token as a password attempt or routes it. A blank line
	 * only redraws the prompt.
	 */
	public void onCommand(String c)
	{
		StringTokenizer st	= new StringTokenizer(c);
		String command		= null;
		String args			= null;
		
		// Flags are read again on every line rather than fixed at connect time.
		_iAmARock				= SMARTSUtil.iAmARock();
		_iAmARock2				= SMARTSUtil.iAmARock2();
		_iAmAnEtna2				= SMARTSUtil.iAmAnEtna2();
		_iAmAnICOBI3			= SMARTSUtil.iAmAnICOBI3();
		_iAmAPebble				= SMARTSUtil.iAmAPebble();
		_iAmATSA				= SMARTSUtil.iAmATSA();
		_iAmARockOrTSA			= SMARTSUtil.iAmARockOrTSA(); 
		_seismometer			= RuntimeParams.getParams().getBoolean("SeismometerFunctions", false);
	
		if (!st.hasMoreTokens())
		{
			conditionalPrompt();
			return;
		}
		command = st.nextToken();
		// The argument text is c after the command token's length, trimmed, so inner spacing in
		// the arguments is kept; a single token gives empty arguments.
		if (st.hasMoreTokens())
		{
			//  Find remaining portion of string w/o white space at beginning and end
			args = c.substring(command.length()).trim();
		}
		else args = _blank;

		// Before login, the first token alone is checked as the password; the rest of the line is
		// ignored and no routing happens.
		if (!_rxWorker.loggedIn())
		{
			validatePassword(command);
			return;
		}

		// Every routed command is followed by a blank line and the prompt, including the
		// "Disabled" and "Command not found" replies.
		routeCommand(command, args);
		_rxWorker.tx("\r\n");
		conditionalPrompt();
	}

	/**
	 * Prompts only logged-in sessions, so nothing is drawn during the password dialog.
	 */
	private void conditionalPrompt()
	{
		if (_rxWorker.loggedIn()) _rxWorker.prompt();
	}

	//  Logs in if the password matches, disconnects after too many failures
	private void validatePassword(String passwordStr)
	{
		//  If equal, set login successful
		if (getConfig().getValue("ConsolePassword").equals(passwordStr))
		{
			// The comparison above is exact and case-sensitive against the first token of the
			// line. On success the screen is cleared and echo returns to the value saved in
			// onConnect.
			_rxWorker.loggedIn(true);
			_rxWorker.tx(_clsStr);
			_rxWorker.tx("\r\nOK\r\n\r\n");

			//  Restore echo to startup value after login
			setEcho(_startupEchoState);
		}
		else
		{
			//  Increment the number of tries, if >= 3 time to die
			_loginAttempts++;
			// The third failure in one connection ends the session; earlier failures repeat the
			// prompt.
			if (_loginAttempts >= 3)
			{
				cmdstd_EXIT("");
				UserMsg.log(getName() + " Login failed - max attempts exceeded");
				return;
			}
			else
			{
				_rxWorker.tx("\r\nPassword incorrect\r\n");
				_rxWorker.tx("\r\nEnter password:\r\n\r\n");
			}
		}

		// After a failure the session is still not logged in, so this prompts only on success.
		conditionalPrompt();
	}

	/**
	 * Checks the disabled set and the batch blocklist, then tries each prefix group in a fixed
	 * order and stops at the first public method that exists. Standard groups come before advanced
	 * ones, so a name defined in both runs the standard handler. Unit groups are searched only
	 * when their flag is set. Names are matched in upper case, so handler names must be upper case
	 * after the prefix.
	 */
	private void routeCommand(String command, String args)
	{
		String cmdKey = command.toUpperCase();

		//  Check to see if this command is disabled
		if (_disabledCmds.containsKey(cmdKey))
		{
			_rxWorker.tx(command + ": Disabled\r\n");
			return;
		}

		//  If a batch is running, check to see if this command is batch allowed
		if (batchActive())
		{
			if (_noBatchCmds.containsKey(cmdKey))
			{
				_rxWorker.tx(command + ": Not allowed within a batch file\r\n");
				return;
			}
		}

		//  Route to the appropriate cmdxxx_yyy
		if (subRouteCommand(cmdKey, "cmdstd_", args)) return;
		if (_iAmARock && subRouteCommand(cmdKey, "cmdrock_", args)) return;
		if (_iAmATSA && subRouteCommand(cmdKey, "cmdtsa_", args)) return;
		if (_iAmARockOrTSA && subRouteCommand(cmdKey, "cmdrocktsa_", args)) return;
		if (_seismometer && subRouteCommand(cmdKey, "cmdseism_", args)) return;
		if (subRouteCommand(cmdKey, "cmdadv_", args)) return;
		if (_iAmARock && subRouteCommand(cmdKey, "cmdadvrock_", args)) return;
		if (_iAmATSA && subRouteCommand(cmdKey, "cmdadvtsa_", args)) return;
		if (_iAmARockOrTSA && subRouteCommand(cmdKey, "cmdadvrocktsa_", args)) return;

		// Reached only when no enabled group holds a matching method.
		_rxWorker.tx(command + ": Command not found\r\n");
	}

	/**
	 * Looks up a public method named prefix + command that takes one String and calls it with the
	 * argument text. It returns true when the method ran, even if it threw. It returns false on
	 * any lookup or access failure, so routeCommand tries the next group.
	 */
	private boolean subRouteCommand(String command, String prefix, String args)
	{
		try
		{
			String methodName = prefix + command;
			// getMethod sees only public methods, so every handler must be public; stringClass is
			// filled on first use by classLiteral.
			Method meth = getClass().getMethod(methodName, new Class[] { (stringClass == null ? (stringClass = classLiteral("java.lang.String")) : stringClass) });
			meth.invoke(this, new Object[] { args });
			return true;
		}
		catch (InvocationTargetException e)
		{
			// A handler's exception is shown to the user and counted as handled, so the same name
			// is not tried in later groups.
			_rxWorker.errorMsg(String.valueOf(e.getTargetException()));
			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

/**
 * True when '?' is the first or second character, so "?", "-?" and "/?" all ask for help; HELP and
 * listHelp pass "-?". Empty text is never a help request.
 */
protected boolean isHelpRequest(String args)
{
	//  Help is requested by a '?' as the first or second character
	if (args.length() < 1) return false;
	if (args.charAt(0) == '?') return true;
	if ((args.length() > 1) && (args.charAt(1) == '?')) return true;
	return false;
}

/**
 * With no words or a '?' form, HELP prints the option list. STD, ADV and ALL print tables of
 * command names, and * runs the help text of every listed command. Any other word is routed as
 * that command with "-?", so a disabled or unknown name gets the normal "Disabled" or "Command not
 * found" reply.
 */
public void cmdstd_HELP(String args)
{
	String _helpHelp = "\r\nHelp Options:\r\n" +
		"\r\n" +
		"\tHelp std       - List standard commands\r\n" +
		"\tHelp adv       - List advanced commands\r\n" +
		"\tHelp all       - List all commands\r\n" +
		"\tHelp *         - Help for every command\r\n" +
		"\tHelp {command} - Help for a specific command\r\n";

	if (args.length() < 1)
	{
		_rxWorker.tx(_helpHelp);
		return;
	}

	//  Support for '?' variations
	if (isHelpRequest(args))
	{
		_rxWorker.tx(_helpHelp);
		return;
	}

	//  Route to proper list
	if (args.equalsIgnoreCase("STD"))
	{
		// Groups are merged into one sorted array; unit groups join only when their flag is set,
		// matching the order routeCommand searches.
		String[] list = null;
		list = listCommands("cmdstd_", list);
		if (_iAmARock) list = listCommands("cmdrock_", list);
		if (_iAmATSA) list = listCommands("cmdtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdrocktsa_", list);
		if (_seismometer) list = listCommands("cmdseism_", list);
		displayCommands(list, "Standard");
		return;
	}

	if (args.equalsIgnoreCase("ADV"))
	{
		String[] list = null;
		list = listCommands("cmdadv_", list);
		if (_iAmARock) list = listCommands("cmdadvrock_", list);
		if (_iAmATSA) list = listCommands("cmdadvtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdadvrocktsa_", list);
		displayCommands(list, "Advanced");
		return;
	}

	if (args.equalsIgnoreCase("ALL"))
	{
		String[] list = null;
		list = listCommands("cmdstd_", list);
		if (_iAmARock) list = listCommands("cmdrock_", list);
		if (_iAmATSA) list = listCommands("cmdtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdrocktsa_", list);
		if (_seismometer) list = listCommands("cmdseism_", list);
		displayCommands(list, "Standard");
		
		_rxWorker.tx("\r\n");
		list = null;
		list = listCommands("cmdadv_", list);
		if (_iAmARock) list = listCommands("cmdadvrock_", list);
		if (_iAmATSA) list = listCommands("cmdadvtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdadvrocktsa_", list);
		displayCommands(list, "Advanced");
		_rxWorker.tx("\r\n");
		return;
	}

	if (args.equalsIgnoreCase("*"))
	{
		String[] list = null;
		list = listCommands("cmdstd_", list);
		if (_iAmARock) list = listCommands("cmdrock_", list);
		if (_iAmATSA) list = listCommands("cmdtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdrocktsa_", list);
		if (_seismometer) list = listCommands("cmdseism_", list);
		list = listCommands("cmdadv_", list);
		if (_iAmARock) list = listCommands("cmdadvrock_", list);
		if (_iAmATSA) list = listCommands("cmdadvtsa_", list);
		if (_iAmARockOrTSA) list = listCommands("cmdadvrocktsa_", list);
		// All nine prefixes are searched for each name, so listHelp prints help once for every
		// group that defines it.
		String[] cmdGroups = {"cmdstd_", "cmdrock_", "cmdtsa_", "cmdrocktsa_", "cmdseism_", "cmdadv_", "cmdadvrock_","cmdadvtsa_", "cmdadvrocktsa_"};
		listHelp(list, cmdGroups);
		return;
	}

	// HELP HELP prints nothing; any other name falls through to routing.
	if (args.equalsIgnoreCase("HELP")) return;

	//  Otherwise ask the specific command for its help
	routeCommand(args, "-?");
}

	/**
	 * Collects public method names that start with prefix, strips the prefix and skips disabled
	 * names. It then returns a new sorted array that also holds appendTo's entries. A name defined
	 * under two prefixes appears twice. Example: appendTo {"CLS","EXIT"} plus prefix cmdadv_
	 * finding PING yields {"CLS","EXIT","PING"}.
	 */
	private String[] listCommands(String prefix, String[] appendTo)
	{
		Method[] methods = getClass().getMethods();
		Vector mList = new Vector();

		for (int i = 0; i < methods.length; i++)
		{
			String mName = methods[i].getName();
			if (mName.startsWith(prefix))
			{
				String cName = mName.substring(prefix.length());
				// Keys in _disabledCmds are upper case, matching the upper-case suffixes of
				// handler names.
				if (!_disabledCmds.containsKey(cName)) mList.add(cName);
			}
		}

		String[] newArry;
		if (appendTo == null)
		{
			newArry = new String[mList.size()];
			for (int i = 0; i < mList.size(); i++)
			{
				newArry[i] = (String)mList.get(i);
			}
		}
		else
		{
			newArry = new String[appendTo.length + mList.size()];
			System.arraycopy(appendTo, 0, newArry, 0, appendTo.length);
			for (int i = 0; i < mList.size(); i++)
			{
				newArry[appendTo.length + i] = (String)mList.get(i);
			}
		}

		Arrays.sort(newArry);
		return newArry;
	}

	/**
	 * Prints the title, then the names five per row, each padded to CMD_LEN columns; a new row
	 * begins before items 0, 5, 10 and so on. The array is sorted in place first.
	 */
	private void displayCommands(String[] list, String title)
	{
		StringBuffer sb = new StringBuffer(1024);
		int item = 0;
		
		if (title != null) sb.append("\r\n" + title + " Commands:");
		
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++)
		{
			if ((item++ %  5) == 0) sb.append("\r\n");
			sb.append(list[i]);
			for (int j = 0; j < (CMD_LEN - list[i].length()); j++) sb.append(' ');
		}

		_rxWorker.tx(sb.toString());
		_rxWorker.tx("\r\n");
	}

	/**
	 * For each name, tries every prefix in cmdGroups and invokes each matching public method with
	 * "-?" so it prints its help text. This bypasses routeCommand, but the list already omits
	 * disabled names. An exception is reported to the session, and the loops go on.
	 */
	private void listHelp(String[] list, String[] cmdGroups)
	{
		Method[] methods = getClass().getMethods();

		String mName = null;

		for (int i = 0; i < list.length; i++)
		{
			for (int j = 0; j < cmdGroups.length; j++)
			{
				mName = cmdGroups[j] + list[i];
				for (int k = 0; k < methods.length; k++)
				{
					if (mName.equals(methods[k].getName()))
					{
						try
						{
							Method meth = getClass().getMethod(mName, new Class[] { (stringClass == null ? (stringClass = classLiteral("java.lang.String")) : stringClass) });
							meth.invoke(this, new Object[] { "-?" });
						}
						catch (Exception e)
						{
							_rxWorker.errorMsg(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 *	System Commands
	 */

	public void cmdadv_CRFLUSH(String args)
	{
		// Every handler first answers "?" or "-?" with its help text and returns, which HELP *
		// relies on. CRFLUSH then broadcasts a one-argument message with Argv0 CRFLUSH.
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"CRFLUSH - Request an early flush of continuously recorded data files.\r\n" +
				"Usage: CRFLUSH\r\n");
			return;
		}

		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "CRFLUSH");
		broadcast(p);
	}
	
	public void cmdadv_SOHFLUSH(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"SOHFLUSH - Request a flush of SOH data files when using the optional web server interface.\r\n" +
				"Usage: SOHFLUSH\r\n");
			return;
		}

		// Same one-argument broadcast pattern as CRFLUSH.
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "SOHFLUSH");
		broadcast(p);
	}
	
	public void cmdadv_PING(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"PING - Request a PONG reply.\r\n" +
				"Usage: PING [optional reply text]\r\n");
			return;
		}

		// Any argument text, already trimmed by onCommand, is echoed after "PONG: ".
		if (args.length() > 0) 
			_rxWorker.tx ("PONG: " + args);
		else
			_rxWorker.tx ("PONG");
	}

	public void cmdstd_CLS(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"CLS - Clears the screen.\r\n" +
				"Usage: CLS\r\n");
			return;
		}

		_rxWorker.tx(_clsStr);
	}

	public void cmdstd_EXIT(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"EXIT - Exits the console session.\r\n" +
				"Usage: EXIT\r\n");
			return;
		}

		// Used by many paths besides the EXIT command: login timeout, third wrong password,
		// VALIDATE, the VM test commands and STAID.
		_rxWorker.tx("\r\nBye\r\n");
		_rxWorker.disconnect();
	}

	public void cmdadv_VMEXIT(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VMEXIT - Exits the VM.\r\n" +
				"Usage: VMEXIT\r\n");
			return;
		}

		// The session is closed before the whole module set is shut down.
		cmdstd_EXIT("");
		SMARTSModuleFactory.shutdown();
	}

	public void cmdadv_VMERROR(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VMERROR - Exits the VM with error 99 (for testing).\r\n" +
				"Usage: VMERROR\r\n");
			return;
		}

		cmdstd_EXIT("");
		// Exit status 99 ends the Java VM right after the session is closed.
		System.exit(99);
	}

/**
 * Static holder that keeps every block VMOOM allocates reachable, so the heap fills.
 */
private static Vector _oom = new Vector();
public void cmdadv_VMOOM(String args)
{
	if (isHelpRequest(args))
	{
		_rxWorker.tx(
			"\r\n" +
			"VMOOM - Deliberately crash the VM by consuming all heap space (for testing).\r\n" +
			"Usage: VMOOM\r\n");
		return;
	}

	cmdstd_EXIT("");

	// Allocates 1 MiB blocks, up to 4096 of them, pausing 10 ms each. On any Throwable, such as
	// OutOfMemoryError, the block size is divided by four: 1048576, 262144, 65536, 16384, 4096,
	// 1024, and then 256 ends the loop. A pending shutdown also ends it.
	int bSize		= 1024 * 1024;
	int iterations	= 4096;
	byte[] buff;

	for (int i = 0; i < iterations; i++)
	{
		if (isShutdownPending()) return;
		try
		{
			Thread.sleep(10);
			buff = new byte[bSize];
			_oom.add(buff);
		}
		catch (Throwable t)
		{
			bSize /= 4;
			if (bSize < 1024) return;
		}
	}
}

/**
 * Incremented without end by VMLOCKUP; the volatile write happens on every pass of that loop.
 */
private volatile int _lockup = 0;
public void cmdadv_VMLOCKUP(String args)
{
	if (isHelpRequest(args))
	{
		_rxWorker.tx(
			"\r\n" +
			"VMCRASH - Deliberately place a VM thread into an infinte loop (for testing).\r\n" +
			"Usage: VMLOCKUP\r\n");
		return;
	}

	// The session is closed first; the loop that follows has no exit, so the thread that ran the
	// command stays busy.
	cmdstd_EXIT("");

	while (true) _lockup++;
}

	public void cmdadv_VMBYTES(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VMBYTES - Display the total bytes available, and bytes free in the VM.\r\n" +
				"Usage: VMBYTES\r\n");
			return;
		}

		// Two JVM figures in bytes: the heap currently reserved and the unused part of it.
		_rxWorker.tx("Total: " + Runtime.getRuntime().totalMemory() +
			" Free: " + Runtime.getRuntime().freeMemory());
	}

	public void cmdadv_VMGC(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VMGC - Force Garbage Collection in the VM.\r\n" +
				"Usage: VMGC\r\n");
			return;
		}

		// Only a request to the VM; collection is not guaranteed.
		System.gc();
	}

	public void cmdstd_CTIME(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"CTIME - Display the current time.\r\n" +
				"Usage: CTIME\r\n");
			return;
		}

		// Wall-clock time formatted by formatTimeString, with the GPS UTC offset applied when a
		// GPS time zone is published.
		_rxWorker.tx(formatTimeString(System.currentTimeMillis(), true));
	}

	public void cmdadv_MSTIME(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"MSTIME - Display the system time in milliseconds since Epoch.\r\n" +
				"Usage: MSTIME\r\n");
			return;
		}

		_rxWorker.tx("" + System.currentTimeMillis());
	}

	public void cmdadv_ECHO(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"ECHO - Turns character echo on/off.\r\n" +
				"Usage: ECHO {on|off}\r\n");
			return;
		}

		// An empty argument and any word other than on or off (any case) both print the usage as
		// an error.
		if (args.length() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"ECHO - Turns character echo on/off.\r\n" +
				"Usage: ECHO {on|off}\r\n");
			return;
		}

		String arg = args.toUpperCase();

		if (arg.equals("ON")) setEcho(true);
		else if (arg.equals("OFF")) setEcho(false);
		else
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"ECHO - Turns character echo on/off.\r\n" +
				"Usage: ECHO {on|off}\r\n");
		}
	}

	public void cmdadv_VMPROPS(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VMPROPS - Display the Virtual Machine properties.\r\n" +
				"Usage: VMPROPS\r\n");
			return;
		}

		// Every system property is listed as key=value in enumeration order, not sorted.
		Properties p = System.getProperties();
		StringBuffer sb = new StringBuffer(64);
		for (Enumeration keys = p.propertyNames(); keys.hasMoreElements(); )
		{
			String key = (String)keys.nextElement();
			String value = p.getProperty(key);
			sb.append(key);
			sb.append('=');
			sb.append(value);
			sb.append("\r\n");
		}

		_rxWorker.tx(sb.toString());
	}

	public void cmdadv_MINFO(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"MINFO - Display info about currently loaded modules.\r\n" +
				"Usage: MINFO\r\n");
			return;
		}

		_rxWorker.tx(SMARTSModuleFactory.aboutAll());
	}

	public void cmdadv_BASEDIR(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"BASEDIR - Report the base installation directory.\r\n" +
				"Usage: BASEDIR\r\n");
			return;
		}

		// The working directory of the VM process.
		_rxWorker.tx(System.getProperty("user.dir"));
	}

	public void cmdadv_HWID(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"HWID - Display the hardware ID string.\r\n" +
				"Usage: HWID\r\n");
			return;
		}

		//  Rock2 units read the kuid from /proc
		if (_iAmARock2)
		{
			// Stays "Unknown" when the command fails, returns null, or prints no KUID= line; with
			// several such lines, the last one wins.
			String uid = "Unknown";
			String[] cmd =
			{
				"cat",
				"/proc/kmiuid"
			};

			try
			{
				String[] res = SystemCall.runWithStdIO(cmd, null, null);
				if (res != null)
				{
					for (int i = 0; i < res.length; i++)
					{
						if (res[i].startsWith("KUID="))
						{
							// Text after the five-character "KUID=" prefix.
							uid = res[i].substring(5);
						}
					}
				}
			}
			catch (Exception e)
			{
			}

			_rxWorker.tx(uid);
			return;
		}

		// All other units report the value from JSupport.getMACAddr, passing the shared
		// _registrationHack flag.
		_rxWorker.tx(JSupport.getMACAddr(_registrationHack));
	}

	public void cmdadv_REGISTERMODULE(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"REGISTERMODULE - Register a new module.\r\n" +
				"Usage: To register  : REGISTERMODULE {module name} {registration code}\r\n" +
				"       To unregister: REGISTERMODULE {module name} -\r\n");
			return;
		}

		// Needs a module name and then either a code or "-"; extra tokens are ignored.
		StringTokenizer st = new StringTokenizer(args);
		st.countTokens();
		if (st.countTokens() < 2)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"REGISTERMODULE - Register a new module.\r\n" +
				"Usage: To register  : REGISTERMODULE {module name} {registration code}\r\n" +
				"       To unregister: REGISTERMODULE {module name} -\r\n");
			return;
		}

		// The path is relative to the working directory; a read failure is ignored and the write
		// below still runs.
		ConfigFile cf =
			new ConfigFile("config" + Misc.FILESEP + "smartsregistration.cfg");

		try
		{
			cf.read();
		}
		catch (IOException e)
		{
		}

		String mName = st.nextToken();
		String mCode = st.nextToken();

		// "-" becomes a null value for the module key, the unregister form from the help text.
		if (mCode.equals("-")) mCode = null;
		cf.setValue(mName, mCode);

		try
		{
			cf.write();
		}
		catch (IOException e)
		{
			// Only write failures are reported to the session.
			_rxWorker.tx(e.getMessage());
		}
	}

	public void cmdadv_VALIDATE(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"VALIDATE - Validates firmware or config update. If valid may cause restart.\r\n" +
				"Usage: To validate and restart: VALIDATE UPDATE\r\n" +
				"       To validate and dynamically reconfigure: VALIDATE RECONFIG\r\n");
			return;
		}

		String op = null;
		// UPDATE maps to the VALIDATION operation and RECONFIG to itself; anything else prints
		// usage.
		if (args.equalsIgnoreCase("UPDATE")) op = "VALIDATION";
		else if (args.equalsIgnoreCase("RECONFIG")) op = "RECONFIG";
		else
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"VALIDATE - Validates firmware or config update. If valid may cause restart.\r\n" +
				"Usage: To validate and restart: VALIDATE UPDATE\r\n" +
				"       To validate and dynamically reconfigure: VALIDATE RECONFIG\r\n");
			return;
		}

		//  Sleep a couple seconds to guarentee some time before the SystemQuit
		Misc.sleep(2000);

		//  Tell the system to quit with update validation
		Parameters p = new Parameters();
		// Broadcast as Argv0 UPDATE with the operation in Argv1; the session is closed two seconds
		// later.
		p.setValue("Argc", "2");
		p.setValue("Argv0", "UPDATE");
		p.setValue("Argv1", op);
		broadcast(p);

		//  Sleep a couple seconds to guarentee some time before the SystemQuit
		Misc.sleep(2000);

		cmdstd_EXIT("");
	}

	/**
	 *	File system commands
	 */

	public void cmdstd_DIR(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"DIR - Display a complete directory listing.\r\n" +
				"Usage: DIR {path}\r\n");
			return;
		}

		// Only the first token is used as the path; a missing path, or one that is not a
		// directory, prints usage.
		StringTokenizer st = new StringTokenizer(args);
		if (st.countTokens() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"DIR - Display a complete directory listing.\r\n" +
				"Usage: DIR {path}\r\n");
			return;
		}

		String pathname = st.nextToken();
		File rdir = new File(pathname);
		if (!rdir.isDirectory())
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"DIR - Display a complete directory listing.\r\n" +
				"Usage: DIR {path}\r\n");
			return;
		}

		// Names only; each one becomes a File by joining it to the absolute directory path.
		String[] rdl = rdir.list();
		String listDirName = rdir.getAbsolutePath();

		_rxWorker.tx("Directory of " + listDirName + "\r\n\r\n");

		File fileEntry;
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0; i < rdl.length; i++)
		{
			sb.setLength(0);
			fileEntry = new File(listDirName + Misc.FILESEP + rdl[i]);
			Date d = new Date(fileEntry.lastModified());
			// Four flag characters: d for directory, r for readable, w for writable, h for hidden,
			// with '-' where false. They are followed by modified time, size in bytes and name,
			// tab-separated; a plain writable file shows "-rw-".
			if (fileEntry.isDirectory()) sb.append('d');
			else sb.append('-');
			if (fileEntry.canRead()) sb.append('r');
			else sb.append('-');
			if (fileEntry.canWrite()) sb.append('w');
			else sb.append('-');
			if (fileEntry.isHidden()) sb.append('h');
			else sb.append('-');
			sb.append('\t');
			sb.append(formatTimeString(fileEntry.lastModified(), true));
			sb.append('\t');
			sb.append(fileEntry.length());
			sb.append('\t');
			sb.append(rdl[i]);
			sb.append("\r\n");
			_rxWorker.tx(sb.toString());
		}

		// The count includes both directories and files.
		_rxWorker.tx("\r\nTotal Entries: " + rdl.length);

	}

	public void cmdstd_LS(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"LS - Display a brief directory listing.\r\n" +
				"Usage: LS {path}\r\n");
			return;
		}

		StringTokenizer st = new StringTokenizer(args);
		if (st.countTokens() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"LS - Display a brief directory listing.\r\n" +
				"Usage: LS {path}\r\n");
			return;
		}

		String pathname = st.nextToken();
		File rdir = new File(pathname);
		if (!rdir.isDirectory())
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"LS - Display a brief directory listing.\r\n" +
				"Usage: LS {path}\r\n");
			return;
		}

		String[] rdl = rdir.list();
		String listDirName = rdir.getAbsolutePath();

		_rxWorker.tx("Listing of " + listDirName + "\r\n\r\n");

		File fileEntry;
		// Directories and files go into separate buffers and are printed directories first. Each
		// list wraps after four entries; directories are bracketed and hidden entries get a
		// trailing '*'.
		StringBuffer dirs = new StringBuffer(64);
		StringBuffer files = new StringBuffer(64);

		int dirColumn = 0;
		int fileColumn = 0;
		for (int i = 0; i < rdl.length; i++)
		{
			fileEntry = new File(listDirName + Misc.FILESEP + rdl[i]);
			if (fileEntry.isDirectory())
			{
				dirs.append('[');
				dirs.append(rdl[i]);
				dirs.append(']');
				if (fileEntry.isHidden()) dirs.append('*');
				dirColumn++;
				// Each list has its own column counter, so the two blocks wrap independently.
				if (dirColumn == 4)
				{
					dirColumn = 0;
					dirs.append("\r\n");
				}
				else dirs.append("\t");
			}
			else
			{
				files.append(rdl[i]);
				if (fileEntry.isHidden()) files.append('*');
				fileColumn++;
				if (fileColumn == 4)
				{
					fileColumn = 0;
					files.append("\r\n");
				}
				else files.append("\t");
			}
		}

		if (dirs.length() > 0) _rxWorker.tx(dirs.toString());
		if (files.length() > 0) _rxWorker.tx(files.toString());

		_rxWorker.tx("\r\n\r\nTotal Entries: " + rdl.length);
	}

	public void cmdstd_CAT(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"CAT - Display a file's contents.\r\n" +
				"Usage: CAT {filename}\r\n");
			return;
		}

		StringTokenizer st = new StringTokenizer(args);
		if (st.countTokens() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"CAT - Display a file's contents.\r\n" +
				"Usage: CAT {filename}\r\n");
			return;
		}

		String nxtName = st.nextToken();
		FileInputStream inForFile = null;
		try
		{
			// Streams the file in 512-byte chunks, turning each one into a String with the
			// platform default charset before sending it.
			inForFile = new FileInputStream(nxtName);

			byte[] transferBuff = new byte[512];

			int numx = 0;
			String tmp;
			while (true)
			{
				numx = inForFile.read(transferBuff);
				// read returns -1 at end of file.
				if (numx <= -1) break;

				tmp = new String(transferBuff, 0, numx);
				_rxWorker.tx(tmp);
			}
		}
		catch (Exception e)
		{
			// Open and read errors are reported with their message; the finally block closes the
			// stream either way.
			_rxWorker.errorMsg(e.getMessage());
		}
		finally
		{
			if (inForFile != null)
			{
				try
				{
					inForFile.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 *	Misc commands
	 */

	public void cmdadv_RTPARAMS(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"RTPARAMS - Display current system runtime parameters.\r\n" +
				"Usage: RTPARAMS [optional key-match]\r\n");
			return;
		}

		// The optional argument is a case-sensitive substring filter on keys. Keys without it are
		// stored as empty strings, which sort first and are skipped when printing.
		Parameters p = RuntimeParams.getParams();
		String[] keyList = new String[p.size()];
		StringBuffer sb = new StringBuffer(32);
		String keyString;
		String valString;

		Enumeration e = p.getTags();
		// Bounded by both the size taken up front and the enumeration, so the index never runs
		// past the array.
		for (int i = 0; (i < keyList.length) && e.hasMoreElements(); i++)
		{
			sb.setLength(0);
			keyString = (String)e.nextElement();

			if ((args.length() > 0) && (keyString.indexOf(args) == -1))
			{
				keyList[i] = _blank;
			}
			else
			{
				valString = p.getValue(keyString);
				sb.append(keyString);
				sb.append('=');
				sb.append(valString);
				sb.append("\r\n");
				keyList[i] = sb.toString();
			}
		}

		// Sorting whole "key=value" lines orders the output by key.
		Arrays.sort(keyList);

		for (int i = 0; i < keyList.length; i++)
		{
			if (keyList[i].length() > 0) _rxWorker.tx(keyList[i]);
		}
	}

	public void cmdstd_DATAFLOW(String seconds)
	{
		if (isHelpRequest(seconds))
		{
			_rxWorker.tx(
				"\r\n" +
				"DATAFLOW - Display current Data Flow stats.\r\n" +
				"Usage: DATAFLOW\r\n");
			return;
		}

		// The argument is used only for help. The statistics screen is redrawn about every five
		// seconds until the user types something or the connection drops.
		Parameters params = RuntimeParams.getParams();
		StringBuffer sb = new StringBuffer();
		String nominalTimeString;
		long lastNomTime;
		long lastGap;

		// Pending input is discarded first, so an earlier keystroke does not end the display at
		// once.
		_rxWorker.flushIncoming();

		do
		{
			sb.setLength(0);
			sb.append(_clsStr);
			sb.append("\r\nData Flow Stats\r\n");
			sb.append("\r\nNChannels         : ").append(getLiveChannels());
			sb.append("\r\nPacket arrivals   : ").append(params.getValue("DataIntegrator.NArrivals", "N/A"));
			sb.append("\r\nIncomplete groups : ").append(params.getValue("DataIntegrator.NIncompleteGroups", "N/A"));
			sb.append("\r\nMissing groups    : ").append(params.getValue("DataIntegrator.NMissingGroups", "N/A"));
			sb.append("\r\nPublished groups  : ").append(params.getValue("DataIntegrator.NGroupsPublished", "N/A"));
			// Special values: -1 (parameter absent) shows N/A, 0 shows None, and anything else is
			// formatted as a time. The nominal time is shown without the GPS offset; the last gap
			// is shown with it.
			lastNomTime = Misc.atol(params.getValue("DataIntegrator.LastNomTPublished", "-1"));
			nominalTimeString = "None";
			if (lastNomTime == -1) nominalTimeString = "N/A";
			else if (lastNomTime != 0) nominalTimeString = formatTimeString(lastNomTime, false);
			sb.append("\r\nNominal data time : ").append(nominalTimeString);
			sb.append("\r\nRTC vs data time  : ").append(params.getValue("DataIntegrator.RTCVsDataTime", "N/A"));
			lastGap = Misc.atol(params.getValue("DataIntegrator.RTCLastDataGap", "-1"));
			nominalTimeString = "None";
			if (lastGap == -1) nominalTimeString = "N/A";
			else if (lastGap != 0) nominalTimeString = formatTimeString(lastGap, true);
			sb.append("\r\nLast data gap     : ").append(nominalTimeString);
			sb.append("\r\nLast gap Ch Id    : ").append(params.getValue("DataIntegrator.LastDataGapCh", "N/A"));
			sb.append("\r\nGroups queued     : ").append(params.getValue("DataIntegrator.NGroupsQueued", "N/A"));
			sb.append("\r\n\r\n");
			_rxWorker.tx(sb.toString());

			// Five one-second waits, printing a dot each, each checking for input or disconnect;
			// the outer loop then redraws.
			for (int i = 0; ((i < 5) && _rxWorker.connection().isConnected()) && !_rxWorker.isIncoming(); i++)
			{
				Misc.sleep(1000);
				_rxWorker.tx(".");
			}
		}
		while (_rxWorker.connection().isConnected() && !_rxWorker.isIncoming());
	}

	public void cmdstd_REN(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"REN - Rename a file or directory.\r\n" +
				"Usage: REN {old name} {new name}\r\n");
			return;
		}

		StringTokenizer st = new StringTokenizer(args);

		if (st.countTokens() < 2)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"REN - Rename a file or directory.\r\n" +
				"Usage: REN {old name} {new name}\r\n");
			return;
		}

		String oldName = st.nextToken();
		String newName = st.nextToken();

		// Only an existing regular file passes; the result of renameTo is checked and a failure
		// reported.
		File fileEntry = new File(oldName);
		if (!fileEntry.isFile())
		{
			_rxWorker.errorMsg("Unable to access " + oldName);
			return;
		}

		if (!fileEntry.renameTo(new File(newName)))
		{
			_rxWorker.errorMsg("Unable to rename " + oldName + " to " + newName);
		}
	}

	public void cmdstd_DEL(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"DEL - Delete a file or an empty directory.\r\n" +
				"Usage: DEL {filename}\r\n");
			return;
		}

		StringTokenizer st = new StringTokenizer(args);

		if (st.countTokens() < 1) 
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"DEL - Delete a file or an empty directory.\r\n" +
				"Usage: DEL {filename}\r\n");
			return;
		}

		String nxtname = st.nextToken();

		// Only a regular file is accepted here; a directory name fails the isFile test and gets
		// the access error.
		File fileEntry = new File(nxtname);
		if (!fileEntry.isFile())
		{
			_rxWorker.errorMsg("Unable to access " + nxtname);
			return;
		}

		if (!fileEntry.delete())
		{
			_rxWorker.errorMsg("Unable to delete " + nxtname);
		}
	}

	public void cmdstd_COPY(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"COPY - Copy a file.\r\n" +
				"Usage: COPY {source filename} {destination filename}\r\n");
			return;
		}


		StringTokenizer st = new StringTokenizer(args);

		if (st.countTokens() < 2)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"COPY - Copy a file.\r\n" +
				"Usage: COPY {source filename} {destination filename}\r\n");
			return;
		}

		String srcfn = st.nextToken();
		String destfn = st.nextToken();

		try
		{
			// FileUtil.copy does the work; its IOException message is shown.
			FileUtil.copy(srcfn, destfn);
		}
		catch (IOException e)
		{
			_rxWorker.errorMsg(e.getMessage());
		}
	}

	public void cmdstd_SNSCAL(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"SNSCAL - Do sensor calibration.\r\n" +
				"Usage: SNSCAL (type)\r\n");
			return;
		}

		Parameters p = new Parameters();

		// Tokens become Argv1..Argvn after Argv0 SNSCAL, with Argc counting the command word:
		// "SNSCAL x y" gives Argc 3.
		StringTokenizer st = new StringTokenizer(args);
		int argc = st.countTokens();
		p.setValue("Argc", "" + (argc + 1));
		p.setValue("Argv0", "SNSCAL");

		for (int i = 0; i < argc; i++)
		{
			p.setValue("Argv" + (i + 1), st.nextToken());
		}

		broadcast(p);
	}
	
public void cmdstd_CLREVT(String args) {
	if (isHelpRequest(args)) {
		_rxWorker.tx(
		"\r\n" +
		"CLREVT - Clear event counter.\r\n" +
		"Usage: CLREVT\r\n");
		return;
		}
		// When runtime parameter AQClearEvent is true, the count is left alone and only a notice
		// is printed; otherwise EventCount in persistent config is set to 0.
		if (RuntimeParams.getParams().getBoolean("AQClearEvent",false))
			_rxWorker.tx("Event counter cleared ONLY on restart");
		else
			getPersistentConfig().setValue("EventCount", "0");
	}

	/**
	 *	Configuration file and batch commands
	 */

	public void cmdadv_MKBATCH(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"MKBATCH - Creates a batch file by typing in lines of commands.\r\n" +
				"Usage: MKBATCH file\r\n");
			return;
		}

		if (args.length() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"MKBATCH - Creates a batch file by typing in lines of commands.\r\n" +
				"Usage: MKBATCH file\r\n");
			return;
		}

		// The name is upper-cased and gets .BAT unless it already ends with it, so "test" becomes
		// TEST.BAT in the working directory; RUN applies the same rule.
		String batchFileName = args.toUpperCase();
		if (!batchFileName.endsWith(".BAT")) batchFileName += ".BAT";

		BufferedWriter fw = null;
		try
		{
			_rxWorker.tx(
				"Type in lines of commands, one command per line.\r\n" +
				"When done, press RETURN only to close the file.\r\n");
			fw = new BufferedWriter(new FileWriter(batchFileName));
			if (fw != null)
			{
				String line;
				while (true)
				{
					_rxWorker.tx("> ");
					// Each reply line is written as typed; an empty line or end of input closes
					// the file.
					line = _rxWorker.getLine(false);
					if ((line == null) || (line.length() <= 0)) break;
					fw.write(line);
					fw.newLine();
				}

				// Closed here before the success message; the finally block closes it again, which
				// BufferedWriter allows.
				fw.close();
				_rxWorker.tx("Batch file creation complete.\r\n");
			}
		}
		catch (IOException e)
		{
			// Write errors go to the log, not to the session.
			UserMsg.error(getName() + ": Batch file creation: " + e.toString());
		}
		finally
		{
			if (fw != null)
			{
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public void cmdstd_RUN(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"RUN - Run a batch file by executing commands\r\n" +
				"  in it as if they were typed.\r\n" +
				"Usage: RUN file\r\n");
			return;
		}

		if (args.length() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"RUN - Run a batch file by executing commands\r\n" +
				"  in it as if they were typed.\r\n" +
				"Usage: RUN file\r\n");
			return;
		}

		String batchFileName = args.toUpperCase();
		if (!batchFileName.endsWith(".BAT")) batchFileName += ".BAT";

		// batchOpen is inherited; a false result means the file could not be opened.
		if (!batchOpen(batchFileName)) _rxWorker.tx("Batch file cannot be opened.\r\n");
	}

	public void cmdadv_PAUSE(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"PAUSE - Pause and wait for user input.\r\n" +
				"Usage: PAUSE\r\n");
			return;
		}

		// PAUSE takes no arguments; the reply line is read and discarded.
		if (args.length() >= 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"PAUSE - Pause and wait for user input.\r\n" +
				"Usage: PAUSE\r\n");
			return;
		}

		_rxWorker.tx("Press RETURN to continue.\r\n");
		try
		{
			_rxWorker.getLine(true);
		}
		catch (IOException e)
		{
		}
	}

	public void cmdadv_SLEEP(String secsStr)
	{
		if (isHelpRequest(secsStr))
		{
			_rxWorker.tx(
				"\r\n" +
				"SLEEP - Sleep the specified number of seconds.\r\n" +
				"Usage: SLEEP seconds\r\n");
			return;
		}

		StringTokenizer st = new StringTokenizer(secsStr);
		if (st.countTokens() != 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"SLEEP - Sleep the specified number of seconds.\r\n" +
				"Usage: SLEEP seconds\r\n");
			return;
		}

		// Sleeps one second at a time, so a dropped connection ends the wait early; a count of
		// zero or less returns at once.
		int seconds = Misc.atoi(st.nextToken());
		while (_rxWorker.connection().isConnected() && (seconds > 0))
		{
			Misc.sleep(1000);
			seconds--;
		}
	}

	/**
	 *	Routed commands
	 */

	public void cmdstd_KBTRI(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"KBTRI - Keyboard trigger.\r\n" +
				"Usage: KBTRI (secs)\r\n");
			return;
		}

		//  Package up the arguments
		Parameters p = new Parameters();

		// Same packing as SNSCAL: "KBTRI 10" gives Argc 2, Argv0 KBTRI, Argv1 10.
		StringTokenizer st = new StringTokenizer(args);
		int argc = st.countTokens();
		p.setValue("Argc", "" + (argc + 1));
		p.setValue("Argv0", "KBTRI");

		for (int i = 0; i < argc; i++)
		{
			p.setValue("Argv" + (i + 1), st.nextToken());
		}

		broadcast(p);
	}

	public void cmdstd_STIME(String args)
	{
		if (isHelpRequest(args))
		{
			_rxWorker.tx(
				"\r\n" +
				"STIME - Display the system start time.\r\n" +
				"Usage: STIME\r\n");
			return;
		}

		// Start time from RuntimeParams, formatted with the GPS offset like CTIME.
		_rxWorker.tx(formatTimeString(RuntimeParams.getSystemStartTime(), true));
	}

	public void cmdadv_WATCHDOGTEST(String cyclesStr)
	{
		if (isHelpRequest(cyclesStr))
		{
			_rxWorker.tx(
				"\r\n" +
				"WATCHDOGTEST - Cause a system restart via a software watchdog.\r\n" +
				"Usage: WATCHDOGTEST\r\n");
			return;
		}

		//  Arm the test watchdog zone
		_wdTestZone.setState("WatchDogTest");

		// The argument is unused. The zone is registered with SWWatchdog after its state is set,
		// and this class does not touch it again.
		SWWatchdog.addZone(_wdTestZone);
	}

	public void cmdadv_BROADCAST(String c)
	{
		if (isHelpRequest(c))
		{
			_rxWorker.tx(
				"\r\n" +
				"BROADCAST - Send a message to all modules.\r\n" +
				"Usage: BROADCAST {command} [optional argv1] [optional argv2] [...]\r\n");
			return;
		}

		// Unlike most handlers, every token, including the first, goes in as Argv0..Argvn-1, and
		// Argc is the token count. "BROADCAST NOTIFY CriticalMsg hi" gives Argc 3, Argv0 NOTIFY,
		// Argv1 CriticalMsg, Argv2 hi. The static SMARTSModule.broadcast sends it.
		StringTokenizer st = new StringTokenizer(c);
		int argc = st.countTokens();
		if (argc < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"BROADCAST - Send a message to all modules.\r\n" +
				"Usage: BROADCAST {command} [optional argv1] [optional argv2] [...]\r\n");
			return;
		}

		Parameters p = new Parameters();
		p.setValue("Argc", "" + argc);
		for (int i = 0; i < argc; i++)
		{
			p.setValue("Argv" + i, st.nextToken());
		}
		SMARTSModule.broadcast(p);
	}

public void cmdadv_SETDEBUGMASK(String args)
{
	if (isHelpRequest(args))
	{
		_rxWorker.tx(
			"\r\n" +
			"SETDEBUGMASK - Set the debug mask for a given module.\r\n" +
			"Usage: SETDEBUGMASK {module} [value (default=0)]\r\n");
		return;
	}

	StringTokenizer st = new StringTokenizer(args);
	int argc = st.countTokens();
	if (argc < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"SETDEBUGMASK - Set the debug mask for a given module.\r\n" +
			"Usage: SETDEBUGMASK {module} [value (default=0)]\r\n");
		return;
	}

	Parameters p = new Parameters();
	p.setValue("Argc", "" + (argc + 1));
	for (int i = 0; i < argc; i++)
	{
		p.setValue("Argv" + i, st.nextToken());
	}

	UserMsg.info("SetDebugMask: " + p.getValue("Argv0", "") + "_SetDebugMask " + p.getInt("Argv1", 0));

	// The event name is the module name plus "_SetDebugMask", and its payload is the Integer from
	// Argv1, 0 when absent. "SETDEBUGMASK Foo 3" publishes Foo_SetDebugMask with 3 on
	// EventMgr.Global.
	NamedEvent evt = new NamedEvent(p.getValue("Argv0", "") + "_SetDebugMask", null, new Integer(p.getInt("Argv1", 0)));
	EventMgr.Global.publish(evt);

}

public void cmdadv_MSGLEVEL(String args)
{
	if (isHelpRequest(args))
	{
		_rxWorker.tx(
			"\r\n" +
			"MSGLEVEL - Set the level of messages sent to this session.\r\n" +
			"Usage: MSGLEVEL {level, 0=None, 1=Critical, 2=All}\r\n");
		return;
	}

	StringTokenizer st = new StringTokenizer(args);
	// With no argument the current level is printed; otherwise the first token sets it with no
	// range check, and it lasts until disconnect.
	if (st.countTokens() < 1)
	{
		_rxWorker.tx("" + _msgLevel);
		return;
	}

	_msgLevel = Misc.atoi(st.nextToken());
}

	public void cmdstd_VER(String cmd) 
	{
		if (isHelpRequest(cmd))
		{
			_rxWorker.tx(
				"\r\n" +
				"VER - Display the software and hardware version numbers.\r\n" +
				"Usage: VER\r\n");
			return;
		}

		_rxWorker.tx("SW: " + SMARTSVersion.getSWVersionStr() + "\r\n");

		String fw = RuntimeParams.getParams().getValue("FirmwareVersions", "");

		// FirmwareVersions holds entries separated by '~', printed one per line.
		StringTokenizer t = new StringTokenizer(fw, "~");
		int nPrinted = t.countTokens();
		String s = null;

		for (int i = 0; i < nPrinted; i++) 
		{
			s = t.nextToken();
			_rxWorker.tx(s + "\r\n");
		}

		s = SMARTSVersion.getHWVersionStr();
		// The hardware line is skipped when the version string is N/A.
		if (!s.equals("N/A"))
		{
			_rxWorker.tx("HW: " + s);
		}

		//  Get RockHound to report versions
		if (_iAmARock)
		{
			//  Direct the DSP
			Parameters p = new Parameters();

			// On iAmARock units a DSP "ver" request is broadcast with address -1; any reply
			// arrives separately.
			p.setValue("Argc", "3");
			p.setValue("Argv0", "ROCKDSPCMD");
			p.setValue("Argv1", "-1");
			p.setValue("Argv2", "ver");

			broadcast(p);
		}
	}

	public void cmdadv_HOSTSERVICES(String a)
	{
		if (isHelpRequest(a))
		{
			_rxWorker.tx(
				"\r\n" +
				"HOSTSERVICES - Report current services and associated port numbers.\r\n");
			return;
		}

		// The '~' separators in HostServices are shown as spaces.
		_rxWorker.tx(RuntimeParams.getParams().getValue("HostServices", "").replace('~', ' '));
	}

	public void cmdadv_RECONFIG(String a)
	{
		if (isHelpRequest(a))
		{
			_rxWorker.tx(
				"\r\n" +
				"RECONFIG - Command re-read of the configuration files.\r\n");
			return;
		}

		// Asks every loaded module to reread its configuration.
		SMARTSModuleFactory.reconfigAll();
	}

/**
 *	Utilities
 */

protected String formatTimeString(long stime, boolean allowGPSOffset)
{
	// Formats milliseconds since the epoch as yyyy/MM/dd HH:mm:ss in GMT, then appends a zone
	// label. When the station publishes LocalGPSTZString (key built by ParamsList.tokenize), that
	// string is the label, and if allowGPSOffset is set, LocalGPSUTCOffsetMS is added to the time
	// first. Otherwise the label is GMT and no offset applies. With no GPS parameters, 0 gives
	// "1970/01/01 00:00:00 GMT".
	DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	String tzStr = null;
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	long gpsUTCOffset = 0;

	if ((tzStr = RuntimeParams.getParams().getValue(
		ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"))) != null)
	{
		//  Use GPS
		if (allowGPSOffset)
		{
			gpsUTCOffset = RuntimeParams.getParams().getLong(
				ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);
		}
	}
	else
	{
		tzStr = "GMT";
	}

	return (sdf.format(new Date(stime + gpsUTCOffset)) + " " + tzStr);
}

	/**
	 * Cached Class for java.lang.String, filled lazily by the reflection calls in subRouteCommand
	 * and listHelp.
	 */
	private static Class stringClass;

private static Class classLiteral(String className)
{
	try
	{
		// A lookup failure becomes NoClassDefFoundError, an Error that the callers' catch
		// (Exception) blocks do not catch.
		return Class.forName(className);
	}
	catch (ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}

/**
 * Live channel display for iAmARockOrTSA units. After an AQDVM ON broadcast, the loop redraws once
 * a second with the latest aqStatus and reacts to one line of input. s toggles the sensor step and
 * keeps triggering suspended, a number switches the channel group, and x or any other text leaves.
 */
public void cmdrocktsa_AQ(String a)
{
	StringTokenizer st = new StringTokenizer(a);
	
	int numChannels = SMARTSModule.getHardwareConfig().getInt("NChannels",3);
	// Groups of six, rounded up: 8 channels give 8/6 = 1 plus one for the remainder, so 2 groups;
	// the default of 3 channels gives 1 group.
	int numGroups = (numChannels / 6);
	_aqDVMgroup = 1;
	
	if (numChannels % 6 > 0) numGroups++;
	
	
	// Only the word DVM (any case) is accepted; no argument or another word prints usage.
	if (st.countTokens() < 1) {
		_rxWorker.tx("\r\nInvalid AQ DVM command.\r\nUsage: AQ DVM: Turn on AQ DVM\r\n");
		return;
	}
	if (st.nextToken().equalsIgnoreCase("DVM")) {
		_aqDVMon = true;
		
		Parameters outparams = new Parameters();
		outparams.setValue("Argc", "2");
		outparams.setValue("Argv0", "AQDVM");
		outparams.setValue("Argv1", "ON");
		broadcast(outparams);
		
		// Old input is discarded, so only keys typed during the display are acted on.
		_rxWorker.flushIncoming();
		
		String line;
		String promptStr; 
		
		while (_rxWorker.connection().isConnected()) {
			line = "";
			try {
				// Input is read only when some is waiting, so the redraw keeps running without a
				// key press.
				if (_rxWorker.rxIsIncoming()) {
					
					line = _rxWorker.getLine(false);
					
					if (!(line.equals(""))) {
						if (line.startsWith("s") || line.startsWith("S")) {
							// Each s moves the suspension end to 300000 ms (five minutes) from now
							// before toggling, so triggering stays suspended while the sensor is
							// stepped.
							extendStep(System.currentTimeMillis() + 300000);
							stepOrUnstep(_isStep);
						}
						else if (line.startsWith("x") || line.startsWith("X")) {
							// When stepped, the suspension end is cut to 30 s from now before
							// leaving; the final SNSUNSTEP is sent after the loop.
							if (_isStep) {
								extendStep(System.currentTimeMillis() + 30000);
								stepOrUnstep(false);
							}
							break;
						}
						else if ( (Math.abs(Misc.atoi(line)) > 0 ) && ( Math.abs(Misc.atoi(line)) <= numGroups)) {
							_aqDVMgroup = Math.abs(Misc.atoi(line));
						}
						else break;
					}
					// Any remaining buffered input is discarded after each handled line.
					_rxWorker.flushIncoming();
				}
			}
			catch (Exception e) {
				String exit = "exit";
				// A read error is shown and ends the display.
				_rxWorker.errorMsg(e.toString());
				break;
			}
			
			Misc.sleep(1000);
			// The prompt lists 1 to numGroups; the clear sequence at its front makes each redraw
			// replace the last.
			promptStr = _clsStr + "Usage: AQ DVM: Turn on AQ DVM\r\n" +
			"[1-" + numGroups + "]: Switch to specific channel group.  6 channels displayed per group.\r\n" +
			"s: Step/Unstep\r\n" +
			"x: exit\r\n";
			_rxWorker.tx(promptStr + aqStatus + "\r\n");
			
		}
		// Cleanup after the loop: the DVM stream is stopped, there is a half-second wait,
		// triggering stays suspended 30 more seconds, and the sensor is unstepped if _isStep is
		// still set.
		_aqDVMon = false;
		outparams = new Parameters();
		outparams.setValue("Argc", "2");
		outparams.setValue("Argv0", "AQDVM");
		outparams.setValue("Argv1", "OFF");
		broadcast(outparams);
		
		Misc.sleep(500);
		
		// Called in every case, so even a session that never stepped starts a 30-second
		// suspension.
		extendStep(System.currentTimeMillis() + 30000);
		if (_isStep) {
			_isStep = false;
			outparams = new Parameters();
			outparams.setValue("Argc", "1");
			outparams.setValue("Argv0", "SNSUNSTEP");
			broadcast(outparams);
		}
		return;
	}
	else {
		_rxWorker.tx("\r\nInvalid AQ DVM command.\r\nUsage: AQ DVM: Turn on AQ DVM\r\n");
		return;
	}
}

//Suspends triggering until the end time has passed, then resumes it
public static class stepThread extends Thread {
	
	//Time at which triggering resumes, and running state
	volatile long endTime;
	/**
	 * Volatile so extendStep on the session thread sees the flag that start() sets and run()
	 * clears.
	 */
	volatile boolean isRunning;
	private final CommandConsole console;
	
	public stepThread(CommandConsole console) {
		this.console = console;
		isRunning = false;
	}

	public void stepThread() {
	}
	
	//Sets the time at which triggering resumes
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	//Tells a calling thread if step thread is already running
	public boolean isRunning() {
		return isRunning;
	}
	
	//Marks the thread as running before it is started
	public synchronized void start() {
		isRunning = true;
		super.start();
	}
	
	/**
	 * Each pass broadcasts TRSuspend, waits in one-second steps until endTime, then broadcasts
	 * TRResume. The end-of-pass check runs under this object's lock, the same lock extendStep
	 * holds while testing isRunning and moving endTime. An extension therefore either lands before
	 * the check, and the loop suspends again, or finds isRunning false and starts a new thread.
	 * Resume follows endTime by up to about a second.
	 */
	public void run() {
		isRunning = true;
		Parameters params;
		while (true) {
			params = new Parameters();
			params.setValue("Argc", "1");
			params.setValue("Argv0", "TRSuspend");
			SMARTSModule.broadcast(params);
			
			while (System.currentTimeMillis() < endTime) {
				Misc.sleep(1000);
			}
			params = new Parameters();
			params.setValue("Argc", "1");
			params.setValue("Argv0", "TRResume");
			SMARTSModule.broadcast(params);
			//An end time set while resuming suspends triggering again
			synchronized (this) {
				if (System.currentTimeMillis() >= endTime) {
					isRunning = false;
					return;
				}
			}
		}
	}

}

//Extends the running step thread, or starts a new one, until the end time
private void extendStep(long endTime) {
	// Locks the current thread object, so the isRunning test and setEndTime cannot interleave with
	// run's final check. A running thread whose endTime is now + 30 s, asked for now + 300 s,
	// simply takes the later time; a call after the thread has finished creates and starts a
	// replacement.
	synchronized (_stepThread) {
		if (_stepThread.isRunning()) {
			_stepThread.setEndTime(endTime);
			return;
		}
	}
	// The replacement is made outside the lock; its endTime is set before start, and its start()
	// override marks it running before run begins.
	_stepThread = new stepThread(this);
	_stepThread.setEndTime(endTime);
	_stepThread.start();
}

/**
 * Takes the current step state and flips it: true sends SNSUNSTEP and clears _isStep, false sends
 * SNSSTEP and sets it. AQ passes _isStep, so each s key alternates step and unstep.
 */
public void stepOrUnstep(boolean state) {
	if (state) {
		Parameters outparams = new Parameters();
		outparams.setValue("Argc", "1");
		outparams.setValue("Argv0", "SNSUNSTEP");
		broadcast(outparams);
		_isStep = false;
	}
	else {
		Parameters outparams = new Parameters();
		outparams.setValue("Argc", "1");
		outparams.setValue("Argv0", "SNSSTEP");
		broadcast(outparams);
		_isStep = true;
	}
}

public void cmdrocktsa_GPS(String argsStr)
{
	// The help text depends on unit type and doubles as the error reply for any form not
	// recognised below.
	String _gpsHelp = "\r\nGPS - GPS and Timing control functions.\r\n" +
		"Usage: GPS STAT: Timing system status\r\n" +
		"       GPS ID: Timing system type and version\r\n";

	if (_iAmARock)
	{
		_gpsHelp += "       GPS RUN: Enable timing system\r\n" +
			"       GPS STOP: Disable timing system\r\n" +
			"       GPS ON: Turn on GPS power\r\n" +
			"       GPS OFF: Turn off GPS power\r\n";
	}

	_gpsHelp += "       GPS DIAG on|off|val: Timing system diagnostics\r\n" +
		"          vals: 1=Time reports        2=Time verifies\r\n" +
		"          vals: 4=Time quality        8=Time syncs\r\n" +
		"          vals: 10=Position reports  20=State of health\r\n" +
		"          vals: 40=Satellites & SNRs\r\n";

	if (_iAmARock) _gpsHelp += "       GPS DAC on|off: Timing system TCXO reports\r\n";

	if (isHelpRequest(argsStr))
	{
		_rxWorker.tx(_gpsHelp);
		return;
	}

	String dspCMDStr		= null;		//  Stays null for an unrecognized command
	String dspCMDStr2		= null;
	// Up to seven ROCKGPSSOH requests, sent in order after the DSP commands; null means that slot
	// is not sent.
	String SOHCMDStr		= null;
	String SOHCMDStr2		= null;
	String SOHCMDStr3		= null;
	String SOHCMDStr4		= null;
	String SOHCMDStr5		= null;
	String SOHCMDStr6		= null;
	String SOHCMDStr7		= null;

	StringTokenizer st		= new StringTokenizer(argsStr);
	int argc				= st.countTokens();
	String arg1				= _blank;

	// Only the first word selects the action; DIAG and DAC read a second word and need exactly two
	// words in all.
	if (argc >= 1) arg1 = st.nextToken();

	//  GPS power and timing system run control only on Rock units
	if (_iAmARock)
	{
		// ON, OFF, RUN and STOP are recognised only on iAmARock units; elsewhere they fall through
		// to the help reply. OFF also queues a second DSP command that clears the diagnostic mask,
		// and turns all seven SOH reports off.
		if (arg1.equalsIgnoreCase("ON"))
		{
			dspCMDStr		= "gps,on";
		}
		else if (arg1.equalsIgnoreCase("OFF"))
		{
			dspCMDStr		= "gps,off";
			dspCMDStr2		= "tim,dgm,0";
			SOHCMDStr		=  "TROFF";
			SOHCMDStr2		=  "TVOFF";
			SOHCMDStr3		=  "TQOFF";
			SOHCMDStr4		=  "TSOFF";
			SOHCMDStr5		=  "POSOFF";
			SOHCMDStr6		=  "SOHOFF";
			SOHCMDStr7		=  "SNROFF";
		}
		else if (arg1.equalsIgnoreCase("RUN"))
		{
			dspCMDStr		= "tim,on";
		}
		else if (arg1.equalsIgnoreCase("STOP"))
		{
			dspCMDStr		= "tim,off";
		}
	}

	if (arg1.equalsIgnoreCase("ID"))
	{
		// Units that are not iAmARock, or that carry the Etna2, Rock2 or Pebble flag, get the ID
		// through the SOH path. An empty DSP string sends no DSP message but still counts as
		// recognised.
		if (!_iAmARock || _iAmAnEtna2 || _iAmARock2 || _iAmAPebble) 
		{
			SOHCMDStr		=  "ID";
			dspCMDStr		=  _blank;
		}
		else
		{
			//  Original Rock asks the DSP
			dspCMDStr		= "tim,id";
		}
	}
	else if (arg1.equalsIgnoreCase("STAT"))
	{
		// STAT is answered through the SOH path only.
		SOHCMDStr		=  "STAT";
		dspCMDStr		=  _blank;
	}
	else if (arg1.equalsIgnoreCase("DIAG") && (argc == 2))
	{
		//  Process the diag setting
		String arg2 = st.nextToken();
		// ON and OFF set all seven SOH reports together, with DSP mask 7F or 0.
		if (arg2.equalsIgnoreCase("ON"))
		{
			dspCMDStr		= "tim,dgm,7F";
			SOHCMDStr		= "TRON";
			SOHCMDStr2		= "TVON";
			SOHCMDStr3		= "TQON";
			SOHCMDStr4		= "TSON";
			SOHCMDStr5		= "POSON";
			SOHCMDStr6		= "SOHON";
			SOHCMDStr7		= "SNRON";
		}
		else if (arg2.equalsIgnoreCase("OFF"))
		{
			dspCMDStr		= "tim,dgm,0";
			SOHCMDStr		= "TROFF";
			SOHCMDStr2		= "TVOFF";
			SOHCMDStr3		= "TQOFF";
			SOHCMDStr4		= "TSOFF";
			SOHCMDStr5		= "POSOFF";
			SOHCMDStr6		= "SOHOFF";
			SOHCMDStr7		= "SNROFF";
		}
		else
		{
			//  Apply the mask
			int i = Misc.htoi(arg2);
			// Any other word is parsed with Misc.htoi, and a negative result leaves dspCMDStr
			// null, giving the help reply. Each of the seven low bits switches one SOH report, ON
			// when set and OFF when clear: 0x01 TR, 0x02 TV, 0x04 TQ, 0x08 TS, 0x10 POS, 0x20 SOH,
			// 0x40 SNR. A parsed 0x11 gives TRON and POSON with the other five OFF. The DSP mask
			// is the parsed value rewritten by Misc.toHex to two digits.
			if (i >= 0)
			{
				if ((i & 0x01) != 0)
				{
					SOHCMDStr		= "TRON";
					i &= (0x7F - 0x01);
				}
				else SOHCMDStr		= "TROFF";
				if ((i & 0x02) != 0)
				{
					SOHCMDStr2		= "TVON";
					i &= (0x7F - 0x02);
				}
				else SOHCMDStr2		= "TVOFF";
				if ((i & 0x04) != 0)
				{
					SOHCMDStr3		= "TQON";
					i &= (0x7F - 0x04);
				}
				else SOHCMDStr3		= "TQOFF";
				if ((i & 0x08) != 0)
				{
					SOHCMDStr4		= "TSON";
					i &= (0x7F - 0x08);
				}
				else SOHCMDStr4		= "TSOFF";
				if ((i & 0x10) != 0)
				{
					SOHCMDStr5		= "POSON";
					i &= (0x7F - 0x10);
				}
				else SOHCMDStr5		= "POSOFF";
				if ((i & 0x20) != 0)
				{
					SOHCMDStr6		= "SOHON";
					i &= (0x7F - 0x20);
				}
				else SOHCMDStr6		= "SOHOFF";
				if ((i & 0x40) != 0)
				{
					SOHCMDStr7		= "SNRON";
					i &= (0x7F - 0x40);
				}
				else SOHCMDStr7		= "SNROFF";

				//  Set the DSP diag mask, as entered
				dspCMDStr		= "tim,dgm," + Misc.toHex(Misc.htoi(arg2), 2);
			}
		}
	}

	//  Handle the DAC on/off
	if (_iAmARock && arg1.equalsIgnoreCase("DAC") && (argc == 2))
	{
		//  Process the DAC setting
		String arg2 = st.nextToken();
		// DAC is handled only on iAmARock units: those with the Etna2, Rock2 or Pebble flag use
		// DACON and DACOFF over SOH, the rest use DSP masks 80 and 0.
		if (arg2.equalsIgnoreCase("ON"))
		{
			if (_iAmAnEtna2 || _iAmARock2 || _iAmAPebble)
			{
				SOHCMDStr		= "DACON";
				dspCMDStr		=  _blank;
			}
			else dspCMDStr = "tim,dgm,80";
		}
		else if (arg2.equalsIgnoreCase("OFF"))
		{
			if (_iAmAnEtna2 || _iAmARock2  || _iAmAPebble)
			{
				SOHCMDStr		= "DACOFF";
				dspCMDStr		=  _blank;
			}
			else dspCMDStr = "tim,dgm,0";
		}
	}

	// Still null means nothing above recognised the words.
	if (dspCMDStr == null)
	{
		_rxWorker.errorMsg(_gpsHelp);
		return;
	}

	if (dspCMDStr.length() > 0)
	{
		Parameters p = new Parameters();
		// DSP commands go to address 0 in Argv1, with the command text in Argv2.
		p.setValue("Argc", "3");
		p.setValue("Argv0", "ROCKDSPCMD");
		p.setValue("Argv1", "0");
		p.setValue("Argv2", dspCMDStr);
		broadcast(p);
	}

	if (dspCMDStr2 != null)
	{
		// The second DSP command waits two seconds after the first.
		Misc.sleep(2000);
		Parameters p = new Parameters();
		p.setValue("Argc", "3");
		p.setValue("Argv0", "ROCKDSPCMD");
		p.setValue("Argv1", "0");
		p.setValue("Argv2", dspCMDStr2);
		broadcast(p);
	}

	//  Now the GPS SOH messages
	if (SOHCMDStr != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr);
		broadcast(p);
	}
	
	if (SOHCMDStr2 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr2);
		broadcast(p);
	}
	
	if (SOHCMDStr3 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr3);
		broadcast(p);
	}
	
	if (SOHCMDStr4 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr4);
		broadcast(p);
	}	
	
	if (SOHCMDStr5 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr5);
		broadcast(p);
	}	
	
	if (SOHCMDStr6 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr6);
		broadcast(p);
	}	
	
	if (SOHCMDStr7 != null)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "ROCKGPSSOH");
		p.setValue("Argv1", SOHCMDStr7);
		broadcast(p);
	}	

}

public void cmdadvrocktsa_EEPROM(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"EEPROM - Display status of board ID EEPROMs.\r\n" +
			"Usage: EEPROM\r\n");
		return;
	}
	try
	{
		// Runs the external owview program and prints its output lines; a failure is logged, not
		// shown to the session.
		String[] result = SystemCall.runWithStdIO("owview", null, null);
		for (int i = 0; i < result.length; i++)
		{
			_rxWorker.tx(result[i]);
			_rxWorker.tx("\r\n");
		}
	}
	catch (Exception e)
	{
		UserMsg.error(getName() + ": Error getting EEPROM info: " + e.toString());
	}
}

public void cmdstd_STAID(String str) 
{
	if (isHelpRequest(str))
	{
		_rxWorker.tx(
			"\r\n" +
			"STAID - Set station ID and restart.\r\n" +
			"Usage: STAID auto or STAID name\r\n");
		return;
	}

	// Config directory relative to the working directory.
	String configDir = "." + Misc.FILESEP + "config" + Misc.FILESEP;

	// No argument only reports the current id.
	if (str.length() < 1)
	{
		_rxWorker.tx("\r\nCurrent STAID is " + getHardwareConfig().getValue("SMARTSId", "NA") + "\r\n");
		return;
	}

	// Matches lower-case "auto" exactly. The id becomes one letter chosen from unitName() followed
	// by the station serial number: letter E with serial 123 gives E123, and a name with no match
	// and serial 0 gives U0.
	if (str.equals("auto"))
	{
		//  Derive the id from the unit type letter
		String initL	= "U";
		if (unitName().equalsIgnoreCase("Basalt")) initL = "B";
		else if (unitName().equalsIgnoreCase("Granite")) initL	= "G";
		else if (unitName().equalsIgnoreCase("Obsidian")) initL	= "N";
		else if (unitName().equalsIgnoreCase("OASIS")) initL	= "O";
		else if (unitName().equalsIgnoreCase("iCOBI")) initL	= "C";
		else if (unitName().equalsIgnoreCase("iDAS")) initL	= "D";
		else if (unitName().equalsIgnoreCase("TSASMA")) initL	= "T";
		else if (unitName().equalsIgnoreCase("Etna2")) initL	= "E";
		else if (unitName().equalsIgnoreCase("iCOBI3")) initL	= "I";
		else if (unitName().equalsIgnoreCase("PEBBLE")) initL	= "P";

		//  Now for the serial number
		int digit	= RuntimeParams.getParams().getInt(
			ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", "dig1"), 0);

		str = initL + digit;
	}

	//  We'll update hardware.cfg only
	try
	{
		ConfigFile cf = new ConfigFile(configDir + "hardware.cfg");
		// The new id is set on the hardware.cfg object read from disk. Errors are shown; the
		// session is closed and the modules are shut down either way.
		cf.read();
		cf.setValue("SMARTSId", str);
	}
	catch (Exception e)
	{
		_rxWorker.errorMsg(e.toString());
	}

	cmdstd_EXIT("");
	SMARTSModuleFactory.shutdown();
}

private String unitName()
{
	// Starts from a default name. On iAmARock units, the sub-type flags pick a name, and a board
	// count above two overrides it. A TSA type from runtime parameter TSATYPE and then isOASIS()
	// override whatever came before.
	String _unitName		= "Rockhound";

	if (SMARTSUtil.iAmARock())
	{
		// The board count comes from system property NBFBOARDS, falling back to hardware config
		// NBFBoards (default 1) when the property yields less than 1.
		int numBoards		= Misc.atoi(System.getProperty("NBFBOARDS"));
		if (numBoards < 1) numBoards = getHardwareConfig().getInt("NBFBoards", 1);

		if (SMARTSUtil.iAmARock2()) 
		{
			_unitName		= "Obsidian";
		}
		else if (SMARTSUtil.iAmAnEtna2()) 
		{
			_unitName		= "Etna2";
			if (SMARTSUtil.iAmAnICOBI3()) 
				_unitName		= "iCOBI3";
		}
		else if (SMARTSUtil.iAmAPebble()) 
		{
			_unitName			= "Pebble";
		}
		else
		{
			_unitName			= "Basalt";
		}

		if (numBoards > 2) 
		{
			if (SMARTSUtil.iAmARock2()) 
			{
				_unitName		= "Obsidian";
			}
			else
			{
				_unitName		= "Granite";
			}
		}
	}

	//  Where are we for the TSA?
	if (SMARTSUtil.iAmATSA()) _unitName = RuntimeParams.getParams().getValue("TSATYPE", "iCOBI");
	if (isOASIS()) _unitName = "OASIS";

	return _unitName;
}

private boolean isOASIS()
{
	// The presence of runtime parameter OASIS.Type is enough; its value is not checked.
	if (RuntimeParams.getParams().getValue("OASIS.Type") != null) return true;
	return false;
}

    /**
     *	TSA and such
     */

public void cmdadvrocktsa_ALARM(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"ALARM - Set the state of the Alarm bit.\r\n" +
			"Usage: ALARM on|off\r\n");
		return;
	}

	if (a.length() < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"ALARM - Set the state of the Alarm bit.\r\n" +
			"Usage: ALARM on|off\r\n");
		return;
	}

	String s = a.toUpperCase();
	// The argument must be on or off in any case; it is sent upper-cased in a Notify Alarm
	// message.
	if (!s.equals("ON") && !s.equals("OFF"))
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"ALARM - Set the state of the Alarm bit.\r\n" +
			"Usage: ALARM on|off\r\n");
		return;
	}

	Parameters p = new Parameters();
	p.setValue("Argc", "3");
	p.setValue("Argv0", "Notify");
	p.setValue("Argv1", "Alarm");
	p.setValue("Argv2", s);
	broadcast(p);
}

public void cmdadvrock_DEFDECK(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"DEFDECK - Defaults channels 1 to 3 by reading parameters\r\n" +
			"  from an internal Episensor deck.\r\n" +
			"Usage: DEFDECK\r\n");
		return;
	}

	// Broadcast only when runtime parameter InternalDeck is true.
	if (RuntimeParams.getParams().getBoolean("InternalDeck", false))
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "DefDeck");
		broadcast(p);
	}
	else
	{
		_rxWorker.tx("No internal deck is installed or it is not enabled");
		return;
	}
}

public void cmdrocktsa_NWDEFER(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"NWDEFER - Defers network triggering temporarily.\r\n" +
			"Usage: NWDEFER secs\r\n");
		return;
	}

	if (a.length() < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"NWDEFER - Defers network triggering temporarily.\r\n" +
			"Usage: NWDEFER secs\r\n");
		return;
	}

	String s = a.toUpperCase();
	// Seconds must be zero or more; the parsed number, not the typed text, is broadcast.
	int i = Misc.atoi(s);
	if (i >= 0)
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "NWDEFER");
		p.setValue("Argv1", "" + i);
		broadcast(p);
	}
	else
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"NWDEFER - Defers network triggering temporarily.\r\n" +
			"Usage: NWDEFER secs\r\n");
	}
}

public void cmdadvrock_STEP(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"STEP - Apply the sensor step voltage.\r\n" +
			"Usage: STEP\r\n");
		return;
	}

	// Sends SNSSTEP directly; unlike AQ, it neither changes _isStep nor suspends triggering.
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SNSSTEP");
	broadcast(p);
}

public void cmdadvrock_UNSTEP(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"UNSTEP - Remove the sensor step voltage.\r\n" +
			"Usage: UNSTEP\r\n");
		return;
	}

	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SNSUNSTEP");
	broadcast(p);
}

public void cmdadvrock_EPIRANGE(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"EPIRANGE - Estimate sensor g range by applying a calibration step.\r\n" +
			"Usage: EPIRANGE\r\n");
		return;
	}

	try
	{
		_rxWorker.tx(
			"This will attempt to detect sensor g range by applying a step\r\n" +
			"voltage through the calibration connection. Please note that\r\n" +
			"this mechanism will only work with EpiSensors, and that the\r\n" +
			"voltage range and signal type (differential or single ended) of\r\n" +
			"the sensor MUST match the voltage range and connections at the\r\n" +
			"digitizer.\r\n\r\n" +
			"It is your responsibility to verify the sensor voltage range and\r\n" +
			"input type as mismatched values or connections can lead to problems\r\n" +
			"including incorrect detection results, signal clipping, or loss of\r\n" +
			"dynamic range.\r\n");

		_rxWorker.tx("\r\nAre you sure you want to do this? ");
		// Only a reply starting with Y (any case) goes ahead; input is flushed before SNSRANGE is
		// broadcast.
		String buff = _rxWorker.getLine(false);
		if ((buff == null) || !buff.toUpperCase().startsWith("Y"))
		{
			return;
		}

		_rxWorker.rxFlushIncoming();

		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "SNSRANGE");
		broadcast(p);
	}
	catch (IOException e)
	{
		UserMsg.error(getName() + ": Error checking response: " + e.toString());
	}
}

public void cmdadvrocktsa_BATTERYTEST(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"BATTERYTEST - Command a power supply battery test.\r\n" +
			"Usage: BATTERYTEST secs\r\n");
		return;
	}

	if (a.length() < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"BATTERYTEST - Command a power supply battery test.\r\n" +
			"Usage: BATTERYTEST secs\r\n");
		return;
	}

	String s = a.toUpperCase();
	int i = Misc.atoi(s);
	if (i >= 0)
	{
		try
		{
			_rxWorker.tx(
				"This will perform a power supply battery test by disconnecting\r\n" +
				"input DC power, and may cause the system to reboot if the\r\n" +
				"battery does not have enough reserve.\r\n");

			_rxWorker.tx("\r\nAre you sure you want to do this? ");
			String buff = _rxWorker.getLine(false);
			if ((buff == null) || !buff.toUpperCase().startsWith("Y"))
			{
				return;
			}

			_rxWorker.rxFlushIncoming();

			// Checked after confirmation: below 9.0 V, or with no battery reading (default 0.0),
			// the test is refused.
			double batVolts = RuntimeParams.getParams().getDouble(
				ParamsList.tokenize("$sta$.LocalBattery", "sta", "dig1"), 0.0);
			if (batVolts < 9.0)
			{
				_rxWorker.errorMsg("Rejected. Battery voltage too low: " + batVolts + "V");
				return;
			}

			Parameters p = new Parameters();
			p.setValue("Argc", "2");
			p.setValue("Argv0", "BATTTEST");
			p.setValue("Argv1", "" + i);
			broadcast(p);

			// The command waits here for the test. Each second it rewrites one line (carriage
			// return only) with the seconds left and the battery voltage, until time runs out, any
			// input arrives, or the link drops.
			long endTime = System.currentTimeMillis() + (i * 1000);
			String statStr;
			_rxWorker.tx(
				"\r\nStarting battery test...\r\n" +
				"SYSTEM RESET indicates test failure\r\n" +
				"Press any key to abort\r\n" +
				"Seconds remaining:\r\n");
			while ((_rxWorker.connection().isConnected()) &&
				(_rxWorker.rxInputCheck() < 0) && ((endTime - System.currentTimeMillis()) > 0))
			{
				long remaining = (endTime - System.currentTimeMillis()) / 1000;
				s = RuntimeParams.getParams().getValue(
					ParamsList.tokenize("$sta$.LocalBattery", "sta", "dig1"), "n/a");
				statStr = "" + remaining + ": " + s + "V     \r";
				_rxWorker.tx(statStr);
				Misc.sleep(1000);
			}

			// BATTTEST 0 is always sent afterwards, reusing the same Parameters object, through
			// the static broadcast.
			p.setValue("Argc", "2");
			p.setValue("Argv0", "BATTTEST");
			p.setValue("Argv1", "0");
			SMARTSModule.broadcast(p);

			// Time still left here means the loop ended early, which is reported as an abort.
			if ((endTime - System.currentTimeMillis()) > 0)
			{
				_rxWorker.tx("\r\nTest aborted");
			}
			else
			{
				_rxWorker.tx("\r\nTest completed");
			}
		}
		catch (IOException e)
		{
			UserMsg.error(getName() + ": Error checking response: " + e.toString());
		}
	}
	else
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"BATTERYTEST - Command a power supply battery test.\r\n" +
			"Usage: BATTERYTEST secs\r\n");
	}
}

public void cmdadvrocktsa_EXTCHARGERTEST(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"EXTCHARGERTEST - Command a power supply external charger test.\r\n" +
			"Usage: EXTCHARGERTEST mins\r\n");
		return;
	}

	if (a.length() < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"EXTCHARGERTEST - Command a power supply external charger test.\r\n" +
			"Usage: EXTCHARGERTEST mins\r\n");
		return;
	}

	String s = a.toUpperCase();
	int i = Misc.atoi(s);
	if (i >= 0)
	{
		try
		{
			_rxWorker.tx(
				"This will perform a power supply external charger test by commanding\r\n" +
				"the external charger to turn on for the specified amount of time\r\n" +
				"in minutes. The command will be ignored if the external charger is not\r\n" +
				"enabled in the power supply. After the test (or on fault), the external\r\n" +
				"charger will turn off.\r\n");

			_rxWorker.tx("\r\nAre you sure you want to do this? ");
			String buff = _rxWorker.getLine(false);
			if ((buff == null) || !buff.toUpperCase().startsWith("Y"))
			{
				return;
			}

			// Minutes are forwarded as parsed, with no voltage check.
			Parameters p = new Parameters();
			p.setValue("Argc", "2");
			p.setValue("Argv0", "EXTCHARGERTEST");
			p.setValue("Argv1", "" + i);
			broadcast(p);
		}
		catch (IOException e)
		{
			UserMsg.error(getName() + ": Error checking response: " + e.toString());
		}
	}
	else
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"EXTCHARGERTEST - Command a power supply external charger test.\r\n" +
			"Usage: EXTCHARGERTEST mins\r\n");
	}
}

public void cmdseism_LOCK(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"LOCK - Command the sensor to lock.\r\n" +
			"Usage: LOCK\r\n");
		return;
	}

	// Seismometer group: reachable only when runtime parameter SeismometerFunctions is true.
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SNSLOCK");
	broadcast(p);
}

public void cmdseism_UNLOCK(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"UNLOCK - Command the sensor to unlock.\r\n" +
			"Usage: UNLOCK\r\n");
		return;
	}

	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SNSUNLOCK");
	broadcast(p);
}

public void cmdseism_MASSCTR(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"MASSCTR - Command the sensor to mass center.\r\n" +
			"Usage: MASSCTR\r\n");
		return;
	}

	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SNSMASSCTR");
	broadcast(p);
}

public void cmdadvrock_DSPCMD(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"DSPCMD - Send a command to the Rock DSP.\r\n" +
			"Usage: DSPCMD (addr) (cmd)\r\n");
		return;
	}

	if (a.length() < 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"DSPCMD - Send a command to the Rock DSP.\r\n" +
			"Usage: DSPCMD (addr) (cmd)\r\n");
		return;
	}

	Parameters p = new Parameters();

	StringTokenizer st = new StringTokenizer(a);
	String temp;

	//  See if first argument is an address
	int addr = -1;
	// If the first token parses as an int, it is the DSP address; otherwise the tokenizer is
	// rebuilt so that token stays part of the command, and the address stays -1.
	if (st.countTokens() > 0)
	{
		try
		{
			temp = st.nextToken();
			addr = Integer.parseInt(temp);
		}
		catch (Exception e)
		{
			st = new StringTokenizer(a);
		}
	}

	int argc = st.countTokens();
	// Argc adds two for Argv0 and the address: "DSPCMD 2 foo bar" gives Argc 4, Argv1 2, Argv2
	// foo, Argv3 bar.
	p.setValue("Argc", "" + (argc + 2));
	p.setValue("Argv0", "ROCKDSPCMD");
	p.setValue("Argv1", "" + addr);

	for (int i = 0; i < argc; i++)
	{
		p.setValue("Argv" + (i + 2), st.nextToken());
	}

	//  Translate the HLP synonym
	if (argc == 1)
	{
		// A lone HLP word is sent to address 0, whatever address was given or defaulted.
		if (p.getValue("Argv2", _blank).equalsIgnoreCase("HLP"))
		{
			p.setValue("Argv1", "" + 0);
		}
	}

	broadcast(p);
}

public void cmdadvrocktsa_NOISETEST(String a)
{
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"NOISETEST - Performs and reports a main channel noise test.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: NOISETEST\r\n");
		return;
	}

	try
	{
		StringTokenizer st = new StringTokenizer(a);
		int argc = st.countTokens();
		// One to four arguments are rejected; none starts the dialog, and five or more are read
		// from the command line.
		if (argc > 0)
		{
			if (argc < 5)
			{
				_rxWorker.errorMsg(
					"\r\n" +
					"NOISETEST - Performs and reports a main channel noise test.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: NOISETEST\r\n");
				return;
			}
		}

		// Values sent when not supplied: external ground, -1 for the numeric settings, and channel
		// group 1.
		String groundStr	= "ext";
		int durSecs			= 0;
		double lowFreq		= -1;
		double highFreq		= -1;
		int suppChan		= -1;
		double damping		= -1;
		double staDC		= -1;
		double derFactor	= -1;
		int chGroup			= 1;

		//  If command line info supplied, use it, otherwise, use crude dialog
		if (argc < 5)
		{
			//  Get the inputs
			_rxWorker.tx("Internal ground? ");
			String line = _rxWorker.getLine(false);
			if ((line != null) && line.toUpperCase().startsWith("Y"))
			{
				groundStr = "int";
			}

			//  Allowed duration range
			int minTestSecs = 60;
			int maxTestSecs = 1800;

			_rxWorker.tx("Duration (secs): ");
			line = _rxWorker.getLine(false);
			if (line != null)
			{
				// Duration must be 60 to 1800 s; an out-of-range value is logged as an error and
				// the test is not started.
				durSecs = Misc.atoi(line);
				if (durSecs < minTestSecs)
				{
					UserMsg.error(getName() + ": Duration must be at least " + minTestSecs + " seconds");
					return;
				}
				if (durSecs > maxTestSecs)
				{
					UserMsg.error(getName() + ": Duration cannot be more than " + maxTestSecs + " seconds");
					return;
				}
			}

			if (_iAmAnEtna2)
			{
				// Asked only on iAmAnEtna2 units; an empty reply keeps group 1.
				_rxWorker.tx("Channel group (1=Norm,2=1/2/3,3=5,6,7): ");
				line = _rxWorker.getLine(false);
				if ((line != null) && (line.length() > 0))
				{
					chGroup = Misc.atoi(line);
					if ((chGroup < 1) || (chGroup > 3))
					{
						UserMsg.error(getName() + ": Channel group must be 1,2 or 3");
						return;
					}
				}
			}
		}
		else
		{
			//  Use the command line
			groundStr = st.nextToken();
			// Positional order: ground, duration, low and high frequency, channel. Then come
			// either damping, station DC and factor with an optional ninth group, or exactly six
			// tokens where the sixth is the group; a seventh token alone is not read.
			durSecs = Misc.atoi(st.nextToken());

			lowFreq = Misc.atod(st.nextToken());
			highFreq = Misc.atod(st.nextToken());
			suppChan = Misc.atoi(st.nextToken());

			//  See if there are more inputs
			if (argc >= 8)
			{
				damping		= Misc.atod(st.nextToken());
				staDC		= Misc.atod(st.nextToken());
				derFactor	= Misc.atod(st.nextToken());

				//  See if the channel group is given too
				if (argc >= 9)
				{
					chGroup = Misc.atoi(st.nextToken());
				}
			}
			else if (argc == 6)
			{
				chGroup = Misc.atoi(st.nextToken());
			}
		}

		//  Do the test
		Parameters p = new Parameters();

		p.setValue("Argc", "6");
		p.setValue("Argv0", "NOISETEST");
		p.setValue("Argv1", groundStr);
		p.setValue("Argv2", "" + durSecs);
		p.setValue("Argv3", "" + lowFreq);
		p.setValue("Argv4", "" + highFreq);
		p.setValue("Argv5", "" + suppChan);

		//  Any further inputs?
		p.setValue("Argv6", "" + damping);
		// All ten values are always set, including the -1 defaults.
		p.setValue("Argv7", "" + staDC);
		p.setValue("Argv8", "" + derFactor);
		p.setValue("Argv9", "" + chGroup);

		broadcast(p);
	}
	catch (IOException e)
	{
		UserMsg.error(getName() + ": Error checking response: " + e.toString());
	}
}

public void cmdadvrocktsa_USERSTAT(String a) {
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"USERSTAT - Write numeric parameter to user status stream.\r\n" +
			"Usage: USERSTAT num\r\n");
		return;
	}

	StringTokenizer st = new StringTokenizer(a);
	if (st.countTokens() != 1)
	{
		_rxWorker.errorMsg(
			"\r\n" +
			"USERSTAT - Write numeric parameter to user status stream.\r\n" +
			"Usage: USERSTAT num\r\n");
		return;
	}

	//  Package up the arguments
	Parameters p = new Parameters();

	// Exactly one token, parsed to an int before sending.
	int num = Misc.atoi(st.nextToken());
	p.setValue("Argc", "2");
	p.setValue("Argv0", "USERSTAT");
	p.setValue("Argv1", "" + num);
	broadcast(p);
}

public void cmdadvrocktsa_PBLCHL(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLCHL - Performs and reports a channel level test.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLCHL dur\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() < 1)
		{
		_rxWorker.errorMsg(
					"\r\n" +
					"PBLCHL - Performs and reports a channel level test.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: PBLCHL dur\r\n");
		return;
	}
	// The duration is parsed as an int; extra tokens are ignored.
	int dur = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "PBLCHL");
	p.setValue("Argv1", "" + dur);
	broadcast(p);
}

public void cmdadvrocktsa_PBLSCB(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLSCB - Sets sensor control bits for internal testing.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLSCB val\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() < 1)
		{
		_rxWorker.errorMsg(
					"\r\n" +
					"PBLSCB - Sets sensor control bits for internal testing.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: PBLSCB val\r\n");
		return;
	}
	int val = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "PBLSCB");
	p.setValue("Argv1", "" + val);
	broadcast(p);
}

public void cmdadvrocktsa_PBLZCAL(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLZCAL - Resets calibration values for internal testing.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLZCAL\r\n");
			return;
		}
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "PBLZCAL");
		broadcast(p);
 }

public void cmdadvrocktsa_PBLMPOS(String a) {
	if (isHelpRequest(a))
	{
		_rxWorker.tx(
			"\r\n" +
			"PBLMPOS - Displays MPOS positions for internal testing.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLMPOS\r\n");
			return;
		}
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "PBLMPOS");
		broadcast(p);
	}

public void cmdadvrocktsa_PBLDAC(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLDAC - Sets calibration DAC for internal testing.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLDAC val\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() < 1) {
		_rxWorker.errorMsg(
					"\r\n" +
					"PBLDAC - Sets calibration DAC for internal testing.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: PBLDAC val\r\n");
		return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "PBLDAC");
	// The value is forwarded as typed, without parsing.
	p.setValue("Argv1", st.nextToken());
	broadcast(p);
}

public void cmdadvrock_PBLVRNG(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLVRNG - Requests or sets Voltage Range.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLVRNG (range)\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		int argc = st.countTokens();
		if (argc > 1) {
			_rxWorker.errorMsg(
					"\r\n" +
					"PBLVRNG - Requests or sets Voltage Range.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: PBLVRNG (range)\r\n");
		return;
	}
	//  Package up the arguments
Parameters p = new Parameters();
	p.setValue("Argv0", "PBLVRNG");
	// No argument sends a one-word request, and one argument is added as Argv1; more than one was
	// rejected above.
	if (argc == 0) {
		p.setValue("Argc", "1");
	}
	else {
		p.setValue("Argc", "2");
		p.setValue("Argv1", st.nextToken());
	}
	broadcast(p);
}

public void cmdadvrock_PBLPUBL(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLPUBL - Requests state of pre-event ready and published.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLPUBL\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		int argc = st.countTokens();
		if (argc > 0) {
			_rxWorker.errorMsg(
					"\r\n" +
					"PBLPUBL - Requests state of pre-event ready and published.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: PBLPUBL\r\n");
			return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "PBLPUBL");
	broadcast(p);
}

public void cmdadvrock_PBLTQ(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"PBLTQL - Requests current time quality.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PBLTQ\r\n");
		return;
	}
	StringTokenizer st = new StringTokenizer(a);
	int argc = st.countTokens();
	if (argc > 0) {
		_rxWorker.errorMsg(
				"\r\n" +
				"PBLTQL - Requests current time quality.\r\n" +
				"  (intended for factory use only)\r\n" +
				"Usage: PBLTQ\r\n");
		return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "PBLTQ");
	broadcast(p);
}

public void cmdadvrock_CALCHECK(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"CALCHECK - Checks front end calibration in the 20V range.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: CALCHECK zerorange fsrange\r\n");
		return;
	}
	StringTokenizer st = new StringTokenizer(a);
	if (st.countTokens() != 2) {
		_rxWorker.errorMsg(
								"\r\n" +
								"CALCHECK - Checks front end calibration in the 20V range.\r\n" +
								"  (intended for factory use only)\r\n" +
								"Usage: CALCHECK zerorange fsrange\r\n");
		return;
	}
	// Both limits are parsed as doubles and re-sent as Java double text, so "1" becomes "1.0".
	double zerorange = Misc.atod(st.nextToken());
	double fsrange = Misc.atod(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "3");
	p.setValue("Argv0", "CALCHECK");
	p.setValue("Argv1", "" + zerorange);
	p.setValue("Argv2", "" + fsrange);
	broadcast(p);
}

public void cmdadvrock_DACCHECK(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"DACCHECK - Checks DAC calibration in the 20V range.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: DACCHECK zerorange fsrange\r\n");
		return;
	}
	StringTokenizer st = new StringTokenizer(a);
	if (st.countTokens() != 2) {
		_rxWorker.errorMsg(
								"\r\n" +
								"DACCHECK - Checks DAC calibration in the 20V range.\r\n" +
								"  (intended for factory use only)\r\n" +
								"Usage: DACCHECK zerorange fsrange\r\n");
		return;
	}
	double zerorange = Misc.atod(st.nextToken());
	double fsrange = Misc.atod(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "3");
	p.setValue("Argv0", "DACCHECK");
	p.setValue("Argv1", "" + zerorange);
	p.setValue("Argv2", "" + fsrange);
	broadcast(p);
}

public void cmdadvrock_VCOSTABLE(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"VCOSTABLE - Sets VCO initial value for stable temperature and GPS locked.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: VCOSTABLE\r\n");
			return;
		}
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "VCOSTABLE");
		broadcast(p);
	}

public void cmdadvrock_PLLCHECK(String a) {
	if (isHelpRequest(a))	{
		_rxWorker.tx(
			"\r\n" +
			"PLLCHECK - Checks clock drift and VCO range.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: PLLCHECK lcerange vcorange\r\n");
		return;
	}
	StringTokenizer st = new StringTokenizer(a);
	if (st.countTokens() != 2) {
		_rxWorker.errorMsg(
								"\r\n" +
								"PLLCHECK - Checks clock drift and VCO range.\r\n" +
								"  (intended for factory use only)\r\n" +
								"Usage: PLLCHECK lcerange vcorange\r\n");
		return;
	}
	// Both ranges are parsed as ints before sending.
	int lcerange = Misc.atoi(st.nextToken());
	int vcorange = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "3");
	p.setValue("Argv0", "PLLCHECK");
	p.setValue("Argv1", "" + lcerange);
	p.setValue("Argv2", "" + vcorange);
	broadcast(p);
}

public void cmdadvrock_SENSORZERO(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
																			"\r\n" +
																			"SENSORZERO - Removes sensor offset based on 30 seconds of data.\r\n" +
																			"Usage: SENSORZERO\r\n");
		return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "SENSORZERO");
	broadcast(p);
}

public void cmdadvrocktsa_TEMPCHECK(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"TEMPCHECK - Checks temperature against actual. Range \r\n" +
			"  against expected must allow for case rise.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: TEMPCHECK expected range\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() != 2) {
		_rxWorker.errorMsg(
														"\r\n" +
														"TEMPCHECK - Checks temperature against actual. Range \r\n" +
														"  against expected must allow for case rise.\r\n" +
														"  (intended for factory use only)\r\n" +
														"Usage: TEMPCHECK expected range\r\n");
		return;
	}
	int expected = Misc.atoi(st.nextToken());
	int range = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "3");
	p.setValue("Argv0", "TEMPCHECK");
	p.setValue("Argv1", "" + expected);
	p.setValue("Argv2", "" + range);
	broadcast(p);
}

public void cmdadvrock_SOHCHECK(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"SOHCHECK - Checks BF analog voltage values.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: SOHCHECK value range (10 each)\r\n");
		return;
	}
	StringTokenizer st = new StringTokenizer(a);
	// Exactly twenty tokens, ten values and ten ranges, forwarded unparsed as Argv1 to Argv20.
	if (st.countTokens() != 20)	{
		_rxWorker.errorMsg(
			"\r\n" +
			"SOHCHECK - Checks BF analog voltage values.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: SOHCHECK value range (10 each)\r\n");
		return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "21");
	p.setValue("Argv0", "SOHCHECK");
	for (int i = 0; i < 20; i++) {
		p.setValue("Argv" + (i + 1), st.nextToken());
	}
	broadcast(p);
}

public void cmdadvrock_VCOVERIFY(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"VCOVERIFY - Verify that VCO has not changed. Arg=0 saves current VCO for\r\n" +
			"later comparison. Arg!=0 checks VCO against saved.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: VCOVERIFY vcorange\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() != 1)	{
		_rxWorker.errorMsg(
																									"\r\n" +
																									"VCOVERIFY - Verify that VCO has not changed. Arg=0 saves current VCO for\r\n" +
																									"later comparison. Arg!=0 checks VCO against saved.\r\n" +
																									"  (intended for factory use only)\r\n" +
																									"Usage: VCOVERIFY vcorange\r\n");
		return;
	}
	int vcorange = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "VCOVERIFY");
	p.setValue("Argv1", "" + vcorange);
	broadcast(p);
}

public void cmdadvrocktsa_RSVERIFY(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"RSVERIFY - Verify that unit has not restarted under stress test conditions.\r\n" +
			"  Arg=0 saves current restart for later comparison.\r\n" +
			"  Arg!=0 checks restart count against saved.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: RSVERIFY rsflag\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() != 1)	{
		_rxWorker.errorMsg(
																														"\r\n" +
																														"RSVERIFY - Verify that unit has not restarted under stress test conditions.\r\n" +
																														"  Arg=0 saves current restart for later comparison.\r\n" +
																														"  Arg!=0 checks restart count against saved.\r\n" +
																														"  (intended for factory use only)\r\n" +
																														"Usage: RSVERIFY rsflag\r\n");
		return;
	}
	int rsflag = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "RSVERIFY");
	p.setValue("Argv1", "" + rsflag);
	broadcast(p);
}

public void cmdadvrock_VCOCHECK(String a) {
	if (isHelpRequest(a))	{
		_rxWorker.tx(
			"\r\n" +
			"VCOCHECK - Check the VCO response by offsetting and monitoring drift.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: VCOCHECK secs vcodelta mindrift maxdrift\r\n");
			return;
		}
	StringTokenizer st = new StringTokenizer(a);
	if (st.countTokens() != 4) {
		_rxWorker.errorMsg(
																							"\r\n" +
																							"VCOCHECK - Check the VCO response by offsetting and monitoring drift.\r\n" +
																							"  (intended for factory use only)\r\n" +
																							"Usage: VCOCHECK secs vcodelta mindrift maxdrift\r\n");
		return;
	}
	// Four ints in the order secs, vcodelta, mindrift, maxdrift become Argv1 to Argv4.
	int secs = Misc.atoi(st.nextToken());
	int vcodelta = Misc.atoi(st.nextToken());
	int mindrift = Misc.atoi(st.nextToken());
	int maxdrift = Misc.atoi(st.nextToken());
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "5");
	p.setValue("Argv0", "VCOCHECK");
	p.setValue("Argv1", "" + secs);
	p.setValue("Argv2", "" + vcodelta);
	p.setValue("Argv3", "" + mindrift);
	p.setValue("Argv4", "" + maxdrift);
	broadcast(p);
}

public void cmdadvrock_VTDSET(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"VTDSET - Set voltage range during ATE testing. 0=2.5V, 1=5V, 2=20V\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: VTDSET range\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() != 1)	{
		_rxWorker.errorMsg(
																										"\r\n" +
																										"VTDSET - Set voltage range during ATE testing. 0=2.5V, 1=5V, 2=20V\r\n" +
																										"  (intended for factory use only)\r\n" +
																										"Usage: VTDSET range\r\n");
		return;
	}
	int range = Misc.atoi(st.nextToken());
	// The range code must be 0, 1 or 2.
	if ((range < 0) || (range > 2)) {
		_rxWorker.errorMsg(
			"\r\n" +
			"VTDSET - Set voltage range during ATE testing. 0=2.5V, 1=5V, 2=20V\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: VTDSET range\r\n");
			return;
		}
	//  Package up the arguments
	Parameters p = new Parameters();
	p.setValue("Argc", "2");
	p.setValue("Argv0", "VTDSET");
	p.setValue("Argv1", "" + range);
	broadcast(p);
}

public void cmdadvrocktsa_NEWSPSATE(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"NEWSPSATE - Changes sample rate for ATE testing by rebooting.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: NEWSPSATE sps\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		if (st.countTokens() < 1) {
		_rxWorker.errorMsg(
			"\r\n" +
			"NEWSPSATE - Changes sample rate for ATE testing by rebooting.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: NEWSPSATE sps\r\n");
			return;
		}
		// The sample rate is parsed as an int; extra tokens are ignored.
		int sps = Misc.atoi(st.nextToken());
		//  Package up the arguments
	Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "NEWSPSATE");
		p.setValue("Argv1", "" + sps);
		broadcast(p);
	}

public void cmdadvrock_OWSBCHECK(String a) {
 if (isHelpRequest(a)) {
	_rxWorker.tx(
								"\r\n" +
								"OWSBCHECK - Check the One-Wire Sensor Bus by testing for\r\n" +
								"device discovery on each active sensor bus channel.\r\n" +
								"  (intended for factory use only)\r\n" +
								"Usage: OWSBCHECK\r\n");
		return;
	}
	Parameters p = new Parameters();
	p.setValue("Argc", "1");
	p.setValue("Argv0", "OWSBCHECK");

	broadcast(p);
}

public void cmdadvrock_LOOPBACKATE(String a) {
	if (isHelpRequest(a)) {
		_rxWorker.tx(
			"\r\n" +
			"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: LOOPBACKATE typ arglist\r\n");
			return;
		}
		StringTokenizer st = new StringTokenizer(a);
		int argc = st.countTokens();
		if (argc <= 1) {
		_rxWorker.errorMsg(
																		"\r\n" +
																		"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
																		"  (intended for factory use only)\r\n" +
																		"Usage: LOOPBACKATE typ arglist\r\n");
		return;
	}
	// Type 0 needs six tokens in all, types 1 and 2 need four, and any other type is refused.
	int typ = Misc.atoi(st.nextToken());
	switch (typ) {
		case 0: {
			if (argc != 6) {
				_rxWorker.errorMsg(
					"\r\n" +
					"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
					"  (intended for factory use only)\r\n" +
					"Usage: LOOPBACKATE typ arglist\r\n");
					return;
				}
				break;
		}
		case 1: {
			if (argc != 4) {
				_rxWorker.errorMsg(
																										"\r\n" +
																										"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
																										"  (intended for factory use only)\r\n" +
																										"Usage: LOOPBACKATE typ arglist\r\n");
				return;
			}
			break;
		}
		case 2: {
			if (argc != 4) {
				_rxWorker.errorMsg(
																																"\r\n" +
																																"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
																																"  (intended for factory use only)\r\n" +
																																"Usage: LOOPBACKATE typ arglist\r\n");
				return;
			}
			break;
		}
		default: {
			_rxWorker.errorMsg(
			"\r\n" +
			"LOOPBACKATE - Performs factory ATE loopback using special test hardware.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: LOOPBACKATE typ arglist\r\n");
			return;
		}
	}
	Parameters p = new Parameters();
	// Remaining tokens keep their positions: "LOOPBACKATE 1 a b c" gives Argc 5, Argv1 1, Argv2 a,
	// Argv3 b, Argv4 c.
	p.setValue("Argc", "" + (argc + 1));
	p.setValue("Argv0", "LOOPBACKATE");
	p.setValue("Argv1", "" + typ);
	for (int i = 2; i <= argc; i++) {
		p.setValue("Argv" + i, st.nextToken());
	}
	broadcast(p);
 }

/**
 * One step of the AVX calibration dialog. It holds the test points to show, the SOH and MPOS
 * indexes that decide which prompts run, the raw AVX index, the nominal voltage, and the
 * confidence percentages sent with each request. As an inner class, its constructor links each new
 * entry into the console's _avxCalibrators list, so walking the list visits the newest entry
 * first.
 */
private class avxCalibrator {
	private String _name;
	private String _tp;				// Test point where applied
	private String _tpref;			// Test point common reference
	private int _sohix;				// SOH index, -1 if not a voltage
	private int _mposix;			// MPOS index, -1 if not an MPOS input
	private int _avxix;				// Raw index in AVX
	private double _nominal;		// Nominal voltage
	private double _offsLoPc;		// Low percent of offset confidence range from nominal
	private double _offsHiPc;		// High percent of offset confidence range from nominal
	private double _spanLoPc;		// Low percent of span confidence range from nominal
	private double _spanHiPc;		// High percent of span confidence range from nominal
	/**
	 * Next older entry; null at the tail.
	 */
	protected avxCalibrator _next;

	public avxCalibrator(
		String name,		// This name
		String tp,			// Test point where applied
		String tpref,		// Test point common reference
		int sohix,			// SOH index, -1 if not a voltage
		int mposix,			// MPOS index, -1 if not an MPOS input
		int avxix,			// Raw index in AVX
		double nominal,		// Nominal voltage
		double offsloPc,	// Low percent of offset confidence range from nominal
		double offshiPc,	// High percent of offset confidence range from nominal
		double spanloPc,	// Low percent of span confidence range from nominal
		double spanhiPc)	// High percent of span confidence range from nominal
	{
		_name		= name;
		_tp			= tp;
		_tpref		= tpref;
		_sohix		= sohix;
		_mposix		= mposix;
		_avxix		= avxix;
		_nominal	= nominal;
		_offsLoPc	= offsloPc;
		_offsHiPc	= offshiPc;
		_spanLoPc	= spanloPc;
		_spanHiPc	= spanhiPc;

		//  Add to the head of the list
		if (_avxCalibrators == null)
		{
			_avxCalibrators = this;
			_next = null;
		}
		else
		{
			_next = _avxCalibrators;
			_avxCalibrators = this;
		}
	}

	public String getName() { return _name; }
	public String tp() { return _tp; }
	public String tpRef() { return _tpref; }
	public int getSOHIndex() { return _sohix; }
	public int getMPosIndex() { return _mposix; }
	public int getRawIndex() { return _avxix; }
	public double getNominal() { return _nominal; }
	public double getOffsLoPc() { return _offsLoPc; }
	public double getOffsHiPc() { return _offsHiPc; }
	public double getSpanLoPc() { return _spanLoPc; }
	public double getSpanHiPc() { return _spanHiPc; }
	public avxCalibrator next() { return _next; }
}

/**
 * Dispatches on the first word. FEC confirms and broadcasts ROCKFEC; VIEW and GRADE broadcast
 * ROCKFER with an optional third word; DAC and AVX run the interactive routines below; anything
 * else prints usage. rereadDynamicParameters disables it on iAmAnEtna2 and iAmAPebble units.
 */
public void cmdadvrock_CALIBRATE(String args)
{
	if (isHelpRequest(args))
	{
		_rxWorker.tx(
			"\r\n" +
			"CALIBRATE - Performs and reports calibration.\r\n" +
			"  (intended for factory use only)\r\n" +
			"Usage: CALIBRATE fec/dac/avx/view/grade\r\n");
		return;
	}

	try
	{
		StringTokenizer st = new StringTokenizer(args);
		if (st.countTokens() < 1)
		{
			_rxWorker.errorMsg(
				"\r\n" +
				"CALIBRATE - Performs and reports calibration.\r\n" +
				"  (intended for factory use only)\r\n" +
				"Usage: CALIBRATE fec/dac/avx/view/grade\r\n");
			return;
		}

		String argstr = st.nextToken().toUpperCase();
		if (argstr.equals("FEC"))
		{
			//  Send the FE Cal code
			_rxWorker.tx("Performs a front end main channel calibration.\r\n");
			_rxWorker.tx("NOTE: All channels must be at 100sps.\r\n");

			_rxWorker.tx("\r\nAre you sure you want to do this? ");
			String buff = _rxWorker.getLine(false);
			if ((buff == null) || !buff.toUpperCase().startsWith("Y")) return;
			
			Parameters p = new Parameters();
			p.setValue("Argc", "1");
			p.setValue("Argv0", "ROCKFEC");
			broadcast(p);
		}
		else if (argstr.equals("VIEW") || argstr.equals("GRADE"))
		{
			//  View and grade cals
			String thirdArg = "";
			// Argv2 is the empty string when no third word is given, and Argc stays 3.
			if (st.hasMoreTokens()) thirdArg = st.nextToken();

			Parameters p = new Parameters();
			p.setValue("Argc", "3");
			p.setValue("Argv0", "ROCKFER");
			p.setValue("Argv1", argstr);
			p.setValue("Argv2", thirdArg);
			broadcast(p);
		}
		else if (argstr.equals("DAC"))
		{
			//  Do the DAC calibration. We have to get the board for running multi-board units
			doDACCalibration();
		}
		else if (argstr.equals("AVX"))
		{
			//  DSP board AVX calibration
			doAVXCalibration();
		}
		else
		{
			_rxWorker.tx(
				"\r\n" +
				"CALIBRATE - Performs and reports calibration.\r\n" +
				"  (intended for factory use only)\r\n" +
				"Usage: CALIBRATE fec/dac/avx/view/grade\r\n");
		}
	}
	catch (IOException e)
	{
		UserMsg.error(getName() + ": Error checking response: " + e.toString());
	}
}

/**
 * After the warning banner, picks a board and broadcasts CALIBRATE DAC with the zero-based board
 * and two 0.10 values. It then polls once a second until onBroadcast reports completion. A null
 * response means success; otherwise the error text from onBroadcast is printed. A value of 3 from
 * rxInputCheck during the wait gives up the wait and returns.
 */
public void doDACCalibration()
{
	String[] banner =
	{
		"Be sure that",
		"  a) Front End Calibration (FEC) has been completed first",
		"  b) All channels are set as direct physical inputs (that",
		"    Virtual Channel 1 = Physical Channel 1)",
		"  c) That all channels are set to 100sps"
	};

	_rxWorker.tx("Calibration DAC calibration.\r\n\r\n");
	if (calBanner(banner))
	{
		int brd = -1;
		String prmt = null;

		//  Board to calibrate?
		int maxBrds = Misc.atoi(System.getProperty("NBFBOARDS"));

		// More than one board in NBFBOARDS asks which one; exactly one uses board 1; an absent or
		// zero count leaves -1, which is rejected as invalid. Board 2 is sent as Argv2 1.
		if (maxBrds > 1)
		{
			//  Get the board
			_rxWorker.tx("Board to calibrate (1-" + maxBrds + "): ");
			prmt = null;
			try { prmt = _rxWorker.getLine(true); }
			catch (IOException e) { return; }

			if (prmt != null) brd = Misc.atoi(prmt);
		}
		else if (maxBrds == 1)
		{
			brd = 1;
		}

		if (brd > 0)
		{
			Parameters p = new Parameters();


			p.setValue("Argc", "5");
			p.setValue("Argv0", "CALIBRATE");
			p.setValue("Argv1", "DAC");
			p.setValue("Argv2", "" + (brd - 1));
			p.setValue("Argv3", "0.10");
			p.setValue("Argv4", "0.10");

			broadcast(p);

			_waitingCalResponse = true;
			_calResponse = null;
			while (_waitingCalResponse)
			{
				if (_rxWorker.rxInputCheck() == 3)
				{
					_calResponse = "*** Aborted by user";
					return;
				}
				Misc.sleep(1000);
			}

			if (_calResponse == null)
				_calResponse = "DAC Calibration COMPLETED";

			_rxWorker.tx(_calResponse + "\r\n");
		}
		else
		{
			_rxWorker.tx("*** Invalid board selection\r\n");
		}
	}
}

/**
 * Clears the board's AVX calibration, then walks the thirteen avxCalibrator entries. For each, the
 * user is asked to measure or apply voltages, and each CALIBRATE COMPLETION reply is awaited. An
 * error reply stops the walk and suppresses the COMPLETED message; a user abort of a wait does
 * not.
 */
public void doAVXCalibration()
{
	String[] banner =
	{
		"All 13 AVXs will be calibrated in sequence.",
		"",
		"Be sure that",
		"  a) You have access to the necessary board test points",
		"  b) You have the DMM and power supply for injecting the",
		"    needed voltages available"
	};

	_rxWorker.tx("DSP board AVX calibration.\r\n\r\n");
	if (calBanner(banner))
	{
		//  Do the AVX calibration
		boolean ok = true;

		int brd = -1;
		String prmt = null;

		//  Board to calibrate?
		int maxBrds = Misc.atoi(System.getProperty("NBFBOARDS"));
		if (maxBrds > 1)
		{
			//  Get the board
			_rxWorker.tx("Board to calibrate (1-" + maxBrds + "): ");
			prmt = null;
			try { prmt = _rxWorker.getLine(true); }
			catch (IOException e) { return; }

			if (prmt != null) brd = Misc.atoi(prmt);
		}
		else if (maxBrds == 1)
		{
			brd = 1;
		}

		if (brd > 0)
		{
			avxCalibrator current = null;
			//  A user abort only ends the wait for the response
			boolean aborted;

			//  Build the list; each new entry goes to the head
			_avxCalibrators = null;

			//  -2.5V regulator
			current = new avxCalibrator("-2.5V LDO", "TP61", "TP72 (common)", 9, -1, 12, -2.5, -0.157, 0.141, 0, 0);

			//  -1.25V Vref
			current = new avxCalibrator("-1.25V Ref", "TP55", "TP72 (common)", 8, -1, 11, -1.3, -0.308, 0.286, 0, 0);

			//  Inverter pump
			current = new avxCalibrator("-3.0V CP", "TP62", "TP72 (common)", 7, -1, 7, -3.0, -0.087, 0.154, 0, 0);

			//  +2.5V regulator
			current = new avxCalibrator("+2.5V LDO", "TP58", "TP72 (common)", 6, -1, 6, 2.5, -0.025, 0.068, 0, 0);

			//  +3.3V regulator
			current = new avxCalibrator("+3.3V SwReg", "TP67", "TP72 (common)", 5, -1, 5, 3.3, -0.070, 0.064, 0, 0);

			//  +5.1V regulator
			current = new avxCalibrator("+5.10V SwReg", "TP63", "TP72 (common)", 4, -1, 4, 5.1, -0.062, 0.071, 0, 0);

			//  +6.2V DC-DC
			current = new avxCalibrator("+6.2V DC-DC", "TP71", "TP72 (common)", 3, -1, 3, 6.0, -0.053, 0.133, 0, 0);

			//  +3.75V Vref
			current = new avxCalibrator("+3.75V Ref", "TP53", "TP72 (common)", 2, -1, 2, 3.8, -0.048, 0.053, 0, 0);

			//  +1.25V Vref
			current = new avxCalibrator("+1.25V Ref", "TP52", "TP72 (common)", 1, -1, 1, 1.3, -0.047, 0.047, 0, 0);

			//  Main 2.5V Vref
			current = new avxCalibrator("Main 2.5V Ref", "TP51", "TP72 (common)", 0, -1, 0, 2.5, -0.047, 0.050, 0, 0);

			//  Test input board 112275 MPOS inputs
			current = new avxCalibrator("Test Input Board 112275 MPOS3", "E17", "E19 (MPRTN)", -1, 2, 10, 0, -0.0498, 0.0473, -0.109, 0.094);
			// Created last, the MPOS entries come first in the walk: MPOS1, MPOS2, MPOS3, then the
			// references and regulators from Main 2.5V Ref back to the -2.5V regulator.
			current = new avxCalibrator("Test Input Board 112275 MPOS2", "E18", "E19 (MPRTN)", -1, 1, 9, 0, -0.0498, 0.0473, -0.109, 0.094);
			current = new avxCalibrator("Test Input Board 112275 MPOS1", "E15", "E19 (MPRTN)", -1, 0, 8, 0, -0.0498, 0.0473, -0.109, 0.094);

			//  Start afresh
			_rxWorker.tx("Erasing current AVX calibration...\r\n");
			Parameters p = new Parameters();

			// AVXCLEAR with the zero-based board must succeed before any entry is calibrated.
			p.setValue("Argc", "3");
			p.setValue("Argv0", "CALIBRATE");
			p.setValue("Argv1", "AVXCLEAR");
			p.setValue("Argv2", "" + (brd - 1));
			broadcast(p);

			_waitingCalResponse = true;
			_calResponse = null;
			aborted = false;
			while (_waitingCalResponse)
			{
				if (_rxWorker.rxInputCheck() == 3)
				{
					_calResponse = "*** Aborted by user";
					aborted = true;
					break;
				}
				Misc.sleep(1000);
			}

			if (!aborted && (_calResponse != null))
			{
				_rxWorker.tx(_calResponse + "\r\n");
				ok = false;
			}

			if (!ok) return;

			//  Iterate through the cals
			current = _avxCalibrators;

			while (current != null)
			{
				// Entries with an SOH index are voltage checks, where the user types the measured
				// voltage.
				if (current.getSOHIndex() >= 0)
				{
					_rxWorker.tx(
						"Calibration of " + current.getName() + ". Measure voltage at " +
						current.tp() + " and " + current.tpRef() + ": ");
					prmt = null;
					try { prmt = _rxWorker.getLine(true); }
					catch (IOException e) 
					{
						_rxWorker.tx("*** Aborted by user\r\n");
						return; 
					}

					//  An empty reply asks for the same calibration again
					if ((prmt == null) || (prmt.length() <= 0)) continue;

					// The reading is sent in whole millivolts: a reply of 2.497 becomes 2497. It
					// goes with the SOH and raw indexes, the nominal voltage and the offset
					// limits.
					p = new Parameters();

					p.setValue("Argc", "9");
					p.setValue("Argv0", "CALIBRATE");
					p.setValue("Argv1", "AVXSINGLE");
					p.setValue("Argv2", "" + (brd - 1));
					p.setValue("Argv3", "" + ((int)java.lang.Math.round(1000 * Misc.atod(prmt))));
					p.setValue("Argv4", "" + current.getSOHIndex());
					p.setValue("Argv5", "" + current.getRawIndex());
					p.setValue("Argv6", "" + current.getNominal());
					p.setValue("Argv7", "" + current.getOffsLoPc());
					p.setValue("Argv8", "" + current.getOffsHiPc());
					broadcast(p);

					_waitingCalResponse = true;
					_calResponse = null;
					aborted = false;
					while (_waitingCalResponse)
					{
						if (_rxWorker.rxInputCheck() == 3)
						{
							_calResponse = "*** Aborted by user";
							aborted = true;
							break;
						}
						Misc.sleep(1000);
					}

					if (!aborted && (_calResponse != null))
					{
						_rxWorker.tx(_calResponse + "\r\n");
						ok = false;
					}
				}

				// Entries with an MPOS index take two steps, +15 V and then -15 V. The reply text
				// is not used, any line just continues, and the span limits are sent only with the
				// second step.
				if (current.getMPosIndex() >= 0)
				{
					_rxWorker.tx(
						"Apply +15V to " + current.getName() + " at " +
						current.tp() + " and " + current.tpRef() + ": ");
					prmt = null;
					try { prmt = _rxWorker.getLine(true); }
					catch (IOException e) 
					{
						_rxWorker.tx("*** Aborted by user\r\n");
						return; 
					}

					p = new Parameters();

					p.setValue("Argc", "6");
					p.setValue("Argv0", "CALIBRATE");
					p.setValue("Argv1", "AVXMPOS1");
					p.setValue("Argv2", "" + (brd - 1));
					p.setValue("Argv3", "" + 15000);
					p.setValue("Argv4", "" + current.getMPosIndex());
					p.setValue("Argv5", "" + current.getRawIndex());
					broadcast(p);

					_waitingCalResponse = true;
					_calResponse = null;
					aborted = false;
					while (_waitingCalResponse)
					{
						if (_rxWorker.rxInputCheck() == 3)
						{
							_calResponse = "*** Aborted by user";
							aborted = true;
							break;
						}
						Misc.sleep(1000);
					}

					if (!aborted && (_calResponse != null))
					{
						_rxWorker.tx(_calResponse + "\r\n");
						ok = false;
					}

					_rxWorker.tx(
						"Apply -15V to " + current.getName() + " at " +
						current.tp() + " and " + current.tpRef() + ": ");
					prmt = null;
					try { prmt = _rxWorker.getLine(true); }
					catch (IOException e) 
					{
						_rxWorker.tx("*** Aborted by user\r\n");
						return; 
					}

					p = new Parameters();

					p.setValue("Argc", "11");
					p.setValue("Argv0", "CALIBRATE");
					p.setValue("Argv1", "AVXMPOS2");
					p.setValue("Argv2", "" + (brd - 1));
					p.setValue("Argv3", "" + -15000);
					p.setValue("Argv4", "" + current.getMPosIndex());
					p.setValue("Argv5", "" + current.getRawIndex());
					p.setValue("Argv6", "" + current.getNominal());
					p.setValue("Argv7", "" + current.getOffsLoPc());
					p.setValue("Argv8", "" + current.getOffsHiPc());
					p.setValue("Argv9", "" + current.getSpanLoPc());
					p.setValue("Argv10", "" + current.getSpanHiPc());
					broadcast(p);

					_waitingCalResponse = true;
					_calResponse = null;
					aborted = false;
					while (_waitingCalResponse)
					{
						if (_rxWorker.rxInputCheck() == 3)
						{
							_calResponse = "*** Aborted by user";
							aborted = true;
							break;
						}
						Misc.sleep(1000);
					}

					if (!aborted && (_calResponse != null))
					{
						_rxWorker.tx(_calResponse + "\r\n");
						ok = false;
					}
				}

				// The first failing entry ends the walk.
				if (!ok) break;
				current = current.next();
			}

			if (ok)
			{
				_rxWorker.tx("AVX Calibration COMPLETED\r\n");
			}
		}
		else
		{
			_rxWorker.tx("*** Invalid board selection\r\n");
		}
	}
}

/**
 * Prints the shared calibration warning, the caller's banner lines and the abort hint, then asks
 * for confirmation. It returns true only for a reply starting with Y in any case; no reply or a
 * read error counts as no.
 */
public boolean calBanner(String[] banner)
{

	_rxWorker.tx("Performs a calibration process that will alter instrument\r\n");
	_rxWorker.tx("calibration factors and will alter system performance. The\r\n");
	_rxWorker.tx("process may require measurement or injection of voltages.\r\n");
	_rxWorker.tx("\r\n");
	for (int i = 0; i < banner.length; i++)
	{
		_rxWorker.tx(banner[i] + "\r\n");
	}

	_rxWorker.tx("\r\n");
	_rxWorker.tx("When user inputs are requested, you can abort this process\r\n");
	_rxWorker.tx("with CTRL-C\r\n");

	_rxWorker.tx("\r\n");
	_rxWorker.tx("Are you sure you want to so this? ");

	String buff = null;
	try
	{
		buff = _rxWorker.getLine(false);
	}
	catch (IOException e) { }
	if ((buff == null) || !buff.toUpperCase().startsWith("Y"))
	{
		return false;
	}

	return true;
}

}
