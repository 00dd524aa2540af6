/*
 * Merges data packets from several digitizers into one output stream by grouping them on nominal
 * start time in one-second steps, and publishes the groups in ascending time. onArrival only
 * appends packets to an incoming vector. A Worker thread moves them into a DataGroupQueue keyed by
 * time, and checkAndPublish then publishes, discards or waits on each group, with a latency that
 * moves between a minimum and a maximum. Published groups stay queued so that onRequest can answer
 * past data requests until housekeeping expires them. When power-cycled, arrivals skip grouping
 * and go straight to output.
 */
package kmi.smarts.module;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.PowerCycleSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SDPowerCycleBuffer;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Main class of the Data Integrator, which is the module that integrates 
 * data from multiple digitizers into a single data stream for output.
 * <p>
 * It is the role of data integration to do the following:
 * <ul>
 * <li> Assign each data packet received from the digitizers to a group that
 * corresponds to its nominal (ideal) time tag.
 *
 * <li> Publish all of the packets in a group.  The groups
 * are published in ascending time order.
 * </ul>
 * <p>
 * Since data will arrive from the digitizers at non-regular intervals, 
 * data is queued for some period of time (the latency).  Typically, groups 
 * will be waited on.  Once the waiting period has expired, missing groups 
 * or groups with missing packets are published with gap-filled data.
 */
public class DataIntegrator extends SMARTSModule
{
    /**
     * PreEventSec, MinLatencySec and ReportInSyncSec are each raised to these floors in onCreate,
     * so a configured PreEventSec of 5 becomes 10.
     */
    private static final int _MIN_PREEVENT_SEC = 10;    // Minimum pre-event sec.
    private static final int _MIN_LATENCY_SEC = 1;      // Minimum allowed latency 
    private static final int _MIN_REPORTINSYNC_SEC = 10;
    /**
     * Length of _lastDataValue; a packet whose unique index falls outside 0 to 999 neither stores
     * a last sample nor gets one back as a fill value.
     */
    private static final int MAX_LAST_SAMPLES = 1000;

    /**
     * Static, so it is shared by every instance and onInit does not reset it. It is set once the
     * published group count exceeds the pre-event seconds, and the PreEvent broadcast goes out
     * only at that moment.
     */
    private static boolean _preEventBufferReady = false;

    /**
     * Read on the first power-cycled arrival, and written by the worker when its loop ends if a
     * buffer exists.
     */
    private static final String _POWER_CYCLE_FILENAME = "powercycle.dat";

    /**
     * Maps each nominal start time in msec, as a Long, to a Vector of packets for that second.
     * processIncomingQueue fills it, checkAndPublish and onRequest read it, and doHousekeeping
     * trims it.
     */
    private DataGroupQueue _queueOfGroupsByNomT = new DataGroupQueue(this);
    /**
     * Set by fillInMissingData and cleared when a full group is published; publish reads it only
     * for debug mask 8 output.
     */
    private boolean _lastWasZeroFilled = false;

    /**
     * publish still advances _lastNomTPublished while this is set, so groups passed over during
     * suspension are dropped, not held back for later.
     */
    private boolean _suspend = false;  // When set, groups are not published.
    /**
     * Set once the final groups are out, whether by the shutdown flush, the power-cycled drain or
     * a time warp. It ends the worker's outer loop and is the answer isAgreeableToShutdown
     * returns.
     */
    private boolean _endPublishing = false;
    /**
     * Set by the first isAgreeableToShutdown call; from then on onArrival drops packets and the
     * worker flushes the queue.
     */
    private boolean _shutdownRequested = false;
    
    /**
     * Extra retention in msec, beyond the pre-event time, before doHousekeeping expires groups;
     * onCreate replaces it with GroupQueueMinSize seconds.
     */
    private long _groupQueueMinSize = 3*60*1000;  // msec

    /**
     * Packets expected per group. onInit reads it from the NChannels run-time value, and
     * waitForAllChannelsToReport then subtracts the offline channels.
     */
    private int _nChannels = 0;
    private int _nOfflineCh = 0; 
    private int _nOptionalOfflineCh = 0;
    /**
     * Count of leading groups that checkAndPublish drops without publishing, whatever their
     * completeness.
     */
    private int _nInitialDiscards = 0;
    /**
     * Incomplete groups that may be dropped before the first complete group has been counted.
     */
    private int _nInitialIncompDiscards = 0;
    private int _preEventSec = 0;

    /**
     * Set by the DIGRONK broadcast; onArrival drops this many further packets.
     */
    private int _nPktsToGronk = 0;
    /**
     * _spikeMaxT bounds the random gap in groups between injected spikes, _spikeTime counts down
     * once per published group, and _spikeCh is a position within the group, not a channel number.
     */
    private int _spikeMaxT = 0;
    private int _spikeTime = 0;
    private int _spikeCh = 0;

    // Values and flags for data gap handling
    private int _dataGapValue = 0;
    /**
     * When true, fillers carry _dataGapValue; when false they repeat the channel's last published
     * sample.
     */
    private boolean _dataGapUseValue = false;
    /**
     * Minimum msec between gap warnings; zero lets every new channel list be logged.
     */
    private long _gapMessageFreq = 0;
    private long _lastGapMessage = 0;
    /**
     * Last published sample, indexed by the packet's unique index; it supplies the fill value in
     * last-sample mode.
     */
    private int[] _lastDataValue = null;

    /**
     * -1 means nothing has been published yet, which makes checkAndPublish start at the oldest
     * queued time and lets addDataToGroupQueue accept any non-negative time.
     */
    private long _lastNomTPublished = -1;
    /**
     * Wall clock minus the last published nominal time plus the UTC offset, exported by
     * updateRTParams.
     */
    private long _rtcVsDataTime = 0;
    /**
     * _latencyMS starts at the minimum, doubles in increaseLatencyMS up to the maximum, and drops
     * back to the minimum on a complete group.
     */
    private long _latencyMS = 0, _minLatencyMS = 0, _maxLatencyMS = 0;
    private long _nArrivals = 0;
    private long _nCompleteGroups = 0;
    private long _nGroupsPublished = 0;
    private long _nIncompleteGroups = 0;
    private long _nMisorderDiscards = 0;
    private long _nMissingGroups = 0;
    private long _nPastDataReq = 0;
    private long _pastDataReqNomTime = 0;   // Nominal start time in msec of most recent past data request.
    private long _pastDataReqRTC = 0;       // RT clock time of most recent past data request.
    private long _nPDRUnavailable = 0;
    private long _reportInSyncMS = 0;   // Tuned by configuration parm ReportInSyncSec.
    /**
     * Wall clock time of the most recent filler created for an absent channel.
     */
    private long _rtcLastDataGap = 0;
    /**
     * Nominal time of the most recent packet to reach addDataToGroupQueue; checkAndPublish
     * compares it with the OS clock to detect a time warp.
     */
    private long _lastDataTime = 0;
    
    private Random _rand = new Random();

    // Power cycle issues
    private SDPowerCycleBuffer _powerCycleBuffer = null;

    // Nice to have variables
    private String _digitizersDetected = null;
    /**
     * Unique id of the channel most recently filled.
     */
    private String _lastDataGapCh = "None";
    /**
     * Channel list from the previous gap warning; an identical list on the next call is not logged
     * again.
     */
    private String _prevMissing = ""; 
    /**
     * Word used in gap messages; it is Zero only for value filling with zero, and Gap in every
     * other case, last-sample filling included.
     */
    private String _dataGapText = "Zero"; 

    /**
     * Guards creation, restore and filling of the power cycle buffer across arrival callbacks.
     */
    private Object _arrivalSync = new Object();
    /**
     * One ChannelInfo per distinct unique id seen; its size is the count of reporting channels,
     * and its entries decide which absent channels get fillers.
     */
    private Vector _chInfoList = new Vector();
    /**
     * Handoff between onArrival and the worker thread, which always removes from index 0, so
     * arrival order is kept.
     */
    private Vector _incomingQueue = new Vector(64);

    /**
     * Hit by the worker on every pass; the worker registers it with the watchdog and removes it at
     * a normal end.
     */
    private WatchdogZone _inputZone = new WatchdogZone("DataIntegrator-Input");
    /**
     * Hit on every publish call; registered with the watchdog in onCreate.
     */
    private WatchdogZone _outputZone = new WatchdogZone("DataIntegrator-Output", 480);
    private Worker _worker = null;

    // For AQDVM status
    private boolean _aqDVMon = false;

    // Time zone identification string and associated offset (msec)
    private String _utcTZ = null;
    /**
     * Offset in msec; utcOffset() applies it only while _utcTZ is non-null.
     */
    private long _utcOffset = 0;

