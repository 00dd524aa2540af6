/*
 * Runs seismometer checks through a Q330 and records their results in a report opened by
 * openReport() and written by closeReport(). doTest5 broadcasts a q330rqfixed request and then
 * polls runtime parameters for two temperatures and two serial numbers. doTest6 and doTestM6 step
 * the SC bits through four MPOS states. For each state they set _scBits, call
 * _broadcastWorker.now(), wait for settling, reset the per-channel collections and counters,
 * collect samples, and call meanCheck. They then read the per-channel means back from the report
 * under keys such as MPOSGnd1..MPOSGnd6, compare them with limits, and fold each result into one
 * status with accumStatus.
 */
package kmi.smarts.guilib;

import java.util.Vector;
import javax.swing.JFrame;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * GUI manager that runs tests of installed seismometer packages through a Q330
 * and generates reports from the tests.
 */
public class Q330TestGUI extends JFrame
{
	// -----------------------------------------------------------------------------------------------------------------------
	// variables
	private static ConfigFile _icfg = null;		// installer's master configuration file
	/**
	 * Supplies the sample rate, the settle and sample counts, and the MPOS limits used by the
	 * tests.
	 */
	private static ConfigFile _cfg = null;		// per-station test configuration file
	/**
	 * Supplies the LBB serial and the range references that are copied into each report and used
	 * for the power threshold.
	 */
	private static ConfigFile _lbb = null;		// per-module LBB log file
	/**
	 * Each test assigns this before calling _broadcastWorker.now(), so the worker is handed the
	 * value that was set most recently.
	 */
	private int _scBits = 0;					// value to use for SC bits
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	/**
	 * Only copied into the MPOS report as NChannels; the MPOS loops always work on six channels.
	 */
	private int _nChannels = 0;					// number of channels to use during calibration testing

	// data collection
	private Vector[] _collections = null;		// One Vector per channel

	/**
	 * Both counters are reset to the sample count before every collecting() call, so each MPOS
	 * state starts with a full count.
	 */
	private int _collectionSize = 0;
	private int _collectRemaining = 0;

	// our final report
	private ConfigFile _report = null;

	/**
	 * Cleared only after a successful LBB power check, so later MPOS runs skip that check; when
	 * powerFail() is returned it stays set and the next run checks power again.
	 */
	private boolean _lbbTestRequired = true;

	/**
	 * Set to 6 before each collection phase, together with the counters.
	 */
	private int _arrivalState = 0;

// ----------------------------------------------------------------------------------------------------------
// Temperature and ESN Test
	String doTest5()
	{
		// These flags record whether each polling loop ended because both values arrived, not
		// because it timed out.
		boolean found1 = false;
		boolean found2 = false;

		// start
		statusMessage("Temperature and ESN check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// fetch seismo temperatures
		statusMessage("Waiting temperature reports");
		String temp1 = null;
		String temp2 = null;
		// The deadline is 1000 * 60 * 15 = 900000 ms, so the loop below polls for at most fifteen
		// minutes.
		long time_stop = System.currentTimeMillis() + (1000L * 60L * 15L);
		Parameters p = new Parameters();
		// The request is broadcast before polling starts, so the runtime parameters polled below
		// can be filled in.
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330rqfixed");
		SMARTSModule.broadcast(p);
		while (true)
		{
			// fetch params
			temp1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
			temp2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));

			// loop control
			if ((temp1 != null) && (temp2 != null)) {found1 = true; break;}
			if (System.currentTimeMillis() > time_stop) {break;}
			Misc.sleep(1000L);
		}

		// check status
		if (!found1)
		{
			// Only a value that is still null is replaced, so when one of the two was read it is
			// reported as read.
			if (temp1 == null) {temp1 = "Can't read";}
			if (temp2 == null) {temp2 = "Can't read";}
		}

		// fetch seismo ESNs
		statusMessage("Waiting ESN reports");
		String A = null;
		String B = null;
		// A fresh deadline is set here, so the whole test can take up to about thirty minutes when
		// neither value ever arrives.
		time_stop = System.currentTimeMillis() + (1000L * 60L * 15L);
		// The same request is broadcast again before the serial numbers are polled.
		p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330rqfixed");
		SMARTSModule.broadcast(p);
		while (true)
		{
			// fetch params
			A = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
			B = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1"));

			// loop control
			if ((A != null) && (B != null)) {found2 = true; break;}
			if (System.currentTimeMillis() > time_stop) {break;}
			Misc.sleep(1000L);
		}

		// check status
		if (!found2)
		{
			if (A == null) {A = "Can't read";}
			if (B == null) {B = "Can't read";}
		}


