/*
 * Collects one SMARTSData block per channel and, once every slot holds one, writes the set as
 * tab-separated text rows to a file that is opened on the first block arriving while no file is
 * open. onInit reads the configuration and sizes the parallel slot arrays (_digitizerNames,
 * _channelNumbers, _channelIDs, _chData). It can also reopen a file recorded before a power cycle.
 * onArrival matches each block to a slot, sorts the slots once if new ones were claimed, writes
 * the rows and empties the slots. The same file stays open across sets until an EOF marker,
 * disable, quit or shutdown calls close. close may rename the file, zip it and broadcast
 * NewFile/NewThumbnail notices. _out, _currentFileName and _currentBaseName are the state shared
 * by open, close and saveShutdownData.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmi.smarts.lib.PowerCycleSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.FileUtil;
import kmi.tools.IToA;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * MultiChTextSampleArchiver writes synchronized multi-channel waveform samples
 * to text files, one tab-separated row per sample, optionally preceded by a
 * time column. Channels are ordered by digitizer number and then by channel
 * number. A channel with fewer samples than the longest one is padded, either
 * with its single value (1 SPS, one sample) or with 0.
 */
public class MultiChTextSampleArchiver extends SMARTSModule {
    /**
     * One pending block per slot, indexed the same as _digitizerNames, _channelNumbers and
     * _channelIDs. It is emptied after each set is written and on every close.
     */
    private SMARTSData _chData[] = null;
    private BufferedWriter _out = null;
    private String _outputDir = null;
    /**
     * _floatingPointOut turns on when either scale value differs from 1. _forcedFlush flushes
     * after each row. _renameAtEnd writes to a .tmp file that close renames to .txt.
     */
    private boolean _floatingPointOut = false, _forcedFlush = false,
            _uniqueFilenames = false, _renameAtEnd = false;
    /**
     * Samples are divided by _scaleFactor = divisor / multiplier, so the output is sample *
     * multiplier / divisor. For example, divisor 2 and multiplier 10 give a factor of 0.2, and a
     * sample of 5 prints as 25.0.
     */
    private double _scaleDivisor = 0, _scaleMultiplier = 0, _scaleFactor = 0;
    private int _nChannels = 0;
    /**
     * Zero means slots are claimed in arrival order and must be sorted. A nonzero value is the
     * count of a fixed channel list filled in onInit.
     */
    protected int _selectChannels = 0;
    protected String _digitizerNames[], _masterDigitizer;
    protected int _channelNumbers[];
    protected String _channelIDs[];
    protected String _smartsID;
    protected boolean _sortRequired = true, _julianDay = false,
            _powerCycledMode = false;
    /**
     * Full path with the .txt or .tmp extension. Null whenever no file is in use.
     */
    protected String _currentFileName = null;
    /**
     * Same path without extension; close builds the .tmp and .txt names from it.
     */
    protected String _currentBaseName = null;
    protected String _dirLayout = "FLAT";
    protected boolean _timeColumn = false;
    protected boolean _includeDig = false;
    protected boolean _zipFiles = false;
    protected boolean _zipNoSource = false;
    private TimeZone _timeZone = TimeZone.getTimeZone("GMT");
    private StringBuffer _outBuf = new StringBuffer();
    /**
     * Wall-clock time of the latest open, used only for the elapsed-time debug message in close.
     */
    private long _openT = 0;
    /**
     * _fullCount is the number of slots. _nFilled counts stores since the last clear, including
     * repeated stores into the same slot.
     */
    private int _fullCount = 0, _nFilled = 0;
    private IToA _iToA = new IToA();
    /**
     * Set by the first continuous-data marker. Once set, it suppresses NewThumbnail broadcasts;
     * nothing in this class clears it.
     */
    boolean _isContinuousData = false;

    public MultiChTextSampleArchiver() {
        super();
    }

    /**
     * The zip flags are read at creation and again in rereadDynamicParameters.
     */
    protected void onCreate() throws SMARTSException {
        _zipFiles = getConfig().getBoolean("ZipFiles", false);
        _zipNoSource = getConfig().getBoolean("ZipNoSource", false);
    }

