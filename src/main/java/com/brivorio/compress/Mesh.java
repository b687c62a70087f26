/*
 * Turns flat input arrays into quantized vertex, texture-coordinate and face records for the
 * encoder. The constructor welds texture coordinates, rewriting texture slots in the shared face
 * array. process must then run once, and its order matters: bounds come before vertices because
 * quantization needs them, and vertices come before faces because degenerate detection compares
 * quantized positions. Faces that collapse are dropped and their vertices remapped. Every
 * quantization widens minQuant and maxQuant, which maxEncodedValue reports together with the
 * smoothing-group count.
 */
package com.brivorio.compress;

public class Mesh {
	final boolean hasTextures;
	int vertexCount;
	private int faceCount;
	int materialCount;
	int tVertexCount;
	float[] vertices;
	float[] uvs;
	int[] faceIndices;
	int[] faceCountPerMaterial;
	int textureCount;
	int[] nTextPerMaterial;
	int[] qXYZ;
	int qUV;
    Vertex[] vertexData;
    TexCoord[] uvData;
    Face[] faceData;
    
    final int componentCount;
    final int indexStride;
    
    /**
     * Distinct smoothing-group masks, indexed by Face.smgrIndex; the constructor places mask 0 at
     * index 0.
     */
    IntList smgrs = new IntList();
    private int degenerateCount;
    /**
     * Maps each input vertex index to the vertex it stands for; this is the identity until
     * buildFaces merges vertices that quantize to the same point.
     */
    int[] vertexRemap;
    int[] uvRemap;

    int reservedW = 0;
	int reservedX = 0;

	float minX, maxX, minY, maxY, minZ, maxZ;
	
	/**
	 * Smallest and largest quantized value seen across all vertex and UV components; they start
	 * inverted so the first value sets both.
	 */
	int minQuant = Integer.MAX_VALUE;
	int maxQuant = -Integer.MAX_VALUE;
	
	/**
	 * Each face takes ord ints: three vertex indices, three texture indices per texture layer, and
	 * the smoothing-group mask in the last slot. textureCount is the largest per-material layer
	 * count, so a null or all-zero nTextPerMaterial turns textures off.
	 */
	public Mesh(int[] nTextPerMaterial, float[] vert, float[] uv, int[] face, int[] mat, int[] qXYZ, int qUV, int ord) {
		this.nTextPerMaterial = nTextPerMaterial;
		int maxT = 0;
		if (nTextPerMaterial != null)
			for (int j = 0; j < nTextPerMaterial.length; ++j) {
				if(nTextPerMaterial[j] > maxT)
					maxT = nTextPerMaterial[j];
			}
		this.textureCount = maxT;
		hasTextures = textureCount > 0;
		
		componentCount = 3; // number of numbers per vertex in the vertices array
		indexStride = ord; // number of ints per face in the face array

		vertexCount = vert.length / componentCount;
		faceCount = face.length / indexStride;
		materialCount = mat.length;
		if (hasTextures) {
			// Welding rewrites the texture slots of face in place, so uv and tVertexCount then
			// cover only the unique quantized coordinates.
			UvWelder uvWelder = new UvWelder(uv, face, ord, qUV);
			uv = uvWelder.weld();
			tVertexCount = uv.length / 2;
		}
		
		vertices = vert;
		uvs = uv;
		faceIndices = face;
		faceCountPerMaterial = mat;
		this.qXYZ = qXYZ;
		this.qUV = qUV;
		
		smgrs.add(0);
		
	}

	void process() throws Exception {

		computeBounds();
		buildVertices();
		buildFaces();
		if (hasTextures) {
			buildUvs();
		}
	}
	
	/**
	 * Example: quantized values from -512 to 511 with 3 smoothing groups give 1023; the group
	 * count is used only when it is larger.
	 */
	public int maxEncodedValue() {
		int range = Math.abs(maxQuant - minQuant);
		if (range < smgrs.length)
			range = smgrs.length;
		return range;
	}

	public int getFacesNumber() {
		return faceCount;
	}

	public int getVerticesNumber() {
		return vertexCount;
	}

	public int getTVerticesNumber() {
		return tVertexCount;
	}

	private void computeBounds() {
		Vertex vertex = new Vertex();
		minZ = minY = minX = Float.MAX_VALUE;
		maxZ = maxY = maxX = -Float.MAX_VALUE;

		for (int vi = 0; vi < vertexCount; vi++) {
			readVertexInto(vi, vertex);

			if (vertex.x < minX)
				minX = vertex.x;
			if (vertex.x > maxX)
				maxX = vertex.x;
			if (vertex.y < minY)
				minY = vertex.y;
			if (vertex.y > maxY)
				maxY = vertex.y;
			if (vertex.z < minZ)
				minZ = vertex.z;
			if (vertex.z > maxZ)
				maxZ = vertex.z;
		}
	}

	private void buildVertices() {
		vertexData = new Vertex[vertexCount];
		vertexRemap = new int[vertexCount];

		for (int vi = 0; vi < vertexCount; vi++) {
			vertexData[vi] = buildVertex(vi);
			vertexRemap[vi] = vi;
		}
	}
	
