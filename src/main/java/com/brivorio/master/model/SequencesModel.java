/*
 * Holds the ordered list of sequence models for one master model and keeps that master and its
 * scripts in step when sequences change. Sequences arrive through newChild while an XML stream is
 * parsed, because the stream constructor registers the sequence factory, or through merge,
 * createFade and addMaterialSwap. serialize writes them back inside one sequences element. Queries
 * such as getRelevantSequences and getFadeSequences filter the list into new vectors. The prune
 * methods swap in a rebuilt vector and strip dropped sequences from the scripts through the master
 * model, and edits are reported upward by setDirty, which forwards to the master.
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
import java.util.Enumeration;
import java.util.Vector;

public final class SequencesModel implements XMLParent, XMLSerializable, Scaleable {
    MasterModel parent;
    
    /**
     * Order matters here: promote and demote move entries, and generateCurrentScript emits one
     * step per sequence in this order. The prune methods replace this vector rather than editing
     * it, so a vector obtained earlier from getSequence goes stale after a prune.
     */
    Vector sequence = new java.util.Vector();
    
    
    /**
     * Creates a new empty model
     */
    public SequencesModel(MasterModel parent) {
	this.parent = parent;
    }

    /**
     * Used by the XML reader; registering the SequenceModel factory lets nested sequence elements
     * be built and passed to newChild. The parent must be a MasterModel or the cast throws
     * ClassCastException.
     */
    public SequencesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
	this.parent = (MasterModel) parent;
	xstream.register(this, SequenceModel.getFactory());
    }
    
    
    public MasterModel getParent() {
	return parent;
    }
    
    public void setDirty() {
	parent.setDirty();
    }
    /** 
     * Mark this model and all of the scripts that act 
     * on the given sequence as being dirty (changed)
     */
    public void setDirty(SequenceModel cause) {
	// The master is marked first, so it is dirty even when no script uses the sequence.
	setDirty();
	/**
	 * Also need to mark all of the scripts that use this sequence as
	 * dirty
	 */
	String seqID = cause.getID();
	for (Enumeration i = parent.getScripts().getScript().elements();
	     i.hasMoreElements();) {
	    ScriptModel script = (ScriptModel) i.nextElement();
	    if (script.actsOnSequence(seqID)) {
		script.setDirty();
	    }
	}
    }

    /**
     * Returns the live vector, not a copy, so edits made through it skip setDirty.
     */
    public Vector getSequence() {
	return sequence;
    }

    public void deleteSequence(SequenceModel m) {
	sequence.removeElement(m);
	// Calling setDirty(m) after removal still works, because it needs only m's ID to find the
	// scripts that used it.
	setDirty(m);
    }

    public void scale(float factor) {
	MasterModel.scale(sequence, factor);
    }

    public SequenceModel getSequence(String id) {
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel s = (SequenceModel)i.nextElement();
	    if (s.getID().equals(id)) {
		return s;
	    }
	}
	return null;
    }
    
    /**
     * Appends to dst, so results accumulate across calls; with null a new vector is made, presized
     * to the sequence count, which is the most this call can add.
     */
    public Vector getUserMaterialSequences(Vector dst) {
	if (dst == null) {
	    dst = new Vector(sequence.size());
	}
	for (Enumeration i = sequence.elements(); i.hasMoreElements(); ) {
	    SequenceModel s = (SequenceModel)i.nextElement();
	    if (s.getUserMaterial() != null) {
		dst.addElement(s);
	    }
	}
	return dst;
    }

    public Vector getRelevantSequences(String objectID) {
	return getRelevantSequences(objectID, true);
    }

    public Vector getRelevantSequences(String objectID, boolean includeAncestors) {
	if (objectID == null) {
	    // A null object ID yields the model's own vector, so callers must not modify the result in
	    // that case.
	    return sequence;
	}

	ObjectModel o = getParent().getObjects().getObject(objectID);
	Vector result = new Vector();
	if (o == null) {
	    // An unknown object yields an empty vector rather than null.
	    return result;
	}

	Vector parents = new Vector();
	if (includeAncestors) {
	    o.collectAncestors(parents);
	}
	// If sequence act on a PublicObject then their parent
	// (containing-ObjectModel) is the public object, not our current
	// object. So we have to check for that case.
	String publicParent = o.getPublicObject().getID();
	// Clearing publicParent when the object is its own public object avoids testing the same ID
	// twice.
	if( publicParent.equals( objectID)) {
		publicParent = null;
	}

	// Each sequence is added at most once: direct action on the object is tested first, then
	// action on the public object, then a transform on any ancestor, and continue or break skips
	// the remaining tests after a hit. With includeAncestors false only the direct test runs.
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel s = (SequenceModel)i.nextElement();
	    if (s.actsOnObject(objectID)) {
		result.addElement(s);
		continue;
	    }
	    if (includeAncestors) {
		if( publicParent != null && s.actsOnObject( publicParent)) {
		    result.addElement(s);
		    continue;
		}
		for (Enumeration j = parents.elements(); j.hasMoreElements();) {
		    if (s.actsOnObjectTransform((String) j.nextElement())) {
			result.addElement(s);
			break;
		    }
		}
	    }
	}
	return result;
    }

    public Vector getRelevantMaterialSequences(String mat) {
	Vector result = new Vector();
	for (Enumeration i = sequence.elements(); i.hasMoreElements(); ) {
	    SequenceModel s = (SequenceModel) i.nextElement();
    	    if (s.actsOnMaterial(mat)) {
		result.addElement(s);
	    }
	}
	return result;
    }

    public void merge(SequencesModel toMerge) {
	if (toMerge == null) {
	    return;
	}
	// Sequences are added by reference, so they are shared with toMerge. Because the inner scan
	// runs over the growing list, a later entry in toMerge whose ID was just added is skipped too.
	// Nothing is marked dirty here.
	for (Enumeration i = toMerge.sequence.elements(); i.hasMoreElements();) {
	    SequenceModel mergeObj = (SequenceModel) i.nextElement();
	    boolean found = false;
	    for (Enumeration j = sequence.elements(); j.hasMoreElements();) {
		SequenceModel obj = (SequenceModel) j.nextElement();
		if (obj.getID().equals(mergeObj.getID())) {
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		sequence.addElement(mergeObj);
	    }
	}
    }

    public ScriptModel generateCurrentScript() {
	// The script is built under the master's scripts and filled first, and only then registered
	// through newChild.
	ScriptModel scr = generateCurrentScript(parent.getScripts());
	parent.getScripts().newChild(scr);
	return scr;
    }

    public ScriptModel generateCurrentScript(XMLSerializable scriptParent) {
	return generateCurrentScript(new ScriptModel(scriptParent, false));
    }

    public ScriptModel generateCurrentScript(ScriptModel scr) {
	return generateCurrentScript(scr, true);
    }

    public ScriptModel generateCurrentScript(ScriptModel scr, boolean includeLights) {
	// The scene runtime waypoint and, if enabled, the two lights go in through addAt with 0 before
	// any per-sequence steps are appended to getAt().
	scr.addAt(0, new WaypointModel(parent.getSceneRuntime()));
	// If there are lights, then include them as well
	if (includeLights && parent.getObjects().hasLights()) {
	    scr.addAt(0, parent.getObjects().getAmbientLight(), parent.getObjects().getDirectionalLight());
	}

	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel) i.nextElement();
	    // The time passed to AtModel takes the first constant when the sequence's current state
	    // applies and the second one otherwise.
	    float t = seq.currentApplies() ? 0.016667f : 0.0083333f;
	    WaypointModel wm = seq.getCurrentWaypoint();
	    Float p = null;
	    String w = null;
	    if (wm != null) {
		p = wm.getP();
		w = wm.getID();
	    }
	    // Exactly one of p and w ends up non-null: a waypoint with an ID is named and its position
	    // dropped; otherwise the waypoint's position is used, falling back to getCurrentP.
	    // Example: current waypoint "show" gives w "show" and p null; no waypoint with getCurrentP
	    // 0.5 gives w null and p 0.5.
	    if (w == null) {
		if (p == null) {
		    p = new Float(seq.getCurrentP());
		}
	    } else {
		p = null;
	    }
	    scr.getAt().addElement(new AtModel(t, seq.getID(), p, w, scr));
	}
	scr.setDirty();
	return scr;
    }

    /**
     * Test whether the two sequences overlap; false if either
     * id is null or unknown
     */
    public boolean testOverlap(String seq1, String seq2) {
	if (seq1 == null || seq2 == null) {
	    return  false;
	}
	SequenceModel s1 = getSequence(seq1);
	SequenceModel s2 = getSequence(seq2);
	if (s1 == null || s2 == null) {
	    return  false;
	}
	return s1.testOverlap(s2);
    }

    public void promote(SequenceModel child) {
	int index = sequence.indexOf(child);
	// A child that is absent (index -1) or already first stays put; otherwise it swaps places with
	// its predecessor.
	if (index > 0) {
	    sequence.removeElementAt(index);
	    sequence.insertElementAt(child, index - 1);
	    child.setDirty();
	}
    }

    public void demote(SequenceModel child) {
	int index = sequence.indexOf(child);
	// The last child stays put; otherwise it swaps places with its successor.
	if (index < sequence.size() -  1) {
	    sequence.removeElementAt(index);
	    sequence.insertElementAt(child, index + 1);
	    child.setDirty();
	}
    }

    public void mergeInto(SequenceModel newParent, SequenceModel child) {
	int index = sequence.indexOf(child);
	// Only a sequence in this root list can be moved. newParent is forked before it takes the
	// child, and afterwards both parentSequence and owner of the child point at newParent.
	if (index >= 0) {
	    sequence.removeElementAt(index);
	    newParent.fork();
	    newParent.newChild(child);
	    child.parentSequence = newParent;
	    child.owner = newParent;
	    child.setDirty();
	    /**
	     * The child was previously a root sequence, so remove any
	     * script references to it
	     */
	    parent.removeSequenceFromScripts(child.getID());  
	}
    }

    public void normalizeIDs(ScriptsModel scripts) {
	for (Enumeration i = sequence.elements(); i.hasMoreElements(); ) {
	    SequenceModel seq = (SequenceModel) i.nextElement();
	    seq.normalizeIDs(scripts);
	}
    }


    public boolean validatePublicFades(boolean fix) {
	boolean valid = true;
	// Without fix the loop stops after the first sequence whose validatePublicFades returns true;
	// with fix every sequence is visited. Any true result makes this method return false.
	for (Enumeration i = sequence.elements(); i.hasMoreElements() && (fix || valid);) {
	    SequenceModel seq = (SequenceModel) i.nextElement();
	    if (seq.validatePublicFades(fix)) {
		valid = false;
	    }
	}
	return valid;
    }

    public void pruneObjectSequences(String objectID) {
	Vector toKeep = new Vector();
	// Sequences whose own prune returns true are dropped here and removed from every script
	// through the master; the rest keep their order. The new vector replaces the field, and
	// setDirty runs even when nothing was removed.
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    if (!seq.pruneObjectSequences(objectID)) {
		toKeep.addElement(seq);
	    } else {
		System.err.println("Removing sequence " + seq.getID() + " which acts on " + objectID);
		parent.removeSequenceFromScripts(seq.getID());
	    }
	}
	sequence = toKeep;
	setDirty();
    }

    public void pruneObjectFadeSequences(String objectID) {
	Vector toKeep = new Vector();
	// Same rebuild as pruneObjectSequences, but each sequence decides through
	// pruneObjectFadeSequences.
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    if (!seq.pruneObjectFadeSequences(objectID)) {
		toKeep.addElement(seq);
	    } else {
		System.err.println("Removing sequence " + seq.getID() + " which acts on " + objectID);
		parent.removeSequenceFromScripts(seq.getID());
	    }
	}
	sequence = toKeep;
	setDirty();
    }

    public void pruneObjectTreeSequences(ObjectModel obj) {
	if (obj == null) {
	    return;
	}
	// Walks the object tree depth first: the object itself, each child object, then the object of
	// its LOD if there is one. Each visit rebuilds the vector once.
	pruneObjectSequences(obj.getID());
	for (Enumeration i = obj.getObject().elements(); i.hasMoreElements();)
	    pruneObjectTreeSequences((ObjectModel)i.nextElement());
	LODModel l = obj.getLOD();
	if (l != null)
	    pruneObjectTreeSequences(l.getObject());
    }

    public Vector getFadeSequences() {
	Vector v = new Vector();
	for (Enumeration i = sequence.elements();i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    if (seq.isObjectFadeSequence()) {
		v.addElement(seq);
	    }
	}
	return v;
    }

    public void pruneMaterialSwaps(String mat, String swap) {
	Vector toKeep = new Vector();
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel) i.nextElement();
	    // Same rebuild pattern; a sequence is dropped when its pruneMaterialSwaps for this
	    // material and swap returns true.
	    if (!seq.pruneMaterialSwaps(mat,swap)) {
		toKeep.addElement(seq);
	    } else {
		System.err.println("Removing sequence " + seq.getID() + " which is not relevant without material swaps for " + mat);
		parent.removeSequenceFromScripts(seq.getID());
	    }
	    
	}
	sequence = toKeep;
	setDirty();
    }

    public void addMaterialSwap(MaterialModel mat, MaterialModel swap) {

	// Only the first sequence acting on mat is touched, and the method returns there whether or
	// not a swap was added, so no new sequence is created.
	for (Enumeration i = sequence.elements(); i.hasMoreElements(); ) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    if (seq.actsOnMaterial(mat.getID())) {
		if (!seq.hasSwapMaterial(mat.getID(),swap.getID())) {
		    seq.addSwap(mat,swap);
		}
		return;
	    } 
	}

	SequenceModel s = new SequenceModel(this);
	s.setDesc("Swap");
	// Needs at least one alternate material, since Vector.firstElement throws
	// NoSuchElementException on an empty vector. The waypoint ID of this first swap becomes the
	// default, picked by the init script and by setCurrentWaypoint.
	String defID = s.addSwap(mat,(MaterialModel)mat.getAlternateMaterials().firstElement());
	// Compared by identity, so the given swap is added as a second waypoint only when it is a
	// different object from the first alternate.
	if (mat.getAlternateMaterials().firstElement() != swap) {
	    s.addSwap(mat,swap);
	}
	sequence.addElement(s);
	setDirty();
	//add the sequence to the init script
       	ScriptModel init = parent.getScripts().getScript(parent.getScripts().getInit());
	if (init != null) {
	    init.addAt(0,s.getID(),null,defID);
	}
	s.setCurrentWaypoint(defID);
    }

    public SequenceModel createFade(ObjectModel obj) {
	SequenceModel s = new SequenceModel(this);
	s.setDesc("Fade " + obj.getDesc());
	s.setObject(obj.getID());
	// Show sits at position 0 with alpha 1 and hide at 1 with alpha 0, so setCurrentP(0) below
	// starts the object visible, matching the show step put into the init script.
	s.addWaypoint(new WaypointModel("show","Show",0f,new AlphaModel(1)));
	s.addWaypoint(new WaypointModel("hide","Hide",1f,new AlphaModel(0)));

	sequence.addElement(s);
	setDirty();

	ScriptModel init = parent.getScripts().getScript(parent.getScripts().getInit());
	if (init != null) {
	    init.addAt(0,s.getID(),null,"show");
	}

	s.setCurrentP(0);
	return s;
    }

 
    /**
     * Rename old object with newIDs
     */
    public void renameObject(String id, String oldName, String newName) {
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    seq.renameObject(id,oldName,newName);
	}
	
    }



    public SequenceModel findParentFade(ObjectModel obj) {
	// Starts from the parent, so a fade on obj itself is never returned; climbs one level per call
	// until some sequence acts on that ancestor's alpha, or returns null at the root. This local
	// parent shadows the field.
	ObjectModel parent = obj.getParentObject();
	if (parent == null) {
	    return null;
	}
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel s = (SequenceModel) i.nextElement();
	    if (s.actsOnObjectAlpha(parent.getID())) {
		return s;
	    }
	}
	return findParentFade(parent);
    }

    public void simplify() {
	for (Enumeration i = sequence.elements(); i.hasMoreElements();) {
	    SequenceModel seq = (SequenceModel)i.nextElement();
	    seq.simplify();
	}
    }
   

    public void fireCurrentStateChanged(SequenceModel seq) {
	parent.fireCurrentStateChanged(seq);
    }
    
    public void serialize(XMLOutputStream xstream) throws IOException {
	xstream.openElement("sequences",null);	
	xstream.serialize(sequence);
	xstream.closeElement();
    }
    
    public void newChild(Object obj) {
	if (obj instanceof SequenceModel) {
	    // Only SequenceModel children are kept; anything else goes to Validation.unexpectedChild.
	    sequence.addElement(obj);
	} else {
	    Validation.unexpectedChild("sequences", obj);
	}
    }
    
    public static XMLFactory getFactory() {
	// The Class is looked up once and cached in sequencesClass; classForName turns a missing class
	// into NoClassDefFoundError with the lookup failure as its cause.
	return new DefaultXMLFactory("sequences", sequencesClass==null ? (sequencesClass = classForName("com.brivorio.master.model.SequencesModel")) : sequencesClass);
    }
    static Class sequencesClass;
    static Class classForName(String class$) {
	try {
	    return Class.forName( class$);
	} catch( ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e);
	}
    }
}
