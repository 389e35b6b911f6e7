/*
 * Shows live magnetic data from an S3000 device in three stacked charts: a band between high and
 * low amplitude over time, a received signal strength curve, and a frequency-versus-time heatmap.
 * StateService broadcasts land in HandleAction, and each update method pulls the latest arrays
 * from the S3000 state's managers and rebuilds its chart's data. One shared x range, the seek bar
 * and the plot dialog all set the visible time window through SetTimespan, which also tells every
 * manager how much history to keep. UpdateUi starts streaming once per activity, decides which
 * charts are shown, and keeps the threshold lines on the strength chart in step with the device
 * settings; onDestroy stops streaming again.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.scichart.charting.Direction2D;
import com.scichart.charting.model.dataSeries.UniformHeatmapDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.modifiers.PinchZoomModifier;
import com.scichart.charting.modifiers.ZoomExtentsModifier;
import com.scichart.charting.modifiers.ZoomPanModifier;
import com.scichart.charting.visuals.SciChartHeatmapColourMap;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.annotations.HorizontalLineAnnotation;
import com.scichart.charting.visuals.annotations.VerticalLineAnnotation;
import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.ColorMap;
import com.scichart.charting.visuals.renderableSeries.FastBandRenderableSeries;
import com.scichart.charting.visuals.renderableSeries.FastMountainRenderableSeries;
import com.scichart.charting.visuals.renderableSeries.FastUniformHeatmapRenderableSeries;
import com.scichart.charting.visuals.synchronization.SciChartVerticalGroup;
import com.scichart.core.framework.UpdateSuspender;
import com.scichart.data.model.DoubleRange;
import com.scichart.data.model.IRange;
import com.scichart.data.model.RangeClipMode;
import com.scichart.drawing.common.LinearGradientBrushStyle;
import com.scichart.drawing.common.PenStyle;
import com.scichart.drawing.common.SolidBrushStyle;
import com.scichart.drawing.common.SolidPenStyle;
import com.scichart.drawing.opengl.RenderSurfaceGL;
import com.talvatra.pigview.AboutDialog;
import com.talvatra.pigview.R;
import com.talvatra.pigview.SciChartLicense;
import com.talvatra.pigview.StateService;
import com.talvatra.pigview.device_state.EmrxManagerMagRssi;
import com.talvatra.pigview.device_state.EmrxManagerMagSpectrum;
import com.talvatra.pigview.device_state.EmrxManagerTimeseries;
import com.talvatra.pigview.device_state.S3000State;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity owning the three magnetic charts; it needs m_state_service and its S3000 state for
 * nearly every action, and most methods return early or rely on them being present.
 */
public class S3000ActivityPlots extends DeviceActivityBase {
    private static final String TAG = "APPLOG: " + S3000ActivityPlots.class.getSimpleName();

    private static final int DEFAULT_TIMESPAN = 60;
    /**
     * Preset window lengths in seconds, kept index-for-index with PRESET_TIMESPANS_LABEL; the last
     * entry (43200 s) also bounds the seek bar and the x range limit.
     */
    private static final int PRESET_TIMESPANS[] = {1, 10, 60, 5 * 60, 30 * 60, 60 * 60, 2 * 60 * 60, 6 * 60 * 60, 12 * 60 * 60};
    private static final String PRESET_TIMESPANS_LABEL[] = {"1 Second", "10 Seconds", "1 Minute", "5 Minutes", "30 Minutes", "1 Hour", "2 Hours", "6 Hours", "12 Hours"};

    private static final int MAX_TIMESPAN = PRESET_TIMESPANS[PRESET_TIMESPANS.length - 1];
    /**
     * Seek bar resolution; progress runs 0..TIMESPAN_SEEK_MAX and is mapped logarithmically so
     * that short windows get as much travel as long ones.
     */
    private static final int TIMESPAN_SEEK_MAX = 1000000;

    // geophone plots
    private View m_geo_timeseries_view;
    private XyyDataSeries m_geo_timeseries_series;

    // magnetic plots
    private View m_mag_timeseries_view;
    private SciChartSurface m_mag_timeseries_chart;
    private XyyDataSeries m_mag_timeseries_series;

    private View m_mag_rssi_view;
    private SciChartSurface m_mag_rssi_chart;
    private XyDataSeries m_mag_rssi_series;

