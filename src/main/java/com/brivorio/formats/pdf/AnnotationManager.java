package com.brivorio.formats.pdf;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Keeps one page's annotation shapes in step with their AnnotationSpec models. The shapes are what
 * gets edited, and serialize rebuilds the model list from them.
 */
public class AnnotationManager
{

	// in viewer mode, panel is null, and imageWidth and imageHeight
	// are used to determine the page size in pixels
	private PageLayout pageLayout;
	private AnnotationPanel panel;
	private int imageWidth, imageHeight;
	private Vector shapes = new Vector();
	private Vector annotationModels; // the array model of the annotations
	private AnnotationShape selectedShape = null;
	private AnnotationShape newShape;

	// Constructor for editing the annotations
	public AnnotationManager( AnnotationPanel panel, PageLayout pageLayout, Vector annotArray )
	{
		this.panel = panel;
		annotationModels = annotArray;
		this.pageLayout = pageLayout;
		
		// annotArray could be null, in which case an empty list is used
		if ( annotArray != null )
			createShapes();
		else
			annotationModels = new Vector();
	}
	
	// Constructor for displaying the annotations
	public AnnotationManager( int imageWidth, int imageHeight, Vector annotArray )
	{
		// annotations are purely display in this case, so null for editing panel
		panel = null;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		annotationModels = annotArray;
		
		// annotArray could be null, in which case an empty list is used
		if ( annotArray != null )
			createShapes();
		else
			annotationModels = new Vector();
	}
	
	/**
	 * Returns the first annotation with this name, or null. Every stored annotation needs a
	 * non-null name, since getName() is dereferenced.
	 */
	public AnnotationSpec getAnnotation( String name )
	{
		for ( int i=0; i<annotationModels.size(); i++ )
		{
			AnnotationSpec annot = (AnnotationSpec)annotationModels.elementAt( i );
			if ( annot.getName().equals( name ) )
				return annot;
		}
		return null;
	}
	
	/**
	 * Deletes all annotations in the page.
	 */
	public void deleteAll()
	{
		annotationModels.removeAllElements();
		shapes.removeAllElements();
	}
	
	/**
	 * Creates the shapes that comprise the annotations.
	 */
	private void createShapes()
	{
		for ( int i=0; i<annotationModels.size(); i++ )
		{
			AnnotationSpec annot = (AnnotationSpec)annotationModels.elementAt( i );
			// Only "rect" entries become shapes. Any other type has no shape, so the next
			// serialize drops it from the model list.
			if ( annot.getType().equals( "rect" ) )
			{
				if ( panel != null )
					shapes.addElement( new RectangleAnnotation( panel, annot ) );
				else
					shapes.addElement( new RectangleAnnotation( imageWidth, imageHeight, annot ) );
			}
		}
	}
	
	   /**
     * Draws the annotations.
     *
     * @param g  The graphics context onto which the annotations are drawn
     */
	public void paint( Graphics g )
	{
		for ( int i=0; i<shapes.size(); i++ )
		{
			AnnotationShape shape = ( (AnnotationShape)shapes.elementAt( i ) );
			shape.drawWithSelection( g, selectedShape );
		}
		if ( newShape != null )
			newShape.drawWithSelection( g, selectedShape );
	}
	
	/**
	 * Serializes the annotations to the annotations structure.
	 */
	public void serialize()
	{
		if ( annotationModels == null )
			return;
		// A new Vector replaces the list given to the constructor, so that list no longer sees
		// changes. The pending newShape is written first, then the committed shapes in order.
		annotationModels = new Vector();
		saveShape( newShape );
		for ( int i=0; i<shapes.size(); i++ )
		{
			AnnotationShape shape = ( (AnnotationShape)shapes.elementAt( i ) );
			saveShape( shape );
		}
	}
	
	private void saveShape( AnnotationShape shape )
	{
		if ( shape == null )
			return;
		AnnotationSpec annot = new AnnotationSpec();
		int pageX = shape.getPanelWidth();
		int pageY = shape.getPanelHeight();
		if ( shape instanceof RectangleAnnotation )
			annot.setType( "rect" );
		annot.setName( shape.getName() );
		// Pixel bounds become fractions of the panel size before pageLayout maps them to page
		// units, e.g. x = 50 on a 200-pixel-wide panel gives 0.25. This needs a pageLayout, which
		// only the editing constructor sets, and a nonzero panel size.
		annot.setPosition( pageLayout.getPageRect( (float)shape.x/pageX, 
			    (float)shape.y/pageY, (float)shape.width/pageX, (float)shape.height/pageY ) );
		annotationModels.addElement( annot );
	}
	
    /**
	 * Removes all annotations from the current page.
	 */
	public void clear()
	{
	    shapes.removeAllElements();
	    newShape = null;
	    if ( annotationModels != null )
	    	serialize();
	    // Like deleteAnnotation and newRectangular, this uses panel, so it needs the editing
	    // constructor. In viewer mode panel is null.
	    panel.repaint();
	}
	
	public boolean isEmpty()
	{
		// A pending newShape counts as an annotation even before it is committed to shapes.
		return shapes.isEmpty() && newShape == null;
	}

	/* Create a new annotation*/
	public void newRectangular( String name )
	{
		// Only one shape is pending at a time. Starting another commits the previous one to the
		// list.
		if ( newShape != null )
			shapes.add( newShape );
		newShape = new RectangleAnnotation( panel, name );
    }
	
