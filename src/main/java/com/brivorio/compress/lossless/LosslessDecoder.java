/*
 * Reverses the CodebookEncoder stream. The constructor parses and checks the 26-byte header, sets
 * up a StreamDecoder for codebook indices, and allocates either a 32-bit ARGB array or an 8-bit
 * byte array. decode then walks the encoder's recursive block split, copying a block from an
 * earlier position when the codebook flag is set and otherwise reading raw pixels. It registers
 * blocks in a PatternCache in the encoder's order, so indices resolve to the same positions.
 */
package com.brivorio.compress.lossless;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.PatternCache;
import com.brivorio.compress.shared.PatternHistory;
import com.brivorio.compress.shared.StreamDecoder;

import java.io.IOException;

/**
 * Lossless image decoder.
 */
public class LosslessDecoder
{
	private int reserved;
	private int kh = 1;	
	private int kw = 1;
	private int codepageSize;
	private BitReader bitReader;
	private int width = -1;
	private int height = -1;
	private int paletteSize;
	private int channels;
	private int[] pixels;	// 32 bit
	private byte[] pixelBytes; // 8 bit
	private PatternCache codebook;
	private StreamDecoder decoder;
	private boolean argb;
	private long startTime;

	/**
	 * Constructor
	 * @param bytes
	 * @param argb
	 * @param readHeaderOnly
	 * @throws IOException
	 */
	public LosslessDecoder(byte[] bytes, 
			boolean argb, 
			boolean readHeaderOnly) throws IOException
	{
		this.argb = argb;
		
		startTime = System.currentTimeMillis();

		bitReader = new BitReader(bytes);

		readHeader();
		
		// With readHeaderOnly, only the header getters are meaningful; decode needs decoder and
		// codebook, which are built below.
		if (readHeaderOnly)
			return;
		
		// read compressed stream
		decoder = new StreamDecoder(bitReader);
		decoder.readHeader();
		
		// Data with more than one channel can only go into the int array; the byte array holds one
		// channel.
		if (channels > 1 && !argb)
			throw new IOException("Incompatible decoding parameters");
		
		// The product is taken in long so large sizes cannot wrap: 65535 by 65535 is about 4.29e9,
		// above Integer.MAX_VALUE, and is rejected.
		if (width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE)
			throw new IOException("Invalid image size");
		
		if (argb)
		{
			pixels = new int[width * height];
		}
		else
		{
			pixelBytes = new byte[width * height];
		}
		
		codebook = new PatternCache(channels, codepageSize, width, height);
	}
	
	private void readHeader() throws IOException
	{
		int streamID = bitReader.readBits(8);
		if (streamID != 0xac)
			throw new IOException("Invalid bit stream");
		int VERSION = bitReader.readBits(8);
		// Only the upper nibble is checked, so the encoder's 0x10 reads as 1 and passes.
		VERSION >>= 4;
		if (VERSION > 1)
			throw new IOException("Wrong bit stream version");
		width = bitReader.readBits(16);
		height = bitReader.readBits(16);
		paletteSize = bitReader.readBits(24);
		channels = bitReader.readBits(8);
		reserved = bitReader.readBits(16);
		
		kw = bitReader.readBits(16);
		kh = bitReader.readBits(16);
		
		codepageSize = bitReader.readBits(16);
		
		//padding
		bitReader.readBits(16);
		
		//reserved entroy codec data
		bitReader.readBits(32);
	}

	public int getNChannels()
	{
		return this.channels;
	}
	
	public int getWidth()
	{
		return this.width;
	}
	
	public int getHeight()
	{
		return this.height;
	}
	
	public int[] getPixels() throws IOException
	{
		return pixels;
	}
	
	public byte[] getPixelsByte() throws IOException
	{
		return pixelBytes;
	}
	
