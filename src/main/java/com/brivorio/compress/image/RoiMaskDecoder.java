/*
 * Decodes a region-of-interest map at block granularity from a bit stream and answers per-pixel
 * membership queries. decode reads the block size, sizes a packed bit array with one bit per
 * block, then reads a recursive split tree that sets those bits. belongsToROI reads the bits that
 * decode has filled in, so it is only meaningful after decode.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitReader;

import java.io.IOException;

public class RoiMaskDecoder {
    // params
    private int imageWidth;
    private int imageHeight;
    // mask params
    private int blockSize;
    // decoder params
    private BitReader bitStream;
    private int mask[];
    private int blocksPerRow;
    private int blockRows;

    public RoiMaskDecoder(int width, int height, BitReader bitStream) {
        this.imageWidth = width;
        this.imageHeight = height;
        this.bitStream = bitStream;
    }

    public void decode() throws IOException {
        // The block size is a 4-bit value, so it lies between 0 and 15.
        blockSize = bitStream.readBits(4);
        // The +1 covers a partial block at the edge. For example, a width of 100 with 8-pixel
        // blocks gives 13 columns, and a width of 96 also gives 13.
        blocksPerRow = imageWidth / blockSize + 1;
        blockRows = imageHeight / blockSize + 1;
        // Each int holds 32 block bits; for example, 13 * 13 = 169 bits needs 169 / 32 + 1 = 6
        // ints.
        mask = new int[blocksPerRow * blockRows / 32 + 1];
        decodeTree(0, 0, blocksPerRow, blockRows);

    }

    /**
     * Pixel coordinates are turned into block coordinates before the bit is read. Rows past the
     * last one return false, but x is not range-checked against blocksPerRow.
     */
    public boolean belongsToROI(int x, int y) {
        x /= blockSize;
        y /= blockSize;
        if (y >= blockRows) {
            return false;
        }
        int index = y * blocksPerRow + x;
        int offset = index / 32;
        int shift = index % 32;
        return (mask[offset] & (1 << shift)) != 0;
    }

    /**
     * Each node first reads one presence bit per child. Then, for each present child in the same
     * order, it reads a further bit: 1 marks the whole child and 0 means recurse into it. Splits
     * give the smaller half first, so w = 5 becomes 2 and 3. A 1x1 node reads nothing, so its bit
     * can only be set by a parent's markRegion.
     */
    private void decodeTree(int x0, int y0, int w, int h) throws IOException {
        if (w == 1 && h == 1) {
            return;
        }
        int b00, b01, b10, b11;
        int x1, y1;
        int w1, w2;
        int h1, h2;
        // A single column splits into top and bottom with two children, and a single row into left
        // and right.
        if (w == 1) {
            h1 = h / 2;
            h2 = h - h1;
            y1 = y0 + h1;
            b00 = bitStream.readBits(1);
            b01 = bitStream.readBits(1);
            if (b00 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x0, y0, w, h1);
                b00 = 0;
            }
            if (b01 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x0, y1, w, h2);
                b01 = 0;
            }
            if (b00 == 1) {
                decodeTree(x0, y0, w, h1);
            }
            if (b01 == 1) {
                decodeTree(x0, y1, w, h2);
            }
        } else if (h == 1) {
            w1 = w / 2;
            w2 = w - w1;
            x1 = x0 + w1;
            b00 = bitStream.readBits(1);
            b10 = bitStream.readBits(1);
            if (b00 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x0, y0, w1, h);
                b00 = 0;
            }
            if (b10 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x1, y0, w2, h);
                b10 = 0;
            }
            if (b00 == 1) {
                decodeTree(x0, y0, w1, h);
            }
            if (b10 == 1) {
                decodeTree(x1, y0, w2, h);
            }
        } else {
            w1 = w / 2;
            w2 = w - w1;
            h1 = h / 2;
            h2 = h - h1;
            x1 = x0 + w1;
            y1 = y0 + h1;
            // The presence bits come in the order top-left, top-right, bottom-left, bottom-right,
            // and the full bits follow in the same order.
            b00 = bitStream.readBits(1);
            b10 = bitStream.readBits(1);
            b01 = bitStream.readBits(1);
            b11 = bitStream.readBits(1);
            if (b00 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x0, y0, w1, h1);
                b00 = 0;
            }
            if (b10 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x1, y0, w2, h1);
                b10 = 0;
            }
            if (b01 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x0, y1, w1, h2);
                b01 = 0;
            }
            if (b11 == 1 && bitStream.readBits(1) == 1) {
                markRegion(x1, y1, w2, h2);
                b11 = 0;
            }
            if (b00 == 1) {
                decodeTree(x0, y0, w1, h1);
            }
            if (b10 == 1) {
                decodeTree(x1, y0, w2, h1);
            }
            if (b01 == 1) {
                decodeTree(x0, y1, w1, h2);
            }
            if (b11 == 1) {
                decodeTree(x1, y1, w2, h2);
            }
        }
    }

    /**
     * Block (x, y) maps to bit y * blocksPerRow + x; for example, index 40 is bit 8 of word 1.
     */
    private void markRegion(int x0, int y0, int w, int h) {
        int x1 = x0 + w;
        int y1 = y0 + h;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int index = y * blocksPerRow + x;
                int offset = index / 32;
                int shift = index % 32;
                mask[offset] |= (1 << shift);
            }
        }
    }
}
