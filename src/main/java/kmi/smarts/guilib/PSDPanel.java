package kmi.smarts.guilib;

import kmi.tools.PSDDataSet;

/**
 * Draws the power spectral density of a channel's newest samples (PSDScopeFrame), as FFTPanel
 * draws its spectrum; the block size sets the length of the averaged blocks (auto: the data set's
 * own).
 */
public class PSDPanel extends FFTPanel
{
  private int _blockSize = -1;
  private boolean _blockSizeAuto = true;

  public void setBlockSize(int n, boolean auto)
  {
    _blockSize = n;
    _blockSizeAuto = auto || n <= 0;
  }

  public void setPSDDataSet(PSDDataSet ds)
  {
    if (!_blockSizeAuto)
      ds.psdParams(Math.max(1, ds.points() / _blockSize), (int) Math.round(ds.psdFreqAt(1) * 2 * (ds.psdPoints() - 1)), 0);
    int n = ds.psdPoints();
    double[] f = new double[n], v = new double[n];
    for (int i = 0; i < n; i++)
    {
      f[i] = ds.psdFreqAt(i);
      v[i] = ds.psdValueAt(i);
    }
    setSpectrum(f, v);
  }
}
