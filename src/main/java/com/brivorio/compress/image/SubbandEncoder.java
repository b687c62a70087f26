/*
 * Encodes one subband of a row-major float coefficient matrix whose rectangle comes from
 * QuadtreeSubbandDecoder.getSubband. computeQuantization finds the subband's largest magnitude and
 * configures a private Quantizer copy with min 0 and that max. It then fills the shared level
 * array quav, optionally overwriting the floats with their levels. writeQuantizerParams then emits
 * the quantizer header. encodeBlock recursively splits the rectangle, writing bit flags for which
 * parts hold nonzero levels and the levels at single cells.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;

import java.awt.Rectangle;
import java.io.DataOutputStream;

/**
 *                    1. =   LL(0)  HL(0)
 *                       LH(0)  HH(0)
 *                    
 *                    2. =   LL(1)  HL(1)   HL(0)
 *                           LH(1)  HH(1)
 *                           LH(0)        HH(0)
 * 
 * LL(k-1) is always at the left upper corner of the LL(k)
 */
public class SubbandEncoder {
   private boolean preserveQuantized;
   /**
    * Static, so it is shared by every instance. Coefficients with magnitude under it become level
    * 0 before reaching the quantizer.
    */
   static float zeroThreshold = 1.f;
   private int width, height;   // dimensions of the full matrix
   private float[] coefficients;
   private IntervalEncoder2 bitWriter;
   private int subbandIndex;         // index of the current subband
   private int quantIndex;           // quantization
   private Rectangle subband; // current subband bounds
   private int transformLevel;
   private BitWriter bitStream;
   private boolean unusedFlag = false;
   private int unusedCounter = 0;
   private float maxMagnitude;
   private int rowBuffer[], colBuffer[];
   /**
    * Same layout and size as coefficients; only this subband's cells are written here.
    */
   public int[] quav;
   public Quantizer quantizer;

   public SubbandEncoder(int transformLevel, int subbandIndex, int quantIndex, float[] waveletCoef, int[] quav,
   int w, int h, IntervalEncoder2 i, Quantizer quantizerSource, boolean PRESERVE_QUANTIZED_CHANNELS) {
      this.transformLevel = transformLevel;
      this.subbandIndex = subbandIndex;
      this.quantIndex = quantIndex;
      this.coefficients = waveletCoef;
      this.width = w; this.height = h;
      this.bitWriter = i;
      if (bitWriter != null) bitStream = bitWriter.getBitStream();
      // Copying keeps the min, max and factor set below from touching the source; with a null
      // source, encoding fails on the null quantizer.
      if (quantizerSource != null) this.quantizer = new Quantizer(quantizerSource);
      this.preserveQuantized = PRESERVE_QUANTIZED_CHANNELS;
      this.quav = quav;
      subband = QuadtreeSubbandDecoder.getSubband(transformLevel, w, h, subbandIndex);
   }

   public int getHeight() { return subband.height; }
   public int getWidth() { return subband.width; }
   /**
    * Header: an 8-bit factor, then min and max each scaled by 1000, rounded and written in 24
    * bits; for example, max 12.3456 is written as 12346.
    */
   private void writeQuantizerParams() throws Exception {
      bitWriter.putBits((int)quantizer.getQuantizingFactor(), 8);
      bitWriter.putBits(Math.round(quantizer.getMin()*1000), 24);
      bitWriter.putBits(Math.round(quantizer.getMax()*1000), 24);
      
   }
   /**
    * Row-by-row entry point: the call with row0 0 quantizes the whole subband and writes the
    * header, so it must come first. Every call starts a fresh block tree over its rows.
    */
   public void encode(int row0, int nRows) throws Exception {
      if (row0 == 0) {
         computeQuantization(subbandIndex, quantIndex);
         writeQuantizerParams();
      }   
      encodeBlock(true, subband.x, subband.y+row0, subband.width, nRows);
   }

   public void encode() throws Exception {
      DataOutputStream data = null;
      int nPairs = 0;
      
      computeQuantization(subbandIndex, quantIndex);
      writeQuantizerParams();
      encodeBlock(true, subband.x, subband.y, subband.width, subband.height);
   }

