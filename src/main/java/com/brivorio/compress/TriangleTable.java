/*
 * Indexes triangles by directed edge on top of IntPairLongMap. Each key packs an edge's two
 * vertices, and the value packs the opposite vertex in its high word and the triangle number in
 * its low word. putTriangle stores all three rotations of a triangle, so any of its edges finds
 * the rest. moveTriangleTo moves all three entries into another table. Lookups return -1 for an
 * absent edge.
 */
package com.brivorio.compress;

public class TriangleTable extends IntPairLongMap 
{
    public TriangleTable(int capacity)
    {
      super(capacity);
    }

    public boolean contains(int v0, int v1)
    {
      return get(v0, v1) != -1;
    }

    public void put(int v0, int v1, int v2, int triangle)
    {
      super.put(v0, v1, v2, triangle);
    }

    public boolean putTriangle(int v0, int v1, int v2, int triangle)
    {
      // A triangle with a repeated vertex is reported, not stored, and the method returns false.
      if (v0 != v1 && v1 != v2 && v0 != v2)
      {
         put(v0, v1, v2, triangle);
         put(v1, v2, v0, triangle);
         put(v2, v0, v1, triangle);
         return true;
      }
      System.out.println("Degenerate face excluded: " + v0 + " " + v1 + " " + v2);
      return false;
    }

    public void moveTriangleTo(long key, TriangleTable tt)
    {
      // v0 and v1 come from the key itself, and v2 and the triangle from its stored value. All
      // four are read before the entries are removed.
      int v0 = getV0(key);
      int v1 = getV1(key);
      int v2 = getVertex(key);
      int triangle = getTriangle(key);
      remove(v0, v1);
      remove(v1, v2);
      remove(v2, v0);
      tt.putTriangle(v0, v1, v2, triangle);
    }

    public int getTriangle(int v0, int v1)
    {
      return getTriangle(super.packPair(v0, v1));    
    }

    public int getTriangle(long key)
    {
      long value = super.get(key); 
      if (value == -1)
        return -1;
      return super.lowWord(value);
    }

    public long getCorner(int v0, int v1)
    {
      return super.packPair(v0, v1);
    }

    public int getVertex(int v0, int v1)
    {
      return getVertex(super.packPair(v0, v1));
    }

    public int getVertex(long key)
    {
      long value = super.get(key); 
      if (value == -1)
        return -1;
      return super.highWord(value);
    }

    public int getV0(long key)
    {
      return super.highWord(key);    
    }

    public int getV1(long key)
    {
      return super.lowWord(key);    
    }

    public boolean remove(int v0, int v1)
    {
      return super.remove(v0, v1);
    }

    public void print()
    {
      long[] keys = getKeys();
      byte[] tags = getTags();

      for (int i = 0; i < keys.length; i++)
      {
        // Only slots whose tag is 1 are printed.
        if (tags[i] == 1)
        {
          System.out.println(getV0(keys[i]) + " - " + getV1(keys[i]));
        }
      }
    }
}
