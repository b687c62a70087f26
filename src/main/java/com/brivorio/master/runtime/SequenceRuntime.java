/*
 * Holds a keyframed animation over a set of tracks, each driving an ObjectRuntime, a LightRuntime,
 * or the scene itself when both are null. It turns a position p or a waypoint ID into current
 * per-track values. init stores the flat waypoint arrays and allocates current-value arrays only
 * for channels that have waypoint data. setCurrentP and setCurrentID pick the bracketing waypoints
 * and call interpolateState, which copies the lower waypoint, blends toward the upper one, then
 * pushes the result out through applyState. isStateCurrent checks whether the targets still hold
 * those values.
 */
package com.brivorio.master.runtime;

public final class SequenceRuntime {
	/**
	 * Owning scene: it receives the sequence variables and change notifications, and it is the
	 * target of any track that has neither an object nor a light.
	 */
	SceneRuntime scene;
	public String id;
	/**
	 * numTracks is the length of the object array given to init, and numWaypoints is wpP.length.
	 */
	int numWaypoints, numTracks;
	public ObjectRuntime[] object;
	public LightRuntime[] light;

	// per-waypoint data is laid out as [waypointIndex * numTracks + trackIndex]
	public float wpP[];
	/**
	 * wpP and wpID have one entry per waypoint and are indexed by waypoint only, not by track.
	 */
	public String wpID[];
	/**
	 * Holds WP_* bits per waypoint/track entry. Only the lower waypoint's mask decides which
	 * channels are copied, blended and applied.
	 */
	public int wpMask[];
	public float wpPosX[], wpPosY[], wpPosZ[];
	public float wpOriTh[], wpOriPh[], wpOriPs[];
	public float wpPivX[], wpPivY[], wpPivZ[];
	public float wpAlpha[];
	public MaterialRuntime[][] wpFilterMatSelector;
	public int[][] wpFilterMatCurve;
	public float[] wpFilterMatAlpha;
	public MaterialRuntime[][] wpSwapMatSelector;
	public String[][] wpSwapMatSubstID;
	
	/**
	 * Stays negative infinity until the first interpolateState call.
	 */
	public float currentP = Float.NEGATIVE_INFINITY;
	public String currentID;
	/**
	 * One slot per track. A slot means something only when its bit is set in mask, and a channel's
	 * arrays stay null when init got no waypoint data for it.
	 */
	public int mask[];
	public float posX[], posY[], posZ[];
	public float oriTh[], oriPh[], oriPs[];
	public float pivX[], pivY[], pivZ[];
	public float alpha[];
	public MaterialRuntime[][] filterMatSelector;
	/**
	 * filterMatCurveBuffers holds a lazily allocated 256-entry array per track. filterMatCurve
	 * points at it whenever a blended curve is produced, so repeated blending reuses the same
	 * array.
	 */
	public int[][] filterMatCurve, filterMatCurveBuffers;
	public float[] filterMatAlpha;
	public MaterialRuntime[][] swapMatSelector;
	public String[][] swapMatSubstID;

	/**
	 * Bit flags combined in wpMask and mask, one bit per animated channel.
	 */
	public static final int WP_POSITION = 1;
	public static final int WP_PIVOT = 2;
	public static final int WP_ORIENTATION = 4;
	public static final int WP_ALPHA = 8;
	public static final int WP_FILTER_MAT = 16;
	public static final int WP_SWAP_MAT = 32;


	/**
	 * Drops every reference and restores currentP to negative infinity.
	 */
	void reset() {
		scene = null;
		id = null;
		numTracks = 0;
		numWaypoints = 0;
		object = null;
		light = null;
		wpP = null;
		wpID = null;
		wpMask = null;
		wpPosX = wpPosY = wpPosZ = null;
		wpOriTh = wpOriPh = wpOriPs = null;
		wpPivX = wpPivY = wpPivZ = null;
		wpAlpha = null;
		wpFilterMatSelector = null;
		wpFilterMatCurve = null;
		wpFilterMatAlpha = null;
		wpSwapMatSelector = null;
		wpSwapMatSubstID = null;
		currentP = Float.NEGATIVE_INFINITY;
		currentID = null;
		mask = null;
		posX = posY = posZ = null;
		oriTh = oriPh = oriPs = null;
		pivX = pivY = pivZ = null;
		alpha = null;
		filterMatSelector = null;
		filterMatCurve = null;
		filterMatCurveBuffers = null;
		filterMatAlpha = null;
		swapMatSelector = null;
		swapMatSubstID = null;
	}


