/*
 * Turns a 1 kHz sample stream into 20-sample blocks at 100 Hz and splits each block into four
 * outputs, each held in its own FIFO. Samples collect in a 200-entry buffer. When it fills, two
 * filter-and-downsample stages cut the rate by 5 and then by 2. Copies of the result go out
 * unchanged, through a low-pass filter and DC blocker, through a second DC blocker, and through an
 * IQ demodulator at the chosen frequency whose filtered output is scaled by 4. Callers check the
 * matching availability method before taking a block.
 */
package com.talvatra.pigview.device_state;

import com.talvatra.pigview.tr_dsp.TrArrayScale;
import com.talvatra.pigview.tr_dsp.TrDcBlockF;
import com.talvatra.pigview.tr_dsp.TrDspDownsampleF;
import com.talvatra.pigview.tr_dsp.TrDspFirCplxF;
import com.talvatra.pigview.tr_dsp.TrDspFirF;
import com.talvatra.pigview.tr_dsp.TrDspIqDemodF;
import com.talvatra.pigview.tr_utils.TrFifo;

public class EmrxDecimator
{
    private static final int INPUT_BUFFER_SIZE   = 200;
    private static final int DECIMATE1_RATIO     = 5;
    private static final int DECIMATE2_RATIO     = 2;
    private static final int TOTAL_RATIO         = DECIMATE1_RATIO * DECIMATE2_RATIO;
    /**
     * 200 / (5 × 2) = 20 samples per output block, or five blocks per second of input.
     */
    public static final int OUTPUT_BLOCK_SIZE   = INPUT_BUFFER_SIZE / TOTAL_RATIO;

    private static final double INPUT_SAMPLE_RATE    = 1000.0;
    /**
     * Half the span of each FIR, counted in input periods: FIR1 runs at 1 kHz, and FIR2 runs after
     * the first downsampling, so each of its taps counts as five input periods.
     */
    public static final double SAMPLE_DELAY =
            ((EmrxDecimatorTables.TAPS_FIR1.length-1.0)/2.0) / INPUT_SAMPLE_RATE +
            ((EmrxDecimatorTables.TAPS_FIR2.length-1.0)/2.0) * DECIMATE1_RATIO / INPUT_SAMPLE_RATE;
    /**
     * (58-1)/2 = 28.5 taps, times 10, divided by 1000, gives 0.285 s. The MAG constant below
     * evaluates to the same value.
     */
    public static final double SAMPLE_DELAY_ELF = ((EmrxDecimatorTables.MAG_OUTPUT_LPF.length-1.0)/2.0) * TOTAL_RATIO / INPUT_SAMPLE_RATE;
    /**
     * The ELF path's complex filter uses the same MAG_OUTPUT_LPF taps, which is why both delays
     * share one formula.
     */
    public static final double SAMPLE_DELAY_MAG = ((EmrxDecimatorTables.MAG_OUTPUT_LPF.length-1.0)/2.0) * TOTAL_RATIO / INPUT_SAMPLE_RATE;

    private float[] 		m_input_buffer 			= new float[INPUT_BUFFER_SIZE];
    private int				m_input_buffer_index 	= 0;
    private int             m_samplecount           = 0;

    private TrFifo			m_Fifo_raw              = new TrFifo(OUTPUT_BLOCK_SIZE);
    private TrFifo          m_Fifo_raw_nodc         = new TrFifo(OUTPUT_BLOCK_SIZE);
    private TrFifo 			m_Fifo_mag 				= new TrFifo(OUTPUT_BLOCK_SIZE);
    /**
     * Twice the block size, leaving room for the complex ELF output.
     */
    private TrFifo			m_Fifo_elf 				= new TrFifo(OUTPUT_BLOCK_SIZE*2);
    
    private TrDspDownsampleF m_down1				= new TrDspDownsampleF(1,DECIMATE1_RATIO - 1);
    private TrDspDownsampleF m_down2				= new TrDspDownsampleF(1,DECIMATE2_RATIO - 1);

    TrDspFirF m_fir1                                = new TrDspFirF(EmrxDecimatorTables.TAPS_FIR1);
    TrDspFirF m_fir2                                = new TrDspFirF(EmrxDecimatorTables.TAPS_FIR2);
    TrDspFirF m_firout                              = new TrDspFirF(EmrxDecimatorTables.MAG_OUTPUT_LPF);
    TrDcBlockF m_dcblk                              = new TrDcBlockF(0.9999f);
    TrDcBlockF m_dcblk_raw                          = new TrDcBlockF(0.9999f);
    TrDspIqDemodF m_IQDemod                         = new TrDspIqDemodF(22.0f, 100.0f); //TODO: Don't hard code demod frequency or sample rate here.
    TrDspFirCplxF m_IQFir                           = new TrDspFirCplxF(EmrxDecimatorTables.MAG_OUTPUT_LPF);
    TrArrayScale m_ArrayScale                       = new TrArrayScale();

