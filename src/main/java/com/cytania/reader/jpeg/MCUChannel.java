/*
 * Holds one channel as a grid of DctBlock cells, sized as MCU counts times blocks per MCU, plus a
 * region of interest in block units that every editing method stays within. Whole MCUs move
 * between the grid and a flat array of coefficient arrays through getMcu and setMcu, which return
 * the advanced offset so successive calls can walk one array. Arithmetic methods loop over the ROI
 * and delegate to DctBlock. Mirrors and rotations first rearrange block positions inside the ROI,
 * then ask each block to transform its own contents. Transposing a non-square ROI swaps the grid's
 * dimensions and the ROI, so later calls see the new geometry.
 */
package com.cytania.reader.jpeg;

import java.awt.Rectangle;

public class MCUChannel {

	/**
	 * Indexed [row][column] in block units; cells start null until setMcu fills them, and any ROI
	 * method reaching a null cell throws NullPointerException.
	 */
	DctBlock[][] blocks;
	int mcuWidth;
	int mcuHeight;
	int blocksPerMcuX;
	int blocksPerMcuY;
	int blockColumns;
	int blockRows;
	/**
	 * Region of interest in block units, not MCUs; setRoi converts from MCU units.
	 */
	Rectangle roi = new Rectangle();

	public MCUChannel(int mcuWidth, int mcuHeight) {
		this(mcuWidth, mcuHeight, 1, 1);
	}

	public MCUChannel(int mcuWidth, int mcuHeight, int blocksPerMcuX, int blocksPerMcuY) {
		this.mcuWidth = mcuWidth;
		this.mcuHeight = mcuHeight;
		this.blocksPerMcuX = blocksPerMcuX;
		this.blocksPerMcuY = blocksPerMcuY;
		// Example: 4 MCUs across with 2 blocks per MCU gives 8 block columns.
		blockColumns = blocksPerMcuX * mcuWidth;
		blockRows = blocksPerMcuY * mcuHeight;
		blocks = new DctBlock[blockRows][blockColumns];
		// The default ROI covers the whole channel.
		setRoi(null);
	}

	public Rectangle getRoi() {
		return roi;
	}

	public void setRoi(Rectangle r) {
		if (r == null) {
			setRoiBounds(0, 0, mcuWidth, mcuHeight);
			return;
		}
		setRoiBounds(r.x, r.y, r.width, r.height);
	}

	public void setRoi(int x, int y, int w, int h) {
		setRoiBounds(x, y, w, h);
	}

	/**
	 * Stores references to the MCU's own coefficient arrays row by row from offset and returns the
	 * next free slot; with 2x2 blocks per MCU, offset 4 returns 8.
	 */
	public int getMcu(int mx, int my, short[][][] result, int offset) {
		for (int i = 0; i < blocksPerMcuY; i++) {
			for (int k = 0; k < blocksPerMcuX; k++) {
				DctBlock block = blocks[my * blocksPerMcuY + i][mx * blocksPerMcuX + k];
				result[offset++] = block.data;
			}
		}
		return offset;
	}

	/**
	 * Uses the same row-major order as getMcu, wrapping each array from result in a new block, and
	 * returns the offset past the last array used.
	 */
	public int setMcu(int mx, int my, short[][][] result, int offset) {
		for (int i = 0; i < blocksPerMcuY; i++) {
			for (int k = 0; k < blocksPerMcuX; k++) {
				blocks[my * blocksPerMcuY + i][mx * blocksPerMcuX + k] = new DctBlock(result[offset++]);
			}
		}
		return offset;
	}

	// ROI is given in MCU units and stored in block units
	private void setRoiBounds(int x, int y, int w, int h) {
		// Example: MCU rectangle (1,0,2,1) with 2 blocks across and 1 down per MCU becomes
		// (2,0,4,1).
		roi.x = x * blocksPerMcuX;
		roi.y = y * blocksPerMcuY;
		roi.width = w * blocksPerMcuX;
		roi.height = h * blocksPerMcuY;
	}

