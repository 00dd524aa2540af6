package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** AUTOBAUD: the emulated line runs at the rate its port is set to, so there is nothing to detect */

public class AltusAutoCmd extends AltusEmulatedCommand
{
	public AltusAutoCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Automatic baud rate detection\r\n   AUTOBAUD - The line keeps the rate of its port setting");
	}

	public String exec(StringTokenizer stok)
	{
		return("");
	}
}
