/*
 * Stands in for com.cytania.reader.bayer.BilinearBayerFilter of the com.cytania
 * reader library: turns a raw sensor raster (one sample of "bits" bits per pixel,
 * colour filter pattern R G / G B starting at the top left) into RGB by bilinear
 * interpolation of the missing colours.
 */
package com.cytania.reader.bayer;

import com.cytania.reader.FilteredImageProducerAdapter;

import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

public class BilinearBayerFilter extends FilteredImageProducerAdapter {

	int bits;
	int width;
	int height;
	int[] raw;

	public BilinearBayerFilter(int bits, ActionListener l) {
		super(l);
		this.bits = bits;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		raw = new int[width * height];
		super.setDimensions(width, height);
	}

	public void setColorModel(ColorModel model) {
		super.setColorModel(ColorModel.getRGBdefault());
	}

	public void setHints(int hints) {
		super.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
				| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				raw[(y + j) * width + x + i] = pixels[off + j * scansize + i] & 0xff;
			}
		}
	}

	// the samples are the raw sensor values, not colours of the model
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			System.arraycopy(pixels, off + j * scansize, raw, (y + j) * width + x, w);
		}
	}

	public void imageComplete(int status) {
		if (status != ImageConsumer.IMAGEERROR && raw != null) {
			int[] row = new int[width];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					row[x] = 0xff000000 | (channel(x, y, 0) << 16) | (channel(x, y, 1) << 8) | channel(x, y, 2);
				}
				super.setPixels(0, y, width, 1, ColorModel.getRGBdefault(), row, 0, width);
			}
		}
		raw = null;
		super.imageComplete(status);
	}

	/** colour of the filter at (x, y): 0 red, 1 green, 2 blue */
	static int colorAt(int x, int y) {
		return (x & 1) + (y & 1);
	}

	/** mean of the neighbours (3x3) carrying colour c, scaled to 8 bits */
	int channel(int x, int y, int c) {
		if (colorAt(x, y) == c) {
			return scale(raw[y * width + x]);
		}
		int sum = 0;
		int n = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int xx = x + dx;
				int yy = y + dy;
				if ((dx != 0 || dy != 0) && xx >= 0 && yy >= 0 && xx < width && yy < height && colorAt(xx, yy) == c) {
					// for green, only the 4 direct neighbours
					if (c != 1 || dx == 0 || dy == 0) {
						sum += raw[yy * width + xx];
						n++;
					}
				}
			}
		}
		return n == 0 ? 0 : scale(sum / n);
	}

	int scale(int v) {
		v >>= bits - 8;
		return v > 255 ? 255 : v < 0 ? 0 : v;
	}
}
