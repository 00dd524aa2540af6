package kmi.seismic;

/*-------------------------------------------------------------------------*//**

Swept sine test generator.  The frequency starts at freqHz and every
sweepStep samples (every sample when sweepStep is 0) becomes
f * sweepFactor + sweepInc.  Once it passes freq2Hz a sweep is complete and
the next one starts again at freqHz; after nSweeps sweeps (0 = forever) the
generator is no longer ready.

*//*=========================================================================*/
public class SweepSineWaveGenerator extends SineWaveGenerator
{
	private double _startHz = 0.0;
	private double _endHz = 0.0;
	private double _sweepFactor = 1.0;
	private double _sweepInc = 0.0;
	private int _sweepStep = 0;
	private int _nSweeps = 0;
	private int _sweepsDone = 0;
	private int _stepCount = 0;

	public SweepSineWaveGenerator(int sps, double bias, int peak, double freqHz, double freq2Hz,
		double sweepFactor, double sweepInc, int sweepStep, int nSweeps)
	{
		super(sps, bias, peak, freqHz);
		_startHz = freqHz;
		_endHz = freq2Hz;
		_sweepFactor = sweepFactor;
		_sweepInc = sweepInc;
		_sweepStep = sweepStep;
		_nSweeps = nSweeps;
	}

	public void reset()
	{
		super.reset();
		_freqHz = _startHz;
		_sweepsDone = 0;
		_stepCount = 0;
	}

	public int nextSample()
	{
		if (!_ready)
			return 0;
		int sample = super.nextSample();
		if (++_stepCount >= _sweepStep)
		{
			_stepCount = 0;
			_freqHz = _freqHz * _sweepFactor + _sweepInc;
			if (_freqHz > _endHz)
			{
				// sweep complete; start over or end
				_freqHz = _startHz;
				if (_nSweeps > 0 && ++_sweepsDone >= _nSweeps)
					_ready = false;
			}
		}
		return sample;
	}
}
