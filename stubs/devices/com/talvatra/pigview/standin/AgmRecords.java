// Stand-in for an Apex AGM marker's stored passages and raw records (not real hardware).
package com.talvatra.pigview.standin;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The passages and raw magnetic records the marker holds, on its own UTC clock. It sends a passage
 * when asked (as three 0x000A parts, or as one full 0x0013 frame), and answers the app's download
 * requests from what it holds in the asked range: 0x0028 with 0x0013 frames then 0x0014, 0x002C
 * with 0x0015 records then 0x0016.
 */
public class AgmRecords {
    private final AgmDevice dev;
    public final List<Passage> passages = new ArrayList<>();
    public final List<Raw> raws = new ArrayList<>();

    AgmRecords(AgmDevice dev) {
        this.dev = dev;
    }

    /** One detection: its time, count, ELF frequency bin, position, and four sample channels. */
    public static class Passage {
        public final LocalDateTime time;
        public final int usec, cnt, freq, lat, lon, alt, sat;
        public final short[] mag, elfRe, elfIm, geo;

        /** lat/lon in degrees (stored as the marker does: fractions of 2^31 of 90 and 180), alt in mm. */
        public Passage(LocalDateTime time, int usec, int cnt, int freq, double lat, double lon, int alt, int sat, int n) {
            this.time = time; this.usec = usec; this.cnt = cnt; this.freq = freq;
            this.lat = (int) Math.round(lat / 90 * 2147483648.0);
            this.lon = (int) Math.round(lon / 180 * 2147483648.0);
            this.alt = alt; this.sat = sat;
            mag = new short[n]; elfRe = new short[n]; elfIm = new short[n]; geo = new short[n];
            // a pig going by: a magnetic swing and an ELF burst around the middle, geophone knocks
            for (int i = 0; i < n; i++) {
                double x = (i - n / 2.0) / (n / 10.0), env = Math.exp(-x * x);
                mag[i] = (short) Math.round(20000 * x * env);
                elfRe[i] = (short) Math.round(12000 * env * Math.cos(i * 0.7));
                elfIm[i] = (short) Math.round(12000 * env * Math.sin(i * 0.7));
                geo[i] = (short) Math.round(8000 * env * Math.sin(i * 2.1) + 200 * Math.sin(i * 0.05));
            }
        }

        public long julianMicros() { return julian(time, usec); }

        /** The GPS timestamp the marker keeps beside the detection time: 250 ms later. */
        public long stampMicros() { return julianMicros() + 250_000; }

        public LocalDateTime stamp() { return time.plusNanos((usec + 250_000) * 1000L); }
    }

    /** One raw record: a second of decimated magnetic samples. */
    public static class Raw {
        public final LocalDateTime time;
        public final int seq, magSp, realFp, imagFp;
        public final short[] samples;

        public Raw(LocalDateTime time, int seq, int n) {
            this.time = time; this.seq = seq;
            magSp = 1000 + seq; realFp = 3 * seq; imagFp = -2 * seq;
            samples = new short[n];
            for (int i = 0; i < n; i++) samples[i] = (short) Math.round(9000 * Math.sin((seq * n + i) * 0.05));
        }
    }

    /** Julian microseconds as the marker counts them: day number (JDN, whole days) then time of day. */
    static long julian(LocalDateTime t, int usec) {
        long jdn = t.toLocalDate().toEpochDay() + 2440588L;
        return jdn * 86_400_000_000L + t.toLocalTime().toSecondOfDay() * 1_000_000L + usec;
    }

