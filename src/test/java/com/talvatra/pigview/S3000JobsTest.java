package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.widget.NumberPicker;
import com.scichart.charting.model.dataSeries.UniformHeatmapDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.annotations.HorizontalLineAnnotation;
import com.talvatra.pigview.device_state.S3000State;
import com.talvatra.pigview.device_ui.S3000ActivityMain;
import com.talvatra.pigview.device_ui.S3000ActivityPlots;
import com.talvatra.pigview.standin.S3000Device;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The S3000 jobs S1-S5, through the app's own screens against the stand-in S3000. */
@RunWith(RobolectricTestRunner.class)
public class S3000JobsTest {
    private static final int LIST = R.id.activity_recycler_view;
    private final Host h = new Host();
    private final S3000Device d = new S3000Device("SIG001", "00:11:22:33:44:03");

    /**
     * Fails with the AssertionError from until if, after 8 s of real time, the front screen is not
     * the S3000 main screen or no view on it reads Connected.
     */
    private void connect() {
        h.start();
        d.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "SIG001");
        h.until(8000, () -> h.top() instanceof S3000ActivityMain && h.texts().contains("Connected"));
    }

    /**
     * Returns the visible texts of the first row on the main list showing name, so a check can
     * look at the value beside a label.
     */
    private List<String> row(String name) {
        return Host.texts(h.row(LIST, name));
    }

    /**
     * Reads the most recently built dialog, so it must follow the tap that opens the dialog under
     * test.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs until the device has received one more frame, and returns it. */
    private byte[] nextFrame(Runnable userAction) {
        // The count is taken before the action, so the frame returned is the first one the action
        // caused, not an earlier sync frame.
        int n = d.received.size();
        userAction.run();
        h.until(3000, () -> d.received.size() > n);
        h.run(200);
        return d.received.get(n);
    }

    /**
     * Values above 127, such as the sync byte 0xBD, narrow to negative bytes, matching the signed
     * bytes of received frames.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static Object field(Object o, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so private fields of a base
        // class are found too; the nearest declaration wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    /**
     * Binds the service again on each call and idles the main looper until the binder arrives.
     */
    private S3000State state() throws Exception {
        return h.service().GetS3000();
    }

    @Test public void s1SyncAndDeviceInfo() {
        d.fwMajor = 4; d.serialUnit = 70001; d.battery = 55;
        connect();
        assertEquals(Arrays.asList(0, 2), d.receivedIds());
        // A header-only frame: length 6, id 0, then the same with id 2.
        assertArrayEquals(bytes(0xBD, 0x24, 0, 6, 0, 0), d.received.get(0));
        assertArrayEquals(bytes(0xBD, 0x24, 0, 6, 0, 2), d.received.get(1));
        assertTrue(row("Device Information").contains("S3000 Battery 55%"));
        assertTrue(row("Magnetic Detector").contains("Enabled - 0 Hz - Medium Sensitivity"));
        h.tapRow(LIST, "Device Information");
        assertEquals("Device Name: SIG001\nBLE Address: 00:11:22:33:44:03\nDevice Type: S3000"
                + "\nFirmware Version: 4.2.3\nSerial Number: TR-3000-1R2-70001\nProtocol Version: 1", message());
    }

    @Test public void s2DetectionCountShowsClearsAndSounds() throws Exception {
        connect();
        // The detection sound is prepared once connected; its state leaving PREPARED after a
        // detection shows the app started it.
        MediaPlayer sound = (MediaPlayer) field(state(), "m_detect_sound");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sound).getState());

        d.detect(2);
        h.until(3000, () -> shadowOf(sound).getState() != ShadowMediaPlayer.State.PREPARED);
        assertTrue(row("Current Detection Count").contains("1"));
        h.tapRow(LIST, "Current Detection Count");
        LocalDateTime t = d.detectionTime;
        assertEquals("\nDetection Count: 1\nDetection Frequency: 22\nDetection Date: 2000/1/1\nDetection Time: "
                + t.getHour() + ":" + t.getMinute() + ":" + t.getSecond(), message());

        byte[] clear = nextFrame(() -> h.longPressRow(LIST, "Current Detection Count"));
        // The clear command is a 14-byte frame with id 0x0A and eight zero payload bytes.
        assertArrayEquals(bytes(0xBD, 0x24, 0, 14, 0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0), clear);
        assertEquals(0, d.count);
        assertTrue(row("Current Detection Count").contains("0"));
    }

    @Test public void s3MagneticAndElfBins() {
        connect();
        // device: magnetic on at Medium; ELF 20/22/25 Hz, Very Low/Low/High, all off; not streaming
        byte[] f = nextFrame(() -> h.tapRow(LIST, "Magnetic Detector"));
        // Byte 6, the magnetic enable flag, goes from the device's 1 to 0, and the row then reads
        // Disabled.
        assertArrayEquals(bytes(0xBD, 0x24, 0, 20, 0, 4, 0, 0, 0, 0, 0, 20, 22, 25, 3, 1, 2, 4, 0, 0), f);
        assertTrue(row("Magnetic Detector").contains("Disabled"));

        h.longPressRow(LIST, "Magnetic Detector");
        f = nextFrame(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5));
        // Item 5 sets byte 14 from 3 to 5 (Very High) and turns byte 6 back on, while the ELF
        // bytes stay as they were.
        assertArrayEquals(bytes(1, 0, 0, 0, 0, 20, 22, 25, 5, 1, 2, 4, 0, 0), Arrays.copyOfRange(f, 6, 20));
        assertTrue(row("Magnetic Detector").contains("Enabled - 0 Hz - Very High Sensitivity"));

        f = nextFrame(() -> h.tapRow(LIST, "ELF Frequency 1"));
        // Byte 7 is the ELF 1 enable flag: 0 before the tap, 1 after.
        assertArrayEquals(bytes(1, 1, 0, 0), Arrays.copyOfRange(f, 6, 10));
        assertTrue(row("ELF Frequency 1").contains("Enabled - 20 Hz -Very Low Sensitivity"));

        h.longPressRow(LIST, "ELF Frequency 3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker opens on the device's current frequency for ELF 3, 25 Hz.
        assertEquals(25, ((NumberPicker) dialog.findViewById(R.id.number_picker)).getValue());
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(33);
        ((NumberPicker) dialog.findViewById(R.id.number_picker2)).setValue(6);
        f = nextFrame(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Worked through: byte 9 (ELF 3 enable) becomes 1, byte 13 goes 25 to 33 and byte 17 goes
        // 4 to 6; the other bins keep their values.
        assertArrayEquals(bytes(1, 1, 0, 1, 0, 20, 22, 33, 5, 1, 2, 6, 0, 0), Arrays.copyOfRange(f, 6, 20));
        assertTrue(d.enable[3] && d.freq[3] == 33 && d.sens[3] == 6);
        assertTrue(row("ELF Frequency 3").contains("Enabled - 33 Hz -Ultra High Sensitivity"));
    }

    @Test public void s4SetTheDeviceClock() {
        connect();
        byte[] f = nextFrame(() -> h.tapRow(LIST, "Set RTC"));
        // Length 26 is 6 header bytes, one count byte of 19, then 19 ASCII characters.
        assertArrayEquals(bytes(0xBD, 0x24, 0, 26, 0, 0x0B, 19), Arrays.copyOf(f, 7));
        // Those 19 characters must parse as an ISO local date-time, compared below with UTC now.
        LocalDateTime sent = LocalDateTime.parse(new String(f, 7, 19, StandardCharsets.US_ASCII));
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        assertTrue(Duration.between(sent, now).abs().getSeconds() < 5);
        assertTrue(Duration.between(d.clock(), now).abs().getSeconds() < 10);

        // the device stamps its next detection with the clock the app set
        d.detect(0);
        h.run(100);
        h.tapRow(LIST, "Current Detection Count");
        LocalDateTime t = d.detectionTime;
        assertTrue(message().contains("\nDetection Date: " + t.getYear() + "/" + t.getMonthValue() + "/" + t.getDayOfMonth()));
        assertEquals(now.toLocalDate(), t.toLocalDate());
    }

    @Test public void s5PlotsStreamWhileOpen() {
        d.enable[1] = true; d.sens[1] = 4;   // ELF 1 on: RSSI thresholds at -80 and -72 dB
        connect();
        byte[] f = nextFrame(() -> h.tapRow(LIST, "Realtime Plots"));
        assertEquals("Loading plots...", ShadowToast.getTextOfLatestToast());
        assertTrue(h.top() instanceof S3000ActivityPlots);
        // Opening the plots sends the configuration frame with byte 19 set to 1 and the ELF 1
        // values set above (enable at byte 7, sensitivity 4 at byte 15).
        assertArrayEquals(bytes(0xBD, 0x24, 0, 20, 0, 4, 1, 1, 0, 0, 0, 20, 22, 25, 3, 4, 2, 4, 0, 1), f);
        h.until(15000, () -> d.framesStreamed >= 40);   // about 5 s of samples

        SciChartSurface ts = h.top().findViewById(R.id.plot_mag_timeseries_chart);
        XyyDataSeries<Float, Float> mag = (XyyDataSeries<Float, Float>) ts.getRenderableSeries().get(0).getDataSeries();
        assertTrue(mag.getCount() > 20);
        assertTrue(mag.getYMax() > 0.04 && mag.getYMax() < 0.1);   // the 3277 sine (0.05), decimated
        SciChartSurface rs = h.top().findViewById(R.id.plot_mag_rssi_chart);
        List<Float> rssi = ((XyDataSeries<Float, Float>) rs.getRenderableSeries().get(0).getDataSeries()).getYValues();
        assertEquals(-32, rssi.get(rssi.size() - 1), 3);   // the sine at the 22 Hz centre
        List<Object> lines = new ArrayList<>();
        rs.getAnnotations().forEach(a -> lines.add(((HorizontalLineAnnotation) a).getY1()));
        assertEquals(Arrays.asList(-80, -72), lines);
        SciChartSurface sp = h.top().findViewById(R.id.plot_mag_spectrum_chart);
        Double[] z = ((UniformHeatmapDataSeries<Double, Double, Double>) sp.getRenderableSeries().get(0).getDataSeries()).getZValues();
        assertTrue(Arrays.stream(z).anyMatch(v -> !v.isNaN()));

        // Back closes the plots; the frame it sends has byte 19 at 0, and no frames arrive during
        // the next 500 ms.
        f = nextFrame(h::back);
        assertEquals(0, f[19]);
        assertFalse(d.streaming);
        assertTrue(h.top() instanceof S3000ActivityMain);
        int streamed = d.framesStreamed;
        h.run(500);
        assertEquals(streamed, d.framesStreamed);
    }
}
