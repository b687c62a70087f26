package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes one detail level in horizontal strips instead of as a whole plane. Each strip takes
 * half-height rows from sourceDecoder, which is either another strip decoder for the level below
 * or the full-plane base decoder. It decodes this level's subbands into those rows and runs one
 * inverse wavelet step on them.
 */
public class StripImageDecoder extends WaveletImageDecoder2 implements ImageProducer {

	/**
	 * Parent decoder.
	 */
	private WaveletImageDecoder2 sourceDecoder;

	/**
	 * Image consumer.
	 */
	private ImageConsumer stripConsumer;

	/** Strip data. */
	private byte[] stripData;

	/** Input stream for the strip data. */
	private DataInputStream stripStream;

	/** Entropy decoder for the strip coefficients. */
	private StreamDecoder stripEntropy;

	/**
	 * Subband height in lines.
	 */
	private int stripHeight;

	/**
	 * Sharpen this strip.
	 */
	private boolean sharpenStrip = false;

	/**
	 * This is the last detail subbband
	 */
	private boolean lastBandFlag;

	/**
	 * Chrominance reduction flag.
	 */
	private boolean chroma420Strip;

	/**
	 * Array of quad-tree subband decoders for a strip of a current level.
	 */
	private QuadtreeSubbandDecoder[] subbandDecoders = null;

	/**
	 * Index for the next subband decoder to be called.
	 */
	private int subbandIndex;

	/**
	 * Number of pending strips so far.
	 */
	private int pendingCount = 0;

	public StripImageDecoder(WaveletImageDecoder2 source, int level,
	                            int stripHeight, boolean sharpen,
	                            boolean lastBand,boolean chroma420) {
		this.stripHeight = stripHeight;
		this.sharpenStrip = sharpen;
		sourceDecoder = source;
		this.currentLevel = level;
		stripConsumer = source.consumer;
		imageWidth = source.imageWidth;
		imageHeight = source.imageHeight;
		levelCount = source.levelCount;
		roiEnabled = source.roiEnabled;
		roiEnhancement = source.roiEnhancement;
		componentCount = source.componentCount;
		roiMap = source.roiMap;
		// Each strip decoder gets its own quantizer, set to this level.
		rateController = new WaveletQuantizer(source.rateController, level);
		lastBandFlag = lastBand;
		chroma420Strip = chroma420;
		meanCr  = source.meanCr;
		meanCb	  = source.meanCb;
		alphaBytes = source.alphaBytes;
		alphaWidth = source.alphaWidth;
		alphaHeight = source.alphaHeight;
	}

	public void decode(byte data[]) throws java.io.IOException {
		computeLevelSize();
		currentWidth = levelWidth;
		currentHeight = levelHeight;
		// save the strip data
		stripData = data;
		// initialize decoders
		reset();
	}

	/**
	 * Resets the strip stream decoder and reads its header.
	 * @throws IOException
	 */
	public void reset() throws java.io.IOException {
		// create Bitstream
		bitReader = new BitReader(stripData);

		// check the block marker
		int n = bitReader.readBits(8);
		if (n != 0xaf) {
			throw new java.io.IOException("Invalid data stream");
		}

		// The block layout is marker 0xaf, block index and strip height, one byte each. The index
		// and height were already checked by the base decoder, so they are skipped here.
		bitReader.readBits(8); // block index
		bitReader.readBits(8); // strip height

			// A new entropy decoder needs fresh subband decoders. They hold a reference to the old
			// one, so they are dropped below and rebuilt on the next getCoeffs.
			stripEntropy = new StreamDecoder(bitReader);
			stripEntropy.readHeader();


			// initialize subband decoders
			subbandDecoders = null;
		// The whole chain is rewound, because startProduction pulls every strip again from the top
		// and each level must restart at the head of its own block.
		if (sourceDecoder!=null && sourceDecoder instanceof StripImageDecoder) {
			((StripImageDecoder) sourceDecoder).reset();
		}
		// zero pending rows
		pendingCount = 0;
	}

