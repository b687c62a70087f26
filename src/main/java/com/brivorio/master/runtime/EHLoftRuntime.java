/*
 * Generates a tube mesh that follows a cubic Hermite curve from this object to a target object.
 * initEHLoft fixes the ring profile, the triangle index layout and the buffer sizes, and it must
 * run before update. update rebuilds vertices, normals and texture coordinates only when the
 * target's matrix, taken relative to this object, has changed since the last build. Each rebuild
 * makes two passes along the curve: the first measures lengths and the twist needed to meet the
 * target's frame, and the second spreads that twist over the segments and writes the rings.
 */
package com.brivorio.master.runtime;

public class EHLoftRuntime extends ObjectRuntime {
	
	public ObjectRuntime target;
	public float sourceWeight, targetWeight;
	public int segmentsLong, segmentsAround;
	public float radius, flatten, texP, texD;
	public MaterialRuntime material;
	
	float[] ringXY, ringNormals, ringU, spareFloats, extraFloats, reserveFloats;
	int[] scratchInts;
	/**
	 * These two 12-float buffers are swapped on each rebuild, so the newest matrix is kept without
	 * allocating.
	 */
	float[] lastMatrix = new float[3*4];
	float[] currentMatrix = new float[3*4];
	
	public float[] segmentLength;

	public void initEHLoft(
		ObjectRuntime target,
		float sourceWeight, 
		float targetWeight,
		int segmentsLong, 
		int segmentsAround,
		float radius, 
		float flatten,
		float texP,
		float texD,
		MaterialRuntime material) {

		this.target = target;
		this.sourceWeight = sourceWeight;
		this.targetWeight = targetWeight;
		// The counts are clamped to at least one segment along the tube and two around it.
		this.segmentsLong = segmentsLong = (segmentsLong > 1 ? segmentsLong : 1);
		this.segmentsAround = segmentsAround = (segmentsAround > 2 ? segmentsAround : 2);
		this.radius = radius;
		this.flatten = flatten;
		this.texP = texP;
		this.texD = texD;
		this.material = material;
		
		segmentLength = new float[this.segmentsLong];
		
		int i, j;
		
		//
		// Build constant ring data:
		//
		ringXY = new float[2*(segmentsAround+1)];
		ringNormals = new float[2*(segmentsAround+1)];
		ringU = new float[segmentsAround+1];

		float ex, ey;
		float fx = 1f, fy = 0f;
		float du, s = 0;
		
		// Each ring point is (cos, flatten*sin) on an ellipse. i runs up to segmentsAround
		// inclusive, so the last point repeats the first and the seam gets its own vertex with U
		// of 1. ringU first collects cumulative chord length, which the next loop scales into the
		// range 0..1.
		for (i = 0; i <= segmentsAround; i++) {
			double cos = Math.cos(2d*Math.PI*i/segmentsAround);
			double sin = Math.sin(2d*Math.PI*i/segmentsAround);
			ex = (float)cos;
			ey = (float)(sin * flatten);
			
			ringXY[i*2 + 0] = ex; 
			ringXY[i*2 + 1] = ey;
			
			du = (float)Math.sqrt((ex - fx)*(ex - fx) + (ey - fy)*(ey - fy));
			s = (ringU[i] = s + du);
			
			fx = ex; fy = ey;

			// (flatten*cos, sin) is perpendicular to the ellipse at (cos, flatten*sin) and is
			// scaled to unit length; with flatten 1 the normal equals the point.
			double up = flatten * cos;
			double t2p = sin;
			double im = 1/Math.sqrt(up*up + t2p*t2p);
			up *= im; t2p *= im;
			ringNormals[i*2 + 0] = (float)up;
			ringNormals[i*2 + 1] = (float)t2p;
		}
		
		for (i = 0; i <= segmentsAround; i++) {
			ringU[i] = ringU[i] / s;
		}
		
		coords = new float[3*(segmentsAround+1)*(segmentsLong+1)];
		normals = new float[3*(segmentsAround+1)*(segmentsLong+1)];
		texCoords = new float[1][3*(segmentsAround+1)*(segmentsLong + 1)];
		// Each triangle takes four ints and each quad two triangles, with q vertices per ring; for
		// example, segmentsAround 2 gives q 3, and the first quad uses 0,1,3 and 1,4,3.
		tris = new int[4*2*(segmentsAround*segmentsLong)];
		int t = 0;
		int q = segmentsAround + 1;
		for (i = 0; i < segmentsLong; i++) {
			for (j = 0; j < segmentsAround; j++) {
				// Two triangles per quad; the fourth slot of each holds the material
				tris[t++] = i*q+j;
				tris[t++] = i*q+j+1;
				tris[t++] = (i+1)*q+j;
				tris[t++] = 0;
				tris[t++] = i*q+j+1;
				tris[t++] = (i+1)*q+j+1;
				tris[t++] = (i+1)*q+j;
				tris[t++] = 0;
			}
		}
		
		//
		// Fail the first comparison test to get things started
		//
		for (i = 0; i < currentMatrix.length; i++)
			lastMatrix[i] = 0f;
	}
	
