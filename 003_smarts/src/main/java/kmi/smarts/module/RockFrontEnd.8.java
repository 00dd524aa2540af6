package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import kmi.rock.RockDPktType_Data;
import kmi.rock.RockDSPPacket;
import kmi.rock.RockDSPPacketException;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Takes RockDSPPackets from the incoming queue, converts them to SMARTSData, publishes them, and
 * keeps the OS clock within a tolerance of the sample timestamps.
 */
public class RockFrontEnd extends FrontEndBase {

    private boolean _alarmState = false;

    private boolean _eventState = false;

    private boolean _triggerState = false;

    private int _nBFBoards = 0;

    private int _nVChannels = 0;

    private RockIOManifold _ioManifold = null;

    private WatchdogZone _zone = null;

    private PSIOWorker  _psWorker = new PSIOWorker(this,"/proc/kmissp");

    private int _srtDataRate = 0;

    private boolean _declareSNSCALTime = false;

    private int _timeSource = 2;

    private String[]    _vtdBaseCmd = null;

    private int _highSPSChannel = 1;

    private int _alarmDuration = 0;

    /**
     * Latency tolerance in ms before a resync is considered.
     */
    private long _needsResync = 30*1000l;

    /**
     * Deadline in ms for the pending resync. A value of 0 means no resync is pending.
     */
    private long _latencyResyncTimer = 0;

    private Vector _latencyVector = new Vector();

    private boolean _xscaleBasedCalibration = false;

    private int _noisetestState = 0;

    private int _snsrangeState = 0;

    private int _calcheckState = 0;

    private int _daccheckState = 0;

    private int _lbState = 0;

    /**
     *  Current difference between the Host time (UTC)
     *  and the SOH Timer values.
     */
    private int _sohTimeDelta = 20000;

    /**
     *  UTC offset in Milliseconds.
     *  How far is SOH Timer ahead of UTC?
     */
    private long _utcOffsetMS = 0l;

