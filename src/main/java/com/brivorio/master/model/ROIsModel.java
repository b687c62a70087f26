/*
 * Holds the list of ROIModel regions under a "rois" element. While reading, it registers the roi
 * factory so each parsed region is appended through newChild. Nothing at all is written when the
 * list is empty, and setDirty does nothing.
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

public class ROIsModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    
    Vector rois;

    public ROIsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        rois = new Vector();

        this.parent = (XMLSerializable) parent;

        // Nested roi elements are built with this object as parent and then passed to newChild.
        xstream.register(this, ROIModel.getFactory());
    }

    public ROIsModel(Object parent) {
        rois = new Vector();

        this.parent = (XMLSerializable) parent;
    }

    public Vector getROIs() {
        return rois;
    }
    
    /**
     * Replaces the vector reference outright, so later getROIs calls return the caller's object.
     */
    public void setROIs(Vector rois) {
    	this.rois = rois;
    }

    @Override
	public void setDirty() {}

    @Override
    public void serialize(XMLOutputStream xstream) throws IOException {
    	// An empty list produces no rois element, not even an empty one.
    	if (rois.size() > 0) {
    		xstream.openElement("rois", new Object[]{});

    		xstream.serialize(rois);

    		xstream.closeElement();
    	}
    }

    @Override
    public void newChild(Object obj) {
        // Any child other than a ROIModel goes to Validation.unexpectedChild.
        if (obj instanceof ROIModel) {
            rois.addElement(obj);
        } else {
            Validation.unexpectedChild("rois", obj);
        }
    }

    public static XMLFactory getFactory() {
        // The class is looked up once and then reused from roisClass.
        return new DefaultXMLFactory("rois", roisClass==null? (roisClass = loadClass("com.brivorio.master.model.ROIsModel")):roisClass);
    }

    static Class roisClass;

    static Class loadClass(String string) {
        try {
            try {
				return Class.forName( string );
            } catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * Throws the given throwable as it is, checked or not, by way of an erased generic cast.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
