/*
 * Runs two DAC span and zero calibration tests and returns a status string: "OK" if every check
 * passes, otherwise the result of accumStatus or of an early powerFail()/calFail() return. Each
 * test sets the sample rate and range, opens _report and writes the unit and LBB details. It
 * drives the hardware by writing _scBits and calling _broadcastWorker.now(), and by sending SNSCAL
 * Parameters through SMARTSModule.broadcast, then follows the resulting signal with
 * waitAbove/waitBelow. For each measured level it resets _collections and the collection counters,
 * blocks in collecting(), and averages the data into report keys with makeDataSets and
 * meanCheckOfOne. At the end it reads those keys back and checks zero, symmetry and span against
 * limits from _cfg. The steps must run in this fixed order, because each wait expects the level
 * produced by the step before it.
 */
package kmi.smarts.guilib;

import java.util.Vector;
import javax.swing.JFrame;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The three ConfigFile fields are static, so all instances share the installation, test and LBB
 * configurations. They, and _collections, must be loaded before either test runs, because both
 * tests dereference them without null checks.
 */
public class Q330TestGUI extends JFrame
{
	/** Installation Configuration */
	private static ConfigFile _icfg = null;
	/** ConfigFile for test items */
	private static ConfigFile _cfg  = null;
	/** Local Bossbox Configuration */
	private static ConfigFile _lbb  = null;

