package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.DataSet;
import kmi.tools.FileBasedIntArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * RockFrontEnd: the SMARTS FrontEnd application process for Rock-M specific features.
 *
 * <p>Also implements the cal check and DAC check functions.
 */
public class RockFrontEnd extends FrontEndBase
{
    // u/d: number of boards.
    // u/d: number of voltage channels.
    // u/d: String representation of digitizer (for configuration lookup).
    private int _nBFBoards = 0;
    private int _nVChannels = 0;
    private String _digitizerId = null;

    // Worker reading PS parameters from the named pipe.
    private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");

    // u/d: Per-channel file based sample arrays.
    private FileBasedIntArray[] _snsrangeDataArray = null;

    // Values associated with Cal Check runner.
        // u/d: State machine state of the cal check.
        // u/d: Substate (zero, plus reference, minus reference).
        // u/d: The channel used to time state changes.
        // u/d: Limit for the zero measurement.
        // u/d: Limit for the plus/minus reference measurements.
        // u/d: Nominal data time at which the current wait ends.
        // u/d: Per-channel arrays of collected data blocks.
        // u/d: Number of blocks of data received per channel.
        // u/d: Accumulator for cal check error messages.
        // u/d: List of channels that have failed calibration checks
    private int _calcheckState = 0;
    /**
     * Substate -1 is zero, -2 is plus reference, -3 is minus reference; it only counts down.
     */
    private int _calcheckSubState = -1;
    private int _calcheckSyncChannel = -1;
    private double _calcheckZeroLimit = -1.0;
    private double _calcheckFSLimit = -1.0;
    private long _calcheckEndTime = -1L;
    private SMARTSData _calcheckDataArray[][] = null;
    private int[] _calcheckCounts = null;
    private String _ccError = null;
    private Vector _ccFailedChannels = new Vector();

    // DAC check related
    private int _daccheckState = 0;
    private int _daccheckSubState = -1;
    private int _daccheckSyncChannel = -1;
    private double _daccheckZeroLimit = -1.0;
    private double _daccheckFSLimit = -1.0;
    private long _daccheckEndTime = -1L;
    private SMARTSData _daccheckDataArray[][] = null;
    private int[] _daccheckCounts = null;
    private String _dcError = null;
    private Vector _dcFailedChannels = new Vector();


    /**
    Free data arrays.
    */
    void eraseDataArrays()
    {
        // The loop bound comes from NPhysicalChannels (default 36), not the array length, so the
        // array must hold at least that many entries. Each file-based array is cleaned up before
        // its reference is dropped.
        int nChans = getConfig().getInt("NPhysicalChannels", 36);

        if ( _snsrangeDataArray != null ) {
            for ( int ii = 0; ii < nChans; ii++ ) {
                if ( _snsrangeDataArray[ii] != null ) {
                    _snsrangeDataArray[ii].cleanup();
                    _snsrangeDataArray[ii] = null;
                }
            }
            _snsrangeDataArray = null;
        }
    }


    /**
    Appends a message to an accumulated error string, separated by CRLF.
    */
    String errorAccum( String acc, String msg )
    {
        // A null accumulator returns msg unchanged. Otherwise "a" and "b" give "a\r\nb".
        if ( acc == null )
            return msg;
        else {
            acc = new StringBuffer().append(acc).append("\r\n").toString();
            return new StringBuffer().append(acc).append(msg).toString();
        }
    }


    /**
    Log a memory usage message to the user message system.
    */
    void gcDebug(String msg)
    {
        // Logged only when debug mask bit 128 is set; the total and free figures are JVM heap
        // bytes.
        if ( isDebugMask(128) ) {
            UserMsg.debug(new StringBuffer().append(getName()).append(": ").append(msg).append(" Total: ").append(Runtime.getRuntime().
                totalMemory()).append(", Free: ").append(Runtime.getRuntime().freeMemory()).toString());
        }
    }


