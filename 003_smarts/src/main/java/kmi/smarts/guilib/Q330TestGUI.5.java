/*
 * Runs span and zero calibration sequences on a data logger from a Swing frame, and reboots the
 * unit through a module broadcast. Each test phase writes a control word to _scBits and pushes it
 * with the broadcast worker. It then waits for the signal to reach an expected level, lets it
 * settle, and collects a fixed number of samples per channel into _collections. Those samples are
 * reduced into named values in the open _report. After all phases, the stored values are checked
 * against limits from _cfg and _lbb, each channel's result is recorded, and a combined status
 * string is returned.
 */
package kmi.smarts.guilib;
import java.awt.event.ActionEvent;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Q330TestGUI runs tests and calibrations on Quanterra Q330 Data Loggers.
 */
public class Q330TestGUI
    extends JFrame
{
	/**
	 * _icfg supplies the unit serial number, _cfg the test settings and limits, and _lbb the
	 * reference voltages and serial; all are static, so every frame instance shares them.
	 */
	private static ConfigFile _icfg = null;
	private static ConfigFile _cfg = null;
	private static ConfigFile _lbb = null;
	/**
	 * Picks which checkbox set jtestB_actionPerformed toggles.
	 */
	private boolean _mPlusMode = false;

	/**
	 * Checkbox set used when _mPlusMode is false.
	 */
	private JCheckBox jCheck2 = new JCheckBox();
	private JCheckBox jCheck3 = new JCheckBox();
	private JCheckBox jCheck4 = new JCheckBox();
	private JCheckBox jCheck5 = new JCheckBox();
	private JCheckBox jCheck6 = new JCheckBox();
	private JCheckBox jCheck9 = new JCheckBox();
	/**
	 * Checkbox set used when _mPlusMode is true.
	 */
	private JCheckBox jCheckM2a = new JCheckBox();

	private JCheckBox jCheckM3a = new JCheckBox();

	private JCheckBox jCheckM5 = new JCheckBox();

	private JCheckBox jCheckM4 = new JCheckBox();

	private JCheckBox jCheckM6 = new JCheckBox();

	// variables
	private int _scBits = 0;
	/**
	 * Sends the current _scBits; now() is called after every change so the new word is in effect
	 * before the following sleep and wait.
	 */
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	private int     _nChannels  = 0;
	/**
	 * One Vector per channel, replaced before each collection phase so that samples from earlier
	 * phases never mix into the next data set.
	 */
	private Vector[] _collections = null;
	private int _collectionSize = 0;
	/**
	 * Primed to the same count as _collectionSize right before each collecting() call.
	 */
	private int _collectRemaining = 0;
	private ConfigFile _report = null;

	/**
	 * Cleared after the first successful power check, so later tests in the same instance skip
	 * that check.
	 */
	private boolean _lbbTestRequired = true;
	/**
	 * Set to 2 just before every collecting() call in the test methods.
	 */
	private int     _arrivalState        = 0;

	/**
	 * Flips one bit of the control word: ndx 3 gives mask 8, while ndx 0 or a negative ndx leaves
	 * the mask at 1; pressing the same button twice restores the previous word.
	 */
	void scbuttons_actionPerformed(ActionEvent e, int ndx)
	{
		// toggle the control bit for this button
		int mn = 1;
		if (ndx >= 1)
			mn <<= ndx;
		_scBits ^= mn;
		_broadcastWorker.now();
	} // scbuttons_actionPerformed

	/**
	 * Broadcasts a one-argument command and then shuts down the module factory, so callers must
	 * not rely on modules afterwards.
	 */
	void rebootTheQ330()
	{
		Parameters p = new Parameters();
		p.setValue("Argc", "1");
		p.setValue("Argv0", "q330reboot");
		SMARTSModule.broadcast(p);
		SMARTSModuleFactory.shutdown();
	}

	void jtest1_actionPerformed(ActionEvent e)
	{
		if (GUI.getYesNo("Reboot the Q330S+?", "Reboot?"))
			rebootTheQ330();
	} // jtest1_actionPerformed

	/**
	 * Before rebooting, clears the active flag and the test selection, name and time keys in the
	 * transient config, so the stored state no longer marks tests as running.
	 */
	void jtestA_actionPerformed(ActionEvent e)
	{
		if (GUI.getYesNo("Abort all tests and reboot the Q330?", "Abort?"))
		{
			ConfigFile tc = SMARTSModule.getTransientConfig();
			tc.setValue("TestsActive", "false");
			tc.setValue("DoTests", null);
			tc.setValue("DontTests", null);
			tc.setValue("TestName", null);
			tc.setValue("TestTime", null);
			rebootTheQ330();
		}
	} // jtestA_actionPerformed

	/**
	 * Works as a select-all/clear-all toggle: if any box in the current mode's set is checked, all
	 * are cleared; if none is checked, all are checked; the other mode's boxes are left untouched.
	 */
	void jtestB_actionPerformed(ActionEvent e)
	{
		boolean atLeastOneSet = false;
		if (_mPlusMode)
		{
			if (jCheckM2a.isSelected() || jCheckM3a.isSelected()
					|| jCheckM4.isSelected() || jCheckM5.isSelected()
					|| jCheckM6.isSelected())
				atLeastOneSet = true;
			jCheckM2a.setSelected(atLeastOneSet ? false : true);
			jCheckM3a.setSelected(atLeastOneSet ? false : true);
			jCheckM4.setSelected(atLeastOneSet ? false : true);
			jCheckM5.setSelected(atLeastOneSet ? false : true);
			jCheckM6.setSelected(atLeastOneSet ? false : true);
		}
		else
		{
			if (jCheck2.isSelected() || jCheck3.isSelected() || jCheck4.isSelected()
					|| jCheck5.isSelected() || jCheck6.isSelected() || jCheck9.isSelected())
				atLeastOneSet = true;
			jCheck2.setSelected(atLeastOneSet ? false : true);
			jCheck3.setSelected(atLeastOneSet ? false : true);
			jCheck4.setSelected(atLeastOneSet ? false : true);
			jCheck5.setSelected(atLeastOneSet ? false : true);
			jCheck6.setSelected(atLeastOneSet ? false : true);
			jCheck9.setSelected(atLeastOneSet ? false : true);
		}
	} // jtestB_actionPerformed

	/**
	 * Runs the high range sequence in order: power check, zero, plus, minus, zero again, with each
	 * phase storing per-channel means, noise or droop under keyed names. It then grades the stored
	 * values and returns "OK" or the value built up by accumStatus, or the calFail/powerFail
	 * result on an early exit.
	 */
	String doTest2()
	{
		setSPS(_cfg.getInt("SampleRate", 100));
		// Jump into the HIGH range
		if (!validateHighRange(0, 1, false))
			correctRange(0, 1, false, true);

		statusMessage("High range span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", _cfg.getInt("SampleRate", 100) + "");
		_report.setValue("NChannels", _nChannels + "");
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
		_report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

		// make sure we have power
		int scBits0 = _scBits;
		// Only the first test in an instance checks power, requiring the signal to exceed 80% of
		// LowRangeRef (with the default, 2.048 × 0.8 = 1.6384) within 120.
		if (_lbbTestRequired)
		{
			_scBits = 0x000A;
			_broadcastWorker.now();
			Misc.sleep(2000);
			statusMessage("Checking LBB power");
			if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// High Zero at start
		_scBits = 0x0008;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.5, 120))
			return calFail("* High Span: Never got starting zero level");
		// A longer StartupDelay (default 300) is used when bit 0x08 was clear in the word before
		// this test; if it was already set, ShortDelay (default 60) is enough.
		if ((scBits0 & 0x08) == 0)
			settling(_cfg.getInt("StartupDelay", 300));
		else
			settling(_cfg.getInt("ShortDelay", 60));
		// Resetting the vectors and both counters in this order before collecting() is repeated in
		// every phase; skipping it would mix phases or stop at once.
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighZero", true, _nChannels);
		noiseCheck("HighNoise");

		// High Plus
		_scBits = 0x009A;
		// The plus phase waits for a rising edge above 5.0 rather than a plain level.
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitAboveEdge(5.0, 120))
			return calFail("* High Span: Never got plus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighPlus", true, _nChannels);
		meanCheck("HighPlusRaw", false, _nChannels);
		droopCheck("HighSettle", _nChannels);

		// High Minus
		_scBits |= 0x0004;
		// The OR keeps the plus word's bits and adds 0x0004, so the word becomes 0x009E.
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelowMinus(-5.0, 120))
			return calFail("* High Span: Never got minus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("HighMinus", true, _nChannels);
		meanCheck("HighMinusRaw", false, _nChannels);

		// High zero at end
		_scBits = 0x0008;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.5, 120))
			return calFail("* High Span: Never got ending zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		meanCheck("High2Zero", true, _nChannels);
		noiseCheck("High2Noise");

		// Get report with data on it
		String accum = "OK";
		// Each loop below grades one property per channel; keys use 1-based channel numbers, so
		// channel index 0 reads "HighZero1".
		int i;
		for (i = 0; i < _nChannels; i++ )
		{
			int fail = 0;
			double preZ = _report.getDouble("HighZero" + (i + 1), 0.);
			double postZ = _report.getDouble("High2Zero" + (i + 1), 0.);
			// ZeroLimitCounts is given in counts and converted to volts per channel, because the
			// stored zero means are in volts.
			if (preZ > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			if (postZ > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			accum = accumStatus(accum, fail);
			reportStatus("HighZero" + (i + 1), fail);
		}
		// Offset of the mid-pulse from the mid-zero, in counts, expressed per million of 8388608
		// (2^23): a 50-count difference gives 50 / 8388608 × 1e6 ≈ 5.96, just under the default
		// limit of 6.0.
		for (i = 0; i < _nChannels; i++ )
		{
			// (highZero0 + highZero1)/2 - (highPlus + highMinus)/2
			double ppPlus = Math.abs(scaleVoltsToCts((
					_report.getDouble("HighZero" + (i + 1), 0.) + _report.getDouble("High2Zero" + (i + 1), 0.)) / 2. - (
					_report.getDouble("HighPlus" + (i + 1), 0.) + _report.getDouble("HighMinus" + (i + 1), 0.)) / 2., i)) /
					8388608. * 1000000.;
			_report.setValue("SymmetryHigh" + (i + 1), Misc.places(ppPlus, 1));
			int fail = ppPlus > _cfg.getDouble("SymmetryLimit", 6.0) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("SymmetryHigh" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// High span
			// ((plus-0)-(minus-0))/2
			double plus = _report.getDouble("HighPlus" + (i + 1), 0.);
			// Any pulse magnitude outside 15.0 to 18.0 returns the calFail result at once,
			// skipping the remaining channels and the later checks.
			if (Math.abs(plus) > 18.0)
				return calFail("* High Span: Abnormally large positive pulse: Call Dana");
			if (Math.abs(plus) < 15.0)
				return calFail("* High Span: Abnormally small positive pulse: Call Dana");
			double minus = _report.getDouble("HighMinus" + (i + 1), 0.);
			if (Math.abs(minus) > 18.0)
				return calFail("* High Span: Abnormally large negative pulse: Call Dana");
			if (Math.abs(minus) < 15.0)
				return calFail("* High Span: Abnormally small negative pulse: Call Dana");
			// Half of plus minus minus is compared with the reference as a percentage: plus 16.9
			// and minus −16.85 give a span of 33.75, a half of 16.875, and 0% error against
			// 16.875.
			double span = plus - minus;
			double refSpan = _lbb.getDouble("HighRangeRef", 16.875);
			int fail = Math.abs((span / 2) - refSpan) / refSpan * 100 > _cfg.getDouble("SpanError", 0.25) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("HighSpan" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// High Noise
			int fail = _report.getDouble("HighNoise" + (i + 1), 0.) < _cfg.getDouble("HighNoiseLimit", 132.) ?
			1 :
			0;
			accum = accumStatus(accum, fail);
			reportStatus("HighNoise" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{

			// High Settling
			int droop = _report.getInt("HighSettle" + (i + 1), -1);
			// A droop of −1 is the default when no value is stored, so that channel is neither
			// graded nor reported.
			if (droop >= 0)
			{
				int fail = droop >= _cfg.getInt("HighSettlingCounts", 10) ? 1 : 0;
				accum = accumStatus(accum, fail);
				reportStatus("HighSettle" + (i + 1), fail);
			}
		}
		closeReport();
		statusMessage("High range span/zero check completed");
		return accum;
	} // doTest2

	/**
	 * Same sequence as doTest2, parameterised: prefix names every report key, pulseAmpl sets the
	 * wait levels, pulse tolerances and reference span, noiseLimit is the fallback noise limit,
	 * and pd and rng select the range. There is no droop check.
	 */
	String doTestM2(String prefix, double pulseAmpl, double noiseLimit, int pd, int rng)
	{
		setSPS(_cfg.getInt("SampleRate", 100));
		// Jump into the range
		if (!validateHighRange(pd, rng, false))
			correctRange(pd, rng, false, true);

		statusMessage(prefix + " Range: span/zero check started");
		openReport();
		_report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
		_report.setValue("SampleRate", _cfg.getInt("SampleRate", 100) + "");
		_report.setValue("NChannels", _nChannels + "");
		_report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
		_report.setValue(prefix + "RangeLimit", pulseAmpl + "");

		// make sure we have power
		int scBits0 = _scBits;
		// The power threshold here is 90% of LowRangeRef, and the power word differs from the one
		// doTest2 uses.
		if (_lbbTestRequired)
		{
			_scBits = 0x0001;
			_broadcastWorker.now();
			Misc.sleep(2000);
			statusMessage("Checking LBB power");
			if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.9, 120))
				return powerFail();
			_lbbTestRequired = false;
		}

		// Zero at start
		_scBits = 0x0000;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.1, 120))
			return calFail("* " + prefix + " Range: Never got starting zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at start");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Zero", true, _nChannels);
		noiseCheck(prefix + "Noise");

		// Plus
		if (pd == 0)
			_scBits = 0x0003;
		else
			_scBits = 0x0005;
		// pd == 0 selects 0x0003 for plus and 0x0004 for minus; any other pd uses 0x0005 and
		// 0x0006.
		_broadcastWorker.now();
		Misc.sleep(2000);
		// Waits for 90% of the expected amplitude: with pulseAmpl 2.0, the edge must pass 1.8.
		if (!waitAboveEdge(pulseAmpl * 0.9, 120))
			return calFail("* " + prefix + " Range: Never got plus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting plus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Plus", true, _nChannels);
		meanCheck(prefix + "PlusRaw", false, _nChannels);

		// Minus
		if (pd == 0)
			_scBits = 0x0004;
		else
			_scBits = 0x0006;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelowMinus(-(pulseAmpl * 0.9), 120))
			return calFail("* " + prefix + " Range: Never got minus level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("SampleSize", 60);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting minus data");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "Minus", true, _nChannels);
		meanCheck(prefix + "MinusRaw", false, _nChannels);

		// Zero at end
		_scBits = 0x0000;
		_broadcastWorker.now();
		Misc.sleep(2000);
		if (!waitBelow(0.1, 120))
			return calFail("* " + prefix + " Range: Never got ending zero level");
		settling(_cfg.getInt("ShortDelay", 60));
		for (int i = 0; i < _nChannels; i++)
			_collections[i] = new Vector();
		_collectionSize = _cfg.getInt("ZeroSize", 300);
		_collectRemaining = _collectionSize;
		_arrivalState = 2;
		statusMessage("Collecting zero data at end");
		collecting();
		makeDataSets(_nChannels);
		meanCheck(prefix + "2Zero", true, _nChannels);
		noiseCheck(prefix + "2Noise");

		// Get report with data on it
		String accum = "OK";
		int i;
		for (i = 0; i < _nChannels; i++ )
		{
			int fail = 0;
			double preZ = _report.getDouble(prefix + "Zero" + (i + 1), 0.);
			double postZ = _report.getDouble(prefix + "2Zero" + (i + 1), 0.);
			if (preZ > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			if (postZ > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts", 100), i))
				fail = 1;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Zero" + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// (zero0 + zero1)/2 - (plus + minus)/2
			double ppPlus = Math.abs(scaleVoltsToCts((
					_report.getDouble(prefix + "Zero" + (i + 1), 0.) + _report.getDouble(prefix + "2Zero" + (i + 1), 0.)) / 2.- (
					_report.getDouble(prefix + "Plus" + (i + 1), 0.) + _report.getDouble(prefix + "Minus" + (i + 1), 0.)) / 2.,
					i)
					) / 8388608. * 1000000.;
			_report.setValue("Symmetry" + prefix + (i + 1), Misc.places(ppPlus, 1));
			int fail = ppPlus > _cfg.getDouble("SymmetryLimit", 6.0) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus("Symmetry" + prefix + (i + 1), fail);
		}
		for (i = 0; i < _nChannels; i++ )
		{
			// Span
			// ((plus-0)-(minus-0))/2
			double plus = _report.getDouble(prefix + "Plus" + (i + 1), 0.);
			// Pulses must fall within ±15% of pulseAmpl: with 2.0, magnitudes from 1.7 to 2.3
			// pass, and anything else ends the test with calFail.
			if (Math.abs(plus) > pulseAmpl * 1.15)
				return calFail("* " + prefix + " Range: Abnormally large positive pulse: Call Dana");
			if (Math.abs(plus) < pulseAmpl * 0.85)
				return calFail("* " + prefix + " Range: Abnormally small positive pulse: Call Dana");
			double minus = _report.getDouble(prefix + "Minus" + (i + 1), 0.);
			if (Math.abs(minus) > pulseAmpl * 1.15)
				return calFail("* " + prefix + " Range: Abnormally large negative pulse: Call Dana");
			if (Math.abs(minus) < pulseAmpl * 0.85)
				return calFail("* " + prefix + " Range: Abnormally small negative pulse: Call Dana");
			double span = plus - minus;
			double refSpan = pulseAmpl;
			// Percentage error of the half-span against pulseAmpl; it is also stored to six places
			// under prefix + "SpanError", and the limit defaults to 0.5 here instead of the 0.25
			// used in doTest2.
			double spanErr = Math.abs((span / 2) - refSpan) / refSpan * 100;
			_report.setValue(prefix + "SpanError" + (i + 1), Misc.places(spanErr, 6));
			int fail = spanErr > _cfg.getDouble("SpanError", 0.5) ? 1 : 0;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Span" + (i + 1), fail);
		}
		// The limit is read from the key prefix + "NoiseLimit" in _cfg, and the noiseLimit
		// argument is used only when that key is absent.
		for (i = 0; i < _nChannels; i++ )
		{
			// Noise
			int fail = _report.getDouble(prefix + "Noise" + (i + 1), 0.) < _cfg.getDouble(
					prefix + "NoiseLimit",
					noiseLimit) ?
			1 :
			0;
			accum = accumStatus(accum, fail);
			reportStatus(prefix + "Noise" + (i + 1), fail);
		}
		closeReport();
		statusMessage(prefix + " Range span/zero check completed");
		return accum;
	} // doTestM2
}
