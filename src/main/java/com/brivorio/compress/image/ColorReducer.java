/*
 * Reduces the number of distinct colours in a packed ARGB pixel array by quantizing with rb,
 * rewriting the pixels in place while keeping their alpha. Pixels inside an ROI can be weighted
 * more heavily by repeating them in the quantizer input. The input byte buffer is built on the
 * first convert call and then reused by later calls. getOptimalPaletteSize binary-searches the
 * palette size against an SSIM quality target, restoring the original pixels after each trial.
 */
package com.brivorio.compress.image;

import com.fmsware.gif.rb;
import com.brivorio.compress.IntList;
import com.brivorio.compress.LongHashMap;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.awt.image.BufferedImage;

public class ColorReducer {

    /**
     * This is the upper bound on how many pixels the quantizer samples; convert derives its
     * sampling step from it.
     */
    private int maxSamples = 100000;
    private int width,  height;
    private int pixels[];
    private int pixelCount;
    private RoiManager roiMask;
    private int factor;
    private IntervalProgressListener progress;
    private byte[] rgbBytes = null;
    private int rgbLength = 0;

    public ColorReducer(BufferedImage image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        pixelCount = width * height;
        pixels = new int[pixelCount];
        image.getRGB(0, 0, width, height, pixels, 0, width);
    }

