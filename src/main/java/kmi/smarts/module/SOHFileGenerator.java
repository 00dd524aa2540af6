/*
 * Checks state-of-health readings for each configured digitizer against limits and writes a text
 * SOH file that summarises the current faults. Startup reads the limits from the module
 * configuration, counts the digitizers listed in the runtime parameters and starts a worker
 * thread. The thread re-reads dynamic settings when the configuration changes and tests
 * temperature, humidity, battery, voltage, data flow, clock quality, drift and disk usage, logging
 * each fault through a per-category throttle. A file is written when the combined fault bitmask
 * changes (if SendOnSOH is set) or when a scheduled send time passes, with template lines expanded
 * by caret-delimited token lookup. After each write it broadcasts NewFile and Notify messages and,
 * if FilesToKeep is set, deletes the oldest files in the SOH directory.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * SMARTS module that checks state of health values and writes SOH files.
 */
public class SOHFileGenerator extends SMARTSModule
{
	/**
	 * Filled from getName() in onCreate and used as the prefix of every log line the worker
	 * writes.
	 */
	protected String _moduleName = null;
	/**
	 * Kept with a trailing separator by onInit, because file names are appended to it directly.
	 */
	private String _sohDir = "";
	private String _extension = "txt";
    /**
     * Read as minutes and converted to milliseconds in rereadDynamicParameters; zero means no
     * periodic sends, and it is forced to zero when MessageTimes holds a valid entry.
     */
    private long _frequency = 0;
    /**
     * When nonzero, file names get a timestamp prefix so each write creates a new file, and older
     * files are purged down to this count.
     */
    private int _filesToKeep = 0;
    /**
     * When true, any change in the fault bitmask causes a file to be written.
     */
    private boolean _sendOnSOH = true;
    private String _messageTemplate = null;
    /**
     * Absolute epoch milliseconds of the next scheduled write; zero means no schedule is active.
     */
    private long _timeToSend = 0;
    /**
     * Set to the scheduled slot when a scheduled write fires, so the file is stamped with the slot
     * time rather than the moment it ran; zero means use the current time.
     */
    private long _specificTimestamp = 0;
    /**
     * Offsets in milliseconds from the start of the UTC day, sorted ascending; entries of -1 are
     * inactive.
     */
    private int[] _messageTimes = null;
    /**
     * When this or the next flag is set, the ".dig1" Republish suffix is not added to parameter
     * names.
     */
    private boolean _iAmARockOrTSA = false;
    private boolean _iAmAQ330 = false;
    private int _digCount = 0;

	/**
	 * Utility method that prepares this module for use.
	 */
	protected void onCreate() throws SMARTSException
	{
        // Configured in seconds and stored in milliseconds, so the default of 120 becomes 120000.
        _sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
        _sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
        // A value of -1 keeps the built-in drift maximum that the worker picks from the timing
        // type.
        _sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
        _sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
        _sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
        _sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);

		// Ready for shutdown
		setReadyForShutdown();

