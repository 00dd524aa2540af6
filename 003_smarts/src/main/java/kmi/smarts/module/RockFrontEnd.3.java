package kmi.smarts.module;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/** A SMARTS module for the Rock.
*/
public class RockFrontEnd extends FrontEndBase
{
	/** Internal deck configuration */
	private boolean _internalDeck = false;

	/**
	 * Read from the SMARTS configuration by parseEasyModeParams().
	 */
	private boolean _easyMode = false;

	/** The number of installed boards. */
	private int _nBFBoards = 0;

	/** The number of virtual channels currently used. Dynamic! */
	private int _nVChannels = 0;

	/** The number of optional SOH data channels currently used. Dynamic! */
	private int _nPSDataChannels = 0;

	/** The SOH packets. Contents/index correspond to board number! */
	private RockDPktType_Soh[] _sohPkts = null;

	/** The channel map class. */
	private VirtualChannelMapper _chMapper = new VirtualChannelMapper();

	/** The SRT data rate. Zero if SRT not installed. */
	private int _srtDataRate = 0;

	/** Active flag per board */
	private boolean _bfActive[] = null;

	/**
	 * Extremes of the configured sample rates and the virtual channel carrying each, set by
	 * parseChannelMapping().
	 */
	private int _highestSPS = 1;
	private int _highSPSChannel = 1;
	private int _lowestSPS = 1;
	private int _lowSPSChannel = 1;

	/** The alarm duration time */
	private int _alarmDuration = 0;

	/** The IRIG error bits of the boards. */
	private int _bfIRIGErrorMask = 0;

	private static String _rhPingFile = "/tmp/kmi/rhping";

