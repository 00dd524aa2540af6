/*
 * Shows amplitude spectra: setFFTDataSet copies each frequency and value pair out of the data set
 * and hands them to setSpectrum, which keeps the newest spectrum and a running mean of the
 * spectra. paintComponent picks the mean or the newest values, optionally smooths them, converts
 * counts to the chosen units, finds the peak and the range inside the frequency window, autoscales
 * if asked, and draws axes, labels and trace. The data setters, clear and painting synchronize on
 * the panel. The peak text and, under autoscale, the scale limits are set as a side effect of
 * painting.
 */
package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

import kmi.tools.FFTDataSet;
import kmi.tools.Misc;

/**
 * Draws the amplitude spectrum of a channel's newest samples (FFTScopeFrame): frequency across,
 * amplitude up in the chosen units (1 counts, 2 volts, 3 g, 4 cm/s^2, 5 gal, 6 custom), linear or
 * log on each axis, with the peak frequency written at the top. Averaging keeps the running mean
 * of the spectra; noise reduction smooths over three bins; enhanced peaks mark the peak.
 */
public class FFTPanel extends JPanel
{
  private double[] _freq = new double[0];
  private double[] _val = new double[0];
  /**
   * Running mean of the spectra while averaging; null makes the next spectrum start a new mean.
   */
  private double[] _avg = null;
  private int _avgCount = 0;
  private boolean _paused = false, _averaging = false, _logX = false, _logY = false, _grid = false;
  private boolean _enhancePeaks = false, _noiseReduction = false, _autoScale = true, _negative = false;
  private double _freqHi = -1, _freqLo = -1;
  private boolean _freqAuto = true;
  private int _upper = 100, _lower = 0;
  private int _units = 1;
  private double _cpv = 1.0, _sns = 1.25;
  private String _otherAbbreviation = "g";
  private double _otherScaleFactor = 1.0;
  private int _otherDecimalPlaces = 6;
  private String _peakText = "";

  public FFTPanel()
  {
    setBackground(Color.black);
  }

  /** A new spectrum (ignored while paused). */
  public synchronized void setFFTDataSet(FFTDataSet ds)
  {
    int n = ds.fftPoints();
    double[] f = new double[n], v = new double[n];
    for (int i = 0; i < n; i++)
    {
      f[i] = ds.fftFreqAt(i);
      v[i] = ds.fftValueAt(i);
    }
    setSpectrum(f, v);
  }

  protected synchronized void setSpectrum(double[] freq, double[] val)
  {
    if (_paused)
      return;
    // Incremental mean: with a mean of 2.0 after one spectrum and a new value of 5.0, the count
    // becomes 2 and the mean 2.0 + (5.0 − 2.0) / 2 = 3.5. A spectrum of a different length starts
    // the mean over.
    if (_averaging && _avg != null && _avg.length == val.length)
    {
      _avgCount++;
      for (int i = 0; i < val.length; i++)
        _avg[i] += (val[i] - _avg[i]) / _avgCount;
    }
    else
    {
      // Cloned because _avg is updated in place, while val is also kept as _val for the unaveraged
      // trace.
      _avg = val.clone();
      _avgCount = 1;
    }
    _freq = freq;
    _val = val;
  }

  public void pause()                  { _paused = true; }
  public void resume()                 { _paused = false; }
  public void quit()                   { _paused = true; }
  public synchronized void clear()     { _freq = new double[0]; _val = new double[0]; _avg = null; _avgCount = 0; repaint(); }
  public void refresh()                { repaint(); }
  public void render()                 { repaint(); }
  public synchronized void averaging(boolean b) { _averaging = b; _avg = null; _avgCount = 0; }
  public void logX(boolean b)          { _logX = b; }
  public void logY(boolean b)          { _logY = b; }
  public void grid(boolean b)          { _grid = b; }
  public void enhancePeaks(boolean b)  { _enhancePeaks = b; }
  public void noiseReduction(boolean b) { _noiseReduction = b; }
  public void setAutoScale(boolean b)  { _autoScale = b; repaint(); }
  public void setYDisplayUnits(int u)  { _units = u; repaint(); }
  public void setCPV(double cpv)       { _cpv = cpv; }
  public void setSNS(double sns)       { _sns = sns; }
  public void setOtherAbbreviation(String s) { _otherAbbreviation = s; }
  public void setOtherScaleFactor(double d)  { _otherScaleFactor = d; }
  public void setOtherDecimalPlaces(int n)   { _otherDecimalPlaces = n; }
  public int getScaleUpperLimit()      { return _upper; }
  public int getScaleLowerLimit()      { return _lower; }

  public void setNegative(boolean b)
  {
    _negative = b;
    setBackground(b ? Color.white : Color.black);
  }

  /** Frequencies shown (Hz); auto: from 0 to half the sample rate. */
  public void setFreqLimits(double hi, double lo, boolean auto)
  {
    _freqHi = hi;
    _freqLo = lo;
    // The window falls back to auto when hi is not above lo; the initial −1 and −1 give auto.
    _freqAuto = auto || hi <= lo;
  }

  /** The top of the amplitude axis (in the shown units, or powers of ten with log Y); kept above the bottom. */
  public void setScaleUpperLimit(int u)
  {
    // Keeping the top at least one above the bottom keeps the (_upper − _lower) divisor in
    // paintComponent nonzero; with the bottom at 0, asking for −5 gives 1.
    _upper = Math.max(u, _lower + 1);
  }

  public void setScaleLowerLimit(int l)
  {
    _lower = Math.min(l, _upper - 1);
  }

  /** The peak frequency line written on the plot, e.g. "Peak 5.00 Hz". */
  public String getPeakText()
  {
    return _peakText;
  }

