package com.brivorio.compress.image;

import java.awt.Color;

/**
 * Performs various evaluation of image differences
 * 
 */
public class ImageMetrics {
    /**
     * Calculates signal-to-noise ratio between two images (by brightness)
     * @param reference reference image
     * @param distorted distorted image (e.g. result of compress-decompress)
     * @return PSNR
     */
    public static double getPSNR(int[] reference, int[] distorted) {
        double sum = 0;
        int N = reference.length;
        int n = 0;
        for (int j = 0; j < N; j++) {
            // Reference pixels exactly equal to 0xff808080 are left out of both the sum and the
            // count, so they neither add error nor dilute the mean.
            if (reference[j] == 0xff808080)
                continue;
            // A shorter distorted array is tolerated: reference pixels past its end are skipped
            // instead of failing.
            if (j >= distorted.length)
                continue;
            // Brightness is the largest of R, G and B, so a change confined to the two smaller
            // channels adds no error.
            double brDiff = brightness(reference[j])-brightness(distorted[j]);
            sum += brDiff*brDiff;
            n++;
        }
        // Identical images, or no pixels compared at all (n == 0), return infinity here, so the
        // division below never sees n == 0.
        if (sum == 0)
            return Double.POSITIVE_INFINITY;
        sum /= n;        
        // PSNR = 10*log10(255²/MSE); for example, an MSE of 65.025 gives 10*log10(1000) = 30 dB.
        double PSNR = 10*log10(255d*255d/sum);
        return PSNR;
    }

    /**
     * Calculates signal-to-noise ratio between two images (separate R, G and B)
     * @param reference reference image
     * @param distorted distorted image (e.g. result of compress-decompress)
     * @return PSNR
     */
    public static double getPSNR_RGB(int[] reference, int[] distorted) {
        double sum = 0;
        int N = reference.length;
        int n = 0;
        for (int j = 0; j < N; j++) {
            if (j < distorted.length) {
                int refPixel = reference[j];
                int distPixel = distorted[j];
                // n counts channels, three per pixel, so the mean is per channel; alpha is never
                // compared.
                double diff = ((refPixel>>16) & 0xff)-((distPixel>>16) & 0xff);
                sum += diff*diff;
                n++;
                diff = ((refPixel>>8) & 0xff)-((distPixel>>8) & 0xff);
                sum += diff*diff;
                n++;
                diff = (refPixel & 0xff)-(distPixel & 0xff);
                sum += diff*diff;
                n++;
            }
        }
        if (sum == 0)
            return Double.POSITIVE_INFINITY;
        sum /= n;        
        double PSNR = 10*log10(255d*255d/sum);
        return PSNR;
    }

    /**
     * Calculates signal-to-noise ratio between two images (separate R, G and B) with a per-pixel weight
     * @param reference reference image
     * @param distorted distorted image (e.g. result of compress-decompress)
     * @param weight matrix with user-specified weight - values (0-255)
     * @return weighed PSNR
     */
    public static double getWeighedPSNR_RGB(int[] reference, int[] distorted, int weight[]) {
        double sum = 0;
        int N = reference.length;
        int n = 0;
        for (int j = 0; j < N; j++) {
            if (j < distorted.length) {
                double s = 0;
                double brDiff;
                brDiff = ((reference[j]>>16) & 0xff)-((distorted[j]>>16) & 0xff);
                s += brDiff*brDiff;
                n++;
                brDiff = ((reference[j]>>8) & 0xff)-((distorted[j]>>8) & 0xff);
                s += brDiff*brDiff;
                n++;
                brDiff = (reference[j] & 0xff)-(distorted[j] & 0xff);
                s += brDiff*brDiff;
                // A weight of 0 keeps the pixel's error and 255 multiplies it by 4, while n still
                // counts unweighted channels, so heavy weights lower the result (a uniform 255
                // costs about 6 dB). weight must cover every compared index.
                sum += s*(1+3d*weight[j]/255);
                n++;
            }
        }
        if (sum == 0)
            return Double.POSITIVE_INFINITY;
        sum /= n;        
        double PSNR = 10*log10(255d*255d/sum);
        return PSNR;
    }

    
    private static float hsbScratch[] = new float[3];
    /**
     * Returns 255 times the HSB brightness, which equals max(r, g, b); for example, (10, 200, 30)
     * gives 200. Every call writes the one static hsbScratch array.
     */
    private static double brightness(int pix) {
        int r = (pix>>16) & 0xff;
        int g = (pix>>8) & 0xff;
        int b = (pix>>0) & 0xff;
        Color.RGBtoHSB(r, g, b, hsbScratch);
        return 255*hsbScratch[2];
    }
    private final static double LN10 = Math.log(10);
    private static double log10(double p) {
        return Math.log(p)/LN10;
    }
    
    
    
    
    /**
     * Finds maximum difference between pixels of an images (channelwise)
     * @param reference reference image
     * @param distorted distorted image
     * @return maximum discrepancy, 0..255
     */
    public static double getMaximumDifference(int[] reference, int[] distorted) {
        int N = reference.length;
        int n = 0;
        int maxDiff = 0;
        // There is no length check here, so distorted must be at least as long as reference. The
        // inner loop walks blue, green and red from the low byte; alpha is skipped.
        for (int j = 0; j < N; j++) {
            int refPixel = reference[j];
            int distPixel = distorted[j];
            for (int k = 0; k < 3; k++) {
                int diff = Math.abs((refPixel & 0xff)-(distPixel & 0xff));
                if (diff > maxDiff)
                    maxDiff = diff;
                refPixel >>= 8; distPixel >>= 8;
            }
        }
        return maxDiff;
    }
    
