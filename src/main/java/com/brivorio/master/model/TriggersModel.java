/*
 * Keeps the trigger list of a MasterModel. While XML is read, each trigger built by the registered
 * TriggerModel factory arrives through newChild, and serialize writes the list back inside one
 * triggers element. getTrigger searches the list by ID, getObjects collects the distinct object
 * IDs the triggers name, and merge adds triggers whose IDs are not yet present. Dirty marks go up
 * to the parent and scaling goes down to the triggers.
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

public final class TriggersModel implements XMLParent, XMLSerializable, Scaleable {

	MasterModel		parent;
	Vector			triggers;

	public TriggersModel(XMLSerializable parent) {

		this.triggers	= new Vector();
		this.parent		= (MasterModel) parent;
	}

	public TriggersModel(XMLInputStream xstream, XMLAttributes attributes, Object context) {

		this.triggers	= new Vector();		
		this.parent		= (MasterModel) context;

		// Registers the TriggerModel factory for this node with the stream; newChild then accepts
		// the triggers it produces.
		xstream.register(this, TriggerModel.getFactory());
	}

	public void setDirty() {
		parent.setDirty();
	}

	/** Returns the parent node. */
	public MasterModel	getParent() { return parent; }

	public Vector		getTrigger()			{ return triggers; }
	/**
	 * Linear search that returns the first trigger whose ID equals id; a null id or no match gives
	 * null.
	 */
	public TriggerModel	getTrigger(String id)	{

		if (id == null)
			return null;

		for (Enumeration e = triggers.elements(); e.hasMoreElements();) {
			TriggerModel t = (TriggerModel) e.nextElement();

			if (t.getID().equals(id))
				return t;
		}

		return null;
	}

	public Vector getObjects() {

		Vector objects	= new Vector();

		// Keeps first-seen order and drops repeats, so triggers on objects A, B, A give [A, B].
		for (Enumeration e = triggers.elements(); e.hasMoreElements();) {

			TriggerModel t	= (TriggerModel) e.nextElement();
			String id		= t.getObject();

			if (! objects.contains(id))
				objects.addElement(id);
		}

		return objects;
	}

	public void scale(float scale) { MasterModel.scale(triggers, scale); }

	public void merge(TriggersModel t) {

		if (t == null) return;

		// Triggers from t are added as the same objects, not copies; because getTrigger also sees
		// triggers just added here, a later trigger in t with a repeated ID is skipped as well.
		for (Enumeration e = t.triggers.elements(); e.hasMoreElements();) {

			TriggerModel mergeObj = (TriggerModel) e.nextElement();
			TriggerModel obj = this.getTrigger(mergeObj.getID());

			if (obj == null)
				triggers.addElement(mergeObj);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {

		xstream.openElement("triggers", null);
		xstream.serialize(triggers);
		xstream.closeElement();
	}

	public void newChild(Object child) {

		if (child instanceof TriggerModel) {
			triggers.addElement(child);
		} else {
			Validation.unexpectedChild("triggers", child);
	}	}

    public static XMLFactory getFactory() {
	    return new DefaultXMLFactory("triggers", TriggersModel.class);
    }
}
