/*
 * Writes a group node block: the node name, a parent count of 1, the single parent name, and then
 * the transform floats. writeMetaData and writeNextBlocks write nothing, so the block has only
 * this data.
 */
package com.brivorio.formats.u3d.exporterlite;

public class GroupNodeBlock extends BaseBlock {
    private static int blockType = (int) 0xFFFFFF21;
    private String nodeName;
    private String parentName;
    private float[] transform;

    public GroupNodeBlock(BinaryWriter writer, String groupNodeName, String parentName, float[] transform) {
        super(writer, blockType);
        this.nodeName = groupNodeName;
        this.parentName = parentName;
        this.transform = transform;
    }

    public void writeData() {
        if (TRACE)
            System.out.println("GroupNode " + this.nodeName);

        writer.writeString(nodeName);
        writer.writeU32(1);
        writer.writeString(parentName);
        writer.writeF32(transform);

        if (TRACE)
            System.out.println("End of GroupNode " + this.nodeName);
    }

    public void writeMetaData() {
    }

    public void writeNextBlocks() {
    }
}
