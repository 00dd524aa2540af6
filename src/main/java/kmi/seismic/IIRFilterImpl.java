package kmi.seismic;

/**
 * A cascade of second-order IIR sections. The coefficients come five per section, in the order
 * a1, a2, b0, b1, b2: y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] + a1 y[n-1] + a2 y[n-2], each
 * section feeding the next. The first nSamplesToSettle inputs give no output, and after them
 * every decimation-th input gives one.
 */
public class IIRFilterImpl implements Filter
{
  private int      _settle;
  private int      _toSettle;
  private double[] _co = new double[0];
  private int      _decimation = 1;
  private int      _count = 0;
  // per section: x[n-1], x[n-2], y[n-1], y[n-2]
  private double[] _state = new double[0];
  private int      _output = 0;

  public IIRFilterImpl(int nSamplesToSettle)
  {
    _settle = _toSettle = nSamplesToSettle;
  }

  public void setCoefficients(double[] coefficients, int decimation)
  {
    _co = coefficients;
    _decimation = Math.max(decimation, 1);
    reset();
  }

  public void setSPS(int sps)
  {
  }

  public void reset()
  {
    _state = new double[(_co.length / 5) * 4];
    _count = 0;
    _toSettle = _settle;
    _output = 0;
  }

  public boolean filter(int sample)
  {
    double x = sample;
    for (int s = 0; s < _co.length / 5; s++)
    {
      int c = s * 5, z = s * 4;
      double y = _co[c + 2] * x + _co[c + 3] * _state[z] + _co[c + 4] * _state[z + 1]
          + _co[c] * _state[z + 2] + _co[c + 1] * _state[z + 3];
      _state[z + 1] = _state[z];
      _state[z] = x;
      _state[z + 3] = _state[z + 2];
      _state[z + 2] = y;
      x = y;
    }
    if (_toSettle > 0)
    {
      _toSettle--;
      return false;
    }
    if (_count++ % _decimation != 0)
      return false;
    _output = (int) Math.round(x);
    return true;
  }

  public int filtered()
  {
    return _output;
  }
}
