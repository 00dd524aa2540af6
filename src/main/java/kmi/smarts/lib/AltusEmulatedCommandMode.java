package kmi.smarts.lib;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;

// ============================================================================
/** Emulate the command line interface of the Altus Red Box */

public class AltusEmulatedCommandMode
{
	// Reasons for returning from monitor()
	public static final int BLOCKMODE	= 1;	// Switch to block mode
	/**
	 * Returned when an I/O error drops the link and when the loop ends on quit or shutdown.
	 */
	public static final int COMMANDMODE	= 2;	// Connection lost, switch to command mode
	public static final int MODEMMODE	= 3;	// Switch to modem mode
	public static final int MODEMMODEDROPPED	= 4;
	public static final int MODEMBATCHCOMPLETION	= 5;

	// Timeout values in msec
	private static final int DELAY_INACTIVE	=	250000;	// How long to wait for an unused connection to go dead
	/**
	 * One idle poll. DELAY_INACTIVE / DELAY_CHARWT = 250000 / 100 = 2500 idle polls before the
	 * console counts as dead.
	 */
	private static final int DELAY_CHARWT	=	   100;	// How long to wait if no input available

	// FSM states for the console
	static final int CONS_CMDLOOP	= 1;	// Main command loop
	static final int CONS_CMDLINE	= 2;	// Read in a command line
	static final int CONS_CMDDELAY	= 3;	// Check for a delayed shut down
	static final int CONS_EXECCMD	= 4;	// Execute a command

	// Saved program references

	private AltusEmulatorBase _altusEmuBase	= null;
	private DataConnection _altusDataCon	= null;

	// List of commands, in command dispatch order

	private ArrayList _cmdList				= null;		// ArrayList of Altus commands

	// Arrays of channel status
	private String [] _channelIDs			= null;	// array of channel IDs
	private int [] _channelMeans				= null;	// channel means
	private int [] _channelRawMeans			= null;	// channel raw means
	private int [] _channelGains				= null;	// preamp channel gains
	private int [] _channelMinPeaks			= null;	// min peak abs values, ADC counts
	private int [] _channelMaxPeaks			= null;	// max peak abs values, ADC counts
	private int [] _channelFullScaleADC	= null;
	private double [] _channelFullScaleVolts = null;
	private double[] _channelSensitivity = null;



	public AltusEmulatedCommandMode(AltusEmulatorBase altusEmuBase, DataConnection altusDataCon)
	{
		_altusEmuBase	= altusEmuBase;
		_altusDataCon	= altusDataCon;
	}

	/**
	 * Only the array references are stored. monitor() hands whatever is stored when it builds the
	 * list to the AQ command, so call this before monitor().
	 */
	public void setChannelInfo(String [] channelIDs, int [] channelRawMeans, int [] channelMeans, int [] channelMinPeaks, int [] channelMaxPeaks,
		int [] channelGains, int [] channelFullScaleADC, double [] channelFullScaleVolts,
		double [] channelSensitivity)
	{
		_channelIDs		= channelIDs;
		_channelRawMeans	= channelRawMeans;
		_channelMeans		= channelMeans;
		_channelGains		= channelGains;
		_channelMinPeaks	= channelMinPeaks;
		_channelMaxPeaks	= channelMaxPeaks;
		_channelFullScaleADC	= channelFullScaleADC;
		_channelFullScaleVolts = channelFullScaleVolts;
		_channelSensitivity = channelSensitivity;
	}


//----------------------------------------------------------------------------
	/** Controlling FSM for a tcp/ip based interactive console session
	*
	* @return BLOCKMODE, COMMANDMODE, MODEMMODE, MODEMMODEDROPPED
	*		or MODEMBATCHCOMPLETION
	*/

