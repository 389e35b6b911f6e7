/*
 * Decodes 32-bit frames from a 100 Hz signal that switches between a 10 Hz and a 15 Hz tone. Each
 * block is DC-blocked, mixed down at both tones, filtered and turned into per-sample power. Each
 * sample becomes +1 when the gain-scaled 15 Hz power wins and -1 otherwise. Demodulate slides over
 * that queue looking for a sync byte and a matching check byte, and queues each valid 16-bit
 * payload for Output.
 */
package com.talvatra.pigview.device_state;

import android.util.Log;

import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_dsp.TrDspFirCplxF;
import com.talvatra.pigview.tr_dsp.TrDspIqDemodF;
import com.talvatra.pigview.tr_dsp.TrDspMathF;

import java.util.ArrayDeque;
import java.util.LinkedList;

public class Bfsk32b
{
	private static final String TAG = "APPLOG: " + Bfsk32b.class.getSimpleName();

	private static final float SAMPLE_RATE = 100;
	private static final int SAMPLE_PER_BIT = 25;
	private static final int SYNC_BYTE = 0xA7;
	
	private static final float FREQ0 = 10;
	private static final float FREQ1 = 15;

	private TrDcBlockF m_dcblock = new TrDcBlockF( 0.73f );

	private TrDspIqDemodF m_demod_lo = new TrDspIqDemodF();
	private TrDspIqDemodF m_demod_hi = new TrDspIqDemodF();

	private TrDspFirCplxF m_fir_lo = new TrDspFirCplxF( Bfsk32bTables.TAPS_FIR );
	private TrDspFirCplxF m_fir_hi = new TrDspFirCplxF( Bfsk32bTables.TAPS_FIR );

	private LinkedList<Float> m_baseband = new LinkedList<Float>(); 

	private ArrayDeque<Integer> m_output = new ArrayDeque();

	/**
	 * Scales only the 15 Hz power: a gain of 2 lets that tone win whenever it exceeds half the 10
	 * Hz power.
	 */
	private float m_equ_gain = 1.0f;

	public Bfsk32b()
	{
		m_demod_lo.Set( FREQ0, SAMPLE_RATE );
		m_demod_hi.Set( FREQ1, SAMPLE_RATE );
	}

	public void SetEqualizer( float v )
	{
		m_equ_gain = v;
	}
	
	public float GetEqualizer()
	{
		return m_equ_gain;
	}
	
	public void Input100HzData( float[] samples )
	{
		float[] dc_free = m_dcblock.Compute( samples );

		float[] lo_iq = m_demod_lo.Compute( dc_free );
		float[] hi_iq = m_demod_hi.Compute( dc_free );

		m_fir_lo.Compute( lo_iq );
		m_fir_hi.Compute( hi_iq );

		float[] lo_iq_p = TrDspMathF.ComplexPowerF( lo_iq );
		float[] hi_iq_p = TrDspMathF.ComplexPowerF( hi_iq );

		for( int i=0 ; i<lo_iq_p.length ; ++i )
		{
			float lo_p = lo_iq_p[i];
			float hi_p = hi_iq_p[i] * m_equ_gain;

			m_baseband.addLast( ( hi_p > lo_p ? 1.0f : -1.0f ) );
		}

		Demodulate();
	}

	public Integer Output()
	{
		// Returns null when no decoded word is waiting.
		return m_output.poll();
	}

	private void Demodulate()
	{
		// A frame spans 32 bits of 25 samples, 800 in all, so more than 800 queued samples
		// guarantee that every index read below exists.
		while( m_baseband.size() > 800 )
		{
			// Sync byte occupies the top 8 bits; bit 0 carries the int sign
			long w = 0;
			if( ComputeBit( 0 ) ) w+= 0x80000000;
			if( ComputeBit( 1 ) ) w+= 0x40000000l;
			if( ComputeBit( 2 ) ) w+= 0x20000000l;
			if( ComputeBit( 3 ) ) w+= 0x10000000l;
			if( ComputeBit( 4 ) ) w+=  0x8000000l;
			if( ComputeBit( 5 ) ) w+=  0x4000000l;
			if( ComputeBit( 6 ) ) w+=  0x2000000l;
			if( ComputeBit( 7 ) ) w+=  0x1000000l;
			
			// 0x80000000 is an int literal, so with sync present w is -0x59000000, equal to the
			// int 0xA7000000 widened to long.
			if( w != (long)(SYNC_BYTE << 24) )
			{
				m_baseband.removeFirst();
				continue;
			}

			for( int i=8 ; i<32 ; ++i )
			{
				w += ComputeBit( i ) ? (1<<(31-i)) : 0;
			}

			if( CheckCrc( w ) )
			{
				// A valid frame consumes all 800 samples, while a failed sync or check drops one
				// sample and retries one sample later.
				for( int i=0 ; i<800 ; ++i )
					m_baseband.removeFirst();

				int out = (int)((w >> 8) & 0x0000FFFF );
				m_output.add( out );

				Log.v( TAG, "Received word: " + out );
			}
			else
			{
				m_baseband.removeFirst();
			}
		}
	}

	private boolean ComputeBit( int bit )
	{		
		float m = 0;
		for( int j=0 ; j<SAMPLE_PER_BIT ; ++j )
		{
			float s = m_baseband.get( bit*SAMPLE_PER_BIT + j );

			m += s;
		}

		// Twenty-five votes of plus or minus one never sum to zero, so the majority always decides
		// the bit.
		return (m > 0);
	}

	private boolean CheckCrc( long w )
	{
		int crc = 0;
		// Runs a table-driven 8-bit check from zero over the sync byte and the two payload bytes,
		// then compares it with the low byte.
		crc = Bfsk32bTables.CRC_TABLE[crc ^ ((int)(w >> 24) & 0xFF)];
		crc = Bfsk32bTables.CRC_TABLE[crc ^ ((int)(w >> 16) & 0xFF)];
		crc = Bfsk32bTables.CRC_TABLE[crc ^ ((int)(w >>  8) & 0xFF)];

		return crc == (w&0xFF);
	}
}