		// Remember module name
		_moduleName = getName();
	}

	/**
	 * Utility method that is called before the module starts running.
	 */
	protected void onInit()
	{
        // Count the configured digitizers
        _digCount = 0;
        // Counts consecutive dig1.Name, dig2.Name and so on, stopping at the first missing name,
        // so any digitizer after a gap in the numbering is not checked.
        while( RuntimeParams.getParams().getValue(
                "dig" + (_digCount + 1) + ".Name") != null )
            _digCount++;

        _iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
        _iAmAQ330 = SMARTSUtil.iAmAQ330();

		// Verify directories
		_sohDir = FileUtil.fixPath(getConfig().getValue("SOHDir",
            Misc.FILESEP + "data" + Misc.FILESEP + "soh" + Misc.FILESEP));
		_sohDir = FileUtil.fixPath(_sohDir);
		// The separator is needed because file names are concatenated straight onto this path.
		if ( ! _sohDir.endsWith(Misc.FILESEP) )
			_sohDir += Misc.FILESEP;

		// Read configuration parameters
        rereadDynamicParameters();

        // Started after rereadDynamicParameters so the schedule fields are set before the worker's
        // first pass.
        SOHWorker worker = new SOHWorker();
        worker.start();
	}

    /**
     * Reloads the extension, scan frequency, file count, send flag, template path and schedule; it
     * runs from onInit and from the worker whenever the configuration changes. MessageTimes, a
     * whitespace-separated list of HH:MM entries, takes precedence over ScanFrequency. Each call
     * resets _timeToSend, so the schedule restarts from the current time after a configuration
     * change.
     */
    protected void rereadDynamicParameters()
    {
        // Read configuration parameters
        _extension = getConfig().getValue("FileExtension", "txt");
        _frequency = getConfig().getLong("ScanFrequency", 0);
        _filesToKeep = getConfig().getInt("FilesToKeep", 0);
        _sendOnSOH = getConfig().getBoolean("SendOnSOH", true);
        _messageTemplate = getConfig().getValue("Message");
        _timeToSend = 0;
        int mt = 0;
        int nMsgTimes = 0;

        // For example "08:00 20:30" yields two tokens, each parsed into an offset below.
        String sTimes = getConfig().getValue("MessageTimes", "");

        _messageTimes = null;
        StringTokenizer sTok = new StringTokenizer(sTimes);
        int nTokens = sTok.countTokens();
        _messageTimes = new int[nTokens];
        for( mt = 0; mt < nTokens; mt++ )
        {
            // Starts inactive, so a token that fails to parse stays at -1 and is ignored by the
            // scheduler.
            _messageTimes[mt] = -1;
            int mtHours = 0;
            int mtMinutes = 0;
            // Returning the colons as tokens lets a leading colon be detected, so ":30" parses
            // with hours left at 0.
            StringTokenizer tTok = new StringTokenizer(sTok.nextToken(), ":",
                                     true);
            // Used only as a block that can be left with break; it runs at most once per token.
            while( true )
            {
                if( tTok.countTokens() <= 0 )
                    break;

                String hours = tTok.nextToken();
                // A token starting with a colon skips the hours, keeping mtHours at 0.
                if( !hours.equals(":") )
                {
                    mtHours = Misc.atoi(hours);
                    // Eat colon
                    if( tTok.countTokens() > 0 )
                        tTok.nextToken();
                }
                // An hour outside 0 to 23 leaves this entry at -1.
                if( mtHours < 0 || mtHours >= 24 )
                    break;
                // Minutes are optional, so "7" is read as 07:00.
                if( tTok.countTokens() > 0 )
                {
                    mtMinutes = Misc.atoi(tTok.nextToken());
                    if( mtMinutes < 0 || mtMinutes >= 60 )
                        break;
                }
                // For example 08:30 gives (8 * 60 + 30) * 60000 = 30600000 ms after midnight.
                _messageTimes[mt] = (mtHours * 60 + mtMinutes) * 60000;
                nMsgTimes++;
                break;
            }
        }

        if( nMsgTimes > 0 )
        {
            // Sort them
            boolean changed = true;
            // Bubble sort in place; inactive -1 entries move to the front. When two equal active
            // times meet, the second is set to -1, the count drops by one and the pass restarts,
            // so the new -1 is sorted forward as well.
            while( changed )
            {
                changed = false;
                for( mt = 0; mt < nTokens - 1; mt++ )
                {
                    if( _messageTimes[mt] > _messageTimes[mt + 1] )
                    {
                        int mts0 = _messageTimes[mt];
                        _messageTimes[mt] = _messageTimes[mt + 1];
                        _messageTimes[mt + 1] = mts0;
                        changed = true;
                    }
                    else if( _messageTimes[mt] == _messageTimes[mt + 1]
                        && _messageTimes[mt] >= 0 )
                    {
                        // Inactivate duplicates
                        _messageTimes[mt + 1] = -1;
                        nMsgTimes--;
                        changed = true;
                        break;
                    }
                }
            }
            // With at least one active time, periodic sending is turned off and the start point is
            // one second in the past, so setNextMessageTime picks the first slot after it, which
            // can be the current minute.
            if( nMsgTimes > 0 )
            {
                _frequency = 0;
                _timeToSend = System.currentTimeMillis() - 1000;
                setNextMessageTime();
            }
            else
                _messageTimes = null;
        }

        // Converts minutes to milliseconds, for example 15 becomes 900000; the first scheduled
        // write is due as soon as the clock passes this starting value.
        if( _frequency != 0 )
        {
            _frequency *= 60000;
            _timeToSend = System.currentTimeMillis();
        }
    }

	/**
	 * This method cannot be overridden for this module.  An arriving message is unexpected.
	 */
	protected final void onArrival(String fromModuleGroup, SMARTSData data)
	{
		// This is an error.  This should never happen.
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}

	/**
	 * Utility method to get the module name.
	 */
	protected String getModuleName()
	{
		return _moduleName;
	}

	/**
	 * Utility method to get the module category.
	 */
	public String getCategory()
	{
		// Category reported for this module.
		return "Statistics";
	}

    /**
     * Advances _timeToSend to the next send. With a frequency it adds one interval to the previous
     * target rather than to the current time. With message times it searches the UTC day
     * containing _timeToSend for the nearest active slot strictly after it, moving a day ahead
     * each time no such slot exists. Example: slots 08:00 and 20:00 with _timeToSend at 21:00 find
     * nothing later that day, so the next day is searched and 08:00 there is chosen.
     */
    void setNextMessageTime()
    {
        if (_frequency != 0)
            _timeToSend += _frequency;
        else if (_messageTimes != null)
        {
            // Epoch milliseconds divided and multiplied by 86400000 gives midnight UTC of the same
            // day.
            long nodModel = (_timeToSend / 86400000) * 86400000;
            long ttssModel, delta;
            int imt;
            do
            {
                imt = -1;
                long nearest = Long.MAX_VALUE;
                for (int mt = 0; mt < _messageTimes.length; mt++)
                    if (_messageTimes[mt] >= 0)
                    {
                        ttssModel = nodModel + _messageTimes[mt];
                        if (ttssModel > _timeToSend &&
                                (delta = ttssModel - _timeToSend) < nearest)
                        {
                            nearest = delta;
                            imt = mt;
                        }
                    }
                if (imt >= 0)
                    _timeToSend = nodModel + _messageTimes[imt];
                else
                    nodModel += 86400000;
            } while (imt < 0);
        }
    }

    // Worker thread that runs the SOH checks and writes the SOH files
    private class SOHWorker extends Thread
    {
        /**
         * Main loop of the module: until quit or shutdown it checks every digitizer, builds a
         * fault bitmask, decides whether to write, writes and announces the file, purges old files
         * and sleeps two seconds.
         */
        public void run()
        {
            // Starts at -1, which no bitmask can equal, so the first completed check always counts
            // as a state change.
            int prevSOHState = -1;

            // DataFlow
            int dataFlowCount = 0;
            // The last seen value of the published-groups counter and the time it last changed,
            // used to detect a stall.
            double prevDataFlowCount = 0;
            long prevDataFlowTime = -1;

            // Housekeeping
            String msgString = null;
            // Both arrays are indexed by category. A msgTimes entry of -1 means no outstanding
            // fault; any other value is the time before which repeats are not logged again.
            msgTimes = new long[SOH_OK + 1];
            msgText = new String[SOH_OK + 1];
            for( int st = SOH_TEMPERATURE; st <= SOH_OK; st++ )
            {
                msgTimes[st] = -1;
                msgText[st] = null;
            }

            // Make sure directory exists
            File ff = new File(_sohDir);
            if( !ff.isDirectory() )
                ff.mkdirs();

            // The first checks wait three minutes after startup; until then each pass only
            // re-reads configuration and sleeps two seconds.
            long nextSOHCheck = System.currentTimeMillis() + 3 * 60000;
            while( !isQuit() && !isShutdownPending() )
            {
                // Bit n is set when category n has a fault on any digitizer; the mask is rebuilt
                // from zero on every pass.
                int sohState = 0;
                Parameters params = RuntimeParams.getParams();
                if( isConfigChanged() )
                    rereadDynamicParameters();

                // Wait 3 minutes after startup before the first checks
                if( System.currentTimeMillis() < nextSOHCheck )
                {
                    Misc.sleep(2000);
                    continue;
                }

                for( int digiNo = 0; digiNo < _digCount; digiNo++ )
                {
                    String parName = "dig" + (digiNo + 1);
                    String stationName = RuntimeParams.getParams().getValue(
                            parName + ".Name");
                    // Parameter names get the ".dig1" suffix only when Republish is set and
                    // neither device flag is set.
                    if( !_iAmARockOrTSA && !_iAmAQ330
                        && RuntimeParams.getParams().getBoolean(
                            "Republish", false) )
                        parName += ".dig1";

                    String stationTag = "";
                    // The station name is added to messages only when there is more than one
                    // digitizer.
                    if( _digCount > 1 )
                        stationTag = " on " + stationName;

                    // Check temperature
                    String temp = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalTemperature", "sta", parName));
                    // The $sta$ marker is replaced by parName, for example dig1.LocalTemperature;
                    // a missing reading skips this check. Values below -20 or above 65 degrees are
                    // faults.
                    if( temp != null )
                    {
                        double dTemp = Misc.atod(temp);
                        if( dTemp < -20.0 || dTemp > 65.0 )
                        {
                            sohMessage(SOH_TEMPERATURE, "Temperature fault:"
                                + stationTag + " (" + dTemp + "C)");
                            // A healthy reading clears the category only if no earlier digitizer
                            // set its bit on this pass, so one healthy unit does not hide another
                            // unit's fault.
                            sohState |= 1 << SOH_TEMPERATURE;
                        }
                        else if( (sohState & (1 << SOH_TEMPERATURE)) == 0 )
                            msgTimes[SOH_TEMPERATURE] = -1;
                    }

                    // Check humidity
                    String hum = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalHumidity", "sta", parName));
                    if( hum != null )
                    {
                        double dHum = Misc.atod(hum);
                        // Humidity at or above 60 percent counts as a fault.
                        if( dHum >= 60.0 )
                        {
                            sohMessage(SOH_HUMIDITY, "Humidity fault:"
                                + stationTag + " (" + dHum + "%)");
                            sohState |= 1 << SOH_HUMIDITY;
                        }
                        else if( (sohState & (1 << SOH_HUMIDITY)) == 0 )
                            msgTimes[SOH_HUMIDITY] = -1;
                    }

                    // Check battery
                    String bat = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalBattery", "sta", parName));
                    if( bat != null )
                    {
                        double dBat = Misc.atod(bat);
                        // Outside an Altus, a battery below the configured limit is a fault.
                        if( !SMARTSUtil.iAmAnAltus() )
                        {
                            if( dBat < _sohLimitBattery )
                            {
                                sohMessage(SOH_BATTERY, "Battery fault:"
                                    + stationTag + " (" + dBat + "V)");
                                sohState |= 1 << SOH_BATTERY;
                            }
                            else if( (sohState & (1 << SOH_BATTERY)) == 0 )
                                msgTimes[SOH_BATTERY] = -1;
                        }
                        else
                        // On an Altus any positive battery value is a fault
                        if( dBat > 0.0 )
                        {
                            sohMessage(SOH_BATTERY, "Battery fault:"
                                + stationTag + " (" + dBat + "V)");
                            sohState |= 1 << SOH_BATTERY;
                        }
                        else if( (sohState & (1 << SOH_BATTERY)) == 0 )
                            msgTimes[SOH_BATTERY] = -1;
                    }

                    // Check power supply
                    String pwr = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalVoltage", "sta", parName));
                    if( pwr != null )
                    {
                        double dPwr = Misc.atod(pwr);
                        // A supply voltage below the configured limit is a fault.
                        if( dPwr < _sohLimitVoltage )
                        {
                            sohMessage(SOH_VOLTAGE, "Voltage fault:"
                                + stationTag + " (" + dPwr + "V)");
                            sohState |= 1 << SOH_VOLTAGE;
                        }
                        else if( (sohState & (1 << SOH_VOLTAGE)) == 0 )
                            msgTimes[SOH_VOLTAGE] = -1;
                    }

                    // Check data flow
                    double dfChange = params.getDouble(
                        "DataIntegrator.NGroupsPublished", 0);
                    // An unchanged counter raises the stall count and keeps the time of the last
                    // change; any change, or a limit of zero or less, resets both. The counter is
                    // read once per digitizer, so with several digitizers the count rises more
                    // than once per pass.
                    if( _sohLimitDataFlow > 0 && dfChange == prevDataFlowCount )
                        dataFlowCount++;
                    else
                    {
                        dataFlowCount = 0;
                        prevDataFlowCount = dfChange;
                        prevDataFlowTime = System.currentTimeMillis();
                    }
                    // Example: with the default 120000 ms limit and a counter that stopped
                    // changing at 10:00:00, the fault is raised on the first pass after 10:02:00.
                    if( dataFlowCount > 0
                        && System.currentTimeMillis() > prevDataFlowTime
                            + _sohLimitDataFlow )
                    {
                        sohMessage(SOH_DATAFLOW, "Data flow fault");
                        sohState |= 1 << SOH_DATAFLOW;
                    }
                    else
                        msgTimes[SOH_DATAFLOW] = -1;

                    // Check clock quality
                    String timeq = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalClockQuality", "sta", parName));
                    if( timeq != null )
                    {
                        double dTimeq = Misc.atod(timeq);
                        // A clock quality below the configured percentage is a fault.
                        if( dTimeq < _sohLimitTimeQuality )
                        {
                            sohMessage(SOH_CLKQUAL, "Clock quality fault:"
                                + stationTag + " (" + dTimeq + "%)");
                            sohState |= 1 << SOH_CLKQUAL;
                        }
                        else if( (sohState & (1 << SOH_CLKQUAL)) == 0 )
                            msgTimes[SOH_CLKQUAL] = -1;
                    }

                    // Check clock drift
                    String drift = params.getValue(ParamsList.tokenize(
                            "$sta$.LocalTcxoDrift", "sta", parName));
                    if( drift != null )
                    {
                        double dDrift = Misc.atod(drift);

                        // By default the raw value is divided by 1000 and shown in us with a
                        // maximum of 5; for NTP timing it is divided by 1000000 and shown in ms
                        // with a maximum of 10. Example: a raw 7500 without NTP gives 7.5 us,
                        // above 5, so it is a fault.
                        double driftDivisor = 1000.0;
                        double driftMax = 5.0;
                        String driftUnits = "us";

                        String timingType = params.getValue(ParamsList
                                .tokenize("$sta$.LocalTimingType", "sta",
                                        parName));
                        if( timingType != null
                            && timingType.equalsIgnoreCase("NTP") )
                        {
                            driftDivisor = 1000000.0;
                            driftMax = 10.0;
                            driftUnits = "ms";
                        }

                        // A positive configured limit replaces the maximum in whichever unit was
                        // chosen.
                        if( _sohLimitDrift > 0 )
                            driftMax = _sohLimitDrift;

                        dDrift = dDrift / driftDivisor;

                        if( Math.abs(dDrift) > driftMax )
                        {
                            sohMessage(SOH_DRIFT, "Clock drift fault:"
                                + stationTag + " (" + dDrift + driftUnits
                                + ")");
                            sohState |= 1 << SOH_DRIFT;
                        }
                        else if( (sohState & (1 << SOH_DRIFT)) == 0 )
                            msgTimes[SOH_DRIFT] = -1;
                    }

                    // Check storage
                    String dataDir = FileUtil.fixPath(params.getValue(
                            "DataDir", ""));
                    if( !dataDir.endsWith(File.separator) )
                        dataDir = dataDir + File.separator;
                    // The percentage is computed in long arithmetic, so it is truncated to a whole
                    // number before being stored. Example: 1000000 KB total and 45000 available
                    // gives 955000 * 100 / 1000000 = 95, which meets the default limit of 95. A
                    // total of zero leaves usage at 0 and raises no fault.
                    long diskKBytes = JSupport.getDiskKBTotal(dataDir);
                    double usage = 0;
                    if( diskKBytes != 0 )
                        usage = ((diskKBytes - JSupport
                                .getDiskKBAvailable(dataDir)) * 100)
                            / diskKBytes;

                    if( usage >= _sohLimitStorage )
                    {

                        sohMessage(SOH_STORAGE, "Storage filled fault:"
                            + stationTag + " (" + usage + "%)");
                        sohState |= 1 << SOH_STORAGE;
                    }
                    else
                        msgTimes[SOH_STORAGE] = -1;
                }

                // Update SOH File and message if necessary
                boolean updateSOH = false;
                // Cleared on each pass so an unscheduled write is stamped with the current time.
                _specificTimestamp = 0;
                // When every fault has cleared, the OK message is logged once through sohMessage.
                if( prevSOHState != sohState )
                {
                    if( sohState == 0 )
                        sohMessage(SOH_OK, "OK");
                    if( _sendOnSOH )
                        updateSOH = true;
                    prevSOHState = sohState;
                }
                // A scheduled write is due; the schedule moves ahead by one step per pass, so
                // several missed intervals produce writes on the passes that follow.
                if( _timeToSend != 0 && System.currentTimeMillis() > _timeToSend )
                {
                    updateSOH = true;
                    _specificTimestamp = _timeToSend;
                    setNextMessageTime();
                }

                // SOH File changed
                if( updateSOH )
                {
                    // Uses UTC, so both the file name prefix and the header timestamp are in UTC.
                    Calendar now = Calendar
                            .getInstance(TimeZone.getTimeZone("GMT"));
                    if( _specificTimestamp != 0 )
                        now.setTime(new Date(_specificTimestamp));
                    else
                        now.setTime(new Date(System.currentTimeMillis()));

                    String netName = params.getValue("NetworkId", "KX");
                    String staName = params.getValue("SMARTSId", "KMI");
                    int serNo = params.getInt("SerialNumber", 0);
                    String sns = "";
                    String fileName = null;
                    // The serial suffix is added only when it is nonzero; with the defaults and
                    // serial 123 the name is SOH_KX_KMI_123.txt.
                    if( serNo != 0 )
                        sns = "_" + serNo;
                    fileName = "SOH_" + netName + "_" + staName + sns + "."
                            + _extension;

                    // The prefix is year, month, day, hour, minute and second run together, giving
                    // a new file per write; without it the same file is overwritten each time.
                    if( _filesToKeep != 0 )
                    {
                        String fileNamePfx = "";
                        fileNamePfx += Misc.itoa(now.get(Calendar.YEAR), 4);
                        fileNamePfx += Misc.itoa(now.get(Calendar.MONTH) + 1,
                                2);
                        fileNamePfx += Misc
                                .itoa(now.get(Calendar.DAY_OF_MONTH), 2);
                        fileNamePfx += Misc.itoa(now.get(Calendar.HOUR_OF_DAY),
                                2);
                        fileNamePfx += Misc.itoa(now.get(Calendar.MINUTE), 2);
                        fileNamePfx += Misc.itoa(now.get(Calendar.SECOND), 2);
                        fileName = fileNamePfx + "_SOH_" + netName + "_"
                            + staName + sns + "." + _extension;
                    }
                    BufferedWriter bw = null;
                    try
                    {
                        int idx;
                        String line;
                        // FileWriter replaces any existing file with the same name.
                        bw = new BufferedWriter(new FileWriter(
                                _sohDir + fileName));
                        // Write SOH file
                        bw.write("" + Misc.itoa(now.get(Calendar.YEAR), 4)
                                + Misc.itoa(now.get(Calendar.MONTH) + 1, 2)
                                + Misc.itoa(now.get(Calendar.DAY_OF_MONTH), 2)
                                + " " + Misc.itoa(now.get(Calendar.HOUR_OF_DAY), 2)
                                + Misc.itoa(now.get(Calendar.MINUTE), 2)
                                + Misc.itoa(now.get(Calendar.SECOND), 2));
                        // Lines are ended with CR LF throughout the file.
                        bw.write("\r\n");

                        // Joins with commas the latest text of each category whose fault is still
                        // outstanding; with none, the file and runtime parameters report OK.
                        msgString = "";
                        for( int ii = SOH_TEMPERATURE; ii < SOH_OK; ii++ )
                        {
                            if( msgTimes[ii] != -1 )
                            {
                                if( msgString.length() != 0 )
                                    msgString += ",";
                                msgString += msgText[ii];
                            }
                        }
                        // SOHTime and SOHState are published to the runtime parameters so other
                        // code can read the latest result.
                        params.setValue("SOHTime", "" + System.currentTimeMillis());
                        if( msgString.length() == 0 )
                        {
                            bw.write("SOH: OK");
                            params.setValue("SOHState", "OK");
                        }
                        else
                        {
                            bw.write("SOH: " + msgString);
                            params.setValue("SOHState", msgString);
                        }
                        bw.write("\r\n");
                        // Append templated file lines to SOH file
                        bw.write("\r\n");

                        BufferedReader tl = null;
                        // Template lines are added only when a path is configured and the file
                        // exists.
                        if( _messageTemplate != null
                            && _messageTemplate.length() > 0
                            && new File(_messageTemplate).exists() )
                            try
                            {
                                tl = new BufferedReader(
                                        new FileReader(_messageTemplate));
                                while( true )
                                {
                                    line = tl.readLine();
                                    if( line == null )
                                        break;
                                    String subst = "";
                                    StringBuffer sb = new StringBuffer(line + 100);

                                    while( true )
                                    {
                                        // Each ^token^ pair is replaced by tokenLookup and the
                                        // rewritten line is scanned again, so a resolved value
                                        // that contains carets is expanded in turn. Example: "Net
                                        // ^NetworkId^" becomes "Net KX" when NetworkId is KX.
                                        if( (idx = line.indexOf("^")) < 0 )
                                            break; // not special
                                        int idx2 = line.indexOf("^", (idx + 1));
                                        // idx2 is -1 when the caret has no partner, so a lone
                                        // caret leaves the line unchanged.
                                        if( idx2 <= 0 )
                                            break; // not special

                                        subst = line.substring(idx + 1, idx2);
                                        sb.setLength(0);

                                        if( idx > 0 ) // first part of match
                                            sb.append(line.substring(0, idx));
                                        sb.append(tokenLookup(subst, params));
                                        if( (idx2 + 1) < line.length() )
                                            // final part
                                            sb.append(line.substring(idx2 + 1));
                                        line = sb.toString();
                                    }
                                    // Line is done
                                    bw.write(line);
                                    bw.write("\r\n");
                                }
                                tl.close();
                            }
                            catch( IOException ex )
                            {
                                // A template read error is logged and the SOH file is still closed
                                // and announced.
                                UserMsg.error(_moduleName + ": Template " + ex.toString());
                                if( tl != null )
                                    try { tl.close(); } catch( IOException ex2 ) {}
                            }
                        // Closed before the broadcasts so receivers see the complete file.
                        bw.close();
                        // End templated file lines
                        Parameters smartsMsg = new Parameters();
                        // Announces the new file with its full path and the "soh" type.
                        smartsMsg.setValue("Argc", "3");
                        smartsMsg.setValue("Argv0", "NewFile");
                        smartsMsg.setValue("Argv1", _sohDir + fileName);
                        smartsMsg.setValue("Argv2", "soh");
                        SMARTSModule.broadcast(smartsMsg);

                        // Notify that the SOH file was updated
                        smartsMsg = new Parameters();
                        smartsMsg.setValue("Argc", "2");
                        smartsMsg.setValue("Argv0", "Notify");
                        smartsMsg.setValue("Argv1", "SOHFile");
                        SMARTSModule.broadcast(smartsMsg);
                    }
                    catch( IOException ex )
                    {
                        // On a write error the broadcasts are skipped, but purging below still
                        // runs.
                        UserMsg.error(_moduleName + ": SOH error " + ex.toString());
                        if( bw != null )
                            try { bw.close(); } catch( IOException ex2 ) {}
                    }
                    // Purge if necessary
                    if( _filesToKeep != 0 )
                    {
                        // Deletes the regular file with the oldest modification time, one per
                        // round, until the count reaches FilesToKeep. Entries that are not files
                        // are dropped from the count. Every file in the directory counts, not only
                        // SOH files.
                        File[] files = new File(_sohDir).listFiles();
                        for( int fcount = files.length; fcount > _filesToKeep; fcount-- )
                        {
                            long lowestDate = Long.MAX_VALUE;
                            int delIdx = -1;
                            for( int idx = 0; idx < files.length; idx++ )
                                if( files[idx] != null )
                                    if( files[idx].isFile() )
                                    {
                                        if( files[idx].lastModified() < lowestDate )
                                        {
                                            lowestDate = files[idx].lastModified();
                                            delIdx = idx;
                                        }
                                    }
                                    else
                                    {
                                        files[idx] = null;
                                        fcount--;
                                    }
                            // Stops when no candidate file remains.
                            if( delIdx < 0 ) // no more files to delete?
                                break;
                            files[delIdx].delete();
                            files[delIdx] = null;
                        }
                    }
                }
                // Wait a little more
                Misc.sleep(2000);
            } // End While
        }

        /**
         * Resolves a template token by trying, in order, the runtime parameters, the passed
         * parameters, config/persistent.cfg (read again on each call, errors ignored) and the
         * module configuration, where "N/A" is the fallback. An empty result counts as not found
         * and moves on to the next source. An unresolved SerialNumber becomes "0000".
         */
        private String tokenLookup(String tok, Parameters params)
        {
            String resolved = "";
            // Try to resolve via SMARTS runtime parameters
            resolved = RuntimeParams.getParams().getValue(tok, "");

            if( resolved.length() == 0 )
                // Try to resolve via incoming parameters
                resolved = params.getValue(tok, "");

            if( resolved.length() == 0 )
            {
                // Try to resolve via persistent.cfg
                String cfgDir = "." + Misc.FILESEP + "config" + Misc.FILESEP;
                try
                {
                    ConfigFile cf = new ConfigFile(cfgDir + "persistent.cfg");
                    cf.read();
                    resolved = cf.getValue(tok, "");
                }
                catch( Exception ex )
                {
                    // Ignore if not there
                }
            }

            if( resolved.length() == 0 )
                // Try to resolve via module properties
                resolved = getConfig().getValue(tok, "N/A");

            if( tok.equals("SerialNumber") && resolved.equals("N/A") )
                resolved = "0000";

            return resolved;
        }

        /**
         * The category indexes also serve as bit positions in sohState and as indexes into
         * msgTimes and msgText; SOH_OK is last, so the arrays are sized SOH_OK + 1.
         */
        final int SOH_TEMPERATURE = 0;
        final int SOH_HUMIDITY = 1;
        final int SOH_BATTERY = 2;
        final int SOH_VOLTAGE = 3;
        final int SOH_DATAFLOW = 4;
        final int SOH_CLKQUAL = 5;
        final int SOH_DRIFT = 6;
        final int SOH_STORAGE = 7;
        final int SOH_OK = 8;

        long[] msgTimes = null;
        String[] msgText = null;

        /**
         * Throttles logging per category. A fault is logged at most once per 15 minutes, its text
         * is stored for the file, and the OK marker is reset so the next recovery is logged.
         * Within the window only the text is updated. OK is logged only when its marker is not at
         * the maximum; it then clears all outstanding faults and sets the marker so it is not
         * repeated. Example: a fault at t is logged, at t+5 minutes only the text changes, and at
         * t+16 minutes it is logged again.
         */
        void sohMessage(int which, String msg)
        {
            long now = System.currentTimeMillis();
            if( now > msgTimes[which] )
            {
                UserMsg.error(_moduleName + ": SOH Check " + msg);
                if( which == SOH_OK )
                {
                    for( int st = SOH_TEMPERATURE; st < SOH_OK; st++ )
                        msgTimes[st] = -1; // clear outstanding messages
                    msgTimes[SOH_OK] = Long.MAX_VALUE; // make sure only once
                }
                else
                {
                    msgTimes[SOH_OK] = -1;
                    msgTimes[which] = now + 15 * 60000; // wait 15 minutes
                    msgText[which] = msg;
                }
            }
            else if( which != SOH_OK )
                msgText[which] = msg;
        }
    }

    /**
     * Built-in defaults, overwritten by onCreate from the configuration; the data flow limit is in
     * milliseconds.
     */
    int _sohLimitDataFlow = 120000;
    int _sohLimitTimeQuality = 75;
    int _sohLimitDrift = -1;
    int _sohLimitStorage = 95;
    double _sohLimitVoltage = 12.0;
    double _sohLimitBattery = 12.0;
}
