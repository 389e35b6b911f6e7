package com.talvatra.pigview.device_state;

/**
 * Tables for Bfsk32b, computed once at class load.
 */
public class Bfsk32bTables
{
    /**
     * 51 taps with the centre at index 25, applied at 100 Hz to both complex baseband signals after
     * mixing down. Hamming-windowed sinc low-pass with a 2 Hz cutoff, scaled to unity gain at DC.
     * The delay of 25 samples is one bit, and the impulse response spans two bits. The other tone
     * lands 5 Hz off DC, where the response is about -39 dB. Symmetric.
     */
    public static final float[] TAPS_FIR;

    static
    {
        final int n_taps = 51;
        final double cutoff = 2.0 / 100.0;     // 2 Hz at 100 Hz, in cycles per sample
        final double centre = ( n_taps - 1 ) / 2.0;

        double[] h = new double[n_taps];
        double sum = 0;
        for( int i=0 ; i<n_taps ; ++i )
        {
            double t = i - centre;
            double sinc = ( t == 0 ) ? 2.0 * cutoff : Math.sin( 2.0 * Math.PI * cutoff * t ) / ( Math.PI * t );
            double window = 0.54 - 0.46 * Math.cos( 2.0 * Math.PI * i / ( n_taps - 1 ) );
            h[i] = sinc * window;
            sum += h[i];
        }

        TAPS_FIR = new float[n_taps];
        for( int i=0 ; i<n_taps ; ++i )
            TAPS_FIR[i] = (float)( h[i] / sum );
    }

    /**
     * CRC-8, polynomial x^8 + x^2 + x + 1 (0x07), MSB first: Bfsk32b starts from 0 and folds in one
     * byte at a time as crc = CRC_TABLE[crc ^ byte], with no final XOR. Entry i is the CRC of the
     * single byte i.
     */
    public static final int[] CRC_TABLE;

    static
    {
        final int poly = 0x07;

        CRC_TABLE = new int[256];
        for( int i=0 ; i<256 ; ++i )
        {
            int crc = i;
            for( int b=0 ; b<8 ; ++b )
                crc = ( ( crc & 0x80 ) != 0 ) ? ( ( crc << 1 ) ^ poly ) & 0xFF : ( crc << 1 ) & 0xFF;
            CRC_TABLE[i] = crc;
        }
    }
}
