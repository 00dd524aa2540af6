package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

// ============================================================================
/**
 * Base of the modules that let a terminal user or a PC host program talk to the unit as to the
 * legacy recorder over one DataConnection (a TCP port or a serial port, made by the subclass). A
 * thread runs the link in command mode (AltusEmulatedCommandMode, the "* " prompt) or block mode
 * (AltusEmulatedBlockMode, binary requests), switching as each returns; a link that ends or hangs
 * up goes back to command mode for the next caller. The module subscribes to a DataIntegrator
 * output and hands each second of the channels at the highest rate to the real-time (SDS) stream.
 * <p>
 * Settings: EventDir (the legacy file tree; default /data/events/), Password, Buffer (SDS records
 * kept; 0: no SDS), Channels ("*" or "dig1:1, dig1:2"), Compress, CompressLevel, ModeTimeout,
 * PacketTimeout (s without a request before the link is dropped; 0: never), TXSize256 (file block
 * size: 0 2048, 1 256, 2 4096), and the modem settings of the block mode's parameter block.
 */
public abstract class AltusEmulatorBase extends SMARTSModule implements Runnable
{
	/** Current directory of the legacy file tree (a local path ending in a separator). */
	public static String _chDir = null;
	private static String _evtRoot = null;

	private static final int MAXCHANNELS = 18;

	private DataConnection _dataCon = null;
	private AltusEmulatedCommandMode _commandMode = null;
	private AltusEmulatedBlockMode _blockMode = null;
	private Thread _thread = null;

	private String _password = "";
	private boolean _pwLocked = false;
	private boolean _triggered = false;
	private boolean _backgroundModem = false;
	private Date _aqRestart = null;
	private ArrayList _batch = null;
	private String _channels = "*";

	// The second being gathered for the SDS stream, and the channels found so far
	private ArrayList _group = new ArrayList();
	private long _groupTime = 0;
	private boolean _channelsKnown = false;

	private String [] _channelIDs = new String[MAXCHANNELS];
	private int [] _channelRawMeans = new int[MAXCHANNELS], _channelMeans = new int[MAXCHANNELS];
	private int [] _channelMinPeaks = new int[MAXCHANNELS], _channelMaxPeaks = new int[MAXCHANNELS];
	private int [] _channelGains = new int[MAXCHANNELS], _channelFullScaleADC = new int[MAXCHANNELS];
	private double [] _channelFullScaleVolts = new double[MAXCHANNELS], _channelSensitivity = new double[MAXCHANNELS];

	/** The link of this module: a TCP server port or a serial port. */
	protected abstract DataConnection createDataConnection() throws IOException;

	/** True on the CGS variants. */
	public boolean isCGSUnit()	{ return(false); }

	public String getCategory()	{ return("DataRelay"); }

	protected void onInit()
	{
		if(_thread != null)
			return;
		Parameters cfg = getConfig();
		try {
			_evtRoot = new File(cfg.getValue("EventDir", "/data/events/")).getCanonicalPath() + File.separator;
			_chDir = _evtRoot;
			_dataCon = createDataConnection();
		}
		catch(IOException e)
		{
			UserMsg.error(getName() + ": cannot open the link: " + e);
			return;
		}
		_password = cfg.getValue("Password", "");
		_channels = cfg.getValue("Channels", "*");

		_commandMode = new AltusEmulatedCommandMode(this, _dataCon);
		_commandMode.setChannelInfo(_channelIDs, _channelRawMeans, _channelMeans, _channelMinPeaks,
			_channelMaxPeaks, _channelGains, _channelFullScaleADC, _channelFullScaleVolts, _channelSensitivity);

		_blockMode = new AltusEmulatedBlockMode(this, _dataCon);
		_blockMode.sdsParams(cfg.getInt("Buffer", 0), cfg.getInt("ModeTimeout", 0),
			cfg.getBoolean("Compress", true), cfg.getValue("CompressLevel", ""), cfg.getInt("PacketTimeout", 0));
		_blockMode.bmParams(cfg.getInt("TXSize256", 2));
		String cki = cfg.getValue("DailyCKITime", "00:00");
		int ckiMinutes = Misc.atoi(cki.substring(0, Math.max(cki.indexOf(':'), 0))) * 60 + Misc.atoi(cki.substring(cki.indexOf(':') + 1));
		_blockMode.modemParams(cfg.getBoolean("ModemEnable", false),
			(cfg.getBoolean("OnEvent", false) ? 1 : 0) | (cfg.getBoolean("OnCheckin", false) ? 2 : 0)
			| (cfg.getBoolean("OnAlarm", false) ? 4 : 0) | (cfg.getBoolean("OnLostAC", false) ? 8 : 0)
			| (cfg.getBoolean("OnLowBatt", false) ? 16 : 0) | (cfg.getBoolean("OnLostGPS", false) ? 32 : 0)
			| (cfg.getBoolean("OnExtTemp", false) ? 64 : 0),
			cfg.getBoolean("CallCompletion", true), cfg.getValue("ModemSetupCmd", ""), cfg.getValue("ModemDialCmd", ""),
			cfg.getValue("ModemHangupCmd", ""), cfg.getValue("PhoneNumber1", ""), cfg.getValue("PhoneNumber2", ""),
			cfg.getInt("ConnectWait", 0), cfg.getInt("RetryCount", 0), cfg.getInt("RetryDelaySec", 0),
			cfg.getInt("MaxDelaySec", 0) / 60, cfg.getBoolean("OnCheckin", false), ckiMinutes, cfg.getInt("DailyCKIDays", 0));

		_thread = new Thread(this, getName());
		_thread.start();
	}

