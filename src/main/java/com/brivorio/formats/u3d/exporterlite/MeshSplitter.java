package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.VertsModel;

import java.util.Arrays;
import java.util.Vector;

/**
 * Splits meshes above maxVertsPerMesh into private child objects named "<id>#<n>" and then removes
 * the original mesh.
 */
public class MeshSplitter {
    private MasterModel model;
    /**
     * A power of two: 16 bits would give 65536.
     */
    private final int maxVertsPerMesh = 1 << U3DExporterLite.BITS_PER_VERTEX;
    
    private int splitCount;

    public MeshSplitter(MasterModel model) {
        this.model = model;
    }
    
    public void perform() {
        ObjectsModel objects = model.getObjects();
        Vector topObjects = objects.getObject();
        perform(topObjects);
    }
    
    public void perform(Vector objects) {
        if (objects == null || objects.size() == 0) return;
        
        for (int jo = 0; jo < objects.size(); jo++) {
            ObjectModel object = (ObjectModel) objects.elementAt(jo);
            // Children are handled first, so the split objects added to this object below are
            // never split again.
            perform(object.getObject());
            
            // Swap objects keep their mesh, although their children were already processed above.
            if (object.getID().endsWith(MaterialSwapper.SWAP_SUFFIX)) {
                // Skip swap objects
                continue;
            }

            // Reset per object, so each source object numbers its parts from #0.
            splitCount = 0;
            MeshModel mesh = object.getCurrentMesh();
            if (mesh == null || mesh.getFaces() == null) continue;

            // Do not split small meshes
            float[] vertexTable = mesh.getVerts().getVertexTable();
            // Three floats per vertex: 300 floats give 100 vertices.
            int numVerts = vertexTable.length / 3;
            if (numVerts <= maxVertsPerMesh) continue;
            
            // Get groups and sort them
            Vector groups = mesh.getFaces().getGroup();
            long[] gr = sortGroupKeys(groups);
 
            // Split the larger groups or merge the smaller ones.
            // Textured meshes have the different vertex format than 
            // non-textured ones, so textured and non-textured groups
            // are never merged together.
            splitGroups(gr, object);
            
            // Delete original mesh
            object.setMesh(null);
        }
    }

    /** Splits large groups and merges small ones into separate meshes. */
    private void splitGroups(long[] gr, ObjectModel object) {
        int count;
        boolean textured = true;
        // Traverse groups from right to left to find out the numbers of items represented by each group  
        int rangeStart = -1;
        int rangeEnd = -1;
        int rangeCount = 0;
        // Keys are sorted ascending, so walking downwards visits textured groups first and, within
        // each flag, the largest groups first.
        for (int jg = gr.length-1; jg >= 0; jg--) {
            long group = gr[jg];
            // Get number of vertices represented by the group
            count = getGroupCount(group);
            if (rangeStart != -1) {
              // A range closes once adding this group would exceed the limit or the texture flag
              // changes. The current group then falls through and may start a new range.
              if (rangeCount + count > maxVertsPerMesh
                  || isTextured(group) != textured) // split by texture flag
              {
                  // Interrupt merge. Add range.
                  addMergedObject(object, gr, rangeStart, rangeEnd);
                  rangeStart = -1;
                  rangeCount = 0;
              } else {
                  // Extend the current range
                  rangeEnd = jg;
                  rangeCount += count;
                  continue;
              }
            }
                
            // With the flag on, groups over the limit are cut into pieces. Otherwise any group of
            // at least half the limit (32768 for 65536) gets its own mesh.
            if (U3DExporterLite.BREAK_APART_MESH_OF_THE_SAME_MATERIAL && count > maxVertsPerMesh) {
                // Split large group
                splitLargeGroup(object, group);
            } else if (count >= maxVertsPerMesh / 2) {
                // Non-split huge group. Create large separate mesh for it.
                addGroupMesh(object, group);
            } else {
                // That is a small mesh. Merge.
                if (rangeStart == -1) {
                    // rangeStart is the higher index; rangeEnd moves down as the range grows.
                    rangeStart = jg;
                    rangeEnd = jg;
                    rangeCount = count;
                    textured = isTextured(group);
                }
            }
        }

        // Add last range
        if (rangeStart != -1) {
            // Flushes a range that was still open when the loop ended.
            addMergedObject(object, gr, rangeStart, rangeEnd);
        }
    }

