/*
 * Scores how closely a candidate image matches a reference by local structural similarity (SSIM)
 * on luminance. The constructor stores reference luma in the even slots of an interleaved array
 * and chooses a window grid. Each getMSSIM or getQuality call writes the candidate into the odd
 * slots, scores sparse 7x7 windows with ssimAt and fills a histogram of clamped scores.
 * getQuality() reads only that histogram, so it reports on the latest getMSSIM call.
 */
package com.brivorio.compress.image;

import com.brivorio.ui.progress.IntervalProgressListener;

import java.util.Arrays;

public class SsimQualityEstimator {

    private float cutOffFraction = 0.02f;

    /**
     * Only 17 slots are filled: the window centre first, then a 4x4 grid at offsets 3, 1, -1 and
     * -3, in the order ssimAt reads samples; all are normalized to sum 1.
     */
    private static float[] gaussianWeights = new float[7 * 7];

    private int[] pixels;
    private int[] pixelBuffer;
    private float[] luminance;

    private int width;
    private int height;

    private float sigmaX;
    private float sigmaY;
    private float covariance;

    private static float K1 = 0.01f, K2 = 0.03f;
    private static float C1 = K1 * K1 * 255 * 255, C2 = K2 * K2 * 255 * 255;
    private static float C3 = C2 / 2.0f;
    private static float alpha = 1.0f, beta = 1.0f, gamma = 1.0f;

    private float minimumSSIM;

    private static int histogramSize = 1000;
    /**
     * A clamped score s goes to bin (int)(s * 1000), so the extra bin 1000 holds only windows
     * scoring exactly 1.
     */
    private int[] histogram = new int[histogramSize + 1];

    private float window[] = new float[2 * 7 * 7];
    private int windowCount;

    private static int step = 2;

    private int lowestIndex = Integer.MAX_VALUE;

    private int stepX = 8, stepY = 6, windowTotal;

    private IntervalProgressListener progress;

    static {
        double sigma = 1.5;
        double sig2 = 2 * sigma * sigma;
        double C = 1 / Math.sqrt(2 * Math.PI) / sigma;

        int idx = 0;
        gaussianWeights[idx++] = (float) C;

        for (int y = 3; y >= -3; y -= step) {
            for (int x = 3; x >= -3; x -= step) {
                gaussianWeights[idx++] = (float) (C * Math.exp(-(x * x + y * y) / sig2));
            }
        }

        float sum = 0;
        for (int i = 0; i < idx; i++) {
            sum += gaussianWeights[i];
        }

        for (int i = 0; i < idx; i++) {
            gaussianWeights[i] /= sum;
        }

    }

    public SsimQualityEstimator(int[] pixels, int w, int h) {
        this(pixels, w, h, null);
    }

    public SsimQualityEstimator(int[] pixels, int w, int h, IntervalProgressListener progress) {

        this.pixels = pixels;
        width = w;
        height = h;
        this.progress = progress;

        luminance = new float[2 * pixels.length];

        if (this.progress != null) {
            this.progress.start("Estimating quality...", 0, this.windowTotal);
        }

        toLuminance(this.pixels, luminance, 0);

        chooseWindowSteps();

        lowestIndex = Integer.MAX_VALUE;

    }

    public SsimQualityEstimator(float[] channel, int w, int h) {

        width = w;
        height = h;

        luminance = new float[2 * channel.length];
        for (int i = 0, length = channel.length; i < length; i++) {
            luminance[2 * i] = channel[i];
        }

        chooseWindowSteps();

        lowestIndex = Integer.MAX_VALUE;

    }

    /**
     * Halves the larger step, stepY on a tie, until there are at least 10000 windows or both steps
     * are 1. For 512x512, steps 8 and 6 give 64 * 85 = 5440 windows; stepX 4 then gives 127 * 85 =
     * 10795, and the loop stops.
     */
    private void chooseWindowSteps() {

        do {

            windowTotal = ((width - 7) / stepX + 1) * ((height - 7) / stepY + 1);

            if (windowTotal >= 10000 || (stepX == 1 && stepY == 1)) {
                break;
            }

            if (stepX > stepY) {
                stepX /= 2;
            } else {
                stepY /= 2;
            }

        } while (true);
    }

    public float getMSSIM(int[] pixels, float minimumQuality) {
        toLuminance(pixels, luminance, 1);
        return getMSSIM(minimumQuality);
    }

    public float getMSSIM(float[] channel, float minimumQuality) {
        for (int i = 0, length = channel.length; i < length; i++) {
            luminance[2 * i + 1] = channel[i];
        }

        return getMSSIM(minimumQuality);
    }

