/*
 * Prepares a 32-bit pixel array and encodes it with CodebookEncoder. Pixels come from an AWT Image
 * via PixelGrabber or from a copied array. Each encode call may first replace the alpha byte with
 * a palette-reduced version from AlphaChannelEncoder, and runs ColorReducer when the model set a
 * palette size. It then encodes with fixed parameters or searches for them, and records the chosen
 * parameters and the bits per pixel.
 */
package com.brivorio.compress.lossless;

import com.brivorio.compress.image.ColorReducer;
import com.brivorio.compress.image.RoiManager;
import com.brivorio.compress.ui.ProgressPanel;
import com.brivorio.master.model.LosslessCompressionModel;

import java.awt.Image;
import java.awt.image.PixelGrabber;

public class LosslessImageEncoder
{
	private Image image;
	private LosslessCompressionModel model;
	private int width;
	private int height;
	private int[] pixels;	// 32-bit image array
	private ProgressPanel progress = null;
	private int paletteSize = -1;
	private int codepageSize;
	private int kh;
	private int kw;
	private boolean hasAlpha;
	private int channels;
	private CodebookEncoder encoder;
	private RoiManager reductionSettings;		// reduced Regions Of Interest
	private int factor;
	private float bpp;
	private int sizeLimit;
	
	public LosslessImageEncoder(Image image,
			LosslessCompressionModel comprModel,
			boolean alpha,
			RoiManager reductionSettings,
			int factor,
			int sizeLimit)
	{
		// Delegates with a null array so the settings are stored, then grabs the pixels itself; an
		// interrupt leaves pixels null, and encode then returns null.
		this(null, 0, 0, comprModel, alpha, reductionSettings, factor, null, sizeLimit);
		
		width = image.getWidth(null);
		height = image.getHeight(null);
		this.pixels = new int[width * height];
		
		this.sizeLimit = sizeLimit;
		
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			System.err.println("Interrupted while waiting for pixels!");
			this.pixels = null;
		}
	}
	
	public LosslessImageEncoder(int[] pix,
			int w,
			int h,
			LosslessCompressionModel comprModel,
			boolean alpha,
			RoiManager reductionSettings,
			int factor,
			ProgressPanel progress,
			int sizeLimit)
	{
		this.image = image;
		this.model = comprModel;
		
		this.reductionSettings = reductionSettings;
		this.factor = factor;
		this.width = w;
		this.height = h;
		
		this.sizeLimit = sizeLimit;
		
		// pix is null when called from the Image constructor, which grabs the pixels itself
		int[] reducedPix = null;
		// The copy keeps later alpha merging and palette reduction off the caller's array.
		if (pix != null)
		{
			reducedPix = new int[pix.length];
			System.arraycopy(pix, 0, reducedPix, 0, pix.length);
		}
		
		this.pixels = reducedPix;
		
		// Without a model, paletteSize stays -1 so no reduction runs, and codepage, kh and kw stay
		// 0.
		if (comprModel != null)
		{
			this.paletteSize = comprModel.getPalette();
			this.codepageSize = comprModel.getCodepage();
			this.kh = comprModel.getKH();
			this.kw = comprModel.getKW();
		}
		
		this.hasAlpha = alpha;
		// Alpha selects 32-bit leaves (4 channels), otherwise 24-bit (3 channels).
		this.channels = alpha ? 4 : 3;
		this.progress = progress;
	}
	
	public byte[] encode()
	{
		return encode(this.codepageSize, this.kh, this.kw);
	}
	
	public byte[] encode(int codepage,
			int kh, int kw)
	{
		if (this.pixels == null)
			return null;
		
		if (this.hasAlpha)
		{
			// merge separately encoded alpha channel
			mergeAlphaChannel();
		}
		
		if (this.paletteSize != -1)
		{
			// apply palette reduction
			ColorReducer reducer = new ColorReducer(this.pixels,
					this.width, this.height, 
					this.reductionSettings, this.factor);
			reducer.convert(this.paletteSize);
		}
		
		// create encoder
		this.encoder = new CodebookEncoder(this.pixels, this.width, this.height, 
				this.channels,
				this.progress);
		
		try
		{
			// A codepage of -1 runs the search and ignores kh and kw; the values it finds replace
			// the stored ones for the getters.
			if (codepage == -1)
			{
				boolean ok = this.encoder.encodeOptimal(this.sizeLimit);
				if (!ok)
					return null;
				if (this.progress != null && this.progress.isCancelled())
					return null;
				this.codepageSize = this.encoder.getCodepageSize();
				this.kh = this.encoder.getKH();
				this.kw = this.encoder.getKW();
			}
			else
			{
				this.encoder.encode(codepage, kh, kw);
			}
			
			// Example: 1200 bytes for a 100x100 image give 9600 / 10000 = 0.96 bits per pixel.
			byte[] encoded = this.encoder.getEncoded();
			
			// compute BPP
			this.bpp = encoded.length * 8.0F / (this.width * this.height);
			
			return encoded;
		}
		catch (Exception e)
		{
			// Any failure while encoding is printed and reported as a null result.
			e.printStackTrace(System.err);
		}
		return null;
	}
	
	
	public byte[] encodeOptimal()
	{
		return encode(-1, -1, -1);
	}
	
	public int getCodepageSize()
	{
		return this.codepageSize;
	}
	
	public int getKH()
	{
		return this.kh;
	}
	
	public int getKW()
	{
		return this.kw;
	}
	
	public int getPaletteSize()
	{
		return this.paletteSize;
	}
	
	public float getBPP()
	{
		return this.bpp;
	}
	
	/**
	 * Encodes the alpha byte with codebook 64 and weights 1 and 1, then takes the alpha encoder's
	 * values (0..255) and puts them back as the top byte over the original RGB. That array then
	 * becomes the pixel array.
	 */
	private void mergeAlphaChannel()
	{
		// encode alpha channel
		AlphaChannelEncoder alphaEncoder = new AlphaChannelEncoder(this.pixels, 
			this.width, this.height, LosslessCompressionModel.DEFAULT_ALPHA_PALETTE, null);
		try
		{
			alphaEncoder.encode(64, 1, 1);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		int[] alphaChannel = alphaEncoder.getPixels();
		for (int j = 0; j < this.pixels.length; j++)
		{
			alphaChannel[j] = (this.pixels[j] & 0x00FFFFFF) | (alphaChannel[j] << 24);
		}
		this.pixels = alphaChannel;
	}
}
