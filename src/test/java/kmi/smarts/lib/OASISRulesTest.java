package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kmi.seismic.PJennSpec;

/** The response spectrum of OASISStatistics and the combining rules of OASIS virtual channels. */
class OASISRulesTest
{
  /**
   * A sine that fades in slowly drives the oscillator at its steady state: below and above
   * resonance the peaks are the input amplitude times the harmonic transmissibility.
   */
  @Test
  void responseSpectrumOfASineIsTheSteadyStateOfTheOscillator()
  {
    double dt = 0.01, fIn = 2.0, z = 0.2;
    double[] acc = new double[6000];
    for (int i = 0; i < acc.length; i++)
      acc[i] = Math.sin(2 * Math.PI * fIn * i * dt) * Math.min(1, i * dt / 20);
    double[] freq = { 4.0, 1.0 }, damping = { z };
    double[] peak = new double[1], sd = new double[2], sa = new double[2], sv = new double[2],
        period = new double[2], tSa = new double[2], sdPeak = new double[2], tSd = new double[2];
    PJennSpec.process(acc, acc.length, dt, 20.0, damping, 1, freq, 2, peak, sd, sa, sv, period, tSa, sdPeak, tSd);
    assertEquals(1.0, peak[0], 3e-3);
    for (int f = 0; f < 2; f++)
    {
      double r = fIn / freq[f], w = 2 * Math.PI * freq[f];
      double denominator = Math.sqrt(Math.pow(1 - r * r, 2) + Math.pow(2 * z * r, 2));
      assertEquals(1 / freq[f], period[f], 1e-12);
      assertEquals(1 / (w * w) / denominator, sd[f], 0.01 / (w * w) / denominator, "frequency " + freq[f]);
      assertEquals(Math.sqrt(1 + Math.pow(2 * z * r, 2)) / denominator, sa[f], 0.01, "frequency " + freq[f]);
      assertEquals(Math.abs(sdPeak[f]), sd[f], 1e-12);
    }
  }

  @Test
  void virtualChannelsTakeTheLargestTheSumOrTheResultant()
  {
    VirtualChannel channel = new VirtualChannel(1, true);
    channel.setTestDataArray(new int[][] { { 3, -4, 0 }, { -5, 2, 1 } });
    assertArrayEquals(new int[] { 3, 2, 1 }, channel.getMaxAccelResult(3));
    // with no settings file every channel weighs 1
    assertArrayEquals(new int[] { -2, -2, 1 }, channel.getAlgebraicSum(3));
    assertArrayEquals(new int[] { 6, 4, 1 }, channel.getGeoResultant(3));
  }
}
