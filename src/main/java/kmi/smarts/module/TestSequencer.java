/*
 * Runs a script of test commands against a set of digitizers and writes one report file per
 * digitizer from the results. onInit reads the configuration and any saved progress, then starts a
 * TestWorker thread. That thread waits for the module to be enabled and runs testLoop, which reads
 * the script line by line, substitutes loop variables and acts on each keyword: it broadcasts
 * commands, waits for set times, launches batch scripts and appends report directives. While
 * testLoop has a calibration or administrative window open, onArrival stores front-end status
 * snapshots in _calData and _adminData, and onBroadcast records a digitizer's removal from the
 * test. Before a restart, the script position, variables and recording times are saved with
 * setTransientParam so the next run can skip the lines already executed.
 */
package kmi.smarts.module;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.SystemCall;

public class TestSequencer extends SMARTSModule
{
	private static final int					BUSY_WAIT = 60;
	/**
	 * Fifteen minutes in milliseconds (900000). testLoop opens its calibration and administrative
	 * windows with the hex literal 0xdbba0L, which is the same value.
	 */
	private static final int					CALIBRATION_TIMER = 15 * 60 * 1000;
	/**
	 * Sensor-control bits that are ORed into the word passed to setSCBits. The lbb command uses
	 * the same values as literals, a1 = 0x01 up to ceb = 0x80, so "lbb a1+cea" builds 0x09.
	 */
	private static final int					SCBITS_A1 = 0x01;
	private static final int					SCBITS_A2 = 0x02;
	private static final int					SCBITS_A3 = 0x04;
	private static final int					SCBITS_CE_A = 0x08;
	private static final int					SCBITS_B1 = 0x10;
	private static final int					SCBITS_B2 = 0x20;
	private static final int					SCBITS_B3 = 0x40;
	private static final int					SCBITS_CE_B = 0x80;
	/**
	 * Flags above the low byte. On a unit that is not M+, setSCBits turns any word with 0x8000 set
	 * into 0 and otherwise keeps only the low byte, which drops 0x4000. The literal 32777 used by
	 * dac2span is 0x8009, and the 16522 used by mposspan is 0x408A.
	 */
	private static final int					SPCL_SCBITS = 0x8000;
	private static final int					MPOS_SCBITS = 0x4000;
	/**
	 * Numbered commands. For an M+ unit, the q330ssc argument that setSCBits computes through its
	 * switch falls in this same range of small numbers, but the switch writes them as plain
	 * literals.
	 */
	private static final int					MPLUS_CMD_ZERO_LEVEL = 0;
	private static final int					MPLUS_CMD_CHECK_LBB_PLUS = 1;
	private static final int					MPLUS_CMD_HR_PLUS_LEVEL = 3;
	private static final int					MPLUS_CMD_HR_MINUS_LEVEL = 4;
	private static final int					MPLUS_CMD_LR_PLUS_LEVEL = 5;
	private static final int					MPLUS_CMD_LR_MINUS_LEVEL = 6;
	private static final int					MPLUS_CMD_DAC_SPANX1 = 8;
	private static final int					MPLUS_CMD_DAC_SPANX2 = 9;
	private static final int					MPLUS_CMD_MPOS_OPEN = 10;
	private static final int					MPLUS_CMD_MPOS_ZERO = 11;
	private static final int					MPLUS_CMD_MPOS_PLUS = 12;
	private static final int					MPLUS_CMD_MPOS_MINUS = 13;
	private static final int					MPLUS_CMD_HR_PLUS_LEVEL_CMRR = 14;
	private static final int					MPLUS_CMD_HR_MINUS_LEVEL_CMRR = 15;
	private static final int					MPLUS_CMD_LR_PLUS_LEVEL_CMRR = 16;
	private static final int					MPLUS_CMD_LR_MINUS_LEVEL_CMRR = 17;

	// Primary support worker thread.
	private static class TestWorker extends Thread
	{
		/**
		 * The owning module. The thread only polls its state flags and then calls into it.
		 */
		private final TestSequencer		sequencer;

		private TestWorker(TestSequencer sequencer)
		{
			super();
			this.sequencer = sequencer;
		}

		/**
		 * Polls once a second until the module is enabled or told to quit, and then calls testLoop
		 * in both cases. testLoop checks isQuit itself, so after a quit it returns once its
		 * startup delay is over.
		 */
		public void run()
		{
			while (sequencer.isQuit() == false)
			{
				if (sequencer.isEnabled()) break;
				Misc.sleep(1000L);
			}
			// An exception out of testLoop is logged and not rethrown, so the shutdown below still
			// runs.
			try { sequencer.testLoop(); }
			catch (Exception e) { UserMsg.error(e); }
			// Reached after a normal return and after a logged exception alike. When the script
			// loop ends, the whole module factory goes down with it.
			SMARTSModuleFactory.shutdown();
		}
	}

	// Internal feature: deal with variables
	private class variable
	{
		/**
		 * A loop variable created by a "loop" line. _name is the token that tokenize substitutes,
		 * _value holds the current count as a decimal string, _limit is the last count to run, and
		 * _lineno is the script line of the loop statement that "next" rewinds to.
		 */
		String			_name;
		String			_value;
		int				_limit;
		int				_lineno;

		/**
		 * Limit and line number stay 0 until they are set. Both testLoop and onInit set them right
		 * after construction.
		 */
		public variable(String name, String value)
		{
			_name = name;
			_value = value;
		}

		public String getName()
		{
			return _name;
		}
		public String getValue()
		{
			return _value;
		}

		public void setLimit(int limit)
		{
			_limit = limit;
		}
		public int getLimit()
		{
			return _limit;
		}

		/**
		 * Answers whether the loop is finished and, if it is not, advances the count. Example:
		 * "loop n 3" starts n at "1". The first "next" sees 1 < 3, stores "2" and returns false.
		 * The second stores "3". The third sees 3 >= 3 and returns true, so the body runs with n
		 * equal to 1, 2 and 3.
		 */
		public boolean atLimit()
		{
			// The stored string is parsed with Misc.atoi each time, because the value is also
			// substituted into script text as a string.
			if (Misc.atoi(_value) >= _limit) return true;
			// Increments in place, so a false result both reports that the loop is not done and
			// moves the count on.
			_value = "" + (Misc.atoi(_value) + 1);
			return false;
		}

		public void setLineNo(int lineNo)
		{	
			_lineno = lineNo;
		}
		public int getLineNo()
		{
			return _lineno;
		}
	}

	private TestWorker	  		_testWorker = null;
	/**
	 * 0 when no calibration window is open, 1 for a plain "caldata" window that only collects, and
	 * -1 for "caldata verify". onArrival resets it to 0 when the deadline passes, and the "begin"
	 * command waits for that.
	 */
	private int							_calibrationCheck = 0;

	// Administrative check
	private boolean					_adminCheckEnabled = false;

	// Fail hint.
	private String						_gpsProblemDigitizer = "";
	/**
	 * Kept with _gpsProblemDigitizer as empty strings. No method here reads either one.
	 */
	private String						_gpsProblemStation = "";

	// Text file preamble.
	private boolean					_preambleFlushed = false;

	// Flag of data being recorded.
	private boolean					_dataBeingRecorded = false;

	// Line number in progress.
	private int							_lineNumber = 0;

	// Recording information.
	private int							_recordedSPS = 0;
	/**
	 * Epoch milliseconds around the latest recording. The stimulus commands and mseed set these,
	 * and most report directives write a second line of the form value|started|ended from them.
	 */
	private long						_recordingStarted = 0;
	private long						_recordingEnded = 0;

	// Calibration timer.
	private long						_calibrationTimer = 0;

	// Configuration information.
	private String 					_sequence = null;
	/**
	 * Text of a ;DATE or #DATE comment line minus its first character. testinfo writes it, and it
	 * stays null when the script has no such line.
	 */
	private String					_seqVersion = null;
	/**
	 * Set when a ;CRC or #CRC comment line has "debug" as its second token. testinfo then flags
	 * the sequence as a debug one.
	 */
	private boolean					_seqDebug = false;
	/**
	 * Folder for each digitizer's <name>.RPT report. File names are appended to it directly, so
	 * the value is expected to end with a separator after FileUtil.fixPath.
	 */
	private String						_rawDirectory = null;
	/**
	 * Root of the per-digitizer output folders <target>/<name>/data/D<yy><mm><dd>/ that the .rtx
	 * files go into, and of the evt and data folders that reorder fills.
	 */
	private String						_targetDirectory = null;
	/**
	 * Folder that "batch" resolves its file names against and changes into before starting them.
	 */
	private String						_batchDirectory = null;
	/**
	 * Printed by testinfo as the chamber name. The default is NA.
	 */
	private String						_chamberName = null;
	/**
	 * Path written after a .lbbdb directive in adminreport output for unit types 2 and 3. Unlike
	 * the other keys it is read without a default.
	 */
	private String					_lbbDB = null;

	// Advance instructions, start with unlikely line.
	private int							_advanceLineNumber = -999;

	// Log last cal run.
	private long						_lastCalLogTime = 0;

	// Time the comment file was set.
	private long						_commentFtextTime = 0;

	// Capture structures.
	private ArrayList					_preambleText = null;
	/**
	 * Intro lines waiting for flushPreamble. While this list or _preambleText has entries, intro
	 * and text commands append to the list instead of writing. Commands that flush to every
	 * digitizer replace both lists with empty ones, and after that intro and text write straight
	 * to the reports.
	 */
	private ArrayList					_preambleIntro = null;
	/**
	 * One front-end status parameter set per station, captured by onArrival during a caldata
	 * window. calreport reads them and onArrival's verify step checks them.
	 */
	private ArrayList					_calData = null;
	/**
	 * Active loop variables in creation order. tokenize applies all of them to every script line
	 * as it is read, and "next" removes a variable once it reaches its limit.
	 */
	private ArrayList					_variables = null;
	/**
	 * One front-end status parameter set per station, captured by onArrival while adminreport is
	 * polling. adminreport then turns each entry into a report.
	 */
	private ArrayList					_adminData = null;
	/**
	 * Absolute paths of every batch file started so far, listed in order by testinfo.
	 */
	private Vector						_batchNames = null;

	// SC control block status.
	private int							_lastSCBits = -1;

	// Run once flag ...
	private boolean					_onceOnly = true;
	/**
	 * Read once from the runtime parameter Q330MPlus on the first onArrival call. Until then it is
	 * false, so setSCBits sends low-byte values.
	 */
	private boolean					_isAnMPlus = false;

	// Read the configuration and start the worker thread.
	public void onInit()
	{
		// Path of the script. "chain" stores a new absolute path with setTransientParam under the
		// same SequenceFile key that is read here.
		_sequence = getConfig().getValue("SequenceFile", "sequence.cfg");
		_rawDirectory = FileUtil.fixPath(getConfig().getValue("RawDirectory", ""));
		_batchDirectory = FileUtil.fixPath(getConfig().getValue("BatchDirectory", ""));
		_chamberName = FileUtil.fixPath(getConfig().getValue("ChamberName", "NA"));
		_targetDirectory = FileUtil.fixPath(getConfig().getValue("TargetDirectory", ""));
		// Passed to FileUtil.fixPath without a default, so it is whatever the configuration lookup
		// returns when the key is absent.
		_lbbDB = FileUtil.fixPath(getConfig().getValue("LBBDB"));

		// Skip point for a resumed run: testLoop ignores script lines numbered up to this value.
		// It is read from the transient configuration under this module's name, and -999 means
		// nothing is skipped.
		_advanceLineNumber = getTransientConfig().getInt(getName() + ".AdvanceLineNumber", -999);
		// Without a positive skip point the script runs from its first line, so the saved
		// PreambleFlushed flag is reset and the preamble below gets rebuilt.
		if (_advanceLineNumber <= 0) setTransientParam("PreambleFlushed", "false");

		// True only for a run that resumes after a flush. In that case the queues stay empty and
		// intro and text commands write directly.
		_preambleFlushed = getTransientConfig().getBoolean(getName() + ".PreambleFlushed", false);

		_calibrationCheck = 0;
		_preambleText = new ArrayList();
		_preambleIntro = new ArrayList();
		_calData = new ArrayList();
		_adminData = new ArrayList();
		_batchNames = new Vector();

		// Fixed once per start, so each digitizer's comment file written by flushPreamble keeps
		// the same name and is appended to.
		_commentFtextTime = System.currentTimeMillis();

		// These keys match the ones that the reboot path in onArrival and the "reregister" command
		// store with setTransientParam, so the recording times carry over into the resumed run.
		_recordingStarted = getConfig().getLong("RecordingStarted", 0L);
		_recordingEnded = getConfig().getLong("RecordingEnded", 0L);
		_recordedSPS = getConfig().getInt("RecordedSPS", 0);
		_dataBeingRecorded = getConfig().getBoolean("DataBeingRecorded", false);

		// Feature: variable handling.
		_variables = new ArrayList();
		// Rebuilds the loop variables saved as var1..varN. The loop on the resumed run's skip list
		// is not executed again, so the restored count is what continues.
		int count = getConfig().getInt("VariableCount", 0);
		String name, value;
		int limit, lineno;
		for (int cdx = 1; cdx <= count; cdx++)
		{
			name = getConfig().getValue("var" + cdx + ".Name");
			// Stops at the first missing name, so a gap in the numbering drops that entry and
			// every later one.
			if (name == null) break;
			value = getConfig().getValue("var" + cdx + ".Value", "");
			limit = getConfig().getInt("var" + cdx + ".Limit", 0);
			lineno = getConfig().getInt("var" + cdx + ".LineNo", 0);
			variable var = new variable(name, value);
			var.setLimit(limit);
			var.setLineNo(lineno);
			_variables.add(var);
		}

		// Create preamble if not flushed.
		if (_preambleFlushed == false)
		{
			// Only for a run that has not flushed yet. These non-empty lists make the later intro
			// and text commands queue their lines until the first command that flushes.
			_preambleIntro.add("Q330 NOISE TEST REPORT");
			_preambleIntro.add("");
			_preambleText.add("Time of report: " + (new Date()).toString());
			_preambleText.add("");
		}

		// Launch the control thread.
		_testWorker = new TestWorker(this);
		_testWorker.setName(this.getName());
		// The worker polls isEnabled itself, so starting it here does not start the script.
		_testWorker.start();

		// Ready for shutdown.
		setReadyForShutdown();
	}

