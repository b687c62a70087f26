/*
 * A directional light that is both an XML model and its own LightRuntime, keeping its direction in
 * the inherited x, y and z fields as a unit vector. Changes go to the ObjectsModel's light flag
 * when that is the parent, and otherwise to the parent's setDirty. One constructor blends two
 * lights by elevation, azimuth and intensity for a parameter p. The light can also be written as a
 * VRML DirectionalLight node.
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
 *  This class represents a lighting concept.
 *
 */
public final class DirectionalLightModel   extends LightRuntime
                                    implements XMLParent, XMLSerializable
{
    XMLSerializable parent;
    /**
     * Set only when the parent is an ObjectsModel, and kept in step by setParent.
     */
    ObjectsModel objects; // non-null if the parent is an ObjectsModel
    String id;

    public DirectionalLightModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        this.parent = (XMLSerializable)parent;

        if (parent instanceof ObjectsModel) {
            objects = (ObjectsModel)parent;
        }

        id = attrs.get("id", id);
        if (id == null) {
            if (objects != null) {
                // The id counts the lights already held: with two present the new one is "DirLt2".
                id = new StringBuffer().append("DirLt").append(objects.getDirectionalLight().size()).toString();
            }
            else {
                id = "?";
            }
        }

        // Missing attributes default to 0; y and z are also assigned to the fields while the
        // arguments are evaluated, before init runs.
        this.init(attrs.get("intensity", 0.0f),
             attrs.get("x", 0.0f),
             this.y = attrs.get("y", 0.0f),
             this.z = attrs.get("z", 0.0f));

        normalize();
    }

    public DirectionalLightModel(XMLSerializable parent, String id,
                          float x, float y, float z, float intensity)
    {
        this.parent = parent;

        if (parent instanceof ObjectsModel) {
            objects = (ObjectsModel)parent;
        }

        this.id = id;

        init(intensity, x, y, z);
        normalize();
    }

    /**
     * Starts as a copy of lower; p of 0 yields lower, and p of 1 yields upper's direction and
     * intensity.
     */
    public DirectionalLightModel(DirectionalLightModel lower, DirectionalLightModel upper, float p)
    {
        this(lower.parent, lower.id, lower.x, lower.y, lower.z, lower.intensity);

        // With no upper the result is a plain copy of lower.
        if (upper == null) {
            return;
        }

        // interpolate in elevation angle
        final double uPhi = Math.asin(upper.y);
        // For a unit vector y is the sine of elevation. Example: lower y 0 and upper y 1 with p
        // 0.5 give phi of pi/4 and y of about 0.707.
        final double lPhi = Math.asin(this.y);
        final double phi = lPhi + (uPhi - lPhi) * p;

        this.y = (float)Math.sin(phi);

        // interpolate in direction angle
        final double cosPhi = Math.cos(phi);
        // Pointing straight up or down leaves azimuth undefined, so the horizontal parts are
        // zeroed.
        if (cosPhi == 0.0) {
            this.x = 0.0f;
            this.z = 0.0f;
        }
        else {
            final double uTheta = Math.atan2(upper.z, upper.x);
            final double lTheta = Math.atan2(this.z, this.x);
            final double theta = lTheta + (uTheta - lTheta) * p;

            // Scaling by cosPhi keeps the rebuilt vector at unit length.
            this.x = (float)(cosPhi * Math.cos(theta));
            this.z = (float)(cosPhi * Math.sin(theta));
        }

        // just linear interpolation in intensity
        this.intensity = this.intensity + (upper.intensity - this.intensity) * p;
    }

    public final String toString()
    {
        return id;
    }

    public void setParent(XMLSerializable parent)
    {
        this.parent = parent;

        if (parent instanceof ObjectsModel) {
            objects = (ObjectsModel)parent;
        }
        else {
            objects = null;
        }
    }

    public final String getID()
    {
        return id;
    }

    public final float getX()
    {
        return x;
    }

    public final float getY()
    {
        return y;
    }

    public final float getZ()
    {
        return z;
    }

    public final float getIntensity()
    {
        return intensity;
    }

    /**
     * Azimuth in radians, measured from the x axis toward z.
     */
    public final float getTheta()
    {
        return (float)Math.atan2(z, x); // az
    }

    public final float getPhi()
    {
        return (float)Math.asin(y); // el
    }

    /**
     * Uses the negated vector and divides by about pi/180 to give degrees; adding 0.5 before the
     * int cast rounds non-negative results. Example: x -1 and z 0 give 0.
     */
    public final int getDirectionAngle()
    {
        return (int)(0.5 + Math.atan2(-z, -x) / 0.01745329238474369); // az
    }

    public final int getElevationAngle()
    {
        // Example: a direction of (0, -1, 0) gives asin(1) or 90 degrees.
        return (int)(0.5 + Math.asin(-y) / 0.01745329238474369); // el
    }

    public final void setIntensity(float intensity)
    {
        this.intensity = intensity;
        setDirty();
    }

    public final void setDirection(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        normalize();
        setDirty();
    }

    /**
     * An all-zero vector becomes y -1 with x and z still zero; otherwise it is divided by its
     * length, so (3, 0, 4) becomes (0.6, 0, 0.8).
     */
    private void normalize()
    {
        double m = x*x + y*y + z*z;
        if (m == 0.0) {
            this.y = -1.0f;
        }
        else if (m != 1.0) { // make sure length is 1
            m = Math.sqrt(m);
            this.x /= m;
            this.y /= m;
            this.z /= m;
        }
    }

    public final LightRuntime getRuntime()
    {
        return this;
    }

    public void setDirty()
    {
        if (objects != null) {
            // Lights held in an ObjectsModel flag the light set rather than calling the parent's
            // setDirty.
            objects.markLightsDirty();
        }
        else {
            parent.setDirty();
        }
    }

    public void writeVRML(PrintWriter out)
        throws IOException
    {
        out.println("DirectionalLight {");
        out.println(new StringBuffer().append(" intensity ").append(VRMLExport.formatFloat(intensity)).toString());
        // z is written with its sign flipped, so the exported direction is mirrored in z relative
        // to the stored one.
        out.println(new StringBuffer().append(" direction ").append(VRMLExport.formatFloat(this.x)).append(VRMLExport.formatFloat(this.y)).append(VRMLExport.formatFloat(-this.z)).toString());
        out.println("}");
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        // The direction written is the normalized one, so it reads back with no rescaling beyond
        // float rounding.
        xstream.writeElement("directional-light", new Object[] {
            "id", id,
            "x", new Float(this.x),
            "y", new Float(this.y),
            "z", new Float(this.z),
            "intensity", new Float(this.intensity),
            });
    }

    // as XMLParent
    public void newChild(Object obj)
    {
        Validation.unexpectedChild("directional-light", obj);
    }

    static Class classCache;

    public static XMLFactory getFactory()
    {
        // The class is loaded once and cached in classCache.
        return new DefaultXMLFactory("directional-light", classCache == null ? (classCache = loadClass("com.brivorio.master.model.DirectionalLightModel")) : classCache);
    }

    static Class loadClass(String className)
    {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError().initCause(ex);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The erased cast lets the Throwable escape unwrapped and unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
