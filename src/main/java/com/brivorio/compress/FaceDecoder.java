/*
 * Rebuilds a mesh's faces, and their per-corner texture coordinate indices, from a prefix-coded
 * stream. For each face, decode reads a tag whose opcode starts a new triangle, grows one off an
 * edge of the current triangle, or grows one off an edge popped from edgeGraph. The new vertex is
 * either found among vertices already joined by graph edges or decoded and predicted from the
 * current triangle. Results are appended to the mesh's records at offsetA, offsetB and offsetC.
 * pushEdge and restoreEdge share edgeFaceMap, which remembers the face each stacked edge came
 * from.
 */
package com.brivorio.compress;

import com.brivorio.compress.shared.BitReader;
import com.brivorio.compress.shared.PrefixTable;
import com.brivorio.compress.shared.StreamDecoder;

import java.io.InputStream;

public class FaceDecoder 
{  
    private final String errorPrefix = "Decoding error ";
    private boolean debugOutput = false;

    // when false, texture attributes are read without prediction
    static boolean attributesEnabled = true;

    private boolean hasAttributes; // true if the current material has texture coordinates

    private MeshDecoder mesh;
    private InputStream input;
    private StreamDecoder dataReader; // source of the coded data

    private int vertexA, vertexB, vertexC; // the triangle which contains the decoding edge
  
    /**
     * The third vertex of the face being built; it is -1 until resolved.
     */
    private int newVertex;
  
    private Vertex lastVertex = new Vertex();
    private PrefixTable faceTagModel; // prefix table for decoding the face tags
    private PrefixTable vertexTagModel; // secondary prefix table for decoding each vertex tag
    /**
     * Smoothing group index given to every face until a tag 25 changes it; it carries over between
     * decode calls.
     */
    private int currentAttribute = 0;

    private EdgeAdjacency edgeGraph;

    private int vertexCount;

    private int material;

    private Face lastFace = null;

    /**
     * Maps a packed directed edge to the index in mesh.faceRecords of the face it was pushed from.
     * It is filled only when hasAttributes is true.
     */
    private LongHashMap edgeFaceMap;

    private int reserved;

    private boolean wideIndices;

    /**
     * Scratch texture indices, one per channel, for the three corners of the next face. They are
     * copied into that face after addFace, so they can be reused for every face.
     */
    private int[] cornerAttr0, cornerAttr1, cornerAttr2;

    public FaceDecoder(MeshDecoder mesh)
    {
      this.mesh = mesh;
      dataReader = mesh.headerReader;
      faceTagModel = mesh.primaryTable;
      vertexTagModel = mesh.secondaryTable;
      vertexCount = mesh.maxTexturesPerMaterial;
      cornerAttr0 = new int[vertexCount];
      cornerAttr1 = new int[vertexCount];
      cornerAttr2 = new int[vertexCount];
      // Bit 0 of the compression mode selects the wider encoding for explicit and back-referenced
      // indices.
      wideIndices = (mesh.compressionMode & 1) == 1;
    }