	/**
	 * Partial decoding of the strip data. Constraint: The number of transform levels
	 * caused by consecutive calls of this method should not exceed the total number
	 * of transform levels of the image.
	 * @param localTrLevel Number of levels to decompose.
	 * @param lev Absolute transform level.
	 * @param row Strip row index.
	 * @param waveletCoef wavelet coefficients array for all components.
	 * @param x0 Starting X offset in the wavelet coefficient array.
	 * @param y0 Starting Y offset in the wavelet coefficient array.
	 * @param w Strip width (in all intermediate levels).
	 * @param h Strip height (in all intermediate levels).
	 * @param w1 Strip width for the current level.
	 * @param h1 Strip height for the current level.
	 * @param H Plane height (in all intermediate levels).
	 */
	public void getCoeffs(int localTrLevel, int lev, int row, float[][] waveletCoef,
	                         int x0, int y0, int w, int h, int w1, int h1, int H) throws Exception {
		// get coefficients from the source
		if (sourceDecoder instanceof StripImageDecoder) {
			// strip decoder
			((StripImageDecoder) sourceDecoder).getCoeffs(localTrLevel + 1, lev - 1, row / 2,
					waveletCoef, x0, y0,
					(w + 1) / 2, (h + 1) / 2, w1, h1, H);
		} else {
			// full decoder
			sourceDecoder.getCoeffs(row / 2, waveletCoef, x0, y0, (w + 1) / 2, (h + 1) / 2, w1);
		}
		// create decoders for the quad-tree subbands
		if (subbandDecoders == null) {
			// Room for up to 3 subbands for each of up to 4 components. The decoders are kept
			// across strips so that their entropy state continues through the stream. Because of
			// that, the order of the loop below (component, then band) must never change.
			subbandDecoders = new QuadtreeSubbandDecoder[3 * 4];
		}
		// Restarted on every strip so that the same decoder handles the same component and band
		// each time.
		subbandIndex = 0;
		for (int c = 0; c < componentCount; ++c) {
			// With 4:2:0 the last detail band carries no chroma coefficients, so the chroma planes
			// are neither decoded nor reconstructed here.
			if(lastBandFlag && chroma420Strip && c>0){
			  // skip chroma band
			}else{
				// A strip of a single row decodes only band 1.
				for (int b = 1; b <= (h==1 ? 1 : 3); ++b) {
					if (subbandDecoders[subbandIndex] == null) {
						subbandDecoders[subbandIndex] = new QuadtreeSubbandDecoder(localTrLevel, b,
								waveletCoef[c], w1, h1,
								stripEntropy,
								rateController);
						subbandDecoders[subbandIndex].setLevel(lev);
					}
					// set strip vertical offset
					subbandDecoders[subbandIndex].setStripY(row / 2);
					subbandDecoders[subbandIndex].decode();
					++subbandIndex;
				}
				// reconstruct the parent coefficients
				InverseWavelet.reconstruct(localTrLevel, waveletCoef[c], w1, h1);
				Thread.yield();
			}
		}
	}

