/*
 * Builds a polygon region from clicked screen points. While drawing, add and removeLast collect
 * points; setComplete then computes the bounding rectangle and stores each point as a fraction of
 * it. Painting and updateScreenPoints map those fractions back to pixels through the current
 * origin and size, and rebuild the polygon that belongsTo uses. Once complete, the mouse handlers
 * drag a handle, add or remove a corner on double click, or toggle a handle's selection in spline
 * mode, and each edit re-runs setComplete.
 */
package com.brivorio.compress.image;

import com.brivorio.master.model.ROIModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JScrollPane;

public class SplineRegion extends RoiShape {

	/**
	 * Sets the size of every per-point array, and so the most points one region can hold.
	 */
	private final int capacity = (int) 4096;
	/**
	 * Points as fractions of the bounding rectangle, each in [0,1] after setComplete.
	 */
	private float xs[] = new float[capacity];
	private float ys[] = new float[capacity];
	/**
	 * Pixel coordinates: the working copy while drawing and editing, recomputed from xs/ys once
	 * the region is complete.
	 */
	private int screenXs[] = new int[capacity];
	private int screenYs[] = new int[capacity];
	protected int drawXs[], drawYs[], drawCount;
	private int count = 0;
	private int handleSize = 3;
	private int dragIndex;
	private boolean dragging2 = false;
	private Polygon polygon;
	protected boolean splineComputed = false;
	protected boolean splineMode = false;
	private boolean[] selected = new boolean[capacity];

	public SplineRegion(JScrollPane ip) {
		super(ip);
		super.complete = false;
	}

	public SplineRegion(JScrollPane ip, ROIModel roiModel) {
		super(ip, roiModel);
	}

	public SplineRegion(int w, int h, ROIModel roiModel) {
		super(w, h, roiModel);
	}

