/*
 * Keeps a set of region-of-interest shapes for one image, reads them from a ROIsModel, writes them
 * back to it, and answers hit tests for them. Shapes live in two places: finished ones in shapes
 * and the one under construction in drawingShape, and every lookup checks both. Mouse events from
 * a scrolled view are shifted by the view position and offered to drawingShape first, then to each
 * shape in order; the first shape that accepts a press becomes selected. Releases and clicks that
 * a shape handles write the whole set back to the model.
 */
package com.brivorio.compress.image;

import com.brivorio.master.model.PointModel;
import com.brivorio.master.model.ROIModel;
import com.brivorio.master.model.ROIsModel;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.Vector;

import javax.swing.JScrollPane;

/**
 * Registers the Regions-of-Interest, of which selection is constructed on user's mouse controls.
 */
public class RoiManager {
  /**
   * The shape currently being created. It stays out of shapes until another shape is started, but
   * isEmpty, belongsTo, serialize and the mouse handlers all count it.
   */
  private RoiShape drawingShape;
  /**
   * The last shape that accepted a mouse press; deleteROI removes it, and paint passes it to each
   * shape.
   */
  private RoiShape selectedShape = null;
  private Vector shapes = new Vector();
  private JScrollPane scrollPane;
  private ROIsModel roisModel;
  /**
   * Image size given to shapes that are created without a scroll pane.
   */
  private int imageWidth;
  private int imageHeight;

  public RoiManager(JScrollPane panel, ROIsModel model) {
    scrollPane = panel;
    this.roisModel = model;
    if (model != null) {
      loadRois();
    }
  }

  public RoiManager(int imageWidth, int imageHeight, ROIsModel model) {
    scrollPane = null;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.roisModel = model;
    if (model != null) {
      loadRois();
    }
  }

  /**
   * Creates one shape per stored ROI from its type string; types other than "rect", "ellipse" and
   * "polygon" are skipped. Ellipses rebuild their outline after construction. Polygons get their
   * stored points, and setXs and setYs must come before updateScreenPoints.
   */
  private void loadRois() {
    Vector rois = roisModel.getROIs();
    for (int j = 0; j < rois.size(); j++) {
      ROIModel roi = (ROIModel) rois.elementAt(j);
      if (roi.getType().equals("rect")) {
        if (scrollPane != null) {
          shapes.addElement(new RoiSubbandPanel(scrollPane, roi));
        } else {
          shapes.addElement(new RoiSubbandPanel(imageWidth, imageHeight, roi));
        }
      }
      if (roi.getType().equals("ellipse")) {
        EllipseRegion ellipse;
        if (scrollPane != null) {
          shapes.addElement(ellipse = new EllipseRegion(scrollPane, roi));
        } else {
          shapes.addElement(ellipse = new EllipseRegion(imageWidth, imageHeight, roi));
        }
        ellipse.updateShape();
      }
      if (roi.getType().equals("polygon")) {
        SplineRegion polygon;
        if (scrollPane != null) {
          polygon = new SplineRegion(scrollPane, roi);
        } else {
          polygon = new SplineRegion(imageWidth, imageHeight, roi);
        }
        shapes.addElement(polygon);
        Vector points = roi.getPoints();
        int n = points.size();
        float[] xs = new float[n];
        float[] ys = new float[n];
        PointModel point;
        for (int l = 0; l < n; l++) {
          point = (PointModel) points.elementAt(l);
          xs[l] = point.getX();
          ys[l] = point.getY();
        }
        polygon.setXs(xs);
        polygon.setYs(ys);
        polygon.updateScreenPoints();
      }
    }
  }

  /**
   * Replaces the model's ROI list with a new one built from drawingShape first and then shapes in
   * order. After a reload, the former drawing shape therefore becomes the first finished shape,
   * and drawingShape starts as null.
   */
  public void serialize() {
    if (roisModel == null) {
      return;
    }
    Vector rois = new Vector();
    saveShape(rois, drawingShape);
    for (int j = 0; j < shapes.size(); j++) {
      saveShape(rois, (RoiShape) shapes.elementAt(j));
    }
    roisModel.setROIs(rois);
  }

  /**
   * Stores bounds as fractions of the shape's image size: an origin of 50 in a 200-pixel-wide
   * image is saved as x0 = 0.25. Polygon points are copied without scaling, taking only the first
   * getLength entries.
   */
  private void saveShape(Vector rois, RoiShape shape) {
    if (shape == null) {
      return;
    }
    ROIModel roi = new ROIModel(roisModel);

    int w = shape.getImageWidth();
    int h = shape.getImageHeight();

    if (shape instanceof RoiSubbandPanel) {
      roi.setType("rect");
    } else if (shape instanceof EllipseRegion) {
      roi.setType("ellipse");
    } else if (shape instanceof SplineRegion) {
      roi.setType("polygon");
    }
    roi.setX0((float) shape.originX / w);
    roi.setY0((float) shape.originY / h);
    roi.setWidth((float) shape.boundsWidth / w);
    roi.setHeight((float) shape.boundsHeight / h);

    if (shape instanceof SplineRegion) {
      float[] xs = ((SplineRegion) shape).getXs();
      float[] ys = ((SplineRegion) shape).getYs();
      int n = ((SplineRegion) shape).getLength();
      PointModel point;
      for (int j = 0; j < n; j++) {
        point = new PointModel(roi, xs[j], ys[j]);
        roi.newChild(point);
      }
    }
    rois.addElement(roi);
  }

