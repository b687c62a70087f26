/*
 * Stands in for com.cytania.reader.jpeg.EOIException of the com.cytania reader
 * library: the end of the image was reached.
 */
package com.cytania.reader.jpeg;

public class EOIException extends Exception {
	public EOIException() {
		super();
	}

	public EOIException(String msg) {
		super(msg);
	}
}
