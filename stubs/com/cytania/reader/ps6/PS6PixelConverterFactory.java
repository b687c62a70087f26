/*
 * Stands in for com.cytania.reader.ps6.PS6PixelConverterFactory of the com.cytania
 * reader library: the pixel converter for a Photoshop colour mode.
 */
package com.cytania.reader.ps6;

class PS6PixelConverterFactory {

	/**
	 * @param mode
	 *            0 bitmap, 1 grey, 2 indexed, 3 RGB, 4 CMYK, 7 multichannel, 8
	 *            duotone, 9 Lab
	 * @param depth
	 *            bits per sample
	 * @param colorTable
	 *            the RGB palette of indexed images
	 */
	static PlanarPixelConverter createPixelConverter(int mode, int depth, int[] colorTable) {
		int bpp = Math.max(1, depth / 8);
		switch (mode) {
		case 0:
			return new BitmapPixelConverter();
		case 2:
			return new IndexedPixelConverter(new ColorPalette(colorTable));
		case 3:
			return new RgbPixelConverter(bpp);
		case 4:
			return new CmykPixelConverter(bpp);
		case 9:
			return new LabPixelConverter(bpp);
		default:
			return new GrayscalePixelConverter(bpp);
		}
	}
}
