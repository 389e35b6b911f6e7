/*
 * Shows the gauge records held by the state service as a column of non-clickable buttons, each
 * labelled with the record's time as UTC text. The buttons are built only after a gauge broadcast
 * sets start_state, and UpdateUi clears that flag, so one broadcast fills the list once. A no-data
 * broadcast shows a toast and closes the screen. onCreate and StateUpdate also call UpdateUi,
 * which does nothing until the service and its Emtx object exist.
 */
package com.talvatra.pigview.device_ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ListActivityMain extends DeviceActivityBase {
    private final static String  TAG2 = "APPLOG2:" + ListActivityMain.class.getSimpleName();

    private TextView status_text;
    ArrayList<Button> list;
    /**
     * Set by the gauge broadcast and cleared at the start of the build, so later state updates do
     * not add the buttons again until another broadcast arrives.
     */
    private boolean start_state = false;
    LinearLayout frame = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e(TAG2, "Creating List UI");

        setContentView(R.layout.sd_listcontent);

        frame = (LinearLayout) findViewById(R.id.btns_layout);

        list = new ArrayList<>();

        status_text  = (TextView) findViewById(R.id.status_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);

        status_text.setVisibility(View.VISIBLE);

        UpdateUi();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void StateUpdate() {
        UpdateUi();
    }

    /**
     * Registers the two gauge actions so HandleAction receives them along with whatever the base
     * class listens for.
     */
    protected void FilterAdditionalIntents(IntentFilter intentFilter)
    {
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_GAUGE");
        intentFilter.addAction("com.talvatra.pigview.StateService.NODATA_GAUGE");
    }

    protected void HandleAction(String action)
    {
        if (action.equals("com.talvatra.pigview.StateService.ACTION_GAUGE")) {
            start_state = true;
            UpdateUi();
        }
        else if (action.equals("com.talvatra.pigview.StateService.NODATA_GAUGE")) {
            Toast.makeText(this, "No Gauge Records...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void UpdateUi(){
        // Until the service is bound both checks return early, and invalidateOptionsMenu is
        // skipped as well.
        if (m_state_service == null) return;
        if (m_state_service.GetEmtx() == null) return;

        if(start_state){
            start_state = false;
            int list_size = m_state_service.GetEmtx().GetGaugeRecTotalSize();

            Log.e(TAG2, "Updating List UI");
            int index = 0;
            Log.e(TAG2,"index = " + index);
            Log.e(TAG2, "list_size = " + list_size);

            for (int i=0; i<list_size; i++){

                Log.e(TAG2,"Adding Button");
                Button btn = new Button(this);
                btn.setClickable(false);
                // The text ignores the device zone, since the zone is forced to UTC; Locale.US
                // keeps the digits and separators fixed.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                btn.setText(formatter.format(m_state_service.GetEmtx().getGaugeRecord(i).GrogTime.getTime()));
                frame.addView(btn);
            }
            // The status text is hidden only once the buttons have been added.
            status_text.setVisibility(View.INVISIBLE);
        }
        invalidateOptionsMenu();
    }
}
