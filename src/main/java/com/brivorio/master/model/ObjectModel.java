package com.brivorio.master.model;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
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
import java.util.Vector;

public final 
class ObjectModel
    implements XMLParent, XMLSerializable, Scaleable
{
    public static String BILLBOARD_NONE = "none";

    public static String BILLBOARD_SPHERE = "sphere";

    // document node attributes and children
    XMLSerializable parent;
    String objectID;
    String description;
    boolean concealed = false;
    boolean privateFlag = false;
    PositionModel position;
    PivotModel pivot;
    OrientationModel orientation;
    AlphaModel alpha;
    MeshModel mesh;
    LODModel lod;
    String billboard = BILLBOARD_NONE;
    boolean castShadow = true;
    Vector children = new Vector();

    // runtime state
    private ObjectRuntime runtime;
    private boolean synced;

    public ObjectModel(XMLInputStream xstream, XMLAttributes attrs,
		       Object p) {
	this.parent = (XMLSerializable)p;

	objectID =    attrs.get("id",          objectID);       
	description = attrs.get("desc",        description);    
	concealed =   attrs.get("concealed",   concealed);      
	privateFlag = attrs.get("private",     privateFlag);    
	// The value is interned so that the identity checks against BILLBOARD_SPHERE and
	// BILLBOARD_NONE in getRuntime and serialize match parsed strings as well as the constants.
	billboard =   attrs.get("billboard",   billboard).intern();      
	castShadow =  attrs.get("cast-shadow", castShadow); 
	
	// These registrations let nested elements of these kinds be parsed as children of this object.
	xstream.register(this, PositionModel.getFactory());
	xstream.register(this, PivotModel.getFactory());
	xstream.register(this, OrientationModel.getFactory());
	xstream.register(this, AlphaModel.getFactory());
	xstream.register(this, MeshModel.getFactory());
	xstream.register(this, EllipticalHermiteLoftModel.getFactory());
	xstream.register(this, LODModel.getFactory());

	// The ID is generated before the description, because the fallback description is derived from
	// it.
	if (objectID == null) {
	    objectID = Validation.generateUniqueID();
	}
	
	if (description == null) {
	    description = Validation.descFromID(objectID);
	}
    }

    public ObjectModel(XMLSerializable parent) {
	this(parent, true);
    }

    /**
     * With generateID false, both ID and description stay null until set.
     */
    public ObjectModel(XMLSerializable parent, boolean generateID) {
        this.parent = parent;
	if (generateID) {
	    objectID = Validation.generateUniqueID();
	    description = "__generated__";
	}
    }

    /**
     * This walks up through every parent, so parent must be set before this is called.
     */
    public void setDirty() {
	synced = false;
	parent.setDirty();
    }

    /**
     * The runtime values are copied back before synced is cleared. Both sync methods do nothing
     * once synced is false, so the reverse order would lose edits made only on the runtime.
     */
    public void setChildrenDirty() {
	syncAlpha();
	syncTransforms();
	synced = false;

	for (Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ((ObjectModel)i.nextElement()).setChildrenDirty();
	}
	if (mesh != null) {
	    mesh.setChildrenDirty();
	}
	if (lod != null) {
	    lod.setChildrenDirty();
	}
    }

    void syncRuntime(boolean syncChildren) {
	syncAlpha();
	syncTransforms();
	if (syncChildren) {
	    for (Enumeration i = getCurrentObject().elements();
		 i.hasMoreElements();
		 ) {
		((ObjectModel)i.nextElement()).syncRuntime(true);
	    }
	}
    }

    public MasterModel getMaster() {
	if (parent instanceof ObjectsModel) {
	    return ((ObjectsModel)parent).master;
	} else if (parent instanceof ObjectModel) {
	    return ((ObjectModel)parent).getMaster();
	} else if (parent instanceof LODModel) {
	    // An LOD parent is assumed to belong to an ObjectModel.
	    return ((ObjectModel)((LODModel)parent).parent).getMaster();
	}  else {
	    return null;
	}
    }

    public ObjectModel getParentObject() {
	if (parent instanceof ObjectsModel) {
	    return null;
	} else if (parent instanceof ObjectModel) {
	    return (ObjectModel)parent;
	} else if (parent instanceof LODModel) {
	    return (ObjectModel)(ObjectModel)((LODModel)parent).parent;
	} else {
	    return null;
	}
    }

    /**
     * Get this ObjectModel or its nearest ancestor that has the private 
     * flag value set to false.  
     */
    public ObjectModel getPublicObject() {
	if (!privateFlag) {
	    return this;
	}
	ObjectModel p = getParentObject();
	if (p == null) {
	    return this;
	} else {
	    return p.getPublicObject();
	}
    }

    /**
     * Put all ancestor ObjectIDs into a Vector, from nearest to farthest.
     */
    public void collectAncestors(Vector ids) {
	// The loop advances before each add, so this object's own ID is never included.
	for (ObjectModel o = this; (o = o.getParentObject()) != null; ) {
	    ids.addElement(o.getID());
	}
    }

    public void setParent(XMLSerializable parent) {
        this.parent = parent;
    }

    /**
     * Top-level objects and objects under an unrecognised parent are level 0. An object inside an
     * LOD counts one level below the LOD's owner.
     */
    public int getLevel() {
	if (parent instanceof ObjectsModel) {
	    return 0;
	} else if (parent instanceof ObjectModel) {
	    return ((ObjectModel)parent).getLevel() + 1;
	} else if (parent instanceof LODModel) {
	    return ((ObjectModel)((LODModel)parent).parent).getLevel() + 1;
	} else {
	    return 0;
	}
    }

    /**
     * The result is 0 when no ObjectsModel is reached.
     */
    public int getCurrentLODStrategy() {
	if (parent instanceof ObjectsModel) {
	    return ((ObjectsModel)parent).getCurrentLODStrategy();
	} else {
	    ObjectModel o = getParentObject();
	    if (o != null) {
		return o.getCurrentLODStrategy();
	    } else {
		return 0;
	    }
	}
    }

    public String getID() {
        return objectID;
    }

    public void setID(String id) {
        this.objectID = id;
    }

    public String getDesc() {
        return description;
    }

    public boolean getConcealed() {
        return concealed;
    }

    /**
     * Test whether alpha value is 0.
     */
    public boolean isHidden() {
	// for private objects we assume their parent has the same value
	if (privateFlag && parent instanceof ObjectModel) {
	    return ((ObjectModel)parent).isHidden();
	}
	// A missing alpha means not hidden; only an alpha of exactly 0 counts.
	syncAlpha();
	return alpha != null && alpha.getValue() == 0;
    }

    /**
     * Return the ObjectID to be used for alpha keyframes, which is the 
     * objectID unless this ObjectModel is private and its parent is an 
     * ObjectModel.
     */
    public String getAlphaID() {
	if (privateFlag && parent instanceof ObjectModel) {
	    return ((ObjectModel)parent).getAlphaID();
	} else {
	    return objectID;
	}
    }
    
    public boolean isPrivate() {
        return privateFlag;
    }

    public PositionModel getPosition() {
        return position;
    }

    public PivotModel getPivot() {
        return pivot;
    }

    public OrientationModel getOrientation() {
        return orientation;
    }

    public AlphaModel getAlpha() {
        return alpha;
    }

    public MeshModel getMesh()
    {
        return mesh;
    }

    public Vector getObject() {
        return children;
    }

    public LODModel getLOD() {
        return lod;
    }

    public String getBillboard() {
        return billboard;
    }

    public boolean getCastShadow() {
        return castShadow;
    }

    public void setCastShadow(boolean value) {
        castShadow = value;
	setDirty();
    }

    public void setDesc(String value) {
        this.description = value;
	setDirty();
    }

    public void setBillboard(String value) {
	// Any value other than "sphere" becomes BILLBOARD_NONE, and the stored value is always one of
	// the two constant references.
	billboard = BILLBOARD_SPHERE.equals(value) ? BILLBOARD_SPHERE 
						   : BILLBOARD_NONE;
	setDirty();
    }

    /**
     * @pre recursively descend subobjects to find an ObjectModel with 
     * the input objectID
     * @post returns the found object or null if not found
     */
    public ObjectModel getObject(String searchID) {
	// The search is depth-first: this object, then its children in order, then the LOD object.
	// With duplicate IDs the first one reached wins.
	if (objectID.equals(searchID))
	    return this;
	for (Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ObjectModel o = (ObjectModel)i.nextElement();
	    if ((o = o.getObject(searchID)) != null)
		return o;
	}
	if (lod != null && lod.getObject() != null) {
	    return lod.getObject().getObject(searchID);
	} else {
	    return null;
	}
    }

    /**
     * Recursively remove eny references to an ObjectModel.
     */
    public void removeObject(ObjectModel toRemove) {
	// The list is rebuilt rather than edited while it is enumerated. Matching is by identity, and
	// the removed object's own subtree is not walked.
	Vector toKeep = new Vector();
	for(Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ObjectModel o = (ObjectModel)i.nextElement();
	    if (o != toRemove) {
		toKeep.addElement(o);
		o.removeObject(toRemove);
	    }
	}
	if (toKeep.size() != children.size())
	    setDirty();
	children = toKeep;

	if (lod != null && lod.getObject() != null) {
	    if (lod.getObject() == toRemove) {
		lod.setObject(null);
	    } else {
		lod.getObject().removeObject(toRemove);
	    }
	    // This marks the object dirty whenever an LOD object exists, even if nothing was removed
	    // from it.
	    setDirty();
	}
    }

    /**
     * Recursively remove AutoLOD data from this and all child Objects. 
     */
    public void removeAutoLOD(boolean includeChildren) {
	if (lod != null) {
	    lod.removeAutoLOD(includeChildren);
	    // When only the base mesh is left, the LOD is dropped and that mesh becomes the plain
	    // mesh, reparented to this object.
	    if (lod.getObject() == null && lod.getMesh().size() == 1) {
		// lod only contains the base mesh, promote it up
		this.mesh = (MeshModel)lod.getMesh().firstElement();
		this.lod = null;
		mesh.setParent(this);
	    }
	}
	if (includeChildren) {
	    for(Enumeration i = children.elements(); i.hasMoreElements(); ) {
		((ObjectModel)i.nextElement()).removeAutoLOD(includeChildren);
	    }
	}
	setDirty();
    }

    /**
     * Follow meshes recursively to obtain a count for each reduction factor.
     * @param hist histogram counts, incremented in place
     */
    public void getAutoLODReductionFactorHistogram(int[] hist) {
	if (lod == null) {
	    if (mesh != null) {
		// Objects with a plain mesh and no LOD count in slot 0. The LOD fills the other slots, so
		// hist must be long enough for its factors.
		hist[0]++;
	    }
	} else {
	    lod.getAutoLODReductionFactorHistogram(hist);
	}

	for(Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ((ObjectModel)i.nextElement()).getAutoLODReductionFactorHistogram(hist);
	}
    }

    public int getAutoLODReductionFactorSelf() {
	return lod == null ? 0 : lod.getAutoLODReductionFactorSelf();
    }

    public void addObject(ObjectModel toAdd) {
	children.addElement(toAdd);
	setDirty();
    }

    /**
     * @pre Call this to obtain the list of currently active objects
     * @post if lod == null, then returns 'children' else returns a cloned object vector,
     * with the 'current' element substituted for the LOD element
     * @so you never need to check for null lod variables, and clients can just modify 
     * the resulting clone
     */
    public Vector getCurrentObject() {
	// Without an LOD this is the live children vector, so changes to it change the model. With an
	// LOD it is a copy plus the LOD's current object.
	if (lod == null) {
	    return children;
	} else {
	    Vector vec = (Vector)children.clone();
	    Object child = lod.getCurrent();
	    if (child instanceof ObjectModel) {
		vec.addElement(child);
	    }
	    return vec;
	}
    }

    /**
     * @pre Call this to obtain the list of currently active meshes
     * @post if lod == null, then returns 'mesh' else returns the 'current' LOD mesh
     * @so you never need to check for null lod variables, and clients can just modify the mesh
     */
    public MeshModel getCurrentMesh() {
	if (lod == null) {
	    return mesh;
	} else {
	    // If the LOD's current choice is not a mesh, the plain mesh field is used.
	    Object child = lod.getCurrent();
	    if (child instanceof MeshModel) {
		return (MeshModel)child;
	    } else {
		return mesh;
	    }
	}
    }

    public void reverseFaces() {
        MeshModel mm = getCurrentMesh();
        if (mm != null) mm.reverseFaces();
    }
    
    public boolean hasMesh() {
	return (lod == null  &&  mesh != null) ||
	       (lod != null  &&  lod.getMesh().size() > 0);
    }

    /**
     * Fix smoothing groups of the current mesh.
     * @param all if true, walk subtree, else just do self
     */
    public void fixSmoothingGroups(int group, boolean all) {
	if (getCurrentMesh() != null) {
	    getCurrentMesh().fixSmoothingGroups(group);
	}
	
	if (all) {
	    for (Enumeration i = getCurrentObject().elements(); i.hasMoreElements(); ) {
		((ObjectModel)i.nextElement()).fixSmoothingGroups(group, all);
	    }
	}
    }

    /**
     * Fix smoothing groups of the current mesh by crease angle.
     * @param all if true, walk subtree, else just do self
     */
    public void fixSmoothingGroups(float angle, boolean all) {
	if (getCurrentMesh() != null) {
	    getCurrentMesh().fixSmoothingGroups(angle);
	}
	
	if (all) {
	    for (Enumeration i = getCurrentObject().elements(); i.hasMoreElements(); ) {
		((ObjectModel)i.nextElement()).fixSmoothingGroups(angle, all);
	    }
	}
    }

    /**
     * Whether this object has a single mesh (no LOD) with multiple groups.
     */
    public boolean hasMultipleGroups() {
	// Only a plain mesh without an LOD can be divided.
	return lod == null  &&  mesh != null  &&  mesh.hasMultipleGroups();
    }

    /**
     * If a multi-material object explode it into many sub-objects of uni-material types
     */
    public void divideByGroups() {
	if (!hasMultipleGroups()) {
	    return;
	}

	// Each group becomes a private child with a generated ID and its own mesh. The flag is set
	// directly, so only one setDirty happens at the end.
	for (Enumeration i = mesh.getFaces().getGroup().elements(); i.hasMoreElements(); ) {
	    GroupModel g = (GroupModel)i.nextElement();
	    ObjectModel o = new ObjectModel(this, true);
	    o.privateFlag = true;
	    MeshModel m = new MeshModel(o, mesh, g);
	    o.newChild(m);
	    children.addElement(o);
	}

	mesh = null;  // free to be GC'd
	setDirty();
    }

    public int getCurrentTriCount() {
	int sum = 0;
	MeshModel mm = getCurrentMesh();
	if (mm != null) {
	    sum += mm.getPolyCount();
	}
	for (Enumeration i = getCurrentObject().elements(); i.hasMoreElements(); ) {
	    sum += ((ObjectModel)i.nextElement()).getCurrentTriCount();
	}

	return sum;
    }

    public int getAutoLODTriCount(boolean all) {
	int sum = 0;

	if (lod != null) {
	    sum = lod.getAutoLODTriCount();
	}

	// When the LOD reports no AutoLOD triangles, the current mesh's count is used instead.
	if (sum == 0) {
	    MeshModel mm = getCurrentMesh();
	    if (mm != null) {
		sum += mm.getPolyCount();
	    }
	}
	
	if (all) {
	    for (Enumeration i = getCurrentObject().elements(); i.hasMoreElements(); ) {
		sum += ((ObjectModel)i.nextElement()).getAutoLODTriCount(all);
	    }
	}

	return sum;
    }

    /**
     * Get a String version of a poly count.
     */
    public String getPolyCountString() {
	// An object with neither mesh nor LOD gives an empty string.
	if (lod == null) {
	    if (mesh == null) {
		return "";
	    } else {
		return Integer.toString(mesh.getPolyCount());
	    }
	} else {
	    return lod.getPolyCountString();
	}
    }

    public void setPosition(PositionModel value)
    {
        position = value;
        value.setParent(this);
    }

    public void setPivot(PivotModel value)
    {
        pivot = value;
        value.setParent(this);
    }

    public void setOrientation(OrientationModel value)
    {
        orientation = value;
        value.setParent(this);
    }

    public void setAlpha(AlphaModel value)
    {
        alpha = value;
        value.setParent(this);
    }

    public void setConcealed(boolean value) {
        concealed = value;
    }

    public void setPrivate(boolean value) {
	// Runtime transforms are copied into the model before setDirty clears synced and stops further
	// copying.
	syncTransforms();
        privateFlag = value;
	setDirty();
    }

    public void setMesh(MeshModel value) {
        mesh = value;
	setDirty();
    }

    public void setObject(Vector value) {
        this.children = value;
	setDirty();
    }

    public void setLOD(LODModel value) {
        lod = value;
	setDirty();
    }

    /**
     * Sync alpha from runtime, this should be called from internal methods 
     * in case clients have set only the runtime objects explicitly.
     */
    private void syncAlpha() {
	// Copying happens only while a synced runtime exists; before that the model fields are the
	// current values. A model is created only when the runtime differs from full opacity, so a
	// default alpha stays absent.
	ObjectRuntime rt = runtime;
	if (rt == null || !synced) {
	    return;
	}
	// Private objects are skipped because their runtime alpha is NaN rather than a value of their
	// own.
	if (!privateFlag) {
	    if (alpha != null) {
		alpha.value = rt.alpha;
	    } else if (rt.alpha != 1f) {
		alpha = new AlphaModel(this, rt.alpha);
	    }
	}
    }

    /**
     * Sync transform models from runtime, this should be called from 
     * internal methods in case clients have set only the runtime objects
     * explicitly.
     */
    private void syncTransforms() {
	ObjectRuntime rt = runtime;
	if (rt == null || !synced) {
	    return;
	}
        // As with alpha, a missing position, pivot or orientation is created only when the runtime
        // value is non-zero.
        if (position != null) {
	    position.x = rt.posX;
	    position.y = rt.posY;
	    position.z = rt.posZ;
        } else if (rt.posX != 0 || rt.posY != 0 || rt.posZ != 0) {
	    position = new PositionModel(this, rt.posX, rt.posY, rt.posZ);
	}
        if (pivot != null) {
	    pivot.x = rt.pivX;
	    pivot.y = rt.pivY;
	    pivot.z = rt.pivZ;
        } else if (rt.pivX != 0 || rt.pivY != 0 || rt.pivZ != 0) {
	    pivot = new PivotModel(this, rt.pivX, rt.pivY, rt.pivZ);
	}
        if (orientation != null) {
	    orientation.theta = rt.oriTh;
	    orientation.phi = rt.oriPh;
	    orientation.psi = rt.oriPs;
        } else if (rt.oriTh != 0 || rt.oriPh != 0 || rt.oriPs != 0) {
	    orientation = new OrientationModel(this, rt.oriTh, rt.oriPh, rt.oriPs);
	}
    }

    /**
     * apply a matrix to rotation, pivot,translation leave vertices unchanged
     */
    public void inPlaceTransform(float[] xform, boolean preservePivot) {
	// if preserve pivot: p' = M*(p-piv) + piv + d

	float my4x3[] = runtime.getCurrentLocal4x3();

	// first apply [M,d] to current [R^-1,t]
	float comp[] = MatMath.compose(xform, my4x3, null);

	if (pivot != null  &&  preservePivot) {
	    // now let's do the pivot correction
	    float pivX = pivot.getX();
	    float pivY = pivot.getY();
	    float pivZ = pivot.getZ();

	    float tmp[] = new float[3];
	    MatMath.matMulNP(pivX, pivY, pivZ, comp, tmp, 0);

	    comp[3] += tmp[0] - pivX;
	    comp[7] += tmp[1] - pivY;
	    comp[11] += tmp[2] - pivZ;
	} else {
	    // Without pivot preservation the pivot is dropped and the composed matrix is used as is.
	    pivot = null;
	}

	position = new PositionModel(comp[3], comp[7], comp[11]);
	position.setParent(this);

	orientation = new OrientationModel(comp);
	orientation.setParent(this);

	setDirty();
    }

    /**
     * The world point is mapped through the inverse of the parent's scene matrix and then offset
     * by the pivot. Top-level objects take the point directly. The parent needs a runtime.
     */
    public void setWorldPosition(float x, float y, float z) {
	ObjectModel par = getParentObject();
	if (par != null) {
	    // unapply parent's transforms
	    float xform[] = MatMath.invert(par.runtime.getCurrentScene4x3(), 
					   null);
	    float p[] = new float[3];
	    MatMath.matMul(x,y,z, xform, p,0);
	    x = p[0]; y = p[1]; z = p[2];
	}
	if (pivot != null) {
	    x -= pivot.getX();
	    y -= pivot.getY();
	    z -= pivot.getZ();
	}
	position = new PositionModel(x, y, z);
	position.setParent(this);
	setDirty();
    }

    /**
     * The inverse of this object's own scene matrix is used, so a runtime must already exist.
     */
    public void setWorldPivot(float x, float y, float z) {
	float p[] = new float[3];
	// unapply my transforms
	float xform[] = MatMath.invert(runtime.getCurrentScene4x3(),null);
	MatMath.matMul(x,y,z, xform, p,0);
	pivot = new PivotModel(p[0], p[1], p[2]);
	pivot.setParent(this);
	setDirty();
    }

    /**
     * Orientation is not scaled, since it holds angles rather than lengths.
     */
    public void scale(float factor) {
	MasterModel.scale(position,factor);
	MasterModel.scale(pivot,   factor);
	MasterModel.scale(mesh,    factor);
	MasterModel.scale(lod,     factor);
	MasterModel.scale(children,factor);
	setDirty();
    }

    public void inPlaceMeshTransform(float[] xform) {
	if (lod == null) {
	    if (mesh != null) {
		mesh.inPlaceTransform(xform);
	    }
	} else {
	    lod.inPlaceMeshTransform(xform);
	}
    }
  
    /**
     * prepend a string to objectID and to the IDs of everything below
     */
    public void uniqifyIDs(String prefix) {
	objectID = prefix + objectID;
	for (Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ((ObjectModel)i.nextElement()).uniqifyIDs(prefix);	    
	}
	if (mesh != null) {
	    mesh.uniqifyIDs(prefix);
	}
	if (lod != null) {
	    lod.uniqifyIDs(prefix);
	}
    }

    public void replaceMaterial(String old, String newer) {
	for(Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ((ObjectModel)i.nextElement()).replaceMaterial(old,newer);
	}
	if (mesh != null) {
	    mesh.replaceMaterial(old,newer);
	}
	if (lod != null) {
	    lod.replaceMaterial(old,newer);
	}
    }


    /**
     * Merge children from another object into this object.
     */
    public void merge(ObjectModel toMerge) {
	// merge meshes into an LOD
	if (toMerge.mesh != null) {
	    if (lod == null) {
		lod = new LODModel(this);
	    }
	    // The own mesh is added to the LOD unless it equals the incoming one. The incoming mesh is
	    // always added, and the plain mesh field is cleared.
	    if (this.mesh != null && !this.mesh.equals(toMerge.mesh)) {
		lod.addMesh(this.mesh);
	    }
	    this.mesh = null;
	    lod.addMesh(toMerge.mesh);
	}

	// merge children by ObjectID
	for (Enumeration i = toMerge.children.elements(); 
	     i.hasMoreElements(); ) {
	    ObjectModel mergeObj = (ObjectModel)i.nextElement();
	    boolean found = false;
	    for (Enumeration j = children.elements(); j.hasMoreElements(); ) {
		ObjectModel obj = (ObjectModel)j.nextElement();
		if (obj.getID().equals(mergeObj.getID())) {
		    obj.merge(mergeObj);
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		children.addElement(mergeObj);
	    }
	}
    }

    // Runtime view

    /**
     * Get a runtime copy of this ObjectModel.
     * This method only syncs to models when they are marked dirty;
     * do the following to notify the runtime models of changes
     * whenever model updates are made:
     * objectModel.setDirty();
     */
    public ObjectRuntime getRuntime(MasterModel master, 
				    MaterialRuntime[] materials, 
				    boolean newMaterials) 
    {
	// The runtime is rebuilt only when it is absent, marked dirty, or materials changed. Otherwise
	// the cached snapshot is returned untouched.
	if (!synced  ||  runtime == null  ||  newMaterials) {
	    synchronized(master.getSceneRuntimeUnupdated()) {

		// The runtime class is chosen once, from the mesh present when it is first created. Later
		// mesh changes keep the same runtime class.
		if (runtime == null) {
		    if (mesh != null && mesh instanceof EllipticalHermiteLoftModel) {
			runtime = new EHLoftRuntime();
		    } else {
			runtime = new ObjectRuntime();
		    }
		    synced = false;
		}
	    
		if (!synced) {
		    float posX = 0, posY = 0, posZ = 0;
		    if (position != null) {
			posX = position.getX();
			posY = position.getY();
			posZ = position.getZ();
		    }
		    float oriTh = 0, oriPh = 0, oriPs = 0;
		    if (orientation != null) {
			oriTh = orientation.getTheta();
			oriPh = orientation.getPhi();
			oriPs = orientation.getPsi();
		    }
		    float pivX = 0, pivY = 0, pivZ = 0;
		    if (pivot != null) {
			pivX = pivot.getX();
			pivY = pivot.getY();
			pivZ = pivot.getZ();
		    }
		    float alp;
		    // Private objects get NaN rather than their own alpha, matching isHidden and
		    // getAlphaID, which defer to the parent.
		    if (privateFlag) {
			alp = Float.NaN;
		    } else if (alpha == null) {
			alp = 1f;
		    } else {
			alp = alpha.getValue();
		    }
		    ObjectModel parentObject = getParentObject();
		    // The parent is asked with newMaterials false, so an already synced parent returns its
		    // runtime unchanged rather than rebuilding it.
		    runtime.init(objectID.intern(),
				 (parentObject == null ? 
				  null : 
				  parentObject.getRuntime(master,materials,false)),
				 posX, posY, posZ,
				 oriTh, oriPh, oriPs,
				 pivX, pivY, pivZ,
				 alp);
		    
		    runtime.setBillboard(billboard == BILLBOARD_SPHERE ? 1 : 0);
		    runtime.setCastShadow(castShadow);
		}
		
		// mark that [non mesh] fields have been snapshotted
		synced = true;
		
		// children objects
		Vector objects = getCurrentObject();
		int numObjects = objects.size();
		ObjectRuntime[] childRuntimes = runtime.children;
		// With no current children the runtime gets a null array, not an empty one.
		if (numObjects == 0) {
		    childRuntimes = null;
		} else {
		    // update existing list if we can
		    if (childRuntimes == null || numObjects != childRuntimes.length) {
			childRuntimes = new ObjectRuntime[numObjects];
		    }
		    for(int i=0;  i < numObjects;  i++) {
			childRuntimes[i] = ((ObjectModel)objects.elementAt(i))
			    .getRuntime(master,materials,newMaterials);
		    }
		}
		runtime.initChildren(childRuntimes);
		
		// mesh
		MeshModel m = getCurrentMesh();
		if (m != null) {
		    m.updateObjectRuntime(master, runtime, materials, newMaterials);
		} else {
		    // An object without a current mesh has any previous runtime mesh cleared.
		    runtime.initMesh(null, null, (float[][])null, null);
		}

		master.recordObjectRuntime(objectID, runtime);
		
		return runtime;
	    }
	} else {
	    // runtime is is compatible and fields are has already been 
	    // snapshotted... return unmodified
	    return runtime;
	}
    }
    
    void collectObjects(Vector objects, boolean includePrivate) {
	if (includePrivate  ||  !privateFlag) {
	    objects.addElement(this);
	}
	for(Enumeration i = getCurrentObject().elements(); i.hasMoreElements(); ){
	    ObjectModel o = (ObjectModel)i.nextElement();
	    o.collectObjects(objects, includePrivate);
	}
    }


    /**
     * Get the set of materials used in this ObjectModel,
     * recursively walking the tree.
     */
    void collectUsedMaterials(Vector usedMaterials) {
	if (mesh != null) {
	    mesh.collectUsedMaterials(usedMaterials);
	}

	for(Enumeration i = children.elements(); i.hasMoreElements(); ) {
	    ObjectModel object = (ObjectModel)i.nextElement();
	    object.collectUsedMaterials(usedMaterials);
	}
	
	if (lod != null) {
	    lod.collectUsedMaterials(usedMaterials);
	}
    }

    public void writeVRML(PrintWriter out) 
	throws IOException 
    {
	out.println("DEF " + VRMLExport.encodeName(objectID) + " Transform {");
	if (position != null) {
	    out.println(" translation " + VRMLExport.formatPosition(position));
	}
	if (orientation != null) {
	    out.println(" rotation " + 
			VRMLExport.formatOrientation(orientation));
	}
	out.println(" children [");

	for (Enumeration i = getCurrentObject().elements(); i.hasMoreElements()
		 ;) 
	{
	    ((ObjectModel)i.nextElement()).writeVRML(out);
	}

	MeshModel m = getCurrentMesh();
	if (m != null) {
	    // write hidden object as Switch with no choices (hackfest!)
	    if (isHidden()) {
		out.println("Switch { choice [");
	    }
	    m.writeVRML(out);
	    if (isHidden()) {
		out.println("] }");
	    }
	}

	out.println(" ]");
	out.println("}");
    }

    public void serialize(XMLOutputStream xstream) throws IOException 
    {
        // Only non-default flags get a value; each default is passed as null.
        xstream.openElement("object", new Object[] {
            "id", objectID,
            "desc", description,
	    "concealed", concealed ? "true" : null,
	    "private", privateFlag ? "true" : null,
	    "billboard", billboard == BILLBOARD_NONE ? null : billboard,
	    "cast-shadow", !castShadow ? "false" : null,
        });
        xstream.serialize(position);
        xstream.serialize(pivot);
        xstream.serialize(orientation);
        xstream.serialize(alpha);
        xstream.serialize(lod);
        xstream.serialize(mesh);
        xstream.serialize(children);
        xstream.closeElement();
    }

    /**
     * Single-valued parts go through assignOnce; only nested objects may appear repeatedly.
     */
    public void newChild(Object obj) {
	if (obj instanceof PositionModel) {
	    position = (PositionModel)
		Validation.assignOnce("object position",position,obj);
	} else if (obj instanceof PivotModel) {
	    pivot = (PivotModel)
		Validation.assignOnce("object pivot",pivot,obj);
	} else if (obj instanceof OrientationModel) {
	    orientation = (OrientationModel)
		Validation.assignOnce("object orientation",orientation,obj);
	} else if (obj instanceof AlphaModel) {
	    alpha = (AlphaModel)
		Validation.assignOnce("object alpha",alpha,obj);
	} else if (obj instanceof MeshModel) {
	    this.mesh = (MeshModel)
		Validation.assignOnce("object mesh",mesh,obj);
	} else if (obj instanceof LODModel) {
	    this.lod = (LODModel)
		Validation.assignOnce("object lod",lod,obj);
	} else if (obj instanceof ObjectModel) {
	    children.addElement(obj);
	} else {
	    Validation.unexpectedChild("object",obj);
	}
    }

    public static XMLFactory getFactory() {
        return new DefaultXMLFactory("object", ObjectModel.class);
    }
}
