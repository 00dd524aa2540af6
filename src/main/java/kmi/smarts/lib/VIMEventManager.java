/*
 * Buffers incoming raw sample scans and per-channel, per-frequency RMS scans, detects threshold
 * exceedances, and writes event data, event reports and daily reports. Producer threads push data
 * through addRaw or addRawScan, newRMS and newStructRMS into incoming queues. The run loop on this
 * thread drains one scan of each kind per pass, keeps a rolling history of up to twice the
 * pre-event length, and runs the trigger checks. On a trigger it copies the pre-event history into
 * a VIMEvent and keeps consuming scans until postEvent quiet passes in a row have gone by; it then
 * writes zipped RMS text files, event reports and Steim2 MiniSEED raw files. Daily exceedance
 * counts, event counts and file lists live in two ConfigFile objects under string keys, and the
 * Day helper turns them into a daily report at each UTC midnight and then clears them.
 */
package kmi.smarts.lib;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmi.guiutil.KPdfWriter;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

 /**
 * Helper class for modules that calculate vibration intensity measures.
 * <P>
 * Provides a fixed event processing methodology for:
 * Generating Event data files
 * Doing trigger check
 * Managing pre and post event data
 * Generating Daily report file
 * Generating Event report file
 */
public class VIMEventManager extends Thread {

	/**
	 * Platform line separator, used to end the text blocks passed to the PDF writer.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * Incoming queue of RMS scans, each an RMSData array, filled by newRMS and drained oldest
	 * first by run. Vector's methods are synchronized, so the producer thread and this thread can
	 * both use it.
	 */
	Vector incRMSVector = new Vector();
	/**
	 * Structure counterpart of incRMSVector, filled by newStructRMS; run reads it only when struct
	 * is true.
	 */
	Vector incStructRMSVector = new Vector();
	/**
	 * Rolling source RMS history drained from incRMSVector. Once it holds preEvent scans, run
	 * trims it to at most preEvent*2 entries, and a new VIMEvent copies its last preEvent entries
	 * as the pre-event part of an event.
	 */
	Vector RMSVector = new Vector();
	/**
	 * Rolling structure RMS history with the same preEvent*2 cap, copied the same way when an
	 * event starts.
	 */
	Vector structRMSVector = new Vector();
	/**
	 * Incoming queue of complete raw scans, each holding one SMARTSData per channel in
	 * chInfoVector order, filled through addRawScan.
	 */
	Vector incRawData = new Vector();
	/**
	 * Rolling raw-scan history; its last preEvent scans become the head of the raw data that
	 * writeRaw stores for an event.
	 */
	Vector rawDataVector = new Vector();
	
	/**
	 * Day-statistics files in the user's home directory, one for the source side and one for the
	 * structure side; the constructors load them.
	 */
	String srcDayCfgName = System.getProperty("user.home")+File.separatorChar+"SourceDayConfig.cfg";
	String structDayCfgName = System.getProperty("user.home")+File.separatorChar+"StructDayConfig.cfg";
	/**
	 * Hold the running day's keys: DayStartTime as whole UTC days since the epoch, channel and
	 * frequency counts, event and exceedance totals, the list of event files, and one exceedance
	 * count per channel-frequency pair.
	 */
	ConfigFile srcDayCfg = null;
	ConfigFile strDayCfg = null;
	
	/**
	 * Per-channel last sample value, passed into each Steim2 compression and read back after it,
	 * so that a channel's successive blocks continue one difference chain.
	 */
	int[] lastVals = null;
	/**
	 * Per-channel slots where addRaw collects one packet for each channel until every slot is
	 * filled.
	 */
	SMARTSData [] rawDataScan = null;

	static final int MSEED_EXP = 9;
	static final int MSEED_STEIM2 = 11;

	/**
	 * writeRaw builds its MiniSEED blocks either way but writes them to disk only while this is
	 * true.
	 */
	boolean _cimarron = true;
	/**
	 * Set by VIMEvent.eventWrite; it ends the inner event loop in run.
	 */
	boolean eventComplete = false;
	/**
	 * Trigger state. Outside an event only the trigger checks set it to true; inside an event each
	 * pass recomputes it from the latest scans.
	 */
	boolean isTriggered = false;

	// control debugging information
	boolean DEBUG = true;
	
	/**
	 * Configuration map that supplies the frequency corner strings ("Freq n Corners") and
	 * per-structure names and codes; writeHeader also writes each structure's clock quality into
	 * it.
	 */
	HashMap chMap = null;

	RMSData [] srcScan = null;
	RMSData [] structScan = null;
	double [][] mainRMSarray = null;
	
	/**
	 * True only when the structure constructor is used; it gates every structure queue, check,
	 * file and report.
	 */
	boolean struct = false;
	/**
	 * Thresholds indexed by the flat RMS scan index ch*numFreq+f. A value must be strictly greater
	 * than its threshold to count.
	 */
	double[] srcTH = null;
	double[] strTH = null;	

	Vector chInfoVector = null;
	int numChannels = 0;
	int numStruct = 0;
	int numFreq = 0;
	int preEvent = 0;
	int postEvent = 0;
	
	String rptFormat = "";
	String rptOutputDir = "";
	String evtOutputDir = "";
	String _smartsID = "";
	
	/**
	 * Peak RMS value per [frequency][channel] since the last reset in eventReport, updated by the
	 * trigger checks on every scan they see.
	 */
	double [][] sourceExceedances = null;
	double [][] structExceedances = null;
    int dayEvtCount = 0;
    int dayStructEvtCount = 0;
    /**
     * Per [frequency][channel] flags, set on a pair's first exceedance after a reset, so that each
     * pair adds to the day counts only once until eventReport clears the flags.
     */
    boolean [][] srcExceedCheck = null;
    boolean [][] strExceedCheck = null;
    
    /**
     * Latches true once the RMS histories hold preEvent scans and trigger checks have begun;
     * events can start only after that.
     */
    boolean preEventReady = false;
    
    /**
     * Day helper. run creates it before calling checkDay, because checkDay may call writeDayReport
     * through it.
     */
    Day newDay = null;
	
    /**
     * Writers for the RMS event files that eventWrite currently has open, replaced at each hour
     * split.
     */
    BufferedWriter srcBW = null;
	BufferedWriter structBW = null;
	
	int srcEvtCount = 0;
	int strEvtCount = 0;
	

	/**
	 * Source-only setup: struct stays false, and strDayCfg, strTH and the structure arrays stay
	 * null, so every structure branch must stay behind a struct check.
	 */
	public VIMEventManager(HashMap chMap, Vector chInfoVector, int numChannels, int numFreq,
	                                        double[] srcTH, int preEvent, int postEvent,
	                                        String rptFormat, String baseDir, String smartsID, String evtOutputDir) {
		srcDayCfg = new ConfigFile(srcDayCfgName);
		// A failed read is ignored. checkDay then treats a missing DayStartTime as a fresh start
		// and initialises every key.
		try {
		    srcDayCfg.read();
		}
		catch (Exception e) {
			
		}
		_smartsID = smartsID;
		this.chInfoVector = chInfoVector;
		this.numChannels = numChannels;
		this.numFreq = numFreq;
		this.struct = false;
		this.srcTH = srcTH;
		this.preEvent = preEvent;
		this.postEvent = postEvent;
		this.rptFormat = rptFormat;
		this.chMap = chMap;
		// These arrays are indexed [frequency][channel], the transpose of the flat channel-major
		// order of an RMS scan.
		sourceExceedances = new double[this.numFreq][this.numChannels];
		srcExceedCheck = new boolean[this.numFreq][this.numChannels];
		for (int f = 0; f < this.numFreq; f++) {
			for (int ch = 0; ch < this.numChannels; ch++) {
				srcExceedCheck[f][ch] = false;
				sourceExceedances[f][ch] = 0;
			}
		}
		
		this.evtOutputDir = evtOutputDir;
		// baseDir is joined without adding a separator, so it must already end with one. Daily
		// reports go under reports/daily/ and event reports under reports/event/.
		this.rptOutputDir = baseDir + "reports/";
		// A null slot means that channel's packet has not arrived yet. lastVals starts at zero for
		// each channel's first compression.
		rawDataScan = new SMARTSData[this.numChannels];
		for (int i = 0; i < rawDataScan.length; i++) rawDataScan[i] = null;
		lastVals = new int[this.numChannels];
		for (int i = 0; i < lastVals.length; i++) lastVals[i] = 0;
		
	}


	/**
	 * Setup with structures: loads both day files and sizes the structure arrays by numStruct as
	 * well as the source arrays by numChannels.
	 */
	public VIMEventManager(HashMap chMap, Vector chInfoVector, int numChannels, int numFreq, int numStruct,
			double[] srcTH, double[] strTH, int preEvent, int postEvent, String rptFormat, String baseDir, 
			String smartsID, String evtOutputDir) {
		srcDayCfg = new ConfigFile(srcDayCfgName);
		try {
			srcDayCfg.read();
		}
		catch (Exception e) {
			
		}
		// A failed structure read is ignored, as with the source file.
		strDayCfg = new ConfigFile(structDayCfgName);
		try {
			strDayCfg.read();
		}
		catch (Exception e) {
			
		}
		
		this._smartsID = smartsID;
		this.chInfoVector = chInfoVector;
		this.numChannels = numChannels;
		this.numFreq = numFreq;
		this.numStruct = numStruct;
		this.chMap = chMap;
		
		
		this.struct = true;
		this.srcTH = srcTH;
		this.strTH = strTH;
		this.preEvent = preEvent;
		this.postEvent = postEvent;
		this.rptFormat = rptFormat;
		sourceExceedances = new double[this.numFreq][this.numChannels];
		srcExceedCheck = new boolean[this.numFreq][this.numChannels];
		for (int f = 0; f < this.numFreq; f++) {
			for (int ch = 0; ch < this.numChannels; ch++) {
				srcExceedCheck[f][ch] = false;
				sourceExceedances[f][ch] = 0;
			}
		}
		if (struct) {
			// Structure arrays are indexed [frequency][structure].
			structExceedances = new double[this.numFreq][this.numStruct];
			strExceedCheck = new boolean[this.numFreq][this.numStruct];
			for (int f = 0; f < this.numFreq; f++) {
				for (int ch = 0; ch < this.numStruct; ch++) {
					strExceedCheck[f][ch] = false;
					structExceedances[f][ch] = 0;
				}
			}
		}
		
		this.evtOutputDir = evtOutputDir;
		this.rptOutputDir = baseDir + "reports/";
		rawDataScan = new SMARTSData[this.numChannels];
		for (int i = 0; i < rawDataScan.length; i++) rawDataScan[i] = null;
		lastVals = new int[this.numChannels];
		for (int i = 0; i < lastVals.length; i++) lastVals[i] = 0;
	}


