/*
 * Maps quantized integer levels back to float coefficients linearly between min and max.
 * Coefficients inside an ROI use a finer step. For the ROI lookup, subband coordinates at a given
 * level are scaled up to full-resolution coordinates. min, max and the quantizing factor must be
 * set before dequantizing.
 */
package com.brivorio.compress.image;

public class WaveletQuantizer {

    private final int transformLevel;
    private RoiMaskDecoder roiMask;
    private float roiEnhancement;
    private float min;
    private float max;
    private int quantizingFactor = 1;
    private int level = 1;

    public WaveletQuantizer(int transformLevel, int level, RoiMaskDecoder roiMask, float roiEnhancement) {
        this.transformLevel = transformLevel;
        this.roiMask = roiMask;
        this.roiEnhancement = roiEnhancement;
        this.level = level;
    }

    /**
     * The copy constructors copy the ROI settings and the level, but not min, max or the
     * quantizing factor. Those restart at 0, 0 and 1.
     */
    public WaveletQuantizer(WaveletQuantizer copy) {
        this.transformLevel = copy.transformLevel;
        this.roiMask = copy.roiMask;
        this.roiEnhancement = copy.roiEnhancement;
        this.level = copy.level;
    }

    public WaveletQuantizer(WaveletQuantizer copy, int level) {
        this.transformLevel = copy.transformLevel;
        this.roiMask = copy.roiMask;
        this.roiEnhancement = copy.roiEnhancement;
        this.level = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setQuantizingFactor(int Q) {
        this.quantizingFactor = Q;
    }

    public boolean belongsToROI(int x, int y) {
        if (roiMask != null) {
            // For example, with transformLevel 3 and level 2 the scale is 1 << 2 = 4, so subband
            // point (5, 6) is looked up at (20, 24).
            int scale = 1 << (transformLevel - level + 1);
            x *= scale;
            y *= scale;
            return roiMask.belongsToROI(x, y);
        }
        return false;
    }

    public float dequantize(int nq) {
        final int q = quantizingFactor;
        int sign = 1;
        if (nq < 0) {
            sign = -1;
            nq = -nq;
        }
        // The range is split into q steps and min is added to the magnitude before the sign is put
        // back. For example, min 1, max 9, q 4 and nq -2 give -(8 / 4 * 2 + 1) = -5.
        float v = (max - min) / q * nq + min;
        return sign * v;
    }

    public float dequantizeROI(int x, int y, int nq) {
        // A zero level returns exactly 0 here, whereas dequantize maps 0 to min.
        if( nq == 0 )
            return 0;
        int q = quantizingFactor;
        if (roiMask != null && belongsToROI(x, y)) {
            // Inside the ROI the factor is scaled and kept at least one step apart from the plain
            // factor. For example, 4 * 1.1 rounds to 4 and is then raised to 5.
            q = Math.round(quantizingFactor * roiEnhancement);
            if (q == quantizingFactor) {
                q = quantizingFactor + 1;
            }
        }
        int sign = 1;
        if (nq < 0) {
            sign = -1;
            nq = -nq;
        }
        float v = (max - min) / q * nq + min;
        return sign * v;
    }
    final private double gamma = 0.9;

    /**
     * gammaWarp maps x through sin(x^0.9 * pi / 2), and gammaUnwarp applies the inverse for inputs
     * between 0 and 1.
     */
    private double gammaWarp(final double x) {
        return Math.sin(Math.pow(x, gamma) * Math.PI / 2.0);
    }

    private double gammaUnwarp(final double y) {
        return Math.pow(2.0 * Math.asin(y) / Math.PI, 1.0 / gamma);
    }

    boolean hasRoi() {
        return roiMask != null;
    }
}
