/*
 * Keeps the latest inputs in a ring buffer as long as the taps; setCoefficients replaces the taps
 * and clears the history through reset, which also restarts settling and decimation counting.
 */
package kmi.seismic;

/**
 * A decimating FIR filter: y = sum(taps[k] x[n-k]). The first nSamplesToSettle inputs give no
 * output, and after them every decimation-th input gives one.
 */
public class FIRFilterImpl implements Filter
{
  private int      _settle;
  private int      _toSettle;
  private double[] _taps = { 1 };
  private int      _decimation = 1;
  private int      _count = 0;
  private double[] _x = new double[1];
  private int      _head = 0;
  private int      _output = 0;

  public FIRFilterImpl(int nSamplesToSettle)
  {
    _settle = _toSettle = nSamplesToSettle;
  }

  public void setCoefficients(double[] taps, int decimation)
  {
    _taps = taps;
    _decimation = Math.max(decimation, 1);
    reset();
  }

  public void setSPS(int sps)
  {
  }

  public void reset()
  {
    _x = new double[Math.max(_taps.length, 1)];
    _head = 0;
    _count = 0;
    _toSettle = _settle;
    _output = 0;
  }

  public boolean filter(int sample)
  {
    // The head advances before the sample is stored, so _x[_head] is x[n] and index head-k,
    // wrapped by adding the length, is x[n-k]; with length 3, head 0 and k 2, that is index 1.
    _head = (_head + 1) % _x.length;
    _x[_head] = sample;
    if (_toSettle > 0)
    {
      _toSettle--;
      return false;
    }
    // The count starts at 0, so the first input after settling gives an output.
    if (_count++ % _decimation != 0)
      return false;
    double y = 0;
    for (int k = 0; k < _taps.length; k++)
      y += _taps[k] * _x[(_head - k + _x.length) % _x.length];
    _output = (int) Math.round(y);
    return true;
  }

  public int filtered()
  {
    return _output;
  }
}
