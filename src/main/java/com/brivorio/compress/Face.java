/*
 * Holds one triangle as three vertex indices, a smoothing-group index and a material number, plus
 * an array of texture indices for each corner with one slot per texture layer.
 */
package com.brivorio.compress;

public class Face {
	int v0, v1, v2, smgrIndex;
	int[] tex0, tex1, tex2;
	int material;
	boolean marked;
	
	Face() {
		
	}
	
	Face(int v0, int v1, int v2, int smgrIndex) {
		this(v0, v1, v2, smgrIndex, 0);
	}
	
	Face(int v0, int v1, int v2, int smgrIndex, int textureCount) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
		this.smgrIndex = smgrIndex;
		
		if (textureCount > 0) {
			tex0 = new int[textureCount];
			tex1 = new int[textureCount];
			tex2 = new int[textureCount];
		}
	}
	
	/**
	 * Rotates the corners cyclically so that from and to come first, and moves the texture arrays
	 * along with them: (4,7,9) with edge 7→9 gives (7,9,4). A reversed edge gives null, and
	 * smgrIndex is left at 0.
	 */
	Face rotateToEdge(int from, int to) {
		Face rotated = new Face();
		
		rotated.material = this.material; // material is carried over unchanged
		
		if (from == v0 && to == v1) {
			rotated.v0 = v0;
			rotated.v1 = v1;
			rotated.v2 = v2;
			rotated.tex0 = tex0;
			rotated.tex1 = tex1;
			rotated.tex2 = tex2;
			return rotated;
		}
		
		if (from == v1 && to == v2) {
			rotated.v0 = v1;
			rotated.v1 = v2;
			rotated.v2 = v0;
			rotated.tex0 = tex1;
			rotated.tex1 = tex2;
			rotated.tex2 = tex0;
			return rotated;
		}
		
		if (from == v2 && to == v0) {
			rotated.v0 = v2;
			rotated.v1 = v0;
			rotated.v2 = v1;
			rotated.tex0 = tex2;
			rotated.tex1 = tex0;
			rotated.tex2 = tex1;
			return rotated;
		}
		
		return null;
	}
	
	/**
	 * Returns null when v is not one of the corners.
	 */
	public int[] getTV(int v) {
		if (v0 == v)
			return tex0;
		if (v1 == v)
			return tex1;
		if (v2 == v)
			return tex2;
		return null;
	}
}
