/*
 * Activity that shows and edits the primary transmitter settings as a list of property rows in a
 * RecyclerView backed by a Properties adapter. onCreate builds every row and its listener once;
 * StateUpdate then reads the transmitter control block from m_state_service, fills in each row's
 * state text, and adds or removes rows according to the enable flag, the duty-cycle times and
 * ModeP. Tapping a row opens a number picker, a mode list or a text-entry dialog whose Set button
 * writes through the EmtxState setters. The dialogs read the current control block when they open,
 * and the length dialog reads it again when Set is pressed.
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

public class EmtxActivityCtrlPrimaryTx extends DeviceActivityBase {
    private static final String TAG = "APPLOG:" + EmtxActivityCtrlTx.class.getSimpleName();

    private RecyclerView m_properties_recycler_view; // UI
    private Properties.PropertyToggle m_prop_en;
    private Properties.PropertyClick m_prop_mode;
    private Properties.PropertyClick m_prop_amp;
    private Properties.PropertyToggle m_prop_duty_cycle;
    private Properties.PropertyClick  m_prop_on_time;
    private Properties.PropertyClick  m_prop_off_time;
    private Properties.PropertyClick m_prop_freqA;
    private Properties.PropertyClick m_prop_freqB;
    private Properties.PropertyClick m_prop_freqC;
    private Properties.PropertyClick m_prop_pulse_length;

    /**
     * Adapter for the RecyclerView; the row fields above are reused on each StateUpdate and only
     * added to or removed from this list.
     */
    protected Properties m_properties = new Properties();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // The content view must be set before findViewById, and setSupportActionBar must run
        // before getSupportActionBar, or the calls below would get null.
        setContentView(R.layout.device_activity_ctrl);
        Toolbar toolbar = findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Transmitter Primary Settings");
        getSupportActionBar().setSubtitle("");

        LinearLayoutManager layout_manager = new LinearLayoutManager(this);
        m_properties_recycler_view = findViewById(R.id.activity_recycler_view);
        m_properties_recycler_view.setLayoutManager(layout_manager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                m_properties_recycler_view.getContext(),
                layout_manager.getOrientation());
        m_properties_recycler_view.addItemDecoration(dividerItemDecoration);
        // The adapter is attached while still empty; rows only appear once StateUpdate adds them.
        m_properties_recycler_view.setAdapter(m_properties);

            // EN
            m_prop_en = new Properties.PropertyToggle();
            // Each row gets a distinct sort_order, 0 to 9, in the order the rows are declared
            // here.
            m_prop_en.sort_order = 0;
            m_prop_en.name = "Primary Transmit Enable";
            m_prop_en.desc = "Transmit a specified magnetic signal.";
            m_prop_en.icon_resid = 0;
            m_prop_en.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
                @Override
                public void OnToggle(boolean state) {
                    // Writes the enable flag straight to the device state; this listener does not
                    // change the visible rows itself.
                    m_state_service.GetEmtx().SetTxEnable(state);
                }
            };

            //Mode
            m_prop_mode = new Properties.PropertyClick();
            m_prop_mode.sort_order = 1;
            m_prop_mode.name = "Transmission Mode";
            m_prop_mode.desc = "One mode needs to be selected";
            m_prop_mode.icon_resid = R.drawable.freq;
            m_prop_mode.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the single-choice mode list in ModeClicked.
                    ModeClicked();  // Call local method UI stuff
                }
            };
    
            // FREQ A
            m_prop_freqA = new Properties.PropertyClick();
            m_prop_freqA.sort_order = 2;
            m_prop_freqA.name = "Frequency A";
            m_prop_freqA.desc = "Transmit frequency when transmitter is enabled.";
            m_prop_freqA.icon_resid = R.drawable.freq;
            m_prop_freqA.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.FREQA);
                }
            };

            // FREQ B
            m_prop_freqB = new Properties.PropertyClick();
            m_prop_freqB.sort_order = 3;
            m_prop_freqB.name = "Frequency B";
            m_prop_freqB.desc = "Transmit frequency when transmitter is enabled.";
            m_prop_freqB.icon_resid = R.drawable.freq;
            m_prop_freqB.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.FREQB);
                }
            };

            // FREQ C
            m_prop_freqC = new Properties.PropertyClick();
            m_prop_freqC.sort_order = 4;
            m_prop_freqC.name = "Frequency C";
            m_prop_freqC.desc = "Transmit frequency when transmitter is enabled.";
            m_prop_freqC.icon_resid = R.drawable.freq;
            m_prop_freqC.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.FREQC);
                }
            };

            // AMP
            m_prop_amp = new Properties.PropertyClick();
            m_prop_amp.sort_order = 5;
            m_prop_amp.name = "Amplitude";
            m_prop_amp.desc = "Transmit amplitude when transmitter is enabled.";
            m_prop_amp.icon_resid = R.drawable.amp;
            m_prop_amp.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.AMP);
                }
            };

            // Duty Cycle
            m_prop_duty_cycle = new Properties.PropertyToggle();
            m_prop_duty_cycle.sort_order = 6;
            m_prop_duty_cycle.name = "Duty Cycle";
            m_prop_duty_cycle.desc = "Enables transmitter on/off duty cycle.";
            m_prop_duty_cycle.icon_resid = R.drawable.duty;
            m_prop_duty_cycle.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
                @Override
                public void OnToggle(boolean state) {
                    DutyCyleToggle(state);
                }
            };
            // Duty Cycle On Time
            m_prop_on_time = new Properties.PropertyClick();
            m_prop_on_time.sort_order = 7;
            m_prop_on_time.name = "Duty Cycle On Time";
            m_prop_on_time.desc = "Duty cycle active transmit time.";
            m_prop_on_time.icon_resid = R.drawable.duty;
            m_prop_on_time.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.ON_TIME);
                }
            };
            // Duty Cycle Off Time
            m_prop_off_time = new Properties.PropertyClick();
            m_prop_off_time.sort_order = 8;
            m_prop_off_time.name = "Duty Cycle Off Time";
            m_prop_off_time.desc = "Duty cycle inactive transmit time.";
            m_prop_off_time.icon_resid = R.drawable.duty;
            m_prop_off_time.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNumberPickerDialog(DialogType.OFF_TIME);
                }
            };

            // Pulse Length
            m_prop_pulse_length = new Properties.PropertyClick();
            m_prop_pulse_length.sort_order = 9;
            m_prop_pulse_length.name = "Pulse Length";
            // Left empty here; StateUpdate sets a description when the row is shown for modes 1, 4
            // and 5.
            m_prop_pulse_length.desc = "";
            m_prop_pulse_length.icon_resid = R.drawable.duty;
            m_prop_pulse_length.click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the text-entry dialog in LengthClicked, which limits the value by mode
                    // and on time.
                    LengthClicked();  // Call local method UI stuff
                }
            };
        }

    /**
     * Turning duty cycle on sets both on and off times to 1000 ms; turning it off sets both to 0,
     * which StateUpdate reads as duty cycle disabled.
     */
    void DutyCyleToggle (boolean state){
        if (state) {
            // Largest step length allowed for the current mode
            int validCheck = 60000;
            // Reads the current control block to pick the step-length limit for ModeP; mode 0 and
            // modes above 5 keep 60000.
            EmtxState.DevTxCtrl temp = this.m_state_service.GetEmtx().GetTxCtrl();

            if (temp.ModeP == 1 || temp.ModeP == 2 || temp.ModeP == 4) {
                validCheck = 150;
            } else if (temp.ModeP == 3 || temp.ModeP == 5) {
                validCheck = 100;
            }

            // If the stored step length exceeds the limit, the combined call sets on and off times
            // to 1000 and passes the limit as its third argument. Example: mode 3 with lengthMPS
            // 200 exceeds 100, so it calls SetTxOnOFFTimeDelta(1000, 1000, 100, 0). Otherwise only
            // the two times are set.
            if (temp.lengthMPS > validCheck) {
                m_state_service.GetEmtx().SetTxOnOFFTimeDelta(1000, 1000, validCheck, 0);
            } else {
                m_state_service.GetEmtx().SetTxOnTime(1000);
                m_state_service.GetEmtx().SetTxOffTime(1000);
            }
            } else {
            m_state_service.GetEmtx().SetTxOnTime(0);
            m_state_service.GetEmtx().SetTxOffTime(0);
        }
    }

    /**
     * Sets the notify on and off times to 300 and 700 when on, and both to 0 when off.
     */
    void NtfyDutyCycleToggle (boolean state) {
        if (state) {
            m_state_service.GetEmtx().SetTxNtfyOnTime(300);
            m_state_service.GetEmtx().SetTxNtfyOffTime(700);
        } else {
            m_state_service.GetEmtx().SetTxNtfyOnTime(0);
            m_state_service.GetEmtx().SetTxNtfyOffTime(0);
        }
    }


    @Override
    protected void StateUpdate() {
        super.StateUpdate();
        // Without a connected service there is nothing to show, so the list is left as it is.
        if (m_state_service == null) {
            return;
        }

        // Check device state valid.
        findViewById(R.id.status_text).setVisibility(View.GONE);
        EmtxState emtx = m_state_service.GetEmtx();
        if (emtx == null) {
            return;
        }
        EmtxState.DevTxCtrl txc = emtx.GetTxCtrl();
        // A missing or invalid control block closes the activity after a short toast, so no row is
        // built from bad state.
        if (txc == null) {
            Log.e(TAG, "Device state service connected, but does not contain a emtx device.");
            Toast.makeText(this, "Error: Unexpected device state.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!txc.valid) {
            Log.e(TAG, "Device state service connected, but Tx is not valid.");
            Toast.makeText(this, "Error: Unexpected deivce state.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Tx Enable toggle
        m_properties.Add(m_prop_en);
        if (txc.en) {
            m_prop_en.toggle_state = true;
            m_prop_en.state = "Enabled";
            // Frequencies are stored in hundredths of a hertz, so freq 1250 shows as "12.5 Hz".
            m_prop_freqA.state = String.format("%.1f Hz", (float) txc.freq / 100.0);
            m_prop_amp.state = String.format("%d%%", (int) txc.amp);


            boolean dutyCheck = (txc.on_time == 0); //returns true if 0
            boolean dutyCheckOff = (txc.off_time == 0);
            // Duty cycle counts as on only when both times are nonzero; on 500 and off 0 shows
            // "Disabled" and hides the two time rows.
            if (dutyCheck || dutyCheckOff) { // duty cycle is off if either time is 0
                m_prop_duty_cycle.toggle_state = false;
                m_prop_duty_cycle.state = "Disabled";
                m_properties.Remove(m_prop_on_time);
                m_properties.Remove(m_prop_off_time);

            } else{
                m_prop_duty_cycle.toggle_state = true;
                m_prop_duty_cycle.state = "Enabled";
                m_prop_on_time.state = String.format("%d ms", (int) txc.on_time);
                m_prop_off_time.state = String.format("%d ms", (int) txc.off_time);
                m_properties.Add(m_prop_on_time);
                m_properties.Add(m_prop_off_time);
            }


            m_properties.Add(m_prop_mode);
            m_properties.Add(m_prop_freqA);
            m_properties.Add(m_prop_amp);
            m_properties.Add(m_prop_duty_cycle);


            // ModeP sets how many frequency rows show: mode 0 shows only A, modes 1, 2 and 4 add
            // B, and modes 3 and 5 add B and C. Other values leave B and C as they were.
            if (txc.ModeP == 0) {
                m_properties.Remove(m_prop_freqB);
                m_properties.Remove(m_prop_freqC);
            } else if (txc.ModeP == 1 || txc.ModeP == 2 || txc.ModeP == 4){
                m_properties.Add(m_prop_freqB);
                Log.v(TAG, "Adding Freq B");
                m_prop_freqB.state = String.format("%.1f Hz",(float) txc.freqBP / 100.0);
                m_prop_amp.state = String.format("%d%%", (int) txc.amp);
                m_properties.Remove(m_prop_freqC);
            } else if (txc.ModeP == 3 || txc.ModeP == 5) {
                m_properties.Add(m_prop_freqB);
                m_properties.Add(m_prop_freqC);
                Log.v(TAG, "Adding Freq B");
                Log.v(TAG, "Adding Freq C");
                m_prop_freqB.state = String.format("%.1f Hz",(float) txc.freqBP / 100.0);
                m_prop_amp.state = String.format("%d%%", (int) txc.amp);
                m_prop_freqC.state = String.format("%.1f Hz",(float) txc.freqCP / 100.0);
                m_prop_amp.state = String.format("%d%%", (int) txc.amp);
            }

            // The pulse length row appears only in modes 1, 4 and 5, with lengthMPS shown in
            // milliseconds.
            if (txc.ModeP == 1 || txc.ModeP == 4 || txc.ModeP == 5) {
                m_properties.Add(m_prop_pulse_length);
                m_prop_pulse_length.desc = "transmit pulse length";
                m_prop_pulse_length.state = txc.lengthMPS + "ms";
            }else{
                m_properties.Remove(m_prop_pulse_length);
            }


            // The bound keeps the lookup inside the first six TXMODES entries; for other values
            // the mode row keeps its previous text.
            if (txc.ModeP < 6) {
                String state = EmtxState.TXMODES[txc.ModeP].toString();
                m_prop_mode.state = state;
            }

        } else {
            // When the transmitter is disabled, every row except the enable toggle is removed.
            m_prop_en.toggle_state = false;
            m_prop_en.state = "Disabled";
            m_properties.Remove(m_prop_mode);
            m_properties.Remove(m_prop_freqA);
            m_properties.Remove(m_prop_freqB); // also if disabled, don't show freq B
            m_properties.Remove(m_prop_freqC); // also if disabled, don't show freq C
            m_properties.Remove(m_prop_amp);
            m_properties.Remove(m_prop_duty_cycle);
            m_properties.Remove(m_prop_on_time);
            m_properties.Remove(m_prop_off_time);
            m_properties.Remove(m_prop_pulse_length);
        }

        // Runs once after all Add and Remove calls, so the adapter refreshes the list in one pass.
        m_properties.NotifyPropertiesChanged();
    }

    private enum DialogType {
    FREQA, FREQB, FREQC, AMP, ON_TIME, OFF_TIME, PULSE_LENGTH
}

    /**
     * Builds a NumberPicker dialog whose range and labels depend on the type. The picker holds a
     * step index, and the Set button scales it back to device units. txc is read once when the
     * dialog opens and supplies only the starting value.
     */
    private void CreateNumberPickerDialog(DialogType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_frequency, null);
        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.frequency_picker);
        final EmtxState.DevTxCtrl txc = m_state_service.GetEmtx().GetTxCtrl();
        builder.setView(view);
        picker.setLongClickable(false);

        // Frequency picks run from 10 to 30, with 21 labels from "10 Hz" to "30 Hz", one per
        // value.
        if (type == DialogType.FREQA||type == DialogType.FREQB||type == DialogType.FREQC) {
            picker.setMinValue(10);
            picker.setMaxValue(30);
            String[] strings = new String[21];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = String.format("%d Hz", i + 10);
            }
            picker.setDisplayedValues(strings);
        } else if (type == DialogType.AMP) {
            // 101 labels, "0%" to "100%", cover the values 0 to 100.
            picker.setMaxValue(100);
            String[] strings = new String[101];
            for (int i = 0; i < strings.length; i ++) {
                strings[i] = String.format("%d%%", i);
            }
            picker.setDisplayedValues(strings);
        } else {
            // Time picks run from 1 to 100 in steps of 100 ms, so value 7 is labeled "700 ms" and
            // stored as 700.
            picker.setMinValue(1);
            picker.setMaxValue(100);
            String[] strings = new String[100];
            for (int i = 0; i < strings.length; i ++){
                strings[i] = String.format("%d ms", (i+1) * 100);
            }

            picker.setDisplayedValues(strings);
         }

        switch (type) {
            case AMP:
                builder.setTitle("Set Transmit Amplitude");
                // Amplitude is used directly as the picker value, with no scaling.
                picker.setValue(txc.amp);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_state_service.GetEmtx().SetTxAmp(picker.getValue());
                    }
                });
                break;
            case FREQA:
                builder.setTitle("Set Transmit Frequency");
                // Integer division drops the fraction, so a stored 1250 opens at 12 Hz; pressing
                // Set then writes 1200.
                picker.setValue(txc.freq / 100);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The second argument selects the frequency slot: 0 for A here, 1 for B
                        // and 2 for C below. The trailing 0 matches the value passed to SetMode
                        // and SetStepSize in this activity.
                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100, 0, 0);
                    }
                });
                break;
            case FREQB:
                builder.setTitle("Set Transmit Frequency");
                picker.setValue(txc.freqBP / 100);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100, 1, 0);
                    }
                });
                break;
            case FREQC:
                builder.setTitle("Set Transmit Frequency");
                picker.setValue(txc.freqCP / 100);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_state_service.GetEmtx().SetTxFreq2(picker.getValue()*100, 2, 0);
                    }
                });
                break;
            case ON_TIME:
                builder.setTitle("Set Transmit Duty Cycle On Time");
                picker.setValue(txc.on_time / 100);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the new on time with a delta taken from CheckDelta for the current
                        // mode. Example: value 10 gives 1000 ms, and in mode 3 a delta of 333.
                        m_state_service.GetEmtx().SetTxOnTime_AND_Delta(picker.getValue() * 100, CheckDelta(picker.getValue() * 100), 0);
                    }
                });
                break;
            case OFF_TIME:
                builder.setTitle("Set Transmit Duty Cycle Off Time");
                picker.setValue(txc.off_time / 100);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Off time is written alone, without a delta.
                        m_state_service.GetEmtx().SetTxOffTime(picker.getValue() * 100);
                    }
                });
                break;
        }
        builder.show();
    }

    private void ModeClicked() {
        final EmtxState.DevTxCtrl ctrl = m_state_service.GetEmtx().GetTxCtrl();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Primary Mode");
        // Preselects the current ModeP; picking an item takes effect at once, with no Set button.
        builder.setSingleChoiceItems(EmtxState.TXMODES, ctrl.ModeP, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After writing the mode, the dialog closes and StateUpdate runs right away, so
                // the frequency and pulse rows match the new mode.
                m_state_service.GetEmtx().SetMode((short)which, 0);
                dialog.dismiss();
                StateUpdate();
            }
        });
        // Cancelling writes nothing, so the mode stays as it was.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }

    private void LengthClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EmtxState.DevTxCtrl ctrl = m_state_service.GetEmtx().GetTxCtrl();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.emtx_dialog_lengthval, null);
        builder.setView(view);

        TextView pulse_text = view.findViewById(R.id.textView_Pulse);
        final EditText editTextNumber4 = view.findViewById(R.id.editTextNumber4);

        // The limit shown in the hint follows the same rule the Set handler checks: 60000 when
        // duty cycle is off, otherwise half or a third of on_time depending on the mode. Modes 0
        // and above 5 keep 60000.
        int validCheck = 60000;
        if (ctrl.on_time == 0 || ctrl.off_time == 0){
            validCheck = 60000;
        } else {
            if (ctrl.ModeP == 1 || ctrl.ModeP == 2 || ctrl.ModeP == 4) {
                validCheck = ctrl.on_time / 2;
            } else if (ctrl.ModeP == 3 || ctrl.ModeP == 5) {
                validCheck = ctrl.on_time / 3;
            }
        }
        editTextNumber4.setHint(String.format("Enter a value between %d - %d", 0, validCheck));



        // Mode 1 labels the value as a period; every other mode calls it a step length.
        if (ctrl.ModeP == 1){
            pulse_text.setText("Period:  ");
        } else {
            pulse_text.setText("Step Length:  ");
        }

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editTextNumber4.getText().toString();
                int inputInt;
                // An empty field counts as 0. Text that does not parse becomes Integer.MAX_VALUE,
                // which is above every limit, so it is rejected with the toast below.
                if (input.equals("")){
                    inputInt = 0;
                }else{
                    try {
                        inputInt = Integer.parseInt(input);
                    } catch (NumberFormatException e) {
                        inputInt = Integer.MAX_VALUE;
                    }
                }

                // The limit is worked out again from the state at the moment Set is pressed, since
                // the state can change while the dialog is open. As in the hint, modes 1, 2 and 4
                // allow half of on_time, so on_time 1000 permits 500, and modes 3 and 5 a third.
                int onTimeCheck = 60000;
                EmtxState.DevTxCtrl ctrl = m_state_service.GetEmtx().GetTxCtrl();
                if (ctrl.on_time == 0 || ctrl.off_time == 0){
                    onTimeCheck = 60000;
                }else{
                    if (ctrl.ModeP == 1 || ctrl.ModeP == 2 || ctrl.ModeP == 4) {
                        onTimeCheck = ctrl.on_time / 2;
                    } else if (ctrl.ModeP == 3 || ctrl.ModeP == 5) {
                        onTimeCheck = ctrl.on_time / 3;
                    }
                }

                // A rejected value is not written, and the dialog has already closed, so the user
                // must reopen it to try again.
                if (inputInt > onTimeCheck){
                    Toast.makeText(EmtxActivityCtrlPrimaryTx.this, String.format("Invalid Startup Time. Enter Value Between 0 - %d", onTimeCheck), Toast.LENGTH_LONG).show();
                } else{
                    m_state_service.GetEmtx().SetStepSize(inputInt, 0);
                }
            }
        });
        builder.show();
    }

    /**
     * Returns the delta sent with a new on time. Modes 1, 2 and 4 use half of it and modes 3 and 5
     * a third, by integer division, so 1000 gives 500 or 333. Any other mode gives 0.
     */
    private int CheckDelta(int potentialOn) {
        EmtxState.DevTxCtrl tempCtrl = m_state_service.GetEmtx().GetTxCtrl();
        if (tempCtrl.ModeP ==1 || tempCtrl.ModeP == 2 || tempCtrl.ModeP == 4) {
            return (potentialOn / 2);
        } else if (tempCtrl.ModeP == 3 || tempCtrl.ModeP == 5) {
            return (potentialOn / 3);
        }else{
            return 0;
        }
    }
}
