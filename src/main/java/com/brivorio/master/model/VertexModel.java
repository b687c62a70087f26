/*
 * One point with x, y and z coordinates, read from and written as the attributes of a v element;
 * it accepts no child elements and passes dirty marks to its parent.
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

public final class VertexModel implements XMLParent, XMLSerializable {

	XMLSerializable	parent;
	float			xCoord	= 0;
	float			yCoord	= 0;
	float			zCoord	= 0;

	public VertexModel(XMLInputStream xstream, XMLAttributes attributes, Object context) {

		// The context must be the parent XMLSerializable; any other object makes the cast fail.
		this.parent		= (XMLSerializable) context;
		// The field's initial 0 is passed as the fallback for each coordinate.
		this.xCoord		= attributes.get("x", xCoord);
		this.yCoord		= attributes.get("y", yCoord);
		this.zCoord		= attributes.get("z", zCoord);
	}

	public VertexModel(XMLSerializable parent, float x, float y, float z) {

		this.parent		= parent;
		this.xCoord		= x;
		this.yCoord		= y;
		this.zCoord		= z;
	}

	public void setDirty() {
		parent.setDirty();
	}

	public float getX() { return xCoord; }
	public float getY() { return yCoord; }
	public float getZ() { return zCoord; }

	public void serialize(XMLOutputStream xstream) throws IOException {
		// Writes an empty v element with the coordinates as boxed Float attributes.
		xstream.writeElement("v", new Object[] {
				"x",	new Float(xCoord),
				"y",	new Float(yCoord),
				"z",	new Float(zCoord),
		});
	}

	public void newChild(Object child) {
		Validation.unexpectedChild("v", child);
	}

    public static XMLFactory getFactory() {
	    return new DefaultXMLFactory("v", VertexModel.class);
    }
}
