package com.brivorio.master.model;

import com.brivorio.diag.Log;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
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

/**
 * Model for a sequence which is something which acts on
 * an object: moves the object or changes it opacity.
 * At runtime the sequence is essentially a list of states
 * of the object, the states are indexed on a parameter so
 * during animation the state can be looked up for any value
 * of the parameter. Each component or aspect of the state is
 * optional. So, for example, one waypoint might state the
 * position of the object, another might state its opactity.
 */
public final class SequenceModel implements XMLParent, XMLSerializable, Cloneable, Scaleable
{
	/**
	 * owner is the XML parent; exactly one of sequences (top level) or parentSequence (nested) is
	 * normally set.
	 */
	XMLSerializable        owner;
	SequencesModel         sequences;
	SequenceModel          parentSequence;
	String                 sequenceID;
	String                 desc;
	String                 objectID;
	Vector                 exposes = new Vector();
	Vector                 waypoints = new Vector();           // list< WaypointModel
	Vector                 subSequences  = new Vector();
	                       	
	boolean                scriptSpecific;
	String                 userMaterialID;
	//----------------------------------------------------------------------------
	//                   T H E   R U N T I M E   S T R U C T U R E
	
	// This is an array representation of the sequence, built on demand
	// by getRuntime() for fast animation
	
	private SequenceRuntime runtime;
	private boolean         runtimeValid;
	
	//----------------------------------------------------------------------------
	//
	// Initialization
	//
	//
	public  SequenceModel(XMLInputStream xstream, XMLAttributes attrs, Object parent)
	{
		owner = (XMLSerializable)parent;
		if (parent instanceof SequencesModel) sequences = (SequencesModel)parent;
		if (parent instanceof SequenceModel) parentSequence = (SequenceModel)parent;
		sequenceID    = attrs.get("id",     sequenceID);
		desc          = attrs.get("desc",   desc);
		objectID      = attrs.get("object", objectID);
		// An undefined object is only reported; loading continues.
		if (objectID != null && getMaster().getObjects().getObject(objectID) == null)
		{
		    Log.whisper("Warning: sequence \"" + desc + "\" references undefined object \"" + objectID + "\".");
		}
		userMaterialID= attrs.get("user-material", userMaterialID);
		
		// Registering these factories routes nested expose and waypoint elements to newChild.
		xstream.register(this, ExposeModel.getFactory());
		xstream.register(this, WaypointModel.getFactory());
		sequenceID 	  = Validation.idRequired  ("sequence id",sequenceID);
		// Only top-level sequences must have a desc.
		if (sequences != null) desc = Validation.attrRequired("sequence desc", desc);
	}
	public SequenceModel(SequencesModel seqsParent)
	{
	    this(seqsParent, false /*isScriptSpecific*/);
	}
	public SequenceModel(SequencesModel seqsParent, boolean isScriptSpecific)
	{
		this.sequences = seqsParent;
		sequenceID     = Validation.generateUniqueID();
		desc           = "__generated__";
		scriptSpecific = isScriptSpecific;
	}
	public String toString()
	{
	    return desc;
	}
	//----------------------------------------------------------------------------
	//
	// Sequence editing
	//
	//
	
	public void fork()
	{
		// fork turns a leaf into a container. Its content moves into a clone, which becomes the
		// only sub-sequence.
		if (hasSequences()) return;
		try
		{
			// The clone is shallow and shares the Vectors, so this sequence gets fresh ones
			// instead of clearing the shared lists.
			SequenceModel s   = (SequenceModel)clone();
			s.owner           = this;
			s.sequences       = null;
			s.parentSequence  = this;
			s.sequenceID      = Validation.generateUniqueID();
			
			this.exposes      = new Vector();
			this.waypoints    = new Vector();
			this.subSequences = new Vector();
			newChild(s);
			// setDirty re-parents the waypoints to the clone and, through parentSequence, also
			// invalidates this sequence.
			s.setDirty();
		}
		catch (CloneNotSupportedException ex)
		{
			// should never happen
		}
	}
	public void setDirty()
	{
	    // Make sure all the waypoints link back to "me"
		for (int i=0;i<waypoints.size(); i++) ((WaypointModel)waypoints.elementAt(i)).setParent(this);

		// Make sure the waypoints are in monotonic increasing order.
		// This is a precondition of the runtime structure.
		
		int last = waypoints.size()-1;
		// This sort runs in place and skips waypoints without p; those stay in their slots. For p
		// values [2, null, 1], the result is [1, null, 2].
		for (int i=0; i < last; i++)
		{
		    WaypointModel wi = (WaypointModel)waypoints.elementAt(i);
		    if (wi.getP() == null) continue;
		    float         ip = wi.getP().floatValue();
		    for (int j=i+1; j <= last; j++)
		    {
		        WaypointModel wj = (WaypointModel)waypoints.elementAt(j);
		        if (wj.getP() == null) continue;
		        float         jp = wj.getP().floatValue();
		        if (jp < ip)
		        {
		            waypoints.setElementAt(wj, i);
		            waypoints.setElementAt(wi, j);
		            wi = wj;
		            ip = jp;
		        }
		    }
		}
		// Invalidate the runtime, a new one will be built when it's needed again
		
		runtimeValid = false;
		
		// Invalidation travels up to the top sequence. A top sequence that is not script-specific
		// also notifies its SequencesModel, so it needs a non-null sequences field.
		if (parentSequence != null) parentSequence.setDirty();
		else if (!scriptSpecific) sequences.setDirty(this);
	}
	//----------------------------------------------------------------------------
	//
	// Property access
	//
	//
	public  String       getID()         { return sequenceID; }
	public  String       getDesc()       { return desc; }
	public  String       getObject()     { return objectID; }
	public  Vector       getExpose()     { return exposes; }
	public  Vector       getSequence ()  { return subSequences; }
	public  String       getUserMaterialID()
	{
		return userMaterialID;
	}
	public  MaterialModel getUserMaterial()
	{
		return getMaster().getMaterials().getMaterial(userMaterialID);
	}
	public  void         setUserMaterialID(String materialID)
	{
		// The check is null-safe, and equal values do not trigger setDirty or a runtime rebuild.
		if (userMaterialID == materialID || (userMaterialID != null && userMaterialID.equals(materialID))) return;
		userMaterialID = materialID;
		setDirty();
	}
	public  void         setDesc(String d)
	{
		if (desc == d || (desc != null && desc.equals(d))) return;
		desc = d;
		setDirty();
	}
	public  void         setObject(String o)
	{
		if (objectID == o || (objectID != null && objectID.equals(o))) return;
		objectID = o;
		setDirty();
	}
	public  boolean      hasSequences()
	{
		return subSequences.isEmpty() == false;
	}
	public  boolean      isSubSequence()
	{
		// A sequence counts as a sub-sequence only when its XML or editing owner is its parent
		// sequence.
		return owner != null && owner == parentSequence;
	}
	private SequenceModel getFirstSubOrSelf()
	{
	    return hasSequences() ? (SequenceModel)(subSequences.firstElement()) : this;
	}
	public  SequenceModel getOrCreateSub(String id)
	{
	    Enumeration it = subSequences.elements();
	    
	    while (it.hasMoreElements())
	    {
	        SequenceModel s = (SequenceModel)it.nextElement();
	        if (id.equals(s.getID())) return s;
	    }
	    // The new sub has no SequencesModel and gets the generated desc. It reaches its master
	    // only through parentSequence, and the id must be non-null.
	    SequenceModel s = new SequenceModel(null);
	    s.owner          = this;
	    s.parentSequence = this;
	    s.sequenceID     = id;
	    
	    subSequences.addElement(s);
	    return s;
	}
	
