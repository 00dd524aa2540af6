/*
 * Implements DISPLAY, returning the link module's configuration as text with surrounding
 * whitespace trimmed and each line feed turned into the CR LF pair the terminal expects.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Display the emulator's settings */

public class AltusDisCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusDisCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Displays the settings of this link\r\n   DISPLAY");
	}

	public String exec(StringTokenizer stok)
	{
		return(_altusEmuBase.getConfig().toString().trim().replace("\n", "\r\n"));
	}
}
