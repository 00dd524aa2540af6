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
  private int _sps;
  private int _size;
  private int _meanType = 1;
  private int _segments = 1;
  private double _overlap = 0;
  private double[] _psd = null;

  public PSDDataSet(DataSet ds, int sps)
  {
    this(ds._values, sps);
  }

  public PSDDataSet(double[] values, int sps)
  {
    super(values);
    _sps = sps;
    int size = 1;
    while (size < _values.length)
      size *= 2;
    _size = size;
  }

  /**
   * Averages the PSD over segments blocks that overlap by the fraction overlap (each block a power
   * of two long), for a smoother estimate at sps.
   */
  public void psdParams(int segments, int sps, double overlap)
  {
    _segments = Math.max(1, segments);
    _overlap = Math.max(0, Math.min(0.95, overlap));
    _sps = sps;
    _psd = null;
  }

  /** 1 removes the mean, 2 the mean and the linear trend. */
  public void meanType(int type)
  {
    _meanType = type;
  }

  public void removeMean()
  {
    super.removeMean();
    _psd = null;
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
    if (_psd != null)
      return _psd;
    int n = _values.length, len = n;
    _size = 1;
    while (_size < n)
      _size *= 2;
    if (_segments > 1)
    {
      // the longest power of two letting the blocks, so overlapped, fit in the series
      int fit = (int) (n / (1 + (_segments - 1) * (1 - _overlap)));
      len = 1;
      while (len * 2 <= fit)
        len *= 2;
      _size = len;
    }
    int step = Math.max(1, (int) (len * (1 - _overlap))), blocks = 0;
    double[] p = new double[_size / 2 + 1];
    for (int start = 0; start + len <= Math.max(len, n) && blocks < _segments; start += step, blocks++)
    {
      double[] x = new double[_size];
      System.arraycopy(_values, start, x, 0, Math.min(len, n - start));
      Complex[] f = new FastFourierTransformer(DftNormalization.STANDARD).transform(x, TransformType.FORWARD);
      for (int k = 0; k < p.length; k++)
      {
        double a = f[k].abs();
        p[k] += a * a / ((double) _sps * Math.max(1, Math.min(len, n))) * (k == 0 || k == _size / 2 ? 1 : 2);
      }
    }
    for (int k = 0; k < p.length; k++)
      p[k] /= Math.max(1, blocks);
    return _psd = p;
  }

  public int psdPoints()
  {
    return psd().length;
  }

  public double psdFreqAt(int i)
  {
    psd();
    return i * binWidth();
  }

  public double psdValueAt(int i)
  {
    return psd()[i];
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
