/*
 * Handles RUN file: it upper-cases the name, adds .BAT when that suffix is missing, and hands the
 * name to the shared AltusEmulatorBase's runBatch, reporting when the file cannot be opened.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

// ============================================================================
/** Run the commands of a batch file made by MKBATCH */

public class AltusRunCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusRunCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Runs a batch file\r\n   RUN file - Runs the commands of file.BAT");
	}

	/**
	 * Reports that RUN may not be used from inside a batch file.
	 */
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String batchFileName = stok.nextToken().toUpperCase();
		// For example, "run test" becomes TEST.BAT, while "Test.bat" only changes case to
		// TEST.BAT.
		if(batchFileName.endsWith(".BAT") == false)
			batchFileName = batchFileName + ".BAT";
		if(_altusEmuBase.runBatch(batchFileName) == false)
			return("Cannot open batch file " + batchFileName);
		return("");
	}
}