    // Tags for output of real time parameters
    private static final String _digitizersDetectedTag = "DataIntegrator.DigitizersDetected";
    private static final String _oldestNomTSeenTag = "DataIntegrator.OldestNomTSeen";
    private static final String _lastDataGapChTag = "DataIntegrator.LastDataGapCh";
    private static final String _lastNomTPublishedTag = "DataIntegrator.LastNomTPublished";
    private static final String _newestNomTTag = "DataIntegrator.NewestNomTQueued";
    private static final String _nArrivalsTag = "DataIntegrator.NArrivals";
    private static final String _nCompleteGroupsTag = "DataIntegrator.NCompleteGroups";
    private static final String _nGroupsPublishedTag = "DataIntegrator.NGroupsPublished";
    private static final String _nGroupsQueuedTag = "DataIntegrator.NGroupsQueued";
    private static final String _nIncompleteGroupsTag = "DataIntegrator.NIncompleteGroups";
    private static final String _nMisorderDiscardsTag = "DataIntegrator.NMisorderDiscards";
    private static final String _nMissingGroupsTag = "DataIntegrator.NMissingGroups";
    private static final String _nPastDataReqTag = "DataIntegrator.NPastDataReq";
    private static final String _nPDRUnavailableTag = "DataIntegrator.NPDRUnavailable";
    private static final String _nUniqChannelsTag = "DataIntegrator.NUniqChannels";
    private static final String _oldestNomTQueuedTag = "DataIntegrator.OldestNomTQueued";
    private static final String _rtcLastDataGapTag = "DataIntegrator.RTCLastDataGap";
    private static final String _rtcVsDataTimeTag = "DataIntegrator.RTCVsDataTime";

    // Counters for debug reporting of arrivals and publishing
    int _diArrivals = 0;
    int _diPublish = 0;
    long _diArrivalsReport = 0;
    long _diPublishReport = 0;
    long REPORT_INTERVAL = 2*60*1000L;

    //*********************************************************************
    // onCreate
    //*********************************************************************
    protected void onCreate() throws SMARTSException
    {
        // Worker thread maintenance
        SWWatchdog.addZone(_outputZone);

        // Configuration parameters 
        _preEventSec = getSMARTSConfig().getInt("PreEventSec", 
            _MIN_PREEVENT_SEC);

        // Reads the configuration and starts the worker, which then sleeps until the module is
        // enabled. A PreEventSec below the floor, including the default, becomes exactly the
        // floor.
        if (_preEventSec < _MIN_PREEVENT_SEC)
        {
            _preEventSec = _MIN_PREEVENT_SEC;
        } 

        // Initialize.
        _queueOfGroupsByNomT.setPreEventSec(_preEventSec);
        // InitialDiscards defaults to 0, so by default no group is dropped unconditionally; up to
        // 20 incomplete groups may be dropped before the first complete one.
        _nInitialDiscards = getConfig().getInt("InitialDiscards", 0);
        _nInitialIncompDiscards = getConfig().getInt("InitialIncompleteDiscards", 20);

        int minLatencySec = getConfig().getInt("MinLatencySec", _MIN_LATENCY_SEC);
        int maxLatencySec = getConfig().getInt("MaxLatencySec", 180);

        if (minLatencySec < _MIN_LATENCY_SEC)
        {
            minLatencySec = _MIN_LATENCY_SEC;
        }

        // Keeps the maximum at least two seconds above the minimum; with MinLatencySec 4 and
        // MaxLatencySec 3, the maximum becomes 6.
        if (maxLatencySec < minLatencySec + 2)
        {
            maxLatencySec = minLatencySec + 2;
        }

        // The cast comes before the multiplication, so the msec value is computed in long
        // arithmetic.
        _maxLatencyMS = (long) maxLatencySec * 1000L;

        // We start with minimum latency.  Latency is increased as needed
        // for incomplete groups and reset to minimum on complete groups.
        _latencyMS = _minLatencyMS = (long) minLatencySec * 1000L;

        // This period bounds how long waitForAllChannelsToReport waits, and it sets the worker's
        // thresholds at one third of it and at all of it after the worker starts.
        int reportInSyncSec = getConfig().getInt("ReportInSyncSec", 180);

        if (reportInSyncSec < _MIN_REPORTINSYNC_SEC)
        {
            reportInSyncSec = _MIN_REPORTINSYNC_SEC;
        }

        _reportInSyncMS = 1000L * reportInSyncSec;

        // Final changes for this method.
        _groupQueueMinSize = 1000L * getConfig().getInt("GroupQueueMinSize", 180);

        // Value filling applies only when GapFillWithValue is true; GapFillValue alone has no
        // effect.
        _dataGapUseValue = getConfig().getBoolean("GapFillWithValue", false);
        _dataGapValue = getConfig().getInt("GapFillValue", 0);

        if (_dataGapUseValue && _dataGapValue == 0)
        {
            _dataGapText = "Zero"; 
        }
        else
        {
            _dataGapText = "Gap";
        }
        
        // Rate limit messages about data gap.
        _gapMessageFreq = getConfig().getLong("GapMessageFreq", 0) * 60000; 

        // Start internal worker 
        synchronized (this)
        {
            // Worker thread maintenance
            _worker = new Worker(this);
            // The thread takes the module name and starts at once, but its loop does no work until
            // isEnabled returns true.
            _worker.setName(getName());
            _worker.start();
        }
    }

