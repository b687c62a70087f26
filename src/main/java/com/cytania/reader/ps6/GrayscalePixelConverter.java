/*
 * Expands one planar gray channel into opaque ARGB by copying each byte into red, green and blue.
 */
package com.cytania.reader.ps6;

class GrayscalePixelConverter implements PlanarPixelConverter {
	protected int bpp;
	
	public GrayscalePixelConverter(int bpp) {
		this.bpp = bpp;
	}
	
	public int[] convert(int[] result, int colorOffset, Object[] bb, int length) {
		byte[] cA = (byte[]) bb[0];
		for (int j = 0; j < length; j++) {
			
			// Samples lie bpp bytes apart, starting at colorOffset.
			int index0 = colorOffset + j * bpp;
			int g = cA[index0] & 0xff;
			result[j] = 0xff000000 | (g << 16) | (g << 8) | g;
		}
		return result;
	}
}
