/*
 * Shows the transmitter's product options from the state service in ten switches and three number
 * fields, and sends the edited values back through SetOptions. onCreate binds the views and the
 * Set button's listener. StateUpdate fills the views once, on the first update where the service
 * is bound and the options are marked valid. A field that fails to parse cancels the whole send.
 */
package com.talvatra.pigview.device_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;

/**
 * Shows the transmitter's product options and sends them back with SetOptions.
 */
public class EmtxActivityOptions extends DeviceActivityBase {
    private static final String TAG="APPLOG:" + EmtxActivityOptions.class.getSimpleName();

    private Switch AccSw, GyroSw, SGSw, MHGSw, PressSw, TempSw, ExtSw, BattVSw, GeoSw, TimeSw;
    private EditText NumPressTxt, BattTypeTxt, NumSeriesTxt;

    private Button SetBtn;
    /**
     * Stays false until options arrive with valid set, so updates that come before the device
     * reports its options leave the views as they are, and the next update tries again.
     */
    private boolean Initialized=false;

    @Override
    protected void StateUpdate(){
        super.StateUpdate();
        // The service is null until it is bound, so an update before then does nothing.
        if(m_state_service==null) return;
        // The device values are loaded once, so later state broadcasts do not overwrite switches
        // the user has changed but not yet set.
        EmtxState.ProductOptions o = m_state_service.GetEmtx().GetOptions();
        if(Initialized==false && o.valid) {
            AccSw.setChecked(o.Acc);
            GyroSw.setChecked(o.Gyro);
            SGSw.setChecked(o.StdGauge);
            MHGSw.setChecked(o.MultiHitGauge);
            PressSw.setChecked(o.PressureSensor);
            TempSw.setChecked(o.TempSensor);
            ExtSw.setChecked(o.ExternalSwitch);
            BattVSw.setChecked(o.RecordBatteryVoltage);
            GeoSw.setChecked(o.Geometry);
            TimeSw.setChecked(o.TimeOptions);
            NumPressTxt.setText(String.valueOf(o.NumPressureSenors));
            BattTypeTxt.setText(String.valueOf(o.BatteryType));
            NumSeriesTxt.setText(String.valueOf(o.NumSeries));
            Initialized=true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // The layout for this activity.
        setContentView(R.layout.emtx_activity_options);

        AccSw=(Switch)findViewById(R.id.AccSw);
        GyroSw=(Switch)findViewById(R.id.GyroSw);
        SGSw=(Switch)findViewById(R.id.SGSw);
        MHGSw=(Switch)findViewById(R.id.MHGSw);
        PressSw=(Switch)findViewById(R.id.PressSw);
        TempSw=(Switch)findViewById(R.id.TempSw);
        ExtSw=(Switch)findViewById(R.id.ExtSw);
        BattVSw=(Switch)findViewById(R.id.BattVSw);
        GeoSw=(Switch)findViewById(R.id.GeoSw);
        TimeSw=(Switch)findViewById(R.id.TimeSw);
        NumPressTxt=(EditText)findViewById(R.id.NumPressTxt);
        BattTypeTxt=(EditText)findViewById(R.id.BattTypeTxt);
        NumSeriesTxt=(EditText)findViewById(R.id.NumSeriesTxt);

        SetBtn = (Button)findViewById(R.id.SetBtn);
        SetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the service is bound is ignored, with nothing sent.
                if(m_state_service==null) return;
                short numPress, battType, numSeries;
                // All three fields are parsed before anything is sent, so one bad field, such as
                // "abc" or "40000" (above Short's 32767), throws NumberFormatException and the tap
                // returns silently with nothing sent.
                try {
                    numPress = ReadShort(NumPressTxt);
                    battType = ReadShort(BattTypeTxt);
                    numSeries = ReadShort(NumSeriesTxt);
                } catch (NumberFormatException e) {
                    return;
                }
                // The arguments follow SetOptions' parameter order, ten switch states and then the
                // three numbers, so swapping two of them would send a value under the wrong
                // option.
                m_state_service.GetEmtx().SetOptions(AccSw.isChecked(), GyroSw.isChecked(), SGSw.isChecked(),
                        MHGSw.isChecked(), PressSw.isChecked(), TempSw.isChecked(), ExtSw.isChecked(),
                        BattVSw.isChecked(), GeoSw.isChecked(), TimeSw.isChecked(),
                        numPress, battType, numSeries);
            }
        });
    }

    // An empty field reads as 0, as in the EmtxActivityMain dialogs.
    private short ReadShort(EditText txt){
        String str = txt.getText().toString();
        // Short.parseShort accepts a leading sign, so "-1" gives -1, but surrounding spaces such
        // as " 5" throw.
        return str.equals("") ? 0 : Short.parseShort(str);
    }
}
