package com.brivorio.compress.image;

import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Wavelet image decoder.
 */
public class WaveletImageDecoder2 implements ImageProducer, ImageDecoder {

	private boolean streamWavelets = true;

	/**
	 * The header following "AC" has been successfully decoded if
	 * headerDecoded is true.
	 */
	private boolean headerDecoded = false;

	/**
	 * Bitstream.
	 */
	protected BitReader bitReader;

	/**
	 * Image consumer.
	 */
	protected ImageConsumer consumer;

	/**
	 * Parent decoder.
	 */
	private WaveletImageDecoder2 parentDecoder = this;


	/**
	 * Number of data blocks decoded up to now.
	 */
	protected int blocksDecoded = 0;

	/**
	 * Current transform level of the decoder.
	 */
	protected int currentLevel = 1;

	/**
	 * Width of the "master" image.
	 */
	protected int imageWidth;

	/**
	 * Height of the "master" image.
	 */
	protected int imageHeight;

	/**
	 * Width of the current image.
	 */
	protected int currentWidth;

	/**
	 * Height of the current image.
	 */
	protected int currentHeight;

	/**
	 * Width of the current transform level.
	 */
	protected int levelWidth;
	/**
	 * Height of the current transform level.
	 */
	protected int levelHeight;

	/**
	 * Total image size in bytes.
	 */
	protected int totalSize;

	/**
	 * Loaded data so far.
	 */
	protected int loadedSize;

	/**
	 * Number of transform levels.
	 */
	protected int levelCount;

	/**
	 * TRUE if ROI encoding has been used.
	 */
	protected boolean roiEnabled;

	/**
	 * ROI enhancement factor.
	 */
	protected float roiEnhancement;

	/**
	 * Number of image components (bands).
	 */
	protected int componentCount;

	/**
	 * An error has occured while decoding.
	 */
	private boolean errored = false;

	/**
	 * True if subband sharpening has been selected.
	 */
	private boolean sharpenEnabled = false;

	/** Coding option bit: sharpening. */
	static final int SHARPEN_FLAG = 1;

	/** Coding option bit: wavelet coding. */
	static final int WAVELET_FLAG = 2;
	/** Coding option bit: extra band at end. */
	static final int EXTRA_BAND_FLAG = 4;

	/**
	 * Coding options stored as a bit map.
	 */
	private int encodingOptions;

	/**
	 * 4:2:0 chroma subsampling is enabled.
	 */
	protected boolean chroma420 = false;

	/**
	 * Extra band of coefficient data present.
	 */
	protected boolean extraBand = false;

	/**
	 * 4:2:0 chroma subsampling is enabled and
	 * we are processing the chroma blocks.
	 * <p>
	 * EXTRA CONDITIONS REQUIRED:
	 * <ul>
	 * <li> this is the last (detail) band
	 * </ul>
	 */
	private boolean chromaSubsampled = false;

	/**
	 * Image' average Cr component (8 bits).
	 */
	protected float meanCr = 0;

	/**
	 * Image' average Cb component (8 bits).
	 */
	protected float meanCb = 0;

	/**
	 * Wavelet coefficients for the current image.
	 */
	private float[][] coefficients;

	/**
	 * Mask map for regions of interest.
	 */
	protected RoiMaskDecoder roiMap;

	/**
	 * Quantization controller.
	 */
	protected WaveletQuantizer rateController;

	/**
	 * Internally used default RGB color model.
	 */
	protected ColorModel colorModel = ColorModel.getRGBdefault();

	/**
	 * Optional alpha channel.
	 */
	protected byte[] alphaBytes;

	/**
	 * Optional alpha channel width.
	 */
	protected int alphaWidth;

	/**
	 * Optional alpha channel height.
	 */
	protected int alphaHeight;

	private int[] pixels;

	/**
	 * Last pixmap sent to the consumer from the wavelet coefficients.
	 */
	private int[] lastPixels;

	/**
	 * Basic constructor.
	 */
	public WaveletImageDecoder2() {
	}

	/**
	 * Constructor.
	 */
	public WaveletImageDecoder2(ImageConsumer consumer) {
		this.consumer = consumer;
	}

	public WaveletImageDecoder2(ImageConsumer consumer,boolean STREAM_WAVELETS) {
		this.consumer = consumer;
		this.streamWavelets = STREAM_WAVELETS;
	}

