/*
 * Stands in for com.cytania.reader.png.AbstractChunk of the com.cytania reader
 * library: one chunk of a PNG / JNG / MNG file. Its data are given, or loaded
 * from the input by fillData().
 */
package com.cytania.reader.png;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public abstract class AbstractChunk {

	/** a switch the readers share */
	public static boolean flag;

	protected int type;
	/** the chunk data (without length, type and CRC) */
	protected byte[] data;
	/** position of the data in the input */
	protected long pos;
	protected int length;
	protected RandomAccessRO source;

	public AbstractChunk(int type, byte[] data, long pos) {
		this.type = type;
		this.data = data;
		this.pos = pos;
		this.length = data == null ? 0 : data.length;
	}

	public AbstractChunk(int type, RandomAccessRO source, long pos, int length) throws IOException {
		this.type = type;
		this.source = source;
		this.pos = pos;
		this.length = length;
	}

	/** Loads the data from the input, if not there yet. */
	protected void fillData() throws IOException {
		if (data == null) {
			data = new byte[length];
			source.seek(pos);
			source.readFully(data);
		}
	}

	public byte[] getData() throws IOException {
		fillData();
		return data;
	}

	/** the four letter chunk type */
	public String getName() {
		return new String(new char[] { (char) (type >>> 24), (char) ((type >> 16) & 0xff), (char) ((type >> 8) & 0xff),
				(char) (type & 0xff) });
	}
}
