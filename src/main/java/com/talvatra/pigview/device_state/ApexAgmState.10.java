package com.talvatra.pigview.device_state;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class ApexAgmState extends DeviceState {
    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private static final String TAG3 = "UDPStream" + ApexAgmState.class.getSimpleName();
    private static final String TAG5 = "TCPHeartBeat" + ApexAgmState.class.getSimpleName();
    private static final String TAG6 = "TethStream" + ApexAgmState.class.getSimpleName();
    private static final String TAG10 = "StreamingP " + ApexAgmState.class.getSimpleName();

    private java.util.Timer m_GetGPS_timer = null;
    private java.util.Timer m_WifiTimer = null;
    // Create data Queue with FIFO type
    public Queue<byte[]> qArray = new LinkedList<>();

    private java.util.Timer m_ConnectionHeartBeatTimer = null;
    private java.util.Timer m_TCPQ_timer = null;
    private android.os.CountDownTimer m_synch_timer = null;
    private java.util.Timer m_TCHeartBeat_timer = null;
    private android.os.CountDownTimer m_StartCnxTimer = null;

    private int count = 0;
    private Thread testThread2 =null;
    private Thread testThread3 =null;
    private Thread TCPThread = null;

    private DevState m_dev_state;
    private Socket MySocket = null;
    ServerSocket serverSocket = null;
    private boolean readytosend = false;
    private boolean sendflow =  false;
    private boolean UDPStreamThread_state = false;

    // TCP state machine: 1 = wait for connection, 2 = read commands, 4 = close and retry
    int TCP_FSM = 1;


    public volatile boolean UDPthreadstate = true;
    public volatile boolean TCPthread_state = true;
    public volatile boolean ConnectionAccepted = false;
    public volatile boolean TCPHeartbeatState = false;
    public  boolean DisconnectTCP = false;

    private OutputStream TCP_outchannel;
    public InputStream stream;


    public boolean StartTCPThread(){

        TCPThread = new Thread(new Runnable() {
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                while (TCPthread_state) {
                    switch (TCP_FSM) {
                        case 1:
                            try {
                                ConnectionAccepted = false;
                                serverSocket = new ServerSocket(5452);
                                MySocket = new Socket();
                                serverSocket.setSoTimeout(2000);
                                MySocket = serverSocket.accept();
                                TCP_outchannel = new DataOutputStream(MySocket.getOutputStream());
                                m_dev_state.mconnection.TCPLinkRx = true;
                                m_dev_state.mconnection.TCPLinkTx = true;
                                ConnectionAccepted = true;

                                UpdateUI();
                                TCP_FSM = 2;
                                if(!TCPHeartbeatState) {
                                    StartTCPHeartbeatTimer();
                                    TCPHeartbeatState = true;
                                }

                            } catch (SocketException e) {
                                TCP_FSM = 4;
                            } catch (IOException e) {
                                TCP_FSM = 4;
                            }
                            break;

                        case 2:
                            stream = null;
                            byte [] buff = new byte[100];
                            try {
                                stream = MySocket.getInputStream();

                                if(stream != null) {
                                    stream.read(buff);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                TCP_FSM = 4;
                                if(!TCPthread_state)continue;
                            }
                            boolean haveData = false;
                            for (int s=0;s<100;s++){
                                if(buff[s] != 0){
                                    haveData  = true;
                                    break;
                                }
                            }
                            if(haveData != true){
                                if(count > 5){
                                    TCP_FSM = 4;
                                    count = 0;
                                    continue;
                                }
                                count++;
                            }else{
                                count = 0;
                            }


                            parser3 = new ByteParse(buff);
                            int x = parser3.ReadU8();
                            int y = parser3.ReadU8();

                            if ((x == 245) && (y == 163)) {
                                parseTCP();
                            }
                            TCP_FSM = 2;
                            break;

                        case 4:
                            TCPthread_state = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    qArray.clear();
                                    if(DisconnectTCP ) {
                                        TCPthread_state = false;
                                    }else {
                                    TCP_FSM = 1;

                                    TCPthread_state = true;
                                    StartTCPThread();
                                    StartTCPTimer();}
                                }
                            }, 5000);

                            break;

                    }
                }
                UpdateUI();
                HandleClosing();
            }

        });
        TCPThread.start();
        return true;
    }


    public void StartTCPTimer(){

        m_TCPQ_timer = new Timer();
        m_TCPQ_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                testThread2 = new Thread(new Runnable() {
                    final Handler handler = new Handler(Looper.getMainLooper());


                    @Override
                    public void run() {

                        if(!TCPthread_state) {
                            m_dev_state.mconnection.TCPLinkTx = false;
                            if (m_TCPQ_timer != null) {
                                m_TCPQ_timer.cancel();
                                m_TCPQ_timer = null;
                            }if(testThread2 != null) {
                                testThread2 = null;
                               }
                        }else {
                            if (MySocket != null) {
                                if(TCP_outchannel != null) {
                                    try {



                                        byte[] buff = qArray.poll();
                                        if (buff != null) {

                                            int size = buff.length;
                                            TCP_outchannel.write(buff, 0, size);
                                        }
                                    }catch (IOException e) {
                                            e.printStackTrace();

                                            e.getMessage();
                                            qArray.clear();
                                        CleanShutdownUDP();
                                        CleanShudownTCP();
                                        CloseTCPHeartBeatTimer();
                                        m_dev_state.mconnection.TCPLinkTx = false;
                                        if (m_TCPQ_timer != null) {
                                            m_TCPQ_timer.cancel();
                                            m_TCPQ_timer = null;
                                        }
                                        if(testThread2 != null) {
                                            testThread2 = null;
                                        }

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UDPthreadstate = true;
                                                    TCPthread_state = true;
                                                    StartConnection();
                                                }
                                            }, 5000);
                                        }
                                }

                            }

                        }

                    }
                });
                testThread2.start();
            }
        },1000,200);
    }

    public void StartTCPHeartbeatTimer(){
        m_TCHeartBeat_timer = new Timer();
        m_TCHeartBeat_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                testThread3 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG5,"TCP HeartBeat Timer Check Timeout");
                        if(!TCPHeartbeatState) {
                            Log.e(TAG5,"TCP HeartBeat State = false");
                            try {
                                if(stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (m_TCHeartBeat_timer != null) m_TCHeartBeat_timer.cancel();
                            m_TCHeartBeat_timer = null;
                            testThread3 = null;
                            m_dev_state.mconnection.UDPStream = false;
                        }else{
                            Log.e(TAG5,"TCP HeartBeat State = true");
                            if(UDPStreamThread_state){
                                Log.e(TAG10,"TCP UDPStreamThreadstate = true");
                                m_dev_state.mconnection.UDPStream = true;
                                if(m_dev_state.settings.BLEstream_enable == false) StartStreaming();
                                else Log.e(TAG10,"TCPHeartbeat No need to start BLE Streaming");
                            }
                        }
                        TCPHeartbeatState = false;

                    }
                });
                testThread3.start();
            }
        },10000, 60000);
    }



    public void HandleClosing(){
        m_dev_state.mconnection.TCPLinkRx = false;
        m_dev_state.mconnection.TCPLinkTx = false;
        qArray.clear();
        if(TCP_outchannel != null) {
            try {
                TCP_outchannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            TCP_outchannel = null;
        }
        if(MySocket != null)
            {
                try {
                    MySocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MySocket = null;
            }
        if(serverSocket != null)
        {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }

        TCPThread = null;
        TCP_FSM = 1;
        TCPHeartbeatState = false;

    }

    public void CloseOtherTimers(){
        if (m_StartCnxTimer != null) {
            m_StartCnxTimer.cancel();
            m_StartCnxTimer = null;
        }
        if (m_WifiTimer != null) {
            m_WifiTimer.cancel();
            m_WifiTimer = null;
        }
        if (m_GetGPS_timer != null) {
            m_GetGPS_timer.cancel();
            m_GetGPS_timer = null;
        }
        if (m_TCPQ_timer != null) {
            m_TCPQ_timer.cancel();
            m_TCPQ_timer = null;
        }
        if (m_synch_timer != null) {
            m_synch_timer.cancel();
            m_synch_timer = null;
        }
        if (m_ConnectionHeartBeatTimer != null) {
            m_ConnectionHeartBeatTimer.cancel();
            m_ConnectionHeartBeatTimer = null;
        }
    }

    public void CloseTCPHeartBeatTimer(){
        if (m_TCHeartBeat_timer != null) m_TCHeartBeat_timer.cancel();
        testThread3 = null;
        m_dev_state.mconnection.UDPStream = false;
    }


    private DatagramPacket mDatagramPacket;
    private ByteParse parser3;
    private ByteFormat TCP_Buff;
    private ByteParse udp_parser;

    private InetAddress IPAdress_Received;

    private void parseUDP(){
        if(mDatagramPacket != null)
        {
            int udp_size = mDatagramPacket.getLength();
            if (udp_size == 4){
                short msg_type = udp_parser.ReadU8();
                short info_msg = udp_parser.ReadU8();

                if((msg_type == 0) && (info_msg == 0))
                {
                    IPAdress_Received = mDatagramPacket.getAddress();
                    IPAdress_Received.getHostAddress();
                    Log.e(TAG,"UDP Info Request Received");
                    SendUDPInfo();
                }

            }
        }
    }

    private void parseTCP (){

        short msg_type = parser3.ReadU8();
        parser3.ReadU16BE(); // message length, not used

        switch(msg_type){
            case 1:
                Log.e(TAG3,"TCP Update Send Info Received");
                sendTCP_info();
                break;
            case 2:
                Log.e(TAG3,"TCP Update Settings Received");
                TCP_updateSettings();
                break;

            case 3:
                Log.e(TAG3,"TCP Clear Count Received");
                short msg_cnt = parser3.ReadU8();
                if(msg_cnt == 10) {
                    ClearCNT();
                    }
                break;
            case 4:
                Log.e(TAG3,"TCP Send Settings Received");
                sendTCP_settings();
                TCPHeartbeatState = true;
                break;

            case 5:
                Log.e(TAG3,"TCP Update Stream Received");
                TCP_updateStream();
                break;

                default:
                    break;
        }

    }

    private void sendTCP_info(){

        byte [] buff = new byte[19];

        TCP_Buff = new ByteFormat(buff);

        TCP_Buff.AddU16BE(0xf5a3);//sync
        TCP_Buff.AddU8((short)1);//MSG Type
        TCP_Buff.AddU16BE(19);//Length
        TCP_Buff.AddU8((short)0);


        TCP_Buff.AddU16BE(m_dev_state.info.prot_ver);
        TCP_Buff.AddU8((short)m_dev_state.info.HW_rev_major);
        TCP_Buff.AddU8((short)m_dev_state.info.HW_rev_minor);
        TCP_Buff.AddU8((short)m_dev_state.info.ver_build);
        TCP_Buff.AddU8((short)m_dev_state.info.ver_major);
        TCP_Buff.AddU8((short)m_dev_state.info.ver_minor);
        TCP_Buff.AddU16BE((int)m_dev_state.info.Serial_Product);
        TCP_Buff.AddU16BE((int)m_dev_state.info.Serial_Unit_Number);


        short value;
        if(m_dev_state.info.COMM_CELL)value = 1;
        else value = 0;
        TCP_Buff.AddU8((short)value);
        TCP_Buff.AddU8(m_dev_state.info.COMM_SubCELL);


        byte[] buff1 = TCP_Buff.Buffer();
        qArray.add(buff1);
        Log.e(TAG,"Adding TCP Info to Queue");
        readytosend = true;
        sendflow = true;


    }

    private void TCP_updateSettings(){

        DevSettings mSettings = m_dev_state.settings;
        for (int i = 0 ; i< 4;i++){
            short enb = parser3.ReadU8();
            if(enb == 0 ){mSettings.enb_bins[i] = false;}
            else if(enb == 1){mSettings.enb_bins[i] = true;}
        }

        for (int i = 0 ; i< 4;i++){
            mSettings.freq_bins[i]= parser3.ReadU8();
        }

        for (int i = 0 ; i< 4;i++){
            mSettings.sensetivity[i]= parser3.ReadU8();
        }

        mSettings.record_mode= parser3.ReadU8();
        parser3.ReadU8(); // reserved byte
        short reserved2 = parser3.ReadU8();

        if(reserved2 == 0){
            Log.e(TAG6,"TCP CMD Turn Streaming OFF");
         mSettings.BLEstream_enable  = false;
        }
        else if(reserved2 == 1){
            Log.e(TAG6,"TCP CMD Turn Streaming ON");
            mSettings.BLEstream_enable  = true;}

        mSettings.power_mode= parser3.ReadU8();
        mSettings.connection_schedule= parser3.ReadU8();

        mSettings.PSG_STATE= parser3.ReadU8();
        mSettings.PSG_SIZE= parser3.ReadU8();
        mSettings.comm_mode= parser3.ReadU8();

        SetSettings(mSettings);
    }

    private void sendTCP_settings(){

        byte [] buff = new byte[59];

        TCP_Buff = new ByteFormat(buff);

        TCP_Buff.AddU16BE(0xf5a3);//sync
        TCP_Buff.AddU8((short)4);//MSG Type
        TCP_Buff.AddU16BE(59);//Length
        TCP_Buff.AddU8((short)0);

        short value;
        for(int i =0 ;i<4;i++) {
            if (m_dev_state.settings.enb_bins[i] == true) value = 1;
            else value = 0;
            TCP_Buff.AddU8((short) value);
        }
        for(int i =0 ;i<4;i++) {
            TCP_Buff.AddU8(m_dev_state.settings.freq_bins[i]);
        }
        for(int i =0 ;i<4;i++) {
            TCP_Buff.AddU8(m_dev_state.settings.sensetivity[i]);
        }
        TCP_Buff.AddU8(m_dev_state.settings.record_mode);
        TCP_Buff.AddU8((short) 0);
        if(m_dev_state.settings.BLEstream_enable == true) value  = 1;
        else value = 0;
        TCP_Buff.AddU8((short) value);


        TCP_Buff.AddU8(m_dev_state.settings.power_mode);
        TCP_Buff.AddU8(m_dev_state.settings.connection_schedule);
        TCP_Buff.AddU8(m_dev_state.settings.detection_cnt);


        TCP_Buff.AddU64BE(m_dev_state.settings.time_year);
        TCP_Buff.AddU8(m_dev_state.settings.time_month);
        TCP_Buff.AddU8(m_dev_state.settings.time_day);
        TCP_Buff.AddU8(m_dev_state.settings.time_hour);
        TCP_Buff.AddU8(m_dev_state.settings.time_min);
        TCP_Buff.AddU8(m_dev_state.settings.time_sec);
        TCP_Buff.AddU8(m_dev_state.settings.Detection_State);

        TCP_Buff.AddU16BE((int)m_dev_state.settings.Battery);
        TCP_Buff.AddU8(m_dev_state.settings.DB);
        TCP_Buff.AddU8(m_dev_state.settings.temperature);
        TCP_Buff.AddU8(m_dev_state.settings.comm_mode);
        TCP_Buff.AddU8(m_dev_state.settings.PSG_STATE);
        TCP_Buff.AddU8(m_dev_state.settings.PSG_SIZE);
        TCP_Buff.AddU8(m_dev_state.settings.mIRState);
        TCP_Buff.AddU8(m_dev_state.settings.mMSGState);



        TCP_Buff.AddU8(m_dev_state.settings.total_msg);
        TCP_Buff.AddU8(m_dev_state.settings.msg_nub);
        TCP_Buff.AddU8(m_dev_state.settings.GPS_Sat);


        TCP_Buff.AddU32BE(m_dev_state.settings.GPS_Lat);
        TCP_Buff.AddU32BE(m_dev_state.settings.GPS_Lon);
        TCP_Buff.AddU8(m_dev_state.settings.PercentVerify);

        byte[] buff1 = TCP_Buff.Buffer();
        qArray.add(buff1);

        readytosend = true;
        sendflow = true;

        if(m_dev_state.settings.BLEstream_enable == false) Log.e(TAG6,"TCP Setting Update Streaming OFF");
        else Log.e(TAG6,"TCP Setting Update Streaming ON");

        if(m_dev_state.settings.BLEstream_enable == false) StartStreaming();


        if(m_dev_state.mconnection.UDPStream == true)Log.e(TAG10,"TCP Setting Update m_dev_state.mconnection.UDPStream = true");
        else Log.e(TAG10,"TCP Setting Update m_dev_state.mconnection.UDPStream = false");


    }



    private void TCP_updateStream(){
        Log.e(TAG3,"TCP_Update Stream Received");

        DevSettings mSettings = m_dev_state.settings;
        short mode = parser3.ReadU8();
        switch (mode){
            case 0:
                Log.e(TAG3,"TCP_Update Stream Disabled");
                mSettings.BLEstream_enable = false;
                break;
            case 2:
                mSettings.BLEstream_enable = true;
                Log.e(TAG3,"TCP_Update Stream Enabled");
                if(UDPStreamThread_state) {
                    m_dev_state.mconnection.UDPStream = true;
                    Log.e(TAG3,"TCP_Update Setting UDP stream True");
                }

                break;
            default:
                return;
        }
        SetSettings(mSettings);
    }

}
