/*
 * Splits text into pieces at a delimiter, keeping each delimiter at the end of the piece before
 * it: countDelims finds the boundary offsets and tokenize cuts between each pair of neighbouring
 * offsets.
 */
package com.cytania.reader.eps;

/**
 * splits a string into tokens delimitted by delimiter
 */
class DelimiterTokenizer {
	TextSequence delimiter;

	public DelimiterTokenizer(TextSequence delimiter) {
		this.delimiter = delimiter;
	}

	public TextSequence[] tokenize(TextSequence s) {
		int tokenPositions[] = countDelims(s);
		TextSequence[] tokens = new TextSequence[tokenPositions.length - 1];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = s.subSequence(tokenPositions[i], tokenPositions[i + 1]);
		}
		return tokens;
	}

	/**
	 * Returns boundary offsets from 0 to the end of the text, or to just past a final delimiter,
	 * and an empty array for null or too-short text; for "1 2 3" with " " it gives [0,2,4,5], so
	 * tokenize yields "1 ", "2 ", "3".
	 */
	public int[] countDelims(TextSequence s) {
		int pos = 0;
		int i = 1;
		int posA = 0;
		int delimiterLength = delimiter.length();
		if (s == null || delimiterLength > s.length())
			return new int[] {};
		int[] tmp = new int[s.length() / delimiterLength + 1];
		while (pos < s.length() - delimiterLength) {
			posA = StringUtil.indexOfFrom(s, delimiter, pos + delimiterLength);
			if (posA >= 0) {
				pos = posA;
				tmp[i] = posA + delimiterLength;
				i++;
			} else {
				// delimiter is missing at end of smth.
				tmp[i] = s.length();
				i++;
				break;
			}
		}
		int[] result = new int[i];
		System.arraycopy(tmp, 0, result, 0, i);
		return result;
	}

}
