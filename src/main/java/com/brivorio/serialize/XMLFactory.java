package com.brivorio.serialize;

/** A repository of constructors for a class tree. */
public interface XMLFactory {

    /** What element name do we produce? */
    public String getElementName();

    /** Constructs a new instance of whatever class/classes we hardcode,
      * for the element currently being read from input. */
    public Object newInstance(XMLInputStream input, XMLAttributes attributes,
                            Object parent);
}