    private View m_mag_spectrum_view;
    private SciChartSurface m_mag_spectrum_chart;
    private SciChartHeatmapColourMap m_mag_spectrum_legend;

    /**
     * Visible x range in seconds relative to now, always ending at 0; this one object is handed to
     * all three x axes, and SetTimespan changes its minimum.
     */
    private IRange m_x_range = new DoubleRange(-10.0, 0.0);
    /**
     * Furthest back any x axis may be scrolled: -43200 s up to 0.
     */
    private IRange m_x_range_limit = new DoubleRange(-(double) MAX_TIMESPAN, 0.0);
    private boolean m_mag_timeseries_en = true;
    private boolean m_mag_rssi_en = true;
    private boolean m_mag_spectrum_en = true;
    private FastUniformHeatmapRenderableSeries m_mag_spectrum_render = null;
    private UniformHeatmapDataSeries<Double, Double, Double> m_mag_sprectrum_series = null;
    private boolean m_autoscale = true;
    private boolean m_greyscale = false;

    private boolean m_geo_timeseries_en = true;

    /**
     * Current window in seconds; -1 means no window has been applied yet, which UpdateUi uses to
     * apply DEFAULT_TIMESPAN on its first run with a device.
     */
    private int m_timespan = -1;

    TextView m_no_plots_text;
    SeekBar m_timespan_seekbar;

    /**
     * Threshold line on the strength chart; it exists only while that chart is enabled and the
     * second sensitivity bin is enabled.
     */
    private HorizontalLineAnnotation horizontalLineAnnotation = null;
    /**
     * Extra line at -72 dB, present only for sensitivity levels 4 and 5.
     */
    private HorizontalLineAnnotation horizontalLineAnnotation2 = null;
    private short ELF1_sens_thresh;
    private boolean ELF1_State;
    /**
     * 0 until UpdateUi has started streaming, then 1, so streaming and plot state are only turned
     * on once; onDestroy resets it.
     */
    private short count = 0;

    /**
     * Keeps the three chart surfaces vertically aligned so their time axes line up.
     */
    SciChartVerticalGroup m_chart_group = new SciChartVerticalGroup();
    private ArrayList<VerticalLineAnnotation> m_mag_detection_lines = new ArrayList<>();

    PenStyle m_detection_line_pen;

