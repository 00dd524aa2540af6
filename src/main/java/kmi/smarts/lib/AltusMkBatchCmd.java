/*
 * Implements MKBATCH. It takes a file name from the command line, makes it upper case with a .BAT
 * suffix and checks that it resolves inside the current working directory. It then prompts the
 * connected user and writes each typed line to the file until a blank line or end of input.
 */
package kmi.smarts.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Create a new batch file from a list of commands typed to us */

public class AltusMkBatchCmd extends AltusEmulatedCommand
{
	DataConnection _altusDataCon	= null;

	public AltusMkBatchCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}


	public String	helpString()
	{
		String content =
			"MKBATCH creates a batch file by typing in lines of commands\r\n" +
			"   MKBATCH file - Creates the specified batch file";
		return content;
	}


	public boolean	allowedFromBatch()	{ return(false); }
	public boolean	requiresPassword()	{ return(true); }


	public String exec(StringTokenizer stok)
	{
		// A null return tells the console dispatcher that the parameters did not suit this
		// command.
		if(stok.hasMoreTokens() == false)
			return(null);

		// For example, "run" becomes "RUN.BAT", and "x.bat" becomes "X.BAT" without a second
		// suffix.
		String batchFileName = stok.nextToken().toUpperCase();
		if(batchFileName.endsWith(".BAT") == false)
			batchFileName = batchFileName + ".BAT";

		String prompt = "Type in lines of commands, one command per line.\r\n" +
			"When done, press RETURN only to close the file.\r\n";

		try {
			if(isInsideWorkingDir(batchFileName) == false)
				return("Invalid batch file name");

			_altusDataCon.getInputStream();
			OutputStream os = _altusDataCon.getOutputStream();

			os.write(prompt.getBytes()); os.flush();

			BufferedWriter bw = new BufferedWriter(new FileWriter(batchFileName));
			if(bw != null)
			{
				String ln;
				try {
				while(true)
				{
					os.write("> ".getBytes()); os.flush();
					ln = readLine(_altusDataCon);
					// Either a null or an empty line ends input, and the finally block closes the
					// file even if a read or write throws.
					if(ln == null || ln.length() <= 0) break;

					bw.write(ln); bw.newLine();
				}

				}
				finally { bw.close(); }
				return("\r\nBatch file creation complete.");
			}
			else
				return("Cannot open output batch file");
		}
		catch(IOException ioe)
		{ return("IO Error"); }
	}

	private static boolean isInsideWorkingDir(String fileName) throws IOException
	{
		// Both paths are canonical, so ".." segments and symbolic links are resolved before the
		// prefix test. The appended separator stops a sibling such as "/work2" from matching
		// "/work".
		String base = new File("").getCanonicalPath();
		if(base.endsWith(File.separator) == false)
			base += File.separator;
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(base);
	}
}