    //*********************************************************************
    // onInit
    //*********************************************************************
    protected void onInit()
    {
        // Resets per-run state under the module lock, the same lock that checkAndPublish,
        // onRequest and waitForAllChannelsToReport hold, so none of them sees a half-reset state.
        synchronized (this)
        {
            // NChannels defaults to 1 when the run-time value is absent.
            _nChannels = RuntimeParams.getParams().getInt("NChannels", 1);

            // Clearing the channel list makes every channel report again before
            // waitForAllChannelsToReport lets publishing start.
            _chInfoList.clear();
            _queueOfGroupsByNomT.clear();

            // With -1, checkAndPublish restarts from the oldest time queued after this reset.
            _lastNomTPublished = -1;
            _rtcVsDataTime = 0; 

            _nArrivals = 0;
            _nIncompleteGroups = 0;
            _nCompleteGroups = 0;
            _nGroupsPublished = 0;
            _nMisorderDiscards = 0;
            _nMissingGroups = 0;
            _nPDRUnavailable = 0;
            _nPastDataReq = 0;
            _rtcLastDataGap = 0;
            _lastDataGapCh = "None";

            // And reset the latency to minimum starting value.
            _latencyMS = _minLatencyMS;

            // UTC and time zone info
            _utcTZ = RuntimeParams.getParams().getValue(ParamsList.tokenize(
                    "$sta$.LocalGPSTZString", "sta", "dig1"));
            // Both values come from the dig1 station entries; the offset defaults to 0.
            _utcOffset = RuntimeParams.getParams().getLong(ParamsList.tokenize(
                    "$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);

            // Array of last data sample values
            _lastDataValue = new int [MAX_LAST_SAMPLES];

            // A new Java int array already holds zeros, so this loop only repeats that state.
            for (int i=0; i<MAX_LAST_SAMPLES; i++)
            {
                _lastDataValue[i] = 0;
            }
        }
    }

    //****************************************************************************
    //******** Pre-event buffer ready flag                             ***********
    //****************************************************************************
    public static boolean isPreEventBufferReady() 
    {
        // Static, so it reports true once any instance in the process has published enough groups.
        return _preEventBufferReady;
    }

    //****************************************************************************
    //******** SHUTDOWN SEQUENCE FUNCTIONS                             ***********
    //****************************************************************************

    /**
     * Override of superclass.
     */
    public boolean isAgreeableToShutdown()
    {
        // Each call records the request and returns false until the worker has flushed and set
        // _endPublishing, so the caller must keep asking.
        _shutdownRequested = true;
        return _endPublishing;
    }

    /**
     * Stops publishing of groups.
     */
    private void suspend()
    {
        // Also lets onShutdownPending report ready at once.
        _suspend = true;
        UserMsg.debug("DataIntegrator: suspend.");
    }

    /**
     * Allows return from suspended state.
     */
    private void resume()
    {
        _suspend = false;
        UserMsg.debug("DataIntegrator: resume.");
    }

    //****************************************************************************
    //******** METHODS OF SUPERCLASS                                   ***********
    //****************************************************************************
    /**
     * Special protocol to support pipeline managment and other special
     * mechanisms are supported by the following broadcast commands,
     * which are sent in the Argv0 parameter.
     * <ul>
     * <li> <b>SysTriggered</b>:  Asynchronous communication indicating that the
     * data group defined by its Argv1 parameter (Long nomTimeMSL) was 
     * triggered.  We mark all the packets in the group thus.
     * </ul>
     */
    protected void onBroadcast(Parameters parms)
    {
        // A missing Argv0 becomes an empty string and matches no command; every command is matched
        // without regard to case.
        String argv0 = parms.getValue("Argv0", "");

        if (argv0.equalsIgnoreCase("SYSTRIGGERED"))
        {
            // The lookup needs the exact nominal time in msec. A time with no queued group,
            // whether expired, not yet seen or not on a whole second, only logs a warning.
            long nomTimeMSL = parms.getLong("Argv1", 0);
            
            Vector list = (Vector) _queueOfGroupsByNomT.get(new Long(nomTimeMSL));

            if (list != null)
            {
                for (int i=0; i<list.size(); i++)
                {
                    SMARTSData sd = (SMARTSData) list.elementAt(i);
                    // Marks the queued packet objects themselves, so any later publish or past
                    // data reply of this group sends them marked.
                    SDManipulator.setTriggered(sd, true);
                }
            }
            else
            {
                UserMsg.warning("DataIntegrator.onBroadcast: "
                    + "RX SysTriggered for non-existant time, "
                    + nomTimeMSL);
            }
        }
        else if (argv0.equalsIgnoreCase("DIGRONK"))
        {
            // Use this to set the number of incoming packets to
            // discard as a diagnostic.  This will simulate data dropouts.
            _nPktsToGronk = parms.getInt("Argv1", 1);
        }
        else if (argv0.equalsIgnoreCase("DISPIKE"))
        {
            // publish decrements _spikeTime once per group and spikes once it is below zero: 2,
            // then 1, 0 and -1, so the first spike comes on the third group. An Argv1 of 0 leaves
            // spiking off.
            _spikeTime = 2; // Allow a bit for processing to stabilize.
            _spikeCh = 0;
            _spikeMaxT = parms.getInt("Argv1", 0);
        }
        else if (argv0.equalsIgnoreCase("DISUSPEND"))
        {
            suspend();
        }
        else if (argv0.equalsIgnoreCase("DIRESUME"))
        {
            resume();
        }
        else if (argv0.equalsIgnoreCase("DIEXTEND"))
        {
            // A single hit on both zones, which restarts the watchdog period of each.
            _inputZone.hit();
            _outputZone.hit();
        }
        
        // Support for AQDVM operation; switched on or off.
        if (argv0.equalsIgnoreCase("AQDVM"))
        {
            // Only the exact uppercase value ON enables the status; any other value, or none,
            // disables it.
            if (parms.getValue("Argv1","OFF").equals("ON"))
            {
                _aqDVMon = true;
            }
            else
            {
                _aqDVMon = false;
            }
        }
    }

    // Utility routine of convenience.
    private void addChannelInfo(ChannelInfo chInfo)
    {
        // Skips a channel whose unique id (digitizer id, ".ch", channel number) is already listed.
        // The linear scan runs newest first, so its cost grows with the channel count.
        String uniqId = chInfo.getUniqId();

        for (int i=_chInfoList.size()-1; i>=0; i--)
        {
            ChannelInfo tmp = (ChannelInfo) _chInfoList.elementAt(i);

            if (uniqId.equals(tmp.getUniqId()))
            {
                return;
            }
        }

        _chInfoList.addElement(chInfo);

        if (isDebugMask(1))
        {
            // If we see this repeatedly then digitizers are 
            // noisy or are being substituted etc.
            UserMsg.debug(getName() + ": Uniq channel detected: " 
                + chInfo.getUniqId());
        }
    }

    /**
     * Stores arriving packets on the incoming queue.  These records are 
     * picked up later by the worker thread and published or discarded.
     */
    protected final void onArrival(String ownerName, SMARTSData smd)
    {
        // Ignore arrivals after shutdown request and packets without 
        // a sample rate.
        if (_shutdownRequested || smd.getSPS() <= 0)
        {
            // Packets dropped here are not counted in _nArrivals.
            return;
        }

        // Special processing for the power cycle
        if (PowerCycleMgr.isPowerCycled())
        {
           // On the first arrival, restore packets saved by the previous 
           // run if they line up with current data.  Current arrivals are
           // then kept in the power cycle buffer.
           synchronized (_arrivalSync)
           { 
               // Only the first power-cycled arrival finds the buffer null, so the restore from
               // disk runs once per module instance.
               if (_powerCycleBuffer == null)
               {
                   // Capacity is channels plus four, times a figure that grows with the pre-event
                   // seconds. With 8 channels and PreEventSec 30 it is 12 * (148 + 30 + 172) = 12
                   // * 350 = 4200 packets.
                   int nBuffer = (_nChannels + 4)
                   * (148 
                       + _preEventSec 
                       + 172); 

                   _powerCycleBuffer = new SDPowerCycleBuffer(nBuffer);

                   if (_powerCycleBuffer.readFromDisk(_POWER_CYCLE_FILENAME))
                   {
                       // Saved packets are used only if alignTo succeeds for the current packet;
                       // otherwise the saved content is ignored and only logged.
                       if (_powerCycleBuffer.alignTo(smd,nBuffer - 10))
                       {
                           SMARTSData prevSmd;

                           // Restored packets are counted as arrivals and queued ahead of the
                           // current packet. With a 10 msec pause each, restoring 1000 packets
                           // holds this arrival callback for about ten seconds.
                           while ((prevSmd = _powerCycleBuffer.getNext()) != null)
                           {
                               _nArrivals++;
                               _incomingQueue.addElement(prevSmd);
                               Misc.sleep(10);
                           }

                           if (isDebugMask(1))
                           {
                               UserMsg.log("PowerCycleBuffer: Inserted " 
                                   + _nArrivals + " pkts from previous run.");
                           }
                       }
                       else
                       {
                           UserMsg.warning("PowerCycleBuffer: Ignored - "
                               + "Unable to align with current data.");

                           if (isDebugMask(1))
                           {
                               UserMsg.debug("PowerCycleBuffer status: " + _powerCycleBuffer.toString());
                           }
                       }

                       // Cleared after the restore attempt, aligned or not, so from here on the
                       // buffer holds only packets of the current run.
                       _powerCycleBuffer.clear();
                   }
               }

               // Every power-cycled arrival is buffered, so the worker can save the most recent
               // packets to disk when it ends.
               _powerCycleBuffer.put(smd);
           }
        }

        // Counted before the diagnostic drop, so gronked packets still count as arrivals.
        _nArrivals++;

        // A useful development/debug feature to simulate missing
        // data.
        if (_nPktsToGronk > 0)
        {
            _nPktsToGronk--;

            UserMsg.debug("DIGronk: " + smd.getUniqId() + " Time: " + smd.getStartTime());
            return;
        }
        else if (isDebugMask(16))
        {
          _diArrivals++;
          // Logs the running count at most once per REPORT_INTERVAL.
          if (System.currentTimeMillis() > _diArrivalsReport)
          {
            UserMsg.debug(getName() + ": Processed DIArr: "+ _diArrivals);
            _diArrivalsReport = System.currentTimeMillis() + REPORT_INTERVAL; 
          }
        }

        _incomingQueue.addElement(smd);
    }
    
    /**
     * Drains the incoming queue into the group queue, always taking index 0 so arrival order is
     * kept. Packets appended meanwhile, including fillers from fillInMissingData, wait for a later
     * call because the count is fixed at entry.
     */
    private void processIncomingQueue()
    {
        // Only the arrivals present at the start are processed.
        boolean firstGroup = true;
        int eltCount = _incomingQueue.size();
        
        for (int i=0; i<eltCount; i++)
        {
          // Remove the data from the incoming queue 
          SMARTSData smd = (SMARTSData) _incomingQueue.elementAt(0);
          
          _incomingQueue.removeElementAt(0);
  
          //*********************************************************************
          // Do we know about this channel source yet?
          //
          if (_chInfoList.size() < getLiveChannels())
          {
            if (isDebugMask(2) && firstGroup)
            {
              firstGroup = false;
              UserMsg.debug("Initial channels: " + _chInfoList.size() 
                  + " of " + getLiveChannels() + " seen.");
            }
            
            // The channel is recorded before the marker test, so an optional offline digitizer
            // still counts toward the channels that waitForAllChannelsToReport waits for.
            addChannelInfo(new ChannelInfo(smd)); 
            
            if (SDManipulator.isOptionalOfflineMarker(smd))
            {
              if (PowerCycleMgr.isPowerCycled())
              {
                // Only logged; the marker is still discarded.
                UserMsg.error("Power Cycle mode is incompatible with "
                    + "Optional Offline Digitizer mode.");
              }
              
              // Discard these
              continue;
            }
          }
          
          // Any packet without samples is dropped here, so it never reaches a group.
          if (smd.getNSamples() == 0)
          {
              // Discard this too; used for offlined status markers.
              continue;
          } 
          
          addDataToGroupQueue(smd);
      }
    }

    
   //***********************************************************************
   // onRequest
   //***********************************************************************
   /**
    * Serves a past data request by publishing a reply with the queued
    * group for the requested nominal time, if available.  Requests for
    * times older than the oldest queued group are counted and logged.
    */
   public synchronized void onRequest(String serverName, SMARTSData dataRequest)
   {
       // Synchronized with checkAndPublish and doHousekeeping's caller, so the requested group
       // cannot be published or expired while the reply is sent.
       long nomTime = dataRequest.getNominalStartTime();

       // Only requests for times well before the last published group
       // are served.
       if (nomTime >= _lastNomTPublished - 2000)
       {
           // Requests at or after two seconds before the last published time are ignored without
           // counting. With last published 100000, a request for 98000 is ignored and one for
           // 97000 is served; before any publish, every non-negative time is ignored.
           return;
       }
       
       // Metrics instrumentation
       _nPastDataReq++;
       // Recording the time and the wall clock makes doHousekeeping keep groups from this time
       // onward for one minute.
       _pastDataReqRTC = System.currentTimeMillis();
       _pastDataReqNomTime = nomTime; 
       
       Long nomT = new Long(_pastDataReqNomTime);
       Vector ssL = (Vector) _queueOfGroupsByNomT.get(nomT);
       
       if (isDebugMask(2))
       {
           UserMsg.debug(getName() + ": Past data request for time index " + nomT.longValue());
       }
       
       if (ssL != null)
       {
           if (isDebugMask(2))
           {
               UserMsg.debug(getName() + ": Publishing PDR reply for time index " + nomT.longValue());
           }
           
           SMARTSData ssChunk = null;
           
           for (int i=0; i<ssL.size(); i++)
           {
               ssChunk = (SMARTSData) ssL.elementAt(i);
               publishReply(dataRequest.getReplyTo(), ssChunk);
               // Yields after each packet, so other threads get a turn during long replies.
               Thread.yield();
           }
       }
       else if (dataRequest.getNominalStartTime() 
       < _queueOfGroupsByNomT.getOldestNomTime())
       {
           // Only requests older than the oldest queued group count as unavailable; a request
           // inside the queued range whose group is absent gets no reply and no count.
           _nPDRUnavailable++;
           
           UserMsg.error(getName() + ": Unavailable data request, T=" 
                + nomT.longValue() + ", O=" + _queueOfGroupsByNomT.getOldestNomTime()
                + ", N=" + _queueOfGroupsByNomT.getNewestNomTime());
       }
   }
   
   /**
    * When suspended the module reports ready at once; otherwise readiness comes from the worker
    * when its loop ends.
    */
   protected void onShutdownPending()
   {
       // We have no real reason to wait
       if (_suspend)
       {
           setReadyForShutdown();
       }
   }
   
    //****************************************************************************
    //******** Internal operations -- regular                           ***********
    //****************************************************************************

    // Support for the following method.
    private void groupUpdate(Vector vss, SMARTSData smd)
    {
        // Adds a packet to an existing group. If any member has the same channel number, the first
        // member with the same unique id is removed, so a repeat from the same digitizer replaces
        // the old packet. The packet is added only while the group holds fewer than _nChannels
        // members, so a same-numbered channel from another digitizer is dropped from a full group
        // of 3 when _nChannels is 3.
        boolean replaced = false;
        int smdChan = smd.getChNumber();
        int nElts = vss.size();

        for (int i=0; i<nElts; i++)
        {
            if (((SMARTSData) vss.elementAt(i)).getChNumber() == smdChan)
            {
                replaced = true;
                break;
            }
        }

        if (replaced)
        {
            // Uniq channel ID includes digitizerId and channel number.
            String uniqId = smd.getUniqId();

            for (int i=0; i<nElts; i++)
            {
                if (uniqId.equals(((SMARTSData) vss.elementAt(i)).getUniqId()))
                {
                    vss.removeElementAt(i);
                    break;
                }
            }
        }

        // Never let a group grow beyond the number of channels.
        if (vss.size() < _nChannels)
        {
            vss.addElement(smd);
        }
    }

    /**
     * Files a packet under its nominal start time, creating a group on first sight of that time.
     */
    private void addDataToGroupQueue(SMARTSData smd)
    {
        // Updated even for packets then discarded as misordered; checkAndPublish uses it for its
        // time warp check.
        _lastDataTime = smd.getNominalStartTime();
        
        Long nomT = new Long(_lastDataTime);
        
        // Discard arrivals older than the last published group.
        if (nomT < _lastNomTPublished)
        {
            // Only strictly older times are discarded; a packet for the time just published is
            // still added to that group.
            _nMisorderDiscards++;
            
            if (isDebugMask(2))
            {
                UserMsg.debug(getName() + ": Misordered data from " + smd.getUniqId()
                    + " discarded for time index " + nomT);
            }
            
            return;
        }
        
        // We store by the nominal start time.
        Vector ssL = (Vector) _queueOfGroupsByNomT.get(nomT);
    
        // The first packet of a time goes through put, which updates the queue's oldest and newest
        // bounds; later packets go through groupUpdate.
        if (ssL == null)
        {
            ssL = new Vector();
            ssL.addElement(smd);

            _queueOfGroupsByNomT.put(nomT,ssL);
        }
        else
        {
            groupUpdate(ssL, smd);
        }
    }
    
    public String getCategory()
    {
        return "Base";
    }

    /**
     * Used for periodic health report to common displays.
     */
    public String toString()
    {
        // The health line shows the module name, the number of unique channels and the number of
        // queued groups.
        StringBuffer sb = new StringBuffer(64);
        sb.append("|#DI|Name=");
        sb.append(getName());
        sb.append("|NUniqCh=" + _chInfoList.size());
        sb.append("|GQSize=" + _queueOfGroupsByNomT.size());
        sb.append("|#/DI|");
        return sb.toString();
    }

    /**
     * The DataIntegration module needs to keep all channels synchronized
     * so it uses this method initially in order to complete that synchronization.
     */
    private synchronized void waitForAllChannelsToReport()
    {  
        // Holds the module lock for the whole wait, so onRequest, onInit and checkAndPublish block
        // until it returns.
        if (isDebugMask(1))
        {
          UserMsg.debug(getName() + ": Waiting for all channels to report.");
        }
        
        // The offline counts are reread on each pass, so the target can drop while waiting; with 6
        // channels and 2 offline, the wait ends once 4 unique ids have been seen.
        while (_chInfoList.size() < _nChannels - _nOfflineCh)
        {
            processIncomingQueue();
            
            if (_shutdownRequested || isQuit())
            {
                return;
            }
    
            _nOptionalOfflineCh 
                = Misc.atoi(RuntimeParams.getParam("NOptionalOfflineChannels", "0"));
            
            _nOfflineCh 
                = Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));

            // Give up waiting once the report-in-sync period has passed
            // since the worker started.
            if (System.currentTimeMillis() 
                > _worker.getStartTime() + _reportInSyncMS)
            {
                UserMsg.warning(getName() + ": " 
                        + (_nChannels - _chInfoList.size())
                        + " Channels failed to report.");
                break;
            }
            
            // One-second poll; hitting the input zone on each pass keeps a long wait from tripping
            // the watchdog.
            Misc.sleep(1000);
            _inputZone.hit();
        }
        
        // Reduce the channel count by the offline channels, unless all are offline
        if (_nOfflineCh < _nChannels)
        {
            // When every channel is offline, _nChannels is left as it is rather than set to zero;
            // 4 channels with 1 offline become 3.
            _nChannels -= _nOfflineCh;
        }
        
        if (isDebugMask(1))
        {
            UserMsg.debug(getName() + ": Proceeding with NChannels=" 
                + _nChannels + ", NOfflineCh=" + _nOfflineCh
                + ", NOptionalOfflineCh=" + _nOptionalOfflineCh);
        }
    }
    
