package com.talvatra.pigview.device_state;

import com.talvatra.pigview.tr_dsp.TrDspFirCplxF;
import com.talvatra.pigview.tr_dsp.TrDspIqDemodF;
import com.talvatra.pigview.tr_dsp.TrDspMathF;

import java.util.ArrayList;
import java.util.List;

public class EmrxManagerMagRssi {
    private static final String TAG = "APPLOG: " + EmrxManagerMagRssi.class.getSimpleName();

    private static final int SERIES_SIZE = 1000;

    // Magnitude sample rate and total time delay (FIR group delay is half its length)
    private static final double INPUT_SAMPLE_RATE = 100;        // Mag sample rate
    /**
     * With 207 taps the FIR adds (207 - 1) / 200 = 1.03 s on top of the decimator delay.
     */
    private static final double RSSI_DELAY = EmrxDecimator.SAMPLE_DELAY + (EmrxManagerMagRssiTables.TAPS_FIR.length - 1) / (2.0 * INPUT_SAMPLE_RATE);

    private int m_cfreq;
    private TrDspIqDemodF m_demod = new TrDspIqDemodF();
    private TrDspFirCplxF m_fir = new TrDspFirCplxF(EmrxManagerMagRssiTables.TAPS_FIR);

    private RealtimeData m_data = new RealtimeData();

    private Outputs m_out;

    public interface Outputs {
        void RssiUpdate();
        void Update();
    }

    private static class RealtimeData extends RealtimeDataBase<Float> {
        RealtimeData() {
            super(0.01,     // Min timespan sample interval is 0.01 s
                    SERIES_SIZE,
                    43200.0,    // Max span 12 hr
                    2,          // Min span is 2 points
                    RSSI_DELAY  // Passband group delay
            );
        }

        @Override
        protected Float Merge(ArrayList<Float> data) {
            // Find max value
            Float value_max = data.get(0);
            for (Float d : data) {
                if (d > value_max) {
                    value_max = d;
                }
            }
            return value_max;
        }
    }

    public EmrxManagerMagRssi(Outputs o) {
        m_out = o;
        // m_out must already be set, because SetCenterFrequency calls Update.
        SetCenterFrequency(22); // Initial center frequency
        SetMinTimespan(30);
    }

    public void SetCenterFrequency(int center_freq_mhz) {
        // Clamped to 10..30 inclusive: 5 becomes 10 and 45 becomes 30.
        if (center_freq_mhz < 10) {
            m_cfreq = 10;
        } else if (center_freq_mhz > 30) {
            m_cfreq = 30;
        } else {
            m_cfreq = center_freq_mhz;
        }
        m_demod.Set(m_cfreq, (float)INPUT_SAMPLE_RATE);
        // Cleared so values computed at the old frequency do not share the series with new ones.
        m_data.Reset();
        m_out.Update();
    }

    public int CenterFrequency() {
        return m_cfreq;
    }

    public void SetMinTimespan(int new_mints_s) {
        m_data.SetMinTimespan(new_mints_s);
    }

    public List<Float> RssiValues() {
        return m_data.GetData();
    }

    public List<Float> RssiTimeRef() {
        return m_data.GetTime();
    }

    public void Input100HzData(float[] i) {
        // Allocate output IQ data
        float[] output_iq = new float[i.length];
        // Copy input buffer to output buffer
        System.arraycopy(i, 0, output_iq, 0, output_iq.length);
        // Perform downconversion to baseband
        output_iq = m_demod.Compute(output_iq);
        // Perform in-place FIR filtering
        m_fir.Compute(output_iq);
        // Find power of each sample
        float[] output_mag = TrDspMathF.ComplexPowerF(output_iq);
        // Input each result
        for (int idx = 0; idx < output_mag.length; ++idx) {
            // Convert each value to dB
            output_mag[idx] = (float) Math.log10(output_mag[idx]) * 10.0f;
            // Apply 3 dB offset
            output_mag[idx] -= 3.0;
            // Add result
            m_data.InputData(output_mag[idx]);
        }
        // Sent once per block, after all samples are stored.
        m_out.RssiUpdate();
    }
}
