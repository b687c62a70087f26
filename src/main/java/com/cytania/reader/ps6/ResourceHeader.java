/*
 * Reads a length-prefixed header block: a 4-byte length, then that many bytes copied into memory
 * and parsed as big-endian fields through DataInput. dataOffset marks where the block's bytes
 * begin, and the source is left just past them.
 */
package com.cytania.reader.ps6;

import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.io.DataInput;
import java.io.IOException;

class ResourceHeader {
    RandomAccessRO source;
    /**
     * Counts only the bytes after the length field itself.
     */
    int length;
    long dataOffset;
    
    // 4 bytes
    int version;
    // 4 bytes 
    int rows;
    // 4 bytes
    int columns;
    // 4 bytes
    int channelCount;
    // 1 byte
    int bitDepth;
    // ---- only read when the header is longer than 20 bytes ----
    // 1 byte
    int colorMode;
    // 1 byte
    int compression;
    // 4 bytes
    int xResolution;
    // 4 bytes
    int yResolution;
    // 4 bytes
    int extraA;
    // 4 bytes
    int extraB;
    
    public ResourceHeader(RandomAccessRO source) throws IOException {
        this.source = source;
        length = source.readInt();
        dataOffset = source.getFilePointer();
        // A negative length makes this allocation throw, and a zero length leaves every field at
        // 0.
        byte[] data = new byte[length];
        
        if (data.length > 0) {
            source.readFully(data);
            DataInput di = RandomAccessFactory.create(data); 
            version = di.readInt();
            rows = di.readInt();
            columns = di.readInt();
            channelCount = di.readInt();
            bitDepth = di.readUnsignedByte();
            
            // Blocks of 20 bytes or fewer fill only the first five fields, which take 17 bytes.
            if (data.length > 20) {
                colorMode = di.readUnsignedByte();
                compression = di.readUnsignedByte();
                xResolution = di.readInt();
                yResolution = di.readInt();
                extraA = di.readInt();
                extraB = di.readInt();
            }
        }
    }
}
