/*
 * Drives the app end to end through Host against an EmrxDevice that produces samples by itself.
 * connect starts the app, advertises the receiver and taps its row until the main screen shows it
 * connected. Each test then works rows, dialogs and charts, and compares what reached the outputs
 * with EmrxDevice's sample functions. dev.sample() is read before and after each run to bound
 * exactly which samples an output must hold. Folders backs the folder picker with plain files, and
 * Disk makes writes through file descriptors land on disk so the WAV files can be read back.
 */
package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.os.Bundle;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import com.scichart.charting.model.dataSeries.UniformHeatmapDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.annotations.VerticalLineAnnotation;
import com.talvatra.pigview.device_ui.EmrxActivityMain;
import com.talvatra.pigview.device_ui.EmrxActivityPlots;
import com.talvatra.pigview.standin.EmrxDevice;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowOs;

/** The EMRX jobs R1-R5, each through the app against the stand-in receiver that streams on its own. */
@RunWith(RobolectricTestRunner.class)
public class EmrxJobsTest {
    /**
     * JUnit 4 makes a new instance for every test, so each test gets its own Host.
     */
    final Host h = new Host();
    EmrxDevice dev;

    /** Starts the app, taps the receiver's row and waits for its screen to show it connected. */
    static EmrxDevice connect(Host h, int gain) {
        h.start();
        EmrxDevice dev = new EmrxDevice("T5H001", "00:11:22:33:44:02");
        dev.gain = gain;
        // The device advertises first, and after the 100 ms run the row exists to be tapped.
        dev.advertise();
        h.run(100);
        h.tapRow(R.id.device_list_recycler_view, "T5H001");
        // Both conditions must hold at once: the main screen on top and a "Connected" text shown.
        h.until(5000, () -> h.top() instanceof EmrxActivityMain && h.texts().contains("Connected"));
        return dev;
    }

    /** What the main screen's row shows: name, description, state. */
    static String state(Host h, String name) {
        // Takes the last text in the row as the state, relying on the name, description, state
        // order.
        List<String> t = Host.texts(h.row(R.id.activity_recycler_view, name));
        return t.get(t.size() - 1);
    }

    static File sink() {
        // When the variable is unset, getenv returns null and the File constructor throws
        // NullPointerException.
        return new File(System.getenv("PIGVIEW_AUDIO_OUT"));
    }

