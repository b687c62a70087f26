/*
 * A uniform scalar quantizer with step QUNANTIZING_FLOOR/factor that rounds magnitudes to the
 * nearest step and restores the sign. The three-argument quantize divides the step by
 * roiEnhancement for points that the ROI mask marks. Both statics are shared by every instance;
 * the floor is read at construction, and DEAD_ZONE on each call.
 */
package com.brivorio.compress.image;

public class Quantizer2
{
  static public int QUNANTIZING_FLOOR = 128;
  static public boolean DEAD_ZONE = false;

  private int factor;
  private int stepSize;
  private int halfStep;
  private int baseStep;
  private int roiScale;
  private RoiMaskEncoder roiMask;
  private int roiEnhancement;

  public Quantizer2(int factor, int roiScale,
                    RoiMaskEncoder roiMask, int roiEnhancement) {
    if(factor <= 0)
    {
      factor = 1;
    }
    this.factor = factor;
    this.roiScale = roiScale;
    baseStep = QUNANTIZING_FLOOR;
    // The integer division happens before Math.round, so the step truncates: factor 3 gives 42,
    // and a non-positive factor becomes 1, giving 128.
    stepSize = Math.round(baseStep/factor);
    halfStep = stepSize/2;
    this.roiMask = roiMask;
    this.roiEnhancement = roiEnhancement;
  }

  public int quantize(int value)
  {
    int sign = 1;
    if(value < 0) {
      sign = -1;
      value = -value;
    }
    if(value == 0)
      return 0;
    // rounding is done
    int q = (value+halfStep)/stepSize;
    // DEAD_ZONE lowers every nonzero magnitude by one, which widens the band of inputs that map to
    // zero.
    if(DEAD_ZONE && q > 0)
      q--;
    // With step 42 and halfStep 21, the value -100 gives (100+21)/42 = 2, returned as -2.
    return q*sign;
  }

  public int quantize(int x, int y, int value)
  {
    int sign = 1;
    if(value < 0) {
      sign = -1;
      value = -value;
    }
    if(value == 0)
      return 0;
    // rounding is done
    if (roiMask != null) {
      // Subband coordinates are scaled by roiScale before the mask lookup; belongsToROI then
      // divides by the mask's own cell size.
      x *= roiScale;
      y *= roiScale;
      int qscale = 1;
      if (roiMask.belongsToROI(x, y)) {
        qscale = roiEnhancement;
        if (qscale <= 0)
          qscale = 1;
      }
      // Inside the ROI, step 42 with enhancement 4 becomes 10, and the rounding offset becomes
      // 21/4 = 5. The step is floored at 1 so that large enhancements still divide.
      int step = stepSize/qscale;
      if (step == 0) step = 1;
      int q = (value+halfStep/qscale)/step;
      if(DEAD_ZONE && q > 0)
        q--;
      return q*sign;
    }
    else {
      int q = (value+halfStep)/stepSize;
      if(DEAD_ZONE && q > 0)
        q--;
      return q*sign;
    }
  }

  public int dequantize(int value)
  {
    if(value == 0)
      return 0;
    int sign = 1;
    if(value < 0) {
      sign = -1;
      value = -value;
    }
    // Reconstruction is magnitude times step with no midpoint offset, so 2 becomes 84 at step 42.
    return sign*(value*stepSize);
  }

  public void dequantize(int[] values)
  {
    for(int i = values.length-1; i >= 0; i--) {
      values[i] = dequantize(values[i]);
    }
  }

  public int getQuantizationStep() {
    return stepSize;
  }
}
