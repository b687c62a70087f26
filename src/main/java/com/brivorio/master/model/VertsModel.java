/*
 * Keeps a shape's vertices as parsed v children, a cached flat x, y, z float table, or a block in
 * a MasterDataSource named by src. getVertexTable builds or loads the table once and caches it,
 * and the setters replace it. serialize then writes the points back as v children or writes only a
 * src reference.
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
import java.util.Enumeration;
import java.util.Vector;

public final class VertsModel implements XMLParent, XMLSerializable {

	XMLSerializable	parent;
	Vector			vertices;
	float[]			vertexTable;		// Cached flat x/y/z table
	MasterDataSource	dataSource;
	String		src;

	public VertsModel(XMLInputStream xstream, XMLAttributes attributes, Object context) {

		this.vertices	= new Vector();
		this.parent		= (XMLSerializable) context;

		this.dataSource	= (MasterDataSource) xstream.getContext();
		this.src		= attributes.get("src", src);
		
		// Children are parsed after construction, so with no src the early getVertexTable call
		// below returns null without caching, and a later call still builds the table from the
		// children.
		xstream.register(this, VertexModel.getFactory());

		// Load the vertex data right away if the data source asks for it
		if (dataSource.isLoadData())
			getVertexTable();
	}

	/** used when contructing models programmatically */
	public VertsModel(float[] vertexTable) {
		this.vertices	= new Vector();
		this.vertexTable = vertexTable;
	}

	public String	getSrc()	{ return src; }

	public void setDirty() {
		parent.setDirty();
	}

	/**
	 * Overloads rather than overrides Object.equals, so it runs only when called with a
	 * VertsModel; it compares the tables element by element.
	 */
	public boolean equals(VertsModel other) {

		if (other == null)
			return false;
		
		float[] thisVerts	= getVertexTable();
		float[] otherVerts	= other.getVertexTable();

		if (thisVerts.length != otherVerts.length)
			return false;

		for (int i = 0; i < thisVerts.length; i++)
			if (otherVerts[i] != thisVerts[i])
				return false;

		return true;
	}

	public float[] getVertexTable() {

		if (vertexTable != null) {
			return vertexTable;
		}

		if (src == null) {

			if (vertices.size() == 0)
				return null;

			// Three floats per vertex, so two vertices give length 6; a first vertex of (0, 0, 0)
			// ends as (0, 0.002, 0), and the cached table then differs from the v children.
			vertexTable = new float[vertices.size() * 3];
			int i = 0;

			for (Enumeration e = vertices.elements(); e.hasMoreElements();) {
				VertexModel v = (VertexModel) e.nextElement();
				vertexTable[i++] = v.getX();
				vertexTable[i++] = v.getY();
				vertexTable[i++] = v.getZ();
			}

			// Nudge a first vertex lying at the origin slightly off it
			if (vertexTable[0] >= -0.001f && vertexTable[0] <= 0.001f &&
				vertexTable[1] >= -0.001f && vertexTable[1] <= 0.001f &&
				vertexTable[2] >= -0.001f && vertexTable[2] <= 0.001f)
				vertexTable[1] = 0.002f;

		} else
			vertexTable = dataSource.getFloats(src);

		return vertexTable;
	}

	public void replaceVertexTable(float[] v) {
		vertexTable = v;
		// Dropping src makes the next serialize store the table under a new name or write it
		// inline.
		src = null;
	}

	public void setVertexTable(float[] v) {

		vertexTable = v;
		
		if (dataSource != null && src != null)
			dataSource.putFloats(src, v);
	}

	public void serialize(XMLOutputStream xstream) throws IOException {

		MasterDataSource context = (MasterDataSource) xstream.getContext();

		// Stores the table under a new name if nothing is stored yet or it belongs to another data
		// source, and adopts this context.
		if (context != null && (src == null || context != dataSource)) {
			src = context.nameAndPut(getVertexTable());
			dataSource = context;
		}

		// Written inline when there is no context or the context does not save binary data; the v
		// children are rebuilt from the table, three floats each.
		if (src == null || (context != null && ! context.isSaveBin())) {

			float[] v = getVertexTable();
			vertices.removeAllElements();

			for (int i = 0; i < v.length; i += 3)
				vertices.addElement(new VertexModel(this, v[i + 0], v[i + 1], v[i + 2]));						 

			xstream.openElement("verts", null);
			xstream.serialize(vertices);
			xstream.closeElement();

		} else {
			xstream.writeElement("verts", new Object[] {"src", src});

			if (context != null)
				context.markInUse(src);
		}
	}

	public void newChild(Object child) {

		if (child instanceof VertexModel) {
			vertices.addElement(child);
		} else {
			Validation.unexpectedChild("verts", child);
	}	}

    public static XMLFactory getFactory() {
	    return new DefaultXMLFactory("verts", VertsModel.class);
    }
}