	/**
	 * Sets the consumer to be used by the decoder.
	 * @param consumer ImageConsumer
	 */
	public void setConsumer(ImageConsumer consumer) {
		this.consumer = consumer;
	}

	/** @return ImageConsumer */
	public ImageConsumer getConsumer() { return consumer; }

	/**@return int Total size of the decoded image. */
	public int getTotalSize() {
		return totalSize;
	}

	/** @return int Data loaded so far. */
	public int getLoadedSize() { return loadedSize; }

	/**
	 * Decode a data block
	 * @param data byte[]
	 */
	public void decode(byte data[]) throws java.io.IOException {
		loadedSize += data.length;

		// Block markers are 0xaf for wavelet blocks and 0xac for lossless blocks.
		try {
			// create Bitstream
			bitReader = new BitReader(data);

			// check the block marker
			int n = bitReader.readBits(8);
			if (n != 0xaf) {
				if (n == 0xac) {
					// A lossless block arriving after wavelet blocks, before any lossless header,
					// is taken as the alpha channel. headerDecoded is set only on the lossless
					// path.
					if (blocksDecoded != 0 && !headerDecoded) {
						// alpha channel data
						LosslessDecoder decoder = new LosslessDecoder(data, false, false);
						decoder.decode();
						alphaBytes = decoder.getPixelsByte();
						alphaWidth = decoder.getWidth();
						alphaHeight = decoder.getHeight();
					} else {
						// With no consumer, only the size is read. The return skips
						// blocksDecoded++, so the same block can be decoded again later.
						boolean HEADER_ONLY = (consumer == null);
						LosslessDecoder decoder = new LosslessDecoder(data, true, HEADER_ONLY);
						levelWidth = imageWidth = currentWidth = decoder.getWidth();
						levelHeight = imageHeight = currentHeight = decoder.getHeight();
						if (blocksDecoded == 0) totalSize = data.length;
						else totalSize += data.length;
						headerDecoded = true;
						if (HEADER_ONLY) { return; }
						decoder.decode();
						pixels = decoder.getPixels();
						if (pixels == null) {
							errored = true;
						}
						componentCount = decoder.getNChannels();
						levelCount = 1;
						currentLevel = 1;
						if (consumer != null) {
							startProduction(consumer);
						}
					}
					blocksDecoded++;
				} else {
					throw new java.io.IOException("Invalid data stream");
				}
				return;
			}

			// check sequence
			int n2 = bitReader.readBits(8);
			// Blocks must arrive in order. The index byte has to equal the count of blocks decoded
			// so far.
			if (n2 != blocksDecoded) {
				throw new java.io.IOException(
				"Invalid sequence of data blocks");
			}

			int stripHeight = bitReader.readBits(8);
			// update number of blocks decoded
			++blocksDecoded;

			if (n2 == 0) {
				// read header
				readHeader();
				if (consumer == null) {
					return; //----------------------------------------------------------------------- exit point
				}
				computeLevelSize();
				int coeffSize = levelWidth*levelHeight;
				coefficients = new float[4][];
				for (int i = 0; i < 3;i++){
					coefficients[i] = new float[coeffSize];
				}
				if(componentCount==4){
					coefficients[3] = new float[coeffSize];
				}
				WaveletPlaneDecoder planeDecoder = null;
				// With no transform levels the plane is stored at full size. Otherwise the base
				// plane is half size, rounded up, and stored with row stride levelWidth. For
				// levelWidth 25 that is 13 columns in rows 25 wide.
				if(levelCount==0){
					planeDecoder = new WaveletPlaneDecoder(coefficients[0], coefficients[1], coefficients[2], coefficients[3], levelWidth, levelHeight, levelWidth);
				}else{
					int planeWidth = (levelWidth+1)/2;
					int planeHeight = (levelHeight+1)/2;
					planeDecoder = new WaveletPlaneDecoder(coefficients[0], coefficients[1], coefficients[2], coefficients[3], planeWidth, planeHeight, levelWidth);
				}
				planeDecoder.decode(bitReader);
				currentWidth = levelWidth;
				currentHeight = levelHeight;
				if(levelCount==0 && consumer != null){
					parentDecoder.startProduction(consumer);
				}
			} else if (roiEnabled && n2 == 1) {
				// decode ROI mask
				roiMap = new RoiMaskDecoder(imageWidth, imageHeight, bitReader);
				roiMap.decode();
				rateController = new WaveletQuantizer(levelCount, currentLevel,
						roiMap, roiEnhancement);
				return; //-------------------------------------------- exit point
			} else {
				if (rateController == null) {
					// create rate controller
					rateController = new WaveletQuantizer(levelCount,
							currentLevel, null, 0);
				} else {
					// set new transform level
					rateController.setLevel(currentLevel);
				}
				// enlarge current image to the size of this level
				computeLevelSize();

				// The index of the last detail block is levelCount, plus 1 for the ROI block, plus
				// 1 for the extra band. For example, with levelCount 3 and ROI on it is 4: block 0
				// is the header, block 1 the ROI mask, and blocks 2 to 4 the detail levels.
				int maxLevel = levelCount;
				if (roiEnabled) ++maxLevel;
				if (extraBand) ++maxLevel;
				// A non-zero strip height switches to strip decoding. The new decoder wraps the
				// current chain head, so each level links to the one below it.
				if (stripHeight != 0) {
					// nested image decoder instance
					parentDecoder = new StripImageDecoder(parentDecoder,
							currentLevel,
							stripHeight,
							sharpenEnabled,
							( n2 == maxLevel ),
							chroma420);
					// load decoder with the current level header
					parentDecoder.decode(data);
					// send image condition to the consumer only if
					if (consumer != null && (streamWavelets ||				// streaming wavelets system selected?
							levelWidth >= imageWidth ||		// no wavelet streaming (final image will be received upon load)
							levelHeight >= imageHeight)) { // all levels sent after the last one is received
						parentDecoder.startProduction(consumer);
					}
				} else {
					// resize plane to the size of this level
					if (levelWidth != currentWidth || levelHeight != currentHeight) {
						for (int c = 0; c < componentCount; c++) {
							coefficients[c] = restrideRows(coefficients[c]);
						}
					}
					currentWidth = levelWidth;
					currentHeight = levelHeight;
					// decode the data block
					StreamDecoder entropyDecoder = new StreamDecoder(bitReader);
					entropyDecoder.readHeader();
					for (int c = 0; c < componentCount; c++) {
						if( componentCount == 1 && c > 0){
							// single-component image has no chroma planes
						} else {

							// With 4:2:0 the last detail band holds no chroma. From then on chroma
							// is read at half resolution.
							if (chroma420 && c > 0 && n2 == maxLevel)	{
								// chroma of the last band is not decoded (4:2:0)
								chromaSubsampled = true;
							} else {
								QuadtreeSubbandDecoder decoder = null;
								for (int b = 1; b <= 3; b++) {
									decoder = new QuadtreeSubbandDecoder(1, b,
											coefficients[c], levelWidth, levelHeight,
											entropyDecoder,
											rateController);

									decoder.setLevel(currentLevel);
									decoder.decode();
									Thread.yield();
								}
								InverseWavelet.reconstruct(1, coefficients[c], levelWidth, levelHeight);
							}
						}
					}
					if (consumer != null) {
						// send image to the consumer
						startProduction(consumer);
					}
					if (isComplete() && consumer != null) {
						// image has been decoded on the output, keep the
						// output pixels and release the coefficients
						pixels = lastPixels;
						coefficients = null;
					}
				}
				// Advanced after every detail block, so the next block computes a level twice the
				// size.
				++currentLevel;
			}
		} catch (java.io.IOException e) {
			errored = true;
			throw e;
		}
	}
	/**
	 * True on the last level, when currentLevel equals levelCount. It is checked before the
	 * increment.
	 */
	boolean hasReachedFinalLevel(){
		return currentLevel >= levelCount;
	}

