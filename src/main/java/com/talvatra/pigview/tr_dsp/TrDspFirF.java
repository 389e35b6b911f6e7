/*
 * Real FIR filter applied in place, with a delay line that carries over between calls so that
 * consecutive blocks are filtered as one stream.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDspFirF {

	private final float[] mTaps;
	private float[] mState;

	public TrDspFirF(float[] taps) {
		mTaps = taps;
		mState = new float[taps.length];
		Reset();
	}

	public void Reset() {
		for (int t = 0; t < mState.length; t++) {
			mState[t] = 0.0f;
		}
	}

	public void Compute(float[] in) {
		for (int n = 0; n < in.length; n++) {
			// The newest sample enters the last slot and is weighted by the last tap; ShiftState
			// then drops the oldest sample.
			mState[mState.length -1] = in[n];
			in[n] = ComputeState();
			ShiftState();
		}
	}

	private float ComputeState() {
		float out = 0;
		for (int s = 0; s < mTaps.length; s++)
			out += mState[s] * mTaps[s];
		return out;
	}

	private void ShiftState() {
		System.arraycopy(mState, 1, mState, 0, mTaps.length - 1);
	}
}
