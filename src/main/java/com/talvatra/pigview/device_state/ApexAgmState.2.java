package com.talvatra.pigview.device_state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talvatra.pigview.R;
import com.talvatra.pigview.tr_utils.ByteFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class ApexAgmState extends DeviceState {

    /**
     * Updates the BLE RSSI fields in the shared settings whenever a BLE_RSSI_UPDATE action
     * arrives; other actions are ignored.
     */
    private class BroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Derives a relative figure from the RSSI against a fixed -69 reference: 10^((-69 -
            // rssi) / 100). For rssi -89 that is 10^0.2, about 1.58; at -69 it is exactly 1.0; a
            // missing extra reads as 0 and gives 10^-0.69, about 0.20. The raw value is stored
            // too, so both fields change on every update.
            if (intent.getAction().equals("BLE_RSSI_UPDATE")) {
                final int rssi = intent.getIntExtra("BLE_RSSI_UPDATE", 0);
                m_dev_state.settings.BLE_RSSIVal = rssi;
                int RSSI = -69;
                // Computed in double, so dividing by 100 keeps the fraction.
                double NoiseMargin = RSSI-rssi;
                double NoiseToSignal = Math.pow(10,((NoiseMargin)/100));
                m_dev_state.settings.BLE_RSSIDistance = NoiseToSignal;
            }
        }
    }


    /**
     * Holds all per-device state in one place. The constructor fills every field except PData's
     * companions mSDFileInfo and gain_index, which start null and 0.
     */
    private static class DevState {
        public DevInfo info;
        public DevSettings settings;
        public PassageData PData;
        public boolean gain_index_known;
        public int gain_index;
        public Connection mconnection;
        public ArrayList <PassageData> list;
        public StreamData mStreamData;
        public SDDirInfo mSDDirInfo;
        public SDDirInfo mSDONDirInfo;
        public SDDirInfo mSDOFFDirInfo;
        public SDDirInfo mSDIROFFDirInfo;
        public SDFileInfo mSDFileInfo;
        public SDFileDownloadInfo mSDFileDownloadInfo;
        public SD_DIR_List mSD_DIR_List;
        public SD_DIR_List mSD_ONLINE_List;
        public SD_DIR_List mSD_OFFLINE_List;
        public SD_DIR_List mSD_IROFFLINE_List;
    }

    private ByteBuffer bytesToRecordRaw = ByteBuffer.allocate(5000);
    private byte[] m_input_buffer;
    private DevState m_dev_state;
    private BroadcastReceiver m_broadcast_rx;

    private Timer m_ConnectionHeartBeatTimer = null;
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    private MediaPlayer m_DownloadComplete,m_detect_sound;
    private Calendar PassageDownloadStartDate = Calendar.getInstance();
    private Calendar PassageDownloadEndDate = Calendar.getInstance();
    private ByteFormat Devfmt;
    private boolean PreviousElfEn[] = new boolean[3];
    private EmrxManagerTimeseries m_manager_mag_timeseries,m_manager_raw_timeseries;
    private EmrxManagerTimeseries m_manager_elf_real_timeseries,m_manager_elf_imag_timeseries;
    private EmrxManagerTimeseries m_manager_timeseries_passage;
    private EmrxManagerTimeseries m_manager_timeseries_passagegeo, m_manager_timeseries_passageelf;
    private EmrxManagerMagRssi m_manager_mag_rssi;
    private EmrxManagerMagSpectrum m_manager_mag_spectrum;
    private EmrxManagerGeoAudio m_manager_geo_audio;
    private EmrxManagerBfsk32bPressureReceiver m_manager_pressure_receiver;
    private EmrxManagerTimeseries m_manager_timeseries_geo;
    private EmrxDecimator m_magnetic_decimator;
    private static volatile boolean BFSK = false;
    private int SDFileSize, SDCurrentPage;
    private double GPSLat;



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
        public boolean valid;
        public boolean COMM_CELL;
        public short COMM_SubCELL;
        public byte CellModuleType;
        public String ActiveCarrier;
        public int RegistrationStatus;
    }

    /**
     * Every link flag starts false and Cnx_State starts at 0.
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
     * Buff1 is 256 * 2 = 512 bytes.
     */
    public static class StreamData {
        public byte[] Buff1   = new byte[256*2];
        boolean Buff1full;
    }

    public static class SDDirInfo {
        public boolean isInitialized = false;
        public boolean Error = false;
        public short [] Dir_Name;
        public int Number_of_Files = 0;
        public long Total_Size = 0;
        public int Dir_Name_Length = 0;

    }
    public static class SDFileDownloadInfo {
        public short [] Name;
        public File SD_DWN_file;
        public FileOutputStream os;
        public boolean isInitialized = false;
        public boolean isDataReady = false;
        public boolean isFileOpen = false;
        /**
         * Page numbering for a download starts at 1, not 0.
         */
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



    public ApexAgmState(Context context, Itf itf, DeviceOutputs outputs) {
        super(context, itf, outputs);

        // clear() unsets every field, so both dates read as the epoch instead of the construction
        // time until set.
        PassageDownloadStartDate.clear();
        PassageDownloadEndDate.clear();

        // Multi-byte values put into this buffer go most significant byte first.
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

        final IntentFilter intent_filter = new IntentFilter("BLE_RSSI_UPDATE");
        // Only in-process local broadcasts reach this receiver, and it keeps a reference to this
        // instance while registered.
        LocalBroadcastManager.getInstance(context).registerReceiver(m_broadcast_rx, intent_filter);

        Devfmt = new ByteFormat(new byte[1024]);

        // permitAll lifts every StrictMode check for the thread running this constructor,
        // including network access on that thread.
        StrictMode.setThreadPolicy(policy);
        m_ConnectionHeartBeatTimer = new Timer();
        int t3 = 1000;
        int t4 = 15000;
        final TimerTask sendMessageTimerTask = new TimerTask() {
            @Override
            public void run() {
                SendConnectionHearbeatToDevice();
            }
        };
        // The first heartbeat fires after 1000 ms, then every 15000 ms at a fixed rate. A late run
        // is followed by quicker catch-up runs rather than drifting. The timer thread keeps
        // running until the timer is cancelled.
        m_ConnectionHeartBeatTimer.scheduleAtFixedRate(sendMessageTimerTask, t3, t4);

        // 1024 * 8 + 18 = 8210 bytes.
        m_input_buffer = new byte[1024*8 + 18];
        m_DownloadComplete = MediaPlayer.create(context, R.raw.downloadcomplete);
        m_detect_sound = MediaPlayer.create(context, R.raw.detection);
        // Plays at 1% of full volume on both channels.
        m_detect_sound.setVolume(0.01f, 0.01f);
        // The mag series is delayed by the base decimator delay plus the mag-specific delay; the
        // raw series below uses only the base delay.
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
        // Raw and ELF managers never broadcast a timeseries update; the mag manager's broadcast
        // stands in for them, so removing the mag broadcast also silences these.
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
        // All three passage managers share one delay of 0 and broadcast the same action, so a
        // receiver cannot tell from the action alone which one updated.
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

        final float geo_gain = 10f;
        // The gain applied is 10 + 10 = 20 dB.
        m_manager_geo_audio.SetGain_dB(geo_gain + 10.0f);

        // BFSK is false and nothing in this class sets it, so the pressure receiver is only built
        // when the flag is true as the constructor runs. Otherwise
        // GetManagerBfsk32bPressureReceiver returns null.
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

        // Leaves the instance unsynced: IsSynced stays false until info and settings are both
        // marked valid.
        ResetDevState();
    }




    /**
     * Returns false when there is no active network, when it is not both available and connected,
     * or when the lookup throws.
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
    public int GetSDCurrentFileSize() {
        return SDFileSize;
    }
    public int GetSDCurrentFilePage() {
        return SDCurrentPage;
    }
    /**
     * Plain setters for the values GetSDCurrentFileSize and GetSDCurrentFilePage return; both
     * start at 0.
     */
    private void SetSDCurrentFileSize(int index) {
        SDFileSize = index;
    }
    private void SetSDCurrentFilePage(int index) {
        SDCurrentPage = index;
    }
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

    /**
     * Null unless BFSK was true when this instance was constructed.
     */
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
     * True only when both the device info and the settings are marked valid; either flag alone is
     * not enough.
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
     * Only stores the flags in the settings; nothing is sent to the device here.
     */
    public void SetPlotSettings(boolean rawMagON, boolean RSSION, boolean spectrogramON, boolean geoon){
        m_dev_state.settings.RawMagON = rawMagON;
        m_dev_state.settings.RSSION = RSSION;
        m_dev_state.settings.spectrogramON = spectrogramON;
        m_dev_state.settings.GEOON = geoon;


    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size - 1; RemoveItem has the same
     * rule and shifts later items down.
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

    public void ClearList() {
         m_dev_state.list.clear();
     }
    public void AddtoList(PassageData Data) {
        m_dev_state.list.add(Data);
    }

    public void SendDeviceGeoGain(short gain) {
        if (gain==0 || gain==1 || gain==2 || gain==3) {
            // The frame is 7 bytes: three 16-bit header words plus one gain byte, so the length
            // word sends 7. Any gain outside 0 to 3 sends nothing at all.
            ByteFormat f = new ByteFormat(new byte[7]);
            f.AddU16BE(48420);
            f.AddU16BE(f.Buffer().length);
            f.AddU16BE(30);
            f.AddU8(gain);

            m_device_outputs.TxData(f.Buffer());
        }

    }
    public boolean SetMarkerName(String name) {
        final int name_length = name.length();
        final byte name_bytes[] = name.getBytes();

        // The frame is 15 bytes: three 16-bit header words (6), one length byte (1) and the 8 name
        // bytes. The second header word carries the whole frame length, here 15.
        ByteFormat f = new ByteFormat(new byte[15]);
        f.AddU16BE(48420);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(14);
        // The length byte holds the name's own length, not the padded width.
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
            for (int i = 0; i < name_length; i++) {
                final short b = name_bytes[i];
                f.AddU8(b);
            }
        }

        m_device_outputs.TxData(f.Buffer());

        return true;
    }
    public boolean SetDeviceGPS(double lat, double lon) {
        GPSLat = lat;
        GPSLon = lon;
        // Same 15-byte frame as the marker name: 6 header bytes, then two 32-bit big-endian values
        // of 4 bytes each, which fill 14 of them.
        ByteFormat f = new ByteFormat(new byte[15]);
        f.AddU16BE(48420);
        f.AddU16BE(f.Buffer().length);
        f.AddU16BE(14);
        // The double is cast to long before packing, so only its whole part reaches the frame.
        f.AddU32BE((long)lat);
        f.AddU32BE((long)lon);


        m_device_outputs.TxData(f.Buffer());

        return true;
    }
    /**
     * Returns the first non-loopback address in enumeration order, IPv4 or IPv6, as text. It
     * returns null if none is found or if anything throws, since the exception is swallowed.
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
     * Returns the 4 raw bytes of the first non-loopback IPv4 address in enumeration order, or null
     * if there is none or enumeration fails.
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


}
