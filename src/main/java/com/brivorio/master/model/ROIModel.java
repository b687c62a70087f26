/*
 * Describes a region of interest by a type string, an origin x0/y0, and a width and height. It
 * also holds a list of PointModel children, which are kept only for polygon regions. When read
 * from XML it registers the point factory, so nested point elements arrive through newChild. On
 * output it opens a "roi" element with truncated coordinates, writes the points inside it, then
 * closes it. setDirty is empty, so the setters here notify nobody.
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
import java.util.Vector;

public class ROIModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    String type;
    float x0;
    float y0;
    float width;
    float height;

    Vector points;

    public ROIModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        points = new Vector();
        this.parent = (XMLSerializable) parent;

        type = attrs.get("type", type);

        x0 = attrs.get("x0", x0);
        y0 = attrs.get("y0", y0);
        width = attrs.get("width", width);
        height = attrs.get("height", height);

        // Registering here lets nested point elements be built with this object as their parent
        // and handed to newChild.
        xstream.register(this, PointModel.getFactory());
    }

    public ROIModel(Object parent) {
        points = new Vector();

        this.parent = (XMLSerializable) parent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getX0() {
        return x0;
    }

    public void setX0(float x) {
        x0 = x;
    }

    public float getY0() {
        return y0;
    }

    public void setY0(float y) {
        y0 = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Returns the live vector, so a caller's additions or removals change this region directly.
     */
    public Vector getPoints() {
        return points;
    }
    
    @Override
	public void setDirty() {}

    @Override
    public void serialize(XMLOutputStream xstream) throws IOException {
        xstream.openElement("roi", new Object[]{
                    "type", type,
                    "x0", new Float(roundTo4Places(x0)),
                    "y0", new Float(roundTo4Places(y0)),
                    "width", new Float(roundTo4Places(width)),
                    "height", new Float(roundTo4Places(height))
                });
       // The points are written between the open and close calls so that they nest inside the roi
       // element.
       xstream.serialize(points);
       xstream.closeElement();
    }

    @Override
    public void newChild(Object obj) {
        // Points are kept only when the type is exactly "polygon". Any other type, or any other
        // kind of child, goes to Validation.unexpectedChild.
        if (type.equals("polygon") && (obj instanceof PointModel)) {
            points.addElement(obj);
        } else {
            Validation.unexpectedChild("roi", obj);
        }
    }
    
    // truncates to four decimal places
    static float roundTo4Places(float f) {
    	// The int cast drops the fraction toward zero. For example, 1.23456 becomes 12345.6, then
    	// 12345, then 1.2345, and -1.23456 becomes -1.2345. Scaled values beyond the int range
    	// saturate at the int limits.
    	return (int)(f*10000)/10000f;
    }

    public static XMLFactory getFactory() {
        // The first call resolves the class and stores it in roiClass for reuse.
        return new DefaultXMLFactory("roi", roiClass == null ? (roiClass = loadClass("com.brivorio.master.model.ROIModel")) : roiClass);
    }

    static Class roiClass;

    static Class loadClass(String string) {
        try {
            try {
                return Class.forName(string);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * Rethrows unchanged; the erased cast to T means checked exceptions need no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
        throw (T) exception;
    }
}