	// Arrival.
	protected void onArrival(String source, SMARTSData data)
	{
		// Returns at once after a quit. Everything else runs under the module's lock, and the
		// adminreport poll in testLoop reads _adminCheckEnabled without taking it.
		if (isQuit()) return;

		synchronized(this)
		{
			Parameters params = RuntimeParams.getParams();

			// One time code ...
			if (_onceOnly)
			{
				// The flag is read on the first arrival only. setSCBits calls made before any data
				// arrives use the non-M+ mapping.
				_isAnMPlus = params.getBoolean("Q330MPlus", false);
				_onceOnly = false;
			}

			// Captures calibration counts only while a caldata window is open, and only from
			// front-end status that carries a first grounded count. Integer.MIN_VALUE is the
			// default that marks the key as absent.
			if (_calibrationCheck != 0 && SDManipulator.isFrontEndStatus(data) &&
				data.getParams().getInt("FrontEndStatus.GroundedCalCounts1", Integer.MIN_VALUE) != Integer.MIN_VALUE)
			{
				boolean already = false;
				Parameters entry = null;
				// The station name comes from the runtime key "<digitizer id>.Name", built with
				// ParamsList.tokenize, and defaults to KMI. Duplicates are found by this name, so
				// each station contributes only its first snapshot in a window.
				String station = params.getValue(
					ParamsList.tokenize("$sta$.Name", "sta", data.getDigitizerId()), "KMI");
				for (int cdx = 0; cdx < _calData.size(); cdx++)
				{
					entry = (Parameters)_calData.get(cdx);
					if (entry.getValue("Name", "").equals(station))
					{
						already = true;
						break;
					}
				}

				if (already == false)
				{
					// Save the parameters ....
					int chanCount;
					// The arriving data's own parameter set is stored and tagged with Name, Dig
					// and Chans; it is not copied here.
					Parameters partition = data.getParams();
					partition.setValue("Name", station);
					partition.setValue("Dig", data.getDigitizerId());
					// Counts consecutive non-zero grounded counts starting at channel 1, with a
					// missing key read as 0. Example: counts for channels 1 to 3 and none for 4
					// give Chans = 3.
					for (chanCount = 0; data.getParams().getInt("FrontEndStatus.GroundedCalCounts" + (chanCount + 1), 0) != 0; chanCount++);
					partition.setValue("Chans", "" + chanCount);
					_calData.add(partition);
					for (int cdx = 0; cdx < chanCount; cdx++)
					{
						// Inform the user ...
						int gndcnts = (int)data.getParams().getInt("FrontEndStatus.GroundedCalCounts" + (cdx + 1), Integer.MIN_VALUE);
						int refcnts = (int)data.getParams().getInt("FrontEndStatus.ReferenceCalCounts" + (cdx + 1), Integer.MIN_VALUE);
						UserMsg.info("Calibration " + station + " (Ch" + (cdx + 1) + "): Gnd " +
								gndcnts + ", Ref " + refcnts);
					}
				}
			}

			// Administrative data check.
			if (_adminCheckEnabled && SDManipulator.isFrontEndStatus(data) &&
				data.getParams().getValue("FrontEndStatus.SysSer", "").length() > 0)
			{
				// The same one-per-station capture as above, here for any front-end status with a
				// non-empty system serial while adminreport is polling.
				boolean already = false;
				Parameters entry = null;
				String station = params.getValue(
					ParamsList.tokenize("$sta$.Name", "sta", data.getDigitizerId()), "KMI");
				for (int cdx = 0; cdx < _adminData.size(); cdx++)
				{
					entry = (Parameters)_adminData.get(cdx);
					if (entry.getValue("Name", "").equals(station))
					{
						already = true;
						break;
					}
				}

				if (already == false)
				{
					// Save the parameters ....
					Parameters partition = (Parameters)data.getParams();
					// Name and Dig are added to the stored set. adminreport reads Dig to find the
					// unit type and the runtime sensor keys.
					partition.setValue("Name", station);
					partition.setValue("Dig", data.getDigitizerId());

					// Inform the user.
					UserMsg.info("Administrative data for: " + station);

					// Save in data store
					_adminData.add(partition);
				}
			}

			// Ready to complete ...
			if (_calibrationCheck != 0)
			{
				// Counts consecutive digN.Name runtime entries. The verify step checks no more
				// stored snapshots than this.
				int dpcnt;

				// Need to know what stations warrant info.
				for (dpcnt = 0; params.getValue("dig" + (dpcnt + 1) + ".Name") != null; dpcnt++);

				// The window stays open until the deadline set by caldata. Arrivals before then
				// only collect data and log the wait.
				if (System.currentTimeMillis() > _calibrationTimer)
				{
					// A plain caldata window just closes. Nothing is checked.
					if (_calibrationCheck > 0)
					{
						_calibrationCheck = 0;
					}
					else
					{
						// Check the calibration values.
						String station;
						boolean cancompleted = true;
						// Checks the stored snapshots in list order. A failing channel ends the
						// checks for that snapshot only; later snapshots are still checked and
						// logged.
						for (int cdx = 0; cdx < dpcnt && cdx < _calData.size(); cdx++)
						{
							Parameters partition = (Parameters)_calData.get(cdx);
							int cntchans = partition.getInt("Chans", 0);
							for (int cntiter = 0; cntiter < cntchans; cntiter++)
							{
								int gndcnts = partition.getInt("FrontEndStatus.GroundedCalCounts" + (cntiter + 1), Integer.MIN_VALUE);
								// Grounded counts must lie between -175000 and -135000 inclusive.
								// A channel whose key is missing keeps the Integer.MIN_VALUE
								// default and fails here.
								if (gndcnts > -135000 || gndcnts < -175000)
								{
									// Inform the user of a problem ...
									station = partition.getValue("Name", "");
									UserMsg.info("Calibration incorrect for " + station + ", rebooting");
									cancompleted = false;
									break;
								}
								// Reference counts must be within 10 percent of 8233608, roughly
								// 7.41 to 9.06 million. Example: 8000000 gives a ratio near 0.972
								// and passes.
								double ratio = (double)partition.getInt("FrontEndStatus.ReferenceCalCounts" +
										(cntiter + 1), Integer.MIN_VALUE) / 8233608.0;
								if (ratio > 1.1 || ratio < 0.9)
								{
									// Inform the user of a problem ...
									station = partition.getValue("Name", "");
									UserMsg.info("Calibration incorrect for " + station + ", rebooting");
									cancompleted = false;
									break;
								}
							}
						}

						// Request a reboot.
						if (cancompleted == false)
						{
							// Any failure leads to a single q330reboot broadcast to all units. The
							// state is then saved and the module factory shut down.
							Parameters control = new Parameters();
							control.setValue("Argc", "1");
							control.setValue("Argv0", "q330reboot");
							broadcast(control);

							// Save information against transient parameters so we:
							// 1. Record where we are.
							// 2. Record the variables table so things continue where
							// they left off.
							// We also assume PreambleFlushed is current.
							if (_advanceLineNumber > 0)
								setTransientParam("AdvanceLineNumber", "" + _advanceLineNumber);
							setTransientParam("RecordingStarted", "" + _recordingStarted);
							setTransientParam("RecordingEnded", "" + _recordingEnded);
							setTransientParam("RecordedSPS", "" + _recordedSPS);
							setTransientParam("DataBeingRecorded", "" + _dataBeingRecorded);
							// Variables are saved as var1..varN in list order, which is the layout
							// onInit reads back.
							setTransientParam("VariableCount", "" + _variables.size());
							for (int cdx = 0; cdx < _variables.size(); cdx++)
							{
								setTransientParam("var" + (cdx + 1) + ".Name", ((variable)_variables.get(cdx)).getName());
								setTransientParam("var" + (cdx + 1) + ".Value", ((variable)_variables.get(cdx)).getValue());
								setTransientParam("var" + (cdx + 1) + ".Limit", "" + ((variable)_variables.get(cdx)).getLimit());
								setTransientParam("var" + (cdx + 1) + ".LineNo", "" + ((variable)_variables.get(cdx)).getLineNo());
							}

							// Shutdown the module at this point in time.
							SMARTSModuleFactory.shutdown();
						}

						// Go to the next step.
						_calibrationCheck = 0;
					}
				}
				else
				{
					// Inform the user as necessary.
					long msec = System.currentTimeMillis() / 1000;
					// msec actually holds whole seconds. Comparing it with the last value limits
					// the check to one per second, and the message is logged only in seconds
					// divisible by 25 that also see an arrival.
					if (msec != _lastCalLogTime)
					{
						if (msec % 25 == 0) UserMsg.info("Waiting for calibration information to report");
						_lastCalLogTime = msec;
					}
				}
			}

			else if (_adminCheckEnabled)
			{
				// Inform the user as necessary.
				long msec = System.currentTimeMillis() / 1000;
				// The same throttle for the adminreport poll. It shares _lastCalLogTime with the
				// calibration message.
				if (msec != _lastCalLogTime)
				{
					if (msec % 25 == 0) UserMsg.info("Waiting for administrative information to report");
					_lastCalLogTime = msec;
				}
			}
		}
	}

	// Capture broadcast - basically a failure in the test.
	protected void onBroadcast(Parameters params)
	{
		// Only q330testfailure is handled. Argv1 is the failure text, Argv2 a digitizer key such
		// as dig3 (it is used as the prefix of .Name and .TakenOffLine), and Argv3 says whether to
		// shut down afterwards.
		String command = params.getValue("Argv0", "none");
		if (command.equalsIgnoreCase("q330testfailure"))
		{
			String failure = params.getValue("Argv1", "none");
			String chamber = params.getValue("Argv2", "none");
			boolean quitted = params.getBoolean("Argv3", false);
			try
			{
				// Reports each digitizer's removal at most once. The TakenOffLine flag is read
				// through getConfig and set below with setTransientParam under the same key, and
				// the reconnect command clears it.
				if (getConfig().getBoolean(chamber + ".TakenOffLine", false) == false)
				{
					Parameters rti = RuntimeParams.getParams();
					BufferedWriter writer;
					// If the preamble has not been written yet, it goes into every digitizer's
					// report first so the removal note follows it. The queues are then emptied, as
					// the other flushing paths do.
					if (_preambleFlushed == false)
					{
						int cnt = 1;
						String dpname;
						while (true)
						{
							dpname = rti.getValue("dig" + cnt + ".Name", null);
							if (dpname == null) break;
							// Appends to the report, and FileWriter creates it if it is missing.
							writer = new BufferedWriter(new FileWriter(_rawDirectory +
								dpname + ".RPT", true));
							// The first call marks the preamble as flushed, but the queues stay
							// filled until the loop ends, so every digitizer gets the same
							// preamble.
							flushPreamble(writer, dpname, "dig" + cnt);
							writer.close();
							cnt++;
						}
						_preambleText = new ArrayList();
						_preambleIntro = new ArrayList();
					}
					// The report of the failed digitizer is found through its runtime Name.
					String dpname = rti.getValue(chamber + ".Name");
					writer = new BufferedWriter(new FileWriter(_rawDirectory +
						dpname + ".RPT", true));
					if (writer != null)
					{
						writer.write(".text *** Removed from test (" + failure + ") ***");
						writer.newLine();
						writer.write(".text");
						writer.newLine();
						writer.write(".text At time " + (new Date()).toString());
						writer.newLine();
						writer.write(".text");
						writer.newLine();
						// Shows the script line in progress. While that is still 0 or less, as
						// during the startup delay of a resumed run, the saved skip point is shown
						// instead.
						int lineno = _lineNumber;
						if (lineno <= 0 && _advanceLineNumber > 0) lineno = _advanceLineNumber;
						writer.write(".text At sequence line " + lineno);
						writer.newLine();
						writer.write(".text");
						writer.newLine();
						writer.close();
					}

					// Take digitizer offline ...
					setTransientParam(chamber + ".TakenOffLine", "true");
				}
			}
			catch (IOException e)
			{
				// Any write failure skips setting TakenOffLine, so a later failure broadcast for
				// the same digitizer tries again.
				UserMsg.info("Cannot open file: " + e.getMessage());
			}

			// And kill it if requested.
			if (quitted) SMARTSModuleFactory.shutdown(); 
		}
	}

	/**
	 * Nothing happens at creation. All setup is done in onInit.
	 */
	protected void onCreate() throws SMARTSException
	{
	}

	// Flush the preamble information.
	private void flushPreamble(BufferedWriter writer, String digitizer, String entry)
	{
		// Writes the queued intro lines, then a digitizer header with its unit type, an optional
		// comment-file reference, and the queued text lines, all to one report writer. The queues
		// are not emptied here, so callers can flush to every digitizer in turn and replace the
		// lists afterwards. With both queues empty, nothing is written but the preamble is still
		// marked flushed.
		String value;
		// A null writer returns before the flushed flag is set.
		if (writer == null) return;

		// Flush the report title.
		if (_preambleIntro != null && _preambleIntro.size() > 0)
		{
			try
			{
				// Each intro line is followed by a bare ".intro" line, and text lines are followed
				// by ".text" the same way.
				for (int cdx = 0; cdx < _preambleIntro.size(); cdx++)
				{
					writer.write(".intro " + (String)_preambleIntro.get(cdx));
					writer.newLine();
					writer.write(".intro");
					writer.newLine();
				}
			}
			catch (IOException e)
			{
				UserMsg.info("Cannot write to file: " + e.getMessage());
			}
		}

		// Format the preamble.
		if (_preambleText != null && _preambleText.size() > 0)
		{
			try
			{
				// Print out the name, the type, and the date.
				writer.write(".text Digitizer: " + digitizer + " (" + entry + ")");
				writer.newLine();
				writer.write(".text");
				writer.newLine();
				// The header, type and comment lines are written only when text is queued. After
				// the queues are reset, later flushes add nothing.
				int cdx = 0, unittype;
				String dpname;
				Parameters rti = RuntimeParams.getParams();
				// Finds the runtime entry whose Name matches the digitizer, ignoring case, and
				// handles only that one. A digitizer with no matching entry gets no type line.
				while (true)
				{
					dpname = rti.getValue("dig" + (cdx + 1) + ".Name");
					if (dpname == null) break;
					if (dpname.equalsIgnoreCase(digitizer) == false)
					{
						cdx++;
						continue;
					}
					// 0 is written as std, 1 as HR, 2 as S+, and any other value as M+. testLoop
					// uses the same UnitType codes to choose behavior for each type.
					unittype = rti.getInt("dig" + (cdx + 1) + ".UnitType", 0); 
					if (unittype == 0)
					{
						writer.write(".text Type: Q330 std");
						writer.newLine();
						writer.write(".text");
						writer.newLine();
					}
					else if (unittype == 1)
					{
						writer.write(".text Type: Q330 HR");
						writer.newLine();
						writer.write(".text");
						writer.newLine();
					}
					else if (unittype == 2)
					{
						writer.write(".text Type: Q330 S+");
						writer.newLine();
						writer.write(".text");
						writer.newLine();
					}
					else
					{
						writer.write(".text Type: Q330 M+");
						writer.newLine();
						writer.write(".text");
						writer.newLine();
					}
					// A non-empty runtime Comment for the digitizer goes into a separate .rtx file
					// that the report points to.
					value = rti.getValue("dig" + (cdx + 1) + ".Comment", "");
					if (value.length() > 0)
					{
						// Target file ...
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						calendar.setTime(new Date(_commentFtextTime));
						// Folder layout <target>/<digitizer>/data/D<yy><mm><dd>/ in GMT, with the
						// year minus 2000 and each part passed to Misc.itoa with width 2.
						// calreport, adminreport and countpowercycle build the same layout.
						String targetdir = _targetDirectory + digitizer + Misc.FILESEP +
							"data" + Misc.FILESEP + "D" +
							Misc.itoa(calendar.get(Calendar.YEAR) - 2000, 2) +
							Misc.itoa(calendar.get(Calendar.MONTH) + 1, 2) +
							Misc.itoa(calendar.get(Calendar.DATE), 2) +
							Misc.FILESEP;
						// The file name is _commentFtextTime in milliseconds plus .rtx. The report
						// gets an .ftext line with the full path before the file is written.
						String targetfile = "" + _commentFtextTime + ".rtx";
						File fldr = new File(targetdir);
						if (fldr.isDirectory() == false) fldr.mkdirs();

						// Log the comment file as a .ftext ...
						writer.write(".ftext " + targetdir + targetfile);
						writer.newLine();

						// Write out the file.
						BufferedWriter swriter = new BufferedWriter(new FileWriter(
							targetdir + targetfile, true));
						// The comment is appended and followed by one blank line, so a second
						// flush within the same run adds the text again to the same file.
						if (swriter != null)
						{
							swriter.write(value);
							swriter.newLine();
							swriter.newLine();
							swriter.close();
						}
					}
					// Stops after the matching entry. Later entries with the same name are
					// ignored.
					break;
				}
				// Queued text lines come after the header, each followed by a bare ".text" line.
				for (cdx = 0; cdx < _preambleText.size(); cdx++)
				{
					writer.write(".text " + (String)_preambleText.get(cdx));
					writer.newLine();
					writer.write(".text");
					writer.newLine();
				}
			}
			catch (IOException e)
			{
				UserMsg.info("Cannot write to file: " + e.getMessage());
			}
		}

		// Once preamble written, it's written.
		if (_preambleFlushed == false)
		{
			// The key is written only on the first flush of a run. onInit trusts it only when a
			// positive skip point is also saved.
			setTransientParam("PreambleFlushed", "true");
			_preambleFlushed = true;
		}
	}

	// Replace variable tokens in the command until nothing changes.
	private String tokenize(ArrayList vars, String command)
	{
		// Substitutes every variable into the line with ParamsList.tokenize, the same call used
		// elsewhere to turn "$sta$.Name" into a key for one digitizer. Full passes repeat until
		// one changes nothing, so a value that contains another variable's token is expanded as
		// well. With no variables the line comes back unchanged.
		String original = command;

		boolean changed = true;
		while (changed)
		{
			changed = false;
			for (int cdx = 0; cdx < vars.size(); cdx++)
			{
				variable var = (variable)vars.get(cdx);
				// Each substitution feeds the next, so the variables are applied in list order
				// within a pass.
				String result = ParamsList.tokenize(original, var.getName(), var.getValue());
				if (result.equals(original) == false)
				{
					original = result;
					changed = true;
				}
			}
		}
		return original;
	}



