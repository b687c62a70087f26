/*
 * Decodes the quantized coefficients of one wavelet subband from a bit stream into a shared float
 * array. The constructor reads a header (quantization factor, plus a min and max stored as
 * integers scaled by 1000) into its own WaveletQuantizer, and finds the subband rectangle with
 * getSubband. decode walks the same recursive split as QuadtreeSubbandEncoder: each region reads
 * flag bits naming which halves or quarters hold nonzero values, and only those are visited. Each
 * 1x1 region takes one value from the StreamDecoder and dequantizes it, with ROI coordinates when
 * the quantizer has an ROI. Coefficients that are never reached keep whatever the array already
 * held.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.StreamDecoder;

import java.awt.Rectangle;
import java.io.IOException;

public class QuadtreeSubbandDecoder
{

  private float[] coefficients;
  private int width;
  private int height;
  private int transformLevel;
  private StreamDecoder source;
  private BitReader bitReader;

  private WaveletQuantizer dequantizer;
  private int subbandIndex;
  private Rectangle subband;
  private int level = 1;
  private int stripY = 0;
  private boolean roiEnabled = false;


  public QuadtreeSubbandDecoder(int transformLevel, int subbandIndex,
                                float[] coef, int width, int height,
                                StreamDecoder source,
                                WaveletQuantizer quant) throws IOException {
    this.transformLevel = transformLevel;
    this.subbandIndex = subbandIndex;
    this.coefficients = coef;
    this.width = width;
    this.height = height;

    this.source = source;
    if (source != null) {
      this.bitReader = source.getBitStream();
    }
    dequantizer = new WaveletQuantizer(quant);
    roiEnabled = quant.hasRoi();
    subband = getSubband(subbandIndex);

    // The header is read in the constructor, so it consumes its bits before any decode call;
    // bitReader is only set for a non-null source.
    readHeader();
  }

  public void decode() throws IOException {
    decodeQuadtree(true, subband.x, subband.y, subband.width, subband.height);
  }

   public void setLevel(int level) {
     this.level = level;
   }

   public void setStripY(int y) {
     stripY = y;
   }

  private void readHeader() throws IOException {
    int quantizationFactor = bitReader.readBits(8);
    int minInt = bitReader.readBits(24);
    int maxInt = bitReader.readBits(24);

    dequantizer.setQuantizingFactor(quantizationFactor);
    // Min and max arrive as 24-bit integers in thousandths, so 12345 becomes 12.345.
    float min = (float) minInt/1000.0F;
    dequantizer.setMin(min);
    float max = (float) maxInt/1000.0F;
    dequantizer.setMax(max);
  }

  /**
   * A roughly square region (neither side at least twice the other in integer division) splits
   * four ways, and the left and top parts get the odd pixel: a 7x5 region splits into 4x3, 3x3,
   * 4x2 and 3x2. Wide or single-row regions split left/right, and tall or single-column regions
   * split top/bottom. These rules must match the encoder exactly, because the bits carry no sizes.
   */
  private final void decodeQuadtree(boolean allOnes, int xStart, int yStart, int width, int height) throws IOException {
    if((width == 1) && (height == 1)) {
      int currPv = source.decodeData(true);
      float value;
      if (roiEnabled)
        value = dequantizer.dequantizeROI(xStart - subband.x,
                                          yStart - subband.y + stripY,
                                          currPv);
      else
        value = dequantizer.dequantize(currPv);
      // The index uses the field this.width, which is the full array row stride, not the region
      // width parameter that shadows it.
      coefficients[yStart*(this.width) + xStart] = (float) value;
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

		int qqq;
        // While every enclosing four-way split had all quarters nonzero, a single 1 bit stands for
        // mask 0xf. A 0 bit is followed by the explicit 4-bit mask and turns the shortcut off for
        // this subtree; two-way splits always pass false.
        if(allOnes) {
          if (bitReader.readBit() == 1) {
            qqq = 0xf;
          } else {
            allOnes = false;
            qqq = bitReader.readBits(4);
          }
        }
        else
          qqq = bitReader.readBits(4);

        // Mask bit 8 is top-left, 4 top-right, 2 bottom-left and 1 bottom-right; the recursion
        // order must match the encoder because the bits are read in sequence.
        if((qqq &0x8) != 0)
          decodeQuadtree(allOnes, xStart,yStart,widthLeft,heightTop);
        if((qqq &0x4) != 0)
          decodeQuadtree(allOnes, xStart2,yStart,widthRight,heightTop);
        if((qqq &2) != 0)
          decodeQuadtree(allOnes, xStart,yStart2,widthLeft,heightBottom);
        if((qqq &0x1) != 0)
          decodeQuadtree(allOnes, xStart2,yStart2,widthRight,heightBottom);
      }
      else // (height == 1) || (width/height) >= 2
      {
        int widthLeft = (width+1)/2;
        int widthRight = width-widthLeft;
        int xStart2 = xStart+widthLeft;
        int qqq = bitReader.readBits(2);
        if((qqq &0x2) != 0)
          decodeQuadtree(false, xStart,yStart,widthLeft,height);
        if((qqq &0x1) != 0)
          decodeQuadtree(false, xStart2,yStart,widthRight,height);
      }
    }
    else // (width == 1) || (height/width) >= 2
    {
      int heightTop = (height+1)/2;
      int heightBottom = height-heightTop;
      int yStart2 = yStart+heightTop;
      int qqq = bitReader.readBits(2);
      if((qqq&0x2) != 0)
        decodeQuadtree(false, xStart,yStart,width,heightTop);
      if((qqq&0x1) != 0)
        decodeQuadtree(false, xStart,yStart2,width,heightBottom);
    }
  }
  public Rectangle getSubband(int sb) {
    return getSubband(transformLevel, width, height, sb);
  }

  /**
   * Subbands are numbered from the finest level down. 3*transformLevel is the bottom-right
   * quadrant, the next index is bottom-left, then top-right; the top-left quadrant is then halved
   * and numbering goes on inside it, and 0 is the final low-pass block. For an 8x8 image at level
   * 2: 6 is (4,4,4,4), 5 is (0,4,4,4), 4 is (4,0,4,4), 3 is (2,2,2,2), 2 is (0,2,2,2), 1 is
   * (2,0,2,2) and 0 is (0,0,2,2). Indices outside that range return null.
   */
  public static Rectangle getSubband(int transformLevel, int width, int height, int sb) {
    int widthLeft = (width+1)/2;
    int widthRight = width-widthLeft;
    int heightTop = (height+1)/2;
    int heightBottom = height-heightTop;
       
    int lvl = 3*transformLevel;

    int xStart = widthLeft;
    int yStart = heightTop;

    do {
      if(lvl == sb) {
        return new Rectangle(xStart, yStart, widthRight, heightBottom);
      }

      xStart = 0;
      if(--lvl == sb) {
        return new Rectangle(xStart, yStart, widthLeft, heightBottom);
      }

      yStart = 0;
      xStart = widthLeft;
      if(--lvl == sb) {
        return new Rectangle(xStart, yStart, widthRight, heightTop);
      }
      if((lvl == 1) && (sb == 0)) {
        return new Rectangle(0, 0, widthLeft, heightTop);
      }
      // The right and bottom remainders are taken before the left and top sizes are overwritten,
      // because they depend on the old values.
      widthRight = widthLeft-(widthLeft+1)/2;
      widthLeft = (widthLeft+1)/2;
      heightBottom = heightTop-(heightTop+1)/2;
      heightTop = (heightTop+1)/2;
      xStart = widthLeft;
      yStart = heightTop;
    } while(--lvl > 0);
    return null;
  }
}
