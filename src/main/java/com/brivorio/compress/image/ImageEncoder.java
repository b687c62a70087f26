/*
 * Turns packed ARGB pixels into wavelet-coded byte blocks. The constructor runs initialize(),
 * which fills float channels from the pixels, applies the forward color transform and the wavelet
 * levels, and clears unused chroma bands. It then runs computeQuantFactors(), which writes the
 * static QuantizerTable.QFactor rows that every later subband quantizer reads. Each encode variant
 * sets yFactor and crCbFactor and ends in encode(), which fills seedBytes, roiBytes, alphaBytes
 * and one subbandBytes array per level. getDataBlocks() must follow encode(), because it builds
 * the header from getTotalSize() and the stored strip heights.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;
import com.brivorio.compress.lossless.AlphaChannelEncoder;
import com.brivorio.compress.ui.Cancellable;
import com.brivorio.compress.ui.ProgressAdapter;
import com.brivorio.compress.ui.ProgressPanel;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ImageEncoder implements Cancellable{

  /**
   * When true, encode() prints per-level sizes and encodeRoi() prints the ROI length to
   * System.out.
   */
  static boolean debug = false;
  boolean alphaLossless = true;
  int alphaPaletteSize = 8;
  /**
   * When true, originalChannels holds the transformed coefficients, encode() copies them back into
   * channels before each run, and it copies the resulting channels into quantizedChannels
   * afterwards; only channels 0-2 take part.
   */
  final boolean preserveQuantized;

  // image data
  private int width, height;         // width and height of the image
  /**
   * Packed ARGB: alpha in bits 24-31, red 16-23, green 8-15, blue 0-7, in row-major order with
   * stride width.
   */
  private int []pixels = null;
  /**
   * Size of the coarsest band left by computeLevels() after transformLevel halvings; passed to the
   * seed encoder.
   */
  private int levelWidth;
  private int levelHeight;
  /**
   * Bit 1 is set for sharpen, bit 4 for lossless alpha, and buildHeader() adds bit 2; the value is
   * written as 8 bits.
   */
  private int headerFlags = 0;
  private int numberOfIntervals = CodecConstants.NUMBER_OF_INTERVALS_FOR_INTERVAL_ENCODING;
  /**
   * Number of wavelet levels; subbands are numbered 1..3*transformLevel, three per level, and band
   * 0 is the seed.
   */
  private int transformLevel;

  /**
   * Channel 0 is treated as luma and channels 1 and 2 as chroma after the color transform; index 3
   * is filled only for lossy alpha.
   */
  private float originalChannels[][] = new float[4][],
                           channels[][] = new float[4][],
                           quantizedChannels[][] = new float[4][];
  /**
   * Per-coefficient integer buffers handed to each SubbandEncoder alongside the float channel of
   * the same index.
   */
  private int channelQuantizers[][] = new int[4][],
              quantIndices[][] = new int[4][];
  private boolean encodeAlpha;
  private SeedImageEncoder seedEncoder = null;
  private float roiEnhancement;
  private RoiManager roi;
  private Quantizer roiMap;
  private RoiMaskEncoder roiEncoder;
  private AlphaChannelEncoder alphaEncoder;
  /**
   * -1 lets the alpha encoder choose; after the first lossless alpha encode all three are replaced
   * by the values its codebook encoder reports.
   */
  private int codepageSize = -1, kw = -1, kh = -1;

  /**
   * Index 0 receives yFactor and indices 1-3 receive crCbFactor at the start of each encode();
   * QuantizerTable.getQuantizer reads them per channel.
   */
  private float channelFactors[] = new float[4];
  /**
   * 4 for lossy alpha, 1 in single-channel mode, otherwise 3; sets how many channels get subband
   * encoders.
   */
  private int channelsNumber;
  private int reserved;
  private float yFactor = 1.0f;
  private float crCbFactor = 0.08f;
  /**
   * In single-channel mode chroma is zero-filled after the transform and only the luma-weighted
   * chroma means go into the header.
   */
  private boolean oneChannel;
  /**
   * When set, the chroma channels' three highest-numbered subbands are cleared in
   * transformChannels() and skipped in encode().
   */
  private boolean channels1_5;
  private String statusText;
  /**
   * Nine-bit values: the magnitude clamped to 255 in the low eight bits and 0x100 marking a
   * negative sum.
   */
  private int crMean = 0;
  private int cbMean = 0;
  private String bitAllocVersion = null;
  /**
   * Used only by the bit-allocation version "3" path of computeQuantFactors().
   */
  private float bitAllocPower0 = Float.NaN, bitAllocPower1 = Float.NaN;

  private ProgressPanel progressListener;
  /**
   * Set during the size search so the progress text shows the bits per pixel of the previous run.
   */
  private boolean bppMode = false;

  // the following fields are used after actual encoding:
  private byte headerBytes[];
  private byte seedBytes[];
  private byte roiBytes[];
  private byte alphaBytes[];
  private byte subbandBytes[][];
  /**
   * Indexed 1..transformLevel by level; holds the last strip height reported by the wavelet for
   * that level, and 0 means the level is encoded in one pass.
   */
  private byte stripHeights[];
  /**
   * Created only in quality-driven mode; encode(float quality) dereferences it, so that overload
   * needs such a construction.
   */
  private RateController rateController;

  // if true, a rate controller derives the compression factors from a quality value
  private boolean qualityDriven = false;

  /**
   * No alpha, progress, sharpening or chroma reduction; bit-allocation version "3" with powers 0.4
   * and 1.5.
   */
  public ImageEncoder(int[] pix, int width, int height) {
    this(pix, width, height, false, false, null, false, false, false, false,"3",0.4f,1.5f,false);
  }

  /**
   * Like the full constructor with no progress panel, no preserved quantized channels and no
   * quality-driven rate control.
   */
  public ImageEncoder(int []pix, int width, int height, boolean encodeAlpha, boolean alphaLosslessEncoding, boolean sharpen, boolean oneChannel, boolean channels1_5, String bitAllocationVersion, float bitAllocationPower0, float bitAllocationPower1) {
    this(pix, width, height, encodeAlpha, alphaLosslessEncoding, null, false, sharpen, oneChannel, channels1_5,
         bitAllocationVersion, bitAllocationPower0, bitAllocationPower1, false);    
  }

  public void cancel(){
    // not used
  }

  /**
   * Fields are set before initialize(), which reads them all, and computeQuantFactors() runs last
   * because it measures the transformed channel 0.
   */
  public ImageEncoder(int []pix, int width, int height, boolean encodeAlpha, boolean alphaLosslessEncoding, ProgressPanel progressPanel,
    boolean PRESERVE_QUANTIZED_CHANNELS, boolean sharpen, boolean oneChannel, boolean channels1_5,
    String bitAllocVersion, float bitAllocPower0, float bitAllocPower1, boolean qualityDrivenEncoding) {
    this.pixels = pix;
    this.width = width;
    this.height = height;
    this.encodeAlpha = encodeAlpha;
    this.alphaLossless = alphaLosslessEncoding;
    this.bitAllocVersion = bitAllocVersion;
    this.bitAllocPower0 = bitAllocPower0;
    this.bitAllocPower1 = bitAllocPower1;
    this.qualityDriven = qualityDrivenEncoding;
    if (sharpen)
      headerFlags |= 1;
    if(encodeAlpha && alphaLossless)
      headerFlags |= 4;
    this.progressListener = progressPanel;
    this.preserveQuantized = PRESERVE_QUANTIZED_CHANNELS;
    this.oneChannel = oneChannel;
    this.channels1_5 = channels1_5;
    // Lossy alpha needs four channels, so single-channel mode is turned off; initialize() also
    // enforces this.
    if (encodeAlpha && !alphaLossless) {
      this.oneChannel = false;
    }
    initialize();
    computeQuantFactors();
  }

  /**
   * Read only when encode() creates each level's IntervalEncoder2, so it affects later encodes.
   */
  public void setNumberOfIntervals(int numberOfIntervals) {
    this.numberOfIntervals = numberOfIntervals;
  }

  public void setYFactor(float factor) {
    this.yFactor = factor;
  }

  /**
   * Both getters return the same yFactor.
   */
  public float getYFactor() {
    return this.yFactor;
  }

  public float getYChannelFactor() {
    return this.yFactor;
  }

  public void setCrCbFactor(float factor) {
    this.crCbFactor = factor;
  }

  public float getCrCbFactor() {
    return this.crCbFactor;
  }


  /**
   * -1 - optimal (chosen by the alpha encoder), otherwise the user specified size of the codepage
   */
  public void setCodepage(int size) {
    this.codepageSize = size;
  }


  /**
   * kw value passed to the alpha encoder
   */
  public void setKW(int size) {
    this.kw = size;
  }


  /**
   * kh value passed to the alpha encoder
   */
  public void setKH(int size) {
    this.kh = size;
  }

  /**
   * palette size passed to the alpha encoder
   */
  public void setAlphaPalette(int size) {
    this.alphaPaletteSize = size;
  }

  /**
   * Used by the next encode(); a null or empty manager makes encode() drop the ROI bytes and
   * encoder.
   */
  public void setROI(float roiEnhancement, RoiManager roi) {
    this.roiEnhancement = roiEnhancement;
    this.roi = roi;
  }

  /**
   * Only sets header flag 4; the flag is not cleared when alpha is switched off.
   */
  public void setEncodeAlpha(boolean encodeAlpha){
    this.encodeAlpha = encodeAlpha;
    if(encodeAlpha && alphaLossless)
      headerFlags |= 4;
  }

  public int getTransformLevel() {
    return this.transformLevel;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  /**
   * Returns the internal array, which holds transformed coefficients, not pixels.
   */
  public float []getChannel(int index) {
    return this.channels[index];
  }

  /**
   * Non-null only when preserveQuantized was requested.
   */
  public float []getQuantizedChannel(int index) {
    return this.quantizedChannels[index];
  }

  public byte []getSeedImage() {
    return this.seedBytes;
  }

  public byte []getROIChannel() {
    return this.roiBytes;
  }

  public byte []getAlphaChannel() {
    return this.alphaBytes;
  }

  public AlphaChannelEncoder getAlphaEncoder() {
    return this.alphaEncoder;
  }

  public byte[][] getSubbands() {
    return this.subbandBytes;
  }

  public int getChannelsNumber() {
    return channelsNumber;
  }

  public boolean getChannels1_5() {
    return channels1_5;
  }

  /**
   * Counts seed, ROI, alpha and level payloads but not the header or the three-byte prefix each
   * level block gets in getDataBlocks(); when transformLevel > 0 it needs a prior encode(), since
   * subbandBytes is null until then.
   */
  public int getTotalSize() {
    int sum = 0;
    if(this.seedBytes != null){
      sum += this.seedBytes.length;
    }
    if(this.roiBytes != null){
      sum += this.roiBytes.length;
    }
    if(this.alphaBytes != null){
      sum += this.alphaBytes.length;
    }
    for (int j = 0; j < transformLevel; ++j){
      if (subbandBytes[j] != null) {
        sum += subbandBytes[j].length;
      }
    }
    return sum;
  }

  /**
   * Example: 4000 bytes for a 256x256 image gives 32000/65536, about 0.49 bits per pixel.
   */
  public float getBPP(){
    return (float)getTotalSize()*8 / (float)(width*height);
  }

  /**
   * Order matters: channel count, levels, allocation, color transform, rate controller, chroma
   * means, wavelet, snapshot. Progress runs through values 0-3.
   */
  private void initialize() {
    if (encodeAlpha && !alphaLossless) {
      channelsNumber = 4;
      oneChannel = false;
      channels1_5 = false;
    }
    else if (oneChannel) {
      channelsNumber = 1;
    }
    else {
      channelsNumber = 3;
    }
    if (this.progressListener != null) {
      this.progressListener.setMinMax(this, 0, 4-1);
      this.progressListener.setValue(0);
      this.progressListener.setText("Initializing...");
    }

    computeLevels();
    // With no wavelet levels there are no chroma subbands to drop, so both chroma-reduction modes
    // are cleared.
    if (transformLevel == 0) {
      oneChannel = false;
      channels1_5 = false;
    }
    allocateChannels();
    if (this.progressListener != null) {
      this.progressListener.setValue(1);
    }
    // Works on the three arrays themselves, so channels 0-2 stop holding RGB from here on.
    ColorTransform.forwardICT(this.channels[0], this.channels[1], this.channels[2]);
    if (qualityDriven) {
      // The rate controller sees the color-transformed channels before the wavelet.
      int nch = encodeAlpha && !alphaLossless ? 4 : 3;
      rateController = new RateController(nch, channels, width, height, transformLevel,
                                          channels1_5, progressListener == null ? null :
                                                       new ProgressAdapter(progressListener));
    }
    if (oneChannel) {
      // Runs before the wavelet, so the means are taken over pixel-domain chroma values.
      computeChromaMeans();
    }
    if (this.progressListener != null) {
      this.progressListener.setValue(2);
    }
    transformChannels();
    // Snapshot of the transformed coefficients that encode() restores before each run.
    if (this.preserveQuantized) {
      for (int j = 0; j < 3; j++){
        System.arraycopy(channels[j], 0, originalChannels[j], 0, channels[j].length);
      }
    }
    if (this.progressListener != null) {
      this.progressListener.setValue(3);
    }
    if (this.progressListener != null) {
      this.progressListener.reset();
    }
  }

  /**
   * Takes both factors from the rate controller; if it rejects the reduced-chroma mode, the whole
   * pipeline is rebuilt with all chroma bands and the quantizer factors recomputed before
   * encoding.
   */
  public void encode(float quality) throws Exception {
    yFactor = rateController.calculateCompressionFactor(quality);
    crCbFactor = rateController.getCrCbCompressionFactor();
    if (channels1_5 && !rateController.getChannels1_5()) { // reinitialize with all chroma bands
      channels1_5 = false;
      initialize();
      computeQuantFactors();
    }
    encode();
  }

  /**
   * Searches yFactor so the output hits a target in bits per pixel or kilobytes. It starts at 1,
   * multiplies or divides by 8 until the target is bracketed, then bisects until within delta1.
   * Any pass stops early when two successive sizes differ by less than delta2. Example: target 0.5
   * bpp, 0.2 at factor 1 and 0.9 at factor 8 give the bracket [1, 8], and the next try is 4.5.
   * crCbFactor is left as set.
   */
  public void encode(float target, boolean bpp) throws Exception {
    float delta1, delta2, min = 0, max = 0, currentQuality, old = 0;

    if (bpp) {
      delta1 = 0.01f; // desired error.
      delta2 = 0.001f;
    }
    else {
      delta1 = 0.1f;
      delta2 = .01f;
    }

    yFactor = 1;
    encode();
    currentQuality = currentSize(bpp);
    // A result below target means the factor must grow, so the current one becomes the lower
    // bound.
    if (currentQuality < target) {
      min = yFactor;
      //try to find the maximum
      do {
        yFactor = yFactor * 8;
        encode();
        bppMode = true;
        currentQuality = currentSize(bpp);
        if (Math.abs(old - currentQuality) < delta2){
          break;
        }
        old = currentQuality;
      } while (currentQuality < target);
      max = yFactor;
    }
    else {
      max = yFactor;
      do {
        yFactor /= 8;
        encode();
        bppMode = true;
        currentQuality = currentSize(bpp);
        if (Math.abs(old - currentQuality) < delta2){
          break;
        }
        old = currentQuality;
      } while (currentQuality > target);
      min = yFactor;
    }
    while (Math.abs(target - currentQuality) > delta1){
      yFactor = (min + max)/2;
      encode();
      currentQuality = currentSize(bpp);
      if (currentQuality < target){
        min = yFactor;
      }
      else {
        max = yFactor;
      }
      if (Math.abs(old - currentQuality) < delta2) {
        break;
      }
      old = currentQuality;
    }
  }

  /**
   * Kilobytes here are 1024 bytes, so a 51200-byte result reads as 50.
   */
  private float currentSize(boolean bpp) {
    if (bpp) {
      return getBPP();
    }
    else {
      return getTotalSize()/1024F;
    }
  }

  /**
   * Sets alpha, ROI and both factors, then runs one encode().
   */
  public void encode(float yChannelFactor, float CrCbChannelFactor, float roiEnhancement, RoiManager roi, boolean encodeAlpha) throws Exception {
    setEncodeAlpha(encodeAlpha);
    this.roi = roi;
    this.roiEnhancement = roiEnhancement;
    yFactor = yChannelFactor;
    crCbFactor = CrCbChannelFactor;
    encode();
  }

  /**
   * Restores coefficients if kept, encodes lossless alpha on the first call only, then the seed,
   * optional ROI and every level, each level into its own byte array.
   */
  public void encode() throws Exception {
    if (this.preserveQuantized) {
      for (int j = 0; j < 3; j++) {
        System.arraycopy(this.originalChannels[j], 0, this.channels[j], 0, this.channels[j].length);
      }
    }
    int step = 0;
    channelFactors[0] = yFactor;
    channelFactors[1] = crCbFactor;
    channelFactors[2] = crCbFactor;
    channelFactors[3] = crCbFactor;
    // The alphaBytes check means later calls reuse the first alpha result instead of re-encoding
    // it.
    if (alphaLossless && encodeAlpha && alphaBytes == null) {
      if (this.progressListener != null) {
        if (this.codepageSize == -1) {
          this.progressListener.setText("Optimizing Alpha...");
        }
        else {
          this.progressListener.setText("Encoding Alpha...");
        }
      }
      this.alphaEncoder = new AlphaChannelEncoder(this.pixels, this.width, this.height, alphaPaletteSize, this.progressListener);
      this.alphaEncoder.encode(this.codepageSize, this.kh, this.kw);
      this.alphaBytes = this.alphaEncoder.getEncoded();
      this.codepageSize = this.alphaEncoder.getCodebookEncoder().getCodepageSize();
      this.kh = this.alphaEncoder.getCodebookEncoder().getKH();
      this.kw = this.alphaEncoder.getCodebookEncoder().getKW();
    }
    if (this.progressListener != null) {
      // One step for the seed, one for ROI, one for alpha, and three subbands per level per
      // channel; three channels and five levels with neither ROI nor alpha give 46.
      int nSteps = ((this.roi != null && !this.roi.isEmpty())? 1 : 0) + 1;
      if (this.encodeAlpha) {
        nSteps += 1;
      }
      nSteps += this.channelsNumber * (this.transformLevel * 3);
      this.progressListener.reset();
      this.progressListener.setMinMax(this, 0, nSteps);
      this.progressListener.setValue(0);
      if (bppMode) {
        this.progressListener.setText("Encoding,"+roundTo(getBPP(),2)+"bpp...");
      }
      else {
        this.progressListener.setText("Encoding...");
      }
    }
    // Channel 3 is null unless alpha is encoded lossily.
    this.seedEncoder = new SeedImageEncoder(this.transformLevel, this.channels[0], this.channels[1], this.channels[2], this.channels[3], this.levelWidth, this.levelHeight, this.width);
    this.seedBytes = this.seedEncoder.encodeSeedImage();
    if (this.progressListener != null) {
      this.progressListener.setValue(++step);
    }

    if (this.roi != null && !this.roi.isEmpty()) {
      this.roiBytes = encodeRoi();
      if (this.progressListener != null) {
        this.progressListener.setValue(++step);
      }
    }
    else {
      // Clearing roiEncoder matters because the Quantizer below is built from it.
      this.roiBytes = null;
      this.roiEncoder = null;
    }

    // Built after encodeRoi(), which creates the roiEncoder that it uses.
    roiMap = new Quantizer(transformLevel, roiEncoder, roiEnhancement);
    int []quantTable = new int[4];
    subbandBytes = new byte[transformLevel][];
    // Twelve slots hold at most four channels times three subbands of one level.
    SubbandEncoder []encoders = new SubbandEncoder[12];
    int encoderCount = 0;
    // j takes the first subband number of each level, 1, 4, 7, and so on. With three levels it is
    // 1, 4 and 7, so j/3 gives subbandBytes indices 0, 1, 2 and (j+2)/3 gives stripHeights indices
    // 1, 2, 3.
    for (int j = 1; j < 3 * transformLevel + 1; j += 3) {
      IntervalEncoder2 intervalEncoder = new IntervalEncoder2(this.numberOfIntervals);
      // All channels' subbands of one level share this encoder and stream, in channel-then-subband
      // order.
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream(102400);
      intervalEncoder.setOutputStream(new BitWriter(byteArray));
      encoderCount = 0;
      int stripHeight = this.stripHeights[(j+2)/3];
      for (int comp = 0; comp < channelsNumber; ++comp) {
        // Skips chroma at the last level (j = 3*transformLevel-2) in reduced-chroma mode, matching
        // the bands cleared in transformChannels().
        if (!channels1_5 || (comp <= 0) || (j <= (transformLevel - 1)*3)){
          for (int subband = 0; subband < 3; ++subband){
            quantTable[comp] = QuantizerTable.getQuantizer(comp, j+subband, channelFactors);
            encoders[encoderCount++] = new SubbandEncoder(this.transformLevel, j+subband,
                                                      quantTable[comp], this.channels[comp],
                                                      this.channelQuantizers[comp], this.width,
                                                      this.height, intervalEncoder, roiMap,
                                                      this.preserveQuantized);
          }
        }
      }
      try {
        // With a strip height, encoders are interleaved over row bands of half that height, so 16
        // gives 8-row passes; an encoder is skipped once y reaches its subband height.
        if (stripHeight == 0) {
          for (int k = 0; k < encoderCount; ++k){
            encoders[k].encode();
            if (this.progressListener != null) {
              this.progressListener.setValue(++step);
            }
          }
        }
        else {
          int strHeight = stripHeight/2;
          for (int y = 0; y < this.height; y += strHeight) {
            for (int k = 0; k < encoderCount; ++k){
              int h = encoders[k].getHeight();
              if (y < h) {
                encoders[k].encode(y, strHeight);
                if (this.progressListener != null) {
                  this.progressListener.setValue(++step);
                }
              }
            }
          }
        }
      }
      catch (Exception exception) {
        exception.printStackTrace(System.out);
      }
      // Flushes the level's pending intervals before the bytes are read from the stream.
      intervalEncoder.encode();
      byte encodedBytes[];
      this.subbandBytes[j/3] = encodedBytes = byteArray.toByteArray();
      if (debug) {
        int quadtreeLength = intervalEncoder.getBitsCount()/8;
        int valueCount = intervalEncoder.getEncodedValuesCount();
        float bitsPerValue = (encodedBytes.length*8.f/valueCount);
        System.out.println("Subband "+j+": encoded length="+encodedBytes.length+
                           "   quad tree length="+quadtreeLength+" ("+
                           (quadtreeLength*100/encodedBytes.length)+"%) "+
                           bitsPerValue+" bpv\n");
      }
    }
    // Keeps the channels as the subband encoders left them, for getQuantizedChannel().
    if (this.preserveQuantized) {
      for (int j = 0; j < 3; ++j) {
        System.arraycopy(this.channels[j], 0, this.quantizedChannels[j], 0, this.channels[j].length);
      }
    }
    if (this.progressListener != null) {
      this.progressListener.reset();
    }
  }

  /**
   * Halves both sides, rounding up, while either is at least 32 and both are at least 2. Example:
   * 100x60 becomes 50x30, then 25x15, and stops with two levels; 20x20 gets none.
   */
  private void computeLevels() {
    levelWidth = width;
    levelHeight = height;
    transformLevel = 0;
    while ((levelWidth >= 32 || levelHeight >= 32) && levelWidth >= 2 && levelHeight >= 2) {
      transformLevel++;
      levelWidth = (levelWidth + 1) / 2;
      levelHeight = (levelHeight + 1) / 2;
    }
  }

  /**
   * Height is rounded up to whole wavelet strips, so rows past the image stay zero in every
   * buffer.
   */
  private void allocateChannels() {
    int nStrips = height/InverseWavelet.STRIP_HEIGHT;
    if (height%InverseWavelet.STRIP_HEIGHT != 0){
      nStrips++;
    }
    int coefLength = nStrips*width*InverseWavelet.STRIP_HEIGHT;
    channels[0] = new float[coefLength];  
    channels[1] = new float[coefLength];
    channels[2] = new float[coefLength];
    if(encodeAlpha && !alphaLossless)
      channels[3] = new float[coefLength];
    channelQuantizers[0] = new int[coefLength];
    channelQuantizers[1] = new int[coefLength];
    channelQuantizers[2] = new int[coefLength];
    if(encodeAlpha && !alphaLossless)
      channelQuantizers[3] = new int[coefLength];
    if (this.preserveQuantized) {
      this.originalChannels[0] = new float[coefLength];
      this.originalChannels[1] = new float[coefLength];
      this.originalChannels[2] = new float[coefLength];
      this.quantizedChannels[0] = new float[coefLength];
      this.quantizedChannels[1] = new float[coefLength];
      this.quantizedChannels[2] = new float[coefLength];
    }

    for (int j = 0; j < this.pixels.length; j++) {
      int p = this.pixels[j];
      // The & 0xff masks remove the sign extension that >> copies in from the alpha bits.
      int alpha = p >> 24 & 0xff,
          r = p >> 16 & 0xff,
          g = p >> 8 & 0xff,
          b = p & 0xff;
      channels[0][j] = r;
      channels[1][j] = g;
      channels[2][j] = b;
      if(encodeAlpha && !alphaLossless)
        channels[3][j] = alpha;
    }
    if (this.progressListener != null) {
      this.progressListener.reset();
    }
  }
  
  /**
   * Computes luma-weighted means of the two chroma channels over every pixel that differs from the
   * top-left one, treated as background. Example: sCr = -600 and denom = 10 give 60, stored as 60
   * | 0x100 = 316. If every pixel matches, 0/0 is NaN and Math.round yields 0.
   */
  private void computeChromaMeans() {
    int bgColor = pixels[0];
    float sY, sCr =0, sCb =0;
	  boolean crNegative = false;
    boolean cbNegative = false;
    float y[], cr[], cb[];
    float denom = 0;
    y = channels[0];
    cr = channels[1];
    cb = channels[2];
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != bgColor) {
        sY = y[i];
        sCr += sY * cr[i];
        sCb += sY * cb[i];
        denom += sY;
      }
    }
    if (sCr < 0) {
      crNegative = true;
    }
    if (sCb < 0) {
      cbNegative = true;
    }
		crMean = Math.round(Math.abs(sCr) / denom);
		if (crMean > 255) {
		  crMean = 255;
		}
		if (crNegative) {
		  crMean |= 0x100;
		}
    cbMean = Math.round(Math.abs(sCb) / denom);
    if (cbMean > 255) {
      cbMean = 255;
    }
		if (cbNegative) {
		  cbMean |= 0x100;
		}
	}

	/**
	 * Applies the wavelet level by level to each coded channel. In single-channel mode only luma
	 * is transformed and chroma is zeroed. Level 1 records its last strip height at index
	 * transformLevel, the slot encode() reads for the last j.
	 */
	private void transformChannels() {
    stripHeights = new byte[transformLevel + 1];
    for (int level = 1; level <= transformLevel; level++){
      InverseWavelet.transform(transformLevel, level, channels[0], width, height);
      if (channelsNumber > 1) {
        InverseWavelet.transform(transformLevel, level, channels[1], width, height);
        InverseWavelet.transform(transformLevel, level, channels[2], width, height);
        if (encodeAlpha && !alphaLossless) {
          InverseWavelet.transform(transformLevel, level, channels[3], width, height);
        }
      }
      // The wavelet reports strip data through static fields, so they are read right after this
      // level's calls.
      if (InverseWavelet.lastStripFlag) {
        stripHeights[transformLevel - level + 1] = (byte)InverseWavelet.lastStripHeight;
      }
    }
    if (oneChannel) {
      Arrays.fill(channels[1], 0.0f);
      Arrays.fill(channels[2], 0.0f);
    }
    // Subbands 3T, 3T-1 and 3T-2 are the three that encode() skips for chroma in this mode.
    if (channels1_5) {
      Rectangle band = QuadtreeSubbandDecoder.getSubband(transformLevel, width, height,
                                                            transformLevel*3);
      clearRegion(channels[1], band);
      clearRegion(channels[2], band);
      band = QuadtreeSubbandDecoder.getSubband(transformLevel, width, height,
                                               transformLevel*3 - 1);
      clearRegion(channels[1], band);
      clearRegion(channels[2], band);
      band = QuadtreeSubbandDecoder.getSubband(transformLevel, width, height,
                                               transformLevel*3 - 2);
      clearRegion(channels[1], band);
      clearRegion(channels[2], band);
    }
    else if (CodecConstants.DISCARD_LAST_HH_CRCB_BANDS){
      if (transformLevel > 0) {
        Rectangle band = QuadtreeSubbandDecoder.getSubband(transformLevel, width, height, transformLevel*3);
        clearRegion(channels[1], band);
        clearRegion(channels[2], band);
      }
    }
  }

  /**
   * The rectangle is in coefficient coordinates with row stride width.
   */
  private void clearRegion(float []channel, Rectangle band) {
    for (int y = band.y, y1 = y+band.height; y < y1; y++) {
      for (int x = band.x, x1 = x+band.width; x < x1; x++) {
        channel[y*width + x] = 0;
      }
    }
  }

  /**
   * Writes a marker, two zero bytes, width, height, a 32-bit total of getTotalSize() plus 12, a
   * 4-bit level count, a 1-bit ROI flag and a 3-bit channel mode. Then come the optional 16-bit
   * ROI strength, the flags and 24 bits of chroma means or zeros: 16 bytes without ROI, 18 with.
   */
  private byte[] buildHeader() throws Exception {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
    BitWriter writer = new BitWriter(byteArray);
    writer.writeBits(0xaf, 8, true);        // header marker
    writer.writeBits(0, 8, true);
    writer.writeBits(0, 8, true);
    writer.writeBits(width, 16, true);
    writer.writeBits(height, 16, true);
    writer.writeBits(getTotalSize()+12, 32, true);
    writer.writeBits(transformLevel, 4, true);
    writer.writeBits((roiBytes == null ? 0 : 1), 1, true);
    if (oneChannel) {
      // Channel mode 1 is single channel, 2 is reduced chroma, and otherwise it is the channel
      // count, 3 or 4.
      writer.writeBits(1, 3, true);       // 1 -- only one channel
    }
    else if (channels1_5) {
      writer.writeBits(2, 3, true);
    }
    else {
      writer.writeBits(channelsNumber, 3, true);
    }
    if(roiBytes != null){
      // Scaled to hundredths, so an enhancement of 1.5 is written as 150.
      writer.writeBits((int)(roiEnhancement*100), 16, true);
    }
    // Stored back into the field, so the flag stays set for later calls.
    headerFlags |= 2;       // flag 2 is always set
    writer.writeBits(headerFlags, 8, true);
    if (oneChannel) {
      // Two nine-bit means plus six padding bits fill the same 24 bits as the else branch.
      writer.writeBits(crMean, 9, true);
      writer.writeBits(cbMean, 9, true);
      writer.writeBits(0, 6, true);
    }
    else {
      writer.writeBits(0, 24, true);
    }
    writer.flush(true);
    return byteArray.toByteArray();
  }

  /**
   * Emits a three-byte prefix (0xaf, 1, 0) then the mask; the RoiMaskEncoder it creates is kept
   * for the Quantizer in encode().
   */
  private  byte[] encodeRoi() {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
    BitWriter writer = new BitWriter(byteArray);
    roiEncoder = new RoiMaskEncoder(roi, width, height, writer, CodecConstants.ROI_SCALE);
    try {
      writer.writeBits(0xaf, 8, true);      // roi marker (1 byte)
      writer.writeBits(1, 8, true);
      writer.writeBits(0, 8, true);
      roiEncoder.encode();
    }
    catch (Exception exception) {
      exception.printStackTrace(System.out);
    }
    int len = byteArray.toByteArray().length;
    if (debug) {
      System.out.println("length of the encoded ROI is "+len+" bytes");
    }
    return byteArray.toByteArray();
  }

  /**
   * Fills rows 0-3 of the static QFactor for subbands 1..3T from channel 0, so the table is shared
   * by every instance and the last one built wins. Index 0 is left untouched and nothing is
   * written when there are no levels.
   */
  private void computeQuantFactors() {
    // The elements of QFactor[] are the factors by which the base
    // value in the QuantizerTable is multiplied. They are derived from
    // the estimated energy of each subband, normalized to 100.

    int count = 3*transformLevel + 1;
    // Version "3" sets a base step of the largest-energy band's range/100 and scales it per band
    // by (Emax/Ej)^p0. The factor is range/step divided by e^(level*p1), then normalised to a
    // maximum of 100. Example: step 2, a band at quarter energy with p0 = 0.4 gets step 3.48;
    // range 100 gives 28.7, and at level 1 with p1 = 1.5 about 6.4.
    if (transformLevel > 0 && this.bitAllocVersion != null &&
        this.bitAllocVersion.equals("3")) {

      SubbandEncoder encoder = new SubbandEncoder(transformLevel, 0, //band
                                                  0, //quant
                                                  channels[0], //channel
                                                  null,
                                                  width, // width
                                                  height, // height
                                                  null, //intervalEncoder
                                                  null, //quantizer
                                                  false
      );

      int maxIndex = -1;
      float maxEnergy = -Float.MAX_VALUE;
      float energy[] = new float[count];
      float bandRange[] = new float[count];
      for (int j = 1; j < count; j++) {
        float value = encoder.subBandAverageEnergy(j);
        energy[j] = value;
        if (value > maxEnergy) {
          maxEnergy = value;
          maxIndex = j;
        }
        bandRange[j] = encoder.subBandRange(j);
      }
      float delta0 = bandRange[maxIndex]/100;
      float maxEnergyValue = energy[maxIndex];
      float maxQFactor = -Float.MAX_VALUE;
      for (int j = 1; j < count; j++) {
        float bandEnergy = energy[j];
        float deltaj = delta0*(float)Math.pow(maxEnergyValue/bandEnergy, bitAllocPower0);
        float factor = bandRange[j]/deltaj;
        int level = (j - 1) / 3;
        factor /= Math.pow(Math.E, level*bitAllocPower1);
        QuantizerTable.QFactor[0][j] = factor;
        if (factor > maxQFactor) {
          maxQFactor = factor;
        }
      }
      for (int j = 1; j < count; j++) {
        double factor = QuantizerTable.QFactor[0][j]*100/maxQFactor;
        QuantizerTable.QFactor[0][j] = factor;
        QuantizerTable.QFactor[1][j] = factor;
        QuantizerTable.QFactor[2][j] = factor;
        QuantizerTable.QFactor[3][j] = factor;
      }
    }
    else {
      // Otherwise each factor is the band's average energy, optionally raised to ENERGY_POWER, as
      // a percentage of the largest.
      SubbandCoder coder = new SubbandCoder(transformLevel, 0, channels[0], width, height, null, null);
      float maxEnergy = -Float.MAX_VALUE;
      float energy[] = new float[count];
      for (int j = 1; j < count; j++) {
        float value = coder.subBandAverageEnergy(j, false);
        if (CodecConstants.ENERGY_POWER != 1.0f) {
          value = (float)Math.pow(value, CodecConstants.ENERGY_POWER);
        }
        energy[j] = value;
        if (value > maxEnergy) {
          maxEnergy = value;
        }
      }
      for (int j = 1; j < count; j++) {
        float value = energy[j];
        float factor = value*100/maxEnergy;
        QuantizerTable.QFactor[0][j] = factor;
        QuantizerTable.QFactor[1][j] = factor;
        QuantizerTable.QFactor[2][j] = factor;
        QuantizerTable.QFactor[3][j] = factor;
      }
    }
  }

  /**
   * Block 0 is header plus seed, then ROI and alpha if present, then one block per level with a
   * three-byte prefix. Byte 1 of that prefix is the block's index in the array, not the level;
   * with ROI, alpha and two levels it reads 3 and 4.
   */
  public byte [][]getDataBlocks() throws Exception {
    int nBlocks = transformLevel+1;
    if(roiBytes != null){
      nBlocks++;
    }
    if(alphaBytes != null){
      nBlocks++;
    }
    byte [][]block = new byte[nBlocks][];
    // Header:
    headerBytes = buildHeader();
    // first block: header + seed image
    block[0] = new byte[headerBytes.length+seedBytes.length];
    System.arraycopy(headerBytes, 0, block[0], 0, headerBytes.length);
    System.arraycopy(seedBytes, 0, block[0], headerBytes.length, seedBytes.length);
    byte[] currentBlock;
    int nextLevel = 1;
    if(roiBytes != null){
      block[nextLevel] = roiBytes;
      nextLevel++;
    }
    if(alphaBytes != null){
      block[nextLevel] = alphaBytes;
      nextLevel++;
    }
    for (int j = 0; j < transformLevel; ++j){
      int len = 3;  // block marker (0xaf) + level + h of the last strip
      len += subbandBytes[j].length;
      currentBlock = block[nextLevel] = new byte[len];
      currentBlock[0] = (byte)0xaf;
      currentBlock[1] = (byte)nextLevel;
      // Level j+1 here matches the stripHeights index encode() used for subbandBytes[j].
      currentBlock[2] = this.stripHeights[j+1];
      int offset = 3;
      System.arraycopy(subbandBytes[j], 0, currentBlock, offset, subbandBytes[j].length);
      offset += subbandBytes[j].length;
      nextLevel++;
    }
    return block;
  }

  /**
   * Truncates toward zero rather than rounding: 0.4987 with two digits becomes 49 hundredths,
   * 0.49.
   */
  private float roundTo(float value, int digits) {
    double m = Math.pow(10.0, digits);
    return (float)((int)(value * m)/m);
  }
}
