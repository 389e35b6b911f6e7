package com.talvatra.pigview.device_state;

import android.content.BroadcastReceiver;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.StrictMode;
import com.talvatra.pigview.device_ui.AGMPassageDescription;
import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.tr_utils.TrFifo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;

public class ApexAgmState extends DeviceState {

    /**
     * Declared static, so a DevState holds no reference to its enclosing ApexAgmState and can be
     * built on its own.
     */
    private static class DevState {
        public boolean gain_index_known;
        public int gain_index;
        public PassageData PData;
        public ArrayList<PassageData> list;
        public DevSettings settings;
        public DevInfo info;
        public StreamData mStreamData;
        public Connection mconnection;
        public SDFileDownloadInfo mSDFileDownloadInfo;
        public SDFileInfo mSDFileInfo;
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
    /**
     * Unlike TAG, these have no separator between prefix and class name. For example, TAG2 is
     * "UDPSocketApexAgmState".
     */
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
     * Static, so one flag is shared by every instance of this class. Volatile makes a write from
     * one thread visible to other threads without a lock.
     */
    private static volatile boolean BFSK = false;

    private BroadcastReceiver m_broadcast_rx;

    private ByteFormat Devfmt;
    private int m_input_buffer_index = 0;
    /**
     * Null until a buffer is assigned. The index beside it starts at 0.
     */
    private byte[] m_input_buffer;
    private float detection_volume = 0.1f;


    private MediaPlayer m_DownloadComplete;
    private MediaPlayer m_detect_sound;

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
    private int resumepos;
    private int SDFileSize;
    private enum RawDataDownloadState_t { INIT_FILE, WRITE_DATA }

    /**
     * Timer fields stay null until a timer is created. Any stop or cancel path has to handle the
     * never-started case.
     */
    private Timer m_WebTimer = null;
    private Timer m_WebHBTimer = null;
    private boolean IntCnxState = false;
    private boolean WebCnxState = false;
    private DatagramSocket mWebTxStreamDatagramSocket = null;
    private int Stream_Seq = 0;
    private int FSM_State = 0;
    private NetworkInfo networkInfo2;
    private ConnectivityManager connMgr = null;
    /**
     * Fixed heap capacity of 5000 bytes. A put past the limit throws BufferOverflowException, so
     * position must be reset with clear or flip before the buffer is reused.
     */
    private ByteBuffer bytesToRecordRaw = ByteBuffer.allocate(5000);
    private Timer m_GetGPS_timer = null;
    private Timer m_WifiTimer = null;
    /**
     * LinkedList is unsynchronized. If a queue is filled on one thread and drained on another,
     * every offer and poll has to hold the same lock.
     */
    public Queue <byte[]> qArray = new LinkedList<>();
    public Queue <DatagramPacket> udpqArray = new LinkedList<>();
    private Timer m_ConnectionHeartBeatTimer = null;

    private byte myIP_1;
    private byte myIP_2;
    private byte myIP_3;
    private byte myIP_4;

    private int seq = 0;
    private double GPSLat;
    private double GPSLon;
    private int my_index = 0;
    private ByteFormat TCP_Buff;
    private String IPP = null;
    private InputStream TCP_inputstream;
    private int Port = 0;
    private OutputStream TCP_outchannel;
    private OutputStream WebChannel;
    public InputStream stream;
    private BufferedReader input;
    private Timer m_TCPQ_timer = null;
    private CountDownTimer m_synch_timer = null;
    private Timer m_TCHeartBeat_timer = null;
    private CountDownTimer m_StartCnxTimer = null;

    private int count = 0;
    /**
     * permitAll lifts every check, including network and disk access on the calling thread. It
     * takes effect only after it is passed to StrictMode.setThreadPolicy.
     */
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    private int myIP2;

    private byte[] myMac2;
    private InetSocketAddress WebSockAdr;

    private int UpdateCount = 0;

    private ByteParse parser3;

    private long debug_process_time = 0L;
    private int debug_print_skip = 0;

    private InetAddress IPAdress_Received;


