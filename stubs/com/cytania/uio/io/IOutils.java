/*
 * Stands in for com.cytania.uio.io.IOutils of the com.cytania reader library.
 */
package com.cytania.uio.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOutils {

	/** Fills the buffer from the stream; EOFException if it ends first. */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		int off = 0;
		while (off < buffer.length) {
			int n = in.read(buffer, off, buffer.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}

	public static void readFully2(InputStream in, byte[] buffer) throws IOException {
		readFully(in, buffer);
	}
}
