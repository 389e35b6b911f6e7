/*
 * Shows up to four live, time-aligned charts built from the Emrx state held by the state service:
 * a magnetic amplitude band with detection lines, a magnetic RSSI mountain, a magnetic spectrum
 * heatmap and a geophone amplitude band. onCreate builds each chart through its Setup method, adds
 * all four surfaces to one vertical group and wires a logarithmic timespan seekbar. UpdateUi shows
 * or hides the charts by the enable flags and applies the default timespan once Emrx state exists.
 * Each ACTION_EMRX_DATA_UPDATE broadcast reaching HandleAction rebuilds every series from the
 * managers. The timespan is shared state: SetTimespan pushes it to all four managers, moves the
 * lower bound of the range object given to every x axis and keeps the seekbar in step, while the
 * selection dialog offers presets, plot switches and the RSSI centre frequency.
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
import com.talvatra.pigview.device_state.EmrxState;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods that read device data (SetTimespan, the update methods, the dialog) call
 * m_state_service.GetEmrx() without checks, so they require a service with Emrx state; only
 * UpdateUi and the menu and text-click guards test for it.
 */
public class EmrxActivityPlots extends DeviceActivityBase {
    private static final String TAG = "APPLOG: " + EmrxActivityPlots.class.getSimpleName();
    /**
     * Applied by UpdateUi the first time Emrx state is seen while m_timespan is still negative.
     */
    private static final int DEFAULT_TIMESPAN = 60;
    /**
     * Seekbar resolution, large so the logarithmic mapping stays fine-grained: one step changes
     * the timespan by a factor of 43200^(1/1000000), about 1.0000107.
     */
    private static final int TIMESPAN_SEEK_MAX = 1000000;
    /**
     * Seconds, ascending, and parallel by index to PRESET_TIMESPANS_LABEL; the dialog picker's
     * value is this index, and the preset selection loop in ShowDialogSelectPlots relies on the
     * ascending order.
     */
    private static final int[] PRESET_TIMESPANS = new int[]{1, 10, 60, 300, 1800, 3600, 7200, 21600, 43200};
    private static final String[] PRESET_TIMESPANS_LABEL = new String[]{"1 Second", "10 Seconds", "1 Minute", "5 Minutes", "30 Minutes", "1 Hour", "2 Hours", "6 Hours", "12 Hours"};
    /**
     * 43200 s (12 hours): the top of the seekbar mapping, the base of its logarithm and the size
     * of the x range limit.
     */
    private static final int MAX_TIMESPAN = PRESET_TIMESPANS[PRESET_TIMESPANS.length-1];
    /**
     * Holds all four chart surfaces, added in onCreate once their axes exist, so the stacked plots
     * line up.
     */
    SciChartVerticalGroup m_chart_group = new SciChartVerticalGroup();
    TextView m_no_plots_text;

    private View m_mag_timeseries_view;
    private SciChartSurface m_mag_timeseries_chart;
    private XyyDataSeries<Float,Float> m_mag_timeseries_series;
    /**
     * Each enable flag starts true and is changed only by its dialog switch; UpdateUi reads all
     * four to show or hide the layouts.
     */
    private boolean m_mag_timeseries_en = true;

    private View m_mag_rssi_view;
    private SciChartSurface m_mag_rssi_chart;
    private XyDataSeries<Float,Float> m_mag_rssi_series;
    private boolean m_mag_rssi_en = true;

    private View m_mag_spectrum_view;
    private boolean m_mag_spectrum_en = true;
    private SciChartSurface m_mag_spectrum_chart;
    /**
     * Created in SetupChartMagSpectrum without data; MagSpectrumSettingUpdate attaches a new data
     * series whenever the bin counts change.
     */
    private FastUniformHeatmapRenderableSeries m_mag_spectrum_render = null;
    /**
     * Null until the first MagSpectrumSettingUpdate; its X size must equal the manager's time bins
     * and its Y size the frequency bins, or MagSpectrumDataUpdate writes nothing.
     */
    private UniformHeatmapDataSeries<Double, Double, Double> m_mag_sprectrum_series = null;
    private SciChartHeatmapColourMap m_mag_spectrum_legend;
    /**
     * When true and spectrum history exists, the heatmap colour limits follow the data's min and
     * max; otherwise they are fixed at 40 and 165.
     */
    private boolean m_autoscale = true;
    /**
     * Selects the two-stop black-to-white colour map instead of the six-stop map.
     */
    private boolean m_greyscale = false;

