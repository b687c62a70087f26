package com.brivorio.formats.u3d.exporterlite;

/**
* <b>Purpose</b>: An implementation of <code>BaseBlock</code>:<br>
* Write Texture Image Block in U3D stream<br>
*/
public class TextureImageBlock extends BaseBlock {
    private static int blockType8 = 0xFFFFFF5C;

    private byte[] imageData;
    private String textureName;
    private int imageIndex;

    public TextureImageBlock(BinaryWriter writer,
                             String textureName,
                             byte[] imageData,
                             int imageIndex) {
        super(writer, blockType8);
        this.imageData = imageData;
        this.textureName = textureName;
        this.imageIndex = imageIndex;
    }

    /**
     * Write Texture Image Block in U3D stream.
     */
    public void writeData() {
        
        // No length is written here; TextureBlock's header already declares imageData.length and
        // alphaData.length. The bytes follow the index as they are.
        writer.writeString(textureName);
        writer.writeU32(imageIndex);
        writer.writeU8(imageData);

    }

    /**
    * Set meta data for TextureImageBlock.
    */
    public void writeMetaData() {
       
    }

    /**
    * Write following data blocks for TextureImageBlock. 
    */    
    public void writeNextBlocks() {

    }

}
