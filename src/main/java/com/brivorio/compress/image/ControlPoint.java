/*
 * Holds a mutable position and alpha value for a point tied to the region given at construction.
 */
package com.brivorio.compress.image;

class ControlPoint {

	int x, y, alpha;
	private final ControlPointRegion owner;

	ControlPoint(ControlPointRegion owner, int x, int y, int alpha) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.alpha = alpha;
	}
}
