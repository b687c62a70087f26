package com.brivorio.compress.image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Encodes the repeated holes of an alpha channel (a grid of identical transparent
 * patterns) exactly; the inverse of AlphaGridDecoder.
 * <p>
 * The holes are the 4-connected regions of pixels whose alpha is not 255. Each distinct
 * hole mask (the alpha values in the hole's bounding box, 0xFF where the pixel is kept)
 * that occurs at least twice is written once with all its positions:
 * <pre>0xAE, 0, short width, short height, short blocks, int 0;
 * per block: short holes, short maskWidth, short maskHeight, the mask bytes, then (short x, short y) per hole.</pre>
 */
public class AlphaGridEncoder
{
  private int[] pixels;
  private int width;
  private int height;
  private HashMap index = new HashMap();

  public AlphaGridEncoder(int[] pixels, int width, int height)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  /**
   * @return the encoded grid, or null if no hole pattern repeats
   */
  public byte[] encode()
  {
    if (width > Short.MAX_VALUE || height > Short.MAX_VALUE)
      return null;
    Vector blocks = new Vector();
    boolean[] visited = new boolean[width * height];
    int[] stack = new int[width * height];
    for (int start = 0; start < width * height; start++)
    {
      if (visited[start] || alpha(start) == 255)
        continue;
      // flood fill one hole, collecting its pixels and bounding box
      int top = 0, count = 0;
      int minX = width, minY = height, maxX = -1, maxY = -1;
      int[] members = new int[16];
      stack[top++] = start;
      visited[start] = true;
      while (top > 0)
      {
        int p = stack[--top];
        if (count == members.length)
          members = Arrays.copyOf(members, count * 2);
        members[count++] = p;
        int x = p % width, y = p / width;
        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        if (x > 0) top = push(p - 1, visited, stack, top);
        if (x < width - 1) top = push(p + 1, visited, stack, top);
        if (y > 0) top = push(p - width, visited, stack, top);
        if (y < height - 1) top = push(p + width, visited, stack, top);
      }
      int mw = maxX - minX + 1, mh = maxY - minY + 1;
      if (mw > Short.MAX_VALUE || mh > Short.MAX_VALUE)
        return null;
      byte[] mask = new byte[mw * mh];
      Arrays.fill(mask, (byte) 0xFF);
      for (int j = 0; j < count; j++)
      {
        int p = members[j];
        mask[(p / width - minY) * mw + (p % width - minX)] = (byte) alpha(p);
      }
      addHole(blocks, mask, mw, mh, minX, minY);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      int repeated = 0;
      for (int j = 0; j < blocks.size(); j++)
        if (((Block) blocks.elementAt(j)).positions.size() > 1)
          repeated++;
      if (repeated == 0 || repeated > Short.MAX_VALUE)
        return null;
      out.writeByte(0xAE);
      out.writeByte(0);
      out.writeShort(width);
      out.writeShort(height);
      out.writeShort(repeated);
      out.writeInt(0);
      for (int j = 0; j < blocks.size(); j++)
      {
        Block b = (Block) blocks.elementAt(j);
        int holes = b.positions.size();
        if (holes < 2)
          continue;
        if (holes > Short.MAX_VALUE)
          return null;
        out.writeShort(holes);
        out.writeShort(b.width);
        out.writeShort(b.height);
        out.write(b.mask);
        for (int k = 0; k < holes; k++)
        {
          int[] xy = (int[]) b.positions.elementAt(k);
          out.writeShort(xy[0]);
          out.writeShort(xy[1]);
        }
      }
      out.close();
    }
    catch (IOException e)
    {
      return null;
    }
    return bytes.toByteArray();
  }

  private int alpha(int p)
  {
    return (pixels[p] >>> 24) & 255;
  }

  private int push(int p, boolean[] visited, int[] stack, int top)
  {
    if (!visited[p] && alpha(p) != 255)
    {
      visited[p] = true;
      stack[top++] = p;
    }
    return top;
  }

  private void addHole(Vector blocks, byte[] mask, int mw, int mh, int x, int y)
  {
    Object key = Arrays.asList(new Object[] {new Integer(mw), ByteBuffer.wrap(mask)});
    Block b = (Block) index.get(key);
    if (b == null)
    {
      b = new Block();
      b.mask = mask;
      b.width = mw;
      b.height = mh;
      blocks.addElement(b);
      index.put(key, b);
    }
    b.positions.addElement(new int[] {x, y});
  }

  private static class Block
  {
    byte[] mask;
    int width;
    int height;
    Vector positions = new Vector();
  }
}
