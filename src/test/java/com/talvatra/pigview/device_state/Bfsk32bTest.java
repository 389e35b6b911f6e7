package com.talvatra.pigview.device_state;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bfsk32b decoding words sent the way it expects: 0xA7, two payload bytes and their CRC-8 (from
 * Bfsk32bTables.CRC_TABLE), MSB first, 25 samples per bit at 100 Hz, 1 at 15 Hz and 0 at 10 Hz.
 * Robolectric because a decoded word is logged through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class Bfsk32bTest {
    private static final int GAP = 150;     // samples of silence before, between and after words

    @Test
    public void decodesPayloadsOfConsecutiveWords() {
        float[] sig = transmit(word(0x1234, 0), word(0xBEEF, 0));
        assertEquals(Arrays.asList(0x1234, 0xBEEF), receive(sig));
    }

    @Test
    public void rejectsWordWithCorruptedCrc() {
        float[] sig = transmit(word(0x1234, 0x01), word(0x4321, 0));
        assertEquals(Arrays.asList(0x4321), receive(sig));
    }

    /** The 32-bit word for a payload, its CRC byte XORed with crc_flip. */
    private static int word(int payload, int crc_flip) {
        int[] bytes = {0xA7, payload >> 8, payload & 0xFF};
        int crc = 0;
        for (int b : bytes) {
            crc = Bfsk32bTables.CRC_TABLE[crc ^ b];
        }
        return (0xA7 << 24) | (payload << 8) | (crc ^ crc_flip);
    }

    /** Phase-continuous unit sine, silent in the gaps. */
    private static float[] transmit(int... words) {
        float[] sig = new float[GAP + words.length * (32 * 25 + GAP)];
        int n = GAP;
        double phase = 0;
        for (int w : words) {
            for (int bit = 31; bit >= 0; --bit) {
                double freq = ((w >>> bit) & 1) != 0 ? 15.0 : 10.0;
                for (int j = 0; j < 25; ++j) {
                    sig[n++] = (float) Math.sin(phase);
                    phase += 2.0 * Math.PI * freq / 100.0;
                }
            }
            n += GAP;
        }
        return sig;
    }

    /** Feeds 10-sample blocks and polls after each, as EmrxManagerBfsk32bPressureReceiver does. */
    private static List<Integer> receive(float[] sig) {
        Bfsk32b rx = new Bfsk32b();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < sig.length; i += 10) {
            rx.Input100HzData(Arrays.copyOfRange(sig, i, Math.min(i + 10, sig.length)));
            Integer m;
            while ((m = rx.Output()) != null) {
                out.add(m);
            }
        }
        return out;
    }
}