    /**
     * Builds the three charts, groups them and wires the seek bar; streaming is not started here
     * but in the UpdateUi call at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        SciChartLicense.Verify();

        // The screen stays on while plots are open, so live data keeps drawing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.s3000_activity_plots);

        Toolbar p_toolbar = findViewById(R.id.toolbarpsg);
        setSupportActionBar(p_toolbar);
        getSupportActionBar().setTitle("Realtime Plots");
        getSupportActionBar().setSubtitle("");

        m_detection_line_pen = new SolidPenStyle(0xFF00FF00, true, 2, null);

        m_no_plots_text = findViewById(R.id.no_plots_text);
        // Tapping the "no plots" message opens the same selection dialog as the menu item, so the
        // user can turn a chart back on.
        m_no_plots_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogSelectPlots();
            }
        });

        m_mag_timeseries_view = findViewById(R.id.plot_mag_timeseries_layout);
        m_mag_timeseries_chart = findViewById(R.id.plot_mag_timeseries_chart);
        // Each chart's setup needs its surface looked up first; the setup methods add axes to the
        // surface found here.
        SetupChartMagTimeseries();

        m_mag_rssi_view = findViewById(R.id.plot_mag_rssi_layout);
        m_mag_rssi_chart = findViewById(R.id.plot_mag_rssi_chart);
        SetupChartMagRssi();

        m_mag_spectrum_view = findViewById(R.id.plot_mag_spectrum_layout);
        m_mag_spectrum_chart = findViewById(R.id.plot_mag_spectrum_chart);
        m_mag_spectrum_legend = findViewById(R.id.plot_mag_spectrum_legend);
        SetupChartMagSpectrum();

        // Grouping happens after setup so each surface already has its axes.
        m_chart_group.addSurfaceToGroup(m_mag_timeseries_chart);
        m_chart_group.addSurfaceToGroup(m_mag_rssi_chart);
        m_chart_group.addSurfaceToGroup(m_mag_spectrum_chart);

        m_timespan_seekbar = findViewById(R.id.seekBar);
        m_timespan_seekbar.setMax(TIMESPAN_SEEK_MAX);
        m_timespan_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    // progress maps logarithmically onto 1..MAX_TIMESPAN seconds
                    double val = Math.pow(MAX_TIMESPAN, (double) progress / (double) TIMESPAN_SEEK_MAX);
                    // Example: progress 500000 gives 43200^0.5 ≈ 207.8, rounded to 208 s; progress
                    // 0 gives 1 s and the maximum gives 43200 s.
                    SetTimespan((int) Math.round(val));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        UpdateUi();
    }

    /**
     * Stops streaming and clears the plot flag on the device state before the base class tears
     * down, and resets count so a new activity starts streaming again.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (m_state_service != null && m_state_service.GetS3000() != null)
        {
            m_state_service.GetS3000().StopStreaming();
            m_state_service.GetS3000().UpdatePlotState(false);
        }
        count = 0;
        super.onDestroy();
    }

    @Override
    protected void FilterAdditionalIntents(IntentFilter filter) {
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_plots, menu);

        MenuItem menu_item_select_plots = menu.findItem(R.id.action_select_plots);
        if (m_state_service != null &&
                m_state_service.GetState() == StateService.State.CONNECTED &&
                m_state_service.GetS3000() != null)
        {
            menu_item_select_plots.setVisible(true);
        }
        else
        {
            menu_item_select_plots.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_plots)
        {
            ShowDialogSelectPlots();
            return true;
        }

        if (id == R.id.action_about)
        {
            AboutDialog ad = new AboutDialog(this);
            ad.show();
            return true;
        }

        return true;
    }

    /**
     * Stores the window, pushes it as the minimum history span to all four managers, moves the
     * shared x range minimum and syncs the seek bar; if the service is missing only m_timespan is
     * stored.
     */
    private void SetTimespan(int timespan)
    {
        m_timespan = timespan;

        if (m_state_service == null) { return; }

        S3000State s3000 = m_state_service.GetS3000();

        // Each manager gets the same span, so the timeseries, strength, spectrum and geophone
        // histories all cover at least the visible window.
        s3000.GetManagerMagneticTimeseries().SetMinTimespan(Math.round((float) timespan));
        s3000.GetManagerMagneticRssi().SetMinTimespan(Math.round((float) timespan));
        s3000.GetManagerMagneticSpectrum().SetMinTimespan(Math.round((float) timespan));
        s3000.GetManagerGeophoneTimeseries().SetMinTimespan(Math.round((float) timespan));

        m_x_range.setMin(-(double) timespan);

        // Inverse of the seek bar mapping: 60 s gives 1000000 × ln 60 / ln 43200 ≈ 383600, so the
        // thumb lands where dragging to 60 s would put it.
        int progress = (int) Math.round(TIMESPAN_SEEK_MAX * Math.log(timespan) / Math.log(MAX_TIMESPAN));
        m_timespan_seekbar.setProgress(progress);
    }

    @Override
    protected void StateUpdate() {
        UpdateUi();
    }