    protected void translateAndPublishLoop() throws Exception {

        // Clear Queue
        int totalCleared = 0;

        RockDSPPacket pkt = null;
        // The first packet is only read here, not popped, and it stays queued for the clearing
        // step below.
        while (!isQuit() && !isShutdownPending()) {
            if (incomingQueueSize() > 0) {
                pkt = (RockDSPPacket) incomingQueueGet();
                break;
            } else {
                Misc.sleep(1000);
            }
        }

        int firstTime = 0;
        if (pkt != null) {
            firstTime = new RockDPktType_Data(pkt).getTimeSec();
        }

        // A first timestamp below this threshold, including 0 when no packet arrived before
        // quitting, is treated as coming from a clock that GPS has not yet set, so startup data is
        // discarded only after the jump.
        if (firstTime < 946598400) {
            
            // This is an old time stamp. Wait up to 2 minutes for GPS sync
            // to occur then clear out the initial data.
            long countTime = 120*1000l + System.currentTimeMillis();
            
            Vector inQueue = getIncomingQueue();
            
            while (!isQuit() && !isShutdownPending() && System.currentTimeMillis() < countTime) {
                if (incomingQueueSize() > 0) {
                    RockDSPPacket tmpPkt = (RockDSPPacket) inQueue.lastElement();
                    if (tmpPkt == null) {
                        continue;
                    }
                    
                    RockDPktType_Data dPkt = new RockDPktType_Data(tmpPkt);

                    int lastTime = dPkt.getTimeSec();
                    // A jump of more than an hour between the first and newest packet counts as
                    // the GPS clock adjustment. Without one, this loop gives up after two minutes
                    // and keeps all queued data.
                    if (lastTime - firstTime > 3600) {
                        UserMsg.debug(getName()+": Time adjusted by GPS; discarding old data.");

                        // Our Clock been adjusted by GPS!
                        // Pause briefly and clear any data in queue that has a
                        // timestamp up to the last time plus a buffer.

                        Misc.sleep(10000);

                        //  Give us a 5 second buffer
                        lastTime += 5;

                        // The walk runs from the end so that removeElementAt never shifts an index
                        // that has not been visited yet.
                        for (int i = inQueue.size() - 1; i >= 0; i--) {
                            RockDSPPacket tPkt = (RockDSPPacket) inQueue.elementAt(i);
                            if (tPkt == null) {
                                continue;
                            }
                            dPkt = new RockDPktType_Data(tPkt);
                            if (dPkt.getTimeSec() <= lastTime) {
                                inQueue.removeElementAt(i);
                                totalCleared++;
                             }
                        }

                        break;
                    }
                }
                Misc.sleep(1000);
            }
        } else {
            // just clear any command responses from queue
            Vector inQueue = getIncomingQueue();
            
            // The pause lets packets with startup timestamps arrive before those up to first time
            // + 2 s are dropped.
            Misc.sleep(5000);
            // Give us a 2 second buffer
            int lastTime = firstTime + 2;
            for (int i = inQueue.size() - 1; i >= 0; i--) {
                RockDSPPacket tPkt = (RockDSPPacket) inQueue.elementAt(i);
                if (tPkt == null) {
                    continue;
                }
                RockDPktType_Data dPkt = new RockDPktType_Data(tPkt);
                if (dPkt.getTimeSec() <= lastTime) {
                    inQueue.removeElementAt(i);
                    totalCleared++;
                }
            }
        }

        SMARTSData tmp;

        int latencyPrintCnt = 0;

        boolean debugEnabled = isDebugMask(4);

        long latency = 0;

        while (!isQuit() && !isShutdownPending()) {

            waitForIncommingQueueData(2000);

            while (incomingQueueSize() > 0) {

                pkt = (RockDSPPacket) incomingQueuePop();

                if (pkt == null) {
                    continue;
                }
                tmp = convertToSMARTSData(pkt);
                if (tmp == null) {
                    continue;
                }
                publishOutput(tmp);

                // This is one-shot. The first published sample after the flag is set records its
                // start time and the calibration type, then the flag clears.
                if (_declareSNSCALTime) {
                    // Declare new time of First sample for node.
                    RuntimeParams.getParams().setValue("SNSCALTime",
                             ""+tmp.getNominalStartTime());
                    if (_srtDataRate > 0) {
                        RuntimeParams.getParams().setValue("SNSCALType","1");
                    } else {
                        RuntimeParams.getParams().setValue("SNSCALType","0");
                    }
                    _declareSNSCALTime = false;
                }

                if (!_ioManifold.isBFError()) {
                    _zone.hit();
                }

                if (_xscaleBasedCalibration) {
                    processLocalCalibration(tmp);
                }

                if (_noisetestState != 0) {
                    processNoiseTestData(tmp);
                }
                if (_snsrangeState != 0) {
                    processSensorRangeData(tmp);
                }
                if (_calcheckState != 0) {
                    processCalCheckData(tmp);
                }
                if (_daccheckState != 0) {
                    processDacCheckData(tmp);
                }
                if (_lbState != 0) {
                    processLoopBackData(tmp);
                }

                // Power-supply channels are published once per group, when the last virtual
                // channel's packet arrives.
                if (tmp.getChNumber() == this._nVChannels) {
                    publishPSChannels(tmp.getStartTime());
                }

                // Determine deviation from UTC and re-sync with system time
                // if out by more than a specified tolerance.

                if (_timeSource != 5) {

                    // Latency is positive when the sample's nominal start, shifted by the
                    // SOH-to-UTC offset, lies behind the host clock. For example, a host 40 s
                    // ahead gives about 40000 ms, and the clock is shifted by -40 s.
                    latency = System.currentTimeMillis()
                                 - tmp.getNominalStartTime() + _utcOffsetMS;

                    long stime = Math.abs(latency);

                    // Data from highest SPS channel must arrive before we try
                    // to process latency stuff.  Otherwise some SPS channels might
                    // not have been Dequeued.
                    if ((_latencyResyncTimer != 0 ||
                            (_latencyResyncTimer == 0 &&
                             tmp.getNominalStartTime() % (3*60*1000l) == 0))
                         && tmp.getChNumber() == _highSPSChannel)
                    {
    
                        boolean resyncNow = false;

                        // If our reported latency exceeds the resync tolerance and
                        // the queue is not backed up then reset clocks.
                        if (stime > _needsResync &&
                            incomingQueueSize() <= (_nVChannels*2))
                        {
                            // Time needs to be adjusted.
                            if (_latencyResyncTimer == 0) {
                                // Start sync timer
                                // Adjustment must persist for 30 seconds.
                                _latencyResyncTimer = System.currentTimeMillis()+30*1000l;
                                // The sample that starts the timer is not stored. A resync is only
                                // set from the else branch, after an add, so the vector is never
                                // empty when averaged.
                                _latencyVector = new Vector();
                            } else {
                                // We're already waiting for resync.
                                _latencyVector.add(new Long(latency));

                                if (System.currentTimeMillis() > _latencyResyncTimer) {
                                    resyncNow = true;
                                }
                            }
                        } else {
                            _latencyResyncTimer = 0;
                        }

                        if (resyncNow) {

                            // At 1200 s or more, the clock is not shifted; only a log entry is
                            // written. The resync timer is reset either way.
                            if (stime < 1200l*1000l) {
                                // If latency is less than 20 minutes,
                                // adjust the OS clock.  Otherwise reboot is needed.

                                // Determine average offset.
                                // Note: deltaTime is the negated average latency.
                                double deltaTime = 0.0;
                                for (int i=0; i<_latencyVector.size(); i++) {
                                    deltaTime = deltaTime +
                                             (Long) _latencyVector.get(i);
                                }
                                deltaTime = -(deltaTime / _latencyVector.size());

                                // Round to whole seconds and shift the OS clock.
                                long deltaset = 0l;
                                if (deltaTime <= 0) {
                                    // This rounds half away from zero because the long cast
                                    // truncates toward zero. For example, -2600 ms gives -3100 /
                                    // 1000 = -3, and 1400 ms gives 1900 / 1000 = +1.
                                    deltaset = (long)(deltaTime - 500.0) / 1000l;
                                    SystemCall.run("stime " + deltaset,true);
                                } else {
                                    deltaset = (long)(deltaTime + 500.0) / 1000l;
                                    SystemCall.run("stime +" + deltaset,true);
                                }
                                UserMsg.log("RockFrontEnd: OS Time adjusted by " +
                                             deltaset + " seconds.");
                            } else {
                                // System needs to be rebooted soon.
                                UserMsg.log("RockFrontEnd: Large OS Time adjustment requires reboot.");
                            }

                            //  Reset resync timer
                            _latencyResyncTimer = 0;
                        }
                    }

                    if (debugEnabled) {
                        latencyPrintCnt++;

                        // When debugging, latency is printed once per 51 packets.
                        if (latencyPrintCnt > 50) {
                            latencyPrintCnt = 0;
                            UserMsg.debug(getName() + " Latency: " + latency);
                        }
                    }
                }
            }
        }
    }

