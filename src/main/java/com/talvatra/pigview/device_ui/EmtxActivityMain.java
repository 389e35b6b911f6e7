/*
 * Shows an EMTX-type device as a list of property rows and lets the user read and change its
 * settings through dialogs and child screens. onCreate builds every row and its tap or long-press
 * handler. Each handler either opens another activity or shows a dialog; the dialog's Set button
 * turns switch and field choices into numeric codes and passes them to an EmtxState setter on
 * m_state_service. When state changes, StateUpdate calls UpdateUi, which writes row text from the
 * device's control, logging, water, gauge and clock state and adds or removes rows by firmware
 * major version, product number and product options. A second path reads and writes a plain-text
 * "key:value" settings file on external storage. It parses the file through a shared ByteParse
 * cursor into LoadedSettings, range-checks it and sends it to the device in three timed stages.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.tr_utils.ByteParse;
import com.talvatra.pigview.ui_utils.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Relies on the base class for m_state_service and m_properties: every row built here goes into
 * m_properties, and every device action goes through m_state_service.GetEmtx().
 */
public class EmtxActivityMain extends DeviceActivityMain
{
    /**
     * Tags for Log.v; TAG2 marks the traces from the sensor dialog and from settings-file parsing.
     */
    private static final String TAG = "APPLOG:"+EmtxActivityMain.class.getSimpleName();
    private static final String TAG2 = "APPLOG2:"+EmtxActivityMain.class.getSimpleName();
    private static final int PICKFILE_RESULT_CODE = 2;

    /**
     * Longest value, in bytes, that ReadSetting collects after a key; it is also the size of
     * ReadSetting's scratch buffer.
     */
    public static final int MAXIMUM_LENGTH_SETTING = 20;

    /**
     * Set by whichever branch of UpdateUi runs first. The one-time row removals of that branch
     * happen once per activity instance, and the other branch's removals do not run afterwards.
     */
    private boolean initialized = false;

    /**
     * Row models filled in onCreate; UpdateUi later rewrites their desc, state and icons before
     * notifying the list.
     */
    private Properties.PropertyClick m_prop_info;
    private Properties.PropertyClick m_prop_startup;
    private Properties.PropertyClick m_prop_sensor;
    private Properties.PropertyClick m_prop_primaryTx;
    private Properties.PropertyClick m_prop_secondaryTx;
    private Properties.PropertyClick m_prop_tx;
    private Properties.PropertyClick m_prop_options;

    private Properties.PropertyClick m_prop_LoadSettings;
    private Properties.PropertyClick m_prop_SaveSettings;

    private Properties.PropertyToggle m_prop_water_powerdown;
    /**
     * A plain Property has no click handler, so the water row only displays what UpdateUi writes
     * into it.
     */
    private Properties.Property m_prop_water_sense;
    private Properties.PropertyClick m_prop_slog;
    private Properties.PropertyClick m_prop_time;
    private Properties.PropertyClick m_prop_gauge_sense;
    private Properties.PropertyClick m_prop_power;
    private Properties.PropertyClick m_prop_GaugeRecords;

