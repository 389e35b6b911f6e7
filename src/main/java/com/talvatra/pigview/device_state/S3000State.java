/*
 * Models one S3000 device for the app: it turns user setting changes into fixed-size command
 * frames, sends them through m_device_outputs.TxData, and rebuilds incoming byte chunks into
 * packets in RxData. Every frame starts with the 0xBD24 sync word, then a big-endian total length,
 * then a message id. Info and settings responses fill m_dev_state, and each response calls
 * CheckSync again, so one Connected call requests info first and then settings. Stream packets
 * carry 1 kHz magnetic samples, which are decimated to 100 Hz and passed to the timeseries, RSSI,
 * spectrum and record managers. A detection sound plays when the reported detection count rises by
 * exactly one.
 */
package com.talvatra.pigview.device_state;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.talvatra.pigview.R;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.TrFifo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class S3000State  extends DeviceState {
    private static final String TAG = "APPLOG: " + S3000State.class.getSimpleName();

    public static final String ACTION_EMRX_GEO_TIMESERIES_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE";
    public static final double MAX_PLOT_TIMESPAN = 12 * 60 * 60;
    public static final String ACTION_EMRX_MAG_TIMESERIES_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE";
    public static final String ACTION_EMRX_MAG_RSSI_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE";
    public static final String ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE";
    public static final String ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE";
    public static final String ACTION_EMRX_DATA_UPDATE = "com.talvatra.pigview.StateService.ACTION_EMRX_DATA_UPDATE";
    /**
     * Index matches the record mode byte; a settings response with a value of 3 or more is
     * rejected.
     */
    public static final CharSequence[] RECORD_MODES = {"Off", "Snippet", "Continuous"};
    /**
     * Seven labels, so a valid sensitivity index is 0 to 6, the range SetFreqBin and
     * SetMagneticBin enforce.
     */
    public static final CharSequence[] SENSETIVITY = {"Ultra Low",
            "Very Low",
            "Low",
            "Medium",
            "High",
            "Very High",
            "Ultra High"};
    public static final int MAX_FREQ_BINS = 4;
    private static final int MAX_PACKET_SIZE = 1024;

    private static final int RQST_INFO = 0;
    private static final int RQST_SETTINGS = 2;

    /**
     * Number of valid bytes currently held at the start of m_input_buffer; new data is appended
     * here.
     */
    private int m_input_buffer_index = 0;
    private byte[] m_input_buffer;
    /**
     * old_count holds the previous detection count, and start_numb becomes 1 after the first
     * accepted settings response, so the sound never plays on the first response.
     */
    private short old_count = 0;
    private short new_count = 0;
    private short start_numb= 0;

    private long debug_process_time = 0;
    private int debug_print_skip = 0;

    /**
     * Holds 128-sample magnetic blocks between packet parsing and the decimator.
     */
    private TrFifo m_Fifo = new TrFifo(200);

    private EmrxDecimator m_magnetic_decimator;


    /**
     * info and settings must be set before ResetDevState runs, as the constructor does.
     */
    private static class DevState
    {
        public DevInfo info;
        public DevSettings settings;
        public int gain_index;
        public boolean gain_index_known;
    }

    public static class DevInfo
    {
        public int prot_ver;
        public int ver_major;
        public int ver_minor;
        public int ver_build;
        public int HW_rev_major;
        public int HW_rev_minor;
        public long Serial_Unit_Number;
        public long Serial_Product;
        public boolean valid;
    }

    public static class DevSettings {
        /**
         * Each array has one slot per bin, in the order SetSettings writes them and
         * ParseInputBufferSettingsResp reads them.
         */
        public short[] freq_bins = new short[MAX_FREQ_BINS];
        public boolean[] enb_bins = new boolean[MAX_FREQ_BINS];
        public short[] sensetivity = new short[MAX_FREQ_BINS];
        public short record_mode;
        public boolean BLEstream_enable;
        public boolean Audio_enable;
        public short detection_freq;
        public long detection_year;
        public short detection_month;
        public short detection_day;
        public short detection_hour;
        public short detection_min;
        public short detection_sec;
        public short Detection_State;
        public short Battery;
        public short detection_cnt;
        public boolean valid;
        /**
         * Only local: set by UpdatePlotState and never sent or received; while true, settings
         * responses skip the Update call.
         */
        boolean Plotting_State = false;
    }

    private DevState m_dev_state = new DevState();

    private EmrxManagerTimeseries   m_manager_mag_timeseries;
    private EmrxManagerMagRssi      m_manager_mag_rssi;
    private EmrxManagerMagSpectrum  m_manager_mag_spectrum;
    private EmrxManagerRecord       m_manager_mag_record;
    private EmrxManagerTimeseries   m_manager_timeseries_geo;
    private EmrxManagerRecord       m_manager_geo_record;
    private EmrxManagerGeoAudio     m_manager_geo_audio;
    private MediaPlayer m_detect_sound;

    /**
     * Marks everything unknown, so IsSynced is false and the next CheckSync starts from the info
     * request.
     */
    private void ResetDevState()
    {
        m_dev_state.info.valid = false;
        m_dev_state.settings.valid = false;
        m_dev_state.gain_index_known = false;
    }

    public S3000State(Context context, Itf itf, DeviceOutputs outputs ) {
        super(context, itf, outputs);
        m_dev_state.info = new DevInfo();
        m_dev_state.settings = new  DevSettings();
        m_input_buffer=    new  byte[MAX_PACKET_SIZE];
        m_detect_sound=    MediaPlayer.create(context, R.raw.detection);
        start_numb = 0;
        // The magnetic timeseries takes the decimator's sample delay, while the geophone
        // timeseries further down is built with 1000 and a delay of 0.
        m_manager_mag_timeseries = new EmrxManagerTimeseries(100, EmrxDecimator.SAMPLE_DELAY, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_TIMESERIES_UPDATE);
            }
        });

        m_manager_mag_rssi = new EmrxManagerMagRssi(new EmrxManagerMagRssi.Outputs() {
            @Override
            public void Update() {
                m_device_outputs.Update();
            }

            @Override
            public void RssiUpdate() {
                m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_RSSI_UPDATE);
            }
        });

        m_manager_mag_spectrum = new EmrxManagerMagSpectrum(new EmrxManagerMagSpectrum.Outputs() {
            @Override
            public void SettingUpdate() {
                m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE);
            }

            @Override
            public void DataUpdate() {
                m_device_outputs.BroadcastAction(ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE);
            }
        });

        // The two record managers differ only in the 100 or 1000 argument and the file name
        // prefix.
        m_manager_mag_record = new EmrxManagerRecord(m_context.getContentResolver(), 100, "Magnetic_", new EmrxManagerRecord.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }
        });

        m_manager_geo_audio = new EmrxManagerGeoAudio(new EmrxManagerGeoAudio.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }
        });

        m_manager_geo_record = new EmrxManagerRecord(m_context.getContentResolver(), 1000, "Geophone_", new EmrxManagerRecord.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }
        });


        m_manager_timeseries_geo = new EmrxManagerTimeseries(1000, 0, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                m_device_outputs.BroadcastAction(ACTION_EMRX_GEO_TIMESERIES_UPDATE);
            }
        });

        m_magnetic_decimator = new EmrxDecimator();

        ResetDevState();
    }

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

    public int GainIndex() {
        return  m_dev_state.gain_index;
    }

    /**
     * True only after both an info response and a valid settings response have been parsed.
     */
    @Override
    public boolean IsSynced() {
        if (!m_dev_state.info.valid) {
            return false;
        }

        if (!m_dev_state.settings.valid) {
            return false;
        }

        return true;
    }

    public DevInfo GetInfo() {
        return m_dev_state.info;
    }

    /**
     * Returns the live object, not a copy, and the setters below modify this same object before
     * sending it.
     */
    public DevSettings GetSettings() {
        return m_dev_state.settings;
    }

    /**
     * Each setter follows the same pattern: change the shared settings object, then send the whole
     * frame through SetSettings, so the local copy changes even before the device answers.
     */
    public void EnbleFreqBin(int index)
    {
        DevSettings settings = m_dev_state.settings;
        settings.enb_bins[index] = true;
        SetSettings(settings);
    }

    public void SetFreqBin(short freq, short sens, int index)
    {
        DevSettings settings = m_dev_state.settings;
        settings.freq_bins[index] = freq;
        // Any sensitivity outside 0..6 becomes 1; for example, sens 9 is sent as 1.
        if ((sens > 6) || ( sens < 0 )){
            sens = 1;
        }
        settings.sensetivity[index] = sens;
        settings.enb_bins[index] = true;
        SetSettings(settings);
    }
    public void DisableFreq(int index)
    {
        DevSettings settings = m_dev_state.settings;
        settings.enb_bins[index] = false;
        SetSettings(settings);
    }

    public void SetRecordMode(short mode)
    {
        DevSettings settings = m_dev_state.settings;
        settings.record_mode = mode;
        SetSettings(settings);
    }
    public void SetBLEStreamEnable(boolean enb)
    {
        DevSettings settings = m_dev_state.settings;
        settings.BLEstream_enable = enb;
        SetSettings(settings);
    }

    /**
     * Only changes local state; nothing is sent to the device.
     */
    public void UpdatePlotState(boolean mode){
        m_dev_state.settings.Plotting_State = mode;
    }
    public void StartStreaming() {
        DevSettings settings = m_dev_state.settings;
        settings.BLEstream_enable = true;
        SetSettings(settings);
    }
    /**
     * Streaming is left on while Audio_enable is set, and in that case no frame is sent at all.
     */
    public void StopStreaming() {
        DevSettings settings = m_dev_state.settings;
        if ( ! settings.Audio_enable){
            settings.BLEstream_enable = false;
            SetSettings(settings);
        }
    }

    /**
     * Bin 0 is the magnetic bin and always gets frequency 0; its sensitivity is left as it is.
     */
    public void EnableMagneticBin()
    {
        DevSettings settings = m_dev_state.settings;
        settings.freq_bins[0]=0;
        settings.enb_bins[0]=true;
        SetSettings(settings);
    }

    /**
     * Sends the current UTC time as ASCII text, with a one-byte length before it.
     */
    public void SetUTC ()
    {

        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        byte[] now_string  = utcFormat.format(date).getBytes();
        int string_len = now_string.length;
        // The pattern always formats to 19 characters, so the frame is 2+2+2+1+19 = 26 bytes.
        final int len = 2 + 2 + 2 + 1 + string_len ;
        final int packet_msg = 11;
        final int packet_code = 0xBD24;
        ByteFormat f = new ByteFormat(new byte[len]);
        f.AddU16BE(packet_code);
        // The length field is the whole frame length, header included, which the parser on this
        // side also expects.
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(packet_msg);
        f.AddU8((short)string_len);
        for (int i =0; i < string_len;i++) {

            f.AddU8((short)now_string[i]);
        }

        m_device_outputs.TxData(f.Buffer());
    }

    public void SetMagneticBin(short sens)
    {
        DevSettings settings = m_dev_state.settings;
        // Only values above 6 are replaced, with 0 rather than the 1 that SetFreqBin uses.
        if (sens > 6) {
            sens = 0;
        }
        settings.sensetivity[0]=sens;
        settings.freq_bins[0]=0;
        settings.enb_bins[0]=true;
        SetSettings(settings);
    }

    public void DisableMagneticBin()
    {
        DevSettings settings = m_dev_state.settings;
        settings.freq_bins[0]=0;
        settings.enb_bins[0]=false;
        SetSettings(settings);
    }

    /**
     * Frame layout is 6 header bytes, 4 enable flags, 4 frequency bytes, 4 sensitivity bytes, one
     * record mode byte, and one flags byte. That gives 20 bytes, and len must match the number of Add
     * calls.
     */
    private void SetSettings(DevSettings set) {

        final int len = 2 + 2 + 2 + 4 + 4 + 4 + 1 + 1;
        final int packet_msg = 0x04;
        final int packet_code = 0xBD24;
        ByteFormat f = new ByteFormat(new byte[len]);
        f.AddU16BE(packet_code);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(packet_msg);
        // Each enable flag is sent as a single byte, 0 or 1.
        for (int i = 0; i < MAX_FREQ_BINS; i++) {
            if (!set.enb_bins[i]) {
                f.AddU8((short) 0);
            } else {
                f.AddU8((short) 1);
            }
        }
        f.AddU8(set.freq_bins[0]);
        f.AddU8(set.freq_bins[1]);
        f.AddU8(set.freq_bins[2]);
        f.AddU8(set.freq_bins[3]);
        f.AddU8(set.sensetivity[0]);
        f.AddU8(set.sensetivity[1]);
        f.AddU8(set.sensetivity[2]);
        f.AddU8(set.sensetivity[3]);
        f.AddU8(set.record_mode);
        // Bit 0 of the flags byte is the stream enable; ParseInputBufferSettingsResp reads the
        // same bit back.
        f.AddU8((short)(set.BLEstream_enable ?  1:0));
        m_device_outputs.TxData(f.Buffer());
    }

    public void ClearCNT() {
        final int len = 14;
        final int packet_msg = 0x0A;
        final int packet_code = 0xBD24;
        ByteFormat f = new ByteFormat(new byte[len]);
        f.AddU16BE(packet_code);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(packet_msg);
        m_device_outputs.TxData(f.Buffer());
    }

    /**
     * A header-only frame of 6 bytes whose message id is the request code, such as RQST_INFO or
     * RQST_SETTINGS.
     */
    private void SendRqst(int rqst)
    {
        final int len = 2 + 2 + 2;
        final int packet_code = 0xBD24;
        ByteFormat f = new ByteFormat(new byte[len]);
        f.AddU16BE(packet_code);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(rqst);

        m_device_outputs.TxData(f.Buffer());
    }

    @Override
    public void Connected()
    {
        CheckSync();
    }

    /**
     * Sends at most one request per call; each response handler calls this again, so info, then
     * settings, are fetched one after the other until both are valid.
     */
    private void CheckSync() {
        if(!m_dev_state.info.valid) {
            SendRqst(RQST_INFO);
            return;
        }

        if (!m_dev_state.settings.valid){
            SendRqst(RQST_SETTINGS);
            return;
        }
    }

    /**
     * Example: 1500 bytes arriving into an empty buffer are copied as 1024 bytes, then parsed; any
     * leftover bytes stay at the front, and the remaining 476 bytes go in on the next pass.
     */
    @Override
    public void RxData(byte[] data_buffer)
    {
        int data_index = 0;
        int bytes_to_copy;

        while (data_index < data_buffer.length)
        {
            bytes_to_copy = data_buffer.length - data_index;
            if (bytes_to_copy > (m_input_buffer.length - m_input_buffer_index))
            {
                bytes_to_copy = m_input_buffer.length - m_input_buffer_index;
            }

            // copy bytes from the remaining data until we have a full packet
            System.arraycopy(data_buffer, data_index, m_input_buffer, m_input_buffer_index, bytes_to_copy);
            data_index += bytes_to_copy;
            m_input_buffer_index += bytes_to_copy;

            // handle pending packets
            ParseInputBuffer();

            // if packet size is too big, discard it.
            if (m_input_buffer_index >= m_input_buffer.length)
            {
                InputBufferDiscard(1);
            }
        }
    }

    // Discards data from the input buffer by shifting all data to the left by count bytes.
    private void InputBufferDiscard(int count)
    {
        // check if discarding entire buffer
        if (count >= m_input_buffer_index)
        {
            m_input_buffer_index = 0;
            return;
        }

        // scroll remaining data to the left
        m_input_buffer_index -= count;
        System.arraycopy(m_input_buffer, count, m_input_buffer, 0, m_input_buffer_index);
    }

    // Searches for completed packets and shifts extra data to the bottom of the array.
    private void ParseInputBuffer()
    {
        while (true)
        {
            // not enough data to validate the packet
            if (m_input_buffer_index < 19)
            {
                break;
            }

            // read header
            ByteParse parse = new ByteParse(m_input_buffer);
            int sync = parse.ReadU16BE();
            // check SYNC
            if (sync != 48420)
            {
                Log.w(TAG, "Unexpected header (SYNC != 0xBD24).");
                InputBufferDiscard(1);
                continue;
            }

            // get packet length
            int packet_length = parse.ReadU16BE();

            // packet length must at least cover the header
            if (packet_length < 6)
            {
                Log.w(TAG, "Unexpected packet length.");
                InputBufferDiscard(1);
                continue;
            }

            // can't process the packet yet
            if (m_input_buffer_index < packet_length)
            {
                break;
            }

            // parse packet
            int packet_id = parse.ReadU16BE();
            switch (packet_id)
            {
                case 1: ParseInputBufferInfoUpdate(parse); break;
                case 3: ParseInputBufferSettingsResp(parse); break;
                case 4:
                    // 6 header bytes + 1 gain byte + 128 samples of 4 bytes gives a minimum of 519
                    // bytes.
                    if (packet_length < 6 + 1 + 128 * 4) {
                        Log.w(TAG, "Stream data packet too short.");
                    } else {
                        ParseStreamData(parse);
                    }
                    break;
                default: Log.w(TAG, "Received unknown packet id."); break;
            }

            // remove packet
            InputBufferDiscard(packet_length);
        }
    }

    private void ParseInputBufferInfoUpdate(ByteParse parse)
    {
        // Field order after the 6-byte header: protocol version, hardware revision, product
        // serial, firmware version, unit serial.
        m_dev_state.info.prot_ver = parse.ReadU16BE();
        m_dev_state.info.HW_rev_major = parse.ReadU8();
        m_dev_state.info.HW_rev_minor = parse.ReadU8();
        m_dev_state.info.Serial_Product = parse.ReadU32BE();
        m_dev_state.info.ver_major = parse.ReadU8();
        m_dev_state.info.ver_minor = parse.ReadU8();
        m_dev_state.info.ver_build = parse.ReadU8();
        m_dev_state.info.Serial_Unit_Number = parse.ReadU32BE();

        m_dev_state.info.valid = true;
        Log.v(TAG, "<- Info");
        // With info now valid, this sends the settings request if settings are not yet known.
        CheckSync();
        m_device_outputs.Update();
    }

    /**
     * Each sample pair has a magnetic value followed by an audio/geophone value; only the magnetic
     * one is kept.
     */
    private void ParseStreamData(ByteParse parse) {

        m_dev_state.gain_index = parse.ReadU8();

        float[] block = new float[128];

        for (int i = 0; i < block.length; i++) {

            // Scaling by 1/65536 maps the signed 16-bit range to about -0.5..0.5; for example,
            // 32767 becomes about 0.49998.
            block[i] = parse.ReadS16LE() / 65536.0f; // magnetic dt

            parse.ReadS16LE(); // audio/geophone dt
        }

        m_Fifo.Put(block);

        while( m_Fifo.HasData()) {
            // The decimator's frequency is updated from the RSSI manager before each block, so a
            // change in the center frequency applies from the next block.
            m_magnetic_decimator.SetFreq( GetManagerMagneticRssi().CenterFrequency());

            m_magnetic_decimator.Input1KhzData(m_Fifo.Get());
            // A single 1 kHz block may produce no 100 Hz output or several blocks, so the loop
            // drains everything available.
            while (m_magnetic_decimator.IsRawDataAvailable()) {
                float[] mag_dt100 = m_magnetic_decimator.Output100HzBlock();

                m_manager_mag_timeseries.InputData(mag_dt100);
                m_manager_mag_rssi.Input100HzData(mag_dt100);
                m_manager_mag_spectrum.Input100HzData(mag_dt100);
                m_manager_mag_record.InputData(mag_dt100);
            }
        }

    }



    private void ParseInputBufferSettingsResp(ByteParse parse)
    {
        // read settings
        for (int i = 0; i < MAX_FREQ_BINS; i++) {
            int bin_enb = parse.ReadU8();
            if (bin_enb == 0) {
                m_dev_state.settings.enb_bins[i] = false;
            } else {
                m_dev_state.settings.enb_bins[i] = true;
            }
        }
        for (int i = 0; i < MAX_FREQ_BINS; i++) {
            m_dev_state.settings.freq_bins[i] = parse.ReadU8();
        }
        for (int i = 0; i < MAX_FREQ_BINS; i++) {
            m_dev_state.settings.sensetivity[i] = parse.ReadU8();
        }

        int rec_mode = parse.ReadU8();
        // An out-of-range mode marks the settings invalid and returns before the flags, detection
        // fields and count are read, so old_count keeps its previous value.
        if (rec_mode >= RECORD_MODES.length) {
            Log.e(TAG, "Unexpected record mode value while parsing Settings_RESP packet.");
            m_dev_state.settings.valid = false;
            return;
        }

        m_dev_state.settings.record_mode = (short)rec_mode;
        int flags = parse.ReadU8();
        m_dev_state.settings.BLEstream_enable = (flags & 0x01)  == 0x01;
        new_count = parse.ReadU8();
        m_dev_state.settings.detection_cnt = new_count;
        m_dev_state.settings.detection_freq =  parse.ReadU8();
        m_dev_state.settings.detection_year =  parse.ReadU32BE();
        m_dev_state.settings.detection_month =  parse.ReadU8();
        m_dev_state.settings.detection_day =  parse.ReadU8();
        m_dev_state.settings.detection_hour =  parse.ReadU8();
        m_dev_state.settings.detection_min =  parse.ReadU8();
        m_dev_state.settings.detection_sec =  parse.ReadU8();
        m_dev_state.settings.Detection_State = parse.ReadU8();
        m_dev_state.settings.Battery = parse.ReadU8();
        m_dev_state.settings.valid = true;
        // play the detection sound when the device reports one new detection
        if ((start_numb == 1) && (new_count == (old_count+1)) ) {
            m_detect_sound.start();
        }
        old_count=m_dev_state.settings.detection_cnt;
        start_numb = 1;
        Log.v(TAG, "<- Settings_RESP");
        // After a valid settings response both parts are valid, so this call sends nothing.
        CheckSync();

        if (!m_dev_state.settings.Plotting_State) {
            m_device_outputs.Update();
        }
    }
}
