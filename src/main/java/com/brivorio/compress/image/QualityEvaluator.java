/*
 * Measures how closely a rescaled image matches the original. getQuality stretches the rescaled
 * image back to the original size with bilinear interpolation when the sizes differ, extracts both
 * as ARGB arrays and scores them with SsimQualityEstimator. The pixel-array and size getters
 * return values stored by getQuality, so they are null or zero until it has run.
 */
package com.brivorio.compress.image;

import com.brivorio.ui.ImageWaiter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Evaluates the quality of a rescaled image against the original
 * 
 */
public class QualityEvaluator {
    private BufferedImage originalImage;
    private BufferedImage rescaledImage;
    private BufferedImage upscaledImage;
    private int upscaledPix[], origPix[];
    private int width, height;
    
    public QualityEvaluator(BufferedImage image, BufferedImage rescaled) {
        this.originalImage = image;
        this.rescaledImage = rescaled;
    }
    /**
     * Returns image quality
     * @return quality of the rescaled image
     */
    public float getQuality() {
        width = originalImage.getWidth();
        height = originalImage.getHeight();
        // Upscale back if necessary
        if (rescaledImage.getWidth() == width && rescaledImage.getHeight() == height) {
            // When the sizes are equal, the rescaled image is used directly without drawing.
            upscaledImage = rescaledImage;
        } else {
            upscaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gfx = upscaledImage.createGraphics();
            ImageWaiter imageWaiter = new ImageWaiter();
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gfx.drawImage(rescaledImage, 0, 0, width, height, 
                    0, 0, rescaledImage.getWidth(), rescaledImage.getHeight(), imageWaiter);
        }
        // Both arrays are row-major with a scan width equal to the image width, so index y*width+x
        // addresses the same pixel in each.
        origPix = new int[width*height];
        originalImage.getRGB(0, 0, width, height, origPix, 0, width);
        upscaledPix = new int[width*height];
        upscaledImage.getRGB(0, 0, width, height, upscaledPix, 0, width);
        // The original is the reference, and the upscaled pixels are compared against it.
        float q = new SsimQualityEstimator(origPix, width, height).getQuality(upscaledPix);
        return q;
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
    
}