   void computeQuantization(int subbandIndex, int quantIndex) {
      Rectangle subband = getSubband(subbandIndex);
      float minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
      int x1 = subband.x+subband.width, y1 = subband.y+subband.height;
       
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            if (v < minV) minV = v;
            if (v > maxV) maxV = v;
         } 
      }
      // With min fixed at 0, the quantizer scales magnitudes over 0..maxMagnitude.
      maxMagnitude = Math.max(Math.abs(minV), Math.abs(maxV));

      float min = 0.f;
      quantizer.setMin(min);
      quantizer.setMax(maxMagnitude); 
      quantizer.setQuantizingFactor(quantIndex);
      x1 = subband.x+subband.width; y1 = subband.y+subband.height;
       
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            int qv;
            // Example with zeroThreshold 1: v 0.7 gives level 0, whatever the quantizer would
            // return.
            if (v < zeroThreshold && v > -zeroThreshold) qv = 0;
            else qv = quantizer.quantize(subbandIndex, x-subband.x, y-subband.y, v);
            quav[y*width + x] = qv;
            if (preserveQuantized) {
               // Makes later statistics on coefficients operate on integer levels rather than the
               // original values.
               coefficients[y*width + x] = qv;
            }
         } 
      }
   }


   /**
    * A single cell writes its level. Tall blocks (w 1 or h >= 2w) split top/bottom and wide ones
    * split left/right, each with a 2-bit flag code; other blocks split into four quadrants with a
    * 4-bit code. The first half takes the extra row or column, so h 5 splits 3/2, and only flagged
    * parts are recursed into.
    */
   void encodeBlock(boolean allOnes, int x0, int y0, int w, int h) throws Exception {
      if (w == 1 && h == 1) {
         bitWriter.put(quav[y0*width + x0]);
         return;
      }   
      // Integer ratios: a 3x5 block gives h/w 1 and w/h 0, so it falls through to the quadrant
      // split.
      if (w == 1 || h/w >= 2)  { // cut horizontally into two pieces
         int h1 = (h+1)/2, h2 = h-h1;
         int y1 = y0+h1;
         int b0 = blockSignificance(x0, y0, w, h1);
         int b1 = blockSignificance(x0, y1, w, h2);
         int code = (b0 << 1) | b1;
         bitWriter.putBits(code, 2);
         if (b0 == 1) encodeBlock(false, x0, y0, w, h1);
         if (b1 == 1) encodeBlock(false, x0, y1, w, h2);          
      }   
      else if (h == 1 || w/h >= 2)  { // cut vertically into two pieces
         int w1 = (w+1)/2, w2 = w-w1;
         int x1 = x0+w1;
         int b0 = blockSignificance(x0, y0, w1, h);
         int b1 = blockSignificance(x1, y0, w2, h);
         int code = (b0 << 1) | b1;
         bitWriter.putBits(code, 2);
         if (b0 == 1) encodeBlock(false, x0, y0, w1, h);
         if (b1 == 1) encodeBlock(false, x1, y0, w2, h);          
      }   
      else {
         int w1 = (w+1)/2, w2 = w-w1;
         int h1 = (h+1)/2, h2 = h-h1;
         int x1 = x0+w1,   y1 = y0+h1;
         int b0 = blockSignificance(x0, y0, w1, h1);
         int b1 = blockSignificance(x1, y0, w2, h1);
         int b2 = blockSignificance(x0, y1, w1, h2);
         int b3 = blockSignificance(x1, y1, w2, h2);
         int code = (b0 << 3) | (b1 << 2) | (b2 << 1) | b3;
         // While every ancestor quadrant split had all four parts nonzero, code 15 costs one bit,
         // and any other code costs a 0 bit plus 4 bits. Once a zero part appears, allOnes stays
         // false for that subtree; binary splits always pass false.
         if (allOnes) {
            if (code == 15) bitWriter.putBits(1, 1);
            else {
               bitWriter.putBits(0, 1);
               bitWriter.putBits(code, 4);
            }   
         }   
         else bitWriter.putBits(code, 4);
         allOnes &= code == 15;
         if (b0 == 1) encodeBlock(allOnes, x0, y0, w1, h1);
         if (b1 == 1) encodeBlock(allOnes, x1, y0, w2, h1);
         if (b2 == 1) encodeBlock(allOnes, x0, y1, w1, h2);
         if (b3 == 1) encodeBlock(allOnes, x1, y1, w2, h2);
      }
   }
   
   /**
    * Returns 1 at the first nonzero level found, 0 if the block is all zero.
    */
   private int blockSignificance(int x0, int y0, int w, int h) {
      for (int y = y0; y < y0+h; y++)
         for (int x = x0; x < x0+w; x++)
            if (quav[y*width + x] != 0) return 1;
      return 0;      
   }
   public Rectangle getSubband(int subbandIndex) {
      return QuadtreeSubbandDecoder.getSubband(transformLevel, width, height, subbandIndex);
   }
   public float getSubbandElement(Rectangle subband, int i, int j) {
      int x = subband.x + i;
      int y = subband.y + j;
      return coefficients[y*width + x];
   }
   /**
    * Plain sum of squares, without normalization.
    */
   public float subBandEnergy(int subbandIndex) {
      Rectangle subband = getSubband(subbandIndex);
      float s = 0, min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
      for (int y = subband.y; y < subband.y+subband.height; y++) {
         for (int x = subband.x; x < subband.x+subband.width; x++) {
            float w = coefficients[y * width + x];
            s += w*w;
            if (w < min) min = w;
            if (w > max) max = w;
         }
      }     
      return s;
   }
   public float subBandAverageEnergy(int subbandIndex) {
      Rectangle subband = getSubband(subbandIndex);
      return subBandEnergy(subbandIndex)/(subband.width * subband.height);
   }
   public float subBandMean(int subbandIndex) {
      Rectangle subband = getSubband(subbandIndex);
      float s = 0;
      for (int y = subband.y; y < subband.y+subband.height; y++) {
         for (int x = subband.x; x < subband.x+subband.width; x++) {
            float w = coefficients[y * width + x];
            s += w;
         }
      }
      return s/(subband.width * subband.height);
   }
   /**
    * Population variance around the caller-supplied mean.
    */
   public float subBandVariance(int subbandIndex, float mean) {
      Rectangle subband = getSubband(subbandIndex);
      float s = 0;
      for (int y = subband.y; y < subband.y+subband.height; y++) {
         for (int x = subband.x; x < subband.x+subband.width; x++) {
            float w = coefficients[y * width + x] - mean;
            s += w*w;
         }
      }
      return s/(subband.width * subband.height);
   }
   public float subBandRange(int subbandIndex) {
      Rectangle subband = getSubband(subbandIndex);
      float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
      for (int y = subband.y; y < subband.y+subband.height; y++) {
         for (int x = subband.x; x < subband.x+subband.width; x++) {
            float w = coefficients[y * width + x];
            if (w < min) min = w;
            if (w > max) max = w;
         }
      }
      // Largest magnitude, matching maxMagnitude for the same subband.
      return Math.max(Math.abs(min), Math.abs(max));
   }
   /**
    * Returns the shared array itself, so the caller sees later writes.
    */
   public int[] getQuantizedCoeffs() { return quav; }
}