    protected void onInit() {
        _outputDir =
                FileUtil.fixPath(getConfig().getValue(
                        "OutputDir",
                        new StringBuffer().append(Misc.FILESEP).append("data")
                                .append(Misc.FILESEP).append("events").append(
                                        Misc.FILESEP).toString()));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _timeColumn = getConfig().getBoolean("TimeColumn", false);
        _includeDig = getConfig().getBoolean("IncludeDig", false);
        _julianDay = getConfig().getBoolean("Julian", false);
        // Stays 1 when neither scale value is changed, because the integer output path never
        // divides.
        _scaleFactor = 1;
        _scaleDivisor = getConfig().getDouble("ScaleDivisor", 1.);
        if (_scaleDivisor != (double) 1.)
            _floatingPointOut = true;
        _scaleMultiplier = getConfig().getDouble("ScaleMultiplier", 1.);
        if (_scaleMultiplier != (double) 1.)
            _floatingPointOut = true;
        if (_floatingPointOut)
            _scaleFactor = _scaleDivisor / _scaleMultiplier;
        _nChannels = getLiveChannels();
        _forcedFlush = getConfig().getBoolean("ForcedFlush", false);
        _uniqueFilenames = getConfig().getBoolean("UniqueFilenames", false);
        _renameAtEnd = getConfig().getBoolean("Rename", false);
        // IncludeDig only survives when a specific channel list is configured and unique filenames
        // are on.
        if (getConfig().getValue("Channels", "*").equals("*")
                || (!_uniqueFilenames))
            _includeDig = false;
        // The PowerCycled key overrides PowerCycledMode; the first read only supplies its default.
        _powerCycledMode =
                getHardwareConfig().getBoolean("PowerCycledMode", false);
        _powerCycledMode =
                getHardwareConfig().getBoolean("PowerCycled", _powerCycledMode);
        Parameters params = RuntimeParams.getParams();
        _smartsID = getConfig().getValue("SMARTSId", "");
        if (_smartsID.length() == 0) {
            // fall back to the runtime params, then to a default
            _smartsID = params.getValue("SMARTSId", "");
            if (_smartsID.length() == 0)
                _smartsID = "KMI";
        }
        // All three arrays are sized by the live channel count, while _chData may be shorter when
        // a channel list selects fewer channels.
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        _channelIDs = new String[_nChannels];
        // Channel number 0 marks an empty slot that onArrival may claim.
        for (int i = 0; i < _nChannels; i++)
            _channelNumbers[i] = 0;
        // GetChanList fills the name and number arrays from the Channels setting and returns the
        // count used to pick the mode below.
        _selectChannels =
                SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"),
                        _digitizerNames, _channelNumbers);
        // set _masterDigitizer to the first digitizer in the channel list
        _masterDigitizer = _digitizerNames[0];
        // Wildcard mode waits for one block per live channel and sorts once the slots are claimed;
        // fixed-list mode keeps the configured order.
        if (_selectChannels == 0) {
            _chData = new SMARTSData[_nChannels];
            _fullCount = _nChannels;
            _sortRequired = true;
        }
        else {
            _chData = new SMARTSData[_selectChannels];
            _fullCount = _selectChannels;
            _sortRequired = false;
        }
        // Records the saved data as not saved when PowerCycleSupport reports a state restore
        // error.
        if (PowerCycleSupport.stateRestoreError())
            setPersistentParam("PowerCycledDataSave", "false");
        if (_powerCycledMode) {
            if (getPersistentConfig().getBoolean(
                    new StringBuffer().append(getName()).append(
                            ".PowerCycledDataSave").toString(), false)) {
                // The reopen only happens when the saved slot count equals the current one, so a
                // changed channel list does not continue an old file.
                if (getPersistentConfig().getInt(
                        new StringBuffer().append(getName()).append(
                                ".SaveDataChanLength").toString(), 0) == _chData.length) {
                    // entry exists and is of the right size
                    // restore saved open file
                    _currentFileName =
                            getPersistentConfig().getValue(
                                    new StringBuffer().append(getName())
                                            .append(".SaveCurrentFileName")
                                            .toString());
                    if (_currentFileName != null
                            && _currentFileName.length() > 0) {
                        _currentBaseName =
                                getPersistentConfig().getValue(
                                        new StringBuffer().append(getName())
                                                .append(".SaveCurrentBaseName")
                                                .toString());
                        try {
                            // Opened in append mode so rows continue after those written before
                            // the power cycle; a failure leaves _out null and onArrival opens a
                            // fresh file.
                            _out =
                                    new BufferedWriter(new FileWriter(
                                            _currentFileName, true));
                            UserMsg.info(
                                            new StringBuffer().append(getName())
                                            .append(
                                                    ": Power cycle state restore")
                                    .toString());
                        }
                        catch (IOException e) {
                            UserMsg.error(e);
                        }
                    }
                }
                // clear the 'data saved' flag in any case
                setPersistentParam("PowerCycledDataSave", "false");
            }
        }
    }

    /**
     * In power-cycled mode with a file open, the file is left unfinalized so a restart can append
     * to it.
     */
    protected void onQuit() {
        saveShutdownData();
    }

    /**
     * From now on every row is flushed; the module never refuses shutdown.
     */
    public boolean isAgreeableToShutdown() {
        _forcedFlush = true;
        return true;
    }

    /**
     * State is saved and the file closed before readiness is signalled.
     */
    protected void onShutdownPending() {
        saveShutdownData();
        setReadyForShutdown();
    }

    /**
     * Reacts only to Notify PowerCycleSave, and only in power-cycled mode.
     */
    protected void onBroadcast(Parameters parameters) {
        if (parameters.getValue("Argv0", "none").equalsIgnoreCase("Notify")
                && parameters.getValue("Argv1", "none")
                        .equalsIgnoreCase("PowerCycleSave")) {
            // power cycle save
            UserMsg.debug(new StringBuffer().append(getName()).append(
                    ": Notify PowerCycleSave").toString());
            if (_powerCycledMode)
                saveShutdownData();
        }
    }

    /**
     * Records the slot count, both file names and the saved flag, then closes with preserveState
     * set. That skips rename, zip and broadcasts so the reopened file keeps its name. With no open
     * file or outside power-cycled mode, this is an ordinary finalizing close.
     */
    protected void saveShutdownData() {
        boolean preserveState = false;
        if (_powerCycledMode && _out != null) {
            setPersistentParam("SaveDataChanLength", new StringBuffer().append(
                    "").append(_chData.length).toString());
            setPersistentParam("SaveCurrentFileName", _currentFileName);
            setPersistentParam("SaveCurrentBaseName", _currentBaseName);
            setPersistentParam("PowerCycledDataSave", "true");
            UserMsg.info(new StringBuffer().append(getName()).append(
                    ": Power cycle state save").toString());
            preserveState = true;
        }
        close(preserveState);
    }

    /**
     * close runs first, so any incomplete set is dropped and the previous file is finalized before
     * a new one starts. Returns false when shutdown is pending or the file cannot be created;
     * onArrival then drops the block.
     */
    private boolean open(long time) {
        boolean opened = false;
        _openT = System.currentTimeMillis();
        close(false);
        if (isShutdownPending())
            return opened;
        // Lets output directory, layout, naming and zip settings change between files.
        if (isConfigChanged())
            // re-read config values if the config has been altered externally
            rereadDynamicParameters();
        if (isDebugMask(1))
            UserMsg.debug(new StringBuffer().append(getName()).append(
                    ": file open.").toString());
        try {
            String extension = ".txt";
            String baseName;
            // With Rename on, the file is written as .tmp and only becomes .txt in close.
            if (_renameAtEnd)
                extension = ".tmp";
            if (_uniqueFilenames) {
                // All date parts come from the GMT calendar set to the block's nominal start time.
                // With Julian on, the day of year replaces month and day.
                Calendar calendar = Calendar.getInstance(_timeZone);
                calendar.setTime(new Date(time));
                String yearStr = Misc.itoa(calendar.get(Calendar.YEAR), 4);
                String dateStr;
                if (_julianDay)
                    dateStr =
                            new StringBuffer().append(yearStr).append(
                                    Misc.itoa(
                                            calendar
                                                    .get(Calendar.DAY_OF_YEAR),
                                            3)).toString();
                else
                    dateStr =
                            new StringBuffer().append(yearStr).append(
                                    Misc.itoa(
                                            calendar.get(Calendar.MONTH) + 1,
                                            2)).append(
                                    Misc.itoa(calendar.get(Calendar.DATE), 2))
                                    .toString();
                // if _includeDig is true, the base name also holds the
                // master digitizer:
                // <date><hhmmss>.<masterDigitizer>.<smartsID>
                if (_includeDig)
                    baseName = new StringBuffer().append(dateStr).append(
                            Misc.itoa(calendar.get(Calendar.HOUR_OF_DAY), 2))
                            .append(
                                    Misc
                                            .itoa(calendar.get(Calendar.MINUTE),
                                                    2))
                            .append(
                                    Misc
                                            .itoa(calendar.get(Calendar.SECOND),
                                                    2)).append(".")
                            .append(_masterDigitizer).append(".").append(
                                    _smartsID).toString();
                else
                    // no digitizer part; just <date><hhmmss>.<smartsID>
                    baseName = new StringBuffer().append(dateStr).append(
                            Misc.itoa(calendar.get(Calendar.HOUR_OF_DAY), 2))
                            .append(
                                    Misc
                                            .itoa(calendar.get(Calendar.MINUTE),
                                                    2))
                            .append(
                                    Misc
                                            .itoa(calendar.get(Calendar.SECOND),
                                                    2)).append(".").append(
                                    _smartsID).toString();
            }
            else
                baseName = new StringBuffer().append(getName()).append(
                        "_Output").toString();
            // modify _outputDir to add a directory by date or station
            String dir = modifiedDirectory(_outputDir, _dirLayout, time);
            // Directories are created as needed; if creation fails, the FileWriter below throws
            // and the catch handles it.
            File file = new File(dir);
            if (!file.isDirectory())
                file.mkdirs();
            _currentFileName =
                    new StringBuffer().append(dir).append(baseName).append(
                            extension).toString();
            _currentBaseName =
                    new StringBuffer().append(dir).append(baseName).toString();
            // FileWriter without append truncates, so with UniqueFilenames off every new file
            // overwrites the fixed <name>_Output file.
            _out = new BufferedWriter(new FileWriter(_currentFileName));
            opened = true;
        }
        catch (IOException e) {
            UserMsg.error(e);
            // Null names keep close from renaming, zipping or announcing a file that was never
            // created.
            _currentFileName = null; // no file in use
            _currentBaseName = null;
        }
        return opened;
    }

    /**
     * Only this subset is reread; scaling, ForcedFlush, UniqueFilenames and the channel list keep
     * their onInit values.
     */
    protected void rereadDynamicParameters() {
        _outputDir =
                FileUtil.fixPath(getConfig().getValue(
                        "OutputDir",
                        new StringBuffer().append(Misc.FILESEP).append("data")
                                .append(Misc.FILESEP).append("events").append(
                                        Misc.FILESEP).toString()));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _timeColumn = getConfig().getBoolean("TimeColumn", false);
        _julianDay = getConfig().getBoolean("Julian", false);
        _renameAtEnd = getConfig().getBoolean("Rename", false);
        _includeDig = getConfig().getBoolean("IncludeDig", false);
        // NB: onInit must happen before rereadDynamicParameters is called, so
        // _uniqueFilenames should be up-to-date
        if (getConfig().getValue("Channels", "*").equals("*")
                || (!_uniqueFilenames))
            _includeDig = false;
        _zipFiles = getConfig().getBoolean("ZipFiles", false);
        _zipNoSource = getConfig().getBoolean("ZipNoSource", false);
    }

    /**
     * The layout is matched case-insensitively. BYDATE appends a date folder and STATION appends
     * the SMARTS id folder; any other value returns dir unchanged. Parts are concatenated
     * directly, so dir needs a trailing separator, as the default OutputDir has.
     */
    public String modifiedDirectory(String dir, String layout, long time) {
        String upperLayout = layout.toUpperCase();
        if (upperLayout.equals("BYDATE")) {
            String dateStr;
            Calendar calendar = Calendar.getInstance(_timeZone);
            calendar.setTime(new Date(time));
            String yearStr = Misc.itoa(calendar.get(Calendar.YEAR), 4);
            if (_julianDay)
                dateStr =
                        new StringBuffer().append(yearStr).append(
                                Misc.itoa(calendar
                                        .get(Calendar.DAY_OF_YEAR), 3))
                                .toString();
            else
                dateStr =
                        new StringBuffer().append(yearStr).append(
                                Misc.itoa(calendar.get(Calendar.MONTH) + 1, 2))
                                .append(
                                        Misc.itoa(calendar.get(Calendar.DATE),
                                                2)).toString();
            dir = new StringBuffer().append(dir).append(dateStr).append(
                    Misc.FILESEP).toString();
        }
        else if (upperLayout.equals("STATION"))
            dir = new StringBuffer().append(dir).append(_smartsID).append(
                    Misc.FILESEP).toString();
        return dir;
    }

    /**
     * Pending slots are dropped first, so a partly filled set is never written.
     */
    private void close(boolean preserveState) {
        clearChData();
        try {
            if (_out != null) {
                if (isDebugMask(1))
                    UserMsg.debug(new StringBuffer().append(getName()).append(
                            ": file closed, mSecs=").append(
                            System.currentTimeMillis() - _openT).toString());
                _out.flush();
                _out.close();
            }
        }
        catch (IOException e) {
            UserMsg.error(e);
        }
        // A preserved close skips rename, zip and broadcasts; the names are still cleared at the
        // end because saveShutdownData has already stored them.
        if (!preserveState) {
            // The rename result is not checked; _currentFileName points at the .txt name either
            // way.
            if (_renameAtEnd && _currentBaseName != null) {
                new File(new StringBuffer().append(_currentBaseName).append(
                        ".tmp").toString()).renameTo(
                        new File(new StringBuffer().append(_currentBaseName)
                                .append(".txt").toString()));
                _currentFileName =
                        new StringBuffer().append(_currentBaseName).append(
                                ".txt").toString();
            }
            if (_currentFileName != null) {
                boolean zipped = false;
                if (_zipFiles) {
                    // file has been opened
                    FileOutputStream fileOut = null;
                    ZipOutputStream zipOut = null;
                    BufferedInputStream in = null;
                    try {
                        zipOut =
                                new ZipOutputStream(fileOut = new FileOutputStream(
                                        new StringBuffer().append(
                                                _currentFileName).append(".zip")
                                                .toString()));
                        String entryName =
                                FileUtil.fixPath(_currentFileName);
                        int indexOf;
                        // strip the directories to get the entry name
                        while ((indexOf = entryName
                                .indexOf(File.separatorChar)) >= 0)
                            entryName =
                                    entryName.substring(indexOf + 1);
                        zipOut.putNextEntry(new ZipEntry(entryName));
                        in =
                                new BufferedInputStream(new FileInputStream(
                                        _currentFileName));
                        // A 16384-byte copy buffer; read returns -1 at end of file, which ends the
                        // loop.
                        byte[] buffer = new byte[0x4000];
                        int count = 0;
                        while ((count = in.read(buffer)) >= 0)
                            zipOut.write(buffer, 0, count);
                        zipOut.closeEntry();
                        in.close();
                        zipOut.close();
                        // Set only after the entry and both streams closed without error, so a
                        // failed zip keeps the text file.
                        zipped = true;
                        in = null;
                        // Announces the archive with type zip; the text file is announced
                        // separately below unless ZipNoSource deletes it.
                        Parameters parameters = new Parameters();
                        parameters.setValue("Argc", "3");
                        parameters.setValue("Argv0", "NewFile");
                        parameters.setValue("Argv1",
                                new StringBuffer().append(_currentFileName)
                                        .append(".zip").toString());
                        parameters.setValue("Argv2", "zip");
                        broadcast(parameters);
                        // Thumbnail notices are sent only for non-continuous data.
                        if (!_isContinuousData) {
                            // _isContinuousData is set inside of onArrival
                            parameters = new Parameters();
                            parameters.setValue("Argc", "4");
                            parameters.setValue("Argv0", "NewThumbnail");
                            parameters.setValue("Argv1",
                                    new StringBuffer().append(_currentFileName)
                                            .append(".zip").toString());
                            parameters.setValue("Argv2", "unused.png");
                            parameters.setValue("Argv3", "unused.png");
                            broadcast(parameters);
                        }
                    }
                    catch (IOException e) {
                        // A zip failure is logged only at debug level; zipped stays false, so the
                        // text file is kept and announced.
                        UserMsg.debug(new StringBuffer().append(getName())
                                .append(": Zip failure: ").append(e).toString());
                    }
                    finally {
                        // Each stream is closed on its own, so one close failure does not stop the
                        // others.
                        try {
                            if (in != null)
                                in.close();
                        }
                        catch (IOException ignored) {
                        }
                        try {
                            if (zipOut != null)
                                zipOut.close();
                        }
                        catch (IOException ignored) {
                        }
                        try {
                            if (fileOut != null)
                                fileOut.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                } // ENDTAG: zip/archive support
                // With ZipFiles and ZipNoSource both set, the text file is removed after a
                // successful zip and no text-file NewFile is broadcast. Otherwise the text file
                // is always announced as well.
                if (_zipFiles && _zipNoSource && zipped)
                    new File(_currentFileName).delete();
                else {
                    // _isContinuousData is set inside of onArrival
                    Parameters parameters = new Parameters();
                    // The text file is announced with type event.
                    parameters.setValue("Argc", "3");
                    parameters.setValue("Argv0", "NewFile");
                    parameters.setValue("Argv1", _currentFileName);
                    parameters.setValue("Argv2", "event");
                    broadcast(parameters);
                    if (!_isContinuousData) {
                        parameters = new Parameters();
                        parameters.setValue("Argc", "4");
                        parameters.setValue("Argv0", "NewThumbnail");
                        parameters.setValue("Argv1", _currentFileName);
                        parameters.setValue("Argv2", "unused.png");
                        parameters.setValue("Argv3", "unused.png");
                        broadcast(parameters);
                    }
                }
            }
        }
        // Cleared in every case so the next arriving block opens a new file.
        _currentFileName = null;
        _currentBaseName = null;
        _out = null;
    }

    /**
     * Disabling finalizes the current file like an EOF would, minus the persistent cleanup.
     */
    protected void onDisable() {
        close(false);
    }

    protected void onArrival(String source, SMARTSData data) {
        // Only the first continuous marker is consumed here; it sets the flag and is not stored.
        if (SDManipulator.isContinuousMarker(data) && (!_isContinuousData)) {
            _isContinuousData = true;
            return;
        }
        // EOF finalizes the file and blanks the saved names, both persistent and in config, so a
        // later restart does not append to it.
        if (SDManipulator.isEOFMarker(data)) {
            close(false);
            // get rid of the saved state info if it happens to have been used
            setPersistentParam("SaveCurrentFileName", "");
            getConfig().setValue("SaveCurrentFileName", "");
            setPersistentParam("SaveCurrentBaseName", "");
            getConfig().setValue("SaveCurrentBaseName", "");
            return;
        }
        if (SDManipulator.isSysTriggerInfo(data))
            // not interested
            return;
        // Set before the quit check so rows written during shutdown reach disk immediately.
        if (isShutdownPending())
            // if initiating shutdown, flush every line
            _forcedFlush = true;
        if (isQuit() || (!isEnabled()))
            return;
        synchronized (this) {
            // The first block after a close opens the file, and its nominal start time names it.
            if (_out == null) {
                if (!open(data.getNominalStartTime()))
                    return;
            }
            String digitizerId = data.getDigitizerId();
            int chNumber = data.getChNumber();
            if (isDebugMask(4))
                UserMsg.debug(new StringBuffer().append(getName()).append(
                        ": Data arrival from ").append(digitizerId).append(
                        ", ch").append(chNumber).toString());
            // Slots are scanned in order. The first slot matching digitizer and channel is used;
            // the first empty slot (channel 0) stops the search. An empty slot is claimed only in
            // wildcard mode; in fixed-list mode the block is dropped. For example, in wildcard
            // mode dig1 ch2 followed by dig1 ch1 fills slots 0 and 1 in that order until the sort.
            int chPlace = -1, k;
            for (k = 0; k < _chData.length; k++) {
                if (_digitizerNames[k] != null
                        && digitizerId.equals(_digitizerNames[k])
                        && chNumber == _channelNumbers[k]) {
                    // set it to this position
                    chPlace = k;
                    // Fixed-list slots get their channel ID on first use.
                    if (_channelIDs[k] == null)
                        _channelIDs[k] =
                                SMARTSUtil.GetChID(_digitizerNames[k],
                                        _channelNumbers[k], k);
                    break;
                }
                if (_channelNumbers[k] == 0) {
                    // can take the existing (open) place
                    if (_selectChannels == 0) {
                        _digitizerNames[k] = digitizerId;
                        _channelNumbers[k] = chNumber;
                        // A newly claimed slot means the order must be rebuilt before writing.
                        _sortRequired = true;
                        _channelIDs[k] =
                                SMARTSUtil.GetChID(_digitizerNames[k],
                                        _channelNumbers[k], k);
                        chPlace = k;
                    }
                    break;
                }
            }
            // No matching slot and no claimable empty one.
            if (chPlace < 0)
                // no place for this channel
                return;
            // else stash it here
            if (chPlace >= 0 && chPlace < _chData.length) {
                _chData[chPlace] = data;
                // _nFilled is a cheap first test; isChDataReady then counts non-null slots so a
                // repeated block for one slot is not taken for a full set.
                _nFilled++;
                if (isChDataReady()) {
                    // The sort runs once after slots are claimed; later sets reuse that order
                    // because slot positions no longer change.
                    if (_sortRequired) {
                        sortChannelData();
                        _sortRequired = false;
                    }
                    storeChData();
                    // The slots are emptied for the next set, but the file stays open.
                    clearChData();
                }
            }
            else if (isDebugMask(2))
                UserMsg.debug(
                        new StringBuffer().append(getName()).append(
                                ": Ignored input.").toString());
        }
    }

    // in-place bubble sort by sortableName, keeping the parallel channel
    // arrays in step
    private void sortChannelData() {
        // Repeated bubble passes until one pass makes no swap. Each swap moves the block together
        // with its name, number and ID so the parallel arrays stay aligned.
        boolean exchanging = true;
        while (exchanging) {
            exchanging = false;
            for (int j = 0; j < _chData.length - 1; j++)
                if (sortableName(j).compareTo(sortableName(j + 1)) > 0) {
                    String dig = _digitizerNames[j];
                    int chNum = _channelNumbers[j];
                    String chID = _channelIDs[j];
                    SMARTSData chdata = _chData[j];
                    _digitizerNames[j] = _digitizerNames[j + 1];
                    _channelNumbers[j] = _channelNumbers[j + 1];
                    _channelIDs[j] = _channelIDs[j + 1];
                    _chData[j] = _chData[j + 1];
                    _digitizerNames[j + 1] = dig;
                    _channelNumbers[j + 1] = chNum;
                    _channelIDs[j + 1] = chID;
                    _chData[j + 1] = chdata;
                    exchanging = true;
                }
        }
    }

    // shouldn't be too many issues with 3-digit digitizer numbers
    private String sortableName(int index) {
        // Builds keys such as dig005_C012 for digitizer dig5, channel 12. The first three
        // characters of the name are replaced by dig, so names need at least three characters.
        // Numbers are zero-padded to three digits so string order matches numeric order up to 999.
        String chStr;
        String digPrefix;
        String digStr;
        if (_chData[index] == null)
            // make null channels sort last
            return "ZZZZZZ";
        chStr = "" + _channelNumbers[index];
        while (chStr.length() < 3)
            // channel number is at least 3 digits
            chStr = "0" + chStr;
        // "Cxxx" notation
        chStr = new StringBuffer().append("C").append(chStr).toString();
        digPrefix = "dig";
        digStr = _digitizerNames[index].substring(3);
        // digitizer number is at least 3 digits
        while (digStr.length() < 3)
            digStr = "0" + digStr;
        return new StringBuffer().append(digPrefix).append(digStr).append("_")
                .append(chStr).toString();
    }

    /**
     * Resets both the slots and _nFilled.
     */
    private void clearChData() {
        for (int i = 0; i < _chData.length; i++)
            _chData[i] = null;
        _nFilled = 0;
    }

    /**
     * Example: 4 slots and 4 stores, two of them into the same slot, give _nFilled 4 but count 3,
     * so the set is not ready. Wildcard mode compares against the current live channel count,
     * fixed-list mode against the list size.
     */
    private boolean isChDataReady() {
        int k, count;
        if (_nFilled < _fullCount)
            // not a full complement of channels yet
            return false;
        for (k = count = 0; k < _chData.length; k++)
            if (_chData[k] != null)
                count++;
        if (_selectChannels == 0) {
            if (count < getLiveChannels())
                return false;
        }
        else {
            if (count < _selectChannels)
                return false;
        }
        return true;
    }

    private void storeChData() {
        // The longest channel sets the row count and supplies the time column; with no blocks,
        // maxSamples stays -1 and nothing is written.
        int i, j, k, maxSamples = -1, longestIndex = -1;
        long time;
        int[] samples = null;
        SMARTSData chData;
        for (k = 0; k < _chData.length; k++) {
            chData = _chData[k];
            if (chData == null)
                continue;
            if (maxSamples < chData.getNSamples()) {
                maxSamples = chData.getNSamples();
                longestIndex = k;
            }
        }
        try {
            // Example: A has 100 samples, B a single 1 SPS sample and C 50 samples, giving 100
            // rows. Every row repeats B's value, and C prints 0 in rows 50 to 99.
            for (j = 0; j < maxSamples; j++) {
                _outBuf.setLength(0);
                if (_timeColumn) {
                    // fill in time column
                    time = _chData[longestIndex].getSampleTime(j);
                    _outBuf.append(Misc.places(time, 3));
                }
                for (k = 0; k < _chData.length; k++) {
                    chData = _chData[k];
                    if (chData == null)
                        continue;
                    // A tab precedes every value after the first field, whether that field is the
                    // time or the first channel.
                    if (_outBuf.length() > 0)
                        _outBuf.append("\t");
                    if (j >= chData.getNSamples()) {
                        if (chData.getSPS() == 1
                                && chData.getNSamples() == 1) {
                            // a single 1 SPS sample is repeated on every row
                            samples = chData.getSamples();
                            // Floating output appends the double quotient; integer output appends
                            // the raw sample through _iToA.
                            if (_floatingPointOut)
                                _outBuf.append(samples[0] / _scaleFactor);
                            else
                                _iToA.append(_outBuf, samples[0]);
                        }
                        else
                            _outBuf.append("0");
                    }
                    else {
                        samples = chData.getSamples();
                        if (_floatingPointOut)
                            _outBuf.append(samples[j] / _scaleFactor);
                        else
                            _iToA.append(_outBuf, samples[j]);
                    }
                }
                // Written row by row; without forced flush, rows sit in the BufferedWriter until
                // close.
                _out.write(_outBuf.toString());
                // terminate line
                _out.newLine();
                if (_forcedFlush)
                    _out.flush();
            }
        }
        catch (Exception e) {
            // Any failure ends this set's remaining rows, but the file stays open for later sets.
            UserMsg.error(e);
        }
    }

    /**
     * The module reports itself in the Debug category.
     */
    public String getCategory() {
        return "Debug";
    }
}
