package kmi.smarts.module;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.tools.DataSet;
import kmi.tools.FileBasedIntArray;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase {
    private int _nVChannels = 0;
    private RockDPktType_Soh[] _sohPkts = null;
    private String _digitizerId = null;
    private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
    private NoiseTestWorker _noiseWorker = null;
    private double _pointsAccumulation = 0.0;
    private int _pointsSeen = 0;
    private int _pointsNeeded = 0;
    private int _pointsChannel = Integer.MIN_VALUE;
    private boolean _noisetestInternal = false;
    private int _noisetestDuration = 0;
    private int _noisetestKbtri = -1;
    private long _noisetestEndTime = -1;
    private int _noisetestSyncChannel = -1;
    private int _noisetestState = 0;
    private FileBasedIntArray[] _noisetestDataArray = null;
    private int[] _noisetestSampleCount = null;
    private int[] _noisetestCounts = null;
    private int _noisetestSampleRate = 0;
    private int _snsrangeState = 0;
    private int _snsrangeNextStep = -1;
    private int[] _snsrangePhysical = null;
    private int[] _snsrangeUsedSPS = null;
    private int[] _snsrangeSampleCount = null;
    private int[] _snsrangeCounts = null;
    private double[] _snsrangeBaseMean = null;
    private double[] _snsrangeStepMean = null;
    private boolean[] _snsrangeDone = null;
    private FileBasedIntArray[] _snsrangeDataArray = null;
    private long _snsrangeStartTime = 0;

    /**
     * Return a date/gps string
     *
     * @param gpsTime
     *          a GPS time in seconds since the standard Unix epoch
     * @return
     *          a GPS string
     */
    public String gpsDateString(int gpsTime) {
        // Any value below this is treated as not yet holding GPS time.
        if (gpsTime < 315532800)
            return "UNKNOWN";   // 1980-JAN-01
        // The 1000L forces long arithmetic. As an int, 1000000000 s * 1000 would overflow.
        long millis = (1000L * (long) gpsTime);
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads.
        // D prints the day of the year.
        DateFormat gpsFmt = new SimpleDateFormat("MMM dd, yyyy (D) HH:mm:ss.SSS z");
        // Output is in GMT whatever the host time zone is.
        gpsFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return gpsFmt.format(new Date(millis));
    }

    /**
     * Add a set of verbose status message strings to the msg file
     *
     * @param msgList
     *          a list of the strings to display
     */
    public void gpsDeviceMsgs(Vector msgList) {
        // Report GPS status only for time source 3
        if (decodeTimeSource(_sohPkts[0].getTimeSrc()) != 3)
            return;

        // Only the first SOH packet is read, so _sohPkts must hold at least one packet.
        int devstatus = _sohPkts[0].getDeviceStatusFlags();
        int gpsstatus = _sohPkts[0].getDeviceStatusCode();
        String[] gpsorig = {
                "Doing position fixes",
                "Don't have GPS time yet",
                "Need initialization",
                "PDOP too high",
                "",
                "",
                "",
                "",
                "No useable satellites",
                "1 useable satellite",
                "2 useable satellites",
                "3 useable satellites",
                "Chosen satellite unuseable"
        };

        // Both defaults are always replaced below. Bit 1 wins over bit 2, and with neither bit set
        // the antenna reads Short.
        String antennaStatus = "Unknown";
        String almanacStatus = "Unknown";
        String _gpsDecStat = "Invalid GPS code of 0x" + Misc.toHex(gpsstatus, 2);

        // Codes 4 to 7 map to empty strings, not the invalid-code text. Codes outside 0 to 12 keep
        // that text.
        if (gpsstatus >= 0 && gpsstatus < gpsorig.length)
            _gpsDecStat = gpsorig[gpsstatus];

        // Flag bits: 1 = antenna OK, 2 = antenna open, 4 = almanac complete
        if ((devstatus & 1) != 0)
            antennaStatus = "OK";
        else if ((devstatus & 2) != 0)
            antennaStatus = "Open";
        else
            antennaStatus = "Short";

        if ((devstatus & 4) != 0)
            almanacStatus = "OK";
        else
            almanacStatus = "Incomplete";

        msgList.add("Almanac: " + almanacStatus);
        msgList.add("Antenna: " + antennaStatus);
        msgList.add("GPS Status: " + _gpsDecStat);

        //
        // Store them in the runtime parameters
        //
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAntenna", "sta", _digitizerId),
                antennaStatus);
        // Keys are formed by putting the digitizer id in place of $sta$.
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAlmanac", "sta", _digitizerId),
                almanacStatus);
        RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSDecoded", "sta", _digitizerId),
                _gpsDecStat);
    }

    /**
     * Tweak a line and send it.
     *
     * @param text                  a line of hex text holding the address and data to send
     * @param offset                an offset added to the line's address
     * @param filename              a file name to associate with any error messages
     * @return                      true if successful, false if error
     */
    boolean sendLine(String text, int offset, String filename) {
        String comStr = "cld";
        // Expects at least 137 characters. Characters 3 to 6 are a four-digit hex address, 7 and 8
        // are skipped, and 9 to 136 hold 64 data bytes as hex pairs.
        String lineNumber = text.substring(3,7);
        // Example: address "0100" with offset 32 becomes "0120", which is sent as ",01,20". The
        // split below assumes the sum still has exactly four hex digits.
        String numberNew = Misc.toHex(Misc.htoi(lineNumber) + offset,4);
        comStr = comStr +  "," + numberNew.substring(0,2);
        comStr = comStr + "," + numberNew.substring(2,4);
        for (int i = 9 ; i < 137 ; i+=2)
            comStr =  comStr + "," + text.substring(i,i+2);
        // If a line is not acknowledged, the whole load should stop; the caller sees false.
        if (!sendDSPCmdWaitForAck(comStr,-1,120000,1)) {
            UserMsg.error(getName() + ": CLD Failed loading PSOC image " + filename);
            return false;
        }
        return true;
    }

    private static boolean _massCtrBusy = false;

    /**
     * Returns true if a mass storage command is in progress
     */
    private static boolean massCtrBusy() {
        return(_massCtrBusy);
    }

    /**
     * get an average value for a channel
     *
     * @param channel           the channel index
     * @param numPoints         the number of points to acquire
     * @return                  the average (integer) value
     */
    int calAcquire(int channel, int numPoints) {

        _pointsAccumulation = 0.0;
        _pointsSeen = 0;
        _pointsNeeded = numPoints;
        // Maps the channel index to the data channel number, e.g. 2 becomes 9. The counters are
        // reset before this, so a matching packet cannot add to old totals.
        _pointsChannel = (channel * 4) + 1;
        // Polls once a second until processLocalCalibration has counted enough samples.
        while (_pointsSeen < _pointsNeeded)
            Misc.sleep(1000);
        // _pointsSeen can exceed numPoints because whole packets are added. With numPoints 0 the
        // result is (int) NaN, which is 0. The cast truncates toward zero.
        return((int) (_pointsAccumulation / (double) _pointsSeen));
    }

    /**
     * Processes channel data for local calibration
     *
     * @param ch            channel of the data
     */
    void processLocalCalibration(SMARTSData ch) {
        if (ch.getChNumber() == _pointsChannel) {
            for (int i = 0 ; i < ch.getNSamples() ; i++) {
                // Adds every sample in the packet, even past the number needed.
                _pointsAccumulation = _pointsAccumulation + (double)ch.getSamples()[i];
                _pointsSeen++;
            }
            if (_pointsSeen >= _pointsNeeded)
                _pointsChannel = Integer.MIN_VALUE;
        }
    }

    /**
     * Processes data and collects it into the appropriate array
     *
     * @param ch  channel data
     */
    void processNoiseTestData(SMARTSData ch) {
        long endTime = 0;

        // States: 1 init, 2 settle and allocate, 3 collect, 4 and 5 each take one packet, 5 starts
        // the worker, 6 and 0 ignore data. Any early return keeps the state, so the step is
        // retried on the next packet.
        switch ( _noisetestState ) {
            case 1:
                //
                // Initialize: free old arrays and set the settling end time
                //
                if (incomingQueueSize() > (_nVChannels * 2))
                    return;

                // Times the blocking command below so its duration is added to the settling end.
                // If it takes 2 s, settling ends 32 s after this packet's start.
                endTime = System.currentTimeMillis() ;
                // State 2 moves on only when a packet arrives on this same channel.
                _noisetestSyncChannel = ch.getChNumber();

                if (_noisetestDataArray != null) {
                    for (int i = 0 ; i < _nVChannels ; i++) {
                         if (_noisetestDataArray[i] != null) {
                             _noisetestDataArray[i].cleanup();
                             _noisetestDataArray[i] = null;
                         }
                     }
                    _noisetestDataArray = null;
                }

                //
                // Special noise test command for internal
                //
                if ( _noisetestInternal ) {
                    sendDSPCmdWaitForAck("scr,psc 16 00", -1, 60000,4);
                }

                //
                // Settling time: 30 s, or 150 s when a KBTRI value is set
                //
                if ( _noisetestKbtri < 0)
                    _noisetestEndTime = ch.getNominalStartTime() + 30000 + (System.currentTimeMillis() - endTime);
                else
                    _noisetestEndTime = ch.getNominalStartTime() + 150000 + (System.currentTimeMillis() - endTime);

                _noisetestState = 2;
                gcDebug("NT_INIT");
                break;

            case 2:
                //
                // Allocate the data arrays once settled
                //
                if (incomingQueueSize() > _nVChannels)
                    return;

                // The end time is compared with packet time, not wall-clock time.
                if ((_noisetestSyncChannel != ch.getChNumber()) ||
                    (_noisetestEndTime > ch.getNominalStartTime()))
                    return;

                _noisetestSampleRate = ch.getSPS();
                _noisetestDataArray = new FileBasedIntArray[_nVChannels];
                _noisetestSampleCount = new int[_nVChannels];
                _noisetestCounts = new int[_nVChannels];

                for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                    try {
                        // The capacity is one slot per sample for the full duration, plus 2. For
                        // example, 60 * 100 + 2 = 6002.
                        _noisetestDataArray[ic] = new FileBasedIntArray("ntsamples", 40000,
                                _noisetestDuration * _noisetestSampleRate + 2);
                    } catch (IOException e) {
                        _noisetestDataArray[ic] = null;
                        // Marks the failure, so the rate comparison in state 3 fails and the test
                        // aborts.
                        _noisetestSampleRate = -1;
                    }
                    _noisetestSampleCount[ic] = 0;
                    _noisetestCounts[ic] = 0;
                }

                //
                // Broadcast the KBTRI command
                //
                if ( _noisetestKbtri > 0 ) {
                    Parameters kbtricmd = new Parameters();
                    kbtricmd.setValue("Argc", "2");
                    kbtricmd.setValue("Argv0", "KBTRI");
                    kbtricmd.setValue("Argv1", ""+_noisetestKbtri);
                    SMARTSModule.broadcast(kbtricmd);
                }
                _noisetestState = 3;
                gcDebug("NT_ALLOC");
                break;

            case 3:
                //
                // Collect all channels data into array
                //
                int chn = ch.getChNumber() - 1 ;
                // _noisetestCounts counts packets, not samples. Each channel collects
                // _noisetestDuration packets.
                if ( _noisetestCounts[chn] < _noisetestDuration ) {
                    //
                    // Abort if the sample rate changed or the arrays are missing
                    //
                    if ( ch.getSPS() != _noisetestSampleRate ) {
                        if (_noisetestDataArray[chn] != null )
                            displayToConsole("NoiseTest error: Sample rates do not match!");
                        else
                            displayToConsole("NoiseTest error: Could not allocate data arrays!");
                        //
                        // Clean up
                        //
                        for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                             if (_noisetestDataArray[ic] != null ) {
                                 _noisetestDataArray[ic].cleanup();
                                 _noisetestDataArray[ic] = null;
                             }
                        }
                        _noisetestDataArray = null;
                        _noisetestSampleCount = null;
                        _noisetestCounts = null;

                        _noisetestState = 0;
                        return;
                    }

                    int nsamp = ch.getNSamples();
                    int curSamp = _noisetestSampleCount[chn];

                    //
                    // Collect the data
                    //
                    for ( int i = 0 ; i < nsamp ; i++ ) {
                        // Samples beyond the capacity are dropped. The count is clamped below, so
                        // it never exceeds duration * rate.
                        if ((curSamp + i) < (_noisetestDuration * _noisetestSampleRate))
                            _noisetestDataArray[chn].set(ch.getSamples()[i], curSamp + i);
                    }
                    _noisetestSampleCount[chn] += nsamp;
                    if ( _noisetestSampleCount[chn] > _noisetestDuration * _noisetestSampleRate ) {
                        _noisetestSampleCount[chn] = _noisetestDuration * _noisetestSampleRate;
                    }
                    _noisetestCounts[chn]++;

                } else {
                    // Are all the channels done?
                    boolean hasAll = true;
                    // This check runs only when a packet arrives on a channel that is already
                    // full, so state 4 is reached one packet later.
                    for ( int ic = 0 ; ic < _nVChannels ; ic++ ) {
                         if (_noisetestCounts[ic] < _noisetestDuration) {
                             hasAll = false;
                             break;
                         }
                     }
                    if ( hasAll )
                        _noisetestState = 4;
                }
                break;

            case 4:
                _noisetestState = 5;
                gcDebug("NT_HASALL");
                break;

            case 5:
                //
                // Work with all the data
                //
                gcDebug("NT_WORKER");
                // The worker runs on its own thread. State 6 has no case, so later packets are
                // ignored.
                _noiseWorker = new NoiseTestWorker(this);
                _noiseWorker.setName(getName());
                _noiseWorker.start();
                _noisetestState = 6;
                break;

            default:
                break;
        }
    }

    /**
     * Processes data and collects it into the appropriate array
     *
     * @param ch  channel data
     */
    void processSensorRangeData(SMARTSData ch) {
        // States: 1 suspend and unstep, 2 settle for 10 s, 3 collect, 4 store base means and step,
        // then back to 2, 5 store step means and unstep, 6 report, 7 wait 15 s and resume, 0 idle.
        switch(_snsrangeState) {
            case 1:
                //
                // Initialize the per channel arrays and unstep the sensors
                //
                if (incomingQueueSize() > (_nVChannels * 2))
                    return;

                // Broadcast TRSuspend
                Parameters trsuspend = new Parameters();
                trsuspend.setValue("Argc","1");
                trsuspend.setValue("Argv0","TRSuspend");
                broadcast(trsuspend);

                _snsrangePhysical = new int[_nVChannels];
                // Every state reads NPhysicalChannels again. It must not change during the test,
                // or the array lengths will differ.
                int nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                _snsrangeUsedSPS = new int[nPhysChan];
                _snsrangeBaseMean = new double[nPhysChan];
                _snsrangeStepMean = new double[nPhysChan];
                for ( int ic = 0 ; ic < _nVChannels ; ic++ )
                    _snsrangePhysical[ic] = -1;
                eraseDataArrays();
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    _snsrangeUsedSPS[i]  = -1;
                    _snsrangeBaseMean[i] = 0.0;
                    _snsrangeStepMean[i] = 0.0;
                }

                Parameters setup = new Parameters() ;
                setup.setValue("Argc","1");
                setup.setValue("Argv0", "SNSUNSTEP");
                broadcast(setup);
                displayToConsole("Initial channel settling...");

                // Settling is measured in packet time: 10000 ms after this packet's nominal start.
                _snsrangeStartTime = ch.getNominalStartTime() + 10000;
                _snsrangeState = 2;
                _snsrangeNextStep = 4;
                break;

            case 2:
                //
                // Wait for settling, then allocate the data arrays
                //
                int chnum = ch.getChNumber();
                int pchan = _chMapper.getPhysicalChannel(chnum);
                int sps = ch.getSPS();
                // Keeps the highest rate seen on each 1-based physical channel. Only channels with
                // a positive rate get an array, are waited for and are reported. The rates persist
                // through both settling passes.
                if ( sps > _snsrangeUsedSPS[pchan-1] )
                    _snsrangeUsedSPS[pchan-1] = sps;
                // The first physical channel seen for each virtual channel is kept.
                if ( _snsrangePhysical[chnum-1] < 0 ) {
                    _snsrangePhysical[chnum-1] = pchan;
                }

                if ( _snsrangeStartTime > ch.getNominalStartTime() )
                    return;

                if ( incomingQueueSize() > _nVChannels )
                    return;

                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                _snsrangeDataArray = new FileBasedIntArray[nPhysChan];
                _snsrangeSampleCount = new int[nPhysChan];
                _snsrangeCounts = new int[nPhysChan];
                _snsrangeDone = new boolean[nPhysChan];

                for ( int ic = 0 ; ic < nPhysChan ; ic++ ) {
                    try {
                        if ( _snsrangeUsedSPS[ic] > 0 )
                             _snsrangeDataArray[ic] = new FileBasedIntArray("srsamples", 40000, 30 * _snsrangeUsedSPS[ic] + 50);
                    } catch ( IOException e ) {
                        _snsrangeDataArray[ic] = null;
                    }
                    _snsrangeSampleCount[ic] = 0;
                    _snsrangeCounts[ic] = 0;
                    _snsrangeDone[ic] = false;
                }

                _snsrangeState = 3;
                displayToConsole("Collecting data...");
                break;

            case 3:
                //
                // Gather 30 packets per physical channel
                //
                int chn = ch.getChNumber();
                int physchan = _snsrangePhysical[chn-1];
                // Skips virtual channels with no mapping and physical channels without a rate.
                if ((physchan <= 0) || (_snsrangeUsedSPS[physchan-1] <= 0))
                    return;

                // Every virtual channel mapped to this physical channel adds to the same packet
                // count and buffer.
                if ( _snsrangeCounts[physchan-1] < 30 ) {
                    //
                    // Collect the data
                    //
                    int nsamp = ch.getNSamples();
                    int curSamp = _snsrangeSampleCount[physchan-1];

                    for ( int i = 0 ; i < nsamp ; i++ ) {
                        if ((curSamp + i) < (30 * _snsrangeUsedSPS[physchan-1]))
                            _snsrangeDataArray[physchan-1].set(ch.getSamples()[i],curSamp+i);
                    }
                    _snsrangeSampleCount[physchan-1] += nsamp;
                    if ( _snsrangeSampleCount[physchan-1] > 30 * _snsrangeUsedSPS[physchan-1] ) {
                        _snsrangeSampleCount[physchan-1] = 30 * _snsrangeUsedSPS[physchan-1];
                    }
                    _snsrangeCounts[physchan-1]++;
                } else {
                    // A channel is marked done only when a packet arrives after its 30th.
                    _snsrangeDone[physchan-1] = true;

                    // Are all the channels done?
                    boolean gotAll = true;
                    nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                    for ( int ic = 0 ; ic < nPhysChan ; ic++ ) {
                         if (_snsrangeUsedSPS[ic] > 0 &&
                             !_snsrangeDone[ic]) {
                             gotAll = false;
                             break;
                         }
                     }

                    if ( gotAll ) {
                         displayToConsole("Data collected...");
                         // Goes to 4 after the unstepped pass and to 5 after the stepped pass.
                         _snsrangeState = _snsrangeNextStep;
                    }
                }
                break;

            case 4:
                //
                // Store the base means and step the sensors
                //
                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    if ( _snsrangeUsedSPS[i] > 0 ) {
                        int[] isamp = new int[_snsrangeSampleCount[i]];
                        for ( int j = 0 ; j < _snsrangeSampleCount[i] ; j++ ) {
                            isamp[j] = _snsrangeDataArray[i].get(j);
                        }
                        DataSet ds = new DataSet(isamp);
                        _snsrangeBaseMean[i] = ds.mean();
                        isamp = null;
                    }
                }
                eraseDataArrays();

                Parameters setup2 = new Parameters() ;
                setup2.setValue("Argc","1");
                setup2.setValue("Argv0","SNSSTEP");
                broadcast(setup2);
                displayToConsole("Channel settling after step...");

                // Returns to state 2 for a second settling and collection with the sensors
                // stepped.
                _snsrangeStartTime = ch.getNominalStartTime() + 10000;
                _snsrangeState = 2;
                _snsrangeNextStep = 5;
                break;

            case 5:
                //
                // Store the step means and unstep the sensors
                //
                nPhysChan = getConfig().getInt("NPhysicalChannels", 36);
                for ( int i = 0 ; i < nPhysChan ; i++ ) {
                    if ( _snsrangeUsedSPS[i] > 0 ) {
                        int[] isamp = new int[_snsrangeSampleCount[i]];
                        for ( int j = 0 ; j < _snsrangeSampleCount[i] ; j++ ) {
                            isamp[j] = _snsrangeDataArray[i].get(j);
                        }
                        DataSet ds = new DataSet(isamp);
                        _snsrangeStepMean[i] = ds.mean();
                        isamp = null;
                    }
                }
                eraseDataArrays();
                Parameters setup3 = new Parameters() ;
                setup3.setValue("Argc","1");
                setup3.setValue("Argv0","SNSUNSTEP");
                broadcast(setup3);
                _snsrangeState = 6;
                break;

            case 6:
                //
                // Report the detected range and sensitivity per channel
                //
                displayToConsole("");
                displayToConsole("Results:");
                // Header and rows share the same column positions: 12, 23 and 36.
                displayToConsole(padTo(padTo(padTo("Digitizer",12) + "Digitizer",23) + "Nominal",36) + "Nominal");
                displayToConsole(padTo(padTo(padTo("Physical",12) + "Voltage",23) + "Detected",36) + "Detected");
                displayToConsole(padTo(padTo(padTo("Channel",12) + "Range",23) + "g Range",36) + "Sensitivity");

                for ( int chan = 0 ; chan < _nVChannels ; chan++ ) {
                    int pc = _chMapper.getPhysicalChannel(chan+1);
                    if ( _snsrangeUsedSPS[pc-1] <= 0 )
                        continue;

                    // Set Range
                    double fsrange = 5.0/2.0;
                    // The default is 2.5 V when the hardware config has no entry for this channel.
                    fsrange = getHardwareConfig().
                              getDouble(ParamsList.tokenize
                              (ParamsList.tokenize
                              ("$sta$.ch$ch$.FullScale",
                              "sta",_digitizerId),"ch",
                              ""+(chan+1)),fsrange);

                    double adc = 8388608.;
                    // The default count is used when the hardware config has no entry for this
                    // channel.
                    adc = getHardwareConfig().
                          getDouble(ParamsList.tokenize
                          (ParamsList.tokenize
                          ("$sta$.ch$ch$.FullScaleADCCounts",
                          "sta",_digitizerId),"ch",
                          ""+(chan+1)),adc);

                    // Range in g from the step size, 0.15 per step
                    double vinc = Math.abs(_snsrangeStepMean[pc-1] - _snsrangeBaseMean[pc-1]);
                    // The full-scale voltage cancels out, so value = 0.15 * adc / vinc. With adc =
                    // 8388608 and a step of 314573 counts, value is about 4.0 and the channel
                    // reads as 4g. A zero step gives Infinity, which falls in no band and is
                    // reported as Unknown.
                    double value = fsrange / (vinc * fsrange / adc / 0.15);
                    String range = null;
                    // Zeroing the rate makes later virtual channels that map to the same physical
                    // channel hit the continue above, so each physical channel is reported only
                    // once.
                    _snsrangeUsedSPS[pc-1] = 0;

                    // Each band is open at both ends. A value between bands, or exactly on a
                    // limit, leaves range null and prints Unknown.
                    if ((value < 4.3) && (value > 3.7)) {
                        range = "4";
                        value = 4.0;
                    } else if ((value < 2.2) && (value > 1.8)) {
                        range = "2";
                        value = 2.0;
                    } else if ((value < 1.2) && (value > 0.8)) {
                        range = "1";
                        value = 1.0;
                    } else if ((value < 0.6) && (value > 0.4)) {
                        range = "1/2";
                        value = 0.5;
                    } else if ((value < 0.35) && (value > 0.15)) {
                        range = "1/4";
                        value = 0.25;
                    }

                    String msg;
                    String sen;
                    if ( range != null ) {
                        msg = range + "g";
                        // Sensitivity is full scale over the nominal range, e.g. 2.5 V / 4 g =
                        // 0.625 V/g.
                        sen = Misc.places(fsrange/value, 3) + "V/g";
                    } else {
                        msg = "Unknown";
                        sen = "Unknown";
                    }

                    String line = padTo(""+pc,12) + Misc.places(fsrange,1)
                        + "V";
                    line = padTo(line,23) + msg;
                    line = padTo(line,36) + sen;
                    displayToConsole(line);

                }
                displayToConsole("Cleaning up...");
                // Waits 15000 ms of packet time before resuming.
                _snsrangeStartTime = ch.getNominalStartTime() + 15000;
                _snsrangeState = 7;
                break;

            case 7:
                //
                // Resume once the cleanup time has passed
                //
                if ( _snsrangeStartTime > ch.getNominalStartTime() )
                    return;

                Parameters abool = new Parameters();
                abool.setValue("Argc","1");
                abool.setValue("Argv0","TRResume");
                // Pairs with the TRSuspend sent in state 1.
                broadcast(abool);
                _snsrangeState = 0;
                break;

            default:
                break;
        }
    }

}
