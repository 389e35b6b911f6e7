/*
 * Checks EmrxDecimator and TrDspPsd against synthetic sines: the decimator's block count, its
 * passing of a low tone and stopping of a high one, and the PSD's peak bin.
 */
package com.talvatra.pigview.tr_dsp;

import static org.junit.Assert.*;

import com.talvatra.pigview.device_state.EmrxDecimator;
import org.junit.Test;

public class DspTest {

    private static float[] sine(double f, double rate, int n, double amp) {
        float[] s = new float[n];
        for (int i = 0; i < n; i++) s[i] = (float) (amp * Math.sin(2 * Math.PI * f * i / rate));
        return s;
    }

    /**
     * Drains every block from the decimator and returns the largest absolute sample, ignoring the
     * first skipBlocks blocks.
     */
    private static float peak(EmrxDecimator d, int skipBlocks) {
        float m = 0;
        for (int b = 0; d.IsRawDataAvailable(); b++) {
            float[] o = d.Output100HzBlock();
            if (b < skipBlocks) continue;
            for (float v : o) m = Math.max(m, Math.abs(v));
        }
        return m;
    }

    @Test public void decimatorTurns1kHzInto100HzBlocksAndStopsAliases() {
        EmrxDecimator pass = new EmrxDecimator();
        pass.Input1KhzData(sine(2, 1000, 2000, 0.04));
        assertEquals(20, EmrxDecimator.OUTPUT_BLOCK_SIZE);
        // 2000 samples at 1 kHz are 200 at 100 Hz: 10 blocks of 20
        int blocks = 0;
        EmrxDecimator count = new EmrxDecimator();
        // 1990 input samples give 199 at 100 Hz: 9 full blocks of 20, with the 19 left over not
        // output.
        count.Input1KhzData(new float[1990]);
        while (count.IsRawDataAvailable()) { count.Output100HzBlock(); blocks++; }
        assertEquals(9, blocks);
        assertEquals(0.04, peak(pass, 2), 0.004);

        EmrxDecimator stop = new EmrxDecimator();
        stop.Input1KhzData(sine(300, 1000, 2000, 0.04));
        // 300 Hz lies above the 50 Hz limit of a 100 Hz output, so it must fall under a tenth of
        // its input amplitude.
        assertTrue(peak(stop, 2) < 0.004);
    }

    @Test public void psdOfASinePeaksAtItsBin() {
        TrDspPsd.Parameters p = new TrDspPsd.Parameters();
        p.fftn = 256;
        p.fft_chop = 256;
        p.fbin_max = 128;
        TrDspPsd psd = new TrDspPsd(p);
        // bin 32 of 256 at 1 kHz is 125 Hz
        psd.Input(sine(125, 1000, 256, 1.0));
        assertEquals(1, psd.OutputQueue().size());
        double[] spec = psd.OutputQueue().poll();
        // With fbin_max 128 the spectrum holds bins 0 through 128, 129 values.
        assertEquals(129, spec.length);
        int best = 0;
        for (int i = 1; i < spec.length; i++) if (spec[i] > spec[best]) best = i;
        assertEquals(32, best);
    }
}
