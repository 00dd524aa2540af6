package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Switch the link to block mode for a PC host program */

public class AltusBlockCmd extends AltusEmulatedCommand
{
	public AltusBlockCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Enters block mode for a host program\r\n   BLOCK");
	}

	public boolean forcesBlockMode()	{ return(true); }
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		return("Block mode");
	}
}
