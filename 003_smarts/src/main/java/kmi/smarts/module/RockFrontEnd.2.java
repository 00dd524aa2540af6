package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Rock version of the FrontEnd module.
 */
public class RockFrontEnd extends FrontEndBase
{
    private boolean _avoidDFSReload = false;
    private boolean _llMode = false;
    private int _nBFBoards = 0;
    private int _nVChannels = 0;
    private int _nPSDataChannels = 0;
    private int _pgaAutoZero = 0;
    private int _pgaGain = 1;
    private RockDPktType_Soh[] _sohPkts = null;
    private RockSensorScript[] _sensorScript = null;
    private RockIOManifold _ioManifold = null;
    private String _digitizerId = null;
    private String _nsspCtlFilename = "";
    private String _nsspIOFilename = "";
    private String _reconfigDetails = "N/A";
    private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
    private WatchdogZone _zone = null;
    private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");
    private NTRWorker _ntrWorker = new NTRWorker(this);
    private long _retryLostGPS = 0L;
    private int _srtDataRate = 0;
    private int _pollingFrequency = 4;
    private int _dfsDataRate = 0;
    private int _dfsMode = 1;
    private int _timeSource = 2;
    private int _gpsType = 0;
    private boolean[] _bfActive = null;
    private long _needsResync = 30000L;
    private Vector _userstat = null;
    private int _enobs = 24;
    private double _utcOffset = 0.0;
    private long _utcOffsetMS = 0L;
    private String _tzString = "";
    private int[] _irigErrorTimers = null;
    private int[] _irigLastValues = null;
    private int _bfIRIGErrorMask = 0;
    private int _bfIRIGLastErrorMask = 0;
    private int[] _rates = {1, 10, 20, 50, 100, 200, 250, 500, 1000, 2000};
    private static String _rhPingFile = "/tmp/kmi/rhping";

    // ----------------------------------------
    // SMARTSModule Lifecycle
    // ----------------------------------------
    
