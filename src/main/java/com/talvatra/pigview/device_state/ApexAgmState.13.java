package com.talvatra.pigview.device_state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;

public class ApexAgmState extends DeviceState {


    /**
     * Shared prefix so one log filter catches all download messages.
     */
    private static final String TAG11 = "DownloadTag " + ApexAgmState.class.getSimpleName();

    private DevState m_dev_state;

    private boolean SDRequestedArrived = false;


    /**
     * Starts downloading entry `state` of one of four SD lists chosen by dir_id: 0 DIR, 1 ONLINE,
     * 2 OFFLINE, 3 IROFFLINE. Any other dir_id leaves fref null and nothing is sent. An index
     * outside the chosen list throws from ArrayList.get.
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

        if (fref != null) {
            // isInitialized must be set before the open request, because SD_RequestOpenFile and
            // RequestDownloadPage send nothing without it.
            m_dev_state.mSDFileDownloadInfo.isInitialized = true;
            m_dev_state.mSDFileDownloadInfo.isDataReady = false;
            m_dev_state.mSDFileDownloadInfo.DirectoryId = dir_id;
            m_dev_state.mSDFileDownloadInfo.index = state;
            // Pages count from zero here, although the field defaults to 1.
            m_dev_state.mSDFileDownloadInfo.page_number = 0;

            m_dev_state.mSDFileDownloadInfo.FileName = fref.File_Name_String;
            // Name_Length is later written as the one-byte length field of the open and page
            // requests.
            m_dev_state.mSDFileDownloadInfo.Name_Length = (short) fref.File_Name_Length;
            // The name gets its own array, so later changes to the listing entry's array do not
            // reach it.
            m_dev_state.mSDFileDownloadInfo.Name = new short[fref.File_Name_Length];
            for(int i = 0; i < fref.File_Name_Length; i++)
            {
                m_dev_state.mSDFileDownloadInfo.Name[i] = fref.File_Name[i];
            }


            SetSDCurrentFileSize((int)fref.File_Size);
            SetSDCurrentFilePage(0);

            SD_RequestOpenFile();
        }
    }


    /**
     * Frame layout used by every request here: U16 big-endian marker 0xbd24, U16 total frame
     * length counting the header, U16 opcode, then the payload. Here the payload is a U16 file
     * number, so the frame is 8 bytes.
     */
    private void SD_RequestFileInfo(int file_number)
    {
        ByteFormat output_data = new ByteFormat(new byte[8]);

        short opcode = 0x18; // file info

        long file_no = 0;

        file_no = file_number;

        output_data.AddU16BE(0xbd24);
        // The length comes from the buffer size fixed at construction, so it can be written before
        // the payload. The allocation must therefore match exactly what is appended.
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);
        output_data.AddU16BE((int) file_no); // file number
        m_device_outputs.TxData(output_data.Buffer());

    }

    private void SD_RequestChangeDir(String dir)
    {
        // Size is 6 header bytes + 1 length byte + name + 1 zero terminator + 10 zero padding
        // bytes, which is 18 + name length. The expression 8 + length + 10 gives the same total,
        // for example 24 bytes for a 6-character name.
        ByteFormat output_data = new ByteFormat(new byte[8+dir.length()+10]);

        short opcode = 0x1C; // change directory

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);

        output_data.AddU8((short)dir.length());
        for(int i = 0; i < dir.length(); i++)
        {
            // Each char is passed as a single byte field.
            output_data.AddU8((short)dir.charAt(i));
        }
        output_data.AddU8((short) 0);
        for(int i = 0; i < 10; i++)
        {
            output_data.AddU8((short) 0);
        }

        m_device_outputs.TxData(output_data.Buffer());
    }

    public void SD_RequestOpenRoot()
    {
        // 6 header bytes followed by 10 zero bytes of padding.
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
     * Frame of 7 + name length bytes. Unlike the page request, no terminator or padding follows
     * the name.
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
     * Walks a directory listing one entry at a time. While the last received index is below the
     * directory's file count, it asks for the next index. Once the index reaches the count, it
     * broadcasts that the listing is ready. The highest index requested therefore equals
     * Number_of_Files. Nothing happens unless SDActivityActive is set, and a dirID outside 0 to 3
     * does nothing.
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


    private boolean SDActivityActive = false; // gates the file-by-file directory listing
    private CountDownTimer m_SD_timer = null;
    private CountDownTimer m_SD_timer2 = null;

    /**
     * Arms a 3 s one-shot timeout for the requested page and replaces any pending one. If it
     * expires before SDRequestedArrived is set, the same page is requested again. sdtimercount
     * counts expiries, and from the fourth expiry on no further request is sent. Ticks each second
     * are ignored.
     */
    private void StartSDtimer()
    {
        if(m_SD_timer != null)
        {
            m_SD_timer.cancel();
            m_SD_timer = null;
        }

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

    /**
     * Timeout count kept across StartSDtimer calls and compared against 3 to stop re-requests.
     */
    private int sdtimercount = 0;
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
     * The page is recorded as current before sending, so a timeout re-requests the same page.
     * Nothing is sent until SD_StartDownloadProcess has set up the download.
     */
    private void RequestDownloadPage(int page_no)
    {
        if(m_dev_state.mSDFileDownloadInfo.isInitialized) {
            StartSDtimer();
            Log.e(TAG11, "SD Download. Requesting Page = " + page_no);
            m_dev_state.mSDFileDownloadInfo.page_number = page_no;
            // Size is 6 header bytes + 4 page bytes + 1 length byte + name + 1 zero terminator +
            // 10 zero padding bytes, which is 22 + name length. A 12-character name gives 34
            // bytes.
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
     * Looks under APEX_DATA in external storage for a local file named after the device-side name
     * without its last character. An empty name makes substring throw.
     */
    private boolean CheckifDownloaded(SDFileInfo info)
    {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/APEX_DATA");
        // local copy is named without the last character of the device-side name
        String name = info.File_Name_String.substring(0, info.File_Name_String.length() - 1);
        if(new File(dir, name).exists())
        {
            return true;
        }
        return false;
    }


    /**
     * Per-download state. page_number is the page last requested, and the name arrays are the ones
     * sent in the open and page frames.
     */
    public static class SDFileDownloadInfo {
        public String FileName;
        public short Name[];
        public short Name_Length = 0;
        public int index;
        public int DirectoryId;
        public boolean isInitialized = false;
        public boolean isDataReady = false;
        public boolean isFileOpen = false;
        public File SD_DWN_file;
        public int page_number = 1;
        public FileOutputStream os; // file output stream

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

    private enum RawDataDownloadState_t {
        INIT_FILE,
        WRITE_DATA
    }

    /**
     * Only values 1 to 3 change CellReport, and any other byte leaves the previous value in place.
     * The refresh is skipped while plotting.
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

    public void RQST_CellHeartbeat() // request cell state
    {
        // Header-only frame of 6 bytes.
        ByteFormat output_data = new ByteFormat(new byte[2+2+2]);

        short opcode = 31;

        output_data.AddU16BE(0xbd24);
        output_data.AddU16BE(output_data.Buffer().length);
        output_data.AddU16BE(opcode);

        m_device_outputs.TxData(output_data.Buffer());
    }

    /**
     * One payload byte: 1 enables, 0 disables.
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
     * Opcode 33 carries one sub-command byte: 0 OFF download, 1 IROFF download, 2 ON download, 3
     * OFF delete, 4 IROFF delete, 5 ON delete. The six methods using it must keep to this mapping.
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


    public static class DevInfo {
        public boolean valid = false;
        public boolean COMM_CELL = false;
        public short COMM_SubCELL = 0;
        public int prot_ver;
        public int ver_major;
        public int ver_minor;
        public int ver_build;
        public int HW_rev_major;
        public int HW_rev_minor;
        public long Serial_Unit_Number;
        public long Serial_Product;
        public String ip;
        public int port;
        public String ActiveCarrier;
        public byte CellModuleType;
        public int RegistrationStatus;
    }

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

        public short[] freq_bins = new short[4]; // frequency bins
        public boolean[] enb_bins = new boolean[4]; // enable bins
        public short[] sensetivity = new short[4]; // filter sensetivity

        public short[] phone = new short[20];
        public short[] APN = new short[30];
        public short APNLength;

        public short msg_nub;

        public short power_mode;
        public short detection_cnt;

        public short DB;
        public int Port;
        public String newTime;

        boolean Plotting_State = false;

        boolean ThreePressPowerUp;

        public boolean valid = false;

        public long error_flag = 0;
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
        public short SDMSG_State = 0;


        public boolean spectrogramON = true;

        public boolean RawMagON = true;

        public boolean RSSION = true;

        public boolean GEOON = true;

        public int CellReport = 0;

        public short geogain = 0;

        public boolean SatAutoDwnState = false;

        public boolean isGeoConnected = false;
        public boolean isExtAntConnected = false;
        public boolean isIntAntFoldedout = false;
        public boolean isIntBattPowered = false;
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

        public boolean WebForward = false;
        public boolean WebRealtimeForward = false;

        public int Cell_SignalRSSI = 0;
        public int Cell_SignalQuality = 0;


        public double BLE_RSSIDistance = 0;
        public int BLE_RSSIVal = 0;
        public boolean GPSMode;

        public int IROFFLINENumb = 0;
        public int OFFLINENumb = 0;
        public int ONLINENumb = 0;

    }

    public static class PassageData {
        public short[] MagData;
        public short[] GeoData;
        public short[] ElfImagData;
        public short[] ElfRealData;

        public boolean GEOtrue;
        public boolean MAGtrue;
        public boolean ELFtrue;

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

        public int DataSize;

        /**
         * Fixed at 500 samples per passage.
         */
        public float[] Time = new float[500];
        public float[] MAG = new float[500];
        public float[] GEO = new float[500];
        public float[] ELF = new float[500];

        /**
         * Two bytes per sample for the 500-sample arrays above.
         */
        public byte[] MAGByte = new byte[500 * 2];
        public byte[] ELFByte = new byte[500 * 2];
        public byte[] GEOByte = new byte[500 * 2];
    }


    /**
     * Directory summary. Number_of_Files is the upper bound used by RequestNextFile.
     */
    public static class SDDirInfo
    {
        public boolean isInitialized = false;
        public boolean Error = false;
        public int Number_of_Files = 0;
        public long Total_Size = 0;
        public short Dir_Name[];
        public int Dir_Name_Length = 0;
    }

    public static class SDFileInfo
    {
        public String File_Name_String;
        public short File_Name[];
        public boolean Error = false;
        public boolean isDownloaded = false;
        public int File_Name_Length = 0;
        public int Index_Number = 0;
        public long File_Size = 0;
    }

    public static class SD_DIR_List {

        public boolean isInitialized = false;
        public boolean Error = false;
        public int Number_of_Files = 0;
        public int Total_Size = 0;
        public ArrayList<SDFileInfo> mFileList = new ArrayList<SDFileInfo>();
    }

    public static class ClientSendUDP implements Runnable {

        private byte[] DataToSend;

        int Port;

        String IPAddr;

        /**
         * The data is copied, so the caller may reuse its array before run() executes.
         */
        public ClientSendUDP(byte[] data, int port, String ip_addr) {
            DataToSend = new byte[data.length];
            System.arraycopy(data, 0, this.DataToSend, 0, data.length);
            this.Port = port;
            this.IPAddr = ip_addr;
        }

        @Override
        public void run() {
            DatagramSocket clientSocket;
            try {


                // The local socket is bound to the same port number as the destination. If that
                // port is already bound locally, a SocketException is logged and nothing is sent.
                clientSocket = new DatagramSocket(Port);
                InetAddress IPAddress = InetAddress.getByName(IPAddr);

                DatagramPacket sendPacket = new DatagramPacket(DataToSend, DataToSend.length,
                        IPAddress, Port);

                clientSocket.getSendBufferSize();
                clientSocket.send(sendPacket);
                clientSocket.close();


            } catch (SocketException e) {
                Log.e("Udp:", "Socket Error:", e);
            } catch (IOException e) {
                Log.e("Udp Send:", "IO Error:", e);
            }
        }
    }

    public static class StreamData {
        public byte[] Buff1 = new byte[512];
        boolean Buff1full = false;
    }

    public static class Connection {
        public boolean Ble = false;
        public boolean UDPRx = false;
        public boolean UDPStream = false;
        public boolean TCPLinkTx = false;
        public boolean TCPLinkRx = false;
        public int Cnx_State = 0;
        public boolean IntCnxState = false;
        public boolean WebCnxState = false;
    }


    /**
     * Everything known about one device. The four SDDirInfo and SD_DIR_List sets follow the same
     * directory ids 0 to 3 used by the listing and download code.
     */
    private static class DevState {
        public DevInfo info;
        public ArrayList<PassageData> list;
        public PassageData PData;
        public StreamData mStreamData;
        public Connection mconnection;
        public DevSettings settings;

        public SDDirInfo mSDOFFDirInfo;
        public SDDirInfo mSDONDirInfo;
        public SDDirInfo mSDIROFFDirInfo;
        public SDDirInfo mSDDirInfo;
        public SD_DIR_List mSD_DIR_List; // current directory
        public SD_DIR_List mSD_OFFLINE_List;
        public SD_DIR_List mSD_ONLINE_List;
        public SD_DIR_List mSD_IROFFLINE_List;
        public SDFileInfo mSDFileInfo;
        public boolean gain_index_known;
        public int gain_index;
        public SDFileDownloadInfo mSDFileDownloadInfo; // used to download files
    }

    // converts BLE RSSI updates into an estimated distance
    private class BroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("BLE_RSSI_UPDATE")) {
                int ble_result = intent.getIntExtra("BLE_RSSI_UPDATE", 0);
                m_dev_state.settings.BLE_RSSIVal = ble_result;

                // Reference RSSI taken as distance 1. The result is distance = 10^((-69 - rssi) /
                // 100). For example, -69 gives 1.0, -89 gives 10^0.2, about 1.58, and -169 gives
                // 10. A missing extra reads as 0 and gives about 0.20.
                int meterRSSI = -69;

                int deltaRSSI = meterRSSI - ble_result;

                // Dividing by 100.0 keeps the fraction. Integer division would only ever yield
                // whole powers of ten.
                double power = deltaRSSI / 100.0;

                double distance = Math.pow( 10.0, power);

                m_dev_state.settings.BLE_RSSIDistance = distance;
            }

        }
    }

    public void Start_GetGPSTimer()
    {

    }

    public boolean WritePassageToFile(float[] time, float[] MAGData, float[] GEOData, float[] ELFData,
                                      Calendar start, Calendar end)
    {
        return true;
    }

}
