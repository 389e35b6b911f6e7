/*
 * Parses the receiver's byte stream into packets that carry a gain index and interleaved magnetic
 * and geophone 16-bit samples, then hands the samples to processing managers. RxData collects
 * bytes in a fixed 1024-byte buffer and calls ParseInputBuffer. On a bad header or type,
 * ParseInputBuffer drops one byte to resynchronise; on an incomplete packet it waits for more
 * bytes. Geophone samples go at 1 kHz to the geophone timeseries, audio and record managers.
 * Magnetic samples pass through EmrxDecimator, and each 100 Hz block goes to the magnetic
 * managers. The state counts as synced once a gain index has been seen.
 */
package com.talvatra.pigview.device_state;

import android.content.Context;
import android.util.Log;

import com.talvatra.pigview.tr_utils.ByteParse;

public class EmrxState extends DeviceState {

    private static final String TAG = "APPLOG: " + EmrxState.class.getSimpleName();

    public static final String ACTION_EMRX_GEO_TIMESERIES_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE";
    public static final String ACTION_EMRX_MAG_TIMESERIES_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE";
    public static final String ACTION_EMRX_MAG_RSSI_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE";
    public static final String ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE";
    public static final String ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE";
    public static final String ACTION_EMRX_DATA_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_DATA_UPDATE";

    public static final double MAX_PLOT_TIMESPAN = 12 * 60 * 60;

    /**
     * A packet must fit this buffer; a packet with 128 samples takes 2+1+1+2+512+1 = 519 bytes.
     */
    private static final int MAX_PACKET_SIZE = 1024;

    /**
     * Number of valid bytes at the start of m_input_buffer; bytes already consumed are shifted
     * out, so a packet always starts at index 0.
     */
    private int m_input_buffer_index = 0;
    private long debug_process_time = 0;
    private int debug_print_skip = 0;

    static class DevState {
        public boolean gain_index_known;
        public int gain_index;
    }

    private DevState m_dev_state = new DevState();

    private byte[] m_input_buffer = new byte[MAX_PACKET_SIZE];

    public EmrxManagerTimeseries GetManagerMagneticTimeseries() {
        return m_manager_mag_timeseries;
    }

    public EmrxManagerMagRssi GetManagerMagneticRssi() {
        return m_manager_mag_rssi;
    }

    public EmrxManagerMagSpectrum GetManagerMagneticSpectrum() {
        return m_manager_mag_spectrum;
    }

    public EmrxManagerRecord GetManagerMagneticRecord() {
        return m_manager_mag_record;
    }

    public EmrxManagerTimeseries GetManagerGeophoneTimeseries() {
        return m_manager_timeseries_geo;
    }

    public EmrxManagerGeoAudio GetManagerGeophoneAudio() {
        return m_manager_geo_audio;
    }

    public EmrxManagerRecord GetManagerGeophoneRecord() {
        return m_manager_geo_record;
    }

    public EmrxManagerDetector GetManagerMagneticDetector() {
        return m_manager_mag_detector;
    }

