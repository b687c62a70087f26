/*
 * Represents one triangle of a face group: three vertex indices, an inline set of map indices,
 * further map triples held as FaceMapModel children, and a smoothing group. A face is built either
 * from a slice of a flat int face table or from the attributes of an "f" element, whose nested
 * FaceMapModel children arrive through newChild. The getM accessors treat map index 0 as the
 * inline set and higher indices as the child entries. serialize writes the face back as an "f"
 * element, nesting the children when there are any.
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
import java.util.Vector;

public final class FaceModel implements XMLParent, XMLSerializable {
    GroupModel group;
    int v1=0, v2=0, v3=0, m1=-1, m2=-1, m3=-1;
    boolean noFaceMaps;
    Vector faceMaps = new Vector(0);
    int smoothingGroup = 1;

    /**
     * The slice is laid out as v1 v2 v3, then map triples, then an optional smoothing group; a
     * length of 4 means no maps, so the map indices copy the vertex indices.
     */
    public FaceModel(GroupModel parent, int[] data, int offset, int length) {
        group = parent;
        v1 = data[offset+0];
        v2 = data[offset+1];
        v3 = data[offset+2];

        if(length==4) {
            noFaceMaps = true;
            m1 = v1;
            m2 = v2;
            m3 = v3;
        }
        else if(length>5) {
            m1 = data[offset+3];
            m2 = data[offset+4];
            m3 = data[offset+5];
        }

        // A length of the form 3k+1 ends in a smoothing group, as with 4, 7 or 10; otherwise the
        // default of 1 stays.
        if((length%3) == 1) {
            smoothingGroup = data[offset+length-1];
        }

        // Triples from the second map onward become FaceMapModel entries; with length 10 only i=6
        // passes i<7, reading offset+6..8, while offset+9 holds the smoothing group.
        for(int i=6; i<length-3; i+=3)
            faceMaps.addElement(new FaceMapModel(this,
                                                 data[offset+i+0],
                                                 data[offset+i+1],
                                                 data[offset+i+2]));
    }

    public FaceModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        group = (GroupModel) parent;
        v1 = attrs.get("v1", v1);
        v2 = attrs.get("v2", v2);
        v3 = attrs.get("v3", v3);
        m1 = attrs.get("m1", m1);
        m2 = attrs.get("m2", m2);
        m3 = attrs.get("m3", m3);

        // The maps count as absent only when all three attributes are missing; a single missing
        // index instead falls back to its vertex index.
        noFaceMaps = m1==-1 && m2==-1 && m3==-1;
        if(m1==-1) m1=v1;
        if(m2==-1) m2=v2;
        if(m3==-1) m3=v3;

        // A face without an "s" attribute takes the smoothing group of its enclosing group.
        smoothingGroup = attrs.get("s", group.getDefaultSmoothingGroup());

        xstream.register(this, FaceMapModel.getFactory());
    }

    public void setDirty() {
        group.setDirty();
    }

    public int getV1() { return v1; }
    public int getV2() { return v2; }
    public int getV3() { return v3; }

    /**
     * The inline set counts as one map, so a face with two FaceMapModel children reports 3.
     */
    public int getNumFaceMaps() { return noFaceMaps ? 0 : 1+faceMaps.size(); }
    /**
     * Indices past the list fall back to the inline set; with one child, idx 0 and idx 2 give m1,
     * and idx 1 gives the child's value.
     */
    public int getM1(int idx) { return (idx==0 || idx>faceMaps.size()) ? m1 : ((FaceMapModel)faceMaps.elementAt(idx-1)).getM1(); }
    public int getM2(int idx) { return (idx==0 || idx>faceMaps.size()) ? m2 : ((FaceMapModel)faceMaps.elementAt(idx-1)).getM2(); }
    public int getM3(int idx) { return (idx==0 || idx>faceMaps.size()) ? m3 : ((FaceMapModel)faceMaps.elementAt(idx-1)).getM3(); }
    public int getS() { return smoothingGroup; }

    /**
     * When noFaceMaps is set, the map attributes are passed as null instead of the copied vertex
     * indices.
     */
    public void serialize(XMLOutputStream xstream) throws IOException {
        if(faceMaps.size()==0)
            xstream.writeElement("f", new Object[] {
                    "v1", new Integer(v1),
                    "v2", new Integer(v2),
                    "v3", new Integer(v3),
                    "m1", noFaceMaps ? (Object)null : new Integer(m1),
                    "m2", noFaceMaps ? (Object)null : new Integer(m2),
                    "m3", noFaceMaps ? (Object)null : new Integer(m3),
                    "s", new Integer(smoothingGroup) });
        else {
            // An open element is needed here so that the FaceMapModel entries are written nested
            // inside this "f".
            xstream.openElement("f", new Object[] {
                    "v1", new Integer(v1),
                    "v2", new Integer(v2),
                    "v3", new Integer(v3),
                    "m1", noFaceMaps ? (Object)null : new Integer(m1),
                    "m2", noFaceMaps ? (Object)null : new Integer(m2),
                    "m3", noFaceMaps ? (Object)null : new Integer(m3),
                    "s", new Integer(smoothingGroup) });
            xstream.serialize(faceMaps);
            xstream.closeElement();
        }
    }

    public void newChild(Object obj) {
        if(obj instanceof FaceMapModel) {
            if(faceMaps==null) faceMaps = new Vector();
            faceMaps.addElement(obj);
        }
        else Validation.unexpectedChild("f", obj);
    }

    private static Class faceClass;
    /**
     * The Class object is cached in a static field the first time a factory is asked for.
     */
    public static XMLFactory getFactory() { return new DefaultXMLFactory("f", faceClass==null?(faceClass=FaceModel.class):faceClass); }
}
