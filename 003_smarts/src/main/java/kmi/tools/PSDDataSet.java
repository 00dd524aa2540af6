package kmi.tools;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * A series of samples at a sample rate, with its power spectral density. Mean type 2 makes
 * removeMean take out the linear trend as well as the mean. The one-sided PSD (counts squared per
 * Hz) comes from the FFT of the series zero-padded to a power of two.
 */
public class PSDDataSet extends DataSet
{
  private final int _sps;
  private final int _size;
  private int _meanType = 1;

  public PSDDataSet(DataSet ds, int sps)
  {
    super(ds._values);
    _sps = sps;
    int size = 1;
    while (size < _values.length)
      size *= 2;
    _size = size;
  }

  /** 1 removes the mean, 2 the mean and the linear trend. */
  public void meanType(int type)
  {
    _meanType = type;
  }

  public void removeMean()
  {
    super.removeMean();
    int n = _values.length;
    if (_meanType != 2 || n < 2)
      return;
    // Least-squares slope about the middle sample, where the mean is now 0.
    double mid = (n - 1) / 2.0, sxy = 0, sxx = 0;
    for (int i = 0; i < n; i++)
    {
      sxy += (i - mid) * _values[i];
      sxx += (i - mid) * (i - mid);
    }
    for (int i = 0; i < n; i++)
      _values[i] -= sxy / sxx * (i - mid);
  }

  private double[] psd()
  {
    double[] x = new double[_size];
    System.arraycopy(_values, 0, x, 0, _values.length);
    Complex[] f = new FastFourierTransformer(DftNormalization.STANDARD).transform(x, TransformType.FORWARD);
    double[] p = new double[_size / 2 + 1];
    for (int k = 0; k < p.length; k++)
    {
      double a = f[k].abs();
      p[k] = a * a / ((double) _sps * Math.max(1, _values.length)) * (k == 0 || k == _size / 2 ? 1 : 2);
    }
    return p;
  }

  private double binWidth()
  {
    return (double) _sps / _size;
  }

  /** The frequency (Hz) of the highest PSD between lo and hi Hz. */
  public double dominantFreq(double lo, double hi)
  {
    double[] p = psd();
    double w = binWidth();
    int best = -1;
    for (int k = (int) Math.ceil(lo / w); k < p.length && k * w <= hi; k++)
      if (k >= 0 && (best < 0 || p[k] > p[best]))
        best = k;
    return best < 0 ? lo : best * w;
  }

  /** The PSD at the bin nearest f Hz. */
  public double psdValueAtFreq(double f)
  {
    double[] p = psd();
    int k = (int) Math.round(f / binWidth());
    return p[Math.max(0, Math.min(p.length - 1, k))];
  }
}
