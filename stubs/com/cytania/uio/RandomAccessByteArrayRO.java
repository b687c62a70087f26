/*
 * Stands in for com.cytania.uio.RandomAccessByteArrayRO of the com.cytania
 * reader library: random access over (a part of) a byte array.
 */
package com.cytania.uio;

public class RandomAccessByteArrayRO extends AbstractRandomAccessRO {
	byte[] data;
	int offset;
	int count;
	int pos;

	public RandomAccessByteArrayRO(byte[] data, int offset, int count, int order) {
		this.data = data;
		this.offset = offset;
		this.count = count;
		setByteOrder(order);
	}

	public void seek(long p) {
		pos = (int) p;
	}

	public long getFilePointer() {
		return pos;
	}

	public long length() {
		return count;
	}

	public int read() {
		return pos < count ? data[offset + pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (pos >= count) {
			return -1;
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(data, offset + pos, b, off, n);
		pos += n;
		return n;
	}
}
