/*
 * Checks PSDDataSet's noise figures on a 5 Hz sine sampled at 100 sps: RMS after trend removal,
 * the dominant frequency, the PSD level at that frequency and away from it, and the spectrum size
 * after a change of segment parameters.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The noise test's figures: detrended RMS, dominant frequency and PSD level. */
class PSDDataSetTest
{
    @Test
    void trendIsRemovedAndTheDominantFrequencyFound()
    {
        int[] s = new int[1000];
        for (int i = 0; i < s.length; i++)
            s[i] = (int) Math.round(1000 * Math.sin(2 * Math.PI * 5 * i / 100.0) + 3 * i + 500);
        PSDDataSet pds = new PSDDataSet(new DataSet(s), 100);
        pds.meanType(2);
        pds.removeMean();
        // With ramp and offset gone, only the sine remains, whose RMS is 1000/√2 ≈ 707.1, within
        // 2.
        assertEquals(1000 / Math.sqrt(2), pds.rms(), 2);
        assertEquals(5.0, pds.dominantFreq(1, 20), 0.1);
        // The 5 Hz peak must stand more than a thousandfold above the level at 15 Hz.
        assertTrue(pds.psdValueAtFreq(5) > 1000 * pds.psdValueAtFreq(15));
    }

    @Test
    void fewerSegmentsAfterAnAveragedPsdUseTheWholeSeriesAgain()
    {
        double[] s = new double[1000];
        for (int i = 0; i < s.length; i++)
            s[i] = Math.sin(2 * Math.PI * 5 * i / 100.0);
        PSDDataSet pds = new PSDDataSet(s, 100);
        pds.psdParams(6, 100, 0.625);
        // Averaged segments give a coarser frequency step, hence the 0.5 Hz tolerance.
        assertEquals(5.0, pds.dominantFreq(1, 20), 0.5);
        pds.psdParams(1, 100, 0);
        assertEquals(5.0, pds.dominantFreq(1, 20), 0.1);
        // 513 is the size of a one-sided spectrum of 1024 points, the power of two above the 1000
        // samples.
        assertEquals(513, pds.psdPoints());
    }
}
