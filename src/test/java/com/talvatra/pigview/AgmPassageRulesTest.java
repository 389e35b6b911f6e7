/*
 * Checks what ApexAgmState does with full passage records. A passage is listed, written to an .onl
 * file, announced by broadcast and sent as UDP datagrams only when its checksum holds. Inbox reads
 * datagram files from a directory, keeping those whose numeric name prefix is at or after its
 * creation time. agm() builds a state object whose settings name the server from a system
 * property, and the @After hook stops its timers. checkPacket and samples decode datagrams at
 * fixed offsets, and onl rebuilds the path the writer uses from serial and time.
 */
package com.talvatra.pigview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import com.scichart.charting.model.dataSeries.XyyDataSeries;
import com.scichart.charting.visuals.SciChartSurface;
import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.device_ui.PassagePlotFromListActivity;
import com.talvatra.pigview.standin.AgmDevice;
import com.talvatra.pigview.standin.AgmRecords.Passage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the passage jobs rest on: the 0x0013 checksum, the .onl file, the UDP packet. */
@RunWith(RobolectricTestRunner.class)
public class AgmPassageRulesTest {

    /** The stand-in passage server's address and the packets it kept since this was made. */
    static class Inbox {
        /**
         * Splitting on ':' gives host and port. agm() then splits the host on dots into four
         * octets, so the property must be a dotted four-part address with one port.
         */
        static final String[] SERVER = System.getProperty("pigview.passageServer", "10.213.77.2:47110").split(":");
        final File dir = new File(System.getProperty("pigview.passageDir", "/tmp/pigview-passage-server"));
        final long since = System.currentTimeMillis();

        List<byte[]> packets() {
            List<byte[]> out = new ArrayList<>();
            // A .udp name with no '-' makes substring(0, -1) throw, and a non-numeric prefix makes
            // parseLong throw. Files stamped before since are skipped.
            File[] fs = dir.listFiles((d, n) -> n.endsWith(".udp") && Long.parseLong(n.substring(0, n.indexOf('-'))) >= since);
            // listFiles gives null for a missing or unreadable directory, which becomes an empty
            // result.
            if (fs == null) return out;
            // Sorting by path puts names with equal-width numeric prefixes in numeric order.
            java.util.Arrays.sort(fs);
            try {
                for (File f : fs) out.add(Files.readAllBytes(f.toPath()));
            } catch (java.io.IOException e) { throw new RuntimeException(e); }
            return out;
        }

        /** Waits up to ms for at least n packets, then a little longer for stragglers. */
        List<byte[]> await(int n, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (packets().size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
            // The extra 300 ms can bring in more than n packets. After the timeout the result can
            // also hold fewer, which callers check themselves.
            Thread.sleep(300);
            return packets();
        }
    }

    /**
     * Checks one passage datagram: 0x8CE4F645, length (all after it but the checksum), serial,
     * 0x08, detection time, timestamp, 0x80|count, channel byte, lat, lon, alt, sat, N, N samples,
     * and 0xFF less the low byte of the sum of bytes 6..end. Returns the channel byte.
     */
    static int checkPacket(byte[] pk, long serial, long detTime, long stamp, int cnt, int n) {
        // ByteBuffer reads big-endian by default. Fields sit at serial 6, marker 10, detection
        // time 11, stamp 19, count 27, channel 28, lat 29, lon 33, alt 37, sat 41, N 42 and
        // samples from 44.
        ByteBuffer b = ByteBuffer.wrap(pk);
        assertEquals(0x8CE4F645, b.getInt());
        // The length excludes the 4-byte marker, the 2-byte length itself and the 1 checksum byte.
        // With 500 samples that is 1045 − 7 = 1038.
        assertEquals(pk.length - 7, b.getShort() & 0xFFFF);
        assertEquals(serial, b.getInt());
        assertEquals(8, b.get());
        assertEquals(detTime, b.getLong());
        assertEquals(stamp, b.getLong());
        assertEquals(0x80 | cnt, b.get() & 0xFF);
        int brg = b.get() & 0xFF;
        // 45 − 3 = 42 skips lat, lon, alt and sat to reach N.
        b.position(45 - 3);
        assertEquals(n, b.getShort());
        // 44 bytes come before the samples, plus 2 per sample and 1 checksum byte, so 500 samples
        // give 1045 bytes.
        assertEquals(45 + 2 * n, pk.length);
        int sum = 0;
        for (int i = 6; i < pk.length; i++) sum += pk[i] & 0xFF;
        // The checksum byte is included in the sum. If bytes 6..end−1 sum to 0x1234, the byte is
        // 0xFF − 0x34 = 0xCB, and 0x34 + 0xCB = 0xFF.
        assertEquals("checksum", 0xFF, sum & 0xFF);
        return brg;
    }

