package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import com.talvatra.pigview.device_ui.EmtxActivityMain;
import com.talvatra.pigview.standin.EmtxDevice;
import java.util.Arrays;
import java.util.List;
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
        h.until(10000, () -> h.top() instanceof EmtxActivityMain && h.texts().contains("Connected"));
    }

    /** The texts of the row on the screen in front that shows this name. */
    List<String> row(String name) {
        return Host.texts(h.row(R.id.activity_recycler_view, name));
    }

    /** Every text of the rows on the screen in front, all of them laid out. */
    List<String> shown() {
        View r = h.top().findViewById(R.id.activity_recycler_view);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, 1080, r.getMeasuredHeight());
        return Host.texts(r);
    }

    /** The last frame the device received with this action id. */
    byte[] last(int id) {
        for (int n = dev.received.size() - 1; n >= 0; n--)
            if (dev.receivedIds().get(n) == id) return dev.received.get(n);
        throw new AssertionError("no frame " + id + " in " + dev.receivedIds());
    }

    static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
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
        h.until(3000, deviceHas);
        h.run(150);
    }

    /** Taps a picker row, checks the value the picker opens at, picks another and presses Set. */
    void pick(String row, int opensAt, int value) {
        h.tapRow(R.id.activity_recycler_view, row);
        AlertDialog d = dialog();
        android.widget.NumberPicker p = d.findViewById(R.id.frequency_picker);
        assertEquals(row, opensAt, p.getValue());
        p.setValue(value);
        press(d);
    }

    void mode(int item) {
        h.tapRow(R.id.activity_recycler_view, "Transmission Mode");
        shadowOf(dialog()).clickOnItem(item);
    }

    @Test public void t1_syncsOneRequestAtATimeAndShowsDeviceInfo() {
        connect();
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
        assertEquals(150, dev.thresh);
        assertTrue(row("Sensor Settings").contains("\r\nPressure Above 150 kPa Enables Tx"));
    }

    @Test public void t4_primaryTransmitterScreenSetsEachField() {
        connect();
        h.tapRow(R.id.activity_recycler_view, "Primary Transmitter Settings");
        mode(5);
        settle(() -> dev.modeP == 5);
        pick("Frequency A", 25, 24);
        settle(() -> dev.freq == 2400);
        pick("Frequency B", 16, 20);
        settle(() -> dev.freqBP == 2000);
        pick("Frequency C", 17, 22);
        settle(() -> dev.freqCP == 2200);
        pick("Amplitude", 80, 60);
        settle(() -> dev.amp == 60);
        h.tapRow(R.id.activity_recycler_view, "Duty Cycle");
        settle(() -> dev.onTime == 1000 && dev.offTime == 1000);
        pick("Duty Cycle On Time", 10, 9);
        settle(() -> dev.onTime == 900);
        h.tapRow(R.id.activity_recycler_view, "Pulse Length");
        ((android.widget.EditText) dialog().findViewById(R.id.editTextNumber4)).setText("250");
        press(dialog());
        settle(() -> dev.lengthMPS == 250);
        assertArrayEquals(bytes(0xBD, 0x33, 0, 35, 0, 6, 3, 0x09, 0x60, 60, 0x03, 0x84, 0x03, 0xE8,
                0x04, 0xB0, 50, 0, 0, 0, 0, 5, 0x07, 0xD0, 0x08, 0x98, 0, 250, 0, 0x07, 0x08, 0x07, 0x6C, 0, 0), last(6));
        for (String s : new String[] {"Step Tri Frequency", "24.0 Hz", "20.0 Hz", "22.0 Hz", "60%", "900 ms", "1000 ms", "250ms"})
            assertTrue(s + " in " + shown(), shown().contains(s));
        h.tapRow(R.id.activity_recycler_view, "Primary Transmit Enable");
        settle(() -> !dev.en);
        assertEquals(2, last(6)[6]);
        assertTrue(row("Primary Transmit Enable").contains("Disabled"));
    }

    @Test public void t5_secondaryTransmitterScreenOpensAndSetsTheSecondaryFields() {
        dev.snsr = 2; // with a sensor chosen the main screen lists the secondary transmitter
        connect();
        h.tapRow(R.id.activity_recycler_view, "Secondary Transmitter Settings");
        pick("Frequency A", 12, 14);
        settle(() -> dev.ntfyFreq == 1400);
        pick("Amplitude", 50, 40);
        settle(() -> dev.ntfyAmp == 40);
        mode(2);
        settle(() -> dev.modeS == 2);
        pick("Frequency B", 18, 21);
        settle(() -> dev.freqBS == 2100);
        h.tapRow(R.id.activity_recycler_view, "Duty Cycle");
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
}
