/*
 * Stands in for com.cytania.reader.tiff.IFDEntry of the com.cytania reader library:
 * one entry (tag, type, count, value) of a TIFF image file directory.
 */
package com.cytania.reader.tiff;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class IFDEntry {

	static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

	int tag;
	int type;
	int count;
	Object value;

	/** Reads the 12-byte entry at the current position of in. */
	IFDEntry(RandomAccessRO in) throws IOException {
		tag = in.readUnsignedShort();
		type = in.readUnsignedShort();
		count = in.readInt();
		long next = in.getFilePointer() + 4;
		int size = type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1;
		if ((long) size * count > 4) {
			in.seek(in.readInt() & 0xFFFFFFFFL);
		}
		value = readValue(in, size);
		in.seek(next);
	}

	private Object readValue(RandomAccessRO in, int size) throws IOException {
		switch (type) {
		case 2: // ASCII
			byte[] text = new byte[count];
			in.readFully(text);
			int len = 0;
			while (len < text.length && text[len] != 0) {
				len++;
			}
			return new String(text, 0, len, "ISO-8859-1");
		case 1: // BYTE, SHORT, LONG and their signed forms
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
			int[] values = new int[count];
			for (int i = 0; i < count; i++) {
				switch (size) {
				case 1:
					values[i] = type == 6 ? in.readByte() : in.readUnsignedByte();
					break;
				case 2:
					values[i] = type == 8 ? in.readShort() : in.readUnsignedShort();
					break;
				default:
					values[i] = in.readInt();
				}
			}
			return count == 1 ? (Object) Integer.valueOf(values[0]) : values;
		default: // rationals, floats, undefined: the raw bytes
			byte[] raw = new byte[Math.min(size * count, 1 << 20)];
			in.readFully(raw);
			return raw;
		}
	}

	public int getTag() {
		return tag;
	}

	/**
	 * @return a String for ASCII, an Integer for a single integer value, an
	 *         int[] for several, else the raw bytes
	 */
	public Object getValue() {
		return value;
	}

	int[] getInts() {
		if (value instanceof Integer) {
			return new int[] { ((Integer) value).intValue() };
		}
		return value instanceof int[] ? (int[]) value : null;
	}
}
