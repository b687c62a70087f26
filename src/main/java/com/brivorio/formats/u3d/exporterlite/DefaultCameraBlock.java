package com.brivorio.formats.u3d.exporterlite;

/**
 * <b>Purpose</b>: An implementation of <code>BaseBlock</code>:<br>
 * Writes U3D Default Camera Chunk(0xFFFFFF52). <br>
 * There is a single default camera, which is referenced by ViewBlock.
 */
public class DefaultCameraBlock extends BaseBlock {
    private static int blockType10 = 0xFFFFFF52;
    /**
     * ViewBlock writes this name to refer to the default camera. Both classes read this one field,
     * so changing it here changes the reference too.
     */
    public static String DEFAULT_CAMERA_RESOURCE = "DefCamera";
    
    public DefaultCameraBlock(BinaryWriter writer) {
        super(writer, blockType10);
    }
    
    /**
     * Write data for DefaultCameraBlock.
     */
    public void writeData() {
        // The reader takes these fields by position. Keep their order and count, including the six
        // trailing zero floats.
        writer.writeString(DEFAULT_CAMERA_RESOURCE);
        writer.writeU32(1);
        writer.writeString("");
        writer.writeU32(0);
        writer.writeU32(0);
        for(int j = 0; j < 6; j++) {
            writer.writeF32(0f);
        }
    }
    
    /**
     * Set meta data for DefaultCameraBlock.
     */
    public void writeMetaData() {

    }
    
    /**
    * Write following data blocks for DefaultCameraBlock.
    */    
    public void writeNextBlocks() {

    }

}