	private void buildUvs() {
		uvData = new TexCoord[tVertexCount];
		uvRemap = new int[tVertexCount];

		for (int ti = 0; ti < tVertexCount; ti++) {
			uvData[ti] = buildUv(ti);
			uvRemap[ti] = ti;
		}
	}

	int duplicateVertexFaces = 0;
	int degenerateAllEdges = 0;
	int degenerateBC = 0;
	int degenerateAB = 0;
	int degenerateCA = 0;
	int degenerateBA = 0;
	/**
	 * Walks faces material by material and copies survivors, in order, to the front of faceData. A
	 * face whose corners differ but quantize to the same point is dropped after its later corner
	 * is remapped to an earlier one; this rewrites faces already accepted and, through
	 * readFaceInto, faces read later. Example: in face (5,7,9), if 9 quantizes like 7,
	 * vertexRemap[9] becomes 7 and that material's count drops by one.
	 */
	private void buildFaces() {
		faceData = new Face[faceCount];

		int outFace = 0;
		int inFace = 0;
		degenerateCount = 0;
		for (int matNo = 0; matNo < materialCount; ++matNo) {
			final int nmat = faceCountPerMaterial[matNo];
			for (int faceInMaterial = 0; faceInMaterial < nmat; ++faceInMaterial) {
				boolean degenerate = false;
				Face face = readFace(inFace++);
				// Indices are already remapped here, so corners merged by an earlier face can make
				// this face degenerate.
				if (face.v0 == face.v1 || face.v1 == face.v2 || face.v0 == face.v2) {
					++duplicateVertexFaces;
					degenerate = true;
				} else { // also detect edges that are degenerate in the quantized space
					final int nv0 = face.v0;
					final int nv1 = face.v1;
					final int nv2 = face.v2;
					if (sameQuantizedPosition(nv1, nv0) && sameQuantizedPosition(nv2, nv0)) {
						replaceVertexIndex(outFace, nv1, nv0);
						replaceVertexIndex(outFace, nv2, nv0);
						++degenerateAllEdges;
						degenerate = true;
					} else if (sameQuantizedPosition(nv2, nv1)) {
						replaceVertexIndex(outFace, nv2, nv1);
						++degenerateBC;
						degenerate = true;
					} else if (sameQuantizedPosition(nv2, nv0)) {
						replaceVertexIndex(outFace, nv2, nv0);
						++degenerateCA;
						degenerate = true;
					} else if (sameQuantizedPosition(nv1, nv0)) {
						replaceVertexIndex(outFace, nv1, nv0);
						++degenerateBA;
						degenerate = true;
					}
				}
				if (!degenerate) {
					faceData[outFace] = face;
					faceData[outFace].material = matNo;
					++outFace;
				} else {
					--faceCountPerMaterial[matNo];
					++degenerateCount;
				}
			}
		}
		// faceData keeps its original length, and the slots from faceCount onward stay null.
		faceCount -= degenerateCount;
	}

	private boolean sameQuantizedPosition (int nv0, int nv1) {
		Vertex vertex0 = vertexData[vertexRemap[nv0]];
		Vertex vertex1 = vertexData[vertexRemap[nv1]];
		return vertex0.qx == vertex1.qx && vertex0.qy == vertex1.qy && vertex0.qz == vertex1.qz;
	}
	
	private boolean isCollinear (int nv0, int nv1, int nv2) {
		Vertex vertex0 = vertexData[vertexRemap[nv0]];
		Vertex vertex1 = vertexData[vertexRemap[nv1]];
		Vertex vertex2 = vertexData[vertexRemap[nv2]];
		int v0x = vertex0.qx - vertex2.qx;
		int v0y = vertex0.qy - vertex2.qy;
		int v0z = vertex0.qz - vertex2.qz;
		int v1x = vertex1.qx - vertex2.qx;
		int v1y = vertex1.qy - vertex2.qy;
		int v1z = vertex1.qz - vertex2.qz;
		int prod = v0x * v1x + v0y * v1y + v0z + v1z;
		int l0 = (v0x * v0x) + (v0y * v0y) + (v0z * v0z);
		int l1 = (v1x * v1x) + (v1y * v1y) + (v1z * v1z);
		return prod * prod == l0 * l1;
	}

	/**
	 * Only faces already accepted, below faceLimit, are rewritten here; faces not yet read pick up
	 * the change when readFaceInto maps their indices.
	 */
	private void replaceVertexIndex(int faceLimit, int replaceFrom, int replaceTo) {
		vertexRemap[replaceFrom] = replaceTo;

		// This is slow, but there shouldn't be
		// too many degenerate faces.
		for (int j = 0; j < faceLimit; j++) {
			if (faceData[j].v0 == replaceFrom)
				faceData[j].v0 = replaceTo;
			if (faceData[j].v1 == replaceFrom)
				faceData[j].v1 = replaceTo;
			if (faceData[j].v2 == replaceFrom)
				faceData[j].v2 = replaceTo;
		}
	}

