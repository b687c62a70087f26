/*
 * Converts rows of planar Lab bytes into opaque ARGB: convert shifts each sample's range, and
 * labToRgb maps it through XYZ to RGB.
 */
package com.cytania.reader.ps6;

/**
 * Converts photoshop Lab to argb
 */
class LabPixelConverter implements PlanarPixelConverter {
    protected int bpp;
    boolean initialized = false;
    
    public LabPixelConverter(int bpp) {
        this.bpp = bpp;
    }
    
    public int[] convert(int[] result, int colorOffset, Object[] bb, int length) {
        byte[] lA = (byte[]) bb[0];
        byte[] aA = (byte[]) bb[1];
        byte[] bA = (byte[]) bb[2];
        
        for (int j = 0; j < length; j++) {
            // Samples are bpp apart; a is centered by subtracting 128 while b has 128 added, and
            // labToRgb later moves values above 128 down by 256.
            int index0 = colorOffset + j * bpp;
            result[j] = 0xff000000 | labToRgb(lA[index0] & 0xff, (aA[index0] & 0xff) - 128, (bA[index0] & 0xff) + 128);
        }
        return result;
    }
    
    /**
     * Cube root of the threshold, so the f values can be compared with it directly.
     */
    private static final float LAB_EPSILON = (float) Math.pow(0.008856415748596191, 0.3333333333333333);
    
    /**
     * Convert from CIE L*a*b* to RGB
     */
    
    int labToRgb(float l, float a, float b) {
        float y, fy, fz, fx;
        float x, z, r, _g, _b;
        float ir, ig, ib;
        int _r;
        int _gg;
        int _bb;
        // Scales the 0..255 lightness byte to 0..100; a and b above 128 are shifted down by 256
        // into the negative range.
        float ll = 100f * l / 255;
        float aa = (a <= 128 ? a : (a - 256));
        float bb = (b <= 128 ? b : (b - 256));        
        // Below lightness 8 the linear branch is used instead of the cube.
        if (ll < 8) {
            y = ll / 903.3f;
            fy = 7.787f * y + 16f / 116f;
        } else {
            fy = ll / 116 + 16f / 116f;
            y = fy * fy * fy;
        }
        
        fx = fy + (aa / 500);
        
        if (fx <= LAB_EPSILON) {
            x = 95.047f * ((fx) - 16f / 116f) / 7.787f;
        } else {
            x = 95.047f * fx * fx * fx;
        }
        
        fz = fy - (bb / 200);
        
        if (fz <= LAB_EPSILON) {
            z = 108.883f * ((fz) - 16f / 116f) / 7.787f;
        } else {
            z = 108.883f * fz * fz * fz;
        }
        
        // y is relative until here; multiplying by 100 puts it on the same scale as x and z.
        y *= 100;
        
        // Linear transform from XYZ to RGB; labToRgb(255, 0, 0) gives fy, fx and fz of 1, x
        // 95.047, y 100 and z 108.883, and about 100 per channel here.
        ir = 3.240479f * x - 1.537150f * y - 0.498535f * z;
        ig = -0.969256f * x + 1.875992f * y + 0.041556f * z;
        ib = 0.055648f * x - 0.204043f * y + 1.057311f * z;
        
        // Negative channels drop to 0, and 2.55 stretches the 0..100 range to 0..255, so the white
        // above lands near 255 after capping.
        r = (ir < 0) ? 0 : ir * 2.55f;
        _g = (ig < 0) ? 0 : ig * 2.55f;
        _b = (ib < 0) ? 0 : ib * 2.55f;
        
        _r = r < 255 ? (int) r : 255;
        _gg = _g < 255 ? (int) _g : 255;
        _bb = _b < 255 ? (int) _b : 255;
        
        // Returns RGB without alpha; convert ORs in the opaque alpha byte.
        return (_r << 16) + (_gg << 8) + _bb;
    }
    
}
