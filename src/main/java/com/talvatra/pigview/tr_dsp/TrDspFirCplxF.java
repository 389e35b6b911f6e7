/*
 * Applies one set of real FIR taps to interleaved complex samples in place. The real and imaginary
 * parts have separate delay lines that carry over between calls.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDspFirCplxF {

	private final float[] mTaps;
	private float[] mStateR, mStateI;

	public TrDspFirCplxF(float[] taps) {
		mTaps = taps;
		mStateR = new float[taps.length];
		mStateI = new float[taps.length];
		Reset();
	}

	public void Reset() {
		for (int t = 0; t < mTaps.length; t++) {
			mStateR[t] = 0.0f;
			mStateI[t] = 0.0f;
		}
	}

	// Input is interleaved Real/Imag; filtered in place
	public void Compute(float[] in) {
		// Steps two floats at a time, so the input length must be even.
		for (int n = 0; n < in.length; n += 2) {
			// The newest sample goes in the last slot, so the last tap weights the current sample
			// and tap 0 weights the oldest.
			mStateR[mTaps.length - 1] = in[n];
			mStateI[mTaps.length - 1] = in[n+1];
			in[n] = ComputeState(mStateR);
			in[n+1] = ComputeState(mStateI);
			// Shifting moves each value one slot toward index 0 and drops the oldest; the next
			// input then overwrites the last slot.
			mStateR = ShiftState(mStateR);
			mStateI = ShiftState(mStateI);
		}
	}

	private float ComputeState(float[] state) {
		float out = 0;
		for (int s = 0; s < mTaps.length; s++)
			out += state[s] * mTaps[s];
		return out;
	}

	private float[] ShiftState(float[] state) {
		System.arraycopy(state, 1, state, 0, mTaps.length - 1);
		return state;
	}
}
