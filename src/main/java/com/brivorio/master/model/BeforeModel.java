/*
 * Holds one entry naming a script and an optional duration, built either from parsed XML
 * attributes or directly by code, and written back as a single empty element. Parsing registers no
 * child factories, so newChild treats every child as unexpected. Dirty notices go to the parent
 * only when one is set.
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
 * <before>, specifies an external script to execute prior to this one
 * <pre>
 * <!ELEMENT before EMPTY>
 * <!ATTLIST before script   #CDATA  #REQUIRED     \-- a script ID --\
 *                  duration #CDATA  #IMPLIED      \-- seconds, as a floating point --\
 * </pre>
 *
 */
final public class BeforeModel implements XMLParent, XMLSerializable {

    XMLSerializable parent;

    String script;
    /**
     * A boxed Float so that "no duration given" stays null instead of becoming 0.
     */
    Float duration;

    public BeforeModel(XMLInputStream xstream, XMLAttributes attrs,
		    Object parent) {
	this.parent = (XMLSerializable) parent;

	script = attrs.get("script", script);
	duration = attrs.get("duration", duration);

	// The script is read first and then passed through Validation.attrRequired, and its result is
	// what gets stored.
	script = Validation.attrRequired("before script", script);
    }

    public BeforeModel(XMLSerializable parent, String script) {
	// Delegates with a null duration, so this form records no duration at all.
	this(parent, script, null);
    }

    public BeforeModel(XMLSerializable parent, String script, float duration) {
	// Boxes the primitive, e.g. 2.5f is stored as Float 2.5.
	this(parent, script, new Float(duration));
    }

    public BeforeModel(XMLSerializable parent, String script,
		       Float duration) {
	this.parent = parent;
	this.script = script;
	this.duration = duration;
    }

    /** XML Compatability **/
    public void setDirty() {
	// Instances made directly by code may have a null parent, so the notice is dropped in that
	// case.
	if (parent != null) parent.setDirty();
    }

    public String getScript() {
	return script;
    }

    public Float getDuration() {
	return duration;
    }

    /** XML Compatability **/
    public void serialize(XMLOutputStream xstream) throws IOException {
	xstream.writeElement("before", new Object[] {
		"script",     script,
		"duration",   duration
	    });
    }

    public void newChild(Object object) {
	Validation.unexpectedChild("before", object);
    }

    public static XMLFactory getFactory() {
	// The class is loaded by name on the first call and cached in modelClass for later calls.
	return new DefaultXMLFactory("before", modelClass == null 
	    ? (modelClass = classOf("com.brivorio.master.model.BeforeModel")) : modelClass);
    }
    static Class modelClass;
    static Class classOf(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // Wraps the checked exception in an unchecked error with the original as its cause, so
	    // callers need no try block.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
