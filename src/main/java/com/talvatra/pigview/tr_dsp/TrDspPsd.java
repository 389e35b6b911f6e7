/*
 * Buffers streamed samples into fftn-long frames that advance by fft_chop samples. Each frame is
 * windowed and transformed, and the power of bins fbin_min to fbin_max is kept. Each time
 * periodo_n spectra are queued, they are averaged into a periodogram that is appended to the
 * output queue, and then periodo_chop spectra are dropped. SetParameters, which the constructor
 * calls, sizes the buffers and builds the window before any Input; callers drain OutputQueue.
 */
package com.talvatra.pigview.tr_dsp;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class TrDspPsd {

    // DSP public enums
    public enum FftWindowing {
        FFTWIN_RECTANGULAR,
        FFTWIN_TRIANGLE,
        FFTWIN_PARZEN,
        FFTWIN_WELCH,
        FFTWIN_HAMMING,
        FFTWIN_BLACKMAN,
        FFTWIN_BLACKMAN_NUTTAL,
        FFTWIN_BLACKMAN_HARRIS,
        FFTWIN_HANN,
    }

    // Parameters for Power Spectral Density (PSD) diagram
    public static class Parameters {
        public FftWindowing window = FftWindowing.FFTWIN_HAMMING;
        /**
         * The commons-math transformer requires a power-of-two length.
         */
        public int fftn = 1024;  // # samples to one PSD spectrum
        /**
         * Samples the frame advances between FFTs; fftn 1024 with chop 256 gives an overlap of
         * 0.75.
         */
        public int fft_chop = 1;  // step size FFT
        /**
         * Bins are inclusive and fbin_max must be below fftn; the defaults give 513 bins, from 0
         * to 512.
         */
        public int fbin_max = 512;  // min & max freq to crop
        public int fbin_min = 0;
        /**
         * Spectra averaged per periodogram; periodo_chop is how many are dropped after each
         * average.
         */
        public int periodo_n = 1;  // # of averaged PSD spectra to one periodogram
        public int periodo_chop = 1;  // step size periodogram

        public double FftOverlap() {
            return 1.0 - (double) fft_chop / fftn;
        }

        public double PeriodogramOverlap() {
            return 1.0 - (double) periodo_chop / periodo_n;
        }

        /**
         * For example, 48000 / 1024 gives 46.875 Hz per bin.
         */
        public double FrequencyBinWidth(double sample_rate) {
            return sample_rate / fftn;
        }

        public double FrequencyMax(double sample_rate) {
            return fbin_max * sample_rate / fftn;
        }

        public double FrequencyMin(double sample_rate) {
            return fbin_min * sample_rate / fftn;
        }

        /**
         * Input samples per output periodogram in steady state; for example, a chop of 256 times a
         * periodo_chop of 2 gives 512.
         */
        public int IoRatio() {
            return fft_chop * periodo_chop;
        }

        public double TimeBinWidth(double sample_rate) {
            return IoRatio() / sample_rate;
        }
    }

    /**
     * Reallocates the buffers for the new fftn, rebuilds the window, and discards any buffered
     * samples and queued results.
     */
    public void SetParameters(Parameters params) {
        m_params = params;
        m_window = new double[m_params.fftn];
        m_input_buff = new double[m_params.fftn];
        m_work_buff = new double[m_params.fftn];
        PreComputeWindow();
        Reset();
    }

    public Parameters Parameters() {
        return m_params;
    }

    public TrDspPsd(Parameters params) {
        SetParameters(params);
    }

    public void Reset() {
        m_input_buff_i = 0;
        m_psd_q.clear();
        m_out_q.clear();
    }

    /**
     * Sum of the window coefficients; a rectangular window with fftn 1024 gives 1024.
     */
    public double WindowSum() {
        double sum = 0.0;
        for (int n = 0; n < m_window.length; n++)
            sum += m_window[n];
        return sum;
    }

    public void Input(float[] in) {
        debug_input_cnt += in.length;
        // p counts how many samples of the input have been consumed.
        for (int p = 0; true; ) {
            // Block #1: fill input buffer
            int n = m_params.fftn - m_input_buff_i;
            if (n > in.length - p) n = in.length - p;
            // After a frame is processed, the buffer keeps fftn - fft_chop samples, so n reaches
            // zero only when the input is used up.
            if (n == 0) break;
            for (int i = 0; i < n; i++)
                m_input_buff[m_input_buff_i + i] = in[i + p];
            p += n;
            m_input_buff_i += n;

            // Block #2: apply FFT
            if (m_input_buff_i == m_params.fftn) {
                ApplyWindow();
                ComputePsd();
                // Averages the oldest periodo_n spectra and then drops periodo_chop of them. With
                // periodo_n 4 and chop 2, spectra 0 to 3 are averaged, then 2 to 5.
                while (m_psd_q.size() >= m_params.periodo_n) {
                    ComputePeriodogram();
                    debug_output_cnt++;
                    for (int i = 0; i < m_params.periodo_chop; i++)
                        m_psd_q.removeFirst();
                }
                // Slides the newest fftn - fft_chop samples to the front so that the next frame
                // overlaps this one; a chop equal to fftn keeps nothing.
                m_input_buff_i -= m_params.fft_chop;
                System.arraycopy(m_input_buff, m_params.fft_chop,
                        m_input_buff, 0, m_input_buff_i);
            }
        }
    }

    public Queue<double[]> OutputQueue() {
        return m_out_q;
    }

    // Private
    private Parameters m_params;
    private double[] m_window = null;
    private double[] m_input_buff = null;
    /**
     * Count of valid samples at the front of m_input_buff.
     */
    private int m_input_buff_i = 0;
    private double[] m_work_buff = null;
    /**
     * Spectra waiting to be averaged.
     */
    private LinkedList<double[]> m_psd_q = new LinkedList<>();
    /**
     * Averaged periodograms; this queue grows until the caller removes them.
     */
    private LinkedList<double[]> m_out_q = new LinkedList<>();
    /**
     * STANDARD normalization applies no scaling to the forward transform.
     */
    private FastFourierTransformer m_fft = new FastFourierTransformer(
            DftNormalization.STANDARD);

    private int debug_input_cnt = 0;
    private int debug_output_cnt = 0;

    /**
     * The cast rounds each coefficient to float precision before it is stored.
     */
    private void PreComputeWindow() {
        m_window = new double[m_params.fftn];
        for (int n = 0; n < m_params.fftn; n++)
            m_window[n] = (float) WindowFactor(n);
    }

    /**
     * Returns the coefficient for one index of an N-sample window; the rectangular window gives 1.
     */
    private double WindowFactor(int index) {
        final double a1 = 6.283185307179586;  // 2 * pi
        final double N = m_params.fftn;
        final double n = index;
        switch (m_params.window) {
            case FFTWIN_TRIANGLE:
                // For example, N=4 and n=0 give 1 - |(0 - 1.5) / 2| = 0.25.
                return 1.0 - Math.abs((n - (N - 1) / 2) / (N / 2));
            case FFTWIN_PARZEN:
                if (Math.abs(n - (N - 1) / 2) <= N / 4)
                    return 1 - 6 * Math.pow((n - (N - 1) / 2) / (N / 2), 2) * (1 - Math.abs((n - (N - 1) / 2) / (N / 2)));
                else
                    return (1 - Math.abs((n - (N - 1) / 2) / (N / 2))) * (2 * Math.pow(1 - Math.abs((n - (N - 1) / 2) / (N / 2)), 2));
            case FFTWIN_WELCH:
                return 1.0 - (n - (N - 1.0) / 2.0) / ((N - 1.0) / 2.0) * ((n - (N - 1.0) / 2.0) / ((N - 1.0) / 2.0));
            case FFTWIN_HAMMING:
                // At n=0 this gives 0.53836 - 0.46164 = 0.07672.
                return 0.53836 - 0.46164 * Math.cos(a1 * n / (N - 1));
            case FFTWIN_BLACKMAN:
                return 0.42659 - 0.49656 * Math.cos(a1 * n / (N - 1)) + 0.076849 * Math.cos(2.0 * a1 * n / (N - 1));
            case FFTWIN_BLACKMAN_NUTTAL:
                return 0.3635819 - 0.4891775 * Math.cos(a1 * n / (N - 1)) + 0.1365995 * Math.cos(2.0 * a1 * n / (N - 1)) - 0.0106411 * Math.cos(3.0 * a1 * n / (N - 1));
            case FFTWIN_BLACKMAN_HARRIS:
                return 0.35875 - 0.48829 * Math.cos(a1 * n / (N - 1)) + 0.14128 * Math.cos(2.0 * a1 * n / (N - 1)) - 0.01168 * Math.cos(3.0 * a1 * n / (N - 1));
            case FFTWIN_HANN:
                return 0.5 * (1 - Math.cos(a1 * n / (N - 1)));
            case FFTWIN_RECTANGULAR:
            default:
                break;
        }
        return 1.0;
    }

    /**
     * Writes to a separate buffer so that the raw samples stay unwindowed for the overlapping next
     * frame.
     */
    private void ApplyWindow() {
        for (int n = 0; n < m_params.fftn; n++)
            m_work_buff[n] = m_input_buff[n] * m_window[n];
    }

    private void ComputePsd() {
        // Real input of fftn samples yields fftn complex bins.
        Complex[] fft_out =
                m_fft.transform(m_work_buff, TransformType.FORWARD);
        double[] psd = ComplexFftToPsd(fft_out, m_params.fbin_min, m_params.fbin_max);
        m_psd_q.add(psd);
    }

    /**
     * Each bin is the arithmetic mean over the first periodo_n queued spectra.
     */
    private void ComputePeriodogram() {
        int n = m_params.fbin_max - m_params.fbin_min + 1;
        double[] out = new double[n];
        for (int f = 0; f < n; f++) {  // frequency bins
            out[f] = m_psd_q.get(0)[f];
            for (int j = 1; j < m_params.periodo_n; j++) {  // PSD spectra
                out[f] += m_psd_q.get(j)[f];
            }
            out[f] /= (double) m_params.periodo_n;
        }
        m_out_q.add(out);
    }

    /**
     * Power is re² + im² for each bin from bin_min to bin_max, stored from index 0.
     */
    private static double[] ComplexFftToPsd(Complex[] in, int bin_min, int bin_max) {
        int n = bin_max - bin_min + 1;
        double[] out = new double[n];
        for (int f = 0, i = bin_min; i <= bin_max; i++, f++) {
            out[f] = in[i].getReal() * in[i].getReal() + in[i].getImaginary() * in[i].getImaginary();
        }
        return out;
    }

}
