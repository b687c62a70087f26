/*
 * Stands in for com.cytania.reader.eps.TextSequence of the com.cytania reader
 * library: a sequence of 8-bit characters (EPS header text).
 */
package com.cytania.reader.eps;

interface TextSequence {
	char charAt(int index);

	int length();

	TextSequence subSequence(int start, int end);
}
