/*
 * Multiplies each element of the input by a factor into a new array, leaving the input unchanged.
 */
package com.talvatra.pigview.tr_dsp;

public class TrArrayScale {
    private float m_factor;
	private float m_in_old;
	private float m_out_old;

	public float[] Scale(float[] in, float factor) {
		float[] out = new float[in.length];
		for (int n = 0; n < in.length; n++) {
			out[n] = in[n] * factor;
		}
		return out;
	}
}
