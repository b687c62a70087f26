/*
 * A light with an intensity and, when directional, a direction given by spherical angles.
 * setOrientation writes that direction from theta and phi, and sameDir tests whether given angles
 * match it; both ignore non-directional lights.
 */
package com.brivorio.master.runtime;

public class LightRuntime {
	
	public float intensity;
	public boolean isDirectional;
	
	/**
	 * Direction, used only when isDirectional
	 */
	public float x, y, z;
	
	public void init(float intensity) {
		this.intensity = intensity;
		isDirectional = false;
	}
	
	public void init(float intensity, float x, float y, float z) {
		this.intensity = intensity;
		this.x = x;
		this.y = y;
		this.z = z;
		isDirectional = true;
	}
	
	public boolean sameDir(float theta, float phi) {
		if (!isDirectional) return true;
		
		// The direction is (cos φ cos θ, sin φ, cos φ sin θ), and each component must match within
		// 1e-5; for example, θ = φ = 0 gives (1,0,0).
		double ep = Math.sin(phi) - y;
		if (ep < -0.00001 || ep > 0.00001) return false;
		double c = Math.cos(phi);
		ep = x - c*Math.cos(theta);
		if (ep < -0.00001 || ep > 0.00001) return false;
		ep = z - c*Math.sin(theta);
		if (ep < -0.00001 || ep > 0.00001) return false;
		
		return true;
	}
	
	public void setOrientation(float theta, float phi) {
		if (!isDirectional) return;
		
		y = (float)Math.sin(phi);
		double c = Math.cos(phi);
		x = (float)(c*Math.cos(theta));
		z = (float)(c*Math.sin(theta));
	}

	/**
	 * Sets the intensity.
	 */
	public void setIntensity(float i) {
			intensity = i;
	}
}
