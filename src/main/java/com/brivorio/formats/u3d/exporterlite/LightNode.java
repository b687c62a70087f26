package com.brivorio.formats.u3d.exporterlite;

/**
 * This class implements LIGHTNODE Block. It overrides the writeData method of
 * its super class.
 * 
 */

public class LightNode extends BaseBlock {

	/**
	 * Following data fields cache the values of their respective arguments of
	 * the class constructor.
	 */
	private String nodeName;

	private String parentName;
	private float[] transform;
	private String resourceName;

	private static int LIGHT_NODE_BLOCK_TYPE = 0xffffff23;

	/**
	 * Constructor for this class that requires the following arguments.
	 * 
	 * @param writer
	 *            BinaryWriter to write to.
	 * @param lightNodeName
	 *            Name of this LightNode Block
	 * @param parentName
	 *            Name of its parent block.
	 * @param transform
	 *            Float array for its transformation matrix
	 * @param lightResourceName
	 *            Resource Name of this light source
	 */
	public LightNode(BinaryWriter writer, String lightNodeName,
			String parentName, float[] transform, String lightResourceName) {
		super(writer, LIGHT_NODE_BLOCK_TYPE);
		nodeName = lightNodeName;
		this.parentName = parentName;
		this.transform = transform;
		resourceName = lightResourceName;
	}

	/**
	 * This method writes out the Light Node Block. It overrides a method in the
	 * superclass.
	 */

	public void writeData() {
		super.writer.writeString(nodeName);
		// The value 1 sits between the node name and the single parent name written next. The
		// field order here sets the block layout, so keep it.
		super.writer.writeU32(1);
		super.writer.writeString(parentName);
		// The transform array is passed whole, and its length is not checked here.
		super.writer.writeF32(transform);
		super.writer.writeString(resourceName);
	}

	public void writeNextBlocks() {
	}

	public void writeMetaData() {
	}
}
