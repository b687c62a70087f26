/*
 * Splits a triangle mesh into vertex-connected sub-meshes and gives each one a smoothing group bit
 * mask. detectSubMeshes labels vertex indices with equivalence classes face by face, merging
 * classes when a face touches two of them, then groups faces by the class of their first corner.
 * getSmoothingGroups counts, for each pair of sub-meshes, the quantized positions they share,
 * marks pairs that share more than one as creases and passes those lists to SmoothingGroups. The
 * bounding box found in the constructor must exist before any position is quantized.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.compress.KeyIterator;
import com.brivorio.compress.LongHashMap;

import java.util.Arrays;
import java.util.Vector;

public class SubmeshConnectivity
{
  /**
   * Positions are scaled to 0..100000, which fits in 21 bits (2^21 = 2097152), so three
   * coordinates pack into one long key.
   */
  private final int quantSteps = 100000;

  // submesh connectivity matrix
  private int[][] connectivity;



  // racunanje optimalnih smoothing grupa za submeše

  // per sub-mesh set of quantized vertex positions
  private LongHashMap[] meshVertexSets;
  // broj podmeža
  private int subMeshCount;

  /**
   * Bounds start inverted so that the first vertex sets both the min and the max.
   */
  private float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE,
          minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE,
          minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;



  // original mesh data
  private int [] faceVertices; // base 3
  private float[] vertices; // base 3
  private int faceCount;



  /**
   The mesh.
   @param face array of triangle vertices dereferencing triangles
   @param xyz array of vertex position
   */
  public SubmeshConnectivity(int[] face, float[] xyz)
  {
    this.faceVertices = face;
    this.vertices = xyz;
    for (int v = 0; v < xyz.length; v += 3)
    {
      // x bounding min/max
      float x = xyz[v];
      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
      // y bounding min/max
      float y = xyz[v + 1];
      if (y < minY) minY = y;
      if (y > maxY) maxY = y;
      // z bounding min/max
      float z = xyz[v + 2];
      if (z < minZ) minZ = z;
      if (z > maxZ) maxZ = z;
    }

  }

  /**
   * 
   @return a list of faceIndex indices
   */
  public Vector detectSubMeshes()
  {
    System.out.println("SubmeshConnectivity.detectSubmeshes");

    LongHashMap vertexClass = new LongHashMap(10217);

    // faceCount is set only here, so getSmoothingGroups calls detectSubMeshes before sizing its
    // result.
    faceCount = faceVertices.length / 3;

    int eqIndex = -1;
    int[] triVerts = new int[3];
    int[] triClasses = new int[3]; // votes

    int newEqClassIndex = 0;
    for (int face = 0; face < faceCount; face++)
    {
      int currentEqClass = -1; // equivalece class (face component)

      for (int corner = 0; corner < 3; corner++)
      {
        int vert = triVerts[corner] = faceVertices[3 * face + corner];
        // A result of -1 is treated as a vertex that has no class yet.
        eqIndex = triClasses[corner] = (int) vertexClass.get(vert);
        if (eqIndex != -1) // if there's already a class
        {
          // class votes
          for (int prev = 0; prev < corner; prev++)
          {
            // Earlier corners that are still unlabelled join the class found now, so all three
            // corners end up in one class.
            if (triClasses[prev] == -1)
            {
              vertexClass.put(triVerts[prev], eqIndex);
              triClasses[prev] = eqIndex;
            }
          }

          if (currentEqClass == -1)
          {
            currentEqClass = eqIndex;
          } else if (eqIndex != currentEqClass)
          {
            // merge classes
            KeyIterator it = new KeyIterator(vertexClass);
            // Merging relabels every vertex of the other class with a full scan of the map; the
            // old id is left without vertices and the compaction below gives it no slot.
            while (it.hasNext())
            {
              long key = it.next();
              long value = vertexClass.get(key);
              if (value == eqIndex) vertexClass.put(key, currentEqClass); // replace equivalence
            }
          }
        } else
        { // eqIndex == -1
          if (currentEqClass != -1)
          {
            vertexClass.put(vert, currentEqClass); // add to majority
          }
        }
      }
      // Example: face (0,1,2) on an empty map puts all three vertices in class 0; a later face
      // (2,3,4) finds vertex 2 in class 0 and adds 3 and 4 to it.
      if (currentEqClass == -1) // although, if there was no vote, this is the new class
      {
        // create new class
        for (int prev = 0; prev < 3; prev++)
        {
          vertexClass.put(triVerts[prev], newEqClassIndex); // create
        }
        newEqClassIndex++;
      }
    }

    // graph components
    IntList classIds = new IntList();
    // Indexed by raw class id; only ids still present in the map get a compact slot, numbered in
    // key iteration order.
    int[] map = new int[newEqClassIndex];
    KeyIterator it = new KeyIterator(vertexClass);
    while (it.hasNext())
    {
      long key = it.next();
      int value = (int) vertexClass.get(key);
      int ind = classIds.indexOf(value);
      if (ind == -1)
      {
        ind = classIds.length;
        classIds.add(value);
      }
      map[value] = ind;
    }

    int nClasses = classIds.length;
    IntList[] classFaces = new IntList[nClasses];
    Vector subMeshes = new Vector();
    for (int c = 0; c < nClasses; c++)
    {
      subMeshes.addElement(classFaces[c] = new IntList(1024));
    }

    for (int face = 0; face < faceCount; face++)
    {
      // The first corner is enough, since the labelling pass leaves every corner of a face in one
      // class.
      int vert = faceVertices[3 * face];
      eqIndex = (int) vertexClass.get(vert);
      classFaces[map[eqIndex]].add(face);
    }

    printSubMeshLengths(subMeshes);

    return subMeshes;
  }

  public void putVertex(int meshNo, float x, float y, float z)
  {
    if (meshVertexSets[meshNo] == null) meshVertexSets[meshNo] = new LongHashMap(15);
    // Example: an x halfway between minX and maxX gives 0.5 * 100000 = 50000 steps.
    long xF = quantize(((x - minX) / (maxX - minX)) * quantSteps),
            yF = quantize(((y - minY) / (maxY - minY)) * quantSteps),
            zF = quantize(((z - minZ) / (maxZ - minZ)) * quantSteps);

    long key = (xF << 42) | (yF << 21) | zF;
    long index = meshVertexSets[meshNo].get(key);
    // Repeats inside one sub-mesh count once, so connectivity counts distinct shared positions.
    if (index != -1) return; // vertex already counted for this sub-mesh
    meshVertexSets[meshNo].put(key, 0);

    // Only lower-numbered sets are checked; putMeshes fills them in index order, so each pair is
    // counted once and mirrored into both cells, and the diagonal stays zero.
    for (int j = 0; j < meshNo; j++)
    {
      if (meshVertexSets[j].get(key) != -1)
      {
        // increase connectivity
        connectivity[j][meshNo]++;
        connectivity[meshNo][j]++;
      }
    }
  }

  public void putMesh(int meshNo, IntList faces)
  {
    for (int j = 0; j < faces.length; j++)
    {
      int face = faces.element[j]; // face index
      int v0 = faceVertices[3 * face];
      putVertex(meshNo, vertices[3 * v0], vertices[3 * v0 + 1], vertices[3 * v0 + 2]);

      int v1 = faceVertices[3 * face + 1];
      putVertex(meshNo, vertices[3 * v1], vertices[3 * v1 + 1], vertices[3 * v1 + 2]);

      int v2 = faceVertices[3 * face + 2];
      putVertex(meshNo, vertices[3 * v2], vertices[3 * v2 + 1], vertices[3 * v2 + 2]);
    }
  }

  public void putMeshes(Vector meshes)
  {
    for (int j = 0; j < meshes.size(); j++)
    {
      putMesh(j, (IntList) meshes.elementAt(j));
    }
  }

  public int getSize(int meshNo)
  {
    return meshVertexSets[meshNo].getSize();
  }

  public int[][] getConnectivity()
  {
    return connectivity;
  }

  public int[] getSmoothingGroups()
  {
    // route default group to all faces
    Vector subMeshes = detectSubMeshes();
    // One mask per face, indexed by face number.
    int[] smgr = new int[faceCount];
    // A single sub-mesh needs no separation, so every face gets mask 1.
    if (subMeshes.size() == 1)
    {
      // smoothing groups unnecessary
      Arrays.fill(smgr, 1);
      return smgr;
    }

    // insert vertices into hashtable
    subMeshCount = subMeshes.size();
    meshVertexSets = new LongHashMap[subMeshCount];
    connectivity = new int[subMeshCount][subMeshCount];
    putMeshes(subMeshes);

    // neighbour lists of sub-meshes sharing more than one vertex
    IntList[] subMeshNeighbors = new IntList[connectivity.length];
    for (int j = 0; j < connectivity.length; j++)
    {
      int[] row = connectivity[j];
      subMeshNeighbors[j] = new IntList();
      for (int k = 0; k < row.length; k++)
      {
        int count = row[k];
        // Sub-meshes touching at only one point are not separated; the negative -(k+1) entry marks
        // a crease, the same encoding as SmoothingGroupBuilder's adjacency lists.
        if (count > 1)
        {
          subMeshNeighbors[j].add(-(k + 1));
        }
      }
    }

    // call the algo
    SmoothingGroups smoothingGroups = null;
    SmoothingGroups groupSolver;
    try
    {
      groupSolver = new SmoothingGroups(subMeshNeighbors);
    } catch (Exception e)
    {
      e.printStackTrace(System.out);
      // On failure the caller receives null instead of a mask array.
      return null;
    }

    int[] meshSmgr = groupSolver.getSmoothingGroups();

    // map back to faces
    for (int j = 0; j < subMeshes.size(); j++)
    {
      int mSmgr = meshSmgr[j];
      // A zero mask becomes 1 so every face carries at least one bit.
      if (mSmgr == 0) mSmgr = 1;
      IntList members = (IntList) subMeshes.elementAt(j);
      for (int k = 0; k < members.length; k++)
      {
        int face = members.element[k];
        smgr[face] = mSmgr;
      }
    }
    return smgr;
  }

  public void printConnectivity()
  {
    for (int i = 0; i < connectivity.length; i++)
    {
      System.out.print("sub-mesh " + i + " is adjacent to: ");
      // The matrix is square, so row 0 gives the column count.
      for (int j = 0; j < connectivity[0].length; j++)
      {
        if (connectivity[i][j] > 0)
        {
          System.out.print(j + "(" + connectivity[i][j] + ")  ");
        }
      }
      System.out.println();
    }
  }

  private long quantize(float v)
  {
    // Rounds halves away from zero: -1.5 becomes -2.0 and then -2, while -1.2 becomes -1.7 and
    // then -1.
    if (v >= 0) return (long) (v + 0.5F);
    else
    {
      v = v - 1 + 0.5F;
      return -(long) (-v);
    }
  }

  private void printSubMeshLengths(Vector subMeshes)
  {
    System.out.println("Detected sub-meshes");
    // Sum of the sub-mesh sizes, which is the number of faces placed.
    int N = 0;
    for (int j = 0; j < subMeshes.size(); j++)
    {
      System.out.println(j + " : length = " + (((IntList) subMeshes.elementAt(j)).length));
      N += ((IntList) subMeshes.elementAt(j)).length;
    }
    System.out.println("Total length = " + N);
  }
}
