package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import com.talvatra.pigview.device_ui.EmtxActivityMain;
import com.talvatra.pigview.standin.EmtxDevice;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The EMTX jobs T1-T14, each through the app against the stand-in transmitter. */
@RunWith(RobolectricTestRunner.class)
public class EmtxJobsTest {
    final Host h = new Host();
    final EmtxDevice dev = new EmtxDevice("EMA001", "00:11:22:33:44:01");

    /** Starts the app, taps the transmitter in the device list and waits until it is synchronized. */
    void connect() {
        h.start();
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "EMA001");
        // This waits until both the main EMTX screen is in front and "Connected" is shown. By then
        // the sync requests checked in t1 have all been received.
        h.until(10000, () -> h.top() instanceof EmtxActivityMain && h.texts().contains("Connected"));
    }

    /** Leaves the transmitter as a user does (Back down to the device list, then Scan), so nothing of it outlives the test. */
    @After public void leave() {
        leave(h);
    }

    static void leave(Host h) {
        // At most five Back presses are made, so a stack that never reaches the device list cannot
        // loop forever.
        for (int n = 0; n < 5 && !(h.top() instanceof DeviceListActivity); n++) h.back();
        // after a dropped link the app keeps the device (and its clock timer) until the next scan
        shadowOf(h.top()).clickMenuItem(R.id.action_scan);
        // This lets the scan started by the menu item run before the next test.
        h.run(100);
    }

    /** The texts of the row on the screen in front that shows this name. */
    List<String> row(String name) {
        return Host.texts(h.row(R.id.activity_recycler_view, name));
    }

    /** Every text of the rows on the screen in front, all of them laid out. */
    List<String> shown() {
        View r = h.top().findViewById(R.id.activity_recycler_view);
        // Width is fixed at 1080 and height allowed up to 20000, so the RecyclerView lays out
        // every row rather than only those that fit a phone screen. Without this, rows further
        // down would be missing from shown().
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, 1080, r.getMeasuredHeight());
        return Host.texts(r);
    }

    /** The last frame the device received with this action id. */
    byte[] last(int id) {
        // This walks from the newest frame back. received and receivedIds are read at the same
        // index, so they have to stay in the same order and length.
        for (int n = dev.received.size() - 1; n >= 0; n--)
            if (dev.receivedIds().get(n) == id) return dev.received.get(n);
        // The message lists every id received, so a failure shows what was sent instead.
        throw new AssertionError("no frame " + id + " in " + dev.receivedIds());
    }

    static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        // Each int is cast to byte, so 0xBD becomes the same negative byte the frames hold and
        // assertArrayEquals can compare them.
        for (int n = 0; n < b.length; n++) out[n] = (byte) b[n];
        return out;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs until the device holds what was set, then lets its reply reach the app. */
    void settle(java.util.function.BooleanSupplier deviceHas) {
        // The device holding the value is not enough for the screen checks that follow. The extra
        // 150 lets its reply reach the app and the rows refresh.
        h.until(3000, deviceHas);
        h.run(150);
    }

    /** Taps a picker row, checks the value the picker opens at, picks another and presses Set. */
    void pick(String row, int opensAt, int value) {
        h.tapRow(R.id.activity_recycler_view, row);
        AlertDialog d = dialog();
        android.widget.NumberPicker p = d.findViewById(R.id.frequency_picker);
        // The row name is the assertion message, so a wrong opening value shows which picker it
        // was.
        assertEquals(row, opensAt, p.getValue());
        p.setValue(value);
        press(d);
    }

    void mode(int item) {
        h.tapRow(R.id.activity_recycler_view, "Transmission Mode");
        // item is an index into the mode list. In t4, item 5 gives modeP 5, shown as "Step Tri
        // Frequency".
        shadowOf(dialog()).clickOnItem(item);
    }

    @Test public void t1_syncsOneRequestAtATimeAndShowsDeviceInfo() {
        connect();
        // The list is exact and in order. It shows that the sync sends one request at a time, and
        // any request added to or moved in the sync changes it.
        assertEquals(Arrays.asList(0, 5, 8, 39, 11, 14, 16, 28, 25), dev.receivedIds());
        assertTrue(row("Device Information").contains("Fw: 3.1.7 SN: TR-12-1R0-345"));
        h.tapRow(R.id.activity_recycler_view, "Device Information");
        String msg = shadowOf(dialog()).getMessage().toString();
        assertTrue(msg, msg.contains("Device Name: EMA001\nBLE Address: 00:11:22:33:44:01\nDevice Type: Trident 540"));
        assertTrue(msg, msg.contains("Firmware Version: 3.1.7\nSerial Number: TR-12-1R0-345\nProtocol Version: 1.2"));
    }

    @Test public void t2_startupDialogSetsModeAndTestTime() {
        connect();
        assertTrue(row("Startup Settings").contains("Startup: NONE"));
        h.tapRow(R.id.activity_recycler_view, "Startup Settings");
        AlertDialog d = dialog();
        d.findViewById(R.id.switch_ON).performClick();
        d.findViewById(R.id.switch_Delay).performClick();
        ((android.widget.EditText) d.findViewById(R.id.editTextNumber)).setText("30");
        d.findViewById(R.id.switch_TestTime).performClick();
        ((android.widget.EditText) d.findViewById(R.id.editTextNumber2)).setText("10");
        press(d);
        h.until(3000, () -> row("Startup Settings").contains("Startup: Time OR Switch ON - 30 min"));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 15, 0, 26, 0, 4, 1, 0, 10, 0, 0, 0, 30), last(26));
        assertTrue(row("Startup Settings").contains("Primary in Test - 10 min / Normal Operation"));
    }

    @Test public void t3_sensorDialogSetsPressureGate() {
        connect();
        h.tapRow(R.id.activity_recycler_view, "Sensor Settings");
        AlertDialog d = dialog();
        d.findViewById(R.id.bt3).performClick();
        d.findViewById(R.id.AirHornMed).performClick();
        d.findViewById(R.id.PressureGateSwitch).performClick();
        ((android.widget.EditText) d.findViewById(R.id.editTextNumber3)).setText("150");
        press(d);
        h.until(3000, () -> row("Sensor Settings").contains("SENSOR: Pressure"));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 12, 0, 29, 0, 2, 1, 0, 150, 2), last(29));
        // The threshold the device holds is the 150 typed into the dialog.
        assertEquals(150, dev.thresh);
        assertTrue(row("Sensor Settings").contains("\r\nPressure Above 150 kPa Enables Tx"));
    }

    @Test public void t4_primaryTransmitterScreenSetsEachField() {
        connect();
        h.tapRow(R.id.activity_recycler_view, "Primary Transmitter Settings");
        mode(5);
        settle(() -> dev.modeP == 5);
        // Picker values are whole hertz while the device holds hundredths. Picking 24 gives freq
        // 2400, which the screen shows as "24.0 Hz".
        pick("Frequency A", 25, 24);
        settle(() -> dev.freq == 2400);
        pick("Frequency B", 16, 20);
        settle(() -> dev.freqBP == 2000);
        pick("Frequency C", 17, 22);
        settle(() -> dev.freqCP == 2200);
        pick("Amplitude", 80, 60);
        settle(() -> dev.amp == 60);
        // Tapping the Duty Cycle row alone sets both on and off times to 1000. Only then is the on
        // time changed, and picking 9 gives 900 ms.
        h.tapRow(R.id.activity_recycler_view, "Duty Cycle");
        settle(() -> dev.onTime == 1000 && dev.offTime == 1000);
        pick("Duty Cycle On Time", 10, 9);
        settle(() -> dev.onTime == 900);
        h.tapRow(R.id.activity_recycler_view, "Pulse Length");
        ((android.widget.EditText) dialog().findViewById(R.id.editTextNumber4)).setText("250");
        press(dialog());
        // The typed 250 is stored as it is and shown as "250ms".
        settle(() -> dev.lengthMPS == 250);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 35, 0, 6, 3, 0x09, 0x60, 60, 0x03, 0x84, 0x03, 0xE8,
                0x04, 0xB0, 50, 0, 0, 0, 0, 5, 0x07, 0xD0, 0x08, 0x98, 0, 250, 0, 0x07, 0x08, 0x07, 0x6C, 0, 0), last(6));
        for (String s : new String[] {"Step Tri Frequency", "24.0 Hz", "20.0 Hz", "22.0 Hz", "60%", "900 ms", "1000 ms", "250ms"})
            assertTrue(s + " in " + shown(), shown().contains(s));
        h.tapRow(R.id.activity_recycler_view, "Primary Transmit Enable");
        settle(() -> !dev.en);
        // Turning transmit off changes byte 6 of the frame with id 6 to 2; it was 3 in the frame
        // checked above.
        assertEquals(2, last(6)[6]);
        assertTrue(row("Primary Transmit Enable").contains("Disabled"));
    }

    @Test public void t5_secondaryTransmitterScreenOpensAndSetsTheSecondaryFields() {
        dev.snsr = 2; // with a sensor chosen the main screen lists the secondary transmitter
        connect();
        h.tapRow(R.id.activity_recycler_view, "Secondary Transmitter Settings");
        pick("Frequency A", 12, 14);
        // Picking 14 gives ntfyFreq 1400; 50 is the amplitude the secondary picker opens at.
        settle(() -> dev.ntfyFreq == 1400);
        pick("Amplitude", 50, 40);
        settle(() -> dev.ntfyAmp == 40);
        mode(2);
        settle(() -> dev.modeS == 2);
        pick("Frequency B", 18, 21);
        settle(() -> dev.freqBS == 2100);
        h.tapRow(R.id.activity_recycler_view, "Duty Cycle");
        // As on the primary screen, tapping Duty Cycle sets both secondary times to 1000 before
        // either is picked.
        settle(() -> dev.ntfyOnTime == 1000 && dev.ntfyOffTime == 1000);
        pick("Duty Cycle On Time", 10, 8);
        settle(() -> dev.ntfyOnTime == 800);
        pick("Duty Cycle Off Time", 10, 5);
        settle(() -> dev.ntfyOffTime == 500);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 35, 0, 6, 3, 0x09, 0xC4, 80, 0, 0, 0, 0,
                0x05, 0x78, 40, 0x03, 0x20, 0x01, 0xF4, 0, 0x06, 0x40, 0x06, 0xA4, 0, 0, 2, 0x08, 0x34, 0x07, 0x6C, 0, 0), last(6));
        for (String s : new String[] {"Dual Frequency", "14.0 Hz", "21.0 Hz", "40%", "800 ms", "500 ms"})
            assertTrue(s + " in " + shown(), shown().contains(s));
    }

    /** A transmitter with firmware 2.0.0 and its notify channel off: the app turns it on during sync. */
    void oldFirmware() {
        dev.fwMajor = 2; dev.fwMinor = 0; dev.fwBuild = 0;
        dev.ntfyEn = false;
        connect();
        // With this firmware the expected sync has 6 after 5 and ends at 16. It is shorter than
        // t1's list.
        assertEquals(Arrays.asList(0, 5, 6, 8, 39, 11, 14, 16), dev.receivedIds());
    }

    @Test public void t6_oldFirmwareTransmitterScreenSetsFrequencyAndGaugeNotify() {
        oldFirmware();
        h.tapRow(R.id.activity_recycler_view, "Transmitter Settings");
        pick("Frequency", 25, 15);
        settle(() -> dev.freq == 1500);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 21, 0, 6, 3, 0x05, 0xDC, 80, 0, 0, 0, 0, 0x04, 0xB0, 50, 0, 0, 0, 0), last(6));
        assertTrue(shown().contains("15.0 Hz"));
        assertTrue(row("Gauge Broken Notify").contains("Disabled"));
        h.tapRow(R.id.activity_recycler_view, "Gauge Broken Notify");
        // Tapping the row switches gaugeNotify on; before that, the row shows Disabled.
        settle(() -> dev.gaugeNotify);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 7, 0, 20, 1), last(20));
        assertTrue(row("Gauge Broken Notify").contains("Enabled"));
    }

    @Test public void t7_gaugeRecordsListThenClearedThenNone() {
        // Records are seconds counted from 2017-01-01T00:00:00. 3 days, 5 hours and 61 seconds is
        // 2017-01-04T05:01:01, and 100,000,000 seconds is 2020-03-03T09:46:40, the two texts
        // waited for below.
        dev.gaugeRecords.addAll(Arrays.asList(3L * 86400 + 5 * 3600 + 61, 100_000_000L));
        connect();
        h.tapRow(R.id.activity_recycler_view, "Gauge Plate Records");
        assertTrue(h.top() instanceof com.talvatra.pigview.device_ui.ListActivityMain);
        h.until(3000, () -> h.texts().contains("2020-03-03T09:46:40"));
        assertTrue(h.texts().contains("2017-01-04T05:01:01"));
        List<Integer> ids = dev.receivedIds();
        // With two records on the device, the frames received end with one 31 followed by two 33s.
        assertEquals(Arrays.asList(31, 33, 33), ids.subList(ids.size() - 3, ids.size()));
        assertEquals(1, last(33)[6] - 1);
        h.back();
        // the device gains a record while the list is closed: the app downloads all three again
        dev.gaugeRecords.add(200_000_000L);
        h.tapRow(R.id.activity_recycler_view, "Gauge Plate Records");
        h.until(3000, () -> h.texts().containsAll(Arrays.asList("2017-01-04T05:01:01", "2020-03-03T09:46:40", "2023-05-04T19:33:20")));
        h.back();
        h.longPressRow(R.id.activity_recycler_view, "Gauge Plate Records");
        // A long press clears the records, and the last frame the device received has id 35.
        settle(() -> dev.gaugeRecords.isEmpty());
        assertEquals(35, (int) dev.receivedIds().get(dev.received.size() - 1));
        h.tapRow(R.id.activity_recycler_view, "Gauge Plate Records");
        h.until(3000, () -> h.top() instanceof EmtxActivityMain);
        // With no records left, tapping the row stays on the main screen and only shows a toast.
        assertEquals("No Gauge Records...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void t8_sensorLoggingOnThenFormatDisk() {
        connect();
        h.tapRow(R.id.activity_recycler_view, "Sensor Logging");
        AlertDialog d = dialog();
        d.findViewById(R.id.switch_ON).performClick();
        press(d);
        // Turning logging on gives slogFlags 1, and the frame with id 9 carries that 1 as its last
        // byte.
        settle(() -> dev.slogFlags == 1);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 7, 0, 9, 1), last(9));
        assertTrue(row("Sensor Logging").contains("Sensor Logging Enabled- Recording"));
        h.longPressRow(R.id.activity_recycler_view, "Sensor Logging");
        press(dialog());
        // Formatting shows "Not Recording" while it runs, then the row returns to "Recording" on
        // its own.
        h.until(3000, () -> row("Sensor Logging").contains("Sensor Logging Enabled- Not Recording (Disk format in progress)"));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 6, 0, 21), last(21));
        h.until(3000, () -> row("Sensor Logging").contains("Sensor Logging Enabled- Recording"));
        // motion alone is sent, and shown, as 4
        h.tapRow(R.id.activity_recycler_view, "Sensor Logging");
        dialog().findViewById(R.id.switch_Delay).performClick();
        press(dialog());
        settle(() -> dev.slogFlags == 4);
        assertTrue(row("Sensor Logging").contains("Motion Starts Logging- Not Recording"));
    }

    @Test public void t9_noWaterShutdownToggle() {
        oldFirmware();
        assertTrue(row("Water Sensor").contains("Water Detected"));
        assertTrue(row("No Water Shutdown").contains("Disabled"));
        h.tapRow(R.id.activity_recycler_view, "No Water Shutdown");
        settle(() -> dev.waterShutdown);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 7, 0, 12, 1), last(12));
        assertTrue(row("No Water Shutdown").contains("Enabled"));
    }

    @Test public void t10_syncTimeSetsTheDeviceClock() throws Exception {
        connect();
        long before = dev.rtc;
        h.tapRow(R.id.activity_recycler_view, "Device Time");
        settle(() -> dev.rtc != before);
        long now = System.currentTimeMillis();
        // The expected clock is the seconds since 2017-01-01 UTC plus the local zone offset in
        // seconds, so the device holds local time counted from that day. The checks allow 5
        // seconds either way.
        long want = (now - java.time.Instant.parse("2017-01-01T00:00:00Z").toEpochMilli()) / 1000
                + java.util.TimeZone.getDefault().getOffset(now) / 1000;
        byte[] f = last(17);
        assertEquals(11, f.length);
        assertEquals(1, f[6]);
        assertEquals(want, dev.rtc, 5);
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The third text of the row is the time. Both it and the 2017 start are parsed as UTC, so
        // their difference is the local-time seconds the device holds, without a zone shift.
        String shownTime = row("Device Time").get(2);
        assertEquals(want, (fmt.parse(shownTime).getTime() - fmt.parse("2017-01-01T00:00:00").getTime()) / 1000, 5);
    }

    @Test public void t11_powerOffDropsTheLink() {
        connect();
        h.tapRow(R.id.activity_recycler_view, "Power Control");
        assertEquals("Power off the device?", shadowOf(dialog()).getMessage().toString());
        press(dialog());
        // This waits until the main EMTX screen has gone; after power off, the app ends up on the
        // device list with a toast.
        h.until(3000, () -> !(h.top() instanceof EmtxActivityMain));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 6, 0, 19), last(19));
        assertTrue(dev.poweredOff);
        assertEquals("Device Disconnected", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(h.top() instanceof DeviceListActivity);
    }

    static java.io.File settingsDir() {
        // Save, load and writeSettings all use this directory under external storage.
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Trident_Settings");
    }

    @Test public void t12_saveSettingsWritesTheFile() throws Exception {
        connect();
        int sent = dev.received.size();
        h.tapRow(R.id.activity_recycler_view, "Save Settings");
        ((android.widget.EditText) h.top().findViewById(R.id.SettingsFileNameTxt)).setText("site1");
        h.top().findViewById(R.id.SaveButton).performClick();
        String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(settingsDir(), "site1.txt").toPath()));
        // Lines end in CRLF, there is no newline after the last value, and the keys keep this
        // order. freq:25 is the value the Frequency A picker opens at in t4.
        assertEquals("Settings:\r\nen:1\r\nfreq:25\r\namp:80\r\non_time:0\r\noff_time:0\r\nntfy_en:1\r\nntfy_freq:12\r\n"
                + "ntfy_on_time:0\r\nntfy_off_time:0\r\nModeP:0\r\nfreqBP:16\r\nfreqCP:17\r\nlengthMPS:0\r\nModeS:0\r\n"
                + "freqBS:18\r\nfreqCS:19\r\nlengthMPSS:0\r\nSNSR:0\r\nSNSRThresh:100\r\nSNSRSENSITIVIY:0\r\nSNSRPRESSGATE:0\r\n"
                + "SUP:0\r\nSUPTESTTIMEOPT:0\r\nSUPTESTTIME:0\r\nSUPDELAY:0\r\nSLOG:0", text);
        assertEquals("Saving Settings", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Saving reads only what the app already holds and sends the device no frames.
        assertEquals(sent, dev.received.size());
    }

    /** A settings file as Save Settings writes it, with these values in its line order. */
    static void writeSettings(String name, int... v) throws Exception {
        // The keys are in the order of the file t12 checks, and values are matched to them by
        // position. Fewer values write fewer lines; more than 26 would index past the keys.
        String[] keys = {"en", "freq", "amp", "on_time", "off_time", "ntfy_en", "ntfy_freq", "ntfy_on_time", "ntfy_off_time",
                "ModeP", "freqBP", "freqCP", "lengthMPS", "ModeS", "freqBS", "freqCS", "lengthMPSS", "SNSR", "SNSRThresh",
                "SNSRSENSITIVIY", "SNSRPRESSGATE", "SUP", "SUPTESTTIMEOPT", "SUPTESTTIME", "SUPDELAY", "SLOG"};
        StringBuilder b = new StringBuilder("Settings:");
        // Each line is written with the CRLF before it, so the file has no trailing newline, as
        // Save Settings writes it.
        for (int n = 0; n < v.length; n++) b.append("\r\n").append(keys[n]).append(':').append(v[n]);
        settingsDir().mkdirs();
        java.nio.file.Files.write(new java.io.File(settingsDir(), name).toPath(), b.toString().getBytes());
    }

    @Test public void t13_settingsListLoadsAFileThenDeletesIt() throws Exception {
        writeSettings("site2.txt", 1, 20, 70, 1000, 2000, 1, 15, 300, 700, 2, 22, 23, 100, 0, 18, 19, 0,
                2, 120, 1, 1, 3, 0, 0, 45, 1);
        connect();
        int sent = dev.received.size();
        h.tapRow(R.id.activity_recycler_view, "Load Settings");
        android.widget.Button file = (android.widget.Button) ((android.view.ViewGroup) h.top().findViewById(R.id.plots_layout_psg)).getChildAt(0);
        assertEquals("site2.txt", file.getText().toString());
        file.performClick();
        settle(() -> dev.slogFlags == 1);
        // Loading sends exactly four frames, in this order, and nothing else.
        assertEquals(Arrays.asList(6, 26, 29, 9), dev.receivedIds().subList(sent, dev.received.size()));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 35, 0, 6, 3, 0x07, 0xD0, 70, 0x03, 0xE8, 0x07, 0xD0, 0x05, 0xDC, 50, 0x01, 0x2C, 0x02, 0xBC,
                2, 0x08, 0x98, 0x08, 0xFC, 0, 100, 0, 0x07, 0x08, 0x07, 0x6C, 0, 0), last(6));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 15, 0, 26, 0, 3, 0, 0, 0, 0, 0, 0, 45), last(26));
        assertArrayEquals(bytes(0xBD, 0x33, 0, 12, 0, 29, 0, 2, 1, 0, 120, 1), last(29));
        assertEquals("Loading Settings", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(file.performLongClick());
        // A long click deletes the file from storage, and textView25 is then made visible.
        assertFalse(new java.io.File(settingsDir(), "site2.txt").exists());
        assertEquals(View.VISIBLE, h.top().findViewById(R.id.textView25).getVisibility());
        h.back();
        // Back on the main screen, the rows show the loaded sensor and startup values.
        assertTrue(row("Sensor Settings").contains("SENSOR: Pressure"));
        assertTrue(row("Startup Settings").contains("Startup: Time - 45 min"));
    }

    @Test public void t14_productOptionsShowAndSet() {
        connect();
        assertTrue(shown().contains("Startup Settings"));
        h.tapRow(R.id.activity_recycler_view, "Product Options");
        android.app.Activity o = h.top();
        // AccSw becomes checked only once the options the app read from the device have been
        // applied, so the switch checks wait for it.
        h.until(2000, () -> ((android.widget.Switch) o.findViewById(R.id.AccSw)).isChecked());
        int[] on = {R.id.AccSw, R.id.MHGSw, R.id.PressSw, R.id.ExtSw, R.id.TimeSw};
        int[] off = {R.id.GyroSw, R.id.SGSw, R.id.TempSw, R.id.BattVSw, R.id.GeoSw};
        for (int id : on) assertTrue(((android.widget.Switch) o.findViewById(id)).isChecked());
        for (int id : off) assertFalse(((android.widget.Switch) o.findViewById(id)).isChecked());
        assertEquals("1", ((android.widget.EditText) o.findViewById(R.id.NumPressTxt)).getText().toString());
        assertEquals("2", ((android.widget.EditText) o.findViewById(R.id.BattTypeTxt)).getText().toString());
        assertEquals("3", ((android.widget.EditText) o.findViewById(R.id.NumSeriesTxt)).getText().toString());
        o.findViewById(R.id.GyroSw).performClick();
        o.findViewById(R.id.ExtSw).performClick();
        o.findViewById(R.id.TimeSw).performClick();
        ((android.widget.EditText) o.findViewById(R.id.NumSeriesTxt)).setText("4");
        ((android.widget.EditText) o.findViewById(R.id.BattTypeTxt)).setText(""); // an empty field sends 0
        o.findViewById(R.id.SetBtn).performClick();
        // 0x1B is what the device holds after turning Gyro on and External and Time off from the
        // state checked above.
        settle(() -> dev.options == 0x1B);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 15, 0, 37, 0, 0, 0, 0x1B, 1, 1, 0, 4, 1), last(37));
        // The device takes the series count typed into the field.
        assertEquals(4, dev.numSeries);
        h.back();
        // without time options or an external switch the main screen drops its startup row
        assertFalse(shown().contains("Startup Settings"));
    }
}
