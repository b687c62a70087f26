/*
 * Streams a raw sensor region to an ImageConsumer as grayscale rows by reading 16-bit samples from
 * a buffered copy of the reader's input and mapping them through a 4096-entry gray palette. The
 * region is the reader's ROI when the producer is built, or the full CCD size if none is set.
 * initBounds sizes the row buffers to that region, and startProduction then sends each row in turn
 * and signals completion.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.IOException;

public class BayerImageProducer implements ImageProducer {

	MRWReader reader;
	Rectangle region;
	int[] pixels;
	char[] rowBuffer;
	int width;
	int height;
	int originY;
	int originX;
	RandomAccessRO input;
	IndexColorModel colorModel;
	/**
	 * The static block fills entry i with the square root of i*16 cast to a byte, so i=4 gives 8
	 * and i=4095 gives 255.
	 */
	private static byte[] grayRamp = new byte[4096];

	public BayerImageProducer(MRWReader reader) throws IOException {
		colorModel = new IndexColorModel(12, grayRamp.length, grayRamp, grayRamp, grayRamp);
		this.reader = reader;
		this.region = reader.roi;
		this.input = RandomAccessFactory.createBufferedRO(reader.getInput(), 0, (int) reader.getInput().length());
		initBounds();
	}

	public void addConsumer(ImageConsumer ic) {
	}

	public boolean isConsumer(ImageConsumer ic) {
		return false;
	}

	public void removeConsumer(ImageConsumer ic) {
	}

	public void startProduction(ImageConsumer ic) {
		ic.setDimensions(width, height);
		ic.setColorModel(colorModel);
		int hints = ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES;
		ic.setHints(hints);

		for (int y = originY; y < originY + height; y++) {
			// A row that fails to read has its stack trace printed and is skipped, and the rows
			// after it are still sent.
			try {
				sendRow(ic, y);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	private void initBounds() {
		int ccdWidth = reader.getCCDWidth();
		int ccdHeight = reader.getCCDHeight();
		originX = region == null ? 0 : region.x;
		originY = region == null ? 0 : region.y;
		width = region == null ? ccdWidth : region.width;
		height = region == null ? ccdHeight : region.height;
		rowBuffer = new char[width];
		pixels = new int[width];
	}

	char[] sendRow(ImageConsumer ic, int y) throws IOException {
		int ccdWidth = reader.getCCDWidth();
		// Each sample takes two bytes after imageOffset: with ccdWidth 3000, originX 10 and y 2,
		// the row starts 2*(10+6000)=12020 bytes in.
		long offset = reader.imageOffset + 2 * ((originX) + y * ccdWidth);
		input.seek(offset);
		input.readFully(rowBuffer);
		for (int i = 0; i < rowBuffer.length; i++) {
			pixels[i] = rowBuffer[i] & 0xFFFF;
		}
		ic.setPixels(0, y - originY, region == null ? reader.getWidth(0) : width, 1, colorModel, pixels, 0, pixels.length);
		return rowBuffer;
	}

	static {
		for (int i = 0; i < grayRamp.length; i++) {
			grayRamp[i] = (byte) Math.sqrt(i * 16);
		}
	}
}
