/*
 * Decodes pressure messages from a 100 Hz signal through Bfsk32b and keeps the latest value in
 * bar. A once-per-second timer turns that value into a sample for the RealtimeData history and
 * counts down the signal-lost counter. Each message resets the counter to 10, so HasSignal stays
 * true for about ten timer ticks after the last message. Listeners receive StateUpdate after an
 * equalizer change and DataUpdate on every tick.
 */
package com.talvatra.pigview.device_state;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EmrxManagerBfsk32bPressureReceiver {
    private static final String TAG = "APPLOG: " + EmrxManagerBfsk32bPressureReceiver.class.getSimpleName();

    private static final int SAMPLE_PERIOD_MS = 1000;
    private static final int SERIES_SIZE = 1000;

    private Bfsk32b bfsk32b = new Bfsk32b();

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread that has one.
     */
    final Handler handler = new Handler();

    Timer m_data_update_timer = new Timer();

    /**
     * Stays NaN until the first message arrives, so the samples recorded before then are NaN.
     */
    float m_last_pressure_value = Float.NaN;

    // Signal will be lost after this countdown. Reset on message receipt
    static private final int SIGNAL_LOST_SAMPLECNT = 10;
    int m_signal_cntdn = 0;

    private RealtimeData m_data = new RealtimeData();

    private Outputs m_out;

    public interface Outputs {
        void StateUpdate();
        void DataUpdate();
    }

    static public class Sample {
        public float hi;
        public float lo;
    }

    private static class RealtimeData extends RealtimeDataBase<Sample> {
        RealtimeData() {
            super(1.0,      // Min timespan 1 s
                    SERIES_SIZE,
                    43200.0,    // Max span 12 hr
                    2,          // Min span is 2 points
                    0.0         // Latency 0
            );
        }

        /**
         * Keeps the highest hi and the lowest lo over the merged points, giving a min/max
         * envelope. The list must not be empty because get(0) seeds both values.
         */
        @Override
        protected Sample Merge(ArrayList<Sample> data) {
            Sample s = new Sample();
            s.hi = data.get(0).hi;
            s.lo = data.get(0).lo;

            for (Sample ds : data) {
                if (ds.hi > s.hi) {
                    s.hi = ds.hi;
                }
                if (ds.lo < s.lo) {
                    s.lo = ds.lo;
                }
            }
            return s;
        }
    }

    EmrxManagerBfsk32bPressureReceiver(Outputs o) {
        m_out = o;

        // Create sample timer
        m_data_update_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CreateSample();
                    }
                });
            }
        }, 0, SAMPLE_PERIOD_MS);
    }

    public void SetMinTimespan(int new_mints_s) {
        m_data.SetMinTimespan(new_mints_s);
    }

    public List<Sample> Values() {
        return m_data.GetData();
    }

    public List<Float> TimeRef() {
        return m_data.GetTime();
    }

    public float LastValue() {
        return m_last_pressure_value;
    }

    public boolean HasSignal() {
        return m_signal_cntdn != 0;
    }

    public void SetEqualizer(float eq) {
        // Apply equalizer setting to the receiver
        bfsk32b.SetEqualizer((float)Math.pow(10.0, (eq / 10.0)));
        m_out.StateUpdate();
    }

    public float GetEqualizer_dB() {
        return (float)(10.0 * Math.log10(bfsk32b.GetEqualizer()));
    }

    public void Input100HzData(float[] sig) {
        // Give data to the BFSK receiver
        bfsk32b.Input100HzData(sig);
        // Poll for new messages
        Integer m;
        // Drains every decoded message, since one input block can complete several. A null return
        // ends the loop.
        while ((m = bfsk32b.Output()) != null) {
            // Process message
            // Calculate pressure
            m_last_pressure_value = (m * 200.0f) / 65535.0f;    // Convert to bar
            m_signal_cntdn = SIGNAL_LOST_SAMPLECNT;
            Log.v(TAG, "Received pressure: " + m_last_pressure_value + " bar");
        }
    }

    private void CreateSample() {
        // Transfer measurement values to userdata storage
        Sample s = new Sample();
        // A single reading per tick, so hi and lo are equal until Merge widens them.
        s.hi = m_last_pressure_value;
        s.lo = m_last_pressure_value;
        m_data.InputData(s);

        // Update the signal countdown
        if (m_signal_cntdn != 0) {
            // Stops at zero, so an idle receiver never goes negative and HasSignal stays false.
            --m_signal_cntdn;
        }

        // Notify
        m_out.DataUpdate();
    }
}
