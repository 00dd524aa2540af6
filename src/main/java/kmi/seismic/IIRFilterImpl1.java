package kmi.seismic;

/**
 * A direct-form IIR filter: den[0] y[n] = gain * sum(num[k] x[n-k]) - sum(den[k] y[n-k], k >= 1).
 * The first nSamplesToSettle inputs give no output, and after them every decimation-th input
 * gives one. The output is not shifted by the group delay, and the coefficients hold for any rate.
 */
public class IIRFilterImpl1 implements Filter
{
  private int      _settle;
  private int      _toSettle;
  private double[] _num    = { 1 };
  private double[] _den    = { 1 };
  private double   _gain   = 1;
  private int      _decimation = 1;
  private int      _count  = 0;
  private double[] _x      = new double[1];
  private double[] _y      = new double[1];
  private int      _output = 0;

  public IIRFilterImpl1(int nSamplesToSettle)
  {
    _settle = _toSettle = nSamplesToSettle;
  }

  public void setCoefficients(double[] num, double[] den, double gain, long groupDelay,
                              int decimation)
  {
    _num        = num;
    _den        = den;
    _gain       = gain;
    _decimation = Math.max(decimation, 1);
    reset();
  }

  public void setSPS(int sps)
  {
  }

  public void reset()
  {
    _x        = new double[Math.max(_num.length, 1)];
    _y        = new double[Math.max(_den.length, 1)];
    _count    = 0;
    _toSettle = _settle;
    _output   = 0;
  }

  public boolean filter(int sample)
  {
    System.arraycopy(_x, 0, _x, 1, _x.length - 1);
    System.arraycopy(_y, 0, _y, 1, _y.length - 1);
    _x[0] = sample;
    double y = 0;
    for (int k = 0; k < _num.length; k++)
      y += _num[k] * _x[k];
    y *= _gain;
    for (int k = 1; k < _den.length; k++)
      y -= _den[k] * _y[k];
    if (_den.length > 0 && _den[0] != 0)
      y /= _den[0];
    _y[0] = y;
    if (_toSettle > 0)
    {
      _toSettle--;
      return false;
    }
    if (_count++ % _decimation != 0)
      return false;
    _output = (int) Math.round(y);
    return true;
  }

  public int filtered()
  {
    return _output;
  }
}