	/**
	 * Some editing tools wish to force all the waypoints in
	 * a sequence version to have IDs which reflect their descs.
	 */
	public  void         makeDescribedIDs()
	{
	    if (subSequences.size() > 0)
	    {
	        SequenceModel s = (SequenceModel)subSequences.firstElement();
	        s.makeDescribedIDs();                
	    }
	    else
	    {
	        Enumeration it = waypoints.elements();
	        
	        while (it.hasMoreElements())
	        {
	            WaypointModel wp = (WaypointModel)it.nextElement();
	            String        desc = wp.getDesc();
	            
	            // Leave unnamed or id'd waypoints alone
	            
	            if (desc == null || desc.trim().length() <= 0 ||
	                wp.getID() != null)
	            {
	                continue;
	            }
	            
	            // This estimable waypoint needs an identity, if
	            // its desc can be used directly great, otherwise
	            // append an increasing serial number
	            
	            String base = Validation.idFromDesc(desc);
	            String candID;
	            int    sfx = 0;
	            
	            // getWaypoint(String) returns null for a null ID, so a null base is taken as it
	            // is.
	            for (candID = base; getWaypoint(candID) != null; )
	            {
	                // Candidates are tried as base, then base0, base1, and so on, until the ID is
	                // free in this sequence.
	                candID = base + (sfx++);
	            }
	            wp.setID(candID);
	        }
	    }
	}
	//----------------------------------------------------------------------------
	//
	// Sequence interrogation
	//
	// These predicates return true if any subpart of this
	// sequence (at any deep in the sequence/subsequence
	// hierarchy) exposes/moves/fades something.
	//
	