    /**
    Process state changes and counters for calibration check.  Averages the data of each
    channel and compares it to the limits for the current substate.
    */
    void processCalCheckData(SMARTSData d)
    {
        // Called once per incoming data block; each call moves the state machine at most one step.
        double paramsTemp = 0.0;
        long nowTime = 0L;

          // When more blocks are queued than there are voltage channels, this block is dropped
          // before the state machine sees it. The check then skips data rather than falling
          // behind, and a dropped block never counts toward the 30 per channel.
          if ( incomingQueueSize() > _nVChannels )

                return;

        switch (_calcheckState)
        {
            case 1:
			// Starting cal check.  Note time start for 3 second wait period.
			// Initialize other vars.
                _calcheckSyncChannel = d.getChNumber();
                // Only blocks from the channel recorded here can end a wait, so each wait is
                // tested once per round of channels, against nominal block start times rather than
                // the clock.
                _calcheckEndTime = d.getNominalStartTime() + 3000L;
                _calcheckState++;
                // The failure list and error text are reset at the start of each run, so results
                // never carry over between runs.
                _ccFailedChannels = new Vector();
                _ccError = null;
                break;

            case 2:
			// Waiting for 3 second window for transients to settle out, then switch
			// to the 20V range.
                
				if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
							// Switch to 20V range.
                    long nsnsrange = System.currentTimeMillis();
                    displayToConsole("Set to 20V range");
                    // A timeout is only logged; the sequence continues and the wait still starts.
                    if ( ! sendVTDCommandsAndWait("vtd,5,5,5,5", ",1") ) {
                        UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                    }
                    			// Send DSP script command.
                    sendDSPCmdWaitForAck("scr,psc 16 10", -1, 60000, 4);
                    // End times are in nominal data time, so the clock time spent on the range and
                    // script commands is added to the 10 s. For example, commands taking 2500 ms
                    // put the end at block start + 12500 ms.
                    _calcheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nsnsrange);
                    _calcheckState++;
                    _calcheckSubState = -1;
                }
                break;