	/**
	 * Brings the stored day state into line with the first queued scan before run consumes
	 * anything. The day index is start time / 86400000, whole UTC days since the epoch; a scan
	 * starting at 172800000 ms is day 2. If the stored day matches, the counters carry on. If it
	 * differs and the stored layout matches, the old day's report is written first; a layout
	 * mismatch resets every key without a report.
	 */
	public void checkDay() {
		// Wait until the first RMS scan has arrived.
		while (incRMSVector.isEmpty()) {	
		}
		if (srcDayCfg.getValue("DayStartTime", null) != null) {
			if ((((RMSData[]) incRMSVector.elementAt(0))[0].getStartTime() / 86400000) == Misc.atol(srcDayCfg.getValue("DayStartTime", null))) {
				
			} else {
				// Matching channel and frequency counts mean the stored per-pair keys fit the
				// current table, so the stored day can be reported. writeDayReport itself zeroes
				// the counters afterwards.
				if (numChannels == Misc.atoi(srcDayCfg.getValue("NumChannels", null)) &&
				         numFreq == Misc.atoi(srcDayCfg.getValue("NumFrequencies", null))) {
					// The stored day index times 86400000 is that day's UTC midnight; day 2 gives
					// 172800000.
					newDay.writeDayReport(Misc.atol(srcDayCfg.getValue("DayStartTime",null)) * 86400000, false);
					srcDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incRMSVector.elementAt(0))[0].getStartTime() / 86400000));
				} else {
					// The layout changed, so the old counts are dropped instead of reported, and
					// keys are created for every pair of the new layout.
					srcDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incRMSVector.elementAt(0))[0].getStartTime() / 86400000));
					srcDayCfg.setValue("NumChannels", "" +numChannels);
					srcDayCfg.setValue("NumFrequencies", "" +numFreq);
					srcDayCfg.setValue("TotalExceeds", "0");
					srcDayCfg.setValue("SrcEvtCount", "0");
					srcDayCfg.setValue("SrcDayFiles", "");
					for (int ch = 0; ch < numChannels; ch++) {
						for (int f = 0; f < numFreq; f++) {
							srcDayCfg.setValue("SrcExceedCountF"+f+"C"+ch, "0");
						}
					}
				}
			}
		} else {
			// No stored day: start the day from the first scan, with every pair count set to "0".
			srcDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incRMSVector.elementAt(0))[0].getStartTime()/86400000));
			srcDayCfg.setValue("NumChannels", "" +numChannels);
			srcDayCfg.setValue("NumFrequencies", "" +numFreq);
			srcDayCfg.setValue("TotalExceeds", "0");
			srcDayCfg.setValue("SrcEvtCount", "0");
			srcDayCfg.setValue("SrcDayFiles", "");
			for (int ch = 0; ch < numChannels; ch++) {
				for (int f = 0; f < numFreq; f++) {
					srcDayCfg.setValue("SrcExceedCountF"+f+"C"+ch, "0");
				}
			}
		}
		// Same procedure for the structure side, compared on NumStructures and reported with
		// isStructure true.
		if (struct) {
			while (incStructRMSVector.isEmpty()) {
			}
			if (strDayCfg.getValue("DayStartTime", null) != null) {
				if ((((RMSData[]) incStructRMSVector.elementAt(0))[0].getStartTime() / 86400000) == Misc.atol(strDayCfg.getValue("DayStartTime", null))) {
				} else {
					if (numStruct == Misc.atoi(strDayCfg.getValue("NumStructures", null)) &&
					         numFreq == Misc.atoi(strDayCfg.getValue("NumFrequencies", null))) {
						newDay.writeDayReport(Misc.atol(strDayCfg.getValue("DayStartTime", null)) * 86400000, true);
						strDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incStructRMSVector.elementAt(0))[0].getStartTime() / 86400000));
					} else {
						strDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incStructRMSVector.elementAt(0))[0].getStartTime() / 86400000));
						strDayCfg.setValue("NumStructures", "" +numStruct);
						strDayCfg.setValue("NumFrequencies", "" +numFreq);
						strDayCfg.setValue("TotalStructExceeds", "0");
						strDayCfg.setValue("StrEvtCount", "0");
						strDayCfg.setValue("StrDayFiles", "");
						for (int ch = 0; ch < numStruct; ch++) {
							for (int f = 0; f < numFreq; f++) {
								strDayCfg.setValue("StrExceedCountF"+f+"S"+ch, "0");
							}
						}
					}
				}
			} else {
				strDayCfg.setValue("DayStartTime", "" + (((RMSData[]) incStructRMSVector.elementAt(0))[0].getStartTime() / 86400000));
				strDayCfg.setValue("NumStructures", "" +numStruct);
				strDayCfg.setValue("NumFrequencies", "" +numFreq);
				strDayCfg.setValue("TotalStructExceeds", "0");
				strDayCfg.setValue("StrEvtCount", "0");
				strDayCfg.setValue("StrDayFiles", "");
				for (int ch = 0; ch < numStruct; ch++) {
					for (int f = 0; f < numFreq; f++) {
						strDayCfg.setValue("StrExceedCountF"+f+"S"+ch, "0");
					}
				}
			}
		}
	}


	/**
	 * Never returns. Each outer pass consumes, in this order, one raw scan, one source RMS scan
	 * and, with structures, one structure RMS scan, so the producers must deliver these in step. A
	 * pass first fills the rolling histories, then runs trigger checks once they are full. When a
	 * trigger is pending it runs the whole event, which keeps consuming scans, before the next
	 * pass begins.
	 */
	public void run() {
		int srcReady = 0;
		int structReady = 0;
		isTriggered = false;
		boolean dayRolled = false;
		long lastStamp = 0;
		
		// Created before checkDay, which may write the previous day's report through it.
		newDay = new Day();

		checkDay();
		
		while (true) {
			// Busy-waits without sleeping for the next raw scan.
			while (incRawData.isEmpty()) {
			}
			if (!incRawData.isEmpty()) {
			// Both branches move the head raw scan into the history. Once it holds preEvent scans
			// it is trimmed to 2*preEvent: with preEvent 10, the 21st scan pushes out the oldest.
			if (rawDataVector.size() < this.preEvent) {
				SMARTSData[] tempSMARTS = (SMARTSData []) incRawData.elementAt(0);
				rawDataVector.add(tempSMARTS);
				incRawData.removeElementAt(0);
			} else if (rawDataVector.size() >= this.preEvent) {
				SMARTSData[] tempSMARTS = (SMARTSData []) incRawData.elementAt(0);
				rawDataVector.add(tempSMARTS);
				incRawData.removeElementAt(0);
				if (rawDataVector.size() > this.preEvent * 2) {rawDataVector.removeElementAt(0);}
			}
				
			// Waits for the matching source RMS scan, polling every 500 ms.
			while (incRMSVector.isEmpty()) {
				Misc.sleep(500);
			}
			if (!incRMSVector.isEmpty()) {
			// While fewer than preEvent RMS scans are held, scans are only buffered, with no
			// day-roll or trigger check. This is what guarantees VIMEvent can later copy preEvent
			// scans of history.
			if (RMSVector.size() < this.preEvent) {
				RMSData[] tempRMS = (RMSData []) incRMSVector.elementAt(0);
				// The array is copied, so later changes to the queued array do not reach the
				// history; the RMSData objects themselves are shared.
				RMSData[] copy = new RMSData[tempRMS.length];
				System.arraycopy(tempRMS, 0, copy, 0, tempRMS.length);
				incRMSVector.removeElementAt(0);
				RMSVector.add(copy);
			} else if (RMSVector.size() >= this.preEvent) {
				RMSData[] tempRMS = (RMSData []) incRMSVector.elementAt(0);
				RMSData[] copy = new RMSData[tempRMS.length];
				System.arraycopy(tempRMS, 0, copy, 0, tempRMS.length);
				incRMSVector.removeElementAt(0);
				RMSVector.add(copy);
				// A scan that starts exactly at UTC midnight closes the previous day. The report
				// stamp is moved back 5 s so that writeDayReport's floor lands on the day just
				// ended: a start of 86400000 gives 86395000, which floors to 0.
				if ((copy[0].getStartTime() % 86400000) == 0) {
					dayRolled = true;
					long tempStamp = copy[0].getStartTime() - 5000;
					newDay.writeDayReport(tempStamp, false);
					// The stored day index moves to the new day; writeDayReport has already zeroed
					// the counters.
					srcDayCfg.setValue("DayStartTime", "" + (copy[0].getStartTime() / 86400000));
				}
				// Only raises the flag. It is cleared only inside the event loop, so an exceedance
				// seen here starts an event as soon as preEventReady holds.
				if (srcTriggerCheck(copy)) {isTriggered = true;}
				if (RMSVector.size() > this.preEvent * 2) {RMSVector.removeElementAt(0);}
				// Marks the source history as full enough for events.
				srcReady = 1;
			}
			
			if (struct) {
				// Structure RMS is consumed in step with the source scan, with the same buffering,
				// day-roll and trimming rules.
				while (incStructRMSVector.isEmpty()) {
					Misc.sleep(500);
				}
				
				if (!incStructRMSVector.isEmpty()) {
				if (structRMSVector.size() < this.preEvent) {
					RMSData[] tempStructRMS = (RMSData []) incStructRMSVector.elementAt(0);
					RMSData[] copy = new RMSData[tempStructRMS.length];
					System.arraycopy(tempStructRMS, 0, copy, 0, tempStructRMS.length);
					incStructRMSVector.removeElementAt(0);
					structRMSVector.add(copy);
				} else if (structRMSVector.size() >= this.preEvent) {
					RMSData[] tempStructRMS = (RMSData []) incStructRMSVector.elementAt(0);
					RMSData[] copy = new RMSData[tempStructRMS.length];
					System.arraycopy(tempStructRMS, 0, copy, 0, tempStructRMS.length);
					incStructRMSVector.removeElementAt(0);
					structRMSVector.add(copy);
					if ((copy[0].getStartTime() % 86400000) == 0) {
						dayRolled = true;
						long tempStamp = copy[0].getStartTime() - 5000;
						newDay.writeDayReport(tempStamp, true);
						strDayCfg.setValue("DayStartTime", "" + (copy[0].getStartTime() / 86400000));
						
					}
					// A structure exceedance also starts an event, even when no source value
					// exceeded its threshold.
					if (strTriggerCheck(copy)) {isTriggered = true;}
					if (structRMSVector.size() > this.preEvent * 2) {structRMSVector.removeElementAt(0);}
					structReady = 1;
				}
				}
			}
			// Latch: with structures, both histories must be full; without them, only the source
			// history.
			if (!preEventReady) {
				if (struct) {
					if (structReady == 1 && srcReady == 1) {
						preEventReady = true;
						UserMsg.info("VIM Pre-event ready...");
					}
				} else if (!struct) {
					if (srcReady == 1) {
						preEventReady = true;
						UserMsg.info("VIM Pre-event ready...");
					}
				}
			}
			// Event start: the trigger may have come from this pass or from an earlier one, and
			// the flag is still set.
			if (preEventReady && isTriggered) {
				UserMsg.log("VIM Event triggered...");
				UserMsg.info("VIM Event triggered...");
				Vector eventRaw = new Vector();
				// The last preEvent raw scans from the history form the pre-event raw block. The
				// history itself is kept and keeps rolling for later events.
				for (int i = rawDataVector.size() - preEvent; i < rawDataVector.size(); i++) {
					eventRaw.add((SMARTSData[]) rawDataVector.elementAt(i));
				}
				
				// Day event counters go up once per event start, on each side that is active.
				srcDayCfg.setValue("SrcEvtCount", "" + (Misc.atoi(srcDayCfg.getValue("SrcEvtCount", "0")) + 1));
				if (struct) {
					strDayCfg.setValue("StrEvtCount", "" + (Misc.atoi(strDayCfg.getValue("StrEvtCount", "0")) + 1));
				}
				// The VIMEvent constructor takes a snapshot of the last preEvent RMS scans, so it
				// must run before the loop below adds more scans to RMSVector.
				VIMEvent vimEvent = new VIMEvent();
				
				int postCount = 0;
				eventComplete = false;
				// Persistent totals and runtime parameters record the event. LastTriggerTime is
				// the start of the newest source RMS scan, formatted in GMT.
				SMARTSModule.getPersistentConfig().incIntParam("TotalEvents", 1);
                SMARTSModule.getPersistentConfig().incIntParam("EventCount", 1);
                RuntimeParams.setParam("LastEventRTC", formatTimeString(System.currentTimeMillis()));
                RuntimeParams.setParam("LastEventLocal", new LocalCalendar(System.currentTimeMillis()).toString());
                RuntimeParams.setParam("LastTriggerTime",
                        formatTimeString(((RMSData[]) RMSVector.lastElement())[0].getStartTime()));
                
				// EventStart is broadcast before the event data is collected.
				Parameters params = new Parameters();
				params.setValue("Argc", "2");
				params.setValue("Argv0", "Notify");
				params.setValue("Argv1", "EventStart");

				SMARTSModule.broadcast(params);
				// Each pass of the event loop takes one raw scan, one source RMS scan and, if
				// enabled, one structure RMS scan, exactly like an outer pass.
				while (!eventComplete) {
					while (incRawData.isEmpty()) {
					}
					SMARTSData [] tempData = (SMARTSData []) incRawData.elementAt(0);
					// Two copies of the scan array are made: one for this event's raw list, and
					// one for the rolling history, which keeps being trimmed during the event so
					// it is ready for the next one.
					SMARTSData [] rawCopy = new SMARTSData[tempData.length];
					SMARTSData [] bufferCopy = new SMARTSData[tempData.length];
					System.arraycopy(tempData,0,rawCopy,0,tempData.length);
					System.arraycopy(tempData,0,bufferCopy,0,tempData.length);
					incRawData.removeElementAt(0);
					eventRaw.add(rawCopy);
					rawDataVector.add(bufferCopy);
					if (rawDataVector.size() > this.preEvent * 2) {rawDataVector.removeElementAt(0);}
					
					while (incRMSVector.isEmpty()) {
					}
					
					if (!incRMSVector.isEmpty()) {
					RMSData[] tempRMS = (RMSData []) incRMSVector.elementAt(0);
					RMSData[] copy = new RMSData[tempRMS.length];
					System.arraycopy(tempRMS, 0, copy, 0, tempRMS.length);
					incRMSVector.removeElementAt(0);
					RMSVector.add(copy);
					if (RMSVector.size() > this.preEvent * 2) {RMSVector.removeElementAt(0);}
					// The same scan also goes into the rolling history above, so the next event's
					// pre-event block can overlap this event.
					vimEvent.addRMS(copy);
					if ((copy[0].getStartTime() % 86400000) == 0) {
						dayRolled = true;
						long tempStamp = copy[0].getStartTime() - 5000;
						newDay.writeDayReport(tempStamp, false);
						srcDayCfg.setValue("DayStartTime", "" + (copy[0].getStartTime() / 86400000));
					}
					// The source check assigns the flag outright. The structure check below can
					// only raise it, so a pass counts as triggered when either side exceeds.
					if (srcTriggerCheck(copy)) {
						isTriggered = true;
					} else {
						isTriggered = false;
					}
					}
					if (struct) {
						while (incStructRMSVector.isEmpty()) {
							Misc.sleep(500);
						}
						if (!incStructRMSVector.isEmpty()) {
						RMSData[] tempStructRMS = (RMSData []) incStructRMSVector.elementAt(0);
						RMSData[] copy = new RMSData[tempStructRMS.length];
						System.arraycopy(tempStructRMS, 0, copy, 0, tempStructRMS.length);
						incStructRMSVector.removeElementAt(0);
						structRMSVector.add(copy);
						if (structRMSVector.size() > this.preEvent * 2) {structRMSVector.removeElementAt(0);}
						vimEvent.addStructRMS(copy);
						if ((copy[0].getStartTime()  % 86400000) == 0) {
							dayRolled = true;
							long tempStamp = copy[0].getStartTime() - 5000;
							newDay.writeDayReport(tempStamp, true);
							strDayCfg.setValue("DayStartTime", "" + (copy[0].getStartTime() / 86400000));
						}
						if (strTriggerCheck(copy)) {isTriggered = true;}
						}
					}
					// postCount counts quiet passes in a row, and any triggered pass resets it.
					// With postEvent 5, five quiet passes in a row end the event: eventWrite sets
					// eventComplete, which exits the loop, and writeRaw stores the pre-event and
					// event raw scans.
					if (!isTriggered) {
						postCount++;
						if (postCount >= this.postEvent) {
							vimEvent.eventWrite();
							writeRaw(eventRaw);
						}
					} else {
						postCount = 0;
					}
				}
				if (eventComplete) {
					// EventEnd is broadcast only after the RMS files, the reports and the raw data
					// have been written.
					Parameters paramsTwo = new Parameters();
					paramsTwo.setValue("Argc", "2");
					paramsTwo.setValue("Argv0", "Notify");
					paramsTwo.setValue("Argv1", "EventEnd");
	
					SMARTSModule.broadcast(paramsTwo);
				}
			}
			// A fresh Day helper after a rollover; Day holds no state of its own, so all day data
			// stays in the config objects.
			if (dayRolled) {
				newDay = new Day();
				dayRolled = false;
			}
			}
			}
		}
	}	


	/**
	 * Write the raw event data of each channel as Steim2 compressed MiniSEED,
	 * starting a new block at every full hour.
	 */
	public void writeRaw(Vector vector) {
		FileBasedIntArray miniSeedData = null;
		MiniSeedChannelHolder dataBlock = null;

		try {
			// Each channel is handled separately over the same list of scans. An exception
			// anywhere skips the channels that remain.
			for (int chan = 0; chan < this.numChannels; chan++) {
				SMARTSData tempData = ((SMARTSData[]) vector.elementAt(0))[chan];
				String stationName = ((ChannelInfo) chInfoVector.elementAt(chan)).getStationName();
				String networkCode = ((ChannelInfo) chInfoVector.elementAt(chan)).getNetworkCode();
				String locationCode = ((ChannelInfo) chInfoVector.elementAt(chan)).getLocationCode();
				String channelID = ((ChannelInfo) chInfoVector.elementAt(chan)).getChannelId();
				// tempStamp is the start time of the block currently being gathered.
				long tempStamp = tempData.getNominalStartTime();
				int sps = tempData.getSPS();

				int[] rawBytes = tempData.getSamples();
				int startLength = tempData.getNSamples();
				int[] startData = new int [startLength];
				// Only the first getNSamples entries of the sample array are taken.
				System.arraycopy(rawBytes, 0, startData, 0, startLength);

				for (int i = 1; i < vector.size(); i++) {
					SMARTSData nextData = ((SMARTSData[]) vector.elementAt(i))[chan];
					int endLength = nextData.getNSamples();

					// A scan whose nominal start is a whole hour (a multiple of 3600000 ms) closes
					// the block gathered so far. For scans at 3599000 and 3600000, the first ends
					// one block and the second starts the next, so no block crosses an hour mark.
					if (i >= 1 && (nextData.getNominalStartTime() % 3600000) == 0) {
						dataBlock = new MiniSeedChannelHolder(startData.length, MSEED_EXP, sps);

						dataBlock.setStationName(stationName.getBytes());
						dataBlock.setNetworkCode(networkCode.getBytes());
						dataBlock.setLocationCode(locationCode.getBytes());
						// The samples are staged in a temporary file-based array, which is cleaned
						// up once the holder has loaded them.
						int max = startData.length;
						FileBasedTempDataArray test = new FileBasedTempDataArray("samples", max, max);

						for (int k = 0; k < max; k++) {
							test.set(startData[k], k);
							test.setClock((byte) 100, k);
						}
						dataBlock.loadData(test);
						test.cleanup();

						dataBlock.setChannelName(channelID.getBytes());
						// The block start is split into whole seconds and leftover milliseconds:
						// 3600250 ms becomes 3600 s and 250 ms.
						dataBlock.setTime(((int) (tempStamp / 1000)), ((short) (tempStamp % 1000)));

						int recordsUsed = 0;

						// Handing lastVals in and reading it back keeps the Steim2 differences
						// continuous across this channel's blocks and events.
						dataBlock.setLastValue(lastVals[chan]);
						recordsUsed = dataBlock.compress_steim2(false);
						lastVals[chan] = dataBlock.getLastValue();

						String rawFileName = dataBlock.makeFileName((int) (tempStamp / 1000),
								stationName.getBytes(),
								networkCode.getBytes(),
								locationCode.getBytes(),
								chan + 1,
								channelID.getBytes(),
								false, true, true, 0, false);
						// The output directory comes from the block's start date in GMT and is
						// created if missing.
						String modDir = modifiedDirectory(this.evtOutputDir, tempStamp, "evt_1");
						File evtPathToFile = new File(modDir);
						if (!evtPathToFile.isDirectory()) {
							evtPathToFile.mkdirs();
						}
						boolean append = false;
						if (_cimarron) {
							File testFile = new File(modDir + rawFileName);
							// An existing file with the same name is appended to instead of
							// replaced.
							if (testFile.exists()) {append = true;}
							DataOutputStream outputByteStream = new
								DataOutputStream(
								new BufferedOutputStream(
									new FileOutputStream(modDir + rawFileName,append)));
							try {
							miniSeedData = dataBlock.getCompressedData();
							// getDataRecLen is bytes per record, and dividing by 4 gives 32-bit
							// words per record; 512-byte records with 3 records used give 384 ints
							// written.
							int lim = (dataBlock.getDataRecLen() / 4) * recordsUsed;
							for (int irec = 0; irec < lim; irec++) {
								outputByteStream.writeInt(miniSeedData.get(irec));
							}
							outputByteStream.flush();
							} finally {
								outputByteStream.close();
							}
							miniSeedData.cleanup();
							miniSeedData = null;
							dataBlock = null;
						}

						// the next block starts with this scan, which is appended below
						startData = new int[0];
						// The boundary scan's own samples are appended just below, so they open
						// the new block.
						tempStamp = nextData.getNominalStartTime();
					}

					// The samples of nextData are appended by growing startData: 200 held plus 100
					// new gives 300.
					int[] tempData2 = new int[startData.length];
					int[] tempData3 = nextData.getSamples();
					System.arraycopy(startData,0,tempData2,0,startData.length);
					startData = new int [startData.length + nextData.getNSamples()];
					System.arraycopy(tempData2, 0, startData, 0, tempData2.length);
					System.arraycopy(tempData3, 0, startData, tempData2.length, endLength);
				}

				// The final block holds everything since the last hour mark, or the whole event if
				// none was crossed, and is written the same way.
				dataBlock = new MiniSeedChannelHolder(startData.length, MSEED_EXP, sps);
				dataBlock.setStationName(stationName.getBytes());
				dataBlock.setNetworkCode(networkCode.getBytes());
				dataBlock.setLocationCode(locationCode.getBytes());
				int max = startData.length;
				FileBasedTempDataArray test = new FileBasedTempDataArray("samples", max, max);

				for (int k = 0; k < max; k++) {
					test.set(startData[k], k);
					test.setClock((byte) 100, k);
				}
				dataBlock.loadData(test);
				test.cleanup();
				dataBlock.setChannelName(channelID.getBytes());
				dataBlock.setTime(((int) (tempStamp / 1000)), ((short) (tempStamp % 1000)));

				int recordsUsed = 0;

				dataBlock.setLastValue(lastVals[chan]);
				recordsUsed = dataBlock.compress_steim2(false);
				lastVals[chan] = dataBlock.getLastValue();

				String rawFileName = dataBlock.makeFileName((int) (tempStamp / 1000),
						stationName.getBytes(),
						networkCode.getBytes(),
						locationCode.getBytes(),
						chan + 1,
						channelID.getBytes(),
						false, true, true, 0, false);
				String modDir = modifiedDirectory(this.evtOutputDir, tempStamp, "evt_1");
				File evtPathToFile = new File(modDir);
				if (!evtPathToFile.isDirectory()) {
					evtPathToFile.mkdirs();
				}
				boolean append = false;
				if (_cimarron) {
					File testFile = new File(modDir + rawFileName);
					if (testFile.exists()) {append = true;}
					DataOutputStream outputByteStream = new
						DataOutputStream(
						new BufferedOutputStream(
							new FileOutputStream(modDir + rawFileName,append)));
					try {
					miniSeedData = dataBlock.getCompressedData();
					int lim = (dataBlock.getDataRecLen() / 4) * recordsUsed;
					for (int irec = 0; irec < lim; irec++) {
						outputByteStream.writeInt(miniSeedData.get(irec));
					}
					outputByteStream.flush();
					} finally {
						outputByteStream.close();
					}
					miniSeedData.cleanup();
					miniSeedData = null;
					dataBlock = null;
				}
			}
		}
		catch (Exception e) {
			// On failure the error is logged and any temporary storage still held is released.
			UserMsg.error("Error writing event data: " + e);
			if (dataBlock != null) {
				dataBlock.cleanup();
				dataBlock = null;
			}
			if (miniSeedData != null) {
				miniSeedData.cleanup();
				miniSeedData = null;
			}
		}
	}


	/**
	 * Formats an epoch-millisecond time as "yyyy-MM-dd HH:mm:ss" in GMT; 3661000 ms has the time
	 * part 01:01:01.
	 */
	protected String formatTimeString(long time_ms) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(time_ms));
    }

	/**
	 * A flat scan index i maps to channel i/numFreq and frequency i%numFreq; with numFreq 3, index
	 * 7 is channel 2, frequency 1. Returns true if any value strictly exceeds its threshold. A
	 * pair's first exceedance since the last eventReport reset adds one to its day count and to
	 * TotalExceeds.
	 */
	public boolean srcTriggerCheck(RMSData[] values) {
		boolean check = false;
		for (int i = 0; i < values.length; i++) {
			int ch = i / numFreq;
			int frequency = i % numFreq;
			if (values[i].getValue() > srcTH[i]) {
				check = true;
				if (!srcExceedCheck[frequency][ch]) {
					srcExceedCheck[frequency][ch] = true;
					srcDayCfg.setValue("SrcExceedCountF"+frequency+"C"+ch, "" + (Misc.atoi(srcDayCfg.getValue("SrcExceedCountF"+frequency+"C"+ch, "0")) + 1));
					srcDayCfg.setValue("TotalExceeds", "" + (Misc.atoi(srcDayCfg.getValue("TotalExceeds", "0")) + 1));
				}
			}
			// Peaks are tracked whether or not a threshold is crossed, so the event report shows
			// every pair's highest value. Values at or below zero never replace the initial zero.
			if (values[i].getValue() > sourceExceedances[frequency][ch]) {
				sourceExceedances[frequency][ch] = values[i].getValue();
			}
		}
		if (check) {
			return true;
		}
		return false;
	}

    /**
     * Structure version of srcTriggerCheck: index i maps to structure i/numFreq and frequency
     * i%numFreq, checked against strTH and counted in strDayCfg.
     */
    public boolean strTriggerCheck(RMSData[] values) {
		boolean check = false;
		for (int i = 0; i < values.length; i++) {
			int st = i / numFreq;
			int frequency = i % numFreq;
			if (values[i].getValue() > strTH[i]) {
				check = true;
				if (!strExceedCheck[frequency][st]) {
					strExceedCheck[frequency][st] = true;
					strDayCfg.setValue("StrExceedCountF"+frequency+"S"+st, "" + (Misc.atoi(strDayCfg.getValue("StrExceedCountF"+frequency+"S"+st, "0")) + 1));
					strDayCfg.setValue("TotalStructExceeds", "" + (Misc.atoi(strDayCfg.getValue("TotalStructExceeds", "0")) + 1));
				}
			}
			if (values[i].getValue() > structExceedances[frequency][st]) {
				structExceedances[frequency][st] = values[i].getValue();
			}
		}
		if (check) {
			return true;
		}
		return false;
	}

	/**
	 * Write a debugging message to stdout.
	 *
	 * @param dbgMsg the debugging string
	 */
	public void debugMsg(String dbgMsg) {

		if (this.DEBUG) {
			System.out.println("" + dbgMsg);
		}
	}

	/**
	 * Matches a packet to its channel by comparing getUniqId with the channel's unique id turned
	 * into a string, and stores a clone. A second packet for the same channel before the scan is
	 * complete replaces the first. When every slot is filled, a copy of the slot array is queued
	 * and the slots are cleared.
	 */
	public void addRaw (SMARTSData data) {
		for (int i = 0; i < chInfoVector.size(); i++) {
			if (data.getUniqId().equals("" +((ChannelInfo) chInfoVector.elementAt(i)).getUniqueId())) {
				SMARTSData temp = (SMARTSData) data.clone();
				this.rawDataScan[i] = temp;
			}
			// Completeness is checked on every pass of the outer loop. After the scan is queued
			// the slots are null again, so a scan is queued only once.
			boolean scanFilled = true;
			for (int iii = 0; iii < this.rawDataScan.length; iii++) {
				if (this.rawDataScan[iii] == null) {
					scanFilled = false;
				}
			}

			if (scanFilled) {
				SMARTSData [] tempData = new SMARTSData[this.rawDataScan.length];
				for (int ii = 0; ii < this.rawDataScan.length; ii++) {
					tempData[ii] = this.rawDataScan[ii];
				}
				this.addRawScan(tempData);
				for (int ii = 0; ii < this.rawDataScan.length; ii++) {
					this.rawDataScan[ii] = null;
				}
			}
		}
	}


	/**
	 * Queues the caller's array itself; run later reads it and copies it.
	 */
	public void addRawScan(SMARTSData[] dataScan) {
		SMARTSData [] temp = (SMARTSData []) dataScan;
		incRawData.add(temp);
	}

	/**
	 * Makes a shallow copy of the array, so the caller may reuse its array while the RMSData
	 * objects stay shared, and queues it for run.
	 */
	public void newRMS (RMSData[] values) {
		RMSData[] temp = new RMSData[values.length];
		for (int i = 0; i < values.length; i++) {
			temp[i] = values[i];
		}
		incRMSVector.add(temp);
	}


	/**
	 * Same shallow copy as newRMS, queued for the structure side.
	 */
	public void newStructRMS (RMSData[] values) {
		RMSData[] temp = new RMSData[values.length];
		for (int i = 0; i < values.length; i++) {
			temp[i] = values[i];
		}
		incStructRMSVector.add(temp);
	}

	/**
	 * Right-pads with spaces to at least the given width. Longer text is left as it is, so "FREQ"
	 * at 6 gives "FREQ  " while a 7-character name fills its column completely.
	 */
	private String padTo(String oldText, int characters) {
		StringBuffer returnBuffer = new StringBuffer(oldText);
		while (returnBuffer.length() < characters) {
			returnBuffer.append(' ');
		}
		return (returnBuffer.toString());
	}


	/**
	 * Builds newBase + moduleName/Data/D followed by the year mod 100, the month and the day of
	 * the given time in GMT, each formatted by Misc.itoa with width 2, ending in a separator.
	 * newBase is joined as it is, so it must end with a separator.
	 */
	public String modifiedDirectory(String newBase, long tempStamp, String moduleName) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(tempStamp));

		String mMod = Misc.itoa(cal.get(Calendar.YEAR) % 100, 2) +
		                   Misc.itoa((cal.get(Calendar.MONTH) + 1),2) +
		                   Misc.itoa(cal.get(Calendar.DAY_OF_MONTH),2);
		String mod2 = moduleName + Misc.FILESEP + "Data" + Misc.FILESEP + "D";
		String modDir = mod2 + mMod;

		String fullDir = newBase + modDir;

		return (fullDir + Misc.FILESEP);
	}



    /**
     * Holds no state of its own: its methods read and write the enclosing manager's day configs
     * and counters.
     */
    public class Day {

    	public void Day() {

    	}

        /**
         * Appends a name to SrcDayFiles: the first name is stored alone, and later ones follow ",
         * ", so adding a and then b gives "a, b".
         */
        public void addRecord(String recordName) {
        	recordName = "" + recordName;
        	if (srcDayCfg.getValue("SrcDayFiles", "").length() == 0) {
        		srcDayCfg.setValue("SrcDayFiles", "" +recordName);
        	} else {
        		srcDayCfg.setValue("SrcDayFiles", srcDayCfg.getValue("SrcDayFiles") + ", " + recordName);
        	}
        }
        
        /**
         * Same list building for StrDayFiles in the structure day config.
         */
        public void addStructRecord(String recordName) {
        	recordName = "" + recordName;
        	if (strDayCfg.getValue("StrDayFiles", "").length() == 0) {
        		strDayCfg.setValue("StrDayFiles", "" +recordName);
        	} else {
        		strDayCfg.setValue("StrDayFiles", strDayCfg.getValue("StrDayFiles") + ", " + recordName);
        	}
        }


        /**
         * Writes the daily text report, and a PDF if requested, for the day that contains
         * startStamp, then zeroes that side's day counters. Any failure is logged. The counter
         * reset sits after the writing, so a failure earlier in the try leaves the counts in
         * place.
         */
        public void writeDayReport(long startStamp, boolean isStructure) {
        	
        	// Floors to UTC midnight: 90000000 becomes 86400000.
        	startStamp = (startStamp / 86400000) * 86400000;
        	Date tempDate = null;
        	String dayFileName = "";
        	boolean strDay = isStructure;
        	tempDate = new Date(startStamp);
        	SimpleDateFormat simpleDayFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    		simpleDayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		String dayStamp = simpleDayFormat.format(tempDate);

    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date(startStamp));

            String outputDir = "";

            // Reports go under a year/month directory whose month number has no leading zero.
            if (strDay) {
            	outputDir = rptOutputDir + "daily/structure/" +
    				cal.get(Calendar.YEAR) +
    				"/" +
    				(cal.get(Calendar.MONTH) + 1) +
    				"/";
            } else {
            	outputDir = rptOutputDir + "daily/source/" +
				cal.get(Calendar.YEAR) +
				"/" +
				(cal.get(Calendar.MONTH) + 1) +
				"/";
            }
    		File checkDir = new File(outputDir);
    		if (checkDir.isDirectory() != true) {
    			checkDir.mkdirs();
    		}

    		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
    		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

    		String stringNow = sdf2.format(tempDate);
    		// Because the stamp is floored, the time part of the name is always 000000.
    		String mainFileName = stringNow + ".daily";
    		mainFileName = outputDir + mainFileName + ".txt";
    		BufferedWriter evtWriter = null;
    		try {

    			SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
    			dateF.setTimeZone(TimeZone.getTimeZone("UTC"));

    			evtWriter = new BufferedWriter(new FileWriter(mainFileName));

    			evtWriter.write("DAILY REPORT");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write("DATE: " + dateF.format(tempDate) + "UTC");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			String string = "";
    			if (strDay) {
    				string = "NUMBER OF EXCEEDANCES: " + strDayCfg.getValue("TotalStructExceeds", "0");
    			} else {
    				string = "NUMBER OF EXCEEDANCES: " + srcDayCfg.getValue("TotalExceeds", "0");
    			}
    			evtWriter.write("" + string);
    			evtWriter.newLine();
    			evtWriter.newLine();
    			string = "";
    			if (strDay) {
    				string = "NUMBER OF STRUCTURE EVENTS: " + strDayCfg.getValue("StrEvtCount", "0");
    				evtWriter.write("" + string);
    			} else {
    				string = "NUMBER OF SOURCE EVENTS: " + srcDayCfg.getValue("SrcEvtCount", "0");
    				evtWriter.write("" + string);
    			}
    			evtWriter.newLine();
    			evtWriter.newLine();
    			if (strDay) {
    				evtWriter.write("EVENT FILES CREATED: ");
    				evtWriter.write("" + strDayCfg.getValue("StrDayFiles", ""));
    			} else {
    				evtWriter.write("EVENT FILES CREATED: ");
    				evtWriter.write("" +srcDayCfg.getValue("SrcDayFiles", ""));
    			}
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write("TABLE OF NUMBER OF EXCEEDANCES");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write(padTo("FREQ", 6));
    			// Header row: "FREQ" followed by the frequency numbers 1..numFreq in 6-character
    			// columns.
    			for (int t = 0; t < numFreq; t++) {
    				String number = "" +(t+1);
    				evtWriter.write(padTo(number, 6));
    			}

    			evtWriter.newLine();
    			// One row per structure or channel, followed by its day exceedance count for each
    			// frequency.
    			if (strDay) {
    				for (int z = 0; z < numStruct; z++) {
    					String text = (String) chMap.get("S"+ (z+1) + "_ChannelName");
    					evtWriter.write(padTo(text, 6));
    					for (int zz = 0; zz<numFreq; zz++) {
    						text="" +strDayCfg.getValue("StrExceedCountF"+zz+"S"+z, "0");
    						evtWriter.write(padTo(text, 6));
    					}
    					evtWriter.newLine();
    				}
    			} else {
    				for (int s = 0; s < numChannels; s++) {
    					String text = ""+((ChannelInfo) chInfoVector.elementAt(s)).getChannelId();
    					evtWriter.write(padTo(text, 6));
    					for (int q = 0; q < numFreq; q++) {
    						text="" +srcDayCfg.getValue("SrcExceedCountF"+q+"C"+s, "0");
    						evtWriter.write(padTo(text, 6));
    					}
    					evtWriter.newLine();
    				}
    			}
    			// Each corner value is split on runs of spaces and its third and fourth tokens are
    			// printed, so every "Freq n Corners" entry needs at least four tokens; "x y 5 10"
    			// prints "5,10".
    			for (int ff = 0; ff < numFreq; ff++) {
    				String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
    				String [] medTokens = corners.split("[ ]{1,}");
    				evtWriter.write("Frequency " + (ff+1) + " Corners: " + medTokens[2] + "," + medTokens[3]);
    				evtWriter.newLine();
    			}

    			// create pdf here, if requested.

    			if (rptFormat.equals("PDF")) {
    				KPdfWriter pdf = new KPdfWriter();
    				pdf.initDoc(new String(outputDir + stringNow + ".daily.pdf"), true, true);
    				pdf.setBookmark("DAILY REPORT");
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 18, Font.BOLD));
    				pdf.setLandscape(true, true);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("DAILY REPORT" + EOL + EOL);

    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("DATE: "+dateF.format(tempDate) + " UTC"+ EOL + EOL);

    				if (strDay) {
    					string = "NUMBER OF EXCEEDANCES: " + strDayCfg.getValue("TotalStructExceeds", "0");
        			} else {
        				string = "NUMBER OF EXCEEDANCES: " + srcDayCfg.getValue("TotalExceeds", "0");
        			}
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("" + string + EOL);

    				if (strDay) {
        				string ="NUMBER OF STRUCTURE EVENTS: " + strDayCfg.getValue("StrEvtCount", "0");
        			} else {
        				string ="NUMBER OF SOURCE EVENTS: " + srcDayCfg.getValue("SrcEvtCount", "0");
        			}
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("" + string + EOL + EOL);
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("TABLE OF NUMBER OF EXCEEDANCES:" + EOL + EOL);

    				if (strDay) {
    					// The table has two extra rows, one for the frequency header and one for
    					// the corners, and numFreq+1 columns counting the name column.
    					pdf.makeTable(numStruct + 2, numFreq + 1, 100);
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					pdf.tableCell("Freq");
    					for (int t = 0; t < numFreq; t++) {
    						String number = "" +(t+1);
    						pdf.tableCell(number);
    					}
    					pdf.tableCell("Corners");
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					for (int ff = 0; ff < numFreq; ff++) {
							String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
							String [] medTokens = corners.split("[ ]{1,}");
							pdf.tableCell(" " + medTokens[2] + "," + medTokens[3]);
    					}
    					for (int z = 0; z < numStruct; z++) {
        					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
							pdf.cellColor(BaseColor.LIGHT_GRAY);
        					pdf.tableCell((String) chMap.get("S"+ (z+1) + "_ChannelName"));
        					for (int zz = 0; zz<numFreq; zz++) {
    							// Pairs with a nonzero day count are shaded yellow, which the
    							// legend line explains.
    							if (Misc.atoi(strDayCfg.getValue("StrExceedCountF"+zz+"S"+z, "0")) > 0) {
    								pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
    								pdf.cellColor(BaseColor.YELLOW);
    							} else {
    								pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
    								pdf.cellColor(BaseColor.WHITE);
    							}
    							pdf.tableCell("" +strDayCfg.getValue("StrExceedCountF"+zz+"S"+z, "0"));
        					}
        				}

    					pdf.addTable();
    				} else {
    					pdf.makeTable(numChannels + 2, numFreq + 1, 100);
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					pdf.tableCell("Freq");
    					for (int t = 0; t < numFreq; t++) {
    						String number = "" +(t+1);
    						pdf.tableCell(number);
    					}
    					pdf.tableCell("Corners");
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					for (int ff = 0; ff < numFreq; ff++) {
							String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
							String [] medTokens = corners.split("[ ]{1,}");
							pdf.tableCell(" " + medTokens[2] + "," + medTokens[3]);
    					}
        				for (int s = 0; s < numChannels; s++) {
        					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
							pdf.cellColor(BaseColor.LIGHT_GRAY);
        					pdf.tableCell("" +((ChannelInfo) chInfoVector.elementAt(s)).getChannelId());
        					for (int q = 0; q < numFreq; q++) {
    							if (Misc.atoi(srcDayCfg.getValue("SrcExceedCountF"+q+"C"+s, "0")) > 0) {
    								pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
    								pdf.cellColor(BaseColor.YELLOW);
    							} else {
    								pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
    								pdf.cellColor(BaseColor.WHITE);
    							}
    							pdf.tableCell("" +srcDayCfg.getValue("SrcExceedCountF"+q+"C"+s, "0"));
        					}
        				}

    					pdf.addTable();
    				}

      				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
   					String  stringy = "CHANNEL-FREQUENCY PAIRS THAT HAVE EXCEEDED THRESHOLD LIMITS TODAY ARE HIGHLIGHTED IN YELLOW";
    				pdf.printPdfPage(stringy + EOL + EOL);


      				if (strDay) {
        				string = "EVENT FILES CREATED: " + strDayCfg.getValue("StrDayFiles", "");
    				} else {
    					string = "EVENT FILES CREATED: " + srcDayCfg.getValue("SrcDayFiles", "");
    				}
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("" + string + EOL + EOL);
    				pdf.close();

    				// Announces the new PDF's path with type pdf.
    				Parameters params = new Parameters();
    				params.setValue("Argc", "3");
    				params.setValue("Argv0", "NewFile");
    				params.setValue("Argv1", outputDir + stringNow + ".daily.pdf");
    				params.setValue("Argv2", "pdf");

    				SMARTSModule.broadcast(params);
    			}
    			// Zeroing the counters here makes the report the end of that day's statistics; run
    			// or checkDay then stores the new day index.
    			if (strDay) {
    				strDayCfg.setValue("StrEvtCount", "0");
    				strDayCfg.setValue("TotalStructExceeds", "0");
    				strDayCfg.setValue("StrDayFiles", "");
    				for (int s = 0; s < numStruct; s++) {
    					for (int f = 0; f < numFreq; f++) {
    						strDayCfg.setValue("StrExceedCountF"+f+"S"+s, "0");
    					}
    				}
    			} else {
    				srcDayCfg.setValue("TotalExceeds", "0");
    				srcDayCfg.setValue("SrcEvtCount", "0");
    				srcDayCfg.setValue("SrcDayFiles", "");
    				for (int s = 0; s < numChannels; s++) {
    					for (int f = 0; f < numFreq; f++) {
    						srcDayCfg.setValue("SrcExceedCountF"+f+"C"+s, "0");
    					}
    				}
    			}

    			evtWriter.flush();
    			evtWriter.close();
    			evtWriter = null;

    			} catch (Exception e) {
    				// Any failure in writing the text or the PDF ends up here, and the counters
    				// are not reset.
    				UserMsg.error("Problem writing event report. Exception: " + e);
    			} finally {
    				if (evtWriter != null) {
    					try { evtWriter.close(); } catch (Exception e) { }
    				}
    			}


        }
    }


    /**
     * Collects the RMS scans of one event, pre-event history first, and writes them out as RMS
     * files and reports.
     */
    public class VIMEvent {

    	Vector evtRMSVector = new Vector();
    	Vector evtStrRMSVector = new Vector();


    	/**
    	 * Copies the last preEvent scans of each history, so it must be built right after the
    	 * trigger, before the event loop adds more scans.
    	 */
    	public VIMEvent() {

    		int tempPre = VIMEventManager.this.preEvent;

    		for (int i = RMSVector.size()- tempPre; i < RMSVector.size(); i++) {
    			RMSData [] tempData = (RMSData[]) RMSVector.elementAt(i);
    			RMSData [] copy = new RMSData[tempData.length];
    			for (int ii = 0; ii < copy.length; ii++) {
    				copy[ii] = tempData[ii];
    			}
    			evtRMSVector.add(copy);
    		}

    		if (struct) {
    			for (int i = structRMSVector.size()- tempPre; i < structRMSVector.size(); i++) {
    				RMSData [] tempData = (RMSData[]) structRMSVector.elementAt(i);
    				RMSData [] copy = new RMSData[tempData.length];
    				for (int ii = 0; ii < copy.length; ii++) {
    					copy[ii] = tempData[ii];
    				}
    				evtStrRMSVector.add(copy);
    			}

    		}

    	}

    	/**
    	 * Appends a shallow copy of one source scan to the event.
    	 */
    	public void addRMS(RMSData[] vector) {
    		RMSData[] evtRMS = new RMSData[vector.length];
    		for (int i = 0; i < vector.length; i++) {
    			evtRMS[i] = vector[i];
    		}
    		evtRMSVector.add(evtRMS);

    	}

    	/**
    	 * Appends a shallow copy of one structure scan to the event.
    	 */
    	public void addStructRMS(RMSData[] vector) {
    		RMSData[] strEvtRMS = new RMSData[vector.length];
    		for (int i = 0; i < vector.length; i++) {
    			strEvtRMS[i] = vector[i];
    		}
    		evtStrRMSVector.add(strEvtRMS);

    	}

    	/**
    	 * Writes the source RMS scans to text files, with a new file at each whole hour. Each
    	 * finished file is zipped, and the plain file is deleted. Then the event report is
    	 * written, and the structure side follows when enabled. Finally eventComplete is set,
    	 * which ends run's event loop. Errors are logged and the method still returns true.
    	 */
    	public boolean eventWrite() {



    		// The first file is named after the oldest pre-event scan.
    		long startStamp = ((RMSData[]) evtRMSVector.elementAt(0))[0].getStartTime();
    		String fileName = makeFileName(startStamp, false);
    		// Printing each event data in its respective file.
    		double startTime = startStamp / 1.0;
    		try {
    			srcBW = new BufferedWriter(new FileWriter(fileName));
    			writeHeader(startStamp, srcBW, false);
    			for (int i = 0; i < evtRMSVector.size(); i++) {
    				RMSData[] tempData = (RMSData[]) evtRMSVector.elementAt(i);
    				// A scan starting at a whole hour closes and zips the current file and starts
    				// a new one with its own header.
    				if ((tempData[0].getStartTime() % 3600000) == 0) {
    					srcBW.flush();
    					srcBW.close();
    					zipFiles(fileName);
    					startStamp = tempData[0].getStartTime();
    					fileName = makeFileName(startStamp, false);
    					srcBW = new BufferedWriter(new FileWriter(fileName));
    					writeHeader(startStamp, srcBW, false);
    				}
    				// One line per scan, with values comma-separated in flat order ch*numFreq+f.
    				for (int j = 0; j < tempData.length; j++) {
    					srcBW.write("" +tempData[j].getValue());
    					if (j != tempData.length - 1) {srcBW.write(",");}

    				}
    				srcBW.newLine();
    			}
    			srcBW.flush();
    			srcBW.close();
    			zipFiles(fileName);
    		} catch (Exception e) {
    			UserMsg.error("Problem writing to data file. Exception: " + e);
    			if (srcBW != null) {
    				try { srcBW.close(); } catch (Exception ex) { }
    			}
    		}

    		// startStamp is now the start of the last file, not the first. For an event from
    		// 3590000 to 3700000 split at 3600000, the report is stamped 3600000.
    		eventReport(startStamp, false);


    		if (struct) {
    			// Same writing procedure for the structure scans, into the RMS/structure
    			// directory.
    			startStamp = ((RMSData[]) evtStrRMSVector.elementAt(0))[0].getStartTime();
	    		startTime = startStamp / 1.0;
	    		fileName = makeFileName(startStamp, true);


    			// makeFileName has already added this name to the source list; this call also adds
    			// it to the structure list.
    			newDay.addStructRecord(fileName);
	    		try {
	    			structBW = new BufferedWriter(new FileWriter(fileName));
	    			writeHeader(startStamp, structBW, true);
	    			for (int i = 0; i < evtStrRMSVector.size(); i++) {
	    				RMSData[] tempData = (RMSData[]) evtStrRMSVector.elementAt(i);
	    				if ((tempData[0].getStartTime() % 3600000) == 0) {
	    					structBW.flush();
	    					structBW.close();
	    					zipFiles(fileName);
	    					startStamp = tempData[0].getStartTime();
	    					fileName = makeFileName(startStamp, true);
	    		        	newDay.addStructRecord(fileName);
	    					structBW = new BufferedWriter(new FileWriter(fileName));
	    					writeHeader(startStamp, structBW, true);
	    				}
	    				for (int j = 0; j < tempData.length; j++) {
	    					structBW.write("" +tempData[j].getValue());
	    					if (j != tempData.length - 1) {structBW.write(",");}

	    				}
	    				structBW.newLine();
	    			}
	    	    	structBW.flush();
	    	    	structBW.close();
	    	    	zipFiles(fileName);
	    		} catch (Exception e) {
	    			UserMsg.error("Problem writing to data file. Exception: " + e);
	    			if (structBW != null) {
	    				try { structBW.close(); } catch (Exception ex) { }
	    			}
	    		}
    			eventReport(startStamp, true);
    		}

    		// Set whatever happened above, so the event always ends after one write attempt.
    		eventComplete = true;
    		return true;
    	}


        /**
         * Writes fullName + ".zip" holding one entry named after the file's base name, copying in
         * 16384-byte chunks. The plain file is deleted only after both streams are closed, and on
         * any error it is kept while the streams are closed quietly.
         */
        public void zipFiles(String fullName) {
            ZipOutputStream zip = null;
            BufferedInputStream in = null;
            try {
                String inputFile = fullName;
                String outputFile = fullName + ".zip";
                zip = new ZipOutputStream(new FileOutputStream(outputFile));
                final File keepFile = new File(inputFile);
                zip.putNextEntry(new ZipEntry(keepFile.getName()));
                in = new BufferedInputStream(new FileInputStream(inputFile));
                byte[] readBuffer = new byte[16384];
                int bytesIn = 0;

                while((bytesIn = in.read(readBuffer)) >=0) {
                    zip.write(readBuffer, 0, bytesIn);
                }
                zip.closeEntry();

                zip.close();
                in.close();
                File delFile = new File(inputFile);
                if (delFile.exists()) {
                    delFile.delete();
                }
            } catch (Exception ex) {

                UserMsg.error("Error writing to/creating zip file.  Exception: " + ex);
                if (in != null) {
                    try { in.close(); } catch (Exception e) { }
                }
                if (zip != null) {
                    try { zip.close(); } catch (Exception e) { }
                }

            }

        }



    	/**
    	 * Writes the text event report, and a PDF if requested, from the peak and flag arrays of
    	 * one side. It then clears those arrays, so the next event starts fresh, and announces the
    	 * text file. The stamp names the file and sets the year/month directory.
    	 */
    	public boolean eventReport(long startStamp, boolean isStructure) {
    		String fileName = "";
    		boolean strDay = isStructure;
    		String writeLine = "";
    		Vector exceedances = null;
    		Date tempDate = new Date(startStamp);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    		String tempFileName = sdf.format(tempDate);

    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date(startStamp));

            String outputDir = "";
            if (strDay) {
            	outputDir = rptOutputDir + "event/structure/" +
    				cal.get(Calendar.YEAR) +
    				"/" +
    				(cal.get(Calendar.MONTH) + 1) +
    				"/";
            } else {
            	outputDir = rptOutputDir + "event/source/" +
				cal.get(Calendar.YEAR) +
				"/" +
				(cal.get(Calendar.MONTH) + 1) +
				"/";
            }
    		File checkDir = new File(outputDir);
    		if (checkDir.isDirectory() != true) {
    			checkDir.mkdirs();
    		}

    		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    		String stringNow = sdf.format(tempDate);
    		String mainFileName = stringNow + ".event";
    		fileName = mainFileName;
    		mainFileName = outputDir + mainFileName + ".txt";
    		BufferedWriter evtWriter = null;
    		try {
    			exceedances = new Vector();
    			// Labels are one-based "Ch<n>-F<m>", listed frequency by frequency: flag [0][1]
    			// gives "Ch2-F1".
    			if (strDay) {
    				for (int f = 0; f < numFreq; f++) {
    					for (int str = 0; str < numStruct; str++) {
	        				if (strExceedCheck[f][str]) {
	        					exceedances.add("Ch"+(str + 1)+"-F"+(f+1));
	        				}
	        			}
					}
    			} else {
	        		for (int f = 0; f < numFreq; f++) {
						for (int ch = 0; ch < numChannels; ch++) {
	        				if (srcExceedCheck[f][ch]) {
	        					exceedances.add("Ch"+(ch + 1)+"-F"+(f+1));
	        				}
	        			}
					}
    			}



    			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    			evtWriter = new BufferedWriter(new FileWriter(new String(outputDir + fileName + ".txt")));

    			evtWriter.write("EVENT REPORT");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write("TIME OF EVENT: " + sdf.format(tempDate) + " UTC");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			String string = "CHANNEL-FREQUENCY PAIRS EXCEEDED: ";
    			for (int i = 0; i < exceedances.size(); i++) {
    				string += exceedances.elementAt(i);
    				if (i != exceedances.size() - 1) {string += ",";}
    			}
    			evtWriter.write("" + string);
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write("TABLE OF RMS VALUES (in dB rel 10^-6 in/s):");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			// RMS values use 12-character columns, wider than the daily report's 6.
    			evtWriter.write(padTo("FREQ", 6));
    			for (int t = 0; t < numFreq; t++) {
    				String number = "" +(t+1);
    				evtWriter.write(padTo(number, 12));
    			}

    			evtWriter.newLine();
    			if (strDay) {
    				for (int z = 0; z < numStruct; z++) {
    					String text = (String) chMap.get("S"+ (z+1) + "_ChannelName");
    					evtWriter.write(padTo(text, 6));
    					for (int zz = 0; zz<numFreq; zz++) {
	    					if (strExceedCheck[zz][z]) {
	    						// Peaks of pairs that crossed their threshold are shown in
	    						// brackets, as the legend line states.
	    						text="[" +structExceedances[zz][z]+"]";
	    						evtWriter.write(padTo(text, 12));
	    					} else {
	    						text="" +structExceedances[zz][z];
	    						evtWriter.write(padTo(text, 12));
	    					}
    					}
	        			evtWriter.newLine();
    				}
    			} else {
    				for (int s = 0; s < numChannels; s++) {
    					String text = ""+((ChannelInfo) chInfoVector.elementAt(s)).getChannelId();
    					evtWriter.write(padTo(text, 6));
    					for (int q = 0; q < numFreq; q++) {
	    					if (srcExceedCheck[q][s]) {
	    						text="[" +sourceExceedances[q][s]+"]";
	    						evtWriter.write(padTo(text, 12));
	    					} else {
	    						text="" +sourceExceedances[q][s];
	    						evtWriter.write(padTo(text, 12));
	    					}
    					}
	        			evtWriter.newLine();
    				}
    			}
    			evtWriter.newLine();
    			evtWriter.newLine();
    			evtWriter.write("LEGEND: Channel-Frequency pairs that exceeded threshold are in [ ] brackets");
    			evtWriter.newLine();
    			evtWriter.newLine();
    			for (int ff = 0; ff < numFreq; ff++) {
    				String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
    				String [] medTokens = corners.split("[ ]{1,}");
    				evtWriter.write("Frequency " + (ff+1) + " Corners: " + medTokens[2] + "," + medTokens[3]);
    				evtWriter.newLine();
    			}

    			evtWriter.flush();
    			evtWriter.close();
    			evtWriter = null;

    			} catch (Exception e) {
    				UserMsg.error("Problem writing event report. Exception: " + e);
    			}

    		// The writer is still non-null here only when the try above failed after opening it.
    		if (evtWriter != null) {
    			try { evtWriter.close(); } catch (Exception e) { }
    		}
			// create pdf here, if requested.
    		try {
    			// Same exact "PDF" check as the daily report; cells are shaded yellow where the
    			// pair crossed its threshold.
    			if (rptFormat.equals("PDF")) {
    				KPdfWriter pdf = new KPdfWriter();
    				pdf.initDoc(new String(outputDir + stringNow + ".event.pdf"), true, true);
    				pdf.setBookmark("EVENT REPORT");
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 18, Font.BOLD));
    				pdf.setLandscape(true, true);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("EVENT REPORT" + EOL + EOL);
    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("TIME OF EVENT: "+sdf.format(tempDate) + " UTC"+ EOL + EOL);
    				String stringy = "CHANNEL-FREQUENCY PAIRS EXCEEDED: ";
        			for (int i = 0; i < exceedances.size(); i++) {
        				stringy += exceedances.elementAt(i);
        				if (i != exceedances.size() - 1) {stringy += ",";}
        			}
        			pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("" + stringy + EOL + EOL);

    				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
    				pdf.printPdfPage("TABLE OF RMS VALUES (in dB rel 10^-6 in/s):" + EOL + EOL);

    				if (strDay) {
    					pdf.makeTable(numStruct + 2, numFreq + 1, 100);
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					pdf.tableCell("Freq");
    					for (int t = 0; t < numFreq; t++) {
    						String number = "" +(t+1);
    						pdf.tableCell(number);
    					}
    					pdf.tableCell("Corners");
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					for (int ff = 0; ff < numFreq; ff++) {
							String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
							String [] medTokens = corners.split("[ ]{1,}");
							pdf.tableCell(" " + medTokens[2] + "," + medTokens[3]);
    					}
    					for (int z = 0; z < numStruct; z++) {
        					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
							pdf.cellColor(BaseColor.LIGHT_GRAY);
        					pdf.tableCell((String) chMap.get("S"+ (z+1) + "_ChannelName"));
        					for (int zz = 0; zz<numFreq; zz++) {
	        					if (strExceedCheck[zz][z]) {
	        						pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
		    						pdf.cellColor(BaseColor.YELLOW);
	        					} else {
	        						pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
		    						pdf.cellColor(BaseColor.WHITE);
	        					}
	        					pdf.tableCell("" +structExceedances[zz][z]);
        					}
        				}
        				pdf.addTable();
    				} else {
    					pdf.makeTable(numChannels + 2, numFreq + 1, 100);
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					pdf.tableCell("Freq");
    					for (int t = 0; t < numFreq; t++) {
    						String number = "" +(t+1);
    						pdf.tableCell(number);
    					}
    					pdf.tableCell("Corners");
    					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.BOLD, BaseColor.BLACK));
    					pdf.cellColor(BaseColor.LIGHT_GRAY);
    					for (int ff = 0; ff < numFreq; ff++) {
							String corners = (String) chMap.get("Freq " + (ff+1) + " Corners");
							String [] medTokens = corners.split("[ ]{1,}");
							pdf.tableCell(" " + medTokens[2] + "," + medTokens[3]);
    					}
        				for (int s = 0; s < numChannels; s++) {
        					pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK));
							pdf.cellColor(BaseColor.LIGHT_GRAY);
        					pdf.tableCell("" +((ChannelInfo) chInfoVector.elementAt(s)).getChannelId());
        					for (int q = 0; q < numFreq; q++) {
	        					if (srcExceedCheck[q][s]) {
	        						pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
		    						pdf.cellColor(BaseColor.YELLOW);
	        					} else {
	        						pdf.cellFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.BLACK));
		    						pdf.cellColor(BaseColor.WHITE);
	        					}
	        					pdf.tableCell("" +sourceExceedances[q][s]);
        					}
        				}
        				pdf.addTable();
    				}

      				pdf.setFont(new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL));
    				pdf.setNewPage(false);
    				pdf.setEndPage(false);
   					stringy = "EXCEEDED CHANNEL-FREQUENCY PAIRS HIGHLIGHTED IN YELLOW";
    				pdf.printPdfPage(stringy);
    				pdf.close();

    				Parameters params = new Parameters();
    				params.setValue("Argc", "3");
    				params.setValue("Argv0", "NewFile");
    				params.setValue("Argv1", outputDir + stringNow + ".event.pdf");
    				params.setValue("Argv2", "pdf");

    				SMARTSModule.broadcast(params);
    			}
    		} catch (Exception e) {
    			UserMsg.error("Problem writing event report. Exception: " + e);
    		}
    			// Flags and peaks are cleared even when writing failed. After this, a pair's next
    			// exceedance counts again in the day totals.
    			if (strDay) {
	    			for (int f = 0; f < numFreq; f++) {
	    				for (int z = 0; z < numStruct; z++) {
	    					strExceedCheck[f][z] = false;
	    					structExceedances[f][z] = 0;
	    				}
	    			}
    			} else {
	    			for (int f = 0; f < numFreq; f++) {
	    				for (int ch = 0; ch < numChannels; ch++) {
	    					srcExceedCheck[f][ch] = false;
	    					sourceExceedances[f][ch] = 0;
	    				}
	    			}
    			}


    		// The text report path is broadcast with type vimevent whether or not it was written.
    		Parameters params = new Parameters();
    		params.setValue("Argc", "3");
    		params.setValue("Argv0", "NewFile");
    		params.setValue("Argv1", outputDir + fileName + ".txt");
    		params.setValue("Argv2", "vimevent");

    		SMARTSModule.broadcast(params);


    		return true;

    	}



    	/**
    	 * Writes the ";Key=value" header lines; lines for structures appear only when isStructure
    	 * is true. A failure is logged and leaves a partial header, and the caller keeps writing
    	 * data lines.
    	 */
    	public void writeHeader(long startTimeMillis, BufferedWriter bw, boolean isStructure) {
    		BufferedWriter evtWriter = bw;
    		boolean strDay = isStructure;

    		try {
    			evtWriter.write(";Time=" +startTimeMillis);
    			evtWriter.newLine();
    			evtWriter.write(";NumberOfChannels=" + numChannels);
    			evtWriter.newLine();
    			if (strDay) {
    				evtWriter.write(";NumberOfStructureChannels=" + numStruct);
    				evtWriter.newLine();
    				evtWriter.write(";StructureStations=");
    				for (int i = 0; i < numStruct; i++) {
    					evtWriter.write("" + (String) chMap.get("Str"+(i+1)+"_StationCode"));
    					if (i != numStruct - 1) {
    						evtWriter.write(",");
    					}
    				}
    				evtWriter.newLine();
    			}
    			evtWriter.write(";NumberOfFilters=" + numFreq);
    			evtWriter.newLine();
    			evtWriter.write(";StationCodes=");
				for (int i = 0; i < numChannels; i++) {
					evtWriter.write("" +((ChannelInfo) chInfoVector.elementAt(i)).getStationName());
					if (i != numChannels - 1) {
						evtWriter.write(",");
					}
				}
				evtWriter.newLine();
				evtWriter.write(";NetworkCodes=");
				for (int i = 0; i < numChannels; i++) {
					evtWriter.write(""+ ((ChannelInfo) chInfoVector.elementAt(i)).getNetworkCode());
					if (i != numChannels - 1) {
						evtWriter.write(",");
					}
				}
				evtWriter.newLine();
				if (strDay) {
					evtWriter.write(";StructureNetworkCodes=");
					for (int i = 0; i < numStruct; i++) {
						evtWriter.write("" + (String) chMap.get("Str"+(i+1)+"_NetworkCode"));
						if (i != numStruct - 1) {evtWriter.write(",");}
					}
					evtWriter.newLine();
				}
				evtWriter.write(";ChannelIDs=");
				for (int i = 0; i < numChannels; i++) {
					evtWriter.write("" +((ChannelInfo) chInfoVector.elementAt(i)).getChannelId());
					if (i != numChannels - 1) {
						evtWriter.write(",");
					}
				}
				evtWriter.newLine();
				if (strDay) {
					evtWriter.write(";StructureChannelIDs=");
					for (int i = 0; i < numStruct; i++) {
						evtWriter.write("" +(String) chMap.get("Str"+(i+1)+"_ChannelID"));
						if (i != numStruct - 1) {evtWriter.write(",");}
					}
					evtWriter.newLine();
				}
				evtWriter.write(";LocationCodes=");
				for (int i = 0; i < numChannels; i++) {
					evtWriter.write("" + ((ChannelInfo) chInfoVector.elementAt(i)).getLocationCode());
					if (i != numChannels - 1) {
						evtWriter.write(",");
					}
				}
				evtWriter.newLine();
				if (strDay) {
					evtWriter.write(";StructureLocationCodes=");
					for (int i = 0; i < numStruct; i++) {
						evtWriter.write("" +(String) chMap.get("Str"+(i+1)+"_LocationCode"));
						if (i != numStruct - 1) {evtWriter.write(",");}
					}
					evtWriter.newLine();
				}
				// Reads each channel's clock quality from the runtime parameters, using this
				// module's ID and the 1-based channel number, and stores it on the ChannelInfo.
				// For structure files it also copies the value into chMap for every structure
				// mapped from that channel, which the StructureClockQuality line reads next, so
				// this loop must come first.
				evtWriter.write(";ClockQuality=");
				for (int i = 0; i < numChannels; i++) {
					String temp = RuntimeParams.getParams().getValue(
						ParamsList.tokenize(
						ParamsList.tokenize("$sta$.LocalClockQuality", "sta",_smartsID),"ch",""+(i+1)), "");
					((ChannelInfo) chInfoVector.elementAt(i)).setClockQuality(Misc.atod(temp));
					if (strDay) {
						int [] tempStr = ((ChannelInfo) chInfoVector.elementAt(i)).getStructureMaps();
						for (int ii = 0; ii < tempStr.length; ii++) {
							chMap.put("Str"+tempStr[ii]+"_ClockQuality","" +((ChannelInfo) chInfoVector.elementAt(i)).getClockQuality());
						}
					}

					evtWriter.write("" + ((ChannelInfo) chInfoVector.elementAt(i)).getClockQuality());
					if (i != numChannels - 1) {
						evtWriter.write(",");
					}
				}
				evtWriter.newLine();
				if (strDay) {
					evtWriter.write(";StructureClockQuality=");
					for (int i = 0; i < numStruct; i++) {
						evtWriter.write(""  + (String) chMap.get("Str"+(i+1)+"_ClockQuality"));
						if (i != numStruct - 1) {evtWriter.write(",");}
					}
					evtWriter.newLine();
				}
    		} catch(Exception e) {
    			UserMsg.error("Problem writing header to event file.  Exception: " + e);
    		}
    	}

    	/**
    	 * Builds the RMS file path: the dated evt_1 directory plus RMS/structure/ or RMS/source/,
    	 * created if missing, and a name formed from the GMT time as yyyyMMddHHmmss.txt. Every
    	 * name it builds, source or structure, is also added to the SrcDayFiles list.
    	 */
    	public String makeFileName(long timeStamp, boolean isStructure) {

    		String returnString = "";
    		boolean strRep = isStructure;

    		Date tempDate = new Date(timeStamp);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    		String tempFileName = sdf.format(tempDate);
    		String evtFileName = tempFileName;
    		String evtModDir = modifiedDirectory(VIMEventManager.this.evtOutputDir, timeStamp, "evt_1");
    		if (strRep) {
    			evtModDir = evtModDir + "RMS/structure/";
    		} else {
    			evtModDir = evtModDir + "RMS/source/";
    		}
    		File evtPathToFile = new File(evtModDir);

    		if (evtPathToFile.isDirectory() != true) {
    			evtPathToFile.mkdirs();
    		}
    		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    		String stringNow = sdf.format(tempDate);
    		evtFileName = stringNow + ".txt";
    		newDay.addRecord(evtFileName);
    		returnString = evtModDir + evtFileName;

    		return returnString;
    	}
    	
    }

}
