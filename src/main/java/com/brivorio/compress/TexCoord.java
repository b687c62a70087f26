/*
 * Holds one texture coordinate, its quantized form and its source index.
 */
package com.brivorio.compress;

public class TexCoord {
	float u, v;
	int qu, qv;
	int index;
	
	public TexCoord() {
		
	}
	
	public TexCoord(int qu, int qv) {
		this.qu = qu;
		this.qv = qv;
	}
}
