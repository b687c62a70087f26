/*
 * Stores one variable name with a string value, read from and written to an assign XML element;
 * set copies the pair into a MasterModel through setVariable.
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
* Simple object that allows a value to be stored in a MasterModel variable.
*
*/


public class AssignModel
    implements XMLParent, XMLSerializable, Cloneable
{
    XMLSerializable parent;
    String variable;
    String value = "";


    public AssignModel(XMLInputStream xstream,
                        XMLAttributes attrs,
                        Object parent)
    {
        this.parent = (XMLSerializable) parent;
        // The fields' initial values are passed as defaults, null for variable and the empty
        // string for value; Validation.attrRequired then checks the variable.
        this.variable = attrs.get("variable", variable);
        this.value = attrs.get("value", value);
        this.variable = Validation.attrRequired("assign variable", variable);
    }


    public AssignModel(AtModel parent,
                        String variable,
                        String value)
    {
        this.parent = parent;
        this.variable = variable;
        this.value = value;
    }


    public void setDirty()
    {
        parent.setDirty();
    }


    public String getVariable()
    {
        return variable;
    }

    public String getValue()
    {
        return value;
    }


    public void setValue(String value)
    {
        // A null value is stored as the empty string, and the parent is marked dirty only when the
        // text actually differs; the reference check skips equals when the very same string is
        // passed.
        if (value == null)
        {
            value = "";
        }
        if ((this.value != value) && !value.equals(this.value))
        {
            this.value = value;
            setDirty();
        }
    }


    protected AssignModel cloneForParent(AtModel newParent)
    {
        try
        {
            // Object.clone makes a shallow copy, so the strings and the parent reference are
            // shared. A null newParent keeps the original parent, and the copy is then registered
            // with whichever parent it ends up with, provided that parent is an XMLParent.
            AssignModel asgn = (AssignModel) this.clone();
            if (newParent != null)
                asgn.parent = newParent;
            if (asgn.parent instanceof XMLParent)
                ((XMLParent) asgn.parent).newChild(asgn);
            return asgn;
        }
        catch (CloneNotSupportedException cnse)
        {
            cnse.printStackTrace();
            return null;
        }
    }


    public void set(MasterModel master)
    {
        master.setVariable(getVariable(), getValue());
    }


    public void serialize(XMLOutputStream xstream) throws IOException
    {
        xstream.writeElement("assign",
                                new Object[] {"variable", variable,
                                                "value", value});
    }


    public void newChild(Object obj)
    {
        Validation.unexpectedChild("assign", obj);
    }


    public static XMLFactory getFactory()
    {
        return new DefaultXMLFactory("assign", AssignModel.class);
    }
}
