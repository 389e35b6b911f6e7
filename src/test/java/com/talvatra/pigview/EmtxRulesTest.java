package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.standin.EmtxDevice;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the EMTX jobs rest on: the sync order, the frame parser, the gauge download, the settings file. */
@RunWith(RobolectricTestRunner.class)
public class EmtxRulesTest {
    final List<byte[]> sent = new ArrayList<>();
    final List<String> actions = new ArrayList<>();
    EmtxState emtx;

    EmtxState state() {
        DeviceState.Itf itf = Host.itf("EMA001", "00:11:22:33:44:01", DeviceState.DevType.TRIDENT540);
        emtx = new EmtxState(RuntimeEnvironment.getApplication(), itf, new DeviceState.DeviceOutputs() {
            @Override public void TxData(byte[] data) { sent.add(data); }
            @Override public void Update() { }
            @Override public void BroadcastAction(String action) { actions.add(action); }
        });
        return emtx;
    }

    @After public void stopClock() {
        if (emtx != null) emtx.CloseTimer();
    }

    /** A frame: sync word, total length, id, then the payload bytes given (the rest zero). */
    static byte[] frame(int id, int len, int... payload) {
        byte[] f = new byte[len];
        f[0] = (byte) 0xBD; f[1] = 0x33; f[2] = (byte) (len >> 8); f[3] = (byte) len; f[4] = (byte) (id >> 8); f[5] = (byte) id;
        for (int n = 0; n < payload.length; n++) f[6 + n] = (byte) payload[n];
        return f;
    }

    static int id(byte[] f) {
        return (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
    }

    /** What a transmitter with this firmware answers to each sync request (notify channel reported as given). */
    static byte[] answer(byte[] req, int maj, int min, int build, boolean ntfy) {
        boolean ntfySupported = maj > 1 || (min > 3 || (min == 3 && build >= 6));
        switch (id(req)) {
            case 0: return frame(0x01, maj > 2 ? 25 : 21, 1, 2, maj, min, build);
            case 5: return frame(0x07, maj > 2 ? 36 : ntfySupported ? 22 : 14, ntfy ? 3 : 1);
            case 6: return frame(0x07, maj > 2 ? 36 : 22, req[6]);
            case 8: return frame(0x0A, 8);
            case 39: return frame(0x26, 49);
            case 11: return frame(0x0D, 8);
            case 14: return frame(0x0F, ntfySupported ? 12 : 11);
            case 16: return frame(0x12, 11);
            case 28: return frame(0x1E, 14);
            case 25: return frame(0x1B, 16);
        }
        throw new AssertionError("not a sync request: " + id(req));
    }

    int syncedAfter;

    /** Connects, answers every request, and returns the ids asked for, in order; syncedAfter counts the answers until IsSynced. */
    List<Integer> sync(int maj, int min, int build, boolean ntfy) {
        sent.clear();
        EmtxState s = state();
        s.Connected();
        List<Integer> ids = new ArrayList<>();
        syncedAfter = 0;
        for (int n = 0; n < sent.size(); n++) {
            assertEquals("one request at a time", n + 1, sent.size());
            ids.add(id(sent.get(n)));
            s.RxData(answer(sent.get(n), maj, min, build, ntfy));
            if (syncedAfter == 0 && s.IsSynced()) syncedAfter = n + 1;
        }
        s.CloseTimer();
        return ids;
    }

    @Test public void syncOrderFollowsTheFirmware() {
        assertEquals(Arrays.asList(0, 5, 8, 39, 11, 14, 16, 28, 25), sync(3, 1, 7, true));
        assertEquals(9, syncedAfter);
        // firmware 2: the app turns the notify channel on and waits for the device to report it
        assertEquals(Arrays.asList(0, 5, 6, 8, 39, 11, 14, 16), sync(2, 0, 0, false));
        assertEquals(21, sent.get(2).length);
        assertEquals(3, sent.get(2)[6]);
        assertEquals(8, syncedAfter);
        // 1.3.5 has no notify channel: no command 6, and an 11-byte gauge frame
        assertEquals(Arrays.asList(0, 5, 8, 39, 11, 14, 16), sync(1, 3, 5, false));
        assertEquals(7, syncedAfter);
        // before 1.3.5 water, gauge and clock are never asked for
        assertEquals(Arrays.asList(0, 5, 8, 39), sync(1, 3, 4, false));
        // and the screens count as synced once the logging state is in, before the options
        assertEquals(3, syncedAfter);
    }

    @Test public void parserResyncsOnBadHeadersAndLengthsAndFramesByLength() {
        EmtxState s = state();
        byte[] info = frame(0x01, 25, 1, 2, 3, 4, 5);
        // noise, a length below 6, a length above 1024, an unknown id, then the info frame one byte at a time
        byte[] junk = {0x11, (byte) 0xBD, 0x33, 0x00, 0x05, (byte) 0xBD, 0x33, 0x04, 0x01, 0x00, 0x01};
        s.RxData(junk);
        s.RxData(frame(0x0099, 9, 7, 7, 7));
        for (byte b : info) {
            assertFalse(s.GetInfo().valid);
            s.RxData(new byte[] {b});
        }
        assertTrue(s.GetInfo().valid);
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(s.GetInfo().fw_ver_major, s.GetInfo().fw_ver_minor, s.GetInfo().fw_ver_build));
        // a frame longer than its fields is removed by its length: the next one starts right after it
        byte[] two = new byte[30 + 8];
        System.arraycopy(frame(0x0A, 30, 5, 2), 0, two, 0, 30);
        System.arraycopy(frame(0x0D, 8, 1, 1), 0, two, 30, 8);
        s.RxData(two);
        assertEquals(5, s.GetSlog().ctrl_flgs);
        assertTrue(s.GetWater().valid && s.GetWater().shutdown_when_no_water);
        // a frame shorter than its fields reads stale bytes but does not throw
        s.RxData(frame(0x1E, 6));
        assertTrue(s.GetTxCtrl().SNSRValid);
    }

