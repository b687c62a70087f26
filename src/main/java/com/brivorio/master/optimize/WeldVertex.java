/*
 * Holds one vertex during welding: its position, its output index and the root it was merged into.
 * Ordering, equality and hashing all use only the x coordinate, which lets VertexWelder sort by x
 * and cut its neighbour scan short.
 */
package com.brivorio.master.optimize;

class WeldVertex implements Comparable {
	
	// Sort and hash key: the x coordinate
	Float key;
	float x, y, z;
	int index;
	WeldVertex weldTarget;
	private final VertexWelder welder;
	
	WeldVertex(VertexWelder welder, float x, float y, float z) {
		this.welder = welder;
		key = new Float(x);
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * A root returns itself and a welded vertex returns its root.
	 */
	public WeldVertex getWeld() {
		if (weldTarget == null)
			return this;
		else
			return weldTarget;
	}
	
	public int hashCode() { return key.hashCode(); }
	
	public boolean equals(Object o) {
		return key.equals(((WeldVertex)o).key);
	}
	
	public int compareTo(Object o) {
		return key.compareTo(((WeldVertex)o).key);
	}
	
	public boolean inThresh(WeldVertex o) {
		float dx = o.x - x;
		float dy = o.y - y;
		float dz = o.z - z;
		
		// The test is strict, so two vertices exactly the threshold apart are not merged.
		return dx*dx + dy*dy + dz*dz < welder.thresholdSquared;
	}
	
	public String toString() {
		return "(" + x + "," + y + "," + z + ") / " + index;
	}
}
