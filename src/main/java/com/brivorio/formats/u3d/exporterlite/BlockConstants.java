package com.brivorio.formats.u3d.exporterlite;

/** Constants shared by the U3D blocks and the JavaScript written beside them. */
public class BlockConstants {
	/** Version of the exporter, written into the file header meta data. */
	public static final String VERSION = "1.0";

	/** The first line of every JavaScript stream the exporter writes (and the templates hold). */
	public static final String COPYRIGHT = "// Live 3D PDF";

	/** ECMA-363 uACStaticFull: contexts from here on are static, of range (context - StaticFull). */
	public static final int StaticFull = 0x400;
}