    /**
     * Field initializers run after the DeviceState constructor returns. These callbacks pass
     * updates to m_device_outputs. The magnetic series runs at 100 Hz, with its time axis shifted
     * by EmrxDecimator.SAMPLE_DELAY.
     */
    private EmrxManagerTimeseries m_manager_mag_timeseries = new EmrxManagerTimeseries(100, EmrxDecimator.SAMPLE_DELAY, new EmrxManagerTimeseries.Outputs() {
        @Override
        public void StateUpdate() {
            m_device_outputs.Update();
        }

        @Override
        public void TimeseriesUpdate() {
            m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_TIMESERIES_UPDATE);
        }
    });

    private EmrxManagerMagRssi m_manager_mag_rssi = new EmrxManagerMagRssi(new EmrxManagerMagRssi.Outputs() {
        @Override
        public void Update() {
            m_device_outputs.Update();
        }

        @Override
        public void RssiUpdate() {
            m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_RSSI_UPDATE);
        }
    });

    private EmrxManagerMagSpectrum m_manager_mag_spectrum = new EmrxManagerMagSpectrum(new EmrxManagerMagSpectrum.Outputs() {
        @Override
        public void SettingUpdate() {
            m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE);
        }

        @Override
        public void DataUpdate() {
            m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE);
        }
    });

    /**
     * Recorded at 100 Hz to match the decimated magnetic blocks it receives. The content resolver
     * comes from m_context, which the superclass constructor has already set.
     */
    private EmrxManagerRecord m_manager_mag_record = new EmrxManagerRecord(m_context.getContentResolver(), 100, "Magnetic_", new EmrxManagerRecord.Outputs() {
        @Override
        public void StateUpdate() {
            m_device_outputs.Update();
        }
    });

    private EmrxManagerGeoAudio m_manager_geo_audio = new EmrxManagerGeoAudio(new EmrxManagerGeoAudio.Outputs() {
        @Override
        public void StateUpdate() {
            m_device_outputs.Update();
        }
    });

    /**
     * Recorded at 1000 Hz because geophone samples arrive undecimated.
     */
    private EmrxManagerRecord m_manager_geo_record = new EmrxManagerRecord(m_context.getContentResolver(), 1000, "Geophone_", new EmrxManagerRecord.Outputs() {
        @Override
        public void StateUpdate() {
            m_device_outputs.Update();
        }
    });

    private EmrxManagerTimeseries m_manager_timeseries_geo = new EmrxManagerTimeseries(1e3, 0, new EmrxManagerTimeseries.Outputs() {
        @Override
        public void StateUpdate() {
            m_device_outputs.Update();
        }

        @Override
        public void TimeseriesUpdate() {
            m_device_outputs.BroadcastAction(ACTION_EMRX_GEO_TIMESERIES_UPDATE);
        }
    });

    private EmrxManagerDetector m_manager_mag_detector;

    private EmrxDecimator m_magnetic_decimator = new EmrxDecimator();

    public EmrxState(Context context, DeviceState.Itf device_itf, DeviceState.DeviceOutputs device_outputs) {
        super(context, device_itf, device_outputs);

        // The detector is built here, not as a field, because it needs the constructor's context
        // argument.
        m_manager_mag_detector = new EmrxManagerDetector(context, new EmrxManagerDetector.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }
        });

        ResetDevState();
    }

    private void ResetDevState() {
        m_dev_state.gain_index_known = false;
    }

    @Override
    public boolean IsSynced() {
        return m_dev_state.gain_index_known;
    }

    public int GainIndex() {
        return m_dev_state.gain_index;
    }

    /**
     * Copies incoming bytes in chunks no larger than the buffer's free space and parses after each
     * chunk. For example, with 1000 bytes held and 100 arriving, 24 are copied, parsing frees
     * room, and the loop copies the rest.
     */
    @Override
    public void RxData(byte[] bin_data) {

        int i = 0;
        while (i < bin_data.length) {
            int bytes_to_read = bin_data.length - i;
            if (bytes_to_read > m_input_buffer.length - m_input_buffer_index) {
                bytes_to_read = m_input_buffer.length - m_input_buffer_index;
            }

            System.arraycopy(bin_data, i, m_input_buffer, m_input_buffer_index, bytes_to_read);
            i += bytes_to_read;
            m_input_buffer_index += bytes_to_read;

            long t1 = System.nanoTime();
            ParseInputBuffer();
            long t2 = System.nanoTime();
            // If parsing left the buffer full, no packet could complete, so one byte is dropped to
            // make room and keep the loop moving.
            if (m_input_buffer_index >= m_input_buffer.length) {
                InputBufferDiscard(1);
            }
        }
    }

    private void ParseInputBuffer() {
        // Six bytes (header 2, type 1, gain 1, size 2) must be present before the size field can
        // be read.
        while (m_input_buffer_index >= 6) {

            // Parsing starts at index 0 on every pass, because consumed bytes have been shifted to
            // the front.
            ByteParse proc_packet = new ByteParse(m_input_buffer);

            if (proc_packet.ReadU16BE() != 0x56BD) {
                // Header does not match expected
                // Discard one byte
                Log.d(TAG, "Unexpected header. First byte discarded.");

                InputBufferDiscard(1);
                continue;
            }

            if (proc_packet.ReadU8() != 0x0B) {
                // Expected packet type 0x0B (11)
                // Discard one byte
                Log.w(TAG, "Unexpected Packet type");

                InputBufferDiscard(1);
                continue;
            }

            // The gain is read before the completeness check, so it updates even while the rest of
            // the packet is still arriving. Only the first gain triggers the sync update.
            m_dev_state.gain_index = proc_packet.ReadU8();
            if (m_dev_state.gain_index_known == false) {
                m_dev_state.gain_index_known = true;
                m_device_outputs.Update();
                Log.d(TAG, "Synced");
            }

            final int bytes_per_sample = 2 * 2; // 2 channel, 2 bytes (16bit data)
            // The size field counts data bytes; each sample pair takes 4, so 512 gives 128 pairs,
            // and 514 also gives 128 after integer division.
            int scnt = proc_packet.ReadU16LE() / bytes_per_sample;

            if (scnt != 128) {
                Log.w(TAG, "Unexpected scnt value " + scnt);
            }

            int data_size_bytes = scnt * bytes_per_sample;
            // The trailing footer byte is counted so it is discarded with the packet, but it is
            // never read.
            int packet_size = 2 + 1 + 1 + 2 + data_size_bytes + 1; // Header + Type + Gain + Size + Data + Footer

            // The method returns here, rather than continuing the loop, so RxData can add more
            // bytes; the header is parsed again next time.
            if (m_input_buffer_index < packet_size) {
                return;
            }

            float[]magnetic_samples = new float[scnt];
            float[]geophone_samples = new float[scnt];

            for(int i_samp=0; i_samp<scnt; i_samp++) {
                // Dividing by 0x10000 maps full scale 32767 to about 0.49998, so samples lie in
                // [-0.5, 0.5).
                magnetic_samples[i_samp] = proc_packet.ReadS16LE() / (float)0x10000;
                geophone_samples[i_samp] = proc_packet.ReadS16LE() / (float)0x10000;
            }

            // The discard must follow the sample reads, because proc_packet reads m_input_buffer
            // directly and the shift overwrites it.
            InputBufferDiscard(packet_size);

            m_magnetic_decimator.Input1KhzData(magnetic_samples);

            m_manager_timeseries_geo.InputData(geophone_samples);
            m_manager_geo_audio.Input1KhzData(geophone_samples);

            float[] decimated_data;
            m_manager_geo_record.InputData(geophone_samples);
            // A single packet can yield no decimated block or several, so the loop drains every
            // block ready.
            while (m_magnetic_decimator.IsRawDataAvailable()) {
                decimated_data = m_magnetic_decimator.Output100HzBlock();
                m_manager_mag_timeseries.InputData(decimated_data);
                m_manager_mag_rssi.Input100HzData(decimated_data);
                m_manager_mag_spectrum.Input100HzData(decimated_data);
                m_manager_mag_record.InputData(decimated_data);
                m_manager_mag_detector.InputData(decimated_data);
            }
            // Broadcast once for each complete packet.
            m_device_outputs.BroadcastAction(ACTION_EMRX_DATA_UPDATE);
        }
    }

    /**
     * Shifts the remaining bytes to the front; for example, discarding 519 of 600 bytes moves 81
     * bytes to index 0. Asking for all held bytes or more empties the buffer.
     */
    private void InputBufferDiscard(int num_of_bytes) {
        if (num_of_bytes >= m_input_buffer_index) {
            m_input_buffer_index = 0;
            return;
        }

        m_input_buffer_index -= num_of_bytes;

        System.arraycopy(m_input_buffer, num_of_bytes, m_input_buffer, 0, m_input_buffer_index);
    }
}
