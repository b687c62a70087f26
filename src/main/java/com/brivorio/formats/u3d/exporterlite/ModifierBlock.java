/*
 * Writes a shading modifier block: the modifier name, the chain index, version 1, and the number
 * of shading lists. Each list then follows as its length and its shader names. shaderWriter is the
 * same writer given to the base class, and nothing is traced.
 */
package com.brivorio.formats.u3d.exporterlite;

public class ModifierBlock extends BaseBlock {
    private static int blockType = (int) 0xFFFFFF45;
    private BinaryWriter shaderWriter;
    private String modifierName;
    private int chainIndex;
    private int version = 1;
    private String[][] shaders;


    public ModifierBlock(BinaryWriter writer, String modifierName, int chainIndex, String[][] shader) {
        super(writer, blockType);
        shaderWriter = writer;
        this.modifierName = modifierName;
        this.chainIndex = chainIndex;
        this.shaders = shader;
    }

    public void writeData() {
        shaderWriter.writeString(modifierName);
        shaderWriter.writeU32(chainIndex);
        shaderWriter.writeU32(version);

        shaderWriter.writeU32(shaders.length);

        for (int listIndex = 0; listIndex < shaders.length; listIndex++) {
            String[] shadingList = shaders[listIndex];
            shaderWriter.writeU32(shadingList.length);

            for (int j = 0; j < shadingList.length; j++) {
                shaderWriter.writeString(shadingList[j]);
            }
        }
    }

    public void writeMetaData() {
    }

    public void writeNextBlocks() {
    }
}
