/*
 * Checks NatAudio's gain and stream, both through EmrxManagerGeoAudio and directly, by measuring
 * what the native stream appends to the sink file. Each file test records the sink's length first
 * and reads only what was appended after, so output left by earlier tests in the same file does
 * not matter. The unset case checks the child JVM's exit code, its printed output and its empty
 * working directory.
 */
package com.talvatra.pigview.device_state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.pigview.NatAudio;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NatAudio's gain and stream, driven through EmrxManagerGeoAudio. The native stream appends the
 * samples times the gain, as native-endian 32-bit floats, to the file named by PIGVIEW_AUDIO_OUT:
 * surefire sets it to target/audio-out.raw. The variable can't be unset in this JVM, so the unset
 * case runs in a child JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class NatAudioTest {
    private static final String SINK_VAR = "PIGVIEW_AUDIO_OUT";

    private static EmrxManagerGeoAudio newGeoAudio() {
        return new EmrxManagerGeoAudio(() -> { });
    }

    /**
     * 128 samples of a unit sine plus offset, so blocks a and b differ by exactly 1 in every
     * sample.
     */
    private static float[] block(float offset) {
        float[] b = new float[128];
        for (int i = 0; i < b.length; ++i) {
            b[i] = offset + (float) Math.sin(i * 0.1);
        }
        return b;
    }

    private static File sink() {
        String path = System.getenv(SINK_VAR);
        // Fails with a message, instead of using a null path, when the variable is missing.
        assertNotNull(SINK_VAR + " must be set for this test (surefire environmentVariables)", path);
        return new File(path);
    }

    /** Floats appended to the sink since it was `from` bytes long. */
    private static float[] readSince(File f, long from) throws Exception {
        byte[] all = Files.readAllBytes(f.toPath());
        // Starts at byte from and reads in native order to match the stream; a trailing partial
        // float is dropped by the division by 4.
        ByteBuffer bb = ByteBuffer.wrap(all, (int) from, all.length - (int) from).order(ByteOrder.nativeOrder());
        float[] out = new float[bb.remaining() / 4];
        bb.asFloatBuffer().get(out);
        return out;
    }

    @Test
    public void gainRoundTrips() {
        EmrxManagerGeoAudio audio = newGeoAudio();
        // A new manager starts at 0 dB.
        assertEquals(0.0f, audio.GetGain_dB(), 0.0f);
        audio.SetGain_dB(40);
        assertEquals(40.0f, audio.GetGain_dB(), 1e-4f);
    }

    @Test
    public void streamWritesSamplesTimesGain() throws Exception {
        File f = sink();
        long before = f.length();
        EmrxManagerGeoAudio audio = newGeoAudio();
        float[] a = block(0), b = block(1);

        audio.Input1KhzData(a);                 // disabled: dropped
        audio.SetGain_dB(6);
        assertTrue(audio.EnableAudio());
        audio.Input1KhzData(a);
        audio.DisableAudio();
        assertTrue(audio.EnableAudio());        // a second stream after DestroyStream
        audio.Input1KhzData(b);
        audio.DisableAudio();

        // 6 dB as a linear factor is 10^(6/20), about 1.995; the block fed before EnableAudio adds
        // nothing, so 256 floats, 1024 bytes, are appended.
        float gain = (float) Math.pow(10.0, 6 / 20.0);
        float[] expected = new float[256];
        for (int i = 0; i < 128; ++i) {
            expected[i] = a[i] * gain;
            expected[128 + i] = b[i] * gain;
        }
        assertEquals(before + 256 * 4, f.length());
        assertArrayEquals(expected, readSince(f, before), 1e-6f);
    }

    @Test
    public void inputWithoutStreamIsDropped() {
        File f = sink();
        long before = f.length();
        NatAudio audio = new NatAudio();
        audio.Input(block(0));
        // Input before CreateStream and after DestroyStream are both dropped, so the file length
        // is unchanged.
        assertTrue(audio.CreateStream());
        audio.DestroyStream();
        audio.Input(block(0));
        assertEquals(before, f.length());
    }

    @Test
    public void unsetSinkWritesNothing() throws Exception {
        File dir = Files.createTempDirectory("nataudio").toFile();
        // Uses the running JVM's java binary, classpath and library path so the child loads the
        // same classes and native library.
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                UnsetSinkChild.class.getName());
        pb.environment().remove(SINK_VAR);
        // The temp directory as working directory shows any file the stream might create there;
        // stderr is merged so all output comes through one stream.
        pb.directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        // The \A pattern matches only at the input's start, so next returns all output at once.
        Scanner sc = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String out = sc.hasNext() ? sc.next().trim() : "";

        assertEquals(out, 0, p.waitFor());
        // The stream still opens with no sink named, and the empty directory shows nothing was
        // written there.
        assertEquals("enabled", out);
        assertArrayEquals(new String[0], dir.list());
        dir.delete();
    }

    /** Runs in the child JVM, without Robolectric: streams a block with no sink named. */
    public static class UnsetSinkChild {
        public static void main(String[] args) {
            EmrxManagerGeoAudio audio = newGeoAudio();
            audio.SetGain_dB(20);
            System.out.println(audio.EnableAudio() ? "enabled" : "not enabled");
            audio.Input1KhzData(block(0));
            audio.DisableAudio();
        }
    }
}
