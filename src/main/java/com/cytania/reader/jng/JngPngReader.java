/*
 * Reuses PngReader to decode a one-channel image described by a JHDRchunk instead of a PNG header.
 * The constructor adopts an existing chunk bag, clears firstRead and stores the header before
 * calling createProducer. The overrides answer from the header: width and height directly, and bit
 * depth, interlace and filter from its alpha fields. Color type is 0, which is grayscale in PNG
 * terms.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.PngReader;
import com.cytania.util.HashBag;

class JngPngReader extends PngReader {
    JHDRchunk header;

    public JngPngReader(HashBag list, JHDRchunk header) {
        this.list = list;
        firstRead = false;
        this.header = header;
        createProducer();
    }

    @Override
    protected int getBitCount() {
        return header.alphaSampleDepth;
    }

    @Override
    protected int getColorDepth() {
        return header.alphaSampleDepth;
    }

    @Override
    public int getColorType() {
        return 0;
    }

    @Override
    protected int getWidth() {
        return header.width;
    }

    @Override
    protected int getHeight() {
        return header.height;
    }

    @Override
    public int getInterlaceMethod() {
        return header.alphaInterlaceMethod;
    }

    @Override
    public int getFilterMethod() {
        return header.alphaFilterMethod;
    }

    @Override
    public int getChannelCount(int x) {
        return 1;
    }
}
