/*
 * Expands a packed one-bit-per-pixel row from the first buffer into opaque ARGB values, filling
 * the whole pixels array.
 */
package com.cytania.reader.ps6;

/**
 * Pixel converter for pictures in bitmap colormode
 *  
 */
class BitmapPixelConverter implements PlanarPixelConverter {
    int blackColor = 0xff000000;
    int whiteColor = 0xffffffff;
    // masks for computation bit index
    static int[] bitMasks = new int[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
    
    public BitmapPixelConverter() {
    }
    
    public int[] convert(int[] pixels, int offset, Object[] buffers, int length) {
        byte[] buffer = (byte[]) buffers[0];
        for (int j = 0; j < pixels.length; j += 8) {
            // Each byte holds eight pixels, most significant bit first, and offset counts bytes,
            // not pixels.
            int value = buffer[offset + j / 8] & 0xff;
            for (int k = 0; k < 8; k++) {
                if (j + k < pixels.length) {
                    // A set bit gives black, so byte 0xA0 yields black, white, black, then five
                    // whites.
                    pixels[j + k] = (value & bitMasks[7 - k]) != 0 ? blackColor : whiteColor;
                }
            }
        }
        return pixels;
    }
    
}
