/*
 * Reads four integers, llx, lly, urx and ury, from one delimited text line and notes where the
 * input's read position was when the object was built.
 */
package com.cytania.reader.eps;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

/**
 * File boundingbox
 */
class BoundingBox {

	RandomAccessRO input;
	long startOffset;
	int llx;
	int lly;
	int urx;
	int ury;

	public BoundingBox(TextSequence s, RandomAccessRO out) throws IOException {
		this.input = out;
		startOffset = input.getFilePointer();
		DelimiterTokenizer tok = new DelimiterTokenizer(EpsConstants.DELIMITER);
		TextSequence tokens[] = tok.tokenize(s);
		int index = 0;
		// Tokens are taken in order; fewer than four throws ArrayIndexOutOfBoundsException, a
		// non-numeric one NumberFormatException.
		llx = StringUtil.parseInt(StringUtil.trim(tokens[index++]));
		lly = StringUtil.parseInt(StringUtil.trim(tokens[index++]));
		urx = StringUtil.parseInt(StringUtil.trim(tokens[index++]));
		ury = StringUtil.parseInt(StringUtil.trim(tokens[index++]));
	}
}
