/*
 * Estimates bits per pixel for a rectangle of a packed ARGB image from local entropy. getBPP
 * stores the region, then computeBpp quantizes pixels into reusable luma, chroma and alpha planes,
 * scores each plane with entropy, and scales the weighted sum by a size factor.
 */
package com.brivorio.compress.image;

public class BppEstimator {
    
    private boolean singleChannel;
    private int[] pixels;
    private int imageWidth;
    private int regionX, regionY, regionW, regionH;
    int reserved;
    private float bpp;
    private boolean hasAlphaFlag;
    /**
     * Divides every plane value, so with 10 each value falls in 0..25, matching the 26 histogram
     * bins in entropy.
     */
    private int quantStep = 10;
    short[] luma = null, chromaR = null, chromaB = null, alphaPlane = null;
    public BppEstimator(int[] pix, int width, boolean oneChannel) {
        pixels = pix;
        imageWidth = width;
        singleChannel = oneChannel;
    }
    public float getBPP(int x0, int y0, int w, int h) {
        regionX = x0;
        regionY = y0;
        regionW = w;
        regionH = h;
        computeBpp();
        return bpp;
    }
    private void computeBpp() {
        // Buffers are only regrown, so a smaller later region reuses larger arrays and reads just
        // its first regionW*regionH entries.
        if (luma == null || regionW * regionH > luma.length) {
            luma = new short[regionW * regionH];
            if (!singleChannel) {
                chromaR = new short[regionW * regionH];
                chromaB = new short[regionW * regionH];
                alphaPlane = new short[regionW * regionH];
            }
        }
        int x, y, index = 0;
        for (y = regionY; y < regionY + regionH; y++) {
            for (x = regionX; x < regionX + regionW; x++) {
                int p = pixels[y * imageWidth + x];
                int red = (p >> 16) & 0xFF;
                int green = (p >> 8) & 0xFF;
                int blue = p & 0xFF;
                float lum = 0.299f * red + 0.587f * green + 0.114f * blue;
                luma[index] = (short) (lum / quantStep);
                if (!singleChannel) {
                    int alpha = (p >> 24) & 0xFF;
                    alphaPlane[index] = (short) (alpha / quantStep);
                    // The flag is never cleared, so alpha entropy is added for every region after
                    // one with transparency.
                    if (alpha < 255) hasAlphaFlag = true;
                    float cr = -0.16875f * red - 0.33126f * green + 0.5f * blue;
                    chromaR[index] = (short) ((128f + cr) / quantStep);
                    float cb = 0.5f * red - 0.41869f * green - 0.08131f * blue;
                    chromaB[index] = (short) ((128f + cb) / quantStep);
                }
                index++;
            }
        }
        int[] counts = new int[255 / quantStep + 1];
        double sumE = entropy(luma);
        double sumAlpha = 0.0;
        if (hasAlphaFlag)
            sumAlpha = entropy(alphaPlane);
        double sum = sumE;
        if (!singleChannel) {
            double sumCr = entropy(chromaR);
            double sumCb = entropy(chromaB);
            sum += sumCr / 2.0 + sumCb / 2.0;
        }
        if (hasAlphaFlag)
            sum += sumAlpha * 6.0;
        // The factor equals 1 + 2 * 0.5^(area/16384): a 128x128 region gives 2, tiny regions
        // approach 3 and large ones approach 1.
        double K = Math.log(0.5) / 16384.0;
        bpp = (float) (sum * (1.0 + 2.0 * Math.exp(K * regionW * regionH)));
    }
    
    public boolean hasAlpha() {
        return hasAlphaFlag;
    }
    
    private double entropy(short[] plane) {
        int[] counts = new int[255 / quantStep + 1];
        double sumE = 0.0;
        int p1, count = 0;
        // Windows are centred on interior pixels in a checkerboard pattern; a region under 3
        // pixels high or wide yields no window, so count stays zero and the result is NaN.
        for (int j = 1; j < regionH - 1; j++) {
            int startX = j % 2 == 0 ? 2 : 1;
            for (int i = startX; i < regionW - 1; i += 2) {
                for (int xk = -1; xk <= 1; xk++)
                    for (int yk = -1; yk <= 1; yk++)
                        counts[plane[(j + yk) * regionW + i + xk]]++;
                double sum = 0.0;
                for (int k = 0; k < counts.length; k++) {
                    p1 = counts[k];
                    if (p1 > 0) {
                        // With 9 samples, count/9 is the probability; nine equal values give 0 and
                        // nine distinct give log2 9, about 3.17. Bins are cleared here so the next
                        // window starts empty.
                        sum -= p1 / 9.0f * log2Table[p1];
                        counts[k] = 0;
                    }
                }
                sumE += sum;
                count++;
            }
        }
        sumE /= count;
        return sumE;
    }
    static private final double LN2 = Math.log(2.0);
    /**
     * Index 0 is never read, since only nonzero counts are looked up.
     */
    static private float[] log2Table = new float[10];
    static {
        for (int i = 1; i < 10; i++) {
            float pr = i / 9.f;
            log2Table[i] = (float)log2(pr);
        }
    }
    static public double log2(double p) {
        return Math.log(p) / LN2;
    }
}
