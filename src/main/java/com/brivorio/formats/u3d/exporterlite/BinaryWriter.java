package com.brivorio.formats.u3d.exporterlite;

import java.io.File;
import java.io.FileOutputStream;

/** Binary writer */
public class BinaryWriter {
    /** Initial size of the internal buffer */
    private final int initialSize = 1024 * 1024;

    /** Threshold, after which it is not necessary
     *  to double the actual size anymore 
     */
    private final int growThreshold = 4 * 1024 * 1024;

    /** File for writing */ 
    private File file;
    
    /** Binary data buffer */
    private byte[] buffer = new byte[initialSize];
       
    /** Actual length of the buffer */
    private int length = 0;
       
    /** Actual position in the buffer */
    private int pos = 0;
    
    /** Bit writer */
    private BitWriter store;
     
    /** The default constructor */ 
    public BinaryWriter(File file) {
        this.file = file;
        store = new BitWriter();
    }
    
    public int getLength() {
        return length;
    }
    
    /**
     * Returns a copy of the first length bytes, so later writes do not change the returned array.
     */
    public byte[] getData() {
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return data;
    }

    /** Closes the binary file */
    public void close() throws Exception {
        // Only the first length bytes go to the file; unused buffer capacity is never written.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(buffer, 0, length);
        fos.close();
    }
    
    /** Writes unsigned 8-bit value into the binary buffer */
    public void writeU8(int u8) {
        writeU8(u8, true);
    }

    /** Writes the unsigned 8-bit value into the binary buffer */
    public void writeU8(int u8, boolean trace) {
        if (trace && BaseBlock.TRACE) System.out.println(tracePrefix() + "U8:" + u8 + " (0x" + Integer.toHexString(u8) + ")");
            
        ensureCapacity();
        // Only the low 8 bits are kept, so callers may pass unshifted wider values: 0x1FF writes
        // 0xFF.
        buffer[pos] = (byte) (u8 & 0xFF);
        pos++;
        
        // Update actual length of the buffer
        if (pos > length) {
            // length is the high-water mark. Rewriting earlier bytes after setPos(int) leaves it
            // unchanged.
            length = pos;
        }
    }
    
    /** Writes table of unsigned bytes */
    public void writeU8(byte[] data) {
        for (int j = 0; j < data.length; j++) {
            // A negative byte sign-extends to int; the 0xFF mask in writeU8 restores the original
            // byte.
            writeU8(data[j]);
        }
    }

    /** swap nibbles of a byte */
    private int swapNibbles(int value) {
        return 
           (value & 0x0F) << 4 |
           (value & 0xF0) >> 4;
    }
    
    /** Writes unsigned 16-bit value into the binary buffer */
    public void writeU16(int u16) {
        writeU16(u16, true);
    }

    /** Writes unsigned 16-bit value into the binary buffer */
    public void writeU16(int u16, boolean trace) {
        if (trace && BaseBlock.TRACE) System.out.println(tracePrefix() + "U16:" + u16 + " (0x" + Integer.toHexString(u16) + ")");
        
        // Little-endian: low byte first, so 0x0102 is written as 02 01.
        writeU8(u16, false);
        writeU8(u16 >>> 8, false);
    }

    /** Writes unsigned 32-bit value into the binary buffer */
    public void writeU32(int u32) {
        writeU32(u32, true);
    }

    /** Writes unsigned 32-bit value into the binary buffer */
    public void writeU32(int u32, boolean trace) {
        if (trace && BaseBlock.TRACE) System.out.println(tracePrefix() + "U32:" + u32 + " (0x" + Integer.toHexString(u32) + ")");
        
        // Little-endian: 0x01020304 is written as 04 03 02 01.
        writeU16(u32, false);
        writeU16(u32 >>> 16, false);
    }

    /** Writes unsigned 64-bit value into the binary buffer */
    public void writeU64(long u64) {
        writeU64(u64, true);
    }

    /** Writes unsigned 64-bit value into the binary buffer */
    public void writeU64(long u64, boolean trace) {
        if (trace && BaseBlock.TRACE) System.out.println(tracePrefix() + "U64:" + u64 + " (0x" + Long.toHexString(u64) + ")");
            
        // The low 32 bits are written first, matching the little-endian order of the smaller
        // writers.
        writeU32((int)(u64 & 0xFFFFFFFFL), false);
        writeU32((int)(u64 >>> 32), false);
    }

