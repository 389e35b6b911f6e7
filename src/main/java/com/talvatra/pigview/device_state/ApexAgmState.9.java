package com.talvatra.pigview.device_state;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;

/**
 * Device state for the Apex AGM. Parses the settings response and runs the UDP receive thread and
 * the shutdown of its sockets, timers and TCP links.
 */
public class ApexAgmState extends DeviceState {
    final static private String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    final static private String TAG2 = "UDPSocket" + ApexAgmState.class.getSimpleName();
    private DevState m_dev_state;

    /**
     * The settings parser bounds the raw power-mode and schedule bytes by the lengths of these
     * arrays.
     */
    public final static CharSequence[] POWER_MODES = {"Hibernate","Active", "Low Power"};
    public final static CharSequence[] CONNECTION_SCHEDULE = {"Connect Every 30 Minutes", "Connect Hourly", "Connect Every 2 Hours",
            "Connect Every 4 Hours", "Connect Every 8 Hours", "Connect Every 12 Hours", "Connect Every 16 Hours", "Connect Daily"};

    private Timer m_WebTimer = null;
    private Timer m_WebHBTimer = null;

    private DatagramSocket mWebTxStreamDatagramSocket = null;       // #d UDP Streaming

    private Timer m_TCPQ_timer = null;
    private CountDownTimer m_synch_timer = null;
    private CountDownTimer m_StartCnxTimer = null;
    private Thread udpThread = null;
    private Thread TCPThread = null;
    private Socket MySocket = null;
    private Socket WebSocket = null;
    private DatagramSocket mDatagramSocket = null;                  // #a UDP Stuff
    private DatagramSocket mTxDatagramSocket = null;                // #b UDP Stuff - Tx
    private DatagramSocket mTxStreamDatagramSocket = null;          // #c UDP Streaming
    private DatagramPacket mDatagramPacket;                         // #a UDP Stuff

    private boolean udpThread_state= false;
    private boolean TCPThread_state = false;
    private boolean m_TCPQTimer_state = false;
    private boolean testthread2_state = false;
    private boolean UDPStreamThread_state = false;
    int UDP_FSM = 1;
    boolean UDPSock_State = false;
    private int myIP2;
    private byte myMac2[];

    /**
     * Volatile because these flags are written by shutdown calls on other threads and polled by
     * the worker loops.
     */
    public volatile boolean UDPthreadstate = true;
    public volatile boolean TCPthread_state = true;
    public boolean DisconnectTCP = false;

    private CountDownTimer m_SD_timer = null;

    private ByteParse udp_parser;




