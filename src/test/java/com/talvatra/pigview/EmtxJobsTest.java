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

    @Test public void t1_syncsOneRequestAtATimeAndShowsDeviceInfo() {
        connect();
        assertEquals(Arrays.asList(0, 5, 8, 39, 11, 14, 16, 28, 25), dev.receivedIds());
        assertTrue(row("Device Information").contains("Fw: 3.1.7 SN: TR-12-1R0-345"));
        h.tapRow(R.id.activity_recycler_view, "Device Information");
        String msg = shadowOf(dialog()).getMessage().toString();
        assertTrue(msg, msg.contains("Device Name: EMA001\nBLE Address: 00:11:22:33:44:01\nDevice Type: Trident 540"));
        assertTrue(msg, msg.contains("Firmware Version: 3.1.7\nSerial Number: TR-12-1R0-345\nProtocol Version: 1.2"));
    }
}
