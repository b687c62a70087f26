/*
 * Mirrors a scene model across the z axis in place. It negates the z part of directional light
 * directions, object and waypoint positions and pivots, and mesh vertices; negates theta and phi
 * of orientations; and reverses triangle winding in mesh face tables. transform() handles lights,
 * then objects (recursing through subobjects and LOD meshes), then views, then sequences
 * (recursing through subsequences and their waypoints), then scripts. Views are not changed: their
 * IDs are gathered into visitedViewIds from the model's view list and from each script's At
 * entries, so both steps fill the same set.
 */
package com.brivorio.formats;

import com.brivorio.master.model.AtModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.LODModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.model.ViewsModel;
import com.brivorio.master.model.WaypointModel;

import java.util.HashSet;
import java.util.Vector;

public class ModelTransformer {

  MasterModel model;
  /**
   * Holds the IDs recorded by collectView; a HashSet keeps each ID once, however many views or At
   * entries carry it.
   */
  HashSet visitedViewIds = new HashSet(); // ViewModel id

  public ModelTransformer(MasterModel model) {
    this.model = model;
  }

  // Transform the model in place
  public void transform() {
    flipDirectionalLights();
    flipObjects();
    // This step and transformScripts both add to visitedViewIds, so after transform() the set
    // holds the IDs from both sources.
    collectViews();          // take note of used views
    transformSequences(model.getSequences().getSequence());
    transformScripts(model.getScripts().getScript());
  }

  // Mirror the z component of each directional light
  private void flipDirectionalLights() {
    ObjectsModel objectsModel = model.getObjects();
    Vector dirLights = objectsModel.getDirectionalLight();
    if (dirLights == null) {
      return;
    }

    for (int j=0; j < dirLights.size(); j++) {
      DirectionalLightModel light = (DirectionalLightModel)dirLights.elementAt(j);
      // Only z changes, so a direction (0.5, -1, 2) becomes (0.5, -1, -2).
      light.setDirection(light.getX(), light.getY(), -light.getZ());
    }
  }

  private void flipObjects() {
    ObjectsModel objectsModel = model.getObjects();
    Vector objects = objectsModel.getObject();
    flipObjectList(objects);
  }

  private void flipObjectList(Vector objects) {
    if (objects == null) {
      return;
    }

    for (int j=0; j < objects.size(); j++) {
      ObjectModel object = (ObjectModel)objects.elementAt(j);
      flipObject(object);
    }
  }

  private void flipObject(ObjectModel object) {
    { // Position
      PositionModel position = object.getPosition();
      if (position != null) {
        position.set(position.getX(), position.getY(), -position.getZ());
      }
    }
    {
      PivotModel pivot = object.getPivot();
      if (pivot != null) {
        pivot.set(pivot.getX(), pivot.getY(), -pivot.getZ());
      }
    }
    { // Orientation
      OrientationModel orientation = object.getOrientation();
      if (orientation != null) {
        // Computes the mirrored angles in its constructor and writes them back in apply(). Theta
        // and phi are negated and psi keeps its value. Then any angle whose magnitude is under 0.1
        // becomes exactly 0, so a theta of 0.05 ends as 0 while 0.3 ends as -0.3.
        class OrientationTransformer {
          private float theta,phi,psi;
          private OrientationModel orientation;

          OrientationTransformer(OrientationModel orientation) {
            this.orientation = orientation;
            theta = orientation.getTheta();
            phi   = orientation.getPhi();
            psi   = orientation.getPsi();

            theta = -theta;
            phi   = -phi;
            psi   = psi;

            // Clear near zero values
            if (Math.abs(theta) < 0.1) {
              theta = 0f;
            }
            if (Math.abs(phi) < 0.1) {
              phi = 0f;
            }
            if (Math.abs(psi) < 0.1) {
              psi = 0f;
            }
          }

          void apply() {
            if (orientation != null) {
              orientation.set(theta,phi,psi);
            }
          }
        }

        new OrientationTransformer(orientation).apply();
      }
    }
    {
      // An object with an LOD has every mesh in that LOD flipped; otherwise only its single mesh
      // is flipped, and flipMesh returns at once if that mesh is null.
      LODModel lod = object.getLOD();
      if (lod != null) {
        // Loop through LOD
        Vector meshes = lod.getMesh();
        for (int j=0; j < meshes.size(); j++) {
          MeshModel mesh = (MeshModel)meshes.elementAt(j);
          flipMesh(mesh);
        }
      }
      else {
        MeshModel mesh = object.getMesh();
        flipMesh(mesh);
      }
    }
    // Get all subobjects
    flipObjectList(object.getObject());
  }