	public void update(GeometryBuffer geom) {
		if (target == null) return;

		float[] targetMatrix = geom.world4x3[target.index];
		float[] myMatrix = geom.world4x3[this.index];
		float[] computed = currentMatrix;
		
		// These calls fill computed from the target's columns. Offsets 9..11 then serve as the
		// curve's end point, 6..8 as its end direction, and 3..5 and 0..2 as the axes of the end
		// frame.
		MatMath.matMulInverseNP(targetMatrix[0], targetMatrix[1*4 + 0], targetMatrix[2*4 + 0],
			myMatrix, computed, 0);
		MatMath.matMulInverseNP(targetMatrix[0*4+1], targetMatrix[1*4 + 1], targetMatrix[2*4 + 1],
			myMatrix, computed, 3);
		MatMath.matMulInverseNP(targetMatrix[0*4+2], targetMatrix[1*4 + 2], targetMatrix[2*4 + 2],
			myMatrix, computed, 6);
		MatMath.matMulInverse(targetMatrix[0*4+3], targetMatrix[1*4 + 3], targetMatrix[2*4 + 3],
			myMatrix, computed, 9);

		float xp, yp, zp;
		
		// Changes within 1e-5 per element do not trigger a rebuild.
		if (MatMath.nearlyEqual(lastMatrix, computed, 0.00001f))
			return;
		else {
			// Exchange
			currentMatrix = lastMatrix;
			lastMatrix = computed;
		}
			
		//
		// Set the material of every triangle
		//
		int midx = (material == null ? 0 : material.index);
		// null material gives index 0.
		for (int i = 3; i < tris.length; i += 4)
				tris[i] = midx;
		
		double sinAng = 0, cosAng = 0;
		float correction = 0;
		
		// Pass 1 writes no rings and stops at the last step; pass 2 repeats the walk and writes
		// them.
		for (int uPass = 1; uPass <= 2; uPass++) {
		int cc = 0;
		
		float dist = 0;
		
		int j;
		
		float[] vertOut = coords, normOut = normals, texOut = texCoords[0];
		
		float xp2, yp2, zp2;

		float t2, t2p, t3, t3p, h1, h2;
		
		float x = 0, y = 0, z = 0;
		float xl = 0, yl = 0, zl = 0;
		float ux = 0, uy = 1, uz = 0;
		
		for (int pStep = 0; pStep <= segmentsLong; pStep++) {
			t2p = (pStep/(float)segmentsLong); 
			t2 = t2p * t2p;
			t3 = t2*t2p;
			
			//
			// Hermite basis coefficients:
			//
			h1 = -2f * t3 + 3f * t2;
			// With the start at the origin, p(t) = h1*P1 + sourceWeight*h2*(0,0,1) +
			// targetWeight*(t³-t²)*D1, using the standard Hermite bases, so the start tangent is
			// this object's +z.
			h2 = t3 - 2f * t2 + t2p;
			
			xp2 = h1 * computed[9];
			yp2 = h1 * computed[10];
			zp2 = h1 * computed[11] + sourceWeight * h2;
			
			h2 = targetWeight * (t3 - t2);
			
			xp2 += h2 * computed[6];
			yp2 += h2 * computed[7];
			zp2 += h2 * computed[8];
			
			xl = x;
			yl = y;
			zl = z;
			x = xp2;
			y = yp2;
			z = zp2;
			
			issueV1: {
				if (pStep == 0) {
					// Use defaults
					xp = 0; yp = 0; zp = 1;
					// The first ring uses direction +z and u (0,1,0), so the frame below gives r =
					// (1,0,0).
					break issueV1;
				}
							
				xp = x - xl;
				yp = y - yl;
				zp = z - zl;
				
				double dl = Math.sqrt(xp*xp + yp*yp + zp*zp);
				segmentLength[pStep - 1] = (float)dl;
				dist += (float)dl;
								
				if (pStep == segmentsLong) {
					// Don't advance, but have a look at this now:
					if (uPass == 1) {
					
						// atan2 gives the angle of the carried-along u within the target's axes
						// 0..2 and 3..5. Subtracting π/2 means a u already along 3..5 needs no
						// twist, and the remaining angle is split evenly over the segments.
						double desiredAngularCorrection = 
							Math.atan2(ux*computed[3] + uy*computed[4] + uz*computed[5],
							 ux*computed[0] + uy*computed[1] + uz*computed[2]);

						desiredAngularCorrection -= Math.PI/2;
						cosAng = Math.cos(desiredAngularCorrection/segmentsLong);
						sinAng = Math.sin(desiredAngularCorrection/segmentsLong);
						t3p = dist * texD;
						// This rounds the V length to a whole number of repeats; with dist 3.3 and
						// texD 1, correction is -0.3 and the last ring's V is texP + 3.
						correction = Math.round(t3p) - t3p;
						// Last step of the first pass: stop here
						break;
					} else {
						// On pass 2 the last ring takes the target's direction and up vector, so
						// it lines up with the target's frame.
						xp = computed[6];
						yp = computed[7];
						zp = computed[8];
						
						ux = computed[3];
						uy = computed[4];
						uz = computed[5];
					}
				} else {
					float idl = (float)(1/dl);
					xp *= idl; 
					yp *= idl;
					zp *= idl;
				}
			}
			
			//
			// Build an orthogonal frame about the direction: r = u x d
			//
			float rx = uy * zp - yp * uz;
			float ry = uz * xp - zp * ux;
			float rz = ux * yp - xp * uy;
			
			double new_ux, new_uy, new_uz;
			
			// Normalize:
			float im = (float)(1/Math.sqrt(rx*rx + ry*ry + rz*rz));
				
			rx *= im;
			ry *= im;
			rz *= im;
			
			//
			// u (to match r) must complete the right-handed frame:
			//
			ux = yp*rz - ry*zp;
			uy = zp*rx - rz*xp;
			uz = xp*ry - rx*yp;
				
			if (uPass != 1) {
				// Only interior rings are twisted: the first keeps the default frame and the last
				// already matches the target.
				if (pStep > 0 && pStep < segmentsLong) {
					double cosA = cosAng, sinA = sinAng;
					
					// This is the axis–angle rotation matrix about the unit direction for the
					// per-step angle; r is rebuilt from the rotated u.
					double 
						d00 = cosA + xp * xp * (1 - cosA), 
						d10 = xp * yp * (1 - cosA) + zp * sinA, 
						d20 = xp * zp * (1 - cosA) - yp * sinA,
						
						d01 = xp * yp * (1 - cosA) - zp * sinA,
						d11 = cosA + yp * yp * (1 - cosA),
						d21 = yp * zp * (1 - cosA) + xp * sinA,
						
						d02 = xp * zp * (1 - cosA) + yp * sinA,
						d12 = yp * zp * (1 - cosA) - xp * sinA,
						d22 = cosA + zp * zp * (1 - cosA);
					
					
					new_ux = d00 * ux + d10 * uy + d20 * uz;
					new_uy = d01 * ux + d11 * uy + d21 * uz;
					new_uz = d02 * ux + d12 * uy + d22 * uz;
					
					
					ux = (float)new_ux;
					uy = (float)new_uy;
					uz = (float)new_uz;
					
					
					rx = uy * zp - yp * uz;
					ry = uz * xp - zp * ux;
					rz = ux * yp - xp * uy;
				
				}
				
			
				// V grows with arc length times texD, plus texP and correction scaled by how far
				// along the steps this ring is.
				float texV = ((texP + correction)*pStep)/(float)segmentsLong + texD * dist;
	
				//
				// Generate this ring
				//
				for (j = 0; j <= segmentsAround; j++) {
					int ccc;
					// cc counts vertices, so texture coordinates take two floats at 2*cc while
					// positions and normals take three at 3*cc.
					ccc = cc + cc;
					texOut[ccc + 0] = ringU[j];
					texOut[ccc + 1] = texV;
					
					ccc = ccc + cc;
					float xqx = ringXY[(j + j)];
					float xqy = ringXY[(j + j + 1)];
					// Each ring vertex is the curve point plus radius*(r*ex + u*ey).
					vertOut[ccc + 0] = x + radius * (rx * xqx + ux * xqy);
					vertOut[ccc + 1] = y + radius * (ry * xqx + uy * xqy);
					vertOut[ccc + 2] = z + radius * (rz * xqx + uz * xqy);
				
					xqx = ringNormals[(j + j)];
					xqy = ringNormals[(j + j + 1)];
					normOut[ccc + 0] = rx * xqx + ux * xqy;
					normOut[ccc + 1] = ry * xqx + uy * xqy;
					normOut[ccc + 2] = rz * xqx + uz * xqy;

					cc++;
				}
			}
		}
		}
	}
}
