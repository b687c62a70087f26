/*
 * Merges texture coordinates that quantize to the same pair. It rewrites the face array's texture
 * slots in place to index a compact list of unique coordinates, which weld returns in first-use
 * order.
 */
package com.brivorio.compress;

public class UvWelder {

	private float[] uvs;
	private int[] faces;
	private int ord;
	private int qUV;
	private IntPairLongMap welder; // map from a uv pair to an index in the compressed array
	private IntList uniqueIndices;
	
	public UvWelder(float[] uv, int[] face, int ord, int qUV) {
		uvs = uv;
		faces = face;
		this.ord = ord;
		this.qUV = qUV;
		welder = new IntPairLongMap(uv.length);
		uniqueIndices = new IntList(uv.length/2);
	}

	public float[] weld() {
		int nFaces = faces.length / ord;
		int uniqueCount = 0;
		for (int faceIdx = 0; faceIdx < nFaces; ++ faceIdx) {
			// Slots 3 to ord-2 hold texture indices. The first coordinate to reach a quantized
			// pair gets the next uniqueCount and is remembered; later ones with that pair reuse
			// its index.
			for (int corner = 3; corner < ord-1; ++corner) {
				int texIndex = faces[faceIdx*ord + corner];
				float u = uvs[2*texIndex];
				float v = uvs[2*texIndex+1];
				
				int qu = Mesh.quantize(null, u, qUV);
				int qv = Mesh.quantize(null, v, qUV);
				
				qu += 1000000;
				qv += 1000000;
				long key = welder.get(qu, qv);
				if (key == -1) {
					welder.put(qu, qv, 0, uniqueCount);
					uniqueIndices.add(texIndex);
					key = uniqueCount++;
				}
				faces[faceIdx*ord + corner] = (int)key;
			}
		}

		int count = uniqueIndices.length;
		float[] weldedUV = new float[2*count];
		for (int k = 0, out = 0; k < count; ++k) {
			int texIndex = uniqueIndices.element[k];
			weldedUV[out++] = uvs[2*texIndex];
			weldedUV[out++] = uvs[2*texIndex+1];
		}
		
		return weldedUV;
	}
}
