/*
 * Static conversions between RGB and a luma value with two chroma values. rgb2ycc returns [y, red
 * difference, blue difference], and the inverse methods take them in that order, so their cb
 * argument feeds red and cr feeds blue. The inverse methods share one formula and clamp every
 * channel to 0..255. They differ in whether they invert against a constant and in their output: an
 * array, a packed opaque ARGB int, or a caller's array.
 */
package com.cytania.reader.jpeg;

public class ColorConverter {
    public static final float C_RED = 0.2989f;
    public static final float C_GREEN = 0.5866f;
    public static final float C_BLUE = 0.1145f;

    public static float[] rgb2ycc(int r, int g, int b) {
        float[] result = new float[3];

        // The weights sum to 1.0, so grey r=g=b=100 gives y=100 and both chroma values 0.
        float y = C_RED * r + C_GREEN * g + C_BLUE * b;
        result[0] = y;
        // The divisor is 2-2*0.2989 = 1.4022, the factor the inverse methods apply to their second
        // argument; the blue divisor here is 1.771, against 1.772 in the inverses.
        result[1] = (r - y) / (2 - 2 * C_RED);
        result[2] = (b - y) / (2 - 2 * C_BLUE);

        return result;
    }

    public static int[] ycc2rgb(float y, float cb, float cr) {
        // The casts truncate toward zero before clamping, so -0.7 becomes 0.
        int r = (int) (y + 1.4022f * cb);
        int b = (int) (y + 1.772f * cr);
        int g = (int) (y -  .34414 * cr - .71414 * cb);

        if(r>255) r = 255;
        else if(r<0) r = 0;
        if(g>255) g = 255;
        else if(g<0) g = 0;
        if(b>255) b = 255;
        else if(b<0) b = 0;

        return new int[]{r, g, b};
    }

    public static int ycc2rgbInt(float y, float cb, float cr) {
        int r = (int) (y + 1.4022f * cb);
        int b = (int) (y + 1.772f * cr);
        int g = (int) (y -  .34414 * cr - .71414 * cb);

        if(r>255) r = 255;
        else if(r<0) r = 0;
        if(g>255) g = 255;
        else if(g<0) g = 0;
        if(b>255) b = 255;
        else if(b<0) b = 0;

        // Alpha 0xff goes in the top byte, so pure red packs to 0xFFFF0000.
        int color = 0xff << 24 | r << 16 | g << 8 | b;
        return color;
    }

    /*
     * Converts YCbCr to opaque ARGB, each channel subtracted from the given value.
     */
    static int ycc2argbInverted(float y, float cb, float cr, int _const) {
        int r = (int) (y + 1.4022f * cb);
        int b = (int) (y + 1.772f * cr);
        int g = (int) (y -  .34414 * cr - .71414 * cb);

        r =  _const - r;
        g =  _const - g;
        b =  _const - b;

        if(r>255) r = 255;
        else if(r<0) r = 0;
        if(g>255) g = 255;
        else if(g<0) g = 0;
        if(b>255) b = 255;
        else if(b<0) b = 0;

        int color = 0xff << 24 | r << 16 | g << 8 | b;
        return color;
    }
    
    /*
     * CMYK - RGB conversion with K-channel
     */
    public static void cmyc2rgbInt(float y, float cb, float cr, int K, int[] argb) {
        int r = (int) (y + 1.4022f * cb);
        int b = (int) (y + 1.772f * cr);
        int g = (int) (y -  .34414 * cr - .71414 * cb);

        r = K-r ;
        g = K-g ;
        b = K-b ;


        // The net effect is channel + 255 - K: K=255 leaves the channel unchanged, and K=0 pushes
        // it to 255 after clamping.
        r=255-r;
        g=255-g;
        b=255-b;


        if(r>255) r = 255;
        else if(r<0) r = 0;
        if(g>255) g = 255;
        else if(g<0) g = 0;
        if(b>255) b = 255;
        else if(b<0) b = 0;

        // argb needs at least four elements, and index 3 is set to 0.
        argb[0]=r;
        argb[1]=g;
        argb[2]=b;
        argb[3]=0;
    }

    public static void cmyc2rgbInt2(float y, float cb, float cr, int K, int[] argb) {         
        int r = (int) (y + 1.4022f * cb);
        int b = (int) (y + 1.772f * cr);
        int g = (int) (y -  .34414 * cr - .71414 * cb);

        // Unlike cmyc2rgbInt, there is no second inversion here, so K=255 yields the inverse of
        // the decoded colour.
        r = K-r ;
        g = K-g ;
        b = K-b ;

        if(r>255) r = 255;
        else if(r<0) r = 0;
        if(g>255) g = 255;
        else if(g<0) g = 0;
        if(b>255) b = 255;
        else if(b<0) b = 0;

        argb[0]=r;
        argb[1]=g;
        argb[2]=b;
        argb[3]=0;
    }
}
