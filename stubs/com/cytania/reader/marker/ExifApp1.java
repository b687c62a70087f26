/*
 * Stands in for com.cytania.reader.marker.ExifApp1 of the com.cytania reader
 * library: the Exif APP1 segment that follows the SOI of a JPEG (THM) file.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.io.File;
import java.io.IOException;

public class ExifApp1 {

	/** the data after the segment start at getLength() - OFFSET (the SOI before it) */
	public static final int OFFSET = -2;

	/** gives access to the input holding the segment */
	public static class ExifParser {
		RandomAccessRO in;

		ExifParser(RandomAccessRO in) {
			this.in = in;
		}

		public RandomAccessRO getIn() {
			return in;
		}
	}

	ExifParser parser;
	int length;

	public ExifApp1(File f) throws IOException {
		RandomAccessRO in = RandomAccessFactory.createRO(f);
		in.seek(0);
		if (in.read() != 0xFF || in.read() != 0xD8 || in.read() != 0xFF || in.read() != 0xE1) {
			throw new IOException("no Exif APP1 segment");
		}
		// the segment with its marker
		length = in.readUnsignedShort() + 2;
		parser = new ExifParser(in);
	}

	public ExifParser getExifParser() {
		return parser;
	}

	/** @return the length of the segment including its marker */
	public int getLength() {
		return length;
	}

	public String getName() {
		return "Exif";
	}
}
