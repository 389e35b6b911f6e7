// Stand-in for an Apex AGM marker (not real hardware): keeps its own settings and answers the
// app's frames per the app's protocol; passages and stored records are served by AgmRecords.
package com.talvatra.pigview.standin;

import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * After request 0 or 2 it streams 0x0008 status frames (128 samples at 1 kHz, one every 128 ms of
 * the main looper's clock), built from its fields below; every set command the app sends changes
 * those fields, so the next status frame shows it. Frame ids it does not handle go to records.
 */
public class AgmDevice extends StandInDevice {
    public final AgmRecords records = new AgmRecords(this);

    // what the unit is
    public int fwMajor = 10, fwMinor = 4, fwBuild = 1, hwMajor = 1, hwMinor = 2;
    public long serialProduct = 5300, serialUnit = 1042;
    /** A cellular unit (status offset 27); otherwise satellite. */
    public boolean cell = true;
    public int cellModuleType = 1;
    // the passage server the unit reports (IP1-4, Port): where the app sends passages by UDP
    public int[] serverIp = {0, 0, 0, 0};
    public int serverPort = 0;
    // the web server the unit reports (IP1-4, Port): where the passage plot screen connects by TCP
    public int[] webIp = {0, 0, 0, 0};
    public int webPort = 0;
    // detection settings (bin 0 is the magnetic detector, bins 1-3 the ELF bins)
    public final boolean[] enb = new boolean[4];
    public final int[] freq = {0, 15, 20, 25}, sens = {3, 3, 3, 3};
    public int recordMode = 2, power = 1, schedule = 1, psgState = 0, psgSize = 0;
    /** bit 0 cellular on, bit 1 satellite on, bit 2 light kit, bit 3 satellite battery good, bit 4 three-press start */
    public int commMode = 0x08;
    public boolean beepTrig, beepDet, beepPeriodic, fastPulsed, cellStream;
    public int geoGain = 0, detectionCount = 0, detectionState = 1, errorFlag = 0;
    public int battery = 8100, signal = 85, temperature = 21, registration = 1;
    public String apn = "", phone = "", carrier = "TestNet";
    public double latDeg = 45.25, lonDeg = 12.5;
    public long diskSizeMb = 30000, passageUseMb = 120, rawUseMb = 2400;
    public int offlineFiles = 3;
    /** The unit's clock: the time set last, running on the main looper's clock. */
    public LocalDateTime clock = LocalDateTime.of(2024, 5, 14, 9, 30, 0);
    private long clockSetAt = SystemClock.uptimeMillis();
    /** The signal it senses: a magnetic tone (Hz) and a geophone tone (Hz). */
    public double magHz = 20, geoHz = 40;
    private long sample;
    private boolean streaming;
    /** Status frames sent so far. */
    public int statusFrames;

    public AgmDevice(String name, String address) {
        super(name, address, 0xBD24);
    }

    /** A unit that reports this passage server (dotted IPv4) and port. */
    public AgmDevice(String name, String address, String serverIp, int serverPort) {
        this(name, address);
        String[] p = serverIp.split("\\.");
        for (int i = 0; i < 4; i++) this.serverIp[i] = Integer.parseInt(p[i]);
        this.serverPort = serverPort;
    }

    @Override
    protected void onFrame(int id, byte[] f) {
        ByteBuffer b = ByteBuffer.wrap(f);
        b.position(6);
        switch (id) {
            case 0x0000: case 0x0002: startStreaming(); break;
            case 0x0004: applyLongSettings(f); break;      // a frame of the wrong size or sum is refused
            case 0x0025: applyShortSettings(f); break;
            case 0x0006: {
                String[] s = new String[5];
                for (int i = 0; i < 5; i++) s[i] = text(b);
                try {
                    int[] ip = new int[4];
                    for (int i = 0; i < 4; i++) ip[i] = Integer.parseInt(s[i]);
                    int port = Integer.parseInt(s[4]);
                    for (int v : ip) if (v > 255) return;
                    if (port > 0xFFFF) return;
                    serverIp = ip;
                    serverPort = port;
                } catch (NumberFormatException e) { /* not an address: kept as it was */ }
                break;
            }
            case 0x0008: apn = text(b); break;
            case 0x0009: {
                // the app's serial dialog: product serial, hardware major, hardware minor, unit number
                String[] s = new String[4];
                for (int i = 0; i < 4; i++) s[i] = text(b);
                try {
                    long product = Long.parseLong(s[0]), unit = Long.parseLong(s[3]);
                    int major = Integer.parseInt(s[1]), minor = Integer.parseInt(s[2]);
                    serialProduct = product; hwMajor = major; hwMinor = minor; serialUnit = unit;
                } catch (NumberFormatException e) { /* kept as it was */ }
                break;
            }
            case 0x000A: detectionCount = 0; break;
            case 0x000F: errorFlag = 0; break;
            case 0x0011: clock = LocalDateTime.parse(text(b)); clockSetAt = SystemClock.uptimeMillis(); break;
            case 0x0012: passageUseMb = 0; rawUseMb = 0; offlineFiles = 0; break;
            case 0x0013: offlineFiles = 0; break;
            case 0x0015: cellStream = f[6] == 2; break;
            case 0x001E: geoGain = f[6] & 3; break;
            case 0x0024: break;
            case 0x0027: commMode = f[6] == 1 ? commMode | 1 : commMode & ~1; break;
            case 0x0029: cellModuleType = f[6]; break;
            case 0x002A: rawUseMb = 0; break;
            case 0x002B: power = 1; schedule = 1; break;
            case 0x002D: commMode = f[6] == 1 ? commMode | 0x10 : commMode & ~0x10; break;
            default: records.onFrame(id, f);
        }
    }

    private static String text(ByteBuffer b) {
        byte[] s = new byte[b.get() & 0xFF];
        b.get(s);
        return new String(s, StandardCharsets.US_ASCII);
    }

    private static boolean sumsToZero(byte[] f) {
        int sum = 0;
        for (byte x : f) sum += x & 0xFF;
        return (sum & 0xFF) == 0;
    }

    /** 0x0004: one byte a field; the passage state and size only on a unit without cellular. */
    private boolean applyLongSettings(byte[] f) {
        if (f.length != (cell ? 29 : 31) || !sumsToZero(f)) return false;
        int p = 6;
        for (int i = 0; i < 4; i++) enb[i] = f[p++] != 0;
        for (int i = 0; i < 4; i++) freq[i] = f[p++] & 0xFF;
        for (int i = 0; i < 4; i++) sens[i] = f[p++] & 0xFF;
        recordMode = f[p++];
        p += 2;
        power = f[p++];
        schedule = f[p++];
        if (!cell) { psgState = f[p++]; psgSize = f[p++]; }
        p++;                      // comm byte: the app echoes it; cellular and three-press have their own commands
        beepTrig = f[p++] != 0; beepDet = f[p++] != 0; beepPeriodic = f[p++] != 0; fastPulsed = f[p] != 0;
        return true;
    }

    /** 0x0025: enables and sensitivities, ELF frequencies, power, schedule, comm, beeps. */
    private boolean applyShortSettings(byte[] f) {
        if (f.length != 16 || !sumsToZero(f)) return false;
        int bins = (f[6] & 0xFF) << 8 | (f[7] & 0xFF), freqs = (f[8] & 0xFF) << 8 | (f[9] & 0xFF);
        for (int i = 0; i < 4; i++) {
            enb[i] = (bins >> i & 1) != 0;
            sens[i] = bins >> (4 + 3 * i) & 7;
        }
        for (int i = 0; i < 3; i++) freq[i + 1] = freqs >> (5 * i) & 0x1F;
        power = f[10];
        schedule = f[11];
        int beeps = f[14];
        beepTrig = (beeps & 1) != 0; beepDet = (beeps & 2) != 0; beepPeriodic = (beeps & 4) != 0; fastPulsed = (beeps & 8) != 0;
        return true;
    }

    private void startStreaming() {
        if (streaming) return;
        streaming = true;
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (!connected()) { streaming = false; return; }
                notifyApp(statusFrame());
                main.postDelayed(this, 128);
            }
        }, 20);
    }

    /** The 0x0008 status frame for the unit as it is now, with its next 128 samples. */
    public byte[] statusFrame() {
        byte[] ph = phone.getBytes(StandardCharsets.US_ASCII);
        int n = ph.length;
        ByteBuffer b = ByteBuffer.allocate(685 + n);
        b.putShort((short) 0xBD24).putShort((short) (685 + n)).putShort((short) 0x0008);
        b.putShort((short) 1).put((byte) hwMajor).put((byte) hwMinor).putInt((int) serialProduct);
        b.put((byte) fwMajor).put((byte) fwMinor).put((byte) fwBuild).putInt((int) serialUnit);
        for (int v : webIp) b.put((byte) v);
        b.putShort((short) webPort);
        b.put((byte) (cell ? 1 : 0)).put((byte) 0);
        for (boolean e : enb) b.put((byte) (e ? 1 : 0));
        for (int v : freq) b.put((byte) v);
        for (int v : sens) b.put((byte) v);
        b.put((byte) recordMode).put((byte) (cellStream ? 1 : 0)).put((byte) (streaming ? 1 : 0));
        b.put((byte) power).put((byte) schedule).put((byte) detectionCount);
        LocalDateTime t = clock.plusSeconds((SystemClock.uptimeMillis() - clockSetAt) / 1000);
        b.putInt(t.getYear()).put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth())
                .put((byte) t.getHour()).put((byte) t.getMinute()).put((byte) t.getSecond());
        b.put((byte) detectionState).putShort((short) battery).put((byte) signal).put((byte) temperature);
        b.put((byte) psgState).put((byte) psgSize).putShort((short) errorFlag);
        b.put((byte) commMode).put((byte) 6).put((byte) 0).put((byte) 1).put((byte) 1); // IR/MSG state, 1 of 1 messages
        b.put((byte) 9).putInt((int) Math.round(latDeg * 2147483648.0 / 90))
                .putInt((int) Math.round(lonDeg * 2147483648.0 / 180)).putInt(120000);
        b.put((byte) 100).put((byte) geoGain);
        for (int v : serverIp) b.put((byte) v);
        b.putShort((short) serverPort);
        b.put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 0); // flags: geophone, antenna folded out
        b.putShort((short) offlineFiles).putShort((short) 0).putShort((short) 0);
        b.put((byte) 40).put((byte) 12);
        byte[] a = apn.getBytes(StandardCharsets.US_ASCII);
        b.put(a, 0, Math.min(30, a.length)).position(135);
        b.put((byte) n).put(ph);
        b.put((byte) (cell && (commMode & 1) != 0 ? 1 : 0)).put((byte) geoGain);
        b.put((byte) (beepTrig ? 1 : 0)).put((byte) (beepDet ? 1 : 0)).put((byte) (beepPeriodic ? 1 : 0)).put((byte) (fastPulsed ? 1 : 0));
        b.put((byte) registration);
        byte[] c = carrier.getBytes(StandardCharsets.US_ASCII);
        b.put(c, 0, Math.min(20, c.length)).position(163 + n);
        b.putInt((int) diskSizeMb).putInt((int) (passageUseMb + rawUseMb)).put((byte) cellModuleType);
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 128; i++, sample++) {
            double s = sample / 1000.0;
            b.putShort((short) Math.round(8000 * Math.sin(2 * Math.PI * magHz * s)));
            b.putShort((short) Math.round(4000 * Math.sin(2 * Math.PI * geoHz * s)));
        }
        statusFrames++;
        return b.array();
    }
}
