/*
 * Wraps an input stream, counts the bytes actually read or skipped, and pushes the running total
 * to a ProgressPanel after each call.
 */
package com.brivorio.compress.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream {

	long bytesRead;
	ProgressPanel progressBar;

	public ProgressInputStream (InputStream istr, ProgressPanel progressBar) {
		super(istr);
		this.progressBar = progressBar;
	}

	public int read() throws IOException {
		int r = super.read();
		if (r != -1)
			this.bytesRead += 1;
		// The panel is updated even at end of stream. The long count is narrowed to int for the
		// panel.
		progressBar.setValue((int)bytesRead);
		return r;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int r = super.read(buffer,offset,length);
		if (r > 0)
			this.bytesRead += r;
		progressBar.setValue((int)bytesRead);
		return r;
	}

	public long skip (long n) throws IOException {
		long r = super.skip(n);
		// skip adds what it actually skipped, which may be less than n.
		this.bytesRead += r;
		this.progressBar.setValue((int)bytesRead);
		return r;
	}

	public int getBytesRead () {
		return (int)this.bytesRead;
	}
}
