package kmi.tools;

/** A series of sample values with its peaks, mean and RMS. */
public class DataSet
{
  protected double[] _values;
  private int _meanType = 1;

  public DataSet(double[] values)
  {
    _values = values.clone();
  }

  public DataSet(int[] values)
  {
    this(values, values.length);
  }

  /** The first n values. */
  public DataSet(int[] values, int n)
  {
    _values = new double[n];
    for (int i = 0; i < n; i++)
      _values[i] = values[i];
  }

  /** Values first to last (inclusive) of values. */
  public DataSet(double[] values, int first, int last)
  {
    first = Math.max(0, Math.min(first, values.length));
    last = Math.min(values.length - 1, last);
    _values = java.util.Arrays.copyOfRange(values, first, Math.max(first, last + 1));
  }

  public double[] values()
  {
    return _values;
  }

  /** What removeMean takes away: 1 the mean, 2 the straight line fitting the values best. */
  public void meanType(int type)
  {
    _meanType = type;
  }

  public int points()
  {
    return _values.length;
  }

  public double valueAt(int i)
  {
    return _values[i];
  }

  public double minPeak()
  {
    double min = _values.length > 0 ? _values[0] : 0;
    for (double v : _values)
      min = Math.min(min, v);
    return min;
  }

  public double maxPeak()
  {
    double max = _values.length > 0 ? _values[0] : 0;
    for (double v : _values)
      max = Math.max(max, v);
    return max;
  }

  public double absPeak()
  {
    return Math.max(Math.abs(minPeak()), Math.abs(maxPeak()));
  }

  public double mean()
  {
    double sum = 0;
    for (double v : _values)
      sum += v;
    return _values.length > 0 ? sum / _values.length : 0;
  }

  public void removeMean()
  {
    double mean = mean(), slope = 0, mid = (_values.length - 1) / 2.0, sxx = 0;
    if (_meanType == 2)
    {
      for (int i = 0; i < _values.length; i++)
      {
        slope += (i - mid) * (_values[i] - mean);
        sxx += (i - mid) * (i - mid);
      }
      slope = sxx > 0 ? slope / sxx : 0;
    }
    for (int i = 0; i < _values.length; i++)
      _values[i] -= mean + slope * (i - mid);
  }

  public double rms()
  {
    double sum = 0;
    for (double v : _values)
      sum += v * v;
    return _values.length > 0 ? Math.sqrt(sum / _values.length) : 0;
  }

  /** RMS of values in volts, in g for a sensor of the given sensitivity (volts per g). */
  public double rmsInG(double sensitivity)
  {
    return rms() / sensitivity;
  }

  /** RMS in dB relative to the full scale. */
  public double rmsIndB(double fullScale)
  {
    return 20 * Math.log10(rms() / fullScale);
  }

  /** RMS in dB relative to a reference level, such as 1E-6 for VdB of a velocity. */
  public double rmsIndBVIM(double reference)
  {
    return 20 * Math.log10(rms() / reference);
  }
}
