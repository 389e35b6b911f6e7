// Stand-in for an EMTX transmitter (not real hardware): keeps its settings, applies the app's set commands and answers from that state.
package com.talvatra.pigview.standin;

import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles each request frame by its id, reading the payload as big-endian fields from byte 6 on.
 * Set commands overwrite the public fields, and most then reply with the matching state frame.
 * Every reply is built by put or frame with sync 0xBD33, its total length and a reply id, and is
 * sent later through reply or notifyApp. The fw fields decide the layouts of tx control, info and
 * gauge: the notify fields appear from firmware 1.3.6 on, and the mode fields and options only
 * above major 2. Command 19 drops the link, and command 21 reports formatting and restores the
 * logging status after 500 ms.
 */
public class EmtxDevice extends StandInDevice {
    // info
    public int fwMajor = 3, fwMinor = 1, fwBuild = 7;
    public int protMajor = 1, protMinor = 2, product = 12, revMajor = 1, revMinor = 0;
    public long unit = 345;
    // product options (command 37 / reply 0x0026): Acc, MultiHit gauge, pressure, ext switch, time options
    public long options = 0x1 | 0x8 | 0x10 | 0x40 | 0x10000;
    public int numPress = 1, battery = 2, numSeries = 3;
    // transmitter control: primary, secondary (notify) and their modes
    public boolean en = true, ntfyEn = true;
    public int freq = 2500, amp = 80, onTime = 0, offTime = 0;
    public int ntfyFreq = 1200, ntfyAmp = 50, ntfyOnTime = 0, ntfyOffTime = 0;
    public int modeP, freqBP = 1600, freqCP = 1700, lengthMPS;
    public int modeS, freqBS = 1800, freqCS = 1900, lengthMPSS;
    // sensor logging: flags and status (0 not recording, 2 recording, 4 formatting)
    public int slogFlags, slogStatus;
    public boolean waterShutdown, waterDetected = true;
    public boolean gaugeBroken, gaugeNotify;
    public long gaugeBrokenSeconds;
    /** Device clock, seconds since 2017-01-01 00:00. */
    public long rtc = 100_000_000L;
    // startup and sensor settings
    public int sup, supTestOpt, supTestTime, supState;
    public long supDelay;
    public int snsr, pressGate, thresh = 100, sensitivity, snsrState, secState;
    /** Gauge records: the time of each hit, seconds since 2017-01-01. */
    public final List<Long> gaugeRecords = new ArrayList<>();
    public boolean poweredOff;

    public EmtxDevice(String name, String address) {
        super(name, address, 0xBD33);
    }