    private View m_geo_timeseries_view;
    private SciChartSurface m_geo_timeseries_chart;
    private XyyDataSeries<Float,Float> m_geo_timeseries_series;
    private boolean m_geo_timeseries_en = true;

    SeekBar m_timespan_seekbar;
    /**
     * -1 means no timespan chosen yet; UpdateUi checks for a negative value to apply
     * DEFAULT_TIMESPAN exactly once.
     */
    private int m_timespan = -1;

    /**
     * The same range object is passed as the visible range to every chart's x axis; SetTimespan
     * changes only its minimum, and the maximum stays 0, so time is measured backwards from the
     * right edge.
     */
    private IRange m_x_range = new DoubleRange(-10.0, 0.0);
    /**
     * Spans the longest preset, -43200 s to 0.
     */
    private IRange m_x_range_limit = new DoubleRange(-(double) MAX_TIMESPAN, 0.0);
    PenStyle m_detection_line_pen;

    /**
     * When set, the next data broadcast is consumed without redrawing and the flag is cleared.
     */
    private boolean skip_update = false;

    /**
     * Line i marks detection time i; each line is also in the magnetic timeseries chart's
     * annotation collection, and MagTimeseriesUpdate keeps the two collections the same size.
     */
    private ArrayList<VerticalLineAnnotation> m_mag_detection_lines = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        SciChartLicense.Verify();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emrx_activity_plots);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Realtime Plots");
        getSupportActionBar().setSubtitle("");

        // Shared by every detection line created in MagTimeseriesUpdate.
        m_detection_line_pen = new SolidPenStyle(Color.GREEN, true, 2.0f, null);

        // The placeholder shown when every plot is off also opens the selection dialog, so plots
        // can be turned back on without the menu.
        m_no_plots_text = (TextView) findViewById(R.id.no_plots_text);
        m_no_plots_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same condition as the menu item: the dialog needs a connected Emrx state.
                if(m_state_service != null && m_state_service.GetState() == StateService.State.CONNECTED && m_state_service.GetEmrx() != null){
                    ShowDialogSelectPlots();
                }
            }
        });

        m_mag_timeseries_view = findViewById(R.id.plot_mag_timeseries_layout);
        m_mag_timeseries_chart = (SciChartSurface) findViewById(R.id.plot_mag_timeseries_chart);
        SetupChartMagTimeseries();

        m_mag_rssi_view = findViewById(R.id.plot_mag_rssi_layout);
        m_mag_rssi_chart = (SciChartSurface) findViewById(R.id.plot_mag_rssi_chart);
        SetupChartMagRssi();

        m_mag_spectrum_view = findViewById(R.id.plot_mag_spectrum_layout);
        m_mag_spectrum_chart = (SciChartSurface) findViewById(R.id.plot_mag_spectrum_chart);
        m_mag_spectrum_legend = (SciChartHeatmapColourMap) findViewById(R.id.plot_mag_spectrum_legend);
        SetupChartMagSpectrum();

        m_geo_timeseries_view = findViewById(R.id.plot_geo_timeseries_layout);
        m_geo_timeseries_chart = (SciChartSurface) findViewById(R.id.plot_geo_timeseries_chart);
        SetupChartGeoTimeseries();

        // Grouped after the Setup calls, once each surface has its axes.
        m_chart_group.addSurfaceToGroup(m_mag_timeseries_chart);
        m_chart_group.addSurfaceToGroup(m_mag_rssi_chart);
        m_chart_group.addSurfaceToGroup(m_mag_spectrum_chart);
        m_chart_group.addSurfaceToGroup(m_geo_timeseries_chart);

        m_timespan_seekbar = (SeekBar) findViewById(R.id.seekBar);
        m_timespan_seekbar.setMax(TIMESPAN_SEEK_MAX);
        m_timespan_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags are mapped; SetTimespan's own setProgress call arrives here with
                // fromUser false, and this check stops it from calling SetTimespan again.
                if (b) {
                    // Logarithmic mapping of seekbar position to timespan
                    double x = Math.pow(MAX_TIMESPAN, i/(double)TIMESPAN_SEEK_MAX);
                    // Position 0 gives 43200^0 = 1 s, the end gives 43200 s, and the midpoint
                    // 500000 gives sqrt(43200) ≈ 207.8, rounded to 208 s.
                    SetTimespan((int)Math.round(x));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // First UI pass; it returns early while no service or Emrx state is available, and
        // StateUpdate calls it again later.
        UpdateUi();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void FilterAdditionalIntents(IntentFilter intentFilter) {
        // Of these actions only ACTION_EMRX_DATA_UPDATE is acted on in HandleAction, which redraws
        // every chart from it.
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE");
        intentFilter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_DATA_UPDATE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plots, menu);
        // Shown only when connected with Emrx state, the same guard as the placeholder text's
        // click; UpdateUi calls invalidateOptionsMenu so this method runs again and the visibility
        // follows the connection.
        MenuItem item_select_plots = menu.findItem(R.id.action_select_plots);
        if(m_state_service != null && m_state_service.GetState() == StateService.State.CONNECTED && m_state_service.GetEmrx() != null){
            item_select_plots.setVisible(true);
        } else {
            item_select_plots.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_plots) {
            ShowDialogSelectPlots();
            return true;
        }

        if (id == R.id.action_about) {
            (new AboutDialog(this)).show();
            return true;
        }

        // Any other item is also reported as handled.
        return true;
    }

    /**
     * Requires a service with Emrx state. Example: 60 s sends 60 to every manager, sets the shared
     * x range to -60..0 and moves the seekbar to round(1000000 * ln 60 / ln 43200) ≈ 383597.
     */
    private void SetTimespan(int timespan_seconds) {
        m_timespan = timespan_seconds;

        EmrxState state = m_state_service.GetEmrx();
        // All four managers get the same value as their minimum timespan, so every chart is fed
        // from the one shared setting.
        state.GetManagerMagneticTimeseries().SetMinTimespan(Math.round(timespan_seconds));
        state.GetManagerMagneticRssi().SetMinTimespan(Math.round(timespan_seconds));
        state.GetManagerMagneticSpectrum().SetMinTimespan(Math.round(timespan_seconds));
        state.GetManagerGeophoneTimeseries().SetMinTimespan(Math.round(timespan_seconds));

        // Negative because the x axes place the present at 0 and older samples to the left.
        m_x_range.setMin(-(double) timespan_seconds);
        // Inverse of the seekbar mapping; the resulting onProgressChanged call has fromUser false
        // and is ignored.
        m_timespan_seekbar.setProgress((int)Math.round(TIMESPAN_SEEK_MAX*Math.log(timespan_seconds)/Math.log(MAX_TIMESPAN)));
    }

    @Override
    protected void StateUpdate() {
        UpdateUi();
    }

    /**
     * Safe to call before connection: it stops at the first missing piece and does nothing else
     * until Emrx state exists.
     */
    private void UpdateUi() {
        if (m_state_service == null) {
            return;
        }
        EmrxState state = m_state_service.GetEmrx();
        if (state == null) {
            return;
        }

        getSupportActionBar().setSubtitle(state.GetItf().name);

        // Only the first pass with Emrx state applies the default; later passes keep the user's
        // timespan.
        if(m_timespan < 0) {
            SetTimespan(DEFAULT_TIMESPAN);
        }

        // The placeholder appears only when all four flags are false.
        if(!m_mag_timeseries_en && !m_mag_rssi_en && !m_mag_spectrum_en && !m_geo_timeseries_en){
            m_no_plots_text.setVisibility(View.VISIBLE);
        } else {
            m_no_plots_text.setVisibility(View.GONE);
        }

        // Time axis title visibility
        SetTimeAxisVisible(m_mag_timeseries_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_rssi_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_spectrum_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_geo_timeseries_chart.getXAxes().getDefault(), false);
        // After all four axes are cleared, the last enabled chart in the order magnetic
        // timeseries, RSSI, spectrum, geophone gets the title and labels; for example, with the
        // geophone plot off and the spectrum on, the spectrum chart shows the time axis.
        IAxis last_visible_axis = null;
        if(m_mag_timeseries_en) last_visible_axis = m_mag_timeseries_chart.getXAxes().getDefault();
        if(m_mag_rssi_en) last_visible_axis = m_mag_rssi_chart.getXAxes().getDefault();
        if(m_mag_spectrum_en) last_visible_axis = m_mag_spectrum_chart.getXAxes().getDefault();
        if(m_geo_timeseries_en) last_visible_axis = m_geo_timeseries_chart.getXAxes().getDefault();
        if(last_visible_axis != null) SetTimeAxisVisible(last_visible_axis, true);


        m_mag_timeseries_view.setVisibility(m_mag_timeseries_en ? View.VISIBLE : View.GONE);
        // Disabled charts get a null render surface, and enabled ones get a new OpenGL surface on
        // every UpdateUi call.
        m_mag_timeseries_chart.setRenderSurface(m_mag_timeseries_en ? new RenderSurfaceGL(this) : null);
        m_mag_rssi_view.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
        m_mag_rssi_chart.setRenderSurface(m_mag_rssi_en ? new RenderSurfaceGL(this) : null);
        m_mag_spectrum_view.setVisibility(m_mag_spectrum_en ? View.VISIBLE : View.GONE);
        m_mag_spectrum_chart.setRenderSurface(m_mag_spectrum_en ? new RenderSurfaceGL(this) : null);
        m_geo_timeseries_view.setVisibility(m_geo_timeseries_en ? View.VISIBLE : View.GONE);
        m_geo_timeseries_chart.setRenderSurface(m_geo_timeseries_en ? new RenderSurfaceGL(this) : null);

        // The title shows the current RSSI centre frequency, for example "dB@20Hz", and is
        // refreshed on each UpdateUi pass.
        m_mag_rssi_chart.getYAxes().getDefault().setAxisTitle(String.format("Magnetic\nRSSI (dB@%dHz)", m_state_service.GetEmrx().GetManagerMagneticRssi().CenterFrequency()));

        // Makes Android rebuild the menu through onCreateOptionsMenu, so the Select Plots item
        // follows the current state.
        invalidateOptionsMenu();
    }

    /**
     * Hides only the title and tick labels; the axis itself remains.
     */
    private void SetTimeAxisVisible(IAxis axis, boolean visible) {
        axis.setAxisTitle(visible ? "Time (s)" : "");
        axis.setDrawLabels(visible);
    }

    /**
     * The dialog has no buttons: every listener applies its change at once, and closing the dialog
     * keeps them.
     */
    private void ShowDialogSelectPlots() {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        View dialog_view = getLayoutInflater().inflate(R.layout.emrx_dialog_plot_select, null);
        dialog_builder.setView(dialog_view);

        NumberPicker timespan_picker = (NumberPicker) dialog_view.findViewById(R.id.timespan_picker);
        timespan_picker.setMinValue(0);
        timespan_picker.setMaxValue(PRESET_TIMESPANS.length-1);
        String[] timespan_labels = new String[PRESET_TIMESPANS.length];
        // Ends as the largest preset not above m_timespan; for example 208 s selects index 2, "1
        // Minute", and anything below 1 s stays at index 0.
        int value_idx = 0;
        for(int i=0; i<PRESET_TIMESPANS.length; i++){
            timespan_labels[i] = PRESET_TIMESPANS_LABEL[i];
            if(m_timespan >= PRESET_TIMESPANS[i]){
                value_idx = i;
            }
        }
        timespan_picker.setDisplayedValues(timespan_labels);
        timespan_picker.setValue(value_idx);
        timespan_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // i1 is the new picker value, which is the preset index.
                int seconds = PRESET_TIMESPANS[i1];
                SetTimespan(seconds);
            }
        });


        Switch mag_timeseries_switch = (Switch) dialog_view.findViewById(R.id.mag_timeseries_switch);
        mag_timeseries_switch.setChecked(m_mag_timeseries_en);
        mag_timeseries_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each plot switch writes its flag and runs UpdateUi immediately, so the chart
                // appears or disappears while the dialog is still open.
                m_mag_timeseries_en = b;
                UpdateUi();
            }
        });

        final NumberPicker mag_freq_picker = (NumberPicker) dialog_view.findViewById(R.id.mag_rssi_freq_picker);
        // Picker values are the frequencies in Hz; setDisplayedValues needs max - min + 1 = 21
        // labels, and label i reads i + 10 Hz.
        mag_freq_picker.setMinValue(10);
        mag_freq_picker.setMaxValue(30);
        String[] freq_labels = new String[21];
        for(int i=0; i<freq_labels.length; i++){
            int freq = i + 10;
            freq_labels[i] = String.format("%d Hz",  freq);
        }
        mag_freq_picker.setDisplayedValues(freq_labels);
        // The centre frequency is used directly as the picker value because the values are in Hz.
        mag_freq_picker.setValue(m_state_service.GetEmrx().GetManagerMagneticRssi().CenterFrequency());
        mag_freq_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // The new value is already in Hz; no offset from the label index is needed.
                int freq = i1;
                m_state_service.GetEmrx().GetManagerMagneticRssi().SetCenterFrequency(freq);
            }
        });
        // The frequency picker is visible only while the RSSI plot is on; the RSSI switch below
        // repeats this on each change.
        mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);

        Switch mag_rssi_switch = (Switch) dialog_view.findViewById(R.id.mag_rssi_switch);
        mag_rssi_switch.setChecked(m_mag_rssi_en);
        mag_rssi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_mag_rssi_en = b;
                mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
                UpdateUi();
            }
        });

        Switch mag_spectrum_switch = (Switch) dialog_view.findViewById(R.id.mag_spectrum_switch);
        mag_spectrum_switch.setChecked(m_mag_spectrum_en);
        mag_spectrum_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_mag_spectrum_en = b;
                UpdateUi();
            }
        });

        Switch geo_timeseries_switch = (Switch) dialog_view.findViewById(R.id.geo_timeseries_switch);
        geo_timeseries_switch.setChecked(m_geo_timeseries_en);
        geo_timeseries_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_geo_timeseries_en = b;
                UpdateUi();
            }
        });

        dialog_builder.show();

    }

    @Override
    protected void HandleAction(final String action_name){
        if(action_name.equals("com.talvatra.pigview.StateService.ACTION_EMRX_DATA_UPDATE")){
            // One skipped broadcast per set flag; the following one redraws normally.
            if(skip_update){
                skip_update = false;
                return;
            }
            // Data comes before settings: when the heatmap series is missing or its bin counts
            // changed, MagSpectrumDataUpdate returns early, MagSpectrumSettingUpdate then builds a
            // series of the right size, and the next broadcast fills it.
            MagTimeseriesUpdate();
            MagRssiUpdate();
            MagSpectrumDataUpdate();
            MagSpectrumSettingUpdate();
            GeoTimeseriesUpdate();
        }

    }

    /**
     * TimeRef and Values are indexed in parallel, and each value's hi and lo become the band's two
     * y edges.
     */
    private void MagTimeseriesUpdate() {
        EmrxManagerTimeseries timeseries = m_state_service.GetEmrx().GetManagerMagneticTimeseries();

        // Rendering is held until dispose, so the clear, the appends and the annotation changes
        // appear as one frame.
        UpdateSuspender suspender1 = new UpdateSuspender(m_mag_timeseries_chart);
        m_mag_timeseries_series.clear();
        for (int i = 0; i < timeseries.Values().size(); i++) {
            m_mag_timeseries_series.append(timeseries.TimeRef().get(i),
                    timeseries.Values().get(i).hi,
                    timeseries.Values().get(i).lo);
        }

        List<Float> detection_times = m_state_service.GetEmrx().GetManagerMagneticDetector().GetDetectionTimes();

        // Keep one vertical line annotation per detection time
        while(detection_times.size() < m_mag_detection_lines.size()){
            // Surplus lines leave from the end, from both the chart and the list; for example,
            // three lines with one detection time remove two.
            m_mag_timeseries_chart.getAnnotations().remove(m_mag_detection_lines.get(m_mag_detection_lines.size()-1));
            m_mag_detection_lines.remove(m_mag_detection_lines.size()-1);
        }

        while(detection_times.size() > m_mag_detection_lines.size()){
            // A new line fills the full chart height and sits at x 0 until the loop below
            // positions it.
            VerticalLineAnnotation line = new VerticalLineAnnotation(this);
            line.setVerticalGravity(Gravity.FILL_VERTICAL);
            line.setStroke(m_detection_line_pen);
            line.setX1(0.0f);
            m_mag_detection_lines.add(line);
            m_mag_timeseries_chart.getAnnotations().add(line);
        }

        // Every line is repositioned on each update, so line i always marks detection i even if
        // earlier times changed.
        for(int i=0; i<detection_times.size(); i++){
            m_mag_detection_lines.get(i).setX1(detection_times.get(i));
        }

        suspender1.dispose();
    }

    private void MagRssiUpdate() {
        EmrxManagerMagRssi rssi = m_state_service.GetEmrx().GetManagerMagneticRssi();
        m_mag_rssi_series.clear();
        // The whole series is replaced from two parallel collections in a single append.
        m_mag_rssi_series.append(rssi.RssiTimeRef(), rssi.RssiValues());
    }

    private void MagSpectrumDataUpdate() {
        EmrxManagerMagSpectrum spectrum = m_state_service.GetEmrx().GetManagerMagneticSpectrum();
        int time_bins = spectrum.TimeBins();
        int freq_bins = spectrum.FrequencyBins();
        // Writes only into a series that matches the manager's current bin counts; otherwise it
        // waits for MagSpectrumSettingUpdate.
        if (m_mag_sprectrum_series == null || m_mag_sprectrum_series.getXSize() != time_bins || m_mag_sprectrum_series.getYSize() != freq_bins)
            return;

        // Flat array with time as the fast index: time bin t and frequency bin f go to t + f *
        // time_bins.
        Double[] values = new Double[time_bins * freq_bins];
        // Time bins without spectrum history are filled with NaN
        int history_time_bin_offset = time_bins - spectrum.SpectrumData().size();
        // Example with 4 time bins, 3 frequency bins and 2 spectra: the offset is 2, bins 0 and 1
        // are NaN, bins 2 and 3 take spectra 0 and 1, and time 3 at frequency 2 goes to index 3 +
        // 2*4 = 11. With more history than bins the offset is negative and the oldest spectra are
        // skipped: 6 spectra in 4 bins give offset -2, so bin 0 reads spectrum 2.
        for (int time_bin_i = 0; time_bin_i < time_bins; time_bin_i++) {
            if (time_bin_i < history_time_bin_offset) {
                for (int freq_bin_i = 0; freq_bin_i < freq_bins; freq_bin_i++) {
                    values[time_bin_i + freq_bin_i * time_bins] = Double.NaN;
                }
            } else {
                EmrxManagerMagSpectrum.Spectrum spectrum_item = spectrum.SpectrumData().get(time_bin_i - history_time_bin_offset);
                // Each spectrum's psd must hold at least freq_bins values.
                double[] psd_data = spectrum_item.psd;
                for (int freq_bin_i = 0; freq_bin_i < freq_bins; freq_bin_i++) {
                    values[time_bin_i + freq_bin_i * time_bins] = psd_data[freq_bin_i];
                }
            }
        }
        m_mag_sprectrum_series.updateZValues(values);

        // Colour limits are recomputed after every data write.
        MagSpectrumUpdateScales();
    }

    private void MagSpectrumUpdateScales() {
        EmrxManagerMagSpectrum spectrum = m_state_service.GetEmrx().GetManagerMagneticSpectrum();

        // An empty history also takes the fixed limits, so GetMinMax is never indexed into an
        // empty list here.
        if(!m_autoscale || spectrum.SpectrumData().isEmpty()) {
            m_mag_spectrum_render.setMinimum(40.0);
            m_mag_spectrum_render.setMaximum(165.0);
        } else {
            // The two returned values are used as indices into SpectrumData: the first spectrum's
            // MinPsd becomes the lower colour limit and the second's MaxPsd the upper.
            int[] index_min_max = spectrum.GetMinMax();
            m_mag_spectrum_render.setMinimum(spectrum.SpectrumData().get(index_min_max[0]).MinPsd());
            m_mag_spectrum_render.setMaximum(spectrum.SpectrumData().get(index_min_max[1]).MaxPsd());
        }
    }

    private void MagSpectrumSettingUpdate() {
        EmrxManagerMagSpectrum spectrum = m_state_service.GetEmrx().GetManagerMagneticSpectrum();
        int time_bins = spectrum.TimeBins();
        int freq_bins = spectrum.FrequencyBins();

        // Reallocates only when the series is missing or the bin counts changed; otherwise the
        // existing series and its values are kept.
        if (m_mag_sprectrum_series == null || m_mag_sprectrum_series.getXSize() != time_bins || m_mag_sprectrum_series.getYSize() != freq_bins) {
            m_mag_sprectrum_series = new UniformHeatmapDataSeries<>(Double.class, Double.class, Double.class, time_bins, freq_bins);
            m_mag_spectrum_render.setDataSeries(m_mag_sprectrum_series);
        }

        // Start and step map bin indices to seconds and hertz; for example, an X start of -60 with
        // a step of 0.5 places time bin 4 at -58 s.
        m_mag_sprectrum_series.setStartX(spectrum.TimeStart());
        m_mag_sprectrum_series.setStepX(spectrum.TimeStep());
        m_mag_sprectrum_series.setStartY(spectrum.FrequencyStart());
        m_mag_sprectrum_series.setStepY(spectrum.FrequencyStep());

        ColorMap colormap;
        // The colour stops 0 to 1 span the minimum and maximum set on the render series by
        // MagSpectrumUpdateScales.
        if(m_greyscale) {
            colormap = new ColorMap(
                new int[]{0xFF000000, 0xFFFFFFFF},
                new float[]{0.0f, 1.0f}
            );
        } else {
            colormap = new ColorMap(
                    new int[]{0xFF00008B, 0xFF6495ED, 0xFF006400, 0xFF7FFF00, 0xFFFFFF00, 0xFFFF0000},
                    new float[]{0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f}
            );
        }

        // The colour map is rebuilt and set on every call, so a change of m_greyscale takes effect
        // on the next broadcast.
        m_mag_spectrum_render.setColorMap(colormap);


    }

    private void GeoTimeseriesUpdate() {
        EmrxManagerTimeseries timeseries = m_state_service.GetEmrx().GetManagerGeophoneTimeseries();

        UpdateSuspender suspender3 = new UpdateSuspender(m_geo_timeseries_chart);
        m_geo_timeseries_series.clear();
        for (int i = 0; i < timeseries.Values().size(); i++) {
            m_geo_timeseries_series.append(timeseries.TimeRef().get(i),
                    timeseries.Values().get(i).hi,
                    timeseries.Values().get(i).lo);
        }

        suspender3.dispose();
    }

    private void SetupChartMagTimeseries() {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        // Only the minimum end of this axis is clipped to the limit.
        xAxis.setVisibleRangeLimitMode(RangeClipMode.Min);
        m_mag_timeseries_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle("Magnetic\nAmplitude");
        // The y limit equals the initial range, so zooming in y stays within -1..1.
        yAxis.setVisibleRange(new DoubleRange(-1.0, 1.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));
        m_mag_timeseries_chart.getYAxes().add(yAxis);

        m_mag_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);

        // Both edges get the same pen and brush, so the hi and lo sides look alike.
        final FastBandRenderableSeries xyyRenderableSeries = new FastBandRenderableSeries();
        SolidPenStyle mag_timeseries_pen = new SolidPenStyle(0xFFFF8000, true, 2.0f, null);
        xyyRenderableSeries.setStrokeStyle(mag_timeseries_pen);
        xyyRenderableSeries.setStrokeY1Style(mag_timeseries_pen);
        SolidBrushStyle mag_timeseries_brush = new SolidBrushStyle(0x60FF8000);
        xyyRenderableSeries.setFillBrushStyle(mag_timeseries_brush);
        xyyRenderableSeries.setFillY1BrushStyle(mag_timeseries_brush);
        xyyRenderableSeries.setDataSeries(m_mag_timeseries_series);

        // All three modifiers act only in Y, so touch zoom, pan and zoom-extents change the
        // amplitude scale while time stays governed by the timespan.
        PinchZoomModifier pinch_zoom_modifier = new PinchZoomModifier();
        pinch_zoom_modifier.setDirection(Direction2D.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        // Lets this modifier still receive gestures that an earlier modifier in the group has
        // already handled.
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoom_extents_modifier = new ZoomExtentsModifier();
        zoom_extents_modifier.setDirection(Direction2D.YDirection);
        zoom_extents_modifier.setReceiveHandledEvents(true);

        ModifierGroup modifier_group = new ModifierGroup(pinch_zoom_modifier, zoomPanModifier, zoom_extents_modifier);

        m_mag_timeseries_chart.getChartModifiers().add(modifier_group);

        m_mag_timeseries_chart.getRenderableSeries().add(xyyRenderableSeries);
    }

    /**
     * Uses the same shared x range and limit as the other charts; its y axis covers -120..0 dB,
     * with the title replaced by UpdateUi.
     */
    private void SetupChartMagRssi() {
        final IAxis xAxis = new NumericAxis(this);
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        m_mag_rssi_chart.getXAxes().add(xAxis);

        final IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle("Magnetic\nRSSI (dB)");
        yAxis.setVisibleRange(new DoubleRange(-120.0, 0.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(-120.0, 0.0));
        m_mag_rssi_chart.getYAxes().add(yAxis);

        PinchZoomModifier pinch_zoom_modifier = new PinchZoomModifier();
        pinch_zoom_modifier.setDirection(Direction2D.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoom_extents_modifier = new ZoomExtentsModifier();
        zoom_extents_modifier.setDirection(Direction2D.YDirection);
        zoom_extents_modifier.setReceiveHandledEvents(true);

        ModifierGroup modifier_group = new ModifierGroup(pinch_zoom_modifier, zoomPanModifier, zoom_extents_modifier);

        m_mag_rssi_chart.getChartModifiers().add(modifier_group);

        m_mag_rssi_series = new XyDataSeries<>(Float.class, Float.class);

        final FastMountainRenderableSeries m_mag_rssi_render = new FastMountainRenderableSeries();
        m_mag_rssi_render.setDataSeries(m_mag_rssi_series);
        // The zero line lies far below the -120 dB limit, so the filled area reaches the bottom of
        // the visible plot for every value.
        m_mag_rssi_render.setZeroLineY(-500.0);
        m_mag_rssi_render.setStrokeStyle(new SolidPenStyle(0xFFFF8000, true, 2.0f, null));
        m_mag_rssi_render.setAreaStyle(new LinearGradientBrushStyle(0.0f, 1.0f, 0.0f, 0.0f, 0x40FF8000, 0x80FF8000));
        m_mag_rssi_chart.getRenderableSeries().add(m_mag_rssi_render);
    }

    private void SetupChartMagSpectrum() {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setAxisTitle("Time (s)");
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        m_mag_spectrum_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle(" Magnetic\nFrequency (Hz)");
        // The 10..30 Hz range matches the dialog's centre frequency picker.
        yAxis.setVisibleRange(new DoubleRange(10.0, 30.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(10.0, 30.0));
        m_mag_spectrum_chart.getYAxes().add(yAxis);

        PinchZoomModifier pinch_zoom_modifier = new PinchZoomModifier();
        pinch_zoom_modifier.setDirection(Direction2D.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoom_extents_modifier = new ZoomExtentsModifier();
        zoom_extents_modifier.setDirection(Direction2D.YDirection);
        zoom_extents_modifier.setReceiveHandledEvents(true);

        ModifierGroup modifier_group = new ModifierGroup(pinch_zoom_modifier, zoomPanModifier, zoom_extents_modifier);

        m_mag_spectrum_chart.getChartModifiers().add(modifier_group);

        // Created without a data series; MagSpectrumSettingUpdate attaches one sized to the
        // manager's bins.
        m_mag_spectrum_render = new FastUniformHeatmapRenderableSeries();
        m_mag_spectrum_chart.getRenderableSeries().add(m_mag_spectrum_render);
    }

    /**
     * Same layout as the magnetic timeseries chart, with a green band, no clip mode on the x limit
     * and no detection lines.
     */
    private void SetupChartGeoTimeseries() {
        IAxis xAxis = new NumericAxis(this);
        xAxis.setAxisTitle("Time (s)");
        xAxis.setVisibleRange(m_x_range);
        xAxis.setVisibleRangeLimit(m_x_range_limit);
        m_geo_timeseries_chart.getXAxes().add(xAxis);

        IAxis yAxis = new NumericAxis(this);
        yAxis.setAxisTitle("Geophone\nAmplitude");
        yAxis.setVisibleRange(new DoubleRange(-1.0, 1.0));
        yAxis.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));
        m_geo_timeseries_chart.getYAxes().add(yAxis);

        m_geo_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);

        final FastBandRenderableSeries xyyRenderableSeries = new FastBandRenderableSeries();
        SolidPenStyle mag_timeseries_pen = new SolidPenStyle(Color.GREEN, true, 2.0f, null);
        xyyRenderableSeries.setStrokeStyle(mag_timeseries_pen);
        xyyRenderableSeries.setStrokeY1Style(mag_timeseries_pen);
        SolidBrushStyle mag_timeseries_brush = new SolidBrushStyle(0x6000FF00);
        xyyRenderableSeries.setFillBrushStyle(mag_timeseries_brush);
        xyyRenderableSeries.setFillY1BrushStyle(mag_timeseries_brush);
        xyyRenderableSeries.setDataSeries(m_geo_timeseries_series);

        PinchZoomModifier pinch_zoom_modifier = new PinchZoomModifier();
        pinch_zoom_modifier.setDirection(Direction2D.YDirection);

        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoom_extents_modifier = new ZoomExtentsModifier();
        zoom_extents_modifier.setDirection(Direction2D.YDirection);
        zoom_extents_modifier.setReceiveHandledEvents(true);

        ModifierGroup modifier_group = new ModifierGroup(pinch_zoom_modifier, zoomPanModifier, zoom_extents_modifier);

        m_geo_timeseries_chart.getChartModifiers().add(modifier_group);

        m_geo_timeseries_chart.getRenderableSeries().add(xyyRenderableSeries);
    }
}
