/*
 * Plots one stored passage record, read from a file named in the launching intent, and can resend
 * its waveforms over UDP. onCreate reads the file first, which fills the shared sample arrays,
 * time axis, position and date fields. It then builds the chart, writes the time and position
 * text, and appends either the magnetic or the ELF real samples, depending on Freq, scaled by
 * 1/32767. The Y range is then fitted to the largest absolute amplitude. The send button builds
 * magnetic, ELF and geo packets from the same fields and sends each one on its own thread.
 */
package com.talvatra.pigview.device_ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.scichart.charting.Direction2D;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.modifiers.AxisDragModifierBase;
import com.scichart.charting.modifiers.LegendModifier;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.modifiers.PinchZoomModifier;
import com.scichart.charting.modifiers.XAxisDragModifier;
import com.scichart.charting.modifiers.ZoomExtentsModifier;
import com.scichart.charting.modifiers.ZoomPanModifier;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.FastBandRenderableSeries;
import com.scichart.charting.visuals.synchronization.SciChartVerticalGroup;
import com.scichart.data.model.DoubleRange;
import com.scichart.data.model.IRange;
import com.scichart.data.model.RangeClipMode;
import com.scichart.drawing.common.SolidBrushStyle;
import com.scichart.drawing.common.SolidPenStyle;
import com.talvatra.pigview.R;
import com.talvatra.pigview.SciChartLicense;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class PassagePlotFromListActivity extends DeviceActivityBase {

    private final static String TAG = "APPLOG: " + PassagePlotFromListActivity.class.getSimpleName();

    private View m_passage_timeseries_view;
    private SciChartSurface m_passage_timeseries_chart;

    SciChartVerticalGroup m_chart_group = new SciChartVerticalGroup();

    private XyyDataSeries m_passage_timeseries_series;
    private IAxis axis;

    /**
     * Filled by ReadPassageFile with Size samples each and read in file order; they stay null if
     * the file is missing or its signature does not match.
     */
    private short[] MagData;
    private short[] ElfRealData;
    private short[] ElfImagData;
    private short[] GeoData;
    /**
     * The sample times start at -32 and step by 1000/Sfreq, which matches the -32 to 0 X window
     * below.
     */
    private float[] TimeAxis;
    private TextView PassageText;
    private Button BtnSendPassageToPVW;

    /**
     * These bytes are copied into every outgoing packet: cnt with bit 0x80 set, and Freq shifted
     * left two bits.
     */
    private byte PassageType;
    private int cnt;
    private int Freq;
    private int SizeInsamples = 0;

    /**
     * Decoded from the file's fixed-point integers. The packet builders encode them back, and sat
     * is passed through unchanged.
     */
    private double Lat;
    private double Lon;
    private double Alt;
    private byte sat;

    /**
     * The raw 64-bit times from the file go into the packets unchanged; detectionTime64 also fills
     * the date fields below.
     */
    private long detectionTime64;
    private long timestampTime64;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int second;
    private int millisecond;


    private Calendar PsgCalendar;

    /**
     * The view and its limit both span -32 to 0, so with MinMax clipping the X axis cannot be
     * panned past that window.
     */
    private IRange m_x_range = new DoubleRange(-32.0, 0.0);
    private IRange m_x_range_limit = new DoubleRange(-32.0, 0.0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        Intent passageListIntent = getIntent();
        String PassageFileName = passageListIntent.getStringExtra("File Name");

        // This must run before the chart is filled, because it sets SizeInsamples and the arrays.
        // On a missing file or a bad signature SizeInsamples stays 0, so nothing is plotted.
        ReadPassageFile(PassageFileName); // read passage data file


        SciChartLicense.Verify();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.agm_plot_passage_from_list);

        m_passage_timeseries_chart = (SciChartSurface) findViewById(R.id.plot_passage_timeseries_chart);
        SetupChartPassageTimeseries();

        m_chart_group.addSurfaceToGroup(m_passage_timeseries_chart);


        PassageText = (TextView) findViewById(R.id.psgPlotText);

        // Each field below 10 gets a leading zero: month 3, day 7 and hour 9 give "-03-07 09:".
        // The year is not padded.
        StringBuilder sb = new StringBuilder();
        sb.append("Passage Time: ").append(year).append("-");
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month).append("-");
        if (day < 10) {
            sb.append("0");
        }
        sb.append(day).append(" ");
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour).append(":");
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min).append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second).append(" UTC").append("\n").append("\n");
        sb.append("LAT: ").append(String.format("%.5f",Lat)).append(", ");
        sb.append("LON: ").append(String.format("%.5f",Lon)).append(", ");
        sb.append("ALT: ").append(String.format("%.1f",Alt));


        PassageText.setText(sb.toString());

        // These start outside the reachable scaled range, so the first sample replaces both.
        float max_amp = (float)-1.1;
        float min_amp = (float)1.1;


        // Freq 0 plots the magnetic samples and any other value plots the ELF real part. Both Y
        // values are equal, so the band has zero width and is drawn as a single line.
        if(Freq == 0){

            for (int i=0; i < SizeInsamples; i++){
                m_passage_timeseries_series.append(TimeAxis[i], MagData[i]/32767.0f, MagData[i]/32767.0f);

                if((MagData[i]/32767.0f) > max_amp){
                    max_amp = MagData[i]/32767.0f;
                }
                if((MagData[i]/32767.0f) < min_amp){
                    min_amp = MagData[i]/32767.0f;
                }
            }
        }else{
            for (int i=0; i < SizeInsamples; i++){
                m_passage_timeseries_series.append(TimeAxis[i], ElfRealData[i]/32767.0f, ElfRealData[i]/32767.0f);


                if((ElfRealData[i]/32767.0f) > max_amp){
                    max_amp = ElfRealData[i]/32767.0f;
                }
                if((ElfRealData[i]/32767.0f) < min_amp){
                    min_amp = ElfRealData[i]/32767.0f;
                }
            }
        }

        // Folds to the largest absolute amplitude. For example, a max of 0.4 and a min of -0.7
        // give 0.7, so both ranges become -0.77 to 0.77.
        if(-min_amp > max_amp){
            max_amp = -min_amp;
        }



        // Skipped when there are no samples (max stays -1.1) or all samples are zero. In that case
        // the ±1 Y range from setup remains.
        if (max_amp > 0) {
            axis.setVisibleRange(new DoubleRange (-max_amp*1.1,max_amp*1.1));
            axis.setVisibleRangeLimit(new DoubleRange (-max_amp*1.1,max_amp*1.1));
        }

        BtnSendPassageToPVW = (Button)findViewById(R.id.btnSendPassageToPVW);
        BtnSendPassageToPVW.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view)
            {
                // Each packet copies the first 500 samples of its array, so this returns early
                // when fewer than 500 were read. The other arrays were allocated with the same
                // length as MagData.
                if (m_state_service == null || MagData == null || MagData.length < 500) return;

                int UDP_Port = m_state_service.GetApexAgm().GetSettings().Port;
                String IP_Address = (int)m_state_service.GetApexAgm().GetSettings().IP1 + "." +
                        (int)m_state_service.GetApexAgm().GetSettings().IP2 + "." +
                        (int)m_state_service.GetApexAgm().GetSettings().IP3 + "." +
                        (int)m_state_service.GetApexAgm().GetSettings().IP4;

                if(m_state_service.GetApexAgm().isInternetConnected()) {

                    // Each packet is sent on its own thread, so the click handler does no network
                    // I/O, and the three sends are not ordered relative to each other.
                    new Thread(new ApexAgmState.ClientSendUDP(CreatePassageMagUDPPacket(), UDP_Port, IP_Address)).start();
                    new Thread(new ApexAgmState.ClientSendUDP(CreatePassageELFUDPPacket(), UDP_Port, IP_Address)).start();
                    new Thread(new ApexAgmState.ClientSendUDP(CreatePassageGeoUDPPacket(), UDP_Port, IP_Address)).start();
                    Toast.makeText(PassagePlotFromListActivity.this, "Sending Passage to Web", Toast.LENGTH_LONG).show();
                }

                else{Toast.makeText(PassagePlotFromListActivity.this, "No Internet Access", Toast.LENGTH_LONG).show(); }
            }
        });

    }

    /**
     * Builds the magnetic packet: a fixed header, a length placeholder, the unit serial and the
     * fields read from the file, then 500 samples. The length is then patched in and a checksum
     * byte appended.
     */
    public byte[] CreatePassageMagUDPPacket()
    {
        ByteBuffer udpData;

        // The buffer uses ByteBuffer's default big-endian order, unlike the little-endian file
        // read. 5000 bytes leaves ample room for the 1045-byte result.
        udpData = ByteBuffer.allocate(5000);

        udpData.putInt(-1931151803); // UDP wave packet header
        // This is the placeholder for the length, which is overwritten at offset 4 once the size
        // is known.
        udpData.putShort((short)0);

        udpData.putInt((int)m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number); //spec 	U32
        udpData.put((byte)8); //spec     U8
        udpData.putLong(detectionTime64);//spec U64
        udpData.putLong(timestampTime64);//spec U64

        udpData.put((byte)(cnt | 0x80)); // include lat lon data
        // This byte is 2 in this packet, Freq << 2 in the ELF packet and (Freq << 2) | 1 in the
        // geo packet.
        udpData.put((byte)(2));
        // Converted back to the raw values: fractions of 2^31 of 90 and 180 degrees, and mm.
        udpData.putInt((int)((Lat/90)*Integer.MAX_VALUE));
        udpData.putInt((int)((Lon/180)*Integer.MAX_VALUE));
        udpData.putInt((int)(Alt*1000));
        udpData.put(sat);
        udpData.putShort((short)500); //U16 spec
        for(int i=0; i<500; i++){
            udpData.putShort(MagData[i]);
        }

        // Header and fields total 44 bytes and the samples add 1000, so size is 1044 and the
        // stored length is 1038, which excludes the first 6 bytes.
        int size = udpData.position(); //spec U16 - size includes version data  - subtract 6 bytes to get packet size specified
        udpData.putShort(4, (short)(size-4 - 2));
        long sum = 0;
        // The sum runs from offset 6 to the end of the samples. The checksum is 255 minus the
        // sum's low byte, so a low byte of 0x3A gives 0xC5, and the two add to 0xFF.
        for(int i=6; i<size; i++) {
            sum += (udpData.array()[i] & 0xFF);
        }
        long checksum = 255 - (sum & 0xFF);
        udpData.put((byte)checksum);
        size = udpData.position(); //size is now packet size
        byte[] sendData = new byte[size];
        // The copy keeps only the written bytes, 1045 in all with the checksum, out of the
        // 5000-byte buffer.
        System.arraycopy(udpData.array(), 0, sendData, 0, size);
        return sendData;
    }

    /**
     * Same layout, length and checksum as the magnetic packet, carrying the ELF real samples; Freq
     * 1 gives type byte 0x04.
     */
    public byte[] CreatePassageELFUDPPacket()
    {
        ByteBuffer udpData;

        udpData = ByteBuffer.allocate(5000);

        udpData.putInt(-1931151803); // UDP wave packet header
        udpData.putShort((short)0);

        udpData.putInt((int)m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number); //spec 	U32
        udpData.put((byte)8); //spec     U8
        udpData.putLong(detectionTime64);//spec U64
        udpData.putLong(timestampTime64);//spec U64

        udpData.put((byte)(cnt | 0x80)); // include lat lon data
        udpData.put((byte)(Freq << 2));
        udpData.putInt((int)((Lat/90)*Integer.MAX_VALUE));
        udpData.putInt((int)((Lon/180)*Integer.MAX_VALUE));
        udpData.putInt((int)(Alt*1000));
        udpData.put(sat);
        udpData.putShort((short)500); //U16 spec
        for(int i=0; i<500; i++){
            udpData.putShort(ElfRealData[i]);
        }

        int size = udpData.position(); //spec U16 - size includes version data  - subtract 6 bytes to get packet size specified
        udpData.putShort(4, (short)(size-4 - 2));
        long sum = 0;
        for(int i=6; i<size; i++) {
            sum += (udpData.array()[i] & 0xFF);
        }
        long checksum = 255 - (sum & 0xFF);
        udpData.put((byte)checksum);
        size = udpData.position(); //size is now packet size
        byte[] sendData = new byte[size];
        System.arraycopy(udpData.array(), 0, sendData, 0, size);
        return sendData;
    }

    /**
     * Same layout again, carrying the geo samples with bit 0 set in the type byte; Freq 1 gives
     * 0x05.
     */
    public byte[] CreatePassageGeoUDPPacket()
    {
        ByteBuffer udpData;

        udpData = ByteBuffer.allocate(5000);

        udpData.putInt(-1931151803); // UDP wave packet header
        udpData.putShort((short)0);

        udpData.putInt((int)m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number); //spec 	U32
        udpData.put((byte)8); //spec     U8
        udpData.putLong(detectionTime64);//spec U64
        udpData.putLong(timestampTime64);//spec U64

        udpData.put((byte)(cnt | 0x80)); // include lat lon data
        udpData.put((byte)((Freq << 2) | 0x01));
        udpData.putInt((int)((Lat/90)*Integer.MAX_VALUE));
        udpData.putInt((int)((Lon/180)*Integer.MAX_VALUE));
        udpData.putInt((int)(Alt*1000));
        udpData.put(sat);
        udpData.putShort((short)500); //U16 spec
        for(int i=0; i<500; i++){
            udpData.putShort(GeoData[i]);
        }

        int size = udpData.position(); //spec U16 - size includes version data  - subtract 6 bytes to get packet size specified
        udpData.putShort(4, (short)(size-4 - 2));
        long sum = 0;
        for(int i=6; i<size; i++) {
            sum += (udpData.array()[i] & 0xFF);
        }
        long checksum = 255 - (sum & 0xFF);
        udpData.put((byte)checksum);
        size = udpData.position(); //size is now packet size
        byte[] sendData = new byte[size];
        System.arraycopy(udpData.array(), 0, sendData, 0, size);
        return sendData;
    }

    /**
     * Decodes a little-endian passage file into the shared fields. It returns false on a missing
     * file, an I/O error or a wrong signature, and true once every array and the time axis are
     * filled.
     */
    private boolean ReadPassageFile(String Name){
        FileInputStream f;
        byte[] PacketData = new byte[5000];

        short Size;
        int Sfreq;


        try {
            f = new FileInputStream(Name);
            // A single read of up to 5000 bytes; any part of the buffer not filled by the file
            // stays zero.
            f.read(PacketData, 0, 5000);
            f.close();

            ByteBuffer ByteData = ByteBuffer.wrap(PacketData); // treat packet buffer as byte buffer to allow unpack  of variables
            ByteData.order(ByteOrder.LITTLE_ENDIAN);

            // passage data file signature
            if(ByteData.getInt() != -1414669638) return false;

            // The version is read only to advance past it.
            ByteData.getShort(); // version
            Size = ByteData.getShort();
            SizeInsamples = Size;

            // Sfreq is used only to space the time axis.
            Sfreq = ByteData.getInt();

            detectionTime64 = ByteData.getLong();
            timestampTime64 = ByteData.getLong();


            // Calendar months are 0-based, hence the +1 for display.
            Calendar calendar = JulianTimeConverter.JulianMicroSecondToDateTime(detectionTime64);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH)+1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            millisecond = calendar.get(Calendar.MILLISECOND);

            PassageType = ByteData.get();
            cnt = ByteData.get();
            Freq = ByteData.get();

            // Fixed point scaled by 2^31: a raw 1073741824 gives 45.0 degrees latitude or 90.0
            // longitude. Altitude is raw / 1000, so 12345 gives 12.345.
            Lat = ByteData.getInt() / 2147483648.0 * 90;
            Lon = ByteData.getInt() / 2147483648.0 * 180;
            Alt = (float) ByteData.getInt() / 1000.0;

            sat = ByteData.get();


            // The file stores the four blocks back to back, each Size shorts long: magnetic, ELF
            // real, ELF imaginary, then geo. The loops must keep that order.
            MagData = new short[Size]; // create arrays
            ElfRealData = new short[Size];
            ElfImagData = new short[Size];
            GeoData = new short[Size];
            TimeAxis = new float[Size];

            for(int i=0; i<MagData.length; i++){
                MagData[i] = ByteData.getShort();


            }
            for(int i=0; i<ElfRealData.length; i++){
                ElfRealData[i] = ByteData.getShort();
            }
            for(int i=0; i< ElfImagData.length; i++){
                ElfImagData[i] = ByteData.getShort();
            }
            for(int i=0; i< GeoData.length; i++){
                GeoData[i] = ByteData.getShort();

            }
            // time axis starts at -32
            for(int i=0; i< GeoData.length; i++){
                // With Sfreq 1000, sample 0 is at -32 and sample 32 at 0.
                TimeAxis[i] =  i * 1000.0f / Sfreq + -32.0f;
            }

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // UpdateUI only logs and checks the service, so resuming does not redraw the chart.
        UpdateUI();
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Empty, so this screen adds no broadcasts of its own, and HandleAction below ignores any it
     * receives.
     */
    protected void FilterAdditionalIntents(IntentFilter intentFilter)
    {

    }

    protected void HandleAction(String action)
    {

    }

    private void UpdateUI(){

        Log.v(TAG, "Update UI");
        if(m_state_service == null) return;


    }

    @Override
    protected void StateUpdate() {

        // The base update runs first, and UpdateUI is called only once the service is present.
        super.StateUpdate();

        if(m_state_service == null) return;

        UpdateUI();
    }

    /**
     * Adds the X axis, then reuses the axis field for the Y axis, so afterwards it refers to the Y
     * axis that onCreate rescales.
     */
    private void SetupChartPassageTimeseries() {

        // Setup X axis
        axis = new NumericAxis(this);

        axis.setVisibleRange(m_x_range);
        axis.setVisibleRangeLimit(m_x_range_limit);
        axis.setVisibleRangeLimitMode(RangeClipMode.MinMax);

        m_passage_timeseries_chart.getXAxes().add(axis);

        // Create a Y axis
        axis = new NumericAxis(this);
        axis.setAxisTitle("Magnetic/Electromagnetic \n     Amplitude");

        // The initial ±1 range matches the samples scaled by 1/32767.
        axis.setVisibleRange(new DoubleRange(-1.0, 1.0));
        axis.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));

        m_passage_timeseries_chart.getYAxes().add(axis);

        // Create the series
        m_passage_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);

        m_passage_timeseries_series.setSeriesName("Passage");

        FastBandRenderableSeries rs = new FastBandRenderableSeries();
        SolidPenStyle solid_pen_style = new SolidPenStyle(0xFFFF8000, true, 2.0f, null);
        rs.setStrokeStyle(solid_pen_style);
        // The same pen and brush are used for both band lines, so the band looks like a single
        // trace.
        rs.setStrokeY1Style(solid_pen_style);
        SolidBrushStyle solid_fill_style = new SolidBrushStyle(0xFFFF8000);
        rs.setFillBrushStyle(solid_fill_style);
        rs.setFillY1BrushStyle(solid_fill_style);
        rs.setDataSeries(m_passage_timeseries_series);

        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        pinchZoomModifier = new PinchZoomModifier();
        LegendModifier legendModifier = new LegendModifier(this);
        legendModifier.setLegendPosition(0, 0);
        legendModifier.setShowLegend(true);

        // Pinch zoom, pan and zoom-extents act only on Y. Horizontal movement comes from the X
        // axis drag in pan mode, clipped to the -32 to 0 limit.
        pinchZoomModifier.setDirection(Direction2D.YDirection);

        ZoomExtentsModifier zoomExtentsModifier = new ZoomExtentsModifier();
        zoomExtentsModifier.setDirection(Direction2D.YDirection);
        zoomExtentsModifier.setReceiveHandledEvents(true);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomPanModifier zoomPanModifier2 = new ZoomPanModifier();
        zoomPanModifier2.setDirection(Direction2D.YDirection);
        zoomPanModifier2.setReceiveHandledEvents(true);

        XAxisDragModifier xAxisDragModifier = new XAxisDragModifier();
        xAxisDragModifier.setDragMode(AxisDragModifierBase.AxisDragMode.Pan);

        ModifierGroup modifiers = new ModifierGroup(
                xAxisDragModifier,
                pinchZoomModifier,
                zoomPanModifier,
                zoomExtentsModifier,
                legendModifier
        );

        // The modifiers and series are attached here while still empty; onCreate appends the
        // samples afterwards.
        m_passage_timeseries_chart.getChartModifiers().add(modifiers);
        m_passage_timeseries_chart.getRenderableSeries().add(rs);

    }



}
