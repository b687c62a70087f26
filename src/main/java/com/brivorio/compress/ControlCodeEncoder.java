/*
 * Assigns Huffman codes to control codes and writes them through a BitWriter. Each written code is
 * counted; initialize() rebuilds the HuffmanTree from those counts, saves them as the table
 * weights and resets the counts. writeTable emits the current table, and estimateCode or a null
 * writer yield bit costs without output.
 */
package com.brivorio.compress;

import java.io.IOException;

public class ControlCodeEncoder {
    
    /**
     * Keeps the tree built to compute codes and lengths.
     */
    private HuffmanTree tree;

    /**
     * Occurrence count for every control code.
     */
    private int[] counts = new int[29];

    /**
     * Copy of the weights the current table was built from; writeTable emits only codes whose
     * saved weight is positive.
     */
    private int[] savedWeights = new int[29];

    /**
     * Equal weights for the first table; initialize clears the array it is given, so these are
     * zero after construction.
     */
    private int[] defaultWeights = new int[] {
         1 , 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
         1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
         
    /**
     * Huffman codes for every control code.
     */
    private int[] codes;
    
    /**
     * Huffman code lengths for every control code.
     */
    private int[] lengths;

    private BitWriter bitStream;

    public ControlCodeEncoder(BitWriter bitStream) {
        this.bitStream = bitStream;
        initialize(defaultWeights);
    }

    public void setBitStream(BitWriter bitStream) {
        this.bitStream = bitStream;
    }

    public void put(int code)   {
        counts[code]++;
    }
    
    public void initialize() {
        initialize(counts);
    }
    
    /**
     * The given array is copied and then zeroed, so passing the live counts starts a fresh count
     * for the next table.
     */
    public void initialize(int[] counts) {
        tree = new HuffmanTree(counts);
        codes = tree.getCodes();
        lengths  = tree.getLengths();
        System.arraycopy(counts, 0, savedWeights, 0, counts.length);
        for(int j = 0; j < counts.length; j++) {
            counts[j] = 0;
        }
    }

    public int encodeCode(int code) throws Exception {
        return encodeCode(code, true);
    }

    public int estimateCode(int code) throws Exception {
        return encodeCode(code, false);
    }
    
    /**
     * With no writer only the code length is returned; otherwise writeBits returns the length too,
     * and writes only when write is true.
     */
    public int encodeCode(int code, boolean write) throws Exception {
        int bits = 0;
        if(code >= 0 && code < 59) {
            if(bitStream == null) {
                bits += lengths[code];
            } else {
                int value = bitStream.writeBits(codes[code], lengths[code], write);
                bits = value;
            }
            // Only real writes are counted, so estimates do not shift the next table.
            if(write) {
                put(code);
            }
        } else {
            throw new Exception("Control code out of a valid range");
        }
        return bits;
    }
    
    public void printCodeTable() {
        tree.printCodeTable();
    }
    
    public int[] getCodes() {
        return codes;
    }
    
    public int[] getLength() {
        return lengths;
    }

    public int[] getWeight() {
        return savedWeights;
    }

    /**
     * Writes out the huffman code table for the control codes in use.
     */
    int writeTable(boolean write) throws IOException {
        int bits = 0;
        int count = 0;
        // Count of codes with positive saved weight, written first in 8 bits; then each such code
        // takes 16+8+8 bits, e.g. three codes cost 8+96=104 bits.
        for(int j = 0; j < savedWeights.length; j++) {
            if(savedWeights[j] > 0) count++;
        }
        bits += bitStream.writeBits(count, 8, write);
        int written = 0;
        for(int j = 0; j < savedWeights.length; j++) {
            if(savedWeights[j] > 0) {
                bits += bitStream.writeBits(codes[j], 16, write);
                bits += bitStream.writeBits(lengths[j], 8, write);
                bits += bitStream.writeBits(j, 8, write);
                written++;
            }
        }
        return bits;
    }
}