	/**
	 * Returns true if decoding has completed.
	 *
	 * @return boolean
	 */
	public boolean isComplete() {
		// A stream with levelCount 0 never reports itself complete.
		return currentLevel > levelCount && levelCount > 0;
	}

	/**
	 * Width of the currently loaded image.
	 *
	 * @return int
	 */
	public int getCurrentWidth() {
		// parentDecoder starts as this and afterwards points to the newest strip decoder, so this
		// returns the size of the latest level.
		if (parentDecoder != null) {
			return ( (WaveletImageDecoder2) parentDecoder).currentWidth;
		} else {
			return currentWidth;
		}
	}

	/**
	 * Height of the currently loaded image.
	 *
	 * @return int
	 */
	public int getCurrentHeight() {
		if (parentDecoder != null) {
			return ( (WaveletImageDecoder2) parentDecoder).currentHeight;
		} else {
			return currentHeight;
		}
	}

	/**
	 * Width of the image when decoding is complete.
	 *
	 * @return int
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Height of the image when decoding is complete.
	 *
	 * @return int
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Current component count. Equals 4 or 1.5 for the alpha channel compatible 4:2:0 subsampled image
	 * @return float
	 */
	public float getChannelCount() {
		if (alphaBytes != null) return 4; // 4-channel export
		else if(componentCount==3 && chroma420) return 1.5f; // YCbCr 4:2:0
		else return componentCount; // Y or YCbCr
	}

