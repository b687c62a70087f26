/*
 * Holds the default camera values that each ViewModel falls back to, together with an ordered
 * vector of the views. The collection reads and writes these as a "views" element whose nested
 * view elements are parsed through the ViewModel factory and added in newChild. Dirty marks from
 * the collection and its views all end at the master model. The default position and distance
 * begin as NaN. They count as initialized once XML supplies all four values or initDefView fills
 * them in.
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

public final class ViewsModel implements XMLParent, XMLSerializable, Scaleable {

	MasterModel master;
	/**
	 * Holds ViewModel objects in insertion order; getView(id) returns the first one with a
	 * matching id.
	 */
	Vector views = new Vector();

	/**
	 * True once dist, x, y and z all have values.
	 */
	boolean defViewInitialized;

	/**
	 * NaN means the value is not yet known; the other defaults have built-in values.
	 */
	float defX = Float.NaN;
	float defY = Float.NaN;
	float defZ = Float.NaN;
	float defAspect = 1;
	float defDist = Float.NaN;
	float defMinPhi = -80;
	float defMaxPhi = 80;
	float defMinFOV = 6.667f;
	float defMaxFOV = 28 + 0.0001f;

	public ViewsModel(MasterModel model) {
		master = model;
	}

	public ViewsModel(XMLInputStream xstream,
						XMLAttributes attrs,
						Object p) {
		master = (MasterModel) p;

		defAspect = attrs.get("aspect", defAspect);
		defDist = attrs.get("dist", defDist);
		defX = attrs.get("x", defX);
		defY = attrs.get("y", defY);
		defZ = attrs.get("z", defZ);

		defMinPhi = attrs.get("min-phi", defMinPhi);
		defMaxPhi = attrs.get("max-phi", defMaxPhi);
		defMinFOV = attrs.get("min-fov", defMinFOV);
		defMaxFOV = attrs.get("max-fov", defMaxFOV);

		defViewInitialized = !Float.isNaN(defDist) &&
				!Float.isNaN(defX) &&
				!Float.isNaN(defY) &&
				!Float.isNaN(defZ);

		// Registers the ViewModel factory so nested view elements are built and delivered to
		// newChild.
		xstream.register(this, ViewModel.getFactory());
	}

	public MasterModel getParent() {
		return master;
	}

	public void setDirty() {
		master.setDirty();
	}

	public float getAspect() {
		return defAspect;
	}

	public float getDist() {
		return defDist;
	}

	public float getX() {
		return defX;
	}

	public float getY() {
		return defY;
	}

	public float getZ() {
		return defZ;
	}

	public float getMinPhi() {
		return defMinPhi;
	}

	public float getMaxPhi() {
		return defMaxPhi;
	}

	public float getMinFOV() {
		return defMinFOV;
	}

	public float getMaxFOV() {
		return defMaxFOV;
	}

	public Vector getView() {
		return views;
	}

	public void setAspect(float a) {
		defAspect = a;
		setDirty();
	}

	/**
	 * Fills only fields that are still NaN, so values loaded from XML are kept; it does not mark
	 * the model dirty.
	 */
	public void initDefView(float dist, float x, float y, float z) {
		if (Float.isNaN(defDist)) {
			defDist = dist;
		}
		if (Float.isNaN(defX)) {
			defX = x;
		}
		if (Float.isNaN(defY)) {
			defY = y;
		}
		if (Float.isNaN(defZ)) {
			defZ = z;
		}
		defViewInitialized = true;
	}

	public void setFOVLimits(float vmin, float vmax) {
		// Assigns both limits as given, without comparing them and without marking dirty.
		defMinFOV = vmin;
		defMaxFOV = vmax;
	}

	public boolean isDefViewInitialized() {
		return defViewInitialized;
	}

	public ViewModel getView(String id) {
		Enumeration elements = views.elements();

		while (elements.hasMoreElements()) {
			ViewModel v = (ViewModel) elements.nextElement();
			if (v.getID().equals(id)) {
				return v;
			}
		}
		return null;
	}

	public void delete(ViewModel vm) {
		views.removeElement(vm);
		setDirty();
	}

	public void scale(float scale) {
		defX *= scale;
		defY *= scale;
		defZ *= scale;

		defDist *= scale;

		// Scales the views' own overrides, so both overridden and default positions stay
		// consistent.
		MasterModel.scale(views, scale);
		setDirty();
	}

	public ViewModel createView(XMLSerializable newParent,
								boolean scratch) {
		ViewModel vm = new ViewModel(newParent);

		// Only views owned by this collection (parent null or this) are listed; other owners get
		// an unlisted view that still takes defaults from here.
		if (newParent == null || newParent == this) {
			views.addElement(vm);
			setDirty();
		}
		vm.setViewsParent(this);
		vm.setScratch(scratch);
		return vm;
	}

	public void interpolateView(ViewModel prev,
								ViewModel next,
								float a) {
		if (prev == null) {
			return;
		}
		// a selects the view: a <= 0 or no next gives prev, a >= 1 gives next, and a value such as
		// 0.25 builds a transient view between them.
		if (next == null || a <= 0) {
			prev.setCurrent();
		} else if (a >= 1) {
			next.setCurrent();
		} else {
			ViewModel vm = new ViewModel(prev, next, a);
			vm.setCurrent();
		}
	}

	public void merge(ViewsModel vsm) {
		if (vsm == null) {
			return;
		}

		// Adds each incoming view whose id is not already listed and reparents it. Because the
		// check runs against the growing vector, a duplicate id later in the incoming list is also
		// skipped. Nothing is marked dirty.
		Enumeration incoming = vsm.views.elements();
		while (incoming.hasMoreElements()) {
			ViewModel vmobj = (ViewModel) incoming.nextElement();
			boolean isInIDs = false;
			Enumeration existing = views.elements();

			while (existing.hasMoreElements()) {
				ViewModel vm = (ViewModel) existing.nextElement();
				if (vm.getID().equals(vmobj.getID())) {
					isInIDs = true;
					break;
				}
			}
			if (!isInIDs) {
				vmobj.setParent(this);
				views.addElement(vmobj);
			}
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		// Every default is written, including values that are still NaN.
		xstream.openElement("views", new Object[] {
					"aspect", new Float(getAspect()),
					"dist", new Float(getDist()),
					"x", new Float(getX()),
					"y", new Float(getY()),
					"z", new Float(getZ()),
					"min-phi", new Float(getMinPhi()),
					"max-phi", new Float(getMaxPhi()),
					"min-fov", new Float(getMinFOV()),
					"max-fov", new Float(getMaxFOV())
					});
		xstream.serialize(views);
		xstream.closeElement();
	}

	public void newChild(Object o) {
		// Anything other than a view is handed to Validation.unexpectedChild.
		if (o instanceof ViewModel) {
			views.addElement(o);
		} else {
			Validation.unexpectedChild("views", o);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("views", ViewsModel.class);
	}
}
