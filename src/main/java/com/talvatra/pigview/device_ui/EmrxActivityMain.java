/*
 * Shows an EMRX device's settings as a list of properties and turns the user's taps into calls on
 * the device state's managers. onCreate builds each property with its label, starting text and
 * listener, and adds it to the inherited m_properties list. StateUpdate and the audio toggle call
 * UpdateProperties, which reads the managers back into each property's text and toggle and then
 * notifies the list. Starting either recording needs a writable folder; without one, the user is
 * asked to pick a folder tree, and onActivityResult uses the request code to decide which recorder
 * gets that folder and is enabled. Both recorders share the single folder field.
 */
package com.talvatra.pigview.device_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talvatra.pigview.device_state.EmrxState;
import com.talvatra.pigview.ui_utils.Properties;

/**
 * Managers are always reached through m_state_service.GetEmrx(). Only UpdateProperties checks the
 * service and state for null; the listeners assume both exist.
 */
public class EmrxActivityMain extends DeviceActivityMain {
    private static final String TAG = "APPLOG: " + EmrxActivityMain.class.getSimpleName();

    /**
     * Each code tells onActivityResult which recorder to enable once the folder picker returns.
     * The two must differ from each other and from any code the base class expects, because
     * unmatched codes are passed to super.
     */
    private static final int GEO_RECORD_WRITE_REQUEST_CODE = 43;  // Request code for geophone recording work folder.
    private static final int MAG_RECORD_WRITE_REQUEST_CODE = 44;  // Request code for magnetic recording work folder.

    /**
     * The changing properties are kept as fields so UpdateProperties can rewrite their text and
     * toggle state. The realtime plots entry is never updated, so it stays a local in onCreate.
     */
    private Properties.Property prop_gain;
    private Properties.PropertyToggle prop_audio_enable;
    private Properties.PropertyClick prop_audio_boost;
    private Properties.PropertyToggle prop_geo_record;
    private Properties.PropertyToggle prop_mag_record;
    private Properties.PropertyToggle prop_mag_detect_sound;


    /**
     * One folder serves both recorders, so picking it for one makes the other start at once later.
     * It lives only in this instance, so a new activity instance starts at null and asks again.
     */
    private DocumentFile m_work_dir = null;   // Folder for recordings. Initially null, must be selected by the user.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        // Gain has no listener and is display only; its text follows GainIndex in
        // UpdateProperties.
        prop_gain = new Properties.Property();
        prop_gain.sort_order = 0;
        prop_gain.name = "Signal Gain";
        prop_gain.desc = "Hardware gain state for all input channels.";
        // The starting texts here are shown only until the first UpdateProperties replaces them
        // with values read from the managers.
        prop_gain.state = "Low";
        prop_gain.icon_resid = 0;
        m_properties.Add(prop_gain);

