/*
 * Quantizes a float coefficient to a signed integer level by scaling its magnitude linearly from
 * min..max into quantizingFactor steps, rounding, and restoring the sign. Magnitudes at or below
 * min become 0. When a mask is given, pixels inside it get a larger factor, so they keep more
 * levels. Callers must set min, max and the factor before calling quantize.
 */
package com.brivorio.compress.image;

public class Quantizer  {
   private final int transformLevel;
   private RoiMaskEncoder roiMap;
   private float roiEnhancement;
   private float min, max;
   private int quantizingFactor = 1;
   private int defaultScale = 1;

   public Quantizer (int TRANSFORM_LEVEL, RoiMaskEncoder roiMap, float ROIEnhancement) {
      transformLevel = TRANSFORM_LEVEL;
      this.roiMap = roiMap;
      this.roiEnhancement = ROIEnhancement;
   }   
   /**
    * Copies only level, mask and enhancement; min, max and factor keep their defaults, so the copy
    * must be configured again.
    */
   public Quantizer(Quantizer q) {
      this.transformLevel = q.transformLevel;
      this.roiMap = q.roiMap;
      this.roiEnhancement = q.roiEnhancement;
   }   
   public void setMin(float min) { this.min = min; }
   public void setMax(float max) { this.max = max; }
   public float getMin() { return min; }
   public float getMax() { return max; }
   public void setQuantizingFactor(int q) {quantizingFactor = q;}
   public int getQuantizingFactor() {  
      return quantizingFactor;  
   }   
   public float getROIEnhancement() { return roiEnhancement; }
   public int quantize(int subbandIndex, int x, int y, float v) {
      if (v == 0) return 0;
      int q = quantizingFactor;
      if (roiMap != null) {
         // Subbands 1-3 give n=0, 4-6 give n=1, and so on. With transformLevel 2, subband 5 gives
         // n=1 and scale 2, so lower indices are scaled up more.
         int n = (subbandIndex-1)/3;
         int scale = 1 << (transformLevel - n); // scale factor used in rescaling of ROI map
         x *= scale; y *= scale;
         if (roiMap.belongsToROI(x, y)) {
            q = Math.round(quantizingFactor*roiEnhancement);
            // Guarantees that pixels in the region get at least one more step than the rest, even
            // when rounding would leave the factor unchanged.
            if (q == quantizingFactor) q = quantizingFactor + 1;
         }   
      }
      int sign = 1;
      if (v < 0) {
         sign = -1; v = -v;
      }
      if (v <= min) return 0;
      // Example: min 0, max 10, q 5, v 3 gives 1.5+0.5 = 2.0, level 2.
      float s = ((float)(v-min)/(max-min))*q + 0.5f;
      return sign*(int)s;
   }
   private final double exponent = 0.9;
   
   private double sinCompand(double x) {
      return (double)Math.sin(Math.PI/2*Math.pow(x, (double)exponent));
   }
   
   private double asinExpand(double y) {
      return Math.pow(2*Math.asin(y)/Math.PI, 1/exponent);
   }
}
