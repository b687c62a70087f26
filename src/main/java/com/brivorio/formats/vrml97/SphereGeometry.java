/*
 * Builds indexed triangle data for a sphere centred on the origin, using the radius of the object
 * passed to the constructor. Points are laid out as the north pole, then 25 rings of 36 points
 * each, then the south pole. In the same pass, each ring is stitched to the ring above it. The
 * first ring is fanned to the north pole and the last ring to the south pole.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.cj;

public class SphereGeometry {
	int triangleCount;
	int [] indices;
	int vertexCount;
	float [] coords;
	int [] faceMasks;
	
	/**
	 * Sphere geometry. LAT*LON+2 vertices, (LAT-1)*LON quadrangles, 2*LON triangles.
	 * x = r*cos(theta)*sin(phi)
	 * y = r*cos(phi)
	 * z = r*sin(theta)*sin(phi)
	 * theta in [-2pi..0], phi in [0..pi]
	 */
	public SphereGeometry (cj sphere)
	{
		final int LAT = 25;
		final int LON = 36;
		// With LAT=25 and LON=36 this gives 72 pole triangles plus 1728 band triangles, 1800 in
		// total, and 902 vertices.
		triangleCount = 2*LON + 2*LON*(LAT-1);
		indices = new int [triangleCount*4];
		vertexCount = 2 + LON*LAT;
		coords = new float [vertexCount*3];
		faceMasks = new int [triangleCount];
		
		float radius = sphere.radius.value;
		int fcnt = 0;
		int scnt = 0;
		int vcnt = 0;
		
		coords[vcnt++] = 0;
		coords[vcnt++] = radius;
		coords[vcnt++] = 0;
		
		for (int lat=0; lat<LAT; lat++)
		{
			// Spacing phi by pi/26 keeps every ring strictly between the poles: ring 0 lies about
			// 6.9 degrees from the top.
			double phi = (lat+1) * Math.PI/(LAT+1);
			float sphi = (float)Math.sin(phi);
			float y = radius * (float)Math.cos(phi);
			// Ring vertices start at index 1 because index 0 is the north pole.
			int base = 1 + lat*LON;
			
			for (int lon=0; lon<LON; lon++)
			{
				double theta = -2*Math.PI*lon/LON;
				float cos = (float)Math.cos(theta);
				float sin = (float)Math.sin(theta);
				float rc = radius*cos*sphi;
				float rs = radius*sin*sphi;
				coords[vcnt++] = rc;
				coords[vcnt++] = y;
				coords[vcnt++] = rs;
				
				// Wraps the last longitude (35) back to 0 to close the ring.
				int nextLon = (lon+1)%LON;
				if (lat==0)
				{
					faceMasks[scnt++] = 1;
					indices[fcnt++] = 0;
					indices[fcnt++] = base + lon;
					indices[fcnt++] = base + nextLon;
					indices[fcnt++] = -1;
				} else
				{
					faceMasks[scnt++] = 1;
					indices[fcnt++] = base + lon;
					indices[fcnt++] = base + nextLon;
					// Subtracting LON refers to the matching vertex on the ring above.
					indices[fcnt++] = base + nextLon - LON;
					indices[fcnt++] = -1;
					
					faceMasks[scnt++] = 1;
					indices[fcnt++] = base + lon;
					indices[fcnt++] = base + nextLon - LON;
					indices[fcnt++] = base + lon - LON;
					indices[fcnt++] = -1;
					
					if (lat==LAT-1)
					{
						faceMasks[scnt++] = 1;
						// The south pole is written only after the loop, but its index, 901, is
						// already fixed by vertexCount.
						indices[fcnt++] = vertexCount-1;
						indices[fcnt++] = base + nextLon;
						indices[fcnt++] = base + lon;
						indices[fcnt++] = -1;
					}
				}
			}
		}
		
		coords[vcnt++] = 0;
		coords[vcnt++] = -radius;
		coords[vcnt++] = 0;
	}
}
