// Stand-in for an EMRX receiver (not real hardware): streams 519-byte frames of magnetic and geophone samples on its own.
package com.talvatra.pigview.standin;

import java.util.Random;

/**
 * Once the app is connected and has found the service, sends one frame every 128 ms: 56 BD 0B,
 * the gain index, the data size (512, little-endian), 128 pairs of {magnetic, geophone} signed
 * 16-bit little-endian samples at 1 kHz, and a footer byte. The magnetic channel is a sine at {@link #rssiHz} with a little noise,
 * plus a held level while a pulse is asked for; the geophone channel is a sine at {@link #GEO_HZ}.
 * The app sends this device nothing.
 */
public class EmrxDevice extends StandInDevice {
    public static final int PERIOD_MS = 128;
    public static final int SAMPLES = 128;
    public static final double GEO_HZ = 40;
    public static final int GEO_AMPLITUDE = 8000;
    public static final int NOISE = 30;

    /** Hardware gain index, 0..3 (Low, Medium, High, Very High). */
    public int gain = 2;
    public double rssiHz = 22;
    public int rssiAmplitude = 1000;

    private final Random random = new Random(7);
    private long sample;
    private int pulseLevel;
    private int pulseLeft;

    public EmrxDevice(String name, String address) {
        super(name, address, 0x56BD);
        main.postDelayed(this::tick, PERIOD_MS);
    }

    /** Holds the magnetic channel near level (s16) for ms milliseconds from the next sample on. */
    public void pulse(int level, int ms) {
        pulseLevel = level;
        pulseLeft = ms;
    }

    /** The pulse the detector is made for: a level near 3500 held for a second. */
    public void pulse() {
        pulse(3500, 1000);
    }

    /** Index of the next sample to be sent (1 kHz). */
    public long sample() {
        return sample;
    }

    /** The geophone sample at index n. */
    public static short geo(long n) {
        return (short) Math.round(GEO_AMPLITUDE * Math.sin(2 * Math.PI * GEO_HZ * n / 1000.0));
    }

    @Override
    protected void onFrame(int id, byte[] frame) {
        // the app sends an EMRX nothing
    }

    private void tick() {
        if (discovered()) notifyApp(frame());
        main.postDelayed(this::tick, PERIOD_MS);
    }

    /** Builds the next frame from the signal, advancing it by 128 samples. */
    public byte[] frame() {
        byte[] f = new byte[6 + SAMPLES * 4 + 1];
        f[0] = 0x56;
        f[1] = (byte) 0xBD;
        f[2] = 0x0B;
        f[3] = (byte) gain;
        f[4] = (byte) (SAMPLES * 4);
        f[5] = (byte) (SAMPLES * 4 >> 8);
        for (int i = 0; i < SAMPLES; i++, sample++) {
            double mag = rssiAmplitude * Math.sin(2 * Math.PI * rssiHz * sample / 1000.0) + NOISE * random.nextGaussian();
            if (pulseLeft > 0) {
                mag += pulseLevel;
                pulseLeft--;
            }
            put(f, 6 + 4 * i, (int) Math.round(Math.max(-32768, Math.min(32767, mag))));
            put(f, 8 + 4 * i, geo(sample));
        }
        f[f.length - 1] = (byte) 0xA5;
        return f;
    }

    private static void put(byte[] f, int at, int v) {
        f[at] = (byte) v;
        f[at + 1] = (byte) (v >> 8);
    }
}