    private void addMergedObject(ObjectModel object, long[] gr, int rangeStart, int rangeEnd) {
        int count;
        int numVertices;
        int groupIndex;
        int groupOffset;

        // Get total vertex count
        numVertices = 0;
        boolean textured = isTextured(gr[rangeStart]);
        // rangeStart is not below rangeEnd, so the loop counts down.
        for (int jg = rangeStart; jg >= rangeEnd; jg--) {
            long group = gr[jg];
            // Get number of vertices represented by the group
            count = getGroupCount(group);
            numVertices += count; 
        }
        
        // Worst-case size, for a face stride of at most 7 values.
        int[] newFaces = new int[numVertices*7]; // 7 values
        int faceIndex = 0;
        
        // Worst case: 3 distinct vertices per face, 3 floats each, giving 9 per face.
        float[] newVertices = new float[numVertices*9]; // 9 values
        int vertextIndex = 0;
        float[] newTextures = null;
        if (textured) {
            // Worst case: 3 texture vertices per face, 2 floats each, giving 6 per face.
            newTextures = new float[numVertices*6]; // 6 values
        }
        
        int textureIndex = 0;
        
        MeshModel mesh = object.getCurrentMesh();
        Vector groups = mesh.getFaces().getGroup();
        Vector newGroups = new Vector();
        
        float[] vertexTable;
        int[] faceTable;
        float[] mapTable = null;

        vertexTable = mesh.getVerts().getVertexTable();
        faceTable = mesh.getFaces().getFaceTable();
        int ord = mesh.getFaces().getFaceTableStride();
        int numFaces = faceTable.length / ord;
        
        if (textured) {
            mapTable = mesh.getMaps().getMapTable();
        }
        
        for (int jg = rangeStart; jg >= rangeEnd; jg--) {
            long group = gr[jg];
            groupOffset = getGroupOffset(group);
            count = getGroupCount(group);
            groupIndex = getGroupIndex(group);
            
            String materialName = ((GroupModel) groups.elementAt(groupIndex)).getMaterial();
            
            SubMeshExtractor extractor = new SubMeshExtractor(
                groupOffset, count, faceTable, ord, vertexTable, mapTable);
            
            float[] vertices = extractor.getVertices();
            float[] tvertices = extractor.getTVertices();
            int[] faces = extractor.getFaces();
            
            // Add faces with adjusted remap table
            for (int jf = 0; jf < count; jf++) {
                for (int m = 0; m < 3; m++) {
                    // Slots 0-2 hold vertex indices local to the group. Shifting them by the
                    // vertices already appended keeps them valid: with 40 appended, local index 2
                    // becomes 42.
                    newFaces[ord*(faceIndex+jf)+m] = faces[ord*jf+m] + vertextIndex;
                }
                if (textured) {
                    for (int m = 3; m < 6; m++) {
                        // Slots 3-5 hold texture indices, shifted the same way by textureIndex.
                        newFaces[ord*(faceIndex+jf)+m] = faces[ord*jf+m] + textureIndex;
                    }
                }
                
                newFaces[ord*(faceIndex+jf)+ord-1] = faces[ord*jf+ord-1]; // Use original group value
            }
            
            // Add vertices and texture coordinates
            System.arraycopy(vertices, 0, newVertices, 3*vertextIndex, vertices.length);
            // Counts vertices, not floats.
            vertextIndex += vertices.length / 3;
            if (textured) {
                System.arraycopy(tvertices, 0, newTextures, 2*textureIndex, tvertices.length);
                textureIndex += tvertices.length / 2;
            }

            // Add group
            newGroups.add(new GroupModel(materialName, count, 1));
            faceIndex += count;
            
        }
        
        // Cut unused arrays
        float[] newVerticesTable = new float[3*vertextIndex];
        // Keeps only the filled part of the worst-case arrays.
        System.arraycopy(newVertices, 0, newVerticesTable, 0, newVerticesTable.length);
        float[] newMapTable = null;
        if (textured) {
            newMapTable = new float[2*textureIndex];
            System.arraycopy(newTextures, 0, newMapTable, 0, newMapTable.length);
        }
        
        // Construct new mesh object
        FacesModel newFaceModel = new FacesModel(newFaces, ord, newGroups); 
        
        // place mesh into separate object
        ObjectModel newObject = new ObjectModel(object, true);
        newObject.setID(object.getID() + "#" + splitCount);
        splitCount++;
        MeshModel newMesh = new MeshModel(newObject, new VertsModel(newVerticesTable), new MapsModel(newMapTable), newFaceModel, true);
        newObject.setMesh(newMesh);
        newObject.setPrivate(true);
        // The new part is a private child of the source object.
        object.addObject(newObject);
    }

    private void splitLargeGroup(ObjectModel object, long group) {
        int groupOffset = getGroupOffset(group);
        int count = getGroupCount(group);
        
        // Split large group
        int firstIndex = groupOffset;
        int smallCount;
        
        // n is number of meshes after split (approximatley)
        int n = (count / maxVertsPerMesh) + 1; // add 1 to make smallCount smaller
        // Example: count 150000 and limit 65536 give n = 3 and smallMax = 50001, so the pieces are
        // 50001, 50001 and 49998.
        int smallMax = count / n + 1; // have extra 1 to compensate for averaging error 

        // Get material to propagate it to small meshes
        Vector groups = object.getCurrentMesh().getFaces().getGroup();
        String material = ((GroupModel) groups.elementAt(getGroupIndex(group))).getMaterial();
        
        for (int jn = 0; jn < n; jn++) {
            // The last piece takes whatever is left; the loop stops once nothing remains.
            smallCount = Math.min(smallMax, firstIndex + count - groupOffset);
            if (smallCount <= 0) break;

            addSubMesh(object, groupOffset, smallCount, material, isTextured(group));
            groupOffset += smallMax;
        }
    }
    
