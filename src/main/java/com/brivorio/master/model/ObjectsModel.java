package com.brivorio.master.model;

import com.brivorio.master.interact.Interactor;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Models a group of objects and settings in a scene. Also handles
 * translating between the master model and the current runtime scene.
 */
public final class ObjectsModel implements XMLParent, XMLSerializable, Scaleable, CurrentStateChangeListener {

    MasterModel master;

    Vector objects = new Vector(); ///< Top-level ObjectModels.
    Vector ambientLights = new Vector(); ///< List of AmbientLightModels.
    Vector directionalLights = new Vector(); ///< List of DirectionalLightModels.

    int xyzQuant = 11;
    int uvQuant = 11;
    float weldThresh = 0.0005f;
    float millimeter = 25.4f;
    int betaPassCount = 0;
    String backgroundColor;
    float sphericalNormalEffect = 0;

    Vector interactors3D = new Vector(); ///< Interactors contributing auxiliary objects and materials.

    boolean objectsValid, materialsValid, lightsValid;

    public static final int LOD_STRATEGY_HIGHEST = 0;
    public static final int LOD_STRATEGY_LOWEST_WITH_ALL_OBJECTS = 1;
    public static final int LOD_STRATEGY_LOWEST = 2;
    public static final int LOD_STRATEGY_LOWEST_NOAUTO = 3;
    int currentLODStrategy = LOD_STRATEGY_HIGHEST;

    public ObjectsModel(MasterModel master) {
        this.master = master;
    }

