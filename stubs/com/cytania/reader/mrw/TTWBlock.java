/*
 * Stands in for com.cytania.reader.mrw.TTWBlock of the com.cytania reader library:
 * the "\0TTW" block of a Minolta MRW file (TIFF/Exif data). Leaves the input at the
 * end of the block.
 */
package com.cytania.reader.mrw;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class TTWBlock extends Block {

	public TTWBlock(RandomAccessRO input) throws IOException {
		super(input);
		input.seek(offset + 8 + length);
	}
}
