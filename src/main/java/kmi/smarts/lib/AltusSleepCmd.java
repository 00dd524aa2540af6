/*
 * Handles SLEEP secs: it waits through AltusWindowCmd.waitForKey for the given seconds, or until a
 * key arrives on the data connection.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** Wait some seconds, or until a key is pressed */

public class AltusSleepCmd extends AltusEmulatedCommand
{
	private DataConnection _altusDataCon;

	public AltusSleepCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Waits\r\n   SLEEP secs - Waits secs seconds or until a key is pressed");
	}

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		int secs = Misc.atoi(stok.nextToken());
		if(secs < 0)
			return(null);
		// A negative count has already returned null. The long multiply keeps large counts from
		// overflowing: 3000000 s becomes 3000000000 ms.
		AltusWindowCmd.waitForKey(_altusDataCon, secs * 1000L);
		return("");
	}
}