	Face readFace(int faceIndex) {
		Face face = new Face();
		readFaceInto(faceIndex, face);
		return face;
	}

	/**
	 * Reuses the texture arrays of face when they exist. The mask is looked up in smgrs and
	 * appended if it is new, so indices follow first appearance: masks 0, 6, 0, 2 give indices 0,
	 * 1, 0, 2.
	 */
	void readFaceInto(int faceIndex, Face face) {
		int base = indexStride * faceIndex;
		int base0 = base;
		int smgrMask = 0;
		try {
			face.v0 = vertexRemap[faceIndices[base++]];
			face.v1 = vertexRemap[faceIndices[base++]];
			face.v2 = vertexRemap[faceIndices[base++]];
			smgrMask = faceIndices[base0+indexStride-1];
		} catch(ArrayIndexOutOfBoundsException e) {
			System.out.println("faces.length="+faceIndices.length);
			System.out.println("base0="+base0);
			e.printStackTrace(System.out);
		}
		
		int smgrIndex = smgrs.indexOf(smgrMask);
		if (smgrIndex == -1) {
			smgrIndex = smgrs.length;
			smgrs.add(smgrMask);
		}
		face.smgrIndex = smgrIndex;
		
		if (hasTextures) {
			if (face.tex0 == null) {
				face.tex0 = new int[textureCount];
				face.tex1 = new int[textureCount];
				face.tex2 = new int[textureCount];
			}
			for (int t = 0; t < textureCount; ++t) {
				face.tex0[t] = faceIndices[base+3*t];
				if (face.tex0[t] < 0) {
					System.out.println("!!!!!!!!!! texture index <0");
				}
				face.tex1[t] = faceIndices[base+3*t+1];
				if (face.tex1[t] < 0) {
					System.out.println("!!!!!!!!!! texture index <0");
				}
				face.tex2[t] = faceIndices[base+3*t+2];
				if (face.tex2[t] < 0) {
					System.out.println("!!!!!!!!!! texture index <0");
				}
			}
		}
	}

	Vertex buildVertex(int vertexIndex) {
		Vertex vertex = new Vertex();
		readVertexInto(vertexIndex, vertex);
		vertex.index = vertexIndex;
		quantizeVertex(vertex);

		return vertex;
	}

	void readVertexInto(int vertexIndex, Vertex vertex) {
		vertex.x = vertices[componentCount * vertexIndex];
		vertex.y = vertices[componentCount * vertexIndex + 1];
		vertex.z = vertices[componentCount * vertexIndex + 2];
	}

	private void quantizeVertex(Vertex vertex) {
		vertex.qx = quantizeInRange(this, vertex.x, minX, maxX, qXYZ[0]);
		vertex.qy = quantizeInRange(this, vertex.y, minY, maxY, qXYZ[1]);
		vertex.qz = quantizeInRange(this, vertex.z, minZ, maxZ, qXYZ[2]);
	}

	TexCoord buildUv(int uvIndex) {
		TexCoord uv = new TexCoord();
		readUvInto(uvIndex, uv);
		uv.index = uvIndex;
		quantizeUv(uv);

		return uv;
	}

	/**
	 * Each component is clamped to [-1000, 1000]; NaN fails both comparisons, so it is replaced by
	 * 1 separately.
	 */
	void readUvInto(int uvIndex, TexCoord uv) {
		uv.u = uvs[2 * uvIndex];
		if (uv.u > 1000) uv.u = 1000;
		if (uv.u < -1000) uv.u = -1000;
		if (Float.isNaN(uv.u)) uv.u = 1;
		uv.v = uvs[2 * uvIndex + 1];
		if (uv.v > 1000) uv.v = 1000;
		if (uv.v < -1000) uv.v = -1000;
		if (Float.isNaN(uv.v)) uv.v = 1;
	}

	/**
	 * UV components use the fixed range 0..1 and also widen minQuant and maxQuant.
	 */
	private void quantizeUv(TexCoord uv) {
		uv.qu = quantize(this, uv.u, qUV);
		uv.qv = quantize(this, uv.v, qUV);
	}

	static int quantize(Mesh mesh, float v, int q) {
		return quantizeInRange(mesh, v, 0f, 1f, q);
	}
	
	/**
	 * Normalizes v over min..max, scales by q, adds ±0.5 by the sign of v, truncates and recenters
	 * by q/2. Example with q=1024 and non-negative values: v=min gives 0.5, then 0-512=-512; v=max
	 * gives 1024.5, then 1024-512=512. If min equals max, 0/0 is NaN, the cast gives 0, and the
	 * result is -q/2. A null mesh skips range tracking.
	 */
	static int quantizeInRange(Mesh mesh, float v, float min, float max, int q) {
		float shift = 0.5f;
		if (v < 0)
			shift = -shift;
		float scaled = ((v - min) / (max - min)) * q + shift;
		int qv = (int) scaled - q/2;
		
		if (mesh != null) {
		if (qv < mesh.minQuant)
			mesh.minQuant = qv;
		if (qv > mesh.maxQuant)
			mesh.maxQuant = qv;
		}
		
		return qv;
	}
}
