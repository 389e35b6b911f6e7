/*
 * Decimates a block by copying mKeep samples and then skipping mDrop, again and again, restarting
 * the pattern at each block. For example, 10 samples with keep 1 and drop 1 give 5 outputs.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDspDownsampleF {
	int mState;
	
	final int mKeep;
	final int mDrop;

	public TrDspDownsampleF(int keep, int drop) {
		mKeep = keep;
		mDrop = drop;
		Reset();
	}

	public void Reset() {
		mState = 0;
		
	}

	public float[] Compute(float[] in) {
		float[] out = new float[in.length * mKeep / (mKeep + mDrop)]; 		
		int i = 0;
		int o = 0;
		while (o < out.length) {
			for (int n = 0; n < mKeep; n++) {
				out[o] = in[i];
				o++;
				i++;
			}
			i += mDrop;
		}
		return out;
	}
}
