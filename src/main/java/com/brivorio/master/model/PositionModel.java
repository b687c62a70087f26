/*
 * Stores a mutable 3D position that is written as a "position" element and can be scaled through
 * Scaleable. Each setter writes a value and calls setDirty only when a coordinate actually
 * changes, while scale always marks dirty. setDirty forwards to the parent, so a parent must be
 * set before any call that changes a value, either in the constructor or through setParent. Unlike
 * points and regions, coordinates are written without rounding.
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

public final class PositionModel implements XMLParent, XMLSerializable,
        Scaleable {
    XMLSerializable parent;

    float x = 0f;
    float y = 0f;
    float z = 0f;

    public PositionModel(XMLInputStream xstream, XMLAttributes attrs,
            Object parent) {
       this.parent = (XMLSerializable)parent;

       x = attrs.get("x", x);
       y = attrs.get("y", y);
       z = attrs.get("z", z);
    }

    /**
     * Interpolates linearly on each axis. For example, t=0 gives startp, t=1 gives endp, and an x
     * running from 0 to 8 with t=0.25 gives 2. A t outside 0..1 extrapolates past the ends. The
     * parent is left null here.
     */
    public PositionModel(PositionModel startp, PositionModel endp, float t) {
       x = startp.x + t * (endp.x - startp.x);
       y = startp.y + t * (endp.y - startp.y);
       z = startp.z + t * (endp.z - startp.z);
    }

    public PositionModel(float x, float y, float z) {
    	// Leaves parent null until setParent is called.
    	this(null, x, y, z);
    }
    
    public PositionModel(XMLSerializable parent, float x, float y, float z) {
       this.parent = parent;

       this.x = x;
       this.y = y;
       this.z = z;
    }

    /**
     * Overloads Object.equals rather than overriding it. The float == comparison means NaN never
     * matches, and 0f equals -0f.
     */
    public boolean equals(PositionModel p) {
    	if (p == null) {
    		return false;
    	}
    	return x == p.x && y == p.y && z == p.z;
    }

    public void setParent(XMLSerializable parent) {
		this.parent = parent;
    }
    
    @Override
	public void setDirty() {
    	parent.setDirty();
	}

   /**
    * Marks dirty even when the factor is 1 and no coordinate changes.
    */
   public void scale(float factor) {
      x *= factor;
      y *= factor;
      z *= factor;

    	  setDirty();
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

    public void set(float x, float y, float z) {
    	// If all three values are equal, both the writes and the dirty notification are skipped.
    	if (this.x != x || this.y != y || this.z != z) {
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
       xstream.writeElement("position", new Object[] {
             "x", new Float(x),
             "y", new Float(y),
             "z", new Float(z)
       });
    }

    public void newChild(Object obj) {
       Validation.unexpectedChild("position", obj);
    }

    public static XMLFactory getFactory() {
        // The class is looked up on the first call and then reused from positionClass.
        return new DefaultXMLFactory("position", positionClass==null? (positionClass = loadClass("com.brivorio.master.model.PositionModel")):positionClass);
    }

    static Class positionClass;

    static Class loadClass(String string) {
        try {
            try {
				return Class.forName( string );
            } catch (ClassNotFoundException e) {
				// Turns a missing class into an Error that keeps the lookup exception as its
				// cause.
				throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * Throws the given throwable as it is. The erased generic cast lets checked exceptions pass
	 * without a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