    public void decode(int material, int nFaces) throws Exception
    {
      this.material = material;

      hasAttributes = mesh.maxTexturesPerMaterial > 0 
        && mesh.texturesPerMaterial[this.material] > 0;

      // A fresh graph is built for each decode call. It is sized by the mesh's total vertex count
      // because vertex numbers index it directly.
      edgeGraph = new EdgeAdjacency(mesh.vertexCount);

      int tag, edgeIndex = 0, ch, tr;        
      boolean toStack, adjancentBase = false, adjancentTop = false, newUV = false;
      Face currentFace = null;
      faceTagModel = faceTagModel; 
      vertexTagModel = vertexTagModel; 

      // Initial capacity is a tenth of the face count, but at least 100.
      edgeFaceMap = new LongHashMap(Math.max(nFaces/10, 100));

      for (int faceIndex = 0; faceIndex < nFaces; faceIndex++)
      {
         newUV = false;
         adjancentBase = false;
         adjancentTop = false;
         edgeIndex = 0;

         // Tags 25, 26 and 27 are escapes: they set state for this face and are followed by
         // another tag. The loop ends on the first tag that is not an escape.
         while (true) {
            tag = decodeTag(faceTagModel);

            // new smoothing group index
            if (tag == 25) {
               currentAttribute = dataReader.decodeData(true);
               if (debugOutput)
                  System.out.println(currentAttribute + "\n");
            }
            // explicit edge index
            if (tag == 26) {
               edgeIndex = dataReader.decodeData(true);
               if (debugOutput)
                  System.out.println(edgeIndex + "\n");
            }
            
            // texture coordinates follow explicitly
            if (tag == 27) {
               newUV = true;
            }

            // strip off escape tags and get next tag   
            if ( (tag == 25) ||
               (tag == 26) ||
               (tag == 27) )
               continue;
            else
               break;
         }
         
         // the low three bits are flags, bits 3 and 4 the opcode
         toStack = (tag & 1) == 1; 
         adjancentBase = ((tag >> 1) & 1) == 1;
         adjancentTop = ((tag >> 2) & 1) == 1;
         // Masking leaves 0, 8, 16 or 24. Example: tag 13 (binary 01101) gives toStack true,
         // adjancentBase false, adjancentTop true and opcode 8.
         tag = tag & 0x18;
         
         // Opcode 24 clears the graph and starts a new triangle from three decoded vertices.
         // Unless the top flag is set, its edge B->A is stacked for later growth.
         if (tag == 24)
         {
            edgeGraph.clear();
            vertexA = decodeVertex();
            vertexB = decodeVertex();
            vertexC = decodeVertex();
            // addFace also makes vertexA, vertexB and vertexC equal to the new face's vertices.
            mesh.faceRecords[mesh.offsetA] = currentFace = addFace( vertexA, vertexB, vertexC, currentAttribute);
            lastFace = currentFace;
            mesh.offsetA++;
            if (!adjancentTop)
              pushEdge(vertexB, vertexA);
         }
         else
         {
            switch(tag)
            {
              // Opcode 0 optionally stacks edge A->C, then rotates (A, B, C) to (B, C, A). The
              // face later built as (B, A, new) therefore reuses the old B-C edge in reverse.
              case 0:
               if (toStack)
               {
                 pushEdge(vertexA, vertexC);
               }
               rotateLeft();
					     newVertex = -1;
               // With both flags, the new vertex must already have an edge from A and an edge to
               // B. With one flag, it is read from A's outgoing or B's incoming list at edgeIndex,
               // which is 0 unless a tag 26 supplied it. A failed lookup aborts decoding.
               if (adjancentBase && adjancentTop)
               {
                  newVertex = edgeGraph.findAdjancentVertex(vertexA, false, vertexB, true);
		              if (newVertex == -1)
                    throw new Exception(errorPrefix + "1");
	             }
	             else if (adjancentBase)
	             {
		            newVertex = edgeGraph.findAdjancentVertex(vertexA, false, edgeIndex);
		            if (newVertex == -1)
                  throw new Exception(errorPrefix + "2");
               }
	             else if (adjancentTop)
	             {
		            newVertex = edgeGraph.findAdjancentVertex(vertexB, true, edgeIndex);
		            if (newVertex == -1)
                  throw new Exception(errorPrefix + "3");
	             }
	             // Without either flag, the vertex comes from the vertex stream.
	             if (newVertex == -1)
                 newVertex = decodeVertex();
                 break;
               // Opcode 8 mirrors opcode 0: it optionally stacks C->B and rotates (A, B, C) to (C,
               // A, B). The lookups swap the roles of A's outgoing list and B's incoming list.
               case 8:
                  if (toStack)
                  {
                    pushEdge(vertexC, vertexB);
                  }
                  rotateRight();
                  newVertex = -1;
                  if (adjancentBase && adjancentTop)
                  {
                    newVertex = edgeGraph.findAdjancentVertex(vertexB, true, vertexA, false);
		                if (newVertex == -1)
                        throw new Exception(errorPrefix + "4");
                  }
	                else if (adjancentBase)
	                {
		                newVertex = edgeGraph.findAdjancentVertex(vertexB, true, edgeIndex);
		                if (newVertex == -1)
                      throw new Exception(errorPrefix + "5");
	                }
	                else if (adjancentTop)
	                {
		                newVertex = edgeGraph.findAdjancentVertex(vertexA, false, edgeIndex);
		                if (newVertex == -1)
                      throw new Exception(errorPrefix + "6");
	                }
                  if (newVertex == -1)
                    newVertex = decodeVertex();
                  break;
                // Opcode 16 continues from an edge popped off the graph's stack; an empty graph
                // means the stream cannot be decoded.
                case 16:
                  if (edgeGraph.size() == 0)
		                throw new Exception(errorPrefix + "7");
	             // restore the edge
	             restoreEdge();
					     newVertex = -1;
	             if (adjancentBase && adjancentTop)
	             {
		             newVertex = edgeGraph.findAdjancentVertex(vertexA, false, vertexB, true);
		             if (newVertex == -1)
                   throw new Exception(errorPrefix + "8");
	             }
	             else if (adjancentBase)
	             {
		             newVertex = edgeGraph.findAdjancentVertex(vertexA, false, edgeIndex);
		             if (newVertex == -1)
                   throw new Exception(errorPrefix + "9");
	             }
	             else if (adjancentTop)
	             {
		             newVertex = edgeGraph.findAdjancentVertex(vertexB, true, edgeIndex);
		             if (newVertex == -1)
                   throw new Exception(errorPrefix + "10");
	             }
	             if (newVertex == -1)
                   newVertex = decodeVertex();
                }
            }
         
					
            // If we have UV's
            if (hasAttributes)
            {
							// A new triangle reads all three corners of each channel straight into
							// its face.
							if (tag == 24)
							{
							  for (ch = 0; ch < mesh.texturesPerMaterial[material]; ch++)
  							{
                    currentFace.tex0[ch] = decodeAttribute(ch);
                    currentFace.tex1[ch] = decodeAttribute(ch);
                    currentFace.tex2[ch] = decodeAttribute(ch);
                }
							}
              else if (newUV || !attributesEnabled)
              {
                // After tag 27, or with prediction switched off, all three corners are read from
                // the stream.
                for (ch = 0; ch < mesh.texturesPerMaterial[material]; ch++)
  							{
                    cornerAttr0[ch] = decodeAttribute(ch);
                    cornerAttr1[ch] = decodeAttribute(ch);
                    cornerAttr2[ch] = decodeAttribute(ch);
                }
              }
              else
              {
								// Get all of the attributes on the top edge of the triangle
								// first
                                System.arraycopy(cornerAttributes(lastFace, vertexA), 0, cornerAttr1, 0, cornerAttr1.length);
                                // The new face is (B, A, new), so corner 0 takes B's indices and
                                // corner 1 takes A's, both from lastFace. lastFace must contain
                                // both vertices, because cornerAttributes returns null otherwise.
                                System.arraycopy(cornerAttributes(lastFace, vertexB), 0, cornerAttr0, 0, cornerAttr0.length);
                
								if (!adjancentBase && !adjancentTop)
								{
									// no welded vertex is available, so the attributes
									// of the new corner are decoded
									for (ch = 0; 
										ch < mesh.texturesPerMaterial[material]; ch++)
							   	{
                       cornerAttr2[ch] = decodeAttribute(ch);
                    }
	  						}
                else
                {
  							  // we have a welded vertex, so we can get the attributes off the
								  // the compatible UV corner                    
									// pick the first welded vertex, going right.
									tr = -1;
                  // Uses the face stored for edge A->new, otherwise the one for new->B. These
                  // edges are still in the graph because addFace for the new face has not run yet.
                  if (edgeGraph.contains(vertexA, newVertex))
									{
										tr = (int)edgeFaceMap.get( EdgeAdjacency.pack(vertexA, newVertex));
									}
                   	else if (edgeGraph.contains(newVertex, vertexB))
									{
										tr = (int)edgeFaceMap.get( EdgeAdjacency.pack(newVertex, vertexB));
									}
                   	
							   	// copy correct uv's from right side
   							System.arraycopy(
                         cornerAttributes(mesh.faceRecords[tr], newVertex),
                         0, cornerAttr2, 0, cornerAttr2.length);
                    }
                } 
            }
            // New triangles were already added above. Every other opcode adds (B, A, new) here,
            // which removes that face's edges from the graph and resets A, B and C to it.
            if (tag != 24)
            {
              mesh.faceRecords[mesh.offsetA] = currentFace = addFace(
                  vertexB, 
                  vertexA, 
                  newVertex,
                  currentAttribute); 
              mesh.offsetA++;
              if (hasAttributes)
              {
                System.arraycopy(cornerAttr0, 0, currentFace.tex0, 0, cornerAttr0.length);
                System.arraycopy(cornerAttr1, 0, currentFace.tex1, 0, cornerAttr1.length);
                System.arraycopy(cornerAttr2, 0, currentFace.tex2, 0, cornerAttr2.length);
               }
            }

            // lastFace is the reference for predicting the next face's attributes; restoreEdge may
            // replace it with the face behind a popped edge.
            lastFace = currentFace;
         }
    }


