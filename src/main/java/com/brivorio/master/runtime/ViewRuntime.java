/*
 * Holds one set of view parameters as plain floats and can copy another view or blend two views.
 * setInterpolated mixes most fields linearly but mixes the three field-of-view values through
 * interpolateFOV. correctFOV and its three wrappers adjust an angle when the current aspect
 * exceeds the stored one. setCurrent only forwards a change notice to the scene.
 */
package com.brivorio.master.runtime;

public class ViewRuntime {
	public SceneRuntime scene;
	protected float theta = 0, phi = 0, cx = 0.5f, cy = 0.5f;
	protected float aspect = 1, fov, dist, x, y, z, minPhi, maxPhi, minFOV, maxFOV;
	
	public void init(SceneRuntime scene, float theta, float phi, float cx, float cy, float aspect, float fov, float dist, float x, float y, float z, float minPhi, float maxPhi, float minFOV, float maxFOV) {
		this.scene = scene;
		this.theta = theta;
		this.phi = phi;
		this.cx = cx;
		this.cy = cy;
		this.aspect = aspect;
		this.fov = fov;
		this.dist = dist;
		this.x = x;
		this.y = y;
		this.z = z;
		this.minPhi = minPhi;
		this.maxPhi = maxPhi;
		this.minFOV = minFOV;
		this.maxFOV = maxFOV;
	}
	
	public void setScene(SceneRuntime scene) {
		this.scene = scene;
	}

	/**
	 * alphaF 0 yields from and 1 yields to. If one side is null the other is used for both, so the
	 * result is a copy. If both are null, a warning is printed and nothing changes. The scene
	 * reference is never touched, and this is returned for chaining.
	 */
	public ViewRuntime setInterpolated(ViewRuntime from, ViewRuntime to, float alphaF) {
		double alpha, beta;

		if(from == null) from = to;
		if(from == null) {
			System.err.println("Warning: ViewRuntime.setInterpolated(null, null, "+alphaF+") - not changing!");
			return this;
		}
		if(to == null) to = from;
		alpha = alphaF;
		beta = 1-alpha;
		theta = (float)(from.getTheta() * beta + to.getTheta() * alpha);
		phi = (float)(from.getPhi() * beta + to.getPhi() * alpha);
		cx = (float)(from.getCx() * beta + to.getCx() * alpha);
		cy = (float)(from.getCy() * beta + to.getCy() * alpha);
		aspect = (float)(from.getAspect() * beta + to.getAspect() * alpha);
		fov = interpolateFOV(from.getFOV(), beta, to.getFOV(), alpha);
		dist = (float)(from.getDist() * beta + to.getDist() * alpha);
		x = (float)(from.getX() * beta + to.getX() * alpha);
		y = (float)(from.getY() * beta + to.getY() * alpha);
		z = (float)(from.getZ() * beta + to.getZ() * alpha);
		minPhi = (float)(from.getMinPhi() * beta + to.getMinPhi() * alpha);
		maxPhi = (float)(from.getMaxPhi() * beta + to.getMaxPhi() * alpha);
		minFOV = interpolateFOV(from.getMinFOV(), beta, to.getMinFOV(), alpha);
		maxFOV = interpolateFOV(from.getMaxFOV(), beta, to.getMaxFOV(), alpha);
		return this;
	}

	public float getTheta() {
		return theta;
	}

	public float getPhi() {
		return phi;
	}

	public float getCx() {
		return cx;
	}
	
	public float getCy() {
		return cy;
	}
	
	public float getAspect() {
		return aspect;
	}

	public float getFOV() {
		return fov;
	}

	public float getDist() {
		return dist;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getMinPhi() {
		return minPhi;
	}

	public float getMaxPhi() {
		return maxPhi;
	}

	public float getMinFOV() {
		return minFOV;
	}

	public float getMaxFOV() {
		return maxFOV;
	}

	/**
	 * The angle changes only when curAspect is larger than the stored aspect. For example, with
	 * stored aspect 1, curAspect 2 and angle 90: the scale 0.5 is halved to 0.25, and
	 * scaleToFOV(0.25) gives about 126.9 degrees.
	 */
	public final float correctFOV(float angle, float curAspect) {
		float aspect = getAspect();
		
		if(curAspect > aspect)
			angle = scaleToFOV(FOVToScale(angle) * aspect / curAspect);
		return angle;
	}

	public final float getMinFOV(float curAspect) {
		return correctFOV(getMinFOV(), curAspect);
	}

	public final float getMaxFOV(float curAspect) {
		return correctFOV(getMaxFOV(), curAspect);
	}

	public final float getFOV(float curAspect) {
		return correctFOV(getFOV(), curAspect);
	}

	// angles in degrees, not radians!
	private final static float interpolateFOV(float fov0, double weight0, float fov1, double weight1) {
		// Blends the reciprocal tangents of the two angles with the weights and converts the
		// result back to an angle. When both inputs are 60 and the weights sum to 1, the result
		// stays 60.
		return (float)(Math.atan(1.0 / (weight0 / Math.tan(fov0 * 0.01745329238474369) + weight1 / Math.tan(fov1 * 0.01745329238474369))) / 0.01745329238474369);
	}

	/**
	 * Copies every view parameter but leaves scene unchanged.
	 */
	public ViewRuntime set(ViewRuntime cloneMe) {
		theta = cloneMe.getTheta();
		phi = cloneMe.getPhi();
		cx = cloneMe.getCx();
		cy = cloneMe.getCy();
		aspect = cloneMe.getAspect();
		fov = cloneMe.getFOV();
		dist = cloneMe.getDist();
		x = cloneMe.getX();
		y = cloneMe.getY();
		z = cloneMe.getZ();
		minPhi = cloneMe.getMinPhi();
		maxPhi = cloneMe.getMaxPhi();
		minFOV = cloneMe.getMinFOV();
		maxFOV = cloneMe.getMaxFOV();
		return this;
	}
	
	/**
	 * Does nothing without a scene.
	 */
	public void setCurrent() {
		if(scene != null)
			scene.currentStateChanged(this);
	}

	// 0.5 / tan(fov / 2), fov in degrees
	public final static float FOVToScale(float fov) {
		return 0.5f / (float)Math.tan(fov * 0.008726646f);
	}

	// inverse of FOVToScale, result in degrees
	public final static float scaleToFOV(float scale) {
		return 114.59156f * (float)Math.atan(0.5f / scale);
	}
}
