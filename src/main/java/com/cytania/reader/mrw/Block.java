/*
 * Reads an 8-byte block header, a 4-byte tag and then an int length, logs the start offset in hex
 * and the tag, and leaves the input just after the header.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;
import com.cytania.uio.Sys;

import java.io.IOException;

public class Block {
	public static int state;
	RandomAccessRO input;
	byte[] tag = new byte[4];
	int length;
	long offset;

	public Block(RandomAccessRO input) throws IOException {
		this.input = input;
		offset = input.getFilePointer();
		Sys.out.println(Long.toHexString(offset));
		input.readFully(tag);
		for (int i = 0; i < tag.length; i++) {
			Sys.out.print((char) tag[i]);
		}
		Sys.out.println();
		length = input.readInt();
	}

}
