/*
 * Writes the incoming sample blocks of an event into a single MatLab script file, one file per
 * event. onArrival opens the file on the first data block that arrives while the module is enabled
 * and writes a header of event, time and station ids. For each channel it writes the metadata
 * once, then appends each block's samples as a vector assignment. Channel names are tracked in
 * _chTList to catch repeats and in _chList for arrival order. close sorts the names, writes them
 * as the MLChVars cell array, closes the stream and broadcasts the finished file name. An EOF
 * marker, onInit, onDisable or onQuit ends the current file.
 */
package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.TimeFormatUtil;
import kmi.tools.UserMsg;

/**
 * Archives arriving data stream to MatLab (*.m) file. Filenames are determined
 * by startTime. Station/network identifiers are retrieved from the hardware
 * configuration. All channels of an event go into one file.
 */
public class MatLabArchiver extends SMARTSModule {
    /**
     * A null value means no file is open, and onArrival uses that to decide when to open a new
     * one.
     */
    private DataOutputStream _out = null;

    private String           _outputDir = null;

    /**
     * Built from the start time of the first block plus the network and station ids; it fills the
     * EventId header line and forms the file name.
     */
    private String           _eventId = null;

    private String           _outFilename = null;

    private String           _smartsID = null;

    private String           _networkID = null;

    /**
     * When true, each written sample block is flushed at once instead of waiting for the buffer to
     * fill.
     */
    private boolean          _forcedFlush = false;

    /**
     * Wall-clock time at which the file was opened, used only to report in debug output how long
     * it stayed open.
     */
    private long             _openT = 0;

    // Cached calendar instance for speedy time conversion
    private Calendar         _calendar = Calendar.getInstance(TimeZone
                                               .getTimeZone("GMT"));

    /**
     * Channel names in order of first arrival, sorted later in close to build MLChVars.
     */
    private Vector           _chList = new Vector();
    
    /**
     * Holds the same names as a set, so its add tells whether a channel is new for this file.
     */
    private TreeSet          _chTList = new TreeSet();

    /**
     * Creates an instance of MatLabArchiver.
     */
    public MatLabArchiver() {}

