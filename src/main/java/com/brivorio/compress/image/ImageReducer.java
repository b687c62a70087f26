package com.brivorio.compress.image;

import com.brivorio.image.JpegEncoder;
import com.brivorio.ui.ImageWaiter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Cleans a bitmap image by low-pass filtering and scaling it down.
 * The program uses the JPEG codec for the filtering of the image.
 * Pixels inside the regions of interest keep their original values.
 */
public class ImageReducer {

  /**
   * methods constructs filtered graphics object from the given bitmap image.
   * @param image the Image to be resized
   * @param roiManager the rois unto which the reduction is not applied; if null or empty, reduces all the image.
   */
  public static BufferedImage reduce(final BufferedImage image, RoiManager roiManager) {
    if (image == null) {
      return null;
    }
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    int origWidth = width;
    int origHeight = height;

    // The first pass shrinks the image slightly so that the JPEG round trip filters it.
    float scale = 0.995f;

    Image removedNoise = null;

    // JPEG encoding removes noise
    byte[] bytes = JpegEncoder.encode(image, 100, 1041, scale);
    removedNoise = Toolkit.getDefaultToolkit().createImage(bytes);
    ImageWaiter.waitForPixels(removedNoise, 300000L);
    final int newW = removedNoise.getWidth(null);
    final int newH = removedNoise.getHeight(null);
    // Mean ratio of original to first-pass size, used for the second pass. Example: 1000x800
    // coming back as 995x796 gives (1.00503 + 1.00503) / 2, about 1.005.
    scale = ((float) width / newW + (float) height / newH) / 2;

    bytes = JpegEncoder.encode(removedNoise, 100, 1041, scale);
    removedNoise.flush();
    Image rescaled = Toolkit.getDefaultToolkit().createImage(bytes);
    ImageWaiter.waitForPixels(rescaled, 300000L);
    // The size after the second pass may differ from the original, so the original pixels are
    // copied with a bounds check.
    width = rescaled.getWidth(null);
    height = rescaled.getHeight(null);
    int[] pix = new int[width * height];

    // grab the pixels of the rescaled image
    java.awt.image.PixelGrabber pg = new java.awt.image.PixelGrabber(rescaled, 0, 0, width, height, pix, 0, width);
    try {
      // If the grab is interrupted, the exception is ignored and pixels not yet grabbed stay 0.
      pg.grabPixels();
    } catch (InterruptedException e) {
    }
    rescaled.flush();
    rescaled = null;

    if (roiManager != null && !roiManager.isEmpty()) {
      int[] originalPix = new int[origWidth * origHeight];
      image.getRGB(0, 0, origWidth, origHeight, originalPix, 0, origWidth);
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // ROI coordinates are tested in the reduced image's pixel space, and the original pixel
          // at the same x,y is restored.
          if (roiManager.belongsTo(x, y)) {
            if (x < origWidth && y < origHeight) {
              pix[y * width + x] = originalPix[y * origWidth + x];
            }
          }
        }
      }
    }
    // construct buffered image from pixel grabbings
    BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // TYPE_INT_RGB keeps no alpha channel.
    bimage.setRGB(0, 0, width, height, pix, 0, width);
    return bimage;
  }


  /**
   * Takes an arbitrary Image, converts it to TYPE_INT_RGB, reduces all of it with no ROIs, and
   * returns a Toolkit image backed by the reduced pixels.
   */
  public static Image reduce(Image image) {
    ImageWaiter.waitForPixels(image, 300000L);
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    int[] pix = new int[w * h];
    java.awt.image.PixelGrabber pg = new java.awt.image.PixelGrabber(image, 0, 0, w, h, pix, 0, w);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
    }
    BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    bimage.setRGB(0, 0, w, h, pix, 0, w);
    BufferedImage reduced = reduce(bimage, null);
    bimage.flush();
    int w1 = reduced.getWidth(null);
    int h1 = reduced.getHeight(null);
    int[] pix1 = new int[w1 * h1];
    reduced.getRGB(0, 0, w1, h1, pix1, 0, w1);
    reduced.flush();
    // getRGB on a TYPE_INT_RGB image returns opaque alpha, so the default ARGB model shows the
    // result as fully opaque.
    java.awt.image.MemoryImageSource ms = new java.awt.image.MemoryImageSource(w1, h1, java.awt.image.ColorModel.getRGBdefault(), pix1, 0, w1);
    Toolkit toolKit = Toolkit.getDefaultToolkit();
    return toolKit.createImage(ms);
  }
}
