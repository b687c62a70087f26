/*
 * An ROI shape that is an axis-aligned rectangle at originX, originY, sized boundsWidth by
 * boundsHeight, outlined in red before the parent's selection painting.
 */
package com.brivorio.compress.image;

import com.brivorio.master.model.ROIModel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JScrollPane;

public class RoiSubbandPanel extends RoiShape {
  public RoiSubbandPanel(JScrollPane panel) {
    super(panel);

    // Only the scroll-pane-only constructor starts the shape as not complete.
    complete = false;
  }

  public RoiSubbandPanel(JScrollPane panel, ROIModel roiModel) {
    super(panel, roiModel);
  }

  public RoiSubbandPanel(int width, int height, ROIModel roiModel) {
    super(width, height, roiModel);
  }

  void paintSelection(Graphics g, RoiShape currentShape) {
    g.setColor(Color.red);
    g.drawRect(originX, originY, boundsWidth, boundsHeight);


    super.paintSelection(g, currentShape);
  }

  /**
   * Left empty, since the rectangle is defined entirely by its origin and bounds fields.
   */
  void updateShape() {
  }

  /**
   * The rectangle is grown by radius1 on every side, with left and top inclusive and right and
   * bottom exclusive: origin 10, width 20 and radius 2 accept x from 8 up to, but not including,
   * 32.
   */
  public boolean belongsTo(float x, float y, float radius1) {
    return x >= originX - radius1 && x < originX + boundsWidth + radius1&&
        y >= originY - radius1 && y < originY + boundsHeight + radius1;
  }
}