    /** Floats the audio sink got since it was from bytes long. */
    static float[] sinkSince(long from) throws IOException {
        byte[] all = Files.readAllBytes(sink().toPath());
        // Bytes before from are skipped and the rest is read as 4-byte floats, so a remainder of
        // 1542 bytes gives 385 floats and 2 bytes are ignored.
        float[] out = new float[(all.length - (int) from) / 4];
        // Floats are read in the platform's native byte order.
        ByteBuffer.wrap(all, (int) from, out.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().get(out);
        return out;
    }

    static SciChartSurface chart(Host h, int id) {
        return h.top().findViewById(id);
    }

    @Test public void r1LiveFramesShowTheGain() {
        dev = connect(h, 3);
        assertEquals("Very High", state(h, "Signal Gain"));
        // The device must already have produced at least 128 samples when Connected appeared.
        assertTrue(dev.sample() >= 128);
    }

    @Test public void r2GeophoneAudioWithBoost() throws Exception {
        dev = connect(h, 2);
        assertEquals("0 dB", state(h, "Geophone Audio Boost"));
        h.tapRow(R.id.activity_recycler_view, "Geophone Audio Boost");
        AlertDialog boost = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0, shown as 0 dB, starts checked; clicking item 2 selects 40 dB.
        assertEquals(0, boost.getListView().getCheckedItemPosition());
        shadowOf(boost).clickOnItem(2);
        h.run(50);
        assertEquals("40 dB", state(h, "Geophone Audio Boost"));

        // Running queued main-thread work first lets frames already sent be consumed before the
        // sink length and n0 are taken.
        shadowOf(Looper.getMainLooper()).idle();
        long before = sink().length(), n0 = dev.sample();
        h.tapRow(R.id.activity_recycler_view, "Geophone Audio Output");
        assertEquals("ON", state(h, "Geophone Audio Output"));
        h.run(600);
        shadowOf(Looper.getMainLooper()).idle();
        long n1 = dev.sample();
        h.tapRow(R.id.activity_recycler_view, "Geophone Audio Output");
        assertEquals("OFF", state(h, "Geophone Audio Output"));
        h.run(300);

        float[] got = sinkSince(before);
        assertTrue(n1 - n0 >= 3 * 128);
        // The sink must hold exactly one float per sample produced between n0 and n1.
        assertEquals(n1 - n0, got.length);
        for (int i = 0; i < got.length; i++)
            assertEquals(EmrxDevice.geo(n0 + i) / 65536f * 100f, got[i], 1e-3f);
    }

    @Test public void r3RecordsGeophoneThenMagneticToWavFiles() throws Exception {
        dev = connect(h, 2);
        File dir = Files.createTempDirectory("recordings").toFile();
        h.tapRow(R.id.activity_recycler_view, "Geophone Record");
        // Confirming the dialog leads the app to send the folder-picker intent checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.run(50);
        Intent pick = h.implicit.get(h.implicit.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // frames already sent are taken in before the choice and the stop, so n0..n1 is exact
        shadowOf(Looper.getMainLooper()).idle();
        // Folders.tree supplies the Uri returned as the picker's result, and recording starts from
        // here.
        shadowOf(h.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Folders.tree(dir)));
        long n0 = dev.sample();
        h.run(50);
        assertEquals("Recording", state(h, "Geophone Record"));
        h.run(600);
        shadowOf(Looper.getMainLooper()).idle();
        long n1 = dev.sample();
        h.tapRow(R.id.activity_recycler_view, "Geophone Record");
        assertEquals("Not Recording", state(h, "Geophone Record"));

        // the folder is kept: magnetic recording starts without asking again
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        h.tapRow(R.id.activity_recycler_view, "Magnetic Record");
        assertEquals("Recording", state(h, "Magnetic Record"));
        h.run(1500);
        h.tapRow(R.id.activity_recycler_view, "Magnetic Record");
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

        // Folders names files after the display names the app asks for, so the prefixes come from
        // the app.
        File[] geo = dir.listFiles((d, n) -> n.startsWith("Geophone_") && n.endsWith(".wav"));
        File[] mag = dir.listFiles((d, n) -> n.startsWith("Magnetic_") && n.endsWith(".wav"));
        assertEquals(1, geo.length);
        assertEquals(1, mag.length);
        ByteBuffer g = wav(geo[0], 1000);
        // Two bytes per 16-bit sample from n0 up to n1.
        assertEquals(2 * (n1 - n0), g.remaining());
        for (long n = n0; n < n1; n++)
            assertEquals(Math.round(EmrxDevice.geo(n) / 65536f * 0x7FFF), g.getShort());
        ByteBuffer m = wav(mag[0], 100);
        // At 100 Hz, 1.5 s gives at least 100 samples, and the length is a whole number of
        // 20-sample blocks of 40 bytes.
        assertTrue(m.remaining() >= 2 * 100 && m.remaining() % (2 * 20) == 0);
        short top = 0;
        while (m.hasRemaining()) top = (short) Math.max(top, Math.abs(m.getShort()));
        // The peak must lie strictly between 250 and 1000.
        assertTrue("magnetic peak " + top, top > 0.5 * 1000 / 2 && top < 2.0 * 1000 / 2);
    }

    /** Checks a mono 16-bit PCM WAV header at this rate and returns its data. */
    static ByteBuffer wav(File f, int rate) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[4];
        b.get(tag);
        assertEquals("RIFF", new String(tag));
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(f.length() - 8, b.getInt());
        b.get(tag);
        assertEquals("WAVE", new String(tag));
        b.get(tag);
        assertEquals("fmt ", new String(tag));
        // fmt chunk size 16, format 1 (PCM) and 1 channel follow.
        assertEquals(16, b.getInt());
        assertEquals(1, b.getShort());
        assertEquals(1, b.getShort());
        assertEquals(rate, b.getInt());
        // Byte rate and block align follow from mono 16-bit: 2 bytes per frame.
        assertEquals(2 * rate, b.getInt());
        assertEquals(2, b.getShort());
        assertEquals(16, b.getShort());
        b.get(tag);
        assertEquals("data", new String(tag));
        // The data size must fill the rest of a 44-byte header file.
        assertEquals(f.length() - 44, b.getInt());
        // slice() resets to big-endian, so little-endian is set again for the samples.
        return b.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test public void r4DetectorBeepsAndMarksThePlot() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the app creates adds its shadow here, so players.get(0) is the first
        // one made.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        dev = connect(h, 2);
        assertEquals("Enabled", state(h, "Magnetic Detector Notification Sound"));
        h.tapRow(R.id.activity_recycler_view, "Realtime Plots");
        assertTrue(h.top() instanceof EmrxActivityPlots);
        // The list is fetched once and checked later, so the test relies on getAnnotations
        // returning the chart's live collection.
        List<?> marks = chart(h, R.id.plot_mag_timeseries_chart).getAnnotations();
        h.run(500);
        assertEquals(Collections.emptyList(), marks);
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());

