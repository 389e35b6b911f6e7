/*
 * Keeps an in-app mirror of a transmitter device's settings and status, exchanged as binary
 * packets that start with a fixed header word, a total length and an action id. Incoming bytes go
 * through RxData into a fixed buffer. ParseInputBuffer splits out whole packets and hands each
 * payload to a parser that fills one part of the shared DevState, sets its valid flag, calls
 * CheckSync and usually asks the outputs to refresh. CheckSync requests the first part still
 * missing, so after Connected the parts are fetched one after another until IsSynced holds. Setter
 * methods build outgoing packets from the cached values, and a timer-guarded exchange downloads
 * gauge records one index at a time. Most layouts depend on the firmware version read from the
 * info packet, so that packet must be parsed before the others are read correctly.
 */
package com.talvatra.pigview.device_state;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.scichart.core.utility.Dispatcher;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class EmtxState extends DeviceState
{
    private static final String TAG = "APPLOG: " + EmtxState.class.getSimpleName();

    /**
     * Display labels for transmit modes, indexed by the number noted beside each label.
     */
    public static final CharSequence[] TXMODES = {
            "Standard", //0
            "Swept Frequency", //1
            "Dual Frequency",  //2
            "Tri Frequency",  //3
            "Step Dual Frequency",  //4
            "Step Tri Frequency"  //5
    };


    private static final String TAG2 = "APPIH: " + EmtxState.class.getSimpleName();

    /**
     * Broadcast after the last gauge record is stored, or 500 ms after the device reports the same
     * nonzero record count as the records already held.
     */
    public static final String ACTION_GAUGE = "com.talvatra.pigview.StateService.ACTION_GAUGE";
    /**
     * Broadcast 500 ms after the device reports zero gauge records in the fresh-download path of
     * ParseGaugeDownload.
     */
    public static final String NODATA_GAUGE = "com.talvatra.pigview.StateService.NODATA_GAUGE";

    /**
     * Size of the receive buffer; a packet length field above this is treated as corrupt in
     * ParseInputBuffer.
     */
    private static final int MAX_PACKET_SIZE = 1024;

    /**
     * Reassembly buffer; bytes from index 0 up to m_input_buffer_index have been received but not
     * yet consumed.
     */
    private byte[] m_input_buffer;
    private int m_input_buffer_index = 0;

    /**
     * Advances the cached RTC once a second after a time packet; replaced on every time packet and
     * stopped by CloseTimer.
     */
    private Timer m_rtc_update_timer = null;
    /**
     * 3-second watchdog around each gauge record request, restarted by StartDownloadTimer.
     */
    private CountDownTimer m_dwn_timer = null;
    /**
     * One-shot 500 ms delay before a gauge broadcast from ParseGaugeDownload.
     */
    private CountDownTimer m_delay_timer = null;
    /**
     * Watchdog expiries with no reply; reset to 0 when a new download starts, and re-requests stop
     * once it exceeds 3.
     */
    private int gaugedwn_count = 0;
    /**
     * Set by any gauge record reply and cleared when a record request is sent, so the watchdog can
     * tell whether the device answered.
     */
    private boolean  GaugeDwnRequestArrived = false;

    /**
     * Groups every cached part of the device state; each part with a valid flag is marked
     * unreceived by ResetDevState and marked valid by its parser.
     */
    private static class DevState
    {
        public DevInfo info;
        public DevTxCtrl txctrl;
        public DevSlog slog;
        public DevWater water;
        public DevGauge gauge;
        public DevRtc rtc;
        public ProductOptions txoptions;
        public FormatState format_state;
        public GaugeRecords mGaugeRecords;
    };


    /**
     * Identity and version data from the info packet; the fw_ver fields decide every
     * version-dependent packet layout in this class.
     */
    public static class DevInfo
    {
        public boolean valid;

        public int prot_ver_major;
        public int prot_ver_minor;
        public int fw_ver_major;
        public int fw_ver_minor;
        public int fw_ver_build;
        public int serial_product_number;

        public int serial_rev_major;
        public int serial_rev_minor;
        public long serial_unit_number;

        /**
         * Read only when firmware major is above 2, otherwise set to 0.
         */
        public long options;
    }
    /**
     * Transmitter control settings plus startup and sensor settings. The setters pick the
     * unsuffixed or P-suffixed fields when Log is 0, and the ntfy_ or S/SS-suffixed fields
     * otherwise.
     */
    public static class DevTxCtrl
    {
        public boolean valid;

        public boolean en;
        public int freq;
        public int amp;
        public int on_time;
        public int off_time;

        public boolean running;
        public boolean error;

        public boolean ntfy_en;
        public int ntfy_freq;
        public int ntfy_amp;
        public int ntfy_on_time;
        public int ntfy_off_time;
        public boolean notify;

        /**
         * Startup group, filled only by the startup packet on firmware major above 2; SUPValid
         * marks it received.
         */
        public int SUP;
        public int SUPTESTTimeOPT;
        public int SUPTESTTIME;
        public int SUPDELAY;
        public int SUPState;

        public boolean SUPValid;

        /**
         * Sensor group, filled only by the sensor packet on firmware major above 2; SNSRValid
         * marks it received.
         */
        public int SNSR;
        public int SNSRPRESSGATE;
        public int SNSRThresh;
        public int SNSRSENSITIVIY;
        public int SNSRSTATE;
        public int SECSTATE;

        public boolean SNSRValid;

        /**
         * Mode and step settings, sent and parsed only in the 35-byte layout used when firmware
         * major is above 2.
         */
        public int ModeP;
        public int freqBP;
        public int freqCP;
        public int lengthMPS;

        public int ModeS;
        public int freqBS;
        public int freqCS;
        public int lengthMPSS;


    }
    public static class DevSlog
    {
        public boolean valid;

        public int ctrl_flgs;
        public int status_index;
    }
    public static class DevWater
    {
        public boolean valid;

        public boolean shutdown_when_no_water;
        public boolean water_detected;
    }
    public static class DevGauge
    {
        public boolean valid;

        public boolean broken;
        public Calendar broken_time;
        public boolean notify_while_broken;
    }
    public static class DevRtc
    {
        public boolean valid;
        public boolean synced;
        public Calendar time;
    }
    /**
     * One downloaded gauge record: index is the device's 1-based record number, Time the raw
     * seconds from the device epoch, and GrogTime that offset turned into a UTC calendar.
     */
    public static class GaugeRecord
    {
        public   int index = 0;
        public   int  Time = 0;
        public   Calendar GrogTime;
    }

    /**
     * Download progress: TotalRecords is the count the device reported, requested_index the
     * 1-based record awaited next, and isProcessOver turns true after the last record is stored.
     */
    public static class GaugeRecords
    {
        public boolean isInitialized = false;
        public boolean isProcessOver = false;
        public int TotalRecords = 0;
        public int requested_index = 0;
        public ArrayList<GaugeRecord> m_records = new ArrayList<>();
    }

    /**
     * Option bits and codes decoded from the options packet; the booleans use the same bit layout
     * that SetOptions writes.
     */
    public static class ProductOptions
    {
        public boolean valid;
        public boolean ProductionMode = false;

        public boolean Acc;
        public boolean Gyro;
        public boolean StdGauge;
        public boolean MultiHitGauge;
        public boolean PressureSensor;
        public boolean TempSensor;
        public boolean ExternalSwitch;
        public boolean RecordBatteryVoltage;
        public boolean Geometry;
        public boolean TimeOptions;

        public int NumPressureSenors;
        public int BatteryType;
        public int NumSeries;

        public int StdSmartGaugeCode;
        public int MultiSmartGaugeCode;
        public int GeometryCode;
        public int PressureTempCode;
        public int SwitchCode;
        public int MultiplePressureTempCode;
        public int DBattCode;
        public int CBattCode;
        public int CR123Code;
        public int LithiumCode;
        public int NumSeries1Code;
        public int NumSeries2Code;
        public int NumSeries3Code;
        public int NumSeries4Code;
        public int NumSeries5Code;
        public int NumSeries6Code;
        public int NumSeries7Code;

    }
    /**
     * Progress of a device format, set from three payload-free incoming action ids and reset to
     * NONE by ResetDevState.
     */
    public enum FormatState
    {
        NONE, STARTED, SUCCESS, FAIL
    }




    private DevState m_dev_state;

    /**
     * Every sub-object is allocated before ResetDevState, which writes through them. ResetDevState
     * then sets the record list to null, so records exist only after a download starts.
     */
    public EmtxState(Context parentContext, Itf tx, DeviceOutputs device_outputs) {
        super(parentContext, tx, device_outputs);

        m_dev_state = new DevState();
        m_dev_state.info = new DevInfo();
        m_dev_state.txctrl = new DevTxCtrl();
        m_dev_state.slog = new DevSlog();
        m_dev_state.water = new DevWater();
        m_dev_state.gauge = new DevGauge();
        m_dev_state.rtc = new DevRtc();
        m_dev_state.txoptions = new ProductOptions();
        m_dev_state.format_state = FormatState.NONE;
        m_dev_state.mGaugeRecords = new GaugeRecords();


        m_input_buffer = new byte[MAX_PACKET_SIZE];

        ResetDevState();
    }
    /**
     * Checks the parts roughly in the order CheckSync requests them. Firmware below 1.3.5 counts
     * as synced once info, tx control and slog are valid, because the version test comes before
     * the options check. For firmware major above 2, the sensor and startup groups are also
     * required.
     */
    @Override
    public boolean IsSynced()
    {
        if(!m_dev_state.info.valid) return false;
        if(!m_dev_state.txctrl.valid) return false;
        if(!m_dev_state.slog.valid) return false;
        // CheckSync does not poll water, gauge or clock status for these versions, so they are not
        // waited for here.
        if(!HasMinimumVersion(1, 3, 5))
            return true;
        if(!m_dev_state.water.valid) return false;
        if(!m_dev_state.gauge.valid) return false;
        if(!m_dev_state.rtc.valid) return false;
        if (!m_dev_state.txoptions.valid) return false;
        if (m_dev_state.info.fw_ver_major > 2) {
            if (!m_dev_state.txctrl.SNSRValid) return false;
            if (!m_dev_state.txctrl.SUPValid) return false;
        }
        return true;
    }

    /**
     * The getters return the live cached objects, so callers see later updates, and any change
     * they make lands in the cache.
     */
    public DevInfo GetInfo()
    {
        return m_dev_state.info;
    }
    public DevTxCtrl GetTxCtrl()
    {
        return m_dev_state.txctrl;
    }
    public DevSlog GetSlog()
    {
        return m_dev_state.slog;
    }
    public DevWater GetWater()
    {
        return m_dev_state.water;
    }
    public ProductOptions GetOptions()
    {
        return m_dev_state.txoptions;
    }

    public DevGauge GetGauge()
    {
        return m_dev_state.gauge;
    }
    public DevRtc GetRtc() { return m_dev_state.rtc; }
    public FormatState GetFormatState() {   return m_dev_state.format_state; }

    /**
     * Each Set* below writes into the cached txctrl object itself, since tmp is the same
     * reference, and then resends the whole control packet. The cache therefore shows the new
     * value before any reply from the device.
     */
    public void SetTxEnable(boolean en)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.en = en;
        SetTxCtrl(tmp);
    }
    public void SetTxFreq(int freq)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.freq = freq;
        SetTxCtrl(tmp);
    }


    /**
     * Freq picks the slot (0 sets freq or ntfy_freq, 1 freqBP or freqBS, 2 freqCP or freqCS), and
     * Log picks the first of each pair when 0 and the second otherwise. For example,
     * SetTxFreq2(5000, 2, 1) sets freqCS to 5000. Any other Freq changes nothing, but a packet is
     * still sent.
     */
    public void SetTxFreq2(int freq, int Freq, int Log)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        if ( Log == 0 ) {
            if ( Freq == 0 )
                tmp.freq = freq;
            else if ( Freq == 1 )
                tmp.freqBP = freq;
            else if ( Freq == 2 )
                tmp.freqCP = freq;
        }
        else {
            if ( Freq == 0 )
                tmp.ntfy_freq = freq;
            else if ( Freq == 1 )
                tmp.freqBS = freq;
            else if ( Freq == 2 )
                tmp.freqCS = freq;
        }
        SetTxCtrl(tmp);
    }

    public void SetTxAmp(int amp)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.amp = amp;
        SetTxCtrl(tmp);
    }
    public void SetTxOnTime(int on_time)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.on_time = on_time;
        SetTxCtrl(tmp);
    }
    public void SetTxOffTime(int off_time)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.off_time = off_time;
        SetTxCtrl(tmp);
    }

    public void SetTxNtfyEnable(boolean ntfy_en)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.ntfy_en = ntfy_en;
        SetTxCtrl(tmp);
    }
    public void SetTxNtfyFreq(int ntfy_freq)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.ntfy_freq = ntfy_freq;
        SetTxCtrl(tmp);
    }
    public void SetTxNtfyAmp(int ntfy_amp)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.ntfy_amp = ntfy_amp;
        SetTxCtrl(tmp);
    }
    public void SetTxNtfyOnTime(int ntfy_on_time)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.ntfy_on_time = ntfy_on_time;
        SetTxCtrl(tmp);
    }
    public void SetTxNtfyOffTime(int ntfy_off_time)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        tmp.ntfy_off_time = ntfy_off_time;
        SetTxCtrl(tmp);
    }


    /**
     * Sets the on time and lowers the step length to Delta only when the step length is larger.
     * For example, lengthMPS 50 with Delta 30 becomes 30, while lengthMPS 20 stays 20.
     */
    public void SetTxOnTime_AND_Delta(int on_time ,int Delta ,int Log)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;

        if ( Log == 0 ) {
            tmp.on_time = on_time;
            if ( tmp.lengthMPS > Delta )
                tmp.lengthMPS = Delta;
        }
        else {
            tmp.ntfy_on_time = on_time;
            if ( tmp.lengthMPSS > Delta )
                tmp.lengthMPSS = Delta;
        }

        SetTxCtrl(tmp);
    }

    /**
     * Unlike SetTxOnTime_AND_Delta, this sets the step length to Delta unconditionally, together
     * with both times.
     */
    public void SetTxOnOFFTimeDelta(int on_time ,int off_time,int Delta ,int Log)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;

        if ( Log == 0 ) {
            tmp.on_time = on_time;
            tmp.off_time = off_time;
            tmp.lengthMPS = Delta;
        }
        else {
            tmp.ntfy_on_time = on_time;
            tmp.ntfy_off_time = off_time;
            tmp.lengthMPSS = Delta;
        }

        SetTxCtrl(tmp);
    }




    /**
     * Serialises tmp in one of three layouts chosen by the cached firmware version. When major is
     * above 2 it uses 35 bytes: 6 header bytes, 1 flag byte, then four 7-byte groups (primary,
     * notify, primary mode/step, secondary mode/step). From 1.3.6 it uses 21 bytes, and below that
     * 14. Until the info packet arrives the version reads as 0.0.0, so the 14-byte layout is used.
     */
    private void SetTxCtrl(DevTxCtrl tmp)
    {
        byte[] packet_bytes;

        // Also true for every major above 2, since HasMinimumVersion compares the major first.
        boolean isNtfySupported = HasMinimumVersion(1, 3, 6);

        if ( m_dev_state.info.fw_ver_major > 2 ) {

            packet_bytes = new byte [35];
            ByteFormat tx = new ByteFormat(packet_bytes);

            // Bit 0x01 carries the transmitter enable and bit 0x02 the notify enable; for example,
            // en true and ntfy_en false gives 0x01.
            int field = 0;
            if( tmp.en )
                field |= 0x01;
            if( tmp.ntfy_en )
                field |= 0x02;

            tx.AddU16BE(0xBD33);                    //header
            // The length field counts the whole packet including the 6 header bytes, which is what
            // ParseInputBuffer checks on incoming packets.
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(6);                         //action id

            // Firmware without notify support gets a zero flag byte whatever en and ntfy_en hold.
            tx.AddU8((short) (isNtfySupported ? field : 0x00));               //field

            tx.AddU16BE(tmp.freq);
            tx.AddU8((short) tmp.amp);
            tx.AddU16BE(tmp.on_time);
            tx.AddU16BE(tmp.off_time);


            tx.AddU16BE(tmp.ntfy_freq);
            tx.AddU8((short) tmp.ntfy_amp);
            tx.AddU16BE(tmp.ntfy_on_time);
            tx.AddU16BE(tmp.ntfy_off_time);

            tx.AddU8((short) tmp.ModeP);
            tx.AddU16BE( tmp.freqBP);
            tx.AddU16BE( tmp.freqCP);
            tx.AddU16BE( tmp.lengthMPS );

            tx.AddU8((short) tmp.ModeS);
            tx.AddU16BE( tmp.freqBS);
            tx.AddU16BE( tmp.freqCS);
            tx.AddU16BE( tmp.lengthMPSS );

        }
        else
        {

            // 21 = 6 + 1 + 7 + 7 and 14 = 6 + 1 + 7, where each 7 is a 2-byte frequency, a 1-byte
            // amplitude and two 2-byte times.
            packet_bytes = new byte [isNtfySupported ? 21 : 14];
            ByteFormat tx = new ByteFormat(packet_bytes);

            int field = 0;
            if( tmp.en )
                field |= 0x01;
            if( tmp.ntfy_en )
                field |= 0x02;

            tx.AddU16BE(0xBD33);                    //header
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(6);                         //action id

            tx.AddU8((short) (isNtfySupported ? field : 0x00));               //field

            tx.AddU16BE(tmp.freq);
            tx.AddU8((short) tmp.amp);
            tx.AddU16BE(tmp.on_time);
            tx.AddU16BE(tmp.off_time);

            if(isNtfySupported)
            {
                tx.AddU16BE(tmp.ntfy_freq);
                tx.AddU8((short) tmp.ntfy_amp);
                tx.AddU16BE(tmp.ntfy_on_time);
                tx.AddU16BE(tmp.ntfy_off_time);
            }
        }

        m_device_outputs.TxData(packet_bytes);
    }

    /**
     * Sends 0x01 or 0x00 under action 9; SetSlog uses the same action id with any byte the caller
     * gives.
     */
    public void SetSlogEnable(boolean enabled)
    {
        byte[] packet_bytes = new byte [7];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(9);

        tx.AddU8((short) (enabled ? 0x01 : 0x00));

        m_device_outputs.TxData(packet_bytes);
    }


    /**
     * Packs the flags into a 32-bit mask after the 6-byte header. It then adds the pressure sensor
     * count, a reserved byte set to 1, battery type, series count and another reserved 1, for 15
     * bytes. For example, Acc, StdGauge and Geometry alone give 1 | 4 | 16384 = 16389.
     */
    public void SetOptions(boolean Acc, boolean Gyro, boolean StdGauge, boolean MultiHitGauge, boolean PressureSensor, boolean TempSensor, boolean ExternalSwitch,
                           boolean RecordBatteryVoltage, boolean Geometry, boolean TimeOptions, short NumPressureSensors, short BatteryType, short NumSeries)
    {
        byte[] packet_bytes = new byte [15];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(37);

        int options = 0;

        // Plain assignment here has the same effect as |= because options starts at 0.
        if(Acc) { options = 1;  }
        if(Gyro) {  options |= 2;  }
        if(StdGauge) {  options |= 4;  }
        if(MultiHitGauge) {  options |= 8;  }
        if(PressureSensor) {  options |= 16;  }
        if(TempSensor) {  options |= 32;   }
        if(ExternalSwitch) {  options |= 64;  }
        if(RecordBatteryVoltage) {  options |= 128;   }
        // Bit 0x8000 between these is left clear; ParseOptions reads that bit back as
        // ProductionMode.
        if(Geometry) {  options |= 16384;  }
        if(TimeOptions) {  options |= 65536;  }

        tx.AddU32BE(options);
        tx.AddU8(NumPressureSensors);
        tx.AddU8((short)1);               //Add Reserved Space

        tx.AddU8(BatteryType);
        tx.AddU8(NumSeries);
        tx.AddU8((short)1);				//Add Reserved Space

        m_device_outputs.TxData(packet_bytes);
    }

    public void SetSlog(short data)
    {
        byte[] packet_bytes = new byte [7];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(9);

        tx.AddU8(data);

        m_device_outputs.TxData(packet_bytes);
    }



    public void SetWaterPowerControl(boolean enabled)
    {
        byte[] packet_bytes = new byte [7];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(12);

        tx.AddU8((short) (enabled ? 0x01 : 0x00));

        m_device_outputs.TxData(packet_bytes);
    }

    public void SetGaugeNotify(boolean enabled)
    {
        byte[] packet_bytes = new byte [7];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(20);

        tx.AddU8((short) (enabled ? 0x01 : 0x00));

        m_device_outputs.TxData(packet_bytes);
    }

    /**
     * Sends the current time as seconds from the device epoch built below, with the phone's time
     * zone offset added so the device holds local time. For example, at UTC+2 the count grows by
     * 7200. getOffset is taken at the current instant, so daylight saving is included.
     */
    public void SyncTime()
    {
        Calendar CurrenTime;
        GregorianCalendar jan_1_2017 = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        jan_1_2017.set(2017, 0, 1, 0, 0, 0);

        CurrenTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // Seconds since 2017-01-01, shifted to local time
        long seconds_utc = (CurrenTime.getTime().getTime() - jan_1_2017.getTime().getTime() )/1000;
        seconds_utc += TimeZone.getDefault().getOffset(CurrenTime.getTime().getTime() ) / 1000;

        byte[] packet_bytes = new byte [11];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(17);

        // Flag byte before the 32-bit seconds value; the time reply parser skips one byte in the
        // same position.
        tx.AddU8((short) 0x01);
        tx.AddU32BE(seconds_utc);

        m_device_outputs.TxData(packet_bytes);
    }

    /**
     * The id is written as a difference, so 25 - 6 = 19 is sent.
     */
    public void SendCmdPowerOff()
    {
        SendEmptyPacket(25 - 6);
    }

    /**
     * Sends action id 27 - 6 = 21; format progress comes back as the three format state packets
     * handled in ParseInputBuffer.
     */
    public void SendCmdFormat()
    {
        SendEmptyPacket(27 - 6);
    }

    /**
     * Starts the request chain; with nothing valid yet, CheckSync asks for the info packet first.
     */
    @Override
    public void Connected() {
        CheckSync();
    }
    /**
     * Copies as much of bytes as fits into the buffer, parses, and repeats until every byte is
     * copied. For example, 1500 bytes into an empty buffer: 1024 are copied and parsed. If the
     * buffer is still full, one byte is dropped to make room and the loop continues with the
     * remaining 476.
     */
    @Override
    public void RxData(byte[] bytes) {
        int current_byte_index = 0;
        int bytes_to_copy;
        while (current_byte_index < bytes.length) {
            bytes_to_copy = bytes.length - current_byte_index;
            if( bytes_to_copy > (m_input_buffer.length - m_input_buffer_index) )
                bytes_to_copy = m_input_buffer.length - m_input_buffer_index;

            System.arraycopy(bytes, current_byte_index, m_input_buffer, m_input_buffer_index, bytes_to_copy);

            current_byte_index += bytes_to_copy;
            m_input_buffer_index += bytes_to_copy;

            ParseInputBuffer();

            //If there's a full m_input_buffer that isn't a valid packet, it's out of sync - throw first byte away and retry
            if (m_input_buffer_index >= m_input_buffer.length) {
                InputBufferDiscard(1);
            }
        }
    }
    /**
     * Works on the front of the buffer each pass. Fewer than 6 bytes, or an incomplete packet,
     * stops the loop to wait for more data. A bad header or impossible length drops one byte and
     * retries, so the stream resyncs byte by byte. A complete packet is dispatched by action id
     * and then removed.
     */
    private void ParseInputBuffer() {
        //Keep running till the m_input_buffer_index isn't a valid packet
        while(true)
        {
            //Packet must be at least header_nnnn(6) bytes
            if(m_input_buffer_index < 6)
                break;

            // A fresh parser over the buffer start each pass, because every discard shifts the
            // next candidate packet to index 0.
            ByteParse rx = new ByteParse(m_input_buffer);

            int header = rx.ReadU16BE();
            if( header != 0xBD33 ) {
                Log.d(TAG, "Unexpected header. First byte discarded.");
                InputBufferDiscard(1);
                continue;
            }

            int packet_length = rx.ReadU16BE();
            // A length below 6 cannot hold the header itself, and one above the buffer size could
            // never be completed.
            if( packet_length < 6 || packet_length > m_input_buffer.length ) {
                Log.d(TAG, "Unexpected packet length. First byte discarded.");
                InputBufferDiscard(1);
                continue;
            }
            // Header and length look valid but the rest has not arrived; breaking keeps the
            // partial packet in place for the next RxData call.
            if(m_input_buffer_index < packet_length)
            {
                //We have <packet_length bytes, so it can't be a valid packet
                break;
            }

            // The payload parsers continue reading from here, right after the 6 header bytes.
            int action_id = rx.ReadU16BE();

            // Unknown action ids match no case, and their packet is still discarded below.
            switch(action_id) {
                case 0x0001:
                    ParseInputBufferInfoUpdate(rx);
                    break;
                case 0x0007:
                    ParseInputBufferTxCtrlUpdate(rx);
                    break;
                case 0x000A:
                    ParseInputBufferSlogUpdate(rx);
                    break;
                case 0x000D:
                    ParseInputBufferWaterUpdate(rx);
                    break;
                case 0x000F:
                    ParseInputBufferGaugeUpdate(rx);
                    break;
                case 0x0012:
                    ParseInputBufferTimeUpdate(rx);
                    break;
                case 0x0016:
                    // Format progress packets carry no payload; only the state changes and the
                    // outputs refresh.
                    m_dev_state.format_state = FormatState.STARTED;
                    m_device_outputs.Update();
                    break;
                case 0x0017:
                    m_dev_state.format_state = FormatState.SUCCESS;
                    m_device_outputs.Update();
                    break;
                case 0x0018:
                    m_dev_state.format_state = FormatState.FAIL;
                    m_device_outputs.Update();
                    break;
                case 0x001B:
                    ParseStartupUpdate(rx);
                    break;
                case 0x001E:
                    ParseSENSORUpdate(rx);
                    break;
                case 0x0020:
                    ParseGaugeDownload(rx);
                    break;
                case 0x0022:
                    ParseGaugeDownloadUpdate(rx);
                    break;
                case 0x0026:
                    ParseOptions(rx);
                    break;

            }

            // Removes exactly packet_length bytes whatever the payload parser read, so the next
            // packet starts at index 0.
            InputBufferDiscard(packet_length);
        }
    }



    /**
     * Drops the first c bytes and moves the rest to the front. For example, with 10 bytes held and
     * c = 4, bytes 4..9 move to 0..5 and the index becomes 6. A count at or above the held bytes
     * empties the buffer.
     */
    private void InputBufferDiscard(int c)
    {
        if(c >= m_input_buffer_index)
        {
            m_input_buffer_index = 0;
        }
        else
        {
            m_input_buffer_index -= c;
            System.arraycopy(m_input_buffer, c, m_input_buffer, 0, m_input_buffer_index);
        }
    }

    /**
     * Compares the cached firmware version against maj.min.build field by field, most significant
     * first. For example, 1.4.0 against 1.3.6 returns true at the minor step, 1.3.5 against 1.3.6
     * returns false at the build step, and an equal version returns true.
     */
    private boolean HasMinimumVersion(int maj, int min, int build)
    {
        if(m_dev_state.info.fw_ver_major < maj) return false;
        if(m_dev_state.info.fw_ver_major > maj) return true;
        if(m_dev_state.info.fw_ver_minor < min) return false;
        if(m_dev_state.info.fw_ver_minor > min) return true;
        if(m_dev_state.info.fw_ver_build < build) return false;

        return true;
    }



    /**
     * Marks every cached part as unreceived and drops the gauge records, so IsSynced is false and
     * CheckSync starts again from the info request.
     */
    private void ResetDevState()
    {
        m_dev_state.info.valid = false;
        m_dev_state.txctrl.valid = false;
        m_dev_state.slog.valid = false;
        m_dev_state.water.valid = false;
        m_dev_state.gauge.valid = false;
        m_dev_state.rtc.synced = false;
        m_dev_state.rtc.valid = false;
        m_dev_state.txoptions.valid = false;
        m_dev_state.format_state = FormatState.NONE;
        m_dev_state.mGaugeRecords.isInitialized = false;
        m_dev_state.mGaugeRecords.isProcessOver = false;
        m_dev_state.mGaugeRecords.m_records = null;
    }

    /**
     * Reads protocol major and minor, then firmware major, minor and build as single bytes. Then
     * come the product number and two revision words, a 32-bit unit number and, only for firmware
     * major above 2, a 32-bit options word. The version stored here decides how every later packet
     * is read and written.
     */
    private void ParseInputBufferInfoUpdate(ByteParse rx)
    {
        m_dev_state.info.prot_ver_major = rx.ReadU8();
        m_dev_state.info.prot_ver_minor = rx.ReadU8();
        m_dev_state.info.fw_ver_major = rx.ReadU8();
        m_dev_state.info.fw_ver_minor = rx.ReadU8();
        m_dev_state.info.fw_ver_build = rx.ReadU8();
        m_dev_state.info.serial_product_number = rx.ReadU16BE();
        m_dev_state.info.serial_rev_major = rx.ReadU16BE();
        m_dev_state.info.serial_rev_minor = rx.ReadU16BE();
        m_dev_state.info.serial_unit_number = rx.ReadU32BE();
        if ( m_dev_state.info.fw_ver_major > 2 )
            m_dev_state.info.options = rx.ReadU32BE();
        else
            m_dev_state.info.options = 0;
        m_dev_state.info.valid = true;

        Log.v(TAG, "<- Info");


        CheckSync();

        m_device_outputs.Update();
    }

    /**
     * The first byte is a flag byte: bit 0x01 is the enable and 0x02 the notify enable. For
     * firmware major above 2 the full layout is read, including a status byte (0x01 running, 0x04
     * error, 0x08 notify) and both mode/step groups.
     */
    private void ParseInputBufferTxCtrlUpdate(ByteParse rx)
    {

        short field = rx.ReadU8();

        if( m_dev_state.info.fw_ver_major > 2 ) {

            m_dev_state.txctrl.en = (field & 0x01) == 0x01;
            m_dev_state.txctrl.freq = rx.ReadU16BE();
            m_dev_state.txctrl.amp = rx.ReadU8();
            m_dev_state.txctrl.on_time = rx.ReadU16BE();
            m_dev_state.txctrl.off_time = rx.ReadU16BE();
            m_dev_state.txctrl.ntfy_en = (field & 0x02) == 0x02;
            m_dev_state.txctrl.ntfy_freq = rx.ReadU16BE();
            m_dev_state.txctrl.ntfy_amp = rx.ReadU8();
            m_dev_state.txctrl.ntfy_on_time = rx.ReadU16BE();
            m_dev_state.txctrl.ntfy_off_time = rx.ReadU16BE();

            field = rx.ReadU8();
            m_dev_state.txctrl.running = (field & 0x01) == 0x01;
            m_dev_state.txctrl.error = (field & 0x04) == 0x04;
            m_dev_state.txctrl.notify = (field & 0x08) == 0x08;

            m_dev_state.txctrl.ModeP = rx.ReadU8();
            m_dev_state.txctrl.freqBP = rx.ReadU16BE();
            m_dev_state.txctrl.freqCP = rx.ReadU16BE();
            m_dev_state.txctrl.lengthMPS = rx.ReadU16BE();
            m_dev_state.txctrl.ModeS = rx.ReadU8();
            m_dev_state.txctrl.freqBS = rx.ReadU16BE();
            m_dev_state.txctrl.freqCS = rx.ReadU16BE();
            m_dev_state.txctrl.lengthMPSS = rx.ReadU16BE();
            Log.d(TAG2, "New Settings Arrived");
        }
        else
        {

            m_dev_state.txctrl.en = (field & 0x01) == 0x01;
            m_dev_state.txctrl.freq = rx.ReadU16BE();
            m_dev_state.txctrl.amp = rx.ReadU8();
            m_dev_state.txctrl.on_time = rx.ReadU16BE();
            m_dev_state.txctrl.off_time = rx.ReadU16BE();

            // From 1.3.6 the notify group and status byte follow the primary group. Below that
            // only the primary group exists, and en is forced to true whatever the flag says.
            if (HasMinimumVersion(1, 3, 6)) {
                m_dev_state.txctrl.ntfy_en = (field & 0x02) == 0x02;
                m_dev_state.txctrl.ntfy_freq = rx.ReadU16BE();
                m_dev_state.txctrl.ntfy_amp = rx.ReadU8();
                m_dev_state.txctrl.ntfy_on_time = rx.ReadU16BE();
                m_dev_state.txctrl.ntfy_off_time = rx.ReadU16BE();

                field = rx.ReadU8();
                m_dev_state.txctrl.running = (field & 0x01) == 0x01;
                m_dev_state.txctrl.error = (field & 0x04) == 0x04;
                m_dev_state.txctrl.notify = (field & 0x08) == 0x08;
            } else {
                m_dev_state.txctrl.en = true;
            }

            //turn on tx notify when supported; the device answers with a new TxCtrl update
            if (HasMinimumVersion(1, 3, 6) && !m_dev_state.txctrl.ntfy_en) {
                Log.v(TAG, "Enabling Tx Notify");
                SetTxNtfyEnable(true);
                // Returning before valid is set keeps tx control unreceived, so the reply to the
                // enable request is what completes it.
                return;
            }
        }
        m_dev_state.txctrl.valid = true;

        Log.v(TAG, "<- TxCtrl");


        CheckSync();

        m_device_outputs.Update();
    }

    private void ParseInputBufferSlogUpdate(ByteParse rx)
    {
        // Two single bytes: control flags, then status index.
        m_dev_state.slog.ctrl_flgs = rx.ReadU8();
        m_dev_state.slog.status_index = rx.ReadU8();
        m_dev_state.slog.valid = true;

        Log.v(TAG, "<- SLog");


        CheckSync();

        m_device_outputs.Update();
    }

    /**
     * Only bit 0x01 of each byte is used: the first for shutdown without water, the second for
     * water detected.
     */
    private void ParseInputBufferWaterUpdate(ByteParse rx)
    {
        short field0 = rx.ReadU8();
        short field1 = rx.ReadU8();
        m_dev_state.water.shutdown_when_no_water = (field0 & 0x01) == 0x01;
        m_dev_state.water.water_detected = (field1 & 0x01) == 0x01;
        m_dev_state.water.valid = true;

        Log.v(TAG, "<- Water");


        CheckSync();

        m_device_outputs.Update();
    }
    /**
     * Reads a broken byte (only exactly 0x01 counts as broken) and a 32-bit seconds offset from
     * the device epoch. From 1.3.6 it also reads a byte whose bit 0x01 is notify-while-broken. For
     * example, an offset of 86400 gives a broken_time one day after the epoch.
     */
    private void ParseInputBufferGaugeUpdate(ByteParse rx)
    {
        short broken = rx.ReadU8();
        long broken_seconds = rx.ReadU32BE();

        short field1 = HasMinimumVersion(1, 3, 6) ? rx.ReadU8() : 0x00;

        m_dev_state.gauge.broken = broken == 0x01;
        m_dev_state.gauge.broken_time = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        m_dev_state.gauge.broken_time.set(2017, 0, 1, 0, 0, 0);
        // Calendar.add takes an int amount, hence the cast of the 32-bit value.
        m_dev_state.gauge.broken_time.add(Calendar.SECOND, (int)broken_seconds);
        m_dev_state.gauge.notify_while_broken = (field1 & 0x01) == 0x01;
        m_dev_state.gauge.valid = true;

        Log.v(TAG, "<- Gauge");


        CheckSync();

        m_device_outputs.Update();
    }

    /**
     * Skips one leading byte, then turns a 32-bit seconds offset from the device epoch into a UTC
     * calendar, the same way gauge broken times are decoded.
     */
    private void ParseInputBufferTimeUpdate(ByteParse rx)
    {
        rx.ReadU8();

        long seconds = rx.ReadU32BE();

        m_dev_state.rtc.time = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        m_dev_state.rtc.time.set(2017, 0, 1, 0, 0, 0);
        m_dev_state.rtc.time.add(Calendar.SECOND, (int)seconds);
        m_dev_state.rtc.valid = true;

        // Cancelling first leaves a single ticker, so repeated time packets do not make the cached
        // clock advance faster.
        if(m_rtc_update_timer != null)
            m_rtc_update_timer.cancel();
        m_rtc_update_timer = new Timer();
        // First run after 1 s, then every 1 s on the Timer's own thread. The increment is posted
        // to the UI thread, so rtc.time and Update are only touched there.
        m_rtc_update_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Dispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cached clock stops advancing once the RTC part is marked unreceived.
                        if(m_dev_state.rtc.valid) {
                            m_dev_state.rtc.time.add(Calendar.SECOND, 1);
                            m_device_outputs.Update();
                        }
                    }
                });
            }
        }, 1000, 1000);

        Log.v(TAG, "<- Time");

        CheckSync();

        m_device_outputs.Update();
    }

    /**
     * Builds a 6-byte packet with no payload (header, length 6, action id), the form of every
     * request CheckSync sends.
     */
    private void SendEmptyPacket(int action_id)
    {
        byte[] packet_bytes = new byte [6];
        ByteFormat tx = new ByteFormat(packet_bytes);

        tx.AddU16BE(0xBD33);
        tx.AddU16BE(packet_bytes.length);
        tx.AddU16BE(action_id);

        m_device_outputs.TxData(packet_bytes);
    }

    /**
     * The same request CheckSync sends when the options part is missing.
     */
    public void RequestOptions()
    {
        SendEmptyPacket(39);
    }

    /**
     * Sends one request for the first part still not valid: info, tx control, slog, options, then
     * from 1.3.5 water, gauge and clock, then for major above 2 sensor and startup. Each parser
     * calls this again after storing its part, so each reply triggers the next request until
     * nothing is missing.
     */
    private void CheckSync()
    {
        if(!m_dev_state.info.valid) {
            SendEmptyPacket(0);
            return;
        }
        if(!m_dev_state.txctrl.valid) {
            SendEmptyPacket(5);
            return;
        }
        if(!m_dev_state.slog.valid) {
            SendEmptyPacket(8);
            return;
        }
        if(!m_dev_state.txoptions.valid) {
            SendEmptyPacket(39);
            return;
        }

        if(!HasMinimumVersion(1, 3, 5))
        {
            //starting with 1.3.5, we poll for water/gauge status. Older versions just won't get updates there
            return;
        }
        if(!m_dev_state.water.valid) {
            SendEmptyPacket(11);
            return;
        }
        if(!m_dev_state.gauge.valid) {
            SendEmptyPacket(14);
            return;
        }
        if(!m_dev_state.rtc.valid) {
            SendEmptyPacket(16);
            return;
        }

        // The sensor and startup groups exist only for firmware major above 2; their parsers are
        // reached through action ids 0x001E and 0x001B.
        if ( m_dev_state.info.fw_ver_major > 2 ) {
            if (!m_dev_state.txctrl.SNSRValid) {
                SendEmptyPacket(28);
                return;
            }
            if (!m_dev_state.txctrl.SUPValid) {
                SendEmptyPacket(25);
                return;
            }
        }

        if(!m_dev_state.rtc.synced) {
            return;
        }

    }


    /**
     * For firmware major above 2, reads a 16-bit value, an option byte, a 16-bit test time, a
     * 32-bit delay and a state byte. Otherwise nothing is read, but CheckSync and Update still
     * run.
     */
    private void ParseStartupUpdate(ByteParse rx)
    {
        if ( m_dev_state.info.fw_ver_major > 2 )
        {
            m_dev_state.txctrl.SUP = rx.ReadU16BE();
            m_dev_state.txctrl.SUPTESTTimeOPT = rx.ReadU8();
            m_dev_state.txctrl.SUPTESTTIME = rx.ReadU16BE();
            m_dev_state.txctrl.SUPDELAY = (int)rx.ReadU32BE();
            m_dev_state.txctrl.SUPState = rx.ReadU8();
            m_dev_state.txctrl.SUPValid = true;


        }
        Log.v(TAG, "<- Slave Startup Update");
        CheckSync();
        m_device_outputs.Update();
    }

    /**
     * Decodes the 32-bit mask bit by bit (0x01 to 0x80, 0x4000, 0x8000 for ProductionMode, and
     * 0x10000). It then reads the sensor count, a reserved byte, battery type, series count,
     * another reserved byte and seventeen 16-bit codes. Unlike the other parsers, it calls
     * CheckSync but not Update.
     */
    private void ParseOptions(ByteParse rx)
    {
        long Options;

        Options = rx.ReadU32BE();

        if( (Options & 0x00000001)!= 0x00000000 )  { m_dev_state.txoptions.Acc = true; }else{m_dev_state.txoptions.Acc = false; }
        if( (Options & 0x00000002)!= 0x00000000 )  { m_dev_state.txoptions.Gyro = true; }else{m_dev_state.txoptions.Gyro = false; }
        if( (Options & 0x00000004)!= 0x00000000 )  { m_dev_state.txoptions.StdGauge = true; }else{m_dev_state.txoptions.StdGauge = false; }
        if( (Options & 0x00000008)!= 0x00000000 )  { m_dev_state.txoptions.MultiHitGauge = true; }else{m_dev_state.txoptions.MultiHitGauge = false; }
        if( (Options & 0x00000010)!= 0x00000000 )  { m_dev_state.txoptions.PressureSensor = true; }else{m_dev_state.txoptions.PressureSensor = false; }
        if( (Options & 0x00000020)!= 0x00000000 )  { m_dev_state.txoptions.TempSensor = true; }else{m_dev_state.txoptions.TempSensor = false; }
        if( (Options & 0x00000040)!= 0x00000000 )  { m_dev_state.txoptions.ExternalSwitch = true; }else{m_dev_state.txoptions.ExternalSwitch = false; }
        if( (Options & 0x00000080)!= 0x00000000 )  { m_dev_state.txoptions.RecordBatteryVoltage = true; } else{m_dev_state.txoptions.RecordBatteryVoltage = false; }
        if( (Options & 0x00004000)!= 0x00000000 )  { m_dev_state.txoptions.Geometry = true; } else{ m_dev_state.txoptions.Geometry = false; }
        if( (Options & 0x00008000)!= 0x00000000 )  { m_dev_state.txoptions.ProductionMode = true; } else{ m_dev_state.txoptions.ProductionMode = false; }
        if( (Options & 0x00010000)!= 0x00000000)  { m_dev_state.txoptions.TimeOptions = true; } else{m_dev_state.txoptions.TimeOptions = false; }

        m_dev_state.txoptions.NumPressureSenors = rx.ReadU8();
        rx.ReadU8();        //reserved

        m_dev_state.txoptions.BatteryType = rx.ReadU8();
        m_dev_state.txoptions.NumSeries = rx.ReadU8();

        rx.ReadU8();        //reserved

        m_dev_state.txoptions.StdSmartGaugeCode = rx.ReadU16BE();
        m_dev_state.txoptions.MultiSmartGaugeCode = rx.ReadU16BE();
        m_dev_state.txoptions.GeometryCode = rx.ReadU16BE();
        m_dev_state.txoptions.PressureTempCode = rx.ReadU16BE();
        m_dev_state.txoptions.SwitchCode = rx.ReadU16BE();
        m_dev_state.txoptions.MultiplePressureTempCode = rx.ReadU16BE();
        m_dev_state.txoptions.DBattCode = rx.ReadU16BE();
        m_dev_state.txoptions.CBattCode = rx.ReadU16BE();
        m_dev_state.txoptions.CR123Code = rx.ReadU16BE();
        m_dev_state.txoptions.LithiumCode = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries1Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries2Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries3Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries4Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries5Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries6Code = rx.ReadU16BE();
        m_dev_state.txoptions.NumSeries7Code = rx.ReadU16BE();

        m_dev_state.txoptions.valid = true;

        CheckSync();


    }



    /**
     * For firmware major above 2, reads a 16-bit sensor value, a pressure gate byte, a 16-bit
     * threshold, a sensitivity byte and two state bytes. Otherwise nothing is read, but CheckSync
     * and Update still run.
     */
    private void ParseSENSORUpdate(ByteParse rx)
    {
        if ( m_dev_state.info.fw_ver_major > 2 )
        {
            m_dev_state.txctrl.SNSR = rx.ReadU16BE();
            m_dev_state.txctrl.SNSRPRESSGATE = rx.ReadU8();
            m_dev_state.txctrl.SNSRThresh = rx.ReadU16BE();
            m_dev_state.txctrl.SNSRSENSITIVIY = rx.ReadU8();
            m_dev_state.txctrl.SNSRSTATE = rx.ReadU8();
            m_dev_state.txctrl.SECSTATE = rx.ReadU8();
            m_dev_state.txctrl.SNSRValid = true;

        }
        Log.v(TAG, "<- Slave SENSOR Update");
        CheckSync();
        m_device_outputs.Update();
    }


    /**
     * Handles the record count packet, only for firmware major above 2. If a count is already held
     * and there is no standard gauge: a differing nonzero count restarts the download from record
     * 1, an equal count with records present reuses them, and a zero count does nothing. Otherwise
     * the new count replaces TotalRecords: above zero starts a download from record 1, and zero
     * clears the records and broadcasts NODATA_GAUGE after 500 ms.
     */
    private void ParseGaugeDownload(ByteParse rx)
    {
        if ( m_dev_state.info.fw_ver_major > 2 )
        {
            Log.e(TAG2, "Parsing Gauge Download");
            short record_count = rx.ReadU8();

            if ( ( m_dev_state.mGaugeRecords.TotalRecords != 0 ) && (!m_dev_state.txoptions.StdGauge) )
            {

                if ( record_count != 0 )
                {


                    if ( (m_dev_state.mGaugeRecords.TotalRecords != record_count ) || (m_dev_state.txoptions.StdGauge) )
                    {
                        ClearGuaugeRecords();
                        m_dev_state.mGaugeRecords.TotalRecords = record_count;
                        m_dev_state.mGaugeRecords.isInitialized = true;
                        // The capacity only sizes the list; it starts empty and fills as records
                        // arrive.
                        m_dev_state.mGaugeRecords.m_records = new ArrayList<GaugeRecord>(record_count);
                        // Resetting the timeout counter gives the new download its full set of
                        // retries.
                        gaugedwn_count = 0;
                        m_dev_state.mGaugeRecords.requested_index = 1;

                        GaugeDownload_RecRequest(1);
                    }
                    else
                    {
                        if (m_dev_state.mGaugeRecords.m_records != null )
                        {
                            // The cached records are reused; ACTION_GAUGE goes out when the 500 ms
                            // timer finishes, and onTick does nothing.
                            m_delay_timer = new CountDownTimer(500, 100) {

                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    m_device_outputs.BroadcastAction(ACTION_GAUGE);
                                    m_delay_timer = null;
                                }
                            }.start();
                            m_device_outputs.Update();
                        }
                    }

                }


            }
            else
            {
                Log.e(TAG2, "Parsing Gauge Download 2");
                m_dev_state.mGaugeRecords.TotalRecords = record_count;
                if ( m_dev_state.mGaugeRecords.TotalRecords > 0)
                {
                    Log.e(TAG2, "Parsing Gauge Download 3");

                    m_dev_state.mGaugeRecords.isInitialized = true;
                    m_dev_state.mGaugeRecords.m_records = new ArrayList<GaugeRecord>(m_dev_state.mGaugeRecords.TotalRecords);
                    gaugedwn_count = 0;
                    m_dev_state.mGaugeRecords.requested_index = 1;

                    GaugeDownload_RecRequest(1);
                }
                else
                {

                    ClearGuaugeRecords();
                    m_delay_timer = new CountDownTimer(500, 100) {

                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            m_device_outputs.BroadcastAction(NODATA_GAUGE);
                            m_delay_timer = null;
                        }
                    }.start();

                }
            }




        }
    }


    /**
     * Returns the download to its empty state. m_records becomes null, so getGaugeRecord needs a
     * later download to create the list again.
     */
    private void ClearGuaugeRecords()
    {
        m_dev_state.mGaugeRecords.isInitialized = false;
        m_dev_state.mGaugeRecords.TotalRecords = 0;
        m_dev_state.mGaugeRecords.requested_index = 0;
        m_dev_state.mGaugeRecords.isProcessOver = false;
        m_dev_state.mGaugeRecords.m_records = null;
    }


    /**
     * Each reply carries a 1-based record index and a 32-bit seconds offset. A matching index is
     * appended, then either the next index is requested or, after the last one, isProcessOver is
     * set and ACTION_GAUGE broadcast. For example, with TotalRecords 3, replies 1, 2 and 3 arrive
     * in turn and the third ends the download.
     */
    private void ParseGaugeDownloadUpdate(ByteParse rx)
    {
        if ( m_dev_state.info.fw_ver_major > 2 )
        {
            Log.e(TAG2, "Parsing Gauge Record ! ");
            // Set for any record reply, matching or not, so the watchdog counts it as an answer.
            GaugeDwnRequestArrived = true;
            short record_count = rx.ReadU8();

            long seconds = rx.ReadU32BE();
            GaugeRecord Temp = new GaugeRecord();
            if ( record_count == m_dev_state.mGaugeRecords.requested_index )
            {
                Temp.index = record_count;
                Temp.Time = (int)seconds;


                Temp.GrogTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
                Temp.GrogTime.set(2017, 0, 1, 0, 0, 0);
                Temp.GrogTime.add(Calendar.SECOND, Temp.Time);

                m_dev_state.mGaugeRecords.m_records.add(Temp);
                Log.e(TAG2, "Adding Record");
                if ( m_dev_state.mGaugeRecords.requested_index < m_dev_state.mGaugeRecords.TotalRecords )
                {
                    m_dev_state.mGaugeRecords.requested_index++;
                    Log.e(TAG2, "Received Wrong Page. Requesting again !");
                    GaugeDownload_RecRequest(m_dev_state.mGaugeRecords.requested_index);
                }
                else
                {
                    Log.e(TAG2, "Sending broadcast");
                    m_dev_state.mGaugeRecords.isProcessOver = true;
                    m_device_outputs.BroadcastAction(ACTION_GAUGE);
                    m_device_outputs.Update();
                }

            }
            else
            {
                // Wrong index: the awaited record is asked for again and requested_index does not
                // advance.
                GaugeDownload_RecRequest(m_dev_state.mGaugeRecords.requested_index);
            }


        }
    }



    /**
     * Starts a download by sending action 31 with no payload; ParseGaugeDownload handles the count
     * packet that then drives the record requests.
     */
    public void GaugeDownloadRequest()
    {
        if ( m_dev_state.info.fw_ver_major > 2 ) {
            byte[] packet_bytes = new byte[6];
            ByteFormat tx = new ByteFormat(packet_bytes);

            tx.AddU16BE(0xBD33);
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(31);
            m_device_outputs.TxData(packet_bytes);
        }
    }

    /**
     * Clears the arrival flag and restarts the 3 s watchdog before sending action 33 with the
     * index as one byte, so a missing reply leads to a resend.
     */
    public void GaugeDownload_RecRequest(int index)
    {
        if ( m_dev_state.info.fw_ver_major > 2 ) {
            Log.e(TAG2, "Sending Request");
            GaugeDwnRequestArrived = false;
            StartDownloadTimer();
            byte[] packet_bytes = new byte[7];
            ByteFormat tx = new ByteFormat(packet_bytes);

            tx.AddU16BE(0xBD33);
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(33);
            tx.AddU8((short)index);
            m_device_outputs.TxData(packet_bytes);
        }

    }


    /**
     * Drops the local records, then sends action 35 with no payload.
     */
    public void GaugeClear_RecRequest()
    {
        if ( m_dev_state.info.fw_ver_major > 2 ) {
            Log.e(TAG2, "Sending Request");
            ClearGuaugeRecords();
            byte[] packet_bytes = new byte[6];
            ByteFormat tx = new ByteFormat(packet_bytes);

            tx.AddU16BE(0xBD33);
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(35);
            m_device_outputs.TxData(packet_bytes);
        }

    }



    /**
     * Cancels any running watchdog so only the newest request is timed. If 3 s pass with no reply,
     * gaugedwn_count rises and the same index is requested again while the download is unfinished.
     * Once the count passes 3 (the fourth silent expiry), no further request is sent. A reply in
     * time leaves the timer to expire doing nothing.
     */
    public void StartDownloadTimer()
    {
        if(m_dwn_timer != null)
        {
            m_dwn_timer.cancel();
            m_dwn_timer = null;
        }

        m_dwn_timer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                Log.e(TAG2, "Timer On Finish");
                if ( GaugeDwnRequestArrived == false  )
                {
                    m_dwn_timer = null;
                    GaugeDwnRequestArrived = false;
                    gaugedwn_count++;
                    if ( gaugedwn_count  > 3 )
                    {
                        m_dwn_timer = null;
                        Log.e(TAG2, "Too many timeouts");
                    }
                    else
                    {
                        // After the last record, isProcessOver is true, so a late expiry stops
                        // here instead of requesting again.
                        if ( !m_dev_state.mGaugeRecords.isProcessOver  )
                        {
                            Log.e(TAG2, "Requesting again !");
                            GaugeDownload_RecRequest(m_dev_state.mGaugeRecords.requested_index);
                        }
                        else
                        {
                            m_dwn_timer = null;
                            Log.e(TAG2, "We are done. stopping timer");
                        }

                    }
                }


            }
        }.start();
    }




    /**
     * The count from the last record count packet, which can be ahead of the records stored so
     * far.
     */
    public int GetGaugeRecTotalSize()
    {
        return  m_dev_state.mGaugeRecords.TotalRecords;
    }


    /**
     * index is zero-based into the stored list, so getGaugeRecord(0) returns the record the device
     * numbered 1; the list exists only while a download has created it.
     */
    public GaugeRecord getGaugeRecord(int index)
    {
        return m_dev_state.mGaugeRecords.m_records.get(index);
    }


    /**
     * For firmware major above 2, sends 6 header bytes + 2 + 1 + 2 + 4 = 15, in the order the
     * startup parser reads its first four fields. The cached values are not changed here.
     */
    public void SetStartup(int SUP ,int SUPOpt,int SUPTest,int SUPDELAY)
    {
        if ( m_dev_state.info.fw_ver_major > 2 )
        {
            byte[] packet_bytes = new byte [15];
            ByteFormat tx = new ByteFormat(packet_bytes);

            tx.AddU16BE(0xBD33);                    //header
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(26);                         //action id
            tx.AddU16BE(SUP);
            tx.AddU8((short)SUPOpt);
            tx.AddU16BE(SUPTest);
            tx.AddU32BE(SUPDELAY);

            m_device_outputs.TxData(packet_bytes);
        }
    }

    /**
     * 12 = 6 header bytes + 2 + 1 + 2 + 1, in the order of the first four fields the sensor parser
     * reads; the two state bytes are not sent.
     */
    public void SetSensor(int SNSR ,int SPRESSGate,int Sthres,int Sens)
    {
        if ( m_dev_state.info.fw_ver_major > 2 ) {
            byte[] packet_bytes = new byte[12];
            ByteFormat tx = new ByteFormat(packet_bytes);

            tx.AddU16BE(0xBD33);                    //header
            tx.AddU16BE(packet_bytes.length);
            tx.AddU16BE(29);                         //action id
            tx.AddU16BE(SNSR);
            tx.AddU8((short) SPRESSGate);
            tx.AddU16BE((short) Sthres);
            tx.AddU8((short) Sens);

            m_device_outputs.TxData(packet_bytes);
        }

    }

    /**
     * Log 0 sets ModeP and any other value ModeS; both reach the device only in the 35-byte layout
     * of SetTxCtrl.
     */
    public void SetMode(short Mode,int Log)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        if ( Log == 0 )
            tmp.ModeP = Mode;
        else
            tmp.ModeS = Mode;


        SetTxCtrl(tmp);
    }

    /**
     * Same selection as SetMode, here for the step length fields.
     */
    public void SetStepSize(int Delta,int Log)
    {
        DevTxCtrl tmp = m_dev_state.txctrl;
        if ( Log == 0  )
            tmp.lengthMPS = Delta;
        else
            tmp.lengthMPSS = Delta;


        SetTxCtrl(tmp);
    }


    /**
     * Logs the cached tx values, with the ntfy_ and S-suffixed fields labelled as secondary.
     */
    private void PrintNewSettingsLog()
    {
        Log.v(TAG2, "Primary state = " + m_dev_state.txctrl.en);
        Log.v(TAG2, "Primary Mode = " + m_dev_state.txctrl.ModeP);
        Log.v(TAG2, "Primary Freq = " + m_dev_state.txctrl.freq + "Hz");
        Log.v(TAG2, "Primary FreqB = " + m_dev_state.txctrl.freqBP+ "Hz");
        Log.v(TAG2, "Primary FreqC = " + m_dev_state.txctrl.freqCP+ "Hz");
        Log.v(TAG2, "Primary Duty On = " + m_dev_state.txctrl.on_time + "ms");
        Log.v(TAG2, "Primary Duty OFF = " + m_dev_state.txctrl.off_time + "ms");
        Log.v(TAG2, "Primary lengthMPS = " + m_dev_state.txctrl.lengthMPS);
        Log.v(TAG2, "  ");

        Log.v(TAG2, "Secondary state = " + m_dev_state.txctrl.ntfy_en);
        Log.v(TAG2, "Secondary Freq = " + m_dev_state.txctrl.ntfy_freq+ "Hz");
        Log.v(TAG2, "Secondary FreqB = " + m_dev_state.txctrl.freqBS+ "Hz");
        Log.v(TAG2, "Secondary FreqC = " + m_dev_state.txctrl.freqCS+ "Hz");
        Log.v(TAG2, "Secondary Duty ON = " + m_dev_state.txctrl.ntfy_on_time + "ms");
        Log.v(TAG2, "Secondary Duty OFF = " + m_dev_state.txctrl.ntfy_off_time + "ms");
        Log.v(TAG2, "Secondary lengthMPSS = " + m_dev_state.txctrl.lengthMPSS);
        Log.v(TAG2, "  ");
    }
    private void PrintNewStartupLogs()
    {
        Log.v(TAG2, "SUP = " + m_dev_state.txctrl.SUP);
        Log.v(TAG2, "SUPTESTTimeOPT = " + m_dev_state.txctrl.SUPTESTTimeOPT);
        Log.v(TAG2, "SUPTESTTIME = " + m_dev_state.txctrl.SUPTESTTIME + "ms");
        Log.v(TAG2, "SUPDELAY = " + m_dev_state.txctrl.SUPDELAY+ "ms");
    }

    private void PrintNewSensorLogs()
    {
        Log.v(TAG2, "SNSR = " + m_dev_state.txctrl.SNSR);
        Log.v(TAG2, "SNSRThresh = " + m_dev_state.txctrl.SNSRThresh);
        Log.v(TAG2, "SNSRSENSITIVIY = " + m_dev_state.txctrl.SNSRSENSITIVIY );
    }

    /**
     * SOURCE 0 sends the tx control, startup and sensor packets in that order; 1, 2 and 3 send one
     * of them each; any other value sends nothing. tmp is sent as given, so the cache changes only
     * if tmp is the object GetTxCtrl returned.
     */
    public void SetNewSettinghs( DevTxCtrl tmp ,int SOURCE)
    {
        if ( SOURCE == 0 )
        {
            SetTxCtrl(tmp);
            SetStartup(tmp.SUP ,tmp.SUPTESTTimeOPT,tmp.SUPTESTTIME,tmp.SUPDELAY);
            SetSensor(tmp.SNSR ,tmp.SNSRPRESSGATE,tmp.SNSRThresh,tmp.SNSRSENSITIVIY);

        }
        else if ( SOURCE == 1 )
        {
            SetTxCtrl(tmp);
        }
        else if ( SOURCE == 2 )
        {
            SetStartup(tmp.SUP ,tmp.SUPTESTTimeOPT,tmp.SUPTESTTIME,tmp.SUPDELAY);
        }
        else if ( SOURCE == 3 )
        {
            SetSensor(tmp.SNSR ,tmp.SNSRPRESSGATE,tmp.SNSRThresh,tmp.SNSRSENSITIVIY);
        }
    }

    /**
     * Only the RTC ticker is stopped and released here; the gauge watchdog and delay timers are
     * left as they are.
     */
    public void CloseTimer()
    {
        if(m_rtc_update_timer != null) {
            m_rtc_update_timer.cancel();
            m_rtc_update_timer = null;
        }
    }




}