    /**
     *  Sends a VTD command to all BF boards
     *  to assure they are all started at the "same" time.
     **/
    private synchronized boolean sendVTDCommandsAndWait(String newCmd, String suffix) {

        boolean ret = true;

        String useCommand = newCmd;

        // With no explicit command, a single broadcast is used only if every board's base command
        // matches. One board always matches.
        if (useCommand == null) {
            boolean useSourceBased = true;
            for (int i=1; i < _nBFBoards; i++) {
                if (!_vtdBaseCmd[0].equals(_vtdBaseCmd[i])) {
                    useSourceBased = false;
                    break;
                }
            }
            if (useSourceBased) {
                useCommand = _vtdBaseCmd[0];
            }
        }

        if (useCommand == null) {
            // Boards are tried one by one, and a timeout on one does not stop the rest. The result
            // is false if any board failed.
            for (int i=0; i < _nBFBoards; i++) {
                if (!sendVTDCmdWaitForAck(_vtdBaseCmd[i]+ suffix, i,
                    30000, 10)) {
                    UserMsg.error(getName() + "BF" + i +
                         ": Timeout sending VTD,x,x,x,x,1 command");
                    ret = false;
                }
            }
        } else {
            int maxRetrys = 10;
            // A broadcast (-1) gets up to 10 tries of one attempt each, 500 ms apart.
            for (int i=0; i < maxRetrys; i++) {

                if (sendDSPCmdWaitForAck(useCommand + suffix, -1,
                         30000, 1)) {
                    ret = true;
                    break;
                } else {
                    ret = false;
                    displayToConsole(getName() + ": Resending " +
                           useCommand + " to all BFs");

                    Misc.sleep(500l);
                }
            }
        }

        return ret;
    }

