/*
 * Maps one row of byte palette indices to opaque ARGB colors through a ColorPalette.
 */
package com.cytania.reader.ps6;

class IndexedPixelConverter implements PlanarPixelConverter {
	
	ColorPalette palette;
	
	public IndexedPixelConverter(ColorPalette palette) {
		this.palette = palette;
	}
	
	public int[] convert(int[] result, int colorOffset, Object[] bb, int length) {
		byte[] cA = (byte[]) bb[0];
		for (int j = 0; j < length; j++) {
			
			// Indices step one byte at a time and are read unsigned as 0..255, and alpha is forced
			// opaque whatever the palette stores.
			int index0 = colorOffset + j;
			int index = cA[index0] & 0xff;
			result[j] = 0xff000000 | palette.colorAt(index);
		}
		return result;
	}
}
