/*
 * Represents the scene's ambient light as a light that serves as its own runtime object, storing
 * only an id and an intensity. It is built from an ambient-light XML element, directly, or by
 * interpolating two lights, and it writes itself back as XML or as a VRML DirectionalLight.
 * Changes go to the owning ObjectsModel when there is one, otherwise to the plain parent.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.io.PrintWriter;

/**
* This class represents a global ambient light source, described
* by a single intensity value.
*
*/


public final class AmbientLightModel
    extends LightRuntime
    implements XMLParent, XMLSerializable
{
    XMLSerializable parent;
    ObjectsModel objects;
    String id;


    public AmbientLightModel(XMLInputStream xstream,
                                XMLAttributes attrs,
                                Object parent)
    {
        this.parent = (XMLSerializable) parent;
        // objects is kept only when the parent is an ObjectsModel; it drives both the default id
        // and dirty marking.
        if (parent instanceof ObjectsModel)
            objects = (ObjectsModel) parent;
        id = attrs.get("id", id);
        if (id == null)
        {
            if (objects != null)
            {
                // The default id counts the ambient lights already held by the parent, e.g. two
                // existing lights give AmbLt2; without an ObjectsModel the id is ?.
                id = "AmbLt" + objects.getAmbientLight().size();
            }
            else
            {
                id = "?";
            }
        }
        init(attrs.get("intensity", 0.0f));
    }


    public AmbientLightModel(XMLSerializable parent,
                                String id,
                                float intensity)
    {
        this.parent = parent;
        if (parent instanceof ObjectsModel)
            objects = (ObjectsModel) parent;
        this.id = id;
        init(intensity);
    }


    /**
    * Constructs an interpolated ambient light source, given two
    * AmbientLightModel instances and a fraction f representing the
    * percent of interpolation between lower and upper.  If the upper
    * light is null, the intensity of the lower light is kept.
    */
    public AmbientLightModel(AmbientLightModel lower,
                                AmbientLightModel upper,
                                float f)
    {
        // Copies the lower light's parent, id and intensity first, then moves the intensity toward
        // upper by f: going from 0.2 toward 0.8 with f 0.5 the step adds 0.3, giving 0.5.
        this(lower.parent,
                lower.id,
                lower.intensity);
        if (upper != null)
        {
            intensity += (upper.intensity - this.intensity) * f;
        }
    }


    public void setParent(XMLSerializable parent)
    {
        this.parent = parent;
        // Re-evaluated on every reparent, so objects never keeps pointing at a former parent.
        if (parent instanceof ObjectsModel)
        {
            objects = (ObjectsModel) parent;
        }
        else
        {
            objects = null;
        }
    }

    public LightRuntime getRuntime()
    {
        return this;
    }


    public String getID()
    {
        return id;
    }


    public float getIntensity()
    {
        return intensity;
    }


    public void setIntensity(float i)
    {
        intensity = i;
        // Marks dirty even when the value is unchanged.
        setDirty();
    }


    public void setDirty()
    {
        if (objects != null)
        {
            // Light changes go to markLightsDirty on the ObjectsModel instead of the generic
            // parent setDirty.
            objects.markLightsDirty();
        }
        else
        {
            parent.setDirty();
        }
    }


    public void writeVRML(PrintWriter out) throws IOException
    {
        out.println("DirectionalLight {");
        out.println(" ambientIntensity " + VRMLExport.formatFloat(intensity));
        // A direct intensity of 0 leaves only the ambient contribution in the exported light.
        out.println(" intensity 0");
        out.println("}");
    }


    public void serialize(XMLOutputStream xstream) throws IOException
    {
        xstream.writeElement("ambient-light",
                                new Object[] {"id", id,
                                                "intensity", new Float(intensity)});
    }


    public void newChild(Object obj)
    {
        Validation.unexpectedChild("ambient-light", obj);
    }


    public static XMLFactory getFactory()
    {
        return new DefaultXMLFactory("ambient-light", AmbientLightModel.class);
    }
}
