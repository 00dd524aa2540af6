/*
 * Buffers incoming data packets and writes each configured channel to a temporary sample file with
 * a header of running statistics, which a formatter thread then turns into finished output.
 * onArrival only queues a packet. ArrivalThread takes packets off that queue one at a time and
 * passes each to arrivalHandler. arrivalHandler applies the data-flow and sample-rate rules,
 * records trigger-state changes and appends a one-second record to the channel's .tmp file. An EOF
 * marker closes the pending files through FormatterThread.newFiles, which renames .tmp to .dat and
 * wakes the subclass formatter blocked in waitForNewFiles. In power-cycled mode the per-channel
 * state is saved to the persistent config on close and restored in onInit, so an interrupted file
 * can continue.
 */
package kmi.smarts.lib;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Subclasses supply the file suffix, the trigger-info header lines, system trigger handling and
 * the FormatterThread stored in _Thread. isReadyForShutdown, onDisable and the EOF path use
 * _Thread without a null check, so it must be set before they run.
 */
public abstract class EvtArchiver extends SMARTSModule {

    /**
     * Root folder for finished output, read in onCreate and rereadDynamicParameters;
     * modifiedDirectory can append one more level to such a path.
     */
    protected String _outputDir = null;

  //Clock quality per digitizer, saved with the power cycle state
  protected int[] _clockValue;
    /**
     * Parallel to _clockValue: slot i holds the digitizer id whose clock quality sits in
     * _clockValue[i]. An empty string marks a free slot, and handleExtendedData fills free slots
     * in the order digitizers first report.
     */
    protected String[] _clockChanName;

    /**
     * Set in onCreate whenever ScaleDivisor is not 1; samples are then divided as doubles before
     * truncation to int.
     */
    protected boolean _floatingPointOut = false;
    /**
     * The 0 here is replaced in onCreate, whose config default is 1.
     */
    protected double _scaleDivisor = 0;

    /**
     * Number of live channels; every per-channel array below is sized to it in onInit.
     */
    protected int _nChannels = 0;
    protected String _smartsID = "";
    protected String _networkID = "";
    protected int _serialNo = 0;
    /**
     * modifiedDirectory recognises BYDATE, STATION and NETWORK in any case; any other value, such
     * as the default FLAT, adds no folder level.
     */
    protected String _dirLayout = "FLAT";

    /**
     * Result of SMARTSUtil.GetChanList. When it is 0, arrivalHandler may claim the first free slot
     * for any new digitizer and channel pair; otherwise only listed channels are archived.
     */
    protected int _selectChannels = 0;
    /**
     * Parallel channel tables indexed by slot. A slot whose _channelNumbers entry is 0 counts as
     * free in arrivalHandler.
     */
    protected String[] _digitizerNames;
    protected int[] _channelNumbers;
    protected String[] _channelIDs;

    /**
     * Rate and start times are fixed by the first packet of each temp file, and all of its records
     * use this rate.
     */
    protected int[] _channelSPS;
    protected long[] _channelNomStart;
    protected long[] _channelStart;
    /**
     * Start time of the previous packet on this channel, used by the time-tear check in
     * arrivalHandler.
     */
    protected long[] _channelLastTime;
    /**
     * Holds the time before which sample-rate warnings for the channel are held back; it is set
     * two hours into the future when a warning prints.
     */
    protected long[] _lastSPSErrorTime;
    /**
     * Samples recorded in the current file, counting padding. A value of 0 means the next accepted
     * packet starts a new temp file.
     */
    protected int[] _sampleCount;
    /**
     * Largest absolute scaled sample; _signedMax keeps the same sample with its sign and
     * _maxmintime its sample offset in the file.
     */
    protected int[] _maxv;
    protected int[] _signedMax;
    protected int[] _maxmintime;
    /**
     * Largest and smallest scaled samples and their sample offsets, counted from the start of the
     * current file.
     */
    protected int[] _max;
    protected int[] _maxtime;
    protected int[] _min;
    protected int[] _mintime;

    /**
     * Running sum of scaled samples, not including padding; the header writes it next to Samples.
     */
    protected long[] _meanAccum;

    /**
     * Open stream for each channel's .tmp file, or null when no file is open.
     */
    protected DataOutputStream[] _tempFile;
    /**
     * Base path without extension; GetExtensionPrefix() plus "tmp", "hdr" or "dat" is appended to
     * form each file name.
     */
    protected String[] _tempFileName;


    //Archive data arrival and config info
    protected boolean _dataFlowLimited = false;
    /**
     * Set by restrictAllDataFlow. While the flow is limited it makes EOF markers pass only when
     * some rate is allowed.
     */
    protected boolean _eofsLimited = false;
    /**
     * Fixed list of MAX_SAMPLERATES allowed rates in which 0 marks an empty slot. It stays null
     * until onInit calls unrestrictedDataFlow.
     */
    protected int[] _allowedSPS = null;
    protected boolean _julianDay = false;
    /**
     * PowerCycled or PowerCycledMode from the hardware config. It makes close save state instead
     * of finishing files, and delays isReadyForShutdown.
     */
    protected boolean _powerCycledMode = false;
    /**
     * Parsed from OnlySPS; values of 0 or less turn off the single-rate check in arrivalHandler.
     */
    protected int _onlySPS = 0;

    /**
     * TriggerState entries, one for each change of trigger flag seen since the last reset. Every
     * header rewrite lists them all.
     */
    protected Vector _triggerStateVector = new Vector();
    protected boolean _lastTriggerState = false;
    protected long _lastTriggerTime = -1;
    /**
     * Rate-limit timestamps for conditionalSleep, and the time of the latest onArrival, which
     * isReadyForShutdown checks.
     */
    protected long _lastSleepTime = 0;
    protected long _lastBusyBroadcast = 0;
    protected long _lastArrivalTime = 0;

    /**
     * Shared across instances, so each archiver gets a distinct _formatterIx in creation order.
     */
    protected static int _formatterCount = 0;
    protected int _formatterIx = 0;

    private static final int MAX_SAMPLERATES = 5;
    /**
     * Passed to FileBasedTempDataArray when createThumbnail reads samples back.
     */
    private static final int MAXARRAY = 40000;
    private ArrivalThread _arrivalThread = new ArrivalThread();
    /**
     * Queue between onArrival, the producer, and ArrivalThread, the consumer. Vector's own
     * synchronisation guards the add, the peek and the remove.
     */
    private Vector _dataVector = new Vector();

    /**
     * Round-robin state for flushTempFile: the channel whose header is due next and the earliest
     * time it may be rewritten.
     */
    private int _flushChannel = 0;
    private long _flushTime = 0;

    /**
     * Set by a continuous marker. It picks "continuous" or "event" for NewFile broadcasts, turns
     * off thumbnails, and removes the 1000 SPS exemption in arrivalHandler.
     */
    protected boolean _isContinuousData = false;

    /**
     * ZipSingleFiles forces ZipFiles on, in onCreate as well as in rereadDynamicParameters.
     */
    protected boolean _zipFiles = false;
    protected boolean _zipSingleFiles = false;
    protected boolean _zipNoSource = false;

    protected String _dataDirectory = null;
    /**
     * Set in onCreate to the png folder under DataDir; createThumbnail writes images there and
     * NewFile image broadcasts name it.
     */
    protected String _pngDirectory = null;

//Statistics
  int _archFlush = 0;
  /**
   * Debug counters and the next report times, used only when debug mask 16 is set; each report
   * goes out at most once per REPORT_INTERVAL.
   */
  int _archArrival = 0;
  int _archWrite = 0;
  int _archCompl = 0;
  long _archFlushReport =0;
  long _archArrivalReport =0;
  long _archWriteReport =0;
  long _archComplReport =0;
  long REPORT_INTERVAL = 120000; //every 2 minutes

//Formatter Thread
  protected FormatterThread _Thread = null;



  /**
   * Reads the static settings when the module is created. _formatterIx comes first, so each
   * instance takes the next index from the shared counter.
   */
  protected void onCreate() {
        _formatterIx = _formatterCount++;

        String defPath = Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP;
        _outputDir = getConfig().getValue("OutputDir", defPath);
        _outputDir = FileUtil.fixPath(_outputDir); //fixes path delimiters

        // A trailing separator is added so the png path below is built by plain concatenation; for
        // example "/data" becomes "/data/png/".
        _dataDirectory = RuntimeParams.getParams().getValue("DataDir", "");
        _dataDirectory = FileUtil.fixPath(_dataDirectory);
        if (!_dataDirectory.endsWith(File.separator)) {
            _dataDirectory += File.separator;
        }
        _pngDirectory = _dataDirectory + "png" + File.separator;
        _julianDay = getConfig().getBoolean("Julian", false);
        _scaleDivisor = getConfig().getDouble("ScaleDivisor", 1);
        // Any divisor other than exactly 1 switches to floating-point scaling; the integer path in
        // arrivalHandler is used only for 1.
        if (_scaleDivisor != 1) {
            _floatingPointOut = true;
        }
        _powerCycledMode = getHardwareConfig().getBoolean(
                "PowerCycledMode", false);
        // PowerCycled is read with PowerCycledMode as its default, so PowerCycled wins when both
        // keys are set.
        _powerCycledMode = getHardwareConfig().getBoolean(
                "PowerCycled", _powerCycledMode);
        String onlySps = getConfig().getValue("OnlySPS", "Unused");
        _onlySPS = Misc.atoi(onlySps);
        // "NONE", in any case, leaves the temp folder at the FileUtil default; other values are
        // fixed up and installed as the temp folder that FileUtil.getKMITempDir returns later.
        String tempDir = getSMARTSConfig().getValue("TempDataDir", "NONE");
        if (tempDir != null && !tempDir.equalsIgnoreCase("NONE")) {
            tempDir = FileUtil.fixPath(tempDir);
            FileUtil.setKMITempDir(tempDir);
        }
        _zipFiles = getConfig().getBoolean("ZipFiles", false);
        _zipSingleFiles = getConfig().getBoolean("ZipSingleFiles", false);
        if (_zipSingleFiles)
            _zipFiles = true;
        _zipNoSource = getConfig().getBoolean("ZipNoSource", false);
    }