	public int monitor()
	{
		int state		= CONS_CMDLOOP;
		int delayMSecs	= 0;
		byte [] inc		= new byte [1];		// Byte to send to screen
		StringBuffer cmdBuf = new StringBuffer(512);

// If the data link is not connected, try to connect it. On failure, wait
//	and return to allow the emulator to reconnect the socket.

		try {
			if(_altusDataCon.isConnected() == false)
				_altusDataCon.connect();
		}
		catch(Exception e)
		{
			Misc.sleep(2000); return COMMANDMODE;
		}

		InputStream inStk = new BufferedInputStream(_altusDataCon.getInputStream());

// Populate the list of Altus commands

		boolean iAmARock = SMARTSUtil.iAmARock();
		boolean iAmRockOrTSA = SMARTSUtil.iAmARockOrTSA();

		// The list is rebuilt on every monitor() call. Which commands appear depends on the unit
		// type, and its order is the order dispatch tries them in.
		_cmdList = new ArrayList();
		if(iAmRockOrTSA)
			_cmdList.add(new AltusAlarmCmd("ALARM"));
		_cmdList.add(new AltusAnswerCmd("ANSWERMODE"));
		_cmdList.add(new AltusAqFtCmd("AQ", _altusEmuBase, _altusDataCon,
			_channelIDs, _channelRawMeans, _channelMeans, _channelMinPeaks, _channelMaxPeaks, _channelGains,
			 _channelFullScaleADC, _channelFullScaleVolts, _channelSensitivity));

		_cmdList.add(new AltusAutoCmd("AUTOBAUD"));
		if(iAmRockOrTSA)
			_cmdList.add(new AltusBatCmd("BATTERY", _altusDataCon));
		_cmdList.add(new AltusBlockCmd("BLOCK"));
		_cmdList.add(new AltusCdCmd("CD"));
		_cmdList.add(new AltusAnswerCmd("CALLMODE"));
		_cmdList.add(new AltusCdCmd("CHDIR"));

		if(iAmRockOrTSA)
		{
			_cmdList.add(new AltusClearCmd("CLEAR"));
			if(iAmARock == true)
				_cmdList.add(new AltusCPPCCmd("CPPC", _altusEmuBase));
			_cmdList.add(new AltusDefCmd("DEFAULT", _altusDataCon));
		}
		_cmdList.add(new AltusDelCmd("DELETE", _altusDataCon));
		_cmdList.add(new AltusDirCmd("DIR", _altusDataCon));
		_cmdList.add(new AltusDisCmd("DISPLAY", _altusEmuBase));
		_cmdList.add(new AltusEditCmd("EDIT"));
		if(iAmRockOrTSA)
			_cmdList.add(new AltusEepromCmd("EEPROM"));

		if(iAmARock == true)
			_cmdList.add(new AltusGpsCmd("GPS"));

		_cmdList.add(new AltusHelpCmd("HELP"));
		_cmdList.add(new AltusMkdirCmd("MD"));
		_cmdList.add(new AltusMkBatchCmd("MKBATCH", _altusDataCon));
		_cmdList.add(new AltusMkdirCmd("MKDIR"));
		_cmdList.add(new AltusModemCmd("MODEM", _altusEmuBase));
		_cmdList.add(new AltusNwDeferCmd("NWDEFER"));
		_cmdList.add(new AltusPasswordCmd("PASSWORD", _altusEmuBase));
		_cmdList.add(new AltusPauseCmd("PAUSE", _altusDataCon));
		_cmdList.add(new AltusQCmd("Q"));
		_cmdList.add(new AltusRmdirCmd("RD"));
		_cmdList.add(new AltusRenameCmd("RENAME"));
		_cmdList.add(new AltusRmdirCmd("RMDIR"));
		_cmdList.add(new AltusRunCmd("RUN", _altusEmuBase));
		_cmdList.add(new AltusRxCmd("RX", _altusDataCon));
		_cmdList.add(new AltusSleepCmd("SLEEP", _altusDataCon));
		_cmdList.add(new AltusStatusCmd("STATUS", _altusEmuBase));
		if(_altusEmuBase.isCGSUnit() == true)
			_cmdList.add(new AltusSuccessCmd("SUCCESS"));
		_cmdList.add(new AltusSumCmd("SUM", _altusDataCon));
		_cmdList.add(new AltusSysCmd("SYSTEM", _altusDataCon));
		if(iAmRockOrTSA)
			_cmdList.add(new AltusTimeCmd("TIME", _altusDataCon));
		_cmdList.add(new AltusTxCmd("TX", _altusDataCon));
		_cmdList.add(new AltusVersionCmd("VERSION"));
		_cmdList.add(new AltusWindowCmd("WINDOW", _altusEmuBase, _altusDataCon));
		_cmdList.add(new AltusSlashCmd("\\\\\\"));

		message("\r\n");		// Create a fake <cr> to start things off

// Thread the DAS emulator's command line console
		while(_altusEmuBase.isQuit() == false && AltusEmulatorBase.isShutdownPending() == false)
		{
			// A disabled emulator waits until it is re-enabled, quit or shut down.
			if(_altusEmuBase.isEnabled() == false)
			{
				Misc.sleep(DELAY_CHARWT); continue;
			}

			switch(state)
			{

// Main command loop. Show a prompt and then wait for characters to appear

			case CONS_CMDLOOP:				// Main command loop
				displayPrompt();			// Show command prompt

				String batCmdLine = null;
				if(_altusEmuBase.batchActive() == true)
				{
					batCmdLine = _altusEmuBase.batchCommand();

					// A batch in background modem mode that has run out of lines ends the session,
					// and the flag is cleared first.
					if(batCmdLine == null && _altusEmuBase.backgroundModemMode() == true)
					{
						_altusEmuBase.backgroundModemMode(false);
						return(MODEMBATCHCOMPLETION);
					}
				}

				if(batCmdLine != null)			// It's a simulated command line
				{
					cmdBuf = new StringBuffer(batCmdLine);
					message(batCmdLine + "\r\n");
					state = CONS_EXECCMD;
					break;
				}
				else							// Start timing raw console input
				{
					// The idle budget is reset only here, once per command line. Characters that
					// arrive do not refill it.
					delayMSecs	= DELAY_INACTIVE;
					cmdBuf.setLength(0);		// Wipe the command buffer
					state = CONS_CMDLINE;
				}
				break;

// Read characters from the input stream as they become available

			case CONS_CMDLINE:

				try {
					if(inStk.available() > 0)
					{
						// Masking to 7 bits drops any parity bit. A -1 from read() becomes 0x7F,
						// which falls outside ' '..'~' and is ignored.
						int ch = ((int)inStk.read() & 0x007F);

						switch(ch)
						{
						// Only CR ends a line. LF and other control characters fall through to the
						// default case and are dropped.
						case (int)'\r':							// Clean up after a carriage-return
							state = CONS_EXECCMD;
							message("\r\n");
							break;

						case (int)'\b':							// Do the back-space bit
							if(cmdBuf.length() > 0)				// Don't back up over the prompt
							{
								cmdBuf.setLength(cmdBuf.length() - 1);
								message("\b \b");
							}
							break;

						default:								// A printable character
							// Printable characters are echoed back one at a time. Nothing else is
							// echoed.
							if(ch >= (int)' ' && ch <= (int)'~')	// In general range of 7-bit ascii
							{
								inc[0] = (byte)ch;
								_altusDataCon.getOutputStream().write(inc, 0, 1);

								cmdBuf.append((char)ch);		// Add it to the command buffer
							}
							break;
						}
					}
					else					// No characters are available yet
					{
						state = CONS_CMDDELAY;
					}
				}
				catch(IOException e)
				{
					_altusDataCon.disconnect(); return(COMMANDMODE);
				}
				break;


// Wait, and then check on the status of the connection

			case CONS_CMDDELAY:
				// Each idle poll costs DELAY_CHARWT. The console drops once the budget goes
				// negative, after about 250 s of no input on one line.
				delayMSecs -= DELAY_CHARWT;

				if(delayMSecs < 0)		// An inactive console has died.
					return(MODEMMODEDROPPED);

				Misc.sleep(DELAY_CHARWT);

				state = CONS_CMDLINE;
				break;	

// Split the command line into its constituent parts, and
//	invoke the command dispatch table to run it.

			case CONS_EXECCMD:
				boolean foundIt = false;
				StringTokenizer stok = new StringTokenizer(cmdBuf.toString(), " ,");

				if(stok.countTokens() > 0)
				{
					String cmdName = stok.nextToken();

					// Commands match on their first three letters only, so "DIRECTORY" and "DIR"
					// both become "DIR" and compare against getShortName().
					if(cmdName.length() > 3)
						cmdName = cmdName.substring(0, 3);

					for(int n = 0; n < _cmdList.size(); ++n)
					{
						AltusEmulatedCommand ec = (AltusEmulatedCommand)_cmdList.get(n);

// If it's a request for HELP, just display the help text and quit

						if(cmdName.equalsIgnoreCase("HEL"))
						{
							// HELP prints one line for every entry in the list rather than running
							// any command.
							foundIt = true;
							message(ec.getName() + " - " + ec.helpString() + "\r\n");
						}
						else
						{
							if(ec.getShortName().equalsIgnoreCase(cmdName))
							{
// If we are password locked and the command requires a password, complain
								if(_altusEmuBase.isPWLocked() == true && ec.requiresPassword() == true)
								{
									// This break, like the other rejections below, stops the scan.
									// A successful exec does not stop it.
									message("Password required\r\n"); foundIt = true; break;
								}

// Only certain commands are allowed from within a batch file

								if(_altusEmuBase.batchActive() == true)
								{
									if(ec.allowedFromBatch() == false)
									{
										message("Command not allowed from a batch file\r\n");
										foundIt = true;
										break;
									}
									if(_altusEmuBase.backgroundModemMode() == true)
									{
										if(ec.allowedFromBackgroundModem(stok) == false)
										{
											message("Command not allowed in modem background\r\n");
											foundIt = true;
											break;
										}
										// allowedFromBackgroundModem may consume tokens. The
										// tokenizer is rebuilt and the command name skipped, so
										// exec still sees every parameter.
										stok = new StringTokenizer(cmdBuf.toString(), " ,");
										stok.nextToken();
									}
								}

								// A null result lets later entries with the same short name try
								// the same parameters.
								String commandText = ec.exec(stok);

		// A null return means the parameters did not suit this command

								if(commandText != null)
								{
		// Show any text the command returned

									foundIt = true;
									if(commandText.length() != 0)
									{
										message(commandText);
										message("\r\n");
									}

// Commands with forcesHangup() cause us to tear down the network
//	connection and exit immediately

									if(ec.forcesHangup())
									{
										// On a CGS unit a hangup drops the connection entirely.
										// Other units go back to modem mode.
										if(_altusEmuBase.isCGSUnit() == true)
										{
											return(MODEMMODEDROPPED);
										}
										else
											return(MODEMMODE);
									}

// Commands with forcesBlockMode() cause all further operation to
//	switch immediately to block mode
									if(ec.forcesBlockMode() == true)
										return(BLOCKMODE);

									if(ec.delayPrompt() > 0)
										Misc.sleep(ec.delayPrompt());

									if(ec.clearsCallCompletion() == true)
										_altusEmuBase.clearDialoutReasons();
								}
							}
						}
					}

					// This also covers the case where every matching entry returned null.
					if(foundIt == false)
						message("Unknown command or invalid parameter list\r\n");
				}
// Command execution complete, back to the grindstone
				state = CONS_CMDLOOP;
				break;
			}
		}

		return(COMMANDMODE);			// Return to command mode by default
	}

//----------------------------------------------------------------------------
	/** Display the command prompt */

	protected void displayPrompt()
	{
		message("* ");
	}

//----------------------------------------------------------------------------
	/** Display a message, assuming that the data link is still up */

	protected void message(String s)
	{
		try {
			// Sends every byte of the default-charset encoding. An I/O error only
			// disconnects, and the next read in monitor() then returns COMMANDMODE.
			_altusDataCon.getOutputStream().write(s.getBytes());
			_altusDataCon.getOutputStream().flush();
		}
		catch(IOException e)
		{ _altusDataCon.disconnect(); }
	}

//----------------------------------------------------------------------------
	/** Write a message from the outside, from text */

	public void setMessage(String s)
	{
		message(s + "\r\n");
	}
}