    /**
     *  Sends a VTD command to the specified BF, retrying until it responds.
     **/
    private synchronized boolean sendVTDCmdWaitForAck(String newCmd, int BF,
                                int timeout, int maxRetrys) {

        String useCommand = newCmd;
        if (BF < 0) {
            UserMsg.error(getName() + ": BF# must be > 0: " + useCommand);
            return false;
        }

        for (int i=0; i < maxRetrys; i++) {

            if (sendDSPCmdWaitForAck(useCommand, BF, timeout, 1)) {
                return true;
            } else {
                displayToConsole(getName() + ": Resending " +
                       useCommand + " to BF" + BF);

                Misc.sleep(500l);
            }
        }

        return false;
    }


    /**
     *  Sends a command then waits for response.
     **/
    private synchronized boolean sendDSPCmdWaitForAck(String cmd,
                            int BF_inst, int timeout, int maxRetries) {

        boolean ret = false;

        if (cmd == null) {
            return ret;
        }

        // A packet exception is logged and counted as a failed attempt. The result is false if no
        // attempt was acknowledged.
        for (int i=0; i < maxRetries; i++) {
            try {
                RockDSPPacket pkt = new RockDSPPacket(cmd,0);

                ret = _ioManifold.sendDSPPktWaitForAck(pkt, BF_inst, timeout);

                if (isDebugMask(1)) {
                    if (BF_inst < 0) {
                        UserMsg.debug(getName() + ": Sending cmd to all BF's: " +
                            cmd);
                    } else {
                        UserMsg.debug(getName() + ": Sending cmd to BF" + BF_inst +
                            ": " + cmd);
                    }
                }

                if (ret) {
                    return ret;
                }
            } catch (RockDSPPacketException e) {
                UserMsg.error(e);
            }
        }

        return ret;
    }


    /**
     *  Sends a command to the Front End.
     **/
    private synchronized void sendDSPCmd(String cmd, int BF_inst) {

        if (cmd == null) {
            return;
        }

        try {
            RockDSPPacket pkt = new RockDSPPacket(cmd,0);

            _ioManifold.sendDSPPkt(pkt, BF_inst);

            if (isDebugMask(1)) {
                if (BF_inst < 0) {
                    UserMsg.debug(getName() + ": Sending cmd to all BF's: " +
                        cmd);
                } else {
                    UserMsg.debug(getName() + ": Sending cmd to BF" + BF_inst +
                        ": " + cmd);
                }
            }
        } catch (RockDSPPacketException e) {
            UserMsg.error(e);
        }
    }


