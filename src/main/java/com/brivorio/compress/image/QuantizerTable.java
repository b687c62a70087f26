/*
 * Maps a component and subband to an integer quantizer by scaling a shared static factor table by
 * a per-component multiplier.
 */
package com.brivorio.compress.image;

public class QuantizerTable {

	public static double[][] QFactor = new double[4][100];

	/*
	 * Returns the quantizer of a component and subband, clamped to [1, 128].
	 */
	public static int getQuantizer(int comp, int band, float[] f) {

		// comp must be 0..3 and band 0..99; e.g. a factor of 2.5 times 3 gives 7.5, which rounds
		// to 8.
		int quant = (int) Math.round(QFactor[comp][band] * f[comp]);
		if (quant <= 1)
			quant = 1;
		if (quant > 128)
			quant = 128;
		if (ImageEncoder.debug)
			System.out.println("******* Quantizer of " + comp
					+ " component "
					+ band + " subband is: " + quant);
		return quant;
	}

}
