/*
 * Turns one row of planar CMYK samples, one byte array per ink, into opaque ARGB pixels by a
 * simple per-channel subtraction.
 */
package com.cytania.reader.ps6;

/**
 * converts Photoshop planar CMYK color space to rgb
 */
class CmykPixelConverter implements PlanarPixelConverter {
	
	/**
	 * Step between consecutive samples within each channel array.
	 */
	protected int bpp;
	
	public CmykPixelConverter(int bpp) {
		this.bpp = bpp;
	}
	
	public int[] convert(int[] result, int colorOffset, Object[] bb, int length) {
		byte[] cA = (byte[]) bb[0];
		byte[] mA = (byte[]) bb[1];
		byte[] yA = (byte[]) bb[2];
		byte[] kA = (byte[]) bb[3];
		
		for (int j = 0; j < length; j++) {
			
			int index0 = colorOffset + j * bpp;
			// The c, m and y bytes are flipped while k keeps its raw value, so raw cyan 200 with
			// raw black 255 gives c 55 and red 200.
			int c = 255 - (cA[index0] & 0xff);
			int m = 255 - (mA[index0] & 0xff);
			int y = 255 - (yA[index0] & 0xff);
			int k = kA[index0] & 0xff;
			
			// rough:
			int r = k - c;
			// Each result is clamped into 0..255 before packing.
			if (r > 255) r = 255;
			else if (r < 0) r = 0;
			
			int g = k - m;
			if (g > 255) g = 255;
			else if (g < 0) g = 0;
			
			int b = k - y;
			if (b > 255) b = 255;
			else if (b < 0) b = 0;
			
			result[j] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return result;
	}
}
