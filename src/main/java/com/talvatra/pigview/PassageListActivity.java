/*
 * Lists the passage files stored on external storage for the device reported by the service. The
 * list is read fresh from disk on each refresh. Buttons let the user push passages over cell, send
 * a manual passage, or delete the stored files. ReadDiskToGetList picks the folder named after the
 * device serial, reads a fixed 44-byte little-endian header from each .onl file and turns it into
 * an AGMPassageDescription. UpdateUI then hands that list to the adapter. Storage access is
 * tracked in two flags set in onCreate and onRequestPermissionsResult, and reading, pushing and
 * deleting check them first.
 */
package com.talvatra.pigview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.device_state.PassageListRecycleViewAdapter;
import com.talvatra.pigview.device_ui.AGMPassageDescription;
import com.talvatra.pigview.device_ui.ApexDownloadWithinTimeRange;
import com.talvatra.pigview.device_ui.ApexSendManualPassage;
import com.talvatra.pigview.device_ui.DeviceActivityBase;
import com.talvatra.pigview.device_ui.PassagePlotFromListActivity;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

public class PassageListActivity extends DeviceActivityBase
{
    ///////////////////////////////////////////////////////////////////////////////////////////
// PROTECTED_FUNCTION
///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void FilterAdditionalIntents(IntentFilter filter)
    {
        // Adds the passage-list update action to the given filter, alongside whatever the filter
        // already matches.
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");
    }

