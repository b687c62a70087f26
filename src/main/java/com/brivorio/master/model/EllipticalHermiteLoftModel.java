/*
 * A mesh that lofts from its own object to a target object named by id, with end weights, segment
 * counts, radius, flatten, texture values and a material id. Setters mark the mesh dirty only on a
 * real change, and updateObjectRuntime uses that flag together with the runtime's identity to skip
 * rebuilds. A rebuild finds the material runtime by id and the target's runtime through the
 * master's objects, then passes every setting to the EHLoftRuntime. The mesh also takes part in
 * material collection, id prefixing, material replacement and scaling.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 *  This class represents an elliptical Hermite loft.
 *
 */
public class EllipticalHermiteLoftModel   extends MeshModel
{
    /**
     * Id of the object the loft runs to, resolved through the master's objects.
     */
    String target;

    /**
     * Scaled by scale() together with radius and textureD.
     */
    float
        sourceWeight = 1.0f;
    float
        targetWeight = 1.0f;

    /**
     * With these defaults getPolyCount returns 2 × 10 × 11 = 220.
     */
    int
        segmentsLong = 10;
    int
        segmentsAround = 11;

    float
        radius = 1.0f;
    float
        flatten = 1.0f;

    /**
     * textureD is scaled with the mesh dimensions, while textureP is left unchanged.
     */
    float
        textureP = 1.0f;
    float
        textureD = 0.0f;

    String material;

    /**
     * Set by setDirty and cleared once a runtime update gets past its early return.
     */
    boolean dirty;

    public EllipticalHermiteLoftModel(ObjectModel parent, String targetID, String materialID)
    {
        // No XML input here, so target and material are not checked.
        super(parent, null, null, null);

        target   = targetID;
        material = materialID;
    }

    public EllipticalHermiteLoftModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
    {
        super(xstream, attrs, parent);

        // Each field initializer serves as the default when its attribute is missing.
        target         = attrs.get("target", target);
        sourceWeight   = attrs.get("source-weight", sourceWeight);
        targetWeight   = attrs.get("target-weight", targetWeight);
        segmentsLong   = attrs.get("segments-long", segmentsLong);
        segmentsAround = attrs.get("segments-around", segmentsAround);
        radius         = attrs.get("radius", radius);
        flatten        = attrs.get("flatten", flatten);
        textureP       = attrs.get("texture-p", textureP);
        textureD       = attrs.get("texture-dist", textureD);
        material       = attrs.get("material", material);

        // target and material must be present.
        target   = Validation.attrRequired("elliptical-hermite-loft target", target);
        material = Validation.attrRequired("elliptical-hermite-loft material", material);
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String v)
    {
        // Handles null on either side; setting the same string or null over null leaves the mesh
        // clean.
        if ((this.target == null && v != null) || (this.target != null && !this.target.equals(v))) {
            this.target = v;
            setDirty();
        }
    }

    public String getMaterial()
    {
        return material;
    }

    public void setMaterial(String v)
    {
        if ((this.material == null && v != null) || (this.material != null && !this.material.equals(v))) {
            this.material = v;
            setDirty();
        }
    }

    public float getRadius()
    {
        return radius;
    }

    public void setRadius(float v)
    {
        // A float != test, so NaN always counts as a change.
        if (this.radius != v) {
            this.radius = v;
            setDirty();
        }
    }

    public float getFlatten()
    {
        return flatten;
    }

    public void setFlatten(float v)
    {
        if (this.flatten != v) {
            this.flatten = v;
            setDirty();
        }
    }

    public float getSourceWeight()
    {
        return sourceWeight;
    }

    public void setSourceWeight(float v)
    {
        if (this.sourceWeight != v) {
            this.sourceWeight = v;
            setDirty();
        }
    }

    public float getTargetWeight()
    {
        return targetWeight;
    }

    public void setTargetWeight(float v)
    {
        if (this.targetWeight != v) {
            this.targetWeight = v;
            setDirty();
        }
    }

    public int getSegmentsLong()
    {
        return segmentsLong;
    }

    public void setSegmentsLong(int v)
    {
        if (this.segmentsLong != v) {
            this.segmentsLong = v;
            setDirty();
        }
    }

    public int getSegmentsAround()
    {
        return segmentsAround;
    }

    public void setSegmentsAround(int v)
    {
        if (this.segmentsAround != v) {
            this.segmentsAround = v;
            setDirty();
        }
    }

