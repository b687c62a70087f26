/*
 * Stands in for com.cytania.uio.RandomAccessRO of the com.cytania reader library
 * (not available from any registry): read-only random access input with a
 * selectable byte order.
 */
package com.cytania.uio;

import java.io.DataInput;
import java.io.IOException;

public interface RandomAccessRO extends DataInput {

	/** 0x4D4D ('MM'): big-endian, the default. */
	int BIG_ENDIAN = 0x4D4D;
	/** 0x4949 ('II'): little-endian. */
	int LITTLE_ENDIAN = 0x4949;

	void seek(long pos) throws IOException;

	long getFilePointer() throws IOException;

	long length() throws IOException;

	/** @return the next byte (0-255) or -1 at the end */
	int read() throws IOException;

	/** Reads 16-bit values in the current byte order. */
	void readFully(char[] c) throws IOException;

	void setByteOrder(int order);

	int getByteOrder();

	void close() throws IOException;
}
