/*
 * Implements the password-protected ALARM command. It takes ON or OFF in any case, broadcasts a
 * three-argument Notify Alarm message to the other modules and replies with the upper-cased state.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Parameters;

// ============================================================================
/** Set the state of the alarm output (broadcast Notify Alarm ON|OFF) */

public class AltusAlarmCmd extends AltusEmulatedCommand
{
	public AltusAlarmCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Alarm output\r\n   ALARM ON|OFF - Sets the state of the alarm output");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String s = stok.nextToken().toUpperCase();
		// Any other word, like a missing one, returns null so the caller treats the parameters as
		// unsuitable.
		if(s.equals("ON") == false && s.equals("OFF") == false)
			return(null);

		Parameters p = new Parameters();
		p.setValue("Argc", "3");
		p.setValue("Argv0", "Notify");
		p.setValue("Argv1", "Alarm");
		p.setValue("Argv2", s);
		SMARTSModule.broadcast(p);
		return("Alarm " + s);
	}
}
