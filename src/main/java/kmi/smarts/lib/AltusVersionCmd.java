/*
 * An emulated command whose reply is the software version line, plus a CR LF and a hardware
 * version line whenever the hardware version string is anything other than "N/A".
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Display the software (and hardware) version */

public class AltusVersionCmd extends AltusEmulatedCommand
{
	public AltusVersionCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Displays the software version\r\n   VERSION");
	}

	public String exec(StringTokenizer stok)
	{
		String s = "SW: " + SMARTSVersion.getSWVersionStr();
		if(SMARTSVersion.getHWVersionStr().equals("N/A") == false)
			s += "\r\nHW: " + SMARTSVersion.getHWVersionStr();
		return(s);
	}
}