	/**
	 * Returns the average Cr value, clamped to [-255, 255].
	 */
	public int getAverageCr() {
		int v;
		if (( v = (int) Math.round(meanCb * 2.11614 + meanCr * 0.34413)) < -255) {
			return -255;
		}
		if (v > 255) {
			return 255;
		}
		return v;
	}

	/**
	 * Returns the average Cb value, clamped to [-255, 255].
	 */
	public int getAverageCb() {
		int v;
		if (( v = (int) Math.round(meanCr * 2.11613 + meanCb * 0.71414)) < -255) {
			return -255;
		}
		if (v > 255) {
			return 255;
		}
		return v;
	}
	/**
	 * Copies strip of wavelet coefficients into the pixmap array.
	 *
	 * @param y0 int starting row of the coefficients.
	 * @param pixmap float[][] pixmap array.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param scan
	 * @throws IOException
	 */
	public void getCoeffs(int y0, float[][] pixmap, int x, int y, int w, int h, int scan) throws java.io.IOException {
		for (int c = 0; c < componentCount; c++) {
			for (int i = y0; i < y0 + h; i++) {
				System.arraycopy(coefficients[c], i * currentWidth, pixmap[c],
						(y + i - y0) * scan + x,
						currentWidth);
			}
		}
	}

	/**
	 * Computes image size for the current level.
	 */
	protected void computeLevelSize() {
		// Halves the size once for each level still to come, rounding up. For 101 pixels,
		// levelCount 3 and currentLevel 1, it goes 101, 51, 26.
		levelWidth = imageWidth;
		levelHeight = imageHeight;
		for (int i = currentLevel; i < levelCount; i++) {
			levelWidth = (levelWidth + 1) / 2;
			levelHeight = (levelHeight + 1) / 2;
		}
	}

	/**
	 * Enlarges the source array by adding zero columns.
	 * @param source float[]
	 */
	private float[] restrideRows(float[] source) {
		float[] newSource = new float[levelWidth * levelHeight];
		for (int i = 0; i < currentHeight; i++) {
			System.arraycopy(source, i * currentWidth,
					newSource, i * levelWidth,
					currentWidth);
		}
		return newSource;
	}

	/**
	 * Reads data block header.
	 * @throws IOException
	 */
	private void readHeader() throws java.io.IOException {
		// The header is 16 bits width, 16 bits height, 32 bits total size, 4 bits level count, 1
		// bit ROI flag and 3 bits component count. Then come 16 bits of ROI enhancement if ROI is
		// on, and 8 bits of options.
		imageWidth = bitReader.readBits(16);
		imageHeight = bitReader.readBits(16);
		totalSize = (int) bitReader.readBits(32);
		levelCount = bitReader.readBits(4);
		roiEnabled = (bitReader.readBits(1) != 0);
		componentCount = bitReader.readBits(3);

		// Component count 2 is not a two-plane image. It encodes three components with 4:2:0
		// chroma.
		if (componentCount == 2) {
			componentCount = 3;
			chroma420 = true;
		}

		if (roiEnabled) {
			int n = (int) bitReader.readBits(16);
			// Stored in hundredths, so 150 gives 1.5.
			roiEnhancement = (float) n / 100f;
		}
		encodingOptions = (int) bitReader.readBits(8);
		sharpenEnabled = (encodingOptions & SHARPEN_FLAG) != 0;
		extraBand = (encodingOptions & EXTRA_BAND_FLAG) != 0;

		// Only the three low option bits are defined.
		if ( (encodingOptions & 0xF8) != 0 ) { // extra bits
			throw new java.io.IOException("Unsupported encoding option");
		}
		if ( (encodingOptions & WAVELET_FLAG) == 0) { // no WAVELET_FLAG
			throw new java.io.IOException("Outdated wavelet encoding");
		}

		if (componentCount == 1) {
			int mean = (int) bitReader.readBits(9);
			// Sign and magnitude in 9 bits, with 0x100 as the sign. So 0x105 is -5 and 0x005 is 5.
			if ( (mean & 0x100) != 0) {
				meanCr = -(mean & 0xFF);
			} else {
				meanCr = mean;
			}
			mean = (int) bitReader.readBits(9);
			if ( (mean & 0x100) != 0) {
				meanCb = -(mean & 0xFF);
			} else {
				meanCb = mean;
			}
			bitReader.readBits(6); // reserved
		} else {
			// Both branches read 24 bits, so the header length does not depend on the component
			// count.
			bitReader.readBits(24); // reserved
		}
		bitReader.alignToByteBoundary();
	}