  /**
   * Allocates and fills the per-channel state. The arrays must exist before initSMARTSStorage and
   * GetChanList use them, and any saved power-cycle state overwrites those values. The arrival
   * thread starts only after all of this is done.
   */
  protected void onInit() {
        Parameters params = RuntimeParams.getParams();
        _nChannels = getLiveChannels();

        //Size the clock arrays to the number of configured digitizers
        int clockArraySize = 0;
        // Counts the digitizers as dig1.Name, dig2.Name and so on up to the first key that is
        // missing. For example, dig1 and dig2 set with dig3 absent gives 2.
        while (params.getValue("dig" + (clockArraySize + 1) + ".Name") != null)
            clockArraySize++;
        _clockValue = new int[clockArraySize];
        _clockChanName = new String[clockArraySize];
        for (int ixClock = 0; ixClock < clockArraySize; ixClock++) {
            _clockValue[ixClock] = 0;
            _clockChanName[ixClock] = "";
        }

        // Looks up SMARTSId in the module config, then in the runtime params, and falls back to
        // "KMI"; NetworkId below follows the same chain.
        _smartsID = getConfig().getValue("SMARTSId", "");
        if (_smartsID.length() == 0) {
            _smartsID = params.getValue("SMARTSId", "");
            if (_smartsID.length() == 0)
                _smartsID = "KMI";
        }
        // A serial number of 0 in the runtime params means unset, so the registration config is
        // tried next.
        _serialNo = params.getInt("SerialNumber", 0);
    if (_serialNo == 0)  {
      _serialNo = getRegistrationConfig().getInt("SerialNumber", 0);
    }

        _networkID = getConfig().getValue("NetworkId", "");
        if (_networkID.length() == 0) {
            _networkID = params.getValue("NetworkId", "");
            if (_networkID.length() == 0)
                _networkID = "KMI";
        }

        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        _channelIDs = new String[_nChannels];
        _channelSPS = new int[_nChannels];
        _channelStart = new long[_nChannels];
        _channelNomStart = new long[_nChannels];
        _channelLastTime = new long[_nChannels];
        _sampleCount = new int[_nChannels];
        _maxv = new int[_nChannels];
        _signedMax = new int[_nChannels];
        _maxmintime = new int[_nChannels];
        _max = new int[_nChannels];
        _maxtime = new int[_nChannels];
        _min = new int[_nChannels];
        _mintime = new int[_nChannels];
        _meanAccum = new long[_nChannels];
        _tempFile = new DataOutputStream[_nChannels];
        _tempFileName = new String[_nChannels];
        _lastSPSErrorTime = new long[_nChannels];
        for (int ctIx = 0; ctIx < _nChannels; ctIx++) {
            _channelNumbers[ctIx] = 0;
            _lastSPSErrorTime[ctIx] = 0;
        }

        initSMARTSStorage();
        // Fills _digitizerNames and _channelNumbers from the Channels list; the default "*"
        // selects all channels.
        _selectChannels = SMARTSUtil.GetChanList(getConfig().getValue(
                "Channels", "*"), _digitizerNames, _channelNumbers);

        //Check to see if state error on startup.
        if (PowerCycleSupport.stateRestoreError())
            setPersistentParam("PowerCycledDataSave", "false");

        //Check for power cycle mode restore
        if (_powerCycledMode
                && getPersistentConfig().getBoolean(getName() + ".PowerCycledDataSave",
                        false)) {
            // State is restored only when both saved counts match the current digitizer count and
            // _nChannels. If either differs, the reset values from initSMARTSStorage stay, and the
            // save flag is still cleared below.
            int chanLength = getPersistentConfig().getInt(
                    getName() + ".SaveClockChanLength", 0);
            if (chanLength == clockArraySize) {
                chanLength = getPersistentConfig().getInt(
                        getName() + ".SaveDataChanLength", 0);
                if (chanLength == _nChannels) {
                    for (int ixChan = 0; ixChan < clockArraySize; ixChan++) {
                        _clockValue[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveClockValue" + ixChan, 0);
                        _clockChanName[ixChan] = getPersistentConfig().getValue(
                                getName() + ".SaveClockChanName" + ixChan, "");
                    }

                    for (int ixChan = 0; ixChan < _nChannels; ixChan++) {
                        _digitizerNames[ixChan] = getPersistentConfig().getValue(
                                getName() + ".SaveDigitizerNames" + ixChan);
                        _channelNumbers[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveChannelNumbers" + ixChan, 0);
                        _channelIDs[ixChan] = getPersistentConfig().getValue(
                                getName() + ".SaveChannelIDs" + ixChan);
                        _channelSPS[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveChannelSPS" + ixChan, 0);
                        _channelNomStart[ixChan] = getPersistentConfig().getLong(
                                getName() + ".SaveChannelNomStart" + ixChan, 0);
                        _channelStart[ixChan] = getPersistentConfig().getLong(
                                getName() + ".SaveChannelStart" + ixChan, 0);
                        _channelLastTime[ixChan] = getPersistentConfig().getLong(
                                getName() + ".SaveChannelLastTime" + ixChan, 0);
                        _sampleCount[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveSampleCount" + ixChan, 0);
                        // The fallback values match the reset values in initSMARTSStorage, so a
                        // missing key acts like an empty file.
                        _maxv[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMaxV" + ixChan, Integer.MIN_VALUE);
                        _signedMax[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveSignedMax" + ixChan,
                                Integer.MIN_VALUE);
                        _maxmintime[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMaxMinTime" + ixChan, 0);
                        _max[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMax" + ixChan, Integer.MIN_VALUE);
                        _maxtime[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMaxTime" + ixChan, 0);
                        _min[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMin" + ixChan, Integer.MAX_VALUE);
                        _mintime[ixChan] = getPersistentConfig().getInt(
                                getName() + ".SaveMinTime" + ixChan, 0);
                        _meanAccum[ixChan] = getPersistentConfig().getLong(
                                getName() + ".SaveMeanAccum" + ixChan, 0);
                        _tempFileName[ixChan] = getPersistentConfig().getValue(
                                getName() + ".SaveTempFileName" + ixChan);
                        //
                        //Attempt to recover event data.
                        //
                        String tmpFile = _tempFileName[ixChan] + GetExtensionPrefix() + "tmp";
                        // If the saved .tmp file still exists it is reopened in append mode, so
                        // new records follow the restored ones and the restored counts stay valid.
                        if (new File(tmpFile).exists())
                            try {
                                _tempFile[ixChan] = new DataOutputStream(
                                        new BufferedOutputStream(
                                                new FileOutputStream(tmpFile, true)));
                            } catch (IOException ioe) {
                                // The file could not be reopened, so the channel is reset to
                                // empty. Its next packet then starts a new file.
                                _tempFileName[ixChan] = null;
                                _tempFile[ixChan] = null;
                                _maxv[ixChan] = Integer.MIN_VALUE;
                                _signedMax[ixChan] = Integer.MIN_VALUE;
                                _maxmintime[ixChan] = 0;
                                _max[ixChan] = Integer.MIN_VALUE;
                                _maxtime[ixChan] = 0;
                                _min[ixChan] = Integer.MAX_VALUE;
                                _mintime[ixChan] = 0;
                                _meanAccum[ixChan] = 0;
                                _sampleCount[ixChan] = 0;
                            }
                        else
                        {
                            // No temp file is left for this channel, so its restored statistics
                            // are dropped and _sampleCount 0 makes the next packet start a new
                            // file.
                            _tempFileName[ixChan] = null;
                            _tempFile[ixChan] = null;
                            _maxv[ixChan] = Integer.MIN_VALUE;
                            _signedMax[ixChan] = Integer.MIN_VALUE;
                            _maxmintime[ixChan] = 0;
                            _max[ixChan] = Integer.MIN_VALUE;
                            _maxtime[ixChan] = 0;
                            _min[ixChan] = Integer.MAX_VALUE;
                            _mintime[ixChan] = 0;
                            _meanAccum[ixChan] = 0;
                            _sampleCount[ixChan] = 0;
                        }

                    }
                    UserMsg.info(getName()
                            + ": Power cycle state restore");
                }
            }

            // Clearing the flag stops a later start, one with no new save, from restoring the same
            // state again.
            setPersistentParam("PowerCycledDataSave", "false");
        }
        // Starts draining _dataVector; onArrival may have queued packets before this point.
        _arrivalThread.start();
        //Set unlimited data flow program receive
        unrestrictedDataFlow();
    }


    /**
     * Re-reads only the output folder, Julian, DirLayout and zip settings. DataDir, ScaleDivisor,
     * PowerCycled and OnlySPS keep the values read in onCreate.
     */
    protected void rereadDynamicParameters() {
        String defPath = Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP;
        _outputDir = getConfig().getValue("OutputDir", defPath);
        _outputDir = FileUtil.fixPath(_outputDir); //fixes path delimiters
        _julianDay = getConfig().getBoolean("Julian", false);
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _zipFiles = getConfig().getBoolean("ZipFiles", false);
        _zipSingleFiles = getConfig().getBoolean("ZipSingleFiles", false);
        if (_zipSingleFiles)
            _zipFiles = true;
        _zipNoSource = getConfig().getBoolean("ZipNoSource", false);
    }


  /**
   * In power-cycled mode nothing is closed here; onDisable is where state gets saved.
   */
  protected void onQuit() {
        //Cleanup anything open, tmp files, etc.
        if (!_powerCycledMode) {
            closeAnythingPending(false); //cleanup on exit
        }
    }


  /**
   * Asks the formatter to stop but never refuses shutdown.
   */
  public boolean isAgreeableToShutdown() {
        if (_Thread != null)
            _Thread.stopFormatting();

        return true;
    }


  /**
   * Reports readiness from the formatter's idle flag. In power-cycled mode it first waits until
   * the queue is empty and 5 s have passed since the last arrival.
   */
  public boolean isReadyForShutdown() {
        //If in power cycle mode, outstanding arrivals will be processed at
        //shutdown.  So check time of last received packet, and arrivals queue
        //to determine if it's really ready for shutdown.
    if (_powerCycledMode && ((_dataVector.size() > 0) ||
                             (System.currentTimeMillis() - _lastArrivalTime < 5000))) {
      return false;
    }

        return _Thread.isFormattingIdle();
    }


  /**
   * Resets every channel's accumulators to their empty values. Maxima start at Integer.MIN_VALUE
   * and minima at MAX_VALUE, so the first sample replaces both. _sampleCount 0 makes the next
   * packet open a new file. Stream references are dropped without closing, so callers close them
   * first through newFiles. Channel names, numbers, rates and times are kept.
   */
  private void initSMARTSStorage() {

      for (int ctIx = 0; ctIx < _nChannels; ctIx++) {
            _tempFile[ctIx] = null;
            _tempFileName[ctIx] = null;
            _maxv[ctIx] = Integer.MIN_VALUE;
            _signedMax[ctIx] = Integer.MIN_VALUE;
            _maxmintime[ctIx] = 0;
            _max[ctIx] = Integer.MIN_VALUE;
            _maxtime[ctIx] = 0;
            _min[ctIx] = Integer.MAX_VALUE;
            _mintime[ctIx] = 0;
            _meanAccum[ctIx] = 0;
            _sampleCount[ctIx] = 0;
        }
        _triggerStateVector = new Vector();
        _lastTriggerState = false;
        _lastTriggerTime = -1;

    }


  /**
   * complete=true finishes the files: newFiles closes them and renames .tmp to .dat.
   * complete=false in power-cycled mode saves all state and only closes the files. Outside that
   * mode complete is forced to true. Storage is reset afterwards in every case, including when
   * _Thread is null.
   */
  protected void closeAnythingPending(boolean complete) {
        boolean BlowPtr_is_null = false;
        if (_Thread == null) {
            BlowPtr_is_null = true;
        }
        if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": closeAnythingPending: " + complete
                    + " " + BlowPtr_is_null + " " + _powerCycledMode + " "
                    + _digitizerNames.length);
        }
        if (_Thread != null) {
            if (!complete) {
            if (_powerCycledMode) {
                // The many parameter writes are deferred as one batch, and the PowerCycledDataSave
                // flag is set only after that batch is turned off. onInit therefore restores only
                // after the values were written.
                getPersistentConfig().setDeferredWrite(true);
                setPersistentParam("SaveClockChanLength", "" + _clockValue.length);
                for (int ixClock = 0; ixClock < _clockValue.length; ixClock++) {
                    setPersistentParam("SaveClockValue" + ixClock, ""
                            + _clockValue[ixClock]);
                    setPersistentParam("SaveClockChanName" + ixClock,
                            _clockChanName[ixClock]);
                }
                // _digitizerNames has _nChannels entries, so onInit compares this count against
                // _nChannels.
                setPersistentParam("SaveDataChanLength", "" + _digitizerNames.length);
                for (int ixChan = 0; ixChan < _digitizerNames.length; ixChan++) {
                    setPersistentParam("SaveDigitizerNames" + ixChan,
                            _digitizerNames[ixChan]);
                    setPersistentParam("SaveChannelNumbers" + ixChan, ""
                            + _channelNumbers[ixChan]);
                    setPersistentParam("SaveChannelIDs" + ixChan, _channelIDs[ixChan]);
                    setPersistentParam("SaveChannelSPS" + ixChan, ""
                            + _channelSPS[ixChan]);
                    setPersistentParam("SaveChannelNomStart" + ixChan, ""
                            + _channelNomStart[ixChan]);
                    setPersistentParam("SaveChannelStart" + ixChan, ""
                            + _channelStart[ixChan]);
                    setPersistentParam("SaveChannelLastTime" + ixChan, ""
                            + _channelLastTime[ixChan]);
                    setPersistentParam("SaveMaxV" + ixChan, "" + _maxv[ixChan]);
                    setPersistentParam("SaveSignedMax" + ixChan, ""
                            + _signedMax[ixChan]);
                    setPersistentParam("SaveMaxMinTime" + ixChan, ""
                            + _maxmintime[ixChan]);
                    setPersistentParam("SaveMax" + ixChan, "" + _max[ixChan]);
                    setPersistentParam("SaveMaxTime" + ixChan, "" + _maxtime[ixChan]);
                    setPersistentParam("SaveMin" + ixChan, "" + _min[ixChan]);
                    setPersistentParam("SaveMinTime" + ixChan, "" + _mintime[ixChan]);
                    setPersistentParam("SaveMeanAccum" + ixChan, ""
                            + _meanAccum[ixChan]);
                    setPersistentParam("SaveSampleCount" + ixChan, ""
                            + _sampleCount[ixChan]);
                    setPersistentParam("SaveTempFileName" + ixChan,
                            _tempFileName[ixChan]);
                }
                getPersistentConfig().setDeferredWrite(false);
                setPersistentParam("PowerCycledDataSave", "true");
                UserMsg.info(getName() + ": Power cycle state save");
            } else
            //Not in powercycle mode.
            {
                //Ensure previous power cycle save mode flag reset
                setPersistentParam("PowerCycledDataSave", "false");
                // Without power-cycle restore there is no later run to resume, so the partial data
                // is finished now.
                complete = true; // This will cause the last bit of the data to be
                                    // written.
            }
            }
            // Closes each open stream and rewrites its header, then renames when complete and
            // wakes the formatter.
            _Thread.newFiles(complete);
        }
        initSMARTSStorage();
    }


  /**
   * Locking this object serialises the save with the synchronized blocks in arrivalHandler and
   * handleExtendedData, so state is not changed while it is written. Both threads are stopped
   * after the save.
   */
  protected void onDisable() {
        synchronized (this) {
            //Save state and cleanup.
            closeAnythingPending(false);
        }
        _Thread.shutdown();
        _arrivalThread.shutdown();
    }


  /**
   * Text placed before "tmp", "hdr" and "dat" in every file name; for example, a prefix X turns
   * base into baseXtmp.
   */
  protected abstract String GetExtensionPrefix();


  /**
   * Packets whose rate is below this value are rejected when a new file would start; 0 accepts
   * every rate.
   */
  protected int GetMinimumSPS() {
        return 0; // Zero means not used.  All sample rates supported.
    } // Override to restrict sample rates


  protected int GetOnlySPSAllowed() {
        return _onlySPS;
    }


  /**
   * Called with the open header writer after the trigger-state lines and before the writer closes,
   * so subclass lines go at the end of each header.
   */
  protected abstract void writeTriggerInfo(BufferedWriter settings);


  /**
   * Opens the temp file if needed, closes it when open is false, and rewrites the whole header
   * whenever it is forced. When files are open, each call for the due channel rewrites its header
   * only once a second has passed. The due channel then moves to the next one: with 3 channels, a
   * call for channel 0 after the deadline moves the turn to channel 1 and sets the deadline 1000
   * ms ahead.
   */
  protected void flushTempFile(int ix, boolean open) {
    boolean force = false;
    //Do 1 channel every second.
    if (ix == _flushChannel) {
      if (isDebugMask(16)) {
        _archFlush++;
        if (System.currentTimeMillis() > _archFlushReport) {
          UserMsg.debug(getName() + ": Processed ArchFlush: " + _archFlush);
          _archFlushReport = System.currentTimeMillis() + REPORT_INTERVAL;
        }
      }

      long currentTime = System.currentTimeMillis();
      if (currentTime >= _flushTime) {
                _flushChannel = (_flushChannel + 1) % _nChannels;
        _flushTime = currentTime + 1000;
        force = true;
      }
    }

    // Closing and first opening always rewrite the header, so a finished or new file always has
    // one that matches its data.
    if (!open || _tempFile[ix] == null) {
      force = true;
    }

    if (force) {
      try {
        // Opened without append, so a new file replaces any old one of the same name.
        if (_tempFile[ix] == null) {
          _tempFile[ix] =
              new DataOutputStream(new BufferedOutputStream(
                  new FileOutputStream(_tempFileName[ix] + GetExtensionPrefix() +
                                       "tmp")));
        } else if (!open) {
          _tempFile[ix].close();
          if (isDebugMask(1) && _tempFileName[ix] != null) {
            UserMsg.debug(getName() + ": closing " + _tempFileName[ix] +
                          GetExtensionPrefix() + "tmp");
          }
        }

        // FileWriter truncates, so the header is a full key=value snapshot of the current
        // statistics each time.
        BufferedWriter hdr =
            new BufferedWriter(new FileWriter(_tempFileName[ix] +
                                       GetExtensionPrefix() + "hdr"));
        if (hdr != null) {
          hdr.write("SPS=" + _channelSPS[ix]);
          hdr.newLine();
          hdr.write("Start=" + _channelStart[ix]);
          hdr.newLine();
          hdr.write("NomStart=" + _channelNomStart[ix]);
          hdr.newLine();
          hdr.write("SMARTS=" + _smartsID);
          hdr.newLine();
          hdr.write("Station=" + _digitizerNames[ix]);
          hdr.newLine();
          hdr.write("Network=" + _networkID);
          hdr.newLine();
          hdr.write("Chnum=" + _channelNumbers[ix]);
          hdr.newLine();
          hdr.write("ChID=" + _channelIDs[ix]);
          hdr.newLine();
          hdr.write("MaxV=" + _maxv[ix]);
          hdr.newLine();
          hdr.write("SignedMax=" + _signedMax[ix]);
          hdr.newLine();
          hdr.write("MaxMinTime=" + _maxmintime[ix]);
          hdr.newLine();
          hdr.write("Max=" + _max[ix]);
          hdr.newLine();
          hdr.write("MaxTime=" + _maxtime[ix]);
          hdr.newLine();
          hdr.write("Min=" + _min[ix]);
          hdr.newLine();
          hdr.write("MinTime=" + _mintime[ix]);
          hdr.newLine();
          hdr.write("MeanAccum=" + _meanAccum[ix]);
          hdr.newLine();
          hdr.write("Samples=" + _sampleCount[ix]);
          hdr.newLine();
          hdr.write("Module=" + getName());
          hdr.newLine();
          // The trigger list is numbered from 0, as TriggerState0 and TriggerStateTime0 and so on,
          // after its count.
          int nTriggerStates = _triggerStateVector.size();
          hdr.write("TriggerStateCount=" + nTriggerStates);
          hdr.newLine();
          for (int ixTrigger = 0; ixTrigger < nTriggerStates;
               ixTrigger++) {
            TriggerState triggerState = (TriggerState)_triggerStateVector.get(
                ixTrigger);
            hdr.write("TriggerState" + ixTrigger + "=" +
                      triggerState._state);
            hdr.newLine();
            hdr.write("TriggerStateTime" + ixTrigger + "=" +
                      triggerState._time);
            hdr.newLine();
          }
          writeTriggerInfo(hdr);
          hdr.close();
          if (!open && isDebugMask(1)) {
            if (_tempFileName[ix] != null) {
              UserMsg.debug(getName() + ": closing " + _tempFileName[ix] +
                            GetExtensionPrefix() + "hdr");
            }
          }
        }
      } catch (IOException ioException) {
        // Write failures are only logged; the caller continues, and arrivalHandler still counts
        // the samples.
        UserMsg.error(getName() + ": Unable to write temp file " + _tempFileName[ix] + ": " +
                      ioException.getMessage());
      }
    }
  }


  /**
   * Receives system trigger-info packets; arrivalHandler returns after this call, so these packets
   * are never written to a temp file.
   */
  protected abstract void onSysTriggerInfo(SMARTSData smartsdata);


  /**
   * Throttles long work. At most once per 5 s it may sleep 200 ms and, at most once per 30 s,
   * broadcast "Archiver Busy". When more than 1000 packets are queued it then blocks until the
   * arrival thread finds the queue empty.
   */
  protected void conditionalSleep(boolean force) {
    long currentTime = System.currentTimeMillis();
    if ((currentTime - _lastSleepTime) > 5000) {
      _lastSleepTime = currentTime;
      if (force) {
        Misc.sleep(200);
      }

      //Broadcast that the archiver is busy, at most every 30 seconds.
      if ( (currentTime - _lastBusyBroadcast) > 30000) {
        _lastBusyBroadcast = currentTime;

        // Broadcast messages use Argc and Argv0..ArgvN string entries, like the NewFile and
        // NewThumbnail messages below.
        Parameters params = new Parameters();
        params.setValue("Argc", "2");
        params.setValue("Argv0", "Archiver");
        params.setValue("Argv1", "Busy");
        broadcast(params);
      }
    }
    // Back-pressure on the caller, such as thumbnail drawing, so arrival handling can catch up.
    if (_dataVector.size() > 1000) {
        _arrivalThread.waitTillIdle();
    }
  }


  //
  //************Event Definitions
  //


  /**
 * For Event archiver - handle extended data - here the front end status
 * clock quality is recorded per digitizer.
 */

  protected void handleExtendedData(SMARTSData smartsData) {
      // Only front-end status packets carrying FrontEndStatus.ClockQ are used; -999 stands for a
      // missing key.
      if (SDManipulator.isFrontEndStatus(smartsData)) {
          int clockVal = smartsData.getParams().getInt(
                  "FrontEndStatus." + "ClockQ", -999);
          if (clockVal != -999 && isEnabled()) {
              synchronized (this) {
                  String digName = smartsData.getDigitizerId();
                  int ixChan = -1;
                  int ixClock = 0;
                  // Searches for the digitizer's slot and stops at the first match or the first
                  // empty slot, which is then claimed. For example, with slots "A" and "" a report
                  // from B takes slot 1. When every slot belongs to another digitizer the value is
                  // dropped.
                  while (ixClock < _clockValue.length) {
                      if (digName.equals(_clockChanName[ixClock])) {
                          ixChan = ixClock;
                          break;
                      }
                      if (_clockChanName[ixClock].length() > 0) {
                          ixClock++;
                      } else {
                          _clockChanName[ixClock] = digName;
                          ixChan = ixClock;
                          break;
                      }
                  }
                  if (ixChan >= 0) {
                      _clockValue[ixChan] = clockVal;
                  }
              }
          }
      }
  } //  End Handle Extended Data



  /**
   * Only queues the packet and notes its arrival time; all handling happens later on
   * ArrivalThread, so the caller returns at once.
   */
  protected void onArrival(String param0, SMARTSData smartsData) {
      if (isDebugMask(16)) {
          _archArrival++;
          if (System.currentTimeMillis() > _archArrivalReport) {
              UserMsg.debug(getName() + ": Processed ArchArr: " + _archArrival);
              _archArrivalReport = System.currentTimeMillis() + REPORT_INTERVAL;
          }
      }
      _dataVector.add(smartsData);
      _lastArrivalTime = System.currentTimeMillis();
  }


/**
 * Runs on ArrivalThread for one packet at a time, in arrival order. It filters, handles markers,
 * tracks trigger changes, then writes one record to the channel's temp file and updates its
 * statistics.
 */
protected void arrivalHandler(SMARTSData smartsData) {
        //While the data flow is restricted, data that is not allowed
        //only updates the extended data and is not archived.
        if (_dataFlowLimited)
        {
            String token;
            // Builds the per-channel SOH key from the template with ParamsList.tokenize, using the
            // digitizer id and channel number.
            token = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta",
                    smartsData.getDigitizerId());
            token = ParamsList.tokenize(token, "ch", "" + smartsData.getChNumber());
            boolean STAChannel = RuntimeParams.getParams().getBoolean(token, false);

          if (SDManipulator.isContinuousMarker(smartsData)) {
            _isContinuousData = true;
          }

          // Under restriction an EOF is dropped, leaving files open, when restriction is already
          // complete and no rate is allowed. Otherwise the first EOF completes the restriction and
          // then closes the files below.
          if (SDManipulator.isEOFMarker(smartsData)) {
            if (_eofsLimited) {
              if (!anyRestrictedSPSAllowed()) {
                return;
              }
            } else {
              //A restriction request alone is sufficient to start restriction
              restrictAllDataFlow();
            }
          } else if (SDManipulator.isSysTriggerInfo(smartsData)) {
            if (!anyRestrictedSPSAllowed()) {
              return;
            }
          } else if ((spsRestricted(smartsData.getSPS()) || STAChannel)
                  && (!anyRestrictedSPSAllowed()
                      || (smartsData.getChNumber() <= 2000 && !STAChannel))) {
            handleExtendedData(smartsData);
            return;
          }
        } //  end if _dataFlowLimited

        // Every packet that gets this far updates the clock quality, even when it is not archived
        // later.
        handleExtendedData(smartsData);

        if (SDManipulator.isContinuousMarker(smartsData)) {
          _isContinuousData = true;
          return;
        }

        // An EOF finishes all open files and resets storage; the lock on _Thread requires it to be
        // set.
        if (SDManipulator.isEOFMarker(smartsData)) {
          //Close the pending files.
          synchronized (_Thread) {
            closeAnythingPending(true);
          }
          return;
        } else if (SDManipulator.isSysTriggerInfo(smartsData)) {
          onSysTriggerInfo(smartsData);
          return;
        }else {
          // A change is recorded only when the trigger flag differs from the last one and the
          // nominal time differs from the last recorded time. A packet repeating either one adds
          // nothing.
          if (_lastTriggerState != SDManipulator.isTriggered(smartsData) &&
              _lastTriggerTime != smartsData.getNominalStartTime()) {
            _triggerStateVector.add(new TriggerState(SDManipulator.isTriggered(
                smartsData), smartsData.getNominalStartTime()));
            _lastTriggerState = SDManipulator.isTriggered(smartsData);
            _lastTriggerTime = smartsData.getNominalStartTime();
          }
        }

        // Disabled modules still track markers and triggers but write nothing; the lock matches
        // onDisable.
        if (isEnabled()) {
            synchronized (this) {
                String digName = smartsData.getDigitizerId();
                int chanNum = smartsData.getChNumber();
                if (isDebugMask(2)) {

                    UserMsg.debug(getName() + ": Data arrival from " + digName + ", ch" + chanNum);
                }
                //Check channel expected
                int ixChan = -1;
                // Slots are checked in order, and the scan stops at the first free slot. With
                // wildcards that slot is claimed for this channel; otherwise the packet is
                // rejected, so only slots before the first free one can match.
                for (int ctIx = 0; ctIx < _nChannels; ctIx++) {
                    if ((_digitizerNames[ctIx] != null) &&
                            (digName.equals(_digitizerNames[ctIx])) &&
                            (chanNum == _channelNumbers[ctIx])) {
                        ixChan = ctIx;
                        // Restored or listed slots may have no ID yet; it is built from the
                        // digitizer name, channel number and slot index.
                        if (_channelIDs[ctIx] == null) {
                            _channelIDs[ctIx] =
                                    SMARTSUtil.GetChID(
                                            _digitizerNames[ctIx],
                                            _channelNumbers[ctIx], ctIx);
                        }
                        break;
                    } else if (_channelNumbers[ctIx] == 0) {
                        //Populate the next free slot when wildcards are used
                        if (_selectChannels == 0) {
                            _digitizerNames[ctIx] = digName;
                            _channelNumbers[ctIx] = chanNum;
                            _channelIDs[ctIx] =
                                    SMARTSUtil.GetChID(_digitizerNames[ctIx],
                                            _channelNumbers[ctIx], ctIx);
                            ixChan = ctIx;
                        }
                        break;
                    }
                }
                //Check that channel is found
                if (ixChan < 0) {
                    return;
                } // Don't archive this data.
                //Process first sample correctly
                if (_sampleCount[ixChan] == 0) {
                    if (smartsData.getSPS() < GetMinimumSPS()) {
                        //
                        //Print warning at most once every 2 hours per chan.
                        long currentTime = System.currentTimeMillis();
                        // The stored time is set 2 hours ahead, so the 1-minute gap is passed
                        // again only after about 2 h 1 min. For example, a warning at t lets the
                        // next one print once the time passes t + 7,260,000 ms.
                        if ((currentTime - _lastSPSErrorTime[ixChan]) >
                                /*1 minute*/ 60 * 1000) {
                            Parameters params = RuntimeParams.getParams();
                            String token;
                            token = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta",
                            digName);
                            token = ParamsList.tokenize(token, "ch", "" + chanNum);
                            // SOH channels are rejected without a message.
                            boolean isSOHChan = params.getBoolean(token, false);
                            if (!isSOHChan) {
                                token = ParamsList.tokenize("$sta$.ch$ch$.Id",
                                "sta", digName);
                                token = ParamsList.tokenize(token, "ch",
                                "" + chanNum);
                                String chID = params.getValue(token);
        						UserMsg.debug(getName() +
        								": " +
        								"Sample rates less than " +
        								GetMinimumSPS() + "SPS not supported! (" +
        								digName + ".ch" + chanNum + "-" +
        								chID + ")");
                            }
                            _lastSPSErrorTime[ixChan] = currentTime +
                                    /*2 hours*/ 7200000;
                        }
                        return;
                    }
                    // When OnlySPS is set, other rates are dropped, except 1000 SPS outside
                    // continuous mode. For example, with OnlySPS 200 in event mode, 1000 passes
                    // and 100 is dropped; in continuous mode both are dropped.
                    if (GetOnlySPSAllowed() > 0 &&
                        smartsData.getSPS() != GetOnlySPSAllowed()) {
                      /*
                       Outside continuous mode, 1000 SPS data is recorded
                       in addition to the only allowed sample rate.
                       */
                      if (_isContinuousData ||
                            smartsData.getSPS() != 1000) {
                        //Print warning at most once every 2 hours per chan.
                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - _lastSPSErrorTime[ixChan]) >
                            /*1 minute*/ 60 * 1000) {
                          Parameters params = RuntimeParams.getParams();
                          String token;
                          token = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta",
                                                  digName);
                          token = ParamsList.tokenize(token, "ch", "" + chanNum);
                          boolean isSOHChan = params.getBoolean(token, false);
                          if (!isSOHChan) {
                            token = ParamsList.tokenize("$sta$.ch$ch$.Id", "sta",
                                                    digName);
                            token = ParamsList.tokenize(token, "ch", "" + chanNum);
                            String chID = params.getValue(token);
                            String ret = getName() + ": " +
                                "Only sample rate " + GetOnlySPSAllowed() +
                                "SPS being recorded! (" + digName + ".ch" +
                                chanNum + "-" + chID + ")";
                            UserMsg.log(ret);
                            UserMsg.debug(ret);
                          }
                          _lastSPSErrorTime[ixChan] = currentTime +
                              /*2 hours*/ 7200000;
                        }
                        return;
                      }
                    }
                    //Done and continue operation.
                    if (isShutdownPending()) {
                      return; //Don't start a new file
                    }
                    _channelSPS[ixChan] = smartsData.getSPS();
                    _channelStart[ixChan] = smartsData.getStartTime();
                    _channelNomStart[ixChan] = smartsData.getNominalStartTime();
                    //
                    //Start a new temp file on a new channel
                    //
                    _tempFileName[ixChan] = FileUtil.getKMITempDir();
                    if (!_tempFileName[ixChan].endsWith(File.separator)) //Fix temp dir delimiter
                    {
                        _tempFileName[ixChan] += File.separator;
                    }
                    String chanStr = "" + _channelNumbers[ixChan];
                    while (chanStr.length() < 3) {
                        chanStr = "0" + chanStr;
                    }
                    String chString = "C" + chanStr;
                    _tempFileName[ixChan] +=
                            ""
                                    + (smartsData.getNominalStartTime() / 1000L)
                                    + "_" + _digitizerNames[ixChan] + "_"
                                    + chString + "_" + getName();
                    //Get files opened immediately.
                    flushTempFile(ixChan, true);
                  // Setting the previous time one second back lets the first packet pass the
                  // time-tear check below.
                  _channelLastTime[ixChan] = smartsData.getStartTime() - 1000;
                }
          try {
            int firstSample = 0;
            // The integer path runs only when ScaleDivisor is 1, so this divisor is 1 there and
            // scaling leaves samples unchanged.
            int divisor = (int) _scaleDivisor;
            int endSample = smartsData.getNSamples(); //use all samples
            int[] samples = smartsData.getSamples();
            int sps = smartsData.getSPS();
            // Nothing is written without an open stream, for example after an open failure, but
            // the tear check still runs.
            if (_tempFile[ixChan] != null) {
              int clockByte = 0;
              int ixClock = -1;
              int ixTestChan = 0;
              // Each record carries the digitizer's last clock quality, or 0 if none has been
              // reported.
              while (ixTestChan < _clockValue.length) {
                if (digName.equals(_clockChanName[ixTestChan])) {
                  ixClock = ixTestChan;
                  break;
                }
                ixTestChan++;
              }
              if (ixClock >= 0) {
                clockByte = _clockValue[ixClock];
              }
              //Pad out partial samples.  This keeps the packaged file
              //intact.  Otherwise it is truncated at the point where
              //there are no more packets.
              int x[] = new int[sps];
              //If we run out of data, set the rest to the last available
              //sample.  This avoids problems when sizing the file with
              //NominalStartTime.
              if (endSample != sps) {
                // Each record holds exactly sps samples, that is one second. Extra samples are cut
                // off and missing ones repeat the last scaled sample. For example, at 100 SPS with
                // 98 samples, x[98] and x[99] copy sample 97. Padding is left out of the
                // statistics but counted in _sampleCount.
                if (endSample > sps) {
                    endSample = sps; /* Ignore the rest of a packet */
                } else {
                  int lastSample;
                  if (_floatingPointOut) {
                    lastSample = (int) (samples[endSample - 1] / _scaleDivisor);
                  } else {
                    lastSample = (int) (samples[endSample - 1] / divisor);
                  }
                  for (int i = endSample; i < sps; i++) {
                    x[i] = lastSample;
                  }
                }
              }
              // Offsets are measured from the start of the file. For example, after three
              // 100-sample records, sample 7 of the fourth is offset 307.
              for (int ct = firstSample; ct < endSample; ct++) {
                int data;
                if (_floatingPointOut) {
                  data = (int) (samples[ct] / _scaleDivisor);
                } else {
                  data = (int) (samples[ct] / divisor);
                }
                x[ct] = data;

                if (Math.abs(data) > _maxv[ixChan]) {
                  _maxv[ixChan] = Math.abs(data);
                  _signedMax[ixChan] = data;
                  _maxmintime[ixChan] = _sampleCount[ixChan] +
                      (ct - firstSample);
                }
                if (data > _max[ixChan]) { //Max
                  _max[ixChan] = data;
                  _maxtime[ixChan] = _sampleCount[ixChan] + (ct - firstSample);
                }
                if (data < _min[ixChan]) { //Min
                  _min[ixChan] = data;
                  _mintime[ixChan] = _sampleCount[ixChan] + (ct - firstSample);
                }
                _meanAccum[ixChan] += data; //Mean
              }

              if (isDebugMask(16)) {
                _archWrite++;
                if (System.currentTimeMillis() > _archWriteReport) {
                  UserMsg.debug(getName() + ": Processed ArchWrite: " +
                                _archWrite);
                  _archWriteReport = System.currentTimeMillis() + REPORT_INTERVAL;
                }
              }

              byte[] gencPacket;
              // Record layout: a 4-byte big-endian length, one clock-quality byte, then the
              // GencPacket bytes built from the padded one-second array.
              GencPacket theGencPacket = new GencPacket(_channelSPS[ixChan], 0.0f, 0.0f, "V");
              gencPacket = theGencPacket.makePacket(x);
              _tempFile[ixChan].writeInt(gencPacket.length);
              _tempFile[ixChan].writeByte(clockByte);
              _tempFile[ixChan].write(gencPacket);
                            // Advances by the full rate, padding included, so offsets and Samples
                            // stay whole seconds.
                            _sampleCount[ixChan] += sps;
              // Lets the round-robin rewrite this channel's header if its turn is due.
              flushTempFile(ixChan, true);
                    }
                } catch (IOException ioe) {
                    UserMsg.error(getName() + ": Unable to write temp file " +
                            _tempFileName[ixChan] + ": " + ioe.getMessage());
                }
                // Consecutive packets should start 1000 ms apart, with a tolerance of one sample
                // period in whole ms. For example, at 100 SPS the tolerance is 10 ms, so a start
                // 1015 ms after the previous is logged.
                long diff = smartsData.getStartTime() - _channelLastTime[ixChan];
                diff = diff - 1000; // Diff should be 1000 else data tear.
                if (Math.abs(diff) > (1000 / (long) _channelSPS[ixChan])) {
                    if (isDebugMask(1)) {
                        UserMsg.debug(getName()
                                + ": Time tear on channel ch"
                                + chanNum
                                + " - "
                                + Misc.toHex(_channelLastTime[ixChan], 10)
                                + ":"
                                + Misc.toHex(smartsData.getStartTime(), 10));
                    }
                }
        // Updated even when nothing was written, so the next check compares against this packet.
        _channelLastTime[ixChan] = smartsData.getStartTime();
            }
        }
    } // End arrivalHandler

  /**
   * Adds one folder level chosen by dirFmt, matched in any case; dir should already end with a
   * separator. BYDATE uses the GMT calendar, for example 0 ms gives year 1970 and day 1. The day
   * is given as day-of-year when Julian is set, and as month and day otherwise.
   */
  public String modifiedDirectory(String dir, String dirFmt, long timeMillis) {
    dirFmt = dirFmt.toUpperCase();
    if (dirFmt.equals("BYDATE")) {
      // Add a directory for each day
      java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.setTime(new java.util.Date(timeMillis));
      String year = Misc.itoa(calendar.get(Calendar.YEAR), 4);
      String day;
      if (_julianDay) {
        day = year + Misc.itoa(calendar.get(Calendar.DAY_OF_YEAR), 3);
      } else {
        day = year + Misc.itoa(calendar.get(Calendar.MONTH) + 1, 2) +
            Misc.itoa(calendar.get(Calendar.DAY_OF_MONTH), 2);
      }
      dir += day + Misc.FILESEP;
    } else if (dirFmt.equals("STATION")) {
            dir += _smartsID + Misc.FILESEP;
    } else if (dirFmt.equals("NETWORK")) {
            dir += _networkID + Misc.FILESEP;
        }
        return dir;
    }


  /**
   * Lifts every restriction and allocates a new, empty list of MAX_SAMPLERATES allowed rates. It
   * must run before the other restriction methods, which index _allowedSPS.
   */
  public void unrestrictedDataFlow(){
        _dataFlowLimited = false;
        _eofsLimited = false;
        _allowedSPS = new int[MAX_SAMPLERATES];
        for (int i = 0; i < _allowedSPS.length;i++){
            _allowedSPS[i] = 0;
        }
    }


  /**
   * Blocks every rate and empties the allowed list, so only data that setLimitedDataFlow allows
   * again passes.
   */
  public void restrictAllDataFlow(){
        _dataFlowLimited = true;
        _eofsLimited = true;
        for (int i = 0; i < _allowedSPS.length;i++){
            _allowedSPS[i] = 0;
        }
    }


  /**
   * Stores the rate in the first empty slot. Duplicates take another slot, and once all 5 are used
   * further rates are ignored. It does not change _dataFlowLimited.
   */
  public void setLimitedDataFlow(int sps){
        for (int i = 0; i < _allowedSPS.length;i++){
            if (_allowedSPS[i] <= 0){
                _allowedSPS[i] =  sps;
                break;
            }
        }
    }


  /**
   * True when at least one allowed slot holds a positive rate.
   */
  public boolean anyRestrictedSPSAllowed()
    {
        boolean anyAllowed = false;
      for (int i = 0; i < _allowedSPS.length; i++) {
            if (_allowedSPS[i] > 0){
                anyAllowed = true;
                break;
            }
        }
        return anyAllowed;
    }


  /**
   * True unless the rate appears in the list. Because empty slots hold 0, a rate of 0 counts as
   * allowed while any slot is empty.
   */
  public boolean spsRestricted(int sps){
        boolean restrictSPS = true;
        for (int i = 0; i < _allowedSPS.length;i++){
            if (_allowedSPS[i] == sps){
                restrictSPS = false;
                break;
            }
        }
        return restrictSPS;
    }


  /**
   * With debug mask 128, logs the JVM's total and free heap after the given label.
   */
  protected void gcDebug(String funcName) {
    if (isDebugMask(128)) {
      UserMsg.debug(getName() + ": " + funcName + " Total: " +
                    Runtime.getRuntime().totalMemory() + ", Free: " +
                    Runtime.getRuntime().freeMemory());
    }
  }


    public String getCategory() {
        return "Archiver";
    }


    //
    //*****************************TriggerState Structure
    //
    protected class TriggerState {
        /**
         * The new trigger flag and the nominal start time of the packet where it changed; both are
         * written to the header.
         */
        public boolean _state;
        public long _time;

        public TriggerState(boolean state, long time) {
            _state = state;
            _time = time;
        }
    }


//the FormatterThread


  protected abstract class FormatterThread extends Thread {
    /**
     * Set by stopFormatting; waitForNewFiles and the thumbnail waits stop polling once it is true.
     */
    protected boolean _terminate = false;
    /**
     * Pending-wakeup flag, so a notifyNewFiles call made before the formatter waits is not lost.
     */
    protected boolean _newFiles = false;
    /**
     * isReadyForShutdown returns this flag as it stands.
     */
    protected boolean _formattingIsIdle = true;
    protected boolean _formattingLoopFirstPass = true;
    /**
     * Label used in finalFileProcessing's debug messages; it stays empty unless set.
     */
    String _moduleName = "";
    /**
     * Monitor that guards _newFiles and carries the formatter wakeups.
     */
    protected Object _newFileSync = new Object();

    protected FormatterThread() {}

    /**
     * The interrupt breaks the formatter out of a wait or sleep that the stop flag alone would not
     * reach.
     */
    public void shutdown() {
      stopFormatting();
      interrupt();
    }
    /**
     * Sets the stop flag and wakes any formatter blocked in waitForNewFiles.
     */
    public void stopFormatting() {
      _terminate = true;
      _newFiles = false;
      notifyNewFiles();
    }
    public boolean isFormattingIdle() {
      return _formattingIsIdle;
    }
    //Take hold of the new files and get them to the processing routines.

    public abstract void run();

    /**
     * Closes each open temp file and rewrites its header. When complete is set it also renames
     * .tmp to .dat, counting each rename. The formatter is then woken unless stopping, even when
     * nothing was renamed.
     */
    public void newFiles(boolean complete) {
      int renamed = 0;
      for (int ixChan = 0; ixChan < _nChannels; ixChan++) {
        if (_tempFile[ixChan] != null) {
          flushTempFile(ixChan, false);
          if (complete) {
            if (isDebugMask(16)) {
              _archCompl++;
              if (System.currentTimeMillis() > _archComplReport) {
                UserMsg.debug(getName() + ": Processed ArchCompl: " +
                              _archCompl);
                _archComplReport = System.currentTimeMillis() +
                    REPORT_INTERVAL;
              }
            }
            File source = new File(_tempFileName[ixChan] + GetExtensionPrefix() +
                                   "tmp");
            source.renameTo(new File(_tempFileName[ixChan] +
                GetExtensionPrefix() + "dat"));
            if (isDebugMask(1)) {
              UserMsg.log("File closed: " + _tempFileName[ixChan] +
                          GetExtensionPrefix() + "dat");
            }
            renamed++;
          }
        }
      }
      if (isDebugMask(1)) {
        UserMsg.log("Total files renamed: " + renamed);
      }
      if (!_terminate) {
        notifyNewFiles();
      }
    }
    /**
     * The flag is set under the same lock as the notify, so a formatter that is not yet waiting
     * still sees it.
     */
    private void notifyNewFiles() {
      synchronized (_newFileSync) {
        _newFiles = true;
        _newFileSync.notify();
      }
    }
    /**
     * Returns at once if a wakeup is pending and clears it; otherwise blocks once until notified
     * or interrupted. A wakeup through wait leaves _newFiles set, so the following call returns at
     * once. It then polls every 2 s while EventRecorderRetrieving is non-zero.
     */
    public void waitForNewFiles() {
      //Wait for new files unless shutdown
      synchronized (_newFileSync) {
        if (_newFiles) {
          _newFiles = false;
          return;
        }
        try {
          _newFileSync.wait();
        } catch (InterruptedException exception) {}
      }
      while (!_terminate && RuntimeParams.getParams().getInt("EventRecorderRetrieving", 0) != 0) {
        Misc.sleep(2000);
      }
    }

    /**
     * Counts successive calls in the transient FormatterThreadStalls parameter. Below 3 it adds
     * one and deletes only .tmp files older than 30 days, with their headers; at 3 or more it
     * resets the counter and deletes every file in the temp folder. For example, counts 0, 1 and 2
     * become 1, 2 and 3, and the next call wipes the folder.
     */
    protected void cleanupTempFiles() {
      int stalls = EvtArchiver.this.getConfig().getInt("FormatterThreadStalls", 0);
      if (stalls >= 3) {
        setTransientParam("FormatterThreadStalls", "0");
        UserMsg.error(getName() +
                      ": Formatter stalled or unable to run. Clearing TMP files...");

        File smartsBufferFilePtr = new File(FileUtil.getKMITempDir());
        if (smartsBufferFilePtr != null) {
          // listFiles returns null when the path is not a readable directory, so nothing is
          // deleted then.
          File[] children = smartsBufferFilePtr.listFiles();
          if (children != null) {
            for (int ixFiles = 0; ixFiles < children.length; ixFiles++) {
              String absolutePath = children[ixFiles].getAbsolutePath();
              UserMsg.error(getName() + ": Deleting " + absolutePath);
              new File(absolutePath).delete();
            }
          }
        }
      } else {
        stalls++;
        setTransientParam("FormatterThreadStalls", "" + stalls);

        File smartsBufferFilePtr = new File(FileUtil.getKMITempDir());
        if (smartsBufferFilePtr != null) {
          File[] children = smartsBufferFilePtr.listFiles();
          if (children != null) {
            for (int ixFiles = 0; ixFiles < children.length; ixFiles++) {
              String absolutePath = children[ixFiles].getAbsolutePath();
              // The position of the tmp suffix gives both the match and the base name used for the
              // header below.
              int position = absolutePath.toLowerCase().indexOf(
                  GetExtensionPrefix() + "tmp");
              if (position > 0) {
          //Check age.
          long aMonth = 1000L * 60 * 60 * 24 * 30;
          long timeLimit = System.currentTimeMillis() - aMonth;
                File file = new File(absolutePath);
                long lastMod = file.lastModified();
                // lastModified gives 0 for a missing file or an error, so such files are skipped.
                if ((lastMod > 0) && (timeLimit > 0) && (lastMod < timeLimit)) {
            if (isDebugMask(1)) {
              UserMsg.debug(getName() + ": Deleting " + absolutePath);
            }
            file.delete();
            //Also remove the header file that belongs to the old tmp file.
            String tempFileName = absolutePath.substring(0, position) +
                EvtArchiver.this.GetExtensionPrefix() + "hdr";
            new File(tempFileName).delete();
                }
              }
            }
          }
        }
      }
    }

    /**
     * Announces a finished file as continuous or event. For events it draws and announces
     * thumbnails when Thumbnails is on, or announces "unused.png" placeholders when it is off.
     * Then it deletes the temp and header files listed. names and hdrNames must have at least
     * triggerUsed.size() entries, and the deletion runs even when fullName is null.
     */
    protected void finalFileProcessing(String fullName, ArrayList triggerUsed,
                                    Vector names, Vector hdrNames) {
      //Notify interested parties that there is a file ready.
      if (fullName != null) {

        if (isDebugMask(1)) {
          UserMsg.debug(_moduleName + ": Created " + fullName);
        }
        Parameters params;
        params = new Parameters();
        params.setValue("Argc", "3");
        params.setValue("Argv0", "NewFile");
        params.setValue("Argv1", fullName);
        {
          if (_isContinuousData) {
            params.setValue("Argv2", "continuous");
          } else {
            params.setValue("Argv2", "event");
          }
          //Broadcast the result through the system
          SMARTSModule.broadcast(params);
        }

        //
        //Write the event thumbnail and the full sized thumbnail
        //

        if (!_isContinuousData) {
                if (RuntimeParams.getParams().getBoolean("Thumbnails", false)) {
                  // Thumbnail drawing waits, polling every 2 s, while EventRecorderRetrieving is
                  // non-zero.
                  while (!_terminate && RuntimeParams.getParams().getInt("EventRecorderRetrieving", 0) != 0) {
                    Misc.sleep(2000);
                  }

            //Strip the directory part of the name
            String shortName = fullName;
            // Keeps only the text after the last separator; for example "/a/b/x.evt" becomes
            // "x.evt".
            while (true) {
              int position = shortName.indexOf(File.separatorChar);
              if (position >= 0) {
                shortName = shortName.substring(position + 1);
              } else {
                break;
              }
            }
            String pngLargeName = shortName + ".png";
            String pngThumbName = shortName + ".th.png";

            createThumbnail(pngThumbName, pngLargeName, triggerUsed, names,
                            hdrNames);

            params = new Parameters();
            params.setValue("Argc", "4");
            params.setValue("Argv0", "NewThumbnail");
            params.setValue("Argv1", fullName);
            params.setValue("Argv2", pngThumbName);
            params.setValue("Argv3", pngLargeName);
            SMARTSModule.broadcast(params);

            params = new Parameters();
            params.setValue("Argc", "3");
            params.setValue("Argv0", "NewFile");
            params.setValue("Argv1", _pngDirectory + pngLargeName);
            params.setValue("Argv2", "image");
            SMARTSModule.broadcast(params);
          } else {
            // Listeners still get a NewThumbnail message, with placeholder names, when thumbnails
            // are turned off.
            Parameters nullparams = new Parameters();
            nullparams.setValue("Argc", "4");
            nullparams.setValue("Argv0", "NewThumbnail");
            nullparams.setValue("Argv1", fullName);
            nullparams.setValue("Argv2", "unused.png");
            nullparams.setValue("Argv3", "unused.png");
            SMARTSModule.broadcast(nullparams);
          }
        }
      }

      // triggerUsed gives the count; the matching entries of names and hdrNames are deleted after
      // the output is made.
      for (int ixProcess = 0; ixProcess < triggerUsed.size(); ixProcess++) {
        String tmpFile = (String) names.elementAt(ixProcess);
        String hdrFile = (String) hdrNames.elementAt(ixProcess);
        new File(tmpFile).delete();
        if (isDebugMask(1)) {
          UserMsg.debug(_moduleName + ": Deleted temp file " + tmpFile);
        }
        new File(hdrFile).delete();
        if (isDebugMask(1)) {
          UserMsg.debug(_moduleName + ": Deleted temp file " + hdrFile);
        }
      }
    }

    /**
     * Draws one large plot and one small strip for each channel, then writes both as PNG files.
     * Each channel gets a 145 px row in the large image, with a 70 px left label margin and a 100
     * px plot band starting 10 px down, and a 29 px row in the small one. With the default width
     * of 600, the large image is 675 px wide and the small one 154 px.
     */
    protected void createThumbnail(String pngThumbName, String pngLargeName,
                                   ArrayList channels,
                                   Vector dataNames,
                                   Vector hdrNames) {

      int totalWidth = RuntimeParams.getParams().getInt("ThumbnailSize", 600);

      int w = totalWidth / 4;

      //Create our images.
      int imageWidth = totalWidth + 75;
      int imageChannelHeight = 145;
      int fullHeight = channels.size() * imageChannelHeight;

      int mW = w + 4;
      int mH = 25 + 4;
      int miniHeight = channels.size() * mH;

      // Smallest and largest sample falling in each plot column, for each channel.
      int minv[][] = new int[channels.size()][totalWidth];
      int maxv[][] = new int[channels.size()][totalWidth];
      int bias[] = new int[channels.size()];
      boolean iSOHChan[] = new boolean[channels.size()];
      String chID[] = new String[channels.size()];
      int fullADCCounts[] = new int[channels.size()];
      float fullScale[] = new float[channels.size()];
      float sens[] = new float[channels.size()];

      String forceUnits = null;

      //0xE0E0E0 light grey background
      KImage fullImage = new KImage();
      KImage miniImage = new KImage();

      fullImage.setSize(imageWidth, fullHeight);
      fullImage.fill(0, 0, imageWidth, fullHeight, 0xE0E0E0);
      fullImage.rectangle(0, 0, imageWidth, fullHeight, 0);

      miniImage.setSize(mW, miniHeight);
      miniImage.fill(0, 0, mW, miniHeight, 0xE0E0E0);
      miniImage.rectangle(0, 0, mW, miniHeight, 0);
      KFont Font = new KFont( fullImage, 0, 12, 8);

      for (int ct = 0; ct < channels.size(); ct++) {
        int ixLargeOffset = ct * imageChannelHeight;
        int ixSmallOffset = ct * mH;

        fullImage.line( 70, ixLargeOffset + 10, 70, ixLargeOffset + 100 + 10, 0);
        fullImage.line( 70, ixLargeOffset + 10, 70 - 5, ixLargeOffset + 10, 0);
        fullImage.line( 70, ixLargeOffset + 100 + 10, 65, ixLargeOffset + 100 + 10, 0);

        Font.setAlign( 2);
        Font.render( imageWidth / 2, ixLargeOffset + imageChannelHeight, "TIME (SECONDS)");

        // dataNames and hdrNames are read by the same index as channels.
        String hdrFile = (String) hdrNames.elementAt(ct);

    int tempFileLength = 1;
    int SPS = 1;
        int chanNumber = 1;
        String chanName = "";
        String siteName = "";

        //
        //Read in the channel description and number of samples.
        //
        BufferedReader input = null;

        // A missing header skips the channel: its columns stay 0, its bias 0, and its baseline
        // lines below are not drawn.
        try {
          input = new BufferedReader(new FileReader(hdrFile));
        } catch (FileNotFoundException fnfe) {
          continue;
        }

        if (input != null) {
          try {
            String line;
            // Header lines are key=value; keys not read here are ignored, and missing ones leave
            // the defaults of 1 and "".
            while ( (line = input.readLine()) != null) {

              if (line.startsWith("Station=")) {
                siteName = line.substring(8);
              }
              if (line.startsWith("Chnum=")) {
                chanNumber = Misc.atoi(line.substring(6));
              }
              if (line.startsWith("ChID=")) {
                chanName = line.substring(5);
              }
              if (line.startsWith("Samples=")) {
                tempFileLength = Misc.atoi(line.substring(8));
              }
              if (line.startsWith("SPS=")) {
                SPS = Misc.atoi(line.substring(4));
              }
            }
            input.close();
            input = null;
          } catch (IOException ioe) {
            try {
              input.close();
            } catch (IOException closeException) {}
            continue;
          }
          Parameters config = RuntimeParams.getParams();
          String token;
          token = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", siteName);
          token = ParamsList.tokenize(token, "ch", "" + chanNumber);

          iSOHChan[ct] = config.getBoolean(token, false);
          chID[ct] = chanName;
          token = ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", siteName);
          token = ParamsList.tokenize(token, "ch", "" + chanNumber);
          // Scale settings for the channel, with defaults of 1024*8192 = 8,388,608 counts, 2.5
          // full scale and 1.25 sensitivity.
          fullADCCounts[ct] = config.getInt(token, (1024 * 8192));

          token = ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", siteName);
          token = ParamsList.tokenize(token, "ch", "" + chanNumber);
          fullScale[ct] = config.getFloat(token, 2.5f);

          token = ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", siteName);
          token = ParamsList.tokenize(token, "ch", "" + chanNumber);
          sens[ct] = config.getFloat(token, 1.25f);

          //A rate of -10 marks a channel plotted in its own units
          if (SPS == -10) {
            fullADCCounts[ct] = 100;
            // forceUnits is shared by all channels, so once any channel sets it, every channel in
            // the scaling loop uses it.
            forceUnits = chanName;
          }
          //Read in the sample data for the min, max and mean.
          String tempFile = (String) dataNames.elementAt(ct);
          double sum = 0;

          FileBasedTempDataArray samples;
          try {
            samples = new FileBasedTempDataArray(tempFile, MAXARRAY, tempFileLength, true);
          } catch (IOException ioefs) {
            continue;
          }

          if (samples != null) {
            int offset = 0;
            // Pixels per sample. With at least as many samples as pixels, several samples share a
            // column and are folded into its min and max. For example, 6000 samples over 600 px
            // puts samples 0 to 9 in column 0.
            double widthPerSample = totalWidth * 1.0 / tempFileLength;
            if (tempFileLength >= totalWidth) {
              int lastOffset = -1;
              while (offset < tempFileLength) {
                //Min and max per pixel.
                int newValue = samples.get(offset);
                sum += newValue;

                int pixel = (int) (offset * widthPerSample);
                if (pixel < totalWidth) {
                  if (pixel == lastOffset) {
                    minv[ct][pixel] = Math.min(newValue, minv[ct][pixel]);
                    maxv[ct][pixel] = Math.max(newValue, maxv[ct][pixel]);
                  }
                  else {
                    minv[ct][pixel] = newValue;
                    maxv[ct][pixel] = newValue;
                    lastOffset = pixel;
                  }
                }
                offset++;
              }
            } else //Fewer data than pixels
            {
              // With fewer samples than pixels, each sample fills the columns up to its end; for
              // example, 300 samples over 600 px fill 2 columns each.
              int lastOffset = 0;
              while (offset < tempFileLength) {
                int value = samples.get(offset);
                sum += value;

                int newOffset = (int) ( (offset + 1) * widthPerSample);
                for (int ixpix = lastOffset; ixpix < newOffset; ixpix++) {
                  if (ixpix < totalWidth) {
                    minv[ct][ixpix] = value;
                    maxv[ct][ixpix] = value;
                  }
                  lastOffset = newOffset;
                }
                offset++;
              }
            }
            // A zero sum gives bias 0, so forced-unit and SOH channels are plotted about zero
            // instead of about their mean.
            if (forceUnits != null) {
              sum = 0;
            } //Autorange.

            if (iSOHChan[ct] == true) {
              sum = 0;
            } //Autorange.

            // The bias is the mean over the sample count taken from the header, and it is
            // subtracted from every plotted value.
            bias[ct] = (int) (sum / tempFileLength); //Remove bias in output.

            samples.cleanup();
          }

        conditionalSleep(true);

        Font.setAlign( 4);
        Font.render( totalWidth + 70, ixLargeOffset + 10,
                                  chID[ct].toUpperCase());

        double duration;
        int addScale = 1;
        int scale2 = 1;
        int subadd = 1;
        double secondsPerPixel = 1.0;

        // A negative rate means seconds per sample, so the duration is the count times that value.
        if ( SPS >= 0) {
          duration = (double) tempFileLength / SPS;
        } else {
          duration = (double) tempFileLength * -SPS;
        }
        // Reduces the duration by powers of ten until it is at most 10. For example, 12000 samples
        // at 100 SPS is 120 s, giving addScale 100, labelled ticks every 10000 samples (0 and 100
        // s) and grey ticks every 1000. A duration of 10 s or less gives scale2 0, so no grey
        // ticks are drawn.
        while (duration > 10) {
          addScale *= 10;
          duration /= 10;
        }
        scale2 = addScale / 10; // Divide it back by /10

        if (SPS >= 0) {
          scale2 *= SPS;
          subadd = addScale * SPS;
        } else {
          scale2 /= -SPS;
          subadd = addScale / -SPS;
        }
        // Converts a sample index to an x offset in the plot.
        secondsPerPixel = (totalWidth * 1.0) / tempFileLength;
        if (subadd > 0) {
          int mark = 0;
          int tweak = 0;
          while (mark < tempFileLength) {
            int whereOffset = (int) (secondsPerPixel * (mark));
            fullImage.line( 70 + whereOffset, ixLargeOffset + 100 + 10, 70 + whereOffset,
                                        ixLargeOffset + 100 + 10 + 5, 0);

      // Tick labels are drawn only over the first 90% of the plot width.
      if (whereOffset <= (int) (totalWidth * 0.9)) {
            Font.setAlign( 5);
                  Font.render( 70 + whereOffset, ixLargeOffset + 100 + 10 + 5 +
                                        3, "" + tweak);
      }
            mark += subadd;
            tweak += addScale;
          }
        }

        int markCt = 0;
        int tweakCt = 0;
        if (scale2 > 0) {
          while (markCt < tempFileLength) {
            // Every tenth minor mark falls on a labelled tick, so it is skipped.
            if ( (tweakCt % 10) != 0) {
              //Draw grey marks.
              int whereOffset = (int) (secondsPerPixel * (markCt));
              fullImage.line( 70 + whereOffset, ixLargeOffset + 100 + 10, 70 + whereOffset,
                                          ixLargeOffset + 100 + 10 + 5, 0x808080);
              Font.setAlign( 2);
            }
            markCt += scale2;
            tweakCt++;
          }
        }
        } //hdrFile read in, sample data read in
      fullImage.line( 70, ixLargeOffset + 100 + 10, totalWidth + 70, ixLargeOffset + 100 + 10, 0);

      miniImage.line( 0, ixSmallOffset + 25 + 2, mW - 1, ixSmallOffset + 25 + 2, 0);
    }

    //
    //Compute bounding box for all channels.
    //
    int boundingBox = 0;
    int autoRange = 0;
    {
      // One common vertical scale: the largest deviation from its own bias over every channel and
      // column.
      for (int ct = 0; ct < channels.size(); ct++) {
        int bias1 = bias[ct];

        for (int ixpix = 0; ixpix < totalWidth; ixpix++) {
          int abs1 = minv[ct][ixpix] - bias1;
          int abs2 = maxv[ct][ixpix] - bias1;

          boundingBox = Math.max(boundingBox, Math.abs(abs1));
          boundingBox = Math.max(boundingBox, Math.abs(abs2));
        }
      } //loop

      //Ensure that a real boundingBox is found.  Otherwise use a tenth of
      //the full scale, instead of the entire thing (Ie: ambient state)
      if (boundingBox <= 0) {
        // Flat data would give a zero divisor below. The tenth of the first channel's full counts
        // is used instead, for example 838,860 with the default.
        boundingBox = fullADCCounts[0] / 10; // One tenth of the full ADC counts range.
        autoRange = 1;
      }
    }

    // Centre of the 100 px plot band.
    int ymiddle = (0 + (100 / 2));

    for (int ct = 0; ct < channels.size(); ct++) {
      int ixLargeOffset = ct * imageChannelHeight;
      int ixSmallOffset = ct * mH;

      //Scale in measurement string to stdout
      double scale = 1.0;
      int highest = boundingBox;

      String units = RuntimeParams.getParams().getValue( "ThumbnailUnits", "Full Scale");

      // Forced-unit and SOH channels show the raw range in counts, or percent of full counts when
      // the range was chosen automatically.
      if (forceUnits != null) {
        units = forceUnits;
        if (autoRange == 0) {
        scale *= (1.0) * highest;
        }
        else {
          scale *= highest * 100.0 / fullADCCounts[ct];
        }
      }
      else {
      if (iSOHChan[ct] == true) {
        units = chID[ct];
        if (autoRange == 0) {
        scale *= (1.0) * highest;
      }
      else {
        scale *= highest * 100.0 / fullADCCounts[ct];
      }
      }
      else {
        if (units.equalsIgnoreCase("Full Scale")) {
          units = "% FS";
          // For example, a range of 838,860 out of 8,388,608 counts gives 10.0 % FS.
          scale *= highest * 100.0 / fullADCCounts[ct];
        }
        else if (units.equalsIgnoreCase("Volts")) {
          // Counts converted to volts; for example 838,860 counts at 2.5 full scale is 0.25 V.
          // Values below 0.1 change to millivolts.
          scale *= highest * fullScale[ct] / fullADCCounts[ct];
          if (scale < (0.1)) {
            scale *= (1000.0);
            units = "MILLIVOLTS";
          }
        }
        else if (units.equalsIgnoreCase("g")) {
          // Volts divided by the sensitivity give g, with milli-g used below 0.1.
          scale *= highest * fullScale[ct] / fullADCCounts[ct] / sens[ct];
          if (scale < (0.1)) {
            scale *= (1000.0);
            units = "MILLI-G";
          }
        }
        else if (units.equalsIgnoreCase("cm")) {
          scale *= highest * fullScale[ct] / fullADCCounts[ct] / sens[ct];
          // 980.665 is standard gravity in cm/s², turning g into acceleration.
          scale *= (980.665);
          units = "CM/SEC/SEC";
        }
        else if (units.equalsIgnoreCase("gal")) {
          scale *= highest * fullScale[ct] / fullADCCounts[ct] / sens[ct] * 981.0f;
          units = "GAL";
        }
      }
      }
      units = units.toUpperCase();

      String decimal = "";

      Font.setAlign( 8);
      Font.render( 70 - 5, ixLargeOffset + 10 + (100 / 2), units);

      // Fewer decimals for larger ranges; for example, 10.0 prints with 2 decimals and 250 with
      // none.
      int decimals = 3; //.001 digits Amount of decimal point after 1.0
      if (scale > 100) {
        decimals = 0; //100.0
      } else if (scale > 10) {
        decimals = 1; //10.0 digits
      } else if (scale > 1) {
        decimals = 2;
      } else {
        decimals = 3;
      }

      decimal = Misc.places( scale, decimals);

      Font.setAlign( 4);
      // The range is printed at the top of the plot band with a plus sign and at the bottom with a
      // minus sign.
      Font.render( 70 - 8, ixLargeOffset + 10 - 6, "+" + decimal);
      Font.render( 70 - 8, ixLargeOffset + 100 + 10 - 6, "-" + decimal);

      int lastYPosition = ixLargeOffset + 10 + ymiddle;

      int bias1 = bias[ct];

      int last_y = 0;

      for (int ixpix = 0; ixpix < totalWidth; ixpix++) {
        // Maps plus or minus boundingBox to plus or minus 50 px about the centre, multiplying
        // before dividing. For example, bias + boundingBox/2 plots 25 px above the centre.
        int moly = (minv[ct][ixpix] - bias1) * 50 / boundingBox;
        int maly = (maxv[ct][ixpix] - bias1) * 50 / boundingBox;

        fullImage.line( ixpix + 70, lastYPosition - moly, ixpix + 70,
                                    lastYPosition - maly,
                                    (255));

        // Joins the centres of neighbouring columns so a single-value column still connects to the
        // trace.
        int mediany = (moly + maly) / 2;
        if (ixpix > 0) {
          fullImage.line( ixpix + 70 - 1, lastYPosition - last_y, ixpix + 70,
                                      lastYPosition - mediany,
                                      (255));
        }
        last_y = mediany;
      }

      int last2_y = 0;
      //Middle line of the thumbnail channel, 12 pixels each way.
      int ix_mY = ixSmallOffset + 2 + 12;
      // Each small-image column folds 4 large-image columns and is scaled to plus or minus 12 px.
      // (totalWidth/4)*4 never exceeds totalWidth, so the indices stay in range.
      for (int ixpix2 = 0; ixpix2 < w; ixpix2++) {
        int minv2 = fullADCCounts[ct];
        int maxv2 = -fullADCCounts[ct];
        for (int ixICount = 0; ixICount < 4; ixICount++) {
          minv2 = Math.min(minv2, minv[ct][ixpix2 * 4 + ixICount]);
          maxv2 = Math.max(maxv2, maxv[ct][ixpix2 * 4 + ixICount]);
        }
        bias1 = bias[ct];
        int moly = (minv2 - bias1) * 12 / boundingBox;
        int maly = (maxv2 - bias1) * 12 / boundingBox;

        miniImage.line( ixpix2 + 2, ix_mY - moly, ixpix2 + 2,
                                    ix_mY - maly,
                                    255);
        int mediany = (moly + maly) / 2;

        if (ixpix2 > 0) {
          miniImage.line( ixpix2 + 2 - 1, ix_mY - last2_y, ixpix2 + 2,
                                      ix_mY - mediany,
                                      255);
        }
        last2_y = mediany;
      }
      conditionalSleep(true);
    }

    // The PNG folder is created if missing. Write errors are printed and do not stop the thumbnail
    // or the broadcasts that follow.
    PngEncoder encoder = new PngEncoder(fullImage, 0, 9);
    new File(_pngDirectory).mkdirs();
    try {
      BufferedOutputStream buf =
          new BufferedOutputStream(new FileOutputStream(_pngDirectory +
              pngLargeName));
      try {
        byte[] bta = encoder.pngEncode();
        if (bta == null) {
          System.out.println("Null image");
        } else {
          buf.write(bta);
        }
      } finally {
        buf.close();
      }
      conditionalSleep(true); //Conditional sleep
    } catch ( IOException exception) {
        exception.printStackTrace();
    }
    // The small image goes to its own file in the same folder.
    encoder = new PngEncoder(miniImage, 0, 9);
    try {
      BufferedOutputStream buf =
          new BufferedOutputStream(new FileOutputStream(_pngDirectory +
              pngThumbName));
      byte[] bta = encoder.pngEncode();
      if (bta == null) {
        System.out.println("Null image");
      } else {
        buf.write(bta);
      }
      buf.close();
      conditionalSleep(true); //Conditional sleep
    } catch ( IOException exception) {
        exception.printStackTrace();
    }
    }
  }


//The ArrivalThread

  protected class ArrivalThread extends java.lang.Thread {

    /**
     * Stop flag for the drain loop, and the monitor that waitTillIdle blocks on.
     */
    private boolean _terminate = false;
    private String _moduleName = "";
    private Object _sync = new Object();



    protected ArrivalThread() {
    }


    /**
     * The interrupt ends the 1 s sleep with an exception, so the loop exits without waiting out
     * the sleep.
     */
    public void shutdown() {
      _terminate = true;
      interrupt();
    }


    /**
     * The head is removed only after it is handled, so a packet in progress still counts for
     * isReadyForShutdown. An empty queue notifies waiters and sleeps 1 s. A runtime exception from
     * one packet is logged and that packet skipped; any other exception ends the thread and
     * notifies waiters.
     */
    public void run() {
      try {
        while (!_terminate) {
          if (_dataVector.size() > 0) {
            // Only peeks at the head; removing it afterwards keeps the queue non-empty while this
            // packet is being handled.
            SMARTSData smartsData = (SMARTSData) _dataVector.elementAt(0);
            try {
              arrivalHandler(smartsData);
            } catch (RuntimeException runtimeException) {
              UserMsg.error(EvtArchiver.this.getName() + ": Arrival handling failed: " +
                            runtimeException);
            }
            _dataVector.removeElementAt(0);
          } else {
            // An empty queue wakes every waiter on each one-second pass, so a waiter that missed
            // one wakeup is released on the next.
            synchronized (_sync) {
              _sync.notifyAll();
            }
            sleep(1000);
          }
        }
      } catch ( Exception exception) {}
      // Releases waiters when the loop ends, so none stay blocked on a thread that has stopped.
      synchronized (_sync) {
        _sync.notifyAll();
      }
    }


    /**
     * Blocks until the arrival thread next finds the queue empty or ends, and returns at once
     * after shutdown. It must not be called from the arrival thread itself, which would then never
     * notify.
     */
    public void waitTillIdle() {
      if (!_terminate) {
        synchronized (_sync) {
          try {
            _sync.wait();
          } catch (InterruptedException exception) {}
        }
      }
    }
  }
}
