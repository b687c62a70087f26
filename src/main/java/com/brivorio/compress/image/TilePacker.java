package com.brivorio.compress.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Lays out member images on a grid of tileSize cells by a recursive search. The search keeps the
 * smallest bounding area within the aspect limit and stops on a time limit.
 */
public class TilePacker {

  private CompositeImage source;
  private int tileSize;
  private final int tileCountX;
  private final int tileCountY;
  private byte[] bestMap;
  private int bestArea;
  private boolean found = false;
  private boolean searchDone = false;
  private int bestWidth;
  private int bestHeight;
  private CompositeImage.Member[] tiles;
  private boolean largeFormat;
  private float maxAspect = 3.0F;
  private int placedTileCount = 0;
  long startTime;

  /**
   * Constructs a tile packer with a CompositeImage, from which the component images are extracted. The Image packer
   * finds the layout of tiles, which gives the smallest composite image area. The packer gives preference to the
   * layout with the smaller aspect ratio, if candidate layouts give the same area. The aspect ratio is limited to 3.0.
   */
  public TilePacker(final CompositeImage source) {
    this(source, 3.0F, false);
  }

  /**
   * Constructs a tile packer with a CompositeImage, from which the component images are extracted. The Image packer
   * finds the layout of tiles, which gives the smallest composite image area. The packer gives preference to the
   * layout with the smaller aspect ratio, if candidate layouts give the same area. The aspect ratio is limited by the
   * given value.
   *
   * @param source      The set of images to be laid out.
   * @param maxAspect   defines the largest allowed ratio of the longer side of the composite image to the shorter side.
   * @param largeFormat true to accept the first complete layout found without the aspect ratio limit.
   */
  public TilePacker(final CompositeImage source, final float maxAspect, final boolean largeFormat) {
    this.source = source;
    this.maxAspect = maxAspect;
    tiles = new CompositeImage.Member[source.members.size()];
    source.members.toArray(tiles);
    this.tileSize = source.tileSize;
    // The grid size is in whole tiles, and the remainder is dropped. Example: maxWidth 1000 and
    // tileSize 64 give 15 columns.
    this.tileCountX = source.maxWidth / tileSize;
    this.tileCountY = source.maxHeight / tileSize;
    this.largeFormat = largeFormat;
  }

  /**
   * Returns tiles marked as solid
   */
  public Hashtable getListOfSolid() {
    Hashtable solidList = new Hashtable();
    for (int j = 0; j < tiles.length; j++) {
      if (tiles[j].isSolid()) {
        solidList.put(tiles[j].name, new Boolean(true));
      }
    }
    return solidList;
  }

  /**
   * Finds the optimal layout for the members of a tile packer, when the tile packer was constructed. After a
   * succeeding mapping, the composite image width, height and positions of the members it consists of can be queried.
   *
   * @return true, if a layout could be found, false, if CompositeImage has too many members or it exceeds the maximum
   *         size limits for the CompositeImage.
   */
  public boolean map() {
    float tpi = source.settings.getTPI();
    float scale = source.settings.getScale();
    final boolean ok = layoutTiles(tpi, scale);
    // placedTileCount counts the non-empty mask cells of all members. If there are more than the
    // grid holds, no layout can exist, so the search is skipped.
    if (placedTileCount > tileCountX * tileCountY) {
      return false;
    }
    if (ok) {
      return pack();
    } else {
      return false;
    }
  }

  /**
   * Returns the width of the laid out composite image, when images have been laid out into a composite image.
   *
   * @return width of the composite image (in pixels)
   */
  public int getWidth() {
    return bestWidth;
  }

  /**
   * Returns the height of the laid out composite image, when images have been laid out into a composite image.
   *
   * @return the height of the composite image created from the registered images in pixels
   */
  public int getHeight() {
    return bestHeight;
  }


  public int getActualTileCount() {
    return placedTileCount;
  }

