/*
 * Keeps the host-side picture of one Apex AGM receiver and moves data between the receiver, the
 * app's UI and the network. Bytes from the device enter through RxData, are framed in a fixed
 * input buffer by ParseInputBuffer and dispatched by message type to parsers that fill the shared
 * DevState (info, settings, passages, stream samples) and feed the EmrxManager plot and audio
 * pipelines. Commands go the other way as frames built with ByteFormat and handed to
 * m_device_outputs.TxData. StartConnection separately brings up a UDP discovery responder, a TCP
 * server whose outgoing messages wait in qArray for a 200 ms sender timer, and a web forwarding
 * state machine; passages and raw records are also written to external storage.
 */
package com.talvatra.pigview.device_state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;
import com.talvatra.pigview.R;
import com.talvatra.pigview.device_ui.AGMPassageDescription;
import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;
import com.talvatra.pigview.tr_utils.TrFifo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Host-side state for one device: it builds command frames and parses incoming ones. Every frame
 * is the 0xBD24 sync word, a 16-bit big-endian length of the whole frame including these 6 header
 * bytes, a 16-bit message type, then the payload.
 */
// This class manages device state and messages for the Apex AGM devices.
public class ApexAgmState extends DeviceState {

    /**
     * Groups all per-device state. m_dev_state is created once in the constructor, and afterwards
     * the shown parsers replace only PData (after each completed passage) and mSDFileInfo (once
     * per listing entry), so the info, settings and connection objects handed out by GetInfo,
     * GetSettings and GetConnection stay the live objects that parsers keep updating.
     */
    private static class DevState {
        public boolean gain_index_known;
        public int gain_index;
        /**
         * Passage being assembled. PassageReceived fills it across three part messages and
         * PassageReceivedFullData fills it from one message; both then insert the object into list
         * and assign a fresh PassageData here, so the object in list is no longer written by later
         * frames.
         */
        public PassageData PData;
        /**
         * Received passages in arrival order. Entries are inserted at my_index rather than
         * appended, so this list and my_index have to change together; ClearList resets both.
         */
        public ArrayList<PassageData> list;
        public DevSettings settings;
        public DevInfo info;
        public StreamData mStreamData;
        public Connection mconnection;
        public SDFileDownloadInfo mSDFileDownloadInfo;
        public SDFileInfo mSDFileInfo;
        /**
         * One file listing per card directory: root, ONLINE, IROFFLINE and OFFLINE. The matching
         * SDDirInfo fields below hold the file count and total size last reported for that
         * directory, which the Handle*Dir methods compare against a new summary to decide between
         * rebroadcasting the cached list and fetching it again.
         */
        public SD_DIR_List mSD_DIR_List;
        public SD_DIR_List mSD_ONLINE_List;
        public SD_DIR_List mSD_IROFFLINE_List;
        public SD_DIR_List mSD_OFFLINE_List;
        public SDDirInfo mSDDirInfo;
        public SDDirInfo mSDONDirInfo;
        public SDDirInfo mSDOFFDirInfo;
        public SDDirInfo mSDIROFFDirInfo;
    }

    private DevState m_dev_state;

    private static final String TAG = "APPLOG: " + ApexAgmState.class.getSimpleName();
    private static final String TAG2 = "UDPSocket" + ApexAgmState.class.getSimpleName();
    private static final String TAG3 = "UDPStream" + ApexAgmState.class.getSimpleName();
    private static final String TAG4 = "TCPSocket" + ApexAgmState.class.getSimpleName();
    private static final String TAG5 = "TCPHeartBeat" + ApexAgmState.class.getSimpleName();
    private static final String TAG6 = "TethStream" + ApexAgmState.class.getSimpleName();
    private static final String TAG7 = "TestTest" + ApexAgmState.class.getSimpleName();
    private static final String TAG8 = "BreakPoint" + ApexAgmState.class.getSimpleName();
    private static final String TAG9 = "DevApex " + ApexAgmState.class.getSimpleName();
    private static final String TAG10 = "StreamingP " + ApexAgmState.class.getSimpleName();
    private static final String TAG11 = "DownloadTag " + ApexAgmState.class.getSimpleName();

    /**
     * Static switch for the BFSK pressure receiver. While it is false, m_manager_pressure_receiver
     * is never constructed, GetManagerBfsk32bPressureReceiver returns null, and each shown use of
     * the receiver (both stream parsers and both UDP stream senders) is guarded by this flag.
     */
    private static volatile boolean BFSK = false;

    private BroadcastReceiver m_broadcast_rx;

    private ByteFormat Devfmt;
    /**
     * Count of valid bytes at the start of m_input_buffer. Every frame search starts at offset 0,
     * so consumed or rejected bytes are shifted out by InputBufferDiscard instead of being skipped
     * with a second index.
     */
    private int m_input_buffer_index = 0;
    private byte[] m_input_buffer;
    /**
     * Playback volume for both the detection sound and the download-complete sound.
     * SetDetectionVolume sets it from a 0–3 level and GetDetectionVolume maps it back by exact
     * float comparison, so only the four values SetDetectionVolume assigns round-trip; the initial
     * 0.1f compares equal to 0.10f and reads back as level 2.
     */
    private float detection_volume = 0.1f;


    private MediaPlayer m_DownloadComplete;
    private MediaPlayer m_detect_sound;

    /**
     * Plot managers for the 1 kHz stream path (magnetic after decimation, raw without DC, ELF real
     * and imaginary, geophone) and for passages. The constructor wires each manager's callbacks to
     * m_device_outputs, either as a plain state update or as a named broadcast.
     */
    private EmrxManagerTimeseries m_manager_mag_timeseries;


    private EmrxManagerTimeseries m_manager_raw_timeseries;
    private EmrxManagerTimeseries m_manager_elf_real_timeseries;
    private EmrxManagerTimeseries m_manager_elf_imag_timeseries;
    private EmrxManagerTimeseries m_manager_timeseries_passage;
    private EmrxManagerTimeseries m_manager_timeseries_passagegeo;
    private EmrxManagerTimeseries m_manager_timeseries_passageelf;

    private EmrxManagerMagRssi m_manager_mag_rssi;
    private EmrxManagerMagSpectrum m_manager_mag_spectrum;
    private EmrxManagerGeoAudio m_manager_geo_audio;
    private EmrxManagerBfsk32bPressureReceiver m_manager_pressure_receiver;
    private EmrxManagerTimeseries m_manager_timeseries_geo;





    private int SDCurrentPage;
    /**
     * Offset in Buff1 where SendDeviceStream resumes copying when the previous frame filled up
     * partway through a 512-byte block; 0 means the whole block fitted in the frame.
     */
    private int resumepos;
    private int SDFileSize;
    /**
     * INIT_FILE makes RecordRawDataToDisk build a new file name and file header with the next
     * record; WRITE_DATA appends records to that same file. The state returns to INIT_FILE on a
     * restart call or when two consecutive record timestamps are more than 5 s apart.
     */
    private enum RawDataDownloadState_t { INIT_FILE, WRITE_DATA }

    /**
     * Web forwarding timers. m_WebTimer runs the FSM_State connection machine every 5 s and
     * m_WebHBTimer checks the forwarding conditions every 120 s; both are created by
     * Start_WebConnection and cancelled by DevCleanShutdowmn.
     */
    private Timer m_WebTimer = null;
    private Timer m_WebHBTimer = null;
    private boolean IntCnxState = false;
    private boolean WebCnxState = false;
    /**
     * UDP socket that SendDeviceStream sends each full 1024-byte stream frame on. It is opened
     * together with the web TCP socket in FSM state 1, bound to the device-reported port, or to
     * 11641 when that port is 0.
     */
    private DatagramSocket mWebTxStreamDatagramSocket = null;
    /**
     * Sequence number written into each web stream frame header. It is incremented every time a
     * frame fills, whether or not the socket exists or the send succeeds.
     */
    private int Stream_Seq = 0;
    /**
     * Web connection state: 0 checks that an active network is connected, 1 opens the web TCP
     * socket and the stream socket. Both states end in state 0 after a single attempt except that
     * a connected network moves 0 to 1.
     */
    private int FSM_State = 0;
    private NetworkInfo networkInfo2;
    private ConnectivityManager connMgr = null;
    /**
     * Staging buffer for one raw record (file header plus record header plus samples).
     * RecordRawDataToDisk refuses records that would not fit its 5000 bytes before writing
     * anything into it, and clears it after every write.
     */
    private ByteBuffer bytesToRecordRaw = ByteBuffer.allocate(5000);
    private Timer m_GetGPS_timer = null;
    private Timer m_WifiTimer = null;
    // Create data Queue with FIFO type
    /**
     * LinkedList is unsynchronized. If udpqArray is filled on one thread and drained on another,
     * every offer and poll has to hold the same lock. qArray is a concurrent queue.
     */
    public Queue <byte[]> qArray = new ConcurrentLinkedQueue<>();
    public Queue <DatagramPacket> udpqArray = new LinkedList<>();
    /**
     * Sends a header-only heartbeat frame to the device every 15 s, starting 1 s after
     * construction. Only CloseOtherTimers cancels it.
     */
    private Timer m_ConnectionHeartBeatTimer = null;

    /**
     * Local IPv4 address bytes stored in reverse, so myIP_1 holds the last byte returned by
     * getLocalIpAddress. SendUDPInfo writes them out as IP4, IP3, IP2, IP1, which restores the
     * order getLocalIpAddress returned.
     */
    private byte myIP_1;
    private byte myIP_2;
    private byte myIP_3;
    private byte myIP_4;

    private int seq = 0;
    /**
     * Last position passed to SetDeviceGPS, in degrees; SendDeviceHB converts these to 32-bit
     * fixed point for the web heartbeat record.
     */
    private double GPSLat;
    private double GPSLon;
    /**
     * Index at which the next passage is inserted into list. PassageReceived and
     * PassageReceivedFullData increment it after each insert, ClearList resets it to 0, and
     * TCPPassageReceived reads list at my_index - 1 as the newest passage.
     */
    private int my_index = 0;
    /**
     * Formatter for TCP messages. Each TCP message builder assigns a new ByteFormat over a new
     * byte array here and enqueues that array in qArray, so a queued message is not overwritten by
     * the next builder.
     */
    private ByteFormat TCP_Buff;
    /**
     * Web forwarding destination, copied from the device-reported info.ip and info.port in FSM
     * state 1 and reset to null and 0 when connecting fails.
     */
    private String IPP = null;
    private InputStream TCP_inputstream;
    private int Port = 0;
    private OutputStream TCP_outchannel;
    private OutputStream WebChannel;
    /**
     * Input stream of the accepted TCP client. The heartbeat timer closes it when no settings
     * request arrived during the last period, which makes the read in TCP_FSM state 2 throw and
     * sends the machine to state 4.
     */
    public InputStream stream;
    private BufferedReader input;
    private Timer m_TCPQ_timer = null;
    /**
     * Non-null while a sync countdown exists. CheckSync sends requests and starts a countdown only
     * when this is null; the countdown does not clear it when it finishes, so a new round needs
     * one of the parsers or CloseOtherTimers to reset it to null.
     */
    private CountDownTimer m_synch_timer = null;
    private Timer m_TCHeartBeat_timer = null;
    private CountDownTimer m_StartCnxTimer = null;

    private int count = 0;
    /**
     * Thread policy that permits every operation, installed by the constructor on the constructing
     * thread so StrictMode does not reject the network and disk calls made on it.
     */
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    private int myIP2;

    private byte[] myMac2;
    private InetSocketAddress WebSockAdr;

    /**
     * Stream frames handled since the last UI update while the bin enables stay the same.
     * ParseStreamDataV2 updates the UI on every 21st such frame, or immediately when any enable
     * changes, and then resets this count.
     */
    private int UpdateCount = 0;

    private ByteParse parser3;

    private long debug_process_time = 0L;
    private int debug_print_skip = 0;

    /**
     * Source address of the last discovery request. SendUDPInfo replies to it, and both
     * SendUDPStream and SendUDPStreamV2 use it as their destination.
     */
    private InetAddress IPAdress_Received;


    private ArrayList<AGMPassageDescription> AGMDescriptionList = new ArrayList<>();
    /**
     * Bin enables seen in the previous stream frame (index 0 of enb_bins here, 1–3 in
     * PreviousElfEn); a difference forces an immediate UI update in ParseStreamDataV2.
     */
    private boolean PreviousMagEn;
    private boolean PreviousElfEn[] = new boolean[3];
    private RawDataDownloadState_t RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;

    /**
     * Folder and file name of the current raw download. They are rebuilt in place at each
     * INIT_FILE, so every later WRITE_DATA record is appended to the same file until the next
     * INIT_FILE.
     */
    private StringBuilder UidFolderNameRaw = new StringBuilder();
    private StringBuilder FileNameRaw = new StringBuilder("ApexAgm");
    /**
     * Copies of the requested raw range with seconds set to 0. RecordRawDataToDisk uses them for
     * percent complete and reads them on every record, so DownloadRawWithinTimeRange must have run
     * first or these are null.
     */
    private Calendar RawDownLoadEnd;
    private Calendar RawDownLoadStart;
    /**
     * Timestamp of the previous raw record in microseconds. It starts at 0, so the first record is
     * measured against 0 and, for any timestamp above 5,000,000, starts a new file.
     */
    private long PreviousTimeStamp = 0;
    /**
     * Download progress in percent. The raw value is not clamped to 0–100; the passage value is -1
     * whenever the last passage falls outside the requested range.
     */
    private double PercentRawDownloadComplete = 0;
    private double PercentCompletePassageDownLoad = -1;

    private FileOutputStream fosRaw;


    /**
     * Holds magnetic sample blocks between each stream frame and the decimator input; both stream
     * parsers Put one block and then Get until HasData is false, so nothing is left in it between
     * frames.
     */
    private TrFifo m_Fifo = new TrFifo(200);
    /**
     * DC-blocking filter with coefficient 0.9999 applied to each geophone block before it reaches
     * the geophone plot and audio managers; both stream parsers use this one instance.
     */
    private TrDcBlockF m_dcblk_geo = new TrDcBlockF(0.9999f);


    private Thread udpThread = null;
    private Thread testThread = null;
    private Thread testThread2 = null;
    private Thread testThread3 = null;
    private Thread PressureThread = null;
    private Thread sendThread = null;
    private Thread TCPThread = null;
    private Thread UDPStreamThread = null;

    /**
     * Last datagram received by the UDP thread; parseUDP reads its length and sender address, so
     * the receive loop must have filled it before parseUDP runs.
     */
    private DatagramPacket mDatagramPacket;
    private Socket MySocket = null;
    private Socket MySocket2 = null;
    private Socket WebSocket = null;

    ServerSocket serverSocket = null;
    ServerSocket serverSocket2 = null;
    private DatagramSocket mDatagramSocket = null;
    private DatagramPacket mDatagramPacket2;
    private DatagramSocket mTxDatagramSocket = null;
    private DatagramSocket mTxStreamDatagramSocket = null;
    private ServerSocket mserversocket;

    private boolean readytosend = false;
    private boolean sendflow = false;
    private boolean udpThread_state = false;

    private boolean TCPThread_state = false;
    private boolean m_TCPQTimer_state = false;
    private boolean testthread2_state = false;
    private boolean UDPStreamThread_state = false;

    private InetSocketAddress socketAdr;
    private FileOutputStream fos;

    private ByteParse udp_parser;

    /**
     * UDP thread state: 1 opens the sockets, 2 receives discovery datagrams, 4 ends the thread and
     * posts a restart to the main thread after 5 s.
     */
    int UDP_FSM = 1;

    // TCP state machine: 1 = wait for connection, 2 = read commands, 4 = close and retry
    int TCP_FSM = 1;

    /**
     * Discovery replies go to TRACFIND_TXPORT and requests arrive on TRACFIND_RXPORT; TRACTCP_PORT
     * is the port the TCP server listens on.
     */
    private static final int TRACFIND_TXPORT=5457;
    private static final int TRACFIND_RXPORT=5456;
    private static final int TRACTCP_PORT=5452; // TRAC TCP Port Number
    /**
     * Size of the device input buffer and the largest frame length ParseInputBuffer accepts.
     */
    private static final int MAX_PACKET_SIZE=8210;
    /**
     * Request codes sent as the message type by SendRqst: RQST_INFO asks for device info,
     * RQST_SETTINGS for settings, and SETTINGS_ACK acknowledges a received settings block.
     */
    private static final int RQST_INFO=0;
    private static final int RQST_SETTINGS = 2;

    private static final int SETTINGS_ACK=3;
    public static final int MAX_FREQ_BINS = 4;
    AGMPassageDescription aGMPassageDescription;

    /**
     * Bytes still free in the 1024-byte stream frame being built in Devfmt; recomputed from
     * Devfmt's write position at the end of every SendDeviceStream call.
     */
    private int spaceaval;
    boolean UDPSock_State = false;



    /**
     * Loop flags for the UDP and TCP threads and the TCP heartbeat. They are volatile because
     * timer threads and main-thread handler callbacks change them while the worker threads read
     * them.
     */
    public volatile boolean UDPthreadstate = true;
    public volatile boolean TCPthread_state = true;
    public volatile boolean TCPPressurethread_state = true;
    public volatile boolean ConnectionAccepted = false;
    public volatile boolean HeartbeatTimer = false;
    public volatile boolean TCPHeartbeatState = false;
    public boolean DisconnectTCP = false;
    /**
     * Set when the requested SD page has arrived; the page timeout in StartSDtimer retries only
     * while it is false.
     */
    private boolean SDRequestedArrived = false;
    private CountDownTimer m_SD_timer = null;
    private CountDownTimer m_SD_timer2 = null;
    private CountDownTimer m_SD_SynchTimer = null;
    private boolean m_SD_isSynched = false;
    private boolean SDActivityActive = false;
    /**
     * Consecutive SD page timeouts. After the fourth, StartSDtimer stops re-requesting; each
     * received page, file-open, error or end-of-connection message resets it to 0.
     */
    private int sdtimercount = 0;
    /**
     * Requested passage download range, set by DownloadWithinTimeRange and used for progress by
     * PassageReceivedFullData. The constructor clears both, so until a range is set they read as
     * the same instant and no passage lies strictly between them.
     */
    private Calendar PassageDownloadStartDate = Calendar.getInstance();
    private Calendar PassageDownloadEndDate = Calendar.getInstance();

    private EmrxDecimator m_magnetic_decimator;

    /**
     * Broadcast action names. The manager callbacks and SD handlers below pass the same strings as
     * literals, so changing a value here does not change what is actually broadcast.
     */
    public static final String ACTION_EMRX_MAG_BFSK32B_PRESSURE_DATA_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_BFSK32B_PRESSURE_DATA_UPDATE";

    public static final String ACTION_EMRX_MAG_RSSI_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE";

    public static final String ACTION_EMRX_MAG_TIMESERIES_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE";

    public static final String ACTION_EMRX_GEO_TIMESERIES_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE";

    public static final String ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE";

    public static final String ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE";

    public static final String ACTION_EMRX_DATA_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_DATA_UPDATE";

    public static final String ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE";

    public static final String ACTION_EMRX_GetLocation =
            "com.talvatra.pigview.StateService.ACTION_EMRX_GetLocation";

    public static final String ACTION_EMRX_PASSAGE_LIST_UPDATE =
            "com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE";

    public static final String ACTION_SD_DOWNUPDATE =
            "com.talvatra.pigview.StateService.ACTION_SD_DOWNUPDATE";

    public static final String ACTION_SD_ERROR =
            "com.talvatra.pigview.StateService.ACTION_SD_ERROR";

    public static final String ACTION_SD_ENDCNX =
            "com.talvatra.pigview.StateService.ACTION_SD_ENDCNX";

    public static final String ACTION_SD_DIR_READY =
            "com.talvatra.pigview.StateService.ACTION_SD_DIR_READY";

    public static final String ACTION_SD_ONDIR_READY =
            "com.talvatra.pigview.StateService.ACTION_SD_ONDIR_READY";

    public static final String ACTION_SD_OFFDIR_READY =
            "com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY";

    public static final String ACTION_SD_IROFFDIR_READY =
            "com.talvatra.pigview.StateService.ACTION_SD_IROFFDIR_READY";

    public static final String ACTION_SD_FILEDWN =
            "com.talvatra.pigview.StateService.ACTION_SD_FILEDWN";


    /**
     * Display labels indexed by the record mode value.
     */
    public static final CharSequence[] RECORD_MODES =
             { "OFF",
            "ON" };

    /**
     * Display labels indexed by PSG_STATE.
     */
    public static final CharSequence[] PSG_STATE =
            { "Detection & No GEO",
                    "Detection & GEO"
    };

    /**
     * Display labels indexed by PSG_SIZE.
     */
    public static final CharSequence[] PSG_SIZE =
            { "10 Seconds",
                    "20 Seconds"
            };

    /**
     * Display labels indexed by comm_mode; COMM_MODES2 below holds only the first two modes.
     */
    public static final CharSequence[] COMM_MODES =
            {
                    "Cell Only",
                    "Iridium Only",
                    "Dual Mode",
                    "Bluetooth Only"
            };

    public static final CharSequence[] COMM_MODES2 =
            {
                    "Cell Only",
                    "Iridium Only"
            };

    /**
     * Labels indexed by power_mode. The settings parsers also use this array's length as the bound
     * when validating a received power-mode byte.
     */
    public static final CharSequence[] POWER_MODES =
            {
                    "Hibernate",
                    "Active",
                    "Low Power"

            };

    /**
     * Eight labels indexed by connection_schedule. The settings parsers use the array length to
     * validate a received schedule byte, and SetSettings replaces schedules above 7 with 0 in
     * power modes 0 and 2.
     */
    public static final CharSequence[] CONNECTION_SCHEDULE =
            {
                    "Connect Every 30 Minutes",
                    "Connect Hourly",
                    "Connect Every 2 Hours",
                    "Connect Every 4 Hours",
                    "Connect Every 8 Hours",
                    "Connect Every 12 Hours",
                    "Connect Every 16 Hours",
                    "Connect Daily"
            };

    /**
     * Seven sensitivity levels, 0–6. SetFreqBin replaces values outside 0–6 with 1, and
     * SetMagneticBin replaces values above 6 with 0.
     */
    public static final CharSequence[] SENSETIVITY =
            {
                    "Ultra Low",
                    "Very Low" ,
                    "Low" ,
                    "Medium" ,
                    "High" ,
                    "Very High" ,
                    "Ultra High"
            };

    public static final double MAX_PLOT_TIMESPAN = 43200.0;