    /**
     * Walks nominal times one second apart, starting just after the last published time, and
     * handles each while the newest queued time lies more than the current latency beyond it. A
     * complete group is published and resets the latency to the minimum. An incomplete or missing
     * group may make the method return and wait, be discarded at startup, raise the latency, or at
     * maximum latency be published with fillers. A gap of 20 minutes or more between the clocks,
     * or within the queue, throws TimeWarpException.
     */
    private synchronized void checkAndPublish()
    {
        if (isDebugMask(4))
        {
          UserMsg.debug(getName() + ": " + "GroupQSize=" + _queueOfGroupsByNomT.size());
        }

        // Do nothing until the queue spans at least the latency.
        if (_queueOfGroupsByNomT.getNomTSpan() < _latencyMS)
        {
            // The span is newest minus oldest plus one second, so with a 1000 msec latency a queue
            // holding a single group already has span 1000 and goes on.
            return;
        }

        //********************************************************************* 
        // Process as many adjacent groups as possible.
        //
        long nextT = _lastNomTPublished + 1000;

        if (_lastNomTPublished < 0)
        {
            nextT = _queueOfGroupsByNomT.getOldestNomTime();
        }
        
        // One wall clock reading serves every group in this pass, so the thresholds are compared
        // with the time the pass began.
        long currentTimeMillis = System.currentTimeMillis();
       
        // If the OS time is far away from the data time then 
        // something is wrong with time.
        if (JSupport.isKMIHardware()                
            && !PowerCycleSupport.isPowerCycled()
            && _lastDataTime != 0)
        {
            // Compares the OS clock with the last data time less the UTC offset; with zero offset,
            // data at minute 30 and an OS clock at minute 5 differ by 25 minutes and throw.
            if (Math.abs(currentTimeMillis - (_lastDataTime - utcOffset())) >= (long)20*60*1000) // 20 minute window
            {
                UserMsg.log("OS Time was: " + Misc.dateToGMTString(new Date(currentTimeMillis)));
                UserMsg.log("Data Time was: " + Misc.dateToGMTString(new Date(_lastDataTime-utcOffset())));
                UserMsg.log("UTC Offset was: " + (utcOffset()/1000) + " sec");

                // The exception leaves this method and is caught in Worker.run, which ends
                // publishing and shuts the modules down.
                throw new TimeWarpException(this,_lastDataTime);
            }
        }
        
        // Publish while the newest queued data is beyond the latency.
        while (_queueOfGroupsByNomT.getNewestNomTime() > nextT + _latencyMS)  
        {   
            // With latency 2000 and nextT 10000, this body runs only once the newest queued time
            // exceeds 12000, that is, once 13000 or later is queued.
            long nomTimeMSL = nextT;
            Object lock = null;
            boolean isIncomplete = false;

            Long nomT = new Long(nomTimeMSL);
            Vector ssL = 
                (Vector) _queueOfGroupsByNomT.get(nomT);
            
            //*****************************************************************
            // Case 1: Initial discards;
            //
            if (_nInitialDiscards > 0)
            {
                if (isDebugMask(2))
                {
                    UserMsg.debug(getName() + ": Discarding initial group.");
                }

                // Initial discards advance _lastNomTPublished without publishing, so packets
                // arriving later for those times count as misordered.
                _nInitialDiscards--;
                _lastNomTPublished = nextT;
                nextT += 1000;
                continue;
            }
        
            //*****************************************************************
            // Check 2: Is the group complete?
            //     
            if (ssL == null)
            {
                // A missing group is always incomplete. If it lies 20 minutes or more before the
                // newest queued time and the unit is not power-cycled, a time warp is thrown
                // instead.
                isIncomplete = true;
                
                // If the newest data time is far away from the group 
                // time then something is wrong with time.
                if (!PowerCycleSupport.isPowerCycled()
                && _queueOfGroupsByNomT.getNewestNomTime() - nextT >= (long) 20*60*1000)
                {
                    UserMsg.log("OS Time was: " + Misc.dateToGMTString(new Date(currentTimeMillis)));
                    UserMsg.log("Data Time was: " + Misc.dateToGMTString(new Date(_lastDataTime-utcOffset()))); 
                    UserMsg.log("UTC Offset was: " + (utcOffset()/1000) + " sec"); 
                    
                    throw new TimeWarpException(this, _queueOfGroupsByNomT.getNewestNomTime());
                }
            }
            else if (ssL.size() < 
                (_nChannels - Misc.atoi(RuntimeParams.getParam("NOptionalOfflineChannels", "0"))))
            {
                // The optional offline count is reread for every group; with 8 channels and 2
                // optional offline, a group of 6 counts as complete.
                isIncomplete = true;
            }

            if (isIncomplete)
            {
                // Wait until the first threshold has passed.
                if (currentTimeMillis < _worker.getThreshold1())
                {
                    // Before the first threshold, returning leaves nextT unpublished, and the same
                    // time is retried on the next pass.
                    return;
                }
                // Discard initial incomplete groups until a complete
                // group has been seen.
                else if (_nCompleteGroups <= 0 && _nInitialIncompDiscards > 0)
                {
                    if (isDebugMask(2))
                    {
                        UserMsg.debug(getName() + ": Discarding initial incomplete group"
                                + " for time index " + nomT);
                    }

                    // Incomplete groups are dropped only while no complete group has been counted;
                    // once publish counts one, this branch never runs again.
                    _nInitialIncompDiscards--;
                    _lastNomTPublished = nextT;
                    nextT += 1000;
                    continue;
                }
                // Wait until the second threshold has passed.
                else if (currentTimeMillis < _worker.getThreshold2())
                {
                    // Between the two thresholds, incomplete groups neither publish nor drop; they
                    // wait.
                    return;
                }
                // Wait longer unless latency is already at maximum.
                else if (_latencyMS != 0 && _latencyMS != _maxLatencyMS)
                {   
                    // Each incomplete group raises the latency and returns, so it is retried with
                    // a wider margin; only at the maximum does it go on to be published with
                    // fillers. With a minimum of 1000 and maximum of 180000, eight increases go
                    // 2000, 4000 and so on up to 128000, then to 180000.
                    increaseLatencyMS();
                    return;
                }
            }
            else
            {
                // Complete group: return to the lowest latency.
                if (_latencyMS != 0 && _latencyMS != _minLatencyMS)
                {   
                    if (isDebugMask(2))
                    {
                        UserMsg.debug(getName() + ": Using lowest latency margin.");
                    }
                    
                    // Any complete group drops the latency straight back to the minimum, however
                    // high it had climbed.
                    _latencyMS = _minLatencyMS;
                }
            }

            //*****************************************************************
            // Once enough groups for the pre-event buffer are published,
            // announce it once.

            if (!_preEventBufferReady && (_nGroupsPublished > _preEventSec))
            {
                // The check runs before the publish below; with PreEventSec 30, the broadcast goes
                // out just before the 32nd counted group.
                _preEventBufferReady = true;

                Parameters parms = new Parameters();
                parms.setValue("Argc", "2");
                parms.setValue("Argv0", "PreEvent");
                parms.setValue("Argv1", "Published");

                SMARTSModule.broadcast(parms);
                UserMsg.info(getName() + ": Pre-Event buffer ready and published.");
            }
            
            //****************************************************************
            // DEBUG
            if (isDebugMask(16))
            {
              _diPublish++;
              
              if (System.currentTimeMillis() > _diPublishReport)
              {
                UserMsg.debug(getName() + ": Processed DIPubs: "+ _diPublish);
                _diPublishReport = System.currentTimeMillis() + REPORT_INTERVAL; 
              }
            }

            //****************************************************************
            // Now publish!  The group stays in the queue for past data requests.
            publish(ssL,nomTimeMSL);
            
            // Missing groups are skipped, but an incomplete group has its fillers added to this
            // same vector by publish, so the means include filled channels.
            if ( _aqDVMon && ssL != null )
            {
                String dmPlotBuffer = "";
                Parameters params = RuntimeParams.getParams();

                for (int i=0; i<ssL.size(); i++)
                {
                    SMARTSData sd = (SMARTSData) ssL.elementAt(i);

                    int[] samples = sd.getSamples();

                    int sampleSum = 0;

                    for (int j = 0; j < samples.length; j++)
                    {
                        sampleSum += samples[j];
                    }

                    double sampleMean = (double) sampleSum/samples.length;

                    // State of health channels, per the $sta$.ch$ch$.SOH run-time flag (false by
                    // default), keep the raw mean rounded to an integer.
                    String sampleMeanStrg = "" + (int)Math.round(sampleMean);
                    
                    // State of health channels keep the raw mean.
                    if ( !RuntimeParams.getParams().getBoolean(ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", sd.getDigitizerId()),
                            "ch", sd.getChNumber() + ""), false) )
                    {
                        // Other channels have their mean scaled by FullScale / FullScaleADCCounts
                        // * 1000. With the defaults, a mean of 838860.8 counts gives 838860.8 /
                        // 8388608 * 2.5 * 1000 = 250.
                        double fullScaleADC = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
                                ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", 
                                        "sta", sd.getDigitizerId()), "ch", sd.getChNumber() + ""),
                                        8.388608E06);
                        
                        double fullScale = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
                                ParamsList.tokenize("$sta$.ch$ch$.FullScale", 
                                        "sta", sd.getDigitizerId()), "ch", sd.getChNumber() + ""),
                                        2.5);
                        
                        double velSens = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
                                ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", 
                                        "sta", sd.getDigitizerId()), "ch", sd.getChNumber() + ""),
                                        1.25);
                        
                        double dataCal = 1.0 / fullScaleADC * fullScale/ velSens * 980.665; 
                        sampleMean = sampleMean * (1.0 / fullScaleADC * fullScale * 1000.0);                
                        
                        // At most three decimal places, and no grouping separator.
                        DecimalFormat decMeanFormat = new DecimalFormat("###.###");
                        sampleMeanStrg = "" + decMeanFormat.format(sampleMean);
                    }

                    // Each entry is the $sta$.ch$ch$.Id value, a colon and the mean, joined by a
                    // comma and two spaces, for example "Z:250,  N:-3.5".
                    String chName = params.getValue(ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.Id", 
                                    "sta", sd.getDigitizerId()), "ch", sd.getChNumber() + ""));

                    dmPlotBuffer += (chName + ":" + sampleMeanStrg);

                    if ( i != ssL.size()-1 )
                    {
                        dmPlotBuffer += ",  ";
                    }
                }
                
                // Do it!
                Parameters parms = new Parameters();
                parms.setValue("Argc", "2");
                parms.setValue("Argv0", "AQDVMSTATUS");
                parms.setValue("Argv1", dmPlotBuffer);
                SMARTSModule.broadcast(parms);
                
            }
            
            // Housekeeping runs after every published group, measured from _lastNomTPublished,
            // which publish has just set.
            _queueOfGroupsByNomT.doHousekeeping(_lastNomTPublished);
            _inputZone.hit();
            
            nextT += 1000;
            
            Thread.yield();
        } // End while loop (queue handling)
    
    } // End check and publish.
    
    /**
     * Flushes every second from just after the last published time through the newest queued time,
     * with no latency wait and no completeness checks, so absent groups get fillers. After that it
     * sets _endPublishing, which ends the worker's outer loop.
     */
    private void publishRemainingForShutdown()
    {
        int nPublished = 0;
        long nextT = _lastNomTPublished + 1000;

        if (_lastNomTPublished < 0)
        {
            nextT = _queueOfGroupsByNomT.getOldestNomTime();
        }

        // Inclusive of the newest time. On an empty queue the newest is -1, so nothing is
        // published even when nextT is Long.MAX_VALUE.
        while (_queueOfGroupsByNomT.getNewestNomTime() >= nextT)  
        { 
            // Pulling arrivals before each step lets late packets reach their group before it is
            // published.
            processIncomingQueue();
            
            long nomTimeMSL = nextT;
            Object lock = null;

            Long nomT = new Long(nomTimeMSL);
            Vector ssL = (Vector) _queueOfGroupsByNomT.get(nomT);

            // Do it 
            publish(ssL, nextT);
            nPublished++;
            
            _inputZone.hit();
            nextT += 1000;
        }
        
        if (isDebugMask(1))
        {
            UserMsg.debug(getName() + ": Published "
                + nPublished + " groups at shutdown.");
            UserMsg.debug(getName() + " Last data time: "
                + Misc.dateToGMTString(new Date(_lastNomTPublished)));
        }
        
        _endPublishing = true;
    }

    /**
     * Doubles the latency, capped at the maximum; a zero latency is never changed. From 128000
     * with a maximum of 180000, the result is 180000.
     */
    private void increaseLatencyMS()
    {
        if (_latencyMS == 0)
        {
            return;
        }

        if (_latencyMS < _maxLatencyMS)
        {
            if (isDebugMask(2))
            {
                UserMsg.debug(getName() + ": Increasing latency margin.");
            }
            
            _latencyMS *= 2;
            
            if (_latencyMS > _maxLatencyMS)
            {
                _latencyMS = _maxLatencyMS;
            }
        }
    }

    /**
     * Records the time and lag even while suspended. When not suspended, it adds fillers, updates
     * the counters, applies the spike diagnostic, stores each channel's last sample and sends each
     * packet through publishOutput. The output zone is hit in every case.
     */
    private void publish(Vector ssL, long nomTime)
    {
        _lastNomTPublished = nomTime;
        // With the wall clock at 100500, nominal time 100000 and no time zone string, the lag is
        // 500.
        _rtcVsDataTime = System.currentTimeMillis() - _lastNomTPublished +
                utcOffset();
         
        if (!_suspend)
        {
            if (isDebugMask(8))
            {
                if (_lastWasZeroFilled && ssL != null)
                {
                    SMARTSData data = null;

                    for (int i=ssL.size()-1; i>=0; i--)
                    {
                        data = (SMARTSData) ssL.elementAt(i);

                        UserMsg.debug(_dataGapText + " fill followup: " 
                                + data.getUniqId()
                                + ", A=" + data.getStartTime()
                                + ", N=" + data.getNominalStartTime());
                    }
                }
            }
            
            // A missing group gets a fresh vector that holds only fillers, one per known channel.
            if (ssL == null)
            {
                _nMissingGroups++;
                ssL = new Vector();
                fillInMissingData(ssL,nomTime);
            }
            else if (ssL.size() < _nChannels)
            {
                // Groups missing only optional offline channels count as complete.
                if (ssL.size() < (_nChannels - 
                   Misc.atoi(RuntimeParams.getParam("NOptionalOfflineChannels", "0"))))
                {
                   // A group missing only optional offline channels still counts as complete,
                   // though it is filled like any other.
                   _nIncompleteGroups++;
                }
                else
                {
                   _nCompleteGroups++;
                }
                fillInMissingData(ssL, nomTime);
            }
            else
            {
                _nCompleteGroups++;
                // _lastWasZeroFilled is cleared only by a full group.
                _lastWasZeroFilled = false;
            }
            
            if (isDebugMask(4))
            {
              UserMsg.debug(getName() + ": Publishing group for time index " + nomTime);
            }

            _nGroupsPublished++;
            int nElts = ssL.size();  
            // The countdown runs once per published group, not per packet.
            if (_spikeMaxT > 0)
            {
                _spikeTime--;
            }

            SMARTSData smd = null;
            for (int i=0; i<nElts; i++)
            {
                smd = (SMARTSData) ssL.elementAt(i);
                
                // Diagnostic: inject a spike into the selected channel.
                if (_spikeMaxT > 0 && _spikeTime < 0 && _spikeCh == i)
                {    
                    // The spike is written straight into the packet's own sample array. The test
                    // compares the loop position, not the channel number.
                    int samples[] = smd.getSamples();
                    int nSamples = samples.length;

                    if (nSamples > 0) 
                    {
                        samples[0] = 4000000;
                    }
                    if (nSamples > 1)
                    {
                        samples[1] = -4000000; 
                    }
                }

                // Keep this value for gap-filled data.
                if (smd.getNSamples() > 0 && smd.getUniqIndex() >= 0
                && smd.getUniqIndex() < MAX_LAST_SAMPLES)
                {
                    // Fillers pass through here too, so a channel that keeps missing keeps
                    // repeating the value its first filler carried.
                    _lastDataValue[smd.getUniqIndex()] = 
                        smd.getSamples()[smd.getNSamples()-1];
                }
                

                publishOutput(smd);
            }
            
            // After a spike, the next countdown is 1 to _spikeMaxT and the channel position is
            // random within the group; with _spikeMaxT 10, the next spike comes 2 to 11 groups
            // later.
            if (_spikeMaxT > 0 && _spikeTime < 0)
            {
                UserMsg.info(getName() + ": Spike generated, " 
                + formatTimeString(smd.getNominalStartTime()));
                _spikeTime = 1 + _rand.nextInt(_spikeMaxT);
                _spikeCh = _rand.nextInt(nElts);
            }
        }

        _outputZone.hit();
    }
    
    /**
     * Writes the counters and queue bounds as strings into the shared run-time parameters; on an
     * empty queue the oldest values read Long.MAX_VALUE and the newest -1.
     */
    private void updateRTParams()
    {
        Parameters params = RuntimeParams.getParams();

        params.setValue(_oldestNomTSeenTag, 
            "" + _queueOfGroupsByNomT.getOldestNomTimeSeen());
        
        params.setValue(_lastDataGapChTag, 
            _lastDataGapCh);        

        params.setValue(_lastNomTPublishedTag, 
            "" + _lastNomTPublished);        

        params.setValue(_rtcVsDataTimeTag, 
            "" + _rtcVsDataTime);        

        params.setValue(_newestNomTTag, 
            "" + _queueOfGroupsByNomT.getNewestNomTime());        

        params.setValue(_nArrivalsTag, 
            "" + _nArrivals);        

        params.setValue(_nCompleteGroupsTag, 
            "" + _nCompleteGroups);        

        params.setValue(_nGroupsQueuedTag, 
            "" + _queueOfGroupsByNomT.size());

        params.setValue(_nGroupsPublishedTag, 
            "" + _nGroupsPublished);

        params.setValue(_nIncompleteGroupsTag, 
            "" + _nIncompleteGroups);

        params.setValue(_nMisorderDiscardsTag, 
            "" + _nMisorderDiscards);

        params.setValue(_nMissingGroupsTag, 
            "" + _nMissingGroups);

        params.setValue(_nPDRUnavailableTag, 
            "" + _nPDRUnavailable);

        params.setValue(_nPastDataReqTag, 
            "" + _nPastDataReq);

        params.setValue(_nUniqChannelsTag, 
            "" + _chInfoList.size());

        params.setValue(_oldestNomTQueuedTag, 
            "" + _queueOfGroupsByNomT.getOldestNomTime());

        params.setValue(_rtcLastDataGapTag, 
            "" + _rtcLastDataGap);
    }

    /**
     * For each known channel whose unique id is absent from the group, builds a filler, appends it
     * to the group and to the incoming queue, and gathers the id for a warning. Channels never
     * seen in _chInfoList get no filler.
     */
    private void fillInMissingData(Vector ssL, long nomTime)
    {
        _lastWasZeroFilled = true;

        synchronized (ssL)
        {
            Vector uncovered = new Vector();

            // Snapshot of the ids already in the group; fillers added below are not checked
            // against one another.
            ChannelInfo[] ciList = new ChannelInfo[ssL.size()];
            
            for (int i=0; i<ciList.length; i++)
            {
                ciList[i] = new ChannelInfo((SMARTSData) ssL.elementAt(i));
            }

            StringBuffer missing = null;

            for (int i=0; i<_chInfoList.size(); i++)
            {
                ChannelInfo chInfo = (ChannelInfo) _chInfoList.elementAt(i);
                String uniqId = chInfo.getUniqId();

                boolean covered = false; // Default

                for (int j=0; j<ciList.length; j++)
                {
                    if (uniqId.equals(ciList[j].getUniqId()))
                    {
                        covered = true;
                        break;
                    }
                }

                if (!covered)
                {
                    if (missing == null)
                    {
                        missing = new StringBuffer();
                    }

                    _rtcLastDataGap = System.currentTimeMillis();
                    _lastDataGapCh = chInfo.getUniqId();

                    SMARTSData smd = chInfo.createEmptySMARTSData(nomTime);

                    // The filler is also queued as an arrival.
                    _incomingQueue.addElement(smd);
                    uncovered.addElement(smd);
                    missing.append(" ");
                    missing.append(_lastDataGapCh);
                }
            }

            // Add the fillers to the group of actual data, in reverse order.
            for (int i=uncovered.size()-1; i>=0; i--)
            {
                // Walking uncovered backward leaves the fillers in the reverse of _chInfoList
                // order at the end of the group.
                ssL.addElement(uncovered.elementAt(i));
            }


            if (missing != null)
            {
                // Avoid redundence on consecutive calls
                boolean doIt = true;

                String strMissing = missing.toString();

                // An identical channel list to the previous call suppresses the warning; any
                // different list, even a shorter one, is logged and becomes the new reference.
                if (strMissing.equals(_prevMissing))
                {
                    doIt = false;
                }

                _prevMissing = strMissing;

                if (doIt)
                {
                    long rtcNow = System.currentTimeMillis();

                    // With GapMessageFreq 5 (300000 msec), a warning at 1000000 blocks further
                    // ones until after 1300000; with 0, every new list is logged.
                    if (rtcNow > (_lastGapMessage + _gapMessageFreq))
                    {
                        UserMsg.warning(getName()
                                + ": Missing data was " + _dataGapText.toLowerCase()
                                + "-filled; Time: " + nomTime
                                + " (" + formatTimeString(nomTime)
                                + "), Channel(s):" + strMissing);

                        _lastGapMessage = rtcNow;
                        
                        if (_gapMessageFreq > 0)
                        {
                            UserMsg.warning(getName()
                                    + ": Further " + _dataGapText.toLowerCase() + " messages suppressed for "
                                    + getConfig().getLong("GapMessageFreq", 0)
                                    + " minutes");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Always formats in GMT and only labels the result with _utcTZ when it is set; the label does
     * not shift the time. A time of 0 gives "1970/01/01 00:00:00 GMT".
     */
    protected String formatTimeString(long time)
    {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tzStrg = "GMT";
        if (_utcTZ != null)
        {
            tzStrg = _utcTZ;
        }
        return df.format(new Date(time)) + " " + tzStrg;
    }
    
    /**
     * Returns _utcOffset only while a time zone string is known, so a stored offset with no string
     * counts as 0.
     */
    protected long utcOffset()
    {
        long offset = 0;
        
        if (_utcTZ != null)
        {
            offset = _utcOffset;
        }
        return offset;
    }
    
    //****************************************************************************
    //******** Internal classes                                        ***********
    //****************************************************************************
    /**
     * Utility class to simplify queue management.
     */
    static class DataGroupQueue extends Hashtable
    { 
        /**
         * The DataGroupQueue is a Hashtable of nominal time to packet vector that tracks bounds
         * for latency and expiry. _preEventMS defaults to a minute until setPreEventSec runs.
         */
        private long _preEventMS;
        /**
         * Lowest time ever put since the last clear; housekeeping never raises it.
         */
        private long _oldestNomTimeSeen;
        /**
         * Lowest time still held; housekeeping raises it, and it becomes Long.MAX_VALUE once every
         * group is removed.
         */
        private long _oldestNomTime;
        /**
         * Only put raises it; removals never lower it, so it can exceed the newest time still
         * held.
         */
        private long _newestNomTime;
        /**
         * Construction time; housekeeping does nothing for two minutes after it, and clear does
         * not reset it.
         */
        private long _startT;
        
        /**
         * Lets housekeeping read the module's GroupQueueMinSize and the most recent past data
         * request.
         */
        private final DataIntegrator owner;
        
        // Call setPreEventSec before use!
        public DataGroupQueue(DataIntegrator owner)
        {
            this.owner = owner;
            _preEventMS = 60*1000;
            _oldestNomTimeSeen = Long.MAX_VALUE;
            _oldestNomTime = Long.MAX_VALUE;
            _newestNomTime = -1;
            _startT = System.currentTimeMillis();
        }
        
        /**
         * Reverts to creation conditions.
         */
        public synchronized void clear()
        {
            // _startT and _preEventMS survive a clear; only the contents and the time bounds
            // reset.
            super.clear();
            _oldestNomTimeSeen = Long.MAX_VALUE;
            _oldestNomTime = Long.MAX_VALUE;
            _newestNomTime = -1;
        }
        
        public DataGroupQueue(DataIntegrator owner, int preEventSec)
        {
            this.owner = owner;
            _preEventMS = 60*1000;
            _oldestNomTimeSeen = Long.MAX_VALUE;
            _oldestNomTime = Long.MAX_VALUE;
            _newestNomTime = -1;
            _startT = System.currentTimeMillis();
            setPreEventSec(preEventSec);
        }

        public synchronized void setPreEventSec(int preEventSec)
        {
            _preEventMS = (long) preEventSec * 1000L;  // Convert
        }

        /**
         * Keeps track of oldest and newest entry.
         */
        public synchronized void put(Long nomTime, Vector ssL)
        {
            // Bounds are updated before the store; putting an existing key replaces its vector and
            // leaves the bounds unchanged.
            long longMS = nomTime.longValue();

            if (longMS < _oldestNomTimeSeen)
            {
                _oldestNomTimeSeen = longMS;
            }

            if (longMS < _oldestNomTime)
            {
                _oldestNomTime = longMS;
            }
            
            if (longMS > _newestNomTime)
            {
                _newestNomTime = longMS;
            }
            
            super.put(nomTime, ssL);
        }


        public synchronized Vector get(Long key)
        {
            return (Vector) super.get(key);
        }

        public synchronized long getOldestNomTime()
        {
            return _oldestNomTime; 
        }
        
        public synchronized long getOldestNomTimeSeen()
        {
            return _oldestNomTimeSeen;
        }

        public synchronized long getNewestNomTime()
        {
            return _newestNomTime;
        }

        public synchronized long getNomTSpan()
        {
            // An empty queue (newest -1) gives 0; with the oldest at 5000 and the newest at 9000
            // the span is 5000, five one-second groups.
            if (_newestNomTime < 1)
            {
                return 0;
            }
            
            return _newestNomTime - _oldestNomTime + 1000; 
        }

        /**
         * Drops groups older than the pre-event time plus minimum queue size
         * before the given last published nominal time, keeping groups 
         * needed by a recent past data request.
         */
        public synchronized void doHousekeeping(long lastDataNomT)
        {
            long rtcNow = System.currentTimeMillis();
            
            // No expiry during the first two minutes after construction.
            if (rtcNow - _startT < (2*60*1000L)) // Two minutes
            {
                return;
            }
            
            // Only start expiring once the oldest group is a minute past the limit.
            long expireT = lastDataNomT - (_preEventMS + owner._groupQueueMinSize + 60000); // Minute earlier
            
            // Nothing expires while the cut would fall at or below zero, for example with small
            // nominal times early in a test.
            if (expireT <= 0)
            {
                return;
            }

            // The first cut is a minute earlier than the usual one, and once the oldest passes it,
            // expiry trims down to the usual cut. With pre-event 10 s, a queue minimum of 180 s
            // and last 1000000, the first cut is 750000; an oldest of 740000 triggers a cut at
            // 810000.
            if (_oldestNomTime < expireT)
            {
                expireT = lastDataNomT - (_preEventMS + owner._groupQueueMinSize); // Usual
                
                if (rtcNow - owner._pastDataReqRTC < (60*1000L)  // One minute
                && owner._pastDataReqNomTime < expireT)
                {
                    // A past data request within the last minute for a time before the cut moves
                    // the cut to one second before it; a request for 700000 gives a cut at 699000,
                    // keeping that group.
                    expireT = owner._pastDataReqNomTime - 1000;
                    
                    if (expireT <= 0)
                    {
                        return;
                    }
                }

                // Remove expired entries and find the oldest remaining.
                if (_oldestNomTime < expireT)
                {
                    long nuOldestNomT = Long.MAX_VALUE;
                    
                    for (Enumeration e = keys(); e.hasMoreElements();)
                    {
                        Long key = (Long) e.nextElement();
                        
                        if (key.longValue() < expireT)
                        {
                            remove(key);
                        }
                        else if (key.longValue() < nuOldestNomT)
                        {
                            nuOldestNomT = key.longValue();
                        }
                    }
                    
                    // Takes Long.MAX_VALUE when every entry was removed, which makes getNomTSpan
                    // negative until the next put.
                    _oldestNomTime = nuOldestNomT;
                }
            }
        }
        
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            
            synchronized (this)
            {
                sb.append(Misc.EOL);
                sb.append("Oldest=");
                sb.append(_oldestNomTime);
                sb.append(Misc.EOL);
                sb.append("Newest=");
                sb.append(_newestNomTime);
                sb.append(Misc.EOL);
                sb.append("TSpan=");
                sb.append(getNomTSpan());
                sb.append(Misc.EOL);
                sb.append(Misc.EOL);
                
                for (Enumeration e = keys(); e.hasMoreElements();)
                {
                    Long key = (Long) e.nextElement();
                    sb.append(key.longValue());
                    sb.append("=");
                    // Each line shows a nominal time and its group's packet count.
                    sb.append(get(key).size());
                    sb.append(Misc.EOL);
                }
                
                sb.append(Misc.EOL);
            }
            
            return sb.toString();
        }
    }

    /**
     * Class for use in completing groups of packets that are missing 
     * channels.
     */
    class ChannelInfo
    {
        /**
         * Allocated once and refilled on each value-mode call, then handed to each new SMARTSData
         * this ChannelInfo creates.
         */
        private int[] _blankSamples = null;
        private String _uniqId = null;
        private String _digitizerId = null;
        private int _chNumber = 0;
        private int _sps = 0;
        
        /**
         * No default ctor.
         */
        public ChannelInfo(String digitizerIdVal, int chNumberVal, int spsVal)
        {
            _digitizerId = digitizerIdVal;
            _chNumber = chNumberVal;
            _sps = spsVal;
            
            // The unique id is the digitizer id, ".ch" and the channel number, for example
            // "dig1.ch3".
            StringBuffer sb = new StringBuffer(16);
            sb.append(_digitizerId);
            sb.append(".ch");
            sb.append(_chNumber);
            _uniqId = sb.toString();
        }
        
        public ChannelInfo(SMARTSData smd) 
        {
            this(smd.getDigitizerId(), smd.getChNumber(), smd.getSPS());
        }
        
        public String getDigitizerId()
        {
            return _digitizerId;
        }
        
        public int getChNumber()
        {
            return _chNumber;
        }
        
        public int getSPS()
        {
            return _sps;
        }
        
        /**
         * Tag of funtionally unique data source entities for addressing issues.
         */
        public String getUniqId()
        {
            return _uniqId;
        }
        
        public SMARTSData createEmptySMARTSData(long nomTime)
        {
            SMARTSData smd = null;

            // Fill with the configured value if requested, otherwise
            // with the last sample value of the channel.
            if (_dataGapUseValue)
            {
                // Sized by samples per second, so each filler covers one second; at 100 sps it
                // holds 100 values.
                if (_blankSamples == null)
                {
                    _blankSamples = new int[_sps];
                }

                // Paranoia
                for (int i=0; i<_sps; i++)
                {
                    _blankSamples[i] = _dataGapValue;
                }
                
                smd = new SMARTSData(_blankSamples, nomTime, _sps, _chNumber, _digitizerId);
                SDManipulator.setDataGapMarker(smd);
                
                return smd;
            }
            else
            {
                // Last-sample mode uses a fresh array per filler; the index comes from the new
                // packet, and an out-of-range index fills with 0.
                int[] blankSamples = new int[_sps];
                smd = new SMARTSData(blankSamples, nomTime, _sps, _chNumber, _digitizerId);
                
                int lastValue = 0;
            
                if (smd.getUniqIndex() >= 0 
                && smd.getUniqIndex() < MAX_LAST_SAMPLES)
                {
                    lastValue = _lastDataValue[smd.getUniqIndex()];
                }
                
                for (int i=0; i<_sps; i++)
                {
                    blankSamples[i] = lastValue;
                }
                
                // Both modes set the data gap marker on the filler.
                SDManipulator.setDataGapMarker(smd);
                return smd;
            }
        }
    }
     
    /**
     * Internal worker realizes the intentions of the class.
     */
    private static class Worker extends Thread
    {
        /**
         * Set when run starts and 0 before that; waitForAllChannelsToReport measures its timeout
         * from it.
         */
        private long _startTime;
        private long _threshold1;
        private long _threshold2;
        
        /**
         * Wall clock time of the last watchdog hit in the power-cycled loop; the hits repeat at
         * most every 30 seconds.
         */
        private long _lastPCWatchdogHit;
        
        private final DataIntegrator owner;
        
        private Worker(DataIntegrator owner)
        {
            this.owner = owner;
            _startTime = 0; 
            _threshold1 = 0; 
            _threshold2 = 0;
            
            _lastPCWatchdogHit = 0;
        }
        
        public void run()
        {
            try
            {          
                _startTime = System.currentTimeMillis();
                
                // The input zone is registered here and removed only at a normal end, not after a
                // time warp.
                SWWatchdog.addZone(owner._inputZone);
                
                // Thresholds for publishing incomplete groups after start.
                _threshold1 = _startTime + (owner._reportInSyncMS/3);
                // With ReportInSyncSec 180, the thresholds fall 60 s and 180 s after start.
                _threshold2 = _startTime + owner._reportInSyncMS;

                while (!owner.isQuit() && !owner._endPublishing)
                {  
                    owner._inputZone.hit();
                    Misc.sleep(1000);
            
                    // While disabled, the loop only hits the watchdog and sleeps a second per
                    // pass.
                    if (!owner.isEnabled()) 
                    {
                        continue;
                    } 

                    if (!PowerCycleSupport.isPowerCycled())
                    {
                        // Blocks, under the module lock, until enough channels have reported or
                        // the report-in-sync period runs out.
                        owner.waitForAllChannelsToReport();

                        while (!owner.isQuit())
                        {
                            owner.processIncomingQueue();
                            
                            // Shutdown requested
                            if (owner._shutdownRequested)
                            {
                                // Pauses two seconds, then publishes all queued groups and exports
                                // the final counters; the outer loop then ends because
                                // _endPublishing is now true.
                                Misc.sleep(2000);
                                owner.publishRemainingForShutdown();
                                owner.updateRTParams();
                                break;  // From this loop only
                            }

                            owner.checkAndPublish();
                            owner.updateRTParams();
                            // Sleep longer when fewer arrivals than channels are waiting.
                            if (owner._incomingQueue.size() < owner._nChannels)
                            {
                              // With fewer queued arrivals than channels, the loop sleeps 500
                              // msec; otherwise it sleeps 20 msec.
                              Misc.sleep(500);
                            }
                            else
                            {
                                Misc.sleep(20);
                            }
                            owner._inputZone.hit();
                        }
                    }
                    else // We are PowerCycled, just publish the arrivals.
                    {
                        SMARTSData smd;

                        while (!owner.isQuit())
                        {
                            // Only packets present now are sent; later arrivals wait for the next
                            // pass.
                            int nInArrivalQueue = owner._incomingQueue.size();

                            if (nInArrivalQueue > 0)
                            {
                                for (int i=0; i<nInArrivalQueue; i++)
                                {
                                    smd = (SMARTSData) owner._incomingQueue.elementAt(0);
                                    owner._incomingQueue.removeElementAt(0);
                                    owner.publishOutput(smd);
                                    
                                    // Count a group once per channel 1 packet.
                                    if (smd.getChNumber() == 1)
                                    {
                                        // Groups are counted only by channel 1 packets, so a run
                                        // without a channel 1 never raises the count.
                                        owner._nGroupsPublished++;
                                        owner.updateRTParams();
                                    }
                                }
                                
                                long current = System.currentTimeMillis();
                                // Both zones are hit at most every 30 seconds, and only while
                                // packets keep arriving.
                                if (current > _lastPCWatchdogHit + (30 * 1000))
                                {
                                    owner._inputZone.hit();
                                    owner._outputZone.hit();
                                    
                                    _lastPCWatchdogHit = current;
                                }
                            }
                            else
                            {
                                if (owner._shutdownRequested)
                                {
                                    Misc.sleep(2000);
                                    owner.updateRTParams();
                                    // Ends the outer loop once the queue is empty after a shutdown
                                    // request.
                                    owner._endPublishing = true;
                                    break;  // From this loop only
                                }
                                else
                                {
                                    Misc.sleep(10);
                                }
                            }
                        }
                    }
                }
                
                // The buffer is saved after either normal loop ends; a time warp skips this step
                // through the catch.
                if (owner._powerCycleBuffer != null)
                {
                    owner._powerCycleBuffer.writeToDisk(_POWER_CYCLE_FILENAME);
                    
                    if (owner.isDebugMask(1))
                    {
                        UserMsg.debug("PowerCycleBuffer: Saved to disk.");
                    }
                }
                
                owner.setReadyForShutdown();
                SWWatchdog.removeZone(owner._inputZone);
            }
            catch (TimeWarpException e)
            {   
                // The offending nominal time, converted to seconds.
                long timeWarp = e.getTime()/1000;
                
                // End the show
                owner._endPublishing = true;
                // Marks publishing ended and the module ready before any clock change is
                // attempted.
                owner.setReadyForShutdown();
                
                // Only set the time if it makes sense
                if (JSupport.isKMIHardware() 
                	&& timeWarp > 0)
                {
                    // Applies only when the hardware check passes and the warp time is positive;
                    // otherwise the catch only logs and shuts down.
                    UserMsg.warning("Time warp detected; adjusting OS time and rebooting....");
                    
                    try
                    {
                                   
                        // On the three board types tested, the OS time is only logged. Others set
                        // it with stime in seconds less the UTC offset, so a warp at 3600000 msec
                        // with no offset runs "stime 3600". Every branch then runs reboot.
                        if ( SMARTSUtil.iAmARock2() || SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble() )
                        {
                            UserMsg.log("OS time adjusted to: "
                                    + Misc.dateToGMTString(new Date(System.currentTimeMillis()-owner.utcOffset())));
                        }
                        else
                        {
                            UserMsg.log("Setting OS time to: "
                                + Misc.dateToGMTString(new Date(e.getTime()-owner.utcOffset())));

                            SystemCall.run("stime " 
                                    + (timeWarp - owner.utcOffset()/1000), true);

                            Misc.sleep(1000);
                        }
                        
                        SystemCall.run("reboot",false);
                    }
                    catch (Exception ex) { UserMsg.error(ex); }
                }  
                else
                {
                    UserMsg.warning("Time warp detected; restarting Rockhound...");
                }
                
                // Runs in every time warp case, after any reboot command.
                SMARTSModuleFactory.shutdownNow();
            }
        }
        
        public long getStartTime()
        {
            return _startTime;
        }

        public long getThreshold1()
        {
            return _threshold1;
        }

        public long getThreshold2()
        {
            return _threshold2;
        }
    }
    
    private static class TimeWarpException extends RuntimeException
    {
    	/**
    	 * Nominal time in msec that triggered the warp; the string constructor leaves it 0.
    	 */
    	long _time;
    	
        private final DataIntegrator owner;
                
        public TimeWarpException(DataIntegrator owner, long time)
        {
            this.owner = owner;
            this._time = 0;
        	this._time = time;
        }
        
        public TimeWarpException(DataIntegrator owner, String msg)
		{
        	super(msg);
            this.owner = owner;
            this._time = 0;
		}
        
        public long getTime()
        {
        	return _time;
        }
    }

}
