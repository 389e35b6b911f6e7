/*
 * Lists the .txt files in the Trident_Settings folder on external storage as buttons. A tap loads
 * that file into the device's transmit settings, and a long press deletes it. UpdateUi rebuilds
 * the buttons from a directory listing, and AddNewButton wires each one to LoadSettingsFile and
 * DeleteFile. A successful delete calls UpdateUi again. LoadSettingsFile reads the same fixed line
 * order that EmTxSaveSettings writes, one "name:value" pair per line after a title line, and hands
 * the result to m_state_service.
 */
package com.talvatra.pigview.device_ui;

import android.Manifest;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.tr_utils.ByteParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EmTxSettingsList extends DeviceActivityBase {

    /**
     * Sets the size of ButtonArray. UpdateUi only ever writes slot 0, so the other slots stay
     * null.
     */
    public static final int MAX_FILE_BUTTONS = 100;


    LinearLayout frame;
    ScrollView frame2;

    TextView m_no_files_text;
    int index;


    /**
     * Tracks the buttons added by AddNewButton. UpdateUi clears it before each rebuild.
     */
    ArrayList<Button> list;

    private ByteParse FileParser;

    private byte[] FileArray;

    /**
     * After a rebuild, slot 0 holds the last button created. The removal loop in UpdateUi checks
     * every slot but skips the null ones.
     */
    Button[] ButtonArray = new Button[MAX_FILE_BUTTONS];


    @Override
    protected void FilterAdditionalIntents(IntentFilter filter) {
    }



    @Override
    protected void HandleAction(String action) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        frame = null;
        frame2 = null;
        index = 0;
        setContentView(R.layout.emtx_activity_settingslist);

        // This container holds every file button. RemoveButton empties it and AddNewButton fills
        // it.
        frame = (LinearLayout) findViewById(R.id.plots_layout_psg);

        list = new ArrayList<Button>();
        m_no_files_text = (TextView) findViewById(R.id.textView25);
        // Builds the first listing, so the buttons are on screen as soon as the activity opens.
        UpdateUi();

    }


    public Button AddNewButton(File file)
    {
        Button tempButton = new Button(EmTxSettingsList.this);

        tempButton.setText(file.getName());


        // Inserting at index 0 puts each new button on top. With files a and b listed in that
        // order, b's button ends up above a's.
        frame.addView(tempButton, 0);
        list.add(tempButton);


        setOnClick(tempButton, file);

        setOnLongClick(tempButton, file);

        return tempButton;
    }

    public void RemoveButton(Button button)
    {

        // This removes every child of frame, not only the given button, so a single call empties
        // the whole layout.
        frame.removeAllViewsInLayout();
        list.remove(button);

    }

    @Override
    protected void StateUpdate()
    {


    }


    /**
     * Every line must be present in save order with an integer after the first colon. A missing
     * colon, a missing line (readLine returns null) or a non-number throws. The catch below then
     * skips both sending the settings and showing the toast.
     */
    private void LoadSettingsFile(File file)
    {
        try
        {

            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The request is asynchronous. The file read below runs at once, without waiting
                // for the user to answer.
                requestPermissions(permission, 1555);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        ByteBuffer temp = ByteBuffer.allocate(600);
        BufferedReader bufferedReader = null;
        try {

            // The parsed fields are assigned onto this object from GetTxCtrl, which is then passed
            // to SetNewSettinghs.
            EmtxState.DevTxCtrl CurrentSettings = m_state_service.GetEmtx().GetTxCtrl();

            FileReader f = new FileReader(file);
            bufferedReader = new BufferedReader(f);
            String tempValue;
            //Discard title
            bufferedReader.readLine();
            //read out en flag
            tempValue = bufferedReader.readLine();

            if (Integer.parseInt(tempValue.split(":")[1])!=0)
            {
                CurrentSettings.en = true;
            }
            else
            {
                CurrentSettings.en = false;
            }

            // read frequency
            tempValue = bufferedReader.readLine();
            // Files store frequencies divided by 100, with integer division on save. For example,
            // 12345 is saved as 123 and loaded back as 12300, so the last two digits are lost. The
            // same rule applies to ntfy_freq, freqBP, freqCP, freqBS and freqCS.
            CurrentSettings.freq = (Integer.parseInt(tempValue.split(":")[1]))*100;

            //read amplitude
            tempValue = bufferedReader.readLine();
            CurrentSettings.amp = Integer.parseInt(tempValue.split(":")[1]);

            //read on time
            tempValue = bufferedReader.readLine();
            CurrentSettings.on_time = Integer.parseInt(tempValue.split(":")[1]);

            //read off time
            tempValue = bufferedReader.readLine();
            CurrentSettings.off_time= Integer.parseInt(tempValue.split(":")[1]);

            // read notification en flag
            tempValue = bufferedReader.readLine();

            // As with en, any nonzero number turns the flag on. The saver itself only writes 0 or
            // 1.
            if (Integer.parseInt(tempValue.split(":")[1])!=0)
            {
                CurrentSettings.ntfy_en = true;
            }
            else
            {
                CurrentSettings.ntfy_en = false;
            }


            // read notification frequency
            tempValue = bufferedReader.readLine();
            CurrentSettings.ntfy_freq = (Integer.parseInt(tempValue.split(":")[1]))*100;

            //read on notifier on time
            tempValue = bufferedReader.readLine();
            CurrentSettings.ntfy_on_time = Integer.parseInt(tempValue.split(":")[1]);

            //read off notifier time
            tempValue = bufferedReader.readLine();
            CurrentSettings.ntfy_off_time= Integer.parseInt(tempValue.split(":")[1]);

            //read pressure mode
            tempValue = bufferedReader.readLine();
            CurrentSettings.ModeP= Integer.parseInt(tempValue.split(":")[1]);

            //read begining pressure frequency
            tempValue = bufferedReader.readLine();
            CurrentSettings.freqBP= ((Integer.parseInt(tempValue.split(":")[1]))*100);

            //read current pressure frequency
            tempValue = bufferedReader.readLine();
            CurrentSettings.freqCP= ((Integer.parseInt(tempValue.split(":")[1]))*100);

            //read pressure mode length
            tempValue = bufferedReader.readLine();
            CurrentSettings.lengthMPS= (Integer.parseInt(tempValue.split(":")[1]));

            //read soak mode
            tempValue = bufferedReader.readLine();
            CurrentSettings.ModeS= Integer.parseInt(tempValue.split(":")[1]);

            //read beginning soak frequency
            tempValue = bufferedReader.readLine();
            CurrentSettings.freqBS= (Integer.parseInt(tempValue.split(":")[1]))*100;

            //read current soak frequency
            tempValue = bufferedReader.readLine();
            CurrentSettings.freqCS=(Integer.parseInt(tempValue.split(":")[1]))*100;

            //read soak length
            tempValue = bufferedReader.readLine();
            CurrentSettings.lengthMPSS= Integer.parseInt(tempValue.split(":")[1]);

            //read sensor mode
            tempValue = bufferedReader.readLine();
            CurrentSettings.SNSR= Integer.parseInt(tempValue.split(":")[1]);

            //read sensor threshold
            tempValue = bufferedReader.readLine();
            CurrentSettings.SNSRThresh= Integer.parseInt(tempValue.split(":")[1]);

            //read sensor sensitivity
            tempValue = bufferedReader.readLine();
            CurrentSettings.SNSRSENSITIVIY= Integer.parseInt(tempValue.split(":")[1]);

            //read sensor pressure gate
            tempValue = bufferedReader.readLine();
            CurrentSettings.SNSRPRESSGATE= Integer.parseInt(tempValue.split(":")[1]);

            //read functional test mode
            tempValue = bufferedReader.readLine();
            CurrentSettings.SUP= Integer.parseInt(tempValue.split(":")[1]);


            //read functional test time target
            tempValue = bufferedReader.readLine();
            CurrentSettings.SUPTESTTimeOPT= Integer.parseInt(tempValue.split(":")[1]);

            //read functional test time
            tempValue = bufferedReader.readLine();
            CurrentSettings.SUPTESTTIME= Integer.parseInt(tempValue.split(":")[1]);

            //read functional test delay
            tempValue = bufferedReader.readLine();
            CurrentSettings.SUPDELAY= Integer.parseInt(tempValue.split(":")[1]);

            //read slog
            tempValue = bufferedReader.readLine();
            // The SLOG line is the last one and has no line break. The saver writes a flag of 3 as
            // 2, so a 3 never comes back from a saved file.
            int SlogVal= Integer.parseInt(tempValue.split(":")[1]);

            //done with updating, send settings
            m_state_service.GetEmtx().SetNewSettinghs(CurrentSettings,0);

            // The slog value is sent separately from the transmit settings, after them, and
            // narrowed to a short.
            m_state_service.GetEmtx().SetSlog((short) SlogVal);


           // The finally block closes the reader again. Closing a BufferedReader a second time has
           // no effect.
           bufferedReader.close();

            Toast.makeText(EmTxSettingsList.this,"Loading Settings",
                    Toast.LENGTH_LONG).show();

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            // The reader is still null if the FileReader constructor threw, for example when the
            // file was removed after the listing. In that case there is nothing to close.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void setOnClick(Button ButtonArray, final File f)
    {
        // The File is captured when the button is built, so a tap loads the file as it is on disk
        // at that moment.
        ButtonArray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoadSettingsFile(f);

            }
        });
    }

    private void setOnLongClick(Button ButtonArray, final File f)
    {
        ButtonArray.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The long press is always consumed, so the tap listener does not also run.
                DeleteFile(f);
                return true;

            }
        });
    }

    /**
     * Returns true only when the file was actually removed. On failure the list is not refreshed
     * and no message is shown.
     */
    private boolean DeleteFile(File file)
    {

        try
        {

            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // As in LoadSettingsFile, this asks for read permission without waiting for the
                // answer before deleting.
                requestPermissions(permission, 1555);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if (file.delete()) {
            // Rebuilding from disk removes the deleted file's button. If it was the last file, the
            // "no files" text is shown instead.
            UpdateUi();
            Toast.makeText(EmTxSettingsList.this,"Deleting File",
                    Toast.LENGTH_LONG).show();

            return true;
        }
         return false;

    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    private void UpdateUi()
    {

        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/Trident_Settings/");


        // For each non-null slot this calls RemoveButton, which clears the whole frame. In
        // practice only slot 0 can be set, so the frame is cleared at most once.
        for (Button bu: ButtonArray)
        {
            if (bu!=null)
            {
                RemoveButton((Button) bu);
            }
        }

        list.clear();

        // Accepts only names with a non-empty stem and an exact lowercase ".txt" suffix. "a.txt"
        // is kept, while ".txt" (last dot at index 0) and "a.TXT" are dropped.
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.lastIndexOf('.') > 0 && name.substring(name.lastIndexOf('.')).equals(".txt");
            }
        });

        // listFiles returns null when the settings folder does not exist yet
        if (files != null && files.length>0)
        {
            m_no_files_text.setVisibility(View.GONE);


            for (File file : files)
            {
                // AddNewButton already set both listeners. The setOnClick below swaps in an
                // equivalent tap listener for the same file, and the long-press delete stays in
                // place.
                ButtonArray[0]=AddNewButton(file);
                ButtonArray[0].setId(0);
                setOnClick(ButtonArray[0],  file);

            }
        }
        else
        {
            // Shown when the folder is missing, unreadable or has no matching files.
            m_no_files_text.setVisibility(View.VISIBLE);
        }


        // Asks Android to rebuild the options menu after the list changes.
        invalidateOptionsMenu();

    }



    public void updatelist() {

    }

}
