/*
 * Merges the vertices of one or more meshes that lie closer than a distance threshold, then
 * rebuilds them as one packed mesh. weld(MasterModel) and weld(ObjectModel) walk the object tree,
 * covering LOD meshes and child objects, and replace each mesh with its welded copy. weld(Vector)
 * does the work: it wraps every vertex in a WeldVertex, sorts by x so that near neighbours sit
 * close together, and marks each vertex's root. It then remaps every face through those roots,
 * drops faces that collapse and regroups the rest by material. A null result means every face
 * collapsed, and the callers then drop that mesh.
 */
package com.brivorio.master.optimize;

import com.brivorio.diag.Log;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.LODModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.VertsModel;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class VertexWelder {
	
	/**
	 * WeldVertex.inThresh compares squared distances against thresholdSquared, so no square root
	 * is taken per pair; a threshold of 0.01 gives 0.0001.
	 */
	float threshold;
	float thresholdSquared;
	
	public VertexWelder(float thresh) {
		threshold = thresh;
		thresholdSquared = threshold*threshold;
	}
	
	public void weld(MasterModel master) {
		for (Enumeration e = master.getObjects().getObject().elements(); e.hasMoreElements(); )
			weld((ObjectModel)e.nextElement());
	}
	
	public void weld(ObjectModel obj) {
		if (obj == null) return;
		String id = obj.getDesc();
		MeshModel m = obj.getMesh();
		if (m != null) {
			// The result is null when all faces collapsed, in which case the object is left
			// holding no mesh.
			m = weld(m, true, id);
			obj.setMesh(m);
			if (m != null) m.setParent(obj);
		}
		LODModel lod = obj.getLOD();
		if (lod != null) {
			Vector meshes = lod.getMesh();
			if (meshes.size() > 0) {
				Vector newMeshes = new Vector();
				for (Enumeration e = meshes.elements(); e.hasMoreElements(); ) {
					// LOD meshes that come back null are left out of the new list instead of being
					// stored as null.
					m = weld((MeshModel)e.nextElement(), true, id);
					if (m != null) {
						newMeshes.addElement(m);
						m.setParent(lod);
					}
				}
				lod.setMesh(newMeshes);
			}
			weld(lod.getObject());
		}
		for (Enumeration e = obj.getObject().elements(); e.hasMoreElements(); )
			weld((ObjectModel)e.nextElement());
	}
	
	public MeshModel weld(MeshModel m, boolean doPrint, String meshName) {
		Vector list = new Vector(); list.addElement(m);
		return weld(list, doPrint, meshName);
	}
	
	public MeshModel weld(Vector subMeshes, boolean doPrint, String meshName) {
		if (doPrint)
			System.err.println("Welder: Processing " + meshName);
		
		int fcnt = 0;
		int fstride = 0;
		int vcnt = 0;
		for (Enumeration e = subMeshes.elements(); e.hasMoreElements(); ) {
			MeshModel m = (MeshModel)e.nextElement();
			float[] verts = m.getVerts().getVertexTable();
			vcnt += verts.length/3;
			
			FacesModel fm = m.getFaces();
			// The stride is read from each submesh in turn and the last one is kept, so the
			// packing below relies on all submeshes sharing one stride.
			fstride = fm.getFaceTableStride();
			fcnt += fm.getFaceTable().length / fstride;
		}
		
		// os keeps the vertices in submesh order, so a face index plus the submesh's base (vBase)
		// finds them later; sorted is a reordered copy holding the same objects.
		WeldVertex[] os = new WeldVertex[vcnt];
		if (doPrint)
			System.err.println("Welder: Collecting " + os.length + " vertices");
		int vi = 0;
		for (Enumeration e = subMeshes.elements(); e.hasMoreElements(); ) {
			MeshModel m = (MeshModel)e.nextElement();
			float[] verts = m.getVerts().getVertexTable();
	
			for (int j = 0; j < verts.length; j += 3) {
				os[vi++] = new WeldVertex(this, verts[j], verts[j+1], verts[j+2]);
			}
		}
	
		WeldVertex[] sorted;
		int si, sj;
		if (doPrint)
			System.err.println("Welder: sorting");
		sorted = (WeldVertex[])os.clone();
		Arrays.sort(sorted);
	
		int nSizeDiag = 0;
	
		if (doPrint)
			System.err.println("Welder: welding");
			
		vi = 0;
		// Only a vertex with no target yet becomes a root and takes the next output index. It
		// marks later vertices within the threshold as welded to it, and a later root can take
		// over a vertex that is already welded. Targets are only ever set on vertices after the
		// root in sorted order, so a root is never itself welded and getWeld needs just one hop.
		// Once the x gap passes the threshold, no later vertex can be near enough, so the scan
		// stops.
		for (si = 0; si < sorted.length; si++) {
			WeldVertex o = sorted[si];
			if (o.weldTarget == null) {
				o.index = vi++;
				for (sj = si+1; sj < sorted.length; sj++) {
					WeldVertex o1 = sorted[sj];
					if (o.inThresh(o1)) o1.weldTarget = o;
					if (o1.x - o.x > threshold) {
						nSizeDiag += sj - si - 1;
						break;
					}
				}
			}
		}
		vcnt = vi;
	
		if (doPrint) {
			// elim is the number of vertices merged away, that is, input vertices minus roots.
			int elim = sorted.length - vcnt;
			if (elim != 0)
				Log.whisper("Welder: Eliminated "
		 + elim 
		 + " unused vertices from " + meshName);
		}
	
	
		vi = 0;
		float[] xyz = new float[3*vcnt];
		// Roots are visited in the same sorted order in which their indices were handed out, so
		// the root with index i lands at xyz[3*i].
		for (si = 0; si < sorted.length; si++) {
			WeldVertex o = sorted[si];
			if (o.weldTarget == null) {
				xyz[vi*3 + 0] = o.x;
				xyz[vi*3 + 1] = o.y;
				xyz[vi*3 + 2] = o.z;
				vi++;
			}
		}
		
		//
		// Pack faces and UV's into arrays.
		//
		Vector materials = new Vector();
		// Each face is staged as fstride+1 ints: three welded vertex indices, three uv indices per
		// map, the face table's last word tagged with the submesh ordinal, and a material index
		// that the regrouping below strips off.
		int[] faces = new int[(fstride+1)*fcnt];
		float[] uv;
		Vector maps = null;	// Use the first one we see!
		int fi, mi;
		fi = mi = 0;
		int sgCount = 0;
		int degenerate = 0;
		int vBase = 0;
		int numMaps;
		
		// This assumes the stride is 3 vertices + 3 per map + 1 word, so a stride of 7 gives one
		// map.
		numMaps = (fstride-4)/3;
		
		// Every kept face corner gets its own uv pair, so six floats are reserved per map per
		// face.
		uv = new float[2*3 * numMaps * fcnt];
		
		for (Enumeration e = subMeshes.elements(); e.hasMoreElements(); ) {  
			//
			// Add this mesh structure contributions to our packed list:
			//
			MeshModel m = (MeshModel)e.nextElement();
			
			FacesModel fm = m.getFaces();
			int[] faceTable = fm.getFaceTable();		
			float[] verts = m.getVerts().getVertexTable();
			float[] uvs = (m.getMaps() != null) ?
				m.getMaps().getMapTable() : null;
			Vector groupList = fm.getGroup();

			if (maps == null && m.getMaps() != null) {
				maps = m.getMaps().getMap();
			}
			
			//
			// Read (and permute) this list of polygons:
			//
			int k;
			int j = 0;
			for (Enumeration groupEnum = groupList.elements(); groupEnum.hasMoreElements(); ) {
				GroupModel group = (GroupModel)groupEnum.nextElement();
				String mat = group.getMaterial();
				int matIndex = 0;
				// Linear search; when matIndex reaches the size the name is new, and appending it
				// gives it exactly that index.
				for (Enumeration matEnum = materials.elements(); matEnum.hasMoreElements(); ) {
					String matName = (String)matEnum.nextElement();
					if (mat.equals(matName)) break;
					matIndex++;
				}
				if (matIndex == materials.size()) materials.addElement(mat);
				int degenerateThisGroup = 0;
				for (int i = 0; i < group.getCount(); i++) {
					for (k = 0; k < 3; k++) {
						// vBase shifts this submesh's local index into os, and getWeld maps it to
						// its root's output index.
						vi = vBase + faceTable[j++];
						faces[fi++] = os[vi].getWeld().index;
					}
					//
					// Detect a degenerate polygon (any two vertices coincide)
					//
					if (faces[fi-1] == faces[fi-2] ||
						faces[fi-2] == faces[fi-3] ||
						faces[fi-1] == faces[fi-3]) {
						//
						// Polygon is degenerate, back up to throw it out
						//
						degenerate++;
						degenerateThisGroup++;
						// Rewinding fi discards the three vertex indices already written, and j
						// skips the rest of this face's table entry (fstride-3 ints), so the next
						// face is read from the right place.
						fi -= 3;
						j += (fstride - 3);
					} else {
						if (uvs != null) {
							for (int a = 0; a < numMaps; a++) {
								for (k = 0; k < 3; k++) {
									int ui = 2*faceTable[j++];
									// mi counts floats, so mi>>1 is the index of the uv pair about
									// to be written; for example, mi 6 gives pair 3.
									faces[fi++] = (mi >> 1);
									uv[mi++] = uvs[ui+0];
									uv[mi++] = uvs[ui+1];
								}
							}
						} else {
							// Without uvs, the uv slots keep zero and the table's uv ints are
							// skipped.
							fi += 3*numMaps;
							j += 3*numMaps;
						}
						// The submesh ordinal goes into the top eight bits of this word.
						faces[fi++] = faceTable[j++] | (sgCount << 24);
						faces[fi++] = matIndex;
					}
				}
			}
			
			//
			// Advance polygon index so that indices further into our faces
			// array are relevant to the proper vertices:
			//
			vBase +=verts.length/3;
			sgCount++;
		}
		
		//
		// Quit if there is nothing left:
		//
		if (degenerate == fcnt) {
			System.err.println("Welder: Dropping completely degenerate mesh of " + meshName);
			return null;
		}
		
		//
		// Tell user about polygons dropped:
		//
		System.err.println("Welder: Dropping " + degenerate
	 + " degenerate polygons from " + meshName);
	
		//
		// Shrink face array to account for degenerates that were
		// dropped:
		//
		fcnt -= degenerate;
		int[] newFaces = new int[fstride*fcnt];
		Vector groups = new Vector();
		fi = 0;
		
		// Faces are copied out one material at a time in index order, without the trailing
		// material word, so faces sharing a material end up contiguous and each GroupModel records
		// its face count. A material whose faces were all dropped still gets a group with count
		// zero.
		for (int matIdx = 0; matIdx < materials.size(); matIdx++) {
			int fiBefore = fi;
			for (int j = 0; j < fcnt; j++) {
				int idx = j*(fstride + 1);
				int mat = faces[idx + fstride];
				if (mat == matIdx) {
					for (int k = 0; k < fstride; k++) {
						newFaces[fi++] = faces[idx + k];
					}
				}
			}
			groups.addElement(new GroupModel(
			(String)materials.elementAt(matIdx),
			(fi-fiBefore) / (fstride),
			0));
		}
		faces = newFaces;
		
		if (doPrint)
			System.err.println("Welder: Mesh " + meshName + " summary: "
		 + xyz.length/3 + " vert, "
		 + (faces.length/fstride) + " tri, "
		 + (groups.size()) + " mat");
	
		// The new mesh has no parent; weld(ObjectModel) sets it.
		return new MeshModel(null,
			new VertsModel(xyz), 
			(maps == null ? null : new MapsModel(uv, maps)),
			new FacesModel(faces, fstride, groups));
	}
}
