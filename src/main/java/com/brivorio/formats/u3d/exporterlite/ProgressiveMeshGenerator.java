/*
 * Simplifies a triangle mesh by repeatedly contracting edges and recording each contraction as a
 * VertexSplitUpdate. Faces are held as four ints (three vertex indices, then a material index),
 * and vertices as xyz triples. The constructor can snap positions to a grid, then builds
 * per-vertex face lists, directed half-edge counts and a heap of candidate edges. perform() pops
 * edges from the heap, sorts the faces around each edge into shared, moving and staying sets,
 * removes the shared faces and rewires the moving ones. It then emits extra updates for vertices
 * left with no faces, extracts the compacted base mesh and passes everything to
 * ProgressivePostProcessor, which getFaces and getVertices read from afterwards.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.IntList;
import com.brivorio.compress.IntPairLongMap;
import com.brivorio.formats.Vec3;

import java.util.Arrays;
import java.util.Vector;

//=============================================================================

public class ProgressiveMeshGenerator
{
    //=============================================================================
    // CONSTANTS
    //=============================================================================

    private boolean verbose = false;
    /**
     * When true, perform() runs isContractionValid and skips any edge that fails it; the edge has
     * already left the heap, so it is dropped and no update is recorded.
     */
    private boolean checkContractions = false;

    private boolean printOriginalMesh = false;
    private boolean printBaseMesh = false;

    /**
     * isFlipped reports a flip when the dot product of a moving face's normal before and after
     * contraction falls below this value.
     */
    public float FLIP_NORMAL_DOT_LIMIT = 0.50f;

    /**
     * Static, so it affects every generator constructed after it is set; when true, the
     * constructor snaps all coordinates to the quantization step.
     */
    public static boolean USE_QUANTIZED_XYZ = true;

    //=============================================================================
    // VARIABLES
    //=============================================================================

    private CLODMeshBlock exporter;

    private String meshName;
    /**
     * Four ints per face: three vertex indices, then a material index. The caller's array is kept,
     * not copied, and moveVertexReferences rewrites vertex indices in it.
     */
    private int[] faces;
    /**
     * Position triples; this is a quantized copy when USE_QUANTIZED_XYZ is set, otherwise the
     * caller's array.
     */
    private float[] vertices;
    private float[] uvs;
    private float[] normals;

    //
    // Object exporter references
    //
    private int faceCount;
    /**
     * Number of faces left when the contraction loop stops; set by perform() and used to size
     * baseFaces.
     */
    private int baseFaceCount;
    private int baseVertexCount;
    /**
     * Decremented by removeFace; the contraction loop runs while it exceeds the target count.
     */
    private int currentFaceCount;
    private int vertexCount;

    //
    // Temporary references
    //
    private NodeHeap edgeQueue;
    /**
     * Maps a directed vertex pair to the number of surviving faces that use that half-edge. A pair
     * that is absent reads back as -1.
     */
    private IntPairLongMap edgeCounts;
    /**
     * Per vertex, the indices of the faces that currently reference it; it is kept in step as
     * faces are removed or rewired.
     */
    private IntList[] vertexFaces;

    private int scratchCount;

    /**
     * Endpoints of the edge being contracted. Both are -1 when the heap is exhausted, and
     * splitSingleVertices reuses contractFrom for each orphaned vertex.
     */
    private int contractFrom;
    private int contractTo;

    /**
     * Faces holding both endpoints; these are deleted by the contraction.
     */
    private IntList contractFaces = new IntList();
    /**
     * Faces holding only contractTo; they keep their corners. classifyFaces sorts this list and
     * the next one ascending.
     */
    private IntList faceToStay = new IntList();
    /**
     * Faces holding only contractFrom; that corner is moved to contractTo.
     */
    private IntList faceToMove = new IntList();

    /**
     * Marks faces removed by contraction, so base-mesh extraction skips them.
     */
    private boolean[] faceDeleted;
    /**
     * Marks vertices that already have a split update; findNearestVertex skips them.
     */
    private boolean[] vertexValidated;

    private int[] baseFaces;
    private float[] baseVertices;
    private float[] baseUVs;

    /**
     * Base vertex index to original vertex index, in order of first use by the surviving faces.
     */
    private IntList baseVertexMap;
    /**
     * Base face index to original face index.
     */
    private IntList baseFaceMap;

    /**
     * Updates in the order they were made; each contraction is followed by any single-vertex
     * updates it caused.
     */
    private Vector progressiveUpdates;
    private VertexSplitUpdate currentUpdate;
    private ProgressivePostProcessor progressiveMesh;


    //=============================================================================
    // CONSTRUCTORS
    //=============================================================================

    public ProgressiveMeshGenerator(CLODMeshBlock exporter, String meshName, int[] face, float[] vertex, float[] uv, float[] normal)
    {
        //
        //  Save references
        //
        this.exporter = exporter;
        this.meshName = meshName;
        this.faces = face;
        this.vertices = vertex;

        // Rounds the magnitude to the nearest multiple of the step and then reapplies the sign, so
        // halves round away from zero. For example, with a step of 0.25, -1.26 gives quantized 5
        // and becomes -1.25.
        if (USE_QUANTIZED_XYZ)
        {
            // A new array is written, so the caller's vertex array is left unchanged here.
            this.vertices = new float[vertex.length];

            for (int j = 0; j < vertex.length; j++)
            {
                float sign = (vertex[j] < 0) ? -1 : 1;
                int quantized =
                    (int) (abs(vertex[j]) * (1.0 / VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR) + 0.5);
                this.vertices[j] =
                    sign * (float) (quantized * VertexSplitUpdate.INVERSE_QUANTIZATION_FACTOR);
            }
        }

        this.uvs = uv;
        this.normals = normal;

        //
        //  Copy to temporary variables
        //

        this.faceCount = face.length / 4;
        // Integer division, so trailing elements that do not make a whole face or vertex are
        // ignored.
        this.vertexCount = vertex.length / 3;

        this.faceDeleted = new boolean[faceCount];
        this.vertexValidated = new boolean[vertexCount];

        //
        //  Create progressive update vector
        //
        this.progressiveUpdates = new Vector(faceCount);

        //
        //  Print mesh
        //
        if (printOriginalMesh)
        {
            System.out.println("ORIGINAL MESH FACES");

            for (int j = 0; j < face.length/4; j++)
                System.out.println(j + ": " + face[4 * j + 0] + " " + face[4 * j + 1] + " " + face[4 * j + 2]);

            System.out.println("ORIGINAL MESH VERTICES");

            for (int j = 0; j < vertex.length/3; j++)
                System.out.println(j + ": " + vertex[3 * j + 0] + " " + vertex[3 * j + 1] + " " + vertex[3 * j + 2]);

            if (uv != null)
            {
                System.out.println("ORIGINAL MESH UV");

                for (int j = 0; j < uv.length/2; j++)
                    System.out.println(j + ": " + uv[2 * j + 0] + " " + uv[2 * j + 1]);
            }
        }

        // Runs last because it needs the counts, the face array and the (possibly quantized)
        // positions set above.
        initTopology();
    }

    //------------------------------------------

    public int getBaseMeshFaceCount()
    {
        return baseFaceCount;
    }

    public int getBaseMeshVertexCount()
    {
        return baseVertexCount;
    }

    public int getVertexCount()
    {
        return vertexCount;
    }

    //------------------------------------------

    public int[] getBaseMeshFaces()
    {
        // Built once and then cached. Its size comes from baseFaceCount, which perform() sets
        // before calling this.
        if (baseFaces == null)
        {
            baseFaces = new int[baseFaceCount * 4];
            baseVertexMap = new IntList(baseFaceCount * 3);
            baseFaceMap = new IntList();  // face map, index of face in base mesh (new) to index in the original mesh (old)

            // f counts surviving faces, so each one packs into the next slot of baseFaces.
            // Vertices are renumbered in first-seen order. For example, surviving faces (5,2,7)
            // and (2,9,5) give the map [5,2,7,9] and base faces (0,1,2) and (1,3,0).
            int f = 0;
            for (int j = 0; j < this.faceCount; j++)
            {
                if (faceDeleted[j] == false)
                {
                    // save new face index -> old face index for base mesh
                    baseFaceMap.add(j);

                    // save new vertex indices for the base mesh
                    for (int k = 0; k < 3; k++)
                    {
                        int v = faces[4 * j + k];
                        // Linear search of the map, so building the base mesh costs time that
                        // grows with the product of face and vertex counts.
                        int nv = baseVertexMap.indexOf(v);
                        if (nv == -1)  // indexOf returns -1 if there is no such elem. in the vector
                        {
                            nv = baseVertexMap.length;
                            baseVertexMap.add(v);
                        }

                        baseFaces[4 * f + k] = nv;
                    }
                    // Material index is copied unchanged.
                    baseFaces[4 * f + 3] = faces[4 * j + 3];

                    f++;
                }
            }
        }

        if (printBaseMesh)
        {
            System.out.println("BASE MESH FACES");
            for (int j = 0; j < baseFaceCount; j++)
                System.out.println(j + ": " + baseFaces[4 * j + 0] + " " + baseFaces[4 * j + 1] + " " + baseFaces[4 * j + 2]);
        }
        return baseFaces;
    }

    //------------------------------------------

    private boolean checkValidation()  // for debuging only
    {
        // inMesh[v] holds the last surviving face that uses v, or -1. The check fails on the first
        // vertex marked validated while still referenced by a surviving face.
        int[] inMesh = new int[vertexCount];
        Arrays.fill(inMesh, -1);

        for (int j = 0; j < this.faceCount; j++)
            if (faceDeleted[j] == false)
                for (int k = 0; k < 3; k++)
                    inMesh[faces[4 * j + k]] = j;

        for (int j = 0; j < vertexValidated.length; j++)
        {
            if (vertexValidated[j] == true && inMesh[j] != -1)
            {
                System.out.println("***** NOT VALIDATED ******* " + j + ": " + vertexValidated[j] + " " + inMesh[j]);
                printVertexFaces(j);
                return false;
            }
        }

        return true;
    }


    //------------------------------------------

    public float[] getBaseMeshVertices()
    {
        // Cached after the first call. Builds the faces first when needed, because baseVertexMap
        // is created as a side effect of getBaseMeshFaces.
        if (baseVertices == null)
        {
            //
            // call base face once to get basevertexmap
            if (baseFaces == null)
                getBaseMeshFaces();

            // fill the base mesh vertices according to the base vertex map
            baseVertexCount = baseVertexMap.length;

            // Copies the positions the generator worked with, which are the quantized ones when
            // quantization is on.
            baseVertices = new float[baseVertexCount * 3];
            for (int j = 0; j < baseVertexCount; j++)
            {
                int v = baseVertexMap.element[j];
                baseVertices[3 * j + 0] = vertices[3 * v + 0];
                baseVertices[3 * j + 1] = vertices[3 * v + 1];
                baseVertices[3 * j + 2] = vertices[3 * v + 2];
            }

            if (printBaseMesh)
            {

                System.out.println("BASE MESH VERTICES");
                for (int j = 0; j < baseVertexCount; j++)
                    System.out.println(j + ": " + baseVertices[3 * j + 0] + " "
                                       + baseVertices[3 * j + 1] + " " + baseVertices[3 * j + 2]);
            }
        }

        return baseVertices;
    }

    //------------------------------------------

    public float[] getBaseMeshUVs()
    {
        // Texture coordinates, compute base rep.
        if (uvs == null)
        {
            // Without input UVs this returns a two-element array of zeros rather than one pair per
            // vertex, and it creates a new one on every call.
            baseUVs = new float[2];
        }
        else if (baseUVs == null)
        {
            // call base face to get basevertexmap
            if (baseFaces == null)
                getBaseMeshFaces();

            // fill the base mesh uvs according to the base vertex map
            baseVertexCount = baseVertexMap.length;

            baseUVs = new float[baseVertexCount * 2];
            for (int j = 0; j < baseVertexCount; j++)
            {
                int v = baseVertexMap.element[j];
                baseUVs[2 * j + 0] = uvs[2 * v + 0];
                baseUVs[2 * j + 1] = uvs[2 * v + 1];

                // With welding on, each base vertex's UV is registered with the exporter's welder
                // under its base index j.
                if(U3DExporterLite.WELD_UVS)
                    exporter.uvWelder.addUV(j, uvs[2 * v + 0], uvs[2 * v + 1], false);
            }

            if (printBaseMesh)
            {

                System.out.println("BASE MESH UVs");
                for (int j = 0; j < baseVertexCount; j++)
                    System.out.println(j + ": " + baseUVs[2 * j + 0] + " " + baseUVs[2 * j + 1]);
            }

        }
        return baseUVs;
    }


    //------------------------------------------

    public int getFaceCount()
    {
        return faceCount;
    }

    //--------------------

    public int[] getFaces()
    {
        // progressiveMesh exists only after perform() has run.
        return progressiveMesh.getFaces();
    }

    //--------------------

    public float[] getVertices()
    {
        return progressiveMesh.getVertices();
    }

    //--------------------

    public Vector getProgressiveUpdates()
    {
        return progressiveUpdates;
    }

    //--------------------

    private void initTopology()
    {
        // Allocate structures
        edgeQueue = new NodeHeap(faceCount * 3 * 2);  // NUM OF FACES * 3 = NUM OF EDGES * 2 = NUM OF HALF EDGES
        // The heap has room for one entry per half-edge; the count map is given three times the
        // half-edge count.
        edgeCounts = new IntPairLongMap(faceCount * 3 * 3);  // (NUM OF FACES * 3 edges) * 3
        vertexFaces = new IntList[vertexCount];  // vertex index -> (list of) neighbor faces
        for (int j = 0; j < vertexCount; j++)
            vertexFaces[j] = new IntList(6);     // 6 (neighbor faces) is the initial size of the vertexFaces vector (auto growing)

        // construct vertex face list
        for (int j = 0; j < faceCount; j++)
        {
            // A face that names the same vertex twice is added to that vertex's list twice.
            vertexFaces[faces[4 * j + 0]].add(j);  // add neighbor face for vertex j
            vertexFaces[faces[4 * j + 1]].add(j);
            vertexFaces[faces[4 * j + 2]].add(j);
        }

        // Faces --> half edge operations. add edges to the edgeQueue
        for (int j = 0; j < faceCount; j++)
        {
            int v0 = faces[4 * j + 0];
            int v1 = faces[4 * j + 1];
            int v2 = faces[4 * j + 2];

            // Each face adds its three directed half-edges in winding order. Two consistently
            // wound neighbours therefore add a shared edge once in each direction.
            addEdge(v0, v1);
            addEdge(v1, v2);
            addEdge(v2, v0);
        }
    }

    //-------------------

    private void addEdge(int v0, int v1)
    {
        // Increase degre count
        long count = edgeCounts.get(v0, v1);  // map vertex pair --> "degre" counter
        // A directed pair already known only has its count raised, so the heap gets one entry per
        // pair, not one per face.
        if (count != -1)
        {
            edgeCounts.put(v0, v1, 0, (int) (count + 1));
            return;
        }

        if (v0 == v1)
            System.out.println("***** DEGRADED EDGE " + v0 + " " + v1 + " vertex0=" + contractFrom + " vertex1=" + contractTo);

        // add edge to the node heap
        float dx = vertices[3 * v0] - vertices[3 * v1];
        float dy = vertices[3 * v0 + 1] - vertices[3 * v1 + 1];
        float dz = vertices[3 * v0 + 2] - vertices[3 * v1 + 2];

        // Manhattan length weighted by the number of faces around v0
        float key = abs(dx) + abs(dy) + abs(dz);
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        key *= vertexFaces[v0].length;
        edgeQueue.insert(Edge.newEdge(v0, v1, length), -key);

        edgeCounts.put(v0, v1, 0, 1);
    }

    //-------------------

    private void removeEdge(int v0, int v1)
    {
        long count = edgeCounts.get(v0, v1);
        // A pair that is not in the map is ignored.
        if (count == -1)
            return;
        count--;

        // Removing the pair at zero makes later lookups return -1, which is how isEdgeContractible
        // recognizes stale heap entries.
        if (count == 0)  // no need to keep the pair in the map
            edgeCounts.remove(v0, v1);
        else
            edgeCounts.put(v0, v1, 0, (int) count);
    }

    //-------------------

    public void perform(
        int targetBaseMeshCount)
    {
        // Initial values for iterator variables
        currentFaceCount = faceCount;

        // Stops at the target face count, or earlier if the heap runs out of contractible edges.
        while (currentFaceCount > targetBaseMeshCount)  // limit number of faces in base mesh
        {
            if (verbose)
                System.out.println("\n***  Generator ****** UPDATE " + progressiveUpdates.size() + " **************************");

            //
            // Select edge to contract, set contractFrom and contractTo
            //
            selectEdgeToContract();
            if (contractFrom == -1 && contractTo == -1)
                break;

            //
            // Classify faces into three sets
            //
            classifyFaces();

            // Validation needs the face sets, so it runs after classifyFaces.
            if (checkContractions && !isContractionValid())
                continue;

            //
            //  Apply selected split
            //
            applySplit();
        }

        // Must be set before getBaseMeshFaces, which sizes its array from it.
        baseFaceCount = currentFaceCount;

        // The edge structures are released here, so perform() can only run once on an instance.
        edgeCounts = null;
        edgeQueue = null;

        // Save base mesh, create baseFaceMap and baseVertexMap
        baseFaces = getBaseMeshFaces();
        baseVertices = getBaseMeshVertices();
        baseUVs = getBaseMeshUVs();

        // Calculate the counts
        int baseFaceCount = baseFaces.length / 4;  // 4 ints per face: three vertex indices and a material
        int baseVertexCount = baseVertices.length / 3;

        // Do some post processing on the progressive updates
        progressiveMesh = new ProgressivePostProcessor(
            exporter,
            faceCount, baseFaceCount, vertexCount, baseVertexCount,
            baseFaces, baseVertices, baseUVs,
            progressiveUpdates, baseFaceMap, baseVertexMap,
            (uvs != null), vertexFaces);
        // The post-processor receives the maps and vertexFaces; the maps are then dropped from
        // this object.
        progressiveMesh.perform();

        // DO NOT NEED them anymore (face and vertex maps)
        baseFaceMap = null;
        baseVertexMap = null;
    }

    //-------------------

    private void markValidated(int v)
    {
        vertexValidated[v] = true;
    }

    //-------------------

    private void applySplit()
    {
        // Cleared for each contraction, so only vertices orphaned by this one get single-vertex
        // updates.
        singleVertices.removeAllElements();

        // Add the update to the progressive updates cache
        currentUpdate = new VertexSplitUpdate();
        // Appended before splitSingleVertices adds its updates, which keeps each contraction ahead
        // of the orphan updates it causes.
        progressiveUpdates.add(currentUpdate);

        // Set the index values
        currentUpdate.vertexIndex = contractFrom;

        // Both the predecessor and the split position are the surviving vertex.
        currentUpdate.predecessorIndex =
            currentUpdate.splitPositionIndex = contractTo;

        // add coordinated displacement
        currentUpdate.setXYZ(vertices, contractFrom);
        if (uvs != null)
            currentUpdate.setUV(uvs, contractFrom);

        if (verbose)
        {
            System.out.println("Neighbors to the split position:");
            printVertexListFaces(currentUpdate.predecessorIndex);
        }

        // Faces to delete: retrieve all necessary information to do the undo
        for (int j = 0; j < contractFaces.length; j++)
        {
            int f = contractFaces.element[j];
            NewFace o = new NewFace();
            o.faceIndex = f;
            o.originalFaceIndex = f;
            setFaceInfo(o, f);

            currentUpdate.addFace(o);
            removeFace(f);
        }

        // Runs after the shared faces are removed, so it records which third vertices, and whether
        // contractTo, still have any face.
        if (U3DExporterLite.trackNeighbors)
        {
            for (int j = 0; j < currentUpdate.faces.size(); j++)
            {
                NewFace o = (NewFace) currentUpdate.faces.elementAt(j);
                if (vertexFaces[o.thirdPositionIndex].length > 0)
                {
                    o.thirdHasNeighbors = true;
                }
            }

            if (vertexFaces[contractTo].length > 0)
                currentUpdate.flagged = true;  // if the last vertex (contractTo) having at least one neighbor...
        }

        // Faces to keep and delete: build and fill the face index array. Its corresponding boolean
        buildStayMoveFlags();

        // Move references from vertex0 to vertex1 in all vertices neighbor to vertex0
        moveVertexReferences();

        // The splitPosition is already updated, now save this vertex in singleVertices if the corresponding vertexFaces is empty
        if (vertexFaces[contractTo].length == 0)
        {
            singleVertices.add(contractTo);
        }

        // Marked before the orphans are handled, so findNearestVertex cannot choose the vertex
        // that just disappeared.
        markValidated(contractFrom);
        splitSingleVertices();
    }

    //-------------------

    private IntList contractionThirdVertices = new IntList();

    /**
     * Rejects a contraction when two shared faces have the same third vertex, because they would
     * collapse into the same face. For example, faces (3,8,5) and (8,3,5) on edge 3–8 both give
     * third vertex 5. A contraction that flips a moving face is also rejected.
     */
    private boolean isContractionValid()
    {
        // Check arity of surviving vertex
        contractionThirdVertices.removeAllElements();

        for (int j = 0; j < contractFaces.length; j++)
        {
            int f = contractFaces.element[j];
            int thrd = findThirdVertex(f);
            for (int k = 0; k < contractionThirdVertices.length; k++)
                if (thrd == contractionThirdVertices.element[k])
                {
                    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~ Contraction is not valid ~~~~~~~~~~~~~~~~~~~~");
                    return false;
                }

            contractionThirdVertices.add(thrd);
        }

        // Check for flipped faces
        if (hasFlippedFace())
        {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~ Contraction is not valid, normal flips ~~~~~~~~~~");
            return false;
        }

        return true;
    }


    //-------------------

    private boolean hasFlippedFace()
    {
        // For each face that moves with the contracted vertex, do the following:

        for (int j = 0; j < faceToMove.length; j++)
        {
            int f = faceToMove.element[j];

            // 1. Get the list of vertices of the face
            int v0 = faces[4 * f + 0];
            int v1 = faces[4 * f + 1];
            int v2 = faces[4 * f + 2];

            // 2. Check for flipping
            if (isFlipped(v0, v1, v2))
                return true;
        }

        return false;
    }

    //-------------------

    private Vec3 pos0 = new Vec3(), pos1 = new Vec3(), pos2 = new Vec3();
    private Vec3 normalBefore = new Vec3(), normalAfter = new Vec3();

    private boolean isFlipped(int v0, int v1, int v2)
    {
        pos0.set(vertices[3 * v0 + 0], vertices[3 * v0 + 1], vertices[3 * v0 + 2]);
        pos1.set(vertices[3 * v1 + 0], vertices[3 * v1 + 1], vertices[3 * v1 + 2]);
        pos2.set(vertices[3 * v2 + 0], vertices[3 * v2 + 1], vertices[3 * v2 + 2]);

        // The normal is computed from the three original corners, then again after the corner
        // equal to contractFrom takes contractTo's position.
        normalBefore.crossNormal(pos1, pos0, pos2, pos0);

        if (v0 == contractFrom)
            pos0.set(
                vertices[3 * contractTo + 0], vertices[3 * contractTo + 1], vertices[3 * contractTo + 2]);

        else if (v1 == contractFrom)
            pos1.set(
                vertices[3 * contractTo + 0], vertices[3 * contractTo + 1], vertices[3 * contractTo + 2]);

        else if (v2 == contractFrom)
            pos2.set(
                vertices[3 * contractTo + 0], vertices[3 * contractTo + 1], vertices[3 * contractTo + 2]);

        normalAfter.crossNormal (pos1, pos0, pos2, pos0);

        float dot = normalBefore.dot(normalAfter);

        // If crossNormal yields unit vectors, the default of 0.5 flags any turn greater than 60
        // degrees.
        return dot < FLIP_NORMAL_DOT_LIMIT;
    }

    //-------------------

    private void removeFace(
        int f)  // Pass in the deleted faces, removes the references in the auxiliary structures
    {
        // For each corner, the face leaves that vertex's list and the half-edge starting there is
        // decremented. The modulo closes the loop, so j=2 removes (v2,v0).
        for (int j = 0; j < 3; j++)
        {
            int v = faces[4 * f + j];
            vertexFaces[v].remove(f);

            // remove the half edges of the face from the edge counts
            removeEdge(faces[4 * f + j], faces[4 * f + (j + 1) % 3]);  // half-edge process
        }

        // Keeps base extraction and checkValidation from seeing this face.
        faceDeleted[f] = true;

        currentFaceCount--;
    }

    //-------------------

    private IntList singleVertices = new IntList();

    /**
     * Each orphaned vertex gets its own update, with the nearest unvalidated vertex as
     * predecessor. Every face around that predecessor is listed with flag 0 (stay).
     */
    private void splitSingleVertices()
    {
        if (singleVertices.length == 0)
            return;

        for (int j = 0; j < singleVertices.length; j++)
        {
            if (verbose)
                System.out.println("******************** UPDATE " + progressiveUpdates.size() + " ** (single vertex ) ******" );

            // Save splits
            currentUpdate = new VertexSplitUpdate();
            progressiveUpdates.add(currentUpdate);

            // Find nearest vertex to split
            contractFrom = singleVertices.element[j];
            int nearest = findNearestVertex();

            // findNearestVertex already skips contractFrom; marking it here stops later orphans
            // from choosing it.
            markValidated(contractFrom);

            currentUpdate.vertexIndex = contractFrom;
            currentUpdate.splitPositionIndex = currentUpdate.predecessorIndex = nearest;

            if (verbose)
                System.out.println("vertex0=" + contractFrom + " split=" + currentUpdate.splitPositionIndex);

            // Save vertex data
            currentUpdate.setXYZ(vertices, contractFrom);
            if (uvs != null)
                currentUpdate.setUV(uvs, contractFrom);

            // Add contact faces
            if (nearest >= 0)
            {
                IntList neighbors = vertexFaces[currentUpdate.splitPositionIndex];
                for (int k = 0; k < neighbors.length; k++)
                {
                    currentUpdate.faceIndices.add(neighbors.element[k]);
                    currentUpdate.stayMoveFlags.add((byte) 0);
                }
                if (verbose)
                    System.out.println ("Create currentUpdate.stayMoveFlags=" + currentUpdate.stayMoveFlags.length);

                if (verbose)
                    System.out.println ("currentUpdate.stayMoveFlags=" + currentUpdate.stayMoveFlags.length);
            }

            // Post processing
            if (nearest == -1)
            {
                currentUpdate.splitPositionIndex = currentUpdate.predecessorIndex = 0;
                if (verbose)
                    System.out.println("vertex0=" + contractFrom + " reassigned split=" + currentUpdate.splitPositionIndex);
            }
        }
    }

    //-------------------

    private int findNearestVertex()
    {
        // Brute-force Manhattan distance over all unvalidated vertices; because the comparison is
        // strict, ties keep the lowest index. For example, from (0,0,0), a vertex at (1,1,0)
        // scores 2 and one at (0,0,1.5) scores 1.5, so the second is chosen.
        int nearest = -1;
        double minDist = Double.MAX_VALUE;

        float x = vertices[3 * contractFrom];
        float y = vertices[3 * contractFrom + 1];
        float z = vertices[3 * contractFrom + 2];

        for (int j = 0; j < vertexCount; j++)
            if (vertexValidated[j] == false &&
                j != contractFrom)
            {
                float dist = abs(x - vertices[3 * j]) +
                             abs(y - vertices[3 * j + 1]) +
                             abs(z - vertices[3 * j + 2]);

                if (dist < minDist)
                {
                    minDist = dist;
                    nearest = j;
                }
            }

        return nearest;
    }


    //-------------------

    private float abs(float v)
    {
        return (v < 0) ? -v : v;
    }

    //-------------------

    private void moveVertexReferences()
    {
        // For each face, the corner equal to contractFrom becomes contractTo. The two half-edges
        // touching that corner are removed and re-added, which keeps the counts in step and queues
        // fresh heap entries with updated lengths.
        IntList faceList = vertexFaces[contractFrom];
        for (int j = 0; j < faceList.length; j++)
        {
            int f = faceList.element[j];
            int v0, v1, v2;
            v0 = faces[4 * f + 0];
            v1 = faces[4 * f + 1];
            v2 = faces[4 * f + 2];

            if (v0 == contractFrom)
            {
                removeEdge(v0, v1);
                removeEdge(v2, v0);
                faces[4 * f + 0] = v0 = contractTo;
                addEdge(v0, v1);
                addEdge(v2, v0);
            }
            else if (v1 == contractFrom)
            {
                removeEdge(v0, v1);
                removeEdge(v1, v2);
                faces[4 * f + 1] = v1 = contractTo;
                addEdge(v0, v1);
                addEdge(v1, v2);
            }
            else if (v2 == contractFrom)
            {
                removeEdge(v1, v2);
                removeEdge(v2, v0);
                faces[4 * f + 2] = v2 = contractTo;
                addEdge(v1, v2);
                addEdge(v2, v0);
            }
            else
            {
                // A face without contractFrom stops the rewiring of every face after it in the
                // list.
                System.out.println("**** ERROR: vertex not found: " + contractFrom + " in " + v0 + " " + v1 + " " + v2);
                return;
            }

            vertexFaces[contractTo].add(f);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------

    private void setFaceInfo(
        NewFace o,
        int faceIndex)
    {
        // The material, the orientation and the third corner are captured so the face can be
        // recreated later.
        o.materialIndex = faces[4 * faceIndex + 3];
        o.orientation = (byte) faceOrientation(faceIndex);
        o.thirdPositionType = 2;
        o.thirdPositionIndex = findThirdVertex(faceIndex);

        if (verbose)
            System.out.println("f.thirdPositionType=" + o.thirdPositionType + " f.thirdPositionIndex=" +
                               o.thirdPositionIndex + " vertexFaces[f.thirdPositionIndex].length=" + vertexFaces[o.thirdPositionIndex].length);

        // The face is still listed at this point, so a count of one or less means this vertex will
        // have no faces once the face is removed.
        if (vertexFaces[o.thirdPositionIndex].length <= 1)
        {
            if (verbose)
                System.out.println ("Add " + o.thirdPositionIndex + "+ to singleVertices");
            singleVertices.add(o.thirdPositionIndex);
        }
    }

    //---------------------------------------------

    private void buildStayMoveFlags()
    {
        int i = 0;
        int j = 0;
        int k = 0;

        // Merges the two sorted lists with two cursors; Integer.MAX_VALUE marks a list as used up.
        // For example, stay [2,9] and move [4] produce faces 2,4,9 with flags 0,1,0.
        int nextStay = (faceToStay.length == 0) ? Integer.MAX_VALUE : faceToStay.element[i];
        int nextMove = (faceToMove.length == 0) ? Integer.MAX_VALUE : faceToMove.element[j];

        if (verbose)
        {
            System.out.println("facesToStay.length=" + faceToStay.length);
            System.out.println("facesToMove.length=" + faceToMove.length);
        }
        // Merge the sorted stay and move lists, flagging stay faces with 0 and move faces with 1
        while (nextStay != Integer.MAX_VALUE ||
                nextMove != Integer.MAX_VALUE)
        {
            if (nextStay < nextMove)
            {
                currentUpdate.stayMoveFlags.add((byte) 0);
                currentUpdate.faceIndices.add(nextStay);

                if (i < faceToStay.length - 1)
                    nextStay = faceToStay.element[++i];
                else
                    nextStay = Integer.MAX_VALUE;
            }
            else
            {
                currentUpdate.stayMoveFlags.add((byte) 1);
                currentUpdate.faceIndices.add(nextMove);

                if (j < faceToMove.length - 1)
                    nextMove = faceToMove.element[++j];
                else
                    nextMove = Integer.MAX_VALUE;
            }
        }

        if (verbose)
        {
            System.out.println("StayMove Array");
            System.out.println("Faces: " + currentUpdate.faceIndices);
            System.out.println("Flags: " + currentUpdate.stayMoveFlags);
        }
    }

    //-------------------

    // Determine orientation of third vertex on face
    private int faceOrientation(int faceIndex)
    {
        // RIGHT when contractTo directly follows contractFrom in winding order, otherwise LEFT.
        // For example, in face (4,7,2) contracting 4 into 7 gives RIGHT, and contracting 7 into 4
        // gives LEFT. Returns -1 when contractFrom is not a corner.
        for (int j = 0; j < 3; j++)
        {
            int v = faces[4 * faceIndex + j];
            if (v == contractFrom)
            {
                if (faces[4 * faceIndex + (j + 1) % 3] == contractTo)
                    return VertexSplitUpdate.RIGHT_ORIENTATION;
                else
                    return VertexSplitUpdate.LEFT_ORIENTATION;
            }
        }

        System.out.println("ERROR in faceOrientation! vertex0=" + contractFrom);
        System.out.println(faces[4 * faceIndex] + " " + faces[4 * faceIndex + 1] + " " + faces[4 * faceIndex + 2]);
        return -1;
    }

    //-------------------

    // Find third vertex on the face
    private int findThirdVertex(
        int faceIndex)
    {
        // Returns the first corner that is neither endpoint, or -1 when every corner is one of
        // them.
        for (int j = 0; j < 3; j++)
        {
            int v = faces[4 * faceIndex + j];
            if (v != contractFrom && v != contractTo)
                return v;
        }

        System.out.println("ERROR in thirdPosition! vertex0=" + contractFrom + " vertex1=" + contractTo +
                           " face: " + faces[4 * faceIndex + 0] + " " + faces[4 * faceIndex + 1] + " " + faces[4 * faceIndex + 2]);
        return -1;
    }

    //-------------------

    private boolean classifyFaces()
    {
        // Get face sets
        IntList fromFaces = vertexFaces[contractFrom];
        IntList toFaces = vertexFaces[contractTo];

        contractFaces.removeAllElements();
        faceToStay.removeAllElements();
        faceToMove.removeAllElements();

        // contains is a linear search, so the work grows with the product of the two list lengths.
        for (int i = 0; i < fromFaces.length; i++)  // building list of face to move and delete
        {
            int f = fromFaces.element[i];

            if (toFaces.contains(f))
            {
                contractFaces.add(f);
            }
            else
            {
                faceToMove.add(f);
            }
        }

        for (int j = 0; j < toFaces.length; j++)   // building list of face to keep
        {
            int f = toFaces.element[j];
            if (!fromFaces.contains(f))
            {
                faceToStay.add(f);
            }
        }

        // Sorted ascending for the merge in buildStayMoveFlags; this sorts the lists' own backing
        // arrays in place.
        if (contractFaces.length > 1)
        {
            Arrays.sort(contractFaces.element, 0, contractFaces.length);
        }
        if (faceToMove.length > 1)
            Arrays.sort(faceToMove.element, 0, faceToMove.length);
        if (faceToStay.length > 1)
            Arrays.sort(faceToStay.element, 0, faceToStay.length);

        if (verbose)
        {
            System.out.println("Found faces to delete");
            for (int j = 0; j < contractFaces.length; j++)
                System.out.print(contractFaces.element[j] + " ");
            System.out.println();

            System.out.println("Found faces to Stay");
            for (int j = 0; j < faceToStay.length; j++)
                System.out.print(faceToStay.element[j] + " ");
            System.out.println();

            System.out.println("Found faces to Move");
            for (int j = 0; j < faceToMove.length; j++)
                System.out.print(faceToMove.element[j] + " ");
            System.out.println();
        }
        return true;
    }

    //-------------------

    private void selectEdgeToContract()
    {
        // Reset first so that -1/-1 tells perform() the heap is empty.
        contractFrom = -1;
        contractTo = -1;

        while (true)
        {
            // Stale entries, whose pair was removed or moved away, are discarded and the loop
            // keeps popping.
            Edge edge = (Edge) edgeQueue.extract();  // return and remove the supreme element
            if (edge == null)
                return;

            if (isEdgeContractible(edge))
            {
                // Set min edge
                contractFrom = edge.startVertex;
                contractTo = edge.endVertex;

                // Free the edge
                edge.delete();

                if (verbose)
                {
                    int arity = (vertexFaces[contractFrom] == null) ? 0 : vertexFaces[contractFrom].length;
                    System.out.println("\n***** EDGE TO CONTRACT: " + contractFrom + " - " + contractTo +
                                       " length=" + edge.length + " arity=" + arity);
                }
                return;
            }

            edge.delete();
        }
    }

    //-------------------

    private boolean isEdgeContractible(Edge edge)
    {
        // -1 means no surviving face still uses this directed pair.
        long count = edgeCounts.get(edge.startVertex, edge.endVertex);

        if (count == -1)
            return false;

        // Contractible only if neither half edge is used by more than one face
        if (count <= 1
                && edgeCounts.get(edge.endVertex, edge.startVertex) <= 1)
            return true;
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------------

    public void printVertexFaces()
    {
        // Prints the face list of every vertex.
        for (int j = 0; j < vertexFaces.length; j++)
            printVertexFaces(j);
    }

    //-------------------

    public void printVertexFaces(
        int v)
    {
        // Prints the face indices listed for one vertex.
        System.out.print("Vertex " + v + " : ");
        for (int l = 0; l < vertexFaces[v].length; l++)
            System.out.print(vertexFaces[v].element[l] + " ");
        System.out.println();
    }

    //-------------------

    public void printVertexListFaces(
        int v)
    {
        // Prints each face around vertex v with its three corners.
        System.out.println("Vertex " + v + " : ");
        for (int l = 0; l < vertexFaces[v].length; l++)
        {
            int f = vertexFaces[v].element[l];
            System.out.print("  Face " + f + " : ");

            for (int k = 0; k < 3; k++)
                System.out.print(faces[4 * f + k] + " ");
            System.out.println();
        }
    }

    //-------------------

}

//=============================================================================
//END OF FILE
//=============================================================================
