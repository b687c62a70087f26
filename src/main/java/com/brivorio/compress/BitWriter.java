package com.brivorio.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements encoder output stream flushing data to the underlying output stream object.
 * Length of the input data must be specified along with every bit string.
 */
public class BitWriter {

    /**
     * May be null; bytes are then dropped while the bit counts still advance.
     */
    private OutputStream out;

    /**
     * Number of bits in the byte data type.
     */
    private final int byteBits = 8;

    /**
     * Bitmask used to mask off all bits except 8 least significant.
     */
    private final int byteMask = 0xff;

    /**
     * Bit buffer accumulating data.
     * Occasionally the data will be flushed to the output stream
     * and cleared from here.
     */
    private long buffer = 0;

    /**
     * Pending bits sit in the low bitsInBuffer bits of buffer; after every write this is at most
     * 39.
     */
    private int bitsInBuffer = 0;

    /**
     * Number of bits written to the stream.
     */
    private int bitsWritten = 0;

    public BitWriter(OutputStream out) {
        this.out = out;
        buffer = 0;
        bitsInBuffer = 0;
    }

    /**
     * Appends the low bitsToWrite bits of the code, most significant bit first. With write false
     * nothing changes and only the length is returned.
     */
    public int writeBits(int codeToWriteInt, int bitsToWrite, boolean write) throws IOException {
        if(!write) {
            return bitsToWrite;
        }
        long codeToWrite = codeToWriteInt  & ((1L << bitsToWrite) - 1L);
        int bitsInCode = bitsToWrite;
        int byteToWrite = 0;

        int shift = bitsToWrite;
        boolean firstShift = true;
        // The first shift lines the oldest pending bit up at bit 39, so bits 32..39 form the next
        // byte; later shifts move in one byte at a time. Example: 30 pending bits plus 16 new ones
        // emit one byte and leave 38.
        while (bitsToWrite + bitsInBuffer >= 40) {
            int bufferShift = (firstShift ? 40 - bitsInBuffer : 8);
            buffer <<= bufferShift;
            firstShift = false;
            byteToWrite = (int) ((buffer >> 32) & 0xFFL);
            if (write && out != null) out.write(byteToWrite);
            bitsInBuffer -= 8;
            shift -= bufferShift;
        }
        buffer = (buffer << shift) | codeToWrite;
        bitsInBuffer += bitsToWrite;
        bitsWritten += bitsInCode;
        return bitsToWrite;
    }

    public int writeFloat(float value, boolean write) throws IOException {
        return this.writeBits(Float.floatToIntBits(value), 32, write);
    }

    public int getBitsWritten() {
        return bitsWritten;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Pads the buffer with zero bits so that all pending bits reach the output stream.
     */
    public void flush(boolean write) throws IOException {
        // After these 32 zeros fewer than 8 real bits remain, and the remainder completes their
        // byte. Example: 13 pending bits emit one byte, then 3 zeros complete a second. Afterwards
        // 32 padding zeros stay in the buffer.
        writeBits(0, 32, write);
        int remainder = (40 - bitsInBuffer);
        if (remainder != 8) {
            writeBits(0, remainder, write);
        }
    }

}
