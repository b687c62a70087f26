package com.brivorio.master.model;

import com.brivorio.diag.Log;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <at>, an event...
 * <pre>
 * <!ELEMENT at (ambient | assign | directional | view | waypoint)*>
 * <!ATTLIST  at t	     #CDATA  "0"             \--  seconds, as a floating point --\
 * 				     view     #CDATA  #IMPLIED     \-- a view ID --\
 * 				     sequence #CDATA  #IMPLIED     \-- a sequence ID --\
 * 				     p        #CDATA  #IMPLIED     \-- a fraction --\
 * 				     waypoint #CDATA  #IMPLIED     \-- a waypoint ID --\
 * 				     script   #CDATA  #IMPLIED     \-- a script ID --\
 * </pre>
 *
 */
public class AtModel implements XMLParent, XMLSerializable, Scaleable {
    ScriptModel parent;
    private float time = 0;
    String viewId, sequenceId;
    Float p;
    String waypointId, scriptName;
    boolean endOfSequence; // next At is in a different/overlapping sequence

    ViewModel view;
    WaypointModel waypoint;
    Vector assigns = new Vector(0);
    Vector directionalLights = new Vector(0), ambientLights = new Vector(0);

    private float duration = 0.0f; // time until the next At
    private float pDelta = 0.0f; // in case sequenceId/p on this and next At
    // the next At's view, recorded by computeDuration()
    private ViewModel overrideView;

    /**
     * Shared by all Ats; holds messages already logged by logOnce.
     */
    private static Hashtable loggedMessages = new Hashtable();

    public AtModel(XMLInputStream xstream, XMLAttributes attrs,
		    Object parent) {
	this.parent = ((ScriptModel) parent);

	time = attrs.get("t", time);
	viewId = attrs.get("view", viewId);
	sequenceId = attrs.get("sequence", sequenceId);
	p = attrs.get("p", p);
	waypointId = attrs.get("waypoint", waypointId);
	// An empty waypoint attribute counts as absent.
	if (waypointId != null && waypointId.length() == 0) waypointId = null;
	scriptName = attrs.get("script", scriptName);

	// An unknown sequence only produces a warning; the At is still loaded.
	if (sequenceId != null && getParent().getParent().getParent().getSequences().getSequence(sequenceId) == null)
	    Log.whisper("Warning: script \"" + getParent().getDesc()
			+ "\" references undefined sequence \"" + sequenceId + "\".");


	xstream.register(this, AssignModel.getFactory());
	xstream.register(this, ViewModel.getFactory());
	xstream.register(this, WaypointModel.getFactory());
	xstream.register(this, DirectionalLightModel.getFactory());
	xstream.register(this, AmbientLightModel.getFactory());

	// A non-empty sequence needs either p or a waypoint.
	if (sequenceId != null && !sequenceId.equals(""))
	    Validation.alternativeRequired("at [sequence p|waypoint]",
			       p, waypointId);
    }

    /** XML Compatability **/
    public void setDirty() {
	parent.setDirty();
    }

    public ScriptModel getParent() {
	return parent;
    }


    // creating a sequence-oriented at
    public AtModel(float t, String sequenceId, Float p, String wayId,
		   ScriptModel parent) {
	this.parent = parent;
	time = t;
	this.sequenceId = sequenceId;
	this.p = p;
	if (wayId != null && wayId.length() == 0) wayId = null;
	this.waypointId = wayId;
    }

    // creating a view-oriented at
    public AtModel(float t, String viewId, ScriptModel parent) {
	this.parent = parent;
	time = t;
	this.viewId = viewId;
    }

    public AtModel(float t, ViewModel view, ScriptModel parent) {
	this.parent = parent;
	time = t;
	this.view = view;
    }

    /**
     * The waypoint is taken over and reparented to this At.
     */
    public AtModel(float t, WaypointModel way, ScriptModel parent) {
	this.parent = parent;
	time = t;
	this.waypoint = way;
	way.setParent(this);
    }

