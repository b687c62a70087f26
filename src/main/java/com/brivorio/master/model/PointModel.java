/*
 * Holds one two-dimensional point that is read from and written to a "point" XML element. On
 * output each coordinate is truncated to four decimals through ROIModel.roundTo4Places. It accepts
 * no child elements and passes dirty notifications to the parent it was built with.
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

public class PointModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    float x;
    float y;

    /**
     * A missing attribute leaves its coordinate at the field default of 0f, because the current
     * field value is passed in as the default.
     */
    public PointModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.parent = (XMLSerializable) parent;
        x = attrs.get("x", x);
        y = attrs.get("y", y);
    }

    public PointModel(Object parent, float x, float y) {
        this.parent = (XMLSerializable) parent;

        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public void setDirty() {
        parent.setDirty();
    }

    @Override
    public void serialize(XMLOutputStream xstream) throws IOException {
        xstream.writeElement("point",
                new Object[]{"x", new Float(ROIModel.roundTo4Places(x)), "y", new Float(ROIModel.roundTo4Places(y))});
    }

    @Override
    public void newChild(Object obj) {
        Validation.unexpectedChild("point", obj);
    }

    public static XMLFactory getFactory() {
        // The Class is looked up once on the first call and kept in pointClass, so later calls
        // reuse it.
        return new DefaultXMLFactory("point", pointClass==null? (pointClass = loadClass("com.brivorio.master.model.PointModel")):pointClass);
    }

    static Class pointClass;

    static Class loadClass(String string) {
        try {
            try {
				return Class.forName( string );
            } catch (ClassNotFoundException e) {
				// A lookup failure becomes an Error, with the original exception kept as its
				// cause.
				throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * The cast to T is unchecked and erased, so the throwable is rethrown unchanged even when it
	 * is checked. The RuntimeException return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
