package com.talvatra.pigview.device_state;

import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import com.talvatra.pigview.tr_utils.ByteFormat;
import com.talvatra.pigview.tr_utils.ByteParse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApexAgmState extends DeviceState {

    public static class SDFileInfo {
        public boolean Error = false;
        public boolean isDownloaded = false;
        public int Index_Number = 0;
        public long File_Size = 0;
        public int File_Name_Length = 0;
        public short[] File_Name;
        public String File_Name_String;
    }


    private static final String TAG11 = "DownloadTag " + ApexAgmState.class.getSimpleName();


    private boolean SDRequestedArrived = false;
    private CountDownTimer m_SD_timer = null;
    private CountDownTimer m_SD_SynchTimer = null;
    private boolean m_SD_isSynched = false;



    private boolean SDActivityActive = false;
    private int sdtimercount = 0;

    private DevState m_dev_state;


    public void StartProcess() {
        SDActivityActive = true;
        SD_EnterDownloadMode();
    }

    private void SD_EnterDownloadMode() {
        ByteFormat out = new ByteFormat(new byte[6]);
        out.AddU16BE(0xBD24);
        short sz = (short) out.Buffer().length;
        out.AddU16BE(sz);
        out.AddU16BE(0x16);
        m_device_outputs.TxData(out.Buffer());
    }

    private void SendSetDefaultConfig() {
        ByteFormat out = new ByteFormat(new byte[6]);
        out.AddU16BE(0xBD24);
        short sz = (short) out.Buffer().length;
        out.AddU16BE(sz);
        out.AddU16BE(0x2B);
        m_device_outputs.TxData(out.Buffer());
    }

    private void ParseDirBasicInfo(ByteParse in) {
        int FileNumber = in.ReadU16BE();
        long Size = in.ReadU32BE();
        short NameLength = in.ReadU8();
        short[] Name = new short[NameLength];
        for (int i = 0; i < NameLength; i++) {
            Name[i] = in.ReadU8();
        }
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

    private void HandleOFFLINEDir(int FileNumber, long Size, int NameLength, short[] Name) {
        if (m_dev_state.mSDOFFDirInfo.isInitialized == false) { //Dir info isn't initialized so add it
            AddDirData((short) 2, FileNumber, Size, NameLength, Name);
        } else {
            //Dir info is received so check if it is rebuild of request for UI
            if ((m_dev_state.mSDOFFDirInfo.Number_of_Files == FileNumber) && (m_dev_state.mSDOFFDirInfo.Total_Size == Size) && (m_dev_state.mSD_OFFLINE_List.mFileList.size() == FileNumber)) {
                m_device_outputs.BroadcastAction("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY");
                SD_BroadCast((short) 2);
            } else {
                m_dev_state.mSD_OFFLINE_List.mFileList.clear();
                AddDirData((short) 2, FileNumber, Size, NameLength, Name);
            }
        }


    }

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

    public void SDCancel_Process() {
        SDActivityActive = false;
        if (m_SD_timer != null) {
            m_SD_timer.cancel();
            SDRequestedArrived = false;
            m_SD_timer = null;
        }
        SDCancel_Download();
    }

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

        m_dev_state.mSDFileDownloadInfo.isFileOpen = false;
        m_dev_state.mSDFileDownloadInfo.SD_DWN_file = null;
        m_dev_state.mSDFileDownloadInfo.isInitialized = false;
    }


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
        String temp1 = m_dev_state.mSDFileInfo.File_Name_String.substring(m_dev_state.mSDFileInfo.File_Name_String.length() - 5);
        String temp2 = m_dev_state.mSDFileInfo.File_Name_String.substring(m_dev_state.mSDFileInfo.File_Name_String.length() - 3);
        Log.e(TAG11, "File Info Received: " + m_dev_state.mSDFileInfo.File_Name_String);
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

    private void ParseSDError(ByteParse in) {
        SD_BroadCast((short) 4);
        sdtimercount = 0;
    }

    private boolean OpenDownFile() {
        boolean res = false;

        File SDdirectory = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/APEX_DATA");
        // Create the APEX_DATA folder if it doesn't exist yet
        if (!SDdirectory.exists())
            SDdirectory.mkdir();

        //Cut out the last character of the file name received from the device
        String FileName = m_dev_state.mSDFileDownloadInfo.FileName.substring(0, m_dev_state.mSDFileDownloadInfo.FileName.length() - 1);
        m_dev_state.mSDFileDownloadInfo.SD_DWN_file = new File(SDdirectory, FileName);

        try {
            m_dev_state.mSDFileDownloadInfo.os = new FileOutputStream(m_dev_state.mSDFileDownloadInfo.SD_DWN_file);
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    private void ParseSDFileOpened(ByteParse in) {
        sdtimercount = 0;
        SD_BroadCast((short) 5);
        if (OpenDownFile()) {
            m_dev_state.mSDFileDownloadInfo.isFileOpen = true;
            SDRequestedArrived = false;
            RequestDownloadPage(0);     //Send the Request to download the first page of the file
        } else {
            SD_BroadCast((short) 4);
        }
        return;
    }

    private void ParseSDEndConnection(ByteParse in) {
        SD_BroadCast((short) 7);
        sdtimercount = 0;

    }

    public void SDClear() {
        m_dev_state.mSD_DIR_List.mFileList.clear();
        m_dev_state.mSD_ONLINE_List.mFileList.clear();
        m_dev_state.mSD_OFFLINE_List.mFileList.clear();
        m_dev_state.mSD_IROFFLINE_List.mFileList.clear();
    }

    private void ParseSDData(ByteParse in) {
        sdtimercount = 0;
        int i = 0;
        long Current_Filesize = in.ReadU32BE();  // for download progress updates
        long Current_Page = in.ReadU32BE();        // for download progress updates
        long PageDataSize = in.ReadU16BE();
        SetSDCurrentFileSize((int) Current_Filesize);
        SetSDCurrentFilePage((int) Current_Page);
        if (m_dev_state.mSDFileDownloadInfo.isInitialized) {
            if (Current_Page != m_dev_state.mSDFileDownloadInfo.page_number) {
                Log.e(TAG11, "SD Download.Received Data differnet thatn requested. Requested =" + Current_Page + " Requested = " + m_dev_state.mSDFileDownloadInfo.page_number);
                RequestDownloadPage(m_dev_state.mSDFileDownloadInfo.page_number);
            } else {
                SDRequestedArrived = true;      //Set SDRequestedArrived true
                if(m_SD_timer != null) {
                    m_SD_timer.cancel();        //Cancel Timer
                }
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
                    SD_BroadCast((short) 5);
                }
            }

        }
    }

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


    public void SD_Switch_OFFLINE() {
        SD_RequestChangeDir("/OFFLINE");
    }

    public void SD_Switch_ONLINE() {
        SD_RequestChangeDir("/ONLINE");
    }

    public void SD_Switch_IROFFLINE() {
        SD_RequestChangeDir("/IROFFLINE");
    }

}
