/*
 * Handles MODEM: with no argument it reports the background modem mode held by the shared
 * AltusEmulatorBase. With ON or OFF it first sets that mode, then reports the resulting state.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Show or set the modem background mode, in which a batch runs for a call */

public class AltusModemCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusModemCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Modem functions\r\n   MODEM - Shows the background mode\r\n   MODEM ON|OFF - Sets the background mode");
	}

	public boolean allowedFromBackgroundModem(StringTokenizer stok)	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens())
		{
			String s = stok.nextToken().toUpperCase();
			// The word is upper-cased first, so "on" is accepted. Any other word returns null
			// before the mode is touched.
			if(s.equals("ON") == false && s.equals("OFF") == false)
				return(null);
			_altusEmuBase.backgroundModemMode(s.equals("ON"));
		}
		return("Modem background mode " + (_altusEmuBase.backgroundModemMode() ? "ON" : "OFF"));
	}
}
