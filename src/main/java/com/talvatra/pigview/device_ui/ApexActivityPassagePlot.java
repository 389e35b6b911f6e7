/*
 * Shows one stored passage detection, picked by the intent extra "key", as three band series (MAG,
 * GEO, ELF) on one chart, with a vertical marker at the detection time, and lets the user send
 * that passage to a network server over TCP. UpdateUi drives most of it: it reads the device's IP
 * and port, checks connectivity, starts a background connection attempt, sets the titles, fills
 * the chart through PassageTimeseriesUpdate and adds the marker once. The network-settings dialog
 * has three buttons that call CheckNetwork, ConnectToServer, and Fill_Buffer followed by
 * SendPassage. NetworkCnxState, ServerCnxState, MySocket, channel and the fmt buffer are shared
 * between the UI thread and the worker threads those methods start.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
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
import com.scichart.charting.visuals.annotations.VerticalLineAnnotation;
import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.FastBandRenderableSeries;
import com.scichart.charting.visuals.synchronization.SciChartVerticalGroup;
import com.scichart.core.framework.UpdateSuspender;
import com.scichart.data.model.DoubleRange;
import com.scichart.data.model.IRange;
import com.scichart.data.model.RangeClipMode;
import com.scichart.drawing.common.SolidBrushStyle;
import com.scichart.drawing.common.SolidPenStyle;
import com.scichart.drawing.opengl.RenderSurfaceGL;
import com.talvatra.pigview.AboutDialog;
import com.talvatra.pigview.R;
import com.talvatra.pigview.SciChartLicense;
import com.talvatra.pigview.StateService;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_state.EmrxManagerTimeseries;
import com.talvatra.pigview.tr_utils.ByteFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Timer;

public class ApexActivityPassagePlot extends DeviceActivityBase  {

    private SciChartSurface m_passage_timeseries_chart;

    /**
     * Seek bar range and the x-axis span in seconds, which matches the 32 s covered by timeaxis.
     */
    private static final int TIMESPAN_SEEK_MAX = 32;

    /**
     * MAX_TIMESPAN is the last preset, 30. The seek bar maps to 1..30 logarithmically with it.
     */
    private static final int[] PRESET_TIMESPANS  = { 1, 10, 30};
    private static final int MAX_TIMESPAN = PRESET_TIMESPANS[PRESET_TIMESPANS.length - 1];

    SeekBar m_timespan_seekbar;

    /**
     * Output buffer for Fill_Buffer. Three full records of 23 header bytes, 1 id byte and 1000
     * sample bytes come to 3 × 1024 = 3072 bytes, exactly this size.
     */
    ByteFormat fmt = new ByteFormat(new byte[3072]);

    private Button SyncButton = null;
    private Button WebSyncButton = null;
    private Button SendButton = null;

    /**
     * Detection-time marker, created only on the first UpdateUi call that reaches it.
     */
    private VerticalLineAnnotation  verticalLineAnnotation = null;


    private View m_passage_timeseries_view;

    private TextView InternetState = null;
    private TextView ServerState = null;

    /**
     * Set by PassageTimeseriesUpdate. After that, StateUpdate stops re-running UpdateUi.
     */
    private boolean plotopened=false;

    private Socket MySocket;
    private OutputStream channel;
    private Thread sendThread;
    private InetSocketAddress sockAdr;

    SciChartVerticalGroup m_chart_group = new SciChartVerticalGroup();

    private XyyDataSeries m_passage_timeseries_series;
    private XyyDataSeries m_passage_timeseries_geo;
    private XyyDataSeries m_passage_timeseries_elf;

    /**
     * X value for each of the 500 plotted samples, filled in onCreate.
     */
    private float[] timeaxis;

    /**
     * m_x_range is handed to the x axis as its visible range and SetTimespan moves its minimum.
     * The limit keeps panning inside -32..0.
     */
    private IRange m_x_range = new DoubleRange(-(double) TIMESPAN_SEEK_MAX, 0.);
    private IRange m_x_range_limit = new DoubleRange(-(double) TIMESPAN_SEEK_MAX, 0.);

    /**
     * -1 until SetTimespan first runs.
     */
    private int m_timespan = -1;

    /**
     * Written by CheckNetwork, the dialog handlers and the connect/send worker threads, and read
     * on the UI thread to decide what to do and show.
     */
    private boolean NetworkCnxState = false;
    private boolean ServerCnxState = false;

    private Timer My_Timer=null;
    private  FastBandRenderableSeries renderelf=null;

    /**
     * Taken from the device info in UpdateUi. While IPP is null, ConnectToServer falls back to a
     * built-in address and port.
     */
    private String IPP = null;
    private int Port = 0;

    /**
     * Index of the passage in the device's list, read from the intent extra "key". It stays 0 when
     * there are no extras.
     */
    private int indexval;

    public ApexActivityPassagePlot () {
        super();
    }

    /**
     * Builds the chart, the seek bar and its listener, then calls UpdateUi. UpdateUi returns at
     * once if the state service or device state is not available yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SciChartLicense.Verify();

        // Keeps the display on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.emrx_activity_passageplot);

        Toolbar toolbarpsg = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbarpsg);
        getSupportActionBar ().setTitle("Detection Plots");
        getSupportActionBar ().setSubtitle(" ");

        // 500 samples at 15.625 per second span 32 s: x=0 gives -32 and x=499 gives -0.064, so the
        // plot ends just before 0.
        timeaxis = new float[500];
        for(int x=0; x<500; x++) {
            timeaxis[x]=(float) (x/15.625)-32;
        }

        m_passage_timeseries_view = findViewById(R.id.plot_passage_timeseries_layout_psg);
        m_passage_timeseries_chart = (SciChartSurface) findViewById(R.id.plot_passage_timeseries_chart);
        SetupChartPassageTimeseries();

        // The group holds only this one surface.
        m_chart_group.addSurfaceToGroup(m_passage_timeseries_chart);

        m_timespan_seekbar = (SeekBar) findViewById(R.id.seekBar2);
        // Starts at the right end, the widest timespan.
        m_timespan_seekbar.setMax(TIMESPAN_SEEK_MAX);
        m_timespan_seekbar.setProgress(TIMESPAN_SEEK_MAX);

        m_timespan_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Exponential mapping: progress 0 gives 30^0 = 1 s, 32 gives 30 s, and 16
                    // gives √30 ≈ 5.48, which rounds to 5. Calls from SetTimespan's setProgress
                    // have fromUser false, so they do not loop back here.
                    double normalized = progress / (double) TIMESPAN_SEEK_MAX;
                    double soundingtime = Math.pow(MAX_TIMESPAN, normalized);

                    SetTimespan((int) Math.round(soundingtime));
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        UpdateUi();
    }

    /**
     * Sets NetworkCnxState from the active network's detailed state name. With no active network,
     * or a state other than connected, both flags are cleared, because a server link needs the
     * network.
     */
    private void CheckNetwork () {

        String service = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager manager = (ConnectivityManager)getSystemService(service);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            String isConnected = activeNetwork.getDetailedState().name();
            if ((isConnected == "CONNECTED"))
                NetworkCnxState = true;
            else {
                NetworkCnxState = false;
                ServerCnxState = false;
            }
        }
        else {
            NetworkCnxState = false;
            ServerCnxState = false;
        }
    }

    // Views may only be touched on the UI thread
    private void ShowServerState(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ServerState != null) {
                    ServerState.setText(text);
                }
            }
        });
    }

    /**
     * Opens the TCP connection on a new thread, because Android does not allow network I/O on the
     * main thread. The method returns before the attempt finishes. Callers see the result later
     * through ServerCnxState and the server label.
     */
    private void ConnectToServer() {
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The previous connection is closed, then cleared so SendPassage writes nothing
                // until this attempt has connected.
                CloseSocket();
                MySocket = null;
                channel = null;
                try {
                    // IPP and Port come from the device info set in UpdateUi.
                    if ( IPP!=null)
                        sockAdr = new InetSocketAddress(IPP, Port);
                    else
                        sockAdr = new InetSocketAddress("203.0.113.10", 11641);

                    MySocket=new Socket();
                    // Blocks this worker for up to 50 000 ms while connecting. channel and
                    // ServerCnxState are set only after connect succeeds.
                    MySocket.connect(sockAdr,50000);

                    channel = new DataOutputStream(MySocket.getOutputStream());
                    ServerCnxState = true;
                    ShowServerState("Web Connection State: Connected");

                } catch (UnknownHostException e) {
                    Log.d("NetLink", e.getMessage());
                    ServerCnxState = false;
                    ShowServerState("Web Connection State: Error");
                } catch (IOException e) {
                    Log.d("NetLink", e.getMessage());
                    ShowServerState("Web Connection State: Server Not Available");
                    ServerCnxState = false;
                }
            }
        });

        sendThread.start();
    }

    private void OpenSocket() {
    }

    public void CheckNetwork2 () {
    }

    /**
     * Closes the socket if one exists. A close failure is only logged.
     */
    private void CloseSocket() {
        try {
            if (MySocket != null) MySocket.close();
        } catch (IOException e) {
            Log.d("NetLink", e.getMessage());
        }
    }

    /**
     * Serialises the selected passage into fmt and hands it to SendPassage. A passage with time
     * 0:0:0 is rejected with a toast and nothing is sent.
     */
    private void Fill_Buffer() {
        ApexAgmState s = m_state_service.GetApexAgm();
        ApexAgmState.PassageData p = s.GetList(indexval);

        if ((p.detection_hour == 0) && (p.detection_min == 0) && (p.detection_sec) == 0)
            Toast.makeText(ApexActivityPassagePlot.this, "Invalid Passage Data", Toast.LENGTH_LONG).show();
        else {
            fmt.ClearBuffer();
            // Pass 0 is MAG, 1 is GEO and 2 is ELF. The header for passes 0 and 1 is always
            // written. The ELF header, like every payload, is written only when its flag is set.
            for (int f = 0; f < 3; f++) {
                if ((f == 0) || (f == 1) || ((f == 2) && (p.ELFtrue))) {


                    // 23-byte header: 0x8C, the unit serial (4 bytes, big-endian), 6,
                    // detection_time and timestamp (8 bytes each), then detection_cnt + 0x80.
                    fmt.AddU8((short) 0x8C);
                    fmt.AddU32BE(s.GetInfo().Serial_Unit_Number);

                    fmt.AddU8((short) 6);
                    fmt.AddU64BE(p.detection_time);
                    fmt.AddU64BE(p.timestamp);

                    fmt.AddU8((short) (p.detection_cnt + 0x80));
                }

                if ((p.MAGtrue) && (f == 0)) {

                    // The low two bits select the channel (2 MAG, 1 GEO, 0 ELF) and the frequency
                    // sits above them. For example, freq 5 gives MAG 0x02 | 0x14 = 0x16.
                    short sid = (short) (0x02 | (p.detection_freq << 2));
                    fmt.AddU8(sid);
                    fmt.IndexPosition();


                    for (int id=0; id < 1000; id++)
                        fmt.AddU8(((short) (p.MAGByte[id])));

                    fmt.IndexPosition();
                }

                if ((p.GEOtrue) && (f == 1)) {
                    short sid = (short) (0x01 | (p.detection_freq << 2));
                    fmt.AddU8(sid);
                    fmt.IndexPosition();

                    for (int id=0; id < 1000; id++)
                        fmt.AddU8(((short) (p.GEOByte[id])));

                    fmt.IndexPosition();
                }

                if ((p.ELFtrue) && (f == 2)) {
                    short sid = (short) (0x00 | (p.detection_freq << 2));
                    fmt.AddU8(sid);
                    fmt.IndexPosition();

                    for (int id=0; id < 1000; id++)
                        fmt.AddU8(((short) (p.ELFByte[id])));

                    fmt.IndexPosition();
                }
            }

            SendPassage();
        }
    }
    private void SendPassage() {
        // Writes on a worker thread for the same reason as ConnectToServer. A write failure drops
        // the server state and shows it.
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without an open socket and stream, nothing is written and no message is shown.
                if ((MySocket != null) && (channel != null)){

                    try {
                        fmt.IndexPosition();
                        channel.write(fmt.Buffer());

                    } catch (IOException e) {
                        Log.d("sunnyDay", e.getMessage());
                        ServerCnxState = false;
                        ShowServerState("Web Connection State: Error");
                    }
                }
            }
        });

        sendThread.start();
    }

    /**
     * Stores the span, passes it to the passage timeseries manager, moves the x-range minimum to
     * -timespan, and puts the seek bar at the matching position. If the state service is null,
     * only m_timespan changes.
     */
    private void SetTimespan(int timespan) {
        m_timespan = timespan;

        if(m_state_service == null) {
            return;
        }

        ApexAgmState state = m_state_service.GetApexAgm();

        EmrxManagerTimeseries manager = state.GetManagerPassageTimeseries();

        manager.SetMinTimespan(Math.round(m_timespan));

        m_x_range.setMin(-(double) m_timespan);

        double timespanlnmax = Math.log(MAX_TIMESPAN);

        double slidert = (double) TIMESPAN_SEEK_MAX;

        // Inverse of the seek-bar mapping: 5 s gives round(32 × ln5 / ln30) = round(15.14) = 15.
        // The bar can therefore snap to a slightly different position than the one the user
        // dragged to.
        int sliderv = (int) Math.round(slidert*Math.log(m_timespan)/timespanlnmax);
        m_timespan_seekbar.setProgress(sliderv);
    }


    @Override
    public void onDestroy() {

        // Plot state is cleared and the server connection closed before the base class tears
        // down.
        if (m_state_service != null && m_state_service.GetApexAgm() != null) {
            m_state_service.GetApexAgm().UpdatePlotState(false);
        }
        CloseSocket();

        super.onDestroy();
    }

    @Override
    protected void HandleAction(String action) {

    }
    /**
     * Refreshes only until the plot has been filled once. This also stops state updates from
     * starting new server connection attempts.
     */
    @Override
    protected void StateUpdate() {
        if(!plotopened) {
            UpdateUi();
        }
    }

    /**
     * Adds the passage-timeseries update action to the filter the base class passes in.
     */
    @Override
    protected void FilterAdditionalIntents(IntentFilter filter) {
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plots, menu);

        MenuItem plotlist = menu.findItem(R.id.action_select_plots);
        // "Select plots" opens the network dialog, so it is shown only while the service is
        // connected and device state exists.
        if(m_state_service != null && m_state_service.GetState() == StateService.State.CONNECTED && (m_state_service.GetApexAgm() != null)) {
            plotlist.setVisible(true);
        } else {
            plotlist.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            new AboutDialog(this).show();
            return true;
        }

        if (id == R.id.action_select_plots) {
            ShowDialogSelectPlots();
            return true;
        }

        return true;
    }

    /**
     * Builds the network-settings dialog and points InternetState and ServerState at its labels,
     * so ShowServerState can update them from worker threads. Before this runs, ServerState is
     * null and those updates are skipped.
     */
    private void ShowDialogSelectPlots() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogview = inflater.inflate(R.layout.agm_dialog_plot_settings,null);

        builder.setTitle("Network Settings");

        m_state_service.GetApexAgm().GetSettings();

        InternetState = (TextView) dialogview.findViewById(R.id.textView27);
        ServerState = (TextView) dialogview.findViewById(R.id.textView28);

        SyncButton = (Button) dialogview.findViewById(R.id.button12);
        WebSyncButton = (Button) dialogview.findViewById(R.id.button9);
        SendButton = (Button) dialogview.findViewById(R.id.button10);

        SyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckNetwork ();

                if (NetworkCnxState) {
                    InternetState.setText("Internet State: Internet Connected");
                } else {
                    InternetState.setText("Internet State: Not Connected. Connect to Internet then Press SYNC Network.");
                }
            }
        });

        WebSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkCnxState) {
                    ConnectToServer();
                } else {
                    ServerCnxState = false;
                    Toast.makeText(ApexActivityPassagePlot.this, "Not Connected to Internet Network", Toast.LENGTH_LONG).show();
                }

                // ConnectToServer has only started its thread at this point, so this label shows
                // the state from before the attempt. The worker overwrites it when it finishes.
                if (ServerCnxState) {
                    ServerState.setText("Web Connection State: Connected.");
                } else {
                    ServerState.setText("Web Connection: Not Connected.");
                }
            }
        });

        SendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fill_Buffer only starts the write, so this toast appears whether or not the
                // write later succeeds.
                if ((NetworkCnxState) && (ServerCnxState)) {
                    Fill_Buffer();
                    Toast.makeText(ApexActivityPassagePlot.this, "Passage Data Send to Web Portal", Toast.LENGTH_LONG).show();
                }

                if (!NetworkCnxState) {
                    Toast.makeText(ApexActivityPassagePlot.this, "Not Connected to Internet Network", Toast.LENGTH_LONG).show();
                } else if (!ServerCnxState) {
                    Toast.makeText(ApexActivityPassagePlot.this, "Not Connected to Server", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Labels show the flags as they are now. UpdateUi below may change them.
        if (NetworkCnxState) {
            InternetState.setText("Internet State: Internet Connected.");
        } else {
            InternetState.setText("Internet State: Not Connected. Connect to Internet then Press SYNC Network.");
        }

        if (ServerCnxState) {
            ServerState.setText("Web Connection State: Connected.");
        } else {
            ServerState.setText("Web Connection State: Not Connected.");
        }

        builder.setView(dialogview);

        // Re-runs UpdateUi before showing the dialog. That rechecks the network and, if it is up,
        // starts a new connection attempt.
        UpdateUi();
        builder.show();

    }

    /**
     * Reloads the chart from the selected passage: 500 points per channel, with the same value for
     * both band edges, so each band is drawn as a line. The ELF series is removed from the chart
     * when the passage has no ELF data. Nothing here adds it back.
     */
    private void PassageTimeseriesUpdate() {

        EmrxManagerTimeseries managerpass = m_state_service.GetApexAgm().GetManagerPassageTimeseries();
        m_state_service.GetApexAgm().GetManagerPassageTimeseriesGEO();
        m_state_service.GetApexAgm().GetManagerPassageTimeseriesELF();

        ApexAgmState list = m_state_service.GetApexAgm();
        list.GetPassage();

        // Falls back to passage 0 when the activity was started without extras.
        indexval=0;
        // get the intent that called this activity (it can have parameters...)
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            indexval = extras.getInt("key");
        }

        ApexAgmState.PassageData passdata=list.GetList(indexval);

        // Chart redraws are held until dispose, so the 1500 appends render once.
        UpdateSuspender suspender = new UpdateSuspender(m_passage_timeseries_chart);
        m_passage_timeseries_series.clear();
        m_passage_timeseries_geo.clear();
        m_passage_timeseries_elf.clear();

        managerpass.Values().size();

        for ( int z = 0; z < 500; z++) {

            // Reads the first 500 entries of each channel array.
            m_passage_timeseries_series.append(timeaxis[z], (float) (passdata.MAG[z]), (float) passdata.MAG[z]);
            m_passage_timeseries_geo.append(timeaxis[z], (float) (passdata.GEO[z]), (float) passdata.GEO[z]);
            m_passage_timeseries_elf.append(timeaxis[z], (float) (passdata.ELF[z]), (float) passdata.ELF[z]);

        }

        if (!passdata.ELFtrue) {
            if (renderelf!=null)
                m_passage_timeseries_chart.getRenderableSeries().remove(renderelf);
        }

        plotopened = true;

        suspender.dispose();
    }
    /**
     * Builds one x axis (-32..0, clipped so it cannot scroll past either end), one y axis fixed to
     * -1..1, and three band series. Each series has its own colour and is added in the order MAG,
     * GEO, ELF.
     */
    private void SetupChartPassageTimeseries() {

        IAxis xAxis = new NumericAxis(this);;
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        xAxis.setVisibleRangeLimitMode(RangeClipMode.MinMax);
        m_passage_timeseries_chart.getXAxes().add(xAxis);

        IAxis y1axis = new NumericAxis(this);
        y1axis.setAxisTitle("Magnetic/Electromagnetic \n     Amplitude");
        y1axis.setVisibleRange(new DoubleRange(-1.0,1.0));
        y1axis.setVisibleRangeLimit(new DoubleRange(-1.0,1.0));
        m_passage_timeseries_chart.getYAxes().add(y1axis);

        m_passage_timeseries_series = new XyyDataSeries<Float, Float>(Float.class, Float.class);
        m_passage_timeseries_series.setSeriesName("MAG");

        m_passage_timeseries_geo = new XyyDataSeries<Float, Float>(Float.class, Float.class);
        m_passage_timeseries_geo.setSeriesName("GEO");

        m_passage_timeseries_elf = new XyyDataSeries<Float, Float>(Float.class, Float.class);
        m_passage_timeseries_elf.setSeriesName("ELF");

        FastBandRenderableSeries renderseries = new FastBandRenderableSeries();
        SolidPenStyle lineSeries = new SolidPenStyle(0xFFFF8000, true, 2, null);
        renderseries.setStrokeStyle(lineSeries);
        renderseries.setStrokeY1Style(lineSeries);

        SolidBrushStyle fillSeries = new SolidBrushStyle(0xFFFF8000);
        renderseries.setFillBrushStyle(fillSeries);
        renderseries.setFillY1BrushStyle(fillSeries);

        renderseries.setDataSeries(m_passage_timeseries_series);

        FastBandRenderableSeries rendergeo = new FastBandRenderableSeries();
        SolidPenStyle lineSeries2 = new SolidPenStyle(0xFFA52A2A, true, 2, null);

        rendergeo.setStrokeStyle(lineSeries2);
        rendergeo.setStrokeY1Style(lineSeries2);

        SolidBrushStyle fillSeries2 = new SolidBrushStyle(0xFFA52A2A);
        rendergeo.setFillBrushStyle(fillSeries2);
        rendergeo.setFillY1BrushStyle(fillSeries2);

        rendergeo.setDataSeries(m_passage_timeseries_geo);

        renderelf = new FastBandRenderableSeries();
        SolidPenStyle lineSeries3 = new SolidPenStyle(0xFF008000, true, 2, null);

        renderelf.setStrokeStyle(lineSeries3);
        renderelf.setStrokeY1Style(lineSeries3);

        SolidBrushStyle fillSeries3 = new SolidBrushStyle(0xFF008000);
        renderelf.setFillBrushStyle(fillSeries3);

        renderelf.setDataSeries(m_passage_timeseries_elf);

        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        PinchZoomModifier pinchZoomModifiery = new PinchZoomModifier();

        LegendModifier legendModifier = new LegendModifier(this);
        legendModifier.setLegendPosition(0, 0);
        legendModifier.setShowLegend(true);

        // Pinch zoom, zoom-pan and zoom-extents act on y only. X moves only by dragging the x
        // axis, which pans, and through the seek bar.
        pinchZoomModifier.setDirection(Direction2D.YDirection);

        ZoomExtentsModifier initialZoom = new ZoomExtentsModifier();
        initialZoom.setDirection(Direction2D.YDirection);
        // Lets this modifier act on touch events that another modifier in the group has already
        // handled.
        initialZoom.setReceiveHandledEvents(true);

        ZoomPanModifier pm = new ZoomPanModifier();
        pm.setDirection(Direction2D.YDirection);
        pm.setReceiveHandledEvents(true);

        ZoomPanModifier pmy = new ZoomPanModifier();
        pmy.setDirection(Direction2D.YDirection);
        pmy.setReceiveHandledEvents(true);

        XAxisDragModifier m_dragmodifier = new XAxisDragModifier();
        m_dragmodifier.setDragMode(AxisDragModifierBase.AxisDragMode.Pan);

        // Only these five modifiers are attached to the chart.
        ModifierGroup chartmodifiers = new ModifierGroup(m_dragmodifier, pinchZoomModifier, pm, initialZoom, legendModifier);
        m_passage_timeseries_chart.getChartModifiers().add(chartmodifiers);

        m_passage_timeseries_chart.getRenderableSeries().add(renderseries);
        m_passage_timeseries_chart.getRenderableSeries().add(rendergeo);
        m_passage_timeseries_chart.getRenderableSeries().add(renderelf);
    }

    /**
     * A visible axis gets the title "Time (s)" and labels. A hidden one gets an empty title and no
     * labels.
     */
    private void SetTimeAxisVisible(IAxis axis, boolean visible) {
        String title = "";
        if (visible) {
            title = "Time (s)";
        }
        axis.setAxisTitle(title);
        axis.setDrawLabels(visible);
    }

    /**
     * Refreshes everything for the selected passage. Each call that gets past the null checks and
     * finds the network up starts a new connection attempt. It also sets a new GL render surface
     * and rebuilds the series.
     */
    private void UpdateUi() {
        if(m_state_service == null) {
            return;
        }

        final ApexAgmState state = m_state_service.GetApexAgm();
        if(state == null) {
            return;
        }

        if (m_state_service == null)
            return;

        // Connection target for ConnectToServer, read before that method is called below.
        if (m_state_service != null) {
            final ApexAgmState.DevInfo info = m_state_service.GetApexAgm().GetInfo();
            IPP = info.ip;
            Port = info.port;
        }

        final ApexAgmState ss = (ApexAgmState) state;

        CheckNetwork ();

        if (NetworkCnxState) {
            ConnectToServer ();
        } else {

           Toast.makeText(ApexActivityPassagePlot.this, "Not Connected to Internet Network", Toast.LENGTH_LONG).show();
        }

        getSupportActionBar().setSubtitle(ss.GetItf().name);

        // Both calls act on the same default x axis, so it ends up titled and labelled.
        SetTimeAxisVisible(m_passage_timeseries_chart.getXAxes().getDefault(), false);

        IAxis xdata = m_passage_timeseries_chart.getXAxes().getDefault();

        if(xdata != null) {
            SetTimeAxisVisible(xdata, true);
        }

        m_passage_timeseries_view.setVisibility(View.VISIBLE);

        m_passage_timeseries_chart.setRenderSurface(new RenderSurfaceGL(this));

        // get the intent that called this activity (it can have parameters...)
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            indexval = extras.getInt("key");
        }

        short detection_hour = m_state_service.GetApexAgm().GetList(indexval).detection_hour;
        short detection_min = m_state_service.GetApexAgm().GetList(indexval).detection_min;
        short detection_sec = m_state_service.GetApexAgm().GetList(indexval).detection_sec;

        short detection_cnt = m_state_service.GetApexAgm().GetList(indexval).detection_cnt;
        short detection_freq = m_state_service.GetApexAgm().GetList(indexval).detection_freq;

        String freqtitle = "";

        // Frequency 0 marks a magnetic passage. Otherwise the title starts with the frequency, for
        // example 50 and 9:5:7 give "50Hz Passage - 9:5:7", with no zero padding.
        if (detection_freq == 0)
           freqtitle = "Magnetic Passage - ";
        else
           freqtitle = String.format("%d", detection_freq) + "Hz Passage - ";

        freqtitle = freqtitle + String.format("%d", detection_hour) + ":" + String.format("%d", detection_min) + ":" + String.format("%d", detection_sec);

        getSupportActionBar ().setTitle(freqtitle);

        PassageTimeseriesUpdate();

        if(verticalLineAnnotation == null ) {

            int position = 0;

            if (m_state_service != null) {
                final ApexAgmState.PassageData dp =  m_state_service.GetApexAgm().GetList(indexval);

                // The difference is cast to int and then integer-divided by 1 000 000, so it must
                // fit in an int. A difference of 12 500 000 puts the marker at x = -12.
                int tdet = (int) (dp.timestamp - dp.detection_time);
                position = -1 * (tdet / 1000000);
            }

            verticalLineAnnotation = new VerticalLineAnnotation(this);
            verticalLineAnnotation.setIsEditable(false);
            SolidPenStyle penline = new SolidPenStyle(0xFFFFD700, false, 2, null);
            verticalLineAnnotation.setStroke(penline);
            verticalLineAnnotation.setVerticalGravity(Gravity.FILL_VERTICAL);
            verticalLineAnnotation.setX1(position);

            Collections.addAll(
                    m_passage_timeseries_chart.getAnnotations(),
                    verticalLineAnnotation
            );
            verticalLineAnnotation.show();
        }

        // Makes onCreateOptionsMenu run again, so the select-plots item reflects the current
        // connection state.
        invalidateOptionsMenu();
    }

    /**
     * Turns each pair of hex digits into one byte, high nibble first. For example, "0A1F" gives
     * {0x0A, 0x1F}. It expects an even length, because each step reads two characters.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
