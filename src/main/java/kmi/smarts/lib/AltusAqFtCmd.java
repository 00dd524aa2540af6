/*
 * Implements the AQ command, which formats a table of per-channel statistics from arrays handed in
 * by its creator. The arrays are kept by reference, so each call shows whatever values were last
 * written into them, with the larger peak converted to g.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Acquisition functional test: each channel's mean and peaks over the last second, in counts
 *	and in g */

public class AltusAqFtCmd extends AltusEmulatedCommand
{
	private String [] _channelIDs;
	private int [] _channelRawMeans, _channelMeans, _channelMinPeaks, _channelMaxPeaks, _channelGains, _channelFullScaleADC;
	private double [] _channelFullScaleVolts, _channelSensitivity;

	public AltusAqFtCmd(String name, AltusEmulatorBase base, DataConnection dc, String [] channelIDs,
		int [] channelRawMeans, int [] channelMeans, int [] channelMinPeaks, int [] channelMaxPeaks, int [] channelGains,
		int [] channelFullScaleADC, double [] channelFullScaleVolts, double [] channelSensitivity)
	{
		super(name);
		_channelIDs = channelIDs;
		_channelRawMeans = channelRawMeans;
		_channelMeans = channelMeans;
		_channelMinPeaks = channelMinPeaks;
		_channelMaxPeaks = channelMaxPeaks;
		_channelGains = channelGains;
		_channelFullScaleADC = channelFullScaleADC;
		_channelFullScaleVolts = channelFullScaleVolts;
		_channelSensitivity = channelSensitivity;
	}

	public String helpString()
	{
		return("Acquisition test - Shows each channel's mean and peaks over the last second\r\n   AQ");
	}

	public String exec(StringTokenizer stok)
	{
		if(_channelIDs == null)
			return("No channel data");
		StringBuffer sb = new StringBuffer("Ch ID          Raw mean     Mean      Min      Max Gain   Max g");
		// Rows stop at the first null ID, so the arrays may be only partly filled; every array is
		// read at the same index as _channelIDs.
		for(int i = 0; i < _channelIDs.length && _channelIDs[i] != null; ++i)
		{
			// The larger absolute peak is scaled from counts to volts and then divided by the
			// sensitivity. For example, a peak of 8388608 counts with full scale 8388608 counts,
			// 2.5 V and sensitivity 1.25 gives 2.5 / 1.25 = 2.0. A zero full-scale count or
			// sensitivity shows 0 instead of dividing by zero.
			double g = (_channelFullScaleADC[i] == 0 || _channelSensitivity[i] == 0) ? 0
				: Math.max(Math.abs(_channelMinPeaks[i]), Math.abs(_channelMaxPeaks[i]))
					* _channelFullScaleVolts[i] / _channelFullScaleADC[i] / _channelSensitivity[i];
			sb.append(String.format("\r\n%2d %-10s %9d %8d %8d %8d %4d %7.4f", i + 1, _channelIDs[i], _channelRawMeans[i],
				_channelMeans[i], _channelMinPeaks[i], _channelMaxPeaks[i], _channelGains[i], g));
		}
		return(sb.toString());
	}
}
