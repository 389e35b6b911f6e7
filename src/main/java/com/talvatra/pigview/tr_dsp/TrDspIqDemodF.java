/*
 * Mixes a real signal down with a numerically controlled oscillator and returns interleaved I/Q
 * pairs: I = x*cos(2πφ) and Q = -x*sin(2πφ). The phase φ is counted in cycles and advances by the
 * oscillator ratio for each sample, and it carries over between calls until Reset.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDspIqDemodF {
	private float mPhase;
	private float mOscRatio;
	
	public TrDspIqDemodF() {mOscRatio = 0; Reset();}
	public TrDspIqDemodF(float set) {mOscRatio = set; Reset();}
	public TrDspIqDemodF(float osc_hz, float samp) {
		// Ratio in cycles per sample; for example, 1000 Hz at 8000 Hz gives 0.125, which is one
		// full cycle every 8 samples.
		mOscRatio = osc_hz / samp;
		Reset();
	}
	
	public void Reset() {
		mPhase = 0.0f;
	}
	
	public void Set(float in) {mOscRatio = in;}
	public void Set(float osc_hz, float samp) {
		mOscRatio = osc_hz / samp;
	}	
	
	public float[] Compute(float[] in) {
		// Output vector has twice the length of input for interleaved IQ
		float[] out = new float[in.length * 2];

		for (int n = 0; n < in.length; n++) {
			out[2*n] = (float)Math.cos(mPhase * Math.PI*2) * in[n];
			out[2*n+1] = (float) -Math.sin(mPhase * Math.PI*2) * in[n];
			// For ratios in [0, 1), one subtraction keeps the phase in [0, 1).
			if ((mPhase += mOscRatio) >= 1.0)
				mPhase -= 1.0;
		}
		return out;
	}
}