	/**
	 * Return true if the object argument is exposed anywhere
	 * in this sequence.
	 */
	public  boolean      exposesObject(String obj)
	{
		if (obj == null) return false;
		
		Enumeration it;
		
		// First check the exposes
		
		it = exposes.elements();
		while (it.hasMoreElements())
		if (obj.equals  (((ExposeModel)  it.nextElement()).getID())) return true;
		
		// Check in all the sub-sequences
		
		it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).exposesObject(obj))    return true;
		
		return false;
	}
	
	/**
	 * Return true if the object that this deep sequence is trying to
	 * move or fade obj.
	 *
	 * This is different to exposesObject()
	 * because it checks if objectID (any subID) is obj, for example,
	 * it does't check if obj is a member of the assembly.
	 */
	public  boolean      actsOnObject (String obj)
	{
		if (obj == null) return false;
		
		// Check the object itself
		
		if (obj.equals(objectID))     return true;
		
		// Check in all the sub-sequences
		
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).actsOnObject(obj)) return true;
		return false;
	}
	public boolean actsOnObjectTransform(String obj)
	{
		 return actsOnObjectTransform(obj, true, true, true);
	}
	public boolean actsOnObjectTransform(String obj, boolean pos, boolean piv, boolean ori)
	{
		if (obj == null) return false;
		
		// Check the object itself
		
		if (obj.equals(objectID) && hasTransformWaypoint(pos, piv, ori)) return true;
		
		// Check in all the sub-sequences
		
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).actsOnObjectTransform(obj, pos, piv, ori)) return true;
		return false;	
	}
	/**
	 * Return true if this deep sequence fades obj.
	 */
	public  boolean      actsOnObjectAlpha(String obj)
	{
		if (obj == null) return false;
		
		// Check the object itself
		
		if (obj.equals(objectID) && hasAlphaWaypoint()) return true;
		
		// Check in all the sub-sequences
		
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).actsOnObjectAlpha(obj)) return true;
		return false;
	}
	/**
	 * Return true if any waypoint in this sequence or its sub-sequences
	 * swaps mat to swap.
	 */
	public  boolean      hasSwapMaterial(String mat, String swap)
	{
		return hasSwapMaterial(mat, swap, null /*matchID*/);
	}
	public  boolean      hasSwapMaterial(String mat, String swap, String matchID)
	{
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			// A null matchID matches every waypoint.
			if ((matchID == null || matchID.equals(w.getID())) && w.hasSwapMaterial(mat, swap)) return true;
		}
		it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).hasSwapMaterial(mat, swap, matchID)) return true;
		return false;
	}
	/**
	 * Unlike the three-argument form, this checks only this sequence's own waypoints, not its
	 * subs.
	 */
	public boolean hasSwapMaterial()
	{
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			if (w.getSwapMaterial().size() > 0) return true;
		}
		return false;
	}
	/**
	 * Only this sequence's own waypoints are checked, not its subs.
	 */
	public boolean hasFilterMaterial()
	{
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			if (w.getFilterMaterial() != null) return true;
		}
		return false;
	}
	public boolean actsOnMaterial(String mat)
	{
		if (mat == null) return false;
		
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements())
		if (((WaypointModel)it.nextElement()).actsOnMaterial(mat)) return true;
		
		it = subSequences.elements();
		while (it.hasMoreElements())
        if (((SequenceModel)it.nextElement()).actsOnMaterial(mat)) return true;
		
		return false;
	}
	private boolean hasIdenticalWaypoints(Vector vec)
	{
		// Waypoints are compared position by position, so the same states in a different order do
		// not count as identical.
		if (vec.size() != waypoints.size()) return false;
		
		for (int i=0; i<vec.size(); i++)
		{
			WaypointModel w  = (WaypointModel)waypoints.elementAt(i);
			WaypointModel v  = (WaypointModel)vec.      elementAt(i);
			AlphaModel    wa = w.getAlpha();
			AlphaModel    va = v.getAlpha();
		    if (wa == null && va != null) return false;
		    if (wa != null && va == null) return false;
			// Pairs where neither waypoint has an alpha are not compared further.
			if (wa == null && va == null) continue; // trivial partially identical sequences
			String wid = w.getID();
			String vid = v.getID();
			// p values must both be null or be equal, IDs must both be null or be equal, and alpha
			// values must be exactly equal as floats.
			if ((w.getP() == null ? v.getP() != null : !w.getP().equals(v.getP())) || ((wid != null || vid != null) && !(wid != null && wid.equals(vid))) || wa.getValue() != va.getValue()) return false;
		}
		return true;
	}
	/**
	 * Return true if this deep sequence fades obj AND the waypoints
	 * match those in the vector.
	 */
	public  boolean      actsOnObjectAlpha(String obj, Vector identicalWaypoints)
	{
		if (obj == null) return false;
		
		// Check the object itself
		
		if (obj.equals(objectID) && hasAlphaWaypoint() && hasIdenticalWaypoints(identicalWaypoints)) return true;
		
		// Check in all the sub-sequences
		
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		if (((SequenceModel)it.nextElement()).actsOnObjectAlpha(obj, identicalWaypoints)) return true;
		return false;
	}
	/**
     * Return true if any waypoint of this sequence sets an alpha.
     */
    public  boolean      hasAlphaWaypoint()
    {
        Enumeration it = waypoints.elements();
        
        while (it.hasMoreElements())
        {
            if (((WaypointModel)it.nextElement()).getAlpha() != null)
            {
                return true;
            }
        }   
        return false;
    }
    private boolean      onlyTouchesAlpha2()
    {
        Enumeration it = waypoints.elements();
        
        while (it.hasMoreElements())
        {
            if (((WaypointModel)it.nextElement()).onlyTouchesAlpha() == false)
            {
                return false;
            }
        }   
        return true;
    }
    
    /**
     * Return true if this sequence or a sub-sequence fades an object
     * whose effective alpha is below one.
     */
    public  boolean      hasAlphaWaypointLessThanOne()
    {
        if (hasAlphaWaypoint())
        {
            ObjectRuntime    rt;
            
            // This reads the object's effective runtime alpha, not the waypoint values. It
            // requires the top sequence to have a SequencesModel.
            rt    = getTopSequence().sequences.getParent().getObjects().getRuntime(objectID);
            if (rt != null && rt.getEffectiveAlpha() < 1) return true;
        }
        Enumeration it = subSequences.elements();
        while (it.hasMoreElements())
        if (((SequenceModel)it.nextElement()).hasAlphaWaypointLessThanOne()) return true;
        return false;
    }
    public  boolean      hasTransformWaypoint(boolean pos, boolean piv, boolean ori)
    {
        Enumeration it = waypoints.elements();
        
        while (it.hasMoreElements())
        {
            WaypointModel w = (WaypointModel)it.nextElement();
            if ((pos && w.getPosition()    != null) ||
	            (piv && w.getPivot()       != null) ||
	            (ori && w.getOrientation() != null)) { return true; }
        }   
        return false;
    }
	public void scale(float factor)
	{
		MasterModel.scale(waypoints   , factor);
		MasterModel.scale(subSequences, factor);
	}
	public boolean isAlphaPeer(String otherObject)
	{
		if (otherObject == null) return false;
		// This asks whether the whole top-level tree also fades otherObject with waypoints
		// matching this sequence's effective waypoints.
		return getTopSequence().actsOnObjectAlpha(otherObject, getWaypoint());
	}
	private SequenceModel getTopSequence()
	{
		// This climbs only while owner is the parent sequence.
		if (isSubSequence()) return parentSequence.getTopSequence();
		return this;
	}
	/**
	 * Chooses a waypoint ID, based on the candidate, that is not yet
	 * used in this sequence.
	 */
	public String getUniqueWaypointID(String candidate)
	{
		// Fall back to a default candidate
		
		if (candidate == null ||
		   (candidate = candidate.trim()).length() == 0)
		{
			// Blank or null candidates become "wp".
			candidate = "wp";
		}
		// The lock is the class object, so it is shared by every sequence. The class is loaded
		// lazily on first use.
		synchronized(sequenceClass != null ? sequenceClass : (sequenceClass = loadClass("com.brivorio.master.model.SequenceModel")))
		{
			String suffix = "";
			int    attempt= 0;
			while (true)
			{
				String id = candidate + suffix;
				if (getWaypoint(id) == null)
				{
					return id;
				}
				// Candidates are tried as candidate, then candidate1, candidate2, and so on.
				suffix = "" + (++attempt);
			}
		}
	}
	//----------------------------------------------------------------------------
	//
	// Waypoint editing and querying
	//
	//
	public WaypointModel addWaypoint(WaypointModel wp)
	{
		wp.setParent(this);
		waypoints.addElement(wp);
		setDirty();
		return wp;
	}
	public WaypointModel newWaypoint(WaypointModel prototype)
	{
		return addWaypoint(new WaypointModel(prototype));
	}
	public void promote()
	{
		if (sequences != null) sequences.promote(this);
	}
	public void demote()
	{
		if (sequences != null) sequences.demote(this);
	}
	public void mergeInto(SequenceModel parent)
	{
		if (sequences != null) sequences.mergeInto(parent, this);
	}
	/**
	 * Return the vector of waypoints which comprise the running of the
	 * sequence. If this sequence is in fact 'logical' and made up
	 * of sub-sequences then return the waypoints of the first
	 * sub-sequence.
	 *
	 */
	public Vector        getWaypoint()
	{
	    // A container's waypoints are those of its first immediate sub, followed recursively.
	    if (hasSequences()) return getFirstSubOrSelf().getWaypoint();
	    return waypoints;
	}
	/**
	 * Return the waypoint with the supplied ID, looking in the first
	 * sub-sequence if this sequence has sub-sequences, or null if
	 * there is none.
	 */
	public WaypointModel getWaypoint(String waypointID)
	{
	    if (waypointID == null)    return null;
		if (hasSequences())        return getFirstSubOrSelf().getWaypoint(waypointID);
		Enumeration it =waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			if (waypointID.equals(w.getID()))     return w;
		}
		return null;
	}
	public Vector getDescribedWaypoints()
	{
		return getDescribedWaypoints(false /*idRequired*/);
	}
	/**
	 * Returns a vector of described waypoints.
	 */
	public Vector getDescribedWaypoints(boolean idRequired)
	{
		if (hasSequences()) return getFirstSubOrSelf().getDescribedWaypoints(idRequired);
		Vector         result = new Vector(waypoints.size());
		Enumeration it =waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			if (w.getDesc() != null && w.getDesc().trim().length() > 0 && (w.getID() != null || idRequired == false)) result.addElement(w);
		}
		return result;
	}
	/**
	 * Returns true if the sequence has no waypoints or its first
	 * waypoint has no p value.
	 */
	public  boolean      isDiscrete()
	{
		Vector w = getWaypoint();
		// An empty effective waypoint list counts as discrete.
		if (w.size() == 0) return true;
		return ((WaypointModel)w.firstElement()).getP() == null;
	}
	/**
	 * Sets the position of this sequence on the parametric scale.
	 */
	public  void         setCurrentP(float p)
	{
		getRuntime().setCurrentP(p);
	}
	/**
	 * Sets the position of this sequence by jumping to a (possibly)
	 * anonymous waypoint.
	 */
	public  void         setCurrentWaypoint(WaypointModel waypt)
	{
		// A p value takes precedence over the waypoint's ID.
		if (waypt.getP() != null) setCurrentP(waypt.getP().floatValue());
		else                      setCurrentWaypoint(waypt.getID());
	}
	/**
	 * Sets the position of this sequence by jumping to a named
	 * waypoint.
	 */
	public  void         setCurrentWaypoint(String waypointID)
	{
		WaypointModel w = getWaypoint(waypointID);
		// An unknown ID is logged, and the position stays unchanged.
		if (w == null)
		{
		    Log.whisper("Attempted to jump sequence " + sequenceID + " to unknown waypoint " + waypointID);
		}
		else
		{            
			getRuntime().setCurrentID(waypointID);
		}
	}
	/**
	 * Gets the current position on the parametric scale.
	 */
	public  float        getCurrentP()
	{
		return getRuntime().currentP;
	}
	/**
	 * Returns the most recently set position waypoint which can be
	 * anonymous or be a previously set named waypoint.
	 */
	public  WaypointModel getCurrentWaypoint()
	{
		return new WaypointModel(getRuntime());
	}
	
	/**
	 * Returns the state of this track in the top sequence's runtime
	 * as a waypoint, or null if this sequence has sub-sequences.
	 */
	public  WaypointModel getCurrentWaypointState()
	{
	    // Containers have no single track state.
	    if (hasSequences()) return null;
	    
	    SequenceModel topSeq = getTopSequence();
	    SequenceRuntime topRt = topSeq.getRuntime();
	    
	    // the track - interpreted as sub-sequences of the getTopSeq()
	    // that get compiled into tracks in the SequenceRuntime
	    int trackIdx = 0;  
	    
	    // trackIdx must match the leaf order that getRuntime used when building tracks. The first
	    // immediate sub, or this sequence itself, is track 0.
	    if (topSeq.getFirstSubOrSelf() != this)
	    {
	        Vector subSeqs = topSeq.getSubSequences(null);
	        int    numSeqs = subSeqs.size();
	        
	        for (int i=0; i<numSeqs; i++)
            {
                if (subSeqs.elementAt(i) == this)
                {
                    trackIdx = i;
                    break;
                }
            }
	    }
        WaypointModel wp = new WaypointModel();
        
        // Position, pivot, orientation and alpha
        
        int msk = topRt.mask[trackIdx];
        // These mask bits are the ones getRuntime sets.
        if ((msk & 1) != 0)
	    {
	        wp.setPosition   (new PositionModel(topRt.posX [trackIdx], topRt.posY [trackIdx], topRt.posZ [trackIdx]));
	    }
        if ((msk & 2) != 0)
	    {
	        wp.setPivot      (new PivotModel(topRt.pivX [trackIdx], topRt.pivY [trackIdx], topRt.pivZ [trackIdx]));
	    }
        if ((msk & 4) != 0)
	    {
	        wp.setOrientation(new OrientationModel(topRt.oriTh[trackIdx], topRt.oriPh[trackIdx], topRt.oriPs[trackIdx]));
	    }
	    if ((msk & 8) != 0)
	    {
	        wp.setAlpha      (new AlphaModel(topRt.alpha [trackIdx]));
	    }
        // Filter material
        if ((msk & 0x10) != 0)
        {
            MaterialRuntime[] selector = topRt.filterMatSelector[trackIdx];
            if (selector != null)
            {
                Vector matSelect = new Vector(selector.length);
                
                for (int i=0; i<selector.length; i++)
                {
                    MaterialRuntime mat = selector[i];
                    // Materials that were not resolved leave null selector slots, which are
                    // skipped here.
                    if (mat == null) continue;
                    matSelect.addElement(selector[i].id);
                }
                float        filterAlpha = topRt.filterMatAlpha[trackIdx];
                AlphaModel   alpha       = Float.isNaN(filterAlpha) ? null : new AlphaModel(filterAlpha);
                FilterMaterialModel filterMaterial = new FilterMaterialModel(
                        null /*id*/,
                        matSelect,
                        alpha);
                int[] curve = topRt.filterMatCurve[trackIdx];
                if (curve != null)
                {
                    filterMaterial.setCurve(new CurveModel(curve));
                }
                wp.setFilterMaterial(filterMaterial);
            }           
        }
        // Swap material
        if ((msk & 0x20) != 0)
        {
            MaterialRuntime[] mat     = topRt.swapMatSelector [trackIdx];
            String[]          substID = topRt.swapMatSubstID[trackIdx];
            if (mat != null && substID != null)
            {
                for (int i = 0; i < mat.length; i++)
                {
                    if (mat[i] == null || substID[i] == null) continue;
                    wp.addSwapMaterial(mat[i].id, substID[i]);
                }
            }
        }
	    return wp;
	}
	/**
	 * Returns the id of the waypoint set by setCurrentWaypoint(String).
	 * will return null if the current position was set by setCurrentP(float)
	 */
	public  String       getCurrentWaypointID()
	{
		return getRuntime().currentID;
	}
	/**
	 * Return the MasterModel instance which owns this sequence.
	 */
	public  MasterModel  getMaster()
	{
		// Every sequence needs either a SequencesModel or a parent sequence; otherwise this fails.
		if (sequences != null) return sequences.getParent();
		else                   return parentSequence.getMaster();
	}
	/**
	 * Append a waypoint which swaps mat to swap.
	 */
	public  String       addSwap(MaterialModel mat, MaterialModel swap)
	{
		// Both the ID and the desc use the current waypoint count; for example, with 2 waypoints
		// they are "swap2" and "Swap 2".
		String desc = "Swap " + waypoints.size();
		WaypointModel w = new WaypointModel("swap" + waypoints.size(), desc, mat, swap);
		addWaypoint(w);
        return w.getID();
	}
	/**
	 * Return true if the runtime state of the sequence is current.
	 */
	public  boolean      currentApplies()
	{
		return getRuntime().isStateCurrent();
	}
	//----------------------------------------------------------------------------
	//
	// Validation
	//
	//
	/**
	 * Check if the sequence 'obviously' overlaps another sequence. This
	 * doesn't need to be perfect; very quick operation.
	 */
	public boolean testOverlap(SequenceModel other)
	{
		if (other == null) return false;
		
		// Containers are compared through their subs, on either side, so only leaf waypoints are
		// ever compared directly.
		if (hasSequences())
		{
			Enumeration it = subSequences.elements();
			while (it.hasMoreElements())
			{
				SequenceModel s = (SequenceModel)it.nextElement();
				if (s.testOverlap(other)) return true;
			}
			return false;
		}
		if (other.hasSequences())
		{
			Enumeration it = other.subSequences.elements();
			while (it.hasMoreElements())
			{
				SequenceModel s = (SequenceModel)it.nextElement();
				if (s.testOverlap(this)) return true;
			}
			return false;
		}
		// Two null object IDs count as the same object here.
		if (objectID != other.objectID && (objectID == null || !objectID.equals(other.objectID))) return false;
		
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel wi  = (WaypointModel)it.nextElement();
			Enumeration   j   = other.waypoints.elements();
			while (j.hasMoreElements())
			{
				WaypointModel wj = (WaypointModel)j.nextElement();
				if (wi.testOverlap(wj)) return true;
			}
		}
		return false;
	}
	/**
	 * Strips invalid sequence and waypoint IDs.
	 * Sequence IDs will use letters and digits only, nothing else.
	 * Each waypoint that has an ID gets its p value times 1000 as its
	 * new ID, or its index if it has no p value.
	 */
	public  void         normalizeIDs(ScriptsModel scripts)
	{
		// Strip the SequenceID
		
		if (desc.length()   > 1)
		{
			String oldID = sequenceID;
			
			// Build an Alphanumeric-only sequence ID which contains
			// the sequence's desc (uppercase alphanumeric only)
				
			StringBuffer sb      = new StringBuffer();
			// For example, the desc "Door open" becomes "DOOROPEN". The rename is skipped unless
			// more than one letter or digit remains.
			String       descup  = desc.toUpperCase();
			for (int   i = 0; i< descup.length(); i++)
			{
				char c = descup.charAt(i);
				if (Character.isLetterOrDigit(c)) sb.append(c);
			}
			descup = sb.toString();
			
			// Rename the sequence id everywhere
			
			if (descup.length() > 1)
			{
			    // Scripts are renamed before the field changes, so they still match the old ID.
			    // The waypoint renames below use the new sequence ID.
			    scripts.renameSequence(sequenceID, descup);
				sequenceID = descup;
			}
		}
		
		// Strip the waypointi IDs
		
		int count = 0;
		// This goes through the effective waypoints, which belong to the first sub-sequence when
		// this sequence is a container.
		Enumeration it = getWaypoint().elements();
		while (it.hasMoreElements())
		{
			WaypointModel way   = (WaypointModel)it.nextElement();
			String        oldID = way.getID();
			if (oldID != null)
			{
				Float   p     = way.getP();
				// The ID is p times 1000, truncated; for example, p = 0.25 gives "250". Without p,
				// the ID is the list index, which counts every waypoint, including those without
				// IDs.
				int     idVal = p != null ? (int)(p*1000) : count;
				String  newID = Integer.toString(idVal);
				// The rename is applied in every sub-sequence as well, so the IDs stay consistent
				// across tracks.
				replaceWaypointID(oldID, newID);
				scripts.renameWaypoint(sequenceID, oldID, newID);
			}
			count ++;
		}
	}
	/**
	 * Used by normalizeIDs.
	 */
	private void  replaceWaypointID(String oldID, String newID)
	{
	    Enumeration      it;
		it = subSequences.elements();
		while (it.hasMoreElements()) ((SequenceModel)it.nextElement()).replaceWaypointID(oldID, newID);
		
		it = waypoints.elements();
		while (it.hasMoreElements())
		{
			WaypointModel w = (WaypointModel)it.nextElement();
			if (oldID.equals(w.getID())) w.setID(newID);
		}
	}
	/**
	 * Test if all the objects faded by this sequence are public.
	 */
	public boolean validatePublicFades(boolean fix)
	{
		boolean valid = true;
		if (objectID != null)
		{
			ObjectModel   om = getMaster().getObjects().getObject(objectID);
			if (om != null && om.isPrivate() && hasAlphaWaypoint())
			{
			    valid = false;
			    if (fix) om.setPrivate(false);
			}
		}
		Enumeration it = subSequences.elements();
		// Without fix, the walk stops at the first invalid sub. With fix, every sub is visited so
		// each one can be made public.
		while (it.hasMoreElements() && (fix || valid))
		{
		    SequenceModel s = (SequenceModel)it.nextElement();
		    if (!s.validatePublicFades(fix)) valid = false;
		}
		return valid;
	}
	/**
	 * Removes the sub-sequences which act on the object referenced by
	 * the argument. Returns true if nothing is left of this sequence.
	 */
	public boolean pruneObjectSequences(String objectID)
	{
		// A leaf reports true when it acts on the object, and its parent drops it. A container
		// reports true only when every sub was dropped.
		if (!hasSequences()) return this.objectID != null && this.objectID.equals(objectID);
		
		Vector toKeep = new Vector();
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		{
			SequenceModel sub = (SequenceModel)it.nextElement();
			if (!sub.pruneObjectSequences(objectID))
			{
				toKeep.addElement(sub);
			}
			else
			{
				System.err.println("Removing sequence " + sub.getID() + " which acts on object " + objectID + " from " + getID());
			}
		}
		subSequences = toKeep;
		setDirty();
		return subSequences.size() == 0;
	}
	public boolean pruneObjectFadeSequences(String objectID)
	{
		// Only leaves whose waypoints all touch nothing but alpha are dropped. A leaf with no
		// waypoints counts as alpha-only.
		if (!hasSequences()) return this.objectID != null && this.objectID.equals(objectID) && onlyTouchesAlpha2();
		
		Vector toKeep = new Vector();
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		{
			SequenceModel sub = (SequenceModel)it.nextElement();
			if (!sub.pruneObjectFadeSequences(objectID))
			{
				toKeep.addElement(sub);
			}
			else
			{
				System.err.println("Removing sequence " + sub.getID() + " which fades object " + objectID + " from " + getID());
			}
		}
		subSequences = toKeep;
		setDirty();
		return subSequences.size() == 0;
	}
	/**
	 * Tests if the sequence or any of its sub-sequences fades an object.
	 */
	public boolean isObjectFadeSequence()
	{
        
		if (!hasSequences()) return objectID != null && hasAlphaWaypoint();
		
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		{
			SequenceModel sub = (SequenceModel)it.nextElement();
			if (sub.isObjectFadeSequence()) return true;
		}
		return false;		
	}
	public void convertObjectFadeToMaterialFade()
	{
		if (objectID != null)
		{
		    ObjectModel om = getMaster().getObjects().getObject(objectID);
		    if (om != null)
		    {
				Vector materialList = new Vector();
				om.collectUsedMaterials(materialList);
				Enumeration it = waypoints.elements(); 
				while (it.hasMoreElements())
				{
					WaypointModel way = (WaypointModel)it.nextElement();
					way.convertObjectFadeToMaterialFade(materialList);
				}
		    }
		}
		Enumeration it = subSequences.elements();
		while (it.hasMoreElements())
		{
			SequenceModel sub = (SequenceModel)it.nextElement();
			sub.convertObjectFadeToMaterialFade();
		}		
	}
	public boolean pruneMaterialSwaps(String mat, String swap)
	{
		Enumeration it = waypoints.elements();
		while (it.hasMoreElements()) ((WaypointModel)it.nextElement()).removeSwapMaterial(mat, swap);
		
		it = subSequences.elements(); // take it again
		while (it.hasMoreElements()) ((SequenceModel)it.nextElement()).pruneMaterialSwaps(mat, swap);
		
		return hasSequences() && subSequences.size() == 0;
	}
	public void renameObject(String objectID, String oldName, String newName)
	{
	    if (actsOnObject(objectID) && desc != null)
	    {
	        int index = desc.indexOf(oldName);
	        
	        // Only the first occurrence of oldName is replaced. The check is deep, so a container
	        // renames its own desc when any sub acts on the object.
	        if (index != -1) setDesc(desc.substring(0, index) + newName + desc.substring(index + oldName.length()));
	    }
	    Enumeration it = subSequences.elements();
	    while (it.hasMoreElements()) ((SequenceModel)it.nextElement()).renameObject(objectID, oldName, newName);
	}
	public void simplify()
	{
		// Containers and sub-sequences are left unchanged.
		if (hasSequences() || isSubSequence()) return; // only simplify stand-alone sequences without sub-sequences
		// Duplicates of the first waypoint's state are removed from the front, then the
		// second-to-last is removed while it matches the last. At least two waypoints always
		// remain.
		while (waypoints.size() > 2) // always keep at least two waypoints
		{
			WaypointModel first  = (WaypointModel)waypoints.elementAt(0);
			WaypointModel second = (WaypointModel)waypoints.elementAt(1);
			if (first.sameState(second))
			{
				waypoints.removeElement(second);
				continue;
			}
			int len = waypoints.size();
			first  = (WaypointModel)waypoints.elementAt(len-1);
			second = (WaypointModel)waypoints.elementAt(len-2);
			if (first.sameState(second)) waypoints.removeElement(second);
			else
			{
				if (len == 3)
				{
					first  = (WaypointModel)waypoints.elementAt(0);
					second = (WaypointModel)waypoints.elementAt(len-1);
					// With three waypoints left and the first and last in the same state, the
					// middle one takes the last p and the last is removed. For example, A at 0, B
					// at 0.5, A at 1 becomes A at 0, B at 1.
					if (first.sameState(second))
					{
						WaypointModel keep = (WaypointModel)waypoints.elementAt(1);
						keep.setP(second.getP());
						waypoints.removeElement(second);
					}
				}
				break;
			}
		}
	}
	
	//----------------------------------------------------------------------------
	//
	// R U N T I M E
	//
	// This subsection is entirely concerned with building a faster
	// more efficient runtime version of the sequence.
	//
	public SequenceRuntime getRuntime()
	{
        if (this.runtimeValid && this.runtime != null) return this.runtime;
        
        float currentP  = 0;
        String currentID= null;

        // If the runtime exists save the current waypoint position and
        // reset it after the runtime has been built
        
        if (this.runtime == null)
        {
            this.runtime = new SequenceRuntime();
        }
        else
        {
            // These save the position so a rebuild does not move the animation.
            currentP  = this.runtime.currentP;
            currentID = runtime.currentID;
        }
        // The flag is set before the rebuild starts and is cleared only by setDirty.
        this.runtimeValid = true;
        
	    MasterModel master  = getMaster();
	    
        // In the main part of this method we collect a set of waypoints
        // and build the SequenceRuntime state to match.
        
	    Vector seqs;
	    {
	        // Tracks are the leaf sequences, collected depth-first by getSubSequences.
	        seqs                 = getSubSequences(null);
	        int numTracks        = seqs.size();
	        int maxNumPs         = 0;
	        Enumeration it       = seqs.elements();
	        
	        // Upper bound on number of ps
	        
	        while (it.hasMoreElements())
	        {   
	            SequenceModel s = (SequenceModel)it.nextElement();
	            // This counts every waypoint, including p-less ones, so the result is an upper
	            // bound.
	            maxNumPs       += s.getWaypoint().size();
	        }
	        // Sort and uniquify the p values
	        
	        int numDistinctPs = 0;
	        // This is an insertion sort that drops duplicates. For inputs 0.5, 0, 0.5, 1 the array
	        // grows as [0.5], then [0, 0.5], stays [0, 0.5], then becomes [0, 0.5, 1]. The array
	        // is sized for every waypoint, so it can never overflow.
	        float[] distinctPs= new float[maxNumPs];
	        boolean firstSequence = true;
	        int numIdWaypoints= 0;
	        
	        // Find all the distinct waypoint positions and put them in
	        // ascending order for interpolation
	        
	        for (Enumeration seqIt = seqs.elements(); seqIt.hasMoreElements(); )
	        {                    
                for (Enumeration wayIt = ((SequenceModel)seqIt.nextElement()).getWaypoint().elements(); wayIt.hasMoreElements(); )
	            {
	                WaypointModel w  = (WaypointModel)wayIt.nextElement();
	                Float         pFl= w.getP();

	                if (pFl == null)
	                {
	                    // Only the first track's p-less waypoints become entries. On other tracks
	                    // they are reachable only through an ID taken from the first track.
	                    if (firstSequence)
	                    {
	                        numIdWaypoints++;
	                    }
	                    continue;
	                }
	                float p = pFl.floatValue();
	                int   pos;
	                for (pos=0; pos<numDistinctPs && distinctPs[pos] < p; pos++)
	                {
	                }
	                if (pos == numDistinctPs) // larger than all
	                {
	                    distinctPs[pos] = p;
	                    numDistinctPs ++;
	                }
	                else if (distinctPs[pos] != p) // larger than some, equal to none
	                {               
	                    numDistinctPs ++;
	                    float swap = p;
	                    for ( ; pos < numDistinctPs; pos++)
	                    {
	                        float tmp     = distinctPs[pos];
	                        distinctPs[pos] = swap;
	                        swap = tmp;
	                    }
	                }
	            }
	            firstSequence = false;
	        }
	        // Workspace for the waypoints
	        
	        final int numWPs = numDistinctPs + numIdWaypoints; // entry in runtime
	        float[]  wpP     = new float[numWPs];              // p val for an entry
	        String[] wpID    = new String[numWPs];             // id of a waypoint where present
	        Object[] object  = new Object[numTracks];
	        int[]    wpMask;
	        float[]  wpPosX  = null;
	        float[]  wpPosY  = null;
	        float[]  wpPosZ  = null;
	        float[]  wpOriTh = null;
	        float[]  wpOriPh = null;
	        float[]  wpOriPs = null;
	        float[]  wpPivX  = null;
	        float[]  wpPivY  = null;
	        float[]  wpPivZ  = null;
	        float[]  wpAlpha = null;
	        MaterialRuntime[][] wpFilterMatSelector = null;
	        int[][]             wpFilterMatCurve    = null;
	        float[]             wpFilterMatAlpha    = null;
	        MaterialRuntime[][] wpSwapMatSelector   = null;
	        String[][]          wpSwapMatSubstID    = null;
	        
	        // Now we have all the ps, interpolate the animated properties
	        
	        float lastP = Float.NEGATIVE_INFINITY;  // last used 'p' estimator
	        
	        for (int idx=0; idx < numDistinctPs; idx++)
	        {
	            wpP[idx] = lastP = distinctPs[idx];
	        }
	        for (int idx=numDistinctPs; idx < numWPs; idx++)
	        {
	            // ID-only entries all take the largest distinct p, or negative infinity when no
	            // waypoint on any track has a p.
	            wpP[idx] = lastP;
	        }
            int dataSize = numTracks * numWPs;
            
	        wpMask = new int[dataSize];
	        
	        ObjectsModel objectsModel = master.getObjects();
	        firstSequence = true;
	        
	        for (int trackIdx = 0; trackIdx < seqs.size(); trackIdx++)
	        {
	            SequenceModel seq = (SequenceModel)seqs.elementAt(trackIdx);
	            // This is the track's object runtime, which a light waypoint below may replace.
	            object[trackIdx]  = objectsModel.getRuntime(seq.getObject());

	            for (int wpIdx = 0; wpIdx < numWPs; wpIdx++)
	            {
	                float p = wpP[wpIdx];

	                // Get hold of the input waypoints
	                
	                WaypointModel wp = null;
	                
	                if (wpIdx < numDistinctPs)
	                { 
	                    // This waypoint is a waypoint with a 'p' value so we have to
	                    // interpolate the state on this track. This algorithm linearly
	                    // interpolates all the state for any input waypoint. If there is
	                    // no input waypoint with the requested 'p' then an anonymous
	                    // waypoint is created as an interpolation of the lo and
	                    // hi waypoints.
	                    
	                    WaypointModel loWp = null,
	                                  hiWp = null;
	                    
	                    for (Enumeration wpIt = seq.getWaypoint().elements(); wpIt.hasMoreElements(); )
	                    {
	                        WaypointModel w  = (WaypointModel)wpIt.nextElement();
	                        Float         pFl= w.getP();
	                        
	                        if (pFl == null) continue; // skip by-reference waypoints
	                        if (pFl.floatValue() == p)
			                {
	                            hiWp = loWp = w;
			                    break;
			                }
			                // This walk relies on the waypoints being sorted by p, which setDirty
			                // ensures. For track p values 0 and 1 with p = 0.5, it ends with lo at
			                // 0 and hi at 1. For p = 0.2 with track values 0.5 and 1, it ends with
			                // lo null and hi at 0.5, so the first state is held.
			                loWp = hiWp;
			                hiWp = w;
	                        if (pFl.floatValue() > p) break;
	                    }
	                    // Past the last waypoint, hi is below p, so the last state is held instead
	                    // of being extrapolated.
	                    if (hiWp != null && hiWp.getP().floatValue() < p) loWp = hiWp;
	                    if (loWp == hiWp && loWp != null)
	                    {
	                        wp = loWp;
	                    }
	                    else if (loWp == null)
	                    {
	                        wp = hiWp;
	                    }
	                    else if (hiWp == null)
	                    {
	                        wp = loWp;
	                    }
	                    else
	                    {
	                        // An anonymous waypoint is built only when p falls strictly between
	                        // two waypoints of this track.
	                        wp = new WaypointModel(loWp, hiWp, p);
	                    }
	                }
	                else
	                {
	                    // This waypoint does not have a 'p' so it must have an
	                    // ID. The first sequence supplies them in order, the
	                    // other sequences are looked up by that ID.
	                    
	                    if (firstSequence)
	                    {
	                        int idOnlyCnt = 0;
	                        for (Enumeration wpIt=seq.getWaypoint().elements(); wpIt.hasMoreElements(); )
	                        {
	                            WaypointModel w = (WaypointModel)wpIt.nextElement();
	                            if (w.getP() != null) continue;
	                            // The n-th ID-only entry takes the n-th p-less waypoint of the
	                            // first track, counting only p-less waypoints.
	                            if (idOnlyCnt == wpIdx - numDistinctPs)
	                            {
	                                wp = w;
	                                break;
	                            }
	                            idOnlyCnt++;
	                        }
	                    }
	                    else
	                    {
	                        // Tracks after the first find ID-only states by the first track's ID.
	                        // A missing or empty ID leaves this track without state at that entry.
	                        String id = wpID[wpIdx];
	                        
	                        if (id == null || id.length() == 0) wp = null;
	                        else            wp = seq.getWaypoint(id);
	                    }
	                }
	                // Write out the waypoint for this track.
	                // Whenever we see a property in the input waypoint we turn on the bit in
	                // the mask.

	                if (wp != null)
	                {
	                    // Runtime data is laid out waypoint-major with one slot per track, at
	                    // numTracks * wpIdx + trackIdx; for example, with 3 tracks, waypoint 2 of
	                    // track 1 is slot 7. The runtime reads it back per track, as
	                    // getCurrentWaypointState does.
	                    int dataIdx = numTracks * wpIdx + trackIdx;
	                    
		                // wpID is filled only from the first track, for p entries as well; those
		                // IDs may be null.
		                if (firstSequence) wpID[wpIdx] = wp.getID();
		                
		                // Position
		                
		                PositionModel pos = wp.getPosition();
		                if (pos != null)
		                {
		                    // Property arrays are allocated only when some track sets the
		                    // property. Otherwise they are passed as null, and the mask bit is the
		                    // only record of presence.
		                    if (wpPosX == null)
		                    {
		                        wpPosX = new float[dataSize];
		                        wpPosY = new float[dataSize];
		                        wpPosZ = new float[dataSize];
		                    }
		                    // Mask bits are 1 position, 2 pivot, 4 orientation, 8 alpha, 0x10
		                    // filter material and 0x20 swap material. getCurrentWaypointState
		                    // decodes the same bits.
		                    wpMask[dataIdx] |= 1;
		                    
		                    wpPosX[dataIdx] = pos.getX();
		                    wpPosY[dataIdx] = pos.getY();
		                    wpPosZ[dataIdx] = pos.getZ();
		                }
		                
		                // Orientation
		                
		                OrientationModel ori = wp.getOrientation();
		                if (ori != null)
		                {
		                    if (wpOriTh == null)
		                    {
	                            wpOriTh = new float[dataSize];
	                            wpOriPh = new float[dataSize];
	                            wpOriPs = new float[dataSize];
		                    }
		                    wpMask[dataIdx] |= 4;
		                    
		                    wpOriTh[dataIdx] = ori.getTheta();
		                    wpOriPh[dataIdx] = ori.getPhi();
		                    wpOriPs[dataIdx] = ori.getPsi();
		                }
		                
		                // Pivot
		                
		                PivotModel piv = wp.getPivot();
		                if (piv != null)
		                {
		                    if (wpPivX == null)
		                    {
		                        wpPivX = new float[dataSize];
		                        wpPivY = new float[dataSize];
		                        wpPivZ = new float[dataSize];
		                    }
		                    wpMask[dataIdx] |= 2;
		                    
		                    wpPivX[dataIdx] = piv.getX();
		                    wpPivY[dataIdx] = piv.getY();
		                    wpPivZ[dataIdx] = piv.getZ();
		                }
		                
		                // Alpha.
		                
		                AlphaModel alpha = wp.getAlpha();
		                if (alpha != null)
		                {
		                    if (wpAlpha == null)
		                    {
		                        wpAlpha = new float[dataSize];
		                    }
		                    wpMask [dataIdx] |= 8;
		                    
		                    wpAlpha[dataIdx]  = alpha.getValue();
		                }
		                // The light state is put into the standard orientation
		                // and alpha properties, and the light replaces the
		                // track's object.
		                
		                DirectionalLightModel dl = wp.getDirectionalLight();
		                if (dl != null)
		                {
		                    // A light replaces the track's object for the whole track, not just
		                    // this entry. If the light ID is not found, the object slot becomes
		                    // null and no light state is written.
		                    object[trackIdx] = objectsModel.getDirectionalLight(dl.getID());
		                    if (object[trackIdx] != null)
		                    {
			                    if (wpOriTh == null)
			                    {
		                            wpOriTh = new float[dataSize];
		                            wpOriPh = new float[dataSize];
		                            wpOriPs = new float[dataSize];
			                    }
			                    wpMask[dataIdx] |= 4;
			                    
			                    wpOriTh[dataIdx] = dl.getTheta();
			                    wpOriPh[dataIdx] = dl.getPhi();
			                    // Lights have no psi, so 0 is stored.
			                    wpOriPs[dataIdx] = 0;
			                    
				                if (wpAlpha == null)
				                {
				                    wpAlpha = new float[dataSize];
				                }
				                wpMask [dataIdx] |= 8;		                    
			                    // Light intensity goes in the alpha slot and sets the alpha bit.
			                    wpAlpha[dataIdx]  = dl.getIntensity();
	                        }
		                }
		                AmbientLightModel al = wp.getAmbientLight();
		                if (al != null)
		                {
		                    object[trackIdx] = objectsModel.getAmbientLight(al.getID());
		                    if (object[trackIdx] != null)
		                    {                               
				                if (wpAlpha == null)
				                {
				                    wpAlpha = new float[dataSize];
				                }
				                wpMask [dataIdx] |= 8;
			                    wpAlpha[dataIdx]  = al.getIntensity();
	                        }
		                }
		                
		                // Filter material.
		                
		                MaterialsModel mats = getMaster().getMaterials();
		                FilterMaterialModel filterMat = wp.getFilterMaterial();
		                
		                if (filterMat != null)
		                {
		                    if (wpFilterMatSelector == null)
		                    {
		                        wpFilterMatSelector = new MaterialRuntime[dataSize][];
		                        wpFilterMatCurve    = new int[dataSize][];
		                        wpFilterMatAlpha    = new float[dataSize];
		                    }
		                    wpMask   [dataIdx] |= 0x10;
		                    // The selector keeps one slot per select entry. Unknown materials
		                    // leave a null slot, which readers have to skip.
		                    wpFilterMatSelector[dataIdx] = new MaterialRuntime[filterMat.getSelect().size()];
		                    int numSel = filterMat.getSelect().size();
		                    for (int selIdx = 0; selIdx < numSel; selIdx++)
		                    {
		                        String        mid = ((SelectModel)filterMat.getSelect().elementAt(selIdx)).getID();
		                        MaterialModel mm  = mats.getMaterial(mid);
		                        
		                        if (mm == null)
		                        {
		                            System.err.println("Unable to find material " + mid + " referenced by sequence " + sequenceID);
		                        }
		                        else
		                        {
		                            wpFilterMatSelector[dataIdx][selIdx] = mm.getRuntime();
		                        }
		                    }
		                    if (filterMat.getCurve() != null)
		                    {
		                        wpFilterMatCurve[dataIdx] = filterMat.getCurve().getLut();
		                    }
		                    if (filterMat.getAlpha() != null)
		                    {
		                        wpFilterMatAlpha[dataIdx] = filterMat.getAlpha().getValue();
		                    }
		                    else
		                    {
		                        // NaN marks a filter with no alpha; getCurrentWaypointState turns
		                        // it back into a null alpha.
		                        wpFilterMatAlpha[dataIdx] = Float.NaN;
		                    }
		                }
		                // Swap material.

		                Vector swapMatVec = wp.getSwapMaterial();
		                if (swapMatVec != null && swapMatVec.size() > 0)
		                {
		                    if (wpSwapMatSelector == null)
		                    {
		                        wpSwapMatSelector = new MaterialRuntime[dataSize][];
		                        wpSwapMatSubstID  = new String[dataSize][];
		                    }
		                    wpMask[dataIdx] |= 0x20;
		                    int numSwaps = swapMatVec.size();
		                    wpSwapMatSelector[dataIdx] = new MaterialRuntime[numSwaps];
		                    wpSwapMatSubstID [dataIdx] = new String[numSwaps];
		                    
		                    for (int swapIdx = 0; swapIdx < numSwaps; swapIdx++)
		                    {
		                        SwapMaterialModel swap = (SwapMaterialModel)swapMatVec.elementAt(swapIdx);
		                        MaterialModel     mat  = mats.getMaterial(swap.getMaterial());
		                        // An unknown swap material leaves both its selector and substitute
		                        // slots null.
		                        if (mat != null)
		                        {
		                            wpSwapMatSelector[dataIdx][swapIdx] = mat.getRuntime();
		                            wpSwapMatSubstID [dataIdx][swapIdx] = swap.getSwap();
		                        }
		                    }
		                }
	                }
	            }
	            // After the first track, wpID is never written again.
	            firstSequence = false; // setting wpID
	        }
	        // Setup the runtime and reset the runtime position
	        
	        runtime.init(getID(), master.getSceneRuntimeUnupdated(), object, wpP, wpID, wpMask, wpPosX, wpPosY, wpPosZ, wpOriTh, wpOriPh, wpOriPs, wpPivX, wpPivY, wpPivZ, wpAlpha, wpFilterMatSelector, wpFilterMatCurve, wpFilterMatAlpha, wpSwapMatSelector, wpSwapMatSubstID);
	        
	        // Script-specific sequences keep the position that init leaves them at; others get
	        // their previous ID or p restored. The ID takes precedence over the p.
	        if (!scriptSpecific)
	        {                  
		        if (currentID != null && currentID.length() > 0) runtime.setCurrentID(currentID);
		        else                                             runtime.setCurrentP (currentP);
	        }
	    }
        return runtime;
	}
	public Vector getSubSequences(Vector vec)
	{
	    // Leaves are appended depth-first into vec. A null vec starts a new list.
	    if (vec == null) vec = new Vector(1);
		
		if (hasSequences())
		{
		    Enumeration it = subSequences.elements();
		    while (it.hasMoreElements()) ((SequenceModel)it.nextElement()).getSubSequences(vec); 
		    
		}
		else
		{
		    vec.addElement(this);
		}
		return vec;
	}
	//----------------------------------------------------------------------------
	//
	// Xtream administrivia
	//
	//
	public void        serialize(XMLOutputStream xstream) throws IOException
	{
			
		xstream.openElement("sequence", new Object[] {
		        "id",   sequenceID,
		        "desc", desc,
		        "object",objectID,
		        "user-material",userMaterialID});
		
		// Children are written as exposes, then waypoints, then sub-sequences.
		xstream.serialize(exposes);
		xstream.serialize(waypoints);
		xstream.serialize(subSequences);
		xstream.closeElement();
	}
	public void newChild(Object obj)
	{
		if (obj instanceof ExposeModel)   exposes.addElement (obj);
		else if (obj instanceof WaypointModel) waypoints.addElement(obj);
		else if (obj instanceof SequenceModel) subSequences.addElement(obj);
		else                                  Validation.unexpectedChild("sequence", obj);
	}
    public static XMLFactory getFactory()
    {
        // The class field is filled on first use, here or in getUniqueWaypointID.
        return new DefaultXMLFactory("sequence", sequenceClass != null ? sequenceClass : (sequenceClass = loadClass("com.brivorio.master.model.SequenceModel")));
    }

    //  Loads a class by name for the lazily initialized class field.
    
    final static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // ClassNotFoundException is rethrown as an Error, with the original exception as its
            // cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
	static Class sequenceClass;
}
