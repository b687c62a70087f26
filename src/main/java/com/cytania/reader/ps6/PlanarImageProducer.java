/*
 * Produces rows of ARGB pixels from the image's merged data, which is stored as consecutive
 * uncompressed channel planes starting at planarDataOffset. The producer reads either the planes
 * its color mode needs or one plane rendered through the mode 1 converter. loadImage walks the
 * rows of the region. For each row, readRow seeks into each plane, the converter merges the row
 * buffers into pixelRow, and deliverPixels sends that row to every consumer. pixelRow and
 * rowBuffers are reused for every row.
 */
package com.cytania.reader.ps6;

import com.cytania.reader.ImageProducerAdapter;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;

/**
 * Class to read PS image. Reads the planar image data, or a single channel of it.
 * 
 */
class PlanarImageProducer extends ImageProducerAdapter {

	int[] pixelRow;
	Object[] rowBuffers;
	int channelCount;
	int rowBytes;
	int planeSize;
	RandomAccessRO input;
	long dataOffset;
	int channels;
	int[] channelIndices;
	PlanarPixelConverter pixelConverter;
	protected Rectangle roi;
	protected int imageWidth;
	protected int imageHeight;
	protected int depth;
	protected int mode;

	PSDReader reader;

	public PlanarImageProducer(PSDReader reader, ActionListener l) {
		setListener(l);
		this.reader = reader;
		channels = reader.header.getChannels();
		// The region is the last entry of reader.regions, at index getImageCount() - 1.
		roi = reader.regions[reader.getImageCount() - 1];
		imageWidth = reader.header.getWidth();
		imageHeight = reader.header.getHeight();
		depth = reader.header.getDepth();
		mode = reader.header.getMode();
		input = reader.getInput();
		dataOffset = reader.planarDataOffset;

		pixelConverter = PS6PixelConverterFactory.createPixelConverter(mode,
				depth, reader.colorInfo.colorTable);

		// Planes are used in file order: one plane for modes 0, 1, 2, 7 and 8, planes 0 to 2 for
		// modes 3 and 9, and planes 0 to 3 for mode 4.
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 7:
		case 8:
			channelCount = 1;
			channelIndices = new int[] { 0 };
			break;
		case 3:
		case 9:
			channelCount = 3;
			channelIndices = new int[] { 0, 1, 2 };
			break;
		case 4:
			channelCount = 4;
			channelIndices = new int[] { 0, 1, 2, 3 };
			break;
		}

		pixelRow = new int[imageWidth];
		rowBuffers = new Object[channelCount];
		rowBytes = ((imageWidth * depth + 7) / 8);
		for (int i = 0; i < rowBuffers.length; i++) {
			rowBuffers[i] = new byte[rowBytes];
		}
		// Bytes in one channel plane; readRow uses it to step from one plane to the next.
		planeSize = rowBytes * imageHeight;
	}

	/**
	 * Single-channel constructor: channel is a plane number, and mode is forced to 1, so the plane
	 * goes through the mode 1 converter.
	 */
	public PlanarImageProducer(PSDReader reader, int channel, ActionListener l) {
		setListener(l);
		this.reader = reader;
		channels = reader.header.getChannels();
		roi = reader.regions[reader.getImageCount() - 1];
		imageWidth = reader.header.getWidth();
		imageHeight = reader.header.getHeight();
		depth = reader.header.getDepth();
		mode = 1;
		input = reader.getInput();
		dataOffset = reader.planarDataOffset;

		pixelConverter = PS6PixelConverterFactory.createPixelConverter(mode,
				depth, reader.colorInfo.colorTable);

		channelCount = 1;
		channelIndices = new int[] { channel };

		pixelRow = new int[imageWidth];
		rowBuffers = new Object[channelCount];
		rowBytes = ((imageWidth * depth + 7) / 8);
		for (int i = 0; i < rowBuffers.length; i++) {
			rowBuffers[i] = new byte[rowBytes];
		}
		planeSize = rowBytes * imageHeight;
	}

	protected void readRow(int[] pixels, int row) throws IOException {
		for (int i = 0; i < rowBuffers.length; i++) {
			// Plane start plus row start, e.g. rowBytes 100 and height 50 give planeSize 5000, so
			// plane 2, row 3 is at dataOffset + 10000 + 300.
			long offset = dataOffset + planeSize * channelIndices[i] + rowBytes
					* row;
			input.seek(offset);
			byte[] rowBuffer = (byte[]) rowBuffers[i];
			input.readFully(rowBuffer);
		}

		// Merges the plane rows, in channelIndices order, into pixelRow.
		pixelConverter.convert(pixels, 0, rowBuffers, pixels.length);

	}

	/**
	 * Sends one row per call; the inner loop runs exactly once. A region sets the width and the
	 * starting index within the pixel array, and the scan size stays imageWidth. An
	 * ArrayIndexOutOfBoundsException is printed, and the remaining consumers still get the row.
	 */
	private void deliverPixels(int[] pixels, int row) {
		for (int i = 0, size = consumers.size(); i < size; i++) {
			ImageConsumer ic = (ImageConsumer) consumers.elementAt(i);
			try {
				for (int h = 0; h < 1; h++) {
					int lineOffset = h * imageWidth;
					int w = roi == null ? imageWidth : roi.width;
					int x = roi == null ? 0 : roi.x;
					ic.setPixels(0, row + h, w, 1, ColorModel.getRGBdefault(),
							pixels, lineOffset + x, imageWidth);
				}

			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

	}

	public int getWidth() {
		return imageWidth;
	}

	public int getHeight() {
		return imageHeight;
	}

	protected void loadImage() throws IOException {
		// With a region, rows roi.y up to but not including roi.y + roi.height are read; otherwise
		// all imageHeight rows are read.
		int startY = roi == null ? 0 : roi.y;
		int endY = roi == null ? imageHeight : roi.y + roi.height;
		for (int row = startY; row < endY; row++) {
			readRow(pixelRow, row);
			deliverPixels(pixelRow, row);
		}
	}

}
