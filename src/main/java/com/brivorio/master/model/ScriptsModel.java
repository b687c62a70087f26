/*
 * Keeps the ordered list of ScriptModel objects for a MasterModel, along with the IDs of the init
 * and thumbnail scripts, and writes them under a "scripts" element. setDirty also clears
 * runtimeSynced, so the next updateSceneRuntime pushes the script runtimes and the init runtime to
 * the scene again. Rename, remove and variable-gathering calls go out to each script in list
 * order. generateInit, moveInitFirst and setCurrentToInit work together so that an init script
 * exists and, where moveInitFirst is used, sits first.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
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

public final class ScriptsModel implements XMLParent, XMLSerializable, Scaleable {
    
    MasterModel master;
    
    String init;
    String thumb;

    Vector scripts = new Vector();
    
    /**
     * This is false until updateSceneRuntime runs and is reset by setDirty, so the scene's
     * runtimes are rebuilt only after a change.
     */
    boolean runtimeSynced;
    
    public ScriptsModel(MasterModel parent) {
       this.master = parent;
    }

    public ScriptsModel(XMLInputStream xstream, XMLAttributes attrs,
            Object parent) {
       this.master = (MasterModel) parent;

       init = attrs.get("init", init);
       // thumb falls back to the init value when its own attribute is absent.
       thumb = attrs.get("thumb", init);

       // Nested script elements reach newChild with this object as their parent.
       xstream.register(this, ScriptModel.getFactory());
    }

    public void updateSceneRuntime(SceneRuntime sceneRuntime) {
    	if ( ! runtimeSynced) {
    		runtimeSynced = true;
    		int numScripts = scripts.size();
    		// This local shadows the field. The scene's existing array is reused and overwritten
    		// in place when its length matches the script count; otherwise a new array of that
    		// size is made.
    		ScriptRuntime[] scripts = sceneRuntime.getScripts();
    		if (scripts == null || numScripts != scripts.length) {
    			scripts = new ScriptRuntime[numScripts];
    		}
    		for (int i = 0; i < numScripts; i++) {
    			scripts[i] = ((ScriptModel)this.scripts.elementAt(i)).getRuntime();
    		}
    		// The init runtime stays null when init is unset or names no script in the list.
    		ScriptRuntime initScript = null;
    		ScriptModel s = getScript(init);
    		if (s != null) {
    			initScript = s.getRuntime();
    		}
    		sceneRuntime.initScripts(scripts, initScript);
		}
	}
    
    public void setDirty() {
    	runtimeSynced = false;
    	master.setDirty();
    }
    
    public MasterModel getParent() {
    	return master;
    }
    
    public void generateInit() {
       // Returns at once whenever init is set, even if no script has that ID.
       if (init != null) {
          return; // already have one
       }
       
       ViewsModel views = master.getViews();
       // The init view is created only when no view already has the ID "init".
       if (views.getView("init") == null) {
           ViewModel initView = views.createView(views, false);
           initView.setID("init");
           initView.setDesc("Initial");
       }

       thumb = "init";
       init = "init";
       // The new init script is appended without calling setDirty.
       scripts.addElement(new ScriptModel(master.getSequences(), this));
    }

    public ScriptModel generateNew() {
    	return generateNew(true);
    }
    
    public ScriptModel generateNew(boolean startFromInit) {
       // New scripts always go at the end of the list.
       ScriptModel s = new ScriptModel(this, startFromInit);
       scripts.addElement(s);
       return s;
    }

    public String getInit() {
    	return init;
    }

    public void setInit(String id) {
        // A null ID is ignored, and an unchanged ID does not mark dirty.
        if (id == null) {
            return;
        }
    	if (!id.equals(init)) {
	    	init = id;
	
	    	setDirty();
    	}
    }

    public ScriptModel getInitScript() {
       return getScript(init);
    }

    public String getThumb() {
       return thumb;
    }

    public Vector getScript() {
       return scripts;
    }

	public void moveInitFirst() {
		ScriptModel initScript = getInitScript();
		if (initScript == null) { // we will create one
			generateInit();

			// generateInit does nothing when init is already set. So an init ID with no matching
			// script leaves this null, and the method returns.
			initScript = getInitScript();
			if (initScript == null) {
				return;
			}
		}

		// The list cannot be empty here, because initScript was found in it.
		if (scripts.elementAt(0) != initScript) { // not first
			// move it
			scripts.removeElement(initScript);
			scripts.insertElementAt(initScript, 0);
		}
	}

	public boolean isInInitScript(String seqID) {
		// A sequence ID equal to the init ID counts as inside, before the init script is checked
		// at all.
		if (seqID.equals(init)) {
			return true;
		}
		ScriptModel initScript = getInitScript();
		return initScript != null && initScript.hasBeforeOf(seqID);
	}

	public void clearScripts(boolean clearInit) {
		ScriptModel initScr = null;

		if (!clearInit) { // keep init script
			initScr = getScript(init);
		}

		// The list is cleared even when clearInit is false; the kept script is re-added right
		// after as the only entry.
		scripts.removeAllElements();

		if (initScr != null) { // we're keeping it, it was found above
			scripts.addElement(initScr);
		}

		setDirty(); // we may have removed all scripts as well
	}
	
	public ScriptModel getScript(String scriptID) {
	    if (scriptID == null) {
	        return null;
	    }
	    Enumeration i = scripts.elements();
	    while (i.hasMoreElements()) {
	       ScriptModel s = (ScriptModel)i.nextElement();
	       // Scripts are searched in list order, and the first one with a matching ID wins.
	       if (s.getID().equals(scriptID)) {
	          return s;
	       }
	    }
	    return null;
	}

	public void jumpToEnd(String scriptID) {
		ScriptModel s = getScript(scriptID);
		// A null or unknown ID does nothing.
		if (s == null) {
			return;
		}
		s.jumpToEnd();
	}

	public void setCurrentToInit() {
		if (init == null) {
			generateInit();
		}
		jumpToEnd(init);
	}

	public void setCurrentToThumb() {
		// A null or unmatched thumb ID does nothing, because getScript returns null.
		jumpToEnd(thumb);
	}

	public void merge(ScriptsModel toMerge) {
		// add the scripts of toMerge that are missing here, replacing scripts here that are incomplete
		if (toMerge == null) {
			return;
		}
		Enumeration i = toMerge.scripts.elements();
		while (i.hasMoreElements()) {
			ScriptModel mergeObj = (ScriptModel)i.nextElement();
			boolean found = false;
			Enumeration j = scripts.elements();
			while (j.hasMoreElements()) {
				ScriptModel obj = (ScriptModel)j.nextElement();
				if (!obj.getID().equals(mergeObj.getID())) {
					continue;
				}
				found = true;
				// For example, if both lists hold script a and the local a has an empty getAt(),
				// the local a is removed and the incoming a is appended at the end; otherwise the
				// local a stays. Incoming scripts with no match are appended. merge itself does
				// not mark dirty.
				if (obj.getAt().isEmpty()) { // try to replace incomplete script
					found = false;
					scripts.removeElement(obj);
				}
				// Breaking right after removeElement stops the enumeration from stepping over the
				// shortened list.
				break;
			}
			if (!found) { // add the missing one
				scripts.addElement(mergeObj);
			}
		}
	}

	void renameWaypoint(String seqID, String oldID, String newID) {
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).replaceWaypoint(seqID, oldID, newID);
		}
	}
	
	void renameSequence(String oldID, String newID) {
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).renameSequence(oldID, newID);
		}
	}
	
	public void removeSequence(String seqID) {
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).removeSequence(seqID);
		}
	}

	public void removeView(String viewID) {
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).removeView(viewID);
		}
	}
	
	public void delete(ScriptModel s) {
		scripts.removeElement(s);

		// Once the script is removed, every remaining script drops any reference to the deleted
		// script's ID.
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).removeScript(s.getID());
		}

		setDirty();
	}
	
	public void scale(float factor) {
		MasterModel.scale(scripts, factor);
	}

	public Vector getAllVariableNames(Vector varNames) {
		if (varNames == null) {
			// Names are added to the caller's vector when one is given, so several calls can fill
			// one collection.
			varNames = new Vector(1);
		}
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).getAllVariableNames(varNames);
		}
		return varNames;
	}

	public Vector getAllVariableValues(final String varName, Vector varValues) {
		if (varValues == null) {
			// A new vector is made only when none is passed in; otherwise values are added to the
			// given one.
			varValues = new Vector(1);
		}
		Enumeration i = scripts.elements();
		while (i.hasMoreElements()) {
			((ScriptModel)i.nextElement()).getAllVariableValues(varName, varValues);
		}
		return varValues;
	}
	
	public void fireCurrentStateChanged(ScriptModel scr) {
		master.fireCurrentStateChanged(scr);
	}
	
    public void serialize(XMLOutputStream xstream) throws IOException {
       xstream.openElement("scripts", new Object[] {
             "init", init,
             "thumb", thumb
       });

       xstream.serialize(scripts);

       xstream.closeElement();
    }

    public void newChild(Object obj) {
       if (obj instanceof ScriptModel) {
       	ScriptModel newScript = (ScriptModel)obj;
       	// Duplicate IDs are dropped, so the first script read with a given ID wins.
       	for (int i = 0; i < scripts.size(); i++) {
       		if (((ScriptModel)scripts.elementAt(i)).getID().equals(newScript.getID())) {
       			 // already have this
       			return;
       		}
       	}
       	scripts.addElement(newScript);
       } else {
          Validation.unexpectedChild("scripts", obj);
       }
    }

    public static XMLFactory getFactory() {
        // The class is resolved on first use and then reused from scriptsClass.
        return new DefaultXMLFactory("scripts",
              scriptsClass == null ? (scriptsClass = loadClass("com.brivorio.master.model.ScriptsModel"))
                    : scriptsClass);
    }

    static Class scriptsClass;

    static Class loadClass(String string) {
        try {
            try {
                return Class.forName(string);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }

        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * The erased cast to T lets any throwable, checked or not, leave unchanged without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable exception) throws T {
        throw (T) exception;
    }
}