    public ObjectsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.master = (MasterModel) parent;
        // Each attribute falls back to the field's initializer when absent, so the field
        // declarations double as the file defaults.
        xyzQuant = attrs.get("xyz-quant", xyzQuant);
        uvQuant = attrs.get("uv-quant", uvQuant);
        weldThresh = attrs.get("weld-thresh", weldThresh);
        millimeter = attrs.get("millimeter", millimeter);
        betaPassCount = attrs.get("beta-pass-count", betaPassCount);
        backgroundColor = attrs.get("background-color", backgroundColor);
        sphericalNormalEffect = attrs.get("spherical-normal-effect", sphericalNormalEffect);
        // Registering these factories routes nested object and light elements back through
        // newChild.
        xstream.register(this, ObjectModel.getFactory());
        xstream.register(this, AmbientLightModel.getFactory());
        xstream.register(this, DirectionalLightModel.getFactory());
    }

    public MasterModel getMaster() {
        return master;
    }

    /**
     * Adds an interactor whose auxiliary objects and materials are
     * included in the scene.
     */
    public void addInteractor3D(Interactor interactor) {

        if (interactor == null) {
            return;
        }

        // Remove the interactor if it was already added
        interactors3D.removeElement(interactor);

        // Removing first keeps one entry per interactor and moves it to the end, so its aux
        // objects come last in the runtime array.
        interactors3D.addElement(interactor);
        // Objects and materials are invalidated because the interactor contributes both. Lights
        // are unaffected.
        invalidate(true, true, false, false);

        // An empty array announces a change without naming any object.
        master.fireCurrentStateChanged(new ObjectRuntime[0]);

    }

    /**
     * Undoes the effects of a previous call to addInteractor3D, removing
     * the object from the preview.
     */
    public void removeInteractor3D(Interactor interactor) {

        if (interactor == null) {
            return;
        }

        interactors3D.removeElement(interactor);
        invalidate(true, true, false, false);

        master.fireCurrentStateChanged(new ObjectRuntime[0]);

    }

    /**
     * Puts all objects in a vector and returns it.  If dest is not
     * null, it is where they are put, otherwise a new Vector() is created.
     */
    public Vector collectObjects(Vector dest, boolean includePrivate) {

        if (dest == null) {
            dest = new Vector();
        }

        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ObjectModel o = (ObjectModel) i.nextElement();
            o.collectObjects(dest, includePrivate);
        }

        return dest;

    }

    /**
     * Gathers all the materials currently used by this model to the given set.
     */
    public void collectUsedMaterials(Vector usedMaterials) {

        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ObjectModel object = (ObjectModel) i.nextElement();
            object.collectUsedMaterials(usedMaterials);
        }

    }

    /**
     * Decides if the given list of material IDs matches the IDs of the
     * given MaterialRuntimes, in order.
     */
    boolean materialsMatch(Vector newMaterials, MaterialRuntime[] currentMaterials) {

        // Null means the runtime has no materials yet, which forces a rebuild.
        if (currentMaterials == null) {
            return false;
        }

        // The match is positional: the same IDs in a different order count as a mismatch.
        if (currentMaterials.length != newMaterials.size()) {
            return false;
        }

        for (int i = 0; i < currentMaterials.length; i++) {
            if (!newMaterials.elementAt(i).equals(currentMaterials[i].id)) {
                return false;
            }
        }

        return true;

    }

    public int getXYZQuant() {
        return xyzQuant;
    }
    public void setXYZQuant(int v) {
        // Marking dirty only on a real change keeps repeated sets of the same value from dirtying
        // the master.
        if (xyzQuant != v) {
            xyzQuant = v;
            setDirty();
        }
    }

    public int getUVQuant() {
        return uvQuant;
    }
    public void setUVQuant(int v) {
        if (uvQuant != v) {
            uvQuant = v;
            setDirty();
        }
    }

    public float getWeldThresh() {
        return weldThresh;
    }
    public void setWeldThresh(float v) {
        if (weldThresh != v) {
            weldThresh = v;
            setDirty();
        }
    }

    public float getMillimeter() {
        return millimeter;
    }

    /**
     * Sets the millimeter conversion factor and marks this model dirty.
     */
    public void setMillimeter(float mm) {
        millimeter = mm;
        setDirty();
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(String bg) {
        backgroundColor = bg;
        setDirty();
    }

    public float getSphericalNormalEffect() {
        return sphericalNormalEffect;
    }
    public void setSphericalNormalEffect(float e) {
        sphericalNormalEffect = e;
        setDirty();
    }

    public int getBetaPassCount() {
        return betaPassCount;
    }
    public void setBetaPassCount(int n) {
        betaPassCount = n;
    }

    /**
     * Convenience method that looks up the object by ID and returns
     * its runtime.
     */
    public ObjectRuntime getRuntime(String object) {
        return getRuntime(getObject(object));
    }

    /**
     * Returns the object's runtime bound to the scene runtime's current
     * materials.  A null object returns null.
     */
    public ObjectRuntime getRuntime(ObjectModel object) {

        return getRuntime(object, master.getSceneRuntime().getMaterials());

    }

    public ObjectRuntime getRuntime(String object, MaterialRuntime[] materials) {
        return getRuntime(getObject(object), materials);
    }

    /**
     * Returns an ObjectRuntime object suitable for displaying the object and 
     * its children, or null if the object is null.
     */
    public ObjectRuntime getRuntime(ObjectModel object, MaterialRuntime[] materials) {

        if (object == null) {
            return null;
        }

        return object.getRuntime(master, materials, false);

    }

    public DirectionalLightModel getDirectionalLight(String light) {
        for (Enumeration i = directionalLights.elements(); i.hasMoreElements();) {
            DirectionalLightModel dl = (DirectionalLightModel) i.nextElement();
            if (dl.getID().equals(light)) {
                return dl;
            }
        }
        return null;
    }

    public AmbientLightModel getAmbientLight(String light) {
        for (Enumeration i = ambientLights.elements(); i.hasMoreElements();) {
            AmbientLightModel al = (AmbientLightModel) i.nextElement();
            if (al.getID().equals(light)) {
                return al;
            }
        }
        return null;
    }

    public boolean hasLights() {
        return ambientLights.size() > 0 || directionalLights.size() > 0;
    }

    public void setCurrentLODStrategy(int strategy) {
        setCurrentLODStrategy(strategy, true);
    }

    public void setCurrentLODStrategy(int strategy, boolean updateRuntime) {
        // Dirty state is captured first, because setChildrenDirty ends in master.setDirty. A
        // strategy change on a clean master is then undone so the master stays clean.
        boolean masterDirty = master.getDirty();
        currentLODStrategy = strategy;
        if (updateRuntime) {
            setChildrenDirty();
        }
        // changing the strategy alone doesn't leave the master dirty
        if (!masterDirty) {
            master.clearDirty();
        }
    }

    public int getCurrentLODStrategy() {
        return currentLODStrategy;
    }

    public void setCurrentLOD(LODModel lod, Object choice) {
        lod.setCurrent(choice);
        // A new LOD choice can change which materials are used, so materials are invalidated as
        // well as every object.
        materialsValid = false;
        setChildrenDirty();
    }

    /**
     * Removes the automatic LODs from the object with the given ID, or
     * from all objects if the ID is null.
     */
    public void removeAutoLOD(String objectID, boolean children) {
        if (objectID == null) {
            for (Enumeration i = objects.elements(); i.hasMoreElements();) {
                ((ObjectModel) i.nextElement()).removeAutoLOD(children);
            }
        } else {
            ObjectModel o = getObject(objectID);
            if (o != null) {
                o.removeAutoLOD(children);
            }
        }
        setChildrenDirty();
    }

    public void getAutoLODReductionFactorHistogram(int[] hist) {
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ((ObjectModel) i.nextElement()).getAutoLODReductionFactorHistogram(hist);
        }
    }

    /**
     * Rebuilds objects and materials together whenever either is invalid, and lights separately,
     * so a lights-only change leaves the object and material arrays untouched.
     */
    protected void applyToRuntime(SceneRuntime runtime) {

        if (!objectsValid || !materialsValid) {
            objectsValid = true;
            runtime.addCurrentStateChangeListener(this); // runtime changes are synced back into the model
            MaterialRuntime[] materials = runtime.getMaterials();
            Vector usedMaterials = new Vector();
            Vector auxObjects = new Vector();
            Hashtable auxMaterials = new Hashtable(31);
            boolean newMaterials = false;
            // Model materials are gathered first, then each interactor appends its aux materials.
            // This order must stay stable, because materialsMatch compares IDs by position.
            collectUsedMaterials(usedMaterials);
            for (Enumeration i = interactors3D.elements(); i.hasMoreElements();) {
                Interactor interactor = (Interactor) i.nextElement();
                interactor.collectAuxMaterials(usedMaterials, auxMaterials);
                interactor.collectAuxObjects(auxObjects);
            }
            // The runtime's existing materials array is reused when the IDs match in order.
            // newMaterials tells each object whether it must rebind to a fresh array.
            if (!materialsValid || !materialsMatch(usedMaterials, materials)) {
                materialsValid = true;
                newMaterials = true;
                Vector mmVec = new Vector(usedMaterials.size());
                for (int m = 0; m < usedMaterials.size(); m++) {
                    String mId = (String) usedMaterials.elementAt(m);
                    MaterialModel mm = master.getMaterials().getMaterial(mId);
                    // A material in the master model wins over an interactor's aux material with
                    // the same ID. IDs found in neither are dropped, so the array can be shorter
                    // than the ID list.
                    if (mm == null) {
                        mm = (MaterialModel) auxMaterials.get(mId);
                    }
                    if (mm != null) {
                        mmVec.addElement(mm);
                    }
                }
                materials = new MaterialRuntime[mmVec.size()];
                for (int m = 0; m < materials.length; m++) {
                    materials[m] = ((MaterialModel) mmVec.elementAt(m)).getRuntime();
                }
            }
            int numObjects = objects.size() + auxObjects.size();
            ObjectRuntime[] runtimeObjects = runtime.getObjects();
            // An empty scene gets an empty array here, while lights below get null when there are
            // none.
            if (numObjects == 0) {
                runtimeObjects = new ObjectRuntime[0];
            } else {
                // The runtime array is reused only when its length matches, and every slot is
                // overwritten below. For example, 3 model objects and 2 aux objects give 5 slots:
                // model objects in 0-2, aux objects in 3-4.
                if (runtimeObjects == null || numObjects != runtimeObjects.length) {
                    runtimeObjects = new ObjectRuntime[numObjects];
                }
                int j = 0;
                for (Enumeration e = objects.elements(); e.hasMoreElements();) {
                    runtimeObjects[j] = ((ObjectModel) e.nextElement()).getRuntime(master, materials, newMaterials);
                    ++j;
                }
                for (Enumeration e = auxObjects.elements(); e.hasMoreElements();) {
                    runtimeObjects[j] = ((ObjectModel) e.nextElement()).getRuntime(master, materials, newMaterials);
                    ++j;
                }
            }
            runtime.initObjects(runtimeObjects, materials);
        }
        if (!lightsValid) {
            lightsValid = true;
            int numLights = ambientLights.size() + directionalLights.size();
            LightRuntime[] newLights = runtime.getLights();
            if (numLights == 0) {
                newLights = null;
            } else {
                if (newLights == null || numLights != newLights.length) {
                    newLights = new LightRuntime[numLights];
                }
                int j = 0;
                // Ambient lights fill the first slots and directional lights follow, in list
                // order.
                for (Enumeration i = ambientLights.elements(); i.hasMoreElements();) {
                    newLights[j] = ((AmbientLightModel) i.nextElement()).getRuntime();
                    ++j;
                }
                for (Enumeration e = directionalLights.elements(); e.hasMoreElements();) {
                    newLights[j] = ((DirectionalLightModel) e.nextElement()).getRuntime();
                    ++j;
                }
            }
            runtime.initLights(newLights);
        }

    }

    public Enumeration elements() {
        return objects.elements();
    }

    public Vector getObject() {
        return objects;
    }

    public Vector getAmbientLight() {
        return ambientLights;
    }

    public Vector getDirectionalLight() {
        return directionalLights;
    }

    public void setObject(ObjectModel o) {
        // The old vector is replaced, not cleared, so enumerations already taken over it are
        // unaffected.
        objects = new Vector();
        objects.addElement(o);
        setDirty();
    }

    /**
     * Looks for the given ObjectModel instance by traversing the
     * hierarchy.  Returns null if not possible.
     */
    public ObjectModel getObject(String id) {

        // A null ID finds nothing.
        if (id == null) {
            return null;
        }

        Enumeration i = objects.elements();

        while (i.hasMoreElements()) {
            ObjectModel o = (ObjectModel) i.nextElement();
            // Top-level objects are searched in order, and the first subtree containing the ID
            // wins.
            o = o.getObject(id);
            if (o != null) {
                return o;
            }
        }

        return null;

    }

    public void uniqifyIDs(String prefix) {
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ((ObjectModel) i.nextElement()).uniqifyIDs(prefix);
        }
    }

    /**
     * Replaces the material older with newer in all objects.
     */
    public void replaceMaterial(String older, String newer) {
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ((ObjectModel) i.nextElement()).replaceMaterial(older, newer);
        }
    }

    /**
     * Merges all the objects in toMerge with the objects here.
     * Objects are merged by ID.
     */
    public void merge(ObjectsModel toMerge) {

        if (toMerge == null) {
            return;
        }

        // Matching is by ID against top-level objects only, and the first match wins. Matched
        // objects are merged without marking this model dirty here. Unmatched objects are added as
        // the same instances held by toMerge.
        for (Enumeration i = toMerge.objects.elements(); i.hasMoreElements();) {
            ObjectModel mergeObj = (ObjectModel) i.nextElement();
            boolean found = false;
            for (Enumeration j = objects.elements(); j.hasMoreElements();) {
                ObjectModel obj = (ObjectModel) j.nextElement();
                if (obj.getID().equals(mergeObj.getID())) {
                    obj.merge(mergeObj);
                    found = true;
                    break;
                }
            }
            if (!found) {
                objects.addElement(mergeObj);
                setDirty();
            }
        }

    }

    /**
     * Scales each object by the given factor.  Adjusts the millimeter
     * conversion factor to retain the model's real-world size.
     */
    public void scale(float factor) {

        MasterModel.scale(objects, factor);
        // Keeps real-world size. For example, a factor of 2 doubles the coordinates and turns 25.4
        // into 12.7.
        millimeter /= factor;
        setDirty();

    }

    public void delete(DirectionalLightModel light) {
        directionalLights.removeElement(light);
        markLightsDirty();
    }

    /**
     * Removes the given ObjectModel from this model or from its parent
     * object, and invalidates all caches and children.
     */
    public void removeObject(ObjectModel obj) {
        ObjectModel oldParent = obj.getParentObject();
        // Top-level objects have no parent object and live in this model's list.
        if (oldParent == null) {
            objects.removeElement(obj);
        } else {
            oldParent.removeObject(obj);
        }
        // Every cache is dropped, because the removed object's materials and children may no
        // longer be needed.
        invalidate(true, true, true, true);
        setChildrenDirty();
    }

    /**
     * Sets the given object to have the new parent, or directly on this
     * ObjectsModel if parent is null.
     * Fails if the new parent is the child itself or one of its descendants.
     */
    public boolean reparentObject(ObjectModel child, ObjectModel newParent) {

        // Refuses when newParent's ID is found in the child's subtree, since that would make the
        // child its own ancestor.
        if (newParent != null &&
            child.getObject(newParent.getID()) != null) {
            return false;
        }

        if (newParent == null) {
            ObjectModel oldParent = child.getParentObject();
            if (oldParent == null) {
                return false; // already at the top level, so don't do anything
            }
            // The old parent's scene transform is baked into the child before detaching, so the
            // child keeps its world position at the top level.
            child.inPlaceTransform(getRuntime(oldParent).getCurrentScene4x3(), true);
            oldParent.removeObject(child);
            child.setParent(this);
            objects.addElement(child);
        } else {
            ObjectModel oldParent = child.getParentObject();
            if (oldParent == newParent) {
                return false; // same parent, so don't do anything
            }
            // Recompute local xform
            float[] xform = MatMath.invert(getRuntime(newParent).getCurrentScene4x3(), null);
            if (oldParent != null) {
                xform = MatMath.compose(xform, getRuntime(oldParent).getCurrentScene4x3());
            }
            child.inPlaceTransform(xform, true);
            if (oldParent == null) {
                objects.removeElement(child);
            } else {
                oldParent.removeObject(child);
            }
            child.setParent(newParent);
            newParent.addObject(child);
        }

        setDirty();
        // The child's runtime is announced first, then a general change with an empty array.
        master.fireCurrentStateChanged(getRuntime(child));
        master.fireCurrentStateChanged(new ObjectRuntime[0]);

        return true;

    }

    public int getCurrentTriCount() {
        int sum = 0;
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            sum += ((ObjectModel) i.nextElement()).getCurrentTriCount();
        }
        return sum;
    }

    public int getAutoLODTriCount() {
        int sum = 0;
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            sum += ((ObjectModel) i.nextElement()).getAutoLODTriCount(true);
        }
        return sum;
    }

    /**
     * Recursively invalidates all objects to re-render their models.
     * Also fires CurrentStateChanged without a particular object.
     */
    public void setChildrenDirty() {

        synchronized (master.getSceneRuntimeUnupdated()) {    // hold the scene runtime lock while invalidating
            for (Enumeration i = objects.elements(); i.hasMoreElements();) {
                ((ObjectModel) i.nextElement()).setChildrenDirty();
            }
            setDirty();
            // The children are invalidated and the master marked dirty before this call and the
            // event, all while the same lock is held.
            master.getSceneRuntime();
            master.fireCurrentStateChanged(new ObjectRuntime[0]);    // fire the change, now that changes are all in place
        }

    }

    /**
     * A major change was made, such as a geometry (vert-level) change or adding
     * or removing objects.
     */
    public void setDirty() {
        // Materials stay valid here. They are invalidated only through the explicit material
        // paths.
        invalidate(true, false, true, true);
    }

    /**
     * Marks only the materials dirty.
     */
    public final void setMaterialsDirty() {
        invalidate(false, true, false, false);
    }

    /**
     * Marks only the objects dirty.
     */
    final void markObjectsDirty() {
        invalidate(true, false, false, false);
    }

    final void markLightsDirty() {
        invalidate(false, false, true, false);
    }

    /**
     * Marks only the transform dirty.
     */
    final void markTransformDirty() {
        invalidate(false, false, false, true);
    }

    /**
     * Adds the given top-level object and marks the objects dirty.
     */
    public void addObject(ObjectModel toAdd) {
        objects.addElement(toAdd);
        markObjectsDirty();
    }

    /**
     * Writes the lights and objects as VRML.
     */
    public void writeVRML(PrintWriter out) throws IOException {
        for (Enumeration i = ambientLights.elements(); i.hasMoreElements();) {
            ((AmbientLightModel) i.nextElement()).writeVRML(out);
        }
        for (Enumeration i = directionalLights.elements(); i.hasMoreElements();) {
            ((DirectionalLightModel) i.nextElement()).writeVRML(out);
        }
        for (Enumeration i = objects.elements(); i.hasMoreElements();) {
            ((ObjectModel) i.nextElement()).writeVRML(out);
        }
    }

    /**
     * Marks the caches dirty that are specified to true.
     * If master is not null and objects or materials is true,
     * then master.setDirty() is called.
     */
    private final void invalidate(boolean objects, boolean materials, boolean lights, boolean xform) {
        if (objects) {
            objectsValid = false;
        }
        if (materials) {
            materialsValid = false;
        }
        if (lights) {
            lightsValid = false;
        }
        // Lights or transform changes alone never mark the master dirty.
        if (master != null && (
                objects || materials)) {
            master.setDirty();
        }
    }

    public void currentStateChanged(Object source) {
        if (source instanceof ObjectRuntime) {
            // Runtime edits are copied back into the model. IDs that no longer resolve are
            // ignored.
            ObjectModel obj = getObject(((ObjectRuntime) source).id);
            if (obj != null) {
                obj.syncRuntime(false);
            }
        } else if (source instanceof MaterialRuntime) {
            MaterialModel mat = master.getMaterials().getMaterial(((MaterialRuntime) source).id);
            if (mat != null) {
                mat.syncFromRuntime();
            }
        }
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        // The attribute names must match those read by the XML constructor, or values reset to
        // their defaults on load.
        xstream.openElement("objects",
                new Object[]{
                    "xyz-quant", new Integer(xyzQuant),
                    "uv-quant", new Integer(uvQuant),
                    "weld-thresh", new Float(weldThresh),
                    "millimeter", new Float(millimeter),
                    "background-color", backgroundColor,
                    "spherical-normal-effect", new Float(sphericalNormalEffect),
                    "beta-pass-count", new Integer(betaPassCount),
                });
        // Lights are written before objects, and the loader accepts them in any order.
        xstream.serialize(ambientLights);
        xstream.serialize(directionalLights);
        xstream.serialize(objects);
        xstream.closeElement();
    }

    public void newChild(Object obj) {
        // Loading only clears validity flags and never marks the master dirty, so reading a file
        // leaves it clean.
        if (obj instanceof ObjectModel) {
            objects.addElement(obj);
            objectsValid = false;
        } else if (obj instanceof AmbientLightModel) {
            ambientLights.addElement(obj);
            lightsValid = false;
        } else if (obj instanceof DirectionalLightModel) {
            directionalLights.addElement(obj);
            lightsValid = false;
        } else {
            Validation.unexpectedChild("objects", obj);
        }
    }

    /**
     * Returns the XMLFactory required to generate ObjectsModel instances from XML
     * streams.
     */
    public static XMLFactory getFactory() {
        // The class is resolved on first use and cached in a static field.
        return new DefaultXMLFactory("objects", classCache == null ? (classCache = findClass("com.brivorio.master.model.ObjectsModel")) : classCache);
    }

    static Class findClass(String className) {
        try {
            // A missing class becomes an unchecked NoClassDefFoundError carrying the original
            // exception as its cause.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    static Class classCache;
}
