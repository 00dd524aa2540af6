/*
 * Implements the password-protected CLEAR command, which zeroes the persisted EventCount. When the
 * runtime setting AQClearEvent is on, it refuses and reports that the counter clears only on
 * restart.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Clear the event counter */

public class AltusClearCmd extends AltusEmulatedCommand
{
	public AltusClearCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Clears the event counter\r\n   CLEAR");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(RuntimeParams.getParams().getBoolean("AQClearEvent", false))
			return("Event counter cleared ONLY on restart");
		SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
		return("Event counter cleared");
	}
}
