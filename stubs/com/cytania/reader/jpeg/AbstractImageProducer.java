/*
 * Stands in for com.cytania.reader.jpeg.AbstractImageProducer of the com.cytania
 * reader library: base of the JPEG decoder. Holds the region of interest, the
 * subsampling (1, 2, 4 or 8) and quality of the inverse DCT, and the channel to
 * deliver alone (-1: all); keeps the decoded pixels when isCacheData() says so,
 * so that a second consumer does not decode again.
 */
package com.cytania.reader.jpeg;

import com.cytania.reader.ImageProducerAdapter;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;

public abstract class AbstractImageProducer extends ImageProducerAdapter {

	protected Rectangle roi;
	protected int subsampling = 1;
	/** 0: fast inverse DCT (with subsampling 8) */
	protected int quality = 1;
	protected int channelToRead = -1;

	int[] cache;
	boolean cached;

	protected boolean isCacheData() {
		return false;
	}

	public int getChannelToRead() {
		return channelToRead;
	}

	/** @param channel 0 red, 1 green, 2 blue, -1 all */
	public void setChannelToRead(int channel) {
		channelToRead = channel;
	}

	/** Replaces each pixel of the row from offset on by the grey of the channel to read. */
	protected void extractChannel(int[] row, int offset) {
		int shift = 16 - 8 * channelToRead;
		for (int i = offset; i < row.length; i++) {
			int v = (row[i] >> shift) & 0xff;
			row[i] = 0xff000000 | v << 16 | v << 8 | v;
		}
	}

	protected void sendImage() throws IOException {
		int w = getWidth();
		int h = getHeight();
		if (cached) {
			for (int i = 0; i < consumers.size(); i++) {
				((ImageConsumer) consumers.elementAt(i)).setPixels(0, 0, w, h, ColorModel.getRGBdefault(), cache, 0, w);
			}
			return;
		}
		if (isCacheData()) {
			cache = new int[w * h];
		}
		loadImage();
		cached = cache != null;
	}

	/** Sends pixels to all consumers. */
	protected void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		for (int i = 0; i < consumers.size(); i++) {
			((ImageConsumer) consumers.elementAt(i)).setPixels(x, y, w, h, model, pixels, off, scansize);
		}
		if (cache != null && !cached) {
			int cw = getWidth();
			for (int j = 0; j < h; j++) {
				if (y + j >= 0 && y + j < cache.length / cw) {
					System.arraycopy(pixels, off + j * scansize, cache, (y + j) * cw + x, Math.min(w, cw - x));
				}
			}
		}
	}
}