    /**
     * Runs the script. Each pass of the outer loop first executes the line read on the pass
     * before, if there is one, and then reads the next line. Blank lines and command lines stay in
     * flushtext for the next pass; comment lines and end of file clear it. A pass that reads a
     * line starts the next one without sleeping. End of file, a missing script or a disabled
     * module make each pass wait one second, so after the last line the loop idles until quit or
     * shutdown.
     */
    protected void testLoop()
        throws Exception
    {
        // flushtext and line carry one script line from the pass that read it to the pass that
        // runs it. line is the tokenizer that each command handler consumes arguments from.
        String flushtext = null;
        StringTokenizer line = null;
        BufferedReader seqfile = null;
        try
        {
            // A missing script is only logged. seqfile stays null and the loop below idles.
            seqfile = new BufferedReader(new FileReader(_sequence));
        }
        catch(IOException ioerr)
        {
            UserMsg.info((new StringBuffer()).append("Cannot open file: ").append(ioerr.getMessage()).toString());
            seqfile = null;
        }
        // The freezer start waits 120 seconds instead of 10. The FreezerTest key is then reset
        // with setTransientParam under the same name that was just read.
        if(getConfig().getBoolean("FreezerTest", false))
        {
            setTransientParam("FreezerTest", "false");
            UserMsg.info("Waiting to allow Q330s to register before setting time from PC");
            Misc.sleep(120000L);
        } else
        {
            UserMsg.info("Initial startup registration delay");
            Misc.sleep(10000L);
        }
        // Runtime parameters are the source of the digitizer list: commands walk dig1.Name,
        // dig2.Name and so on until the first missing entry, and read UnitType, Host and other
        // keys by the same index.
        Parameters runTime = RuntimeParams.getParams();
        while(!isQuit() && !isShutdownPending())
        {
            // Lines are only read and run while the module is enabled.
            if(isEnabled() && seqfile != null)
            {
                if(flushtext != null)
                {
                    // Every line is echoed before it runs. A "msg" line, and a line with no
                    // tokens, does nothing more.
                    UserMsg.info(flushtext);
                    String keyword = null;
                    // The keyword is matched case-insensitively in the chain below. Handlers take
                    // their arguments from the same tokenizer, and most fixed-format commands
                    // check countTokens first.
                    if(line.hasMoreTokens())
                        keyword = line.nextToken();
                    if(keyword != null && !keyword.equalsIgnoreCase("msg"))
                    {
                        if(keyword.equalsIgnoreCase("exit"))
                        {
                            // Sets IAmDone in a ConfigFile for exit.cfg and shuts the factory
                            // down. The outer loop then ends on isShutdownPending.
                            ConfigFile donefile = new ConfigFile("exit.cfg");
                            donefile.setValue("IAmDone", "true");
                            SMARTSModuleFactory.shutdown();
                        } else
                        if(keyword.equalsIgnoreCase("pause"))
                        {
                            System.out.print("Press <ENTER> to continue:");
                            // Discards any bytes already typed, then blocks the script until a
                            // line is entered on standard input.
                            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
                            while(System.in.available() > 0) 
                                stdin.read();
                            stdin.readLine();
                        } else
                        if(keyword.equalsIgnoreCase("temp"))
                        {
                            // Broadcasts settemp with the next token as its argument and waits 30
                            // seconds. A "temp" line with no argument throws out of testLoop.
                            Parameters cmd = new Parameters();
                            cmd.setValue("Argc", "2");
                            cmd.setValue("Argv0", "settemp");
                            cmd.setValue("Argv1", line.nextToken());
                            broadcast(cmd);
                            Misc.sleep(30000L);
                        } else
                        if(keyword.equalsIgnoreCase("caldata"))
                        {
                            // Opens a calibration window. Old snapshots are dropped, the mode
                            // becomes -1 with "verify" and 1 otherwise, and the deadline is set 15
                            // minutes ahead. A later "begin" waits until onArrival closes the
                            // window.
                            _calData = new ArrayList();
                            if(line.hasMoreTokens() && line.nextToken().equalsIgnoreCase("verify"))
                                _calibrationCheck = -1;
                            else
                                _calibrationCheck = 1;
                            _calibrationTimer = System.currentTimeMillis() + 0xdbba0L;
                        } else
                        if(keyword.equalsIgnoreCase("calreport"))
                        {
                            // Writes a table of grounded and reference counts for each digitizer
                            // from the caldata snapshots. With exactly four arguments, each an
                            // a/b/c triple, the values are bounds: the first two are grounded min
                            // and max, the last two reference min and max. a applies to unit types
                            // 0, 2 and 3, b to channels 1 to 3 of other types, and c to their
                            // channels from 4 on.
                            boolean limitCheck = false;
                            int maxdigs = 0;
                            int cGMin[] = new int[3];
                            int cGMax[] = new int[3];
                            int cRMin[] = new int[3];
                            int cRMax[] = new int[3];
                            if(line.hasMoreTokens() && line.countTokens() == 4)
                            {
                                limitCheck = true;
                                String chgrounded = line.nextToken();
                                String chref = line.nextToken();
                                String shgrounded = line.nextToken();
                                String shref = line.nextToken();
                                StringTokenizer sub = new StringTokenizer(chgrounded, "/");
                                // A part without three slash-separated fields is logged and its
                                // array stays all zeros, while limit checking stays on.
                                if(sub.countTokens() == 3)
                                {
                                    for(int l2 = 0; sub.hasMoreTokens(); l2++)
                                        cGMin[l2] = Misc.atoi(sub.nextToken());

                                } else
                                {
                                    UserMsg.error((new StringBuffer()).append("Malformed CALREPORT command: CALREPORT").append(chgrounded).append(" ").append(chref).append(" ").append(shgrounded).append(" ").append(shref).toString());
                                }
                                sub = new StringTokenizer(chref, "/");
                                if(sub.countTokens() == 3)
                                {
                                    for(int l2 = 0; sub.hasMoreTokens(); l2++)
                                        cGMax[l2] = Misc.atoi(sub.nextToken());

                                } else
                                {
                                    UserMsg.error((new StringBuffer()).append("Malformed CALREPORT command: CALREPORT").append(chgrounded).append(" ").append(chref).append(" ").append(shgrounded).append(" ").append(shref).toString());
                                }
                                sub = new StringTokenizer(shgrounded, "/");
                                if(sub.countTokens() == 3)
                                {
                                    for(int l2 = 0; sub.hasMoreTokens(); l2++)
                                        cRMin[l2] = Misc.atoi(sub.nextToken());

                                } else
                                {
                                    UserMsg.error((new StringBuffer()).append("Malformed CALREPORT command: CALREPORT").append(chgrounded).append(" ").append(chref).append(" ").append(shgrounded).append(" ").append(shref).toString());
                                }
                                sub = new StringTokenizer(shref, "/");
                                if(sub.countTokens() == 3)
                                {
                                    for(int l2 = 0; sub.hasMoreTokens(); l2++)
                                        cRMax[l2] = Misc.atoi(sub.nextToken());

                                } else
                                {
                                    UserMsg.error((new StringBuffer()).append("Malformed CALREPORT command: CALREPORT").append(chgrounded).append(" ").append(chref).append(" ").append(shgrounded).append(" ").append(shref).toString());
                                }
                            }
                            // One GMT timestamp for the whole command, so every digitizer's .rtx
                            // file has the same name.
                            Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            gmt.setTime(new Date(System.currentTimeMillis()));
                            // Counts consecutive digN.Name runtime entries to get the number of
                            // digitizers.
                            while(runTime.getValue((new StringBuffer()).append("dig").append(maxdigs + 1).append(".Name").toString()) != null) 
                                maxdigs++;
                            for(int k1 = 0; k1 < maxdigs; k1++)
                            {
                                // Takes the first snapshot whose Dig equals this digitizer's key.
                                // A digitizer without one gets no table, and the header lines
                                // added before the check are thrown away on each mismatch.
                                for(int tiptoe = 0; tiptoe < _calData.size(); tiptoe++)
                                {
                                    ArrayList lines = new ArrayList();
                                    Parameters digData = (Parameters)_calData.get(tiptoe);
                                    String digName = digData.getValue("Name", "");
                                    lines.add((new StringBuffer()).append("Calibration data (").append(digName).append("):").toString());
                                    lines.add("Ch\tGrounded\tReference");
                                    if(!digData.getValue("Dig", "").equals((new StringBuffer()).append("dig").append(k1 + 1).toString()))
                                        continue;
                                    int chans = digData.getInt("Chans", 0);
                                    // The unit type comes from the runtime entry of the digitizer
                                    // index, not from the snapshot.
                                    int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                    for(int k3 = 0; k3 < chans; k3++)
                                    {
                                        int low;
                                        int high;
                                        int valLow;
                                        int valHigh;
                                        // Example: type 1 channel 5 uses the third value of each
                                        // triple, while a type 0 unit uses the first value for all
                                        // its channels.
                                        if(type == 0 || type == 2 || type == 3)
                                        {
                                            low = cGMin[0];
                                            high = cGMax[0];
                                            valLow = cRMin[0];
                                            valHigh = cRMax[0];
                                        } else
                                        if(k3 < 3)
                                        {
                                            low = cGMin[1];
                                            high = cGMax[1];
                                            valLow = cRMin[1];
                                            valHigh = cRMax[1];
                                        } else
                                        {
                                            low = cGMin[2];
                                            high = cGMax[2];
                                            valLow = cRMin[2];
                                            valHigh = cRMax[2];
                                        }
                                        String res = (new StringBuffer()).append(k3 + 1).append("\t").toString();
                                        int value = digData.getInt((new StringBuffer()).append("FrontEndStatus.GroundedCalCounts").append(k3 + 1).toString(), 0);
                                        String gval;
                                        // An out-of-range value gets a "*" in front of it.
                                        // Example: channel 2 with grounded counts of -120000
                                        // against bounds -175000/-135000 gives a row that starts
                                        // "2", a tab, "*-120000" and a tab, followed by the
                                        // reference value.
                                        if(limitCheck && (value < low || value > high))
                                            gval = (new StringBuffer()).append(res).append("*").append(value).append("\t").toString();
                                        else
                                            gval = (new StringBuffer()).append(res).append(value).append("\t").toString();
                                        value = digData.getInt((new StringBuffer()).append("FrontEndStatus.ReferenceCalCounts").append(k3 + 1).toString(), 0);
                                        String rval;
                                        if(limitCheck && (value < valLow || value > valHigh))
                                            rval = (new StringBuffer()).append(gval).append("*").append(value).toString();
                                        else
                                            rval = (new StringBuffer()).append(gval).append(value).toString();
                                        lines.add(rval);
                                    }

                                    lines.add("");
                                    // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based,
                                    // hence the +1) and DATE. The result is the same D<yy><mm><dd>
                                    // layout that flushPreamble uses.
                                    String pdir = (new StringBuffer()).append(_targetDirectory).append(digName).append(Misc.FILESEP).append("data").append(Misc.FILESEP).append("D").append(Misc.itoa(gmt.get(1) - 2000, 2)).append(Misc.itoa(gmt.get(2) + 1, 2)).append(Misc.itoa(gmt.get(5), 2)).append(Misc.FILESEP).toString();
                                    // The file name is the command's time in milliseconds plus
                                    // .rtx.
                                    String ext = (new StringBuffer()).append("").append(gmt.getTimeInMillis()).append(".rtx").toString();
                                    File parent = new File(pdir);
                                    if(!parent.isDirectory())
                                        parent.mkdirs();
                                    // The report is opened in append mode. Only the preamble and
                                    // the .ftext line below go into it.
                                    BufferedWriter outtext = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    for(int k4 = 0; k4 < lines.size(); k4++)
                                    {
                                        String text = (String)lines.get(k4);
                                        // The .rtx file is reopened in append mode for every line,
                                        // and each line is followed by a blank line.
                                        BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(pdir).append(ext).toString(), true));
                                        if(out != null)
                                        {
                                            // Before the first table line, the preamble goes into
                                            // the report.
                                            if(k4 == 0)
                                                flushPreamble(outtext, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                            out.write(text);
                                            out.newLine();
                                            out.newLine();
                                            out.close();
                                        }
                                    }

                                    if(outtext != null)
                                    {
                                        outtext.write((new StringBuffer()).append(".ftext ").append(pdir).append(ext).toString());
                                        outtext.newLine();
                                        outtext.close();
                                    }
                                    // One table per digitizer, even when several snapshots share
                                    // its Dig.
                                    break;
                                }

                            }

                            // The queued preamble has now been written to every digitizer that had
                            // a snapshot. Later intro and text commands write directly.
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("adminreport"))
                        {
                            // Asks all units for their fixed information, drops old snapshots, and
                            // opens a 15-minute window during which onArrival stores one snapshot
                            // per station.
                            Parameters bcast = new Parameters();
                            bcast.setValue("Argc", "1");
                            bcast.setValue("Argv0", "q330rqfixed");
                            broadcast(bcast);
                            _adminData = new ArrayList();
                            _adminCheckEnabled = true;
                            _calibrationTimer = System.currentTimeMillis() + 0xdbba0L;
                            // Counts consecutive digN.Name runtime entries.
                            int maxdigs = 0;
                            do
                            {
                                if(runTime.getValue((new StringBuffer()).append("dig").append(maxdigs + 1).append(".Name").toString()) == null)
                                    break;
                                maxdigs++;
                            } while(true);
                            boolean flipFlop = false;
                            // Checks every digitizer's runtime sensor values every 30 seconds.
                            // While any are missing, the requests alternate between q330rqfixpkt
                            // and q330rqfixed, starting with rqfixpkt. The loop ends when a poll
                            // finds nothing missing or the deadline has passed, and clearing
                            // _adminCheckEnabled also stops onArrival from storing more snapshots.
                            do
                            {
                                if(!_adminCheckEnabled)
                                    break;
                                boolean missing = false;
                                for(int k1 = 0; k1 < maxdigs; k1++)
                                {
                                    String dig = (new StringBuffer()).append("dig").append(k1 + 1).toString();
                                    int digtype = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                    String senser1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", dig), "NA");
                                    String senser2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", dig), "NA");
                                    String sentemp1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", dig), "NA");
                                    String sentemp2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", dig), "NA");
                                    // A type 3 unit only needs its first sensor serial. Other
                                    // types need both serials and both temperatures. A serial of
                                    // all zeros counts as missing, the same as NA.
                                    if(digtype != 3)
                                    {
                                        if(senser1.equals("0000000000000000") || senser2.equals("0000000000000000") || senser1.equals("NA") || senser2.equals("NA") || sentemp1.equals("NA") || sentemp2.equals("NA"))
                                            missing = true;
                                    } else
                                    if(senser1.equals("0000000000000000") || senser1.equals("NA"))
                                        missing = true;
                                }

                                if(missing)
                                {
                                    if(flipFlop)
                                    {
                                        bcast = new Parameters();
                                        bcast.setValue("Argc", "1");
                                        bcast.setValue("Argv0", "q330rqfixed");
                                        broadcast(bcast);
                                        flipFlop = false;
                                    } else
                                    {
                                        bcast = new Parameters();
                                        bcast.setValue("Argc", "1");
                                        bcast.setValue("Argv0", "q330rqfixpkt");
                                        broadcast(bcast);
                                        flipFlop = true;
                                    }
                                }
                                Misc.sleep(30000L);
                                // The check comes after the 30-second sleep, so even a complete
                                // first poll takes 30 seconds.
                                if(System.currentTimeMillis() > _calibrationTimer || !missing)
                                    _adminCheckEnabled = false;
                            } while(true);
                            // One GMT timestamp, so all the administrative .rtx files share a
                            // name.
                            Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            gmt.setTime(new Date(System.currentTimeMillis()));
                            // One report per entry in _adminData, in list order. The unit type and
                            // the sensor values come from the entry's own Dig field.
                            for(int k1 = 0; k1 < _adminData.size(); k1++)
                            {
                                ArrayList lines = new ArrayList();
                                Parameters digData = (Parameters)_adminData.get(k1);
                                String digName = digData.getValue("Name", "");
                                lines.add((new StringBuffer()).append("Administrative info (").append(digName).append("):").toString());
                                // A serial of all zeros or all F's is kept but marked with a
                                // trailing "*".
                                String serial = digData.getValue("FrontEndStatus.SysSer", "");
                                if(serial.equals("0000000000000000") || serial.equalsIgnoreCase("FFFFFFFFFFFFFFFF"))
                                    serial = (new StringBuffer()).append(serial).append("*").toString();
                                lines.add((new StringBuffer()).append("Q330 Serial Number: ").append(serial).toString());
                                // Types 0 and 1 report the AMB serial from the snapshot. Other
                                // types report runtime sensor values instead, and a type 2 unit
                                // adds sensor B and both sensor temperatures.
                                if(runTime.getInt((new StringBuffer()).append(digData.getValue("Dig", "")).append(".UnitType").toString(), 0) == 0 || runTime.getInt((new StringBuffer()).append(digData.getValue("Dig", "")).append(".UnitType").toString(), 0) == 1)
                                {
                                    serial = digData.getValue("FrontEndStatus.AMBSer", "");
                                    if(serial.equals("0000000000000000") || serial.equalsIgnoreCase("FFFFFFFFFFFFFFFF"))
                                        serial = (new StringBuffer()).append(serial).append("*").toString();
                                    lines.add((new StringBuffer()).append("AMB Serial Number: ").append(serial).toString());
                                } else
                                {
                                    // The runtime keys come from the snapshot's Dig, for example
                                    // dig2.LocalSeismoSer1.
                                    String customDig = digData.getValue("Dig", "");
                                    String sens1ser = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", customDig), "NA");
                                    String sens2ser = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", customDig), "NA");
                                    String sens1temp = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", customDig), "NA");
                                    String sens2temp = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", customDig), "NA");
                                    String ldTemp = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", customDig), "NA");
                                    lines.add((new StringBuffer()).append("Sensor A Serial Number: ").append(sens1ser).toString());
                                    if(runTime.getInt((new StringBuffer()).append(digData.getValue("Dig", "")).append(".UnitType").toString(), 0) == 2)
                                    {
                                        lines.add((new StringBuffer()).append("Sensor B Serial Number: ").append(sens2ser).toString());
                                        lines.add((new StringBuffer()).append("Sensor A Temperature: ").append(sens1temp).toString());
                                        lines.add((new StringBuffer()).append("Sensor B Temperature: ").append(sens2temp).toString());
                                    }
                                    lines.add((new StringBuffer()).append("Internal Temperature: ").append(ldTemp).toString());
                                }
                                // The version fields are copied from the snapshot as they are, and
                                // a missing field gives an empty value.
                                serial = digData.getValue("FrontEndStatus.QAP1Ser", "");
                                lines.add((new StringBuffer()).append("QAPCHP1 Serial Number: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.QAP2Ser", "");
                                lines.add((new StringBuffer()).append("QAPCHP2 Serial Number: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.SysVer", "");
                                lines.add((new StringBuffer()).append("System Software Version: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.SlaveVer", "");
                                lines.add((new StringBuffer()).append("Slave Processor Version: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.CalVer", "");
                                lines.add((new StringBuffer()).append("Calibrator Version: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.AuxVer", "");
                                lines.add((new StringBuffer()).append("Auxiliary Board Version: ").append(serial).toString());
                                serial = digData.getValue("FrontEndStatus.PLDVer", "");
                                lines.add((new StringBuffer()).append("PLD Version: ").append(serial).toString());
                                lines.add("");
                                // Same folder and file naming as calreport.
                                String pdir = (new StringBuffer()).append(_targetDirectory).append(digName).append(Misc.FILESEP).append("data").append(Misc.FILESEP).append("D").append(Misc.itoa(gmt.get(1) - 2000, 2)).append(Misc.itoa(gmt.get(2) + 1, 2)).append(Misc.itoa(gmt.get(5), 2)).append(Misc.FILESEP).toString();
                                String ext = (new StringBuffer()).append("").append(gmt.getTimeInMillis()).append(".rtx").toString();
                                File parent = new File(pdir);
                                if(!parent.isDirectory())
                                    parent.mkdirs();
                                BufferedWriter outtext = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                for(int k4 = 0; k4 < lines.size(); k4++)
                                {
                                    String text = (String)lines.get(k4);
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(pdir).append(ext).toString(), true));
                                    if(out != null)
                                    {
                                        // The preamble goes into the report just before the first
                                        // administrative line.
                                        if(k4 == 0)
                                            flushPreamble(outtext, digName, digData.getValue("Dig", ""));
                                        out.write(text);
                                        out.newLine();
                                        out.newLine();
                                        out.close();
                                    }
                                }

                                if(outtext != null)
                                {
                                    outtext.write((new StringBuffer()).append(".ftext ").append(pdir).append(ext).toString());
                                    outtext.newLine();
                                    // For unit types 2 and 3, the report also gets an .esn1 line
                                    // with sensor A's serial and, when the database path is set,
                                    // an .lbbdb line.
                                    if(runTime.getInt((new StringBuffer()).append(digData.getValue("Dig", "")).append(".UnitType").toString(), 0) == 2 || runTime.getInt((new StringBuffer()).append(digData.getValue("Dig", "")).append(".UnitType").toString(), 0) == 3)
                                    {
                                        String custName = digData.getValue("Dig", "");
                                        serial = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", custName), "NA");
                                        outtext.write((new StringBuffer()).append(".esn1 ").append(serial).toString());
                                        outtext.newLine();
                                        if(_lbbDB != null)
                                        {
                                            outtext.write((new StringBuffer()).append(".lbbdb ").append(_lbbDB).toString());
                                            outtext.newLine();
                                        }
                                    }
                                    outtext.close();
                                }
                            }

                            // The preamble is now flushed for the digitizers that had snapshots.
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("special"))
                        {
                            // Sends q330inputctrl with "groundedpreamp" when the argument is "on",
                            // ignoring case, and "normal" for anything else.
                            Parameters prCmd = new Parameters();
                            prCmd.setValue("Argc", "2");
                            prCmd.setValue("Argv0", "q330inputctrl");
                            String control = line.nextToken();
                            if(control.equalsIgnoreCase("on"))
                                control = "groundedpreamp";
                            else
                                control = "normal";
                            prCmd.setValue("Argv1", control);
                            broadcast(prCmd);
                        } else
                        if(keyword.equalsIgnoreCase("reconnect"))
                        {
                            // Uses the hardware config's NDigitizers count, not the runtime dig
                            // list, to clear each TakenOffLine flag, so onBroadcast will report a
                            // later failure again.
                            int digCount = getHardwareConfig().getInt("NDigitizers", 0);
                            for(int l3 = 0; l3 < digCount; l3++)
                                if(getConfig().getBoolean((new StringBuffer()).append("dig").append(l3 + 1).append(".TakenOffLine").toString(), false))
                                    setTransientParam((new StringBuffer()).append("dig").append(l3 + 1).append(".TakenOffLine").toString(), "false");

                            // Then asks all units to reconnect.
                            Parameters cmd = new Parameters();
                            cmd.setValue("Argc", "1");
                            cmd.setValue("Argv0", "q330reconnect");
                            broadcast(cmd);
                            UserMsg.info("All Q330s reset and put back into the test");
                        } else
                        if(keyword.equalsIgnoreCase("reference"))
                        {
                            // Same as special, but "on" selects the "reference" input.
                            Parameters prCmd = new Parameters();
                            prCmd.setValue("Argc", "2");
                            prCmd.setValue("Argv0", "q330inputctrl");
                            String control = line.nextToken();
                            if(control.equalsIgnoreCase("on"))
                                control = "reference";
                            else
                                control = "normal";
                            prCmd.setValue("Argv1", control);
                            broadcast(prCmd);
                        } else
                        if(keyword.equalsIgnoreCase("preamp"))
                        {
                            // "on" sends q330preampconfig low, and anything else sends off.
                            Parameters prCmd = new Parameters();
                            prCmd.setValue("Argc", "2");
                            prCmd.setValue("Argv0", "q330preampconfig");
                            String control = line.nextToken();
                            if(control.equalsIgnoreCase("on"))
                                control = "low";
                            else
                                control = "off";
                            prCmd.setValue("Argv1", control);
                            broadcast(prCmd);
                        } else
                        if(keyword.equalsIgnoreCase("timingmode"))
                        {
                            // The argument is passed to q330timingmode unchanged.
                            Parameters stCmd = new Parameters();
                            stCmd.setValue("Argc", "2");
                            stCmd.setValue("Argv0", "q330timingmode");
                            stCmd.setValue("Argv1", line.nextToken());
                            broadcast(stCmd);
                        } else
                        if(keyword.equalsIgnoreCase("range"))
                        {
                            // Sets the preamp from a range name and then the gain. Example: "range
                            // low 64" sends preamp low and gain 8, "range high 64" sends off and
                            // 64, and with no gain token the gain sent is 1.
                            Parameters prCmd = new Parameters();
                            prCmd.setValue("Argc", "2");
                            prCmd.setValue("Argv0", "q330preampconfig");
                            String control = line.nextToken().toLowerCase();
                            // The lowercased range name is kept in the persistent config.
                            // noisetest later reports it as the gain.
                            SMARTSModule.getPersistentConfig().setValue("RangeSelected", control);
                            if(control.equals("low"))
                                control = "low";
                            else
                                control = "off";
                            prCmd.setValue("Argv1", control);
                            broadcast(prCmd);
                            // The gain defaults to 1 when no token follows. In low range it is
                            // divided by 8 using integer division, so 12 becomes 1.
                            int gain = 1;
                            if(line.hasMoreTokens())
                            {
                                gain = Misc.atoi(line.nextToken());
                                if(control.equals("low"))
                                    gain /= 8;
                            }
                            // The same Parameters object is reused for the gain broadcast, with
                            // Argv0 and Argv1 overwritten.
                            prCmd.setValue("Argc", "2");
                            prCmd.setValue("Argv0", "q330gain");
                            prCmd.setValue("Argv1", (new StringBuffer()).append("").append(gain).toString());
                            SMARTSModule.broadcast(prCmd);
                        } else
                        if(keyword.equalsIgnoreCase("nopowercycle"))
                        {
                            // Waits up to the given number of one-second polls for each
                            // digitizer's NPublished counter to move from its starting value. Each
                            // digitizer whose counter moves is sent q330nopowercycle, then
                            // q330savetoeeprom 5 seconds later, and is cleared from the mask. The
                            // command ends early once every digitizer has been handled.
                            Parameters prCmd = null;
                            int counts = Misc.atoi(line.nextToken());
                            int maxdigs = 0;
                            int mask = 0;
                            do
                            {
                                if(runTime.getValue((new StringBuffer()).append("dig").append(maxdigs + 1).append(".Name").toString()) == null)
                                    break;
                                // Bit n marks digitizer n+1 as still waiting. With three
                                // digitizers the mask starts at binary 111, which is 7.
                                mask |= 1 << maxdigs++;
                            } while(true);
                            // Baseline counters are taken once. A digitizer counts as handled as
                            // soon as its counter differs from this baseline.
                            int pubs[] = new int[maxdigs];
                            for(int k2 = 0; k2 < maxdigs; k2++)
                                pubs[k2] = RuntimeParams.getParams().getInt((new StringBuffer()).append("dig").append(k2 + 1).append(".NPublished").toString(), 0);

                            // A count of 0 or less, or a missing number that Misc.atoi turns into
                            // 0, ends the command without waiting.
                            do
                            {
                                if(counts <= 0)
                                    break;
                                for(int k2 = 0; k2 < maxdigs; k2++)
                                    if((mask & 1 << k2) != 0)
                                    {
                                        int digpubs = RuntimeParams.getParams().getInt((new StringBuffer()).append("dig").append(k2 + 1).append(".NPublished").toString(), 0);
                                        if(pubs[k2] != digpubs)
                                        {
                                            mask &= ~(1 << k2);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330nopowercycle");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k2 + 1).toString());
                                            broadcast(prCmd);
                                            // Each handled digitizer adds 5 seconds, so the total
                                            // time can exceed the requested count.
                                            Misc.sleep(5000L);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330savetoeeprom");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k2 + 1).toString());
                                            SMARTSModule.broadcast(prCmd);
                                        }
                                    }

                                // Leaves as soon as no digitizer is still waiting.
                                if(mask == 0)
                                    break;
                                Misc.sleep(1000L);
                                counts--;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("powercycle"))
                        {
                            // The same flow as nopowercycle, but handled digitizers are sent
                            // q330powercycle before the save.
                            Parameters prCmd = null;
                            int counts = Misc.atoi(line.nextToken());
                            int maxdigs = 0;
                            int mask = 0;
                            do
                            {
                                if(runTime.getValue((new StringBuffer()).append("dig").append(maxdigs + 1).append(".Name").toString()) == null)
                                    break;
                                mask |= 1 << maxdigs++;
                            } while(true);
                            int pubs[] = new int[maxdigs];
                            for(int k2 = 0; k2 < maxdigs; k2++)
                                pubs[k2] = RuntimeParams.getParams().getInt((new StringBuffer()).append("dig").append(k2 + 1).append(".NPublished").toString(), 0);

                            do
                            {
                                if(counts <= 0)
                                    break;
                                for(int k2 = 0; k2 < maxdigs; k2++)
                                    if((mask & 1 << k2) != 0)
                                    {
                                        int digpubs = RuntimeParams.getParams().getInt((new StringBuffer()).append("dig").append(k2 + 1).append(".NPublished").toString(), 0);
                                        if(pubs[k2] != digpubs)
                                        {
                                            mask &= ~(1 << k2);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330powercycle");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k2 + 1).toString());
                                            broadcast(prCmd);
                                            Misc.sleep(5000L);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330savetoeeprom");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k2 + 1).toString());
                                            SMARTSModule.broadcast(prCmd);
                                        }
                                    }

                                if(mask == 0)
                                    break;
                                Misc.sleep(1000L);
                                counts--;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("countpowercycle"))
                        {
                            // Arguments: a label for the report, a run time in minutes, the target
                            // cycle count (held in maxdigs) and an optional uniformity limit in
                            // percent, 20 if it is omitted.
                            Parameters prCmd = null;
                            String pname = line.nextToken();
                            int mincount = Misc.atoi(line.nextToken());
                            int maxdigs = Misc.atoi(line.nextToken());
                            int uniformity = 20;
                            if(line.hasMoreTokens())
                                uniformity = Misc.atoi(line.nextToken());
                            UserMsg.log((new StringBuffer()).append("PC Uniformity: ").append(uniformity).toString());
                            int maxdig = 0;
                            int mask = 0;
                            do
                            {
                                if(runTime.getValue((new StringBuffer()).append("dig").append(maxdig + 1).append(".Name").toString()) == null)
                                    break;
                                mask |= 1 << maxdig++;
                            } while(true);
                            // Cycle counters are cleared on all units, then the command waits 15
                            // seconds before it starts counting time.
                            prCmd = new Parameters();
                            prCmd.setValue("Argc", "1");
                            prCmd.setValue("Argv0", "Q330CLEARCYCLECOUNT");
                            broadcast(prCmd);
                            boolean nonuniform[] = new boolean[maxdig];
                            int lastcount[] = new int[maxdig];
                            for(int k6 = 0; k6 < maxdig; k6++)
                            {
                                nonuniform[k6] = false;
                                lastcount[k6] = 0;
                            }

                            Misc.sleep(15000L);
                            // Deadline in epoch milliseconds. Example: 30 minutes gives 1800000 ms
                            // after the 15-second wait.
                            long end = System.currentTimeMillis() + mincount * 60 * 1000;
                            do
                            {
                                if(System.currentTimeMillis() >= end)
                                    break;
                                for(int k6 = 0; k6 < maxdig; k6++)
                                    if((mask & 1 << k6) != 0)
                                    {
                                        int digcount = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.PowerCycleCount", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                        // A digitizer that reaches the target is told to stop
                                        // power cycling, saved, and removed from the mask. Its
                                        // last count is still recorded below in the same pass.
                                        if(digcount >= maxdigs)
                                        {
                                            mask &= ~(1 << k6);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330nopowercycle");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k6 + 1).toString());
                                            broadcast(prCmd);
                                            Misc.sleep(5000L);
                                            prCmd = new Parameters();
                                            prCmd.setValue("Argc", "2");
                                            prCmd.setValue("Argv0", "q330savetoeeprom");
                                            prCmd.setValue("Argv1", (new StringBuffer()).append("dig").append(k6 + 1).toString());
                                            SMARTSModule.broadcast(prCmd);
                                        }
                                        // Spacing figures are checked only when the count changes,
                                        // so each cycle is judged once.
                                        if(digcount != lastcount[k6])
                                        {
                                            long spacing = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.RegistrationSpacing", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0L);
                                            UserMsg.log((new StringBuffer()).append("dig").append(k6 + 1).append(": (").append(digcount).append(") Spacing: ").append(spacing).toString());
                                            long reference = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.RegistrationReference", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0L);
                                            UserMsg.log((new StringBuffer()).append("dig").append(k6 + 1).append(": (").append(digcount).append(") Reference: ").append(reference).toString());
                                            if(reference != 0L && spacing != 0L)
                                            {
                                                UserMsg.log((new StringBuffer()).append("dig").append(k6 + 1).append(": (").append(digcount).append(") Uniformity check: ").append((Math.abs(spacing - reference) * 100L) / reference).toString());
                                                // Deviation of the spacing from the reference as a
                                                // whole percentage, rounded down. Example: spacing
                                                // 130 with reference 100 gives 30, which is above
                                                // the default 20, so the digitizer is flagged as
                                                // non-uniform for the rest of the run. A zero
                                                // reference or spacing skips the check.
                                                if((Math.abs(spacing - reference) * 100L) / reference > (long)uniformity)
                                                    nonuniform[k6] = true;
                                            }
                                            lastcount[k6] = digcount;
                                        }
                                    }

                                // Ends early once every digitizer has reached the target.
                                // Otherwise it polls every 5 seconds until the deadline.
                                if(mask == 0)
                                    break;
                                Misc.sleep(5000L);
                            } while(true);
                            // The end time names every result file, and its GMT date picks the
                            // folder.
                            end = System.currentTimeMillis();
                            Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            gmt.setTime(new Date(end));
                            for(int k6 = 0; k6 < maxdig; k6++)
                            {
                                String str = runTime.getValue((new StringBuffer()).append("dig").append(k6 + 1).append(".Name").toString());
                                if(str == null)
                                    break;
                                int digcount = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.PowerCycleCount", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                String digName = str.toLowerCase();
                                String pdir = (new StringBuffer()).append(_targetDirectory).append(digName).append(Misc.FILESEP).append("data").append(Misc.FILESEP).append("D").append(Misc.itoa(gmt.get(1) - 2000, 2)).append(Misc.itoa(gmt.get(2) + 1, 2)).append(Misc.itoa(gmt.get(5), 2)).append(Misc.FILESEP).toString();
                                String ext = (new StringBuffer()).append("").append(end).append(".rtx").toString();
                                File parent = new File(pdir);
                                if(!parent.isDirectory())
                                    parent.mkdirs();
                                BufferedWriter outtext = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(outtext != null)
                                {
                                    // The report gets the preamble and the .ftext pointer before
                                    // the result file is written.
                                    flushPreamble(outtext, digName, (new StringBuffer()).append("dig").append(k6 + 1).toString());
                                    outtext.write((new StringBuffer()).append(".ftext ").append(pdir).append(ext).toString());
                                    outtext.newLine();
                                    outtext.close();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(pdir).append(ext).toString(), true));
                                    if(out != null)
                                    {
                                        String restext;
                                        // OK only when the count equals the target exactly and no
                                        // spacing was flagged. Example: label X with 10 of 10
                                        // cycles, all uniform, gives "X PowerCycles OK (10 of
                                        // 10)". A count above the target reads BAD.
                                        if(digcount == maxdigs && !nonuniform[k6])
                                        {
                                            restext = (new StringBuffer()).append(pname).append(" PowerCycles OK (").append(digcount).append(" of ").append(maxdigs).append(")").toString();
                                        } else
                                        {
                                            restext = (new StringBuffer()).append(pname).append(" PowerCycles BAD (").append(digcount).append(" of ").append(maxdigs).append(")").toString();
                                            if(nonuniform[k6])
                                                restext = (new StringBuffer()).append(restext).append(" - Non-uniform sawtooth").toString();
                                        }
                                        out.newLine();
                                        out.newLine();
                                        out.write(restext);
                                        out.newLine();
                                        out.newLine();
                                        out.close();
                                    }
                                }
                            }

                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("lbb"))
                        {
                            // Builds a bit word from plus-separated names. "off" clears everything
                            // gathered so far and unknown names are skipped. Example: "a1+cea"
                            // gives 0x09, and "a1+off+b2" gives 0x20.
                            int lbbOut = 0;
                            String str = line.nextToken();
                            // Only the first argument is parsed; further tokens are ignored.
                            StringTokenizer parse = new StringTokenizer(str, "+");
                            while(parse.hasMoreTokens())
                            {
                                String lbb = parse.nextToken();
                                if(lbb.equalsIgnoreCase("off"))
                                {
                                    lbbOut = 0;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("cea"))
                                {
                                    lbbOut |= 8;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("ceb"))
                                {
                                    lbbOut |= 0x80;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("a1"))
                                {
                                    lbbOut |= 1;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("a2"))
                                {
                                    lbbOut |= 2;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("a3"))
                                {
                                    lbbOut |= 4;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("b1"))
                                {
                                    lbbOut |= 0x10;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("b2"))
                                {
                                    lbbOut |= 0x20;
                                    continue;
                                }
                                if(lbb.equalsIgnoreCase("b3"))
                                    lbbOut |= 0x40;
                            }

                            // setSCBits sends nothing if the word equals the last one sent.
                            setSCBits(lbbOut);
                        } else
                        if(keyword.equalsIgnoreCase("setpctime"))
                        {
                            // setpctime, savetoq330, flushq330 and rebootq330 each broadcast a
                            // single argument-free command to all units, without waiting
                            // afterwards.
                            Parameters timeCmd = new Parameters();
                            timeCmd.setValue("Argc", "1");
                            timeCmd.setValue("Argv0", "q330synctopcclock");
                            broadcast(timeCmd);
                        } else
                        if(keyword.equalsIgnoreCase("savetoq330"))
                        {
                            Parameters saveCmd = new Parameters();
                            saveCmd.setValue("Argc", "1");
                            saveCmd.setValue("Argv0", "q330savetoeeprom");
                            broadcast(saveCmd);
                        } else
                        if(keyword.equalsIgnoreCase("resyncq330"))
                        {
                            // Resync is the one single-command keyword that waits, 30 seconds.
                            Parameters reCmd = new Parameters();
                            reCmd.setValue("Argc", "1");
                            reCmd.setValue("Argv0", "q330resync");
                            broadcast(reCmd);
                            Misc.sleep(30000L);
                        } else
                        if(keyword.equalsIgnoreCase("flushq330"))
                        {
                            Parameters flsCmd = new Parameters();
                            flsCmd.setValue("Argc", "1");
                            flsCmd.setValue("Argv0", "q330flush");
                            broadcast(flsCmd);
                        } else
                        if(keyword.equalsIgnoreCase("rebootq330"))
                        {
                            Parameters rebootCmd = new Parameters();
                            rebootCmd.setValue("Argc", "1");
                            rebootCmd.setValue("Argv0", "q330reboot");
                            broadcast(rebootCmd);
                        } else
                        if(keyword.equalsIgnoreCase("suicide"))
                        {
                            // Goes through the digitizers in order, builds an ssh command line for
                            // each Host and runs it through SystemCall.run with true as the second
                            // argument, logging before and after each.
                            int digCount = 0;
                            do
                            {
                                if(runTime.getValue((new StringBuffer()).append("dig").append(digCount + 1).append(".Name").toString()) == null)
                                    break;
                                String host = runTime.getValue((new StringBuffer()).append("dig").append(digCount + 1).append(".Host").toString());
                                UserMsg.info((new StringBuffer()).append("Commanding PSU power cycle to dig").append(digCount + 1).append(" (").append(host).append(")").toString());
                                String bat = (new StringBuffer()).append("plink -ssh root@").append(host).append(" -pw CHANGE_ME \"echo DOCOLD > /dev/psu\"").toString();
                                SystemCall.run(bat, true);
                                UserMsg.info("Done.");
                                digCount++;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("begin"))
                        {
                            // Blocks the script until onArrival has closed the caldata window.
                            // Without an open window it returns at once.
                            while(_calibrationCheck != 0) 
                                Misc.sleep(1000L);
                        } else
                        if(keyword.equalsIgnoreCase("loop"))
                        {
                            // With at least two arguments, adds a variable that starts at "1" with
                            // the given limit and remembers this line. With fewer arguments the
                            // line does nothing.
                            if(line.countTokens() > 1)
                            {
                                String varname = line.nextToken();
                                String varlimit = line.nextToken();
                                // Repeating the same name adds another entry, and "next" always
                                // acts on the first match.
                                variable var = new variable(varname, "1");
                                var.setLineNo(_lineNumber);
                                var.setLimit(Misc.atoi(varlimit));
                                _variables.add(var);
                            }
                        } else
                        if(keyword.equalsIgnoreCase("next"))
                        {
                            if(line.countTokens() > 0)
                            {
                                String varname = line.nextToken();
                                int v = 0;
                                do
                                {
                                    if(v >= _variables.size())
                                        break;
                                    variable tinyvar = (variable)_variables.get(v);
                                    if(tinyvar.getName().equalsIgnoreCase(varname))
                                    {
                                        // Not yet at the limit: the count has just been advanced,
                                        // so the script is rewound to the loop line.
                                        if(!tinyvar.atLimit())
                                        {
                                            int rline = tinyvar.getLineNo();
                                            // The script is reopened and read until the loop line
                                            // has been consumed, leaving _lineNumber on it. The
                                            // next read then gets the first line of the body, so
                                            // the loop line is not run again and no duplicate
                                            // variable is created.
                                            _lineNumber = 1;
                                            seqfile.close();
                                            seqfile = new BufferedReader(new FileReader(_sequence));
                                            // rewind the sequence to the line holding the matching "loop"
                                            do
                                            {
                                                flushtext = seqfile.readLine();
                                                if(flushtext == null)
                                                    break;
                                                if(flushtext != null)
                                                {
                                                    if(_lineNumber == rline)
                                                    {
                                                        // Drops the skip point so that a resumed run's skip
                                                        // count does not swallow the rewound lines.
                                                        _advanceLineNumber = -999;
                                                        break;
                                                    }
                                                    _lineNumber++;
                                                }
                                            } while(true);
                                        } else
                                        {
                                            // At the limit the variable is removed, and the script
                                            // continues after "next".
                                            _variables.remove(v);
                                        }
                                        varname = "";
                                        break;
                                    }
                                    v++;
                                } while(true);
                                // varname is cleared when a match is found, so a non-empty name
                                // here means no variable of that name exists.
                                if(varname.length() > 0)
                                    UserMsg.info((new StringBuffer()).append("Reorder: Variable '").append(varname).append("' unknown at line ").append(_lineNumber).append(" next").toString());
                            }
                        } else
                        if(keyword.equalsIgnoreCase("batch"))
                        {
                            // Starts a batch file from the batch directory in a separate process.
                            // The path is recorded for testinfo whether or not the launch
                            // succeeds.
                            String batchFile = null;
                            if(line.countTokens() > 0)
                                batchFile = line.nextToken();
                            if(batchFile != null)
                            {
                                String batchPath = new File((new StringBuffer()).append(_batchDirectory).append(batchFile).toString()).getAbsolutePath();
                                _batchNames.add(batchPath);
                                try
                                {
                                    // Everything up to the first colon is dropped from the path.
                                    // Example: "C:\home\toclaunch.bat" becomes
                                    // "\home\toclaunch.bat".
                                    String toclFile = (new StringBuffer()).append(System.getProperty("user.home")).append(File.separatorChar).append("toclaunch.bat").toString();
                                    int cIdx = toclFile.indexOf(":");
                                    if(cIdx > 0)
                                        toclFile = toclFile.substring(cIdx + 1);
                                    File filecom = new File(toclFile);
                                    if(filecom.exists())
                                        filecom.delete();
                                    FileWriter cmdfile = new FileWriter(toclFile);
                                    // The script changes into the batch folder and starts the file
                                    // with start /WAIT. The old script is deleted first and
                                    // overwritten here.
                                    cmdfile.write((new StringBuffer()).append("cd \"").append(_batchDirectory).append("\"").toString());
                                    cmdfile.write("\r\n");
                                    cmdfile.write((new StringBuffer()).append("start /WAIT /D \"").append(_batchDirectory).append("\" ").append(batchFile).toString());
                                    cmdfile.write("\r\n");
                                    cmdfile.write("sleep 1");
                                    cmdfile.write("\r\n");
                                    cmdfile.flush();
                                    cmdfile.close();
                                    // Waits 2 seconds after writing the launcher, then starts it
                                    // with false as SystemCall.run's second argument.
                                    Misc.sleep(2000L);
                                    SystemCall.run(new String[] {
                                        toclFile
                                    }, false);
                                }
                                catch(Exception ex)
                                {
                                    System.err.println((new StringBuffer()).append("Can't start batch command script: ").append(ex).toString());
                                }
                            }
                        } else
                        if(keyword.equalsIgnoreCase("chain"))
                        {
                            // "chain file" switches scripts at once. "chain flag file", with any
                            // extra first token, stores the new path and shuts down.
                            String sem = "";
                            if(line.countTokens() > 1)
                                sem = line.nextToken();
                            String seqname = line.nextToken();
                            // The absolute path is stored under SequenceFile, which onInit reads
                            // on the next start.
                            _sequence = (new File(seqname)).getAbsolutePath();
                            setTransientParam("SequenceFile", _sequence);
                            if(sem.length() > 0)
                            {
                                SMARTSModuleFactory.shutdown();
                            } else
                            {
                                seqfile.close();
                                seqfile = new BufferedReader(new FileReader(_sequence));
                                _lineNumber = 0;
                            }
                        } else
                        if(keyword.equalsIgnoreCase("reregister"))
                        {
                            setTransientParam("AdvanceLineNumber", (new StringBuffer()).append("").append(_lineNumber).toString());
                            setTransientParam("RecordingStarted", (new StringBuffer()).append("").append(_recordingStarted).toString());
                            setTransientParam("RecordingEnded", (new StringBuffer()).append("").append(_recordingEnded).toString());
                            setTransientParam("RecordedSPS", (new StringBuffer()).append("").append(_recordedSPS).toString());
                            setTransientParam("DataBeingRecorded", (new StringBuffer()).append("").append(_dataBeingRecorded).toString());
                            setTransientParam("VariableCount", (new StringBuffer()).append("").append(_variables.size()).toString());
                            for(int v = 0; v < _variables.size(); v++)
                            {
                                setTransientParam((new StringBuffer()).append("var").append(v + 1).append(".Name").toString(), ((variable)_variables.get(v)).getName());
                                setTransientParam((new StringBuffer()).append("var").append(v + 1).append(".Value").toString(), ((variable)_variables.get(v)).getValue());
                                setTransientParam((new StringBuffer()).append("var").append(v + 1).append(".Limit").toString(), (new StringBuffer()).append("").append(((variable)_variables.get(v)).getLimit()).toString());
                                setTransientParam((new StringBuffer()).append("var").append(v + 1).append(".LineNo").toString(), (new StringBuffer()).append("").append(((variable)_variables.get(v)).getLineNo()).toString());
                            }

                            SMARTSModuleFactory.shutdown();
                        } else
                        if(keyword.equalsIgnoreCase("sleep"))
                        {
                            // The argument is hours:minutes, and minutes may be fractional.
                            // Example: "1:30" gives 5400 seconds and first shows "Remaining:
                            // 01:30:00".
                            StringTokenizer sub = new StringTokenizer(line.nextToken(), ":");
                            if(sub.countTokens() != 2)
                            {
                                UserMsg.info((new StringBuffer()).append("Ignoring sequence line: ").append(flushtext).toString());
                                // A malformed argument skips reading in this pass, and the
                                // tokenizer has already consumed two tokens. For a two-token line
                                // the next pass finds no keyword and goes on to the next line.
                                continue;
                            }
                            UserMsg.info((new StringBuffer()).append("Sleep started at ").append((new Date()).toString()).toString());
                            long duration = (long)(Misc.atoi(sub.nextToken()) * 3600);
                            // Fractional minutes are truncated to whole seconds. Example: "0:0.5"
                            // adds 30 seconds.
                            duration += (int)(Misc.atof(sub.nextToken()) * 60F);
                            // Counts down in 5-second steps and rewrites the console line in place
                            // with a carriage return.
                            for(; duration > 0L; duration -= 5L)
                            {
                                long hrs = duration / 3600L;
                                long mins = (duration % 3600L) / 60L;
                                long secs = duration % 60L;
                                String tstr = "Remaining: ";
                                if(hrs < 10L)
                                    tstr = (new StringBuffer()).append(tstr).append("0").toString();
                                tstr = (new StringBuffer()).append(tstr).append(hrs).toString();
                                tstr = (new StringBuffer()).append(tstr).append(":").toString();
                                if(mins < 10L)
                                    tstr = (new StringBuffer()).append(tstr).append("0").toString();
                                tstr = (new StringBuffer()).append(tstr).append(mins).toString();
                                tstr = (new StringBuffer()).append(tstr).append(":").toString();
                                if(secs < 10L)
                                    tstr = (new StringBuffer()).append(tstr).append("0").toString();
                                tstr = (new StringBuffer()).append(tstr).append(secs).toString();
                                System.out.print((new StringBuffer()).append(tstr).append("   \r").toString());
                                Misc.sleep(5000L);
                            }

                            // The trailing spaces overwrite what remains of the countdown text.
                            System.out.println("Sleep completed.                ");
                        } else
                        if(keyword.equalsIgnoreCase("mseed"))
                        {
                            // Passes every argument through as Argv1..ArgvN, with Argc one more
                            // than the number of arguments, then updates the recording state from
                            // Argv1.
                            int count = 0;
                            int numparms = line.countTokens() + 1;
                            Parameters bcast = new Parameters();
                            bcast.setValue("Argc", (new StringBuffer()).append("").append(numparms).toString());
                            bcast.setValue("Argv0", "mseed");
                            while(line.hasMoreTokens()) 
                            {
                                count++;
                                bcast.setValue((new StringBuffer()).append("Argv").append(count).toString(), line.nextToken());
                            }
                            broadcast(bcast);
                            // off and eof stamp the end time and clear the recording flag. on
                            // starts a new recording only when none is running, taking the sample
                            // rate from Argv2, so a repeated on keeps the first start time.
                            if(bcast.getValue("Argv1").equalsIgnoreCase("off"))
                            {
                                _recordingEnded = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                            }
                            if(bcast.getValue("Argv1").equalsIgnoreCase("on") && !_dataBeingRecorded)
                            {
                                _recordedSPS = Misc.atoi(bcast.getValue("Argv2"));
                                _recordingStarted = System.currentTimeMillis();
                                _recordingEnded = _recordingStarted;
                                _dataBeingRecorded = true;
                            }
                            if(bcast.getValue("Argv1").equalsIgnoreCase("eof"))
                            {
                                UserMsg.log("TestSeq: MSEED EOF");
                                _recordingEnded = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                            }
                        } else
                        if(keyword.equalsIgnoreCase("sohstart"))
                        {
                            // sohstart and sohend store epoch milliseconds in the persistent
                            // config. The sohtest line reports them, or NA if they were never set.
                            SMARTSModule.getPersistentConfig().setValue("SOHStart", (new StringBuffer()).append("").append(System.currentTimeMillis()).toString());
                        } else
                        if(keyword.equalsIgnoreCase("sohend"))
                        {
                            SMARTSModule.getPersistentConfig().setValue("SOHEnd", (new StringBuffer()).append("").append(System.currentTimeMillis()).toString());
                        } else
                        if(keyword.equalsIgnoreCase("sohtest"))
                        {
                            // Needs a name, min and max followed by an even number of extra
                            // tokens, so five or more tokens in total, always an odd count.
                            // Example: "sohtest T 0 10 a 1 b 2" has seven.
                            if(line.countTokens() >= 5 && (line.countTokens() & 1) == 1)
                            {
                                String testlimits[] = new String[100];
                                int count = 0;
                                String testName = line.nextToken();
                                String testMin = line.nextToken();
                                String testMax = line.nextToken();
                                while(line.hasMoreTokens()) 
                                    testlimits[count++] = line.nextToken();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        // One .sohtest line for every digitizer. All extra tokens
                                        // are copied after the limits.
                                        out.write((new StringBuffer()).append(".sohtest ").append(testName).append(" ").append(testMin).append(" ").append(testMax).toString());
                                        for(int l3 = 0; l3 < count; l3++)
                                            out.write((new StringBuffer()).append(" ").append(testlimits[l3]).toString());

                                        out.newLine();
                                        // The second line is -1, then the stored start and end
                                        // times, separated by "|".
                                        out.write((new StringBuffer()).append("-1|").append(SMARTSModule.getPersistentConfig().getValue("SOHStart", "NA")).append("|").append(SMARTSModule.getPersistentConfig().getValue("SOHEnd", "NA")).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                                // The preamble has gone to every digitizer.
                                _preambleText = new ArrayList();
                                _preambleIntro = new ArrayList();
                            } else
                            {
                                UserMsg.info("SOHTest: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("acptest"))
                        {
                            // Needs exactly six tokens: a name, a mode, and two key/value limit
                            // pairs, where the keys are min or max in either order. min defaults
                            // to 0 and max to 20. Example: "acptest T or min 1.5 max 3" with a
                            // reading of 4.0 writes REVIEW with "s/b <3.0".
                            if(line.countTokens() == 6)
                            {
                                String testlimits[] = new String[100];
                                int count = 0;
                                String testName = line.nextToken();
                                String testMode = line.nextToken();
                                while(line.hasMoreTokens()) 
                                    testlimits[count++] = line.nextToken();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    String host = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Host").toString());
                                    UserMsg.info((new StringBuffer()).append("Requesting ACP current from dig").append(k5 + 1).append(" (").append(host).append(")").toString());
                                    // An ssh command line built for the digitizer's Host. Its
                                    // output lines come back from SystemCall.runWithStdIO.
                                    String bat = (new StringBuffer()).append("plink -ssh root@").append(host).append(" -pw CHANGE_ME \"psdisplay | grep VofIofACPPwr\"").toString();
                                    String result[] = SystemCall.runWithStdIO(bat, null, null);
                                    UserMsg.info("Done.");
                                    String voltText = null;
                                    if(result != null)
                                    {
                                        for(int j1 = 0; j1 < result.length; j1++)
                                        {
                                            // Only lines of the form key=value count. The value of
                                            // the first line whose key is VofIofACPPwr becomes the
                                            // reading.
                                            StringTokenizer subtok = new StringTokenizer(result[j1], "=");
                                            if(subtok.countTokens() != 2)
                                                continue;
                                            String semtok = subtok.nextToken();
                                            String val = subtok.nextToken();
                                            if(semtok.equals("VofIofACPPwr"))
                                            {
                                                voltText = val;
                                                break;
                                            }
                                        }

                                    }
                                    // -1 stands for no reading. A missing reading is reported as
                                    // BAD regardless of the mode.
                                    double value = -1D;
                                    if(voltText != null)
                                        value = Misc.atod(voltText);
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write(".text");
                                        out.newLine();
                                        if(voltText == null)
                                        {
                                            out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") BAD").toString());
                                            out.newLine();
                                            out.write(".text (ACP Current not available)");
                                        } else
                                        {
                                            double min = 0.0D;
                                            double max = 20D;
                                            // Reads the two pairs at indexes 0/1 and 2/3. A key
                                            // that is neither min nor max leaves that default in
                                            // place.
                                            for(int j1 = 0; j1 < 4; j1 += 2)
                                            {
                                                if(testlimits[j1].toLowerCase().equals("min"))
                                                    min = Misc.atod(testlimits[j1 + 1]);
                                                if(testlimits[j1].toLowerCase().equals("max"))
                                                    max = Misc.atod(testlimits[j1 + 1]);
                                            }

                                            // Out of range is REVIEW when the mode is "or",
                                            // ignoring case, and BAD otherwise. A reading exactly
                                            // on a limit is OK.
                                            if(value < min)
                                            {
                                                if(testMode.toLowerCase().equals("or"))
                                                    out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") REVIEW").toString());
                                                else
                                                    out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") BAD").toString());
                                                out.newLine();
                                                out.write((new StringBuffer()).append(".text (ACP Current is ").append(value).append(", s/b >").append(min).append(")").toString());
                                            } else
                                            if(value > max)
                                            {
                                                if(testMode.toLowerCase().equals("or"))
                                                    out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") REVIEW").toString());
                                                else
                                                    out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") BAD").toString());
                                                out.newLine();
                                                out.write((new StringBuffer()).append(".text (ACP Current is ").append(value).append(", s/b <").append(max).append(")").toString());
                                            } else
                                            {
                                                out.write((new StringBuffer()).append(".text ACP Current (").append(testName).append(") OK: ").append(value).toString());
                                            }
                                        }
                                        out.newLine();
                                        out.write(".text");
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                                // As in the other tests, the queues are reset after the
                                // digitizer loop.
                                _preambleText = new ArrayList();
                                _preambleIntro = new ArrayList();
                            } else
                            {
                                UserMsg.info("ACPTest: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("lowspan"))
                        {
                            // Needs exactly nine tokens: type, samples per second, settle seconds,
                            // zero seconds, plus, minus seconds and three deltas. plus is only
                            // written to the report; both level collections wait minus + 10
                            // seconds.
                            if(line.countTokens() == 9)
                            {
                                String testType = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                // Times given in seconds are converted to milliseconds here. They
                                // are divided back by 1000 when written to the report.
                                int settle = Misc.atoi(line.nextToken()) * 1000;
                                int zero = Misc.atoi(line.nextToken()) * 1000;
                                int plus = Misc.atoi(line.nextToken());
                                int minus = Misc.atoi(line.nextToken()) * 1000;
                                double delta1 = Misc.atod(line.nextToken());
                                double delta2 = Misc.atod(line.nextToken());
                                double delta3 = Misc.atod(line.nextToken());
                                int pulse = 6000;
                                UserMsg.info("Power on pulse");
                                // Words 10, 8, 26 and 30 are 0x0A, 0x08, 0x1A and 0x1E. An M+ unit
                                // gets 1, 0, 5 and 6; other units get the words unchanged.
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set zero level");
                                setSCBits(8);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect zero level data #1...");
                                // Example: with settle 30, zero 60 and minus 60, each level takes
                                // 6 + 30 + 70 = 106 seconds, so the four levels plus the 5-second
                                // power pulse take 429 seconds.
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Set high level");
                                setSCBits(26);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect high level data...");
                                Misc.sleep(minus + 10000);
                                UserMsg.info("Set low level");
                                setSCBits(30);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect low level data...");
                                Misc.sleep(minus + 10000);
                                UserMsg.info("Set zero level");
                                setSCBits(8);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect zero level data #2...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                // The recording window covers the whole stimulus sequence. The
                                // recording flag stays false.
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        // One .lowspan line for each digitizer, followed by
                                        // sps|started|ended for the analysis.
                                        out.write((new StringBuffer()).append(".lowspan ").append(testType).append(" ").append(_recordedSPS).append(" ").append(settle / 1000).append(" ").append(zero / 1000).append(" ").append(plus).append(" ").append(minus / 1000).append(" ").append(delta1).append(" ").append(delta2).append(" ").append(delta3).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("Lowspan: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("highspan"))
                        {
                            // Like lowspan, with a tenth token for the tap count. The level words
                            // differ.
                            if(line.countTokens() == 10)
                            {
                                String testType = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int settle = Misc.atoi(line.nextToken()) * 1000;
                                int zero = Misc.atoi(line.nextToken()) * 1000;
                                int plus = Misc.atoi(line.nextToken());
                                int minus = Misc.atoi(line.nextToken()) * 1000;
                                double delta1 = Misc.atod(line.nextToken());
                                double delta2 = Misc.atod(line.nextToken());
                                double delta3 = Misc.atod(line.nextToken());
                                int ntaps = Misc.atoi(line.nextToken());
                                int pulse = 6000;
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set zero level");
                                setSCBits(8);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect zero level data #1...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Set high level");
                                // 154 and 158 are 0x9A and 0x9E. An M+ unit gets 3 and 4, other
                                // units get the words unchanged.
                                setSCBits(154);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect high level data...");
                                Misc.sleep(minus + 10000);
                                UserMsg.info("Set low level");
                                setSCBits(158);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect low level data...");
                                Misc.sleep(minus + 10000);
                                UserMsg.info("Set zero level");
                                setSCBits(8);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect zero level data #2...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write((new StringBuffer()).append(".highspan ").append(testType).append(" ").append(_recordedSPS).append(" ").append(settle / 1000).append(" ").append(zero / 1000).append(" ").append(plus).append(" ").append(minus / 1000).append(" ").append(delta1).append(" ").append(delta2).append(" ").append(delta3).append(" ").append(ntaps).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("Highspan: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("dacspan"))
                        {
                            // Needs exactly eight tokens: name, samples per second, cal time, cal
                            // period, upper period, lower period, asymmetry and signal-to-noise
                            // ratio. Runs a positive and a negative SNSCAL calibration with
                            // different bit words.
                            if(line.countTokens() == 8)
                            {
                                String testName = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int calTime = Misc.atoi(line.nextToken());
                                int calPeriod = Misc.atoi(line.nextToken());
                                int uPeriod = Misc.atoi(line.nextToken());
                                int lPeriod = Misc.atoi(line.nextToken());
                                double assym = Misc.atod(line.nextToken());
                                double snratio = Misc.atod(line.nextToken());
                                int pulse = 6000;
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set bits for positive cal");
                                // 138 is 0x8A, which gives sc 8 on an M+ unit.
                                int bits = 138;
                                setSCBits(bits);
                                Misc.sleep(pulse);
                                UserMsg.info("Command positive cal...");
                                // Sum of the cal time and the longer of the cal and lower periods,
                                // rounded up to whole minutes. Example: 100 + max(60, 90) = 190
                                // rounds up to 240.
                                int cperiod = (calTime + Math.max(calPeriod, lPeriod) + 59) / 60 * 60;
                                Parameters calCmd = new Parameters();
                                calCmd.setValue("Argc", "6");
                                calCmd.setValue("Argv0", "SNSCAL");
                                calCmd.setValue("Argv1", "3");
                                calCmd.setValue("Argv2", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv3", (new StringBuffer()).append("").append(bits).toString());
                                calCmd.setValue("Argv4", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv5", "2");
                                SMARTSModule.broadcast(calCmd);
                                // Waits twice the rounded period plus 180 seconds after each cal.
                                // Example: 240 gives 660 seconds.
                                Misc.sleep((cperiod * 2 + 180) * 1000);
                                UserMsg.info("Set bits for negative cal");
                                // 131 is 0x83, which also gives sc 8 on an M+ unit. The negative
                                // cal differs in Argv1, 67 instead of 3.
                                bits = 131;
                                setSCBits(bits);
                                Misc.sleep(pulse);
                                UserMsg.info("Command negative cal...");
                                calCmd = new Parameters();
                                calCmd.setValue("Argc", "6");
                                calCmd.setValue("Argv0", "SNSCAL");
                                calCmd.setValue("Argv1", "67");
                                calCmd.setValue("Argv2", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv3", (new StringBuffer()).append("").append(bits).toString());
                                calCmd.setValue("Argv4", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv5", "2");
                                SMARTSModule.broadcast(calCmd);
                                Misc.sleep((cperiod * 2 + 180) * 1000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write((new StringBuffer()).append(".dacspan ").append(testName).append(" ").append(_recordedSPS).append(" ").append(calTime).append(" ").append(calPeriod).append(" ").append(uPeriod).append(" ").append(lPeriod).append(" ").append(assym).append(" ").append(snratio).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("DACspan: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("dac2span"))
                        {
                            if(line.countTokens() == 8)
                            {
                                String testName = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int calTime = Misc.atoi(line.nextToken());
                                int calPeriod = Misc.atoi(line.nextToken());
                                int uPeriod = Misc.atoi(line.nextToken());
                                int lPeriod = Misc.atoi(line.nextToken());
                                double assym = Misc.atod(line.nextToken());
                                double snratio = Misc.atod(line.nextToken());
                                int pulse = 6000;
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set bits for positive cal");
                                // 32777 is 0x8009, used for both polarities. An M+ unit gets sc 9;
                                // on other units the 0x8000 bit turns it into 0.
                                int bits = 32777;
                                setSCBits(bits);
                                Misc.sleep(pulse);
                                UserMsg.info("Command X2 positive cal...");
                                int cperiod = (calTime + Math.max(calPeriod, lPeriod) + 59) / 60 * 60;
                                Parameters calCmd = new Parameters();
                                calCmd.setValue("Argc", "6");
                                calCmd.setValue("Argv0", "SNSCAL");
                                calCmd.setValue("Argv1", "3");
                                calCmd.setValue("Argv2", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv3", (new StringBuffer()).append("").append(bits).toString());
                                calCmd.setValue("Argv4", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv5", "2");
                                SMARTSModule.broadcast(calCmd);
                                Misc.sleep((cperiod * 2 + 180) * 1000);
                                UserMsg.info("Set bits for negative cal");
                                bits = 32777;
                                setSCBits(bits);
                                Misc.sleep(pulse);
                                UserMsg.info("Command X2 negative cal...");
                                calCmd = new Parameters();
                                calCmd.setValue("Argc", "6");
                                calCmd.setValue("Argv0", "SNSCAL");
                                calCmd.setValue("Argv1", "67");
                                calCmd.setValue("Argv2", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv3", (new StringBuffer()).append("").append(bits).toString());
                                calCmd.setValue("Argv4", (new StringBuffer()).append("").append(cperiod).toString());
                                calCmd.setValue("Argv5", "2");
                                SMARTSModule.broadcast(calCmd);
                                Misc.sleep((cperiod * 2 + 180) * 1000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write((new StringBuffer()).append(".dac2span ").append(testName).append(" ").append(_recordedSPS).append(" ").append(calTime).append(" ").append(calPeriod).append(" ").append(uPeriod).append(" ").append(lPeriod).append(" ").append(assym).append(" ").append(snratio).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("DAC2span: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("cmrrtest"))
                        {
                            // Needs exactly six tokens: name, samples per second, settle seconds,
                            // collection seconds, gain and CMRR limit. Each of the four levels
                            // collects for zero + 10 seconds.
                            if(line.countTokens() == 6)
                            {
                                String testName = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int settle = Misc.atoi(line.nextToken()) * 1000;
                                int zero = Misc.atoi(line.nextToken()) * 1000;
                                String gain = line.nextToken().toLowerCase();
                                double cmrr = Misc.atod(line.nextToken());
                                int pulse = 6000;
                                // The default words are 0x8003, 0x800E, 0x8004 and 0x800F, and
                                // gain "low" uses 0x8005, 0x8010, 0x8006 and 0x8011. An M+ unit
                                // gets 3, 14, 4, 15 or 5, 16, 6, 17. Every word has 0x8000 set, so
                                // other units get 0, though each word is still sent because it
                                // differs from the previous one.
                                int plus = 32771;
                                int plusCMRR = 32782;
                                int minus = 32772;
                                int minusCMRR = 32783;
                                if(gain.equals("low"))
                                {
                                    plus = 32773;
                                    plusCMRR = 32784;
                                    minus = 32774;
                                    minusCMRR = 32785;
                                }
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                // The zero level only settles; no data collection wait follows it.
                                UserMsg.info("Set zero level");
                                setSCBits(8);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Set plus level");
                                setSCBits(plus);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect plus level data...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Set cmrr plus level");
                                setSCBits(plusCMRR);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect plus cmrr data...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Set minus level");
                                setSCBits(minus);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect minus level data...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Set cmrr minus level");
                                setSCBits(minusCMRR);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle);
                                UserMsg.info("Collect minus cmrr data...");
                                Misc.sleep(zero + 10000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write((new StringBuffer()).append(".cmrrtest ").append(testName).append(" ").append(_recordedSPS).append(" ").append(settle / 1000).append(" ").append(zero / 1000).append(" ").append(gain).append(" ").append(cmrr).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("CMRRTest: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("calfilter"))
                        {
                            // Needs exactly three tokens: name, samples per second and cal time.
                            // The cal time is only written to the report; the SNSCAL arguments are
                            // fixed.
                            if(line.countTokens() == 3)
                            {
                                String testName = line.nextToken();
                                _recordedSPS = Misc.atoi(line.nextToken());
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int calTime = Misc.atoi(line.nextToken());
                                int pulse = 6000;
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set bits for cal step");
                                int bits = 138;
                                setSCBits(bits);
                                Misc.sleep(pulse);
                                UserMsg.info("Command cal for 1ksps filter check...");
                                // SNSCAL with arguments 3, 10, the bit word 138, 0 and 3, followed
                                // by a fixed 180-second wait.
                                Parameters calCmd = new Parameters();
                                calCmd.setValue("Argc", "6");
                                calCmd.setValue("Argv0", "SNSCAL");
                                calCmd.setValue("Argv1", "3");
                                calCmd.setValue("Argv2", "10");
                                calCmd.setValue("Argv3", (new StringBuffer()).append("").append(bits).toString());
                                calCmd.setValue("Argv4", "0");
                                calCmd.setValue("Argv5", "3");
                                SMARTSModule.broadcast(calCmd);
                                Misc.sleep(180000L);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        out.write((new StringBuffer()).append(".calfilter ").append(testName).append(" ").append(_recordedSPS).append(" ").append(calTime).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("CalFilter: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("mposspan"))
                        {
                            // Needs exactly six tokens: name, settle, zero, plus, mplus and minus,
                            // all in seconds. The samples-per-second field is set to -1. plus and
                            // minus are only written to the report.
                            if(line.countTokens() == 6)
                            {
                                String testName = line.nextToken();
                                _recordedSPS = -1;
                                _recordingStarted = System.currentTimeMillis();
                                _dataBeingRecorded = false;
                                int settle = Misc.atoi(line.nextToken());
                                int zero = Misc.atoi(line.nextToken());
                                int plus = Misc.atoi(line.nextToken());
                                int mplus = Misc.atoi(line.nextToken());
                                int minus = Misc.atoi(line.nextToken());
                                int pulse = 6000;
                                // Each collection waits its duration plus 30 seconds.
                                int settleDuration = 30;
                                UserMsg.info("Power on pulse");
                                setSCBits(10);
                                Misc.sleep(5000L);
                                UserMsg.info("Set bits for MPOS open test");
                                // 16522 is 0x408A, which gives 10 on an M+ unit and 0x8A on other
                                // units. 170, 250 and 254 are 0xAA, 0xFA and 0xFE, which give 11,
                                // 12 and 13 on an M+ unit.
                                setSCBits(16522);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle * 1000);
                                UserMsg.info("Collecting...");
                                Misc.sleep((zero + settleDuration) * 1000);
                                UserMsg.info("Set bits for MPOS GND test");
                                setSCBits(170);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle * 1000);
                                UserMsg.info("Collecting...");
                                Misc.sleep((zero + settleDuration) * 1000);
                                UserMsg.info("Set bits for MPOS plus test");
                                setSCBits(250);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle * 1000);
                                UserMsg.info("Collecting...");
                                Misc.sleep((mplus + settleDuration) * 1000);
                                UserMsg.info("Set bits for MPOS minus test");
                                setSCBits(254);
                                Misc.sleep(pulse);
                                UserMsg.info("Settling...");
                                Misc.sleep(settle * 1000);
                                UserMsg.info("Collecting...");
                                Misc.sleep((mplus + settleDuration) * 1000);
                                UserMsg.info("Turn LBB bits off");
                                setSCBits(0);
                                // A 60-second trailing wait comes before the end time is stamped,
                                // so the recording window includes it.
                                UserMsg.info("Trailing collection delay...");
                                Misc.sleep(60000L);
                                _recordingEnded = System.currentTimeMillis();
                                int k5 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k5 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k5 + 1).toString());
                                        // The .mposspan line holds the settle time and durations
                                        // in seconds as given.
                                        out.write((new StringBuffer()).append(".mposspan ").append(testName).append(" ").append(settle).append(" ").append(zero).append(" ").append(plus).append(" ").append(mplus).append(" ").append(minus).toString());
                                        out.newLine();
                                        out.write((new StringBuffer()).append(_recordedSPS).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k5++;
                                } while(true);
                            } else
                            {
                                UserMsg.info("MPOSspan: Invalid argument list");
                            }
                        } else
                        if(keyword.equalsIgnoreCase("reorder"))
                        {
                            // Runs reorder only when both the raw and target directories are set.
                            if(_rawDirectory.length() > 0 && _targetDirectory.length() > 0)
                                reorder();
                            else
                                UserMsg.info("Reorder: Build or Target directories improper");
                        } else
                        if(keyword.equalsIgnoreCase("newreport"))
                        {
                            // Deletes every .RPT report in the raw directory and starts a new
                            // report set from the current line.
                            File listing[] = (new File(_rawDirectory)).listFiles();
                            if(listing == null)
                                continue;
                            for(int k1 = 0; k1 < listing.length; k1++)
                            {
                                String name = listing[k1].getAbsolutePath();
                                // Matches a name whose first ".RPT", ignoring case, is at its end.
                                if(name.toUpperCase().indexOf(".RPT") == name.length() - 4)
                                    listing[k1].delete();
                                else
                                if(name.toUpperCase().indexOf(".PNG") == name.length() - 4);
                            }

                            // The preamble will be flushed again. The queues are not refilled
                            // here, so the next flush writes only what is queued after this
                            // command.
                            setTransientParam("PreambleFlushed", "false");
                            _preambleFlushed = false;
                            // The current line is saved as the skip point, so a later restart
                            // resumes after this command.
                            _advanceLineNumber = _lineNumber;
                            setTransientParam("AdvanceLineNumber", (new StringBuffer()).append("").append(_advanceLineNumber).toString());
                            Parameters nomrs = new Parameters();
                            nomrs.setValue("Argc", "1");
                            nomrs.setValue("Argv0", "Q330ASSUMESLEEPING");
                            broadcast(nomrs);
                        } else
                        if(keyword.equalsIgnoreCase("graph"))
                        {
                            // The first argument is a number written into the .graph line; the
                            // remaining tokens are channel specs. If any spec contains an
                            // uppercase P, every digitizer gets a second .graph line tagged " Q1".
                            int i = Misc.atoi(line.nextToken());
                            String chans = "";
                            int runrun = 1;
                            while(line.hasMoreTokens()) 
                            {
                                if(chans.length() != 0)
                                    chans = (new StringBuffer()).append(chans).append(" ").toString();
                                chans = (new StringBuffer()).append(chans).append(line.nextToken()).toString();
                            }
                            if(chans.indexOf('P') >= 0)
                                runrun++;
                            for(int k = 0; k < runrun; k++)
                            {
                                int k1 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                        // The line starts with "U" and the unit type, for example
                                        // "U1".
                                        String qnumber = (new StringBuffer()).append("U").append(type).toString();
                                        if(k > 0)
                                            qnumber = (new StringBuffer()).append(qnumber).append(" Q").append(k).toString();
                                        StringTokenizer zipper = new StringTokenizer(chans);
                                        do
                                        {
                                            if(!zipper.hasMoreTokens())
                                                break;
                                            String onechan = zipper.nextToken();
                                            StringTokenizer slasher = new StringTokenizer(onechan, "/");
                                            // A spec with three slash-separated parts is rewritten
                                            // for each unit type, and other specs pass unchanged.
                                            // Example: "A12/34/56" becomes "A12/12" for types 0, 2
                                            // and 3 and "A34/56" for type 1, so a type 1 unit with
                                            // specs "A12/34/56 B7" gets "U1 A34/56 B7".
                                            if(slasher.countTokens() == 3)
                                            {
                                                String start = slasher.nextToken();
                                                String sdig = start.substring(0, 1);
                                                String chan = start.substring(1);
                                                String loc1 = slasher.nextToken();
                                                String loc2 = slasher.nextToken();
                                                if(type == 0 || type == 2 || type == 3)
                                                    onechan = (new StringBuffer()).append(sdig).append(chan).append("/").append(chan).toString();
                                                else
                                                    onechan = (new StringBuffer()).append(sdig).append(loc1).append("/").append(loc2).toString();
                                            }
                                            if(qnumber.length() != 0)
                                                qnumber = (new StringBuffer()).append(qnumber).append(" ").toString();
                                            qnumber = (new StringBuffer()).append(qnumber).append(onechan).toString();
                                        } while(true);
                                        flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                        out.write((new StringBuffer()).append(".graph ").append(i).append(" ").append(qnumber).toString());
                                        out.newLine();
                                        // Second line: the number, then the last recording
                                        // window's start and end times.
                                        out.write((new StringBuffer()).append(i).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                    k1++;
                                } while(true);
                            }

                            // The queues are reset once, after both passes.
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("noisetest"))
                        {
                            // Arguments: mode, duration and limit. The gain written is the range
                            // name stored by the last "range" command, or NA.
                            String testmode = line.nextToken();
                            int duration = Misc.atoi(line.nextToken());
                            double limit = Misc.atof(line.nextToken());
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    String gain = SMARTSModule.getPersistentConfig().getValue("RangeSelected", "NA");
                                    out.write((new StringBuffer()).append(".noisetest ").append(testmode).append(" ").append(gain).append(" ").append(duration).append(" ").append(limit).toString());
                                    out.newLine();
                                    out.write((new StringBuffer()).append(duration).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("wget"))
                        {
                            // The working directory, with a trailing separator, receives the two
                            // launcher batch files.
                            String userdir = System.getProperty("user.dir");
                            if(!userdir.endsWith(File.separator))
                                userdir = (new StringBuffer()).append(userdir).append(File.separator).toString();
                            String wgetop = line.nextToken();
                            // init copies a folder's files, skipping subfolders, and writes
                            // units.txt and dates.txt. run launches wgetrun.bat, and wrap expands
                            // dates.txt to every day up to today and launches wgetwrap.bat.
                            if(wgetop.equalsIgnoreCase("init"))
                            {
                                String source = line.nextToken();
                                if(!source.endsWith(File.separator))
                                    source = (new StringBuffer()).append(source).append(File.separator).toString();
                                // The wget folder is relative to the working directory.
                                File sub = new File("wget");
                                if(!sub.isDirectory())
                                    sub.mkdirs();
                                File listing[] = (new File(source)).listFiles();
                                if(listing != null)
                                {
                                    for(int k = 0; k < listing.length; k++)
                                    {
                                        String name = listing[k].getName();
                                        if((new File((new StringBuffer()).append(source).append(name).toString())).isDirectory())
                                            continue;
                                        // Only the two launcher files go to the working directory;
                                        // every other file goes into wget.
                                        if(name.equalsIgnoreCase("wgetrun.bat") || name.equalsIgnoreCase("wgetwrap.bat"))
                                            FileUtil.copy((new StringBuffer()).append(source).append(name).toString(), (new StringBuffer()).append(userdir).append(name).toString());
                                        else
                                            FileUtil.copy((new StringBuffer()).append(source).append(name).toString(), (new StringBuffer()).append("wget").append(File.separator).append(name).toString());
                                    }

                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append("wget").append(File.separator).append("units.txt").toString(), false));
                                    if(out != null)
                                    {
                                        int digCount = 0;
                                        String digName;
                                        do
                                        {
                                            digName = runTime.getValue((new StringBuffer()).append("dig").append(digCount + 1).append(".Name").toString());
                                            if(digName == null)
                                                break;
                                            // units.txt gets one "name host" line per digitizer.
                                            // The name is cut at its first underscore, so "abc_1"
                                            // becomes "abc".
                                            int cut = digName.indexOf("_");
                                            if(cut > 0)
                                                digName = digName.substring(0, cut);
                                            String host = runTime.getValue((new StringBuffer()).append("dig").append(digCount + 1).append(".Host").toString());
                                            out.write((new StringBuffer()).append(digName).append(" ").append(host).toString());
                                            out.newLine();
                                            digCount++;
                                        } while(true);
                                        out.close();
                                    }
                                    GMTCalendar now = new GMTCalendar(System.currentTimeMillis());
                                    int year = now.get(1);
                                    int month = now.get(2) + 1;
                                    int day = now.get(5);
                                    // Today's GMT date as yyyymmdd. Month and day are written as
                                    // two digits, so month 3 becomes "03".
                                    String dateLine = (new StringBuffer()).append("").append(year).append(month / 10).append(month % 10).append(day / 10).append(day % 10).toString();
                                    BufferedWriter dateOut = new BufferedWriter(new FileWriter((new StringBuffer()).append("wget").append(File.separator).append("dates.txt").toString(), false));
                                    if(dateOut != null)
                                    {
                                        dateOut.write(dateLine);
                                        dateOut.newLine();
                                        dateOut.close();
                                    }
                                }
                            } else
                            if(wgetop.equalsIgnoreCase("run"))
                            {
                                try
                                {
                                    String batrun = (new StringBuffer()).append(userdir).append("wgetrun.bat").toString();
                                    // Same launcher script as batch, with the drive prefix
                                    // dropped. The script ends with exit and is started without
                                    // waiting.
                                    String toclname = (new StringBuffer()).append(System.getProperty("user.home")).append(File.separatorChar).append("toclaunch.bat").toString();
                                    int cIdx = toclname.indexOf(":");
                                    if(cIdx > 0)
                                        toclname = toclname.substring(cIdx + 1);
                                    File filecom = new File(toclname);
                                    if(filecom.exists())
                                        filecom.delete();
                                    FileWriter cmdfile = new FileWriter(toclname);
                                    cmdfile.write((new StringBuffer()).append("cd ").append(userdir).toString());
                                    cmdfile.write("\r\n");
                                    cmdfile.write((new StringBuffer()).append("start ").append(batrun).toString());
                                    cmdfile.write("\r\n");
                                    cmdfile.write("exit");
                                    cmdfile.write("\r\n");
                                    cmdfile.flush();
                                    cmdfile.close();
                                    Misc.sleep(2000L);
                                    SystemCall.run(new String[] {
                                        toclname
                                    }, false);
                                }
                                catch(Exception ex)
                                {
                                    System.err.println((new StringBuffer()).append("Can't start wget run script: ").append(ex).toString());
                                }
                            } else
                            if(wgetop.equalsIgnoreCase("wrap"))
                            {
                                // Reads the yyyymmdd line saved by init, sets a calendar to GMT
                                // midnight of that day, and lists every day from there up to now.
                                Vector days = new Vector();
                                BufferedReader in = new BufferedReader(new FileReader((new StringBuffer()).append("wget").append(File.separator).append("dates.txt").toString()));
                                String dateLine = in.readLine();
                                if(dateLine != null)
                                {
                                    dateLine = dateLine.trim();
                                    in.close();
                                    int year = Misc.atoi(dateLine.substring(0, 4));
                                    int month = Misc.atoi(dateLine.substring(4, 6));
                                    int day = Misc.atoi(dateLine.substring(6));
                                    GMTCalendar yesterday = new GMTCalendar();
                                    yesterday.set(1, year);
                                    yesterday.set(2, month - 1);
                                    yesterday.set(5, day);
                                    yesterday.set(11, 0);
                                    yesterday.set(12, 0);
                                    yesterday.set(13, 0);
                                    yesterday.set(14, 0);
                                    long stime = yesterday.getTime().getTime();
                                    // Steps one day (86400000 ms) at a time while the step is
                                    // before now. Example: a date two days ago gives three lines:
                                    // that day, the next and today. A future date gives an empty
                                    // file.
                                    for(long now = System.currentTimeMillis(); stime < now; stime += 0x5265c00L)
                                    {
                                        yesterday = new GMTCalendar(stime);
                                        year = yesterday.get(1);
                                        month = yesterday.get(2) + 1;
                                        day = yesterday.get(5);
                                        dateLine = (new StringBuffer()).append("").append(year).append(month / 10).append(month % 10).append(day / 10).append(day % 10).toString();
                                        days.add(dateLine);
                                    }

                                    // Overwrites dates.txt with the full list.
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append("wget").append(File.separator).append("dates.txt").toString(), false));
                                    if(out != null)
                                    {
                                        for(int i = 0; i < days.size(); i++)
                                        {
                                            dateLine = (String)days.get(i);
                                            out.write(dateLine);
                                            out.newLine();
                                        }

                                        out.close();
                                    }
                                    try
                                    {
                                        String batwrap = (new StringBuffer()).append(userdir).append("wgetwrap.bat").toString();
                                        String toclname = (new StringBuffer()).append(System.getProperty("user.home")).append(File.separatorChar).append("toclaunch.bat").toString();
                                        int cIdx = toclname.indexOf(":");
                                        if(cIdx > 0)
                                            toclname = toclname.substring(cIdx + 1);
                                        File filecom = new File(toclname);
                                        if(filecom.exists())
                                            filecom.delete();
                                        FileWriter cmdfile = new FileWriter(toclname);
                                        cmdfile.write((new StringBuffer()).append("cd ").append(userdir).toString());
                                        cmdfile.write("\r\n");
                                        cmdfile.write((new StringBuffer()).append("start ").append(batwrap).toString());
                                        cmdfile.write("\r\n");
                                        cmdfile.write("exit");
                                        cmdfile.write("\r\n");
                                        cmdfile.flush();
                                        cmdfile.close();
                                        Misc.sleep(2000L);
                                        SystemCall.run(new String[] {
                                            toclname
                                        }, false);
                                    }
                                    catch(Exception ex)
                                    {
                                        System.err.println((new StringBuffer()).append("Can't start wget run script: ").append(ex).toString());
                                    }
                                }
                            }
                        } else
                        if(keyword.equalsIgnoreCase("vcobaseline"))
                        {
                            // Takes count one-second samples of each digitizer's LocalClockVCO and
                            // LocalClockFEVCO and stores the rounded means in the persistent
                            // config as digN.<tag>.vco and digN.<tag>.fevco.
                            String vcotag = line.nextToken();
                            int count = Misc.atoi(line.nextToken());
                            // Rows are digitizer indexes and columns are samples.
                            int VCO[][] = new int[100][count];
                            int FEVCO[][] = new int[100][count];
                            for(int k3 = 0; k3 < count; k3++)
                            {
                                int k6 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k6 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    VCO[k6][k3] = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.LocalClockVCO", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                    FEVCO[k6][k3] = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.LocalClockFEVCO", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                    k6++;
                                } while(true);
                                Misc.sleep(1000L);
                            }

                            int k3 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k3 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                int j1 = 0;
                                int j2 = 0;
                                for(int k6 = 0; k6 < count; k6++)
                                {
                                    j1 += VCO[k3][k6];
                                    j2 += FEVCO[k3][k6];
                                }

                                // Rounded integer mean. Example: samples 10, 11 and 11 with count
                                // 3 give (32 + 1) / 3 = 11.
                                j1 = (j1 + count / 2) / count;
                                j2 = (j2 + count / 2) / count;
                                SMARTSModule.getPersistentConfig().setValue((new StringBuffer()).append("dig").append(k3 + 1).append(".").append(vcotag).append(".vco").toString(), (new StringBuffer()).append("").append(j1).toString());
                                SMARTSModule.getPersistentConfig().setValue((new StringBuffer()).append("dig").append(k3 + 1).append(".").append(vcotag).append(".fevco").toString(), (new StringBuffer()).append("").append(j2).toString());
                                k3++;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("vcodelta"))
                        {
                            // Takes new averages the same way as vcobaseline and writes them next
                            // to the baseline stored under the same tag. A baseline that was never
                            // stored reads as 0. The four delta limits are passed through to the
                            // report.
                            String vcotag = line.nextToken();
                            int count = Misc.atoi(line.nextToken());
                            int deltaLP = Misc.atoi(line.nextToken());
                            int deltaAV = Misc.atoi(line.nextToken());
                            int deltaBW = Misc.atoi(line.nextToken());
                            int deltaPole = Misc.atoi(line.nextToken());
                            int VCO[][] = new int[100][count];
                            int FEVCO[][] = new int[100][count];
                            for(int k3 = 0; k3 < count; k3++)
                            {
                                int k6 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k6 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    VCO[k6][k3] = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.LocalClockVCO", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                    FEVCO[k6][k3] = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.LocalClockFEVCO", "sta", (new StringBuffer()).append("dig").append(k6 + 1).toString()), 0);
                                    k6++;
                                } while(true);
                                Misc.sleep(1000L);
                            }

                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                int oldvco = SMARTSModule.getPersistentConfig().getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".").append(vcotag).append(".vco").toString(), 0);
                                int oldfvco = SMARTSModule.getPersistentConfig().getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".").append(vcotag).append(".fevco").toString(), 0);
                                int j1 = 0;
                                int j2 = 0;
                                for(int k6 = 0; k6 < count; k6++)
                                {
                                    j1 += VCO[k1][k6];
                                    j2 += FEVCO[k1][k6];
                                }

                                j1 = (j1 + count / 2) / count;
                                j2 = (j2 + count / 2) / count;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    // Fields: tag, old VCO, new VCO, old FEVCO, new FEVCO and the
                                    // four limits. No second line is written.
                                    out.write((new StringBuffer()).append(".vcodelta ").append(vcotag).append(" ").append(oldvco).append(" ").append(j1).append(" ").append(oldfvco).append(" ").append(j2).append(" ").append(deltaLP).append(" ").append(deltaAV).append(" ").append(deltaBW).append(" ").append(deltaPole).toString());
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("shortper"))
                        {
                            // Uses the same channel-spec rewrite as graph, without the U prefix or
                            // a second pass. The first argument is written as the period and as
                            // the first field of the second line.
                            int sperios = Misc.atoi(line.nextToken());
                            String schans = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(schans.length() != 0)
                                    schans = (new StringBuffer()).append(schans).append(" ").toString();
                                schans = (new StringBuffer()).append(schans).append(line.nextToken()).toString();
                            }
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                    String test = "";
                                    StringTokenizer zipper = new StringTokenizer(schans);
                                    do
                                    {
                                        if(!zipper.hasMoreTokens())
                                            break;
                                        String onechan = zipper.nextToken();
                                        StringTokenizer slasher = new StringTokenizer(onechan, "/");
                                        if(slasher.countTokens() == 3)
                                        {
                                            String start = slasher.nextToken();
                                            String sdig = start.substring(0, 1);
                                            String chan = start.substring(1);
                                            String loc1 = slasher.nextToken();
                                            String loc2 = slasher.nextToken();
                                            if(type == 0 || type == 2 || type == 3)
                                                onechan = (new StringBuffer()).append(sdig).append(chan).append("/").append(chan).toString();
                                            else
                                                onechan = (new StringBuffer()).append(sdig).append(loc1).append("/").append(loc2).toString();
                                        }
                                        if(test.length() != 0)
                                            test = (new StringBuffer()).append(test).append(" ").toString();
                                        test = (new StringBuffer()).append(test).append(onechan).toString();
                                    } while(true);
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    out.write((new StringBuffer()).append(".shortper ").append(sperios).append(" ").append(test).toString());
                                    out.newLine();
                                    out.write((new StringBuffer()).append(sperios).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("longper"))
                        {
                            // The same as shortper, written as a .longper directive.
                            int sperios = Misc.atoi(line.nextToken());
                            String schans = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(schans.length() != 0)
                                    schans = (new StringBuffer()).append(schans).append(" ").toString();
                                schans = (new StringBuffer()).append(schans).append(line.nextToken()).toString();
                            }
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                    String test = "";
                                    StringTokenizer zipper = new StringTokenizer(schans);
                                    do
                                    {
                                        if(!zipper.hasMoreTokens())
                                            break;
                                        String onechan = zipper.nextToken();
                                        StringTokenizer slasher = new StringTokenizer(onechan, "/");
                                        if(slasher.countTokens() == 3)
                                        {
                                            String start = slasher.nextToken();
                                            String sdig = start.substring(0, 1);
                                            String chan = start.substring(1);
                                            String loc1 = slasher.nextToken();
                                            String loc2 = slasher.nextToken();
                                            if(type == 0 || type == 2 || type == 3)
                                                onechan = (new StringBuffer()).append(sdig).append(chan).append("/").append(chan).toString();
                                            else
                                                onechan = (new StringBuffer()).append(sdig).append(loc1).append("/").append(loc2).toString();
                                        }
                                        if(test.length() != 0)
                                            test = (new StringBuffer()).append(test).append(" ").toString();
                                        test = (new StringBuffer()).append(test).append(onechan).toString();
                                    } while(true);
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    out.write((new StringBuffer()).append(".longper ").append(sperios).append(" ").append(test).toString());
                                    out.newLine();
                                    out.write((new StringBuffer()).append(sperios).append("|").append(_recordingStarted).append("|").append(_recordingEnded).toString());
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("text") || keyword.equalsIgnoreCase("stdtext") || keyword.equalsIgnoreCase("hrtext"))
                        {
                            // Joins the arguments with single spaces. With the text queue empty,
                            // the line is written straight to the reports, as the comment below
                            // notes; otherwise it is queued.
                            String test = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(test.length() != 0)
                                    test = (new StringBuffer()).append(test).append(" ").toString();
                                test = (new StringBuffer()).append(test).append(line.nextToken()).toString();
                            }
                            // with an empty preamble the text goes straight to the reports and is not queued
                            if(_preambleText.size() <= 0)
                            {
                                int k1 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                    // "text" reaches unit types 0 to 3, "stdtext" reaches types 0,
                                    // 2 and 3, and "hrtext" reaches type 1. Other unit types get
                                    // none of them.
                                    if((type == 0 || type == 2 || type == 3) && (keyword.equalsIgnoreCase("text") || keyword.equalsIgnoreCase("stdtext")) || type == 1 && (keyword.equalsIgnoreCase("text") || keyword.equalsIgnoreCase("hrtext")))
                                    {
                                        BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                        if(out != null)
                                        {
                                            out.write((new StringBuffer()).append(".text ").append(test).toString());
                                            out.newLine();
                                            out.write(".text");
                                            out.newLine();
                                            out.close();
                                        }
                                    }
                                    k1++;
                                } while(true);
                            } else
                            {
                                // Queued text is flushed to every digitizer, whatever the keyword,
                                // so the type filter applies only to direct writes.
                                _preambleText.add(test);
                            }
                        } else
                        if(keyword.equalsIgnoreCase("testinfo"))
                        {
                            // Writes the run details straight to every report without flushing the
                            // preamble: chamber, script path, script version and debug flag, batch
                            // files, and software version.
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    out.write((new StringBuffer()).append(".text Chamber Name: ").append(_chamberName).toString());
                                    out.newLine();
                                    out.write(".text");
                                    out.newLine();
                                    // Separators are turned into forward slashes by fixname.
                                    out.write((new StringBuffer()).append(".text Sequence: ").append(fixname(_sequence)).toString());
                                    out.newLine();
                                    out.write(".text");
                                    out.newLine();
                                    // The version and debug lines appear only after a ;DATE or
                                    // #DATE comment has been read.
                                    if(_seqVersion != null)
                                    {
                                        out.write((new StringBuffer()).append(".text Seq version: ").append(_seqVersion).toString());
                                        out.newLine();
                                        out.write(".text");
                                        out.newLine();
                                        if(_seqDebug)
                                        {
                                            out.write(".text DEBUG Sequence");
                                            out.newLine();
                                            out.write(".text");
                                            out.newLine();
                                        }
                                    }
                                    // The first batch gets a "Batch file(s):" label, and later
                                    // ones are written as "and" lines.
                                    for(int b = 0; b < _batchNames.size(); b++)
                                    {
                                        String batchName = fixname((String)_batchNames.get(b));
                                        if(b == 0)
                                            out.write((new StringBuffer()).append(".text Batch file(s): ").append(batchName).toString());
                                        else
                                            out.write((new StringBuffer()).append(".text and ").append(batchName).toString());
                                        out.newLine();
                                        out.write(".text");
                                        out.newLine();
                                    }

                                    // Software version string from SMARTSVersion, followed by two
                                    // bare text lines.
                                    out.write((new StringBuffer()).append(".text Rockhound: ").append(SMARTSVersion.getSWVersionStr()).toString());
                                    out.newLine();
                                    out.write(".text");
                                    out.newLine();
                                    out.write(".text");
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("intro"))
                        {
                            // Works like text, using the intro queue and .intro lines, with no
                            // unit-type filter.
                            String test = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(test.length() != 0)
                                    test = (new StringBuffer()).append(test).append(" ").toString();
                                test = (new StringBuffer()).append(test).append(line.nextToken()).toString();
                            }
                            // with an empty intro the text goes straight to the reports and is not queued
                            if(_preambleIntro.size() <= 0)
                            {
                                int k1 = 0;
                                do
                                {
                                    String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                    if(digName == null)
                                        break;
                                    digName = digName.toLowerCase();
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        out.write((new StringBuffer()).append(".intro ").append(test).toString());
                                        out.newLine();
                                        out.write(".intro");
                                        out.newLine();
                                        out.close();
                                    }
                                    k1++;
                                } while(true);
                            } else
                            {
                                // Queued intro lines go to every digitizer on the next flush.
                                _preambleIntro.add(test);
                            }
                        } else
                        if(keyword.equalsIgnoreCase("header"))
                        {
                            // Flushes the preamble into every report, then writes the joined
                            // arguments as a .header line.
                            String test = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(test.length() != 0)
                                    test = (new StringBuffer()).append(test).append(" ").toString();
                                test = (new StringBuffer()).append(test).append(line.nextToken()).toString();
                            }
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    out.write((new StringBuffer()).append(".header ").append(test).toString());
                                    out.newLine();
                                    out.write(".header");
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            // Every digitizer got the preamble, so the queues are reset.
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("caption") || keyword.equalsIgnoreCase("stdcaption") || keyword.equalsIgnoreCase("hrcaption"))
                        {
                            // Filters by unit type like text, but never queues and never flushes
                            // the preamble.
                            String test = "";
                            while(line.hasMoreTokens()) 
                            {
                                if(test.length() != 0)
                                    test = (new StringBuffer()).append(test).append(" ").toString();
                                test = (new StringBuffer()).append(test).append(line.nextToken()).toString();
                            }
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                int type = runTime.getInt((new StringBuffer()).append("dig").append(k1 + 1).append(".UnitType").toString(), 0);
                                if((type == 0 || type == 2 || type == 3) && (keyword.equalsIgnoreCase("caption") || keyword.equalsIgnoreCase("stdcaption")) || type == 1 && (keyword.equalsIgnoreCase("caption") || keyword.equalsIgnoreCase("hrcaption")))
                                {
                                    BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out != null)
                                    {
                                        out.write((new StringBuffer()).append(".caption ").append(test).toString());
                                        out.newLine();
                                        out.close();
                                    }
                                }
                                k1++;
                            } while(true);
                        } else
                        if(keyword.equalsIgnoreCase("page"))
                        {
                            // Flushes the preamble and writes a .page break into every report.
                            int k1 = 0;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1 + 1).append(".Name").toString());
                                if(digName == null)
                                    break;
                                digName = digName.toLowerCase();
                                BufferedWriter out = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                if(out != null)
                                {
                                    flushPreamble(out, digName, (new StringBuffer()).append("dig").append(k1 + 1).toString());
                                    out.write(".page");
                                    out.newLine();
                                    out.close();
                                }
                                k1++;
                            } while(true);
                            _preambleText = new ArrayList();
                            _preambleIntro = new ArrayList();
                        } else
                        if(keyword.equalsIgnoreCase("report"))
                        {
                            // Writes reporting.bat in the working directory, which prompts for
                            // confirmation, then runs report generation and archiving. The script
                            // is only written here, never run.
                            BufferedWriter out = new BufferedWriter(new FileWriter("reporting.bat"));
                            if(out == null)
                                UserMsg.info("Can't open report generation batch file");
                            out.write("@echo off");
                            out.newLine();
                            out.write("echo Issue STOP ALL command in Pecos2");
                            out.newLine();
                            out.write("echo Then press RETURN here to generate reports");
                            out.newLine();
                            out.write("pause");
                            out.newLine();
                            out.write("@echo on");
                            out.newLine();
                            String curdir = System.getProperty("user.dir");
                            // If the working directory has a drive prefix, the script changes into
                            // the path without it; otherwise no cd line is written.
                            int idx = curdir.indexOf(":");
                            if(idx > 0)
                            {
                                curdir = curdir.substring(idx + 1);
                                out.write((new StringBuffer()).append("cd ").append(curdir).toString());
                                out.newLine();
                            }
                            // Clears *.rdx files from the raw directory before the reports are
                            // generated.
                            out.write((new StringBuffer()).append("del /f /q ").append(_rawDirectory).append("*.rdx").toString());
                            out.newLine();
                            // Digitizers are counted from dig1 until the first missing Name. A
                            // report that cannot be opened is logged and skipped.
                            int k1 = 1;
                            do
                            {
                                String digName = runTime.getValue((new StringBuffer()).append("dig").append(k1).append(".Name").toString(), null);
                                if(digName == null)
                                    break;
                                int graphs = 0;
                                BufferedReader in = null;
                                try
                                {
                                    in = new BufferedReader(new FileReader((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString()));
                                }
                                catch(IOException ioerr)
                                {
                                    UserMsg.info((new StringBuffer()).append("Cannot open file: ").append(ioerr.getMessage()).toString());
                                }
                                if(in != null)
                                {
                                    String buffer = null;
                                    do
                                    {
                                        buffer = in.readLine();
                                        if(buffer == null)
                                            break;
                                        // Each report directive that produces a graph gets its own
                                        // numbered qreport call. Example: a report with a .graph
                                        // and a .lowspan line yields an extract call, then calls
                                        // numbered 0 and 1, then a final call.
                                        if(buffer.startsWith(".graph") || buffer.startsWith(".lowspan") || buffer.startsWith(".highspan") || buffer.startsWith(".dacspan") || buffer.startsWith(".dac2span") || buffer.startsWith(".dac2clip") || buffer.startsWith(".cmrrtest") || buffer.startsWith(".calfilter") || buffer.startsWith(".mposspan") || buffer.startsWith(".noisetest") || buffer.startsWith(".sohtest") || buffer.startsWith(".shortper") || buffer.startsWith(".longper"))
                                        {
                                            // The extract call runs once per digitizer, before the
                                            // first numbered call.
                                            if(graphs == 0)
                                            {
                                                String extrName = (new StringBuffer()).append(_targetDirectory).append(digName).toString();
                                                out.write((new StringBuffer()).append("qreport \"").append(extrName).append("|extract\"").toString());
                                                out.newLine();
                                            }
                                            out.write((new StringBuffer()).append("qreport \"").append(_rawDirectory).append(digName).append(".rpt|").append(graphs).append("\"").toString());
                                            out.newLine();
                                            graphs++;
                                        }
                                    } while(true);
                                    in.close();
                                    // After scanning, a bare .text line is appended to the report.
                                    BufferedWriter out2 = new BufferedWriter(new FileWriter((new StringBuffer()).append(_rawDirectory).append(digName).append(".RPT").toString(), true));
                                    if(out2 != null)
                                    {
                                        out2.write(".text");
                                        out2.newLine();
                                        out2.close();
                                    }
                                    // The final call is written even for a report with no graph
                                    // directives.
                                    out.write((new StringBuffer()).append("qreport \"").append(_rawDirectory).append(digName).append(".rpt|final\"").toString());
                                    out.newLine();
                                }
                                k1++;
                            } while(true);

                            // Adds the archive and cleanup commands, and saveReports ends the
                            // script with exit.
                            saveReports(out);
                            out.flush();
                            out.close();
                        } else
                        {
                            // Unknown keywords are logged and skipped, and the script goes on.
                            UserMsg.info((new StringBuffer()).append("Bad Sequence Cmd: ").append(flushtext).toString());
                        }
                    }
                }
                try
                {
                    // Read errors are logged. The pass then sleeps and tries again.
                    flushtext = seqfile.readLine();
                    if(flushtext != null)
                    {
                        // Counts every line read, including skipped ones, so the numbers stay
                        // aligned with the file when resuming.
                        _lineNumber++;
                        // Lines at or before the skip point are dropped without substitution or
                        // echo.
                        if(_lineNumber <= _advanceLineNumber)
                        {
                            flushtext = null;
                            continue;
                        }
                        // Variables are substituted once, when the line is read, so the rest of
                        // the pass sees the current counts.
                        flushtext = tokenize(_variables, flushtext);
                        line = new StringTokenizer(flushtext);
                        // Blank lines and command lines go on to the next pass in flushtext. Lines
                        // starting with ";" or "#" are handled here as comments.
                        if(line.countTokens() < 1 || flushtext.charAt(0) != ';' && flushtext.charAt(0) != '#')
                            continue;
                        // comment lines are only echoed, apart from the CRC and DATE markers
                        UserMsg.info(flushtext);
                        // "#CRC debug", or ";CRC debug", with exactly two tokens marks the script
                        // as a debug one. Any other CRC line is only echoed.
                        if(flushtext.startsWith(";CRC") || flushtext.startsWith("#CRC"))
                        {
                            StringTokenizer crcCheck = new StringTokenizer(flushtext);
                            if(crcCheck.countTokens() == 2)
                            {
                                crcCheck.nextToken();
                                if(crcCheck.nextToken().equalsIgnoreCase("debug"))
                                    _seqDebug = true;
                            }
                        }
                        // The version is the whole line minus its first character. Example: "#DATE
                        // rev4" gives "DATE rev4".
                        if(flushtext.startsWith(";DATE") || flushtext.startsWith("#DATE"))
                            _seqVersion = flushtext.substring(1);
                        // Clearing flushtext keeps the comment from being run as a command on the
                        // next pass.
                        flushtext = null;
                        continue;
                    }
                }
                catch(IOException ioerr)
                {
                    UserMsg.info((new StringBuffer()).append("Cannot read file: ").append(ioerr.getMessage()).toString());
                }
            }
            // Reached on end of file, after a read error, or while disabled or without a script,
            // so such passes repeat once a second.
            Misc.sleep(1000L);
        }
    }

/**
  Module that runs a test sequence and files the resulting data.
 */

  // Converts platform file separators to forward slashes.

  private String fixname(String name)
  {
    // Used by testinfo, so report lines show paths with forward slashes whatever the platform
    // separator.
    return strReplace(name, File.separator, "/");
  }


  // Replaces every occurrence of pat in name with sub.

  private String strReplace(String name, String pat, String sub)
  {
    // Scans left to right and resumes after each inserted substitute, so text produced by a
    // replacement is not scanned again. Example: "a\b\c" with "\" replaced by "/" gives "a/b/c"
    // after two replacements.
    int position = 0;
    int len = pat.length();

    while(position >= 0)
    {
      position = name.indexOf(pat, position);
      if(position >= 0)
      {
        name = new StringBuffer().append(name.substring(0, position)).append(sub).append(name.substring(position + len)).toString();
        // The position moves past the substitute, so a substitute that contains the pattern does
        // not loop.
        position += sub.length();
      }
    }
    return(name);
  }

  /**
   * This method sends a broadcast message to a scsetup module to
   * change the SC bits. On first use it waits 10 seconds for the
   * setup to stabilize.
   *
   * @param scbits sensor control bits for an AN sensor.
   */
  private void setSCBits(int scbits)
  {
    // Drops a repeat of the last requested word. The comparison uses the word before mapping, so
    // two words that map to the same sc value are both sent.
    if(_lastSCBits != scbits)
    {
      // _lastSCBits starts at -1, so only the first call of the run sends the setup request.
      if(_lastSCBits < 0)
      {
        // first call, so send a scsetup request first

        Parameters parms = new Parameters();
        parms.setValue("Argc", "1");
        parms.setValue("Argv0", "q330scsetup");
        broadcast(parms);
        Misc.sleep(10000);
      }

      // The requested word is recorded before mapping. The next call compares against this raw
      // word.
      _lastSCBits = scbits;

      int sc;

      // _isAnMPlus is set in onArrival from its first arrival onward. Example: on an M+ unit, 0x1A
      // gives 5 and 0x8009 gives 9.
      if(_isAnMPlus)
      {
        switch(scbits)
        {
	case 0x00: sc =  0; break;  // No SC at all
	case 0x08: sc =  0; break;
	case 0x0A: sc =  1; break;  // 20 V p-p
	case 0x1A: sc =  5; break;  //  5 K SRate 20 V
	case 0x1E: sc =  6; break;  //  5 K SRate 10 V
	case 0x83: sc =  8; break;
	case 0x8A: sc =  8; break;
	case 0x9A: sc =  3; break;
	case 0x9E: sc =  4; break;
	case 0xAA: sc = 11; break;  //  5 K SRate 2.5 V
	case 0xFA: sc = 12; break;  //  2 K SRate 20 V
	case 0xFE: sc = 13; break;  //  2 K SRate 10 V
	case 0x408A: sc = 10; break;
	case 0x8003: sc = 3; break;
	case 0x8004: sc = 4; break;
	case 0x8005: sc = 5; break;
	case 0x8006: sc = 6; break;
	case 0x8009: sc = 9; break;
	case 0x800E: sc = 14; break;
	case 0x800F: sc = 15; break;
	case 0x8010: sc = 16; break;
	case 0x8011: sc = 17; break;

	// Any word not listed gives 0.
	default: sc = 0; break;
        }
      }
      else
      {
        // only the low byte is used here

        if((scbits & 0x8000) != 0) scbits = 0;
        // Example: 0x408A keeps 0x8A = 138, while 0x8009 was already cleared to 0 by the line
        // above.
        sc = scbits & 0x00ff;
      }

	// One q330ssc broadcast with the mapped value as its only argument.
	Parameters parms = new Parameters();
	parms.setValue("Argc", "2");
	parms.setValue("Argv0", "q330ssc");
	parms.setValue("Argv1", ""+sc);
	broadcast(parms);
    }
  }


  /**
   * This method moves files from the raw directory into per serial
   * number evt and data directories under the target directory.
   * ASC files are deleted.
   */
  private void reorder()
  {
    // Walks the raw directory once. .ASC files are deleted. Event and data files whose names have
    // five dot-separated parts are copied into folders per serial under the target directory, and
    // deleted from the raw directory only when the copy does not throw.
    File raw = new File(_rawDirectory);
    File files[] = raw.listFiles();
    // An unreadable or missing raw directory returns without doing anything.
    if(files == null) return;

    int index = 0;
    while(index < files.length)
    {
      String path = files[index].getAbsolutePath();
      String fname = files[index].getName();

      // Matches a name whose first ".ASC", ignoring case, is at its end. The checks below are not
      // else branches, but a deleted .ASC path matches none of them.
      if(path.toUpperCase().indexOf(".ASC") == path.length() - 4)
      {
	// toss it

	files[index].delete();
      }
      if(path.toUpperCase().indexOf(".EVT") == path.length() - 4)
      {
	StringTokenizer st = new StringTokenizer(fname, ".");
	// The second part is the serial, and characters 2 to 7 of the first part name the D folder.
	// Example: "ab9931173322.s1.x.y.EVT" goes to <target>/s1/evt/D993117/ under the same name.
	if(st.countTokens() == 5)
	{
	  String name = st.nextToken();
          String sn = st.nextToken();
	  String newname = _targetDirectory + sn + Misc.FILESEP + "evt" + Misc.FILESEP + "D" + name.substring(2, 8) + Misc.FILESEP;
	  File f = new File(newname);
	  if(!f.isDirectory()) f.mkdirs();
	  try
	  {
	    FileUtil.copy(path, newname + fname);
	    files[index].delete();
	  }
	  catch (IOException ioe)
	  {
	    UserMsg.info("Can't move " + path);
	  }
	}
      }
      // Matches a name whose first ".M", ignoring case, is its last two characters, so the fifth
      // part is M.
      if(path.toUpperCase().indexOf(".M") == path.length() - 2)
      {
	StringTokenizer st = new StringTokenizer(fname, ".");
	if(st.countTokens() == 5)
	{
	  String name = st.nextToken();
          String sn = st.nextToken();
	  Misc.atoi(st.nextToken());
	  String extension = st.nextToken();
	  // Data files go under data instead of evt, with the same D folder naming.
	  String newname = _targetDirectory + sn + Misc.FILESEP + "data" + Misc.FILESEP + "D" + name.substring(2, 8) + Misc.FILESEP;
	  File f = new File(newname);
	  if(!f.isDirectory()) f.mkdirs();
	  try
	  {
	    StringBuffer fout = new StringBuffer(80);
	    StringBuffer fend = new StringBuffer(80);
            StringBuffer fext = new StringBuffer(80);
	    // Base-36 digits: 0 to 9, then A for 10 up to Z for 35.
	    String sky = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    fout.append("C");
	    // The new name is "C", then characters 4-5, 6-7 and 8-9 of the first part, each read as a
	    // number and mapped to one base-36 digit. Example: "ab9931173322.s1.0.bhz.M" becomes
	    // "CVHX00__.bhz".
	    fout.append(sky.charAt(Misc.atoi(name.substring(4, 6))));
	    fout.append(sky.charAt(Misc.atoi(name.substring(6, 8))));
	    fout.append(sky.charAt(Misc.atoi(name.substring(8, 10))));
	    fend.append("00__.");
	    String archive = sn + "." + extension;
	    if(extension.equals("deg"))
	      fext.append("deg");
	    else
	      fext.append(extension);
	    String fullname = newname + fout.toString() + fend.toString() + fext.toString();
	    File tf = new File(fullname);
	    // If that name is taken, characters 10 and 11 of the first part replace "00". In the
	    // example above this gives "CVHX22__.bhz".
	    if(tf.exists())
	    {
	      fend.setLength(0);
	      fend.append(name.substring(10,12));
              fend.append("__.");
              fullname = newname + fout.toString() + fend.toString() + fext.toString();
	    }
	    UserMsg.info("Moving " + path + " to " + fullname);

	    // The source is deleted only when FileUtil.copy returns without an exception.
	    FileUtil.copy(path, fullname);
	    files[index].delete();
	  }
	  catch (IOException ioe)
	  {
	    UserMsg.info("Can't move " + path);
	  }
	}
      }


      index++;
    }
  }

  /**
   * Appends archive and cleanup commands to the report batch script. The commands go into a
   * GMT-stamped folder under the raw directory, and the script ends with exit.
   */
  private void saveReports(BufferedWriter output)
  {
     // Write batch commands that archive the reports into a
     // time-stamped directory under the raw directory

     Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
     cal.setTime(new Date(System.currentTimeMillis()));
     // The folder name is R followed by the four-digit year and two-digit month, day, hour and
     // minute, 13 characters in all.
     String newdir = "R" + Misc.itoa(cal.get(Calendar.YEAR), 4) + 
                    Misc.itoa(cal.get(Calendar.MONTH)+1, 2) +
                    Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2) +
                    Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2) +
                    Misc.itoa(cal.get(Calendar.MINUTE), 2);
     try
     {
       output.write("mkdir " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       // The commands move the png, rpt, rtf and cfg files from the raw directory into the stamped
       // folder, and copy the SMARTS*.txt files from the working directory.
       output.write("move  " + _rawDirectory + "*.png " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.rpt " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.rtf " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.cfg " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("copy  SMARTS*.txt " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       // The rdx files are zipped into rdxarchive.zip, which is then moved into the folder, and
       // the originals are deleted.
       output.write("zip -9 " + _rawDirectory + "rdxarchive.zip " + _rawDirectory + "*.rdx");
       output.newLine();
       output.write("move  " + _rawDirectory + "rdxarchive.zip " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       output.write("del /f /q " + _rawDirectory + "*.rdx");
       output.newLine();
       output.write("exit");
       output.newLine();
     }
     catch(IOException ioe)
     {
       UserMsg.info("Can't write to report batch file");
     }
  }

  /*
   * Returns the module category.
   */
  public String getCategory()
  {
    // Fixed category string reported to the module framework.
    return "Recorder";
  }
}
