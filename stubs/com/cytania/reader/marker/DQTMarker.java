/*
 * Stands in for com.cytania.reader.marker.DQTMarker of the com.cytania reader
 * library: the quantisation tables of one DQT segment (values in zig-zag order).
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.Vector;

public class DQTMarker extends JpegMarker {
	Vector ids = new Vector();
	Vector tables = new Vector();

	DQTMarker(int tag, long offset, int length) {
		super(tag, offset, length);
	}

	void read(RandomAccessRO in) throws IOException {
		long end = offset + 2 + length;
		while (in.getFilePointer() < end) {
			int pt = in.readUnsignedByte();
			int[] table = new int[64];
			for (int i = 0; i < 64; i++) {
				table[i] = (pt >> 4) == 0 ? in.readUnsignedByte() : in.readUnsignedShort();
			}
			ids.addElement(Integer.valueOf(pt & 15));
			tables.addElement(table);
		}
	}

	public int getTableCount() {
		return tables.size();
	}

	public int getTableId(int i) {
		return ((Integer) ids.elementAt(i)).intValue();
	}

	public int[] getTable(int i) {
		return (int[]) tables.elementAt(i);
	}
}
