/*
 * Stores a stream of float samples in a multi-resolution history for plotting. Each sample is kept
 * as a hi/lo pair, so coarser levels keep the signal's envelope rather than an average. InputData
 * wraps each value and pushes it through RealtimeData, then signals TimeseriesUpdate once per
 * call. Values and TimeRef read the resolution level chosen by SetMinTimespan.
 */
package com.talvatra.pigview.device_state;

import java.util.ArrayList;
import java.util.List;

public class EmrxManagerTimeseries {

    private static final String TAG = "APPLOG: " + EmrxManagerTimeseries.class.getSimpleName();

    private static final double INPUT_SAMPLE_RATE = 1e3;
    private static final int SERIES_SIZE = 1000;

    private RealtimeData m_data;

    private EmrxManagerTimeseries.Outputs m_out;

    public interface Outputs {
        void StateUpdate();
        void TimeseriesUpdate();
    }

    /**
     * The two fields are equal for raw input and only differ after Merge combines samples.
     */
    public static class Sample {
        public float hi;
        public float lo;
    }

    EmrxManagerTimeseries(double sample_rate, double time_offset,Outputs out) {
        m_data = new RealtimeData(sample_rate, time_offset);
        m_out = out;
        // By default the level read is the first one whose span reaches 30 seconds.
        SetMinTimespan(30);
    }

    public void SetMinTimespan(int min_timespan) {
        m_data.SetMinTimespan(min_timespan);
    }

    public List<Sample> Values() {
        return m_data.GetData();
    }

    public List<Float> TimeRef() {
        return m_data.GetTime();
    }

    public void InputData(float[] values) {

        for(int i=0; i<values.length; i++) {
            Sample sample = new Sample();
            sample.hi = values[i];
            sample.lo = values[i];

            m_data.InputData(sample);
        }

        m_out.TimeseriesUpdate();
    }

    private static class RealtimeData extends RealtimeDataBase<Sample> {

        RealtimeData(double sample_rate_hz, double offset_sec) {
            // Each level holds 1000 points at half the previous resolution, and levels are added
            // until the span reaches 43200 s.
            super(1/sample_rate_hz, SERIES_SIZE,
              43200/*12hr*/,/*input_series_ratio=*/ 2, offset_sec);
        }
        @Override
        protected Sample Merge(ArrayList<Sample> values) {
            Sample result = new Sample();

            result.hi = values.get(0).hi;
            result.lo = values.get(0).lo;
            for(Sample value : values) {
                if(value.hi > result.hi) result.hi = value.hi;
                if(value.lo < result.lo) result.lo = value.lo;
            }
            return result;
        }
    }
}