    /**
     * Safe to call repeatedly: it rechecks the service and device, then reapplies visibility,
     * axes, render surfaces and threshold lines from the current flags and settings.
     */
    private void UpdateUi()
    {
        if (m_state_service == null) { return; }

        S3000State state = m_state_service.GetS3000();
        if (state == null) { return; }

        getSupportActionBar().setSubtitle(state.GetItf().name);

        // First run with a device applies the 60 s default, which also positions the seek bar.
        if (m_timespan < 0) { SetTimespan(DEFAULT_TIMESPAN); }

        // With every chart off, the seek bar is hidden and only the tappable message remains.
        if (!m_mag_timeseries_en && !m_mag_rssi_en && !m_mag_spectrum_en)
        {
            m_no_plots_text.setVisibility(View.VISIBLE);
            m_timespan_seekbar.setVisibility(View.GONE);
        }
        else
        {
            m_no_plots_text.setVisibility(View.GONE);
            m_timespan_seekbar.setVisibility(View.VISIBLE);
        }

        if(count == 0)
        {
            m_state_service.GetS3000().StartStreaming();
            m_state_service.GetS3000().UpdatePlotState(true);

            count = 1;
        }
        // All time axes are blanked first, then exactly one gets a title and labels, so stacked
        // charts do not repeat the same axis.
        SetTimeAxisVisible(m_mag_timeseries_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_rssi_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_spectrum_chart.getXAxes().getDefault(), false);

        IAxis show_time_axis = null;
        // The later checks overwrite earlier ones, so the label goes to spectrum if enabled, else
        // strength, else timeseries.
        if (m_mag_timeseries_en) { show_time_axis = m_mag_timeseries_chart.getXAxes().getDefault(); }
        if (m_mag_rssi_en) { show_time_axis = m_mag_rssi_chart.getXAxes().getDefault(); }
        if (m_mag_spectrum_en) { show_time_axis = m_mag_spectrum_chart.getXAxes().getDefault(); }
        if (show_time_axis != null) { SetTimeAxisVisible(show_time_axis, true); }

        m_mag_timeseries_view.setVisibility(m_mag_timeseries_en ? View.VISIBLE : View.GONE);
        // Disabled charts get a null render surface and enabled ones a new GL surface on every
        // call.
        m_mag_timeseries_chart.setRenderSurface(m_mag_timeseries_en ? new RenderSurfaceGL(this) : null);

        m_mag_rssi_view.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
        m_mag_rssi_chart.setRenderSurface(m_mag_rssi_en ? new RenderSurfaceGL(this) : null);

        m_mag_spectrum_view.setVisibility(m_mag_spectrum_en ? View.VISIBLE : View.GONE);
        m_mag_spectrum_chart.setRenderSurface(m_mag_spectrum_en ? new RenderSurfaceGL(this) : null);

        // The axis title carries the current centre frequency, e.g. "Magnetic\nRSSI (dB@20Hz)"; a
        // change from the dialog shows here on the next UpdateUi.
        String mag_rssi_string = String.format("Magnetic\nRSSI (dB@%dHz)", m_state_service.GetS3000().GetManagerMagneticRssi().CenterFrequency());
        m_mag_rssi_chart.getYAxes().getDefault().setAxisTitle(mag_rssi_string);

        // Index 1 of the settings arrays feeds the threshold lines: its sensitivity level picks
        // the height and its enable flag decides if lines are drawn.
        ELF1_sens_thresh = m_state_service.GetS3000().GetSettings().sensetivity[1];
        ELF1_State = m_state_service.GetS3000().GetSettings().enb_bins[1];


        if(m_mag_rssi_en)
        {
            if (ELF1_State == true)
            {
                // The line is built only while null, so its height is fixed at creation; a later
                // sensitivity change moves it only after it has been removed by turning the bin or
                // the chart off.
                if(horizontalLineAnnotation == null)
                {
                    horizontalLineAnnotation = new HorizontalLineAnnotation(this);
                    horizontalLineAnnotation.setIsEditable(false);
                    SolidPenStyle solidPenStyle12 = new SolidPenStyle(Color.BLUE, false, 2.0f, null);
                    horizontalLineAnnotation.setStroke(solidPenStyle12);
                    horizontalLineAnnotation.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

                    // Level to height in dB: 0→-48, 1→-54, 2→-60, 3→-70, 4→-80, 5 and 6→-90; any
                    // other level gives -5.
                    if (ELF1_sens_thresh == 0)
                    {
                        horizontalLineAnnotation.setY1(-48);
                    } else if (ELF1_sens_thresh == 1) {
                        horizontalLineAnnotation.setY1(-54);
                    } else if (ELF1_sens_thresh == 2) {
                        horizontalLineAnnotation.setY1(-60);
                    } else if (ELF1_sens_thresh == 3) {
                        horizontalLineAnnotation.setY1(-70);
                    } else if (ELF1_sens_thresh == 4) {
                        horizontalLineAnnotation.setY1(-80);
                    } else if (ELF1_sens_thresh == 5) {
                        horizontalLineAnnotation.setY1(-90);
                    } else if (ELF1_sens_thresh == 6) {
                        horizontalLineAnnotation.setY1(-90);
                    }else{
                        horizontalLineAnnotation.setY1(-05);
                    }

                    Collections.addAll(m_mag_rssi_chart.getAnnotations(),horizontalLineAnnotation);
                    horizontalLineAnnotation.show();
                }

                if(horizontalLineAnnotation2 == null)
                {
                    // The second line is added only for levels 4 and 5, both of which put the main
                    // line at or below -80.
                    if(ELF1_sens_thresh == 4 || ELF1_sens_thresh ==5)
                    {
                        horizontalLineAnnotation2 = new HorizontalLineAnnotation(this);
                        horizontalLineAnnotation2.setIsEditable(false);
                        SolidPenStyle solidPenStyle12 = new SolidPenStyle(0xFFFFD700, false, 2.0f, null);
                        horizontalLineAnnotation2.setStroke(solidPenStyle12);
                        horizontalLineAnnotation2.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
                        horizontalLineAnnotation2.setY1(-72);

                        Collections.addAll(m_mag_rssi_chart.getAnnotations(),horizontalLineAnnotation2);

                        horizontalLineAnnotation2.show();
                    }
                    else
                    {
                        if(horizontalLineAnnotation2 != null)
                        {
                            horizontalLineAnnotation2.detach();
                            horizontalLineAnnotation2 = null;
                        }
                    }
                }
                else
                {
                    // With a second line already present, it is removed once the level leaves 4 or
                    // 5.
                    if(horizontalLineAnnotation2 != null && ELF1_sens_thresh != 4 && ELF1_sens_thresh != 5)
                    {
                        horizontalLineAnnotation2.detach();
                        horizontalLineAnnotation2 = null;
                    }
                }
            }
            else
            {
                // Bin disabled: both lines are detached and cleared so they are rebuilt from fresh
                // settings if the bin comes back on.
                if(horizontalLineAnnotation != null)
                {
                    horizontalLineAnnotation.detach();
                    horizontalLineAnnotation = null;
                }
                if(horizontalLineAnnotation2 != null)
                {
                    horizontalLineAnnotation2.detach();
                    horizontalLineAnnotation2 = null;
                }
            }
        }
        else
        {
            // Strength chart hidden: both lines are dropped as well.
            if(horizontalLineAnnotation != null)
            {
                horizontalLineAnnotation.detach();
                horizontalLineAnnotation = null;
            }
            if(horizontalLineAnnotation2 != null)
            {
                horizontalLineAnnotation2.detach();
                horizontalLineAnnotation2 = null;
            }
        }

        // Reruns onCreateOptionsMenu so the select item's visibility follows the connection state.
        invalidateOptionsMenu();

    }