    /** Writes string into the binary buffer */
    public void writeString(String value) {
        // A null value is written as the four-character string "null", not as an empty string.
        if (value == null) value = "null"; 

        if (BaseBlock.TRACE) System.out.println(tracePrefix() + "String:" + value);

        // The U16 prefix counts UTF-8 bytes, not characters: "é" counts as 2.
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);

        // write the length of the string in bytes
        writeU16(bytes.length, false);

        // then write the string itself
        for (int j = 0; j < bytes.length; j++) {
            writeU8(bytes[j], false);
        }        
    }

    /** Writes float value into the binary buffer */
    public void writeF32(float f32) {
        if (BaseBlock.TRACE) System.out.println(tracePrefix() + "F32:" + f32);
        
        // write IEEE single precision float value
        writeU32(Float.floatToIntBits(f32), false);
    }

    /** Writes vector of float values into the binary buffer */
    public void writeF32(float[] values) {
        writeF32(values, 0, values.length);
    }
    
    /** Writes vector of float values into the binary buffer */
    public void writeF32(float[] values, int offset, int count) {
        // Writes values[offset] through values[offset + count - 1].
        for (int j = offset; j < offset + count; j++) {
            if (BaseBlock.TRACE) System.out.print("[" + j + "] ");
            
            writeF32(values[j]);
        }
    }
    
    /** Returns current position of the writer in the buffer */
    public int getPos() {
        return pos;
    }
    
    /** Sets current position of the buffer to the specified value */
    public void setPos(int value) {
        while (value >= buffer.length) {
            ensureCapacity();
        }
        
        // Moving back lets later writes overwrite reserved fields in place; setPos() returns to
        // the end afterwards.
        pos = value;
    }
    
    /** Moves current position of the buffer to the end */
    public void setPos() {
        // Returns to the high-water mark after back-patching.
        pos = length;
    }
    
    /** Writes padding bytes to round the data size to four byte increment */
    public void padding() {
        // Does nothing while the position is inside already-written data, so a back-patch never
        // inserts pad bytes mid-stream.
        if (pos < length) return;
        // Appends zeros until length is a multiple of 4: a length of 13 gets 3 bytes and becomes
        // 16.
        while (length % 4 != 0) {
            writeU8(0);
        }
    }
    
    /** Grows the buffer when necessary */
    private void ensureCapacity() {
        
        // check position pointer
        if (pos >= buffer.length) {
            
            // create new buffer
            byte[] newBuffer;
            // Doubles below 4 MiB (1, 2, 4 MiB), then grows by 1 MiB per step (5, 6 MiB).
            if (buffer.length < growThreshold) {
                newBuffer = new byte[buffer.length * 2];
            } else {
                newBuffer = new byte[buffer.length + initialSize];
            }
            
            // copy data into the new buffer
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            
            // replace the current buffer
            buffer = newBuffer;
        }
    }
    
    /** Returns stuffed by leading zeros current buffer position */
    private String tracePrefix() {
        // Zero-pads the position to six digits: pos 42 gives "000042:".
        String spos = Integer.toString(pos);
        while (spos.length() < 6) {
            spos = "0" + spos;
        }
        spos += ":";
        return spos;
    }
    
    /** Simple test */
    public static void main(String[] args) {

        try {
            BinaryWriter writer = new BinaryWriter(
                new File("\\Work\\Optimizer\\test.u3d"));

            // write test U8 values
            writer.writeU8(0);
            writer.writeU8(1);
            writer.writeU8(0xFE);
            writer.writeU8(0xFF);

            // write test U16 values
            writer.writeU16(0x0102);
            writer.writeU16(0xF1F2);

            int pos = writer.getPos();
            System.out.println("pos=" + pos);

            // test block length simulating
            writer.writeU32(0);
            // test U32 values
            writer.writeU32(0x01020304);
            writer.writeU32(0xF1F2F3F4);

            writer.writeU64(0xF1F2F3F4F5F6F7F8L);
            
            // test string
            writer.writeString("test String");

            // Goes back to the placeholder written at pos and overwrites it with the length of
            // what followed.
            writer.setPos(pos);
            System.out.println("set pos=" + pos);

            // finish block length simulating
            int blockLength = writer.getLength() - pos - 4;
            // The 4 bytes of the length field itself are excluded from blockLength.
            System.out.println("blockLength=" + blockLength);
            writer.writeU32(blockLength);

            // paste trailing data
            writer.setPos();
            writer.writeString(" another test String");
            
            writer.writeF32(0.5f);
            
            writer.writeU32(0);
            
            writer.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
