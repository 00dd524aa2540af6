/*
 * Handles NWDEFER secs: it parses the seconds and broadcasts an NWDEFER request through
 * SMARTSModule as an argc/argv-style Parameters set, then returns an empty reply.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.Parameters;

// ============================================================================
/** Defer network triggering for some seconds (broadcast NWDEFER secs) */

public class AltusNwDeferCmd extends AltusEmulatedCommand
{
	public AltusNwDeferCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Defers network triggering temporarily\r\n   NWDEFER secs");
	}

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		int secs = Misc.atoi(stok.nextToken());
		// A negative count returns null, and nothing is broadcast.
		if(secs < 0)
			return(null);
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "NWDEFER");
		p.setValue("Argv1", "" + secs);
		SMARTSModule.broadcast(p);
		return("");
	}
}
