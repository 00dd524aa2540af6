/*
 * Collects seismic data records per channel into temporary object files while a session is open,
 * then turns them into a text summary when the session closes. onArrival opens a session on the
 * first record, stores trigger info, and appends every other record to its channel's temp file. An
 * EOF marker makes close run finishProcessing on a separate thread. finishProcessing sorts the
 * channels, reads each file back into a scaled DataSet, writes a min/max line per channel and a
 * JMA intensity block per configured three-channel group, then renames and broadcasts the file.
 * The session state in _sessionData is shared between arrivals and closing under the module's own
 * monitor.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.seismic.JMACalcs;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * JMA summary module
 */
public class JMASummary extends SMARTSModule {

    /**
     * Number of channel slots; it sizes every per-channel array here and in SessionData, so all
     * those arrays share one index space.
     */
    protected int _nChannels = 0;
    protected boolean _opened = false;
    protected String _outputDir = "", _dirLayout = "FLAT", _extension = "txt";
    protected String _smartsID = "KMI", _networkID = "KMI";
    /**
     * Result of SMARTSUtil.GetChanList for the configured channel list; zero makes onArrival claim
     * free slots for any digitizer/channel it sees, while any other value restricts arrivals to
     * the preset slots.
     */
    protected int _selectChannels = 0;
    /**
     * Parallel arrays indexed by slot: a slot whose channel number is 0 counts as free in
     * onArrival's lookup.
     */
    protected String _digitizerNames[];
    protected int _channelNumbers[];
    /**
     * Built afresh by finishProcessing from each channel's first record; extendedProcessing
     * matches JMA group names against these values.
     */
    protected String _channelID[];
    protected int _sps[];
    protected boolean _julianDay = false;
    /**
     * Cleared after the first finishProcessing, so the slot order is sorted only once per
     * instance.
     */
    protected boolean _sortRequired = true;
    /**
     * Largest absolute peak over the non-SOH channels of the last summary; reset before the
     * channel lines are written and published afterwards as <name>.PGA.
     */
    protected double _pga = 0.0;

    protected SessionData _sessionData = null;
    /**
     * Wall-clock time of the last pause taken by conditionalSleep.
     */
    protected long _lastSleepTime = 0L;

    static final int UNITS_BITS = 0;
    static final int UNITS_VOLTS = 1;
    static final int UNITS_G = 2;
    static final int UNITS_CM = 3;
    static final int UNITS_GAL = 4;
    /**
     * Selects the scaling branch in finishProcessing; _unitPrecision is the number of decimals
     * used for min, max and PGA values.
     */
    protected int _unitType = UNITS_G;
    protected int _unitPrecision = 6;
    protected static final int RECENT_FT_OR_SRT = 10000;  // ms window around a recent SNSCAL

    // JMA configuration
    static final int JMA_GROUPS = 9;
    /**
     * Number of non-null entries in _jmaGroups; when it is zero, _jmaGroups itself is set to null.
     */
    int _jmaGroupCount = 0;
    /**
     * One entry per ChannelGroupN setting, each either null or exactly three channel IDs.
     */
    String[][] _jmaGroups;
    /**
     * Passed unchanged to JMACalcs; it can be overridden by the Constant setting.
     */
    double _jmaConstant = 0.94;

    protected void onCreate() throws SMARTSException { }

