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
 * Faces held as a flat int table, stride ints per face. Groups cover consecutive runs of faces in
 * list order, and their counts must add up to the number of faces in the table.
 */
public final class FacesModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    String src;
    /**
     * The default of 7 is v1 v2 v3 m1 m2 m3 s.
     */
    int stride = 7;
    int[] faceTable;
    Vector groups = new Vector();
    MasterDataSource dataSource;

    public FacesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        this.parent = (XMLSerializable) parent;
        dataSource = (MasterDataSource) xstream.getContext();
        src = attrs.get("src", src);
        stride = attrs.get("ord", stride);

        xstream.register(this,GroupModel.getFactory());

        // Loads eagerly only if the data source asks for it; otherwise getFaceTable loads on first
        // use.
        if(dataSource.isLoadData()) getFaceTable();
    }

    /**
     * Use this constructor if you already have a triangle-list representation.
     */
    public FacesModel(int[] faceTable, int ord, Vector group) {
        this.faceTable = faceTable;
        stride = ord;
        this.groups = group;
    }

    /**
     * Use this constructor to make a FacesModel object from a GroupModel
     */
    public FacesModel(FacesModel copyFaces, GroupModel copyGroup) {
        // Loading first matters because getFaceTable can widen the stride, for example from 6 or 4
        // to 7.
        copyFaces.getFaceTable();
        stride = copyFaces.stride;

        GroupModel newGroup = new GroupModel(copyGroup.getMaterial(),
                                             copyGroup.getCount(),
                                             copyGroup.getDefaultSmoothingGroup());
        groups.addElement(newGroup);
        // The copied group's faces start after every earlier group's faces. Example: counts 5 and
        // 3 at stride 7; copying the second copies 21 ints from offset 35.
        faceTable = new int[newGroup.getCount()*stride];

        int cnt = 0;
        Enumeration i = copyFaces.groups.elements();
        while(i.hasMoreElements()) {
            GroupModel candidate = (GroupModel) i.nextElement();
            if (candidate==copyGroup) {
                System.arraycopy(copyFaces.getFaceTable(),
                                 cnt*stride,
                                 faceTable,
                                 0,
                                 candidate.getCount()*stride);
                break;
            }
            cnt+=candidate.getCount();
        }
    }

    /**
     * Marks the owner as dirty.
     */
    public void setDirty() {
        parent.setDirty();
    }

    public String getSrc() {
        return src;
    }

    /**
     * Compares only face table contents; stride and groups are not compared. Both tables are
     * loaded.
     */
    public boolean equals(FacesModel f) {
        if (f == null)
            return false;
        int[] faceTable1 = getFaceTable();
        int[] faceTable2 = f.getFaceTable();
        if (faceTable1.length != faceTable2.length)
            return false;
        for (int i = 0; i < faceTable1.length; i++)
            if (faceTable2[i] != faceTable1[i])
                return false;
        return true;
    }

    public boolean hasMultipleGroups() {
        return groups.size() > 1;
    }

    /**
     * Returns the stride used here to represent faces.
     */
    public int getFaceTableStride() {
        return stride;
    }

    /**
     * Clearing src makes the next serialize store the table under a new name. setFaceTable instead
     * overwrites the data under the existing name.
     */
    public void replaceFaceTable(int[] ft) {
        faceTable = ft;
        src=null;
    }

    /**
     * Sets the face table, keeping its current stride.
     */
    public void setFaceTable(int[] ft) {
        faceTable = ft;

        // the source name is kept; only the stored data is replaced
        if(dataSource!=null && src!=null) {
            dataSource.putInts(src, ft);
        }
    }

    /**
     * Gets the number of polygons in this set of faces.
     */
    public int getPolyCount() {
        // Uses the group counts when no table is loaded, so counting does not force a load.
        if (faceTable != null) {
            return faceTable.length / stride;
        }
        int cnt = 0;
        Enumeration i = groups.elements();
        while(i.hasMoreElements()) {
            GroupModel g = (GroupModel) i.nextElement();
            cnt += g.getCount();
        }
        return cnt;
    }

    /**
     * Loads the face table. If there is no face table and no data source name,
     * the face table is built from the element faces of each group model;
     * otherwise it is read from the data source, with a smoothing group
     * appended to each face when the stored stride has none.
     */
    public int[] getFaceTable() {
        // The table comes from memory, from the groups' FaceModel lists when there is no src, or
        // from the data source.
        if(faceTable!=null) return faceTable;

        else if(src==null) {

            // we're constructing it from faces, so first can we?
            if(groups.size()==0) return null;

            // With no groups, null is returned and callers must handle it.
            int cnt = 0;
            int maxNumMaps = 0;

            Enumeration i = groups.elements();
            while(i.hasMoreElements()) {
                GroupModel gm = (GroupModel) i.nextElement();
                cnt+=gm.getCount();

                // find the widest face-map path
                Enumeration l = gm.getFace().elements();
                while(l.hasMoreElements()) {
                    FaceModel faceModel = (FaceModel) l.nextElement();
                    int numMaps = faceModel.getNumFaceMaps();
                    if(numMaps>maxNumMaps) maxNumMaps = numMaps;
                }
            }

            // stride is 3 vertices, plus 3 for each facemap, then plus 1 for the smoothing group
            stride = 3+((maxNumMaps*3)+1);
            faceTable = new int[stride*cnt];
            int j=0;

            i = groups.elements();
            while(i.hasMoreElements()) {
                GroupModel g = (GroupModel) i.nextElement();
                Enumeration l = g.getFace().elements();
                while(l.hasMoreElements()) {
                    FaceModel faceModel = (FaceModel) l.nextElement();

                    faceTable[j++] = faceModel.getV1();
                    faceTable[j++] = faceModel.getV2();
                    faceTable[j++] = faceModel.getV3();
                    for(int m=0; m<maxNumMaps; m++) {
                        faceTable[j++] = faceModel.getM1(m);
                        faceTable[j++] = faceModel.getM2(m);
                        faceTable[j++] = faceModel.getM3(m);
                    }
                    faceTable[j++] = faceModel.getS();
                }
            }
        }

        else {
            // rawMapsPerEntry counts ints copied in threes. Example: rawStride 6 copies two
            // triples into stride 7; 10 faces grow from 60 to 70 ints.
            int[] rawData = dataSource.getInts(src);

            // If ord%3==1 the smoothing group is already at the end of
            // each entry. Otherwise each entry gets one more slot holding
            // the group's default smoothing group.
            if((stride%3)==1) faceTable = rawData;
            else {
                int rawStride = stride;
                stride=stride+1;
                int rawMapsPerEntry = rawStride/3;
                faceTable = new int[stride*rawData.length/rawStride];

                int raw=0, face=0;
                Enumeration i = groups.elements();
                while(i.hasMoreElements()) {
                    GroupModel g = (GroupModel) i.nextElement();
                    int defSmooth = g.getDefaultSmoothingGroup();
                    // Each group's faces get that group's default smoothing group, in group order.
                    for(int j=0; j<g.getCount(); j++, raw+=rawStride, face+=stride) {

                        int t=0;
                        for(int f3=face, r3=raw; t<rawMapsPerEntry; t++, f3+=3, r3+=3) {
                            faceTable[f3+0] = rawData[r3+0];
                            faceTable[f3+1] = rawData[r3+1];
                            faceTable[f3+2] = rawData[r3+2];
                        }
                        faceTable[face+stride-1] = defSmooth;
                    }
                }

                // so that next time we load it correctly
                dataSource.putInts(src,faceTable);
            }
        }

        // if we started with triangle table, then
        // we now need to expand out the entries for uv maps
        if(stride==4) forceStride7();

        return faceTable;
    }


    /**
     * Forces a triangles only representation of the stride<br>
     * This can be very expensive for big models!!!
     */
    public void forceStride7() {

        // the currently face table has stride
        // v1 v2 v3 x
        // and we'd like it to be
        // v1 v2 v3 m1 m2 m3 x

        // if the given stride is already 7, then no work
        // to do!
        getFaceTable();
        // Strides other than 4 and 7, such as 10, are left as they are.
        if(stride==7) return;

        // only stride 4 is converted
        if(stride!=4) return;

        // remember we need a new data source
        stride = 7;
        // The table no longer matches the stored data, so src is dropped and the next serialize
        // stores it under a new name.
        src = null;
        int[] oldFaceTable = faceTable;
        // Each face gets its vertex triple repeated as its map triple. Example: 8 faces grow from
        // 32 to 56 ints.
        faceTable = new int[7*oldFaceTable.length/4];

        for(int i=0,j=0; i<oldFaceTable.length; i+=4,j+=7) {
            faceTable[j+0] = oldFaceTable[i+0];
            faceTable[j+1] = oldFaceTable[i+1];
            faceTable[j+2] = oldFaceTable[i+2];
            faceTable[j+3] = oldFaceTable[i+0];
            faceTable[j+4] = oldFaceTable[i+1];
            faceTable[j+5] = oldFaceTable[i+2];
            faceTable[j+6] = oldFaceTable[i+3];
        }
    }
    public Vector getGroup() { return groups; }

    /**
     * Returns the first group whose running count exceeds faceIndex. Example: counts 5 and 3 map
     * index 4 to the first, 5 to the second, and 8 to null.
     */
    public GroupModel getGroup(int faceIndex) {
        int cnt = 0;

        Enumeration i = groups.elements();
        while(i.hasMoreElements()) {
            GroupModel g = (GroupModel) i.nextElement();
            cnt += g.getCount();
            if(cnt>faceIndex) return g;
        }

        return null;
    }

    /**
     * Collects the materials used by the enclosed groups.
     */
    void collectUsedMaterials(Vector usedMaterials) {
        Enumeration i = groups.elements();
        while(i.hasMoreElements())
            ((GroupModel)i.nextElement()).addUsedMaterial(usedMaterials);
    }

    /**
     * Deep uniqifies all enclosed IDs based on a prefix.
     */
    public void uniqifyIDs(String prefix) {
        Enumeration i = groups.elements();
        while(i.hasMoreElements())
            ((GroupModel)i.nextElement()).uniqifyIDs(prefix);
    }

    /**
     * Replaces all old ID references to this
     * material with referrals to the new material.
     */
    public void replaceMaterial(String older, String newer) {
        Enumeration i = groups.elements();
        while(i.hasMoreElements())
            ((GroupModel)i.nextElement()).replaceMaterial(older, newer);
    }

    public void serialize(XMLOutputStream xstream) throws IOException {

        // store the face table again if it has no name yet or
        // the stream's data source differs from ours
        MasterDataSource xds = (MasterDataSource) xstream.getContext();
        // Stores the table when it has no name or belongs to another data source. An empty or null
        // table leaves src null, which forces the inline form.
        if(xds!=null && (src==null || xds!=dataSource)) {
            int[] ft = getFaceTable();
            if(ft!=null && ft.length>0) src = xds.nameAndPut(ft);
            else src = null;
            dataSource = xds;
        }

        // Inline form: each group's face list is rebuilt from table slices, in group order, before
        // the group is written.
        if(src==null || (xds!=null && !xds.isSaveBin())) {
            xstream.openElement("faces", new Object[] { "ord", new Integer(stride) });
            int[] ft = getFaceTable();
            if(ft!=null) {
                int faceStride = getFaceTableStride();
                for(int iS=0,g=0; g<groups.size(); g++) {
                    GroupModel grp = (GroupModel) groups.elementAt(g);
                    Vector faces = grp.getFace();
                    faces.removeAllElements();
                    for(int i=0; i<grp.getCount(); i++,iS+=faceStride)
                        faces.addElement(new FaceModel(grp,ft,iS,faceStride));
                    grp.serializeASCII(xstream);
                }
            }
            xstream.closeElement();
        }

        else {
            // Binary form: only the src reference is written; markInUse records the name with the
            // stream's data source.
            xstream.openElement("faces", new Object[] { "src", src, "ord", new Integer(stride) });
            xstream.serialize(groups);
            xstream.closeElement();
            if (xds != null)
                xds.markInUse(src);
        }
    }

    public void newChild(Object obj) {
        if(obj instanceof GroupModel) groups.addElement(obj);
        else Validation.unexpectedChild("faces", obj);
    }

    private static Class facesClass;
    public static XMLFactory getFactory() { return new DefaultXMLFactory("faces", facesClass==null?(facesClass=FacesModel.class):facesClass); }
}
