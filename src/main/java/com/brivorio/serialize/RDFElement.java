/*
 * Holds one parsed XML element as a generic tree node: its namespace, local name, attributes,
 * accumulated text and a list of children. When XMLInputStream builds one, the constructor
 * registers a "*" factory, so nested elements that have no factory for their own name or namespace
 * also become RDFElements. The stream then passes each finished child to newChild and feeds text
 * through characters. Edits made through the add, insert, delete and set methods mark the parent
 * chain dirty, and serialize writes the subtree back out.
 */
package com.brivorio.serialize;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** An element in RDF space. An RDF record that hasn't been mapped to a class
  * or XML Element yet. */
public class RDFElement implements XMLParent, XMLCDataHandler, XMLSerializable {

    /**
     * getFactory uses this URI as the factory's element name, so that factory matches by
     * namespace, the second lookup step in XMLInputStream.
     */
    public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * Forwarding in setDirty happens only when this is an XMLSerializable.
     */
    Object parent;
    XMLAttributes attributes;
    String namespace;
    String element;
    /**
     * Text can arrive in several chunks through characters, which appends each one; setCData
     * replaces the whole buffer.
     */
    StringBuffer cdata = new StringBuffer();
    Vector children = new Vector();
  
    public RDFElement(String element, String namespace) {
        attributes = new XMLAttributes();
        this.namespace = namespace;
        this.element = element;
    }
    
    /**
     * The namespace and element are read from the stream, which sets them just before it calls the
     * factory. Registering a "*" factory replaces any earlier "*" factory on the same stream.
     */
    public RDFElement(XMLInputStream input, XMLAttributes attributes, Object parent) {
        this.parent = parent;
        this.attributes = attributes;
        this.namespace = input.getCurrentNamespace();
        this.element = input.getCurrentElement();
        input.register(this, new DefaultXMLFactory("*", RDFElement.class));
    }

    public String toString() { return element; }
  
    /**
     * The path is slash-separated and its first segment must equal this element's name. For
     * example, "a/b/c" on element a strips "a/" and searches each child depth-first for "b/c",
     * returning the first hit; "a" alone returns this element.
     */
    public RDFElement find(String pathSpec) {
        int slash = pathSpec.indexOf('/');
        if(slash == -1) {
            // this is the final level.
            if(element.equals(pathSpec)) {
                return this;
            } else {
                return null;
            }
        }
    
        if(!element.equals(pathSpec.substring(0, slash))) {
            return null;
        }
        
        // this part matches - keep looking
        pathSpec = pathSpec.substring(slash + 1);
        RDFElement child, result;
        for(Enumeration i = children.elements(); i.hasMoreElements();) {
            child = (RDFElement) i.nextElement();
            result = child.find(pathSpec);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    public String getCData() { 
        // Trimming makes whitespace-only text come back as "", which serialize treats as no text
        // at all.
        String s = cdata.toString().trim(); 
        if(s.length() == 0) {
            s = "";
        }
        return s;
    }

    public String getNamespace() { return namespace; }

    public String getElement() { return element; }

    public boolean hasChildren() {
        return children.size() > 0; 
    }
  
    public Enumeration elements() {
        return children.elements();
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object o) {
      parent = o;
    }
  
    public void deleteChild(RDFElement child) {
      children.removeElement(child);
      setDirty();
    }
    
    public void addChild(RDFElement child) {
      children.addElement(child);
      child.setParent(this);
      setDirty();
    }
    
    /**
     * An out-of-range position is clamped rather than rejected: -3 becomes 0, and 10 on a list of
     * 4 children becomes 4, an append.
     */
    public void insertChildAt(int position, RDFElement child) {
      if(position < 0) {
        position = 0;
      } else if(position > children.size()) {
        position = children.size();
      }
      children.insertElementAt(child, position);
      child.setParent(this);
      setDirty();
    }

    public void setNamespace(String namespace) {
      this.namespace = namespace;
      setDirty();
    }

    public void setCData(String cdata) {
      this.cdata = new StringBuffer(cdata);
      setDirty();
    }

    /**
     * When the parent is another RDFElement, this recurses up the chain and stops at the first
     * parent that is null or not serializable.
     */
    public void setDirty() {
      if(parent instanceof XMLSerializable) {
        ((XMLSerializable) parent).setDirty();
      }
    }
  
    public void serialize(XMLOutputStream xstream) throws IOException {
        String cdata = getCData();
        // A leaf with text is written as a single CDATA element. Any other element is opened, its
        // children are written, then any text follows the children.
        if(children.size() == 0 && cdata.length() > 0) {
            xstream.writeCDATAElement(namespace, element, attributes.toFlatArray(), cdata);
        } else {
            xstream.openElement(namespace, element, attributes.toFlatArray());
            xstream.serialize(children);
            if(cdata.length() > 0) {
                xstream.writeCDATA(cdata);
            }
            xstream.closeElement();
        }
    }
  
    /**
     * Unlike addChild, this sets neither the parent nor the dirty flag. During parsing the parent
     * was already given to the constructor.
     */
    public void newChild(Object o) {
        children.addElement(o);
    }

    public void characters(char[] data, int offset, int length) {
        cdata.append(data, offset, length);
    }

    public static XMLFactory getFactory() {
        return new DefaultXMLFactory(NAMESPACE, RDFElement.class);
    }
}
