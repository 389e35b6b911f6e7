package com.talvatra.pigview.device_state;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;
import com.talvatra.pigview.device_ui.AGMPassageDescription;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// This class manages device state and messages for the Apex AGM devices.
public class ApexAgmState extends DeviceState {

    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();

    /**
     * A settings packet's power mode byte indexes this table.
     */
    public static final CharSequence[] POWER_MODES = { "Hibernate", "Active", "Low Power" };
    public static final CharSequence[] CONNECTION_SCHEDULE = { "Connect Every 30 Minutes", "Connect Hourly", "Connect Every 2 Hours", "Connect Every 4 Hours", "Connect Every 8 Hours", "Connect Every 12 Hours", "Connect Every 16 Hours", "Connect Daily" };

    private float detection_volume = 0.1f;

    private DevState m_dev_state;

    private CountDownTimer m_synch_timer = null;


    private ArrayList<AGMPassageDescription> AGMDescriptionList = new ArrayList<>();
    private MediaPlayer m_DownloadComplete;
    private double PercentRawDownloadComplete = 0;


    // Class to hold relevant device information
    public static class DevInfo {
        public boolean valid;
        public int prot_ver;
        public int HW_rev_major;
        public int HW_rev_minor;
        public long Serial_Product;
        public int ver_major;
        public int ver_minor;
        public int ver_build;
        public long Serial_Unit_Number;
        public byte CellModuleType;
        public String ip;
        public int port;
        public boolean COMM_CELL;
        public short COMM_SubCELL;

        public int RegistrationStatus;
        public String ActiveCarrier;
    }

