/*
 * Turns an ROI region into a coarse grid of scale-by-scale cells and writes that grid as a
 * quadtree of occupancy bits. encode must run before belongsToROI, because buildGrid creates the
 * grid and sets w and h. A cell is marked when any of four probe points at or near its corners
 * falls inside the RoiManager region. For each child region the quadtree writes whether any cell
 * is marked, then, for marked children, whether all are, and it recurses only into partly marked
 * children.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitWriter;

public class RoiMaskEncoder {
  private RoiManager roiMap;
  private int width, height;
  private BitWriter bitStream;
  private byte grid[];
  private int scale;
  private int w, h;

  public RoiMaskEncoder(RoiManager map, int width, int height, BitWriter bitStream, int scale) {
    this.roiMap = map;
    this.width = width;
    this.height = height;
    this.bitStream = bitStream;
    this.scale = scale;
  }

  /**
   * Takes pixel coordinates and maps them to a cell: with scale 8, (17,5) reads cell (2,0).
   */
  public boolean belongsToROI(int x, int y) {
    x /= scale;
    y /= scale;
    return grid[y*w+x] == 1;
  }

  public void encode() throws Exception {
    buildGrid();

    // Stream layout: a 4-bit scale (so only values up to 15 fit), the quadtree bits, then 32 and 8
    // zero bits.
    bitStream.writeBits(scale, 4, true);
    encodeQuadtree(0, 0, w, h);
    bitStream.writeBits(0, 32, true);

    // Fill the rest of bytes
    bitStream.writeBits(0, 8, true);
  }

  void buildGrid() {
    int cnt = 0;
    // The +1 covers a partial last cell: width 100 with scale 8 gives 13 columns.
    w = width/scale + 1;
    h = height/scale + 1;

    grid = new byte[w * h];

    for(int y = 0; y < h; y++) {
      for(int x = 0; x < w; x++) {
        if (roiMap.belongsTo(x*scale, y*scale) ||
            roiMap.belongsTo((x + 1)*scale - 1, y*scale) ||
            roiMap.belongsTo(x*scale - 1, (y + 1)*scale - 1) ||
            roiMap.belongsTo((x + 1)*scale - 1, (y + 1)*scale - 1)) {
          grid[y*w+x] = 1;
          cnt++;
        }
      }
    }
  }

  /**
   * These splits give the smaller half first (width 5 becomes 2 then 3), unlike the wavelet
   * quadtree. A 1x1 region writes nothing because its parent's bits already fix it: a marked
   * single cell is always full.
   */
  void encodeQuadtree(int xStart, int yStart, int width, int height) throws Exception {
    if (width == 1 && height == 1) {
      return;
    }
    else if (width == 1) {
      // split up/down
      int heightTop = height/2;
      int heightBottom = height - heightTop;
      int yStart2 = yStart + heightTop;
      int b0 = anyInROI(xStart, yStart, width, heightTop);
      bitStream.writeBits(b0, 1, true);
      int b1 = anyInROI(xStart, yStart2, width, heightBottom);
      bitStream.writeBits(b1, 1, true);
      int full0 = 0, full1 = 0;
      // Full bits are written only for children that have a marked cell; an empty child needs no
      // second bit.
      if (b0 == 1) {
        full0 = allInROI(xStart, yStart, width, heightTop);
        bitStream.writeBits(full0, 1, true);
      }
      if (b1 == 1) {
        full1 = allInROI(xStart, yStart2, width, heightBottom);
        bitStream.writeBits(full1, 1, true);
      }
      // Recursion starts only after all of this node's bits are written, so each node's bits are
      // grouped before its children's.
      if (b0 == 1 && full0 == 0)
        encodeQuadtree(xStart, yStart, width, heightTop);
      if (b1 == 1 && full1 == 0)
        encodeQuadtree(xStart, yStart2, width, heightBottom);
    }
    else if (height == 1) {
      // split left/right
      int widthLeft = width/2;
      int widthRight = width - widthLeft;
      int xStart2 = xStart + widthLeft;
      int b0 = anyInROI(xStart, yStart, widthLeft, height);
      bitStream.writeBits(b0, 1, true);
      int b1 = anyInROI(xStart2, yStart, widthRight, height);
      bitStream.writeBits(b1, 1, true);
      int full0 = 0, full1 = 0;
      if (b0 == 1) {
        full0 = allInROI(xStart, yStart, widthLeft, height);
        bitStream.writeBits(full0, 1, true);
      }
      if (b1 == 1) {
        full1 = allInROI(xStart2, yStart, widthRight, height);
        bitStream.writeBits(full1, 1, true);
      }
      if (b0 == 1 && full0 == 0)
        encodeQuadtree(xStart, yStart, widthLeft, height);
      if (b1 == 1 && full1 == 0)
        encodeQuadtree(xStart2, yStart, widthRight, height);
    }
    else {
      //split 4
      int widthLeft = width/2;
      int widthRight = width - widthLeft;
      int heightTop = height/2;
      int heightBottom = height - heightTop;
      int xStart2 = xStart + widthLeft;
      int yStart2 = yStart + heightTop;
      int b0 = anyInROI(xStart, yStart, widthLeft, heightTop);
      bitStream.writeBits(b0, 1, true);
      int b1 = anyInROI(xStart2, yStart, widthRight, heightTop);
      bitStream.writeBits(b1, 1, true);
      int b2 = anyInROI(xStart, yStart2, widthLeft, heightBottom);
      bitStream.writeBits(b2, 1, true);
      int b3 = anyInROI(xStart2, yStart2, widthRight, heightBottom);
      bitStream.writeBits(b3, 1, true);
      int full0 = 0, full1 = 0, full2 = 0, full3 = 0;
      if (b0 == 1) {
        full0 = allInROI(xStart, yStart, widthLeft, heightTop);
        bitStream.writeBits(full0, 1, true);
      }
      if (b1 == 1) {
        full1 = allInROI(xStart2, yStart, widthRight, heightTop);
        bitStream.writeBits(full1, 1, true);
      }
      if (b2 == 1) {
        full2 = allInROI(xStart, yStart2, widthLeft, heightBottom);
        bitStream.writeBits(full2, 1, true);
      }
      if (b3 == 1) {
        full3 = allInROI(xStart2, yStart2, widthRight, heightBottom);
        bitStream.writeBits(full3, 1, true);
      }
      if (b0 == 1 && full0 == 0)
        encodeQuadtree(xStart, yStart, widthLeft, heightTop);
      if (b1 == 1 && full1 == 0)
        encodeQuadtree(xStart2, yStart, widthRight, heightTop);
      if (b2 == 1 && full2 == 0)
        encodeQuadtree(xStart, yStart2, widthLeft, heightBottom);
      if (b3 == 1 && full3 == 0)
        encodeQuadtree(xStart2, yStart2, widthRight, heightBottom);
    }
  }

  /**
   * Returns 1 at the first marked cell, scanning the grid with row stride w.
   */
  private int anyInROI(int xStart, int yStart, int width, int height) {
    int yEnd = yStart + height;
    int xEnd = xStart + width;
    for(int y = yStart; y < yEnd; y++) {
      for(int x = xStart; x < xEnd; x++) {
        if(grid[y*w + x] != 0) {
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Returns 0 at the first unmarked cell, and 1 only if every cell in the region is marked.
   */
  private int allInROI(int xStart, int yStart, int width, int height) {
    int yEnd = yStart + height;
    int xEnd = xStart + width;
    for(int y = yStart; y < yEnd; y++) {
      for(int x = xStart; x < xEnd; x++) {
        if(grid[y*w + x] == 0) {
          return 0;
        }
      }
    }
    return 1;
  }
}
