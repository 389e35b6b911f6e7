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
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_ui.ApexActivityPlots;
import com.talvatra.pigview.device_ui.ApexDownloadWithinTimeRange;
import com.talvatra.pigview.device_ui.PassagePlotFromListActivity;
import com.talvatra.pigview.device_ui.ApexSendManualPassage;
import android.widget.DatePicker;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.File;
import java.time.LocalDateTime;
import android.os.Environment;
import android.widget.TimePicker;
import com.talvatra.pigview.standin.AgmRecords;
import com.talvatra.pigview.AgmPassageRulesTest.Inbox;
import com.talvatra.pigview.standin.AgmRecords.Passage;
import java.util.List;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import android.content.Intent;
import com.talvatra.pigview.device_ui.ApexActivityPassagePlot;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import java.util.TimeZone;
import android.media.AudioTrack;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.standin.AgmDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Apex AGM jobs A8-A12, through the app as it joins itself, against the stand-in AGM and passage server. */
@RunWith(RobolectricTestRunner.class)
public class AgmPassageJobsTest {
    static final int ROWS = R.id.activity_recycler_view;
    final Host h;

    public AgmPassageJobsTest() {
        h = new Host();
    }
    final AgmPassageRulesTest.Inbox inbox = new AgmPassageRulesTest.Inbox();

    /** Starts the app and connects to a unit that reports the stand-in passage server. */
    AgmDevice connect() {
        return connect(new AgmDevice("AGM007", "00:11:22:33:44:07", AgmPassageRulesTest.Inbox.SERVER[0],
                Integer.parseInt(AgmPassageRulesTest.Inbox.SERVER[1])));
    }

    AgmDevice connect(AgmDevice dev) {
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

    @Test public void a8RealtimeTracking() throws Exception {
        AgmDevice dev = connect();
        // the passage table in local time, here half an hour off whole hours from UTC
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            dev.records.sendFull(AgmPassageRulesTest.passage(45, 2));
            h.run(300);
            h.tapRow(ROWS, "Realtime Tracking");
            h.run(2500);
            assertTrue(h.texts().contains("2024-05-14 14:59:45.120"));
        } finally { TimeZone.setDefault(zone); }
        ApexActivityPlots plots = (ApexActivityPlots) h.top();
        // the charts fill from the 0x0008 stream
        for (int chart : new int[] {R.id.plot_mag_timeseries_chart, R.id.plot_mag_rssi_chart, R.id.plot_geo_timeseries_chart})
            assertTrue(count(plots, chart) > 0);

        // the MAG switch sends the short settings frame with the magnetic bin on, without holding
        // the screen while the unit applies it
        long t0 = System.nanoTime();
        plots.findViewById(R.id.MagEnSwitch).performClick();
        assertTrue(System.nanoTime() - t0 < 500_000_000L);
        h.run(1500);
        assertEquals(0x0025, (int) dev.receivedIds().get(dev.received.size() - 1));
        assertTrue(dev.enb[0]);
        // the ELF switch, with every ELF bin off, turns bin 1 on
        plots.findViewById(R.id.ElfEnSwitch).performClick();
        h.run(1500);
        assertTrue(dev.enb[1] && !dev.enb[2] && !dev.enb[3]);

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
        assertTrue(loud > 0.5f && quiet < loud);
        // the tone's track is released when it stops
        AudioTrack tone = tone(plots);
        plots.findViewById(R.id.MuteSearchSw).performClick();
        h.run(300);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tone.getState());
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
        // 12 hours: its coarse RSSI level holds no value yet, and the plots go on
        shadowOf(span).getOnValueChangeListener().onValueChange(span, 3, 8);
        h.run(1500);
        assertEquals(-43200.0, ((Number) x.getVisibleRange().getMin()).doubleValue(), 0);

