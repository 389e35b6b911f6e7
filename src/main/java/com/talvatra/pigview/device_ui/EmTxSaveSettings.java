package com.talvatra.pigview.device_ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Screen that writes the current transmitter control and slog settings to a text file in the
 * Trident_Settings folder of external storage, under a name the user types. EmTxSettingsList reads
 * the same folder.
 */
public class EmTxSaveSettings extends DeviceActivityBase {


    EditText FileNameTextInput;
    Button SaveButton;
    private FileOutputStream os;

    private EmtxState.DevTxCtrl LoadedSettings;
    private EmtxState.DevSlog slogSettings;


    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.emtx_save_settings);


        FileNameTextInput = (EditText)findViewById(R.id.SettingsFileNameTxt);
        SaveButton = (Button)findViewById(R.id.SaveButton);


        SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name is rejected and the field is marked. Any other text is used as is,
                // with ".txt" appended when saving.
                if (!FileNameTextInput.getText().toString().isEmpty()) {
                    SaveSettings(FileNameTextInput.getText().toString());
                } else {
                    FileNameTextInput.setError("Invalid");
                }

            }
        });

    }

    private void SaveSettings(String fileName)
    {
        // When external storage is not mounted, nothing is written and no message is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {


            // When the permission is missing, nothing is written on this press, and nothing in
            // this method retries the save after the permission is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermission()) {
                // Below API 23 the permission is granted at install time


                File root = Environment.getExternalStorageDirectory();
                File dir = new File(root.getAbsolutePath() + "/Trident_Settings");
                if (!dir.exists())
                {
                    // The result of mkdir is not checked. If the folder cannot be made,
                    // opening the stream throws FileNotFoundException, an IOException caught
                    // below.
                    dir.mkdir();
                }
                // The ".txt" suffix and this folder must match the filter and path in
                // EmTxSettingsList.UpdateUi, or the saved file will not be listed.
                // FileOutputStream truncates an existing file of the same name.
                File file = new File(dir, fileName + ".txt");
                try {
                    // WritetoFile writes through this field, not through its File argument, so
                    // the stream must be opened before the call and closed after it.
                    os = new FileOutputStream(file);
                    WritetoFile(file);
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();//Write Exception
                }

            } else {
                requestPermission(); // Code for permission
            }

        }
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(EmTxSaveSettings.this,  WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;

        }
    }

    private void requestPermission(){

        // Once the user has denied the permission, only a hint is shown and no new request is
        // made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(EmTxSaveSettings.this, WRITE_EXTERNAL_STORAGE)){

            Toast.makeText(EmTxSaveSettings.this,"Write External Storage permission allows us to create files. Please allow this permission in App Settings.",
                    Toast.LENGTH_LONG).show();

        } else {

            ActivityCompat.requestPermissions(EmTxSaveSettings.this,new String[]{WRITE_EXTERNAL_STORAGE},1563);

        }
    }

    /**
     * Writes one "key:value" line per setting. The loader reads lines by position and ignores the
     * keys, so the order here and in EmTxSettingsList.LoadSettingsFile must stay the same; adding,
     * removing or reordering a line shifts every later field. Always returns false.
     */
    private boolean WritetoFile(File file)
    {

        // Settings are taken from the state service at the moment of saving, not when the screen
        // opened.
        LoadedSettings=m_state_service.GetEmtx().GetTxCtrl();
        slogSettings=m_state_service.GetEmtx().GetSlog();

        try {

            os.write("Settings:\r\n".getBytes());//notice that write() can throw an exception so we need to do this inside a try/catch block
            // Booleans are stored as 1 or 0; the loader treats any nonzero value as true.
            os.write("en:".getBytes());

            String toStringWriteData;

            if (LoadedSettings.en)
            {
                toStringWriteData= "1\r\n";
            }
            else
            {
                toStringWriteData= "0\r\n"; //notice that \r\n actually inserts a line break in the text file
            }


            os.write(toStringWriteData.getBytes());
            os.write("freq:".getBytes());
            // Frequencies are stored divided by 100 and multiplied by 100 on load, so a stored 123
            // comes back as 12300. The same scaling applies to ntfy_freq, freqBP, freqCP, freqBS
            // and freqCS.
            toStringWriteData= ((LoadedSettings.freq))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("amp:".getBytes());
            toStringWriteData= (LoadedSettings.amp) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("on_time:".getBytes());
            toStringWriteData= (LoadedSettings.on_time) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("off_time:".getBytes());
            toStringWriteData= (LoadedSettings.off_time) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("ntfy_en:".getBytes());
            if (LoadedSettings.ntfy_en == true) {
                toStringWriteData= "1\r\n";
            }
            else
            {
                toStringWriteData= "0\r\n"; //notice that \r\n actually inserts a line break in the text file
            }
            os.write(toStringWriteData.getBytes());
            os.write("ntfy_freq:".getBytes());
            toStringWriteData= ((LoadedSettings.ntfy_freq))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("ntfy_on_time:".getBytes());
            toStringWriteData= ((LoadedSettings.ntfy_on_time)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("ntfy_off_time:".getBytes());
            toStringWriteData= ((LoadedSettings.ntfy_off_time)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("ModeP:".getBytes());
            toStringWriteData= ((LoadedSettings.ModeP)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("freqBP:".getBytes());
            toStringWriteData= ((LoadedSettings.freqBP))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("freqCP:".getBytes());
            toStringWriteData= ((LoadedSettings.freqCP))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("lengthMPS:".getBytes());
            toStringWriteData= ((LoadedSettings.lengthMPS)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("ModeS:".getBytes());
            toStringWriteData= ((LoadedSettings.ModeS)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("freqBS:".getBytes());
            toStringWriteData= ((LoadedSettings.freqBS))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("freqCS:".getBytes());
            toStringWriteData= ((LoadedSettings.freqCS))/100 + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("lengthMPSS:".getBytes());
            toStringWriteData= ((LoadedSettings.lengthMPSS)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SNSR:".getBytes());
            toStringWriteData= ((LoadedSettings.SNSR)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SNSRThresh:".getBytes());
            toStringWriteData= ((LoadedSettings.SNSRThresh)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SNSRSENSITIVIY:".getBytes());
            toStringWriteData= ((LoadedSettings.SNSRSENSITIVIY)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SNSRPRESSGATE:".getBytes());
            toStringWriteData= ((LoadedSettings.SNSRPRESSGATE)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SUP:".getBytes());
            toStringWriteData= ((LoadedSettings.SUP)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SUPTESTTIMEOPT:".getBytes());
            toStringWriteData= ((LoadedSettings.SUPTESTTimeOPT)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SUPTESTTIME:".getBytes());
            toStringWriteData= ((LoadedSettings.SUPTESTTIME)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SUPDELAY:".getBytes());
            toStringWriteData= ((LoadedSettings.SUPDELAY)) + "\r\n"; //notice that \r\n actually inserts a line break in the text file
            os.write(toStringWriteData.getBytes());
            os.write("SLOG:".getBytes());
            // a slog flag value of 3 is stored as 2; the last line has no line break
            if (slogSettings.ctrl_flgs==3)
            toStringWriteData= String.valueOf(2);
            else
                toStringWriteData= String.valueOf(slogSettings.ctrl_flgs);
            // The final line has no terminator; BufferedReader.readLine still returns it at end of
            // file.
            os.write(toStringWriteData.getBytes());


            // Shown only when every write above succeeded. An IOException skips the message; the
            // partly written file is deleted and a failure message is shown instead.
            Toast.makeText(EmTxSaveSettings.this,"Saving Settings",
                    Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            Toast.makeText(EmTxSaveSettings.this,"Saving Settings failed",
                    Toast.LENGTH_LONG).show();
        }

        return false;
    }

}