    /**
     * Hides an axis by blanking both its title and tick labels while the axis itself keeps its
     * range.
     */
    private void SetTimeAxisVisible(IAxis axis, boolean visible)
    {
        axis.setAxisTitle(visible ? "Time (s)" : "");
        axis.setDrawLabels(visible);
    }

    /**
     * Builds a dialog whose controls act immediately: each change calls SetTimespan, a manager
     * setter or UpdateUi, and there are no OK or cancel buttons.
     */
    private void ShowDialogSelectPlots()
    {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        View dialog_view = getLayoutInflater().inflate(R.layout.s3000_dialog_plot_select, null);

        builder.setView(dialog_view);

        NumberPicker timescale_picker = dialog_view.findViewById(R.id.timespan_picker);
        timescale_picker.setMinValue(0);
        timescale_picker.setMaxValue(PRESET_TIMESPANS.length-1);
        String timescale_picker_values[] = new String[PRESET_TIMESPANS.length];
        int timescale_picker_index = 0;
        for (int i = 0; i < PRESET_TIMESPANS.length; ++i)
        {
            timescale_picker_values[i] = PRESET_TIMESPANS_LABEL[i];
            // Picks the largest preset not above the current window, e.g. 208 s selects "1
            // Minute"; with m_timespan still -1 it stays at index 0.
            if (m_timespan >= PRESET_TIMESPANS[i]) { timescale_picker_index = i; }
        }
        timescale_picker.setDisplayedValues(timescale_picker_values);
        timescale_picker.setValue(timescale_picker_index);
        timescale_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Choosing a preset snaps the window to that exact value and moves the seek bar to
                // match.
                SetTimespan(PRESET_TIMESPANS[newVal]);
            }
        });

        Switch mag_timeseries_switch = dialog_view.findViewById(R.id.mag_timeseries_switch);
        mag_timeseries_switch.setChecked(m_mag_timeseries_en);
        mag_timeseries_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_mag_timeseries_en = isChecked;
                UpdateUi();
            }
        });

        // Declared final because the strength switch's listener shows and hides it.
        final NumberPicker mag_freq_picker = dialog_view.findViewById(R.id.mag_rssi_freq_picker);
        mag_freq_picker.setMinValue(10);
        mag_freq_picker.setMaxValue(30);
        // Picker values run 10..30 while the display array is indexed 0..20, so entry i is
        // labelled i + 10 Hz, matching the picker value.
        String[] freq_display_str = new String[30 - 10 + 1];
        for (int i = 0; i < freq_display_str.length; ++i)
        {
            int freq = i + 10;
            freq_display_str[i] = String.format("%d Hz", freq);
        }
        mag_freq_picker.setDisplayedValues(freq_display_str);
        // Starts at the manager's current centre frequency, which must lie in 10..30 for the
        // picker to show it.
        mag_freq_picker.setValue(m_state_service.GetS3000().GetManagerMagneticRssi().CenterFrequency());
        mag_freq_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                m_state_service.GetS3000().GetManagerMagneticRssi().SetCenterFrequency(newVal);
            }
        });
        // The frequency picker is shown only while the strength chart is on.
        mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);

        Switch mag_rssi_switch = dialog_view.findViewById(R.id.mag_rssi_switch);
        mag_rssi_switch.setChecked(m_mag_rssi_en);
        mag_rssi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_mag_rssi_en = isChecked;
                mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
                UpdateUi();
            }
        });

        Switch mag_spectrum_switch = dialog_view.findViewById(R.id.mag_spectrum_switch);
        mag_spectrum_switch.setChecked(m_mag_spectrum_en);
        mag_spectrum_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_mag_spectrum_en = isChecked;
                UpdateUi();
            }
        });

        builder.show();
    }

    @Override
    protected void HandleAction(String action)
    {
        if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE")) { MagTimeseriesUpdate(); }
        if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE")) { MagRssiUpdate(); }
        if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE")) { MagSpectrumSettingUpdate(); }
        if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE")) { MagSpectrumDataUpdate(); }
    }

    /**
     * Rebuilds the band series from scratch on each broadcast: x is the time reference and the two
     * y values are each sample's hi and lo.
     */
    private void MagTimeseriesUpdate()
    {

        EmrxManagerTimeseries ts = m_state_service.GetS3000().GetManagerMagneticTimeseries();

        // Holds chart redraws while the series is cleared and refilled, so the chart draws once
        // after dispose instead of per appended point.
        UpdateSuspender updateSuspender = new UpdateSuspender(m_mag_timeseries_chart);

        m_mag_timeseries_series.clear();

        for (int i = 0; i < ts.Values().size(); ++i)
        {
                // TimeRef and Values are read by the same index, so they are expected to have
                // equal length.
                m_mag_timeseries_series.append(ts.TimeRef().get(i),ts.Values().get(i).hi, ts.Values().get(i).lo);

        }
        updateSuspender.dispose();
    }

    /**
     * Replaces the whole strength series with the manager's time and value arrays on each
     * broadcast.
     */
    private void MagRssiUpdate()
    {
        EmrxManagerMagRssi mr = m_state_service.GetS3000().GetManagerMagneticRssi();

        m_mag_rssi_series.clear();
        m_mag_rssi_series.append(mr.RssiTimeRef(), mr.RssiValues());
    }

    /**
     * Copies the manager's spectrum columns into the heatmap; it does nothing until
     * MagSpectrumSettingUpdate has built a series of the current Nx by Ny size.
     */
    private void MagSpectrumDataUpdate()
    {
        EmrxManagerMagSpectrum ms = m_state_service.GetS3000().GetManagerMagneticSpectrum();

        int Nx = ms.TimeBins();
        int Ny = ms.FrequencyBins();

        if (m_mag_sprectrum_series == null || m_mag_sprectrum_series.getXSize() != Nx || m_mag_sprectrum_series.getYSize() != Ny) { return; }

        // Z values are laid out by frequency row: cell (Xi, Yi) sits at Xi + Yi × Nx.
        Double[] zValues = new Double[Nx * Ny];

        // Data is right-aligned so the last entry fills the last column; with Nx = 4 and 3 entries
        // the offset is 1, column 0 is NaN and columns 1..3 take entries 0..2.
        int data_start_offset = Nx - ms.SpectrumData().size();

        for (int Xi = 0; Xi < Nx; ++Xi)
        {
            if (Xi < data_start_offset)
            {
                // no data
                for (int Yi = 0; Yi < Ny; ++Yi) { zValues[Xi + (Yi * Nx)] = Double.NaN; }
            }
            else
            {
                double[] psd = ms.SpectrumData().get(Xi - data_start_offset).psd;
                for (int Yi = 0; Yi < Ny; ++Yi) { zValues[Xi + (Yi * Nx)] = psd[Yi]; }
            }
        }

        m_mag_sprectrum_series.updateZValues(zValues);

        // Colour limits are recomputed after each data change so autoscale tracks the new values.
        MagSpectrumUpdateScales();
    }

    /**
     * Sets the heatmap's colour range and copies it and the colour map to the legend so both read
     * alike.
     */
    private void MagSpectrumUpdateScales()
    {
        EmrxManagerMagSpectrum sp = m_state_service.GetS3000().GetManagerMagneticSpectrum();

        // Fixed 40..165 range is used when autoscale is off or there is no data, which also keeps
        // GetMinMax from being indexed on an empty list.
        if (!m_autoscale || sp.SpectrumData().isEmpty())
        {
            m_mag_spectrum_render.setMinimum(40.0);
            m_mag_spectrum_render.setMaximum(165.0);
        }
        else
        {
            // The two returned indices pick entries in SpectrumData; the first supplies the lowest
            // value and the second the highest.
            int minmax[] = sp.GetMinMax();
            double min = sp.SpectrumData().get(minmax[0]).MinPsd();
            double max = sp.SpectrumData().get(minmax[1]).MaxPsd();
            m_mag_spectrum_render.setMinimum(min);
            m_mag_spectrum_render.setMaximum(max);
        }

        m_mag_spectrum_legend.setMinimum(m_mag_spectrum_render.getMinimum());
        m_mag_spectrum_legend.setMaximum(m_mag_spectrum_render.getMaximum());
        m_mag_spectrum_legend.setColorMap(m_mag_spectrum_render.getColorMap());
    }

    /**
     * Rebuilds the heatmap series only when the bin counts change, then reapplies origin, step
     * sizes and colour map from the manager; it must run before data updates can be drawn.
     */
    private void MagSpectrumSettingUpdate()
    {
        EmrxManagerMagSpectrum sp = m_state_service.GetS3000().GetManagerMagneticSpectrum();

        int Nx = sp.TimeBins();
        int Ny = sp.FrequencyBins();

        if (m_mag_sprectrum_series == null || m_mag_sprectrum_series.getXSize() != Nx || m_mag_sprectrum_series.getYSize() != Ny)
        {
            m_mag_sprectrum_series = new UniformHeatmapDataSeries<>(Double.class, Double.class, Double.class, Nx, Ny);
            m_mag_spectrum_render.setDataSeries(m_mag_sprectrum_series);
        }

        // Start and step map cell indices to seconds on x and hertz on y.
        m_mag_sprectrum_series.setStartX(sp.TimeStart());
        m_mag_sprectrum_series.setStepX(sp.TimeStep());
        m_mag_sprectrum_series.setStartY(sp.FrequencyStart());
        m_mag_sprectrum_series.setStepY(sp.FrequencyStep());

        int colors[] = new int[] {0xFF00008B, 0xFF6495ED, 0xFF006400, 0xFF7FFF00, 0xFFFFFF00, 0xFFFF0000};
        // Greyscale replaces the six-stop map with a two-stop ramp.
        if (m_greyscale) { colors = new int[] {0xFF000000, 0xFFFFFFFF}; }

        float fraction[] = new float[colors.length];
        for (int i = 0; i < colors.length; ++i)
        {
            // Stops are spread evenly from 0 to 1: six colours give 0, 0.2, 0.4, 0.6, 0.8 and 1.0,
            // and two give 0 and 1.
            fraction[i] = (float) i / (float) (colors.length - 1);
        }

        ColorMap cm = new ColorMap(colors, fraction);

        m_mag_spectrum_render.setColorMap(cm);
    }

    private void GeoTimeseriesUpdate()
    {
    }

    /**
     * Sets up the band chart: shared time axis, fixed amplitude axis, a filled band between the
     * two y series, and y-only zoom gestures.
     */
    private void SetupChartMagTimeseries()
    {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        // Clip mode Min applies the limit only at the older end, keeping the axis from scrolling
        // back past 43200 s.
        xAxis.setVisibleRangeLimitMode(RangeClipMode.Min);
        m_mag_timeseries_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle("Magnetic\nAmplitude");
        // Amplitude view and limit are both -1..1, so zooming can only narrow the view within that
        // band.
        yAxis.setVisibleRange(new DoubleRange(-1.0, 1.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));
        m_mag_timeseries_chart.getYAxes().add(yAxis);

        // Float x and two Float y values per point hold one hi/lo pair per time.
        m_mag_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);

        FastBandRenderableSeries fastLineRenderableSeries = new FastBandRenderableSeries();
        SolidPenStyle penStyle = new SolidPenStyle(0xFFFF8000, true, 2, null);
        fastLineRenderableSeries.setStrokeStyle(penStyle);
        fastLineRenderableSeries.setStrokeY1Style(penStyle);
        SolidBrushStyle brushStyle = new SolidBrushStyle(0x60FF8000);
        fastLineRenderableSeries.setFillBrushStyle(brushStyle);
        fastLineRenderableSeries.setFillY1BrushStyle(brushStyle);
        fastLineRenderableSeries.setDataSeries(m_mag_timeseries_series);

        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        // Every modifier acts in y only, so the time window stays under control of SetTimespan
        // alone.
        pinchZoomModifier.setDirection(Direction2D.XyDirection.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoomExtentsModifier = new ZoomExtentsModifier();
        zoomExtentsModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomExtentsModifier.setReceiveHandledEvents(true);

        // Bundled so pinch, pan and double-tap extents act as one set on this surface.
        ModifierGroup modifierGroup = new ModifierGroup(pinchZoomModifier, zoomPanModifier, zoomExtentsModifier);

        m_mag_timeseries_chart.getChartModifiers().add(modifierGroup);

        m_mag_timeseries_chart.getRenderableSeries().add(fastLineRenderableSeries);
    }

    /**
     * Sets up the strength chart with the shared time axis, a -120..0 dB axis, y-only zooming and
     * a filled mountain series.
     */
    private void SetupChartMagRssi()
    {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        m_mag_rssi_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle("Magnetic\nRSSI (dB)");
        yAxis.setVisibleRange(new DoubleRange(-120.0, 0.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(-120.0, 0.0));
        m_mag_rssi_chart.getYAxes().add(yAxis);

        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        pinchZoomModifier.setDirection(Direction2D.XyDirection.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoomExtentsModifier = new ZoomExtentsModifier();
        zoomExtentsModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomExtentsModifier.setReceiveHandledEvents(true);

        ModifierGroup modifierGroup = new ModifierGroup(pinchZoomModifier, zoomPanModifier, zoomExtentsModifier);

        m_mag_rssi_chart.getChartModifiers().add(modifierGroup);

        m_mag_rssi_series = new XyDataSeries<>(Float.class, Float.class);
        FastMountainRenderableSeries series = new FastMountainRenderableSeries();
        series.setDataSeries(m_mag_rssi_series);
        // The zero line sits far below the -120 dB floor so the fill always reaches the bottom of
        // the visible area.
        series.setZeroLineY(-500);
        series.setStrokeStyle(new SolidPenStyle(0xFFFF8000, true, 2, null));
        series.setAreaStyle(new LinearGradientBrushStyle(0.0f, 1.0f, 0.0f, 0.0f, 0x40FF8000, 0x80FF8000));
        m_mag_rssi_chart.getRenderableSeries().add(series);
    }

    /**
     * Sets up the spectrum chart with the shared time axis, a 10..30 Hz axis matching the
     * frequency picker range, y-only zooming and an empty heatmap renderer whose series arrives in
     * MagSpectrumSettingUpdate.
     */
    private void SetupChartMagSpectrum()
    {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setAxisTitle("Time (s)");
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        m_mag_spectrum_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle(" Magnetic\nFrequency (Hz)");
        yAxis.setVisibleRange(new DoubleRange(10.0, 30.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(10.0, 30.0));
        m_mag_spectrum_chart.getYAxes().add(yAxis);

        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        pinchZoomModifier.setDirection(Direction2D.XyDirection.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoomExtentsModifier = new ZoomExtentsModifier();
        zoomExtentsModifier.setDirection(Direction2D.XyDirection.YDirection);
        zoomExtentsModifier.setReceiveHandledEvents(true);

        ModifierGroup modifierGroup = new ModifierGroup(pinchZoomModifier, zoomPanModifier, zoomExtentsModifier);

        m_mag_spectrum_chart.getChartModifiers().add(modifierGroup);

        // Kept in a field so the setting and scale methods can swap its data series, colour map
        // and limits later.
        m_mag_spectrum_render = new FastUniformHeatmapRenderableSeries();

        m_mag_spectrum_chart.getRenderableSeries().add(m_mag_spectrum_render);
    }

    private void SetupChartGeoTimeseries()
    {
    }
}
