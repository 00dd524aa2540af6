/*
 * Handles Q: it replies "Goodbye", and its forcesHangup override reports true, marking it as the
 * command that ends the session.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Quit: hang up the session */

public class AltusQCmd extends AltusEmulatedCommand
{
	public AltusQCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Quit - Ends the session and hangs up\r\n   Q");
	}

	public boolean forcesHangup()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		return("Goodbye");
	}
}