    /**
     * Reads and sets configuration parameters.
     */
    protected void onCreate() throws SMARTSException {
        // The default is FILESEP data FILESEP events FILESEP. open appends the file name directly
        // to this path without adding a separator.
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
                "" + Misc.FILESEP + "data" + Misc.FILESEP + "events"
                        + Misc.FILESEP));

        _forcedFlush = getConfig().getBoolean("ForcedFlush", false);

        _smartsID = getHardwareConfig().getValue("SMARTSId", "KMI");
        _networkID = getHardwareConfig().getValue("NetworkId", "KX");
        setReadyForShutdown();
    }

    /**
     * Closes open (if any) file.
     */
    protected void onQuit() {
        close();
    }

    /**
     * Closes open (if any) file.
     */
    protected void onInit() {
        close();
    }

    /**
     * Opens .m file named after the eventId.
     */
    private boolean open(long startTime) {
        boolean opened = false;
        
        _chList.clear();
        _chTList.clear();
        
        // Any file still open is finished before a new one starts.
        close();
        // No new file is started once shutdown is pending; returning false makes onArrival drop
        // the block.
        if (isShutdownPending()) {
          return opened;
        }

        try {
            // _calendar keeps this start time after open returns, and onArrival formats the header
            // times from it right away.
            _calendar.setTime(new Date(startTime));
            _eventId = TimeFormatUtil.toFileName(_calendar) + "_" + _networkID
                    + "_" + _smartsID;

            // Create directory if necessary
            File file = new File(_outputDir);
            if (!file.isDirectory()) {
                file.mkdirs();
            }

            // Create filename
            int length = _eventId.length();
            // The file name is the output dir, then 'M', then the event id with each character
            // that is not a letter or digit replaced by '_', then ".m". For example, an id "A-1.B"
            // becomes "MA_1_B.m".
            StringBuffer buffer = new StringBuffer();
            buffer.append(_outputDir);
            buffer.append('M');
            for (int i = 0; i < length; i++) {
                char c = _eventId.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    buffer.append(c);
                } else {
                    buffer.append('_');
                }
            }
            buffer.append(".m");
            _outFilename = buffer.toString();

            // Create file
            _out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(_outFilename)));
            _openT = System.currentTimeMillis();
            if (isDebugMask(1)) {
                UserMsg.debug("MatLabArchiver: " + getName() + " Opened file, " + _outFilename);
            }
            opened = true;
        }
        catch (IOException e) {
            UserMsg.error(e);
        }
        return opened;
    }

    /**
     * Closes currently open file if any.
     */
    private void close() {
        try {
            // Nothing is written or broadcast when no file is open, but the state reset at the end
            // still runs.
            if (_out != null) {
                // Full or partial file
                String chArr[] = new String[_chList.size()];
                
                for (int i=0; i<_chList.size(); i++) {
                  chArr[i] = (String)_chList.get(i);
                }
                
                // Sort channel names by station, then by channel number
                boolean again = true;
                
                // A bubble sort on names of the form Ch_station_channel_location. The first token
                // is skipped, then station and channel are compared as integers, so Ch_10_1 sorts
                // after Ch_2_3. After each swap the pass restarts from the first element.
                while (again) {
                  again = false;
                  for (int j=0; j<chArr.length-1; j++) {
                    
                    StringTokenizer tokensJ = new StringTokenizer(chArr[j], "_");
                    StringTokenizer tokensJ1 = new StringTokenizer(chArr[j+1], "_");
                    
                    tokensJ.nextToken();
                    tokensJ1.nextToken();
                    
                    int chax = Misc.atoi(tokensJ.nextToken());
                    int chay = Misc.atoi(tokensJ1.nextToken());
                    
                    int chanx = Misc.atoi(tokensJ.nextToken());
                    int chany = Misc.atoi(tokensJ1.nextToken());
                    
                    boolean swap = false;
                    
                    if (chax > chay) {
                      swap = true;
                    }
                    else if (chax == chay &&
                             chanx > chany) {
                      
                      swap = true;
                    }
                    
                    if (swap) {
                      String oldJ = chArr[j];
                      chArr[j] = chArr[j+1];
                      chArr[j+1] = oldJ;
                      again = true;
                      break;
                    }
                    
                  }
                }                
                
                
                
                // Writes a line such as MLChVars = { 'Ch_1_1_x' 'Ch_1_2_x' }; that lists the
                // channel variables held in the file.
                _out.writeBytes("MLChVars = {");
                for (int i=0; i<chArr.length; i++) {
                  _out.writeBytes(" '");
                  _out.writeBytes(chArr[i]);
                  _out.writeBytes("'");
                }
                
                _out.writeBytes(" };\n");
                
                _out.close();
                if (isDebugMask(1)) {
                    UserMsg
                            .debug("MatLabArchiver: " + getName() + " Closed file, mSecs="
                                    + (System.currentTimeMillis() - _openT));
                }
                // Two broadcasts announce the closed file: NewFile with the path and "event", then
                // NewThumbnail with the same path and placeholder image names.
                Parameters args = new Parameters();
                args.setValue("Argc", "3");
                args.setValue("Argv0", "NewFile");
                args.setValue("Argv1", _outFilename);
                args.setValue("Argv2", "event");

                broadcast(args);
                
                args = new Parameters();
                args.setValue("Argc", "4");
                args.setValue("Argv0", "NewThumbnail");
                args.setValue("Argv1", _outFilename);
                args.setValue("Argv2", "unused.png");
                args.setValue("Argv3", "unused.png");

                broadcast(args);
            }
        }
        catch (IOException e) {
            UserMsg.error(e);
            // On a write error the stream is still closed, and the state reset below runs in
            // either case.
            try {
                _out.close();
            }
            catch (IOException e2) {
                UserMsg.error(e2);
            }
        }
        // Cleared so that the next arriving data block opens a fresh file.
        _out = null;
        _outFilename = null;
        _eventId = null;
        _chList.clear();
        _chTList.clear();
    }

    /**
     * Reread outputDir parameter.
     */
    protected void rereadDynamicParameters() {
        // Only the output dir is reread. A changed value takes effect when the next file opens,
        // because the current file name is already fixed.
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
                "" + Misc.FILESEP + "data" + Misc.FILESEP + "events"
                        + Misc.FILESEP));
    }

    /**
     * Closes open (if any) file.
     */
    protected void onDisable() {
        close();
    }

    /**
     * Writes arriving message into the output file.
     */
    protected final void onArrival(String sourceName, SMARTSData data) {

        // End of data.
        if (SDManipulator.isEOFMarker(data)) {
            // The end of data finishes and announces the current file.
            close();
            return;
        }

        // Trigger-info messages are ignored and leave the file open.
        if (SDManipulator.isSysTriggerInfo(data)) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        try {
            // Open file
            if (_out == null) {
                // The header is written only when a file was just opened; its times come from the
                // first block's start time held in _calendar.
                if (!open(data.getStartTime())) {
                  return;
                }
                _out.writeBytes("EventId = '");
                _out.writeBytes(_eventId);
                _out.writeBytes("';\nStartTime = '");
                _out.writeBytes(TimeFormatUtil.toISO8601(_calendar));
                _out.writeBytes("Z");
                _out.writeBytes("';\n");
                _out.writeBytes("MLStartTime = '");
                _out.writeBytes(TimeFormatUtil.toMatLab0String(_calendar));
                _out.writeBytes("';\n");
                _out.writeBytes("StationId = '");
                _out.writeBytes(_smartsID);
                _out.writeBytes("';\n");
                _out.writeBytes("NetworkId = '");
                _out.writeBytes(_networkID);
                _out.writeBytes("';\n");
            }

            // Extract signal info
            int n = data.getNSamples();
            String digitizerId = data.getDigitizerId();
            int chNumber = data.getChNumber();

            // The location id is looked up under "$sta$.ch$ch$.Id", with sta replaced by the
            // digitizer id and ch by the channel number.
            String location = RuntimeParams.getParams().getValue(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id",
                            "sta", digitizerId),
                    "ch", "" + chNumber));

            // The station number is parsed from the digitizer id after its first three characters.
            int station = Misc.atoi(digitizerId.substring(3));

            // Gives a variable name such as Ch_2_3_loc for station 2, channel 3. The sort in close
            // relies on this underscore layout.
            String chName = "Ch_" + station + "_" + chNumber + "_" + location;

            // Blocks with no samples are dropped, but a file opened for such a block stays open.
            if (n >= 1) {
              
              boolean newChan = _chTList.add(chName);
              
              // Metadata lines are written only the first time a channel appears in this file.
              // Runtime values that are missing fall back to the defaults given in each lookup.
              if (newChan) {
                _chList.add(chName);
                _out.writeBytes(chName + "_SPS" + " = " + data.getSPS() + ";\n");
                
                int fsADCCounts = RuntimeParams.getParams().getInt(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts",
                        "sta", digitizerId),
                    "ch", "" + chNumber), 8388608);
                _out.writeBytes(chName + "_FSADC" + " = " + fsADCCounts + ";\n");

                float fsVolts = RuntimeParams.getParams().getFloat(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale",
                        "sta", digitizerId),
                    "ch", "" + chNumber), 2.5f);
                _out.writeBytes(chName + "_FSVOLTS" + " = " + Misc.places(fsVolts, 3) + ";\n");

                float sensitivity = RuntimeParams.getParams().getFloat(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity",
                        "sta", digitizerId),
                    "ch", "" + chNumber), 1.25f);
                _out.writeBytes(chName + "_SENSITIVITY" + " = " + Misc.places(sensitivity, 3) + ";\n");

                int gain = RuntimeParams.getParams().getInt(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain",
                        "sta", digitizerId),
                    "ch", "" + chNumber), 1);
                _out.writeBytes(chName + "_GAIN" + " = " + gain + ";\n");
              }

              
              int[] data2 = data.getSamples();
              
              _out.writeBytes(chName);
              _out.writeBytes(" = [");
              
              // Append to the samples already written for this channel
              if (!newChan) {
                _out.writeBytes(" ");
                _out.writeBytes(chName);
              }
              
              // The count n comes from getNSamples, so the samples array must hold at least n
              // values.
              for (int i = 0; i < n; i++) {
                _out.writeBytes(" " + data2[i]);
              }

              _out.writeBytes(" ];\n");
              // Flushing after every block keeps the file on disk current with what has arrived so
              // far.
              if (_forcedFlush) {
                  _out.flush();
              }
            }
        }
        catch (IOException e) {
            UserMsg.error(e);
        }
    }

    public String getCategory() {
        return "Archiver";
    }
}