  /*
   * Packer determines the size (in multiples of tiles), which each image will occupy, builds the tile masks and
   * sorts the images by their tile area, largest first.
   */
  private boolean layoutTiles(float tpi, float scale) {
    final long t0 = System.currentTimeMillis();
    for (int j = 0; j < tiles.length; j++) {
      int w = tiles[j].width;
      int h = tiles[j].height;
      float tileScale = scale;
      // A scale of 0 means each image is scaled by tpi over its own tpi. Example: 100 / 300 gives
      // 1/3.
      if (scale == 0) {
        tileScale = tpi / tiles[j].imageTpi;
      }
      // The compound assignment truncates back to int. Example: 250 * 0.333 gives 83.
      w *= tileScale;
      h *= tileScale;
      if (w <= 0)
        w = 1;
      if (h <= 0)
        h = 1;

      int tW = w / tileSize;
      int tH = h / tileSize;
      // With exact scale the tile count is rounded up: 130 px at tile size 64 needs 3 tiles.
      // Otherwise a remainder up to tileSize/8 is dropped, so 130 px gives 2 tiles. An image
      // smaller than one tile still gets one.
      if (tiles[j].exactScale) { // any remainder needs one more tile
        if (w % tileSize > 0)
          tW++;
        if (h % tileSize > 0)
          tH++;
      } else {
        if (tW == 0 || w % tileSize > tileSize / 8)
          tW++;
        if (tH == 0 || h % tileSize > tileSize / 8)
          tH++;
      }
      if (tW > CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE / tileSize)
        return false;
      if (tH > CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE / tileSize)
        return false;

      tiles[j].placement.setWidth(tW);
      tiles[j].placement.setHeight(tH);
      // fitTile reads the placement width and height, so those must be set first.
      fitTile(tiles[j], tpi, tileScale);
    }
    // Largest tile area first. Arrays.sort on objects is stable, so equal areas keep their member
    // order. getSortedNames reports this order.
    Arrays.sort(tiles, new Comparator() {
      public int compare(Object first, Object second) {
        CompositeImage.Member o = (CompositeImage.Member) first;
        CompositeImage.Member o1 = (CompositeImage.Member) second;
        if (o.placement.getWidth() * o.placement.getHeight() > o1.placement.getWidth() * o1.placement.getHeight())
          return -1;
        else if (o.placement.getWidth() * o.placement.getHeight() == o1.placement.getWidth() * o1.placement.getHeight())
          return 0;
        else
          return 1;
      }
    });
    return true;
  }

  /**
   * return names in the order they were sorted
   */
  public String[] getSortedNames() {
    String[] sorted = new String[tiles.length];
    for (int j = 0; j < tiles.length; j++) {
      sorted[j] = tiles[j].name;
    }

    return sorted;
  }

  private void fitTile(CompositeImage.Member o, float tpi, float scale) {
    boolean loaded = false;
    // A mask is rebuilt only when tpi or scale changes.
    if (o.mask != null && o.maskTpi == tpi && o.maskScale == scale) {
      return;
    }
    final int maskWidth = o.placement.getWidth();
    final int maskHeight = o.placement.getHeight();

    // A solid member occupies every cell of its rectangle. Its mask is all 1s and no image is
    // loaded.
    if (source.isSolid(o.name)) {
      o.maskTpi = tpi;
      o.maskScale = scale;
      placedTileCount += maskWidth * maskHeight;
      if (source.maskCache != null)
        o.mask = source.maskCache.getMask(o.name, scale);

      if (source.maskCache == null || o.mask == null) {
        o.mask = new byte[maskWidth * maskHeight];
        Arrays.fill(o.mask, (byte) 1);
        if (source.maskCache != null)
          source.maskCache.put(o);

      }
      return;
    }

    final long t0 = System.currentTimeMillis();
    if (o.image == null) {
      o.image = source.loadImage(o.name);
      loaded = true;
    }
    int width = o.image.getWidth(null);
    int height = o.image.getHeight(null);
    int maskImageWidth = o.placement.getWidth() * tileSize;
    int maskImageHeight = o.placement.getHeight() * tileSize;

    o.maskTpi = tpi;
    o.maskScale = scale;

    if (source.maskCache != null)
      o.mask = source.maskCache.getMask(o.name, scale);

    if (source.maskCache == null || o.mask == null) {
      BufferedImage bimage = new BufferedImage(maskImageWidth, maskImageHeight, BufferedImage.TYPE_INT_RGB);
      final Graphics2D g = bimage.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      // The background value is the same one renderMask compares against. An image pixel of
      // exactly this color therefore counts as empty.
      g.setColor(new Color(-8355712));
      g.fillRect(0, 0, maskImageWidth, maskImageHeight);

      // With exact scale the image is drawn at its scaled size, and the rest of the rounded-up
      // tile area stays background. Otherwise it is stretched over the whole tile area.
      if (o.exactScale) {
        g.drawImage(o.image, 0, 0, Math.round(width * scale), Math.round(height * scale), 0, 0, width, height, null);
      } else {
        g.drawImage(o.image, 0, 0, maskImageWidth, maskImageHeight, 0, 0, width, height, null);
      }

      int[] pix = new int[maskImageWidth * maskImageHeight];
      bimage.getRGB(0, 0, maskImageWidth, maskImageHeight, pix, 0, maskImageWidth);
      bimage.flush();
      bimage = null;

      o.mask = renderMask(pix, maskImageWidth, maskImageHeight, maskWidth, maskHeight);
      if (source.maskCache != null)
        source.maskCache.put(o);
    }
    // An image loaded only for the mask is released. It is flushed only when no image cache may
    // still hold it.
    if (loaded) {
      if (source.imageCache == null) {
        o.image.flush();
      }
      o.image = null;
    }
  }

