/*
 * Handles SYSTEM: it reports the software and hardware version strings, the system start time, JVM
 * heap use and the operating system's name and version.
 */
package kmi.smarts.lib;

import java.util.Date;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** Display system information: versions, start time, memory */

public class AltusSysCmd extends AltusEmulatedCommand
{
	public AltusSysCmd(String name, DataConnection dc)
	{
		super(name);
	}

	public String helpString()
	{
		return("Displays system information\r\n   SYSTEM");
	}

	public String exec(StringTokenizer stok)
	{
		Runtime r = Runtime.getRuntime();
		// Used memory is the total heap minus free heap, shown against maxMemory, both in KB. For
		// example, 64 MB total with 16 MB free shows 49152 KB used.
		return("Software:   " + SMARTSVersion.getSWVersionStr() + "\r\n" +
			"Hardware:   " + SMARTSVersion.getHWVersionStr() + "\r\n" +
			"Started:    " + Misc.dateToGMTString(new Date(RuntimeParams.getSystemStartTime())) + "\r\n" +
			"Memory:     " + (r.totalMemory() - r.freeMemory()) / 1024 + " KB used of " + r.maxMemory() / 1024 + " KB\r\n" +
			"OS:         " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
	}
}
