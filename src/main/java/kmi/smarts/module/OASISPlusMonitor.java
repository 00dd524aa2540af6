/*
 * Collects data packets from physical channels into a shared queue, maps them onto configured
 * virtual channels and publishes per-virtual-channel and per-floor results as runtime parameters.
 * onInit reads the settings file, builds the VirtualChannel list and starts one
 * VirtualChannelProcessor thread. If the file is missing, onInit creates it and fills it through
 * GUI prompts instead. onArrival only filters packets and appends them to dataVector. The
 * processor thread drains dataVector in nominal-start-time order, runs one VirtualChannelRunner
 * per virtual channel for each completed time step, then folds results into floor maxima and
 * paired-channel PID values. An "OASIS AlarmReset" broadcast clears the alarms and zeroes those
 * floor maxima.
 */
package kmi.smarts.module;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.VirtualChannel;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class OASISPlusMonitor extends SMARTSModule 
{
    /**
     * Starts true and becomes false only on the last line of onInit, which is reached after a
     * successful read or after interactive setup; every early return in onInit leaves it true.
     */
    boolean initFailed = true;
    int numVirtualChannels = 0;
    HashMap vChannelMap;
    Vector vChannels;
    /**
     * Keyed by digitizer id and created in onCreate; onArrival looks up the digitizer's channel
     * counts here.
     */
    Hashtable _digitizerDetails;
    /**
     * Shared between threads: onArrival appends packets and the VirtualChannelProcessor thread
     * reads and removes them.
     */
    Vector dataVector = new Vector();
    int highestAlarm = 0;
    /**
     * Countdown of completed processing steps during which PID values are forced to 0. It is
     * reloaded from TriggerHoldOff in onInit and decremented once per step until it reaches 0. For
     * example, a value of 90 keeps PID at 0 for the first 90 steps.
     */
    int triggerHoldOff = 90;
    /**
     * Seconds since the epoch, recorded only when the countdown equals exactly 90. A
     * TriggerHoldOff above 90 records it when the countdown passes 90; one below 90 leaves it at
     * 0.
     */
    long triggerTime = 0;
    long currentNominalTime = 0;
	/**
	 * Rebuilt on every completed step to hold that step's runner threads, so the processor can
	 * poll them until all have finished.
	 */
	Vector vChannelThreads = null;
	/**
	 * Remembers each uniq id already announced, so the "Available channel" message is logged once
	 * per id; the stored string itself is never read.
	 */
	HashMap availableChannels = new HashMap();
	/**
	 * Largest Floor number among the configured virtual channels. onInit publishes it and
	 * onBroadcast zeroes floors 1 through floorCount.
	 */
	int floorCount = 0;

    public OASISPlusMonitor() {
    }

    /**
     * Per-digitizer channel counts read from runtime parameters by onArrival.
     */
    private class DigitizerDetails {
        int firstDriftChannel;
        int nPhysicalChannels;
        int nDigitizerChannels;
    }

    /**
     * Prepares the digitizer table before any packet arrives and calls setReadyForShutdown during
     * creation.
     */
    protected void onCreate() throws SMARTSException {
        _digitizerDetails = new Hashtable<String, DigitizerDetails>();
        setReadyForShutdown();
    }

    /**
     * Decides whether a packet is queued for the processor thread and does no calculation itself.
     * The channel id is looked up from the "$sta$.ch$ch$.Id" template, filled in with the
     * digitizer id and channel number.
     */
    protected void onArrival(String src, SMARTSData data) {
        String currentDigitizer = data.getDigitizerId();
        String currentUnique = data.getUniqId();
        int currentChannel = data.getChNumber();
        String currentId = RuntimeParams.getParams().getValue(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.Id", 
                    "sta", currentDigitizer), 
                "ch", currentChannel + ""));

        DigitizerDetails details = (DigitizerDetails) _digitizerDetails.get(currentDigitizer);

        // Channel counts are read from runtime parameters when no DigitizerDetails is found for
        // this digitizer. NPhysicalChannels defaults to 0 and NDigitizerChannels to 1.
        if (details == null) {
            details = new DigitizerDetails();
            details.nPhysicalChannels =
                RuntimeParams.getParams().getInt(
                    ParamsList.tokenize("$sta$.NPhysicalChannels", "sta", currentDigitizer), 0);
            details.nDigitizerChannels =
                RuntimeParams.getParams().getInt(
                        currentDigitizer + "." + "NDigitizerChannels", 1);

            //Queue the data for processing, but only for physical channels

            if (currentChannel<=details.nPhysicalChannels) 
			{
				// Only channel numbers up to NPhysicalChannels are queued. With NPhysicalChannels
				// 3, channels 1 to 3 are queued and channel 4 is dropped; with the default of 0,
				// no positive channel number passes.
				dataVector.add(data);
				// The packet itself is queued every time; only the info message is limited to the
				// first packet from each uniq id.
				if (!availableChannels.containsKey(data.getUniqId())) {
					availableChannels.put(data.getUniqId(), "true");
					UserMsg.info("Available channel: "+data.getUniqId());
				}
			}

        }
    }			

    /**
     * Acts only when Argv0 is "OASIS" and Argv1 is "AlarmReset", compared case-insensitively, with
     * missing arguments read as "none". It clears each virtual channel's alarm and writes 0 to the
     * five floor parameters, so the processor's running maxima start again from 0.
     */
    protected void onBroadcast(Parameters p ) {
        if (
            p.getValue("Argv0", "none").equalsIgnoreCase("OASIS") &&
            p.getValue("Argv1", "none").equalsIgnoreCase("AlarmReset")) {
			// vChannels stays null when onInit took the create-settings path or stopped before
			// building the list, hence the null test in the loop condition.
			for (int i=0; vChannels!=null && i<vChannels.size(); i++) 
			{
				VirtualChannel vChannel = (VirtualChannel)vChannels.elementAt(i);
				vChannel.resetAlarm();
			}
			// Floors are numbered from 1, so index i addresses OASISPlusFloor(i+1). With
			// floorCount 2, the keys reset are those of OASISPlusFloor1 and OASISPlusFloor2.
			for (int i=0; i<floorCount; i++)
			{
                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(i+1).append("AlarmLevel").toString(), "0");
                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(i+1).append("Pfa").toString(), "0");
                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(i+1).append("Pfv").toString(), "0");
                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(i+1).append("Pfd").toString(), "0");
                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(i+1).append("Pid").toString(), "0");
			}
            highestAlarm = 0;
            }
    }

    /**
     * Takes one of two paths. An existing settings file is parsed into VirtualChannel objects and
     * the processor thread is started. A missing file is created and filled through GUI prompts,
     * and processing is not started. Per-channel thresholds fall back to file-wide defaults, and
     * absent defaults fall back to Integer.MAX_VALUE.
     */
    protected void onInit() {
        ConfigFile cf;

        String path = getConfig().getValue("SettingsFile", "OASISBeSafeSettings.cfg");
        File settingsFile = new File(path);
        if (settingsFile.exists()) {
            cf = new ConfigFile(getConfig().getValue("SettingsFile", "OASISBeSafeSettings.cfg"));
            try {
                UserMsg.info("Reading in OASIS Config parameters...");
                cf.read();
                // An absent default threshold key yields Integer.MAX_VALUE, widened to a double.
                double defaultPfaThresh1 = cf.getDouble("DefaultPFAThresh1", Integer.MAX_VALUE);
                double defaultPfaThresh2 = cf.getDouble("DefaultPFAThresh2", Integer.MAX_VALUE);
                double defaultPfaThresh3 = cf.getDouble("DefaultPFAThresh3", Integer.MAX_VALUE);
                double defaultPfaThresh4 = cf.getDouble("DefaultPFAThresh4", Integer.MAX_VALUE);
                double defaultPfvThresh1 = cf.getDouble("DefaultPFVThresh1", Integer.MAX_VALUE);
                double defaultPfvThresh2 = cf.getDouble("DefaultPFVThresh2", Integer.MAX_VALUE);
                double defaultPfvThresh3 = cf.getDouble("DefaultPFVThresh3", Integer.MAX_VALUE);
                double defaultPidThresh1 = cf.getDouble("DefaultPIDThresh1", Integer.MAX_VALUE);
                double defaultPidThresh2 = cf.getDouble("DefaultPIDThresh2", Integer.MAX_VALUE);
                double defaultPidThresh3 = cf.getDouble("DefaultPIDThresh3", Integer.MAX_VALUE);
                // Overrides the field's initial 90; see triggerTime for how values other than 90
                // behave.
                triggerHoldOff = Misc.atoi(cf.getValue("TriggerHoldOff", "90"));
                int simTime = Misc.atoi(cf.getValue("SimulationTime", "300"));
                RuntimeParams.setParam("OASISPlusSimulationTime",simTime+"");
                // A missing or zero NumberVirtualChannels leads to the else branch below, which
                // returns with initFailed still true and no processor thread.
                int tmpVChNum  = cf.getInt("NumberVirtualChannels", 0);
                if (tmpVChNum > 0) {
                    vChannels = new Vector();
                    RuntimeParams.setParam("OASISVirtualChannelNum", tmpVChNum+"");
                    // Virtual channels are numbered from 1 in the settings keys and in setVChNum
                    // but stored at index i-1 in vChannels. The PID step relies on this when it
                    // turns PairedVCh n into elementAt(n-1).
                    for (int i=1; i<=tmpVChNum; i++) {
                        int tmpType = Misc.atoi(cf.getValue(new StringBuffer().append("VChannel").append(i).append("Type").toString(), "0")); 
                        VirtualChannel vChannel = new VirtualChannel(tmpType);
                        vChannel.setVChNum(i);
                        String pChanString = cf.getValue(new StringBuffer().append("VChannel").append(i).append("ParentChannels").toString(), "-");
                        // ParentChannels is a comma-separated list of channel ids. dataArray gets
                        // one slot per id, in the same order as addParentChannel, so slot j later
                        // holds the latest packet from parent j; for example, "A,B,C" gives three
                        // slots.
                        if (!pChanString.equals("-")) {
                            StringTokenizer tokens = new StringTokenizer(pChanString, ",");
                            if (tokens.countTokens()>1) {
                                vChannel.dataArray = new SMARTSData[tokens.countTokens()];
                                while (tokens.hasMoreTokens()) {
                                    vChannel.addParentChannel(tokens.nextToken());
                                }
                            } 
                            else {
                                // With a single token, the whole string becomes the only parent
                                // and dataArray has one slot.
                                vChannel.dataArray = new SMARTSData[tokens.countTokens()];
                                vChannel.addParentChannel(pChanString);
                            }
                        }
                        else if (tmpType != 0) {
                            UserMsg.error(new StringBuffer().append("ERROR: Virtual Channel ").append(i).append(" in OASIS settings is not listed as unused and does not have parent channels assigned.  Problems may arise.  Please review.").toString());
                        }

						//Set any PFA1 thresholds 
						String PFA1 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFA1Thresh").toString(), "-");
						// A per-channel threshold key with any value other than "-" overrides the
						// matching default. Absent keys also read as "-", so they fall back too.
						if (!PFA1.equals("-")) vChannel.setPfa1Thresh(Misc.atod(PFA1));
						else vChannel.setPfa1Thresh(defaultPfaThresh1);

						//Set any PFA2 thresholds 
						String PFA2 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFA2Thresh").toString(), "-");
						if (!PFA2.equals("-")) vChannel.setPfa2Thresh(Misc.atod(PFA2));
						else vChannel.setPfa2Thresh(defaultPfaThresh2);

						//Set any PFA3 thresholds 
						String PFA3 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFA3Thresh").toString(), "-");
						if (!PFA3.equals("-")) vChannel.setPfa3Thresh(Misc.atod(PFA3));
						else vChannel.setPfa3Thresh(defaultPfaThresh3);

						//Set any PFA4 thresholds 
						String PFA4 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFA4Thresh").toString(), "-");
						if (!PFA4.equals("-")) vChannel.setPfa4Thresh(Misc.atod(PFA4));
						else vChannel.setPfa4Thresh(defaultPfaThresh4);

						//Set any PFV1 thresholds 
						String PFV1 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFV1Thresh").toString(), "-");
						if (!PFV1.equals("-")) vChannel.setPfv1Thresh(Misc.atod(PFV1));
						else vChannel.setPfv1Thresh(defaultPfvThresh1);

						//Set any PFV2 thresholds 
						String PFV2 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFV2Thresh").toString(), "-");
						if (!PFV2.equals("-")) vChannel.setPfv2Thresh(Misc.atod(PFV2));
						else vChannel.setPfv2Thresh(defaultPfvThresh2);

						//Set any PFV3 thresholds 
						String PFV3 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PFV3Thresh").toString(), "-");
						if (!PFV3.equals("-")) vChannel.setPfv3Thresh(Misc.atod(PFV3));
						else vChannel.setPfv3Thresh(defaultPfvThresh3);


                        //Set any channel specific pid thresholds (non-default)
                        String pidThresh1 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PID1Thresh").toString(), "-");
                        // The PID thresholds follow the same rule: "-" or absent means the
                        // file-wide default.
                        if (!pidThresh1.equals("-")) vChannel.setPid1Thresh(Misc.atod(pidThresh1));
                        else vChannel.setPid1Thresh(defaultPidThresh1);
                        String pidThresh2 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PID2Thresh").toString(), "-");
                        if (!pidThresh2.equals("-")) vChannel.setPid2Thresh(Misc.atod(pidThresh2));
                        else vChannel.setPid2Thresh(defaultPidThresh2);
                        String pidThresh3 = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PID3Thresh").toString(), "-");
                        if (!pidThresh3.equals("-")) vChannel.setPid3Thresh(Misc.atod(pidThresh3));
                        else vChannel.setPid3Thresh(defaultPidThresh3);
                        String coordString = cf.getValue(new StringBuffer().append("VChannel").append(i).append("Coord").toString(), "0,0,0");
                        // Coord is expected as three comma-separated values. Only the third is
                        // used, as the vertical offset that the PID calculation divides by:
                        // "10,20,3.5" gives 3.5, while "1,2" logs an error and gives 0.0.
                        vChannel.setCoord(coordString);
                        // Floor defaults to 1, and floorCount keeps the largest value seen; floors
                        // 1, 3 and 2 give a floorCount of 3.
                        int virtualFloor = Misc.atoi(cf.getValue(new StringBuffer().append("VChannel").append(i).append("Floor").toString(), "1"));
                        if (virtualFloor>floorCount) floorCount = virtualFloor;
                        vChannel.setFloor(virtualFloor);
                        RuntimeParams.setParam(new StringBuffer().append("OASISVirtualChannel").append(i).append("Coord").toString(), coordString); 
                        StringTokenizer coordTokens = new StringTokenizer(coordString, ",");
                        if (coordTokens.countTokens()!=3) {
                            UserMsg.error(new StringBuffer().append("Coordinates for virtual channel ").append(i).append(" not formatted correctly: ").append(coordString).append(" .  Please fix.").toString());
                            vChannel.setVerticalOffset(0.0);
                        } 
                        else {
                            coordTokens.nextToken();
                            coordTokens.nextToken();
                            vChannel.setVerticalOffset(Misc.atod(coordTokens.nextToken())); //set vertical offset with third token
                        }

                        // PairedVCh is another virtual channel's 1-based number, or "-" for none.
                        // It is not checked here but on every processing step.
                        String pairedVCh = cf.getValue(new StringBuffer().append("VChannel").append(i).append("PairedVCh").toString(), "-");
                        vChannel.setPairedVch(pairedVCh);

                        vChannels.add(vChannel);
                    }

                    // Published only after the loop, so it carries the largest floor over all
                    // channels.
                    RuntimeParams.setParam("OASISPlusFloors",floorCount+"");
                    UserMsg.info("Completed reading in OASIS BeSafe Virtual Channel parameters.");
                    UserMsg.info("Virtual channels added: "+vChannels.size());
                }
                else {
                    UserMsg.info("0 virtual channels specified in OASIS Be Safe Monitor.  Quitting.");
                    initFailed = true;
                    return;
                }
            } catch (Exception e) {
                UserMsg.error("Failed to open OASIS Be Safe config file.");
                initFailed = true;
                return;
            }
            // Started only after vChannels is complete, because the processor reads vChannels
            // without null checks.
            new VirtualChannelProcessor(this).start();
        }
        else {
            try {
                settingsFile.createNewFile();
            } catch (Exception e) {
                UserMsg.error(new StringBuffer().append("Failed to create OASIS BeSafe Settings File: ").append(settingsFile.getName()).append(" Error: ").append(e).toString());
                initFailed = true;
                return;
            }
            while (!setupConfig(settingsFile));
            UserMsg.info(new StringBuffer().append("OASIS BeSafe Settings file ready for editing.  Can be found here: ").append(settingsFile.getPath()).toString());
        }

        // On the setup path this is reached with no virtual channels built and no processor
        // running.
        initFailed = false;
    }

    public String getCategory() { return "Monitor"; }

    /**
     * Asks through GUI dialogs for the virtual-channel count and ten default thresholds, then sets
     * those values plus per-channel placeholder entries on a ConfigFile for the configured
     * settings path. Returns false if any prompt is cancelled or the file operations throw, and
     * true otherwise. No per-channel PFA or PFV keys are set; onInit reads them as "-" and uses
     * the defaults.
     */
    public boolean setupConfig(File sFile) 
    {
        String tmpName = GUI.getString("Enter the number of virtual channels  (2-99):", "BeSafe Setup");
        if (tmpName==null) return false;
        int tmpVChNum = Misc.atoi(tmpName);
        // The check accepts counts from 2 to 1000 inclusive; any other value prompts again.
        while (tmpVChNum<2 || tmpVChNum>1000) {
            tmpName = GUI.getString("Enter the number of virtual channels (2-999):", "BeSafe Setup");
            if (tmpName==null) return false;
            tmpVChNum = Misc.atoi(tmpName);
        }
        tmpName = GUI.getString("Enter default pfa Threshold 1:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfaThresh1 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfa Threshold 2:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfaThresh2 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfa Threshold 3:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfaThresh3 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfa Threshold 4:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfaThresh4 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfv Threshold 1:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfvThresh1 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfv Threshold 2:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfvThresh2 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pfv Threshold 3:", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPfvThresh3 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pid Threshold 1", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPidThresh1 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pid Threshold 2", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPidThresh2 = Misc.atod(tmpName);
        tmpName = GUI.getString("Enter default pid Threshold 3", "BeSafe Setup");
        if (tmpName==null) return false;
        double defaultPidThresh3 = Misc.atod(tmpName);
        //create a config file from the entered data
        try {
            ConfigFile cf = new ConfigFile(getConfig().getValue("SettingsFile", "OASISBeSafeSettings.cfg"));
            cf.read();
            cf.setValue("NumberVirtualChannels",  tmpVChNum+"");
            cf.setValue("DefaultPFAThresh1",  defaultPfaThresh1+"");
            cf.setValue("DefaultPFAThresh2",  defaultPfaThresh2+"");
            cf.setValue("DefaultPFAThresh3",  defaultPfaThresh3+"");
            cf.setValue("DefaultPFAThresh4",  defaultPfaThresh4+"");
            cf.setValue("DefaultPFVThresh1",  defaultPfvThresh1+"");
            cf.setValue("DefaultPFVThresh2",  defaultPfvThresh2+"");
            cf.setValue("DefaultPFVThresh3",  defaultPfvThresh3+"");
            cf.setValue("DefaultPIDThresh1",  defaultPidThresh1+"");
            cf.setValue("DefaultPIDThresh2",  defaultPidThresh2+"");
            cf.setValue("DefaultPIDThresh3",  defaultPidThresh3+"");
            // Each channel starts with Type 0, "-" for parents, PID thresholds and pair,
            // coordinate "0,0,0" and floor 1. onInit then reads it as unused, with default
            // thresholds and a vertical offset of 0.
            for (int i=1; i<=tmpVChNum; i++) {
                cf.setValue("VChannel"+i+"Type", "0");
                cf.setValue("VChannel"+i+"ParentChannels",  "-");
                cf.setValue("VChannel"+i+"PID1Thresh",  "-");
                cf.setValue("VChannel"+i+"PID2Thresh",  "-");
                cf.setValue("VChannel"+i+"PID3Thresh",  "-");
                cf.setValue("VChannel"+i+"Coord",  "0,0,0");
                cf.setValue("VChannel"+i+"VerticalOffset",  "0.0");
                cf.setValue("VChannel"+i+"PairedVCh",  "-");
                cf.setValue("VChannel"+i+"Constants", "1.0, 1.0, 1.0");
                cf.setValue("VChannel"+i+"Floor", "1");
            }

        } catch (Exception e) {
            UserMsg.error(new StringBuffer().append("Failed to read/write config file for BeSafe Monitor.  Error: ").append(e).toString());
            initFailed = true;
            return false;
        }
        return true;
    }

    /**
     * Runs doCalculations for a single virtual channel on its own thread. The processor starts one
     * runner per channel per step and polls isRunning to know when all have finished.
     */
    public static class VirtualChannelRunner extends Thread 
    {
        /**
         * volatile so the polling processor thread sees the false written at the end of run.
         */
        volatile boolean isRunning;
        int vIndex;
        private final OASISPlusMonitor monitor;

        /**
         * Declared void, so this is an ordinary method rather than a constructor; it only sets
         * vIndex.
         */
        public void VirtualChannelRunner(int index) {
            vIndex = index;
        }

        /**
         * isRunning is set to true before start() is called, so a runner whose thread has not yet
         * been scheduled does not look finished to the polling loop.
         */
        public VirtualChannelRunner(OASISPlusMonitor monitor, int index) {
            this.monitor = monitor;
            isRunning = true;
            vIndex = index;
        }

        @Override
        public void run() 
        {
            isRunning = true; 
            ((VirtualChannel) monitor.vChannels.elementAt(vIndex)).doCalculations();
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }
    }
    /**
     * Single background thread started by onInit. It keeps an expected nominal start time and
     * treats each queued packet by comparison with it: older packets are dropped, newer ones are
     * skipped for now, and matching ones are stored into virtual-channel slots until every used
     * channel is ready.
     */
    private static class VirtualChannelProcessor extends Thread 
    {
        private final OASISPlusMonitor monitor;

        public VirtualChannelProcessor(OASISPlusMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() 
        {
            HashMap chTable = new HashMap();
            // -1 means not yet aligned; the first packet examined sets it.
            long expectedTime = -1;
            int counter = 0;
            int counter2 = 0;
            long lastCheckTime = System.currentTimeMillis();
            while (true) {
                Misc.sleep(200);
                counter = 0;
                // counter indexes the packet under test. Each removal resets it to 0, so the scan
                // restarts from the front of the queue.
                while (monitor.dataVector.size()>0) {
                    SMARTSData tmpData = (SMARTSData)monitor.dataVector.elementAt(counter);
                    if (System.currentTimeMillis()>(lastCheckTime+1000*30)) {
                        lastCheckTime=System.currentTimeMillis();
                    }
                    //*******************THIS SECTION REALIGNS TO TIME
                    if (expectedTime<0) {
                        expectedTime = tmpData.getNominalStartTime();
                    } 
                    else if (tmpData.getNominalStartTime()<expectedTime) {
                        // A packet older than the current step can no longer contribute, so it is
                        // dropped.
                        monitor.dataVector.removeElementAt(counter);
                        counter = 0;
                        continue;
                    }
                    else if (tmpData.getNominalStartTime()>expectedTime) {
                        // A packet more than 180000 ahead of the expected time triggers a purge.
                        // All virtual-channel slots are cleared and expectedTime jumps by 190000
                        // without removing anything. For example, 1,000,000 against a packet at
                        // 1,200,000 gives 1,190,000; the next pass drops older packets while the
                        // 1,200,000 one waits.
                        if (tmpData.getNominalStartTime()>(expectedTime+(1000*60*3) ) ) {
                            UserMsg.info("Data backed up.  Purging and realigning...");
                            for (int i=0; i<monitor.vChannels.size(); i++) {
                                ((VirtualChannel) monitor.vChannels.elementAt(i)).clearDataArray();
                            }
                            counter = 0;
                            expectedTime += ((1000*60*3) + 10000);
                            continue;
                        }
                        else {
                            // A newer packet inside the window is passed over for the next one.
                            // counter wraps to 0 after the last element, so the scan cycles until
                            // a packet for expectedTime is found.
                            counter++;
                            if (counter+1>monitor.dataVector.size()) {
                                counter = 0;
                            }
                            continue;
                        }
                    }
					//**************ALIGNED WITH EXPECTED TIME
                    String currentDigitizer = tmpData.getDigitizerId();
                    String currentUnique = tmpData.getUniqId();
                    int currentChannel = tmpData.getChNumber();
                    String currentId = RuntimeParams.getParams().getValue(
                        ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.Id", 
                                "sta", currentDigitizer), 
                            "ch", currentChannel + ""));
                    // chTable records each channel id as "false" until the unassigned-channel
                    // message has been logged for it, then as "true".
                    if (!chTable.containsKey(currentId)) chTable.put(currentId, "false");

                    // virtualUsed records whether any virtual channel took this packet.
                    // readyForCalculations drops to 0 if any used virtual channel still reports
                    // not ready after storing it.
                    int virtualUsed = 0;
                    int readyForCalculations = 1;
                    for (int i=0; i<monitor.vChannels.size(); i++) {
                        VirtualChannel vChannel = (VirtualChannel)monitor.vChannels.elementAt(i);
                        if (vChannel.isUnused()) continue;
                        // The packet is copied into every slot whose parent id matches, so one
                        // physical channel can feed several virtual channels.
                        if (vChannel.getDataArray().length>1) {
                            for (int j=0; j<vChannel.getDataArray().length; j++) {
                                if (vChannel.getParentChannels().elementAt(j).equals(currentId)) {
                                    vChannel.getDataArray()[j] = tmpData;
                                    virtualUsed = 1;
                                }
                            }
                            if (!vChannel.readyForProcessing()) readyForCalculations=0;
                        } 
                        else {
                            if (vChannel.getParentChannels().elementAt(0).equals(currentId)) {
                                vChannel.getDataArray()[0] = tmpData;
                                virtualUsed = 1;
                            }
                            if (!vChannel.readyForProcessing()) {
                                readyForCalculations = 0;
                            }
                        }
                    }
                    if (virtualUsed==0) {
                        if (chTable.get(currentId).equals("false")) {
                            UserMsg.info(new StringBuffer().append("INFO: Channel ").append(currentId).append(" not assigned to any virtual channel.").toString());
                            chTable.put(currentId, "true");
                        }
                    }
                    // The step completes only when every used virtual channel is ready. Then the
                    // packet is removed, expectedTime advances by 1000, and the calculations below
                    // run.
                    if (readyForCalculations==1) 
					{
                        monitor.dataVector.removeElementAt(counter);
                        expectedTime+=1000;
                        counter = 0;
                        //******************TRIGGER HOLDOFF COUNTER HANDLING
                        if (monitor.triggerHoldOff>=1) {
                            if (monitor.triggerHoldOff==90) monitor.triggerTime = System.currentTimeMillis()/1000;
                            monitor.triggerHoldOff--;
                            if (monitor.triggerHoldOff==0) {}
                        }
						//***************START VIRTUAL CHANNEL CALCULATIONS THREAD
                        monitor.vChannelThreads = new Vector();
                        for (int i=0; i<monitor.vChannels.size(); i++) {
                            VirtualChannelRunner vChannelRunner = new VirtualChannelRunner(monitor,i);
                            vChannelRunner.start();
                            monitor.vChannelThreads.add(vChannelRunner);
                        }
                        boolean threadsFinished = false;
                        while (!threadsFinished) {
                            Misc.sleep(50);
                            threadsFinished = true;
                            for (int i=0; i<monitor.vChannelThreads.size(); i++) {
                                if (((VirtualChannelRunner)monitor.vChannelThreads.elementAt(i)).isRunning()) threadsFinished=false;
                            }
                        }
						//***************SET STATIC RUNTIME PARAMETERS FROM CALCULATIONS
                        for (int i=0; i<monitor.vChannels.size(); i++) {
                            VirtualChannel vChannel = (VirtualChannel)monitor.vChannels.elementAt(i);
                            if (vChannel.curPfa>Misc.atod(RuntimeParams.getParams().getValue(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfa").toString(), "0.0"))) {
                                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfa").toString(), vChannel.curPfa+"");
                            }
                            if (vChannel.curPfv>Misc.atod(RuntimeParams.getParams().getValue(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfv").toString(), "0.0"))) {
                                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfv").toString(), vChannel.curPfv+"");
                            }
                            if (vChannel.curPfd>Misc.atod(RuntimeParams.getParams().getValue(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfd").toString(), "0.0"))) {
                                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pfd").toString(), vChannel.curPfd+"");
                            }
                            if (vChannel.getAlarmLevel()>Misc.atoi(RuntimeParams.getParams().getValue(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("AlarmLevel").toString(), "0"))) {
                                RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("AlarmLevel").toString(), vChannel.getAlarmLevel()+"");
                            }
                        }
						//******************PID CALCULATIONS
                        for (int i=0; i<monitor.vChannels.size(); i++) {
                            VirtualChannel vChannel = (VirtualChannel)monitor.vChannels.elementAt(i);
                            String pairedVch = vChannel.getPairedVch();
                            // Unpaired channels publish a PID of 0 on every step. Pair numbers
                            // above the channel count or below 1 only log a message each step and
                            // publish nothing.
                            if (pairedVch.equals("-")) {
                                RuntimeParams.setParam(new StringBuffer().append("OASISVCh").append(i+1).append("Pid").toString(), "0");
                            }
                            else if (Misc.atoi(pairedVch)>monitor.vChannels.size()) {
                                UserMsg.info(new StringBuffer().append("Paired channel for Virtual Channel ").append((i+1)).append(" not valid.  Please check config.").toString());
                            }
                            else if (Misc.atoi(pairedVch)<1) {
                                UserMsg.info(new StringBuffer().append("Paired channel for Virtual Channel ").append((i+1)).append(" not valid.  Please check config.").toString());
                            }
                            else {
                                // PairedVCh is 1-based, hence the -1 to reach the list index.
                                VirtualChannel pairedVChannel = (VirtualChannel)monitor.vChannels.elementAt(Misc.atoi(pairedVch)-1);
                                int[] pfdArray = vChannel.getPfdArray();
                                int[] pfdPairedArray = pairedVChannel.getPfdArray();
                                for (int j=0; j<pfdArray.length; j++) {
                                    // For each index j, the absolute pfd difference is divided by
                                    // the absolute vertical-offset difference and scaled by
                                    // getScaleFactor. The int difference is divided by a double,
                                    // so nothing is truncated: pfd 12 and 4 with offsets 3.0 and
                                    // 1.0 and scale 1 give 4.0.
                                    double pidMk = (Math.abs((pfdArray[j]-pfdPairedArray[j])/(vChannel.getVerticalOffset()-pairedVChannel.getVerticalOffset())));
                                    pidMk = pidMk*vChannel.getScaleFactor();
                                    // After the holdoff, curPid is only ever raised here, keeping
                                    // the maximum over j and over steps; during the holdoff it is
                                    // set to 0 on every pass.
                                    if ((monitor.triggerHoldOff)<1) {
                                        if (pidMk>vChannel.getCurPid()) vChannel.setCurPid(pidMk);
                                    }
                                    else {
                                        vChannel.setCurPid(0.0);
                                    }
                                }
                                // Keyed by getVChNum, which onInit set to the 1-based number, so
                                // it matches the i+1 key used for unpaired channels. The floor Pid
                                // then follows the same running-maximum rule as the other floor
                                // values.
                                RuntimeParams.setParam(new StringBuffer().append("OASISVCh").append(vChannel.getVChNum()).append("Pid").toString(), vChannel.getCurPid()+"");
                                double oldPid = Misc.atod(RuntimeParams.getParams().getValue(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pid").toString(), "0.0"));
                                if (vChannel.getCurPid()>oldPid) {
                                    RuntimeParams.setParam(new StringBuffer().append("OASISPlusFloor").append(vChannel.getFloor()).append("Pid").toString(), vChannel.getCurPid()+"");
                                }
                            }
                        }
                    }
                    else {
                        // A packet at expectedTime that leaves some virtual channel unready is
                        // still removed. Its data stays in the slots while expectedTime waits for
                        // the remaining parents of this time step.
                        monitor.dataVector.removeElementAt(counter);
                        counter=0;
                    }
                }
            }
        }
    }
}
