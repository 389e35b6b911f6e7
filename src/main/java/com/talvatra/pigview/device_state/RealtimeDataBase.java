/*
 * Keeps several fixed-length sample series, each at a coarser time resolution than the last.
 * Series 0 stores every input. Each later series gets one value, built by the subclass's Merge,
 * for every input_series_ratio values that reach the series before it. Every level therefore
 * updates from a single InputData call. Each series keeps at most m_ssize of its newest values,
 * plus a precomputed time axis in negative seconds relative to the newest sample. SetMinTimespan
 * picks the level that the getters read.
 */
package com.talvatra.pigview.device_state;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class RealtimeDataBase<T> {
    private class DataSeries {
        /**
         * Holds incoming values until input_ratio of them are collected for one merge.
         */
        public ArrayList<T> input_buffer = new ArrayList<>();
        public int input_ratio;
        public double data_period;
        public double time_offset;

        LinkedList<T> data = new LinkedList<T>();
        ArrayList<Float> time = new ArrayList<Float>();

        /**
         * The span includes the level's offset. For the 1 kHz geophone series, level 5 spans 0.031
         * + 1000 × 0.032 = 32.031 s.
         */
        double Timespan() {
            return time_offset + (double) m_ssize * data_period;
        }
    }

    private ArrayList<DataSeries> m_series = new ArrayList<>();
    private int m_ssize;
    /**
     * Index of the level that the getters read.
     */
    private int m_lod_index;

    public void Reset() {
        for(DataSeries series : m_series) {
            series.input_buffer.clear();
            series.data.clear();
        }
    }

    public void InputData(T value) {
        SeriesInputData(0, value);
    }

    /**
     * Picks the finest level whose span reaches the minimum; for 30 s at 1 kHz this is level 5,
     * because level 4 spans only 16.015 s. If no level is long enough, the previous choice stays.
     */
    public void SetMinTimespan(double min_timespan) {
        for(int i=0; i<m_series.size(); i++) {
            DataSeries series = m_series.get(i);
            if(series.Timespan() >= min_timespan) {
                m_lod_index = i;
                return;
            }
        }
    }

    public List<T> GetData() {
        DataSeries series = m_series.get(m_lod_index);
        return series.data;
    }

    public List<Float> GetTime() {
        DataSeries series = m_series.get(m_lod_index);
        // Returns only the last data.size() time entries, so a series that holds 10 values pairs
        // them with the 10 newest times.
        int offset = m_ssize - series.data.size();
        return series.time.subList(offset, m_ssize);
    }

    public double GetTimeOffset() {
        DataSeries series = m_series.get(m_lod_index);
        return series.time_offset;
    }

    public double GetTimeStep() {
        DataSeries series = m_series.get(m_lod_index);
        return series.data_period;
    }

    public double GetTimespan() {
        DataSeries series = m_series.get(m_lod_index);
        // Unlike Timespan, this leaves out the level's time offset.
        return series.data_period * m_ssize;
    }

    RealtimeDataBase(double initial_data_period, int series_size, double max_timespan,
                                            int input_series_ratio, double offset_sec) {
        m_ssize = series_size;
        m_lod_index = 0;

        DataSeries prev_series = new DataSeries();
        // First series is the input series. No decimation
        prev_series.input_ratio = 1;
        prev_series.time_offset = offset_sec;
        prev_series.data_period = initial_data_period;

        // Initialize time array for first series
        for(int i=0; i<m_ssize; i++) {
            // Entry i is -(offset + (size-1-i) × period), so the last entry is -offset.
            prev_series.time.add((float)(-prev_series.time_offset
                    - (double)(m_ssize-1-i) * (double)prev_series.data_period));
        }

        prev_series.input_buffer.ensureCapacity(prev_series.input_ratio);

        m_series.add(prev_series);

        // Levels are added until one spans max_timespan. At 1 kHz with ratio 2, level k spans
        // 1.001 × 2^k - 0.001 s, so level 16 is the first over 43200 s and there are 17 series.
        while(prev_series.Timespan() < max_timespan) {
            DataSeries series = new DataSeries();
            series.input_ratio = input_series_ratio;
            // The offset grows by period × (ratio-1); with ratio 2 and period 0.001, each level
            // adds 0.001 × 2^k.
            series.time_offset = prev_series.time_offset
                    + prev_series.data_period * ((double)series.input_ratio - 1);
            series.data_period = prev_series.data_period * series.input_ratio;

            for(int i=0; i<m_ssize; i++) {
                series.time.add((float)(-series.time_offset
                        - (double)(m_ssize-1-i) * (double)series.data_period));
            }

            series.input_buffer.ensureCapacity(series.input_ratio);
            m_series.add(series);

            prev_series = series;
        }
    }

    abstract protected T Merge(ArrayList<T> values);

    /**
     * Recurses upward through the levels, so one input can trigger a merge at every level.
     */
    private void SeriesInputData(int series_index, T value)
    {
        DataSeries series = m_series.get(series_index);

        series.input_buffer.add(value);

        if(series.input_buffer.size() == series.input_ratio) {
            T merge_result = Merge(series.input_buffer);

            // The buffer is cleared after Merge has used it, since Merge receives the buffer
            // object itself.
            series.input_buffer.clear();

            series.data.addLast(merge_result);
            // The oldest value is dropped so each series holds at most m_ssize values.
            if(series.data.size() > m_ssize) {
                series.data.removeFirst();
            }

            if(series_index < m_series.size()-1) {
                SeriesInputData(series_index+1, merge_result);
            }
        }
    }
}