	void optionalBoardChannel(String which, String pfx, String sfx)
	{
		if(getConfig().getBoolean(which, false))
		{
			for(int i = 0; i < _nBFBoards; ++i)
			{
				if(_bfActive[i])
				{
					++_nPSDataChannels;
					// Only the "u" prefix takes its identity from the hardware configuration;
					// other prefixes get just a built Id.
					if(pfx.equalsIgnoreCase("u"))
					{
						String s;

						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Id", pfx + Misc.itoa(i + 1, 1) + sfx);
						// SOH channels are numbered after the virtual channels, so this relies on
						// _nVChannels being set first; the first one gets _nVChannels + 1.
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Loc", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".LocationCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".NwId", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".NetworkCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".StnId", "");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".StationCode", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Seg", "-");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SegType", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Calib", "0.0");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calib", s);
						s = getHardwareConfig().getValue("MPos" + (i + 1) + sfx + ".Calper", "-1.0");
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Calper", s);
					}
					else
					{
						RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".Id", pfx + Misc.itoa(i + 1, 1) + sfx);
					}
					RuntimeParams.setParam(getDigitizerId() + ".ch" + (_nVChannels + _nPSDataChannels) + ".SOH", "true");
				}
			}
		}
	}

	/**
	 * Only board 0's packet is consulted; _sohPkts must already be allocated.
	 */
	boolean isSOHAvailable()
	{
		/** TODO: retrieve the SOH from all active boards. */
		if(_sohPkts[0] != null)
			return(true);
		return(false);
	}

	int getSystemTimeQual()
	{
		// Any IRIG error bit on a board makes the quality 0.
		if(isSOHAvailable() == true && _bfIRIGErrorMask == 0)
			/** TODO: get quality from all boards. */
			return(_sohPkts[0].getTimeQual());
		return(0);
	}

	static void updateRHPingFile()
	{
		FileOutputStream fo = null;

		try
		{
			// The file is overwritten with the current time in milliseconds; write errors are
			// ignored.
			String s = "" + System.currentTimeMillis();

			fo = new FileOutputStream(_rhPingFile);
			fo.write(s.getBytes());
		}
		catch(IOException e)
		{
		}
		finally
		{
			// Closed in finally so a failed write does not leave the stream open.
			if(fo != null) try { fo.close(); } catch(IOException e) {}
		}
	}

	protected void setEasyAndVirtUpdatedParameter(String parName, String value,
	                                              int physCh,
	                                              ConfigFile hardwareConfig)
	{
		// Note: it is assumed that physCh is the good (existing) physical
		// channel. See RockFrontEnd.rereadDynamicParameters().
		setUpdatedParameter(ParamsList.tokenize(ParamsList.tokenize(virtNameToPhysName(parName), "sta", "dig1"),
		               "ch", "" + physCh), value,	hardwareConfig);

		// Every virtual channel mapped to physCh gets the same value, keeping them consistent with
		// the physical backup.
		for(int i= 1; i <= _nVChannels; ++i)
		{
			if(physCh == _chMapper.getPhysicalChannel(i))
			{
				setUpdatedParameter(ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                    "ch", "" + i), value, hardwareConfig);
			}
		}
	}

	protected void rereadDynamicParameters()
	{
		getHardwareConfig();

		_alarmDuration = getConfig().getInt("Duration", 0);

		_internalDeck = getConfig().getBoolean("InternalDeck", false);

		RuntimeParams.getParams().setValue("InternalDeck", "" + _internalDeck);

		if(_internalDeck && getConfig().getBoolean("ReloadDeck", true))
		{
			try
			{
				int iDeck = 0, deckFound = 0;
				int[] deckSerial = new int[3], deckType = new int[3];
				int[] deckRange = new int[3], deckSensorGain = new int[3];
				float[] deckNF = new float[3], deckDamping = new float[3];
				float[] deckCalCoil = new float[3];

				float[] deck4G = new float[3], deck2G = new float[3];
				float[] deck1G = new float[3], deck05G = new float[3];
				float[] deck025G = new float[3];

				String[] s = SystemCall.runWithStdIO("owview", null, null);

				for(int i = 0; i < s.length; ++i)
				{
					StringTokenizer tk = new StringTokenizer(s[i], "=");

					// Lines without exactly one "=" separating two non-empty parts are skipped.
					if(tk.countTokens() == 2)
					{
						String key = tk.nextToken();
						String val = tk.nextToken();

						// Only keys following a matching PartNumber line are taken, until the next
						// PartNumber line.
						if(key.equals("PartNumber"))
						{
							if(val.equals("111990"))
							{
								iDeck = 1;
								deckFound = 1;
							}
							else
								iDeck = 0;
						}
						else
						{
							if(iDeck != 0)
							{
								// The index comes from the key suffix, 1-based; anything outside 1
								// to 3 throws and the outer catch drops the whole deck load.
								if(key.startsWith("DeckModSerialNo"))
									deckSerial[Misc.atoi(key.substring(15))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModType"))
									deckType[Misc.atoi(key.substring(11))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModNF"))
									deckNF[Misc.atoi(key.substring(9))-1] = Misc.atof(val);
								if(key.startsWith("DeckModDamping"))
									deckDamping[Misc.atoi(key.substring(14))-1] = Misc.atof(val);
								if(key.startsWith("DeckModCalCoil"))
									deckCalCoil[Misc.atoi(key.substring(14))-1] = Misc.atof(val);

								if(key.startsWith("DeckModRange"))
									deckRange[Misc.atoi(key.substring(12))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModSensorGain"))
									deckSensorGain[Misc.atoi(key.substring(17))-1] = Misc.atoi(val);
								if(key.startsWith("DeckModSpan4G"))
									deck4G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan2G"))
									deck2G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan1G"))
									deck1G[Misc.atoi(key.substring(13))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan05G"))
									deck05G[Misc.atoi(key.substring(14))-1] = Misc.atof(val);
								if(key.startsWith("DeckModSpan025G"))
									deck025G[Misc.atoi(key.substring(15))-1] = Misc.atof(val);
							}
						}
					}
				}
				if(deckFound != 0)
				{
					String name = getName();
					ConfigFile cfg = new ConfigFile("." + Misc.FILESEP + "config" +
					                                Misc.FILESEP + "modules" +
					                                Misc.FILESEP + name + ".cfg");

					ConfigFile hardwareConfig = new ConfigFile("." + Misc.FILESEP + "config" +
					                                Misc.FILESEP + "hardware.cfg");

					try
					{
						hardwareConfig.read();
						cfg.read();
					}
					catch(IOException e)
					{
						UserMsg.error("Deck info save: " + e.toString());
						return;
					}

					for(int i = 0; i < 3; ++i)
					{
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.SensorSN", "" + deckSerial[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.SensorType", "" + deckType[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.NaturalFreq", "" + deckNF[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Damping", "" + deckDamping[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Gain", "" + 1, i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiCalCoil", "" + deckCalCoil[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiRange", "" + deckRange[i], i+1, hardwareConfig);
						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.EpiGain", "" + deckSensorGain[i], i+1, hardwareConfig);

						// Gain codes other than 1, 2, 4 and 8 keep 5.0.
						String sensorGain = "5.0";

						switch(deckSensorGain[i])
						{
							case 1:
								sensorGain = "2.5";
								break;
							case 2:
								sensorGain = "5.0";
								break;
							case 4:
								sensorGain = "10.0";
								break;
							case 8:
								sensorGain = "20.0";
								break;
						}

						// Range codes other than 1 to 5 keep the 4G span.
						float span = deck4G[i];

						switch(deckRange[i])
						{
							case 1:
								span = deck4G[i];
								break;
							case 2:
								span = deck2G[i];
								break;
							case 3:
								span = deck1G[i];
								break;
							case 4:
								span = deck05G[i];
								break;
							case 5:
								span = deck025G[i];
								break;
						}

						// Example: span 1.0 with gain code 4 gives 1.0 * 10.0 / 2.5 = 4.0.
						float sens = span * Misc.atof(sensorGain) / 2.5f;

						setEasyAndVirtUpdatedParameter("$sta$.ch$ch$.Sensitivity", "" + sens, i+1, hardwareConfig);
					}

					// Clearing ReloadDeck stops later rereads from loading the deck again.
					cfg.setValue("ReloadDeck", "false");
					UserMsg.log(getName() + ": Internal deck parameters were loaded");
					UserMsg.info(getName() + ": Internal deck parameters were loaded");

					Parameters p = new Parameters();

					p.setValue("Argc", "2");
					p.setValue("Argv0", "NEWPARAMS");
					p.setValue("Argv1", "RECONFIG");
					// Tells the other modules to reread their parameters after the hardware values
					// changed.
					broadcast(p);
				}
				else
				{
					UserMsg.error(getName() + ": Error did not find internal deck info");
				}
			}
			catch(Exception e)
			{
				UserMsg.error(getName() + ": Error reading internal deck info: " + e.toString());
			}
		}
	}

	/**
	 * Writes the value to the runtime parameters, the module's hardware configuration and the
	 * given file copy.
	 */
	protected void setUpdatedParameter(String parName, String value,
	                                   ConfigFile hardwareConfig)
	{
		RuntimeParams.getParams().setValue(parName, value);
		getHardwareConfig().setValue(parName, value);
		hardwareConfig.setValue(parName, value);
	}

	protected void onReconfiguration()
	{
		if(isConfigChanged())
			rereadDynamicParameters();
	}

	private String virtNameToPhysName(String vname)
	{
		int i = vname.lastIndexOf(".");

		// Inserts "Phys" before the last name part, for example "dig1.ch3.Gain" becomes
		// "dig1.ch3.PhysGain"; names without an inner dot are returned unchanged.
		if(i > 0)
		{
			return(vname.substring(0, i) + ".Phys" + vname.substring(i));
		}
		return(vname);
	}

	private void easyModeParameter(ConfigFile hardwareConfig, String parName, String defVal)
	{
		int mask;
		String vname, pname, val;

		if(_easyMode)
		{
			mask = 0;
			for(int i = 1; i <= _nVChannels; ++i)
			{
				vname = ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + i);
				int ch = _chMapper.getPhysicalChannel(i);

				pname = virtNameToPhysName(ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + ch));

				// In easy mode the physical value wins, then the virtual value, then the default,
				// so every virtual channel of a physical channel ends up with the same value.
				val = hardwareConfig.getValue(pname);
				if(val == null)
					val = hardwareConfig.getValue(vname, defVal);
				// One bit per physical channel, so the physical backup is written only by the
				// first virtual channel mapped to it.
				if((mask & (1 << ch)) == 0)
				{
					setUpdatedParameter(pname, val, hardwareConfig);
					mask |= 1 << ch;
				}
				setUpdatedParameter(vname, val, hardwareConfig);
			}
		}
		else
		{
			// The virtual parameter is read and copied to the physical
			// backup parameter, once per physical channel.
			mask = 0;
			for(int i = 1; i <= _nVChannels; ++i)
			{
				vname = ParamsList.tokenize(ParamsList.tokenize(parName, "sta", "dig1"),
				                            "ch", "" + i);
				// Here the virtual value is the source, and the first virtual channel per physical
				// channel sets the backup.
				val = hardwareConfig.getValue(vname, defVal);
				int ch = _chMapper.getPhysicalChannel(i);
				if((mask & (1 << ch)) == 0)
				{
					setUpdatedParameter(virtNameToPhysName(vname), val, hardwareConfig);
					mask |= 1 << ch;
				}
				setUpdatedParameter(vname, val, hardwareConfig);
			}
		}
	}

	private void parseEasyModeParams()
	{
		_easyMode = getSMARTSConfig().getBoolean("EasyMode", false);

		ConfigFile hardwareConfig = new ConfigFile("." + Misc.FILESEP + "config" +
                                Misc.FILESEP + "hardware.cfg");

		try
		{
			hardwareConfig.read();
		}
		catch(IOException e)
		{
			UserMsg.error("Easy mode info read: " + e.toString());
			// On a read failure no parameter is updated.
			return;
		}

		// The many setValue calls below are stored by the single write() at the end.
		hardwareConfig.setDeferredWrite(true);

		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Sensitivity", "1.25");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.FullScale", "2.5");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.SensorType", "32");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.SensorSN", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.NaturalFreq", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Damping", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Gain", "1");
 		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiGain", "1");
  		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiRange", "1");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.EpiCalCoil", "0.05");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Altitude", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.Azimuth", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetNorth", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetEast", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.OffsetUp", "0");
		easyModeParameter(hardwareConfig, "$sta$.ch$ch$.FullScaleADCCounts", "8388608");

		try
		{
			hardwareConfig.write();
		}
		catch(IOException e)
		{
			UserMsg.error("Easy mode info write: " + e.toString());
		}
	}

	private void parseChannelMapping()
	{
		String s;
		Parameters p = getConfig();
		boolean channelAlreadyUsed[] = new boolean[144];

		for(int i = 0; i < 144; ++i)
		{
			channelAlreadyUsed[i] = false;
		}
		_highestSPS = 1;
		_highSPSChannel = 1;
		// 30000 is a starting value that any configured rate below it replaces.
		_lowestSPS = 30000;
		_lowSPSChannel = 1;

		boolean disabled = false;
		boolean disabledNotAtTheEnd = false;

		for(int i = 1; i <= 144; ++i)
		{
			// Mapping stops at the first missing VChN key, so entries after a gap are never read.
			s = p.getValue("VCh" + i);
			if(s == null)
				break;
			if(s.equals("disabled"))
			{
				RuntimeParams.incIntParam("NOfflineChannels", 1);
				disabled = true;

				continue;
			}

			StringTokenizer tk = new StringTokenizer(s, ", @");

			// A malformed entry is only reported; it is neither counted as offline nor as a
			// virtual channel.
			if(tk.countTokens() != 2)
				UserMsg.error(getName() + ": Config error for VCh" + i);
			else
			{
				String su = tk.nextToken();
				// The first two characters of the physical token are dropped, so "Ch5,100" or
				// "Ch5@100" gives pch 5 and sps 100.
				int pch = Misc.atoi(su.substring(2));
				int sps = Misc.atoi(tk.nextToken());

				// The extremes use the configured rate, even for entries later dropped for a
				// missing board or overridden by the SRT rate.
				if(sps > _highestSPS)
				{
					_highestSPS = sps;
					_highSPSChannel = i;
				}
				if(sps < _lowestSPS)
				{
					_lowestSPS = sps;
					_lowSPSChannel = i;
				}

				// Four physical channels per board: Ch1 to Ch4 are board 0, Ch5 to Ch8 board 1, so
				// Ch9 needs at least three detected boards.
				int boardID = (pch - 1) / 4;
				if(boardID >= _nBFBoards)
				{
					UserMsg.error(getName() +
								  ": Ignoring physical Ch" + pch +
								  "! No BF" + boardID + " detected.");
					RuntimeParams.incIntParam("NOfflineChannels", 1);
					disabled = true;
					continue;
				}

				// If SRT data are available then the number of active samples
				// per second is fixed and defines the maximum data rate. Any
				// further mapping of the same physical channel will be
				// ignored.
				if(_srtDataRate > 0)
				{
					// The array is indexed by pch directly, so pch must stay below 144.
					if(channelAlreadyUsed[pch])
					{
						RuntimeParams.incIntParam("NOfflineChannels", 1);
						disabled = true;
						continue;
					}
					sps = _srtDataRate;
					channelAlreadyUsed[pch] = true;
				}

				_chMapper.addRule(pch, sps, i, "VCh"+i+s);

				String ch = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", "dig1"),
				               "ch", "" + i);
				RuntimeParams.getParams().setValue(ch, "" + sps);

				// A mapped entry after any disabled one is reported below, because virtual channel
				// numbers keep counting through disabled entries while _nVChannels does not.
				if(disabled != false)
					disabledNotAtTheEnd = true;

				++_nVChannels;
			}
		}
		if(_nVChannels < 1)
			UserMsg.error(getName() + ": Missing virtual channel mapping.");
		if(disabledNotAtTheEnd != false)
			UserMsg.error(getName() + ": Disabled virtual channels ONLY ALLOWED at end of list");
	}
}