	public void startProduction(ImageConsumer ic) {
		// send strip only
		int width = this.currentWidth;
		int height = this.currentHeight;
		stripConsumer = ic;
		if (stripConsumer == null) return;
		int[] pix = new int[ (int) width * stripHeight];
		float[][] coef = new float[4][];
		for (int c = 0; c < componentCount; c++) {
			coef[c] = new float[ (int) width * stripHeight];
		}
		float[] yCh = coef[0];
		float[] cr = coef[1];
		float[] cb = coef[2];
		float[] alpha = coef[3];
		// The same scale is used on both axes. For alphaWidth 50 and width 100 it is 0.5, so pixel
		// (10, 20) reads alpha sample (5, 10).
		float dy = (float) alphaWidth / (float) width;
		int r = 0, g = 0, b = 0;
		float sr = 0, b1 = 0, g1 = 0;
		if (stripConsumer == null) return;
		stripConsumer.setDimensions(width, height);
		int count = stripHeight;
		int yOffset = 0;
		if (componentCount == 1) {
			// constant chroma taken from the header means
			float beta = meanCr;
			float gamma = meanCb;

			sr = (float) 1.402 * gamma;
			g1 = beta * (float) 0.34413 + gamma * (float) 0.71414;
			b1 = (float) 1.772 * beta;
		}
		while (yOffset < height){
			// The last strip may be shorter. For height 100 and stripHeight 16, there are six
			// strips of 16 rows and a final one of 4.
			if (height - yOffset < count){
				count = height - yOffset;
			}
			
			// The buffers are reused for every strip and must be zeroed first. Only the luma plane
			// is cleared; the other planes copy its zeros.
			int length = coef[0].length;
			clearPlane(coef[0]);
			if (componentCount > 1) {
				System.arraycopy(coef[0], 0, coef[1], 0, length);
				System.arraycopy(coef[0], 0, coef[2], 0, length);
				if (coef[3] != null) {
					System.arraycopy(coef[0], 0, coef[3], 0, length);
				}
			}	
			try {			
				getCoeffs(1, 
						currentLevel,
						yOffset,coef,0,0,width,count,width,count,height);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				stripConsumer.imageComplete(ImageConsumer.IMAGEERROR);
			}
			// send the pixmap
			int chromaOffset = 0;
			// Chroma is stored at half resolution. kPrev skips the conversion when the next pixel
			// maps to the same chroma sample, which happens for every second pixel along a row.
			boolean prevCrCb = lastBandFlag && chroma420Strip;
			for (int y = 0; y < count; y++) {
				int y00 = y * width;
				int k0 = (y / 2) * width;
				int kPrev = -1;
				for (int x = 0; x < width; x++) {
					int i = y00 + x;
					if (prevCrCb) {
						chromaOffset = k0 + (x >> 1);
					} else {
						chromaOffset = i;
					}
					float luma = yCh[i];
					if (chromaOffset != kPrev && componentCount > 1) {
						float gamma = cb[chromaOffset];
						float beta = cr[chromaOffset];

						sr = (float) 1.402 * gamma;
						g1 = beta * (float) 0.34413 + gamma * (float) 0.71414;
						b1 = (float) 1.772 * beta;
						kPrev = chromaOffset;
					}
					r = (int) (luma + sr);
					if (r < 0) {
						r = 0;
					} else if (r > 255) {
						r = 255;
					}
					g = (int) (luma - g1);
					if (g < 0) {
						g = 0;
					} else if (g > 255) {
						g = 255;
					}
					b = (int) (luma + b1);
					if (b < 0) {
						b = 0;
					} else if (b > 255) {
						b = 255;
					}
					int a = 255;
					if (alpha != null) {
						a = (int) alpha[i];
						if (a < 0) {
							a = 0;
						} else if (a > 255) {
							a = 255;
						}
					} else if (alphaBytes != null) {
						int xn = (int) (x * dy);
						// The absolute image row is used, not the row inside the strip, so the
						// alpha lookup stays aligned across strips.
						int yn = (int) ((yOffset + y) * dy);
						if (yn < alphaHeight && xn < alphaWidth) a = (int) alphaBytes[yn * alphaWidth + xn];
					}
					pix[i] = a << 24 | r << 16 | g << 8 | b;

				}
			}
			if (stripConsumer == null) return;
			// Sharpening needs at least 4 rows and is done only on the last detail band.
			if (this.sharpenStrip && lastBandFlag && count >= 4) {
				// perform image sharpening
				ImageSharpener decoder = new ImageSharpener();
				decoder.sharpen(pix, width, count);
			}
			// send the pixmap to the consumer
			stripConsumer.setPixels(0, yOffset, width, count, colorModel, pix, 0, width);
			yOffset += count;
			Thread.yield();
		}
		if (stripConsumer == null) return;
		// SINGLEFRAMEDONE tells the consumer that a finer frame will follow.
		if (this.hasReachedFinalLevel()) {
			stripConsumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		} else {
			stripConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
		pix = null;

		coef = null;
	}

	private float[] paddingBuffer = new float[16];
	
	/**
	 * Fills the array with the contents of the padding buffer (zeros),
	 * doubling the copied block each step.
	 */
	private void clearPlane(float[] coef){

		// Fills by doubling: 16 zeros are copied from paddingBuffer, then the zero prefix is
		// copied onto the range right after it. For length 100 that gives copies of 16, 16, 32 and
		// then the remaining 36. This relies on paddingBuffer never being written.
		int restrideEnd = Math.min(paddingBuffer.length, coef.length);
		int stridePos = coef.length - restrideEnd;
		// restridePos always equals restrideEnd, so each copy has its source directly before its
		// target and never overlaps it.
		int restridePos = restrideEnd;
		System.arraycopy(paddingBuffer, 0,coef, 0, restrideEnd);
		while(restrideEnd<stridePos){
			System.arraycopy(coef, 0,coef, restridePos, restrideEnd);
			stridePos-=restrideEnd;
			restridePos+=restrideEnd;
			restrideEnd<<=1;
		}
		System.arraycopy(coef, 0,coef, restridePos, stridePos);

	}
}
