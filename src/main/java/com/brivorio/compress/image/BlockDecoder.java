package com.brivorio.compress.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

/**
 * Decodes a set of byte[] blocks holding a wavelet image and collects
 * the resulting pixels.
 * <p>
 * Usage example:
 * <pre>BlockDecoder decoder = new BlockDecoder(dataBlocks);
 * int[] resultPixels = decoder.getPixels();
 * int resultWidth = decoder.getWidth();
 * int resultHeight = decoder.getHeight();
 * </pre>
 */
public class BlockDecoder implements ImageConsumer {

    // Pixel array
    private int[]   pixels;
    // Width and height
    private int     width;
    private int     height;

    /** Constructs a new BlockDecoder from a set of data blocks. */
    public BlockDecoder(byte[][] blocks){
        try {

            StreamDecoder sd = new StreamDecoder();
            sd.addImage("test");
            sd.addConsumer( this, "test");

            // Both stay -1 until the decoder calls setDimensions, so -1 means no size was ever
            // reported.
            width = -1;
            height = -1;

            // With MULTI_CORE on, blocks are decoded on separate threads, so the constructor can
            // return before setDimensions or setPixels has been called.
            for (int i = 0; i < blocks.length; i++){
                // Block names "0.test", "1.test"... lose everything up to the first '.', so every
                // block goes to the image "test" registered above.
                sd.decode( i + ".test", blocks[i] );
            }

        }catch(Exception e){
            // Failures are printed, not rethrown, so the getters may then return null pixels and
            // -1 sizes.
            System.out.println("ImageBlocksDecoder: Exception in wavelet decoding");
            e.printStackTrace(System.out);
        }

    }

    public int[] getPixels(){
        return pixels;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public void imageComplete( int status ){
    }

    public void setDimensions( int w, int h ){
        this.width = w;
        this.height = h;
        // Each call replaces the pixel array, dropping pixels already collected.
        pixels = new int[w * h];
    }

    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] px, int offset, int scansize ){
        System.arraycopy( px, offset, pixels, y * w + x, w * h );
    }

    /**
     * Byte pixels are ignored; only int[] deliveries reach the pixel array.
     */
    public void setPixels( int x, int y, int w, int h, ColorModel model, byte[] px, int offset, int scansize ){
    }

    public void setHints( int hintflags ){
    }

    public void setColorModel( ColorModel model ){
    }

    public void setProperties( Hashtable props ){
    }
}
