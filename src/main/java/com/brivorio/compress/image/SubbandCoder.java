/*
 * Works on one row-major float matrix of wavelet coefficients, width by height, shared with the
 * caller. getSubband maps a subband index to its rectangle. encode scales each coefficient in that
 * rectangle against the subband's largest magnitude into a level in -q..q and applies a dead zone.
 * It then writes each nonzero level, preceded by the count of zeros before it, to the first
 * interval encoder. requantize does the same quantization but writes the dequantized values back
 * into the matrix instead of emitting bits. The remaining methods compute per-subband statistics
 * from the same matrix, and every method prints diagnostics to standard output.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;
import com.brivorio.compress.IntervalEncoder2;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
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
public class SubbandCoder {
   private final boolean sparseMode = false;
   private final boolean signedOutput = true;
   private float lowThreshold = 0.f;
   private int channel;
   /**
    * Indexed as y*width + x over the full matrix. requantize overwrites entries in place.
    */
   private float[] coefficients;
   private int width, height;   // dimensions of the full matrix
   private int transformLevel;
   private IntervalEncoder2 bitWriter, auxWriter;
   


   public SubbandCoder(int transformLevel, int channel, float[] waveletCoef, int w, int h, IntervalEncoder2 i, IntervalEncoder2 j) {
      this.transformLevel = transformLevel;
      this.channel = channel;
      this.coefficients = waveletCoef;
      this.width = w; this.height = h;
      this.bitWriter = i; this.auxWriter = j;
   }
   
   /**
    * getSubband returns null for an index outside 0..3*transformLevel, and the overload then fails
    * with a NullPointerException on subband.x.
    */
   public int encode(int subbandIndex, int q, boolean DEADZONE_IN_PERCENTS, int DEAD_ZONE) throws Exception {
      Rectangle subband = getSubband(subbandIndex);
      System.out.println("Encode subband "+subband);
      return encode(subbandIndex, subband, q, DEADZONE_IN_PERCENTS, DEAD_ZONE);
   }   
   /**
    * Returns the number of (zero run, level) pairs written to bitWriter, that is, the count of
    * nonzero levels after the dead zone.
    */
   public int encode(int subbandIndex, Rectangle subband, int q, boolean DEADZONE_IN_PERCENTS, int DEAD_ZONE) throws Exception {
   // Size q+1 is enough: quantizeValue never exceeds q in magnitude for |v| <= max, since
   // (max/max)*q+0.5 truncates to q.
   int[] poshisto = new int[q+1], neghisto = new int[q+1];
      DataOutputStream data = null;
      int OUT_BAND = 10;
      int nPairs = 0;
      float minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
      int x1 = subband.x+subband.width, y1 = subband.y+subband.height;
       
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            if (v < minV) minV = v;
            if (v > maxV) maxV = v;
         } 
      }
      System.out.println("minV="+minV+" maxV="+maxV);
      // Every level is scaled against this magnitude. For an all-zero subband max is 0, v/max is
      // NaN, and (int)NaN is 0, so every level is 0.
      float max = Math.max(Math.abs(minV), Math.abs(maxV));
      // Bins are one tenth wide. The largest index (int)(max*10) is always below (int)(max+1)*10;
      // for example, max 2.95 gives index 29 in an array of size 30.
      int[] histo = new int[ (int)(max+1.f)*OUT_BAND];
      int n = 0;

      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            int v = (int) Math.abs(coefficients[y*width + x]*OUT_BAND);
            histo[v]++;
            n++;
         }
      }
      // Walks the cumulative histogram until half the coefficients are covered. j is then the
      // median magnitude in tenths, and the threshold derived from it is only printed. Example:
      // j=12 gives 1.2/0.6745 ≈ 1.78.
      n /= 2;
      int s = 0;
      int j;
      for (j=0; j < histo.length; j++) {
         s+=histo[j]; 
         if (s >= n) break;
      }
      float threshold = j/(float)OUT_BAND/0.6745f;
      System.out.println("Shrink threshold = "+threshold);
    
      int nZeroes = 0, totalRuns = 0, totalZeroes = 0, maxRun = 0;
      x1 = subband.x+subband.width; y1 = subband.y+subband.height;
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            if (Math.abs(v) < lowThreshold) v = 0;
            int qv = quantizeValue(v, max, q);
            // In percent mode a coefficient is zeroed when its magnitude is under DEAD_ZONE
            // percent of max. Otherwise levels with |qv| <= DEAD_ZONE are zeroed; for example,
            // with max 10, q 5, DEAD_ZONE 1, v 2.5 gives level 1, which is then zeroed.
            if (DEADZONE_IN_PERCENTS) {
               if (Math.abs(v)/max*100.f < DEAD_ZONE) qv = 0;
            }   
            else
               if (Math.abs(qv) <= DEAD_ZONE) qv = 0; 

            // Histograms count levels after the dead zone is applied.
            if (qv >= 0)
               poshisto[qv]++;
            else
               neghisto[-qv]++;
            // Run-length step: zeros only advance the counter, and each nonzero level emits the
            // preceding zero count unsigned and then the signed level. Zeros after the last
            // nonzero level produce no output.
            if (qv == 0) nZeroes++;
            else {
               bitWriter.putUnsigned(nZeroes);
               bitWriter.put(qv);
               nPairs++;
               totalRuns++;
               totalZeroes += nZeroes;
               if (nZeroes > maxRun) maxRun = nZeroes;
               nZeroes = 0;
            }
         } 
      }
      for (int j1 = q; j1 > 0; j1--) System.out.print(neghisto[j1]+" ");
      System.out.println("\n-------------------- 0 ------------------------\n");
      for (int j1 = 0; j1 <= q; j1++) System.out.print(poshisto[j1]+" ");
      System.out.println();
      // With no nonzero level, totalRuns is 0 and this prints NaN.
      System.out.println("Average run length = "+(float)totalZeroes/(float)totalRuns);
      System.out.println("Maximal run length = "+maxRun+"\n\n");
      return nPairs;
   }

   public void requantize(int subbandIndex, int q0, int q, boolean DEADZONE_IN_PERCENTS, int DEAD_ZONE) throws Exception {
      Rectangle subband = getSubband(subbandIndex);
      // Index 0 is the low-pass rectangle and gets its own step count q0; every other subband uses
      // q.
      int quantization = subbandIndex == 0? q0:q;
      requantize(subbandIndex, subband, quantization, DEADZONE_IN_PERCENTS, DEAD_ZONE);
   }   
   /**
    * Replaces each coefficient by its reconstruction level*max/q, so the matrix afterwards holds
    * exactly what a decoder of these levels would see. Nothing is written to the encoders.
    */
   public void requantize(int subbandIndex, Rectangle subband, int q, boolean DEADZONE_IN_PERCENTS, int DEAD_ZONE) throws Exception {
      int[] poshisto = new int[q+1], neghisto = new int[q+1];
      float minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
      int x1 = subband.x+subband.width, y1 = subband.y+subband.height;
       
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            if (v < minV) minV = v;
            if (v > maxV) maxV = v;
         } 
      }
      System.out.println("minV="+minV+" maxV="+maxV);
      float max = Math.max(Math.abs(minV), Math.abs(maxV));
      
      int nZeroes = 0, totalRuns = 0, totalZeroes = 0, maxRun = 0;
      x1 = subband.x+subband.width; y1 = subband.y+subband.height;
      for (int y = subband.y; y < y1; y++) {
         for (int x = subband.x; x < x1; x++) {
            float v = coefficients[y*width + x];
            int qv = quantizeValue(v, max, q);
            if (DEADZONE_IN_PERCENTS) {
               if (Math.abs(v)/max*100.f < DEAD_ZONE) qv = 0;
            }   
            else
               if (Math.abs(qv) <= DEAD_ZONE) qv = 0; 
            if (qv >= 0)
               poshisto[qv]++;
            else
               neghisto[-qv]++;
            // Example: max 10, q 5, v 3 gives level 2, which is stored back as 4.0.
            float vq = dequantizeValue(qv, max, q);
            coefficients[y*width + x] = vq;
            if (qv == 0) nZeroes++;
            else {
               totalRuns++;
               totalZeroes += nZeroes;
               if (nZeroes > maxRun) maxRun = nZeroes;
               nZeroes = 0;
            }
         } 
      }
      System.out.println("**************  DISTRIBUTION ************************");
      for (int j = q; j > 0; j--) System.out.print(neghisto[j]+" ");
      System.out.println("\n-------------------- 0 ------------------------\n");
      for (int j = 0; j <= q; j++) System.out.print(poshisto[j]+" ");
      System.out.println();
      System.out.println("Average run length = "+(float)totalZeroes/(float)totalRuns);
      System.out.println("Maximal run length = "+maxRun+"\n\n");
   }


   private final double base = 10;
   private final double lnBase = Math.log(base);
   private double log10(double p) { return (Math.log(p)/lnBase); } 
   private final double exponent = 0.9;
   
   private double sinCompand(double x) {
      return (double)Math.sin(Math.PI/2*Math.pow(x, (double)exponent));
   }
   
   private double asinExpand(double y) {
      return Math.pow(2*Math.asin(y)/Math.PI, 1/exponent);
   }
   /**
    * Rounds half up on the magnitude and then applies the sign, so the mapping is symmetric around
    * zero. Example: v -3.1, max 10, q 5 gives 1.55+0.5 = 2.05, level -2.
    */
   private int quantizeValue( float v, float max, int q) {
      int sign = 1;
      if (v < 0) {
         sign = -1; v = -v;
      }
      float s = (v/max)*q + 0.5f;
      return sign*(int)s;
   }
   private double log10OfTwo = log10(2);
   
   /**
    * Inverse of quantizeValue, without the rounding offset: a level becomes level*max/q.
    */
   private float dequantizeValue(int nq, float max, int q) {
      int sign = 1;
      if (nq < 0) {
         sign = -1; nq = -nq;
      }
      float v =  max/q * nq; 
      return sign*v;
   }   
   /**
    * Indices run from 0 (low-pass) up to 3*transformLevel (finest HH). The walk starts at the
    * finest level and, per level, tests HH at the lower right, LH at the lower left, then HL at
    * the upper right, before halving the sizes. Low bands take floor(size/2) and high bands the
    * remainder. Example: 8x8 with transformLevel 1 gives 3 = (4,4,4,4), 2 = (0,4,4,4), 1 =
    * (4,0,4,4), 0 = (0,0,4,4).
    */
   public Rectangle getSubband(int subbandIndex) {
      int w0 = width/2;
      int w1 = width-w0;
      int h0 = height/2;
      int h1 = height-h0;
      int n = 3*transformLevel; // number of subbands, except the LL component
      int x = w0, y = h0; // lower right
      do {
         if (n == subbandIndex) return n == 0 ? new Rectangle(0, 0, x+w1, y+h1) : new Rectangle(x, y, w1, h1);
         x = 0; if (--n == subbandIndex) return new Rectangle(x, y, w0, h1);
         y = 0; x = w0; if (--n == subbandIndex) return new Rectangle(x, y, w1, h0);
         w1 = w0-(w0/2);  w0 /= 2;
         h1 = h0-(h0/2);  h0 /= 2;
         x = w0; y = h0;
      } while(--n >= 0);
      return null; // subband not found
   }
   /**
    * i is a column offset and j a row offset inside the subband, and they are not checked against
    * its bounds.
    */
   public float getSubbandElement(Rectangle subband, int i, int j) {
      int x = subband.x + i;
      int y = subband.y + j;
      return coefficients[y*width + x];
   }
   /**
    * Sum of squared coefficients. With normalize it is divided by max-min, so a constant subband
    * yields Infinity, or NaN when all values are 0.
    */
   public float subBandEnergy(int subbandIndex, boolean normalize) {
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
      if (normalize) s /= (max-min);
      return s;
   }
   public float subBandAverageEnergy(int subbandIndex, boolean normalize) {
      Rectangle subband = getSubband(subbandIndex);
      // Per-coefficient energy: divides by the subband's cell count.
      return subBandEnergy(subbandIndex, normalize)/(subband.width * subband.height);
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
    * Population variance around the caller-supplied mean, usually from subBandMean.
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
      // Largest magnitude, the same value encode and requantize scale against.
      return Math.max(Math.abs(min), Math.abs(max));
   }
   // Test method

   public static void main(String[] a) {
      IntervalEncoder2 pr1 = new IntervalEncoder2(5), pr2 =new IntervalEncoder2(5);
      pr1.setOutputStream(new BitWriter(new ByteArrayOutputStream()));
      
      SubbandCoder q = new SubbandCoder(0, 4, null, 1024, 1024, pr1, pr2);
      for (float v = -10; v <= 10; v+=0.2f) {
         int q1 = q.quantizeValue(v, 10.f, 5);
         float vq = q.dequantizeValue(q1, 10.f, 5);
         System.out.println(v+" "+q1+" "+vq);
      }
      for (float x = 0; x <= 1; x+= 0.05f)
         System.out.println(x+" "+Math.sin(Math.PI/2*Math.pow(x, (double)0.9)));
   }

}
