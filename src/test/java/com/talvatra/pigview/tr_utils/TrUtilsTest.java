/*
 * Checks three utilities: ByteFormat writes fields into a shared 21-byte array that ByteParse then
 * reads back in the same order, TrFifo releases fixed-size blocks only once enough values are
 * queued, and JulianTimeConverter turns a date and time into Julian microseconds and back.
 */
package com.talvatra.pigview.tr_utils;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.NoSuchElementException;
import org.junit.Test;

public class TrUtilsTest {

    @Test public void byteFormatAndByteParseAgreeBothWays() {
        byte[] b = new byte[21];
        ByteFormat tx = new ByteFormat(b);
        tx.AddU16BE(0xBD24);
        tx.AddU16LE(0x1234);
        tx.AddS16LE(-2);
        tx.AddU8((short) 0xFF);
        tx.AddU32BE(0xDEADBEEFL);
        tx.AddU64BE(0x0102030405060708L);
        // The fields take 2+2+2+1+4+8 = 19 bytes, so the index stops two bytes short of the
        // array's end.
        assertEquals(19, tx.IndexPosition());
        assertEquals((byte) 0xBD, b[0]);
        // Little-endian puts the low byte 0x34 of 0x1234 first, at index 2.
        assertEquals((byte) 0x34, b[2]);

        ByteParse rx = new ByteParse(b);
        assertEquals(0xBD24, rx.ReadU16BE());
        assertEquals(0x1234, rx.ReadU16LE());
        assertEquals(-2, rx.ReadS16LE());
        assertEquals(255, rx.ReadU8());
        assertEquals(0xDEADBEEFL, rx.ReadU32BE());
        assertEquals(0x0102030405060708L, rx.ReadS64BE());
        assertEquals(0xBD24, rx.ReadU16BEAtIndex(0));
        // a skip that reaches the end is refused and leaves the index
        assertFalse(rx.Skip(2));
        // An index still at 19 also shows that the at-index read above did not move it.
        assertEquals(19, rx.GetDataIndex());
    }

    @Test public void fifoKeepsOrderAcrossPutsAndWaitsForAFullBlock() {
        TrFifo f = new TrFifo(3);
        assertFalse(f.HasData());
        f.Put(new float[]{1, 2});
        assertFalse(f.HasData());
        f.Put(new float[]{3, 4});
        assertTrue(f.HasData());
        // Four values were put and one block of three taken, so only the value 4 remains, which is
        // too few for another block.
        assertArrayEquals(new float[]{1, 2, 3}, f.Get(), 0f);
        assertFalse(f.HasData());
        try {
            f.Get();
            fail("Get on a short FIFO must throw");
        } catch (NoSuchElementException expected) { }
    }

    @Test public void julianTimeRoundTrips() {
        // Whole days times 86,400,000,000 microseconds a day, so midnight of that date is exactly
        // day 2451545.
        assertEquals(2451545L * 86400000000L, JulianTimeConverter.DateToJulianMicroSecond(2000, 1, 1));
        long us = JulianTimeConverter.DateTimeToJulianMicroSecond(2026, 2, 17, 13, 45, 30, 250000);
        Calendar c = JulianTimeConverter.JulianMicroSecondToDateTime(us);
        assertEquals(2026, c.get(Calendar.YEAR));
        // Calendar months start at 0, so February is compared with Calendar.FEBRUARY rather than
        // 2.
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(17, c.get(Calendar.DATE));
        assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        assertEquals(30, c.get(Calendar.SECOND));
        // The 250,000 microseconds come back as 250 ms because Calendar keeps only millisecond
        // resolution.
        assertEquals(250, c.get(Calendar.MILLISECOND));
    }
}
