package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.StrUtil;

/**
 * class extracts sensor script from script file and saves them as strings
 */
public class PebbleSensorScript 
	{
	
	private final String ext = "csq";
	private Vector _errors = new Vector();			// vector of Strings to an error messages

	public static final int SECTION_COUNT 	= 8;	// number of recognized sections
	public static final int SECTION_INIT 	= 0;	// script section strings
	public static final int SECTION_CAL1 	= 1;
	public static final int SECTION_CAL2 	= 2;
	public static final int SECTION_LOCK 	= 3;
	public static final int SECTION_UNLOCK 	= 4;
	public static final int SECTION_MASSCTR = 5;
	public static final int SECTION_STEP	= 6;
	public static final int SECTION_UNSTEP	= 7;

	private String sections[] = new String[SECTION_COUNT];		// array of recognized section strings
	private String script[] = new String[SECTION_COUNT];		// array of commands (as strings) for each section
	
	private boolean sectionComplete[] = new boolean[SECTION_COUNT]; // array of flags to true for each correct section
	private boolean sectionError[] = new boolean[SECTION_COUNT];	// array of flags to true for each section with errors

	private static final String _blank = "";	// blank string

	private int _activeSection = -1;	// section currently being parsed
	private int _sensorControl = 0;		// sensor control state
	private int _relayControl = 15;		// relay control state
	private int _dacValue = 0;			// DAC value state
	private int _saveSensorControl = 0;	// sensor control state when entered calibration
	private int _saveRelayControl = 15;	// relay control state when entered calibration
	private int _saveDacValue = 0;		// DAC value state when entered calibration
	private int _massposRetries = 3;			// number of MASSPOS retries
	private int _massposCheckTime = 30;			//  mspos checking time delay (in sec)
	private int _massposWaitTime = 30;			// mspos delay between retries 
	private int _keyboardTrigger1 = -1;			// time delay before keyboard is trigger to start user script
	private int _keyboardTrigger2 = -1;
	private int _noTrigger1 = -1;			// time delay before no trigger signal
	private int _noTrigger2 = -1;
	private int _boardNo = 0;				// board number
	private double _massposWindow[] = {1.0,1.0,1.0};	// masspos window (%)

	private Hashtable equates = new Hashtable();		// table of equivalences
	
	// parameters that depend on current PCB size
	private double _dscale = 1.0;	// PCB scale factor
	
	// cal parameters, set to default values
	private double _freq = 1.0;		// default FREQ = 1Hz
	private int _table = 2;			// default TABLE = 2
	private int _atten = -1;		// default ATTEN, -1 means not set
	private int _defaultAtten = -1;	// the caller's ATTEN, which each section starts with
	private int _duration = 60;		// default DURATION = 60 sec
	private boolean _scaled = false;	// default scaling = UNSCALED
	/**
	 * constructor
	 * @param csqfile script file name without extension
	 * @param dscale PCB scale factor
	 * @param atten attenuation, -1 means not set
	 * @param bnum board number
	 */
	public PebbleSensorScript(String csqfile, double dscale, int atten, int bnum)
		{
		int i;
		String s;
		
		sections[SECTION_INIT]    = "INIT";		// init section strings
		sections[SECTION_CAL1]    = "CAL1";
		sections[SECTION_CAL2]    = "CAL2";
		sections[SECTION_LOCK]    = "LOCK";
		sections[SECTION_UNLOCK]  = "UNLOCK";
		sections[SECTION_MASSCTR] = "MASS_CTR";
		sections[SECTION_STEP]    = "STEP";
		sections[SECTION_UNSTEP]  = "UNSTEP";

		for	(i = 0 ; i < SECTION_COUNT ; i++)
		    {
			script[i] 			= "";	// script lines
			sectionComplete[i] 	= false;	// section has valid script
			sectionError[i] 	= false;	// section has errors
		    }
		
		// store scale, attenuation and board number
		_dscale = dscale;
		_atten = atten;
		_defaultAtten = atten;
		_boardNo = bnum;
		
		// The extension is appended, so "board" opens "board.csq".
		File fl = new File(csqfile + "." + ext);
		if (fl.exists())
			{
			// run the file
			BufferedReader br = null;
			try	
				{
				br = new BufferedReader(new FileReader(
						csqfile + "." + ext));

				while ((s = br.readLine()) != null) 
					{
					commandProcess(s);
					}
				} 
			catch (FileNotFoundException e) 
				{
				// do nothing
				
				} 
			catch (IOException e) 
				{
				// Lines read before the failure stay processed. If a section was open, it is
				// flagged as having errors.
				commandError("Sensor script I/O error: " + e.toString());
				} 
			finally 
				{
				if (br != null) 
					{
					try 
						{
						br.close();
						} 
					catch (IOException e) 
						{
						}
					}
				}
			} 
		else 
			{
			_errors.add("Sensor script " + csqfile + " does not exist");
			}		
		// This runs even when the file is missing or unreadable, so RuntimeParams always holds the
		// last state reached, initially DAC 0, control 0 and relay 15.
		writeCurrentControlState();

		}		// end of constructor

	/**
	 * parses a command in the csq script
	 * @param s command
	 */
	private void commandProcess(String s)
		{
		//Check for comments or sections
		if(s.startsWith(";"))	// check for comment
			{
			return;	// ignore rest of line
			}
		else if(s.startsWith(":"))	// new section label
			{
			// The error is charged to the section still open, because _activeSection is cleared
			// only after this report.
			if (_activeSection >= 0)
				{
				commandError("Sensor script section " + sections[_activeSection] + " was not ended correctly");
				}
			String sectName = s.substring(1);
			// After an unknown label no section is active, so every following command except EQU
			// errors as "not in a section" until the next valid label.
			_activeSection = -1;

			for (int i = 0; i < SECTION_COUNT; i++) 
				{
				if (sectName.equalsIgnoreCase(sections[i])) 
					{
					_activeSection = i;
					
					// A recognized label resets sensor, relay, FREQ, TABLE, DURATION, ATTEN (to the
					// caller's) and scaling to defaults, so these never carry over from an earlier
					// section. The DAC value is not reset here.
					_sensorControl = 0;	// magic word for cal stages, but must define it another way
					_relayControl = 15;
					_freq = 1.0;
					_table = 2;
					_duration = 60;
					_atten = _defaultAtten;
					_scaled = false;
					break;
					}
				}
			if (_activeSection < 0) 
				{
				// This goes straight to _errors rather than commandError, so no section error flag
				// is set.
				_errors.add("Sensor script unrecognized section: "	+ sectName.toUpperCase());
				}
			return;
			}
		
		// otherwise, resolve for equates
		Enumeration keys = equates.keys();
		while (keys.hasMoreElements()) 
			{
			String eqName = (String)keys.nextElement();
			if (s.indexOf("$" + eqName + "$") >= 0) 
				{
				s = StrUtil.tokenize(s,eqName,(String)equates.get(eqName));
				}
			}

		// check for unhandled $
		if (s.indexOf("$") >= 0) 
			{
			commandError("Sensor script unhandled replacement: " + s);
			return;
			}

		// separate command and arguments
		StringTokenizer st = new StringTokenizer(s);
		String cmd = null;
		String arg = null;
		if (st.hasMoreTokens()) 
			{
			cmd = st.nextToken();
			if (st.hasMoreTokens()) 
				{
				// The argument keeps its inner spacing and is only trimmed; each handler tokenizes
				// it again.
				arg = s.substring(s.indexOf(cmd) + cmd.length()).trim();
				} 
			else 
				{
				arg = _blank;
				}
			routeCommand(cmd,arg);
			}		
		}
		
		 
	/**
	 * routes the command to the specific method
	 * @param cmd
	 * @param arg
	 */
		private void routeCommand(String cmd,String arg) 
		{

		String ccmd = cmd.toUpperCase();
		if (_activeSection < 0) 
			{
			// outside any section, only EQU allowed
			if (!ccmd.equals("EQU")) 
				{
				commandError("Sensor script command not in a section: " + cmd);
				return;
				}
			if (subRouteCommand(ccmd,"cmd_",arg)) 
				{
				return;
				}
			}
		else 
			{
			// inside section, EQU not allowed
			if (ccmd.equals("EQU")) 
				{
				commandError("Sensor script command can't be in a section: " + cmd);
				return;
				}
			if (subRouteCommand(ccmd,"cmd_",arg)) 
				{
				return;
				}
			}
		commandError("Sensor script command not found: "	+ cmd);
		}

		
	/**
	 * attempts to route the command to a specific method (if it exists)
	 * @param ccmd
	 * @param prefix
	 * @param arg
	 * @return true if routed otherwise false
	 */
	private boolean subRouteCommand(String ccmd, String prefix, String arg) 
		{
		try 
			{
			// illegal commands throw an exception
			String methodName = prefix + ccmd;
			Class[] sig = {String.class};
			// getMethod finds only public methods, so every script command needs a public
			// cmd_<NAME>(String) handler. The name is upper-cased first, so "dac 100" reaches
			// cmd_DAC.
			Method meth = this.getClass().getMethod(methodName,sig);
			meth.invoke(this,arg);
			return true;
			} 
		catch (Exception e) 
			{
			return false;
			}		
		}

		
	/**
	 * number of error messages
	 * @return
	 */
	public int errors() 
		{
		return _errors.size();
		}

		
	/**
	 * retrieves error message p from collection
	 * @param int p
	 * @return String
	 */
	public String error(int p) 
		{
		return (String)_errors.get(p);
		}

		
	/**
	 * retrieves calibration string
	 * @param int section
	 * @return String script
	 */
	public String script(int sect) 
		{
		// A script is returned only if the section reached END and had no errors; otherwise this
		// returns null. sect must be 0..SECTION_COUNT-1.
		if (sectionComplete[sect] && !sectionError[sect] ) 
			{
			return script[sect];
			} 
		else 
			{
			return null;
			}
		}
	
	public String scriptName(int sect) 
		{
		return sections[sect];
		}

		
	/**
	 * saves current calibration state
	 */
	public void stateSave() 
		{
		// This snapshot is what stateRestore returns to. Before the first call it holds DAC 0,
		// control 0 and relay 15.
		_saveDacValue = _dacValue;
		_saveSensorControl = _sensorControl;
		_saveRelayControl = _relayControl;
		}
	
	
	/**
	 * restores previously saved (or initial) calibration state
	 * @return current calibration state
	 */
	public String stateRestore() 
		{
		_dacValue = _saveDacValue;
		_sensorControl = _saveSensorControl;
		_relayControl = _saveRelayControl;

		// reset DAC value, sensor and relay controls
		String cmds = "PSC 30 " + Misc.toHex(_dacValue + 32768,4)
		+ "," + "PSC 1D " + Misc.toHex(_sensorControl,2) 
		+ "," + "PSC 16 " + Misc.toHex(_relayControl,2);
		writeCurrentControlState();
		return cmds.toLowerCase();
		}

		
	/**
	 * sets all sensor and relay control equipment to (previously established)
	 * values for cal period. Returns string with necessary commands.
	 * @return string with necessary commands.
	 */
	public String setDacControlRelayStates(int dac, int sens, int relay) 
		{
		// Values are taken as given, without the range checks applied by cmd_DAC, cmd_SCSET or
		// cmd_RLYSET.
		_dacValue = dac;
		_sensorControl = sens;
		_relayControl = relay;
		
		// reset DAC value, sensor and relay controls
		String cmds = "PSC 30 " + Misc.toHex(_dacValue + 32768,4)
		+ "," + "PSC 1D " + Misc.toHex(_sensorControl,2) 
		+ "," + "PSC 16 " + Misc.toHex(_relayControl,2);
		writeCurrentControlState();
		return cmds.toLowerCase();
		}

		
	/**
	 * writes current control state to runtime parameters
	 */
	private void writeCurrentControlState() 
		{
		// The keys carry the board number, so board 2 writes SCRDAC2, SCRCTL2 and SCRRLY2, and
		// several boards can be held side by side.
		RuntimeParams.getParams().setValue(
				"SCRDAC" + _boardNo,_dacValue + "");
		RuntimeParams.getParams().setValue(
				"SCRCTL" + _boardNo,_sensorControl + "");
		RuntimeParams.getParams().setValue(
				"SCRRLY" + _boardNo,_relayControl + "");
		}	

		
	/**
	 * retrieves defined masspos retries
	 * @return
	 */
	public int massPosRetries() 
		{
		return _massposRetries;
		}

	
	/**
	 * retrieves defined masspos wait
	 * @return
	 */
	public int massPosWait() 
		{
		return _massposWaitTime;
		}

	
	/**
	 * retrieves defined masspos check time window
	 * @return
	 */
	public int massPosWindow() 
		{
		return _massposCheckTime;
		}


	/**
	 * returns settling limit for particular acceleration (1.2.3)
	 * @return
	 */
	public double settlingLimit(int i) 
		{
		return _massposWindow[i];
		}

	
	/**
	 * retrieves keyboard trigger calibration delay
	 * @return
	 */
	public int keyboardTrigger1() 
		{
		return _keyboardTrigger1;
		}
	
	public int keyboardTrigger2() 
		{
		return _keyboardTrigger2;
		}

	
	/**
	 * retrieves no trigger delay
	 * @return
	 */
	public int noTrigger1() 
		{
		return _noTrigger1;
		}
	
	public int noTrigger2() 
		{
		return _noTrigger2;
		}


	
	/**
	 * report errors
	 * @param csn command string
	 * @param arg argument string
	 */
	private void syntaxError(String csn, String arg) 
		{
		commandError("Sensor script misformed command: "
				+ csn + " " + arg);
		}

    
	
	/**
	 * report range errors
	 * @param command string
	 * @param arguments // error arg string
	 * @param low // low limit string
	 * @param high // high limit string
	 */
	private void rangeError (String cmd, String arg, String low, String high)
		{
		commandError("Sensor script error. " + cmd + " argument " 
				+ arg + " must be " + low + " to " + high);
		}

		
	
	/**
	 * sets the sectionError flags if present and accumulates error messaging
	 * @param String s
	 */
	private void commandError (String s)
		{
		if (_activeSection >= 0)
			{
			sectionError[_activeSection] = true;
			}
		_errors.add(s);
		}
	
	

	/**
	 * adds the command to the csq script for the current active section
	 * @param String s
	 */
	private void accumCommand(String s) 
		{
		// Commands are joined with commas and lower-cased, for example "dly 100,wat 0".
		if (this.script[_activeSection].length() > 0) 
			{
			this.script[_activeSection] = (this.script[_activeSection] + ",");
			}
		this.script[_activeSection] = (this.script[_activeSection] + s.toLowerCase());

		}
	
	
	/**
	 * END command, closes the active section
	 * @param arg
	 */
	public void cmd_END(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() > 0) 
			{
			syntaxError("END",arg);
			} 
		else 
			{
			// The section is marked complete even if it had errors, which is why script() checks
			// both flags.
			sectionComplete[_activeSection] = true;
			_activeSection = -1;
			}
		}

	
	/**
	 * EQU defined equivalent
	 * @param arg
	 */
	public void cmd_EQU(String arg)
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 2) 
			{
			syntaxError("EQU",arg);
			} 
		else 
			{
			equates.put(st.nextToken(),st.nextToken());
			}
		}


	/**
	 * SCALED commands
	 * @param arg
	 **/
	public void cmd_SCALED(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() > 0) 
			{
			syntaxError("SCALED",arg);
			} 
		else 
			{
			_scaled = true;
			}
		}

	public void cmd_UNSCALED(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() > 0) 
			{
			syntaxError("UNSCALED",arg);
			} 
		else 
			{
			_scaled = false;
			}
		}

	public void cmd_DAC(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("DAC",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (Math.abs(i) > 32767) 
				{
				rangeError("DAC",i + "","-32767","32767");
				return;
				}
			if (_scaled) 
				{
				// The scaled value is multiplied by the PCB factor and then passed through
				// Misc.sampleClip with the limit 32767. For example, 20000 at dscale 2.0 enters
				// sampleClip as 40000.
				i = Misc.sampleClip((int)((double)i * _dscale),32767);
				}
			_dacValue = i;
			writeCurrentControlState();
			// This is the same 32768 offset as in stateRestore but written in decimal, so DAC -100
			// becomes "dac 32668".
			accumCommand("DAC " + (i + 32768));
			}		
		}
			
	
	/**
	 * SCCLR clears sensor bits
	 * @param arg
	 */
	public void cmd_SCCLR(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() < 1) 
			{
			syntaxError("SCCLR",arg);
			} 
		else 
			{
			int i;
			while (st.hasMoreTokens()) 
				{
				i = Misc.atoi(st.nextToken());
				if (i < 1 || i > 4) 
					{
					rangeError("SCCLR",i + "","1","4");
					// Bits from tokens before the out-of-range one are already changed in
					// _sensorControl, but no command is added and RuntimeParams is not updated.
					return;
					}
				// Script bit n (1..4) maps to mask bit n-1. From 15, "SCCLR 1 3" gives 10, emitted
				// in decimal as "fe scbits 10".
				_sensorControl &= (~(1 << (i - 1)));
				}
			accumCommand("FE SCBITS " + _sensorControl);
			writeCurrentControlState();
			}
		}
			
	public void cmd_SCSET(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() < 1) 
			{
			syntaxError("SCSET",arg);
			} 
		else 
			{
			int i;
			while (st.hasMoreTokens()) 
				{
				i = Misc.atoi(st.nextToken());
				if (i < 1 || i > 4) 
					{
					rangeError("SCSET",i + "","1","4");
					return;
					}
				_sensorControl |= (1 << (i - 1));
				}
			accumCommand("FE SCBITS " + _sensorControl);
			writeCurrentControlState();
			}
		}

	
	/**
	 * RLY prefaced commands
	 * @param arg
	 */		
	public void cmd_RLYCLR(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() < 1) 
			{
			syntaxError("RLYCLR",arg);
			} 
		else 
			{
			int i;
			while (st.hasMoreTokens()) 
				{
				i = Misc.atoi(st.nextToken());
				if (i < 1 || i > 7) 
					{
					rangeError("RLYCLR",i + "","1","7");
					return;
					}
				
				// 		ignore all others for now
				if (i != 6) 
					{
					return;
					}
				_relayControl &= (~(1 << (i - 1)));
				}
			
			//		convert this to single CC command for now
			accumCommand("CC 0");
			writeCurrentControlState();
			}
		}

	
	public void cmd_RLYSET(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() < 1) 
			{
			syntaxError("RLYSET",arg);
			} 
		else 
			{
			int i;
			while (st.hasMoreTokens()) 
				{
				i = Misc.atoi(st.nextToken());
				if (i < 1 || i > 7) 
					{
					rangeError("RLYSET",i + "","1","7");
					return;
					}
				// see cmd_RLYCLR
				if (i != 6) 
					{
					return;
					}
				_relayControl |= (1 << (i - 1));
				}
			accumCommand("CC 1");
			writeCurrentControlState();
			}
		}

	
	/**
	 * CBSET command, only validates its arguments
	 * @param arg
	 */
	public void cmd_CBSET(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() < 1) 
			{
			syntaxError("CBSET",arg);
			} 
		else 
			{
			int i;
			while (st.hasMoreTokens()) 
				{
				i = Misc.atoi(st.nextToken());
				if (i < 0 || i > 3) 
					{
					rangeError("CBSET",i + "","0","3");
					return;
					}
				}
			}
		}
		

	/**
	 * general method commands
	 * @param arg
	 */

	public void cmd_DELAY(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("DELAY",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 1 || i > 7200000) 
				{
				rangeError("DELAY",i + "","1","7200000");
				return;
				}

			accumCommand("DLY " + i);
			}		
		}
	
	
	public void cmd_WAIT(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("WAIT",arg);
			} 
		else 
			{
			String s = st.nextToken();
			int k = -1;
			// The keywords are case-sensitive because the argument is never upper-cased. SEC, MIN
			// and SYNC map to 0, 1 and 2.
			if (s.equals("SEC")) 
				{
				k = 0;
				} 
			else if (s.equals("MIN")) 
				{
				k = 1;
				} 
			else if (s.equals("SYNC")) 
				{
				k = 2;
				} 
			else 
				{
				syntaxError("WAIT",arg);
				return;
				}
			accumCommand("WAT " + k);
			}		
		}
	

	/**** sinusoid commands ****/
	public void cmd_SIN_FRQ(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("SIN_FRQ",arg);
			} 
		else 
			{
			double d = Misc.atod(st.nextToken());
			if (d < 0.0001 || d > 500.0) 
				{
				rangeError("SIN_FRQ",d + "","0.0001","500.0");
				return;
				}
			// Only 0.1, 1.0 and 10.0 are accepted; other values inside the range give a syntax
			// error. The test is an exact double comparison.
			if (d == 10.0 || d == 1.0 || d == 0.1) 
				{
				_freq = d;
				} 
			else 
				{
				syntaxError("SIN_FRQ",arg);
				}
			}		
		}

	public void cmd_TABLE(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("TABLE",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 0 || i > 9) 
				{
				rangeError("TABLE",i + "","0","9");
				return;
				}
			// Only tables 2, 5 and 7 are accepted; other values in 0..9 give a syntax error.
			if (i == 2 || i == 5 || i == 7) 
				{
				_table = i;
				} 
			else 
				{
				syntaxError("TABLE",arg);
				}
			}		
		}

	
	public void cmd_ATTEN(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("ATTEN",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 0 || i > 7) 
				{
				rangeError("ATTEN",i + "","0","7");
				return;
				}
			_atten = i;
			}		
		}

	
	public void cmd_DURATION(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("DURATION",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 10 || i > 14400) 
				{
				rangeError("DURATION",i + "","10","14400");
				return;
				}
			_duration = i;
			}		
		}

	
	public void cmd_GO(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() > 0) 
			{
			syntaxError("GO",arg);
			} 
		else 
			{
			// With no ATTEN and no SCALED the amplitude factor is 1.0, giving "cgo 2 1.0 1.0 60"
			// with the defaults.
			double d = 1.0;
			if (_scaled) 
				{
				d = _dscale;
				}
			// ATTEN overrides scaling with d = 2^-atten. With atten 3, d is 0.125 and the output
			// is "cgo 2 0.125 1.0 60" under the default TABLE, FREQ and DURATION.
			if (_atten >= 0) 
				{
				d = 1.0;
				for (int i = 1; i <= _atten; i++) 
					d /= 2.0;
				}
			accumCommand("CGO " 
					+ _table + " " + d + " " + _freq + " " + _duration);
			}		
		}
	
	
	
	/**
	 * Masspos Commands commands
	 * @param arg
	 */
	public void cmd_MASSPOS_RETRIES(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("MASSPOS_RETRIES",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 1 || i > 100) 
				{
				rangeError("MASSPOS_RETRIES",i + "", "1","100");
				return;
				}
			_massposRetries = i;
			}		
		}

	
	public void cmd_MASSPOS_CHECK(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 2) 
			{
			syntaxError("MASSPOS_CHECK",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 10 || i > 600) 
				{
				rangeError("MASSPOS_CHECK",i + "","10","600");
				return;
				}
			int j = Misc.atoi(st.nextToken());
			if (j < 10 || j > 600) 
				{
				rangeError("MASSPOS_CHECK",j + "","10","600");
				return;
				}
			// The first argument is the wait between retries and the second is the check time.
			_massposWaitTime = i;
			_massposCheckTime = j;
			}		
		}

	
	/**
	 * sets masspos window limits
	 * @param arg
	 */
	public void cmd_MASSPOS_WND(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		int i = st.countTokens();
		if (i < 1 || i > 3) 
			{
			syntaxError("MASSPOS_WND",arg);
			} 
		else 
			{
			// All three limits are reset to -1 first, so omitted ones read back as -1 from
			// settlingLimit. For example, "MASSPOS_WND 0.5" yields {0.5, -1, -1}.
			for (i = 0;i < 3;i++)		// set defaults
				{
				_massposWindow[i] = -1.0;
				}
			i = 0;
			while (st.hasMoreTokens()) 
				{
				double d = Misc.atof(st.nextToken());			
				if (d <= 0.0 || d > 5.0) 
					{
					rangeError("MASSPOS_WND",d + "", "0.001","5");
					return;
					}
				_massposWindow[i++] = d;
				}
			}		
		}

	
	/**
	 * no trigger command
	 * @param arg
	 */
	public void cmd_NOTRIGGER(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("NOTRIGGER",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			if (i < 10 || i > 15000) 
				{
				rangeError("NOTRIGGER",i + "","10","15000");
				return;
				}
			// NOTRIGGER is stored only inside CAL1 or CAL2; in any other section it is validated
			// and then ignored.
			if(_activeSection == SECTION_CAL1)	// for cal1 only
				{
				_noTrigger1 = i;
				}
			
			if(_activeSection == SECTION_CAL2)	// for cal2 only
				{
				_noTrigger2 = i;
				}

			}		
		}


	/**
	 * Keyboard trigger cal command
	 * @param arg
	 */
	public void cmd_KBTRI(String arg) 
		{
		StringTokenizer st = new StringTokenizer(arg);
		if (st.countTokens() != 1) 
			{
			syntaxError("KBTRI",arg);
			} 
		else 
			{
			int i = Misc.atoi(st.nextToken());
			// The range runs from -1 to 7200.
			if (i < -1 || i > 7200) 
				{
				rangeError("KBTRI",i + "","-1","7200");
				return;
				}
			// KBTRI follows the same rule as NOTRIGGER: stored only in CAL1 or CAL2. The value -1
			// is accepted, and the fields also start at -1.
			if(_activeSection == SECTION_CAL1)	// for cal1 only
				{
				_keyboardTrigger1 = i;
				}
			
			if(_activeSection == SECTION_CAL2)	// for cal2 only
				{
				_keyboardTrigger2 = i;
				}

			}		
		}

	
	
	} // end Class