    public ColorReducer(BufferedImage image, RoiManager roiMask, int factor) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        pixelCount = width * height;
        pixels = new int[pixelCount];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        this.roiMask = roiMask;
        this.factor = factor;
    }

    /**
     * The caller's array is stored directly, so convert rewrites that same array.
     */
    public ColorReducer(int pixels[], int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        pixelCount = width * height;
    }

    public ColorReducer(int pixels[], int width, int height, RoiManager roiMask, int factor) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        pixelCount = width * height;
        this.roiMask = roiMask;
        this.factor = factor;
    }

    /**
     * Packs the pixels into three bytes each, in blue, green, red order, with alpha dropped. With
     * an ROI mask, each pixel inside the ROI is added factor times instead of once. For example,
     * with a factor of 3, an ROI pixel contributes 9 bytes and a pixel outside it contributes 3.
     */
    private void buildRgbBytes() {
        if (roiMask != null) {
            // pixels inside the ROI are repeated to weight them in the quantizer
            IntList list = new IntList(pixelCount * 6);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    list.add(p);
                    if (roiMask.belongsTo(x, y)) {
                        for (int j = 0; j < factor - 1; j++) {
                            list.add(p);
                        }
                    }
                }
            }
            rgbLength = list.length * 3;
            rgbBytes = new byte[rgbLength];
            int k = 0;
            for (int j = 0; j < list.length; j++) {
                int p = list.element[j];
                // This byte order is blue, green, red, which matches the argument order of
                // quantizer.map below.
                rgbBytes[k++] = (byte) (p & 0xff);
                rgbBytes[k++] = (byte) ((p >> 8) & 0xff);
                rgbBytes[k++] = (byte) ((p >> 16) & 0xff);
            }
        } else {
            rgbLength = pixelCount * 3;
            rgbBytes = new byte[rgbLength];
            int k = 0;
            for (int j = 0; j < pixelCount; j++) {
                int p = pixels[j];
                rgbBytes[k++] = (byte) (p & 0xff);
                rgbBytes[k++] = (byte) ((p >> 8) & 0xff);
                rgbBytes[k++] = (byte) ((p >> 16) & 0xff);
            }
        }
    }

    public void convert(int numColors) {
        convert(numColors, true);
    }

    public void convert(int numColors, boolean checkNumColors) {
        // The colour count is checked first, so an image that already has numColors or fewer
        // colours is left untouched.
        if (checkNumColors && getNColors() <= numColors) {
            return;
        }
        if (rgbBytes == null) {
            buildRgbBytes();
        }
        // samples becomes the smallest step for which pixelCount / samples is no more than
        // maxSamples. For example, with 250000 pixels, a step of 2 gives 125000 and a step of 3
        // gives 83333, so samples is 3.
        int samples = 1;
        while (pixelCount / samples > maxSamples) {
            samples++;
        }
        rb quantizer = new rb(rgbBytes, rgbLength, samples, numColors);
        byte colorTab[] = quantizer.process();
        int k = 0;
        // map colors
        for (int i = 0; i < pixelCount; i++) {
            int p = pixels[i];
            // The alpha byte is carried over unchanged; only the RGB part is replaced with the
            // palette entry.
            int alpha = (p & 0xff000000);
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = (p) & 0xff;
            int index = quantizer.map(b, g, r);
            // colorTab holds one blue, green, red triple per palette index, so the red value sits
            // at offset 2.
            r = colorTab[3 * index + 2];
            g = colorTab[3 * index + 1];
            b = colorTab[3 * index + 0];
            pixels[i] = alpha | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
        }
    }

    public int[] getPixels() {
        return pixels;
    }

    /**
     * Counts distinct RGB values while ignoring alpha. Each new colour is stored with its ordinal,
     * and the code treats a lookup result of -1 as a colour not yet seen.
     */
    public int getNColors() {
        LongHashMap map = new LongHashMap(103037);
        long index;
        int ind = 0;
        for (int j = 0; j < pixels.length; j++) {
            int pix = pixels[j];
            pix &= 0xffffff;
            index = map.get(pix);
            if (index == -1) {
                map.put(pix, ind);
                ind++;
            }
        }
        return ind;
    }

    /**
     * Calculates an optimal number of colors for the image by a binary search
     * between 1 and the smaller of the two palette sizes, stopping when the
     * quality of the reduced image is within 1 of "targetQuality".
     * 
     * @param originalPaletteSize	Number of colors in the original palette
     * @param maxPaletteSize		Maximum number of colors in the GIF palette
     * @param targetQuality			Target quality compared to the original image
     * @param listener        		Progress listener
     * @return Optimal number of colors, or -1 if none was found
     */
    public int getOptimalPaletteSize(int originalPaletteSize, int maxPaletteSize, float targetQuality, IntervalProgressListener listener) {
        int retCode = -1;
        if (listener != null) {
            // Progress is reported as up to 8 steps, one for the first pass and one for each
            // search step.
            listener.start("Reducing colors...", 0, 8);
        }
        int nPasses = 0;
        // This keeps a copy of the original pixels, because each call to convert overwrites
        // pixels.
        int origPix[] = new int[pixels.length];
        System.arraycopy(pixels, 0, origPix, 0, pixels.length);
        int hiNC = Math.min(maxPaletteSize, originalPaletteSize);
        int loNC = 1;
        // The first pass uses the largest allowed palette. If even that palette misses
        // targetQuality, the search is skipped and -1 is returned.
        convert(hiNC, false);
        if (listener != null) {
            nPasses++;
            listener.completed(nPasses);
        }
        SsimQualityEstimator estimator = new SsimQualityEstimator(origPix, width, height);
        float quality = estimator.getQuality(pixels);
        if (quality >= targetQuality) {
            while (true) {
                // The search interval is narrowed by halving. When hiNC - loNC is 1 or less, n
                // equals loNC and hiNC is returned. For example, with loNC = 1 and hiNC = 256 the
                // first trial is n = 128.
                int n = (hiNC + loNC) / 2;
                if (n == loNC) {
                    retCode = hiNC;
                    break;
                }

                // restore original colors
                System.arraycopy(origPix, 0, pixels, 0, pixels.length);
                convert(n, false);
                quality = estimator.getQuality(pixels, targetQuality);
                if (listener != null) {
                    nPasses++;
                    listener.completed(nPasses);
                    // If the listener is interrupted, the loop stops with retCode still -1.
                    if (listener.isInterrupted()) {
                        break;
                    }
                }
                if (Math.abs(quality - targetQuality) < 1) {
                    retCode = n;
                    break;
                }

                // change interval
                if (quality < targetQuality) {
                    loNC = n;
                } else {
                    hiNC = n;
                }
            }
        }
        // restore original colors
        System.arraycopy(origPix, 0, pixels, 0, pixels.length);
        return retCode;
    }
}
