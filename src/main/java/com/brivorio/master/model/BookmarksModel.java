/*
 * Holds the ordered list of bookmarks that belongs to a master model and marks that model dirty
 * when the list changes. Bookmarks come from createBookmark, from merge with another list, or from
 * newChild while an XML stream is read, once the stream constructor has registered the bookmark
 * factory. jumpTo looks up a bookmark's script by name in the parent's scripts, moves that script
 * to the bookmark's time, and then makes the bookmark's view current if it has one.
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

/**
 * <bookmarks>, a list of bookmarks (viewpoints).
 * <pre>
 * <!ELEMENT bookmarks (bookmark)*>
 * </pre>
 *
 */
final public class BookmarksModel implements XMLParent, XMLSerializable {
    MasterModel parent;

    Vector bookmarks = new Vector();

    public BookmarksModel(MasterModel parent) {
	this.parent = parent;
    }

    public BookmarksModel(XMLInputStream xstream, XMLAttributes attrs,
		    Object parent) {
	this.parent = (MasterModel) parent;

	// Registering the factory lets each nested bookmark element be built as a BookmarkModel and
	// handed to newChild.
	xstream.register(this, BookmarkModel.getFactory());
    }

    /** XML Compatability **/
    public void setDirty() { parent.setDirty(); }
    public MasterModel getParent() { return parent; }

    /**
     * Returns the internal Vector itself, so callers that edit it bypass setDirty.
     */
    public Vector getBookmark() { return bookmarks; }

    public BookmarkModel getBookmark(String id) {
	BookmarkModel bookmark;

	// Linear scan that returns the first bookmark whose ID matches, or null if none does.
	for (Enumeration e = bookmarks.elements(); e.hasMoreElements(); ) {
	    bookmark = (BookmarkModel) e.nextElement();
	    if (bookmark.getID().equals(id)) return bookmark;
	}

	return null;
    }

    /* Create a bookmark and output to model **/
    public BookmarkModel createBookmark(String desc, ScriptModel script) {
	BookmarkModel bookmark;

	bookmark = new BookmarkModel(this, desc, script);

	bookmarks.addElement(bookmark);
	setDirty();

	return bookmark;
    }

    public void jumpTo(String id) {
	BookmarkModel bookmark;

	// An unknown ID does nothing.
	if ((bookmark = getBookmark(id)) == null) return;

	jumpTo(bookmark);
    }

    public void jumpTo(BookmarkModel bookmark) {
	ScriptModel script;

	// If the bookmark's script name does not resolve, neither the time nor the view changes.
	if ((script = parent.getScripts().getScript(bookmark
			.getScript())) == null) {
	    return;
	}

	script.jumpCurrent(bookmark.getT());
	if (bookmark.getView() != null)
	    bookmark.getView().setCurrent();
    }

    /**
     * Merge another bookmark list into this one.
     */
    public void merge(BookmarksModel toMerge) {
	if (toMerge == null) return;

	BookmarkModel mergeBook,  book;

	// Matching is by ID. For example, merging [B, C] into [A, B] adds only C; C's owner is
	// reassigned rather than copied, and dirty is set only when something is added.
	for (Enumeration i = toMerge.bookmarks.elements();
			i.hasMoreElements(); ) {
	    mergeBook = (BookmarkModel) i.nextElement();
	    boolean found = false;
	    for (Enumeration j = bookmarks.elements(); j.hasMoreElements(); ) {
		book = (BookmarkModel) j.nextElement();
		if (book.getID().equals(mergeBook.getID())) {
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		mergeBook.owner = this;
		bookmarks.addElement(mergeBook);
		setDirty();
	    }
	}
    }

    public void delete(BookmarkModel bookmark) {
	bookmarks.removeElement(bookmark);
	setDirty();
    }

    /** XML Compatability **/
    public void serialize(XMLOutputStream xstream) throws IOException {
	xstream.openElement("bookmarks", null);
	xstream.serialize(bookmarks);
	xstream.closeElement();
    }

    public void newChild(Object object) {
	// Children added while loading do not call setDirty, so a freshly read model stays clean.
	if (object instanceof BookmarkModel)
	    bookmarks.addElement(object);
	else
	    Validation.unexpectedChild("bookmarks", object);
    }

    public static XMLFactory getFactory() {
	// The Class is looked up once and then cached in modelClass.
	return new DefaultXMLFactory("bookmarks", modelClass == null 
	    ? (modelClass = classOf("com.brivorio.master.model.BookmarksModel")) : modelClass);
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
