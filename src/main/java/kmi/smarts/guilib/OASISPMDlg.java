package kmi.smarts.guilib;

import kmi.smarts.lib.OASISChannelInfo;

/**
 * The particle motion window of the OASIS waveform display: the latest window of the second
 * selected channel (up) against the first (across), in g.
 */
public class OASISPMDlg extends OASISFFTDlg
{
  public OASISPMDlg(OASISGUI parent, OASISWaveformDlg owner)
  {
    super(parent, owner, "Particle Motion");
  }

  void compute(double[] samples, int sps)
  {
    OASISChannelInfo[] selected = _owner._selectedChannels;
    if (selected.length < 2)
    {
      _status.setText("Select two channels");
      return;
    }
    double[] y = samples(1, selected[1]);
    int n = Math.min(samples.length, y.length);
    _x = java.util.Arrays.copyOf(samples, n);
    _y = java.util.Arrays.copyOf(y, n);
    _xTitle = selected[0]._channelName;
    _yTitle = selected[1]._channelName;
  }

  void detach()
  {
    _owner._pm = null;
  }
}
