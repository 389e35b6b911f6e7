/*
 * Shows the entries of an SD card, read through the device state service, as a column of buttons,
 * one per entry, for one of four directories: the root (0) and three subfolders (1 to 3).
 * Broadcast actions from the service set the current directory and flag that the list must be
 * drawn. UpdateUi then clears the buttons when the directory changed and appends buttons for
 * indices not yet shown. Tapping a folder entry asks the service to switch folders, tapping a file
 * entry starts a download and opens a loading screen, and the toolbar arrow returns to the root or
 * closes the screen.
 */
package com.talvatra.pigview.device_ui;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.ApexAgmState;

import java.util.ArrayList;

public class SDListActivityMain extends DeviceActivityBase {

    /**
     * Entry icons. Each gets 60x60 bounds in onCreate, because setCompoundDrawables draws a
     * drawable at its current bounds.
     */
    private Drawable notfileimag, fileimag, folderimg, excelimag, downloadedexcel, downloadedfile;
    /**
     * True when UpdateUi should read the list size and append buttons; UpdateUi clears it once it
     * has done so.
     */
    private boolean start_state = false;
    private TextView status_text;
    LinearLayout frame = null;
    /**
     * Number of buttons already added for the current directory, so repeated UpdateUi calls only
     * append new indices.
     */
    int index = 0;
    /**
     * Current_Directory picks which of the service's four lists is shown; Old_Directory is the one
     * last drawn. Setting Old_Directory to 10, which no directory uses, forces UpdateUi to rebuild
     * every button.
     */
    int Current_Directory = 0, Old_Directory = 0;
    /**
     * Holds the same buttons as frame, in order, so a button's position here equals its index and
     * view id.
     */
    ArrayList<Button> list;
    private boolean isDownloading= false;
    /**
     * Set in onPause so that onResume redraws the list once.
     */
    private boolean RefreshUI = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RefreshUI = false;
        Current_Directory = 0;
        Old_Directory = 0;
        isDownloading= false;

        setContentView(R.layout.sd_listcontent);
        frame = (LinearLayout) findViewById(R.id.btns_layout);

        list = new ArrayList<Button>();
        status_text = (TextView) findViewById(R.id.status_text);