    static short[] samples(byte[] pk) {
        ByteBuffer b = ByteBuffer.wrap(pk);
        // The absolute reads use N at 42 and samples at 44 with no length check; a short array
        // throws IndexOutOfBoundsException.
        short[] s = new short[b.getShort(42)];
        for (int i = 0; i < s.length; i++) s[i] = b.getShort(44 + 2 * i);
        return s;
    }

    static Passage passage(int sec, int freq) {
        // Only the second and the frequency vary. The 3 is the count checkPacket expects, 9 the
        // satellite byte and 500 the sample count the tests check.
        return new Passage(LocalDateTime.of(2024, 5, 14, 9, 29, sec), 120_000, 3, freq, 45.25, -75.5, 123_456, 9, 500);
    }

    static File onl(long serial, LocalDateTime t) {
        // The serial is zero-padded to five digits, so 1042 gives folder ApexAgm/01042 and a name
        // starting ApexAgm01042_.
        String s = String.format("%05d", serial);
        return new File(Environment.getExternalStorageDirectory(), String.format("ApexAgm/%s/ApexAgm%s_%d_%02d_%02d_%02d_%02d_%02d.onl",
                s, s, t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
    }

    /**
     * Collects every action passed to BroadcastAction, so a test can tell whether the list-update
     * broadcast happened.
     */
    final List<String> broadcasts = new ArrayList<>();
    final AgmDevice unit = new AgmDevice("AGM042", "00:11:22:33:44:42");
    ApexAgmState agm;

    /** The app's state for an AGM unit 1042 whose settings name the stand-in passage server. */
    ApexAgmState agm() {
        // The Host instance is not kept; it is created before the state, as AgmRulesTest also
        // does.
        new Host();
        DeviceState.Itf itf = Host.itf("AGM042", "00:11:22:33:44:42", DeviceState.DevType.APEX_AGM);
        agm = new ApexAgmState(RuntimeEnvironment.getApplication(), itf, new DeviceState.DeviceOutputs() {
            @Override public void TxData(byte[] data) { }
            @Override public void Update() { }
            @Override public void BroadcastAction(String action) { broadcasts.add(action); }
        });
        // checkPacket, the .onl header and the .onl path all expect 1042.
        agm.GetInfo().Serial_Unit_Number = 1042;
        String[] ip = Inbox.SERVER[0].split("\\.");
        // Each octet goes into its own settings field. A non-numeric part makes parseShort throw.
        agm.GetSettings().IP1 = Short.parseShort(ip[0]);
        agm.GetSettings().IP2 = Short.parseShort(ip[1]);
        agm.GetSettings().IP3 = Short.parseShort(ip[2]);
        agm.GetSettings().IP4 = Short.parseShort(ip[3]);
        agm.GetSettings().Port = Integer.parseInt(Inbox.SERVER[1]);
        return agm;
    }

    @After public void stopTimers() {
        // agm stays null when a test never called agm(), and the guard skips the call.
        if (agm != null) agm.CloseOtherTimers();
    }

    @Test public void fullPassageIsKeptOnlyWhenItsSixteenBitChecksumHolds() throws Exception {
        ApexAgmState a = agm();
        Inbox inbox = new Inbox();
        Passage p = passage(41, 0);
        byte[] good = unit.records.full(p);

        // Both altered copies differ from the good frame by one bit, at byte 100 and byte 7.
        // Neither may add a list entry, a file or a broadcast, so the later count of 1 can only
        // come from the good frame.
        byte[] badSample = good.clone();
        badSample[100] ^= 0x10;
        a.RxData(badSample);
        byte[] badSum = good.clone();
        badSum[7] ^= 0x01;
        a.RxData(badSum);
        assertEquals(0, a.GetListSize());
        assertFalse(onl(1042, p.time).exists());
        assertFalse(broadcasts.contains(ApexAgmState.ACTION_EMRX_PASSAGE_LIST_UPDATE));

        // the sum of 4057 bytes is far above 0xFFFF: only its low 16 bits are sent
        a.RxData(good);
        assertEquals(1, a.GetListSize());
        assertTrue(onl(1042, p.time).exists());
        assertTrue(broadcasts.contains(ApexAgmState.ACTION_EMRX_PASSAGE_LIST_UPDATE));
        // At least one datagram must reach the inbox within 3 s of the good frame.
        assertFalse(inbox.await(1, 3000).isEmpty());
    }

    @Test public void onlFileReadsBackAsItWasWritten() throws Exception {
        ApexAgmState a = agm();
        // The passages differ in second (41, 43), so they get separate .onl files, and in
        // frequency (0, 2).
        Passage mag = passage(41, 0), elf = passage(43, 2);
        a.RxData(unit.records.full(mag));
        a.RxData(unit.records.full(elf));

        // the writer's layout, little-endian: header of 44 bytes, then MAG, ELF re, ELF im, GEO
        byte[] f = Files.readAllBytes(onl(1042, elf.time).toPath());
        // The 44-byte header is followed by four channels of 500 shorts: 44 + 8 × 500 = 4044
        // bytes.
        assertEquals(44 + 8 * 500, f.length);
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xABADDABA, b.getInt());
        assertEquals(1042, b.getShort());
        assertEquals(500, b.getShort());
        // This 15625 also sets the plot's x step checked below.
        assertEquals(15625, b.getInt());
        assertEquals(elf.julianMicros(), b.getLong());
        assertEquals(elf.stampMicros(), b.getLong());
        // The three bytes are 0, the count 3 and this passage's frequency 2.
        assertArrayEquals(new byte[] {0, 3, 2}, new byte[] {b.get(), b.get(), b.get()});
        assertArrayEquals(new int[] {elf.lat, elf.lon, elf.alt}, new int[] {b.getInt(), b.getInt(), b.getInt()});
        assertEquals(9, b.get());
        for (short[] ch : new short[][] {elf.mag, elf.elfRe, elf.elfIm, elf.geo})
            for (short s : ch) assertEquals(s, b.getShort());

        // the reader: the plot screen shows the same passage, MAG for frequency 0, ELF otherwise
        for (Passage p : new Passage[] {mag, elf}) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), PassagePlotFromListActivity.class)
                    .putExtra("File Name", onl(1042, p.time).getPath());
            PassagePlotFromListActivity plot = Robolectric.buildActivity(PassagePlotFromListActivity.class, i).setup().get();
            // Latitude and longitude show five decimals, and the altitude value 123_456 appears as
            // 123.5.
            assertEquals("Passage Time: 2024-05-14 09:29:" + p.time.getSecond() + " UTC\n\nLAT: 45.25000, LON: -75.50000, ALT: 123.5",
                    ((TextView) plot.findViewById(R.id.psgPlotText)).getText().toString());
            XyyDataSeries<?, ?> s = (XyyDataSeries<?, ?>) ((SciChartSurface) plot.findViewById(R.id.plot_passage_timeseries_chart)).getRenderableSeries().get(0).getDataSeries();
            // Frequency 0 selects the MAG channel; any other frequency selects the ELF real part.
            short[] ch = p.freq == 0 ? p.mag : p.elfRe;
            assertEquals(500, s.getYValues().size());
            assertEquals(-32f, (Float) s.getXValues().get(0), 0);
            // The x step is 1000/15625 = 0.064, so sample 499 sits at −32 + 31.936 = −0.064.
            assertEquals(-32f + 499 * 1000f / 15625, (Float) s.getXValues().get(499), 1e-4);
            for (int n : new int[] {0, 231, 250, 499})
                assertEquals(ch[n] / 32767f, (Float) s.getYValues().get(n), 1e-6);
        }
    }

    @Test public void everyUdpPacketCarriesItsChannelAndChecksum() throws Exception {
        ApexAgmState a = agm();
        Inbox inbox = new Inbox();
        Passage[] ps = {passage(41, 0), passage(45, 5), passage(49, 63)};
        for (Passage p : ps) {
            a.RxData(unit.records.full(p));
            Thread.sleep(200);
        }
        // A passage can yield several packets, one per channel, so at least three are awaited.
        List<byte[]> got = inbox.await(3, 3000);
        assertTrue(got.size() >= 3);
        for (byte[] pk : got) {
            Passage p = null;
            // Packets are matched to passages by the detection time at offset 11, which differs
            // because the seconds differ.
            for (Passage q : ps) if (ByteBuffer.wrap(pk).getLong(11) == q.julianMicros()) p = q;
            assertNotNull(p);
            int brg = checkPacket(pk, 1042, p.julianMicros(), p.stampMicros(), 3, 500);
            ByteBuffer b = ByteBuffer.wrap(pk);
            assertArrayEquals(new int[] {p.lat, p.lon, p.alt, 9}, new int[] {b.getInt(29), b.getInt(33), b.getInt(37), b.get(41)});
            // MAG 0x02; ELF frequency << 2; GEO frequency << 2 | 1
            short[] expect = brg == 2 ? p.mag : brg == (p.freq << 2 & 0xFF) ? p.elfRe : brg == ((p.freq << 2 | 1) & 0xFF) ? p.geo : null;
            assertNotNull("channel byte " + brg, expect);
            assertArrayEquals(expect, samples(pk));
        }
    }
}
