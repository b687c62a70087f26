/*
 * Applies a filter, made of an optional curve and an optional alpha, to a set of materials named
 * by SelectModel IDs. A filter is read from a "filter-material" element, blended from two filters
 * at a fraction, or built from a parent, a selection and an alpha. Changes made through setCurve
 * and setAlpha mark the parent dirty when one is set. actsOnMaterial and testOverlap compare
 * material IDs with equals.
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
 * This model contains the information needed to apply a filter (curve
 * and alpha) to a list of selected materials.
 */
public final class FilterMaterialModel implements XMLParent, XMLSerializable {
    /**
     * May be null, as after the blending constructor, which is why setDirty checks it.
     */
    XMLSerializable parent;
    Vector select = new Vector();
    CurveModel curve;
    AlphaModel alpha;

    public FilterMaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.parent = (XMLSerializable) parent;
        xstream.register(this, SelectModel.getFactory());
        xstream.register(this, CurveModel.getFactory());
        xstream.register(this, AlphaModel.getFactory());
    }

    /**
     * The selection Vector of below is shared, not copied; curve and alpha are blended only when
     * below has them, and the result has no parent until setParent is called.
     */
    public FilterMaterialModel(FilterMaterialModel below, FilterMaterialModel above, float fraction) {
        select = below.select;
        if(below.curve!=null) curve = new CurveModel(below.curve,above.curve,fraction);
        if(below.alpha!=null) alpha = new AlphaModel(below.alpha,above.alpha,fraction);
    }

    /**
     * Constructs a new material filter using the given alpha model
     * and selecting the given materials.
     */
    public FilterMaterialModel(XMLSerializable parent, Vector select, AlphaModel alpha) {
        this.parent = parent;
        this.alpha = alpha;
        // The given alpha is reparented to this filter, so its changes reach this filter's parent.
        if(alpha != null) alpha.setParent(this);

        // Entries may be SelectModel objects or plain String IDs; each becomes a new SelectModel
        // owned by this filter.
        if(select != null) {
            Enumeration i = select.elements();
            while(i.hasMoreElements()) {
                Object next = i.nextElement();
                if (next instanceof SelectModel) this.select.addElement(new SelectModel(this,((SelectModel)next).getID()));
                else this.select.addElement(new SelectModel(this,(String)next));
            }
        }
    }

    public void setDirty() { if(parent!=null) parent.setDirty(); }

    public void setParent(XMLSerializable parent) {
        this.parent = parent;
    }

    public Vector getSelect() { return select; }
    public CurveModel getCurve() { return curve; }

    /**
     * Reassigning the same curve does nothing; setting null clears the curve without reparenting
     * but still marks the filter dirty.
     */
    public void setCurve(CurveModel curve) {
        if(this.curve!=curve) {
            this.curve = curve;
            if(curve!=null) this.curve.setParent(this);
            setDirty();
        }
    }

    public AlphaModel getAlpha() { return alpha; }

    /**
     * A new alpha is created and marks the filter dirty; an existing alpha only has its value
     * changed, and is returned either way.
     */
    public AlphaModel setAlpha(float value) {
        if(alpha==null) {
            alpha = new AlphaModel(this,value);
            setDirty();
        }
        else alpha.setValue(value);
        return alpha;
    }

    /**
     * Only exact, case-sensitive ID matches count; an empty selection acts on nothing.
     */
    public boolean actsOnMaterial(String mat) {
        Enumeration i = select.elements();
        while(i.hasMoreElements())
            if(((SelectModel)i.nextElement()).getID().equals(mat)) return true;
        return false;
    }

    /**
     * True if this filter can act on any of the same materials
     * that the other filter can act on.
     */
    public boolean testOverlap(FilterMaterialModel f) {
        // Checks every pair of IDs, stopping at the first shared one; if either selection is empty
        // the result is false.
        Enumeration i = select.elements();
        while(i.hasMoreElements()) {
            SelectModel si = (SelectModel) i.nextElement();
            Enumeration j = f.select.elements();
            while(j.hasMoreElements()) {
                SelectModel sj = (SelectModel) j.nextElement();
                if(si.getID().equals(sj.getID())) return true;
            }
        }
        return false;
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        xstream.openElement("filter-material", null);
        xstream.serialize(select);
        xstream.serialize(curve);
        xstream.serialize(alpha);
        xstream.closeElement();
    }

    /**
     * Any number of select children is accepted, but curve and alpha go through
     * Validation.assignOnce, which is handed the current value.
     */
    public void newChild(Object obj) {
        if(obj instanceof SelectModel) select.addElement(obj);
        else if(obj instanceof CurveModel) curve = (CurveModel) Validation.assignOnce("filter-material curve", curve, obj);
        else if(obj instanceof AlphaModel) alpha = (AlphaModel) Validation.assignOnce("filter-material alpha", alpha, obj);
        else Validation.unexpectedChild("filter-material", obj);
    }

    private static Class filterClass;
    public static XMLFactory getFactory() { return new DefaultXMLFactory("filter-material", filterClass==null?(filterClass=FilterMaterialModel.class):filterClass); }
}
