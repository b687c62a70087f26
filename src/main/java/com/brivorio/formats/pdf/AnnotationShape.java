/*
 * Models an annotation rectangle over a panel, held in screen pixels, drawn as four corner
 * brackets with a name label, and edited with the mouse. On a press, the code picks a corner
 * handle, an edge or the body. Each drag then moves or resizes the box and calls
 * onGeometryChanged. A release ends the drag. A RectangleAnnotation whose complete flag is false
 * is drawn out instead, from the press point to the current pointer. Subclasses supply belongsTo
 * and onGeometryChanged.
 */
package com.brivorio.formats.pdf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPanel;

abstract public class AnnotationShape
{
	/**
	 * Pixel tolerance for hitting a corner or edge, also used as the repaint margin in
	 * expandedRect.
	 */
	protected final int handleSize = 7;

	private String name;

	int x;
	int y;
	int width;
	int height;
	
	/**
	 * The anchor is the fixed corner where drawing out a new rectangle began.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Running pointer position while drawing out, accumulated from the drag deltas.
	 */
	private int dragX;
	private int dragY;
	
	private boolean dragging = false;
	
	/**
	 * Corners are 0 to 3 (NW, NE, SE, SW) and edges are 0 to 3 (W, E, N, S); -1 in both means the
	 * drag moves the whole box.
	 */
	private int handleIndex;
	private int edgeIndex;
	
	/**
	 * False while a RectangleAnnotation is still being drawn out by press, drag and release.
	 */
	protected boolean complete = true;
	
	/**
	 * When set, the shape is not drawn and press and drag events are ignored.
	 */
	protected boolean inactive = false;
	
	public static Font font = new Font("Helvetica", Font.PLAIN, 16);
	/**
	 * Label position relative to the top-left corner.
	 */
	public static int offsetX = 10; 
	public static int offsetY = 20; 
	
	JPanel panel;


	public AnnotationShape(AnnotationPanel panel, String name)
	{
		this.panel = panel;
		this.name = name;
	}

	
	public AnnotationShape(AnnotationPanel panel, AnnotationSpec spec)
	{
		this(panel, getPanelWidth(panel), getPanelHeight(panel), spec);
	}


	public AnnotationShape(int w, int h, AnnotationSpec spec)
	{
		this(null, w, h, spec);
	}


