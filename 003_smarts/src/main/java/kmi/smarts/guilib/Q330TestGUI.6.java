/*
 * Runs two calibration-board test sequences on the unit under test and scores the results into a
 * report. Each phase writes a switch pattern into _scBits and triggers _broadcastWorker. It then
 * waits for the measured level to pass a threshold, lets it settle, refills the per-channel
 * _collections and stores means or noise in _report under channel-numbered keys. After the last
 * phase the stored values are read back to derive zero, symmetry, span and CMRR figures, and each
 * channel's pass/fail is folded into one status string. A failed level wait or power check returns
 * null instead of a status.
 */
package kmi.smarts.guilib;
import java.util.Vector;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class Q330TestGUI extends JFrame {
	private static ConfigFile _icfg = null;/*	Instrument configuration	*/
	private static ConfigFile _cfg = null;	/*	Q330Test configuration		*/
	private static ConfigFile _lbb = null;	/*	Calibration board info		*/
	private int _scBits = 0;		/*	Current LBB setting			*/
	/**
	 * Built with a reference to this frame. Every change to _scBits below is followed by now() and
	 * a 2 s sleep before any level wait.
	 */
	private BroadcastWorker _broadcastWorker =
		new BroadcastWorker(this);
	private int _nChannels = 0;		/*	Total number of channels	*/

	/**
	 * One Vector per channel, indexed 0.._nChannels-1. The tests only replace the elements, so the
	 * array must already hold at least _nChannels slots before a test starts.
	 */
	private Vector[] _collections = null;	/*	Current collection	*/
	private int _collectionSize = 0;	/*	Total size to collect	*/
	private int _collectRemaining = 0;	/*	Number left to collect	*/
	private ConfigFile _report = null;	/*	Test report file	*/

	/**
	 * Both tests share this flag. The shown code only ever clears it, after a successful power
	 * check, so the LBB power check runs at most once per instance.
	 */
	private boolean _lbbTestRequired = true;/*	Should we do power test	*/

	/**
	 * Set to 2 right before every collecting() call. No other value is assigned in the shown code.
	 */
	private int _arrivalState = 0;

	/**
	 * Execute low range span/zero: #3
	 * @return the final status of the test.
	 */
	String doTest3() {
		/*
		 * Initialize
		 */
		setSPS(_cfg.getInt("SampleRate",100));
		// The range is checked first and correctRange is called only when that check fails, so an
		// already-correct unit is left as it is.
		if(!validateHighRange(1,1,false)) {
			correctRange(1,1,false,true);
		}
		statusMessage("Low range span/zero check started");

		/*
		 * Setup report file
		 */
		openReport();
		// Header values come from the instrument and board configs. The literal fallbacks apply
		// only when a key is missing, and doTestM5 uses a different HighRangeRef fallback
		// (19.504762 instead of 16.875).
		_report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
		_report.setValue("SampleRate",
			"" + _cfg.getInt("SampleRate",100));
		_report.setValue("NChannels",""+_nChannels);
		_report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
		_report.setValue("HighRangeRef",
			_lbb.getValue("HighRangeRef","16.875"));
		_report.setValue("LowRangeRef",
			_lbb.getValue("LowRangeRef","2.048"));

		/*
		 * Activate LBB for low range zero
		 */
		int prevBits = _scBits;
		// prevBits was captured before the power check overwrites _scBits with 10. The settling
		// choice further down therefore depends on the setting the previous test left, not on this
		// check.
		if(_lbbTestRequired) {
			_scBits = 10;
			_broadcastWorker.now();
			Misc.sleep(2000L);
			statusMessage("Checking LBB power");
			// With the default reference the threshold is 2.048 * 0.8 = 1.6384. If it is not
			// reached, powerFail aborts all tests and the method returns null.
			if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048) * 0.8,
					120)) {
				return(powerFail());
			}
			_lbbTestRequired = false;
		}

		// Starting-zero phase: the level must fall below 0.5 before any data is taken.
		_scBits = 8;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.5,120)) {
			return(calFail("* Low Span: Never got starting zero level"));
		}
		// A longer StartupDelay (default 300) is used when bit 8 was clear in the previous
		// setting. For example, prevBits 0 gives 300, while prevBits 10 (bit 8 set) gives
		// ShortDelay (default 60).
		if((prevBits & 8) == 0) {
			settling(_cfg.getInt("StartupDelay",300));
		} else {
			settling(_cfg.getInt("ShortDelay",60));
		}
		// Fresh vectors, a new target size and a reset remaining count are all set before
		// collecting(), so each phase starts from empty per-channel data.
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("ZeroSize",300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		// Stores per-channel means as LowZero1..LowZeroN. The analysis below reads them back under
		// those exact keys.
		meanCheck("LowZero",true,_nChannels);
		noiseCheck("LowNoise");

		/*
		 * Switch to + wait for level
		 */
		_scBits = 26;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitAbove(1.5,120)) {
			return(calFail("* Low Span: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		// Plus and minus phases use SampleSize (default 60), while the zero phases use the larger
		// ZeroSize (default 300).
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("LowPlus",true,_nChannels);
		meanCheck("LowPlusRaw",false,_nChannels);

		/*
		 * Switch to - wait for level
		 */
		_scBits |= 4;
		// The OR with 4 turns the previous 26 into 30 and leaves the other bits set.
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// The minus phase needs the level to drop below -1.5, mirroring the +1.5 wait of the plus
		// phase.
		if(!waitBelowMinus(-1.5,120)) {
			return(calFail("* Low Span: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("LowMinus",true,_nChannels);
		meanCheck("LowMinusRaw",false,_nChannels);

		/*
		 * Return to zero and check for stabilization
		 */
		_scBits = 8;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.5,120)) {
			return(calFail("* Low Span: Never got ending zero level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("ZeroSize",300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		// End-of-test zero goes under Low2Zero/Low2Noise, so it can be compared with the starting
		// zero.
		meanCheck("Low2Zero",true,_nChannels);
		noiseCheck("Low2Noise");

		/*
		 * Analyze data
		 */
		String status = "OK";
		double zeroBefore,zeroAfter,zeroBU,zeroAU;
		int bad;
		for(int i=0;i<_nChannels;i++) {
			zeroBefore = _report.getDouble("LowZero"+(i+1),0.0);
			zeroAfter = _report.getDouble("Low2Zero"+(i+1),0.0);
			bad = 0;
			// A channel is bad when its start or end zero mean is above ZeroLimitCounts (default
			// 100) converted to volts for that channel.
			if(zeroBefore > scaleCtsToVolts(
					_cfg.getInt("ZeroLimitCounts",100),i))
				bad = 1;
			if(zeroAfter > scaleCtsToVolts(
					_cfg.getInt("ZeroLimitCounts",100),i))
				bad = 1;
			// Each channel's result is folded into status, so one bad channel affects the overall
			// result.
			status = accumStatus(status,bad);
			reportStatus("LowZero" + (i+1),bad);
		}

		// Compute symmetry
		for(int i=0;i<_nChannels;i++) {
			// zeroBU averages the two zero readings and zeroAU averages the plus and minus means.
			// Their difference, in counts, is divided by 0x800000 (8388608) and scaled by 1e6. A
			// 50-count difference gives about 5.96 and passes the default limit of 6, while 100
			// counts gives about 11.92 and fails.
			zeroBU = (_report.getDouble("LowZero"+(i+1),0.0) +
				_report.getDouble("Low2Zero"+(i+1),0.0)) / 2.;
			zeroAU = (_report.getDouble("LowPlus"+(i+1),0.0) +
				_report.getDouble("LowMinus"+(i+1),0.0)) / 2.;
			double symm = Math.abs(
				scaleVoltsToCts(zeroBU - zeroAU,i))
				/ 0x800000 * 1.0E6;
			_report.setValue("SymmetryLow"+(i+1),Misc.places(symm,1));
			bad = 0;
			if(symm > _cfg.getDouble("SymmetryLimit",6.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("SymmetryLow" + (i+1),bad);
		}

		// No plus or minus pulse > 2.25 or < 1.875; validate low span
		double span;
		for(int i=0;i<_nChannels;i++) {
			double plus = _report.getDouble("LowPlus"+(i+1),0.0);
			// Any channel whose pulse magnitude falls outside 1.875..2.25 aborts the whole test
			// with null. Later channels and the noise loop are then not evaluated.
			if(Math.abs(plus) > 2.25) {
				return(calFail("* Low Span: Abnormally large " +
					"positive pulse: Call Dana"));
			}
			if(Math.abs(plus) < 1.875) {
				return(calFail("* Low Span: Abnormally small " +
					"positive pulse: Call Dana"));
			}
			double minus = _report.getDouble("LowMinus"+(i+1),0.0);
			if(Math.abs(minus) > 2.25) {
				return(calFail("* Low Span: Abnormally large " +
					"negative pulse: Call Dana"));
			}
			if(Math.abs(minus) < 1.875) {
				return(calFail("* Low Span: Abnormally small " +
					"negative pulse: Call Dana"));
			}
			// Half the peak-to-peak span is compared with LowRangeRef as a percentage. For
			// example, plus 2.06 and minus -2.04 give span 4.10, and |2.05 - 2.048| / 2.048 * 100
			// ≈ 0.098, which is within the default SpanError of 0.25.
			span = plus - minus;
			double lowSpan = _lbb.getDouble("LowRangeRef",2.048);
			bad = 0;
			if(Math.abs(span/2. - lowSpan) / lowSpan * 100.
							> _cfg.getDouble(
							"SpanError",.25)) {
				bad = 1;
			}
			status = accumStatus(status,bad);
			reportStatus("LowSpan" + (i+1),bad);
		}

		// Did noise meet spec
		for(int i=0;i<_nChannels;i++) {
			bad = 0;
			// Each channel's LowNoise value from the starting zero phase is compared with
			// LowNoiseLimit (default 131), and the outcome goes into status.
			if(_report.getDouble("LowNoise"+(i+1),0.0)
				< _cfg.getDouble("LowNoiseLimit",131.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("LowNoise" + (i+1),bad);
		}

		/*
		 * Done
		 */
		closeReport();
		statusMessage("Low range span/zero check completed");
		return(status);
	}

	/**
	 * Execute CMRR: #M5
	 * @return the final status of the test.
	 */
	String doTestM5() {
		/*
		 * Initialize
		 */
		statusMessage("CMRR Test started");
		// The high-range phases come first, after checking the range with a first argument of 0.
		setSPS(_cfg.getInt("SampleRate",100));
		if(!validateHighRange(0,1,false)) {
			correctRange(0,1,false,true);
		}

		/*
		 * Setup report file
		 */
		openReport();
		_report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
		_report.setValue("SampleRate",
			"" + _cfg.getInt("SampleRate",100));
		_report.setValue("NChannels",""+_nChannels);
		_report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
		_report.setValue("HighRangeRef",
			_lbb.getValue("HighRangeRef","19.504762"));
		_report.setValue("LowRangeRef",
			_lbb.getValue("LowRangeRef","2.048"));

		/*
		 * Deactivate LBB & wait for it to zero for high range CMRR
		 */
		double hiRef = _lbb.getDouble("HighRangeRef",19.504762);
		// The references are read once here and reused for every threshold below. With the
		// defaults, 0.9 * hiRef ≈ 17.554 and 0.9 * loRef ≈ 1.843.
		double loRef = _lbb.getDouble("LowRangeRef",2.048);
		double cmrrSS = hiRef / loRef * 2.;
		int prevBits = _scBits;
		// This power check drives _scBits to 1 and uses a 0.9 factor, unlike the 10 and 0.8 used
		// in doTest3.
		if(_lbbTestRequired) {
			_scBits = 1;
			_broadcastWorker.now();
			Misc.sleep(2000L);
			statusMessage("Checking LBB power");
			if(!waitAbove(loRef * 0.9,
					120)) {
				return(powerFail());
			}
			_lbbTestRequired = false;
		}
		// After the optional power check, the method pauses 5 s and then requires the level to
		// fall below 0.1 before the first high-range phase.
		Misc.sleep(5000L);
		_scBits = 0;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi Range: Never got starting zero level"));
		}

		/*
		 * Switch to + wait for level
		 */
		_scBits = 3;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// The plus phases use waitAboveEdge rather than waitAbove.
		if(!waitAboveEdge(hiRef * 0.9,120)) {
			return(calFail("* Hi Range: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiPlus",true,_nChannels);
		meanCheck("CMRRHiPlusRaw",false,_nChannels);

		/*
		 * Switch com + Wait for level
		 */
		_scBits = 14;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// After switching to the common-mode setting the level must fall below 0.1 rather than
		// rise, because this phase expects a near-zero reading.
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi CMRR: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiCompPlus",true,_nChannels);
		meanCheck("CMRRHiCompPlusRaw",false,_nChannels);

		/*
		 * Switch to - 
		 */
		_scBits = 4;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		// Negative threshold is -(0.9 * hiRef), about -17.554 with the default reference.
		if(!waitBelowMinus(-(hiRef * 0.9),120)) {
			return(calFail("* Hi Range: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiMinus",true,_nChannels);
		meanCheck("CMRRHiMinusRaw",false,_nChannels);

		/*
		 * Switch com -  + Wait for level
		 */
		_scBits = 15;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Hi CMRR: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRHiCompMinus",true,_nChannels);
		meanCheck("CMRRHiCompMinusRaw",false,_nChannels);

		/*
		 * Activate LBB for low range zero
		 */
		if(!validateHighRange(1,1,false)) {
			correctRange(1,1,false,true);
		}
		// The low-range phases mirror the high-range ones, using bits 5, 16, 6 and 17 and
		// loRef-based thresholds. They run after the range is rechecked with a first argument of
		// 1.
		_scBits = 0;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo Range: Never got starting zero level"));
		}

		/*
		 * Switch to + wait for level
		 */
		_scBits = 5;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitAboveEdge(loRef * 0.9,120)) {
			return(calFail("* Lo Range: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoPlus",true,_nChannels);
		meanCheck("CMRRLoPlusRaw",false,_nChannels);

		/*
		 * Switch com + Wait for level
		 */
		_scBits = 16;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo CMRR: Never got plus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoCompPlus",true,_nChannels);
		meanCheck("CMRRLoCompPlusRaw",false,_nChannels);

		/*
		 * Switch to - 
		 */
		_scBits = 6;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelowMinus(-(loRef * 0.9),120)) {
			return(calFail("* Lo Range: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoMinus",true,_nChannels);
		meanCheck("CMRRLoMinusRaw",false,_nChannels);

		/*
		 * Switch com -  + Wait for level
		 */
		_scBits = 17;
		_broadcastWorker.now();
		Misc.sleep(2000L);
		if(!waitBelow(0.1,120)) {
			return(calFail("* Lo CMRR: Never got minus level"));
		}
		settling(_cfg.getInt("ShortDelay",60));
		for(int i=0;i<_nChannels;i++) {
			_collections[i] = new Vector();
		}
		_collectionSize = _cfg.getInt("SampleSize",60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting CMRR minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("CMRRLoCompMinus",true,_nChannels);
		meanCheck("CMRRLoCompMinusRaw",false,_nChannels);

		/*
		 * Return LBB to zero state
		 */
		_scBits = 0;
		// Leaves the board at setting 0. No level wait follows, because only the stored means are
		// used from here on.
		_broadcastWorker.now();
		Misc.sleep(2000L);

		/*
		 * Analyze results (log10 via division by ln 10)
		 */
		String status = "OK";
		int bad;
		for(int i=0;i<_nChannels;i++) {
			// seg1 is the plus-to-minus step in normal mode and seg2 the same step in common mode.
			// For example, seg1 20 and seg2 0.0007 give 0.0007 / 7.071 ≈ 9.9e-5, and 20 * log10 of
			// that is ≈ -80.09. Its magnitude, 80.09, passes the default limit of 80.
			double seg1 = Math.abs(
				_report.getDouble("CMRRHiPlus"+(i+1),0.0)
				- _report.getDouble("CMRRHiMinus"+(i+1),0.0));
			double seg2 = Math.abs(
				_report.getDouble("CMRRHiCompPlus"+(i+1),0.0)
				- _report.getDouble("CMRRHiCompMinus" +(i+1),0.0));
			double CMRR = 20. * Math.log(
				seg2 / (seg1 / (2. * Math.sqrt(2.))))
				/ 2.302585093;
			// Taking the magnitude means a result below 0 dB is scored the same as its positive
			// value.
			if(CMRR < 0.) CMRR = -CMRR;
			_report.setValue("CMRRHi" + (i+1),Misc.places(CMRR,1));
			bad = 0;
			if(CMRR < _cfg.getDouble("CMRRHiLimit",80.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("CMRRHi" + (i+1),bad);

			// The same calculation is repeated for the low-range values, against CMRRLoLimit.
			seg1 = Math.abs(
				_report.getDouble("CMRRLoPlus"+(i+1),0.0)
				- _report.getDouble("CMRRLoMinus"+(i+1),0.0));
			seg2 = Math.abs(
				_report.getDouble("CMRRLoCompPlus"+(i+1),0.0)
				- _report.getDouble("CMRRLoCompMinus" +(i+1),0.0));
			CMRR = 20. * Math.log(
				seg2 / (seg1 / (2. * Math.sqrt(2.))))
				/ 2.302585093;
			if(CMRR < 0.) CMRR = -CMRR;
			_report.setValue("CMRRLo" + (i+1),Misc.places(CMRR,1));
			bad = 0;
			if(CMRR < _cfg.getDouble("CMRRLoLimit",80.))
				bad = 1;
			status = accumStatus(status,bad);
			reportStatus("CMRRLo" + (i+1),bad);
		}

		/*
		 * Done
		 */
		closeReport();
		statusMessage("CMMR Test completed");
		return(status);
	}

	/**
	 * powerFail Write to the user that power is not available,
	 * abort all tests and reboot the Q330.
	 * @return null
	 */
	String powerFail() {
		// Clears the shared transient test settings and marks tests inactive before telling the
		// user and rebooting. The null return becomes the caller's status.
		ConfigFile cfg = SMARTSModule.getTransientConfig();
		cfg.setValue("TestsActive","false");
		cfg.setValue("DoTests",null);
		cfg.setValue("DontTests",null);
		cfg.setValue("TestName",null);
		cfg.setValue("TestTime",null);
		GUI.error("LBB power not detected. All tests aborted");
		rebootTheQ330();
		return(null);
	}

	/**
	 * Write to the user that a calibration failure has occurred.
	 * @return null
	 */
	String calFail(String msg) {
		// Only reports the message. The returned null is passed up as the test status, and the
		// report opened earlier is not closed on this path.
		GUI.error(msg);
		return(null);
	}
}
