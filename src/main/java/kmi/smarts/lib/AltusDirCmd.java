/*
 * Implements DIR, listing the entries that matchingFiles finds with their size, an archive flag
 * and GMT modification time. DELETE also uses matchingFiles to resolve a path to files.
 */
package kmi.smarts.lib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** List the files of a directory of the event file tree (a name may hold * and ? wildcards) */

public class AltusDirCmd extends AltusEmulatedCommand
{
	public AltusDirCmd(String name, DataConnection dc)
	{
		super(name);
	}

	public String helpString()
	{
		return("Directory listing\r\n   DIR - Lists the current directory\r\n   DIR path - Lists a directory or the files matching a name such as *.EVT");
	}

	public String exec(StringTokenizer stok)
	{
		File [] files = matchingFiles(stok.hasMoreTokens() ? stok.nextToken() : ".");
		if(files == null)
			return("Invalid directory");

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		fmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		StringBuffer sb = new StringBuffer();
		long total = 0;
		for(int i = 0; i < files.length; ++i)
		{
			String size = files[i].isDirectory() ? "<DIR>" : "" + files[i].length();
			String name = files[i].getName();
			// A name starting with _ marks a downloaded file: it shows no A flag, and the leading
			// _ is dropped so the user sees the legacy name.
			boolean archive = files[i].isFile() && AltusEmulatorBase.isArchive(name);
			if(AltusEmulatorBase.isClearedArchive(name))
				name = name.substring(1);
			sb.append(String.format("%-34s %10s %s %s\r\n", name, size, archive ? "A" : " ",
				fmt.format(new Date(files[i].lastModified()))));
			total += files[i].length();
		}
		sb.append(files.length + " file(s) " + total + " bytes");
		return(sb.toString());
	}

	/** The files a DIR or DELETE path names, sorted by name; null when there is no such directory */
	static File [] matchingFiles(String path)
	{
		String mapped = AltusEmulatorBase.evtMapping(path);
		if(mapped == null)
			return(null);
		File f = new File(mapped);
		String pattern = null;
		if(f.isDirectory() == false)
		{
			// The last part of the name becomes a regular expression. Dots are escaped first so
			// that the dot ? turns into stays a wildcard; for example, *.EVT becomes .*\.EVT while
			// the parent directory is listed.
			pattern = f.getName().replace(".", "\\.").replace("?", ".").replace("*", ".*");
			f = f.getParentFile();
		}
		File [] all = (f == null) ? null : f.listFiles();
		if(all == null)
			return(null);
		// Sorting by path gives a stable listing order for both DIR and DELETE.
		Arrays.sort(all);
		if(pattern == null)
			return(all);
		// Matching ignores case and allows an optional leading _, so a downloaded _X.EVT still
		// matches X.EVT.
		final String p = "(?i)_?" + pattern;
		return(Arrays.stream(all).filter(x -> x.getName().matches(p)).toArray(File[]::new));
	}
}
