/*
 * Holds one "fm" element of three integers, m1, m2 and m3, belonging to a FaceModel. It is built
 * either by the XML reader or directly with explicit values, and it passes dirty marks to its
 * face.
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
 *  This class represents a face material mapping.
 *
 */
public final class FaceMapModel   implements XMLParent, XMLSerializable
{
    FaceModel face;

    int m1 = 0;
    int m2 = 0;
    int m3 = 0;

    public FaceMapModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        // The parent must be a FaceModel, or this cast fails.
        this.face = (FaceModel)parent;

        // A missing attribute keeps the default of 0.
        this.m1 = attrs.get("m1", this.m1);
        this.m2 = attrs.get("m2", this.m2);
        this.m3 = attrs.get("m3", this.m3);
    }

    public FaceMapModel(FaceModel parentFace, int m1, int m2, int m3)
    {
        this.face = parentFace;

        this.m1 = m1;
        this.m2 = m2;
        this.m3 = m3;
    }

    public void setDirty()
    {
        // A mapping has no dirty flag of its own; the face records the change.
        face.setDirty();
    }

    public final int getM1()
    {
        return m1;
    }

    public final int getM2()
    {
        return m2;
    }

    public final int getM3()
    {
        return m3;
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        // All three values are written, zeros included.
        xstream.writeElement("fm", new Object[] {
            "m1", new Integer(this.m1),
            "m2", new Integer(this.m2),
            "m3", new Integer(this.m3),
            });
    }

    // as XMLParent
    public void newChild(Object obj)
    {
        Validation.unexpectedChild("fm", obj);
    }

    static Class classCache;

    public static XMLFactory getFactory()
    {
        // The class is loaded once and cached in classCache.
        return new DefaultXMLFactory("fm", classCache == null ? (classCache = loadClass("com.brivorio.master.model.FaceMapModel")) : classCache);
    }

    static Class loadClass(String className)
    {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                // A missing class becomes a NoClassDefFoundError with the cause attached.
                throw new NoClassDefFoundError().initCause(ex);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The erased cast lets the Throwable escape unwrapped and unchecked, and the return type
     * allows the form throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
