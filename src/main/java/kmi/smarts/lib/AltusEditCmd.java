/*
 * Implements the password-protected EDIT, which reads a file under the config directory,
 * optionally sets one key to the rest of the line and writes the file back, then echoes key=value.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;

// ============================================================================
/** Show or change one setting of a configuration file under config/ (in force after a restart) */

public class AltusEditCmd extends AltusEmulatedCommand
{
	public AltusEditCmd(String name)
	{
		super(name);
	}

	public String helpString()
	{
		return("Edits a setting\r\n   EDIT file key - Shows a setting of config/file\r\n   EDIT file key value - Changes it");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		if(stok.countTokens() < 2)
			return(null);
		String fileName = stok.nextToken();
		String key = stok.nextToken();
		File f = new File("config", fileName);
		// Names containing .. are refused so the file stays under the config directory; the file
		// must already exist.
		if(fileName.indexOf("..") >= 0 || f.isFile() == false)
			return("Invalid file");
		ConfigFile cfg = new ConfigFile(f.getPath());
		try {
			cfg.read();
			if(stok.hasMoreTokens())
			{
				// nextToken("") returns the rest of the line, so a value may contain spaces.
				cfg.setValue(key, stok.nextToken(""). trim());
				cfg.write();
			}
		}
		catch(IOException e)
		{ return("IO Error"); }
		return(key + "=" + cfg.getValue(key, ""));
	}
}
