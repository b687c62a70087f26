/*
 * Stands in for com.cytania.reader.mrw.RIFBlock of the com.cytania reader library:
 * the "\0RIF" block of a Minolta MRW file (requested image format). Leaves the input at the
 * end of the block.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class RIFBlock extends Block {

	public RIFBlock(RandomAccessRO input) throws IOException {
		super(input);
		input.seek(offset + 8 + length);
	}
}