    @Override
    protected void HandleAction(String action)
    {
        // Only the passage-list update action causes a rescan of the disk; other actions are
        // ignored here.
        if(action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE"))
        {
            UpdateUI();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE_CONSTANT
///////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "APPLOG: " + PassageListActivity.class.getSimpleName();
    private final int PERMISSION_CODE = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE_MEMBER_VARIABLE
///////////////////////////////////////////////////////////////////////////////////////////

    private RecyclerView m_recycler_view;
    private TextView TxtDownloadPercent;
    private RecyclerView.LayoutManager m_recycler_view_layout_manager;
    private PassageListRecycleViewAdapter m_recycler_view_adapter;
    private Button btnPushPassagesOverCell;
    private Button btnManualPassage;
    private Button btnDeletePassages;
    /**
     * Rebuilt on every ReadDiskToGetList call and shared with the adapter through SetDeviceList.
     */
    private ArrayList<AGMPassageDescription> AGMDescriptionList = new ArrayList<AGMPassageDescription>();

    private IntentFilter m_broadcast_rx_filter;
    /**
     * Both flags must be true before disk is read, passages are pushed or files are deleted.
     */
    private boolean ReadStorageGranted = false;
    private boolean WriteStorageGranted = false;

    ///////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE_FUNCTION
///////////////////////////////////////////////////////////////////////////////////////////
    public void ReadDiskToGetList()
    {
        // Only the first 200 bytes of each file are read into this buffer, which is reused for
        // every file. The header needs 44 of them.
        int read_size = 200;
        byte data[] = new byte[read_size];

        if(!ReadStorageGranted || !WriteStorageGranted)
        {
            Toast.makeText(getApplicationContext(), "NO Storage Permission...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Files live under ApexAgm on external storage, in a subfolder named from the unit serial.
        String curPath = Environment.getExternalStorageDirectory() + "/ApexAgm/";
        //Need to get the serial number of the apex so we can look in the correct tree
        long serial = m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number;

        StringBuilder serialpath = new StringBuilder(curPath);
        // Pads the serial with zeros to five digits. For example, serial 42 gives ApexAgm/00042
        // and serial 1234 gives ApexAgm/01234; serials of 10000 and above are appended as they
        // are.
        if(serial < 10)
        {
            serialpath.append("0000");
        } else
        if(serial < 100)
        {
            serialpath.append("000");
        } else
        if(serial < 1000L)
        {
            serialpath.append("00");
        } else
        if(serial < 10000L)
        {
            serialpath.append("0");
        }

        /*Get the folder the information is kept on...*/
        serialpath.append(serial);
        File appFolder = new File(serialpath.toString());
        // A missing folder is created, so a first visit finds an empty but existing folder and the
        // list comes out empty.
        if(!appFolder.exists())
        {
            if(appFolder.mkdirs())
                Log.v(TAG, "Directory made");
            else
                Log.v(TAG, "Directory NOT made");
        }

        /*Ok we have the app folder, get the files*/
        File[] binaryFiles = appFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Keeps entries whose full path ends in the four characters .onl.
                String extension = pathname.getPath().toString();
                extension = extension.substring(extension.length() - 4);
                if (extension.equals(".onl"))
                    return true;
                else
                    return false;
            }
        });

        /*Clear out the  list first*/
        AGMDescriptionList.clear();

        /*Read all the files to get the passages out...*/
        for (int i = 0; binaryFiles != null && i< binaryFiles.length;i++)
        {
            /*Read the first 200 bytes of the file*/
            try {
                FileInputStream inputStream = new FileInputStream (binaryFiles[i]);
                // A single read of up to 200 bytes. Files that yield fewer than 44 bytes, or that
                // fail to open or read, are skipped.
                int got = inputStream.read(data,0,read_size);
                inputStream.close();
                if(got < 44)
                    continue;
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            int signature;
            short psg_serial;
            short psg_number;
            int psg_id;
            long time_stamp;
            long frame_ofs;
            byte trigger_ch;
            byte triggered_bc;
            byte mode_byte;
            int  psg_speed;
            int  psg_lat;
            int  psg_lon;
            byte num_frames;

            // The header is little-endian. Offsets are: signature 0, serial 4, number 6, id 8,
            // timestamp 12, frame offset 20, trigger channel 28, triggered bc 29, mode 30,
            // latitude 31, longitude 35, speed 39, and frame count 43, for 44 bytes in total.
            ByteBuffer passage_data = ByteBuffer.wrap(data);
            passage_data.order(ByteOrder.LITTLE_ENDIAN);
            signature = passage_data.getInt();
            // Files whose first int differs from the expected signature constant are skipped.
            if(signature != -1414669638)
                continue; /*FIX ME, we should at least delete the file here*/

            psg_serial = passage_data.getShort();
            // The short is widened as unsigned before comparing, so a stored 0xFFFF matches serial
            // 65535 rather than -1. A file in this folder with another serial is skipped.
            if((psg_serial & 0xFFFF) != serial)
                continue; /*FIX ME, we should at least delete the file here*/

            // These fields are not used, but reading them advances the buffer to the later fields
            // in order.
            psg_number = passage_data.getShort();
            psg_id = passage_data.getInt();
            time_stamp = passage_data.getLong();
            // Turns the 64-bit timestamp into a Calendar for the description.
            Calendar cal = JulianTimeConverter.JulianMicroSecondToDateTime(time_stamp);
            frame_ofs = passage_data.getLong();
            trigger_ch = passage_data.get();
            triggered_bc = passage_data.get();
            mode_byte = passage_data.get();
            psg_lat = passage_data.getInt();
            psg_lon = passage_data.getInt();
            psg_speed = passage_data.getInt();
            num_frames = passage_data.get();

            /*Save the passage summary*/
            AGMPassageDescription data_small = new AGMPassageDescription(cal,mode_byte,
            (double)psg_lat / 2147483648.0D * 90D,
            (double)psg_lon / 2147483648.0D * 180D,
                psg_speed / 1000,binaryFiles[i]);

            // Inserting at index 0 leaves the list in the reverse of the order listFiles returned.
            AGMDescriptionList.add(0, data_small);
        }

        Log.v(TAG, "Got files");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        setContentView(R.layout.agm_passage_file_list_content);

        // Both storage permissions are checked separately. If either is missing, both are
        // requested together with code 1555.
        String[] ManifestPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Permission is not granted
            // No explanation needed, we can request the permission.
            Log.d(TAG, "Requesting external storage write.");

        } else
        {
            WriteStorageGranted = true;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Permission is not granted
            // No explanation needed, we can request the permission.
            Log.d(TAG, "Requesting external storage write.");

        } else
        {
            ReadStorageGranted = true;
        }

        if(!WriteStorageGranted || !ReadStorageGranted)
        {
            // Asynchronous: the flags stay false until onRequestPermissionsResult runs with code
            // 1555.
            ActivityCompat.requestPermissions(this,
                    ManifestPermissions,
                    1555);
        }

        m_recycler_view = (RecyclerView) findViewById(R.id.psgRecyclerView);
        m_recycler_view.setHasFixedSize(true);

        m_recycler_view_layout_manager = new LinearLayoutManager(this);
        m_recycler_view.setLayoutManager(m_recycler_view_layout_manager);

        m_recycler_view_adapter = new PassageListRecycleViewAdapter(m_passage_click_listener);
        m_recycler_view.setAdapter(m_recycler_view_adapter);

        TxtDownloadPercent = (TextView) findViewById(R.id.txtDownloadPercent);
        TxtDownloadPercent.setText("");
        // Stays hidden; UpdateDownloadStatus only ever clears and hides it.
        TxtDownloadPercent.setVisibility(View.INVISIBLE);

        btnPushPassagesOverCell = (Button) findViewById(R.id.btnPushPassagesCell);
        btnPushPassagesOverCell.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Opens the time-range screen with the Download Type extra set to AGM Push Cell,
                // but only when both storage flags are set.
                if(ReadStorageGranted && WriteStorageGranted)
                {
                    Intent i = new Intent(PassageListActivity.this, ApexDownloadWithinTimeRange.class);
                    i.putExtra("Download Type", "AGM Push Cell");
                    startActivity(i);
                } else
                {
                    Toast.makeText(getApplicationContext(), "NO Storage Permission...", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnManualPassage = (Button) findViewById(R.id.btnSendManual);
        btnManualPassage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Opening the manual passage screen does not check the storage flags.
                Intent i = new Intent(PassageListActivity.this, ApexSendManualPassage.class);
                startActivity(i);
            }
        });

        btnDeletePassages = (Button) findViewById(R.id.btnDeletePassages);
        btnDeletePassages.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                if (!ReadStorageGranted || !WriteStorageGranted)
                {
                    Toast.makeText(getApplicationContext(), "NO Storage Permission...", Toast.LENGTH_SHORT).show();
                } else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PassageListActivity.this);
                    alert.setTitle("Delete Passages");
                    alert.setMessage("Are you sure you want to Delete all Passages From This Device?");
                    alert.setCancelable(true);

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Deletes the whole ApexAgm folder, including the subfolders for every
                            // serial, not just the current one.
                            String FilePath = Environment.getExternalStorageDirectory() + "/ApexAgm/";
                            File fileOrDirectory = new File(FilePath);
                            deleteRecursive(fileOrDirectory);
                            Toast.makeText(getApplicationContext(), "Deleting Files...", Toast.LENGTH_SHORT).show();
                            // The rescan recreates the current serial's empty folder, so the list
                            // shows empty afterwards.
                            UpdateUI();
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

                    alert.show();
                }
            }
        });
    }
    /**Handle if user gives permission to us or not */
    @Override
    public void onRequestPermissionsResult(int request_code,
                                           String permissions[],
                                           int[] grant_results)
    {
        if( request_code == 1555 ) {
            // Both flags are set together from the first entry of the result.
            if ((grant_results.length > 0) &&
                    (grant_results[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "Storage  permission granted.");
                WriteStorageGranted = true;
                ReadStorageGranted = true;
            } else {
                Log.d(TAG, "Storage permission denied.");
                WriteStorageGranted = false;
                ReadStorageGranted = false;
            }
        }
    }

    public void deleteRecursive(File fileOrDirectory)
    {
        // Depth first: children are removed before their directory, since a directory must be
        // empty before delete succeeds.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        // The boolean result of delete is ignored, so a file that cannot be removed stays in place
        // without any report.
        fileOrDirectory.delete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans the disk each time the screen comes back, so files added or removed elsewhere
        // show up.
        UpdateUI();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

        /*
        Update the user interface
        */
    private void UpdateUI()
    {
        Log.v(TAG,"Update UI");
        // m_state_service comes from the base class. Until it is set, no disk read or adapter
        // update happens.
        if( m_state_service == null )
        {
            return;
        }

        // The order matters: the list is rebuilt from disk first, and only then handed to the
        // adapter and redrawn.
        ReadDiskToGetList();
        UpdateDownloadStatus();
        m_recycler_view_adapter.SetDeviceList(AGMDescriptionList);
        m_recycler_view_adapter.notifyDataSetChanged();
    }

    private void UpdateDownloadStatus() {

        if( m_state_service == null )
        {
            TxtDownloadPercent.setText("");
            TxtDownloadPercent.setVisibility(View.INVISIBLE);
            return;
        }

        // Both branches leave the percentage text empty and invisible.
        TxtDownloadPercent.setText("");
        TxtDownloadPercent.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void StateUpdate()
    {
        // The base handling runs first, then the list is refreshed if the service is present.
        super.StateUpdate();


        if( m_state_service == null )
        {
            return;
        }

        UpdateUI();
    }

        PassageListRecycleViewAdapter.PassageClickListener m_passage_click_listener =
                new PassageListRecycleViewAdapter.PassageClickListener()
                {
                    @Override
                    public void PassageOnClick(final AGMPassageDescription itf)
                    {
                        Log.d(TAG, "Clicked on psg");
                        Intent i = new Intent(PassageListActivity.this, PassagePlotFromListActivity.class);
                        // Passes the tapped passage's file path under the File Name extra to the
                        // plot screen.
                        i.putExtra("File Name", itf.getFilePath());
                        startActivity(i);
                    }
                };
}