            case 3:
			// Waiting for 10 second window for input to change.
			// Initialize counts var.
                if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
                    // Fresh arrays are made on every pass through state 3, so each substate
                    // averages only data gathered after its own wait. State 4 indexes them by
                    // channel number minus 1, so channel numbers must lie in 1.._nVChannels.
                    _calcheckDataArray = new SMARTSData[_nVChannels][30];
                    _calcheckCounts = new int[_nVChannels];
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        _calcheckCounts[ii] = 0;
                    }
                    _calcheckState++;
                }
                break;

            case 4:
			// Gathering data for each channel.  Go to next state if every
			// channel has 30 blocks of data.
                int arind = d.getChNumber() - 1;
				// Accumulate.
                if ( _calcheckCounts[arind] < 30 ) {
                    _calcheckDataArray[arind][_calcheckCounts[arind]] = d;
                    _calcheckCounts[arind]++;
                }
				// Check for completion.
                else {
					// All channels full
                    boolean dataArrayFull = true;

                    // The state advances only when a block arrives for a channel that already
                    // holds 30. That extra block is discarded, and the block that fills the last
                    // slot does not trigger the check. State 5 then runs on the next block,
                    // whatever its channel.
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        if ( _calcheckCounts[ii] < 30 ) {
                            dataArrayFull = false;
                            break;
                        }
                    }
					// If all full, then go to next state to average and display
					// data
                    if ( dataArrayFull )
                        _calcheckState++;
                }
                break;

            case 5:
			// Full array available for processing.  Log and display average of each channel,
			// comparing to limits in order to assign pass or fail.
                Object dc = null;
                try {
                    BufferedWriter bw = null;
                    String msg = null;
                    boolean append = true;
                    // Only the zero substate opens the results file without append. Each run
                    // therefore starts a fresh file, and the plus and minus sections are added to
                    // it.
                    switch (_calcheckSubState)
                    {
                        case -1: msg = "Zero limits:";
                            append = false;
                            break;
                        case -2: msg = "Plus reference:";
                            break;
                        case -3: msg = "Minus reference:";
                            break;
                        }
                    bw = new BufferedWriter(new FileWriter("/tmp/calchk_results.txt", append));
                    displayToConsole(msg);
                    if ( bw != null ) {
                        if ( _calcheckSubState == -1 )
                        {
                            // Temperature is written once per run, at the head of the zero
                            // section; 0.0 is the default if the parameter is absent.
                            paramsTemp = _psWorker.getPSParams().getDouble("Temp", 0.0);
                            bw.write(new StringBuffer().append("At temperature: ").append(Misc.places(
                                paramsTemp, 1)).append("C").toString());
                            bw.write("\r\n");
                        }
                        bw.write(msg);
                        bw.newLine();
                    }
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
					// Just average selected channel
                        int dataSampleSize = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            // Samples from all 30 blocks are joined in order into one array. This
                            // relies on every slot being filled, which state 4 ensures before
                            // state 5.
                            dataSampleSize += _calcheckDataArray[ii][jj].getNSamples();
                        }
                        int samples[] = new int[dataSampleSize];
                        int ljj = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            for ( int kk = 0; kk < _calcheckDataArray[ii][jj].getNSamples(); kk++ ) {
                                samples[ljj + kk] = _calcheckDataArray[ii][jj].getSamples()[kk];
                            }
                            ljj += _calcheckDataArray[ii][jj].getNSamples();
                        }
                        DataSet dr = new DataSet(samples);
                        double vRef = 20.0;
                        // Full-scale counts are looked up per digitizer and per 1-based channel by
                        // substituting _digitizerId and the channel number into the key template.
                        // The last argument is the default.
                        double scaleAdjust = getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize(
                            "$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", Integer.toString(ii + 1)),
                            8.388608E06);
                        // Mean ADC counts are scaled to volts against a 20 V reference. With the
                        // default full scale of 8388608 counts, a mean of 1048576 gives 1048576 *
                        // 20 / 8388608 = 2.5 V.
                        double fs = dr.mean() * vRef / scaleAdjust;
                        boolean pass = false;
                        switch (_calcheckSubState)
                        {
                            case -1: 
                                // Zero passes when the magnitude is within the zero limit. Plus
                                // and minus pass when the voltage is within the full-scale limit
                                // of +2.5 V or -2.5 V. For example, 2.4993 V against a limit of
                                // 0.001 is off by 0.0007 and passes.
                                if ( Math.abs(fs) <= _calcheckZeroLimit ) {
                                    pass = true;
                                }
                                break;
                            case -2: 
                                if ( Math.abs(2.5 - fs) <= _calcheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            case -3: 
                                if ( Math.abs(-2.5 - fs) <= _calcheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            }
                        String result = null;
                        if ( pass ) {
						// Pass
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Pass").toString();
                        }
                        else {
						// Fail, log with different label
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Fail").toString();
                            // Failed channels are kept as 1-based number strings without
                            // duplicates, so a channel failing in several substates appears once
                            // in the summary.
                            if ( !_ccFailedChannels.contains(new StringBuffer().append("").append(ii + 1).
                                toString()) ) {
                                _ccFailedChannels.add(new StringBuffer().append("").append(ii + 1).toString());
                            }
                        }
                        displayToConsole(result);
                        if ( bw != null ) {
                            bw.write(result);
                            bw.write("\r\n");
                        }
                    }
                    bw.close();
                    Object bw2 = null;
				// If state is minus reference, then set status display in calcheck_result.txt
                    if ( _calcheckSubState == -3 ) {
                        BufferedWriter bw1 = null;
                        bw1 = new BufferedWriter(new FileWriter("/tmp/calcheck_result.txt"));
                        String resultFile = null;
                        if ( _ccFailedChannels.size() == 0 ) {

						// Pass silently
                            resultFile = "PASS";
                        }
                        else {
						// Log as fail, add channel numbers separated by commas.
                            resultFile = "FAILED Cal Check on channels ";
                            // For example, channels 2 and 5 failing gives "FAILED Cal Check on
                            // channels 2, 5".
                            for ( int ii = 0; ii < _ccFailedChannels.size(); ii++ ) {
                                if ( ii > 0 ) {
                                    resultFile = new StringBuffer().append(resultFile).append(", ").toString();
                                }
                                resultFile = new StringBuffer().append(resultFile).append((String)
                                    _ccFailedChannels.get(ii)).toString();
                            }
                        }
                        bw1.write(resultFile);
                        bw1.newLine();
                        bw1.close();
                        bw1 = null;
					// No further calcheck operations,go to the Return to Operational state.
                        _calcheckState++;
                        // This break leaves the outer switch and skips the substate transition
                        // below, so the next block goes to state 6.
                        break;
                    }		
				// Determine next state - up and down must come in a particular order
                    switch (_calcheckSubState)
                    {
                        case -1: 
                            sendDSPCmdWaitForAck("scr,psc 1c 1", -1, 60000, 4);

                            _calcheckEndTime = d.getNominalStartTime() + 10000L;
                            _calcheckState = 3;
                            _calcheckSubState--;
                            break;
                        case -2: 
                            sendDSPCmdWaitForAck("scr,psc 1c 2", -1, 60000, 4);

                            _calcheckEndTime = d.getNominalStartTime() + 10000L;
                            _calcheckState = 3;
                            _calcheckSubState--;
                            break;
                    }
                }
                catch(IOException ioe) {
                    displayToConsole(new StringBuffer().append("CalCheck error: ").append(ioe.toString()).toString());
                    // An I/O error abandons the remaining substates and goes straight to restoring
                    // the range, so no summary file is written for this run.
                    _calcheckState = 6;
                }
                break;

            case 6:
			// Return to Operational state.  Note time, then reset to the original
			// voltage range.
                nowTime = System.currentTimeMillis();
                displayToConsole("Return to original voltage range.");
                if ( !sendVTDCommandsAndWait(null, ",1") ) {
                    UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                }
			// Set back to active states
                for ( int ii = 0; ii < _nBFBoards; ii++ ) {
                    // One sensor script call per board.
                    doSensorScript(0, ii);
                }
                // As in state 2, command time is added so the 10 s settling wait counts from when
                // the board scripts finished.
                _calcheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nowTime);
                _calcheckState = 7;
                break;

            case 7:
			// Wait for return to the original range.  Note end of test,
			// resetting state variables.
                if ( _calcheckSyncChannel == d.getChNumber() && _calcheckEndTime <= d.getNominalStartTime() ) {
                    displayToConsole("CalCheck complete.");
					// Free up data array to save memory
                    _calcheckDataArray = (SMARTSData[][]) null;
                    _calcheckCounts = null;
                    _calcheckState = 0;
                }
                break;

            default:
                break;
        }
    }


    /**
    Process incoming collected data in the DAC calibration check.
    */
    void processDacCheckData(SMARTSData d)
    {
        // Same seven-state sequence as the cal check, with its own state variables, result files
        // and +/-5 V targets.
        double paramsTemp = 0.0;
        long nowTime = 0L;

          // Same backlog rule as the cal check: with more queued blocks than voltage channels,
          // this block is dropped and does not count toward the 30 per channel.
          if ( incomingQueueSize() > _nVChannels )

                return;

        switch (_daccheckState)
        {
            case 1:
			// Starting DAC check - allow 3 seconds for transients to die down.
                _daccheckSyncChannel = d.getChNumber();
                _daccheckEndTime = d.getNominalStartTime() + 3000L;
                _daccheckState++;
                _dcFailedChannels = new Vector();
                _dcError = null;
                break;

            case 2:
			// Waiting for 3 second window for transients to settle out, then switch
			// to the 20V range.
			
                    if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
				// Switch to 20V range.
                    long nsnsrange = System.currentTimeMillis();
                    displayToConsole("Set to 20V range");		
                    if ( !sendVTDCommandsAndWait("vtd,5,5,5,5", ",1") ) {
                        UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                    }
				// Send DSP script commands.
                    sendDSPCmdWaitForAck(new StringBuffer().
					append("scr,psc 30 8000").append(
					",psc 1c 00").append(
					",psc 16 10").toString(),  -1, 60000, 4);
                    // Same wait rule as the cal check: 10 s of data time plus command time. The
                    // three psc settings above go in one script command with a single
                    // acknowledgement wait.
                    _daccheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nsnsrange);
                    _daccheckState++;
                    _daccheckSubState = -1;
                }
                break;

            case 3:
			// Waiting for 10 second window for input to change.
			// Initialize counts var.
                if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
                    _daccheckDataArray = new SMARTSData[_nVChannels][30];
                    _daccheckCounts = new int[_nVChannels];
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        _daccheckCounts[ii] = 0;
                    }
                    _daccheckState++;
                }
                break;

            case 4:
			// Gathering data for each channel.  Go to next state if every
			// channel has 30 blocks of data.
                int arind = d.getChNumber() - 1;
				// Accumulate.
                if ( _daccheckCounts[arind] < 30 ) {
                    _daccheckDataArray[arind][_daccheckCounts[arind]] = d;
                    _daccheckCounts[arind]++;
                }
				// Check for completion.
                else {
					// All channels full
                    boolean dataArrayFull = true;

                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
                        if ( _daccheckCounts[ii] < 30 ) {
                            dataArrayFull = false;
                            break;
                        }
                    }
					// If all full, then go to next state to average and display
					// data
                    if ( dataArrayFull )
                        _daccheckState++;
                }
                break;

            case 5:
			// Full array available for processing.  Log and display average of each channel,
			// comparing to limits in order to assign pass or fail.
                Object dc = null;
                try {
                    BufferedWriter bw = null;
                    String msg = null;
                    boolean append = true;
                    switch (_daccheckSubState)
                    {
                        case -1: msg = "Zero limits:";
                            append = false;
                            break;
                        case -2: msg = "Plus check:";
                            break;
                        case -3: msg = "Minus check:";
                            break;
                        }
                    bw = new BufferedWriter(new FileWriter("/tmp/dacchk_results.txt", append));
                    displayToConsole(msg);
                    if ( bw != null ) {
                        if ( _daccheckSubState == -1 )
                        {
                            paramsTemp = _psWorker.getPSParams().getDouble("Temp", 0.0);
                            bw.write(new StringBuffer().append("At temperature: ").append(Misc.places(
                                paramsTemp, 1)).append("C").toString());
                            bw.write("\r\n");
                        }
                        bw.write(msg);
                        bw.newLine();
                    }
                    for ( int ii = 0; ii < _nVChannels; ii++ ) {
					// Just average selected channel
                        int dataSampleSize = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            dataSampleSize += _daccheckDataArray[ii][jj].getNSamples();
                        }
                        int samples[] = new int[dataSampleSize];
                        int ljj = 0;
                        for ( int jj = 0; jj < 30; jj++ ) {
                            for ( int kk = 0; kk < _daccheckDataArray[ii][jj].getNSamples(); kk++ ) {
                                samples[ljj + kk] = _daccheckDataArray[ii][jj].getSamples()[kk];
                            }
                            ljj += _daccheckDataArray[ii][jj].getNSamples();
                        }
                        DataSet dr = new DataSet(samples);
                        double vRef = 20.0;
                        double scaleAdjust = getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize(
                            "$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", Integer.toString(ii + 1)),
                            8.388608E06);
                        double fs = dr.mean() * vRef / scaleAdjust;
                        boolean pass = false;
                        switch (_daccheckSubState)
                        {
                            case -1: 
                                if ( Math.abs(fs) <= _daccheckZeroLimit ) {
                                    pass = true;
                                }
                                break;
                            case -2: 
                                // The DAC check targets +5.0 V and -5.0 V instead of +/-2.5 V; the
                                // tests are otherwise the same.
                                if ( Math.abs(5.0 - fs) <= _daccheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            case -3: 
                                if ( Math.abs(-5.0 - fs) <= _daccheckFSLimit ) {
                                    pass = true;
                                }
                                break;
                            }
                        String result = null;

                        if ( pass ) {
						// Pass
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Pass").toString();
                        }
                        else {
						// Fail, log with different label
                            result = new StringBuffer().append("Ch").append(ii + 1).append(": ").
                                append(Misc.places(fs, 6)).append("V - Fail").toString();
                            if ( !_dcFailedChannels.contains(new StringBuffer().append("").append(ii + 1).
                                toString()) ) {
                                _dcFailedChannels.add(new StringBuffer().append("").append(ii + 1).toString());
                            }
                        }
                        displayToConsole(result);
                        if ( bw != null ) {
                            bw.write(result);
                            bw.write("\r\n");
                        }
                    }
                    bw.close();
                    Object bw2 = null;
				// If state is minus check, then set status display in daccheck_result.txt
                    if ( _daccheckSubState == -3 ) {
                        BufferedWriter bw1 = null;
                        bw1 = new BufferedWriter(new FileWriter("/tmp/daccheck_result.txt"));
                        String resultFile = null;
                        if ( _dcFailedChannels.size() == 0 ) {

						// Pass silently
                            resultFile = "PASS";
                        }
                        else {
						// Log as fail, add channel numbers separated by commas.
                            resultFile = "FAILED DAC Check on channels ";
                            for ( int ii = 0; ii < _dcFailedChannels.size(); ii++ ) {
                                if ( ii > 0 ) {
                                    resultFile = new StringBuffer().append(resultFile).append(", ").toString();
                                }
                                resultFile = new StringBuffer().append(resultFile).append((String)
                                    _dcFailedChannels.get(ii)).toString();
                            }
                        }
                        bw1.write(resultFile);
                        bw1.newLine();
                        bw1.close();
                        bw1 = null;
					// No further daccheck operations, go to the Return to Operational state.
                        _daccheckState++;
                        break;
                    }		
				// Determine next state - up and down must come in a particular order
                    switch (_daccheckSubState)
                    {
                        case -1: 
                            sendDSPCmdWaitForAck("scr,psc 30 ffff", -1, 60000, 4);

                            _daccheckEndTime = d.getNominalStartTime() + 10000L;
                            _daccheckState = 3;
                            _daccheckSubState--;
                            break;
                        case -2: 
                            sendDSPCmdWaitForAck("scr,psc 30 0000", -1, 60000, 4);

                            _daccheckEndTime = d.getNominalStartTime() + 10000L;
                            _daccheckState = 3;
                            _daccheckSubState--;
                            break;
                    }
                }
                catch(IOException ioe) {
                    displayToConsole(new StringBuffer().append("DacCheck error: ").append(ioe.toString()).toString());
                    // As in the cal check, an I/O error skips the remaining substates and the
                    // summary file.
                    _daccheckState = 6;
                }
                break;

            case 6:
			// Return to Operational state.  Reset to the original voltage range.
                nowTime = System.currentTimeMillis();
                displayToConsole("Return to original voltage range.");
                if ( !sendVTDCommandsAndWait(null, ",1") ) {
                    UserMsg.error(new StringBuffer().append(getName()).append(": Timeout sending VTD,x,x,x,x,1 command").toString());
                }
			// Set back to active states
                for ( int ii = 0; ii < _nBFBoards; ii++ ) {
                    doSensorScript(0, ii);
                }
                _daccheckEndTime = d.getNominalStartTime() + 10000L + (System.currentTimeMillis() - nowTime);
                _daccheckState++;
                break;

            case 7:
			// Wait for return to the original range.  Note end of test,
			// resetting state variables.
                if ( _daccheckSyncChannel == d.getChNumber() && _daccheckEndTime <= d.getNominalStartTime() ) {
                    displayToConsole("DacCheck complete.");
					// Free up data array to save memory
                    _daccheckDataArray = (SMARTSData[][]) null;
                    _daccheckCounts = null;
                    _daccheckState = 0;
                }
                break;

            default:
                break;
        }
    }

}
