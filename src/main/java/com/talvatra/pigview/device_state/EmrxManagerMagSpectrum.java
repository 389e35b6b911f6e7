package com.talvatra.pigview.device_state;

import android.util.Log;

import com.talvatra.pigview.tr_dsp.TrDspPsd;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Turns 100 Hz input into a scaled dB spectrogram of YRES frequency bins by XRES time columns.
 */
public class EmrxManagerMagSpectrum {
    private static final String TAG = "APPLOG: " + EmrxManagerMagSpectrum.class.getSimpleName();

    private static final double SCALE_DB = 165.0;

    private static final int INPUT_SAMPLE_RATE = 100;

    private static final double ADCVAL_TO_VOLTS = 1.99812;

    // Number of frequency bins
    private static final int YRES = 53;
    // Number of time bins
    private static final int XRES = 200;
    // Number of FFT points
    private static final int FFTN = 256;
    // Number of window chops
    private static final int FFT_CHOP = 40;

    TrDspPsd m_psd;
    private double m_psd_scale_db;
    private static final TrDspPsd.FftWindowing WIN = TrDspPsd.FftWindowing.FFTWIN_HAMMING;
    private static final int PERIODO_N = 1;
    private static final int PERIODO_CHOP = 1;
    private static final int FBIN_MAX = 77;
    private static final int FBIN_MIN = 25;

    private RealtimeData m_data = new RealtimeData();

    private Outputs m_out;

    public interface Outputs {
        // Settings update
        void SettingUpdate();
        // Data update
        void DataUpdate();
    }

    static class RealtimeData extends RealtimeDataBase<Spectrum> {
        RealtimeData() {
            // 1.28 s equals half of the 256-point FFT at 100 Hz (128 / 100).
            super(0.4,  // Min timespan sample interval is 0.4 s
                    XRES,   // Horizontal resolution
                    43200.0,    // Max span 12 hr
                    4,          // Min span is 4 points
                    1.28        // Latency is 1.28 s
            );
        }

        @Override
        protected Spectrum Merge(ArrayList<Spectrum> data) {
            // Find the spectrum with the highest peak and use it for the merged interval

            // Find maximum value
            double psd_max = data.get(0).MaxPsd();
            int max_idx = 0;
            for (int i = 1; i < data.size(); ++i) {
                if (data.get(i).MaxPsd() > psd_max) {
                    psd_max = data.get(i).MaxPsd();
                    max_idx = i;
                }
            }

            // Select that spectrogram
            Spectrum max_spect = data.get(max_idx);

            // Make a copy of the spectrogram
            Spectrum db = new Spectrum();
            // Sized from the first spectrum, so all merged spectra must have equal length.
            db.psd = new double[data.get(0).psd.length];
            System.arraycopy(max_spect.psd, 0, db.psd, 0, max_spect.psd.length);
            db.max_bin = max_spect.max_bin;
            db.min_bin = max_spect.min_bin;

            // Return new spectrogram
            return db;
        }
    }

    public EmrxManagerMagSpectrum(Outputs o) {
        // m_out must be set before SetMinTimespan below, which calls SettingUpdate.
        m_out = o;

        // Initialize PSD
        TrDspPsd.Parameters p = new TrDspPsd.Parameters();
        p.window = WIN;
        p.fftn = FFTN;
        p.fft_chop = FFT_CHOP;
        p.fbin_max = FBIN_MAX;
        p.fbin_min = FBIN_MIN;
        p.periodo_n = PERIODO_N;
        p.periodo_chop = PERIODO_CHOP;

        m_psd = new TrDspPsd(p);

        // Calculate PSD scaling
        m_psd_scale_db = SCALE_DB;                                      // Base scaling
        // Adds about 3.01 dB.
        m_psd_scale_db += 10.0 * Math.log10(2.0);                       // Add 10*log10(2) dB
        // The window sum of the chosen Hamming window enters as an amplitude, hence the factor 20.
        m_psd_scale_db -= 20.0 * Math.log10(m_psd.WindowSum());         // Scale by window sum
        // 20 * log10(1.99812) is about 6.01 dB.
        m_psd_scale_db += 20.0 * Math.log10(ADCVAL_TO_VOLTS);           // Scale units

        Log.v(TAG, String.format(
                "EmrxManagerPsectrum: PSD Parameters\n" +
                        "FFT N: %d\n" +
                        "FFT Chop: %d\n" +
                        "Periodo N: %d\n" +
                        "Periodo Chop: %d\n" +
                        "IO Ratio: %d\n" +
                        "Frequency Min: %f\n" +
                        "Frequency Max: %f\n" +
                        "Frequency Bin Width: %f\n" +
                        "Time Bin Width: %f",
                p.fftn,
                p.fft_chop,
                p.periodo_n,
                p.periodo_chop,
                p.IoRatio(),
                p.FrequencyMin(INPUT_SAMPLE_RATE),
                p.FrequencyMax(INPUT_SAMPLE_RATE),
                p.FrequencyBinWidth(INPUT_SAMPLE_RATE),
                p.TimeBinWidth(INPUT_SAMPLE_RATE)));

        // Setup initial timespan
        SetMinTimespan(30);
    }