    /**
     * Control block taken from GetTxCtrl. ParseText overwrites its fields from the file and
     * WritetoFile reads them back out, so fields the file format does not carry keep whatever
     * values the block already held.
     */
    private EmtxState.DevTxCtrl LoadedSettings;
    /**
     * Logging block captured by WritetoFile for the final SLOG line of the file.
     */
    private EmtxState.DevSlog slogSettings;
    /**
     * Raw file bytes handed to parser; replaced on every OpenFile call.
     */
    private byte[] Array;
    /**
     * Read cursor shared by Expect and ReadSetting. Every read advances it, so keys must be
     * consumed in exactly the order they appear in the file.
     */
    private ByteParse parser;
    /**
     * Stream opened by SaveSettings and written by WritetoFile; it must be open before WritetoFile
     * runs, and SaveSettings closes it afterwards.
     */
    private FileOutputStream os;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so that inherited members such as m_properties are ready
        // before rows are added.
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        // Rows start with placeholder text such as "Not Synced". The first UpdateUi after the
        // device is marked synced replaces it.
        m_prop_info = new Properties.PropertyClick();
        // sort_order values run from 0 to 15 across the sixteen rows built here, one distinct rank
        // per row.
        m_prop_info.sort_order = 0;
        m_prop_info.name = "Device Information";
        m_prop_info.desc = "";
        m_prop_info.state = "Not Synced";
        m_prop_info.icon_resid = R.drawable.info;
        m_prop_info.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedInfo(); }
        };
        m_properties.Add(m_prop_info);

        m_prop_startup = new Properties.PropertyClick();
        m_prop_startup.sort_order = 1;
        m_prop_startup.name = "Startup Settings";
        m_prop_startup.desc = "";
        m_prop_startup.state = "Not Synced";
        m_prop_startup.icon_resid = R.drawable.startup;
        m_prop_startup.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedStartup(); }
        };
        m_properties.Add(m_prop_startup);

        m_prop_sensor = new Properties.PropertyClick();
        m_prop_sensor.sort_order = 2;
        m_prop_sensor.name = "Sensor Settings";
        m_prop_sensor.desc = "";
        m_prop_sensor.state = "Not Synced";
        m_prop_sensor.icon_resid = R.drawable.sensor;
        m_prop_sensor.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedSensor(); }
        };
        m_properties.Add(m_prop_sensor);

        m_prop_primaryTx = new Properties.PropertyClick();
        m_prop_primaryTx.sort_order = 3;
        m_prop_primaryTx.name = "Primary Transmitter Settings";
        m_prop_primaryTx.desc = "";
        m_prop_primaryTx.state = "Not Synced";
        m_prop_primaryTx.icon_resid = R.drawable.numberone;
        m_prop_primaryTx.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedTxPrimary(); }
        };
        m_properties.Add(m_prop_primaryTx);

        m_prop_secondaryTx = new Properties.PropertyClick();
        m_prop_secondaryTx.sort_order = 4;
        m_prop_secondaryTx.name = "Secondary Transmitter Settings";
        m_prop_secondaryTx.desc = "";
        m_prop_secondaryTx.state = "Not Synced";
        m_prop_secondaryTx.icon_resid = R.drawable.numbertwo;
        m_prop_secondaryTx.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedTxSecondary(); }
        };
        m_properties.Add(m_prop_secondaryTx);

        // Unlike the other rows, this one is not added to m_properties here. UpdateUi adds it when
        // the firmware major version is above 2 and the product number is not 45.
        m_prop_GaugeRecords = new Properties.PropertyClick();
        m_prop_GaugeRecords.sort_order = 5;
        m_prop_GaugeRecords.name = "Gauge Plate Records";
        m_prop_GaugeRecords.desc = "";
        m_prop_GaugeRecords.icon_resid = R.drawable.gauge;
        m_prop_GaugeRecords.state = "";
        m_prop_GaugeRecords.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the record list first, then asks the device for gauge records through the
                // state service.
                Toast.makeText(EmtxActivityMain.this,"Loading Gauge Content...",Toast.LENGTH_SHORT).show();
                Intent i = new Intent(EmtxActivityMain.this, ListActivityMain.class);
                startActivity(i);
                m_state_service.GetEmtx().GaugeDownloadRequest();
            }
        };
        // Clearing is allowed only on multi-hit gauge products. On others the long press does
        // nothing, but returning true still consumes it, so no ordinary tap is delivered as well.
        m_prop_GaugeRecords.long_click_listener = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                EmtxState e = m_state_service.GetEmtx();
                if(e.GetOptions().MultiHitGauge) {
                    Toast.makeText(EmtxActivityMain.this,"Clearing Gauge Records...",Toast.LENGTH_SHORT).show();
                    m_state_service.GetEmtx().GaugeClear_RecRequest();
                }
                return true;
            }
        };

        m_prop_tx = new Properties.PropertyClick();
        m_prop_tx.sort_order = 6;
        m_prop_tx.name = "Transmitter Settings";
        m_prop_tx.desc = "";
        m_prop_tx.state = "Not Synced";
        m_prop_tx.icon_resid = R.drawable.freq;
        m_prop_tx.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedTx(); }
        };
        m_properties.Add(m_prop_tx);

        m_prop_slog = new Properties.PropertyClick();
        m_prop_slog.sort_order = 7;
        m_prop_slog.name = "Sensor Logging";
        m_prop_slog.desc = "Tap to turn on/off. Long press to format disk.";
        m_prop_slog.state = "Not Synced";
        m_prop_slog.icon_resid = R.drawable.slog;
        m_prop_slog.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { SlogClicked(); }
        };
        // A long press goes to the format confirmation instead of the logging dialog that a tap
        // opens.
        m_prop_slog.long_click_listener = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                FormatDialog();
                return true;
            } };
        m_properties.Add(m_prop_slog);

        m_prop_water_sense = new Properties.Property();
        m_prop_water_sense.sort_order = 8;
        m_prop_water_sense.name = "Water Sensor";
        m_prop_water_sense.desc = "";
        m_prop_water_sense.state = "Not Synced";
        m_prop_water_sense.icon_resid = R.drawable.water;
        m_properties.Add(m_prop_water_sense);

        // Starts unchecked; UpdateUi copies the device's shutdown_when_no_water flag into
        // toggle_state on each update.
        m_prop_water_powerdown = new Properties.PropertyToggle();
        m_prop_water_powerdown.sort_order = 9;
        m_prop_water_powerdown.name = "No Water Shutdown";
        m_prop_water_powerdown.desc = "If enabled, the system will shutdown when water is no longer detected.";
        m_prop_water_powerdown.state = "Unknown State";
        m_prop_water_powerdown.icon_resid = R.drawable.water;
        m_prop_water_powerdown.toggle_state = false;
        // The listener passes the new toggle position straight to the device, with no confirmation
        // dialog.
        m_prop_water_powerdown.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
            @Override public void OnToggle(boolean state) { ToggledWaterPowerdown(state); }
        };
        m_properties.Add(m_prop_water_powerdown);

        m_prop_gauge_sense = new Properties.PropertyClick();
        m_prop_gauge_sense.sort_order = 10;
        m_prop_gauge_sense.name = "Gauge Plate Sensor";
        m_prop_gauge_sense.desc = "Tap settings";
        m_prop_gauge_sense.state = "Unknown State";
        m_prop_gauge_sense.icon_resid = R.drawable.gauge;
        m_prop_gauge_sense.click_listener = new View.OnClickListener() {
            // Tapping the gauge sensor row opens the same transmitter screen as the Transmitter
            // Settings row.
            @Override public void onClick(View v) {
                            ClickedTx();
            }
        };
        m_properties.Add(m_prop_gauge_sense);

        m_prop_time = new Properties.PropertyClick();
        m_prop_time.sort_order = 11;
        m_prop_time.name = "Device Time";
        m_prop_time.desc = "Tap to sync remote device time to local device time.";
        m_prop_time.state = "Unknown State";
        m_prop_time.icon_resid = R.drawable.time;
        m_prop_time.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedTime(); }
        };
        m_properties.Add(m_prop_time);

        m_prop_LoadSettings = new Properties.PropertyClick();
        m_prop_LoadSettings.sort_order = 12;
        m_prop_LoadSettings.name = "Load Settings";
        m_prop_LoadSettings.desc = "";
        m_prop_LoadSettings.state = "";
        m_prop_LoadSettings.icon_resid = R.drawable.importsettings;
        m_prop_LoadSettings.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row starts EmTxSettingsList rather than reading the settings file itself.
                Toast.makeText(EmtxActivityMain.this, "Loading Settings list...", Toast.LENGTH_SHORT).show();
                Intent i = new Intent((EmtxActivityMain.this), EmTxSettingsList.class);
                startActivity(i);
            }
        };
        m_properties.Add(m_prop_LoadSettings);

        m_prop_SaveSettings = new Properties.PropertyClick();
        m_prop_SaveSettings.sort_order = 13;
        m_prop_SaveSettings.name = "Save Settings";
        m_prop_SaveSettings.desc = "";
        m_prop_SaveSettings.state = "";
        m_prop_SaveSettings.icon_resid = R.drawable.importsettings;
        m_prop_SaveSettings.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This row starts EmTxSaveSettings rather than writing the settings file itself.
                Toast.makeText(EmtxActivityMain.this,"Loading Save File Interface...",Toast.LENGTH_SHORT).show();
                Intent i = new Intent(EmtxActivityMain.this, EmTxSaveSettings.class);
                startActivity(i);
            }
        };
        m_properties.Add(m_prop_SaveSettings);

        m_prop_power = new Properties.PropertyClick();
        m_prop_power.sort_order = 14;
        m_prop_power.name = "Power Control";
        m_prop_power.desc = "Tap to power off.";
        m_prop_power.state = "";
        m_prop_power.icon_resid = R.drawable.plug;
        // ClickedPower asks for confirmation before any command is sent.
        m_prop_power.click_listener = new View.OnClickListener() {
            @Override public void onClick(View v) { ClickedPower(); }
        };
        m_properties.Add(m_prop_power);

        m_prop_options = new Properties.PropertyClick();
        m_prop_options.sort_order = 15;
        m_prop_options.name = "Product Options";
        m_prop_options.desc = "Tap set Options";
        m_prop_options.state = "";
        m_prop_options.icon_resid = R.drawable.file;
        m_prop_options.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickedOptions();
            }
        };
        m_properties.Add(m_prop_options);
    }



    // Click Handlers
    void ClickedInfo()
    {
        // Builds a message-only dialog from the device interface record and the EmtxState info
        // block. It has no buttons, so the user closes it with back or a touch outside.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Device Info");

        String message = "Device Name: "+m_state_service.GetDevice().GetItf().name;
        message+= "\nBLE Address: "+m_state_service.GetDevice().GetItf().address;
        message+= "\nDevice Type: "+m_state_service.GetDevice().GetItf().DevTypeString();
        message+= "\nFirmware Version: "+m_state_service.GetEmtx().GetInfo().fw_ver_major+"."+m_state_service.GetEmtx().GetInfo().fw_ver_minor+"."+m_state_service.GetEmtx().GetInfo().fw_ver_build;
        // The serial shows as TR-product-majorRminor-unit; for example, product 45, revision 1.2
        // and unit 100 give "TR-45-1R2-100".
        message+= "\nSerial Number: TR-"+m_state_service.GetEmtx().GetInfo().serial_product_number+"-"+m_state_service.GetEmtx().GetInfo().serial_rev_major+"R"+m_state_service.GetEmtx().GetInfo().serial_rev_minor+"-"+m_state_service.GetEmtx().GetInfo().serial_unit_number;
        message+= "\nProtocol Version: "+m_state_service.GetEmtx().GetInfo().prot_ver_major+"."+m_state_service.GetEmtx().GetInfo().prot_ver_minor;

        builder.setMessage(message);
        builder.show();
    }

    /**
     * Opens the transmitter control screen; both the Transmitter Settings row and the Gauge Plate
     * Sensor row call it.
     */
    void ClickedTx()
    {
        Intent i = new Intent(this, EmtxActivityCtrlTx.class);
        startActivity(i);
    }

    /**
     * Shows the startup dialog, preset from the device's SUP and SUPTESTTimeOPT codes and from the
     * product options. On Set it encodes the switches back into those codes for SetStartup.
     */
    void ClickedStartup()
    {
        final AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
        // Inflated with a null parent because the view is handed to the dialog builder;
        // SlogClicked reuses the same layout with different labels.
        View layerView = getLayoutInflater().inflate(R.layout.emtx_activity_startup, null);
        Alertbuilder.setView(layerView);

        final EmtxState dev = m_state_service.GetEmtx();
        final EmtxState.ProductOptions options = dev.GetOptions();
        final EditText startupTime = (EditText) layerView.findViewById(R.id.editTextNumber);
        final EditText testTime = (EditText) layerView.findViewById(R.id.editTextNumber2);
        final Switch ON = (Switch) layerView.findViewById(R.id.switch_ON);
        final Switch ONOFF = (Switch) layerView.findViewById(R.id.switch_ONOFF);
        final Switch Delay = (Switch) layerView.findViewById(R.id.switch_Delay);
        final Switch TestTime = (Switch) layerView.findViewById(R.id.switch_TestTime);
        final Switch PrimaryTx = (Switch) layerView.findViewById(R.id.switch_SUPPrim);
        final Switch SecondaryTx = (Switch) layerView.findViewById(R.id.switch_SUPSec);
        TextView text_Startup = (TextView) layerView.findViewById(R.id.textView_Startup);
        TextView testTime_Title = (TextView) layerView.findViewById(R.id.TextTimeTitleTxt);
        TextView testTime_Value = (TextView) layerView.findViewById(R.id.TestTimeVal_txt);

        // SUP codes decode as 0 none, 1 switch ON, 2 switch ON/OFF, 3 delay, and 4 switch ON or
        // delay. Any other value is shown as none.
        int sup =  dev.GetTxCtrl().SUP;
        boolean on;
        boolean onoff;
        boolean delay;

        if(sup == 0)
        {
            on = false;
            onoff = false;
            delay = false;
        }
        else if(dev.GetTxCtrl().SUP == 1)
        {
            on = true;
            onoff = false;
            delay = false;
        }
        else if(dev.GetTxCtrl().SUP == 2)
        {
            on = false;
            onoff = true;
            delay = false;
        }
        else if(dev.GetTxCtrl().SUP == 3)
        {
            on = false;
            onoff = false;
            delay = true;
        }
        else if(dev.GetTxCtrl().SUP == 4)
        {
            on = true;
            onoff = false;
            delay = true;
        }
        else
        {
            on = false;
            onoff = false;
            delay = false;
        }

        ON.setChecked(on);
        ONOFF.setChecked(onoff);
        Delay.setChecked(delay);

        // Test-time codes are 0 off, 1 primary transmitter in test, and 3 secondary in test. For
        // other values TestTime keeps its layout default and the transmitter choice is disabled.
        if(dev.GetTxCtrl().SUPTESTTimeOPT == 0)
        {
            TestTime.setChecked(false);
            PrimaryTx.setChecked(false);
            SecondaryTx.setChecked(false);
            PrimaryTx.setEnabled(false);
            SecondaryTx.setEnabled(false);
            testTime.setEnabled(false);
            testTime.setText("");
        }
        else if(dev.GetTxCtrl().SUPTESTTimeOPT == 1)
        {
            TestTime.setChecked(true);
            PrimaryTx.setChecked(true);
            SecondaryTx.setChecked(false);
            PrimaryTx.setEnabled(true);
            SecondaryTx.setEnabled(true);
            testTime.setEnabled(true);
        }
        else if(dev.GetTxCtrl().SUPTESTTimeOPT == 3)
        {
            TestTime.setChecked(true);
            PrimaryTx.setChecked(false);
            SecondaryTx.setChecked(true);
            PrimaryTx.setEnabled(true);
            SecondaryTx.setEnabled(true);
            testTime.setEnabled(true);
        }
        else
        {
            PrimaryTx.setChecked(false);
            SecondaryTx.setChecked(false);
            PrimaryTx.setEnabled(false);
            SecondaryTx.setEnabled(false);
            testTime.setEnabled(false);
        }

        // Delay and ON/OFF exclude each other, so a delayed startup forces ON/OFF off and locks
        // it. Without a delay, the startup-time field is cleared.
        if(delay)
        {
            startupTime.setEnabled(true);
            ONOFF.setChecked(false);
            ONOFF.setEnabled(false);
        }
        else
        {
            startupTime.setEnabled(false);
            startupTime.setText("");
            ONOFF.setEnabled(true);
        }

        // These calls run after the delay block, so the ExternalSwitch option alone decides the
        // final enabled state of ON and ON/OFF.
        ON.setEnabled(options.ExternalSwitch);
        ONOFF.setEnabled(options.ExternalSwitch);

        if(options.ExternalSwitch)
        {
            ON.setVisibility(View.VISIBLE);
            ONOFF.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hidden switches are also unchecked so they cannot add to the SUP code built on Set.
            ON.setVisibility(View.GONE);
            ONOFF.setVisibility(View.GONE);
            ONOFF.setChecked(false);
            ON.setChecked(false);
        }

        // These enable calls come last, so when TimeOptions is present they replace the ones made
        // from the test-time code above.
        if(options.TimeOptions)
        {
            startupTime.setVisibility(View.VISIBLE);
            testTime.setVisibility(View.VISIBLE);
            Delay.setVisibility(View.VISIBLE);
            TestTime.setVisibility(View.VISIBLE);
            PrimaryTx.setVisibility(View.VISIBLE);
            SecondaryTx.setVisibility(View.VISIBLE);
            Delay.setEnabled(true);
            TestTime.setEnabled(true);
            PrimaryTx.setEnabled(true);
            SecondaryTx.setEnabled(true);
            text_Startup.setVisibility(View.VISIBLE);
            testTime_Title.setVisibility(View.VISIBLE);
            testTime_Value.setVisibility(View.VISIBLE);
        }
        else
        {
            startupTime.setVisibility(View.GONE);
            testTime.setVisibility(View.GONE);
            Delay.setVisibility(View.GONE);
            TestTime.setVisibility(View.GONE);
            PrimaryTx.setVisibility(View.GONE);
            SecondaryTx.setVisibility(View.GONE);
            Delay.setEnabled(false);
            TestTime.setEnabled(false);
            PrimaryTx.setEnabled(false);
            SecondaryTx.setEnabled(false);
            text_Startup.setVisibility(View.GONE);
            testTime_Title.setVisibility(View.GONE);
            testTime_Value.setVisibility(View.GONE);
        }

        // Listeners are attached only after the initial checks above, so presetting the switches
        // does not trigger these rules. Checking ON clears ON/OFF, so the two are never on
        // together.
        ON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ONOFF.setChecked(false);
                }
            }
        });

        // ON/OFF clears both ON and Delay, matching SUP code 2, which has neither.
        ONOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ON.setChecked(false);
                    Delay.setChecked(false);
                }
            }
        });

        // Applies the same rule as the initial delay block, so it still holds while the user
        // edits.
        Delay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    startupTime.setEnabled(true);
                    ONOFF.setChecked(false);
                    ONOFF.setEnabled(false);
                }
                else
                {
                    startupTime.setEnabled(false);
                    startupTime.setText("");
                    ONOFF.setEnabled(true);
                }
            }
        });

        // While test time is on, one transmitter must be chosen, so primary is picked when neither
        // is. Turning test time off clears and locks both choices and empties the time field.
        TestTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    PrimaryTx.setEnabled(true);
                    SecondaryTx.setEnabled(true);
                    testTime.setEnabled(true);
                    if(!PrimaryTx.isChecked() && !SecondaryTx.isChecked())
                    {
                        PrimaryTx.setChecked(true);
                    }
                }
                else
                {
                    PrimaryTx.setChecked(false);
                    SecondaryTx.setChecked(false);
                    PrimaryTx.setEnabled(false);
                    SecondaryTx.setEnabled(false);
                    testTime.setEnabled(false);
                    testTime.setText("");

                }
            }
        });

        // Primary and secondary exclude each other. If the user unchecks primary while test time
        // is on and secondary is off, primary is checked again, so the user cannot leave neither
        // selected. Re-checking it calls this listener again with isChecked true.
        PrimaryTx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    SecondaryTx.setChecked(false);
                }
                else
                {
                    if(SecondaryTx.isChecked() || !TestTime.isChecked())
                    {
                    }
                    else
                    {
                        PrimaryTx.setChecked(true);
                    }
                }
            }
        });

        // Same rule as for primary: while test time is on, secondary cannot be cleared if that
        // would leave no transmitter chosen.
        SecondaryTx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    PrimaryTx.setChecked(false);
                }
                else
                {
                    if (!PrimaryTx.isChecked() && TestTime.isChecked())
                        SecondaryTx.setChecked(true);
                }
            }
        });

        Alertbuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean on = ON.isChecked();
                boolean onoff = ONOFF.isChecked();
                boolean delay = Delay.isChecked();
                String strStartTime = startupTime.getText().toString();
                String strTestTime = testTime.getText().toString();
                int ontimeVal;
                int testtimeVal;
                int sup;
                int tessSup;

                // An empty field means 0. Text that does not parse, including numbers beyond int
                // range, becomes Integer.MAX_VALUE so the range check below rejects it.
                if(strStartTime.equals(""))
                    ontimeVal = 0;
                else
                {
                    try { ontimeVal = Integer.parseInt(strStartTime); }
                    catch (NumberFormatException nfe) { ontimeVal = Integer.MAX_VALUE; }
                }

                // Encodes the switches back into SUP, and only codes 3 and 4 keep the typed
                // startup time. For example, ON and Delay with "30" give sup 4 and time 30. ON
                // alone gives sup 1 and time 0, whatever was typed. Combinations not listed here,
                // such as ON with ON/OFF, give 0.
                if (on && delay)
                    sup = 4;
                else if (on && !onoff && !delay)
                {
                    sup = 1;
                    ontimeVal = 0;
                }
                else if (!on && onoff && !delay)
                {
                    sup = 2;
                    ontimeVal = 0;
                }
                else if (!on && !onoff && delay)
                    sup = 3;
                else
                {
                    sup = 0;
                    ontimeVal = 0;
                }

                // Same parsing rule as for the startup time.
                if(strTestTime.equals(""))
                    testtimeVal = 0;
                else
                {
                    try { testtimeVal = Integer.parseInt(strTestTime); }
                    catch (NumberFormatException nfe) { testtimeVal = Integer.MAX_VALUE; }
                }

                // Encodes the same codes, 1 and 3, that were decoded when the dialog opened.
                if(TestTime.isChecked())
                    tessSup = PrimaryTx.isChecked() ? 1 : 3;
                else
                    tessSup = 0;

                // Each bad value gets its own toast, and SetStartup runs only when both values are
                // below 65535, so a rejected entry sends nothing. The arguments are the SUP code,
                // test option, test time and startup time, in that order.
                if (ontimeVal >= 65535)
                    Toast.makeText(EmtxActivityMain.this, "Invalid Startup Time. Enter Value Between 0 - 43200", 1).show();
                if(testtimeVal >= 65535)
                    Toast.makeText(EmtxActivityMain.this, "Invalid Startup Time. Enter Value Between 0 - 43200", 1).show();
                if(ontimeVal < 65535 && testtimeVal < 65535)
                    m_state_service.GetEmtx().SetStartup(sup, tessSup, testtimeVal, ontimeVal);
            }
        });

        Alertbuilder.show();
    }

    /**
     * Shows the sensor dialog, preset from SNSR, SNSRSENSITIVIY, SNSRPRESSGATE, SNSRThresh and the
     * product options. On Set it sends the chosen sensor and sound positions, the gate flag and
     * the threshold through SetSensor.
     */
    void ClickedSensor()
    {
        final AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
        View layerView = getLayoutInflater().inflate(R.layout.emtx_activity_sensorselect, null);
        Alertbuilder.setView(layerView);

        final EmtxState dev = m_state_service.GetEmtx();
        final RadioButton sensorNoneButt = (RadioButton) layerView.findViewById(R.id.bt1);
        final RadioButton motionButt = (RadioButton) layerView.findViewById(R.id.bt2);
        final RadioButton pressureButt = (RadioButton) layerView.findViewById(R.id.bt3);
        final RadioButton switchButt = (RadioButton) layerView.findViewById(R.id.bt4);
        final RadioButton gaugeButt = (RadioButton) layerView.findViewById(R.id.bt5);
        final RadioButton airhorn1 = (RadioButton) layerView.findViewById(R.id.AirHornMute);
        final RadioButton airhorn2 = (RadioButton) layerView.findViewById(R.id.AirHornLow);
        final RadioButton airhorn3 = (RadioButton) layerView.findViewById(R.id.AirHornMed);
        final RadioButton airhorn4 = (RadioButton) layerView.findViewById(R.id.AirHornHigh);
        final RadioGroup sensor = (RadioGroup) layerView.findViewById(R.id.ProductOptions);
        final RadioGroup sound = (RadioGroup) layerView.findViewById(R.id.AGMNotificationBToothAudioGroup);
        final Switch switchGate = (Switch) layerView.findViewById(R.id.PressureGateSwitch);
        final EditText threshold = (EditText) layerView.findViewById(R.id.editTextNumber3);

        int sensor_input = dev.GetTxCtrl().SNSR;
        int airHorn = dev.GetTxCtrl().SNSRSENSITIVIY;
        int pressGate = dev.GetTxCtrl().SNSRPRESSGATE;

        // Any non-zero gate code shows as on; Set sends it back as 1 or 0.
        if(pressGate != 0)
            switchGate.setChecked(true);
        else
            switchGate.setChecked(false);

        // Without a pressure sensor the gate is forced off and locked, so Set sends gate 0 on such
        // products.
        if(!dev.GetOptions().PressureSensor)
            switchGate.setChecked(false);
        switchGate.setEnabled(dev.GetOptions().PressureSensor);

        // Buttons for sensors the product lacks stay visible but cannot be chosen.
        motionButt.setEnabled(dev.GetOptions().Acc);
        pressureButt.setEnabled(dev.GetOptions().PressureSensor);
        switchButt.setEnabled(dev.GetOptions().ExternalSwitch);
        gaugeButt.setEnabled(dev.GetOptions().StdGauge||dev.GetOptions().MultiHitGauge);

        // Codes above these limits fall back to the first button. A sensor code of 5 or a sound
        // code of 4 passes this check but reaches the final else below, with the same result.
        if(sensor_input > 5)
            sensor_input = 0;
        if(airHorn > 4)
            airHorn = 0;

        if(sensor_input == 0)
            sensorNoneButt.setChecked(true);
        else if(sensor_input == 1)
            motionButt.setChecked(true);
        else if(sensor_input == 2)
            pressureButt.setChecked(true);
        else if(sensor_input == 3)
            switchButt.setChecked(true);
        else if(sensor_input == 4)
            gaugeButt.setChecked(true);
        else
            sensorNoneButt.setChecked(true);

        // Sound codes 0 to 3 map to the four buttons in order.
        if(airHorn == 0)
            airhorn1.setChecked(true);
        else if(airHorn == 1)
            airhorn2.setChecked(true);
        else if(airHorn == 2)
            airhorn3.setChecked(true);
        else if(airHorn == 3)
            airhorn4.setChecked(true);
        else
            airhorn1.setChecked(true);

        airhorn1.setEnabled(dev.GetOptions().Acc);
        airhorn2.setEnabled(dev.GetOptions().Acc);
        airhorn3.setEnabled(dev.GetOptions().Acc);
        airhorn4.setEnabled(dev.GetOptions().Acc);
        // The threshold is prefilled with the current value and can be edited only on products
        // with a pressure sensor.
        threshold.setText(String.valueOf(dev.GetTxCtrl().SNSRThresh));
        threshold.setEnabled(dev.GetOptions().PressureSensor);


        // Both group listeners only log the chosen position; nothing is sent until Set is pressed.
        sensor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = sensor.findViewById(checkedId);
                int index = sensor.indexOfChild(radioButton);

                switch (index) {
                    case 0: // first button
                        Log.v(TAG2, "Index 0 Clicked");
                        break;
                    case 1: // secondbutton
                        Log.v(TAG2, "Index 1 Clicked");
                        break;
                    case 2: // third button
                        Log.v(TAG2, "Index 2 Clicked");
                        break;
                    case 3: // fourth button
                        Log.v(TAG2, "Index 3 Clicked");
                        break;
                    case 4: // fifth button
                        Log.v(TAG2, "Index 4 Clicked");
                        break;
                }
            }
        });

        sound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = sound.findViewById(checkedId);
                int index = sound.indexOfChild(radioButton);

                switch (index) {
                    case 0: // first button
                        Log.v(TAG2, "Index 0 Clicked");
                        break;
                    case 1: // secondbutton
                        Log.v(TAG2, "Index 1 Clicked");
                        break;
                    case 2: // third button
                        Log.v(TAG2, "Index 1 Clicked");
                        break;
                    case 3: // fourth button
                        Log.v(TAG2, "Index 1 Clicked");
                        break;
                }
            }
        });

        // The codes sent are the positions of the checked buttons among each group's children. The
        // layout's child order therefore defines the codes, and reordering or inserting views in a
        // group changes what the device receives.
        Alertbuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                    int selectedId = sensor.getCheckedRadioButtonId();
                    int selectedId1 = sound.getCheckedRadioButtonId();
                    View radioButton = sensor.findViewById(selectedId);
                    int index = sensor.indexOfChild(radioButton);
                    View radioButton2 = sound.findViewById(selectedId1);
                    int index2 = sound.indexOfChild(radioButton2);
                    int gate_en;

                    if(switchGate.isChecked())
                        gate_en = 1;
                    else
                        gate_en = 0;

                    // indexOfChild gives -1 when nothing is checked; that case is sent as 0.
                    if(index == -1)
                        index = 0;
                    if(index2 == -1)
                        index2 = 0;

                    String thresholdVal = threshold.getText().toString();
                    int setting;

                    // An empty threshold field is sent as 1.
                    if(thresholdVal.equals(""))
                        setting = 1;
                    else
                        setting = Integer.parseInt(thresholdVal);

                    Log.v(TAG2, "Index 1 = " + index);
                    Log.v(TAG2, "Index 2 = " + index2);
                    Log.v(TAG2, "Threshould = " + setting);

                    // A value of 65535 or more only produces a toast. Otherwise SetSensor gets the
                    // sensor position, gate flag, threshold and sound position, in that order.
                    if(setting < 65535)
                        m_state_service.GetEmtx().SetSensor(index, gate_en, setting, index2);
                    else
                        Toast.makeText(EmtxActivityMain.this, "Invalid Threshould Value. Enter Value Between 1 - 43200", 1).show();
                }
             });

        Alertbuilder.show();
    }

    void ClickedTxPrimary()
    {
        // Opens the primary transmitter control screen.
        Intent i = new Intent(this, EmtxActivityCtrlPrimaryTx.class);
        startActivity(i);
    }

    void ClickedTxSecondary()
    {
        // Opens the secondary transmitter control screen.
        Intent i = new Intent(this, EmtxActivityCtrlSecondaryTx.class);
        startActivity(i);
    }

    /**
     * Sends the logging on/off flag directly, without the code mapping that SlogClicked applies.
     */
    void ToggledSlog(boolean enabled)
    {
        m_state_service.GetEmtx().SetSlogEnable(enabled);
    }

    void SlogClicked()
    {
        // Reuses the startup layout as a logging dialog. It retitles it, hides every time control
        // and relabels the three remaining switches as logging, pressure start and motion start.
        final AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
        View layerView = getLayoutInflater().inflate(R.layout.emtx_activity_startup, null);
        Alertbuilder.setView(layerView);

        TextView text_Startup = (TextView) layerView.findViewById(R.id.textView46);
        TextView text_Startup1 = (TextView) layerView.findViewById(R.id.textView_Startup);
        TextView testTime_Title = (TextView) layerView.findViewById(R.id.TextTimeTitleTxt);
        TextView testTime_Value = (TextView) layerView.findViewById(R.id.TestTimeVal_txt);

        text_Startup.setText("  Sensor Logging Settings");
        text_Startup1.setVisibility(View.GONE);
        testTime_Value.setVisibility(View.GONE);
        testTime_Title.setVisibility(View.GONE);

        final EditText startupTime = (EditText) layerView.findViewById(R.id.editTextNumber);
        final EditText testTime = (EditText) layerView.findViewById(R.id.editTextNumber2);
        startupTime.setVisibility(View.GONE);
        testTime.setVisibility(View.GONE);

        final Switch ON = (Switch) layerView.findViewById(R.id.switch_ON);
        final Switch ONOFF = (Switch) layerView.findViewById(R.id.switch_ONOFF);
        final Switch Delay = (Switch) layerView.findViewById(R.id.switch_Delay);

        final Switch TestTime = (Switch) layerView.findViewById(R.id.switch_TestTime);
        final Switch PrimaryTx = (Switch) layerView.findViewById(R.id.switch_SUPPrim);
        final Switch SecondaryTx = (Switch) layerView.findViewById(R.id.switch_SUPSec);
        TestTime.setVisibility(View.GONE);
        PrimaryTx.setVisibility(View.GONE);
        SecondaryTx.setVisibility(View.GONE);

        ON.setText("  Sensor Logging");
        ONOFF.setText("  Pressure Sensor Start Logging");
        Delay.setText("  Motion Starts Logging");

        EmtxState dev = m_state_service.GetEmtx();
        EmtxState.DevSlog slog = dev.GetSlog();

        // ctrl_flgs is read as a bit set: bit 0 logging, bit 1 pressure start, bit 2 motion start.
        // For example, 5 checks logging and motion. Values above 7 leave the switches at their
        // layout defaults.
        if(slog.ctrl_flgs == 0)
        {
            ON.setChecked(false);
            ONOFF.setChecked(false);
            Delay.setChecked(false);
        }
        else if(slog.ctrl_flgs == 1)
        {
            ON.setChecked(true);
            ONOFF.setChecked(false);
            Delay.setChecked(false);
        }
        else if(slog.ctrl_flgs == 2)
        {
            ON.setChecked(false);
            ONOFF.setChecked(true);
            Delay.setChecked(false);
        }
        else if(slog.ctrl_flgs == 3)
        {
            ON.setChecked(true);
            ONOFF.setChecked(true);
            Delay.setChecked(false);
        }
        else if(slog.ctrl_flgs == 4)
        {
            ON.setChecked(false);
            ONOFF.setChecked(false);
            Delay.setChecked(true);
        }
        else if(slog.ctrl_flgs == 5)
        {
            ON.setChecked(true);
            ONOFF.setChecked(false);
            Delay.setChecked(true);
        }
        else if(slog.ctrl_flgs == 6)
        {
            ON.setChecked(false);
            ONOFF.setChecked(true);
            Delay.setChecked(true);
        }
        else if(slog.ctrl_flgs == 7)
        {
            ON.setChecked(true);
            ONOFF.setChecked(true);
            Delay.setChecked(true);
        }

        // Triggers the product lacks are locked and unchecked.
        ONOFF.setEnabled(dev.GetOptions().PressureSensor);
        Delay.setEnabled(dev.GetOptions().Acc);

        if(!dev.GetOptions().PressureSensor)
            ONOFF.setChecked(false);

        if(!dev.GetOptions().Acc)
            Delay.setChecked(false);

        // Attached after the initial state, so a combined code such as 3 still opens with two
        // switches on. Once the user checks any switch the other two are cleared, so at most one
        // is on at Set.
        ON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ONOFF.setChecked(false);
                    Delay.setChecked(false);
                }
            }
        });

        ONOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ON.setChecked(false);
                    Delay.setChecked(false);
                }
            }
        });

        Delay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ON.setChecked(false);
                    ONOFF.setChecked(false);
                }
            }
        });

        Alertbuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                boolean on = ON.isChecked();
                boolean onoff = ONOFF.isChecked();
                boolean delay = Delay.isChecked();
                short slog_flgs;

                // Logging takes precedence. Pressure alone gives 2; motion alone, or both
                // together, gives 4.
                if (on)
                {
                    slog_flgs = 1;
                }
                else if(!onoff && !delay)
                    slog_flgs = 0;
                else if (onoff && !delay)
                {
                    slog_flgs = 2;
                }
                else if (!onoff && delay)
                {
                    slog_flgs = 4;
                }
                else if (onoff && delay)
                {
                    slog_flgs = 4;
                }
                else if(!on && !onoff && !delay)
                    slog_flgs = 0;
                else
                    slog_flgs = 0;

                // This dialog only ever sends 0, 1, 2 or 4; the combined codes it can display on
                // opening are not produced here.
                m_state_service.GetEmtx().SetSlog(slog_flgs);
            }
        });

        Alertbuilder.show();
    }

    void FormatDialog()
    {
        // Erasing starts only from the positive button; dismissing the dialog sends nothing.
        final AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);

        Alertbuilder.setTitle("Disk Format");
        Alertbuilder.setMessage("FORMATTING WILL ERASE ALL DATA.\nStart disk format?");
        Alertbuilder.setPositiveButton("Start Format (ERASE DISK)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                Toast.makeText(EmtxActivityMain.this,"Starting disk format...",Toast.LENGTH_SHORT).show();
                // The toast is shown before the command is sent; the format's progress appears
                // later in the logging row's status text.
                m_state_service.GetEmtx().SendCmdFormat();

            }
        });

        Alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        Alertbuilder.show();
    }

    /**
     * Sends the toggle position for no-water shutdown; UpdateUi later rewrites the row from the
     * device state.
     */
    void ToggledWaterPowerdown(boolean enabled) { m_state_service.GetEmtx().SetWaterPowerControl(enabled); }

    /**
     * Forwards the gauge-broken notify flag to the device.
     */
    void ToggledGaugeBrokenNotify(boolean enabled)
    {
        m_state_service.GetEmtx().SetGaugeNotify(enabled);
    }


    /**
     * Requests a clock sync; the Device Time row shows the new time only when a later UpdateUi
     * reads GetRtc.
     */
    void ClickedTime() { m_state_service.GetEmtx().SyncTime();
                            Toast.makeText(this,"Syncing device time...",Toast.LENGTH_SHORT).show();
                        }

    void ClickedPower()
    {
        // Only a positive button is set, so closing the dialog any other way sends no command.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Power off the device?");
        builder.setPositiveButton("Power Off", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_state_service.GetEmtx().SendCmdPowerOff();
            }
        });
        builder.show();
    }

    void ClickedOptions()
    {
        // Opens the product options screen.
        Toast.makeText(this,"Loading Product Options...",Toast.LENGTH_SHORT).show();
        Intent I = new Intent(this, EmtxActivityOptions.class);
        startActivity(I);
    }

    /**
     * Runs the base update first, then rebuilds this activity's rows from the new state.
     */
    @Override
    protected void StateUpdate()
    {
        super.StateUpdate();
        UpdateUi();
    }

    /**
     * Turns the current device state into row text and row visibility. It returns early, leaving
     * rows untouched, while the service or EmtxState is missing or the device is not synced, and
     * it notifies the list only once, at the end.
     */
    void UpdateUi()
    {
        if( m_state_service == null ) return;
        EmtxState dev = m_state_service.GetEmtx();
        if( dev == null ) return;

        // only sync if the device is marked synced
        if( !m_state_service.GetDevice().IsSynced() ) return;

        EmtxState.DevInfo info = dev.GetInfo();

        // For example, firmware 3.1.7 and serial parts 45, 1, 2, 100 give "Fw: 3.1.7 SN:
        // TR-45-1R2-100".
        m_prop_info.state = String.format("Fw: %d.%d.%d SN: TR-%d-%dR%d-%d",info.fw_ver_major,info.fw_ver_minor,info.fw_ver_build,info.serial_product_number,info.serial_rev_major,info.serial_rev_minor,info.serial_unit_number);

        // Firmware above major version 2 uses the split startup, sensor and primary/secondary
        // rows. Older firmware keeps the single transmitter, water and gauge sensor rows instead.
        if(info.fw_ver_major > 2)
        {
            // Legacy rows are removed only on the first synced update, guarded by initialized.
            if (!initialized) {
                m_properties.Remove(m_prop_tx);
                m_properties.Remove(m_prop_water_sense);
                m_properties.Remove(m_prop_water_powerdown);
                m_properties.Remove(m_prop_gauge_sense);
                initialized = true;
            }
            // Unlike the one-time removals above, this check repeats on every update.
            if(!(dev.GetOptions().TimeOptions || dev.GetOptions().ExternalSwitch))
                m_properties.Remove(m_prop_startup);

            // One control block read feeds the startup, sensor and both transmitter rows below.
            EmtxState.DevTxCtrl tx = dev.GetTxCtrl();

            String startupdesc = "";
            String startupstate = "";

            // For example, SUP 4 with SUPDELAY 30 reads "Startup: Time OR Switch ON - 30 min".
            if (tx.SUP == 0)
                startupdesc = "Startup: NONE";
            else if (tx.SUP == 1)
                startupdesc = "Startup: Switch ON";
            else if (tx.SUP == 2)
                startupdesc = "Startup: Switch ON/OFF";
            else if (tx.SUP == 3)
                startupdesc = "Startup: Time - " + tx.SUPDELAY + " min";
            else if (tx.SUP == 4)
                startupdesc = "Startup: Time OR Switch ON - " + tx.SUPDELAY + " min";
            else
                startupdesc = "Startup: Unknown";

            // Test-time text appears only with the TimeOptions option. A SUPState other than 0 or
            // 1 adds nothing after the test status.
            if (dev.GetOptions().TimeOptions) {
                if (tx.SUPTESTTimeOPT == 0) {
                    startupstate += "No Test";
                } else if (tx.SUPTESTTimeOPT == 1) {
                    startupstate += "Primary in Test - " + tx.SUPTESTTIME + " min";
                } else if (tx.SUPTESTTimeOPT == 3) {
                    startupstate += "Secondary in Test - " + tx.SUPTESTTIME + " min";
                } else
                    startupstate += "Unknown";

                if (tx.SUPState == 0)
                    startupstate += " / Normal Operation";
                else if (tx.SUPState == 1)
                    startupstate += " / In Test Time";
            }

            m_prop_startup.desc = startupdesc;
            m_prop_startup.state = startupstate;

            String sensordesc = "";
            String sensorstate = "";

            // Motion sensitivity is shown only when the motion sensor is selected; codes 0 to 3
            // read as Low, Med, Hi and VHi.
            if (tx.SNSR == 0)
                sensordesc = "SENSOR: NONE";
            else if (tx.SNSR == 1) {
                sensordesc = "SENSOR: Motion";
                if (tx.SNSRSENSITIVIY == 0)
                    sensorstate += "(Motion Sens: Low)";
                else if (tx.SNSRSENSITIVIY == 1)
                    sensorstate += "(Motion Sens: Med)";
                else if (tx.SNSRSENSITIVIY == 2)
                    sensorstate += "(Motion Sens: Hi)";
                else if (tx.SNSRSENSITIVIY == 3)
                    sensorstate += "(Motion Sens: VHi)";
                else
                    sensorstate += "(Motion Sens: Unknown)";
            } else if (tx.SNSR == 2)
                sensordesc = "SENSOR: Pressure";
            else if (tx.SNSR == 3)
                sensordesc = "SENSOR: Switch";
            else if (tx.SNSR == 4)
                sensordesc = "SENSOR: Gauge";
            else
                sensordesc = "SENSOR: Unknown";

            // SNSRSTATE is a bit mask of live inputs; for example, 0x05 appends " /Motion /Switch
            // Closed". The gauge bit is shown only on products with a gauge option.
            if ((tx.SNSRSTATE & 0x01) == 0x01)
                sensorstate += " /Motion";
            if ((tx.SNSRSTATE & 0x02) == 0x02)
                sensorstate += " /Pressure High";
            if ((tx.SNSRSTATE & 0x04) == 0x04)
                sensorstate += " /Switch Closed";
            if((tx.SNSRSTATE & 0x08) == 0x08)
            {
                if(dev != null)
                    if(dev.GetOptions().StdGauge || dev.GetOptions().MultiHitGauge)
                        sensorstate += " /Gauge Broken";
            }

            // SECSTATE picks which transmitter icon is green: 0 for primary, 1 for secondary. The
            // green icon with an x appears when the pressure gate is set but the pressure-high bit
            // 0x02 is clear. Other SECSTATE values leave both icons as they were.
            if (tx.SECSTATE == 0) {
                if ((tx.SNSRPRESSGATE != 0) && ((tx.SNSRSTATE & 0x02) == 0))
                    m_prop_primaryTx.icon_resid = R.drawable.numberonegreenx;
                else
                    m_prop_primaryTx.icon_resid = R.drawable.numberonegreen;
                m_prop_secondaryTx.icon_resid = R.drawable.numbertwo;
            } else if (tx.SECSTATE == 1) {
                if ((tx.SNSRPRESSGATE != 0) && ((tx.SNSRSTATE & 0x02) == 0))
                    m_prop_secondaryTx.icon_resid = R.drawable.numbertwogreenx;
                else
                    m_prop_secondaryTx.icon_resid = R.drawable.numbertwogreen;
                m_prop_primaryTx.icon_resid = R.drawable.numberone;
            }

            // The threshold is printed without decimals on a new line; for example, SNSRThresh 150
            // gives "Pressure Above 150 kPa Enables Tx".
            if(tx.SNSRPRESSGATE != 0)
                sensorstate += "\r\nPressure Above " +String.format(java.util.Locale.US, "%.0f kPa ",(float) tx.SNSRThresh)+ "Enables Tx";
            m_prop_sensor.desc = sensordesc;
            m_prop_sensor.state = sensorstate;

            // Frequencies are held in hundredths of a hertz, so freq 1250 prints as "12.5Hz". The
            // mode code sets how many frequencies are listed: one for standard, two for swept,
            // dual and step dual, three for tri and step tri.
            if (tx.en) {
                String modeType = "";
                if (tx.ModeP == 0)
                    modeType = "Standard: ";
                else if (tx.ModeP == 1)
                    modeType = "Swept: ";
                else if (tx.ModeP == 2)
                    modeType = "Dual: ";
                else if (tx.ModeP == 3)
                    modeType = "Tri: ";
                else if (tx.ModeP == 4)
                    modeType = "Step Dual: ";
                else if (tx.ModeP == 5)
                    modeType = "Step Tri: ";
                else
                    modeType = "Unknown";

                String doubledesc;
                if (tx.ModeP == 0)// Standard
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz", (float) tx.freq / 100.0);
                    doubledesc += " /" + (tx.amp) + "% Amp";
                } else if (tx.ModeP == 1 ||   // Swept
                        tx.ModeP == 2 ||  // Dual
                        tx.ModeP == 4)    // Step Dual
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz / %.1fHz", (float) tx.freq / 100.0, (float) tx.freqBP / 100.0);
                    doubledesc += " /" + tx.amp + "% Amp";
                } else if (tx.ModeP == 3 ||   // Tri
                        tx.ModeP == 5)    // Step Tri
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz / %.1fHz / %.1fHz", (float) tx.freq / 100.0, (float) tx.freqBP / 100.0, (float) tx.freqCP / 100.0);
                    doubledesc += " /" + tx.amp + "% Amp";
                } else
                    doubledesc = "Unknown";

                m_prop_primaryTx.desc = doubledesc;
                // Duty cycling shows as disabled when either the on time or the off time is zero;
                // for example, 100 and 900 give "Duty Cycle Enabled 100.0 ms / 900.0 ms".
                if (tx.on_time == 0 || tx.off_time == 0)
                    m_prop_primaryTx.state = "Duty Cycle Disabled";
                else
                    m_prop_primaryTx.state = "Duty Cycle Enabled " + String.format(java.util.Locale.US, "%.1f ms / %.1f ms", (float) tx.on_time, (float) tx.off_time);
            } else {
                m_prop_primaryTx.desc = "";
                m_prop_primaryTx.state = "Disabled";
            }

            // Same layout as the primary row, built from the ntfy_ fields and the secondary B and
            // C frequencies.
            if (tx.ntfy_en) {
                String modeType = "";
                if (tx.ModeS == 0)
                    modeType = "Standard: ";
                else if (tx.ModeS == 1)
                    modeType = "Swept: ";
                else if (tx.ModeS == 2)
                    modeType = "Dual: ";
                else if (tx.ModeS == 3)
                    modeType = "Tri: ";
                else if (tx.ModeS == 4)
                    modeType = "Step Dual: ";
                else if (tx.ModeS == 5)
                    modeType = "Step Tri: ";
                else
                    modeType = "Unknown";

                String doubledesc;
                if (tx.ModeS == 0)// Standard
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz", (float) tx.ntfy_freq / 100.0);
                    doubledesc += " /" + (tx.ntfy_amp) + "% Amp";
                } else if (tx.ModeS == 1 ||   // Swept
                        tx.ModeS == 2 ||  // Dual
                        tx.ModeS == 4)    // Step Dual
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz / %.1fHz", (float) tx.ntfy_freq / 100.0, (float) tx.freqBS / 100.0);
                    doubledesc += " /" + tx.ntfy_amp + "% Amp";
                } else if (tx.ModeS == 3 ||   // Tri
                        tx.ModeS == 5)    // Step Tri
                {
                    doubledesc = modeType + String.format(java.util.Locale.US, "%.1fHz / %.1fHz / %.1fHz", (float) tx.ntfy_freq / 100.0, (float) tx.freqBS / 100.0, (float) tx.freqCS / 100.0);
                    doubledesc += " /" + tx.ntfy_amp + "% Amp";
                } else
                    doubledesc = "Unknown";

                m_prop_secondaryTx.desc = doubledesc;
                if (tx.ntfy_on_time == 0 || tx.ntfy_off_time == 0)
                    m_prop_secondaryTx.state = "Duty Cycle Disabled";
                else
                    m_prop_secondaryTx.state = "Duty Cycle Enabled " + String.format(java.util.Locale.US, "%.1f ms / %.1f ms", (float) tx.ntfy_on_time, (float) tx.ntfy_off_time);
            } else {
                m_prop_secondaryTx.desc = "";
                m_prop_secondaryTx.state = "Disabled";
            }

            // The secondary row is listed whenever a sensor is selected. With no sensor it is
            // listed only while the secondary transmitter is the one in test, option 3.
            if (tx.SNSR == 0) {
                if (tx.SUPTESTTimeOPT == 3)
                    m_properties.Add(m_prop_secondaryTx);
                else
                    m_properties.Remove(m_prop_secondaryTx);
            } else
                m_properties.Add(m_prop_secondaryTx);
        }
        else
        {
            // Older firmware drops, once and guarded by initialized, the rows that only the newer
            // branch fills.
            if(!initialized)
            {
                m_properties.Remove(m_prop_startup);
                m_properties.Remove(m_prop_sensor);
                m_properties.Remove(m_prop_primaryTx);
                m_properties.Remove(m_prop_secondaryTx);
                m_properties.Remove(m_prop_GaugeRecords);
            initialized = true;
        }
        }

        // Product number 45 drops these rows on every update. This runs after the firmware branch,
        // so it takes effect over the secondary-row add made above.
        if(info.serial_product_number == 45) {
            m_properties.Remove(m_prop_startup);
            m_properties.Remove(m_prop_sensor);
            m_properties.Remove(m_prop_secondaryTx);
            m_properties.Remove(m_prop_GaugeRecords);
            m_properties.Remove(m_prop_slog);
            m_properties.Remove(m_prop_time);
        } else {
            if(info.fw_ver_major > 2)
                m_properties.Add(m_prop_GaugeRecords);
        }
        // These two rows are added again on each update.
        m_properties.Add(m_prop_LoadSettings);
        m_properties.Add(m_prop_SaveSettings);

        EmtxState.DevSlog slog = dev.GetSlog();

        // Logging text is decoded as whole values, not as bits, so 6, 7 and any other value read
        // "Unknown".
        if(slog.ctrl_flgs == 0)
            m_prop_slog.state = "Sensor Logging Disabled";
        else if(slog.ctrl_flgs == 1)
            m_prop_slog.state = "Sensor Logging Enabled";
        else if(slog.ctrl_flgs == 2)
            m_prop_slog.state = "Pressure Starts Logging";
        else if(slog.ctrl_flgs == 3)
            m_prop_slog.state = "Pressure Starts Logging & Logging";
        else if(slog.ctrl_flgs == 4)
            m_prop_slog.state = "Motion Starts Logging";
        else if(slog.ctrl_flgs == 5)
            m_prop_slog.state = "Motion Starts Logging & Logging";
        else
            m_prop_slog.state = "Unknown";

        // Recording status is appended after the mode text; an index outside 0 to 4 adds nothing.
        switch( slog.status_index )
        {
            case 0: m_prop_slog.state += "- Not Recording"; break;
            case 1: m_prop_slog.state += "- Not Recording (No Disk)"; break;
            case 2: m_prop_slog.state += "- Recording"; break;
            case 3: m_prop_slog.state += "- Not Recording (Disk needs formatting)"; break;
            case 4: m_prop_slog.state += "- Not Recording (Disk format in progress)"; break;
        }

        EmtxState.DevWater water = dev.GetWater();

        // The toggle position is overwritten from the device on every update, so the row shows the
        // device's flag rather than the last tap.
        if( water.shutdown_when_no_water )
        {
            m_prop_water_powerdown.toggle_state = true;
            m_prop_water_powerdown.state = "Enabled";
        }
        else
        {
            m_prop_water_powerdown.toggle_state = false;
            m_prop_water_powerdown.state = "Disabled";
        }

        if( water.water_detected )
            m_prop_water_sense.state = "Water Detected";
        else
            m_prop_water_sense.state = "No Water";

        EmtxState.DevGauge gauge = dev.GetGauge();

        // The break time is printed in UTC with the pattern yyyy-MM-dd'T'HH:mm:ss.
        if( gauge.broken )
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            m_prop_gauge_sense.state = "Broken (Open Circuit), "+format.format(gauge.broken_time.getTime());
        }
        else
            m_prop_gauge_sense.state = "Not Broken (Closed Circuit)";

        // Same object as dev; its options decide which optional rows stay.
        EmtxState en = m_state_service.GetEmtx();
        // The gauge records row is removed only once the options are marked valid; until then this
        // check leaves the row alone.
        if(en.GetOptions().valid)
        {
            boolean gauge_en;
            if(en.GetOptions().MultiHitGauge || en.GetOptions().StdGauge)
                gauge_en = true;
            else
                gauge_en = false;
            if(!gauge_en)
            m_properties.Remove(m_prop_GaugeRecords);
        }

        // The sensor row is removed when the product has none of the gauge, motion, pressure or
        // switch options, whether or not the options are marked valid.
        boolean sensor_en;
        if(en.GetOptions().MultiHitGauge || en.GetOptions().StdGauge || en.GetOptions().Acc || en.GetOptions().PressureSensor  || en.GetOptions().ExternalSwitch)
            sensor_en = true;
        else
            sensor_en = false;
        if(!sensor_en)
            m_properties.Remove(m_prop_sensor);

        // The same options plus battery-voltage recording keep the logging and time rows; with
        // none of them, both rows are removed.
        boolean Slog_en;
        if(en.GetOptions().MultiHitGauge || en.GetOptions().StdGauge || en.GetOptions().Acc || en.GetOptions().PressureSensor  || en.GetOptions().ExternalSwitch || en.GetOptions().RecordBatteryVoltage)
            Slog_en = true;
        else
            Slog_en = false;
        if(!Slog_en) {
            m_properties.Remove(m_prop_slog);
            m_properties.Remove(m_prop_time);
        }

        // The hint matches the handlers set in onCreate, where only multi-hit products can clear
        // records.
        if(en.GetOptions().StdGauge)
            m_prop_GaugeRecords.state = "Tap to View Record";
        else if(en.GetOptions().MultiHitGauge)
            m_prop_GaugeRecords.state = "Long Press to Clear, Tap to View Records";

        // The device clock is shown in UTC with the same pattern as the gauge break time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_prop_time.state = format.format(m_state_service.GetEmtx().GetRtc().time.getTime() );

        // Called once after all row changes, so the list redraws once per update.
        m_properties.NotifyPropertiesChanged();

    }

    /**
     * Asks for read access to external storage on API 23 and above, then calls OpenFile straight
     * away. requestPermissions returns at once; the answer arrives later through the activity's
     * permission callback with request code 1555.
     */
    void LoadSettings()
    {
        try
        {
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE"};
            int permsRequestCode = 1555;
            if(Build.VERSION.SDK_INT>=23)
            {
                requestPermissions(perms, permsRequestCode);
            }
        }catch (Exception e) { e.printStackTrace(); }

        OpenFile();
    }

    /**
     * Reads Trident_Settings/Tx_Settings.txt under external storage, parses and range-checks it,
     * and if every check passes sends it in three stages. Outcomes are reported only by toast;
     * every path returns false.
     */
    private boolean OpenFile()
    {
        File sdCard = Environment.getExternalStorageDirectory();
        File sdscrachname = new File(sdCard.getAbsolutePath()+"/Trident_Settings/");

        if(sdscrachname.exists()) {
            File file = new File(sdscrachname, "Tx_Settings.txt");

            if (file.exists()) {
                // Only the first 600 bytes of the file are read.
                ByteBuffer buf = ByteBuffer.allocate(600);

                try {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        fis.getChannel().read(buf);
                    } finally {
                        fis.close();
                    }
                    Array = new byte[buf.position()];
                    // buf.array() returns the whole 600-byte backing array, so parser sees the
                    // file bytes followed by zero bytes up to 600.
                    Array = buf.array();
                    parser = new ByteParse(Array);
                    // All three checks run even after one fails, so each failing group shows its
                    // own toast; index stays 1 only when all pass.
                    if(ParseText())
                    {
                        int index = 1;
                        if(!CheckStartup()) {
                            Toast.makeText(this, "File Format Error. Check SUP Fields", 1).show();
                            index = 0;
                        }
                        if(!CheckSensor()) {
                            Toast.makeText(this, "File Format Error. Check SNSR Fields", 1).show();
                            index = 0;
                        }
                        if(!CheckOther()) {
                            Toast.makeText(this, "File Format Error. Check CTRL Fields", 1).show();
                            index = 0;
                        }
                        if(index == 1)
                        {
                            if(CheckNtfy_SNSR_TIME())
                            {
                                Toast.makeText(this, "Loading Settings", 1).show();
                                // Stage 1 is sent at once, stage 2 after 500 ms and stage 3 after
                                // 1000 ms. All three run on the main thread with the same
                                // LoadedSettings object.
                                Handler h = new Handler(Looper.getMainLooper());
                                Handler h1 = new Handler(Looper.getMainLooper());
                                m_state_service.GetEmtx().SetNewSettinghs(LoadedSettings, 1);
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_state_service.GetEmtx().SetNewSettinghs(LoadedSettings, 2);
                                    }
                                    }, 500);
                                h1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_state_service.GetEmtx().SetNewSettinghs(LoadedSettings, 3);
                                    }
                                }, 1000);
                            }
                            else
                                Toast.makeText(this, "File Format Error. Secondary Enabled with wrong SUP/SNSR settings", 1).show();
                        }
                    }
                    else
                        Toast.makeText(this, "File Format Parsing Error", 1).show();

                } catch (IOException e1) {
                    // Read failures are only printed and shown as a toast; nothing is sent.
                    e1.printStackTrace();
                    Toast.makeText(this, "File Error. Unable to read AGM_Settings File", 1).show();
                }
            } else {
                Toast.makeText(this, "File Format Error. AGM_Settings File does not exist", 1).show();
            }
        }
        else
        {
            Toast.makeText(this, "File Format Error. AGM_Settings Directory does not exist", 1).show();
        }
        return false;
    }

    /**
     * Expects "Settings:" and two line-end bytes, then 25 lines in a fixed key order. A missing
     * key or empty value stops parsing with false; fields read before that point have already been
     * written into LoadedSettings.
     */
    public boolean ParseText()
    {
        int value;
        // Starts from the device's current control block, so fields the file does not carry, such
        // as ntfy_amp, keep their present values and are still checked by CheckOther.
        LoadedSettings = m_state_service.GetEmtx().GetTxCtrl();
        if(Expect("Settings"))
        {
            // The two line-end bytes are skipped without being checked.
            parser.ReadU8();parser.ReadU8(); //-- Cr & Lf 2 bytes
            // 123321 is ReadSetting's marker for a missing key or value, so a literal 123321 in
            // the file also aborts. For flags, 0 means false and any other number true.
            if (((value = ReadSetting("en")) == 123321))return false; else LoadedSettings.en = value == 0 ? false : true;
            // File frequencies are whole hertz and are stored times 100; "freq:15" becomes 1500,
            // which passes CheckOther's 1000 to 3000 range.
            if (((value = ReadSetting("freq")) == 123321))return false; else LoadedSettings.freq = value * 100;
            if (((value = ReadSetting("amp")) == 123321))return false; else LoadedSettings.amp = value;
            if (((value = ReadSetting("on_time")) == 123321))return false; else LoadedSettings.on_time = value;
            if (((value = ReadSetting("off_time")) == 123321))return false; else LoadedSettings.off_time = value;
            if (((value = ReadSetting("ntfy_en")) == 123321))return false; else LoadedSettings.ntfy_en = value == 0 ? false : true;
            if (((value = ReadSetting("ntfy_freq")) == 123321))return false; else LoadedSettings.ntfy_freq = value * 100;
            if (((value = ReadSetting("ntfy_on_time")) == 123321))return false; else LoadedSettings.ntfy_on_time = value;
            if (((value = ReadSetting("ntfy_off_time")) == 123321))return false; else LoadedSettings.ntfy_off_time = value;
            if (((value = ReadSetting("ModeP")) == 123321))return false; else LoadedSettings.ModeP = value;
            if (((value = ReadSetting("freqBP")) == 123321))return false; else LoadedSettings.freqBP = value * 100;
            if (((value = ReadSetting("freqCP")) == 123321))return false; else LoadedSettings.freqCP = value * 100;
            if (((value = ReadSetting("lengthMPS")) == 123321))return false; else LoadedSettings.lengthMPS = value;
            if (((value = ReadSetting("ModeS")) == 123321))return false; else LoadedSettings.ModeS = value;
            if (((value = ReadSetting("freqBS")) == 123321))return false; else LoadedSettings.freqBS = value * 100;
            if (((value = ReadSetting("freqCS")) == 123321))return false; else LoadedSettings.freqCS = value * 100;
            if (((value = ReadSetting("lengthMPSS")) == 123321))return false; else LoadedSettings.lengthMPSS = value;
            if (((value = ReadSetting("SNSR")) == 123321))return false; else LoadedSettings.SNSR = value;
            if (((value = ReadSetting("SNSRThresh")) == 123321))return false; else LoadedSettings.SNSRThresh = value;
            if (((value = ReadSetting("SNSRSENSITIVIY")) == 123321))return false; else LoadedSettings.SNSRSENSITIVIY = value;
            if (((value = ReadSetting("SNSRPRESSGATE")) == 123321))return false; else LoadedSettings.SNSRPRESSGATE = value;
            if (((value = ReadSetting("SUP")) == 123321))return false; else LoadedSettings.SUP = value;
            if (((value = ReadSetting("SUPTESTTIMEOPT")) == 123321))return false; else LoadedSettings.SUPTESTTimeOPT = value;
            if (((value = ReadSetting("SUPTESTTIME")) == 123321))return false; else LoadedSettings.SUPTESTTIME = value;
            if (((value = ReadSetting("SUPDELAY")) == 123321))return false; else LoadedSettings.SUPDELAY = value;
        }
        else
            return false;
        return true;
    }

    /**
     * Reads bytes up to and including the next ':' and compares them, decoded as UTF-8, with the
     * given key. Reading more bytes than the key's length before ':' returns false at once. A
     * shorter key leaves zero bytes in the buffer, so the comparison fails.
     */
    public boolean Expect(String string)
    {
        int index = 0;
        String s = "";
        int value;
        int length;

        length = string.length();
        Log.v(TAG2, "Expected Word Length = " + length);

        byte[] array = new byte[length];

        // read the key up to the ':' separator
        do
        {
            // For key "en", input "en:" reads 'e' and 'n', then breaks on ':' and matches. Input
            // "freq:" reads 'f' and 'r' and returns false on 'e'; either way the cursor has moved
            // past the bytes read.
            value = parser.ReadU8();
            if(value != ':' && index == length)
                return false;
            if(value != ':')
                array[index++] = (byte) value;
            else
                break;
        }while(index < length + 1);
        s = new String(array, StandardCharsets.UTF_8);
        Log.v(TAG2,"The Read String = " + s);

        if(s.equals(string))
            return true;

        return false;
    }

    /**
     * After a matching key, collects value bytes up to CR (13), skips the byte after it as LF and
     * parses the trimmed text. It returns 123321 for a wrong key or empty value, and 0 for text
     * that is not an integer; "abc" therefore loads as 0 and must then pass the range checks.
     */
    public int ReadSetting(String string)
    {
        int value;
        int index = 0;
        byte[] array = new byte[MAXIMUM_LENGTH_SETTING];
        if(Expect(string))
        {
            do
            {
                value = parser.ReadU8();
                // A value that reaches 20 bytes ends the loop before its CR is read, so the next
                // Expect starts inside the rest of that line.
                if(value != 13)
                    array[index++] = (byte) value;
                else
                {
                    parser.ReadU8();    //-- For Line Feed
                    break;
                }
            }while(index  < MAXIMUM_LENGTH_SETTING);
            // Unused buffer slots stay zero. trim() removes characters up to U+0020, including
            // NUL, so "15" plus padding parses as 15.
            String s = new String(array,Charset.forName("US-ASCII"));
            if(s.trim().equals(""))
                return 123321;
            try
            {
                value = Integer.parseInt(s.trim());
            }
            catch (NumberFormatException nfe)
            {
                return 0;
            }
            return value;
        }
        else
            return 123321;
    }

    /**
     * Upper limits for the startup fields: SUP up to 4, test option up to 3, test time up to 65535
     * and delay up to 2100000000.
     */
    private boolean CheckStartup()
    {

        if(LoadedSettings.SUP > 4 )
            return false;
        else if(LoadedSettings.SUPTESTTimeOPT > 3)
            return false;
        else if(LoadedSettings.SUPTESTTIME > 65535)
            return false;
        else if(LoadedSettings.SUPDELAY > 2100000000)
            return false;

        return true;
    }

    /**
     * Upper limits for the sensor fields: SNSR up to 4, sensitivity up to 4 and threshold up to
     * 65535.
     */
    private boolean CheckSensor()
    {
        if(LoadedSettings.SNSR > 4 )
            return false;
        else if(LoadedSettings.SNSRSENSITIVIY > 4)
            return false;
        else if(LoadedSettings.SNSRThresh > 65535)
            return false;
        return true;
    }

    /**
     * Frequencies are in hundredths of a hertz, so 1000 to 3000 means 10 to 30 Hz in the file;
     * "freq:35" becomes 3500 and fails. Amplitudes are limited to 100, times and lengths to 65535,
     * and modes to 5.
     */
    private boolean CheckOther()
    {
        if(LoadedSettings.freq > 3000 || LoadedSettings.freq < 1000)
            return false;
        else if(LoadedSettings.amp > 100 || LoadedSettings.ntfy_amp > 100)
            return false;
        else if(LoadedSettings.on_time > 65535 || LoadedSettings.off_time > 65535)
            return false;
        else if(LoadedSettings.ntfy_freq > 3000 || LoadedSettings.ntfy_freq < 1000)
            return false;
        else if(LoadedSettings.ntfy_on_time > 65535 || LoadedSettings.ntfy_off_time > 65535)
            return false;
        else if(LoadedSettings.ModeS > 5 || LoadedSettings.ModeP > 5)
            return false;
        else if(LoadedSettings.freqBP > 3000 || LoadedSettings.freqBP < 1000)
            return false;
        else if(LoadedSettings.freqBS > 3000 || LoadedSettings.freqBS < 1000)
            return false;
        else if(LoadedSettings.freqCP > 3000 || LoadedSettings.freqCP < 1000)
            return false;
        else if(LoadedSettings.freqCS > 3000 || LoadedSettings.freqCS < 1000)
            return false;
        else if( LoadedSettings.lengthMPS > 65535 || LoadedSettings.lengthMPSS > 65535)
            return false;
        return true;
    }

    /**
     * Writes only when external storage is mounted. On API 23 and above it needs write permission;
     * without it, it only asks for permission, and the user must save again after granting.
     */
    private void SaveSettings(String fileName)
    {
        String state = Environment.getExternalStorageState();
        File file;
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (checkPermission())
                {
                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath()+"/Trident_Settings");
                    // Creates the folder if missing; it is the same path OpenFile reads.
                    if(!dir.exists())
                        dir.mkdir();
                    file = new File(dir, "Tx_Settings.txt");

                    try {
                        // os must be set before WritetoFile because that method writes through the
                        // field; it is closed right after.
                        os = new FileOutputStream(file);
                        WritetoFile(file);
                        os.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else
                    {
                        requestPermission();
                    }
            }
            else
            {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath()+ "/text/");
                dir.mkdir();
                file = new File(dir, "sample.txt");

                try {
                    FileOutputStream f = new FileOutputStream(file);
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private boolean checkPermission()
    {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(result == 0)
            return true;
        else
            return false;
    }

    /**
     * When Android says a rationale should be shown, a toast explains the need and no request is
     * made. Otherwise the system prompt is shown with request code 1563.
     */
    private void requestPermission()
    {
        final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1563;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
            Toast.makeText(this, "Write External Storage permission allows us to create " + "files. Please allow this permission in App Settings.", 1).show();
            }
        else
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Writes the same 25 keys in the order ParseText reads them, each ended by CR LF, then a final
     * SLOG line with no line end that ParseText does not read. Frequencies are divided by 100 with
     * integer division, so 1250 is written as 12 and reloads as 1200. Returns false on every path.
     */
    private boolean WritetoFile(File file)
    {
        // Values come from the current device state, not from an earlier file load.
        LoadedSettings = m_state_service.GetEmtx().GetTxCtrl();
        slogSettings = m_state_service.GetEmtx().GetSlog();
        String line_feed = "\r\n";

        try
        {
            // getBytes uses the platform default charset; everything written is ASCII keys, digits
            // and line ends.
            os.write("Settings:\r\n".getBytes());
            os.write("en:".getBytes());
            String param = LoadedSettings.en ? "1"+line_feed: "0"+line_feed;
            os.write(param.getBytes());
            os.write("freq:".getBytes());
            param = LoadedSettings.freq/100 + line_feed;
            os.write(param.getBytes());
            os.write("amp:".getBytes());
            param = LoadedSettings.amp + line_feed;
            os.write(param.getBytes());
            os.write("on_time:".getBytes());
            param = LoadedSettings.on_time + line_feed;
            os.write(param.getBytes());
            os.write("off_time:".getBytes());
            param = LoadedSettings.off_time + line_feed;
            os.write(param.getBytes());
            os.write("ntfy_en:".getBytes());
            param = LoadedSettings.ntfy_en ? "1"+line_feed : "0"+line_feed;
            os.write(param.getBytes());
            os.write("ntfy_freq:".getBytes());
            param = LoadedSettings.ntfy_freq/100 + line_feed;
            os.write(param.getBytes());
            os.write("ntfy_on_time:".getBytes());
            param = LoadedSettings.ntfy_on_time + line_feed;
            os.write(param.getBytes());
            os.write("ntfy_off_time:".getBytes());
            param = LoadedSettings.ntfy_off_time + line_feed;
            os.write(param.getBytes());
            os.write("ModeP:".getBytes());
            param = LoadedSettings.ModeP + line_feed;
            os.write(param.getBytes());
            os.write("freqBP:".getBytes());
            param = LoadedSettings.freqBP/100 + line_feed;
            os.write(param.getBytes());
            os.write("freqCP:".getBytes());
            param = LoadedSettings.freqCP/100 + line_feed;
            os.write(param.getBytes());
            os.write("lengthMPS:".getBytes());
            param = LoadedSettings.lengthMPS + line_feed;
            os.write(param.getBytes());
            os.write("ModeS:".getBytes());
            param = LoadedSettings.ModeS + line_feed;
            os.write(param.getBytes());
            os.write("freqBS:".getBytes());
            param = LoadedSettings.freqBS/100 + line_feed;
            os.write(param.getBytes());
            os.write("freqCS:".getBytes());
            param = LoadedSettings.freqCS/100 + line_feed;
            os.write(param.getBytes());
            os.write("lengthMPSS:".getBytes());
            param = LoadedSettings.lengthMPSS + line_feed;
            os.write(param.getBytes());
            os.write("SNSR:".getBytes());
            param = LoadedSettings.SNSR + line_feed;
            os.write(param.getBytes());
            os.write("SNSRThresh:".getBytes());
            param = LoadedSettings.SNSRThresh + line_feed;
            os.write(param.getBytes());
            os.write("SNSRSENSITIVIY:".getBytes());
            param = LoadedSettings.SNSRSENSITIVIY + line_feed;
            os.write(param.getBytes());
            os.write("SNSRPRESSGATE:".getBytes());
            param = LoadedSettings.SNSRPRESSGATE + line_feed;
            os.write(param.getBytes());
            os.write("SUP:".getBytes());
            param = LoadedSettings.SUP + line_feed;
            os.write(param.getBytes());
            os.write("SUPTESTTIMEOPT:".getBytes());
            param = LoadedSettings.SUPTESTTimeOPT + line_feed;
            os.write(param.getBytes());
            os.write("SUPTESTTIME:".getBytes());
            param = LoadedSettings.SUPTESTTIME + line_feed;
            os.write(param.getBytes());
            os.write("SUPDELAY:".getBytes());
            param = LoadedSettings.SUPDELAY + line_feed;
            os.write(param.getBytes());
            os.write("SLOG:".getBytes());
            param = slogSettings.ctrl_flgs + "";
            os.write(param.getBytes());
            // The toast appears only after every write succeeds. An IOException skips it and is
            // only printed.
            Toast.makeText(this,"Saving Settings",1).show();
            } catch (IOException e)
                {
                    e.printStackTrace();
                }
        return false;
    }

    /**
     * As written, accepts every configuration, so OpenFile always reaches the loading stage once
     * the range checks pass.
     */
    private boolean CheckNtfy_SNSR_TIME()
    {
        return true;
    }


}
