/*
 * Stands in for the marker base of the com.cytania reader library
 * (com.cytania.reader.marker): one JPEG marker segment.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class JpegMarker {
	/** the marker code, e.g. 0xC0 */
	int tag;
	/** position of the 0xFF of the marker */
	long offset;
	/** value of the length field (counting itself), 0 for markers without one */
	int length;

	JpegMarker(int tag, long offset, int length) {
		this.tag = tag;
		this.offset = offset;
		this.length = length;
	}

	/** Reads the segment data; the input stands after the length field. */
	void read(RandomAccessRO in) throws IOException {
	}

	public int getTag() {
		return tag;
	}

	public long getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
