/*
 * Stands in for com.cytania.uio.RandomAccessBufferRO of the com.cytania reader
 * library: buffered random access to a window of another input, through a
 * RABufferManager.
 */
package com.cytania.uio;

import com.cytania.uio.buffer.RABufferManager;

import java.io.IOException;

public class RandomAccessBufferRO extends AbstractRandomAccessRO {
	RABufferManager manager;
	long pos;

	public RandomAccessBufferRO(RABufferManager manager) {
		this.manager = manager;
	}

	public void seek(long p) {
		pos = p;
	}

	public long getFilePointer() {
		return pos;
	}

	public long length() {
		return manager.length();
	}

	public int read() throws IOException {
		int b = manager.read(pos);
		if (b >= 0) {
			pos++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = manager.read(pos, b, off, len);
		if (n > 0) {
			pos += n;
		}
		return n;
	}
}
