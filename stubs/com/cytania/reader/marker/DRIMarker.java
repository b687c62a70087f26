/*
 * Stands in for com.cytania.reader.marker.DRIMarker of the com.cytania reader
 * library: the restart interval of a JPEG.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class DRIMarker extends JpegMarker {
	int ri;

	DRIMarker(int tag, long offset, int length) {
		super(tag, offset, length);
	}

	void read(RandomAccessRO in) throws IOException {
		ri = in.readUnsignedShort();
	}

	/** MCUs per restart interval */
	public int getRi() {
		return ri;
	}
}