    /**
     * Fields are read strictly in wire order from one cursor, so every read must match the packet
     * layout. Adding, dropping or resizing a read shifts every later field. The version-gated
     * blocks at the end consume bytes only when the reported firmware and hardware match, so these
     * gates decide how long the parsed packet is.
     */
    private void ParseInputBufferSettingsResp(ByteParse p) {
        for (int i = 0; i < 4; i++) {
            if (p.ReadU8() == 0) {
                m_dev_state.settings.enb_bins[i] = false;
            } else {
                m_dev_state.settings.enb_bins[i] = true;
            }
        }

        for (int i = 0; i < 4; i++) {
            m_dev_state.settings.freq_bins[i] = p.ReadU8();

        }

        for (int i = 0; i < 4; i++) {
            m_dev_state.settings.sensetivity[i] = p.ReadU8();
        }

        short tmp = p.ReadU8();
        m_dev_state.settings.record_mode = tmp;

        tmp = p.ReadU8();
        // Only bit 0 of the byte is used as the enable flag.
        m_dev_state.settings.stream_enable = ((tmp & 0x01) == (0x01));

        tmp = p.ReadU8();
        m_dev_state.settings.BLEstream_enable = ((tmp & 0x01)) == (0x01);

        tmp = p.ReadU8();
        // An out-of-range power mode aborts the parse. Settings are marked invalid and a default
        // config is requested. Fields after this one keep their earlier values, and neither the
        // TCP forward nor the follow-up request below is sent.
        if (tmp > POWER_MODES.length) {
            Log.e(TAG, "Unexpected power mode value while parsing Settings_RESP packet.");
            // setting default config b/c got corrupted packet
            SendSetDefaultConfig();
            m_dev_state.settings.valid = false;
            m_synch_timer = null;
            CheckSync();
            if (!m_dev_state.settings.Plotting_State) {
                m_device_outputs.Update();
            }
            return;
        }
        m_dev_state.settings.power_mode = tmp;

        tmp = p.ReadU8();
        if (tmp > CONNECTION_SCHEDULE.length) {
            Log.e(TAG, "Unexpected connection schedule value while parsing Settings_RESP packet.");
            // setting default config b/c got corrupted packet
            SendSetDefaultConfig();
            m_dev_state.settings.valid = false;
            m_synch_timer = null;
            CheckSync();
            if (!m_dev_state.settings.Plotting_State) {
                m_device_outputs.Update();
            }
            return;
        }
        m_dev_state.settings.connection_schedule = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.detection_cnt = tmp;

        m_dev_state.settings.time_year = p.ReadU32BE();

        short tmp2 = p.ReadU8();
        m_dev_state.settings.time_month = tmp2;

        tmp = p.ReadU8();
        m_dev_state.settings.time_day = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.time_hour = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.time_min = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.time_sec = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.Detection_State = tmp;

        // Multi-byte fields in this packet are big-endian.
        m_dev_state.settings.Battery = p.ReadU16BE();

        tmp = p.ReadU8();
        m_dev_state.settings.DB = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.temperature = tmp;

        if (m_dev_state.info.COMM_CELL) {
            tmp = p.ReadU8();
            // A length byte is followed by that many digits. Digits beyond the phone array are
            // still read and dropped, so the cursor stays aligned with the fields after them.
            for (int z = 0; z < tmp; z++) {
                short digit = p.ReadU8();
                if (z < m_dev_state.settings.phone.length) {
                    m_dev_state.settings.phone[z] = digit;
                }
            }
        } else {
            tmp = p.ReadU8();
            m_dev_state.settings.PSG_STATE = tmp;

            tmp = p.ReadU8();
            m_dev_state.settings.PSG_SIZE = tmp;
        }
        m_dev_state.settings.error_flag = p.ReadU16BE();

        tmp = p.ReadU8();
        m_dev_state.settings.comm_mode = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.mIRState = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.mMSGState = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.total_msg = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.msg_nub = tmp;

        // msg_nub is forced to 1 when either it or total_msg exceeds 9.
        if (m_dev_state.settings.msg_nub > 9) {
            m_dev_state.settings.msg_nub = 1;
        }

        if (m_dev_state.settings.total_msg > 9) {
            m_dev_state.settings.msg_nub = 1;
        }

        tmp = p.ReadU8();
        m_dev_state.settings.GPS_Sat = tmp;

        m_dev_state.settings.GPS_Lat = p.ReadU32BE();

        m_dev_state.settings.GPS_Lon = p.ReadU32BE();

        m_dev_state.settings.GPS_Lon = p.ReadU32BE();

        tmp = p.ReadU8();
        m_dev_state.settings.PercentVerify = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.geogain = tmp;


        tmp = p.ReadU8();
        m_dev_state.settings.IP1 = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.IP2 = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.IP3 = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.IP4 = tmp;

        m_dev_state.settings.Port = p.ReadU16BE();

        // scale raw 32-bit coordinates to degrees
        float tempLat = m_dev_state.settings.GPS_Lat * 90L / 2147483647F;

        if (tempLat > 90F) {
            tempLat = tempLat - 180F;
        }
        m_dev_state.settings.GPS_Latdeg = tempLat;

        // Same wrap for longitude with 2^31 mapping to 180 degrees. For example, raw 0xC0000000
        // gives about 270.0, which becomes -90.0.
        float tempLon = m_dev_state.settings.GPS_Lon * 180L / 2147483647F;

        if (tempLon > 180F) {
            tempLon = tempLon - 360F;
        }
        m_dev_state.settings.GPS_Londeg = tempLon;


        if (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 4) {
            tmp = p.ReadU8();
            // Only bit 0 of each flag byte is used; the other bits are ignored.
            m_dev_state.settings.SatAutoDwnState = ((tmp & 0x01) == (0x01));

            tmp = p.ReadU8();
            m_dev_state.settings.isGeoConnected = ((tmp & 0x01) == (0x01));

            tmp = p.ReadU8();
            m_dev_state.settings.isExtAntConnected = ((tmp & 0x01) == (0x01));

            tmp = p.ReadU8();
            m_dev_state.settings.isIntAntFoldedout = ((tmp & 0x01) == (0x01));

            tmp = p.ReadU8();
            m_dev_state.settings.isIntBattPowered = ((tmp & 0x01) == (0x01));

            tmp = p.ReadU8();
            m_dev_state.settings.FoldAntState = ((tmp & 0x01) == (0x01));

        }

        if (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 5 && m_dev_state.info.ver_build >= 10) {
            m_dev_state.settings.OFFLINENumb = p.ReadU16BE();
            m_dev_state.settings.IROFFLINENumb = p.ReadU16BE();
            m_dev_state.settings.ONLINENumb = p.ReadU16BE();
            m_dev_state.settings.Cell_SignalRSSI = p.ReadU8();
            m_dev_state.settings.Cell_SignalQuality = p.ReadU8();
        }

        if (m_dev_state.info.HW_rev_major >= 1 && m_dev_state.info.HW_rev_minor >= 3 && m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 5 && m_dev_state.info.ver_build >= 22) {
            tmp = p.ReadU8();
            if ((tmp & 0x01) == (0x01)) {
                m_dev_state.settings.BeepOnTrigger = true;
            } else {
                m_dev_state.settings.BeepOnTrigger = false;
            }

            tmp = p.ReadU8();
            if ((tmp & 0x01) == (0x01)) {
                m_dev_state.settings.BeepOnDetect = true;
            } else {
                m_dev_state.settings.BeepOnDetect = false;
            }

            tmp = p.ReadU8();
            if ((tmp & 0x01) == (0x01)) {
                m_dev_state.settings.BeepOnPeriodic = true;
            } else {
                m_dev_state.settings.BeepOnPeriodic = false;
            }

            tmp = p.ReadU8();
            if ((tmp & 0x01) == (0x01)) {
                m_dev_state.settings.FastPulsed = true;
            } else {
                m_dev_state.settings.FastPulsed = false;
            }
        }

        m_dev_state.settings.valid = true;
        Log.v(TAG, "<- Settings_RESP");
        CheckSync();
        if (!m_dev_state.settings.Plotting_State) {
            m_device_outputs.Update();
        }

        // if we are connected to server, send packet
        if (m_dev_state.mconnection.TCPLinkTx) {
            sendTCP_settings();
        }

        // The follow-up request 3 goes only to firmware 2.5.10 or newer, including any major
        // version above 2.
        if ((m_dev_state.info.ver_major > 2) || (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor > 5) || (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor == 5 && m_dev_state.info.ver_build >= 10)) {
            this.SendRqst(3);
        }

    }//End ParseInputBufferSettingsResp


