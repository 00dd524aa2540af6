package kmi.smarts.guilib;

import kmi.seismic.PJennSpec;

/**
 * The response spectra window of the OASIS waveform display: the spectral acceleration (g, 5 %
 * damping) of the latest window of the first selected channel, for periods of 0.05 to 5 s.
 */
public class OASISSpectraDlg extends OASISFFTDlg
{
  static final int PERIODS = 60;

  public OASISSpectraDlg(OASISGUI parent, OASISWaveformDlg owner)
  {
    super(parent, owner, "Response Spectra");
    _xTitle = "Period (s)";
  }

  void compute(double[] samples, int sps)
  {
    double[] freq = new double[PERIODS], damping = { 0.05 };
    for (int i = 0; i < PERIODS; i++)
      freq[i] = 1 / (0.05 * Math.pow(100, i / (PERIODS - 1.0)));
    double[] peak = new double[1], sd = new double[PERIODS], sa = new double[PERIODS],
        sv = new double[PERIODS], period = new double[PERIODS], tSa = new double[PERIODS],
        sdPeak = new double[PERIODS], tSd = new double[PERIODS];
    PJennSpec.process(samples, samples.length, 1.0 / sps, 20.0, damping, 1, freq, PERIODS, peak, sd,
                      sa, sv, period, tSa, sdPeak, tSd);
    _x = period;
    _y = sa;
  }

  void detach()
  {
    _owner._spectra = null;
  }
}
