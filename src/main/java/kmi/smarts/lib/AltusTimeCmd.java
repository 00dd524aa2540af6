/*
 * Handles TIME: with no argument it shows the current time in GMT. Given a date and a time, it
 * parses them as GMT and sets the system clock by running the date command; the command requires
 * the password.
 */
package kmi.smarts.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.DataConnection;
import kmi.tools.SystemCall;

// ============================================================================
/** Display the time, or set the system clock (GMT) with the date command */

public class AltusTimeCmd extends AltusEmulatedCommand
{
	public AltusTimeCmd(String name, DataConnection dc)
	{
		super(name);
	}

	public String helpString()
	{
		return("Time functions\r\n   TIME - Displays the time\r\n   TIME yyyy/mm/dd hh:mm:ss - Sets the time (GMT)");
	}

	public boolean requiresPassword()	{ return(true); }

	public String exec(StringTokenizer stok)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		if(stok.hasMoreTokens() == false)
			return("Time: " + fmt.format(new Date()) + " GMT");
		// Once any argument is given, exactly two tokens are needed. Any other count, or any parse
		// or run failure, returns null.
		if(stok.countTokens() != 2)
			return(null);
		try {
			Date t = fmt.parse(stok.nextToken() + " " + stok.nextToken());
			// The date utility takes month, day, hour, minute and four-digit year, then seconds
			// after a dot. Passing -u makes it read that value as UTC, matching the GMT formatter.
			SimpleDateFormat dateArg = new SimpleDateFormat("MMddHHmmyyyy.ss");
			dateArg.setTimeZone(TimeZone.getTimeZone("GMT"));
			SystemCall.run(new String [] { "date", "-u", dateArg.format(t) }, true);
			return("Time set to " + fmt.format(t) + " GMT");
		}
		catch(Exception e)
		{ return(null); }
	}
}
