package com.brivorio.compress.image;

/**
 * Constants of the image codec.
 */
public class CodecConstants {

	/**
	 * TRUE if non-uniform quantization has been selected.
	 * For uniform quantization with dead zone the value is FALSE
	 */
	public static final boolean NON_UNIFORM_QUANTIZATION = false;

	/**
	 * Bitplane count for storing the intervals in the EOR coder.
	 */
	public static int ROI_SCALE = 4;

	/**
	 * Number of intervals to be used in the EOR coder.
	 */
	public static int NUMBER_OF_INTERVALS_FOR_INTERVAL_ENCODING = 6;

	/**
	 * A power exponent used for determining subband importance.
	 */
	public static float ENERGY_POWER = 0.8f;

	/**
	 * A power exponent used for adjusting the highest bit planes.
	 */
	public static float BIT_ALLOC_POWER_0 = 0;

	/**
	 * A power exponent used for adjusting the bits allocated for ROI
	 * encoding.
	 */
	public static float BIT_ALLOC_POWER_NORMAL = 0.8f;

	/**
	 * TRUE if the last 3 HH chroma bands are to be discarded.
	 */
	public static boolean DISCARD_LAST_HH_CRCB_BANDS = false;


	/**
	 * Non-final, so this value and the other non-final settings here can be reassigned at run
	 * time.
	 */
	public static int PADDING_WIDTH = 8;

	/**
	 * TPI of the composite image. Should ideally exceed the
	 * maximal typical TPI of the user image.
	 */
	public static final float TPI_OF_THE_COMPOSITE_IMAGE = 120;
	public static final int TILE_SIZE_OF_THE_COMPOSITE_IMAGE = 32;
	/**
	 * Maximal size of the composite image, a user can encode.
	 */
	public static int MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE = 3072;
	/**
	 * Opaque mid grey in ARGB: alpha 0xFF, and red, green and blue each 0x80.
	 */
	public static final int BACKGROUND_COLOR = 0xFF808080;
	public static long LAYOUT_OPTIMIZATION_TIME_LIMIT = 2000;
}
