/*
 * Stands in for the common part of the com.cytania.uio input classes of the
 * com.cytania reader library: the DataInput reads in either byte order.
 */
package com.cytania.uio;

import java.io.EOFException;
import java.io.IOException;

public abstract class AbstractRandomAccessRO implements RandomAccessRO {

	protected int byteOrder = BIG_ENDIAN;

	/** Reads up to len bytes; -1 at the end. */
	public abstract int read(byte[] b, int off, int len) throws IOException;

	public void setByteOrder(int order) {
		byteOrder = order;
	}

	public int getByteOrder() {
		return byteOrder;
	}

	public void close() throws IOException {
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	public void readFully(char[] c) throws IOException {
		for (int i = 0; i < c.length; i++) {
			c[i] = readChar();
		}
	}

	public int skipBytes(int n) throws IOException {
		long pos = getFilePointer();
		long target = Math.min(length(), pos + n);
		seek(target);
		return (int) (target - pos);
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException {
		int a = readUnsignedByte();
		int b = readUnsignedByte();
		return byteOrder == LITTLE_ENDIAN ? (b << 8) | a : (a << 8) | b;
	}

	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	public int readInt() throws IOException {
		int a = readUnsignedShort();
		int b = readUnsignedShort();
		return byteOrder == LITTLE_ENDIAN ? (b << 16) | a : (a << 16) | b;
	}

	public long readLong() throws IOException {
		long a = readInt() & 0xFFFFFFFFL;
		long b = readInt() & 0xFFFFFFFFL;
		return byteOrder == LITTLE_ENDIAN ? (b << 32) | a : (a << 32) | b;
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Unlike DataInput.readLine, a lone '\r' does not end the line here: every '\r' is dropped,
	 * and only '\n' or the end of input stops the read.
	 */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = read();
		if (c < 0) {
			return null;
		}
		while (c >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
			c = read();
		}
		return sb.toString();
	}

	/**
	 * Decodes standard UTF-8, not the modified UTF-8 that DataInput.readUTF specifies.
	 */
	public String readUTF() throws IOException {
		int len = readUnsignedShort();
		byte[] b = new byte[len];
		readFully(b);
		return new String(b, "UTF-8");
	}
}
