/*
 * Runs the owview program and returns its output lines, each ended with \r\n, as this command's
 * text; any exception from the call is returned as an error message instead.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.SystemCall;

// ============================================================================
/** Display the ID of EEPROMs visible to the Altus systems */

public class AltusEepromCmd extends AltusEmulatedCommand
{
	public AltusEepromCmd(String name)
	{
		super(name);
	}


	public String helpString()
	{
		return "Displays status of board ID EEPROMs";
	}


	public String exec(StringTokenizer st)
	{
		String lines = "";

		try
		{
			String [] pl = SystemCall.runWithStdIO("owview", null, null);
			// An empty output array yields an empty string, which the console loop prints as
			// nothing.
			for(int n = 0; n < pl.length; ++n)
			{
				lines += pl[n]; lines += "\r\n";
			}
		}
		catch(Exception e)
		{
			return "Error getting EEPROM info: " + e.toString();
		}

		return lines;
	}
	
}