	protected void onQuit()
	{
		if(_dataCon instanceof SimpleSocket)
			((SimpleSocket)_dataCon).quit();
		else if(_dataCon != null)
			_dataCon.disconnect();
	}

//----------------------------------------------------------------------------
	/** The mode loop: command mode <-> block mode; a dropped or hung-up link returns to command mode */

	public void run()
	{
		boolean blockMode = false;
		while(isQuit() == false && isShutdownPending() == false)
		{
			if(_dataCon.isConnected() == false)
				_pwLocked = _password.length() > 0;

			if(blockMode)
				blockMode = _blockMode.monitor() != AltusEmulatedBlockMode.COMMANDMODE;
			else
			{
				int result = _commandMode.monitor();
				blockMode = (result == AltusEmulatedCommandMode.BLOCKMODE);
				if(result != AltusEmulatedCommandMode.BLOCKMODE && result != AltusEmulatedCommandMode.COMMANDMODE)
					_dataCon.disconnect();		// hang up
			}
			if(_dataCon.isConnected() == false)
				blockMode = false;
		}
	}

//----------------------------------------------------------------------------
	/** Gathers each second of the streamed channels and hands it to the SDS stream */

	protected void onArrival(String name, SMARTSData data)
	{
		if(SDManipulator.isEOFMarker(data) || SDManipulator.isSysTriggerInfo(data) || data.getNSamples() <= 0)
			return;
		if(_channels.equals("*") == false
			&& _channels.replace(" ", "").indexOf(data.getDigitizerId() + ":" + data.getChNumber()) < 0)
			return;
		synchronized(_group)
		{
			if(data.getNominalStartTime() != _groupTime && _group.size() > 0)
				flushGroup();
			_groupTime = data.getNominalStartTime();
			_group.add(data);
		}
	}

	private void flushGroup()
	{
		SMARTSData [] group = (SMARTSData[])_group.toArray(new SMARTSData[0]);
		_group.clear();
		// one fixed order, by digitizer and channel: the SDS stream numbers the channels by index
		java.util.Arrays.sort(group, java.util.Comparator.comparing(SMARTSData::getDigitizerId)
			.thenComparingInt(SMARTSData::getChNumber));
		int maxSPS = 0, nMax = 0;
		for(int i = 0; i < group.length; ++i)
			maxSPS = Math.max(maxSPS, group[i].getSPS());
		for(int i = 0; i < group.length; ++i)
			if(group[i].getSPS() == maxSPS)
				nMax++;

		Parameters rt = RuntimeParams.getParams();
		for(int i = 0; i < group.length && i < MAXCHANNELS; ++i)
		{
			SMARTSData sd = group[i];
			String key = sd.getDigitizerId() + ".ch" + sd.getChNumber() + ".";
			int [] s = sd.getSamples();
			long sum = 0;
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for(int n = 0; n < sd.getNSamples(); ++n)
			{
				sum += s[n]; min = Math.min(min, s[n]); max = Math.max(max, s[n]);
			}
			_channelIDs[i] = rt.getValue(key + "Id", sd.getDigitizerId() + ":" + sd.getChNumber());
			_channelRawMeans[i] = _channelMeans[i] = (int)(sum / sd.getNSamples());
			_channelMinPeaks[i] = min;
			_channelMaxPeaks[i] = max;
			_channelGains[i] = rt.getInt(key + "Gain", 1);
			_channelFullScaleADC[i] = rt.getInt(key + "FullScaleADCCounts", 8388608);
			_channelFullScaleVolts[i] = rt.getDouble(key + "FullScale", 2.5);
			_channelSensitivity[i] = rt.getDouble(key + "Sensitivity", 1.25);
		}

		if(_channelsKnown == false)
		{
			String [] names = new String[group.length];
			String [] ids = new String[group.length];
			int [] nums = new int[group.length];
			for(int i = 0; i < group.length; ++i)
			{
				names[i] = group[i].getDigitizerId();
				nums[i] = group[i].getChNumber();
				ids[i] = rt.getValue(names[i] + ".ch" + nums[i] + ".Id", "");
			}
			_blockMode.setDigitizerNames(names);
			_blockMode.setChannelIDs(ids);
			_blockMode.setChannelNums(nums);
			_blockMode.sdsRecordSizes(maxSPS, group.length, nMax);
			_channelsKnown = true;
		}
		_blockMode.sdsQueue(group, group.length);
	}

