package com.talvatra.pigview.device_state;

import android.os.CountDownTimer;
import android.util.Log;
import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.TrFifo;

public class ApexAgmState extends DeviceState
{
    private final static String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    /**
     * Shared by all instances. It gates whether 100 Hz mag blocks reach the pressure receiver.
     */
    private static volatile boolean BFSK = false;

    private DevState m_dev_state;

    /* Data Managers */
    private EmrxManagerTimeseries m_manager_mag_timeseries;
    private EmrxManagerTimeseries m_manager_elf_real_timeseries;
    private EmrxManagerTimeseries m_manager_elf_imag_timeseries;
    private EmrxManagerTimeseries m_manager_raw_timeseries;

    private EmrxManagerMagRssi m_manager_mag_rssi;
    private EmrxManagerBfsk32bPressureReceiver m_manager_pressure_receiver;
    private EmrxManagerMagSpectrum m_manager_mag_spectrum;
    private EmrxManagerGeoAudio m_manager_geo_audio;
    private EmrxManagerTimeseries m_manager_timeseries_geo;

    private int UpdateCount =0;

    private EmrxDecimator m_magnetic_decimator;

    private boolean        PreviousMagEn;
    /**
     * Indexed 0 to 2 during parsing, so it must hold at least three entries.
     */
    private boolean []PreviousElfEn;

    // Constants
    public final static CharSequence[] POWER_MODES  =  {"Hibernate","Active","Low Power"};
    public final static CharSequence[] CONNECTION_SCHEDULE =  {"Connect Every 30 Minutes","Connect Hourly","Connect Every 2 Hours","Connect Every 4 Hours","Connect Every 8 Hours","Connect Every 12 Hours","Connect Every 16 Hours","Connect Daily"};

    private CountDownTimer m_synch_timer = null;

    /**
     * Holds mag blocks between the parser and the decimator.
     */
    private TrFifo m_Fifo = new TrFifo(200);

    private boolean IntCnxState=false;
    private boolean WebCnxState=false;
    private TrDcBlockF m_dcblk_geo = new TrDcBlockF(0.9999f);


