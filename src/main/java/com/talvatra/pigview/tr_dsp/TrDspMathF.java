/*
 * Static helpers for the per-sample power of interleaved complex data and for the maximum of a
 * non-empty array.
 */
package com.talvatra.pigview.tr_dsp;

public class TrDspMathF {
	public static float[] ComplexPowerF(float[] in) {
		// Integer division ignores an odd trailing value.
		float[] out = new float[in.length / 2];  // half length, since complex
		for (int n = 0; n < out.length; n++)
			out[n] = in[n*2] * in[n*2] + in[n*2 + 1] * in[n*2 + 1];
		return out;
	}

	public static float MaxF(float[] in) {
		float max = in[0];
		for (int n = 1; n < in.length; n++) {
			float value = in[n];
			if (value > max) max = value;
		}
		return max;
	}
}
