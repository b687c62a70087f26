package com.brivorio.compress.image;

import com.brivorio.master.model.ROIModel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public abstract class RoiShape
{

  protected final int HANDLE_SIZE = 7;
  int originX;
  int originY;
  int boundsWidth;
  int boundsHeight;
  private int anchorX;
  private int anchorY;
  private int dragX;
  private int dragY;
  private boolean grabbed = false;
  private boolean skipRelease = false;
  private int activeHandle;
  /**
   * indicates that the shape has been placed.
   */
  protected boolean complete = true;
  protected boolean inactive = false;
  protected boolean freeHand;
  protected boolean dragging;
  JScrollPane scrollPane;

  /**
   * default constructor to create transient or default shapes
   */
  public RoiShape(JScrollPane panel)
  {
    scrollPane = panel;
  }

  /**
   * constructor to rebuild shape from definition
   */
  public RoiShape(JScrollPane panel, ROIModel roiModel)
  {
    // Static helpers are needed because no instance method can run before this(). The viewport
    // view must be a JLabel with an icon.
    this(panel, getImageWidth(panel), getImageHeight(panel), roiModel);
  }

  /**
   * constructor to just set the shape position in the bounds of an image
   */
  public RoiShape(int w, int h, ROIModel roiModel)
  {
    this(null, w, h, roiModel);
  }

  /**
   * most general constructor, can be used to rebuild shape from definition or
   * set a shape position in the bounds of an image
   *
   * @param w  image width
   * @param h  image height
   */
  public RoiShape(JScrollPane panel, int w, int h, ROIModel roiModel)
  {
    scrollPane = panel;
    // The ROI model holds fractions of the image size, rounded here to the nearest pixel; e.g. w =
    // 101 and x0 = 0.5 give 51.
    originX = (int) ((float) w * roiModel.getX0() + 0.5f);
    originY = (int) ((float) h * roiModel.getY0() + 0.5f);
    boundsWidth = (int) ((float) w * roiModel.getWidth() + 0.5f);
    boundsHeight = (int) ((float) h * roiModel.getHeight() + 0.5f);
    complete = true;
  }

  public int getImageWidth()
  {
    JLabel label = (JLabel) scrollPane.getViewport().getView();
    Icon icon = label.getIcon();
    return icon.getIconWidth();
  }

  public static int getImageWidth(JScrollPane panel)
  {
    JLabel label = (JLabel) panel.getViewport().getView();
    Icon icon = label.getIcon();
    return icon.getIconWidth();
  }

  public int getImageHeight()
  {
    JLabel label = (JLabel) scrollPane.getViewport().getView();
    Icon icon = label.getIcon();
    return icon.getIconHeight();
  }

  public static int getImageHeight(JScrollPane panel)
  {
    JLabel label = (JLabel) panel.getViewport().getView();
    Icon icon = label.getIcon();
    return icon.getIconHeight();
  }

  /**
   * updateShape will set or rebuild any complex data structures for the shape.<br>
   * It is called every time a shape is moved or resized.
   */
  abstract void updateShape();

  /**
   * returns true if an image point is inside the shape.
   */
  public abstract boolean belongsTo(float x, float y, float dR);

  public boolean isComplete()
  {
    return complete;
  }

  /**
   * returns true if an image point is inside the extended bounding rectangle.<br>
   * This function is here to make sure the geometric processing code is not
   * invoked if it is not necessary to process the pixel
   */
  public boolean belongsToExtRect(float x, float y, float dR)
  {
    // Half-open: the right and bottom edges plus dR are excluded.
    return (x >= originX - dR &&
            x < originX + boundsWidth + dR &&
            y >= originY - dR &&
            y < originY + boundsHeight + dR);
  }

  public Rectangle getBoundingRect()
  {
    return new Rectangle(originX, originY, boundsWidth, boundsHeight);
  }

  public boolean isActive()
  {
    return !inactive;
  }

  public boolean isFreeHand()
  {
    return freeHand;
  }

  public void setFreeHand(boolean value)
  {
    freeHand = value;
  }

  /**
   * returns true if the point lies within the bounding rectangle extended by
   * the handle size.
   */
  boolean containsPoint(int x, int y)
  {
    // Bounds grown by HANDLE_SIZE on every side, half-open like belongsToExtRect.
    if (x < originX - HANDLE_SIZE)
    {
      return false;
    }
    if (x >= originX + boundsWidth + HANDLE_SIZE)
    {
      return false;
    }
    if (y < originY - HANDLE_SIZE)
    {
      return false;
    }
    if (y >= originY + boundsHeight + HANDLE_SIZE)
    {
      return false;
    }
    return true;
  }

  /**
   * draws the shape
   */
  void paint(Graphics gc)
  {
    paintSelection(gc, null);
  }

  /**
   * draws the shape, highlighted if it is active.
   *
   * @param active active roishape
   */
  void paintSelection(Graphics gc, RoiShape active)
  {
    if (inactive)
    {
      return;
    }
    // A shape with no area, such as a reset placement, draws nothing.
    if (boundsWidth <= 0 || boundsHeight <= 0)
    {
      return;
    }
    if (this == active)
    {
      gc.setColor(Color.yellow);
    }
    else
    {
      gc.setColor(java.awt.Color.white);
    }
    int x1 = this.originX + this.boundsWidth;
    int y1 = this.originY + this.boundsHeight;

    // Only corner brackets HANDLE_SIZE long are drawn, not the full outline.
    gc.drawLine(this.originX, this.originY, this.originX + HANDLE_SIZE, this.originY);
    gc.drawLine(this.originX, this.originY, this.originX, this.originY + HANDLE_SIZE);
    gc.drawLine(x1 - HANDLE_SIZE, this.originY, x1, this.originY);
    gc.drawLine(x1, this.originY, x1, this.originY + HANDLE_SIZE);
    gc.drawLine(x1, y1, x1 - HANDLE_SIZE, y1);
    gc.drawLine(x1, y1, x1, y1 - HANDLE_SIZE);
    gc.drawLine(this.originX, y1, this.originX + HANDLE_SIZE, y1);
    gc.drawLine(this.originX, y1, this.originX, y1 - HANDLE_SIZE);
  }

  /**
   * draws a cross at the specified location
   */
  void drawCrosshair(Graphics gc, int xp, int yp)
  {
    gc.drawLine(xp - 7, yp, xp + 7, yp);
    gc.drawLine(xp, yp - 7, xp, yp + 7);
  }

  /**
   * returns a new rectangle larger than the bounding rectangle by the handle
   * size plus the given margins
   */
  Rectangle getHandleBounds(int dX, int dY)
  {
    // Negative margins count as positive; e.g. width 100 with dX = -3 gives 100 + 2 * 10 = 120.
    dX = Math.abs(dX);
    dY = Math.abs(dY);
    return new Rectangle(originX - HANDLE_SIZE - dX,
      originY - HANDLE_SIZE - dY,
      boundsWidth + 2 * (HANDLE_SIZE + dX),
      boundsHeight + 2 * (HANDLE_SIZE + dY));
  }

  /**
   * should be called when a mouse-down event occurs.<br>
   * Return true if the event is used.
   */
  boolean mousePressed(int x, int y, boolean RIGHT_BUTTON, int clickCount)
  {
    if (inactive)
    {
      return false;
    }
    // if the rectangle has not been placed, set it anchor at attached
    // handle and return.
    if (!(this instanceof RoiSubbandPanel || this instanceof EllipseRegion) || complete)
    {
      // While a spline is being built, only single clicks add nodes, but every press is consumed.
      if (this instanceof SplineRegion)
      {
        if (!complete)
        {
          if (clickCount == 1)
          {
            ((SplineRegion) this).add(x, y);
          }
          return true;
        }
        if (((SplineRegion) this).handleMousePress(x, y, RIGHT_BUTTON, clickCount))
        {
          scrollPane.setCursor(new Cursor(Cursor.HAND_CURSOR));
          return true;
        }
      }
      if (!containsPoint(x, y))
      {
        return false;
      }
      grabbed = true;
      // found handle point -- determine which one
      if (isNear(x, y, originX, originY))
      {
        activeHandle = 0;
      }
      else
      {
        if (isNear(x, y, originX + boundsWidth, originY))
        {
          activeHandle = 1;
        }
        else
        {
          if (isNear(x, y, originX + boundsWidth, originY + boundsHeight))
          {
            activeHandle = 2;
          }
          else if (isNear(x, y, originX, originY + boundsHeight))
          {
            activeHandle = 3;
          }
          else
          {
            activeHandle = -1;
          }
        }
      }
    }
    else
    {
      // An unplaced RoiSubbandPanel or EllipseRegion starts rubber-band placement with the anchor
      // at the press point.
      originX = x;
      anchorX = x;
      dragX = x;
      originY = y;
      anchorY = y;
      dragY = y;
    }
    return true;
  }

  /**
   * should be called when a mouse-drag event occurs.<br>
   * Return true if the event is used.
   *
   * @param dX amount the mouse moved
   * @param dY amount the mouse moved
   */
  boolean mouseDragged(int dX, int dY)
  {
    if (inactive)
    {
      return false;
    }
    if (this instanceof EllipseRegion)
    {
      ((EllipseRegion) this).updateShape();
    }
    // if the rectangle has not been placed, set its anchor-point.
    if (!(this instanceof RoiSubbandPanel || this instanceof EllipseRegion) || complete)
    {
      if (freeHand && !complete)
      {
        ((SplineRegion) this).add(dX, dY);
        return true;
      }
      else if (this instanceof SplineRegion)
      {
        boolean nodeDragged = false;
        if (!freeHand)
        {
          nodeDragged = ((SplineRegion) this).handleDrag(dX, dY);
        }
        if (nodeDragged)
        {
          return true;
        }
        if (!complete)
        {
          return true;
        }
      }
      if (!grabbed)
      {
        return false;
      }
      int oldX0 = originX;
      int oldY0 = originY;
      int oldW = boundsWidth;
      int oldH = boundsHeight;
      // Each corner handle keeps the opposite corner fixed; handle -1 only translates.
      if (activeHandle == 0)
      {
        originX = originX + dX;
        originY = originY + dY;
        boundsWidth = boundsWidth - dX;
        boundsHeight = boundsHeight - dY;
      }
      else
      {
        if (activeHandle == 1)
        {
          originY = originY + dY;
          boundsWidth = boundsWidth + dX;
          boundsHeight = boundsHeight - dY;
        }
        else
        {
          if (activeHandle == 2)
          {
            boundsWidth = boundsWidth + dX;
            boundsHeight = boundsHeight + dY;
          }
          else
          {
            if (activeHandle == 3)
            {
              originX = originX + dX;
              boundsWidth = boundsWidth - dX;
              boundsHeight = boundsHeight + dY;
            }
            else
            {
              originX = originX + dX;
              originY = originY + dY;
            }
          }
        }
      }
      // rectangle has too small size
      if (boundsWidth <= 8 || boundsHeight <= 8)
      {
        originX = oldX0;
        originY = oldY0;
        boundsWidth = oldW;
        boundsHeight = oldH;
      }
      updateShape();
      return true;
    }
    dragX += dX;
    dragY += dY;
    // The anchor stays fixed and drags accumulate, so dragging up or left works; e.g. anchor 50
    // and drag to 30 give origin 30 and width 20.
    originX = Math.min(anchorX, dragX);
    originY = Math.min(anchorY, dragY);
    boundsWidth = Math.abs(anchorX - dragX);
    boundsHeight = Math.abs(anchorY - dragY);
    return true;
  }

  /**
   * should be called when a mouse-up event occurs.<br>
   * Return true if the event is used.
   */
  boolean mouseReleased(int x, int y)
  {
    dragging = false;
    scrollPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    if (!(this instanceof RoiSubbandPanel || this instanceof EllipseRegion) || complete)
    {
      if (this instanceof SplineRegion)
      {
        if (freeHand && !complete)
        {
          ((SplineRegion) this).setComplete();
          return true;
        }
        boolean nodeDragged = false;
        if (!freeHand)
        {
          nodeDragged = ((SplineRegion) this).handleRelease(x, y);
        }
        return nodeDragged;
      }
      if (skipRelease)
      {
        skipRelease = false;
        return true;
      }
      if (!grabbed)
      {
        return false;
      }
      grabbed = false;
      return true;
    }
    // A zero-size placement is reset and stays incomplete, so the next press starts it again.
    if (boundsWidth <= 0 || boundsHeight <= 0)
    {
      originX = 0;
      originY = 0;
      boundsWidth = 0;
      boundsHeight = 0;
    }
    else
    {
      complete = true;
    }
    return true;
  }

  /**
   * should be called when a mouse-click (mouse-down, mouse up in same place)
   * occurs. <br>
   * Return true if the event is used.
   */
  boolean mouseClicked(int x, int y, int clickCount)
  {
    // A double click ends the spline and leaves free-hand mode.
    if (clickCount > 1 && this instanceof SplineRegion)
    {
      ((SplineRegion) this).setComplete();
      ((SplineRegion) this).setFreeHand(false);
      return true;
    }
    return false;
  }

  /**
   * returns true if (x,y) is near (x0,y0)<br>
   * used to determine if mouse was pressed on a handle (nodes, corners, sides)
   */
  protected boolean isNear(int x, int y, int x0, int y0)
  {
    // A square of ±HANDLE_SIZE, inclusive, so a distance of exactly 7 still counts.
    if (Math.abs(x - x0) > HANDLE_SIZE)
    {
      return false;
    }
    if (Math.abs(y - y0) > HANDLE_SIZE)
    {
      return false;
    }
    return true;
  }

  /**
   * returns true if (x,y) is near (x0,y0->y1)
   */
  private boolean isNearVerticalEdge(int x, int y, int x0, int y0, int y1)
  {
    if (Math.abs(x - x0) > HANDLE_SIZE)
    {
      return false;
    }
    if (y < y0 || y > y1)
    {
      return false;
    }
    return true;
  }

  /**
   * returns true if (x,y) is near (x0->x1, y0)
   */
  private boolean isNearHorizontalEdge(int x, int y, int x0, int x1, int y0)
  {
    if (Math.abs(y - y0) > HANDLE_SIZE)
    {
      return false;
    }
    if (x < x0 || x > x1)
    {
      return false;
    }
    return true;
  }

  /**
   * Gets the shape attribute of the RoiShape object
   *
   * @return The shape value
   */
  public Shape getShape()
  {
    if (this instanceof SplineRegion)
    {
      return ((SplineRegion) this).getPolygon();
    }
    else if (this instanceof RoiSubbandPanel)
    {
      return new Rectangle(originX, originY, boundsWidth, boundsHeight);
    }
    // Shapes that are neither a SplineRegion nor a RoiSubbandPanel return null.
    return null;
  }
}