  /**
   * Each row is scanned right to left, so an occupied cell holds the number of consecutive
   * occupied cells from it to the right, and an empty cell holds 0. Example: a row occupied,
   * occupied, empty, occupied becomes 2, 1, 0, 1. placeTiles uses these runs to skip.
   */
  private byte[] renderMask(int[] pix, int width, int height, int maskWidth, int maskHeight) {
    final byte[] mask = new byte[maskWidth * maskHeight];
    int maskValue = 0;
    for (int y = 0; y < maskHeight; y++) {
      for (int x = maskWidth - 1; x >= 0; x--) {
        boolean tileEmpty = true;
        // check quickly in the center of the tile
        int tileCenterY = y * tileSize + tileSize / 2;
        int tileCenterX = x * tileSize + tileSize / 2;
        // The center pixel is tested first, and the whole tile is scanned only when the center is
        // background.
        if (pix[tileCenterY * width + tileCenterX] != -8355712) {
          tileEmpty = false;
        } else {
          // check the whole tile
          scan:
          for (int yy = y * tileSize; yy < (y + 1) * tileSize; yy++) {
            for (int xx = x * tileSize; xx < (x + 1) * tileSize; xx++) {
              if (pix[yy * width + xx] != -8355712) {
                tileEmpty = false;
                break scan;
              }
            }
          }
        }
        if (!tileEmpty) {
          placedTileCount++;
          maskValue++;
          int offset_j = y * maskWidth;
          mask[(offset_j + x)] = (byte) maskValue;
        } else {
          maskValue = 0;
        }
      }
      maskValue = 0;
    }
    return mask;
  }

  // execution control
  private boolean pack() {
    startTime = System.currentTimeMillis();
    // The map has one byte per grid cell with row stride tileCountX. Occupied cells hold mask run
    // lengths.
    bestMap = new byte[tileCountX * tileCountY];
    bestArea = Integer.MAX_VALUE;
    found = false;
    // the first bestMap does not matter as it gets overwritten once the first
    // best fit is found.

    byte[] map = new byte[tileCountX * tileCountY];
    placeTiles(0, map, 0, 0);

    return found;
  }

