package com.brivorio.formats.u3d.exporterlite;

/**
 * This class implements LIGHTRESOURCE Block. It overrides the writeData method
 * of its super class.
 * 
 */

public class LightResource extends BaseBlock {

	/**
	 * If <code>true</code>, then the light intensity is NOT embedded within
	 * the color that is specified in the light resource block. Instead the
	 * color value has been set to be pure white (1.0, 1.0, 1.0) and the
	 * specified light intensity is written as the intensity in the block.
	 * <DL>
	 * <DT><B>Default:</B></DT>
	 * <DD><code>true</code></DD>
	 * </DL>
	 */
	private boolean useUnitColor = true;

	/**
	 * Following data fields cache the values of their respective arguments of
	 * the class constructor.
	 */
	private String resourceName;
	private int resourceVersion; // _VERSION=3
	private int lightType;
	private float intensity;

	/**
	 * Block Type of this block. It is set to 0xFFFFFF51.
	 */
	private static int LIGHT_RESOURCE_BLOCK_TYPE = 0xffffff51;
	
	/**
	 * Constructor for this class that requires the following arguments.
	 * 
	 * @param writer
	 *            BinaryWriter to write to.
	 * @param lightResourceName
	 *            Resource Name of this light source
	 * @param isDirectional
	 *            Whether this is a directional light source
	 * @param lightIntensity
	 *            Its intensity. This, however, may be masked by
	 *            <code>useUnitColor</code> flag.
	 */
	public LightResource(BinaryWriter writer, String lightResourceName,
			boolean isDirectional, float lightIntensity) {
		super(writer, LIGHT_RESOURCE_BLOCK_TYPE);
		// The version is fixed at 3 for every light resource.
		resourceVersion = 3;
		resourceName = lightResourceName;
		// Directional lights get type 2, and every other light gets type 0.
		if (isDirectional == true)
			lightType = 2; // Directional
		else
			lightType = 0;
		intensity = lightIntensity;
	}

	/**
	 * This method writes out the Light Resource Block. It overrides a method in
	 * the superclass.
	 */
	public void writeData() {
		super.writer.writeString(resourceName);
		super.writer.writeU32(resourceVersion);
		super.writer.writeU8(lightType);
		// With unit color, the color is written as white and the intensity goes in the last float.
		// Otherwise the intensity fills the color and the last float is 1.0, so the intensity
		// appears in exactly one place.
		if (useUnitColor) {
			super.writer.writeF32(1);
			super.writer.writeF32(1);
			super.writer.writeF32(1);
		} else {
			super.writer.writeF32(intensity);
			super.writer.writeF32(intensity);
			super.writer.writeF32(intensity);
		}

		// spot stuff
		super.writer.writeF32(1.0f);
		super.writer.writeF32(1.0f);
		super.writer.writeF32(0.0f);
		super.writer.writeF32(0.0f);
		super.writer.writeF32(0.0f);
		// This must stay paired with the color branch above, or the intensity would be written
		// twice or not at all.
		if (useUnitColor)
			super.writer.writeF32(intensity);
		else
			super.writer.writeF32(1.0f);
	}

	public void writeNextBlocks() {
	}

	public void writeMetaData() {
	}
}
