package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;
import com.brivorio.compress.lossless.CodebookEncoder;
import com.brivorio.image.JpegEncoder;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class WaveletImageEncoder
{
	private boolean blockTransform = true;
	private boolean alphaGridEncoding = true;
	private int alphaQuantizerStep = 2;
	private int defaultAlphaQuantizerStep = 2;
	private int waveletNoise = 0;

	private static int streamFlags = 0;

	private static boolean usePng = false;

	private boolean correctionEnabled = false;

	private int [] pixels;
	private int width;
	private int height;
	private int stride;

	private float compFactor = 1.0f;
	private float channelCount;
	private float maxJpegQuality = 95;
	private float jpegQuality;

	private boolean encodeAlpha;

	private boolean optimizedFlag = false;
    private float scratchFactor;
    private float colorFactor;
	private int scratchIndex;
	private int totalBytes;

	private int roiEnhancement;
	private RoiManager roi;
	private RoiMaskEncoder roiEncoder;

	public int [][] channel;

	public int [][] correction;
	public int correctionW;
	public int correctionH;

	private byte [] header;
	private byte [] alphaData;

	private byte [] lowResData;
	private byte [] roiData;

	private byte [] jwl1Data;
	private byte [] jwl2Data;

	private byte [] alphaGridData;
	private int stripHeight = 0;

	private ByteArrayOutputStream outputBuffer;
	private BitWriter bitWriter;

	private SsimQualityEstimator qualityEstimator;

	private float [][] bandWeights;

	private String bitAllocVersion = null;
	private float bitAllocPower = Float.NaN;
	private float bitAllocDecay = Float.NaN;

	/**
	 * Sharpening factor.
	 */
	private float sharpening = 1.0f;
	private int sharpenScale = 10;

	private float [] componentScales = new float [3];

	private int meanU = 0;
	private int meanV = 0;
	private int meanY = 0;

    private BufferedImage lowResImage;

	/**
	 * WaveletImageEncoder constructor.
	 * <p>
	 * @param	pix				pixel data.
	 * @param	w				width of the pixel data.
	 * @param	h				height of the pixel data.
	 * @param	nChannels		number of color channels.
	 * @param	jpegQuality		JPEG quality.
	 * @param	colorFactor		scale applied to the color-difference channels.
	 * @param	encodeAlpha		<code>true</code> if alpha channel is to be encoded.
	 * @param	bitAllocV		bit allocation version.
	 * @param	bitAllocPwr		bit allocation energy power.
	 * @param	bitAllocDecay	bit allocation decay per level.
	 */
	public WaveletImageEncoder(
        int[] pix, int w, int h,
        float nChannels, float jpegQuality, float colorFactor, boolean encodeAlpha,
        String bitAllocV, float bitAllocPwr, float bitAllocDecay
    )
	{
		this.pixels = pix;
		this.width = w;
		this.height = h;
		this.channelCount = nChannels;
		this.jpegQuality = jpegQuality;
        this.encodeAlpha = encodeAlpha;
        if(encodeAlpha)
        {
            // encode alpha only if there is any non-opaque pixel
            disableAlphaIfOpaque();
        }
        this.colorFactor = colorFactor;
        this.bitAllocVersion = bitAllocV;
        this.bitAllocPower = bitAllocPwr;
        this.bitAllocDecay = bitAllocDecay;

		this.stride = w;

        this.componentScales[0] = 1.0f;
        this.componentScales[1] = this.componentScales[2] = colorFactor;
	}

	/**
	 * Gets compression factor.
	 * <p>
     * @return compression factor.
     */
	public float getCompFactor()
	{
		return compFactor;
	}

    /**
     * Gets bits per pixel.
     * <p>
     * @return bits per pixel.
     */
    public float getBPP()
    {
        return  getTotalSize() * 8.0f / (width*height);
    }

    /**
     * Gets jpeg quality factor
     * <p>
     * @return jpeg quality factor.
     */
    public float getJPEGQuality()
    {
        return  jpegQuality;
    }

    /**
     * Gets the total size (number of bytes) of the block image.
     *<p>
     * @return size.
     */
    public int getTotalSize()
    {
        int sum = 0;
        if (header != null)
            sum += header.length;
        if (alphaData != null)
            sum += alphaData.length;
        if (lowResData != null)
            sum += lowResData.length;
        if (roiData != null)
            sum += roiData.length;
        if (jwl1Data != null)
            sum += jwl1Data.length;
        if (jwl2Data != null)
            sum += jwl2Data.length;
        if (alphaGridData != null)
            sum += alphaGridData.length;
        return  sum;
    }

	/**
	 * Gets block image width.
	 * <p>
	 * @return width.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Gets block image height.
	 * <p>
	 * @return height.
	 */
	public int getHeight()
	{
		return height;
	}

    public byte[] getHeader()
    {
        return header;
    }

    public byte[] getAlpha()
    {
        return  alphaData;
    }

    public byte[] getAlphaGrid()
    {
        return  alphaGridData;
    }

    public byte[] getLowRes()
    {
        return  lowResData;
    }

    public byte[] getJWL_1()
    {
        return  jwl1Data;
    }

    public byte[] getJWL_2()
    {
        return  jwl2Data;
    }

    public byte[] getROI()
    {
        return  roiData;
    }

	/**
	 * Enables data correction.
	 * <p>
	 * @param enable enable.
	 */
	public void setCorrection(boolean enable)
	{
		correctionEnabled = enable;
	}

	/**
	 * Enables binary pixel map encoding.
	 * <p>
	 * @param enable enable.
	 */
	public void setAlphaGridEncoding(boolean enable)
	{
		alphaGridEncoding = enable;
	}

	/**
	 * Sets alpha channel quantizer step.
	 * <p>
	 * @param	step step.
	 */
	public void setAlphaQuantizerStep(int step)
	{
		alphaQuantizerStep = step;
	}

	public int getAlphaQuantizerStep()
	{
		return alphaQuantizerStep;
	}

	public void setStripHeight(int h)
	{
		stripHeight = h;
	}

	public void setSharpening(float sharpening)
	{
		this.sharpening = sharpening;
	}

    /**
     * Set {@link #encodeAlpha} flag to false if image is opaque
     */
    private void disableAlphaIfOpaque()
    {
        // inspect all pixels
        for(int k = pixels.length-1; k >= 0; --k)
        {
            // if any pixel in not opaque
            if((pixels[k] >>> 24) != 255)
            {
                // keep alpha encoding enabled
                return;
            }
        }
        // image is opaque
        encodeAlpha = false;
    }

	/**
	 * Sets the noise removal filter strength.
	 */
	public void setWaveletNoise(int level)
	{
		waveletNoise = level;
		if (waveletNoise > 1)
		{
			if (jpegQuality > 85)
			{
				jpegQuality = 85;
			}
		}
	}

	/**
	 * Sets the region of interest and its enhancement.
	 */
	public void setROI(int roiEnhancement, RoiManager roi)
	{
		this.roiEnhancement = roiEnhancement;
		this.roi = roi;
	}

	/**
	 * Computes  image average chroma.
	 */
	private void computeChromaAverages()
	{
		// Pixels equal to the first pixel are treated as background and skipped
		int bgColor = pixels[0];
		long weight = 0;
		long u_av = 0;
		boolean negativeU = false;
		boolean negativeV = false;
		long v_av = 0;
		long y_av = 0;

		int[] yBuf = channel[0];
		int[] uBuf = channel[1];
		int[] vBuf = channel[2];

		for (int i = 0; i < pixels.length; i++)
		{
			if (pixels[i] != bgColor)
			{
				int y = yBuf[i];
				u_av += y * uBuf[i];
				v_av += y * vBuf[i];
				y_av += y;
				weight += y;
			}
		}

		if (u_av < 0) negativeU = true;
		if (v_av < 0) negativeV = true;
		meanU = (int) Math.round(((double) (Math.abs(u_av))) / ((double) weight));
		if (meanU > 255)
			meanU = 255;
		if (negativeU)
			meanU |= 256;
		meanV = (int) Math.round(((double) (Math.abs(v_av))) / ((double) weight));
		if (meanV > 255)
			meanV = 255;
		if (negativeV)
			meanV |= 256;
		meanY = (int) Math.round(((double) (y_av)) / ((double) pixels.length));
	}

	/**
	 * Fast encoding image.
	 * <p>
	 * @return <code>true</code> if encoding is successful.
	 */
	public boolean encode()
	{
		outputBuffer = new ByteArrayOutputStream(1024*10);
		bitWriter = new BitWriter(outputBuffer);
		totalBytes = 0;

		try
		{
			if (encodeAlpha)
			{
				encodeAlpha();
                totalBytes += alphaData.length;

                if(alphaGridData != null)
                {
                    totalBytes += alphaGridData.length;
                }
			}
			toYCoCg();

			if (channelCount == 1)
			{
				// Compute average chroma values
				computeChromaAverages();
			}

			writeHeader();

			if ((roi != null) && (!roi.isEmpty()))
			{
				if (roiData == null)
				{
					roiData = encodeRoi();
				}
				totalBytes += roiData.length;
			}
			else
			{
				roiData = null;
				roiEncoder = null;
			}

			waveletTransform();
			buildLowRes();
			totalBytes += lowResData.length;

			if (correctionEnabled)
			{
				writeCorrection(correction, correctionW, correctionH);
			}
			computeQuantizers(0);
			computeQuantizers(1);
			computeQuantizers(2);
			jwl1Data = encodeJwlLayer1();
			jwl2Data = encodeJwlLayer2();
            totalBytes += jwl1Data.length + jwl2Data.length;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			finishHeader();
			return false;
		}
		finishHeader();
		totalBytes += header.length;
		updateHeaderSize();
		return true;
	}

    /**
     * Encode image according the specified compression factor.
     * <p>
     * @param compFactor compression factor.
     */
	public void encode(float compFactor) throws Exception
	{
		this.compFactor = compFactor;
        componentScales[0] = compFactor;
        componentScales[1] = componentScales[2] = colorFactor * compFactor;
		if (!encode())
			throw new Exception("Image encoding failed");
	}

	/**
	 * Complex encoding image.
	 * <p>
	 * @param	targetQuality	SSIM quality target, or target size in bytes.
	 * @param	isQuality		if <code>true</code> use quality band parameters.
	 */
	public void encode(float targetQuality, boolean isQuality) throws Exception
	{

		// Prepare for quality estimation
		if (isQuality)
			qualityEstimator = new SsimQualityEstimator(pixels, width, height);

		// Disable all quality reducing factors
		int savedNoise = waveletNoise;
		waveletNoise = 0;
		boolean savedBlockTransform = blockTransform;

		float savedSharpening = sharpening;
		sharpening = 1.0f;

		// Set JPEG quality to the maximum
		jpegQuality = maxJpegQuality;

		float c0 = compFactor;
		float c1 = compFactor;
		float b0 = 0; // left quality
		float b1 = 100; // right quality
		

        if (encodeAlpha) {
            alphaQuantizerStep = defaultAlphaQuantizerStep;
        }

		float quality = measureQuality(compFactor, isQuality);

		if (!isQuality)
		{
			// Check size redistribution between quality bands
			float q = targetQuality / 2; // low res band target size
			if (alphaData != null)
				q = targetQuality / 3;
			// Compact band if necessary
			if (lowResData.length > q)
			{
				compressLowResTo(q);
			}
			if ((alphaData != null) && (alphaData.length > q))
			{
				fitAlphaToSize(q);
			}
		}

		if (quality < targetQuality)
		{
			c0 = compFactor;
			float prevQ;
			do
			{
				prevQ = quality;
				compFactor *= 2;
				quality = measureQuality(compFactor, isQuality);
			}
			while ((quality != prevQ) && (quality < targetQuality));
			c1 = compFactor;
			b1 = quality;
		}
		else
		{
			c1 = compFactor;
			float prevQ;
			do   
			{
				prevQ = quality;
				compFactor /= 2;
				quality = measureQuality(compFactor, isQuality);
			}
			while ((quality != prevQ) && (quality > targetQuality));
			c0 = compFactor;
			b0 = quality;
		}

		do
		{
			compFactor = (c0 + c1) / 2;
			quality = measureQuality(compFactor, isQuality);
			if (quality < targetQuality)
			{
				c0 = compFactor;
				b0 = quality;
			}
			else
			{
				c1 = compFactor;
				b1 = quality;
			}
		}
		while ((Math.abs(b1 - b0) > 3) && Math.abs(c1 - c0) > 0.001f);

		if (Math.abs(b0 - targetQuality) < Math.abs(b1 - targetQuality))
		{
			compFactor = c0;
		}
		else
		{
			compFactor = c1;
		}

		// Restore quality factors
		waveletNoise = savedNoise;
		sharpening = savedSharpening;
		blockTransform = savedBlockTransform;

		// And finish encoding by filling output stream(s)
		encode(compFactor);
	}

	/**
	 * Fast quality estimation method.
	 * <p>
	 * @param	compFactor 	compression factor value to estimate quality for.
	 * @param	isQuality	if <code>true</code> use quality band parameters.
	 * @return compression quality, for quality band it is SSIM index value,
	 * 		   otherwise the total resulting image size (in bytes).
	 */
	private float measureQuality(float compFactor, boolean isQuality) throws Exception
	{
		encode(compFactor);
		byte[][] dataBlocks = getDataBlocks();

		if (isQuality)
		{
			// Collects the decoded pixels
			class PixelCollector implements ImageConsumer
			{
				int[] data;
				int width;
				int height;
				int stride;

				public void setProperties(Hashtable props)
				{
				}

				public void setColorModel(ColorModel model)
				{
				}

				public void setHints(int hintflags)
				{
				}

				public void setDimensions(int w, int h)
				{
					data = new int[w * h];
					width = w;
					height = h;
					stride = width;
				}

				public void imageComplete(int status)
				{
				}

				public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
				{
				}

				public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
				{
					int x0 = Math.min(x, width);
					int x1 = Math.min(x + w, width);
					int y0 = Math.min(y, height);
					int y1 = Math.min(y + h, height);
					if (x0 == x1 || y0 == y1)
						return;
					int wide = x1 - x0;
					int base = 0;
					for (int j = y0; j < y1; j++)
					{
						int srcRow = off + (j - y) * scansize;
						int dstRow = base + j * stride;
						System.arraycopy(pixels, srcRow, data, dstRow, wide);
					}
				}

				public int getWidth()
				{
					return width;
				}

				public int getHeight()
				{
					return height;
				}

				public int getStride()
				{
					return stride;
				}

				public int[] getPixels()
				{
					return data;
				}
			}
			PixelCollector consumer = new PixelCollector();

			WaveletImageDecoder decoder = new WaveletImageDecoder(consumer, false);
			for (int j = 0; j < dataBlocks.length; j++)
				decoder.decode(dataBlocks[j]);
			int[] decodedPix = consumer.getPixels();
			float minSSIMOpt = qualityEstimator.getQuality(decodedPix);
			return minSSIMOpt;
		}

		// otherwise estimate quality by size
		float s = 0;
		for (int j = 0; j < dataBlocks.length; j++)
		{
			s += dataBlocks[j].length;
		}
		return s;
	}

	/**
	 * Writes file header.
	 */
	private void writeHeader() throws IOException
	{
		bitWriter.writeBits(218, 8, true);
		bitWriter.writeBits(2, 8, true);
		bitWriter.writeBits(0, 24, true); // block size - will be filled later
		bitWriter.writeBits(width, 16, true);
		bitWriter.writeBits(height, 16, true);
		int nch = 0;
		if (channelCount == 1.5f)
			nch = 1;
		if (channelCount == 3.0f)
			nch = 2;
		bitWriter.writeBits(nch, 8, true);
		bitWriter.writeBits(stripHeight, 8, true);
		bitWriter.writeBits(streamFlags, 8, true);
		bitWriter.writeBits((encodeAlpha)?1:0, 8, true);
		bitWriter.writeBits((roi != null && !roi.isEmpty()) ? 1 : 0, 8, true);
		if (roi != null && !roi.isEmpty())
			bitWriter.writeBits(roiEnhancement, 8, true);
		bitWriter.writeBits(waveletNoise, 8, true);
		bitWriter.writeBits(correctionEnabled ? 1 : 0, 8, true);
		if (nch == 0)
		{
			// 8-bit magnitude plus a sign bit per color
			bitWriter.writeBits(meanU, 9, true);
			bitWriter.writeBits(meanV, 9, true);
			bitWriter.writeBits(0, 6, true); // reserved
		}
		int sharpenValue = Math.round(sharpening * sharpenScale);
		bitWriter.writeBits(sharpenValue, 8, true);
		bitWriter.writeBits(sharpenScale, 8, true);
		bitWriter.writeBits(0, 16, true);
		bitWriter.writeBits(0, 32, true);

		if (!correctionEnabled)
			bitWriter.flush(true);
	}

	/**
	 * Stores the written header bytes.
	 */
	private void finishHeader()
	{
		header = outputBuffer.toByteArray();
	}

	/**
	 * Writes block correction data
	 * <p>
	 * @param	correction	correction data per channel.
	 * @param	width		grid width.
	 * @param	height		grid height.
	 */
	private void writeCorrection(int [][] correction, int width, int height) throws Exception
	{
		if (correction == null)
			return;

		IntervalEncoder2 encoder = new IntervalEncoder2(7);
		encoder.setOutputStream(bitWriter);

		bitWriter.writeBits(width, 16, true);
		bitWriter.writeBits(height, 16, true);

		for (int k = 0; k < correction.length; k++)
		{
			// Write quadtree band using arithmetic encoder
			QuadtreeSubbandEncoder subbanEncoder = new QuadtreeSubbandEncoder(
			    Quantizer2.QUNANTIZING_FLOOR,
			    correction[k],
			    0,
			    0,
			    width,
			    height,
			    width,
				encoder,
				null,
				0,
				0);
			subbanEncoder.setWaveletNoise(0);
			subbanEncoder.encode();
		}

		// Finish arithmetic encoding
		encoder.encode();
	}

	/**
	 * Writes band header consisting of marker bytes, image size and band number.
	 * <p>
	 * @param	bitWriter	writer to use.
	 * @param	bandNo		band number.
	 */
	private void writeBandHeader(BitWriter bitWriter, int bandNo) throws IOException
	{
		bitWriter.writeBits(218, 8, true);
		bitWriter.writeBits(2, 8, true);
		bitWriter.writeBits(width, 16, true);
		bitWriter.writeBits(height, 16, true);
		bitWriter.writeBits(bandNo, 8, true);
	}

	/**
	 * Encodes alpha channel.
	 */
	private void encodeAlpha()
	{
		if (alphaData != null)
		{
			// already encoded
			return;
		}
		if (alphaGridEncoding)
		{
			if (alphaGridData == null)
				alphaGridData = new AlphaGridEncoder(pixels, width, height).encode();
		}

		// encode remaining alpha channel
		int alphaWidth = width;
		int alphaHeight = height;
		BufferedImage alphaImg = new BufferedImage(alphaWidth, alphaHeight, BufferedImage.TYPE_INT_RGB);
		int alphas[] = new int[alphaWidth * alphaHeight];
		for (int j = 0; j < alphaHeight; j++)
		{
			for (int k = 0; k < alphaWidth; k++)
			{
				int srcAlpha = (pixels[j * width + k] >> 24) & 0xFF;
				if (srcAlpha != 255)
					srcAlpha = (srcAlpha + alphaQuantizerStep / 2) / alphaQuantizerStep * alphaQuantizerStep;
				if (srcAlpha > 255)
				{
					srcAlpha = 255;
				}
				alphas[j * alphaWidth + k] = 255 << 24 | srcAlpha << 16 | srcAlpha << 8 | srcAlpha;
			}
		}
		alphaImg.setRGB(0, 0, alphaWidth, alphaHeight, alphas, 0, alphaWidth);

		try
		{
			alphaData = encodeGif(alphaImg);
			CodebookEncoder ce = new CodebookEncoder(alphas, alphaWidth, alphaHeight, 1, null);
			ce.encodeOptimal();
			byte[] bs = ce.getEncoded();
			if (bs.length < 0.9f * alphaData.length)
				alphaData = bs;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Converts RGB pixels to a luma channel and two color-difference channels.
	 * <p>
	 * Channel height is rounded up to a multiple of the strip height
	 * when strips are used.
	 * <p>
	 */
	private void toYCoCg()
	{
        int h = height;
		if (stripHeight > 0)
		{
			if (h <= stripHeight)
			{
				h = stripHeight;
			}
			else
			{
				h = height / stripHeight;
				if (height % stripHeight > 0)
					h++;
				h *= stripHeight;
			}
		}
		channel = new int[3][stride * h];

		for (int j = 0; j < height; j++)
		{
			for (int k = 0; k < width; k++)
			{
				int p = pixels[j * width + k];
				int red = (p >> 16) & 255;
				int green = (p >> 8) & 255;
				int blue = (p) & 255;
				channel[0][j * stride + k] = (red + 2 * green + blue) / 4;
				channel[1][j * stride + k] = red - green;
				channel[2][j * stride + k] = blue - green;
			}
		}
	}

	/**
	 * Performs optimized wavelet transform.
	 */
	private void waveletTransform()
	{
		WaveletReconstructor.transform(channel[0], 0, 0, width, height, stride, stripHeight);
		if (channelCount >1)
		{
			WaveletReconstructor.transform(channel[1], 0, 0, width, height, stride, stripHeight);
			WaveletReconstructor.transform(channel[2], 0, 0, width, height, stride, stripHeight);
		}
		WaveletReconstructor.transform(channel[0], 0, 0, (width + 1) / 2, (height + 1) / 2, stride);
		if (channelCount > 1)
		{
			WaveletReconstructor.transform(channel[1], 0, 0, (width + 1) / 2, (height + 1) / 2, stride);
			WaveletReconstructor.transform(channel[2], 0, 0, (width + 1) / 2, (height + 1) / 2, stride);
		}
	}

	/**
	 * Encodes alpha mask as a GIF image.
	 * @param alphaImg	alpha mask image.
	 * @return encoded data.
	 */
	private byte[] encodeGif(BufferedImage alphaImg)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		com.madgag.gif.fmsware.AnimatedGifEncoder gifWriter = new com.madgag.gif.fmsware.AnimatedGifEncoder();

		gifWriter.start(out); // start writing to the output stream.
		gifWriter.addFrame(alphaImg);
		gifWriter.finish(); // Write to the output stream.
		return byteStream.toByteArray();
	}

	/**
	 * Builds low resolution band of the image.
	 * <p>
	 * Channel samples in resulting low-res band are stored as red, green, blue
	 * pixels and encoded as an image.
	 * <p>
	 */
	private void buildLowRes() throws Exception
	{
		if (lowResData != null)
			return;

		// Chroma is taken from the averages for a single-channel image
		int U_bias = 0;
		int V_bias = 0;
		if (channelCount == 1)
		{
			U_bias = meanU;
			if ((U_bias & 256) != 0)
				U_bias = -(U_bias & 255);
			V_bias = meanV;
			if ((V_bias & 256) != 0)
				V_bias = -(V_bias & 255);
		}
		int lowResW = (width + 1) / 2;
		lowResW = (lowResW + 1) / 2;
		int lowResH = (height + 1) / 2;
		lowResH = (lowResH + 1) / 2;
		int [] loresPix = new int[lowResW * lowResH];

		// Fast conversion to RGB color space
		int[][] quadrant = new int[3][lowResW * lowResH];
		if (correctionEnabled)
		{
			correction = new int[3][lowResW * lowResH];
			correctionW = lowResW;
			correctionH = lowResH;
		}

		for (int j = 0; j < lowResH; j++)
		{
			for (int k = 0; k < lowResW; k++)
			{
				int Y0, V0, U0;
				int Y = channel[0][j * stride + k];
				if (channelCount > 1)
				{
					U0 = channel[1][j * stride + k];
					V0 = channel[2][j * stride + k];
				}
				else
				{
					U0 = U_bias;
					V0 = V_bias;
				}
				Y0 = Y - ((V0 + U0) / 4);
				quadrant[1][j * lowResW + k] = Y0;
				int G = Y0;
				int R = G + U0;
				int B = G + V0;

				quadrant[0][j * lowResW + k] = R;
				quadrant[2][j * lowResW + k] = B;
			}
		}

		for (int j = 0; j < loresPix.length; j++)
		{
			int R = quadrant[0][j];
			if (R < 0)
			{
				if (correctionEnabled)
					correction[0][j] = R;
				R = 0;
			}
			if (R > 255)
			{
				if (correctionEnabled)
					correction[0][j] = R - 255;
				R = 255;
			}

			int G = quadrant[1][j];
			if (G < 0)
			{
				if (correctionEnabled)
					correction[1][j] = G;
				G = 0;
			}
			if (G > 255)
			{
				if (correctionEnabled)
					correction[1][j] = G - 255;
				G = 255;
			}
			int B = quadrant[2][j];
			if (B < 0)
			{
				if (correctionEnabled)
					correction[2][j] = B;
				B = 0;
			}
			if (B > 255)
			{
				if (correctionEnabled)
					correction[2][j] = B - 255;
				B = 255;
			}
			loresPix[j] = (255 << 24) | (R << 16) | (G << 8) | (B);
		}
        lowResImage = new BufferedImage(lowResW, lowResH, BufferedImage.TYPE_INT_ARGB);
		lowResImage.setRGB(0, 0, lowResW, lowResH, loresPix, 0, lowResW);

		int jpegFlags = 1092;
		// lower quality uses the other subsampling mode
		if (jpegQuality < maxJpegQuality)
			jpegFlags = 1041;
		lowResData = encodeImage(lowResImage, jpegQuality, jpegFlags);
	}

	/**
	 * Helper method.
	 * <p>
	 * Encodes specified image as either JPEG or PNG image using
	 * specified parameters
	 *
	 * @param image			image to be encoded.
	 * @param quality		JPEG quality.
	 * @param jpegFlags		JPEG subsampling flags.
	 *
	 * @return					encoded data.
	 */
	private byte[] encodeImage(Image image, float quality /*only for jpeg*/, int jpegFlags)
	{
		if (usePng)
		{
			return new PngEncoder(image).pngEncode();
		}
		else
		{
			return JpegEncoder.encode(image, Math.round(quality), jpegFlags, 1.0f);
		}
	}

	/**
	 * Searches, by bisection between 85 and the maximum quality, for a JPEG
	 * quality whose encoding fits the desired target size.
	 * <p>
	 * Quality is of type float and will be consequently rounded
	 * to integer when passed to encoder.
	 * <p>
	 *
	 * @param targetSize	desired target size
	 */
	private void compressLowResTo(float targetSize)
	{
		float maxQuality = maxJpegQuality;
		float minQuality = 85;
		byte[] jpegData;
		float quality;
		int jpegFlags = 1041;
		while (true)
		{
			quality = (minQuality + maxQuality) / 2;
			jpegData = encodeImage(lowResImage, quality, jpegFlags);
			if (jpegData.length > targetSize)
			{
				maxQuality = quality;
			}
			else
			{
				minQuality = quality;
			}
			if (Math.abs(maxQuality - minQuality) <= 1.0f)
			{
				break;
			}
		}
		jpegQuality = quality;
		lowResData = jpegData;
	}

	private void fitAlphaToSize(float targetSize)
	{
		alphaQuantizerStep = defaultAlphaQuantizerStep;
		while (true)
		{
			alphaData = null;
			encodeAlpha();

			if (alphaData.length <= targetSize)
			{
				return;
			}

			if (alphaQuantizerStep >= 16)
				return;

			alphaQuantizerStep += 2;
		}
	}

	/**
	 * Encodes first coefficients layer.
	 * <p>
	 * Fast integer version.
	 *
	 * @return coefficient band data.
	 */
	private byte [] encodeJwlLayer1() throws Exception
	{
		IntervalEncoder2 encoder = new IntervalEncoder2(7);
		ByteArrayOutputStream byteArr = new ByteArrayOutputStream(1024 * 100);
		encoder.setOutputStream(new BitWriter(byteArr));

		writeBandHeader(encoder.getBitStream(), 1);

		encodeChannelBands(encoder, 0, channel[0], 0, 2);
		if (channelCount > 1)
		{
			encodeChannelBands(encoder, 1, channel[1], 0, 2);
			encodeChannelBands(encoder, 2, channel[2], 0, 2);
		}

		// Finish encoder
		encoder.encode();
		byte [] jwlBytes = byteArr.toByteArray();

		int qtl = (encoder.getBitsCount()/8);

		return jwlBytes;
	}

	/**
	 * Encodes second coefficients layer.
	 * <p>
	 * Fast integer version.
	 *
	 * @return coefficient band data.
	 */
	private byte[] encodeJwlLayer2()
		throws Exception
	{
		IntervalEncoder2 encoder = new IntervalEncoder2(7);
		ByteArrayOutputStream byteArr = new ByteArrayOutputStream(1024 * 100);
		encoder.setOutputStream(new BitWriter(byteArr));

		writeBandHeader(encoder.getBitStream(), 2);

		if (stripHeight == 0)
		{
			encodeChannelBands(encoder, 0, channel[0], 3, 1);
			if (channelCount > 1.5f)
			{
				encodeChannelBands(encoder, 1, channel[1], 3, 1);
				encodeChannelBands(encoder, 2, channel[2], 3, 1);
			}
		}
		else
		{
			encodeStripedBands(encoder, channel, 3, 1, stripHeight);
		}

		// Finish encoder
		encoder.encode();
		byte[] jwlBytes = byteArr.toByteArray();

		int qtl = (encoder.getBitsCount()/8);

		return jwlBytes;
	}

	/**
	 * Encodes the three subbands of the specified channel.
	 * <p>
	 * Fast integer version.
	 *
	 * @param	encoder		entropy encoder.
	 * @param	channel		channel number.
	 * @param	chan		channel to encode.
	 * @param	sbIndexBase	index of the first subband minus one.
	 * @param	bandNo		transform level of the subbands.
	 */
	private void encodeChannelBands(IntervalEncoder2 encoder, int channel, int [] chan, int sbIndexBase, int bandNo) throws Exception
	{
        for (int sb = 1; sb <= 3; sb++)
		{
			int QUANTIZATION_FACTOR = QuantizerTable.getQuantizer(channel, sbIndexBase + sb, componentScales);

            // create roi priority map scale
            int n = (sbIndexBase + sb - 1) / 3;
            int roiScale = 1 << (2 - n);

			QuadtreeSubbandEncoder subbanEncoder = new QuadtreeSubbandEncoder(
            	bandNo,
				sb,
				QUANTIZATION_FACTOR,
				chan,
				width,
				height,
				stride,
				encoder,
				roiEncoder,
				roiEnhancement,
                roiScale);
			subbanEncoder.setWaveletNoise(waveletNoise);
			subbanEncoder.encode();
		}
	}

	/**
	 * Encodes higher resolution bands strip by strip.
	 * <p>
	 *
	 * @param	encoder			entropy encoder to use.
	 * @param	chan			channel data to encode.
	 * @param	sbIndexBase		index of the first subband minus one.
	 * @param	bandNo			transform level of the subbands.
	 * @param	stripHeight		height of a source strip.
	 *
	 * @throws Exception
	 */
	private void encodeStripedBands(IntervalEncoder2 encoder, int[][] chan, int sbIndexBase, int bandNo, int stripHeight) throws Exception
	{
		int channelCount = this.channelCount > 1.5f ? 3 : 1;

		// create subband encoders
		QuadtreeSubbandEncoder [][] subbandEncoder = new QuadtreeSubbandEncoder[channelCount][3];
		for (int channel = 0; channel < channelCount; channel++)
		{
			for (int sb = 1; sb <= 3; sb++)
			{
				int QUANTIZATION_FACTOR = QuantizerTable.getQuantizer(channel, sbIndexBase + sb, componentScales);

                // create roi priority map scale
                int n = (sbIndexBase + sb - 1) / 3;
                int roiScale = 1 << (2 - n);

                subbandEncoder[channel][sb-1] = new QuadtreeSubbandEncoder(
		                bandNo,
                        sb,
                        QUANTIZATION_FACTOR,
                        chan[channel],
                        width,
                        height,
                        stride,
                        encoder,
                        roiEncoder,
                        roiEnhancement,
			            roiScale);
				subbandEncoder[channel][sb-1].setWaveletNoise(waveletNoise);

				// quantize subband
				subbandEncoder[channel][sb-1].quantizeSubband();

				// calculate noise distribution data. must be called strictly after
				// the subband is quantized
				subbandEncoder[channel][sb-1].writeNoiseDistribution();
			}
		}

		// corresponding strip data band height is half the source strip height
		int H = (stripHeight + 1 ) / 2;

		// process strip by strip
		int y = 0;
		int n = (height / stripHeight);

		if (height % stripHeight != 0)
			n++;

		for (int j = 0; j < n; ++j)
		{
			for (int channel = 0; channel < channelCount; channel++)
			{
				for (int enc = 0; enc < 3; enc++)
				{
					QuadtreeSubbandEncoder s = subbandEncoder[channel][enc];
					Rectangle r = s.getSubband();
					s.encodeQuadtree(true, r.x, r.y + y, r.width, H);
				}
			}
			y += H;
		}
	}

	/**
	 * Encodes region of interest mask.
	 * <p>
	 * @return ROI mask data.
	 */
	private byte [] encodeRoi()
	{
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	    BitWriter roiWriter = new BitWriter(byteArray);
		roiEncoder = new RoiMaskEncoder(roi, width, height, roiWriter, CodecConstants.ROI_SCALE);

		try
		{
			roiWriter.writeBits(175, 8, true);
			roiEncoder.encode();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

        int len = byteArray.toByteArray().length;
		return byteArray.toByteArray();
	}

	/**
	 * Return array of image data.
	 * <p>
	 * The data arrays are ordered as header, alpha, alpha grid, ROI mask,
	 * low-res band and the two coefficient layers.
	 * <p>
	 * @return data.
	 */
	public byte[][] getDataBlocks() throws Exception
	{
		int arrayCnt = 4;
		if (roiData != null)
			arrayCnt++;
		if (alphaData != null)
			arrayCnt++;
        if (alphaGridData != null)
            arrayCnt++;

		byte [][] block = new byte[arrayCnt][];

		int nextLevel = 0;
		block[nextLevel++] = header;
		if (alphaData != null)
			block[nextLevel++] = alphaData;
        if (alphaGridData != null)
			block[nextLevel++] = alphaGridData;
		if (roiData != null)
			block[nextLevel++] = roiData;
		block[nextLevel++] = lowResData;
		block[nextLevel++] = jwl1Data;
		block[nextLevel++] = jwl2Data;

		if (blockTransform)
			block = packAttachments(block);
		return block;
	}

	/**
	 * Packs all blocks except the two coefficient layers into a single one.
	 * <p>
	 * @param	block original block.
	 * @return new block.
	 */
	private byte[][] packAttachments(byte[][] block) throws IOException
	{
		int attachmentsCount = block.length - 2;
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dstr = new DataOutputStream(bstr);

		// signature
		dstr.writeByte(218);
		dstr.writeByte(3);

		// # of embedded sub-blocks
		dstr.writeByte(attachmentsCount);

		// block lengths
		for (int j = 0; j < attachmentsCount; j++)
		{
			dstr.writeInt(block[j].length);
		}

		// block data
		for (int j = 0; j < attachmentsCount; j++)
		{
			dstr.write(block[j]);
		}
		dstr.close();

		byte[][] newBlocks = new byte[3][];
		newBlocks[0] = bstr.toByteArray();
		newBlocks[1] = jwl1Data;
		newBlocks[2] = jwl2Data;
		return newBlocks;
	}

	private double log2(double p)
	{
		return Math.log(p) / Math.log(2);
	}

	private void updateHeaderSize()
	{
		header[2] = (byte) ((totalBytes >> 16) & 0xff);
		header[3] = (byte) ((totalBytes >> 8) & 0xff);
		header[4] = (byte) (totalBytes & 0xff);
	}

	private void computeQuantizers(int ch)
	{
		int TRANSFORM_LEVEL = 2;
		int n = 3*TRANSFORM_LEVEL + 1;
		if (TRANSFORM_LEVEL > 0 && bitAllocVersion != null && bitAllocVersion.equals("3"))
		{
			int basebandIndex = -1;
			float basebandEnergy = -Float.MAX_VALUE;
			float [] energy = new float[n];
			float [] range = new float[n];
			for (int j = 1; j < n; j++)
			{
				float v = subBandAverageEnergy(ch, j);
				energy[j] = v;
				if (v > basebandEnergy)
				{
					basebandEnergy = v;
					basebandIndex = j;
				}
				range[j] = subBandRange(ch, j);
			}

			float maxQ = -Float.MAX_VALUE;
			float basebandDelta = range[basebandIndex] / 100;
			float basebandWeight = energy[basebandIndex];
			for (int j = 1; j < n; j++)
			{
				float weight = energy[j];
				float delta = basebandDelta * ((float) Math.pow(basebandWeight / weight, bitAllocPower));
				float q = range[j] / delta;
				int level = (j - 1) / 3;
				q = (float) (q / Math.pow(Math.E, level * bitAllocDecay));
				QuantizerTable.QFactor[ch][j] = q;
				if (q > maxQ)
					maxQ = q;
			}
			for (int j = 1; j < n; j++)
			{
				double q = QuantizerTable.QFactor[ch][j] * 100.0 / maxQ;
				QuantizerTable.QFactor[ch][j] = q;
			}
		}
		else
		{
			float energyMax = -Float.MAX_VALUE;
			float [] energy = new float[n];
			for (int j = 1; j < n; j++)
			{
				float v = subBandAverageEnergy(ch, j);
				if (CodecConstants.ENERGY_POWER != 1)
					v = (float) Math.pow(v, CodecConstants.ENERGY_POWER);
				energy[j] = v;
				if (v > energyMax)
					energyMax = v;
			}
			for (int j = 1; j < n; j++)
			{
				float v = energy[j];
				float q = v * 100 / energyMax;
				QuantizerTable.QFactor[ch][j] = q;
			}
		}
	}

    /**
     * Compute average coefficients energy for the given subband.
     * <p>
     * @param	ch					image channel number to process.
     * @param	subbandIndex		index of the band to process, subband index is
     *								within range <code>[1..n]</code> where <code>n</code>
     * 								is the total number of subbands and index 0 is reserved
     * 								for the base band.
     *
     * @return average energy.
     */
    public float subBandAverageEnergy(int ch, int subbandIndex)
    {
        Rectangle subband = QuadtreeSubbandDecoder.getSubband(2, width, height, subbandIndex);

        // sum squares of all the subband coefficients
        float s = 0;
        for (int y = subband.y; y < (subband.y + subband.height); y++)
        {
            for (int x = subband.x; x < (subband.x + subband.width); x++)
            {
                float w = channel[ch][y * this.stride + x];
                s += w * w;
            }
        }
        return s / (subband.width * subband.height);
    }

    public float subBandRange(int ch, int subbandIndex)
    {
        Rectangle subband = QuadtreeSubbandDecoder.getSubband(2, width, height, subbandIndex);

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        // scan all the subband coefficients
        for (int y = subband.y; y < (subband.y + subband.height); y++)
        {
            for (int x = subband.x; x < (subband.x + subband.width); x++)
            {
                float w = channel[ch][y * this.stride + x];
                if (w < min)
                {
                    min = w;
                }
                if (w > max)
                {
                    max = w;
                }
            }
        }
        return Math.max(Math.abs(min), Math.abs(max));
    }
}