	/* Delete the selected annotation */
	public void deleteAnnotation() 
	{
	    if ( selectedShape != null ) 
	    {
	    	if ( selectedShape == newShape )
	    		newShape = null;
	    	else
	        	shapes.remove( selectedShape );
		    if ( annotationModels != null )
		    	serialize();
	        panel.repaint();
	    }
	}

	/**
	 * Draws the annotations into the given graphics area, translated
	 * so that the point p becomes the origin.
	 *
 	 * @param p The top left corner of the region that
	 *          is seen in the graphics area
	 */
	public void paint( Point p, Graphics g ) 
	{
		// The translation is not undone, so g stays shifted by -p for the caller.
		g.translate( -p.x, -p.y );
		for ( int i=0; i<shapes.size(); i++ )
		{
			AnnotationShape shape = ( (AnnotationShape)shapes.elementAt( i ) );
			shape.drawWithSelection( g, selectedShape );
		}
		if ( newShape != null )
			newShape.drawWithSelection( g, selectedShape );
	}
	
	/**
	 * Returns true if the x-y coordinates lie on any annotation.
	 */
	public boolean belongsTo( int x, int y )
	{
		for ( int i=0; i<shapes.size(); i++ )
		{
			if ( ( (AnnotationShape)shapes.elementAt( i ) ).belongsTo( x, y, 0.0F ) )
				return true;
		}
		if ( newShape != null && newShape.belongsTo( x, y, 0.0F ) )
			return true;
		else
			return false;
	}
    
    /**
     * Returns true if a shape accepts the press at the event x-y
     * coordinates. That shape becomes the selected shape.
     */
    public boolean mousePressed( int x, int y, int modifiers, int clickCount ) 
    {
    	// BUTTON3_MASK marks the right button. Shapes get it as a flag instead of the raw
    	// modifiers.
    	final boolean RIGHT_BUTTON = ( modifiers & MouseEvent.BUTTON3_MASK ) != 0;
    	
    	// priority is given to any new shape
    	if ( newShape != null && newShape.mousePressed( x, y, RIGHT_BUTTON, clickCount ) ) 
    	{
    		selectedShape = newShape;
    		return true;
    	}
    	// The first shape in list order that accepts the press wins. selectedShape is left
    	// unchanged when none accepts.
    	for ( int i = 0; i<shapes.size(); i++ ) 
    	{
    		AnnotationShape s = (AnnotationShape)shapes.elementAt( i );
    		if ( s.mousePressed( x, y, RIGHT_BUTTON, clickCount ) ) 
    		{
    			// s has been selected
        		selectedShape = s;
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns true if a shape handled the release at the x-y
     * coordinates. In this case the annotations are serialized.
     */
    public boolean mouseReleased( int x, int y ) 
    {
    	if ( newShape != null && newShape.mouseReleased( x, y ) ) 
    	{
		    if ( annotationModels != null )
		    	serialize();
    		return true;
    	}
    	for ( int i = 0; i<shapes.size(); i++ ) 
    	{
    	    	AnnotationShape s = (AnnotationShape)shapes.elementAt( i );
		    	if ( s.mouseReleased( x, y ) ) 
		    	{
		    		if (annotationModels != null)
		    			serialize();
				    return true;
		    	}
    	}
    	return false;
    }

    /**
     * Returns true if a shape handled the change in x-y coordinates.
     */
    public boolean mouseDragged( int dX, int dY ) 
    {
    	// priority is given to any new shape
    	if ( newShape != null && newShape.mouseDragged( dX, dY ) ) 
    		return true;
    	for ( int i = 0; i<shapes.size(); i++ ) 
    	{
    		if ( ( (AnnotationShape)shapes.elementAt( i ) ).mouseDragged( dX, dY ) ) 
    		    return true;
    	}
    	return false;
    }
    
    /**
     * Returns true if a cursor changes according to the position of the mouse.
     */
    public boolean mouseMoved( int x, int y ) 
    {
    	// priority is given to any new shape
    	if ( newShape != null && newShape.updateCursor( x, y ) ) 
    		return true;
    	for ( int i = 0; i<shapes.size(); i++ ) 
    	{
        	if ( ( (AnnotationShape)shapes.elementAt( i ) ).updateCursor( x, y ) ) 
        	    return true;
    	}
    	return false;
    }

	public boolean mouseClicked( Point p, int x, int y, int clickCount )
	{
	    // Unlike the other mouse handlers, this one gets view coordinates and moves them into page
	    // coordinates by adding the viewport origin p.
	    x += p.x;
		y += p.y;
    	if ( newShape != null && newShape.mouseClicked( x, y, clickCount ) ) 
    	{
    		if ( annotationModels != null )
    			serialize();
    		return true;
    	}
    	for ( int i = 0; i<shapes.size(); i++ ) 
    	{
    		AnnotationShape s = (AnnotationShape)shapes.elementAt( i );
    		if ( s.mouseClicked( x, y, clickCount ) ) 
    		{
    			if ( annotationModels != null )
    				serialize();
    			return true;
    		}
    	}
    	return false;
    }
	
	public void print()
	{
		System.out.println( "Annotations List" );
		for ( int i=0; i<annotationModels.size(); i++ )
		{
			AnnotationSpec annot = (AnnotationSpec)annotationModels.elementAt( i );
			System.out.println( annot.getType() + " " + annot.getName() + " " + annot.getPosition() );
		}
	}	
}
