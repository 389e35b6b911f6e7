/*
 * Shows progress, as a bar and a byte count, while a file is downloaded from the device's SD card
 * through the ApexAgm state. The cancel button and the toolbar's up arrow both cancel the download
 * when that state exists, then close the screen. HandleAction reacts to the four actions added in
 * FilterAdditionalIntents: progress redraws, a finished file is rebroadcast locally as
 * ACTION_DWN_COMPLETE before closing, and an error or ended connection closes the screen.
 */
package com.talvatra.pigview.device_ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;

public class SDDialogLoading extends DeviceActivityBase {
    /**
     * Broadcast through LocalBroadcastManager when a file finishes, so any receiver registered for
     * this action learns the download completed.
     */
    public static final String ACTION_DWN_COMPLETE = "com.talvatra.pigview.BluetoothService.ACTION_DWN_COMPLETE";

    private LocalBroadcastManager m_local_broadcast = null;

    private ProgressBar Bar;
    private TextView text;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_dialog_loading);

        text = (TextView) findViewById(R.id.textView54);
        Bar= (ProgressBar) findViewById(R.id.progressBar3);

        Bar.setProgress(0);
        Bar.setVisibility(View.VISIBLE);
        Button cancel= (Button) findViewById(R.id.button14);
        cancel.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The service or ApexAgm state may be absent, in which
                                          // case the checks skip the cancel but the screen still
                                          // closes.
                                          if (m_state_service != null && m_state_service.GetApexAgm() != null) {
                                              m_state_service.GetApexAgm().SDCancel_Download();
                                          }
                               finish();
                              }
                          });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_state_service != null && m_state_service.GetApexAgm() != null) {
                    m_state_service.GetApexAgm().SDCancel_Download();
                }
                finish();
            }
        });
        // UpdateUi draws nothing until m_state_service and ApexAgm exist, so the first visible
        // progress may come from StateUpdate instead.
        UpdateUi();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void StateUpdate() {
        UpdateUi();
    }

    protected void FilterAdditionalIntents(IntentFilter intentFilter) {
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_SD_DOWNUPDATE");

        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_SD_FILEDWN");


        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_SD_ERROR");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_SD_ENDCNX");
    }

    protected void HandleAction(final String action) {
        if (action.equals(
                "com.talvatra.pigview.StateService.ACTION_SD_DOWNUPDATE")) {
            UpdateUi();
        } else if (action.equals(
                "com.talvatra.pigview.StateService.ACTION_SD_FILEDWN")) {
            Toast.makeText(this, "File Downloaded Successfully",
                    Toast.LENGTH_SHORT).show();
            m_local_broadcast = LocalBroadcastManager.getInstance(this);
            Intent intent =
                    new Intent(ACTION_DWN_COMPLETE);
            m_local_broadcast.sendBroadcast(intent);
            finish();
        } else if (action.equals(
                "com.talvatra.pigview.StateService.ACTION_SD_ERROR")) {
            Toast.makeText(this, "File Error. Failed to Download",
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (action.equals(
                "com.talvatra.pigview.StateService.ACTION_SD_ENDCNX")) {
            finish();
        }
    }

    private void UpdateUi() {
        if (m_state_service == null) { return; }
        if (m_state_service.GetApexAgm() == null) { return; }

        // pages are 8192 bytes each
        int page = m_state_service.GetApexAgm().GetSDCurrentFilePage()*8192;
        int filesize =  m_state_service.GetApexAgm().GetSDCurrentFileSize();
        int completefile= (int) (((double) page/m_state_service.GetApexAgm().GetSDCurrentFileSize())*100);
        Bar.setProgress(completefile);
        Bar.setVisibility(View.VISIBLE);
        String progress= "("+
                page+ "/"+ filesize+
                " Bytes)";
        text.setText(progress);

        invalidateOptionsMenu();
    }



}