    @Override
    protected void onFrame(int id, byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame, 6, frame.length - 6);
        switch (id) {
            case 0: reply(info()); break;
            case 5: reply(txCtrl()); break;
            case 6: setTxCtrl(in); reply(txCtrl()); break;
            case 8: reply(slog()); break;
            case 9:
                slogFlags = in.get() & 0xFF;
                slogStatus = (slogFlags & 1) != 0 ? 2 : 0;
                reply(slog());
                break;
            case 11: reply(water()); break;
            case 12: waterShutdown = (in.get() & 1) != 0; reply(water()); break;
            case 14: reply(gauge()); break;
            case 16: reply(time()); break;
            case 17: in.get(); rtc = in.getInt() & 0xFFFFFFFFL; reply(time()); break;
            case 19:
                // the device switches itself off: the link drops
                poweredOff = true;
                main.post(() -> shadowOf(device).simulateGattConnectionChange(0, 0));
                break;
            case 20: gaugeNotify = (in.get() & 1) != 0; reply(gauge()); break;
            case 21:
                slogStatus = 4;
                reply(frame(0x16));
                reply(slog());
                main.postDelayed(() -> {
                    slogStatus = (slogFlags & 1) != 0 ? 2 : 0;
                    notifyApp(frame(0x17));
                    notifyApp(slog());
                }, 500);
                break;
            case 25: reply(startup()); break;
            case 26:
                sup = in.getShort() & 0xFFFF;
                supTestOpt = in.get() & 0xFF;
                supTestTime = in.getShort() & 0xFFFF;
                supDelay = in.getInt() & 0xFFFFFFFFL;
                reply(startup());
                break;
            case 28: reply(sensor()); break;
            case 29:
                snsr = in.getShort() & 0xFFFF;
                pressGate = in.get() & 0xFF;
                thresh = in.getShort() & 0xFFFF;
                sensitivity = in.get() & 0xFF;
                reply(sensor());
                break;
            case 31: reply(frame(0x20, (byte) gaugeRecords.size())); break;
            case 33: {
                int idx = in.get() & 0xFF;
                if (idx >= 1 && idx <= gaugeRecords.size())
                    reply(put(0x22, 11).put((byte) idx).putInt((int) (long) gaugeRecords.get(idx - 1)).array());
                break;
            }
            case 35: gaugeRecords.clear(); reply(frame(0x20, (byte) 0)); break;
            case 37:
                options = in.getInt() & 0xFFFFFFFFL;
                numPress = in.get() & 0xFF;
                in.get();
                battery = in.get() & 0xFF;
                numSeries = in.get() & 0xFF;
                reply(options());
                break;
            case 39: reply(options()); break;
        }
    }

    private boolean ntfySupported() {
        return fwMajor > 1 || (fwMajor == 1 && (fwMinor > 3 || (fwMinor == 3 && fwBuild >= 6)));
    }

    private void setTxCtrl(ByteBuffer in) {
        int field = in.get() & 0xFF;
        en = (field & 1) != 0;
        freq = in.getShort() & 0xFFFF; amp = in.get() & 0xFF;
        onTime = in.getShort() & 0xFFFF; offTime = in.getShort() & 0xFFFF;
        if (!ntfySupported()) return;
        ntfyEn = (field & 2) != 0;
        ntfyFreq = in.getShort() & 0xFFFF; ntfyAmp = in.get() & 0xFF;
        ntfyOnTime = in.getShort() & 0xFFFF; ntfyOffTime = in.getShort() & 0xFFFF;
        if (fwMajor <= 2) return;
        modeP = in.get() & 0xFF; freqBP = in.getShort() & 0xFFFF; freqCP = in.getShort() & 0xFFFF; lengthMPS = in.getShort() & 0xFFFF;
        modeS = in.get() & 0xFF; freqBS = in.getShort() & 0xFFFF; freqCS = in.getShort() & 0xFFFF; lengthMPSS = in.getShort() & 0xFFFF;
    }

    private byte[] info() {
        ByteBuffer b = put(0x01, fwMajor > 2 ? 25 : 21).put((byte) protMajor).put((byte) protMinor)
                .put((byte) fwMajor).put((byte) fwMinor).put((byte) fwBuild)
                .putShort((short) product).putShort((short) revMajor).putShort((short) revMinor).putInt((int) unit);
        if (fwMajor > 2) b.putInt((int) options);
        return b.array();
    }

    private byte[] txCtrl() {
        ByteBuffer b = put(0x07, fwMajor > 2 ? 36 : ntfySupported() ? 22 : 14)
                .put((byte) ((en ? 1 : 0) | (ntfyEn ? 2 : 0)))
                .putShort((short) freq).put((byte) amp).putShort((short) onTime).putShort((short) offTime);
        if (!ntfySupported()) return b.array();
        b.putShort((short) ntfyFreq).put((byte) ntfyAmp).putShort((short) ntfyOnTime).putShort((short) ntfyOffTime)
                .put((byte) (en || ntfyEn ? 0x01 : 0));
        if (fwMajor > 2)
            b.put((byte) modeP).putShort((short) freqBP).putShort((short) freqCP).putShort((short) lengthMPS)
                    .put((byte) modeS).putShort((short) freqBS).putShort((short) freqCS).putShort((short) lengthMPSS);
        return b.array();
    }

    private byte[] slog() {
        return frame(0x0A, (byte) slogFlags, (byte) slogStatus);
    }

    private byte[] water() {
        return frame(0x0D, (byte) (waterShutdown ? 1 : 0), (byte) (waterDetected ? 1 : 0));
    }

    private byte[] gauge() {
        ByteBuffer b = put(0x0F, ntfySupported() ? 12 : 11).put((byte) (gaugeBroken ? 1 : 0)).putInt((int) gaugeBrokenSeconds);
        if (ntfySupported()) b.put((byte) (gaugeNotify ? 1 : 0));
        return b.array();
    }

    private byte[] time() {
        return put(0x12, 11).put((byte) 1).putInt((int) rtc).array();
    }

    private byte[] startup() {
        return put(0x1B, 16).putShort((short) sup).put((byte) supTestOpt).putShort((short) supTestTime)
                .putInt((int) supDelay).put((byte) supState).array();
    }

    private byte[] sensor() {
        return put(0x1E, 14).putShort((short) snsr).put((byte) pressGate).putShort((short) thresh)
                .put((byte) sensitivity).put((byte) snsrState).put((byte) secState).array();
    }

    private byte[] options() {
        ByteBuffer b = put(0x26, 49).putInt((int) options).put((byte) numPress).put((byte) 0)
                .put((byte) battery).put((byte) numSeries).put((byte) 0);
        // the product codes the device reports: one U16 per option, battery and series count
        for (int n = 1; n <= 17; n++) b.putShort((short) (0x100 + n));
        return b.array();
    }

    private static ByteBuffer put(int id, int len) {
        return ByteBuffer.allocate(len).putShort((short) 0xBD33).putShort((short) len).putShort((short) id);
    }

    private static byte[] frame(int id, byte... payload) {
        return put(id, 6 + payload.length).put(payload).array();
    }
}
