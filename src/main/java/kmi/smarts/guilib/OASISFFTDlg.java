package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.SMARTSData;

/**
 * The FFT window of the OASIS waveform display: the amplitude spectrum (g) of the latest window
 * of the first selected channel, redrawn as its data arrives. The response spectra and particle
 * motion windows are drawn the same way from other results of the same data.
 */
public class OASISFFTDlg extends JFrame
{
  OASISGUI _parent;
  OASISWaveformDlg _owner;
  /** The latest blocks of the first two selected channels. */
  Vector[] _blocks = { new Vector(), new Vector() };
  /** The curve drawn: x values and y values. */
  double[] _x = new double[0], _y = new double[0];
  String _xTitle = "Hz", _yTitle = "g";
  JLabel _status = new JLabel(" ");
  JPanel _plot = new JPanel()
  {
    public void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      paintPlot(g, getWidth(), getHeight());
    }
  };

  public OASISFFTDlg(OASISGUI parent, OASISWaveformDlg owner)
  {
    this(parent, owner, "FFT");
  }

  OASISFFTDlg(OASISGUI parent, OASISWaveformDlg owner, String title)
  {
    super(title);
    _parent = parent;
    _owner = owner;
    _plot.setBackground(Color.white);
    _plot.setPreferredSize(new Dimension(500, 300));
    getContentPane().add(_plot, BorderLayout.CENTER);
    getContentPane().add(_status, BorderLayout.SOUTH);
    pack();
  }

  /** Keeps the data of the selected channels and redraws when the first one's block arrives. */
  void arrivals(SMARTSData d)
  {
    OASISChannelInfo[] selected = _owner._selectedChannels;
    if (selected == null || selected.length == 0)
      return;
    for (int c = 0; c < Math.min(2, selected.length); c++)
      if (d.getUniqId().equals(selected[c]._channelUniqID))
      {
        _blocks[c].add(d);
        while (_blocks[c].size() > Math.max(1, _owner._windowWidth))
          _blocks[c].remove(0);
        if (c == 0)
        {
          compute(samples(0, selected[0]), d.getSPS());
          _status.setText(selected[0]._channelName);
          _plot.repaint();
        }
      }
  }

  /** The samples of channel c in g (counts where the channel's scaling is unknown). */
  double[] samples(int c, OASISChannelInfo info)
  {
    int n = 0;
    for (int i = 0; i < _blocks[c].size(); i++)
      n += ((SMARTSData) _blocks[c].get(i)).getNSamples();
    double scale = 1;
    if (info._channelFullScaleADC > 0 && info._channelSensitivity > 0)
      scale = info._channelFullScale / info._channelFullScaleADC / info._channelSensitivity;
    double[] x = new double[n];
    int k = 0;
    for (int i = 0; i < _blocks[c].size(); i++)
    {
      SMARTSData d = (SMARTSData) _blocks[c].get(i);
      for (int j = 0; j < d.getNSamples(); j++)
        x[k++] = d.getSamples()[j] * scale;
    }
    double mean = 0;
    for (int i = 0; i < n; i++)
      mean += x[i] / n;
    for (int i = 0; i < n; i++)
      x[i] -= mean;
    return x;
  }

  /** The amplitude spectrum of the samples, from 0 Hz to half the rate. */
  void compute(double[] samples, int sps)
  {
    int size = Integer.highestOneBit(Math.max(samples.length, 2));
    if (size < samples.length)
      size *= 2;
    double[] padded = new double[size];
    System.arraycopy(samples, 0, padded, 0, samples.length);
    Complex[] f = new FastFourierTransformer(DftNormalization.STANDARD).transform(padded, TransformType.FORWARD);
    double[] x = new double[size / 2], y = new double[size / 2];
    for (int i = 0; i < size / 2; i++)
    {
      x[i] = i * (double) sps / size;
      y[i] = 2 * f[i].abs() / Math.max(samples.length, 1);
    }
    _x = x;
    _y = y;
  }

  /** The curve in the panel, scaled to its largest values, with the axis titles. */
  void paintPlot(Graphics g, int w, int h)
  {
    double[] x = _x, y = _y;
    g.setColor(Color.black);
    g.drawString(_yTitle, 4, 12);
    g.drawString(_xTitle, w - 40, h - 4);
    double maxX = 0, maxY = 0, minX = 0, minY = 0;
    for (int i = 0; i < x.length; i++)
    {
      maxX = Math.max(maxX, x[i]);
      minX = Math.min(minX, x[i]);
      maxY = Math.max(maxY, y[i]);
      minY = Math.min(minY, y[i]);
    }
    if (maxX == minX || maxY == minY)
      return;
    g.drawString(String.format("%.3g", maxY), 4, 26);
    g.drawString(String.format("%.3g", maxX), w - 60, h - 18);
    g.setColor(Color.blue);
    for (int i = 1; i < x.length; i++)
      g.drawLine(px(x[i - 1], minX, maxX, w), py(y[i - 1], minY, maxY, h),
                 px(x[i], minX, maxX, w), py(y[i], minY, maxY, h));
  }

  static int px(double v, double min, double max, int w)
  {
    return 10 + (int) ((v - min) / (max - min) * (w - 20));
  }

  static int py(double v, double min, double max, int h)
  {
    return h - 20 - (int) ((v - min) / (max - min) * (h - 40));
  }

  /** Closing lets the waveform display open a new one. */
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      detach();
      dispose();
    }
  }

  void detach()
  {
    _owner._fft = null;
  }
}
