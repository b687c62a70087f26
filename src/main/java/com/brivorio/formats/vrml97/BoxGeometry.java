/*
 * Builds indexed triangle data for an axis-aligned box centred on the origin, taking its three
 * edge lengths from the size field of the object passed to the constructor. The constructor fills
 * all three arrays: it writes eight corner positions, then twelve triangles (two per box face)
 * that refer to those corners by index. Each triangle is also tagged with a bit that identifies
 * its box face.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.b5;

public class BoxGeometry {
	int triangleCount = 12;
	/**
	 * Four ints per triangle: three corner indices followed by a -1 terminator, giving 12*4 = 48
	 * entries.
	 */
	int [] indices = new int [triangleCount*4];
	int vertexCount = 8;
	float [] coords = new float [vertexCount*3];
	/**
	 * One entry per triangle, holding a single bit per box face (1, 2, 4, 8, 16, 32), so both
	 * triangles of a face share the same bit.
	 */
	int [] faceMasks = new int [triangleCount];
	
	/**
	 * Box geometry. 8 vertices, 6 faces, 12 triangles => 48 indices.
	 */
	public BoxGeometry (b5 box)
	{
		// Each size component is halved so that the box spans -x..x, for example size 2 gives a
		// half-extent of 1.
		float x = 0.5f * box.size.getValue()[0];
		float y = 0.5f * box.size.getValue()[1];
		float z = 0.5f * box.size.getValue()[2];
		int fcnt = 0;
		int scnt = 0;
		
		// The bits of a corner's index select its signs: bit 0 gives +x, bit 1 gives +z and bit 2
		// gives +y. For example, corner 5 (binary 101) is at (x, y, -z).
		coords[3*0+0] = -x;
		coords[3*1+0] =  x;
		coords[3*2+0] = -x;
		coords[3*3+0] =  x;
		coords[3*4+0] = -x;
		coords[3*5+0] =  x;
		coords[3*6+0] = -x;
		coords[3*7+0] =  x;
		
		coords[3*0+1] = -y;
		coords[3*1+1] = -y;
		coords[3*2+1] = -y;
		coords[3*3+1] = -y;
		coords[3*4+1] =  y;
		coords[3*5+1] =  y;
		coords[3*6+1] =  y;
		coords[3*7+1] =  y;
		
		coords[3*0+2] = -z;
		coords[3*1+2] = -z;
		coords[3*2+2] =  z;
		coords[3*3+2] =  z;
		coords[3*4+2] = -z;
		coords[3*5+2] = -z;
		coords[3*6+2] =  z;
		coords[3*7+2] =  z;
		
		// -y
		faceMasks[scnt++] = 1;
		indices[fcnt++] = 0;
		indices[fcnt++] = 1;
		indices[fcnt++] = 2;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 1;
		indices[fcnt++] = 1;
		indices[fcnt++] = 3;
		indices[fcnt++] = 2;
		indices[fcnt++] = -1;
		
		// -z
		faceMasks[scnt++] = 2;
		indices[fcnt++] = 0;
		indices[fcnt++] = 4;
		indices[fcnt++] = 1;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 2;
		indices[fcnt++] = 1;
		indices[fcnt++] = 4;
		indices[fcnt++] = 5;
		indices[fcnt++] = -1;
		
		// +x
		faceMasks[scnt++] = 4;
		indices[fcnt++] = 1;
		indices[fcnt++] = 5;
		indices[fcnt++] = 3;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 4;
		indices[fcnt++] = 3;
		indices[fcnt++] = 5;
		indices[fcnt++] = 7;
		indices[fcnt++] = -1;
		
		// +z
		faceMasks[scnt++] = 8;
		indices[fcnt++] = 2;
		indices[fcnt++] = 3;
		indices[fcnt++] = 7;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 8;
		indices[fcnt++] = 2;
		indices[fcnt++] = 7;
		indices[fcnt++] = 6;
		indices[fcnt++] = -1;
		
		// -x
		faceMasks[scnt++] = 16;
		indices[fcnt++] = 0;
		indices[fcnt++] = 2;
		indices[fcnt++] = 6;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 16;
		indices[fcnt++] = 0;
		indices[fcnt++] = 6;
		indices[fcnt++] = 4;
		indices[fcnt++] = -1;
		
		// +y
		faceMasks[scnt++] = 32;
		indices[fcnt++] = 4;
		indices[fcnt++] = 6;
		indices[fcnt++] = 5;
		indices[fcnt++] = -1;
		
		faceMasks[scnt++] = 32;
		indices[fcnt++] = 5;
		indices[fcnt++] = 6;
		indices[fcnt++] = 7;
		indices[fcnt++] = -1;
	}
}
