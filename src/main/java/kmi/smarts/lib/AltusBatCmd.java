/*
 * Implements the BATTERY command by reading the dig1 battery voltage and status from the shared
 * runtime parameters at each call.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;

// ============================================================================
/** Display the battery voltage and charging state */

public class AltusBatCmd extends AltusEmulatedCommand
{
	public AltusBatCmd(String name, DataConnection dc)
	{
		super(name);
	}

	public String helpString()
	{
		return("Displays the battery state\r\n   BATTERY");
	}

	public String exec(StringTokenizer stok)
	{
		Parameters rt = RuntimeParams.getParams();
		// A missing voltage shows N/A and a missing status shows nothing.
		return("Battery: " + rt.getValue("dig1.LocalBattery", "N/A") + " V " + rt.getValue("dig1.LocalBattStatus", ""));
	}
}
