/*
 * Stands in for com.cytania.reader.jpeg.DctBlock of the com.cytania reader
 * library: the dequantised DCT coefficients of one 8x8 block,
 * data[vertical frequency][horizontal frequency], and the edits that can be
 * made on them without decoding (used by MCUChannel).
 */
package com.cytania.reader.jpeg;

public class DctBlock {

	/** DC value of a black block (level shift -128, times 8) */
	static final short BLACK_DC = -1024;

	public short[][] data;

	public DctBlock(short[][] data) {
		this.data = data;
	}

	/** changes the brightness by adding to the DC coefficient */
	public void add(int c) {
		data[0][0] = clip(data[0][0] + c);
	}

	public void add(short[][] d) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] += d[v][u];
			}
		}
	}

	/** adds d, saturating at the short range */
	public void add2(short[][] d) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = clip(data[v][u] + d[v][u]);
			}
		}
	}

	public void add(short[][] d, double factor) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = clip(data[v][u] + Math.round(d[v][u] * factor));
			}
		}
	}

	public void multiply(short[][] m) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = clip(data[v][u] * m[v][u]);
			}
		}
	}

	public void multiply(double d) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = clip(Math.round(data[v][u] * d));
			}
		}
	}

	public void setToBlack() {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = 0;
			}
		}
		data[0][0] = BLACK_DC;
	}

	/** negative of the block */
	public void invert() {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				data[v][u] = (short) -data[v][u];
			}
		}
	}

	/** top to bottom: odd vertical frequencies change sign */
	public void verticalMirror() {
		sign(1, 0);
	}

	/** left to right: odd horizontal frequencies change sign */
	public void horizontalMirror() {
		sign(0, 1);
	}

	/** mirror at the diagonal from top left to bottom right (transpose) */
	public void mirrorTLBR() {
		for (int v = 0; v < 8; v++) {
			for (int u = v + 1; u < 8; u++) {
				short t = data[v][u];
				data[v][u] = data[u][v];
				data[u][v] = t;
			}
		}
	}

	/** mirror at the diagonal from top right to bottom left */
	public void mirrorTRBL() {
		mirrorTLBR();
		sign(1, 1);
	}

	/** clockwise */
	public void rotate90() {
		mirrorTLBR();
		horizontalMirror();
	}

	public void rotate180() {
		sign(1, 1);
	}

	public void rotate270() {
		mirrorTLBR();
		verticalMirror();
	}

	/** negates the coefficients where a * v + b * u is odd */
	private void sign(int a, int b) {
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				if (((a * v + b * u) & 1) != 0) {
					data[v][u] = (short) -data[v][u];
				}
			}
		}
	}

	static short clip(long x) {
		return (short) (x > Short.MAX_VALUE ? Short.MAX_VALUE : x < Short.MIN_VALUE ? Short.MIN_VALUE : x);
	}
}
