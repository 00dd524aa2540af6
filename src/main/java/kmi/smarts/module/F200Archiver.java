package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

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

/**	Basic tabular archiving module. This routine writes synchronized tabular row data into
a text file. Each row consists of a single sample from each selected channel; channels are ordered
by digitizer then channel number.

The output file lines contain the sample values separated by tabs; each line is closed by a
line separator.

<b>Configuration file parameters (F200Archiver):</b><br>
<ul>
<li><b>SMARTSId</b>:A string identifying the SMARTS server (optional). If omitted as blank,
    the name will default to the "SMARTSId" value from the RuntimeParams if set, else the
    phrase "KMI" is used.</li>
<li><b>OutputDir</b>: Directory in the system file space where the output files are kept.</li>
<li><b>DirLayout</b> (string): If "BYDATE" (the initial default), files are located in
    subdirectories named with the calendar date of the recording, created when needed.
    If "STATION" is selected, a subdirectory named with the SMARTS id is used.
    Otherwise the output files are stored directly in the specified directory.</li>
<li><b>ForcedFlush</b>: If (boolean) true, file data is flushed after each row; else standard Java
    buffering is utilized.</li>
<li><b>Channels</b>: The list of channels to be written; if not specified, the default is "*",
    selecting all channels.</li>
<li><b>DataRate</b>: The logging rate in seconds.</li>
<li><b>ScaleDivisor</b>: If non-unity, data values are divided by it and written as floating
    point numbers.</li>
</ul>

<p><b>Messages Sent:</b>
<ul>
<li>NewFile and NewThumbnail broadcasts when an output file is closed</li>
</ul>

<p><b>Messages Received:</b>
<ul>
<li>EOF markers, which close the current output file</li>
</ul>

@see SMARTSModule
*/

public class F200Archiver extends SMARTSModule {
    private SMARTSData[] _chData = null;
    private BufferedWriter _out = null;
    private String _outputDir = null;
    private boolean _floatingPointOut = false;
    private boolean _forcedFlush = false;
    private int _dataRate = 30;
    private double _scaleDivisor = 0.0;
    private int _nChannels = 0;
    protected int _selectChannels = 0;
    protected String[] _digitizerNames;
    protected String _masterDigitizer;
    protected int[] _channelNumbers;
    protected String[] _channelIDs;
    protected String _smartsID;
    protected boolean _sortRequired = true;
    protected boolean _powerCycledMode = false;
    protected String _currentFileName = null;
    protected String _dirLayout = "BYDATE";
    private TimeZone _timeZone = TimeZone.getTimeZone("GMT");
    private StringBuffer _outBuf = new StringBuffer();
    private long _openT = 0;
    private int _fullCount = 0, _nFilled = 0;
    private IToA _iToA = new IToA();
    
    protected void onCreate() throws SMARTSException {
    }
    