    /** Sends a passage as the marker does live: parts MAG, ELF, GEO (500 samples each, 0x000A). */
    public void sendParts(Passage p) {
        short[][] ch = {p.mag, p.elfRe, p.geo};
        for (int type = 1; type <= 3; type++) {
            ByteBuffer b = frame(0x000A, 4 + 8 + 5 + 1000);
            b.put((byte) p.cnt).put((byte) p.freq).put((byte) 1).put((byte) type);
            LocalDateTime t = type == 1 ? p.time : p.stamp();
            long j = type == 1 ? p.julianMicros() : p.stampMicros();
            b.putInt((int) (j >>> 32)).putInt((int) j);
            b.put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth()).put((byte) t.getHour())
                    .put((byte) t.getMinute()).put((byte) t.getSecond());
            for (int i = 0; i < 500; i++) b.putShort(i < ch[type - 1].length ? ch[type - 1][i] : 0);
            dev.reply(b.array());
        }
    }

    /** Sends a passage as one full 0x0013 frame, its checksum the 16-bit sum of bytes 8 to the end. */
    public void sendFull(Passage p) {
        dev.reply(full(p));
    }

    public byte[] full(Passage p) {
        int n = p.mag.length;
        ByteBuffer b = frame(0x0013, 2 + 8 + 7 + 4 + 8 + 7 + 4 + 2 + 12 + 1 + 2 + 8 * n);
        b.putShort((short) 0).putLong(p.julianMicros());
        putDate(b, p.time).putInt(p.usec);
        putDate(b.putLong(p.stampMicros()), p.stamp()).putInt((int) (p.stampMicros() % 1_000_000));
        b.put((byte) p.cnt).put((byte) p.freq).putInt(p.lat).putInt(p.lon).putInt(p.alt).put((byte) p.sat);
        b.putShort((short) n);
        for (int i = 0; i < n; i++) b.putShort(p.mag[i]).putShort(p.elfRe[i]).putShort(p.elfIm[i]).putShort(p.geo[i]);
        byte[] f = b.array();
        int sum = 0;
        for (int i = 8; i < f.length; i++) sum += f[i] & 0xFF;
        f[6] = (byte) (sum >> 8);
        f[7] = (byte) sum;
        return f;
    }

    private static ByteBuffer putDate(ByteBuffer b, LocalDateTime t) {
        return b.putShort((short) t.getYear()).put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth())
                .put((byte) t.getHour()).put((byte) t.getMinute()).put((byte) t.getSecond());
    }

    public byte[] raw(Raw r) {
        int n = r.samples.length;
        ByteBuffer b = frame(0x0015, 2 + 8 + 4 + 2 + 2 + 12 + 1 + 8 + 2 * n + 1);
        b.putShort((short) 1).putLong(julian(r.time, 0)).putInt(r.seq).putShort((short) (2 * n)).putShort((short) r.seq);
        b.putInt(r.magSp).putInt(r.realFp).putInt(r.imagFp).put((byte) dev.serialUnit).put(new byte[8]);
        int sum = 0;
        for (short s : r.samples) { b.putShort(s); sum += (s & 0xFF) + ((s >> 8) & 0xFF); }
        b.put((byte) (0xFF - (sum & 0xFF)));
        return b.array();
    }

    /** A frame with its header filled, at least 20 bytes long (the app parses nothing shorter). */
    private static ByteBuffer frame(int id, int payload) {
        int len = Math.max(20, 6 + payload);
        return ByteBuffer.allocate(len).putShort((short) 0xBD24).putShort((short) len).putShort((short) id);
    }

    /** Frames that AgmDevice does not handle itself. */
    void onFrame(int id, byte[] frame) {
        if (id != 0x0028 && id != 0x002C) return;
        // start and end: year-2000, month (0-based, as the app sends it), day, hour, minute
        LocalDateTime from = range(frame, 6), to = range(frame, 11).plusMinutes(1);
        if (id == 0x0028) {
            for (Passage p : passages)
                if (!p.time.isBefore(from) && p.time.isBefore(to)) dev.reply(full(p));
            dev.reply(frame(0x0014, 1).put((byte) 1).array());
        } else {
            for (Raw r : raws)
                if (!r.time.isBefore(from) && r.time.isBefore(to)) dev.reply(raw(r));
            dev.reply(frame(0x0016, 1).put((byte) 1).array());
        }
    }

    private static LocalDateTime range(byte[] f, int o) {
        return LocalDateTime.of(2000 + f[o], f[o + 1] + 1, f[o + 2], f[o + 3], f[o + 4]);
    }
}
