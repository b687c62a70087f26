/*
 * Records one saved position: a script ID, a time in that script, a user description and an
 * optional view. A bookmark is made either from a script's current state, with a freshly generated
 * ID, or from XML, where id, script and desc go through Validation and at most one nested view is
 * accepted. The owning BookmarksModel receives dirty notices and performs the jump. getView and
 * serialize attach the view to the master model's views before it is used.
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

/**
 * <bookmark>, a view setting.
 * <pre>
 * <!ELEMENT bookmark (view)>
 * <!ATTLIST bookmark id   	 #CDATA  #IMPLIED      \-- ID --\
 * 		      script #CDATA  #REQUIRED     \-- name of script --\
 * 		      t      #CDATA  #IMPLIED      \-- time, the location which the view represents --\
 * 		      desc   #CDATA  #REQUIRED     \-- user description --\
 * </pre>
 *
 */
final public class BookmarkModel implements XMLParent, XMLSerializable {
    String id, script;
    float t = 0;
    String desc;
    ViewModel view;

    BookmarksModel owner;

    /** Create a new bookmark at the current time of the script. **/
    public BookmarkModel(BookmarksModel parent, String desc, ScriptModel s) {
	owner = parent;
	// The ID is generated rather than derived from desc, so two bookmarks with the same
	// description still have distinct IDs for lookup and merge.
	this.id = Validation.generateUniqueID();
	this.desc = desc;
	script = s.getID();
	// The time is copied once, so later changes to the script's time do not move the bookmark.
	t = s.getCurrentTime();
    }

    public BookmarkModel(XMLInputStream xstream, XMLAttributes attrs,
		    Object parent) {
	owner = (BookmarksModel) parent;

	id = attrs.get("id", id);
	script = attrs.get("script", script);
	t = attrs.get("t", t);
	desc = attrs.get("desc", desc);

	xstream.register(this, ViewModel.getFactory());

	id = Validation.idRequired("bookmark id", id);
	script = Validation.attrRequired("bookmark script", script);
	desc = Validation.attrRequired("bookmark desc", desc);
    }

    /** XML Compatability **/
    public void setDirty() { owner.setDirty(); }

    public String toString() { return desc; }

    public String getID() { return id; }

    public float getT() { return t; }
    public String getDesc() { return desc; }
    public String getScript() { return script; }

    public ViewModel getView() {
	if (view == null) return null;

	// The views parent is reset on every read, so a view parsed from XML or set through setView is
	// tied to the current master's views before callers use it.
	ViewsModel views = owner.getParent().getViews();
	view.setViewsParent(views);

	return view;
    }

    public void setT(float t) {
	this.t = t;
	setDirty();
    }

    public void setDesc(String desc) {
	this.desc = desc;
	setDirty();
    }

    public void setScript(String script) {
	this.script = script;
	setDirty();
    }

    public void setView(ViewModel view) {
	this.view = view;
	setDirty();
    }

    /**
     * Resolution of the script and view happens in the owner; an unknown script makes this do
     * nothing.
     */
    public void setCurrent() { owner.jumpTo(this); }

    /** XML Compatability **/
    public void serialize(XMLOutputStream xstream) throws IOException {
	// Only fills in a missing views parent, unlike getView, which always overwrites it.
	if (view != null && view.viewsParent == null)
	    view.setViewsParent(owner.getParent().getViews());

	xstream.openElement("bookmark", new Object[] {
		"id",	        id,
		"t",            new Float(t),
		"desc",         desc,
		"script",       script
	    });
	xstream.serialize(view);
	xstream.closeElement();
    }

    public void newChild(Object object) {
	// A single view is allowed; a second one is passed to Validation.assignOnce, which decides the
	// outcome.
	if (object instanceof ViewModel)
	    this.view = (ViewModel) Validation.assignOnce("bookmark view", view, object);
	else
	    Validation.unexpectedChild("bookmark", object);
    }

    public static XMLFactory getFactory() {
	return new DefaultXMLFactory("bookmark", modelClass == null 
	    ? (modelClass = classOf("com.brivorio.master.model.BookmarkModel")) : modelClass);
    }
    static Class modelClass;
    static Class classOf(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