        dev.pulse();
        h.until(4000, () -> !marks.isEmpty());
        // After the pulse the first player must have left PREPARED, showing the sound was started.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
        assertEquals(1, marks.size());
        double x = ((Number) ((VerticalLineAnnotation) marks.get(0)).getX1()).doubleValue();
        // The mark's x must lie strictly between −1.5 and −0.104.
        assertTrue("mark at " + x, x < -0.104 && x > -1.5);
    }

    @Test public void r5RealtimePlotsSelectAndTimespan() {
        dev = connect(h, 2);
        h.tapRow(R.id.activity_recycler_view, "Realtime Plots");
        EmrxActivityPlots plots = (EmrxActivityPlots) h.top();
        // 3.8 s of streaming fills every chart before its extremes are read.
        h.run(3800);

        XyyDataSeries<Float, Float> mag = series(h, R.id.plot_mag_timeseries_chart);
        XyDataSeries<Float, Float> rssi = series(h, R.id.plot_mag_rssi_chart);
        UniformHeatmapDataSeries<Double, Double, Double> spectrum = series(h, R.id.plot_mag_spectrum_chart);
        XyyDataSeries<Float, Float> geo = series(h, R.id.plot_geo_timeseries_chart);
        assertEquals(mag.getYMax(), -mag.getYMin(), 0.003);
        // Bounds are about 0.00763 and 0.0305, from 0.5 and 2.0 times 1000/65536.
        assertTrue(mag.getYMax() > 0.5 * 1000 / 65536 && mag.getYMax() < 2.0 * 1000 / 65536);
        // The newest RSSI point must be within 1 of −42.3.
        assertEquals(-42.3, rssi.getYValues().get(rssi.getCount() - 1), 1);
        assertEquals(EmrxDevice.GEO_AMPLITUDE / 65536.0, geo.getYMax(), 0.001);
        assertEquals(-EmrxDevice.GEO_AMPLITUDE / 65536.0, geo.getYMin(), 0.001);
        // the newest spectrum column peaks at the 22 Hz signal
        Double[] z = spectrum.getZValues();
        int t = spectrum.getXSize() - 1, peak = 0;
        for (int f = 0; f < spectrum.getYSize(); f++)
            if (z[t + f * spectrum.getXSize()] > z[t + peak * spectrum.getXSize()]) peak = f;
        // The peak bin's centre, startY + (peak + 0.5) × stepY, must be within one bin of 22 Hz.
        assertEquals(22.0, spectrum.getStartY() + (peak + 0.5) * spectrum.getStepY(), spectrum.getStepY());
        // The default span shows the last 60 s.
        assertEquals(-60.0, chart(h, R.id.plot_mag_rssi_chart).getXAxes().getDefault().getVisibleRange().getMin());

        plots.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_plots));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker span = d.findViewById(R.id.timespan_picker);
        assertEquals("1 Minute", span.getDisplayedValues()[span.getValue()]);
        span.setValue(1);
        // NumberPicker.setValue does not notify its listener, so the change from 2 to 1 is
        // delivered by hand.
        shadowOf(span).getOnValueChangeListener().onValueChange(span, 2, 1);
        ((android.widget.Switch) d.findViewById(R.id.geo_timeseries_switch)).performClick();
        h.run(300);
        // Span 1 shows the last 10 s.
        assertEquals(-10.0, chart(h, R.id.plot_mag_rssi_chart).getXAxes().getDefault().getVisibleRange().getMin());
        SeekBar seek = plots.findViewById(R.id.seekBar);
        // The progress is log-scaled: ln 10 / ln 43200 ≈ 0.2157 of 1e6, about 215,700.
        assertEquals(Math.round(1e6 * Math.log(10) / Math.log(43200)), seek.getProgress());
        assertEquals(View.GONE, plots.findViewById(R.id.plot_geo_timeseries_layout).getVisibility());
        assertEquals(View.VISIBLE, plots.findViewById(R.id.plot_mag_timeseries_layout).getVisibility());
    }

    @SuppressWarnings("unchecked")
    static <S> S series(Host h, int chart) {
        // The unchecked cast takes whatever type the caller assigns; a mismatch throws
        // ClassCastException at that assignment.
        return (S) chart(h, chart).getRenderableSeries().get(0).getDataSeries();
    }

    /**
     * The phone's writes through android.system.Os: under Robolectric Os.write writes nothing and
     * Os.lseek only records the offset (ShadowOs), so this writes at that offset and moves it on.
     */
    static class Disk extends ForwardingOs {
        Disk(libcore.io.Os os) { super(os); }
        @SuppressWarnings("unchecked")
        @Override public int write(FileDescriptor fd, byte[] b, int off, int n) throws ErrnoException {
            try {
                // Reads ShadowOs's private static offsetValues map, which is keyed by descriptor.
                Field f = ShadowOs.class.getDeclaredField("offsetValues");
                f.setAccessible(true);
                Map<FileDescriptor, Long> at = (Map<FileDescriptor, Long>) f.get(null);
                // A descriptor never seeked has no entry, so writing starts at 0.
                long p = at.getOrDefault(fd, 0L);
                // A positional channel write puts the bytes at p and returns how many were
                // written.
                int w = new FileOutputStream(fd).getChannel().write(ByteBuffer.wrap(b, off, n), p);
                // Advancing the stored offset makes the next write continue after this one.
                at.put(fd, p + w);
                return w;
            } catch (IOException | ReflectiveOperationException e) { throw new ErrnoException("write", OsConstants.EIO); }
        }
    }

    /**
     * The phone's document storage behind the folder picker, answering the documents calls that
     * DocumentFile makes (query, create, open) on plain folders and files. Robolectric's content
     * resolver queries through the pre-O form, which a DocumentsProvider refuses.
     */
    public static class Folders extends ContentProvider {
        static final String AUTHORITY = "com.talvatra.pigview.test.folders";

        /** Puts the provider in place and returns the tree Uri that picking dir gives. */
        static Uri tree(File dir) {
            // The provider is created again on every call, under the same authority.
            Robolectric.buildContentProvider(Folders.class).create(AUTHORITY);
            // The instanceof check stops repeated tree() calls from stacking Disk wrappers.
            if (!(Libcore.os instanceof Disk)) Libcore.os = new Disk(Libcore.os);
            // Document ids are plain file paths, so query, call and openFile turn an id straight
            // back into a File.
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getPath());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            // One row describes whatever path the id names; selection and sort are ignored.
            File f = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(projection);
            MatrixCursor.RowBuilder r = c.newRow();
            // Values are added by column name, so only columns in the projection end up in the
            // row.
            r.add(Document.COLUMN_DOCUMENT_ID, f.getPath());
            r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/wav");
            r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            // Folders advertise creating children, and files advertise writing.
            r.add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
            return c;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Create is the only call expected; any other method fails the test.
            assertEquals(DocumentsContract.METHOD_CREATE_DOCUMENT, method);
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // createNewFile returns false for an existing file, so a repeated display name
                // fails the test.
                assertTrue(f.createNewFile());
            } catch (IOException e) { throw new RuntimeException(e); }
            Bundle out = new Bundle();
            // The new child's Uri stays under the same tree, with its path as id.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string the resolver passes is parsed into open flags for the file named by
            // the id.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * getType, insert, delete and update return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
