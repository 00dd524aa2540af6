/*
 * Handles STATUS: it builds a multi-line report from the runtime parameters, the persistent event
 * count, the shared AltusEmulatorBase's trigger and acquisition state, and the usable space under
 * the event tree root.
 */
package kmi.smarts.lib;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.Parameters;

// ============================================================================
/** Display the unit's status: time, station, events, trigger and acquisition state, free space */

public class AltusStatusCmd extends AltusEmulatedCommand
{
	private AltusEmulatorBase _altusEmuBase;

	public AltusStatusCmd(String name, AltusEmulatorBase base)
	{
		super(name);
		_altusEmuBase = base;
	}

	public String helpString()
	{
		return("Displays the unit's status\r\n   STATUS");
	}

	public String exec(StringTokenizer stok)
	{
		Parameters rt = RuntimeParams.getParams();
		// The root of the event tree is the mapping of a single backslash. When that mapping is
		// null, free space shows 0.
		String root = AltusEmulatorBase.evtMapping("\\");
		// Absent parameters fall back to defaults, for example "none" for the last event and "N/A"
		// for the battery. Acquisition shows running while aqRestart is null, otherwise "stopped
		// until" that value. Free space is bytes divided by 1024, so 1536000 bytes shows 1500 KB.
		return("Time:        " + Misc.dateToGMTString(new Date()) + "\r\n" +
			"Station:     " + rt.getValue("SMARTSId", "") + "\r\n" +
			"Serial:      " + rt.getValue("dig1.LocalSerialNumber", "0") + "\r\n" +
			"Events:      " + SMARTSModule.getPersistentConfig().getInt("EventCount", 0) + "\r\n" +
			"Last event:  " + rt.getValue("LastEventLocal", "none") + "\r\n" +
			"Triggered:   " + (_altusEmuBase.isTriggered() ? "yes" : "no") + "\r\n" +
			"Acquisition: " + (_altusEmuBase.aqRestart() == null ? "running" : "stopped until " + _altusEmuBase.aqRestart()) + "\r\n" +
			"Free space:  " + (root == null ? 0 : new File(root).getUsableSpace() / 1024) + " KB\r\n" +
			"Battery:     " + rt.getValue("dig1.LocalBattery", "N/A") + " V");
	}
}
