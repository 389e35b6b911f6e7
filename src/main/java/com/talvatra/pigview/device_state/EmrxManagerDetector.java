package com.talvatra.pigview.device_state;

import android.content.Context;
import android.media.MediaPlayer;

import com.talvatra.pigview.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Threshold detector on 0.01 s samples. It remembers the sample indices of the last DETECT_LIMIT
 * crossings.
 */
public class EmrxManagerDetector {
    public interface Outputs {
        void StateUpdate();
    }

    // Detector threshold
    private static final double THRESH = 0.05;
    // Number of samples below threshold to wait before re-arming the detector
    private static final int HOLDOFF = 50;
    // Number of detection events to remember
    private static final int DETECT_LIMIT = 10;
    // Input sample period
    private static final float SAMPLE_PERIOD = 0.01f;

    private MediaPlayer m_detect_sound;

    private LinkedList<Long> m_detection_index_list = new LinkedList<>();
    private ArrayList<Float> m_detection_time_list = new ArrayList<>();
    /**
     * A long so the running sample count cannot wrap in any realistic session.
     */
    private long m_sample_cnt = 0;
    private boolean m_thresh_crossed = false;
    private int m_holdoff = 0;

    private Outputs m_out;

    // Detector Settings
    private boolean m_sound_en = true;

    EmrxManagerDetector(Context context, Outputs o) {
        m_out = o;
        m_detect_sound = MediaPlayer.create(context, R.raw.detect2);
    }

    public void SetSoundEnable(boolean en) {
        m_sound_en = en;
        m_out.StateUpdate();
    }

    public boolean IsSoundEnabled() {
        return m_sound_en;
    }

    public void InputData(float[] in) {
        // Process every sample
        for (float v: in) {
            InputSample(v);
        }
        UpdateTimeValues();
    }

    private void InputSample(float v) {
        // If threshold has been crossed, wait till value goes below threshold
        if (m_thresh_crossed) {
            // If signal goes below threshold then begin holdoff timer
            if (v < THRESH) {
                // Wait until holdoff timer reaches zero. Holdoff timer is there
                // to solve issue when continuously oscillating values are causing the detector
                // to trigger many times in rapid succession.
                if (m_holdoff != 0) {
                    // Only samples below THRESH count down. Samples at or above it pause the
                    // holdoff without resetting it, so re-arming needs HOLDOFF + 1 low samples
                    // (0.51 s).
                    --m_holdoff;
                } else {
                    m_thresh_crossed = false;   // Reset state so the next crossing event will be detected
                }
            }
        } else {
            // Check if > positive threshold
            if (v > THRESH) {
                // Set thresh crossed state and reset the holdoff timer
                m_thresh_crossed = true;
                m_holdoff = HOLDOFF;
                // Detection event
                m_detection_index_list.add(m_sample_cnt);
                // If the list is bigger than the detection limit, delete the first item
                if (m_detection_index_list.size() > DETECT_LIMIT) {
                    // Oldest detection dropped, keeping at most DETECT_LIMIT entries.
                    m_detection_index_list.removeFirst();
                }
                // Start sound if enabled
                if (m_sound_en) {
                    m_detect_sound.start();
                }
            }
        }
        // Increment sample counter
        ++m_sample_cnt;
    }
    
    private void UpdateTimeValues() {
        // Clear the array of time values
        m_detection_time_list.clear();
        // Resize the time list to be the same as index list
        while (m_detection_index_list.size() > m_detection_time_list.size()) {
            m_detection_time_list.add(0.0f);
        }
        // Remove values from the front as necessary
        while (m_detection_index_list.size() < m_detection_time_list.size()) {
            m_detection_time_list.remove(0);
        }
        // Update time values
        for (int i = 0; i < m_detection_index_list.size(); ++i) {
            // Negative offset from the end of the current block. A detection 150 samples ago gives
            // -150 * 0.01 = -1.5 s, before the decimator delay is subtracted.
            long dt_index = m_detection_index_list.get(i) - m_sample_cnt;
            float dt_time = (dt_index * SAMPLE_PERIOD) - (float) EmrxDecimator.SAMPLE_DELAY;
            m_detection_time_list.set(i, dt_time);
        }
    }

    /**
     * Returns the internal list, which is rebuilt in place after every InputData call.
     */
    public List<Float> GetDetectionTimes() {
        return m_detection_time_list;
    }
}
