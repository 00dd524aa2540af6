package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** CGS: the caller reports that its call succeeded, which clears the reasons to call out */

public class AltusSuccessCmd extends AltusEmulatedCommand
{
	public AltusSuccessCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Reports a successful call, clearing the call-out reasons\r\n   SUCCESS");
	}

	public boolean clearsCallCompletion()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		return("");
	}
}
