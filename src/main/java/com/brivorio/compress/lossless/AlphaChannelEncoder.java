package com.brivorio.compress.lossless;

import com.brivorio.compress.image.ColorReducer;
import com.brivorio.compress.ui.ProgressPanel;

/**
 * Class to encode alpha channel and merge it to the main pixel array.
 */
public class AlphaChannelEncoder
{
	private int[] pixels;	// main pixel array
	private int width;
	private int height;
	private int paletteSize;
	private CodebookEncoder encoder;
	private int[] alphaPixels;
	private ProgressPanel progress;
	
	/**
	 * Constructor
	 * @param pixel
	 * @param width
	 * @param height
	 * @param paletteSize
	 * @param progress
	 */
	public AlphaChannelEncoder(int[] pixel, int width, int height, int paletteSize, ProgressPanel progress)
	{
		this.pixels = pixel;
		this.width = width;
		this.height = height;
		this.paletteSize = paletteSize;
		this.progress = progress;
	}
	
	/**
	 * Encode image
	 * @param codebook codebook size
	 * @param KW Kw
	 * @param KH KH
	 */
	public void encode(int codebook, int KW, int KH) throws Exception
	{
		if (progress != null)
		{
			int nSteps = 3;
			if (codebook == -1 || KW == -1 || KH == -1)
				nSteps = CodebookEncoder.getOptimizationStepsCount() + 2;
			progress.setMinMax(null, 0, nSteps);
		}
		
		alphaPixels = new int[width * height];
		// preserve alpha channel
		for (int j = 0; j < alphaPixels.length; j++)
		{
			// The unsigned shift leaves only the alpha byte, so each value is 0..255.
			alphaPixels[j] = pixels[j] >>> 24;
		}
		
		encoder = new CodebookEncoder(alphaPixels, width, height, 1, progress);
		
		if (progress != null) progress.setValue(1);
		
		// Reduction runs only when there are more distinct alpha values than paletteSize allows.
		if (encoder.getPaletteSize() > paletteSize)
		{
			// reduce palette
			for (int j = 0; j < alphaPixels.length; j++)
			{
				int p = pixels[j] >>> 24;
				// Alpha is spread into an opaque gray pixel so the color reducer sees a plain gray
				// image, e.g. alpha 0x80 becomes 0xFF808080.
				alphaPixels[j] = 0xff000000 | (p << 16) | (p << 8) | p;
			}
			
			ColorReducer reducer = new ColorReducer(alphaPixels, width, height);
			reducer.convert(paletteSize);
			alphaPixels = reducer.getPixels();
			
			for (int j = 0; j < alphaPixels.length; j++)
			{
				int origAlpha = pixels[j] >>> 24;
				// Fully transparent (0) and fully opaque (255) pixels keep their exact alpha;
				// other pixels take the low byte of the reduced gray.
				if (origAlpha == 0 || origAlpha == 255)
				{
					alphaPixels[j] = origAlpha;
				}
				else
				{
					alphaPixels[j] &= 255;
				}
			}
			
			encoder = new CodebookEncoder(alphaPixels, width, height, 1, progress);
		}
			
		if (codebook != -1 && KW != -1 && KH != -1)
		{
			if (progress != null) progress.setValue(2);
			encoder.encode(codebook, KH, KW);
			if (progress != null) progress.setValue(3);
		}
		else
		{
			// The optimal search reports its own progress steps.
			encoder.encodeOptimal();
		}
	}
	
	/**
	 * Get encoded bytes array.
	 * @return byte array or null
	 */
	public byte[] getEncoded()
	{
		if (encoder == null)
			return null;
		return encoder.getEncoded();
	}
	
	/**
	 * 8-bit array of pixels for alpha channel
	 * @return
	 */
	public int[] getPixels()
	{
		// Null before encode; afterwards holds alpha values 0..255, reduced if the palette was too
		// large.
		return alphaPixels;
	}
	
	public CodebookEncoder getCodebookEncoder()
	{
		return encoder;
	}
}
