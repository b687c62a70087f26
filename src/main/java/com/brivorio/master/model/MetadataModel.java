/*
 * Holds the RDF Description element attached to a model object and forwards edits to the parent's
 * dirty flag. It starts either with an empty Description in the RDF namespace or from XML, where
 * newChild takes a single Description child. patch swaps in another model's description and nests
 * the old one under a replaces element; merge folds another model's top-level elements into this
 * one. serialize writes an RDF root that declares the RDF and Dublin Core namespaces.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.RDFElement;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;

/** RDF metadata container
*/
public final class MetadataModel implements XMLParent, XMLSerializable {

	/**
	 * May be null; setDirty checks before forwarding.
	 */
	XMLSerializable parent;
	RDFElement description;

	/**
	 * Namespace for a newly created Description; when parsed, it is the stream's current
	 * namespace.
	 */
	String ns;

	public MetadataModel(XMLSerializable parent) {
		this.parent = parent;
		this.ns = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
		ensureDescription();
	}

	/**
	 * The description stays null until a Description child is parsed; addChild creates one if none
	 * arrives.
	 */
	public MetadataModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;

		this.ns = xstream.getCurrentNamespace();
		
		xstream.register(this, RDFElement.getFactory());
	}

	public void setDirty() {
		if (parent != null)
			parent.setDirty();
	}

	public RDFElement getDescription() {
		return description;
	}

	public String getNs() {
		return ns;
	}

	/** Finds an element in the description by path; null if there is no description.
	*/
	public RDFElement find(String pathSpec) {
		if (description != null)
			return description.find(pathSpec);
		else
			return null;
	}

	/** Patch in the metadata from patch; the old description is kept under "replaces".
	*/
	public void patch(MetadataModel patch) {
		RDFElement oldDesc = this.description;
		RDFElement newDesc = patch.description;
		// A patch without a description leaves this model unchanged.
		if (newDesc == null) return;

		this.description = newDesc;
		this.description.setParent(this);
		// The element is shared with the patch model but now belongs to this one; a missing
		// replaces child is created in the Dublin Core namespace.
		RDFElement replaces = this.description.find("Description/replaces");
		if (replaces == null) {
			replaces = new RDFElement("replaces", "http://purl.org/dc/elements/1.1/");
			this.description.newChild(replaces);
			replaces.setParent(this.description);
		}
		// Inserting at index 0 puts the most recently replaced description first.
		replaces.insertChildAt(0, oldDesc);
	}

	/** Merge the metadata from toMerge. 
	*/
	public void merge(MetadataModel toMerge) {
		if (toMerge == null || toMerge.description == null) return;
		
		if (this.description == null) {
			// The other model's element is shared as it is, and its parent is not reset.
			this.description = toMerge.description;
			return;
		}
		
		for (Enumeration i=toMerge.description.elements(); i.hasMoreElements(); ) {
			RDFElement mergeDOM = (RDFElement)i.nextElement();
			
			boolean found = false;
			for (Enumeration j=description.elements(); j.hasMoreElements(); ) {
				RDFElement dom = (RDFElement)j.nextElement();
				
				// Only the first child with the same element name, ignoring case, is matched;
				// matches other than title and source are left as they are.
				if (dom.getElement().equalsIgnoreCase(mergeDOM.getElement())) {
					if (dom.getElement().equalsIgnoreCase("title")) {
						String s1 = dom.getCData();
						String s2 = mergeDOM.getCData();
						// Keeps the common prefix of both titles and drops one trailing dash, e.g.
						// "Part-A" and "Part-B" give "Part"; a prefix of one character or less
						// leaves the title unchanged.
						StringBuffer sbuf = new StringBuffer();
						int len = Math.min(s1.length(), s2.length());
						for (int k=0; k<len; k++) {
							char c = s1.charAt(k);
							if (c != s2.charAt(k)) break;
							sbuf.append(c);
						}
						len = sbuf.length();
						if (len > 1) {
							if (sbuf.charAt(len-1) == '-') sbuf.setLength(len-1);
							dom.setCData(sbuf.toString());
						}
					}
					else if (dom.getElement().equalsIgnoreCase("source")) {
						// Sources are joined as "first & second".
						dom.setCData(dom.getCData() + " & " + mergeDOM.getCData());
					}
					found = true;
					break;
				}
			}
			// Elements with no match are appended.
			if (!found) {
				description.addChild(mergeDOM);
			}
		}
	}

	public void deleteChild() {
		description = null;
		setDirty();
	}

	private void ensureDescription() {
		if (description == null) {
			description = new RDFElement("Description", ns);
			description.setParent(this);
		}
	}

	public void addChild(RDFElement child) {
		ensureDescription();
		description.addChild(child);
		setDirty();
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement(ns, "RDF", null, new String[] { "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
																												"http://purl.org/dc/elements/1.1/" });

		xstream.serialize(description);

		xstream.closeElement();
	}

	public void newChild(Object obj) {
		if (obj instanceof RDFElement) {
			if ("Description".equals(((RDFElement)obj).getElement()))
				this.description = (RDFElement)Validation.assignOnce("RDF Description", this.description, obj);
			else
				Validation.unexpectedChild("RDF", obj);
		}
		else
			Validation.unexpectedChild("RDF", obj);
	}


	static Class metadataClass;

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("RDF", metadataClass==null ? (metadataClass = classForName("com.brivorio.master.model.MetadataModel")) : metadataClass);
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