    /**
     * Read at every completed block, so a change from SetFreq takes effect from the next block on.
     */
    private float demodFreq = 22.0f;

    public  void	SetFreq(final float f) {demodFreq = f;}

    /**
     * Blocks complete across calls because the buffer index persists, so one call may finish no
     * block or several.
     */
    public	void	Input1KhzData( final float[] raw_samples )
    {

        for( float raw_sample : raw_samples )
        {
            m_input_buffer[m_input_buffer_index++] = raw_sample;
            
            // The count stops at 10000, ten seconds of input, so it cannot overflow and it marks
            // the end of the startup period.
            if(m_samplecount < 10000) {
                m_samplecount += 1;
            }

            if( m_input_buffer_index != INPUT_BUFFER_SIZE )
                continue;

            float[] input_copy_mag = DecimateInputBuffer();
            // Each path gets its own copy, so the clamping below, and any stage that works on its
            // array, leaves the other paths' data alone.
            float[] input_copy_raw = input_copy_mag.clone();
            float[] input_copy_raw_nodc = input_copy_mag.clone();
            float[] input_copy_elf = input_copy_mag.clone();

            m_firout.Compute(input_copy_raw_nodc);

            // Blocks complete at counts 200, 400 and so on, and the count reaches 10000 exactly as
            // the fiftieth block completes. The first 49 blocks therefore get coefficient 0.8 and
            // ±0.05 clamping, and later blocks get 0.9999.
            if(m_samplecount < 10000)
            {
                m_dcblk.SetCoeff(0.8f);
                m_dcblk_raw.SetCoeff(0.8f);

                for (int i = 0; i < input_copy_raw_nodc.length; i++) {
                    if (input_copy_raw_nodc[i] > 0.05) {
                        input_copy_raw_nodc[i] = 0.05f;
                    }
                    if (input_copy_raw_nodc[i] < -0.05) {
                        input_copy_raw_nodc[i] = -0.05f;
                    }
                }
                for (int i = 0; i < input_copy_raw.length; i++) {
                    if (input_copy_raw[i] > 0.05) {
                        input_copy_raw[i] = 0.05f;
                    }
                    if (input_copy_raw[i] < -0.05) {
                        input_copy_raw[i] = -0.05f;
                    }
                }
            }
            else
            {
                m_dcblk.SetCoeff(0.9999f);
                m_dcblk_raw.SetCoeff(0.9999f);
            }

            float[] mag_out = m_dcblk.Compute(input_copy_raw_nodc);
            float[] raw_out = m_dcblk_raw.Compute(input_copy_raw);


            m_IQDemod.Set(demodFreq, 100.0f); //TODO: Don't hard code demod frequency or sample rate here.

            float[] elf_out = m_IQDemod.Compute(input_copy_elf);
            m_IQFir.Compute(elf_out);

            // Reset only after processing, since DecimateInputBuffer works on this buffer itself.
            m_input_buffer_index = 0;

            float[] elf_interleaved = m_ArrayScale.Scale(elf_out,4.0f);

            m_Fifo_raw_nodc.Put(raw_out);
            // The unprocessed decimated block goes to the raw FIFO, and the DC-blocked, clamped
            // copy goes to the raw no-DC FIFO.
            m_Fifo_raw.Put( input_copy_mag );
            m_Fifo_mag.Put( mag_out );
            m_Fifo_elf.Put( elf_interleaved );
        }
    }
    
    private float[] DecimateInputBuffer()
    {
    	// res starts as the input buffer itself, not a copy, and each downsampler returns the
    	// array carried forward.
    	float[] res = m_input_buffer;
    	
    	m_fir1.Compute(res);
    	res = m_down1.Compute(res);

        m_fir2.Compute(res);
        res = m_down2.Compute(res);

    	return res;
    }	
    
	public boolean	IsRawDataAvailable()
	{
		return m_Fifo_raw.HasData();
	}

    public boolean	IsRawNoDcDataAvailable() { return m_Fifo_raw_nodc.HasData(); }

	public boolean	IsMagDataAvailable()
	{
		return m_Fifo_mag.HasData();
	}

    public boolean	IsELFDataAvailable() { return m_Fifo_elf.HasData();}

	/**
	 * Returns the decimated block with no further processing, at 1 kHz / 10 = 100 Hz.
	 */
	public float[]	Output100HzBlock()
	{
		return m_Fifo_raw.Get();
	}

    public float[]	OutputRawNoDc()
    {
        return m_Fifo_raw_nodc.Get();
    }

	/**
	 * Low-pass filtered, then DC-blocked.
	 */
	public float[]	OutPutProcessedMAG100Hz()
	{
		return m_Fifo_mag.Get();
	}

    /**
     * IQ demodulated at demodFreq, filtered with the MAG taps, then scaled by 4.
     */
    public float[]  OutputInterleavedRealImagELF100Hz()
    {
        return m_Fifo_elf.Get();
    }
}
