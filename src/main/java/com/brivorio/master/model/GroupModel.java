/*
 * Holds one run of faces that share a material and a default smoothing group, kept as a list of
 * faces plus a face count. The XML constructor reads the group's attributes and registers the face
 * factory, so the stream hands each parsed face to newChild, which appends it and raises the count
 * to match. The split operation moves a tail of the faces into a new group placed right after this
 * one in the parent's group list. Changes reach the parent through setDirty.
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

public final class GroupModel implements XMLParent, XMLSerializable {
    /**
     * Receives the setDirty calls, and split casts it to FacesModel. It stays null for groups
     * built with the three-argument constructor until it is assigned.
     */
    XMLSerializable parent;
    String material;
    int defaultSmoothingGroup = 1;
    /**
     * May be larger than faces.size(), because newChild only ever raises it. Split and both
     * serializers use it as the group's size.
     */
    int count = 0;
    Vector faces = new Vector();
    int previewSplitPoint;
	
    public GroupModel(XMLInputStream xstream, 
                      XMLAttributes attrs,
                      Object parent) {
        this.parent = (XMLSerializable)parent;
        material = attrs.get("material", material);
        count = attrs.get("count", count);
        defaultSmoothingGroup = attrs.get("s", defaultSmoothingGroup);
        xstream.register((XMLParent)this, FaceModel.getFactory());
        // The field starts null, so a group element without a material attribute reaches this
        // check with null.
        material = Validation.attrRequired("group material", material);
    }

    public GroupModel(String material, int count, int defaultSmoothingGroup){
        this.material = material;
        this.count = count;
        this.defaultSmoothingGroup = defaultSmoothingGroup;
    }
    
    public void setDirty() {
        if (parent != null) parent.setDirty();
    }

    public String getMaterial() { return material; }
    public int getCount() { return count; }
    public Vector getFace() { return faces; }

    public int getDefaultSmoothingGroup() { return defaultSmoothingGroup; }

    public void setCount(int count) { 
        this.count = count;
        setDirty();
    }
    
    public void setMaterial(String material) {
        this.material = material;
        setDirty();
    }

    public void previewSplit(int triIndex){
        previewSplitPoint = triIndex;
        setDirty();
    }
    
    public void split(int triIndex){
        // Splitting at either end would leave one group empty, so nothing changes. Example: with
        // count 10, triIndex 4 keeps faces 0 to 3 here (count 4) and moves faces 4 to 9 into a new
        // group of count 6.
        if ((triIndex == 0) || (triIndex == count)) return;

        FacesModel facesModel = (FacesModel)parent;

        GroupModel newGroup = new GroupModel(
            material, count - triIndex, defaultSmoothingGroup);
        // The three-argument constructor leaves parent null, so it is set here for the new group's
        // setDirty to reach the parent.
        newGroup.parent = parent;
        // Each pass takes the element at triIndex and removes it, which shifts the next face down,
        // so the faces keep their order in the new group.
        while (faces.size() > triIndex) {
            newGroup.faces.addElement(faces.elementAt(triIndex));
            faces.removeElementAt(triIndex);
        }
            
        count = triIndex;
        Vector groups = facesModel.getGroup();
        int idx = groups.indexOf(this);
        // Inserting at idx+1 keeps the two halves next to each other in the parent's list.
        groups.insertElementAt(newGroup, idx+1);
        parent.setDirty();
    }

    // Inserts this group's material into the sorted list unless already present.
    void addUsedMaterial(Vector usedMaterials){
        // Expects usedMaterials to be sorted ascending by String.compareTo. Example: with [a, c]
        // and material b, a is skipped, c compares greater, and b goes in at index 1. An equal
        // entry returns without adding anything, and an empty list, or one with only smaller
        // entries, falls through to the append.
        for(int matIndex=0; matIndex < usedMaterials.size(); matIndex++){
            String mat = (String)usedMaterials.elementAt(matIndex);
            int result = mat.compareTo(material);
            if (result < 0) continue;
            if (result > 0) usedMaterials.insertElementAt(material, matIndex);
            return;
        }
        usedMaterials.addElement(material);
    }

    public void uniqifyIDs(String prefix){
        material = prefix + material;
    }
    
    public void replaceMaterial(String original, String replacement){
        if (original.equals(material)){
            material = replacement;
        } 
    }
//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Serialization /////////////////////////////////
    public void serializeASCII(XMLOutputStream xstream) throws IOException {
        // A group with no polygons in it is not written.
        if (count == 0) return;
        
        // Writes the faces as child elements between the open and close calls, unlike serialize
        // below, which writes only the attributes.
        xstream.openElement("group", new Object[]{"material", material,
                                                  "count", new Integer(count),
                                                  "s", new Integer(defaultSmoothingGroup)});
        xstream.serialize(faces);
        xstream.closeElement();
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
        // A group with no polygons in it is not written.
        if (count == 0) return;
        
        xstream.writeElement("group", new Object[]{"material", material,
                                                   "count", new Integer(count),
                                                   "s", new Integer(defaultSmoothingGroup)});
    }

    public void newChild(Object child){
        if (child instanceof FaceModel){
            faces.addElement(child);
            // Grow the count to cover all faces read.
            if (faces.size() > count) count = faces.size();
        } else {
            Validation.unexpectedChild("group", child);
        }
    }

    public static XMLFactory getFactory() {
        return new DefaultXMLFactory("group", GroupModel.class);
    }
}
