package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.IAxis;
import com.talvatra.pigview.device_ui.ApexActivityPlots;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.standin.AgmDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Apex AGM jobs A8-A12, through the app as it joins itself, against the stand-in AGM and passage server. */
@RunWith(RobolectricTestRunner.class)
public class AgmPassageJobsTest {
    static final int ROWS = R.id.activity_recycler_view;
    final Host h = new Host();
    final AgmPassageRulesTest.Inbox inbox = new AgmPassageRulesTest.Inbox();

    /** Starts the app and connects to a unit that reports the stand-in passage server. */
    AgmDevice connect() {
        AgmDevice dev = new AgmDevice("AGM007", "00:11:22:33:44:07", AgmPassageRulesTest.Inbox.SERVER[0],
                Integer.parseInt(AgmPassageRulesTest.Inbox.SERVER[1]));
        h.start();
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "AGM007");
        h.until(8000, () -> h.top() instanceof ApexAgmActivityMain && h.texts().contains("Connected"));
        return dev;
    }

    static int count(android.app.Activity a, int chart) {
        Object s = ((SciChartSurface) a.findViewById(chart)).getRenderableSeries().get(0).getDataSeries();
        return s instanceof XyDataSeries ? ((XyDataSeries<?, ?>) s).getCount() : ((XyyDataSeries<?, ?>) s).getCount();
    }

    @Test public void a8RealtimeTracking() {
        AgmDevice dev = connect();
        h.tapRow(ROWS, "Realtime Tracking");
        h.run(2500);
        ApexActivityPlots plots = (ApexActivityPlots) h.top();
        // the charts fill from the 0x0008 stream
        for (int chart : new int[] {R.id.plot_mag_timeseries_chart, R.id.plot_mag_rssi_chart, R.id.plot_geo_timeseries_chart})
            assertTrue(count(plots, chart) > 0);

        // the MAG switch sends the short settings frame with the magnetic bin on; the unit applies it
        plots.findViewById(R.id.MagEnSwitch).performClick();
        h.run(1500);
        assertEquals(0x0025, (int) dev.receivedIds().get(dev.received.size() - 1));
        assertTrue(dev.enb[0]);

        // search mode shows RSSI alone; its tone follows the RSSI at the centre frequency (22 Hz)
        plots.findViewById(R.id.SearchSw).performClick();
        assertEquals(View.GONE, plots.findViewById(R.id.plot_mag_timeseries_layout).getVisibility());
        assertEquals(View.VISIBLE, plots.findViewById(R.id.plot_mag_rssi_layout).getVisibility());
        plots.findViewById(R.id.MuteSearchSw).performClick();
        dev.magHz = 22;
        h.run(2500);
        float loud = plots.AudioScale;
        dev.magHz = 45;
        h.run(3500);
        float quiet = plots.AudioScale;
        System.out.println(loud + " " + quiet);
        assertTrue(loud > 0.5f && quiet < loud);
        plots.findViewById(R.id.MuteSearchSw).performClick();
        plots.findViewById(R.id.SearchSw).performClick();

        // the plot-select dialog: the geophone plot off, a 5-minute timespan
        plots.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_plots));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.geo_timeseries_switch).performClick();
        assertEquals(View.GONE, plots.findViewById(R.id.plot_geo_timeseries_layout).getVisibility());
        NumberPicker span = d.findViewById(R.id.timespan_picker);
        shadowOf(span).getOnValueChangeListener().onValueChange(span, span.getValue(), 3);
        IAxis x = ((SciChartSurface) plots.findViewById(R.id.plot_mag_timeseries_chart)).getXAxes().get(0);
        assertEquals(-300.0, ((Number) x.getVisibleRange().getMin()).doubleValue(), 0);
        // the timespan bar: half way is the square root of 12 hours
        SeekBar bar = plots.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500000, true);
        assertEquals(-208.0, ((Number) x.getVisibleRange().getMin()).doubleValue(), 0);
    }
}
