package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** HELP: the command mode lists every command's help itself; this entry gives HELP its line */

public class AltusHelpCmd extends AltusEmulatedCommand
{
	public AltusHelpCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Lists the commands\r\n   HELP");
	}

	public String exec(StringTokenizer stok)
	{
		return("");
	}
}
