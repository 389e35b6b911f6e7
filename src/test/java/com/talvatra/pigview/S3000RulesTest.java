package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.device_state.S3000State;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules the S3000 jobs rest on: S3000State's framing and length checks, the settings response, the frames it sends. */
@RunWith(RobolectricTestRunner.class)
public class S3000RulesTest {
    private final List<byte[]> sent = new ArrayList<>();
    private int updates;
    private final S3000State s;

    public S3000RulesTest() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        DeviceState.Itf itf = Host.itf("SIG001", "00:11:22:33:44:03", DeviceState.DevType.S3000);
        s = new S3000State(RuntimeEnvironment.getApplication(), itf, new DeviceState.DeviceOutputs() {
            @Override public void TxData(byte[] data) { sent.add(data); }
            @Override public void Update() { updates++; }
            @Override public void BroadcastAction(String action) { }
        });
    }

    static byte[] frame(int id, int length, int... payload) {
        byte[] b = new byte[Math.max(length, 6 + payload.length)];
        b[0] = (byte) 0xBD; b[1] = 0x24; b[2] = (byte) (length >> 8); b[3] = (byte) length; b[5] = (byte) id;
        for (int i = 0; i < payload.length; i++) b[6 + i] = (byte) payload[i];
        return b;
    }

    static final byte[] INFO = frame(1, 21, 0, 2, 1, 3, 0, 0, 0x0B, 0xB8, 5, 6, 7, 0, 0, 0, 0x2D);

    /** enable, freq, sens, record mode, flags, count, then the detection's freq, time, state, and the battery. */
    static byte[] settings(int recordMode, int flags, int count) {
        return frame(3, 33, 1, 0, 1, 0, 0, 20, 33, 25, 3, 1, 6, 4, recordMode, flags, count, 33, 0, 0, 0x07, 0xE8, 3, 7, 9, 5, 3, 1, 87);
    }

    /** An id-4 frame of the given length: gain, then 128 pairs of (magnetic, geophone) s16 little-endian. */
    static byte[] stream(int length, int mag, int geo) {
        byte[] b = frame(4, length, 2);
        for (int p = 7; p + 3 < b.length; p += 4) { b[p] = (byte) mag; b[p + 1] = (byte) (mag >> 8); b[p + 2] = (byte) geo; b[p + 3] = (byte) (geo >> 8); }
        return b;
    }

    private void rx(byte[]... parts) {
        for (byte[] p : parts) s.RxData(p);
    }

    @Test public void framesAreFoundWholeAfterNoiseAndBadLengths() {
        s.Connected();
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 6, 0, 0}, sent.get(0));
        // noise, a length below the header's 6, an unknown id: each is skipped, and info arrives a byte at a time
        rx(new byte[] {0x11, (byte) 0xBD, 0x33}, frame(1, 3), frame(9, 8));
        for (int i = 0; i < INFO.length; i++) {
            assertFalse(s.GetInfo().valid);
            rx(Arrays.copyOfRange(INFO, i, i + 1));
        }
        S3000State.DevInfo info = s.GetInfo();
        assertEquals(Arrays.asList(2, 1, 3, 3000L, 5, 6, 7, 45L),
                Arrays.asList(info.prot_ver, info.HW_rev_major, info.HW_rev_minor, info.Serial_Product, info.ver_major, info.ver_minor, info.ver_build, info.Serial_Unit_Number));
        // the info reply chains the settings request
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 6, 0, 2}, sent.get(1));

        // a frame longer than the 1024-byte buffer can never be held: it is dropped and the next frame still parses
        byte[] huge = frame(3, 2000);
        Arrays.fill(huge, 6, huge.length, (byte) 0x55);
        rx(huge, settings(1, 1, 4));
        assertTrue(s.IsSynced());
        assertEquals(4, s.GetSettings().detection_cnt);
        assertEquals(2, sent.size());   // synced: no more requests
    }

    @Test public void streamFramesNeed519BytesAndEachSampleIsDecimatedOnce() {
        s.GetManagerMagneticTimeseries().SetMinTimespan(1);   // the 100 Hz level itself
        rx(stream(518, 8192, 0));                              // too short: ignored whole
        for (int n = 0; n < 25; n++) rx(stream(519, 8192, -30000));
        // 25 x 128 samples at 1 kHz = 3200 = 16 blocks of 200, each 20 samples at 100 Hz
        assertEquals(320, s.GetManagerMagneticTimeseries().Values().size());
        assertEquals(2, s.GainIndex());
        // 8192 little-endian / 65536 = 0.125 on the magnetic channel; the geophone word is not read
        assertEquals(0.125, s.GetManagerMagneticTimeseries().Values().get(319).hi, 0.01);
    }

    @Test public void settingsResponseFieldsValidityAndTheDetectionSound() {
        MediaPlayer sound = null;
        try { java.lang.reflect.Field f = S3000State.class.getDeclaredField("m_detect_sound"); f.setAccessible(true); sound = (MediaPlayer) f.get(s); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        rx(INFO, settings(2, 0x03, 5));
        S3000State.DevSettings set = s.GetSettings();
        assertTrue(set.valid && set.enb_bins[0] && !set.enb_bins[1] && set.enb_bins[2] && !set.enb_bins[3]);
        assertArrayEquals(new short[] {0, 20, 33, 25}, set.freq_bins);
        assertArrayEquals(new short[] {3, 1, 6, 4}, set.sensetivity);
        assertEquals(Arrays.asList(2, true, 5, 33, 2024L, 3, 7, 9, 5, 3, 1, 87),
                Arrays.asList((int) set.record_mode, set.BLEstream_enable, (int) set.detection_cnt, (int) set.detection_freq, set.detection_year,
                        (int) set.detection_month, (int) set.detection_day, (int) set.detection_hour, (int) set.detection_min,
                        (int) set.detection_sec, (int) set.Detection_State, (int) set.Battery));
        // the first count after connecting is no new detection
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sound).getState());

        // only bit 0 of the flags is the stream; a count one up sounds
        rx(settings(0, 0x02, 6));
        assertFalse(set.BLEstream_enable);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        // a jump of two, and a clear, are silent; one after the clear sounds again
        sound.pause();
        rx(settings(0, 0, 8), settings(0, 0, 0));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(sound).getState());
        rx(settings(0, 0, 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());

        // while plotting, a settings response updates the state but not the screens
        s.UpdatePlotState(true);
        int u = updates;
        rx(settings(0, 1, 1));
        assertEquals(u, updates);
        assertTrue(set.BLEstream_enable);

        // a record mode of 3 or more leaves the settings invalid (no longer synced) and asks nothing
        int n = sent.size();
        rx(settings(3, 0, 1));
        assertFalse(s.IsSynced());
        assertEquals(n, sent.size());
    }

    @Test public void framesSentToTheDevice() {
        rx(INFO, settings(0, 0, 0));
        sent.clear();
        s.SetFreqBin((short) 33, (short) 9, 2);   // sensitivity out of 0..6 -> 1
        s.SetMagneticBin((short) 7);              // above 6 -> 0
        s.DisableFreq(1);
        s.SetRecordMode((short) 2);               // sent in the record-mode slot
        s.StartStreaming();
        s.GetSettings().Audio_enable = true;
        s.StopStreaming();                        // audio on: streaming stays, nothing sent
        s.GetSettings().Audio_enable = false;
        s.StopStreaming();
        s.ClearCNT();
        int[][] expect = {
                {1, 0, 1, 0, 0, 20, 33, 25, 3, 1, 1, 4, 0, 0},
                {1, 0, 1, 0, 0, 20, 33, 25, 0, 1, 1, 4, 0, 0},
                {1, 0, 1, 0, 0, 20, 33, 25, 0, 1, 1, 4, 0, 0},
                {1, 0, 1, 0, 0, 20, 33, 25, 0, 1, 1, 4, 2, 0},
                {1, 0, 1, 0, 0, 20, 33, 25, 0, 1, 1, 4, 2, 1},
                {1, 0, 1, 0, 0, 20, 33, 25, 0, 1, 1, 4, 2, 0}};
        assertEquals(expect.length + 1, sent.size());
        for (int i = 0; i < expect.length; i++)
            assertArrayEquals("frame " + i, frame(4, 20, expect[i]), sent.get(i));
        assertArrayEquals(frame(0x0A, 14), sent.get(expect.length));

        s.SetUTC();
        byte[] utc = sent.get(sent.size() - 1);
        assertEquals(26, utc.length);
        assertArrayEquals(new byte[] {(byte) 0xBD, 0x24, 0, 26, 0, 0x0B, 19}, Arrays.copyOf(utc, 7));
        assertTrue(new String(utc, 7, 19).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }
}
