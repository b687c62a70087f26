/*
 * Sharpens images in place, with packed ARGB int arrays handled per colour channel and float
 * arrays as one channel. Each kernel's weights sum to its divisor, so a flat area keeps its value,
 * and results are clamped to 0..255. Pixels equal to the value at index 0 are treated as
 * background and left unchanged. Neighbours are read from values taken before any write, so scan
 * order does not change the result.
 */
package com.brivorio.compress.image;

public class ImageSharpener {
    /**
     * Centre weight 10 minus four diagonal neighbours leaves 6, the divisor: a flat area of 100
     * gives (1000-400)/6 = 100.
     */
    private final int centerWeight = 10;
    private final int kernelDivisor = 6;
    /**
     * Visits x and y only from 1 to size-3, so one edge row and column on the top and left, and
     * two on the bottom and right, keep their values.
     */
    public void sharpen0(int[] pix, int w, int h) {
        int stride = w;
        int[] src = pix.clone();
        int bgcolor = pix[0];
        int h1 = h-2;
        int w1 = w-2;
        int sum0, sum1, sum2;
        for (int y = 1; y < h1; y++) {
            int y01 = y*stride;
            for (int x = 1; x < w1; x++) {
                int index = y01+x;
                int p = pix[index];
                if (p != bgcolor) {
                    sum0 = ((p>>>16) & 0xff)*centerWeight;
                    sum1 = ((p>>>8) & 0xff)*centerWeight;
                    sum2 = (p & 0xff)*centerWeight;
                    // Starts one row above, and after the two dx steps jumps two rows down, so
                    // only the four diagonal neighbours are subtracted.
                    int y1 = y01-stride;
                    for (int dy = -1; dy <= 1; dy+=2) {
                        for (int dx = -1; dx <= 1; dx+=2) {
                            int p1 = src[y1+x+dx];
                            sum0 -= (p1>>>16) & 0xff;
                            sum1 -= (p1>>>8) & 0xff;
                            sum2 -= p1 & 0xff;
                        }
                        y1 += 2*stride;
                    }
                    int r = sum0/kernelDivisor;
                    int g = sum1/kernelDivisor;
                    int b = sum2/kernelDivisor;
                    if (r > 255)
                        r = 255;
                    else if (r < 0)
                        r = 0;
                    if (g > 255)
                        g = 255;
                    else if (g < 0)
                        g = 0;
                    if (b > 255)
                        b = 255;
                    else if (b < 0)
                        b = 0;
                    // Keep the original alpha
                    p = p & 0xff000000;
                    pix[index] = p | (r << 16) | (g << 8) | b;
                }
            }
        }
    }
    /**
     * A 3x3 variant that takes the centre times 16, subtracts all eight neighbours and shifts
     * right by 3, so a flat 100 gives (1600-800)>>3 = 100. The window slides along the row and
     * reads one new column per step.
     */
    public void sharpen(int[] pix, int w, int h) {
        int stride = w;
        final int[] src = pix.clone();
        int bgcolor = pix[0];
        final int h1 = h-1;
        int r, g, b;
        // Set at the start of each processed row and cleared when any newly read pixel of the
        // lower window row differs from the background. If it is still set at the next row, that
        // row is skipped.
        boolean nextRowIsBG = false;
        for (int y = 0; y < h; y++) {
            if (nextRowIsBG) {
                nextRowIsBG = false;
                continue;
            } else {
                nextRowIsBG = true;
            }
            final int y01 = y*stride;
            // The top row comes from the snapshot because the row above may already be sharpened.
            // The first row, and in the same way the last row below, uses itself as its missing
            // neighbour.
            int k0 = (y == 0) ? 0 : y01-stride;
            int p00 = src[k0++];
            int p01 = src[k0++];
            int p02 = src[k0++];
            int k1 = y01;
            // The current and lower rows can be read from pix itself, since nothing at or after
            // the current position has been written yet.
            int p10 = pix[k1++];
            int p11 = pix[k1++];
            int p12 = pix[k1++];
            int k2 = (y == h1) ? y01 : y01+stride;
            int p20 = pix[k2++];
            int p21 = pix[k2++];
            int p22 = pix[k2++];
            // Only columns 1 to w-3 are sharpened.
            final int lim = y01+w-2;
            for (int index = y01+1; index < lim; index++) {
                if (p11 != bgcolor) {
                    // Center pixel channels weighted by 16
                    r = (p11>>>12) & 0xff0;
                    g = (p11>>>4) & 0xff0;
                    b = (p11<<4) & 0xff0;
                    r -= ((p00>>>16) & 0xff) + ((p01>>>16) & 0xff) + ((p02>>>16) & 0xff);
                    g -= ((p00>>>8) & 0xff) + ((p01>>>8) & 0xff) + ((p02>>>8) & 0xff);
                    b -= (p00 & 0xff) + (p01 & 0xff) + (p02 & 0xff);
                    r -= ((p10>>>16) & 0xff) + ((p12>>>16) & 0xff);
                    g -= ((p10>>>8) & 0xff) + ((p12>>>8) & 0xff);
                    b -= (p10 & 0xff) + (p12 & 0xff);
                    r -= ((p20>>>16) & 0xff) + ((p21>>>16) & 0xff) + ((p22>>>16) & 0xff);
                    g -= ((p20>>>8) & 0xff) + ((p21>>>8) & 0xff) + ((p22>>>8) & 0xff);
                    b -= (p20 & 0xff) + (p21 & 0xff) + (p22 & 0xff);
                    // Dividing by 8 matches the weight sum 16-8. Clamping handles overshoot: a 200
                    // centre among 100s gives (3200-800)>>3 = 300, which becomes 255.
                    r >>= 3;
                    if (r > 255)
                        r = 255;
                    else if (r < 0)
                        r = 0;
                    g >>= 3;
                    if (g > 255)
                        g = 255;
                    else if (g < 0)
                        g = 0;
                    b >>= 3;
                    if (b > 255)
                        b = 255;
                    else if (b < 0)
                        b = 0;
                    pix[index] = (p11 & 0xff000000) | (r << 16) | (g << 8) | b;
                }
                // Shifts the window one column to the right by reading each row's next right-hand
                // pixel.
                p00 = p01; 
                p01 = p02;
                p02 = src[k0++];
                p10 = p11; 
                p11 = p12;
                p12 = pix[k1++];
                p20 = p21; 
                p21 = p22;
                p22 = pix[k2++];
                if (nextRowIsBG && (p22 != bgcolor))
                    nextRowIsBG = false;
            }
        }
    }
    
    /**
     * Single-channel form of the diagonal kernel over every interior pixel. It writes into a
     * separate buffer so that each result uses only input values, and copies the buffer back at
     * the end.
     */
    public void sharpen(float[] pix, int w, int h) {
        float newPix[] = new float[w*h];
        int stride = w;
        float bg = pix[0];
        System.arraycopy(pix, 0, newPix, 0, w*h);  // start from the copy of the original
        int h1 = h-1;
        for (int y = 1; y < h1; y++) {
            int w1 = w-1;
            int y01 = y*stride;
            for (int x = 1; x < w1; x++) {
                int index = y01+x;
                float p = pix[index];
                if (Math.abs(p-bg) < 0.1)
                    continue;
                float sum0 = p*centerWeight;
                int y1 = y01-stride;
                for (int dy = -1; dy <= 1; dy+=2) {
                    for (int dx = -1; dx <= 1; dx+=2) {
                        sum0 -= pix[y1+x+dx];
                    }
                    y1 += 2*stride;
                }
                p = sum0/kernelDivisor;
                if (p > 255)
                    p = 255;
                else if (p < 0)
                    p = 0;
                newPix[index] = p;
            }
        }
        System.arraycopy(newPix, 0, pix, 0, w*h);
    }
    
}