    protected void onInit() {
        final String SL = "" + Misc.FILESEP;
        
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", SL + "data" + SL + "events" + SL));
        _dirLayout = getConfig().getValue("DirLayout", "BYDATE");
        // DataRate is given in seconds but kept in milliseconds, so the default 30 becomes 30000.
        // This lets it be compared directly with the millisecond start times below.
        _dataRate = 1000 * getConfig().getInt("DataRate", 30);
        _scaleDivisor = getConfig().getDouble("ScaleDivisor", 1000.);
        // Any divisor other than exactly 1 switches the output to floating point. The default of
        // 1000 therefore gives floating output unless 1 is configured.
        if (_scaleDivisor != 1.) _floatingPointOut = true;
        _nChannels = getLiveChannels();
        _forcedFlush = getConfig().getBoolean("ForcedFlush", false);
        _powerCycledMode = getHardwareConfig().getBoolean("PowerCycledMode", false);
        Parameters rparams = RuntimeParams.getParams();

        _smartsID = getConfig().getValue("SMARTSId", "");
        if (_smartsID.length() == 0) {
            _smartsID = rparams.getValue("SMARTSId",  "");
            if (_smartsID.length() == 0) _smartsID = "KMI";
        }
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        _channelIDs = new String[_nChannels];
        // A channel number of 0 marks a slot as free. The lookup in onArrival depends on this.
        for (int i = 0; i < _nChannels; i++) _channelNumbers[i] = 0;
        _selectChannels = SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), 
                    _digitizerNames, _channelNumbers);
        // This needs at least one live channel; with none, index 0 is out of range.
        _masterDigitizer = _digitizerNames[0];
        // A result of 0 means every channel is wanted. The slots then start empty and are claimed
        // in arrival order, so they must be sorted once. With an explicit list, the slots keep the
        // list order and no sort is done.
        if (_selectChannels == 0) {
            _chData = new SMARTSData[_nChannels];
            _fullCount = _nChannels;
            _sortRequired = true;
        } else {
            _chData = new SMARTSData[_selectChannels];
            _fullCount = _selectChannels;
            _sortRequired = false;
        }
        if (_powerCycledMode && getConfig().getBoolean("PowerCycledDataSave", false)) {
            // The saved file is reopened only if the column count still matches, so appended rows
            // keep the same width.
            if (getConfig().getInt("SaveDataChanLength", 0) == _chData.length) {
                _currentFileName = getConfig().getValue("SaveCurrentFileName");
                if (_currentFileName != null && _currentFileName.length() > 0) {
                    try {
                        // Append mode keeps the rows written before the power cycle.
                        _out = new BufferedWriter(new FileWriter(_currentFileName, true));
                    } catch (IOException e) {
                        UserMsg.error(e);
                    }
                }
            }
            // The flag is cleared so that a later start does not reopen the file, unless onQuit
            // sets it again.
            setTransientParam("PowerCycledDataSave", "false");
        }
        setReadyForShutdown();
    }
    
    protected void onQuit() {
        // The state must be saved before close(), which clears _out and _currentFileName.
        if (_powerCycledMode && _out != null) {
            setTransientParam("SaveDataChanLength", "" + _chData.length);
            setTransientParam("SaveCurrentFileName", _currentFileName);
            setTransientParam("PowerCycledDataSave", "true");
        }
        close();
    }
    
    private boolean open(long startTime) {
        boolean opened = false;
        _openT = System.currentTimeMillis();
        close();
        if (isShutdownPending()) return opened;
        // Directory settings are reread only here, so a config change takes effect with the next
        // file.
        if (isConfigChanged()) rereadDynamicParameters();
        if (isDebugMask(1)) {
            UserMsg.debug("F200Archiver: " + getName() +", file open.");
        }
        
        try {
            Calendar cal = Calendar.getInstance(_timeZone);
            cal.setTime(new Date(startTime));
            String yy = Misc.itoa(cal.get(Calendar.YEAR), 4);
            String dateStamp = yy + Misc.itoa(cal.get(Calendar.MONTH)+1, 2)
                    + Misc.itoa(cal.get(Calendar.DATE), 2);
            String baseName = dateStamp+Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2)
                    + Misc.itoa(cal.get(Calendar.MINUTE),2) + Misc.itoa(cal.get(Calendar.SECOND),2);
            // The name has the form yyyyMMddHHmmss.<seconds>.txt in GMT, so a 30 s rate ends in
            // ".30.txt".
            String fileName = baseName + "." + (_dataRate/1000) + ".txt";
        
            String outDir = modifiedDirectory(_outputDir, _dirLayout, startTime);
            File outD = new File(outDir);
            // If mkdirs fails, the FileWriter below throws, the error is logged and no file is
            // open.
            if (!outD.isDirectory()) outD.mkdirs();
            // The name is joined without a separator, so outDir must end in one. The BYDATE and
            // STATION layouts append it.
            _currentFileName = outDir + fileName;
            _out = new BufferedWriter(new FileWriter(_currentFileName));
            opened = true;
        } catch (IOException e) {
            UserMsg.error(e);
            _currentFileName = null;
        }
        return opened;
    }
    
    /** Reread selected dynamic parameters from config on config change */
    protected void rereadDynamicParameters() {
        final String SL = "" + Misc.FILESEP;
        
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", SL + "data" + SL + "events" + SL));
        // Here a missing DirLayout falls back to FLAT, which matches no layout, so files go
        // straight into OutputDir.
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
    }

    public String modifiedDirectory(String baseDir, String layout, long startTime) {
        // The layout name is matched without regard to case.
        String lay1 = layout.toUpperCase();
        if (lay1.equals("BYDATE")) {
            Calendar cal = Calendar.getInstance(_timeZone);
            cal.setTime(new Date(startTime));
            String yy = Misc.itoa(cal.get(Calendar.YEAR), 4);
            String dateStamp = yy + Misc.itoa(cal.get(Calendar.MONTH)+1, 2)
                    + Misc.itoa(cal.get(Calendar.DATE), 2);
            baseDir = baseDir + dateStamp + Misc.FILESEP;
        } else if (lay1.equals("STATION")) {
            baseDir = baseDir + _smartsID + Misc.FILESEP;
        }
        return baseDir;
    }
    
    private void close() {
        clearChData();
        try {
            if (_out != null) {
                if (isDebugMask(1)) {
                    UserMsg.debug("F200Archiver: " + getName() + ", file closed, mSecs="
                            + (System.currentTimeMillis() - _openT));
                }
                _out.close();
            }
        } catch (IOException e) {
            UserMsg.error(e);
        }
        // NewFile and NewThumbnail are broadcast only when a file name is set. Clearing it below
        // stops a second close from announcing the same file again.
        if (_currentFileName != null) {
            Parameters parms = new Parameters();
            parms.setValue("Argc", "3");
            parms.setValue("Argv0", "NewFile");
            parms.setValue("Argv1", _currentFileName);
            parms.setValue("Argv2", "f200event");
            broadcast(parms);
            parms = new Parameters();
            parms.setValue("Argc", "4");
            parms.setValue("Argv0", "NewThumbnail");
            parms.setValue("Argv1", _currentFileName);
            parms.setValue("Argv2", "unused.png");
            parms.setValue("Argv3", "unused.png");
            broadcast(parms);
        }
        _currentFileName = null;
        _out = null;
    }
    
    /** Called when module transitions to disabled state */
    protected void onDisable() { close(); }
    
    /** Called as SMARTSData object arrives and requires processing
     @param sourceName The source identifier
     @param sd The received data object to be processed.
     */
  protected void onArrival(String sourceName, SMARTSData sd) {
    // After an EOF, the next data object opens a new file named after its own start time.
    if (SDManipulator.isEOFMarker(sd)) {
        close();
        return;
    }
    if (SDManipulator.isSysTriggerInfo(sd)) {
        return;
    }
        if (isQuit()) return;
        if (!isEnabled()) return;
        synchronized(this) {
            if (_out == null) {
                if (!open(sd.getNominalStartTime())) return;
            }
            // Only objects whose start time is an exact multiple of the rate are logged. At 30000
            // ms, starts at :00 and :30 of each minute pass. A file may already have been opened
            // by an object that is skipped here.
            if (sd.getNominalStartTime() % _dataRate != 0) return;
            String dName = sd.getDigitizerId();
            int dChan = sd.getChNumber();
            if (isDebugMask(4)) {
                UserMsg.debug(getName() + ": Data arrival from " + dName + ", ch" + dChan);
            }
            int digno = -1;
            // Slots holding another channel are skipped. The first free slot is claimed in
            // all-channel mode. In list mode, reaching a free slot means the channel is not in the
            // roster.
            for (int i = 0; i < _chData.length; i++) {
                if (_digitizerNames[i] != null && dName.equals(_digitizerNames[i])
                        && dChan == _channelNumbers[i]) {
                    digno = i;
                    // Channel IDs for listed channels are built lazily on their first arrival.
                    if (_channelIDs[i] == null) {
                        _channelIDs[i] = SMARTSUtil.GetChID(_digitizerNames[i],
                                _channelNumbers[i], i);
                    }
                    break;
                } else if (_channelNumbers[i] != 0) {
                    continue;
                } else if (_selectChannels == 0) { // all channels selected: take this slot for the new channel
                    _digitizerNames[i] = dName;
                    _channelNumbers[i] = dChan;
                    digno = i;
                    _sortRequired = true;
                    _channelIDs[i] = SMARTSUtil.GetChID(_digitizerNames[i],
                    _channelNumbers[i], i);
                    break;
                } else break; // ignore this data object, not in roster
            }
            if (digno < 0) return; // not a selected channel
            if (digno >= 0 && digno < _chData.length) {
                _chData[digno] = sd;
		// This counts arrivals, not distinct slots: a repeat for the same slot overwrites the data
		// and counts again. For that reason isChDataReady also checks that every slot is filled.
		_nFilled++;
                if (isChDataReady()) {
                    // The sort runs only once. Later arrivals find their sorted slots by digitizer
                    // name and channel number.
                    if (_sortRequired) {
                        sortChannelData();
                        _sortRequired = false;
                    }
                    storeChData();
                    clearChData();
                }
            } else if (isDebugMask(2)) {
                UserMsg.debug("F200Archiver: " + getName() + " Ignored input.");
            }
        }
    }
    
    /** Reorganize the internal arrays so that the channel data groups are
    listed in ascending order as digitizer:channel. */
    private void sortChannelData() {
        // This is a bubble sort that swaps all four parallel arrays together, so names, numbers,
        // IDs and data stay aligned.
        boolean didSwap = true;
        
        while (didSwap) {
            didSwap = false;
            for (int i = 0; i < _chData.length-1; i++) {
                if (sortableName(i).compareTo(sortableName(i+1)) > 0) {
                    // swap data channels with item after.
                    String nam = _digitizerNames[i];
                    int num = _channelNumbers[i];
                    String chid = _channelIDs[i];
                    SMARTSData data = _chData[i];
                    _digitizerNames[i] = _digitizerNames[i+1];
                    _channelNumbers[i] = _channelNumbers[i+1];
                    _channelIDs[i] = _channelIDs[i+1];
                    _chData[i] = _chData[i+1];
                    _digitizerNames[i+1] = nam;
                    _channelNumbers[i+1] = num;
                    _channelIDs[i+1] = chid;
                    _chData[i+1] = data;
                    didSwap = true;
                }
            }
        }
    }
    private String sortableName(int ith) {
        String num1 = _channelNumbers[ith] + ""; // implicit conversion
        while (num1.length()<3) num1 = "0" + num1;
        num1 = "C" + num1;
        String prefix = "dig";
        // This assumes digitizer names have at least three leading characters before the number.
        // For example, "dig7" with channel 12 sorts as "dig007_C012".
        String nam = _digitizerNames[ith].substring(3);
        while (nam.length() < 3) nam = "0" + nam;
        return prefix + nam + "_" + num1;
    }

    private void clearChData() {
        for (int i = 0; i < _chData.length; i++) _chData[i] = null;
	_nFilled = 0;
    }
    private boolean isChDataReady() {
        if (_nFilled < _fullCount) return false;
        for (int i = 0; i < _chData.length; i++) {
            if (_chData[i] == null) return false;
        }
        return true;
    }
    /** Write one tab-separated row per sample for all channels to the output file. */
    private void storeChData() {
        // The row count is the largest sample count of any channel.
        int maxSamp = _chData[0].getNSamples(), maxch=0;
	int[] outData = null;

        for (int i = 0; i < _chData.length; i++) {
            SMARTSData sd = _chData[i];
            if (maxSamp < sd.getNSamples()) {
                maxSamp = sd.getNSamples();
                maxch = i;
            }
        }

        // Now build the output tabular format strings and send.
        try {
            for (int ns = 0; ns < maxSamp; ns+= 1) {
                _outBuf.setLength(0);
                for (int i = 0; i < _chData.length; i++) {
                    SMARTSData sd = _chData[i];
                    if (ns >= sd.getNSamples()) {
                        // past end: repeat a single 1-sps sample, else write a zero
                        if (sd.getSPS() == 1 && sd.getNSamples() == 1) {
                            int[] smps = sd.getSamples();
                            if (_floatingPointOut) {
                                // With the default divisor, a sample of 12345 is written as
                                // 12.345.
                                _outBuf.append(((double) smps[0])/_scaleDivisor);
                            } else {
                                _iToA.append(_outBuf, smps[0]);
                            }
                            // Every value, including the last on a row, is followed by a space and
                            // a tab.
                            _outBuf.append(" \t");
                        } else {
                            _outBuf.append("0 \t");
                        }
                    } else {
                        int[] smps = sd.getSamples();
                        if (_floatingPointOut) {
                            _outBuf.append(((double) smps[ns])/_scaleDivisor);
                        } else {
                            _iToA.append(_outBuf, smps[ns]);
                        }
                        _outBuf.append(" \t");
                    }
                }
                _out.write(_outBuf.toString());
                _out.newLine();
                if (_forcedFlush) _out.flush();
            }
        } catch (Exception e) {
            UserMsg.error(e);
        }
    }
    
    public String getCategory() { return "Debug"; }
    
}
