/*
 * Writes a model node block: the node name, a parent count of 1, the parent name, the transform
 * floats, the name of the model resource, and the visibility value. The two TRACE prints bracket
 * the write when tracing is on.
 */
package com.brivorio.formats.u3d.exporterlite;

public class ModelNodeBlock extends BaseBlock {
    private static int blockType = (int) 0xFFFFFF22;
    private String nodeName;
    private String parentName;
    private float[] transform;
    private String resourceName;
    private int visibility;

    public ModelNodeBlock(BinaryWriter writer, String modelNodeName, String parentName, float[] transform, String modelResourceName, int modelVisibility) {
        super(writer, blockType);
        this.nodeName = modelNodeName;
        this.parentName = parentName;
        this.transform = transform;
        this.resourceName = modelResourceName;
        this.visibility = modelVisibility;
    }

    public void writeData() {
        if (TRACE)
            System.out.println("ModelNode " + this.nodeName);

        writer.writeString(nodeName);
        writer.writeU32(1);
        writer.writeString(parentName);
        writer.writeF32(transform);
        writer.writeString(resourceName);
        // Written unchanged from the constructor argument.
        writer.writeU32(visibility);

        if (TRACE)
            System.out.println("End of ModelNode " + this.nodeName);
    }

    public void writeMetaData() {
    }

    public void writeNextBlocks() {
    }
}
