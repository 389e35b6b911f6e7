/*
 * Builds the S3000 device screen as a list of property rows: device info, detection count, the
 * magnetic detector toggle, three ELF frequency-bin toggles, realtime plots and RTC setting, with
 * sort_order 0 through 7. Each row's click, long-click or toggle listener calls a private handler
 * that either shows a dialog seeded from the current S3000 settings or sends a command through
 * m_state_service.GetS3000(). StateUpdate works in the other direction, copying synced settings
 * back into row text and toggle states and then notifying the property list. Settings arrays use
 * index 0 for the magnetic detector and 1 to 3 for the frequency bins, so UI bin index i maps to
 * device index i + 1.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.S3000State;
import com.talvatra.pigview.ui_utils.Properties;

public class S3000ActivityMain extends DeviceActivityMain {
    private static final String TAG = "APPLOG:" + S3000ActivityMain.class.getSimpleName();
    private Properties.PropertyClick m_prop_info;
    private Properties.PropertyClick m_prop_detection_count;
    private Properties.PropertyToggle m_prop_magnetic_detector;
    /**
     * One toggle row per ELF frequency bin; the length 3 matches the loop bounds in onCreate and
     * StateUpdate, and element i drives device bin i + 1.
     */
    private Properties.PropertyToggle[] m_prop_freq_bins = new Properties.PropertyToggle[3];
    private Properties.PropertyClick prop;
    private Properties.PropertyClick prop_rtcset;

    private short old_count = 0;

    int day,month, year,hour,minute,second;
    int dayFinal, monthFinal,hourFinal,minutFinal,SecondFinal,yearFinal;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // The row objects are created once here; StateUpdate later mutates the fields of these
        // same objects rather than creating new ones.
        m_prop_info = new Properties.PropertyClick();
        m_prop_info.sort_order =0;
        m_prop_info.name = "Device Information";
        m_prop_info.desc = "";
        m_prop_info.icon_resid = R.drawable.info;
        m_prop_info.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickedInfo();
            }
        };
        m_properties.Add(m_prop_info);

        // Current Detection count
        m_prop_detection_count = new Properties.PropertyClick();
        m_prop_detection_count.sort_order = 1;
        m_prop_detection_count.name = "Current Detection Count";
        m_prop_detection_count.desc = "Hold to Reset Count";
        m_prop_detection_count.state = "";
        m_prop_detection_count.icon_resid = R.drawable.clockline;
        m_prop_detection_count.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickedDetectionInfo();
            }
        };
        // Returning true consumes the long press so Android does not also deliver a click; holding
        // this row clears the device's detection count.
        m_prop_detection_count.long_click_listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LongClick_Count();
                return true;
            }
        };
        m_properties.Add(m_prop_detection_count);

        // Magnetic Bin
        m_prop_magnetic_detector = new Properties.PropertyToggle();
        m_prop_magnetic_detector.sort_order = 2;
        m_prop_magnetic_detector.name = "Magnetic Detector";
        m_prop_magnetic_detector.desc = "";
        m_prop_magnetic_detector.state = "Not Synced";
        m_prop_magnetic_detector.icon_resid = R.drawable.magnet;
        m_prop_magnetic_detector.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
            @Override
            public void OnToggle(boolean checked) {
                ToggledMagneticBin(checked);
            }
        };
        m_prop_magnetic_detector.long_click_listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HoldMagneticBin(true);
                return true;
            }
        };
        m_properties.Add(m_prop_magnetic_detector);

        // Frequency Bins

        int bin_index_start = 3;
        for (int bin_index = 0; bin_index < 3; bin_index++) {
            m_prop_freq_bins[bin_index] = new Properties.PropertyToggle();
            m_prop_freq_bins[bin_index].sort_order = bin_index_start + bin_index;
            m_prop_freq_bins[bin_index].name = "ELF Frequency " + (bin_index + 1);
            m_prop_freq_bins[bin_index].desc = "Sets detection frequency for bin " +
                    (bin_index + 1);
            m_prop_freq_bins[bin_index].state = "Not Synced";
            m_prop_freq_bins[bin_index].icon_resid = R.drawable.heartbeat;
            // The loop variable changes on each pass, so the anonymous class cannot capture it;
            // setIndex copies the current value into the listener's own field, giving each row its
            // own fixed index.
            m_prop_freq_bins[bin_index].toggle_listener =
                    new Properties.PropertyToggle.ToggleListener() {
                        int bin_index;
                        @Override
                        public void OnToggle(boolean checked) {
                            ClickedFreqBin(checked, bin_index);
                        }
                        Properties.PropertyToggle.ToggleListener setIndex(int i) {
                            bin_index = i;
                            return this;
                        }
                    }.setIndex(bin_index);
            // Same copy-through-setIndex pattern as the toggle listener, so a long press on row i
            // opens the dialog for that bin.
            m_prop_freq_bins[bin_index].long_click_listener = new View.OnLongClickListener() {
                int bin_index;
                @Override
                public boolean onLongClick(View v) {
                    HoldFreqBin(true, bin_index);
                    return true;
                }
                View.OnLongClickListener setIndex(int i) {
                    bin_index = i;
                    return this;
                }
            }.setIndex(bin_index);
            m_properties.Add(m_prop_freq_bins[bin_index]);
        }
        // Moves past the three bins: 3 + 3 = 6 is the plots row's sort order, and the
        // pre-increment below gives the RTC row 7.
        bin_index_start += 3;

        // Realtime Plots
        prop = new Properties.PropertyClick();
        prop.sort_order = bin_index_start;
        prop.name = "Realtime Plots";
        prop.desc = "View realtime magnetic and geophone data plots.";
        prop.state = "";
        prop.icon_resid = R.drawable.chart;
        prop.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The toast is shown before S3000ActivityPlots is started, so it is visible while
                // that activity loads.
                Toast.makeText(S3000ActivityMain.this, "Loading plots...",
                        Toast.LENGTH_SHORT).show();
                Intent

                        intent = new Intent(S3000ActivityMain.this, S3000ActivityPlots.class);
                startActivity(intent);
            }
        };
        m_properties.Add(prop);
        // Set RTC
        prop_rtcset = new Properties.PropertyClick();
        prop_rtcset.sort_order = ++bin_index_start;
        prop_rtcset.name = "Set RTC";
        prop_rtcset.desc = "Click to set PIGSIG RTC to current device time.";
        prop_rtcset.state = "";
        prop_rtcset.icon_resid = R.drawable.info;
        prop_rtcset.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_state_service.GetS3000().GetSettings();
            m_state_service.GetS3000().SetUTC();

            }
        };
        m_properties.Add(prop_rtcset);


    }

    /**
     * Builds the text from the BLE interface (name, address, type) and the S3000 info block; for
     * example ver_major 2, ver_minor 1 and ver_build 7 give "Firmware Version: 2.1.7".
     */
    private void ClickedInfo() {
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);

        builder.setTitle("Device Info");
        String msg = "";
        msg += "Device Name: " + m_state_service.GetDevice().GetItf().name;
        msg += "\nBLE Address: " + m_state_service.GetDevice().GetItf().address;
        msg += "\nDevice Type: " + m_state_service.GetDevice().GetItf().DevTypeString();
        msg += "\nFirmware Version: " +
                m_state_service.GetS3000().GetInfo().ver_major + "." +
                m_state_service.GetS3000().GetInfo().ver_minor + "." +
                m_state_service.GetS3000().GetInfo().ver_build;

        // Four fields make up the serial: Serial_Product 12, HW_rev_major 1, HW_rev_minor 3 and
        // Serial_Unit_Number 456 give "TR-12-1R3-456".
        msg += "\nSerial Number: " + "TR-" +
                m_state_service.GetS3000().GetInfo().Serial_Product + "-" +
                m_state_service.GetS3000().GetInfo().HW_rev_major + "R" +
                m_state_service.GetS3000().GetInfo().HW_rev_minor + "-" +
                m_state_service.GetS3000().GetInfo().Serial_Unit_Number;
        msg += "\nProtocol Version: " +
                m_state_service.GetS3000().GetInfo().prot_ver;
        builder.setMessage(msg);
        builder.show();
    }

    private void ClickedDetectionInfo() {// Shows the last detection details from the settings
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);
        builder.setTitle("Device Info");
        String msg = "";
        msg += "\nDetection Count: " +
                m_state_service.GetS3000().GetSettings().detection_cnt;
        msg += "\nDetection Frequency: " +
                m_state_service.GetS3000().GetSettings().detection_freq;

        // Fields are joined without zero padding, and the time line below is built the same way,
        // so hour 9, minute 5 and second 3 print as "9:5:3".
        msg += "\nDetection Date: " +
                m_state_service.GetS3000().GetSettings().detection_year+ "/"+
                m_state_service.GetS3000().GetSettings().detection_month+ "/" +
        m_state_service.GetS3000().GetSettings().detection_day;
        msg += "\nDetection Time: " +
                m_state_service.GetS3000().GetSettings().detection_hour+ ":"+
                m_state_service.GetS3000().GetSettings().detection_min+ ":" +
                m_state_service.GetS3000().GetSettings().detection_sec;

        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Sends the enable or disable command at once; in this file the row's toggle_state is set only
     * by StateUpdate, from synced settings.
     */
    private void ToggledMagneticBin(boolean checked) {

        if (checked) {
            m_state_service.GetS3000().EnableMagneticBin();
        } else {
            m_state_service.GetS3000().DisableMagneticBin();
        }
    }

    /**
     * The long-click listener always passes true, so that path always shows the dialog; the
     * preselected item is settings.sensetivity[0], which is used as an index into
     * S3000State.SENSETIVITY.
     */
    private void HoldMagneticBin(boolean checked) {
        // display dialog for setting magnetic detector
        // sensitivity
        if (checked) {

            S3000State.DevSettings
                    settings = m_state_service.GetS3000().GetSettings();
            AlertDialog.Builder
                    builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Detector Sensitivity");
            builder.setSingleChoiceItems
                    (S3000State.SENSETIVITY, settings.sensetivity[0],
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen item's position is sent as the sensitivity code, so
                            // picking the third entry sends 2.
                            m_state_service.GetS3000().SetMagneticBin((short) which);
                            dialog.dismiss();
                        }
                    });
            // Cancelling the dialog, for example with the back button, disables the magnetic
            // detector rather than leaving it as it was.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // reset toggle
                    m_state_service.GetS3000().GetSettings();
                    m_state_service.GetS3000().DisableMagneticBin();
                }
            });
            builder.show();

        } else {
            m_state_service.GetS3000().DisableMagneticBin();
        }
    }

    /**
     * bin_index is the zero-based row index and the device numbers frequency bins from 1, so the
     * "ELF Frequency 1" row (index 0) acts on device bin 1.
     */
    private void ClickedFreqBin(boolean checked, int bin_index) {
        if (checked) {
            m_state_service.GetS3000().EnbleFreqBin(bin_index + 1);
        } else {

            // reset toggle
            m_state_service.GetS3000().GetSettings();
            m_state_service.GetS3000().DisableFreq(bin_index + 1);
        }
    }

    /**
     * Opens a two-picker dialog seeded from the current settings of device bin bin_index + 1;
     * nothing is sent unless Set is pressed, and then frequency and sensitivity are sent together.
     */
    private void HoldFreqBin(boolean checked, final int bin_index) {
        if (checked) {
            // display dialog for setting the bin frequency
            // and sensitivity
            AlertDialog.Builder
                    builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view =  inflater.inflate
                    (R.layout.dialog_apex_agm_activity_enbfreq_bin, null);
            final NumberPicker num_picker = (NumberPicker) view.findViewById(
                    R.id.number_picker);
            final NumberPicker num_picker2 = (NumberPicker) view.findViewById(
                    R.id.number_picker2);
            S3000State.DevSettings settings =
                    m_state_service.GetS3000().GetSettings();
            builder.setView(view);
            builder.setTitle("Set ELF Freq Bin " + (bin_index + 1));
            // Freq picker...
            num_picker.setLongClickable(false);
            // The range 10..35 holds 26 values, and NumberPicker needs at least max - min + 1
            // displayed strings; string i belongs to value 10 + i, so value 10 shows "10 Hz" and
            // 35 shows "35 Hz".
            num_picker.setMinValue(10);
            num_picker.setMaxValue(35);
            // set disp values
            String [] disp_vals = new String[26];
            for (int i = 0; i < disp_vals.length; i++) {
                disp_vals[i] = String.format("%d Hz", i + 10);
            }
            num_picker.setDisplayedValues(disp_vals);
            num_picker.setVisibility(View.VISIBLE);
            // The stored frequency is used directly as the picker value, so it is read in the same
            // 10..35 Hz units the picker shows.
            num_picker.setValue(settings.freq_bins[bin_index + 1]);

            // Sensitivity picker
            num_picker2.setLongClickable(false);
            // Range 0..6 gives seven entries, named by the first seven entries of
            // S3000State.SENSETIVITY; the picker value is the sensitivity code itself.
            num_picker2.setMinValue(0);
            num_picker2.setMaxValue(6);
            // set disp values
            String [] disp_vals2 = new String[7];
            for (int i = 0; i < disp_vals2.length; i++) {
                disp_vals2[i] = String.format(
                        S3000State.SENSETIVITY[i].toString());
            }
            num_picker2.setDisplayedValues(disp_vals2);
            num_picker2.setVisibility(View.VISIBLE);
            num_picker2.setValue(settings.sensetivity[bin_index + 1]);
            builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both pickers are read when Set is pressed, so their last positions are what
                    // gets sent, each narrowed to short.
                    m_state_service.GetS3000().SetFreqBin((short) num_picker.getValue(),
                            (short) num_picker2.getValue(), bin_index + 1);
                }
            });

            builder.show();
        } else {
            // reset toggle
            m_state_service.GetS3000().GetSettings();
            m_state_service.GetS3000().DisableFreq(bin_index);
        }
    }

    /**
     * Shows a single-choice list of S3000State.RECORD_MODES with the current record_mode
     * preselected; picking an item sends its position and closes the dialog.
     */
    private void ClickedRecordMode() {
        S3000State.DevSettings settings =
                m_state_service.GetS3000().GetSettings();
        // display options
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Record Mode");
        builder.setSingleChoiceItems(S3000State.RECORD_MODES, settings.record_mode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_state_service.GetS3000().SetRecordMode((short) which);
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    /**
     * Called from a long press on the detection-count row; the row's text changes only when
     * StateUpdate next copies detection_cnt.
     */
    private void LongClick_Count() {
        m_state_service.GetS3000().ClearCNT();
    }

    private void ToggledBLEStreamEnable(boolean enable) {
        m_state_service.GetS3000().SetBLEStreamEnable(enable);
    }

    /**
     * Refreshes the rows from the device settings, returning early until a service and S3000 state
     * exist and the state reports synced, so before that the rows keep the text set in onCreate.
     */
    protected void StateUpdate() {
        super.StateUpdate();

        if (m_state_service == null) { return; }

        S3000State m_S3000 = m_state_service.GetS3000();
        if (m_S3000 == null) { return; }
        if (!m_S3000.IsSynced()) { return; }

        S3000State.DevSettings
                settings = m_S3000.GetSettings();
         // The percent sign is appended outside String.format because inside the pattern it would
         // need escaping; Battery 87 yields "S3000 Battery 87%".
         m_prop_info.desc = String.format("S3000 Battery %d",
                 Short.valueOf(settings.Battery)) + "%";


        if (settings.enb_bins[0]) {
            // Example: freq_bins[0] 20 and sensetivity[0] 2 give "Enabled - 20 Hz - " followed by
            // SENSETIVITY[2] and " Sensitivity".
            m_prop_magnetic_detector.state = String.format(
                    "Enabled - %d Hz - ", settings.freq_bins[0]) +
                    S3000State.SENSETIVITY[settings.sensetivity[0]] + " Sensitivity";
            m_prop_magnetic_detector.desc = "Hold to change Frequency & Sensitivity";
            m_prop_magnetic_detector.toggle_state = true;
        } else if (!settings.enb_bins[0]) {
            m_prop_magnetic_detector.state = "Disabled";
            m_prop_magnetic_detector.desc = "Toggle to Enable";
            m_prop_magnetic_detector.toggle_state = false;

        }
        m_properties.Add(m_prop_magnetic_detector);

        // Freq bins
        for (int bin_index = 0; bin_index < 3; bin_index++) {
            if (settings.enb_bins[bin_index + 1]) {
                m_prop_freq_bins[bin_index].state = String.format(
                        "Enabled - %d Hz -", settings.freq_bins[bin_index + 1]) +
                        S3000State.SENSETIVITY[settings.sensetivity[bin_index + 1]] +
                        " Sensitivity";
                m_prop_freq_bins[bin_index].desc = "Hold to change Sensitivity while Enabled";
                m_prop_freq_bins[bin_index].toggle_state = true;
            } else if (!settings.enb_bins[bin_index + 1]) {
                m_prop_freq_bins[bin_index].state = "Disabled";
                m_prop_freq_bins[bin_index].desc = "Press or hold to Enable";
                m_prop_freq_bins[bin_index].toggle_state = false;
            }
            m_properties.Add(m_prop_freq_bins[bin_index]);
        }

        // realtime plots
        m_properties.Add(prop);

        // detection count
        m_prop_detection_count.state = String.format("%d",
                 Short.valueOf(settings.detection_cnt));

        // The edits above change existing row objects in place, so the list is notified to redraw
        // them; UpdateProperties notifies again after checking that the S3000 state exists.
        m_properties.NotifyPropertiesChanged();
        UpdateProperties();
    }

    /**
     * Notifies the property list only when both the service and its S3000 state are present.
     */
    private void UpdateProperties() {
        if (m_state_service == null) { return; }
        if (m_state_service.GetS3000() == null) { return; }
        m_properties.NotifyPropertiesChanged();
    }
}
