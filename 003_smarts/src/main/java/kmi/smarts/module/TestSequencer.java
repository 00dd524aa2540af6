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

/**
 * Module that runs the test sequence on its own worker thread. It collects calibration and
 * administrative front-end status once per station, and appends failure notes to each digitizer's
 * .RPT report in the raw directory.
 */
public class TestSequencer extends SMARTSModule
{
	private static final int					BUSY_WAIT = 60;
	private static final int					CALIBRATION_TIMER = 15 * 60 * 1000;
	private static final int					SCBITS_A1 = 0x01;
	private static final int					SCBITS_A2 = 0x02;
	private static final int					SCBITS_A3 = 0x04;
	private static final int					SCBITS_CE_A = 0x08;
	private static final int					SCBITS_B1 = 0x10;
	private static final int					SCBITS_B2 = 0x20;
	private static final int					SCBITS_B3 = 0x40;
	private static final int					SCBITS_CE_B = 0x80;
	private static final int					SPCL_SCBITS = 0x8000;
	private static final int					MPOS_SCBITS = 0x4000;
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
		private final TestSequencer		sequencer;

		private TestWorker(TestSequencer sequencer)
		{
			super();
			this.sequencer = sequencer;
		}

		public void run()
		{
			// Polls once a second until the module is enabled or told to quit. Once the test loop
			// returns or throws, the whole module factory is shut down.
			while (sequencer.isQuit() == false)
			{
				if (sequencer.isEnabled()) break;
				Misc.sleep(1000L);
			}
			try { sequencer.testLoop(); }
			catch (Exception e) { UserMsg.error(e); }
			SMARTSModuleFactory.shutdown();
		}
	}

	// Internal feature: deal with variables
	private class variable
	{
		String			_name;
		String			_value;
		int				_limit;
		int				_lineno;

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
		 * Returns true once the numeric value has reached the limit. Otherwise it advances the
		 * value by one and returns false. With value "2" and limit 3 the call stores "3" and
		 * returns false, and the next call returns true.
		 */
		public boolean atLimit()
		{
			if (Misc.atoi(_value) >= _limit) return true;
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
	 * Zero means no calibration check is pending. After the timer expires, a positive value is
	 * simply cleared, while a negative value has the collected counts checked first.
	 */
	private int							_calibrationCheck = 0;

	// Administrative check
	private boolean					_adminCheckEnabled = false;

	// Fail hint.
	private String						_gpsProblemDigitizer = "";
	private String						_gpsProblemStation = "";

	// Text file preamble.
	private boolean					_preambleFlushed = false;

	// Flag of data being recorded.
	private boolean					_dataBeingRecorded = false;

	// Line number in progress.
	private int							_lineNumber = 0;

	// Recording information.
	private int							_recordedSPS = 0;
	private long						_recordingStarted = 0;
	private long						_recordingEnded = 0;

	// Calibration timer.
	private long						_calibrationTimer = 0;

	// Configuration information.
	private String 					_sequence = null;
	private String					_seqVersion = null;
	private boolean					_seqDebug = false;
	private String						_rawDirectory = null;
	private String						_targetDirectory = null;
	private String						_batchDirectory = null;
	private String						_chamberName = null;
	private String					_lbbDB = null;

	// Advance instructions, start with unlikely line.
	private int							_advanceLineNumber = -999;

	// Log last cal run.
	private long						_lastCalLogTime = 0;

	// Time the comment file was set.
	private long						_commentFtextTime = 0;

	// Capture structures.
	private ArrayList					_preambleText = null;
	private ArrayList					_preambleIntro = null;
	private ArrayList					_calData = null;
	private ArrayList					_variables = null;
	private ArrayList					_adminData = null;
	private Vector						_batchNames = null;

	// SC control block status.
	private int							_lastSCBits = -1;

	// Run once flag ...
	private boolean					_onceOnly = true;
	private boolean					_isAnMPlus = false;

	// Read the configuration and start the worker thread.
	public void onInit()
	{
		_sequence = getConfig().getValue("SequenceFile", "sequence.cfg");
		_rawDirectory = FileUtil.fixPath(getConfig().getValue("RawDirectory", ""));
		_batchDirectory = FileUtil.fixPath(getConfig().getValue("BatchDirectory", ""));
		_chamberName = FileUtil.fixPath(getConfig().getValue("ChamberName", "NA"));
		_targetDirectory = FileUtil.fixPath(getConfig().getValue("TargetDirectory", ""));
		_lbbDB = FileUtil.fixPath(getConfig().getValue("LBBDB"));

		// A missing or non-positive advance line (default -999) means this is not a resumed run,
		// so PreambleFlushed is reset before it is read below. Reversing these two steps would let
		// a stale flag suppress the preamble.
		_advanceLineNumber = getTransientConfig().getInt(getName() + ".AdvanceLineNumber", -999);
		if (_advanceLineNumber <= 0) setTransientParam("PreambleFlushed", "false");

		_preambleFlushed = getTransientConfig().getBoolean(getName() + ".PreambleFlushed", false);

		_calibrationCheck = 0;
		_preambleText = new ArrayList();
		_preambleIntro = new ArrayList();
		_calData = new ArrayList();
		_adminData = new ArrayList();
		_batchNames = new Vector();

		_commentFtextTime = System.currentTimeMillis();

		_recordingStarted = getConfig().getLong("RecordingStarted", 0L);
		_recordingEnded = getConfig().getLong("RecordingEnded", 0L);
		_recordedSPS = getConfig().getInt("RecordedSPS", 0);
		_dataBeingRecorded = getConfig().getBoolean("DataBeingRecorded", false);

		// Feature: variable handling.
		_variables = new ArrayList();
		int count = getConfig().getInt("VariableCount", 0);
		String name, value;
		int limit, lineno;
		// Variables are stored as var1..varN. Loading stops at the first missing name, even when
		// VariableCount is higher.
		for (int cdx = 1; cdx <= count; cdx++)
		{
			name = getConfig().getValue("var" + cdx + ".Name");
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
			_preambleIntro.add("Q330 NOISE TEST REPORT");
			_preambleIntro.add("");
			_preambleText.add("Time of report: " + (new Date()).toString());
			_preambleText.add("");
		}

		// Launch the control thread.
		_testWorker = new TestWorker(this);
		_testWorker.setName(this.getName());
		_testWorker.start();

		// Ready for shutdown.
		setReadyForShutdown();
	}

	// Arrival.
	protected void onArrival(String source, SMARTSData data)
	{
		if (isQuit()) return;

		synchronized(this)
		{
			Parameters params = RuntimeParams.getParams();

			// One time code ...
			if (_onceOnly)
			{
				_isAnMPlus = params.getBoolean("Q330MPlus", false);
				_onceOnly = false;
			}

			// Integer.MIN_VALUE marks an absent count, so only status packets that carry channel 1
			// grounded counts are taken.
			if (_calibrationCheck != 0 && SDManipulator.isFrontEndStatus(data) &&
				data.getParams().getInt("FrontEndStatus.GroundedCalCounts1", Integer.MIN_VALUE) != Integer.MIN_VALUE)
			{
				boolean already = false;
				Parameters entry = null;
				// Stations are keyed by the runtime name of the digitizer id, with "KMI" as
				// fallback. Only the first packet per station is kept, and later ones are ignored.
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
					Parameters partition = data.getParams();
					partition.setValue("Name", station);
					partition.setValue("Dig", data.getDigitizerId());
					// The channel count is the run of consecutive non-zero grounded counts
					// starting at channel 1. If channels 1 to 3 are set and channel 4 is zero or
					// absent, the count is 3.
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
				int dpcnt;

				// Need to know what stations warrant info.
				for (dpcnt = 0; params.getValue("dig" + (dpcnt + 1) + ".Name") != null; dpcnt++);

				if (System.currentTimeMillis() > _calibrationTimer)
				{
					if (_calibrationCheck > 0)
					{
						_calibrationCheck = 0;
					}
					else
					{
						// Check the calibration values.
						String station;
						boolean cancompleted = true;
						for (int cdx = 0; cdx < dpcnt; cdx++)
						{
							Parameters partition = (Parameters)_calData.get(cdx);
							int cntchans = partition.getInt("Chans", 0);
							for (int cntiter = 0; cntiter < cntchans; cntiter++)
							{
								int gndcnts = partition.getInt("FrontEndStatus.GroundedCalCounts" + (cntiter + 1), Integer.MIN_VALUE);
								// Grounded counts must lie between -175000 and -135000 inclusive,
								// and an absent count fails. The break only leaves this station's
								// channels, so every station still gets checked and reported.
								if (gndcnts > -135000 || gndcnts < -175000)
								{
									// Inform the user of a problem ...
									station = partition.getValue("Name", "");
									UserMsg.info("Calibration incorrect for " + station + ", rebooting");
									cancompleted = false;
									break;
								}
								// The reference ratio must stay within 0.9 to 1.1, meaning raw
								// counts from about 7410248 to 9056968. An absent count gives a
								// large negative ratio and fails.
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
		// A q330testfailure broadcast carries the reason in Argv1, the chamber key (a digN prefix)
		// in Argv2 and a quit flag in Argv3.
		String command = params.getValue("Argv0", "none");
		if (command.equalsIgnoreCase("q330testfailure"))
		{
			String failure = params.getValue("Argv1", "none");
			String chamber = params.getValue("Argv2", "none");
			boolean quitted = params.getBoolean("Argv3", false);
			try
			{
				if (getConfig().getBoolean(chamber + ".TakenOffLine", false) == false)
				{
					Parameters rti = RuntimeParams.getParams();
					BufferedWriter writer;
					// The first failure before the preamble is flushed writes the preamble into
					// every digitizer's report. The flag is not rechecked inside the loop, so each
					// of them gets a copy.
					if (_preambleFlushed == false)
					{
						int cnt = 1;
						String dpname;
						while (true)
						{
							dpname = rti.getValue("dig" + cnt + ".Name", null);
							if (dpname == null) break;
							writer = new BufferedWriter(new FileWriter(_rawDirectory +
								dpname + ".RPT", true));
							flushPreamble(writer, dpname, "dig" + cnt);
							writer.close();
							cnt++;
						}
					}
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
						// Falls back to the saved advance line when no line has been reached yet
						// in this run.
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
				UserMsg.info("Cannot open file: " + e.getMessage());
			}

			// And kill it if requested.
			if (quitted) SMARTSModuleFactory.shutdown(); 
		}
	}

	protected void onCreate() throws SMARTSException
	{
	}

	// Flush the preamble information.
	private void flushPreamble(BufferedWriter writer, String digitizer, String entry)
	{
		String value;
		// With a null writer the method returns before setting the flag, so the preamble stays
		// unflushed.
		if (writer == null) return;

		// Flush the report title.
		if (_preambleIntro != null && _preambleIntro.size() > 0)
		{
			try
			{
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
				int cdx = 0, unittype;
				String dpname;
				Parameters rti = RuntimeParams.getParams();
				while (true)
				{
					dpname = rti.getValue("dig" + (cdx + 1) + ".Name");
					if (dpname == null) break;
					// The digitizer name is matched case-insensitively, and only the first match
					// is used.
					if (dpname.equalsIgnoreCase(digitizer) == false)
					{
						cdx++;
						continue;
					}
					unittype = rti.getInt("dig" + (cdx + 1) + ".UnitType", 0); 
					// Unit type 0 is std, 1 is HR, 2 is S+, and any other value is reported as M+.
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
					value = rti.getValue("dig" + (cdx + 1) + ".Comment", "");
					if (value.length() > 0)
					{
						// Target file ...
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						calendar.setTime(new Date(_commentFtextTime));
						String targetdir = _targetDirectory + digitizer + Misc.FILESEP +
							"data" + Misc.FILESEP + "D" +
							Misc.itoa(calendar.get(Calendar.YEAR) - 2000, 2) +
							Misc.itoa(calendar.get(Calendar.MONTH) + 1, 2) +
							Misc.itoa(calendar.get(Calendar.DATE), 2) +
							Misc.FILESEP;
						// The file name comes from the time of onInit, so all flushes in one run
						// append to the same .rtx file.
						String targetfile = "" + _commentFtextTime + ".rtx";
						File fldr = new File(targetdir);
						if (fldr.isDirectory() == false) fldr.mkdirs();

						// Log the comment file as a .ftext ...
						writer.write(".ftext " + targetdir + targetfile);
						writer.newLine();

						// Write out the file.
						BufferedWriter swriter = new BufferedWriter(new FileWriter(
							targetdir + targetfile, true));
						if (swriter != null)
						{
							swriter.write(value);
							swriter.newLine();
							swriter.newLine();
							swriter.close();
						}
					}
					break;
				}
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
			setTransientParam("PreambleFlushed", "true");
			_preambleFlushed = true;
		}
	}

	// Replace variable tokens in the command until nothing changes.
	private String tokenize(ArrayList vars, String command)
	{
		String original = command;

		boolean changed = true;
		while (changed)
		{
			changed = false;
			for (int cdx = 0; cdx < vars.size(); cdx++)
			{
				variable var = (variable)vars.get(cdx);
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
}
