/*
 * Holds three Euler angles, built from XML attributes (each defaulting to 0), from explicit
 * values, by interpolating between two orientations, or by decomposing a matrix array. Each setter
 * compares before writing and passes any real change to the parent through setDirty, so assigning
 * an equal value sends no notification. Serializes as one empty "orientation" element with theta,
 * phi and psi attributes, and rejects any nested child element.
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
 * Represents an orientation as Euler angles stored in degrees.
 */
public final class OrientationModel implements XMLParent, XMLSerializable {

    XMLSerializable parent;
    float theta = 0, phi = 0, psi = 0;

    public OrientationModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.parent = (XMLSerializable) parent;
        theta = attrs.get("theta", theta);
        phi = attrs.get("phi", phi);
        psi = attrs.get("psi", psi);
    }

    /**
     * Interpolates each angle linearly: fraction 0 gives below, 1 gives above, and theta 10 to 30
     * at 0.25 gives 10 + 0.25 * 20 = 15. Angles are not wrapped at 360, and parent stays null, so
     * setParent must come before any setter that changes a value.
     */
    public OrientationModel(OrientationModel below, OrientationModel above, float fraction) {
        theta = below.theta + fraction * (above.theta - below.theta);
        phi = below.phi + fraction * (above.phi - below.phi);
        psi = below.psi + fraction * (above.psi - below.psi);
    }

    public OrientationModel(float theta, float phi, float psi) {
        this(null, theta, phi, psi);
    }

    public OrientationModel(XMLSerializable parent, float theta, float phi, float psi) {
        this.parent = parent;
        this.theta = theta;
        this.phi = phi;
        this.psi = psi;
    }

    /**
     * Decomposes the given transform into theta, phi and psi angles
     * in degrees.
     */
    public OrientationModel(float[] mat) {
        // Reads elements 2, 10, 4, 5 and 6, so the array needs at least 11 entries; asin yields
        // NaN when mat[6] lies outside -1..1. Parent stays null here as well.
        theta = (float) (Math.atan2(-mat[2], mat[10]) / 0.01745329238474369);
        psi = (float) (Math.atan2(mat[4], mat[5]) / 0.01745329238474369);
        phi = (float) (Math.asin(mat[6]) / 0.01745329238474369);
    }

    /**
     * Exact float comparison, so 0 and -0 count as equal and an orientation holding a NaN angle
     * never matches.
     */
    public boolean equals(OrientationModel o) {
        if (o == null) {
            return false;
        }
        return
                theta == o.theta && phi == o.phi && psi == o.psi;
    }

    public void setParent(XMLSerializable parent) {
        this.parent = parent;
    }

    /**
     * Forwards to the parent, so it throws NullPointerException while parent is null.
     */
    public void setDirty() {
        parent.setDirty();
    }

    public float getTheta() {
        return theta;
    }
    public float getPhi() {
        return phi;
    }
    public float getPsi() {
        return psi;
    }

    /**
     * Writes all three angles and calls setDirty once, only when at least one of them differs.
     */
    public void set(float theta, float phi, float psi) {
        if (this.theta != theta ||
                this.phi != phi ||
                this.psi != psi) {
            this.theta = theta;
            this.phi = phi;
            this.psi = psi;
            setDirty();
        }
    }

    public void setTheta(float theta) {
        if (this.theta != theta) {
            this.theta = theta;
            setDirty();
        }
    }

    public void setPhi(float phi) {
        if (this.phi != phi) {
            this.phi = phi;
            setDirty();
        }
    }

    public void setPsi(float psi) {
        if (this.psi != psi) {
            this.psi = psi;
            setDirty();
        }
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        xstream.writeElement("orientation",
                new Object[]{
                    "theta", new Float(theta),
                    "phi", new Float(phi),
                    "psi", new Float(psi),
                });
    }

    public void newChild(Object obj) {
        Validation.unexpectedChild("orientation", obj);
    }

    /**
     * Returns an XMLFactory suitable for generating OrientationModel
     * instances from XML streams.
     */
    public static XMLFactory getFactory() {
        // The class is looked up on the first call and kept in classCache, so later calls skip the
        // reflective lookup.
        return new DefaultXMLFactory("orientation", classCache == null ? (classCache = findClass("com.brivorio.master.model.OrientationModel")) : classCache);
    }

    static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rewraps the checked lookup failure as an unchecked error and keeps the original
            // exception as its cause.
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    static Class classCache;
}
