/*
 * Stands in for com.cytania.reader.jpeg.HuffmanDecoder of the com.cytania reader
 * library: Huffman decoding of the 8x8 blocks of a sequential (baseline)
 * JPEG scan, with DC prediction and dequantisation.
 */
package com.cytania.reader.jpeg;

import com.cytania.reader.marker.DHTMarker;
import com.cytania.reader.marker.DQTMarker;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

class HuffmanDecoder implements JpegConstants {

	/** one Huffman table, decoded as in ITU T.81 F.2.2.3 */
	static class Table {
		int[] maxcode = new int[17];
		int[] mincode = new int[17];
		int[] valptr = new int[17];
		int[] values;

		Table(int[] bits, int[] values) {
			this.values = values;
			int code = 0;
			int k = 0;
			for (int l = 1; l <= 16; l++) {
				valptr[l] = k;
				mincode[l] = code;
				code += bits[l - 1];
				k += bits[l - 1];
				maxcode[l] = bits[l - 1] == 0 ? -1 : code - 1;
				code <<= 1;
			}
		}
	}

	boolean progressive;
	int scanIndex;

	Table[] dcTables = new Table[4];
	Table[] acTables = new Table[4];
	int[][] quantTables = new int[4][];
	int[] predictors = new int[256];

	RandomAccessRO source;
	int bitBuffer;
	int bitCount;

	void putTables(DHTMarker m) {
		for (int i = 0; i < m.getTableCount(); i++) {
			Table t = new Table(m.getBits(i), m.getValues(i));
			if (m.getTableClass(i) == 0) {
				dcTables[m.getTableId(i) & 3] = t;
			} else {
				acTables[m.getTableId(i) & 3] = t;
			}
		}
	}

	void putTables(DQTMarker m) {
		for (int i = 0; i < m.getTableCount(); i++) {
			quantTables[m.getTableId(i) & 3] = m.getTable(i);
		}
	}

	/** at the start of a scan or restart interval */
	void resetDecoder() {
		bitCount = 0;
		for (int i = 0; i < predictors.length; i++) {
			predictors[i] = 0;
		}
	}

	/** the entropy coded data, 0xFF00 still stuffed */
	void setSource(RandomAccessRO source) {
		this.source = source;
		bitCount = 0;
	}

	// bytes are fetched only when a bit is needed, so that the position of the
	// source tells whether all data of the interval are used
	int readBit() throws IOException {
		if (bitCount == 0) {
			int b = source.read();
			if (b < 0) {
				b = 0;
			} else if (b == 0xFF) {
				source.read(); // the stuffed 0x00
			}
			bitBuffer = b;
			bitCount = 8;
		}
		bitCount--;
		return (bitBuffer >> bitCount) & 1;
	}

	int receive(int s) throws IOException {
		int v = 0;
		for (int i = 0; i < s; i++) {
			v = (v << 1) | readBit();
		}
		return v;
	}

	static int extend(int v, int s) {
		return v < (1 << (s - 1)) ? v - (1 << s) + 1 : v;
	}

	int decode(Table t) throws IOException, BadFormatException {
		if (t == null) {
			throw new BadFormatException("missing Huffman table");
		}
		int code = readBit();
		for (int l = 1; l <= 16; l++) {
			if (code <= t.maxcode[l]) {
				return t.values[t.valptr[l] + code - t.mincode[l]];
			}
			code = (code << 1) | readBit();
		}
		throw new BadFormatException("bad Huffman code");
	}

	/**
	 * Decodes one block into block[row][column] (vertical, horizontal
	 * frequency), dequantised.
	 * 
	 * @param ta
	 *            AC table
	 * @param td
	 *            DC table
	 * @param tq
	 *            quantisation table
	 * @param component
	 *            index of the component (for the DC prediction)
	 */
	float[][] decodeBlock(float[][] block, int ta, int td, int tq, int component) throws IOException,
			BadFormatException {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				block[i][j] = 0;
			}
		}
		int[] q = quantTables[tq & 3];
		if (q == null) {
			throw new BadFormatException("missing quantization table");
		}
		int s = decode(dcTables[td & 3]);
		if (s > 0) {
			predictors[component] += extend(receive(s), s);
		}
		block[0][0] = predictors[component] * q[0];
		Table ac = acTables[ta & 3];
		for (int k = 1; k < 64;) {
			int rs = decode(ac);
			int r = rs >> 4;
			s = rs & 15;
			if (s == 0) {
				if (r != 15) {
					break; // end of block
				}
				k += 16;
				continue;
			}
			k += r;
			if (k > 63) {
				throw new BadFormatException("bad AC coefficient index");
			}
			int n = ZIGZAG[k];
			block[n >> 3][n & 7] = extend(receive(s), s) * q[k];
			k++;
		}
		return block;
	}
}
