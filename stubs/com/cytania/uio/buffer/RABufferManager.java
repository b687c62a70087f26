/*
 * Stands in for com.cytania.uio.buffer.RABufferManager of the com.cytania reader
 * library: reads a window (offset, length) of an input in cached blocks.
 */
package com.cytania.uio.buffer;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class RABufferManager {
	static final int BLOCK = 8192;

	RandomAccessRO source;
	long offset;
	int length;
	byte[] block = new byte[BLOCK];
	long blockStart = -1;
	int blockLength;

	public RABufferManager(RandomAccessRO source, long offset, int length) {
		this.source = source;
		this.offset = offset;
		this.length = length;
	}

	public long length() {
		return length;
	}

	private boolean load(long pos) throws IOException {
		if (pos < 0 || pos >= length) {
			return false;
		}
		if (blockStart < 0 || pos < blockStart || pos >= blockStart + blockLength) {
			blockStart = pos - pos % BLOCK;
			blockLength = (int) Math.min(BLOCK, length - blockStart);
			source.seek(offset + blockStart);
			source.readFully(block, 0, blockLength);
		}
		return true;
	}

	/** @return the byte at pos within the window, or -1 past its end */
	public int read(long pos) throws IOException {
		return load(pos) ? block[(int) (pos - blockStart)] & 0xff : -1;
	}

	/** @return the number of bytes copied, or -1 past the end */
	public int read(long pos, byte[] b, int off, int len) throws IOException {
		if (!load(pos)) {
			return -1;
		}
		int n = (int) Math.min(len, blockStart + blockLength - pos);
		System.arraycopy(block, (int) (pos - blockStart), b, off, n);
		return n;
	}
}