    public AtModel(float t, Vector ambient, Vector directional,
		   ScriptModel parent) {
	this.parent = parent;
	time = t;

	// Lights are copied with this At as parent, keeping ID, intensity and, for directional lights,
	// direction.
	ambientLights = new Vector(ambient.size());
	directionalLights = new Vector(directional.size());

	for (Enumeration e = ambient.elements(); e.hasMoreElements(); ) {
	    AmbientLightModel l = (AmbientLightModel) e.nextElement();
	    ambientLights.addElement(new AmbientLightModel(this, l.getID(),
				l.getIntensity()));
	}

	for (Enumeration e = directional.elements(); e.hasMoreElements(); ) {
	    DirectionalLightModel l = (DirectionalLightModel) e.nextElement();
	    directionalLights.addElement(new DirectionalLightModel(this,
				l.getID(), l.getX(), l.getY(), l.getZ(),
				l.getIntensity()));
	}
    }

    public AtModel duplicate(ScriptModel newParent, boolean addAsWell) {
	return duplicate(newParent, addAsWell, getT());
    }

    public AtModel(float t, ScriptModel parent) {
	this.parent = parent;
	time = t;
    }

    public AtModel duplicate(ScriptModel newParent, boolean append,
				float newT) {
	if (newParent == null) newParent = parent;

	// Built through the view-ID constructor; the remaining fields are copied below.
	AtModel atNew = new AtModel(newT, viewId, newParent);

	atNew.sequenceId = sequenceId;
	atNew.p = p;
	atNew.waypointId = waypointId;
	atNew.scriptName = scriptName;

	atNew.endOfSequence = endOfSequence;
	// The end-of-sequence flag moves to the copy and is cleared here.
	endOfSequence = false;

	if (view != null) {
	    atNew.view = (ViewModel) view.clone();
	    atNew.view.setParent(atNew);
	}

	for (Enumeration e = assigns.elements(); e.hasMoreElements(); )
	    ((AssignModel) e.nextElement()).cloneForParent(atNew);

	if (waypoint != null) {
	    atNew.waypoint = new WaypointModel(waypoint);
	    atNew.waypoint.setParent(atNew);
	}

	Enumeration e;

	for (e = ambientLights.elements(); e.hasMoreElements(); ) {
	    AmbientLightModel a = new AmbientLightModel(
                          (AmbientLightModel) e.nextElement(), (AmbientLightModel) null, 0);
	    atNew.ambientLights.addElement(a);
	    a.setParent(atNew);
	}

	for (e = directionalLights.elements(); e.hasMoreElements(); ) {
	    DirectionalLightModel a = new DirectionalLightModel(
			 (DirectionalLightModel) e.nextElement(), null, 0);
	    atNew.directionalLights.addElement(a);
	    a.setParent(atNew);
	}

	// Only when appending is the copy added to the parent and marked dirty. Otherwise the caller
	// owns placing it.
	if (append) {
	    ((ScriptModel) newParent).newChild(atNew);
	    atNew.setDirty();
	}

	return atNew;
    }

    public void setLighting(ObjectsModel objects) {
	for (Enumeration e = ambientLights.elements(); e.hasMoreElements(); ) {
	    AmbientLightModel l = (AmbientLightModel) e.nextElement();
	    AmbientLightModel ll = objects.getAmbientLight(l.getID());
	    // Only lights with a matching ID in objects change; the others keep their values. The At
	    // is marked dirty regardless.
	    if (ll != null) l.setIntensity(ll.intensity);
	}

	for (Enumeration e = directionalLights.elements();
		e.hasMoreElements(); ) {
	    DirectionalLightModel l = (DirectionalLightModel)e.nextElement();
	    DirectionalLightModel ll = objects.getDirectionalLight(l.getID());
	    if (ll != null) {
		l.setDirection(ll.x, ll.y, ll.z);
		l.setIntensity(ll.intensity);
	    }
	}

	setDirty();
    }

    public void scale(float scale) {
	MasterModel.scale(view, scale);
	MasterModel.scale(waypoint, scale);
    }