    /**
     *  Sets state on Trigger GPIO
     */
    private void triggerState(boolean newState) {

        // The GPIO message is broadcast only on a state change, so repeated calls with the same
        // state send nothing.
        if (_triggerState != newState) {
            _triggerState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","TriggerGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);
        }
    }

    /**
     *  Sets state on Event GPIO
     */
    private void eventState(boolean newState) {

        if (_eventState != newState) {
            _eventState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","EventGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);
        }
    }

    /**
     *  Sets state on Alarm GPIO
     */
    private void alarmState(boolean newState) {

        if (_alarmState != newState) {
            _alarmState = newState;

            Parameters send = new Parameters();
            send.setValue("Argc","2");
            send.setValue("Argv0","AlarmGPIO");
            if (newState) {
                send.setValue("Argv1","ON");
            } else {
                send.setValue("Argv1","OFF");
            }

            broadcast(send);

            // The OFF notification runs on its own thread so the caller is not blocked for
            // _alarmDuration seconds. _alarmState stays true, so another ON is not sent until
            // alarmState(false) is called.
            if (newState && _alarmDuration > 0) {
                // Send an alarm off notification after alarm duration time has elapsed
                new Thread( new Runnable() {
                    public void run() {
                        Misc.sleep(1000*_alarmDuration);

                        // send an ALARM OFF notification
                        Parameters out = new Parameters();
                        out.setValue("Argc","3");
                        out.setValue("Argv0","Notify");
                        out.setValue("Argv1","Alarm");
                        out.setValue("Argv2","OFF");

                        SMARTSModule.broadcast(out);
                    }
                }).start();
            }
        }
    }

    /**
     *  Publishes test results back to Smarts and terminal display.
     */
    protected boolean publishResults(String type, String msg) {
         if (msg != null) {
             displayToConsole(type + " error: " + msg);
         } else {
             displayToConsole(type + " complete.");
         }

        try {
            BufferedWriter resultsFile = null;
            String output = null;

            // Give results to SMARTS
            resultsFile = new BufferedWriter(new FileWriter(
                  "/tmp/" + type.toLowerCase() + "_result.txt"));

            if (msg == null) {
                output = "PASS";
            } else {
                // get Temperature
                double temp = _psWorker.getPSParams().getDouble("Temp",0.0);

                msg = "FAILED: " + msg;
                output = "" + msg + "\r\n";
                output = output + "At temperature: " + Misc.places(temp,1) + "C";
            }

            resultsFile.write(output);
            resultsFile.newLine();
            resultsFile.close();

            output = null;

        } catch (IOException e) {
            displayToConsole(type + " error: " + e.toString());
            return false;
        }

        // Returns true only when there was no error message and the file was written.
        if (msg != null) {
            return false;
        }

        return true;
    }

    /**
     *  This method waits for an SOH time delta to be reported,
     *  then until the adjusted seconds count modulo 10 is 4 or 5.
     *  If <code>announce</code> is true, the output is
     *  echoed to the terminal.
     */
    protected void waitTopOfSecond(boolean announce) {

        if (announce) {
            displayToConsole("Waiting for accurate starting point");
        }

        _sohTimeDelta = 20000;
        // Waits up to 200 x 100 ms (20 s) for another thread to replace the 20000 sentinel with a
        // reported delta. Otherwise no correction (0) is applied.
        for (int i=0;i<200 && _sohTimeDelta >= 20000;i++) {
            Misc.sleep(100);
        }
        
        if (_sohTimeDelta >= 20000) {
            _sohTimeDelta = 0;
        }

        // Polls every 20 ms for at most 1000 tries (20 s). For example, a host seconds count
        // ending in 3 with a delta of 1 gives 4 and stops the wait.
        for (int i=0;i<1000;i++) {
            //  Adjust SOH time according to latest value.
            int hundreds = (int) (System.currentTimeMillis() / 1000);
            hundreds = hundreds + _sohTimeDelta;
            hundreds = hundreds % 10;
            if (hundreds >= 4 && hundreds <= 5) {
                break;
            } else {
                Misc.sleep(20);
            }
        }
    }

    protected void clearManifoldPollingInterval() {
    
    }

}
