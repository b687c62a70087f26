/*
 * Serves an image stored as interleaved 3-byte RGB to AWT consumers. Each consumer gets the whole
 * image at once inside addConsumer, row by row through a shared one-row buffer. Consumers are not
 * kept afterwards, so isConsumer and removeConsumer have nothing to track.
 */
package com.cytania.reader.ps6;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

class RgbImageProducer implements ImageProducer {
    
    int width;
    int height;
    /**
     * Byte distance between the starts of consecutive rows in data.
     */
    int scanlineStride;
    byte[] data;
    
    public RgbImageProducer(int w, int h, int scanlineStride, byte[] data) {
        this.width = w;
        this.height = h;
        this.scanlineStride = scanlineStride;
        this.data = data;
        pixelBuffer = new int[width];
    }
    
    public boolean isConsumer(ImageConsumer ic) {
        return false;
    }
    
    public void removeConsumer(ImageConsumer ic) {
    }
    
    public void addConsumer(ImageConsumer ic) {
        ColorModel colorModel = ColorModel.getRGBdefault();
        
        ic.setDimensions(width, height);
        ic.setColorModel(colorModel);
        // Row i begins at byte i * scanlineStride, and pixelBuffer is overwritten for each row
        // before setPixels.
        for (int i = 0; i < height; i++) {
            convertRgbRow(pixelBuffer, i * scanlineStride, data, width);
            ic.setPixels(0, i, width, 1, colorModel, pixelBuffer, 0, width);
        }
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
    
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }
    
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        addConsumer(ic);
    }
    
    int[] pixelBuffer;
    
    static void convertRgbRow(int[] cRGBs, int offset, byte[] inBuffer, int len) {
        for (int j = 0; j < len; j++) {
            // Three bytes per pixel, in red, green, blue order, packed with opaque alpha.
            int index = (offset + j * 3);
            cRGBs[j] = 0xff000000 + ((inBuffer[index] & 0xff) << 16) + ((inBuffer[index + 1] & 0xff) << 8) + (inBuffer[index + 2] & 0xff);
        }
    }
    
    public int[] getAsArray() {
        int[] result = new int[width * height];
        // Reads data as width * height contiguous triples starting at byte 0, without using
        // scanlineStride.
        convertRgbRow(result, 0, data, result.length);
        return result;
    }
    
}