		// Builds the text returned to the caller as CRLF-separated lines, and each value is also
		// stored in the report.
		String rval = "";
		rval += "\r\n";
		rval += "  Temperature A: ";
		rval += temp1 + "\r\n";
		_report.setValue("TemperatureA", temp1);
		rval += "  Temperature B: ";
		rval += temp2 + "\r\n";
		_report.setValue("TemperatureB", temp2);
		rval += "  LBB ESN A: ";
		rval += A + "\r\n";
		_report.setValue("LBBESNA", A);
		rval += "  LBB ESN B: ";
		rval += B + "\r\n";
		_report.setValue("LBBESNB", B);
		// The report is closed only after all four values have been stored.
		closeReport();

		// done
		statusMessage("Temperature and ESN check completed");
		return(rval);
	}


// -----------------------------------------------------------------------------------------------------------------------
// MPOS Test
	String doTest6()
	{
		// set sample rate
		setSPS(_cfg.getInt("SampleRate", 100));

		// ensure correct range is ready for broadcast
		if (!validateHighRange(0, 1, false)) {correctRange(0, 1, false, true);}

		//start
		statusMessage("MPOS check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// compute timing
		int settleLoop = _cfg.getInt("MPOSSettle", 15) + 5;
		int sampleLoop = _cfg.getInt("MPOSSample", 60);
		// Rounds settle plus sample up to a whole multiple of 60; with the defaults, 20 + 60 = 80,
		// then (80 + 59) / 60 = 2, then 2 * 60 = 120.
		int span = settleLoop + sampleLoop;
		span += 59;
		span /= 60;
		span *= 60;

		// if first ever MPOS check, wait until the reading reaches 80% of the LBB low range reference
		if (_lbbTestRequired)
		{
			// The power check uses SC bits 0x000A and waits two seconds for them to take effect
			// before it reads anything.
			_scBits = 0x000A;
			_broadcastWorker.now();
			Misc.sleep(2 * 1000L);						// wait for action to take effect

			statusMessage("Checking LBB power");
			// The threshold is 80% of the low range reference; with the default 2.048 that is
			// 1.6384, and waitAbove is given 120.
			boolean status = waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120);
			if (!status) {return(powerFail());}
			_lbbTestRequired = false;
		}

		// MPOS open (Sc bits 138 = 0x8A)
		_scBits = 0x008A;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		// The collections are replaced with new vectors before every phase, so means from one SC
		// state never mix with another; _collections must already hold at least six slots.
		for (int chan = 0; chan < 6; chan++)
			{_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS open");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSOpen", false, 6);

		// MPOS grounded (Sc bits 170 = 0xAA)
		_scBits |= 0x20;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS grounded");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSGnd", false, 6);

		// MPOS plus (Sc bits 250 = 0xFA)
		_scBits = 0xFA;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS plus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSPlus", false, 6);

		// MPOS minus (Sc bits 254 = 0xFE)
		_scBits |= 0x04;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS minus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSMinus", false, 6);

		// final SC bits (0x0008)
		_scBits = 0x0008;
		_broadcastWorker.now();

		// now evaluate results
		String errors = "OK";

		// MPOS zero check
		int failure;
		// A grounded mean passes when its magnitude is within MPOSZeroLimit, which defaults to
		// 2.0; a key missing from the report reads as 0.0 and passes.
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.0));
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSGnd" + (i + 1), failure);
		}

		// MPOS open check, expect 18.0 within MPOSZeroLimit
		for (int i = 0; i < 6; i++)
		{
			// The open mean must lie within MPOSZeroLimit of 18.0; for example, 19.5 gives |1.5|
			// and passes with the default limit of 2.0.
			double v = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.0) - 18.0);
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSOpen" + (i + 1), failure);
		}

		// MPOS span check, expect 84.0 within MPOSSpanLimit
		for (int i = 0; i < 6; i++)
		{
			double plus = _report.getDouble("MPOSPlus" + (i + 1), 0.0);
			double minus = _report.getDouble("MPOSMinus" + (i + 1), 0.0);
			// The span is half of plus minus minus; for example, plus 86 and minus -80 give 83,
			// and |83 - 84| = 1 passes with the default limit of 10.0.
			double span2 = (plus - minus) / 2.0;
			double v = Math.abs(span2 - 84.0);
			double limit = _cfg.getDouble("MPOSSpanLimit", 10.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSSpan" + (i + 1), failure);
		}

		closeReport();
		statusMessage("MPOS check completed");
		// Returns "OK" only when every one of the eighteen checks passed; otherwise it returns the
		// first non-OK status produced by accumStatus.
		return(errors);
	}