        folderimg = getResources().getDrawable(R.drawable.folder);
        // Without bounds these drawables would have zero size and not show on the buttons.
        folderimg.setBounds(0, 0, 60, 60);
        fileimag = getResources().getDrawable(R.drawable.file);
        fileimag.setBounds(0, 0, 60, 60);
        excelimag = getResources().getDrawable(R.drawable.excelfile);
        excelimag.setBounds(0, 0, 60, 60);
        notfileimag = getResources().getDrawable(R.drawable.noconfigurationsetting);
        notfileimag.setBounds(0, 0, 60, 60);
        downloadedfile =  getResources().getDrawable(R.drawable.downloadedfile);
        downloadedfile.setBounds(0,0,60,60);
        downloadedexcel =  getResources().getDrawable(R.drawable.downloadedexcelfile);
        downloadedexcel.setBounds(0,0,60,60);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the root the arrow closes the screen; in a subfolder it switches back to
                // directory 0 and asks the service to reopen the root. The UpdateUi call clears
                // the old buttons at once, and ACTION_SD_DIR_READY later triggers another draw.
                if(Current_Directory==0) {
                    finish();
                }
                else if((Current_Directory==1) || (Current_Directory==2) ||(Current_Directory==3)){
                    status_text.setVisibility(View.VISIBLE);
                    Current_Directory=0;
                    m_state_service.GetApexAgm().SD_RequestOpenRoot();
                    UpdateUi();
                }
            }
        });
        UpdateUi();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops any SD work the service still has running for this screen.
        m_state_service.GetApexAgm().SDCancel_Process();
    }

    @Override
    protected void StateUpdate() {
        UpdateUi();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        // Forces a full rebuild after returning, for example from the loading screen, so download
        // icons reflect any downloads that finished meanwhile.
        if(RefreshUI){
            RefreshUI = false;
            start_state =true;
            Old_Directory = 10;
            UpdateUi();
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        RefreshUI = true;
    }

    @Override
    protected void FilterAdditionalIntents(IntentFilter filter) {
        // These strings must match those compared in HandleAction, or the actions are never
        // delivered.
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_DIR_READY");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_ONDIR_READY");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_IROFFDIR_READY");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_FILEDWN");
        filter.addAction("com.talvatra.pigview.BluetoothService.ACTION_DWN_COMPLETE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_ERROR");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_SD_ENDCNX");
    }

    @Override
    protected void HandleAction(String action) {

        // Each ready action sets the directory whose list the service has loaded: DIR is 0, ON is
        // 1, OFF is 2 and IROFF is 3. UpdateUi, GetTitle, isFolder and isDownloaded all take this
        // number.
        if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_DIR_READY")) {
            Current_Directory=0;
            start_state =true;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_ONDIR_READY")) {
            Current_Directory=1;
            start_state=true;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_OFFDIR_READY")) {
            Current_Directory=2;
            start_state=true;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_IROFFDIR_READY")) {
            Current_Directory=3;
            start_state=true;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_ERROR")) {
            // An SD error closes the screen rather than leaving a partial list.
            Toast.makeText(this, "SD Directory Error Occured...", Toast.LENGTH_SHORT).show();
            finish();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_FILEDWN")) {
            // A finished download changes an entry's icon, so Old_Directory is set to 10 to make
            // UpdateUi redraw every button.
            start_state = true;
            Old_Directory=10;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.BluetoothService.ACTION_DWN_COMPLETE")) {
            start_state = true;
            Old_Directory = 10;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_SD_ENDCNX")) {
            finish();
        }
    }

    private void UpdateUi() {
        // With no service or no device state nothing is drawn; a later StateUpdate or broadcast
        // calls UpdateUi again.
        if (m_state_service == null) {
            return;
        }
        ApexAgmState AGM = m_state_service.GetApexAgm();
        if (AGM == null) {
            return;
        }

        // A directory change empties the view and resets index to 0, so the loop below rebuilds
        // from the first entry.
        if(Current_Directory != Old_Directory){
            frame.removeAllViews();
            list.clear();
            start_state=true;
            index=0;
            status_text.setVisibility(View.VISIBLE);
        }

        // Example: with index 3 and a list size of 5, buttons for indices 3 and 4 are added and
        // index ends at 5. A second call with the size still 5 adds nothing.
        if (start_state) {
            start_state = false;
            int SDlist_size=0;
            // A directory outside 0 to 3 leaves the size at 0, so no buttons are added.
            if(Current_Directory ==0) {
                SDlist_size = AGM.SDGetListSize();
            }
            else if(Current_Directory ==1) {
                SDlist_size = AGM.SDGetONListSize();
            }
            else if(Current_Directory ==2) {
                SDlist_size = AGM.SDGetOFFListSize();
            }
            else if(Current_Directory ==3) {
                SDlist_size = AGM.SDGetIROFFListSize();
            }
            while(index<SDlist_size){
                index++;
                AddNewButton(index-1);
                // Retitles every button so far and attaches its click handler, not only the new
                // one.
                updatelist();
            }
            status_text.setVisibility(View.INVISIBLE);
        }
        // Remembering the drawn directory makes the next call append rather than clear, unless the
        // directory changes or Old_Directory is forced to 10.
        Old_Directory = Current_Directory;
        invalidateOptionsMenu();
    }

    /**
     * The button's view id is set to its index, and the click handler reads it back. Type codes
     * from isFolder: 0 to 2 get the folder icon, 3 and 4 get file icons with a separate downloaded
     * variant, and any other code gets the unsupported icon. The number text is replaced by the
     * entry's name in updatelist.
     */
    public void AddNewButton(final int index) {
        Button newButton;
        int id = index;
        newButton = new Button(this);
        newButton.setText(String.format("%d", index));
        newButton.setId(id);
        short fol =  m_state_service.GetApexAgm().isFolder(index,Current_Directory);
        if((fol==0)||(fol==1)||(fol==2)){
            newButton.setCompoundDrawables(folderimg, null, null, null);
        }else if(fol==3){

           if(m_state_service.GetApexAgm().isDownloaded(index,Current_Directory)) {
               newButton.setCompoundDrawables(downloadedexcel, null, null, null);
           }
           else{
               newButton.setCompoundDrawables(excelimag, null, null, null);
           }
        }else if(fol==4){

            if(m_state_service.GetApexAgm().isDownloaded(index,Current_Directory)) {
                newButton.setCompoundDrawables(downloadedfile, null, null, null);
            }
            else{
                newButton.setCompoundDrawables(fileimag, null, null, null);
            }
        }else{
            newButton.setCompoundDrawables(notfileimag, null, null, null);
        }
        frame.addView(newButton);
        list.add(newButton);
    }

    /**
     * Button i is titled with GetTitle(i). This holds because list positions and ids both start at
     * 0 after a clear.
     */
    public void updatelist() {
        for (int i = 0; i < list.size(); i++) {
            final Button currentbtn = list.get(i);
            currentbtn.setText(GetTitle(i));
            currentbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // The type is read again at tap time for the directory current then, not the
                    // one the button was built for.
                    short fol =  m_state_service.GetApexAgm().isFolder(id,Current_Directory);
                    // Folder taps only send a switch request. The new listing arrives later as a
                    // ready action, and the status text stays visible until it is drawn.
                    if(fol==0){
                        Toast.makeText(SDListActivityMain.this, "OFFLINE Folder Pressed...", Toast.LENGTH_SHORT).show();
                        m_state_service.GetApexAgm().SD_Switch_OFFLINE();
                        status_text.setVisibility(View.VISIBLE);
                    }else if(fol==1){
                        Toast.makeText(SDListActivityMain.this, "ONLINE Folder Pressed...", Toast.LENGTH_SHORT).show();
                        m_state_service.GetApexAgm().SD_Switch_ONLINE();
                        status_text.setVisibility(View.VISIBLE);
                    }else if(fol==2){
                        Toast.makeText(SDListActivityMain.this, "IROFFLINE Folder Pressed...", Toast.LENGTH_SHORT).show();
                        m_state_service.GetApexAgm().SD_Switch_IROFFLINE();
                        status_text.setVisibility(View.VISIBLE);
                    }else if(fol==3){
                        // Code 3 entries start a download directly, without the storage permission
                        // check used for code 4.
                        if(m_state_service.GetApexAgm().isDownloaded(id,Current_Directory)){
                            Toast.makeText(SDListActivityMain.this, "File Already Downloaded...", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(SDListActivityMain.this, "Starting Download Process...", Toast.LENGTH_SHORT).show();
                            m_state_service.GetApexAgm().SD_StartDownloadProcess(id,Current_Directory);
                            StartLoading();
                        }

                    }else if(fol==4){
                        if(m_state_service.GetApexAgm().isDownloaded(id,Current_Directory)){
                            Toast.makeText(SDListActivityMain.this, "File Already Downloaded...", Toast.LENGTH_SHORT).show();
                        }else{
                            // If the check had to ask for permission, this tap does nothing, and
                            // the user must tap again once it is granted.
                            if (!SDPermissions_Check()) {
                                return;
                            }
                            Toast.makeText(SDListActivityMain.this, "Starting Download Process...", Toast.LENGTH_SHORT).show();
                            m_state_service.GetApexAgm().SD_StartDownloadProcess(id,Current_Directory);
                            StartLoading();
                        }
                    }else{
                        Toast.makeText(SDListActivityMain.this, "Unsupported File...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Opens the loading screen on top. Returning from it triggers the onResume rebuild.
     */
    private void StartLoading() {
        Intent intent = new Intent(this,SDDialogLoading.class);
        this.startActivity(intent);
    }

    private boolean SDPermissions_Check() {

        // The permission is only requested when external storage is mounted and the device runs
        // Android M or later, where runtime permissions apply. Returns false when it had to ask.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!checkPermission()) {
                    requestPermission();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only if write access to external storage is already granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(SDListActivityMain
                .this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        int PERMISSION_REQUEST_CODE = 1563;
        // When the system says an explanation should be shown, the user is sent to the app
        // settings by a toast, and no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(SDListActivityMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to create files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(SDListActivityMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    private void UpdateProgress() {

    }

    /**
     * Returns the entry name at idx from the list that matches Current_Directory, or "Error" for a
     * directory outside 0 to 3.
     */
    private String GetTitle(int idx){
        if(Current_Directory ==0){
            return m_state_service.GetApexAgm().GetFileName(idx);
        }
        else if(Current_Directory ==1){
            return m_state_service.GetApexAgm().GetONFileName(idx);
        }
        else if(Current_Directory ==2){
            return m_state_service.GetApexAgm().GetOFFFileName(idx);
        }
        else if(Current_Directory ==3){
            return m_state_service.GetApexAgm().GetIROFFFileName(idx);
        }
        return "Error";
    }
}
