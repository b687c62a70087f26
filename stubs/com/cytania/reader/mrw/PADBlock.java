/*
 * Stands in for com.cytania.reader.mrw.PADBlock of the com.cytania reader library:
 * the "\0PAD" block of a Minolta MRW file (padding up to the image data). Leaves the input at the
 * end of the block.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class PADBlock extends Block {

	public PADBlock(RandomAccessRO input) throws IOException {
		super(input);
		input.seek(offset + 8 + length);
	}
}
