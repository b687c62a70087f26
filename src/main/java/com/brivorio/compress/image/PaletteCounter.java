package com.brivorio.compress.image;

import com.brivorio.compress.LongHashMap;

/**
 * Utility class that examines an image's pixels and counts the
 * distinct colors among them.
 */
public class PaletteCounter {
    /**
     * A lookup result of -1 is taken as "not yet seen"; stored values are palette indices counting
     * up from 0.
     */
    private LongHashMap pixelIndex = new LongHashMap(100000);
    private int paletteSize;
    private int pixelCount;

    /**
     * Main constructor. Takes a java-style array of packed integers, and counts them.
     * <p>Call getPaletteSize() or getPixelsPerColor() to retrieve the results.
     */
    public PaletteCounter(int[] pix, int size) {
        this.pixelCount = size;
        for (int i=0; i<size; i++) {
            int pixel = pix[i];
            long idx = pixelIndex.get(pixel);
            if (idx == -1) {
                // Indices follow first appearance, e.g. pixels {A, B, A} give A=0, B=1 and a
                // palette size of 2.
                pixelIndex.put(pixel, paletteSize);
                paletteSize++;
            }
        }
    }

    /**
     * Returns the number of colors counted by the constructor.
     */
    public int getPaletteSize() {
        return paletteSize;
    }

    /**
     * Returns the average number of pixels per color counted by the constructor.
     */
    public float getPixelsPerColor() {
        // Float division, e.g. 6 pixels in 3 colors gives 2.0; with no pixels it yields NaN
        // instead of throwing.
        return (float)pixelCount/(float)paletteSize;
    }
}