  /**
   * The packer tries recursively the possible placements for the images, and keeps the placement with the smallest
   * area. The aspect ratio of the placement bounding box is limited to maxAspect.
   */
  private void placeTiles(int tileIndex, byte[] map, int mapWidth, int mapHeight) {
    // give up after the time limit, once a layout exists or the source asks to stop
    if (System.currentTimeMillis() - startTime > CodecConstants.LAYOUT_OPTIMIZATION_TIME_LIMIT & (found || source.stopOnTimeout)) {
      return;
    }
    if (tileIndex >= tiles.length) {
      int size = mapWidth * mapHeight;
      // Every layout reaching this point is complete. It is kept if it is the first one, if it is
      // smaller, or if it has the same area with a smaller aspect ratio. Large format accepts any
      // layout.
      if (largeFormat || bestArea == Integer.MAX_VALUE || size < bestArea || (size == bestArea && aspectRatio(mapWidth, mapHeight) < aspectRatio(bestWidth, bestHeight))) {
        // These ratios use integer division. Example: a 2 by 7 layout gives 3 and passes a limit
        // of 3.0.
        if (largeFormat || bestArea == Integer.MAX_VALUE || (mapHeight / mapWidth <= maxAspect && mapWidth / mapHeight <= maxAspect)) {
          bestArea = size;
          System.arraycopy(map, 0, bestMap, 0, map.length);
          // found a better solution, update the positions
          bestWidth = mapWidth * tileSize;
          bestHeight = mapHeight * tileSize;
          // tileX, tileY and orientation hold the current branch. They are copied into the
          // placement only when the layout improves.
          for (int j = 0; j < tiles.length; j++) {
            tiles[j].placement.setX(tiles[j].tileX);
            tiles[j].placement.setY(tiles[j].tileY);
            tiles[j].placement.setOrientation(tiles[j].orientation);
          }
          found = true;
          // Resetting the clock makes the time limit count from the last improvement.
          startTime = System.currentTimeMillis();
        }
      }
      return;
    }
    // Each trial stamps into this copy, which is restored from map after the recursion returns.
    final byte[] nextMap = new byte[map.length];
    System.arraycopy(map, 0, nextMap, 0, map.length);

    int w = tiles[tileIndex].placement.getWidth();
    int h = tiles[tileIndex].placement.getHeight();
    // Candidate origins reach at most one cell past the current bounding box and stay inside the
    // grid. If the tile is wider than the grid, cw is negative and no column is tried.
    int ch = Math.min(mapHeight + 1, tileCountY - h);
    int cw = Math.min(mapWidth + 1, tileCountX - w);

    int r = 0, step = 1;
    // a square tile is tried unrotated only
    for (r = 0; r < (w == h ? 1 : 2); r++) {
      for (int y = 0; y <= ch; y++) {
        for (int x = 0; x <= cw; x += step) {
          // A value above 1 is a run of occupied cells to the right. Stepping by it skips the run.
          if (map[y * tileCountX + x] > 1) {
            // skip the run of occupied tiles
            step = map[y * tileCountX + x];
            continue;
          }
          step = 1;
          if (r == 0) {
            if (map[y * tileCountX + x] != 0)
              continue;
            // A 1x1 tile needs no isFree test because the cell was just checked to be 0.
            if (w * h == 1 || isFree(map, x, y, w, h)) {
              int newW = maxOf(mapWidth, x + w);
              int newH = maxOf(mapHeight, y + h);
              // the width-to-height limit is not applied to the first three tiles
              if (newW * newH < bestArea && (tileIndex <= 2 || ((float) newW / (float) newH <= maxAspect)) && !((float) newH / (float) newW > maxAspect)) {
                tiles[tileIndex].tileX = x;
                tiles[tileIndex].tileY = y;
                // stampTile reads orientation, so it must be set before the stamp.
                tiles[tileIndex].orientation = r;
                stampTile(nextMap, x, y, w, h, tileIndex);
                placeTiles(tileIndex + 1, nextMap, newW, newH);
                if (largeFormat && found)
                  // in large format the first complete layout is accepted
                  return;
                else
                  System.arraycopy(map, 0, nextMap, 0, map.length);
              }
            }
          } else {
            if (map[y * tileCountX + x] != 0)
              continue;
            // In the rotated trial, width and height are swapped.
            if (w * h == 1 || isFree(map, x, y, h, w)) {
              int newW = maxOf(mapWidth, x + h);
              int newH = maxOf(mapHeight, y + w);
              if (newW * newH < bestArea && (tileIndex <= 2 || ((float) newW / (float) newH <= maxAspect)) && !((float) newH / (float) newW > maxAspect)) {
                tiles[tileIndex].tileX = x;
                tiles[tileIndex].tileY = y;
                tiles[tileIndex].orientation = r;
                stampTile(nextMap, x, y, h, w, tileIndex);
                placeTiles(tileIndex + 1, nextMap, newW, newH);
                if (largeFormat && found)
                  // in large format the first complete layout is accepted
                  return;
                else
                  System.arraycopy(map, 0, nextMap, 0, map.length);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Copies the member's mask into the map at x0,y0. Empty mask cells stay 0, so another member may
   * later occupy them.
   */
  private void stampTile(byte[] map, int x0, int y0, int w, int h, int index) {
    final byte[] mask = tiles[index].mask;
    final int maskWidth = tiles[index].placement.getWidth();
    final boolean rotated = tiles[index].orientation != 0;
    for (int y = y0; y < y0 + h; y++) {
      for (int x = x0; x < x0 + w; x++) {
        int x1, y1;
        if (rotated) {
          // Rotated mapping: map column offset dx becomes mask row w-1-dx, and row offset dy
          // becomes mask column dy. Example: with w = 3, dx 0 and dy 1 read mask row 2, column 1.
          x1 = y - y0;
          y1 = w - (x - x0) - 1;
        } else {
          x1 = x - x0;
          y1 = y - y0;
        }
        int offset_j = (y * tileCountX);
        map[(offset_j + x)] = mask[y1 * maskWidth + x1];
      }
    }
  }

  private boolean isFree(byte[] map, int x0, int y0, int w, int h) {
    // The rectangle must lie inside the grid before any cell is read.
    if (y0 + h - 1 >= tileCountY) {
      return false;
    }
    if (x0 + w - 1 >= tileCountX) {
      return false;
    }
    for (int y = y0; y < y0 + h; y++) {
      int offset_j = y * tileCountX;
      for (int x = x0; x < x0 + w; x++) {
        // Only occupied cells block. Cells left 0 by another member's mask can be reused.
        if (map[(offset_j + x)] > 0)
          return false;
      }
    }
    return true;
  }

  private void printMap(byte[] map, int width, int height) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        System.out.print(map[y * width + x]);
        if (map[y * width + x] >= 10)
          System.out.print(" ");
        else
          System.out.print("  ");
      }
      System.out.println();
    }
  }

  private int maxOf(int x, int y) {
    if (x >= y)
      return x;
    else
      return y;
  }

  /**
   * The result is always at least 1. A zero side gives an infinite ratio.
   */
  private float aspectRatio(int w, int h) {
    if (w > h) {
      return (float) w / (float) h;
    } else {
      return (float) h / (float) w;
    }
  }
}
