package com.talvatra.pigview.device_state;
import android.os.CountDownTimer;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Host-side state for one device: it builds command frames and parses incoming ones. Every frame
 * is the 0xBD24 sync word, a 16-bit big-endian length of the whole frame including these 6 header
 * bytes, a 16-bit message type, then the payload.
 */
public class ApexAgmState extends DeviceState {
    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private static final String TAG10 = "StreamingP " + ApexAgmState.class.getSimpleName();


    // Host State
    private CountDownTimer m_synch_timer = null;
    private Calendar RawDownLoadStart,RawDownLoadEnd;

    //Input Data State
    private int m_input_buffer_index = 0;
    private byte[] m_input_buffer;
    private DevState m_dev_state;

    private Calendar PassageDownloadStartDate = Calendar.getInstance();
    private Calendar PassageDownloadEndDate   = Calendar.getInstance();
  // Device Output/Inputs
    /*-------------------------------------------------------------------------.
	| Function:           [SET_SERIAL]                                         |
	| Description:        [Command to set device cell serial parameters]       |
	`-------------------------------------------------------------------------*/

    public boolean SetSerial( String apn, String user,
            String pass,    String SMS) {
        int apn_len = apn.length();
        int user_len = user.length();
        int pass_len = pass.length();
        int SMS_len = SMS.length();
        byte[] apn_array = apn.getBytes();
        byte[] user_array = user.getBytes();
        byte[] pass_array = pass.getBytes();
        byte[] SMS_array = SMS.getBytes();
        // The frame is 6 header bytes plus, for each of the four fields, a one-byte length and its
        // bytes. For example, APN "abc" with the other three empty gives 6 + 4 + 3 = 13 bytes.
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2
                + 1 + apn_len
                + 1 + user_len
                + 1 + pass_len
                + 1 + SMS_len
        ]);

        dout.AddU16BE(0xBD24);
        // The length field holds the whole frame size, header included, taken from the allocated
        // buffer, so the allocation must match exactly what is written.
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0009); /* HEADER_SCI_DEVICE_SERIAL */

        /* APN Length | APN */
        dout.AddU8((short) apn_len);
        for (int i = 0; i < apn_len; i++)
            dout.AddU8(apn_array[i]);

        /* User Length | User */
        dout.AddU8((short) user_len);
        for (int i = 0; i < user_len; i++)
            dout.AddU8(user_array[i]);

        /* Password Length | Password */
        dout.AddU8((short) pass_len);
        for (int i = 0; i < pass_len; i++)
            dout.AddU8(pass_array[i]);

        /* SMS Phone Number */
        dout.AddU8((short) SMS_len);
        for (int i = 0; i < SMS_len; i++)
            dout.AddU8(SMS_array[i]);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
        return true;
    }

    /*-------------------------------------------------------------------------.
	| Function:           [SD_FORMAT]                                          |
	| Description:        [Command to Reformat SD Card]                        |
	`-------------------------------------------------------------------------*/

    public void SDFormat() {
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2
                + 1         ]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0012); /* HEADER_SCI_DEVICE_SD_FORMAT */
        dout.AddU8((short)0x01);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    public void SetCellModemType(byte type)
    {
        ByteFormat dout = new ByteFormat(  new byte[2 + 2 + 2 + 1]);
        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0029); /* HEADER_SCI_CELL_MODEM_TYPE */
        dout.AddU8(type);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    public void RequestDeleteRawAGMFiles()
    {
        ByteFormat dout = new ByteFormat( new byte[2 + 2 + 2 + 1]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x002A); /* HEADER_SCI_DELETE_RAW_AGM */
        dout.AddU8((short)0x01);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }
    /*-------------------------------------------------------------------------.
	| Function:           [Clear Offline]                                      |
	| Description:        [Command to clear the device offline state]          |
	`-------------------------------------------------------------------------*/

    public void ClearOFFLINE() {
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2 + 1         ]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0013); /* HEADER_SCI_DEVICE_OFFLINE */
        dout.AddU8((short) 0x01);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }


    /*-------------------------------------------------------------------------.
	| Function:           [Use Three Press Counts]                             |
	| Description:        [Command to set three press start on or off]         |
	`-------------------------------------------------------------------------*/

    public void SetThreePress( boolean state)
    {
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2 + 1]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x002D); /* HEADER_SCI_SET_THREE_TRIGGER_START */
        if(state)
            dout.AddU8((short) 1);
        else
            dout.AddU8((short) 0);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }
    /*-------------------------------------------------------------------------.
	| Function:           [SET_TIME]                                           |
	| Description:        [Command to Set the device Time]                     |
	`-------------------------------------------------------------------------*/

    public void SetTime() {
        DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The pattern with Locale.US always gives 19 ASCII characters in UTC, so the frame is 6 +
        // 1 + 19 = 26 bytes.
        byte[] Datetime = dfmt.format(new Date()).getBytes();
        int Datelen = Datetime.length;

        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2
                + 1 + Datelen]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0011); /* HEADER_SCI_DEVICE_SET_TIME */
        dout.AddU8((short) Datelen);

        /* Date String Bytes */
        for (int i = 0; i < Datelen; i++)
            dout.AddU8(Datetime[i]);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    /*-------------------------------------------------------------------------.
	| Function:           [Set  Frequency Bin]                                 |
	| Description:        [Command to Set Individual Bin Frequencies]          |
	`-------------------------------------------------------------------------*/
    public void EnbleFreqBin(int bin_number) {
        // These setters change m_dev_state.settings in place, so each value also rides along in
        // every later settings frame. The bin index is not range-checked here.
        DevSettings dset = m_dev_state.settings;

        // Set the given bin enabled
        dset.enb_bins[bin_number    ] = true;

        // Send out the settings
        SetSettings( dset );
    }


    public void SetBeep( boolean trig,boolean det,boolean PSG)
    {
        DevSettings dset = m_dev_state.settings;
        dset.BeepOnTrigger = trig;
        dset.BeepOnDetect  = det;
        dset.BeepOnPeriodic = PSG;

        // Send out the settings
        SetSettings( dset );
    }

    public void SetThreePressStart( boolean state)
    {
        SetThreePress(state);
    }
    public void SetFastPulsed(boolean state)
    {
        DevSettings dset = m_dev_state.settings;
        dset.FastPulsed = state;

        // Send out the settings
        SetSettings( dset );
    }


    public void SetFreqBin( short range,short sense,int bin)
    {
        DevSettings dset = m_dev_state.settings;
        dset.freq_bins[bin] = range;

        // An out-of-range sensitivity falls back to 1 here, while SetMagneticBin falls back to 0
        // and lets negatives through.
        if(sense > 6 || sense < 0)
            sense = 1;

        dset.sensetivity[bin] = sense;
        // Set the given bin enabled
        dset.enb_bins[bin    ] = true;

        // Send out the settings
        SetSettings( dset );
    }


    // v------( DISABLE_FREQ_BIN )------v //
    public void DisableFreq(int bin_number) {
        DevSettings dset = m_dev_state.settings;

        // Set the given bin disabled
        dset.enb_bins[bin_number    ] = false;

        // Send out the settings
        SetSettings( dset );
    }

    // v------( SET_RECORD_MODE )------v //
    public void SetRecordMode(short record_mode) {
        DevSettings dset = m_dev_state.settings;

        // Limit the mode value within expected range
        if (record_mode != 0) record_mode = 2;

        // Set setting value
        dset.record_mode = record_mode;

        // Send out the settings packet
        SetSettings( dset );
    }
    // v------( SET_PSG_STATE )------v //
    public void SetPSGState(short state) {
        DevSettings dset = m_dev_state.settings;

        dset.PSG_STATE = state;

        // Send out the settings packet
        SetSettings( dset );
    }

    // v------( SET_PSG_SIZE )------v //
    public void SetPSGSize(short size) {
        DevSettings dset = m_dev_state.settings;

        dset.PSG_SIZE = size;

        // Send out the settings packet
        SetSettings( dset );
    }

    // v------( SET_BLE_STREAM_ENABLE )------v //
    public void SetBLEStreamEnable(boolean enable) {
        DevSettings dset = m_dev_state.settings;

        dset.BLEstream_enable= enable;

        // Send out the settings packet
        SetSettings(dset);
    }


    // v------( SET_POWER_MODE )------v //
    public void SetPowerMode(short power_mode) {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.power_mode = power_mode;

        // Send out the settings packet
        SetSettings( dset );
    }

    // v------( AUDIO_ENABLE )------v //
    public void AudioEnable(boolean power_mode) {
        // Only the local flag changes; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.Audio_enable = power_mode;

    }

    // v------( UPDATE_PLOT_STATE )------v //
    public void UpdatePlotState(boolean power_mode) {
        // Only the local flag changes; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.Plotting_State = power_mode;

    }

    public void StartStreaming() {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        Log.v(TAG10, "Start BLE Streaming");
        dset.BLEstream_enable = true;

        // Send out the settings packet
        SetSettings( dset );
    }

    public void StopStreaming() {
        DevSettings dset = m_dev_state.settings;
        if(!dset.Audio_enable
                && !m_dev_state.mconnection.UDPStream
                && !dset.WebRealtimeForward &&
                !m_dev_state.settings.Plotting_State)
        {
        }

    }
    // Enable Mag Bin
    public void EnableMagneticBin() {
        DevSettings dset = m_dev_state.settings;

        // Set bin 0
        dset.freq_bins[0    ] = 0;
        dset.enb_bins[0    ] = true;

        // Send out the settings packet
        SetSettings( dset );
    }
    // Set Mag Bin
    public void SetMagneticBin(short sensitivity) {
        DevSettings dset = m_dev_state.settings;

        // Set bin 0

        // Check given setting range
        if (sensitivity > 6) sensitivity = 0;

        // Set sensitivity setting
        dset.sensetivity[0  ] = (short) sensitivity;
        dset.freq_bins[0    ] = 0;
        dset.enb_bins[0]      = true;

        // Send out the settings packet
        SetSettings( dset );
    }

    // Disable Mag Bin
    // v------( DISABLE_FREQ_BIN )------v //
    public void DisableMagneticBin() {
        DevSettings dset = m_dev_state.settings;

        // Set the given bin disabled
        dset.freq_bins[0    ] = 0;
        dset.enb_bins[0    ] = false;

        // Send out the settings
        SetSettings( dset );
    }

    // v------( CLEAR_ERROR_FLAGS )------v //
    public void ClearErrorFlags() {
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2 ]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x000F); /* HEADER_SCI_CLEAR_DAQ_ERRORS */

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    // v------( SET_CONNECTION_SCHEDULE )------v //
    public void SetConnectionSchedule(short connection_schedule) {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.connection_schedule = connection_schedule;

        // Send out the settings packet
        SetSettings( dset );
    }
	/*-------------------------------------------------------------------------.
	| Function:           [getChecksum]                                         |
	| Description:        [Calculates the 8-bit checksum of a previously framed]|
	|                     [data packet.]                                        |
	`-------------------------------------------------------------------------*/
    public static byte getChecksum( byte[] data )
    {
        long sum = 0;

        for (int i = 0; i < data.length; i++)
            sum += (data[ i ] & 0xFF);

        // This is a two's-complement checksum: the returned byte makes the unsigned sum of all
        // bytes, itself included, a multiple of 256. Example: bytes summing to 0x1F3 give 0x0D,
        // and 0xF3 + 0x0D = 0x100.
        return (byte) ((-sum) & 0xFF);
    }
    public static short getChecksumShort( byte[] data )
    {
        long sum = 0;

        for (int i = 0; i < data.length; i++)
            sum += (data[ i ] & 0xFF);

        // This is the same sum as getChecksum, but the result is returned as an unsigned 0..255
        // value.
        return (short) ((-sum) & 0xFF);
    }
    /*-------------------------------------------------------------------------.
	| Function:           [SetSettings]                                        |
	| Description:        [Command to set device settings]                     |
	`-------------------------------------------------------------------------*/
    private void SetSettings(DevSettings dset) {
        // Firmware major version 10 and above takes the packed 16-byte settings frame; older
        // versions get the long frame below, with one byte per field.
        if(m_dev_state.info.ver_major  >= 10)SetSettingsShort(dset);
        else {
            ByteFormat dout;
            // With COMM_CELL the PSG state and size bytes are left out, giving 29 bytes: 6 header,
            // 12 bin bytes, record mode, two zero bytes, power mode, schedule, comm mode, four
            // beep flags and the checksum.
            if(m_dev_state.info.COMM_CELL)dout = new ByteFormat(new byte[29]);
            else dout = new ByteFormat(new byte[30] );

            dout.AddU16BE(0xBD24);
            dout.AddU16BE(dout.Buffer().length);
            dout.AddU16BE(0x0004); /* HEADER_SCI_DEVICE_SET_SETTINGS */

            // Bins Enables
            for (int i = 0; i < 4; i++)
            {
                if (!dset.enb_bins[i])
                    dout.AddU8((short) 0); // Freq bin disabled
                else
                    dout.AddU8((short) 1); // Freq bin enabled
            }

                    /* Output frequency bins */
            dout.AddU8(dset.freq_bins[0]);
            dout.AddU8(dset.freq_bins[1]);
            dout.AddU8(dset.freq_bins[2]);
            dout.AddU8(dset.freq_bins[3]);

                    /* Output sensetivity bins */
            dout.AddU8(dset.sensetivity[0]);
            dout.AddU8(dset.sensetivity[1]);
            dout.AddU8(dset.sensetivity[2]);
            dout.AddU8(dset.sensetivity[3]);

                    /* Record mode */
            dout.AddU8(dset.record_mode);
                    /* Empty Values */
            dout.AddU8((short) 0);
            dout.AddU8((short) 0);
            /* Power Mode */
            dout.AddU8(dset.power_mode);

            // In power modes 0 and 2 a schedule above 7 is replaced by 0. The replacement is
            // stored in the shared settings, not just in this frame. The packed form applies no
            // such limit.
            if(dset.power_mode == 0 ||  dset.power_mode == 2)
            {
                if(dset.connection_schedule > 7)
                {
                    dset.connection_schedule = 0;
                }
            }

            dout.AddU8(dset.connection_schedule);
            if(!m_dev_state.info.COMM_CELL) {
                /* PSG State */
                dout.AddU8(dset.PSG_STATE);
                dout.AddU8(dset.PSG_SIZE);
            }
            dout.AddU8(dset.comm_mode);

            // Get Beep Mode
            if(dset.BeepOnTrigger)dout.AddU8((short) 1);
            else dout.AddU8((short) 0);

            if(dset.BeepOnDetect)dout.AddU8((short) 1);
            else dout.AddU8((short) 0);

            if(dset.BeepOnPeriodic)dout.AddU8((short) 1);
            else dout.AddU8((short) 0);

            if(dset.FastPulsed)dout.AddU8((short) 1);
            else dout.AddU8((short) 0);


            // The checksum is taken over the whole buffer before the last byte is written. That
            // slot is still zero from allocation, so it adds nothing to the sum; this must stay
            // the last write.
            dout.AddU8((short)getChecksum(dout.Buffer()));

            // Write data out to the device
            m_device_outputs.TxData(dout.Buffer());
        }
    }
    /*-------------------------------------------------------------------------.
	| Function:           [SetSettingsShort]                                   |
	| Description:        [Command to set device settings in the packed form]  |
	`-------------------------------------------------------------------------*/
    private void SetSettingsShort(DevSettings dset) {
        // Allocate output frame
        ByteFormat dout = new ByteFormat(new byte[16]);

        // Prepare header of the packet
        dout.AddU16BE(0xBD24);
        // The frame is sixteen bytes: 6 header, two 16-bit bin words, power mode, schedule, comm
        // mode, a zero pad, the beep flags and the checksum.
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0025); /* HEADER_SCI_DEVICE_SET_SETTINGS_SHORT */

        // Bins Enables and Freq Bins
        short bins_enables = 0x0000;
        for (int i = 0; i < 4; i++) {
            if (dset.enb_bins[i]) bins_enables |= (0x0001 << i);
            // The sensitivity of bin i goes in three bits starting at bit 4+3*i, above the four
            // enable bits in bits 0-3. Each value must stay within 0..7 or it spills into the next
            // bin. Example: bins 0 and 2 enabled with sensitivities 1,2,3,4 give 0x5 | 0x10 |
            // 0x100 | 0xC00 | 0x8000 = 0x8D15.
            bins_enables |= (dset.sensetivity[i] << (4 + (3 * i)));
        }
        dout.AddU16BE(bins_enables);

        short bins_freqs = 0x0000;
        for (int i = 0; i < 3; i++) {
            // Only bins 1 to 3 carry a frequency here, five bits each at bits 0, 5 and 10; bin 0's
            // frequency is not sent. Values over 31 overlap the next field. Example: frequencies
            // 3, 7, 1 pack to 3 | 0xE0 | 0x400 = 0x4E3.
            bins_freqs |= (short) (dset.freq_bins[i + 1] << (5*i));
        }
        dout.AddU16BE(bins_freqs);

        // Power Mode
        dout.AddU8(dset.power_mode);

        // Connection Schedule
        dout.AddU8(dset.connection_schedule);

        // Communication Mode
        dout.AddU8(dset.comm_mode);

        // Padding
        dout.AddU8((short) 0);

        // Get Beep Mode
        short beep_mode = 0;
        // The beep flags pack into bits 0-3 in the same order the long frame sends them as
        // separate bytes.
        if (dset.BeepOnTrigger) beep_mode |= 0x01;
        if (dset.BeepOnDetect) beep_mode |= (0x01 << 1);
        if (dset.BeepOnPeriodic) beep_mode |= (0x01 << 2);
        if (dset.FastPulsed) beep_mode |= (0x01 << 3);
        dout.AddU8(beep_mode);

        // Add Checksum
        dout.AddU8((short) getChecksum(dout.Buffer()));

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }
    /*-------------------------------------------------------------------------.
	| Function:           [ClearTime]                                          |
	| Description:        [Command to clear received Time]                     |
	`-------------------------------------------------------------------------*/
    // v------( CLEAR_TIME_BUFFER )------v //
    public void ClearTime() {
        // Only the stored string changes; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.newTime     = "Empty";
    }
    // v------( CLEAR_CNT )------v //
    public void ClearCNT() {
        // The 8 payload bytes are never written, so the frame goes out as the 6-byte header and
        // eight zeros, with length 14.
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2 + (2*4) ] );

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x000A ); /* HEADER_SCI_DEVICE_CLEAR_CNT */

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    public void DownloadRawWithinTimeRange( Calendar start, Calendar end)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1 + 1 + 1 + 1 + 1
                + 1 + 1 + 1 + 1 + 1
        ]);

        // The stored copies drop seconds to match the minute resolution sent, but keep their
        // milliseconds.
        RawDownLoadStart = (Calendar) start.clone();
        RawDownLoadEnd = (Calendar) end.clone();

        RawDownLoadStart.set( Calendar.SECOND, 0);
        RawDownLoadEnd.set(Calendar.SECOND, 0);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x002C ); /* HEADER_SCI_DEVICE_DOWNLOAD_RAW_TIME */

        // The year is sent as an offset from 2000 in one byte. MONTH is the Calendar value, which
        // counts January as 0, and seconds are not sent. The frame is 16 bytes: 6 header plus five
        // bytes each for start and end.
        dout.AddU8( (short) ((start.get( Calendar.YEAR ) - 2000)) );
        dout.AddU8( (short) (start.get( Calendar.MONTH )) );
        dout.AddU8( (short) (start.get( Calendar.DAY_OF_MONTH )) );
        dout.AddU8( (short) (start.get( Calendar.HOUR_OF_DAY )) );
        dout.AddU8( (short) (start.get( Calendar.MINUTE )) );

        dout.AddU8( (short) ((end.get( Calendar.YEAR ) - 2000)) );
        dout.AddU8( (short) (end.get( Calendar.MONTH )) );
        dout.AddU8( (short) (end.get( Calendar.DAY_OF_MONTH )) );
        dout.AddU8( (short) (end.get( Calendar.HOUR_OF_DAY)) );
        dout.AddU8( (short) (end.get( Calendar.MINUTE )) );


        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    public void DownloadWithinTimeRange( Calendar start, Calendar end) {

        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1 + 1 + 1 + 1 + 1
                + 1 + 1 + 1 + 1 + 1
        ]);

        // clear() zeroes every field first, so the stored dates keep start and end to the second
        // with zero milliseconds.
        PassageDownloadStartDate.clear();
        PassageDownloadStartDate.set(Calendar.YEAR, start.get(Calendar.YEAR));
        PassageDownloadStartDate.set(Calendar.MONTH, start.get(Calendar.MONTH));
        PassageDownloadStartDate.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
        PassageDownloadStartDate.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
        PassageDownloadStartDate.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
        PassageDownloadStartDate.set(Calendar.SECOND, start.get(Calendar.SECOND));

        PassageDownloadEndDate.clear();
        PassageDownloadEndDate.set(Calendar.YEAR, end.get(Calendar.YEAR));
        PassageDownloadEndDate.set(Calendar.MONTH, end.get(Calendar.MONTH));
        PassageDownloadEndDate.set(Calendar.DAY_OF_MONTH, end.get(Calendar.DAY_OF_MONTH));
        PassageDownloadEndDate.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
        PassageDownloadEndDate.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
        PassageDownloadEndDate.set(Calendar.SECOND, end.get(Calendar.SECOND));

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x0028 ); /* HEADER_SCI_DEVICE_DOWNLOAD_TIME_RANGE */

        dout.AddU8( (short) ((start.get( Calendar.YEAR ) - 2000)) );
        dout.AddU8( (short) (start.get( Calendar.MONTH )) );
        dout.AddU8( (short) (start.get( Calendar.DAY_OF_MONTH )) );
        dout.AddU8( (short) (start.get( Calendar.HOUR_OF_DAY )) );
        dout.AddU8( (short) (start.get( Calendar.MINUTE )) );

        dout.AddU8( (short) ((end.get( Calendar.YEAR ) - 2000)) );
        dout.AddU8( (short) (end.get( Calendar.MONTH )) );
        dout.AddU8( (short) (end.get( Calendar.DAY_OF_MONTH )) );
        dout.AddU8( (short) (end.get( Calendar.HOUR_OF_DAY)) );
        dout.AddU8( (short) (end.get( Calendar.MINUTE )) );


        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }


    public void SendGPS( double lat, double lon, double height)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2 +
                3*8
        ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x000B ); /* HEADER_SCI_DEVICE_GPS */
        // Degrees are scaled by 1e9 and truncated toward zero into signed 64-bit values; for
        // example 45.5 becomes 45,500,000,000.
        dout.AddU64BE( (long) (lat*1000000000));
        dout.AddU64BE( (long) (lon*1000000000));
        dout.AddU64BE( (long) (height*1000000000));

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    /*-------------------------------------------------------------------------.
	| Function:           [SendRqst]                    [SEND_RQST]            |
	| Description:        [Command to send to device to request information]   |
	`-------------------------------------------------------------------------*/
    public void SendRqst( int rqst)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 14         ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        // The request code takes the message-type slot, and 14 zero bytes pad the frame to a fixed
        // 20 bytes.
        dout.AddU16BE( rqst ); /* HEADER_SCI_REQUEST */

        for( int i = 0; i< 14;i++)
            dout.AddU8( (short) 0x00 );

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }



    /*-------------------------------------------------------------------------.
	| Function:           [SendConnectionHearbeatToDevice]                     |
	| Description:        [Send Heartbeat response to device                   |
	`-------------------------------------------------------------------------*/
    public void SendConnectionHearbeatToDevice()
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2        ]);

        dout.AddU16BE( 0xBD24 );
        // The hard-coded 6 equals the buffer size, since the heartbeat has no payload.
        dout.AddU16BE( 6 );
        dout.AddU16BE( 0x0024 ); /* HEADER_SCI_DEVICE_HEARTBEAT */

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    public void EnableCellStream( boolean enable)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1         ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x0015 ); /* HEADER_SCI_DEVICE_CELL_STREAM */

        // Stream state: 2 enables, 1 disables
        if(enable)
            dout.AddU8( (short) 2);
        else
            dout.AddU8( (short) 1);
        m_device_outputs.TxData(dout.Buffer());
    }

    public void CellularPower( boolean enable)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1         ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x0027 );

        // Power state
        if(enable)
            dout.AddU8( (short) 1);
        else
            dout.AddU8( (short) 0);

        m_device_outputs.TxData( dout.Buffer() );
    }
    public void EnableWebForward( boolean enable) {
        // Only the local flag changes; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.WebForward     = enable;

    }

    public void EnableRealtimeWebForward( boolean enable) {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.WebRealtimeForward     = enable;

        if(enable)
        {
            // Enabling also turns on BLE streaming and sends the settings; disabling only clears
            // the flag.
            StartStreaming();
        }

    }
    public void EnableGPSModule( boolean enable)
    {
        // Only the local flag changes; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.GPSMode     = enable;
    }


   
   
    /*-------------------------------------------------------------------------.
	| Function:           [SendFakeGPS]                                        |
	| Description:        [ Message to send fake GPS info to device]           |
	`-------------------------------------------------------------------------*/
    public void SendFakeGPS(double lat,double um,boolean east)
    {
        // Six header bytes, a flag byte (2 when east is true, else 1) and two 32-bit values fill
        // 15 bytes; the sixteenth is sent as zero.
        ByteFormat dout = new ByteFormat( new byte[16]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x0014 ); /* HEADER_SCI_DEVICE_CELL_LOCATION */
        if(east)dout.AddU8( (short) (0x02));
        else dout.AddU8( (short) (0x01));

        // The casts drop any fraction, so lat and um must already be whole-number values.
        dout.AddU32BE( (long) lat);
        dout.AddU32BE( (long) um);
        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }




    /***********************************************************************
     * Connection/Data Handling
     **********************************************************************/
    // Function - Called on connection start
    @Override public void Connected() {
        // Once m_synch_timer is set, later calls skip both the requests and the timer.
        CheckSync();
    }

    // Function - Synch Routine
    private void CheckSync() {
        // Setup synch timer if not already running
        if (m_synch_timer == null) {
            // Check current state (request 0: device info, request 2: device settings)
            if (!m_dev_state.info.valid      )      SendRqst( 0 );
            if (!m_dev_state.settings.valid  )      SendRqst( 2 );

            // Setup timer to send periodic data requests
            m_synch_timer = new CountDownTimer( 4000, 1000 ) {
                @Override public void onTick(long l) { }
                @Override public void onFinish() {
                    if (!m_dev_state.info.valid      )  SendRqst( 0 );
                    if (!m_dev_state.settings.valid  )  SendRqst( 2 );
                }
            }.start();
        }
    }

    /*-------------------------------------------------------------------------.
	| Function:           [RxData]                                             |
	|                                                                          |
	| Description:        [Input processing block for incoming data bytes.     |
	`-------------------------------------------------------------------------*/
    @Override
    public void RxData(byte[] data) {
        // Write data to input buffer in copied loop
        int rxpos = 0;
        while (rxpos < data.length) {
            // Determine copy size
            int csize = data.length - rxpos;
            // Each pass copies no more than the free space left in the input buffer, so large
            // inputs are fed in several chunks with a parse after each.
            if (csize > m_input_buffer.length - m_input_buffer_index)
                csize = m_input_buffer.length - m_input_buffer_index;

            // Copy data to input buffer
            System.arraycopy(data, rxpos, m_input_buffer, m_input_buffer_index, csize);
            rxpos += csize;
            m_input_buffer_index += csize;

            // Run parsing on current buffer
            ParseInputBuffer();

            // Check if any data has become completely invalid
            if (m_input_buffer_index >= m_input_buffer.length)
                InputBufferDiscard(1);
        }
    }

    /*-------------------------------------------------------------------------.
	| Function:           [InputBufferDiscard]                                 |
	|                                                                          |
	| Description:        [Shift data in input buffer to remove stale bytes and|
	|                     align new search                                     |
	`-------------------------------------------------------------------------*/
    private void InputBufferDiscard(int amt) {
        // If buffer is empty, just reset index
        if (amt >= m_input_buffer_index) {
            // Discarding as many bytes as are held, or more, just empties the buffer.
            m_input_buffer_index = 0;
            return;
        }

        // Shift data down in input buffer
        m_input_buffer_index -= amt;
        // System.arraycopy handles overlapping source and destination in the same array as if
        // through a temporary copy, so the shift down is correct.
        System.arraycopy(m_input_buffer, amt, m_input_buffer, 0, m_input_buffer_index);
    }

    /*-------------------------------------------------------------------------.
	| Function:           [ParseInputBuffer]                                   |
	|                                                                          |
	| Description:        [Scan input buffer looking for data and handling     |
	|                     accordingly.]                                        |
	`-------------------------------------------------------------------------*/
    private void ParseInputBuffer() {
        // Nothing is parsed until at least 20 bytes are buffered, although the length check below
        // accepts frames from 6 bytes. A shorter frame waits for following bytes before it is
        // handled.
        int req_size = 20;

        // Loop through input data
        while (m_input_buffer_index >= req_size) {
            // Parse header data in buffer
            ByteParse in_data = new ByteParse(m_input_buffer);
            int Framehead = in_data.ReadU16BE();
            if (Framehead != 0xBD24)    {

                Log.w(TAG, "Unexpected header (SYNC != 0xBD24).");
                // A bad sync word drops a single byte and rescans, so the parser resynchronises
                // byte by byte after noise or a partial frame.
                InputBufferDiscard(1);
                continue;
            }

            // Get data length
            int len_packet = in_data.ReadU16BE();
            // A length below the 6-byte header, or beyond the buffer capacity, cannot be a frame
            // here. The sync match is treated as chance and one byte is dropped.
            if (len_packet < 2 + 2 + 2 || len_packet > m_input_buffer.length) {
                Log.w(TAG, "Unexpected packet length.");
                InputBufferDiscard(1);
                continue;
            }
            if (m_input_buffer_index < len_packet) {
                // For a partial frame, its bytes stay in the buffer and parsing resumes when the
                // next RxData call adds more.
                return; // Continue in next rxdata calls
            }

            // Read Message Type
            int header = in_data.ReadU16BE();

            // Parse packet of given type
            switch (header) {
                case 0x0008: ParseStreamDataV2(in_data);     break;
                case 0x0014:      ParseDownloadComplete(in_data);break;
                case 0x0016:      ParseDownloadRawComplete(in_data);break;
                case 0x0015: ParseDownloadRaw(in_data, len_packet); break;
                case 0x000A:     PassageReceived(in_data);          break;
                case 0x0013: PassageReceivedFullData(in_data);break;
                default: Log.w(TAG, "Received unknown packet id."); break;
            }

            // Shift packet out of buffer
            InputBufferDiscard(len_packet);
        }
    }



};
