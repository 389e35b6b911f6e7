package com.talvatra.pigview.device_state;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ApexAgmState extends DeviceState {

    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private static final String TAG3 = "UDPStream" + ApexAgmState.class.getSimpleName();

    private byte myMac2[];

    private byte myIP_1, myIP_2, myIP_3, myIP_4;

    private InetAddress IPAdress_Received;

    private ByteFormat TCP_Buff;



    private static volatile boolean BFSK = false;

    private DevState m_dev_state;
    private EmrxManagerBfsk32bPressureReceiver m_manager_pressure_receiver;


    public Queue<byte[]> qArray = new LinkedList<byte[]>();

    private int my_index = 0;



    private DatagramSocket mTxDatagramSocket = null;
    private DatagramSocket mTxStreamDatagramSocket = null;


    private boolean readytosend = false;
    private boolean sendflow = false;
    private void SendUDPInfo()
    {
        // The 41 bytes are 13 header bytes, 6 MAC bytes, 12 zero bytes, 4 IP bytes and 6 name
        // bytes, so the layout fills exactly only when myMac2 holds 6 bytes.
        ByteFormat OutGoingPayload = new ByteFormat(new byte[41]);

        OutGoingPayload.AddU16BE(0xF5AC);
        OutGoingPayload.AddU8((short)0x01);
        OutGoingPayload.AddU16BE(18);
        OutGoingPayload.AddU16BE(1);
        OutGoingPayload.AddU16BE(0);
        OutGoingPayload.AddU32BE(1);

        for(int i=0; i < myMac2.length; i++)
        {
            OutGoingPayload.AddU8((short)myMac2[i]);
        }

        for (int i=0; i < 6; i++)
        {
            OutGoingPayload.AddU16BE(0);
        }



        byte IP1 = myIP_1;
        byte IP2 = myIP_2;
        byte IP3 = myIP_3;
        byte IP4 = myIP_4;

        // IP address is written in reverse byte order
        OutGoingPayload.AddU8((short)IP4);
        OutGoingPayload.AddU8((short)IP3);
        OutGoingPayload.AddU8((short)IP2);
        OutGoingPayload.AddU8((short)IP1);


        OutGoingPayload.AddU8((short)'\0');
        OutGoingPayload.AddU8((short)'I');
        OutGoingPayload.AddU8((short)'h');
        OutGoingPayload.AddU8((short)'a');
        OutGoingPayload.AddU8((short)'b');
        OutGoingPayload.AddU8((short)'\0');

        DatagramPacket outPacket = new DatagramPacket(OutGoingPayload.Buffer(), 0, OutGoingPayload.Buffer().length);

        Log.e(TAG,"UDP Sending Info");
        try
        {
            outPacket.setAddress(IPAdress_Received);
            outPacket.setPort(5457);
            // A new socket is opened for each info message and connected to the received address
            // on port 5457.
            mTxDatagramSocket = new DatagramSocket();

            mTxDatagramSocket.connect(IPAdress_Received, 5457);
            mTxDatagramSocket.send(outPacket);

        }catch (IOException e)
        {
            Log.d("sunnyDay", e.getMessage());
        }
    }

    private void TCPTimeReceived(long timestamp_, short month_, short day_, short hour_, short min_, short sec_){
        // 19 bytes are the 6-byte header (0xF5AC, type 0x23, length, 0x00), an 8-byte timestamp
        // and 5 date bytes; the length word equals the buffer size.
        TCP_Buff = new ByteFormat(new byte[19]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x23);
        TCP_Buff.AddU16BE(19);
        TCP_Buff.AddU8((short)0x00);

        TCP_Buff.AddU64BE(timestamp_);
        TCP_Buff.AddU8(month_);
        TCP_Buff.AddU8(day_);
        TCP_Buff.AddU8(hour_);
        TCP_Buff.AddU8(min_);
        TCP_Buff.AddU8(sec_);

        // Messages wait in qArray in the order they are built; the two flags mark that there is
        // something to send.
        qArray.add(TCP_Buff.Buffer());

        readytosend = true;
        sendflow = true;
    }

    private void TCPUpdateAPN()
    {
        short APNlen = m_dev_state.settings.APNLength;

        // The size is the 6-byte header, one APN length byte and the APN bytes, e.g. an APN of 10
        // bytes gives a 17-byte message. APNLength must not be negative or exceed the size of
        // settings.APN.
        TCP_Buff = new ByteFormat(new byte[APNlen + 7]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x22);
        TCP_Buff.AddU16BE((short)(APNlen + 7));
        TCP_Buff.AddU8((short)0x00);
        TCP_Buff.AddU8(APNlen);

        for(int i=0; i < APNlen; i++)
        {
            TCP_Buff.AddU8(m_dev_state.settings.APN[i]);
        }

        qArray.add(TCP_Buff.Buffer());

        readytosend = true;
        sendflow = true;
    }

    private void TCPSDUpdateReceived()
    {
        // 7 bytes are the 6-byte header with type 0x24 and the SD message state byte.
        TCP_Buff = new ByteFormat(new byte[7]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x24);
        TCP_Buff.AddU16BE(7);
        TCP_Buff.AddU8((short)0x00);
        TCP_Buff.AddU8(m_dev_state.settings.SDMSG_State);

        qArray.add(TCP_Buff.Buffer());

        readytosend = true;
        sendflow = true;
    }

    private void TCPPassageReceived()
    {


        // The passage sent is the entry just before my_index; all three parts below take their
        // count, frequency and samples from this one entry.
        PassageData cur_passage_data = GetList(my_index - 1);



        // Each passage part is 1022 bytes: a 6-byte header, a part number, count and frequency
        // (2), an 8-byte time, 5 date bytes and 1000 samples.
        TCP_Buff = new ByteFormat(new byte[1022]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x25);
        TCP_Buff.AddU16BE(1022);
        TCP_Buff.AddU8((short)0x00);
        TCP_Buff.AddU8((short)0x01);

        TCP_Buff.AddU8(cur_passage_data.detection_cnt);
        TCP_Buff.AddU8(cur_passage_data.detection_freq);

        TCP_Buff.AddU64BE(cur_passage_data.detection_time);
        TCP_Buff.AddU8(cur_passage_data.detection_month);
        TCP_Buff.AddU8(cur_passage_data.detection_day);
        TCP_Buff.AddU8(cur_passage_data.detection_hour);
        TCP_Buff.AddU8(cur_passage_data.detection_min);
        TCP_Buff.AddU8(cur_passage_data.detection_sec);

        // MAGByte, ELFByte and GEOByte must each hold at least 1000 samples.
        for(int i=0; i < 1000; i++)
        {
            TCP_Buff.AddU8((short) cur_passage_data.MAGByte[i]);
        }


        // The parts are queued in order 1, 2, 3 (MAG, ELF, GEO), so the receiver gets them in that
        // order from the FIFO queue.
        qArray.add(TCP_Buff.Buffer());

/////////////////////////////Middle//////////////////////////////////////
        TCP_Buff = new ByteFormat(new byte[1022]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x25);
        TCP_Buff.AddU16BE(1021);
        TCP_Buff.AddU8((short)0x00);
        TCP_Buff.AddU8((short)0x02);

        TCP_Buff.AddU8(cur_passage_data.detection_cnt);
        TCP_Buff.AddU8(cur_passage_data.detection_freq);

        TCP_Buff.AddU64BE(cur_passage_data.detection_time);
        TCP_Buff.AddU8(cur_passage_data.detection_month);
        TCP_Buff.AddU8(cur_passage_data.detection_day);
        TCP_Buff.AddU8(cur_passage_data.detection_hour);
        TCP_Buff.AddU8(cur_passage_data.detection_min);
        TCP_Buff.AddU8(cur_passage_data.detection_sec);

        for(int i=0; i < 1000; i++)
        {
            TCP_Buff.AddU8((short) cur_passage_data.ELFByte[i]);
        }


        qArray.add(TCP_Buff.Buffer());


/////////////////////////////Third////////////////////////////////////
        TCP_Buff = new ByteFormat(new byte[1022]);

        TCP_Buff.AddU16BE(0xF5AC);
        TCP_Buff.AddU8((short)0x25);
        TCP_Buff.AddU16BE(1022);
        TCP_Buff.AddU8((short)0x00);
        TCP_Buff.AddU8((short)0x03);

        TCP_Buff.AddU8(cur_passage_data.detection_cnt);
        TCP_Buff.AddU8(cur_passage_data.detection_freq);

        // Only part 3 uses the timestamp fields; parts 1 and 2 use the detection time and date
        // fields.
        TCP_Buff.AddU64BE(cur_passage_data.timestamp);
        TCP_Buff.AddU8(cur_passage_data.timestamp_month);
        TCP_Buff.AddU8(cur_passage_data.timestamp_day);
        TCP_Buff.AddU8(cur_passage_data.timestamp_hour);
        TCP_Buff.AddU8(cur_passage_data.timestamp_min);
        TCP_Buff.AddU8(cur_passage_data.timestamp_sec);


        for(int i=0; i < 1000; i++)
        {
            TCP_Buff.AddU8((short) cur_passage_data.GEOByte[i]);
        }


        qArray.add(TCP_Buff.Buffer());

        // The send flags are raised only after all three parts are in the queue.
        readytosend = true;
        sendflow = true;
    }

    private void SendUDPStream()
    {
        long sennum1 = 0, sennum2 = 0;
        float sens;

        // With BFSK off, both pressure words stay 0.
        if(BFSK)
        {

            sens = m_manager_pressure_receiver.LastValue();
            if(Float.isNaN(sens))
            {
                // A NaN reading is sent as zero words, the same bits as a reading of +0.0.
                sennum1=sennum2=0;
            }
            else
            {
                // split the float's bits into high and low 16-bit words
                int temp2 = Float.floatToIntBits(sens);
                // Example: 1.0f has bits 0x3F800000, giving sennum1 = 0x3F80 and sennum2 = 0x0000.
                sennum1 = ((temp2 >> 16) & 0xFFFF);
                sennum2 = ((temp2) & 0xFFFF);
            }

        }

        // 521 bytes are a 9-byte header (marker, length, type 0x01, two pressure words) plus 512
        // stream bytes; Buff1 must hold at least 512 bytes.
        ByteFormat OutGoingPayload2 = new ByteFormat(new byte[521]);
        OutGoingPayload2.AddU16BE(0x0A06);
        OutGoingPayload2.AddU16BE(521);
        OutGoingPayload2.AddU8((short)0x01);
        OutGoingPayload2.AddU16BE((short)sennum1);
        OutGoingPayload2.AddU16BE((short)sennum2);


        for(int i=0; i<512; i++)
        {
            OutGoingPayload2.AddU8((short)(m_dev_state.mStreamData.Buff1[i]));
        }
        DatagramPacket outPacket2 = new DatagramPacket(OutGoingPayload2.Buffer(), 0, OutGoingPayload2.Buffer().length);


            outPacket2.setAddress(IPAdress_Received);
            outPacket2.setPort(5453);
            try
            {
                // Nothing is sent while the stream socket has not been created.
                if(mTxStreamDatagramSocket != null)
                 mTxStreamDatagramSocket.send(outPacket2);
            } catch (SocketException e) {
                Log.d(TAG3, e.getMessage());
                Log.e(TAG3,"UDP Stream Socket Exception");
            }catch (IOException e) {

            }


    }


    private void SendUDPStreamV2()
    {
        long sennum1 = 0, sennum2 = 0;
        float sens;

        if(BFSK)
        {

            sens = m_manager_pressure_receiver.LastValue();
            if(Float.isNaN(sens))
            {
                sennum1=sennum2=0;
            }
            else
            {
                // split the float's bits into high and low 16-bit words
                int temp2 = Float.floatToIntBits(sens);
                sennum1 = ((temp2 >> 16) & 0xFFFF);
                sennum2 = ((temp2) & 0xFFFF);
            }

        }

        // The 668 bytes are the exact sum of every field written below: a 5-byte header, 21 bytes
        // of firmware info, 2 cell bytes, 17 setting bytes, 10 clock bytes, 30 status bytes, 6
        // flag bytes, 6 counter bytes, 2 signal bytes, 30 APN bytes, 21 phone bytes, 1 report
        // byte, 4 pressure bytes and 512 stream bytes. Adding or resizing a field means changing
        // both this size and the length word.
        ByteFormat OutGoingPayload2 = new ByteFormat(new byte[668]);
        OutGoingPayload2.AddU16BE(0x0A06);
        OutGoingPayload2.AddU16BE(668);
        OutGoingPayload2.AddU8((short)0x02);

        //Firmware Info
        OutGoingPayload2.AddU16BE(m_dev_state.info.prot_ver);
        OutGoingPayload2.AddU8((short)m_dev_state.info.HW_rev_major);
        OutGoingPayload2.AddU8((short)m_dev_state.info.HW_rev_minor);
        OutGoingPayload2.AddU32BE(m_dev_state.info.Serial_Product);
        OutGoingPayload2.AddU8((short)m_dev_state.info.ver_major);
        OutGoingPayload2.AddU8((short)m_dev_state.info.ver_minor);
        OutGoingPayload2.AddU8((short)m_dev_state.info.ver_build);
        OutGoingPayload2.AddU32BE(m_dev_state.info.Serial_Unit_Number);
        OutGoingPayload2.AddU32BE(0);
        OutGoingPayload2.AddU16BE(0);

        if(m_dev_state.info.COMM_CELL)
            OutGoingPayload2.AddU8((short)1);
        else
            OutGoingPayload2.AddU8((short)0);
        OutGoingPayload2.AddU8(m_dev_state.info.COMM_SubCELL);

        //Settings
        for(int i = 0; i < 4; i++)
        {
            if(!m_dev_state.settings.enb_bins[i])
                OutGoingPayload2.AddU8((short)0);
            else
                OutGoingPayload2.AddU8((short)1);
        }

        for(int i = 0; i < 4; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.freq_bins[i]);
        }

        for(int i= 0; i < 4; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.sensetivity[i]);
        }

        OutGoingPayload2.AddU8(m_dev_state.settings.record_mode);

        if(!m_dev_state.settings.stream_enable)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);

        if(!m_dev_state.settings.BLEstream_enable)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);

        OutGoingPayload2.AddU8(m_dev_state.settings.power_mode);
        OutGoingPayload2.AddU8(m_dev_state.settings.connection_schedule);


        //RTC and AGC states
        OutGoingPayload2.AddU8(m_dev_state.settings.detection_cnt);
        OutGoingPayload2.AddU32BE(m_dev_state.settings.time_year);
        OutGoingPayload2.AddU8(m_dev_state.settings.time_month);
        OutGoingPayload2.AddU8(m_dev_state.settings.time_day);
        OutGoingPayload2.AddU8(m_dev_state.settings.time_hour);
        OutGoingPayload2.AddU8(m_dev_state.settings.time_min);
        OutGoingPayload2.AddU8(m_dev_state.settings.time_sec);

        OutGoingPayload2.AddU8(m_dev_state.settings.Detection_State);

        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.Battery);
        OutGoingPayload2.AddU8(m_dev_state.settings.DB);
        OutGoingPayload2.AddU8(m_dev_state.settings.temperature);

        OutGoingPayload2.AddU8(m_dev_state.settings.PSG_STATE);
        OutGoingPayload2.AddU8(m_dev_state.settings.PSG_SIZE);


        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.error_flag);

        OutGoingPayload2.AddU8(m_dev_state.settings.comm_mode);
        OutGoingPayload2.AddU8(m_dev_state.settings.mIRState);
        OutGoingPayload2.AddU8(m_dev_state.settings.mMSGState);
        OutGoingPayload2.AddU8(m_dev_state.settings.total_msg);
        OutGoingPayload2.AddU8(m_dev_state.settings.msg_nub);

        OutGoingPayload2.AddU8(m_dev_state.settings.GPS_Sat);

        OutGoingPayload2.AddU32BE((short)m_dev_state.settings.GPS_Lat);
        OutGoingPayload2.AddU32BE((short)m_dev_state.settings.GPS_Lon);

        OutGoingPayload2.AddU8(m_dev_state.settings.PercentVerify);

        OutGoingPayload2.AddU8(m_dev_state.settings.geogain);


        OutGoingPayload2.AddU8(m_dev_state.settings.IP1);
        OutGoingPayload2.AddU8(m_dev_state.settings.IP2);
        OutGoingPayload2.AddU8(m_dev_state.settings.IP3);
        OutGoingPayload2.AddU8(m_dev_state.settings.IP4);

        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.Port);


        if(!m_dev_state.settings.SatAutoDwnState)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);


        if(!m_dev_state.settings.isGeoConnected)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);


        if(!m_dev_state.settings.isExtAntConnected)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);


        if(!m_dev_state.settings.isIntAntFoldedout)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);


        if(!m_dev_state.settings.isIntBattPowered)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);


        if(!m_dev_state.settings.FoldAntState)
            OutGoingPayload2.AddU8((short)0);
        else
            OutGoingPayload2.AddU8((short)1);

        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.OFFLINENumb);
        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.IROFFLINENumb);
        OutGoingPayload2.AddU16BE((short)m_dev_state.settings.ONLINENumb);


        OutGoingPayload2.AddU8((short)m_dev_state.settings.Cell_SignalRSSI);
        OutGoingPayload2.AddU8((short)m_dev_state.settings.Cell_SignalQuality);


        // The APN is always sent as 30 bytes whatever APNLength holds, so settings.APN must have
        // at least 30 entries.
        for(int i=0; i < 30; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.APN[i]);
        }

        // The phone field always has a length byte of 20 followed by 20 bytes, so settings.phone
        // must have at least 20 entries.
        int siz = 20;
        OutGoingPayload2.AddU8((short) siz);
        for(int i=0; i < siz; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.phone[i]);
        }

        OutGoingPayload2.AddU8((short) m_dev_state.settings.CellReport);

        //raw data
        OutGoingPayload2.AddU16BE((short)sennum1);
        OutGoingPayload2.AddU16BE((short)sennum2);

        for(int i=0; i<512; i++)
        {
            OutGoingPayload2.AddU8((short)(m_dev_state.mStreamData.Buff1[i]));
        }
        DatagramPacket outPacket2 = new DatagramPacket(OutGoingPayload2.Buffer(), 0, OutGoingPayload2.Buffer().length);


        outPacket2.setAddress(IPAdress_Received);
        outPacket2.setPort(5453);
        try
        {
            if(mTxStreamDatagramSocket != null)
                mTxStreamDatagramSocket.send(outPacket2);
        } catch (SocketException e) {
            Log.d(TAG3, e.getMessage());
            Log.e(TAG3,"UDP Stream Socket Exception");
        }catch (IOException e) {

        }


    }


    /**
     * The device outputs are refreshed only while plotting is off.
     */
    private void UpdateUI()
    {
        if(!m_dev_state.settings.Plotting_State)
        {
            m_device_outputs.Update();
        }

    }


    /**
     * Returns the MAC of the first interface named wlan0 (any case) as lower-case hex pairs joined
     * by colons, e.g. bytes 0x0A, 0xFF give "0a:ff". Returns "" if there is no such interface, it
     * has no hardware address, or any exception occurs.
     */
    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    String hex = Integer.toHexString(b & 0xFF);
                    if (hex.length() == 1)
                        hex = "0".concat(hex);
                    res1.append(hex.concat(":"));
                }

                // Removes the colon added after the last byte.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }


    /**
     * Returns the raw MAC bytes of the first wlan0 interface, or null if there is none, it has no
     * hardware address, or any exception occurs; callers must handle null.
     */
    private static byte[] getMacAddr2() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                return macBytes;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The four lists are the ones that the folder numbers 0 to 3 select in isFolder and
     * isDownloaded: main, online, offline and IR offline.
     */
    public int SDGetListSize()
    {
        return m_dev_state.mSD_DIR_List.mFileList.size();
    }

    public int SDGetONListSize()
    {
        return m_dev_state.mSD_ONLINE_List.mFileList.size();
    }
    public int SDGetOFFListSize()
    {
        return m_dev_state.mSD_OFFLINE_List.mFileList.size();
    }

    public int SDGetIROFFListSize()
    {
        return m_dev_state.mSD_IROFFLINE_List.mFileList.size();
    }

    public String GetFileName(int i)
    {
        return  m_dev_state.mSD_DIR_List.mFileList.get(i).File_Name_String;
    }

    public String GetONFileName(int i)
    {
        return  m_dev_state.mSD_ONLINE_List.mFileList.get(i).File_Name_String;
    }

    public String GetOFFFileName(int i)
    {
        return  m_dev_state.mSD_OFFLINE_List.mFileList.get(i).File_Name_String;
    }

    public String GetIROFFFileName(int i)
    {
        return  m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).File_Name_String;
    }


    /**
     * In the main folder, names are sorted by their first four characters (any case): OFFL gives
     * 0, ONLI 1, IROF 2, Hist 3, TRAg 4, and anything else 5. Names of four characters or fewer
     * and unknown folder numbers give 5.
     */
    public short isFolder(int i, int folder)
    {
        if(folder == 0) //main
        {

            String test = m_dev_state.mSD_DIR_List.mFileList.get(i).File_Name_String;
            // Names must be longer than four characters to be sorted at all.
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(0,4); //keep the first four characters
                if(test2.toString().compareToIgnoreCase("OFFL") == 0)
                {
                    return 0;
                }
                else if(test2.toString().compareToIgnoreCase("ONLI") == 0)
                {
                    return 1;
                }
                else if(test2.toString().compareToIgnoreCase("IROF") == 0)
                {
                    return 2;
                }
                else if(test2.toString().compareToIgnoreCase("Hist") == 0)
                {
                    return 3;
                }
                else if(test2.toString().compareToIgnoreCase("TRAg") == 0)
                {
                    return 4;
                }

                return 5;
            }

        }
        else if(folder == 1) //online
        {
            String test = m_dev_state.mSD_ONLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 5); //remove front characters
                if(test2.toString().compareToIgnoreCase(".onl") == 1)
                {
                    return 4;
                }

                return 5;
            }
        }
        else if(folder == 2) //offline
        {
            String test = m_dev_state.mSD_OFFLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 5); //remove front characters
                if(test2.toString().compareToIgnoreCase(".ofl") == 1)
                {
                    return 4;
                }
                return 5;
            }
        }
        else if(folder == 3) //IR offline
        {
            String test = m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 3); //remove front characters
                if(test2.toString().compareToIgnoreCase(".o") == 1)
                {
                    return 4;
                }
            }
        }
        return 5;
    }



    /**
     * Follows the same name checks as isFolder. In the main folder only Hist and TRAg entries
     * report their stored isDownloaded flag; subfolder names, short names and unknown folder
     * numbers give false.
     */
    public boolean isDownloaded(int i, int folder)
    {

        if(folder == 0) //main
        {

            String test = m_dev_state.mSD_DIR_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(0,4); //keep the first four characters
                if(test2.toString().compareToIgnoreCase("OFFL") == 0)
                {
                    return false;
                }
                else if(test2.toString().compareToIgnoreCase("ONLI") == 0)
                {
                    return false;
                }
                else if(test2.toString().compareToIgnoreCase("IROF") == 0)
                {
                    return false;
                }
                else if(test2.toString().compareToIgnoreCase("Hist") == 0)
                {
                    return m_dev_state.mSD_DIR_List.mFileList.get(i).isDownloaded;
                }
                else if(test2.toString().compareToIgnoreCase("TRAg") == 0)
                {
                    return m_dev_state.mSD_DIR_List.mFileList.get(i).isDownloaded;
                }

                return false;
            }

        }
        else if(folder == 1) //online
        {
            String test = m_dev_state.mSD_ONLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 5); //remove front characters
                if(test2.toString().compareToIgnoreCase(".onl") == 1)
                {
                    return m_dev_state.mSD_ONLINE_List.mFileList.get(i).isDownloaded;
                }

                return false;
            }
        }
        else if(folder == 2) //offline
        {
            String test = m_dev_state.mSD_OFFLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 5); //remove front characters
                if(test2.toString().compareToIgnoreCase(".ofl") == 1)
                {
                    return m_dev_state.mSD_OFFLINE_List.mFileList.get(i).isDownloaded;
                }
                return false;
            }
        }
        else if(folder == 3) //IR offline
        {
            String test = m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).File_Name_String;
            if(test.length() > 4)
            {
                String test2;
                test2 = test.substring(test.length() - 3); //remove front characters
                if(test2.toString().compareToIgnoreCase(".o") == 1)
                {
                    return m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).isDownloaded;
                }
            }
        }
        return false;


    }


}
