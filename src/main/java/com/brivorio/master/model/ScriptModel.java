/*
 * Holds one editable animation script: its preconditions, variable assignments, scripts that must
 * run before it, and a time-ordered list of at entries that point at views, sequences,
 * sub-scripts, waypoints or lights. It is built either from XML or by editor constructors. When
 * built from XML, registered factories create the child elements, which arrive through newChild.
 * It writes itself back with serialize. Edits made through methods that call setDirty notify the
 * parent and clear the cached runtime, and getRuntime then re-sorts the ats, computes durations
 * and flattens everything into arrays for ScriptRuntime.init. Playback calls such as stepCurrent
 * and jumpCurrent all go through getRuntime, so a rebuild happens first whenever the cache was
 * cleared.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.master.runtime.ViewRuntime;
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

public class ScriptModel
implements XMLParent, XMLSerializable, Scaleable {
    /**
     * The direct parent as handed to setParent; it may be the ScriptsModel itself or a container
     * that leads to one.
     */
    XMLSerializable parent;
    /**
     * The owning script collection used for every script, sequence and scene lookup; it stays
     * unset when the parent is neither a ScriptsModel nor a ScriptModelContainer, and methods that
     * look up scripts need it set.
     */
    ScriptsModel scriptsModel;
    String scriptID;
    String description;
    /**
     * Scripts read from XML default to built-in unless the attribute says otherwise; the
     * constructor for new unnamed scripts clears it.
     */
    boolean builtIn = true;
    /**
     * NaN means no frame rate was given; hasFrameRate tests for it and serialize then leaves the
     * value out.
     */
    float frameRate = Float.NaN;
    /**
     * Child lists are handed out live by getPre, getAssign, getBefore and getAt; changes made
     * directly through those vectors bypass setDirty and so do not clear the cached runtime.
     */
    protected Vector preModels = new Vector();
    protected Vector assignModels = new Vector();
    protected Vector beforeModels = new Vector();
    /**
     * Expected to be sorted by at time for getLastAtTime and getDuration; getRuntime re-sorts
     * before building.
     */
    protected Vector atModels = new Vector();
    /**
     * Id of the script this one stands in for; isReplaced, called on the other script, searches
     * for it.
     */
    String replacedScriptID;
    /**
     * Cached runtime object, kept and re-initialised rather than recreated once it exists;
     * runtimeValid says whether its contents still match the model.
     */
    ScriptRuntime runtime;
    boolean runtimeValid;

    /**
     * Attribute reads fall back to the current field values, so a missing attribute keeps the
     * default declared above. Registering the four child factories lets the stream create pre,
     * assign, before and at elements with this script as parent and hand them to newChild. The id
     * and description are passed through the Validation helpers, and their results are stored.
     */
    public ScriptModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        setParent((XMLSerializable)parent);
        scriptID = attrs.get("id", scriptID);
        description = attrs.get("desc", description);
        builtIn = attrs.get("built-in", builtIn);
        replacedScriptID = attrs.get("replaces", replacedScriptID);
        frameRate = attrs.get("frame-rate", frameRate);
        xstream.register(this, PreModel.getFactory());
        xstream.register(this, AssignModel.getFactory());
        xstream.register(this, BeforeModel.getFactory());
        xstream.register(this, AtModel.getFactory());
        sortAtsByTime();
        this.scriptID =
            Validation.idRequired("script id", scriptID);
        this.description =
            Validation.attrRequired("script desc", description);
    }

    public String toString() {
        return description;
    }

    /**
     * Derives scriptsModel from either kind of parent; for any other parent type it leaves
     * scriptsModel as it was.
     */
    public void setParent(XMLSerializable parent) {
        this.parent = parent;
        if (parent instanceof ScriptsModel)
            this.scriptsModel = (ScriptsModel)parent;
        else if (parent instanceof ScriptModelContainer)
            this.scriptsModel = ((ScriptModelContainer)parent).getScriptsModel();
    }

    public void setDirty() {
        markDirty(true);
    }

    /**
     * Clears the runtime cache only when affectsRuntime is true, so renaming or toggling built-in
     * leaves the built runtime in place. When the direct parent is a container rather than the
     * collection, both are marked; when they are the same object it is marked once.
     */
    private void markDirty(boolean affectsRuntime) {
        parent.setDirty();
        if (this.scriptsModel != parent)
            scriptsModel.setDirty();
        if (affectsRuntime)
            runtimeValid = false;
    }

    /**
     * Returns the script collection, which may differ from the direct parent stored by setParent.
     */
    public ScriptsModel getParent() {
        return scriptsModel;
    }

    /**
     * Builds the init script with a fixed id and description, fills it through
     * generateCurrentScript on the sequences, and adds an at at time zero built from the string
     * init. That at goes through newChild so duration bookkeeping runs against any ats already
     * added.
     */
    public ScriptModel(SequencesModel seq, ScriptsModel parent) {
        setParent(parent);
        this.scriptID = "init";
        this.description = "Init";
        seq.generateCurrentScript(this, false);
        newChild(new AtModel(0, "init", this));
        setDirty();
    }

    public ScriptModel(ScriptsModel parent, boolean includeInitialCamera) {
        this((XMLSerializable)parent, includeInitialCamera);
    }

    public ScriptModel(ScriptModelContainer parent, boolean includeInitialCamera) {
        this((XMLSerializable)parent, includeInitialCamera);
    }

    /**
     * Creates an empty user script with a generated unique id. With includeInitialCamera it
     * schedules the init script as a before and copies the last at of that script that carries a
     * view, moving the copy to time zero so the new script opens from the init camera.
     * scriptsModel must already be set by setParent for that lookup.
     */
    ScriptModel(XMLSerializable parent, boolean includeInitialCamera) {
        this.builtIn = false;
        setParent(parent);
        this.scriptID = Validation.generateUniqueID();
        this.description = "Unnamed";
        if (includeInitialCamera) {
            ScriptModel initScript = scriptsModel.getScript(scriptsModel.getInit());
            if (initScript != null) {
                beforeModels.addElement(new BeforeModel(this, initScript.getID()));
                // copy initial camera if it has one
                AtModel lastView = null;
                Enumeration it = initScript.atModels.elements();
                while (it.hasMoreElements()) {
                    AtModel at = (AtModel)it.nextElement();
                    if (at.getView() != null)
                        lastView = at;
                }
                if (lastView != null)
                    lastView.duplicate(this, true).setT(0);
            }
        }
        setDirty();
    }

    public String getID() {
        return scriptID;
    }

    public void setID(String newID) {
        this.scriptID = newID;
    }

    public String getDesc() {
        return description;
    }

    public boolean getBuiltIn() {
        return builtIn;
    }

    public boolean hasFrameRate() {
        return !Float.isNaN(frameRate);
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Two NaN values compare unequal, so without the first test clearing an already unset rate
     * would still count as a change and mark the script dirty.
     */
    public void setFrameRate(float fps) {
        if (Float.isNaN(frameRate) && Float.isNaN(fps))
            return;
        if (fps != frameRate) {
            frameRate = fps;
            setDirty();
        }
    }

    public Vector getPre() {
        return preModels;
    }

    public Vector getAssign() {
        return assignModels;
    }

    public Vector getBefore() {
        return beforeModels;
    }

    /**
     * Null names and names already present are ignored, so this method never adds a duplicate
     * before.
     */
    public void addBefore(String scriptName) {
        if (scriptName == null || hasBeforeScript(scriptName))
            return;
        beforeModels.addElement(new BeforeModel(this, scriptName));
        setDirty();
    }

    public Vector getAt() {
        return atModels;
    }

    /**
     * True when this script's id is the collection's init id.
     */
    public boolean isInitScript() {
        return scriptID.equals(scriptsModel.getInit());
    }

    public boolean isInInitScript() {
        return scriptsModel.isInInitScript(scriptID);
    }

    /**
     * Searches the before chain depth first: a direct before with the given id matches, otherwise
     * each before that resolves to a known script is asked in turn. Befores naming unknown scripts
     * are only compared by id.
     */
    public boolean hasBeforeOf(String scriptID) {
        for (Enumeration it = beforeModels.elements(); it.hasMoreElements();) {
            String beforeID = ((BeforeModel)it.nextElement()).getScript();
            if (scriptID.equals(beforeID))
                return true;
            if (scriptsModel.getScript(beforeID) != null &&
                scriptsModel.getScript(beforeID).hasBeforeOf(scriptID))
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the first precondition on the variable, or null when there is none or
     * variable is null.
     */
    public String getPreValue(String variable) {
        if (variable == null)
            return null;
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (variable.equals(p.getVariable()))
                return p.getValue();
        }
        return null;
    }

    /**
     * A null value removes the first matching precondition; a non-null value updates it in place;
     * an unknown variable with a non-null value is appended. A null variable is ignored.
     */
    public void setPre(String variable, String value) {
        if (variable == null)
            return;
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (variable.equals(p.getVariable())) {
                if (value == null) {
                    preModels.removeElement(p);
                    setDirty();
                } else
                    p.setValue(value);
                return;
            }
        }
        if (value != null) {
            preModels.addElement(new PreModel(this, variable, value));
            setDirty();
        }
    }

    /**
     * Only metadata changes, so the runtime cache is kept.
     */
    public void setReplacedScriptID(String oldID) {
        replacedScriptID = oldID;
        markDirty(false);
    }

    public String getReplacedScriptID() {
        return replacedScriptID;
    }

    /**
     * Returns true if another script names this one as
     * the script it replaces.
     */
    public boolean isReplaced() {
        // Scans every script in the collection, including this one, comparing their replaces ids
        // against this id.
        Vector vec = scriptsModel.getScript();
        for (Enumeration it = vec.elements(); it.hasMoreElements();) {
            ScriptModel script = (ScriptModel)it.nextElement();
            if (scriptID.equals(script.getReplacedScriptID()))
                return true;
        }
        return false;
    }

    public boolean hasViews() {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (at.getView() != null)
                return true;
        }
        return false;
    }

    /**
     * Before scripts are searched first, recursively, then this script's ats; the last non-null
     * view found wins. A view in this script therefore overrides any from its befores, and later
     * befores override earlier ones. Returns null if no view is found.
     */
    public ViewModel getLastView() {
        ViewModel v = null;
        for (Enumeration it = beforeModels.elements(); it.hasMoreElements();) {
            BeforeModel before = (BeforeModel)it.nextElement();
            ScriptModel s = scriptsModel.getScript(before.getScript());
            ViewModel w = s == null ? null : s.getLastView();
            if (w != null)
                v = w;
        }
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            ViewModel w = at.getView();
            if (w != null)
                v = w;
        }
        return v;
    }

    public boolean isEmpty() {
        return atModels.isEmpty();
    }



    /**
     * Reads the time through getRuntime, which may rebuild the runtime first if the cache was
     * cleared.
     */
    public float getCurrentTime() {
        return getRuntime().currentTime;
    }


    /**
     * Description and built-in flag do not reach the runtime, so markDirty keeps the cache.
     */
    public void setDesc(String desc) {
        this.description = desc;
        markDirty(false);
    }

    public void setBuiltIn(boolean b) {
        this.builtIn = b;
        markDirty(false);
    }

    private boolean hasBeforeScript(String scriptName) {
        for (Enumeration it = beforeModels.elements(); it.hasMoreElements();)
            if (scriptName.equals(((BeforeModel)it.nextElement()).getScript()))
                return true;
        return false;
    }

    /**
     * Checks each at's sequence, looked up in the collection's sequences, and each at's
     * sub-script, recursively; the first hit returns true. An at naming neither finds no match in
     * either lookup.
     */
    public boolean exposesObject(String obj) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            SequenceModel seq = scriptsModel.getParent().getSequences().
                getSequence(at.getSequence());
            if (seq != null && seq.exposesObject(obj))
                return true;
            ScriptModel scr = scriptsModel.getScript(at.getScript());
            if (scr != null && scr.exposesObject(obj))
                return true;
        }
        return false;
    }
    /**
     * Same walk as exposesObject, but a sequence counts only if it acts on the object and is not
     * the alpha peer named by ignoreAlphaPeerID; the id is passed down into sub-scripts.
     */
    public boolean actsOnObject(String obj, String ignoreAlphaPeerID) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            SequenceModel seq = scriptsModel.getParent().getSequences().
                getSequence(at.getSequence());
            if (seq != null && seq.actsOnObject(obj) &&
                !seq.isAlphaPeer(ignoreAlphaPeerID))
                return true;
            ScriptModel scr = scriptsModel.getScript(at.getScript());
            if (scr != null && scr.actsOnObject(obj, ignoreAlphaPeerID))
                return true;
        }
        return false;
    }

    /**
     * Alpha-only counterpart of actsOnObject with the same peer exclusion and recursion.
     */
    public boolean actsOnObjectAlpha(String obj, String ignorePeerID) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            SequenceModel seq = scriptsModel.getParent().getSequences().
                getSequence(at.getSequence());
            if (seq != null && seq.actsOnObjectAlpha(obj) &&
                !seq.isAlphaPeer(ignorePeerID))
                return true;
            ScriptModel scr = scriptsModel.getScript(at.getScript());
            if (scr != null && scr.actsOnObjectAlpha(obj, ignorePeerID))
                return true;
        }
        return false;
    }

    /**
     * A null seqID asks for ats that show a view without any sequence; otherwise it matches ats
     * naming that sequence. Sub-scripts are not searched.
     */
    public boolean actsOnSequence(String seqID) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (seqID == null && at.getSequence() == null && at.getView() != null ||
                seqID != null && seqID.equals(at.getSequence()))
                return true;
        }
        return false;
    }

    /**
     * The at's waypoint id is passed so the sequence can check the swap at that point; sub-scripts
     * are searched recursively.
     */
    public boolean hasSwapMaterial(String mat, String swap) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            SequenceModel seq = scriptsModel.getParent().getSequences().
                getSequence(at.getSequence());
            if (seq != null && seq.hasSwapMaterial(mat, swap, at.getWaypoint()))
                return true;
            ScriptModel scr = scriptsModel.getScript(at.getScript());
            if (scr != null && scr.hasSwapMaterial(mat, swap))
                return true;
        }
        return false;
    }

    /**
     * Collects names only from assignments attached to ats, not from the script-level
     * assignModels. Names are appended to the caller's vector without duplicates, so one vector
     * can gather names across many scripts.
     */
    public void getAllVariableNames(Vector varNames) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            Vector v = at.getAssign();
            int count = v.size();
            for (int idx = 0; idx < count; ++idx) {
                AssignModel assign = (AssignModel)v.elementAt(idx);
                String var = assign.getVariable();
                if (!varNames.contains(var))
                    varNames.addElement(var);
            }
        }
    }

    /**
     * Same scan as getAllVariableNames, keeping distinct values of one variable. For example, ats
     * assigning door=open, door=shut and door=open add open, then shut.
     */
    public void getAllVariableValues(String variable, Vector varValues) {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            Vector v = at.getAssign();
            int count = v.size();
            for (int idx = 0; idx < count; ++idx) {
                AssignModel assign = (AssignModel)v.elementAt(idx);
                String var = assign.getVariable();
                String val = assign.getValue();
                if (var.equals(variable) && !varValues.contains(val))
                    varValues.addElement(val);
            }
        }
    }

    public void removeAt(AtModel at) {
        atModels.removeElement(at);
        setDirty();
    }

    /**
     * Each addAt overload appends without sorting and invalidates the runtime; unlike newChild it
     * skips the computeDuration pass, which getRuntime's computeDurations redoes for all ats.
     */
    public AtModel addAt(float t, String view) {
        AtModel at = new AtModel(t, view, this);
        atModels.addElement(at);
        setDirty();
        return at;
    }

    public AtModel addAt(float t, ViewModel view) {
        AtModel at = new AtModel(t, view, this);
        atModels.addElement(at);
        setDirty();
        return at;
    }

    /**
     * Creates a view-less at and puts the assignment first in its assign list.
     */
    public AtModel addAt(float t, String variable, String value) {
        AtModel at = new AtModel(t, (ViewModel)null, this);
        atModels.addElement(at);
        at.getAssign().insertElementAt(new AssignModel(at, variable, value), 0);
        setDirty();
        return at;
    }

    public AtModel addAt(float t, String sequence, Float p, String waypoint) {
        AtModel at = new AtModel(t, sequence, p, waypoint, this);
        atModels.addElement(at);
        setDirty();
        return at;
    }

    public AtModel addAt(float t, WaypointModel waypt) {
        AtModel at = new AtModel(t, waypt, this);
        atModels.addElement(at);
        setDirty();
        return at;
    }

    public AtModel addAt(float t, Vector ambientLights, Vector directionalLights) {
        AtModel at = new AtModel(t, ambientLights, directionalLights, this);
        atModels.addElement(at);
        setDirty();
        return at;
    }

    /**
     * The last empty at in list order acts as the duration marker: it is moved to t, or a new
     * empty at is appended when none exists. Earlier empty ats are left alone.
     */
    public AtModel setDuration(float t) {
        AtModel emptyAt = null;
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (at.isEmpty())
                emptyAt = at;
        }
        if (emptyAt == null) {
            emptyAt = new AtModel(t, this);
            atModels.addElement(emptyAt);
        } else
            emptyAt.setT(t);
        setDirty();
        return emptyAt;
    }

    /**
     * Drops every empty at, including one set by setDuration, so the duration then comes from the
     * remaining ats only.
     */
    public void trimDuration() {
        Vector toKeep = new Vector();
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (!at.isEmpty())
                toKeep.addElement(at);
        }
        atModels = toKeep;
        setDirty();
    }

    /**
     * Playback delegates to the runtime; each call rebuilds it first when edits have cleared the
     * cache.
     */
    public boolean jumpCurrent(float time) {
        return getRuntime().jumpCurrent(time);
    }

    public void jumpToEnd() {
        getRuntime().jumpToEnd();
    }

    public boolean prepareToPlay() {
        return getRuntime().prepareToPlay();
    }

    public boolean stepCurrent(float deltaTime) {
        return getRuntime().stepCurrent(deltaTime);
    }

    /**
     * All preconditions must pass against the master model; a script with none always passes.
     */
    public boolean testPreconditions() {
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (!p.test(scriptsModel.getParent()))
                return false;
        }
        return true;
    }

    public void primePreconditions() {
        // apply precondition values the first time they occur
        // in the script (scanning from the end, so earlier ones
        // overwrite later ones).
        Hashtable state = new Hashtable(atModels.size() * 2);
        for (int idx = atModels.size()-1; idx >= 0; --idx) {
            AtModel at = (AtModel)atModels.elementAt(idx);
            String sequence = at.getSequence();
            String wpID = at.getWaypoint();
            Float wpP = at.getP();
            ViewModel view = at.getView();
            WaypointModel waypoint = at.getWaypointModel();
            // A sequence at counts only when it names a waypoint or a position; the waypoint id
            // wins when both are present.
            if (sequence != null && (wpID != null || wpP != null))
                state.put(at.getSequence(), wpID != null ? wpID : wpP);
            if (view != null)
                state.put(viewModelClass == null ?
                          (viewModelClass = classForName("com.brivorio.master.model.ViewModel")) :
                          viewModelClass, view);
            if (waypoint != null)
                state.put(waypointModelClass == null ?
                          (waypointModelClass = classForName("com.brivorio.master.model.WaypointModel")) :
                          waypointModelClass, waypoint);
        }
        // Entries are applied in Hashtable key order, which is unspecified.
        for (Enumeration it = state.keys(); it.hasMoreElements();) {
            Object key = it.nextElement();
            Object value = state.get(key);
            if (value == null)
                continue;
            if (key instanceof String) {
                SequenceModel sequence = getParent().getParent().getSequences().getSequence((String)key);
                if (sequence != null) {
                    // A Float value came from the at's position and sets the sequence's p; any
                    // other value is a waypoint id.
                    if (value instanceof Float)
                        sequence.setCurrentP(((Float)value).floatValue());
                    else
                        sequence.setCurrentWaypoint(value.toString());
                }
            } else if (key == (viewModelClass == null ?
                               (viewModelClass = classForName("com.brivorio.master.model.ViewModel")) :
                               viewModelClass)) {
                ((ViewModel)value).setCurrent();
            } else if (key == (waypointModelClass == null ?
                               (waypointModelClass = classForName("com.brivorio.master.model.WaypointModel")) :
                               waypointModelClass)) {
                // only orientation and pivot are applied
                WaypointModel waypoint = (WaypointModel)value;
                OrientationModel ori = waypoint.getOrientation();
                PivotModel piv = waypoint.getPivot();
                SceneRuntime srt = getParent().getParent().getSceneRuntime();
                if (ori != null)
                    srt.setOrientation(ori.getTheta(), ori.getPhi(), ori.getPsi());
                if (piv != null)
                    srt.setPivot(piv.getX(), piv.getY(), piv.getZ());
                // Reports the change once, after both orientation and pivot are set.
                srt.currentStateChanged(srt);
            }
        }
        // finally, explicitly-specified preconditions apply
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            // Explicit preconditions are applied after the derived state, so on any target both
            // touch they take effect last.
            PreModel p = (PreModel)it.nextElement();
            p.apply(scriptsModel.getParent());
        }
    }

    /**
     * One line per precondition, each ended by a newline; the result is empty when there are none.
     */
    public String describeConditions() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            p.appendDescription(sb, scriptsModel.getParent());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Relies on the ats being sorted; with none it returns zero.
     */
    private float getLastAtTime() {
        // return duration from this script's at times only
        if (atModels.isEmpty())
            return 0;
        AtModel at = (AtModel)atModels.lastElement();
        return at.getT();
    }

    public float getDuration() {
        // longest of this @at time or any sub-script's start time +
        // sub-script's duration. This assumes the script's atModels
        // are sorted by at time.
        float dur = getLastAtTime();
        // computingDuration stops recursion when a sub-script chain leads back here: the
        // re-entered call returns only its last at time. The flag is reset in finally so an
        // exception cannot leave it set. Example: a last at at 4 and a sub-script started at 2
        // lasting 3 gives 5.
        if (computingDuration)
            return dur;
        try {
            computingDuration = true;
            for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
                AtModel at = (AtModel)it.nextElement();
                if (at.getScript() != null) {
                    ScriptModel s = scriptsModel.getScript(at.getScript());
                    if (s != null) {
                        float sd = s.getDuration() + at.getT();
                        if (sd > dur)
                            dur = sd;
                    }
                }
            }
            return dur;
        } finally {
            computingDuration = false;
        }
    }

    /**
     * Adds the durations of before scripts whose preconditions currently pass, each including its
     * own befores. Befores whose script id appears in excludeBefores, or that name no known
     * script, are skipped. Example: own duration 5, a passing before of 2 and a failing one of 4
     * give 7.
     */
    public float getDurationIncludingBefores(Vector excludeBefores) {
        float total = getDuration();
        for (Enumeration it = beforeModels.elements(); it.hasMoreElements();) {
            BeforeModel before = (BeforeModel)it.nextElement();
            if (excludeBefores != null) {
                boolean skip = false;
                for (Enumeration excludeIt = excludeBefores.elements(); excludeIt.hasMoreElements();) {
                    if (((BeforeModel)excludeIt.nextElement()).getScript().equals(before.getScript())) {
                        skip = true;
                        break;
                    }
                }
                if (skip)
                    continue;
            }
            ScriptModel s = scriptsModel.getScript(before.getScript());
            if (s == null || !s.testPreconditions())
                continue;
            total += s.getDurationIncludingBefores(excludeBefores);
        }
        return total;
    }

    /**
     * Widens every view in the script to the union of their limits, taking the smallest min and
     * largest max of phi and field of view. Example: views with phi ranges 10..40 and 0..30 both
     * end with 0..40. A view that already matches is kept; others are replaced by clones, so the
     * limits are set on the objects returned by clone. With no views both loops do nothing.
     */
    public void matchViewLimits() {
        float minPhi = Float.POSITIVE_INFINITY;
        float maxPhi = Float.NEGATIVE_INFINITY;
        float minFOV = Float.POSITIVE_INFINITY;
        float maxFOV = Float.NEGATIVE_INFINITY;
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            ViewModel v = at.getView();
            if (v == null)
                continue;
            minPhi = Math.min(minPhi, v.getMinPhi());
            maxPhi = Math.max(maxPhi, v.getMaxPhi());
            minFOV = Math.min(minFOV, v.getMinFOV());
            maxFOV = Math.max(maxFOV, v.getMaxFOV());
        }
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            ViewModel v = at.getView();
            if (v == null || (minPhi == v.getMinPhi() &&
                              maxPhi == v.getMaxPhi() &&
                              minFOV == v.getMinFOV() &&
                              maxFOV == v.getMaxFOV()))
                continue;
            v = (ViewModel)v.clone();
            v.setMinPhi(minPhi);
            v.setMaxPhi(maxPhi);
            v.setMinFOV(minFOV);
            v.setMaxFOV(maxFOV);
            at.setView(v);
        }
    }

    // XMLSerializable

    public void serialize(XMLOutputStream xstream) throws IOException {
        // For comparison-only output the identity attributes are written as null, so scripts with
        // the same content but different ids or names serialize alike; the frame rate is left out
        // only when unset.
        Object attrs[] = {
            "id", xstream.isForComparisonOnly() ? null : scriptID,
            "desc", xstream.isForComparisonOnly() ? null : description,
            "built-in", xstream.isForComparisonOnly() ? null : new Boolean(builtIn),
            "replaces", xstream.isForComparisonOnly() ? null : replacedScriptID,
            "frame-rate", Float.isNaN(frameRate) ? null : new Float(frameRate)
        };
        // Children are written in the same grouping as the factories registered when reading: pre,
        // assign, before, then at.
        xstream.openElement("script", attrs);
        xstream.serialize(preModels);
        xstream.serialize(assignModels);
        xstream.serialize(beforeModels);
        xstream.serialize(atModels);
        xstream.closeElement();
    }

    /**
     * Resets every at, then passes each at to computeDuration on every at, the same pairing
     * newChild does one at a time; n ats cost n squared calls.
     */
    private void computeDurations() {
        for (Enumeration it = atModels.elements(); it.hasMoreElements();)
            ((AtModel)it.nextElement()).reset();
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            for (Enumeration it2 = atModels.elements(); it2.hasMoreElements();)
                ((AtModel)it2.nextElement()).computeDuration(scriptsModel.getParent(), at);
        }
    }

    private void sortAtsByTime() {
        // simple in-place exchange sort by at time
        for (int i = 0; i < atModels.size(); ++i) {
            AtModel ai = (AtModel)atModels.elementAt(i);
            for (int j = i+1; j < atModels.size(); ++j) {
                AtModel aj = (AtModel)atModels.elementAt(j);
                // ai tracks the value now at i, so later j compare against the new smallest. Equal
                // times are not swapped, but a swap can move an element past equal ones: times 2a,
                // 2b, 1 end as 1, 2b, 2a.
                if (ai.getT() > aj.getT()) {
                    atModels.setElementAt(aj, i);
                    atModels.setElementAt(ai, j);
                    ai = aj;
                }
            }
        }
    }


    /**
     * Pairs of opposite words: entry i and entry i^1 are partners, so the array length must stay
     * even and each pair must stay adjacent.
     */
    static String[] oppositeWords = {
        "in", "out",
        "up", "down",
        "open", "close",
        "raise", "lower",
        "forward", "backward",
        "show", "hide",
        "front", "back",
        "left", "right",
        "insert", "remove"
    };

    /**
     * Copies only the case of the first letter: an upper-case ch capitalises the first character
     * of text, otherwise text is returned as is. text must not be empty.
     */
    static String matchCase(char ch, String text) {
        if (Character.isUpperCase(ch))
            return Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return text;
    }

    /**
     * Swaps a trailing space-separated word for its opposite, matched without regard to case and
     * trying the list in order. Example: Door Open has keep 5 and an upper-case O, giving Door
     * Close. A name with no listed ending gets (rev) appended, as in Spin giving Spin (rev).
     */
    public static String oppositeName(String name) {
        for (int i = 0; i < oppositeWords.length; ++i) {
            if (name.toLowerCase().endsWith(" " + oppositeWords[i])) {
                int keep = name.length() - oppositeWords[i].length();
                return name.substring(0, keep) + matchCase(name.charAt(keep), oppositeWords[i ^ 1]);
            }
        }
        return name + " (rev)";
    }

    public void appendScript(ScriptModel script, float rate) {
        appendScript(script, rate, 0);
    }

    /**
     * For a non-negative rate, befores with passing preconditions are appended first, recursively,
     * and only the first of them gets the transition gap.
     */
    public void appendScript(ScriptModel script, float rate, float transition) {
        // a negative "rate" appends the script in reverse time order.
        if (script == null)
            return;
        boolean wasEmpty = atModels.size() == 0;
        int firstAt = 0;
        int lastAt = script.atModels.size()-1;
        int inc = 1;
        float baseT = 0;
        if (rate >= 0) {
            for (Enumeration it = script.beforeModels.elements(); it.hasMoreElements(); ) {
                BeforeModel before = (BeforeModel)it.nextElement();
                ScriptModel s = scriptsModel.getScript(before.getScript());
                if (s != null && s.testPreconditions()) {
                    appendScript(s, rate, transition);
                    transition = 0;
                }
            }
        } else {
            // The reverse walk runs from the last at down to index 0, and baseT shifts times so
            // the old end lands at the join. Example: ats at 0, 1 and 4 with duration 4 and rate
            // -1 give baseT 4 and new times d0+4, d0+3, d0.
            firstAt = lastAt;
            lastAt = 0;
            inc = -1;
            baseT = -script.getDuration()*rate;
        }
        // Measured after any befores were appended, so the copy starts where they end plus the
        // transition.
        float d0 = getDuration() + transition;
        // Multiplying by inc flips the test for reverse walks; an empty source script yields no
        // iterations either way.
        for (int idx = firstAt; idx*inc <= lastAt*inc; idx += inc) {
            AtModel at = (AtModel)script.atModels.elementAt(idx);
            AtModel copy = at.duplicate(this, false);
            copy.setT(d0 + baseT + rate*copy.getT());
            // Copies go through newChild so duration bookkeeping runs against the ats already
            // present.
            newChild(copy);
        }
        // Only when the reversed script became the whole content is it given new preconditions and
        // the opposite name.
        if (wasEmpty && rate < 0) {
            for (Enumeration it = script.preModels.elements(); it.hasMoreElements(); ) {
                PreModel p = (PreModel)it.nextElement();
                // Try to guess the ending condition for reversed scripts
                boolean added = false;
                // Because copies were appended from the end, the first at found for the sequence
                // is the source's last one for it, and its waypoint becomes the precondition;
                // variables with no such at keep the source value.
                for (Enumeration atIt = atModels.elements(); atIt.hasMoreElements(); ) {
                    AtModel at = (AtModel)atIt.nextElement();
                    if (p.getVariable().equals(at.getSequence())) {
                        preModels.addElement(new PreModel(this, at.getSequence(), at.getWaypoint()));
                        added = true;
                        break;
                    }
                }
                if (!added)
                    preModels.addElement(new PreModel(this, p.getVariable(), p.getValue()));
            }
            description = oppositeName(script.description);
        }
        setDirty();
    }

    /**
     * Preconditions and ats on that sequence that named the old waypoint id are switched to the
     * new one.
     */
    void replaceWaypoint(String seqID, String oldID, String newID) {
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (seqID.equals(p.getVariable()) && oldID.equals(p.getValue()))
                p.setValue(newID);
        }
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (seqID.equals(at.getSequence()) && oldID.equals(at.getWaypoint()))
                at.setPOrWaypoint(null, newID);
        }
    }

    /**
     * Renames the sequence in preconditions and at references; befores and sub-scripts are not
     * touched.
     */
    void renameSequence(String oldID, String newID) {
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (oldID.equals(p.getVariable()))
                p.setVariable(newID);
        }
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (oldID.equals(at.getSequence()))
                at.setSequence(newID);
        }
    }

    /**
     * Drops preconditions and ats that refer to the sequence, building new vectors rather than
     * removing during iteration.
     */
    public void removeSequence(String id) {
        Vector newPre = new Vector();
        for (Enumeration it = preModels.elements(); it.hasMoreElements();) {
            PreModel p = (PreModel)it.nextElement();
            if (!id.equals(p.getVariable()))
                newPre.addElement(p);
        }
        preModels = newPre;
        Vector newAt = new Vector();
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (!id.equals(at.getSequence()))
                newAt.addElement(at);
        }
        atModels = newAt;
        setDirty();
    }

    /**
     * Drops ats whose view id matches.
     */
    public void removeView(String id) {
        Vector newAt = new Vector();
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (!id.equals(at.getViewID()))
                newAt.addElement(at);
        }
        atModels = newAt;
        setDirty();
    }

    /**
     * Drops befores and ats that reference the removed script id.
     */
    public void removeScript(String id) {
        Vector newBefore = new Vector();
        for (Enumeration it = beforeModels.elements(); it.hasMoreElements();) {
            BeforeModel before = (BeforeModel)it.nextElement();
            if (!id.equals(before.getScript()))
                newBefore.addElement(before);
        }
        beforeModels = newBefore;
        Vector newAt = new Vector();
        for (Enumeration it = atModels.elements(); it.hasMoreElements();) {
            AtModel at = (AtModel)it.nextElement();
            if (!id.equals(at.getScript()))
                newAt.addElement(at);
        }
        atModels = newAt;
        setDirty();
    }

    /**
     * Scaling is delegated to MasterModel.scale on the at list only.
     */
    public void scale(float factor) {
        MasterModel.scale(atModels, factor);
    }

    // XMLParent

    public void newChild(Object obj) {
        // Routes each parsed or added child into its list by type; anything else is reported to
        // Validation.unexpectedChild.
        if (obj instanceof PreModel)
            preModels.addElement(obj);
        else if (obj instanceof AssignModel)
            assignModels.addElement(obj);
        else if (obj instanceof BeforeModel)
            beforeModels.addElement(obj);
        else if (obj instanceof AtModel) {
            // Every existing at computes its duration against the new one before it is appended;
            // the list is not re-sorted here.
            AtModel at = (AtModel)obj;
            for (Enumeration it = atModels.elements(); it.hasMoreElements();)
                ((AtModel)it.nextElement()).computeDuration(scriptsModel.getParent(), at);
            atModels.addElement(at);
        } else
            Validation.unexpectedChild("script", obj);
    }

    /**
     * Lazily cached Class objects; the view and waypoint ones also serve as Hashtable keys in
     * primePreconditions, where they are compared by identity.
     */
    static Class viewModelClass, waypointModelClass, scriptModelClass;
    /**
     * The factory builds ScriptModel objects for script elements.
     */
    public static XMLFactory getFactory() {
        return new DefaultXMLFactory("script", scriptModelClass == null ?
            (scriptModelClass = classForName("com.brivorio.master.model.ScriptModel")) :
            scriptModelClass);
    }

    /**
     * Re-entry guard for getDuration, held per instance.
     */
    private boolean computingDuration = false;

    /**
     * Returns the cached runtime while it is valid; otherwise it re-sorts the ats, recomputes
     * durations and refills the same ScriptRuntime object through init. Arrays for optional data
     * stay null when no at needs them. In atNextIdx, 0 means there is no next at, which cannot be
     * confused with a real entry because a next index is always above its own.
     */
    public ScriptRuntime getRuntime() {
        if (runtimeValid && runtime != null)
            return runtime;
        if (runtime == null)
            runtime = new ScriptRuntime();
        runtimeValid = true;
        sortAtsByTime();
        computeDurations();
        String[] pres = null;
        String[] assigns = null;
        ScriptRuntime[] beforeScript = null;
        float[] beforeDuration = null;
        int numAts = atModels.size();
        float[] atT = new float[numAts];
        int[] atNextIdx = new int[numAts];
        SequenceRuntime[] atSequence = null;
        float[] atSequenceP = null;
        String[] atSequenceID = null;
        ScriptRuntime[] atScript = null;
        ViewRuntime[] atView = null;
        String[][]atAssign = null;

        // Pairs are flattened with the variable at an even index and its value at the next odd
        // one, for example door, open, lid, up.
        if (preModels.size() > 0) {
            pres = new String[preModels.size()*2];
            for (int idx = 0; idx < preModels.size(); ++idx) {
                PreModel p = (PreModel)preModels.elementAt(idx);
                pres[idx*2+0] = p.getVariable();
                pres[idx*2+1] = p.getValue();
            }
        }
        if (this.assignModels.size() > 0) {
            assigns = new String[assignModels.size()*2];
            for (int idx = 0; idx < assignModels.size(); ++idx) {
                AssignModel assign = (AssignModel)assignModels.elementAt(idx);
                assigns[idx*2+0] = assign.getVariable();
                assigns[idx*2+1] = assign.getValue();
            }
        }
        if (beforeModels.size() > 0) {
            // Remove any invalid <before/> references before creating runtime's
            for (int idx = 0; idx < beforeModels.size(); ++idx) {
                BeforeModel before = (BeforeModel)beforeModels.elementAt(idx);
                ScriptModel s = scriptsModel.getScript(before.getScript());
                if (s == null) {
                    // Stepping idx back keeps the loop from skipping the element shifted into this
                    // slot. This edits the model's own before list.
                    beforeModels.removeElementAt(idx);
                    --idx;
                }
            }
            if (beforeModels.size() > 0) {
                beforeScript = new ScriptRuntime[beforeModels.size()];
                beforeDuration = new float[beforeModels.size()];
                for (int idx = 0; idx < beforeModels.size(); ++idx) {
                    BeforeModel before = (BeforeModel)beforeModels.elementAt(idx);
                    ScriptModel s = scriptsModel.getScript(before.getScript());
                    if (s != null) {
                        beforeScript[idx] = s.getRuntime();
                        // -1 marks a before with no explicit duration.
                        if (before.getDuration() != null)
                            beforeDuration[idx] = before.getDuration().floatValue();
                        else
                            beforeDuration[idx] = -1;
                    }
                }
            }
        }


        // Deal with any embedded waypoints or light assignments by
        // precreating sequences here and storing any waypoint data
        // here that isn't tied to an existing sequence.

        SequencesModel seqs = scriptsModel.getParent().getSequences();
        SequenceModel sceneSequence = null;
        SequenceModel lightSequence = null;
        // tToP maps at time to a 0..1 position over the script. With a last at at 4 it is 0.25, so
        // an at at 2 gets p 0.5. With a last time of 0 every p is 0.
        float tToP = getLastAtTime();
        if (tToP != 0)
            tToP = 1.0f / tToP;
        for (int idx = 0; idx < atModels.size(); ++idx) {
            AtModel at = (AtModel)atModels.elementAt(idx);
            WaypointModel waypt = at.getWaypointModel();
            // Embedded waypoints are collected in one generated scene sequence, and the at is
            // switched to that position.
            if (waypt != null) {
                if (sceneSequence == null)
                    sceneSequence = new SequenceModel(seqs, true);
                WaypointModel w = sceneSequence.newWaypoint(waypt);
                float p = tToP * at.getT();
                w.setP(p);
                at.setPOrWaypoint(new Float(p), false);
            }
            Vector alights = at.getAmbientLight();
            // Lights go into one generated light sequence with a sub-sequence per light id, each
            // getting a waypoint at the at's position.
            if (alights.size() > 0) {
                if (lightSequence == null)
                    lightSequence = new SequenceModel(seqs, true);
                for (Enumeration it = alights.elements(); it.hasMoreElements();) {
                    AmbientLightModel al = (AmbientLightModel)it.nextElement();
                    float p = tToP * at.getT();
                    lightSequence.getOrCreateSub(al.getID()).addWaypoint(new WaypointModel(al, p));
                    at.setPOrWaypoint(new Float(p), false);
                }
            }
            Vector dlights = at.getDirectionalLight();
            if (dlights.size() > 0) {
                if (lightSequence == null)
                    lightSequence = new SequenceModel(seqs, true);
                for (Enumeration it = dlights.elements(); it.hasMoreElements();) {
                    DirectionalLightModel dl = (DirectionalLightModel)it.nextElement();
                    float p = tToP * at.getT();
                    lightSequence.getOrCreateSub(dl.getID()).addWaypoint(new WaypointModel(dl, p));
                    at.setPOrWaypoint(new Float(p), false);
                }
            }
        }
        // Precreate runtimes for any of the model objects we just created, so
        // that getRuntime() on any of their children finds the runtime
        // already created.
        runtimeValid = true;
        if (sceneSequence != null)
            sceneSequence.getRuntime();
        if (lightSequence != null)
            lightSequence.getRuntime();

        // Fills the per-at arrays. An at without a known sequence falls back to the scene sequence
        // when it has a waypoint, or to the light sequence when it has lights.
        for (int idx = 0; idx < atModels.size(); ++idx) {
            AtModel at = (AtModel)atModels.elementAt(idx);
            atT[idx] = at.getT();
            SequenceModel seq = seqs.getSequence(at.getSequence());
            if (seq == null) {
                WaypointModel waypt = at.getWaypointModel();
                if (waypt != null)
                    seq = sceneSequence;
                else if (at.hasLights())
                    seq = lightSequence;
            }
            if (seq != null) {
                if (atSequence == null)
                    atSequence = new SequenceRuntime[numAts];
                atSequence[idx] = seq.getRuntime();
                // A position wins; otherwise the at's waypoint id is used when the sequence
                // reports a waypoint, and if it does not, the entry is cleared so the at does not
                // drive that sequence.
                if (at.getP() != null) {
                    if (atSequenceP == null)
                        atSequenceP = new float[numAts];
                    atSequenceP[idx] = at.getP().floatValue();
                } else if (seq.getWaypoint() != null) {
                    if (atSequenceID == null)
                        atSequenceID = new String[numAts];
                    atSequenceID[idx] = at.getWaypoint();
                } else
                    atSequence[idx] = null;
            }
            ScriptModel scr = scriptsModel.getScript(at.getScript());
            if (scr != null) {
                if (atScript == null)
                    atScript = new ScriptRuntime[numAts];
                atScript[idx] = scr.getRuntime();
            }
            ViewModel view = at.getView();
            if (view != null) {
                if (atView == null)
                    atView = new ViewRuntime[numAts];
                atView[idx] = view.getRuntime();
            }
            Vector assgn = at.getAssign();
            if (assgn != null && assgn.size() > 0) {
                // Entries start as empty arrays, so ats without assignments need no null check.
                if (atAssign == null)
                    atAssign = new String[numAts][0];
                atAssign[idx] = new String[assgn.size()*2];
                for (int j = 0; j < assgn.size(); ++j) {
                    AssignModel as = (AssignModel) assgn.elementAt(j);
                    atAssign[idx][j*2+0] = as.getVariable();
                    atAssign[idx][j*2+1] = as.getValue();
                }
            }
        }
        // For each at driving a sequence or view, finds the first later at using the same sequence
        // runtime or, for a view, any later view; whichever candidate comes first wins. Example:
        // ats at indices 0, 2 and 3 on one sequence give next 2 for index 0 and 3 for index 2.
        for (int atIdx = 0; atIdx < numAts; ++atIdx) {
            // Fill in nextAtIdx starting with earliest atModels. Stop at the
            // first match.
            if ((atSequence != null && atSequence[atIdx] != null) ||
                (atView != null && atView[atIdx] != null)) {
                AtModel at = (AtModel)atModels.elementAt(atIdx);
                // an at that ends its sequence gets no next at
                if (!at.isEndOfSequence()) {
                    for (int nextAtIdx = atIdx+1; nextAtIdx < numAts; ++nextAtIdx)
                        if (atSequence != null && atSequence[atIdx] != null &&
                            atSequence[nextAtIdx] == atSequence[atIdx]) {
                            atNextIdx[atIdx] = nextAtIdx;
                            break;
                        } else if ((atView != null && atView[atIdx] != null) &&
                                   (atView[nextAtIdx] != null)) {
                            atNextIdx[atIdx] = nextAtIdx;
                            break;
                        }
                }
            }
        }
        runtime.init(scriptID,
                     scriptsModel.getParent().getSceneRuntimeUnupdated(),
                     pres, assigns, beforeScript, beforeDuration, atT, atNextIdx,
                     atSequence, atSequenceP, atSequenceID,
                     atScript, atView, atAssign);
        return runtime;
    }

    /**
     * Wraps the checked lookup failure in NoClassDefFoundError with the cause kept, so callers
     * need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
