/*
 * Reads PackBits-compressed planar image data row by row. init walks a table of per-row compressed
 * byte counts, imageHeight entries per channel in channel order, and records each row's file
 * offset and length. readRow then seeks to the wanted row in each selected channel, unpacks it
 * into that channel's row buffer and passes all buffers to the pixel converter.
 */
package com.cytania.reader.ps6;

import com.cytania.uio.io.IOutils;
import com.cytania.uio.io.PackBitsInputStream;

import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class PackBitsChannelReader extends PlanarImageProducer {

	public PackBitsChannelReader(PSDReader reader, ActionListener l) throws IOException {
		super(reader, l);
		init();
	}

	public PackBitsChannelReader(PSDReader reader, int channelMask, ActionListener l) throws IOException {
		super(reader, channelMask, l);
		init();
	}

	protected void init() throws IOException {
		// Skips two bytes ahead of the count table; each count is an unsigned 16-bit value.
		input.seek(reader.imageDataStart + 2L);
		rowByteCounts = new int[channels * imageHeight];
		for (int i = 0; i < rowByteCounts.length; i++) {
			rowByteCounts[i] = input.readUnsignedShort();
		}
		// Moves dataOffset past those two bytes and the table, so 3 channels of 100 rows give 300
		// counts and 2 + 600 bytes.
		dataOffset += 2 + rowByteCounts.length * 2;
		rowOffsets = new Object[channels];
		rowLengths = new Object[channels];
		long offs = dataOffset;
		// channels are stored one after another, so the offset keeps growing across channels
		int offset = 0;
		int index = 0;
		for (int i = 0; i < rowOffsets.length; i++) {
			long[] ro = new long[imageHeight];
			int[] len = new int[imageHeight];
			rowOffsets[i] = ro;
			rowLengths[i] = len;
			for (int j = 0; j < ro.length; j++) {
				ro[j] = offs + offset;
				int count = rowByteCounts[index++];
				len[j] = count;
				offset += count;
			}
		}
	}

	byte[] packedBuffer = new byte[0];

	protected void readRow(int[] result, int row) throws IOException {
		for (int i = 0; i < rowBuffers.length; i++) {
			byte[] rowBuffer = (byte[]) rowBuffers[i];
			// channelIndices maps this buffer slot to a stored channel, so only the selected
			// channels are read.
			int index = channelIndices[i];
			int count = ((int[]) rowLengths[index])[row];
			// packedBuffer only grows and is reused across rows.
			if (packedBuffer.length < count) {
				packedBuffer = new byte[count];
			}
			long offs = ((long[]) rowOffsets[index])[row];
			InputStream bais;
			input.seek(offs);
			input.readFully(packedBuffer, 0, count);
			bais = new PackBitsInputStream(new ByteArrayInputStream(packedBuffer, 0, count));
			// Unpacks until rowBuffer is full, so the buffer's length sets the decoded row size.
			IOutils.readFully(bais, rowBuffer);
		}
		pixelConverter.convert(result, 0, rowBuffers, result.length);
	}
	int[] rowByteCounts;
	Object[] rowOffsets;// long[imageHeight] per channel
	Object[] rowLengths;// int[imageHeight] per channel
}