// -----------------------------------------------------------------------------------------------------------------------
// MPOS test with alternate SC bit settings
	String doTestM6()
	{
		// set sample rate
		setSPS(_cfg.getInt("SampleRate", 100));

		// ensure correct range is ready for broadcast
		if (!validateHighRange(0, 1, false)) {correctRange(0, 1, false, true);}

		//start
		statusMessage("MPOS check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
		_report.setValue("NChannels", "" + _nChannels);
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		// The default high range reference here is 19.504762, not the 16.875 used by doTest6.
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "19.504762"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// compute timing
		int settleLoop = _cfg.getInt("MPOSSettle", 15) + 5;
		int sampleLoop = _cfg.getInt("MPOSSample", 60);
		int span = settleLoop + sampleLoop;
		span += 59;
		span /= 60;
		span *= 60;

		// if first ever MPOS check, wait until the reading reaches 90% of the LBB low range reference
		if (_lbbTestRequired)
		{
			// The power check here uses SC bits 0x0001.
			_scBits = 0x0001;
			_broadcastWorker.now();
			Misc.sleep(2 * 1000L);						// wait for action to take effect

			statusMessage("Checking LBB power");
			// The threshold is 90% of the low range reference; with the default 2.048 that is
			// 1.8432.
			boolean status = waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.9, 120);
			if (!status) {return(powerFail());}
			_lbbTestRequired = false;
		}

		// MPOS open (Sc bits 10 = 0x000A)
		_scBits = 0x000A;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS open");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSOpen", false, 6);

		// MPOS grounded (Sc bits 11 = 0x000B)
		_scBits = 0x000B;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS grounded");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSGnd", false, 6);

		// MPOS plus (Sc bits 12 = 0x000C)
		_scBits = 0x000C;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS plus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSPlus", false, 6);

		// MPOS minus (Sc bits 13 = 0x000D)
		_scBits = 0x000D;
		_broadcastWorker.now();
		Misc.sleep(2 * 1000L);						// wait for action to take effect
		settling(settleLoop);						// settling period
		for (int chan = 0; chan < 6; chan++) {_collections[chan] = new Vector();}
		_collectionSize = sampleLoop;
		_collectRemaining = _collectionSize;
		_arrivalState = 6;

		statusMessage("Collecting MPOS minus");
		collecting();
		makeDataSets(6);
		meanCheck("MPOSMinus", false, 6);

		// final SC bits (0x0000)
		_scBits = 0x0000;
		_broadcastWorker.now();

		// now evaluate results
		String errors = "OK";

		// MPOS zero check
		int failure;
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.0));
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSGnd" + (i + 1), failure);
		}

		// MPOS open check, expect 18.0 within MPOSZeroLimit
		for (int i = 0; i < 6; i++)
		{
			double v = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.0) - 18.0);
			double limit = _cfg.getDouble("MPOSZeroLimit", 2.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSOpen" + (i + 1), failure);
		}

		// MPOS span check, expect 97.0 within MPOSSpanLimit
		for (int i = 0; i < 6; i++)
		{
			double plus = _report.getDouble("MPOSPlus" + (i + 1), 0.0);
			double minus = _report.getDouble("MPOSMinus" + (i + 1), 0.0);
			// The span is derived as in doTest6 but is compared with 97.0, and MPOSSpanLimit
			// defaults to 5.0 here; for example, plus 99 and minus -93 give 96, and |96 - 97| = 1
			// passes.
			double span2 = (plus - minus) / 2.0;
			double v = Math.abs(span2 - 97.0);
			double limit = _cfg.getDouble("MPOSSpanLimit", 5.0);
			if (v > limit) {failure = 1;} else {failure = 0;}
			errors = accumStatus(errors, failure);
			reportStatus("MPOSSpan" + (i + 1), failure);
		}

		closeReport();
		statusMessage("MPOS check completed");
		return(errors);
	}



	// once the status is no longer OK it is kept; otherwise the failure code sets it
	String accumStatus(String errors, int failure)
		{
		// The comparison ignores case, so "ok" also counts as OK; for example, OK with 0 stays OK,
		// OK with 1 becomes FAIL, OK with 2 becomes "??", and FAIL with 0 stays FAIL.
		if (errors.equalsIgnoreCase("OK"))
			{
			switch(failure)
				{
				case 0: break;
				case 1: errors = "FAIL"; break;
				default: errors = "??"; break;
				}
			}
		return (errors);
		}
}
