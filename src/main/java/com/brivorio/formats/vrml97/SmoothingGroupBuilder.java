package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.formats.Vec3;

/**
 * Builds face adjacency lists used to compute smoothing groups. Positive entries
 * (face + 1) mark smooth neighbours, negative entries mark creases.
 */
public class SmoothingGroupBuilder
{
  /**
   * Used only by buildFromNormals. Two stored normals count as equal when their dot product is
   * strictly above this value. For unit normals that means an angle under about 11.5 degrees.
   */
  private double cosThreshold = 0.98;

  private float[] vertices;
  private FaceGroup[] faceData;

  /**
   * One list per face. Neighbour g is stored as g + 1 so that face 0 can still carry a sign:
   * +(g+1) means smooth and -(g+1) means a crease. Each neighbour appears at most once.
   */
  private IntList[] adjacency;

  // computation
  private IntList[] vertexFaces;
  private int maxVertex;

  private int faceCount;

  /**
   * @param nFaces number of faces
   * @param faceData face groups holding the normals
   * @param xyz vertex positions
   */
  public SmoothingGroupBuilder(int nFaces, FaceGroup[] faceData, float[] xyz)
  {
    this.vertices = xyz;
    this.faceData = faceData;
    faceCount = nFaces;
  }

  /**
   * Builds the adjacency from vertex and normal indices.
   *
   * @param vertIndex vertex indexer
   * @param normIndex normal indexer
   * @return face adjacency lists
   */
  public IntList[] build(int[] vertIndex, int[] normIndex)
  {
    buildFromNormals(vertIndex, normIndex);
    return adjacency;
  }

  /**
   * @param ord number of indices per face
   * @param face face vertex indices
   * @param xyz vertex positions
   * @param creaseAngleThreshold crease angle in radians
   */
  public SmoothingGroupBuilder(int ord, int[] face, float[] xyz, double creaseAngleThreshold)
  {
    // Indices are read with stride ord, so a trailing incomplete face is ignored.
    faceCount = face.length / ord;
    computeSmoothingGroups(ord, face, xyz, creaseAngleThreshold);
  }

  /**
   * @param origMesh original mesh
   * @param weldedMesh welded mesh
   */
  public SmoothingGroupBuilder(int[] origMesh, int[] weldedMesh)
  {
    // Both arrays are read as triangles in the same face order.
    faceCount = origMesh.length / 3;
    buildFromVertexIndices(origMesh, weldedMesh);
  }

  /**
   * @return face adjacency lists
   */
  public IntList[] build()
  {
    // Returns the lists built by the second or third constructor. After the first constructor this
    // is null until build(int[], int[]) is called.
    return adjacency;
  }

  // ----------------------------------- implementation -----------------------------------------