	/**
	 * Each entry of object goes into either this.object or light at the same index. A null entry
	 * or one of another type leaves both null, so that track drives the scene. The waypoint arrays
	 * are kept by reference. Any channel whose bit appears in wpMask must have non-null arrays
	 * here, because interpolateState indexes them without checks.
	 */
	public void init(String id, SceneRuntime scene, Object[] object, float[] wpP, String[] wpID, int[] wpMask,
					 float[] wpPosX, float[] wpPosY, float[] wpPosZ,
					 float[] wpOriTh, float[] wpOriPh, float[] wpOriPs,
					 float[] wpPivX, float[] wpPivY, float[] wpPivZ,
					 float[] wpAlpha,
					 MaterialRuntime[][] wpFilterMatSelector,
					 int[][] wpFilterMatCurve,
					 float[] wpFilterMatAlpha,
					 MaterialRuntime[][] wpSwapMatSelector,
					 String[][] wpSwapMatSubstID) {
		this.id = id;
		this.scene = scene;
		numTracks = object.length;
		numWaypoints = wpP.length;
		this.object = new ObjectRuntime[object.length];
		light = new LightRuntime[object.length];
		for(int i = 0; i < object.length; i++) {
			Object o = object[i];
			if(o != null)
				if(o instanceof ObjectRuntime)
					this.object[i] = (ObjectRuntime)o;
				else if(o instanceof LightRuntime)
					light[i] = (LightRuntime)o;
		}
		this.wpP = wpP;
		this.wpID = wpID;
		this.wpMask = wpMask;
		this.wpPosX = wpPosX;  this.wpPosY = wpPosY;  this.wpPosZ = wpPosZ;
		this.wpOriTh = wpOriTh;  this.wpOriPh = wpOriPh;  this.wpOriPs = wpOriPs;
		this.wpPivX = wpPivX;  this.wpPivY = wpPivY;  this.wpPivZ = wpPivZ;
		this.wpAlpha = wpAlpha;
		this.wpFilterMatSelector = wpFilterMatSelector;
		this.wpFilterMatCurve = wpFilterMatCurve;
		this.wpFilterMatAlpha = wpFilterMatAlpha;
		this.wpSwapMatSelector = wpSwapMatSelector;
		this.wpSwapMatSubstID = wpSwapMatSubstID;
		// mask is allocated even when no channel has data, because interpolateState always writes
		// it.
		mask = new int[numTracks];
		if(wpPosX != null) {
			posX = new float[numTracks];
			posY = new float[numTracks];
			posZ = new float[numTracks];
		}
		if(wpOriTh != null) {
			oriTh = new float[numTracks];
			oriPh = new float[numTracks];
			oriPs = new float[numTracks];
		}
		if(wpPivX != null) {
			pivX = new float[numTracks];
			pivY = new float[numTracks];
			pivZ = new float[numTracks];
		}
		if(wpAlpha != null)
			alpha = new float[numTracks];
		if(wpFilterMatSelector != null) {
			filterMatSelector = new MaterialRuntime[numTracks][];
			filterMatCurve = new int[numTracks][];
			filterMatCurveBuffers = new int[numTracks][];
			filterMatAlpha = new float[numTracks];
		}
		if(wpSwapMatSelector != null) {
			swapMatSelector = new MaterialRuntime[numTracks][];
			swapMatSubstID = new String[numTracks][];
		}
	}


