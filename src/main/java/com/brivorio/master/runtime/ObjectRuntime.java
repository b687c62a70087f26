/*
 * Scene-graph node that holds a transform, alpha settings, child nodes and an optional indexed
 * triangle mesh. Setters for position, pivot, orientation and scale clear localCache, so
 * getCurrentLocal4x3 rebuilds the local 4x3 matrix only when it is next asked for. Scene matrices
 * are built by recursing to the root and composing each parent's matrix with the child's local
 * one; sphere billboards keep their local rotation. The table-based initMesh turns face tables
 * into welded vertices: it can compute smoothing-group normals, then merges equal vertices through
 * a Hashtable of VertexTuple keys.
 */
package com.brivorio.master.runtime;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectRuntime {
	public static final int BB_NONE = 0;
	public static final int BB_SPHERE = 1;

	// static information
	public String id;
	public int index = -1;
	public float posX, posY, posZ;
	public float pivX, pivY, pivZ;
	public float oriTh, oriPh, oriPs;
	public int billboardMode = BB_NONE;
	public boolean castShadow = true;
	
	// mutable information
	public float scale = 1; 
	public float editorAlpha = Float.NaN;	// NaN = unset = default; takes precedence over file-based alpha
	public float alpha;	// NaN = use parent's (recursive)
	public PixelFilter filter;
	public boolean writeZAlpha = true;
	public boolean drawLast;
	
	public ObjectRuntime parent;
	public ObjectRuntime [] children;	
	/**
	 * Null means the local matrix is stale; every setter that changes the transform clears it.
	 */
	private float [] localCache;
	/**
	 * Passed to MatMath.to4x3 as the output array and replaced by whatever it returns.
	 */
	private float [] localBuffer = new float [12]; // used as local buffer to minimize allocations
	
	public float [] coords;
	public float [] normals;
	public float [][] texCoords;
	public int [] tris;
	public String meshBinary;
	
	/**
	 * Clearing localCache forces the next matrix request to rebuild from the new values.
	 */
	public void init (String id, ObjectRuntime parent, float x, float y, float z, float th, float ph, float ps, float pivX, float pivY, float pivZ, float alpha) {
		this.id = id;
		this.parent = parent;
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.oriTh = th;
		this.oriPh = ph;
		this.oriPs = ps;
		this.pivX = pivX;
		this.pivY = pivY;
		this.pivZ = pivZ;
		this.alpha = alpha;
		localCache = null;
	}
	
	public void setBillboard (int mode) {
		billboardMode = mode;
	}
	
	public void setCastShadow (boolean cs) {
		castShadow = cs;
	}
	
	/**
	 * Leaves localCache and the transform values as they are.
	 */
	void clearReferences() {
		this.filter = null;
		this.parent = null;
		this.children = null;
		this.coords = null;
		this.normals = null;
		this.texCoords = null;
		this.tris = null;
		this.meshBinary = null;
	}
	
	public void initMesh (float [] coords, float [] normals, float [][] texCoords, int [] tris) {
		this.coords = coords;
		this.normals = normals;
		this.texCoords = texCoords;
		this.tris = tris;
	}

	public void initMeshBinary (String meshBinary) {
		this.meshBinary = meshBinary;
	}

	/**
	 * ftable has one record per face: 3 vertex indices, then 3 map indices per map, then a
	 * smoothing word. With numMaps 1 that is 3+3+1 = 7 ints. faceStride is taken from numMaps
	 * before a null mtable zeroes it, so the map slots are still skipped. Output is tris (4 ints
	 * per face: three welded vertex indices, then the material index), plus coords, normals and
	 * texCoords; arrays of the right size are reused.
	 */
	public void initMesh(float[] vtable, float[] mtable, int[] ftable, int[] numFacesPerMat, int numMaps, boolean computeNormals) {	
		int numFaces = 0;
		for (int i = 0; i < numFacesPerMat.length; i++)
			numFaces += numFacesPerMat[i];
		
		final int xyzStride = 3;
		final int matStride = 2;
		final int fvxStride = 1;
		// per face: 3 vertex indices, 3 map indices per map, smoothing group
		final int faceStride = xyzStride + numMaps * 3 + fvxStride;
		if (mtable == null)
			numMaps = 0;
		final int triStride = 4;
		
		// compute full normals (3 per face), if we need
		float[] fullNormals = null;
		if (computeNormals) {
			fullNormals = new float[numFaces * xyzStride * 3];
			
			// store the faces per vertex as we will need this for decorating the vertices with normals
			int fcapacity = 3 + numFaces / (vtable.length / 3);
			int[][] v2face = new int[vtable.length / 3][fcapacity];
			for (int f=0, o0=0; f < numFaces; f++, o0 += faceStride) {
				for (int j = 0; j < xyzStride; j++) {
					int v0i = ftable[o0 + j];
					int[] v2f = v2face[v0i];
					// The count is raised first; a row that is now full is widened by 3 before the
					// face is stored at that count.
					int numv2f = ++v2f[0];
					if (numv2f == v2f.length) {
						int[] nv2f = new int[v2f.length + 3];
						System.arraycopy(v2f, 0, nv2f, 0, v2f.length);
						v2f = nv2f;
						v2face[v0i] = nv2f;
					}
					v2f[numv2f] = f;
				}
			}

			// start at 0 -- we use angleWeighting to account for triangles smaller or larger than base triangle ends up being
			// TODO: love to have a smoothNormals  = true/false here, so that we don't always need to do this
			float[] angles = new float[3];
			int[] v0 = new int[3];
			for (int f0=0, o0=0; f0 < numFaces; f0++, o0 += faceStride) {

				// when computing full normals we need to walk the vertices for the face
				v0[0] = ftable[o0 + 0];
				v0[1] = ftable[o0 + 1];
				v0[2] = ftable[o0 + 2];
				// The low 24 bits are a smoothing-group mask; the top 8 bits must match exactly
				// before two faces can smooth together.
				int s0 = ftable[o0 + faceStride-1];
		
				// compute the face normal
				float x00 = vtable[xyzStride * v0[0] + 0];
				float y00 = vtable[xyzStride * v0[0] + 1];
				float z00 = vtable[xyzStride * v0[0] + 2];
				float x01 = vtable[xyzStride * v0[1] + 0];
				float y01 = vtable[xyzStride * v0[1] + 1];
				float z01 = vtable[xyzStride * v0[1] + 2];
				float x02 = vtable[xyzStride * v0[2] + 0];
				float y02 = vtable[xyzStride * v0[2] + 1];
				float z02 = vtable[xyzStride * v0[2] + 2];
				// Cross product of the edges (v1 - v0) and (v2 - v0), so the direction follows the
				// winding order.
				float nx0 = (y01 - y00) * (z02 - z00) - (y02 - y00) * (z01 - z00);
				float ny0 = (z01 - z00) * (x02 - x00) - (z02 - z00) * (x01 - x00);
				float nz0 = (x01 - x00) * (y02 - y00) - (x02 - x00) * (y01 - y00);
				
				// normalize normal
				double len = Math.sqrt(nx0*nx0+ny0*ny0+nz0*nz0);
				// A degenerate triangle has all components at 0, so it gets the normal (0, 0, 1).
				if (len == 0) {
					nz0 = 1;
					len = 1;
				} else {
					len = 1 / len;
				}
				nx0 *= len;
				ny0 *= len;
				nz0 *= len;				

				// angle-weighted vertex normals
				float v00x = x01 - x00;
				float v00y = y01 - y00;
				float v00z = z01 - z00;
				double v00l = Math.sqrt(v00x*v00x+v00y*v00y+v00z*v00z);
				float v01x = x02 - x00;
				float v01y = y02 - y00;
				float v01z = z02 - z00;
				double v01l = Math.sqrt(v01x*v01x+v01y*v01y+v01z*v01z);
				float v02x = x02 - x01;
				float v02y = y02 - y01;
				float v02z = z02 - z01;
				double v02l = Math.sqrt(v02x*v02x+v02y*v02y+v02z*v02z);
				float v10x = -v00x;
				float v10y = -v00y;
				float v10z = -v00z;
				double v10l = v00l;
				float v12x = v02x;
				float v12y = v02y;
				float v12z = v02z;
				double v12l = v02l;
				// Corner angles are stored as fractions of π, and the third is what remains since
				// they sum to 1. For a right isosceles triangle with the right angle at corner 0
				// this gives 0.5, 0.25, 0.25. Zero-length edges give NaN, which becomes weight 0.
				double c0 = (v00x*v01x+v00y*v01y+v00z*v01z) / v00l / v01l;
				if (c0 > 1) c0 = 1; else if (c0 < -1) c0 = -1;
				angles[0] = (float) (Math.acos(c0) / Math.PI);
				double c1 = (v12x*v10x+v12y*v10y+v12z*v10z) / v12l / v10l;
				if (c1 > 1) c1 = 1; else if (c1 < -1) c1 = -1;
				angles[1] = (float) (Math.acos(c1) / Math.PI);
				angles[2] = 1 - angles[0] - angles[1];
				if (Float.isNaN(angles[0])) angles[0] = 0;
				if (Float.isNaN(angles[1])) angles[1] = 0;
				if (Float.isNaN(angles[2])) angles[2] = 0;
				
				for (int j = 0; j < 3; j++) {
					int v0i = ftable[o0 + j];

					int[] v2f = v2face[v0i];
					
					float anglef = angles[j];
					float nnx0 = anglef * nx0;
					float nny0 = anglef * ny0;
					float nnz0 = anglef * nz0;
					
					// walk the connected faces again, and look for faces with smoothing group in common.
					// note that since smoothing groups are transitive, we'll need to loop again then.
					int s0i = s0;
					for (int fi=1; fi <= v2f[0]; fi++) {
						int f1 = v2f[fi];
						int o1 = f1 * faceStride;
						int s1 = ftable[o1 + faceStride-1];
						if ((s0i & s1 & 0xFFFFFF) != 0 && (s0 & 0xFF000000) == (s1 & 0xFF000000)) {
							// found a match on smoothing group! 
							int s0ni = s0i | s1 & 0xFFFFFF;
							if (s0ni != s0i) {
								s0i = s0ni;
								fi = 1;
							}
						}
					}
						
					// walk all matching connecting faces again, and add normals estimate to the full normal array we've maintained
					for (int fi=1; fi <= v2f[0]; fi++) {
						int f1 = v2f[fi];
						int o1 = f1 * faceStride;
						int s1 = ftable[o1 + faceStride-1];
						
						// if faces match and same smoothing group: add normals by angle weighting.
						if (f0 == f1 || ((s0i & s1 & 0xFFFFFF) != 0 && (s0 & 0xFF000000) == (s1 & 0xFF000000))) {
							// only add to this contributing vertex
							int o3 = f1 * 3 * 3;
							for (int i = 0; i < 3; i++) {
								int v1i = ftable[o1 + i];
								if (v1i == v0i) {
									int o3i3 = o3 + i * 3;
									float nx0i = fullNormals[o3i3 + 0];
									float ny0i = fullNormals[o3i3 + 1];
									float nz0i = fullNormals[o3i3 + 2];
									fullNormals[o3i3 + 0] = nx0i + nnx0;
									fullNormals[o3i3 + 1] = ny0i + nny0;
									fullNormals[o3i3 + 2] = nz0i + nnz0;
								}
							}
						}
					}
				}
			}
			
			// normalize all normals
			int numFullNormals = fullNormals.length;
			// Sums that cancel to zero length fall back to (0, 0, 1), as face normals do.
			for (int n3 = 0; n3 < numFullNormals; n3 += 3) {
				float nx = fullNormals[n3 + 0];
				float ny = fullNormals[n3 + 1];
				float nz = fullNormals[n3 + 2];
				double len = Math.sqrt(nx*nx + ny*ny + nz*nz);
				if (len == 0) {
					nz = 1;
					len = 1;
				} else {
					len = 1 / len;
				}
				fullNormals[n3 + 0] = (float) (nx * len);
				fullNormals[n3 + 1] = (float) (ny * len);
				fullNormals[n3 + 2] = (float) (nz * len);
			}
		}
		
		if (tris == null || tris.length != numFaces * triStride) {
			tris = new int[numFaces * triStride];
		}
		
		// compute welded or unique vertices by hashing them
		Hashtable tuples = new Hashtable(vtable.length * 4);
		VertexTuple vtx = new VertexTuple(numMaps);
		int vtxCount = 0;
		float[] curMaps = new float[numMaps * matStride];
		int currentMat = -1, remainingInMat = 0;
		for (int f=0, o4=0, oS=0, o9=0; f < numFaces; f++, o4 += triStride, oS += faceStride) {
			
			// on to next material?
			while (remainingInMat <= 0)
				remainingInMat = numFacesPerMat[++currentMat];
			remainingInMat--;
			
			for (int v = 0; v < 3; v++, o9 += 3) {
				int vti = ftable[oS + 0 + v];
				float cx = vtable[xyzStride * vti + 0];
				float cy = vtable[xyzStride * vti + 1];
				float cz = vtable[xyzStride * vti + 2];
				float nx = 0, ny = 0, nz = 0;
				if (computeNormals) {
					nx = fullNormals[o9 + 0];
					ny = fullNormals[o9 + 1];
					nz = fullNormals[o9 + 2];
				}
				for (int m=0, o2=0; m < numMaps; m++, o2+=matStride) {
					// The map index sits after the 3 vertex indices, in map m's block of 3, at the
					// corner's slot.
					int mati = ftable[oS + fvxStride * 3 + m * 3 + v];
					curMaps[o2+0] = mtable[matStride * mati + 0];
					curMaps[o2+1] = mtable[matStride * mati + 1];
				}
				vtx.set(cx, cy, cz, nx, ny, nz, curMaps);
				
				// lookup in table
				VertexTuple found = (VertexTuple) tuples.get(vtx);
				// A new vertex takes the next index. The stored tuple becomes the map key, so a
				// fresh scratch tuple is made. On a hit the scratch tuple is refilled next time.
				if (found == null) {
					vtx.index = vtxCount;
					vtxCount++;
					found = vtx;
					tuples.put(vtx, vtx);
					vtx = new VertexTuple(numMaps);
				}
				
				// don't forget to put in triangle
				tris[o4 + v] = found.index;
			}
			
			// material
			tris[o4 + 3] = currentMat;
		}
		
		// now extract all distinct vertices
		if (coords == null || coords.length != vtxCount * 3) {
			coords = new float[vtxCount * 3];
		}
		if (!computeNormals) {
			normals = null;
		} else if (normals == null || normals.length != vtxCount * 3) {
			normals = new float[vtxCount * 3];
		}
		if (numMaps == 0) {
			texCoords = null;
		} else if (texCoords == null || texCoords.length != numMaps || (texCoords.length > 0 && texCoords[0].length != vtxCount * 2)) {
			texCoords = new float[numMaps][vtxCount * 2];
		}
		// Enumeration order does not matter, because each tuple writes to the slots given by its
		// own index.
		for (Enumeration e = tuples.keys(); e.hasMoreElements();) {
			vtx = (VertexTuple) e.nextElement();
			int o3 = vtx.index * 3;
			int o2 = vtx.index * 2;
			coords[o3 + 0] = vtx.tuple[0];
			coords[o3 + 1] = vtx.tuple[1];
			coords[o3 + 2] = vtx.tuple[2];
			if (computeNormals) {
				normals[o3 + 0] = vtx.tuple[3];
				normals[o3 + 1] = vtx.tuple[4];
				normals[o3 + 2] = vtx.tuple[5];
			}
			for (int m=0, o2i=0; m < numMaps; m++, o2i += matStride) {
				texCoords[m][o2 + 0] = vtx.tuple[6 + o2i+0];
				texCoords[m][o2 + 1] = vtx.tuple[6 + o2i+1];
			}
		}
	}

	public void initChildren (ObjectRuntime [] children) {
		this.children = children;
	}

	/**
	 * Depth-first: this node first, then the children in array order; the first match is returned.
	 */
	public ObjectRuntime getObject (String searchID) {
		if (id.equals(searchID))
			return this;
		if (children != null)
			for (int i=0; i < children.length; i++) {
				ObjectRuntime o = children[i].getObject(searchID);
				if (o != null) return o;
			}
		return null;
	}
	
	public void setPosition (float x, float y, float z) {
		posX = x;
		posY = y;
		posZ = z;
		localCache = null; 
	}
	
	public void setPivot (float x, float y, float z) {
		pivX = x;
		pivY = y;
		pivZ = z;
		localCache = null; 
	}
	
	public void setOrientation(float th, float ph, float ps) {
		oriTh = th;
		oriPh = ph;
		oriPs = ps;
		localCache = null; 
	}
	
	/**
	 * A NaN alpha stays NaN, so a node that inherits its alpha keeps inheriting it.
	 */
	public void setAlpha(float a) {
		if (Float.isNaN(alpha)) return;
		alpha = a;
	}

	/**
	 * Only a real change clears the cache, so setting the same scale again costs nothing.
	 */
	public void setScale(float s) {
		if (s != scale) {
			scale = s;
			localCache = null;
		}
	}
	
	/**
	 * editorAlpha wins. Otherwise NaN alpha walks up the parents; a root with NaN alpha returns
	 * NaN.
	 */
	public float getEffectiveAlpha() {
		if (!Float.isNaN(editorAlpha))
			return editorAlpha;
		else if (parent != null && Float.isNaN(alpha))
			return parent.getEffectiveAlpha();
		else
			return alpha;
	}
	
	/**
	 * Follows the same NaN chain as getEffectiveAlpha but ignores editorAlpha.
	 */
	public boolean getsAlphaFrom (String testID) {
		if (parent != null && Float.isNaN(alpha))
			return parent.getsAlphaFrom(testID);
		else
			return id.equals(testID);
	}
	
	public ObjectRuntime getAlphaObject() {
		if (parent != null && Float.isNaN(alpha))
			return parent.getAlphaObject();
		else
			return this;
	}
	
	// grows minmax (minX, minY, minZ, maxX, maxY, maxZ) by the transformed coordinates
	public void getCurrentMinMax (float [] parentXform, float [] minmax, boolean includeChildren, boolean omitHidden) {
		float [] xform = getCurrentLocal4x3();
		float [] comp = MatMath.compose(parentXform, xform);
		if (coords != null && (!omitHidden || getEffectiveAlpha() > 0.0001f)) {
			float [] xyz = new float [3];
			for (int i3 = 0; i3 < coords.length; i3 += 3) {
				MatMath.matMul(coords[i3 + 0], coords[i3 + 1], coords[i3 + 2], comp, xyz);
				for (int j = 0; j < 3; j++) {
					float t = xyz[j];
					if (t < minmax[j]) minmax[j] = t;
					if (t > minmax[3 + j]) minmax[3 + j] = t;
				}
			}
		}
		if (includeChildren && children != null)
			for (int i = 0; i < children.length; i++)
				children[i].getCurrentMinMax(comp, minmax, true, omitHidden);
	}
	
	/**
	 * Tuple layout: position (0-2), normal (3-5), then a u,v pair for each map. The hash is fixed
	 * when set is called, so tuples must not change while they are Hashtable keys.
	 */
	static class VertexTuple {
		public float [] tuple;
		public int numMaps;
		public int index;
		private int hash;
		
		public VertexTuple (int numMaps) {
			this.numMaps = numMaps;
			this.tuple = new float [6+numMaps*2];
		}
		
		public VertexTuple set (float cx, float cy, float cz, float nx, float ny, float nz, float [] maps) {
			tuple[0] = cx;
			tuple[1] = cy;
			tuple[2] = cz;
			tuple[3] = nx;
			tuple[4] = ny;
			tuple[5] = nz;
			for (int m=0, o2=0; m < numMaps; m++, o2+=2) {
				tuple[6 + o2+0] = maps[o2+0];
				tuple[6 + o2+1] = maps[o2+1];
			}
			
			// compute hash
			this.hash = 0;
			for (int i = 0; i < tuple.length; i++) {
				// Each component is quantised by EPSILON, and odd and even slots are mixed
				// differently, so swapped values rarely hash the same.
				int v = (int) (tuple[i] / EPSILON);
				if ((i & 1) != 0) {
					hash ^= v;
				} else {
					hash ^= ~v;
				}
			}
			return this;
		}
		
		/**
		 * Components are compared pairwise within EPSILON, taking the length from this tuple.
		 */
		public boolean equals(Object o) {
			if (o == null) return false;
			float [] otuple = ((VertexTuple) o).tuple;
			for (int i = 0; i < tuple.length; i++) {
				float dif = tuple[i] - otuple[i];
				if (dif < -EPSILON || dif > EPSILON)
					return false;
			}
			return true;
		}
		
		public int hashCode() {
			return hash;
		}
	}
	
	static final private float EPSILON = 1.0e-5f;

	
	/**
	 * Empty base hook that ignores the geometry buffer.
	 */
	void update (GeometryBuffer geom) {
		// do nothing
	}
	
	/**
	 * For a root this returns the cached local array itself; other nodes get a newly allocated
	 * array from computeWorld4x3.
	 */
	public float[] getCurrentScene4x3()
	{
		if (parent == null) {
			return getCurrentLocal4x3();
		}
		float [] parentMat = parent.getCurrentScene4x3();
		return computeWorld4x3 (parentMat, null);
	}
	
	public float[] getCurrentLocal4x3()
	{
		if (localCache == null) {
			// The matrix is 4x3, row by row, with translation at indices 3, 7 and 11. Scale
			// multiplies only the 3x3 part, so scale 2 doubles the axes but leaves the position
			// alone.
			localBuffer = localCache = MatMath.to4x3(true, posX, posY, posZ, true, oriTh, oriPh, oriPs, true, pivX, pivY, pivZ, localBuffer);
			if (scale != 1) {
				localCache[0] *= scale;
				localCache[1] *= scale;
				localCache[2] *= scale;
				localCache[4] *= scale;
				localCache[5] *= scale;
				localCache[6] *= scale;
				localCache[8] *= scale;
				localCache[9] *= scale;
				localCache[10] *= scale;
			}
		}
		return localCache;
	}

	// computed world4x3 includes concatenation of parent's 4x3 and billboarding logic, if applicable
	// outWorld4x3 may be null, in which case a new array is allocated
	float[] computeWorld4x3(float[] parent4x3, float[] outWorld4x3) {
	

		// Sphere billboards: only the position goes through the parent transform, and rotation and
		// scale stay local, so parent rotation does not turn the object.
		if (billboardMode == ObjectRuntime.BB_SPHERE) {
			float[] local4x3 = getCurrentLocal4x3();
			
			if (outWorld4x3 == null)
				outWorld4x3 = new float[12];

			// start with object position, apply parent affine
			MatMath.matMul(local4x3[3], local4x3[7], local4x3[11], parent4x3, outWorld4x3, 0);
			outWorld4x3[3] = outWorld4x3[0];
			outWorld4x3[7] = outWorld4x3[1];
			outWorld4x3[11] = outWorld4x3[2];
			
			// write new OF, with position unchanged
			outWorld4x3[0] = local4x3[0];
			outWorld4x3[1] = local4x3[1];
			outWorld4x3[2] = local4x3[2];
			
			outWorld4x3[4] = local4x3[4];
			outWorld4x3[5] = local4x3[5];
			outWorld4x3[6] = local4x3[6];
			
			outWorld4x3[8] = local4x3[8];
			outWorld4x3[9] = local4x3[9];
			outWorld4x3[10] = local4x3[10];
			
		} else {
			// Plain case: parent matrix composed with the local one.
			outWorld4x3 = MatMath.compose(parent4x3, getCurrentLocal4x3(), outWorld4x3);
		}
		return outWorld4x3;
	}
}