	/**
	 * The screen rectangle comes from the spec's PDF position, mapped to pixels by the panel's
	 * page map.
	 */
	public AnnotationShape(AnnotationPanel panel, int w, int h, AnnotationSpec spec)
	{
		this.panel = panel;
		name = spec.getName();

		Rectangle rect = panel.getPageMap().getScreenRect(spec.getPosition());
			
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
				
		complete = true;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public int getPanelWidth()
	{
		return panel.getWidth();
	}
	
	
	public static int getPanelWidth(JPanel panel)
	{
		return panel.getWidth();
	}


	public int getPanelHeight()
	{
		return panel.getHeight();
	}
	
	
	public static int getPanelHeight(JPanel panel)
	{
		return panel.getHeight();
	}


	abstract void onGeometryChanged();


	public abstract boolean belongsTo(float x, float y, float radius); 
	
	
	public boolean isComplete()
	{
		return complete;
	}
	
	
	/**
	 * Half-open hit test on the box grown by dR per side; with x=10, width=20 and dR=2, it accepts
	 * 8 <= px < 32.
	 */
	public boolean belongsToExtRect(float x, float y, float dR)
	{
		return (x >= this.x - dR  && x < this.x + width  + dR &&
		        y >= this.y - dR  && y < this.y + height + dR);
	}


	public Rectangle getBoundingRect()
	{
		return new Rectangle(x, y, width, height);
	}
	

	public boolean isActive()
	{
		return ! inactive;
	}


	/**
	 * Same as belongsToExtRect with a fixed 7-pixel margin, so handles drawn on the border still
	 * register.
	 */
	boolean containsPoint(int x, int y)
	{
		if (x < this.x - 7)                return false;
		if (x >= this.x + width + 7)       return false;
		if (y < this.y - 7)                return false;
		if (y >= this.y + height + 7)      return false;
		
		return true;
	}
	

	void draw(Graphics graphics)
	{
		drawWithSelection(graphics, null);
	}
	

	void drawWithSelection(Graphics graphics, AnnotationShape selected)
	{
		if (inactive)
			return;
		
		graphics.setFont(font);
		
		// A zero-size box, for example one reset after an empty draw-out, draws nothing.
		if (width > 0 && height > 0)
		{		
			if (this == selected)
				graphics.setColor(Color.red);
			else
				graphics.setColor(Color.blue);
				
			// Each corner is an L of two-pixel-thick lines, 7 pixels long.
			int x1 = x + width;
			int y1 = y + height;
				
			// NW corner
			graphics.drawLine(x, y, x+7, y);
			graphics.drawLine(x, y+1, x+7, y+1);
			graphics.drawLine(x, y, x, y+7);
			graphics.drawLine(x+1, y, x+1, y+7);
				
			// NE corner
			graphics.drawLine(x1-7, y, x1, y);
			graphics.drawLine(x1-7, y+1, x1, y+1);
			graphics.drawLine(x1, y, x1, y+7);
			graphics.drawLine(x1-1, y, x1-1, y+7);
			// SE corner
			graphics.drawLine(x1, y1, x1-7, y1);
			graphics.drawLine(x1, y1-1, x1-7, y1-1);
			graphics.drawLine(x1, y1, x1, y1-7);
			graphics.drawLine(x1-1, y1, x1-1, y1-7);
			// SW corner
			graphics.drawLine(x, y1, x+7, y1);
			graphics.drawLine(x, y1-1, x+7, y1-1);
			graphics.drawLine(x, y1, x, y1-7);
			graphics.drawLine(x+1, y1, x+1, y1-7);
				
			// Label
			graphics.drawString(name, x + offsetX, y + offsetY);
		}
	}
	

	void drawCross(Graphics graphics, int xp, int yp)
	{
		graphics.drawLine(xp - 7, yp, xp + 7, yp);
		graphics.drawLine(xp, yp - 7, xp, yp + 7);
	}

		
	/**
	 * Grows every side by handleSize plus the absolute delta; with x=100, width=50 and dX=-4, it
	 * gives x=89 and width=72.
	 */
	Rectangle expandedRect(int dX, int dY)
	{
		int dx = Math.abs(dX);
		int dy = Math.abs(dY);

		return new Rectangle(x - handleSize - dx,
							 y - handleSize - dy,
							 width + 2 * (handleSize + dx),
							 height + 2 * (handleSize + dy));
	}


	boolean mousePressed(int x, int y, boolean button, int clickCount)
	{
		if (inactive)
			return false;
		
		// Drawing out starts with the anchor and the drag point both at the press point; width and
		// height only change on drag.
		if (this instanceof RectangleAnnotation && ! complete)
		{
			this.x = x;
			anchorX = x;
			dragX = x;
			this.y = y;
			anchorY = y;
			dragY = y;

			return true;
		}
		else if (containsPoint(x, y))
		{
			dragging = true;
			
			// Cleared on each press so an earlier grab does not carry over; if no test below
			// matches, the press grabs the body.
			handleIndex = -1;
			edgeIndex = -1;

			// Corners are tested before edges because each corner also lies within an edge's
			// range.
			if (isNearPoint(x, y, this.x, this.y))
			{
				// NW handle
				handleIndex = 0;
				panel.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x + width, this.y))
			{
				// NE handle
				handleIndex = 1;
				panel.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x + width, this.y + height))
			{
				// SE handle
				handleIndex = 2;
				panel.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x, this.y + height))
			{
				// SW handle
				handleIndex = 3;
				panel.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
			}
			else if (isNearVerticalEdge(x, y, this.x, this.y, this.y + height))
			{
				// W edge
				edgeIndex = 0;
				panel.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			}
			else if (isNearVerticalEdge(x, y, this.x + width, this.y, this.y + height))
			{
				// E edge
				edgeIndex = 1;
				panel.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			}
			else if (isNearHorizontalEdge(x, y, this.x, this.x + width, this.y))
			{
				// N edge
				edgeIndex = 2;
				panel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
			}
			else if (isNearHorizontalEdge(x, y, this.x, this.x + width, this.y + height))
			{
				// S edge
				edgeIndex = 3;
				panel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
			}