	/**
	 * Snaps to the first waypoint whose ID equals waypointID, passing that index as both bounds so
	 * nothing is blended and currentID becomes the ID. Returns false, leaving state unchanged, for
	 * a null, empty or unknown ID.
	 */
	public boolean setCurrentID(String waypointID) {
		if(waypointID == null || waypointID.length() == 0)
			return false;
		for(int wpIdx = 0; wpIdx < numWaypoints; wpIdx++) {
			String id = wpID[wpIdx];
			if(waypointID.equals(id)) {
				interpolateState(wpIdx, wpIdx, wpP[wpIdx]);
				return true;
			}
		}
		return false;
	}


	/**
	 * Expects wpP to be ascending. With wpP = {0, 10, 20}: p = 5 stops at hi = 1 with no match, so
	 * lo = 0 and the blend is half way. p = 10 matches at hi = 1, so lo = 1. p = -3 stops at hi =
	 * 0 and p = 25 runs past the end; both count as a match and clamp to the first or last
	 * waypoint. Does nothing when there are no waypoints.
	 */
	public void setCurrentP(float p) {
		if(numWaypoints == 0)
			return;

		int loWpIdx, hiWpIdx;
		boolean match;
		// Finds the first waypoint whose p is not below the requested p.
		for(hiWpIdx = 0; hiWpIdx < numWaypoints && p > wpP[hiWpIdx]; hiWpIdx++)
			;
		match = hiWpIdx == 0 || hiWpIdx >= numWaypoints || wpP[hiWpIdx] == p;
		if(hiWpIdx >= numWaypoints)
			hiWpIdx = numWaypoints - 1;
		loWpIdx = match ? hiWpIdx : hiWpIdx - 1;
		interpolateState(loWpIdx, hiWpIdx, p);
	}


