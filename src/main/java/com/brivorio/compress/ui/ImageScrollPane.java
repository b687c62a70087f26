/*
 * Shows one BufferedImage in a scrolling label and turns mouse input into panning, a magnifier,
 * ROI editing, mesh-object tooltips and removal of images from a composite. Each mouse handler
 * first offers the event to the magnifier or to the RoiManager, the latter only while the owner's
 * Edit ROIs item is selected, and otherwise falls back to grab-and-drag panning of the viewport.
 * paint draws the ROI list and a MeshOverlay, built on first use, over the image, and both are
 * positioned with getViewPosition. The coordinate helpers move between pane, screen and image
 * coordinates by combining the viewport position, the insets, any visible scroll bars and the
 * offset used to center an image smaller than the pane.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.RoiManager;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ROIsModel;
import com.brivorio.master.model.WaveletCompressionModel;
import com.brivorio.master.model.WebModel;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ImageScrollPane extends JScrollPane implements MouseListener, MouseMotionListener {

	/**
	 * Stays null when the constructor's roi flag is false or the project has no current image;
	 * every ROI path checks for null before using it.
	 */
	public RoiManager roiList;
	private ROIsModel roisModel;
	private MeshOverlay meshOverlay = null;
	public String fileName;
	public BufferedImage image;
	vSpaceTexture owner;
	/**
	 * Shared by all instances: each constructor call replaces it with the label of the newest
	 * pane.
	 */
	static JLabel imageLabel;
	/**
	 * Only read and written through hasBeenChanged and setChanged in this class.
	 */
	boolean changed = false;
	
	/**
	 * Last mouse position, set on press and moved forward on every drag so that each drag event
	 * yields only the movement since the previous event.
	 */
	private int pressX, pressY;
	/**
	 * True after a press that neither the magnifier nor ROI editing consumed, which makes later
	 * drags pan the viewport.
	 */
	private boolean dragging = false;
	
	private ObjectTooltipWindow tooltip = null;
	/**
	 * Set once from the constructor flag; the mesh overlay is drawn only when it is true.
	 */
	private boolean hasRoi = false;
    
	public ImageScrollPane(vSpaceTexture frame, BufferedImage image, String fileName) {
		this(frame, image, fileName, false);
	}
	
	/**
	 * The listeners are registered on the scroll pane itself, so event coordinates are relative to
	 * the pane and not to the label.
	 */
	public ImageScrollPane(vSpaceTexture frame, BufferedImage image, String fileName, boolean roi) {
		super(imageLabel = new JLabel(new ImageIcon(image)), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.image = image;
		owner = frame;
		this.fileName = fileName;
		addMouseListener(this);
		addMouseMotionListener(this);
		if (roi)
			initRoiList();
		if (roi)
			hasRoi = true;
		
		setPreferredSize(new Dimension(1000, 800));
	}
	
	/**
	 * When the pane is shown, an existing magnifier is given this pane as its parent.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && owner.getMagnifier()!=null)
			owner.getMagnifier().setParent(this);
	}
	
	/**
	 * Flushes the image and the mesh overlay's mask; the image reference itself is kept.
	 */
	public void close() {
		if (image!=null) {
			image.flush();
		}
		if (meshOverlay!=null) {
			meshOverlay.close();
		}
	}

	public BufferedImage getImage() {
	    return image;
	}

    /**
     * Without a project, the ROI manager gets no model. With a project, the current image's
     * WaveletCompressionModel is created and stored on its WebModel if it is missing, so later
     * panes reuse the same ROIsModel. When there is no current image, roiList stays null.
     */
    private void initRoiList() {
        if (owner.getProject() == null) {
        	roiList = new RoiManager(this, null);
        } else {
            ImageModel image = owner.getProject().getCurrentImage();
    		if (image == null)
    			return;
			WebModel webModel = image.getWebModel();
	        WaveletCompressionModel c = webModel.getWaveletCompressionModel();
	        if (c == null) {
		        c = new WaveletCompressionModel(webModel);
		        webModel.setWaveletCompressionModel(c);
	        }
	        roisModel = c.getROIsModel();
			roiList = new RoiManager(this, roisModel);
        }
    }

    /** Returns this pane's ROI list. */
    public RoiManager getROIList() {
        return roiList;
    }


	/**
	 * Callers pass a rectangle in image coordinates. Subtracting the view position and adding the
	 * centering offset gives pane coordinates. Example: with a label 1000 wide, an icon 600 wide
	 * and view x 0, dX is 200, so image x 50 repaints at pane x 250.
	 */
	public void repaint(int x, int y, int w, int h) {
		int dX = 0;
		int dY = 0;
		
		// The additional adjustment in the X and Y coordinates is necessary because the ScrollPane manipulates its
		// components by shifting them rigidly to be centered in the ScrollPane.
		// Need to account for that according to the current dimensions, the location already
		// accounts for the translation due to scrolling.
		Container o = (Container) this.getComponent(0);
		// Does not repaint at all while the first child holds no view.
		if (o.getComponentCount() == 0)
			return;
		JLabel l = (JLabel) o.getComponent(0);
		int labWidth = l.getWidth();
		int labHeight = l.getHeight();
		Icon im = l.getIcon();
		int imHeight = im.getIconHeight();
		int imWidth = im.getIconWidth();
		if (labWidth > imWidth)
			dX = (labWidth - imWidth) / 2;
		if (labHeight > imHeight)
			dY = (labHeight - imHeight) / 2;
		Point  p = getViewport().getViewPosition();
		super.repaint(x - p.x + dX, y - p.y + dY, w, h);
	}
	
	/**
	 * Paints the scroll pane, then the ROIs and the mesh on top, each only when its View menu item
	 * is selected.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		
		Point viewPosition = getViewPosition();

		if (owner.menus.viewROIs.isSelected() && roiList != null) { 
			roiList.paint(viewPosition, g);
			// Setting this to null makes MeshOverlay.paint skip its own g.translate when the ROIs
			// were drawn first.
			viewPosition = null;
		}

		//Draw the mesh overlay if enabled  
		if (hasRoi && owner.menus.viewMesh.isSelected()) { 
			// The overlay is built at the first paint with the mesh view on, and then reused;
			// mousePressed needs it to exist before it can show tooltips.
			if (meshOverlay==null) {
				meshOverlay = new MeshOverlay(fileName, owner, image.getWidth(),image.getHeight());
		    }
        	meshOverlay.paint(viewPosition, g);
	    }
		
		// The scroll bars are repainted after the overlays, which may have drawn across them.
		getVerticalScrollBar().repaint();
		getHorizontalScrollBar().repaint();
	}
    
    /**
     * This and the other two selector methods do nothing when the pane has no ROI list.
     */
    public void newRectangularSelector() {
    	if (roiList != null) {
    		roiList.newRectangular();
    	}
    }
    
    public void newPolygonalSelector() {
    	if (roiList != null) {
    		roiList.newPolygonal();
    	}
    }
    
	public void newCircularSelector() {
    	if (roiList != null) {
    		roiList.newCircular();
    	}
	}
	
	public void mousePressed(MouseEvent e) {
		
		requestFocus();
		
		int modifiers = e.getModifiers();
		pressX = e.getX();
		pressY = e.getY();
	    
		// A press on a mesh triangle opens a tooltip naming its object, looked up through the
		// image pixel under the pointer.
		if (owner.menus.viewMesh.isSelected() && meshOverlay != null) {
			Point loc = getLocationOnScreen();
			Point p = getImageCoords(pressX, pressY);
			String object = meshOverlay.getObject(p.x, p.y);

			if (object!=null) {
				tooltip = new ObjectTooltipWindow(object);
				// Adds the press position to the pane's screen origin so the tooltip opens at the
				// pointer.
				loc.x += pressX;
				loc.y += pressY;
				tooltip.setLocation(loc);
				tooltip.setVisible(true);
			}
		}

		// A press with the meta modifier opens a new magnifier and returns, so it never starts ROI
		// editing or panning.
		if ((modifiers & Event.META_MASK) != 0) {
		    owner.setMagnifier(new MagnifierWindow(owner, this));
			Point p = getImageCoords(pressX, pressY);
	    	owner.getMagnifier().setXY(pressX, pressY, p.x, p.y, true);
	    	return;
		}
		
		Point p = getViewPosition();
		// The ROI manager receives the view position plus raw pane coordinates; a true result
		// means it consumed the press.
		if (owner.menus.editROIs.isSelected() && roiList != null && roiList.mousePressed(p, pressX, pressY, modifiers, e.getClickCount())) {
			this.repaint();
			return;
		}
		
			// A press that nothing consumed starts a pan, shown with a hand cursor.
			dragging = true;
			owner.setCursor(new Cursor(Cursor.HAND_CURSOR));

		
	}

    /**
     * The tooltip and the magnifier last only for one press, so both are dismissed first.
     */
    public void mouseReleased(MouseEvent e) {
    	if (tooltip!=null) {
    		tooltip.setVisible(false);
    		tooltip = null;
    	}
    	if (owner.getMagnifier()!=null) {
    		owner.getMagnifier().setVisible(false);
    		owner.setMagnifier(null);
    	}

		Point p = getViewPosition();
		// A consumed release ends an ROI edit, so the project is saved and flagged as changed; on
		// this path the pan state and cursor are left as they are.
		if (owner.menus.editROIs.isSelected() && roiList != null && roiList.mouseReleased(p, e.getX(), e.getY())) {
		    this.repaint();
		    if (owner.getProject() != null) owner.getProject().save();
						if (owner.getProject() != null) owner.getProject().setChanged(true);
						return;
	    }

		
	    dragging = false;
	    owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Removal needs a composite current texture, the Edit Composite item selected and at least a
     * double click. The click is offset by the view position before asking which primary image
     * lies under it, and the image is removed only after a Yes answer.
     */
    public void mouseClicked(MouseEvent e) {
		Point p = getViewPosition();
		if (owner.menus.editROIs.isSelected() && roiList != null && roiList.mouseClicked(p, e.getX(), e.getY(), e.getClickCount())) {
		    this.repaint();
		    return;
		}

		ImageCompressionPane currentTexture = owner.getCurrentTexture();
		
		if (!currentTexture.isComposite())
			return;
		if (!owner.menus.editComposite.isSelected())
			return;
		if (e.getClickCount() < 2)
			return;
		int x = e.getX();
		int y = e.getY();
		String name = currentTexture.getComposite().getPrimaryImageName(p.x + x, p.y + y);
		if (name == null)
			return;
		int res = JOptionPane.showConfirmDialog(owner, "Do you want to remove image " + name + " from the composite image?",
				"Remove?", JOptionPane.YES_NO_OPTION);
		if (res == JOptionPane.YES_OPTION) {
			// Do remove the image
			currentTexture.removeFromComposite(name);
		}
	}
   
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
    
    public void mouseMoved(MouseEvent e) {
    }
    
	public void mouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		// While a magnifier is open, drags only move it, and only while the pointer stays inside
		// the pane.
		if (owner.getMagnifier()!=null) {
	    	if (x>=0 && y>=0 && x<getWidth() && y<getHeight()) {
				Point p = getImageCoords(x, y);
	    		owner.getMagnifier().setXY(x, y, p.x, p.y, true);
	    	}
	    	return;
		}
		
		// dX is the reverse of the mouse movement. Dragging from x 100 to x 130 gives dX -30,
		// which moves the view left so the image follows the hand, while the ROI manager gets the
		// forward delta +30.
		int dX = pressX - x;
		int dY = pressY - y;
		pressX = x;
		pressY = y;

		if (owner.menus.editROIs.isSelected() && roiList != null && roiList.mouseDragged(-1 * dX, -1 * dY)) {
		    this.repaint();
		    return;
		}
		
		if (dragging) {
		    JViewport viewport = getViewport();
		    Rectangle view = viewport.getViewRect();
		    // Each axis pans only when the image is larger than the view, and it is clamped to
		    // 0..imageSize-viewSize; for example, a 2000-pixel image in an 800-pixel view gives
		    // 0..1200.
		    if (image.getWidth() > view.width) {
		    	view.x += dX;
		    	if (view.x < 0)
		    		view.x = 0;
		    	if (view.x >= image.getWidth() - view.width)
		    		view.x = image.getWidth() - view.width;
		    }
		    
		    if (image.getHeight() > view.height) {
		    	view.y += dY;
		    	if (view.y < 0)
		    		view.y = 0;
		    	if (view.y >= image.getHeight() - view.height)
		    		view.y = image.getHeight() - view.height;
		    }
		    
		    viewport.setViewPosition(viewport.toViewCoordinates(new Point(view.x, view.y)));
		}
	}
	
	/**
	 * Scrolls so that image point (imX, imY) sits mid-pane, clamped to the image; an axis on which
	 * the image fits keeps its old position. Example: with a pane 800 wide and an image 2000 wide,
	 * imX 1900 gives 1500, which is clamped to 1200.
	 */
	public void xyToCenter(int imX, int imY) {
		JViewport viewport = getViewport();
		Point oldLoc = viewport.getViewPosition();
		
		Insets insets = getInsets();
		int paneWidth = getWidth() - insets.left - insets.right;
		int paneHeight = getHeight() - insets.top - insets.bottom;
		int offsetX, offsetY;

	    if (image.getWidth() > paneWidth) {
	    	offsetX = imX - paneWidth / 2;
	    	if (offsetX < 0)
	    		offsetX = 0;
	    	if (offsetX + paneWidth > image.getWidth() )
	    		offsetX = image.getWidth() - paneWidth;
	    	offsetX = viewport.toViewCoordinates(new Point(offsetX, 0)).x;
	    }
	    else
	    	offsetX = oldLoc.x;
	    
	    if (image.getHeight() > paneHeight) {
	    	offsetY = imY - paneHeight / 2;
	    	if (offsetY < 0)
	    		offsetY = 0;
	    	if (offsetY + paneHeight > image.getHeight() )
	    		offsetY = image.getHeight() - paneHeight;
	    	offsetY = viewport.toViewCoordinates(new Point(0, offsetY)).y;
	    }
	    else
	    	offsetY = oldLoc.y;

	    viewport.setViewPosition(new Point(offsetX, offsetY));
	}

	/**
	 * Adds the centering offset to the pane's screen origin when the image is smaller than the
	 * area left after insets and visible scroll bars. For example, 1000 free pixels and a
	 * 600-pixel image give dX 200.
	 */
	public Point getImageLocationOnScreen() {
		Point p = getLocationOnScreen();
		
		Insets insets = getInsets();
		int paneWidth = getWidth() - insets.left - insets.right;
		int paneHeight = getHeight() - insets.top - insets.bottom;

		if (getVerticalScrollBar().isVisible())
			paneWidth -= getVerticalScrollBar().getWidth();
		if (getHorizontalScrollBar().isVisible())
			paneHeight -= getHorizontalScrollBar().getHeight();
	    
	    int dX, dY;
	    dX = dY = 0;
		if (image.getWidth() < paneWidth)
			dX = (paneWidth - image.getWidth()) / 2; 
		if (image.getHeight() < paneHeight)
			dY = (paneHeight - image.getHeight()) / 2; 
	    
	    return new Point(p.x + dX, p.y + dY);	    
	}

	/**
	 * Maps image coordinates to pane coordinates by subtracting the view position and adding the
	 * left or top inset and any centering offset.
	 */
	public Point getPaneCoord(int imX, int imY) {
		JViewport viewport = getViewport();
		
		Insets insets = getInsets();
		int paneWidth = getWidth() - insets.left - insets.right;
		int paneHeight = getHeight() - insets.top - insets.bottom;

		if (getVerticalScrollBar().isVisible())
			paneWidth -= getVerticalScrollBar().getWidth();
		if (getHorizontalScrollBar().isVisible())
			paneHeight -= getHorizontalScrollBar().getHeight();
	    
		Point p = new Point(viewport.getViewPosition());
		p.x = imX - p.x + insets.left;
		if (image.getWidth() < paneWidth)
			p.x += (paneWidth - image.getWidth()) / 2; 
		p.y = imY - p.y + insets.top;
		if (image.getHeight() < paneHeight)
			p.y += (paneHeight - image.getHeight()) / 2; 

	    return p;
	}
	
	/**
	 * Maps pane coordinates, as found in mouse events, to image coordinates: it adds the view
	 * position and the inset, then removes the centering offset. Example: with an image 600 wide
	 * in 1000 free pixels, view x 0 and inset 0, pane x 250 gives image x 50.
	 */
	public Point getImageCoords(int x, int y) {
		JViewport viewport = getViewport();
		
		Insets insets = getInsets();
		int paneWidth = getWidth() - insets.left - insets.right;
		int paneHeight = getHeight() - insets.top - insets.bottom;

		if (getVerticalScrollBar().isVisible())
			paneWidth -= getVerticalScrollBar().getWidth();
		if (getHorizontalScrollBar().isVisible())
			paneHeight -= getHorizontalScrollBar().getHeight();
	    
		Point p = new Point(viewport.getViewPosition());
		int imX = x + p.x + insets.left;
		if (image.getWidth() < paneWidth)
			imX -= (paneWidth - image.getWidth()) / 2; 
		int imY = y + p.y + insets.top;
		if (image.getHeight() < paneHeight)
			imY -= (paneHeight - image.getHeight()) / 2; 

	    return new Point(imX, imY);
	}
	
	/**
	 * Replaced by a new Point on every getViewPosition call, so Points returned earlier are not
	 * changed afterwards.
	 */
	private Point cachedViewPosition = new Point();

		/** Returns the upper left corner */
	public Point getViewPosition() {
	    
		Point pIm = getImageLocationOnScreen();
		Point pScroll = getLocationOnScreen();
		Point pViewPosition = getViewport().getViewPosition();
		this.cachedViewPosition = new Point();
		//Special case for the top and left of the image - since the image is centered
		//inside the pane, its origin's position in the label can be less than 0, so
		//when the view position is not positive the offset between the pane and the
		//image on screen is used instead.
		this.cachedViewPosition.x = pViewPosition.x>0?pViewPosition.x:pScroll.x - pIm.x;
		this.cachedViewPosition.y = pViewPosition.y>0?pViewPosition.y:pScroll.y - pIm.y;
		return this.cachedViewPosition;
	}
	
	public void setViewPortPosition(Point p) {
		this.getViewport().setViewPosition(p);
	}
	
	/**
	 * Returns the viewport's raw position, unlike getViewPosition, which substitutes the
	 * pane-to-image screen offset when a coordinate is not positive.
	 */
	public Point getViewPortPosition() {
		Point pViewPosition = getViewport().getViewPosition();
		return pViewPosition;
	}
	
	public boolean hasBeenChanged() {
		return changed;
	}
	
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
    
    /**
     * Flushes the image if close was not called, then drops the reference.
     */
    public void finalize() {
		if (image!=null)
			image.flush();
		image = null;
    }

}
