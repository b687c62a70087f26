/*
 * Represents a precondition that pairs a variable name with a required value, read from and
 * written to a "pre" element. test compares the master's current value of that variable against
 * this value. apply tries to make the condition hold: it first moves a sequence with the same ID
 * to that waypoint, and only falls back to setting the variable directly if that does not work.
 * Both setters mark dirty through the parent on every call.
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

public final class PreModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;

    String variable;
    String value;

    public PreModel(XMLInputStream xstream, XMLAttributes attrs,
            Object parent) {
       this.parent = (XMLSerializable)parent;

       variable = attrs.get("variable", variable);
       value = attrs.get("value", value);

       // Both attributes go through Validation.attrRequired, each with a label naming that
       // attribute.
       variable = Validation.attrRequired("pre variable", variable);
       value = Validation.attrRequired("pre value", value);
    }

    public PreModel(XMLSerializable parent, String variable, String value) {
       this.parent = parent;

       this.variable = variable;
       this.value = value;
    }

    public void setDirty() {
    	parent.setDirty();
    }

    public String getVariable() {
    	return variable;
    }

    public String getValue() {
    	return value;
    }
    
    public void setVariable(String var) {
    	variable = var;

    	setDirty();
    }
    
    public void setValue(String value) {
    	this.value = value;

    	setDirty();
    }

    public boolean test(MasterModel master) {
      // The master's value is compared to value with String.equals, so the strings must match
      // exactly, including case.
      String v = master.getVariable(variable);

      return v.equals(value);
    }

    /**
     * The order of steps matters. A condition that already holds is left alone. Next, a sequence
     * named like the variable is moved so that its waypoint drives the variable. The variable is
     * overwritten only if the test still fails after that.
     */
    void apply(MasterModel master) {
      if (test(master)) {
    	  return;
      }
      
      SequenceModel seq = master.getSequences().getSequence(variable);
      if (seq != null) {
    	  seq.setCurrentWaypoint(value);
    	  if (test(master)) { // i.e. the waypoint was set correctly
    		  return;
    	  }
      }
      
      master.setVariable(variable, value);
    }
    
    void appendDescription(StringBuffer sb, MasterModel master) {
      String v = master.getVariable(variable);

      // For example, variable door with value open while the current value is closed gives
      // door=open  !='closed'. When the values match, only door=open is appended.
      sb.append(variable).append('=').append(value);
      if (!v.equals(value)) {
      	sb.append("  !='").append(v).append('\'');
      }
    }
    
    public void serialize(XMLOutputStream xstream) throws IOException {
       xstream.writeElement("pre", new Object[] {
             "variable", variable,
             "value", value
       });
    }

    public void newChild(Object obj) {
       Validation.unexpectedChild("pre", obj);
    }

    public static XMLFactory getFactory() {
        // The class is resolved once and then served from preClass.
        return new DefaultXMLFactory("pre", preClass==null? (preClass = loadClass("com.brivorio.master.model.PreModel")):preClass);
    }
    static Class preClass;

    static Class loadClass(String string) {
        try {
            try {
				return Class.forName( string );
            } catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * Rethrows the throwable unchanged; the unchecked cast lets a checked exception escape without
	 * being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
