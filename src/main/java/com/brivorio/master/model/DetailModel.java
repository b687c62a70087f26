/*
 * Holds one "detail" element: u and v coordinates, each checked against the range 0 to 1, and an
 * optional radius. It is built only by the XML reader through the factory from getFactory, and it
 * passes dirty marks on to its parent.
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

/**
 *  This class represents a detail data item.
 *
 */
public final class DetailModel   implements XMLParent, XMLSerializable
{
    XMLSerializable parent;

    Float uCoord;
    Float vCoord;
    Float radius;

    public DetailModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        this.parent = (XMLSerializable)parent;

        // The field, still null, is the default, so a missing attribute leaves null.
        uCoord = attrs.get("u", uCoord);
        vCoord = attrs.get("v", vCoord);
        radius = attrs.get("radius", radius);

        // u and v must be given as a pair; radius is optional, is not range-checked, and may stay
        // null.
        Validation.pairRequired("detail [u v]", uCoord, vCoord);

        // rangeCheck returns the value that is stored.
        uCoord = Validation.rangeCheck("detail u", uCoord, 0.0f, 1.0f);
        vCoord = Validation.rangeCheck("detail v", vCoord, 0.0f, 1.0f);
    }

    public void setDirty()
    {
        parent.setDirty();
    }

    public Float getU()
    {
        return uCoord;
    }

    public Float getV()
    {
        return vCoord;
    }

    public Float getRadius()
    {
        return radius;
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        xstream.writeElement("detail", new Object[] {
            "u", uCoord,
            "v", vCoord,
            "radius", radius,
            });
    }

    // as XMLParent
    public void newChild(Object obj)
    {
        Validation.unexpectedChild("detail", obj);
    }

    /**
     * Set on the first getFactory call and reused by later calls.
     */
    static Class classCache;

    public static XMLFactory getFactory()
    {
        return new DefaultXMLFactory("detail", classCache == null ? (classCache = loadClass("com.brivorio.master.model.DetailModel")) : classCache);
    }

    static Class loadClass(String className)
    {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                // A missing class becomes a NoClassDefFoundError with the original exception as
                // its cause.
                throw new NoClassDefFoundError().initCause(ex);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so t is thrown as it is, unwrapped and unchecked; the return type
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
