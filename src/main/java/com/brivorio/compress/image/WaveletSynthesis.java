package com.brivorio.compress.image;

import jj2000.j2k.wavelet.synthesis.SynWTFilterFloatLift9x7;

/**
 * The inverse 9/7 float lifting filter used by InverseWavelet
 * (JJ2000's SynWTFilterFloatLift9x7, from jai-imageio-jpeg2000).
 */
public class WaveletSynthesis {
	private static final SynWTFilterFloatLift9x7 FILTER = new SynWTFilterFloatLift9x7();

	/**
	 * Joins lowLen low-pass and highLen high-pass samples into lowLen+highLen samples at outSig[outOff].
	 */
	public static void synthetize_lpf(float[] lowSig, int lowOff, int lowLen,
			float[] highSig, int highOff, int highLen,
			float[] outSig, int outOff) {
		FILTER.synthetize_lpf(lowSig, lowOff, lowLen, 1, highSig, highOff, highLen, 1, outSig, outOff, 1);
	}
}
