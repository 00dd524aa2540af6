package kmi.seismic;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import kmi.tools.DataSet;

/**
 * The JMA instrumental seismic intensity of three acceleration components in gal. Each component,
 * less the mean of its pre-event part (of the whole record when there is none), is filtered in the
 * frequency domain by the period, high-cut and low-cut filters of the JMA method; a is the level
 * that the vector sum of the filtered components reaches or exceeds for 0.3 s in all, and the
 * intensity is 2 log10(a) + constant. The dominant frequency is where the sum of the three
 * filtered amplitude spectra peaks.
 */
public class JMACalcs
{
  private double _intensity;
  private double _dominantFrequency;

  public JMACalcs(DataSet x, DataSet y, DataSet z, int sps, int preEventSec, double constant)
  {
    int n = Math.min(x.points(), Math.min(y.points(), z.points()));
    int size = Integer.highestOneBit(Math.max(n, 1));
    if (size < n)
      size *= 2;
    DataSet[] components = { x, y, z };
    double[] vector = new double[n];
    double[] spectrum = new double[size / 2 + 1];
    FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
    for (DataSet c : components)
    {
      int nPre = Math.min(preEventSec * sps, n);
      if (nPre <= 0)
        nPre = n;
      double mean = 0;
      for (int i = 0; i < nPre; i++)
        mean += c.valueAt(i) / nPre;
      double[] series = new double[size];
      for (int i = 0; i < n; i++)
        series[i] = c.valueAt(i) - mean;
      Complex[] f = fft.transform(series, TransformType.FORWARD);
      for (int k = 0; k < size; k++)
      {
        int kk = (k <= size / 2) ? k : size - k;
        f[k] = f[k].multiply(filter((double) kk * sps / size));
        if (k <= size / 2)
          spectrum[k] += f[k].abs();
      }
      Complex[] filtered = fft.transform(f, TransformType.INVERSE);
      for (int i = 0; i < n; i++)
        vector[i] += filtered[i].getReal() * filtered[i].getReal();
    }
    for (int i = 0; i < n; i++)
      vector[i] = Math.sqrt(vector[i]);
    java.util.Arrays.sort(vector);
    int count = Math.max((int) Math.round(0.3 * sps), 1);
    double a = (n >= count) ? vector[n - count] : (n > 0 ? vector[0] : 0);
    _intensity = 2 * Math.log10(a) + constant;
    int peak = 1;
    for (int k = 1; k < spectrum.length; k++)
      if (spectrum[k] > spectrum[peak])
        peak = k;
    _dominantFrequency = (double) peak * sps / size;
  }

  /** The product of the period, high-cut and low-cut filters at frequency f in Hz. */
  private static double filter(double f)
  {
    if (f <= 0)
      return 0;
    double y = f / 10;
    double y2 = y * y;
    double highCut = 1 / Math.sqrt(1 + y2 * (0.694 + y2 * (0.241 + y2 * (0.0557
        + y2 * (0.009664 + y2 * (0.00134 + y2 * 0.000155))))));
    double lowCut = Math.sqrt(1 - Math.exp(-Math.pow(f / 0.5, 3)));
    return Math.sqrt(1 / f) * highCut * lowCut;
  }

  public double intensity()
  {
    return _intensity;
  }

  public double dominantFrequency()
  {
    return _dominantFrequency;
  }
}
