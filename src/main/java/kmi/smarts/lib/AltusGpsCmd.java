package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.Parameters;

// ============================================================================
/** Send a bunch of commands to functions within the GPS server and
*	the DSP to control GPS and GPS diagnostics.
*/

public class AltusGpsCmd extends AltusEmulatedCommand
{
	public AltusGpsCmd(String name)
	{
		super(name);
	}


	public String	helpString()
	{
		String content =
			"GPS status functions\r\n" +
			"   GPS DIAG on|off|val - Timing system diagnostics\r\n" +
			"          vals: 1=Time reports        2=Time verifies\r\n" +
			"          vals: 4=Time quality        8=Time syncs\r\n" + 
			"          vals: 10=Position reports  20=State of health\r\n" +
			"          vals: 40=Satellites & SNRs\r\n" +
			"   GPS ID - Timing system type and version\r\n" +
			"   GPS OFF - Timing system power off\r\n" +
			"   GPS ON - Timing system power on\r\n" +
			"   GPS STAT - Timing system status";

		return content;
	}

// ----------------------------------------------------------------------------
	public String exec(StringTokenizer stok)
	{
		String cmdLine = null;
		String cmdLineOff = null;
		String cmdLineTR = null;
		String cmdLineTV = null;
		String cmdLineTQ = null;
		String cmdLineTS = null;
		String cmdLinePOS = null;
		String cmdLineSOH = null;
		String cmdLineSNR = null;
		final String OFFSTRING = "OFF";
		final String ONSTRING = "ON";
		final String TROFF = "TROFF";
		final String TRON = "TRON";
		final String TVOFF = "TVOFF";
		final String TVON = "TVON";
		final String TQOFF = "TQOFF";
		final String TQON = "TQON";
		final String TSOFF = "TSOFF";
		final String TSON = "TSON";
		final String POSOFF = "POSOFF";
		final String POSON = "POSON";
		final String SOHOFF = "SOHOFF";
		final String SOHON = "SOHON";
		final String SNROFF = "SNROFF";
		final String SNRON = "SNRON";

		boolean iAmARock = SMARTSUtil.iAmARock();
		boolean iAmARock2 = SMARTSUtil.iAmARock2();
		boolean iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
		boolean iAmAPebble = SMARTSUtil.iAmAPebble();

		if(stok.hasMoreTokens() == true)
		{
			String cmdPar = stok.nextToken();

			if(cmdPar.toUpperCase().startsWith("DIA") == true)
			{
				if(stok.hasMoreTokens() == true)
				{
					String hexNum = stok.nextToken();

// Turn everything on/off if it looks like a mnemonic
						if(hexNum.equalsIgnoreCase(ONSTRING) == true)
						{
							cmdLine = "tim,dgm,7F";
							cmdLineSOH = SOHON;
							cmdLineSNR = SNRON;
							cmdLineTR = TRON;
							cmdLineTV = TVON;
							cmdLineTQ = TQON;
							cmdLineTS = TSON;
							cmdLinePOS = POSON;
						}
						else if(hexNum.equalsIgnoreCase(OFFSTRING) == true)
						{
							cmdLine = "tim,dgm,0";
							cmdLineSOH = SOHOFF;
							cmdLineSNR = SNROFF;
							cmdLineTR = TROFF;
							cmdLineTV = TVOFF;
							cmdLineTQ = TQOFF;
							cmdLineTS = TSOFF;
							cmdLinePOS = POSOFF;
						}
						else
						{
// Otherwise convert it from hex and turn things on if the bit is set

							int num = Misc.htoi(hexNum);


							if(num >= 0)
							{
								int dspMask = num;

// Set the time report flag as needed

								if((num & 0x01) != 0)
								{
									cmdLineTR = TRON;
									// Each set bit is cleared from num once it has been used, and the mask
									// also clears bit 7. The DSP gets the value as entered, so for
									// "41" it gets "tim,dgm," + toHex(0x41, 2).
									num &= 0x7E;
								}
								else
									cmdLineTR = TROFF;

								// Set the time verify flag as needed
								if((num & 0x02) != 0)
								{
									cmdLineTV = TVON;
									num &= 0x7D;
								}
								else
									cmdLineTV = TVOFF;

// Set the time quality flag

								if((num & 0x04) != 0)
								{
									cmdLineTQ = TQON;
									num &= 0x7B;
								}
								else
									cmdLineTQ = TQOFF;

// Set the time sync flag

								if((num & 0x08) != 0)
								{
									cmdLineTS = TSON;
									num &= 0x77;
								}
								else
									cmdLineTS = TSOFF;

// Set the position report flag as needed

								if((num & 0x10) != 0)
								{
									cmdLinePOS = POSON;
									num &= 0x6F;
								}
								else
									cmdLinePOS = POSOFF;

// Set the state of health flag as needed

								if((num & 0x20) != 0)
								{
									cmdLineSOH = SOHON;
									num &= 0x5F;
								}
								else
									cmdLineSOH = SOHOFF;

// Set the SNR flag as needed

								if((num & 0x40) != 0)
								{
									cmdLineSNR = SNRON;
									num &= 0x3F;
								}
								else
									cmdLineSNR = SNROFF;

								cmdLine = "tim,dgm," + Misc.toHex(dspMask, 2);
							}
					}
				}
			}

			// The parameter checks are separate ifs, not else-ifs. Only DIA and STA match on a
			// prefix.
			if(cmdPar.equalsIgnoreCase("ID") == true)
			{
				// Only a plain Rock sends an ID request to the DSP. The other variants send an
				// empty DSP line and route "ID" through ROCKGPSSOH instead.
				if(iAmARock && !iAmAnEtna2 && !iAmARock2 && !iAmAPebble)
					cmdLine = "tim,id";
				else
				{
					cmdLine = "";
					cmdLineSOH = "ID";
				}
			}

			if(cmdPar.equalsIgnoreCase(ONSTRING) == true)
				cmdLine = "gps,on";

			if(cmdPar.equalsIgnoreCase(OFFSTRING) == true)
			{
				cmdLine = "gps,off";
				// On OFF, the diagnostics mask is cleared 2 s after the gps,off line is broadcast.
				cmdLineOff = "tim,dgm,0";
				cmdLineSOH = SOHOFF;
				cmdLineSNR = SNROFF;
				cmdLineTR = TROFF;
				cmdLineTV = TVOFF;
				cmdLineTQ = TQOFF;
				cmdLineTS = TSOFF;
				cmdLinePOS = POSOFF;
			}

			if(cmdPar.toUpperCase().startsWith("STA") == true)
			{
				cmdLineSOH = "STAT";
				cmdLine = "";
			}
		}

		// No parameter, a missing DIAG value or an unknown word all leave cmdLine null, which the
		// dispatcher reports as invalid.
		if(cmdLine == null)
			return(null);

// Broadcast the GPS command line
		if(cmdLine.length() > 0)
		{
			Parameters p = new Parameters();
			p.setValue("Argc", "3");
			p.setValue("Argv0", "ROCKDSPCMD");
			p.setValue("Argv1", "0");
			p.setValue("Argv2", cmdLine);
			SMARTSModule.broadcast(p);
		}
		// Broadcast the diagnostics-off command line after a delay, if there's one
		if(cmdLineOff != null)
		{
			Misc.sleep(2000);
			Parameters p = new Parameters();
			p.setValue("Argc", "3");
			p.setValue("Argv0", "ROCKDSPCMD");
			p.setValue("Argv1", "0");
			p.setValue("Argv2", cmdLineOff);
			SMARTSModule.broadcast(p);
		}

		// The flag messages go out only after the DSP lines, in the fixed order TR, TV, TQ, TS,
		// POS, SOH, SNR.
		if(cmdLineTR != null)
		{
			Parameters q = new Parameters();
			q.setValue("Argc", "2");
			q.setValue("Argv0", "ROCKGPSSOH");
			q.setValue("Argv1", cmdLineTR);
			SMARTSModule.broadcast(q);
		}
		if(cmdLineTV != null)
		{
			Parameters q = new Parameters();
			q.setValue("Argc", "2");
			q.setValue("Argv0", "ROCKGPSSOH");
			q.setValue("Argv1", cmdLineTV);
			SMARTSModule.broadcast(q);
		}
		if(cmdLineTQ != null)
		{
			Parameters q = new Parameters();
			q.setValue("Argc", "2");
			q.setValue("Argv0", "ROCKGPSSOH");
			q.setValue("Argv1", cmdLineTQ);
			SMARTSModule.broadcast(q);
		}
		if(cmdLineTS != null)
		{
			Parameters q = new Parameters();
			q.setValue("Argc", "2");
			q.setValue("Argv0", "ROCKGPSSOH");
			q.setValue("Argv1", cmdLineTS);
			SMARTSModule.broadcast(q);
		}
		if(cmdLinePOS != null)
		{
			Parameters q = new Parameters();
			q.setValue("Argc", "2");
			q.setValue("Argv0", "ROCKGPSSOH");
			q.setValue("Argv1", cmdLinePOS);
			SMARTSModule.broadcast(q);
		}
		if(cmdLineSOH != null)
		{
			Parameters r = new Parameters();
			r.setValue("Argc", "2");
			r.setValue("Argv0", "ROCKGPSSOH");
			r.setValue("Argv1", cmdLineSOH);
			SMARTSModule.broadcast(r);
		}
		if(cmdLineSNR != null)
		{
			Parameters r = new Parameters();
			r.setValue("Argc", "2");
			r.setValue("Argv0", "ROCKGPSSOH");
			r.setValue("Argv1", cmdLineSNR);
			SMARTSModule.broadcast(r);
		}


		// An empty string is success with nothing to print.
		return("");
	}
}
