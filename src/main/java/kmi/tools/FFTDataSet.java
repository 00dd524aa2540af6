package kmi.tools;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * A series of samples at a sample rate with its amplitude spectrum: the FFT of the series
 * zero-padded to a power of two, as the amplitude of a sine at each frequency (in the units of
 * the samples).
 */
public class FFTDataSet extends DataSet
{
  private final int _sps;
  private double[] _amp = null;
  private int _size = 1;

  /** Values first to last (inclusive) of values, sampled at sps. */
  public FFTDataSet(double[] values, int first, int last, int sps)
  {
    super(values, first, last);
    _sps = sps;
  }

  public void removeMean()
  {
    super.removeMean();
    _amp = null;
  }

  private double[] amp()
  {
    if (_amp == null)
    {
      _size = 1;
      while (_size < _values.length)
        _size *= 2;
      double[] x = new double[_size];
      System.arraycopy(_values, 0, x, 0, _values.length);
      Complex[] f = new FastFourierTransformer(DftNormalization.STANDARD).transform(x, TransformType.FORWARD);
      _amp = new double[_size / 2 + 1];
      for (int k = 0; k < _amp.length; k++)
        _amp[k] = f[k].abs() * (k == 0 ? 1 : 2) / Math.max(1, _values.length);
    }
    return _amp;
  }

  public int fftPoints()
  {
    return amp().length;
  }

  public double fftFreqAt(int i)
  {
    amp();
    return (double) i * _sps / _size;
  }

  public double fftValueAt(int i)
  {
    return amp()[i];
  }
}