    /**
     * How long after this Ats time another At is.
     * @param parent The master model
     * @param at The next Ats
     */
    public void computeDuration(MasterModel parent, AtModel at) {

	// Returns early while a positive duration is cached, at a sequence end, or when the next At is
	// earlier. reset() must run before recomputing. A zero duration counts as unset, so an At at
	// the same time as the next one is looked at again.
	if (duration > 0 || endOfSequence || at.time < time) return;

	// A view on this At and on the next one wins over any sequence. The next At's view is kept in
	// overrideView.
	if ((this.viewId != null || this.view != null)
		&& at.getView() != null) {
	    duration = at.time - this.time;
	    overrideView = at.getView();
	} else if (sequenceId != null) {
	    if (sequenceId.equals(at.sequenceId)) {
		duration = at.time - this.time;

		// findP stores a waypoint's p into this.p, so later calls skip the lookup. pDelta is next
		// minus this, e.g. p 0.25 followed by 0.75 gives 0.5.
		Float ap = at.findP(parent); // waypoint value is cached
		if (ap != null) {
		    Float p = findP(parent); // waypoint value is cached
		    if (p != null)
			pDelta = ap - p;
		}
	    } else if (parent.getSequences().testOverlap(sequenceId, at.sequenceId))
		endOfSequence = true;
	}
    }

    /**
     * Clears the cached computeDuration results; overrideView is left as is.
     */
    void reset() {
	duration = 0;
	pDelta = 0;
	endOfSequence = false;
    }

    public Vector getAssign() {
	return assigns;
    }

    public Vector getDirectionalLight() {
	return directionalLights;
    }

    public Vector getAmbientLight() {
	return ambientLights;
    }

    public boolean hasLights() {
	return directionalLights.size() > 0 || ambientLights.size() > 0;
    }

    /** The time of this event. **/
    public float getT() {
	return time;
    }

    public String getSequence() {
	return sequenceId;
    }

    public Float getP() {
	return p;
    }

    public String getWaypoint() {
	return waypointId;
    }

    public String getScript() {
	return scriptName;
    }

    public WaypointModel getWaypointModel() {
	return waypoint;
    }

    /**
     * An inline view gets the views collection attached on every call. A view ID with no matching
     * view yields null.
     */
    public ViewModel getView() {
	ViewsModel views = parent.getParent().getParent().getViews();

	if (this.view != null) {
	    view.setViewsParent(views);
	    return view;
	}

	if (this.viewId != null) return views.getView(viewId);

	return null;
    }

    public String getViewID() {
	return viewId;
    }

    public boolean isEndOfSequence() {
	return endOfSequence;
    }

    public boolean isEmpty() {
	return assigns.isEmpty() && directionalLights.isEmpty()
		&& ambientLights.isEmpty()
		&& sequenceId == null && waypointId == null
		&& scriptName == null		// scripting
		&& viewId == null && waypoint == null	// at-level view
		&& view == null;
    }

    /**
     * Is this At an identical setting to other in all ways that matter?
     */
    public boolean sameAs(AtModel other) {
	// sameAs ignores sequence, script and assigns. Lights on either side make two Ats never the
	// same.
	if (p == null && other.p != null || p != null && !p.equals(other.p))
	    return false;

	if (waypointId == null && other.waypointId != null
		|| waypointId != null && !waypointId.equals(other.waypointId))
	    return false;

	ViewModel v0 = getView(), v1 = other.getView();
	if (v0 == null && v1 != null || v0 != null && !v0.sameAs(v1))
	    return false;

	if (waypoint == null && other.waypoint != null
		|| waypoint != null && !waypoint.equals(other.waypoint))
	    return false;

	if (hasLights() || other.hasLights())
	    return false;

	return true;
    }

    /** Update the model to reflect the current state of the property. **/
    public void setT(float t) {
	if (time != t) {
	    time = t;
	    setDirty();
	}
    }

