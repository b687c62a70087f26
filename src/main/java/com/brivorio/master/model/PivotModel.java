/*
 * Holds a pivot point as three coordinates, built from XML attributes (each defaulting to 0), from
 * explicit values, or by interpolating between two pivots. Setters and scale pass changes to the
 * parent through setDirty, which requires a parent to be set first. Serializes as one empty
 * "pivot" element with x, y and z attributes, and rejects nested children.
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
 * Represents a pivot point used when building transformation matrices.
 */
public final class PivotModel implements XMLParent, XMLSerializable, Scaleable {

    XMLSerializable parent;
    float x = 0, y = 0, z = 0;

    public PivotModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.parent = (XMLSerializable) parent;
        x = attrs.get("x", x);
        y = attrs.get("y", y);
        z = attrs.get("z", z);
    }

    /**
     * Interpolates each coordinate linearly, so x 0 to 4 at fraction 0.5 gives 2; fraction 0 gives
     * below and 1 gives above. The new pivot has no parent.
     */
    public PivotModel(PivotModel below, PivotModel above, float fraction) {
        x = below.x + fraction * (above.x - below.x);
        y = below.y + fraction * (above.y - below.y);
        z = below.z + fraction * (above.z - below.z);
    }

    public PivotModel(float x, float y, float z) {
        this(null, x, y, z);
    }

    public PivotModel(XMLSerializable parent, float x, float y, float z) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Multiplies every coordinate, so (1, 2, 3) scaled by 2 becomes (2, 4, 6). Unlike the setters
     * it calls setDirty even when the factor is 1.
     */
    public void scale(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        setDirty();
    }

    /**
     * Exact float comparison, so 0 and -0 match and a NaN coordinate never does.
     */
    public boolean equals(PivotModel other) {
        if (other == null) {
            return false;
        }
        return
                x == other.x &&
                y == other.y &&
                z == other.z;
    }

    public void setParent(XMLSerializable parent) {
        this.parent = parent;
    }

    /**
     * Throws NullPointerException while parent is null, for example after either non-XML
     * constructor without setParent.
     */
    public void setDirty() {
        parent.setDirty();
    }

    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public float getZ() {
        return z;
    }

    /**
     * Assigns all three coordinates and calls setDirty once, only when at least one differs.
     */
    public void set(float x, float y, float z) {
        if (this.x != x ||
                this.y != y ||
                this.z != z) {
            this.x = x;
            this.y = y;
            this.z = z;
            setDirty();
        }
    }

    public void setX(float x) {
        if (this.x != x) {
            this.x = x;
            setDirty();
        }
    }

    public void setY(float y) {
        if (this.y != y) {
            this.y = y;
            setDirty();
        }
    }

    public void setZ(float z) {
        if (this.z != z) {
            this.z = z;
            setDirty();
        }
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        xstream.writeElement("pivot",
                new Object[]{
                    "x", new Float(x),
                    "y", new Float(y),
                    "z", new Float(z),
                });
    }

    public void newChild(Object obj) {
        Validation.unexpectedChild("pivot", obj);
    }

    /**
     * Returns an XMLFactory suitable for generating PivotModel 
     * instances from XML streams.
     */
    public static XMLFactory getFactory() {
        // Caches the resolved class in classCache on the first call and reuses it afterwards.
        return new DefaultXMLFactory("pivot", classCache == null ? (classCache = findClass("com.brivorio.master.model.PivotModel")) : classCache);
    }

    static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Converts the checked lookup failure into an unchecked error, keeping it as the
            // cause.
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    static Class classCache;
}