			return true;
		}
			
		return false;
	}


	/**
	 * Same hit priority as mousePressed, but only the cursor changes, with a hand over the body.
	 */
	boolean updateCursor(int x, int y)
	{
		if (containsPoint(x, y))
		{
			if (isNearPoint(x, y, this.x, this.y))
			{
				// NW handle
				panel.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x + width, this.y))
			{
				// NE handle
				panel.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x + width, this.y + height))
			{
				// SE handle
				panel.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
			}
			else if (isNearPoint(x, y, this.x, this.y + height))
			{
				// SW handle
				panel.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
			}
			else if (isNearVerticalEdge(x, y, this.x, this.y, this.y + height))
			{
				// W edge
				panel.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			}
			else if (isNearVerticalEdge(x, y, this.x + width, this.y, this.y + height))
			{
				// E edge
				panel.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			}
			else if (isNearHorizontalEdge(x, y, this.x, this.x + width, this.y))
			{
				// N edge
				panel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
			}
			else if (isNearHorizontalEdge(x, y, this.x, this.x + width, this.y + height))
			{
				// S edge
				panel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
			}				
			else
			{
				// Central body
				panel.setCursor(new Cursor(Cursor.HAND_CURSOR));				
			}

			return true;
		}
			
		return false;
	}


	/**
	 * dX and dY are the pointer deltas since the previous drag event.
	 */
	boolean mouseDragged(int dX, int dY)
	{
		if (inactive)
			return false;
		
		if (this instanceof RectangleAnnotation && ! complete)
		{
			dragX += dX;
			dragY += dY;
			
			// Min and abs keep the size positive when dragging up or left of the anchor; with the
			// anchor at (50,50) and the pointer at (30,70), the result is x=30, y=50, 20x20.
			this.x = Math.min(anchorX, dragX);
			this.y = Math.min(anchorY, dragY);
						
			this.width  = Math.abs(anchorX - dragX);
			this.height = Math.abs(anchorY - dragY);
		}
		else if (! dragging)
		{
			return (false);
		}
		else
		{
			// Kept so a step that makes the box too small can be rolled back whole.
			int oldX0 = x;
			int oldY0 = y;
			int oldW = width;
			int oldH = height;

			// Moving a corner shifts its side and shrinks by the same delta, so the opposite
			// corner stays put; with x=100, width=50 and dX=5, the result is x=105, width=45,
			// right edge still 150.
			if (handleIndex == 0)
			{
				x += dX;
				y += dY;
				width -= dX;
				height -= dY;
			}
			else if (handleIndex == 1)
			{
				y += dY;
				width += dX;
				height -= dY;
			}
			else if (handleIndex == 2)
			{
				width += dX;
				height += dY;
			}
			else if (handleIndex == 3)
			{
				x += dX;
				width -= dX;
				height += dY;
			}
			else if (edgeIndex == 0)
			{
				x += dX;
				width -= dX;
			}
			else if (edgeIndex == 1)
			{
				width += dX;
			}
			else if (edgeIndex == 2)
			{
				y += dY;
				height -= dY;
			}
			else if (edgeIndex == 3)
			{
				height += dY;
			}
			else
			{
				x += dX;
				y += dY;
			}

			// Enforce sanity
			if (width <= 8 || height <= 8)
			{
				x = oldX0;
				y = oldY0;
				width = oldW;
				height = oldH;
			}

			// Called after every edit step, even a rolled-back one.
			onGeometryChanged();
		}

		return (true);
	}


	boolean mouseReleased(int x, int y)
	{
		// The cursor is reset before any test, so it happens even when the method returns false.
		panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));		

		if (this instanceof RectangleAnnotation && ! complete)
		{
			// A press with no drag leaves zero size; the box is zeroed and stays incomplete, so
			// the next press starts again.
			if (width > 0 && height > 0)
				complete = true;
			else
			{
				this.x = 0;
				this.y = 0;
				this.width = 0;
				this.height = 0;			
			}
		}
		else if (! dragging)
		{
			return (false);
		}
		else
			dragging = false;

		return (true);
	}
	

	boolean mouseClicked(int x, int y, int clickCount)
	{
		return false;
	}


	/**
	 * Square test: the point must be within handleSize on both axes, a 15-pixel box around the
	 * target.
	 */
	protected boolean isNearPoint(int x, int y, int x0, int y0)
	{
		return (Math.abs(x - x0) <= handleSize && Math.abs(y - y0) <= handleSize);
	}

	
	/**
	 * The point must be within handleSize of the edge line and inside the edge's span, ends
	 * included.
	 */
	private boolean isNearVerticalEdge(int x, int y, int x0, int y0, int y1)
	{
		return (Math.abs(x - x0) <= handleSize && y >= y0 && y <= y1);
	}


	private boolean isNearHorizontalEdge(int x, int y, int x0, int x1, int y0)
	{
		return (Math.abs(y - y0) <= handleSize && x >= x0 && x <= x1);
	}
	
	
	
	/**
	 *--------------------------------------------------------------------------
	 * Returns the shape of this annotation, or null if it is not a rectangle
	 * annotation.
	 *--------------------------------------------------------------------------
	 */
	public Shape getShape()
	{
		if (this instanceof RectangleAnnotation)
		{
			return new Rectangle(x, y, width, height);
		}
		else
			return null;
	}

} /* end class AnnotationShape */


// End of file