	private void interpolateState(int loWpIdx, int hiWpIdx, float p) {
		int loDataIdx, hiDataIdx;
		float dp, db, dTh, dPh, dPs;
		int l1, l2;
		int i, msk, curve[];
		int[] loCurve, hiCurve;
		// Equal p values on the two waypoints also count as a match, which keeps the later dp
		// division away from a zero denominator.
		boolean match = loWpIdx == hiWpIdx || wpP[loWpIdx] == wpP[hiWpIdx];

		// currentP keeps the requested p even when it lies outside the waypoint range and the
		// values were clamped.
		currentP = p;
		if(match)
			currentID = wpID[loWpIdx];
		else
			currentID = null;
		for(int trackIdx = 0; trackIdx < numTracks; trackIdx++) {
			loDataIdx = loWpIdx * numTracks + trackIdx;
			// The lower waypoint's values are copied first. The blend below then only adds a
			// fraction of the difference to the upper waypoint.
			msk = mask[trackIdx] = wpMask[loDataIdx];
			if((msk & WP_POSITION) != 0) {
				posX[trackIdx] = wpPosX[loDataIdx];
				posY[trackIdx] = wpPosY[loDataIdx];
				posZ[trackIdx] = wpPosZ[loDataIdx];
			}
			if((msk & WP_ORIENTATION) != 0) {
				oriTh[trackIdx] = wpOriTh[loDataIdx];
				oriPh[trackIdx] = wpOriPh[loDataIdx];
				oriPs[trackIdx] = wpOriPs[loDataIdx];
			}
			if((msk & WP_PIVOT) != 0) {
				pivX[trackIdx] = wpPivX[loDataIdx];
				pivY[trackIdx] = wpPivY[loDataIdx];
				pivZ[trackIdx] = wpPivZ[loDataIdx];
			}
			if((msk & WP_ALPHA) != 0)
				alpha[trackIdx] = wpAlpha[loDataIdx];
			if((msk & WP_FILTER_MAT) != 0) {
				filterMatSelector[trackIdx] = wpFilterMatSelector[loDataIdx];
				filterMatCurve[trackIdx] = wpFilterMatCurve[loDataIdx];
				filterMatAlpha[trackIdx] = wpFilterMatAlpha[loDataIdx];
			}
			if((msk & WP_SWAP_MAT) != 0) {
				swapMatSelector[trackIdx] = wpSwapMatSelector[loDataIdx];
				swapMatSubstID[trackIdx] = wpSwapMatSubstID[loDataIdx];
			}
			if(!match) {
				hiDataIdx = hiWpIdx * numTracks + trackIdx;
				// Fraction of the way from lower to upper. For example, waypoints at p 10 and 20
				// with currentP 15 give dp = 0.5.
				dp = (currentP - wpP[loWpIdx]) / (wpP[hiWpIdx] - wpP[loWpIdx]);
				if((msk & WP_POSITION) != 0) {
					posX[trackIdx] += dp * (wpPosX[hiDataIdx] - wpPosX[loDataIdx]);
					posY[trackIdx] += dp * (wpPosY[hiDataIdx] - wpPosY[loDataIdx]);
					posZ[trackIdx] += dp * (wpPosZ[hiDataIdx] - wpPosZ[loDataIdx]);
				}
				if((msk & WP_ORIENTATION) != 0) {
					dTh = wpOriTh[hiDataIdx] - wpOriTh[loDataIdx];
					dPh = wpOriPh[hiDataIdx] - wpOriPh[loDataIdx];
					dPs = wpOriPs[hiDataIdx] - wpOriPs[loDataIdx];
					// a single changing angle is interpolated linearly, otherwise by minimum rotation
					if(dPh == 0.0f && dPs == 0.0f)
						oriTh[trackIdx] += dp * dTh;
					else if(dTh == 0.0f && dPs == 0.0f)
						oriPh[trackIdx] += dp * dPh;
					else if(dTh == 0.0f && dPh == 0.0f)
						oriPs[trackIdx] += dp * dPs;
					else
						MatMath.interpolateByMinAngle(
							wpOriTh[loDataIdx], wpOriPh[loDataIdx], wpOriPs[loDataIdx],
							wpOriTh[hiDataIdx], wpOriPh[hiDataIdx], wpOriPs[hiDataIdx],
							oriTh, oriPh, oriPs, trackIdx, dp);
				}
				if((msk & WP_PIVOT) != 0) {
					pivX[trackIdx] += dp * (wpPivX[hiDataIdx] - wpPivX[loDataIdx]);
					pivY[trackIdx] += dp * (wpPivY[hiDataIdx] - wpPivY[loDataIdx]);
					pivZ[trackIdx] += dp * (wpPivZ[hiDataIdx] - wpPivZ[loDataIdx]);
				}
				if((msk & WP_ALPHA) != 0)
					alpha[trackIdx] += dp * (wpAlpha[hiDataIdx] - wpAlpha[loDataIdx]);
				if((msk & WP_FILTER_MAT) != 0) {
					loCurve = wpFilterMatCurve[loDataIdx];
					hiCurve = wpFilterMatCurve[hiDataIdx];
					// If either waypoint lacks a curve, the track's curve becomes null, and
					// applyState then leaves the materials' curves unchanged.
					if(loCurve == null || hiCurve == null)
						filterMatCurve[trackIdx] = null;
					else {
						if(filterMatCurveBuffers[trackIdx] == null)
							filterMatCurveBuffers[trackIdx] = new int[256];
						curve = filterMatCurve[trackIdx] = filterMatCurveBuffers[trackIdx];
						// db weights the lower curve and dp weights the upper one.
						db = 1.0f - dp;
						// blend each of the three 8-bit channels of the curve entries
						for(i = 0; i < 256; i++) {
							l1 = loCurve[i];
							l2 = hiCurve[i];
							// Each channel is rounded by adding 0.5 before truncation. For
							// example, lower 100 and upper 200 at dp 0.25 give 75 + 50 + 0.5 =
							// 125.5, so the channel becomes 125. The top byte of each result is
							// always zero.
							curve[i] = (((int)(
								((l1 >> 0) & 255) * db +
								((l2 >> 0) & 255) * dp + 0.5f) << 0) & 0xFF |
								((int)(
								((l1 >> 8) & 255) * db +
								((l2 >> 8) & 255) * dp + 0.5f) << 8) & 0xFF00 |
								((int)(
								((l1 >> 16) & 255) * db +
								((l2 >> 16) & 255) * dp + 0.5f) << 16) & 0xFF0000);
						}
					}
					filterMatAlpha[trackIdx] += dp * (wpFilterMatAlpha[hiDataIdx] - wpFilterMatAlpha[loDataIdx]);
				}
			}
		}
		// Pushes the values into the targets, then reports the sequence itself as changed.
		applyState();
		scene.currentStateChanged(this);
	}

