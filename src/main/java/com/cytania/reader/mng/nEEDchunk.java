/*
 * Parses a chunk body into keywords split at zero bytes, from a given byte array or from data it
 * loads itself, and serves them by index.
 */
package com.cytania.reader.mng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

/**
 * nEED chunk: holds nul-separated keywords.
 */
public class nEEDchunk extends AbstractChunk {

	/**
	 * Both constructors replace this; it ends up with one more entry than the data has zero bytes.
	 */
	String[] keywords = new String[0];

	public nEEDchunk(int type, byte[] b, long offset) {
		super(type, b, offset);
		parseKeywords();
	}

	public nEEDchunk(int type, RandomAccessRO random, long offset, int length) throws IOException {
		super(type, random, offset, length);
		fillData();
		parseKeywords();
	}

	private void parseKeywords() {
		int noKwds = 0;
		for (int i = 0; i < data.length;) {
			if (data[i] == 0) {
				noKwds++;
			}
			i++;
		}

		int pos = 1;
		// Sentinels -1 and data.length frame the separator positions, so keyword i spans
		// indices[i]+1 up to indices[i+1]; for data ab\0c the indices are {-1, 2, 4}, giving ab
		// and c.
		int[] indices = new int[noKwds + 2];
		indices[0] = -1;
		indices[indices.length - 1] = data.length;
		for (int i = 0; i < data.length;) {
			if (data[i] == 0) {
				indices[pos++] = i;
			}
			i++;
		}
		keywords = new String[noKwds + 1];
		for (int i = 0; i < noKwds + 1; i++) {
			// Leading, trailing or adjacent zero bytes give empty strings, and empty data gives
			// one empty keyword; bytes decode with the platform default charset.
			String keyword = new String(data, indices[i] + 1, indices[i + 1] - indices[i] - 1);
			keywords[i] = keyword;
		}
	}

	public int getKeywordCount() {
		return keywords.length;
	}

	public String getKeyword(int i) {
		return keywords[i];
	}

	public static final String NAME = decode("zGR\u0013"); // "nEED"

	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 20;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 87;
				break;
			default:
				key = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
