/*
 * Compiles a sensor control script file into one comma-separated, lower-case command string per
 * named section, and tracks the DAC, sensor-control and relay-control state that those commands
 * produce. The constructor feeds each line to commandProcess, which handles comments, section
 * headers and $name$ substitution, then passes the keyword to routeCommand. routeCommand finds a
 * public cmd_<KEYWORD> method by reflection and calls it with the rest of the line. Handlers check
 * their arguments, append output through accumCommand and report problems through commandError,
 * which marks the active section as failed. Callers then read the results through script(),
 * errors() and the getters.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.StrUtil;

// sensor control scripts are read from a .csq file and compiled into per-section command strings.
// script sections start with :SECTION_NAME and are closed by an END command.
// SECTIONS are one of INIT, CAL1, CAL2, MASS_CTR, LOCK, UNLOCK, STEP and UNSTEP.
//	all valid script commands that fall within these section markers get compiled into the section's command string.
//	not all scripts need be present, but the ones that are present must end correctly and be syntactically and contextually
//	correct.	ONE problem in a section causes that section's script to be rejected.  only sections completed by END
//	are returned.
// GLOBAL EQUate statements that must appear before the section statements indicate that where $equname$ appears in later commands
//	it is replaced by the explicit value given in the equ statement.  EQU statements are illegal inside section blocks.
//	compiled commands are emitted in lower case.
//	EPI2 mode switches are not sensor_control state aware and are kept separate.	The calling program will have to manage the
//	issuing of these switches as required.
//	expects name.csq.
public class RockSensorScript
{
	private final String ext="csq";

	/**
	 * Collects every error message in the order found; some of them, such as unknown section
	 * names, are added without marking any section as failed.
	 */
	private Vector _errors = new Vector();
	
	public static final int SECTION_COUNT=8;
	/**
	 * These indexes follow the order of the sections array, not the order listed in the class
	 * comment.
	 */
	public static final int SECTION_INIT=0, SECTION_CAL1=1, SECTION_CAL2=2, SECTION_LOCK=3, SECTION_UNLOCK=4, SECTION_MASSCTR=5, SECTION_STEP=6, SECTION_UNSTEP=7;

	public static final int EPI2_MASTER=1;
	public static final int EPI2_SLAVE=2;

	private String[] sections = {"INIT", "CAL1", "CAL2", "LOCK", "UNLOCK", "MASS_CTR", "STEP", "UNSTEP"};
	/**
	 * Holds the output for each section, indexed like sections; accumCommand writes only to the
	 * entry of the active section.
	 */
	private String[] script = {"", "", "", "", "", "", "", ""};

	private boolean[] sectionComplete = {false, false, false, false, false, false, false, false};
	private boolean[] sectionError = {false, false, false, false, false, false, false, false};

	private static final String _blank="";
	/**
	 * -1 means no section is open, so only EQU is accepted; cmd_END sets it back to -1.
	 */
	private int _activeSection=-1;
	private int _sensorControl=0x00;
	/**
	 * Starts with relay bits 1 to 4 set; each new section header resets this and _sensorControl to
	 * these starting values, but leaves _dacValue as it was.
	 */
	private int _relayControl=0x0f;
	private int _dacValue=0;
	private int _saveSensorControl=0x00;
	private int _saveRelayControl=0x0f;
	private int _saveDacValue=0;
	private int _massposRetries=3;
	private int _massposCheckTime=30;
	private int _massposWaitTime=30;
	private int _keyboardTrigger1=-1;
	private int _keyboardTrigger2=-1;
	private int _noTrigger1=-1;
	private int _noTrigger2=-1;
	private int _epi2Mode=0;
	private int _boardNo=0;

	/**
	 * One limit for each of up to three components, read through settlingLimit.
	 */
	private double[] _massposWindow={1, 1, 1};

	private Hashtable equates = new Hashtable();
	private double _dscale=1;
	private int _atten=0;
	private boolean _scaled=false;

// resolves a class by name for the reflective command lookup
static Class class$(String className) {
  try {
	return Class.forName(className);
  } catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
  }
}
/**
 * Holds the String class for the reflective lookup in subRouteCommand, filled in on first use.
 */
