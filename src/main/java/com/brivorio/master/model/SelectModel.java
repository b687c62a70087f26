/*
 * Names one selected item by ID and is read from and written as a "select" element with a single
 * id attribute. It accepts no children and forwards setDirty to its parent. The ID can only be set
 * through a constructor.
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

public final class SelectModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    
    String id;

    public SelectModel(XMLInputStream xstream, XMLAttributes attrs,
            Object parent) {
       this.parent = (XMLSerializable)parent;

       id = attrs.get("id", id);

       // The value read from the attribute goes through Validation.attrRequired with the label
       // "select id".
       id = Validation.attrRequired("select id", id);
    }

    public SelectModel(XMLSerializable parent, String id) {
       this.parent = parent;

       this.id = id;
    }

    @Override
	public void setDirty() {
    	parent.setDirty();
	}

    public String getID() {
       return id;
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
       xstream.writeElement("select", new Object[] {
             "id", id
       });
    }

    public void newChild(Object obj) {
       Validation.unexpectedChild("select", obj);
    }

    public static XMLFactory getFactory() {
        // The class is looked up on the first call and then reused from selectClass.
        return new DefaultXMLFactory("select",
              selectClass == null ? (selectClass = loadClass("com.brivorio.master.model.SelectModel"))
                    : selectClass);
    }
    static Class selectClass;

    static Class loadClass(String string) {
        try {
            try {
				return Class.forName( string );
            } catch (ClassNotFoundException e) {
				// A missing class becomes an Error that keeps the lookup exception as its cause.
				throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * Rethrows the given throwable unchanged; the erased cast to T means checked exceptions need
	 * no throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
