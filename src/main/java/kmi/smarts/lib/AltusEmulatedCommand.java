package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** One command of the emulated recorder's command line: its name (matched on the first three
 *	letters), its help text and what it does. The defaults suit a plain command. */

public abstract class AltusEmulatedCommand
{
	private String _name;

	public AltusEmulatedCommand(String name)
	{
		_name = name;
	}

	public String getName()			{ return(_name); }
	public String getShortName()	{ return(_name.length() > 3 ? _name.substring(0, 3) : _name); }

	public abstract String helpString();

	/** Runs the command on its parameters: the text to show ("" for none), or null when the
	 *	parameters do not suit it. */
	public abstract String exec(StringTokenizer stok);

	public boolean	requiresPassword()	{ return(false); }
	public boolean	allowedFromBatch()	{ return(true); }
	public boolean	allowedFromBackgroundModem(StringTokenizer stok)	{ return(false); }
	public boolean	forcesHangup()		{ return(false); }
	public boolean	forcesBlockMode()	{ return(false); }
	public int		delayPrompt()		{ return(0); }
	public boolean	clearsCallCompletion()	{ return(false); }

//----------------------------------------------------------------------------
	/** Reads one typed line (echoed, backspace edits, CR ends it; LF is dropped); null when the
	 *	link fails or stays idle for 250 s */

	protected String readLine(DataConnection dc)
	{
		StringBuffer line = new StringBuffer();
		long idleEnd = System.currentTimeMillis() + 250000;
		try {
			InputStream in = dc.getInputStream();
			while(System.currentTimeMillis() < idleEnd)
			{
				if(in.available() <= 0)
				{
					Misc.sleep(100); continue;
				}
				int ch = in.read() & 0x7F;
				if(ch == '\r')
				{
					dc.getOutputStream().write("\r\n".getBytes()); dc.getOutputStream().flush();
					return(line.toString());
				}
				if(ch == '\b' && line.length() > 0)
				{
					line.setLength(line.length() - 1);
					dc.getOutputStream().write("\b \b".getBytes());
				}
				else if(ch >= ' ' && ch <= '~')
				{
					line.append((char)ch);
					dc.getOutputStream().write(ch);
				}
				dc.getOutputStream().flush();
			}
		}
		catch(IOException e)
		{ }
		return(null);
	}
}
