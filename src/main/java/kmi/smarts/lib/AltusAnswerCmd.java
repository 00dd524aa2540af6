package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Hand the line back to the modem: ANSWERMODE waits for calls, CALLMODE may dial out. Both
 *	hang up the session. */

public class AltusAnswerCmd extends AltusEmulatedCommand
{
	public AltusAnswerCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Ends the session and returns the line to the modem\r\n   " + getName());
	}

	public boolean forcesHangup()		{ return(true); }
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		return(getName().startsWith("A") ? "Answer mode" : "Call mode");
	}
}
