package com.brivorio.formats.u3d.exporterlite;

import java.io.IOException;

public abstract class FileBlock extends BaseBlock {
    private static int FILE_BLOCK_TYPE = 0x00443355; // file header block type

    /** Streaming files */
    private boolean streaming = false;

    /** Major version of the U3D specification */
    private static int majorVersion = 0;
    
    /** Minor version of the U3D specification */
    private static int minorVersion = 0;

    /** Declaration size field */
    private int declarationSize;
    
    /** File size field */
    private int fileSize;

    /** Character encoding of string data block fields */
    private static int charEncoding = 106;

    /** Position of the declaration size field */
    private int sizePos;

    /** File block constructor */
    public FileBlock(BinaryWriter writer) {
        super(writer, FILE_BLOCK_TYPE);
    }

    /** Writes block data information */
    public void writeData() {
        // write file block header data
        writer.writeU32(majorVersion);
        writer.writeU32(minorVersion);
        // Separate from the sizePos in BaseBlock. It marks the declaration size field, which the
        // file size field directly follows.
        sizePos = writer.getPos();
        writer.writeU32(declarationSize);
        // fileSize is widened to 64 bits; writeNextBlocks later overwrites it together with the
        // declaration size.
        writer.writeU64(fileSize);
        writer.writeU32(charEncoding);
    }

    /** Writes block meta data information */
    public void writeMetaData() {
        // prepare block header meta data
        MetaDataList mdList = new MetaDataList();
        mdList.putKeyValuePair("CreatedBy", 
            "Kaon U3D Exporter Lite v." + BlockConstants.VERSION
        );
        mdList.writeMetaData(writer);
        
        if (!streaming) {
            // compute declaration size field
            writer.setPos(sizePos);
            // Provisional value: the bytes written so far. writeNextBlocks overwrites it once the
            // declaration blocks are known.
            writer.writeU32(writer.getLength());
            writer.setPos();
        }
    }

    /** Starts the first of the next blocks */
    public void writeNextBlocks() throws IOException {
        // write priority block
        PriorityBlock priorityBlock = new PriorityBlock(writer, 0);
        // The priority block comes before the declaration blocks, so it is counted in streamSize.
        priorityBlock.writeBlock();

        // write declaration blocks
        writeDeclarationBlocks();
        // streamSize covers everything from the file start through the last declaration block,
        // including this header.
        int streamSize = writer.getLength();

        // write continuation blocks
        writeContinuationBlocks();
        // Taken only after the continuation blocks, so fileLength covers the whole output.
        int fileLength = writer.getLength();

        if (streaming) {
            // The U32 declaration size and the U64 file size sit back to back, as laid out in
            // writeData.
            writer.setPos(sizePos);
            writer.writeU32(streamSize);
            writer.writeU64(fileLength);
        } else {
            writer.setPos(sizePos);
            writer.writeU32(streamSize);
            writer.writeU64(fileLength);
        }

        // place pointer at the end of the stream
        writer.setPos();
    }
    
    /** Writes the declaration blocks */
    public abstract void writeDeclarationBlocks() throws IOException;
    
    /** Writes the continuation blocks */
    public abstract void writeContinuationBlocks() throws IOException;
}
