/*
 * Handles the keyboard trigger: it broadcasts KBTRI through SMARTSModule with an optional argument
 * and replies "Keyboard trigger".
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Parameters;

// ============================================================================
/** Keyboard trigger (broadcast KBTRI, with the seconds given if any) */

public class AltusSlashCmd extends AltusEmulatedCommand
{
	public AltusSlashCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Keyboard trigger\r\n   \\\\\\ [secs] - Triggers an event");
	}

	public String exec(StringTokenizer stok)
	{
		Parameters p = new Parameters();
		p.setValue("Argv0", "KBTRI");
		// Argc is 1 with no argument and 2 when a token follows. Only the first token is passed
		// on, as typed and unchecked.
		int argc = 1;
		if(stok.hasMoreTokens())
			p.setValue("Argv" + argc++, stok.nextToken());
		p.setValue("Argc", "" + argc);
		SMARTSModule.broadcast(p);
		return("Keyboard trigger");
	}
}
