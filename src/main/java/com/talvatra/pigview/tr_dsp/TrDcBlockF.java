/*
 * Removes the DC offset from a sample stream with the first-order recursion y[n] = x[n] - x[n-1] +
 * factor*y[n-1], returning a new array for each block.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDcBlockF {
	private float m_in_old;
	private float m_out_old;
	private float m_factor;
	
	public TrDcBlockF(float factor) {
		m_factor = factor;
		Reset();
	}
	
	public void Reset() {
		m_in_old = 0.0f;
		m_out_old = 0.0f;
	}
	
	public float[] Compute(float[] in) {
		float[] out = new float[in.length];
		// The first sample uses the previous block's last input and output, so each block needs at
		// least one sample.
		out[0] = in[0] - m_in_old + m_factor * m_out_old;
		for (int n = 1; n < in.length; n++) {
			out[n] = in[n] - in[n - 1] + m_factor * out[n - 1];
		}
		// Saving the last input and output lets the next block continue the recursion without a
		// step; Reset zeroes both.
		m_in_old = in[in.length - 1];
		m_out_old = out[out.length - 1];
		return out;
	}
	
	public float GetCoeff() {
		return m_factor;
	}
	public void SetCoeff(float factor) {
		m_factor = factor;
	}
}
