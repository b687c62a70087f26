/*
 * Rebuilds a progressive mesh from a base mesh plus a list of vertex-split updates, producing face
 * and vertex arrays in output numbering. perform first inverts faceOrder and vertexOrder into
 * remap tables and copies in the base faces, vertices and UVs. It then replays the updates from
 * the last element to the first. Each update appends one vertex, optionally quantizes its UV
 * against a prediction, and ranks its new faces' third vertices among the split vertex's
 * neighbours. It then sorts and applies the stay/move flags and appends the new faces. faces holds
 * four ints per face (three vertex indices, then the material) and is kept in step with the shared
 * vertexFaces adjacency; getFaces and getVertices return null until perform has run.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.IntList;
import com.brivorio.compress.ByteList;

import java.util.Arrays;
import java.util.Vector;

public class ProgressivePostProcessor
{
    /**
     * When true, diagnostics are printed to standard output.
     */
    private boolean trace=false;

    private CLODMeshBlock clodMesh;
    private int faceCount;
    private int baseFaceCount;
    private int vertexCount;
    private int baseVertexCount;

    private int[] baseFaces;
    private float[] baseVertices;
    private float[] baseUVs;
    /**
     * Holds VertexSplitUpdate objects; perform rewrites their indices in place and fills in their
     * quantized UVs and contexts.
     */
    private Vector updates;
    /**
     * Element i is the original index placed at output position i; perform inverts this into
     * faceRemap, as vertexOrder is inverted into vertexRemap.
     */
    private IntList faceOrder;
    private IntList vertexOrder;
    private int[] tmpFaces;

    //Updated by postprocessor
    private int[] faces;
    private float[] vertices;
    private float[] uvs;
    private int counter=0;
    /**
     * Per-vertex lists of output face indices touching that vertex; the constructor resets every
     * entry, so each must be non-null on entry.
     */
    private IntList[] vertexFaces;

    /**
     * Number of faces written so far, which is also the output index the next appendFace call
     * uses.
     */
    private int emittedFaces=0;
    private int[] vertexRemap;
    /**
     * Map original index to output index, with -1 for indices not yet placed.
     */
    private int[] faceRemap;

    //If true track neighbors
    private boolean trackNeighbors=true;
    private boolean hasUVs;
    private IntList scratchSet=new IntList();



    /**
     * Arrays and lists are stored by reference, so perform writes through to the caller's updates
     * and vertexFaces.
     */
    public ProgressivePostProcessor(CLODMeshBlock clodMesh,int faceCount,int baseFaceCount,int vertexCount, int baseVertexCount, int[] baseFace, float[] baseVert, float[] baseUV,
                                    Vector updates, IntList faceOrder, IntList vertexOrder,boolean hasTextures,IntList[] vertexFaces)
    {
        this.clodMesh=clodMesh;
        this.faceCount=faceCount;
        this.baseFaceCount=baseFaceCount;
        this.vertexCount=vertexCount;
        this.baseVertexCount=baseVertexCount;
        this.baseFaces=baseFace;
        this.baseVertices=baseVert;
        this.baseUVs=baseUV;
        this.updates=updates;
        this.faceOrder=faceOrder;
        this.vertexOrder=vertexOrder;
        hasUVs=hasTextures;

        if (trace) System.out.println("CLOD_ProgressivePostProcessor faceCount="+faceCount);

        if (trace) System.out.println("updates.size()="+updates.size());

        //Initialization
        this.vertexFaces=vertexFaces;

        // Lengths are reset rather than the lists replaced, so appendFace refills the same lists
        // from empty.
        for (int i=0;i<vertexFaces.length;i++) {vertexFaces[i].length=0;}

    }


    public int[] getFaces()
    {
        if (trace) System.out.println("CLOD_ProgressivePostProcessor returns face.length="+this.faces.length);
        return faces;
    }


    public float[] getVertices()
    {
        return vertices;
    }




    /**
     * Returns false as soon as an update splits a vertex that does not exist yet, leaving the
     * temporary fields unreleased; otherwise returns true after every update has been applied.
     */
    public boolean perform()
    {
        int currVertexCount;
        int newVertexIndex;


        faceRemap=new int[faceCount];
        Arrays.fill(faceRemap,-1);
        // Example: faceOrder [5,2] gives faceRemap[5]=0 and faceRemap[2]=1, with all other entries
        // left at -1.
        for (int i=0;i<faceOrder.length;i++)
        {
            faceRemap[faceOrder.element[i]]=i;
        }

        vertexRemap=new int[vertexCount];
        Arrays.fill(vertexRemap,-1);
        for (int i=0;i<vertexOrder.length;i++)
        {
            vertexRemap[vertexOrder.element[i]]=i;
        }


        //Base Mesh
        faces=new int[4*faceCount];
        // Base faces are appended first, so they take output indices 0 to baseFaceCount-1 and seed
        // vertexFaces; their vertex indices are used as given.
        emittedFaces=0;
        for (int i=0;i<baseFaceCount;i++)
        {
            appendFace(baseFaces[4*i],baseFaces[4*i+1],baseFaces[4*i+2],baseFaces[4*i+3],false);
        }

        // Sized for all vertexCount vertices; entries past the base vertices are filled by the
        // updates.
        vertices=new float[3*vertexCount];
        for (int i=0;i<baseVertexCount*3;i++)
        {
            vertices[i]=baseVertices[i];
        }

        if (hasUVs)
        {
            uvs=new float[2*vertexCount];
            for (int i=0;i<baseVertexCount*2;i++)
            {
                uvs[i]=baseUVs[i];
            }
        }

        //Modified mesh data:



        currVertexCount=baseVertexCount;

        newVertexIndex=0;
        // Walks updates from last to first, each taking the next vertex index; with 10 base
        // vertices and three updates, elements 2, 1 and 0 create vertices 10, 11 and 12.
        for (int i=updates.size()-1;i>=0;i--)
        {
            VertexSplitUpdate update=(VertexSplitUpdate) updates.elementAt(i);
            if (trace) System.out.println("\n****** PostProcessor ****** UPDATE "+i+" original update.splitPositionIndex="+update.splitPositionIndex+"->"+vertexRemap[update.splitPositionIndex]);
            // The split index is rewritten into output numbering and kept in the update for the
            // later encoding steps.
            update.splitPositionIndex=vertexRemap[update.splitPositionIndex];
            if (update.splitPositionIndex==-1)
            {
                System.out.println("update.splitPositionIndex==-1");
            }

            // The split vertex must already exist; with currVertexCount 10, a splitPositionIndex
            // of 10 aborts perform.
            if (update.splitPositionIndex >= currVertexCount)
            {
                System.out.println("update.splitPositionIndex>=currVertexCount splitPositionIndex="+update.splitPositionIndex+" currVertexCount="+currVertexCount);
                return false;
            }



            //----------- Handle vertex geometry -----------------
            newVertexIndex=currVertexCount++;
            //add new vertex to vertex list
            vertices[3*newVertexIndex]=update.getX();
            vertices[3*newVertexIndex+1]=update.getY();
            vertices[3*newVertexIndex+2]=update.getZ();

            //map the original vertex index to its new position
            vertexRemap[update.vertexIndex]=newVertexIndex;

            if (trace)
            {
                System.out.println("New vertex "+newVertexIndex+" : "+update.getX()+" "+update.getY()+" "+update.getZ());
            }




            //----------- Handle UVs -----------------
            if (hasUVs)
            {
                uvs[2*newVertexIndex]=update.getU();
                uvs[2*newVertexIndex+1]=update.getV();

                if (trace)
                {
                    System.out.println("New UV "+newVertexIndex+" : "+update.getU()+" "+update.getV());
                }

                // Runs before the new faces are appended and before any faces move, so the
                // prediction sees the split vertex's adjacency as it was before this split.
                predictAndQuantizeUV(update,newVertexIndex);
            }


            //----------- Handle face topology -----------------
            update.vertexIndex=vertexRemap[update.vertexIndex];

            scratchSet.removeAllElements();
            // Fills localVertices with the split vertex's distinct neighbours in ascending order;
            // the ranks below are taken against this set.
            buildLocalNeighborhood(update.splitPositionIndex);

            for (int j=0;j<update.newFaceCount();j++)
            {
                NewFace o=(NewFace) update.faces.elementAt(j);
                o.thirdPositionIndex=vertexRemap[o.thirdPositionIndex];

                o.thirdPositionIndexLocal=-1;
                if (trackNeighbors)
                {
                    // Ranks count down from the largest neighbour: with neighbours [3,7,9], vertex
                    // 9 gives 0 and vertex 3 gives 2. A miss adds the vertex to the set, so a
                    // later new face with the same third vertex finds it.
                    o.thirdPositionIndexLocal=localIndexFor(o.thirdPositionIndex);
                    if (o.thirdPositionIndexLocal != -1) {o.thirdPositionType=1;}
                    else {addLocalVertex(o.thirdPositionIndex);}
                }
            }


            //----------- Predict compression context symbol for stay/move bit -----------------
            if (newVertexIndex>0)
            {
                // Flags are sorted by output face index before the contexts are computed, and
                // faces move only after that, so the contexts describe the faces before the split.
                packVertexFlags(update.stayMoveFlags, update.faceIndices); //and sort face indices
                update.predictStayMoveCompressionContexts(faces);
                moveFacesByFlags(update.splitPositionIndex, newVertexIndex, update.stayMoveFlags); //move faces and neighbours
            }

            for (int j=0;j<update.newFaceCount();j++)
            {
                NewFace o=(NewFace) update.faces.elementAt(j);

                if (trace)  System.out.println("*** Postprocessor ***** UPDATE "+i+" newFace.thirdPositionIndex="+o.thirdPositionIndex);
                if (o.thirdPositionIndex==-1) {System.out.println("newFace.thirdPositionIndex==-1");}

                //New face positions depend on face orientation
                if (o.orientation==VertexSplitUpdate.LEFT_ORIENTATION)
                {
                    // Left orientation winds split, new, third; the other orientation swaps the
                    // first two, which reverses the winding.
                    o.positionIndex0=update.splitPositionIndex;
                    o.positionIndex1=newVertexIndex;
                    o.positionIndex2=o.thirdPositionIndex;
                }
                else
                {
                    o.positionIndex0=newVertexIndex;
                    o.positionIndex1=update.splitPositionIndex;
                    o.positionIndex2=o.thirdPositionIndex;
                }

                // The new face takes the next output index, and faceRemap records it so that later
                // updates' packVertexFlags calls can translate its original index.
                faceRemap[o.originalFaceIndex]=emittedFaces;
                o.faceIndex=emittedFaces;
                appendFace(o.positionIndex0,o.positionIndex1,o.positionIndex2,o.materialIndex,trace);
            }

        } //All updates


        //Release temporary data
        vertexFaces=null;
        // Scratch state is dropped here while faces and vertices stay for the getters.
        baseUVs=null;
        faceOrder=null;
        vertexOrder=null;
        tmpFaces=null;
        uvs=null;

        vertexRemap=null;
        faceRemap=null;

        return true;
    }





    private IntList localVertices=new IntList();

    /**
     * Ranks thirdPosition the same way as localIndexFor, but over the split vertex's neighbours
     * plus extraVertices; returns -1 for a negative split, a missing adjacency list or an absent
     * vertex.
     */
    private int findThirdPositionIndex(int splitPosition,int thirdPosition,IntList extraVertices)
    {
        if (splitPosition<0) return -1;
        IntList splitFaces=vertexFaces[splitPosition];
        if (splitFaces==null) return -1;

        //Collect all neighbours
        localVertices.removeAllElements();

        for (int i=0;i<splitFaces.length;i++)
        {
            int faceIndex=splitFaces.element[i];
            for (int j=0;j<3;j++)
            {
                int c=faces[4*faceIndex+j];
                // Only the three vertex slots are read, and the fourth slot (the material) is
                // skipped.
                if ((c!=splitPosition)&&(localVertices.indexOf(c)==-1)) {localVertices.add(c);}
            }
        }

        for (int i=0;i<extraVertices.length;i++)
        {
            if (localVertices.indexOf(extraVertices.element[i])==-1) {localVertices.add(extraVertices.element[i]);}
        }

        //Sort vertices in ascending order
        Arrays.sort(localVertices.element,0,localVertices.length);

        if (trace) System.out.println("localIndex: splitPosition="+splitPosition+" thirdPosition="+thirdPosition);
        if (trace) System.out.println("Vertex Faces: "+splitFaces);
        if (trace) System.out.println("Local Position Array: "+localVertices);

        int localIndex=localVertices.indexOf(thirdPosition);
        if (localIndex==-1) {return -1;}

        // Reversed rank: with five local vertices, the one at sorted position 1 yields 3.
        return (localVertices.length-1-localIndex);
    }

    /**
     * Clears localVertices even when the split vertex has no adjacency list, but a negative split
     * returns before clearing and leaves the previous contents.
     */
    private void buildLocalNeighborhood(int splitPosition)
    {
        if (splitPosition<0) return;
        IntList splitFaces=vertexFaces[splitPosition];
        localVertices.removeAllElements();
        if (splitFaces==null) return;

        for (int i=0;i<splitFaces.length;i++)
        {
            int faceIndex=splitFaces.element[i];
            for (int j=0;j<3;j++)
            {
                int c=faces[4*faceIndex+j];
                if ((c!=splitPosition)&&(localVertices.indexOf(c)==-1)) {localVertices.add(c);}
            }
        }

        //Sort vertices in ascending order
        Arrays.sort(localVertices.element,0,localVertices.length);

        if (trace) System.out.println("localIndex: splitPosition="+splitPosition);
        if (trace) System.out.println("Vertex Faces: "+splitFaces);
        if (trace) System.out.println("Local Position Array: "+localVertices);
    }


    private int localIndexFor(int c)
    {
        int localIndex=localVertices.indexOf(c);
        if (localIndex==-1) {return -1;}

        //Invert return value
        return (localVertices.length-1-localIndex);
    }

    /**
     * Keeps the set sorted and free of duplicates, so later localIndexFor ranks account for the
     * added vertex.
     */
    private void addLocalVertex(int thirdPosition)
    {
        if (localVertices.contains(thirdPosition)) return;
        localVertices.add(thirdPosition);
        //Sort vertices in ascending order
        Arrays.sort(localVertices.element,0,localVertices.length);
    }




    /**
     * Writes the face at slot emittedFaces and registers it in the adjacency list of each of its
     * three vertices; emittedFaces must stay below the faceCount used to size faces.
     */
    private void appendFace(int e,int f,int i,int m,boolean TRACE)
    {
        faces[4*emittedFaces]=e;
        addFaceToVertex(e,emittedFaces);
        faces[4*emittedFaces+1]=f;
        addFaceToVertex(f,emittedFaces);
        faces[4*emittedFaces+2]=i;
        addFaceToVertex(i,emittedFaces);
        faces[4*emittedFaces+3]=m;

        if (TRACE) System.out.println("New face "+emittedFaces+" : "+e+" "+f+" "+i);
        emittedFaces++;
    }


    /**
     * Creates a vertex's adjacency list on first use, for vertices that had none.
     */
    private void addFaceToVertex(int vertex,int face)
    {
        if (vertexFaces[vertex]==null) {vertexFaces[vertex]=new IntList(6);}
        vertexFaces[vertex].add(face);
    }






    //Merge stay/move bits with face indices
    private void packVertexFlags(ByteList flags,IntList faceIndices)
    {
        for (int i=0;i<faceIndices.length;i++)
        {
            //Multiply location by 2, sets flag,
            //this way the two numbers can be sorted together
            faceIndices.element[i]=(faceRemap[faceIndices.element[i]]<<1) | flags.element[i];
        }
        // After unpacking, faceIndices is ascending and each flag lines up with its face, matching
        // the order moveFacesByFlags sorts adjacency into.
        Arrays.sort(faceIndices.element,0,faceIndices.length);

        for (int i=0;i<faceIndices.length;i++)
        {
            flags.element[i]=(byte)(faceIndices.element[i]&1);
            faceIndices.element[i]=faceIndices.element[i]>>>1;
        }
        return;
    }



    /**
     * Reusable buffer, doubled until it can hold the split vertex's adjacency list.
     */
    private int[] sortedFaces=new int[1024];
    /**
     * Flag i applies to the i-th smallest face index adjacent to the split vertex, which relies on
     * packVertexFlags having sorted the flags the same way.
     */
    private void moveFacesByFlags(int splitPosition, int newPosition, ByteList flags)
    {
        if (vertexFaces[splitPosition]==null) {return;}

        int splitPositionFacesLength=vertexFaces[splitPosition].length;

        while (splitPositionFacesLength>sortedFaces.length)
        {
            sortedFaces=new int[2*sortedFaces.length];
        }

        //Local variable for attaching faces
        System.arraycopy(vertexFaces[splitPosition].element,0,sortedFaces,0,splitPositionFacesLength);

        //Sort adjacencies
        Arrays.sort(sortedFaces,0,splitPositionFacesLength);

        if (splitPositionFacesLength!=flags.length)
        {
            System.out.println("ERROR! moveFaces: splitPositionFaces.length="+sortedFaces.length+" stayMoveFlags.length="+flags.length);
        }

        for (int i=0;i<flags.length;i++)
        {
            if (flags.element[i]==1)
            {
                moveVertexInFace(sortedFaces[i],splitPosition,newPosition);
            }
        }

        return;
    }



    /**
     * Replaces every occurrence of oldVertex among the three vertex slots, then moves the face
     * from oldVertex's adjacency list to newVertex's list, adding it there at most once.
     */
    private void moveVertexInFace(int face, int oldVertex,int newVertex)
    {
        boolean found=false;
        for (int i=0;i<3;i++)
        {
            if (faces[4*face+i]==oldVertex) {faces[4*face+i]=newVertex; found=true;}
        }

        if (found)
        {
            vertexFaces[oldVertex].remove(face);
            if (vertexFaces[newVertex]==null) {vertexFaces[newVertex]=new IntList(6);}
            if (vertexFaces[newVertex].indexOf(face)==-1) {vertexFaces[newVertex].add(face);}
        }
        else
        {
            System.out.println("ERROR! moveVertex: vertex not found "+oldVertex);
        }

        return;
    }


    //-----------------------UV Handling--------------------------------------



    private void predictAndQuantizeUV(VertexSplitUpdate update, int newVertex)
    {
        // For each face adjacent to the split vertex, adds that vertex's own UV and divides by the
        // face count; e.g. a UV of (0.2,0.4) over three faces averages back to (0.2,0.4). With no
        // adjacent faces, or with vertex 0, the prediction stays (0,0).
        float u;
        float v;
        float predictionU=0.0f;
        float predictionV=0.0f;
        u=update.getU();
        v=update.getV();
        IntList splitFaces=null;
        int splitPositionIndex=-1;

        if (newVertex>0)
        {
            splitPositionIndex=update.splitPositionIndex;
            splitFaces=vertexFaces[splitPositionIndex];
        }


        //Predictor: Average of incident triangles:
        if (trace&&((splitFaces==null)||(splitFaces.length==0))) {System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$ No predictor");}
        if (splitFaces!=null)
        {
            if (trace) System. out.println("%%%%% predictAndQuantizeUV u="+u+" v="+v+" splitPositionFaces.length="+splitFaces.length);
            if (splitFaces.length>0)
            {
                for (int i=0;i<splitFaces.length;i++)
                {
                    int faceIndex=splitFaces.element[i];

                    for (int t=0;t<3;t++)
                    {
                        int nv=faces[4*faceIndex+t];
                        if (nv==splitPositionIndex)
                        {
                        predictionU+=uvs[2*nv];
                        predictionV+=uvs[2*nv+1];
                        if (trace) System.out.println("%%%%% predictAndQuantizeUV add "+uvs[2*nv]+" "+uvs[2*nv+1]);
                        break;
                        }
                    }
                }
                predictionU/=splitFaces.length;
                predictionV/=splitFaces.length;
                if (trace) System.out.println("%%%%% predictAndQuantizeUV prediction="+predictionU+" "+predictionV);
            }
        }



        // Stores the sign and magnitude of the difference between the prediction and the actual UV
        // in the update.
        update.quantizeUV(predictionU,predictionV);
        if (trace) System.out.println("%%%%% predictAndQuantizeUV signU="+update.signU+" signV="+update.signV+" qU="+update.quantU+" qV="+update.quantV);

    }



}
