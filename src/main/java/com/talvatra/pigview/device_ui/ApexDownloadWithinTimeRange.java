/*
 * Lets the user choose a time range and start a download from the Apex AGM: processed passages for
 * the last 20 minutes, the last 60 minutes or a custom range, or raw data for a custom range of at
 * most five minutes. Two radio-group listeners keep the mode flags and DownloadRaw in step with
 * the checked buttons, show or hide the pickers, and prefill the pickers from the current UTC
 * time. The download button builds start and end Calendars from the flags and pickers, rejects bad
 * ranges with a toast, then calls DownloadWithinTimeRange or DownloadRawWithinTimeRange on
 * ApexAgmState, plays a sound and opens the next screen. The sound player is released in
 * onDestroy.
 */
package com.talvatra.pigview.device_ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvatra.pigview.PassageListActivity;
import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.ApexAgmState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ApexDownloadWithinTimeRange extends DeviceActivityBase {

    //Time and Date Pickers for Start and End Times
    private DatePicker StartDatePicker;
    private DatePicker EndDatePicker;
    private TimePicker StartTimePicker;
    private TimePicker EndTimePicker;

    //Radio Group
    private RadioGroup radioGroupDownload;
    private RadioButton radio20;
    private RadioButton radio60;
    private RadioButton radiocustom;
    //    Sounds
    private MediaPlayer m_InitiateDownload;


    //Button
    private Button DownloadAGMDataButton;
    private TextView TxtEndDate;
    private TextView TxtStartDate;
    private TextView TxtEndTime;
    private TextView TxtStartTime;

    /**
     * Range mode flags set together by the download radio group; each branch that sets them leaves
     * exactly one true.
     */
    private boolean downLoadLast20mins = true;
    private boolean downLoadLast60mins = false;
    private boolean downLoadCustom = false;
    /**
     * True while the raw type button is checked; it switches the download button to the raw path
     * and its separate Calendars.
     */
    private boolean DownloadRaw = false;
    private RadioGroup radioGroupType;
    private RadioButton radioPsgType;
    private RadioButton radioRawType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Prepare default intent stuff
        super.onCreate(savedInstanceState);

        //Set content for Activity
        setContentView(R.layout.agm_download_within_timerange);
        // Played each time a download is started; released in onDestroy.
        m_InitiateDownload = MediaPlayer.create(this, R.raw.initiatingdownload);

        // Taken as UTC "now" at creation and again on each custom-range selection, then shifted
        // in place by the custom-range handler.
        Calendar ScratchDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat fmt_utc_display = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        StartDatePicker = (DatePicker) findViewById(R.id.date_picker_manul_psg_date);
        EndDatePicker = (DatePicker) findViewById(R.id.date_picker_end);
        StartTimePicker = (TimePicker) findViewById(R.id.time_picker_manula_passage_time);
        EndTimePicker = (TimePicker) findViewById(R.id.time_picker_end);
        DownloadAGMDataButton = (Button) findViewById(R.id.btnDownloadDataFromAGM);
        radioGroupDownload = (RadioGroup) findViewById(R.id.RadioGroupDownload);
        radio20 = (RadioButton) findViewById(R.id.radio20mins);
        radio60 = (RadioButton) findViewById(R.id.radio60mins);
        //
        radioGroupType = (RadioGroup) findViewById(R.id.RadioGroupType);
        radioPsgType = (RadioButton) findViewById(R.id.radioPassagesType);
        radioRawType = (RadioButton) findViewById(R.id.radioButtonRawType);
        //
        radiocustom = (RadioButton) findViewById(R.id.radioCustom);

        TxtStartTime = (TextView) findViewById(R.id.txtStartTime);
        TxtEndTime = (TextView) findViewById(R.id.txtEndTime);
        TxtStartDate = (TextView) findViewById(R.id.txtStartDate);
        TxtEndDate = (TextView) findViewById(R.id.txtEndDate);
        //
        if (radioRawType.isChecked()) {
            radiocustom.setChecked(true);
            DownloadRaw = true;
        }

        // Same visibility and flag logic as the download group listener, applied once for the
        // starting selection.
        if (radio20.isChecked()) {
            StartDatePicker.setVisibility(View.GONE);
            StartTimePicker.setVisibility(View.GONE);
            EndTimePicker.setVisibility(View.GONE);
            EndDatePicker.setVisibility(View.GONE);
            TxtStartTime.setVisibility(View.GONE);
            TxtEndTime.setVisibility(View.GONE);
            TxtStartDate.setVisibility(View.GONE);
            TxtEndDate.setVisibility(View.GONE);
            downLoadCustom = false;
            downLoadLast60mins = false;
            downLoadLast20mins = true;
        } else if (radio60.isChecked()) {
            StartDatePicker.setVisibility(View.GONE);
            StartTimePicker.setVisibility(View.GONE);
            EndTimePicker.setVisibility(View.GONE);
            EndDatePicker.setVisibility(View.GONE);
            TxtStartTime.setVisibility(View.GONE);
            TxtEndTime.setVisibility(View.GONE);
            TxtStartDate.setVisibility(View.GONE);
            TxtEndDate.setVisibility(View.GONE);
            downLoadCustom = false;
            downLoadLast60mins = true;
            downLoadLast20mins = false;
        } else {
            StartDatePicker.setVisibility(View.VISIBLE);
            StartTimePicker.setVisibility(View.VISIBLE);
            EndTimePicker.setVisibility(View.VISIBLE);
            EndDatePicker.setVisibility(View.VISIBLE);
            TxtStartTime.setVisibility(View.VISIBLE);
            TxtEndTime.setVisibility(View.VISIBLE);
            TxtStartDate.setVisibility(View.VISIBLE);
            TxtEndDate.setVisibility(View.VISIBLE);
            downLoadCustom = true;
            downLoadLast60mins = false;
            downLoadLast20mins = false;
        }
        //
        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Checking radiocustom first fires the download group listener if custom was not
                // already checked; that listener fills a one-day range, which this branch then
                // overwrites with a five-minute range ending now. The 20 and 60 minute choices are
                // disabled while raw is selected.
                if (radioRawType.isChecked()) {
                    radiocustom.setChecked(true);
                    DownloadRaw = true;
                    radio20.setEnabled(false);
                    radio60.setEnabled(false);
                    //get current date and time for end
                    Calendar EndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    int yearend = EndDate.get(Calendar.YEAR);
                    int monthend = EndDate.get(Calendar.MONTH); // Jan = 0, dec = 11
                    int dayend = EndDate.get(Calendar.DAY_OF_MONTH);
                    EndDatePicker.updateDate(yearend, monthend, dayend);

                    int hourend = 0;
                    int minend = 0;
                    // TimePicker setHour and setMinute exist only from SDK 23; below that the time
                    // pickers are not set here and are not read on download.
                    if (Build.VERSION.SDK_INT >= 23) {
                        hourend = EndDate.get(Calendar.HOUR_OF_DAY); // 24 hour clock
                        minend = EndDate.get(Calendar.MINUTE);
                        EndTimePicker.setHour(hourend);
                        EndTimePicker.setMinute(minend);
                    }

                    // start is five minutes before end
                    Calendar startdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    // 1*60*5*1000 = 300000 ms, five minutes. The date pickers are read from the
                    // shifted Calendar, so an end of 00:02 gives a start of 23:57 on the previous
                    // day.
                    long temptime = EndDate.getTimeInMillis() - (1 * 60 * 5 * 1000);
                    startdate.setTimeInMillis(temptime);
                    int year = startdate.get(Calendar.YEAR);
                    int month = startdate.get(Calendar.MONTH); // Jan = 0, dec = 11
                    int day = startdate.get(Calendar.DAY_OF_MONTH);
                    StartDatePicker.updateDate(year, month, day);
                    int hour = 0;
                    int min = 0;
                    if (Build.VERSION.SDK_INT >= 23) {
                        hour = startdate.get(Calendar.HOUR_OF_DAY); // 24 hour clock
                        min = startdate.get(Calendar.MINUTE);
                        StartTimePicker.setHour(hour);
                        StartTimePicker.setMinute(min);
                    }

                } else {
                    // Leaving raw type re-enables the fixed ranges but keeps the custom selection
                    // and the picker values.
                    radio20.setEnabled(true);
                    radio60.setEnabled(true);
                    DownloadRaw = false;
                }
            }
        });


        ///listener
        radioGroupDownload.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each fixed-range branch returns early so the custom branch below does not reset
                // the pickers.
                if (radio20.isChecked()) {
                    StartDatePicker.setVisibility(View.GONE);
                    StartTimePicker.setVisibility(View.GONE);
                    EndTimePicker.setVisibility(View.GONE);
                    EndDatePicker.setVisibility(View.GONE);
                    TxtStartTime.setVisibility(View.GONE);
                    TxtEndTime.setVisibility(View.GONE);
                    TxtStartDate.setVisibility(View.GONE);
                    TxtEndDate.setVisibility(View.GONE);
                    downLoadCustom = false;
                    downLoadLast60mins = false;
                    downLoadLast20mins = true;
                    return;
                }

                if (radio60.isChecked()) {
                    StartDatePicker.setVisibility(View.GONE);
                    StartTimePicker.setVisibility(View.GONE);
                    EndTimePicker.setVisibility(View.GONE);
                    EndDatePicker.setVisibility(View.GONE);
                    TxtStartTime.setVisibility(View.GONE);
                    TxtEndTime.setVisibility(View.GONE);
                    TxtStartDate.setVisibility(View.GONE);
                    TxtEndDate.setVisibility(View.GONE);
                    downLoadCustom = false;
                    downLoadLast60mins = true;
                    downLoadLast20mins = false;

                    return;
                } else {
                    StartDatePicker.setVisibility(View.VISIBLE);
                    StartTimePicker.setVisibility(View.VISIBLE);
                    EndTimePicker.setVisibility(View.VISIBLE);
                    EndDatePicker.setVisibility(View.VISIBLE);
                    TxtStartTime.setVisibility(View.VISIBLE);
                    TxtEndTime.setVisibility(View.VISIBLE);
                    TxtStartDate.setVisibility(View.VISIBLE);
                    TxtEndDate.setVisibility(View.VISIBLE);
                    downLoadCustom = true;
                    downLoadLast60mins = false;
                    downLoadLast20mins = false;

                    // End pickers take ScratchDate, reset to the current time.
                    ScratchDate.setTimeInMillis(System.currentTimeMillis());
                    int yearend = ScratchDate.get(Calendar.YEAR);
                    int monthend = ScratchDate.get(Calendar.MONTH); // Jan = 0, dec = 11
                    int dayend = ScratchDate.get(Calendar.DAY_OF_MONTH);
                    EndDatePicker.updateDate(yearend, monthend, dayend);

                    int hourend = 0;
                    int minend = 0;
                    if (Build.VERSION.SDK_INT >= 23) {
                        hourend = ScratchDate.get(Calendar.HOUR_OF_DAY); // 24 hour clock
                        minend = ScratchDate.get(Calendar.MINUTE);
                        EndTimePicker.setHour(hourend);
                        EndTimePicker.setMinute(minend);
                    }

                    // start is one day before end
                    long temptime = ScratchDate.getTimeInMillis() - 86400000;
                    // 86400000 ms = 24 h. This shifts ScratchDate itself until it is next
                    // reset.
                    ScratchDate.setTimeInMillis(temptime);
                    // Start pickers are read from the shifted ScratchDate, e.g. now 14:30 gives a
                    // start of 14:30 on the previous day.
                    int year = ScratchDate.get(Calendar.YEAR);
                    int month = ScratchDate.get(Calendar.MONTH); // Jan = 0, dec = 11
                    int day = ScratchDate.get(Calendar.DAY_OF_MONTH);
                    StartDatePicker.updateDate(year, month, day);
                    int hour = 0;
                    int min = 0;
                    if (Build.VERSION.SDK_INT >= 23) {
                        hour = ScratchDate.get(Calendar.HOUR_OF_DAY); // 24 hour clock
                        min = ScratchDate.get(Calendar.MINUTE);
                        StartTimePicker.setHour(hour);
                        StartTimePicker.setMinute(min);
                    }


                }

            }
        });


        DownloadAGMDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Validate the chosen range before downloading
                final Calendar StartDate = Calendar.getInstance();
                // Raw downloads use the StartDate/EndDate pair in the device default time zone;
                // passage downloads use the UTC pair.
                final Calendar EndDate = Calendar.getInstance();
                final Calendar StartDateUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                final Calendar EndDateUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                // Clearing and setting the time to 0 makes every field not read from a picker come
                // from the epoch, so raw ranges have zero seconds and milliseconds and, below SDK
                // 23, the epoch's hour and minute.
                StartDate.clear();
                EndDate.clear();
                StartDate.setTimeInMillis(0);
                EndDate.setTimeInMillis(0);

                // In raw mode the UTC pair stays at the current time and is not used; otherwise
                // StartDate and EndDate stay at the epoch and compare equal.
                if (DownloadRaw) {
                    StartDate.set(Calendar.YEAR, StartDatePicker.getYear());
                    StartDate.set(Calendar.MONTH, StartDatePicker.getMonth());
                    StartDate.set(Calendar.DAY_OF_MONTH, StartDatePicker.getDayOfMonth());

                    if (Build.VERSION.SDK_INT >= 23) {
                        StartDate.set(Calendar.HOUR_OF_DAY, StartTimePicker.getHour());
                        StartDate.set(Calendar.MINUTE, StartTimePicker.getMinute());
                    }
                    EndDate.set(Calendar.YEAR, EndDatePicker.getYear());
                    EndDate.set(Calendar.MONTH, EndDatePicker.getMonth());
                    EndDate.set(Calendar.DAY_OF_MONTH, EndDatePicker.getDayOfMonth());
                    if (Build.VERSION.SDK_INT >= 23) {
                        EndDate.set(Calendar.HOUR_OF_DAY, EndTimePicker.getHour());
                        EndDate.set(Calendar.MINUTE, EndTimePicker.getMinute());
                    }

                } else {
                    // The UTC Calendars start at the current time and only year to minute are
                    // overwritten, so seconds and milliseconds keep their current values.
                    if (downLoadCustom) {
                        StartDateUTC.set(Calendar.YEAR, StartDatePicker.getYear());
                        StartDateUTC.set(Calendar.MONTH, StartDatePicker.getMonth());
                        StartDateUTC.set(Calendar.DAY_OF_MONTH, StartDatePicker.getDayOfMonth());

                        if (Build.VERSION.SDK_INT >= 23) {
                            StartDateUTC.set(Calendar.HOUR_OF_DAY, StartTimePicker.getHour());
                            StartDateUTC.set(Calendar.MINUTE, StartTimePicker.getMinute());
                        }
                        EndDateUTC.set(Calendar.YEAR, EndDatePicker.getYear());
                        EndDateUTC.set(Calendar.MONTH, EndDatePicker.getMonth());
                        EndDateUTC.set(Calendar.DAY_OF_MONTH, EndDatePicker.getDayOfMonth());
                        if (Build.VERSION.SDK_INT >= 23) {
                            EndDateUTC.set(Calendar.HOUR_OF_DAY, EndTimePicker.getHour());
                            EndDateUTC.set(Calendar.MINUTE, EndTimePicker.getMinute());
                        }
                    } else if (downLoadLast60mins) {
                        // EndDateUTC stays at now and the start is 3600000 ms earlier, e.g.
                        // 14:30:15 gives 13:30:15.
                        long time = EndDateUTC.getTimeInMillis() - (1 * 60 * 60 * 1000);
                        StartDateUTC.setTimeInMillis(time);
                    } else {
                        //
                        long time = EndDateUTC.getTimeInMillis() - (20 * 60 * 1000);
                        StartDateUTC.setTimeInMillis(time);
                    }
                }
                // Each mode checks only its own pair; a start after the end shows a toast and
                // nothing is downloaded.
                if (StartDateUTC.after(EndDateUTC) && (!DownloadRaw)) {
                    Toast.makeText(ApexDownloadWithinTimeRange.this, "Start Date Cannot be After End Date...", Toast.LENGTH_SHORT).show();
                } else if (StartDate.after(EndDate) && (DownloadRaw)) {
                    Toast.makeText(ApexDownloadWithinTimeRange.this, "Start Date Cannot be After End Date...", Toast.LENGTH_SHORT).show();
                } else if (DownloadRaw) {
                    // Ranges over 300000 ms are rejected, while exactly five minutes passes; e.g.
                    // 10:00 to 10:07 is 420000 ms, so the end pickers are moved to 10:05.
                    if (EndDate.getTimeInMillis() - StartDate.getTimeInMillis() > (5 * 60 * 1000)) { // raw downloads are limited to five minutes
                        Toast.makeText(ApexDownloadWithinTimeRange.this, "Can Only Download Up to Five Minute Segments...", Toast.LENGTH_SHORT).show();
                        // Only the end pickers are moved, to the start time plus five minutes;
                        // start pickers stay as they were and nothing is downloaded.
                        StartDate.add(Calendar.MINUTE, 5);
                        int yearend = StartDate.get(Calendar.YEAR);
                        int monthend = StartDate.get(Calendar.MONTH); // Jan = 0, dec = 11
                        int dayend = StartDate.get(Calendar.DAY_OF_MONTH);
                        EndDatePicker.updateDate(yearend, monthend, dayend);

                        int hourend = 0;
                        int minend = 0;
                        if (Build.VERSION.SDK_INT >= 23) {
                            hourend = StartDate.get(Calendar.HOUR_OF_DAY); // 24 hour clock
                            minend = StartDate.get(Calendar.MINUTE);
                            EndTimePicker.setHour(hourend);
                            EndTimePicker.setMinute(minend);
                        }

                    } else if (m_state_service == null) {
                        return;
                    } else {
                        ApexAgmState apexAgm = m_state_service.GetApexAgm();
                        // Raw downloads return to the AGM main screen rather than the passage
                        // list.
                        apexAgm.DownloadRawWithinTimeRange(StartDate, EndDate);
                        Toast.makeText(ApexDownloadWithinTimeRange.this, "Initiating RAW Download...", Toast.LENGTH_SHORT).show();
                        m_InitiateDownload.setVolume(1.0f, 1.0f);
                        m_InitiateDownload.start();
                        Intent mpi = new Intent(ApexDownloadWithinTimeRange.this, ApexAgmActivityMain.class);
                        startActivity(mpi);
                    }
                } else if (m_state_service == null) //If serivce not started then just return
                {
                    return;
                } else {
                    ApexAgmState apexAgm = m_state_service.GetApexAgm();
                    // The range is passed in UTC; the app then opens the passage list screen.
                    apexAgm.DownloadWithinTimeRange(StartDateUTC, EndDateUTC);
                    Toast.makeText(ApexDownloadWithinTimeRange.this, "Initiating Download...", Toast.LENGTH_SHORT).show();
                    m_InitiateDownload.setVolume(1.0f, 1.0f);
                    m_InitiateDownload.start();
                    Intent mpi = new Intent(ApexDownloadWithinTimeRange.this, PassageListActivity.class);
                    startActivity(mpi);
                }
            }
        });
        UpdateUi();

    }

    @Override
    public void onDestroy() {
        // The player is set to null after release so it is released only once.
        if (m_InitiateDownload != null) {
            m_InitiateDownload.release();
            m_InitiateDownload = null;
        }
        super.onDestroy();
    }

    @Override
    /**
     * Called by DeviceActivityBase when new state is available
     */
    protected void StateUpdate() {
        // The base class runs its own handling before this screen's update.
        super.StateUpdate();
        //Update custom elements here
        UpdateUi();
    }

    /*
     * Update the class elements that are utilized by the custom Ui
     */
    private void UpdateUi() {
    }

    /**
     * This screen listens for no extra broadcasts.
     */
    @Override
    /**
     * Called by superclass DeviceActivityBase to filter Activity specific intents
     */
    protected void FilterAdditionalIntents(IntentFilter filter) {
    }

    /**
     * No extra actions are handled, since none are registered.
     */
    @Override
    /**
     * Called by superclass DeviceActivityBase to handle intent that this activity listenes for
     */
    protected void HandleAction(String action) {
    }


}