  /**
   * This method uses the normal normal information. If three triangle vertices have the same indices, yet
   * the normals are different, they are treated as two different vertices.
   *
   * @param vertIndex vertex indexer
   * @param normIndex normal indexer
   */
  private void buildFromNormals(int[] vertIndex, int[] normIndex)
  {
    // step 1: find faces that use the same vertex
    System.currentTimeMillis();
    // The initial size is only a guess. addFaceToVertex grows the array when a higher vertex index
    // arrives.
    vertexFaces = new IntList[faceCount];
    // Starts below every index so the first vertex sets it. With no faces, the scan in step 2
    // never runs.
    maxVertex = -Integer.MAX_VALUE;
    for (int j = 0; j < faceCount; j++)
    {
      for (int i = 0; i < 3; i++)
      {
        addFaceToVertex(vertIndex[3 * j + i], j);
      }
    }

    // step 2: for the common vertex using test normal index. If two triangles that contain the
    // vertex but use different normal, then they are not to be glued
    adjacency = new IntList[faceCount];
    for (int k = 0; k < faceCount; k++)
    {
      adjacency[k] = new IntList(8);
    }

    // Slots for vertex indices that no face uses stay null and are skipped.
    for (int vertex = 0; vertex <= maxVertex; vertex++)
    {
      IntList facesAtVertex = vertexFaces[vertex];
      if (facesAtVertex != null)
      {
        int count = facesAtVertex.length;
        for (int p = 0; p < count - 1; p++)
        {
          int fi = facesAtVertex.element[p];
          // normIndex holds four entries per face: three normal indices, then the face group whose
          // normals array they index.
          int group0 = normIndex[4 * fi + 3]; // group index
          float[] normals0 = faceData[group0].normals;
          for (int q = p + 1; q < count; q++)
          {
            int fj = facesAtVertex.element[q];
            // Handles each unordered face pair once, and skips a face paired with itself when it
            // lists the same vertex twice.
            if (fj > fi)
            {
              int group1 = normIndex[4 * fj + 3]; // group index
              float[] normals1 = faceData[group1].normals;
              for (int corner0 = 0; corner0 < 3; corner0++)
              {
                int base0 = normIndex[4 * fi + corner0] * 3;
                for (int corner1 = 0; corner1 < 3; corner1++)
                {
                  // Faces sharing an edge match on two corners, so the same pair is tested again.
                  // addAdjacency keeps one entry and lets a crease win.
                  if (vertIndex[3 * fi + corner0] == vertIndex[3 * fj + corner1])
                  {
                    // then vertices match, but test normals.
                    int base1 = normIndex[4 * fj + corner1] * 3;
                    boolean theSameNormal = false;
                    // A normal index outside the array leaves theSameNormal false, so the pair
                    // becomes a crease.
                    if ((base0 + 2 < normals0.length) && (base1 + 2 < normals1.length))
                    {
                      float dot = normals0[base0] * normals1[base1] + normals0[base0 + 1] * normals1[base1 + 1] + normals0[base0 + 2] * normals1[base1 + 2];
                      theSameNormal = (dot > cosThreshold);
                    }
                    if (theSameNormal)
                    {
                      // there are two triangles pointing at vertex that have the same normal, so they
                      // share the vertex
                      addAdjacency(fi, fj + 1);
                      addAdjacency(fj, fi + 1);
                    } else
                    {
                      // not the same normal
                      addAdjacency(fi, -(fj + 1));
                      addAdjacency(fj, -(fi + 1));
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Only needed during the build.
    vertexFaces = null;
  }

  /**
   * This method uses the position information. If three triangle vertices have the same index, yet
   * the normals are different, they are treated as the same vertex. This is an alternative method to
   * the build() method when the number of vertices can be reduced by eliminating duplicate points.
   *
   * @param origMesh original mesh
   * @param weldedMesh welded mesh (consistent with origMesh)
   */
  private void buildFromVertexIndices(int[] origMesh, int[] weldedMesh)
  {
    // step 1: find faces that use the same vertex
    System.currentTimeMillis();
    vertexFaces = new IntList[faceCount];
    maxVertex = -Integer.MAX_VALUE;
    for (int j = 0; j < faceCount; j++)
    {
      for (int i = 0; i < 3; i++)
      {
        // Welded indices decide which faces are candidates. Original indices decide whether they
        // are glued.
        addFaceToVertex(weldedMesh[3 * j + i], j);
      }
    }

    // step 2: faces sharing a welded vertex are glued only if they also share a vertex
    // of the original mesh
    adjacency = new IntList[faceCount];
    for (int k = 0; k < faceCount; k++)
    {
      adjacency[k] = new IntList(8);
    }

    for (int vertex = 0; vertex <= maxVertex; vertex++)
    {
      IntList facesAtVertex = vertexFaces[vertex];
      if (facesAtVertex != null)
      {
        int count = facesAtVertex.length;
        for (int p = 0; p < count - 1; p++)
        {
          int fi = facesAtVertex.element[p];
          for (int q = p + 1; q < count; q++)
          {
            int fj = facesAtVertex.element[q];
            if (fj > fi)
            {
              boolean hadCommonVertex = false;
              for (int vi = 0; vi < 3; vi++)
              {
                for (int vj = 0; vj < 3; vj++)
                {
                  if (origMesh[3 * fi + vi] == origMesh[3 * fj + vj])
                  {
                    hadCommonVertex = true;
                    break;
                  }
                }
                if (hadCommonVertex)
                {
                  break;
                }
              }

              if (hadCommonVertex)
              {
                // the two triangles share a vertex of the original mesh
                addAdjacency(fi, fj + 1);
                addAdjacency(fj, fi + 1);
              } else
              {
                // no common vertex in the original mesh
                addAdjacency(fi, -(fj + 1));
                addAdjacency(fj, -(fi + 1));
              }
            }
          }
        }
      }
    }

    vertexFaces = null;
  }

  private void addFaceToVertex(int vertex, int face)
  {
    // Growth keeps capacity above vertex; for example, index 10 gives 16 slots. A negative index
    // is not handled here.
    if (vertex >= vertexFaces.length)
    {
      IntList[] grown = new IntList[(int) (vertex * 1.5) + 1];
      System.arraycopy(vertexFaces, 0, grown, 0, vertexFaces.length);
      vertexFaces = grown;
    }
    IntList list = vertexFaces[vertex];
    if (list == null)
    {
      list = new IntList(8);
      vertexFaces[vertex] = list;
    }
    list.add(face);
    if (vertex > maxVertex)
    {
      maxVertex = vertex;
    }
  }
  /**
   * Adding an entry that is already present does nothing. A smooth entry never replaces a crease.
   * A crease replaces the smooth entry for the same face.
   */
  private void addAdjacency(int face, int neighbor)
  {
    IntList list = adjacency[face];
    if (list.contains(neighbor))
    {
      return;
    }
    if (list.contains(-neighbor))
    {
      // a crease (negative) entry always wins over a smooth (positive) one
      if (neighbor >= 0)
      {
        return;
      }
      list.remove(-neighbor);
    }
    list.add(neighbor);
  }

  private static void printBits(int n)
  {
    printBits(n, true);
  }
  private static void printBits(int n, boolean print)
  {
    for (int j = 31; j >= 0; j--)
    {
      System.out.print((n >> j) & 1);
    }
    if (print)
    {
      System.out.println();
    }
  }

  private void printAdjacency()
  {
    System.out.println(" Connectivity Matrix ***************************");
    for (int j = 0; j < adjacency.length; j++)
    {
      System.out.print(j + ": ");
      IntList list = adjacency[j];
      for (int k = 0; k < list.length; k++)
      {
        System.out.print(" " + list.element[k]);
      }
      System.out.println();
    }
    System.out.println(" ***********************************************");
  }

  private void computeSmoothingGroups(int ord, int[] face, float[] xyz, double creaseAngleThreshold)
  {
    // A trailing partial triple in xyz is ignored.
    Vec3[] positions = new Vec3[xyz.length / 3];
    int nVert = xyz.length / 3;
    for (int j = 0; j < nVert; j++)
    {
      positions[j] = new Vec3(xyz[3 * j], xyz[3 * j + 1], xyz[3 * j + 2]);
    }
    Vec3[] faceNormals = new Vec3[faceCount];
    Vec3 normal = new Vec3();

    // step 1: find faces that use the same vertex
    IntList[] facesAtVertex = new IntList[nVert];
    for (int j = 0; j < nVert; j++)
    {
      facesAtVertex[j] = new IntList(8);
    }

    for (int j = 0; j < faceCount; j++)
    {
      // Only the first three indices of each face are used. Any further ones within ord are
      // skipped.
      int na = face[ord * j];
      int nb = face[ord * j + 1];
      int nc = face[ord * j + 2];

      facesAtVertex[na].add(j);
      facesAtVertex[nb].add(j);
      facesAtVertex[nc].add(j);

      // compute face normal
      Vec3 origin = positions[na];
      normal.crossNormal(positions[nb], origin, positions[nc], origin);
      // normal is overwritten for every face, so each face keeps its own Vec3 instance.
      faceNormals[j] = new Vec3(normal);
    }

    adjacency = new IntList[faceCount];
    for (int k = 0; k < faceCount; k++)
    {
      adjacency[k] = new IntList(8);
    }

    for (int v = 0; v < nVert; v++)
    {
      IntList list = facesAtVertex[v];
      int n = list.length;
      for (int i = 0; i < n; i++)
      {
        int f0 = list.element[i];
        // if the angle between triangles at a vertex is within the threshold,
        // the two faces are glued, otherwise they form a crease
        for (int j = i + 1; j < n; j++)
        {
          int f1 = list.element[j];
          if (f1 > f0)
          {
            double angle;
            boolean theSameSmoothingGroup = false;
            float dot = faceNormals[f0].dot(faceNormals[f1]);
            // result it [-1,1]
            if (dot > 1F)
            {
              // occasionally the dot is a bit more than 1
              dot = 1F;
            } else if (dot < -1F)
            {
              dot = -1F;
            }

            angle = Math.acos(dot); // result in [0,PI]
            // Inclusive: an angle exactly equal to the threshold still counts as smooth.
            theSameSmoothingGroup = angle <= creaseAngleThreshold;
            if (theSameSmoothingGroup)
            {
              // there are two triangles pointing at vertex that have the same normal, so they
              // share the vertex
              addAdjacency(f0, f1 + 1);
              addAdjacency(f1, f0 + 1);
            } else
            {
              // not the same normal
              addAdjacency(f0, -(f1 + 1));
              addAdjacency(f1, -(f0 + 1));
            }
          }
        }
      }
    }
  }
}
