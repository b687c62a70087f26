/*
 * Finds objects whose material use must be made unique, and gives them private copies of materials
 * that other objects also use. duplicate() first walks the model's sequences and fills
 * duplicateIds with the objects of sequences that carry alpha waypoints. It then walks the scene
 * runtime tree and checks each matching object's mesh. Each material shared with another object is
 * replaced by a clone registered under a new name in the model's materials. Clone names draw on
 * cloneCount, which grows across the whole run.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.io.PrintStream;
import java.util.Vector;

public class MaterialDuplicator {
    private PrintStream out;
    private MasterModel model;
    private MaterialsModel materials;
    /**
     * Holds each id at most once, because addDuplicate skips ids already present; it is only read
     * after collectSequenceObjects has filled it.
     */
    private Vector duplicateIds = new Vector();
    /**
     * Gives clone names a unique suffix; e.g. the first clone of "red" is "clone_red_0" and the
     * next clone of any material ends in "_1".
     */
    private int cloneCount = 0;
    private SceneRuntime scene;
 
    public MaterialDuplicator(PrintStream out, MasterModel model) {
        this.out = out;
        this.model = model;
    }

    /**
     * Collection must come before traversal, since duplicateObjects decides which objects to
     * handle by looking ids up in duplicateIds.
     */
    public void duplicate() {
        // Retrieve object id list used in the animation sequences
        materials = model.getMaterials();
        Vector sequences = model.getSequences().getSequence();
        collectSequenceObjects(sequences);
        
        scene = model.getSceneRuntime();
        
        // Traverse the hierarchy and duplicate materials of the collected objects
        duplicateObjects(scene.getObjects());
    }

    /** Traverses hierarchy and duplicates shared materials of
     *  objects used in the animation sequences
     */
    private void duplicateObjects(ObjectRuntime[] objects) {
        if (objects == null) return;
        
        for (int j = 0; j < objects.length; j++) {
            ObjectRuntime obj = objects[j];
            // Loft runtime objects are handled whatever the sequences say, and the continue also
            // skips recursion into their children.
            if (obj instanceof EHLoftRuntime) { 
                duplicateObject(obj.id);
                continue;
            }
            
            // if this object or it's alpha objects are used in 
            // animation sequnces
            if (duplicateIds.contains(obj.id) ||
                duplicateIds.contains(obj.getAlphaObject().id)) 
            {
                // duplicate it's materials
                duplicateObject(obj.id);
            }
            
            // Recursion reaches the children of every non-loft object, whether or not the object
            // itself matched.
            duplicateObjects(obj.children);
        }
    }

    private void duplicateObject(String objectId) {
        ObjectModel object = model.getObjects().getObject(objectId);
        if (object == null) return;
        
        MeshModel mesh = object.getCurrentMesh();
        if (mesh == null) return;
            
        // A loft mesh has a single material, so one clone serves the whole mesh and is also pushed
        // onto every face group of the object's direct child models.
        if (mesh instanceof EllipticalHermiteLoftModel) {
            String mat = ((EllipticalHermiteLoftModel) mesh).getMaterial();
            if (isMaterialShared(mat, objectId)) {
                
                // Clone the material
                String newMat = "clone_" + mat + "_" + cloneCount;
                MaterialModel oldMaterial = materials.getMaterial(mat);
                materials.addMaterial(newMat, oldMaterial.getDesc(), oldMaterial.getImage(), oldMaterial);
    
                // Use the cloned material for the mesh
                ((EllipticalHermiteLoftModel) mesh).setMaterial(newMat);
                
                setChildrenMaterial(object.getObject(), newMat);
                
                cloneCount++;
            }
            return;
        }
        
        // Other meshes are checked group by group, so two groups sharing a material each get a
        // separate clone with a different suffix.
        Vector meshGroups = mesh.getFaces().getGroup();
        for (int jg = 0; jg < meshGroups.size(); jg++) {
            GroupModel group = (GroupModel) meshGroups.elementAt(jg);
            String mat = group.getMaterial();
            if (isMaterialShared(mat, objectId)) {
                
                // Clone the material
                String newMat = "clone_" + mat + "_" + cloneCount;
                MaterialModel oldMaterial = materials.getMaterial(mat);
                materials.addMaterial(newMat, oldMaterial.getDesc(), oldMaterial.getImage(), oldMaterial);

                // Use the cloned material for the mesh
                group.setMaterial(newMat);
                
                cloneCount++;
            }
        }
    }

    /**
     * Overwrites the material of every face group of each listed child; it returns at the first
     * child that has no current mesh.
     */
    private void setChildrenMaterial(Vector children, String newMat) {
        for (int j = 0; j < children.size(); j++) {
            ObjectModel object = (ObjectModel) children.elementAt(j); 
            MeshModel mesh = object.getCurrentMesh();
            if (mesh == null) return;
            
            Vector meshGroups = mesh.getFaces().getGroup();
            for (int m = 0; m < meshGroups.size(); m++) {
                GroupModel group = (GroupModel) meshGroups.elementAt(m);
                group.setMaterial(newMat);
            }
        }
    }
    
    private boolean isMaterialShared(String mat, String objectId) {
        ObjectsModel objects = model.getObjects();
        return hasSharedMaterial(objects.getObject(), mat, objectId);
    }
    
    /**
     * Searches the object model tree depth first and returns true at the first object other than
     * objectId that uses mat. Only children of objects whose mesh is not a loft are searched.
     * Because objectId's own groups never count, several groups of one object sharing a material
     * are not treated as shared.
     */
    private boolean hasSharedMaterial(Vector children, String mat, String objectId) {
        if (children == null) return false;
        
        for (int j = 0; j < children.size(); j++) {
            ObjectModel object = (ObjectModel) children.elementAt(j); 
            if (!(object.getCurrentMesh() instanceof EllipticalHermiteLoftModel)) {
                if (hasSharedMaterial(object.getObject(), mat, objectId)) return true;
            }
            if (!object.getID().equals(objectId)) {
                if (usesMaterial(object, mat)) return true;
            }
        }
        return false;
    }

    /**
     * Compares material names with equals; an object without a current mesh counts as not using
     * the material.
     */
    private boolean usesMaterial(ObjectModel object, String mat) {
        MeshModel mesh = object.getCurrentMesh();
        if (mesh == null) return false;
        if (mesh instanceof EllipticalHermiteLoftModel) {
            return ((EllipticalHermiteLoftModel) mesh).getMaterial().equals(mat);
        }
         
        Vector meshGroups = mesh.getFaces().getGroup();
        for (int jg = 0; jg < meshGroups.size(); jg++) {
            GroupModel group = (GroupModel) meshGroups.elementAt(jg);
            if (group.getMaterial().equals(mat)) return true;
        }
        return false;
    }
    
    /** Prepares object id list used in the animation sequences */
    private void collectSequenceObjects(Vector sequences) {
        // Recurses into nested sequences, so alpha waypoints at any depth mark their sequence's
        // object.
        if (sequences == null || sequences.size() == 0) return;
        
        for (int j = 0; j < sequences.size(); j++) {
            SequenceModel seq = (SequenceModel) sequences.elementAt(j);
            markAlphaSequence(seq);
            
            collectSequenceObjects(seq.getSequence());
        }
    }

    private void markAlphaSequence(SequenceModel seq) {
        if (seq == null) return;
        
        // One waypoint with a non-null alpha is enough; the early return adds the sequence's
        // object once and stops scanning.
        Vector waypoints = seq.getWaypoint();
        for (int jw = 0; jw < waypoints.size(); jw++) {
            WaypointModel wp = (WaypointModel) waypoints.elementAt(jw);
            if (wp.getAlpha() == null) continue;
            addDuplicate(seq.getObject());
            return;
        }
    }

    private void addDuplicate(String id) {
        if (duplicateIds.contains(id)) return;
        
        duplicateIds.add(id);
    }
    
    /**
     * Writes to standard output rather than to the stream given to the constructor.
     */
    public void print() {
        System.out.println("Objects to duplicate materials: " + duplicateIds);
    }
}
