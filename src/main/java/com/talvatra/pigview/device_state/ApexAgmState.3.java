package com.talvatra.pigview.device_state;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every web packet starts with 0x8C, the unit serial and a type byte: 0x03 info, 0xCC heartbeat,
 * 0x05 settings, 0x06 passage, 0x07 stream.
 */
public class ApexAgmState extends DeviceState {

    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private static final String TAG3 = "UDPStream" +ApexAgmState.class.getSimpleName();
    private static final String TAG8 = "BreakPoint" +ApexAgmState.class.getSimpleName();
    private static final String TAG9 = "DevApex " +ApexAgmState.class.getSimpleName();

    private double GPSLat;
    private double GPSLon;
    private Timer m_WebTimer = null;
    private Timer m_WebHBTimer = null;
    private InetSocketAddress WebSockAdr;
    private Socket WebSocket = null;

    private OutputStream WebChannel;


    /**
     * Each of these two states is mirrored into m_dev_state.mconnection whenever it changes.
     */
    private boolean IntCnxState = false; // Connection to internet TCP/IP stack
    private boolean WebCnxState = false; // Connection to Web Server

    private DatagramSocket mWebTxStreamDatagramSocket = null;

    private int Stream_Seq = 0;
    /**
     * Index in Buff1 where samples left from the last full frame resume, 0 when none.
     */
    private int resumepos;
    /**
     * Free bytes in the current stream frame; 1024 means a new frame with its header is started.
     */
    private int spaceaval;

    private int FSM_State = 0;
    private ConnectivityManager connMgr = null;
    private Timer m_WifiTimer = null;

    private NetworkInfo networkInfo2;

    private String IPP = null;
    private int Port = 0;

    private byte myIP_1;
    private byte myIP_2;
    private byte myIP_3;
    private byte myIP_4;
    private byte[] myMac2;

    private DevState m_dev_state;

    private ByteFormat Devfmt;