    private void ParseStreamDataV2(ByteParse bp)
    {   float [] local_mag = new float [128];
        float [] local_geo = new float [128];

        // Every field is read in wire order and each read advances the parser, so reordering,
        // adding or dropping a read misaligns every later field and the sample block.
        m_dev_state.info.prot_ver = bp.ReadU16BE();
        // An unsupported protocol version or hardware major revision resets the stored value to 1
        // and skips the rest of the packet. Fields read before this point keep their new values,
        // and the valid flags are not set.
        if (m_dev_state.info.prot_ver != 1)
        {
            m_dev_state.info.prot_ver =1;
            return;
        }
        m_dev_state.info.HW_rev_major = bp.ReadU8();
        if (m_dev_state.info.HW_rev_major != 1)
        {
            m_dev_state.info.HW_rev_major = 1;
            return;
        }



        m_dev_state.info.HW_rev_minor = bp.ReadU8();

        m_dev_state.info.Serial_Product = bp.ReadU32BE();

        m_dev_state.info.ver_major = bp.ReadU8();
        m_dev_state.info.ver_minor = bp.ReadU8();
        m_dev_state.info.ver_build = bp.ReadU8();

        m_dev_state.info.Serial_Unit_Number = bp.ReadU32BE();

        // Dotted form of the big-endian 32-bit address
        long ip = bp.ReadU32BE();
        m_dev_state.info.ip = String.format("%d",(short)((ip>>24)&0xFF));
        m_dev_state.info.ip +=".";
        m_dev_state.info.ip += String.format("%d",(short)((ip>>16)&0xFF));
        m_dev_state.info.ip +=".";
        m_dev_state.info.ip += String.format("%d",(short)((ip>>8)&0xFF));
        m_dev_state.info.ip +=".";
        m_dev_state.info.ip += String.format("%d",(short)(ip&0xFF));

        m_dev_state.info.port = bp.ReadU16BE();

        short commCell = bp.ReadU8();
        m_dev_state.info.COMM_SubCELL  =  bp.ReadU8();
        // With no cell module reported, cell reporting is forced off.
        if(commCell==0)
        {
            m_dev_state.info.COMM_CELL=false;
            m_dev_state.settings.CellReport=0;
        }
        else
        {
            m_dev_state.info.COMM_CELL=true;
        }



        for (int i = 0; i <4; i++)
        {
            if( bp.ReadU8() ==0) m_dev_state.settings.enb_bins[i] = false;
            else  m_dev_state.settings.enb_bins[i] = true;
        }

        for (int i = 0; i <4; i++)
            m_dev_state.settings.freq_bins[i] = bp.ReadU8();

        // The first frequency bin must be zero. Any other value is reset to 0 and the rest of the
        // packet is skipped.
        if(m_dev_state.settings.freq_bins[0]!=0)
        {
            m_dev_state.settings.freq_bins[0] = 0;
            return;
        }

        for (int i = 0; i <4; i++)
           m_dev_state.settings.sensetivity[i] = bp.ReadU8();

        short   rec_mode = bp.ReadU8();
        m_dev_state.settings.record_mode = rec_mode;
        short stream = bp.ReadU8();
        // Only bit 0 of this flag byte and the flag bytes below it is used.
        if((stream &1 )==1) m_dev_state.settings.stream_enable = true;
        else m_dev_state.settings.stream_enable = false;

        short BLE_stream = bp.ReadU8();
        if((BLE_stream &1 )==1) m_dev_state.settings.BLEstream_enable = true;
        else m_dev_state.settings.BLEstream_enable = false;

        short power = bp.ReadU8();
        // An out-of-range power mode or connection schedule requests the default configuration,
        // marks settings invalid, drops the sync timer so CheckSync starts over, and refreshes
        // outputs unless plotting.
        if(power>POWER_MODES.length)
        {
            Log.e(TAG,"Unexpected power mode value while parsing Settings_RESP packet.");
            SendSetDefaultConfig();
            m_dev_state.settings.valid=false;
            m_synch_timer = null;
            CheckSync();
            if ((m_dev_state.settings.Plotting_State) == false)
            {
                m_device_outputs.Update();
            }
            return;
        }
        m_dev_state.settings.power_mode = power;

        short connection_schedule = bp.ReadU8();
        if(connection_schedule>CONNECTION_SCHEDULE.length)
        {
            Log.e(TAG,"Unexpected connection schedule value while parsing Settings_RESP packet.");
            SendSetDefaultConfig();
            m_dev_state.settings.valid=false;
            m_synch_timer = null;
            CheckSync();
            if ((m_dev_state.settings.Plotting_State) == false)
            {
                m_device_outputs.Update();
            }
            return;
        }
        m_dev_state.settings.connection_schedule = connection_schedule;

        m_dev_state.settings.detection_cnt = bp.ReadU8();

        m_dev_state.settings.time_year = bp.ReadU32BE();
        m_dev_state.settings.time_month = bp.ReadU8();
        m_dev_state.settings.time_day = bp.ReadU8();
        m_dev_state.settings.time_hour = bp.ReadU8();
        m_dev_state.settings.time_min = bp.ReadU8();
        m_dev_state.settings.time_sec = bp.ReadU8();
        m_dev_state.settings.Detection_State = bp.ReadU8();
        m_dev_state.settings.Battery = bp.ReadU16BE();
        m_dev_state.settings.DB = bp.ReadU8();
        m_dev_state.settings.temperature = bp.ReadU8();
        m_dev_state.settings.PSG_STATE = bp.ReadU8();
        m_dev_state.settings.PSG_SIZE = bp.ReadU8();
        m_dev_state.settings.error_flag = bp.ReadU16BE();
        m_dev_state.settings.comm_mode = bp.ReadU8();

        m_dev_state.settings.mIRState = bp.ReadU8();
        m_dev_state.settings.mMSGState = bp.ReadU8();

        m_dev_state.settings.total_msg = bp.ReadU8();
        m_dev_state.settings.msg_nub = bp.ReadU8();

        if(   m_dev_state.settings.msg_nub>9  ) m_dev_state.settings.msg_nub = 1;
        // Either counter above 9 resets msg_nub to 1.
        if(   m_dev_state.settings.total_msg>9  ) m_dev_state.settings.msg_nub = 1;

        m_dev_state.settings.GPS_Sat = bp.ReadU8();
        m_dev_state.settings.GPS_Lat = bp.ReadU32BE();
        m_dev_state.settings.GPS_Lon = bp.ReadU32BE();
        m_dev_state.settings.GPS_Alt = bp.ReadU32BE();

        m_dev_state.settings.PercentVerify = bp.ReadU8();
        m_dev_state.settings.geogain = bp.ReadU8();

        m_dev_state.settings.IP1 = bp.ReadU8();
        m_dev_state.settings.IP2 = bp.ReadU8();
        m_dev_state.settings.IP3 = bp.ReadU8();
        m_dev_state.settings.IP4 = bp.ReadU8();


        m_dev_state.settings.Port = bp.ReadU16BE();


        // Scale the raw GPS values to degrees; values past the range wrap to negative
        float temp = (float)(90*m_dev_state.settings.GPS_Lat)/(float)0x7FFFFFFF;
        // Raw values map full scale to 90 degrees. For example, 0xC0000000 scales to about 135,
        // which wraps to about -45.
        if(temp > 90)
            temp = (float)temp-180;

        m_dev_state.settings.GPS_Latdeg = temp;

        temp = (float)(180*m_dev_state.settings.GPS_Lon)/(float)0x7FFFFFFF;
        if(temp > 180)
            temp = (float)temp-360;

        m_dev_state.settings.GPS_Londeg = temp;

        m_dev_state.settings.GPS_Altm = m_dev_state.settings.GPS_Alt/1000;


        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.SatAutoDwnState = true;
        else m_dev_state.settings.SatAutoDwnState = false;


        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.isGeoConnected = true;
        else m_dev_state.settings.isGeoConnected = false;

        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.isExtAntConnected = true;
        else m_dev_state.settings.isExtAntConnected = false;

        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.isIntAntFoldedout = true;
        else m_dev_state.settings.isIntAntFoldedout = false;

        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.isIntBattPowered = true;
        else m_dev_state.settings.isIntBattPowered = false;

        stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.FoldAntState = true;
        else m_dev_state.settings.FoldAntState = false;

        m_dev_state.settings.OFFLINENumb =  bp.ReadU16BE();
        m_dev_state.settings.IROFFLINENumb = bp.ReadU16BE();
        m_dev_state.settings.ONLINENumb = bp.ReadU16BE();

        m_dev_state.settings.Cell_SignalRSSI = bp.ReadU8();
        m_dev_state.settings.Cell_SignalQuality = bp.ReadU8();

        m_dev_state.settings.APNLength = 30;

        // Always reads 30 APN bytes, whatever the stored text length.
        for (int i = 0; i < 30; i++)
            m_dev_state.settings.APN[i] = bp.ReadU8();

        // A length byte of 21 or more reads no phone bytes and leaves the phone array unchanged.
        short tt=bp.ReadU8();
        if(tt<21){
            for (int i = 0; i < tt; i++)
                m_dev_state.settings.phone[i] = bp.ReadU8();
        }
        m_dev_state.settings.CellReport = bp.ReadU8();

        {
            m_dev_state.gain_index = bp.ReadU8();
        }
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnTrigger = true;
        else m_dev_state.settings.BeepOnTrigger = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnDetect = true;
        else m_dev_state.settings.BeepOnDetect = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnPeriodic = true;
        else m_dev_state.settings.BeepOnPeriodic = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.FastPulsed = true;
        else m_dev_state.settings.FastPulsed = false;
        m_dev_state.settings.RegistrationStatus = bp.ReadU8();

        StringBuilder ActiveCarrier_Builder = new StringBuilder();
        // Always consumes 20 bytes. Zero bytes are skipped rather than ending the name, so text
        // after a zero is still appended.
        for (int i = 0; i < 20; i++)
        {
            char temp_char = (char) bp.ReadU8();
            if(temp_char!=0) ActiveCarrier_Builder.append(temp_char);
        }
        m_dev_state.settings.ActiveCarrier = ActiveCarrier_Builder.toString() ;



        m_dev_state.settings.DiskSize = bp.ReadU32BE();
        m_dev_state.settings.DiskUse = bp.ReadU32BE();

        m_dev_state.info.CellModuleType =  (byte) bp.ReadU8();

        // The checksum covers bytes from offset 6 up to the current read position, which is the
        // end of the settings fields and before the samples.
        getChecksumShort(bp.GetByteArrayCopy(6,bp.GetDataIndex()));


        // Samples arrive as interleaved mag/geo pairs; keep a big-endian copy in the stream buffer
        short temp_short;
        // 128 pairs fill 512 bytes of Buff1 as mag high, mag low, geo high, geo low. Dividing by
        // 32767 gives about -1.00003 to 1.0, with -32768 giving the low end.
        for (int i = 0; i < 128; i++) {
            temp_short = bp.ReadS16LE();
            m_dev_state.mStreamData.Buff1[4*i]=(byte)(temp_short>>8);
            m_dev_state.mStreamData.Buff1[4*i+1]=(byte)(temp_short);
             local_mag[i]=(float)temp_short/32767.0f;

            temp_short = bp.ReadS16LE();
            m_dev_state.mStreamData.Buff1[4*i+2]=(byte)(temp_short>>8);
            m_dev_state.mStreamData.Buff1[4*i+3]=(byte)(temp_short);

            local_geo[i]=(float)temp_short/32767.0f;
        }
        // One trailing byte after the samples is consumed and not used.
        bp.ReadU8();

        // DC is removed from the geo block before both the timeseries and the audio manager see
        // it, so both get the same filtered data.
        local_geo =  m_dcblk_geo.Compute(local_geo);
        m_manager_timeseries_geo.InputData(local_geo);
        m_manager_geo_audio.Input1KhzData(local_geo);

        // The whole mag block is queued and the FIFO is drained in the same call, so the decimator
        // sees blocks in arrival order and nothing is left queued between packets.
        m_Fifo.Put(local_mag);
        while(m_Fifo.HasData())
        {
           m_magnetic_decimator.Input1KhzData(m_Fifo.Get());

            // Feed the data managers:
            while (m_magnetic_decimator.IsRawDataAvailable())
            {
                float [] local_1k = m_magnetic_decimator.Output100HzBlock();
                m_manager_mag_spectrum.Input100HzData(local_1k);
                m_manager_mag_rssi.Input100HzData (local_1k);
                // BFSK is static, so this gate applies to every instance at once.
                if(BFSK==true) m_manager_pressure_receiver.Input100HzData(local_1k);

            }

            while (m_magnetic_decimator.IsRawNoDcDataAvailable())
            {
                float [] local_1k = m_magnetic_decimator.OutputRawNoDc();
                m_manager_raw_timeseries.InputData(local_1k);
            }

            while (m_magnetic_decimator.IsMagDataAvailable())
            {
                float [] local_1k = m_magnetic_decimator.OutPutProcessedMAG100Hz();
                m_manager_mag_timeseries.InputData(local_1k);

            }

            while (m_magnetic_decimator.IsELFDataAvailable())
            {
                // Note that ELF data is interleaved as real,imag for the entire
                // ELF data set.
                float [] local_1k = m_magnetic_decimator.OutputInterleavedRealImagELF100Hz();
                // Separate the Real & Imaginary, pass to the data managers.
                float [] local_real = new float[local_1k.length / 2];
                float [] local_imag = new float[local_1k.length / 2];
                int j=0;
                // Assumes an even-length block. For example, [r0,i0,r1,i1] splits into real
                // [r0,r1] and imag [i0,i1].
                for (int i = 0; i <local_1k.length; i+=2)
                {
                    local_real[j] =  local_1k[i];
                    local_imag[j] =  local_1k[i+1];
                    j++;
                }

                m_manager_elf_real_timeseries.InputData(local_real);
                m_manager_elf_imag_timeseries.InputData(local_imag);


            }





        }

        // Both valid flags are set only after a packet has been parsed through to the end.
        m_dev_state.info.valid  = true;
        m_dev_state.settings.valid = true;
        if ((m_dev_state.settings.Plotting_State) == false)
        {

           // Outputs refresh at once when any of the four enable flags changed since the last
           // packet. Otherwise the post-increment makes the refresh happen on every 21st unchanged
           // packet: counts 0 through 19 skip, and count 20 refreshes and resets.
           if (((PreviousMagEn == m_dev_state.settings.enb_bins[0])&&((PreviousElfEn[0] == m_dev_state.settings.enb_bins[1])))&&((PreviousElfEn[1] == m_dev_state.settings.enb_bins[2]))&&((PreviousElfEn[2] == m_dev_state.settings.enb_bins[3]))) {
               if (UpdateCount++ >= 20)
               {
                  m_device_outputs.Update();
                  UpdateCount=0;

               }
           }
           else
               {

                   m_device_outputs.Update();
                   UpdateCount=0;
               }




        }


        // The flags are stored after the comparison above, so the next packet is compared against
        // this one.
        PreviousMagEn = m_dev_state.settings.enb_bins[0];
        PreviousElfEn[0] = m_dev_state.settings.enb_bins[1];
        PreviousElfEn[1] = m_dev_state.settings.enb_bins[2];
        PreviousElfEn[2] = m_dev_state.settings.enb_bins[3];
        boolean temp1 = m_dev_state.mconnection.UDPStream;
        if((IntCnxState)&&(WebCnxState)&&(m_dev_state.settings.WebForward)&&(m_dev_state.settings.WebRealtimeForward)&&(m_dev_state.settings.comm_mode!=1))
        {
            short comm_mode = m_dev_state.settings.comm_mode;
        }
    }
}
