/*
 * Shows and edits the secondary transmit settings of an EMTX device as a list of property rows.
 * onCreate connects the RecyclerView to the Properties adapter and builds each row once, with a
 * listener. StateUpdate overrides the base class hook and is also called after a mode choice. It
 * reads the device's DevTxCtrl from m_state_service and decides which rows are listed and what
 * state text they show. Row listeners open dialogs (number pickers, a mode list, a length entry)
 * whose Set buttons push the new value to EmtxState setters. m_state_service must be connected
 * before any listener fires, because each listener uses it without a null check.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.ui_utils.Properties;
import com.talvatra.pigview.ui_utils.Properties.PropertyClick;
import com.talvatra.pigview.ui_utils.Properties.PropertyToggle;

public class EmtxActivityCtrlSecondaryTx extends DeviceActivityBase
{
    private final static String TAG = "APPLOG:" + EmtxActivityCtrlTx.class.getSimpleName();
    /**
     * Adapter for the RecyclerView. It holds only the rows StateUpdate has added, so hiding a
     * setting means removing its row here rather than hiding a view.
     */
    protected Properties m_properties = new Properties();
    private RecyclerView m_properties_recycler_view;

    /**
     * Row objects are created once in onCreate and reused on every StateUpdate. That method only
     * rewrites their state text and toggle flags, and adds or removes them from m_properties.
     */
    private PropertyToggle m_prop_en;
    private PropertyToggle m_prop_duty_cycle;
    private PropertyClick m_prop_mode;
    private PropertyClick m_prop_amp;
    private PropertyClick m_prop_freqA;
    private PropertyClick m_prop_freqB;
    private PropertyClick m_prop_freqC;
    private PropertyClick m_prop_on_time;
    private PropertyClick m_prop_off_time;
    private PropertyClick m_prop_pulse_length;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.device_activity_ctrl);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Transmitter Secondary Settings");
        getSupportActionBar().setSubtitle("");

        // The divider follows the layout manager's orientation, which is vertical by default, so
        // rows are separated by horizontal lines.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        m_properties_recycler_view = (RecyclerView)findViewById(R.id.activity_recycler_view);
        m_properties_recycler_view.setLayoutManager(layoutManager);
        m_properties_recycler_view.addItemDecoration(
                new DividerItemDecoration(m_properties_recycler_view.getContext(),
                        layoutManager.getOrientation()));
        // The rows built below are not added here; StateUpdate adds them once device state is
        // available.
        m_properties_recycler_view.setAdapter(m_properties);

        m_prop_en = new PropertyToggle();
        m_prop_en.sort_order = 0;
        m_prop_en.name = "Secondary Transmit Enable";
        m_prop_en.desc = "Transmit a specified magnetic signal.";
        m_prop_en.icon_resid = 0;
        // This only sends the request. The toggle and the dependent rows change when StateUpdate
        // next reads ntfy_en.
        m_prop_en.toggle_listener = new PropertyToggle.ToggleListener()
        {
            @Override
            public void OnToggle(boolean enable)
            {
                EmtxActivityCtrlSecondaryTx.this.m_state_service.GetEmtx().SetTxNtfyEnable(enable);
            }
        };


        m_prop_mode = new PropertyClick();
        m_prop_mode.sort_order = 1;
        m_prop_mode.name = "Transmission Mode";
        m_prop_mode.desc = "One mode needs to be selected";
        m_prop_mode.icon_resid = R.drawable.freq;
        m_prop_mode.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ModeClicked();
            }
        };


        m_prop_freqA = new PropertyClick();
        m_prop_freqA.sort_order = 2;
        m_prop_freqA.name = "Frequency A";
        m_prop_freqA.desc = "Transmit frequency when transmitter is enabled.";
        m_prop_freqA.icon_resid = R.drawable.freq;
        // The three frequency rows share one picker dialog and differ only in the DialogType they
        // pass. That type selects the current value shown and the slot index sent with SetTxFreq2.
        m_prop_freqA.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.FREQA);
            }
        };

        m_prop_freqB  = new PropertyClick();
        m_prop_freqB.sort_order = 3;
        m_prop_freqB.name = "Frequency B";
        m_prop_freqB.desc = "Transmit frequency when transmitter is enabled.";
        m_prop_freqB.icon_resid = R.drawable.freq;
        m_prop_freqB.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.FREQB);
            }
        };

        m_prop_freqC = new PropertyClick();
        m_prop_freqC.sort_order = 4;
        m_prop_freqC.name = "Frequency C";
        m_prop_freqC.desc = "Transmit frequency when transmitter is enabled.";
        m_prop_freqC.icon_resid = R.drawable.freq;
        m_prop_freqC.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.FREQC);
            }
        };

        m_prop_amp = new PropertyClick();
        m_prop_amp.sort_order = 5;
        m_prop_amp.name = "Amplitude";
        m_prop_amp.desc = "Transmit amplitude when transmitter is enabled.";
        m_prop_amp.icon_resid = R.drawable.amp;
        m_prop_amp.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.AMP);
            }
        };

        m_prop_duty_cycle = new PropertyToggle();
        m_prop_duty_cycle.sort_order = 6;
        m_prop_duty_cycle.name = "Duty Cycle";
        m_prop_duty_cycle.desc = "Enables transmitter on/off duty cycle.";
        m_prop_duty_cycle.icon_resid = R.drawable.duty;
        // Unlike the enable toggle, this goes through DutyCyleToggle, which chooses on and off
        // times instead of sending the boolean itself.
        m_prop_duty_cycle.toggle_listener = new PropertyToggle.ToggleListener()
        {
            @Override
            public void OnToggle(boolean state)
            {
                EmtxActivityCtrlSecondaryTx.this.DutyCyleToggle(state);
            }
        };

        m_prop_on_time = new PropertyClick();
        m_prop_on_time.sort_order = 7;
        m_prop_on_time.name = "Duty Cycle On Time";
        m_prop_on_time.desc = "Duty cycle active transmit time.";
        m_prop_on_time.icon_resid = R.drawable.duty;
        m_prop_on_time.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.ON_TIME);
            }
        };

        m_prop_off_time = new PropertyClick();
        m_prop_off_time.sort_order = 8;
        m_prop_off_time.name = "Duty Cycle Off Time";
        m_prop_off_time.desc = "Duty cycle inactive transmit time.";
        m_prop_off_time.icon_resid = R.drawable.duty;
        m_prop_off_time.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreateNumberPickerDialog(DialogType.OFF_TIME);
            }
        };


        m_prop_pulse_length = new PropertyClick();
        m_prop_pulse_length.sort_order = 9;
        m_prop_pulse_length.name = "Pulse Length";
        // Left empty here; StateUpdate fills in the description when it shows this row.
        m_prop_pulse_length.desc = "";
        m_prop_pulse_length.icon_resid = R.drawable.duty;
        m_prop_pulse_length.click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LengthClicked();
            }
        };


    }

    /**
     * Turning duty cycle on sets both on and off times to 1000 ms. Turning it off sets both to 0,
     * which is how StateUpdate recognises duty cycle as disabled. The 60000 cap below is kept for
     * mode 0 and for any mode not listed.
     */
    void DutyCyleToggle(boolean enable)
    {
        if(enable) {
            int max_length= 60000;
            EmtxState.DevTxCtrl txctrl = m_state_service.GetEmtx().GetTxCtrl();

            // Modes 1, 2 and 4 cap the pulse length at 150, and modes 3 and 5 cap it at 100.
            if (txctrl.ModeS == 1 || txctrl.ModeS == 2 || txctrl.ModeS == 4) {
                max_length = 150;
            }

            if (txctrl.ModeS == 3 || txctrl.ModeS == 5) {
                max_length = 100;
            }

            // A stored lengthMPSS above the cap is sent back at the cap, in one call together with
            // the 1000 ms times. For example, mode 3 with lengthMPSS 250 sends
            // SetTxOnOFFTimeDelta(1000, 1000, 100, 1). Otherwise the length is left alone and only
            // the two times are set.
            if (txctrl.lengthMPSS > max_length) {
                m_state_service.GetEmtx().SetTxOnOFFTimeDelta(1000, 1000, max_length, 1);
            }else {

                m_state_service.GetEmtx().SetTxNtfyOnTime(1000);
                m_state_service.GetEmtx().SetTxNtfyOffTime(1000);
            }
        }else {
            m_state_service.GetEmtx().SetTxNtfyOnTime(0);
            m_state_service.GetEmtx().SetTxNtfyOffTime(0);
        }

    }

    @Override
    protected void StateUpdate()
    {
        super.StateUpdate();

        // Before the service connects there is nothing to show, so the rows stay as they are.
        if(m_state_service == null)
            return;

        // The shared layout's status text is not used on this screen.
        View status_txv = findViewById(R.id.status_text);
        status_txv.setVisibility(View.GONE);




        EmtxState emtx = m_state_service.GetEmtx();
        if(emtx == null)
            return;
        EmtxState.DevTxCtrl tx = emtx.GetTxCtrl();

        // A missing or invalid Tx block ends the activity with a toast, since none of the rows can
        // be filled in.
        if(tx == null)
        {
            Log.e(TAG, "Device state service connected, but does not contain a emtx device.");
            Toast.makeText(this, "Error: Unexpected device state.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else if(tx.valid != true)
        {
            Log.e(TAG, "Device state service connected, but Tx is not valid.");
            Toast.makeText(this, "Error: Unexpected deivce state.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Once past the checks the enable row is listed every time; all other rows depend on
        // ntfy_en and the secondary mode below.
        m_properties.Add(m_prop_en);
        if(tx.ntfy_en == true)
        {
            m_prop_en.toggle_state = true;
            m_prop_en.state = "Enabled";


            // Frequencies are held in hundredths of a hertz, so ntfy_freq 1500 shows as 15.0 Hz.
            m_prop_freqA.state = String.format("%.1f Hz",
                    (float)tx.ntfy_freq/100.0);
            m_prop_amp.state = String.format("%d%%", tx.ntfy_amp);

            // Either time at zero counts as duty cycle off, matching the zeros DutyCyleToggle
            // sends when disabling. In that case both time rows are removed.
            if(tx.ntfy_on_time == 0 || tx.ntfy_off_time == 0)
            {
                m_prop_duty_cycle.toggle_state = false;
                m_prop_duty_cycle.state = "Disabled";
                m_properties.Remove(m_prop_on_time);
                m_properties.Remove(m_prop_off_time);
            }
            else
            {
                m_prop_duty_cycle.toggle_state = true;
                m_prop_duty_cycle.state = "Enabled";
                m_prop_on_time.state = String.format("%d ms", tx.ntfy_on_time);
                m_prop_off_time.state = String.format("%d ms", tx.ntfy_off_time);
                m_properties.Add(m_prop_on_time);
                m_properties.Add(m_prop_off_time);
            }

            m_properties.Add(m_prop_mode);
            m_properties.Add(m_prop_freqA);

            m_properties.Add(m_prop_amp);
            m_properties.Add(m_prop_duty_cycle);



            // ModeS decides how many frequency rows show: mode 0 shows only A, modes 1, 2 and 4
            // add B, and modes 3 and 5 add B and C. Any other value leaves the B and C rows as the
            // previous update left them.
            if(tx.ModeS == 0)
            {
                m_properties.Remove(m_prop_freqB);
                m_properties.Remove(m_prop_freqC);

            }
            else if(tx.ModeS == 1 || tx.ModeS == 2 || tx.ModeS == 4)
            {
                m_properties.Add(m_prop_freqB);
                Log.v(TAG, "Adding Freq B");
                m_prop_freqB.state = String.format("%.1f Hz",
                        (float)tx.freqBS/100.0);
                m_prop_amp.state = String.format("%d%%", tx.ntfy_amp);
                m_properties.Remove(m_prop_freqC);

            }
            else if(tx.ModeS == 3 || tx.ModeS == 5)
            {
                m_properties.Add(m_prop_freqB);
                m_properties.Add(m_prop_freqC);
                Log.v(TAG, "Adding Freq B");
                Log.v(TAG, "Adding Freq C");
                m_prop_freqB.state = String.format("%.1f Hz",(float)tx.freqBS/100.0);
                m_prop_amp.state = String.format("%d%%", tx.ntfy_amp);
                m_prop_freqC.state = String.format("%.1f Hz",(float)tx.freqCS/100.0);
                m_prop_amp.state = String.format("%d%%", tx.ntfy_amp);

            }

            // The pulse length row appears only in modes 1, 4 and 5, and its value is shown with
            // an ms suffix.
            if(tx.ModeS == 1 || tx.ModeS == 4 || tx.ModeS == 5)
            {

                m_properties.Add(m_prop_pulse_length);
                m_prop_pulse_length.desc = "transmit pulse length";
                m_prop_pulse_length.state = tx.lengthMPSS + "ms";


            }
            else
            {
                m_properties.Remove(m_prop_pulse_length);
            }

            // A ModeS of 6 or more leaves the mode row's previous label in place.
            if(tx.ModeS < 6)
            {
                String modetxt = EmtxState.TXMODES[tx.ModeS].toString();
                m_prop_mode.state = modetxt;
            }
        }
        else
        {
            // With transmit disabled, every row except the enable toggle is removed, whatever the
            // mode.
            m_prop_en.toggle_state = false;
            m_prop_en.state = "Disabled";
            m_properties.Remove(m_prop_mode);
            m_properties.Remove(m_prop_freqA);
            m_properties.Remove(m_prop_freqB);
            m_properties.Remove(m_prop_freqC);
            m_properties.Remove(m_prop_amp);
            m_properties.Remove(m_prop_duty_cycle);
            m_properties.Remove(m_prop_on_time);
            m_properties.Remove(m_prop_off_time);
            m_properties.Remove(m_prop_pulse_length);
        }
        // The list is told of the changes once, after all the adds and removes above.
        m_properties.NotifyPropertiesChanged();

    }

    /**
     * Builds the picker dialog for frequencies, amplitude and duty cycle times. The first branch
     * sets the range and labels by kind; the switch then sets the title, the starting value and
     * what the Set button sends. The picker is read only when Set is pressed, so scrolling and
     * then dismissing sends nothing.
     */
    private void CreateNumberPickerDialog(DialogType dialog_type)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.dialog_set_frequency, null);
        NumberPicker picker = (NumberPicker) v.findViewById(R.id.frequency_picker);
        EmtxState.DevTxCtrl tx = m_state_service.GetEmtx().GetTxCtrl();
        alert.setView(v);
        picker.setLongClickable(false);



        // Frequency picker values 10 to 30 are whole hertz. The 21 labels map index i to i+10 Hz,
        // and Set multiplies by 100, so picking 15 sends 1500.
        if(dialog_type == DialogType.FREQA || dialog_type == DialogType.FREQB || dialog_type == DialogType.FREQC)
        {
            picker.setMinValue(10);
            picker.setMaxValue(30);

            String display_values[] = new String[21];
            for(int i = 0; i < display_values.length; i++)
            {
                display_values[i] = String.format("%d Hz", i+10);
            }
            picker.setDisplayedValues(display_values);
        }
        else if(dialog_type == DialogType.AMP)
        {
            // Only the maximum is set, so the picker keeps NumberPicker's default minimum of 0,
            // and the 101 labels cover 0% to 100%.
            picker.setMaxValue(100);

            String display_values[] = new String[101];
            for(int i = 0; i < display_values.length; i++)
            {
                display_values[i] = String.format("%d%%", i);
            }
            picker.setDisplayedValues(display_values);
        }
        else
        {
            // On and off times move in steps of 100 ms. Picker values 1 to 100 are labelled 100 ms
            // to 10000 ms, so picker value 5 sends 500.
            picker.setMinValue(1);
            picker.setMaxValue(100);

            String display_values[] = new String[100];
            for(int i = 0; i < display_values.length; i++)
            {
                display_values[i] = String.format("%d ms", (i+1)*100);
            }
            picker.setDisplayedValues(display_values);
        }



        switch (dialog_type)
        {
            case FREQA:
            {
                //Frequency
                alert.setTitle("Set Transmit Frequency");
                // The stored value is divided by 100 using integer division, so 1550 opens the
                // picker at 15.
                picker.setValue(tx.ntfy_freq/100);
                alert.setPositiveButton("Set",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        // The second argument picks the frequency slot: 0 for A here, 1 for B and
                        // 2 for C in the cases below.
                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100,0, 1);


                    }
                });
                break;
            }
            case FREQB:
            {
                alert.setTitle("Set Transmit Frequency");
                picker.setValue(tx.freqBS/100);
                alert.setPositiveButton("Set",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100,1, 1);

                    }
                });
                break;
            }
            case FREQC:
            {
                alert.setTitle("Set Transmit Frequency");
                picker.setValue(tx.freqCS/100);

                alert.setPositiveButton("Set",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100,2,1);


                    }
                });
                break;
            }
            case AMP:
            {
                alert.setTitle("Set Transmit Amplitude");
                picker.setValue(tx.ntfy_amp);

                alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        m_state_service.GetEmtx().SetTxNtfyAmp(picker.getValue());
                    }
                });
                break;
            }
            case ON_TIME:
            {
                alert.setTitle("Set Transmit Duty Cycle On Time");
                picker.setValue(tx.ntfy_on_time/100);

                alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The on time is sent together with CheckDelta's share of it. For 1200 ms,
                        // mode 3 sends 1200 and 400, and mode 2 sends 1200 and 600.
                        m_state_service.GetEmtx().SetTxOnTime_AND_Delta(picker.getValue()*100, CheckDelta(picker.getValue()*100), 1);
                    }
                });
                break;
            }
            case OFF_TIME:
            {
                alert.setTitle("Set Transmit Duty Cycle Off Time");
                picker.setValue(tx.ntfy_off_time/100);

                alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The off time is sent alone, with no delta and no trailing argument.
                        m_state_service.GetEmtx().SetTxNtfyOffTime(picker.getValue()*100);
                    }
                });
                break;
            }
        }

        alert.show();
    }

    /**
     * The list opens checked at the current ModeS. Picking an entry sends SetMode at once, with no
     * Set button, then calls StateUpdate to refresh the rows from whatever the service holds at
     * that moment.
     */
    private void ModeClicked()
    {
        EmtxState.DevTxCtrl tx = m_state_service.GetEmtx().GetTxCtrl();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Select Secondary Mode");
        alert.setSingleChoiceItems(EmtxState.TXMODES, tx.ModeS,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                m_state_service.GetEmtx().SetMode((short)whichButton, 1);
                dialog.dismiss();
                StateUpdate();
            }
        });
        // Cancelling leaves the mode unchanged.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        });
        alert.show();
    }

    /**
     * Asks for the pulse length as typed text, with a limit that depends on the duty cycle on time
     * and the mode. The limit is worked out twice: once for the hint when the dialog opens, and
     * again from fresh state when Set is pressed. The check therefore uses the values current at
     * that time.
     */
    private void LengthClicked()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        EmtxState.DevTxCtrl tx = m_state_service.GetEmtx().GetTxCtrl();
        int max_length = 60000;
        LayoutInflater li = getLayoutInflater();
        final View v = li.inflate(R.layout.emtx_dialog_lengthval, null);
        TextView pulse_Length_txt;

        final EditText lengthEdit;

        alert.setView(v);


        pulse_Length_txt = (TextView)v.findViewById(R.id.textView_Pulse);
        lengthEdit = (EditText)v.findViewById(R.id.editTextNumber4);

        /*Using this length as a part of an if/else statement for the pop-up dialog*/
        max_length = 60000;

        // The limit is a share of the on time only while duty cycle is on. An on time of 1000 ms
        // gives 500 in modes 1, 2 and 4, and 333 in modes 3 and 5 after integer division. With
        // duty cycle off, or in mode 0, the limit stays 60000.
        if(tx.ntfy_on_time != 0 && tx.ntfy_off_time != 0)
        {
            if(tx.ModeS == 1) {
                max_length = tx.ntfy_on_time / 2;
            }else if(tx.ModeS == 2 || tx.ModeS == 4) {
                max_length = tx.ntfy_on_time / 2;
            }else if(tx.ModeS == 3 || tx.ModeS == 5) {
                max_length = (tx.ntfy_on_time/3);
            }
        }


        lengthEdit.setHint(String.format("Enter a value between %d - %d",0,max_length));

        // Mode 1 labels the value a period; every other mode calls it a step length.
        if(tx.ModeS == 1)
        {
            alert.setTitle("Swept Frequency");
            pulse_Length_txt.setText("Period:  ");
        }
        else
        {
            alert.setTitle("Step Frequency");

            pulse_Length_txt.setText("Step Length:  ");

        }


        alert.setPositiveButton("Set", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String temp_start = lengthEdit.getText().toString();
                int startup_int = 0;
                // Empty input becomes 0. Text that does not parse as an int becomes
                // Integer.MAX_VALUE, which is above any limit here and so is rejected by the check
                // below.
                if(temp_start.equals("")) {
                    startup_int = 0;
                }else{
                    try {
                        startup_int = Integer.parseInt(temp_start);
                    } catch (NumberFormatException e) {
                        startup_int = Integer.MAX_VALUE;
                    }
                }

                int max_length = 60000;
                EmtxState.DevTxCtrl tx = m_state_service.GetEmtx().GetTxCtrl();

                if(tx.ntfy_on_time != 0 && tx.ntfy_off_time != 0)
                {
                    if(tx.ModeS == 1 || tx.ModeS == 2 || tx.ModeS == 4) {
                        max_length = tx.ntfy_on_time / 2;
                    }
                    else if(tx.ModeS == 3 || tx.ModeS == 5) {
                        max_length = (tx.ntfy_on_time/3);
                    }

                }

                // A value over the limit only shows a toast; the dialog has already closed and
                // nothing is sent.
                if(startup_int > max_length)
                {
                    Toast.makeText(EmtxActivityCtrlSecondaryTx.this, String.format("Invalid Startup Time. Enter Value Between 0 - %d",max_length), Toast.LENGTH_LONG).show();
                }else {
                    // Accepted values go to SetStepSize with the same trailing 1 passed to SetMode
                    // and SetTxFreq2.
                    m_state_service.GetEmtx().SetStepSize(startup_int, 1);

                }


            }
        });
        alert.show();
    }

    // Splits the on time across the frequencies of the current secondary mode.
    private int CheckDelta(int value)
    {
        EmtxState.DevTxCtrl tx = m_state_service.GetEmtx().GetTxCtrl();
        int new_value = 0;

        // Modes outside 1 to 5 return 0, and the division truncates, so 1000 ms in mode 3 gives
        // 333.
        if(tx.ModeS == 1 || tx.ModeS == 2 || tx.ModeS == 4 )
        {
            new_value = value / 2;
        }
        else if(tx.ModeS == 3 || tx.ModeS == 5)
        {
            new_value = value / 3;
        }
        int test  = tx.lengthMPS;
        return(new_value);

    }


    /**
     * Selects which setting CreateNumberPickerDialog edits. The pulse length row opens
     * LengthClicked instead of this picker.
     */
    private enum DialogType
    {
        FREQA,
        FREQB,
        FREQC,
        AMP,
        ON_TIME,
        OFF_TIME,
        PULSE_LENGTH,
    }

}
