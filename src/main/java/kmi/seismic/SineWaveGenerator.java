package kmi.seismic;

/*-------------------------------------------------------------------------*//**

Sine wave test generator: bias + peak * sin(2 pi f t), sampled at sps.

*//*=========================================================================*/
public class SineWaveGenerator implements WaveFormGenerator
{
	protected int _sps = 0;
	protected double _bias = 0.0;
	protected int _peak = 0;
	// current frequency in Hz
	protected double _freqHz = 0.0;
	// phase of the next sample in radians
	protected double _phase = 0.0;
	protected long _nGenerated = 0L;
	protected boolean _ready = true;

	public SineWaveGenerator(int sps, double bias, int peak, double freqHz)
	{
		_sps = sps;
		_bias = bias;
		_peak = peak;
		_freqHz = freqHz;
	}

	public double getBias() { return _bias; }

	public int getSPS() { return _sps; }

	public boolean isReady() { return _ready; }

	public void reset()
	{
		_phase = 0.0;
		_nGenerated = 0L;
		_ready = true;
	}

	public void stop() { _ready = false; }

	public long nGenerated() { return _nGenerated; }

	public int nextSample()
	{
		if (!_ready)
			return 0;
		int sample = (int)Math.round(_bias + _peak * Math.sin(_phase));
		// advance the phase by one sample period, kept within one turn
		_phase += 2.0 * Math.PI * _freqHz / _sps;
		if (_phase >= 2.0 * Math.PI)
			_phase -= 2.0 * Math.PI;
		++_nGenerated;
		return sample;
	}
}
