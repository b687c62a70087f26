/*
 * Stands in for com.cytania.reader.jng.JHDRchunk of the com.cytania reader
 * library: the header chunk of a JNG file.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class JHDRchunk extends AbstractChunk {
	public static final String NAME = "JHDR";

	int width;
	int height;
	int colorType;
	int imageSampleDepth;
	int alphaSampleDepth;
	int alphaCompressionMethod;
	int alphaFilterMethod;
	int alphaInterlaceMethod;

	public JHDRchunk(int type, byte[] data, long pos) {
		super(type, data, pos);
		parse();
	}

	public JHDRchunk(int type, RandomAccessRO source, long pos, int length) throws IOException {
		super(type, source, pos, length);
		fillData();
		parse();
	}

	private void parse() {
		width = int32(0);
		height = int32(4);
		colorType = data[8] & 0xff;
		imageSampleDepth = data[9] & 0xff;
		alphaSampleDepth = data[12] & 0xff;
		alphaCompressionMethod = data[13] & 0xff;
		alphaFilterMethod = data[14] & 0xff;
		alphaInterlaceMethod = data[15] & 0xff;
	}

	private int int32(int i) {
		return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
	}
}
