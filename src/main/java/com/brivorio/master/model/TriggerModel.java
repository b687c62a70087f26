/*
 * Holds one trigger: a centre point x, y, z and a radius, tied to an object ID, plus a list of
 * select children. It is built only from XML: the constructor reads the attributes, registers the
 * SelectModel factory so nested select elements reach newChild, and then requires an ID and an
 * object. serialize writes the same attributes back and nests the selects; scale multiplies the
 * centre and radius and marks the trigger dirty, which forwards to the owning triggers model.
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

public final class TriggerModel implements XMLParent, XMLSerializable, Scaleable {
    TriggersModel parent;
    
    String id;
    String desc;
    float x = 0f;
    float y = 0f;
    float z = 0f;
    float radius = 0f;
    String object;


    /**
     * Live list of SelectModel children, also handed out by getSelect and written in this order by
     * serialize.
     */
    Vector select = new Vector();
    
    
    public TriggerModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
	this.parent = (TriggersModel) parent;

	id = attrs.get("id", id);
	desc = attrs.get("desc", desc);
	x = attrs.get("x", x);
	y = attrs.get("y", y);
	z = attrs.get("z", z);
	radius = attrs.get("radius", radius);
	object = attrs.get("object", object);
	
	xstream.register(this, SelectModel.getFactory());

	// Runs after all attributes are read, and the values Validation returns replace the ones read
	// for id and object.
	id = Validation.idRequired("trigger id", id);
	object = Validation.attrRequired("trigger object", object);
    }
    
    public void setDirty() {
	parent.setDirty();
    }
    
    public TriggersModel getParent() {
	return parent;
    }
    
    public String getID() {
	return id;
    }
    public String getDesc() {
	return desc;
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
    public float getRadius() {
	return radius;
    }
    public String getObject() {
	return object;
    }
    public Vector getSelect() {
	return select;
    } 
    
    /**
     * Example: factor 2 moves the centre (1, 0, 3) to (2, 0, 6) and radius 1.5 to 3.
     */
    public void scale(float factor) {
	x *= factor;
	y *= factor;
	z *= factor;
	radius *= factor;
	setDirty();
    }
    
    public void serialize(XMLOutputStream xstream) throws IOException {
	xstream.openElement("trigger",
			    new Object[] {
				"id", id,
				"desc", desc, "x", new Float(x),
				"y", new Float(y),
				"z", new Float(z),
				"radius", new Float(radius),
				"object", object
	});
	xstream.serialize(select);
	xstream.closeElement();
    }
    
    
    public void newChild(Object obj) {
	if (obj instanceof SelectModel) {
	    // Only SelectModel children are kept; anything else goes to Validation.unexpectedChild.
	    select.addElement(obj);
	} else {
	    Validation.unexpectedChild("trigger", obj);
	}
    }
    
    public static XMLFactory getFactory() {
	return new DefaultXMLFactory("trigger", triggerClass==null ? (triggerClass = classForName("com.brivorio.master.model.TriggerModel")) : triggerClass);
    }
    static Class triggerClass;
    static Class classForName(String class$) {
	try {
	    return Class.forName( class$);
	} catch( ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e);
	}
    }
}
