/*
 * Estimates a downscale percentage for a large image from its most detailed tile alone. The image
 * is split into a grid of roughly 400-pixel tiles and BppEstimator rates a subset of them. The
 * tile with the highest getBPP value is copied out and passed to QualityRescaler, whose result is
 * returned. Images of two tiles or fewer are passed whole.
 */
package com.brivorio.compress.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class TiledRescaler {

    private int threshold = 400;

    private Image image;
    private BufferedImage rescaled;
    private BufferedImage buffer;
    private int[] origPix;

    private int width, height;

    public TiledRescaler(Image image) {
        this(image, null, null);
    }

    public TiledRescaler(Image image, int[] origPix) {
        this(image, origPix, null);
    }

    public TiledRescaler(Image image, int[] origPix, BufferedImage rescaled) {
        this.image = image;
        width = image.getWidth(null);
        height = image.getHeight(null);

        this.origPix = origPix;
        this.rescaled = rescaled;

        // On interruption it goes on with the array as filled so far.
        if (origPix == null) {
            this.origPix = new int[width * height];

            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, this.origPix, 0, width);

            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");
            }
        }

    }

    private float scale;

    public float rescale(float target) {

        if (width < 256 && height < 256) {
            return 100f;
        }

        if (target >= 100) {
            return 100f;
        }

        if (target <= 0) {
            return 100f;
        }

        // Tile counts round width / 400 to the nearest integer, at least 1. A width of 1000 pixels
        // gives 3 columns, each 334 wide after rounding up, with the last clipped to 332.
        int nW = (int) (width / (float) threshold + 0.5f);
        int nH = (int) (height / (float) threshold + 0.5f);

        if (nW == 0) {
            nW = 1;
        }

        if (nH == 0) {
            nH = 1;
        }

        if (nW * nH <= 2) {
            QualityRescaler qr = new QualityRescaler(image, origPix);
            float result = qr.rescale(target);

            qr.flush();

            return result;
        }

        int stepW = width / nW;
        int stepH = height / nH;

        if (width % nW != 0) {
            stepW += 1;
        }

        if (height % nH != 0) {
            stepH += 1;
        }

        float maxBpp = -Float.MAX_VALUE;

        int maxX0 = 0;
        int maxY0 = 0;
        int maxW = 0;
        int maxH = 0;

        BppEstimator bpp_est = new BppEstimator(origPix, width, true);

        // Step 2 rates every second tile row and shifts the first column by one tile on each rated
        // row. A 1600x1200 image (4 by 3 tiles) rates tiles at (0,0), (800,0), (400,800) and
        // (1200,800).
        int step = 1;
        if (nW >= 4 && nH >= 4) {
            step = 2;
        }

        if (threshold >= 400 && nW >= 2 && nH >= 2) {
            step = 2;
        }
        int initX = 0;

        for (int y = 0; y <= stepH * (nH - 1); y += stepH * step) {
            for (int x = step == 1 ? 0 : initX; x <= stepW * (nW - 1); x += stepW * step) {

                int wX = Math.min(stepW, width - x);
                int wY = Math.min(stepH, height - y);

                float bpp = bpp_est.getBPP(x, y, wX, wY);
                // The strict comparison keeps the first tile on ties.
                if (bpp > maxBpp) {

                    maxX0 = x;
                    maxY0 = y;
                    maxW = wX;
                    maxH = wY;

                    maxBpp = bpp;

                }
            }

            if (initX == 0) {
                initX = stepW;
            } else {
                initX = 0;
            }
        }

        int[] max_vec = new int[maxW * maxH];
        for (int i = 0; i < maxH; i++) {
            System.arraycopy(origPix, (maxY0 + i) * width + maxX0, max_vec, i * maxW, maxW);
        }

        BufferedImage bim = new BufferedImage(maxW, maxH, BufferedImage.TYPE_INT_ARGB);
        bim.setRGB(0, 0, maxW, maxH, max_vec, 0, maxW);

        // Passing the tile pixels as the original pixels spares QualityRescaler a pixel grab.
        QualityRescaler qr = new QualityRescaler(bim, max_vec);
        float result = qr.rescale(target);
        
        bim.flush();
        
        qr.flush();

        return result;
    }

}
