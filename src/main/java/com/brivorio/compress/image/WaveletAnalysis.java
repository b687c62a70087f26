package com.brivorio.compress.image;

import jj2000.j2k.wavelet.analysis.AnWTFilterFloatLift9x7;

/**
 * The forward 9/7 float lifting filter used by InverseWavelet
 * (JJ2000's AnWTFilterFloatLift9x7, from jai-imageio-jpeg2000).
 */
public class WaveletAnalysis {
	private static final AnWTFilterFloatLift9x7 FILTER = new AnWTFilterFloatLift9x7();

	/**
	 * Splits inLen samples of inSig into (inLen+1)/2 low-pass and inLen/2 high-pass samples.
	 */
	public static void analyze_lpf(float[] inSig, int inOff, int inLen, int inStep,
			float[] lowSig, int lowOff, int lowStep,
			float[] highSig, int highOff, int highStep) {
		FILTER.analyze_lpf(inSig, inOff, inLen, inStep, lowSig, lowOff, lowStep, highSig, highOff, highStep);
	}
}