  /**
   * Drops every shape and, when a model is attached, writes the now empty list back to it.
   */
  public void clear() {
    shapes.removeAllElements();
    drawingShape = null;
    if (roisModel != null) {
      serialize();
    }
    scrollPane.repaint();
  }

  public boolean isEmpty() {
    return shapes.isEmpty() && drawingShape == null;
  }

  /**
   * Starting a new shape moves the one in progress into shapes; the new shape is built on the
   * scroll pane.
   */
  public void newRectangular() {
    if (drawingShape != null) {
      shapes.addElement(drawingShape);
    }
    drawingShape = new RoiSubbandPanel(scrollPane);
  }

  public void newPolygonal() {
    if (drawingShape != null) {
      shapes.addElement(drawingShape);
    }
    drawingShape = new SplineRegion(scrollPane);
  }

  public void newCircular() {
    if (drawingShape != null) {
      shapes.addElement(drawingShape);
    }
    drawingShape = new EllipseRegion(scrollPane);
  }

  /**
   * A selected shape is either the drawing shape or one of shapes, so both cases are handled
   * before the model is updated.
   */
  public void deleteROI() {
    if (selectedShape == null) {
      return;
    }
    if (selectedShape == drawingShape) {
      drawingShape = null;
    } else {
      shapes.removeElement(selectedShape);
    }
    if (roisModel != null) {
      serialize();
    }
    scrollPane.repaint();
  }

  /**
   * Translating by the negative view position lets each shape draw in its own coordinates inside
   * the scrolled view.
   */
  public void paint(Point p, Graphics g) {
    g.translate(-p.x, -p.y);
    for (int j = 0; j < shapes.size(); j++) {
      ((RoiShape) shapes.elementAt(j)).paintSelection(g, selectedShape);
    }
    if (drawingShape != null) {
      drawingShape.paintSelection(g, selectedShape);
    }
  }

  /**
   * Uses zero tolerance; a point inside any finished or in-progress shape counts as belonging.
   */
  public boolean belongsTo(int x, int y) {
    for (int j = 0; j < shapes.size(); j++) {
      if (((RoiShape) shapes.elementAt(j)).belongsTo(x, y, 0.0F)) {
        return true;
      }
    }
    if (drawingShape != null && drawingShape.belongsTo(x, y, 0.0F)) {
      return true;
    }
    return false;
  }

  /**
   * Button 3 is passed on as the right-button flag. The drawing shape is asked first, so it wins
   * where it overlaps finished shapes.
   */
  public boolean mousePressed(Point p, int x, int y, int modifiers, int clickCount) {
    x += p.x;
    y += p.y;
    boolean RIGHT_BUTTON = (modifiers & InputEvent.BUTTON3_MASK) != 0;
    if (drawingShape != null && drawingShape.mousePressed(x, y, RIGHT_BUTTON, clickCount)) {
      selectedShape = drawingShape;
      return true;
    }
    for (int j = 0; j < shapes.size(); j++) {
      RoiShape shape = (RoiShape) shapes.elementAt(j);
      if (shape.mousePressed(x, y, RIGHT_BUTTON, clickCount)) {
        selectedShape = shape;
        return true;
      }
    }
    return false;
  }

  /**
   * Only the first shape that handles the release matters, and the model is written only in that
   * case.
   */
  public boolean mouseReleased(Point p, int x, int y) {
    x += p.x;
    y += p.y;
    if (drawingShape != null && drawingShape.mouseReleased(x, y)) {
      if (roisModel != null) {
        serialize();
      }
      return true;
    }
    for (int j = 0; j < shapes.size(); j++) {
      if (((RoiShape) shapes.elementAt(j)).mouseReleased(x, y)) {
        if (roisModel != null) {
          serialize();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Takes movement deltas, so no view offset is added here.
   */
  public boolean mouseDragged(int dX, int dY) {
    if (drawingShape != null && drawingShape.mouseDragged(dX, dY)) {
      return true;
    }
    for (int j = 0; j < shapes.size(); j++) {
      if (((RoiShape) shapes.elementAt(j)).mouseDragged(dX, dY)) {
        return true;
      }
    }
    return false;
  }

  public boolean mouseClicked(Point p, int x, int y, int clickCount) {
    x += p.x;
    y += p.y;
    if (drawingShape != null && drawingShape.mouseClicked(x, y, clickCount)) {
      if (roisModel != null) {
        serialize();
      }
      return true;
    }
    for (int j = 0; j < shapes.size(); j++) {
      if (((RoiShape) shapes.elementAt(j)).mouseClicked(x, y, clickCount)) {
        if (roisModel != null) {
          serialize();
        }
        return true;
      }
    }
    return false;
  }


}
