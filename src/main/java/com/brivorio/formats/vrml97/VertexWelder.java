/*
 * Welds coinciding vertices. The constructor finds the bounding box of the coordinates and sets
 * one cubic cell size. Each putVertex call snaps a point to that grid and keeps the first vertex
 * index seen in each cell. getMap then gives, for each vertex, the index it was merged into, so
 * every vertex should be put before the map is read.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.LongHashMap;

public class VertexWelder {

	private final long gridResolution = (1L<<21)-1;

	private LongHashMap table;

	private double minX = +Float.MAX_VALUE;
	private double maxX = -Float.MAX_VALUE;
	private double minY = +Float.MAX_VALUE;
	private double maxY = -Float.MAX_VALUE;
	private double minZ = +Float.MAX_VALUE;
	private double maxZ = -Float.MAX_VALUE;

	private int[] vertexMap;
	private boolean[] used;


	private int weldedCount = 0;

	private float[] coordinates;

	public VertexWelder(float[] xyz) {

		coordinates = xyz;

		for(int i=0;i<xyz.length;i+=3){
			double a = xyz[i];
			if(a<minX) minX = a;
			if(a>maxX) maxX = a;

			a = xyz[i+1];
			if(a<minY) minY = a;
			if(a>maxY) maxY = a;

			a = xyz[i+2];
			if(a<minZ) minZ = a;
			if(a>maxZ) maxZ = a;
		}

		vertexMap = new int[xyz.length/3+1];
		used = new boolean[xyz.length/3+1];

		//given xyz length is counted in floats
		table = new LongHashMap(xyz.length);

		// make cubic cell with size equal to maximal scale
		double deltaX = (maxX-minX)/gridResolution;
		double deltaY = (maxY-minY)/gridResolution;
		double deltaZ = (maxZ-minZ)/gridResolution;

		// Taking the largest delta makes the cells cubic, so the longest side of the box spans
		// gridResolution cells.
		cellSize = Math.max(deltaX,Math.max(deltaY,deltaZ));
	}


	private double cellSize;

	public int putVertex(int i, float x, float y, float z) {

		long ix = quantize((x-minX)/cellSize);
		long iy = quantize((y-minY)/cellSize);
		long iz = quantize((z-minZ)/cellSize);

		long search = (ix<<42)|(iy<<21)|iz;
		long found = table.get(search);
		// The table yields -1 for an empty cell. The vertex then maps to itself, and the -1 is
		// also what the method returns.
		if(found==-1) {
			table.put(search,i);
			used[i]=true;
			vertexMap[i] = i;
		} else {
			weldedCount++;
			vertexMap[i] = (int) found;
		}

		return (int)found;
	}

    /**
     * Maps each vertex to the first vertex found in the same grid cell
     */
	public int[] getMap() {
		return vertexMap;
	}

	public int[] getOriginalMap() {
		int[] origMap = new int[vertexMap.length];
		for(int i=0;i<vertexMap.length;i++)
			origMap[i]=i;
		return origMap;
	}


	public int getWeldedCount() {
		return weldedCount;
	}

	public boolean[] getUsed() {
		return used;
	}

	public int getSize() {
		return table.getSize();
	}

	/**
	 * Rounds to the nearest cell index: 2.4 gives 2 and 2.5 gives 3.
	 */
	private long quantize(double x) {
		if(x>=0) return (long)(x + 0.5);
		else {
			x = x - 1 + 0.5;
			return -(long)(-x);
		}
	}
}
