package com.talvatra.pigview.device_state;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class ApexAgmState extends DeviceState {
    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private DevState m_dev_state;
    private MediaPlayer m_detect_sound;
    private Calendar RawDownLoadStart, RawDownLoadEnd;

    /**
     * INIT_FILE names a new file and writes its 5-byte header. WRITE_DATA appends records to the
     * current file.
     */
    private static enum RawDataDownloadState_t {INIT_FILE, WRITE_DATA};
    private FileOutputStream fosRaw;
    /**
     * Holds one record at a time. With a 36-byte header, at most 2482 samples fit, since (5000 -
     * 36) / 2 = 2482.
     */
    private ByteBuffer bytesToRecordRaw = ByteBuffer.allocate(5000);
    private int my_index = 0;
    private float detection_volume = 0.1f;
    private RawDataDownloadState_t RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;
    private StringBuilder UidFolderNameRaw = new StringBuilder();
    private StringBuilder FileNameRaw = new StringBuilder("ApexAgm");
    private long PreviousTimeStamp = 0;
    private double PercentRawDownloadComplete = 0.0;
    /**
     * -1.0 means no detection has yet fallen inside the download window.
     */
    private double PercentCompletePassageDownLoad = -1.0;
    private Calendar PassageDownloadStartDate = Calendar.getInstance(), PassageDownloadEndDate = Calendar.getInstance();

    public static class ClientSendUDP implements Runnable {
        private byte[] DataToSend;
        int Port;
        String IPAddr;

        public ClientSendUDP(byte[] dataToSend, int port, String address) {
            // The data is copied so the caller may reuse its array once the runnable is built.
            DataToSend = new byte[dataToSend.length];
            System.arraycopy(dataToSend, 0, DataToSend, 0, dataToSend.length);
            Port = port;
            IPAddr = address;
        }

        @Override
        public void run() {
            try {
                // The local socket binds to the same port number as the destination. If that port
                // is already bound, the SocketException is logged and nothing is sent.
                DatagramSocket Socket = new DatagramSocket(Port);
                InetAddress ServerAddr = InetAddress.getByName(IPAddr);
                DatagramPacket packet = new DatagramPacket(DataToSend, DataToSend.length, ServerAddr, Port);

                Socket.getSendBufferSize();
                Socket.send(packet);
                Socket.close();

            } catch (SocketException e) {
                Log.e("Udp:", "Socket Error:", e);
            } catch (IOException e) {
                Log.e("Udp Send:", "IO Error:", e);
            }
        }
    }

    private boolean RecordRawDataToDisk(ByteBuffer bytesToBroadcast, boolean restart) {
        byte Checksum = 0;
        double PercentDownLoadComplete;
        bytesToRecordRaw.order(ByteOrder.BIG_ENDIAN);
        // A restart only resets progress and forces a new file on the next record. The buffer
        // argument is not read.
        if (restart) {
            PercentRawDownloadComplete = 0.0;
            RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;
            return true;
        }

        short flag = bytesToBroadcast.getShort();
        long time = bytesToBroadcast.getLong();

        int seq = bytesToBroadcast.getInt();

        short data_length = bytesToBroadcast.getShort();
        // data_length counts bytes and data_size counts 16-bit samples, so 200 bytes gives 100
        // samples. A length of 0x8000 or more reads as a negative short, giving a negative size
        // that the check below rejects.
        int data_size = (data_length / 2);

        short seq2 = bytesToBroadcast.getShort();

        int mag_sp = bytesToBroadcast.getInt();

        int real_fp = bytesToBroadcast.getInt();

        int imag_fp = bytesToBroadcast.getInt();

        int uid_num = bytesToBroadcast.get();
        int reserved1 = bytesToBroadcast.get();
        int reserved2 = bytesToBroadcast.get();
        int reserved3 = bytesToBroadcast.get();
        int reserved4 = bytesToBroadcast.get();
        int reserved5 = bytesToBroadcast.get();
        int reserved6 = bytesToBroadcast.get();
        int reserved7 = bytesToBroadcast.get();
        int reserved8 = bytesToBroadcast.get();

        // The 39 header bytes above are read before this check, so a shorter buffer throws
        // BufferUnderflowException instead of returning false. The check then requires each sample
        // (2 bytes) plus one trailing checksum byte. It also requires that the 36-byte record
        // header plus samples fit the 5000-byte record buffer.
        if (data_size < 0 || bytesToBroadcast.remaining() < data_size * 2 + 1
                || bytesToRecordRaw.capacity() < 36 + data_size * 2) {
            return false;
        }

        Calendar my_date = JulianTimeConverter.JulianMicroSecondToDateTime(time);
        Calendar temp_record_day = (Calendar) my_date.clone();


        // RawDownLoadStart and RawDownLoadEnd are read unconditionally, so both must be set before
        // any non-restart call.
        int temp_start_year = RawDownLoadStart.get(Calendar.YEAR);
        int temp_start_month = RawDownLoadStart.get(Calendar.MONTH);
        int temp_start_day = RawDownLoadStart.get(Calendar.DAY_OF_MONTH);
        int temp_start_hour = RawDownLoadStart.get(Calendar.HOUR_OF_DAY);
        int temp_start_min = RawDownLoadStart.get(Calendar.MINUTE);
        int temp_start_sec = RawDownLoadStart.get(Calendar.SECOND);
        int temp_start_millisec = RawDownLoadStart.get(Calendar.MILLISECOND);

        int temp_end_year = RawDownLoadEnd.get(Calendar.YEAR);
        int temp_end_month = RawDownLoadEnd.get(Calendar.MONTH);
        int temp_end_day = RawDownLoadEnd.get(Calendar.DAY_OF_MONTH);
        int temp_end_hour = RawDownLoadEnd.get(Calendar.HOUR_OF_DAY);
        int temp_end_min = RawDownLoadEnd.get(Calendar.MINUTE);
        int temp_end_sec = RawDownLoadEnd.get(Calendar.SECOND);
        int temp_end_millisec = RawDownLoadEnd.get(Calendar.MILLISECOND);

        int temp_cal_year = my_date.get(Calendar.YEAR);
        int temp_cal_month = my_date.get(Calendar.MONTH);
        int temp_cal_day = my_date.get(Calendar.DAY_OF_MONTH);
        int temp_cal_hour = my_date.get(Calendar.HOUR_OF_DAY);
        int temp_cal_min = my_date.get(Calendar.MINUTE);
        int temp_cal_sec = my_date.get(Calendar.SECOND);
        int temp_cal_millisec = my_date.get(Calendar.MILLISECOND);


        long StartMS = RawDownLoadStart.getTimeInMillis();
        long EndMS = RawDownLoadEnd.getTimeInMillis();

        long CurrMS = my_date.getTimeInMillis();

        // Progress is linear in time. A record 2.5 s into a 10 s window gives 25.0. It is not
        // clamped, so records outside the window give values below 0 or above 100. Equal start and
        // end produce infinity or NaN.
        PercentDownLoadComplete = 100.0 * ((double) (CurrMS - StartMS) / (double) (EndMS - StartMS));

        PercentRawDownloadComplete = PercentDownLoadComplete;
        int cal_year = my_date.get(Calendar.YEAR);
        int cal_month = my_date.get(Calendar.MONTH) + 1; // 0-index
        int cal_day = my_date.get(Calendar.DAY_OF_MONTH);
        int cal_hour = my_date.get(Calendar.HOUR_OF_DAY);
        int cal_min = my_date.get(Calendar.MINUTE);
        int cal_sec = my_date.get(Calendar.SECOND);


        short[] f_array = new short[data_size];
        for (int m = 0; m < data_size; m++) {
            f_array[m] = bytesToBroadcast.getShort();
        }
        byte Checksum_data = bytesToBroadcast.get();

        Checksum = CalculateRawPacketChecksum(bytesToBroadcast.array());


        // The previous stamp starts at 0, so the first packet of a session always opens a new
        // file. If time goes backwards the difference is negative and no new file is started.
        long TimeElapsedMillis = time - PreviousTimeStamp;
        /** Timestamps are in microseconds, so a gap of more than 5 seconds is 5,000,000 **/
        if (TimeElapsedMillis > 5000000) {
            RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;
        }
        PreviousTimeStamp = time;


        // INIT_FILE deliberately has no break. It falls through to WRITE_DATA, so the first record
        // goes into the new file right after the 5-byte file header.
        switch (RawDataDownloadState) {
            case INIT_FILE:

                FileNameRaw.setLength(0);
                UidFolderNameRaw.setLength(0);
                FileNameRaw.append("ApexAgm");
                // Zero-pads the serial to five digits, so 42 becomes "00042". Serials of 10000 or
                // more get no padding.
                if (m_dev_state.info.Serial_Unit_Number < 10) {
                    UidFolderNameRaw.append("0000");
                    FileNameRaw.append("0000");
                } else if (m_dev_state.info.Serial_Unit_Number < 100) {
                    UidFolderNameRaw.append("000");
                    FileNameRaw.append("000");
                } else if (m_dev_state.info.Serial_Unit_Number < 1000) {
                    UidFolderNameRaw.append("00");
                    FileNameRaw.append("00");
                } else if (m_dev_state.info.Serial_Unit_Number < 10000) {
                    UidFolderNameRaw.append("0");
                    FileNameRaw.append("0");
                }
                UidFolderNameRaw.append(m_dev_state.info.Serial_Unit_Number);
                UidFolderNameRaw.append("_Raw");
                FileNameRaw.append(m_dev_state.info.Serial_Unit_Number);
                FileNameRaw.append("_");
                FileNameRaw.append(cal_year);
                FileNameRaw.append("_");
                if (cal_month < 10) {
                    FileNameRaw.append("0");
                }
                FileNameRaw.append(cal_month);
                FileNameRaw.append("_");
                if (cal_day < 10) {
                    FileNameRaw.append("0");
                }
                FileNameRaw.append(cal_day);
                FileNameRaw.append("_");

                if (cal_hour < 10) {
                    FileNameRaw.append("0");
                }
                FileNameRaw.append(cal_hour);
                FileNameRaw.append("_");

                if (cal_min < 10) {
                    FileNameRaw.append("0");
                }
                FileNameRaw.append(cal_min);
                FileNameRaw.append("_");

                if (cal_sec < 10) {
                    FileNameRaw.append("0");
                }
                FileNameRaw.append(cal_sec);
                FileNameRaw.append(".agm");
                bytesToRecordRaw.clear();
                // File header: marker, serial, then 0x02. The serial is cast to short, so values
                // of 32768 and above wrap and bits above 16 are lost.
                bytesToRecordRaw.putShort((short) 0x7589);
                bytesToRecordRaw.putShort((short) m_dev_state.info.Serial_Unit_Number);
                bytesToRecordRaw.put((byte) 0x02);


                RawDataDownloadState = RawDataDownloadState_t.WRITE_DATA;
            case WRITE_DATA:


                String dirPath = Environment.getExternalStorageDirectory() + "/ApexAgm/" + UidFolderNameRaw.toString() + "/";
                File myFile = new File(dirPath);
                if (!myFile.exists())
                    if (myFile.mkdirs()) {
                        Log.v(TAG, "Directory made");
                    } else {
                        Log.v(TAG, "Directory NOT made");
                    }


                // Per-record header of 31 bytes: marker, time, seq2, two constant bytes, three
                // ints, 0x08, two constant shorts. With the 5-byte file header this is the 36
                // counted in the size check.
                bytesToRecordRaw.putShort((short) 0x55AA);
                bytesToRecordRaw.putLong(time);
                bytesToRecordRaw.putShort((short) seq2);
                bytesToRecordRaw.put((byte) 0x00);
                bytesToRecordRaw.put((byte) 0x09);

                bytesToRecordRaw.putInt(mag_sp);
                bytesToRecordRaw.putInt(real_fp);
                bytesToRecordRaw.putInt(imag_fp);
                bytesToRecordRaw.put((byte) 0x08);
                bytesToRecordRaw.putShort((short) 0x0000);
                bytesToRecordRaw.putShort((short) 0x0200);

                // Only the samples are written little-endian. The order is switched back
                // afterwards so the next record header and file header stay big-endian.
                bytesToRecordRaw.order(ByteOrder.LITTLE_ENDIAN);

                int n;
                for (n = 0; n < data_size; n++) {

                    bytesToRecordRaw.putShort(f_array[n]);
                }
                bytesToRecordRaw.order(ByteOrder.BIG_ENDIAN);


                WriteToApexAGMRawFile(new File(myFile, FileNameRaw.toString()));

                // Cleared here as well as inside the write method, so a record whose write failed
                // is dropped, not prepended to the next record.
                bytesToRecordRaw.clear();

                break;
        }
        return true;

    }

    private byte CalculateRawPacketChecksum(byte[] data) {
        long Checksum_Calc = 0;
        long b;
        int i;

        // Sums at most the first 551 bytes of the whole backing array, regardless of the buffer's
        // position or limit. A sum of 0x1234 keeps the low byte 0x34 and returns 0xFF - 0x34 =
        // 0xCB.
        for (i = 0; i < Math.min(551, data.length); i++) {
            b = (short) data[i] & 0x00FF;       //AKA Lower Byte
            Checksum_Calc += b;
        }
        Checksum_Calc = Checksum_Calc & 0x00000000000000FF;
        return ((byte) (0xFF - Checksum_Calc));
    }

    private boolean WriteToApexAGMRawFile(File myfile) {
        try {
            // Opened in append mode, so every record of a session accumulates in one file. The
            // stream is opened and closed per record.
            fosRaw = new FileOutputStream(myfile, true);
            int bytesToSave = bytesToRecordRaw.position();
            byte[] writingBytes = new byte[bytesToSave];
            System.arraycopy(bytesToRecordRaw.array(), 0, writingBytes, 0, bytesToSave);
            fosRaw.write(writingBytes, 0, bytesToSave);
            bytesToRecordRaw.clear();
            fosRaw.close();

            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
            // Toast needs a thread with a Looper, so this path must run on such a thread.
            Toast toast = Toast.makeText(m_context, "RAW File " + myfile.getName() + " FAILED Write To Disk", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
    }

    public double GetPercentCompletePassageDownLoad() {
        return PercentCompletePassageDownLoad;
    }

    private boolean PassageReceivedFullData(ByteParse p) {
        int DataSize;
        int Calculated_Checksum;

        DataSize = p.ReadU16BEAtIndex(2);

        m_dev_state.PData.ReceivedChecksum = p.ReadU16BE();

        Calculated_Checksum = CalculateBLEChecksum(p, 8, DataSize);
        // ReceivedChecksum is stored before the comparison. On a mismatch nothing else in PData is
        // updated.
        if (Calculated_Checksum != m_dev_state.PData.ReceivedChecksum) {
            return false;
        }

        m_dev_state.PData.detection_time = p.ReadS64BE();
        Calendar my_date_time_now = JulianTimeConverter.JulianMicroSecondToDateTime(m_dev_state.PData.detection_time);

        // Progress is set only for detections strictly inside the download window. Otherwise -1.0
        // marks it as unknown, the same as the initial value.
        if (my_date_time_now.getTimeInMillis() < PassageDownloadEndDate.getTimeInMillis() && my_date_time_now.getTimeInMillis() > PassageDownloadStartDate.getTimeInMillis())
        {
            double TimeSinceDownloadStarted = my_date_time_now.getTimeInMillis() - PassageDownloadStartDate.getTimeInMillis();
            double TotalDownloadTime = PassageDownloadEndDate.getTimeInMillis() - PassageDownloadStartDate.getTimeInMillis();
            PercentCompletePassageDownLoad = TimeSinceDownloadStarted * 100.0 / TotalDownloadTime;
        }
        else
        {
            PercentCompletePassageDownLoad = -1.0;
        }

        m_dev_state.PData.detection_year = (short) p.ReadU16BE();
        m_dev_state.PData.detection_month = p.ReadU8();
        m_dev_state.PData.detection_day = p.ReadU8();
        m_dev_state.PData.detection_hour = p.ReadU8();
        m_dev_state.PData.detection_min = p.ReadU8();
        m_dev_state.PData.detection_sec = p.ReadU8();
        m_dev_state.PData.detection_usec = p.ReadU32BE();
        m_dev_state.PData.timestamp = p.ReadS64BE();
        m_dev_state.PData.timestamp_year = (short) p.ReadU16BE();
        m_dev_state.PData.timestamp_month = p.ReadU8();
        m_dev_state.PData.detection_day = p.ReadU8();
        m_dev_state.PData.timestamp_hour = p.ReadU8();
        m_dev_state.PData.timestamp_min = p.ReadU8();
        m_dev_state.PData.timestamp_sec = p.ReadU8();
        m_dev_state.PData.timestamp_usec = p.ReadU32BE();
        m_dev_state.PData.detection_cnt = p.ReadU8();
        m_dev_state.PData.detection_freq = p.ReadU8();
        m_dev_state.PData.lat = p.ReadU32BE();
        m_dev_state.PData.lon = p.ReadU32BE();
        m_dev_state.PData.alt = p.ReadU32BE();
        m_dev_state.PData.sat = p.ReadU8();


        m_dev_state.PData.DataSize = p.ReadU16BE();
        // Checked before the loop because MAG, ELF and GEO are fixed arrays indexed up to
        // DataSize. The four raw arrays are sized from DataSize, so they always fit.
        if (m_dev_state.PData.DataSize > m_dev_state.PData.MAG.length
                || m_dev_state.PData.DataSize > m_dev_state.PData.ELF.length
                || m_dev_state.PData.DataSize > m_dev_state.PData.GEO.length) {
            return false;
        }

        m_dev_state.PData.MagData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.ElfRealData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.ElfImagData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.GeoData = new short[m_dev_state.PData.DataSize];
        int i;
        for (i = 0; i < m_dev_state.PData.DataSize; ++i) {
            m_dev_state.PData.MagData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.ElfRealData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.ElfImagData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.GeoData[i] = (short) p.ReadU16BE();


            // Normalize the signed 16-bit samples to -1..1
            m_dev_state.PData.MAG[i] = (float) ((float) m_dev_state.PData.MagData[i] / 32767.0);

            m_dev_state.PData.ELF[i] = (float) ((float) m_dev_state.PData.ElfRealData[i] / 32767.0);

            m_dev_state.PData.GEO[i] = (float) ((float) m_dev_state.PData.GeoData[i] / 32767.0);


        }

        m_dev_state.PData.MAGtrue = true;
        m_dev_state.PData.GEOtrue = true;
        m_dev_state.PData.ELFtrue = true;
        PassageData m_passage_data = m_dev_state.PData;
        m_detect_sound.setVolume(detection_volume, detection_volume);
        m_detect_sound.start();
        m_dev_state.list.add(my_index, m_passage_data);
        ++my_index;
        new Thread(
                new ClientSendUDP(CreateMagPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        new Thread(
                new ClientSendUDP(CreateELFPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        new Thread(
                new ClientSendUDP(CreateGEOPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            StringBuilder UidFolderName = new StringBuilder();
            StringBuilder FileName = new StringBuilder("ApexAgm");
            if (m_dev_state.info.Serial_Unit_Number < 10) {
                UidFolderName.append("0000");
                FileName.append("0000");
            } else if (m_dev_state.info.Serial_Unit_Number < 100) {
                UidFolderName.append("000");
                FileName.append("000");
            } else if (m_dev_state.info.Serial_Unit_Number < 1000) {
                UidFolderName.append("00");
                FileName.append("00");
            } else if (m_dev_state.info.Serial_Unit_Number < 10000) {
                UidFolderName.append("0");
                FileName.append("0");
            }
            UidFolderName.append(m_dev_state.info.Serial_Unit_Number);
            FileName.append(m_dev_state.info.Serial_Unit_Number);
            FileName.append("_");
            FileName.append(m_dev_state.PData.detection_year);
            FileName.append("_");
            if (m_dev_state.PData.detection_month < 10) {
                FileName.append("0");
            }
            FileName.append(m_dev_state.PData.detection_month);
            FileName.append("_");
            if (m_dev_state.PData.detection_day < 10) {
                FileName.append("0");
            }
            FileName.append(m_dev_state.PData.detection_day);
            FileName.append("_");

            if (m_dev_state.PData.detection_hour < 10) {
                FileName.append("0");
            }
            FileName.append(m_dev_state.PData.detection_hour);
            FileName.append("_");

            if (m_dev_state.PData.detection_min < 10) {
                FileName.append("0");
            }
            FileName.append(m_dev_state.PData.detection_min);
            FileName.append("_");

            if (m_dev_state.PData.detection_sec < 10) {
                FileName.append("0");
            }
            FileName.append(m_dev_state.PData.detection_sec);
            FileName.append(".onl");



            String path = Environment.getExternalStorageDirectory() + "/ApexAgm/" + UidFolderName.toString() + "/";
            File myFile = new File(path);
            if (!myFile.exists())
                if (myFile.mkdirs()) {
                    Log.v(TAG, "Directory made");
                } else {
                    Log.v(TAG, "Directory NOT made");
                }

            File file = new File(myFile, FileName.toString());

            // An existing file is never overwritten, so a second passage within the same second
            // keeps the first file.
            if (!file.exists())
            {
                WriteApexAGMFile(file);
            }

        }

        m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");

        // The outputs are refreshed here only while plotting is off.
        if (!m_dev_state.settings.Plotting_State) {
            m_device_outputs.Update();
        }

        return true;
    }

    private byte[] CreateMagPassageUDPPacket() {

        ByteBuffer tempclient = ByteBuffer.allocate(5000 + 2 * m_dev_state.PData.DataSize);

        int ptr = 0;
        //Header Packet
        int header = 0x8CE4F645;
        tempclient.putInt(header);
        ptr = tempclient.position();

        //Total Length
        int length = 0;
        tempclient.putShort((short) length);
        ptr = tempclient.position();

        //UID
        int uid_data = (int) m_dev_state.info.Serial_Unit_Number;
        tempclient.putInt(uid_data);

        byte image_type = 0x08;
        tempclient.put(image_type);
        ptr = tempclient.position();

        long DetectionTime =   m_dev_state.PData.detection_time;
        tempclient.putLong(DetectionTime);
        ptr = tempclient.position();

        //Device timestamp
        long timestamp_abs =  m_dev_state.PData.timestamp;
        tempclient.putLong(timestamp_abs);
        ptr = tempclient.position();

        byte sm =   (byte) m_dev_state.PData.detection_cnt;
        // Bit 7 is always set and detection_cnt is ORed into the low bits. A count with bit 7 set
        // merges into it.
        byte mm = (byte) 0x80;
        mm |=sm ;
        tempclient.put(mm);

        byte mag_brg = (byte) 0x02;
        tempclient.put(mag_brg);
        ptr = tempclient.position();


       //Acquisition system Info - Lat, Lon ...



        int mylat = (int)  m_dev_state.PData.lat;
        tempclient.putInt(mylat);
        ptr = tempclient.position();

        int mylon =   (int) m_dev_state.PData.lon;
        tempclient.putInt(mylon);
        ptr = tempclient.position();

        int myalt = (int) m_dev_state.PData.alt;

        tempclient.putInt(myalt);
        ptr = tempclient.position();
        tempclient.put((byte) m_dev_state.PData.sat);
        ptr = tempclient.position();

        //Data size
        tempclient.putShort((short) m_dev_state.PData.DataSize);
        ptr = tempclient.position();


        // Data


        short word;
        // >> magnetic
        for (int ld = 0; ld < m_dev_state.PData.DataSize; ld++) {
            word = m_dev_state.PData.MagData[ld];

            tempclient.putShort((short) word);
            ptr = tempclient.position();
        }

        ptr = tempclient.position();
        // The length excludes the 4-byte header, the 2-byte length field and the trailing
        // checksum. The 44-byte header plus 100 samples gives ptr 244, length 238, and a 245-byte
        // packet.
        int packet_size = ptr - 4 - 2;
        // This absolute put does not move the position, so the checksum is appended after the
        // samples.
        tempclient.putShort(4, (short) packet_size);

        long chk_value = 0;
        // The checksum covers bytes from offset 6, after the length field, up to the last sample.
        // It is 255 minus the low byte of their sum.
        for (int i = 6; i < ptr; i++)
        {
            chk_value += (long)(tempclient.array()[i] & 0x00FF);
        }
        byte val = (byte) (255 - (chk_value & 0x00FF));
        tempclient.put((byte) val);


        packet_size = tempclient.position();
        byte[] m = new byte[packet_size];
        System.arraycopy(tempclient.array(), 0, m, 0, packet_size);
        return m;

    }
    private byte[] CreateELFPassageUDPPacket() {

        ByteBuffer tempclient = ByteBuffer.allocate(5000 + 2 * m_dev_state.PData.DataSize);

        int ptr = 0;
        //Header Packet
        int header = 0x8CE4F645;
        tempclient.putInt(header);
        ptr = tempclient.position();

        //Total Length
        int length = 0;
        tempclient.putShort((short) length);
        ptr = tempclient.position();

        //UID
        int uid_data = (int) m_dev_state.info.Serial_Unit_Number;
        tempclient.putInt(uid_data);

        byte image_type = 0x08;
        tempclient.put(image_type);
        ptr = tempclient.position();

        long DetectionTime =  m_dev_state.PData.detection_time;
        tempclient.putLong(DetectionTime);
        ptr = tempclient.position();

        //Device timestamp
        long timestamp_abs =  m_dev_state.PData.timestamp;
        tempclient.putLong(timestamp_abs);
        ptr = tempclient.position();

        byte sm =   (byte) m_dev_state.PData.detection_cnt;
        byte mm = (byte) 0x80;
        mm |=sm ;
        tempclient.put(mm);

        // The frequency is shifted into bits 2 to 7. The cast drops higher bits, so 3 gives 0x0C
        // and values of 64 or more lose their top bits.
        byte elf_brg = (byte) (m_dev_state.PData.detection_freq << 2);
        tempclient.put(elf_brg);
        ptr = tempclient.position();



        //Acquisition system Info - Lat, Lon ...



        int mylat = (int)  m_dev_state.PData.lat;
        tempclient.putInt(mylat);
        ptr = tempclient.position();

        int mylon =   (int) m_dev_state.PData.lon;
        tempclient.putInt(mylon);
        ptr = tempclient.position();

        int myalt = (int) m_dev_state.PData.alt;

        tempclient.putInt(myalt);
        ptr = tempclient.position();
        tempclient.put((byte) m_dev_state.PData.sat);
        ptr = tempclient.position();

        //Data size
        tempclient.putShort((short) m_dev_state.PData.DataSize);
        ptr = tempclient.position();


        // Data


        short word;
        // Only the real ELF part is sent. The layout otherwise matches the magnetic packet byte
        // for byte.
        for (int ld = 0; ld < m_dev_state.PData.DataSize; ld++) {
            word = (short) m_dev_state.PData.ElfRealData[ld];

            tempclient.putShort((short) word);
            ptr = tempclient.position();
        }
        ptr = tempclient.position();
        int packet_size = ptr - 4 - 2;
        tempclient.putShort(4, (short) packet_size);

        long chk_value = 0;
        for (int i = 6; i < ptr; i++)
        {
            chk_value += (long)(tempclient.array()[i] & 0x00FF);
        }
        byte val = (byte) (255 - (chk_value & 0x00FF));
        tempclient.put((byte) val);


        packet_size = tempclient.position();
        byte[] m = new byte[packet_size];
        System.arraycopy(tempclient.array(), 0, m, 0, packet_size);
        return m;

    }
}
