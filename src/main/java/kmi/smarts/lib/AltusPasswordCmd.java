/*
 * Handles PASSWORD word: it passes the word to the shared AltusEmulatorBase's unlock and replies
 * empty on success or "Invalid password" on failure.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Unlock the commands that need the password */

public class AltusPasswordCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusPasswordCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Unlocks the protected commands\r\n   PASSWORD word");
	}

	/**
	 * Reports that this command may not run from a batch file.
	 */
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		return(_altusEmuBase.unlock(stok.nextToken()) ? "" : "Invalid password");
	}
}