    private void addGroupMesh(ObjectModel object, long group) {
        int count = getGroupCount(group);
        int groupOffset = getGroupOffset(group);
        boolean textured = isTextured(group);
        
        // Create sub-mesh from the group
        Vector srcGroups = object.getCurrentMesh().getFaces().getGroup();
        String srcGroupMaterial = ((GroupModel) srcGroups.elementAt(getGroupIndex(group))).getMaterial();
        addSubMesh(object, groupOffset, count, srcGroupMaterial, textured);
    }

    private void addSubMesh(ObjectModel object, int groupOffset, int count, 
        String material, boolean textured) 
    {
        MeshModel mesh = object.getCurrentMesh();
        
        // Create new mesh
        // add group definition
        Vector meshGroups = new Vector();
        GroupModel newGroup = new GroupModel(material, count, 1);
        meshGroups.add(newGroup);
        
        float[] vertexTable;
        int[] faceTable;
        float[] mapTable = null;

        vertexTable = mesh.getVerts().getVertexTable();
        faceTable = mesh.getFaces().getFaceTable();
        int ord = mesh.getFaces().getFaceTableStride();
        int numFaces = faceTable.length / ord;
        
        if (textured) {
            mapTable = mesh.getMaps().getMapTable();
        }
        
        SubMeshExtractor extractor = new SubMeshExtractor(
            groupOffset, count, faceTable, ord, vertexTable, mapTable);
        float[] newVertices = extractor.getVertices();
        float[] newTextures = extractor.getTVertices();
        int[] newFaces = extractor.getFaces();
        
        // Construct new mesh object
        FacesModel newFaceModel = new FacesModel(newFaces, ord, meshGroups); 
        
        // place mesh into separate object
        ObjectModel newObject = new ObjectModel(object, true);
        newObject.setID(object.getID() + "#" + splitCount);
        splitCount++;
        MeshModel newMesh = new MeshModel(newObject, new VertsModel(newVertices), new MapsModel(newTextures), newFaceModel, true);
        newObject.setMesh(newMesh);
        newObject.setPrivate(true);
        object.addObject(newObject);
    }
    
    /** Sorts groups to merge them by material */
    private long[] sortGroupKeys(Vector groups) {
        long[] gr;
        gr = new long[groups.size()]; // the leading bits hold the texture flag, so textured groups sort apart
        
        int groupOffset = 0;
        for (int jg = 0; jg < groups.size(); jg++) {
            GroupModel group = (GroupModel) groups.elementAt(jg);
            String materialName = group.getMaterial();
            int count = group.getCount();
            int textureFlag = materialTextureFlag(materialName);
            
            // Key layout: bits 60-63 hold the texture flag, 36-59 the count, 12-35 the offset and
            // 0-11 the index. Count and offset must stay below 2^24 and the index below 4096, or
            // fields overlap. The flag is 0 or 1, so keys stay positive for the signed sort.
            long trSum = ((long) textureFlag << 60) // 4 bits
                       | ((long) count << 36)       // 24 bits
                       | ((long) groupOffset << 12) // 24 bits
                       | jg;                        // 12 bits
            gr[jg] = trSum;
            
            // The offset is a running sum of counts: counts 5 and 3 give offsets 0 and 5.
            groupOffset += count;
        }
        
        // Orders by texture flag, then count, then offset, then index.
        Arrays.sort(gr);
        
        return gr;
    }

    /** Returns texture flag extracted from the group key.
     *  If the flag is 1, the group uses texture.
     */    
    private boolean isTextured(long group) {
        // The unsigned shift isolates the top 4 bits.
        return group >>> 60 == 1;
    }

    /** Returns Count-field of the group represented by the key */    
    private int getGroupCount(long group) {
        return (int) (group >>> 36 & 0xFFFFFF);
    }
    
    /** Returns Offset-field of the group represented by the key */    
    private int getGroupOffset(long group) {
        return (int) (group >>> 12 & 0xFFFFFF);
    }
    
    /** Returns index-field of the group in the groups table that is 
     *  represented by the key 
     */
    private int getGroupIndex(long group) {
        return (int) (group & 0xFFF);
    }

    /** Returns texture flag of the material. 
     *  If the texture map is assigned to the material, the flag is 1.
     *  Otherwise, the flag is 0.
     */
    private int materialTextureFlag(String material) {
        
        int image;
        MaterialModel matModel = model.getMaterials().getMaterial(material);
        // An unknown material counts as untextured.
        if (matModel == null) {
            image = 0;
        } else {
            if (matModel.getImage() == null) {
                image = 0;
            } else {
                image = 1;
            }
        }
        return image;
    }
}
