/*
 * Stands in for com.cytania.reader.AbstractImageReader of the com.cytania reader
 * library: base of the readers, holding their input.
 */
package com.cytania.reader;

import com.cytania.uio.RandomAccessRO;

import java.awt.event.ActionListener;

public abstract class AbstractImageReader implements ImageReader {

	protected RandomAccessRO ro;
	/** told by the producers when an image is done */
	protected ActionListener listener;

	public AbstractImageReader() {
	}

	public RandomAccessRO getInput() {
		return ro;
	}

	public ActionListener getListener(int imageIndex) {
		return listener;
	}
}
