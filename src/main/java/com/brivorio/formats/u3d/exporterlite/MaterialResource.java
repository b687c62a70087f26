package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MaterialModel;

/**
 * This class implements MATERIALRESOURCE Block. It overrides the writeData
 * method of its super class.
 * 
 */

public class MaterialResource extends BaseBlock {

	/**
	 * Block Type of this block. It is set to 0xffffff53.
	 */
	private static int MATERIAL_BLOCK_TYPE = 0xffffff53;

	/**
	 * Following data fields store the values appropriately.
	 */
	private MaterialModel material;
	private int attributeFlags = 0;
	private int channelIndex = 0;
	private float[] scaleTransform = new CameraTransform().getTransform();
	private float[] offsetTransform = new CameraTransform().getTransform();

	/**
	 * Constructor for this class.
	 * 
	 * @param writer
	 *            BinaryWriter to write to.
	 * @param material
	 *            Cache the reference of the MaterialModel
	 */
	public MaterialResource(BinaryWriter writer, MaterialModel material) {
		super(writer, MATERIAL_BLOCK_TYPE);
		this.material = material;
	}

	/**
	 * This method writes out the Material Resource Block. It overrides a method
	 * in the superclass.
	 */
	public void writeData() {

		// hasTexture sets both the texture count written below and whether the texture layer
		// follows, so the two always agree.
		boolean hasTexture = (material.getImage() != null) ? true : false;
		super.writer.writeString(material.getID());

		// attributeFlags is a field and is only ORed, so calling writeData again leaves bit 0x2
		// set.
		if (material.getAlpha() != null)
			attributeFlags = attributeFlags | 0x2;

		super.writer.writeU32(attributeFlags); // Attributes

		super.writer.writeF32(0.0f); // alphaTestReferenced

		super.writer.writeU32(0x0617); // alphaTest 0x0617
		super.writer.writeU32(0x0606); // srcBlend 0x0606
		super.writer.writeU32(0x0001); // dstBlend 0x0001
		super.writer.writeU32(hasTexture ? 1 : 0); // texcount
		super.writer.writeU32(0x0000); // special flags
		// The material ID is written a second time here, after the special flags.
		super.writer.writeString(material.getID());
		// Texture Layer
		if (hasTexture) {
			super.writer.writeString(material.getImage());
			super.writer.writeF32(1.0f); // blend Constant = 1
			// Any composite other than "*", "+" or "=" keeps the default of 2. getComposite is
			// called only when a texture is present.
			int blendMode = 2;

			if (material.getComposite().equals("*"))
				blendMode = 0;
			else if (material.getComposite().equals("+"))
				blendMode = 1;
			else if (material.getComposite().equals("="))
				blendMode = 2;

			super.writer.writeU8(blendMode);

			super.writer.writeU8(0); // bitmap3DHint = Default
			super.writer.writeF32(1.0f); // intensity = 1
			super.writer.writeU8(channelIndex); // channelIndex = 0
			super.writer.writeF32(scaleTransform);
			super.writer.writeF32(offsetTransform);
			// Bit 0x1 marks repeat in U and 0x2 marks repeat in V, so both together give 3.
			int repeatFlag = 0;
			if (material.getWrapU() == true) // repeat
				repeatFlag = repeatFlag | 0x1;
			if (material.getWrapV() == true) // repeat
				repeatFlag = repeatFlag | 0x2;
			super.writer.writeU8(repeatFlag); // Repeat = RepeatU + RepeatV
		}

	}

	/**
	 * Following override methods do nothing.
	 */
	public void writeMetaData() {
	}

	public void writeNextBlocks() {
	}
}
