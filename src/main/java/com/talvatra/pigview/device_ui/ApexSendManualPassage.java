/*
 * Lets the user enter a passage position and time and sends it to the AGM as one UDP packet.
 * onCreate seeds the date and time pickers with the current UTC time, and UpdateUi fills the
 * position fields once from the AGM settings held by the state service. On a button press, the
 * click handler parses the position into scaled ints and copies the picker values into the date
 * and time fields. If the AGM reports internet access, it then builds the packet with
 * CreatManualPassageUDPPacket and hands it to a new thread with the IP and port from the settings.
 */
package com.talvatra.pigview.device_ui;

import android.Manifest;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ApexSendManualPassage extends DeviceActivityBase {

    private static final int INITIAL_REQUEST=1337;
    private static final int LOCATION_REQUEST=INITIAL_REQUEST+3;
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private TextView txtLat;
    private TextView txtLon;
    private TextView txtAlt;
    /**
     * Date and time fields set by the send button's handler and read by
     * CreatManualPassageUDPPacket; month keeps the picker's zero-based value, and usecond holds
     * microseconds, the millisecond picker value times 1000.
     */
    private int day;
    private int year;
    private int month;
    private int minute;
    private int second;
    private int hour;
    private int usecond;
    /**
     * Position as scaled ints, written by the click handler and packed as three 4-byte fields of
     * the packet.
     */
    private int LAT;
    private int LON;
    private int ALT;
    private DatePicker PassageDatePicker;
    private TimePicker PassageTimePicker;
    private NumberPicker hourPicker;
    private NumberPicker minPicker;
    private NumberPicker secPicker;
    private NumberPicker msecPicker;
    private Button SendManualPassage;
    /**
     * Set once UpdateUi has read the AGM settings; after that UpdateUi returns at once, so later
     * state updates don't overwrite what the user typed.
     */
    private boolean isInitialized=false;
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // The layout for this activity.
        setContentView(R.layout.agm_send_manual_passage);

        PassageDatePicker=(DatePicker)findViewById(R.id.date_picker_manul_psg_date);
        PassageTimePicker=(TimePicker)findViewById(R.id.time_picker_manula_passage_time);
        hourPicker=(NumberPicker)findViewById(R.id.numberpicker_hour_picker);
        minPicker=(NumberPicker)findViewById(R.id.numberpicker_min_picker);
        secPicker=(NumberPicker)findViewById(R.id.numberpicker_sec_picker);
        msecPicker=(NumberPicker)findViewById(R.id.numberpicker_msec_picker);
        hourPicker.setMaxValue(23);hourPicker.setMinValue(0);
        minPicker.setMaxValue(59);minPicker.setMinValue(0);
        secPicker.setMaxValue(59);secPicker.setMinValue(0);
        msecPicker.setMaxValue(999);msecPicker.setMinValue(0);

        SendManualPassage=(Button)findViewById(R.id.btnDownloadDataFromAGM);
        txtLat=(TextView)findViewById(R.id.txtManualPsgLat);
        txtLon=(TextView)findViewById(R.id.txtManualPsgLon);
        txtAlt=(TextView)findViewById(R.id.txtManualPsgAlt);

        // UTC calendar, so the pickers open on the current UTC date and time rather than local
        // time; the click handler later writes the chosen values back into it.
        Calendar PassageStartDate=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



        // Calendar.MONTH and DatePicker both count months from 0, so the month passes through
        // unchanged.
        PassageDatePicker.updateDate(PassageStartDate.get(PassageStartDate.YEAR),
                PassageStartDate.get(PassageStartDate.MONTH),
                PassageStartDate.get(PassageStartDate.DAY_OF_MONTH));

        // The hour, minute, second and millisecond pickers are only seeded on API 23 and
        // later. Below that, the pickers start at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourPicker.setValue(PassageStartDate.get(PassageStartDate.HOUR_OF_DAY));
            minPicker.setValue(PassageStartDate.get(PassageStartDate.MINUTE));
            secPicker.setValue(PassageStartDate.get(PassageStartDate.SECOND));
            msecPicker.setValue(PassageStartDate.get(PassageStartDate.MILLISECOND));
        }

        SendManualPassage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Latitude is scaled so that ±90 degrees spans the int range. For example, 45.0
                // gives 0.5 * 2147483647, about 1073741823. Longitude is scaled by 180 instead.
                // Empty or non-numeric text makes parseDouble throw NumberFormatException, which
                // is caught below and stops the send.
                try {
                    LAT=(int) ((Double.parseDouble(txtLat.getText().toString())/90)*Integer.MAX_VALUE);
                    LON=(int) ((Double.parseDouble(txtLon.getText().toString())/180)*Integer.MAX_VALUE);
                    // Altitude is scaled by 1000 and truncated, so 12.5 becomes 12500.
                    ALT=(int) ((Double.parseDouble(txtAlt.getText().toString())*1000));
                } catch (NumberFormatException e) {
                    Toast.makeText(ApexSendManualPassage.this, "Invalid position", Toast.LENGTH_LONG).show();
                    return;
                }
                // The date and time fields are only updated once all three position values parse;
                // month stays zero-based here and is made one-based when the packet is built.
                year=PassageDatePicker.getYear();
                month=PassageDatePicker.getMonth();
                day=PassageDatePicker.getDayOfMonth();
                hour=hourPicker.getValue();
                minute=minPicker.getValue();
                second=secPicker.getValue();
                // Converted to microseconds: a picker value of 250 gives 250000.
                usecond=msecPicker.getValue()*1000;



                PassageStartDate.set(PassageStartDate.YEAR,PassageDatePicker.getYear());
                PassageStartDate.set(PassageStartDate.MONTH,PassageDatePicker.getMonth());
                PassageStartDate.set(PassageStartDate.DAY_OF_MONTH,PassageDatePicker.getDayOfMonth() );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PassageStartDate.set(PassageStartDate.HOUR_OF_DAY,hour);
                    PassageStartDate.set(PassageStartDate.MINUTE,minute);
                    PassageStartDate.set(PassageStartDate.SECOND,second);
                    PassageStartDate.set(PassageStartDate.MILLISECOND,usecond/1000);
                }


                // The packet builder reads the unit serial from the service, so nothing is built
                // or sent until the service is bound.
                if(m_state_service == null) return ;
                int _port= m_state_service.GetApexAgm().GetSettings().Port;
                // Builds a dotted address from the four octet settings, each cast to int so it is
                // appended as a number.
                String _ip= (int)m_state_service.GetApexAgm().GetSettings().IP1 +"."
                        + (int)m_state_service.GetApexAgm().GetSettings().IP2 +"."
                        + (int)m_state_service.GetApexAgm().GetSettings().IP3 +"."
                        + (int)m_state_service.GetApexAgm().GetSettings().IP4;
                if( m_state_service.GetApexAgm().isInternetConnected() ){
                    // The packet is built here on the UI thread; only the Runnable that gets it
                    // runs on the new thread, keeping the send off the UI thread.
                    new Thread( new ApexAgmState.ClientSendUDP(CreatManualPassageUDPPacket(),_port,_ip) ).start();
                    Toast.makeText(ApexSendManualPassage.this, "Sending Manual Passage to Web",Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(ApexSendManualPassage.this, "No Internet Access", Toast.LENGTH_LONG).show() ;
                }

            }
        });
        // Fills the position fields now; if the service is not bound yet they show 0.0 and are
        // filled again on a later StateUpdate.
        UpdateUi();

    }
    /**
     * Builds a big-endian packet from the fields the click handler set, so it must run after that
     * handler and with m_state_service bound. Layout: 4-byte header, 2-byte length, 4-byte unit
     * serial, type byte, start and end times as 8-byte Julian microseconds, vessel byte, a byte 2,
     * LAT, LON, ALT, a zero byte, a count of 500 and 500 zero shorts, then one checksum byte, 1045
     * bytes in all.
     */
    public byte[] CreatManualPassageUDPPacket(){
        // 5000 bytes leaves room to spare; only the bytes written are copied out at the end.
        ByteBuffer Bytebuffer = ByteBuffer.allocate(5000);
        Bytebuffer.putInt(0x8CE4F645);// Header
        // Written as zero here and overwritten once the body size is known.
        Bytebuffer.putShort((short)0x0000);// packet length
        Bytebuffer.putInt((int) m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number);
        Bytebuffer.put((byte)8);// passage data
        // month+1 turns the picker's zero-based month into a calendar month, so March, stored as
        // 2, is passed as 3.
        long TimeMicroSecond=JulianTimeConverter.DateTimeToJulianMicroSecond( year, month+1,day,hour,minute,second,usecond);
        // The end time uses the same date and time with 15 added to the seconds.
        long LaterTimeMicroSecond=JulianTimeConverter.DateTimeToJulianMicroSecond( year, month+1,day,hour,minute,second+15,usecond);
        Bytebuffer.putLong(TimeMicroSecond);
        Bytebuffer.putLong(LaterTimeMicroSecond);
        Bytebuffer.put((byte)0x80);//vessel ID
        Bytebuffer.put((byte) 2);
        Bytebuffer.putInt(LAT);
        Bytebuffer.putInt(LON);
        Bytebuffer.putInt(ALT);
        Bytebuffer.put((byte)0);
        // Count of the zero shorts that follow, matching the loop below.
        Bytebuffer.putShort((short) 500);
        for (int i=0;i<500;i++){
            Bytebuffer.putShort((short) 0);
        }
        // size is 1044 here: 44 bytes of header and fields plus 1000 bytes of zero shorts.
        int size = Bytebuffer.position();
        // The length leaves out the 4-byte header and the 2-byte length field itself, so 1038 is
        // written at offset 4.
        Bytebuffer.putShort(4, (short) (size-4-2));
        int checksum=0;
        // Sums bytes from offset 6, the serial, through the last zero short, leaving header and
        // length out; &0xFF reads each byte as unsigned.
        for (int i=6;i<size;i++){
            checksum+=(Bytebuffer.array()[i]&0xFF);
        }
        // The checksum byte makes the low byte of the summed bytes plus itself equal 0xFF; a sum
        // of 0x1234 gives 0xFF-0x34 = 0xCB.
        Bytebuffer.put((byte) (0xfF-(checksum&0xFF)));
        size = Bytebuffer.position();
        byte[] bytesToSend = new byte[size];
        // Copies only the 1045 written bytes out of the backing array.
        System.arraycopy(Bytebuffer.array(), 0, bytesToSend, 0, bytesToSend.length);


        return bytesToSend;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void StateUpdate(){
        super.StateUpdate();
        // Each state broadcast retries the one-time fill of the position fields until it succeeds.
        UpdateUi();
    }

    @Override
    protected void FilterAdditionalIntents(IntentFilter final_intent_filter){
        super.FilterAdditionalIntents(final_intent_filter);


    }
    @Override
    protected void HandleAction(String action){
    }

    private void UpdateUi(){
        if(isInitialized)return;
        // Defaults stay 0 when the service is not bound; isInitialized is set only inside the
        // branch, so the fill repeats until the settings have been read.
        double GPS_Lat=0,GPS_Lon=0,GPS_Alt=0;
        StringBuilder sb=new StringBuilder();
        if(m_state_service!=null){
            GPS_Lat= m_state_service.GetApexAgm().GetSettings().GPS_Latdeg;
            GPS_Lon= m_state_service.GetApexAgm().GetSettings().GPS_Londeg;
            GPS_Alt= m_state_service.GetApexAgm().GetSettings().GPS_Altm;
            isInitialized=true;
        }
        sb.append(GPS_Lat);
        txtLat.setText(sb.toString());
        sb.setLength(0);
        sb.append(GPS_Lon);
        txtLon.setText(sb.toString());
        sb.setLength(0);
        sb.append(GPS_Alt);
        txtAlt.setText(sb.toString());
        sb.setLength(0);


    }
}
