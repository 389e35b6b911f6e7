package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.device_ui.ApexSoundsNotificationsActivity;
import com.talvatra.pigview.standin.AgmDevice;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Apex AGM jobs A1-A7, through the app as it joins itself, against the stand-in AGM. */
@RunWith(RobolectricTestRunner.class)
public class AgmJobsTest {
    static final int ROWS = R.id.activity_recycler_view;
    final Host h = new Host();
    final AgmDevice dev = new AgmDevice("AGM001", "00:11:22:33:44:04");

    /** Starts the app, taps the unit's row and runs until the main screen shows it connected. */
    void connect() {
        h.start();
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "AGM001");
        h.until(8000, () -> h.top() instanceof ApexAgmActivityMain && h.texts().contains("Connected")
                && h.texts().contains("Armed"));
    }

    /** The texts of the main screen's row with this name. */
    List<String> row(String name) {
        return Host.texts(h.row(ROWS, name));
    }

    /** Runs until the row with this name shows the text. */
    void rowShows(String name, String text) {
        h.until(5000, () -> row(name).contains(text));
    }

    /** The last frame of this id that the device received, waiting for it to arrive. */
    byte[] sent(int id) {
        BooleanSupplier got = () -> dev.receivedIds().contains(id);
        h.until(5000, got);
        for (int n = dev.received.size() - 1; ; n--)
            if (dev.receivedIds().get(n) == id) return dev.received.get(n);
    }

    /** Waits for a new frame of this id after the action, and returns it. */
    byte[] sendsAfter(int id, Runnable action) {
        int before = count(id);
        action.run();
        h.until(5000, () -> count(id) > before);
        return sent(id);
    }

    int count(int id) {
        int c = 0;
        for (int i : dev.receivedIds()) if (i == id) c++;
        return c;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the dialog's single-choice list. */
    void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        h.run(50);
    }

    void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        h.run(50);
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test public void a1SyncShowsTheStatusRows() {
        dev.power = 2;
        dev.schedule = 4;
        connect();
        assertEquals(Arrays.asList(0x0000, 0x0002), dev.receivedIds().subList(0, 2));
        int frames = dev.statusFrames;
        h.run(1000);
        assertTrue("about 8 status frames a second", dev.statusFrames - frames >= 6);
        assertEquals(Arrays.asList("Device Information", "Battery 70%, Cell -85 dBm  \r\nTestNet, Registered\r\nGPS: 45.25,12.5", "Armed"),
                row("Device Information"));
        assertEquals(Arrays.asList("Disk", "Disk use: 2520 MB/30000 MB", "ON - Click to delete files, long click to format"), row("Disk"));
        assertEquals(Arrays.asList("Cellular Enable", "Satellite OFF, Cellular OFF", "NOT Connected To Cellular Internet"), row("Cellular Enable"));
        assertTrue(row("Power Mode").contains("Low Power"));
        assertTrue(row("Connection Schedule").contains("Connect Every 8 Hours"));
        // low power hides the audio and realtime rows
        assertFalse(h.texts().contains("Geophone Audio Output"));
    }

    @Test public void a2DeviceInfoAndNetworkSettingsBehindThePassword() {
        connect();
        h.tapRow(ROWS, "Device Information");
        String info = message(dialog());
        assertTrue(info, info.startsWith("Firmware Version: 10.4.1\nSerial Number: TR-5300-1R2-1042\nProtocol Version: 1\nAPN: \n"
                + "AGM Last Reported Time: 2024/5/14  9:30:"));
        assertTrue(info, info.contains("\nIP : 0.0.0.0\nPort : 0\nGeophone : Detected \nExternal Antenna : Not Detected \n"
                + "Internal Antenna : Folded out \nPower Supply : External battery powered "));
        dialog().dismiss();

        h.longPressRow(ROWS, "Device Information");
        AlertDialog net = dialog();
        assertEquals("AGM Network Settings ", shadowOf(net).getTitle().toString());
        EditText ip1 = net.findViewById(R.id.IP_1);
        assertEquals(View.INVISIBLE, ip1.getVisibility());
        ((EditText) net.findViewById(R.id.txtProductionPassword)).setText("2.23");
        net.findViewById(R.id.btnEnterPassword).performClick();
        assertEquals(View.VISIBLE, ip1.getVisibility());
        assertTrue(ip1.isEnabled());

        String[] ip = {"10", "0", "9", "7", "4400"};
        int[] ids = {R.id.IP_1, R.id.IP_2, R.id.IP_3, R.id.IP_4, R.id.Port_1};
        for (int i = 0; i < 5; i++) ((EditText) net.findViewById(ids[i])).setText(ip[i]);
        byte[] f = sendsAfter(0x0006, () -> net.findViewById(R.id.button4).performClick());
        assertEquals("AGM New Settings Sent", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(frame(0x0006, "\u000210\u00010\u00019\u00017\u00044400"), f);

        ((EditText) net.findViewById(R.id.txtAPN)).setText("iot.example");
        assertArrayEquals(frame(0x0008, "\u000biot.example"), sendsAfter(0x0008, () -> net.findViewById(R.id.btnAPN).performClick()));
        ((EditText) net.findViewById(R.id.Serial_4)).setText("1043");
        assertArrayEquals(frame(0x0009, "\u00045300\u00011\u00012\u00041043"), sendsAfter(0x0009, () -> net.findViewById(R.id.button6).performClick()));
        ((Spinner) net.findViewById(R.id.spinnerCellModule)).setSelection(3);
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x29, 2}, sent(0x0029));
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x27, 1},
                sendsAfter(0x0027, () -> ((Switch) net.findViewById(R.id.CellularPowerSwitch)).setChecked(true)));
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x15, 2},
                sendsAfter(0x0015, () -> ((Switch) net.findViewById(R.id.CellStreamSwitch)).setChecked(true)));
        byte[] t = sendsAfter(0x0011, () -> press(net, AlertDialog.BUTTON_NEGATIVE));
        LocalDateTime set = LocalDateTime.parse(new String(t, 7, t[6], StandardCharsets.US_ASCII));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AGM Time Set to " + set.toLocalDate()));

        h.run(500);
        h.tapRow(ROWS, "Device Information");
        info = message(dialog());
        assertTrue(info, info.contains("Serial Number: TR-5300-1R2-1043\n"));
        assertTrue(info, info.contains("\nAPN: iot.example\nAGM Last Reported Time: " + set.getYear() + "/" + set.getMonthValue() + "/" + set.getDayOfMonth() + "  "));
        assertTrue(info, info.contains("\nIP : 10.0.9.7\nPort : 4400\n"));
        rowShows("Cellular Enable", "Connected To Cellular Internet");
        assertTrue(row("Cellular Enable").contains("Satellite OFF, Cellular ON"));
        assertEquals(2, dev.cellModuleType);
        assertTrue(dev.cellStream);
    }

    /** A frame of this id with these payload bytes (chars below 0x100). */
    static byte[] frame(int id, String payload) {
        byte[] f = new byte[6 + payload.length()];
        f[0] = (byte) 0xBD; f[1] = 0x24; f[2] = (byte) (f.length >> 8); f[3] = (byte) f.length; f[5] = (byte) id;
        for (int i = 0; i < payload.length(); i++) f[6 + i] = (byte) payload.charAt(i);
        return f;
    }

    @Test public void a3DiskDeletesRawFilesAndFormats() {
        connect();
        h.tapRow(ROWS, "Disk");
        assertEquals("Are you sure you want to Delete Raw Files? ", message(dialog()));
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x2A, 1}, sendsAfter(0x002A, () -> press(dialog(), AlertDialog.BUTTON_POSITIVE)));
        rowShows("Disk", "Disk use: 120 MB/30000 MB");

        h.longPressRow(ROWS, "Disk");
        assertEquals("Are you sure you want to format disk?  This will erase all disk content.", message(dialog()));
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x12, 1}, sendsAfter(0x0012, () -> press(dialog(), AlertDialog.BUTTON_POSITIVE)));
        assertEquals("Formatting...", ShadowToast.getTextOfLatestToast());
        rowShows("Disk", "Disk use: 0 MB/30000 MB");
    }

    @Test public void a4CellularPowerScheduleAndPassageOnOldFirmware() {
        dev.fwMajor = 9;          // the long settings frame 0x0004
        dev.cell = false;         // a satellite unit: the passage rows show, and the frame carries them
        connect();
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x27, 1}, sendsAfter(0x0027, () -> h.tapRow(ROWS, "Cellular Enable")));
        rowShows("Cellular Enable", "Satellite OFF, Cellular ON");

        h.tapRow(ROWS, "Power Mode");
        sendsAfter(0x0004, () -> choose(2));
        rowShows("Power Mode", "Low Power");
        h.tapRow(ROWS, "Connection Schedule");
        sendsAfter(0x0004, () -> choose(3));
        rowShows("Connection Schedule", "Connect Every 4 Hours");
        h.tapRow(ROWS, "Passage State");
        sendsAfter(0x0004, () -> choose(1));
        rowShows("Passage State", "Detection & GEO");
        h.tapRow(ROWS, "Passage Snippet Length");
        byte[] f = sendsAfter(0x0004, () -> choose(1));
        rowShows("Passage Snippet Length", "20 Seconds");
        // 6 header, 12 bin bytes, record mode, two zeros, power, schedule, PSG state and size, comm, 4 beeps, checksum
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 31, 0, 4, 0, 0, 0, 0, 0, 15, 20, 25, 3, 3, 3, 3, 2, 0, 0,
                2, 3, 1, 1, 0x09, 0, 0, 0, 0, (byte) -(0xBD + 0x24 + 31 + 4 + 60 + 12 + 2 + 2 + 3 + 1 + 1 + 9)}, f);
        assertEquals(2, dev.power);
        assertEquals(1, dev.psgSize);
    }

    @Test public void a5MagneticDetectorAndElfBins() {
        connect();
        sendsAfter(0x0025, () -> h.tapRow(ROWS, "Magnetic Detector"));
        rowShows("Magnetic Detector", "Enabled - 0 Hz - Medium Sensitivity");
        h.longPressRow(ROWS, "Magnetic Detector");
        sendsAfter(0x0025, () -> choose(4));
        rowShows("Magnetic Detector", "Enabled - 0 Hz - High Sensitivity");

        sendsAfter(0x0025, () -> h.tapRow(ROWS, "ELF Frequency 1"));
        rowShows("ELF Frequency 1", "Enabled - 15 Hz -Medium Sensitivity");
        h.longPressRow(ROWS, "ELF Frequency 1");
        AlertDialog d = dialog();
        assertEquals(15, ((NumberPicker) d.findViewById(R.id.number_picker)).getValue());
        sendsAfter(0x0025, () -> ((Switch) d.findViewById(R.id.FastPulseModeSw)).setChecked(true));
        h.run(300);                // the unit's next status frames carry it back
        ((NumberPicker) d.findViewById(R.id.number_picker)).setValue(28);
        ((NumberPicker) d.findViewById(R.id.number_picker2)).setValue(5);
        byte[] f = sendsAfter(0x0025, () -> press(d, AlertDialog.BUTTON_POSITIVE));
        rowShows("ELF Frequency 1", "Enabled - 28 Hz -Very High Sensitivity");
        assertTrue(row("ELF Frequency 2").contains("Toggle To Enable"));
        // enables 0b0011, sensitivities 4,5,3,3 at bits 4,7,10,13; frequencies 28,20,25 at bits 0,5,10; power, schedule, comm, 0, beeps (fast pulsed)
        int bins = 0x3 | 4 << 4 | 5 << 7 | 3 << 10 | 3 << 13, freqs = 28 | 20 << 5 | 25 << 10;
        byte[] want = {(byte) 0xBD, 0x24, 0, 16, 0, 0x25, (byte) (bins >> 8), (byte) bins, (byte) (freqs >> 8), (byte) freqs, 1, 1, 8, 0, 8, 0};
        int sum = 0;
        for (byte b : want) sum += b & 0xFF;
        want[15] = (byte) -sum;
        assertArrayEquals(want, f);
        assertTrue(dev.fastPulsed);
    }

    @Test public void a6GeophoneAudioGainAndBoost() {
        dev.fwMinor = 3;          // 10.3: newer than 2.4, so the device's geophone gain shows
        connect();
        sendsAfter(0x0025, () -> h.tapRow(ROWS, "Geophone Audio Output"));   // the audio starts the stream
        assertTrue(row("Geophone Audio Output").contains("Audio ON & Gain = Low"));
        h.longPressRow(ROWS, "Geophone Audio Output");
        assertEquals("Geophone Gain", shadowOf(dialog()).getTitle().toString());
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x1E, 2}, sendsAfter(0x001E, () -> choose(2)));
        rowShows("Geophone Audio Output", "Audio ON & Gain = High");
        h.tapRow(ROWS, "Geophone Audio Boost");
        choose(3);
        rowShows("Geophone Audio Boost", "60 dB");
        h.tapRow(ROWS, "Geophone Audio Output");
        assertTrue(row("Geophone Audio Output").contains("Audio OFF & Gain = High"));
    }

    @Test public void a7UiAndNotificationSettings() {
        dev.beepDet = true;
        connect();
        h.tapRow(ROWS, "UI and Notification Settings");
        h.until(3000, () -> h.top() instanceof ApexSoundsNotificationsActivity);
        h.run(200);
        ApexSoundsNotificationsActivity a = (ApexSoundsNotificationsActivity) h.top();
        Switch trig = a.findViewById(R.id.AccSw), det = a.findViewById(R.id.GyroSw), three = a.findViewById(R.id.SwThreeButtonStart);
        assertFalse(trig.isChecked());
        assertTrue(det.isChecked());
        assertFalse(three.isChecked());
        trig.setChecked(true);
        det.setChecked(false);
        three.setChecked(true);
        ((RadioButton) a.findViewById(R.id.AirHornHigh)).setChecked(true);
        a.findViewById(R.id.SetBtn).performClick();
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 7, 0, 0x2D, 1}, sent(0x002D));
        assertEquals(1, sent(0x0025)[14]);
        h.until(3000, () -> dev.beepTrig && !dev.beepDet && (dev.commMode & 0x10) != 0);
        h.back();
        h.until(3000, () -> h.top() instanceof ApexAgmActivityMain);
        rowShows("UI and Notification Settings", "Horn Volume High");
        h.tapRow(ROWS, "UI and Notification Settings");
        h.until(3000, () -> h.top() instanceof ApexSoundsNotificationsActivity);
        h.run(200);
        a = (ApexSoundsNotificationsActivity) h.top();
        assertTrue(((Switch) a.findViewById(R.id.SwThreeButtonStart)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.AccSw)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.GyroSw)).isChecked());
    }
}