        prop_audio_enable = new Properties.PropertyToggle();
        prop_audio_enable.sort_order = 1;
        prop_audio_enable.name = "Geophone Audio Output";
        prop_audio_enable.desc = "Send geophone data to device's audio output.";
        prop_audio_enable.state = "OFF";
        prop_audio_enable.icon_resid = 0;
        prop_audio_enable.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
            // Called when the actual property state is toggled. User made a change.
            @Override
            public void OnToggle(boolean new_state) {
                if(new_state){
                    m_state_service.GetEmrx().GetManagerGeophoneAudio().EnableAudio();
                } else {
                    m_state_service.GetEmrx().GetManagerGeophoneAudio().DisableAudio();
                }
                // Refreshes the list at once so the ON/OFF text follows the tap without waiting
                // for the next StateUpdate.
                UpdateProperties();
            }
        };
        m_properties.Add(prop_audio_enable);

        prop_audio_boost = new Properties.PropertyClick();
        prop_audio_boost.sort_order = 2;
        prop_audio_boost.name = "Geophone Audio Boost";
        prop_audio_boost.desc = "Output audio gain setting.";
        prop_audio_boost.state = "20 dB";
        prop_audio_boost.icon_resid = 0;
        prop_audio_boost.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the boost choice dialog instead of setting a value directly.
                EmrxActivityMain.this.ShowDialogSelectAudioBoost();
            }
        };
        m_properties.Add(prop_audio_boost);



        prop_geo_record = new Properties.PropertyToggle();
        prop_geo_record.sort_order = 3;
        prop_geo_record.name = "Geophone Record";
        prop_geo_record.desc = "Record geophone data to a wav file.";
        prop_geo_record.state = "Not recording";
        prop_geo_record.icon_resid = 0;
        // Neither recording toggle refreshes the list. If no folder is set, start only shows a
        // dialog and the recorder stays off, so the toggle is set back from IsEnable at the next
        // UpdateProperties.
        prop_geo_record.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
            // Called when the actual property state is toggled. User made a change.
            @Override
            public void OnToggle(boolean new_state) {
                if(new_state){
                    StartGeoRecord();
                } else {
                    StopGeoRecord();
                }
            }
        };
        m_properties.Add(prop_geo_record);

        prop_mag_record = new Properties.PropertyToggle();
        prop_mag_record.sort_order = 4;
        prop_mag_record.name = "Magnetic Record";
        prop_mag_record.desc = "Record magnetic data to a wav file.";
        prop_mag_record.state = "Not Recording";
        prop_mag_record.icon_resid = 0;
        prop_mag_record.toggle_listener = new Properties.PropertyToggle.ToggleListener() {
            // Called when the actual property state is toggled. User made a change.
            @Override
            public void OnToggle(boolean new_state) {
                if(new_state){
                    StartMagRecord();
                } else {
                    StopMagRecord();
                }
            }
        };
        m_properties.Add(prop_mag_record);

        prop_mag_detect_sound = new Properties.PropertyToggle();
        prop_mag_detect_sound.sort_order = 5;
        prop_mag_detect_sound.name = "Magnetic Detector Notification Sound";
        prop_mag_detect_sound.desc = "Play a sound on magnetic signal detection.";
        prop_mag_detect_sound.state = "Disabled";
        prop_mag_detect_sound.toggle_listener = new Properties.PropertyToggle.ToggleListener(){
            // Called when the actual property state is toggled. User made a change.
            @Override
            public void OnToggle(boolean new_state) {
                // The manager's IsSoundEnabled value is read back as the displayed state in
                // UpdateProperties.
                m_state_service.GetEmrx().GetManagerMagneticDetector().SetSoundEnable(new_state);
            }
        };
        m_properties.Add(prop_mag_detect_sound);

        Properties.PropertyClick prop_realtime_plots = new Properties.PropertyClick();
        prop_realtime_plots.sort_order = 6;
        prop_realtime_plots.name = "Realtime Plots";
        prop_realtime_plots.desc = "View realtime magnetic and geophone data plots.";
        prop_realtime_plots.state = "";
        prop_realtime_plots.icon_resid = 0;
        prop_realtime_plots.click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast gives feedback while the plots activity starts.
                Toast.makeText(EmrxActivityMain.this, "Loading plots...", Toast.LENGTH_SHORT).show();
                Intent subact = new Intent(EmrxActivityMain.this, EmrxActivityPlots.class);
                EmrxActivityMain.this.startActivity(subact);

            }
        };
        m_properties.Add(prop_realtime_plots);


    }


    @Override
    protected void StateUpdate(){
        // The base update runs first, and then the property texts are rebuilt from the current
        // device state.
        super.StateUpdate();
        UpdateProperties();
    }


    private void UpdateProperties() {
        // Returns without changes while no service or device state is available, so the texts from
        // onCreate stay on screen.
        if(m_state_service == null) return;
        EmrxState emrx_state = m_state_service.GetEmrx();
        if(emrx_state == null) return;

        // Gain state.
        switch(emrx_state.GainIndex()) {
            case 0:
                prop_gain.state = "Low";
                break;
            case 1:
                prop_gain.state = "Medium";
                break;
            case 2:
                prop_gain.state = "High";
                break;
            case 3:
                prop_gain.state = "Very High";
                break;
            default:
                break;
        }

        // Audio enable state.
        prop_audio_enable.toggle_state = emrx_state.GetManagerGeophoneAudio().IsEnabled();
        prop_audio_enable.state = emrx_state.GetManagerGeophoneAudio().IsEnabled()?"ON":"OFF";


        //  Must be a state with no decimal precision
        prop_audio_boost.state = String.format("%d dB", Math.round(m_state_service.GetEmrx().GetManagerGeophoneAudio().GetGain_dB()));


        // Both recording rows take their toggle and text from the recorder's IsEnable, not from
        // what the user last tapped.
        prop_geo_record.toggle_state = emrx_state.GetManagerGeophoneRecord().IsEnable();
        prop_geo_record.state = !emrx_state.GetManagerGeophoneRecord().IsEnable()?"Not Recording":"Recording";

        prop_mag_record.toggle_state = emrx_state.GetManagerMagneticRecord().IsEnable();
        prop_mag_record.state = !emrx_state.GetManagerMagneticRecord().IsEnable()?"Not Recording":"Recording";


        // Rewrites every property first, then one notification below updates the list adapter.
        prop_mag_detect_sound.toggle_state = emrx_state.GetManagerMagneticDetector().IsSoundEnabled();
        prop_mag_detect_sound.state = emrx_state.GetManagerMagneticDetector().IsSoundEnabled()?"Enabled":"Disabled";

        // Tell the properties list adapter about the change.
        m_properties.NotifyPropertiesChanged();
    }


    // Offers audio gain in 20 dB steps (0, 20, 40, 60 dB). The preselected item is the
    // audio manager's current gain divided by 20.
    private void ShowDialogSelectAudioBoost(){
        // The list index times 20 gives the gain in dB; the same rule is used in both directions.
        CharSequence list[] = {"0 dB", "20 dB", "40 dB", "60 dB"};
        // Rounds the current gain, then uses integer division to find the item to preselect. For
        // example, 40 dB gives index 2, and 30 dB gives 30/20 = 1, which selects "20 dB".
        int selectedIndex = Math.round(m_state_service.GetEmrx().GetManagerGeophoneAudio().GetGain_dB())/20;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Audio Boost")
               .setSingleChoiceItems(list, selectedIndex, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int item_selected) {
                       // The 'item_selected' argument contains the index position
                       // of the selected item
                       m_state_service.GetEmrx().GetManagerGeophoneAudio().SetGain_dB( (float)((item_selected) * 20.0) );

                   }
               });

        builder.show();
    }


    private void StartGeoRecord(){
        // Asks for a folder when none is set or when the stored one can no longer be written.
        // Otherwise recording starts at once.
        if( m_work_dir == null || !m_work_dir.canWrite() ){
            // Show a dialog to the user asking that they select a work folder for recording.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Select a folder where recordings will be saved.");
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                    // Open the Android file browser interface!
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The chosen folder arrives in onActivityResult under this code, which then
                    // enables the geophone recorder.
                    startActivityForResult(intent, GEO_RECORD_WRITE_REQUEST_CODE);

                }
            });
            builder.show();
        } else {

            // Set the work folder and enable record even if the folder was set previously.
            m_state_service.GetEmrx().GetManagerGeophoneRecord().SetWorkFolder(m_work_dir);
            m_state_service.GetEmrx().GetManagerGeophoneRecord().Enable();

        }
    }


    private void StopGeoRecord(){
        // Only the recorder is disabled; the chosen folder stays set for the next start.
        m_state_service.GetEmrx().GetManagerGeophoneRecord().Disable();
    }


    private void StartMagRecord(){
        // Same flow as StartGeoRecord, but with the magnetic recorder and its own request code.
        if( m_work_dir == null || !m_work_dir.canWrite() ){
            // Show a dialog to the user asking that they select a work folder for recording.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Select a folder where recordings will be saved.");
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                    // Open the Android file browser interface!
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The result is matched to MAG_RECORD_WRITE_REQUEST_CODE in onActivityResult.
                    startActivityForResult(intent, MAG_RECORD_WRITE_REQUEST_CODE);

                }
            });
            builder.show();
        } else {

            // Set the work folder and enable record even if the folder was set previously.
            m_state_service.GetEmrx().GetManagerMagneticRecord().SetWorkFolder(m_work_dir);
            m_state_service.GetEmrx().GetManagerMagneticRecord().Enable();

        }

    }

    private void StopMagRecord(){
        // Disables the magnetic recorder; m_work_dir is kept.
        m_state_service.GetEmrx().GetManagerMagneticRecord().Disable();
    }


    @Override
    protected void onActivityResult(int request_code, int result_code, Intent resultData) {
        // A cancelled picker, a missing result or a null URI returns without enabling anything, so
        // that recorder stays off.
        if (request_code == GEO_RECORD_WRITE_REQUEST_CODE) {

            if ( result_code != Activity.RESULT_OK) return;  // Possible result code values are RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER

            if (resultData == null) return;

            Uri uri = resultData.getData();
            if (uri == null) return;

            // User selected a directory to store recordings.
            m_work_dir = DocumentFile.fromTreeUri(this, uri);


            // The folder is set before Enable, the same order StartGeoRecord uses.
            m_state_service.GetEmrx().GetManagerGeophoneRecord().SetWorkFolder(m_work_dir);
            m_state_service.GetEmrx().GetManagerGeophoneRecord().Enable();


        } else if (request_code == MAG_RECORD_WRITE_REQUEST_CODE) {

            if ( result_code != Activity.RESULT_OK) return;  // Possible result code values are RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER

            if (resultData == null) return;

            Uri uri = resultData.getData();
            if (uri == null) return;

            // User selected a directory to store recordings.
            m_work_dir = DocumentFile.fromTreeUri(this, uri);


            m_state_service.GetEmrx().GetManagerMagneticRecord().SetWorkFolder(m_work_dir);
            m_state_service.GetEmrx().GetManagerMagneticRecord().Enable();


        } else {
            // Request codes not handled here go to the base activity.
            super.onActivityResult(request_code, result_code, resultData);
        }
        return;
    }



}
