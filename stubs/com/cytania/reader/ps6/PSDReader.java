/*
 * Stands in for com.cytania.reader.ps6.PSDReader of the com.cytania reader
 * library: reads a Photoshop (PSD) file. Only the merged (composite) image is
 * offered; its planar data are raw (compression 0) or PackBits (1).
 *
 * File layout: header (26 bytes: "8BPS", version, reserved, channels, height,
 * width, depth, mode), colour mode data, image resources and layer/mask
 * sections (each with a 4-byte length), then the composite image data.
 */
package com.cytania.reader.ps6;

import com.cytania.reader.AbstractImageReader;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;

public class PSDReader extends AbstractImageReader {

	static class Header {
		int channels;
		int height;
		int width;
		int depth;
		int mode;

		int getChannels() {
			return channels;
		}

		int getWidth() {
			return width;
		}

		int getHeight() {
			return height;
		}

		int getDepth() {
			return depth;
		}

		int getMode() {
			return mode;
		}
	}

	static class ColorInfo {
		/** RGB palette of indexed images */
		int[] colorTable;
	}

	static class LayerList {
		Layer[] layers = new Layer[0];
	}

	static class LayerInfo {
		LayerList layerList = new LayerList();
	}

	static class LayerSection {
		LayerInfo layerInfo = new LayerInfo();
	}

	Header header = new Header();
	ColorInfo colorInfo = new ColorInfo();
	LayerSection layerSection = new LayerSection();
	/** region of interest per image, the composite last */
	Rectangle[] regions = new Rectangle[1];
	/** per layer and channel: offset of the channel data */
	long[][] channelOffsets = new long[0][];
	/** offset of the compression field of the composite image */
	long imageDataStart;
	long planarDataOffset;
	int compression;

	public PSDReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		ro.setByteOrder(RandomAccessRO.BIG_ENDIAN);
		ro.seek(0);
		byte[] signature = new byte[4];
		ro.readFully(signature);
		if (!canRead(signature)) {
			throw new IOException("not a Photoshop file");
		}
		ro.seek(12);
		header.channels = ro.readUnsignedShort();
		header.height = ro.readInt();
		header.width = ro.readInt();
		header.depth = ro.readUnsignedShort();
		header.mode = ro.readUnsignedShort();

		long colorDataLength = ro.readInt() & 0xFFFFFFFFL;
		long colorDataStart = ro.getFilePointer();
		if (colorDataLength >= 768) {
			int[] table = new int[256];
			byte[] d = new byte[768];
			ro.readFully(d);
			for (int i = 0; i < 256; i++) {
				table[i] = (d[i] & 0xff) << 16 | (d[256 + i] & 0xff) << 8 | (d[512 + i] & 0xff);
			}
			colorInfo.colorTable = table;
		}
		ro.seek(colorDataStart + colorDataLength);
		long resourcesLength = ro.readInt() & 0xFFFFFFFFL;
		ro.seek(ro.getFilePointer() + resourcesLength);
		long layersLength = ro.readInt() & 0xFFFFFFFFL;
		imageDataStart = ro.getFilePointer() + layersLength;
		ro.seek(imageDataStart);
		compression = ro.readUnsignedShort();
		if (compression > 1) {
			throw new IOException("unsupported PSD compression " + compression);
		}
		planarDataOffset = compression == 0 ? imageDataStart + 2 : imageDataStart;
	}

	/** "8BPS" */
	public static boolean canRead(byte[] data) {
		return data.length >= 4 && data[0] == '8' && data[1] == 'B' && data[2] == 'P' && data[3] == 'S';
	}

	/** the composite image only */
	public int getImageCount() {
		return 1;
	}

	public ImageProducer getProducer(int imageIndex) {
		try {
			return compression == 1 ? new PackBitsChannelReader(this, getListener(imageIndex))
					: new PlanarImageProducer(this, getListener(imageIndex));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public ImageProducer getProducer(int imageIndex, int channel) {
		if (channel < 0) {
			return getProducer(imageIndex);
		}
		try {
			return compression == 1 ? new PackBitsChannelReader(this, channel, getListener(imageIndex))
					: new PlanarImageProducer(this, channel, getListener(imageIndex));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getWidth(int imageIndex) {
		return header.width;
	}

	public int getHeight(int imageIndex) {
		return header.height;
	}

	public void setROI(int imageIndex, Rectangle roi) {
		regions[imageIndex] = roi;
	}

	public int getChannelCount(int imageIndex) {
		return header.channels;
	}

	/** 0x10000 grey, 7 RGB, 8 the extra (alpha) channel */
	public long getOriginalChannels(int imageIndex) {
		int colors = header.mode == 3 || header.mode == 9 ? 3 : header.mode == 4 ? 4 : 1;
		return (colors == 1 ? 0x10000L : 7L) | (header.channels > colors ? 8L : 0L);
	}

	public long getAvailableChannels(int imageIndex) {
		return getOriginalChannels(imageIndex);
	}
}
