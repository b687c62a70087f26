/*
 * Holds a material's shading settings, optional alternate materials and a colour curve indexed by
 * channel values 0 to 255. init stores the alternates and then picks the one getCurrentMaterial
 * returns; with a curve set, the object is its own filter and remaps premultiplied ARGB pixels
 * through it.
 */
package com.brivorio.master.runtime;

import java.util.Vector;

public final class MaterialRuntime
		implements PixelFilter
{
    public final static int
        LT_NONE = 0,
        LT_PHONG = 1;

    public final static int
        CMP_REPLACE = 0,
        CMP_MULTIPLY = 1,
        CMP_ADD = 2;

	public int index = -1;
	public String id;
	public int numTextures;

	public int color;
	public String image;
	public float ambient = 1.0f, diffuse = 1.0f, specular, glossiness, chrome;
	public boolean backface;
	public boolean wrapU = true, wrapV = true;

	public int light = LT_NONE;
	public int composite = 0;

    public MaterialRuntime[] alternateMaterials;
	private int swapIndex = -1;
	private int[] curve;

    public float alpha;
	public PixelFilter filter;

    public Object userData;

	int spareC, spareD;

	/**
	 * Clears these fields here and in every alternate; id, colour and shading values stay.
	 */
	void reset() {
		image = null;
		if(alternateMaterials != null) {
			for(int i = 0; i < alternateMaterials.length; i++) {
				alternateMaterials[i].reset();
			}
		}
		swapIndex = -1;
		curve = null;
		filter = null;
		userData = null;
	}

	public void init(String id, int color, String image, float shine, boolean backface, int light, int composite, Vector alternateMaterials, int[] curve, float alpha, String swapMaterialId) {
		this.id = id;
		this.color = color;
		this.image = image;
		numTextures = image == null ? 0 : 1;
		this.backface = backface;
		this.light = light;
		this.composite = composite;

		// The array is new but the alternate materials are shared; numTextures becomes 1 if any
		// alternate has an image.
		if(alternateMaterials != null) {
			this.alternateMaterials = new MaterialRuntime[alternateMaterials.size()];
			alternateMaterials.copyInto(this.alternateMaterials);
			for(int i = 0; i < this.alternateMaterials.length; i++) {
				if(this.alternateMaterials[i].image != null) {
					numTextures = 1;
				}
			}
		} else {
			this.alternateMaterials = null;
		}

		setCurve(curve);
		this.alpha = alpha;
		// Must follow storing the alternates, which it searches.
		setSwapMaterialID(swapMaterialId);
	}

    public void init2(float ambient, float diffuse, float specular, float glossiness, float chrome) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.glossiness = glossiness;
        this.chrome = chrome;
    }

    public void initWrap(boolean wrapU, boolean wrapV) {
        this.wrapU = wrapU;
        this.wrapV = wrapV;
    }

	public int[] getCurve() {
		return curve;
	}

	public void setCurve(int[] curve) {
		this.curve = curve;
		filter = curve != null ? this : null;
	}

	/**
	 * Scans down to index 1, so duplicates resolve to the highest index and no match falls to
	 * index 0; null id or no alternates leaves -1.
	 */
	public void setSwapMaterialID(String swapID) {
		swapIndex = -1;
		if(alternateMaterials == null || alternateMaterials.length == 0 || swapID == null)
			return;
		swapIndex = alternateMaterials.length - 1;
		while(swapIndex > 0 && (!swapID.equals(alternateMaterials[swapIndex].id))) {
			swapIndex--;
		}
	}

    public MaterialRuntime getCurrentMaterial() {
        if(swapIndex < 0)
            return this;
        return alternateMaterials[swapIndex];
    }

    private int cachedAlpha, cachedScale;

    /**
     * Opaque pixels take red, green and blue from bits 16-23, 8-15 and 0-7 of their curve entries.
     */
    public int filter(final int argbPre) {
			if(curve == null)
				return argbPre;
	    	int a=(argbPre>>>24);
	    	int r=0xff&(argbPre>>16);
	    	int g=0xff&(argbPre>>8);
	    	int b=0xff&(argbPre);
			if(a == 255) {
				return 0xff000000
					| (curve[r] & 0xff0000)
					| (curve[g] & 0xff00)
					| (curve[b] & 0xff);
			}
	    	else if(a==0) return 0;
	    	else {
	    		int s; // scale

				// Reuses the last partial alpha's scale; cachedAlpha starts at 0, which never
				// reaches here.
				if(a == cachedAlpha)
					s = cachedScale;
				else
					cachedScale = s = (1<<16)/(cachedAlpha=a);

				// Unpremultiplies as c * 256 / a, clamped: a = 128, r = 64 gives s = 512 and r =
				// 128.
				r=(r*s)>>8; if(r>255) r=255;
	    		g=(g*s)>>8; if(g>255) g=255;
	    		b=(b*s)>>8; if(b>255) b=255;

	    		// Premultiplies again as a * value / 256 rounded down, e.g. 128 * 200 / 256 = 100.
	    		return
							(a<<24)
							| ((a*((curve[r] >> 16) & 0xff)<<8)&0xff0000)
							| ((a*((curve[g] >> 8) & 0xff)>>0)&0xff00)
							| ((a*((curve[b] >> 0) & 0xff)>>8)&0xff);
	    	}
    }

}
