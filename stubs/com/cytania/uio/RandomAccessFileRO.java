/*
 * Stands in for the file input of the com.cytania reader library (com.cytania.uio):
 * random access to a file, optionally starting at an offset within it.
 */
package com.cytania.uio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileRO extends AbstractRandomAccessRO {
	RandomAccessFile file;
	long base;

	public RandomAccessFileRO(File f, long base, int order) throws IOException {
		file = new RandomAccessFile(f, "r");
		this.base = base;
		setByteOrder(order);
		file.seek(base);
	}

	public void seek(long pos) throws IOException {
		file.seek(base + pos);
	}

	public long getFilePointer() throws IOException {
		return file.getFilePointer() - base;
	}

	public long length() throws IOException {
		return file.length() - base;
	}

	public int read() throws IOException {
		return file.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void close() throws IOException {
		file.close();
	}
}
