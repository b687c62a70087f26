/*
 * Stands in for com.cytania.reader.marker.SOSMarker of the com.cytania reader
 * library: a JPEG scan header.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class SOSMarker extends JpegMarker {
	int Ns;
	int[] Cs;
	int[] Td;
	int[] Ta;
	int Ss;
	int Se;
	int Ah;
	int Al;

	SOSMarker(int tag, long offset, int length) {
		super(tag, offset, length);
	}

	void read(RandomAccessRO in) throws IOException {
		Ns = in.readUnsignedByte();
		Cs = new int[Ns];
		Td = new int[Ns];
		Ta = new int[Ns];
		for (int i = 0; i < Ns; i++) {
			Cs[i] = in.readUnsignedByte();
			int t = in.readUnsignedByte();
			Td[i] = t >> 4;
			Ta[i] = t & 15;
		}
		Ss = in.readUnsignedByte();
		Se = in.readUnsignedByte();
		int a = in.readUnsignedByte();
		Ah = a >> 4;
		Al = a & 15;
	}

	/** AC table of each scan component */
	public int[] getTa() {
		return Ta;
	}

	/** DC table of each scan component */
	public int[] getTd() {
		return Td;
	}
}
