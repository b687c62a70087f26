/*
 * Stands in for com.cytania.reader.marker.DHTMarker of the com.cytania reader
 * library: the Huffman tables of one DHT segment.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.Vector;

public class DHTMarker extends JpegMarker {
	/** per table: {class, id}, code counts per length 1..16, symbols */
	Vector heads = new Vector();
	Vector bits = new Vector();
	Vector values = new Vector();

	DHTMarker(int tag, long offset, int length) {
		super(tag, offset, length);
	}

	void read(RandomAccessRO in) throws IOException {
		long end = offset + 2 + length;
		while (in.getFilePointer() < end) {
			int tc = in.readUnsignedByte();
			int[] counts = new int[16];
			int total = 0;
			for (int i = 0; i < 16; i++) {
				counts[i] = in.readUnsignedByte();
				total += counts[i];
			}
			int[] symbols = new int[total];
			for (int i = 0; i < total; i++) {
				symbols[i] = in.readUnsignedByte();
			}
			heads.addElement(new int[] { tc >> 4, tc & 15 });
			bits.addElement(counts);
			values.addElement(symbols);
		}
	}

	public int getTableCount() {
		return heads.size();
	}

	/** 0 DC, 1 AC */
	public int getTableClass(int i) {
		return ((int[]) heads.elementAt(i))[0];
	}

	public int getTableId(int i) {
		return ((int[]) heads.elementAt(i))[1];
	}

	public int[] getBits(int i) {
		return (int[]) bits.elementAt(i);
	}

	public int[] getValues(int i) {
		return (int[]) values.elementAt(i);
	}
}
