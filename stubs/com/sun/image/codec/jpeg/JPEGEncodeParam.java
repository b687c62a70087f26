/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (the JDK-internal Sun JPEG codec,
 * removed from the JDK): quality and per-component subsampling, as the project sets them.
 * Subsampling follows Sun's convention: a divisor per component (1 = full resolution,
 * 2 = half), Y 1 / Cb 2 / Cr 2 by default for colour images.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    float quality = 0.75f;
    boolean forceBaseline = true;
    final int[] hSubsampling;
    final int[] vSubsampling;

    JPEGEncodeParam(int numComponents) {
        hSubsampling = new int[numComponents];
        vSubsampling = new int[numComponents];
        for (int i = 0; i < numComponents; i++) {
            int s = (i == 0) ? 1 : 2;
            hSubsampling[i] = s;
            vSubsampling[i] = s;
        }
    }

    public int getNumComponents() {
        return hSubsampling.length;
    }

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0f, Math.min(1f, quality));
        this.forceBaseline = forceBaseline;
    }

    public float getQuality() {
        return quality;
    }

    public void setHorizontalSubsampling(int component, int subsample) {
        hSubsampling[component] = subsample;
    }

    public void setVerticalSubsampling(int component, int subsample) {
        vSubsampling[component] = subsample;
    }

    public int getHorizontalSubsampling(int component) {
        return hSubsampling[component];
    }

    public int getVerticalSubsampling(int component) {
        return vSubsampling[component];
    }
}