static Class class$java$lang$String;

	public RockSensorScript(String filename, double dscale, int atten, int boardNo)
	{
		_dscale=dscale;
		_atten=atten;
		_boardNo=boardNo;
		String fname = filename+"."+ext;
		// If the file is missing, the only result is an error entry, and every section stays
		// incomplete, so script() returns null for all of them.
		if(new File(fname).exists())
		{
			BufferedReader rdr = null;
			try
			{
				rdr = new BufferedReader(new FileReader(fname));
				String command;
				while ((command=rdr.readLine()) != null)
					commandProcess(command);
			}
			catch(FileNotFoundException fofe) {}//ignore
			catch(IOException ioe) { commandError("Sensor script I/O error: "+ioe.toString());}
			finally
			{
				if(rdr!=null) { try{rdr.close();}catch(IOException bian){} }
			}
		}
		else _errors.add("Sensor script "+filename+" does not exist");
		// Publishes the final state after the whole file has been read. A section still open at
		// end of file is not flagged, but it never becomes complete.
		writeCurrentControlState();
    }
    private void commandProcess(String cmd)
    {
		if(cmd.startsWith(";")) return;
		if(cmd.startsWith(":"))
		{
			// The error is flagged on the section that was left open, because _activeSection still
			// points at it when commandError runs.
			if(_activeSection>=0) commandError("Sensor script section "+sections[_activeSection]+" was not ended correctly");
			String t = cmd.substring(1);
			_activeSection = -1;
			for(int i=0;i<SECTION_COUNT;i++)
			{
				if(t.equalsIgnoreCase(sections[i]))
				{
					_activeSection=i;
					_sensorControl=0x00;
					_relayControl=0x0f;
					_scaled=false;
					break;
				}
			}
			// After an unknown header, _activeSection stays -1, so every following command until
			// the next valid header is rejected as not in a section.
			if(_activeSection<0) _errors.add("Sensor script unrecognized section: "+t.toUpperCase());
			return;
		}
		// Every defined equate is substituted before the check below. Any '$' left over, such as
		// one from an undefined name, rejects the whole line.
		Enumeration en = equates.keys();
		while(en.hasMoreElements())
		{
			String k = (String) en.nextElement();
			if(cmd.indexOf("$"+k+"$")>=0) cmd = StrUtil.tokenize(cmd, k, (String) equates.get(k));
		}
		if(cmd.indexOf("$")>=0)
		{
			commandError("Sensor script unhandled replacement: "+cmd);
			return;
		}
		StringTokenizer stk = new StringTokenizer(cmd);
		String cmdstr=null;
		String argstr=null;
		// A blank line has no tokens and is skipped without error.
		if(stk.hasMoreTokens())
		{
			cmdstr = stk.nextToken();
			// The argument string is everything after the first token, trimmed, so the handlers
			// see inner spacing as written.
			if(stk.hasMoreTokens()) argstr=cmd.substring(cmd.indexOf(cmdstr)+cmdstr.length()).trim();
			else argstr=_blank;
			routeCommand(cmdstr, argstr);
		}
    }
    private void routeCommand(String cmd, String argstr)
    {
    	// Upper-casing makes keywords case-insensitive. Arguments keep their case, so tests such
    	// as WAIT SEC are case-sensitive.
    	String t=cmd.toUpperCase();
		if(_activeSection<0)
		{
			if(t.equals("EQU"))
			{
				if(subRouteCommand(t, "cmd_", argstr)) return;
			}
			else
			{
				commandError("Sensor script command not in a section: "+cmd);
				return;
			}
		}
		else
		{
			if(t.equals("EQU"))
			{
				commandError("Sensor script command can't be in a section: "+cmd);
				return;
			}
			else if(subRouteCommand(t, "cmd_", argstr)) return;
		}
		commandError("Sensor script command not found: "+cmd);
    }
	/**
	 * getMethod finds only public methods, so a command handler must be public and take a single
	 * String. Any exception, including one thrown inside the handler, makes this return false, and
	 * the caller then reports the command as not found.
	 */
	private boolean subRouteCommand(String meth, String prefix, String argstr)
	{
		try{this.getClass().getMethod(prefix+meth, new Class[]{class$java$lang$String==null ? (class$java$lang$String=class$("java.lang.String")):class$java$lang$String}).invoke(this, new Object[]{argstr});
		return true;
		} catch(Exception doe){return false;}
	}
    public int errors() { return _errors.size();}
    public String error(int x) { return (String) _errors.get(x);}
    public String script(int section)
    {
    	// Both flags are needed. A section can reach END after an error, and END alone does not
    	// make its script available.
    	if(sectionComplete[section] && !sectionError[section]) return script[section];
    	return null;
    }
    public String scriptName(int section)
    {
    	return(sections[section]);
    }
	public void stateSave()
	{
		_saveDacValue=_dacValue;
		_saveSensorControl=_sensorControl;
		_saveRelayControl=_relayControl;
	}
	/**
	 * Returns the three commands that reapply the snapshot taken by stateSave. Before any
	 * stateSave, that snapshot is DAC 0, sensor control 0x00 and relays 0x0f.
	 */
	public String stateRestore()
	{
		String ts="";

		_dacValue=_saveDacValue;
		_sensorControl=_saveSensorControl;
		_relayControl=_saveRelayControl;

		// The DAC value is offset by 0x8000 before it is formatted, so a signed value from -32767
		// to 32767 becomes 1 to 65535; for example, 0 becomes 0x8000.
		ts = "PSC 30 "+Misc.toHex(_dacValue+0x8000, 4);
		ts += ",PSC 1D "+Misc.toHex(_sensorControl, 2);
		ts += ",PSC 16 "+Misc.toHex(_relayControl, 2);
		writeCurrentControlState();
		return ts.toLowerCase();
	}
	public String setDacControlRelayStates(int dac, int sensorcontrol, int relaycontrol)
	{
		String ts="";
			_dacValue = dac;
			_sensorControl=sensorcontrol;
			_relayControl=relaycontrol;

		ts = "PSC 30 "+Misc.toHex(_dacValue+0x8000, 4);
		ts += ",PSC 1D "+Misc.toHex(_sensorControl, 2);
		ts += ",PSC 16 "+Misc.toHex(_relayControl, 2);
		writeCurrentControlState();
		return ts.toLowerCase();
	}
    /**
     * Publishes the current state as decimal strings under keys suffixed with the board number, so
     * that several boards can keep their state apart.
     */
    private void writeCurrentControlState()
    {
    	RuntimeParams.getParams().setValue("SCRDAC"+_boardNo, _blank+_dacValue);
    	RuntimeParams.getParams().setValue("SCRCTL"+_boardNo, _blank+_sensorControl);
    	RuntimeParams.getParams().setValue("SCRRLY"+_boardNo, _blank+_relayControl);
    }
    public int massPosRetries(){return _massposRetries;}
    public int massPosWait(){return _massposWaitTime;}
    /**
     * Returns the check time, which is the second MASSPOS_CHECK argument. massPosWait returns the
     * first.
     */
    public int massPosWindow(){return _massposCheckTime;}
    public double settlingLimit(int comp){return _massposWindow[comp];}
	public int keyboardTrigger1(){return _keyboardTrigger1;}
	public int keyboardTrigger2(){return _keyboardTrigger2;}
	public int noTrigger1(){return _noTrigger1;}
	public int noTrigger2(){return _noTrigger2;}
	public int epi2Mode(){return _epi2Mode;}
    private void syntaxError(String cmd, String argstr)
    {
    	commandError("Sensor script misformed command: "+cmd+" "+argstr);
    }
    private void rangeError(String cmd, String argstr, String min, String max)
    {
    	commandError("Sensor script error. "+cmd+" argument "+argstr+" must be "+min+" to "+max);
    }
    private void commandError(String err)
    {
    	if(_activeSection>=0) sectionError[_activeSection]=true;
		_errors.add(err);
    }
	private void accumCommand(String cmd)
	{
		// Adds a comma only between commands. For example, DAC 0 followed by GO gives "psc 30
		// 8000,cgo 0".
		if(script[_activeSection].length()>0) script[_activeSection]+=",";
		script[_activeSection]+=cmd.toLowerCase();
	}
	public void cmd_END(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		// END reaches this handler only inside a section, because routeCommand rejects it outside
		// one. With arguments it is a syntax error and the section stays open.
		if(stk.countTokens()>0) syntaxError("END", argstr);
		else {sectionComplete[_activeSection]=true; _activeSection=-1;}
	}
	public void cmd_EPI2_MASTER(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()>0) syntaxError("EPI2_MASTER", argstr);
		else _epi2Mode=EPI2_MASTER;
	}
	public void cmd_EPI2_SLAVE(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()>0) syntaxError("EPI2_SLAVE", argstr);
		else _epi2Mode=EPI2_SLAVE;
	}
	public void cmd_EQU(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=2) syntaxError("EQU", argstr);
		else equates.put(stk.nextToken(), stk.nextToken());
	}
	public void cmd_SCALED(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()>0) syntaxError("SCALED", argstr);
		else _scaled=true;
	}
	public void cmd_UNSCALED(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()>0) syntaxError("UNSCALED", argstr);
		else _scaled=false;
	}
	public void cmd_DAC(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("DAC", argstr);
		else
		{
			int t=Misc.atoi(stk.nextToken());
			// The range is checked before scaling. When SCALED is in effect, DAC 1000 with dscale
			// 1.5 becomes int 1500, then passes through Misc.sampleClip with limit 32767.
			if(Math.abs(t)>32767) rangeError("DAC", _blank+t, "-32767", "32767");
			else
			{
				if(_scaled) t=Misc.sampleClip((int)(t*_dscale), 32767); 
				_dacValue = t;
				writeCurrentControlState();
				accumCommand("PSC 30 "+Misc.toHex(t+0x8000, 4));
			}
		}
	}
	public void cmd_SCCLR(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()<1) syntaxError("SCCLR", argstr);
		else
		{
			while(stk.hasMoreTokens())
			{
				int i=Misc.atoi(stk.nextToken());
				if(i<1||i>4) {rangeError("SCCLR", _blank+i, "1", "4"); return;}
				// Arguments 1 to 4 map to bits 0 to 3; for example, SCCLR 2 clears 0x02. On a
				// range error, changes made by earlier arguments on the same line stay, and
				// nothing is emitted.
				_sensorControl&=(~(1<<(i-1)));
			}
			accumCommand("PSC 1D "+Misc.toHex(_sensorControl, 2));
			writeCurrentControlState();
		}
	}
	public void cmd_SCSET(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()<1) syntaxError("SCSET", argstr);
		else
		{
			while(stk.hasMoreTokens())
			{
				int i=Misc.atoi(stk.nextToken());
				if(i<1||i>4) {rangeError("SCSET", _blank+i, "1", "4"); return;}
				// For example, SCSET 1 3 ORs in 0x01 and 0x04, so a cleared register becomes 0x05.
				_sensorControl|=(1<<(i-1));
			}
			accumCommand("PSC 1D "+Misc.toHex(_sensorControl, 2));
			writeCurrentControlState();
		}
	}
	public void cmd_RLYCLR(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()<1) syntaxError("RLYCLR", argstr);
		else
		{
			while(stk.hasMoreTokens())
			{
				int i=Misc.atoi(stk.nextToken());
				if(i<1||i>7) {rangeError("RLYCLR", _blank+i, "1", "7"); return;}
				// Relays 1 to 7 map to bits 0 to 6; RLYCLR 1 on the starting value 0x0f leaves
				// 0x0e.
				_relayControl&=(~(1<<(i-1)));
			}
			accumCommand("PSC 16 "+Misc.toHex(_relayControl, 2));
			writeCurrentControlState();
		}
	}
	public void cmd_RLYSET(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()<1) syntaxError("RLYSET", argstr);
		else
		{
			while(stk.hasMoreTokens())
			{
				int i=Misc.atoi(stk.nextToken());
				if(i<1||i>7) {rangeError("RLYSET", _blank+i, "1", "7"); return;}
				_relayControl|=(1<<(i-1));
			}
			accumCommand("PSC 16 "+Misc.toHex(_relayControl, 2));
			writeCurrentControlState();
		}
	}
	public void cmd_CBSET(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()<1) syntaxError("CBSET", argstr);
		else
		{
			int i=0;
			while(stk.hasMoreTokens())
			{
				i=Misc.atoi(stk.nextToken());
				// Every argument is range-checked, but only the last one is emitted; CBSET 1 2
				// gives "psc 1c 2".
				if(i<0||i>3) {rangeError("CBSET", _blank+i, "0", "3"); return;}
			}
			accumCommand("PSC 1C "+i);
		}
	}
	public void cmd_DELAY(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("DELAY", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<1||i>7200000) {rangeError("DELAY", _blank+i, "1", "7200000"); return;}
			accumCommand("DLY "+i);
		}
	}
	public void cmd_WAIT(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("WAIT", argstr);
		else
		{
			String s=stk.nextToken();
			int a=-1;
			// SEC, MIN and SYNC map to 0, 1 and 2; any other token, including lower-case forms, is
			// a syntax error.
			if(s.equals("SEC")) a=0;
			else if(s.equals("MIN")) a=1;
			else if(s.equals("SYNC")) a=2;
			else syntaxError("WAIT", argstr);
			if(a>=0) accumCommand("WAT "+a);
		}
	}
	public void cmd_SIN_FRQ(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("SIN_FRQ", argstr);
		else
		{
			double k = Misc.atof(stk.nextToken());
			// The lower bound is a float literal, widened to double for the comparison. The value
			// is emitted with Java's double formatting, so 5 becomes "frq 5.0".
			if(k<0.0001f || k>500) {rangeError("SIN_FRQ", _blank+k, "0.0001", "500.0"); return;}
			accumCommand("FRQ "+k);
		}
	}
	public void cmd_SWP_FRQ(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("SWP_FRQ", argstr);
		else
		{
			double k = Misc.atof(stk.nextToken());
			if(k<0.0001f || k>500) {rangeError("SWP_FRQ", _blank+k, "0.0001", "500.0"); return;}
			accumCommand("SWP "+k);
		}
	}
	public void cmd_TABLE(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("TABLE", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<0||i>9) {rangeError("TABLE", _blank+i, "0", "9"); return;}
			accumCommand("CTN "+i);
			if(_scaled)
			{
				// The clamp changes _atten itself, so later TABLE commands reuse the clamped
				// value. With atten 9, scaled TABLE 3 gives "ctn 3,atn 7".
				if(_atten<0) _atten=0;
				else if(_atten>7) _atten=7;
				accumCommand("ATN "+_atten);
			}
		}
	}
	public void cmd_ATTEN(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("ATTEN", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<0||i>7) {rangeError("ATTEN", _blank+i, "0", "7"); return;}
			// Under SCALED, the attenuation comes from the constructor through TABLE, so a valid
			// ATTEN line is checked and then dropped.
			if(!_scaled) accumCommand("ATN "+i);
		}
	}
	public void cmd_DURATION(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("DURATION", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<10||i>14400) {rangeError("DURATION", _blank+i, "10", "14400"); return;}
			accumCommand("DUR "+i);
		}
	}
	public void cmd_GO(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()>0) syntaxError("GO", argstr);
		else accumCommand("CGO 0");
	}
	public void cmd_MASSPOS_RETRIES(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("MASSPOS_RETRIES", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<1||i>100) {rangeError("MASSPOS_RETRIES", _blank+i, "1", "100"); return;}
			_massposRetries=i;
		}
	}
	public void cmd_MASSPOS_CHECK(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=2) syntaxError("MASSPOS_CHECK", argstr);
		else
		{
			int w, c;
			w=Misc.atoi(stk.nextToken());
			if(w<10||w>600) {rangeError("MASSPOS_CHECK", _blank+w, "10", "600"); return;}
			c=Misc.atoi(stk.nextToken());
			// Both values are checked before either is stored, so a rejected line leaves the
			// previous wait and check times unchanged.
			if(c<10||c>600) {rangeError("MASSPOS_CHECK", _blank+c, "10", "600"); return;}
			_massposWaitTime=w;
			_massposCheckTime=c;
		}
	}
	public void cmd_MASSPOS_WND(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr);
		int i = stk.countTokens();
		if(i<1 || i>3) {syntaxError("MASSPOS_WND", argstr); return;}
		// Entries with no argument are set to -1. MASSPOS_WND 0.5 0.2 leaves {0.5, 0.2, -1}. A
		// range error part way through keeps the entries already stored and leaves the rest at -1.
		for(i=0;i<3;i++) _massposWindow[i]=-1;
		i=0;
		while(stk.hasMoreTokens())
		{
			double d=Misc.atof(stk.nextToken());
			if(d<=0||d>5) {rangeError("MASSPOS_WND", _blank+d, "0.001", "5"); return;}
			_massposWindow[i++]=d;
		}
	}
	public void cmd_NOTRIGGER(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("NOTRIGGER", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<10||i>15000) {rangeError("NOTRIGGER", _blank+i, "10", "15000"); return;}
			// Stored only in CAL1 or CAL2. In any other section, a valid value is accepted and has
			// no effect.
			if(_activeSection==SECTION_CAL1) _noTrigger1=i;
			if(_activeSection==SECTION_CAL2) _noTrigger2=i;
		}
	}
	public void cmd_KBTRI(String argstr)
	{
		StringTokenizer stk = new StringTokenizer(argstr); 
		if(stk.countTokens()!=1) syntaxError("KBTRI", argstr);
		else
		{
			int i=Misc.atoi(stk.nextToken());
			if(i<-1||i>7200) {rangeError("KBTRI", _blank+i, "-1", "7200"); return;}
			// Like NOTRIGGER, the value is kept per calibration section; -1 is the starting value
			// and the lowest value allowed.
			if(_activeSection==SECTION_CAL1) _keyboardTrigger1=i;
			if(_activeSection==SECTION_CAL2) _keyboardTrigger2=i;
		}
	}
}