	public void startProduction(ImageConsumer ic) {
		consumer = ic;
		// When streamWavelets is false, intermediate levels are not shown. Output starts only once
		// a level reaches the full image size.
		if (consumer != null &&
		(streamWavelets || // streaming wavelets system selected?
		currentWidth >= imageWidth || // no wavelet streaming (final image will be received upon load)
		currentHeight >= imageHeight)) { // all levels sent after the last one is received

			if (errored) {
				consumer.imageComplete(ImageConsumer.IMAGEERROR);
				return;
			}
			// Non-null only after a lossless image, or after decoding completed and the last
			// pixmap was kept.
			if(pixels!=null){
				consumer.setDimensions(imageWidth, imageHeight);
				consumer.setPixels(0, 0, imageWidth, imageHeight, colorModel, pixels, 0,
						imageWidth);
				consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
			}else{
				int[] pix = new int[this.currentWidth * this.currentHeight];
				// send the pixmap
				float[] RGB = new float[3];
				float[] yCh = coefficients[0];
				float[] cr = coefficients[1];
				float[] cb = coefficients[2];
				float[] alpha = coefficients[3];
				float dy = (float) alphaWidth / (float) currentWidth;
				if (consumer == null) return;
				consumer.setDimensions(currentWidth, currentHeight);
				if (consumer == null) return;
				int r = 0, g = 0, b = 0;
				float sr = 0, b1 = 0, g1 = 0;
				int chromaOffset = 0;
				// A single-component image uses the constant chroma from the header means,
				// computed once outside the pixel loop.
				if (componentCount <= 1) {
					// constant chroma taken from the header means
					float beta = meanCr;
					float gamma = meanCb;

					sr = (float) 1.402 * gamma;
					g1 = beta * (float) 0.34413 + gamma * (float) 0.71414;
					b1 = (float) 1.772 * beta;

				}
				for (int y = 0; y < this.currentHeight; y++) {
					for (int x = 0; x < this.currentWidth; x++) {
						int i = y * this.currentWidth + x;
						if (chromaSubsampled) {
							// Subsampled chroma sits in the top-left quarter of the plane, at the
							// full row stride.
							chromaOffset = ( (y / 2) * this.currentWidth + (x / 2));
						} else {
							chromaOffset = i;
						}
						float luma = yCh[i];
						if (componentCount > 1) {
							float gamma = cb[chromaOffset];
							float beta = cr[chromaOffset];

							sr = (float) 1.402 * gamma;
							g1 = beta * (float) 0.34413 + gamma *
							(float) 0.71414;
							b1 = (float) 1.772 * beta;
						}
						// Each channel is clamped to 0..255. For example, luma 100 plus a red term
						// of 200 gives 255.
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
							int yn = (int) (y * dy);
							if (yn < alphaHeight && xn < alphaWidth) a = (int) alphaBytes[yn * alphaWidth + xn];
						}
						// Packed as ARGB to match the default RGB color model.
						pix[i] = a << 24 | r << 16 | g << 8 | b;

					}
					// The consumer may be removed while pixels are being produced. Production
					// stops as soon as the field is cleared.
					if (consumer == null) return;
				}
				lastPixels = pix;
				consumer.setPixels(0, 0, this.currentWidth, this.currentHeight, colorModel, pix, 0,
						this.currentWidth);
				if (consumer == null) return;
				if (this.hasReachedFinalLevel()) {
					consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
				} else {
					consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
				}
			}
		}
	}

	public void addConsumer(ImageConsumer ic) {
		consumer = ic;
	}

	public void removeConsumer(ImageConsumer ic) {
		ImageConsumer removed = consumer;
		// The field is cleared before notifying, so the checks in startProduction see the removal.
		consumer = null;
		if (removed != null) {
			removed.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}

	public boolean isConsumer(ImageConsumer ic) {
		return (consumer == ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		consumer = ic;
	}

}