    @Test public void gaugeDownloadAsksEachIndexRetriesAndEnds() {
        EmtxState s = state();
        s.RxData(frame(0x01, 25, 1, 2, 3, 1, 7));
        sent.clear();
        s.GaugeDownloadRequest();
        s.RxData(frame(0x20, 7, 2));
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x33, 0, 7, 0, 33, 1}, sent.get(1));
        // a record with another index is asked for again; the right ones are kept in order
        s.RxData(frame(0x22, 11, 2, 0, 0, 0, 9));
        assertEquals(1, sent.get(2)[6]);
        s.RxData(frame(0x22, 11, 1, 0, 0, 0, 60));
        assertEquals(2, sent.get(3)[6]);
        assertTrue(actions.isEmpty());
        s.RxData(frame(0x22, 11, 2, 0, 0, 1, 0));
        assertEquals(Arrays.asList(EmtxState.ACTION_GAUGE), actions);
        assertEquals(60, s.getGaugeRecord(0).Time);
        assertEquals(256, s.getGaugeRecord(1).Time);
        // the same count again (no standard gauge): no new requests, the list is offered again after 500 ms
        int before = sent.size();
        s.RxData(frame(0x20, 7, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(before, sent.size());
        assertEquals(Arrays.asList(EmtxState.ACTION_GAUGE, EmtxState.ACTION_GAUGE), actions);
        // none: cleared, and NODATA after 500 ms
        s.GaugeClear_RecRequest();
        s.RxData(frame(0x20, 7, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(EmtxState.NODATA_GAUGE, actions.get(2));
        // silence: the record is asked for again every 3 s, four times per connection, then no more
        s.GaugeDownloadRequest();
        s.RxData(frame(0x20, 7, 1));
        before = sent.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, sent.size() - before);
        for (byte[] f : sent.subList(before, sent.size())) assertArrayEquals(new byte[] {(byte) 0xBD, 0x33, 0, 7, 0, 33, 1}, f);
    }

    static void tapFile(Host h, String name) {
        android.view.ViewGroup files = h.top().findViewById(R.id.plots_layout_psg);
        for (int n = 0; n < files.getChildCount(); n++)
            if (((android.widget.Button) files.getChildAt(n)).getText().toString().equals(name)) files.getChildAt(n).performClick();
        h.run(400);
    }

    /** Settings files are read line by line by position; a short file or a bad number sends nothing. */
    @Test public void settingsFileIsReadByLinePosition() throws Exception {
        Host h = new Host();
        EmtxDevice dev = new EmtxDevice("EMA001", "00:11:22:33:44:01");
        h.start();
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "EMA001");
        h.until(10000, () -> h.texts().contains("Connected"));
        int[] v = {1, 20, 70, 1000, 2000, 1, 15, 300, 700, 2, 22, 23, 100, 0, 18, 19, 0, 2, 120, 1, 1, 3, 0, 0, 45, 1};
        EmtxJobsTest.writeSettings("short.txt", Arrays.copyOf(v, 25));
        EmtxJobsTest.writeSettings("bad.txt", v);
        java.io.File bad = new java.io.File(EmtxJobsTest.settingsDir(), "bad.txt");
        java.nio.file.Files.write(bad.toPath(), new String(java.nio.file.Files.readAllBytes(bad.toPath())).replace("on_time:1000", "on_time:ten").getBytes());
        StringBuilder renamed = new StringBuilder("Title");
        for (int x : v) renamed.append("\r\nkey:").append(x);
        java.nio.file.Files.write(new java.io.File(EmtxJobsTest.settingsDir(), "renamed.txt").toPath(), renamed.toString().getBytes());
        h.tapRow(R.id.activity_recycler_view, "Load Settings");
        int sent = dev.received.size();
        tapFile(h, "short.txt");
        tapFile(h, "bad.txt");
        assertEquals(sent, dev.received.size());
        assertNotEquals("Loading Settings", ShadowToast.getTextOfLatestToast());
        // the keys are never read: a file with other names but the same line order loads
        tapFile(h, "renamed.txt");
        h.until(3000, () -> dev.slogFlags == 1);
        assertEquals(Arrays.asList(6, 26, 29, 9), dev.receivedIds().subList(sent, dev.received.size()));
        assertEquals(1000, dev.onTime);
        assertEquals(45, dev.supDelay);
        EmtxJobsTest.leave(h);
    }
}
