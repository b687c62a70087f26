/*
 * Stands in for com.cytania.reader.mrw.PRDBlock of the com.cytania reader library:
 * the "\0PRD" block of a Minolta MRW file (8 bytes firmware version, then the
 * sensor height and width). Leaves the input at the end of the block.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class PRDBlock extends Block {

	int ccdWidth;
	int ccdHeight;

	public PRDBlock(RandomAccessRO input) throws IOException {
		super(input);
		input.seek(offset + 8 + 8);
		ccdHeight = input.readUnsignedShort();
		ccdWidth = input.readUnsignedShort();
		input.seek(offset + 8 + length);
	}
}