    /**
     * Returns the mean clamped SSIM, or 0 as soon as more than 2% of windows fall below the SSIM
     * that matches minimumQuality. Passing -1 turns that exit off: Math.pow of -0.01 to a
     * fractional power is NaN, which casts to bin 0, and no clamped score falls below bin 0.
     */
    public float getMSSIM(float minimumQuality) {

        float minimum = qualityToMinSSIM(minimumQuality);
        int minIx = (int) (minimum * histogramSize);
        long t0 = System.currentTimeMillis();

        int sumLowerThanMinimum = 0;
        int limitSumLowerThanMinimum = (int) (windowTotal * cutOffFraction);

        Arrays.fill(histogram, 0);
        lowestIndex = Integer.MAX_VALUE;

        float mssim = 0f;
        minimumSSIM = Float.MAX_VALUE;

        int ns = 0;
        // The loops visit exactly windowTotal origins, starting at the bottom-right, so dividing
        // by windowTotal gives the mean.
        for (int y = height - 7; y >= 0; y -= stepY) {
            for (int x = width - 7; x >= 0; x -= stepX) {

                ns++;
                if (progress != null && ns % 10 == 0) {
                    progress.completed(ns);
                }

                float ssim = ssimAt(x, y);

                if (ssim < 0) {
                    ssim = 0;
                }

                if (ssim > 1) {
                    ssim = 1;
                }

                int ix = (int) (ssim * histogramSize);

                if (ix < minIx) {
                    if (++sumLowerThanMinimum > limitSumLowerThanMinimum) {
                        return 0;
                    }
                }

                if (ix < lowestIndex) {
                    lowestIndex = ix;
                }
                histogram[ix]++;

                mssim += ssim;

                if (ssim < minimumSSIM) {
                    minimumSSIM = ssim;
                }

            }
        }

        mssim /= windowTotal;

        return mssim;

    }

    public float getQuality(int[] pixels, float minimumQuality) {

        float mssim = getMSSIM(pixels, minimumQuality);
        
        if (mssim == 0) {
            return 0;
        }

        return getQuality();

    }

    public float getQuality(int[] pixels) {

        getMSSIM(pixels,-1f);
        
        return getQuality();
    }

    public float getQuality(float[] channel) {

        getMSSIM(channel,-1f);
        
        return getQuality();
    }

    /**
     * Leaves windows scoring exactly 1 out of the count and takes 2% of the rest as the cut. It
     * then walks bins from the lowest used one until the running sum reaches the cut,
     * interpolating inside that bin. Example: with a cut of 200, 150 windows below bin 850 and 100
     * in it give 0.85 + 0.001 * 50 / 100 = 0.8505, so the quality is 100 * 0.8505^3 ≈ 61.5. With
     * no windows recorded, it returns 100.
     */
    public float getQuality() {

        int count = windowTotal - histogram[histogramSize];

        float numberToCutOff = (int) (count * cutOffFraction);
        int sum = 0;
        float binWidth = 1f / histogramSize;
        for (int i = lowestIndex; i < histogram.length; i++) {
            sum += histogram[i];
            if (sum >= numberToCutOff) {
                float ssimCutOff = binWidth * i + binWidth * (sum - numberToCutOff) / histogram[i];
                return minSSIMtoQuality(ssimCutOff);
            }
        }

        return 100f;

    }

    /**
     * Applies Rec. 601 luma weights to the red, green and blue bytes and ignores alpha; offset
     * picks the reference (0) or candidate (1) slots.
     */
    private void toLuminance(int[] pixels, float[] luminance, int offset) {
        int argb;
        for (int i = 0; i < pixels.length; i++) {
            argb = pixels[i];
            luminance[2 * i + offset] = (float) (
                  0.299 * ((argb >>> 16) & 0xff)
                + 0.587 * ((argb >>> 8) & 0xff)
                + 0.114 * (argb & 0xff)
            );
        }
    }

    /**
     * Computes the SSIM of the 7x7 window with top-left (x0, y0) from 17 weighted samples. It
     * takes weighted means, then weighted standard deviations and covariance, then the product of
     * the luminance, contrast and structure terms.
     */
    private float ssimAt(int x0, int y0) {

        float muX = 0, muY = 0;
        int dx, dy, j = 0;
        float w = gaussianWeights[j];
        int p = (y0 + 3) * width + x0 + 3;
        muX += w * (this.window[2 * j] = luminance[2 * p]);
        muY += w * (this.window[2 * j + 1] = luminance[2 * p + 1]);
        j++;

        for (dy = y0 + 6; dy >= y0; dy -= step) {
            for (dx = x0 + 6; dx >= x0; dx -= step) {

                w = gaussianWeights[j];
                p = dy * width + dx;

                this.window[2 * j] = luminance[2 * p];
                muX += w * this.window[2 * j];

                this.window[2 * j + 1] = luminance[2 * p + 1];
                muY += w * this.window[2 * j + 1];

                j++;

            }
        }

        windowCount = j;

        w = gaussianWeights[0];

        float dX = this.window[0] - muX;
        sigmaX = w * dX * dX;

        float dY = this.window[1] - muY;
        sigmaY = w * dY * dY;

        covariance = w * dX * dY;

        for (j = 1; j < windowCount; j++) {
            w = gaussianWeights[j];

            dX = this.window[2 * j] - muX;

            sigmaX += w * dX * dX;

            dY = this.window[2 * j + 1] - muY;

            sigmaY += w * dY * dY;

            covariance += w * dX * dY;

        }

        sigmaX = (float) Math.sqrt(sigmaX);
        sigmaY = (float) Math.sqrt(sigmaY);

        float lXY = (2 * muX * muY + C1) / (muX * muX + muY * muY + C1);
        float cXY = (2 * sigmaX * sigmaY + C2) / (sigmaX * sigmaX + sigmaY * sigmaY + C2);
        float sXY = (covariance + C3) / (sigmaX * sigmaY + C3);

        return lXY * cXY * sXY;
    }

    /**
     * The two methods are inverses: quality 50 maps to the cube root of 0.5, about 0.794, and 100
     * times the cube of that gives 50 back.
     */
    public static float qualityToMinSSIM(float quality) {
        quality /= 100f;
        return (float) Math.pow(quality, 0.333333333);
    }

    public static float minSSIMtoQuality(float minSSIM) {
        return 100 * minSSIM * minSSIM * minSSIM;
    }
}
