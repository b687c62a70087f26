/*
 * Stands in for com.cytania.reader.jpeg.ScanEndException of the com.cytania
 * reader library: a scan ended early.
 */
package com.cytania.reader.jpeg;

public class ScanEndException extends Exception {
	public ScanEndException() {
		super();
	}
}
