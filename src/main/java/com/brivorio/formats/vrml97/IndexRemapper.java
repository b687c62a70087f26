/*
 * Produces a per-vertex attribute index list, such as normal or texture indices, laid out to match
 * a retriangulated face list. remap walks the old -1-separated polygons and records each vertex's
 * attribute from indexToRemap. For every triangle in the new list it writes the attribute of each
 * of the triangle's vertices. The new list must hold all single-triangle polygons first, then the
 * triangles of larger polygons in the order of polygons, because the output cursor runs on through
 * both passes.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.formats.TriangulatedPolygon;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Remaps a per-vertex index array (e.g. normal or texture indices)
 * so that it follows a retriangulated face index array.
 */
public class IndexRemapper 
{
    private int vertexCount;
    private int [] newVertexIndex, 
                   oldVertexIndex, 
                   indexToRemap;
    private Vector polygons;
    private boolean invalid = false;
    
    public IndexRemapper( int nVerts, 
                          int [] newVertexIndex, 
                          int [] oldVertexIndex,
                          int [] indexToRemap,
                          Vector polygons
                        )
    {
        vertexCount = nVerts;
        this.newVertexIndex = newVertexIndex; // e.g. face
        this.oldVertexIndex = oldVertexIndex; // e.g. coord index
        this.indexToRemap = indexToRemap; // e.g. texture index
        this.polygons = polygons;
        
        buildLookup();
    }
    
    
    /**
     * Indexed by old vertex index minus minIndex, and slots never set stay -1. For example, old
     * indices {3,7,5,-1} give minIndex 3, maxIndex 7 and five slots, with vertex 7 in slot 4.
     */
    private int [] oldToNewLookup;
    private void buildLookup()
    {
        minIndex = Integer.MAX_VALUE;
        maxIndex = -Integer.MAX_VALUE;
        for (int j = 0; j < oldVertexIndex.length; j++)
        {
            int v = oldVertexIndex[j];
            if (v != -1)
            {
                if (v < minIndex) minIndex = v;
                if (v > maxIndex) maxIndex = v;
            }
        }
        oldToNewLookup = new int[maxIndex - minIndex + 1];
        Arrays.fill(oldToNewLookup,-1);
    }
    

    private int minIndex, maxIndex;
    private void setMapping(int j, int v)
    {
        oldToNewLookup[j - minIndex] = v;
    }
    private int getMapping(int j)
    {
        return oldToNewLookup[j - minIndex];
    }

    public int[] remap() throws IOException
    {
        int[] res = new int[newVertexIndex.length];
        int first = 0, last = 0, l = 0;
        int N = oldVertexIndex.length;
        // first pass: polygons that are single triangles
        for (int j = 0; j < N; j++)
        {
            int v = oldVertexIndex[j]; 
            
            if (v != -1)
            {
                // Set before the polygon-end check, so when a polygon closes, each of its vertices
                // maps to the attribute at its own position. This overwrites values left by
                // earlier polygons that share the vertex.
                setMapping(v,indexToRemap[j]); // old vertex index -> index to remap
                last = j;
            }
            
            // polygon ends
            if (v == -1|| j == N-1)
            {
                // A polygon spanning positions first..last has last-first+1 vertices and so
                // last-first-1 triangles. Polygons with fewer than three vertices give zero or
                // less and are skipped in both passes.
                int ntri = last - first - 1; 
                
                if (ntri == 1)
                {
                    for (int tr = 0; tr < ntri; tr++)
                    {
                        for (int m = 0; m < 3; m++)
                        {
                            res[l] = getMapping(newVertexIndex[l]); 
                            l++;
                        }
                        res[l++] = -1;
                    }
                }
                // The next polygon starts after the separator; if the list ends without -1, the
                // j==N-1 test still closes the final polygon.
                first = j+1;
            }
        }
        
        // second pass: polygons split into several triangles
		int np = 0;
		// Rescans from the start so the lookup is refilled polygon by polygon, while l carries on
		// after the triangles written in the first pass.
		first = 0;
        for (int j = 0; j < N; j++)
        {
            int v = oldVertexIndex[j];
            if (v != -1)
            {
                setMapping(v,indexToRemap[j]);
                last = j;
            }

            // polygon ends
            if (v == -1|| j == N-1)
            {
                int ntri = last - first - 1;
                if (ntri > 1)
                {
                    TriangulatedPolygon o = (TriangulatedPolygon)polygons.elementAt(np);
                    np++;
                    // A triangle count that differs from the matching TriangulatedPolygon means
                    // the two lists are out of step, so remapping stops with an IOException.
                    if (o.getNtri() != ntri)
                        throw new IOException(" Error in normals/textures retriangulation");
                    for (int tr = 0; tr < ntri; tr++)
                    {
                        for (int m = 0; m < 3; m++)
                        {
                            res[l] = getMapping(newVertexIndex[l]);
                            l++;
                        }
                        res[l++] = -1;
                    }
                }
                first = j+1;
            }//if
        }//for
        return res;
    }//remap
    public boolean isValid()
    {
        return !invalid;
    }
}