    /**
     * Example: (A, B, C) = (1, 2, 3) becomes (2, 3, 1).
     */
    private void rotateLeft()
    {
       int temp = vertexA;
       vertexA = vertexB;
       vertexB = vertexC;
       vertexC = temp;
    }

    /**
     * Example: (A, B, C) = (1, 2, 3) becomes (3, 1, 2).
     */
    private void rotateRight()
    {
       int temp = vertexC;
       vertexC = vertexB;
       vertexB = vertexA;
       vertexA = temp;
    }

    private int faceCount = 0;

    private Face addFace(int v0, int v1, int v2, int smgrIndex) throws Exception
    {
       // Removes the face's directed edges v0->v1, v1->v2 and v2->v0; remove ignores any edge the
       // graph does not hold.
       popEdge(v0, v1);
       popEdge(v1, v2);
       popEdge(v2, v0);
       vertexA = v0;
       vertexB = v1; 
       vertexC = v2;


       // verify against the reference faces when they are present
       if (mesh.testFaces != null)
       {
         // Each testFaces row holds three vertices and an expected group value, indexed by the
         // running faceCount. A mismatch prints both faces and aborts.
         int[] vert = mesh.testFaces[faceCount];
         if (v0 != vert[0] || v1 != vert[1] || v2 != vert[2] 
            || mesh.groupIndices[smgrIndex] != vert[3])
         {
           System.out.println("****************** Fatal Error *************************");
           System.out.println("decoded face " + faceCount + ": " + 
               v0 + " " + v1 + " " + v2 + " " +  smgrIndex);
           System.out.println("encoded face " + faceCount + ": " + vert[0] + " " +
               vert[1] +               " " +  vert[2] + " " + vert[3]);	
           throw new Exception(errorPrefix + "11");
         }
       }
       faceCount++;

       return new Face(v0, v1, v2, smgrIndex, mesh.maxTexturesPerMaterial);
    }