	/**
	 * Returns ARGB: 4 channels as stored, 3 with opaque alpha, and gray copied into R, G and B,
	 * with alpha read first for 2 channels as the encoder writes it. Example: alpha 0xFF, gray
	 * 0x80 gives 0xFF808080.
	 */
	private int readPixel() throws IOException
	{
		if (channels == 4)
		{
			return bitReader.readBits(32);
		}
		else if (channels == 3)
		{
			return 0xFF000000 | bitReader.readBits(24);
		}
		else
		{
			int alpha = 0xFF;
			if (channels == 2)
			{
				//grayscale with alpha channel,
				// read alpha and expand to ARGB
				alpha = bitReader.readBits(8);
			}
			int gray = bitReader.readBits(8);
			return (alpha << 24) | (gray << 16) | (gray << 8) | gray;
		}
	}

	/**
	 * Decode compressed stream.
	 * @throws IOException
	 */
	public void decode() throws IOException
	{
		decode(0, 0, width, height);
	}
	
	/**
	 * @param x0
	 * @param y0
	 * @param w
	 * @param h
	 * @throws IOException
	 */
	public void decode(int x0, int y0, int w, int h) throws IOException
	{
		// The flag bit is read only when the cache already has history for this block size,
		// mirroring the encoder's get.
		PatternHistory history = codebook.get(w, h);
		if (history != null)
		{
			int getFromCodebook = bitReader.readBit();
			if (getFromCodebook == 1)
			{
				//read from codebook
				int codeIndex = decoder.decodeData(false);
				long code = history.getCode(codeIndex);
				history.shift(codeIndex);
				
				// The code holds x in bits 48..63 and y in bits 32..47; the bounds check stops an
				// index from copying pixels outside the image.
				int x1 = (int)(code >>> 48);
				int y1 = (int)((code >>> 32) & 0xFFFF);
				
				if (x1 + w > width || y1 + h > height)
					throw new IOException("Invalid codebook reference");
				
				if (w == 1 && h == 1)
				{
					if (argb)
					{
						pixels[y0 * width + x0] = pixels[y1 * width + x1];
					}
					else
					{
						pixelBytes[y0 * width + x0] = pixelBytes[y1 * width + x1];
					}
					return;
				}
				
				if (argb)
				{
					for (int dy = 0; dy < h; dy++)
					{
						for (int dx = 0; dx < w; dx++)
						{
							pixels[(y0 + dy) * width + (x0 + dx)] = pixels[(y1 + dy) * width + (x1 + dx)];
						}
					}
				}
				else
				{
					for (int dy = 0; dy < h; dy++)
					{
						for (int dx = 0; dx < w; dx++)
						{
							pixelBytes[(y0 + dy) * width + (x0 + dx)] = pixelBytes[(y1 + dy) * width + (x1 + dx)];
						}
					}
				}
				return;
			}
		}
		
		if (w == 1 && h == 1)
		{
			if (argb)
			{
				pixels[y0 * width + x0] = readPixel();
			}
			else
			{
				pixelBytes[y0 * width + x0] = (byte)bitReader.readBits(8);
			}
			codebook.put(x0, y0, w, h);
			return;
		}
		
		int w1, w2, h1, h2, x1, y1;
		// Same split rule and order as the encoder; changing one side alone puts the two caches
		// out of step.
		if (w == 1 || (kh * h > kw * w && h > 1))
		{
			// split along vertical axis if possible
			h1 = (h + 1) / 2;
			h2 = h - h1;
			y1 = y0 + h1;
			decode(x0, y0, w, h1);
			decode(x0, y1, w, h2);
		}
		else
		{
			// split along horizontal axis
			w1 = (w + 1) / 2;
			w2 = w - w1;
			x1 = x0 + w1;
			decode(x0, y0, w1, h);
			decode(x1, y0, w2, h);
		}
		
		// Cached after both halves, as in the encoder; codebook hits above return without caching.
		codebook.put(x0, y0, w, h);
	}
}
