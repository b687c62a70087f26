/*
 * Represents one saved camera view that keeps its own camera parameters in the inherited
 * ViewRuntime fields and falls back to the enclosing ViewsModel's defaults for any value it does
 * not override. Each optional parameter has a has flag that records the override. The flag is set
 * when the XML attribute is present (not NaN) or when a setter runs. pruneDefaults clears it when
 * the value matches the default within 0.001, and serialize writes only flagged values. Setters
 * report changes upward through setDirty to the parent. getPhi and getFOV clamp their values to
 * the min and max limits, which are themselves resolved through the same fallback.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

public final class ViewModel extends ViewRuntime
	implements XMLParent, XMLSerializable, Cloneable, Scaleable {

	/**
	 * Receives setDirty propagation; it may be the ViewsModel or some other owner, and when null
	 * changes are not reported.
	 */
	XMLSerializable parent;
	/**
	 * Supplies fallback defaults and the scene; stays null when the parent is not a ViewsModel and
	 * setViewsParent has not been called, in which case the limit getters use built-in bounds.
	 */
	ViewsModel viewsParent;
	String viewId;
	String description;

	/**
	 * When a has flag is false, the matching getter returns the ViewsModel default and serialize
	 * passes null for that attribute.
	 */
	private boolean hasAspect;
	private boolean hasFOV;
	private boolean hasDist;
	private boolean hasXYZ;
	private boolean hasMinPhi;
	private boolean hasMaxPhi;
	private boolean hasMinFOV;
	private boolean hasMaxFOV;

	/**
	 * A scratch view is skipped entirely by serialize.
	 */
	private boolean scratch;

	public ViewModel(XMLSerializable parent) {
		this.parent = parent;
		viewId = Validation.generateUniqueID();
		setParent(parent);
	}

	public void setViewsParent(ViewsModel viewParent) {
		this.viewsParent = viewParent;
		// Unlike setParent, this leaves parent unchanged, so dirty marks still go to the original
		// owner while defaults and scene come from viewParent.
		setScene(viewsParent.getParent().getSceneRuntimeUnupdated());
	}

	public void setParent(XMLSerializable parent) {
		this.parent = parent;
		// Only a ViewsModel parent supplies defaults and a scene; other parents just receive dirty
		// marks.
		if (parent instanceof ViewsModel) {
			viewsParent = (ViewsModel) parent;
			setScene(viewsParent.getParent().getSceneRuntimeUnupdated());
		}
	}

	public String toString() {
		return description;
	}

	/**
	 * The copy gets a fresh id and no description, so getView(id) can tell it apart from the
	 * original; viewsParent must be set because the scene is read through it.
	 */
	public Object clone() {
		try {
			ViewModel v = (ViewModel) super.clone();
			v.viewId = Validation.generateUniqueID();
			v.description = null;
			v.setScene(
				viewsParent.getParent().getSceneRuntimeUnupdated());
			v.set(this);
			return v;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Missing optional attributes arrive as NaN, init receives them as they are, and the has flags
	 * below then record them as absent; theta and phi default to 0 and cx and cy to 0.5.
	 */
	public ViewModel(XMLInputStream xstream,
						XMLAttributes attrs,
						Object parent) {
						
		setParent((XMLSerializable) parent);

		// viewId is still null here, so a missing id attribute leaves null for idRequired to
		// handle at the end.
		viewId = attrs.get("id", viewId);
		description = attrs.get("desc", description);
		float theta = attrs.get("theta", 0.0f);
		float phi = attrs.get("phi", 0.0f);
		float cx = attrs.get("cx", 0.5f);
		float cy = attrs.get("cy", 0.5f);
		float aspect = attrs.get("aspect", Float.NaN);
		float fov = attrs.get("fov", Float.NaN);
		float dist = attrs.get("dist", Float.NaN);
		float x = attrs.get("x", Float.NaN);
		float y = attrs.get("y", Float.NaN);
		float z = attrs.get("z", Float.NaN);

		float minPhi = attrs.get("min-phi", Float.NaN);
		float maxPhi = attrs.get("max-phi", Float.NaN);
		float minFOV = attrs.get("min-fov", Float.NaN);
		float maxFOV = attrs.get("max-fov", Float.NaN);

		init(viewsParent != null ?
						viewsParent.getParent().getSceneRuntimeUnupdated() : null,
				theta, phi, cx, cy, aspect, fov, dist, x, y, z,
				minPhi, maxPhi, minFOV, maxFOV);

		hasAspect = !Float.isNaN(aspect);
		hasFOV = !Float.isNaN(fov);
		hasDist = !Float.isNaN(dist);
		// The position counts as overridden only when all three coordinates are present; x and y
		// without z leave hasXYZ false and the defaults in use.
		hasXYZ = !Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(z);

		hasMinPhi = !Float.isNaN(minPhi);
		hasMaxPhi = !Float.isNaN(maxPhi);
		hasMinFOV = !Float.isNaN(minFOV);
		hasMaxFOV = !Float.isNaN(maxFOV);

		viewId = Validation.idRequired("view id", viewId);
	}

	/**
	 * Builds a transient in-between view for ViewsModel.interpolateView; it shares vm1's parent
	 * and viewsParent but is not added to any views vector.
	 */
	public ViewModel(ViewModel vm1, ViewModel vm2, float pct) {
		
		viewId = Validation.generateUniqueID();
		
		setInterpolated(vm1, vm2 == null ? null : vm2, pct);

		description = null;
		parent = vm1.parent;
		viewsParent = vm1.viewsParent;
		if (viewsParent != null)
			setScene(viewsParent.getParent().getSceneRuntimeUnupdated());
	}

	public ViewRuntime getRuntime() {
		// Attach the scene lazily if it was not available earlier.
		if (scene == null && viewsParent != null) {
			setScene(viewsParent.getParent().getSceneRuntimeUnupdated());
		}
		return this;
	}

	public void setScratch(boolean scratch) {
		this.scratch = scratch;
	}

	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}

	public String getID() {
		return viewId;
	}

	public String getDesc() {
		return description;
	}

	public float getPhi() {
		float f = 0.0f;
		// The maximum is checked first; with the default limits of -80 and 80, phi 95 gives 80,
		// phi -90 gives -80, and phi 30 stays 30.
		return phi >= (f = getMaxPhi()) ? f : phi <= (f = getMinPhi()) ? f : phi;
	}

	public float getAspect() {
		// A view without its own aspect needs viewsParent to be set.
		return hasAspect ? aspect : viewsParent.getAspect();
	}

	public float getFOV() {
		float f = 0.0f;
		if (!hasFOV) {
			// Without an override the view uses the widest allowed FOV, for example 28.0001 from
			// the ViewsModel defaults.
			return getMaxFOV();
		}
		return fov >= (f = getMaxFOV()) ? f :
					fov <= (f = getMinFOV()) ? f :
						fov;
	}

	public float getDist() {
		return hasDist ? dist : viewsParent.getDist();
	}

	public float getX() {
		return hasXYZ ? x : viewsParent.getX();
	}

	public float getY() {
		return hasXYZ ? y : viewsParent.getY();
	}

	public float getZ() {
		return hasXYZ ? z : viewsParent.getZ();
	}

	public float getMinPhi() {
		// Without a ViewsModel the bounds are -360 and 360, so phi is effectively unclamped.
		return hasMinPhi ? minPhi :
				(viewsParent != null ?
					viewsParent.getMinPhi() : -360);
	}

	public float getMaxPhi() {
		return hasMaxPhi ? maxPhi :
				(viewsParent != null ?
					viewsParent.getMaxPhi() : 360);
	}

	public float getMinFOV() {
		return hasMinFOV ? minFOV :
				(viewsParent != null ?
					viewsParent.getMinFOV() : 0.00001f);
	}

	public float getMaxFOV() {
		// The built-in maximum stays just below 180.
		return hasMaxFOV ? maxFOV :
				(viewsParent != null ?
					viewsParent.getMaxFOV() : 180 - 0.00001f);
	}

	public void setTheta(float t) {
		// Each setter marks dirty only on a real change; because NaN != NaN, setting NaN marks
		// dirty every time.
		if (theta != t) {
			theta = t;
			setDirty();
		}
	}

	public void setPhi(float p) {
		if (phi != p) {
			phi = p;
			setDirty();
		}
	}

	public void setCx(float cx) {
		if (this.cx != cx) {
			this.cx = cx;
			setDirty();
		}
	}

	public void setCy(float cy) {
		if (this.cy != cy) {
			this.cy = cy;
			setDirty();
		}
	}

	public void setAspect(float a) {
		if (aspect != a) {
			aspect = a;
			hasAspect = true;
			setDirty();
		}
	}

	public void setFOV(float f) {
		if (fov != f) {
			fov = f;
			hasFOV = true;
			setDirty();
		}
	}

	public void setXYZ(float x, float y, float z) {
		boolean dirty = false;

		if (this.x != x ||
			this.y != y ||
			this.z != z) {

			this.x = x;
			this.y = y;
			this.z = z;
			hasXYZ = true;
			setDirty();
		}
	}

	public void setDist(float d) {
		if (dist != d) {
			dist = d;
			hasDist = true;
			setDirty();
		}
	}

	public void setMinPhi(float a) {
		if (minPhi != a) {
			minPhi = a;
			hasMinPhi = true;
			setDirty();
		}
	}

	public void setMaxPhi(float a) {
		if (maxPhi != a) {
			maxPhi = a;
			hasMaxPhi = true;
			setDirty();
		}
	}

	public void setMinFOV(float f) {
		if (minFOV != f) {
			minFOV = f;
			hasMinFOV = true;
			// Keeps min <= max by raising the maximum; for example, max 28 and setMinFOV(30) call
			// setMaxFOV(30), whose check 30 > 30 fails, so the mutual calls stop.
			if (getMaxFOV() < minFOV) {
				setMaxFOV(minFOV);
			}
			setDirty();
		}
	}

	public void setMaxFOV(float f) {
		if (maxFOV != f) {
			maxFOV = f;
			hasMaxFOV = true;
			// Mirror of setMinFOV: a maximum below the current minimum pulls the minimum down to
			// it.
			if (getMinFOV() > maxFOV) {
				setMinFOV(maxFOV);
			}
			setDirty();
		}
	}

	/**
	 * Shifts theta by a multiple of 360 so it lies within 180 degrees of the midpoint of the
	 * neighbouring views; with neighbours at 10 and 30 and theta 370, the difference 350 becomes
	 * -10 and theta becomes 10.
	 */
	public void fixTheta(ViewModel v1, ViewModel v2) {
		if (v1 == null) {
			v1 = v2;
		}
		if (v2 == null) {
			v2 = v1;
		}
		// Nothing changes when both neighbours are null or when theta already equals either
		// neighbour's theta.
		if (v1 != null && v1.getTheta() != getTheta() &&
				v2.getTheta() != getTheta()) {
			float context = 0.5f*(v1.getTheta() + v2.getTheta());
			double theta = getTheta() - context;

			// IEEEremainder already maps the difference into [-180, 180]; the two checks below
			// only move values outside that range.
			theta = Math.IEEEremainder(theta, 360);
			if (theta > 180.0) {
				theta -= 360.0;
			}
			if (theta < -180.0) {
				theta += 360.0;
			}
			setTheta((float) (context + theta));
		}
	}

	public void setDesc(String s) {
		description = s;
		setDirty();
	}

	public void setID(String s) {
		viewId = s;
		setDirty();
	}

	/**
	 * Goes through the setters so each change marks dirty; min FOV is set before max FOV, so a
	 * minimum above the current maximum raises it first, and setMaxFOV then applies the final
	 * maximum.
	 */
	public void setParams(float theta, float phi, float cx, float cy,
							float aspect, float fov, float dist,
							float x, float y, float z,
							float minPhi, float maxPhi, float minFOV,
							float maxFOV) {
		setTheta(theta);
		setPhi(phi);
		setCx(cx);
		setCy(cy);
		setAspect(aspect);
		setFOV(fov);
		setDist(dist);
		setXYZ(x, y, z);

		setMinPhi(minPhi);
		setMaxPhi(maxPhi);
		setMinFOV(minFOV);
		setMaxFOV(maxFOV);
	}

	public void copyParams(ViewRuntime v) {
		// Like set(v), but also carries over the override flags;
		// a plain ViewRuntime overrides every default.

		set(v);

		if (v instanceof ViewModel) {
			ViewModel vm = (ViewModel) v;
			hasAspect = vm.hasAspect;
			hasFOV = vm.hasFOV;
			hasDist = vm.hasDist;
			hasXYZ = vm.hasXYZ;
			hasMinPhi = vm.hasMinPhi;
			hasMaxPhi = vm.hasMaxPhi;
			hasMinFOV = vm.hasMinFOV;
			hasMaxFOV = vm.hasMaxFOV;
		} else {
			hasAspect = hasFOV = hasDist =
				hasXYZ = hasMinPhi = hasMaxPhi =
				hasMinFOV = hasMaxFOV = true;
		}
		setDirty();
	}

	/**
	 * Copies the resolved values into the ViewsModel defaults; theta, phi, cx, cy and fov are not
	 * copied. This view's flags stay set until pruneDefaults drops the ones that now match.
	 */
	public void setAsDefault() {
		viewsParent.defX = getX();
		viewsParent.defY = getY();
		viewsParent.defZ = getZ();
		viewsParent.defAspect = getAspect();
		viewsParent.defDist = getDist();
		viewsParent.defMinPhi = getMinPhi();
		viewsParent.defMaxPhi = getMaxPhi();
		viewsParent.defMinFOV = getMinFOV();
		viewsParent.defMaxFOV = getMaxFOV();
		viewsParent.setDirty();
	}

	public void setCurrent() {
		// Notifies the master model that this view is the current state.
		viewsParent.getParent().fireCurrentStateChanged(this);
	}

	public boolean sameAs(ViewModel vm) {
		if (vm == null) {
			return false;
		}

		// Compares resolved values with exact float equality, so an override equal to the default
		// matches a view that has no override.
		return getTheta() == vm.getTheta() &&
				getPhi() == vm.getPhi() &&
				getCx() == vm.getCx() &&
				getCy() == vm.getCy() &&
				getAspect() == vm.getAspect() &&
				getFOV() == vm.getFOV() &&
				getDist() == vm.getDist() &&
				getX() == vm.getX() &&
				getY() == vm.getY() &&
				getZ() == vm.getZ() &&
				getMinPhi() == vm.getMinPhi() &&
				getMaxPhi() == vm.getMaxPhi() &&
				getMinFOV() == vm.getMinFOV() &&
				getMaxFOV() == vm.getMaxFOV();
	}

	private boolean isApproxEqual(float f1, float f2, float error) {
		return Math.abs(f1 - f2) < error;
	}

	public void scale(float scale) {
		// Only overridden values are scaled; values that fall back to defaults follow
		// ViewsModel.scale instead.
		if (hasXYZ) {
			x *= scale;
			y *= scale;
			z *= scale;
		}
		if (hasDist) {
			dist *= scale;
		}
		setDirty();
	}

	/**
	 * Clears each has flag whose value lies within 0.001 of the fallback. fov is compared with
	 * getMaxFOV because getFOV returns that value when there is no FOV override.
	 */
	public void pruneDefaults() {
		if (viewsParent == null) {
			return;
		}
		float error = 0.001f;

		if (hasAspect && isApproxEqual(aspect, viewsParent.getAspect(), error)) {
			hasAspect = false;
		}
		if (hasFOV && isApproxEqual(fov, getMaxFOV(), error)) {
			hasFOV = false;
		}
		if (hasDist && isApproxEqual(dist, viewsParent.getDist(), error)) {
			hasDist = false;
		}
		if (hasMinPhi && isApproxEqual(minPhi, viewsParent.getMinPhi(), error)) {
			hasMinPhi = false;
		}
		if (hasMaxPhi && isApproxEqual(maxPhi, viewsParent.getMaxPhi(), error)) {
			hasMaxPhi = false;
		}
		if (hasMinFOV && isApproxEqual(minFOV, viewsParent.getMinFOV(), error)) {
			hasMinFOV = false;
		}
		if (hasMaxFOV && isApproxEqual(maxFOV, viewsParent.getMaxFOV(), error)) {
			hasMaxFOV = false;
		}
		if (hasXYZ &&
			isApproxEqual(x, viewsParent.getX(), error) &&
			isApproxEqual(y, viewsParent.getY(), error) &&
			isApproxEqual(z, viewsParent.getZ(), error)) {
			hasXYZ = false;
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		if (scratch) {
			return;
		}

		// Pruning before writing omits values that equal the defaults, and it leaves those flags
		// cleared afterwards.
		pruneDefaults();

		boolean forceAttributesToBeAlwaysWritten = false;

		// null is passed for every value without an override; id, desc, theta, phi, cx and cy are
		// always supplied.
		xstream.writeElement("view", new Object[] {
								"id", viewId,
								"desc", description,
								"theta", new Float(theta),
								"phi", new Float(phi),
								"cx", new Float(cx),
								"cy", new Float(cy),
								"aspect", forceAttributesToBeAlwaysWritten ||
											hasAspect ? new Float(aspect) : null,
								"fov", forceAttributesToBeAlwaysWritten ||
										hasFOV ? new Float(fov) : null,
								"dist", forceAttributesToBeAlwaysWritten ||
										hasDist ? new Float(dist) : null,
								"x", forceAttributesToBeAlwaysWritten ||
										hasXYZ ? new Float(x) : null,
								"y", forceAttributesToBeAlwaysWritten ||
										hasXYZ ? new Float(y) : null,
								"z", forceAttributesToBeAlwaysWritten ||
										hasXYZ ? new Float(z) : null,
								"min-phi", forceAttributesToBeAlwaysWritten ||
											hasMinPhi ? new Float(minPhi) : null,
								"max-phi", forceAttributesToBeAlwaysWritten ||
											hasMaxPhi ? new Float(maxPhi) : null,
								"min-fov", forceAttributesToBeAlwaysWritten ||
											hasMinFOV ? new Float(minFOV) : null,
								"max-fov", forceAttributesToBeAlwaysWritten ||
											hasMaxFOV ? new Float(maxFOV) : null
								});
	}

	public void newChild(Object o) {
		// A view has no child elements.
		Validation.unexpectedChild("view", o);
	}

	public static XMLFactory getFactory() {
		// Pairs the "view" element name with this class; ViewsModel registers this factory for its
		// children.
		return new DefaultXMLFactory("view", ViewModel.class);
	}
}