    public void SetMinTimespan(int ts_s) {
        m_data.SetMinTimespan(ts_s);
        m_out.SettingUpdate();
    }

    public int FrequencyBins() {
        return YRES;
    }

    public int TimeBins() {
        return XRES;
    }

    public double TimeStart() {
        // Time start is negative minimum time span with latency
        return -m_data.GetTimeOffset() - m_data.GetTimespan();
    }

    public double TimeStep() {
        return m_data.GetTimeStep();
    }

    public double FrequencyStart() {
        // Start at the lower edge of the first bin
        return m_psd.Parameters().FrequencyMin(INPUT_SAMPLE_RATE) - (FrequencyStep() / 2.0);
    }

    public double FrequencyStep() {
        return m_psd.Parameters().FrequencyBinWidth(INPUT_SAMPLE_RATE);
    }

    public void Input100HzData(float[] in) {
        // Input material data
        m_psd.Input(in);

        // Dequeue as many results as possible
        Queue<double[]> q = m_psd.OutputQueue();
        // Drains every PSD produced by this block. DataUpdate is sent once even when none were
        // produced.
        while (!q.isEmpty()) {
            // Create a new spectrum
            Spectrum s = new Spectrum();
            // Get a PSD from the queue
            s.psd = q.poll();
            // Convert the PSD to scaled dB and find minimum and maximum
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            s.min_bin = 0;
            s.max_bin = 0;
            for (int idx = 0; idx < s.psd.length; ++idx) {
                // A bin of 0 becomes negative infinity.
                s.psd[idx] = 10.0 * Math.log10(s.psd[idx]);
                s.psd[idx] += m_psd_scale_db;
                if (s.psd[idx] < min) {
                    min = s.psd[idx];
                    s.min_bin = idx;
                }
                if (s.psd[idx] > max) {
                    max = s.psd[idx];
                    s.max_bin = idx;
                }
            }
            // Input the PSD
            m_data.InputData(s);
        }

        // Update UI
        m_out.DataUpdate();
    }

    public List<Spectrum> SpectrumData() {
        return m_data.GetData();
    }

    /**
     * Returns the indices of the spectra, not the bins, holding the overall lowest and highest
     * values. With no data, get(0) throws.
     */
    public int[] GetMinMax() {
        int[] minmax = new int[2];

        Spectrum max_spect = m_data.GetData().get(0);
        double min = max_spect.psd[max_spect.min_bin];
        double max = max_spect.psd[max_spect.max_bin];

        int min_idx = 0;
        int max_idx = 0;

        for (int i = 1; i < m_data.GetData().size(); i++) {
            Spectrum d = m_data.GetData().get(i);
            if (d.psd[d.min_bin] < min) {
                min = d.psd[d.min_bin];
                min_idx = i;
            }
            if (d.psd[d.max_bin] > max) {
                max = d.psd[d.max_bin];
                max_idx = i;
            }
        }
        minmax[0] = min_idx;
        minmax[1] = max_idx;
        return minmax;
    }

    public static class Spectrum {
        /**
         * Replaced by the polled array in Input100HzData. This default only sizes spectra made
         * elsewhere.
         */
        public double[] psd = new double[YRES];
        public int max_bin;
        public int min_bin;

        public double MinPsd() {
            return psd[min_bin];
        }

        public double MaxPsd() {
            return psd[max_bin];
        }
    }
}
