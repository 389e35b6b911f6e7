/*
 * Shows live magnetic, RSSI, spectrogram, geophone and optional pressure plots for an AGM device
 * reached through m_state_service, together with a passage table, settings switches and a search
 * tone. Broadcasts registered in FilterAdditionalIntents reach HandleAction, which calls one
 * update method per plot; each method copies the matching manager buffer into its chart series and
 * rescales the axes. UpdateUi runs from onCreate and on every StateUpdate. It takes the plot flags
 * from the device settings, starts streaming on its first pass, picks the one labelled time axis
 * and maintains the RSSI threshold lines. Switch changes send commands to the device and re-read
 * its settings a second later, and the passage table is rebuilt from .onl file headers on external
 * storage whenever it refreshes. In search mode a background thread plays a tone whose loudness
 * MagRssiUpdate sets from the newest RSSI value through the shared AudioScale field.
 */
package com.talvatra.pigview.device_ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.scichart.charting.Direction2D;
import com.scichart.charting.model.dataSeries.UniformHeatmapDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.modifiers.LegendModifier;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.modifiers.PinchZoomModifier;
import com.scichart.charting.modifiers.SourceMode;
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
import com.scichart.drawing.canvas.RenderSurface;
import com.scichart.drawing.common.LinearGradientBrushStyle;
import com.scichart.drawing.common.PenStyle;
import com.scichart.drawing.common.SolidBrushStyle;
import com.scichart.drawing.common.SolidPenStyle;
import com.scichart.drawing.opengl.RenderSurfaceGL;
import com.talvatra.pigview.AboutDialog;
import com.talvatra.pigview.R;
import com.talvatra.pigview.SciChartLicense;
import com.talvatra.pigview.StateService;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_state.EmrxManagerBfsk32bPressureReceiver;
import com.talvatra.pigview.device_state.EmrxManagerMagRssi;
import com.talvatra.pigview.device_state.EmrxManagerMagSpectrum;
import com.talvatra.pigview.device_state.EmrxManagerTimeseries;
import com.talvatra.pigview.tr_utils.JulianTimeConverter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The overridden hooks StateUpdate, FilterAdditionalIntents and HandleAction are the entry points
 * for device changes; the rest of the class is widget wiring and chart upkeep driven from them and
 * from the listeners set up in onCreate.
 */
public class ApexActivityPlots extends DeviceActivityBase {
    private static final String TAG = "APPLOG: " + ApexActivityPlots.class.getSimpleName();
    private static final int DEFAULT_TIMESPAN = 30; // Units of seconds.
    /**
     * Preset spans in seconds for the plot dialog, from 1 second up to 12 hours.
     */
    private static final int[] PRESET_TIMESPANS = { 1, 10, 60, 5*60, 30*60, 60*60, 2*60*60, 6*60*60, 12*60*60 };
    /**
     * Must keep the same length and order as PRESET_TIMESPANS, because the dialog picks the label
     * and the span through one shared index.
     */
    private static final String[] PRESET_TIMESPANS_LABEL = { "1 Second", "10 Seconds", "1 Minute", "5 Minutes", "30 Minutes", "1 Hour", "2 Hours", "6 Hours", "12 Hours" };
    /**
     * The largest preset, 12 hours or 43200 s; it is the top of the logarithmic seek bar and the
     * left edge of every x axis limit.
     */
    private static final int MAX_TIMESPAN = PRESET_TIMESPANS[PRESET_TIMESPANS.length-1]; // Units of seconds.
    /**
     * Seek bar resolution for the log-scaled span: progress p maps to 43200^(p/1000000) seconds,
     * so 0 gives 1 s and the full bar gives 43200 s.
     */
    private static final int TIMESPAN_SEEK_MAX = 1000000;
    
    
    /**
     * Every chart joins this group so their y axis widths match and the plots line up in the
     * vertical stack.
     */
    SciChartVerticalGroup m_chart_group = new SciChartVerticalGroup();

    TextView m_no_plots_text;
    
    private SciChartSurface m_mag_timeseries_chart;    
    private XyyDataSeries<Float, Float> m_mag_timeseries_series;
    private XyyDataSeries<Float, Float> m_elf_real_timeseries_series;
    private XyyDataSeries<Float, Float> m_raw_timeseries_series;
    private View m_mag_timeseries_view;
    /**
     * The mag, RSSI, spectrum and geo flags are overwritten from the device settings on each
     * UpdateUi, so a change made in the dialog or in search mode must also reach the device
     * through SetPlotSettings to survive that.
     */
    private boolean m_mag_timeseries_en = true;
    
    private SciChartSurface m_mag_rssi_chart;
    private XyDataSeries<Float, Float> m_mag_rssi_series;
    private View m_mag_rssi_view;
    private boolean m_mag_rssi_en = true;
    
    private SciChartSurface m_mag_spectrum_chart;
    private SciChartHeatmapColourMap m_mag_spectrum_legend;
    private View m_mag_spectrum_view;
    private boolean m_mag_spectrum_en = true;
    /**
     * Created in SetupChartMagSpectrum. The heatmap data series is built later by
     * MagSpectrumSettingUpdate, once the spectrum size is known, and stays null until then.
     */
    private FastUniformHeatmapRenderableSeries m_mag_spectrum_render = null;
    private UniformHeatmapDataSeries<Double, Double, Double> m_mag_sprectrum_series = null;
    /**
     * When true, the heatmap colour limits follow the stored spectra; when false, they are fixed
     * at 40 to 165.
     */
    private boolean m_autoscale = true;
    /**
     * Selects the two-stop black-to-white palette instead of the six-stop colour one when the
     * spectrum settings are applied.
     */
    private boolean m_greyscale = false;
    
    private SciChartSurface m_mag_bfsk32b_pressure_chart;
    private TextView m_mag_bfsk32b_pressure_text;
    private XyyDataSeries<Float, Float> m_mag_bfsk32b_pressure_series;
    private View m_mag_bfsk32b_pressure_view;
    /**
     * Read only when BFSK is true; the plot dialog toggles it without sending anything to the
     * device.
     */
    private boolean m_mag_bfsk32b_pressure_en = true;
    
    private SciChartSurface m_geo_timeseries_chart;
    private XyyDataSeries<Float, Float> m_geo_timeseries_series;
    private View m_geo_timeseries_view;
    private boolean m_geo_timeseries_en = true;
    
    /**
     * Span in seconds; -1 marks it unset, so the first UpdateUi applies DEFAULT_TIMESPAN.
     */
    private int m_timespan = -1;
    SeekBar m_timespan_seekbar;
    
    /**
     * Visible x window in seconds before now. SetTimespan moves its minimum, and each x axis is
     * handed this range during setup.
     */
    private IRange m_x_range = new DoubleRange(-10.0, 0.0);
    /**
     * Keeps the x axes from zooming further back than 12 hours or past now.
     */
    private IRange m_x_range_limit = new DoubleRange(-(double)MAX_TIMESPAN, 0.0);
    PenStyle m_detection_line_pen;
    
    /**
     * The pressure chart is only built and grouped when this is true during onCreate; the other
     * checks read it each time they run.
     */
    private static volatile boolean BFSK = false; //False=AGM, True=AGMM

    //PIGDroid - Button And Checkbox Declarations
    Switch GeoAudioenSwitch;
    Switch ElfEnSwitch;
    Switch MagEnSwitch;
    ToggleButton PauseButton;
    Switch UTCSwitch;
    SeekBar GeoVolumeSlider;
    Switch RecordEnSwitch;
    TextView MagSensText;
    TextView ELFSensText;
    TextView CellSigTxt;
    TextView BattTxt;
    TextView ElfFreqsTxt;
    TextView TimeTxt;
    TextView PulseModeTxt;
    private short sens_thresh;
    private short ELF1_sens_thresh;
	Switch SearchModeOnOff;
	Switch MuteSearchSw;
    //PIGDroid - Screen Size Used in Layout
    private int ScreenHeightPixels;
    private int ScreenWidthPixels;
    private float ScreenHeightInch;
    private float ScreenWidthInch;
    private float ScreenSizeInch;
    // Passage List
    private AGMPassageDescription ListItem;
    TableLayout m_PassageTable;
    TableRow m_PassageRow1;
    /**
     * Text views of the passage rows, filled by UpdatePassageList; entry i belongs to table child
     * i+1, because child 0 is the header row.
     */
    TextView[] m_passage_1_type_text = {null,null,null,null,null};
    TextView[] m_passage_1_type_time = {null,null,null,null,null};
    ApexAgmState.PassageData PsgDat;
    
    
    // MAG RSSI Arrays
    public List<Float> RssiData;
    
    //Local Dectector Array - While UI Inits
    public DetectState[] LocalDetectorState = {DetectState.UNINITIALIZED, DetectState.UNINITIALIZED, DetectState.UNINITIALIZED, DetectState.UNINITIALIZED};

    //Detection Lines on MAG Plot
    private ArrayList<VerticalLineAnnotation> m_mag_detection_lines = new ArrayList<>();

    /**
     * Zero until UpdateUi has started streaming; onDestroy resets it after stopping the stream.
     */
    private short count = 0;
    private HorizontalLineAnnotation horizontalLineAnnotation = null;
    private HorizontalLineAnnotation horizontalLineAnnotation2 = null;
    private int count1 = 0;
    private int count2 = 0;
    private int count3 = 0;
    private int count4 = 0;
    private int count5 = 0;
    /**
     * Number of passage rows filled. UpdateSettingsDisplayed sets 5 on large screens and 4 below a
     * 7-inch diagonal.
     */
    private int NumPassagesToDisplay = 5; //reduced size for small screens
    private boolean DisplayUTCTime = false;
    /**
     * Minutes from local time to UTC. UpdatePassageList recomputes it and UpdateTimeOnUTCSwitch
     * reads it, so the order of those two calls matters.
     */
    private int TimeOffset = 0;
    /**
     * Set by the pause toggle; while true, HandleAction and UpdateUi skip their chart and table
     * updates.
     */
    public boolean PausePlots = false;
    private boolean WriteStorageGranted = false;
    private boolean ReadStorageGranted = false;
    private ArrayList<AGMPassageDescription> AGMDescriptionList = new ArrayList<AGMPassageDescription>();
    
    /**
     * Linear position of the newest RSSI between -60 and -20 dB, as computed in MagRssiUpdate.
     */
    public float AudioScaleLin; // Range: 0 to 1.
    /**
     * Tone amplitude from the newest RSSI. MagRssiUpdate writes it and the tone thread reads it
     * for every sample, so a change is heard within the next 1000-sample block.
     */
    public float AudioScale; // Range: 0 to 1.
    private boolean MuteSearchAudio = false;
    /**
     * Cleared while UpdateSettingsDisplayed sets the MAG and ELF switches from the device, so
     * their listeners do not send that same state back as commands.
     */
    private boolean PermitUpdateSettings = true;

    private boolean ELF1_State;

