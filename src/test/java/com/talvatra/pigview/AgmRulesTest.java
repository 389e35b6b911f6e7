package com.talvatra.pigview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_ui.ApexActivityPassagePlot;
import com.talvatra.pigview.device_ui.ApexActivityPlots;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.standin.AgmDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Apex AGM jobs rest on: the input parser, the status frame's checks, the settings frames. */
@RunWith(RobolectricTestRunner.class)
public class AgmRulesTest {
    final Host host = new Host();   // sounds decodable, as ApexAgmState's constructor needs
    final AgmDevice dev = new AgmDevice("AGM001", "00:11:22:33:44:04");
    /** What the app sent, heartbeats (0x0024, on their own timer) left out. */
    final List<byte[]> tx = Collections.synchronizedList(new ArrayList<>());

    ApexAgmState agm() {
        DeviceState.Itf itf = Host.itf("AGM001", "00:11:22:33:44:04", DeviceState.DevType.APEX_AGM);
        return new ApexAgmState(RuntimeEnvironment.getApplication(), itf, new DeviceState.DeviceOutputs() {
            @Override public void TxData(byte[] d) { if (d[5] != 0x24) tx.add(d); }
            @Override public void Update() { }
            @Override public void BroadcastAction(String a) { }
        });
    }

    static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, n, p.length); n += p.length; }
        return out;
    }

    /** Gives the app the bytes in notifications of this size. */
    static void feed(ApexAgmState a, byte[] data, int chunk) {
        for (int p = 0; p < data.length; p += chunk)
            a.RxData(Arrays.copyOfRange(data, p, Math.min(data.length, p + chunk)));
    }

    /** The AGM plot screens close without a crash before the app's service is bound, or without a device. */
    @Test public void plotScreensCloseWithoutADevice() {
        for (Class<? extends Activity> c : Arrays.<Class<? extends Activity>>asList(ApexActivityPlots.class, ApexActivityPassagePlot.class)) {
            Robolectric.buildActivity(c).create().destroy();
            ActivityController<? extends Activity> a = Robolectric.buildActivity(c).setup();
            host.run(100);
            assertTrue(a.get().isFinishing());
            // a state update reaches the closing screen
            LocalBroadcastManager.getInstance(a.get()).sendBroadcast(new Intent("com.talvatra.pigview.StateService.ACTION_STATE_UPDATE"));
            host.run(100);
            a.pause().stop().destroy();
        }
    }

    @Test public void parserResyncsOnBadSyncAndLengthAndWaitsForWholeFrames() {
        dev.battery = 7777;
        byte[] status = dev.statusFrame();
        byte[] badLength = {(byte) 0xBD, 0x24, 0x00, 0x05, 0x00, 0x08};      // below the 6-byte header
        byte[] tooLong = {(byte) 0xBD, 0x24, (byte) 0x20, (byte) 0x13, 0x00, 0x08}; // 8211, past the 8210-byte buffer
        byte[] noise = {0x00, (byte) 0xBD, 0x11, 0x24, (byte) 0xBD};
        ApexAgmState a = agm();
        feed(a, cat(noise, badLength, tooLong, noise, Arrays.copyOf(status, 300)), 20);
        assertFalse("a partial frame waits", a.IsSynced());
        feed(a, Arrays.copyOfRange(status, 300, status.length), 20);
        assertTrue(a.IsSynced());
        assertEquals(7777, a.GetSettings().Battery);
        assertEquals("AGM data lands on its fields after the resync", 30000, a.GetSettings().DiskSize);

        // frames back to back in one notification, and a frame split across notifications
        ApexAgmState b = agm();
        dev.battery = 8500;
        byte[] two = cat(dev.statusFrame(), dev.statusFrame());
        feed(b, two, 1000);
        assertEquals(8500, b.GetSettings().Battery);
        dev.geoGain = 3;
        feed(b, dev.statusFrame(), 7);
        assertEquals(3, b.GetSettings().geogain);

        // fewer than 20 bytes wait, even when they are a whole frame
        ApexAgmState c = agm();
        byte[] s = dev.statusFrame();
        feed(c, Arrays.copyOf(s, 19), 19);
        feed(c, Arrays.copyOfRange(s, 19, s.length), 100);
        assertTrue(c.IsSynced());
    }

    @Test public void statusFrameMustBeChecks() {
        // protocol version 1, hardware major 1 and first frequency bin 0: otherwise skipped, unsynced
        byte[] s = dev.statusFrame();
        byte[] prot = s.clone(); prot[7] = 2;
        byte[] hw = s.clone(); hw[8] = 2;
        byte[] bin0 = s.clone(); bin0[33] = 5;
        for (byte[] f : Arrays.asList(prot, hw, bin0)) {
            ApexAgmState a = agm();
            feed(a, f, 20);
            assertFalse(a.IsSynced());
            assertEquals(0, a.GetSettings().freq_bins[0]);
            assertTrue(tx.isEmpty());
        }

        // power 0-2 and schedule 0-7 index the rows' labels; anything past them asks for the default config
        int[][] bad = {{3, 0}, {4, 0}, {1, 8}, {2, 9}};
        for (int[] pv : bad) {
            ApexAgmState a = agm();
            feed(a, s, 20);
            assertTrue(a.IsSynced());
            tx.clear();
            dev.power = pv[0];
            dev.schedule = pv[1];
            feed(a, dev.statusFrame(), 20);
            assertFalse(Arrays.toString(pv), a.IsSynced());
            assertEquals(Arrays.asList(0x002B, 0x0002), ids());
            assertTrue(a.GetSettings().power_mode < 3);
            assertTrue(a.GetSettings().connection_schedule < 8);
        }
    }

    List<Integer> ids() {
        List<Integer> out = new ArrayList<>();
        for (byte[] f : tx) out.add((f[4] & 0xFF) << 8 | (f[5] & 0xFF));
        return out;
    }

    static int sum(byte[] f) {
        int n = 0;
        for (byte b : f) n += b & 0xFF;
        return n & 0xFF;
    }

    @Test public void settingsFramesLayoutAndChecksum() {
        // below firmware 10, a unit without cellular: 31 bytes with the passage state and size
        dev.fwMajor = 9;
        dev.cell = false;
        dev.power = 0;
        dev.psgState = 1;
        dev.psgSize = 2;
        ApexAgmState a = agm();
        feed(a, dev.statusFrame(), 20);
        a.GetSettings().connection_schedule = 9;     // past the schedules: the long frame sends 0 in power modes 0 and 2
        a.SetBeep(true, false, true);
        byte[] f = tx.get(0);
        assertEquals(31, f.length);
        assertEquals(Arrays.asList(0xBD24, 31, 0x0004), Arrays.asList((f[0] & 0xFF) << 8 | f[1] & 0xFF, (int) f[3], (int) f[5]));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 15, 20, 25, 3, 3, 3, 3, 2, 0, 0, 0, 0, 1, 2, 0x08, 1, 0, 1, 0}, Arrays.copyOfRange(f, 6, 30));
        assertEquals(0, sum(f));
        assertEquals(0, a.GetSettings().connection_schedule);

        // a cellular unit leaves the passage bytes out: 29 bytes
        dev.cell = true;
        feed(a, dev.statusFrame(), 20);
        a.SetPowerMode((short) 1);
        f = tx.get(1);
        assertEquals(29, f.length);
        assertArrayEquals(new byte[] {1, 1, 0x08, 0, 0, 0, 0}, Arrays.copyOfRange(f, 21, 28));
        assertEquals(0, sum(f));

        // from firmware 10, the packed 16 bytes: bins 0 and 2 with sensitivities 1,2,3,4; frequencies 3,7,1
        dev.fwMajor = 10;
        dev.enb[0] = true;
        dev.enb[2] = true;
        for (int i = 0; i < 4; i++) dev.sens[i] = i + 1;
        dev.freq[1] = 3; dev.freq[2] = 7; dev.freq[3] = 1;
        feed(a, dev.statusFrame(), 20);
        a.SetFastPulsed(true);
        f = tx.get(2);
        assertEquals(16, f.length);
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 16, 0, 0x25, (byte) 0x8D, 0x15, 0x04, (byte) 0xE3, 0, 1, 0x08, 0, 0x08},
                Arrays.copyOf(f, 15));
        assertEquals(0, sum(f));
    }
}
