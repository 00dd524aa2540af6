/*
 * Handles the remove-directory command: it maps the argument with evtMapping and deletes it only
 * when the result is a directory.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

// ============================================================================
/** Remove an empty subdirectory */

public class AltusRmdirCmd extends AltusEmulatedCommand
{
	public AltusRmdirCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Remove directory command - Removes an empty subdirectory\r\n   " + getName() + " dir - Removes 'dir'");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String dirPath = stok.nextToken();
		String mappedPath = AltusEmulatorBase.evtMapping(dirPath);
		if(mappedPath == null || new File(mappedPath).isDirectory() == false)
			return("Invalid directory");
		// File.delete returns false for a directory that still has entries. That result is
		// reported as "not empty", naming the path as typed rather than as mapped.
		if(new File(mappedPath).delete() == false)
			return(dirPath + " is not empty");
		return("");
	}
}