    // reads bits until the prefix table recognises a code
    private int decodeTag(PrefixTable tagTable) throws Exception
    {
        int c, nodeIndex, len, tag;
        c = -1;
        len = tag = nodeIndex = 0;

        BitReader ir = dataReader.getBitStream();

        while (c == -1)
        {
            // Each bit is appended to the code read so far, and decode returns -1 until a code of
            // len bits is complete. Example: bits 1 then 0 query (1, 1) and then (2, 2).
            nodeIndex = (nodeIndex << 1) | ir.readBits(1);
            len++;
            tag = tagTable.decode(nodeIndex, len);
            c = tag;
        }
        return tag;
    }

    private int decodeVertex() throws Exception
    {
        int nv = -1, tag, x, y, z, backRef;

        tag = decodeTag(vertexTagModel);
        
        switch (tag)
        {
            case 0:
                // parallelogram prediction
                nv = decodeParallelVertex();
                break;
            case 1:
                // delta from vertex a
                nv = decodeDeltaFromVertex(vertexA);
                break; 
            case 2:
                // delta from vertex b
                nv = decodeDeltaFromVertex(vertexB); 
                break;
            case 3:
                // absolute coordinates
                x = dataReader.decodeData(true);
                y = dataReader.decodeData(true);
                z = dataReader.decodeData(true);
                nv = addVertex(x, y, z);
                break;
            case 4:
                // explicit vertex index
                nv = dataReader.decodeLongData(wideIndices);
                break;
            case 5:
                // back reference to an earlier vertex
                backRef = dataReader.decodeLongData(wideIndices);    
                // Back references count backwards from the newest vertex: with offsetB 10, backRef
                // 0 gives 9 and backRef 2 gives 7.
                nv = mesh.offsetB - backRef - 1;
                break;
            default:
                throw new Exception("Error in vertex tag decoding");
        }

        return nv;
    }
    
