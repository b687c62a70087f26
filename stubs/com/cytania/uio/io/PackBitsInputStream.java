/*
 * Stands in for com.cytania.uio.io.PackBitsInputStream of the com.cytania reader
 * library: decodes PackBits (Apple / TIFF / Photoshop RLE) data.
 */
package com.cytania.uio.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackBitsInputStream extends FilterInputStream {
	int literal;
	int repeat;
	int repeatValue;

	public PackBitsInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		while (literal == 0 && repeat == 0) {
			int n = in.read();
			if (n < 0) {
				return -1;
			}
			n = (byte) n;
			if (n >= 0) {
				literal = n + 1;
			} else if (n != -128) {
				repeatValue = in.read();
				if (repeatValue < 0) {
					return -1;
				}
				repeat = 1 - n;
			}
		}
		if (literal > 0) {
			literal--;
			return in.read();
		}
		repeat--;
		return repeatValue;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		for (; i < len; i++) {
			int c = read();
			if (c < 0) {
				break;
			}
			b[off + i] = (byte) c;
		}
		return i == 0 && len > 0 ? -1 : i;
	}

	public long skip(long n) throws IOException {
		long i = 0;
		while (i < n && read() >= 0) {
			i++;
		}
		return i;
	}

	public int available() {
		return literal + repeat;
	}

	public boolean markSupported() {
		return false;
	}
}
