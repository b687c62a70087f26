/*
 * Stands in for com.cytania.reader.marker.SOFMarker of the com.cytania reader
 * library: the frame header (SOFn) of a JPEG, with the MCU layout derived from it.
 */
package com.cytania.reader.marker;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class SOFMarker extends JpegMarker {

	/** one frame component */
	public static class Component {
		public int Ci;
		public int Hi;
		public int Vi;
		public int Tqi;
	}

	int P;
	int X;
	int Y;
	int Nf;
	public Component[] css;

	int maxH;
	int maxV;
	/** blocks per MCU */
	int Nb;
	int mcusInRow;
	/** per block of an MCU: AC table, DC table, quantisation table, component */
	int[] mcuTa;
	int[] mcuTd;
	int[] mcuTq;
	int[] nfPtr;
	/** per component: index of its first block in an MCU */
	int[] cOffset;

	SOFMarker(int tag, long offset, int length) {
		super(tag, offset, length);
	}

	void read(RandomAccessRO in) throws IOException {
		P = in.readUnsignedByte();
		Y = in.readUnsignedShort();
		X = in.readUnsignedShort();
		Nf = in.readUnsignedByte();
		css = new Component[Nf];
		for (int i = 0; i < Nf; i++) {
			Component c = new Component();
			c.Ci = in.readUnsignedByte();
			int hv = in.readUnsignedByte();
			c.Hi = hv >> 4;
			c.Vi = hv & 15;
			c.Tqi = in.readUnsignedByte();
			css[i] = c;
		}
		// a single component is not interleaved: one block per MCU
		maxH = 1;
		maxV = 1;
		Nb = 0;
		cOffset = new int[Nf];
		for (int i = 0; i < Nf; i++) {
			if (Nf > 1) {
				maxH = Math.max(maxH, css[i].Hi);
				maxV = Math.max(maxV, css[i].Vi);
			}
			cOffset[i] = Nb;
			Nb += Nf > 1 ? css[i].Hi * css[i].Vi : 1;
		}
		mcuTa = new int[Nb];
		mcuTd = new int[Nb];
		mcuTq = new int[Nb];
		nfPtr = new int[Nb];
		for (int i = 0; i < Nf; i++) {
			int blocks = Nf > 1 ? css[i].Hi * css[i].Vi : 1;
			for (int b = 0; b < blocks; b++) {
				mcuTq[cOffset[i] + b] = css[i].Tqi;
				nfPtr[cOffset[i] + b] = i;
			}
		}
		mcusInRow = (X + 8 * maxH - 1) / (8 * maxH);
	}

	public int getP() {
		return P;
	}

	public int getX() {
		return X;
	}

	public int getY() {
		return Y;
	}

	public int getNf() {
		return Nf;
	}

	public int getNb() {
		return Nb;
	}

	public int getMaxH() {
		return maxH;
	}

	public int getMaxV() {
		return maxV;
	}

	public int getMCUsInRow() {
		return mcusInRow;
	}

	/** width of an MCU row in pixels */
	public int getRowLength() {
		return mcusInRow * 8 * maxH;
	}

	/** true if no component is subsampled */
	public boolean isDecode111() {
		return Nb == Nf;
	}

	public int[] getMcuTa() {
		return mcuTa;
	}

	public int[] getMcuTd() {
		return mcuTd;
	}

	public int[] getMcuTq() {
		return mcuTq;
	}

	public int[] getNfPtr() {
		return nfPtr;
	}

	public int[] getcOffset() {
		return cOffset;
	}
}