    private void Start_WebConnection() {
        IntCnxState = false;
        WebCnxState = false;

        m_WebTimer = new Timer();
        // Polls every 5 s after 1 s. State 0 checks for an active network and state 1 opens the
        // TCP link and the UDP socket.
        m_WebTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                switch (FSM_State) {
                    case 0:
                        if (connMgr == null) {
                            connMgr = (ConnectivityManager) m_context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        }
                        networkInfo2 = connMgr.getActiveNetworkInfo();
                        if (networkInfo2 != null) {
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                            networkInfo.getDetailedState().name();
                            if (networkInfo.getDetailedState().name() == "CONNECTED") {
                                IntCnxState = true;
                                m_dev_state.mconnection.IntCnxState = true;
                                FSM_State = 1;
                            } else {
                                IntCnxState = false;
                                m_dev_state.mconnection.IntCnxState = false;
                                FSM_State = 0;
                            }
                        } else {
                            IntCnxState = false;
                            m_dev_state.mconnection.IntCnxState = false;
                            FSM_State = 0;
                            Log.e(TAG9, "Internet Not Available");
                        }
                        break;
                    case 1:
                        // Reloaded on every pass, so the IPP and Port cleared by the catches are
                        // restored from m_dev_state.info.
                        IPP = m_dev_state.info.ip;
                        Port = m_dev_state.info.port;

                        try {
                            if (IPP != null) {
                                if (WebSockAdr == null)
                                    WebSockAdr = new InetSocketAddress(IPP, Port);
                            } else {
                                if (WebSockAdr == null)
                                    WebSockAdr = new InetSocketAddress("203.0.113.10", 11641);
                            }

                            // An existing socket is reused, so sockets are created only after a
                            // failure or on the first pass. The datagram socket binds locally to
                            // Port, or to 11641 when Port is 0.
                            if (WebSocket == null) {
                                WebSocket = new Socket();
                                if (Port != 0 )
                                mWebTxStreamDatagramSocket = new DatagramSocket(Port);
else
                mWebTxStreamDatagramSocket = new DatagramSocket(11641);
                                WebSocket.connect(WebSockAdr, 50000);
                            }
                            if (WebChannel == null) {
                                WebChannel = new DataOutputStream(WebSocket.getOutputStream());
                            }
                            WebCnxState = true;
                            m_dev_state.mconnection.WebCnxState = true;
                            // Returning to state 0 makes connectivity be checked again before
                            // every other tick of the 5 s timer.
                            FSM_State = 0;
                        } catch (UnknownHostException e) {
                            Log.d("Orlin",e.getMessage());
                            FSM_State = 0;
                            IPP = null;
                            Port = 0;
                            WebCnxState = false;
                            m_dev_state.mconnection.WebCnxState = false;

                        } catch (IOException Ex) {
                            Log.d("Orlin",Ex.getMessage());
                            FSM_State = 0;
                            IPP = null;
                            Port = 0;
                            WebCnxState = false;
                            m_dev_state.mconnection.WebCnxState = false;
                            WebSockAdr = null;
                            WebSocket = null;
                            WebChannel = null;
                        }
                        break;
                    default:
                        Log.w(TAG, "Received unknown packet id.");
                        break;
                }
            }
        }, 1000, 5000);

        m_WebHBTimer = new Timer();
        m_WebHBTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                    // Runs every 120 s after 10 s and is skipped when comm_mode is 1.
                    if (IntCnxState && WebCnxState && m_dev_state.settings.WebForward &&
                            m_dev_state.settings.comm_mode != 1) {
                    switch (m_dev_state.settings.comm_mode) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                    }
                }
            }
        }, 10000, 120000);
    }

    private void SendDeviceInfo() {

        // The fields add up to exactly 20 bytes: 1+4+1+2+1+1+4+1+1+4.
        ByteFormat pkt = new ByteFormat(new byte[20]);
        pkt.AddU8((short)0x8C);
        pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
        pkt.AddU8((short)0x03);
        pkt.AddU16BE((short)m_dev_state.info.prot_ver);
        pkt.AddU8((short)m_dev_state.info.ver_major);
        pkt.AddU8((short)m_dev_state.info.ver_minor);
        pkt.AddU32BE((short)m_dev_state.info.Serial_Product);
        pkt.AddU8((short)m_dev_state.info.HW_rev_major);
        pkt.AddU8((short)m_dev_state.info.HW_rev_minor);
        pkt.AddU32BE((short)m_dev_state.info.Serial_Unit_Number);
        try {
            WebChannel.write(pkt.Buffer());
        } catch ( IOException e) {
    Log.d("sunnyDay",e.getMessage());
        }
    }

    private void SendDeviceHB() {

        long FixTimeLL;
        long timeOfday;
        short TempVal16;
        long LatitudeInt;
        long LongitudeInt;

        // The fields add up to exactly 41 bytes. Adding a field needs a larger buffer.
        ByteFormat pkt = new ByteFormat(new byte[41]);

        Long tsLong = System.currentTimeMillis();
        Calendar rightNow = Calendar.getInstance();
        long dstt = rightNow.get(Calendar.DST_OFFSET);
        long zoneoff = rightNow.get(Calendar.ZONE_OFFSET);

        // Adds the zone and DST offsets to epoch ms, then keeps the remainder of a day. At UTC+2
        // with no DST, 22:30 UTC is 81,000,000 ms into the UTC day; adding 7,200,000 and taking
        // the remainder gives 1,800,000, which is 00:30 local.
        long msSinceMidnight = (rightNow.getTimeInMillis() + (zoneoff + dstt)) % 86400000L;

        // local time of day in ms, offset by a fixed base
        timeOfday = msSinceMidnight + 2440587500L;

        FixTimeLL = (long) timeOfday;

        // Scales degrees so that ±90 latitude and ±180 longitude both span ±2^31. For example, 45°
        // latitude gives 2^30 = 1,073,741,824.
        LatitudeInt = (long) ((GPSLat * Math.pow(2,31)) / 90);
        LongitudeInt = (long) ((GPSLon * Math.pow(2,31)) / 180);

        pkt.AddU8((short)0x8C);
        pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
        pkt.AddU8((short)0xCC);
        pkt.AddU64BE(FixTimeLL);
        pkt.AddU8(m_dev_state.settings.GPS_Sat);
        pkt.AddU32BE(LatitudeInt);
        pkt.AddU32BE(LongitudeInt);
        pkt.AddU8(m_dev_state.settings.DB);
        pkt.AddU16BE((short)m_dev_state.settings.Battery);
        pkt.AddU8(m_dev_state.settings.temperature);
        pkt.AddU16BE((short)m_dev_state.settings.error_flag);
        pkt.AddU8(m_dev_state.settings.PercentVerify);
        TempVal16 = 0;
        if( m_dev_state.settings.isGeoConnected == true ) {
            TempVal16 = (short)0x01;
        }
        if( m_dev_state.settings.isExtAntConnected == true ) {
            // The shifts are cumulative: each set flag adds 1 and then shifts everything before
            // it, so a flag's bit position depends on the flags before it. Only isIntBattPowered
            // set gives 8; all four set gives 1, 4, 20, then 168.
            TempVal16++;
            TempVal16 = (short)(TempVal16 << 1);
        }
        if( m_dev_state.settings.isIntAntFoldedout == true ) {
            TempVal16++;
            TempVal16 = (short)(TempVal16 << 2);
        }
        if( m_dev_state.settings.isIntBattPowered == true ) {
            TempVal16++;
            TempVal16 = (short)(TempVal16 << 3);
        }
        pkt.AddU8(TempVal16);
        TempVal16 = 0;
        pkt.AddU8(TempVal16);
        pkt.AddU8(TempVal16);
        pkt.AddU16BE((short)m_dev_state.settings.OFFLINENumb);
        pkt.AddU16BE((short)m_dev_state.settings.IROFFLINENumb);
        pkt.AddU16BE((short)m_dev_state.settings.ONLINENumb);
        pkt.AddU8((short)m_dev_state.settings.Cell_SignalRSSI);
        pkt.AddU8((short)m_dev_state.settings.Cell_SignalQuality);

        try {
            WebChannel.write(pkt.Buffer());
        } catch ( IOException e) {
            Log.d("sunnyDay",e.getMessage());
        }
    }

    private void SendDeviceSettings() {
        int TempVal8;

        // 17 bytes: marker, serial and type, two sensitivity bytes, four bin bytes and five mode
        // bytes.
        ByteFormat pkt = new ByteFormat(new byte[17]);

        pkt.AddU8((short)0x8C);
        pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
        pkt.AddU8((short)0x05);
        TempVal8 = m_dev_state.settings.sensetivity[0];
        // Two sensitivity values share one byte, the second shifted left by 3 above the first.
        TempVal8 = TempVal8 | (m_dev_state.settings.sensetivity[1] << 3);
        pkt.AddU8((short)TempVal8);
        TempVal8 = m_dev_state.settings.sensetivity[2];
        TempVal8 = TempVal8 | (m_dev_state.settings.sensetivity[3] << 3);
        pkt.AddU8((short)TempVal8);
        for(int i=0;i<4;i++)
        {
            TempVal8 = 0;
            if( m_dev_state.settings.enb_bins[i] == true ) {
                TempVal8 = 0x01;
            }
            // Bit 0 is the enable flag and the frequency sits above it.
            TempVal8 = TempVal8 | ( m_dev_state.settings.freq_bins[i] << 1 );
            pkt.AddU8((short)TempVal8);

        }

        pkt.AddU8((short)m_dev_state.settings.record_mode);
        TempVal8 = 0;
        // Stream mode byte: 3 both, 1 stream_enable only, 2 BLEstream_enable only, 0 neither.
        if( (m_dev_state.settings.stream_enable == true) && (m_dev_state.settings.BLEstream_enable == true) ) {
            TempVal8 = 3;
        }else if( (m_dev_state.settings.stream_enable == true) && (m_dev_state.settings.BLEstream_enable == false) ) {
            TempVal8 = 1;
        }else if( (m_dev_state.settings.stream_enable == false) && (m_dev_state.settings.BLEstream_enable == true) ) {
            TempVal8 = 2;
        }
        pkt.AddU8((short)TempVal8);
        TempVal8 = 7;
        pkt.AddU8((short)TempVal8);
        pkt.AddU8((short)m_dev_state.settings.power_mode);
        pkt.AddU8((short)m_dev_state.settings.connection_schedule);

        try {
            WebChannel.write(pkt.Buffer());
        } catch ( IOException e) {
            Log.d("sunnyDay",e.getMessage());
        }
    }

    // Packs 512-sample stream blocks into 1024-byte UDP frames, carrying leftovers into the next frame
    private void SendDeviceStream() {

boolean mmb = false;

        // 1024 marks an empty frame. The header is 8 bytes (U8, U32, U8, U16), so a fresh frame
        // plus 512 samples leaves 1024 - 520 = 504 free.
        if( spaceaval == 1024 ) {
            Devfmt.ClearBuffer();
            Devfmt.AddU8((short)0x8C);
            Devfmt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
            Devfmt.AddU8((short)0x07);
            Devfmt.AddU16BE((int)Stream_Seq);
            for( int i=0;i<512;i++)
            Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
            spaceaval = 1024 - Devfmt.IndexPosition();

            resumepos = 0;

        }else {
            spaceaval = 1024 - Devfmt.IndexPosition();

            if (spaceaval > 512) {
                for( int i=0;i<512;i++)
                    Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
                resumepos = 0;

            }else if (spaceaval == 512) {
                for( int i=0;i<512;i++)
                    Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
                resumepos = 0;

                mmb = true;

            }else if (spaceaval < 512 ) {
                for( int i=0;i<spaceaval;i++)
                    Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
                resumepos = spaceaval;

                mmb = true;
            }
        }
        // Sends only when the frame was filled exactly. Stream_Seq advances only after a send, and
        // the next frame's header is written before any leftover samples.
        if( mmb == true ) {
            int xx = Devfmt.IndexPosition();
            DatagramPacket streamPkt = new DatagramPacket(Devfmt.Buffer(), 0, Devfmt.Buffer().length);
            if (IPP != null) {
                streamPkt.setAddress(WebSockAdr.getAddress());
                streamPkt.setPort(Port);
            } else {
                streamPkt.setPort(11641);
            }
            if (mWebTxStreamDatagramSocket != null) {
                try {
                    mWebTxStreamDatagramSocket.send(streamPkt);
                } catch (SocketException socketException) {
                    Log.d(TAG3,socketException.getMessage());
                    Log.e(TAG3, "UDP Stream Socket Exception");
                } catch (IOException e) {
                }
            }
            Stream_Seq++;

            Devfmt.ClearBuffer();
            Devfmt.AddU8((short)0x8C);
            Devfmt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
            Devfmt.AddU8((short)0x07);
            Devfmt.AddU16BE((int)Stream_Seq);
        }
        // Leftover samples must go in after the new header so they keep their order across frames.
        if( resumepos != 0 ) {
            for( int i=resumepos;i<512;i++)
                Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
        }
        spaceaval = 1024 - Devfmt.IndexPosition();
    }

    private void SendDevicePSG(PassageData psg) {
        int TempVal8;

        ByteFormat pkt;
        if( psg.ELFtrue == false)
            pkt = new ByteFormat(new byte[2048]);
        else
            pkt = new ByteFormat(new byte[3072]);

        for( int j=0;j<3;j++ ) {
            // Because && binds tighter than ||, a section header is written for j 0 and 1 on every
            // pass and for j 2 only when ELFtrue. Each section is 23 header bytes, 1 type byte,
            // two 4-byte positions and 992 samples, 1024 bytes in all, so two sections fill 2048
            // and three fill 3072. A header with no following body is still written when MAGtrue
            // or GEOtrue is false.
            if ((j == 0) || (j == 1) || (j == 2) && (psg.ELFtrue == true)) {
                pkt.AddU8((short) 0x8C);
                pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
                pkt.AddU8((short) 0x06);
                pkt.AddU64BE((long) psg.detection_time);
                pkt.AddU64BE((long) psg.timestamp);
                TempVal8 = 128;
                // Adding 128 sets the top bit for any detection_cnt below 128.
                pkt.AddU8((short) (TempVal8 + psg.detection_cnt));
            }
            if( (psg.MAGtrue == true) && (j == 0)){
                TempVal8 = 2;
                // The low 2 bits select the section, 2 for MAG, 1 for GEO and 0 for ELF, with
                // detection_freq above them.
                pkt.AddU8((short) (TempVal8 | (psg.detection_freq << 2)));
                pkt.AddU32BE(m_dev_state.settings.GPS_Lat);
                pkt.AddU32BE(m_dev_state.settings.GPS_Lon);

                for (int i = 0; i < 992; i++) {
                    pkt.AddU8((short) psg.MAGByte[i]);
                }

            }
            if( (psg.GEOtrue == true) && (j == 1)){
                TempVal8 = 1;
                pkt.AddU8((short) (TempVal8 | (psg.detection_freq << 2)));
                pkt.AddU32BE(m_dev_state.settings.GPS_Lat);
                pkt.AddU32BE(m_dev_state.settings.GPS_Lon);

                for (int i = 0; i < 992; i++) {
                    pkt.AddU8((short) psg.GEOByte[i]);
                }
            }
            if( (psg.ELFtrue == true) && (j == 2)){
                TempVal8 = 0;
                pkt.AddU8((short) (TempVal8 | (psg.detection_freq << 2)));
                pkt.AddU32BE(m_dev_state.settings.GPS_Lat);
                pkt.AddU32BE(m_dev_state.settings.GPS_Lon);

                for (int i = 0; i < 992; i++) {
                    pkt.AddU8((short) psg.ELFByte[i]);
                }
            }
        }

        try {
            WebChannel.write(pkt.Buffer());
        } catch ( IOException e) {
            Log.d("sunnyDay",e.getMessage());
        }
    }

    private void StartConnection() {
        Context context = m_context.getApplicationContext();
        Context d = m_context;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo()
                .getIpAddress());
        String mac = getMacAddr();
        byte[] mac2 = getMacAddr2();
        WifiInfo wifi = wm.getConnectionInfo();
        int wi = wifi.getIpAddress();

        ConnectivityManager connMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        String ipAddress = GetIP();
        byte[] addr = getLocalIpAddress();
        if ((mac2 != null) && (addr != null)) {
            // Cnx_State is 2 once both values are present and 1 while retrying.
            m_dev_state.mconnection.Cnx_State = 2;
            UpdateUI();
            if (m_WifiTimer != null) {
                Log.e(TAG8, "Canceling Timer");
                m_WifiTimer.cancel();
            }
            Log.e(TAG8, "MAC address = " + mac);
            Log.e(TAG8, "IP Address = " + ip);
            Log.e(TAG8, "Test IP Address = " + ipAddress);
            // The bytes are stored in reverse order of addr.
            myIP_1 = addr[3];
            myIP_2 = addr[2];
            myIP_3 = addr[1];
            myIP_4 = addr[0];
            myMac2 = mac2;

            StartUDPThread();
            StartTCPThread();
            StartTCPTimer();
        } else {
            if (mac2 == null) {
                Log.e(TAG8, "Null MAC");
            }
            if (addr == null) {
                Log.e(TAG8, "Null IP");
            }
            if (m_WifiTimer == null) {
                Log.e(TAG8, "Null m_WifiTimer");
            }

            m_dev_state.mconnection.Cnx_State = 1;
            UpdateUI();

            // Only one retry timer is created. It calls StartConnection every 5 s until a MAC and
            // an IP are both available, and the success branch cancels it.
            if (m_WifiTimer == null) {
                m_WifiTimer = new Timer();
                m_WifiTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Log.e(TAG8, "Timer Timeout. Restarting StartConnection");
                        StartConnection();
                    }
                }, 1000, 5000);
            }
        }

    }

    public boolean SetAPN(String in) {
        int Len = in.length();
        final byte[] out = in.getBytes();
        ByteFormat pkt = new ByteFormat(new byte[Len + 7]);
        // The length field is the whole buffer, 2+2+2+1 header bytes plus Len.
        pkt.AddU16BE(0xBD24);
        pkt.AddU16BE(pkt.Buffer().length);
        pkt.AddU16BE(0x0008);
        pkt.AddU8((short) Len);
        for (int i = 0; i < Len; i++) {
            pkt.AddU8((short) out[i]);
        }

        m_device_outputs.TxData(pkt.Buffer());
        return true;
    }

    public boolean SetIP_Port(String ip1, String ip2, String ip3, String ip4, String port) {
        int Len1 = ip1.length();
        int Len2 = ip2.length();
        int Len3 = ip3.length();
        int Len4 = ip4.length();
        int Len5 = port.length();
        // Only the lengths are checked; the content is sent as given. For "192", "168", "1", "20",
        // "8080" the buffer is 3+3+1+2+4+11 = 24 bytes.
        if( (Len1 > 3) || (Len2 > 3) || (Len3 > 3) || (Len4 > 3) || (Len5 > 5) ) {
            return false;
        }
        final byte[] out1 = ip1.getBytes();
        final byte[] out2 = ip2.getBytes();
        final byte[] out3 = ip3.getBytes();
        final byte[] out4 = ip4.getBytes();
        final byte[] out5 = port.getBytes();
        // The 11 extra bytes are three 16-bit header fields plus five length bytes.
        final byte[] result = new byte[Len1+Len2+Len3+Len4+Len5+11];

        ByteFormat pkt = new ByteFormat(result);
        pkt.AddU16BE(0xBD24);
        pkt.AddU16BE(pkt.Buffer().length);
        pkt.AddU16BE(0x0006);
        pkt.AddU8((short) Len1);
        for (int i = 0; i < Len1; i++) {
            pkt.AddU8((short) out1[i]);
        }
        pkt.AddU8((short)Len2);
        for (int i = 0; i < Len2; i++) {
            pkt.AddU8((short) out2[i]);
        }
        pkt.AddU8((short)Len3);
        for (int i = 0; i < Len3; i++) {
            pkt.AddU8((short) out3[i]);
        }
        pkt.AddU8((short)Len4);
        for (int i = 0; i < Len4; i++) {
            pkt.AddU8((short) out4[i]);
        }
        pkt.AddU8((short)Len5);
        for (int i = 0; i < Len5; i++) {
            pkt.AddU8((short) out5[i]);
        }
        m_device_outputs.TxData(pkt.Buffer());
        return true;
    }

}