    private int decodeAttribute(int ch) throws Exception
    {
        int nv = -1, tag, x, y, backRef;

        tag = decodeTag(vertexTagModel);
        
        switch (tag)
        {
            case 0:
                // parallelogram prediction
                nv = decodeParallelTexCoord(ch);
                break;
            case 1:
                // delta from the texture coordinate at vertex a
                nv = decodeTexCoordDelta(cornerAttributes(lastFace, vertexA)[ch]); 
                break; 
            case 2:
                // delta from the texture coordinate at vertex b
                nv = decodeTexCoordDelta(cornerAttributes(lastFace, vertexB)[ch]); 
                break;
            case 3:
                // absolute coordinates
                x = dataReader.decodeData(true);
                y = dataReader.decodeData(true);
                nv = addTexVertex(x, y);
                break;
            case 4:
                // explicit texture coordinate index
                nv = dataReader.decodeLongData(wideIndices);
                break;
            case 5:
                // back reference to an earlier texture coordinate
                backRef = dataReader.decodeLongData(wideIndices);    
                // Counts back from the newest texture coordinate, in the same way as vertex back
                // references.
                nv = mesh.offsetC - backRef - 1;
                break;
            default:
                throw new Exception("Error in TVertex tag decoding");
        }
         
        return nv;
    }
    
    private int decodeDeltaFromVertex(int nv) throws Exception
    {
        int x,y,z,dX,dY,dZ;
        dX = dataReader.decodeData(true);
        dY = dataReader.decodeData(true);
        dZ = dataReader.decodeData(true);
        // The deltas are added to the base vertex's quantized coordinates, and the sum is stored
        // as a new vertex.
        Vertex base = mesh.vertexRecords[nv];
        x = base.qx + dX;
        y = base.qy + dY ;
        z = base.qz + dZ;
        return addVertex(x,y,z);
    }

    private int decodeTexCoordDelta(int nv) throws Exception
    {
        int u, v, dU, dV;
        dU = dataReader.decodeData(true);
        dV = dataReader.decodeData(true);
        TexCoord base = mesh.uvRecords[nv];
        u = base.qu + dU;
        v = base.qv + dV;
        return addTexVertex(u, v);
    }

    private int decodeParallelVertex() throws Exception
    {
        int x,y,z,dX,dY,dZ;
        dX = dataReader.decodeData(true);
        dY = dataReader.decodeData(true);
        dZ = dataReader.decodeData(true);
        Vertex first = mesh.vertexRecords[vertexA];
        Vertex second = mesh.vertexRecords[vertexB];
        Vertex third = mesh.vertexRecords[vertexC];

        // Parallelogram prediction A + B - C plus the residual. For qx values 10, 20 and 12 with
        // dX -1, x is 17.
        x = dX + (first.qx + second.qx - third.qx);
        y = dY + (first.qy + second.qy - third.qy);
        z = dZ + (first.qz + second.qz - third.qz);
        return addVertex(x,y,z);
    }

    private int decodeParallelTexCoord(int ch) throws Exception
    {
        int u, v, dU, dV;
        dU = dataReader.decodeData(true);
        dV = dataReader.decodeData(true);
        // All three reference coordinates come from lastFace's corners at A, B and C, so lastFace
        // must contain all three vertices.
        TexCoord first = mesh.uvRecords[cornerAttributes(lastFace, vertexA)[ch]];
        TexCoord second = mesh.uvRecords[cornerAttributes(lastFace, vertexB)[ch]];
        TexCoord third = mesh.uvRecords[cornerAttributes(lastFace, vertexC)[ch]];
        
        u = dU + (first.qu + second.qu - third.qu);
        v = dV + (first.qv + second.qv - third.qv);
		return addTexVertex(u, v);
    }
   
