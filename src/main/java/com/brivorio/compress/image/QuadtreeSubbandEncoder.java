/*
 * Quantizes one wavelet subband in place and writes it as a quadtree-coded stream, the counterpart
 * of QuadtreeSubbandDecoder. encode runs quantizeSubband, which replaces each coefficient in quav
 * with its Quantizer2 value (ROI-aware when a mask is given). It then writes the quantization step
 * and any noise histogram, then recursively flags which halves or quarters hold nonzero values and
 * emits each leaf it reaches through IntervalEncoder2. The split rules mirror the decoder's, so
 * the two must change together. With WAVELET_NOISE above 1, coefficients are only summarized as a
 * noise distribution and no quadtree is written. TEST is static, so setTestMode affects every
 * instance.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;

import java.awt.Rectangle;

public class QuadtreeSubbandEncoder
{
  public static boolean TEST = false;
  public int WAVELET_NOISE = 0;

  /**
   * quantizedValue starts as the quantizing factor but is overwritten per coefficient as a scratch
   * value in quantizeSubband.
   */
  private int subbandIndex, quantizedValue, imageWidth, imageHeight, waveletWidth, waveletLevel;
  public int quav[];
  private BitWriter bitStream;
  private IntervalEncoder2 bitWriter;
  private Quantizer2 quantizerObject;
  private boolean enabled = false;
  // ovo delovati kao rectangle strukturu za subband
  private Rectangle subband;

  /**
   * Bins cover values -500..500, stored at value+500.
   */
  private int histogram[] = new int[1001];
  private int noiseDistribution[];
  private int noiseMin, noiseMax;

  private RoiMaskEncoder roiMask;
  private int roiEnhancement;

  // Wavelet level in wavelet pyramide
  public QuadtreeSubbandEncoder(int waveletLevel,
                                int subbandIndex,
                                int quantizingFactor,
                                int[] quav,
                                int width,
                                int height,
                                int waveletWidth,
                                IntervalEncoder2 bitWriter,
                                RoiMaskEncoder roiMask,
                                int roiEnhancement,
                                int roiScale)
  {
    this.waveletLevel = waveletLevel;
    this.subbandIndex = subbandIndex;
    quantizedValue = quantizingFactor;
    imageWidth = width;
    imageHeight = height;
    this.waveletWidth = waveletWidth;
    this.bitWriter = bitWriter;
    if (bitWriter != null)
      bitStream = bitWriter.getBitStream();
    this.quav = quav;
    this.roiMask = roiMask;
    this.roiEnhancement = roiEnhancement;

    // This constructor finds the subband by its index in the pyramid; the other takes an explicit
    // rectangle.
    subband = QuadtreeSubbandDecoder.getSubband(waveletLevel, imageWidth, imageHeight,
                                                subbandIndex);
    quantizerObject = new Quantizer2(quantizingFactor, roiScale,
                                      roiMask, roiEnhancement);
  }

  // W,H are dimensions of subband, Wwidth is distance
  public QuadtreeSubbandEncoder(int quantizingFactor,
                                int[] quav,
                                int xOffset,
                                int yOffset,
                                int width,
                                int height,
                                int waveletWidth,
                                IntervalEncoder2 bitWriter,
                                RoiMaskEncoder roiMask,
                                int roiEnhancement,
                                int roiScale)
  {
    quantizedValue = quantizingFactor;
    imageWidth = width;
    imageHeight = height;
    this.waveletWidth = waveletWidth;
    this.bitWriter = bitWriter;
    if (bitWriter != null)
      bitStream = bitWriter.getBitStream();
    this.quav = quav;
    this.roiMask = roiMask;
    // The rectangle is given directly here, so waveletLevel and subbandIndex stay 0, and
    // getSubband(int) works from level 0.
    subband = new Rectangle(xOffset, yOffset, width, height);
    quantizerObject = new Quantizer2(quantizingFactor, roiScale,
                                      roiMask, roiEnhancement);
  }

  public void setTestMode(boolean test) {
    TEST = test;
  }

  public int getHeight() {
    return subband.height;
  }

  public int getWidth() {
    return subband.width;
  }

  public int[] getWaveltNoiseDistribution() {
    return noiseDistribution;
  }

  public Rectangle getSubband() {
    return subband;
  }

  public void setWaveletNoise(int WAVELET_NOISE) {
    this.WAVELET_NOISE = WAVELET_NOISE;
  }

  void writeNoiseDistribution() throws Exception {
    if (TEST)
      System.out.println("SubbandEncoderQuadtreeJWL " +
                         "this.quantizer.getQuantizationStep()=" +
                         quantizerObject.getQuantizationStep());

    // Layout: the step, then, only if a noise distribution was built, its lower and upper bounds,
    // its length and one percentage per bin, each in 8 bits.
    bitWriter.putBits(quantizerObject.getQuantizationStep(), 8);
    if (noiseDistribution != null) {
      bitWriter.putBits(noiseMin, 8);
      if (TEST)
        System.out.println("SubbandEncoderQuadtreeJWL noiseMin=" +
                           noiseMin);
      bitWriter.putBits(noiseMax, 8);
      if (TEST)
        System.out.println("SubbandEncoderQuadtreeJWL noiseMin=" +
                           noiseMax);
      bitWriter.putBits(noiseDistribution.length, 8);      
      for (int i=0; i<noiseDistribution.length; i++) {
        bitWriter.putBits(noiseDistribution[i], 8);
        if (TEST)
          System.out.println("SubbandEncoderQuadtreeJWL noiseDistr=" +
                       noiseDistribution[i]);
      }
    }
  }

  void quantizeSubband()
  {
    int xMin = subband.x;
    int yMin = subband.y;
    int xMax = xMin + subband.width;
    int yMax = yMin + subband.height;

    for (int y = yMin; y < yMax; y++) {
      for (int x = xMin; x < xMax; x++) {
        if (roiMask == null) {
          // quav is the whole pyramid, so rows are strided by waveletWidth; the ROI form takes
          // coordinates relative to the subband origin.
          quantizedValue = quantizerObject.quantize(quav[y*waveletWidth + x]);
        }
        else {
          quantizedValue = quantizerObject.quantize(x - subband.x, y - subband.y,
                                       quav[y*waveletWidth + x]);
        }

        // Mode 1 quantizes normally but records the original values of coefficients that quantize
        // to zero. Modes above 1 ignore the quantizer and round-divide by WAVELET_NOISE instead:
        // with 4, 7 gives (7+2)/4 = 2 and -7 gives -2. The result is clamped into the histogram,
        // and continue leaves quav holding the original coefficient.
        if (WAVELET_NOISE > 0) {
          if (WAVELET_NOISE > 1) {
            quantizedValue = quav[y*waveletWidth + x];
            if (quantizedValue >= 0)
              quantizedValue = (quantizedValue + WAVELET_NOISE/2)/WAVELET_NOISE;
            else
              quantizedValue = -(-quantizedValue + WAVELET_NOISE/2)/WAVELET_NOISE;
            histogram[Math.max(-500, Math.min(500, quantizedValue)) + 500] ++;
            continue;
          }
          else if (quantizedValue == 0)
            histogram[quav[y*waveletWidth + x] + 500] ++;
        }
        quav[y*waveletWidth + x] = quantizedValue;
      }
    }

    // The distribution is only built when noise mode is on, so noiseDistribution stays null
    // otherwise and writeNoiseDistribution writes just the step.
    if (WAVELET_NOISE > 0) {
      computeNoiseDistribution();
    }
  }

  /**
   * Finds the lowest and highest filled bins, turns each count into a rounded percentage of the
   * total, shifts the bounds back to signed values, and trims edge bins that rounded to 0%.
   * Example: counts -1:2, 0:996, 1:2 give 0,100,0, which trims to [100] with noiseMin = noiseMax =
   * 0.
   */
  private void computeNoiseDistribution() {
    for (int i=1000; i>=0; i--) {
      if (histogram[i] > 0) {
        noiseMax = i;
        break;
      }
    }

    for (int i=0; i<1001; i++) {
      if (histogram[i] > 0) {
        noiseMin = i;
        break;
      }
    }

    int total = 0;
    for (int i=noiseMin; i<=noiseMax; i++) {
      total += histogram[i];
    }

    noiseDistribution = new int[noiseMax - noiseMin + 1];
    int sum = 0;
    for (int i=0; i<noiseDistribution.length; i++) {
      noiseDistribution[i] = (int) Math.round(100.0 * histogram[noiseMin + i]/total);
      sum += noiseDistribution[i];
    }

    noiseMin -= 500;
    noiseMax -= 500;

    int start = 0;
    for (int i=0; i < noiseDistribution.length && noiseDistribution[i] == 0; i++)
      start++;
    int end = noiseDistribution.length - 1;
    int noiseEnd = 0;
    for (int i=end; i >= start && noiseDistribution[i] == 0; i--) {
      end--;
      noiseEnd++;
    }
    noiseMin += start;
    noiseMax -= noiseEnd;

    int vartmp[] = new int[end-start+1];
    for (int i=0; i<vartmp.length; i++) {
      vartmp[i] = noiseDistribution[start + i];
    }
    noiseDistribution = vartmp;
  }

  public void encode() throws Exception
  {
    if (TEST)
      System.out.println("SubbandEncoderQuadtreeJWL.encode: " +
                         subband.x + " " +
                         subband.y + " " +
                         subband.width + " " +
                         subband.height);
    quantizeSubband();
    writeNoiseDistribution();
    // The quadtree is written only in modes 0 and 1; mode 2 and above send only the noise summary.
    if (WAVELET_NOISE <= 1) {
      encodeQuadtree(true, subband.x, subband.y, subband.width, subband.height);
    }
  }

  void encodeQuadtree(boolean allOnes, int xStart, int yStart, int width, int height) throws Exception
  {
    if (TEST) {
      System.out.println("encode " +
                         xStart + " " +
                         yStart + " " +
                         width + " " +
                         height);
    }


    // Repeats encode's guard so that direct calls in high noise mode write nothing.
    if (WAVELET_NOISE > 1)
      return;

    if((width == 1) && (height == 1))
    {
      // A 1x1 region is reached only when its parent flagged it nonzero, or when the whole subband
      // is a single coefficient.
      int currPv = quav[yStart*waveletWidth + xStart];
      if (TEST)
        System.out.println("put " + currPv);
      bitWriter.put(currPv);
    }
    else if((width != 1) && ((height/width) < 2))
    {
      // It's less than two times taller, but
      // maybe it's fat enough to be split on width anyway.
      if((height != 1) && ((width/height) < 2))
      {
        int widthLeft = (width+1)/2;
        int widthRight = width-widthLeft;
        int heightTop = (height+1)/2;
        int heightBottom = height-heightTop;
        int xStart2 = xStart+widthLeft;
        int yStart2 = yStart+heightTop;
        int b0 = hasNonZero(xStart,yStart,widthLeft,heightTop);
        int b1 = hasNonZero(xStart2,yStart,widthRight,heightTop);
        int b2 = hasNonZero(xStart,yStart2,widthLeft,heightBottom);
        int b3 = hasNonZero(xStart2,yStart2,widthRight,heightBottom);

		// Bit order 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right matches the order in
		// which the decoder reads and recurses.
		int qqq = (b0 << 3)|(b1 << 2)|(b2 << 1)|b3;
        // Under the all-ones shortcut a full mask costs one bit, and any other mask costs 1+4
        // bits.
        if(allOnes) {
          if (qqq == 0xf) {
            bitWriter.putBits(1, 1);
          } else {
            bitWriter.putBits(0, 1);
            bitWriter.putBits(qqq, 4);
          }
        }
        else
          bitWriter.putBits(qqq, 4);
        // This parses as (allOnes && qqq == 0xf) ? true : false, so children keep the shortcut
        // only if this node and every ancestor had all four quarters nonzero.
        allOnes = allOnes && (qqq == 0xf)?true:false;

        if(b0 == 1)
          encodeQuadtree(allOnes, xStart,yStart,widthLeft,heightTop);

        if(b1 == 1)
          encodeQuadtree(allOnes, xStart2,yStart,widthRight,heightTop);

        if(b2 == 1)
          encodeQuadtree(allOnes, xStart,yStart2,widthLeft,heightBottom);

        if(b3 == 1)
          encodeQuadtree(allOnes, xStart2,yStart2,widthRight,heightBottom);
      }
      else // (height == 1) || (width/height) >= 2
      {
        // Wide or single-row regions send a 2-bit mask (2 left, 1 right), and their children never
        // use the shortcut.
        int width_left = (width+1)/2;
        int width_right = width-width_left;
        int xStart2 = xStart+width_left;
        int b0 = hasNonZero(xStart,yStart,width_left,height);
        int b1 = hasNonZero(xStart2,yStart,width_right,height);
	    int qqq = (b0 << 1)|b1;
        bitWriter.putBits(qqq, 2);

        if(b0 == 1) {
          encodeQuadtree(false, xStart,yStart,width_left,height);
        }

        if(b1 == 1) {
          encodeQuadtree(false, xStart2,yStart,width_right,height);
        }
      }
    }
    else // (width == 1) || (height/width) >= 2
    {
      int heightTop = (height+1)/2;
      int heightBottom = height-heightTop;
      int yStart2 = yStart+heightTop;
      int b0 = hasNonZero(xStart,yStart,width,heightTop);
      int b1 = hasNonZero(xStart,yStart2,width,heightBottom);
      int qqq = (b0 << 1)|b1;
      bitWriter.putBits(qqq, 2);

      if(b0 == 1) {
        encodeQuadtree(false, xStart,yStart,width,heightTop);
      }

      if(b1 == 1) {
        encodeQuadtree(false, xStart,yStart2,width,heightBottom);
      }
    }
  }

  /**
   * Returns 1 at the first nonzero coefficient and 0 if none is found, scanning rows with the
   * pyramid stride.
   */
  private int hasNonZero(int xStart, int yStart, int width, int height)
  {
    int yEnd = yStart + height;
    int xEnd = xStart + width;
    for(int y = yStart; y < yEnd; y++)
    {
      for(int x = xStart; x < xEnd; x++)
      {
        if(quav[y*waveletWidth + x] != 0)
        {
          return 1;
        }
      }
    }
    return 0;
  }
  /**
   * Uses the level and image size from the constructor, so it is meaningful only for an encoder
   * built by subband index.
   */
  public Rectangle getSubband(int sb) {
    return QuadtreeSubbandDecoder.getSubband(waveletLevel, imageWidth, imageHeight, sb);
  }

}
