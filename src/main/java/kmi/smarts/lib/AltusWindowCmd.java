/*
 * An emulated command that writes the GMT time and trigger state to the data connection about once
 * a second, for a given number of seconds, and stops early when the user sends any byte. The
 * per-second pause comes from waitForKey, which polls the input stream, so the loop's pace is set
 * there.
 */
package kmi.smarts.lib;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** A live window: each second the time and the trigger state, until a key is pressed */

public class AltusWindowCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;
	private DataConnection _altusDataCon;

	public AltusWindowCmd(String name, AltusEmulatorBase base, DataConnection dc)
	{
		super(name);
		_altusEmuBase = base;
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Live status window\r\n   WINDOW [secs] - Shows the time and trigger state each second (default 10 s) until a key is pressed");
	}

	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		// With no argument the window runs 10 passes; a count of 0 or less writes nothing.
		int secs = stok.hasMoreTokens() ? Misc.atoi(stok.nextToken()) : 10;
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
		// Times print in GMT, not the host's zone, e.g. 14:05:09.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			for(int i = 0; i < secs; ++i)
			{
				_altusDataCon.getOutputStream().write((fmt.format(new Date()) + " "
					+ (_altusEmuBase.isTriggered() ? "TRIGGERED" : "idle") + "\r\n").getBytes());
				_altusDataCon.getOutputStream().flush();
				if(waitForKey(_altusDataCon, 1000))
					break;
			}
		}
		catch(java.io.IOException e)
		{ }
		// Output goes straight to the connection, so the reply is empty; a write error also ends
		// here silently.
		return("");
	}

	/** Waits up to ms for a key; true (and the key is consumed) when one came */
	static boolean waitForKey(DataConnection dc, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		try {
			InputStream in = dc.getInputStream();
			while(System.currentTimeMillis() < end)
			{
				// Polling every 50 ms instead of a blocking read keeps the deadline, so a wait may
				// overrun by up to about 50 ms.
				if(in.available() > 0)
				{
					in.read();
					return(true);
				}
				Misc.sleep(50);
			}
		}
		catch(java.io.IOException e)
		{ }
		return(false);
	}
}