	public void add(int c) {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].add(c);
			}
		}
	}

	public void add(short[][] data) {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].add(data);
			}
		}
	}

	public void add2(short[][] data) {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].add2(data);
			}
		}
	}

	public void multiply(short[][] m) {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].multiply(m);
			}
		}
	}

	// copy ROI from existing point to another
	public void copy(int newX, int newY, double d) {
		// The shift from source ROI to destination, used only in the non-overlapping branch.
		int _x = newX - roi.x;
		int _y = newY - roi.y;
		// check for overlapping area
		int w = roi.width;
		int h = roi.height;
		// Clips the copy so it ends at mcuWidth/mcuHeight; mcuWidth 10, newX 8 and ROI width 4
		// give w = 2, and the source is read from the ROI's top-left with that clipped size.
		if (newX + w > mcuWidth) {
			w = mcuWidth - newX;
		}
		if (newY + h > mcuHeight) {
			h = mcuHeight - newY;
		}
		Rectangle rect = new Rectangle(newX, newY, w, h);
		// On overlap the source is snapshotted with deep-copied coefficients first, so writes to
		// the destination cannot alter source blocks not yet read.
		if (rect.intersects(roi)) {
			DctBlock[][] tmp = new DctBlock[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					tmp[y][x] = new DctBlock(copyData(blocks[roi.y + y][roi.x + x].data));
				}
			}
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					blocks[newY + y][newX + x].add(tmp[y][x].data, d);
				}
			}
		} else {
			// Without overlap the source blocks are read in place; each destination block receives
			// the source data together with d.
			for (int y = roi.y; y < roi.y + h; y++) {
				for (int x = roi.x; x < roi.x + w; x++) {
					blocks[y + _y][x + _x].add(blocks[y][x].data, d);
				}
			}
		}

	}

	private static short[][] copyData(short[][] data) {
		// Clones each row so the snapshot shares no arrays with the live block.
		short[][] c = new short[data.length][];
		for (int i = 0; i < data.length; i++) {
			c[i] = data[i].clone();
		}
		return c;
	}

	public void multiply(double d) {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].multiply(d);
			}
		}
	}

	public void setToBlack() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].setToBlack();
			}
		}
	}

	public void invert() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].invert();
			}
		}
	}

	private void mirrorBlocksVertically() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].verticalMirror();
			}
		}
	}

	private void mirrorBlocksHorizontally() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].horizontalMirror();
			}
		}
	}

	private void mirrorBlocksTLBR() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].mirrorTLBR();
			}
		}
	}

	private void mirrorBlocksTRBL() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].mirrorTRBL();
			}
		}
	}

	private void rotateBlocks90() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].rotate90();
			}
		}
	}

	private void rotateBlocks180() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].rotate180();
			}
		}
	}

	private void rotateBlocks270() {
		for (int y = roi.y; y < roi.y + roi.height; y++) {
			for (int x = roi.x; x < roi.x + roi.width; x++) {
				blocks[y][x].rotate270();
			}
		}
	}

	// stores a transposed ROI, swapping the grid dimensions when the ROI is not square
	private void setTransposed(DctBlock[][] tmp) {
		// A transposed square ROI fits where it was; otherwise a new grid with swapped dimensions
		// replaces the old one, so only the ROI's blocks carry over and cells outside it become
		// null.
		if (roi.width != roi.height) {
			blocks = new DctBlock[blockColumns][blockRows];
			int tmpc = blockColumns;
			blockColumns = blockRows;
			blockRows = tmpc;
			int tmpw = mcuWidth;
			mcuWidth = mcuHeight;
			mcuHeight = tmpw;
			int tmpb = blocksPerMcuX;
			blocksPerMcuX = blocksPerMcuY;
			blocksPerMcuY = tmpb;
			// Example: ROI (1,0,3,2) becomes (0,1,2,3).
			roi.setBounds(roi.y, roi.x, roi.height, roi.width);
		}
		// tmp is indexed [new row][new column], which is why callers allocate it as [old
		// width][old height].
		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				blocks[roi.y + y][roi.x + x] = tmp[y][x];
			}
		}
	}

	/* main transformation functions */
	public void horizontaMirror() {
		// Example: roi.x 2 and width 4 give mx 6, so column 2 swaps with 5 and 3 with 4; with odd
		// width the middle column stays put.
		int my = roi.y + roi.height;
		int mx = roi.x + roi.width;
		int mx2 = roi.x + roi.width / 2;
		for (int y = roi.y; y < my; y++) {
			for (int x = roi.x; x < mx2; x++) {
				DctBlock tmp = blocks[y][x];
				blocks[y][x] = blocks[y][roi.x + mx - (x + 1)];
				blocks[y][roi.x + mx - (x + 1)] = tmp;// horizontal flip
			}
		}
		mirrorBlocksHorizontally();
	}

	public void verticalMirror() {
		int mx = roi.x + roi.width;
		int my = roi.y + roi.height;
		// mx2 is the middle row; rows swap across it the way horizontaMirror swaps columns.
		int mx2 = roi.y + roi.height / 2;

		for (int y = roi.y; y < mx2; y++) {
			for (int x = roi.x; x < mx; x++) {
				DctBlock tmp = blocks[y][x];
				blocks[y][x] = blocks[roi.y + my - (y + 1)][x];
				blocks[roi.y + my - (y + 1)][x] = tmp;// vertical flip
			}
		}
		mirrorBlocksVertically();
	}

	public void diagonalMirrorTLBR2() {
		rotate90();
		horizontaMirror();
	}

	public void diagonalMirrorBLTR2() {
		rotate90();
		verticalMirror();
	}

	public void diagonalMirrorTLBR() {
		// tmp[x][y] takes the block at row y, column x, a plain transpose that setTransposed then
		// stores.
		DctBlock[][] tmp = new DctBlock[roi.width][roi.height];
		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				DctBlock block = blocks[roi.y + y][roi.x + x];
				if (tmp[x][y] == null) {
					tmp[x][y] = block;
				}
			}
		}

		setTransposed(tmp);
		mirrorBlocksTLBR();
	}

	public void diagonalMirrorTRBL() {
		DctBlock[][] tmp = new DctBlock[roi.width][roi.height];
		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				// Reading from the opposite corner transposes along the other diagonal.
				DctBlock block = blocks[roi.y + (roi.height - 1) - y][roi.x + (roi.width - 1) - x];
				if (tmp[x][y] == null) {
					tmp[x][y] = block;
				}
			}
		}
		setTransposed(tmp);
		mirrorBlocksTRBL();
	}

	public void diagonalMirrorBLTR() {
		rotate90();
		verticalMirror();
	}

	public void rotate90() {
		DctBlock[][] tmp = new DctBlock[roi.width][roi.height];

		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				try {
					// Example for a ROI 2 wide and 3 high at the origin: the bottom-left block
					// (row 2, column 0) lands in tmp[0][0], the new top-left, while the old
					// top-left ends at the new top-right, so positions turn clockwise.
					DctBlock block = blocks[roi.y + (roi.height - 1) - y][roi.x + x];
					tmp[x][y] = block;
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
					throw ex;
				}
			}
		}

		setTransposed(tmp);

		rotateBlocks90();
	}

	public void rotate180() {
		// tmp is written and read with the same [x][y] indexes, so the ROI keeps its shape and
		// needs no setTransposed.
		DctBlock[][] tmp = new DctBlock[roi.width][roi.height];
		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				DctBlock block = blocks[(roi.y + (roi.height - 1) - y)][(roi.x + (roi.width - 1) - x)];
				tmp[x][y] = block;
			}
		}

		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				blocks[roi.y + y][roi.x + x] = tmp[x][y];
			}
		}
		rotateBlocks180();
	}

	public void rotate270() {
		DctBlock[][] tmp = new DctBlock[roi.width][roi.height];
		for (int y = 0; y < roi.height; y++) {
			for (int x = 0; x < roi.width; x++) {
				// Reading columns from the right maps the old top-right block to the new top-left,
				// so positions turn counter-clockwise.
				tmp[x][y] = blocks[roi.y + y][roi.x + ((roi.width - 1) - x)];
			}
		}
		setTransposed(tmp);
		rotateBlocks270();
	}
}