    /**
     * Finds max difference between pixels of an images (channelwise, human-non-uniformity weighted)
     * @param reference reference image
     * @param distorted distorted image
     * @return maximum difference weighed with human perception of colours
     */
    public static double getMaximumDifferenceWeighed(int[] reference, int[] distorted) {
        int N = reference.length;
        int n = 0;
        double maxDiff = 0;
        // The coefficients follow the loop's byte order: 0.11 weighs blue, 0.587 green and 0.299
        // red. The result therefore tops out near 0.587*255 ≈ 150, not 255.
        double[] coef = new double[]{0.11, 0.587, 0.299};
        for (int j = 0; j < N; j++) {
            int refPixel = reference[j];
            int distPixel = distorted[j];
            for (int k = 0; k < 3; k++) {
                double diff = coef[k]*Math.abs((refPixel & 0xff)-(distPixel & 0xff));
                if (diff > maxDiff)
                    maxDiff = diff;
                refPixel >>= 8; distPixel >>= 8;
            }
        }
        return maxDiff;        
    }

    /**
     * Finds max weighted difference between pixels, as a percentage of the average channel value of the reference
     * @param reference reference image
     * @param distorted distorted image
     * @return maximum weighed difference relative to the average reference value, in percent
     */
    public static double getMaximumDifferenceWeighedAveraged(int[] reference, int[] distorted) {
        int N = reference.length;
        int n = 0;
        double maxDiff = 0;
        double av = 0;
        double[] coef = new double[]{0.11, 0.587, 0.299};
        for (int j = 0; j < N; j++) {
            int refPixel = reference[j];
            int distPixel = distorted[j];
            for (int k = 0; k < 3; k++) {
                int c0 = refPixel & 0xff;
                av += c0;
                double diff = coef[k]*Math.abs(c0-(distPixel & 0xff));
                if (diff > maxDiff)
                    maxDiff = diff;
                refPixel >>= 8; distPixel >>= 8;
            }
        }
        // av is the mean of all reference colour channels. An all-black reference gives an
        // infinite result (NaN when nothing differs), and an empty reference gives NaN.
        av /= (N*3);
        return 100*maxDiff/av;
    }

    /**
     * Finds max relative difference between pixels (channelwise, weighted); channels below 10 are skipped
     * @param reference reference image
     * @param distorted distorted image
     * @return maximum weighed relative difference, in percent
     */
    public static double getMaximumRelativeDifferenceWeighed(int[] reference, int[] distorted) {
        int N = reference.length;
        int n = 0;
        double maxDiff = 0;
        double[] coef = new double[]{0.11, 0.587, 0.299};
        for (int j = 0; j < N; j++) {
            int refPixel = reference[j];
            int distPixel = distorted[j];
            for (int k = 0; k < 3; k++) {
                int c0 = refPixel & 0xff;
                // Dark reference channels are skipped so tiny denominators cannot dominate; at the
                // cut-off of 10, a swing to 255 is 2450% before weighting. For example, green 50 →
                // 60 gives 20% × 0.587 ≈ 11.7.
                if (c0 >= 10) {
                    int c1 = distPixel & 0xff;
                    c1 -= c0;
                    if (c1 < 0)
                        c1 = -c1;
                    double diff = coef[k]*(100d*c1/c0);
                    if (diff > maxDiff)
                        maxDiff = diff;
                }
                refPixel >>= 8; distPixel >>= 8;
            }
        }
        return maxDiff;
    }
}