	public final int getNumTracks() {
		return numTracks;
	}
	
	/**
	 * Returns false at the first masked channel whose live target value differs from the stored
	 * value, using exact float equality. Lights compare direction through sameDir and compare
	 * intensity against alpha. For filter materials, a NaN alpha skips the alpha check. A curve
	 * passes if it is the same array or every entry matches; a null stored curve is not checked at
	 * all. For swap materials, the current material id must equal the substitute ID.
	 */
	public boolean isStateCurrent() {
		ObjectRuntime obj;
		LightRuntime lte;
		MaterialRuntime[] selector, swapMat;
		MaterialRuntime mat;
		int[] curve, curCurve;
		String[] substID;
		float alpha;
		int msk;
		int i, c;

		for(int trackIdx = 0; trackIdx < numTracks; trackIdx++) {
			obj = object[trackIdx];
			lte = light[trackIdx];
			msk = mask[trackIdx];
			if(obj != null) {
				boolean changed = false;
				if((msk & WP_POSITION) != 0) {
					if(obj.posX != posX[trackIdx] || obj.posY != posY[trackIdx] || obj.posZ != posZ[trackIdx])
						return false;
				}
				if((msk & WP_PIVOT) != 0) {
					if(obj.pivX != pivX[trackIdx] || obj.pivY != pivY[trackIdx] || obj.pivZ != pivZ[trackIdx])
						return false;
				}
				if((msk & WP_ORIENTATION) != 0) {
					if(obj.oriTh != oriTh[trackIdx] || obj.oriPh != oriPh[trackIdx] || obj.oriPs != oriPs[trackIdx])
						return false;
				}
				if((msk & WP_ALPHA) != 0) {
					if(obj.alpha != this.alpha[trackIdx])
						return false;
				}
			} else if(lte != null) {
				if((msk & WP_ORIENTATION) != 0) {
					if(!lte.sameDir(oriTh[trackIdx], oriPh[trackIdx]))
						return false;
				}
				if((msk & WP_ALPHA) != 0) {
					if(lte.intensity != this.alpha[trackIdx])
						return false;
				}
			} else {
				boolean changed = false;
				if((msk & WP_POSITION) != 0) {
					if(scene.posX != posX[trackIdx] || scene.posY != posY[trackIdx] || scene.posZ != posZ[trackIdx])
						return false;
				}
				if((msk & WP_PIVOT) != 0) {
					if(scene.pivX != pivX[trackIdx] || scene.pivY != pivY[trackIdx] || scene.pivZ != pivZ[trackIdx])
						return false;
				}
				if((msk & WP_ORIENTATION) != 0) {
					if(scene.oriTh != oriTh[trackIdx] || scene.oriPh != oriPh[trackIdx] || scene.oriPs != oriPs[trackIdx])
						return false;
				}
				if((msk & WP_ALPHA) != 0)
					if(scene.alpha != this.alpha[trackIdx])
						return false;
			}
			if((msk & WP_FILTER_MAT) != 0) {
				selector = filterMatSelector[trackIdx];
				if(selector != null) {
					curve = filterMatCurve[trackIdx];
					alpha = filterMatAlpha[trackIdx];
					for(i = 0; i < selector.length; i++) {
						mat = selector[i];
						if(mat != null) {
							if(!Float.isNaN(alpha) && mat.alpha != alpha)
								return false;
							curCurve = mat.getCurve();
							if(curve != null)
								if(curCurve != curve)
									if(curCurve == null)
										return false;
									else
										for(c = 0; c < curCurve.length; c++)
											if(curCurve[c] != curve[c])
												return false;
						}
					}
				}
			}
			if((msk & WP_SWAP_MAT) != 0) {
				swapMat = swapMatSelector[trackIdx];
				substID = swapMatSubstID[trackIdx];
				if(swapMat != null && substID != null)
					for(i = 0; i < swapMat.length; i++)
						if(swapMat[i] != null)
							if(!swapMat[i].getCurrentMaterial().id.equals(substID[i]))
								return false;
			}
		}
		return true;
	}

