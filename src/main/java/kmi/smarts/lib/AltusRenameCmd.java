/*
 * Handles RENAME old new: it maps the old name with evtFileMapping and the new name with
 * evtMapping into the event tree, then renames with File.renameTo.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

// ============================================================================
/** Rename a file of the event file tree */

public class AltusRenameCmd extends AltusEmulatedCommand
{
	public AltusRenameCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Renames a file\r\n   RENAME old new");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.countTokens() != 2)
			return(null);
		String from = AltusEmulatorBase.evtFileMapping(stok.nextToken());
		String to = AltusEmulatorBase.evtMapping(stok.nextToken());
		// Either mapping may give null; that, or a source that does not exist, replies "File not
		// found".
		if(from == null || to == null || new File(from).exists() == false)
			return("File not found");
		// An existing target is refused before renameTo is tried, so this command never replaces a
		// file.
		if(new File(to).exists() || new File(from).renameTo(new File(to)) == false)
			return("Cannot rename");
		return("");
	}
}
