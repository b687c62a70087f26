/*
 * Models an elliptical region of interest inside its bounding rectangle. Painting draws the oval
 * and records its center. updateShape derives two foci and the major-axis length from the
 * rectangle, and belongsTo tests points against those foci. makeCircle switches on circular mode,
 * after which updateShape keeps width and height equal around the stored center. belongsTo depends
 * on foci from an earlier updateShape call.
 */
package com.brivorio.compress.image;

import com.brivorio.master.model.ROIModel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JScrollPane;

public class EllipseRegion extends RoiShape {

	double focusX1, focusY1, focusX2, focusY2, axisLength;
	int centerX, centerY;
	private boolean circular = false;
	private int lastSize;

	public EllipseRegion(JScrollPane ip) {
		super(ip);
		super.complete = false;
	}

	public EllipseRegion(JScrollPane ip, ROIModel roiModel) {
		super(ip, roiModel);
	}

	public EllipseRegion(int w, int h, ROIModel roiModel) {
		super(w, h, roiModel);
	}

	void paintSelection(Graphics g, RoiShape shape) {
		super.paintSelection(g, shape);
		g.setColor(Color.red);
		g.drawOval(originX, originY, boundsWidth, boundsHeight);
		g.setColor(Color.white);
		// The center is recomputed on every paint, and updateShape and makeCircle use the value
		// from the last paint.
		centerX = originX + boundsWidth / 2;
		centerY = originY + boundsHeight / 2;
		super.drawCrosshair(g, centerX, centerY);
	}

	void updateShape() {
		// Compute focuses of the ellipse from the shape of its external
		// rectangle

		if (circular) {
			// Only after a resize changed a side: the circle grows to the larger side around the
			// fixed center, e.g. 40x30 becomes 40x40.
			if (lastSize != boundsWidth || lastSize != boundsHeight) {
				int newSize = Math.max(boundsWidth, boundsHeight);
				boundsHeight = newSize;
				boundsWidth = newSize;
				originX = centerX - boundsWidth / 2;
				originY = centerY - boundsHeight / 2;
				lastSize = boundsWidth;
			}
			focusX1 = focusX2 = centerX;
			focusY1 = focusY2 = centerY;
			axisLength = boundsWidth;
		} else {
			if (boundsWidth >= boundsHeight) { // horizontal ellipse
				// Half the focal distance: for a 10x6 rectangle, sqrt(100-36)/2 = 4, so the foci
				// sit 4 pixels either side of the center.
				double r = Math.sqrt(boundsWidth * boundsWidth
						- boundsHeight * boundsHeight)
						/ 2.0;
				focusX1 = originX + boundsWidth / 2.0 - r;
				focusY1 = originY + boundsHeight / 2.0;
				focusX2 = originX + boundsWidth / 2.0 + r;
				focusY2 = focusY1;
				axisLength = boundsWidth;
			} else { // vertical ellipse
				double r = Math.sqrt(boundsHeight * boundsHeight
						- boundsWidth * boundsWidth)
						/ 2.0;
				focusX1 = originX + boundsWidth / 2.0;
				focusY1 = originY + boundsHeight / 2.0 - r;
				focusX2 = focusX1;
				focusY2 = originY + boundsHeight / 2.0 + r;
				axisLength = boundsHeight;
			}
		}
	}

	boolean isNearCenter(int x, int y) {
		return isNear(x, y, centerX, centerY);
	}

	void makeCircle() {
		// Shrinks to the smaller side around the current center, so an odd side loses a pixel:
		// 41x31 gives radius 15 and a 30x30 circle.
		int radius = Math.min(boundsWidth, boundsHeight) / 2;
		originX = centerX - radius;
		originY = centerY - radius;
		boundsWidth = boundsHeight = 2 * radius;
		circular = true;
		lastSize = boundsWidth;
	}

	/**
	 * @see com.brivorio.compress.image.RoiShape#belongsTo(float, float, float)
	 */
	public boolean belongsTo(float x, float y, float dR) {
		if (!belongsToExtRect(x, y, 0f))
			return false;

		double dist1, dist2;

		dist1 = Math.sqrt((x - focusX1) * (x - focusX1) + (y - focusY1)
				* (y - focusY1));
		dist2 = Math.sqrt((x - focusX2) * (x - focusX2) + (y - focusY2)
				* (y - focusY2));

		// A point is inside when its distances to both foci sum to at most the major axis plus dR;
		// the rectangle test above ignores dR.
		return (dist1 + dist2) <= axisLength + dR;
	}

}
