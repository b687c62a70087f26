/*
 * Holds the palette array as given and looks colors up by index.
 */
package com.cytania.reader.ps6;

class ColorPalette {
	int[] colors;
	
	public ColorPalette(int[] colors) {
		this.colors = colors;
	}
	
	int colorAt(int index) {
		return colors[index];
	}
}
