/*
 * Keeps one material's surface settings (color or texture image, lighting factors, compositing,
 * wrap flags and optional curve, alpha and swap children) as a node in a tree whose nested
 * alternates are themselves MaterialModel objects. A node is built either from XML attributes
 * through init, with nested elements arriving through newChild, or directly by one of the copying
 * constructors. Every setter calls setDirty, which clears the cached runtime flag and climbs the
 * parent chain, so an edited alternate also invalidates the material that contains it. getRuntime
 * turns the string and float fields into a MaterialRuntime, rebuilding it only when stale, while
 * syncFromRuntime copies runtime alpha and swap choices back. serialize writes the same attributes
 * and children that init and newChild read.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.MaterialRuntime;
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
 * <p>Master Model material element.</p>
 */
public final class MaterialModel implements XMLParent, XMLSerializable {

    // Parent model object
    XMLSerializable parent;

    // Master model data
    Vector detail;
    /**
     * Holds only MaterialModel entries, which every tree walk below casts without checking; each
     * becomes part of this material's runtime as an alternate.
     */
    Vector alternateMaterials;

    /**
     * The light field is compared against the two LIGHT values and composite against the three
     * mode strings; getRuntime maps none to 0 and phong to 1, and "=", "*" and "+" to 0, 1 and 2.
     */
    public static String LIGHT_NONE = "none", LIGHT_PHONG = "phong", COMPOSITING_MODE_0 = "=", COMPOSITING_MODE_1 = "*", COMPOSITING_MODE_2 = "+";

    // Local members
    String materialId, description, color, image;
    /**
     * Lighting factors passed to the runtime through init2; init limits glossiness to the range 0
     * to 1 through Validation.rangeCheck, but the setters store any value.
     */
    float ambient, diffuse, specular, glossiness, chrome;
    boolean backface, wrapU, wrapV;
    String light, composite;
    /**
     * Optional children, null when absent; newChild accepts at most one of each through
     * Validation.assignOnce.
     */
    CurveModel curve;
    AlphaModel alpha;
    SwapMaterialModel swapMaterial;

    // Runtime
    MaterialRuntime runtime;
    /**
     * True while runtime matches the fields; setDirty and newChild clear it, and getRuntime sets
     * it again when it rebuilds.
     */
    boolean runtimeReady;

    // Never read or written
    boolean flag;

    /**
     * When set, serialize passes null for id and image and leaves out the swap material;
     * setLibraryMode pushes the value down to every alternate.
     */
    private boolean libraryMode;

    /**
     * The defaults below must be assigned before init runs, because init passes each current field
     * value to attrs.get as the fallback when an attribute is missing.
     */
    public MaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        detail = new Vector();
        alternateMaterials = new Vector();
        // Defaults
        materialId = null;
        description = null;
        color = null;
        image = null;
        // TBD "inherit" value
        ambient = 1f;
        diffuse = 1f;
        specular = 0f;
        glossiness = 0f;
        chrome = 0f;
        backface = false;
        light = LIGHT_NONE;
        composite = "=";
        wrapU = true;
        wrapV = true;
        // Curve & alpha models
        curve = null;
        alpha = null;
        swapMaterial = null;

