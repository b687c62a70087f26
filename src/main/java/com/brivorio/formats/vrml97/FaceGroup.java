package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.serialize.XMLOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * describes a polygon, texture, and smoothing group groups
 * <br>
 * representing valid elements in the "groups" array of a vrml face set node
 * <br>
 * typically, this is the polygon and texture faces, etc of a model
 */
public class FaceGroup 
{
    String materialID;
    Vector materialIDs;
    IntList groupCounts;
    int faceCount; // number of faces
    int [] faces, texFaces, smoothingGroups, normIndex;
    float [] normals;
    
    /**
     * The face and tFace arrays are kept by reference and shifted in place, so the caller's arrays
     * change too.
     */
    FaceGroup(String matID, int nFaces, int [] face, int [] tFace, 
              int [] smoothingGroups, int [] normIndex, float [] normal,
              int offset, int tOffset)
    {
        this(matID, null, null, nFaces, face, tFace, smoothingGroups, normIndex, normal,
             offset, tOffset);
    }
    
    FaceGroup(String matID, Vector matIDs, IntList groupCounts, int nFaces, int [] face, int [] tFace, 
              int [] smoothingGroups, int [] normIndex, float [] normal,
              int offset, int tOffset)
    {
        materialID = matID;
        this.materialIDs = matIDs;
        this.groupCounts = groupCounts;
        faceCount = nFaces;
        faces = face;
        texFaces = tFace;
        this.smoothingGroups = smoothingGroups;
        this.normIndex = normIndex;
        this.normals = normal;
        // shift the face and texture indices by the given offsets
        if (offset > 0)
        {
            // Only a positive offset is applied. When one is given, face must be non-null.
            for (int j = 0; j < face.length; j++) face[j] += offset;
        }
        // tFace may be null. A zero or negative tOffset leaves the texture indices untouched.
        if (tOffset > 0 && tFace != null)
        {
            for (int j = 0; j < tFace.length; j++) tFace[j] += tOffset;
        }
    }
        
    /**
     * Writes one group element covering all faces. When per-material IDs are present, it writes
     * one element per material instead, taking each count from groupCounts at the same position,
     * so groupCounts needs at least as many entries as materialIDs.
     */
    void writeGroups(XMLOutputStream xmlStream) throws IOException
    {
        if (materialIDs == null)
        {
            Object[] props = new Object[]{"material", materialID, "count", new Integer(faceCount), "s", "1"};
            xmlStream.writeElement("group", props);
        }
        else
        {
            for (int j = 0; j < materialIDs.size(); j++)
            {
                Object[] props = new Object[]{"material", (String)materialIDs.elementAt(j), "count", new Integer(groupCounts.element[j]), "s", "1"};
                xmlStream.writeElement("group", props);
            }
        }
    }
}