    /**
     * Memory for ELF bins 1 to 3 in LocalDetectorState. UNINITIALIZED means the settings have not
     * been read yet, and until all three entries are seeded by UpdateSettingsDisplayed the ELF
     * switch sends nothing.
     */
    public enum DetectState {UNINITIALIZED, ON, OFF};

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 1555 is the request code passed to requestPermissions in onCreate. Both storage flags
        // follow only the first result, although both permissions were requested together.
        switch (requestCode) {
            case 1555: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "Storage  permission granted.");
                    WriteStorageGranted = true;
                    ReadStorageGranted = true;
                } else {
                    Log.d(TAG, "Storage permission denied.");
                    WriteStorageGranted = false;
                    ReadStorageGranted = false;
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        //PIGV2 - Screen Size Check Prior to Loading Layout
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Physical size comes from pixels over dpi on each axis. For example, 1080x1920 at 400 dpi
        // gives 2.7 by 4.8 inches, a 5.51-inch diagonal, which UpdateSettingsDisplayed treats as
        // the smallest layout tier.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ScreenHeightPixels = displayMetrics.heightPixels;
        ScreenWidthPixels = displayMetrics.widthPixels;
        ScreenHeightInch = 1.0f*ScreenHeightPixels/displayMetrics.ydpi;
        ScreenWidthInch = 1.0f*ScreenWidthPixels/displayMetrics.xdpi;
        ScreenSizeInch =(float)Math.sqrt(ScreenHeightInch*ScreenHeightInch+ScreenWidthInch*ScreenWidthInch);


        // Called before setContentView inflates the chart surfaces.
        SciChartLicense.Verify();
        
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Prevent screen from dimming or locking.
        setContentView(R.layout.emrx_activity_plots);
//PIGDroid - Check and Get Write Permissions
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Each permission already granted sets its flag now. If either is absent, both are
        // requested and onRequestPermissionsResult sets the flags later; until then
        // ReadDiskToGetList shows a toast instead of reading.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "Requesting external storage write.");

        }
        else{
            WriteStorageGranted=true;
        }
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "Requesting external storage write.");

        }
        else{
            ReadStorageGranted=true;
        }
        if((!WriteStorageGranted) || (!ReadStorageGranted)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1555);
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Realtime Plots");
        getSupportActionBar().setSubtitle("");

        m_detection_line_pen = new SolidPenStyle(Color.GREEN, true, 2, null);
        
        m_no_plots_text = (TextView)findViewById(R.id.no_plots_text);
        // Tapping the empty-state text opens the same plot selection dialog as the menu item.
        m_no_plots_text.setOnClickListener(new View.OnClickListener(){
           @Override
            public void onClick(View v){
                ShowDialogSelectPlots();
            }
        });
        
        m_mag_timeseries_view = (View)findViewById(R.id.plot_mag_timeseries_layout);
        m_mag_timeseries_chart = (SciChartSurface)findViewById(R.id.plot_mag_timeseries_chart);
        // Each Setup call adds axes and series to a surface from the layout. It must run before
        // that surface joins the group below and before any update method fills its series.
        SetupChartMagTimeseries();
    
    
        //SciSurface for Mag Rssi
        m_mag_rssi_view = (View)findViewById(R.id.plot_mag_rssi_layout);
        m_mag_rssi_chart = (SciChartSurface)findViewById(R.id.plot_mag_rssi_chart);
        SetupChartMagRssi();
        
        m_mag_spectrum_view = (View)findViewById(R.id.plot_mag_spectrum_layout);
        m_mag_spectrum_chart = (SciChartSurface)findViewById(R.id.plot_mag_spectrum_chart);
        m_mag_spectrum_legend = (SciChartHeatmapColourMap)findViewById(R.id.plot_mag_spectrum_legend);
        SetupChartMagSpectrum();

        //PIGDroid - PIGV2 PSG Table
        m_PassageTable = (TableLayout)findViewById(R.id.PSgTable);
        
            
        m_mag_bfsk32b_pressure_view = (View)findViewById(R.id.mag_bfsk32b_pressure_layout);
        m_mag_bfsk32b_pressure_chart = (SciChartSurface)findViewById(R.id.mag_bfsk32b_pressure_chart);
        m_mag_bfsk32b_pressure_text = (TextView)findViewById(R.id.mag_bfsk32b_pressure_text);
        // The pressure chart and its series are only created when BFSK is true; every pressure
        // handler checks the same flag first.
        if (BFSK) {
            m_mag_bfsk32b_pressure_text.setText(""); // Clear any previous value.
            SetupChartMagBfsk32bPressure();
        }
        
        
        
        m_geo_timeseries_view = (View)findViewById(R.id.plot_geo_timeseries_layout);
        m_geo_timeseries_chart = (SciChartSurface)findViewById(R.id.plot_geo_timeseries_chart);
        SetupChartGeoTimeseries();
        
        // Group the charts so their axes line up vertically.
        m_chart_group.addSurfaceToGroup(m_mag_timeseries_chart);
        m_chart_group.addSurfaceToGroup(m_mag_rssi_chart);
        m_chart_group.addSurfaceToGroup(m_mag_spectrum_chart);
        m_chart_group.addSurfaceToGroup(m_geo_timeseries_chart);
        if (BFSK) {
            m_chart_group.addSurfaceToGroup(m_mag_bfsk32b_pressure_chart);
        }
        
    
        // setMax must come before the first SetTimespan, which converts the span back to progress
        // on this scale.
        m_timespan_seekbar = (SeekBar)findViewById(R.id.seekBar);
        m_timespan_seekbar.setMax(TIMESPAN_SEEK_MAX);

        m_timespan_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Inverse of the conversion in SetTimespan: progress 500000 gives the square
                    // root of 43200, about 207.8, which rounds to 208 s. Only user drags are
                    // handled, so the setProgress call inside SetTimespan does not loop back here.
                    double t_span = Math.pow((double)MAX_TIMESPAN, (double)progress / TIMESPAN_SEEK_MAX);
                    SetTimespan((int)Math.round(t_span));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        //PIGV2 - UI Layout Reference Bindings to Code
                SearchModeOnOff = findViewById(R.id.SearchSw);
        			MuteSearchSw = findViewById(R.id.MuteSearchSw);
					// Checking this switch starts the tone and unchecking it stops the tone;
					// ShowSearchMode unchecks it on entry.
					MuteSearchSw.setOnCheckedChangeListener(
     					     new CompoundButton.OnCheckedChangeListener() {
         						  @Override
					          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         					      if (isChecked) {
        	 					     onPlayClicked();
        					    	  } else {
											onStopClicked();
						        }
          						}
     					});
                SearchModeOnOff.setText("Search");
                SearchModeOnOff.setTextOff("Search Off");
                SearchModeOnOff.setTextOn("Search ON");
                SearchModeOnOff.setTextSize(8);
                // Enters or leaves search mode according to the new switch state.
                SearchModeOnOff.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SearchModeClicked(isChecked);
                            }
                        });
                MagEnSwitch = findViewById(R.id.MagEnSwitch);
                // Sends enable or disable for the magnetic bin unless the change came from
                // UpdateSettingsDisplayed. In both cases the displayed settings are re-read a
                // second later through m_SettingsRefresh.
                MagEnSwitch.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(m_state_service == null){
                                    return;
                                }
                                ApexAgmState agm = m_state_service.GetApexAgm();
                                if(isChecked){
                                    if(PermitUpdateSettings) agm.EnableMagneticBin();
                                }
                                else{
                                    if(PermitUpdateSettings) agm.DisableMagneticBin();
                                }
                                Log.w(TAG,"Waiting Settings Update...");
                                buttonView.postDelayed(m_SettingsRefresh, 1000);
                            }
                        });
                ElfEnSwitch = findViewById(R.id.ElfEnSwitch);
                // Turning ELF off first records which of bins 1 to 3 were enabled and then
                // disables all three. Turning it on re-enables only the recorded bins, or bin 1
                // alone when none was recorded. UpdateSettingsDisplayed unchecks the switch only
                // when all three bins are already off, so it records all OFF and the next check
                // re-enables bin 1.
                ElfEnSwitch.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(m_state_service == null){
                                return;
                            }
                            // Until UpdateSettingsDisplayed has seeded all three entries, a toggle
                            // changes only the switch itself.
                            if(LocalDetectorState[1] == DetectState.UNINITIALIZED) return;
                            if(LocalDetectorState[2] == DetectState.UNINITIALIZED) return;
                            if(LocalDetectorState[3] == DetectState.UNINITIALIZED) return;

                            ApexAgmState agm = m_state_service.GetApexAgm();


                            if(isChecked){
                                if(PermitUpdateSettings) {
                                    if(LocalDetectorState[1] == DetectState.ON) agm.EnbleFreqBin(1);
                                    if(LocalDetectorState[2] == DetectState.ON) agm.EnbleFreqBin(2);
                                    if(LocalDetectorState[3] == DetectState.ON) agm.EnbleFreqBin(3);
                                
                                    //Check Atleast One ELF Enabled, else Re-Enable ELF1
                                    if((LocalDetectorState[1] == DetectState.OFF) && (LocalDetectorState[2] == DetectState.OFF) && (LocalDetectorState[3] == DetectState.OFF)) agm.EnbleFreqBin(1);
                                }
                            }
                            else{
                                //Disable all ELFs regardless of last 'User' state, but first set last 'User' state
                                if(m_state_service.GetApexAgm().GetSettings().enb_bins[1] == true) LocalDetectorState[1] = DetectState.ON;
                                else LocalDetectorState[1] = DetectState.OFF;

                                if(m_state_service.GetApexAgm().GetSettings().enb_bins[2] == true) LocalDetectorState[2] = DetectState.ON;
                                else LocalDetectorState[2] = DetectState.OFF;

                                if(m_state_service.GetApexAgm().GetSettings().enb_bins[3] == true) LocalDetectorState[3] = DetectState.ON;
                                else LocalDetectorState[3] = DetectState.OFF;
                                if(PermitUpdateSettings) {
                                    agm.DisableFreq(1);
                                    agm.DisableFreq(2);
                                    agm.DisableFreq(3);
                                }
                            }
                            // Settings are re-read one second after the command, without
                            // holding the UI thread meanwhile.
                            Log.w(TAG,"Waiting Settings Update...");
                            buttonView.postDelayed(m_SettingsRefresh, 1000);
                        }
                    });
                // Audio on or off is sent both as a device setting and to the geophone audio
                // manager. This listener does not check PermitUpdateSettings, so when
                // UpdateSettingsDisplayed changes the switch state, the command is sent as well.
                GeoAudioenSwitch = findViewById(R.id.GeoAudioEnSw);
                GeoAudioenSwitch.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(m_state_service == null){
                                    return;
                                }
                                ApexAgmState agm = m_state_service.GetApexAgm();
                                if(isChecked){
                                    agm.AudioEnable(true);
                                    agm.GetManagerGeophoneAudio().EnableAudio();
                                }
                                else{
                                    agm.AudioEnable(false);
                                    agm.GetManagerGeophoneAudio().DisableAudio();
                                }
                            }
                        });
                RecordEnSwitch = findViewById(R.id.RecordSw);
                RecordEnSwitch.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(m_state_service == null){
                                    return;
                                }
                                m_state_service.GetApexAgm();
                            }
                        });
                PauseButton = findViewById(R.id.PauseButton);
                // Pausing skips chart and table updates in HandleAction and UpdateUi; streaming is
                // not stopped here.
                PauseButton.setOnCheckedChangeListener(
                       new CompoundButton.OnCheckedChangeListener() {
                           @Override
                           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                               if(isChecked){
                                   PausePlots = true;
                               }
                               else{
                                   PausePlots = false;
                               }
                           }
                       });

                UTCSwitch = findViewById(R.id.UTCSw);
                // Switching the time base relabels the table header, rebuilds the rows and then
                // shifts the clock text. UpdatePassageList must run first because it recomputes
                // TimeOffset, which UpdateTimeOnUTCSwitch reads.
                UTCSwitch.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked){
                                    DisplayUTCTime = true;
                                    m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(0);
                                    TextView tv = (TextView) m_PassageRow1.getChildAt(1);
                                    tv.setText("Passage Time - UTC");
                                    UpdatePassageList();
                                    UpdateTimeOnUTCSwitch();
                                }
                                else{
                                    DisplayUTCTime = false;
                                    m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(0);
                                    TextView tv = (TextView) m_PassageRow1.getChildAt(1);
                                    tv.setText("Passage Time - Local");
                                    UpdatePassageList();
                                    UpdateTimeOnUTCSwitch();
                                }
                            }
                        });
                GeoVolumeSlider = findViewById(R.id.GeoVolumeBar);
                // Progress is bucketed into four gains: 0 to 25 sets 0 dB, 26 to 50 sets 20 dB, 51
                // to 75 sets 40 dB and 76 to 100 sets 60 dB. The setProgress calls in
                // UpdateSettingsDisplayed pass fromUser false and send nothing.
                GeoVolumeSlider.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if(fromUser){
                                    if(m_state_service == null){
                                        return;
                                    }
                                    ApexAgmState agm = m_state_service.GetApexAgm();
                                    if(progress<=25){agm.GetManagerGeophoneAudio().SetGain_dB(0);}
                                    else if(progress<=50){agm.GetManagerGeophoneAudio().SetGain_dB(20);}
                                    else if(progress<=75){agm.GetManagerGeophoneAudio().SetGain_dB(40);}
                                    else if(progress<=100){agm.GetManagerGeophoneAudio().SetGain_dB(60);}
									UpdateSettingsDisplayed();
                                }
                            }
                            @Override public void onStartTrackingTouch(SeekBar seekBar) {


                            }
                            @Override public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                // Status texts filled by UpdateSettingsDisplayed and the per-update helpers;
                // ShowSearchMode hides most of them.
                MagSensText = findViewById(R.id.MagSensetxt);
                ELFSensText = findViewById(R.id.ElfSensTxt);
                CellSigTxt = findViewById(R.id.CellSigTxt);
                BattTxt = findViewById(R.id.BatteryTxt);
                ElfFreqsTxt = findViewById(R.id.ELFfreqsTxt);
                TimeTxt = findViewById(R.id.TimeTxt);
                PulseModeTxt = findViewById(R.id.PulseModeTxt);

        // First sync. It returns at once while the service or AGM is unavailable, and StateUpdate
        // calls it again later.
        UpdateUi();
    }
    
    /**
     * Posted one second after a MAG or ELF switch change, so the device has time to apply the
     * command before the switches and texts are read back.
     */
    Runnable m_SettingsRefresh = new Runnable()
    {
        public void run()
        {
            // The screen may have closed, and the device gone, during the wait.
            if (!isDestroyed()) UpdateSettingsDisplayed();
        }
    };

    /**
     * Background generator for the search tone: a 1 kHz sine at 8000 samples per second, 8 samples
     * per cycle, written in blocks of 1000 samples (125 ms). It runs until stopTone sets m_stop.
     */
    Runnable m_ToneGenerator = new Runnable()
    {
        public void run()
        {
            // Lowers the priority of the blocking write loop relative to the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            short samples[] = new short[1000];
            while(!m_stop){
                for(int i=0; i<1000; i++){
                    // toneidx carries over across blocks and across starts, which keeps the phase
                    // continuous. With AudioScale 1 the peak is 32766, just inside the 16-bit
                    // range; with AudioScale 0 the block is silent.
                    samples[i] = (short)(32766*AudioScale*Math.sin(2*3.14159*toneidx*1000/8000)) ;
                    toneidx++;
                }
                // In stream mode, write blocks until the track has room, which paces the loop to
                // playback.
                m_audioTrack.write(samples,0,1000);
            }

        }
    };
    /**
     * Tells the device plotting has stopped, ends the stream started in UpdateUi and stops the
     * tone.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Plot state and streaming are only stopped while the device is still reachable; the tone
        // is stopped in every case.
        if (m_state_service != null && m_state_service.GetApexAgm() != null) {
            m_state_service.GetApexAgm().UpdatePlotState(false);
            m_state_service.GetApexAgm().StopStreaming();
        }
        stopTone();
        count = 0;

        super.onDestroy();
    }
    
    @Override
    protected void FilterAdditionalIntents(IntentFilter filter) {
        // Each action here needs a branch in HandleAction to be drawn; the pressure action is
        // registered only when BFSK is true.
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_TIMESERIES_UPDATE");
        filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE");
        if (BFSK) {
            filter.addAction("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_BFSK32B_PRESSURE_DATA_UPDATE");
        }
    }
    
	//PIGV2 - Menu on Activity Class. Needed by Android - Specifies Menu File
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plots, menu);
        
        // The plot selection item appears only when connected to an AGM. UpdateUi ends with
        // invalidateOptionsMenu, so this check runs again after each state change.
        MenuItem item = menu.findItem(R.id.action_select_plots);
        if (m_state_service != null && m_state_service.GetState() == StateService.State.CONNECTED && m_state_service.GetApexAgm() != null) {
            item.setVisible(true);
        }
        else {
            item.setVisible(false);
        }
        
        return true;
    }


    public void SearchModeClicked(boolean checked) {
    	if(checked){
    		ShowSearchMode();
    	}
    	else{			
    		HideSearchMode();
    	}
    }

    //PIGV2 - Menu on Activity Class. Needed by Android - Specifies What Happens - If Clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_select_plots) {
            ShowDialogSelectPlots();
            return true;
        }

        if (id == R.id.action_about) {
            AboutDialog dialog = new AboutDialog(this);
            dialog.show();
            return true;
        }

        // Unhandled items are also reported as consumed.
        return true;
    }
    

    /**
     * Stores the span even without a service. With a service, it sets the minimum buffer span on
     * each data manager, moves the left edge of the x range to minus the span and moves the seek
     * bar to match.
     */
    private void SetTimespan(int timespan) {
        m_timespan = timespan;
        
        if (m_state_service == null) return;
        ApexAgmState agm = m_state_service.GetApexAgm();
        
        agm.GetManagerMagneticTimeseries().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerRawTimeseries().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerELFRealTimeseries().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerELFImagTimeseries().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerMagneticRssi().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerMagneticSpectrum().SetMinTimespan(Math.round(m_timespan));
        agm.GetManagerGeophoneTimeseries().SetMinTimespan(Math.round(m_timespan));
        if (BFSK) {
            agm.GetManagerBfsk32bPressureReceiver().SetMinTimespan(Math.round(m_timespan));
        }
        
        // For a 30 s span, the window becomes -30 to 0.
        m_x_range.setMin(-(double)m_timespan);
        
        // Log-scale inverse of the seek bar listener: 30 s gives 1000000*ln 30/ln 43200, about
        // 318650; 1 s gives 0 and 43200 s gives 1000000.
        int progress = (int)Math.round(TIMESPAN_SEEK_MAX * Math.log((double)m_timespan) / Math.log(MAX_TIMESPAN));
        m_timespan_seekbar.setProgress(progress);
    }
    
    @Override
    protected void StateUpdate() {
        UpdateUi();
    }

    /**
     * Refreshes plot visibility, axes and threshold lines from the device settings. It does
     * nothing without a service or AGM device, or while paused.
     */
    private void UpdateUi() {
        if (m_state_service == null) {
            return;
        }
        if(PausePlots == true) return;
		ApexAgmState agm = m_state_service.GetApexAgm();
		if(agm == null){
            return;
        }
        // The passage table and settings texts are refreshed first, so the device state is shown
        // even when no chart is enabled.
        UpdatePassageList();
        UpdateSettingsDisplayed();
		
		getSupportActionBar().setSubtitle(agm.GetItf().name);
		
		// Update view visibility settings from unit.
        m_mag_timeseries_en = agm.GetSettings().RawMagON;
        // The device settings are the source of all four plot flags, so any local change made
        // before this call is replaced by what the device reports.
        m_mag_rssi_en = agm.GetSettings().RSSION;
        m_mag_spectrum_en = agm.GetSettings().spectrogramON;
        m_geo_timeseries_en = agm.GetSettings().GEOON;

		// Applies DEFAULT_TIMESPAN on the first pass only; later calls keep the user's span.
		if (m_timespan < 0) {
            SetTimespan(DEFAULT_TIMESPAN);
        }
        
        
		// With no plot enabled, the hint text takes the place of the timespan bar, and tapping it
		// opens the selection dialog.
		if (!m_mag_timeseries_en && !m_mag_rssi_en && !m_mag_spectrum_en && !m_geo_timeseries_en) {
		    m_no_plots_text.setVisibility(View.VISIBLE);
		    m_timespan_seekbar.setVisibility(View.GONE);
		}
		else {
		    m_no_plots_text.setVisibility(View.GONE);
		    m_timespan_seekbar.setVisibility(View.VISIBLE);
		}
        
        // Marks plotting active on every sync. Streaming itself starts only on the first sync,
        // guarded by count, which onDestroy resets after stopping the stream.
        m_state_service.GetApexAgm().UpdatePlotState(true);
        
        //PIGV2 - Start Streaming (Once) On Activity Start
        if(count == 0){
            Log.v(TAG, "Count = 0 starting Streaming");
                m_state_service.GetApexAgm().StartStreaming();
                m_state_service.GetApexAgm().UpdatePlotState(true);
            count = 1;
        }
        else{
            Log.v(TAG, "Count Not = 0");
        }


        
        // Check for most visible plot on stack. Set that to the only plot to show x-axis labels.
        IAxis active_x_axis = null;
        
        // Every x axis loses its labels first. Then only the last enabled plot in the order below
        // gets them back, so the aligned stack shows a single time scale.
        SetTimeAxisVisible(m_mag_timeseries_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_rssi_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_mag_spectrum_chart.getXAxes().getDefault(), false);
        SetTimeAxisVisible(m_geo_timeseries_chart.getXAxes().getDefault(), false);
        
        
        if (m_mag_timeseries_en) {
            active_x_axis = m_mag_timeseries_chart.getXAxes().getDefault();
        }
        if (m_mag_rssi_en) {
            active_x_axis = m_mag_rssi_chart.getXAxes().getDefault();
        }
        if (m_mag_spectrum_en) {
            active_x_axis = m_mag_spectrum_chart.getXAxes().getDefault();
        }
        if (m_geo_timeseries_en) {
            active_x_axis = m_geo_timeseries_chart.getXAxes().getDefault();
        }
        // When BFSK is set and the pressure plot is enabled, the pressure chart takes the labels
        // last.
        if (BFSK && m_mag_bfsk32b_pressure_en) {
            active_x_axis = m_mag_bfsk32b_pressure_chart.getXAxes().getDefault();
        }
        if (active_x_axis != null) {
            SetTimeAxisVisible(active_x_axis, true);
        }
        
        
        // Show/hide plots.
        m_mag_timeseries_view.setVisibility(m_mag_timeseries_en ? View.VISIBLE : View.GONE);
        if (m_mag_timeseries_en) {
            // Each enabled chart gets a new render surface on every sync; hidden charts keep
            // whatever surface they had.
            m_mag_timeseries_chart.setRenderSurface(new RenderSurface(this));
        }
        
        m_mag_rssi_view.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
        if (m_mag_rssi_en) {
            m_mag_rssi_chart.setRenderSurface(new RenderSurface(this));
        }
        
        m_mag_spectrum_view.setVisibility(m_mag_spectrum_en ? View.VISIBLE : View.GONE);
        if (m_mag_spectrum_en) {
            m_mag_spectrum_chart.setRenderSurface(new RenderSurface(this));
        }
        
        m_geo_timeseries_view.setVisibility(m_geo_timeseries_en ? View.VISIBLE : View.GONE);
        if (m_geo_timeseries_en) {
            m_geo_timeseries_chart.setRenderSurface(new RenderSurface(this));
        }
        
        
        if (BFSK) {
            m_mag_bfsk32b_pressure_view.setVisibility(
                m_mag_bfsk32b_pressure_en ? View.VISIBLE : View.GONE);
            // The pressure chart is the only one given an OpenGL surface, and it gets none while
            // disabled.
            m_mag_bfsk32b_pressure_chart.setRenderSurface((m_mag_bfsk32b_pressure_en ? new RenderSurfaceGL(this) : null));
        }
        else {
            m_mag_bfsk32b_pressure_view.setVisibility(View.GONE);
        }
        
        // For a centre frequency of 15 Hz, the two-line title ends in (@15Hz); a new centre chosen
        // in the dialog appears on the next sync.
        String rssi_title = String.format("    RSSI\n  (@%dHz)",
            m_state_service.GetApexAgm().GetManagerMagneticRssi().CenterFrequency());
        m_mag_rssi_chart.getYAxes().getDefault().setAxisTitle(rssi_title);

        //Update Threshold Lines on MAG Plot from 1st ELF Channel Only
        ELF1_sens_thresh = m_state_service.GetApexAgm().GetSettings().sensetivity[1];//Sens ID Same as Bin ID
        // Threshold lines follow ELF bin 1 only: its sensitivity level sets where the first line
        // sits, and its enable state decides whether the lines exist at all.
        ELF1_State = m_state_service.GetApexAgm().GetSettings().enb_bins[1];
        if(m_mag_rssi_en) {
            if (ELF1_State) {
                if (horizontalLineAnnotation == null) {
                    horizontalLineAnnotation = new HorizontalLineAnnotation(this);
                    horizontalLineAnnotation.setIsEditable(false);
                    SolidPenStyle colorLine = new SolidPenStyle(Color.parseColor("#0000FF"), false, (float) 2, null);
                    horizontalLineAnnotation.setStroke(colorLine);
                    horizontalLineAnnotation.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

                    // Sensitivity level to line height in dB: 0 gives -48, 1 gives -54, 2 gives
                    // -60, 3 gives -70, 4 gives -80, 5 and 6 give -90, and any other value gives
                    // -5. The level is read only when the line is created, so a new level shows
                    // only after the line has been removed by turning ELF bin 1 or the RSSI plot
                    // off.
                    if (ELF1_sens_thresh == 0) horizontalLineAnnotation.setY1(-48);
                    else if (ELF1_sens_thresh == 1) horizontalLineAnnotation.setY1(-54);
                    else if (ELF1_sens_thresh == 2) horizontalLineAnnotation.setY1(-60);
                    else if (ELF1_sens_thresh == 3) horizontalLineAnnotation.setY1(-70);
                    else if (ELF1_sens_thresh == 4) horizontalLineAnnotation.setY1(-80);
                    else if (ELF1_sens_thresh == 5) horizontalLineAnnotation.setY1(-90);
                    else if (ELF1_sens_thresh == 6) horizontalLineAnnotation.setY1(-90);
                    else horizontalLineAnnotation.setY1(-5);

                    HorizontalLineAnnotation[] line = {horizontalLineAnnotation};
                    Collections.addAll(m_mag_rssi_chart.getAnnotations(), line);

                    horizontalLineAnnotation.show();
                }
                if (horizontalLineAnnotation2 == null) {
                    // A second line at -72 dB is added only for levels 4 and 5, whose first line
                    // sits lower, at -80 or -90 dB.
                    if ((ELF1_sens_thresh == 4) || (ELF1_sens_thresh == 5)) {
                        horizontalLineAnnotation2 = new HorizontalLineAnnotation(this);
                        horizontalLineAnnotation2.setIsEditable(false);
                        SolidPenStyle colorLine = new SolidPenStyle(Color.parseColor("#FFD700"), false, (float) 2, null);
                        horizontalLineAnnotation2.setStroke(colorLine);
                        horizontalLineAnnotation2.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
                        horizontalLineAnnotation2.setY1(-72);

                        HorizontalLineAnnotation[] line = {horizontalLineAnnotation2};
                        Collections.addAll(m_mag_rssi_chart.getAnnotations(), line);

                        horizontalLineAnnotation2.show();
                    } else {
                        if (horizontalLineAnnotation2 != null) {
                            horizontalLineAnnotation2.detach();
                            horizontalLineAnnotation2 = null;
                        }
                    }
                } else {
                    if (horizontalLineAnnotation2 != null) {
                        horizontalLineAnnotation2.detach();
                        horizontalLineAnnotation2 = null;
                    }
                }
            } else {
                // With ELF bin 1 off, both lines are removed.
                if (horizontalLineAnnotation != null) {
                    horizontalLineAnnotation.detach();
                    horizontalLineAnnotation = null;
                }
                if (horizontalLineAnnotation2 != null) {
                    horizontalLineAnnotation2.detach();
                    horizontalLineAnnotation2 = null;
                }

            }
        }
        else{
            // With the RSSI plot hidden, both lines are removed, so they are rebuilt at the
            // current level when the plot returns.
            if (horizontalLineAnnotation != null) {
                horizontalLineAnnotation.detach();
                horizontalLineAnnotation = null;
            }
            if (horizontalLineAnnotation2 != null) {
                horizontalLineAnnotation2.detach();
                horizontalLineAnnotation2 = null;
            }
        }
        // Makes onCreateOptionsMenu run again so the menu item visibility matches the new state.
        invalidateOptionsMenu();
    }

    /**
     * Set an axis visible or invisible by changing the axis title and whether or not to draw the labels.
     */
     private void SetTimeAxisVisible(IAxis axis, boolean visible) {
        axis.setAxisTitle(visible ? "Time (s)" : "");
        axis.setDrawLabels(visible);
    }

    private void ShowSearchMode(){

		// Search mode uses a fixed one-minute window and shows only the RSSI plot.
		SetTimespan(60);
        
        // If the switch was on, unchecking it fires its listener, which stops a running tone, so
        // search mode starts silent.
        MuteSearchSw.setChecked(false);
        
        MuteSearchSw.setVisibility(View.VISIBLE);
        MagSensText.setVisibility(View.GONE);
        ELFSensText.setVisibility(View.GONE);
        CellSigTxt.setVisibility(View.GONE);
        BattTxt.setVisibility(View.GONE);
        ElfFreqsTxt.setVisibility(View.GONE);

		m_mag_timeseries_en = false;
        m_mag_rssi_en = true;
        m_geo_timeseries_en = false;
        m_mag_spectrum_en = false;
        m_state_service.GetApexAgm().GetManagerMagneticRssi();
        // A narrower -85 to -20 dB view for searching; HideSearchMode restores -110 to 0.
        m_mag_rssi_chart.getYAxes().getDefault().setVisibleRange(new DoubleRange(-85.0, -20.0));
        // Sends the plot choice to the device before UpdateUi, which reads the flags back from the
        // device settings.
        m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
        
        UpdateUi();

    }
    private void HideSearchMode(){
    
		SetTimespan(60);

		MuteSearchSw.setVisibility(View.GONE);
        MagSensText.setVisibility(View.VISIBLE);
        ELFSensText.setVisibility(View.VISIBLE);
        CellSigTxt.setVisibility(View.VISIBLE);
        BattTxt.setVisibility(View.VISIBLE);
        ElfFreqsTxt.setVisibility(View.VISIBLE);
        // Makes the passage scroll area visible when leaving search mode.
        ScrollView PsgScroll = (ScrollView)findViewById(R.id.PsgScroll);
        PsgScroll.setVisibility(View.VISIBLE);
        
		m_mag_timeseries_en = true;
        m_mag_rssi_en = true;
        m_geo_timeseries_en = true;
        m_mag_spectrum_en = true;
        m_state_service.GetApexAgm().GetManagerMagneticRssi();
        m_mag_rssi_chart.getYAxes().getDefault().setVisibleRange(new DoubleRange(-110.0, 0.0));
        m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
		
		// Stops the tone directly, because the mute switch is only hidden here and keeps its
		// checked state.
		stopTone();
        
        UpdateUi();

    }
    /**
     * Builds the plot selection dialog from the current span, flags and RSSI centre. Each control
     * applies its change immediately, so the dialog has no confirm step.
     */
    private void ShowDialogSelectPlots() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.agm_dialog_plot_select, null);
        builder.setView(view);
        
        
        ScrollView PsgScroll = (ScrollView)findViewById(R.id.PsgScroll);
        PsgScroll.setVisibility(View.VISIBLE);
        NumberPicker timespan_picker = (NumberPicker)view.findViewById(R.id.timespan_picker);
        timespan_picker.setMinValue(0);
        timespan_picker.setMaxValue(PRESET_TIMESPANS.length-1);
        String[] timespan_values = new String[PRESET_TIMESPANS.length];
        int cur_preset_index = 0;
        for (int n=0; n<PRESET_TIMESPANS.length; n++) {
            timespan_values[n] = PRESET_TIMESPANS_LABEL[n];
            // Picks the largest preset not above the current span: 30 s selects index 1 (10
            // Seconds), and any span under 1 s selects index 0.
            if (m_timespan >= PRESET_TIMESPANS[n]) cur_preset_index = n;
        }
        timespan_picker.setDisplayedValues(timespan_values);
        timespan_picker.setValue(cur_preset_index);
        timespan_picker.setValue(cur_preset_index);
        timespan_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A picker change applies the exact preset span.
                SetTimespan(PRESET_TIMESPANS[newVal]);
            }
         });
        
        
        Switch mag_timeseries_switch = (Switch)view.findViewById(R.id.mag_timeseries_switch);
        mag_timeseries_switch.setChecked(m_mag_timeseries_en);
        mag_timeseries_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean en) {
                m_mag_timeseries_en = en;
                // Each plot switch sends all four flags to the device and then resyncs, and
                // UpdateUi reads them back from the device settings.
                m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
                UpdateUi();
            }
        });
        
	    NumberPicker mag_freq_picker = (NumberPicker)view.findViewById(R.id.mag_rssi_freq_picker);
        // Picker values are the centre frequency in Hz, from 10 to 30. The 21 labels must match
        // the max - min + 1 entries of the picker.
        mag_freq_picker.setMinValue(10);
        mag_freq_picker.setMaxValue(30);
        String[] freq_values = new String[21];
        for (int n=0; n<freq_values.length; n++) freq_values[n] = String.format("%d Hz", n+10);
        mag_freq_picker.setDisplayedValues(freq_values);
        mag_freq_picker.setValue(m_state_service.GetApexAgm().GetManagerMagneticRssi().CenterFrequency());
        mag_freq_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The new centre shows in the RSSI title on the next UpdateUi.
                m_state_service.GetApexAgm().GetManagerMagneticRssi().SetCenterFrequency(newVal);
            }
         });
        // The frequency picker is shown only while the RSSI plot is on, and it follows the RSSI
        // switch.
        mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
        
	    Switch mag_rssi_switch = (Switch)view.findViewById(R.id.mag_rssi_switch);
        mag_rssi_switch.setChecked(m_mag_rssi_en);
        mag_rssi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean en) {
                m_mag_rssi_en = en;
                m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
                mag_freq_picker.setVisibility(m_mag_rssi_en ? View.VISIBLE : View.GONE);
                UpdateUi();
            }
        });
        
        
        Switch mag_spectrum_switch = (Switch)view.findViewById(R.id.mag_spectrum_switch);
        mag_spectrum_switch.setChecked(m_mag_spectrum_en);
        mag_spectrum_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean en) {
                m_mag_spectrum_en = en;
                m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
                UpdateUi();
            }
        });
        
        
        Switch bfsk32b_pressure_switch = (Switch)view.findViewById(R.id.mag_bfsk32b_pressure_switch);
        if (BFSK) {
            // The pressure switch changes only the local flag; it sends nothing to the device.
            bfsk32b_pressure_switch.setChecked(m_mag_bfsk32b_pressure_en);
            bfsk32b_pressure_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean en) {
                    m_mag_bfsk32b_pressure_en = en;
                    UpdateUi();
                }
            });
        } else {
            bfsk32b_pressure_switch.setVisibility(View.GONE);
        }
        
        
        Switch geo_timeseries_switch = (Switch)view.findViewById(R.id.geo_timeseries_switch);
        geo_timeseries_switch.setChecked(m_geo_timeseries_en);
        geo_timeseries_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean en) {
                m_geo_timeseries_en = en;
                m_state_service.GetApexAgm().SetPlotSettings(m_mag_timeseries_en, m_mag_rssi_en, m_mag_spectrum_en, m_geo_timeseries_en);
                UpdateUi();
            }
        });
        
        
        builder.show();
        
    }
    
    @Override
    protected void HandleAction(String action) {
        // Time, battery and cell texts refresh at the rate of magnetic timeseries broadcasts, and
        // only while not paused.
        if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_TIMESERIES_UPDATE")) {
            if(PausePlots == false) {
                UpdateTime();
                UpdateBattery();
                UpdateConnection();
                MagTimeseriesUpdate();
            }
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_RSSI_UPDATE")) {
            if(PausePlots == false) MagRssiUpdate();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_SETTING_UPDATE")) {
            if(PausePlots == false) MagSpectrumSettingUpdate();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_SPECTRUM_DATA_UPDATE")) {
            if(PausePlots == false) MagSpectrumDataUpdate();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_GEO_TIMESERIES_UPDATE")) {
            if(PausePlots == false) GeoTimeseriesUpdate();
        }
        else if (action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_PASSAGE_LIST_UPDATE")) {
            if(PausePlots == false) UpdatePassageList();
        }
        else if (BFSK && action.equals("com.talvatra.pigview.StateService.ACTION_EMRX_MAG_BFSK32B_PRESSURE_DATA_UPDATE")) {
            if(PausePlots == false) MagBfsk32bPressureUpdate();
        }
    }
    
    /**
     * Redraws the three magnetic bands from their managers and rescales the y axis symmetrically
     * around zero; it does nothing while the plot is disabled.
     */
    private void MagTimeseriesUpdate() {
        if (!m_mag_timeseries_en) return;
        
        
        // One slot per renderable series on this chart, indexed in the order mag, elf, raw in
        // which SetupChartMagTimeseries added them.
        final int nseries = 3;
        float[] max_y_value = new float[nseries];
        float[] min_y_value = new float[nseries];
        for (int n=0; n<nseries; n++) {
            max_y_value[n] = -1e9f;
            min_y_value[n] = 1e9f;
        }
        float max_abs_y_value = -1e9f;
            
            
        IAxis y_axis = m_mag_timeseries_chart.getYAxes().getDefault();
        
        EmrxManagerTimeseries man_mag = m_state_service.GetApexAgm().GetManagerMagneticTimeseries();
        EmrxManagerTimeseries man_real = m_state_service.GetApexAgm().GetManagerELFRealTimeseries();
        EmrxManagerTimeseries man_imag = m_state_service.GetApexAgm().GetManagerELFImagTimeseries();
        EmrxManagerTimeseries man_raw = m_state_service.GetApexAgm().GetManagerRawTimeseries();
        
        // Suspends redraws while the three series are cleared and refilled, so after dispose a
        // single frame shows the finished data.
        UpdateSuspender us = new UpdateSuspender(m_mag_timeseries_chart);
        
        m_mag_timeseries_series.clear();
        m_elf_real_timeseries_series.clear();
        m_raw_timeseries_series.clear();
        
        
        for(int n=0; n<man_mag.Values().size(); n++) {
            // Each point is a band from lo to hi at time TimeRef(n). A manager's TimeRef and
            // Values are read at the same index, so they must have equal lengths.
            m_mag_timeseries_series.append(man_mag.TimeRef().get(n), man_mag.Values().get(n).hi, man_mag.Values().get(n).lo);
        }
        for(int n=0; n<man_real.Values().size(); n++) {
            // The band pairs hi from the real-part manager with lo from the imaginary-part manager
            // at the same index, so the imaginary buffer must hold at least as many values as the
            // real one.
            m_elf_real_timeseries_series.append(man_real.TimeRef().get(n), man_real.Values().get(n).hi, man_imag.Values().get(n).lo);
        }
        for(int n=0; n<man_raw.Values().size(); n++) {
            m_raw_timeseries_series.append(man_raw.TimeRef().get(n), man_raw.Values().get(n).hi, man_raw.Values().get(n).lo);
        }
        
        // Only series left visible, for example through the legend checkboxes, set the y scale,
        // which is the larger of max and -min over them.
        for (int n=0; n<m_mag_timeseries_chart.getRenderableSeries().size(); n++) {
            if (!m_mag_timeseries_chart.getRenderableSeries().get(n).getIsVisible()) continue;
            max_y_value[n] = (Float)m_mag_timeseries_chart.getRenderableSeries().get(n).getDataSeries().getYMax();
            min_y_value[n] = (Float)m_mag_timeseries_chart.getRenderableSeries().get(n).getDataSeries().getYMin();
            
            if (max_y_value[n] > max_abs_y_value) max_abs_y_value = max_y_value[n];
            if (-min_y_value[n] > max_abs_y_value) max_abs_y_value = -min_y_value[n];
        }

        // A zero peak becomes 0.1, so the axis range is never empty.
        if (max_abs_y_value < 0) max_abs_y_value = -max_abs_y_value;
        else if (max_abs_y_value == 0) max_abs_y_value = 0.1f;

        // Small peaks get triple padding and larger ones 10 percent. A peak of 0.02 gives -0.06 to
        // 0.06, and a peak of 0.8 gives -0.88 to 0.88.
        if (max_abs_y_value < 5.0e-2) {
            y_axis.setVisibleRange(new DoubleRange(-3.0*max_abs_y_value, 3.0*max_abs_y_value));
        } else {
            y_axis.setVisibleRange(new DoubleRange(-1.1*max_abs_y_value, 1.1*max_abs_y_value));
        }

        us.dispose();
    }


    /**
     * The clock text is built without zero padding, for example 9:5:7 DEVICE TIME, and
     * UpdateTimeOnUTCSwitch parses exactly this form.
     */
    private void UpdateTime() {
        LocalDateTime localTime = LocalDateTime.now();
        LocalDateTime utcTime = LocalDateTime.now( ZoneOffset.UTC );
        if(DisplayUTCTime == false){

            TimeTxt.setText(localTime.getHour() + ":" + localTime.getMinute() + ":" + localTime.getSecond() + " DEVICE TIME");
        }
        else{

            // UTC mode shows the UTC wall clock but keeps the DEVICE TIME suffix.
            TimeTxt.setText(utcTime.getHour() + ":" + utcTime.getMinute() + ":" + utcTime.getSecond() + " DEVICE TIME");
        }
    }


    /**
     * Shifts the displayed clock by TimeOffset minutes instead of reading the time again. The text
     * must hold H:M:S followed by a space, as UpdateTime writes it; any other text makes parseInt
     * throw.
     */
    private void UpdateTimeOnUTCSwitch() {

        Calendar cal = Calendar.getInstance();

        String timeString =TimeTxt.getText().toString();

        String[] strArray = timeString.split(":");
        // Splitting on ':' gives the hour, the minute and 'S DEVICE TIME'; the seconds are the
        // part before the first space.
        cal.set(Calendar.HOUR_OF_DAY,(Integer.parseInt(strArray[0])));
        cal.set(Calendar.MINUTE,(Integer.parseInt(strArray[1])));
        String tempString = strArray[2];



        String[] strArray2 = tempString.split(" ");
        cal.set(Calendar.SECOND, (Integer.parseInt(strArray2[0])));
        if(DisplayUTCTime == false){
            // Shifting by minutes through Calendar wraps past midnight. With offset 300,
            // "14:7:30" becomes 19:7:30 when switching to UTC and back to 14:7:30 when switching
            // to local.
            cal.add(Calendar.MINUTE, -TimeOffset);
            TimeTxt.setText(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + " DEVICE TIME");

        }
        else{
            cal.add(Calendar.MINUTE, TimeOffset);
            TimeTxt.setText(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + " DEVICE TIME");
        }



    }

    private void UpdateConnection() {

        // Only a CellReport of exactly 1 counts as connected.
        if(m_state_service.GetApexAgm().GetSettings().CellReport == 1){
            CellSigTxt.setText("Cell Connected");
        }

        else{
            CellSigTxt.setText("NOT Connected");
        }
    }
    
    private void UpdateBattery() {

        // Battery reading to percent: reading/22 - 318, rounded and clamped to 1..100. For a
        // reading of 7810, 7810/22 = 355 and 355 - 318 gives 37%; for 9196 the result is exactly
        // 100.
        long BatPercent = Math.round( (m_state_service.GetApexAgm().GetSettings().Battery /22.0)-318.0);
        if(BatPercent>100){
            BatPercent = 100;
        }
        if(BatPercent<1){
            BatPercent = 1;
        }
        BattTxt.setText("Battery: " + BatPercent+"%");
    }

    /**
     * Applies screen-size text adjustments and sets every switch and status text from the device
     * settings. It also seeds LocalDetectorState entries 1 to 3 the first time through.
     */
    private void UpdateSettingsDisplayed() {

        int small_burger_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int large_burger_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, getResources().getDisplayMetrics());
        NumPassagesToDisplay = 5;
        // Below a 5.7-inch diagonal, labels are shortened, the header and five passage rows use
        // smaller text and four passages are shown. Between 5.7 and 7 inches, rows 0 to 5 use 12
        // sp and four passages are shown. Larger screens keep the layout sizes and show five
        // passages. The table must have at least six rows.
        if(ScreenSizeInch < 5.7) {
            MagEnSwitch.setText("MAG");
            ElfEnSwitch.setText("ELF  ");
            GeoAudioenSwitch.setText("GEO ");
            m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(0);
            TextView tv = (TextView) m_PassageRow1.getChildAt(0);
            tv.setTextSize(12);

            TextView tv2 = (TextView) m_PassageRow1.getChildAt(1);
            tv2.setTextSize(12);

            for (int i = 1; i < 1 + 5; i++) {
                m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(i);
                TextView tva = (TextView) m_PassageRow1.getChildAt(0);
                tva.setTextSize(10);

                TextView tv2a = (TextView) m_PassageRow1.getChildAt(1);
                tv2a.setTextSize(10);
            }
            TimeTxt.setTextSize(10);
            PauseButton.setTextSize(10);
            PauseButton.setMinimumHeight(large_burger_size);
            PauseButton.setMinimumHeight(small_burger_size);
            NumPassagesToDisplay =4 ;
        }
        else if(ScreenSizeInch < 7) {
            MagEnSwitch.setText("MAG");
            ElfEnSwitch.setText("ELF  ");
            GeoAudioenSwitch.setText("GEO ");
            for (int i = 0; i < 0 + 6; i++) {
                m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(i);
                TextView tv = (TextView) m_PassageRow1.getChildAt(0);
                tv.setTextSize(12);

                TextView tv2 = (TextView) m_PassageRow1.getChildAt(1);
                tv2.setTextSize(12);

            }
            TimeTxt.setTextSize(12);
            PauseButton.setTextSize(10);

            NumPassagesToDisplay = 4;

        }
        ApexAgmState agm = m_state_service.GetApexAgm();

        // Seeds each ELF bin memory from the device only once; after that, the ELF switch listener
        // keeps it current.
        if(LocalDetectorState[1] == DetectState.UNINITIALIZED) {
            if (agm.GetSettings().enb_bins[1]) LocalDetectorState[1] = DetectState.ON;
            else LocalDetectorState[1] = DetectState.OFF;
        }
        if(LocalDetectorState[2] == DetectState.UNINITIALIZED){
            if (agm.GetSettings().enb_bins[2]) LocalDetectorState[2] = DetectState.ON;
            else LocalDetectorState[2] = DetectState.OFF;
        }
        if(LocalDetectorState[3] == DetectState.UNINITIALIZED){
            if (agm.GetSettings().enb_bins[3]) LocalDetectorState[3] = DetectState.ON;
            else LocalDetectorState[3] = DetectState.OFF;
        }

        // Listeners of the MAG, record and ELF switches see PermitUpdateSettings false here and
        // send no commands. setChecked fires them only when the state actually changes.
        PermitUpdateSettings = false;
        if(agm.GetSettings().enb_bins[0]){
        	MagEnSwitch.setChecked(true);
        }
        else{
        	MagEnSwitch.setChecked(false);
        }
        if(agm.GetSettings().record_mode != 0){
        	RecordEnSwitch.setChecked(true);
        }
        else{
        	RecordEnSwitch.setChecked(false);
        }

        // ELF shows as on when any of bins 1 to 3 is enabled.
        if((!agm.GetSettings().enb_bins[1]) && (!agm.GetSettings().enb_bins[2]) && (!agm.GetSettings().enb_bins[3])){
                ElfEnSwitch.setChecked(false);
        }
        else{
                ElfEnSwitch.setChecked(true);
        }

        // Restored before the audio switch is set, because that listener does not check the flag
        // and sends audio on or off when its state changes.
        PermitUpdateSettings = true;
        if(agm.GetSettings().Audio_enable){
        	GeoAudioenSwitch.setChecked(true);
        }
        else{
        	GeoAudioenSwitch.setChecked(false);
        }
        
        
        // Gain to slider position: 0 dB sets a quarter of the maximum, 20 dB half, 40 dB three
        // quarters, and any other gain the full bar. With a maximum of 100 these land on 25, 50,
        // 75 and 100, which the slider listener maps back to the same gains.
        if(agm.GetManagerGeophoneAudio().GetGain_dB() == 0) {
            GeoVolumeSlider.setProgress((int) (GeoVolumeSlider.getMax() * (1 / (float) 4)));
        }
        else if(agm.GetManagerGeophoneAudio().GetGain_dB() == 20){
            GeoVolumeSlider.setProgress((int)(GeoVolumeSlider.getMax()*(2/(float)4)));
        }
        else if(agm.GetManagerGeophoneAudio().GetGain_dB() == 40){
            GeoVolumeSlider.setProgress((int)(GeoVolumeSlider.getMax()*(3/(float)4)));
        }
        else{
            GeoVolumeSlider.setProgress((int)(GeoVolumeSlider.getMax()*(4/(float)4)));
        }
        
        

    	// Levels 0 to 5 have names, and any other value shows U. High. The ELF text below uses
    	// sensitivity entry 1 on the same scale.
    	if(agm.GetSettings().sensetivity[0] == 0){
        	MagSensText.setText("MAG Sens: U. Low");
        }
        else if(agm.GetSettings().sensetivity[0] == 1){
        	MagSensText.setText("MAG Sens: V. Low");
        }
        else if(agm.GetSettings().sensetivity[0] == 2){
        	MagSensText.setText("MAG Sens: Low");
        }
        else if(agm.GetSettings().sensetivity[0] == 3){
        	MagSensText.setText("MAG Sens: Med");
        }
        else if(agm.GetSettings().sensetivity[0] == 4){
        	MagSensText.setText("MAG Sens: High");
        }
        else if(agm.GetSettings().sensetivity[0] == 5){
        	MagSensText.setText("MAG Sens: V. High");
        }
        else{
        	MagSensText.setText("MAG Sens: U. High");
        }
        if(agm.GetSettings().sensetivity[1] == 0){
        	ELFSensText.setText("ELF Sens: U. Low");
        }
        else if(agm.GetSettings().sensetivity[1] == 1){
        	ELFSensText.setText("ELF Sens: V. Low");
        }
        else if(agm.GetSettings().sensetivity[1] == 2){
        	ELFSensText.setText("ELF Sens: Low");
        }
        else if(agm.GetSettings().sensetivity[1] == 3){
        	ELFSensText.setText("ELF Sens: Med");
        }
        else if(agm.GetSettings().sensetivity[1] == 4){
        	ELFSensText.setText("ELF Sens: High");
        }
        else if(agm.GetSettings().sensetivity[1] == 5){
        	ELFSensText.setText("ELF Sens: V. High");
        }
        else{
        	ELFSensText.setText("ELF Sens: U. High");
        }
        if(agm.GetSettings().CellReport == 1){
        	CellSigTxt.setText("Cell Connected");
        }
        else{
        	CellSigTxt.setText("NOT Connected");
        }  
        // Same battery formula and clamping as UpdateBattery.
        long BatPercent = Math.round( (agm.GetSettings().Battery /22.0)-318.0);
        if(BatPercent>100){
        	BatPercent = 100;
        }
        if(BatPercent<1){
        	BatPercent = 1;
        }
        BattTxt.setText("Battery: " + BatPercent+"%");
        String freqs = "ELF Freqs: ";
        int i;

        // Lists the frequencies of the enabled ELF bins 1 to 3, truncated to whole numbers, for
        // example "ELF Freqs: 16 22 ".
        for(i=1; i<4; i++){
        	if(agm.GetSettings().enb_bins[i]){
        		freqs = freqs + (int)agm.GetSettings().freq_bins[i] + " ";
        	}
		}
        ElfFreqsTxt.setText(freqs);
        
		if(agm.GetSettings().FastPulsed){
			PulseModeTxt.setText("H. Speed ELF Pulsed ON");
		}
        else PulseModeTxt.setText(" ");
        
    }

    /**
     * Rebuilds AGMDescriptionList from the headers of .onl files in this unit's folder on external
     * storage. Without both storage permissions it only shows a toast and leaves the list
     * unchanged.
     */
    public void ReadDiskToGetList(){
        byte[] header = new byte[200];

        if(ReadStorageGranted && WriteStorageGranted) {
            String Folder = Environment.getExternalStorageDirectory() + "/ApexAgm/";
            //Get File

            long Serial = m_state_service.GetApexAgm().GetInfo().Serial_Unit_Number;
            // The folder name is the unit serial padded to five digits: serial 42 gives 00042, and
            // a serial of 10000 or more is used as is.
            StringBuilder sb = new StringBuilder(Folder);
            if(Serial<10) sb.append("0000");
            else if(Serial<100) sb.append("000");
            else if(Serial<1000) sb.append("00");
            else if(Serial<10000) sb.append("0");
            sb.append(Serial);

            File mydirectory = new File(sb.toString());

            // The folder is created if it does not exist; an empty or new folder leaves the list
            // empty.
            if (!mydirectory.exists()) {
                if(mydirectory.mkdirs()){
                    Log.v(TAG, "Directory made");
                }
                else{
                    Log.v(TAG, "Directory NOT made");
                }
            }

            //Get File contents into list
            // get all the files from a directory
            File[] fList = mydirectory.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getPath().endsWith(".onl");
                }
            });

            // The list is cleared and rebuilt on every call, and listFiles may return null, which
            // the loop treats as no files.
            AGMDescriptionList.clear();
            for (int i = 0; fList != null && i < fList.length; i++) {
                FileInputStream f = null;
                try {
                    f = new FileInputStream(fList[i]);
                    // A single read of up to 200 bytes. The fields parsed below take 44 bytes, so
                    // shorter headers are skipped.
                    int got = f.read(header, 0, 200);
                    f.close();
                    if (got < 44) continue;
                    //Parse Header
                    ByteBuffer bb = ByteBuffer.wrap(header);
                    // Header fields are little-endian and read in order: a 4-byte marker, 2-byte
                    // unit, 2-byte firmware, 4-byte msec, two 8-byte fields, three single bytes,
                    // three 4-byte ints and one byte, 44 bytes in all.
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int passkey = bb.getInt();
                    // A file with a different marker or unit is skipped, and the scan goes on.
                    if (passkey != -1414669638) continue; //Should be this at very beginning
                    // The unit is an unsigned 16-bit value, so it can equal serials from 0 to 65535.
                    int Unit_Number = bb.getShort() & 0xFFFF;
                    if (Unit_Number != Serial) continue; //Only files from this unit

                    bb.getShort(); //Firmware
                    bb.getInt(); //Msec


                    // The first 8-byte field is converted by JulianTimeConverter into the Calendar
                    // stored with the passage.
                    Calendar TmpCal = JulianTimeConverter.JulianMicroSecondToDateTime(bb.getLong());


                    bb.getLong(); //12. RawDataOffset
                    bb.get(); // 13. PSG ID
                    bb.get(); //14. PSG Unique ID
                    byte PsgType = bb.get(); // 15. The Passage Type
                    // The two signed ints are scaled so the full int range maps to plus or minus
                    // 90 and 180; a raw 1073741824 (2^30) gives 45 and 90.
                    double Lat = bb.getInt();
                    double Lon = bb.getInt();
                    // The description gets FreqHz / 1000 by integer division, so 15000 becomes 15
                    // and anything under 1000 becomes 0, which the table shows as MAG.
                    int FreqHz = bb.getInt();
                    bb.get(); //Tof

                    //Create Description Object and add to ArrayList
                    AGMPassageDescription ag = new AGMPassageDescription(TmpCal, PsgType, (Lat / (float) 2147483648d) * 90, (Lon / (float) 2147483648d) * 180, FreqHz / 1000, fList[i]);
                    // Each entry goes to the front, so the table shows the files in the reverse of
                    // the order listFiles returned them.
                    AGMDescriptionList.add(0, ag);
                } catch (IOException e) {
                    // A file that fails to open or read is skipped, and the scan continues.
                    e.printStackTrace();
                }
            }
            Log.v(TAG, "Got files");
        }
        else{
            Toast.makeText(getApplicationContext(), "NO Storage Permission...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-reads the passage files, then fills the first NumPassagesToDisplay rows (table children 1
     * and up) with type and time. With no passages, the first row says No Detections Yet and the
     * rest are blanked.
     */
    private void UpdatePassageList(){
        ReadDiskToGetList();
        LocalDateTime localTime = LocalDateTime.now();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar cal = Calendar.getInstance();

        int today = localTime.getYear();
        // Minute difference from local to UTC. For example, UTC-5 gives 300 and UTC+5:30 gives -330.
        TimeOffset = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;

        if(DisplayUTCTime == false){
            m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(0);
            TextView tv = (TextView) m_PassageRow1.getChildAt(1);
            tv.setText("Passage Time - Local");
        }
        else{
            m_PassageRow1 = (TableRow) m_PassageTable.getChildAt(0);
            TextView tv = (TextView) m_PassageRow1.getChildAt(1);
            tv.setText("Passage Time - UTC");
        }

        for(int i=0; i<NumPassagesToDisplay; i++){
            m_PassageRow1 = (TableRow)m_PassageTable.getChildAt(i+1);
            m_passage_1_type_text[i] = (TextView)m_PassageRow1.getChildAt(0);
            m_passage_1_type_time[i] = (TextView)m_PassageRow1.getChildAt(1);

            if(i < AGMDescriptionList.size()){

            	ListItem = AGMDescriptionList.get(i);
                // Frequency 0 marks a magnetic passage; other values show as ELF- followed by the
                // stored value, for example ELF-15.
                if(ListItem.getFrequency() == 0){
                    m_passage_1_type_text[i].setText("MAG");
                }
                else{
                    m_passage_1_type_text[i].setText("ELF-" + ListItem.getFrequency());
                }
                Calendar TmpCal = ListItem.getPassageDateTimeCalendar();
                // In UTC mode TimeOffset is zeroed before the shift, and the field keeps that
                // value after this method returns.
                if(DisplayUTCTime == true){
                    TimeOffset = 0;
                }
                // Local mode subtracts the offset: with TimeOffset 300, a calendar at 19:00 is
                // shown as 14:00.
                TmpCal.add(Calendar.MINUTE,-TimeOffset);
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
                String strDate = sdf.format(TmpCal.getTime());

                m_passage_1_type_time[i].setText(strDate);
            }
            else{
                if(i==0){
                    m_passage_1_type_text[i].setText("---");
                    m_passage_1_type_time[i].setText("No Detections Yet");
                }
                else{
                    m_passage_1_type_text[i].setText("");
                    m_passage_1_type_time[i].setText("");
                }
            }
        }
    }

    /**
     * Redraws the RSSI buffer and sets the tone loudness from its newest value; it does nothing
     * while the RSSI plot is disabled.
     */
    private void MagRssiUpdate() {
        if (!m_mag_rssi_en) return;
        
        EmrxManagerMagRssi mgm = m_state_service.GetApexAgm().GetManagerMagneticRssi();
        RssiData = mgm.RssiValues();

        int RssiBufLen = RssiData.size();
        // Uses only the newest RSSI value. With none yet, the chart and tone stay as they are.
        if (RssiBufLen == 0) return;
        // Below -60 dB the tone is silent, and at or above -20 dB it plays at full scale.
        float RssiVal = RssiData.get(RssiBufLen - 1);

        //PIGV2 - Scale Audio by Log
        if(RssiVal < -60){
            AudioScaleLin = 0;
            AudioScale = 0;
        }

        else if(RssiVal >= -20){
        	AudioScaleLin = 1;
        	AudioScale = 1;
        }

        else{
            // In between, the linear position 0.025*R + 1.5 runs from 0 to 1, and the amplitude
            // 0.0031623*e^(5.757*lin) spans about 50 dB. For example, -40 dB gives lin 0.5 and an
            // amplitude of about 0.056, while -20 dB gives about 1.
            AudioScaleLin = RssiVal*(float)0.025 + (float)1.5;
            AudioScale = (float)3.1623e-3*(float)Math.pow(2.71828,5.7570*AudioScaleLin);
        }

        
        // The whole buffer is redrawn on each update, with times from RssiTimeRef paired with the
        // values by position.
        m_mag_rssi_series.clear();
        m_mag_rssi_series.append(mgm.RssiTimeRef(), RssiData);
    }
    
    /**
     * Sample counter for the tone thread. It keeps growing across tones so the sine phase stays
     * continuous.
     */
    long toneidx = 0;
    private AudioTrack m_audioTrack;
    private Thread m_audioThread;
    /**
     * Set by startTone and stopTone and polled by the tone thread once per 1000-sample block.
     */
    private boolean m_stop = false;

    //=================PIGv2 -beep - + ================================================================

    public void onPlayClicked() {
    	startTone();
    }

    public void onStopClicked() {
        stopTone();
    }

    // Start the tone
    void startTone() {

        // Each start creates a new track and thread and stopTone releases them, so starts and
        // stops must alternate.
        m_stop = false;

        // 8000 Hz mono 16-bit stream with an 8000-byte buffer, which holds 4000 samples, or half a
        // second of audio.
        m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            8000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            8000,
            AudioTrack.MODE_STREAM);

        // Playback starts before the thread begins writing.
        m_audioTrack.play();

        m_audioThread = new Thread(m_ToneGenerator);
        m_audioThread.start();
    }

    // Stop the tone
    void stopTone() {

        // The generator loop exits at its next check of m_stop; stop() ends a write that waits.
        // The track is released once the generator has ended.
        m_stop = true;
        if (m_audioTrack != null) {
            m_audioTrack.stop();
            try {
                m_audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_audioTrack.release();
            m_audioTrack = null;
        }
    }


    /**
     * Copies the stored spectra into the heatmap grid. It returns without drawing until
     * MagSpectrumSettingUpdate has built a series of the manager's current size.
     */
    private void MagSpectrumDataUpdate() {
        if (!m_mag_spectrum_en) return;
        
        EmrxManagerMagSpectrum man = m_state_service.GetApexAgm().GetManagerMagneticSpectrum();
        
        int time_sz = man.TimeBins();
        int freq_sz = man.FrequencyBins();
        if (m_mag_sprectrum_series == null ||
            m_mag_sprectrum_series.getXSize() != time_sz || m_mag_sprectrum_series.getYSize() != freq_sz) 
        { 
            // Series not set up for the current spectrum size.
            return;
        }
    
        Double zValues[] = new Double[time_sz * freq_sz];
        
        // Spectra are right-aligned, so the newest sits in the last time column. With 4 time bins,
        // 2 frequency bins and 3 spectra, one column is unfilled: t=0 is NaN at indices 0 and 4,
        // and spectrum 0 goes to indices 1 and 5. With more spectra than bins the count goes
        // negative, and the newest time_sz spectra fill the grid.
        int unfilled_time_bins = time_sz - man.SpectrumData().size();
        
        for (int t=0; t<time_sz; t++) {
            if (t < unfilled_time_bins) {
                // Earliest data hasn't arrived yet.
                for (int f=0; f<freq_sz; f++) {
                    // The z index is time_sz*f + t, so each frequency row holds all of its time
                    // bins consecutively.
                    zValues[time_sz*f + t] = Double.NaN;
                }
            } else {
                EmrxManagerMagSpectrum.Spectrum spec = man.SpectrumData().get(t-unfilled_time_bins);
                
                // Loop over frequency and populate for this time.
                for (int f=0; f<freq_sz; f++) {
                    zValues[time_sz*f + t] = spec.psd[f];
                }
            }
        }
        m_mag_sprectrum_series.updateZValues(zValues);
        
        // Colour limits are recomputed after every data change.
        MagSpectrumUpdateScales();
    }
    
    /**
     * Autoscale takes the minimum and maximum PSD from the spectra at the indices GetMinMax
     * returns; with autoscale off or no spectra it uses 40 to 165. The legend copies the limits
     * and colour map from the renderer, so it must be set after them.
     */
    private void MagSpectrumUpdateScales() {
        EmrxManagerMagSpectrum man = m_state_service.GetApexAgm().GetManagerMagneticSpectrum();
        if (m_autoscale && !man.SpectrumData().isEmpty()) {
            final int[] min_max_index = man.GetMinMax();
            m_mag_spectrum_render.setMinimum(man.SpectrumData().get(min_max_index[0]).MinPsd());
            m_mag_spectrum_render.setMaximum(man.SpectrumData().get(min_max_index[1]).MaxPsd());
        }
        else {
            m_mag_spectrum_render.setMinimum(40);
            m_mag_spectrum_render.setMaximum(165);
        }
        
        
        m_mag_spectrum_legend.setMinimum(m_mag_spectrum_render.getMinimum());
        m_mag_spectrum_legend.setMaximum(m_mag_spectrum_render.getMaximum());
        m_mag_spectrum_legend.setColorMap(m_mag_spectrum_render.getColorMap());
    }
    
    /**
     * Rebuilds the heatmap series only when the time or frequency bin count has changed, then
     * applies the axis origins, steps and palette. MagSpectrumDataUpdate draws only after this has
     * run for the current size.
     */
    private void MagSpectrumSettingUpdate() {
        EmrxManagerMagSpectrum man = m_state_service.GetApexAgm().GetManagerMagneticSpectrum();
        
        int time_sz = man.TimeBins();
        int freq_sz = man.FrequencyBins();
        if (m_mag_sprectrum_series == null ||
            m_mag_sprectrum_series.getXSize() != time_sz || m_mag_sprectrum_series.getYSize() != freq_sz)
        {
            m_mag_sprectrum_series = new UniformHeatmapDataSeries<>(Double.class, Double.class, Double.class, time_sz, freq_sz);
            m_mag_spectrum_render.setDataSeries(m_mag_sprectrum_series);
        }
    
        m_mag_sprectrum_series.setStartX(man.TimeStart());
        m_mag_sprectrum_series.setStepX(man.TimeStep());
        m_mag_sprectrum_series.setStartY(man.FrequencyStart());
        m_mag_sprectrum_series.setStepY(man.FrequencyStep());


        // Greyscale runs from black to white; the colour map has six stops spaced 0.2 apart, from
        // dark blue to red.
        final ColorMap palette = m_greyscale
            ? new ColorMap(new int[]{0xFF000000, 0xFFFFFFFF}, new float[]{0.0f, 1.0f})
            : new ColorMap(new int[]{0xFF00008B, 0xFF6495ED, 0xFF006400, 0xFF7FFF00, 0xFFffff00, 0xFFff0000},
                    new float[]{0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f});
        m_mag_spectrum_render.setColorMap(palette);
    }
    
    /**
     * Same refresh and scaling as MagTimeseriesUpdate for the single geophone band: a peak of 0.02
     * gives -0.06 to 0.06, and a peak of 0.5 gives -0.55 to 0.55.
     */
    private void GeoTimeseriesUpdate() {
        if (!m_geo_timeseries_en) return;
        
        
        final int nseries = 3;
        float[] max_y_value = new float[nseries];
        float[] min_y_value = new float[nseries];
        for (int n=0; n<nseries; n++) {
            max_y_value[n] = -1e9f;
            min_y_value[n] = 1e9f;
        }
        float max_abs_y_value = -1e9f;
            
        IAxis y_axis = m_geo_timeseries_chart.getYAxes().getDefault();
        
        EmrxManagerTimeseries man_geo = m_state_service.GetApexAgm().GetManagerGeophoneTimeseries();
        
        
        UpdateSuspender us = new UpdateSuspender(m_geo_timeseries_chart);
        
        m_geo_timeseries_series.clear();
        for (int n = 0; n< man_geo.Values().size(); n++) {
            m_geo_timeseries_series.append(man_geo.TimeRef().get(n), man_geo.Values().get(n).hi, man_geo.Values().get(n).lo);
        }
        
        // The loop runs over this chart's renderable series, of which there is one, so only the
        // first min/max slot is filled.
        for (int n=0; n<m_geo_timeseries_chart.getRenderableSeries().size(); n++) {
            if (!m_geo_timeseries_chart.getRenderableSeries().get(n).getIsVisible()) continue;
            max_y_value[n] = (Float)m_geo_timeseries_chart.getRenderableSeries().get(n).getDataSeries().getYMax();
            min_y_value[n] = (Float)m_geo_timeseries_chart.getRenderableSeries().get(n).getDataSeries().getYMin();
            
            if (max_y_value[n] > max_abs_y_value) max_abs_y_value = max_y_value[n];
            if (-min_y_value[n] > max_abs_y_value) max_abs_y_value = -min_y_value[n];
        }

        if (max_abs_y_value < 0) max_abs_y_value = -max_abs_y_value;
        else if (max_abs_y_value == 0) max_abs_y_value = 0.1f;

        if (max_abs_y_value < 5.0e-2) {
            y_axis.setVisibleRange(new DoubleRange(-3.0*max_abs_y_value, 3.0*max_abs_y_value));
        } else {
            y_axis.setVisibleRange(new DoubleRange(-1.1*max_abs_y_value, 1.1*max_abs_y_value));
        }

        us.dispose();
    }
    
    /**
     * Runs only when BFSK routed the broadcast here. It redraws the pressure band and sets the
     * status text from the last value.
     */
    private void MagBfsk32bPressureUpdate() {
        EmrxManagerBfsk32bPressureReceiver man = m_state_service.GetApexAgm().GetManagerBfsk32bPressureReceiver();
        
        UpdateSuspender us = new UpdateSuspender(m_mag_bfsk32b_pressure_chart);
        
        m_mag_bfsk32b_pressure_series.clear();
        for (int n = 0; n< man.Values().size(); n++) {
            m_mag_bfsk32b_pressure_series.append(man.TimeRef().get(n), man.Values().get(n).hi, man.Values().get(n).lo);
        }

        us.dispose();
        
        float last_val = man.LastValue();
        boolean signal_avail = man.HasSignal();
        // NaN or infinite means no value has arrived yet. A finite value shows with two decimals,
        // for example 12.34 Bar, with a Signal Lost prefix when HasSignal is false.
        if (Float.isNaN(last_val) || Float.isInfinite(last_val)) {
            m_mag_bfsk32b_pressure_text.setText("No Pressure Data Received");
        } else {
            if (signal_avail) {
                m_mag_bfsk32b_pressure_text.setText(String.format("%.2f Bar", man.LastValue()));
            } else {
                m_mag_bfsk32b_pressure_text.setText(String.format("Signal Lost. Last received value: %.2f Bar", man.LastValue()));
            }
        }
    }
    
    /**
     * Three bands share one y axis: mag in cyan, elf in magenta and raw in yellow, which starts
     * hidden. The legend checkboxes toggle visibility, and MagTimeseriesUpdate honours that when
     * scaling.
     */
    private void SetupChartMagTimeseries() {
        IAxis xAxes = new NumericAxis(this);
        xAxes.setVisibleRange(m_x_range);
        xAxes.setVisibleRangeLimit(m_x_range_limit);
        
        
        m_mag_timeseries_chart.getXAxes().add(xAxes);
        
        IAxis yAxes = new NumericAxis(this);
        yAxes.setAxisTitle("Magnetic\nAmplitude");
        yAxes.setVisibleRange(new DoubleRange(-1.0, 1.0));
        yAxes.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));
        m_mag_timeseries_chart.getYAxes().add(yAxes);
        
        
        m_mag_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);
        m_elf_real_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);
        m_raw_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);
        
        
        FastBandRenderableSeries rs_mag = new FastBandRenderableSeries();
        SolidPenStyle pen_mag = new SolidPenStyle(Color.CYAN, true, 2, null);
        rs_mag.setStrokeStyle(pen_mag);
        rs_mag.setStrokeY1Style(pen_mag);
        SolidBrushStyle brush_mag = new SolidBrushStyle(0x6000FFFF);
        rs_mag.setFillBrushStyle(brush_mag);
        rs_mag.setFillY1BrushStyle(brush_mag);
        rs_mag.setDataSeries(m_mag_timeseries_series);
        rs_mag.getDataSeries().setSeriesName("mag");
        
        
        FastBandRenderableSeries rs_elf = new FastBandRenderableSeries();
        SolidPenStyle pen_elf = new SolidPenStyle(Color.MAGENTA, true, 2, null);
        rs_elf.setStrokeStyle(pen_elf);
        rs_elf.setStrokeY1Style(pen_elf);
        SolidBrushStyle brush_elf = new SolidBrushStyle(0x60FF00FF);
        rs_elf.setFillBrushStyle(brush_elf);
        rs_elf.setFillY1BrushStyle(brush_elf);
        rs_elf.setDataSeries(m_elf_real_timeseries_series);
        rs_elf.getDataSeries().setSeriesName("elf");
        
        FastBandRenderableSeries rs_raw = new FastBandRenderableSeries();
        SolidPenStyle pen_raw = new SolidPenStyle(Color.YELLOW, true, 2, null);
        rs_raw.setStrokeStyle(pen_raw);
        rs_raw.setStrokeY1Style(pen_raw);
        SolidBrushStyle brush_raw = new SolidBrushStyle(0x60ffff00);
        rs_raw.setFillBrushStyle(brush_raw);
        rs_raw.setFillY1BrushStyle(brush_raw);
        rs_raw.setDataSeries(m_raw_timeseries_series);
        rs_raw.setIsVisible(false);
        rs_raw.getDataSeries().setSeriesName("raw");

        LegendModifier legendModifier = new LegendModifier(this);
        legendModifier.setShowLegend(true);
        legendModifier.setShowCheckboxes(true);
        legendModifier.setSourceMode(SourceMode.AllSeries);
        m_mag_timeseries_chart.getChartModifiers().add(legendModifier);
        
        // Added in the order mag, elf, raw; MagTimeseriesUpdate indexes its three min/max slots in
        // this order.
        m_mag_timeseries_chart.getRenderableSeries().add(rs_mag);
        m_mag_timeseries_chart.getRenderableSeries().add(rs_elf);
        m_mag_timeseries_chart.getRenderableSeries().add(rs_raw);
    }
    
    /**
     * RSSI chart in dB with a single orange mountain series. Its modifiers pinch, pan and zoom to
     * extents on the y axis only, leaving x on the shared window.
     */
    private void SetupChartMagRssi() {
        IAxis xAxes = new NumericAxis(this);
        xAxes.setVisibleRange(m_x_range);
        xAxes.setVisibleRangeLimit(m_x_range_limit);
        m_mag_rssi_chart.getXAxes().add(xAxes);
        
        IAxis yAxes = new NumericAxis(this);
        yAxes.setAxisTitle("Magnetic\nRSSI (dB)");
        yAxes.setVisibleRange(new DoubleRange(-110.0, 0.0));
        yAxes.setVisibleRangeLimit(new DoubleRange(-110.0, 0.0));
        m_mag_rssi_chart.getYAxes().add(yAxes);
        
        PinchZoomModifier pinchZoomModifier = new PinchZoomModifier();
        pinchZoomModifier.setDirection(Direction2D.YDirection);
        
        ZoomPanModifier zoomPanModifier = new ZoomPanModifier();
        zoomPanModifier.setDirection(Direction2D.YDirection);
        zoomPanModifier.setReceiveHandledEvents(true);

        ZoomExtentsModifier zoomExtentsModifier = new ZoomExtentsModifier();
        zoomExtentsModifier.setDirection(Direction2D.YDirection);
        zoomExtentsModifier.setReceiveHandledEvents(true);

        ModifierGroup ySubGroupModifier = new ModifierGroup(pinchZoomModifier, zoomPanModifier,
                zoomExtentsModifier);
        m_mag_rssi_chart.getChartModifiers().add(ySubGroupModifier);
        
        m_mag_rssi_series = new XyDataSeries<>(Float.class, Float.class);
        FastMountainRenderableSeries rs = new FastMountainRenderableSeries();
        rs.setDataSeries(m_mag_rssi_series);
        // The mountain base sits at -500 dB, below the lowest visible -110, so the fill always
        // reaches the bottom of the chart.
        rs.setZeroLineY(-500);
        SolidPenStyle pen = new SolidPenStyle(0xFFFF8000, true, 2, null);
        rs.setStrokeStyle(pen);
        // Gradient of the same orange, from alpha 0x40 to alpha 0x80 across the area.
        LinearGradientBrushStyle brush = new LinearGradientBrushStyle(0,1,0,0, 0x40FF8000, 0x80FF8000);
        rs.setAreaStyle(brush);
        m_mag_rssi_chart.getRenderableSeries().add(rs);
    }
    
    /**
     * Heatmap chart whose y axis spans 10 to 30 Hz, the same span as the RSSI centre picker;
     * MagSpectrumSettingUpdate attaches the data series later.
     */
    private void SetupChartMagSpectrum() {
        IAxis xAxes = new NumericAxis(this);
        xAxes.setAxisTitle("Time (s)");
        xAxes.setVisibleRange(m_x_range);
        xAxes.setVisibleRangeLimit(m_x_range_limit);
        m_mag_spectrum_chart.getXAxes().add(xAxes);
        
        IAxis yAxes = new NumericAxis(this);
        yAxes.setAxisTitle("  Magnetic\n  Frequency");
        yAxes.setVisibleRange(new DoubleRange(10.0, 30.0));
        yAxes.setVisibleRangeLimit(new DoubleRange(10.0, 30.0));
        m_mag_spectrum_chart.getYAxes().add(yAxes);
        
        
        
        m_mag_spectrum_render = new FastUniformHeatmapRenderableSeries();
        m_mag_spectrum_chart.getRenderableSeries().add(m_mag_spectrum_render);
    }
    
    /**
     * Geophone band in green on a -1 to 1 axis that GeoTimeseriesUpdate rescales on every update.
     */
    private void SetupChartGeoTimeseries() {
        IAxis xAxes = new NumericAxis(this);
        xAxes.setAxisTitle("Time (s)");
        xAxes.setVisibleRange(m_x_range);
        xAxes.setVisibleRangeLimit(m_x_range_limit);
        m_geo_timeseries_chart.getXAxes().add(xAxes);
        
        IAxis yAxes = new NumericAxis(this);
        yAxes.setAxisTitle("  Geo");
        yAxes.setVisibleRange(new DoubleRange(-1.0, 1.0));
        yAxes.setVisibleRangeLimit(new DoubleRange(-1.0, 1.0));
        m_geo_timeseries_chart.getYAxes().add(yAxes);
        
        m_geo_timeseries_series = new XyyDataSeries<>(Float.class, Float.class);
        
        FastBandRenderableSeries rs_geo  = new FastBandRenderableSeries();
        SolidPenStyle geo_pen = new SolidPenStyle(Color.GREEN, true, 2, null);
        rs_geo.setStrokeStyle(geo_pen);
        rs_geo.setStrokeY1Style(geo_pen);
        SolidBrushStyle geo_brush = new SolidBrushStyle(0x6000FF00);
        rs_geo.setFillBrushStyle(geo_brush);
        rs_geo.setFillY1BrushStyle(geo_brush);
        rs_geo.setDataSeries(m_geo_timeseries_series);
        
        m_geo_timeseries_chart.getRenderableSeries().add(rs_geo);
    }
    
    /**
     * Pressure band on a 0 to 200 axis, built only when BFSK is true in onCreate.
     */
    private void SetupChartMagBfsk32bPressure() {
        IAxis xAxes = new NumericAxis(this);
        xAxes.setAxisTitle("Time (s)");
        xAxes.setVisibleRange(m_x_range);
        xAxes.setVisibleRangeLimit(m_x_range_limit);
        m_mag_bfsk32b_pressure_chart.getXAxes().add(xAxes);
        
        IAxis yAxes = new NumericAxis(this);
        yAxes.setAxisTitle("Magnetic\nPressure Data");
        yAxes.setVisibleRange(new DoubleRange(0.0, 200.0));
        yAxes.setVisibleRangeLimit(new DoubleRange(0.0, 200.0));
        m_mag_bfsk32b_pressure_chart.getYAxes().add(yAxes);
        
        m_mag_bfsk32b_pressure_series = new XyyDataSeries<>(Float.class, Float.class);
        
        FastBandRenderableSeries rs  = new FastBandRenderableSeries();
        SolidPenStyle pen = new SolidPenStyle(Color.GREEN, true, 2, null);
        rs.setStrokeStyle(pen);
        rs.setStrokeY1Style(pen);
        SolidBrushStyle brush = new SolidBrushStyle(0x6000FF00);
        rs.setFillBrushStyle(brush);
        rs.setFillY1BrushStyle(brush);
        rs.setDataSeries(m_mag_bfsk32b_pressure_series);
        
        m_mag_bfsk32b_pressure_chart.getRenderableSeries().add(rs);
    }
    
}
