package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class MRMBlock extends Block {

	public static byte[] MRM_SIGNATURE = new byte[4];
	static {
		MRM_SIGNATURE[1] = (byte) 77;
		MRM_SIGNATURE[2] = (byte) 82;
		MRM_SIGNATURE[3] = (byte) 77;
	}
	private static String errorMessage = decode("\u0010+\u0001Q\u001a^\u0009\u001c\u001f\u0014\u00120\u0014Q6,\u0013U\u0017\u0012\u0012!"); // "not a Minolta MRW file"

	public MRMBlock(RandomAccessRO input) throws IOException {
		super(input);
		// 0x4D4D ('MM'): big-endian byte order
		input.setByteOrder(0x4D4D);
		if (!canRead(tag)) {
			throw new IOException(errorMessage);
		}
	}

	public static boolean canRead(byte[] tag) {
		for (int i = 0; i < MRM_SIGNATURE.length; i++) {
			if (MRM_SIGNATURE[i] != tag[i])
				return false;
		}
		return true;
	}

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
				key = 126;
				break;
			case 1:
				key = 68;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
