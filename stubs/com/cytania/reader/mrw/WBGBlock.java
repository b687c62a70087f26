/*
 * Stands in for com.cytania.reader.mrw.WBGBlock of the com.cytania reader library:
 * the "\0WBG" block of a Minolta MRW file (white balance gains). Leaves the input at the
 * end of the block.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class WBGBlock extends Block {

	public WBGBlock(RandomAccessRO input) throws IOException {
		super(input);
		input.seek(offset + 8 + length);
	}
}