    /**
     * Update the view for this At.
     * The view ID and the inline view are exclusive; setting one
     * clears the other.
     */
    public void setView(String viewId) {
	this.viewId = viewId;
	this.view = null;
	setDirty();
    }

    /**
     * Update the view for this At.
     * The view ID and the inline view are exclusive; setting one
     * clears the other.
     */
    public void setView(ViewModel view) {
	this.view = view;
	this.viewId = null;
	setDirty();
    }

    public void setSequence(String sequenceId) {
	this.sequenceId = sequenceId;
	setDirty();
    }

    /**
     * Update the p/waypoint for this At.
     * The p and the waypoint are exclusive; setting one clears the other.
     */
    public void setPOrWaypoint(Float p) {
	this.p = p;
	this.waypointId = null;
	setDirty();
    }

    /**
     * Update the p/waypoint for this At.
     * The p and the waypoint are exclusive; setting one clears the other.
     */
    public void setPOrWaypoint(Float p, boolean dirty) {
	this.p = p;
	this.waypointId = null;
	if (dirty) setDirty();
    }

    /**
     * Update the p/waypoint for this At.
     * The p and the waypoint are exclusive; a non-empty waypoint wins.
     */
    public void setPOrWaypoint(Float p, String wp) {
	// A non-empty waypoint clears p: (0.5, "w") keeps "w" and a null p. (0.5, "") keeps p 0.5 and
	// no waypoint.
	this.waypointId = (wp == null || wp.length() == 0) ? null : wp;
	this.p = waypointId != null ? null : p;
	setDirty();
    }


    /**
     * Update the p/waypoint for this At.
     * The p and the waypoint are exclusive; a non-empty waypoint wins.
     */
    public void setPOrWaypoint(WaypointModel way) {
	setPOrWaypoint(way.getP(), way.getID());
    }

    /**
     * Remove this event from the list of events in the ScriptModel.
     */
    public void removeSelf() {
	parent.removeAt(this);
    }

    /**
     * Append self to the list of events in the ScriptModel.
     */
    public void addSelf() {
	parent.newChild(this);
	setDirty();
    }

    /** Returns the sequence this model depends on. **/
    public SequenceModel getSequenceModel() {
	if (sequenceId == null) return null;

	return parent.getParent().getParent().getSequences().getSequence(sequenceId);
    }

    /**
     * Returns the description of this At, suitable for display in a list.
     */
    public String getDesc() {
	StringBuffer sb = new StringBuffer();

	// Order:
	// 1. view desc
	// 2. waypoint desc else p
	// 3. script
	// 4. assign
	// 5. light
	// 6. t

	if (viewId != null || view != null) {
	    ViewModel v = getView();
	    if (v != null && v.getDesc() != null) sb.append(v.getDesc()).append('\n');
	}

	if (sequenceId != null) {
	    SequenceModel s = getSequenceModel();
	    if (s != null) {
		WaypointModel w = (waypointId == null ? null :
			 s.getWaypoint(waypointId));

		if (w != null && w.getDesc() != null) {
		    sb.append(w.getDesc()).append('\n'); 
		} else {
		    Float pp = findP(parent.getParent().getParent());
		    if (pp != null) {
			// Shown as a rounded percentage, e.g. p 0.337 gives 34%.
			sb.append(Integer.toString(
				(int) (100f * pp.floatValue() + 0.5f))).append('%').append('\n');
		    }
		}

	    }
	}

	if(scriptName != null) sb.append('>').append(scriptName).append('\n');
	if (assigns.size() > 0) {
	    for (Enumeration e = assigns.elements(); e.hasMoreElements(); ) {
		AssignModel a = (AssignModel) e.nextElement();
		sb.append(a.getVariable()).append("=\"")
			.append(a.getValue()).append("\"\n");
	    }
	}

	if (hasLights()) {
	    for (Enumeration e = ambientLights.elements(); e.hasMoreElements();
		 ) {
		AmbientLightModel a = (AmbientLightModel) e.nextElement();
		int ambient = (int) (0.5f + 100 * a.getIntensity());
		sb.append("Amb @ ").append(ambient).append("%\n");
	    }

	    for (Enumeration e = directionalLights.elements();
			e.hasMoreElements(); ) {
		DirectionalLightModel a = (DirectionalLightModel) e.nextElement();
		int directional = (int) (0.5f + 100 * a.getIntensity());
		sb.append("Dir @ ").append(directional).append("% ")
				.append(a.getDirectionAngle()).append('\u00b0').append(' ')
				.append(a.getElevationAngle()).append('\u00b0').append('\n');
	    }
	}

	// Time is rounded to hundredths, e.g. 2.346 becomes 235 hundredths.
	sb.append("t=").append(Float.toString(
		0.01f * (int) (100f * time + 0.5f)));

	return sb.toString();
    }

