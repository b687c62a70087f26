package com.brivorio.formats.pdf;

/**
 * PDF properties editor abstract superclass.
 * Extended by dialog element classes.
 */
public abstract class PropertyEditor {
    protected PropertyPanel owner;
    protected String propertyName;
    
	public String getPropertyName() {
		return propertyName;
	}

    /**
     * Writes this element's value into the shared properties under propertyName.
     */
    public abstract void save();
}