  private void flipMesh(MeshModel mesh) {
    // mirror z and reverse the triangle winding

    if (mesh == null) {
      return;
    }

    if (mesh.getVerts() == null) {
      return;
    }

    float[] vert = mesh.getVerts().getVertexTable();

    // The vertex table is packed as x,y,z triples, so stepping by 3 and touching index j+2 negates
    // each z: {1,2,3,4,5,6} becomes {1,2,-3,4,5,-6}.
    for (int j=0; j < vert.length; j+=3) {
      vert[j+2] = -vert[j+2];
    }

    // Each face record is ord ints long. The inner loop starts at k=1, so the first int of every
    // record is left as is and the rest is read as groups of three vertex indices, whose second
    // and third entries are swapped. With ord 4, the record {n,a,b,c} becomes {n,a,c,b}. This is
    // needed because mirroring one axis turns the triangles inside out.
    int ord = mesh.getFaces().getFaceTableStride();
    int[] face = mesh.getFaces().getFaceTable();
    for (int j=0; j < face.length; j+=ord) {
      for (int k=1; k < ord; k+=3) {
        // Flip triangles
        int t             = face[j+k+1];
        face[j+k+1]       = face[j+k];
        face[j+k]         = t;
      }
    }

    // Stores the edited tables back through the setters after both passes are done.
    mesh.getVerts().setVertexTable(vert);
    mesh.getFaces().setFaceTable(face);
  }

  private void collectViews() {
    ViewsModel views = model.getViews();
    Vector viewList = views.getView();
    if (viewList == null) {
      return;
    }

    for (int j=0; j < viewList.size(); j++) {
      ViewModel view = (ViewModel)viewList.elementAt(j);
      collectView(view);
    }
  }

  private void collectView(ViewModel view) {
    if (view == null) {
      return;
    }

    // An ID that is already recorded is skipped, so repeated views add nothing.
    if (visitedViewIds.contains(view.getID())) {
      return;
    }

    visitedViewIds.add(view.getID());
  }

  private void transformSequences(Vector seqs) {
    if (seqs == null) {
      return;
    }

    for (int j=0; j < seqs.size(); j++) {
      SequenceModel seq = (SequenceModel)seqs.elementAt(j);
      transformSequence(seq);
    }
  }

  /**
   * Handles this sequence's waypoints first, then recurses into its nested sequences, so waypoints
   * at any depth are mirrored.
   */
  private void transformSequence(SequenceModel seq) {
    if (seq == null) {
      return;
    }

    // Loop through waypoints
    transformWaypoints(seq.getWaypoint());

    // Loop through subsequences
    transformSequences(seq.getSequence());
  }

  private void transformWaypoints(Vector wps) {
    if (wps == null) {
      return;
    }

    for (int j=0; j < wps.size(); j++) {
      WaypointModel wp = (WaypointModel)wps.elementAt(j);
      transformWaypoint(wp);
    }
  }

  private void transformWaypoint(WaypointModel wp) {
    if (wp == null) {
      return;
    }

    // Position
    PositionModel position = wp.getPosition();
    if (position != null) {
      // Uses the same z mirror as object positions and pivots, so waypoint paths stay in line with
      // the flipped objects.
      position.set(position.getX(), position.getY(), -position.getZ());
    }

    // Pivot
    PivotModel pivot = wp.getPivot();
    if (pivot != null) {
      pivot.set(pivot.getX(), pivot.getY(), -pivot.getZ());
    }

    { // Orientation
      OrientationModel orientation = wp.getOrientation();
      if (orientation != null) {
        class OrientationTransformer {
          private float theta,phi,psi;
          private OrientationModel orientation;

          OrientationTransformer(OrientationModel orientation) {
            this.orientation = orientation;
            theta = orientation.getTheta();
            phi   = orientation.getPhi();
            psi   = orientation.getPsi();

            theta = -theta;
            phi   = -phi;
            psi   = psi;

            // Clear near zero values
            if (Math.abs(theta) < 0.1) {
              theta = 0f;
            }
            if (Math.abs(phi) < 0.1) {
              phi = 0f;
            }
            if (Math.abs(psi) < 0.1) {
              psi = 0f;
            }
          }

          void apply() {
            if (orientation != null) {
              orientation.set(theta,phi,psi);
            }
          }
        }

        // Uses the same angle rule as object orientations: theta and phi are negated, psi is kept,
        // and values under 0.1 in magnitude are set to 0.
        new OrientationTransformer(orientation).apply();
      }
    }
    // Directional light
    DirectionalLightModel light = wp.getDirectionalLight();
    if (light != null) {
      // The waypoint's light direction gets the same z negation as the scene's directional lights.
      light.setDirection(light.getX(), light.getY(), -light.getZ());
    }
  }

  /**
   * Views found in script At entries are only recorded in visitedViewIds and are not changed; At
   * lists that are null are skipped, and collectView skips null views.
   */
  private void transformScripts(Vector scripts) {
    // Check for 'At's and add their <View>s
    for (int i=0; i < scripts.size(); i++) {
      ScriptModel script  = (ScriptModel)scripts.elementAt(i);
      Vector ats          = script.getAt();
      if (ats != null) {
        for (int j=0; j < ats.size(); j++) {
          AtModel at    = (AtModel)ats.elementAt(j);
          ViewModel view = at.getView();
          collectView(view);
        }
      }
    }
  }
}