    /**
     * The message text is the key, so each distinct text is logged once for the life of the class.
     * The table is never cleared.
     */
    private static void logOnce(String message) {
	if (loggedMessages.get(message) == null) {
	    Log.whisper(message);
	    loggedMessages.put(message, message);
	}
    }

    /**
     * Returns the location of the waypoint for this At.  If p is available,
     * it is returned.
     * @param parent The MasterModel, used to get the SequenceModel.
     */
    public Float findP(MasterModel parent) {
	if (p != null) return p;
	if (sequenceId == null || waypointId == null) return null;

	SequenceModel s = parent.getSequences().getSequence(sequenceId);
	if (s == null) return null;

	WaypointModel w = s.getWaypoint(waypointId);
	if (w == null) {
	    logOnce("Could not locate waypoint \"" +
                this.waypointId + "\" of " + s.getID()); 
	    return null;
	}

	// Caches the waypoint's position in p. serialize still writes only the waypoint, because p is
	// emitted only when waypointId is null.
	return p = w.getP();
    }

    /**
     * Apply the assignments for this event at the current time to the 
     * assignment list.
     */
    public void setAssignments() {
	for (Enumeration v = assigns.elements(); v.hasMoreElements();) {
	    AssignModel a = (AssignModel) v.nextElement();
	    a.set(parent.getParent().getParent());
	}
    }

    /** XML Compatability **/
    public void serialize(XMLOutputStream xstream) throws IOException {
	// The inline view needs its views parent before it is written.
	if (view != null && view.viewsParent == null)
	    view.setViewsParent(parent.getParent().getParent().getViews());

	xstream.openElement("at", new Object[] {
		"t",	         new Float(time),
		"view",          viewId,
		"sequence",      sequenceId,
		"p",             (sequenceId != null && waypointId == null) ? p : null,
		"waypoint",      (sequenceId != null) ? waypointId : null,
		"script",        scriptName
	    });
	xstream.serialize(view);
	xstream.serialize(waypoint);
	xstream.serialize(assigns);
	xstream.serialize(ambientLights);
	xstream.serialize(directionalLights);
	xstream.closeElement();
    }

    public void newChild(Object object) {
	// View and waypoint may appear once each; assigns and lights accumulate in document order.
	if (object instanceof AssignModel)
	    assigns.addElement(object);
	else if (object instanceof ViewModel)
	    this.view = (ViewModel) Validation.assignOnce("at view", view, object);
	else if (object instanceof WaypointModel)
	    this.waypoint = (WaypointModel) Validation.assignOnce("at waypoint", waypoint, object);
	else if (object instanceof AmbientLightModel)
	    ambientLights.addElement(object);
	else if (object instanceof DirectionalLightModel)
	    directionalLights.addElement(object);
	else
	    Validation.unexpectedChild("at", object);
    }

    public static XMLFactory getFactory() {
	// The class is looked up on first use and cached in the static field.
	return new DefaultXMLFactory("at", modelClass == null 
	    ? (modelClass = classOf("com.brivorio.master.model.AtModel")) : modelClass);
    }
    static Class modelClass;
    static Class classOf(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // A missing class surfaces as NoClassDefFoundError with the lookup failure as its cause.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
