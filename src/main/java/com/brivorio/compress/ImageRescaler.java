/*
 * Scales AWT images into new ARGB BufferedImages. The plain path waits for the image size, works
 * out the target size and draws the image scaled, setting bilinear interpolation whenever the size
 * changes. The alpha path pads transparent pixels with ImagePadder, splits the result into a gray
 * alpha image and an opaque color image, scales both through the plain path to one size and
 * recombines them. main prints the value QualityRescaler returns for one loaded file.
 */
package com.brivorio.compress;

import com.brivorio.compress.image.QualityRescaler;
import com.brivorio.compress.ui.MenuActionHandler;
import com.brivorio.ui.ImageWaiter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class ImageRescaler {
    public static BufferedImage rescale(Image originalImage, float scale, boolean hasAlpha) {
        return rescale(originalImage, scale, -1, -1, hasAlpha);
    }
    
    public static BufferedImage rescale(Image img, float scale) {
        return rescale(img, scale, -1, -1, false);
    }
    
    public static BufferedImage rescale(Image img, float scale, int newWidth, int newHeight) {
        if (img == null) 
            return null;
        
        ImageWaiter.waitForSize(img, 60000);
        
        int width = img.getWidth(null); 
        int height = img.getHeight(null); 

        // A width of -1 means the new size is computed from the scale.
        // An explicit new size that differs from the original size
        // turns on interpolation.
        if (newWidth == -1) {
            newWidth = width; 
            newHeight = height;
            if (scale != 1.0f) {
                // Rounds to nearest: width 101 at scale 0.5 gives (int)51.0 = 51.
                newWidth = (int) (width * scale + 0.5f);
                newHeight = (int) (height * scale + 0.5f);
            } 
        } else {
            // Here scale only decides whether the bilinear hint is set below, so any value other
            // than 1 would do.
            if (newWidth != width || newHeight != height)
                scale = 0.5f;
        }

        // Deal with zero size changes.
        if (newWidth <= 0) newWidth = 1;
        if (newHeight <= 0) newHeight = 1;
    
        BufferedImage bimg = null;
        Graphics2D gfx = null;
        bimg = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        
        try {
            gfx = bimg.createGraphics();
            if (scale != 1.0f) {
                gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            ImageWaiter waiter = new ImageWaiter();
            do {
                if (System.getProperty("os.name").startsWith("Mac"))
                    gfx.drawImage(img, 0, 0, null);
                // drawImage returns true only once the whole image is drawn; otherwise
                // waitForPixels is called with 60000 and the draw is retried while it returns
                // true, and if it returns false the partly drawn image is returned.
                if (gfx.drawImage(img, 0, 0, newWidth, newHeight, 0, 0, width, height, waiter))
                    return bimg;
            } while (waiter.waitForPixels(60000));
            System.err.println("Timed out waiting for pixels.");
        } finally {
            if (gfx != null)
                gfx.dispose();
        }
        return bimg;
    }
    
    
    public static BufferedImage rescale(Image img, float scale, int newWidth, int newHeight, boolean hasAlpha) {
        if (!hasAlpha) {
            return rescale(img, scale, newWidth, newHeight);
        }
        ImageWaiter.waitForSize(img, 60000);
        
        int w = img.getWidth(null); 
        int h = img.getHeight(null); 
        int[] pix = new int[w*h], alphaPix = new int[w*h], noAlphaPix = new int[w*h]; 
        
        try {
            PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
            pg.grabPixels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fully transparent pixels get colors averaged from opaque neighbours or the gray
        // background, and these are the colors bilinear filtering mixes in near transparent edges.
        pix = new ImagePadder(pix, w, h).getPadded();

        for (int j=0; j < pix.length; j++) {
            int alpha = pix[j] >>> 24;
            // Copies the alpha byte into all three channels of an opaque pixel, e.g. alpha 0x80
            // becomes 0xFF808080.
            alphaPix[j] = 0xFF000000 | alpha<<16 | alpha<<8 | alpha;
            noAlphaPix[j] = pix[j] | 0xFF000000;
        }

        BufferedImage alpha = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); 
        alpha.setRGB(0, 0, w, h, alphaPix, 0, w);
        alpha = rescale(alpha, scale, newWidth, newHeight); 

        // Taking the size from the scaled alpha image gives the color image an explicit, identical
        // target size even when the caller passed -1.
        newWidth = alpha.getWidth(); newHeight = alpha.getHeight(); 
        
        alphaPix = new int[newWidth*newHeight];
        alpha.getRGB(0,0,newWidth,newHeight,alphaPix,0,newWidth);
        
        BufferedImage noAlpha = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); 
        noAlpha.setRGB(0, 0, w, h, noAlphaPix, 0, w);
        noAlpha = rescale(noAlpha, scale, newWidth, newHeight); 
        noAlphaPix = new int[newWidth*newHeight];
        
        noAlpha.getRGB(0,0,newWidth,newHeight,noAlphaPix,0,newWidth);
        
        for (int j=0; j < alphaPix.length; j++) {
            // Shifting the scaled gray pixel left 24 keeps only its blue byte as the new alpha;
            // alpha is an ARGB image from the plain path, so setRGB keeps that byte.
            alphaPix[j] = (alphaPix[j]<<24) | (noAlphaPix[j] & 0xFFFFFF);
        }
        alpha.setRGB(0, 0, newWidth, newHeight, alphaPix, 0, newWidth);
        return alpha;
    }
    
    public static void main(String[] args) {
        
        Image image = MenuActionHandler.loadJPG_PNG("Fnt_ft.png");
        int width = image.getWidth(null), height = image.getHeight(null);
        int[] imagePixels = new int[width*height]; 
        
        try {
            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, imagePixels, 0, width);
            pg.grabPixels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        BufferedImage erased =MasterModelCompressor.eraseAlpha(width, height, imagePixels);

        float q = new QualityRescaler(erased).rescale(90.0f);
        System.out.println("***** Result quality=" + q);
    }

}
