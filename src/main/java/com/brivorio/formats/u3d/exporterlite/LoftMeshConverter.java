package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.util.Vector;

/**
 * Replaces Elliptical Hermite Loft extrusions with plain meshes taken from the loft runtime
 */
public class LoftMeshConverter {
	
	private MasterModel model;
	private SceneRuntime sceneRuntime;
	
	public LoftMeshConverter (MasterModel model) {
		this.model = model;
		this.sceneRuntime = model.getSceneRuntime();
	}
   
	public void perform () throws CloneNotSupportedException {
		
		ObjectsModel objectsModel = model.getObjects();
		Vector objects = objectsModel.getObject();   // list of object models
		perform (objects);
		
	}
	
	public void perform (Vector objects) throws CloneNotSupportedException {
		
		if (objects == null || objects.size() == 0)
			return;
		
		// For each object
		for (int i = 0; i < objects.size(); i++) {
			// get object model, traverse it
			ObjectModel om1 = (ObjectModel) objects.elementAt(i);
			
			// Children are converted first; then the parent's loft mesh is replaced in place.
			this.perform (om1.getObject());
			
			MeshModel meshModel = om1.getCurrentMesh();
			if (meshModel == null || !(meshModel instanceof EllipticalHermiteLoftModel)) {
				continue;
			}
			
			// perform update, get mesh arrays from appropriate runtime
			EHLoftRuntime loft = (EHLoftRuntime) findRuntimeById (sceneRuntime.getObjects(), om1.getID());
			int [] tris = loft.tris;
			float [] coords = loft.coords;
			float [] texCoords = null;
			if (loft.texCoords != null)
				texCoords = loft.texCoords [0];

			
			int npts = coords.length / 3;
			int order = 4;
			// ntris is taken before the update, so the conversion below assumes the update keeps
			// the triangle count.
			int ntris = tris.length / order;
			
			
			// create geometry buffer to access loft updater
			GeometryBuffer geomBuff = new GeometryBuffer (sceneRuntime, npts, 0, ntris, 0, 3, sceneRuntime.getMaterials(), sceneRuntime.getObjects(), sceneRuntime.getLights());

			// get target object runtime, assign to loft runtime
			String id = ((EllipticalHermiteLoftModel) meshModel).getTarget();
			loft.target = this.findRuntimeById (sceneRuntime.getObjects(), id);

			// assign world coordinates to geometry buffer
			loft.index = 0;
			// Slot 0 holds the loft's world transform and slot 1 the target's. Each runtime's
			// index must name its slot.
			geomBuff.world4x3 = new float [2][];
			geomBuff.world4x3 [0] = loft.getCurrentScene4x3();
			ObjectRuntime targetRuntime = loft.target;
			loft.target.index = 1;
			geomBuff.world4x3 [1] = loft.target.getCurrentScene4x3();
			       
			// update loft
			loft.update(geomBuff);

			// capture coords, tris and texture coordinate arrays from runtime
			coords = loft.coords;
			tris = loft.tris;
			if (loft.texCoords != null)
				texCoords = loft.texCoords [0];

			// create facesmodel 
			int [] tris7 = new int [ntris * 7];
			for (int j = 0; j < ntris; j++) {
				tris7 [7 * j] = tris [order * j];
				tris7 [7 * j + 1] = tris [order * j + 1];
				tris7 [7 * j + 2] = tris [order * j + 2];
				// The texture indices repeat the vertex indices, so texCoords must hold one entry
				// per vertex. The 7th int copies the runtime's 4th per-triangle value.
				tris7 [7 * j + 3] = tris [order * j];
				tris7 [7 * j + 4] = tris [order * j + 1];
				tris7 [7 * j + 5] = tris [order * j + 2];
				tris7 [7 * j + 6] = tris [order * j + 3];
			}
			String material = ((EllipticalHermiteLoftModel) meshModel).getMaterial();
			Vector groupList = new Vector();
			GroupModel groupModel = new GroupModel (material, ntris, 1);
			groupList.add (groupModel);
			FacesModel faces = new FacesModel (tris7, 7, groupList);

			// create meshes models for required array data
			MeshModel meshModel2 = new MeshModel (om1, new VertsModel (coords), new MapsModel (texCoords), faces, true);
			// swap mesh models
			om1.setMesh (meshModel2);
		}
	}
	
	/**
	 * Finds object runtime with given id value
	 * 
	 * @param objects
	 * @param id
	 */
	private ObjectRuntime findRuntimeById (ObjectRuntime [] objects, String id) {
		
		if (objects == null)
			return null;
		
		// The search is depth first and checks each object before its children. The first match
		// wins, and null means the id is absent.
		for (int j = 0; j < objects.length; j++) {
			if (objects [j].id.equals (id)) {
				return objects [j];
			}
			ObjectRuntime objRun = this.findRuntimeById (objects[j].children, id);
			if (objRun != null)
				return objRun;
		}
		return null;
	}



}