	public SplineRegion(JScrollPane ip, boolean splineMode) {
		this(ip);
		this.splineMode = splineMode;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public float[] getXs() {
		return xs;
	}

	public float[] getYs() {
		return ys;
	}

	public int getLength() {
		return count;
	}

	public void setXs(float[] xs) {
		// Also resets the point count, so setXs and setYs need arrays of the same length.
		count = xs.length;
		System.arraycopy(xs, 0, this.xs, 0, count);
	}

	public void setYs(float[] ys) {
		count = ys.length;
		System.arraycopy(ys, 0, this.ys, 0, count);
	}

	public void setSplineMode(boolean splineMode) {
		this.splineMode = splineMode;
	}

	public boolean isSplineMode() {
		return splineMode;
	}

	public boolean add(int x, int y) {
		if (complete) {
			return false;
		} else {
			screenXs[count] = x;
			screenYs[count] = y;
			// The slot may keep a selection flag from a removed point, so it is cleared here.
			selected[count] = false;
			count++;
		}
		return true;
	}

	public void removeLast() {
		if (count > 0 && !complete)
			count--;
	}

	public void setComplete() {
		int minX, maxX, minY, maxY;
		// Reads the first point unconditionally, so at least one point must have been added.
		minX = maxX = screenXs[0];
		minY = maxY = screenYs[0];

		for (int j = 1; j < count; j++) {
			if (screenXs[j] < minX)
				minX = screenXs[j];
			if (screenXs[j] > maxX)
				maxX = screenXs[j];
			if (screenYs[j] < minY)
				minY = screenYs[j];
			if (screenYs[j] > maxY)
				maxY = screenYs[j];
		}

		originX = minX;
		originY = minY;
		boundsWidth = maxX - minX;
		boundsHeight = maxY - minY;

		// Transform the screen points into [0,1]*[0,1] bounding box
		for (int j = 0; j < count; j++) {
			// E.g. points (10,20) and (30,60) give origin (10,20) and size 20x40, so (30,60) maps
			// to (1,1).
			xs[j] = (float) (screenXs[j] - originX) / (float) boundsWidth;
			ys[j] = (float) (screenYs[j] - originY) / (float) boundsHeight;
		}

		complete = true;
		// A freehand outline is marked as computed, which hides its handles and makes
		// handleMousePress ignore it.
		if (freeHand)
			splineComputed = true;
		freeHand = false;
	}

	/** Maps the normalized points to screen coordinates and rebuilds the polygon. */
	void updateScreenPoints() {
		for (int j = 0; j < count; j++) {
			screenXs[j] = (int) (originX + xs[j] * boundsWidth);
			screenYs[j] = (int) (originY + ys[j] * boundsHeight);
		}
		// In spline mode drawXs/drawYs keep the arrays already set; otherwise the polygon is built
		// from the raw screen points.
		if (!splineMode) {
			drawXs = screenXs;
			drawYs = screenYs;
			drawCount = count;
		}
		polygon = new Polygon(drawXs, drawYs, count);
	}

	void paintSelection(Graphics g, RoiShape shape) {
		drawXs = screenXs;
		drawYs = screenYs;
		if (complete)
			updateScreenPoints();
		else if (splineMode) {
		}

		g.setColor(Color.red);
		if (complete)
			g.drawPolygon(drawXs, drawYs, count);
		else
			g.drawPolyline(drawXs, drawYs, count);

		// Handles appear only on editable point-by-point regions, and selected handles are white
		// in spline mode.
		if (!freeHand && !splineComputed) {
			g.setColor(Color.yellow);
			int w = handleSize * 2 + 1;
			for (int j = 0; j < count; j++) {
				if (splineMode && selected[j])
					g.setColor(Color.white);
				g.drawRect(screenXs[j] - handleSize, screenYs[j] - handleSize,
						w, w);
				if (splineMode && selected[j])
					g.setColor(Color.yellow);
			}
		}
		if (complete)
			super.paintSelection(g, shape);
	}

	void updateShape() {
	}

	/**
	 * @see com.brivorio.compress.image.RoiShape#belongsTo(float, float, float)
	 */
	public boolean belongsTo(float x, float y, float dR) {
		if (polygon == null)
			return false;
		if (!belongsToExtRect(x, y, 0f))
			return false;

		// Containment truncates the float coordinates to whole pixels.
		return polygon.contains((int) x, (int) y);
	}

	private void inflatePoints(float dR) {
		for (int j = 0; j < count; j++) {
			// Maps the fractions onto the rectangle grown by dR on each side; with 0 this
			// refreshes screenXs from xs before hit-testing.
			screenXs[j] = (int) (originX - dR + xs[j] * (boundsWidth + 2 * dR));
			screenYs[j] = (int) (originY - dR + ys[j]
					* (boundsHeight + 2 * dR));
		}
	}

	protected boolean handleMousePress(int sx, int sy, boolean rightButton,
			int clickCount) {
		// Are we in the process of drawing the region?
		if (!complete)
			return false;
		if (splineComputed)
			return false;

		inflatePoints(0);

		// The first handle within handleSize pixels on both axes wins, and the press is consumed.
		for (int j = 0; j < count; j++) {
			if (sx >= screenXs[j] - handleSize
					&& sx <= screenXs[j] + handleSize
					&& sy >= screenYs[j] - handleSize
					&& sy <= screenYs[j] + handleSize) {
				/** if right-click: select the handle */
				if (splineMode && rightButton && clickCount == 1) {
					selected[j] = !selected[j];
				}
				/** on a double click */
				if (clickCount >= 2) {
					if (rightButton) { // remove corner
						for (int k = j; k < count - 1; k++) {
							screenXs[k] = screenXs[k + 1];
							screenYs[k] = screenYs[k + 1];
							selected[k] = selected[k + 1];
						}
						count--;
					} else { // add corner
						// Shifts from the end so nothing is overwritten, then puts the new corner
						// 2*handleSize+3 = 9 pixels right of the clicked one so the handles do not
						// overlap.
						for (int k = count - 1; k >= j + 1; k--) {
							screenXs[k + 1] = screenXs[k];
							screenYs[k + 1] = screenYs[k];
							selected[k + 1] = selected[k];
						}
						screenXs[j + 1] = screenXs[j] + 2 * handleSize + 3;
						screenYs[j + 1] = screenYs[j];
						selected[j + 1] = false;
						count++;
					}
					// Renormalizes xs/ys to the changed points and their new bounding rectangle.
					setComplete();
				} else { // start dragging
					dragIndex = j;
					dragging2 = true;
				}
				return true;
			}
		}
		return false;
	}

	protected boolean handleDrag(int dX, int dY) {
		if (dragging2) {
			// dX/dY are steps since the previous drag event, and each step renormalizes so the
			// bounds follow the point.
			screenXs[dragIndex] += dX;
			screenYs[dragIndex] += dY;
			setComplete();
			return true;
		}
		return false;
	}

	protected boolean handleRelease(int x, int y) {
		if (!dragging2)
			return false;
		// Release sets absolute coordinates, replacing the sum of the drag steps.
		screenXs[dragIndex] = x;
		screenYs[dragIndex] = y;
		setComplete();
		dragging2 = false;
		return true;
	}

}
