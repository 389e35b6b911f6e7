// Stand-in for an S3000 (not real hardware): keeps its info, detector settings, clock and detection count, and streams magnetic samples.
package com.talvatra.pigview.standin;

import android.os.SystemClock;
import java.time.LocalDateTime;
import java.util.Random;

/**
 * Answers the app's 0xBD24 frames from its own state: info (1) to request 0, the settings
 * response (3) to request 2 and after every set-settings (4), clear-count (0x0A) and detection;
 * sets its clock from 0x0B; streams id-4 frames of 128 magnetic/geophone pairs every 128 ms while
 * the stream flag is on.
 */
public class S3000Device extends StandInDevice {
    // info
    public int protVer = 1, hwMajor = 1, hwMinor = 2, fwMajor = 1, fwMinor = 2, fwBuild = 3;
    public long serialProduct = 3000, serialUnit = 45;
    // settings: bin 0 is the magnetic detector, bins 1-3 ELF
    public final boolean[] enable = {true, false, false, false};
    public final int[] freq = {0, 20, 22, 25};
    public final int[] sens = {3, 1, 2, 4};
    public int recordMode = 0, battery = 87, gain = 1;
    public boolean streaming;
    // detections
    public int count, detectionFreq, detectionState;
    public LocalDateTime detectionTime = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    // the clock: what it was set to, at which instant of the main looper's clock
    private LocalDateTime clock = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    private long clockSetAt = SystemClock.uptimeMillis();
    // the magnetic test signal: a sine (s16 amplitude) at signalHz plus slight noise
    public double signalHz = 22;
    public int amplitude = 3277;
    private long sample;
    private final Random noise = new Random(1);
    private boolean streamPosted;
    public int framesStreamed;

    public S3000Device(String name, String address) {
        super(name, address, 0xBD24);
    }

    public LocalDateTime clock() {
        return clock.plusNanos((SystemClock.uptimeMillis() - clockSetAt) * 1_000_000L);
    }

    @Override
    protected void onFrame(int id, byte[] f) {
        switch (id) {
            case 0: reply(info()); break;
            case 2: reply(settings()); break;
            case 4:
                for (int i = 0; i < 4; i++) {
                    enable[i] = f[6 + i] != 0;
                    freq[i] = f[10 + i] & 0xFF;
                    sens[i] = f[14 + i] & 0xFF;
                }
                recordMode = f[18] & 0xFF;
                streaming = (f[19] & 1) != 0;
                reply(settings());
                stream();
                break;
            case 0x0A: count = 0; reply(settings()); break;
            case 0x0B:
                clock = LocalDateTime.parse(new String(f, 7, f[6] & 0xFF, java.nio.charset.StandardCharsets.US_ASCII));
                clockSetAt = SystemClock.uptimeMillis();
                break;
            default: break;
        }
    }

    /** The detector fires on this bin: the count goes up, the time and frequency are kept, the app is told. */
    public void detect(int bin) {
        count = (count + 1) & 0xFF;
        detectionFreq = freq[bin];
        detectionState = 1;
        detectionTime = clock();
        reply(settings());
    }

    private static byte[] frame(int id, int payload) {
        byte[] b = new byte[6 + payload];
        b[0] = (byte) 0xBD; b[1] = 0x24;
        b[2] = (byte) (b.length >> 8); b[3] = (byte) b.length;
        b[4] = (byte) (id >> 8); b[5] = (byte) id;
        return b;
    }

    private static void u32(byte[] b, int p, long v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >> (24 - 8 * i));
    }

    byte[] info() {
        byte[] b = frame(1, 15);
        b[6] = (byte) (protVer >> 8); b[7] = (byte) protVer;
        b[8] = (byte) hwMajor; b[9] = (byte) hwMinor;
        u32(b, 10, serialProduct);
        b[14] = (byte) fwMajor; b[15] = (byte) fwMinor; b[16] = (byte) fwBuild;
        u32(b, 17, serialUnit);
        return b;
    }

    byte[] settings() {
        byte[] b = frame(3, 27);
        for (int i = 0; i < 4; i++) {
            b[6 + i] = (byte) (enable[i] ? 1 : 0);
            b[10 + i] = (byte) freq[i];
            b[14 + i] = (byte) sens[i];
        }
        b[18] = (byte) recordMode;
        b[19] = (byte) (streaming ? 1 : 0);
        b[20] = (byte) count;
        b[21] = (byte) detectionFreq;
        u32(b, 22, detectionTime.getYear());
        b[26] = (byte) detectionTime.getMonthValue();
        b[27] = (byte) detectionTime.getDayOfMonth();
        b[28] = (byte) detectionTime.getHour();
        b[29] = (byte) detectionTime.getMinute();
        b[30] = (byte) detectionTime.getSecond();
        b[31] = (byte) detectionState;
        b[32] = (byte) battery;
        return b;
    }

    /** One stream frame: the gain, then 128 pairs of magnetic and geophone samples, s16 little-endian, at 1 kHz. */
    byte[] streamFrame() {
        byte[] b = frame(4, 1 + 128 * 4);
        b[6] = (byte) gain;
        for (int i = 0; i < 128; i++, sample++) {
            int mag = (int) Math.round(amplitude * Math.sin(2 * Math.PI * signalHz * sample / 1000.0) + noise.nextGaussian() * 30);
            int geo = (int) Math.round(noise.nextGaussian() * 100);
            int p = 7 + 4 * i;
            b[p] = (byte) mag; b[p + 1] = (byte) (mag >> 8);
            b[p + 2] = (byte) geo; b[p + 3] = (byte) (geo >> 8);
        }
        return b;
    }

    private void stream() {
        if (!streaming || streamPosted) return;
        streamPosted = true;
        main.postDelayed(() -> {
            streamPosted = false;
            if (!streaming || !connected()) return;
            notifyApp(streamFrame());
            framesStreamed++;
            stream();
        }, 128);
    }
}