	/**
	 * Publishes the scene variable named id (the waypoint ID, or null between waypoints) and id +
	 * "_p" (the position). It then writes each masked channel to its track's target and notifies
	 * the scene once per target that received a change.
	 */
	private void applyState() {
		ObjectRuntime obj;
		LightRuntime lte;
		MaterialRuntime[] selector, mat;
		int[] curve;
		String[] substID;
		float alpha;
		int msk, i;

		scene.setVariable(id, currentID);
		scene.setVariable(id + "_p", new Double(currentP));
		for(int trackIdx = 0; trackIdx < numTracks; trackIdx++) {
			obj = object[trackIdx];
			lte = light[trackIdx];
			msk = mask[trackIdx];
			if(obj != null) {
				boolean changed = false;

				if((msk & WP_POSITION) != 0) {
					obj.setPosition(posX[trackIdx], posY[trackIdx], posZ[trackIdx]);
					changed = true;
				}
				if((msk & WP_PIVOT) != 0) {
					obj.setPivot(pivX[trackIdx], pivY[trackIdx], pivZ[trackIdx]);
					changed = true;
				}
				if((msk & WP_ORIENTATION) != 0) {
					obj.setOrientation(oriTh[trackIdx], oriPh[trackIdx], oriPs[trackIdx]);
					changed = true;
				}
				if((msk & WP_ALPHA) != 0) {
					obj.setAlpha(this.alpha[trackIdx]);
					changed = true;
				}
				if(changed)
					scene.currentStateChanged(obj);
			} else if(lte != null) {
				boolean changed = false;

				if((msk & WP_ORIENTATION) != 0) {
					// Lights take only the first two orientation angles, and alpha is applied as
					// intensity.
					lte.setOrientation(oriTh[trackIdx], oriPh[trackIdx]);
					changed = true;
				}
				if((msk & WP_ALPHA) != 0) {
					lte.setIntensity(this.alpha[trackIdx]);
					changed = true;
				}
				if(changed)
					scene.currentStateChanged(lte);
			} else {
				boolean changed = false;
				if((msk & WP_POSITION) != 0) {
					scene.setPosition(posX[trackIdx], posY[trackIdx], posZ[trackIdx]);
					changed = true;
				}
				if((msk & WP_PIVOT) != 0) {
					scene.setPivot(pivX[trackIdx], pivY[trackIdx], pivZ[trackIdx]);
					changed = true;
				}
				if((msk & WP_ORIENTATION) != 0) {
					scene.setOrientation(oriTh[trackIdx], oriPh[trackIdx], oriPs[trackIdx]);
					changed = true;
				}
				if((msk & WP_ALPHA) != 0) {
					scene.setAlpha(this.alpha[trackIdx]);
					changed = true;
				}
				if(changed)
					scene.currentStateChanged(scene);
			}
			if((msk & WP_FILTER_MAT) != 0) {
				selector = filterMatSelector[trackIdx];
				if(selector != null) {
					curve = filterMatCurve[trackIdx];
					alpha = filterMatAlpha[trackIdx];
					for(i = 0; i < selector.length; i++)
						if(selector[i] != null) {
							boolean changed = false;
							// A null curve or a NaN alpha leaves that property of the material
							// untouched, and a material with neither change is not reported.
							if(curve != null) {
								selector[i].setCurve(curve);
								changed = true;
							}
							if(!Float.isNaN(alpha)) {
								selector[i].alpha = alpha;
								changed = true;
							}
							if(changed)
								scene.currentStateChanged(selector[i]);
						}
				}
			}
			if((msk & WP_SWAP_MAT) != 0) {
				mat = swapMatSelector[trackIdx];
				substID = swapMatSubstID[trackIdx];
				if(mat != null && substID != null)
					for(i = 0; i < mat.length; i++)
						if(mat[i] != null) {
							// Every non-null swap material is switched and reported, whether or
							// not its material actually changes.
							mat[i].setSwapMaterialID(substID[i]);
							scene.currentStateChanged(mat[i]);
						}
			}
		}
	}
}
