package com.talvatra.pigview.device_state;

import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;
import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.TrFifo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApexAgmState extends DeviceState
{
    private static final String TAG = "APPLOG: "+ApexAgmState.class.getSimpleName();
    /**
     * Shared by all instances; volatile so a change from another thread is seen at the next block.
     */
    private static volatile boolean BFSK = false;
    private FileOutputStream fos;
    private int my_index = 0;
    private float detection_volume = 0.10f;

    private DevState m_dev_state;

    private EmrxManagerTimeseries m_manager_raw_timeseries;
    private EmrxManagerTimeseries m_manager_mag_timeseries;
    private EmrxManagerTimeseries m_manager_elf_real_timeseries;
    private EmrxManagerTimeseries m_manager_elf_imag_timeseries;
    private EmrxManagerTimeseries m_manager_timeseries_passage;
    private EmrxManagerTimeseries m_manager_timeseries_passagegeo;
    private EmrxManagerTimeseries m_manager_timeseries_passageelf;
    private EmrxManagerMagRssi m_manager_mag_rssi;
    private EmrxManagerMagSpectrum m_manager_mag_spectrum;
    private EmrxManagerGeoAudio m_manager_geo_audio;
    private MediaPlayer m_detect_sound;

    private EmrxManagerBfsk32bPressureReceiver m_manager_pressure_receiver;

    private EmrxManagerTimeseries m_manager_timeseries_geo;

    private EmrxDecimator m_magnetic_decimator;

    private byte[] CreateGEOPassageUDPPacket()
    {
        byte frame_type = 0x08;
        short datalen = 0x0000;
        int i = 0;

        // The fixed fields take 44 bytes plus one checksum byte, so a DataSize above 2477
        // overflows this 5000-byte buffer. Default big-endian order applies to every field.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(5000);

        mByteBuffer.putInt(0x8CE4F645); // header

        mByteBuffer.putShort(datalen); // length

        mByteBuffer.putInt((int) m_dev_state.info.Serial_Unit_Number);


        mByteBuffer.put(frame_type);

        mByteBuffer.putLong(m_dev_state.PData.detection_time);

        mByteBuffer.putLong(m_dev_state.PData.timestamp);

        // The top bit is always set; a count above 0x7F shares that bit, and anything above 0xFF
        // loses its upper bits in the byte cast.
        mByteBuffer.put((byte) (0x80 | m_dev_state.PData.detection_cnt));
        // Frequency sits in bits 2 to 7 with bit 0 set, so only values 0 to 63 survive the byte
        // cast.
        mByteBuffer.put((byte) ((m_dev_state.PData.detection_freq << 2) | 1));

        mByteBuffer.putInt((int) m_dev_state.PData.lat);
        mByteBuffer.putInt((int) m_dev_state.PData.lon);
        mByteBuffer.putInt((int) m_dev_state.PData.alt);
        mByteBuffer.put((byte) m_dev_state.PData.sat);

        mByteBuffer.putShort((short) m_dev_state.PData.DataSize);

        for (i = 0; i < m_dev_state.PData.DataSize; i++)
        {
            mByteBuffer.putShort(m_dev_state.PData.GeoData[i]);

        }

        // length excludes the 4-byte header and the 2-byte length field
        datalen = (short) (mByteBuffer.position() - 4 - 2);

        // The length is back-patched at offset 4 once the payload size is known; it counts from
        // the serial number through the last sample, not the checksum appended after.
        mByteBuffer.putShort(4, datalen);


        long checksum_temp = 0;

        // 6 = header + length
        for (i = 6; i < mByteBuffer.position(); i++)
        {
            checksum_temp += mByteBuffer.array()[i] & 0xff;
        }

        // The stored byte makes the covered bytes plus the checksum sum to 0xFF modulo 256; e.g. a
        // running sum of 0x1234 keeps 0x34 and stores 0xCB.
        mByteBuffer.put((byte) (0xFF - (checksum_temp & 0xFF)));

        int length = mByteBuffer.position();

        byte[] PacketData = new byte[length];

        System.arraycopy(mByteBuffer.array(), 0, PacketData, 0, PacketData.length);

        return PacketData;
    }

    /**
     * These helpers use the ByteBuffer default big-endian order.
     */
    public byte[] longToBytes(long x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    private byte[] intToBytes(int x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(x);
        return buffer.array();
    }

    private byte[] shortToBytes(short x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(x);
        return buffer.array();
    }

    private byte[] byteToBytes(byte x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put(x);
        return buffer.array();
    }

    private void WriteApexAGMFile(File filepath3)
    {

        int i = 0;
        // The 44 header bytes plus four arrays of DataSize shorts must fit, which limits DataSize
        // to 619 (44 + 8 × 619 = 4996).
        ByteBuffer mByteBuffer = ByteBuffer.allocate(5000);
        // Little-endian, unlike the big-endian UDP packet built from the same passage fields.
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try
        {
            // Opening the stream truncates any existing file at this path.
            fos = new FileOutputStream(filepath3);

            mByteBuffer.putInt(0xABADDABA);//byte 0-3
            mByteBuffer.putShort((short) m_dev_state.info.Serial_Unit_Number);//4-5
            mByteBuffer.putShort((short) m_dev_state.PData.DataSize);//6-7
            mByteBuffer.putInt(15625);//8-11
            mByteBuffer.putLong(m_dev_state.PData.detection_time);//12-19
            mByteBuffer.putLong(m_dev_state.PData.timestamp);//20-27
            mByteBuffer.put((byte) 0);//28
            mByteBuffer.put((byte) m_dev_state.PData.detection_cnt);//29
            mByteBuffer.put((byte) m_dev_state.PData.detection_freq);//30
            mByteBuffer.putInt((int) m_dev_state.PData.lat);//31-34
            mByteBuffer.putInt((int) m_dev_state.PData.lon);//35-38
            mByteBuffer.putInt((int) m_dev_state.PData.alt);//39-42
            mByteBuffer.put((byte) m_dev_state.PData.sat);//43


            for (i = 0; i < m_dev_state.PData.DataSize; i++)
                mByteBuffer.putShort(m_dev_state.PData.MagData[i]);

            for (i = 0; i < m_dev_state.PData.DataSize; i++)
                mByteBuffer.putShort(m_dev_state.PData.ElfRealData[i]);

            for (i = 0; i < m_dev_state.PData.DataSize; i++)
                mByteBuffer.putShort(m_dev_state.PData.ElfImagData[i]);

            for (i = 0; i < m_dev_state.PData.DataSize; i++)
                mByteBuffer.putShort(m_dev_state.PData.GeoData[i]);


            int length = mByteBuffer.position();
            byte[] finalPacketBuffer = new byte[length];
            System.arraycopy(mByteBuffer.array(), 0, finalPacketBuffer, 0, finalPacketBuffer.length);

            fos.write(finalPacketBuffer, 0, finalPacketBuffer.length);

            fos.close();

            Toast.makeText(m_context, "Passage File " + filepath3.getName() + " Written To Disk", Toast.LENGTH_LONG).show();
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(m_context, "Passage File " + filepath3.getName() + " FAILED Write To Disk", Toast.LENGTH_LONG).show();

        }
    }


    private static boolean isExternalStorageReadOnly()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
        {
            return true;
        }
        return false;
    }


    private static boolean isExternalStorageAvailable()
    {
        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports false here and true from
        // isExternalStorageReadOnly.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    /**
     * A passage arrives as several messages that fill the same PData, and only the GEO message
     * (data_type 3) completes it. Each message holds count, frequency, passage type and data type
     * bytes, a 64-bit time, five date bytes, then 500 samples for types 1 to 3.
     */
    private void PassageReceived(ByteParse p)
    {
        float temp_value = 0;
        short passage_satisfaction, passage_type, data_type;
        int i = 0, tmp = 0;

        passage_satisfaction = p.ReadU8();

        m_dev_state.PData.detection_cnt = passage_satisfaction;

        passage_satisfaction = p.ReadU8();

        m_dev_state.PData.detection_freq = passage_satisfaction;


        passage_type = p.ReadU8();

        data_type = p.ReadU8();

        // Type 0 has no ELF channel; unknown types clear all three flags.
        if (passage_type == 0)
        {
            m_dev_state.PData.MAGtrue = true;
            m_dev_state.PData.GEOtrue = true;
            m_dev_state.PData.ELFtrue = false;
        } else if (passage_type == 1)
        {
            m_dev_state.PData.MAGtrue = true;
            m_dev_state.PData.GEOtrue = true;
            m_dev_state.PData.ELFtrue = true;

        } else
        {
            m_dev_state.PData.MAGtrue = false;
            m_dev_state.PData.GEOtrue = false;
            m_dev_state.PData.ELFtrue = false;

        }


        if (data_type == 0x01)
        {
            // The 64-bit time arrives as two big-endian 32-bit words, high word first.
            m_dev_state.PData.detection_time = p.ReadU32BE();
            m_dev_state.PData.detection_time <<= 32;
            m_dev_state.PData.detection_time |= p.ReadU32BE();

            m_dev_state.PData.detection_month = p.ReadU8();
            m_dev_state.PData.detection_day = p.ReadU8();
            m_dev_state.PData.detection_hour = p.ReadU8();
            m_dev_state.PData.detection_min = p.ReadU8();
            m_dev_state.PData.detection_sec = p.ReadU8();
        } else//gps time
        {
            // Every data type except 0x01 writes timestamp, so the ELF and GEO messages each
            // overwrite it.
            m_dev_state.PData.timestamp = p.ReadU32BE();
            m_dev_state.PData.timestamp <<= 32;
            m_dev_state.PData.timestamp |= p.ReadU32BE();

            m_dev_state.PData.timestamp_month = p.ReadU8();
            m_dev_state.PData.timestamp_day = p.ReadU8();
            m_dev_state.PData.timestamp_hour = p.ReadU8();
            m_dev_state.PData.timestamp_min = p.ReadU8();
            m_dev_state.PData.timestamp_sec = p.ReadU8();
        }


        if (data_type == 0x01)
        {
            for (i = 0; i < 500; ++i)
            {
                tmp = p.ReadU16BE();

                int tmpShort = tmp;

                int lower_half = tmpShort & 0xFF;

                tmpShort = tmpShort >> 8;

                tmpShort &= 0xFF;

                int high_bit = ((tmpShort >> 7) & 0x1);

                // Values 0x8000 to 0xFFFF become negative through the short cast; e.g. 0xFF00
                // gives -256, which scales to -0.00390625.
                if (high_bit == 1)
                {
                    // sign-extend negative samples
                    short s = (short) (((tmpShort << 8) | lower_half));

                    temp_value = s;

                }
                else
                {
                    temp_value = (((tmpShort << 8) | lower_half));

                }

                // Dividing by 65536 maps the signed range to [-0.5, 0.5); 0x7FFF gives about
                // 0.49998.
                temp_value = (float) (temp_value / 65536.0);


                m_dev_state.PData.MAG[i] = temp_value;


                // The raw copy keeps the high byte first, as on the wire.
                m_dev_state.PData.MAGByte[i * 2] = (byte) (tmpShort);
                m_dev_state.PData.MAGByte[i * 2 + 1] = (byte) (lower_half);

            }
        } else if (data_type == 0x02)
        {
            for (i = 0; i < 500; ++i)
            {
                tmp = p.ReadU16BE();

                int tmpShort = tmp;

                int lower_half = tmpShort & 0xFF;

                tmpShort = tmpShort >> 8;

                tmpShort &= 0xFF;

                int high_bit = ((tmpShort >> 7) & 0x1);

                if (high_bit == 1)
                {
                    // sign-extend negative samples
                    short s = (short) (((tmpShort << 8) | lower_half));

                    temp_value = s;

                }
                else
                {
                    temp_value = (((tmpShort << 8) | lower_half));

                }

                // ELFtrue comes from the passage type in this same message, so ELF samples of a
                // type 0 passage are stored as zeros.
                if (!m_dev_state.PData.ELFtrue)
                {
                    m_dev_state.PData.ELF[i] = 0;

                    m_dev_state.PData.ELFByte[i * 2] = (byte) (0);
                    m_dev_state.PData.ELFByte[i * 2 + 1] = (byte) (0);

                }
                else
                {
                    temp_value = (float) (temp_value / 65536.0);

                    m_dev_state.PData.ELF[i] = temp_value;

                    m_dev_state.PData.ELFByte[i * 2] = (byte) (tmpShort);
                     m_dev_state.PData.ELFByte[i * 2 + 1] = (byte) (lower_half);

                }

            }

        } else if (data_type == 0x03)
        {
            for (i = 0; i < 500; ++i)
            {
                tmp = p.ReadU16BE();

                int tmpShort = tmp;

                int lower_half = tmpShort & 0xFF;

                tmpShort = tmpShort >> 8;

                tmpShort &= 0xFF;

                int high_bit = ((tmpShort >> 7) & 0x1);

                // GEO samples are taken unsigned, without sign extension
                temp_value = tmp / 65536.0f;


                // Unsigned scaling spans [0, 1); 0xFFFF gives about 0.99998.
                m_dev_state.PData.GEO[i] = temp_value;

                m_dev_state.PData.GEOByte[i * 2] = (byte) (tmpShort);
                m_dev_state.PData.GEOByte[i * 2 + 1] = (byte) (lower_half);

            }

            // Reaching the GEO message publishes the passage, so its MAG and ELF messages must
            // already have arrived or the arrays from earlier passages or zeros are stored and
            // plotted.
            m_manager_timeseries_passage.InputData(m_dev_state.PData.MAG);
            m_manager_timeseries_passageelf.InputData(m_dev_state.PData.ELF);
            m_manager_timeseries_passagegeo.InputData(m_dev_state.PData.GEO);

            PassageData new_list_item = m_dev_state.PData;

            // Volume is applied before every start, so a level set through SetDetectionVolume
            // takes effect on the next passage.
            m_detect_sound.setVolume(detection_volume, detection_volume);

            m_detect_sound.start();
            // my_index must not exceed the list's current size or add throws; it only advances
            // here.
            m_dev_state.list.add(my_index++, new_list_item);

            // A fresh record keeps the next passage from overwriting the entry just stored in the
            // list.
            m_dev_state.PData = new PassageData();

            m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");
            if (!m_dev_state.settings.Plotting_State)
                m_device_outputs.Update();
        }

        Log.v(TAG, "<- PASSAGE !");
    }

    public void SetDetectionVolume(int detection_volume_level)
    {
        // Levels 0 to 3 map to fixed volumes; any other level gives full volume.
        if (detection_volume_level == 3)
            detection_volume = 1;
        else if (detection_volume_level == 2)
            detection_volume = 0.10f;
        else if (detection_volume_level == 1)
            detection_volume = 0.03f;
        else if (detection_volume_level == 0)
            detection_volume = 0.00f;
        else
            detection_volume = 1;
    }

    public boolean GetBeepOnTrig()
    {
        return m_dev_state.settings.BeepOnTrigger;
    }

    public boolean GetBeepOnDet()
    {
        return m_dev_state.settings.BeepOnDetect;
    }

    public boolean GetBeepOnPrd()
    {
        return m_dev_state.settings.BeepOnPeriodic;
    }

    public boolean GetThreePressStart()
    {
        // Three-press start is bit 0x10 of comm_mode.
        return ((m_dev_state.settings.comm_mode & 0x10) == 0x10);
    }

    public int GetDetectionVolume()
    {
        // Exact float comparison holds because detection_volume is only assigned these literals;
        // an out-of-range level set earlier reads back as 3.
        if (detection_volume == 1) {
            return 3;
        }
        else if (detection_volume == 0.10f) {
            return 2;
        }
        else if (detection_volume == 0.03f) {
            return 1;
        }
        else {
            return 0;
        }
    }

    private void SDUpdateReceived(ByteParse p)
    {
        short SD_code;

        SD_code = p.ReadU8();

        // Codes 0 to 4 are stored as they are; any other code resets the state to 0.
        if (SD_code == 0)
        {
            m_dev_state.settings.SDMSG_State = 0;

        }
        else if (SD_code == 1)
        {
            m_dev_state.settings.SDMSG_State = 1;
        }
        else if (SD_code == 2)
        {
            m_dev_state.settings.SDMSG_State = 2;
        }
        else if (SD_code == 3)
        {
            m_dev_state.settings.SDMSG_State = 3;

        }
        else if (SD_code == 4)
        {
            m_dev_state.settings.SDMSG_State = 4;

        }
        else
        {
            m_dev_state.settings.SDMSG_State = 0;

        }

        if (m_dev_state.mconnection.TCPLinkTx)
        {
            TCPSDUpdateReceived();
        }

        // Unlike the passage and APN paths, this refresh ignores Plotting_State.
        m_device_outputs.Update();
    }

    private void updateAPN(ByteParse p)
    {
        short tmp;

        tmp = p.ReadU8();

        int apn_capacity = m_dev_state.settings.APN.length;

        // The stored length is clipped to the APN array, but all tmp bytes are still consumed
        // below so the parser stays aligned with the next field.
        m_dev_state.settings.APNLength = (short) Math.min(tmp, apn_capacity);

        for (int i = 0; i < tmp; ++i)
        {
            if (i < apn_capacity)
                m_dev_state.settings.APN[i] = p.ReadU8();
            else
                p.ReadU8();
        }

        // Clears the indices from 20 down to tmp + 1 that fit in APN; e.g. tmp 17 clears 20, 19
        // and 18.
        if (tmp < 20)
        {
            tmp = (short) (20 - tmp);

            for (int i = 0; i < tmp; ++i)
            {
                if (20 - i < apn_capacity)
                    m_dev_state.settings.APN[20 - i] = 0;

            }
        }

        if (m_dev_state.mconnection.TCPLinkTx)
        {
            TCPUpdateAPN();
        }

        if (!m_dev_state.settings.Plotting_State)
            m_device_outputs.Update();
    }


    /**
     * The FIFO and DC blocker keep state across stream packets, so they are created once per
     * instance, not per call.
     */
    private TrFifo m_Fifo = new TrFifo(200);
    private TrDcBlockF m_dcblk_geo = new TrDcBlockF(0.9999f);

    private void ParseStreamData(ByteParse p)
    {
        int i = 0;

        // Packet layout is one gain byte, then 128 pairs of signed little-endian 16-bit samples,
        // magnetic first, then geo.
        m_dev_state.gain_index = p.ReadU8();

        float[] m_data = new float[128];

        float[] geo_data = new float[128];

        for (i = 0; i < 128; i++)
        {

            short temp_short = p.ReadS16LE();
            {
                // Buff1 holds each pair high byte first, four bytes per pair, 512 bytes per
                // packet.
                m_dev_state.mStreamData.Buff1[i * 4] = (byte) (temp_short >> 8);
                m_dev_state.mStreamData.Buff1[i * 4 + 1] = (byte) (temp_short);

                // Scaling by 65536 maps samples to [-0.5, 0.5).
                m_data[i] = (float) (temp_short / 65536.0);


                temp_short = p.ReadS16LE();

                m_dev_state.mStreamData.Buff1[i * 4 + 2] = (byte) ((temp_short >> 8));
                m_dev_state.mStreamData.Buff1[i * 4 + 3] = (byte) (temp_short);

                geo_data[i] = (float) (temp_short / 65536.0);
            }
        }


        float[] dc_removed_gradient = m_dcblk_geo.Compute(geo_data);

        m_dev_state.mStreamData.Buff1full = true;

        m_manager_timeseries_geo.InputData(dc_removed_gradient);


        m_manager_geo_audio.Input1KhzData(dc_removed_gradient);


        // Queue the magnetic samples for decimation.
        m_Fifo.Put(m_data);


        // Check if data has availability for processing

        while (m_Fifo.HasData())
        {
            // The centre frequency is re-read for every block, so retuning the RSSI manager
            // applies from the next block.
            m_magnetic_decimator.SetFreq(GetManagerMagneticRssi().CenterFrequency());


            m_magnetic_decimator.Input1KhzData(m_Fifo.Get());

            // Each output queue is drained fully before the next FIFO block goes in.
            while (m_magnetic_decimator.IsRawDataAvailable())
            {

                float[] decimated_data_100hz = m_magnetic_decimator.Output100HzBlock();


                // update magnetic spectrum
                m_manager_mag_spectrum.Input100HzData(decimated_data_100hz);


                m_manager_mag_rssi.Input100HzData(decimated_data_100hz);


                // Blocks that pass while BFSK is off are never handed to the pressure receiver
                // later.
                if (BFSK)
                    m_manager_pressure_receiver.Input100HzData(decimated_data_100hz);
            }


            while (m_magnetic_decimator.IsRawNoDcDataAvailable())
            {
                float[] raw_data_no_dc = m_magnetic_decimator.OutputRawNoDc();

                m_manager_raw_timeseries.InputData(raw_data_no_dc);

            }


            while (m_magnetic_decimator.IsMagDataAvailable())
            {
                float[] mag_data_100hz = m_magnetic_decimator.OutPutProcessedMAG100Hz();

                m_manager_mag_timeseries.InputData(mag_data_100hz);

            }


            while (m_magnetic_decimator.IsELFDataAvailable())
            {
                float[] elf_data_100hz = m_magnetic_decimator.OutputInterleavedRealImagELF100Hz();


                // split the interleaved real/imaginary samples
                float[] real = new float[elf_data_100hz.length / 2];
                float[] imag = new float[elf_data_100hz.length / 2];


                int j = 0;
                // Even indices are real and odd are imaginary; e.g. [r0, i0, r1, i1] splits into
                // [r0, r1] and [i0, i1]. The length must be even.
                for (i = 0; i < elf_data_100hz.length; i += 2)
                {
                    real[j] = elf_data_100hz[i];
                    imag[j] = elf_data_100hz[i + 1];
                    j++;
                }


                m_manager_elf_real_timeseries.InputData(real);

                m_manager_elf_imag_timeseries.InputData(imag);

            }


        }


    }


}
