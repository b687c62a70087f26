/*
 * Holds one (u, v) float pair, read from and written to an "m" element that has u and v attributes
 * and no children. The values can only be set through a constructor, since the class has getters
 * and no setters.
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

public final class MapModel implements XMLParent, XMLSerializable {
	XMLSerializable parent;
	float u=0, v=0;

	public MapModel(XMLInputStream xstream,
	XMLAttributes attrs, Object parent)
	{
		this.parent=(XMLSerializable)parent;
		// 0 is passed as the fallback for both u and v.
		u=attrs.get("u",u);
		v=attrs.get("v",v);
	}

	public MapModel(XMLSerializable parent, float u, float v) {
		this.parent=parent;
		this.u=u;
		this.v=v;
	}

	public void setDirty() {
		parent.setDirty();
	}

	public float getU() {
		return u;
	}

	public float getV() {
		return v;
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("m",new Object[]{
			"u",new Float(u), "v", new Float(v) });
	}

	/**
	 * The "m" element is a leaf, so every child goes to Validation.unexpectedChild.
	 */
	public void newChild(Object obj) {
		Validation.unexpectedChild("m",obj);
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("m",MapModel.class);
	}
}
