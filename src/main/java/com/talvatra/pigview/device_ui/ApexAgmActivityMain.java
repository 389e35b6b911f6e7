/*
 * Drives the settings screen for one connected AGM device. onCreate builds a set of clickable and
 * toggle property rows. StateUpdate overrides the base activity's hook and also runs from
 * onResume; it rewrites the rows' state and description text from the ApexAgmState snapshot held
 * by m_state_service, and it adds or removes rows by link type, power mode and firmware version.
 * Row clicks open AlertDialogs or other activities, and most choices go straight to the device
 * state object through its Set, Enable and RQST calls rather than being kept here. The activity
 * also answers a location-request broadcast by passing the phone's last known position on to the
 * device state.
 */
package com.talvatra.pigview.device_ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.PassageListActivity;
import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.ui_utils.Properties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements LocationListener so that Get_Location can register this activity for network and GPS
 * updates, and so that onPause can unregister it again.
 */
public class ApexAgmActivityMain extends DeviceActivityMain implements LocationListener
{
    private static final String TAG = "APPLOG:" + ApexAgmActivityMain.class.getSimpleName();

    /*--------------------------
        Activity State
    --------------------------*/
    private boolean Production = true;
    private short old_count = 0;
    /**
     * Holds the last device time string already announced by StateUpdate; a new toast appears only
     * when settings.newTime differs from it.
     */
    private String OldTime;


    /*--------------------------
        Properties
    --------------------------*/
    // Device
    private Properties.PropertyClick m_prop_info;
    private Properties.PropertyClick m_prop_error;
    private Properties.PropertyClick m_prop_record_mode;
    private Properties.PropertyToggle m_prop_comm_mode;
    private Properties.PropertyClick m_prop_power_mode;
    private Properties.PropertyClick m_prop_connection_schedule;
    private Properties.PropertyClick m_prop_psg_state;
    private Properties.PropertyClick m_prop_psg_size;
    private Properties.PropertyClick m_prop_MarkerName;
    private Properties.PropertyClick m_prop_detection_count;
    private Properties.PropertyClick prop_detection_audio;

    private Properties.PropertyClick m_prop_advanced;

    // Detection
    private Properties.PropertyToggle m_prop_magnetic_detector;
    /**
     * Rows for ELF bins 1 to 3. Array index i maps to device bin i+1 because slot 0 of the
     * device's enb_bins, freq_bins and sensetivity arrays belongs to the magnetic detector.
     */
    private Properties.PropertyToggle[] m_prop_freq_bins = new Properties.PropertyToggle[3];
    private Properties.PropertyToggle prop_audio_enable;
    private Properties.PropertyClick prop_audio_boost;
    /**
     * Realtime Tracking row. StateUpdate adds or removes it together with the two audio rows,
     * according to power mode.
     */
    private Properties.PropertyClick prop;
    /**
     * Progress bar of whichever maintenance dialog was inflated last; both dialogs reassign it.
     * Their format and clear buttons show it at 10, and StateUpdate hides it once the device
     * reports an SD result.
     */
    private ProgressBar Bar;
    /**
     * StateUpdate writes the PigView RT link text here only when this is not null.
     */
    private TextView PVState_View = null;
    /**
     * Counts StateUpdate passes since the user last toggled cellular; device state overwrites the
     * toggle only at 20 or more. Starting at 100 lets the very first synced pass copy comm_mode
     * bit 0 into the toggle.
     */
    private int EnableCellTimeout = 100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // m_properties is not declared in this class, so it comes from DeviceActivityMain, and the
        // base onCreate has to run before any row is added to it.
        super.onCreate( savedInstanceState );
        Log.v(TAG, "onCreate");