    public void Disconnect_Server() {
        // Closing the receive socket first unblocks a pending receive() in the UDP thread with a
        // SocketException before the state flags are cleared.
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }

        if (mTxStreamDatagramSocket != null) {
            mTxStreamDatagramSocket.close();
        }

        if (mTxDatagramSocket != null) {
            mTxDatagramSocket.close();
        }

        udpThread_state = false;
        TCPThread_state = false;
        m_TCPQTimer_state = false;
        testthread2_state = false;
        UDPStreamThread_state = false;

        m_dev_state.mconnection.TCPLinkRx = false;
        m_dev_state.mconnection.TCPLinkTx = false;
        m_dev_state.mconnection.UDPStream = false;
        TCPThread = null;
        mDatagramSocket = null;
        udpThread = null;

        // Cancelling a java.util.Timer stops its pending tasks. It is nulled so a new one is
        // created on the next connect.
        if (m_TCPQ_timer != null) {
            m_TCPQ_timer.cancel();
            m_TCPQ_timer = null;
        }

        UpdateUI();
    }// end Disconnect_Server


    public void SetMyIP(byte[] myMac2, int myIP2) {
        this.myIP2 = myIP2;
        this.myMac2 = myMac2;
    }



    public boolean OpenUDPSockets() {

        try {
            // Fixed local ports. Binding fails with SocketException if either port is still held,
            // for example by sockets that were not yet closed.
            mDatagramSocket = new DatagramSocket(5456);
            mTxStreamDatagramSocket = new DatagramSocket(5453);
        } catch (SocketException e) {             // handle socket exceptions
            Log.e(TAG2, "----- ERROR! Datagram Socket Exception Occured -----");
            e.printStackTrace();
            return false;
        }
        return true;
    }// end OpenUDPSockets


    public boolean StartUDPThread() {

        udpThread =
                new Thread(new Runnable() {
                    final Handler handler = new Handler(Looper.getMainLooper());

                    public void run() {

                        while (UDPthreadstate) {
                            switch (UDP_FSM) {

                                case 1:
                                    // State 1 opens the sockets, state 2 receives and parses, and
                                    // state 4 waits and retries. A failure to open marks UDP
                                    // receive and streaming as down before moving to state 4.
                                    UDPSock_State = OpenUDPSockets();
                                    if (UDPSock_State == false) {
                                        Log.e(TAG2, "----- Error! Could not Open Socket -----");
                                        UDP_FSM = 4;
                                        m_dev_state.mconnection.UDPRx = false;
                                        m_dev_state.mconnection.UDPStream = false;
                                        UDPStreamThread_state = false;                  // Can't start UDP streaming if normal UDP can't get setup
                                        break;
                                    }
                                    m_dev_state.mconnection.UDPRx = true;
                                    UDPStreamThread_state = true;                       // UDP socket now open
                                    UDP_FSM = 2;
                                    break;

                                case 2:
                                    // A fresh 100-byte buffer is used for each datagram. Bytes
                                    // past 100 in a longer datagram are discarded by
                                    // DatagramPacket.
                                    byte[] buf = new byte[100];                 // pop new data in the buffer
                                    mDatagramPacket = new DatagramPacket(buf, 0, 100);

                                    try {
                                        // receive() blocks, so UDPthreadstate is checked again
                                        // only after a datagram arrives or the socket is closed.
                                        // Closing the socket from another thread makes this call
                                        // throw SocketException.
                                        mDatagramSocket.receive(mDatagramPacket);              // blocks until data arrives
                                        Log.e(TAG2, "UDP Received");

                                        udp_parser = new ByteParse(mDatagramPacket.getData());

                                        short byte0 = udp_parser.ReadU8();
                                        short byte1 = udp_parser.ReadU8();

                                        // Only datagrams starting with the header bytes 0xF5 0xAC
                                        // are parsed. Anything else is dropped and the loop waits
                                        // for the next datagram.
                                        if ((byte0 == 0xF5) && (byte1 == 0xAC)) {
                                            parseUDP();
                                        } else {
                                            UDP_FSM = 2;
                                            break;
                                        }

                                        UDP_FSM = 2;
                                        break;
                                    } catch (SocketException e) {
                                        Log.e(TAG2, "UDP Socket Exception ");
                                        Log.e(TAG2, e.getMessage());
                                        UDP_FSM = 4;
                                        return;
                                    } catch (IOException e) {
                                        Log.e(TAG2, "UDP Rceiving Thread IOException");
                                        UDP_FSM = 4;
                                        return;
                                    }

                                case 4:
                                    Log.e(TAG2, "UDP case 4");
                                    // After 5000 ms on the main looper, both sockets are closed so
                                    // ports 5456 and 5453 can be bound again, and the machine
                                    // restarts at state 1 to reopen them.
                                    handler.postDelayed(new Runnable() {
                                        public void run()
                                        {
                                            if (mDatagramSocket != null) {
                                                mDatagramSocket.close();
                                                mDatagramSocket = null;
                                            }

                                            if (mTxStreamDatagramSocket != null) {
                                                mTxStreamDatagramSocket.close();
                                                mTxStreamDatagramSocket = null;
                                            }

                                            UDP_FSM = 1;
                                            Log.e(TAG2, "UDP case 4 Timeout Occured");
                                            udpThread.run();
                                        }// end run
                                    }, 5000);   // end postDelayed
                                    return;
                                // end case 4;

                                default:
                                    break;
                            }//end switch
                        }//end while loop

                        // After exiting the while loop
                        if (mDatagramSocket != null) {
                            mDatagramSocket.disconnect();
                            mDatagramSocket.close();
                            mDatagramSocket = null;
                        }

                        if (mTxStreamDatagramSocket != null) {
                            Log.e(TAG2, "----- UDP mTxStreamDatagramSocket not null -----");
                            mTxStreamDatagramSocket.disconnect();
                            mTxStreamDatagramSocket.close();
                            mTxStreamDatagramSocket = null;
                            Log.e(TAG2, "----- UDP mTxStreamDatagramSocket closed & Disconnected -----");
                        }

                        udpThread = null;
                        // UDP_FSM is reset so the next StartUDPThread begins by opening sockets.
                        UDP_FSM = 1;
                        Log.e(TAG2, "----- UDP udpThread nulled -----");
                    }//end run
                }//end Runnable
                );//end Thread


        udpThread.start();
        return true;
    }// end StartUDPThread




    public void CloseTimer() {
            if (m_StartCnxTimer != null) {
            m_StartCnxTimer.cancel();                // cancel() will close the timer
            m_StartCnxTimer = null;
            }// end m_StartCnxTimer
    }

    public void DevCleanShutdowmn(){
        // A cancelled java.util.Timer cannot accept new tasks. These two are cancelled but not
        // nulled, so each needs a new Timer before it is reused.
        if (m_WebTimer != null) {
            m_WebTimer.cancel();
        }

        if (m_WebHBTimer != null) {
            m_WebHBTimer.cancel();
        }

        if (WebSocket != null) {
            try {
                WebSocket.close();
                WebSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mWebTxStreamDatagramSocket != null) {
            mWebTxStreamDatagramSocket.close();
            mWebTxStreamDatagramSocket = null;
        }

        if (m_SD_timer != null){
            m_SD_timer.cancel();
            m_SD_timer = null;
        }
    }// end DevCleanShutdowmn

    public void CleanShutdownUDP() {
        Log.w(TAG2, "Clean Shutdown UDP");
        // This only clears the loop flags. The UDP thread exits and closes its sockets after its
        // blocking receive() next returns.
        UDPthreadstate = false;
        UDPStreamThread_state =false;

    }// end CleanShutdownUDP

    public void CleanShudownTCP(){
        TCPthread_state=false;
        DisconnectTCP=true;
        // Closing the socket unblocks any thread blocked reading from it. MySocket stays set if
        // close() throws.
        if (MySocket != null) {
            try {
                MySocket.close();
                MySocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}// end Apex_AGM_State CLASS
