/*
 * Produces rows of ARGB pixels from one layer of a PSD reader, either from the channels its color
 * mode needs or from a single chosen channel. The constructors take the size from the layer
 * bounds, choose channel positions and a converter, and allocate one byte row buffer per channel.
 * loadImage walks the rows of the region. For each row, readRow seeks into every channel's data
 * and fills its buffer, the converter merges the buffers into pixelRow, and deliverPixels hands
 * that row to each registered consumer. pixelRow and rowBuffers are reused for every row, so each
 * row is delivered before the next one is read.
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
 * Class to read PS image. Reads the image of a layer, or a single channel of it.
 *
 */
class ChannelImageProducer extends ImageProducerAdapter {

	int[] pixelRow;
	Object[] rowBuffers;
	int channelCount;
	int rowBytes;
	int planeSize;
	RandomAccessRO input;
	long dataOffset;
	int channels;
	int[] channelIndices;
	int imageIndex;
	Layer layer;
	PSDReader reader;
	PlanarPixelConverter pixelConverter;

    protected Rectangle roi;
    protected int imageWidth;
    protected int imageHeight;
    protected int depth;
    protected int mode;

	/**
	 * Prefix and suffix of the exception text thrown by findChannelIndex when a channel id is not
	 * found.
	 */
	private static String[] messages = { decode(""), decode("") };

	// strings are stored XOR-encoded with a repeating 5-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 40;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Composite constructor: the header width and height read below are replaced by the layer
	 * bounds, so the producer's size is the layer's size.
	 */
	public ChannelImageProducer(PSDReader reader, int imageIndex, ActionListener l) {
		setListener(l);
		this.imageIndex = imageIndex;
		this.reader = reader;
		layer = reader.layerSection.layerInfo.layerList.layers[imageIndex];
		channels = layer.channelCount;
		roi = reader.regions[imageIndex];
		imageWidth = reader.header.getWidth();
		imageHeight = reader.header.getHeight();
		// Layer bounds give the size, e.g. left 10 and right 110 give a width of 100.
		imageWidth = layer.right - layer.left;
		imageHeight = layer.bottom - layer.top;
		depth = reader.header.getDepth();
		mode = reader.header.getMode();
		input = reader.getInput();
		dataOffset = reader.channelOffsets[imageIndex][0];

		pixelConverter = PS6PixelConverterFactory.createPixelConverter(mode,
				depth, reader.colorInfo.colorTable);

		// Modes 0, 1, 2, 7 and 8 read one channel, 3 and 9 read three, and 4 reads four; each
		// channel id is turned into its position in layer.channels. Any other mode leaves
		// channelCount at 0 and channelIndices null.
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 7:
		case 8:
			channelCount = 1;
			channelIndices = new int[] { findChannelIndex(0) };
			break;
		case 3:
		case 9:
			channelCount = 3;
			channelIndices = new int[] { findChannelIndex(0),
					findChannelIndex(1), findChannelIndex(2) };
			break;
		case 4:
			channelCount = 4;
			channelIndices = new int[] { findChannelIndex(0),
					findChannelIndex(1), findChannelIndex(2),
					findChannelIndex(3) };
			break;
		}
		pixelRow = new int[imageWidth];
		rowBuffers = new Object[channelCount];
		// Rounds bits up to whole bytes, e.g. width 10 at depth 1 gives (10 + 7) / 8 = 2 bytes,
		// and width 10 at depth 8 gives 10 bytes.
		rowBytes = ((imageWidth * depth + 7) / 8);
		for (int i = 0; i < rowBuffers.length; i++) {
			rowBuffers[i] = new byte[rowBytes];
		}
		planeSize = rowBytes * imageHeight;
	}

	/**
	 * Single-channel constructor: channelIndex is used directly as a position in the layer's
	 * channel offsets, with no id lookup, and the converter is built for mode 1 whatever the
	 * header mode is.
	 */
	public ChannelImageProducer(PSDReader reader, int imageIndex,
			int channelIndex, ActionListener l) {
		setListener(l);
		this.imageIndex = imageIndex;
		this.reader = reader;
		layer = reader.layerSection.layerInfo.layerList.layers[imageIndex];
		channels = layer.channelCount;
		roi = reader.regions[imageIndex];
		imageWidth = reader.header.getWidth();
		imageHeight = reader.header.getHeight();
		imageWidth = layer.right - layer.left;
		imageHeight = layer.bottom - layer.top;
		depth = reader.header.getDepth();
		mode = reader.header.getMode();
		input = reader.getInput();
		dataOffset = reader.channelOffsets[imageIndex][0];

		pixelConverter = PS6PixelConverterFactory.createPixelConverter(
				1, depth, reader.colorInfo.colorTable);

		channelCount = 1;
		channelIndices = new int[] { channelIndex };
		pixelRow = new int[imageWidth];
		rowBuffers = new Object[channelCount];
		rowBytes = ((imageWidth * depth + 7) / 8);
		for (int i = 0; i < rowBuffers.length; i++) {
			rowBuffers[i] = new byte[rowBytes];
		}
		planeSize = rowBytes * imageHeight;
	}

	/**
	 * Linear search that returns the array position of the channel whose id matches; throws a
	 * RuntimeException when no channel has that id.
	 */
	int findChannelIndex(int channelIndex) {
		for (int i = 0; i < layer.channels.length; i++) {
			if (layer.channels[i].id == channelIndex) {
				return i;
			}
		}
		throw new RuntimeException(messages[0] + channelIndex
				+ messages[1]);
	}

	protected void readRow(int[] pixels, int row) throws IOException {
		for (int i = 0; i < rowBuffers.length; i++) {
			// Each channel's data starts with a 2-byte compression field, which is skipped, e.g.
			// rowBytes 100 and row 3 give base + 2 + 300. The cast to long keeps large row offsets
			// from overflowing int.
			long pos = reader.channelOffsets[imageIndex][channelIndices[i]] + 2 + (long) rowBytes * row;
			input.seek(pos);
			byte[] rowBuffer = (byte[]) rowBuffers[i];
			input.readFully(rowBuffer);
		}

		// Merges the per-channel rows, in channelIndices order, into one int per pixel. Consumers
		// read these values through the default RGB color model.
		pixelConverter.convert(pixels, 0, rowBuffers, pixels.length);
	}

	/**
	 * Sends one row per call; the inner loop runs exactly once. A region narrows the width and
	 * shifts the start within the pixel array, and the scan size stays imageWidth. An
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
		// With a region, rows roi.y up to but not including roi.y + roi.height are read, e.g. y 5
		// and height 10 read rows 5 to 14; otherwise every row is read.
		int startY = roi == null ? 0 : roi.y;
		int endY = roi == null ? imageHeight : roi.y + roi.height;
		for (int row = startY; row < endY; row++) {
			readRow(pixelRow, row);
			deliverPixels(pixelRow, row);
		}
	}

}
