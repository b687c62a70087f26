/*
 * Holds a single alpha transparency value, read from and written to an alpha XML element with one
 * value attribute; changes are reported to the parent object.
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
* Simple class that represents an alpha transparency value.
*
*/

public final class AlphaModel
    implements XMLParent, XMLSerializable
{
    XMLSerializable parent;
    float value = 0.0f;

    public AlphaModel(XMLInputStream xstream,
                        XMLAttributes attrs,
                        Object parent)
    {
        this.parent = (XMLSerializable) parent;
        // The field's 0.0 is passed as the default, and the result is then checked against the
        // range 0 to 1.
        this.value = attrs.get("value", value);
        value = Validation.rangeCheck("alpha value", value, 0.0f, 1.0f);
    }


    /*
    * Constructs an interpolated version of an alpha value, given two
    * AlphaModels and a fraction f representing the percent of
    * interpolation between lowerAlpha and upperAlpha.
    */
    public AlphaModel(AlphaModel lowerAlpha, AlphaModel upperAlpha, float f)
    {
        // Linear blend; e.g. lower 0.2, upper 0.6 and f 0.5 give 0.2 + 0.5 * 0.4 = 0.4. No parent
        // is set here, so setDirty forwards to a parent that must be set with setParent before
        // setValue changes the value.
        this.value = lowerAlpha.value + f * (upperAlpha.value - lowerAlpha.value);
    }

    public AlphaModel(float alphaVal)
    {
        this(null, alphaVal);
    }

    public AlphaModel(XMLSerializable parent, float alphaVal)
    {
        this.parent = parent;
        this.value = alphaVal;
    }

    /**
     * Overloads rather than overrides equals(Object), and compares only the exact float value.
     */
    public boolean equals(AlphaModel other)
    {
        if (other == null)
        {
            return false;
        }
        else
        {
            return value == other.value;
        }
    }

    public void setParent(XMLSerializable parent)
    {
        this.parent = parent;
    }

    public void setDirty()
    {
        parent.setDirty();
    }

    public float getValue()
    {
        return value;
    }

    public void setValue(float value)
    {
        // Only a real change marks the parent dirty; setting the same value again has no effect.
        if (this.value != value)
        {
            this.value = value;
            setDirty();
        }
    }

    public void serialize(XMLOutputStream xstream) throws IOException
    {
        xstream.writeElement("alpha",
                                new Object[] {"value", new Float(value)});
    }


    public void newChild(Object obj)
    {
        Validation.unexpectedChild("alpha", obj);
    }

    public static XMLFactory getFactory()
    {
        return new DefaultXMLFactory("alpha", AlphaModel.class);
    }
}
