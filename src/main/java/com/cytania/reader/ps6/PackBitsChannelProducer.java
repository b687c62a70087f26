/*
 * Extends the layer channel producer to unpack channels stored with PackBits. After the base
 * constructor has set the channel positions, height and input, init reads each selected channel's
 * compression field. For type 1 it also reads the per-row packed byte counts and turns them into
 * absolute row offsets and lengths. readRow then uses those tables to read each packed row and
 * expand it into the channel's row buffer. Channels of any other type are read as raw rows, as in
 * the base class.
 */
package com.cytania.reader.ps6;

import com.cytania.uio.io.IOutils;
import com.cytania.uio.io.PackBitsInputStream;

import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to read PS image. Reads layer channels which may be PackBits compressed.
 *
 */
class PackBitsChannelProducer extends ChannelImageProducer {

	/**
	 * These arrays are indexed by channel position in the layer and sized by the layer's channel
	 * count; per-row entries exist only for channels of compression type 1.
	 */
	int[][] rleByteCounts;
	/**
	 * Each entry is a long[] of absolute file offsets, one per row, and rowLengthTable holds the
	 * matching int[] of packed byte lengths.
	 */
	Object[] rowOffsetTable;

	Object[] rowLengthTable;

	int[] compressionTypes;

	public PackBitsChannelProducer(PSDReader reader, int imageIndex, ActionListener l) throws IOException {
		super(reader, imageIndex, l);
		init();
	}

	public PackBitsChannelProducer(PSDReader reader, int imageIndex, int channelIndex, ActionListener l) throws IOException {
		super(reader, imageIndex, channelIndex, l);
		init();
	}

	/**
	 * Must run after the base constructor, because it reads channelIndices, imageHeight and input
	 * that the constructor sets.
	 */
	protected void init() throws IOException {
		rleByteCounts = new int[channels][];
		rowOffsetTable = new Object[channels];
		rowLengthTable = new Object[channels];
		compressionTypes = new int[channels];

		for (int i = 0; i < channelIndices.length; i++) {
			long offset = reader.channelOffsets[imageIndex][channelIndices[i]];
			input.seek(offset);
			int compressionType = input.readShort();
			compressionTypes[channelIndices[i]] = compressionType;
			// compression type 1: a table of per-row byte counts follows, then the packed rows
			if (compressionType == 1) {
				rleByteCounts[channelIndices[i]] = new int[imageHeight];
				for (int j = 0; j < imageHeight; j++) {
					rleByteCounts[channelIndices[i]][j] = input.readUnsignedShort();
				}

				// Packed rows begin after the 2-byte compression field and one 2-byte count per
				// row, e.g. base 1000 and height 4 give 1010.
				long rowOffset = reader.channelOffsets[imageIndex][channelIndices[i]] + imageHeight * 2 + 2L;
				int totalLength = 0;
				int rowCount = 0;
				long columnCount[] = new long[imageHeight];
				int[] rowLength = new int[imageHeight];

				rowOffsetTable[channelIndices[i]] = columnCount;
				rowLengthTable[channelIndices[i]] = rowLength;
				// Running sum of the counts, e.g. counts 5, 7 and 3 give offsets r, r + 5 and r +
				// 12.
				for (int j = 0; j < columnCount.length; j++) {
					columnCount[j] = rowOffset + totalLength;
					int len = rleByteCounts[channelIndices[i]][rowCount++];
					rowLength[j] = len;
					totalLength += len;
				}
			}
		}
	}

	/**
	 * Shared by every row and channel; it is replaced only when a row's packed length is larger
	 * than the current buffer.
	 */
	byte[] packBuffer = new byte[0];

	protected void readRow(int[] pixels, int row) throws IOException {
		for (int i = 0; i < rowBuffers.length; i++) {
			byte[] rowBuffer = (byte[]) rowBuffers[i];
			int channelIndex = channelIndices[i];

			if (compressionTypes[channelIndex] == 1) {
				long offset = ((long[]) rowOffsetTable[channelIndex])[row];
				int length = ((int[]) rowLengthTable[channelIndex])[row];
				if (packBuffer.length < length) {
					packBuffer = null;
					packBuffer = new byte[length];
				}
				input.seek(offset);
				input.readFully(packBuffer, 0, length);
				InputStream in = new PackBitsInputStream(new ByteArrayInputStream(packBuffer, 0, length));
				// Expands the packed bytes until the whole rowBuffer of rowBytes bytes is filled.
				IOutils.readFully2(in, rowBuffer);
			} else {
				// Uncompressed channel: the row is read directly after the 2-byte compression
				// field.
				long offset = reader.channelOffsets[imageIndex][channelIndices[i]] + 2 + (long) rowBytes * row;
				input.seek(offset);
				input.readFully(rowBuffer);
			}
		}

		pixelConverter.convert(pixels, 0, rowBuffers, pixels.length);
	}
}
