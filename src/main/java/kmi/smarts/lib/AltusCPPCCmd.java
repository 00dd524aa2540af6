/*
 * Implements the CPPC command, reporting the power-cycle flag and whether acquisition is running.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Display the power-cycled operation state of the unit and its acquisition */

public class AltusCPPCCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusCPPCCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Displays the power-cycled operation state\r\n   CPPC");
	}

	public String exec(StringTokenizer stok)
	{
		// aqRestart() returns null when no restart is pending and clears a restart whose time has
		// passed, so acquisition shows as stopped only until the restart is due.
		return("Power cycled: " + (PowerCycleMgr.isPowerCycled() ? "yes" : "no") + "\r\n" +
			"Acquisition:  " + (_altusEmuBase.aqRestart() == null ? "running" : "stopped"));
	}
}