    // converts BLE RSSI updates into an estimated distance
    private class BroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("BLE_RSSI_UPDATE")) {
                final int rssi = intent.getIntExtra("BLE_RSSI_UPDATE", 0);
                m_dev_state.settings.BLE_RSSIVal = rssi;
                // The stored value is 10^((-69 - rssi) / 100). Example: an RSSI of -89 gives a
                // margin of 20 and a value of 10^0.2 ≈ 1.58; an RSSI of exactly -69 gives 1.0, and
                // readings above -69 give values below 1.
                int RSSI = -69;
                double NoiseMargin = RSSI-rssi;
                double NoiseToSignal = Math.pow(10,((NoiseMargin)/100));
                m_dev_state.settings.BLE_RSSIDistance = NoiseToSignal;
            }
        }
    }



    // Class to hold relevant device information
    public static class DevInfo {
        public int prot_ver;
        public int ver_major;
        public int ver_minor;
        public int ver_build;
        public int HW_rev_major;
        public int HW_rev_minor;
        public String ip;
        public int port;
        public long Serial_Product;
        public long Serial_Unit_Number;
        /**
         * Set when an info block is parsed (combined, info-only or stream status frame). IsSynced
         * also needs settings.valid, and CheckSync keeps requesting info while this is false.
         */
        public boolean valid;
        public boolean COMM_CELL;
        public short COMM_SubCELL;
        public byte CellModuleType;
        public String ActiveCarrier;
        public int RegistrationStatus;
    }

    /**
     * Link state shown to the UI. Cnx_State is 1 while StartConnection is waiting for a Wi-Fi MAC
     * and local IPv4 address and 2 once both were found; the booleans track BLE, UDP, TCP and web
     * links.
     */
    public static class Connection {
        public boolean Ble;
        public boolean UDPRx;
        public boolean UDPStream;
        public boolean TCPLinkTx;
        public boolean TCPLinkRx;
        public boolean IntCnxState;
        public boolean WebCnxState;
        public int Cnx_State;

        public Connection() {
            Ble = false;
            UDPRx = false;
            UDPStream = false;
            TCPLinkTx = false;
            TCPLinkRx = false;
            Cnx_State = 0;
            IntCnxState = false;
            WebCnxState = false;
        }
    }

    /**
     * Buff1 holds the latest 128 magnetic/geophone sample pairs as 512 bytes in the order mag
     * high, mag low, geo high, geo low; the stream senders copy exactly these 512 bytes.
     */
    public static class StreamData {
        public byte[] Buff1   = new byte[256*2];
        boolean Buff1full;
    }

    /**
     * Last summary received for one card directory; the Handle*Dir methods compare a new summary
     * with it to decide whether the cached file list can be rebroadcast.
     */
    public static class SDDirInfo {
        public boolean isInitialized = false;
        public boolean Error = false;
        public short [] Dir_Name;
        public int Number_of_Files = 0;
        public long Total_Size = 0;
        public int Dir_Name_Length = 0;

    }
    /**
     * Transfer state for the single SD file being downloaded: the device-side name bytes used in
     * requests, the local output stream, the page currently requested, and which list and index to
     * mark as downloaded when the last page arrives.
     */
    public static class SDFileDownloadInfo {
        public short [] Name;
        public File SD_DWN_file;
        public FileOutputStream os;
        public boolean isInitialized = false;
        public boolean isDataReady = false;
        public boolean isFileOpen = false;
        public int page_number = 1;
        public short Name_Length = 0;
        public int DirectoryId = 0;
        public int index = 0;
        public String FileName;
    }
    public static class SD_DIR_List {
        public boolean isInitialized = false;
        public boolean Error = false;
        public int Number_of_Files = 0;
        public int Total_Size = 0;
        public ArrayList<SDFileInfo> mFileList = new ArrayList<SDFileInfo>();
    }



    /**
     * Builds DevState, registers for BLE_RSSI_UPDATE local broadcasts, starts the 15 s device
     * heartbeat, loads the two sounds and creates the sample pipelines. ResetDevState runs last,
     * so info and settings start invalid and the first Connected call requests both.
     */
    public ApexAgmState(Context context, Itf itf, DeviceOutputs outputs) {
        super(context, itf, outputs);

        PassageDownloadStartDate.clear();
        PassageDownloadEndDate.clear();

        bytesToRecordRaw.order(ByteOrder.BIG_ENDIAN);
        PreviousElfEn[0]=false;
        PreviousElfEn[1]=false;
        PreviousElfEn[2]=false;

        m_dev_state = new DevState();
        m_dev_state.info = new DevInfo();
        m_dev_state.settings = new DevSettings();
        m_dev_state.PData = new PassageData();
        m_dev_state.mconnection = new Connection();
        m_dev_state.list = new ArrayList<PassageData>();
        m_dev_state.mStreamData = new StreamData();
        m_dev_state.mSDDirInfo = new SDDirInfo();
        m_dev_state.mSDONDirInfo = new SDDirInfo();
        m_dev_state.mSDOFFDirInfo = new SDDirInfo();
        m_dev_state.mSDIROFFDirInfo = new SDDirInfo();
        m_dev_state.mSD_DIR_List = new SD_DIR_List();
        m_dev_state.mSD_OFFLINE_List = new SD_DIR_List();
        m_dev_state.mSD_ONLINE_List = new SD_DIR_List();
        m_dev_state.mSD_IROFFLINE_List = new SD_DIR_List();
        m_dev_state.mSDFileDownloadInfo = new SDFileDownloadInfo();
        m_broadcast_rx = new BroadcastHandler();

        // BLE_RSSI_UPDATE arrives through LocalBroadcastManager, so only senders inside this
        // process reach BroadcastHandler.
        final IntentFilter intent_filter = new IntentFilter("BLE_RSSI_UPDATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(m_broadcast_rx, intent_filter);

        // 1024-byte frame buffer filled by SendDeviceStream. It lives across calls because a
        // 512-byte block can be split between the end of one frame and the start of the next.
        Devfmt = new ByteFormat(new byte[1024]);

        StrictMode.setThreadPolicy(policy);
        m_ConnectionHeartBeatTimer = new Timer();
        final TimerTask sendMessageTimerTask = new TimerTask() {
            @Override
            public void run() {
                SendConnectionHearbeatToDevice();
            }
        };
        // First heartbeat after 1 s, then every 15 s at a fixed rate; the task runs on the Timer's
        // own thread, so TxData is called from that thread rather than from the constructing one.
        m_ConnectionHeartBeatTimer.scheduleAtFixedRate(sendMessageTimerTask, 1000, 15000);

        m_input_buffer = new byte[MAX_PACKET_SIZE];
        // The detection sound starts almost silent; PassageReceived and PassageReceivedFullData
        // set it to detection_volume right before each playback, and the completion handlers do
        // the same for the download sound.
        m_DownloadComplete = MediaPlayer.create(context, R.raw.downloadcomplete);
        m_detect_sound = MediaPlayer.create(context, R.raw.detection);
        m_detect_sound.setVolume(0.01f, 0.01f);
        // The magnetic series is given the decimator's base delay plus its magnetic-path delay;
        // the raw series below gets only the base delay, ELF real gets base plus ELF delay, and
        // the passage and geophone series get no delay.
        final double mag_timeseries_sample_delay = EmrxDecimator.SAMPLE_DELAY + EmrxDecimator.SAMPLE_DELAY_MAG;
        m_manager_mag_timeseries = new EmrxManagerTimeseries(100.0, mag_timeseries_sample_delay, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                final String action = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE";
                m_device_outputs.BroadcastAction(action);
            }
        });

        final double raw_timeseries_sample_delay = EmrxDecimator.SAMPLE_DELAY;
        m_manager_raw_timeseries = new EmrxManagerTimeseries(100.0, raw_timeseries_sample_delay, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                //update handled by mag
            }
        });

        final double elf_real_timeseries_sample_delay = EmrxDecimator.SAMPLE_DELAY + EmrxDecimator.SAMPLE_DELAY_ELF;
        m_manager_elf_real_timeseries = new EmrxManagerTimeseries(100.0, elf_real_timeseries_sample_delay, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                //update handled by mag
            }
        });

        final double elf_imag_timeseries_sample_delay = EmrxDecimator.SAMPLE_DELAY;
        m_manager_elf_imag_timeseries = new EmrxManagerTimeseries(100.0, elf_imag_timeseries_sample_delay, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                //update handled by mag
            }
        });

        final double timeseries_passage_sample_delay = 0;
        m_manager_timeseries_passage = new EmrxManagerTimeseries(15.625, timeseries_passage_sample_delay, new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                final String timeseries_action = "com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE";
                m_device_outputs.BroadcastAction(timeseries_action);
            }
        });

        final double timeseries_passagegeo_sample_delay = 0;
        m_manager_timeseries_passagegeo = new EmrxManagerTimeseries(15.625, timeseries_passagegeo_sample_delay,new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                final String timeseries_action = "com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE";
                m_device_outputs.BroadcastAction(timeseries_action);
            }
        });
        final double timeseries_passageelf_sample_delay = 0;
        m_manager_timeseries_passageelf = new EmrxManagerTimeseries(15.625, timeseries_passageelf_sample_delay,new EmrxManagerTimeseries.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }

            @Override
            public void TimeseriesUpdate() {
                final String timeseries_action = "com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE";
                m_device_outputs.BroadcastAction(timeseries_action);
            }
        });



        m_manager_mag_rssi = new EmrxManagerMagRssi(new EmrxManagerMagRssi.Outputs() {
            @Override
            public void Update() {
                m_device_outputs.Update();
            }

            @Override
            public void RssiUpdate() {
                final String action = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE";
                m_device_outputs.BroadcastAction(action);
            }
        });

        m_manager_mag_spectrum = new EmrxManagerMagSpectrum(new EmrxManagerMagSpectrum.Outputs() {
            @Override
            public void SettingUpdate() {
                final String action = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE";
                m_device_outputs.BroadcastAction(action);
            }

            @Override
            public void DataUpdate() {
                final String action = "com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE";
                m_device_outputs.BroadcastAction(action);
            }
        });

        m_manager_geo_audio = new EmrxManagerGeoAudio(new EmrxManagerGeoAudio.Outputs() {
            @Override
            public void StateUpdate() {
                m_device_outputs.Update();
            }
        });

        // The geophone audio gain is set 10 dB above geo_gain, so 20 dB with the value here.
        final float geo_gain = 10f;
        m_manager_geo_audio.SetGain_dB(geo_gain + 10.0f);

        // Built only when BFSK is set; otherwise the field stays null and every user checks BFSK
        // first.
        if (BFSK) {
            m_manager_pressure_receiver = new EmrxManagerBfsk32bPressureReceiver(new EmrxManagerBfsk32bPressureReceiver.Outputs() {
                @Override
                public void DataUpdate() {
                    m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_BFSK32B_PRESSURE_DATA_UPDATE");
                }

                @Override
                public void StateUpdate() {
                    m_device_outputs.Update();
                }
            });
        }


        final double timeseries_geo_sample_delay = 0;
        m_manager_timeseries_geo = new EmrxManagerTimeseries(1000.0, timeseries_geo_sample_delay,
                new EmrxManagerTimeseries.Outputs() {
                    @Override
                    public void StateUpdate() {
                        m_device_outputs.Update();
                    }

                    @Override
                    public void TimeseriesUpdate() {
                        final String action = "com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE";
                        m_device_outputs.BroadcastAction(action);
                    }
                });

        m_magnetic_decimator = new EmrxDecimator();

        ResetDevState();
    }




    /**
     * Returns true only when there is an active network that is both available and connected; no
     * active network, either flag false, or an exception while looking it up gives false.
     */
    public boolean isInternetConnected() {
        try{
            ConnectivityManager conMgr =  (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isAvailable() && activeNetwork.isConnected();
        }
        catch (Exception e)
        {
            Log.e("Connectivity Exception", e.getMessage());
        }
        return  false;
    }
    /**
     * SD progress values, written by ParseSDData from each page header and reset by
     * SD_StartDownloadProcess before a new download.
     */
    public int GetSDCurrentFileSize() {
        return SDFileSize;
    }
    public int GetSDCurrentFilePage() {
        return SDCurrentPage;
    }
    private void SetSDCurrentFileSize(int index) {
        SDFileSize = index;
    }
    private void SetSDCurrentFilePage(int index) {
        SDCurrentPage = index;
    }
    /**
     * Marks info and settings stale so IsSynced is false until fresh frames arrive; all other
     * fields keep their previous values.
     */
    private void ResetDevState() {

        // device specific states
        m_dev_state.info.valid = false;
        m_dev_state.settings.valid = false;
        m_dev_state.gain_index_known = false;

    }

    public EmrxManagerTimeseries GetManagerMagneticTimeseries() {
        return m_manager_mag_timeseries;
    }

    public EmrxManagerTimeseries GetManagerRawTimeseries() {
        return m_manager_raw_timeseries;
    }

    public EmrxManagerTimeseries GetManagerELFRealTimeseries() {
        return m_manager_elf_real_timeseries;
    }

    public EmrxManagerTimeseries GetManagerELFImagTimeseries() {
        return m_manager_elf_imag_timeseries;
    }

    public EmrxManagerMagRssi GetManagerMagneticRssi() {
        return m_manager_mag_rssi;
    }

    public EmrxManagerMagSpectrum GetManagerMagneticSpectrum() {
        return m_manager_mag_spectrum;
    }

    public EmrxManagerTimeseries GetManagerGeophoneTimeseries() {
        return m_manager_timeseries_geo;
    }

    public EmrxManagerGeoAudio GetManagerGeophoneAudio() {
        return m_manager_geo_audio;
    }

    public EmrxManagerBfsk32bPressureReceiver GetManagerBfsk32bPressureReceiver() {
        return m_manager_pressure_receiver;
    }

    public EmrxManagerTimeseries GetManagerPassageTimeseries() {
        return m_manager_timeseries_passage;
    }

    public EmrxManagerTimeseries GetManagerPassageTimeseriesGEO() {
        return m_manager_timeseries_passagegeo;
    }

    public EmrxManagerTimeseries GetManagerPassageTimeseriesELF() {
        return m_manager_timeseries_passageelf;
    }


    public int GainIndex() {
        return m_dev_state.gain_index;
    }

    /**
     * True only after both an info block and a settings block were parsed; one stream status frame
     * (ParseStreamDataV2) sets both at once.
     */
    @Override
    public boolean IsSynced() {
        if (!m_dev_state.info.valid) {
            return false;
        }
        if (!m_dev_state.settings.valid) {
            return false;
        }
        return true;
    }

    public DevInfo GetInfo() {
        return m_dev_state.info;
    }

    public DevSettings GetSettings() {
        return m_dev_state.settings;
    }

    public PassageData GetPassage() {
        return m_dev_state.PData;
    }
    public Connection GetConnection() {
        return m_dev_state.mconnection;
    }
    /**
     * Stores the plot toggles locally; nothing is sent to the device.
     */
    public void SetPlotSettings(boolean rawMagON, boolean RSSION, boolean spectrogramON, boolean geoon){
        m_dev_state.settings.RawMagON = rawMagON;
        m_dev_state.settings.RSSION = RSSION;
        m_dev_state.settings.spectrogramON = spectrogramON;
        m_dev_state.settings.GEOON = geoon;


    }

    /**
     * Returns the passage at index in arrival order; an index outside the list makes ArrayList.get
     * throw.
     */
    public ApexAgmState.PassageData GetList(int index) {
        return m_dev_state.list.get(index);
    }

    public int GetListSize() {
        return m_dev_state.list.size();
    }
    public void RemoveItem(int index) {
         m_dev_state.list.remove(index);
    }

    /**
     * Resets my_index together with the list, so the next passage is inserted at position 0.
     */
    public void ClearList() {
         m_dev_state.list.clear();
         my_index = 0;
     }
    public void AddtoList(PassageData Data) {
        m_dev_state.list.add(Data);
    }

    /**
     * Sends message type 30 with the geophone gain level in one byte, 7 bytes in all; levels
     * outside 0–3 are ignored and nothing is sent.
     */
    public void SendDeviceGeoGain(short gain) {
        if (gain==0 || gain==1 || gain==2 || gain==3) {
            ByteFormat f = new ByteFormat(new byte[7]);
            f.AddU16BE(48420);
            f.AddU16BE(f.Buffer().length);
            f.AddU16BE(30);
            f.AddU8(gain);

            m_device_outputs.TxData(f.Buffer());
        }

    }
    /**
     * Frame: 6-byte header with type 14, the name length, then exactly 8 name bytes (15 bytes in
     * all). A short name is zero-padded in front, so "AB" goes out as six zeros followed by 'A'
     * and 'B'; a longer name is cut to its first 8 bytes while the length byte still carries the
     * full length.
     */
    public boolean SetMarkerName(String name) {
        final int name_length = name.length();
        final byte name_bytes[] = name.getBytes();

        ByteFormat f = new ByteFormat(new byte[15]);
        f.AddU16BE(48420);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(14);
        f.AddU8((short)name.length());
        if (name.length()<8) {
            // left-pad short names with zeros up to 8 bytes
            for (int i = 0; i < (8-name.length()); i++) {
                f.AddU8((short) 0);
            }
            for (int i = 0; i < name.length(); i++) {
                final short b = name_bytes[i];
                f.AddU8(b);
            }
        }
        else {
            for (int i = 0; i < 8; i++) {
                final short b = name_bytes[i];
                f.AddU8(b);
            }
        }

        m_device_outputs.TxData(f.Buffer());

        return true;
    }
    /**
     * Stores the position for SendDeviceHB and sends both values, cast to long, as 32-bit fields
     * after a type 14 header.
     */
    public boolean SetDeviceGPS(double lat, double lon) {
        GPSLat = lat;
        GPSLon = lon;
        ByteFormat f = new ByteFormat(new byte[15]);
        f.AddU16BE(48420);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(14);
        f.AddU32BE((long)lat);
        f.AddU32BE((long)lon);


        m_device_outputs.TxData(f.Buffer());

        return true;
    }
    /**
     * Returns the host string of the first non-loopback address found on any interface, IPv4 or
     * IPv6, or null when there is none or enumeration throws; StartConnection only logs it.
     */
    private String GetIP() {
        String theInetAddress = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
                    if (!inetAddress.isLoopbackAddress()) {
                        theInetAddress = inetAddress.getHostAddress();
                        Log.e(TAG7, theInetAddress);
                        return theInetAddress;
                    }
        } catch (Exception e) { }
        return theInetAddress;
    }

    /**
     * Returns the 4 bytes of the first non-loopback IPv4 address across all interfaces, in the
     * order InetAddress.getAddress gives (most significant first), or null when there is none or a
     * SocketException occurs.
     */
    public static byte[] getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {
                        return inetAddress.getAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }



    /**
     * Starts two timers. The first, every 5 s after 1 s, runs FSM_State: state 0 waits for a
     * connected active network, state 1 opens the web TCP socket and its UDP stream socket. The
     * second, every 120 s after 10 s, checks whether forwarding is currently allowed.
     */
    private void Start_WebConnection() {
        IntCnxState = false;
        WebCnxState = false;

        m_WebTimer = new Timer();
        m_WebTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                switch (FSM_State) {
                    case 0:
                        // The ConnectivityManager is looked up once and cached in connMgr for
                        // later ticks.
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
                        IPP = m_dev_state.info.ip;
                        Port = m_dev_state.info.port;

                        try {
                            // WebSockAdr, WebSocket and WebChannel are each created only while
                            // null, so later passes through state 1 reuse the open connection;
                            // only the IOException path below nulls all three so the next pass
                            // reconnects from scratch.
                            if (IPP != null) {
                                if (WebSockAdr == null)
                                    WebSockAdr = new InetSocketAddress(IPP, Port);
                            } else {
                                if (WebSockAdr == null)
                                    WebSockAdr = new InetSocketAddress("203.0.113.10", 11641);
                            }

                            if (WebSocket == null) {
                                WebSocket = new Socket();
                                if (Port != 0 )
                                mWebTxStreamDatagramSocket = new DatagramSocket(Port);
else
                mWebTxStreamDatagramSocket = new DatagramSocket(11641);
                                // connect blocks this timer thread for up to 50 s, and no other
                                // web state tick runs on this Timer meanwhile.
                                WebSocket.connect(WebSockAdr, 50000);
                            }
                            if (WebChannel == null) {
                                WebChannel = new DataOutputStream(WebSocket.getOutputStream());
                            }
                            WebCnxState = true;
                            m_dev_state.mconnection.WebCnxState = true;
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
                    // Forwarding is allowed only with a connected network, an open web link,
                    // WebForward on and comm_mode other than 1.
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

    /**
     * Writes a 20-byte web info record: marker byte 0x8C, unit serial, record type 3, protocol
     * version, firmware major and minor, product serial and unit serial again. WebChannel must
     * already be open from FSM state 1.
     */
    private void SendDeviceInfo() {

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

    /**
     * Builds the 41-byte web heartbeat record (type 0xCC) from the latest state: local time of
     * day, position from SetDeviceGPS, satellites, signal, battery, temperature, error flags,
     * verify percent, a status byte, two zero bytes, the three directory counts and the cell
     * signal values.
     */
    private void SendDeviceHB() {

        long FixTimeLL;
        long timeOfday;
        short TempVal16;
        long LatitudeInt;
        long LongitudeInt;

        ByteFormat pkt = new ByteFormat(new byte[41]);

        Long tsLong = System.currentTimeMillis();
        Calendar rightNow = Calendar.getInstance();
        long dstt = rightNow.get(Calendar.DST_OFFSET);
        long zoneoff = rightNow.get(Calendar.ZONE_OFFSET);

        // Milliseconds since local midnight: UTC millis plus zone and DST offsets, modulo one day.
        // Example: at 10:30 local time this is 10.5 × 3,600,000 = 37,800,000.
        long msSinceMidnight = (rightNow.getTimeInMillis() + (zoneoff + dstt)) % 86400000L;

        // local time of day in ms, offset by a fixed base
        timeOfday = msSinceMidnight + 2440587500L;

        FixTimeLL = (long) timeOfday;

        // Degrees to signed 32-bit fixed point: ±90 latitude and ±180 longitude span ±2^31.
        // Example: 45° latitude becomes 45 × 2^31 / 90 = 2^30 = 1,073,741,824.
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

    /**
     * Builds the 17-byte web settings record (type 5): two bytes of packed sensitivities, one byte
     * per bin with enable and frequency, record mode, a stream code, a constant 7, power mode and
     * connection schedule.
     */
    private void SendDeviceSettings() {
        int TempVal8;

        ByteFormat pkt = new ByteFormat(new byte[17]);

        pkt.AddU8((short)0x8C);
        pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
        pkt.AddU8((short)0x05);
        TempVal8 = m_dev_state.settings.sensetivity[0];
        // Two bins share a byte with the second sensitivity three bits up. Example: sensitivities
        // 3 and 5 pack as 3 | (5 << 3) = 43.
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
            // Enable in bit 0, frequency index above it. Example: an enabled bin with frequency
            // index 2 gives 1 | (2 << 1) = 5.
            TempVal8 = TempVal8 | ( m_dev_state.settings.freq_bins[i] << 1 );
            pkt.AddU8((short)TempVal8);

        }

        pkt.AddU8((short)m_dev_state.settings.record_mode);
        TempVal8 = 0;
        // Stream code: 3 when stream_enable and BLEstream_enable are both on, 1 for stream_enable
        // only, 2 for BLEstream_enable only, 0 when both are off.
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

        boolean frame_full = false;

        // A free count of exactly 1024 means the frame is empty, so a new frame starts with the
        // 8-byte header (0x8C, serial, type 7, sequence) followed by the whole 512-byte block.
        // Afterwards 1024 - 520 = 504 bytes remain.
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

                frame_full = true;

            }else if (spaceaval < 512 ) {
                // The block only partly fits: copy the first spaceaval bytes, send the full frame
                // below, and continue from resumepos in the next frame. Example: with 504 free,
                // bytes 0–503 close this frame and bytes 504–511 follow the next frame's 8-byte
                // header, leaving 1024 - 16 = 1008 free.
                for( int i=0;i<spaceaval;i++)
                    Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
                resumepos = spaceaval;

                frame_full = true;
            }
        }
        if( frame_full == true ) {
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
            // The sequence advances once per filled frame even if the socket is null or the send
            // threw.
            Stream_Seq++;

            // The next frame's header is written at once, so bytes carried over from this block
            // land right after it.
            Devfmt.ClearBuffer();
            Devfmt.AddU8((short)0x8C);
            Devfmt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
            Devfmt.AddU8((short)0x07);
            Devfmt.AddU16BE((int)Stream_Seq);
        }
        if( resumepos != 0 ) {
            for( int i=resumepos;i<512;i++)
                Devfmt.AddU8((short)m_dev_state.mStreamData.Buff1[i]);
        }
        spaceaval = 1024 - Devfmt.IndexPosition();
    }

    /**
     * Writes up to three 1024-byte passage records (type 6) on WebChannel in one buffer: magnetic
     * with channel code 2, geophone with code 1 and, when ELFtrue, ELF with code 0. Each record
     * carries detection time, device time, count, channel byte, the GPS position from settings and
     * 992 data bytes.
     */
    private void SendDevicePSG(PassageData psg) {
        int TempVal8;

        ByteFormat pkt;
        if( psg.ELFtrue == false)
            pkt = new ByteFormat(new byte[2048]);
        else
            pkt = new ByteFormat(new byte[3072]);

        for( int j=0;j<3;j++ ) {
            // The && binds tighter than ||, so headers for records 0 and 1 are always written and
            // record 2's header only when ELFtrue.
            if ((j == 0) || (j == 1) || (j == 2) && (psg.ELFtrue == true)) {
                pkt.AddU8((short) 0x8C);
                pkt.AddU32BE(m_dev_state.info.Serial_Unit_Number);
                pkt.AddU8((short) 0x06);
                pkt.AddU64BE((long) psg.detection_time);
                pkt.AddU64BE((long) psg.timestamp);
                TempVal8 = 128;
                // The count byte goes out with bit 7 set, i.e. 128 plus detection_cnt.
                pkt.AddU8((short) (TempVal8 + psg.detection_cnt));
            }
            if( (psg.MAGtrue == true) && (j == 0)){
                TempVal8 = 2;
                // Channel byte: frequency index shifted left by 2, with the channel code in the
                // low two bits; frequency 3 on the magnetic channel gives (3 << 2) | 2 = 14.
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

    /**
     * Proceeds only when both a wlan0 MAC and a local IPv4 address exist: it then sets Cnx_State
     * 2, cancels the retry timer, stores the address and MAC, and starts the UDP responder, the
     * TCP server and the TCP sender. Otherwise it sets Cnx_State 1 and, if no retry timer exists
     * yet, schedules itself every 5 s.
     */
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
            m_dev_state.mconnection.Cnx_State = 2;
            UpdateUI();
            if (m_WifiTimer != null) {
                Log.e(TAG8, "Canceling Timer");
                m_WifiTimer.cancel();
            }
            Log.e(TAG8, "MAC address = " + mac);
            Log.e(TAG8, "IP Address = " + ip);
            Log.e(TAG8, "Test IP Address = " + ipAddress);
            // Address bytes are stored reversed; see the myIP_1 field.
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

    /**
     * Type 8 frame, sized 6 header bytes plus a length byte plus Len: the APN length followed by
     * its bytes.
     */
    public boolean SetAPN(String in) {
        int Len = in.length();
        final byte[] out = in.getBytes();
        ByteFormat pkt = new ByteFormat(new byte[Len + 7]);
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

    /**
     * Type 6 frame carrying the four address parts and the port as length-prefixed ASCII strings;
     * a part "12" goes out as 2, '1', '2'. The buffer is the five string lengths plus 6 header
     * bytes plus 5 length bytes, hence + 11.
     */
    public boolean SetIP_Port(String ip1, String ip2, String ip3, String ip4, String port) {
        int Len1 = ip1.length();
        int Len2 = ip2.length();
        int Len3 = ip3.length();
        int Len4 = ip4.length();
        int Len5 = port.length();
        // Returns false without sending when an address part is longer than 3 characters or the
        // port longer than 5.
        if( (Len1 > 3) || (Len2 > 3) || (Len3 > 3) || (Len4 > 3) || (Len5 > 5) ) {
            return false;
        }
        final byte[] out1 = ip1.getBytes();
        final byte[] out2 = ip2.getBytes();
        final byte[] out3 = ip3.getBytes();
        final byte[] out4 = ip4.getBytes();
        final byte[] out5 = port.getBytes();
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
  // Device Output/Inputs
    /*-------------------------------------------------------------------------.
	| Function:           [SET_SERIAL]                                         |
	| Description:        [Command to set device cell serial parameters]       |
	`-------------------------------------------------------------------------*/

    public boolean SetSerial( String apn, String user,
            String pass,    String SMS) {
        // Frame layout: type 9, then four length-prefixed fields in the order APN, user, password,
        // SMS number; the buffer is sized as 6 header bytes, 4 length bytes and the four field
        // lengths.
        int apn_len = apn.length();
        int user_len = user.length();
        int pass_len = pass.length();
        int SMS_len = SMS.length();
        byte[] apn_array = apn.getBytes();
        byte[] user_array = user.getBytes();
        byte[] pass_array = pass.getBytes();
        byte[] SMS_array = SMS.getBytes();
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2
                + 1 + apn_len
                + 1 + user_len
                + 1 + pass_len
                + 1 + SMS_len
        ]);

        dout.AddU16BE(0xBD24);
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
        // Type 0x12 frame with one payload byte of 1, 7 bytes in all.
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2
                + 1         ]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0012); /* HEADER_SCI_DEVICE_SD_FORMAT */
        dout.AddU8((short)0x01);

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    /**
     * Type 0x29 frame carrying the modem type in one byte.
     */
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

    /**
     * Type 0x2A frame with a single payload byte of 1.
     */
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
        // Type 0x13 frame with a single payload byte of 1.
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
        // Type 0x2D frame with 1 for on and 0 for off.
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
        // Locale.US and the UTC zone make the string the fixed 19-character yyyy-MM-dd'T'HH:mm:ss
        // form with ASCII digits whatever the phone's locale, so the length byte is 19 and the
        // frame 26 bytes.
        DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));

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
        // Enables the bin in the local settings copy and resends the whole settings block;
        // bin_number must be 0–3 or the array access throws.
        DevSettings dset = m_dev_state.settings;

        // Set the given bin enabled
        dset.enb_bins[bin_number    ] = true;

        // Send out the settings
        SetSettings( dset );
    }


    /**
     * This and the following setters edit m_dev_state.settings in place and then call SetSettings,
     * so any other local edits not yet sent go out in the same frame.
     */
    public void SetBeep( boolean trig,boolean det,boolean PSG)
    {
        DevSettings dset = m_dev_state.settings;
        dset.BeepOnTrigger = trig;
        dset.BeepOnDetect  = det;
        dset.BeepOnPeriodic = PSG;

        // Send out the settings
        SetSettings( dset );
    }

    /**
     * Sends the three-press command directly; it does not touch the local settings.
     */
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


    /**
     * Stores the frequency index unchecked, replaces a sensitivity outside 0–6 with 1, enables the
     * bin and resends all settings; bin must be 0–3.
     */
    public void SetFreqBin( short range,short sense,int bin)
    {
        DevSettings dset = m_dev_state.settings;
        dset.freq_bins[bin] = range;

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
        // Any nonzero record mode is sent as 2, so only 0 and 2 reach the device.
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
        // Local flag only; nothing is sent to the device.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.Audio_enable = power_mode;

    }

    // v------( UPDATE_PLOT_STATE )------v //
    public void UpdatePlotState(boolean power_mode) {
        // Local flag only. While Plotting_State is true, UpdateUI and most parsers skip
        // m_device_outputs.Update.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.Plotting_State = power_mode;

    }

    /**
     * Turns BLE streaming on in the local settings and resends settings. The TCP heartbeat,
     * sendTCP_settings and EnableRealtimeWebForward call it when streaming is wanted.
     */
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
        // Bin 0 is handled as the magnetic bin and is always given frequency index 0 here.
        DevSettings dset = m_dev_state.settings;

        // Set bin 0
        dset.freq_bins[0    ] = 0;
        dset.enb_bins[0    ] = true;

        // Send out the settings packet
        SetSettings( dset );
    }
    // Set Mag Bin
    public void SetMagneticBin(short sensitivity) {
        // Sensitivity above 6 is replaced with 0 before bin 0 is enabled at frequency 0 and
        // settings are resent.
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
        // Header-only type 0x0F frame, 6 bytes.
        ByteFormat dout = new ByteFormat(new byte[ 2 + 2 + 2 ]);

        dout.AddU16BE(0xBD24);
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x000F); /* HEADER_SCI_CLEAR_DAQ_ERRORS */

        // Write data out to the device
        m_device_outputs.TxData(dout.Buffer());
    }

    // v------( SET_CONNECTION_SCHEDULE )------v //
    public void SetConnectionSchedule(short connection_schedule) {
        // Stores the schedule unchecked; SetSettings may still replace it with 0 in power modes 0
        // and 2.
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
        // Two's-complement checksum: the result plus all input bytes sums to 0 modulo 256.
        // Example: bytes 0x10 and 0x20 sum to 0x30, so the result is 0xD0.
        long sum = 0;

        for (int i = 0; i < data.length; i++)
            sum += (data[ i ] & 0xFF);

        return (byte) ((-sum) & 0xFF);
    }
    /**
     * Same value as getChecksum, returned as a short so it reads 0–255 instead of a signed byte.
     */
    public static short getChecksumShort( byte[] data )
    {
        long sum = 0;

        for (int i = 0; i < data.length; i++)
            sum += (data[ i ] & 0xFF);

        return (short) ((-sum) & 0xFF);
    }
    /*-------------------------------------------------------------------------.
	| Function:           [SetSettings]                                        |
	| Description:        [Command to set device settings]                     |
	`-------------------------------------------------------------------------*/
    private void SetSettings(DevSettings dset) {
        // Firmware with major version 10 or higher gets the packed 16-byte form; older firmware
        // gets the long form, 29 bytes for cellular units (without the two PSG bytes) and 31
        // otherwise.
        if(m_dev_state.info.ver_major  >= 10)SetSettingsShort(dset);
        else {
            ByteFormat dout;
            if(m_dev_state.info.COMM_CELL)dout = new ByteFormat(new byte[29]);
            else dout = new ByteFormat(new byte[31] );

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

            // The clamp runs after the power mode is written but before the schedule byte, and it
            // also changes the stored setting, not only the frame.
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


            // The checksum covers header and payload; the final slot is still 0 when the sum is
            // taken, so it does not affect the result.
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
        // Payload after the header: 16-bit enables and sensitivities, 16-bit frequencies, power
        // mode, schedule, comm mode, one padding byte, beep flags and the checksum, 16 bytes in
        // all.
        dout.AddU16BE(dout.Buffer().length);
        dout.AddU16BE(0x0025); /* HEADER_SCI_DEVICE_SET_SETTINGS_SHORT */

        // Bins Enables and Freq Bins
        short bins_enables = 0x0000;
        // Bit i enables bin i and bin i's 3-bit sensitivity sits at bit 4 + 3i. Example: only bin
        // 0 enabled with sensitivity 3 gives 1 | (3 << 4) = 0x31.
        for (int i = 0; i < 4; i++) {
            if (dset.enb_bins[i]) bins_enables |= (0x0001 << i);
            bins_enables |= (dset.sensetivity[i] << (4 + (3 * i)));
        }
        dout.AddU16BE(bins_enables);

        short bins_freqs = 0x0000;
        // Only bins 1–3 carry a frequency here, five bits each from bit 0; bin 0's frequency is
        // not sent. Example: frequencies 1, 2 and 3 pack as 1 | (2 << 5) | (3 << 10) = 0x0C41.
        for (int i = 0; i < 3; i++) {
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
        // Beep flags: bit 0 on trigger, bit 1 on detection, bit 2 periodic, bit 3 fast pulsed.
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
        // Resets the displayed device time to the placeholder "Empty", as the info parsers do on
        // each new info block.
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.newTime     = "Empty";
    }
    // v------( CLEAR_CNT )------v //
    public void ClearCNT() {
        // Type 0x0A frame of 14 bytes; the 8 payload bytes are left zero.
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2 + (2*4) ] );

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x000A ); /* HEADER_SCI_DEVICE_CLEAR_CNT */

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    /**
     * Remembers the range for progress in RecordRawDataToDisk and requests raw records (type 0x2C)
     * from start to end at minute resolution. Each bound is five bytes: year minus 2000, Calendar
     * MONTH (0-based, so January is 0), day of month, hour and minute.
     */
    public void DownloadRawWithinTimeRange( Calendar start, Calendar end)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1 + 1 + 1 + 1 + 1
                + 1 + 1 + 1 + 1 + 1
        ]);

        // Clones keep the caller's calendars unchanged; seconds are then zeroed to match the
        // minute resolution sent to the device.
        RawDownLoadStart = (Calendar) start.clone();
        RawDownLoadEnd = (Calendar) end.clone();

        RawDownLoadStart.set( Calendar.SECOND, 0);
        RawDownLoadEnd.set(Calendar.SECOND, 0);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x002C ); /* HEADER_SCI_DEVICE_DOWNLOAD_RAW_TIME */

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

    /**
     * Copies the range down to seconds into the passage bounds, which PassageReceivedFullData uses
     * for progress, and sends type 0x28 with the same 10-byte minute-resolution encoding as the
     * raw request.
     */
    public void DownloadWithinTimeRange( Calendar start, Calendar end) {

        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 1 + 1 + 1 + 1 + 1
                + 1 + 1 + 1 + 1 + 1
        ]);

        // Clearing first leaves milliseconds and unset fields at their defaults, so the bound
        // depends only on the fields copied here.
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


    /**
     * Sends latitude, longitude and height as signed 64-bit integers in units of 1e-9, so 12.5
     * becomes 12,500,000,000; the fractional part below that unit is dropped by the cast.
     */
    public void SendGPS( double lat, double lon, double height)
    {
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2 +
                3*8
        ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x000B ); /* HEADER_SCI_DEVICE_GPS */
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
        // The request code is sent as the message type, followed by 14 zero bytes, 20 bytes in
        // all.
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2
                + 14         ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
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
        // Header-only 6-byte frame; the constructor's timer calls this every 15 s.
        ByteFormat dout = new ByteFormat( new byte[ 2 + 2 + 2        ]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( 6 );
        dout.AddU16BE( 0x0024 ); /* HEADER_SCI_DEVICE_HEARTBEAT */

        // Write data out to the device
        m_device_outputs.TxData( dout.Buffer() );
    }

    /**
     * Type 0x15 frame; the device is sent 2 to start and 1 to stop.
     */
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

    /**
     * Type 0x27 frame with 1 for on and 0 for off.
     */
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
    /**
     * Local flag only; the web heartbeat timer reads it as one of the forwarding conditions.
     */
    public void EnableWebForward( boolean enable) {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.WebForward     = enable;

    }

    /**
     * Enabling also turns BLE streaming on and resends settings; disabling leaves streaming as it
     * is.
     */
    public void EnableRealtimeWebForward( boolean enable) {
        DevSettings dset = m_dev_state.settings;

        // Set setting value
        dset.WebRealtimeForward     = enable;

        if(enable)
        {
            StartStreaming();
        }

    }
    /**
     * Local flag only; nothing is sent.
     */
    public void EnableGPSModule( boolean enable)
    {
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
        // Type 0x14 frame: a hemisphere byte of 2 when east is true and 1 otherwise, then lat and
        // um cast to long and written as 32-bit fields.
        ByteFormat dout = new ByteFormat( new byte[16]);

        dout.AddU16BE( 0xBD24 );
        dout.AddU16BE( dout.Buffer().length );
        dout.AddU16BE( 0x0014 ); /* HEADER_SCI_DEVICE_CELL_LOCATION */
        if(east)dout.AddU8( (short) (0x02));
        else dout.AddU8( (short) (0x01));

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
        // Starts the info and settings handshake when the device link comes up.
        CheckSync();
    }

    // Function - Synch Routine
    private void CheckSync() {
        // Setup synch timer if not already running
        if (m_synch_timer == null) {
            // Check current state (request 0: device info, request 2: device settings)
            if (!m_dev_state.info.valid      )      SendRqst( RQST_INFO );
            // Whichever of info and settings is still missing is requested now, and again once
            // when the 4 s countdown below finishes.
            if (!m_dev_state.settings.valid  )      SendRqst( RQST_SETTINGS );

            // Setup timer to send periodic data requests
            m_synch_timer = new CountDownTimer( 4000, 1000 ) {
                @Override public void onTick(long l) { }
                // onFinish runs once after 4 s; requests that were answered in the meantime are
                // skipped because their valid flags are set.
                @Override public void onFinish() {
                    if (!m_dev_state.info.valid      )  SendRqst( RQST_INFO );
                    if (!m_dev_state.settings.valid  )  SendRqst( RQST_SETTINGS );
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
        // Copies arbitrary-sized input into the fixed buffer in pieces, parsing after each piece
        // so long inputs are consumed gradually. Example: with 8,200 of 8,210 bytes held and 100
        // arriving, 10 are copied and parsed, and the remaining 90 follow in the next pass.
        while (rxpos < data.length) {
            // Determine copy size
            int csize = data.length - rxpos;
            // Never copy past the end of the buffer; the rest waits for the next loop pass.
            if (csize > m_input_buffer.length - m_input_buffer_index)
                csize = m_input_buffer.length - m_input_buffer_index;

            // Copy data to input buffer
            System.arraycopy(data, rxpos, m_input_buffer, m_input_buffer_index, csize);
            // If parsing left the buffer full, one byte is dropped below so the loop can make
            // progress and resynchronise.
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
            // Discarding at least everything held simply empties the buffer.
            m_input_buffer_index = 0;
            return;
        }

        // Shift data down in input buffer
        m_input_buffer_index -= amt;
        // Example: 30 bytes held and 20 discarded leaves 10, with bytes 20–29 moved to positions
        // 0–9.
        System.arraycopy(m_input_buffer, amt, m_input_buffer, 0, m_input_buffer_index);
    }

    /*-------------------------------------------------------------------------.
	| Function:           [ParseInputBuffer]                                   |
	|                                                                          |
	| Description:        [Scan input buffer looking for data and handling     |
	|                     accordingly.]                                        |
	`-------------------------------------------------------------------------*/
    private void ParseInputBuffer() {
        // No frame is looked at until 20 bytes are buffered, so a frame shorter than 20 bytes is
        // handled only once enough following data has arrived.
        int req_size = 20;

        // Loop through input data
        while (m_input_buffer_index >= req_size) {
            // Parse header data in buffer
            ByteParse in_data = new ByteParse(m_input_buffer);
            // A new parser reads from offset 0 each time round, so every check applies to the head
            // of the buffer after earlier frames were shifted out.
            int Framehead = in_data.ReadU16BE();
            if (Framehead != 0xBD24)    {

                Log.w(TAG, "Unexpected header (SYNC != 0xBD24).");
                InputBufferDiscard(1);
                continue;
            }

            // Get data length
            int len_packet = in_data.ReadU16BE();
            // A length below the 6-byte header or larger than the buffer cannot belong to a frame;
            // dropping one byte restarts the sync search at the next offset.
            if (len_packet < 2 + 2 + 2 || len_packet > m_input_buffer.length) {
                Log.w(TAG, "Unexpected packet length.");
                InputBufferDiscard(1);
                continue;
            }
            // Incomplete frame: leave it in place; the header is parsed again once more data
            // arrives.
            if (m_input_buffer_index < len_packet) {
                return; // Continue in next rxdata calls
            }

            // Read Message Type
            int header = in_data.ReadU16BE();

            // Parse packet of given type
            switch (header) {
                // Handlers read the payload from in_data after the type field. Whatever a handler
                // reads or returns early, the frame is then removed by its declared length.
                case 0x0008: ParseStreamDataV2(in_data);     break;
                case 0x0014:      ParseDownloadComplete(in_data);break;
                case 0x0016:      ParseDownloadRawComplete(in_data);break;
                // Raw data is given its payload size: the frame length minus the 6 header bytes.
                case 0x0015: ParseDownloadRaw(in_data, len_packet - (2 + 2 + 2)); break;
                case 0x000A:     PassageReceived(in_data);          break;
                case 0x0013: PassageReceivedFullData(in_data);break;
                default: Log.w(TAG, "Received unknown packet id."); break;
            }

            // Shift packet out of buffer
            InputBufferDiscard(len_packet);
        }
    }

    /**
     * Parses an info block followed by a settings block from one payload, marks both valid,
     * forwards them to a connected TCP client, and acknowledges with SETTINGS_ACK for firmware
     * above 2, above 2.5, or 2.5 with build 10 or more. An out-of-range power mode or schedule
     * stops parsing, marks settings invalid and restarts the sync requests.
     */
    private void ParseCombinedInfoSetting( ByteParse packet ) {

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


        // The address arrives as a 32-bit big-endian value and is printed top byte first as a
        // dotted string.
        long tmp_ip = packet.ReadU32BE();

        m_dev_state.info.ip = String.format("%d", (short) ((tmp_ip >> 24) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 16) & 0xFF))  + "." +
                              String.format("%d", (short) ((tmp_ip >> 8) & 0xFF))  + "."   +
                              String.format("%d", (short) (tmp_ip & 0xFF));

        m_dev_state.info.port = packet.ReadU16BE();

        short dev_cell_enabled = packet.ReadU8();
        m_dev_state.info.COMM_SubCELL = packet.ReadU8();

        // Only cellular units carry an APN here. Its length byte drives the loop, and bytes beyond
        // the 30-entry APN array are still read and dropped so later fields stay aligned.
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

        // The info block is forwarded to the TCP client only while the TCP send side is up.
        if(m_dev_state.mconnection.TCPLinkTx)sendTCP_info();

        m_dev_state.info.valid = true;
        m_dev_state.mconnection.Ble = true;


        // Parse the Settings portion of the packet

        for( int i = 0; i < 4; i++ )
        {
            // Any nonzero byte enables the bin.
            short tmp = packet.ReadU8();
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
        m_dev_state.settings.stream_enable = (tmp & 1) == 1;

        tmp = packet.ReadU8();
        m_dev_state.settings.BLEstream_enable = (tmp & 1) == 1;

        tmp = packet.ReadU8();

        // Invalid power mode: mark settings invalid, clear m_synch_timer so CheckSync sends fresh
        // requests, refresh the UI and stop. Fields read before this point keep their new values.
        if( tmp > POWER_MODES.length ) {
            Log.e(TAG, "Unexpected power mode value while parsing Settings_RESP packet." );
            m_dev_state.settings.valid = false;
            m_synch_timer = null;
            CheckSync();
            if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
            return;
        }

        // Power mode is stored only after the range check passed.
        m_dev_state.settings.power_mode = tmp;

        tmp = packet.ReadU8();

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

        // Cellular units send a phone number here while others send PSG state and size, so every
        // later offset depends on this branch.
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


        // msg_nub above 9 is replaced with 1.
        if(m_dev_state.settings.msg_nub > 9)m_dev_state.settings.msg_nub = 1;
        if(m_dev_state.settings.total_msg > 9)m_dev_state.settings.msg_nub = 1;


        // GPS values are raw 32-bit readings; the degree conversion follows the IP and port
        // fields.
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
        // A negative angle sent as two's complement reads as a large unsigned value and scales
        // above 90. Example: -45° arrives as 3·2^30, scales to about 135, and subtracting 180
        // gives -45; 2^30 scales to about 45 and is kept.
        if (temp > 90)
            temp = temp - 180;

        m_dev_state.settings.GPS_Latdeg = temp;

        temp = (m_dev_state.settings.GPS_Lon * 180L) / 2147483647f;
        if (temp > 180)
            temp = temp - 360;

        m_dev_state.settings.GPS_Londeg = temp;

        // The six status flags are present only from firmware 2.4 (or any major above 2); older
        // frames skip them.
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

        // The directory counts and cell signal values are present for major above 2, or for major
        // 2 with minor at least 5 and build at least 10.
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

        // The registration status and carrier name are read for every firmware version.
        m_dev_state.settings.RegistrationStatus = packet.ReadU8();

        // Carrier name is a fixed 20-byte field; zero bytes are skipped rather than ending the
        // string.
        StringBuilder tmp_string = new StringBuilder();
        for(int i = 0 ; i < 20 ; i++){
            char next = (char)packet.ReadU8();
            if(next != 0)tmp_string.append(next);
        }
        m_dev_state.settings.ActiveCarrier = tmp_string.toString();

        // Settings become valid only after every field was read.
        m_dev_state.settings.valid = true;
        Log.v(TAG, "<- Info & Settings" );
        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();


        // The TCP client gets the settings only after they are complete and marked valid.
        if(m_dev_state.mconnection.TCPLinkTx)sendTCP_settings();


        // Acknowledgement condition: major above 2, or major 2 with minor above 5, or exactly 2.5
        // with build 10 or more.
        if( m_dev_state.info.ver_major > 2    ||
                (m_dev_state.info.ver_major == 2 &&
                m_dev_state.info.ver_minor > 5  )   ||

                (m_dev_state.info.ver_major == 2 &&
                m_dev_state.info.ver_minor == 5  &&  m_dev_state.info.ver_build >= 10)
                    )

            SendRqst(SETTINGS_ACK);

    }

    /**
     * Parses the info block alone, with the same layout as the start of ParseCombinedInfoSetting,
     * marks info valid, and calls CheckSync, which sends nothing if a sync countdown already
     * exists.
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
        // CheckSync here may request the still-missing settings if no countdown is pending.
        CheckSync();
        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
    }

    /**
     * Reads the device clock as a 32-bit year followed by month, day, hour, minute and second
     * bytes, forwards it to a connected TCP client, and stores it for display.
     */
    private void TimeReceived(ByteParse packet) {

        long year = packet.ReadU32BE();
        short month = packet.ReadU8();
        short day   = packet.ReadU8();
        short hour  = packet.ReadU8();
        short min   = packet.ReadU8();
        short sec   = packet.ReadU8();

        if(m_dev_state.mconnection.TCPLinkTx)TCPTimeReceived(year,month,day,hour,min,sec);

        // Display form is year/month/day, two spaces, hour:min:sec, without zero padding, so 5
        // minutes shows as 5.
        m_dev_state.settings.newTime = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day) + "  " + String.valueOf(hour) + ":" + String.valueOf(min) + ":" + String.valueOf(sec);


        if(!m_dev_state.settings.Plotting_State)m_device_outputs.Update();
    }

    // Sums the bytes from Start up to (not including) Length, truncated to 16 bits
    private int CalculateBLEChecksum(ByteParse Packet, int Start, int Length){
        // Example: bytes 0xFF and 0x02 sum to 0x101; only the low 16 bits are kept, so sums beyond
        // 0xFFFF wrap.
        int index = Start;
        long checksum = 0;
        while(index < Length)checksum += Packet.ReadU8AtIndex(index++);
        return (int)(checksum & 0xFFFF);
    }

    /**
     * Returns the live list object, not a copy.
     */
    public ArrayList<AGMPassageDescription> GetAGMDescriptionList(){
        Log.v(TAG,"Getting List");
        return AGMDescriptionList;
    }

    /**
     * A payload of 1 shows a toast and plays the completion sound at detection_volume; any other
     * value is ignored.
     */
    private void ParseDownloadComplete(ByteParse packet) {
        short val = packet.ReadU8();

        if(val == 1){
            Toast.makeText(m_context,"Download Complete!" ,Toast.LENGTH_LONG).show();
            m_DownloadComplete.setVolume(detection_volume, detection_volume);
            m_DownloadComplete.start() ;
        }
    }

    /**
     * The raw recorder is reset to INIT_FILE whatever the payload value, so the next raw record
     * starts a new file.
     */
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

    private void ParseDownloadRaw(ByteParse packet, int size) {
        //Commands as bytes from the AGM

        byte[] tmp_byte_array = new byte[size];

        for(int i = 0; i < size; i++){
            tmp_byte_array[i] = (byte)packet.ReadU8();
        }
        // ByteBuffer.wrap gives big-endian reads by default, matching the record layout
        // RecordRawDataToDisk expects.
        ByteBuffer wrapped = ByteBuffer.wrap(tmp_byte_array);
        RecordRawDataToDisk(wrapped,false);
    }

    public double GetAGMDownloadPercent(){
        return PercentRawDownloadComplete;
    }

    /**
     * Sends one datagram from its own thread, so the caller does not block on the network.
     */
    public static class ClientSendUDP implements Runnable {
        private byte[] DataToSend;
        int Port;
        String IPAddr;

        /**
         * The data is copied, so later changes to the caller's array do not affect what is sent.
         */
        public ClientSendUDP(byte[] dataToSend, int port, String address) {
            DataToSend = new byte[dataToSend.length];
            System.arraycopy(dataToSend, 0, DataToSend, 0, dataToSend.length);
            Port = port;
            IPAddr = address;
        }

        @Override
        public void run() {
            try {
                // The local socket binds to the same port number as the destination, with address
                // reuse so concurrent sends can share it. If the bind fails, the SocketException is
                // logged and nothing is sent.
                DatagramSocket Socket = new DatagramSocket((InetSocketAddress) null);
                Socket.setReuseAddress(true);
                Socket.bind(new InetSocketAddress(Port));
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

    /**
     * With restart true it only resets progress and state. Otherwise it parses one raw record
     * (flag, 64-bit time, sequence, byte length, second sequence, three 32-bit values, an id byte
     * and eight reserved bytes), checks the sample count, updates progress and appends a
     * reformatted record to the current .agm file. It returns false only when the record is too
     * short for its samples or too large for the staging buffer.
     */
    private boolean RecordRawDataToDisk(ByteBuffer bytesToBroadcast, boolean restart) {
        byte Checksum = 0;
        double PercentDownLoadComplete;
        bytesToRecordRaw.order(ByteOrder.BIG_ENDIAN);
        // Restart leaves the current file name alone; INIT_FILE rebuilds it from the next record.
        if (restart) {
            PercentRawDownloadComplete = 0.0;
            RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;
            return true;
        }

        // The header fields are read before validation, so a short buffer throws
        // BufferUnderflowException from here rather than returning false.
        short flag = bytesToBroadcast.getShort();
        long time = bytesToBroadcast.getLong();

        int seq = bytesToBroadcast.getInt();

        short data_length = bytesToBroadcast.getShort();
        // data_length counts bytes, so the sample count is half of it.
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

        // The buffer must still hold every sample plus one trailing byte, and the staging buffer
        // must hold the 36 bytes of file and record header plus the samples. Example: data_length
        // 1024 gives 512 samples, needing 1025 bytes left and 36 + 1024 bytes of room.
        if (data_size < 0 || bytesToBroadcast.remaining() < data_size * 2 + 1
                || bytesToRecordRaw.capacity() < 36 + data_size * 2) {
            return false;
        }

        // The record time is converted to a Calendar for the progress figure and, at INIT_FILE,
        // for the file name.
        Calendar my_date = JulianTimeConverter.JulianMicroSecondToDateTime(time);
        Calendar temp_record_day = (Calendar) my_date.clone();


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

        // Progress is the record's position within the requested range, not clamped; a record 15
        // minutes into a 60-minute range gives 25%. When start and end fall in the same minute the
        // divisor is 0 and the double result is infinite or NaN.
        PercentDownLoadComplete = 100.0 * ((double) (CurrMS - StartMS) / (double) (EndMS - StartMS));

        PercentRawDownloadComplete = PercentDownLoadComplete;
        int cal_year = my_date.get(Calendar.YEAR);
        int cal_month = my_date.get(Calendar.MONTH) + 1; // 0-index
        int cal_day = my_date.get(Calendar.DAY_OF_MONTH);
        int cal_hour = my_date.get(Calendar.HOUR_OF_DAY);
        int cal_min = my_date.get(Calendar.MINUTE);
        int cal_sec = my_date.get(Calendar.SECOND);


        // Samples are read big-endian here and written little-endian below.
        short[] f_array = new short[data_size];
        for (int m = 0; m < data_size; m++) {
            f_array[m] = bytesToBroadcast.getShort();
        }
        byte Checksum_data = bytesToBroadcast.get();

        Checksum = CalculateRawPacketChecksum(bytesToBroadcast.array());


        long TimeElapsedMillis = time - PreviousTimeStamp;
        /** Timestamps are in microseconds, so a gap of more than 5 seconds is 5,000,000 **/
        if (TimeElapsedMillis > 5000000) {
            RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;
        }
        // The gap check above compares with the previous record before this update.
        PreviousTimeStamp = time;


        switch (RawDataDownloadState) {
            // Both names zero-pad the serial to five digits; serial 42 gives folder 00042_Raw and
            // a file ApexAgm00042_ followed by the first record's year, 1-based month, day, hour,
            // minute and second, each two digits except the year, and the .agm extension.
            case INIT_FILE:

                FileNameRaw.setLength(0);
                UidFolderNameRaw.setLength(0);
                FileNameRaw.append("ApexAgm");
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
                // The file header goes into the staging buffer once per file: the 0x7589 marker,
                // the low 16 bits of the serial and 0x02.
                bytesToRecordRaw.clear();
                bytesToRecordRaw.putShort((short) 0x7589);
                bytesToRecordRaw.putShort((short) m_dev_state.info.Serial_Unit_Number);
                bytesToRecordRaw.put((byte) 0x02);


                // No break: control falls into WRITE_DATA so the first record is staged right
                // after the file header and both are written together.
                RawDataDownloadState = RawDataDownloadState_t.WRITE_DATA;
            case WRITE_DATA:


                // The directory is created on demand; a failure is only logged and the write below
                // then fails.
                String dirPath = Environment.getExternalStorageDirectory() + "/ApexAgm/" + UidFolderNameRaw.toString() + "/";
                File myFile = new File(dirPath);
                if (!myFile.exists())
                    if (myFile.mkdirs()) {
                        Log.v(TAG, "Directory made");
                    } else {
                        Log.v(TAG, "Directory NOT made");
                    }


                // Per-record header, big-endian: 0x55AA, time, second sequence, bytes 0x00 and
                // 0x09, the three 32-bit values, 0x08, 0x0000 and 0x0200, 31 bytes in all.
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

                // Samples are stored little-endian, and the order is switched back afterwards so
                // the next header is big-endian again.
                bytesToRecordRaw.order(ByteOrder.LITTLE_ENDIAN);

                int n;
                for (n = 0; n < data_size; n++) {

                    bytesToRecordRaw.putShort(f_array[n]);
                }
                bytesToRecordRaw.order(ByteOrder.BIG_ENDIAN);


                // Each record reopens the file in append mode, writes and closes it; the staging
                // buffer is cleared afterwards whether or not the write succeeded.
                WriteToApexAGMRawFile(new File(myFile, FileNameRaw.toString()));

                bytesToRecordRaw.clear();

                break;
        }
        return true;

    }

    private byte CalculateRawPacketChecksum(byte[] data) {
        long Checksum_Calc = 0;
        long b;
        int i;

        // Sums at most the first 551 bytes, keeps the low byte and returns 0xFF minus it; a low
        // byte of 0x30 gives 0xCF.
        for (i = 0; i < Math.min(551, data.length); i++) {
            b = (short) data[i] & 0x00FF;       //AKA Lower Byte
            Checksum_Calc += b;
        }
        Checksum_Calc = Checksum_Calc & 0x00000000000000FF;
        return ((byte) (0xFF - Checksum_Calc));
    }

    /**
     * Closes the stream if there is one, logging instead of throwing on failure.
     */
    private static void closeQuietly(FileOutputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the staged bytes, from 0 to the buffer's current position, to the file and closes
     * it; on IOException it shows a toast and returns false.
     */
    private boolean WriteToApexAGMRawFile(File myfile) {
        try {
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
            closeQuietly(fosRaw);
            Toast toast = Toast.makeText(m_context, "RAW File " + myfile.getName() + " FAILED Write To Disk", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
    }

    public double GetPercentCompletePassageDownLoad() {
        return PercentCompletePassageDownLoad;
    }

    /**
     * Parses a complete passage message: checksum, detection and device times with their calendar
     * fields, position, then DataSize groups of MAG, ELF real, ELF imaginary and GEO samples. On
     * success it stores the passage in list, sends three UDP packets to the address and port in
     * settings, writes a .onl file once, and starts a new PData. A checksum or size mismatch
     * returns false without adding to list.
     */
    private boolean PassageReceivedFullData(ByteParse p) {
        int DataSize;
        int Calculated_Checksum;

        // The frame length is read by absolute offset 2, and the checksum that follows the type
        // sits at offset 6.
        DataSize = p.ReadU16BEAtIndex(2);

        m_dev_state.PData.ReceivedChecksum = p.ReadU16BE();

        // The checksum covers bytes 8 up to the frame length, i.e. everything after the header and
        // the checksum field itself.
        Calculated_Checksum = CalculateBLEChecksum(p, 8, DataSize);
        if (Calculated_Checksum != m_dev_state.PData.ReceivedChecksum) {
            return false;
        }

        m_dev_state.PData.detection_time = p.ReadS64BE();
        Calendar my_date_time_now = JulianTimeConverter.JulianMicroSecondToDateTime(m_dev_state.PData.detection_time);

        // Progress is set only for a passage strictly inside the requested range. Example: a
        // passage 30 minutes into a 2-hour range gives 25%; outside it, or before any range is
        // set, the value is -1.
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
        m_dev_state.PData.timestamp_day = p.ReadU8();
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
        // More samples than the 500-entry float arrays hold is rejected, after PData's header
        // fields have already been overwritten.
        if (m_dev_state.PData.DataSize > m_dev_state.PData.MAG.length
                || m_dev_state.PData.DataSize > m_dev_state.PData.ELF.length
                || m_dev_state.PData.DataSize > m_dev_state.PData.GEO.length) {
            return false;
        }

        // The int16 arrays are sized to this passage, while MAG, ELF and GEO stay at 500 entries.
        m_dev_state.PData.MagData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.ElfRealData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.ElfImagData = new short[m_dev_state.PData.DataSize];
        m_dev_state.PData.GeoData = new short[m_dev_state.PData.DataSize];
        int i;
        // Samples arrive interleaved in groups of four, MAG, ELF real, ELF imaginary, GEO, each
        // big-endian.
        for (i = 0; i < m_dev_state.PData.DataSize; ++i) {
            m_dev_state.PData.MagData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.ElfRealData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.ElfImagData[i] = (short) p.ReadU16BE();

            m_dev_state.PData.GeoData[i] = (short) p.ReadU16BE();


            // Normalize the signed 16-bit samples to -1..1
            m_dev_state.PData.MAG[i] = (float) ((float) m_dev_state.PData.MagData[i] / 32767.0);

            // Example: 32767 maps to 1.0 and -16384 to about -0.5. ELF imaginary is kept only in
            // ElfImagData.
            m_dev_state.PData.ELF[i] = (float) ((float) m_dev_state.PData.ElfRealData[i] / 32767.0);

            m_dev_state.PData.GEO[i] = (float) ((float) m_dev_state.PData.GeoData[i] / 32767.0);


        }

        // All three channel flags are set because this message carries every channel.
        m_dev_state.PData.MAGtrue = true;
        m_dev_state.PData.GEOtrue = true;
        m_dev_state.PData.ELFtrue = true;
        PassageData m_passage_data = m_dev_state.PData;
        // Volume is applied before each play, so SetDetectionVolume takes effect on the next
        // passage.
        m_detect_sound.setVolume(detection_volume, detection_volume);
        m_detect_sound.start();
        // Insertion at my_index keeps arrival order as long as list and my_index change together.
        m_dev_state.list.add(my_index, m_passage_data);
        ++my_index;
        // The three packets are built here, on this thread, before PData is replaced below; the
        // sender threads only transmit the copies. The destination is the IP bytes and port from
        // the last settings block.
        new Thread(
                new ClientSendUDP(CreateMagPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        new Thread(
                new ClientSendUDP(CreateELFPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        new Thread(
                new ClientSendUDP(CreateGEOPassageUDPPacket(), m_dev_state.settings.Port, ((int) m_dev_state.settings.IP1 + "." + (int) m_dev_state.settings.IP2 + "." + (int) m_dev_state.settings.IP3 + "." + (int) m_dev_state.settings.IP4))).start();

        // Only with external storage mounted writable. An existing file of the same name is left
        // untouched, so the same passage received again is not written twice.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            StringBuilder UidFolderName = new StringBuilder();
            StringBuilder FileName = new StringBuilder("ApexAgm");
            // Same five-digit zero padding as raw files; serial 7 gives folder 00007 and a file
            // ApexAgm00007_ followed by the detection year, month, day, hour, minute and second,
            // each padded to two digits except the year, with the .onl extension.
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

            if (!file.exists())
            {
                WriteApexAGMFile(file);
            }

        }

        // The stored object is no longer PData, so later frames do not modify the passage in list.
        m_dev_state.PData = new PassageData();

        // Listeners are told the list changed; the UI update follows only when not plotting.
        m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");

        if (!m_dev_state.settings.Plotting_State) {
            m_device_outputs.Update();
        }

        return true;
    }

    /**
     * Builds the magnetic passage datagram: 4-byte header word, 16-bit length, 32-bit serial, type
     * byte 8, detection and device times, count byte with bit 7 set, channel byte 2, lat, lon,
     * alt, satellites, sample count, big-endian samples and a checksum byte.
     */
    private byte[] CreateMagPassageUDPPacket() {

        // Room for the fixed part plus the samples with plenty to spare.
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

        // The length counts everything after the length field up to the last sample, excluding the
        // checksum. Example: with 500 samples the samples end at byte 44 + 1000 = 1044, the length
        // is 1038 and the packet is 1045 bytes.
        ptr = tempclient.position();
        int packet_size = ptr - 4 - 2;
        tempclient.putShort(4, (short) packet_size);

        // Checksum is 255 minus the low byte of the sum of bytes from offset 6 (after header and
        // length) to the last sample.
        long chk_value = 0;
        for (int i = 6; i < ptr; i++)
        {
            chk_value += (long)(tempclient.array()[i] & 0x00FF);
        }
        byte val = (byte) (255 - (chk_value & 0x00FF));
        tempclient.put((byte) val);


        // Only the written bytes are returned, not the whole allocation.
        packet_size = tempclient.position();
        byte[] m = new byte[packet_size];
        System.arraycopy(tempclient.array(), 0, m, 0, packet_size);
        return m;

    }
    /**
     * Same layout as the magnetic packet, carrying ELF real samples and a channel byte of
     * frequency << 2 with code 0 in the low bits.
     */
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

        // Channel byte with the low two bits 0.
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

    /**
     * Same layout again, with the geophone samples and a channel byte of (frequency << 2) | 1.
     */
    private byte[] CreateGEOPassageUDPPacket()
    {
        byte frame_type = 0x08;
        short datalen = 0x0000;
        int i = 0;

        // DataSize is at most 500 after the check in PassageReceivedFullData, so 44 fixed bytes,
        // 1000 sample bytes and the checksum fit in 5000.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(5000);

        mByteBuffer.putInt(0x8CE4F645); // header

        mByteBuffer.putShort(datalen); // length

        mByteBuffer.putInt((int) m_dev_state.info.Serial_Unit_Number);


        mByteBuffer.put(frame_type);

        mByteBuffer.putLong(m_dev_state.PData.detection_time);

        mByteBuffer.putLong(m_dev_state.PData.timestamp);

        mByteBuffer.put((byte) (0x80 | m_dev_state.PData.detection_cnt));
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

        // The length is patched in at offset 4 once the samples are written: position minus the
        // 4-byte header and the 2-byte length field.
        mByteBuffer.putShort(4, datalen);


        long checksum_temp = 0;

        // 6 = header + length
        for (i = 6; i < mByteBuffer.position(); i++)
        {
            checksum_temp += mByteBuffer.array()[i] & 0xff;
        }

        // 0xFF minus the low byte of the sum from offset 6, the same rule as the other two passage
        // packets.
        mByteBuffer.put((byte) (0xFF - (checksum_temp & 0xFF)));

        int length = mByteBuffer.position();

        byte[] PacketData = new byte[length];

        System.arraycopy(mByteBuffer.array(), 0, PacketData, 0, PacketData.length);

        return PacketData;
    }

    /**
     * Big-endian byte arrays of the value, since a new ByteBuffer is big-endian by default.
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

    /**
     * Writes one passage file, little-endian: the 44-byte header laid out by the offset notes,
     * then all MAG samples, all ELF real, all ELF imaginary and all GEO, DataSize values each.
     * Example: 500 samples give 44 + 4 × 1000 = 4,044 bytes.
     */
    private void WriteApexAGMFile(File filepath3)
    {

        int i = 0;
        // 4,044 bytes for the largest accepted passage fit in 5000.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(5000);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try
        {
            // The file is created or truncated; PassageReceivedFullData calls this only when no
            // file of that name exists.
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
            closeQuietly(fos);
            Toast.makeText(m_context, "Passage File " + filepath3.getName() + " FAILED Write To Disk", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * MEDIA_MOUNTED_READ_ONLY means readable but not writable.
     */
    private static boolean isExternalStorageReadOnly()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
        {
            return true;
        }
        return false;
    }


    /**
     * MEDIA_MOUNTED means readable and writable; PassageReceivedFullData writes only when this is
     * true and the read-only check is false.
     */
    private static boolean isExternalStorageAvailable()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a passage from three messages sharing PData. Data type 1 carries the detection time
     * and 500 magnetic samples, type 2 carries 500 ELF samples and type 3 carries 500 geophone
     * samples and completes the passage; types other than 1 read the device timestamp instead of
     * the detection time. Each message also rewrites count, frequency and the channel flags.
     */
    private void PassageReceived(ByteParse p)
    {
        float temp_value = 0;
        short passage_satisfaction, passage_type, data_type;
        int i = 0, tmp = 0;

        // The count and frequency bytes are reused through passage_satisfaction.
        passage_satisfaction = p.ReadU8();

        m_dev_state.PData.detection_cnt = passage_satisfaction;

        passage_satisfaction = p.ReadU8();

        m_dev_state.PData.detection_freq = passage_satisfaction;


        passage_type = p.ReadU8();

        data_type = p.ReadU8();

        // Passage type 0 means MAG and GEO, 1 means MAG, GEO and ELF; any other value clears all
        // three flags.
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
            // 64-bit time assembled from two 32-bit halves, high half first.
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
            m_dev_state.PData.timestamp = p.ReadU32BE();
            m_dev_state.PData.timestamp <<= 32;
            m_dev_state.PData.timestamp |= p.ReadU32BE();

            m_dev_state.PData.timestamp_month = p.ReadU8();
            m_dev_state.PData.timestamp_day = p.ReadU8();
            m_dev_state.PData.timestamp_hour = p.ReadU8();
            m_dev_state.PData.timestamp_min = p.ReadU8();
            m_dev_state.PData.timestamp_sec = p.ReadU8();
        }


        // Each part carries exactly 500 samples regardless of any length field.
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

                // Sign extension by hand. Example: 0xFF38 has the top bit set and becomes -200, so
                // MAG gets -200 / 65536 ≈ -0.00305; 0x00C8 stays 200 and gives about 0.00305.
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

                temp_value = (float) (temp_value / 65536.0);


                m_dev_state.PData.MAG[i] = temp_value;


                // The raw big-endian bytes are kept for the web and TCP passage senders.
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

                // When the passage has no ELF channel the ELF arrays are zeroed; the samples are
                // still read so the parser stays at the right offset.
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


                m_dev_state.PData.GEO[i] = temp_value;

                // Raw big-endian bytes kept as for the other channels.
                m_dev_state.PData.GEOByte[i * 2] = (byte) (tmpShort);
                m_dev_state.PData.GEOByte[i * 2 + 1] = (byte) (lower_half);

            }

            // Only the final part pushes the three channels to the passage plots and stores the
            // passage, so a type-3 message without earlier parts stores whatever MAG and ELF
            // values PData already held.
            m_manager_timeseries_passage.InputData(m_dev_state.PData.MAG);
            m_manager_timeseries_passageelf.InputData(m_dev_state.PData.ELF);
            m_manager_timeseries_passagegeo.InputData(m_dev_state.PData.GEO);

            PassageData new_list_item = m_dev_state.PData;

            m_detect_sound.setVolume(detection_volume, detection_volume);

            m_detect_sound.start();
            // Inserted at my_index, which is then advanced, keeping arrival order.
            m_dev_state.list.add(my_index++, new_list_item);

            // A fresh PassageData starts the next passage.
            m_dev_state.PData = new PassageData();

            m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");
            if (!m_dev_state.settings.Plotting_State)
                m_device_outputs.Update();
        }

        Log.v(TAG, "<- PASSAGE !");
    }

    /**
     * Levels 3, 2, 1 and 0 map to volumes 1.0, 0.10, 0.03 and 0; any other level plays at full
     * volume.
     */
    public void SetDetectionVolume(int detection_volume_level)
    {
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

    /**
     * Read from bit 4 of comm_mode rather than from a separate setting; comm_mode 0x12 gives true
     * and 0x02 gives false.
     */
    public boolean GetThreePressStart()
    {
        return ((m_dev_state.settings.comm_mode & 0x10) == 0x10);
    }

    /**
     * Inverse of SetDetectionVolume by exact comparison; any other volume reports 0.
     */
    public int GetDetectionVolume()
    {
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

    /**
     * Stores card state codes 0–4 unchanged and any other code as 0, forwards the state to a
     * connected TCP client, and updates the UI even while plotting.
     */
    private void SDUpdateReceived(ByteParse p)
    {
        short SD_code;

        SD_code = p.ReadU8();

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

        // Forwarded only while the TCP send side is up.
        if (m_dev_state.mconnection.TCPLinkTx)
        {
            TCPSDUpdateReceived();
        }

        // Unlike most parsers this does not check Plotting_State.
        m_device_outputs.Update();
    }

    /**
     * Reads a length-prefixed APN into settings and forwards it to a connected TCP client.
     */
    private void updateAPN(ByteParse p)
    {
        short tmp;

        tmp = p.ReadU8();

        int apn_capacity = m_dev_state.settings.APN.length;

        // APNLength is capped at the array size, 30, so later senders never index past it.
        m_dev_state.settings.APNLength = (short) Math.min(tmp, apn_capacity);

        // Bytes beyond the array are still read so the parser stays aligned.
        for (int i = 0; i < tmp; ++i)
        {
            if (i < apn_capacity)
                m_dev_state.settings.APN[i] = p.ReadU8();
            else
                p.ReadU8();
        }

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
     * Handles one block of 128 magnetic/geophone pairs: stores the bytes big-endian in Buff1,
     * scales samples by 1/65536, removes DC from the geophone channel and sends it to plot and
     * audio, and passes magnetic samples through the FIFO into the decimator, whose outputs go to
     * the spectrum, RSSI, pressure, raw, magnetic and ELF managers.
     */
    private void ParseStreamData(ByteParse p)
    {
        int i = 0;

        // The gain index byte comes first, before the samples.
        m_dev_state.gain_index = p.ReadU8();

        float[] m_data = new float[128];

        float[] geo_data = new float[128];

        for (i = 0; i < 128; i++)
        {

            // Samples arrive little-endian and are stored big-endian in Buff1 for the stream
            // senders.
            short temp_short = p.ReadS16LE();
            {
                m_dev_state.mStreamData.Buff1[i * 4] = (byte) (temp_short >> 8);
                m_dev_state.mStreamData.Buff1[i * 4 + 1] = (byte) (temp_short);

                // Example: 16384 scales to 0.25 here.
                m_data[i] = (float) (temp_short / 65536.0);


                temp_short = p.ReadS16LE();

                m_dev_state.mStreamData.Buff1[i * 4 + 2] = (byte) ((temp_short >> 8));
                m_dev_state.mStreamData.Buff1[i * 4 + 3] = (byte) (temp_short);

                geo_data[i] = (float) (temp_short / 65536.0);
            }
        }


        // The filtered block, not the raw one, goes to both geophone consumers.
        float[] dc_removed_gradient = m_dcblk_geo.Compute(geo_data);

        // Marks that Buff1 holds a complete block.
        m_dev_state.mStreamData.Buff1full = true;

        m_manager_timeseries_geo.InputData(dc_removed_gradient);


        m_manager_geo_audio.Input1KhzData(dc_removed_gradient);


        // Queue the magnetic samples for decimation.
        m_Fifo.Put(m_data);


        // Check if data has availability for processing

        while (m_Fifo.HasData())
        {
            // The decimator is retuned to the RSSI manager's centre frequency before each block,
            // so a frequency change takes effect with the next block.
            m_magnetic_decimator.SetFreq(GetManagerMagneticRssi().CenterFrequency());


            m_magnetic_decimator.Input1KhzData(m_Fifo.Get());

            // Each decimator output is drained until it reports no more data before the next FIFO
            // block is fed in.
            while (m_magnetic_decimator.IsRawDataAvailable())
            {

                float[] decimated_data_100hz = m_magnetic_decimator.Output100HzBlock();


                // update magnetic spectrum
                m_manager_mag_spectrum.Input100HzData(decimated_data_100hz);


                m_manager_mag_rssi.Input100HzData(decimated_data_100hz);


                if (BFSK)
                    m_manager_pressure_receiver.Input100HzData(decimated_data_100hz);
            }


            // Raw magnetic data without DC feeds the raw timeseries.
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


            // ELF output is interleaved real, imaginary; [r0, i0, r1, i1] splits into [r0, r1] and
            // [i0, i1].
            while (m_magnetic_decimator.IsELFDataAvailable())
            {
                float[] elf_data_100hz = m_magnetic_decimator.OutputInterleavedRealImagELF100Hz();


                // split the interleaved real/imaginary samples
                float[] real = new float[elf_data_100hz.length / 2];
                float[] imag = new float[elf_data_100hz.length / 2];


                // j indexes the output arrays and advances once per pair.
                int j = 0;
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


    /**
     * Handles the periodic stream status frame (type 0x0008), which carries the full info and
     * settings followed by 128 magnetic/geophone pairs. It returns early, leaving the samples
     * unread, when the protocol version or hardware major is not 1 or bin 0's frequency is
     * nonzero; an out-of-range power mode or schedule also asks the device to restore defaults and
     * restarts sync. Otherwise it marks info and settings valid and throttles UI updates.
     */
    private void ParseStreamDataV2(ByteParse bp)
    {   float [] local_mag = new float [128];
        float [] local_geo = new float [128];

        // An unexpected version is overwritten with 1 and the frame is dropped, so the stored
        // version stays 1 after this frame.
        m_dev_state.info.prot_ver = bp.ReadU16BE();
        if (m_dev_state.info.prot_ver != 1)
        {
            m_dev_state.info.prot_ver =1;
            return;
        }
        // Same handling for the hardware major revision.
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

        // Serial and firmware fields are stored before the later checks, so a frame dropped
        // further down still updates them.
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

        // Unlike the older info parsers, this frame has no APN right after the cellular flags; the
        // APN comes later as a fixed 30-byte field.
        short commCell = bp.ReadU8();
        m_dev_state.info.COMM_SubCELL  =  bp.ReadU8();
        if(commCell==0)
        {
            m_dev_state.info.COMM_CELL=false;
            m_dev_state.settings.CellReport=0;
        }
        else
        {
            m_dev_state.info.COMM_CELL=true;
        }



        // Any nonzero byte enables the bin.
        for (int i = 0; i <4; i++)
        {
            if( bp.ReadU8() ==0) m_dev_state.settings.enb_bins[i] = false;
            else  m_dev_state.settings.enb_bins[i] = true;
        }

        for (int i = 0; i <4; i++)
            m_dev_state.settings.freq_bins[i] = bp.ReadU8();

        // Bin 0 is the magnetic bin and must have frequency 0; otherwise the stored value is reset
        // to 0 and the frame dropped.
        if(m_dev_state.settings.freq_bins[0]!=0)
        {
            m_dev_state.settings.freq_bins[0] = 0;
            return;
        }

        for (int i = 0; i <4; i++)
           m_dev_state.settings.sensetivity[i] = bp.ReadU8();

        short   rec_mode = bp.ReadU8();
        m_dev_state.settings.record_mode = rec_mode;
        // Only bit 0 of each stream byte is used.
        short stream = bp.ReadU8();
        if((stream &1 )==1) m_dev_state.settings.stream_enable = true;
        else m_dev_state.settings.stream_enable = false;

        short BLE_stream = bp.ReadU8();
        if((BLE_stream &1 )==1) m_dev_state.settings.BLEstream_enable = true;
        else m_dev_state.settings.BLEstream_enable = false;

        // Power mode must be a valid POWER_MODES index, 0–2; otherwise the device is asked to
        // restore its default configuration, settings are marked invalid and sync restarts.
        short power = bp.ReadU8();
        if(power>=POWER_MODES.length)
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

        // Same handling for a schedule outside 0–7.
        short connection_schedule = bp.ReadU8();
        if(connection_schedule>=CONNECTION_SCHEDULE.length)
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

        // From here the fields follow a fixed order with no version checks, unlike the older
        // settings parsers.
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
        // PSG state and size are present here for every unit, cellular or not.
        m_dev_state.settings.PSG_STATE = bp.ReadU8();
        m_dev_state.settings.PSG_SIZE = bp.ReadU8();
        m_dev_state.settings.error_flag = bp.ReadU16BE();
        m_dev_state.settings.comm_mode = bp.ReadU8();

        m_dev_state.settings.mIRState = bp.ReadU8();
        m_dev_state.settings.mMSGState = bp.ReadU8();

        m_dev_state.settings.total_msg = bp.ReadU8();
        m_dev_state.settings.msg_nub = bp.ReadU8();

        // msg_nub above 9 is replaced with 1.
        if(   m_dev_state.settings.msg_nub>9  ) m_dev_state.settings.msg_nub = 1;
        if(   m_dev_state.settings.total_msg>9  ) m_dev_state.settings.msg_nub = 1;

        // GPS values are raw 32-bit readings, converted to degrees below.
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
        if(temp > 90)
            temp = (float)temp-180;

        m_dev_state.settings.GPS_Latdeg = temp;

        // Same wrap as latitude: -90° longitude arrives as 3·2^30, scales to about 270, and 270 -
        // 360 gives -90.
        temp = (float)(180*m_dev_state.settings.GPS_Lon)/(float)0x7FFFFFFF;
        if(temp > 180)
            temp = (float)temp-360;

        m_dev_state.settings.GPS_Londeg = temp;

        // Altitude is divided by 1000 in integer arithmetic before widening, so 12,345 becomes
        // 12.0.
        m_dev_state.settings.GPS_Altm = m_dev_state.settings.GPS_Alt/1000;


        // Six status bytes follow, each using only bit 0.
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

        // Directory counts and cell signal values are always present in this frame.
        m_dev_state.settings.OFFLINENumb =  bp.ReadU16BE();
        m_dev_state.settings.IROFFLINENumb = bp.ReadU16BE();
        m_dev_state.settings.ONLINENumb = bp.ReadU16BE();

        m_dev_state.settings.Cell_SignalRSSI = bp.ReadU8();
        m_dev_state.settings.Cell_SignalQuality = bp.ReadU8();

        // The APN field here is always 30 bytes, so APNLength is set to the full array size.
        m_dev_state.settings.APNLength = 30;

        for (int i = 0; i < 30; i++)
            m_dev_state.settings.APN[i] = bp.ReadU8();

        // Only phone lengths up to 20 are copied into the 20-entry phone array.
        short tt=bp.ReadU8();
        if(tt<21){
            for (int i = 0; i < tt; i++)
                m_dev_state.settings.phone[i] = bp.ReadU8();
        }
        // Cell report code as the device last reported it.
        m_dev_state.settings.CellReport = bp.ReadU8();

        {
            // The gain index sits between the cell report and the beep flags in this frame.
            m_dev_state.gain_index = bp.ReadU8();
        }
        // Any nonzero byte turns a beep flag on.
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnTrigger = true;
        else m_dev_state.settings.BeepOnTrigger = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnDetect = true;
        else m_dev_state.settings.BeepOnDetect = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.BeepOnPeriodic = true;
        else m_dev_state.settings.BeepOnPeriodic = false;
        if (bp.ReadU8() != 0) m_dev_state.settings.FastPulsed = true;
        else m_dev_state.settings.FastPulsed = false;
        m_dev_state.settings.RegistrationStatus = bp.ReadU8();

        // Carrier name is a fixed 20-byte field; zero bytes are skipped rather than ending the
        // string.
        StringBuilder ActiveCarrier_Builder = new StringBuilder();
        for (int i = 0; i < 20; i++)
        {
            char temp_char = (char) bp.ReadU8();
            if(temp_char!=0) ActiveCarrier_Builder.append(temp_char);
        }
        m_dev_state.settings.ActiveCarrier = ActiveCarrier_Builder.toString() ;



        // Card capacity and usage values as sent by the device.
        m_dev_state.settings.DiskSize = bp.ReadU32BE();
        m_dev_state.settings.DiskUse = bp.ReadU32BE();

        // Module type is kept as a signed byte.
        m_dev_state.info.CellModuleType =  (byte) bp.ReadU8();

        getChecksumShort(bp.GetByteArrayCopy(6,bp.GetDataIndex()));


        // Samples arrive as interleaved mag/geo pairs; keep a big-endian copy in the stream buffer
        short temp_short;
        // 128 pairs, magnetic then geophone, each little-endian; Buff1 receives them big-endian in
        // the same order.
        for (int i = 0; i < 128; i++) {
            temp_short = bp.ReadS16LE();
            m_dev_state.mStreamData.Buff1[4*i]=(byte)(temp_short>>8);
            m_dev_state.mStreamData.Buff1[4*i+1]=(byte)(temp_short);
             // Scaled by 1/32767 here, so 32767 gives 1.0.
             local_mag[i]=(float)temp_short/32767.0f;

            temp_short = bp.ReadS16LE();
            m_dev_state.mStreamData.Buff1[4*i+2]=(byte)(temp_short>>8);
            m_dev_state.mStreamData.Buff1[4*i+3]=(byte)(temp_short);

            local_geo[i]=(float)temp_short/32767.0f;
        }
        // One trailing byte after the samples is read and not used.
        bp.ReadU8();

        // The DC-blocked geophone block replaces the raw one before it reaches the plot and audio
        // managers.
        local_geo =  m_dcblk_geo.Compute(local_geo);
        m_manager_timeseries_geo.InputData(local_geo);
        m_manager_geo_audio.Input1KhzData(local_geo);

        // Same decimation path as ParseStreamData, without retuning the decimator frequency.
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

        // A frame that got this far sets both flags, so IsSynced becomes true from stream frames
        // alone.
        m_dev_state.info.valid  = true;
        m_dev_state.settings.valid = true;
        // While not plotting, the UI is refreshed at once when any bin enable changed since the
        // previous frame and otherwise on every 21st frame.
        if ((m_dev_state.settings.Plotting_State) == false)
        {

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


        // The enables are recorded after the decision, so the next frame compares against this
        // one.
        PreviousMagEn = m_dev_state.settings.enb_bins[0];
        PreviousElfEn[0] = m_dev_state.settings.enb_bins[1];
        PreviousElfEn[1] = m_dev_state.settings.enb_bins[2];
        PreviousElfEn[2] = m_dev_state.settings.enb_bins[3];
        if((IntCnxState)&&(WebCnxState)&&(m_dev_state.settings.WebForward)&&(m_dev_state.settings.WebRealtimeForward)&&(m_dev_state.settings.comm_mode!=1))
        {
            short comm_mode = m_dev_state.settings.comm_mode;
        }
    }




    /**
     * Parses a settings-only response. Cellular units carry a phone number where others carry PSG
     * state and size; firmware 2.4+, 2.5 build 10+, and hardware 1.3+ with firmware 2.5 build 22+
     * add status flags, counts and beep flags in that order. A bad power mode or schedule triggers
     * the default-config command and a fresh sync.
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

        // Record mode is stored as received, without the 0/2 mapping SetRecordMode applies.
        short tmp = p.ReadU8();
        m_dev_state.settings.record_mode = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.stream_enable = ((tmp & 0x01) == (0x01));

        tmp = p.ReadU8();
        m_dev_state.settings.BLEstream_enable = ((tmp & 0x01)) == (0x01);

        tmp = p.ReadU8();
        // Bad value: request the device defaults, mark settings invalid and restart sync; fields
        // read so far keep their new values.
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

        m_dev_state.settings.time_month = p.ReadU8();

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

        m_dev_state.settings.Battery = p.ReadU16BE();

        tmp = p.ReadU8();
        m_dev_state.settings.DB = tmp;

        tmp = p.ReadU8();
        m_dev_state.settings.temperature = tmp;

        // The branch depends on COMM_CELL from an earlier info block, so the info must be parsed
        // before the settings response.
        if (m_dev_state.info.COMM_CELL) {
            tmp = p.ReadU8();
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

        float tempLon = m_dev_state.settings.GPS_Lon * 180L / 2147483647F;

        if (tempLon > 180F) {
            tempLon = tempLon - 360F;
        }
        m_dev_state.settings.GPS_Londeg = tempLon;


        // These blocks are read only for major version 2, with the minor and build limits shown.
        if (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 4) {
            tmp = p.ReadU8();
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

        // Counts and cell signal values need firmware 2.5 build 10 or later.
        if (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor >= 5 && m_dev_state.info.ver_build >= 10) {
            m_dev_state.settings.OFFLINENumb = p.ReadU16BE();
            m_dev_state.settings.IROFFLINENumb = p.ReadU16BE();
            m_dev_state.settings.ONLINENumb = p.ReadU16BE();
            m_dev_state.settings.Cell_SignalRSSI = p.ReadU8();
            m_dev_state.settings.Cell_SignalQuality = p.ReadU8();
        }

        // Beep flags need hardware 1.3 or later and firmware 2.5 build 22 or later; only bit 0 of
        // each byte is used.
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

        // Marked valid only after every field for this version was read.
        m_dev_state.settings.valid = true;
        Log.v(TAG, "<- Settings_RESP");
        // CheckSync sends nothing here if a sync countdown already exists.
        CheckSync();
        if (!m_dev_state.settings.Plotting_State) {
            m_device_outputs.Update();
        }

        // if we are connected to server, send packet
        if (m_dev_state.mconnection.TCPLinkTx) {
            sendTCP_settings();
        }

        // Same acknowledgement condition as ParseCombinedInfoSetting.
        if ((m_dev_state.info.ver_major > 2) || (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor > 5) || (m_dev_state.info.ver_major == 2 && m_dev_state.info.ver_minor == 5 && m_dev_state.info.ver_build >= 10)) {
            this.SendRqst(SETTINGS_ACK);
        }

    }//End ParseInputBufferSettingsResp


    /**
     * Closes the three UDP sockets, clears the thread and link flags listed here, cancels the TCP
     * send timer and refreshes the UI.
     */
    public void Disconnect_Server() {
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }

        if (mTxStreamDatagramSocket != null) {
            mTxStreamDatagramSocket.close();
        }

        if (mTxDatagramSocket != null) {
            mTxDatagramSocket.close();
        }

        // These flags are separate from the volatile UDPthreadstate and TCPthread_state that the
        // worker loops test.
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

        if (m_TCPQ_timer != null) {
            m_TCPQ_timer.cancel();
            m_TCPQ_timer = null;
        }

        UpdateUI();
    }// end Disconnect_Server


    /**
     * Stores a MAC and address value directly instead of having StartConnection look them up.
     */
    public void SetMyIP(byte[] myMac2, int myIP2) {
        this.myIP2 = myIP2;
        this.myMac2 = myMac2;
    }



    /**
     * Binds the discovery receive socket on TRACFIND_RXPORT and the stream send socket on local
     * port 5453; returns false if either bind throws.
     */
    public boolean OpenUDPSockets() {

        try {
            mDatagramSocket = new DatagramSocket(TRACFIND_RXPORT);
            mTxStreamDatagramSocket = new DatagramSocket(5453);
        } catch (SocketException e) {             // handle socket exceptions
            Log.e(TAG2, "----- ERROR! Datagram Socket Exception Occured -----");
            e.printStackTrace();
            return false;
        }
        return true;
    }// end OpenUDPSockets


    /**
     * Starts a thread that opens the sockets and then receives discovery datagrams, answering
     * those that begin 0xF5 0xAC. On any socket error it moves to state 4, which posts a
     * main-thread task to close both sockets and start a new thread 5 s later, and the current
     * thread returns.
     */
    public boolean StartUDPThread() {

        udpThread =
                new Thread(new Runnable() {
                    final Handler handler = new Handler(Looper.getMainLooper());

                    public void run() {

                        // UDPthreadstate is tested only between datagrams, so a blocked receive
                        // keeps the thread in the loop until data arrives or the socket is closed.
                        while (UDPthreadstate) {
                            switch (UDP_FSM) {

                                // If the sockets cannot be opened, UDP streaming is marked
                                // unavailable and the machine goes to state 4 to retry after 5 s.
                                case 1:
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
                                    // Discovery datagrams are at most 100 bytes; longer ones are
                                    // truncated to 100 by DatagramPacket.
                                    byte[] buf = new byte[100];                 // pop new data in the buffer
                                    mDatagramPacket = new DatagramPacket(buf, 0, 100);

                                    try {
                                        // Blocks this thread until a datagram arrives or the
                                        // socket is closed.
                                        mDatagramSocket.receive(mDatagramPacket);              // blocks until data arrives
                                        Log.e(TAG2, "UDP Received");

                                        // The parser is kept in a field because parseUDP continues
                                        // reading from it after the two sync bytes.
                                        udp_parser = new ByteParse(mDatagramPacket.getData());

                                        short byte0 = udp_parser.ReadU8();
                                        short byte1 = udp_parser.ReadU8();

                                        // Only datagrams starting 0xF5 0xAC are passed on;
                                        // everything else is ignored.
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

                                // Sockets are closed on the main thread 5 s later, then a new UDP
                                // thread starts from state 1; this thread returns at once.
                                case 4:
                                    Log.e(TAG2, "UDP case 4");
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
                                            StartUDPThread();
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

                        // Reached only when UDPthreadstate was cleared: sockets are closed and the
                        // state reset so a later StartUDPThread begins at state 1.
                        udpThread = null;
                        UDP_FSM = 1;
                        Log.e(TAG2, "----- UDP udpThread nulled -----");
                    }//end run
                }//end Runnable
                );//end Thread


        udpThread.start();
        return true;
    }// end StartUDPThread




    /**
     * Cancels and clears m_StartCnxTimer if present.
     */
    public void CloseTimer() {
            if (m_StartCnxTimer != null) {
            m_StartCnxTimer.cancel();                // cancel() will close the timer
            m_StartCnxTimer = null;
            }// end m_StartCnxTimer
    }

    /**
     * Stops the web forwarding timers and sockets and the SD page timeout; the UDP, TCP and device
     * heartbeat parts are stopped by their own methods.
     */
    public void DevCleanShutdowmn(){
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

    /**
     * Only clears flags; the UDP thread notices UDPthreadstate after its current receive returns.
     */
    public void CleanShutdownUDP() {
        Log.w(TAG2, "Clean Shutdown UDP");
        UDPthreadstate = false;
        UDPStreamThread_state =false;

    }// end CleanShutdownUDP

    /**
     * Stops the TCP loop and sets DisconnectTCP so the delayed restart in state 4 does not
     * reconnect; closing MySocket makes a pending read in state 2 fail.
     */
    public void CleanShudownTCP(){
        TCPthread_state=false;
        DisconnectTCP=true;
        if (MySocket != null) {
            try {
                MySocket.close();
                MySocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs the TCP_FSM loop: state 1 listens for up to 2 s and on accept opens the output channel
     * and starts the heartbeat timer once; state 2 reads up to 100 bytes at a time and handles
     * commands beginning 0xF5 0xA3; state 4 ends this thread and posts a restart for 5 s later
     * unless DisconnectTCP is set. On leaving the loop, HandleClosing closes the sockets.
     */
    public boolean StartTCPThread(){

        TCPThread = new Thread(new Runnable() {
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                // TCPthread_state is tested once per state step, so state 4 ends the loop on the
                // next test.
                while (TCPthread_state) {
                    switch (TCP_FSM) {
                        case 1:
                            try {
                                ConnectionAccepted = false;
                                // A new ServerSocket is created each attempt; HandleClosing closes
                                // it when the loop ends, so the port is free again for the
                                // restart.
                                serverSocket = new ServerSocket(TRACTCP_PORT);
                                MySocket = new Socket();
                                // With no client the accept times out after 2 s with an
                                // IOException, the machine goes to state 4, and listening resumes
                                // 5 s later in a new thread.
                                serverSocket.setSoTimeout(2000);
                                MySocket = serverSocket.accept();
                                TCP_outchannel = new DataOutputStream(MySocket.getOutputStream());
                                m_dev_state.mconnection.TCPLinkRx = true;
                                m_dev_state.mconnection.TCPLinkTx = true;
                                ConnectionAccepted = true;

                                UpdateUI();
                                TCP_FSM = 2;
                                // The heartbeat timer is started only when the flag is false, and
                                // the flag then also counts as the first heartbeat.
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

                        // Reads whatever the client sent into a fresh 100-byte buffer.
                        case 2:
                            stream = null;
                            byte [] buff = new byte[100];
                            try {
                                // A read error moves to state 4; the buffer check below still runs
                                // unless the loop flag was already cleared.
                                stream = MySocket.getInputStream();

                                if(stream != null) {
                                    stream.read(buff);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                TCP_FSM = 4;
                                if(!TCPthread_state)continue;
                            }
                            // A buffer of all zeros counts as an empty read; the seventh
                            // consecutive empty read sends the machine to state 4 and resets the
                            // counter.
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


                            // The parser is kept in a field because parseTCP and its handlers
                            // continue reading after the two sync bytes.
                            parser3 = new ByteParse(buff);
                            int x = parser3.ReadU8();
                            int y = parser3.ReadU8();

                            // Sync bytes 245 and 163 are 0xF5 0xA3; any other data is ignored.
                            if ((x == 245) && (y == 163)) {
                                parseTCP();
                            }
                            TCP_FSM = 2;
                            break;

                        // Clearing TCPthread_state ends this loop; the posted task later clears
                        // the outgoing queue and, unless DisconnectTCP is set, starts a new TCP
                        // thread and a new send timer.
                        case 4:
                            TCPthread_state = false;
                            // The handler belongs to the main looper, so the restart runs on the
                            // main thread.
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
                // The UI refresh and HandleClosing run on this thread after the loop ends.
                UpdateUI();
                HandleClosing();
            }

        });
        TCPThread.start();
        return true;
    }


    /**
     * Every 200 ms, after 1 s, spawns a thread that writes one queued message from qArray to the
     * TCP client, so at most five messages leave per second. When the TCP loop has stopped it
     * cancels itself; on a write error it clears the queue, shuts down UDP, TCP and the heartbeat,
     * and restarts the whole connection 5 s later on the main thread.
     */
    public void StartTCPTimer(){

        m_TCPQ_timer = new Timer();
        // Each tick creates a new thread, so a slow write does not delay the timer but can overlap
        // the next tick's write.
        m_TCPQ_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                testThread2 = new Thread(new Runnable() {
                    final Handler handler = new Handler(Looper.getMainLooper());


                    @Override
                    public void run() {

                        // Loop stopped: mark the send side down and cancel this timer.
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



                                        // poll returns null when the queue is empty, and that tick
                                        // sends nothing.
                                        byte[] buff = qArray.poll();
                                        if (buff != null) {

                                            int size = buff.length;
                                            TCP_outchannel.write(buff, 0, size);
                                        }
                                    }catch (IOException e) {
                                            e.printStackTrace();

                                            e.getMessage();
                                            // On a write error the queued messages are dropped.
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

                                            // UDP and TCP flags are set back on and
                                            // StartConnection runs again after 5 s.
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

    /**
     * Every 60 s, first after 10 s, checks TCPHeartbeatState, which an accept or a settings
     * request (TCP message 4) sets true. If still false the client stream is closed, this timer
     * stopped and UDP streaming marked off; if true and the UDP socket is up, UDP streaming is
     * marked on and BLE streaming started when off. The flag is then cleared for the next period.
     */
    public void StartTCPHeartbeatTimer(){
        m_TCHeartBeat_timer = new Timer();
        m_TCHeartBeat_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                testThread3 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG5,"TCP HeartBeat Timer Check Timeout");
                        // No settings request since the last check: closing the stream makes the
                        // TCP thread's read fail and end the connection.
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
                            // UDP streaming can be marked active only while the UDP socket is
                            // open.
                            if(UDPStreamThread_state){
                                Log.e(TAG10,"TCP UDPStreamThreadstate = true");
                                m_dev_state.mconnection.UDPStream = true;
                                if(m_dev_state.settings.BLEstream_enable == false) StartStreaming();
                                else Log.e(TAG10,"TCPHeartbeat No need to start BLE Streaming");
                            }
                        }
                        // Cleared at the end of each check, so a settings request must arrive
                        // within each 60 s period.
                        TCPHeartbeatState = false;

                    }
                });
                testThread3.start();
            }
        },10000, 60000);
    }



    /**
     * Runs as the TCP thread exits: drops queued messages, closes the output channel, client
     * socket and server socket, and resets TCP_FSM and the heartbeat flag so the next
     * StartTCPThread starts listening afresh.
     */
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

    /**
     * Cancels and nulls the timers not tied to one link, including the 15 s device heartbeat, so
     * no heartbeat frames are sent after this.
     */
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

    /**
     * Stops the TCP heartbeat checks and marks UDP streaming off.
     */
    public void CloseTCPHeartBeatTimer(){
        if (m_TCHeartBeat_timer != null) m_TCHeartBeat_timer.cancel();
        testThread3 = null;
        m_dev_state.mconnection.UDPStream = false;
    }

    /**
     * A discovery request is exactly 4 bytes: 0xF5 0xAC then 0 and 0. The sender's address is
     * stored for the reply and for the stream senders; other datagrams are ignored.
     */
    private void parseUDP(){
        if(mDatagramPacket != null)
        {
            int udp_size = mDatagramPacket.getLength();
            // The two sync bytes were already read by the UDP thread, so the next reads give the
            // two request bytes.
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

    /**
     * TCP commands after the sync bytes: a type byte, a 16-bit length that is skipped, then the
     * body. Type 1 sends info, 2 applies settings, 3 clears counts when its byte is 10, 4 sends
     * settings and counts as a heartbeat, 5 changes streaming; other types are ignored.
     */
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
                // The clear command is sent to the device only when this byte is 10.
                short msg_cnt = parser3.ReadU8();
                if(msg_cnt == 10) {
                    ClearCNT();
                    }
                break;
            case 4:
                Log.e(TAG3,"TCP Send Settings Received");
                sendTCP_settings();
                // A settings request is what keeps the TCP heartbeat alive.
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

    /**
     * Queues the 19-byte info message: sync 0xF5A3, type 1, length 19, a zero byte, protocol
     * version, hardware major and minor, firmware build, major and minor, the low 16 bits of
     * product and unit serials, the cellular flag and sub-type.
     */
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
        // Serials are cast to int and written as 16 bits, so only their low halves go out.
        TCP_Buff.AddU16BE((int)m_dev_state.info.Serial_Product);
        TCP_Buff.AddU16BE((int)m_dev_state.info.Serial_Unit_Number);


        short value;
        if(m_dev_state.info.COMM_CELL)value = 1;
        else value = 0;
        TCP_Buff.AddU8((short)value);
        TCP_Buff.AddU8(m_dev_state.info.COMM_SubCELL);


        byte[] buff1 = TCP_Buff.Buffer();
        // The send timer writes queued messages in the order they were added.
        qArray.add(buff1);
        Log.e(TAG,"Adding TCP Info to Queue");
        readytosend = true;
        sendflow = true;


    }

    /**
     * Applies a settings body from the TCP client to the local settings and sends them to the
     * device. The body order is enables, frequencies, sensitivities, record mode, a skipped byte,
     * streaming, power mode, schedule, PSG state and size, comm mode.
     */
    private void TCP_updateSettings(){

        DevSettings mSettings = m_dev_state.settings;
        for (int i = 0 ; i< 4;i++){
            // Enable bytes other than 0 or 1 leave that bin's enable unchanged.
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

        // A streaming byte other than 0 or 1 leaves BLE streaming unchanged.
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

        // Values from the client are sent unchecked; SetSettings may still reset the schedule in
        // power modes 0 and 2.
        SetSettings(mSettings);
    }

    /**
     * Queues the 59-byte settings message (type 4) for the TCP client, then turns BLE streaming on
     * if it was off, which also resends settings to the device.
     */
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


        // The year is written as 64 bits here although it was read as 32 bits.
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

        // Reporting settings also starts BLE streaming when it was off.
        if(m_dev_state.settings.BLEstream_enable == false) StartStreaming();


        if(m_dev_state.mconnection.UDPStream == true)Log.e(TAG10,"TCP Setting Update m_dev_state.mconnection.UDPStream = true");
        else Log.e(TAG10,"TCP Setting Update m_dev_state.mconnection.UDPStream = false");


    }



    /**
     * Mode 0 turns BLE streaming off and 2 turns it on, also marking UDP streaming active while
     * the UDP socket is up; any other mode returns without sending settings.
     */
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
                // UDP streaming is marked only if the UDP socket is open.
                if(UDPStreamThread_state) {
                    m_dev_state.mconnection.UDPStream = true;
                    Log.e(TAG3,"TCP_Update Setting UDP stream True");
                }

                break;
            // Unknown modes send nothing.
            default:
                return;
        }
        SetSettings(mSettings);
    }
    /**
     * Sends the 41-byte discovery reply to the requester on TRACFIND_TXPORT from a fresh socket
     * each time: sync, type 1, fields 18, 1, 0 and 1, the wlan0 MAC, twelve zero bytes, the local
     * IPv4 address and six fixed bytes. myMac2 must have been set by StartConnection or SetMyIP.
     */
    private void SendUDPInfo()
    {
        ByteFormat OutGoingPayload = new ByteFormat(new byte[41]);

        OutGoingPayload.AddU16BE(0xF5AC);
        OutGoingPayload.AddU8((short)0x01);
        OutGoingPayload.AddU16BE(18);
        OutGoingPayload.AddU16BE(1);
        OutGoingPayload.AddU16BE(0);
        OutGoingPayload.AddU32BE(1);

        // With a 6-byte MAC the reply fills the 41-byte buffer exactly.
        for(int i=0; i < myMac2.length; i++)
        {
            OutGoingPayload.AddU8((short)myMac2[i]);
        }

        // Six 16-bit zeros, twelve bytes.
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


        // Six fixed bytes close the reply.
        OutGoingPayload.AddU8((short)'\0');
        OutGoingPayload.AddU8((short)'I');
        OutGoingPayload.AddU8((short)'h');
        OutGoingPayload.AddU8((short)'a');
        OutGoingPayload.AddU8((short)'b');
        OutGoingPayload.AddU8((short)'\0');

        DatagramPacket outPacket = new DatagramPacket(OutGoingPayload.Buffer(), 0, OutGoingPayload.Buffer().length);

        Log.e(TAG,"UDP Sending Info");
        // Any IOException is logged and the reply is dropped.
        try
        {
            outPacket.setAddress(IPAdress_Received);
            outPacket.setPort(TRACFIND_TXPORT);
            // The previous reply socket is closed before a new one is opened.
            if (mTxDatagramSocket != null) {
                mTxDatagramSocket.close();
            }
            mTxDatagramSocket = new DatagramSocket();

            mTxDatagramSocket.connect(IPAdress_Received, TRACFIND_TXPORT);
            mTxDatagramSocket.send(outPacket);

        }catch (IOException e)
        {
            Log.d("sunnyDay", e.getMessage());
        }
    }

    /**
     * Queues the 19-byte time message (type 0x23) with the year as 64 bits and the other fields
     * one byte each; this and the following TCP builders use sync 0xF5AC.
     */
    private void TCPTimeReceived(long timestamp_, short month_, short day_, short hour_, short min_, short sec_){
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

        qArray.add(TCP_Buff.Buffer());

        readytosend = true;
        sendflow = true;
    }

    /**
     * APNLength + 7 bytes: 6 header bytes, a length byte and the APN entries.
     */
    private void TCPUpdateAPN()
    {
        short APNlen = m_dev_state.settings.APNLength;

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

    /**
     * Queues the 7-byte card state message (type 0x24).
     */
    private void TCPSDUpdateReceived()
    {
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

    /**
     * Queues the newest passage as three 1022-byte messages (type 0x25, parts 1–3): MAG and ELF
     * with the detection time, GEO with the device timestamp, each with 1000 sample bytes. list
     * must hold at least one passage.
     */
    private void TCPPassageReceived()
    {


        // my_index - 1 is the newest passage while list and my_index change together.
        PassageData cur_passage_data = GetList(my_index - 1);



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

        // The 1000 bytes are the big-endian copies kept by PassageReceived.
        for(int i=0; i < 1000; i++)
        {
            TCP_Buff.AddU8((short) cur_passage_data.MAGByte[i]);
        }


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

        // The third part carries the device timestamp fields instead of the detection time.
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

        readytosend = true;
        sendflow = true;
    }

    /**
     * Sends the latest 512-byte sample block to the discovery requester on port 5453 as a 521-byte
     * type 1 datagram: header 0x0A06, length, type, the pressure value's float bits as two 16-bit
     * words, then the block.
     */
    private void SendUDPStream()
    {
        long sennum1 = 0, sennum2 = 0;
        float sens;

        // Without BFSK both pressure words stay 0.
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
                // Example: 1.0f has bits 0x3F800000 and is sent as 0x3F80 then 0x0000; NaN is sent
                // as two zeros.
                sennum1 = ((temp2 >> 16) & 0xFFFF);
                sennum2 = ((temp2) & 0xFFFF);
            }

        }

        // 9 header bytes plus 512 samples gives 521.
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


            // IPAdress_Received comes from the last discovery request.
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
     * Sends to the same destination a 668-byte type 2 datagram that adds firmware info, the full
     * settings, a 30-byte APN, a 20-digit phone field and the cell report before the pressure
     * words and the 512 sample bytes.
     */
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

        // Fixed 668-byte buffer for the type 2 layout.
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


        // APN is sent as all 30 entries regardless of APNLength.
        for(int i=0; i < 30; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.APN[i]);
        }

        // The phone field is always sent as 20 entries with a length byte of 20.
        int siz = 20;
        OutGoingPayload2.AddU8((short) siz);
        for(int i=0; i < siz; i++)
        {
            OutGoingPayload2.AddU8(m_dev_state.settings.phone[i]);
        }

        OutGoingPayload2.AddU8((short) m_dev_state.settings.CellReport);

        //raw data
        OutGoingPayload2.AddU16BE((short)sennum1);
        // Pressure words are computed as in SendUDPStream.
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
     * Skips the refresh while plotting is active.
     */
    private void UpdateUI()
    {
        if(!m_dev_state.settings.Plotting_State)
        {
            m_device_outputs.Update();
        }

    }


    /**
     * Formats the wlan0 hardware address as lower-case two-digit hex pairs separated by colons;
     * returns an empty string when there is no wlan0, no hardware address, or an exception.
     */
    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered, case-insensitively.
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

                // Drops the trailing colon.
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
     * Raw bytes of the same wlan0 address, or null; StartConnection keeps retrying until this is
     * non-null.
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
     * Sizes and names of the four SD listings, filled by ParseFileBasicInfo; the name getters
     * throw for an index outside the list.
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
     * For the root list (folder 0) classifies an entry by its first four characters, ignoring
     * case: 0 OFFL, 1 ONLI, 2 IROF, 3 Hist, 4 TRAg, 5 anything else or a name of four characters
     * or fewer.
     */
    public short isFolder(int i, int folder)
    {
        if(folder == 0) //main
        {

            String name = m_dev_state.mSD_DIR_List.mFileList.get(i).File_Name_String;
            // Names of four characters or fewer are not classified and give 5.
            if(name.length() > 4)
            {
                String part;
                part = name.substring(0,4); //keep the first four characters
                if(part.compareToIgnoreCase("OFFL") == 0)
                {
                    return 0;
                }
                else if(part.compareToIgnoreCase("ONLI") == 0)
                {
                    return 1;
                }
                else if(part.compareToIgnoreCase("IROF") == 0)
                {
                    return 2;
                }
                else if(part.compareToIgnoreCase("Hist") == 0)
                {
                    return 3;
                }
                else if(part.compareToIgnoreCase("TRAg") == 0)
                {
                    return 4;
                }

                return 5;
            }

        }
        else if(folder == 1) //online
        {
            String name = m_dev_state.mSD_ONLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 5); //remove front characters
                if(part.compareToIgnoreCase(".onl") == 1)
                {
                    return 4;
                }

                return 5;
            }
        }
        else if(folder == 2) //offline
        {
            String name = m_dev_state.mSD_OFFLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 5); //remove front characters
                if(part.compareToIgnoreCase(".ofl") == 1)
                {
                    return 4;
                }
                return 5;
            }
        }
        else if(folder == 3) //IR offline
        {
            String name = m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 3); //remove front characters
                if(part.compareToIgnoreCase(".o") == 1)
                {
                    return 4;
                }
            }
        }
        return 5;
    }



    /**
     * Root entries starting OFFL, ONLI or IROF report false; Hist and TRAg entries report their
     * isDownloaded flag; others report false.
     */
    public boolean isDownloaded(int i, int folder)
    {

        if(folder == 0) //main
        {

            String name = m_dev_state.mSD_DIR_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(0,4); //keep the first four characters
                if(part.compareToIgnoreCase("OFFL") == 0)
                {
                    return false;
                }
                else if(part.compareToIgnoreCase("ONLI") == 0)
                {
                    return false;
                }
                else if(part.compareToIgnoreCase("IROF") == 0)
                {
                    return false;
                }
                else if(part.compareToIgnoreCase("Hist") == 0)
                {
                    return m_dev_state.mSD_DIR_List.mFileList.get(i).isDownloaded;
                }
                else if(part.compareToIgnoreCase("TRAg") == 0)
                {
                    return m_dev_state.mSD_DIR_List.mFileList.get(i).isDownloaded;
                }

                return false;
            }

        }
        else if(folder == 1) //online
        {
            String name = m_dev_state.mSD_ONLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 5); //remove front characters
                if(part.compareToIgnoreCase(".onl") == 1)
                {
                    return m_dev_state.mSD_ONLINE_List.mFileList.get(i).isDownloaded;
                }

                return false;
            }
        }
        else if(folder == 2) //offline
        {
            String name = m_dev_state.mSD_OFFLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 5); //remove front characters
                if(part.compareToIgnoreCase(".ofl") == 1)
                {
                    return m_dev_state.mSD_OFFLINE_List.mFileList.get(i).isDownloaded;
                }
                return false;
            }
        }
        else if(folder == 3) //IR offline
        {
            String name = m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).File_Name_String;
            if(name.length() > 4)
            {
                String part;
                part = name.substring(name.length() - 3); //remove front characters
                if(part.compareToIgnoreCase(".o") == 1)
                {
                    return m_dev_state.mSD_IROFFLINE_List.mFileList.get(i).isDownloaded;
                }
            }
        }
        return false;


    }

    /**
     * One listing entry; File_Name keeps the raw name bytes for open and page requests, and
     * File_Name_String holds the same bytes as chars.
     */
    public static class SDFileInfo {
        public boolean Error = false;
        public boolean isDownloaded = false;
        public int Index_Number = 0;
        public long File_Size = 0;
        public int File_Name_Length = 0;
        public short[] File_Name;
        public String File_Name_String;
    }


    /**
     * Marks SD browsing active, which enables the SD broadcasts and the next-entry requests, and
     * tells the device to enter download mode.
     */
    public void StartProcess() {
        SDActivityActive = true;
        SD_EnterDownloadMode();
    }

    /**
     * Header-only type 0x16 frame.
     */
    private void SD_EnterDownloadMode() {
        ByteFormat out = new ByteFormat(new byte[6]);
        out.AddU16BE(0xBD24);
        short sz = (short) out.Buffer().length;
        out.AddU16BE(sz);
        out.AddU16BE(0x16);
        m_device_outputs.TxData(out.Buffer());
    }

    /**
     * Header-only type 0x2B frame, sent when a received settings frame has an out-of-range value.
     */
    private void SendSetDefaultConfig() {
        ByteFormat out = new ByteFormat(new byte[6]);
        out.AddU16BE(0xBD24);
        short sz = (short) out.Buffer().length;
        out.AddU16BE(sz);
        out.AddU16BE(0x2B);
        m_device_outputs.TxData(out.Buffer());
    }

    /**
     * Directory summary: 16-bit file count, 32-bit total size and a length-prefixed name;
     * CheckDirectory picks the list by name and unknown directories are ignored.
     */
    private void ParseDirBasicInfo(ByteParse in) {
        int FileNumber = in.ReadU16BE();
        long Size = in.ReadU32BE();
        short NameLength = in.ReadU8();
        short[] Name = new short[NameLength];
        for (int i = 0; i < NameLength; i++) {
            Name[i] = in.ReadU8();
        }
        // Types 0–3 select root, ONLINE, OFFLINE and IROFFLINE; 4 falls to the default case.
        short DirType = CheckDirectory(NameLength, Name);
        // 0 - main, 1 - OnLine, 2 - OffLine, 3 - IROffLine
        switch (DirType) {
            case 0:
                HandleRootDir(FileNumber, Size, NameLength, Name);
                break;
            case 1:
                HandleONLINEDir(FileNumber, Size, NameLength, Name);
                break;
            case 2:
                HandleOFFLINEDir(FileNumber, Size, NameLength, Name);
                break;
            case 3:
                HandleIROFFLINEDir(FileNumber, Size, NameLength, Name);
                break;
            default:
                break;
        }
    }

    // Matches "/ONLIN", "/OFFLI" and "/IROFF" prefixes; 4 means unknown directory
    private short CheckDirectory(int NameLength, short[] Name) {
        short ret = 4;
        // A two-character name is treated as the root; names of other lengths up to 5 give 4.
        if (NameLength == 2) ret = 0;
        else if (NameLength > 5) {
            if ((Name[0] == 47) && (Name[1] == 79) && (Name[2] == 78) && (Name[3] == 76) && (Name[4] == 73) && (Name[5] == 78)) {
                ret = 1;
            } else if ((Name[0] == 47) && (Name[1] == 79) && (Name[2] == 70) && (Name[3] == 70) && (Name[4] == 76) && (Name[5] == 73)) {
                ret = 2;
            } else if ((Name[0] == 47) && (Name[1] == 73) && (Name[2] == 82) && (Name[3] == 79) && (Name[4] == 70) && (Name[5] == 70)) {
                ret = 3;
            }

        }
        return ret;
    }

    /**
     * The first summary stores it and starts fetching entries. Later, if the count, size and
     * current list length all match, the cached list is rebroadcast; otherwise the list is cleared
     * and fetched again.
     */
    private void HandleRootDir(int FileNumber, long Size, int NameLength, short[] Name) {
        if (m_dev_state.mSDDirInfo.isInitialized == false) { //Dir info isn't initialized so add it
            AddDirData((short) 0, FileNumber, Size, NameLength, Name);
        } else {
            //Dir info is received so check if it is rebuild of request for UI
            if ((m_dev_state.mSDDirInfo.Number_of_Files == FileNumber) && (m_dev_state.mSDDirInfo.Total_Size == Size) && (m_dev_state.mSD_DIR_List.mFileList.size() == FileNumber)) {
                SD_BroadCast((short) 0);
            } else {
                m_dev_state.mSD_DIR_List.mFileList.clear();
                AddDirData((short) 0, FileNumber, Size, NameLength, Name);
            }
        }
    }

    /**
     * Same rule for the ONLINE list.
     */
    private void HandleONLINEDir(int FileNumber, long Size, int NameLength, short[] Name) {
        if (m_dev_state.mSDONDirInfo.isInitialized == false) { //Dir info isn't initialized so add it
            AddDirData((short) 1, FileNumber, Size, NameLength, Name);
        } else {
            //Dir info is received so check if it is rebuild of request for UI
            if ((m_dev_state.mSDONDirInfo.Number_of_Files == FileNumber) && (m_dev_state.mSDONDirInfo.Total_Size == Size) && (m_dev_state.mSD_ONLINE_List.mFileList.size() == FileNumber)) {
                SD_BroadCast((short) 1);
            } else {
                m_dev_state.mSD_ONLINE_List.mFileList.clear();
                AddDirData((short) 1, FileNumber, Size, NameLength, Name);

            }
        }
    }

    /**
     * Same rule for the OFFLINE list.
     */
    private void HandleOFFLINEDir(int FileNumber, long Size, int NameLength, short[] Name) {
        if (m_dev_state.mSDOFFDirInfo.isInitialized == false) { //Dir info isn't initialized so add it
            AddDirData((short) 2, FileNumber, Size, NameLength, Name);
        } else {
            //Dir info is received so check if it is rebuild of request for UI
            if ((m_dev_state.mSDOFFDirInfo.Number_of_Files == FileNumber) && (m_dev_state.mSDOFFDirInfo.Total_Size == Size) && (m_dev_state.mSD_OFFLINE_List.mFileList.size() == FileNumber)) {
                // This broadcast is unconditional and SD_BroadCast sends the same action while
                // browsing is active, so listeners can receive it twice.
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY");
                SD_BroadCast((short) 2);
            } else {
                m_dev_state.mSD_OFFLINE_List.mFileList.clear();
                AddDirData((short) 2, FileNumber, Size, NameLength, Name);
            }
        }


    }

    /**
     * Same rule for the IROFFLINE list.
     */
    private void HandleIROFFLINEDir(int FileNumber, long Size, int NameLength, short[] Name) {
        if (m_dev_state.mSDIROFFDirInfo.isInitialized == false) { //Dir info isn't initialized so add it
            AddDirData((short) 3, FileNumber, Size, NameLength, Name);
        } else {
            //Dir info is received so check if it is rebuild of request for UI
            if ((m_dev_state.mSDIROFFDirInfo.Number_of_Files == FileNumber) && (m_dev_state.mSDIROFFDirInfo.Total_Size == Size) && (m_dev_state.mSD_IROFFLINE_List.mFileList.size() == FileNumber)) {
                SD_BroadCast((short) 3);
            } else {
                m_dev_state.mSD_IROFFLINE_List.mFileList.clear();
                AddDirData((short) 3, FileNumber, Size, NameLength, Name);
            }

        }
    }

    /**
     * Records the summary for the given directory type and, if it has files, asks for entry 1;
     * each entry reply then requests the next through RequestNextFile until Index_Number reaches
     * the count.
     */
    private void AddDirData(short DirType, int FileNumber, long Size, int NameLength, short[] Name) {
        int i;
        if (DirType == 0) {
            Log.e(TAG11, "Root Directory Info Received");
            m_dev_state.mSDDirInfo.isInitialized = true;
            m_dev_state.mSDDirInfo.Number_of_Files = FileNumber;
            m_dev_state.mSDDirInfo.Total_Size = Size;
            m_dev_state.mSDDirInfo.Dir_Name_Length = NameLength;
            m_dev_state.mSDDirInfo.Dir_Name = new short[NameLength];
            for (i = 0; i < m_dev_state.mSDDirInfo.Dir_Name_Length; i++) {
                m_dev_state.mSDDirInfo.Dir_Name[i] = Name[i];
            }
            // An empty directory stores its summary and requests nothing, so no ready broadcast
            // follows from here.
            if (m_dev_state.mSDDirInfo.Number_of_Files > 0) {
                SD_RequestFileInfo(1);      //Send the request for the first file info
            }

        } else if (DirType == 1) {
            Log.e(TAG11, "Online Directory Info Received");
            m_dev_state.mSDONDirInfo.isInitialized = true;
            m_dev_state.mSDONDirInfo.Number_of_Files = FileNumber;
            m_dev_state.mSDONDirInfo.Total_Size = Size;
            m_dev_state.mSDONDirInfo.Dir_Name_Length = NameLength;
            m_dev_state.mSDONDirInfo.Dir_Name = new short[NameLength];
            for (i = 0; i < m_dev_state.mSDONDirInfo.Dir_Name_Length; i++) {
                m_dev_state.mSDONDirInfo.Dir_Name[i] = Name[i];
            }
            if (m_dev_state.mSDONDirInfo.Number_of_Files > 0) {
                SD_RequestFileInfo(1);      //Send the request for the first file info
            }

        } else if (DirType == 2) {
            Log.e(TAG11, "OFFLINE Directory Info Received");
            m_dev_state.mSDOFFDirInfo.isInitialized = true;
            m_dev_state.mSDOFFDirInfo.Number_of_Files = FileNumber;
            m_dev_state.mSDOFFDirInfo.Total_Size = Size;
            m_dev_state.mSDOFFDirInfo.Dir_Name_Length = NameLength;
            m_dev_state.mSDOFFDirInfo.Dir_Name = new short[NameLength];
            for (i = 0; i < m_dev_state.mSDOFFDirInfo.Dir_Name_Length; i++) {
                m_dev_state.mSDOFFDirInfo.Dir_Name[i] = Name[i];
            }
            if (m_dev_state.mSDOFFDirInfo.Number_of_Files > 0) {
                SD_RequestFileInfo(1);      //Send the request for the first file info
            }

        } else if (DirType == 3) {
            Log.e(TAG11, "IROFFLINE Directory Info Received");
            m_dev_state.mSDIROFFDirInfo.isInitialized = true;
            m_dev_state.mSDIROFFDirInfo.Number_of_Files = FileNumber;
            m_dev_state.mSDIROFFDirInfo.Total_Size = Size;
            m_dev_state.mSDIROFFDirInfo.Dir_Name_Length = NameLength;
            m_dev_state.mSDIROFFDirInfo.Dir_Name = new short[NameLength];
            for (i = 0; i < m_dev_state.mSDIROFFDirInfo.Dir_Name_Length; i++) {
                m_dev_state.mSDIROFFDirInfo.Dir_Name[i] = Name[i];
            }
            if (m_dev_state.mSDIROFFDirInfo.Number_of_Files > 0) {
                SD_RequestFileInfo(1);      //Send the request for the first file info
            }

        }
    }

    /**
     * Stops SD browsing and the page timeout, then sends the cancel command and resets the
     * download state.
     */
    public void SDCancel_Process() {
        SDActivityActive = false;
        if (m_SD_timer != null) {
            m_SD_timer.cancel();
            SDRequestedArrived = false;
            m_SD_timer = null;
        }
        SDCancel_Download();
    }

    /**
     * Type 0x1B frame with 10 zero bytes, 16 bytes in all.
     */
    public void SDCancel_Download() {
        ByteFormat out = new ByteFormat(new byte[16]);
        out.AddU16BE(0xBD24);
        short sz = (short) out.Buffer().length;
        out.AddU16BE(sz);
        out.AddU16BE(0x1B);
        for (int i = 0; i < 10; i++) {
            out.AddU8((short) 0);
        }
        m_device_outputs.TxData(out.Buffer());

        if (m_SD_timer != null) {
            m_SD_timer.cancel();
            m_SD_timer = null;
            SDRequestedArrived = false;
        }

        // With isInitialized cleared, ParseSDData ignores any page still arriving.
        m_dev_state.mSDFileDownloadInfo.isFileOpen = false;
        m_dev_state.mSDFileDownloadInfo.SD_DWN_file = null;
        m_dev_state.mSDFileDownloadInfo.isInitialized = false;
    }


    /**
     * Broadcasts only while SDActivityActive. Codes 0–3 are directory ready (root, online,
     * offline, IR offline), 4 error, 5 file opened or finished, 6 progress, 7 connection end;
     * other codes send nothing.
     */
    private void SD_BroadCast(short SD_Broadcast_Type) {
        if (SDActivityActive) {
            if (SD_Broadcast_Type == 0) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_DIR_READY");
            } else if (SD_Broadcast_Type == 1) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_ONDIR_READY");
            } else if (SD_Broadcast_Type == 2) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY");
            } else if (SD_Broadcast_Type == 3) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_IROFFDIR_READY");
            } else if (SD_Broadcast_Type == 4) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_ERROR");
            } else if (SD_Broadcast_Type == 5) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_FILEDWN");
            } else if (SD_Broadcast_Type == 6) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_DOWNUPDATE");
            } else if (SD_Broadcast_Type == 7) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_ENDCNX");
            }
        }
    }

    /**
     * Parses one entry (16-bit index, 32-bit size, length-prefixed name), checks for a local copy,
     * adds it to a list chosen by the name's ending and requests the next entry.
     */
    private void ParseFileBasicInfo(ByteParse in) {
        m_dev_state.mSDFileInfo = new SDFileInfo();
        m_dev_state.mSDFileInfo.Index_Number = in.ReadU16BE();
        m_dev_state.mSDFileInfo.File_Size = in.ReadU32BE();
        m_dev_state.mSDFileInfo.File_Name_Length = in.ReadU8();
        m_dev_state.mSDFileInfo.File_Name = new short[m_dev_state.mSDFileInfo.File_Name_Length];
        char[] name_char_buf = new char[m_dev_state.mSDFileInfo.File_Name_Length];
        for (int i = 0; i < m_dev_state.mSDFileInfo.File_Name_Length; i++) {
            m_dev_state.mSDFileInfo.File_Name[i] = in.ReadU8();
            name_char_buf[i] = (char) m_dev_state.mSDFileInfo.File_Name[i];
        }
        m_dev_state.mSDFileInfo.File_Name_String = String.valueOf(name_char_buf);
        m_dev_state.mSDFileInfo.Error = false;
        // Both substrings need the name to have at least 5 characters, or substring throws.
        String temp1 = m_dev_state.mSDFileInfo.File_Name_String.substring(m_dev_state.mSDFileInfo.File_Name_String.length() - 5);
        String temp2 = m_dev_state.mSDFileInfo.File_Name_String.substring(m_dev_state.mSDFileInfo.File_Name_String.length() - 3);
        Log.e(TAG11, "File Info Received: " + m_dev_state.mSDFileInfo.File_Name_String);
        // isDownloaded reflects whether APEX_DATA already holds the local copy.
        if (CheckifDownloaded(m_dev_state.mSDFileInfo) == true) {
            m_dev_state.mSDFileInfo.isDownloaded = true;
        } else {
            m_dev_state.mSDFileInfo.isDownloaded = false;
        }
        if (temp1.toString().compareTo(".onl") == 1) {
            m_dev_state.mSD_ONLINE_List.mFileList.add(m_dev_state.mSDFileInfo);
            Log.e(TAG11, "File Info Added to Online List");
            RequestNextFile(1);
        } else if (temp1.toString().compareTo(".ofl") == 1) {
            m_dev_state.mSD_OFFLINE_List.mFileList.add(m_dev_state.mSDFileInfo);
            Log.e(TAG11, "File Info Added to Offline List");
            RequestNextFile(2);
        } else if (temp2.toString().compareTo(".o") == 1) {
            m_dev_state.mSD_IROFFLINE_List.mFileList.add(m_dev_state.mSDFileInfo);
            Log.e(TAG11, "File Info Added to IRoffline List");
            RequestNextFile(3);
        } else {
            m_dev_state.mSD_DIR_List.mFileList.add(m_dev_state.mSDFileInfo);
            Log.e(TAG11, "File Info Added to Main Dir List");
            RequestNextFile(0);
        }
    }

    /**
     * Broadcasts the error and resets the timeout counter; the download state is left as it is.
     */
    private void ParseSDError(ByteParse in) {
        SD_BroadCast((short) 4);
        sdtimercount = 0;
    }

    /**
     * Opens the local output file in APEX_DATA for the current download; returns false if the
     * stream cannot be opened.
     */
    private boolean OpenDownFile() {
        boolean res = false;

        File SDdirectory = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/APEX_DATA");
        // Create the APEX_DATA folder if it doesn't exist yet
        if (!SDdirectory.exists())
            SDdirectory.mkdir();

        //Cut out the last character of the file name received from the device
        String FileName = m_dev_state.mSDFileDownloadInfo.FileName.substring(0, m_dev_state.mSDFileDownloadInfo.FileName.length() - 1);
        // A file of the same name is replaced, since FileOutputStream truncates it.
        m_dev_state.mSDFileDownloadInfo.SD_DWN_file = new File(SDdirectory, FileName);

        try {
            m_dev_state.mSDFileDownloadInfo.os = new FileOutputStream(m_dev_state.mSDFileDownloadInfo.SD_DWN_file);
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * The device confirmed the open: announce it, open the local file and request page 0, or
     * broadcast an error if the file cannot be created.
     */
    private void ParseSDFileOpened(ByteParse in) {
        sdtimercount = 0;
        SD_BroadCast((short) 5);
        if (OpenDownFile()) {
            m_dev_state.mSDFileDownloadInfo.isFileOpen = true;
            SDRequestedArrived = false;
            // Page numbering starts at 0.
            RequestDownloadPage(0);     //Send the Request to download the first page of the file
        } else {
            SD_BroadCast((short) 4);
        }
        return;
    }

    /**
     * Broadcasts the end of the SD connection and resets the timeout counter.
     */
    private void ParseSDEndConnection(ByteParse in) {
        SD_BroadCast((short) 7);
        sdtimercount = 0;

    }

    /**
     * Empties the four cached listings; the SDDirInfo summaries stay initialized, so the next
     * matching summary refetches the entries.
     */
    public void SDClear() {
        m_dev_state.mSD_DIR_List.mFileList.clear();
        m_dev_state.mSD_ONLINE_List.mFileList.clear();
        m_dev_state.mSD_OFFLINE_List.mFileList.clear();
        m_dev_state.mSD_IROFFLINE_List.mFileList.clear();
    }

    /**
     * Handles one page: total file size, page number and data length, then the bytes. A page other
     * than the one requested triggers a re-request; the right page cancels the timeout, is
     * appended to the file, and either the next page is requested or, when none remain, the file
     * is closed and its list entry marked downloaded.
     */
    private void ParseSDData(ByteParse in) {
        sdtimercount = 0;
        int i = 0;
        long Current_Filesize = in.ReadU32BE();  // for download progress updates
        long Current_Page = in.ReadU32BE();        // for download progress updates
        long PageDataSize = in.ReadU16BE();
        SetSDCurrentFileSize((int) Current_Filesize);
        SetSDCurrentFilePage((int) Current_Page);
        if (m_dev_state.mSDFileDownloadInfo.isInitialized) {
            // A mismatched page is dropped unread and the expected page requested again.
            if (Current_Page != m_dev_state.mSDFileDownloadInfo.page_number) {
                Log.e(TAG11, "SD Download.Received Data differnet thatn requested. Requested =" + Current_Page + " Requested = " + m_dev_state.mSDFileDownloadInfo.page_number);
                RequestDownloadPage(m_dev_state.mSDFileDownloadInfo.page_number);
            } else {
                SDRequestedArrived = true;      //Set SDRequestedArrived true
                if(m_SD_timer != null) {
                    m_SD_timer.cancel();        //Cancel Timer
                }
                // The data length comes from the page header.
                byte[] page_buffer = new byte[(int)PageDataSize];
                for (i = 0; i < PageDataSize; i++) {
                    page_buffer[i] = (byte) in.ReadU8();
                }
                //Writing data to file if the file is open
                if (m_dev_state.mSDFileDownloadInfo.isFileOpen) {
                    try {
                        Log.e(TAG11, "SD Download. Writing Page = " + Current_Page);
                        m_dev_state.mSDFileDownloadInfo.os.write(page_buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //If there's more data in the file request for more from downloading
                float Bytes_Remaining = Current_Filesize - (8192 * (Current_Page + 1));     //1024*8 = number of bytes per page
                Log.e(TAG11, "SD Download. number of bytes remaining = " + Bytes_Remaining);
                // Pages are 8192 bytes and remaining = size - 8192 × (page + 1). Example: a
                // 20,000-byte file needs pages 0, 1 and 2; after page 1, 3,616 bytes remain, and
                // after page 2 the value is -4,576 and the download ends.
                if (Bytes_Remaining >= 1) {
                    m_dev_state.mSDFileDownloadInfo.page_number++;
                    SDRequestedArrived = false;
                    RequestDownloadPage(m_dev_state.mSDFileDownloadInfo.page_number);
                    SD_BroadCast((short) 6);
                } else {
                    //Completed File Downloading
                    Log.e(TAG11, "SD Download. Finished File Download");
                    try {
                        m_dev_state.mSDFileDownloadInfo.os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The entry to mark is found by DirectoryId and index saved when the download
                    // started.
                    m_dev_state.mSDFileDownloadInfo.SD_DWN_file = null;
                    //Update the isDownloaded boolean for the corresponding file in its directory's file list
                    if (m_dev_state.mSDFileDownloadInfo.DirectoryId == 0) {
                        SDFileInfo tmpinfo = m_dev_state.mSD_DIR_List.mFileList.get(m_dev_state.mSDFileDownloadInfo.index);
                        tmpinfo.isDownloaded = true;
                        m_dev_state.mSD_DIR_List.mFileList.set(m_dev_state.mSDFileDownloadInfo.index, tmpinfo);
                    } else if (m_dev_state.mSDFileDownloadInfo.DirectoryId == 1) {
                        SDFileInfo tmpinfo = m_dev_state.mSD_ONLINE_List.mFileList.get(m_dev_state.mSDFileDownloadInfo.index);
                        tmpinfo.isDownloaded = true;
                        m_dev_state.mSD_ONLINE_List.mFileList.set(m_dev_state.mSDFileDownloadInfo.index, tmpinfo);
                    } else if (m_dev_state.mSDFileDownloadInfo.DirectoryId == 2) {
                        SDFileInfo tmpinfo = m_dev_state.mSD_OFFLINE_List.mFileList.get(m_dev_state.mSDFileDownloadInfo.index);
                        tmpinfo.isDownloaded = true;
                        m_dev_state.mSD_OFFLINE_List.mFileList.set(m_dev_state.mSDFileDownloadInfo.index, tmpinfo);
                    } else if (m_dev_state.mSDFileDownloadInfo.DirectoryId == 3) {
                        SDFileInfo tmpinfo = m_dev_state.mSD_IROFFLINE_List.mFileList.get(m_dev_state.mSDFileDownloadInfo.index);
                        tmpinfo.isDownloaded = true;
                        m_dev_state.mSD_IROFFLINE_List.mFileList.set(m_dev_state.mSDFileDownloadInfo.index, tmpinfo);
                    }
                    // Code 5 announces the finished file.
                    SD_BroadCast((short) 5);
                }
            }

        }
    }

    /**
     * Restarts a one-second countdown that cancels itself on finish once m_SD_isSynched is true.
     */
    private void SD_StartSynchTimer() {
        if (m_SD_SynchTimer != null) {
            m_SD_SynchTimer.cancel();
            m_SD_SynchTimer = null;
        }

        m_SD_SynchTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (m_SD_isSynched) {
                    m_SD_SynchTimer.cancel();
                    m_SD_SynchTimer = null;
                }
            }
        };
        m_SD_SynchTimer.start();
    }


    /**
     * Asks the device to change to the named card directory; the same applies to the next two
     * methods.
     */
    public void SD_Switch_OFFLINE() {
        SD_RequestChangeDir("/OFFLINE");
    }

    public void SD_Switch_ONLINE() {
        SD_RequestChangeDir("/ONLINE");
    }

    public void SD_Switch_IROFFLINE() {
        SD_RequestChangeDir("/IROFFLINE");
    }


    /**
     * Looks up entry state in the list for dir_id (0 root, 1 online, 2 offline, 3 IR offline),
     * copies its name and size into the download info, resets the page to 0 and asks the device to
     * open the file. An unknown dir_id sends nothing; an index outside the list throws.
     */
    public void SD_StartDownloadProcess(int state, int dir_id)
    {
        SDFileInfo fref = null;


        if (dir_id == 0) // DIR
        {
            fref = m_dev_state.mSD_DIR_List.mFileList.get(state);
        }
        if (dir_id == 1) // ONLINE
        {
            fref = m_dev_state.mSD_ONLINE_List.mFileList.get(state);
        }
        if (dir_id == 2) // OFFLINE
        {
            fref = m_dev_state.mSD_OFFLINE_List.mFileList.get(state);
        }
        if (dir_id == 3) // IROFFLINE
        {
            fref = m_dev_state.mSD_IROFFLINE_List.mFileList.get(state);
        }

        // Download state is reset before the open request, so pages from an earlier download
        // compare against page 0.
        if (fref != null) {
            m_dev_state.mSDFileDownloadInfo.isInitialized = true;
            m_dev_state.mSDFileDownloadInfo.isDataReady = false;
            m_dev_state.mSDFileDownloadInfo.DirectoryId = dir_id;
            m_dev_state.mSDFileDownloadInfo.index = state;
            m_dev_state.mSDFileDownloadInfo.page_number = 0;

            m_dev_state.mSDFileDownloadInfo.FileName = fref.File_Name_String;
            m_dev_state.mSDFileDownloadInfo.Name_Length = (short) fref.File_Name_Length;
            m_dev_state.mSDFileDownloadInfo.Name = new short[fref.File_Name_Length];
            for(int i = 0; i < fref.File_Name_Length; i++)
            {
                m_dev_state.mSDFileDownloadInfo.Name[i] = fref.File_Name[i];
            }


            // Progress starts at page 0 with the listed size until the first page header updates
            // it.
            SetSDCurrentFileSize((int)fref.File_Size);
            SetSDCurrentFilePage(0);

            SD_RequestOpenFile();
        }
    }


    /**
     * 8-byte type 0x18 request for the entry with the given number; AddDirData starts at 1.
     */
    private void SD_RequestFileInfo(int file_number)
    {
        ByteFormat output_data = new ByteFormat(new byte[8]);

        short opcode = 0x18; // file info

        long file_no = 0;

        file_no = file_number;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU16BE((int) file_no); // file number
        m_device_outputs.TxData(output_data.Buffer());

    }

    /**
     * Type 0x1C: a length byte, the name as single-byte chars, a zero terminator and 10 zero
     * bytes; "/ONLINE" gives 6 + 1 + 7 + 1 + 10 = 25 bytes, matching the buffer.
     */
    private void SD_RequestChangeDir(String dir)
    {
        ByteFormat output_data = new ByteFormat(new byte[8+dir.length()+10]);

        short opcode = 0x1C; // change directory

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);

        output_data.AddU8((short)dir.length());
        for(int i = 0; i < dir.length(); i++)
        {
            output_data.AddU8((short)dir.charAt(i));
        }
        output_data.AddU8((short) 0);
        for(int i = 0; i < 10; i++)
        {
            output_data.AddU8((short) 0);
        }

        m_device_outputs.TxData(output_data.Buffer());
    }

    /**
     * Type 0x1D with 10 zero bytes, 16 bytes in all.
     */
    public void SD_RequestOpenRoot()
    {
        ByteFormat output_data = new ByteFormat(new byte[16]);

        short opcode = 0x1D; // open root

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        for(int i = 0; i < 10; i++)
        {
            output_data.AddU8((short) 0);
        }
        m_device_outputs.TxData(output_data.Buffer());
    }



    /**
     * Type 0x19 with the length-prefixed name; sent only after SD_StartDownloadProcess set
     * isInitialized.
     */
    private void SD_RequestOpenFile()
    {
        if(m_dev_state.mSDFileDownloadInfo.isInitialized) {

            ByteFormat output_data = new ByteFormat(new byte[2+2+2+1+m_dev_state.mSDFileDownloadInfo.Name_Length]);

            short opcode = 0x19; // open file
            output_data.AddU16BE(0xbd24);
            output_data.AddU16BE(output_data.Buffer().length);
            output_data.AddU16BE(opcode);
            output_data.AddU8(m_dev_state.mSDFileDownloadInfo.Name_Length);
            for(int i = 0; i < m_dev_state.mSDFileDownloadInfo.Name_Length; i++)
                output_data.AddU8(m_dev_state.mSDFileDownloadInfo.Name[i]);
            m_device_outputs.TxData(output_data.Buffer());

        }
    }

    /**
     * While SD browsing is active, requests the entry after the last one parsed until its
     * Index_Number reaches that directory's count, then broadcasts the directory's ready action.
     */
    private void RequestNextFile(int dirID)
    {
        if(SDActivityActive)
        {
            if(dirID == 0) { // DIR
            if(m_dev_state.mSDFileInfo.Index_Number < m_dev_state.mSDDirInfo.Number_of_Files) {
                SD_RequestFileInfo((m_dev_state.mSDFileInfo.Index_Number + 1));
            }
            else
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_DIR_READY");
        }
        if(dirID == 1) { // ONDIR

                if(m_dev_state.mSDFileInfo.Index_Number < m_dev_state.mSDONDirInfo.Number_of_Files) {
                    SD_RequestFileInfo((m_dev_state.mSDFileInfo.Index_Number + 1));
                }
                else
                    m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_ONDIR_READY");
            }
            if(dirID == 2) { // OFFDIR

                if(m_dev_state.mSDFileInfo.Index_Number < m_dev_state.mSDOFFDirInfo.Number_of_Files) {
                    SD_RequestFileInfo((m_dev_state.mSDFileInfo.Index_Number + 1));
                }
                else
                    m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY");
            }

            if(dirID == 3) { // IROFFDIR

                if(m_dev_state.mSDFileInfo.Index_Number < m_dev_state.mSDIROFFDirInfo.Number_of_Files) {
                    SD_RequestFileInfo((m_dev_state.mSDFileInfo.Index_Number + 1));
                }
                else
                    m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_IROFFDIR_READY");
            }
        }
    }

    /**
     * Restarts a 3 s page timeout. If the page has not arrived it re-requests the same page, and
     * each retry through RequestDownloadPage starts a new timeout; after the fourth consecutive
     * timeout it stops.
     */
    private void StartSDtimer()
    {
        if(m_SD_timer != null)
        {
            m_SD_timer.cancel();
            m_SD_timer = null;
        }

        // onTick is unused; only onFinish acts.
        m_SD_timer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {

                // action to perform on timeout
                if(!SDRequestedArrived)
                {
                    // trying for 3 times; after we give up
                    Log.e(TAG11, "SD Download Timeout Occured ! ! !");
                    m_SD_timer = null;
                    SDRequestedArrived = false;
                    // The count is reset to 0 by each received page, so only consecutive timeouts
                    // count toward the limit.
                    sdtimercount++;
                    if(sdtimercount > 3)
                    {
                        m_SD_timer = null;
                    }
                    else
                        RequestDownloadPage(m_dev_state.mSDFileDownloadInfo.page_number);
                }
            }

        }.start();
    }
    private void StartSDtimer2()
    {
        if(m_SD_timer2 != null)
        {
            m_SD_timer2.cancel();
            m_SD_timer2 = null;
        }
        m_SD_timer = new CountDownTimer(120000, 30000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                // not used
            }

        }.start();
    }

    /**
     * Starts the page timeout, records the page number and sends type 0x1A with the 32-bit page
     * number, the length-prefixed name, a zero byte and 10 zero bytes; nothing is sent unless a
     * download is initialized.
     */
    private void RequestDownloadPage(int page_no)
    {
        if(m_dev_state.mSDFileDownloadInfo.isInitialized) {
            StartSDtimer();
            Log.e(TAG11, "SD Download. Requesting Page = " + page_no);
            m_dev_state.mSDFileDownloadInfo.page_number = page_no;
            // 6 header bytes, 4 for the page, 1 for the length, the name, 1 terminator and 10
            // padding bytes.
            ByteFormat output_data = new ByteFormat(new byte[2+2+2+4+1+m_dev_state.mSDFileDownloadInfo.Name_Length+1+10]);

            short opcode = 0x1A;
            output_data.AddU16BE(0xbd24);
            output_data.AddU16BE(output_data.Buffer().length);
            output_data.AddU16BE(opcode);
            output_data.AddU32BE(page_no); // page number
            output_data.AddU8(m_dev_state.mSDFileDownloadInfo.Name_Length); // file name length
            for(int i = 0; i < m_dev_state.mSDFileDownloadInfo.Name_Length; i++)
                output_data.AddU8(m_dev_state.mSDFileDownloadInfo.Name[i]);
            output_data.AddU8((short) 0);
            for(int i = 0; i < 10; i++)
            {
                output_data.AddU8((short) 0);
            }

            m_device_outputs.TxData(output_data.Buffer());
        }
    }

    /**
     * True when APEX_DATA already holds a file with the name OpenDownFile would use for this
     * entry.
     */
    private boolean CheckifDownloaded(SDFileInfo info)
    {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/APEX_DATA");
        // local copy is named without the last character of the device-side name
        String name = info.File_Name_String.substring(0, info.File_Name_String.length() - 1);
        // Only existence is checked, not size or contents.
        if(new File(dir, name).exists())
        {
            return true;
        }
        return false;
    }


    private void CreateHeartbeatUDPPacket()
    {

    }

    private boolean WritetoFile(File file) {
        return false;
    }

    private boolean checkPermission(){
        return true;
    }

    private void requestPermission(){
    }

    /**
     * Accepts report codes 1–3; any other value leaves CellReport unchanged.
     */
    private void ParseCellState(ByteParse payload)
    {
        short b = payload.ReadU8();
        if(b == 1)
        {
            m_dev_state.settings.CellReport = 1;
        }
        else if(b == 2)
        {
            m_dev_state.settings.CellReport = 2;
        }
        else if(b == 3)
        {
            m_dev_state.settings.CellReport = 3;
        }

        if(m_dev_state.settings.Plotting_State == false)
            m_device_outputs.Update();
    }

    /**
     * Header-only request with type 31.
     */
    public void RQST_CellHeartbeat() // request cell state
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2]);

        short opcode = 31;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);

        m_device_outputs.TxData(output_data.Buffer());
    }

    /**
     * Type 32 with 1 to enable and 0 to disable.
     */
    public void SendAutoDwnUpdate(boolean state)
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 32;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        if(!state) {
            output_data.AddU8((short) 0);
        }
        else
        {
            output_data.AddU8((short) 1);
        }
        m_device_outputs.TxData(output_data.Buffer());
    }

    /**
     * This and the next five methods send type 33 and differ only in the sub-code: RQST_CellOFFDwn
     * 0, RQST_CellIROFFDwn 1, RQST_CellONDwn 2, RQST_OFFDlt 3, RQST_IROFFDlt 4, RQST_ONDlt 5.
     */
    public void RQST_CellOFFDwn()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)0);
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void RQST_CellIROFFDwn()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)1);
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void RQST_CellONDwn()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)2);
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void RQST_OFFDlt()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)3);
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void RQST_IROFFDlt()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)4);
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void RQST_ONDlt()
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 33;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU8((short)5);
        m_device_outputs.TxData(output_data.Buffer());
    }

    /**
     * Type 34 with 1 when dir is true and 0 otherwise.
     */
    public void RQST_FoldAnt(boolean dir)
    {
        ByteFormat output_data = new ByteFormat(new byte[2+2+2+1]);

        short opcode = 34;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        if(dir) // fold out/in
        {
            output_data.AddU8((short) 1);
        }
        else // unfold
        {
            output_data.AddU8((short) 0);
        }
        m_device_outputs.TxData(output_data.Buffer());
    }

    public void SetCommMode(short mode)
    {
    }

    /**
     * Mirror of the device configuration and status. Parsers overwrite it field by field, the
     * setters edit it in place and SetSettings sends it; Plotting_State, Audio_enable, WebForward
     * and WebRealtimeForward are only used locally.
     */
    public static class DevSettings {
        public long time_year;
        public short time_month;
        public short time_day;
        public short time_hour;
        public short time_min;
        public short time_sec;

        public int RegistrationStatus;

        public short mMSGState;
        public short mIRState;

        /**
         * Index 0 is the bin handled as magnetic (always frequency 0 in the magnetic setters);
         * indices 1–3 are the other frequency bins.
         */
        public short[] freq_bins = new short[4]; // frequency bins
        public boolean[] enb_bins = new boolean[4]; // enable bins
        public short[] sensetivity = new short[4]; // filter sensetivity

        /**
         * Fixed-size phone and APN arrays; parsers drop bytes beyond their length.
         */
        public short[] phone = new short[20];
        public short[] APN = new short[30];
        public short APNLength;

        public short msg_nub;

        public short power_mode;
        public short detection_cnt;

        public short DB;
        public int Port;
        public String newTime;

        /**
         * Package-private; while true most UI updates are skipped.
         */
        boolean Plotting_State = false;

        boolean ThreePressPowerUp;

        /**
         * Set by the settings parsers when a complete block was read and cleared by ResetDevState
         * or a bad value.
         */
        public boolean valid = false;

        public long error_flag = 0;
        /**
         * Raw 32-bit readings as received; the *deg fields below hold the converted degrees.
         */
        public long GPS_Lat;
        public long GPS_Lon;
        public long GPS_Alt;

        public float GPS_Latdeg;
        public float GPS_Londeg;
        public float GPS_Altm;
        public short GPS_Sat;
        public long Battery;
        public short temperature;
        public short IP1, IP2, IP3, IP4;

        public short PSG_SIZE;
        public short PSG_STATE;
        public short PercentVerify;
        /**
         * Card state code 0–4 from SDUpdateReceived.
         */
        public short SDMSG_State = 0;


        /**
         * Plot toggles set by SetPlotSettings; they start on.
         */
        public boolean spectrogramON = true;

        public boolean RawMagON = true;

        public boolean RSSION = true;

        public boolean GEOON = true;

        /**
         * 0 until a cell state report sets 1–3, reset to 0 for non-cellular units.
         */
        public int CellReport = 0;

        public short geogain = 0;

        public boolean SatAutoDwnState = false;

        public boolean isGeoConnected = false;
        public boolean isExtAntConnected = false;
        public boolean isIntAntFoldedout = false;
        public boolean isIntBattPowered = false;
        /**
         * Set locally by the streaming setters and from the device by the settings parsers, so a
         * received settings block can undo a local change not yet acknowledged.
         */
        public boolean BLEstream_enable;


        public boolean FoldAntState = false;

        public String ActiveCarrier;

        public short record_mode;
        public short connection_schedule;
        public short comm_mode;
        public short Detection_State;
        public long DiskSize;
        public long DiskUse;

        public boolean stream_enable;
        public boolean Audio_enable;
        public short total_msg;

        public boolean BeepOnTrigger = false;
        public boolean BeepOnDetect = false;
        public boolean BeepOnPeriodic = false;

        public boolean FastPulsed = false;

        /**
         * Web forwarding needs both WebForward and, for realtime data, WebRealtimeForward.
         */
        public boolean WebForward = false;
        public boolean WebRealtimeForward = false;

        public int Cell_SignalRSSI = 0;
        public int Cell_SignalQuality = 0;


        /**
         * Value derived by BroadcastHandler from the last BLE RSSI.
         */
        public double BLE_RSSIDistance = 0;
        public int BLE_RSSIVal = 0;
        public boolean GPSMode;

        /**
         * Directory counts from firmware that reports them; they stay 0 otherwise.
         */
        public int IROFFLINENumb = 0;
        public int OFFLINENumb = 0;
        public int ONLINENumb = 0;

    }

    /**
     * One passage: int16 sample arrays from full-data messages, normalized float arrays of 500
     * entries for plotting, and big-endian byte copies of 1000 bytes for forwarding.
     */
    public static class PassageData {
        /**
         * Null until PassageReceivedFullData sizes them to DataSize; passages built by
         * PassageReceived leave them null.
         */
        public short[] MagData;
        public short[] GeoData;
        public short[] ElfImagData;
        public short[] ElfRealData;

        /**
         * Which channels the passage carries; the senders decide which records to build from
         * these.
         */
        public boolean GEOtrue;
        public boolean MAGtrue;
        public boolean ELFtrue;

        /**
         * Checksum read from the full-data message.
         */
        public int ReceivedChecksum = 0;
        public long timestamp;
        public short timestamp_year;
        public short timestamp_month;
        public short timestamp_day;
        public short timestamp_hour;
        public short timestamp_min;
        public short timestamp_sec;
        public long timestamp_usec;

        public long lat;
        public long lon;
        public long alt;
        public short sat;

        /**
         * Time values as sent by the device; the calendar fields beside them are filled by the
         * parsers.
         */
        public long detection_time;
        public short detection_year;
        public short detection_month;
        public short detection_day;
        public short detection_hour;
        public short detection_min;
        public short detection_sec;
        public long detection_usec;

        public short detection_freq;
        public short detection_cnt;

        /**
         * Sample count of a full-data passage, at most 500.
         */
        public int DataSize;

        /**
         * Fixed 500-sample capacity: PassageReceived always fills 500 entries and
         * PassageReceivedFullData rejects more.
         */
        public float[] Time = new float[500];
        public float[] MAG = new float[500];
        public float[] GEO = new float[500];
        public float[] ELF = new float[500];

        /**
         * Big-endian sample bytes copied by PassageReceived and sent by the web and TCP passage
         * senders.
         */
        public byte[] MAGByte = new byte[500 * 2];
        public byte[] ELFByte = new byte[500 * 2];
        public byte[] GEOByte = new byte[500 * 2];
    }

    public void Start_GetGPSTimer()
    {

    }

    public boolean WritePassageToFile(float[] time, float[] MAGData, float[] GEOData, float[] ELFData,
                                      Calendar start, Calendar end)
    {
        return true;
    }
}// end Apex_AGM_State CLASS
