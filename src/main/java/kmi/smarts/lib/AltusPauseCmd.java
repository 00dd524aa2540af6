/*
 * Handles PAUSE: it writes a prompt on the data connection, then blocks in
 * AltusWindowCmd.waitForKey with a 250000 ms limit before returning an empty reply.
 */
package kmi.smarts.lib;

import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Wait for a key press (in a batch file) */

public class AltusPauseCmd extends AltusEmulatedCommand
{
	private DataConnection _altusDataCon;

	public AltusPauseCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Waits for a key press\r\n   PAUSE");
	}

	public String exec(StringTokenizer stok)
	{
		try {
			_altusDataCon.getOutputStream().write("Press any key to continue".getBytes());
			_altusDataCon.getOutputStream().flush();
		}
		catch(IOException e)
		{ return(""); }
		// This wait is reached only after the prompt was written. A write failure returns an empty
		// reply without waiting.
		AltusWindowCmd.waitForKey(_altusDataCon, 250000);
		return("");
	}
}