    private int addVertex(int x, int y, int z)
    {
        Vertex vertex = new Vertex(x, y, z);
        quantizeVertex(vertex);
        // Returns the slot just filled. offsetB then advances, which shifts every later back
        // reference by one.
        int nv = mesh.offsetB;
        mesh.vertexRecords[mesh.offsetB++] = vertex;
        return nv;
    }

    private int addTexVertex(int u, int v)
    {
        TexCoord texCoord = new TexCoord(u, v);
        quantizeTexCoord(texCoord);
        int nv = mesh.offsetC;
        mesh.uvRecords[mesh.offsetC++] = texCoord;
        return nv;
    }

    private void quantizeVertex(Vertex vertex)
    {
        int n;
        // Each axis adds half the step count to the centred value, then maps the result linearly
        // across a range given by two of the mesh's bounds fields, divided by the step count.
        n = vertex.qx + mesh.xyzQuantization[0] / 2;
        vertex.x = mesh.minX + n * (mesh.minY - mesh.minX) / mesh.xyzQuantization[0];
        n = vertex.qy + mesh.xyzQuantization[1] / 2;
        vertex.y = mesh.minZ + n * (mesh.maxX - mesh.minZ) / mesh.xyzQuantization[1];
        n = vertex.qz + mesh.xyzQuantization[2] / 2;
        vertex.z = mesh.maxY + n * (mesh.maxZ - mesh.maxY) / mesh.xyzQuantization[2]; 
    }

    private void quantizeTexCoord(TexCoord texCoord)
    {
        int n;
        // Example: with uvQuantization 1024, qu -512 gives u 0.0 and qu 0 gives 0.5.
        n = texCoord.qu + mesh.uvQuantization / 2;
        texCoord.u = (float)n / (float)mesh.uvQuantization;
        n = texCoord.qv + mesh.uvQuantization / 2;
        texCoord.v = (float)n / (float)mesh.uvQuantization;
    }



	/**
	 * Returns the face's per-channel texture indices at the corner holding vertex, or null if
	 * vertex is not in the face.
	 */
	int[] cornerAttributes(Face face, int vertex)
	{
		if (face.v0 == vertex)
			return face.tex0;
		if (face.v1 == vertex)
			return face.tex1;
		if (face.v2 == vertex)
			return face.tex2;
      return null;
	}


	/**
	 * Returns the face's vertex that is neither v0 nor v1, or -1 if there is none.
	 */
	int thirdVertex(Face face, int v0, int v1)
	{
		if (face.v0 != v0 && face.v0 != v1) return face.v0;
		if (face.v1 != v0 && face.v1 != v1) return face.v1;
		if (face.v2 != v0 && face.v2 != v1) return face.v2;
		return -1;
	}

  private boolean pendingFlag = false;

	private void pushEdge(int n0, int n1)
  {
    // In every call from decode, offsetA - 1 is the most recently stored face, which is the
    // triangle this edge belongs to.
    long edge = ((long)n0 << 32) | (long)n1;
    edgeGraph.add(edge);
    if (hasAttributes)
    {
      edgeFaceMap.put( edge, mesh.offsetA - 1);
    }  
  }

	private void popEdge(int n0, int n1)
  {
    long edge = ((long)n0 << 32) | (long)n1;
    edgeGraph.remove(edge);
    if (hasAttributes)
    {
    }
  } 

 
	private void restoreEdge() 				
	{
		long edge = edgeGraph.pop();		
    // The source becomes B and the target becomes A. The face later added as (B, A, new) contains
    // this directed edge, while the face that pushed it holds the edge reversed.
    vertexB = (int)((edge >> 32)& 0xffffffff);
    vertexA = (int)(edge& 0xffffffff);
    if (hasAttributes)
    {
      // Finds the face that pushed the edge, rotates it to that edge and takes its third vertex as
      // C, which restores the triangle for prediction. The map entry is dropped because the edge
      // is now consumed.
      int prevFaceNo = (int)edgeFaceMap.get( edge);
			Face prevFace = mesh.faceRecords[prevFaceNo];
			lastFace = prevFace.rotateToEdge(vertexA, vertexB);
			vertexC = thirdVertex(prevFace, vertexA, vertexB);
			edgeFaceMap.remove(edge);
    }
	}
}
