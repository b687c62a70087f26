/*
 * Packs one row from three planar byte arrays, red, green and blue, into opaque ARGB pixels.
 */
package com.cytania.reader.ps6;

/**
 * converts Photoshop planar RGB color space to argb
 */
class RgbPixelConverter implements PlanarPixelConverter {
	
	/**
	 * Step between consecutive samples inside each channel array.
	 */
	protected int bpp;
	
	public RgbPixelConverter(int bpp) {
		this.bpp = bpp;
	}
	
	public int[] convert(int[] result, int colorOffset, Object[] bb, int length) {
		byte[] rA = (byte[]) bb[0];
		byte[] gA = (byte[]) bb[1];
		byte[] bA = (byte[]) bb[2];
		
		for (int j = 0; j < length; j++) {
			
			// Sample j lies at colorOffset + j * bpp, so with bpp 2 and offset 1, pixel 3 reads
			// index 7.
			int index0 = colorOffset + j * bpp;
			int r = (rA[index0] & 0xff);
			int g = (gA[index0] & 0xff);
			int b = (bA[index0] & 0xff);
			
			result[j] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return result;
	}
}