    /**
     * Reads the static settings, allocates the channel tables and removes temp files left over
     * from an earlier run. It must run before any arrival, because onArrival and SessionData.init
     * rely on _nChannels and the name/number arrays.
     */
    protected void onInit() {
        // Get configuration params
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _extension = getConfig().getValue("FileExtension", "txt");
        _julianDay = getConfig().getBoolean("Julian", false);

        Parameters params = RuntimeParams.getParams();

        // From config file or, failing that, from the runtime params
        _smartsID = getConfig().getValue("SMARTSId", "");
        // The ID comes from the module config first, then from the runtime params, and otherwise
        // falls back to "KMI". An empty string counts as unset at each step.
        if (_smartsID.length() == 0) {
            _smartsID = params.getValue("SMARTSId", "");
            if (_smartsID.length() == 0) {
                _smartsID = "KMI";
            }
        }
        // From config file or, failing that, from the runtime params
        _networkID = getConfig().getValue("NetworkId", "");
        if (_networkID.length() == 0) {
            _networkID = params.getValue("NetworkId", "");
            if (_networkID.length() == 0) {
                _networkID = "KMI";
            }
        }

        // PGA units
        String str = getConfig().getValue("PGAUnits", "g");
        // Each test is independent, so an unrecognised PGAUnits value leaves the defaults of g
        // with 6 decimals in place.
        if (str.equalsIgnoreCase("g")) {
            _unitType = UNITS_G;
            _unitPrecision = 6;
        }
        if (str.equalsIgnoreCase("cm")) {
            _unitType = UNITS_CM;
            _unitPrecision = 3;
        }
        if (str.equalsIgnoreCase("gal")) {
            _unitType = UNITS_GAL;
            _unitPrecision = 3;
        }
        if (str.equalsIgnoreCase("Volts")) {
            _unitType = UNITS_VOLTS;
            _unitPrecision = 6;
        }

        // Allocate the array of channels and process the configured channel list.
        _nChannels = getLiveChannels();
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        // The channel list defaults to "*". GetChanList fills the name/number arrays and returns
        // the selection count.
        _selectChannels = SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), _digitizerNames, _channelNumbers);
        _opened = false;

        // Get rid of old data files from last session
        File oldFileObj;
        File fileList[] = (new File(FileUtil.getKMITempDir())).listFiles();
        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i].getAbsolutePath();
            // Matches any file in the temp directory whose lower-cased absolute path contains
            // ".jsumtmp". SessionData.init gives every per-channel temp file this suffix.
            if (fileName.toLowerCase().indexOf(".jsumtmp") > 0) {
                oldFileObj = new File(fileName);
                oldFileObj.delete();
            }
        }

        setReadyForShutdown();  // it's safe to exit now

        // Values are always reported in gal
        _unitType = UNITS_GAL;
        _unitPrecision = 3;

        rereadDynamicParameters();
    }

    /**
     * Starts a new session. Any open session is first finished through close, so its summary is
     * written before new SessionData replaces it. Returns false without opening when shutdown is
     * pending, which makes onArrival drop the record.
     */
    protected boolean open() {
        boolean status = false;
        close();

        if (isShutdownPending()) {
            return status;  // do not open - do not continue processing
        }
        // The dynamic settings (output layout and JMA groups) are reloaded only at session start,
        // so a change takes effect from the next event.
        if (isConfigChanged()) {
            rereadDynamicParameters();
        }

        if (isDebugMask(4)) {
            UserMsg.debug(getName() + ": Opening.");
        }
        _sessionData = new SessionData();
        _sessionData.init();
        status = _opened = true;

        return status;
    }

    /**
     * The field is detached before finishProcessing runs, so the finished SessionData is no longer
     * reachable from the module. Calling close with no open session does nothing.
     */
    protected void close() {
        if (_opened && (_sessionData != null)) {
            SessionData sessionData = _sessionData;
            _sessionData = null;
            finishProcessing(sessionData);
            _opened = false;
            if (isDebugMask(4)) {
                UserMsg.debug(getName() + ": Closing.");
            }
        }
    }

    /**
     * Entry point for each incoming record from the processing chain.
     */
    protected void onArrival(String procName, SMARTSData sData) {
        // On an EOF in the incoming SMARTSData stream the session is closed
        // on a separate thread.
        if (SDManipulator.isEOFMarker(sData)) {
            // close runs under the module monitor, so arrivals that follow block at the
            // synchronized block below until the summary is finished. They then open a fresh
            // session.
            Thread stopThread = new Thread(new Runnable() {
                public void run() {
                    synchronized (JMASummary.this) {
                        close();
                    }
                }
            });
            stopThread.start();
            return;
        } // EOFMARKER

        // When the module is disabled, records are dropped before any session is opened.
        if (!isEnabled()) {
            return;
        }

        synchronized (this) {
            // Open a new event if not already open
            if (!_opened && !open()) {
                return;
            }

            // Summary modules now uses event trigger info
            if (SDManipulator.isSysTriggerInfo(sData)) {
                _sessionData.trigInfo = sData.getParams();
                return;
            }

            String digitizerID = sData.getDigitizerId();
            int chNumber = sData.getChNumber();

            if (isDebugMask(1)) {
                UserMsg.debug(getName() + ": Data arrival from " + digitizerID + ", ch" + chNumber);
            }

            int j = -1;
            // Scans the slots in order until it finds an exact digitizer/channel match or the
            // first free slot. For example, with slots [A/1, A/2, free] and a record from B/3, the
            // scan stops at slot 2. It installs B/3 there only when _selectChannels is 0.
            // Otherwise j stays -1 and the record is ignored.
            for (int i = 0; i < _nChannels; i++) {
                if ((_digitizerNames[i] != null) && digitizerID.equals(_digitizerNames[i]) && (chNumber == _channelNumbers[i])) {
                    j = i;
                    break;  // match found
                } else if (_channelNumbers[i] == 0) {
                    if (_selectChannels == 0) {
                        // Install in first uninitialized entry (selectChannels == 0 implies all channels).
                        _digitizerNames[j = i] = digitizerID;
                        _channelNumbers[i] = chNumber;
                    }
                    break;
                }
            }   // for

            if (j < 0) { // configuration mismatch
                return;
            }

            try {
                // The temp file is opened lazily on a channel's first record, and the record
                // counter restarts at zero. outSMARTSData later tells finishProcessing how many
                // objects to read back.
                if (_sessionData.outStream[j] == null) {
                    try {
                        _sessionData.outFile[j] = new FileOutputStream(_sessionData.tempFileName[j]);
                        _sessionData.outStream[j] = new ObjectOutputStream(new BufferedOutputStream(_sessionData.outFile[j]));
                    } catch (FileNotFoundException ex) {
                        UserMsg.error(getName() + ": Problems creating temp file: " + ex.toString());
                        return;
                    }
                    _sessionData.outSMARTSData[j] = 0;
                }
                // Records are stored by Java serialization, so finishProcessing must read them
                // back with an ObjectInputStream in the same order.
                _sessionData.outStream[j].writeObject(sData);
                _sessionData.outSMARTSData[j]++;
            } catch (IOException ex) { }
        } // synchronized
    }

    protected void onQuit() { }

    /**
     * Creates a summary file from the SMARTS data collected in the session's temp files.
     */
    protected void finishProcessing(SessionData sessionData) {
        int nSamples = 0;
        int buf[];

        double groundAccel[] = null;
        String outFileName = null;

        // Per-slot unique IDs taken from each channel's first record. They name the output file
        // and are the prefix for the scale parameter keys.
        String channelIDs[] = new String[_nChannels];    // Dig.Ch.
        _channelID = new String[_nChannels];

        Parameters params = RuntimeParams.getParams();

        sessionData.channelDataIsThere = new boolean[_nChannels];
        sessionData.dataSet = new DataSet[_nChannels];

        double sensitivity[] = new double[_nChannels];
        double fullScale[] = new double[_nChannels];

        double fsCounts;            // full scale A to D counts
        double voltageScaleFactor;  // scale raw Digitizer counts to volts.
        double unitFactor = 1.0;

        _sps = new int[_nChannels];

        boolean tempFileOk = false;

        // Bubble sort channels by digitizer name, then channel number

        boolean keepBubbling = _sortRequired;

        while (keepBubbling) {
            keepBubbling = false;

            // Finds the first adjacent pair out of order, with digitizer names ascending, null
            // names moved towards the end, and channel numbers ascending within a name. It swaps
            // that pair and breaks out, so the while loop restarts from slot 0 and ends only after
            // a full pass with no swap.
            for (int i = 0; i < _nChannels - 1; i++) {
                if (_digitizerNames[i] == null ? _digitizerNames[i + 1] != null
                        : _digitizerNames[i + 1] != null && _digitizerNames[i].compareTo(_digitizerNames[i + 1]) > 0) {
                    keepBubbling = true;
                }
                if (_digitizerNames[i] != null && _digitizerNames[i].equals(_digitizerNames[i + 1])) {
                    if (_channelNumbers[i] > _channelNumbers[i + 1]) {
                        keepBubbling = true;
                    }
                }

                if (keepBubbling) {
                    // Every parallel per-slot array is swapped together, so each slot keeps its
                    // own temp file, stream and record count after sorting.
                    String swapTempFileName = sessionData.tempFileName[i + 1];
                    FileOutputStream swapOutFile = sessionData.outFile[i + 1];
                    ObjectOutputStream swapOutStream = sessionData.outStream[i + 1];
                    FileInputStream swapInFile = sessionData.inFile[i + 1];
                    ObjectInputStream swapInStream = sessionData.inStream[i + 1];
                    int swapInt = sessionData.outSMARTSData[i + 1];
                    String swapDig = _digitizerNames[i + 1];
                    int swapChannel = _channelNumbers[i + 1];

                    sessionData.tempFileName[i + 1] = sessionData.tempFileName[i];
                    sessionData.outFile[i + 1] = sessionData.outFile[i];
                    sessionData.outStream[i + 1] = sessionData.outStream[i];
                    sessionData.inFile[i + 1] = sessionData.inFile[i];
                    sessionData.inStream[i + 1] = sessionData.inStream[i];
                    sessionData.outSMARTSData[i + 1] = sessionData.outSMARTSData[i];
                    _digitizerNames[i + 1] = _digitizerNames[i];
                    _channelNumbers[i + 1] = _channelNumbers[i];

                    sessionData.tempFileName[i] = swapTempFileName;
                    sessionData.outFile[i] = swapOutFile;
                    sessionData.outStream[i] = swapOutStream;
                    sessionData.inFile[i] = swapInFile;
                    sessionData.inStream[i] = swapInStream;
                    sessionData.outSMARTSData[i] = swapInt;
                    _digitizerNames[i] = swapDig;
                    _channelNumbers[i] = swapChannel;
                    break;    // sorting algorithm jumps back to top
                }
            }   // for

        }   // while

        _sortRequired = false;  // not required again until a new instance is created.

        // Turn the temporary SMARTSData files into DataSet objects.

        for (int i = 0; i < _nChannels; i++) {
            // Defaults until the first record of the channel is read
            fsCounts = 8388608.0;
            sensitivity[i] = 1.25;
            fullScale[i] = 2.5;
            voltageScaleFactor = fullScale[i] / fsCounts;
            sessionData.channelDataIsThere[i] = false;

            // Flushing and closing the writer before reopening the same file for reading is
            // needed. Otherwise buffered records would be missing from the read-back.
            if (sessionData.outStream[i] != null) {
                try {
                    sessionData.outStream[i].flush();
                    sessionData.outFile[i].close();
                    sessionData.outStream[i] = null;
                    sessionData.outFile[i] = null;

                    // Open input file for read
                    sessionData.inFile[i] = new FileInputStream(sessionData.tempFileName[i]);
                    sessionData.inStream[i] = new ObjectInputStream(new BufferedInputStream(sessionData.inFile[i]));
                } catch (IOException ex) {
                    tempFileOk = false;
                    break;
                }
            }

            // A channel with no records leaves channelDataIsThere false and gets no DataSet, so it
            // is skipped in the summary and in JMA matching.
            for (int record = 0; record < sessionData.outSMARTSData[i]; record++) {
                tempFileOk = true;
                SMARTSData sData;

                try {
                    // Read in SMARTSDatas from the temp file
                    sData = (SMARTSData) (sessionData.inStream[i].readObject());
                    conditionalSleep();
                } catch (ClassNotFoundException | IOException ex) {
                    tempFileOk = false;
                    break;
                }

                /**
                 * The record start times span the session. earliestTime sets the file name, the
                 * date directory, the header start time and the FT check, and latestTime sets the
                 * runtime.
                 */
                long startTime = sData.getStartTime();
                if (startTime < sessionData.earliestTime) {
                    sessionData.earliestTime = startTime;
                }
                if (startTime > sessionData.latestTime) {
                    sessionData.latestTime = startTime;
                }

                if (record == 0) {
                    // Initialize for first record.
                    sessionData.channelDataIsThere[i] = true;
                    channelIDs[i] = sData.getUniqId();
                    _channelID[i] = SMARTSUtil.GetChID(sData.getDigitizerId(), sData.getChNumber(), i);
                    _sps[i] = sData.getSPS();

                    // Scale parameters are looked up as <uniqueId>.FullScaleADCCounts,
                    // .Sensitivity and .FullScale, and only when <uniqueId>.SOH is false.
                    if (!RuntimeParams.getParams().getBoolean(channelIDs[i] + ".SOH", false)) {
                        // Get (only once) scale for the channel.
                        fsCounts = params.getDouble(channelIDs[i] + ".FullScaleADCCounts", 8388608.0);
                        sensitivity[i] = params.getDouble(channelIDs[i] + ".Sensitivity", 1.25);
                        fullScale[i] = params.getDouble(channelIDs[i] + ".FullScale", 2.5);
                        voltageScaleFactor = fullScale[i] / fsCounts;
                    } else {
                        // SOH channels keep raw counts
                        fsCounts = 1.0;
                        fullScale[i] = voltageScaleFactor = sensitivity[i] = 1.0;
                    }

                    // Sized as record count times the first record's SPS, that is, room for one
                    // second of samples per record. nSamples is then reused as the write index
                    // into groundAccel.
                    nSamples = sessionData.outSMARTSData[i] * sData.getSPS(); // get # samples (could vary)
                    groundAccel = new double[nSamples];
                    nSamples = 0; // counter for groundAccel index
                }

                buf = sData.getSamples();

                // Convert integer sample data to external float
                switch (_unitType) {
                    case UNITS_BITS:
                        unitFactor = 1.0;
                        break;
                    case UNITS_VOLTS:
                        unitFactor = voltageScaleFactor;
                        break;
                    // g is volts divided by the sensitivity in volts per g. The cm and gal
                    // branches scale that value by 980.665 and 981.0 respectively.
                    case UNITS_G:
                        unitFactor = voltageScaleFactor / sensitivity[i];
                        break;
                    case UNITS_CM:
                        unitFactor = (voltageScaleFactor / sensitivity[i]) * 980.665;
                        break;
                    case UNITS_GAL:
                        unitFactor = (voltageScaleFactor / sensitivity[i]) * 981.0;
                        break;
                }
                for (int b = 0; b < sData.getNSamples(); b++) {
                    groundAccel[nSamples++] = (double) buf[b] * unitFactor;
                }
            }

            if (sessionData.channelDataIsThere[i]) {
                sessionData.dataSet[i] = new DataSet(groundAccel);
            }
        }

        // The summary is written only when tempFileOk is true here. A read or open failure sets it
        // to false and breaks out of the loop in progress.
        if (tempFileOk) { // Create the real summary file and broadcast its name.
            // Make output file name from first channel str with data
            for (int i = 0; i < _nChannels; i++) {
                if (sessionData.channelDataIsThere[i]) {
                    // The name uses the first channel in sorted order that has data, and the
                    // earliest record time truncated to whole seconds.
                    outFileName = makeFileName((int) (sessionData.earliestTime / 1000L), _smartsID.getBytes(), channelIDs[i]);
                    break;
                }
            }

            BufferedWriter writer = null;
            try {
                String summaryOutDir = modifiedDirectory(_outputDir, _dirLayout, sessionData.earliestTime);
                File summaryOutDirObj = new File(summaryOutDir);
                if (!summaryOutDirObj.isDirectory()) {
                    summaryOutDirObj.mkdirs();
                }
                if (outFileName == null) {
                    UserMsg.debug(getName() + ": Null OFNAME");
                    return;
                }

                // The file is written under a fixed working name and renamed once complete, so the
                // final name appears only after the header, the channel lines and the JMA block
                // are all in it.
                writer = new BufferedWriter(new FileWriter(summaryOutDir + getName() + "_sum_" + "working.tmp"));
                summaryHeader(sessionData, writer);
                _pga = 0.0;
                for (int i = 0; i < _nChannels; i++) {
                    // The SOH flag here is read through a key built with ParamsList.tokenize from
                    // the digitizer name and channel number. This differs from the <uniqueId>.SOH
                    // key used during scaling.
                    boolean sohChannel = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta",
                            _digitizerNames[i]), "ch", "" + _channelNumbers[i]), false);
                    if (sessionData.channelDataIsThere[i] && !sohChannel) {
                        // Write the channel line
                        doDataSetProcessing(writer, sessionData.dataSet[i], channelIDs[i], _channelID[i], _sps[i], sensitivity[i]);
                    }
                }

                // Now we write the extended analysis to the file
                extendedProcessing(sessionData, writer);

                writer.close();

                // PGA is published with _unitPrecision decimals, for example 0.01234 becomes
                // "0.012" with 3 decimals.
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(_unitPrecision);
                df.setMaximumFractionDigits(_unitPrecision);
                RuntimeParams.getParams().setValue(getName() + ".PGA", df.format(_pga));

                // Rename file with correct name
                File un = new File(summaryOutDir + getName() + "_sum_" + "working.tmp");
                File newTemp = new File(summaryOutDir + outFileName);
                un.renameTo(newTemp);

                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Created " + summaryOutDir + outFileName);
                }

                // Other modules are told about the new file through a NewFile message whose
                // arguments are the full path and the tag "summary".
                Parameters summaryParams = new Parameters();
                summaryParams.setValue("Argc", "3");
                summaryParams.setValue("Argv0", "NewFile");
                summaryParams.setValue("Argv1", summaryOutDir + outFileName);
                summaryParams.setValue("Argv2", "summary");

                broadcast(summaryParams);
            } catch (IOException ex) {
                UserMsg.error(getName() + ": Problems writing summary file: " + ex.toString());
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex2) { }
                }
            }
        }

        // Dump temp DataSet objects and data files

        for (int i = 0; i < _nChannels; i++) {
            try {
                if (sessionData.dataSet[i] != null) {
                    sessionData.dataSet[i] = null;
                }
                if (sessionData.outStream[i] != null) {
                    sessionData.outStream[i].flush();
                    sessionData.outFile[i].close();
                    sessionData.outStream[i] = null;
                    sessionData.outFile[i] = null;
                }
                if (sessionData.inStream[i] != null) {
                    sessionData.inFile[i].close();
                    sessionData.inStream[i] = null;
                    sessionData.inFile[i] = null;
                }
                sessionData.outSMARTSData[i] = 0;
                (new File(sessionData.tempFileName[i])).delete();
            } catch (IOException ex) { }
        }

        sessionData.trigInfo = null;
    }

    /**
     * Called once per record read back. It pauses for 100 ms at most once per second of wall-clock
     * time, so a long read-back regularly gives up the processor.
     */
    protected void conditionalSleep() {
        // Yield to other tasks if it has been over one second since last yield
        long now = System.currentTimeMillis();
        if ((now - _lastSleepTime) > 1000L) {
            _lastSleepTime = now;
            Misc.sleep(100L);
        }
    }

    /**
     * Adds the desired output subdirectory to base EventsDir.
     *
     * @param baseDir: Root of the events directory.
     * @param layout: Flat, ByDate, Station or Network
     * @param earliestTime: millisecond time stamp for earliest record coming in
     */
    public String modifiedDirectory(String baseDir, String layout, long earliestTime) {
        // Layout names are case-insensitive. BYDATE uses the GMT date of earliestTime, built by
        // Misc.itoa from year, month and day (or year and day of year when Julian). STATION and
        // NETWORK add the configured IDs, and any other value keeps baseDir. Each subdirectory
        // ends with the file separator.
        layout = layout.toUpperCase();
        if (layout.equals("BYDATE")) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(new Date(earliestTime));

            StringBuffer dateDir = new StringBuffer();
            dateDir.append(Misc.itoa(c.get(Calendar.YEAR), 4));
            if (_julianDay) {
                dateDir.append(Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3));
            } else { // Normal Gregorian month, day-of-month
                dateDir.append(Misc.itoa(c.get(Calendar.MONTH) + 1, 2));
                dateDir.append(Misc.itoa(c.get(Calendar.DAY_OF_MONTH), 2));
            }
            return baseDir + dateDir.toString() + Misc.FILESEP;
        }
        if (layout.equals("STATION")) {
            return baseDir + _smartsID + Misc.FILESEP;
        }
        if (layout.equals("NETWORK")) {
            return baseDir + _networkID + Misc.FILESEP;
        }
        return baseDir; // Default (Flat)
    }

    /**
     * Returns a file name of the form YYYYMMDDHHMMSS.id.NetSta.JMA.ext
     * with spaces replaced by underscores.
     */
    protected String makeFileName(int startSecond, byte[] NetSta, String Id) {
        // The timestamp is read in GMT. It gives 14 date-time digits, or 13 when Julian, since day
        // of year takes 3 digits in place of month and day.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date((long) startSecond * 1000L));

        StringBuffer dateString = new StringBuffer();
        dateString.append(Misc.itoa(c.get(Calendar.YEAR), 4));
        if (_julianDay) {
            dateString.append(Misc.itoa(c.get(Calendar.DAY_OF_YEAR), 3));
        } else { // Normal Gregorian month, day-of-month
            dateString.append(Misc.itoa(c.get(Calendar.MONTH) + 1, 2));
            dateString.append(Misc.itoa(c.get(Calendar.DAY_OF_MONTH), 2));
        }
        dateString.append(Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2));
        dateString.append(Misc.itoa(c.get(Calendar.MINUTE), 2));
        dateString.append(Misc.itoa(c.get(Calendar.SECOND), 2));

        // The ID and the SMARTS ID bytes go in unchanged, so any spaces in them are turned into
        // underscores by the following call.
        String outString = dateString + "." + Id + "." + new String(NetSta) + ".JMA." + _extension;
        return strReplace(outString, " ", "_");
    }

    /**
     * Replaces every occurrence by repeatedly searching from the start of the updated text, for
     * example "a b c" becomes "a_b_c" after two passes.
     */
    String strReplace(String text, String strToReplace, String replaceWithStr) {
        int p = 0;
        int strLen = strToReplace.length();

        // Replace every occurrence of the string
        while (p >= 0) {
            //Get the position of the next occurrence of the string
            p = text.indexOf(strToReplace);
            //Replace the string if found
            if (p >= 0) {
                text = text.substring(0, p) + replaceWithStr + text.substring(p + strLen);
            }
        }
        return text;
    }

    /* Writes the header of the summary file */
    protected void summaryHeader(SessionData sessionData, BufferedWriter writer) {
        // Write failures are caught and ignored, so the header can be partly written without any
        // error being reported.
        long sessionLen;
        long triggerTime;

        try {
            writer.write("UnitID: " + _smartsID + Misc.EOL);
            writer.write("Start Time: " + new GMTCalendar(sessionData.earliestTime).toString() + Misc.EOL);
            // Trigger lines appear only when a trigger info record arrived during the session. The
            // trigger time is looked up under the recorder name given by Current.Recorder.
            if (sessionData.trigInfo != null) {
                String recorderName = sessionData.trigInfo.getValue("Current.Recorder", "");
                triggerTime = sessionData.trigInfo.getLong(recorderName + ".TriggerTime", 0L);
                writer.write("Trigger Time: " + new GMTCalendar(triggerTime).toString() + Misc.EOL);

                String voterName = sessionData.trigInfo.getValue("Current.Voter", "");
                if (voterName.length() != 0) {
                    String buf = sessionData.trigInfo.getValue(voterName + ".Contributors", "");
                    int contributorCount = 0;
                    String contributorList = "";
                    // Contributors are stored separated by "~", for example "a~b~c" gives "3
                    // Channel(s) Triggered: a b c".
                    StringTokenizer st = new StringTokenizer(buf, "~");
                    while (st.hasMoreTokens()) {
                        if (contributorCount > 0) {
                            contributorList += " ";
                        }
                        contributorList += st.nextToken();
                        contributorCount++;
                    }
                    writer.write("" + contributorCount + " Channel(s) Triggered: " + contributorList + Misc.EOL);
                }
            }

            // The 1500 ms is added before integer division, for example a spread of 59000 ms gives
            // (60500) / 1000 = 60 seconds. The same value is published as <name>.Duration.
            sessionLen = (sessionData.latestTime - sessionData.earliestTime + 1500) / 1000; // from ms to sec
            RuntimeParams.getParams().setValue(getName()+".Duration", ""+sessionLen);
            writer.write("Runtime: " + sessionLen + " seconds" + Misc.EOL);
            writer.write("Digitizer/Ch    ChannelID   SPS   Min         Max" + Misc.EOL);
        } catch (IOException ex) {
        }
    }

    /**
     * Called from onInit and again from open when the config has changed. It reloads the output
     * settings and rebuilds the JMA group table from ChannelGroup1 to ChannelGroup9.
     */
    protected void rereadDynamicParameters() {
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _extension = getConfig().getValue("FileExtension", "txt");
        _julianDay = getConfig().getBoolean("Julian", false);

        // JMA configuration
        StringTokenizer channelList;
        String jmaG;

        _jmaGroups = new String[JMA_GROUPS][3];
        for (int i = 0; i < JMA_GROUPS; i++) {
            jmaG = getConfig().getValue("ChannelGroup" + (i+1), "");
            // Commas and spaces both act as delimiters, so "A, B, C" gives three tokens and a
            // group. "A,B" or four names gives null, which leaves that group slot unused.
            channelList = new StringTokenizer(jmaG, ", ");
            _jmaGroups[i] = null;
            if (channelList.countTokens() == 3) {
                // Exactly three tokens
                _jmaGroups[i] = new String[3];
                for (int j=0; j < 3; j++) {
                    String tmp = channelList.nextToken();
                    if ((tmp == null) || tmp.equals("")) {
                        UserMsg.error(getName() + ": Invalid JMA group "+(i+1)+": " + jmaG);
                        _jmaGroups[i] = null;
                        break;
                    }
                    _jmaGroups[i][j] = tmp;
                }
            }
        }

        _jmaGroupCount = 0;
        for (int i = 0; i < JMA_GROUPS; i++) {
            if (_jmaGroups[i] != null) {
                UserMsg.log(getName() + ": JMA group "+(i+1)+": " + _jmaGroups[i][0] + "," + _jmaGroups[i][1] + "," + _jmaGroups[i][2]);
                _jmaGroupCount++;
            }
        }
        if (_jmaGroupCount == 0) {
            UserMsg.log(getName() + ": No JMA groups defined");
            _jmaGroups = null;
        }

        // JMA constant in equation, default 0.94
        _jmaConstant = getConfig().getDouble("Constant", 0.94);
    }

    /**
     * Writes one fixed-column line: ID, channel ID, SPS, min and max, starting at columns 1, 17,
     * 29, 35 and 47. Non-SOH data has its mean removed first, which changes the DataSet that the
     * JMA block later uses.
     */
    protected void doDataSetProcessing(BufferedWriter writer, DataSet dataSet, String id, String chID, int sps, double sensitivity) {
        String outStr;

        boolean SOHchannel = RuntimeParams.getParams().getBoolean(id + ".SOH", false);
        if (!SOHchannel) {
            dataSet.removeMean();
        }

        outStr = "" + id;
        while (outStr.length() < 16) {
            outStr += " ";  // pad to col 17
        }
        outStr += chID;
        while (outStr.length() < 28) {
            outStr += " ";  // pad to col 29
        }
        outStr += sps;
        while (outStr.length() < 34) {
            outStr += " ";  // pad to col 35
        }

        if (!SOHchannel) {
            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(_unitPrecision);
            df.setMaximumFractionDigits(_unitPrecision);
            outStr += df.format(dataSet.minPeak());
            while (outStr.length() < 46) {
                outStr += " ";  // pad to col 47
            }
            outStr += df.format(dataSet.maxPeak());
        } else {
            // SOH peaks are printed as rounded integers instead of with the unit precision.
            outStr += (int) Math.round(dataSet.minPeak());
            while (outStr.length() < 46) {
                outStr += " ";  // pad to col 47
            }
            outStr += (int) Math.round(dataSet.maxPeak());
        }

        // Every channel written here takes part in the running PGA maximum, which finishProcessing
        // reset just before the first line.
        if (dataSet.absPeak() > _pga) {
            _pga = dataSet.absPeak();
        }

        try {
            writer.write(outStr + Misc.EOL);

        } catch (IOException ex) {
        }
    }

    /**
     * Adds the JMA block after the channel lines. Write errors are swallowed, as in the header.
     */
    protected void extendedProcessing(SessionData sessionData, BufferedWriter writer) {
        String outStr;

        Parameters params = RuntimeParams.getParams();

        // Do not perform analysis on a summary file that was generated with an
        // FT record in reference to a more recent SNSCAL.

        try {
            // Skips analysis when the last SNSCALTime lies within 10000 ms plus the pre-event time
            // of the session start. For example, with PreEventSec 20 the window is 30000 ms, so a
            // calibration 25 s away suppresses the block.
            if (Math.abs(params.getLong("SNSCALTime", 0L) - sessionData.earliestTime) < (RECENT_FT_OR_SRT + params.getInt("PreEventSec", 0) * 1000)) {
                writer.write("No JMA processing: Record is an FT" + Misc.EOL);

            } else if (_jmaGroups != null) {
                // JMA groups have been configured

                int foundChIx[] = new int[3];
                int foundChCount;
                String key;
                JMACalcs jmaCalcs;

                writer.write(Misc.EOL);
                writer.write("JMA Processing:"+Misc.EOL);
                writer.write("Channel Groups  Intensity   Dom Freq"+Misc.EOL);

                for (int i=0; i < JMA_GROUPS; i++) {
                    if (_jmaGroups[i] != null) {
                        foundChCount = 0;
                        // For each of the three group names, every channel with data whose channel
                        // ID matches case-insensitively is recorded in foundChIx and counted. A
                        // group is computed only when exactly three matches are counted.
                        for (int j=0; j < 3; j++) {
                            key = _jmaGroups[i][j];
                            for (int k = 0; k < _nChannels; k++) {
                                if (sessionData.channelDataIsThere[k] && key.equalsIgnoreCase(_channelID[k])) {
                                    foundChIx[j] = k;
                                    foundChCount++;
                                }
                            }
                        }

                        outStr = padTo(_jmaGroups[i][0] + "," + _jmaGroups[i][1] + "," + _jmaGroups[i][2], 16);

                        if (foundChCount == 3) {
                            // All three channels must share one sample rate, because JMACalcs
                            // receives a single SPS value taken from the first channel.
                            if (_sps[foundChIx[0]] == _sps[foundChIx[1]] && _sps[foundChIx[1]] == _sps[foundChIx[2]]) {
                                jmaCalcs = new JMACalcs(sessionData.dataSet[foundChIx[0]], sessionData.dataSet[foundChIx[1]],
                                        sessionData.dataSet[foundChIx[2]], _sps[foundChIx[0]],
                                        params.getInt("PreEventSec", 0),
                                        _jmaConstant);

                                DecimalFormat df = new DecimalFormat();
                                df.setMinimumFractionDigits(1);
                                df.setMaximumFractionDigits(1);
                                outStr = padTo(outStr, 16) + df.format(jmaCalcs.intensity());
                                // Each result is published under a 1-based group number, for
                                // example <name>.IJMA3 and <name>.DomFreq3, formatted to one
                                // decimal like the text line.
                                RuntimeParams.getParams().setValue(getName()+".IJMA"+(i+1), df.format(jmaCalcs.intensity()));
                                outStr = padTo(outStr, 28) + df.format(jmaCalcs.dominantFrequency()) + "Hz";
                                RuntimeParams.getParams().setValue(getName()+".DomFreq"+(i+1), df.format(jmaCalcs.dominantFrequency()));

                            } else {
                                outStr += "* Sample rates do not match *";
                            }
                        } else {
                            outStr += "* Invalid channel ID *";
                        }
                        writer.write(outStr+Misc.EOL);
                    }
                }

            } else {
                writer.write("No JMA processing: No valid groups defined"+Misc.EOL);
            }

        } catch (IOException ex) {
        }
    }

    /**
     * Appends spaces until the text reaches col characters. Longer text is returned unchanged, for
     * example "A,B,C" padded to 16 gains 11 spaces.
     */
    private String padTo(String text, int col) {
        StringBuffer s = new StringBuffer(text);
        int pads = col - s.length();

        while (pads > 0) {
            s.append(' ');
            pads--;
        }
        return s.toString();
    }

    /**
     * Per-session state. Every array is indexed by channel slot and stays aligned with
     * _digitizerNames and _channelNumbers, including through the sort in finishProcessing.
     */
    private class SessionData {
        public long earliestTime;
        public long latestTime;
        public String tempFileName[];
        public FileOutputStream outFile[];
        public ObjectOutputStream outStream[];
        public FileInputStream inFile[];
        public ObjectInputStream inStream[];
        public int outSMARTSData[];
        public boolean channelDataIsThere[];
        public DataSet dataSet[];
        public Parameters trigInfo;

        public void init() {
            // The extreme starting values let the first record read back set both earliestTime and
            // latestTime.
            this.earliestTime = Long.MAX_VALUE;
            this.latestTime = Long.MIN_VALUE;
            this.tempFileName = new String[_nChannels];
            this.outSMARTSData = new int[_nChannels];
            this.inFile = new FileInputStream[_nChannels];
            this.inStream = new ObjectInputStream[_nChannels];
            this.outFile = new FileOutputStream[_nChannels];
            this.outStream = new ObjectOutputStream[_nChannels];

            for (int i = 0; i < _nChannels; i++) {
                this.outSMARTSData[i] = 0;
                this.inFile[i] = null;
                this.inStream[i] = null;
                this.outFile[i] = null;
                this.outStream[i] = null;

                this.tempFileName[i] = FileUtil.getKMITempDir();
                if (!this.tempFileName[i].endsWith(File.separator)) {
                    this.tempFileName[i] += File.separator;
                }
                // Names are unique per session and slot, ending "_C<slot>.jsumtmp", so the cleanup
                // in onInit can find leftovers by suffix.
                this.tempFileName[i] += JMASummary.this.getName() + "_"+System.currentTimeMillis() + "_C" + i + ".jsumtmp";
            }
        }
    }

    /**
     * Returns the fixed category name "Statistics" for this module.
     */
    public String getCategory() {
        return "Statistics";
    }
}
