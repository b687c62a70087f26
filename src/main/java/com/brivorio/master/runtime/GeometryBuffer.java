/*
 * Holds the geometry a scene writes each update: vertex and triangle arrays, one world matrix per
 * object, and light directions, all sized once from the counts and arrays given to the
 * constructor. update hands the buffer to the scene to fill, and getFilterHash folds the flagged
 * objects into one value.
 */
package com.brivorio.master.runtime;

public class GeometryBuffer {
	
	//
	// General geometry state:
	//
	public int numVert, numTri;
	public boolean newTri;
	public int vertStride;
	public int numShadowVert;

	//
	// Geometry data output blocks:
	//
	public float[] vert;
	public int[] tri;
	
	public MaterialRuntime[] mat;
	public ObjectRuntime[] obj;
	public float[][] world4x3;
	
	public LightRuntime[] light;
	
	// Six floats per light
	public float[] lightDir;
	
	/**
	 * Per-object flags; getFilterHash combines the hash codes
	 * of the flagged objects.
	 */
	public boolean[] filterObjects;
	
	public boolean includeTransparency;
	
	public float sphericalNormalScale;
	public float snX, snY, snZ;

	public boolean requireUnitNormals;
	public SceneRuntime scene;
	
	public static final int OM_CODE_SHIFT = 14;
	
	public ObjectRuntime[] omObj = new ObjectRuntime[1024];
	public MaterialRuntime[] omMat = new MaterialRuntime[1024];
	
	//
	// General API:
	//

	public GeometryBuffer(
		SceneRuntime scene, 
		int numVert,
		int reserveVert,
		int numTri,
		int reserveTri,
		int vertStride,
		MaterialRuntime[] mat,
		ObjectRuntime[] obj,
		LightRuntime[] light) throws CloneNotSupportedException {
		this.scene = scene;
		this.numVert = numVert;
		this.numTri = numTri;
		this.vertStride = vertStride;
		// The reserve counts leave room beyond the current vertex and triangle counts; each
		// triangle takes four ints.
		this.vert = new float[(numVert + reserveVert)*vertStride];
		this.tri = new int[(numTri + reserveTri)*4];
		// Each array is cloned, which is a shallow copy, so replacing elements in the caller's
		// array does not affect this buffer; null becomes an empty array.
		this.mat = (mat == null ? new MaterialRuntime[0] : (MaterialRuntime[])mat.clone());
		this.obj = (obj == null ? new ObjectRuntime[0] : (ObjectRuntime[])obj.clone());
		// world4x3 holds one 12-float matrix per object, at that object's position in obj.
		this.world4x3 = new float[this.obj.length][12];
		this.light = (light == null ? new LightRuntime[0] : (LightRuntime[])light.clone());
		this.lightDir = new float[this.light.length * 6];
		this.newTri = true;
	}
	
	public void update() { scene.updateGeometryBuffer(this); }
	
	public int getFilterHash() {
		if (filterObjects == null) return 0;
		int crc = 0;
		int m;
		// "Hash" all selected objects together
		for (int i = 0; i < filterObjects.length; i++) {
				if (filterObjects[i]) {
					m = obj[i].hashCode();
					// Rotating left by one before each XOR makes the result depend on order; for
					// example, crc 0x80000001 becomes 0x00000003 before the next XOR.
					crc = (crc << 1 | crc >>> 31) ^ m;
				}
		}
		return crc;
	}
}
