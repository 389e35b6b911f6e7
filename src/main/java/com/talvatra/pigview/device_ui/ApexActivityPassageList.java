/*
 * Shows one button per passage held by the ApexAgmState from the state service, with the newest
 * passage at the top of the layout. UpdateUi runs on create, on every state update and on the
 * passage-list-update broadcast. It adds buttons only for passages beyond the count already shown
 * and then relabels every button from the current passage data. Tapping a button opens the passage
 * plot activity for that passage. On destroy it calls UpdatePlotState(false) on the AGM state when
 * both the service and the state exist.
 */
package com.talvatra.pigview.device_ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.ApexAgmState;

import java.util.ArrayList;

public class ApexActivityPassageList extends DeviceActivityBase {
    LinearLayout frame = null;
    ScrollView frame2 = null;
    TextView m_no_plots_text;
    Button[] Array = new Button[10];
    /**
     * Number of passages that already have a button; it only grows, so earlier buttons are never
     * removed or re-created.
     */
    int index = 0;
    /**
     * Buttons in creation order, so position i in this list is the button for passage i.
     */
    ArrayList<Button> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Prepare default intent stuff
        super.onCreate(savedInstanceState);

        //Set content for Activity
        setContentView(R.layout.emrx_activity_passagelist);

        frame = (LinearLayout)findViewById(R.id.plots_layout_psg);
        list = new ArrayList<Button>();
        m_no_plots_text = (TextView)findViewById(R.id.textView25);

        UpdateUi();
    }

    /**
     * id is the passage index. The view is inserted at position 0, so the newest button shows
     * first, while the list appends so list position still equals id.
     */
    public void AddNewButton(int id){
        Button newButton = new Button(this);
        String buttonText = String.format("%d", id);
        newButton.setText(buttonText);
        newButton.setId(id);
        frame.addView(newButton,0);
        list.add(newButton);
    }

    /**
     * Rewrites every button's label from passage i, e.g. freq 0, count 3, 14h 5m 9s gives
     * "Magnetic Passage Detection # 3 UTC: 14:5:9", since the time fields are not zero-padded. It
     * relies on m_state_service being non-null, which UpdateUi checks before calling it.
     */
    public void updatelist()
    {
        for(int i = 0; i < list.size(); i++)
        {
            Button button = list.get(i);
            ApexAgmState apexAgm = m_state_service.GetApexAgm();
            ApexAgmState.PassageData pass = apexAgm.GetList(i);
            String name = "";
            if (pass.detection_freq == 0 )
                name = "Magnetic Passage ";
            else
                name = String.format("%d", pass.detection_freq)+" Hz Passage ";
            String int1 =  String.format("%d",pass.detection_cnt);
            String date = "Detection # "+int1 + " UTC: " + String.format("%d", pass.detection_hour)+":"+String.format("%d",pass.detection_min)+":"+String.format("%d",pass.detection_sec);
            name+=date;
            button.setText(name);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // the button id is the passage index
                    int num = v.getId();

                    // The "key" extra carries the passage index read from the button id.
                    Intent mpi = new Intent(ApexActivityPassageList.this, ApexActivityPassagePlot.class);
                    mpi.putExtra("key", num);
                    startActivity(mpi);
                }
            });
        }

    }

    @Override
    public void onDestroy(){
        if (m_state_service != null) {
            ApexAgmState apexAgm = m_state_service.GetApexAgm();
            if (apexAgm != null)
                apexAgm.UpdatePlotState(false);
        }
        super.onDestroy();
    }

    @Override
    /**
     * Called by DeviceActivityBase when new state is available
     */
    protected void StateUpdate() {
        //Update custom elements here
        UpdateUi();
    }

    @Override
    /**
     * Called by superclass DeviceActivityBase to filter Activity specific intents
     */
    protected void FilterAdditionalIntents(IntentFilter filter) {
        //Add custom filtered intents here
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");
    }

    @Override
    /**
     * Called by superclass DeviceActivityBase to handle intent that this activity listenes for
     */
    protected void HandleAction(String action) {
        //Process custom intent actions here

        if(action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE")) {
            UpdateUi();
        }
    }

    /**
     * Update the class elements that are utilized by the custom Ui
     */
    private void UpdateUi()
    {
        // With no service or no AGM state yet nothing is shown; the list fills on a later
        // StateUpdate or broadcast.
        if(m_state_service == null)
            return ;

        ApexAgmState apexAgm = m_state_service.GetApexAgm();
        if(apexAgm == null)
            return;

        // The "no plots" text is hidden as soon as at least one passage exists.
        int ListSize = apexAgm.GetListSize();
        if(ListSize > 0)
        {
            m_no_plots_text.setVisibility(View.GONE);//Hide This
        }
        else
        {
            m_no_plots_text.setVisibility(View.VISIBLE);
        }

        // add a button for each passage not shown yet
        while(index < ListSize)
        {
            // Incrementing first makes the new button's id index-1, e.g. index 0 with ListSize 2
            // adds buttons 0 and 1 and leaves index at 2. updatelist relabels all buttons on each
            // pass.
            index++;
            AddNewButton(index-1);
            updatelist();
        }
        // Asks the system to rebuild the options menu after the list changes.
        invalidateOptionsMenu();

    }
}