        // leaving with the tone on stops it
        plots.findViewById(R.id.MuteSearchSw).performClick();
        tone = tone(plots);
        h.back();
        h.run(300);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tone.getState());
    }

    static AudioTrack tone(ApexActivityPlots plots) throws ReflectiveOperationException {
        java.lang.reflect.Field f = ApexActivityPlots.class.getDeclaredField("m_audioTrack");
        f.setAccessible(true);
        return (AudioTrack) f.get(plots);
    }

    /** The app's AGM state. */
    ApexAgmState agm() {
        return h.service().GetApexAgm();
    }

    @Test public void a9PassageFromTheDevice() throws Exception {
        AgmDevice dev = connect();
        h.tapRow(ROWS, "Passage Data");
        assertTrue(h.top() instanceof PassageListActivity);
        ApexAgmState agm = agm();

        // as three 0x000A parts: the app keeps it (MAG and ELF signed, GEO unsigned, all / 65536)
        Passage parts = AgmPassageRulesTest.passage(41, 0);
        dev.records.sendParts(parts);
        h.run(300);
        assertEquals(1, agm.GetListSize());
        ApexAgmState.PassageData d = agm.GetList(0);
        assertEquals(parts.julianMicros(), d.detection_time);
        assertEquals(parts.stampMicros(), d.timestamp);
        for (int i : new int[] {0, 200, 250, 499}) {
            assertEquals(parts.mag[i] / 65536f, d.MAG[i], 0);
            assertEquals(parts.elfRe[i] / 65536f, d.ELF[i], 0);
            assertEquals((parts.geo[i] & 0xFFFF) / 65536f, d.GEO[i], 0);
        }

        // as one 0x0013 frame: the .onl file, the UDP packets to the unit's server, the list row
        Passage full = AgmPassageRulesTest.passage(45, 2);
        dev.records.sendFull(full);
        h.until(3000, () -> Host.texts(h.top().findViewById(R.id.psgRecyclerView)).contains("2024-05-14 09:29:45.120 UTC"));
        assertEquals(2, agm.GetListSize());
        assertEquals(List.of("2024-05-14 09:29:45.120 UTC", "ELF-2", "LAT: 45.25000, LON: -75.50000, ALT: 123.0"),
                Host.texts(h.row(R.id.psgRecyclerView, "ELF-2")));
        assertEquals(44 + 8 * 500, AgmPassageRulesTest.onl(1042, full.time).length());
        // MAG, ELF and GEO each arrive, though their three sockets bind the same port at once
        List<byte[]> got = inbox.await(3, 3000);
        assertEquals(3, got.size());
        for (byte[] pk : got) AgmPassageRulesTest.checkPacket(pk, 1042, full.julianMicros(), full.stampMicros(), 3, 500);

        // detected just before midnight, stamped just after: the .onl file takes the detection's date
        Inbox late = new Inbox();
        Passage night = new Passage(LocalDateTime.of(2024, 6, 30, 23, 59, 59), 850_000, 1, 0, 45.25, -75.5, 0, 9, 500);
        dev.records.sendFull(night);
        h.run(300);
        late.await(1, 3000);
        assertTrue(AgmPassageRulesTest.onl(1042, night.time).exists());
    }

    @Test public void a10PassageList() throws Exception {
        AgmDevice dev = connect();
        Passage mag = AgmPassageRulesTest.passage(41, 0), elf = AgmPassageRulesTest.passage(45, 2);
        dev.records.sendFull(mag);
        dev.records.sendFull(elf);
        h.run(1000);
        // the second passage does not overwrite the first one's entry
        assertEquals(mag.julianMicros(), agm().GetList(0).detection_time);
        h.tapRow(ROWS, "Passage Data");
        View rows = h.top().findViewById(R.id.psgRecyclerView);
        assertTrue(Host.texts(rows).containsAll(List.of("2024-05-14 09:29:41.120 UTC", "MAG", "2024-05-14 09:29:45.120 UTC", "ELF-2")));

        // a row opens its plot; its button sends the passage to the unit's server
        h.tapRow(R.id.psgRecyclerView, "ELF-2");
        PassagePlotFromListActivity plot = (PassagePlotFromListActivity) h.top();
        assertTrue(Host.texts(plot.findViewById(R.id.psgPlotText).getRootView()).get(0).startsWith("Passage Time: 2024-05-14 09:29:45 UTC"));
        Inbox sent = new Inbox();
        plot.findViewById(R.id.btnSendPassageToPVW).performClick();
        assertEquals("Sending Passage to Web", ShadowToast.getTextOfLatestToast());
        // MAG, ELF (frequency << 2) and GEO (| 1), each with its own channel; what arrived is one of them
        List<byte[]> built = List.of(plot.CreatePassageMagUDPPacket(), plot.CreatePassageELFUDPPacket(), plot.CreatePassageGeoUDPPacket());
        short[][] channels = {elf.mag, elf.elfRe, elf.geo};
        for (int n = 0; n < 3; n++) {
            assertEquals(new int[] {2, 8, 9}[n], AgmPassageRulesTest.checkPacket(built.get(n), 1042, elf.julianMicros(), elf.stampMicros(), 3, 500));
            assertArrayEquals(channels[n], AgmPassageRulesTest.samples(built.get(n)));
            // lat, lon and alt as the unit sent them (fractions of 2^31, mm)
            for (int o = 0; o < 3; o++)
                assertEquals(new int[] {elf.lat, elf.lon, elf.alt}[o], ByteBuffer.wrap(built.get(n)).getInt(29 + 4 * o), 1);
        }
        List<byte[]> got = sent.await(1, 3000);
        assertFalse(got.isEmpty());
        for (byte[] pk : got) assertTrue(built.stream().anyMatch(b -> java.util.Arrays.equals(b, pk)));
        h.back();

        // push over cell opens the download screen
        h.top().findViewById(R.id.btnPushPassagesCell).performClick();
        h.run(100);
        assertTrue(h.top() instanceof ApexDownloadWithinTimeRange);
        h.back();

        // delete all, after asking
        h.top().findViewById(R.id.btnDeletePassages).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.run(100);
        assertFalse(Host.texts(h.top().findViewById(R.id.psgRecyclerView)).contains("MAG"));
        assertFalse(AgmPassageRulesTest.onl(1042, mag.time).exists());
    }

    /** The passage plot screen's web link: one connection at a time, a failed send shown, closed with the screen. */
    @Test public void passagePlotWebLink() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            AgmDevice dev = new AgmDevice("AGM007", "00:11:22:33:44:07");
            dev.webIp = new int[] {127, 0, 0, 1};
            dev.webPort = server.getLocalPort();
            connect(dev);
            dev.records.sendFull(AgmPassageRulesTest.passage(45, 2));
            h.run(300);
            ActivityController<ApexActivityPassagePlot> c = Robolectric.buildActivity(ApexActivityPassagePlot.class, new Intent().putExtra("key", 0)).setup();
            h.run(300);
            Socket first = server.accept();
            // the settings dialog connects again, and the first connection is closed
            c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_select_plots));
            Socket second = server.accept();
            first.setSoTimeout(3000);
            assertEquals(-1, first.getInputStream().read());
            // the server goes away: a send fails, and the dialog says so
            second.close();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            for (int n = 0; n < 2; n++) {
                d.findViewById(R.id.button10).performClick();
                h.run(300);
            }
            assertEquals("Web Connection State: Error", ((TextView) d.findViewById(R.id.textView28)).getText().toString());
            // a new link, closed when the screen closes
            d.findViewById(R.id.button9).performClick();
            Socket third = server.accept();
            c.pause().stop().destroy();
            third.setSoTimeout(3000);
            assertEquals(-1, third.getInputStream().read());
        }
    }

    @Test public void a11ManualPassage() throws Exception {
        connect();
        h.tapRow(ROWS, "Passage Data");
        h.top().findViewById(R.id.btnSendManual).performClick();
        h.run(300);
        assertTrue(h.top() instanceof ApexSendManualPassage);
        android.app.Activity m = h.top();
        // the position starts at the unit's GPS fix
        assertEquals("45.25", ((TextView) m.findViewById(R.id.txtManualPsgLat)).getText().toString());
        ((TextView) m.findViewById(R.id.txtManualPsgLat)).setText("-33.5");
        ((TextView) m.findViewById(R.id.txtManualPsgLon)).setText("151.25");
        ((TextView) m.findViewById(R.id.txtManualPsgAlt)).setText("12.5");
        ((DatePicker) m.findViewById(R.id.date_picker_manul_psg_date)).updateDate(2024, 4, 14);
        int[] ids = {R.id.numberpicker_hour_picker, R.id.numberpicker_min_picker, R.id.numberpicker_sec_picker, R.id.numberpicker_msec_picker};
        int[] hmsm = {9, 29, 50, 250};
        for (int n = 0; n < 4; n++) ((NumberPicker) m.findViewById(ids[n])).setValue(hmsm[n]);
        m.findViewById(R.id.btnDownloadDataFromAGM).performClick();
        assertEquals("Sending Manual Passage to Web", ShadowToast.getTextOfLatestToast());

        List<byte[]> got = inbox.await(1, 3000);
        assertEquals(1, got.size());
        byte[] pk = got.get(0);
        long t = new Passage(java.time.LocalDateTime.of(2024, 5, 14, 9, 29, 50), 250_000, 0, 0, 0, 0, 0, 0, 0).julianMicros();
        // count 0, MAG channel byte, no satellites, 500 zero samples
        assertEquals(2, AgmPassageRulesTest.checkPacket(pk, 1042, t, t + 15_000_000, 0, 500));
        ByteBuffer b = ByteBuffer.wrap(pk);
        assertEquals((int) (-33.5 / 90 * Integer.MAX_VALUE), b.getInt(29));
        assertEquals((int) (151.25 / 180 * Integer.MAX_VALUE), b.getInt(33));
        assertEquals(12500, b.getInt(37));
        assertEquals(0, b.get(41));
        assertArrayEquals(new short[500], AgmPassageRulesTest.samples(pk));
    }

    /** Sets the download screen's start and end pickers to 2024-05-14 at these times. */
    static void range(android.app.Activity d, int h0, int m0, int h1, int m1) {
        ((DatePicker) d.findViewById(R.id.date_picker_manul_psg_date)).updateDate(2024, 4, 14);
        ((DatePicker) d.findViewById(R.id.date_picker_end)).updateDate(2024, 4, 14);
        TimePicker start = d.findViewById(R.id.time_picker_manula_passage_time), end = d.findViewById(R.id.time_picker_end);
        start.setHour(h0); start.setMinute(m0);
        end.setHour(h1); end.setMinute(m1);
    }

    @Test public void a12DownloadByTimeRange() throws Exception {
        AgmDevice dev = connect();
        for (int[] t : new int[][] {{9, 10, 5}, {9, 25, 10}, {9, 29, 30}})
            dev.records.passages.add(new Passage(LocalDateTime.of(2024, 5, 14, t[0], t[1], t[2]), 0, 1, 0, 45.25, 12.5, 0, 7, 500));
        for (int n = 0; n < 5; n++) dev.records.raws.add(new AgmRecords.Raw(LocalDateTime.of(2024, 5, 14, 9, 31, n), n, 256));
        dev.records.raws.add(new AgmRecords.Raw(LocalDateTime.of(2024, 5, 14, 9, 40, 0), 5, 256));
        h.tapRow(ROWS, "Passage Data");

        // passages (0x0028) from 09:20 to 09:30: the unit sends the two in range, then 0x0014
        h.top().findViewById(R.id.btnPushPassagesCell).performClick();
        h.run(100);
        android.app.Activity d = h.top();
        d.findViewById(R.id.radioCustom).performClick();
        range(d, 9, 20, 9, 30);
        d.findViewById(R.id.btnDownloadDataFromAGM).performClick();
        h.until(3000, () -> ShadowToast.showedToast("Download Complete!"));
        byte[] f = dev.received.get(dev.receivedIds().lastIndexOf(0x0028));
        assertArrayEquals(new byte[] {24, 4, 14, 9, 20, 24, 4, 14, 9, 30}, java.util.Arrays.copyOfRange(f, 6, 16));
        h.run(300);
        assertTrue(h.top() instanceof PassageListActivity);
        List<String> rows = Host.texts(h.top().findViewById(R.id.psgRecyclerView));
        assertTrue(rows.containsAll(List.of("2024-05-14 09:25:10.000 UTC", "2024-05-14 09:29:30.000 UTC")));
        assertFalse(rows.contains("2024-05-14 09:10:05.000 UTC"));

        // raw (0x002C) from 09:30 to 09:35: five 0x0015 records into one .agm file, then 0x0016
        h.top().findViewById(R.id.btnPushPassagesCell).performClick();
        h.run(100);
        d = h.top();
        d.findViewById(R.id.radioButtonRawType).performClick();
        range(d, 9, 30, 9, 35);
        d.findViewById(R.id.btnDownloadDataFromAGM).performClick();
        h.until(3000, () -> ShadowToast.showedToast(" Raw Download Complete!"));
        f = dev.received.get(dev.receivedIds().lastIndexOf(0x002C));
        assertArrayEquals(new byte[] {24, 4, 14, 9, 30, 24, 4, 14, 9, 35}, java.util.Arrays.copyOfRange(f, 6, 16));
        File agm = new File(Environment.getExternalStorageDirectory(), "ApexAgm/01042_Raw/ApexAgm01042_2024_05_14_09_31_00.agm");
        ByteBuffer b = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(agm.toPath()));
        assertEquals(5 + 5 * (31 + 2 * 256), b.capacity());
        assertEquals(0x7589, b.getShort() & 0xFFFF);
        assertEquals(1042, b.getShort());
        assertEquals(2, b.get());
        for (int n = 0; n < 5; n++) {
            AgmRecords.Raw r = dev.records.raws.get(n);
            assertEquals(0x55AA, b.getShort() & 0xFFFF);
            assertEquals(new Passage(r.time, 0, 0, 0, 0, 0, 0, 0, 0).julianMicros(), b.getLong());
            assertEquals(n, b.getShort());
            assertEquals(9, b.getShort());
            assertArrayEquals(new int[] {r.magSp, r.realFp, r.imagFp}, new int[] {b.getInt(), b.getInt(), b.getInt()});
            assertEquals(8, b.get());
            assertArrayEquals(new short[] {0, 0x200}, new short[] {b.getShort(), b.getShort()});
            b.order(ByteOrder.LITTLE_ENDIAN);
            for (short v : r.samples) assertEquals(v, b.getShort());
            b.order(ByteOrder.BIG_ENDIAN);
        }
        assertTrue(h.top() instanceof ApexAgmActivityMain);
    }
}