        // The cast requires a null or XMLSerializable parent; any other object throws
        // ClassCastException here.
        this.parent = (XMLSerializable) parent;
        init(xstream, attrs);
    }

    public void setParent(XMLSerializable parent) {
        this.parent = parent;
    }

    /**
     * Clears the children and collections, then reads each attribute with the present field value
     * as fallback, so a second call keeps earlier values for attributes it does not find.
     */
    public void init(XMLInputStream xstream, XMLAttributes attrs) {
        curve = null;
        alpha = null;
        swapMaterial = null;
        detail = new Vector();
        alternateMaterials = new Vector();

        // Common
        materialId = attrs.get("id", materialId);
        description = attrs.get("desc", description);
        color = attrs.get("color", color);
        image = attrs.get("image", image);
        ambient = attrs.get("ambient", ambient);
        diffuse = attrs.get("diffuse", diffuse);
        specular = attrs.get("specular", specular);
        glossiness = attrs.get("glossiness", glossiness);
        chrome = attrs.get("chrome", chrome);
        backface = attrs.get("backface", backface);
        wrapU = attrs.get("wrap-u", wrapU);
        wrapV = attrs.get("wrap-v", wrapV);
        light = attrs.get("light", light);
        // "gouraud" becomes phong before the enum check, so it passes the ";none;phong;" list
        // instead of being checked as an unknown value.
        if ("gouraud".equals(light)) {
            light = LIGHT_PHONG;
        }
        composite = attrs.get("composite", composite);

        // Catch nested stuff
        xstream.register(this, CurveModel.getFactory());
        xstream.register(this, AlphaModel.getFactory());
        xstream.register(this, SwapMaterialModel.getFactory());
        xstream.register(this, DetailModel.getFactory());
        xstream.register(this, WebModel.getFactory());

        // Post-init
        if (materialId == null) {
            // The id is generated before the description is derived, so a material with neither
            // attribute gets a description built from the new id.
            materialId = Validation.generateUniqueID();
        }
        glossiness = Validation.rangeCheck("material glossiness", glossiness, 0f, 1f);
        light = Validation.enumCheck("material light", light, ";none;phong;");
        composite = Validation.enumCheck("material composite", composite, ";=;*;+;");
        if (description == null) {
            description = Validation.descFromID(materialId);
        }

        // Load textures
        MasterDataSource dataSource = (MasterDataSource) xstream.getContext();
        if ((image != null) && (dataSource != null) && dataSource.isLoadData()) {
            dataSource.getBytes(image);
        }
    }

    /**
     * Creates a material, copying properties from an optional prototype.
     */
    public MaterialModel(XMLSerializable parent, String id, String desc, String image, MaterialModel proto) {

        // Init
        detail = new Vector();
        // Specular, glossiness and chrome keep the zero defaults unless a prototype supplies them.
        alternateMaterials = new Vector();
        ambient = 1f;
        diffuse = 1f;
        backface = false;
        light = LIGHT_NONE;
        composite = "=";
        wrapU = true;
        wrapV = true;
        curve = null;
        alpha = null;
        swapMaterial = null;

        this.parent = parent;

        // Defaults
        materialId = id;
        description = desc != null ? desc : Validation.descFromID(id);
        this.image = image;
        // Alpha and curve are copied as references, so this material and the prototype share the
        // same AlphaModel and CurveModel objects; wrap flags and the swap material are not taken
        // from the prototype.
        if (proto != null) {
            this.color = proto.getColor();
            this.alpha = proto.getAlpha();
            this.backface = proto.getBackface();
            this.light = proto.getLight();
            this.ambient = proto.getAmbient();
            this.diffuse = proto.getDiffuse();
            this.specular = proto.getSpecular();
            this.chrome = proto.getChrome();
            this.glossiness = proto.getGlossiness();
            this.composite = proto.getComposite();
            this.curve = proto.getCurve();
        }
    }

    /**
     * Builds a duplicate of proto, which must not be null; description "Stone" becomes "Stone
     * Dup", the curve and swap material are not copied, and alpha gets its own AlphaModel with the
     * same value.
     */
    public MaterialModel(XMLSerializable parent, String id, MaterialModel proto) {
        detail = new Vector();
        alternateMaterials = new Vector();
        this.wrapU = true;
        this.wrapV = true;
        this.parent = parent;
        materialId = id;
        description = proto.getDesc() + " Dup";
        this.image = proto.getImage();
        this.color = proto.getColor();
        this.backface = proto.getBackface();
        this.light = proto.getLight();
        this.ambient = proto.getAmbient();
        this.diffuse = proto.getDiffuse();
        this.specular = proto.getSpecular();
        this.chrome = proto.getChrome();
        this.glossiness = proto.getGlossiness();
        this.composite = proto.getComposite();
        if (proto.getAlpha() != null) {
            this.alpha = new AlphaModel(this, proto.getAlpha().getValue());
        }
    }

    /**
     * Builds a plain colored material with default lighting; a null desc is replaced by one
     * derived from the id.
     */
    public MaterialModel(XMLSerializable parent, String id, String desc, String color) {
        detail = new Vector();
        alternateMaterials = new Vector();
        ambient = 1f;
        diffuse = 1f;
        backface = false;
        this.light = LIGHT_NONE;
        this.composite = "=";
        this.wrapU = true;
        this.wrapV = true;
        curve = null;
        alpha = null;
        swapMaterial = null;
        // Common
        this.parent = parent;
        this.materialId = id;
        description = desc != null ? desc : Validation.descFromID(id);
        this.color = color;
    }

    /**
     * Builds a material with only default settings; generateAlternate uses it and then copies
     * properties in.
     */
    public MaterialModel(XMLSerializable parent, String id, String desc) {
        detail = new Vector();
        alternateMaterials = new Vector();
        ambient = 1f;
        diffuse = 1f;
        backface = false;
        this.light = LIGHT_NONE;
        this.composite = "=";
        this.wrapU = true;
        this.wrapV = true;
        curve = null;
        alpha = null;
        swapMaterial = null;
        // Common
        this.parent = parent;
        this.materialId = id;
        description = desc != null ? desc : Validation.descFromID(id);
    }

    /**
     * Recurses through the whole subtree so that a library save leaves out ids, images and swap
     * materials at every level.
     */
    public void setLibraryMode(boolean b) {
        libraryMode = b;
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements(); ) {
            ((MaterialModel) i.nextElement()).setLibraryMode(b);
        }
    }

    //////////////////////////////////
    // Getters and setters
    //////////////////////////////////

    public String getDesc() {
        return description;
    }

    public void setDesc(String s) {
        // Marks the model dirty only on a real change, comparing in a null-safe way: "A" to "A" or
        // null to null changes nothing, while null to "A" or "A" to null does.
        if ((description == null && s != null) || (description != null && !description.equals(s))) {
            description = s;
            setDirty();
        }
    }

    public void setID(String s) {
        if ((materialId == null && s != null) || (materialId != null && !materialId.equals(s))) {
            materialId = s;
            setDirty();
        }
    }

    /**
     * A material counts as an alternate exactly when its parent is another material rather than
     * the materials list.
     */
    public boolean isAlternate() {
        return parent instanceof MaterialModel;
    }

    public MaterialModel getParentMaterial() {
        if (isAlternate()) {
            return (MaterialModel) parent;
        } else {
            return null;
        }
    }

    /**
     * Climbs through parent materials until it reaches a MaterialsModel; a null parent or a parent
     * of any other type ends in NullPointerException or ClassCastException.
     */
    private MasterModel getMaster() {
        if (parent instanceof MaterialsModel) {
            return ((MaterialsModel) parent).master;
        } else {
            return ((MaterialModel) parent).getMaster();
        }
    }

    public MaterialsModel getMaterialsParent() {
        return getMaster().getMaterials();
    }

    /**
     * The climb up the parents matters because a parent's runtime embeds the runtimes of its
     * alternates, so a change in an alternate must make the parent rebuild too.
     */
    public void setDirty() {
        runtimeReady = false;
        if (parent != null) {
            parent.setDirty();
        }
    }

    //////////////////////////////////
    // Test
    //////////////////////////////////

    public boolean containsImage(String s) {
        // s must not be null; the match ignores case, and a null image simply does not match, so
        // the search goes on through the alternates depth first.
        if (s.equalsIgnoreCase(image)) {
            return true;
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            if (((MaterialModel) i.nextElement()).containsImage(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in a depth-first walk, this material before its alternates, or null
     * if none matches.
     */
    public MaterialModel forImage(String s) {
        if (s.equalsIgnoreCase(image)) {
            return this;
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = ((MaterialModel) i.nextElement()).forImage(s);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    //////////////////////////////////
    // Get runtime
    //////////////////////////////////

    public MaterialRuntime getRuntime() {

        // Reuse if clean
        if (runtimeReady && (runtime != null)) {
            return runtime;
        }

        // Synchronize on the scene runtime
        synchronized (getMaster().getSceneRuntimeUnupdated()) {

            // Allocate if necessary
            if (runtime == null) {
                // The runtime object is allocated once and reinitialised on later rebuilds, so
                // callers holding it see the new values.
                runtime = new MaterialRuntime();
            }
            // Only alternates below this one are rebuilt inside this block, so nothing in it needs
            // to see the flag cleared.
            runtimeReady = true;

            // Decode color
            int intColor = 0xffffffff;
            // A null color leaves opaque white, 0xffffffff; parsing through Long accepts eight hex
            // digits above the int range, and the cast keeps the low 32 bits, so "80ff0000" gives
            // 0x80ff0000 while "ff8000" gives 0x00ff8000.
            if (color != null) {
                try {
                    intColor = (int) Long.parseLong(color, 16);
                } catch (Exception ex) {
                    // A color that does not parse is reported and white is used instead.
                    ex.printStackTrace();
                }
            }
            // Light type
            int intLight = 0;
            // The comparison ignores case, so "PHONG" also selects mode 1; any other value gives
            // 0.
            if (LIGHT_PHONG.equalsIgnoreCase(light)) {
                intLight = 1;
            }
            // Compositing mode
            int intComposite = 0;
            if ("*".equals(composite)) {
                intComposite = 1;
            } else if ("+".equals(composite)) {
                intComposite = 2;
            }
            // Alternate materials
            Vector alternates;
            // With no alternates the runtime receives null rather than an empty vector.
            int numAlternates = alternateMaterials.size();
            if (numAlternates == 0) {
                alternates = null;
            } else {
                alternates = new Vector(numAlternates);
                for (int i = 0; i < numAlternates; i++) {
                    // Each alternate returns its cached runtime if still ready, otherwise it
                    // rebuilds, recursing down the subtree.
                    alternates.addElement(((MaterialModel) alternateMaterials.elementAt(i)).getRuntime());
                }
            }

            // Curve
            int[] rgbCurve = null;
            if (curve != null) {
                // The lookup table is cloned so the runtime does not share an array with the curve
                // model.
                rgbCurve = (int[]) curve.getLut().clone();
            }

            // Alpha
            float floatAlpha = 1.0f;
            if (alpha != null) {
                floatAlpha = alpha.getValue();
            }

            // Swap Material
            String swapMaterialId = null;
            // The swap id is passed only when the swap record names this material; materialId must
            // not be null here.
            if ((swapMaterial != null) && materialId.equals(swapMaterial.getMaterial())) {
                swapMaterialId = swapMaterial.getSwap();
            }

            // Init runtime
            runtime.init(
                    materialId, 
                    intColor, 
                    image, 
                    0f, 
                    backface, 
                    intLight, 
                    intComposite, 
                    alternates, 
                    rgbCurve, 
                    floatAlpha,
                    swapMaterialId);            
            // Lighting factors and wrap flags go in through separate calls after the main init.
            runtime.init2(ambient, diffuse, specular, glossiness, chrome);
            runtime.initWrap(wrapU, wrapV);

            // Done
            return runtime;
        }
    }

    //////////////////////////////////
    // Local properties
    //////////////////////////////////

    public String getID() {
        return materialId;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    public boolean getBackface() {
        return backface;
    }

    public boolean getWrapU() {
        return wrapU;
    }

    public boolean getWrapV() {
        return wrapV;
    }

    public String getLight() {
        return light;
    }

    public String getComposite() {
        return composite;
    }

    public Vector getDetail() {
        return detail;
    }

    public Vector getAlternateMaterials() {
        return alternateMaterials;
    }

    public float getAmbient() {
        return ambient;
    }

    public float getDiffuse() {
        return diffuse;
    }

    public float getSpecular() {
        return specular;
    }

    public float getGlossiness() {
        return glossiness;
    }

    public float getChrome() {
        return chrome;
    }

    //////////////////////////////////
    // Value setters
    //////////////////////////////////

    public void setColor(String color) {
        // Setting a non-null color clears the image, so through the setters a material has a color
        // or a texture but not both; a null color leaves the image alone.
        this.color = color;
        if (color != null) {
            image = null;
        }
        setDirty();
    }

    public void setBackface(boolean backface) {
        this.backface = backface;
        setDirty();
    }

    public void setWrapU(boolean wrapU) {
        this.wrapU = wrapU;
        setDirty();
    }

    public void setWrapV(boolean wrapV) {
        this.wrapV = wrapV;
        setDirty();
    }

    public void setLight(String light) {
        this.light = light;
        setDirty();
    }

    public void setComposite(String composite) {
        this.composite = composite;
        setDirty();
    }

    public void setImage(String image) {
        // A non-null image clears the color, and the live runtime's image is updated directly as
        // well as being marked for rebuild.
        this.image = image;
        if (image != null) {
            color = null;
            if (runtime != null) {
                runtime.image = image;
            }
        }
        setDirty();
    }

    public void setAmbient(float d) {
        ambient = d;
        setDirty();
    }

    public void setDiffuse(float d) {
        diffuse = d;
        setDirty();
    }

    public void setSpecular(float d) {
        specular = d;
        setDirty();
    }

    public void setGlossiness(float d) {
        glossiness = d;
        setDirty();
    }

    public void setChrome(float d) {
        chrome = d;
        setDirty();
    }

    //////////////////////////////////
    // Convenience methods
    //////////////////////////////////

    /**
     * Color + alpha
     */
    public int getColor32() {
        // Null color gives opaque white; otherwise the color must parse as a non-negative hex int,
        // such as the six digits setColor32 writes, and the alpha byte is added on top: "ff8000"
        // with alpha 0.5 gives 255 times 0.5 truncated to 127, so 0x7fff8000.
        if (color == null) {
            return 0xffffffff;
        } else {
            return Integer.parseInt(color, 16) | (((int) (255f * getAlphaValue())) << 24);
        }
    }

    /**
     * Color + alpha
     */
    public void setColor32(int c) {
        // The unsigned shift keeps the top byte positive, so 0xff gives exactly 1 and removes the
        // alpha child; for 0x800000ff the alpha is 128/255, the low 24 bits give "ff", and padding
        // then cutting to six digits gives "0000ff".
        setAlphaValue((c >>> 24) / 255f);
        String hex = "000000" + Integer.toHexString(c & 0xffffff);
        setColor(hex.substring(hex.length() - 6));
    }

    /**
     * Used to dedup duplicate materials.
     */
    public boolean isDuplicate(MaterialModel mat) {
        // Alternates make a material unique; two leaf materials match only when this one has an
        // image equal to the other's, compared with case.
        if (alternateMaterials.size() > 0) { // only materials without children can be duplicates.
            return false;
        }
        if (image != null) {
            return image.equals(mat.image);
        } else {
            return false; // can't dedup materials without textures
        }
    }

    public void addAlternateMaterial(MaterialModel mat) {
        alternateMaterials.addElement(mat);
        // Reparenting before setDirty makes the dirty mark climb through this material as well.
        mat.parent = this;
        mat.setDirty();
    }

    public MaterialModel generateAlternate() {
        // The number is taken before the new entry is added, so a material with two alternates
        // named "Stone" makes "Stone Alt 3".
        MaterialModel mm = new MaterialModel(this, Validation.generateUniqueID(), description + " Alt " + (alternateMaterials.size() + 1));
        alternateMaterials.addElement(mm);
        MaterialModel proto;
        // The first alternate copies this material; later ones copy the first alternate, which
        // already holds this material's values unless edited since.
        if (alternateMaterials.size() == 1) {
            proto = this;
        } else {
            proto = (MaterialModel) alternateMaterials.firstElement();
        }
        // TBD - copy only inherited properties from its parent
        mm.color = proto.color;
        mm.image = proto.image;
        // TBD "inherit" value
        mm.ambient = proto.ambient;
        mm.diffuse = proto.diffuse;
        mm.specular = proto.specular;
        mm.glossiness = proto.glossiness;
        mm.chrome = proto.chrome;
        mm.backface = proto.backface;
        mm.wrapU = proto.wrapU;
        mm.wrapV = proto.wrapV;
        mm.light = proto.light;
        mm.composite = proto.composite;
        // Alpha
        if (proto.alpha != null) {
            // setAlphaValue gives the alternate its own AlphaModel rather than sharing the
            // prototype's; curve and swap material are not copied.
            mm.setAlphaValue(proto.alpha.getValue());
        }
        mm.setDirty();
        return mm;
    }

    /**
     * Applies the flag to this material and every alternate below it, each setter marking its node
     * dirty.
     */
    public void backfaceAll(boolean b) {
        setBackface(b);
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = (MaterialModel) i.nextElement();
            m.backfaceAll(b);
        }
    }

    public void uvWrapAll(boolean b) {
        setWrapU(b);
        setWrapV(b);
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = (MaterialModel) i.nextElement();
            m.uvWrapAll(b);
        }
    }

    /**
     * Switching lighting off keeps each material's specular value; it is only overwritten when
     * lighting is switched on.
     */
    public void lightAll(boolean b, float spec) {
        setLight(b ? LIGHT_PHONG : LIGHT_NONE);
        if (b) {
            setSpecular(spec);
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = (MaterialModel) i.nextElement();
            m.lightAll(b, spec);
        }
    }

    /**
     * Colors are stored uppercased as both key and value, so "ff8000" and "FF8000" from anywhere
     * in the subtree count as one entry.
     */
    public void insertColors(Hashtable h) {
        if (color != null) {
            String up = color.toUpperCase();
            h.put(up, up);
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = (MaterialModel) i.nextElement();
            m.insertColors(h);
        }
    }

    public String getUniqueAlternateID(String candidate) {
        // A null or blank candidate becomes the id plus "alt"; a non-blank one is trimmed first.
        if ((candidate == null) || ((candidate = candidate.trim()).length() == 0)) {
            candidate = materialId + "alt";
        }
        // Locks on the MaterialModel class object, loading and caching it in materialClass on
        // first use.
        synchronized (materialClass == null ? materialClass = classForName("com.brivorio.master.model.MaterialModel") : materialClass) {
            String suffix = "0";
            int attempt = 0;
            while (true) {
                // Tries suffixes 0, 1, 2 and so on: for id "m1" and no candidate it returns
                // "m1alt0", or "m1alt1" if "m1alt0" is already an alternate; only this material
                // and its direct alternates are checked.
                String id = candidate + suffix;
                if (!id.equals(materialId) && (getAlternateMaterial(id) == null)) {
                    return id;
                }
                suffix = "" + (++attempt);
            }
        }
    }

    /**
     * Matches this material's own id first, then direct alternates only; every alternate must have
     * a non-null id.
     */
    public MaterialModel getAlternateMaterial(String altID) {
        if (altID == null) {
            return null;
        }
        if (altID.equals(materialId)) {
            return this;
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel alt = (MaterialModel) i.nextElement();
            if (alt.getID().equals(altID)) {
                return alt;
            }
        }
        return null;
    }

    /**
     * Can be null.
     */
    public CurveModel getCurve() {
        return curve;
    }

    /**
     * Can be null.
     */
    public AlphaModel getAlpha() {
        return alpha;
    }

    /**
     * Can be null.
     */
    public SwapMaterialModel getSwapMaterial() {
        return swapMaterial;
    }

    /**
     * Can be null.
     */
    public void setSwapMaterial(SwapMaterialModel swap) {
        swapMaterial = swap;
    }

    public float getAlphaValue() {
        if (alpha == null) {
            return 1f;
        } else {
            return alpha.getValue();
        }
    }

    /**
     * Full opacity is stored as a null alpha child, so the test is exact: 1 removes the child and
     * anything else, even 0.9999, creates a new AlphaModel.
     */
    public void setAlphaValue(float a) {
        if (a == 1f) {
            alpha = null;
        } else {
            alpha = new AlphaModel(this, a);
        }
        setDirty();
    }

    public MaterialModel getCurrentMaterial() {
        // Builds the runtime if needed and asks which material it currently shows; if that id is
        // not a direct alternate, this material is returned.
        String matId = getRuntime().getCurrentMaterial().id;
        if (!materialId.equals(matId)) {
            for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
                MaterialModel m = (MaterialModel) i.nextElement();
                if (m.getID().equals(matId)) {
                    return m;
                }
            }
        }
        return this;
    }

    public boolean testCurrentCurve(CurveModel c) {
        MaterialRuntime rt = getRuntime();
        if (rt.getCurve() == null) {
            return false;
        } else {
            // The loop runs over the runtime table's length, so c's lookup table must be at least
            // that long.
            int[] c0 = rt.getCurve(), c1 = c.getLut();
            for (int i = 0; i < c0.length; i++) {
                if (c0[i] != c1[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean testCurrentAlpha(AlphaModel a) {
        // Compares floats exactly, so only the same stored value counts as current.
        return getRuntime().alpha == a.getValue();
    }

    public boolean testCurrentSwapMaterial(String swapID) {
        return getRuntime().getCurrentMaterial().id.equals(swapID);
    }

    public void uniqifyIDs(String prefix) {
        // Prefixes ids through the whole subtree and the swap record, so "lib_" turns "m1" into
        // "lib_m1" and its alternates' ids likewise.
        materialId = prefix + materialId;
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel m = (MaterialModel) i.nextElement();
            m.uniqifyIDs(prefix);
        }
        if (swapMaterial != null) {
            swapMaterial.uniqifyIDs(prefix);
        }
        setDirty();
    }

    /**
     * Merge other into this.  Alternate materials with matching IDs are
     * merged recursively, the others are added.
     */
    public void merge(MaterialModel toMerge) {
        // The label lets a matched alternate skip the add below; matching is by id, matched pairs
        // merge recursively, and unmatched ones are reparented here. Only alternates are merged;
        // toMerge's own settings are not copied.
        alt_loop:
        for (Enumeration i = toMerge.alternateMaterials.elements(); i.hasMoreElements();) {
            MaterialModel mergeMat = (MaterialModel) i.nextElement();
            for (Enumeration j = alternateMaterials.elements(); j.hasMoreElements();) {
                MaterialModel mat = (MaterialModel) j.nextElement();
                if (mat.getID().equals(mergeMat.getID())) {
                    mat.merge(mergeMat);
                    continue alt_loop;
                }
            }
            addAlternateMaterial(mergeMat);
        }
    }

    /**
     * This material have any texture?
     *
     */
    public boolean hasTexture() {
        // True if this material or any alternate in its subtree has an image.
        if (image != null) {
            return true;
        }
        for (Enumeration i = alternateMaterials.elements(); i.hasMoreElements();) {
            if (((MaterialModel) i.nextElement()).hasTexture()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a material node to VRML.
     */
    public void writeVRML(PrintWriter out, String imageDir) throws IOException {
        // getCurrentMaterial builds the runtime, so runtime is not null when its index names the
        // Appearance node below; the written values come from the selected alternate.
        MaterialModel cm = getCurrentMaterial();

        // Appearance node
        out.println("appearance DEF Material_" + runtime.index + " Appearance {");

        // Material node
        if (!LIGHT_NONE.equals(cm.light)) {
            // A material node is written only for lit materials; unlit ones get just the texture,
            // if any.
            out.println("material Material {");
            out.println(" diffuseColor " + VRMLExport.formatHexColor(cm.color));
            out.println(" ambientIntensity " + VRMLExport.formatFloat(cm.ambient));
            // The single specular factor is written three times as a grey specular color.
            out.println(" specularColor " + VRMLExport.formatFloat(cm.specular) + VRMLExport.formatFloat(cm.specular) + VRMLExport.formatFloat(cm.specular));
            out.println(" shininess " + VRMLExport.formatShininess(cm.glossiness));
            out.println(" transparency " + VRMLExport.formatFloat(1f - cm.getAlphaValue())); // transparency is the inverse of alpha
            out.println(" emissiveColor 0 0 0");
            out.println("}");
        }

        // Texture node
        if (cm.image != null) {
            // The texture URL is the image directory and image name joined with a slash.
            out.println("texture ImageTexture {");
            out.println(" url \"" + imageDir + "/" + cm.image + "\"");
            out.println("}");
        }

        // Done
        out.println("}");
    }

    public static void writeVRML(PrintWriter out, Vector mats, String imageDir) throws IOException {
        // All materials in the vector are written inside one Shape block.
        out.println("Shape {");
        for (Enumeration i = mats.elements(); i.hasMoreElements();) {
            ((MaterialModel) i.nextElement()).writeVRML(out, imageDir);
        }
        out.println("}");
    }

    /**
     * If anything changed at runtime we should sync that change to the model data:
     * the runtime alpha and the currently selected swap material are copied back
     * into alpha and swap material model objects.
     */
    void syncFromRuntime() {
        MaterialRuntime rt = runtime;
        // Runs only when a runtime exists and is current, so values from a stale runtime are never
        // copied back.
        if ((rt == null) || !runtimeReady) {
            return;
        }
        // Alpha
        if (alpha != null) {
            // Writing the alpha value directly does not call setDirty, so the runtime stays
            // current; a new alpha child is made only when the runtime moved away from opaque.
            alpha.value = rt.alpha;
        } else if (rt.alpha != 1f) {
            alpha = new AlphaModel(this, rt.alpha);
        }
        // Swap material
        MaterialRuntime curRT = rt.getCurrentMaterial();
        // A swap record is kept only while the runtime shows another material: switching to "m1a"
        // creates a record naming this id and "m1a", and switching back removes it.
        if ((swapMaterial != null) || (curRT != rt)) {
            swapMaterial = (curRT == rt) ? null : new SwapMaterialModel(this, materialId, curRT.id);
        }
    }

    //////////////////////////////////
    // XMLSerializable
    //////////////////////////////////

    public void serialize(XMLOutputStream xstream) throws IOException {
        // Attributes use the same names init reads, so a saved material reloads with the same
        // values.
        xstream.openElement("material", new Object[]{
                    "id", (libraryMode ? null : materialId),
                    "desc", description,
                    "color", color,
                    "image", (libraryMode ? null : image),
                    "ambient", new Float(ambient),
                    "diffuse", new Float(diffuse),
                    "specular", new Float(specular),
                    "glossiness", new Float(glossiness),
                    "chrome", new Float(chrome),
                    "backface", new Boolean(backface),
                    "wrap-u", new Boolean(wrapU),
                    "wrap-v", new Boolean(wrapV),
                    "light", light,
                    "composite", composite
                });
        // Children follow the attributes; newChild accepts them in any order on reload.
        xstream.serialize(alpha);
        xstream.serialize(curve);
        if (!libraryMode) { //swap materials are not saved in the library
            xstream.serialize(swapMaterial);
        }
        xstream.serialize(detail);
        xstream.serialize(alternateMaterials);
        xstream.closeElement();
    }

    /**
     * Single children go through assignOnce and clear runtimeReady; details are only collected,
     * since the runtime does not use them. setDirty is not called, so parents are not marked.
     */
    public void newChild(Object obj) {
        if (obj instanceof CurveModel) {
            curve = (CurveModel) Validation.assignOnce("material curve", curve, obj);
            runtimeReady = false;
        } else if (obj instanceof AlphaModel) {
            alpha = (AlphaModel) Validation.assignOnce("material alpha", alpha, obj);
            runtimeReady = false;
        } else if (obj instanceof SwapMaterialModel) {
            swapMaterial = (SwapMaterialModel) Validation.assignOnce("material swap-material", swapMaterial, obj);
            runtimeReady = false;
        } else if (obj instanceof DetailModel) {
            detail.addElement(obj);
        } else if (obj instanceof MaterialModel) {
            alternateMaterials.addElement(obj);
            runtimeReady = false;
        } else {
            Validation.unexpectedChild("material", obj);
        }
    }

    public static XMLFactory getFactory() {
        // The Class object is loaded once and cached in materialClass, which getUniqueAlternateID
        // also locks on.
        return new DefaultXMLFactory("material", materialClass == null ? materialClass = classForName("com.brivorio.master.model.MaterialModel") : materialClass);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class turns into NoClassDefFoundError carrying the original exception as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Cache for the MaterialModel class, filled on first use by getFactory or
     * getUniqueAlternateID.
     */
    static Class materialClass;
}