    public float getTextureP()
    {
        return textureP;
    }

    public void setTextureP(float v)
    {
        if (this.textureP != v) {
            this.textureP = v;
            setDirty();
        }
    }

    public float getTextureD()
    {
        return textureD;
    }

    public void setTextureD(float v)
    {
        if (this.textureD != v) {
            this.textureD = v;
            setDirty();
        }
    }

    public void setDirty()
    {
        // Sets the local flag before passing the mark up.
        dirty = true;

        super.setDirty();
    }

    /**
     * Expects usedMaterials sorted ascending and keeps it sorted with no duplicates. Example: with
     * [a, c] and material b, a is passed, c compares greater, and b goes in at index 1; with
     * material c the match returns.
     */
    void collectUsedMaterials(Vector usedMaterials)
    {
        int i = 0;
        for (; i < usedMaterials.size(); i++) {
            final String materialAtI = (String)usedMaterials.elementAt(i);

            final int cmp = materialAtI.compareTo(material);
            if (cmp < 0) {
                continue;
            }

            // else better to insert here
            if (cmp > 0) {
                usedMaterials.insertElementAt(material, i);
            }

            return;
        }

        // at end of the material list
        usedMaterials.addElement(material);
    }

    public int getPolyCount()
    {
        return 2 * segmentsLong * segmentsAround;
    }

    // multiply the dimensions by some factor
    public void scale(float factor)
    {
        sourceWeight *= factor;
        targetWeight *= factor;
        radius       *= factor;
        textureD     *= factor;

        // force recalc
        this.runtime = null;
        setDirty();
    }

    public void updateObjectRuntime(MasterModel master, ObjectRuntime runtime,
                             MaterialRuntime[] materials, boolean newMaterials)
    {
        // Skips only when the runtime is the same, no new materials arrived and nothing has
        // changed.
        if (runtime == this.runtime && !newMaterials && !dirty) {
            return;
        }

        // Cleared and stored before the lookups, so a missing material or target makes later calls
        // with the same runtime return early until something changes.
        dirty = false;
        this.runtime = runtime;

        MaterialRuntime m = null;
        // The first material runtime whose id matches is used.
        for (int i = 0; i < materials.length; i++) {
            if (materials[i].id.equals(material)) {
                m = materials[i]; break;
            }
        }
        if (m == null) {
            return;
        }

        final ObjectRuntime trt =
            master.getObjects().getRuntime(target, materials);
        // The passed runtime must be an EHLoftRuntime, or the cast below fails.
        if (trt == null) {
            return;
        }

        ((EHLoftRuntime)this.runtime).initEHLoft(
            trt, // target runtime
            sourceWeight, targetWeight, segmentsLong, segmentsAround,
            radius, flatten, textureP, textureD,
            m); // material
    }

    /**
     * Example: prefix "c1_" turns target "arm" into "c1_arm"; the mesh is not marked dirty.
     */
    public void uniqifyIDs(String uniq)
    {
        target   = new StringBuffer().append(uniq).append(target).toString();
        material = new StringBuffer().append(uniq).append(material).toString();
    }

    /**
     * Swaps the material id only on an exact match, without marking the mesh dirty.
     */
    public void replaceMaterial(String earlier, String later)
    {
        if (earlier.equals(material)) {
            material = later;
        }
    }

    public void newChild(Object obj)
    {
        Validation.unexpectedChild("elliptical-hermite-loft", obj);
    }

    public void serialize(XMLOutputStream xstream)
        throws IOException
    {
        // Every attribute is written, defaults included.
        xstream.writeElement("elliptical-hermite-loft", new Object[] {
            "target", target,
            "source-weight", new Float(sourceWeight),
            "target-weight", new Float(targetWeight),
            "segments-long", new Integer(segmentsLong),
            "segments-around", new Integer(segmentsAround),
            "radius", new Float(radius),
            "flatten", new Float(flatten),
            "texture-p", new Float(textureP),
            "texture-dist", new Float(textureD),
            "material", material,
            });
    }

    static Class classCache;

    public static XMLFactory getFactory()
    {
        // The class is loaded once and cached in classCache.
        return new DefaultXMLFactory("elliptical-hermite-loft", classCache == null ? (classCache = loadClass("com.brivorio.master.model.EllipticalHermiteLoftModel")) : classCache);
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
