package kmi.smarts.module;
import java.io.File;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.rock.RockDPktType_Ack;
import kmi.rock.RockDPktType_Data;
import kmi.rock.RockDPktType_Msg;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockDSPPacket;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase {
	private boolean _avoidDFSReload = false;
	private int _nBFBoards = 0;
	private Object _sohSync = new Object();
	private RockDPktType_Soh[] _sohPkts = null;
	private RockIOManifold _ioManifold = null;
	private String _digitizerId = null;
	private PSOCLoadWorker _psocLoadWorker = null;
	private StartupWorker _startupWorker = new StartupWorker(this);

	private int _timeSource = 2;
	private boolean _timingStatusFromSOH = false;
	private boolean _snrFromSOH = false;
	private long _percentUsed = 0;
	private long _loadAverage = 0;
	private long _memUsed = 0;
	private int _enobs = 24;

	private int _sohTimeDelta = 20000;		// Time difference (sec) between the SOH time and the system clock of the server.

	private int[] _irigErrorTimers = null;			// Indexed by BF number.
	private int[] _irigLastValues = null;			// Indexed by BF number.
	private int _bfIRIGErrorMask = 0;		// Bit mask by BF number.
	private int _bfIRIGLastErrorMask = 0;	// Bit mask by BF number.
	private long _irigNextMessageTime = 0;	// Earliest ms time to send next error message.

    private long _timeOfLastDataArrival = 0;		// ms since '70.

    private long _timeLockLastChange = 0;	// ms time of the last change of the current time lock.
    private long _lastTimeLock = 0;			// ms since E'70 for the last time lock.

    private final String[] timingType = {"OTHER", "RTC", "KEYBOARD", "EXT", "GPS", "TOE", "NTP"};	// order meaningful!  Indexed by the decoded time source + 1.

    private int _timeQuality = 0;


    //++++++++++++++++++++++++++++++++++++++++++
    //
    protected void digitizerRxLoop() throws Exception {
    //
    //----------------------------------------*/
    //
    //
    //Called to manage sending data to and receiving data from the digitizer module.
    //
    //
        try {
        	if (isDebugMask(16)){
        		_ioManifold.setDiscardData(true);
        	}
        	if (isDebugMask(32)){
        		_ioManifold.setDebug(true);
                RockDPktType_Data.setDebug(true);
        	}
            RockDPktType_Data.setENOBS(_enobs);

            if (!checkOnPSOCLoad("psocboot", 1)){
                checkOnPSOCLoad("psocapp",0);
            }
            else new File("psocapp.current").delete();

            // Startup runs only when no PSOC load worker was created; otherwise the loop below
            // just services packets.
            if (!isQuit() && !isShutdownPending() && _psocLoadWorker==null){
            	// Flush out stale packets from _ioManifold if the board needs to be reset.

            	if (!_avoidDFSReload){
                	int noDataCnt = 0;					// Number of wait cycles with no data in a row.

                	// Clears the board first so that flushed packets are the stale ones left from
                	// before.
                	sendDSPCmd("clr", -1);
                	UserMsg.log(getName() + ": Flushing old data.");

                	for (int k=0; k<30; k++){			// Wait for up to 30 sec.
                		Misc.sleep(1000);

                		if (_ioManifold.getRxQueueSize() > 0){
                			// Examine the next packet and throw away the queued packets.
                			RockDSPPacket pkt;

                			if ((pkt = _ioManifold.getNextDSPPkt()) != null){
                				if (isDebugMask(2)){
		                   			switch(pkt.getTypeCode()){
										case 1: {
											RockDPktType_Msg m = new RockDPktType_Msg(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; Msg: " + m.getMessage());
											break;
										}

										case 4: {
											RockDPktType_Ack m = new RockDPktType_Ack(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; ACK: " + m.getMessage());
											break;
										}

										case 6: {
											RockDPktType_Msg m = new RockDPktType_Msg(pkt);
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; Cons: " + m.getMessage());
											break;
										}

										default:
											UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; PktType: " + pkt.getTypeCode());
											break;
		                   			}
								}
	                   			// Only the first packet is examined for the debug log; everything
	                   			// else queued is discarded with it.
	                   			_ioManifold.clearRxQueue();
	                   			noDataCnt = 0;
	                		}
                		}
                		else if (++noDataCnt > 5) break;		// No data to flush after 5 times.
                	}

                	// noDataCnt is 5 or less only when all 30 cycles ran without six quiet seconds
                	// in a row.
                	if (noDataCnt <= 5) UserMsg.warning(getName() + ": Failed flushing old data");
            	}

				// Start up worker process to get digitizer running.
            	_startupWorker.setName(getName());
            	_startupWorker.start();
            }

			// Each pass waits at most 2 s, so quit and shutdown are noticed within about that long
			// even with no traffic.
			while (!isQuit() && !isShutdownPending()){
				//Read and process any packets that have come in since we last did this...
				_ioManifold.waitForData(2000);		// Sleep until next packet arrives or 2 seconds elapses.

	            // Tell the world when DPktData packets last arrived.
	            if (_timeOfLastDataArrival != 0L){
	            	// Clamped at 0 so a server clock stepped backwards never publishes a negative
	            	// age.
	            	RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTimeSinceDataArrival", "sta", _digitizerId), "" + Math.max(System.currentTimeMillis() - _timeOfLastDataArrival,0L));
	            }

	            RockDSPPacket pkt;
	            // Drains everything queued before waiting again.
	            while ((pkt = _ioManifold.getNextDSPPkt()) != null){
	            	int typeCode = pkt.getTypeCode();

	    			switch(typeCode){
	    				case 1: {
	    					RockDPktType_Msg m = new RockDPktType_Msg(pkt);

                            UserMsg.log(getName() + ": BF" + pkt.getBFBoard() + "; " + m.getMessage());
                            if (isDebugMask(2)){
	                            UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + m.getMessage());
                            }
                            break;
	    				}

	    				case 2:
	    					// Only data packets update the arrival time read by
	    					// LocalTimeSinceDataArrival.
	    					incomingQueuePut(pkt);			// Let the base class deal with it.
	    					_timeOfLastDataArrival = System.currentTimeMillis();
                            break;

	    				case 3:
							// Collect DSP status updates.
							synchronized (_sohSync){
								int brdNo = pkt.getBFBoard();

								// Store in the _sohPkts array so that all can be summarized together.
								_sohPkts[pkt.getBFBoard()] = new RockDPktType_Soh(pkt);

								if (isDebugMask(512)){
									UserMsg.info("BF" + brdNo + " time quality: " + _sohPkts[brdNo].getTimeQual());
								}

								// Examine the timing bus data for changes.  Determine whether there's an error.
								if (brdNo > 0){
									// Timing bus watchdog for boards above 0: each SOH packet
									// whose time quality matches the previous one counts the timer
									// down. After six unchanged packets the board's error bit is
									// set. Any change clears the bit at once and rearms the count
									// at 6.
									if (_sohPkts[brdNo].getTimeQual() == _irigLastValues[brdNo]){
										_irigErrorTimers[brdNo]--;			// Bus didn't update since last pkt.
										if (_irigErrorTimers[brdNo] <= 0){
											// This board appears to have a timing bus error.
											_bfIRIGErrorMask = _bfIRIGErrorMask | (1 << brdNo);		// Set this BF number in the error mask.
											// Rearming at 360 only spaces out further countdowns;
											// the error bit stays set until the value changes
											// again.
											_irigErrorTimers[brdNo] = 360;
										}
									}
									else {
										// Bus is being updated.  Assume it is alright, for now.
										_irigLastValues[brdNo] = _sohPkts[brdNo].getTimeQual();
										_bfIRIGErrorMask = _bfIRIGErrorMask & ~(1 << brdNo);	// Clear this BF number in the error mask.
										_irigErrorTimers[brdNo] = 6;		// Six unchanged SOH packets before deciding it is broken.
									}
								}

								// Process a couple of little things for board 0.
								if (brdNo == 0){
									// Reports on a new error mask at once; an unchanged mask is
									// repeated at most hourly. This is checked only when a board 0
									// SOH packet arrives.
									if (_bfIRIGErrorMask != 0 && (_bfIRIGErrorMask != _bfIRIGLastErrorMask || System.currentTimeMillis() > _irigNextMessageTime)){
										String bfs = "";

										// Starts at 1 because board 0 never has a bit in the mask.
										for (int i=1; i<_nBFBoards; i++){
											if ((_bfIRIGErrorMask & (1<<i)) != 0){
												if (bfs.length() > 0){
													bfs += ", ";
												}
												bfs += "BF" + i;
											}
										}

										UserMsg.error("Timing bus failure: " + bfs);
										_bfIRIGLastErrorMask = _bfIRIGErrorMask;
										_irigNextMessageTime = System.currentTimeMillis() + 3600000;	// One hour later...
									}

									// Copy certain SOH items to runtime params for easier access by the status ticker.
									_timeQuality = getSystemTimeQual();

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", _digitizerId), "" + _timeQuality);

									int decodedTimeSrc = decodeTimeSource(_sohPkts[0].getTimeSrc());
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockSource", "sta", _digitizerId), "" + decodedTimeSrc);
									// A decoded source outside -1..5 throws
									// ArrayIndexOutOfBoundsException here.
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", _digitizerId), "" + timingType[decodedTimeSrc+1]);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSStatus", "sta", _digitizerId), Misc.toHex(_sohPkts[0].getTimeStatus(), 2));

									// Multiplying by 1000L promotes to long before the product is
									// formed. For example, 1,700,000,000 s times 1000 would
									// overflow an int.
									long lastTimeLockMs = _sohPkts[0].getLastTimeLockSec(0) * 1000L;		// ms since E'70.

									// Records server time whenever the reported lock time changes,
									// so LocalGPSLockChanged is the age of the most recent change.
									if (lastTimeLockMs != _lastTimeLock){
										_timeLockLastChange = System.currentTimeMillis();
										_lastTimeLock = lastTimeLockMs;
									}

									if (_timeLockLastChange != 0){
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockChanged", "sta", _digitizerId), "" + Math.max(System.currentTimeMillis() - _timeLockLastChange,0L));
									}

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", _digitizerId), "" + lastTimeLockMs);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSLock2", "sta", _digitizerId), "" + (_sohPkts[0].getLastTimeLockSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSTurnOn", "sta", _digitizerId), "" + (_sohPkts[0].getLastPowerUpSec(0)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSTurnOn2", "sta", _digitizerId), "" + (_sohPkts[0].getLastPowerUpSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSUpdate", "sta", _digitizerId), "" + (_sohPkts[0].getLastRTCUpdateSec(0)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLastGPSUpdate2", "sta", _digitizerId), "" + (_sohPkts[0].getLastRTCUpdateSec(1)*1000L));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSUpdateCount", "sta", _digitizerId), "" + _sohPkts[0].getTimeUpdateCount());

									// Position is published only for time sources 2, 3 and 4; the
									// field starts at 2.
									if (_timeSource == 2 ||
										_timeSource == 3 ||
										_timeSource == 4){
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", _digitizerId), "" + _sohPkts[0].getLatitude());
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", _digitizerId), "" + _sohPkts[0].getLongitude());
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", _digitizerId), "" + _sohPkts[0].getAltitude());
									}

									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTcxoDAC", "sta", _digitizerId), "" + _sohPkts[0].getTcxoDac());

									// Diff in sec.
									_sohTimeDelta = _sohPkts[0].getTimeSec() - (int)(System.currentTimeMillis()/(1000));

									// Local disk usage for the data directory.
									DecimalFormat df = new DecimalFormat();

									df.setMinimumFractionDigits(1);
									df.setMaximumFractionDigits(1);

									String path = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));

									if (!path.endsWith(File.separator)){
										path = path + File.separator;
									}

									long totalKB = JSupport.getDiskKBTotal(path);
									// Integer percent, truncated. For example, 1000 KB total with
									// 250 KB available gives 75.
									_percentUsed = (100*(totalKB - (long)JSupport.getDiskKBAvailable(path)))/totalKB;
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", _digitizerId), "" + _percentUsed);

									// KB times 1024 gives bytes.
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", _digitizerId), "" + (JSupport.getDiskKBAvailable(path) * 1024));
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveBBytesFree", "sta", _digitizerId), "" + (-1));		// Not used.

									_loadAverage = 0;

									String loadStr = JSupport.getCPULoad();

									if (loadStr != null){
										double load = Misc.atod(loadStr);
										// Stored as hundredths and truncated. For example, "1.37"
										// gives 137.
										_loadAverage = (long)(load * 100);
									}
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalLoadAverage", "sta", _digitizerId), "" + _loadAverage);

									// Heap in use by this JVM, in KB.
									_memUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalMemoryUsed", "sta", _digitizerId), "" + _memUsed);

									// Collect GPS device messages.
									Vector gpsMsgs = new Vector();
									gpsDeviceMsgs(gpsMsgs);

									if (_timingStatusFromSOH){
										for (int i=0; i<gpsMsgs.size(); i++){
											displayToConsole("BF0; " + (String)gpsMsgs.get(i));
										}
									}

									// Send any pending SNR info to the console and process internally.
									int nSats = _sohPkts[0].getGpsSatInView();
									int nSNRs = _sohPkts[0].getGpsSatSNRCount();

									if (_snrFromSOH){
										if (nSats > 0){
											displayToConsole("BF0; " + "Satellites in view: " + nSats);
										}

										for (int i=0; i<nSNRs; i++){
											String msg = "SV  " + _sohPkts[0].getGpsSatNum(i);

											// Pads the label to 8 characters. For example, "SV  7"
											// gets three spaces so the SNR columns line up.
											while (msg.length() < 8){
												msg += " ";
											}

											msg += Misc.places(_sohPkts[0].getGpsSatSNR(i), 2);

											// Print it for the history.
											displayToConsole("BF0; " + msg);
										}
									}

									// Update the runtime params so the current values can be viewed by the operator (and the ticker).
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesInView", "sta", _digitizerId), "" + nSats);
									RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatellitesReporting", "sta", _digitizerId), "" + nSNRs);

									for (int i=0; i<nSNRs; i++){
										// The index is appended after tokenizing, giving one key
										// per reporting satellite, numbered from 0.
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteNumber", "sta", _digitizerId) + i, "" + _sohPkts[0].getGpsSatNum(i));
										RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSSatelliteSNR", "sta", _digitizerId) + i, "" + Misc.places(_sohPkts[0].getGpsSatSNR(i), 2));
									}
								}

								if (isDebugMask(64)){
									UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; SOH flags: " + Misc.toHex(_sohPkts[brdNo].getBFStatus(), 8));
								}
							}
	    					break;

	    				case 4:
                            if (isDebugMask(2)){
								String msg = new RockDPktType_Ack(pkt).getMessage();
								StringTokenizer st = new StringTokenizer(msg, ",");
								int ackStatus = 0;

								if (st.countTokens() >= 2){
									st.nextToken();		// Skip the first field.
									try {
										// The second comma-separated field is the status, parsed
										// as decimal.
										ackStatus = Integer.parseInt(st.nextToken(),10);

										UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " ACK" + ackStatus);
									}
									catch(NumberFormatException e1){
										UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " Non-numeric ackStatus field in ack packet.");
									}
								}
								else {
									UserMsg.debug(getName() + ": BF" + pkt.getBFBoard() + "; " + msg + " Malformed ack packet.");
								}
                            }

                            // Deliver it to any waiting threads.
                            String result = _ioManifold.notifyAckRx(pkt);
                            if (result != null){
                            	displayToConsole(result);
                            }
	    					break;

	    				case 6: {
	    					RockDPktType_Msg m = new RockDPktType_Msg(pkt);
	    					displayToConsole("BF" + pkt.getBFBoard() + "; " + m.getMessage());
	    					break;
	    				}

	    				case 7:
	    					processStatusPacket(pkt);
							break;

	    				default:
	    					UserMsg.warning(getName() + ": BF" + pkt.getBFBoard() + "; " + pkt.toString());
	            }
			}
		}
		}
		finally {
		    // Runs on quit, shutdown or any exception from the loop.
		    _ioManifold.cleanup();
			UserMsg.log(getName() + ": Disconnected.");
		}
    }
}
