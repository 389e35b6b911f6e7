/*
 * Shows and edits the AGM's sound options: beeps on trigger, on detection and periodic,
 * three-press start, and a volume chosen from a radio group. StateUpdate runs from the base class
 * on resume, on service connection and on each state broadcast. It copies the device values into
 * the controls once, then stops, so later updates don't undo the user's edits. The Set button
 * writes every option back to the AGM through the state service in three calls.
 */
package com.talvatra.pigview.device_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.talvatra.pigview.R;
import com.talvatra.pigview.ui_utils.Properties;

public class ApexSoundsNotificationsActivity extends DeviceActivityBase {
    private static final String TAG="APPLOG:" + EmtxActivityCtrlTx.class.getSimpleName();

    protected Properties m_properties=new Properties();

    private Switch AGMTriggeredSw;
    private Switch AGMDetectionSw;
    private Switch AGMPeriodicSw;
    private RadioGroup BTVolume;
    private Switch ThreePressStartSwitch;

    private Button SetBtn;
    /**
     * Volume index, used as the position of a RadioButton within BTVolume.
     */
    private int VolIdx=0;
    @Override
    protected void StateUpdate(){
        super.StateUpdate();
        // onResume can call this before the service is bound; seeding waits until it is.
        if(m_state_service==null) return;
        if(Initialized==false) {
            VolIdx= m_state_service.GetApexAgm().GetDetectionVolume();
            // The device's volume value picks a child by position, so the order of buttons in the
            // layout must match the device's volume numbering; for example 2 checks the third
            // button.
            RadioButton b = (RadioButton) BTVolume.getChildAt((VolIdx));
            b.setChecked(true);
            if(  m_state_service.GetApexAgm().GetThreePressStart() ) ThreePressStartSwitch.setChecked(true);
            else ThreePressStartSwitch.setChecked(false);

            if( m_state_service.GetApexAgm().GetBeepOnTrig() ) AGMTriggeredSw.setChecked(true);
            else AGMTriggeredSw.setChecked(false);

            if(m_state_service.GetApexAgm().GetBeepOnDet() )  AGMDetectionSw.setChecked(true);
            else AGMDetectionSw.setChecked(false);

            if( m_state_service.GetApexAgm().GetBeepOnPrd() ) AGMPeriodicSw.setChecked(true);
            else AGMPeriodicSw.setChecked(false);

            // Set only after every control has been seeded from the device.
            Initialized=true;
        }
    }

    /**
     * False until StateUpdate has copied the device settings into the controls.
     */
    private boolean Initialized=false;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // The layout for this activity.
        setContentView(R.layout.agm_sounds_notifications);


        // Switch ids map to beep settings here: AccSw drives trigger beeps, GyroSw detection beeps
        // and SGSw periodic beeps.
        AGMTriggeredSw = (Switch)findViewById(R.id.AccSw);
        AGMTriggeredSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        AGMDetectionSw = (Switch)findViewById(R.id.GyroSw);
        AGMDetectionSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        AGMPeriodicSw=(Switch)findViewById(R.id.SGSw);

        BTVolume=(RadioGroup)findViewById(R.id.AGMNotificationBToothAudioGroup);

        ThreePressStartSwitch=(Switch)findViewById(R.id.SwThreeButtonStart);

        SetBtn = (Button)findViewById(R.id.SetBtn);
        SetBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switch states are read before the service check, but nothing is applied unless
                // the service is bound.
                boolean isAGMTrigChecked,isAGMDetChecked,isAGMPrdChecked;
                isAGMTrigChecked=AGMTriggeredSw.isChecked();
                isAGMDetChecked=AGMDetectionSw.isChecked();
                isAGMPrdChecked=AGMPeriodicSw.isChecked();

                // m_state_service is null until onServiceConnected runs, so nothing is
                // sent before then.
                if(m_state_service==null) return;
                if (ThreePressStartSwitch.isChecked())m_state_service.GetApexAgm().SetThreePressStart(true);
                else  m_state_service.GetApexAgm().SetThreePressStart(false);

                // All three beep flags go to the device in one call, in trigger, detection,
                // periodic order.
                m_state_service.GetApexAgm().SetBeep(isAGMTrigChecked,isAGMDetChecked,isAGMPrdChecked);

                // Sends the position of the checked button within the group, the reverse of the
                // lookup in StateUpdate.
                m_state_service.GetApexAgm().SetDetectionVolume(BTVolume.indexOfChild(findViewById(BTVolume.getCheckedRadioButtonId())) );
            }
        });

    }



}
