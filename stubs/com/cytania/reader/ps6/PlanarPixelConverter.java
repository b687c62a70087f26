/*
 * Stands in for com.cytania.reader.ps6.PlanarPixelConverter of the com.cytania
 * reader library: turns one row of planar channel data into ARGB pixels.
 */
package com.cytania.reader.ps6;

interface PlanarPixelConverter {
	/**
	 * @param pixels
	 *            the ARGB result
	 * @param offset
	 *            first sample in each buffer
	 * @param buffers
	 *            one byte[] row per channel
	 * @param length
	 *            number of pixels
	 */
	int[] convert(int[] pixels, int offset, Object[] buffers, int length);
}
