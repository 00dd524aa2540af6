/*
 * Handles SUM file: it loads an event file through GenericEvent and formats the start and trigger
 * times, the sample rate, the scan count and each used channel's peaks with their offsets.
 */
package kmi.smarts.lib;

import java.util.Date;
import java.util.StringTokenizer;

import kmi.altus.GenericEvent;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** Display the summary of an EVT event file: times, rate, length and each channel's peaks */

public class AltusSumCmd extends AltusEmulatedCommand
{
	public AltusSumCmd(String name, DataConnection dc)
	{
		super(name);
	}

	public String helpString()
	{
		return("Event summary\r\n   SUM file - Displays the summary of an event file");
	}

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String file = AltusEmulatorBase.evtFileMapping(stok.nextToken());
		GenericEvent ev = new GenericEvent();
		try {
			// A null mapping, or a file that GenericEvent will not load, replies "Not an event
			// file". An IOException while loading replies "File not found".
			if(file == null || ev.loadFromFile(file) == false)
				return("Not an event file");
		}
		catch(java.io.IOException e)
		{ return("File not found"); }

		StringBuffer sb = new StringBuffer();
		sb.append("Start:   " + Misc.dateToGMTString(new Date(ev.getStartTime())) + "\r\n");
		sb.append("Trigger: " + Misc.dateToGMTString(new Date(ev.getTriggerTime())) + "\r\n");
		sb.append("SPS: " + ev.getSampleRate() + "  Scans: " + ev.getScanCount() + "  Channels: " + ev.getUsedChannels());
		// Prints one line per used channel, numbered from 1. Peaks are cast to int, and fields are
		// padded to fixed widths (number 2, ID 6 left-aligned, peaks 9, offsets 6) so the columns
		// line up.
		for(int i = 0; i < ev.getUsedChannels(); ++i)
			sb.append(String.format("\r\n%2d %-6s max %9d at %6d ms  min %9d at %6d ms", i + 1, ev.getChannelID(i),
				(int) ev.getChannelMaxPeak(i), ev.getChannelMaxPeakOffset(i), (int) ev.getChannelMinPeak(i), ev.getChannelMinPeakOffset(i)));
		// This cleanup runs only after a successful load; the early error returns above skip it.
		ev.cleanupBeforeExit();
		return(sb.toString());
	}
}
