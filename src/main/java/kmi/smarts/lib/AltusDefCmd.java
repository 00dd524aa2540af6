/*
 * Implements DEFAULT, which asks on the link for a Y/N confirmation and then broadcasts a
 * one-argument DefDeck message. It needs the password, is refused in batch files and does nothing
 * unless the InternalDeck runtime setting is on.
 */
package kmi.smarts.lib;

import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;

// ============================================================================
/** Default channels 1 to 3 from the internal EpiSensor deck (broadcast DefDeck), once confirmed */

public class AltusDefCmd extends AltusEmulatedCommand
{
	private DataConnection _altusDataCon;

	public AltusDefCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Defaults channels 1 to 3 from the internal sensor deck\r\n   DEFAULT");
	}

	public boolean requiresPassword()	{ return(true); }
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		if(RuntimeParams.getParams().getBoolean("InternalDeck", false) == false)
			return("No internal deck is installed or it is not enabled");
		try {
			// The prompt is written straight to the link and flushed so the user sees it before
			// readLine waits for up to 250 s; a write failure ends the command silently.
			_altusDataCon.getOutputStream().write("Default channels 1 to 3 (Y/N)? ".getBytes());
			_altusDataCon.getOutputStream().flush();
		}
		catch(IOException e)
		{ return(""); }
		String answer = readLine(_altusDataCon);
		// Anything but Y (case and surrounding spaces ignored), an idle timeout or a failed link
		// cancels with an empty reply.
		if(answer == null || answer.trim().equalsIgnoreCase("Y") == false)
			return("");
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "DefDeck");
		SMARTSModule.broadcast(p);
		return("Channels defaulted");
	}
}
