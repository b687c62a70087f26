/*
 * Holds one "expose" element that names an id, which Validation.idRequired must accept. It is
 * built by the XML reader through the factory from getFactory, takes no children, and passes dirty
 * marks to its parent.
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
 *  This class represents an expose concept.
 *
 */
public final class ExposeModel   implements XMLParent, XMLSerializable
{
    XMLSerializable parent;

    String exposedId;

    public ExposeModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        this.parent = (XMLSerializable)parent;

        // Without an attribute the field stays null, leaving idRequired to handle it.
        exposedId = attrs.get("id", exposedId);

        // The value idRequired returns is the one stored.
        exposedId = Validation.idRequired("expose id", exposedId);
    }

    public void setDirty()
    {
        parent.setDirty();
    }

    public String getID()
    {
        return exposedId;
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        xstream.writeElement("expose", new Object[] { "id", exposedId });
    }

    // as XMLParent
    public void newChild(Object obj)
    {
        Validation.unexpectedChild("expose", obj);
    }

    static Class classCache;

    public static XMLFactory getFactory()
    {
        // The class is loaded once and cached in classCache.
        return new DefaultXMLFactory("expose", classCache == null ? (classCache = loadClass("com.brivorio.master.model.ExposeModel")) : classCache);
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
     * The erased cast lets the Throwable escape unwrapped and unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
