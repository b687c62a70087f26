/*
 * Converts between RGB and the luma and colour-difference space of the JPEG irreversible colour
 * transform, either one sample at a time or in place over three parallel arrays.
 */
package com.brivorio.compress.image;

public class ColorTransform {
	
	public static void forwardICT(float[] r, float[] g, float[] b) {
	    float[] in = new float[3];
		for (int i = 0; i < r.length; i++) { // Assumes the component arrays are equal in length
	        forwardICT(r[i], g[i], b[i], in);
	        r[i] = in[0];
	        g[i] = in[1];
	        b[i] = in[2];
	    }
	}

	/**
	 * out receives luma, then the blue difference, then the red difference; grey input gives about
	 * 0 for both differences.
	 */
	public static void forwardICT(float red, float green, float blue, float[] out) {
	    out[0] = 0.299f * red + 0.587f * green + 0.114f * blue;
	    out[1] = -0.16875f * red - 0.33126f * green + 0.5f * blue;
	    out[2] = 0.5f * red - 0.41869f * green - 0.08131f * blue;
	}

	public static void inverseICT(float[] m0, float[] m1, float[] m2) {
	    float[] out = new float[3];
	    for (int i = 0; i < m0.length; i++) {
	        inverseICT(m0[i], m1[i], m2[i], out);
	        m0[i] = out[0];
	        m1[i] = out[1];
	        m2[i] = out[2];
	    }
	}

	/**
	 * Expects m1 as the blue difference and m2 as the red one, the order forwardICT writes, and
	 * outputs red, green and blue.
	 */
	public static void inverseICT(float m0, float m1, float m2, float[] output) {
	    output[0] =  m0 + 1.402f * m2;
	    output[1] =  m0 - 0.34413f * m1 - 0.71414f * m2;
	    output[2] =  m0 + 1.772f * m1;
	}
    private  static float abs(float a) {
		return a >= 0f ? a : -a;
	}

}
