package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.NumberPicker;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.annotations.VerticalLineAnnotation;
import com.talvatra.pigview.standin.EmrxDevice;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules the EMRX jobs rest on: framing and resync, the RSSI level, the detector. */
@RunWith(RobolectricTestRunner.class)
public class EmrxRulesTest {
    final Host h = new Host();
    EmrxDevice dev;

    /** The device sends frames back to back, faster than its 128 ms clock. */
    void push(int frames) {
        for (int i = 0; i < frames; i++) {
            dev.notifyApp(dev.frame());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void send(byte[] bytes) {
        dev.notifyApp(bytes);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads each sample as a signed 16-bit value, low byte first, starting at offset 8 and
     * stepping 4 bytes, then scales it by 1/65536. For example, bytes 0x00 0x40 give 16384 and so
     * 0.25. The test later compares these values with a delta of 0, so the arithmetic has to give
     * the very same floats.
     */
    static void geo(byte[] frame, int samples, List<Float> into) {
        for (int i = 0; i < samples; i++)
            into.add((short) ((frame[8 + 4 * i] & 0xFF) | frame[9 + 4 * i] << 8) / 65536f);
    }

    @Test public void framesResyncAfterBadHeaderTypeAndSize() throws Exception {
        dev = EmrxJobsTest.connect(h, 2);
        h.tapRow(R.id.activity_recycler_view, "Geophone Audio Output");
        // what the device streamed before is taken in first
        shadowOf(Looper.getMainLooper()).idle();
        // Only samples written to the sink after this length are compared, so whatever the device
        // streamed before the test bytes does not count.
        long before = EmrxJobsTest.sink().length();
        List<Float> want = new ArrayList<>();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // stray bytes, then a header whose type is not 0x0B
        s.write(new byte[]{0x00, 0x56, 0x13, 0x56, (byte) 0xBD, 0x0C, 0x02, 0x00, 0x02});
        byte[] f1 = dev.frame();
        s.write(f1);
        geo(f1, 128, want);
        // a header whose size can't fit the 1024-byte buffer, then filler
        s.write(new byte[]{0x56, (byte) 0xBD, 0x0B, 0x02, 0x00, 0x10});
        // The 1100 zero bytes are more than the 1024-byte buffer holds, so the reader has to drop
        // them and still find the header of f2 after them.
        s.write(new byte[1100]);
        byte[] f2 = dev.frame();
        s.write(f2);
        geo(f2, 128, want);
        // a frame of 64 pairs: the size field counts bytes
        byte[] f3 = java.util.Arrays.copyOf(dev.frame(), 6 + 256 + 1);
        f3[4] = 0x00;
        f3[5] = 0x01;
        s.write(f3);
        geo(f3, 64, want);
        // The junk and all three frames go in one notification, so the app has to split frames and
        // resync inside a single chunk.
        send(s.toByteArray());
        h.tapRow(R.id.activity_recycler_view, "Geophone Audio Output");

        float[] got = EmrxJobsTest.sinkSince(before);
        // The counts are checked first: a frame lost or taken twice changes the length by 128 or
        // 64 samples.
        assertEquals(want.size(), got.length);
        for (int i = 0; i < got.length; i++) assertEquals(want.get(i), got[i], 0f);
    }

    float lastRssi() {
        XyDataSeries<Float, Float> rssi = EmrxJobsTest.series(h, R.id.plot_mag_rssi_chart);
        return rssi.getYValues().get(rssi.getCount() - 1);
    }

    @Test public void rssiOfASineAtAndOffTheCentreFrequency() {
        dev = EmrxJobsTest.connect(h, 2);
        h.tapRow(R.id.activity_recycler_view, "Realtime Plots");
        // Each amplitude is pushed for 40 frames before the last point is read. 16384 is five
        // times 3277, and 20·log10(5) ≈ 14 dB, the step from −32 to −18. 3277 is about ten times
        // 328, 20 dB, the step down to −52.
        dev.rssiAmplitude = 3277;
        push(40);
        assertEquals(-32, lastRssi(), 0.5);
        dev.rssiAmplitude = 16384;
        push(40);
        assertEquals(-18, lastRssi(), 0.5);
        dev.rssiAmplitude = 328;
        push(40);
        assertEquals(-52, lastRssi(), 0.5);

        h.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_select_plots));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker freq = d.findViewById(R.id.mag_rssi_freq_picker);
        // The picker opens at 22. Its change to 12 is passed to the listener by hand, because
        // NumberPicker.setValue does not call onValueChange.
        assertEquals(22, freq.getValue());
        freq.setValue(12);
        shadowOf(freq).getOnValueChangeListener().onValueChange(freq, 22, 12);
        dev.rssiAmplitude = 16384;
        push(40);
        // At the same 16384 amplitude that gave −18 at 22, the level at 12 must fall more than 40
        // dB lower.
        assertTrue("off the centre " + lastRssi(), lastRssi() < -18 - 40);
        SciChartSurface c = h.top().findViewById(R.id.plot_mag_rssi_chart);
        // The y-axis title follows the picked frequency.
        assertEquals("Magnetic\nRSSI (dB@12Hz)", c.getYAxes().getDefault().getAxisTitle());
    }

    double markX(List<?> marks, int i) {
        return ((Number) ((VerticalLineAnnotation) marks.get(i)).getX1()).doubleValue();
    }

    @Test public void detectorThresholdHoldoffAndSoundSwitch() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the last check can look at the first
        // one.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        dev = EmrxJobsTest.connect(h, 2);
        dev.rssiAmplitude = 0;
        h.tapRow(R.id.activity_recycler_view, "Magnetic Detector Notification Sound");
        assertEquals("Disabled", EmrxJobsTest.state(h, "Magnetic Detector Notification Sound"));
        h.tapRow(R.id.activity_recycler_view, "Realtime Plots");
        List<?> marks = ((SciChartSurface) h.top().findViewById(R.id.plot_mag_timeseries_chart)).getAnnotations();

        // The pulse of 3000 leaves no mark, while the pulses of 5000 below do.
        dev.pulse(3000, 1000);
        push(20);
        assertEquals(0, marks.size());

        long first = dev.sample();
        dev.pulse(5000, 1000);
        push(10);
        // 0.28 s below the threshold is not enough to re-arm
        dev.pulse(5000, 1000);
        push(20);
        // The second pulse came too soon after the first, so there is still only one mark.
        assertEquals(1, marks.size());
        long third = dev.sample();
        dev.pulse(5000, 1000);
        push(20);
        assertEquals(2, marks.size());
        assertEquals((third - first) / 1000.0, markX(marks, 1) - markX(marks, 0), 0.05);
        assertTrue(markX(marks, 1) < -0.104);
        // The first player is in the PREPARED state, even though the notification sound was
        // switched to Disabled above.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
    }
}
