/*
 * Implements the password-protected DELETE. The argument is resolved by AltusDirCmd.matchingFiles,
 * wildcards or a directory ask for confirmation, and then only regular files are removed, with the
 * number of successful deletions reported.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Delete files of the event file tree; a wildcard or directory name asks for confirmation first */

public class AltusDelCmd extends AltusEmulatedCommand
{
	private DataConnection _altusDataCon;

	public AltusDelCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Deletes files\r\n   DELETE file - Deletes a file, or the files matching a name such as *.EVT");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String path = stok.nextToken();
		File [] files = AltusDirCmd.matchingFiles(path);
		// A match of a single directory alone counts as not found, since only regular files are
		// deleted.
		if(files == null || files.length == 0 || files[0].isDirectory() && files.length == 1)
			return("File not found");

		// A directory argument resolves to all of its entries, so it gets the Y/N prompt like any
		// * or ? pattern; the count in the prompt includes subdirectories, which the loop below
		// skips.
		if(path.indexOf('*') >= 0 || path.indexOf('?') >= 0
			|| new File(AltusEmulatorBase.evtMapping(path)).isDirectory())
		{
			try {
				_altusDataCon.getOutputStream().write(("Delete " + files.length + " file(s) (Y/N)? ").getBytes());
				_altusDataCon.getOutputStream().flush();
			}
			catch(java.io.IOException e)
			{ return(""); }
			String answer = readLine(_altusDataCon);
			if(answer == null || answer.trim().equalsIgnoreCase("Y") == false)
				return("");
		}
		int n = 0;
		// Files that fail to delete are passed over without a message and left out of the count.
		for(int i = 0; i < files.length; ++i)
			if(files[i].isFile() && files[i].delete())
				n++;
		return(n + " file(s) deleted");
	}
}