	/** SC bit setting */
	private int _scBits = 0;
	/**
	 * The worker is given this frame. Most writes to _scBits are followed by now() and a
	 * two-second sleep, so the new bits take effect before the next level wait.
	 */
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);

	/** Number of channels in this Q330 */
	private int _nChannels = 0;
	/** collected data blocks */
	private Vector[] _collections = null;
	/** Size of collection in constant condition  */
	private int _collectionSize     = 0;
	/** Remaining collection size        */
	private int _collectRemaining     = 0;
	/** Test result report file */
	private ConfigFile _report = null;

	/** true if we need to test a LBB */
	private boolean _lbbTestRequired = true;

	/** 0 = not interested, >0 interested */
	private int _arrivalState = 0;

	/**
	 * Run a DAC span/zero check
	 */

	String doTest4()
	{
		// doTest4 runs two SNSCAL sequences, selector 3 and then selector 67. Each sequence
		// measures one level before its step and one after it, so the test records four means. The
		// final block turns them into zero, symmetry and span results.
		setSPS(_cfg.getInt("SampleRate", 100));
		// If validation fails, correctRange is called with the same first arguments. The test then
		// continues without validating again.
		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);
		statusMessage("DAC span/zero check started");
		openReport();
		// Missing keys fall back to the literal defaults: an empty serial number, "???" for the
		// LBB serial, and the two reference strings.
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);

		// Get LBB info
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// Compute DAC Span range
		double highRangeRef = _lbb.getDouble("HighRangeRef", 16.875);
		double lowRangeRef  = _lbb.getDouble("LowRangeRef", 2.048);
		// Worked example with the default references: 16.875 / 2.048 = 8.2397..., and doubling
		// gives a dacSpanRef of about 16.479. Every meanCheckOfOne call in this test gets this
		// same value.
		double dacSpanRef = (highRangeRef/lowRangeRef) * 2.0;

		// Turn on the LBB power
		if (_lbbTestRequired)
		{
			// The power check runs only while _lbbTestRequired is true. Once it passes, the flag
			// stays false, so later calls on the same instance go straight to the calibration
			// bits.
			_scBits = 0x0a;  // Turn on LBB power
			_broadcastWorker.now();
			Misc.sleep(2000);
			// With the default low reference, the wait needs the level to rise above 2.048 × 0.8 =
			// 1.6384 within 120. If it doesn't, the test returns whatever powerFail() gives.
			statusMessage("Checking LBB power");
			// Background waiter: looking for at least 80% of low range ref level
 			if (!waitAbove(lowRangeRef * 0.8, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// Set SC bits for the positive calibration
		_scBits = 0x8a;
		_broadcastWorker.now();
		Misc.sleep(2000);

		// Round settle + sample time up to whole minutes
		int settle = (_cfg.getInt("DACSettle", 10) + _cfg.getInt("DACSample", 20) + 59) / 60;
		// Worked example with the defaults: 10 + 20 + 59 = 89, and integer division by 60 gives 1,
		// so settle becomes 60. With a DACSettle of 50: 50 + 20 + 59 = 129, 129 / 60 = 2, so
		// settle becomes 120.
		settle *= 60;

		// Now start measuring
		// Start CAL at +span gain
		Parameters p = new Parameters();
		p.setValue("Argc", "6");
		p.setValue("Argv0", "SNSCAL");
		p.setValue("Argv1", "3");	// Calibration selector
		p.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p.setValue("Argv4", "" + settle);	// Wait again for settling
		p.setValue("Argv5", "2");	// Activate the step
		// The broadcast only requests the calibration. The waits that follow confirm it by
		// tracking the expected pattern: above 5.0, below 0.5, above 10.0, below 0.5 again, then
		// back above 5.0.
		SMARTSModule.broadcast(p);

		// Wait for CAL signal before starting the activity
		statusMessage("Waiting CAL1 signal above 5.0V");
		if (!waitAbove(5.0, 180))
		{
			// rebootTheQ330 is called only when the starting level never appears. Every later wait
			// failure returns calFail without a reboot.
			rebootTheQ330();
			return calFail("* DAC Span: Never got starting signal level");
		}

		// Wait for Cal step to start
		statusMessage("Waiting CAL1 start");
		// Collection starts only after the level has dropped below 0.5 and the DACSettle pause has
		// run. Collecting before that would average samples taken during the transition.
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		// The per-channel Vectors are recreated and the counters reset before every collecting()
		// call, so each pass gathers a fresh DACSample count. _collections must already have
		// _nChannels slots, or the loop throws.
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		// The value 2 marks incoming data as wanted for this pass; the field comment gives 0 as
		// not interested.
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		// Each level is recorded twice: once under a plain key with true, and once under a Raw key
		// with false. Only the plain keys DACPlusZero, DACPlus and DACMinus are read back in the
		// evaluation.
		meanCheckOfOne("DACPlusZero", dacSpanRef, true);
		meanCheckOfOne("DACPlusZeroRaw", dacSpanRef, false);

//---

		// Wait for CAL level to run away
		statusMessage("Waiting CAL1 step start");
		// The wait for the step starts only after the zero-level means are stored. Waiting any
		// earlier could mix the two levels into one collection.
		if (!waitAbove(10.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Re-Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlus", dacSpanRef, true);
		meanCheckOfOne("DACPlusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CAL1 step end");
		// Falling below 0.5 and then rising above 5.0 shows that the positive sequence has fully
		// ended. Only then is the negative sequence started, so the two calibrations never
		// overlap.
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration step never happened");
		statusMessage("Waiting CAL1 end");
		if (!waitAbove(5.0, 300))
			return calFail("* DAC Span: Calibration not terminated");

		// Now its the turn of -span gain calibration
		// Start CAL
		statusMessage("Start negative Cal");
		// The new bits reach the hardware in two ways: now() sends them at once, and Argv3 of pm
		// repeats them as the position to switch to.
		_scBits = 0x83;
		_broadcastWorker.now();
		Misc.sleep(2000);
		Parameters pm = new Parameters();
		pm.setValue("Argc", "6");
		pm.setValue("Argv0", "SNSCAL");
		// Only the selector differs from the first request; the settle times and the step argument
		// are the same.
		pm.setValue("Argv1", "67");	// Calibration selector
		pm.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm.setValue("Argv4", "" + settle);	// Wait again for settling
		pm.setValue("Argv5", "2");	// Activate the step
		SMARTSModule.broadcast(pm);

		// Wait for CAL signal before starting the activity
		statusMessage("Waiting CAL2 signal above 5.0V");
		if (!waitAbove(5.0, 180))
		{
			rebootTheQ330();
			return calFail("* DAC Span: Never got starting signal level");
		}

		// Wait for Cal step to start
		statusMessage("Waiting CAL2 start");
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//---------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinusZero", dacSpanRef, true);
		meanCheckOfOne("DACMinusZeroRaw", dacSpanRef, false);

//---

		// Wait for CAL level after to run away
		statusMessage("Waiting CAL2 step start");
		if (!waitAbove(10.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//----------------------------------------------------------------------------------------

		// Re-Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus", dacSpanRef, true);
		meanCheckOfOne("DACMinusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CAL2 step end");
		if (!waitBelow(0.5, 300))
			return calFail("* DAC Span: Calibration step never happened");
		statusMessage("Waiting CAL2 end");
		if (!waitAbove(5.0, 300))
			return calFail("* DAC Span: Calibration not terminated");

//----------------------------------------------------------------------------

		// Reset to normal modulation
		_scBits = 0x08;
		// The bits are restored after the last wait. From here on, the evaluation uses only
		// _report and _cfg.
		_broadcastWorker.now();

		// Evaluate the results of the measurements

		// Zero Offset
		String status  = "OK";
		// Worked example: a DACPlusZero of 0.01 gives 0.01 / 1.25 × 100 = 0.8, which is under the
		// default limit of 5.0, so failed is 0. The comparison is signed, so only a positive mean
		// can exceed the limit, and a missing key reads as 0.0.
		int failed = (_report.getDouble("DACPlusZero", 0.0) / 1.25 * 100) > _cfg.getDouble("DACZeroLimit", 5.0) ? 1 : 0;
		// status starts as "OK" and is passed through accumStatus after each check, so the
		// returned string reflects all three checks.
		status = accumStatus(status, failed);
		reportStatus("DACZero", failed);

		// Symmetry Error
		double val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus", 0.0) + _report.getDouble("DACMinus", 0.0)) / 2.0);
		// Worked example: zero 0.001, plus 1.26 and minus -1.25 give a midpoint of 0.005 and a
		// distance of 0.004. Then 0.004 / 1.25 = 0.0032, and × 1,000,000 = 3200, which exceeds the
		// default limit of 100.
		val /= 1.25;  // Relative to full scale, in ppm
		val *= 1000000.0;
		_report.setValue("DACSymmetry", Misc.places(val, 1));
		failed = val > _cfg.getDouble("DACSymmetryLimit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry", failed);

		// Percentage Span Error
		double spanError = (_report.getDouble("DACPlus", 0.0) - _report.getDouble("DACMinus", 0.0));
		double nominalSpan = 1.25;
		// Worked example: plus 1.27 and minus -1.25 give a difference of 2.52 and a half of 1.26.
		// Then |1.26 - 1.25| / 1.25 × 100 = 0.8, which is under the default of 1.0. This value is
		// checked but not written to _report.
		val = Math.abs((spanError / 2.0) - nominalSpan) / nominalSpan;
		val *= 100;
		failed = val > _cfg.getDouble("DACSpanLimit", 1.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan", failed);

		// Reached only after every wait has succeeded.
		closeReport();
		statusMessage("DAC span/zero check completed");
		return status;
	}

	/**
	 * Run a DAC span/zero check
	 */

	String doTestM4()
	{
		// doTestM4 measures a zero level, then a plus and a minus level with bits 0x08, then
		// another plus and minus pair with bits 0x09. That gives five means. The evaluation
		// compares both symmetries against the zero mean and both spans against fixed nominal
		// values.
		setSPS(_cfg.getInt("SampleRate", 100));
		// This test first validates with first argument 1, then switches to 0 once the zero
		// measurement is done.
		if (!validateHighRange(1, 1, false))
			correctRange(1, 1, false, true);
		statusMessage("DAC span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);

		// Get LBB info
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "19.504762"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// Compute DAC Span range
		double highRangeRef = _lbb.getDouble("HighRangeRef", 19.504762);
		double lowRangeRef  = _lbb.getDouble("LowRangeRef", 2.048);
		// Worked example with the defaults: 19.504762 / 2.048 is about 9.5238, and doubling gives
		// about 19.048. Every meanCheckOfOne call in this test passes false, so this value reaches
		// them only alongside false.
		double dacSpanRef = (highRangeRef/lowRangeRef) * 2.0;

		// Turn on the LBB power

		_scBits = 0x01;
		_broadcastWorker.now();
		Misc.sleep(2000);
		statusMessage("Checking LBB power");
		// Background waiter: looking for at least 90% of low range ref level
		if (!waitAbove(lowRangeRef * 0.9, 120))
			return powerFail();
		// The bits are cleared without a now() call; the following waitBelow is what confirms the
		// drop.
		_scBits = 0x00;
		if (!waitBelow(lowRangeRef * 0.9, 120))
			return powerFail();
		_lbbTestRequired = false;

		// Turn on DAC
		_scBits = 0x08;
		_broadcastWorker.now();
		Misc.sleep(2000);

		// Round settle + sample time up to whole minutes
		int settle = (_cfg.getInt("DACSettle", 10) + _cfg.getInt("DACSample", 20) + 59) / 60;
		settle *= 60;

		// Now start measuring
		statusMessage("Start zero Cal check");

		Parameters p = new Parameters();
		// This request has seven arguments instead of six. Argv6 carries settle, and the two rest
		// times are fixed at 5 and 0 instead of settle.
		p.setValue("Argc", "7");
		p.setValue("Argv0", "SNSCAL");
		p.setValue("Argv1", "3");	// Calibration selector
		p.setValue("Argv2", "5");	// Rest at current SC posn for a while
		p.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p.setValue("Argv4", "0");	// Wait again for settling
		p.setValue("Argv5", "4");	// activate DAC and stay
		p.setValue("Argv6", "" + settle);

		SMARTSModule.broadcast(p);

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALZero step start");
		// The zero step is tracked with one threshold, 0.3, first upward and then downward.
		if (!waitAbove(0.3, 300))
			return calFail("* DAC Zero: Calibration step never happened");

		// Wait for CALZero step

		if (!waitBelow(0.3, 300))
			return calFail("* DAC Span: Calibration never seen to start");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlusZero", dacSpanRef, false);
		meanCheckOfOne("DACPlusZeroRaw", dacSpanRef, false);
		statusMessage("Waiting CALZero step end");

		// A fixed pause of 60 follows the zero measurement, before the range is validated again
		// with first argument 0.
		settling(60);

		// Done with Offset correction

		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);

//-------------------------------------------------------------------------------------


		statusMessage("Start Plus X1 Cal check");

		Parameters p2 = new Parameters();
		p2.setValue("Argc", "6");
		p2.setValue("Argv0", "SNSCAL");
		p2.setValue("Argv1", "3");	// Calibration selector
		p2.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p2.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p2.setValue("Argv4", "0");	// Wait again for settling
		p2.setValue("Argv5", "0");	// switch off and stay
		SMARTSModule.broadcast(p2);

		statusMessage("Waiting CALPlusX1 start");
		// A settling pause comes between the broadcast and the first level wait. In doTest4, by
		// contrast, the wait follows the broadcast at once.
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALPlusX1 step start");
		// The bits 0x08 steps use ±8.0 as thresholds; the bits 0x09 steps below use ±4.0.
		if (!waitAbove(8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACPlus", dacSpanRef, false);
		meanCheckOfOne("DACPlusRaw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALPlusX1 step end");
		if (!waitBelow(8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

//-------------------------------------------------------------------------------------

		statusMessage("Start Minus X1 Cal check");

		Parameters pm3 = new Parameters();
		pm3.setValue("Argc", "6");
		pm3.setValue("Argv0", "SNSCAL");
		pm3.setValue("Argv1", "67");	// Calibration selector
		pm3.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm3.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm3.setValue("Argv4", "0");	// Wait again for settling
		pm3.setValue("Argv5", "0");	// switch off and stay
		SMARTSModule.broadcast(pm3);

		statusMessage("Waiting CALMinusX1 start");
		settling(_cfg.getInt("DACSettle", 10));

		statusMessage("Waiting CALMinusX1 step start");
		// waitBelowMinus(-8.0) detects the negative step. The return is then detected by
		// waitAbove(-8.0).
		if (!waitBelowMinus(-8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus", dacSpanRef, false);
		meanCheckOfOne("DACMinusRaw", dacSpanRef, false);

		statusMessage("Waiting CALMinusX1 step end");
		if (!waitAbove(-8.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

		// These bits are not sent through now(). They reach the calibration as Argv3 of p3 and
		// pm4.
		_scBits = 0x09;  // change gain of DAC modulation

		settling(30);

		// craft X2 stuff

		statusMessage("Start Plus X2 Cal check");
		Parameters p3 = new Parameters();
		p3.setValue("Argc", "6");
		p3.setValue("Argv0", "SNSCAL");
		p3.setValue("Argv1", "3");	// Calibration selector
		p3.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		p3.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		p3.setValue("Argv4", "0");	// Wait again for settling
		p3.setValue("Argv5", "2");

		SMARTSModule.broadcast(p3);

//-------------------------------------------------------------------------------------

		statusMessage("Waiting CALPlusX2 start");
		settling(_cfg.getInt("DACSettle", 10));

		statusMessage("Waiting CALPlusX2 step start");
		if (!waitAbove(4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		// The bits 0x09 results go under their own keys with a 2 in the name, so the earlier
		// DACPlus and DACMinus values stay intact for the first span check.
		meanCheckOfOne("DACPlus2", dacSpanRef, false);
		meanCheckOfOne("DACPlus2Raw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALPlusX2 step end");
		if (!waitBelow(4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

//------------------------

		settling(30);

		// now X2 negative

		statusMessage("Start negative X2 Cal check");
		Parameters pm4 = new Parameters();
		pm4.setValue("Argc", "6");
		pm4.setValue("Argv0", "SNSCAL");
		pm4.setValue("Argv1", "67");	// Calibration selector
		pm4.setValue("Argv2", "" + settle);	// Rest at current SC posn for a while
		pm4.setValue("Argv3", "" + _scBits);	// Then switch to new SC posn
		pm4.setValue("Argv4", "0");	// Wait again for settling
		pm4.setValue("Argv5", "2");

		SMARTSModule.broadcast(pm4);

		statusMessage("Waiting CALMinusX2 start");

		settling(_cfg.getInt("DACSettle", 10));

		// Wait for Cal step to start
		statusMessage("Waiting CALMinusX2 step start");
		if (!waitBelowMinus(-4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");
		// Wait for DAC to settle
		settling(_cfg.getInt("DACSettle", 10));

//-------------------------------------------------------------------------------------

		// Initialize collectors
		for (int i = 0; i < _nChannels; ++i)
			_collections[i] = new Vector();
		_collectionSize      = _cfg.getInt("DACSample", 20);
		_collectRemaining  = _collectionSize;
		_arrivalState       = 2;

		// Wait for collection
		collecting();

//----------------------------------------------------------------------------------------

		// Get data sets
		makeDataSets(_nChannels);
		meanCheckOfOne("DACMinus2", dacSpanRef, false);
		meanCheckOfOne("DACMinus2Raw", dacSpanRef, false);

		// Wait for run down
		statusMessage("Waiting CALMinusX2 step end");
		if (!waitAbove(-4.0, 300))
			return calFail("* DAC Span: Calibration step never happened");

		settling(30);

//----------------------------------------------------------------------------

		_scBits = 0x00;
		// All bits are cleared before evaluation; no report value changes after this point except
		// the computed results.
		_broadcastWorker.now();
		// Evaluate the results of the measurements

		// Zero Offset of Range 0
		String status  = "OK";
		// The zero mean is compared signed and unscaled. With the default limit of 0.02, a mean of
		// 0.015 passes and 0.025 fails.
		int failed = (_report.getDouble("DACPlusZero", 0.0)) > _cfg.getDouble("DACZeroLimit", 0.02) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACZero", failed);


		// Symmetry Error of R 0
		double val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus", 0.0) + _report.getDouble("DACMinus", 0.0)) / 2.0);
		// Worked example: zero 0.0, plus 10.0 and minus -9.9 give a distance of 0.05. Dividing by
		// 1,000,000 gives 5e-8, which is written with four places and compared with the default of
		// 100.
		val /= 1000000.0;
		_report.setValue("DACSymmetry", Misc.places(val, 4));
		failed = val > _cfg.getDouble("DACSymmetryLimit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry", failed);

		// Symmetry Error of R1
		val = Math.abs(_report.getDouble("DACPlusZero", 0.0) - (_report.getDouble("DACPlus2", 0.0) + _report.getDouble("DACMinus2", 0.0)) / 2.0);
		// The same formula is applied to the bits 0x09 pair, using DACSymmetry2Limit.
		val /= 1000000.0;
		_report.setValue("DACSymmetry2", Misc.places(val, 4));
		failed = val > _cfg.getDouble("DACSymmetry2Limit", 100.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSymmetry2", failed);

		// Span Error Range 0
		double nominalSpan = 10.0;

		double spanError = (_report.getDouble("DACPlus", 0.0) - _report.getDouble("DACMinus", 0.0));
		// Worked example: plus 10.1 and minus -10.0 give a difference of 20.1 and a half of 10.05.
		// Then 0.05 / 10 × 100 = 0.5, which is under the default of 1.0; the value is written with
		// five places.
		double spanPercentError = Math.abs((spanError / 2.0) - nominalSpan) / nominalSpan;
		spanPercentError *= 100;

		_report.setValue("DACSpanError", Misc.places(spanPercentError, 5));
		failed = spanPercentError > _cfg.getDouble("DACSpanLimit", 1.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan", failed);

		// Span Error Range 1
		nominalSpan = 5.0;

		double spanError2 = (_report.getDouble("DACPlus2", 0.0) - _report.getDouble("DACMinus2", 0.0));
		// Worked example with a nominal of 5.0: plus 5.1 and minus -5.0 give a half of 5.05. Then
		// 0.05 / 5 × 100 = 1.0, which is under the default DACSpan2Limit of 5.0.
		double spanPercentError2 = Math.abs((spanError2 / 2.0) - nominalSpan) / nominalSpan;
		spanPercentError2 *= 100;

		_report.setValue("DACSpan2Error", Misc.places(spanPercentError2, 5));
		failed = spanPercentError2 > _cfg.getDouble("DACSpan2Limit", 5.0) ? 1 : 0;
		status = accumStatus(status, failed);
		reportStatus("DACSpan2", failed);

		closeReport();
		statusMessage("DAC span/zero check completed");

		// Reached only after all six calibration windows succeed. Any earlier failure has already
		// returned from powerFail() or calFail().
		return status;

	}





}