	protected void onBroadcast(Parameters params)
	{
		if(params.getValue("Argv0", "").equalsIgnoreCase("Notify"))
		{
			String what = params.getValue("Argv1", "");
			if(what.equalsIgnoreCase("EventStart") || what.equalsIgnoreCase("EventEnd"))
			{
				_triggered = what.equalsIgnoreCase("EventStart");
				if(_blockMode != null)
					_blockMode.setTriggered(_triggered);
			}
		}
	}

//----------------------------------------------------------------------------
// State the command and block modes ask for

	public boolean isTriggered()			{ return(_triggered); }
	public boolean isPWLocked()				{ return(_pwLocked); }
	public boolean backgroundModemMode()	{ return(_backgroundModem); }
	public void backgroundModemMode(boolean on)	{ _backgroundModem = on; }
	/** Nothing is left to call out for: this emulation has no dial-out (a hang-up ends the link) */
	public void clearDialoutReasons()		{ }

	/** Unlocks the command line with the password; false when it does not match. */
	public boolean unlock(String password)
	{
		if(_password.length() > 0 && _password.equals(password) == false)
			return(false);
		_pwLocked = false;
		return(true);
	}

	/** The pending acquisition restart (acquisition counts as stopped until it is due), or null */
	public synchronized Date aqRestart()
	{
		if(_aqRestart != null && _aqRestart.getTime() <= System.currentTimeMillis())
		{
			_aqRestart = null;
			UserMsg.log(getName() + ": acquisition restarted");
		}
		return(_aqRestart);
	}

	public synchronized void newAqRestart(int ms)
	{
		_aqRestart = new Date(System.currentTimeMillis() + ms);
	}

	/** Starts running the lines of a batch file as commands; false when it can't be read. */
	public boolean runBatch(String fileName)
	{
		ArrayList lines = new ArrayList();
		try(BufferedReader br = new BufferedReader(new FileReader(fileName)))
		{
			for(String line; (line = br.readLine()) != null; )
				if(line.trim().length() > 0)
					lines.add(line.trim());
		}
		catch(IOException e)
		{ return(false); }
		_batch = lines;
		return(true);
	}

	public boolean batchActive()	{ return(_batch != null); }

	/** The next line of the running batch, or null when it is done (which ends it). */
	public String batchCommand()
	{
		if(_batch == null || _batch.size() == 0)
		{
			_batch = null;
			return(null);
		}
		return((String)_batch.remove(0));
	}

//----------------------------------------------------------------------------
// The legacy file tree: paths like C:\EVENTS\X.EVT map under EventDir

	/** The local path of a legacy path (relative to the current directory unless it starts with
	 *	a backslash), or null when it lies outside the tree */
	public static String evtMapping(String path)
	{
		if(_evtRoot == null || path == null)
			return(null);
		String p = path.trim().replace('\\', '/');
		if(p.length() > 1 && p.charAt(1) == ':')
			p = p.substring(2);
		try {
			String local = new File(p.startsWith("/") ? _evtRoot : _chDir, p).getCanonicalPath();
			if((local + File.separator).startsWith(_evtRoot) == false)
				return(null);
			return(local);
		}
		catch(IOException e)
		{ return(null); }
	}

	/** The local path of a legacy file path, falling back to the downloaded "_name" when "name"
	 *	is gone; null when it lies outside the tree */
	public static String evtFileMapping(String path)
	{
		String local = evtMapping(path);
		if(local == null || new File(local).exists())
			return(local);
		File f = new File(local);
		return(new File(f.getParentFile(), "_" + f.getName()).getPath());
	}

	/** Marks a file as downloaded: its name gets a leading "_" */
	public static void clearArchive(String fileName)
	{
		if(fileName == null)
			return;
		File f = new File(fileName);
		if(f.exists() && isClearedArchive(f.getName()) == false)
			f.renameTo(new File(f.getParentFile(), "_" + f.getName()));
	}

	public static boolean isClearedArchive(String name)
	{
		return(name.startsWith("_") && name.equals("_") == false);
	}

	/** The archive bit: set until the file has been downloaded */
	public static boolean isArchive(String name)
	{
		return(isClearedArchive(name) == false && name.equals("..") == false);
	}
}
