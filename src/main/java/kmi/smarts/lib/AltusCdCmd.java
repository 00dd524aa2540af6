/*
 * Implements CD over the emulated event tree. With no argument it shows the local path of the
 * current directory; otherwise it maps the legacy path and makes it the shared current directory.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

// ============================================================================
/** Change (or show) the current directory of the event file tree */

public class AltusCdCmd extends AltusEmulatedCommand
{
	public AltusCdCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Change directory command\r\n   " + getName() + " - Shows the current directory\r\n   "
			+ getName() + " dir - Makes 'dir' the current directory");
	}

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(AltusEmulatorBase.evtMapping("."));

		String mappedPath = AltusEmulatorBase.evtMapping(stok.nextToken());
		// A null mapping means the path lies outside the event tree.
		if(mappedPath == null || new File(mappedPath).isDirectory() == false)
			return("Invalid directory");
		// The trailing separator keeps _chDir ending in one, as the base class documents; the
		// field is static, so every link shares it.
		AltusEmulatorBase._chDir = mappedPath + File.separator;
		return("");
	}
}
