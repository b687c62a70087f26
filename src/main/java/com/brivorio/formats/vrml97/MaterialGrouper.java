/*
 * Reorders faces, stored as four ints each, so faces sharing a material become contiguous, in the
 * order materials first appear in mats. It also records the distinct materials and a face count
 * for each. All state is static: rearrange resets results and temporaries, copies matching faces
 * through copyFaceIndices, then writes the new order back into the caller's arrays. Each call
 * therefore replaces what getGroups and getGroupCounts returned before.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;

import java.util.Vector;

/**
 * Rearranges face descriptions into groups with same material.
 */
public class MaterialGrouper 
{
    private static Vector groups = new Vector();
    private static IntList groupCounts = new IntList();
    
    public static Vector getGroups()
    {
        return groups;
    }
    
    public static IntList getGroupCounts()
    {
        return groupCounts;
    }
    
    private static int faceCount; // number of faces copied so far
    private static int [] newFaces, newNormIndex, newTexIndex;
    
    public static void rearrange(int [] colorIndex, Vector mats, 
                                 int [] face, int [] normIndex, int [] textureIndex)
    {
        groups = new Vector();
        groupCounts = new IntList();
        faceCount = 0;
        
        newFaces = new int[face.length];
        if (normIndex != null) newNormIndex = new int[normIndex.length];
        if (textureIndex != null) newTexIndex = new int[textureIndex.length];
        
        // Example: mats {"a","b","a"} and colorIndex {1,0,2} give faces b, a, a. m=0 copies faces
        // 1 and 2 (count 2), m=1 copies face 0 (count 1), and m=2 repeats "a" and is skipped,
        // leaving groups [a,b] and counts [2,1].
        for (int m = 0; m < mats.size(); m++)
        {
            String mat = (String)mats.elementAt(m);
            int matFaceCount = 0;
            
            int matIndex = groups.indexOf(mat);
            if (matIndex != -1) continue; // already have those faces
            matIndex = groups.size();
            groups.add(mat);
            groupCounts.add(0);
            
            for (int j = 0; j < face.length/4; j++)
            {
                // Materials are compared by string value, so equal names in mats form one group.
                // colorIndex is reused cyclically when it is shorter than the face count.
                if (((String)mats.elementAt(colorIndex[j%colorIndex.length])).equals(mat)) 
                {
                    copyFaceIndices(face, newFaces, j);
                    copyFaceIndices(normIndex, newNormIndex, j);
                    copyFaceIndices(textureIndex, newTexIndex, j);
                    // Must follow the three copies, because copyFaceIndices writes at slot
                    // faceCount.
                    faceCount++;
                    matFaceCount++;
                }
            }
            groupCounts.element[matIndex] = matFaceCount;
        }
        
        System.arraycopy(newFaces, 0, face, 0, face.length);
        if (normIndex != null) System.arraycopy(newNormIndex, 0, normIndex, 0, normIndex.length);
        if (textureIndex != null) System.arraycopy(newTexIndex, 0, textureIndex, 0, textureIndex.length);

        newFaces = null;
        newNormIndex = null;
        newTexIndex = null;
    }
    
    private static void copyFaceIndices(int [] src, int [] dst, int faceIndex)
    {
        if (src == null || dst == null) return;
        dst[4*faceCount] = src[4*faceIndex]; 
        dst[4*faceCount + 1] = src[4*faceIndex + 1];
        dst[4*faceCount + 2] = src[4*faceIndex + 2];
        
        // the fourth entry of each face (the "-1" separator) is copied as well
        dst[4*faceCount + 3] = src[4*faceIndex + 3];
    }
}