  /** Counts to the shown units. */
  private double scale(double counts)
  {
    switch (_units)
    {
      case 2: return counts / _cpv;
      // Counts divided by counts per volt give volts, and divided again by the sensitivity give g;
      // g times 980.665 gives cm/s^2, and times 981 gives gal.
      case 3: return counts / (_cpv * _sns);
      case 4: return counts / (_cpv * _sns) * 980.665;
      case 5: return counts / (_cpv * _sns) * 981.0;
      case 6: return counts / _otherScaleFactor;
      default: return counts;
    }
  }

  private String unitName()
  {
    switch (_units)
    {
      case 2: return "V";
      case 3: return "g";
      case 4: return "cm/s^2";
      case 5: return "gal";
      case 6: return _otherAbbreviation;
      default: return "counts";
    }
  }

  protected synchronized void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    Color fg = _negative ? Color.black : Color.white;
    int w = getWidth(), h = getHeight(), x0 = 60, y0 = 20, pw = Math.max(1, w - x0 - 10), ph = Math.max(1, h - y0 - 30);
    g.setColor(fg);
    g.drawRect(x0, y0, pw, ph);
    double[] v = _averaging && _avg != null ? _avg : _val;
    if (v.length < 2)
      return;
    double[] y = new double[v.length];
    for (int i = 0; i < v.length; i++)
      y[i] = scale(_noiseReduction && i > 0 && i < v.length - 1 ? (v[i - 1] + v[i] + v[i + 1]) / 3 : v[i]);
    // In auto mode the window runs from 0 to the frequency of the last bin.
    double fLo = _freqAuto ? 0 : _freqLo, fHi = _freqAuto ? _freq[_freq.length - 1] : _freqHi;
    // Log X starts no lower than bin 1, because log10 of the zero-frequency bin is undefined; the
    // loops below also start at bin 1.
    if (_logX)
      fLo = Math.max(fLo, _freq[1]);
    int peak = -1;
    double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
    for (int i = 1; i < y.length; i++)
      if (_freq[i] >= fLo && _freq[i] <= fHi)
      {
        // The floor of 1e-12 keeps log10 finite for zero or negative amplitudes, which plot at
        // −12.
        double t = _logY ? Math.log10(Math.max(y[i], 1e-12)) : y[i];
        // The peak is chosen on linear amplitudes; the range uses log values when log Y is on.
        if (peak < 0 || y[i] > y[peak])
          peak = i;
        max = Math.max(max, t);
        min = Math.min(min, t);
      }
    // No bin inside the window: only the frame is drawn.
    if (peak < 0)
      return;
    if (_autoScale)
    {
      // Linear autoscale adds 5% headroom, so a maximum of 40 gives ceil(42) = 42; log autoscale
      // rounds out to whole decades, so −2.3 to −5.6 gives −2 and −6.
      _upper = (int) Math.ceil(max + (_logY ? 0 : 0.05 * Math.abs(max)));
      _lower = _logY ? (int) Math.floor(min) : 0;
      if (_upper <= _lower)
        _upper = _lower + 1;
    }
    double xl = _logX ? Math.log10(fLo) : fLo, xh = _logX ? Math.log10(fHi) : fHi;
    // A window with equal ends would divide by zero when bins are placed across.
    if (xh <= xl)
      xh = xl + 1;
    FontMetrics fm = g.getFontMetrics();
    if (_grid)
    {
      g.setColor(Color.gray);
      for (int i = 1; i < 10; i++)
      {
        g.drawLine(x0 + pw * i / 10, y0, x0 + pw * i / 10, y0 + ph);
        g.drawLine(x0, y0 + ph * i / 10, x0 + pw, y0 + ph * i / 10);
      }
    }
    g.setColor(fg);
    g.drawString(String.valueOf(_upper) + (_logY ? " (log)" : ""), 2, y0 + fm.getAscent());
    g.drawString(String.valueOf(_lower), 2, y0 + ph);
    g.drawString(unitName(), 2, y0 + ph / 2);
    g.drawString(Misc.places(fLo, 2) + " Hz", x0, y0 + ph + fm.getHeight());
    String hiText = Misc.places(fHi, 2) + " Hz";
    g.drawString(hiText, x0 + pw - fm.stringWidth(hiText), y0 + ph + fm.getHeight());
    // Kept in a field so getPeakText returns the peak of the most recent paint.
    _peakText = "Peak " + Misc.places(_freq[peak], 2) + " Hz";
    g.drawString(_peakText + "  " + Misc.places(y[peak], _units == 6 ? _otherDecimalPlaces : 3) + " " + unitName(), x0, y0 - 5);
    g.setColor(_negative ? Color.blue : Color.green);
    g.setClip(x0, y0, pw + 1, ph + 1);
    int px = -1, py = 0;
    for (int i = 1; i < y.length; i++)
    {
      if (_freq[i] < fLo || _freq[i] > fHi)
        continue;
      double xv = _logX ? Math.log10(_freq[i]) : _freq[i];
      double yv = _logY ? Math.log10(Math.max(y[i], 1e-12)) : y[i];
      int sx = x0 + (int) ((xv - xl) * pw / (xh - xl));
      // Screen y grows downward, so values are measured up from the bottom of the plot.
      int sy = y0 + ph - (int) ((yv - _lower) * ph / (_upper - _lower));
      if (px >= 0)
        g.drawLine(px, py, sx, sy);
      px = sx;
      py = sy;
    }
    if (_enhancePeaks)
    {
      g.setColor(Color.red);
      // The peak marker uses the same x mapping as the trace, so it lines up with the drawn peak.
      int sx = x0 + (int) (((_logX ? Math.log10(_freq[peak]) : _freq[peak]) - xl) * pw / (xh - xl));
      g.drawLine(sx, y0, sx, y0 + ph);
    }
  }
}
