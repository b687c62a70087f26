/*
 * Stands in for com.cytania.reader.png.PngReader of the com.cytania reader
 * library: decodes the image held in a list of PNG chunks (IHDR, PLTE, IDAT),
 * non-interlaced, all colour types and bit depths. Subclasses (the alpha
 * channel of a JNG) give the header values themselves.
 */
package com.cytania.reader.png;

import com.cytania.reader.AbstractImageReader;
import com.cytania.util.HashBag;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PngReader extends AbstractImageReader {

	/** chunk name -> chunks */
	protected HashBag list;
	/** true while the chunks are still to be read from the input */
	protected boolean firstRead = true;
	protected ImageProducer producer;

	public PngReader() {
	}

	private byte[] header() {
		try {
			return ((AbstractChunk) list.get("IHDR", 0)).getData();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private int headerInt(int i) {
		byte[] d = header();
		return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
	}

	protected int getWidth() {
		return headerInt(0);
	}

	protected int getHeight() {
		return headerInt(4);
	}

	/** bits per sample */
	protected int getColorDepth() {
		return header()[8] & 0xff;
	}

	public int getColorType() {
		return header()[9] & 0xff;
	}

	public int getFilterMethod() {
		return header()[11] & 0xff;
	}

	public int getInterlaceMethod() {
		return header()[12] & 0xff;
	}

	/** bits per pixel */
	protected int getBitCount() {
		return getColorDepth() * getChannelCount(0);
	}

	public int getChannelCount(int imageIndex) {
		switch (getColorType()) {
		case 2:
			return 3;
		case 4:
			return 2;
		case 6:
			return 4;
		default:
			return 1;
		}
	}

	/** Decodes the IDAT chunks into the producer. */
	protected void createProducer() {
		try {
			producer = decode();
		} catch (IOException e) {
			e.printStackTrace();
			producer = null;
		}
	}

	private ImageProducer decode() throws IOException {
		if (getInterlaceMethod() != 0) {
			throw new IOException("interlaced PNG data are not supported");
		}
		int w = getWidth();
		int h = getHeight();
		int depth = getColorDepth();
		int bpp = Math.max(1, getBitCount() / 8);
		int rowBytes = (w * getBitCount() + 7) / 8;
		byte[] raw = inflate();
		if (raw.length < (rowBytes + 1) * h) {
			throw new IOException("PNG data too short");
		}
		int[] palette = palette();
		int[] pixels = new int[w * h];
		byte[] prev = new byte[rowBytes];
		byte[] row = new byte[rowBytes];
		for (int y = 0; y < h; y++) {
			int filter = raw[y * (rowBytes + 1)];
			System.arraycopy(raw, y * (rowBytes + 1) + 1, row, 0, rowBytes);
			unfilter(filter, row, prev, bpp);
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = pixel(row, x, depth, palette);
			}
			byte[] t = prev;
			prev = row;
			row = t;
		}
		return new MemoryImageSource(w, h, ColorModel.getRGBdefault(), pixels, 0, w);
	}

	private byte[] inflate() throws IOException {
		Inflater inflater = new Inflater();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int i = 0; i < list.getCount("IDAT"); i++) {
				inflater.setInput(((AbstractChunk) list.get("IDAT", i)).getData());
				int n;
				while ((n = inflater.inflate(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	private int[] palette() throws IOException {
		if (list.getCount("PLTE") == 0) {
			return null;
		}
		byte[] d = ((AbstractChunk) list.get("PLTE", 0)).getData();
		int[] p = new int[256];
		for (int i = 0; i < d.length / 3 && i < 256; i++) {
			p[i] = 0xff000000 | (d[3 * i] & 0xff) << 16 | (d[3 * i + 1] & 0xff) << 8 | (d[3 * i + 2] & 0xff);
		}
		return p;
	}

	static void unfilter(int filter, byte[] row, byte[] prev, int bpp) throws IOException {
		for (int i = 0; i < row.length; i++) {
			int a = i >= bpp ? row[i - bpp] & 0xff : 0;
			int b = prev[i] & 0xff;
			int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
			int p;
			switch (filter) {
			case 0:
				p = 0;
				break;
			case 1:
				p = a;
				break;
			case 2:
				p = b;
				break;
			case 3:
				p = (a + b) >> 1;
				break;
			case 4:
				int pa = Math.abs(b - c);
				int pb = Math.abs(a - c);
				int pc = Math.abs(a + b - 2 * c);
				p = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
				break;
			default:
				throw new IOException("bad PNG filter " + filter);
			}
			row[i] = (byte) (row[i] + p);
		}
	}

	/** sample s of pixel x, scaled to 8 bits */
	private int sample(byte[] row, int x, int s, int depth, int channels, boolean scale) {
		int i = x * channels + s;
		if (depth == 16) {
			return row[2 * i] & 0xff;
		}
		if (depth == 8) {
			return row[i] & 0xff;
		}
		int bit = i * depth;
		int v = ((row[bit >> 3] & 0xff) >> (8 - depth - (bit & 7))) & ((1 << depth) - 1);
		return scale ? v * 255 / ((1 << depth) - 1) : v;
	}

	private int pixel(byte[] row, int x, int depth, int[] palette) {
		int n = getChannelCount(0);
		switch (getColorType()) {
		case 2:
			return 0xff000000 | sample(row, x, 0, depth, n, true) << 16 | sample(row, x, 1, depth, n, true) << 8
					| sample(row, x, 2, depth, n, true);
		case 3:
			return palette == null ? 0 : palette[sample(row, x, 0, depth, n, false)];
		case 4: {
			int g = sample(row, x, 0, depth, n, true);
			return sample(row, x, 1, depth, n, true) << 24 | g << 16 | g << 8 | g;
		}
		case 6:
			return sample(row, x, 3, depth, n, true) << 24 | sample(row, x, 0, depth, n, true) << 16
					| sample(row, x, 1, depth, n, true) << 8 | sample(row, x, 2, depth, n, true);
		default: {
			int g = sample(row, x, 0, depth, n, true);
			return 0xff000000 | g << 16 | g << 8 | g;
		}
		}
	}

	public int getImageCount() {
		return 1;
	}

	public ImageProducer getProducer(int imageIndex) {
		return producer;
	}

	public ImageProducer getProducer(int imageIndex, int channel) {
		return producer;
	}

	public int getWidth(int imageIndex) {
		return getWidth();
	}

	public int getHeight(int imageIndex) {
		return getHeight();
	}

	public void setROI(int imageIndex, Rectangle roi) {
	}

	public long getAvailableChannels(int imageIndex) {
		return getOriginalChannels(imageIndex);
	}

	/** 0x10000 grey, 7 RGB, 8 alpha */
	public long getOriginalChannels(int imageIndex) {
		int t = getColorType();
		return (t == 0 || t == 4 ? 0x10000L : 7L) | (t == 4 || t == 6 ? 8L : 0L);
	}
}
