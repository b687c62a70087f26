/*
 * Holds one position, its quantized form and its source index.
 */
package com.brivorio.compress;

public class Vertex {
	float x, y, z;
	int qx, qy, qz;
	int index;
	
	public Vertex() {
		
	}
	
	public Vertex(int qx, int qy, int qz) {
		this.qx = qx;
		this.qy = qy;
		this.qz = qz;
	}
}
