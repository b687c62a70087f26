package com.brivorio.formats.u3d.exporterlite;

import java.io.IOException;

/** The base implementation of the U3D block */
public abstract class BaseBlock {
    /** Block type */
    private int blockType;

    /** Turns on/off trace */
    public static boolean TRACE = false;

    /** Position of the data size field. Used internally */
    private int sizePos;

    /** Data field length. Used internally */
    private int dataLength;

    /** Meta start position */
    private int metaStart;
    
    /** Data segment start position */
    private int dataStart;
    
    /** Reference to the binary output */
    protected BinaryWriter writer;

    /** Whether the block data segment has been completed */
    private boolean dataEnded = false;
    
    /** Block Constructor */
    public BaseBlock(BinaryWriter writer, int blockType) {
        // The writer is shared with nested and sibling blocks, which all append to the same
        // buffer.
        this.writer = writer;
        this.blockType = blockType;
    }

    /** Writes the block object into the binary output */
    public void writeBlock() throws IOException {
        if (TRACE)  System.out.println("***** Start Block ");
            
        // Write Block Type
        writer.writeU32(blockType);

        // Remember position of data size U32 field
        sizePos = writer.getPos();

        // Offer room for the full size of the block
        // (at this moment unknown yet)
        writer.writeU32(0);
        // Two zero placeholders follow the block type: data size and then meta data size. endBlock
        // overwrites both in that order, starting at sizePos.
        writer.writeU32(0);
        
        // Save the start of the block data
        dataStart = writer.getPos();

        // 1. Write block data
        writeData();

        // 2. special adjustments at the end of block data
        endData();

        // 3. Write block meta data
        writeMetaData();

        // 4. special adjustment at the end of block meta data
        endBlock();

        // 5. Write the nested blocks
        writeNextBlocks();

        if (TRACE)  System.out.println("***** End Block ");
    }

    /** Completes the current block data segment */
    public void endData() {
        // determine data size
        dataLength = writer.getLength() - dataStart; 
        // dataLength is taken before padding, so the pad bytes are not counted in the data size.
        // The meta data still starts on a 4-byte boundary.
        writer.padding();

        // Save the start of the block meta data
        metaStart = writer.getLength();

        // Lets endBlock tell whether endData has already run, so the data segment is never closed
        // twice.
        dataEnded = true;
    }

    /** A special adjustment at the end of the block data.
     *  Computes meta data size and data size fields of the block. 
     */
    public void endBlock() {
        // If writeData was never closed, close it here. The meta segment then starts at the
        // current end and its size is 0.
        if (!dataEnded) endData();
        
        // Compute meta data size
        int metaDataSize = writer.getLength() - metaStart;

        // Update values of data size fields of the block
        writer.setPos(sizePos);
        // Back-patches the two placeholders. Each writeU32 advances pos by 4, so the meta size
        // lands right after the data size. Nested blocks are written after this, so neither size
        // includes them.
        writer.writeU32(dataLength);
        writer.writeU32(metaDataSize);

        // set writer position to the block end
        writer.setPos();

        // padding
        writer.padding();
    }
    
    /** Computes data size field value */
    public void setDatalength() {
        // determine data size
        writer.setPos(sizePos);
        // Counts every byte from the data start to the current end. Only the data size field is
        // rewritten; the meta size field is left as is.
        writer.writeU32(writer.getLength() - dataStart);
        writer.setPos();
    }

    /** Writes the block data into the buffer. Each Block object must
     *  implement the method. 
     */
    public abstract void writeData();

    /** Writes the block meta data into the buffer. Each Block object must
     *  implement the method. 
     */
    public abstract void writeMetaData();

    /** Starts nested block writers */
    public abstract void writeNextBlocks() throws IOException;
}
