package kmi.seismic;

import java.util.Random;

/*-------------------------------------------------------------------------*//**

Random (white noise) test generator: bias plus a uniform value in -peak..peak.

*//*=========================================================================*/
public class RandomWaveGenerator implements WaveFormGenerator
{
	private int _sps = 0;
	private double _bias = 0.0;
	private int _peak = 0;
	private long _nGenerated = 0L;
	private boolean _ready = true;
	private Random _random = new Random();

	public RandomWaveGenerator(int sps, double bias, int peak)
	{
		_sps = sps;
		_bias = bias;
		_peak = peak;
	}

	public double getBias() { return _bias; }

	public int getSPS() { return _sps; }

	public boolean isReady() { return _ready; }

	public void reset()
	{
		_nGenerated = 0L;
		_ready = true;
	}

	public void stop() { _ready = false; }

	public long nGenerated() { return _nGenerated; }

	public int nextSample()
	{
		if (!_ready)
			return 0;
		++_nGenerated;
		return (int)Math.round(_bias + (_random.nextDouble() * 2.0 - 1.0) * _peak);
	}
}