    /**
     * Create attibute instances that we need to run.
     */
    protected void onCreate()
    throws SMARTSException
    {
        // Absolute maximum channel count
        setMaxChannels(144);

        // Do the rest
        super.onCreate();

	    UserMsg.log("RockFrontEnd v1.0.0");

        // Flag that we run on a Rock
        RuntimeParams.getParams().setValue("Rock","true");

        // Get hardware config
        Parameters hwcfg = getHardwareConfig();

        // Get number of BF boards from the NBFBOARDS system property
        _nBFBoards = Misc.atoi(System.getProperty("NBFBOARDS"));
        _avoidDFSReload = Misc.atoi(System.getProperty("AVOIDDSPRELOAD")) == 1;
        boolean forceReconfig = getPersistentConfig().getBoolean("ForceDSPReconfig",false);
        boolean tagFound = false;

        // Force a DSP reconfig if the tag file exists
        File tag = new File("config" + File.separator + "done.tag");
        if (tag.exists())
        {
            tagFound = true;
            // The tag is deleted so that it triggers a reconfig once.
            tag.delete();
        }
        // This is built before the tag file and the persistent flag override _avoidDFSReload, so
        // it records the raw inputs. For example, "(true/false/true)" means a reload was requested
        // to be skipped but the tag forced it.
        _reconfigDetails = "(" + _avoidDFSReload + "/" + forceReconfig
                + "/" + tagFound + ")";
        if ( tagFound )
        {
            forceReconfig = true;
        }
        if ( forceReconfig )
        {
            // A forced reconfig always wins over AVOIDDSPRELOAD.
            _avoidDFSReload = false;
        }
        // The persistent flag is cleared right away, so a forced reconfig applies to this start
        // only.
        SMARTSModule.getPersistentConfig().setValue("ForceDSPReconfig","false");

        // SRT data rate
        _srtDataRate = getConfig().getInt("PerformSRT", 0);
        if ( _srtDataRate > 0 )
        {
            RuntimeParams.getParams().setValue("PerformSRT",
                    "" + _srtDataRate);
        }

        // DFS data rate
        _dfsDataRate = Misc.atoi(getConfig().getValue("DFS", "0"));
        RuntimeParams.getParams().setValue("DFSDataRate",
                "" + _dfsDataRate);
        // DFS digitizer mode
        _dfsMode = Misc.atoi(getConfig().getValue("ModeDFS", "1"));
        RuntimeParams.getParams().setValue("DFSMode",
                "" + _dfsMode);

        // Fall back to the hardware config board count
        if ( _nBFBoards < 1 )
        _nBFBoards = hwcfg.getInt("NBFBoards", 0);
        // The system property is tried first and the hardware config second. With no boards from
        // either, startup is aborted.
        if ( _nBFBoards < 1 )
        {
            UserMsg.error(getName()+": No BF boards detected, forcing restart");
            throw new SMARTSException("No BF boards detected, forcing restart");
        }

        _pgaGain = getConfig().getInt("Gain", 1);
        RuntimeParams.getParams().setValue("PGAGainViaFrontEnd", "" + _pgaGain);

        _nsspIOFilename = getConfig().getValue("NSSPIOFilename", "/dev/nssp");
        _nsspCtlFilename = getConfig().getValue("NSSPCtlFilename",
        "/proc/nssp_ctl");

        // Get digitizer id
        _digitizerId = getDigitizerId();

        // Check autozero config
        if ( getConfig().getBoolean("Autozero",false) )
        {
            _pgaAutoZero = 1;
        }

        // Low latency mode
        if ( _nBFBoards == 1 )
        {
            _llMode = true;
        }

        // PSOC polling interval
        _pollingFrequency = getConfig().getInt("PSOCFreq", 5) - 1;

        // Time source
        _timeSource = Misc.atoi(getConfig().getValue("TimeSource", "2"));

        // Needs resync, configured in seconds
        _needsResync = getConfig().getLong("NeedsResync", 30L);
        // The value is configured in seconds and kept in milliseconds, so the default of 30 gives
        // 30000.
        _needsResync *= 1000L;

        // Clear a PSOC restart stamp older than 30 minutes
        long lastRestart = getPersistentConfig().
        getLong("lastPSOCRestart", 0L);
        if ( lastRestart != 0L )
        {
            // 1800000 ms is 30 minutes. Only a stamp older than that is cleared.
            if ( lastRestart + 1800000L < System.currentTimeMillis() )
            {
                getPersistentConfig().setValue("lastPSOCRestart", "");
            }
        }

        _enobs = getConfig().getInt("ENOBS", 24);

        RuntimeParams.getParams().setValue("MaxSampleRate",
                getConfig().getValue("MaxSampleRate", "200")
        );

        // Number of physical channels
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.NPhysicalChannels",
                        "sta", _digitizerId),
                getConfig().getValue("NPhysicalChannels")
        );

        // Number of digitizer channels
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.NDigitizerChannels",
                        "sta", _digitizerId),
                getConfig().getValue("NDigitizerChannels")
        );

        // Setup the filter types
        for ( int i = 0; i < _rates.length; i++ )
        {
            int type = 0;
            // The key carries the rate, as in "FilterType100". "causal" in any case gives 1;
            // anything else, including a missing key, gives 0.
            if ( getConfig().getValue("FilterType"+_rates[i],
            "acausal").equalsIgnoreCase("causal") )
            {
                type = 1;
            }
            RuntimeParams.getParams().setValue("FilterType"+_rates[i], type + "");
        }

        // Record the software version
        try
        {
            BufferedWriter log = new BufferedWriter(
                    new FileWriter("/var/log/versions/kmi-rockhound"));
            if ( log != null )
            {
                log.write("KMI Rockhound " + SMARTSVersion.getSWVersionStr());
                log.newLine();
                log.close();
                log = null;
            }
        }
        catch (IOException ioe)
        {
            UserMsg.error(getName()+": Can't write version info: " + ioe.toString());
        }

        // Fetch serial number from board
        try
        {
            BufferedReader reader = null;
            String eSerialNo = null;
            String[] lines = SystemCall.runWithStdIO("owview",null,null);
            boolean seenBoardNo = false;
            for ( int i = 0; i < lines.length; i++ )
            {
                // Only lines of the form key=value count. A line with an empty value or a second
                // '=' gives a token count other than 2 and is skipped.
                StringTokenizer st = new StringTokenizer(lines[i],"=");
                if ( st.countTokens() == 2 )
                {
                    String key = st.nextToken();
                    if ( key.equals("ESerialNo") )
                    {
                        eSerialNo = st.nextToken();
                    }
                    if ( key.equals("UnitTagNo") )
                    {
                        String sn = st.nextToken();
                        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", _digitizerId), sn);
                        // ESerialNo must come before UnitTagNo in the owview output, or a null
                        // eSerialNo is stored here.
                        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalESerialNumber", "sta", _digitizerId), eSerialNo);
                        RuntimeParams.getParams().setValue("SerialNumber", sn);
                    }
                    if ( key.equals("PartNumber") )
                    {
                        String s = st.nextToken();
                        // Only a PartNumber of 112140 arms the BoardRev check. Any other
                        // PartNumber line disarms it again.
                        if ( s.equals("112140") )
                        {
                            seenBoardNo = true;
                        }
                        else
                        {
                            seenBoardNo = false;
                        }
                    }

                    // Board revisions up to D use GPS type 0
                    if ( seenBoardNo && key.equals("BoardRev") )
                    {
                        String s = st.nextToken().toUpperCase();
                        // This is a plain string compare, so "A" through "D" and "C2" give type 0,
                        // while "E" and "D1" give type 1.
                        if ( s.compareTo("D") <= 0 )
                        {
                            _gpsType = 0;
                        }
                        else
                        {
                            _gpsType = 1;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            UserMsg.error(getName()+": Error getting Unit SN: " +
            e.toString());
        }

        // Digitizer info
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastRestart", "sta", _digitizerId),
                ""+RuntimeParams.getSystemStartTime());
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", _digitizerId),
                "0x01");
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", _digitizerId),
                RuntimeParams.getParams().getValue("SMARTSId", "UNK"));
        _retryLostGPS = System.currentTimeMillis()+1800000; // 30 Minutes

        _zone = new WatchdogZone(
                "RockFrontEnd "+getName(),
                5 * 60
        );
        SWWatchdog.addZone(_zone);

        _sohPkts = new RockDPktType_Soh[_nBFBoards];
        _sensorScript = new RockSensorScript[_nBFBoards];

        _irigErrorTimers = new int[_nBFBoards];
        _irigLastValues = new int[_nBFBoards];
        for ( int i = 0; i < _nBFBoards; i++ )
        {
            // Each board starts with an IRIG error timer of 6 and a clear error mask.
            _irigErrorTimers[i] = 6;
        }
        _bfIRIGErrorMask = 0;
        _bfIRIGLastErrorMask = 0;

        // Parse config parameters
        parseChannelMapping();
        parseEasyModeParams();
        parseSensorGrouping();
        _nPSDataChannels = 0;

        // Optional channels
        optionalChannel("Temperature", "deg");
        // The call order fixes the channel numbers. Each enabled channel takes the next number
        // after the virtual channels. For example, with 6 virtual channels and only Temperature
        // and RAMUsed enabled, they become ch7 and ch8.
        optionalChannel("Humidity", "hum");
        optionalChannel("VofV12Batt", "vvb");
        optionalChannel("VofSysPwr", "vep");
        optionalChannel("IofSysPwr", "vec");
        optionalChannel("LoadAverage", "cpu");
        optionalChannel("PercentUsed", "dsk");
        optionalChannel("RAMUsed", "mem");
        if ( getConfig().getBoolean("UserStat",false) )
        {
            // The vector exists only when UserStat is enabled; otherwise it stays null.
            _userstat = new Vector();
        }
        optionalChannel("UserStat", "usr");
        optionalChannel("TimeQual", "lcq");
        optionalChannel("TCXODAC", "vco");
        optionalChannel("TCXODrift", "lce");

        // Now check the physical channel to board mapping
        _bfActive = new boolean[_nBFBoards];
        // Clear whatever the last config was
        for ( int i = 0; i < _nBFBoards; i++ )
        {
            _bfActive[i] = false;
        }
        // Virtual channels are numbered from 1, so the loop is inclusive of _nVChannels.
        for ( int i = 1; i <= _nVChannels; i++ )
        {
            // Check if we have a mapping for this channel
            int physChan = _chMapper.getPhysicalChannel(i);
            if ( physChan != -1 )
            {
                // Four physical channels per BF board
                int bf = (physChan-1) / 4;
                // Physical channels are 1-based and four to a board, so 1..4 map to board 0 and
                // 5..8 to board 1. The mapping must only name physical channels up to 4 *
                // _nBFBoards, or this index runs past the array.
                _bfActive[bf] = true;
            }
        }

        // Sensor-specific board channels
        optionalBoardChannel("ADCSkew", "sk", "");
        // SOH voltages
        optionalBoardChannel("SOHVolts1","v","1");
        optionalBoardChannel("SOHVolts2","v","2");
        optionalBoardChannel("SOHVolts3","v","3");
        optionalBoardChannel("SOHVolts4","v","4");
        optionalBoardChannel("SOHVolts5","v","5");
        optionalBoardChannel("SOHVolts6","v","6");
        optionalBoardChannel("SOHVolts7","v","7");
        optionalBoardChannel("SOHVolts8","v","8");
        optionalBoardChannel("SOHVolts9","v","9");
        optionalBoardChannel("SOHVolts10","v","a");
        // Mass position
        optionalBoardChannel("MassPos1","u","1");
        optionalBoardChannel("MassPos2","u","2");
        optionalBoardChannel("MassPos3","u","3");

        // Include the optional channels in the digitizer channel count
        setNDigitizerChannels(getConfig().getInt(
        "NDigitizerChannels", 1) + _nPSDataChannels, false);

        // Add the optional data channels to the channel count
        RuntimeParams.incIntParam("NChannels",_nPSDataChannels);

	// Pretend we dont have any SOH alarms 
        RuntimeParams.setParam(ParamsList.tokenize(
                        "$sta$.LocalAlarmState",
                        "sta",
                        _digitizerId),
        		"false");

        // Get data for adding UTCOffset to parms
        _utcOffset = getConfig().getDouble("UTCOffset",0);
        _tzString = getConfig().getValue("TZString", "");

        // An offset is kept only when both a nonzero offset and a time zone string are given.
        // Otherwise both are cleared together.
        if ( _utcOffset == 0.0 || _tzString.length() == 0 )
        {
            _utcOffset = 0.0;
            _tzString = "";
        }
        // Offset in milliseconds
        _utcOffsetMS = (long )(_utcOffset * 3600.0 * 1000.0);

        // Set parameters that other modules need
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", _digitizerId),
                ""+_utcOffset
        );
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", _digitizerId),
                ""+_utcOffsetMS
        );
        RuntimeParams.getParams().setValue(
                ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", _digitizerId),
                _tzString
        );

        // The ping file is removed only on a normal JVM exit.
        new File(_rhPingFile).deleteOnExit();

        setReadyForShutdown();

        _psWorker.start();

        // The NTR worker runs only for time source 5.
        if ( _timeSource == 5 ) {
            _ntrWorker.start();
        }

        try
        {
            // The workers are already started when this is opened. A failure here keeps only the
            // exception message.
            _ioManifold = new RockIOManifold(_nBFBoards,
                    _nsspIOFilename,
                    _nsspCtlFilename);
            _ioManifold.setXferSize(8192);
            // Low latency mode is on only with exactly one board.
            _ioManifold.setLLMode(_llMode);
        } catch(Exception e) {
            throw new SMARTSException(e.getMessage());
        }
        rereadDynamicParameters();
	purgeModulesICantUse(disableList,"ROCK");
    }
    
    /**
     * Builds the list of modules to disable for this platform. Entries written as "x Name" are
     * always disabled. Other entries are disabled unless "Feature.<name>" is registered. Names
     * listed in disallowed.cfg are taken off that list. Any remaining names are appended to
     * disallowed.cfg, and matching class files are deleted.
     */
    protected void purgeModulesICantUse(String[] disableList, String platform)
    {
        Vector disables = new Vector();
        for ( int i = 0; i < disableList.length; i++ )
        {
            if ( disableList[i].startsWith("x ") )
            {
                StringTokenizer st = new StringTokenizer(disableList[i]);
                if ( st.countTokens() == 2 )
                {
                    // Burn the x
                    st.nextToken();
                    // Save the name
                    disables.add(st.nextToken());
                }
            }
            else
            {
                if ( !SMARTSModuleFactory.stringRegCheck("Feature."+
                disableList[i]) )
                {
                    disables.add(disableList[i]);
                }
            }
        }


        // Parse out the override file disallowed.cfg
        try
        {
            // A missing or unreadable disallowed.cfg is ignored, and the list stays as built.
            BufferedReader reader = new BufferedReader(
            new FileReader("disallowed.cfg"));
            while (true)
            {
                String s = reader.readLine();
                if ( s == null )
                {
                    break;
                }
                // Ignore comments
                if ( s.startsWith("#") || s.startsWith(";") )
                {
                    continue;
                }
                String name = s.trim();
                if (name.length() > 0)
                {
                    for (int i = 0; i < disables.size(); i++)
                    {
                        if (name.equalsIgnoreCase((String)disables.get(i)))
                        {
                            // Only the first case-insensitive match is removed per line.
                            disables.remove(i);
                            break;
                        }
                    }
                }
            }
            reader.close();
        }
        catch (IOException ioe)
        {
        }

        if (disables.size() > 0)
        {
            try
            {
                BufferedWriter writer = new BufferedWriter(
                new FileWriter("disallowed.cfg",true));
                if ( writer != null )
                {
                    writer.newLine();
                    writer.write("# Disabled on the " + platform);
                    writer.newLine();
                }
                // Write out the stripped list
                 for (int i = 0; i < disables.size(); i++)
                {
                    writer.write((String)disables.get(i));
                    writer.newLine();
                }
                writer.close();

            }
            catch (IOException ioe)
            {
                // Ignore
            }
        }

        String className = "." + Misc.FILESEP + "classes" + Misc.FILESEP
        + "kmi" + Misc.FILESEP + "smarts" + Misc.FILESEP + "module";
        
        // If the module class directory is missing or unreadable, nothing is deleted.
        File[] files = new File(className).listFiles();
        if ( files == null )
        {
            return;
        }
        
        // Deletion works from disableList, not from the list above. An entry taken off by
        // disallowed.cfg is still deleted here unless its feature is registered.
        for (int i = 0; i < files.length; i++) {
            String f = files[i].getName();
            for (int j = 0; j < disableList.length; j++)
            {
                // Build the class name to disable for
                String c = disableList[j];
                if ( disableList[j].startsWith("x ") )
                {
                    StringTokenizer st = new StringTokenizer(disableList[j]);
                    if ( st.countTokens() == 2 )
                    {
                        // Burn the x
                        st.nextToken();
                        // Save the name
                        c = st.nextToken();
                    }
                }
                
                // Skip modules whose feature is registered
                if ( SMARTSModuleFactory.stringRegCheck("Feature."+
                disableList[j]) )
                {
                    continue;
                }
                // This matches the class file and its nested classes, for example "Name.class" and
                // "Name$1.class", but not "NameOther.class".
                if ( (f.startsWith(c+".") || f.startsWith(c+"$")) &&
                  f.endsWith(".class")) {
                    if ( files[i].exists() && !files[i].delete())
                    {
                        // Can't delete it: report and shut down
                        UserMsg.error("Invalid class file: " + f);
                        // A file that exists but can't be deleted shuts the system down. The loop
                        // still goes on over the remaining files.
                        SMARTSModuleFactory.shutdown();
                    }
                }
            }
        }
    }

    // Optional channels
    void optionalChannel(String name, String type)
    {
        if ( getConfig().getBoolean(name,false) )
        {
            // The count is increased first, so the first optional channel is numbered _nVChannels
            // + 1.
            _nPSDataChannels++;
            String id = getHardwareConfig().getValue(
            name+".Id", type);
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                      (_nVChannels+_nPSDataChannels) +
                      ".Id", id
                          );
            String location = getHardwareConfig().getValue(
            name+".Loc", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".LocationCode", location
                    );
            String network = getHardwareConfig().getValue(
            name+".NwId", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".NetworkCode", network
                    );
            String station = getHardwareConfig().getValue(
            name+".StnId", "");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".StationCode", station
                    );
            String seg = getHardwareConfig().getValue(
            name+".Seg", "-");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".SegType", seg
                    );
            String calib = getHardwareConfig().getValue(
            name+".Calib", "0.0");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".Calib", calib
                    );
            String calper = getHardwareConfig().getValue(
            name+".Calper", "-1.0");
            RuntimeParams.setParam(
                    getDigitizerId() + ".ch" +
                    (_nVChannels+_nPSDataChannels) +
                    ".Calper", calper
                    );
            // This marks the channel as a state-of-health channel.
            RuntimeParams.setParam(
                        getDigitizerId() + ".ch" +
                        (_nVChannels+_nPSDataChannels) +
                        ".SOH", "true"
                        );
        }
    }

}
