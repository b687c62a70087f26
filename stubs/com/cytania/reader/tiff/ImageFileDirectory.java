/*
 * Stands in for com.cytania.reader.tiff.ImageFileDirectory of the com.cytania
 * reader library: one image file directory (IFD) of a TIFF file.
 */
package com.cytania.reader.tiff;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.Vector;

public class ImageFileDirectory {

	static final String[] NAMES = { "ImageWidth", "ImageLength", "BitsPerSample", "Compression", "Make", "Model",
			"StripOffsets", "SamplesPerPixel", "RowsPerStrip", "StripByteCounts", "JPEGInterchangeFormat",
			"JPEGInterchangeFormatLength" };
	static final int[] TAGS = { 256, 257, 258, 259, 271, 272, 273, 277, 278, 279, 0x201, 0x202 };

	Vector entries = new Vector();
	/** offset of the next IFD, 0 for the last */
	long next;

	/** Reads the IFD at offset. */
	ImageFileDirectory(RandomAccessRO in, long offset) throws IOException {
		in.seek(offset);
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			entries.addElement(new IFDEntry(in));
		}
		next = in.readInt() & 0xFFFFFFFFL;
	}

	public IFDEntry getEntry(int tag) {
		for (int i = 0; i < entries.size(); i++) {
			IFDEntry e = (IFDEntry) entries.elementAt(i);
			if (e.tag == tag) {
				return e;
			}
		}
		return null;
	}

	/** @return the entry of the tag with that TIFF name, or null */
	public IFDEntry getEntryByName(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return getEntry(TAGS[i]);
			}
		}
		return null;
	}

	int getInt(int tag, int def) {
		IFDEntry e = getEntry(tag);
		int[] v = e == null ? null : e.getInts();
		return v == null || v.length == 0 ? def : v[0];
	}

	/** @return the strip offsets, or null if the IFD has none */
	public int[] getStripOffsets() {
		IFDEntry e = getEntry(273);
		return e == null ? null : e.getInts();
	}

	public int[] getStripByteCount() {
		IFDEntry e = getEntry(279);
		return e == null ? null : e.getInts();
	}

	/** @return the offset of the JPEG (tag 0x201), 0 if none */
	public int getJpegSOI() {
		return getInt(0x201, 0);
	}

	/** @return the length of the JPEG (tag 0x202), 0 if none */
	public int getJpegDataLength() {
		return getInt(0x202, 0);
	}
}