    /**
     * Created at construction, so the list is empty rather than null before the first passage is
     * added.
     */
    private ArrayList<AGMPassageDescription> AGMDescriptionList = new ArrayList<>();
    private boolean PreviousMagEn;
    /**
     * Null until assigned. Its length is not fixed here, so readers must check both null and
     * length before indexing.
     */
    private boolean[] PreviousElfEn;
    /**
     * Starts in INIT_FILE. Only two states exist, so anything that leaves INIT_FILE goes to
     * WRITE_DATA.
     */
    private RawDataDownloadState_t RawDataDownloadState = RawDataDownloadState_t.INIT_FILE;

    private StringBuilder UidFolderNameRaw = new StringBuilder();
    /**
     * The builder starts with the prefix "ApexAgm". Appends accumulate, so a second name built
     * without setLength keeps the text of the first.
     */
    private StringBuilder FileNameRaw = new StringBuilder("ApexAgm");
    private Calendar RawDownLoadEnd;
    private Calendar RawDownLoadStart;
    private long PreviousTimeStamp = 0;
    private double PercentRawDownloadComplete = 0;
    /**
     * -1 lies outside the 0 to 100 range of a real percentage, so the initial value can be told
     * apart from a download sitting at 0%.
     */
    private double PercentCompletePassageDownLoad = -1;

    private FileOutputStream fosRaw;


    private TrFifo m_Fifo = new TrFifo(200);
    private TrDcBlockF m_dcblk_geo = new TrDcBlockF(0.9999f);


    private Thread udpThread = null;
    private Thread testThread = null;
    private Thread testThread2 = null;
    private Thread testThread3 = null;
    private Thread PressureThread = null;
    private Thread sendThread = null;
    private Thread TCPThread = null;
    private Thread UDPStreamThread = null;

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

    int UDP_FSM = 1;

    int TCP_FSM = 1;

    private static final int TRACFIND_TXPORT=5457;
    private static final int TRACFIND_RXPORT=5456;
    private static final int TRACTCP_PORT=5452; // TRAC TCP Port Number
    private static final int MAX_PACKET_SIZE=8210;
    private static final int RQST_INFO=0;
    private static final int RQST_SETTINGS = 2;

    private static final int SETTINGS_ACK=3;
    public static final int MAX_FREQ_BINS = 4;
    AGMPassageDescription aGMPassageDescription;

    private int spaceaval;
    boolean UDPSock_State = false;



    /**
     * These flags are volatile so a loop on one thread sees another thread clear them without a
     * lock. The three thread flags start true, so their loops run until something sets them false.
     */
    public volatile boolean UDPthreadstate = true;
    public volatile boolean TCPthread_state = true;
    public volatile boolean TCPPressurethread_state = true;
    public volatile boolean ConnectionAccepted = false;
    public volatile boolean HeartbeatTimer = false;
    public volatile boolean TCPHeartbeatState = false;
    public boolean DisconnectTCP = false;
    private boolean SDRequestedArrived = false;
    private CountDownTimer m_SD_timer = null;
    private CountDownTimer m_SD_timer2 = null;
    private CountDownTimer m_SD_SynchTimer = null;
    private boolean m_SD_isSynched = false;
    private boolean SDActivityActive = false;
    private int sdtimercount = 0;
    /**
     * Calendar.getInstance captures the time at construction, in the default time zone and locale.
     * It is not refreshed by itself.
     */
    private Calendar PassageDownloadStartDate = Calendar.getInstance();
    private Calendar PassageDownloadEndDate = Calendar.getInstance();

    private EmrxDecimator m_magnetic_decimator;

    /**
     * Receivers match the whole string literally. Changing any character stops delivery to every
     * receiver registered for the old value.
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
     * A choice is identified by its position in the array. Inserting or reordering entries shifts
     * the index of every later entry.
     */
    public static final CharSequence[] RECORD_MODES =
             { "OFF",
            "ON" };

    public static final CharSequence[] PSG_STATE =
            { "Detection & No GEO",
                    "Detection & GEO"
    };

    public static final CharSequence[] PSG_SIZE =
            { "10 Seconds",
                    "20 Seconds"
            };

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

    public static final CharSequence[] POWER_MODES =
            {
                    "Hibernate",
                    "Active",
                    "Low Power"

            };

    /**
     * Eight entries, so valid indexes are 0 to 7.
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
     * Seven entries, so valid indexes are 0 to 6.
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

}
