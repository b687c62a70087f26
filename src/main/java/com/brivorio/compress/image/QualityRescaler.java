/*
 * Finds how far an image can be downscaled before a structural-similarity score falls below a
 * target. rescale probes a 90% downscale, then bisects between 10% and 90%. getQuality scores each
 * probe by scaling the candidate back to full size and comparing its ARGB pixels with the
 * original's through SsimQualityEstimator. The original pixels are grabbed once into origPix and
 * upscaledPix is reused as the read buffer, until rescale or flush drops both.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.ImageRescaler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class QualityRescaler {

    private Image image;

    private BufferedImage scaled;
    private BufferedImage resizedBuffer;

    private int[] upscaledPix;
    private int[] origPix;

    private int width, height;

    public QualityRescaler(Image image) {
        this(image, null, null);
    }

    public QualityRescaler(Image image, int[] origPix) {
        this(image, origPix, null);
        this.origPix = origPix;
    }

    public QualityRescaler(Image image, int[] origPix, BufferedImage rescaled) {
        this.image = image;
        width = image.getWidth(null);
        height = image.getHeight(null);

        this.origPix = origPix;
        scaled = rescaled;

    }

    private float scale;

    /**
     * Returns a percentage, or 100 when no downscale is wanted: both sides under 256 pixels, a
     * target outside the open range 0 to 100, or a 90% probe already scoring below the target.
     */
    public float rescale(float target) {

        scale = 100;

        if (width < 256 && height < 256) {
            return 100f;
        }

        if (target >= 100) {
            return 100f;
        }

        if (target <= 0) {
            return 100f;
        }

        scaled = ImageRescaler.rescale(image, 0.9f, true);

        float quality = getQuality();

        scaled.flush();

        if (quality < target) {
            scale = 100;
            return scale;
        }

        float maxScale = 90;
        float maxQuality = quality;

        float minScale = 10;
        float minQuality = 0;

        // maxScale stays on a scale whose quality beat the target, and minScale on one that did
        // not or on the untried floor of 10; the gap halves from 80 to 5, so four probes run.
        do {

            scale = (minScale + maxScale) / 2f;

            scaled = ImageRescaler.rescale(image, scale / 100f, false);
            quality = getQuality();

            if (quality > target) {
                maxScale = scale;
                maxQuality = quality;
            } else {
                minScale = scale;
                minQuality = quality;
            }

            scaled.flush();

        } while (Math.abs(maxScale - minScale) > 5f);

        scale = (maxScale + minScale) / 2f;

        // The bounds end as multiples of 5 that are five apart, so truncating the midpoint to a
        // multiple of 5 and adding one step lands on maxScale: 40 and 45 give 42.5, then 8, then
        // 45.
        scale = (((int) (((maxScale + minScale) / 2f) / 5f))+1) * 5f;

        origPix = null;
        upscaledPix = null;

        return scale;
    }

    public float getScale() {
        return scale;
    }

    public float getQuality(BufferedImage scaled) {

        this.scaled = scaled;

        return getQuality();
    }

    /**
     * Returns 0 with no candidate or when grabbing is interrupted. A candidate of another size is
     * first rescaled to width by height, because the estimator compares the two pixel arrays index
     * by index.
     */
    public float getQuality() {
        if (scaled == null) {
            return 0;
        }

        if (scaled.getWidth() == width && scaled.getHeight() == height) {
            resizedBuffer = scaled;
        } else {

            resizedBuffer = ImageRescaler.rescale(scaled, 0f, width, height);

        }

        if (origPix == null) {
            origPix = new int[width * height];

            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, origPix, 0, width);

            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");
                return 0;
            }

        }

        if (upscaledPix == null) {
            upscaledPix = new int[width * height];
        }

        resizedBuffer.getRGB(0, 0, width, height, upscaledPix, 0, width);
        resizedBuffer.flush();
        resizedBuffer = null;

        SsimQualityEstimator qc = new SsimQualityEstimator(origPix, width, height);
        float quality = qc.getQuality(upscaledPix);
        
        return quality;
    }

    public int[] getOrigPix() {
        return origPix;
    }

    public int[] getUpscaledPix() {
        return upscaledPix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void flush() {
        if (scaled != null) {
            scaled.flush();
        }
        if (resizedBuffer != null) {
            resizedBuffer.flush();
        }

        upscaledPix = null;
        origPix = null;
    }
}
