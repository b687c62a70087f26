package com.cytania.reader.mng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

/**
 * fPRI chunk: byte 0 holds the delta flag, byte 1 the frame priority (0-255).
 */
public class fPRIchunk extends AbstractChunk {

	/**
	 * Constructor for chunks with data.
	 */
	public fPRIchunk(int type, byte[] b, long offset) {
		super(type, b, offset);
	}

	/**
	 * Constructor for chunks that must load its own data.
	 * 
	 * @throws java.io.IOException
	 */
	public fPRIchunk(int type, RandomAccessRO random, long offset, int length) throws IOException {
		super(type, random, offset, length);
		fillData();
	}

	public boolean isDelta() {
		return data[0] != 0;
	}

	public int getPriority() {
		return data[1] & 0xff;
	}

	public static final String NAME = decode("6H\u001a\u001c"); // "fPRI"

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
				key = 80;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