        // Device Information
        m_prop_info = new Properties.PropertyClick();
        // sort_order fixes each row's place in the list. The rows here use 0 to 17 once each, with
        // the three frequency bins taking 11 to 13.
        m_prop_info.sort_order = 0;
        m_prop_info.name = "Device Information";
        m_prop_info.desc = "";
        // Placeholder text; StateUpdate replaces it only after the device state reports itself
        // synced.
        m_prop_info.state = "Not Synced";
        m_prop_info.icon_resid = R.drawable.info;
        m_prop_info.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedInfo(); }};
        // With Production set, a long press opens the full network and maintenance dialog. Without
        // it, the smaller other-settings dialog opens instead.
        if (Production) m_prop_info.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { SetAGM_Settings(true);  return true; }};
        else m_prop_info.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { LongClick_OtherSettings();  return true; }};
        m_properties.Add( m_prop_info );

        //view realtime plots
        prop = new Properties.PropertyClick();
        prop.sort_order = 1;
        prop.name = "Realtime Tracking";
        prop.desc = "Click here to track in realtime \nView realtime magnetic and geophone data plots.";
        prop.state = "";
        prop.icon_resid = R.drawable.chart;
        prop.click_listener = new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Toast.makeText(ApexAgmActivityMain.this, "Loading plots...", Toast.LENGTH_SHORT).show();
                // Opens the live plot screen; the toast is shown first because that screen can
                // take a moment to appear.
                Intent intent = new Intent(ApexAgmActivityMain.this, ApexActivityPlots.class);
                startActivity(intent);
            }
        };
        // Returning true consumes the long press, so it does nothing and is not also delivered as
        // a click.
        prop.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( prop );

        // AGM Error Report
        m_prop_error = new Properties.PropertyClick();
        m_prop_error.sort_order = 2;
        m_prop_error.name = "AGM Error Report";
        m_prop_error.desc = "";
        m_prop_error.state = "Not Synced";
        m_prop_error.icon_resid = R.drawable.error2;
        m_prop_error.click_listener = new View.OnClickListener()  {
            @Override public void onClick(View v) {
                ClickedError(); }};
        m_prop_error.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) {
            return true; }};
        m_properties.Add( m_prop_error );

        //view passage list
        m_prop_detection_count = new Properties.PropertyClick();
        m_prop_detection_count.sort_order = 3;
        m_prop_detection_count.name = "Passage Data";
        m_prop_detection_count.desc = "Tap to View, Download and Send";
        m_prop_detection_count.state = "";
        m_prop_detection_count.icon_resid = R.drawable.clockline;
        m_prop_detection_count.click_listener = new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Toast.makeText(ApexAgmActivityMain.this, "Loading Passage list...", Toast.LENGTH_SHORT).show();
                // Hands off to the passage list screen, which covers viewing, downloading and
                // sending.
                Intent intent = new Intent(ApexAgmActivityMain.this, PassageListActivity.class);
                startActivity(intent);
            }
        };
        m_prop_detection_count.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( m_prop_detection_count );


        // Record Mode
        m_prop_record_mode = new Properties.PropertyClick();
        m_prop_record_mode.sort_order = 4;
        m_prop_record_mode.name = "Disk";
        m_prop_record_mode.desc = "";
        m_prop_record_mode.state = "Not Synced";
        m_prop_record_mode.icon_resid = R.drawable.save;
        // A short press asks to delete raw files and a long press asks to format the disk; each
        // asks for confirmation first.
        m_prop_record_mode.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedRecordMode(); }};
        m_prop_record_mode.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { LongClickedRecordMode();  return true; }};
        m_properties.Add( m_prop_record_mode );

        // CELLULAR
        m_prop_comm_mode = new Properties.PropertyToggle();
        m_prop_comm_mode.sort_order = 5;
        m_prop_comm_mode.name = "Cellular Enable";
        m_prop_comm_mode.desc = "";
        m_prop_comm_mode.state = "";
        m_prop_comm_mode.icon_resid = R.drawable.antennadish;
        // The toggle's boolean is not passed on; ClickedCommMode reads
        // m_prop_comm_mode.toggle_state itself.
        m_prop_comm_mode.toggle_listener = new Properties.PropertyToggle.ToggleListener() { @Override public void OnToggle(boolean chk) { ClickedCommMode(); }};
        m_prop_comm_mode.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( m_prop_comm_mode );

        // Power Mode
        m_prop_power_mode = new Properties.PropertyClick();
        m_prop_power_mode.sort_order = 6;
        m_prop_power_mode.name = "Power Mode";
        m_prop_power_mode.desc = "";
        m_prop_power_mode.state = "";
        m_prop_power_mode.icon_resid = R.drawable.spark;
        m_prop_power_mode.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedPowerMode(); }};
        m_prop_power_mode.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( m_prop_power_mode );

        // Connection Schedule
        m_prop_connection_schedule = new Properties.PropertyClick();
        m_prop_connection_schedule.sort_order = 7;
        m_prop_connection_schedule.name = "Connection Schedule";
        m_prop_connection_schedule.desc = "";
        m_prop_connection_schedule.state = "";
        m_prop_connection_schedule.icon_resid = R.drawable.time;
        m_prop_connection_schedule.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedConnectionSchedule(); }};
        m_prop_connection_schedule.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( m_prop_connection_schedule );

        // Passage State
        m_prop_psg_state = new Properties.PropertyClick();
        m_prop_psg_state.sort_order = 8;
        m_prop_psg_state.name = "Passage State";
        m_prop_psg_state.desc = "";
        m_prop_psg_state.state = "Not Synced";
        m_prop_psg_state.icon_resid = R.drawable.vertical;
        m_prop_psg_state.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedPSGState(); }};
        m_prop_psg_state.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( m_prop_psg_state );

        // Passage Size
        m_prop_psg_size = new Properties.PropertyClick();
        m_prop_psg_size.sort_order = 9;
        m_prop_psg_size.name = "Passage Snippet Length";
        m_prop_psg_size.desc = "";
        m_prop_psg_size.state = "Not Synced";
        m_prop_psg_size.icon_resid = R.drawable.horizontal;
        m_prop_psg_size.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ClickedPSGSize(); }};
        // No long-click listener is set on this row, unlike the rows around it.
        m_properties.Add( m_prop_psg_size );

        // Magnetic Detector
        m_prop_magnetic_detector = new Properties.PropertyToggle();
        m_prop_magnetic_detector.sort_order = 10;
        m_prop_magnetic_detector.name = "Magnetic Detector";
        m_prop_magnetic_detector.desc = "";
        m_prop_magnetic_detector.state = "Not Synced";
        m_prop_magnetic_detector.icon_resid = R.drawable.magnet;
        // Toggling enables or disables the detector at once, while a long press opens the
        // sensitivity chooser.
        m_prop_magnetic_detector.toggle_listener = new Properties.PropertyToggle.ToggleListener() { @Override public void OnToggle(boolean chk) { ToggledMagneticBin(chk); }};
        m_prop_magnetic_detector.long_click_listener = new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { HoldMagneticBin(true); return true; }};
                m_properties.Add( m_prop_magnetic_detector );

        // Frequency Bins
        for(int i=0; i<3; i++)
        {
            // Copied into a final local so that each anonymous listener captures its own bin
            // number, since the loop counter cannot be captured.
            final int bin_index = i;
            m_prop_freq_bins[ i ] = new Properties.PropertyToggle();
            // Rows land at sort orders 11, 12 and 13 and are labelled 1 to 3, so for i = 0 the
            // label reads ELF Frequency 1.
            m_prop_freq_bins[ i ].sort_order = 11 + i;
            m_prop_freq_bins[ i ].name = "ELF Frequency " + (i+1);
            m_prop_freq_bins[ i ].desc = "Sets detection frequency for bin " + (i+1);
            m_prop_freq_bins[ i ].state = "Not Synced";
            m_prop_freq_bins[ i ].icon_resid = R.drawable.heartbeat;
            // bin_index stays 0 to 2 here; ClickedFreqBin and HoldFreqBin add 1 to reach the
            // device's bin numbers.
            m_prop_freq_bins[ i ].toggle_listener = new Properties.PropertyToggle.ToggleListener() { @Override public void OnToggle(boolean chk) { ClickedFreqBin(chk, bin_index); }};
            m_prop_freq_bins[ i ].long_click_listener = new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { HoldFreqBin(true, bin_index); return true; }};
            m_properties.Add( m_prop_freq_bins[ i ] );
        }

        // Audio Enable
        prop_audio_enable = new Properties.PropertyToggle();
        prop_audio_enable.sort_order = 14;
        prop_audio_enable.name = "Geophone Audio Output";
        prop_audio_enable.desc = "Send geophone data to device's audio output.";
        prop_audio_enable.state = "OFF";
        prop_audio_enable.icon_resid = R.drawable.headphone;
        prop_audio_enable.toggle_listener = new Properties.PropertyToggle.ToggleListener()  { @Override public void OnToggle(boolean chk) {
            // Enabling sets the device audio flag, starts the stream, then turns on local
            // playback; disabling follows the same order. UpdateProperties then redraws the row
            // from the audio manager's state rather than from chk.
            if(chk){
                m_state_service.GetApexAgm().AudioEnable(chk);
                m_state_service.GetApexAgm().StartStreaming();
                m_state_service.GetApexAgm().GetManagerGeophoneAudio().EnableAudio();}
            else {
                m_state_service.GetApexAgm().AudioEnable(chk);
                m_state_service.GetApexAgm().StopStreaming();
                m_state_service.GetApexAgm().GetManagerGeophoneAudio().DisableAudio();}
            UpdateProperties(); }};
        prop_audio_enable.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) {
            // A long press picks the geophone gain sent to the device, which is separate from the
            // local boost picked on the next row.
            SelectGeoGain(); return true; }};
        m_properties.Add( prop_audio_enable );

        // Audio Boost
        prop_audio_boost = new Properties.PropertyClick();
        prop_audio_boost.sort_order = 15;
        prop_audio_boost.name = "Geophone Audio Boost";
        prop_audio_boost.desc = "Output audio gain setting.";
        // Placeholder; UpdateProperties replaces it with the audio manager's rounded gain.
        prop_audio_boost.state = "20 dB";
        prop_audio_boost.icon_resid = R.drawable.volume;
        prop_audio_boost.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { ShowDialogSelectAudioBoost(); }};
        prop_audio_boost.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( prop_audio_boost );

        // Detection Volume
        prop_detection_audio = new Properties.PropertyClick();
        prop_detection_audio.sort_order = 16;
        prop_detection_audio.name = "UI and Notification Settings";
        prop_detection_audio.desc = "Light Kit NOT Detected";
        prop_detection_audio.state = "Low";
        prop_detection_audio.icon_resid = R.drawable.volume;
        // Opens the sounds and notifications activity; the row's state and description are kept
        // current by UpdateProperties.
        prop_detection_audio.click_listener = new View.OnClickListener()  { @Override public void onClick(View v) { SetAGMSoundsNotifications(); }};
        prop_detection_audio.long_click_listener = new View.OnLongClickListener()  { @Override public boolean onLongClick(View v) { return true; }};
        m_properties.Add( prop_detection_audio );

        // PigView RT Connection
        m_prop_advanced = new Properties.PropertyClick();
        // PigView RT row. StateUpdate keeps its state text in step with the TCP link flags and
        // Cnx_State.
        m_prop_advanced.sort_order = 17;
        m_prop_advanced.name = "PigView RT";
        m_prop_advanced.desc = "";
        m_prop_advanced.state = "Idle State";
        m_prop_advanced.icon_resid = R.drawable.connection;
    }

    /**
     * Builds a read-only summary dialog from GetInfo() and GetSettings(). It shows firmware and
     * protocol versions and a serial of the form TR-product-majorRminor-unit. Cellular units add
     * their phone number and APN. It also shows the last device time, and for firmware 2.5 and
     * later the IP, port and peripheral flags. For example, product 100, revision 2.1 and unit 45
     * give TR-100-2R1-45.
     */
    private void ClickedInfo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Device Info");

        // Device Information
        String msg = "";
        // Prints as major.minor.build, for example 2.5.14.
        msg += "Firmware Version: " + m_state_service.GetApexAgm().GetInfo().ver_major + "." + m_state_service.GetApexAgm().GetInfo().ver_minor + "." + m_state_service.GetApexAgm().GetInfo().ver_build;
        msg += "\nSerial Number: " + "TR-" + m_state_service.GetApexAgm().GetInfo().Serial_Product + "-" + m_state_service.GetApexAgm().GetInfo().HW_rev_major +
                "R" + m_state_service.GetApexAgm().GetInfo().HW_rev_minor + "-" + m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number ;
        msg += "\nProtocol Version: " + m_state_service.GetApexAgm().GetInfo().prot_ver;

        //Phone Settings
        //logic check if phone is valid
        short[] phone = m_state_service.GetApexAgm().GetSettings().phone;
        int digits0 = 0;

        if (m_state_service.GetApexAgm().GetInfo().COMM_CELL) // Check if Cellular
        {
            // Counts every non-zero entry among the first 20, then copies that many entries from
            // the start. The phone array must hold at least 20 entries.
            for(int index =0; index < 20; index++)
            {
                if(m_state_service.GetApexAgm().GetSettings().phone[index] != 0)
                    digits0++;
            }

            // With no non-zero entries the phone line is left out entirely.
            if(digits0 != 0)
            {
                // The buffer holds exactly digits0 bytes.
                byte[] phone0 = new byte[digits0];
                for (int index3 = 0; index3 < digits0; index3++) {
                    // Each short is narrowed to one byte, and the bytes are decoded with the
                    // platform default charset.
                    phone0[index3] = (byte) phone[index3];
                }
                msg += "\nPhone Number: " + new String(phone0);
            }
        }

        if(m_state_service.GetApexAgm().GetInfo().COMM_CELL) // Only if Cellular
        {
            //Display APN
            int isLast = 0;
            // Unlike the phone scan, this one stops at the first zero, so the APN is the prefix
            // before its terminator, up to 30 characters. An all-zero APN prints an empty APN
            // line.
            for(int index3 = 0; index3 < 30; index3++)
            {
                if(m_state_service.GetApexAgm().GetSettings().APN[index3] != 0)
                    isLast++;
                else
                    break;

            }

            byte[] apnL = new byte[isLast];
            for(int index4 = 0; index4< isLast; index4++) {
                apnL[index4] = (byte) m_state_service.GetApexAgm().GetSettings().APN[index4];
            }
            msg += "\nAPN: " + new String(apnL);
        } // Only if Cellular

        // AGM last reported time
        String strB_app = "";
        // Fields are joined without zero padding, so 9 minutes and 5 seconds past 14:00 shows as
        // 14:9:5.
        msg += "\nAGM Last Reported Time: " + m_state_service.GetApexAgm().GetSettings().time_year + "/" + m_state_service.GetApexAgm().GetSettings().time_month + "/" +
                m_state_service.GetApexAgm().GetSettings().time_day + "  " + m_state_service.GetApexAgm().GetSettings().time_hour + ":" +  m_state_service.GetApexAgm().GetSettings().time_min +
                ":" + m_state_service.GetApexAgm().GetSettings().time_sec;

        //IP & Port Information
        if(Production)
        {
            // Firmware gate: version 3.0 passes the first test and 2.5 the second, while 2.4 fails
            // both, so its IP and port lines are omitted.
            if((m_state_service.GetApexAgm().GetInfo().ver_major > 2) || ((m_state_service.GetApexAgm().GetInfo().ver_major == 2) && (m_state_service.GetApexAgm().GetInfo().ver_minor >= 5))){
                // Prints the four stored octets as a dotted address, for example 10.0.0.7.
                msg += "\nIP : " + m_state_service.GetApexAgm().GetSettings().IP1 + "." + m_state_service.GetApexAgm().GetSettings().IP2 + "." +
                        m_state_service.GetApexAgm().GetSettings().IP3 + "." + m_state_service.GetApexAgm().GetSettings().IP4;
            msg += "\nPort : " + (m_state_service.GetApexAgm().GetSettings().Port);}
        }

        // Peripheral Status Report
        if ( (m_state_service.GetApexAgm().GetInfo().ver_major>2) || ((m_state_service.GetApexAgm().GetInfo().ver_major==2) &&
                (m_state_service.GetApexAgm().GetInfo().ver_minor>=5)) )
        {
            // Each peripheral flag picks one of two fixed phrases. These lines use the same
            // 2.5-or-later gate as the IP block but do not depend on Production.
            if ((m_state_service.GetApexAgm().GetSettings().isGeoConnected) == true)
                msg += "\nGeophone : " + "Detected " ;
            else
                msg += "\nGeophone : " + "Not Detected " ;
            if ((m_state_service.GetApexAgm().GetSettings().isExtAntConnected) == true)
                msg += "\nExternal Antenna : " + "Detected " ;
            else
                msg += "\nExternal Antenna : " + "Not Detected " ;
            if ((m_state_service.GetApexAgm().GetSettings().isIntAntFoldedout) == true)
                msg += "\nInternal Antenna : " + "Folded out ";
            else
                msg += "\nInternal Antenna : " + "Folded in ";
            if ((m_state_service.GetApexAgm().GetSettings().isIntBattPowered) == true)
                msg += "\nPower Supply : " + "Internal battery powered ";
            else
                msg += "\nPower Supply : " + "External battery powered ";
        }

        // The message ends up as plain newline-separated lines, and the dialog has no buttons, so
        // it is closed with back or by tapping outside.
        builder.setMessage(msg);
        builder.show();
    }
    private void ClickedError()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        // A zero flag word means there is nothing to list, so only a toast appears and no dialog
        // is built.
        if ( settings.error_flag==0 )
        {
            Toast.makeText( this, "Error Report Empty", Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("AGM Error Report");

            String msg="";
            // Each bit of error_flag adds one line, checked from bit 0 upward, so lines appear in
            // bit order. For example, 0x9 (bits 0 and 3) lists the SD mount failure and then the
            // .ofl write error.
            if ( (settings.error_flag & (0x1)) == 0x1 ) msg += "\n - Failed to Mount SD card (Check your SD card) \n";
            if ( (settings.error_flag & (0x1<<1)) == (0x1<<1) ) msg += "\n - Error Creating/Opening OFFLINE Folder (Check your SD card) \n";
            if ( (settings.error_flag & (0x1<<2)) == (0x1<<2) ) msg += "\n - Error Creating/Opening .ofl File \n";
            if ( (settings.error_flag & (0x1<<3)) == (0x1<<3) ) msg += "\n - Error Writing to .ofl File \n";
            if ( (settings.error_flag & (0x1<<4)) == (0x1<<4) ) msg += "\n - Error Creating/Opening .agm File \n";
            if ( (settings.error_flag & (0x1<<5)) == (0x1<<5) ) msg += "\n - Error Writing to .agm File \n";
            if ( (settings.error_flag & (0x1<<6)) == (0x1<<6)  ) msg += "\n - Error Creating /Opening ONLINE Folder \n";
            if ( (settings.error_flag & (0x1<<7)) == (0x1<<7)  ) msg += "\n - Error Creating/ Opening .onl File \n";
            if ( (settings.error_flag & (0x1<<8)) == (0x1<<8)  ) msg += "\n - Error Writing to .onl File \n";
            if ( (settings.error_flag & (0x1<<9)) == (0x1<<9)  ) msg += "\n - Error Creating/Opening History.csv File \n";
            if ( (settings.error_flag & (0x1<<10)) == (0x1<<10)  ) msg += "\n - Error Writing to History.csv File \n";
            if ( (settings.error_flag & (0x1<<11)) == (0x1<<11)  ) msg += "\n - Error recording passage (SD not mounted) \n";
            if ( (settings.error_flag & (0x1<<12)) == (0x1<<12)  ) msg += "\n - Failed to Count OFFLINE Files at start up \n";
            // Bits 13 and 14 each print the same short placeholder line.
            if ( (settings.error_flag & (0x1<<13)) == (0x1<<13)  ) msg += "\n - Res \n";
            if ( (settings.error_flag & (0x1<<14)) == (0x1<<14)  ) msg += "\n - Res \n";
            // Bit 15 is the highest bit examined; bits above it add no line.
            if ( (settings.error_flag & (0x1<<15)) == (0x1<<15)  ) msg += "\n - Communication Error Reported. Check Satellite Box Connector. \n";

            // A non-empty msg becomes the dialog message. When every set bit lies above bit 15, no
            // line was added and the generic unknown-error text is used instead.
            if ( (msg=="") && (settings.error_flag==0)  )
            {
                Toast.makeText( this, "No errors to report", Toast.LENGTH_LONG).show();
                return;
            }
            else if(msg != "")
            {
                builder.setMessage( msg );
            }
            else builder.setMessage( "\n Unknown Error Reported. Clear AGM Error, Check SD card and Restart AGM." );

            // Clear button
            builder.setPositiveButton("Clear AGM Errors", new DialogInterface.OnClickListener()
            { @Override public void onClick(DialogInterface dialog, int which)
                { m_state_service.GetApexAgm().ClearErrorFlags();
                  // The clear button only asks the device to reset its flags. The row's text
                  // changes on a later StateUpdate, once error_flag comes back as zero.
                  Toast.makeText( ApexAgmActivityMain.this, "Clearing Error Flags", Toast.LENGTH_LONG).show(); }} );

            // Cancel button
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            { @Override public void onClick(DialogInterface dialog, int which)
                {dialog.dismiss();}} );

            builder.show();
        }
    }
    /**
     * Sends enable or disable for the magnetic detector, which is slot 0 of the device bin arrays.
     * It then sleeps the calling thread for 1.5 s, logged as waiting for the settings update.
     */
    private void ToggledMagneticBin(boolean chk)
    {
        if ( chk == true ) m_state_service.GetApexAgm().EnableMagneticBin();
        else m_state_service.GetApexAgm().DisableMagneticBin();

        try {
            Log.w(TAG, "Waiting Settings Update...");
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * The long-press listener passes true, which opens a single-choice list of
     * ApexAgmState.SENSETIVITY preselected at sensetivity[0]. Picking an index sends it with
     * SetMagneticBin and closes the list. With false the detector is disabled straight away.
     */
    private void HoldMagneticBin(boolean chk)
    {
        if( chk == true )
        {
            ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

            // Set Detector Sensitivity
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Detector Sensitivity");
            builder.setSingleChoiceItems(ApexAgmState.SENSETIVITY, settings.sensetivity[0], new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    m_state_service.GetApexAgm().SetMagneticBin( (short) which);
                    dialog.dismiss(); }} );
            // Cancelling means pressing back or tapping outside, and it turns the detector off
            // rather than leaving it as it was.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    m_state_service.GetApexAgm().GetSettings();
                    m_state_service.GetApexAgm().DisableMagneticBin();
                }
            });
            builder.show();
        }
        else
        {
            m_state_service.GetApexAgm().DisableMagneticBin();
        }
    }
    /**
     * Maps row index 0 to 2 onto device bins 1 to 3, sends enable or disable, then pauses 1.5 s
     * like ToggledMagneticBin. For example, switching off the second row calls DisableFreq(2).
     */
    private void ClickedFreqBin(boolean chk, int bin_index)
    {
        if ( chk==true ) m_state_service.GetApexAgm().EnbleFreqBin( bin_index+1 ); // Add 1 to take bin range 1-3 instead of 0-2
        else
        {
            m_state_service.GetApexAgm().GetSettings();
            m_state_service.GetApexAgm().DisableFreq(bin_index + 1);
        }


        try {
            Log.w(TAG, "Waiting Settings Update...");
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a text box and sends its contents with SetMarkerName when Set is pressed. An empty box
     * is sent as an empty string. There is no cancel button, so the dialog is left with back or by
     * tapping outside.
     */
    private void SetAGM_Marker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_apex_agm_activity_setmarker, null);
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        EditText AGMMarker = (EditText) dialogView.findViewById(R.id.editText4);

        builder.setView(dialogView);
        // Set up the buttons
        builder.setTitle("AGM Marker Name Setup ");
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String str1 = AGMMarker.getText().toString();
                m_state_service.GetApexAgm().SetMarkerName(str1);
                String str2;

                str2 = "AGM Marker Name Sent";
                // The toast confirms only that the name was handed to the device state, not that
                // the device accepted it.
                Toast.makeText(ApexAgmActivityMain.this, str2, Toast.LENGTH_LONG).show();
            }
        });


        builder.show();
    }

    /**
     * Shows a short loading toast, then opens the sounds and notifications screen.
     */
    private void SetAGMSoundsNotifications(){
        String str2 = "Loading UI/Notification Settings...";
        Toast.makeText(this,str2, Toast.LENGTH_SHORT).show();

        Intent notificationsSounds = new Intent(ApexAgmActivityMain.this, ApexSoundsNotificationsActivity.class);
        startActivity(notificationsSounds);
    }

    /**
     * With test true, inflates the network and maintenance dialog, fills it from GetInfo(),
     * GetSettings() and GetConnection(), and wires each control to a device command. With false it
     * only calls GetSettings(). Locked fields open only through the password button, and several
     * advanced controls depend on firmware 2.5 or newer, with later calls hiding many of them
     * again.
     */
    private void SetAGM_Settings(boolean test) {

        if(test){//if true

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_apex_agm_activity_setsettings2, null);

                    //Defining Textviews/buttons/Edit Text and Switches
                    final TextView ALERTDIALOG_title = (TextView) dialogView.findViewById(R.id.textView18);
                    final TextView ALERTDIALOG_text = (TextView) dialogView.findViewById(R.id.textView20);
                    final TextView ALERTDIALOG_text2 = (TextView) dialogView.findViewById(R.id.textView16);
                    final EditText IP_1 = (EditText) dialogView.findViewById(R.id.IP_1);
                    final EditText IP_2 = (EditText) dialogView.findViewById(R.id.IP_2);
                    final EditText IP_3 = (EditText) dialogView.findViewById(R.id.IP_3);
                    final EditText IP_4 = (EditText) dialogView.findViewById(R.id.IP_4);
                    final EditText Port = (EditText) dialogView.findViewById(R.id.Port_1);
                    final EditText ButtonsAPN = (EditText) dialogView.findViewById(R.id.txtAPN);
                    final EditText Serial_1 = (EditText) dialogView.findViewById(R.id.Serial_1);
                    final EditText Serial_2 = (EditText) dialogView.findViewById(R.id.Serial_2);
                    final EditText Serial_3 = (EditText) dialogView.findViewById(R.id.Serial_3);
                    final EditText Serial_4 = (EditText) dialogView.findViewById(R.id.Serial_4);
                    final EditText Lat = (EditText) dialogView.findViewById(R.id.Lat);
                    final EditText Lon = (EditText) dialogView.findViewById(R.id.Lon);
                    final TextView Cnx = (TextView) dialogView.findViewById(R.id.Cnx);

                    // show the saved settings
                    IP_1.setText(Integer.toString(m_state_service.GetApexAgm().GetSettings().IP1));
                    IP_2.setText(Integer.toString(m_state_service.GetApexAgm().GetSettings().IP2));
                    IP_3.setText(Integer.toString(m_state_service.GetApexAgm().GetSettings().IP3));
                    IP_4.setText(Integer.toString(m_state_service.GetApexAgm().GetSettings().IP4));
                    //disable then,make them hidden until password is entered
                    IP_1.setEnabled(false);
                    IP_2.setEnabled(false);
                    IP_3.setEnabled(false);
                    IP_4.setEnabled(false);
                    Port.setEnabled(false);
                    IP_1.setVisibility(View.INVISIBLE);
                    IP_2.setVisibility(View.INVISIBLE);
                    IP_3.setVisibility(View.INVISIBLE);
                    IP_4.setVisibility(View.INVISIBLE);
                    Port.setVisibility(View.INVISIBLE);
                    Port.setText(Integer.toString(m_state_service.GetApexAgm().GetSettings().Port));
                    // Serial_Product is held as a long, matching Serial_Unit_Number below, so both
                    // are formatted with Long.toString.
                    long SerialProduct = m_state_service.GetApexAgm().GetInfo().Serial_Product;
                    Serial_1.setText(Long.toString(SerialProduct));
                    Serial_2.setText(Integer.toString(m_state_service.GetApexAgm().GetInfo().HW_rev_major));
                    Serial_3.setText(Integer.toString(m_state_service.GetApexAgm().GetInfo().HW_rev_minor));
                    Serial_4.setText(Long.toString(m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number));
                    //disable until password is entered
                    Serial_1.setEnabled(false);
                    Serial_2.setEnabled(false);
                    Serial_3.setEnabled(false);
                    Serial_4.setEnabled(false);
                    final Button ButtonEnterPassword = (Button) dialogView.findViewById (R.id.btnEnterPassword);
                    final TextView PasswordText = (TextView) dialogView.findViewById(R.id.txtProductionPassword);
                    final Button ButtonIP= (Button) dialogView.findViewById(R.id.button4);
                    final Button ButtonAPN= (Button) dialogView.findViewById(R.id.btnAPN);
                    final Button ButtonSerial= (Button) dialogView.findViewById(R.id.button6);
                    final Button Button = (Button) dialogView.findViewById(R.id.button);
                    final Button Button2 = (Button) dialogView.findViewById(R.id.button2);
                    final Button GPS_Set = (Button) dialogView.findViewById(R.id.GPS_Set);
                    final Button Button13 = (Button) dialogView.findViewById(R.id.button13);
                    final Button Button15 = (Button) dialogView.findViewById(R.id.button15);
                    final Button Button16 = (Button) dialogView.findViewById(R.id.button16);
                    final Button Button17 = (Button) dialogView.findViewById(R.id.button17);
                    final Button Button18 = (Button) dialogView.findViewById(R.id.button18);
                    final Button Button19 = (Button) dialogView.findViewById(R.id.button19);
                    final Button Button20 = (Button) dialogView.findViewById(R.id.button20);
                    final Switch s1 = (Switch) dialogView.findViewById(R.id.switch1);
                    final Switch s2 = (Switch) dialogView.findViewById(R.id.CellStreamSwitch);
                    final Switch s3 = (Switch) dialogView.findViewById(R.id.DeviceStreamSwitch);
                    final Switch s4 = (Switch) dialogView.findViewById(R.id.DeviceGPSSwitch);
                    final Switch s5 = (Switch) dialogView.findViewById(R.id.switch3);
                    final Switch s6 = (Switch) dialogView.findViewById(R.id.switch4);
                    final Switch s7 = (Switch) dialogView.findViewById(R.id.switch5);
                    final Switch s8 = (Switch) dialogView.findViewById(R.id.CellularPowerSwitch);


                    final Spinner spCellModule = (Spinner) dialogView.findViewById(R.id.spinnerCellModule);
                    // Hidden until unlocked, like the network fields.
                    spCellModule.setVisibility(View.INVISIBLE);

                    // Initialize array for the cell module spinner
                    String[] arraySpinner = new String[]{
                            "NONE", "DIGI-XBEE3-LTECAT1", "OptConnectEMA", "NimbeLink-LTE-CAT-1-Global"
                    };

                    // ArrayAdapter using android.R.layout.simple_spinner_dropdown_item
                    ArrayAdapter<String> spCellModuleArray = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arraySpinner);
                    spCellModule.setAdapter(spCellModuleArray);

                    // select the module type reported by the device
                    int spinnerCellModulePosition = 0;
                    // Device types 0, 1 and 2 select their own labels. Any other value selects the
                    // type-1 label, so NONE is never preselected.
                    if ( m_state_service.GetApexAgm().GetInfo().CellModuleType == 0 ) // digi
                    {
                        spinnerCellModulePosition = spCellModuleArray.getPosition("DIGI-XBEE3-LTECAT1");
                    }
                    else if ( m_state_service.GetApexAgm().GetInfo().CellModuleType == 1 ) // opt
                    {
                        spinnerCellModulePosition = spCellModuleArray.getPosition("OptConnectEMA");
                    }
                    else if ( m_state_service.GetApexAgm().GetInfo().CellModuleType == 2 ) // nimbe
                    {
                        spinnerCellModulePosition = spCellModuleArray.getPosition("NimbeLink-LTE-CAT-1-Global");
                    }
                    else // unknown type
                    {
                        spinnerCellModulePosition = spCellModuleArray.getPosition("OptConnectEMA");
                    }

                    // restore default selection
                    spCellModule.setSelection(spinnerCellModulePosition);

                    // send the new module type only when it differs from the device's
                    spCellModule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            String item = parent.getItemAtPosition(position).toString();

                            if(item.equals("OptConnectEMA")){
                                if(m_state_service.GetApexAgm().GetInfo().CellModuleType != 1){
                                    byte cty1 = 1;
                                    m_state_service.GetApexAgm().SetCellModemType(cty1);
                                }

                            }
                            else if(item.equals("DIGI-XBEE3-LTECAT1")){
                                if(m_state_service.GetApexAgm().GetInfo().CellModuleType != 0){
                                    byte cty2 = 0;
                                    m_state_service.GetApexAgm().SetCellModemType(cty2);
                                }
                            }
                            else if(item.equals("NimbeLink-LTE-CAT-1-Global")){
                                if(m_state_service.GetApexAgm().GetInfo().CellModuleType != 2){
                                    byte cty3 = 2;
                                    m_state_service.GetApexAgm().SetCellModemType(cty3);
                                }
                            }
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    } );
                    //disabled until password is entered
                    spCellModule.setEnabled(false);
                    // The fake-GPS coordinate entry is removed from the layout, which leaves
                    // GPS_Set without a visible button in this dialog.
                    GPS_Set.setVisibility(View.GONE);
                    Lat.setVisibility(View.GONE);
                    Lon.setVisibility(View.GONE);
                    ButtonsAPN.setVisibility(View.VISIBLE);


                    ButtonsAPN.setEnabled(false);//disabled until password is entered
                    // Rebuilds the APN text from the device array, stopping at the array end or at
                    // the first zero, and casts each entry to one char.
                    StringBuilder apnText = new StringBuilder();
                    for (int index = 0; index < m_state_service.GetApexAgm().GetSettings().APN.length
                            && m_state_service.GetApexAgm().GetSettings().APN[index] != 0; index++)
                        apnText.append((char) m_state_service.GetApexAgm().GetSettings().APN[index]);
                    ButtonsAPN.setText(apnText.toString());

                    // A final alias of the spinner so the password listener can enable and show
                    // it.
                    final Spinner dropdown = spCellModule;
                    // Firmware 2.5 or later shows the command buttons, three switches and the
                    // password entry; older firmware gets none of them, so the locked fields
                    // cannot be opened there. Buttons 15 to 20, s6 and s7 are set to GONE again
                    // further down, so only Button13, s8 and the password controls keep the
                    // visibility set here.
                    if(m_state_service.GetApexAgm().GetInfo().ver_major > 2 || m_state_service.GetApexAgm().GetInfo().ver_major == 2 && m_state_service.GetApexAgm().GetInfo().ver_minor >= 5)
                    {
                        Button13.setVisibility(View.VISIBLE);
                        Button15.setVisibility(View.VISIBLE);
                        Button16.setVisibility(View.VISIBLE);
                        Button17.setVisibility(View.VISIBLE);
                        Button18.setVisibility(View.VISIBLE);
                        Button19.setVisibility(View.VISIBLE);
                        Button20.setVisibility(View.VISIBLE);
                        s6.setVisibility(View.VISIBLE);
                        s7.setVisibility(View.VISIBLE);
                        s8.setVisibility(View.VISIBLE);
                        ButtonEnterPassword.setVisibility(View.VISIBLE);
                        PasswordText.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        //hide all buttons used for testing and advanced settings (firmware older than 2.5)
                        Button13.setVisibility(View.GONE);
                        Button15.setVisibility(View.GONE);
                        Button16.setVisibility(View.GONE);
                        Button17.setVisibility(View.GONE);
                        Button18.setVisibility(View.GONE);
                        Button19.setVisibility(View.GONE);
                        Button20.setVisibility(View.GONE);
                        s6.setVisibility(View.GONE);
                        s7.setVisibility(View.GONE);
                        s8.setVisibility(View.GONE);
                        ButtonEnterPassword.setVisibility(View.GONE);
                        PasswordText.setVisibility(View.GONE);

                    }

                    /* if user enters password for access to IP/Port/Serial Number,we enable those fields and hide the password field */
                    ButtonEnterPassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Two entries are recognised, each compared exactly. The first unlocks
                            // the APN, IP, port, serial and module spinner and hides the password
                            // controls; the second only enables and shows the APN field and its
                            // button. Any other text does nothing.
                            String enterPassword = PasswordText.getText().toString();
                            if (enterPassword.equals("2.23")) {
                                ButtonsAPN.setEnabled(true);
                                ButtonAPN.setVisibility(View.VISIBLE);
                                ButtonAPN.setEnabled(true);
                                ButtonIP.setEnabled(true);
                                Port.setEnabled(true);
                                ButtonSerial.setEnabled(true);
                                ButtonEnterPassword.setVisibility(View.GONE);
                                PasswordText.setVisibility(View.GONE);//enter password text can be hidden again,since they inputed correct password,and would allow access for them to edit the text fields.
                                Serial_1.setEnabled(true);
                                Serial_2.setEnabled(true);
                                Serial_3.setEnabled(true);
                                Serial_4.setEnabled(true);
                                IP_1.setEnabled(true);
                                IP_2.setEnabled(true);
                                IP_3.setEnabled(true);
                                IP_4.setEnabled(true);
                                IP_1.setVisibility(View.VISIBLE);
                                IP_2.setVisibility(View.VISIBLE);
                                IP_3.setVisibility(View.VISIBLE);
                                IP_4.setVisibility(View.VISIBLE);
                                Port.setVisibility(View.VISIBLE);
                                dropdown.setEnabled(true);
                                dropdown.setVisibility(View.VISIBLE);

                            }
                            if (enterPassword.equals("setapn")) {
                                ButtonsAPN.setEnabled(true);
                                ButtonAPN.setEnabled(true);
                                ButtonsAPN.setVisibility(View.VISIBLE);
                                ButtonAPN.setVisibility(View.VISIBLE);

                            }

                        }
                    });



                    // set onclick listener ON/OFF button for Cellular Power
                    s8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Cellular power is sent as soon as the switch changes; no confirm
                            // button is involved.
                            if (isChecked) {
                                m_state_service.GetApexAgm().CellularPower(true);
                            }
                            else {
                                m_state_service.GetApexAgm().CellularPower(false);
                            }
                        }
                    });

                    // SD content list
                    final Button button11=(Button) dialogView.findViewById(R.id.button11);
                    // The SD content button is removed from the layout. Its listener would start a
                    // device process and then open SDListActivityMain.
                    button11.setVisibility(View.GONE);
                    button11.setOnClickListener(new View.OnClickListener()  { @Override
                        public void onClick (View v)
        {
            m_state_service.GetApexAgm().StartProcess();
            String str2 = "Loading SD Content...";
            Toast.makeText(ApexAgmActivityMain.this,str2, Toast.LENGTH_SHORT).show();
            Intent sd_list = new Intent(ApexAgmActivityMain.this, SDListActivityMain.class);
            startActivity(sd_list);
        }});

                    //Satellite AutoDownload Switch
                    s6.setVisibility(View.GONE);
                    // The switch reflects the saved satellite auto-download state, even though s6
                    // is hidden.
                    s6.setChecked(m_state_service.GetApexAgm().GetSettings().SatAutoDwnState);

                    //FoldOut Antenna Switch
                    s7.setChecked(m_state_service.GetApexAgm().GetSettings().FoldAntState);

                    // Snapshots of the two connection flags, taken once when the dialog is built.
                    final  boolean intcnx2=(m_state_service.GetApexAgm().GetConnection().IntCnxState);
                    final  boolean webcnx=(m_state_service.GetApexAgm().GetConnection().WebCnxState);

                    s3.setChecked(m_state_service.GetApexAgm().GetSettings().WebForward);
                    // Web forwarding can be switched only while both the internet and web
                    // connection flags are set. Otherwise the switch is disabled but still shows
                    // the saved value.
                    if(m_state_service.GetApexAgm().GetConnection().IntCnxState && m_state_service.GetApexAgm().GetConnection().WebCnxState){
                        s3.setEnabled(true);
                    }
                    else {
                        s3.setEnabled(false);
                    }

                    s3.setVisibility(View.GONE);
                    s3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Turning web forwarding off also turns realtime forwarding off and
                            // unchecks s5, because realtime forwarding only holds on top of web
                            // forwarding.
                            if (isChecked) {
                                m_state_service.GetApexAgm().EnableWebForward(true);
                            }
                            else {
                                m_state_service.GetApexAgm().EnableWebForward(false);
                                m_state_service.GetApexAgm().EnableRealtimeWebForward(false);
                                s5.setChecked(false);
                            }
                        }
                    });

                    //gps
                    s4.setVisibility(View.GONE);
                    // Reflects the saved GPSMode; changing it calls EnableGPSModule immediately.
                    // Get_Location checks the same GPSMode before it uses the phone's GPS.
                    s4.setChecked(m_state_service.GetApexAgm().GetSettings().GPSMode);
                    s4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            m_state_service.GetApexAgm().EnableGPSModule(isChecked);
                        }});


                    //Streaming realtime
                    if(! m_state_service.GetApexAgm().GetSettings().WebForward){
                        s5.setChecked(false);
                    }else{
                        s5.setChecked(m_state_service.GetApexAgm().GetSettings().WebRealtimeForward);}

                    if(m_state_service.GetApexAgm().GetConnection().IntCnxState && m_state_service.GetApexAgm().GetConnection().WebCnxState){
                        s5.setEnabled(true);
                    }
                    else {
                        s5.setEnabled(false);
                    }


                    s5.setVisibility(View.GONE);
                    s5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // With web forwarding off, any check is undone: realtime is sent as
                            // off and the switch is unchecked. That re-enters this listener with
                            // false, which sends off once more and stops, because the switch is
                            // already unchecked.
                            if(! m_state_service.GetApexAgm().GetSettings().WebForward){
                                m_state_service.GetApexAgm().EnableRealtimeWebForward(false);
                                s5.setChecked(false);
                            }
                            else{
                                m_state_service.GetApexAgm().EnableRealtimeWebForward(isChecked);
                            }
                        }
                    });


                    // The cell streaming switch is shown and starts from stream_enable; each
                    // change sends EnableCellStream at once.
                    s2.setVisibility(View.VISIBLE);
                    s2.setChecked(m_state_service.GetApexAgm().GetSettings().stream_enable);
                    // Reassigns the shared Bar to this dialog's bar, so later SD results hide this
                    // one.
                    Bar = (ProgressBar) dialogView.findViewById(R.id.progressBar2);
                    Bar.setVisibility(View.INVISIBLE);
                    Bar.setProgress(0);

                    s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                m_state_service.GetApexAgm().EnableCellStream(true);
                            }
                            else {
                                m_state_service.GetApexAgm().EnableCellStream(false);
                            }
                        }

                    });


                    //Fake GPS switch
                    s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Only unchecking acts here. It sends a zero position with the disable
                            // flag and clears both text boxes; checking does nothing until GPS_Set
                            // is pressed.
                            if(!isChecked){
                                m_state_service.GetApexAgm().SendFakeGPS((double) 0, (double) 0, isChecked);
                                Lat.setText("");
                                Lon.setText("");
                                String str2 = "Disabling Fake GPS ...";
                                Toast.makeText(ApexAgmActivityMain.this, str2, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    //satellite auto download switch
                    s6.setVisibility(View.GONE);
                    s6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                // Sends the new satellite auto-download state; the toast only
                                // reports that the request is under way.
                                m_state_service.GetApexAgm().SendAutoDwnUpdate(true);
                            }
                            else {
                                m_state_service.GetApexAgm().SendAutoDwnUpdate(false);
                            }
                            Toast.makeText(ApexAgmActivityMain.this, "Toggling Satellite AutoDownload State...", Toast.LENGTH_LONG).show();
                        }
                    });

                    //fold out satellite antenna button
                    s7.setVisibility(View.GONE);
                    s7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Requests the fold-out antenna state; the device reports the result
                            // back through FoldAntState.
                            if (isChecked) {
                                m_state_service.GetApexAgm().RQST_FoldAnt(true);
                            }
                            else {
                                m_state_service.GetApexAgm().RQST_FoldAnt(false);
                            }
                            Toast.makeText(ApexAgmActivityMain.this, "Toggling Fold Antenna State...", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Hidden format button. Its click sends SDFormat and shows Bar at 10 until
                    // StateUpdate sees the SD result.
                    Button.setVisibility(View.GONE);
                    Button.setOnClickListener(new View.OnClickListener()  { @Override public void onClick (View v)
                    {
                        m_state_service.GetApexAgm().SDFormat();
                        String str2 = "SD Format Command Sent ...";
                        Toast.makeText(ApexAgmActivityMain.this,str2, Toast.LENGTH_LONG).show();
                        Bar.setProgress(10);
                        Bar.setVisibility(View.VISIBLE);
                    }});
                    // Hidden OFFLINE clear button. Its click sends ClearOFFLINE, and the result
                    // comes back through SDMSG_State 3 or 4.
                    Button2.setVisibility(View.GONE);
                    Button2.setOnClickListener(new View.OnClickListener()  { @Override public void onClick (View v)
                    {
                        m_state_service.GetApexAgm().ClearOFFLINE();
                        String str2 = "OFFLINE File Clear Command Sent ...";
                        Toast.makeText(ApexAgmActivityMain.this,str2, Toast.LENGTH_LONG).show();
                        Bar.setProgress(10);
                        Bar.setVisibility(View.VISIBLE);
                    }});

                m_state_service.GetApexAgm().GetSettings();

                builder.setView(dialogView);
                // Set up the buttons
                builder.setTitle("AGM Network Settings ");
                // Uses the negative button slot, which also closes the dialog. The toast shows the
                // phone's current UTC time as yyyy-MM-ddTHH:mm:ss, while SetTime sends the time to
                // the device.
                builder.setNegativeButton("Sync AGM Time", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String str2 = "AGM Time Set to " + sdf.format(new Date());
                        m_state_service.GetApexAgm().SetTime();
                        Toast.makeText(ApexAgmActivityMain.this, str2, Toast.LENGTH_LONG).show();


                    }
                });

                final  boolean comm_cell=(m_state_service.GetApexAgm().GetInfo().COMM_CELL);

                //set on click listener for ip settings button if new information enter is non empty to send over , otherwise default settings are sent
                ButtonIP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String Str1 = IP_1.getText().toString();
                        String Str2 = IP_2.getText().toString();
                        String Str3 = IP_3.getText().toString();
                        String Str4 = IP_4.getText().toString();
                        String Str5 = Port.getText().toString();

                        // The layout hints are used as defaults only when all five boxes are
                        // empty. If any box has text, the boxes are sent as typed, empty ones
                        // included, and SetIP_Port decides whether they are valid.
                        if(Str1.length() == 0 && Str2.length() == 0 && Str3.length() == 0 && Str4.length() ==0 && Str5.length() == 0){
                            //user entered nothing in ip or port so send default
                            Str1 = IP_1.getHint().toString();
                            Str2 = IP_2.getHint().toString();
                            Str3 = IP_3.getHint().toString();
                            Str4 = IP_4.getHint().toString();
                            Str5 = Port.getHint().toString();

                            Toast.makeText(ApexAgmActivityMain.this, "Setting Default Network Settings", Toast.LENGTH_LONG).show();
                        }
                        //the values are validated before sending; invalid input is reported to the user
                        boolean SendValidMsgOut = m_state_service.GetApexAgm().SetIP_Port(Str1, Str2, Str3, Str4, Str5);
                        // A false return means the values were rejected, and nothing is reported
                        // as sent.
                        if(!SendValidMsgOut)
                        {
                            Toast.makeText(ApexAgmActivityMain.this, "Error... Enter Valid Settings" , Toast.LENGTH_LONG).show();


                        }else
                            Toast.makeText(ApexAgmActivityMain.this, "AGM New Settings Sent" , Toast.LENGTH_LONG).show();

                    }
                });

                //on click listener sending new apn if theres data else the default APN
                ButtonAPN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //if send apn string
                        // else default
                        String s_value = ButtonsAPN.getText().toString();
                        // An empty APN box falls back to a fixed default APN, and the toast says
                        // defaults are being set.
                        if(s_value.length() == 0)
                        {
                            String Str6 = "wireless.twilio.com";
                            s_value = Str6;
                            Toast.makeText(ApexAgmActivityMain.this, "Setting Default APN Settings", Toast.LENGTH_LONG).show();
                        }
                        boolean SendValidMsgOut = m_state_service.GetApexAgm().SetAPN(s_value);

                        if(!SendValidMsgOut){
                            Toast.makeText(ApexAgmActivityMain.this, "Error... Enter Valid Settings" , Toast.LENGTH_LONG).show();


                        }else
                            Toast.makeText(ApexAgmActivityMain.this, "AGM New APN Sent" , Toast.LENGTH_LONG).show();



                    }
                });

                //on click listener for Serial Number Setting. Send Valid Data or stops and prompts to enter valid settings
                ButtonSerial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String SerialProduct = "";
                        String Rev_major = "";
                        String Rev_minor = "";
                        String SerialUnit = "";

                        SerialProduct = Serial_1.getText().toString();
                        Rev_major = Serial_2.getText().toString();
                        Rev_minor = Serial_3.getText().toString();
                        SerialUnit = Serial_4.getText().toString();

                        // The four serial parts are sent as raw text, and SetSerial's return value
                        // decides which toast appears.
                        boolean SendValidMsgOut = m_state_service.GetApexAgm().SetSerial(SerialProduct, Rev_major, Rev_minor, SerialUnit);

                        if(!SendValidMsgOut)
                        {
                            Toast.makeText(ApexAgmActivityMain.this, "Error... Enter Valid Serial" , Toast.LENGTH_LONG).show();


                        }else
                            Toast.makeText(ApexAgmActivityMain.this, "AGM New Serial Settings Sent" , Toast.LENGTH_LONG).show();
                    }
                });

                GPS_Set.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        boolean checkmark = s1.isChecked();
                        String Latitude = Lat.getText().toString();
                        String Longtitude = Lon.getText().toString();
                        byte [] Latitudebyte= Latitude.getBytes();
                        byte [] Longtitudebyte= Longtitude.getBytes();
                        int Len1 = Latitude.length();
                        int Len2 = Longtitude.length();
                        /* if checkbox unchecked then we only send the disable command*/
                        if(!checkmark){
                            m_state_service.GetApexAgm().SendFakeGPS((double) 0, (double) 0, checkmark);
                            Lat.setText("");
                            Lon.setText("");
                            String str5 = "Disabling Fake GPS ...";
                            Toast.makeText(ApexAgmActivityMain.this, str5, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Both boxes must be non-empty; their text is not otherwise checked before
                        // converttodegree parses it.
                        if(Len1 != 0 && Len2 != 0){
                            //valid data and checkmark is selected so send
//convert the text into degrees, then scale to the device's 2^31 range
                            double Latitudedecimal = converttodegree(Latitudebyte);
                            // Degrees are scaled so that 90 degrees of latitude or 180 degrees of
                            // longitude equal 2^31. For example, latitude 45 gives 1073741824.0
                            // and longitude -90 gives -1073741824.0.
                            double Degree_Decimal_Latitude = (2147483648.0 * Latitudedecimal / 90.0);
                            Latitudedecimal = converttodegree(Longtitudebyte);
                            double Degree_Decimal_Longtitude = (2147483648.0 * Latitudedecimal / 180.0);

                            m_state_service.GetApexAgm().SendFakeGPS(Degree_Decimal_Latitude, Degree_Decimal_Longtitude, checkmark);

                            String str6 = "GPS Command Sent ...";
                            Toast.makeText(ApexAgmActivityMain.this, str6, Toast.LENGTH_LONG).show();
                        }else{
                            //these are not valid inputs
                            String str6 = "Enter Valid Lat & Lon ...";
                            Toast.makeText(ApexAgmActivityMain.this, str6, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Button13.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Requests an immediate cellular heartbeat. Button13 is the one request
                        // button left visible for firmware 2.5 or later.
                        m_state_service.GetApexAgm().RQST_CellHeartbeat();
                        Toast.makeText(ApexAgmActivityMain.this, "RQST Cell HeartBeat Sent ...", Toast.LENGTH_LONG).show();
                    }
                });

                // Buttons 15 to 20 are hidden here whatever the firmware version, though each
                // still has its download or delete request wired.
                Button15.setVisibility(View.GONE);
                Button15.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { m_state_service.GetApexAgm().RQST_CellOFFDwn();
                        Toast.makeText(ApexAgmActivityMain.this, "Request Cellular OFFLINE Download Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                Button16.setVisibility(View.GONE);
                Button16.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { m_state_service.GetApexAgm().RQST_CellIROFFDwn();
                        Toast.makeText(ApexAgmActivityMain.this, "Request Cellular IROFFLINE Download Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                Button17.setVisibility(View.GONE);
                Button17.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { m_state_service.GetApexAgm().RQST_CellONDwn();
                        Toast.makeText(ApexAgmActivityMain.this, "Request Cellular ONLINE Download Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                Button18.setVisibility(View.GONE);
                Button18.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { m_state_service.GetApexAgm().RQST_OFFDlt();
                        Toast.makeText(ApexAgmActivityMain.this, "Request OFFLINE Delete Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                Button19.setVisibility(View.GONE);
                Button19.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { m_state_service.GetApexAgm().RQST_IROFFDlt();
                        Toast.makeText(ApexAgmActivityMain.this, "Request IROFFLINE Delete Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                Button20.setVisibility(View.GONE);
                Button20.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        m_state_service.GetApexAgm().RQST_ONDlt();
                        Toast.makeText(ApexAgmActivityMain.this, "Request ONLINE Delete Sent ...", Toast.LENGTH_LONG ).show();
                    }
                });

                // The dialog is shown only after every listener is attached, so no control is live
                // without its handler.
                builder.show();
            }
        else{
                m_state_service.GetApexAgm().GetSettings();

            }

    }

    /**
     * With chk true, opens a dialog for device bin bin_index+1 holding a fast-pulse switch, a 10
     * to 35 Hz picker and a 0 to 6 sensitivity picker, both pickers preset from settings. Set
     * sends SetFreqBin with the frequency, sensitivity and bin. With chk false it calls
     * DisableFreq(bin_index).
     */
    private void HoldFreqBin(boolean chk, int bin_index) {
        if (chk == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_apex_agm_activity_enbfreq_bin, null);

            Switch FPS = (Switch) dialogView.findViewById(R.id.FastPulseModeSw);
            // The fast-pulse switch starts from FastPulsed and sends each change at once,
            // independent of the Set button.
            if(m_state_service.GetApexAgm().GetSettings().FastPulsed) FPS.setChecked(true);
            else FPS.setChecked(false);
            FPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        m_state_service.GetApexAgm().SetFastPulsed(true);
                    }else {
                        m_state_service.GetApexAgm().SetFastPulsed(false);
                    }

                }
            });

            NumberPicker num_picker = (NumberPicker) dialogView.findViewById(R.id.number_picker);
            NumberPicker num_picker2 = (NumberPicker) dialogView.findViewById(R.id.number_picker2);

            ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

            // configure dialog
            builder.setView(dialogView);
            // Converts the row index to the device bin number used for the title and for the
            // settings arrays.
            final int cur_bin = bin_index + 1;
            builder.setTitle("Set ELF Freq Bin " + cur_bin);

            // Freq picker
            num_picker.setLongClickable(false);
            // Picker values are the frequencies themselves, and label index i shows i+10, so the
            // 26 labels cover 10 to 35 Hz. A stored value of 17 selects 17 Hz.
            num_picker.setMinValue(10);
            num_picker.setMaxValue(35);
            String[] newVal = new String[26];
            for (int i = 0; i < newVal.length; i++) {
                int freq = i + 10;
                newVal[i] = String.format("%d Hz", freq);
            }
            num_picker.setDisplayedValues(newVal);
            num_picker.setVisibility(View.VISIBLE);
            num_picker.setValue(settings.freq_bins[cur_bin]);

            // Sens picker
            num_picker2.setLongClickable(false);
            // Values 0 to 6 index ApexAgmState.SENSETIVITY, which must therefore hold at least
            // seven labels.
            num_picker2.setMinValue(0);
            num_picker2.setMaxValue(6);
            newVal = new String[7];
            for (int i = 0; i < newVal.length; i++) {
                newVal[i] = String.format(ApexAgmState.SENSETIVITY[i].toString());
            }
            num_picker2.setDisplayedValues(newVal);
            num_picker2.setVisibility(View.VISIBLE);
            num_picker2.setValue(settings.sensetivity[cur_bin]);

            builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The pickers are read only when Set is pressed; leaving the dialog any other
                    // way sends nothing.
                    m_state_service.GetApexAgm().SetFreqBin((short) (num_picker.getValue()), (short) (num_picker2.getValue()), bin_index + 1);
                }
            });

            builder.show();
        } else {
            m_state_service.GetApexAgm().GetSettings();
            m_state_service.GetApexAgm().DisableFreq(bin_index);
        }
    }

    /**
     * A short press on the disk row does not change the record mode; it asks to confirm deleting
     * raw files. Yes sends RequestDeleteRawAGMFiles, and No just closes.
     */
    private void ClickedRecordMode()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Raw Files?");
        builder.setMessage("Are you sure you want to Delete Raw Files? ");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {   @Override public void onClick(DialogInterface dialog, int which)
        {
            m_state_service.GetApexAgm().RequestDeleteRawAGMFiles();
            Toast.makeText(getApplicationContext(),"Deleting...",Toast.LENGTH_SHORT).show();
        }});

        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {   @Override public void onClick(DialogInterface dialog, int which)
        {}});
        builder.show();

    }
    /**
     * A long press on the disk row asks to confirm a full format. Yes sends SDFormat, and No just
     * closes.
     */
    private void LongClickedRecordMode()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Format Disk");
        builder.setMessage("Are you sure you want to format disk?  This will erase all disk content.");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                { @Override public void onClick(DialogInterface dialog, int which)
            {

            m_state_service.GetApexAgm().SDFormat();
            Toast.makeText(getApplicationContext(),"Formatting...",Toast.LENGTH_SHORT).show();
        }}  );
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                {@Override public void onClick(DialogInterface dialog, int which)
                    {}});
        builder.show();
    }
    /**
     * Lists ApexAgmState.PSG_STATE preselected at the device's current PSG_STATE; a pick is sent
     * with SetPSGState and closes the dialog.
     */
    private void ClickedPSGState()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Passage State");
        builder.setSingleChoiceItems(ApexAgmState.PSG_STATE, settings.PSG_STATE, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                m_state_service.GetApexAgm().SetPSGState( (short) which );
                dialog.dismiss();

            }} );
        builder.show();
    }
    /**
     * Same pattern for PSG_SIZE: the current size is preselected, and a pick is sent with
     * SetPSGSize before the dialog closes.
     */
    private void ClickedPSGSize()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Passage Snippet Length");
        builder.setSingleChoiceItems(ApexAgmState.PSG_SIZE, settings.PSG_SIZE, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                m_state_service.GetApexAgm().SetPSGSize( (short) which );
                dialog.dismiss();

            }} );
        builder.show();
    }
    /**
     * Maps a raw battery reading to a coarse percentage by table lookup. Cellular units step 10 %
     * every 250 units from 6500 to 8750, with a 5 % band at 6250 to 6499; satellite units step
     * every 165 units from 7265 to 8750. Anything lower returns 1, so 7600 gives 50 on a cellular
     * unit and 30 on a satellite unit.
     */
    private short ConvertVoltage(long digits)
    {
        //convert the reading of battery voltage from AGM into battery percentage
        int bat_per = 0;
        //cellular values
        if(m_state_service.GetApexAgm().GetInfo().COMM_CELL)
        {
            if(digits >= 8750)
                bat_per = 100;
            else if(digits >= 8500 && digits < 8750)
                bat_per = 90;
            else if(digits >= 8250 && digits < 8500)
                bat_per = 80;
            else if(digits >= 8000 && digits < 8250)
                bat_per = 70;
            else if(digits >= 7750 && digits < 8000)
                bat_per = 60;
            else if(digits >= 7500 && digits < 7750)
                bat_per = 50;
            else if(digits >= 7250 && digits < 7500)
                bat_per = 40;
            else if(digits >= 7000 && digits < 7250)
                bat_per = 30;
            else if(digits >= 6750 && digits < 7000)
                bat_per = 20;
            else if(digits >= 6500 && digits < 6750)
                bat_per = 10;
            else if(digits >= 6250 && digits < 6500)
                bat_per = 5;
            else
                bat_per = 1;

        }
        else //satellite values
        {
            if(digits >= 8750)
                bat_per = 100;
            else if(digits >= 8585 && digits < 8750)
                bat_per = 90;
            else if(digits >= 8420 && digits < 8585)
                bat_per = 80;
            else if(digits >= 8255 && digits < 8420)
                bat_per = 70;
            else if(digits >= 8090 && digits < 8255)
                bat_per = 60;
            else if(digits >= 7925 && digits < 8090)
                bat_per = 50;
            else if(digits >= 7760 && digits < 7925)
                bat_per = 40;
            else if(digits >= 7595 && digits < 7760)
                bat_per = 30;
            else if(digits >= 7430 && digits < 7595)
                bat_per = 20;
            else if(digits >= 7265 && digits < 7430)
                bat_per = 10;
            else
                bat_per = 1;
        }
        return (short) bat_per;
    }
    /**
     * Parses a decimal string held as ASCII bytes, with an optional leading minus, by counting the
     * digits before the point and summing integer and fraction digits by powers of ten. Tracing
     * "-12.5": digits0 is 2 and decimal is 1, giving 12 plus 5/10, negated to -12.5; "45.25" gives
     * 45 plus 25/100. Input must be non-empty and contain only digits and at most one point.
     */
    private double converttodegree(byte[] toFind)
    {
        //check if they entered a negative sign at the very beginning
        int hasneg = 1, decimal=0;
        double lat_lon = 0;

        // hasneg becomes 0 as a marker for a leading minus; the result is negated at the end.
        if((char) toFind[0] == '-'){
            //has a negative sign and its the very first entry
            hasneg = 0;

            //now we take the string and extract integers
            //calculate the length of string array because now we are going to remove the negative sign, which is index 0 of array
            int len = toFind.length;
            int i = 0;//index of array
            int digits0 = 0;
            int start_testing = 1;
            //check sub string starting from index 1 upto the decimal point
            while(start_testing < len)
            {
                if((char) toFind[start_testing] != '.')
                {
                    digits0 = digits0 + 1;
                    start_testing++;
                }
                else
                    break;
                i++;
            }
            //now we have the length needed to find total digits after decimal point
            decimal = (len-1) - 1 - digits0;
            int i_d3 = 0;
            for(int index3 = 1; index3 < digits0+1; index3++){
                // The character '0' is byte 48, so each byte minus 48 is that digit's value,
                // weighted by its place from the left.
                i_d3 = i_d3 + (((int)toFind[index3]-48)*(int)Math.pow(10,digits0-index3));}
            int d_d3 = 0;
            // The fraction digits are the last decimal bytes, so reading starts at len-decimal;
            // for "-12.5" that is index 4.
            int fraction_start = (len-decimal);
            for(i= 0;i < decimal; i++){
                d_d3 = d_d3 + ((toFind[fraction_start+i]-48)*(int)Math.pow(10, decimal-i-1));}
            lat_lon = i_d3 + d_d3 / (Math.pow(10, decimal));
        }
        else{
            //no negative string value,extract digits.
            //first entry isnt a char, its a number.
            int len = toFind.length;
            int i = 0;
            int digits0 = 0;
            int start_testing = 0;
            //now have the length of the array , and while we havent hit the decimal targer,keep adding up
            while(i < len)
            {
                if((char) toFind[start_testing] != '.')
                {
                    digits0 = digits0 + 1;
                    start_testing++;
                }
                else
                    break;
                i++;
            }
            //now we have the length needed to find total digits after decimal point
            decimal = len - 1 - digits0;
            int i_d3 = 0;
            for(int index3 = 0; index3 < digits0; index3++){
                i_d3 = i_d3 + (((int)toFind[index3]-48)*(int)Math.pow(10,digits0-index3-1));}
            int d_d3 = 0;
            int fraction_start = (len-decimal);
            for(i= 0;i < decimal; i++){
                d_d3 = d_d3 + ((toFind[fraction_start+i]-48)*(int)Math.pow(10, decimal-i-1));}
            lat_lon = i_d3 + d_d3 / (Math.pow(10, decimal));
        }
        //last step , check to see if they entered negative sign or no
        if(hasneg == 0){
            return lat_lon * (-1);//was negative already
        }
        else
            return lat_lon;//was positive but entered without symbol
    }
    /**
     * Sends ClearCNT to the device; the row text changes only when the device reports back.
     */
    private void LongClick_Count()
    {
        m_state_service.GetApexAgm().ClearCNT();
    }

    /**
     * Builds the smaller settings dialog: a fold-antenna switch for firmware 2.5 or later, time
     * sync, SD format and OFFLINE clear buttons that reveal the shared Bar, a connection status
     * line, and web and realtime forwarding switches that are enabled only when both connection
     * flags are set.
     */
    private void LongClick_OtherSettings()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_apex_agm_activity_recordformat, null);

        builder.setView(dialogView);
        // Set up the buttons
        builder.setTitle("AGM Other Settings ");

        final TextView Cnx = (TextView) dialogView.findViewById(R.id.Cnx);
        final Switch s2 = (Switch) dialogView.findViewById(R.id.DeviceStreamSwitch);
        final Switch s3 = (Switch) dialogView.findViewById(R.id.switch2);
        final Switch s7 = (Switch) dialogView.findViewById(R.id.switch6);
        final Button Button3 = (Button) dialogView.findViewById(R.id.button3);
        final Button Button4 = (Button) dialogView.findViewById(R.id.button7);
        final Button Button5 = (Button) dialogView.findViewById(R.id.button8);
        // Reassigns the shared Bar, so a format or clear result later hides this dialog's bar.
        Bar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        Bar.setVisibility(View.INVISIBLE);
        Bar.setProgress(0);

        if(m_state_service.GetApexAgm().GetInfo().ver_major > 2 || m_state_service.GetApexAgm().GetInfo().ver_major == 2 && m_state_service.GetApexAgm().GetInfo().ver_minor >= 5)
        {
            s7.setVisibility(View.VISIBLE);
        }
        else
        {
            //hide the antenna switch for firmware older than 2.5
            s7.setVisibility(View.GONE);
        }

        //FoldOut AntennaSwitch
        s7.setChecked(m_state_service.GetApexAgm().GetSettings().FoldAntState);

        s7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    m_state_service.GetApexAgm().RQST_FoldAnt(true);
                }
                else {
                    m_state_service.GetApexAgm().RQST_FoldAnt(false);
                }
                Toast.makeText(ApexAgmActivityMain.this, "Toggling Fold Antenna State...", Toast.LENGTH_LONG).show();
            }
        });
        //Syc AGM Time
        Button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String str2 = "AGM Time Set to " + sdf.format(new Date());
                m_state_service.GetApexAgm().SetTime();
                Toast.makeText(ApexAgmActivityMain.this, str2, Toast.LENGTH_LONG).show();

            }
        });
        //Format SD Button
        Button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_state_service.GetApexAgm().SDFormat();
                Toast.makeText(ApexAgmActivityMain.this, "SD Format Command Sent ...", Toast.LENGTH_LONG).show();
                Bar.setProgress(10);
                Bar.setVisibility(View.VISIBLE);
            }});

        //ClearOFFLINE Button
        Button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_state_service.GetApexAgm().ClearOFFLINE();
                Toast.makeText(ApexAgmActivityMain.this, "OFFLINE File Clear Command Sent ...", Toast.LENGTH_LONG).show();
                Bar.setProgress(10);
                Bar.setVisibility(View.VISIBLE);
            }});

        final  boolean intcnx=(m_state_service.GetApexAgm().GetConnection().IntCnxState);
        final  boolean webcnx=(m_state_service.GetApexAgm().GetConnection().WebCnxState);
        // Builds a two-part status line, for example State: Internet Connected/Web: Not Available.
        String str2 ="";
        if (intcnx) {
            str2 += "State: Internet Connected/";
        } else {
            str2 += "State: Internet Not Connected/";
        }

        if(webcnx){
            str2 += "Web: Available";
        }else{
            str2 += "Web: Not Available";
        }
        Cnx.setText(str2);

        // Shows the saved web-forward state; the realtime switch below shows checked only when web
        // forwarding is on.
        s2.setChecked(m_state_service.GetApexAgm().GetSettings().WebForward);

        //Streaming realtime
        if(! m_state_service.GetApexAgm().GetSettings().WebForward){
            s3.setChecked(false);
        }else{
            s3.setChecked(m_state_service.GetApexAgm().GetSettings().WebRealtimeForward);}

        // web forward switch
        s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning web forwarding off also sends realtime off and unchecks s3, which keeps
                // realtime from staying on without web forwarding.
                if (isChecked) {
                    m_state_service.GetApexAgm().EnableWebForward(true);
                }
                else {
                    m_state_service.GetApexAgm().EnableWebForward(false);
                    m_state_service.GetApexAgm().EnableRealtimeWebForward(false);
                    s3.setChecked(false);
                }
                // Setting a switch to the value it already holds triggers no further callback, so
                // this line does not loop.
                s2.setChecked(isChecked);
            }
        });

        if(m_state_service.GetApexAgm().GetConnection().IntCnxState && m_state_service.GetApexAgm().GetConnection().WebCnxState){
            s2.setEnabled(true);
            s3.setEnabled(true);
        }
        else{
            s2.setEnabled(false);
            s3.setEnabled(false);
        }

        s3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Realtime can be turned on only while the saved WebForward is true; otherwise the
                // check is undone and realtime is sent as off.
                if(! m_state_service.GetApexAgm().GetSettings().WebForward){
                    m_state_service.GetApexAgm().EnableRealtimeWebForward(false);
                    s3.setChecked(false);}
                else{
                    m_state_service.GetApexAgm().EnableRealtimeWebForward(isChecked);
                    s3.setChecked(isChecked);}

            }});
        builder.show();

    }

    private void ToggledBLEStreamEnable(boolean chk) {
        // Passes the flag straight to the device state's BLE stream setting.
        m_state_service.GetApexAgm().SetBLEStreamEnable( chk );
    }
    private void ClickedCommMode()
    {
        // Reads the row's toggle_state, which the property row holds, instead of a listener
        // argument.
        if(m_prop_comm_mode.toggle_state)
        {
           m_state_service.GetApexAgm().CellularPower(true);

        }
        else if(!m_prop_comm_mode.toggle_state)
        {
            m_state_service.GetApexAgm().CellularPower(false);
        }
        // hold off refreshing the toggle from device state for a number of updates
        EnableCellTimeout = 0;
    }
    /**
     * Lists ApexAgmState.POWER_MODES preselected at the current power_mode; a pick is sent with
     * SetPowerMode and closes the dialog.
     */
    private void ClickedPowerMode()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Power Mode");
        builder.setSingleChoiceItems(ApexAgmState.POWER_MODES, settings.power_mode,
                new DialogInterface.OnClickListener()
                { @Override public void onClick(DialogInterface dialog, int which)
                    { m_state_service.GetApexAgm().SetPowerMode( (short) which );
                      dialog.dismiss(); }} );
        builder.show();
    }
    /**
     * Lists ApexAgmState.CONNECTION_SCHEDULE preselected at the current schedule; a pick is sent
     * with SetConnectionSchedule and closes the dialog.
     */
    private void ClickedConnectionSchedule()
    {
        ApexAgmState.DevSettings settings = m_state_service.GetApexAgm().GetSettings();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Connection Schedule");
        builder.setSingleChoiceItems(ApexAgmState.CONNECTION_SCHEDULE, settings.connection_schedule,
                new DialogInterface.OnClickListener()
                { @Override public void onClick(DialogInterface dialog, int which)
                    { m_state_service.GetApexAgm().SetConnectionSchedule( (short) which );
                        dialog.dismiss(); }} );
        builder.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes every row as soon as the screen returns, instead of waiting for the next state
        // change.
        StateUpdate();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Removes the location updates that Get_Location registered, so this activity does not
        // keep receiving fixes while paused.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(this);
    }

    /**
     * Refreshes every row from the synced device snapshot, then calls UpdateProperties for the
     * audio rows. It returns early when the service, the ApexAgm state or its sync flag is
     * missing, so rows keep their Not Synced placeholders until the first synced pass. Rows are
     * re-added on every pass, so m_properties.Add is relied on to accept a row already listed.
     */
    @Override
    protected void StateUpdate()
    {
        super.StateUpdate();
        if ( m_state_service==null ) return;
        ApexAgmState state = m_state_service.GetApexAgm();
        if ( state==null ) return;
        if ( state.IsSynced()==false ) return;

        ApexAgmState.DevSettings settings = state.GetSettings();

        // SDMSG_State 1 to 4 reports a finished format or OFFLINE clear. Once the dialog is built
        // the state is reset to 0, so the next pass does not show it again, and the shared Bar is
        // hidden.
        if ( state.GetSettings().SDMSG_State!=0 )
        {
            if ((state.GetSettings().SDMSG_State==1) || (state.GetSettings().SDMSG_State==2) ||
                (state.GetSettings().SDMSG_State==3) || (state.GetSettings().SDMSG_State==4))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Device Info");
                if ( Bar!=null ) Bar.setVisibility(View.INVISIBLE);

                String msg = "";
                if (state.GetSettings().SDMSG_State==1)
                { msg = "Card Formatted Success"; }
                else if (state.GetSettings().SDMSG_State==2)
                { msg = "Card Formatted Failed"; }
                else if (state.GetSettings().SDMSG_State==3)
                { msg = "OFFLINE Clear Success"; }
                else if (state.GetSettings().SDMSG_State==4)
                { msg = "OFFLINE Clear Failed"; }

                state.GetSettings().SDMSG_State = 0;
                builder.setMessage(msg); builder.show();
            }
        }

        // PigView RT link state
        if((state.GetConnection().TCPLinkTx) && (state.GetConnection().TCPLinkRx))
        {
            // The link counts as Linked only when both the TX and RX flags are set. Cnx_State 0
            // and 3 leave the previous row text in place.
            m_prop_advanced.state = "Linked";
            if(PVState_View!=null) PVState_View.setText("PigView RT Linked");
        }
        else
        {
            if (state.GetConnection().Cnx_State==0)
            {
                // state text unchanged
            }
            else if (state.GetConnection().Cnx_State==1)
            {
                m_prop_advanced.state = "Not Connected - Invalid IP/MAC";
            }
            else if (state.GetConnection().Cnx_State==2)
            {
                m_prop_advanced.state = "Not Connected - Attempting to Reconnect";
            }
            else if (state.GetConnection().Cnx_State==3)
            {
                // state text unchanged
            }
            else
            {
                m_prop_advanced.state = "Not Connected";
            }

            if(PVState_View!=null) PVState_View.setText("PigView RT Disconnected");
        }

        // Device settings
        if(!state.GetInfo().COMM_CELL)
        {
            // passage settings are only shown for non-cellular devices
            m_properties.Add(m_prop_psg_size);
            m_properties.Add(m_prop_psg_state);

            // PSG_SIZE 0, 1 and 2 map to 10, 20 and 30 seconds; any other value shows Error.
            if (settings.PSG_SIZE == 0) m_prop_psg_size.state = "10 Seconds";
            else if (settings.PSG_SIZE == 1) m_prop_psg_size.state = "20 Seconds";
            else if (settings.PSG_SIZE == 2) m_prop_psg_size.state = "30 Seconds";
            else m_prop_psg_size.state = "Error";

            // PSG_STATE 0 to 3 combine the trigger source with whether geophone data is kept;
            // other values show Error.
            if (settings.PSG_STATE == 0) m_prop_psg_state.state = "Detection & No GEO";
            else if (settings.PSG_STATE == 1) m_prop_psg_state.state = "Detection & GEO";
            else if (settings.PSG_STATE == 2) m_prop_psg_state.state = "MAG/ELF & No GEO";
            else if (settings.PSG_STATE == 3) m_prop_psg_state.state = "MAG/ELF & GEO";
            else m_prop_psg_state.state = "Error";
        }
        else
        {
            // Cellular units drop both passage rows on every pass, so the rows disappear as soon
            // as a cellular device syncs.
            m_properties.Remove(m_prop_psg_size);
            m_properties.Remove(m_prop_psg_state);
        }


        // A time other than the Empty marker that differs from OldTime is announced once. It is
        // remembered in OldTime, and ClearTime is asked to reset the device-side value.
        if(settings.newTime!="Empty"){
            if (OldTime!=settings.newTime) {
                String newToastMsg = "New Time Set to " +settings.newTime;
                Toast.makeText(this, newToastMsg, Toast.LENGTH_LONG).show();
                OldTime=settings.newTime;
                state.ClearTime();
            }}



        // AGM Error Report
        if ( settings.error_flag==0 )  m_prop_error.state = "No Errors Reported";
        else m_prop_error.state = "AGM Errors Reported";

        short tmp = (short) settings.temperature;;
        String str_deg2 = Character.toString ((char) 0x00B0);
        // ConvertVoltage returns 1 for its lowest band, which appears as a bare Battery label
        // without a number. For example, 8600 on a satellite unit shows Battery 90.
        long battery = ConvertVoltage(settings.Battery);
        String str_bat = "";
        if(battery == 1)
            str_bat = "Battery ";
        else
            str_bat = String.format("Battery %d", battery);
        String str_cell = "";
        // DB 0 means no signal yet. Otherwise the value prints as negative, so DB 85 shows Cell
        // -85 dBm on a cellular unit or SAT -85 CNT on a satellite unit.
        if(settings.DB==0)
        {
            if(state.GetInfo().COMM_CELL)
                str_cell = "Acquiring Signal...";
            else
                str_cell = "/ No Satellite / ";
        }
        else{
            if(state.GetInfo().COMM_CELL)
                str_cell = String.format("Cell -%d dBm  ", settings.DB);
            else
                str_cell = String.format("SAT -%d CNT  ", settings.DB);
        }
        // refresh the cellular toggle from device state once the hold-off after a user toggle has passed
        if(EnableCellTimeout >= 20)
        {
            // Bit 0 of comm_mode is the cellular power bit mirrored by the Cellular Enable toggle.
            if ( ((settings.comm_mode & 1)==1) )
            {
                m_prop_comm_mode.toggle_state = true;
            }
            else m_prop_comm_mode.toggle_state = false;
        }
        else {
            EnableCellTimeout++;
        }
        if(state.GetInfo().COMM_CELL)
        {
            // Cellular units build desc piece by piece: battery and signal, then carrier,
            // registration, passage upload result and GPS, joined by CRLF or commas.
            m_prop_info.desc = str_bat + "%, " + str_cell + "\r\n";

            if((state.GetSettings().CellReport == 1) || (state.GetSettings().CellReport == 2) ){


            }
            else{
            }

            //carrier detected
            if(state.GetSettings().ActiveCarrier!=null && !state.GetSettings().ActiveCarrier.isEmpty()){
                // A carrier string whose first character is NUL is shown as Carrier Unknown rather
                // than printed.
                if(state.GetSettings().ActiveCarrier.charAt(0)!=(byte) 0) {
                    m_prop_info.desc = m_prop_info.desc + state.GetSettings().ActiveCarrier + ", ";
                } else m_prop_info.desc = m_prop_info.desc + "Carrier Unknown, ";
            }
            //registration
            if(state.GetSettings().RegistrationStatus==0) m_prop_info.desc = m_prop_info.desc + "Not Registered\r\n";
            else if(state.GetSettings().RegistrationStatus==1) m_prop_info.desc = m_prop_info.desc + "Registered\r\n";
            else if(state.GetSettings().RegistrationStatus==2) m_prop_info.desc = m_prop_info.desc + "Searching\r\n";
            else if(state.GetSettings().RegistrationStatus==3) m_prop_info.desc = m_prop_info.desc + " Denied\r\n";
            else if(state.GetSettings().RegistrationStatus==4) m_prop_info.desc = m_prop_info.desc + " Roaming\r\n";
            else m_prop_info.desc = m_prop_info.desc + "Connecting to Cell Network...\r\n";

            //Upload status from Passage upload
            if(settings.Detection_State==0){}
            else //some detection state was triggered
            {
                // mIRState 4 and 5 report the last passage upload, and they are shown only while
                // Detection_State is non-zero.
                if(settings.mIRState == 4)//successful upload of detections
                {
                    m_prop_info.desc = m_prop_info.desc + "Passage Transmission Success\r\n";
                }
                else if(settings.mIRState == 5)//failed upload of detections
                {
                    m_prop_info.desc = m_prop_info.desc + "Passage Transmission Failed\r\n";
                }
            }


            //AGM GPS position
            String substring = "";
            // A latitude or longitude of exactly zero is treated as no fix yet.
            if ((settings.GPS_Latdeg == (float) 0.0 || settings.GPS_Londeg == (float) 0.0))
            {
                m_prop_info.desc = m_prop_info.desc + "GPS: Acquiring GPS ...";

            }
            else
            {
                substring = Double.toString(settings.GPS_Latdeg);
                String substring1 = Double.toString(settings.GPS_Londeg);
                // Long coordinate texts are cut to 12 characters to keep the row short.
                if (substring.length() > 12)
                {
                    substring = substring.substring(0, 12);
                }

                if (substring1.length() > 16)
                {
                    substring1 = substring1.substring(0, 12);
                }

                m_prop_info.desc = m_prop_info.desc + "GPS: " + substring + "," + substring1;
            }

        }
        else
        {
            String str_MSG = "";
            // Satellite units instead show message and transmission states; values outside the
            // known ranges read Unknown State.
            if ( settings.mMSGState==0 ) str_MSG = "Heart Beat";
            else if ( settings.mMSGState==1 ) str_MSG = "Settings";
            else if ( settings.mMSGState==2 ) str_MSG = "Passage";
            else if ( settings.mMSGState==3 ) str_MSG = "OFFLINE Passage";
            else if ( settings.mMSGState==4 ) str_MSG = "Receiving MSG";
            else str_MSG = "Unknown State";

            String str_IR = "";
            if ( settings.mIRState==0 ) str_IR = "Clearing Buffer";
            else if ( settings.mIRState==1 ) str_IR = "Transfering Raw";
            else if ( settings.mIRState==2 ) str_IR = "Analyzing Network";
            else if ( settings.mIRState==3 ) str_IR = "Initiating SBD";
            else if ( settings.mIRState==4 ) str_IR = "SBD Success";
            else if ( settings.mIRState==5 ) str_IR = "SBD Failed";
            else if ( settings.mIRState==6 ) str_IR = "Sat ON";
            else if ( settings.mIRState==7 ) str_IR = "Sat OFF";
            else str_IR = "Unknown State";

            // Progress reads as msg_nub out of total_msg, for example 3 out of 10 messages.
            String str_MSG_Total = Integer.toString(settings.total_msg);
            String str_MSG_nub = Integer.toString(settings.msg_nub);

            if ( (settings.GPS_Latdeg == (float) 0.0 || settings.GPS_Londeg == (float) 0.0) )
            {
                m_prop_info.desc = str_bat + "  " + str_cell + "\r\n" +  str_IR + " (" + str_MSG + ")" +"\r\n"
                        +str_MSG_nub + " out of " + str_MSG_Total+" messages\r\n"+ "GPS: Acquiring GPS ...";
            }
            else
            {
                String substring = Double.toString(settings.GPS_Latdeg);
                String substring1 = Double.toString(settings.GPS_Londeg);
                if(substring.length() > 12)
                {
                    substring = substring.substring(0, 12);
                }

                if(substring1.length() > 16){
                    substring1 = substring1.substring(0, 12);
                }
                m_prop_info.desc = str_bat + "  " + str_cell + "\r\n" +  str_IR + " (" + str_MSG + ")" +"\r\n"
                        +str_MSG_nub + " out of " + str_MSG_Total+" messages\r\n"+ "GPS: "+substring+","+substring1;
            }
        }
        // Detection_State 0 shows an ellipsis, 1 Armed and 2 Triggered; anything else shows State
        // Error.
        if ( settings.Detection_State==0 ) m_prop_info.state = "...";
        else if ( settings.Detection_State==1 ) m_prop_info.state =  "Armed";
        else if ( settings.Detection_State==2 ) m_prop_info.state = "Triggered, Verifying...";
        else m_prop_info.state = "State Error";

        // Magnetic Detector
        if ( settings.enb_bins[0] )
        {
            // Slot 0 of enb_bins, freq_bins and sensetivity is the magnetic detector, and
            // sensetivity indexes the SENSETIVITY labels. A frequency of 17 gives Enabled - 17 Hz
            // - followed by that label.
            String enb = String.format("Enabled - %d Hz - ", settings.freq_bins[0]) + ApexAgmState.SENSETIVITY[ settings.sensetivity[0] ] + " Sensitivity";
            m_prop_magnetic_detector.state = enb;
            m_prop_magnetic_detector.desc = "Hold to change Frequency & Sensitivity";
            m_prop_magnetic_detector.toggle_state = true;
        }
        else if ( settings.enb_bins[0]==false )
        {
            m_prop_magnetic_detector.state = "Disabled";
            m_prop_magnetic_detector.desc = "Toggle to Enable";
            m_prop_magnetic_detector.toggle_state = false;
        }
        m_properties.Add( m_prop_magnetic_detector );

        // Frequency Bins
        for(int i_bin=0; i_bin<3; i_bin++)
        {
            // The bin rows use device slots 1 to 3, so i_bin 0 reads slot 1.
            if ( settings.enb_bins[i_bin+1] )
            {
                String enb = String.format("Enabled - %d Hz -", settings.freq_bins[i_bin+1]) + ApexAgmState.SENSETIVITY[ settings.sensetivity[i_bin+1] ] + " Sensitivity";
                m_prop_freq_bins[i_bin].state = enb;
                m_prop_freq_bins[i_bin].desc = "Hold to change Sensitivity while Enabled";
                m_prop_freq_bins[i_bin].toggle_state = true;
            }
            else if ( settings.enb_bins[i_bin+1]==false )
            {
                m_prop_freq_bins[i_bin].state = "Disabled";
                m_prop_freq_bins[i_bin].state = "Toggle To Enable";
                m_prop_freq_bins[i_bin].toggle_state = false;
            }
            m_properties.Add( m_prop_freq_bins[i_bin] );
        }

        // Record Mode
        if ( settings.record_mode==3 )
        {
            // record_mode 3 means a download is running, and the row shows the service's
            // completion percentage.
            if ( m_state_service==null ) m_prop_record_mode.state = "Download";
            else
            {
                double per = m_state_service.GetApexAgm().GetAGMDownloadPercent();
                // Formatted to one decimal place, so a value of 42.37 shows as 42.4 % Complete.
                String p = String.format("%.1f", per);
                m_prop_record_mode.state = "Download: " + p + " % Complete";
            }
        }
        else if ( settings.record_mode==2 )
        {
            m_prop_record_mode.state = "ON - Click to delete files, long click to format";
        }
        else
        {
            m_prop_record_mode.state = "OFF - Click to delete files, long click to format";
        }
        m_prop_record_mode.desc = "Disk use: " + settings.DiskUse + " MB/" + settings.DiskSize + " MB";
        // The plain icon needs a known disk size, at least 1000 MB free, and a record mode that is
        // neither 0 nor 3. For example, size 8000 with 7500 used leaves 500 free and shows the red
        // icon.
        if ( settings.DiskSize!=0 && (settings.DiskSize-settings.DiskUse)>=1000 && settings.record_mode!=0 && settings.record_mode!=3 )
            m_prop_record_mode.icon_resid = R.drawable.save;
        else m_prop_record_mode.icon_resid = R.drawable.savered;

        // CELLULAR
        if(state.GetSettings().CellReport == 0) m_prop_comm_mode.state = "NOT Connected To Cellular Internet";
        else m_prop_comm_mode.state = "Connected To Cellular Internet";

        //comm mode bits: satellite / cellular power and satellite battery state
        if ( (state.GetSettings().comm_mode & 3) == 0 )
        {
            // The low two bits of comm_mode give satellite and cellular power, and bit 3 set means
            // the satellite battery is fine. For example, comm_mode 10 (binary 1010) has low bits
            // 2 and bit 3 set, which reads Satellite ON, Cellular OFF.
            if ( (state.GetSettings().comm_mode & (0x1<<3)) != 0 )
                m_prop_comm_mode.desc = "Satellite OFF, Cellular OFF";
            else
                m_prop_comm_mode.desc = "Satellite BATT LOW, Cellular OFF";
        }
        else if ( (state.GetSettings().comm_mode & 3) == 1 )
        {
            if ( (state.GetSettings().comm_mode & (0x1<<3)) != 0 )
                m_prop_comm_mode.desc = "Satellite OFF, Cellular ON";
            else
                m_prop_comm_mode.desc = "Satellite BATT LOW, Cellular ON";
        }
        else if ( (state.GetSettings().comm_mode & 3) == 2 )
        {
            if ( (state.GetSettings().comm_mode & (0x1<<3)) != 0 )
                m_prop_comm_mode.desc = "Satellite ON, Cellular OFF";
            else
                m_prop_comm_mode.desc = "Satellite BATT LOW, Cellular OFF";
        }
        else if ( (state.GetSettings().comm_mode & 3) == 3 )
        {
            if ( (state.GetSettings().comm_mode & (0x1<<3)) != 0 )
                m_prop_comm_mode.desc = "Satellite ON, Cellular ON";
            else
                m_prop_comm_mode.desc = "Satellite BATT LOW, Cellular ON";
        }
        else
        {
            m_prop_comm_mode.desc = "Unknown State";
        }

        // Power Mode
        m_prop_power_mode.state = ApexAgmState.POWER_MODES[ settings.power_mode ].toString();
        // Modes 0 and 2 show the connection schedule and drop the audio and realtime rows, and
        // mode 0 also drops the disk row. Every other mode hides the schedule and shows the disk,
        // audio and realtime rows.
        if ( settings.power_mode==0 || settings.power_mode==2 )
        {
            m_prop_connection_schedule.state = ApexAgmState.CONNECTION_SCHEDULE[ settings.connection_schedule ].toString();
            m_properties.Add( m_prop_connection_schedule );

            m_properties.Remove(prop_audio_boost);
            m_properties.Remove(prop_audio_enable);
            m_properties.Remove(prop);
            if (settings.power_mode==0)
                m_properties.Remove(m_prop_record_mode);
            else
                m_properties.Add( m_prop_record_mode );
        }
        else
        {
            m_properties.Remove( m_prop_connection_schedule );
            m_properties.Add( m_prop_record_mode );
            m_properties.Add(prop_audio_boost);
            m_properties.Add(prop_audio_enable);
            m_properties.Add(prop);
        }

        // Update views
        m_properties.NotifyPropertiesChanged();

        // UpdateProperties runs last so that the audio rows reflect the same pass and the list is
        // notified again.
        UpdateProperties();
    }

    /**
     * Refreshes the audio enable, boost and notification rows from the geophone audio manager and
     * device settings, then notifies the list. It runs after StateUpdate, after an audio toggle
     * and after a gain choice.
     */
    private void UpdateProperties()
    {
        if (m_state_service ==null) return;
        ApexAgmState state = m_state_service.GetApexAgm();
        if(state==null) return;

        // Audio

        prop_audio_enable.toggle_state = m_state_service.GetApexAgm().GetManagerGeophoneAudio().IsEnabled();
        prop_audio_enable.state = m_state_service.GetApexAgm().GetManagerGeophoneAudio().IsEnabled() ? "Audio ON" : "Audio OFF";
        //check version must not be older than 2.4
        if((m_state_service.GetApexAgm().GetInfo().ver_major > 2) || ((m_state_service.GetApexAgm().GetInfo().ver_major == 2) && (m_state_service.GetApexAgm().GetInfo().ver_minor >= 4))){
            //display the geogain setting for this option
            if(state.GetSettings().geogain == 0){ prop_audio_enable.state += " & Gain = Low"; }
            else if(state.GetSettings().geogain == 1){ prop_audio_enable.state += " & Gain = Medium";}
            else if(state.GetSettings().geogain == 2){  prop_audio_enable.state += " & Gain = High";}
            else if(state.GetSettings().geogain == 3){ prop_audio_enable.state += " & Gain = Very High";}
        }

        // The gain is rounded to whole dB, so 19.6 shows as 20 dB.
        prop_audio_boost.state = String.format("%d dB",Math.round(m_state_service.GetApexAgm().GetManagerGeophoneAudio().GetGain_dB()));

        // Volumes 0, 1 and 2 have their own labels; any other value shows High.
        if (m_state_service.GetApexAgm().GetDetectionVolume()==0) prop_detection_audio.state = "Mute";
        else if (m_state_service.GetApexAgm().GetDetectionVolume()==1) prop_detection_audio.state = "Horn Volume Low";
        else if (m_state_service.GetApexAgm().GetDetectionVolume()==2) prop_detection_audio.state = "Horn Volume Medium";
        else prop_detection_audio.state = "Horn Volume High";
        // Bit 2 of comm_mode reports whether the light kit is attached.
        if ( (m_state_service.GetApexAgm().GetSettings().comm_mode & (0x1<<2)) != 0 )
            prop_detection_audio.desc = "Light Kit Detected";
        else
            prop_detection_audio.desc = "Light Kit NOT Detected";

        m_properties.NotifyPropertiesChanged();
    }

    /**
     * Preselects the current gain divided by 20, so 40 dB selects index 2. Choosing index 3 sets
     * 60.0 dB. The list stays open after a choice, and the row text updates on the next
     * UpdateProperties.
     */
    private void ShowDialogSelectAudioBoost()
    {
        final CharSequence[] items = {"0 dB", "20 dB", "40 dB", "60 dB"};

        int selected = Math.round(m_state_service.GetApexAgm().GetManagerGeophoneAudio().GetGain_dB()) / 20;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Audio Boost").setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
        { @Override public void onClick(DialogInterface dialog, int which)
            { m_state_service.GetApexAgm().GetManagerGeophoneAudio().SetGain_dB( which*20.0f ); }
        } );
        dialog.show();
    }
    /**
     * Preselects the rounded current volume, and a choice sends its index straight to
     * SetDetectionVolume as the new volume.
     */
    private void ShowDialogSelectDetectionVolume()
    {
        final CharSequence[] items = {"Mute", "Low", "Medium", "High"};

        int selected = Math.round ( m_state_service.GetApexAgm().GetDetectionVolume() );

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Detection Volume").setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
        { @Override public void onClick(DialogInterface dialog, int which)
            { m_state_service.GetApexAgm().SetDetectionVolume( which ); }
        } );
        dialog.show();
    }

    /*-------------------------
            EMRX
    -------------------------*/
    @Override public void onLocationChanged(Location location)
    {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        double altitude = location.getAltitude();
    }
    @Override public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override public void onProviderEnabled(String s) {}

    @Override public void onProviderDisabled(String s) {}
    /**
     * Adds the location-request action so that the base activity's receiver delivers it to
     * HandleAction.
     */
    @Override protected void FilterAdditionalIntents(IntentFilter filter)
    {
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_GetLocation");
    }
    @Override protected void HandleAction(String action)
    {
        // A null location is still answered, with 0.0, 0.0 as the device GPS.
        if ( action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_GetLocation") )
        {
            Location location = Get_Location();

            // Update service state
            if(location==null) {
                m_state_service.GetApexAgm().SetDeviceGPS(0.0,0.0);

            }else{
                m_state_service.GetApexAgm().SetDeviceGPS(location.getLatitude(),location.getLongitude());
            }
        }
    }
    /**
     * Asks for fine location on API 23 and later, then tries the network provider's last known
     * fix. Failing that, it tries the GPS provider's fix when GPS is the best provider, is
     * enabled, and the device's GPSMode is on. Each attempt also registers for updates every 60 s
     * or 10 m, and it returns null when no fix is found or a step throws.
     */
    public Location Get_Location()
    {
        Location location = null;
        try
        {
            // Request permission
            String[] locPermGrant = new String[1];
            locPermGrant[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            // requestPermissions only opens the prompt and returns at once, so the lookups below
            // run with whatever permission is already held.
            if(Build.VERSION.SDK_INT >= 23)
                requestPermissions(locPermGrant, 1337);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                if(Build.VERSION.SDK_INT >= 23)
                    requestPermissions(permissions, 1337);
            }

            // Check providers
            LocationManager Loc_Manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = Loc_Manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = Loc_Manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Criteria criteria = new Criteria();
            String provider =Loc_Manager.getBestProvider(criteria, false);

            // Based on network
            if (isNetworkEnabled)
            {
                // Registers for network fixes at most every 60000 ms or 10 m of movement; onPause
                // removes this registration.
                Loc_Manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                Log.d("Network", "Network");
                if (Loc_Manager != null)
                {
                    location = Loc_Manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null)
                    {
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();
                        return location;
                    }
                }
            }

            // Based on GPS
            if ((provider.equals(LocationManager.GPS_PROVIDER)) )
            {
                // The phone's GPS is used only when the device's GPSMode setting is on as well as
                // the provider being enabled.
                if (isGPSEnabled && (m_state_service.GetApexAgm().GetSettings().GPSMode))
                {
                    if (location == null)
                    {
                        Loc_Manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (Loc_Manager != null)
                        {
                            location = Loc_Manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null)
                            {
                                double lat = location.getLatitude();
                                double lon = location.getLongitude();
                                return location;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return location;
    }
    /**
     * Preselects the device's geogain (0 to 3). A choice sends SendDeviceGeoGain, closes the list
     * and redraws the audio rows.
     */
    public void SelectGeoGain()
    {
        final CharSequence[] items = {"Low", "Medium", "High", "Very High"};

        short geogain = m_state_service.GetApexAgm().GetSettings().geogain;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Geophone Gain").setSingleChoiceItems(items, geogain, new DialogInterface.OnClickListener()
        {   @Override public void onClick(DialogInterface dialog, int which)
        {
            m_state_service.GetApexAgm().SendDeviceGeoGain( (short) which );
            dialog.dismiss();

            UpdateProperties();
        }
        } );
        dialog.show();
    }

    private void ClickedDetectionInfo()
    {
    }
    private void LongClickPassageDownload()
    {
    }
}
