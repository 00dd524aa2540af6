/*
 * Implements the make-directory command. It maps the typed path through
 * AltusEmulatorBase.evtMapping, refuses a path that cannot be mapped or already exists, and then
 * creates the directory, reporting a failure.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

// ============================================================================
/** Create a subdirectory */

public class AltusMkdirCmd extends AltusEmulatedCommand
{
	public AltusMkdirCmd(String name)
	{
		super(name);
	}


	public String	helpString()
	{
		String content =
			"Make directory command - Makes a new subdirectory\r\n" +
			"   " + getName() + " dir - Makes the subdirectory 'dir'";

		return content;
	}


	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);

		// Only the first token is used, and any further tokens are ignored.
		String dirPath = stok.nextToken();
		String mappedPath = AltusEmulatorBase.evtMapping(dirPath);

		if(mappedPath == null)
			return("Invalid directory");

		File dirF = new File(mappedPath);
		if(dirF.exists() == true)
			return(dirPath + " already exists");

		// java.io.File drops a trailing separator when it normalises the path, so adding one here
		// still names the same directory.
		if(mappedPath.endsWith("" + File.separatorChar) == false)
			mappedPath += File.separatorChar;

		// Only the last directory level is created, and a failed mkdir is reported. An empty
		// return prints nothing.
		dirF = new File(mappedPath);
		if(dirF.mkdir() == false)
			return("Cannot create " + dirPath);

		return("");
	}
}
