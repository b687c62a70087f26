/*
 * Encodes AWT images to JPEG bytes with the com.sun JPEG codec, either directly or after redrawing
 * them into a new RGB or gray BufferedImage at an optional scale. Most entry points wait on
 * ImageWaiter for the image's size or pixels. They then draw into a fresh buffer in a loop that
 * repeats drawImage until it reports completion or a 60 second wait times out, and pass that
 * buffer to the stream-based encode. Quality is an integer from 0 to 100, and subsample packs one
 * per-channel flag into each hex nibble. encodeAlpha turns an image's alpha into a grayscale mask,
 * and main writes a Color and a Mask JPEG for each listed file.
 */
package com.brivorio.image;

import com.brivorio.ui.ImageWaiter;
import com.brivorio.ui.OptionDialogs;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class JpegEncoder {
    
    /**
     * The image is encoded into an in-memory stream. A null img writes nothing, so the result is
     * then an empty array rather than null.
     */
    public static byte[]
    encode(Image img, int quality, int subsample) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(img, quality, subsample, out);
        return out.toByteArray();
    }
    
    public static void
    encode(Image image, int quality, int subsample, OutputStream out) {
        if (image == null) return;
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        java.awt.image.BufferedImage img;
        JPEGEncodeParam param;
        // BufferedImages that are already gray are encoded as they are, with the codec's default
        // parameters, so the subsample argument has no effect on them. Every other image is
        // redrawn into a TYPE_INT_RGB copy.
        if (image instanceof java.awt.image.BufferedImage
        && ((java.awt.image.BufferedImage) image).getType() == 
                                            java.awt.image.BufferedImage.TYPE_BYTE_GRAY) {
            img = (java.awt.image.BufferedImage) image;
            param = encoder.getDefaultJPEGEncodeParam(img);
        } else {
            // copy the image into an RGB buffer before encoding
            ImageWaiter.waitForPixels(image,60000L);
            img = new java.awt.image.BufferedImage(
                        image.getWidth(null), image.getHeight(null), 
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
            {
                Graphics gfx = img.getGraphics();
                ImageWaiter waiter = new ImageWaiter();
                // drawImage returns false while pixels are still arriving. Each round waits on the
                // observer for up to 60 seconds, and after a timeout the loop stops and encodes
                // whatever has been drawn so far.
                while (!gfx.drawImage(image, 0, 0, waiter)) {
                    if (!waiter.waitForPixels(60000L)) {
                        System.err.println("Timed out waiting for pixels. 12312ced");
                        break;
                    }
                }
                gfx.dispose();
            }
            param = encoder.getDefaultJPEGEncodeParam(img);
            // subsample holds one nibble per channel (Y, Cb, Cr); 4 means no subsampling
            int sub0 = ((subsample & 0xf00) == 0x400)  
                        ? 1 : 2;
            int sub1 = ((subsample & 0xf0) == 0x40) 
                        ? 1 : 2;
            int sub2 = ((subsample & 0xf) == 0x4) 
                        ? 1 : 2;
            // Each channel gets the same factor horizontally and vertically. For example, 0x411
            // gives Y a factor of 1 and Cb and Cr a factor of 2, which halves chroma in both
            // directions, while 0x444 gives 1 on all three.
            param.setHorizontalSubsampling(0,sub0);
            param.setHorizontalSubsampling(1,sub1);
            param.setHorizontalSubsampling(2,sub2);
            param.setVerticalSubsampling(0,sub0);
            param.setVerticalSubsampling(1,sub1);
            param.setVerticalSubsampling(2,sub2);
        } 
        
        // The 0 to 100 quality is scaled to the codec's 0.0 to 1.0 range, so 75 becomes 0.75.
        param.setQuality((float) quality * 0.01f, true);
        encoder.setJPEGEncodeParam(param);
        try {
            // An IOException is printed and swallowed, so the caller sees no error and gets only
            // what reached the stream.
            encoder.encode(img);
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
        // Only the temporary RGB copy made above is flushed; a gray image passed in by the caller
        // is left untouched.
        if (img != image) {
            img.flush();
        }
    }
    
    public static byte[]
    recode(byte[] dataIn, int quality, int subsample) { 
        // A scale of 1.0 keeps the decoded image at its own size.
        return recode(dataIn,quality,subsample,1.0f); 
    } 
    
    public static byte[]
    recode(byte[] dataIn, int quality, int subsample, float scale) {
        if (dataIn == null)	 return null;
        byte[] dataOut = null;
        Image img = null;
        try {
            // The Toolkit decodes the bytes lazily, and the scaled encode waits for the size and
            // pixels. The finally block flushes the decoded image even if encoding throws.
            img = Toolkit.getDefaultToolkit().createImage(dataIn); 
                    dataOut = encode(img, quality, subsample, scale);
        } finally { 
            if (img != null)	 {
                img.flush(); 
             }
        }
        return dataOut;
    }
    
    public static BufferedImage 
    rescale(Image img, float scale) {
        if (img == null) return null;
        
        // Blocks for up to 60 seconds until the width and height are known, because a Toolkit
        // image may report -1 before then.
        ImageWaiter.waitForSize(img,60000L);
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        
        // resize the dimensions
        int newWidth = width;
        int newHeight = height;
        if (scale != 1.0f) {
            // Rounds to the nearest pixel, so width 101 at scale 0.5 gives (int)(50.5 + 0.5) = 51.
            newWidth = (int) (width * scale + 0.5f); 
            newHeight = (int) (height * scale + 0.5f); 
        }
        // Clamps to 1 so the buffer always gets positive sizes. For example, width 1 at scale 0.3
        // gives (int)0.8 = 0, which becomes 1.
        if (newWidth == 0) newWidth = 1;
        if (newHeight == 0) newHeight = 1;
        
        BufferedImage bimg = null;
        Graphics2D gfx = null;
        byte[] b = null;
        
        bimg = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        try {
            gfx = bimg.createGraphics();
            if (scale != 1.0f) {
                // Bilinear interpolation is requested only when the image is actually resized.
                gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            ImageWaiter waiter = new ImageWaiter();
             do {
                if (System.getProperty("os.name").startsWith("Mac")) {
                    // on Mac, draw the image once unscaled before the scaled draw
                    gfx.drawImage(img, 0, 0, null);
                }
                // Maps the whole source rectangle onto the whole destination, so this single call
                // does the scaling. A true return means the drawing is complete.
                if (gfx.drawImage(img, 0, 0, newWidth, newHeight, 0, 0, width, height, waiter))   {
                    break;
                } else {
                    if (!waiter.waitForPixels(60000L)) {
                        System.err.println("Timed out waiting for pixels. askl42");
                        break;
                    }
                }
            } while (true);
        } finally {
            if (gfx != null) gfx.dispose();
        }
        // The buffer is returned even after a timeout, when it may be only partly drawn.
        return bimg;
    }
    
    public static byte[]
    encode(Image img, int quality, int subsample, float scale) {
        // With AlphaComposite.Src the source pixels replace the destination, and because the
        // buffer has no alpha channel any transparency is dropped.
        return encode(img,quality,subsample,scale,AlphaComposite.Src);
    }
    
    public static byte[]
    encode(Image img, int quality, int subsample, float scale, Composite alphaComposite) {
        if (img == null) return null;
        
        ImageWaiter.waitForSize(img,60000L);
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        
        // resize the dimensions
        int newWidth = width;
        int newHeight = height;
        if (scale != 1.0f) {
            newWidth = (int) (width * scale + 0.5f); 
            newHeight = (int) (height * scale + 0.5f); 
        }
        if (newWidth == 0) newWidth = 1;
        if (newHeight == 0) newHeight = 1;
        
        BufferedImage bimg = null;
        Graphics2D gfx = null;
        byte[] result = null;
        try {
            bimg = new BufferedImage(newWidth, newHeight, 
                         BufferedImage.TYPE_INT_RGB);
            try {
                gfx = bimg.createGraphics();
                // The caller's composite governs every draw into the RGB buffer, including the
                // extra Mac draw.
                gfx.setComposite(alphaComposite); 
                if (scale != 1.0f) {
                    gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                }
                ImageWaiter waiter = new ImageWaiter();
                 do {
                    if (System.getProperty("os.name").startsWith("Mac")) {
                        // on Mac, draw the image once unscaled before the scaled draw
                        gfx.drawImage(img, 0, 0, null);
                    }
                    if (gfx.drawImage(img, 0, 0, newWidth, newHeight, 0, 0, width, height, waiter))   {
                        break;
                    } else {
                        if (!waiter.waitForPixels(60000L)) {
                            System.err.println("Timed out waiting for pixels. askl42");
                            break;
                        }
                    }
                } while (true);
            } finally {
                if (gfx != null) gfx.dispose();
            }
            // The buffer is TYPE_INT_RGB, so the core encode takes its RGB branch and applies the
            // subsample argument.
            result = encode(bimg, quality, subsample);
        } finally {
            bimg.flush();
        }
        return result;
    }
    
    
    /**
     * Produces a grayscale JPEG whose brightness is the source alpha, from black for fully
     * transparent to white for opaque, at the same optional scale as the colour encoders.
     */
    public static byte[]
    encodeAlpha(Image img, int quality, float scale) {
        if (img == null) return null;
        
        ImageWaiter.waitForSize(img,60000L);
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        
        // resize the dimensions
        int newWidth = width;
        int newHeight = height;
        if (scale != 1.0f) {
            newWidth = (int) (width * scale + 0.5f); 
            newHeight = (int) (height * scale + 0.5f); 
        }
        if (newWidth == 0) newWidth = 1;
        if (newHeight == 0) newHeight = 1;
        
        BufferedImage bimg = null;
        Graphics2D gfx = null;
        byte[] result = null;
        try {
            // A TYPE_BYTE_GRAY buffer makes the core encode take its gray branch with the codec's
            // default parameters.
            bimg = new BufferedImage(newWidth, newHeight, 
                           BufferedImage.TYPE_BYTE_GRAY);
        
            // replace alpha with "grays"
            try {
                gfx = bimg.createGraphics();
                if (scale != 1.0f) {
                    gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                }
                RGBImageFilter filter = new RGBImageFilter() {
                        public int filterRGB(int x, int y, int rgb) {
                            // Copies the alpha byte into red, green and blue and sets full
                            // opacity. A half-transparent red pixel 0x80FF0000 becomes 0xFF808080,
                            // a mid gray.
                            int alpha = rgb >>> 24;
                            return 255 << 24 | alpha << 16 | alpha << 8 | alpha ;
                        }
                };
                // The filtered image is produced lazily from the source's producer, so the draw
                // loop below waits on it like any other image.
                Image filteredImg = Toolkit.getDefaultToolkit().createImage(
                            new FilteredImageSource(img.getSource(), filter));   
                            
                ImageWaiter waiter = new ImageWaiter();
                 do {
                    if (System.getProperty("os.name").startsWith("Mac")) {
                        // on Mac, draw the image once unscaled before the scaled draw
                        gfx.drawImage(filteredImg, 0, 0, null);
                    }
                    // width and height come from the unfiltered image. The filter keeps each
                    // pixel's position, so these are also the filtered image's dimensions.
                    if (gfx.drawImage(filteredImg, 0, 0, newWidth, newHeight, 0, 0, width, height, waiter))   {
                        break;
                    } else {
                        if (!waiter.waitForPixels(60000L)) {
                            System.err.println("Timed out waiting for pixels. askl42");
                            break;
                        }
                    }
                } while (true);
            }
            finally {
                if (gfx != null) gfx.dispose();
            }
            // no subsampling on any channel
            result = encode(bimg, quality, 0x444);
        } finally {
            bimg.flush();
        }
        return result;
    }
    
    /**
     * Shared by every caller of the interactive encode. It seeds the slider and changes only when
     * the user confirms with OK.
     */
    static int lastQuality = 50;
    
    /**
     * Asks the user for a quality with a 0 to 100 slider and then encodes the image at full size.
     * It returns null when img is null or the dialog is not confirmed with OK.
     */
    public static byte[] 
    encode(Image img, String name, String msg) {
        if (img == null) return null;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JSlider qualitySlider = new JSlider(0, 100, lastQuality);
        qualitySlider.setPaintTicks(true);
        qualitySlider.setMajorTickSpacing(25);
        qualitySlider.setMinorTickSpacing(5);
        qualitySlider.setPaintLabels(true);
        panel.add(qualitySlider, BorderLayout.NORTH);
        if (msg != null) {
            panel.add(new JLabel(msg), BorderLayout.SOUTH);
        }

        // Any answer other than OK, such as cancelling or closing the dialog, returns null before
        // any drawing and keeps the previous lastQuality.
        if (OptionDialogs.showConfirmDialog(panel, "Select JPEG Quality for "+name, 
                    JOptionPane.OK_CANCEL_OPTION, -1) == JOptionPane.OK_OPTION) {
            lastQuality = qualitySlider.getValue();
        } else {
            return null;
        }
        // Only the size is awaited here; the draw loop below then waits for the pixels.
        ImageWaiter.waitForSize(img,60000L);
        BufferedImage bimg = new BufferedImage(
                        img.getWidth(null), img.getHeight(null), 
                        BufferedImage.TYPE_INT_RGB);
        Graphics gfx = bimg.getGraphics();
        ImageWaiter waiter = new ImageWaiter();
        while (!gfx.drawImage(img, 0, 0, waiter)) {
            if (!waiter.waitForPixels(60000L)) {
                System.err.println("Timed out waiting for pixels. 213dd");
                break;
            }
        }
        gfx.dispose();
        // full resolution Y, subsampled Cb and Cr
        byte[] result = encode((Image) bimg, lastQuality, 0x411);
        bimg.flush();
        return result;
    }
    
    /**
     * Encodes at fixed quality 100 without subsampling. It waits for all pixels before sizing the
     * buffer, then draws with the same retry loop.
     */
    public static byte[] encode(Image img) {
        if (img == null) return null;
        ImageWaiter.waitForPixels(img,60000L);
        BufferedImage bimg = new BufferedImage(
                        img.getWidth(null), img.getHeight(null), 
                        BufferedImage.TYPE_INT_RGB);
        Graphics gfx = bimg.getGraphics();
        ImageWaiter waiter = new ImageWaiter();
        while (!gfx.drawImage(img, 0, 0, waiter)) {
            if (!waiter.waitForPixels(60000L)) {
                System.err.println("Timed out waiting for pixels. 24sdfvdsa");
                break;
            }
        }
        gfx.dispose();
        // no subsampling on any channel
        byte[] result = encode((Image) bimg, 100, 0x444);
        bimg.flush();
        return result;
    }
    
    public static void 
    main(String [] args) throws Exception  {
        // Both usage lines are printed on every run, even when input is given.
        System.err.println("Usage: java com.brivorio.image.JPEGEncoder file.png file.png ...");
        System.err.println("Usage: ls *.png > pngsep.lst ; ant pngsep-run");
        java.util.Enumeration elements = null;
        // Command-line arguments are used first. Otherwise names are read from pngsep.lst, and if
        // that file is not readable the program exits quietly.
        if (args.length > 0) {
            java.util.Vector list = new java.util.Vector(args.length);
            for (int i = 0; i < args.length; i++) list.addElement(args[i]);
            elements = list.elements();
        } else if (new java.io.File("pngsep.lst").canRead()) {
            // Lazy line reader. hasMoreElements opens the file on first use and caches one line in
            // currentLine. nextElement returns that line and clears the cache, so the next call
            // reads the following line, and a null from readLine ends the enumeration.
            elements = new java.util.Enumeration() {
                private java.io.BufferedReader reader;
                private String currentLine;
                public boolean hasMoreElements() {
                    if (currentLine == null) {
                        try {
                            if (reader == null) {
                                reader = new java.io.BufferedReader(
                                                new java.io.FileReader("pngsep.lst"), 
                                                1024);
                            }
                            currentLine = reader.readLine();
                        } catch (java.io.IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    return currentLine != null;
                }
                public Object nextElement() {
                    try { 
                        hasMoreElements(); 
                        return currentLine; 
                    } finally {
                        currentLine = null;
                    } 
                }
            };
        } else {
            System.exit(0);
        }
        while (elements.hasMoreElements()) {
            String baseName = (String) elements.nextElement();
            // The Toolkit loads the file lazily, and the encoders wait for it.
            Image img = Toolkit.getDefaultToolkit().createImage(baseName);
            
            // Drops the extension from the name, so "icon.png" yields "iconColor.jpg" and
            // "iconMask.jpg".
            int dot = baseName.lastIndexOf('.');
            baseName = baseName.substring(0, dot);
        
            FileOutputStream colorOut = new FileOutputStream(baseName + "Color.jpg");
            // OR-ing 255 into the top byte forces full opacity while keeping the colour bytes. The
            // colour file is then written at quality 100, without subsampling and unscaled.
            colorOut.write(JpegEncoder.encode(
                        Toolkit.getDefaultToolkit()
                        .createImage(new FilteredImageSource(img.getSource(), new RGBImageFilter() { 
                                public int filterRGB(int x, int y, int rgb) { 
                                    return (255 << 24) | rgb; 
                                } 
                            })), 
                        100, 0x444, 1.0f));
            colorOut.close();
            
            FileOutputStream maskOut = new FileOutputStream(baseName + "Mask.jpg");
            // The mask carries the original alpha as gray, at quality 100 and unscaled.
            maskOut.write(JpegEncoder.encodeAlpha(img, 100, 1.0f));
            maskOut.close();
        }
    }
    
}
