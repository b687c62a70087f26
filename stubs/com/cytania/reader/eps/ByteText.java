/*
 * Stands in for com.cytania.reader.eps.ByteText of the com.cytania reader library:
 * a TextSequence over bytes (ISO-8859-1).
 */
package com.cytania.reader.eps;

class ByteText implements TextSequence {
	byte[] bytes;
	int offset;
	int count;

	public ByteText(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	ByteText(byte[] bytes, int offset, int count) {
		this.bytes = bytes;
		this.offset = offset;
		this.count = count;
	}

	public char charAt(int index) {
		return (char) (bytes[offset + index] & 0xff);
	}

	public int length() {
		return count;
	}

	public TextSequence subSequence(int start, int end) {
		return new ByteText(bytes, offset + start, end - start);
	}

	public String toString() {
		return new String(bytes, offset, count, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
