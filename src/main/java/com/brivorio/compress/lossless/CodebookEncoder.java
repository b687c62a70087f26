/*
 * Losslessly encodes a pixel array by recursively halving the image into blocks. For each block it
 * either emits an index to an earlier identical block of the same size held in a PatternCache, or
 * recurses down to single pixels whose raw channel bits are written. Each encode(int) call
 * rebuilds the output stream, bit writer, entropy coder and cache, runs the recursion over the
 * whole image, writes the fixed header to the bit writer, then calls the entropy coder's encode
 * and flushes. encodeOptimal repeats that with different block aspect weights kh and kw and
 * settles on the shortest. The palette map and size are computed from the pixels in the
 * constructor.
 */
package com.brivorio.compress.lossless;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;
import com.brivorio.compress.shared.PatternCache;
import com.brivorio.compress.shared.PatternHistory;
import com.brivorio.compress.ui.ProgressPanel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CodebookEncoder
{
	public static boolean PRINT = false;
	
	/**
	 * The decoder shifts this right by 4 and rejects results above 1, so 0x10 reads as 1.
	 */
	private static int version = 0x10;
	private static int reserved = 0;
	private static int BIT_STREAM_ID = 0xAC;
	private static final int byteBits = 8;
	
	
	/**
	 * Weights for the split test in the recursive encode: a larger kh favours halving height, a
	 * larger kw favours halving width; both go into the header.
	 */
	private int kh = 1;	// KH
	private int kw = 1; // KW
	private ByteArrayOutputStream output;
	private BitWriter bitWriter;
	private int[] pixels;
	private int width;
	private int height;
	private int channels;
	private PatternCache codebook;
	private IntervalEncoder2 entropyEncoder;
	private int encodedBytes = 0;
	private long startTime;
	private int paletteSize;
	/**
	 * Maps each distinct masked pixel value to its insertion index; filled by computePaletteSize
	 * and read by getPalette.
	 */
	private com.brivorio.compress.LongHashMap paletteMap;
	private ProgressPanel progress;
	
	public CodebookEncoder(int[] pixel, int width, int height, int nChannels, ProgressPanel progress)
	{
		this.pixels = pixel;
		this.width = width;
		this.height = height;
		this.channels = nChannels;
		this.paletteSize = computePaletteSize();
		this.progress = progress;
	}
	
	public byte[] getEncoded()
	{
		if (output == null)
			return null;
		else
			return output.toByteArray();
	}
	
	public int getCodeBookSize()
	{
		if (codebook == null)
			return 0;
		return codebook.getTotalSize();
	}
	
	public int getKH()
	{
		return kh;
	}
	
	public int getKW()
	{
		return kw;
	}
	
	public int getBitsCount()
	{
		if (entropyEncoder == null)
			return 0;
		return entropyEncoder.getBitsCount();
	}
	
	public int getEncodedBytesCount()
	{
		return encodedBytes;
	}
	
	/**
	 * Needs a prior encode call, since codebook is null before that.
	 */
	public int getCodepageSize()
	{
		return codebook.getCodepageSize();
	}
	
	/**
	 * Zero triggers a rescan, so an empty pixel array is rescanned on every call.
	 */
	public int getPaletteSize()
	{
		if (this.paletteSize == 0)
			this.paletteSize = computePaletteSize();
		return this.paletteSize;
	}
	
	/**
	 * The array length is the palette count, and each slot holds one key of paletteMap in the
	 * iterator's order; the stored indices are not used.
	 */
	public int[] getPalette()
	{
		if (paletteSize == 0)
			paletteSize = computePaletteSize();
		int[] pal = new int[paletteSize];
		com.brivorio.compress.KeyIterator iterator = new com.brivorio.compress.KeyIterator(paletteMap);
		int index = 0;
		while (iterator.hasNext())
		{
			pal[index++] = (int)iterator.next();
		}
		return pal;
	}
	
	/**
	 * Sizes a progress bar for encodeOptimal, which sets one progress value per trial plus one or
	 * two after the search.
	 */
	public static int getOptimizationStepsCount()
	{
		return 18;
	}

    public boolean encodeOptimal() throws Exception
	{
		return encodeOptimal(Integer.MAX_VALUE);
	}
    
    /**
	 * Optimize codebook size, KW and KH parameters.
     * @return false when encoded length exceedes sizeLimit
	 */
	public boolean encodeOptimal(int sizeLimit) throws Exception
	{
		int nstep = 0;
		
		//start algorithm
        long startTime = System.currentTimeMillis();
		
		//serach best fit
		int optDisc = 0, optKW = 1, optKH = 1;
        int optCodebook = 256;
		int minLength = Integer.MAX_VALUE;
		int minJ = 0;
		int discipline = 0;
		int codebookSize = 64;
		
		int j = 0;
		int greaterCount = 0;
		
		// Seventeen trials at codebook size 64: i=-8..-1 give kh=256..2 with kw=1, i=0 gives 1 and
		// 1, and i=1..8 give kw=2..256 with kh=1.
		for (int i = -8; i <= 8; i++)
		{
			// i below 0 - KH increases
			// i above 0 - KW increases
			kh = 1;
			kw = 1;
			if (i > 0)
				kw = 1 << i;
			if (i < 0)
				kh = 1 << -i;
			
			encode(codebookSize);
			
			int length = getEncoded().length;
			if (PRINT) System.out.println("Codebook="+codebookSize+" KH="+kh+" KW="+kw+" ENCODED LENGTH = " + length);
			
			// Cancelling resets the panel and returns false before this trial's length is
			// compared.
			if (progress != null)
			{
				if (progress.isCancelled())
				{
					progress.reset();
					return false;
				}
				progress.setValue(nstep++);
			}
			
			// Any trial over sizeLimit ends the whole search with false, leaving that trial's
			// output in place.
			if (length > sizeLimit)
				return false;
			
			
			// Ties go to the later trial because of <=. greaterCount counts consecutive trials
			// worse than the best so far, and three in a row end the search unless the best is
			// still the first trial (minJ 0). Example: lengths 900, 800, 850, 860, 870 stop after
			// the fifth trial with kh=128.
			if (length <= minLength) 
			{
				minJ = j;
				minLength = length;
				optDisc = discipline;
				optCodebook = codebookSize;
				optKH = kh;
				optKW = kw;
				greaterCount = 0;
			}
			else
			{
				greaterCount++;
				if (greaterCount >= 3)
				{
					if (minJ != 0)
						break;
				}
			}
			
			j++;
		}
		
		if (PRINT) System.out.println("**local optimum: CODEBOOK="+optCodebook+" KH="+optKH+" KW="+optKW+" ENCODED LENGTH = " + minLength);
		// Re-encodes at the best ratio with codebook 256; if that is longer than the best trial it
		// encodes again at optCodebook, which the loop only ever sets to 64.
		kh = optKH;
        kw = optKW;
        
        encode(256);
		if (progress != null)
		{
			progress.setValue(nstep++);
		}
		if (PRINT) System.out.println();
		if (getEncoded().length > minLength)
		{
			// second step
			encode(optCodebook);
			if (progress != null)
			{
				progress.setValue(nstep++);
			}
			if (PRINT) System.out.println();
		}
		
		
		if (PRINT) System.out.println("OPTIMUM: CODEBOOK="+getCodepageSize()+" KH="+kh+" KW="+kw);
		
		if (PRINT) System.out.println("\n****Total optimal encoding time=" + (System.currentTimeMillis() - startTime));
		
		return true;
	}
	
	public void encode(int CODEPAGE_SIZE, int KH, int KW) throws Exception
	{
		this.kh = KH;
		this.kw = KW;
		encode(CODEPAGE_SIZE);
	}
	
	/**
	 * Every call starts from a fresh stream, writer, entropy coder and PatternCache, so repeated
	 * calls from encodeOptimal share no coding state.
	 */
	public void encode(int CODEPAGE_SIZE) throws Exception
	{
		encodedBytes = 0;
		this.startTime = System.currentTimeMillis();
		
		output = new ByteArrayOutputStream();
		bitWriter = new BitWriter(output);
		
		entropyEncoder = new IntervalEncoder2(6);
		entropyEncoder.setOutputStream(bitWriter);
		
		codebook = new PatternCache(channels, CODEPAGE_SIZE, pixels, width, height, true);

		encode(0, 0, width, height);
		
		// The header goes to bitWriter after the recursion has fed the entropy coder but before
		// entropyEncoder.encode(); LosslessDecoder reads the header first.
		writeHeader();
		
		entropyEncoder.encode();
		
		bitWriter.flush(true);
		
		if (PRINT) System.out.print("encoding time="+(System.currentTimeMillis() - startTime) + " ");
		
		if (PRINT) System.out.println("Codebook="+CODEPAGE_SIZE+" KH="+kh+" KW="+kw+" ENCODED LENGTH = " + output.toByteArray().length);
		
	}
	
	/**
	 * Encode pixels recursively.
	 * @param x0 
	 * @param y0
	 * @param w
	 * @param h
	 */
	public void encode(int x0, int y0, int w, int h) throws IOException
	{
		// A null history means no block of this size is cached yet and no flag bit is written; the
		// decoder makes the same get call to know whether to read one.
		PatternHistory history = codebook.get(w, h);
		if (history != null)
		{
			// On a hit, a 1 flag and the index are written and the block is neither split nor
			// added to the cache.
			int posId = history.findCode(x0, y0);
			if (posId != -1)
			{
				// code found
				entropyEncoder.putBits(1, 1);
				entropyEncoder.putUnsigned(posId);
				return;
			}
			else
			{
				entropyEncoder.putBits(0, 1);
			}
			
		}
		
		// Channels 2 writes the alpha byte and then 8 bits of pix, channels 1 writes 8 bits, and
		// channels 3 and 4 write 24 or 32 bits of the pixel.
		if (w == 1 && h == 1)
		{
			// leaf
			int pix = pixels[y0 * width + x0];
			if (channels == 2)
			{
				//write alpha channel separately
				entropyEncoder.putBits((pix >> 24), byteBits);
			}
			if (channels <= 2)
			{
				//monochrome		
				entropyEncoder.putBits(pix, byteBits);
			}
			else
			{
				entropyEncoder.putBits(pixels[y0 * width + x0], channels * byteBits);
			}
			
			encodedBytes ++;
			codebook.put(x0, y0, w, h);
			return;
		}
			
		int w1, w2, h1, h2, x1, y1;
		// Height is halved when the block is one column wide, or when kh*h > kw*w with h above 1;
		// otherwise width is halved, with the first half taking the odd row or column. Example:
		// kh=4, kw=1, an 8x4 block gives 16 > 8, so it becomes two 8x2 blocks; with kh=kw=1 it
		// becomes two 4x4 blocks.
		if (w == 1 || (kh * h > kw * w && h > 1))
		{
			// split along vertical axis if possible
			h1 = (h + 1) / 2;
			h2 = h - h1;
			y1 = y0 + h1;
			encode(x0, y0, w, h1);
			encode(x0, y1, w, h2);
		}
		else
		{
			// split along horizontal axis
			w1 = (w + 1) / 2;
			w2 = w - w1;
			x1 = x0 + w1;
			encode(x0, y0, w1, h);
			encode(x1, y0, w2, h);
		}
		
		// Cached only after both halves, so sub-blocks enter the cache first; the decoder follows
		// the same order.
		codebook.put(x0, y0, w, h);
	}
	
	
	private void writeHeader() throws IOException
	{
		// 26-byte header: id, version, width and height (16 bits each, so at most 65535), palette
		// size (24 bits), channels, reserved, kw, kh, codepage size, then 48 zero bits.
		bitWriter.writeBits(BIT_STREAM_ID, byteBits, true);	// 0xAC
		bitWriter.writeBits(version, byteBits, true);
		bitWriter.writeBits(width, 16, true);
		bitWriter.writeBits(height, 16, true);
		bitWriter.writeBits(paletteSize, 3 * byteBits, true);
		bitWriter.writeBits(channels, byteBits, true);
		bitWriter.writeBits(reserved, 16, true);
		bitWriter.writeBits(kw, 16, true);
		bitWriter.writeBits(kh, 16, true);
		bitWriter.writeBits(getCodepageSize(), 2 * byteBits, true);
		bitWriter.writeBits(0, 2 * byteBits, true);	// padding
		bitWriter.writeBits(0, 2 * 2 * byteBits, true);	// reserved
	}
	

	/**
	 * Compute color palette size.
	 * Mask off alpha channel bits and bits 8..23 of monochrome pixels.
	 * @return
	 */
	private int computePaletteSize()
	{
		// Channels 1 and 3 drop the alpha byte, and channels 1 and 2 drop bits 8..23, so channels
		// 1 keeps the low byte and channels 2 keeps alpha plus the low byte. Example: 0x80112233
		// with channels 3 counts as 0x112233.
		paletteMap = new com.brivorio.compress.LongHashMap(1023);
		
		int ind = 0;
		for (int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++)
		{
			int pix = pixels[pixelIndex];
			if (this.channels == 1 || this.channels == 3)
				pix &= 0x00FFFFFF;	// mask off alpha
			if (this.channels <= 2)
				pix &= 0xFF0000FF;	// mask off bits 8..23
			
			// check if palette contains the pixel
			long index = paletteMap.get(pix);
			// get returns -1 for unseen values, which take the next index, so ind ends as the
			// number of distinct values.
			if (index == -1)
			{
				//add color to palette
				paletteMap.put(pix, ind);
				ind++;
			}
		}
		
		return ind;
	}
}
