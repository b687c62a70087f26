/*
 * Describes a rectangular region of a named image, given by x, y, width, height and an orientation
 * code, and reads and writes it as a subimage XML element with attributes image, x, y, w, h and r.
 * The XML constructor and serialize use the same attribute names, so a written element reads back
 * into equal fields. Missing attributes keep the defaults of an empty image name and zero for
 * every number. The element accepts no children, and setDirty does nothing, so edits here are not
 * reported to the parent.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

public class SubImageModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    
    String image = "";
    
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    int orientation = 0;
    
    public SubImageModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
	// The parent must implement XMLSerializable or the cast throws ClassCastException.
	this.parent = (XMLSerializable) parent;
	image = attrs.get("image", image);
	x = attrs.get("x", x);
	y = attrs.get("y", y);
	width = attrs.get("w", width);
	height = attrs.get("h", height);
	orientation = attrs.get("r", orientation);
    }    


    /**
     * Creates a new empty model
     */
    public SubImageModel(Object parent) {
	this.parent = (XMLSerializable) parent;
    }
    
    public SubImageModel(Object parent,String image) {
	this.parent = (XMLSerializable) parent;
	this.image = image;
    }
    
    public String getImage() {
	return image;
    }
    public void setImage(String image) {
	this.image = image;
    }
    
    
    public int getX() {
	return x;
    }
    public void setX(int x) {
	this.x = x;
    }
    
    public int getY() {
	return y;
    }
    public void setY(int y) {  
	this.y = y;
    }
    
    
    public int getWidth() {      
	return width;
    }
    public void setWidth(int width) {
	this.width = width;
    }
    
    public int getHeight() {
	return height;
    }
    public void setHeight(int height) {
	this.height = height;
    }

    /**
     * Any nonzero orientation counts as rotated, whatever its value.
     */
    public boolean isRotated() {
        return orientation != 0;
    }
    
    public int getOrientation() {
	return orientation;
    }
    
    public void setOrientation(int orientation) {
	this.orientation = orientation;
    }
    
    public void setDirty() {
	//noop
    }
    
    public void serialize(XMLOutputStream xstream) throws IOException {
	// Numbers are boxed because the attribute list is an Object array of alternating names and
	// values.
	xstream.openElement("subimage",
			    new Object[] {
				"image", image,
				"x", new Integer(x),
				"y", new Integer(y),
				"w", new Integer(width),
				"h", new Integer(height),
				"r", new Integer(orientation)
	});	
	xstream.closeElement();
    }
    
    
    public void newChild(Object obj) {
	Validation.unexpectedChild("subimage", obj);
    }
    
    public static XMLFactory getFactory() {
	// Caches the Class after the first lookup, as the other model factories here do.
	return new DefaultXMLFactory("subimage", subImageClass==null ? (subImageClass = classForName("com.brivorio.master.model.SubImageModel")) : subImageClass);
    }
    static Class subImageClass;
    static Class classForName(String class$) {
	try {
	    return Class.forName( class$);
	} catch( ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e);
	}
    }
}
