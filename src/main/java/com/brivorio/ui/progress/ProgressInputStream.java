package com.brivorio.ui.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Transparently updates the progress of a listener as the stream
 * is being read.
 */
public final class ProgressInputStream
	extends FilterInputStream {
	
	long bytesRead;
	IntervalProgressListener progressListener;

	public ProgressInputStream(InputStream istr, IntervalProgressListener progressListener) {
		super(istr);
		this.progressListener = progressListener;
	}

	public int read() throws IOException {
		int r = super.read();
		if (r >= 0) bytesRead++;
		// Reported after every call, including end of stream, when the count does not change.
		// Counts above Integer.MAX_VALUE wrap negative in the cast.
		progressListener.completed((int)bytesRead);
		return r;
	}


	public int read(byte buffer[], int offset, int length) throws IOException {
		int r = super.read(buffer, offset, length);
		// Zero or -1 results leave the count unchanged.
		if (r > 0) bytesRead += r;
		progressListener.completed((int)bytesRead);
		return r;
	}


	public long skip(long n) throws IOException {
		long r = super.skip(n);
		// Skipped bytes count as read, so progress stays in step with the stream position.
		bytesRead += r;
		progressListener.completed((int)bytesRead);
		return r;		
	}
	
	/**
	 * Returns the number of bytes read from the stream so far.
	 */
	public int getBytesRead() {
		// Wraps negative once more than Integer.MAX_VALUE bytes have been read.
		return (int) bytesRead;
	}
}