    /**
     * Fields are read strictly in wire order, so any read added, removed or reordered shifts every
     * later field. The cell flag and the firmware version read here decide which optional blocks
     * follow.
     */
    private void ParseCombinedInfoSetting( ByteParse packet ) {

        // Resets the displayed device time until a new time packet fills it.
        m_dev_state.settings.newTime = "Empty";

        // Parse the Info portion of the packet
        m_dev_state.info.prot_ver = packet.ReadU16BE();
        m_dev_state.info.HW_rev_major = packet.ReadU8();
        m_dev_state.info.HW_rev_minor = packet.ReadU8();
        m_dev_state.info.Serial_Product = packet.ReadU32BE();
        m_dev_state.info.ver_major = packet.ReadU8();
        m_dev_state.info.ver_minor = packet.ReadU8();
        m_dev_state.info.ver_build = packet.ReadU8();
        m_dev_state.info.Serial_Unit_Number = packet.ReadU32BE();


        long tmp_ip = packet.ReadU32BE();

        m_dev_state.info.ip = String.format("%d", (short) ((tmp_ip >> 24) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 16) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 8) & 0xFF))  + "."   +
                              String.format("%d", (short) (tmp_ip & 0xFF));

        m_dev_state.info.port = packet.ReadU16BE();

        short dev_cell_enabled = packet.ReadU8();
        m_dev_state.info.COMM_SubCELL = packet.ReadU8();

        if( dev_cell_enabled == 0 ) {
            m_dev_state.info.COMM_CELL = false;
            m_dev_state.settings.CellReport = 0;
        }
        else
        {
            m_dev_state.info.COMM_CELL = true;

            short apn_len = packet.ReadU8();
            // All apn_len bytes are consumed even past the APN array's size, so the reads after
            // this stay aligned.
            for( int i = 0; i < apn_len; i++ ) {
                short apn_byte = packet.ReadU8();
                if( i < m_dev_state.settings.APN.length )
                    m_dev_state.settings.APN[i] = apn_byte;
            }
        }

        if(m_dev_state.mconnection.TCPLinkTx)sendTCP_info();

        m_dev_state.info.valid = true;
        m_dev_state.mconnection.Ble = true;


        // Parse the Settings portion of the packet

        for( int i = 0; i < 4; i++ )
        {
            short tmp = packet.ReadU8();
            // Any nonzero byte enables the bin.
            if(tmp == 0)
            {
                m_dev_state.settings.enb_bins[i]  = false;
            }
            else
            {
                m_dev_state.settings.enb_bins[i]  = true;
            }

        }

        for( int i = 0; i < 4; i++ )
            m_dev_state.settings.freq_bins[i] = packet.ReadU8();

        for( int i = 0; i < 4; i++ )
            m_dev_state.settings.sensetivity[i] = packet.ReadU8();

        m_dev_state.settings.record_mode = packet.ReadU8();

        short tmp = packet.ReadU8();
        // Only bit 0 matters, and the other bits are ignored.
        m_dev_state.settings.stream_enable = (tmp & 1) == 1;

        tmp = packet.ReadU8();
        m_dev_state.settings.BLEstream_enable = (tmp & 1) == 1;

        tmp = packet.ReadU8();

        // An out-of-range mode stops parsing. Settings are marked invalid and the sync timer is
        // cleared, while the fields already read this pass keep their new values.
        if( tmp > POWER_MODES.length ) {
            Log.e(TAG, "Unexpected power mode value while parsing Settings_RESP packet." );
            m_dev_state.settings.valid = false;
            m_synch_timer = null;
            CheckSync();
            // The UI refresh is skipped while plotting is active.
            if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
            return;
        }

        m_dev_state.settings.power_mode = tmp;

        tmp = packet.ReadU8();

        // Same abort path as the power mode check. Both values are later used as indexes into the
        // tables above.
        if( tmp > CONNECTION_SCHEDULE.length ) {
            Log.e(TAG, "Unexpected connection schedule value while parsing Settings_RESP packet." );
            m_dev_state.settings.valid = false;
            m_synch_timer = null;
            CheckSync();
            if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
            return;
        }

        m_dev_state.settings.connection_schedule = tmp;

        m_dev_state.settings.detection_cnt = packet.ReadU8();

        m_dev_state.settings.time_year = packet.ReadU32BE();
        m_dev_state.settings.time_month = packet.ReadU8();
        m_dev_state.settings.time_day = packet.ReadU8();
        m_dev_state.settings.time_hour = packet.ReadU8();
        m_dev_state.settings.time_min = packet.ReadU8();
        m_dev_state.settings.time_sec = packet.ReadU8();
        m_dev_state.settings.Detection_State = packet.ReadU8();
        m_dev_state.settings.Battery = packet.ReadU16BE();
        m_dev_state.settings.DB = packet.ReadU8();
        m_dev_state.settings.temperature = packet.ReadU8();

        // Cell units send a length-prefixed phone number here, and others send two passage bytes
        // instead, so the layout differs by unit type.
        if(dev_cell_enabled != 0 )
        {
            short num = packet.ReadU8();

            for( int i = 0; i < num; i++ ) {
                short phone_byte = packet.ReadU8();
                if( i < m_dev_state.settings.phone.length )
                    m_dev_state.settings.phone[i] = phone_byte;
            }

        }else
        {
            m_dev_state.settings.PSG_STATE = packet.ReadU8();
            m_dev_state.settings.PSG_SIZE = packet.ReadU8();
        }
        m_dev_state.settings.error_flag = packet.ReadU16BE();
        m_dev_state.settings.comm_mode = packet.ReadU8();
        m_dev_state.settings.mIRState = packet.ReadU8();
        m_dev_state.settings.mMSGState = packet.ReadU8();
        m_dev_state.settings.total_msg = packet.ReadU8();
        m_dev_state.settings.msg_nub = packet.ReadU8();


        if(m_dev_state.settings.msg_nub > 9)m_dev_state.settings.msg_nub = 1;
        if(m_dev_state.settings.total_msg > 9)m_dev_state.settings.msg_nub = 1;


        m_dev_state.settings.GPS_Sat = packet.ReadU8();
        m_dev_state.settings.GPS_Lat = packet.ReadU32BE();
        m_dev_state.settings.GPS_Lon = packet.ReadU32BE();

        m_dev_state.settings.PercentVerify = packet.ReadU8();
        m_dev_state.settings.geogain = packet.ReadU8();


        m_dev_state.settings.IP1 = packet.ReadU8();
        m_dev_state.settings.IP2 = packet.ReadU8();
        m_dev_state.settings.IP3 = packet.ReadU8();
        m_dev_state.settings.IP4 = packet.ReadU8();
        m_dev_state.settings.Port = packet.ReadU16BE();

        // Convert the raw 32-bit GPS values to degrees
        float temp = (m_dev_state.settings.GPS_Lat * 90L) / 2147483647f;
        if (temp > 90)
            temp = temp - 180;

        m_dev_state.settings.GPS_Latdeg = temp;

        // Same mapping with a 360 wrap: raw 3221225472 gives about 270, which becomes -90.
        temp = (m_dev_state.settings.GPS_Lon * 180L) / 2147483647f;
        if (temp > 180)
            temp = temp - 360;

        m_dev_state.settings.GPS_Londeg = temp;

        // Six flag bytes exist only from firmware 2.4 on. Each flag uses bit 0 only.
        if( m_dev_state.info.ver_major > 2 ||
                ( m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 4 ) )
        {
            tmp = packet.ReadU8();
            m_dev_state.settings.SatAutoDwnState = (tmp & (1)) == 1;

            tmp = packet.ReadU8();
            m_dev_state.settings.isGeoConnected = (tmp & (1)) == 1;

            tmp = packet.ReadU8();
            m_dev_state.settings.isExtAntConnected = (tmp & (1)) == 1;

            tmp = packet.ReadU8();
            m_dev_state.settings.isIntAntFoldedout = (tmp & (1)) == 1;

            tmp = packet.ReadU8();
            m_dev_state.settings.isIntBattPowered = (tmp & (1)) == 1;

            tmp = packet.ReadU8();
            m_dev_state.settings.FoldAntState = (tmp & (1)) == 1;
        }

        // Eight more bytes follow only for the firmware versions in this gate, which uses the
        // version parsed earlier in this same packet.
        if(    m_dev_state.info.ver_major > 2    ||
                (m_dev_state.info.ver_major == 2 &&
                m_dev_state.info.ver_minor >= 5  &&  m_dev_state.info.ver_build >= 10)
                )
        {
            m_dev_state.settings.OFFLINENumb = packet.ReadU16BE();
            m_dev_state.settings.IROFFLINENumb = packet.ReadU16BE();
            m_dev_state.settings.ONLINENumb = packet.ReadU16BE();
            m_dev_state.settings.Cell_SignalRSSI = packet.ReadU8();
            m_dev_state.settings.Cell_SignalQuality = packet.ReadU8();
        }

        m_dev_state.settings.RegistrationStatus = packet.ReadU8();

        StringBuilder tmp_string = new StringBuilder();
        // The carrier name is a fixed 20-byte field. Zero bytes are skipped and each byte becomes
        // one char.
        for(int i = 0 ; i < 20 ; i++){
            char next = (char)packet.ReadU8();
            if(next != 0)tmp_string.append(next);
        }
        m_dev_state.settings.ActiveCarrier = tmp_string.toString();

        m_dev_state.settings.valid = true;
        Log.v(TAG, "<- Info & Settings" );
        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();


        if(m_dev_state.mconnection.TCPLinkTx)sendTCP_settings();


        // The follow-up request goes out only after settings are stored, and only for firmware
        // 2.5.10 or later, or 2.6 and later.
        if( m_dev_state.info.ver_major > 2    ||
                (m_dev_state.info.ver_major == 2 &&
                m_dev_state.info.ver_minor > 5  )   ||

                (m_dev_state.info.ver_major == 2 &&
                m_dev_state.info.ver_minor == 5  &&  m_dev_state.info.ver_build >= 10)
                    )

            SendRqst(3);

    }

    /**
     * This reads the same layout as the info portion of ParseCombinedInfoSetting, and the two must
     * change together.
     */
    private void ParseInputBufferInfoUpdate(ByteParse packet) {

        m_dev_state.settings.newTime = "Empty";

        // Parse the Info portion of the packet
        m_dev_state.info.prot_ver = packet.ReadU16BE();
        m_dev_state.info.HW_rev_major = packet.ReadU8();
        m_dev_state.info.HW_rev_minor = packet.ReadU8();
        m_dev_state.info.Serial_Product = packet.ReadU32BE();
        m_dev_state.info.ver_major = packet.ReadU8();
        m_dev_state.info.ver_minor = packet.ReadU8();
        m_dev_state.info.ver_build = packet.ReadU8();
        m_dev_state.info.Serial_Unit_Number = packet.ReadU32BE();


        long tmp_ip = packet.ReadU32BE();

        m_dev_state.info.ip = String.format("%d", (short) ((tmp_ip >> 24) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 16) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 8) & 0xFF))  + "."   +
                              String.format("%d", (short) (tmp_ip & 0xFF));

        m_dev_state.info.port = packet.ReadU16BE();

        short dev_cell_enabled = packet.ReadU8();
        m_dev_state.info.COMM_SubCELL = packet.ReadU8();

        if( dev_cell_enabled == 0 ) {
            m_dev_state.info.COMM_CELL = false;
            m_dev_state.settings.CellReport = 0;
        }
        else
        {
            m_dev_state.info.COMM_CELL = true;
            short apn_len = packet.ReadU8();
            for( int i = 0; i < apn_len; i++ ) {
                short apn_byte = packet.ReadU8();
                if( i < m_dev_state.settings.APN.length )
                    m_dev_state.settings.APN[i] = apn_byte;
            }
        }

        if(m_dev_state.mconnection.TCPLinkTx)sendTCP_info();

        m_dev_state.info.valid = true;
        m_dev_state.mconnection.Ble = true;

        Log.v(TAG, "<- Info" );
        CheckSync();
        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
    }

    private void TimeReceived(ByteParse packet) {

        long year = packet.ReadU32BE();
        short month = packet.ReadU8();
        short day   = packet.ReadU8();
        short hour  = packet.ReadU8();
        short min   = packet.ReadU8();
        short sec   = packet.ReadU8();

        if(m_dev_state.mconnection.TCPLinkTx)TCPTimeReceived(year,month,day,hour,min,sec);

        // Fields are not zero-padded, so month 1 and minute 3 show as 1 and 3.
        m_dev_state.settings.newTime = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day) + "  " + String.valueOf(hour) + ":" + String.valueOf(min) + ":" + String.valueOf(sec);


        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
    }

    // Sums the bytes from Start up to (not including) Length, truncated to 16 bits
    private int CalculateBLEChecksum(ByteParse Packet, int Start, int Length){
        int index = Start;
        long checksum = 0;
        while(index < Length)checksum += Packet.ReadU8AtIndex(index++);
        return (int)(checksum & 0xFFFF);
    }

    /**
     * Returns the live list itself, so callers see and affect later changes to it.
     */
    public ArrayList<AGMPassageDescription> GetAGMDescriptionList(){
        Log.v(TAG,"Getting List");
        return AGMDescriptionList;
    }

    private void ParseDownloadComplete(ByteParse packet) {
        short val = packet.ReadU8();

        // Only a value of 1 plays the sound and shows the message.
        if(val == 1){
            Toast.makeText(m_context,"Download Complete!" ,Toast.LENGTH_LONG).show();
            m_DownloadComplete.setVolume(detection_volume, detection_volume);
            m_DownloadComplete.start() ;
        }
    }

    private void ParseDownloadRawComplete(ByteParse packet) {
        short val = packet.ReadU8();

        if(val == 1){
            Toast.makeText(m_context," Raw Download Complete!" ,Toast.LENGTH_LONG).show();
            m_DownloadComplete.setVolume(detection_volume, detection_volume);
            m_DownloadComplete.start() ;
        }
        //Call making the file
        RecordRawDataToDisk(null,true);
    }

    /**
     * Exactly size bytes are consumed, so size must match the payload left in the packet.
     */
    private void ParseDownloadRaw(ByteParse packet, int size) {
        //Commands as bytes from the AGM

        byte[] tmp_byte_array = new byte[size];

        for(int i = 0; i < size; i++){
            tmp_byte_array[i] = (byte)packet.ReadU8();
        }
        ByteBuffer wrapped = ByteBuffer.wrap(tmp_byte_array);
        RecordRawDataToDisk(wrapped,false);
    }

    public double GetAGMDownloadPercent(){
        return PercentRawDownloadComplete;
    }
}
