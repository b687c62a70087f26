/*
 * Holds a mesh's vertex, map and face tables, which arrive either as XML children through the
 * factories registered in the parsing constructor or directly through the other constructors.
 * updateObjectRuntime reorders the face rows by material, passes them to ObjectRuntime.initMesh
 * and caches the resulting coords, normals, texture coordinates and triangles. Later calls with
 * the same runtime reuse that cache. Transform, scale, smoothing and face-reversal edits change
 * the tables in place, write them back and call setDirty, which drops the cache and tells the
 * parent. writeVRML reads only the cache, so it writes nothing until a runtime has been filled.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
* Mesh geometry: vertex, map and face tables.
* It also caches the runtime coords, normals, texture coordinates and triangles.
*/
public class MeshModel implements XMLParent, XMLSerializable, Scaleable {

	/**
	 * setDirty calls setDirty on this field without a null check, so it must be set before any
	 * editing method runs.
	 */
	XMLSerializable parent;

	VertsModel verts;
	MapsModel maps;
	FacesModel faces;

	/**
	 * Shared by every mesh; fixSmoothingGroups(float) calls it, so setSmoothingGroupGenerator must
	 * be called first.
	 */
	private static SmoothingGroupGenerator smoothingGroups;

	/**
	 * Null means not reduced; otherwise semicolon-separated text whose last field is the percent
	 * and whose second-to-last field is the factor, e.g. "a;0.5;50%" gives 0.5 and "50%".
	 */
	String decimation = null;

	/**
	 * The runtime last filled; updateObjectRuntime compares against it to skip repeated work.
	 */
	ObjectRuntime runtime;
	private float[] coords;
	private float[] normals;
	private float[][] texCoords;
	/**
	 * Four ints per triangle, the fourth being the material index that writeVRML groups on and
	 * updateObjectRuntime rewrites.
	 */
	private int[] tris;

	/**
	 * Static, so each VRML shape written by any mesh gets distinct MC/MT/MN names.
	 */
	static int vrmlCounter = 0;

	/**
	 * Quantization step for VertexTuple hashing and the largest per-component difference its
	 * equals accepts.
	 */
	private static final float tolerance = 1e-05f;

	public static void setSmoothingGroupGenerator(SmoothingGroupGenerator sgg) {
		smoothingGroups = sgg;
	}

	/**
	 * Registering the three factories makes the stream hand parsed verts, maps and faces to
	 * newChild.
	 */
	public MeshModel(XMLInputStream xstream, XMLAttributes attrs, Object parent){
		this.parent = (XMLSerializable)parent;
		decimation = attrs.get("decimation", decimation);

		xstream.register(this, VertsModel.getFactory());
		xstream.register(this, MapsModel.getFactory());
		xstream.register(this, FacesModel.getFactory());
	}

	/**
	 * With setParent true, each non-null table is reparented to this mesh so its own dirty
	 * notifications reach here.
	 */
	public MeshModel(XMLSerializable parent, VertsModel verts, MapsModel maps, FacesModel faces, boolean setParent) {
		this.parent = parent;
		if (setParent && verts != null) 
			verts.parent = this;
		this.verts = verts;
		if (setParent && maps != null) 
			maps.parent = this;
		this.maps = maps;
		if (setParent && faces != null) 
			faces.parent = this;
		this.faces = faces;
	}

	public MeshModel(XMLSerializable parent, VertsModel verts, MapsModel maps, FacesModel faces) {
		this.parent = parent;
		this.verts = verts;
		this.maps = maps;
		this.faces = faces;
	}

	/**
	* Construct a new MeshModel from copies of another mesh's vertex and map tables.
	*
	* @param copyMesh the original MeshModel
	* @param copyGroup the GroupModel whose faces are copied
	*/
	public MeshModel(XMLSerializable parent, MeshModel copyMesh, GroupModel copyGroup) {
		this.parent = parent;

		verts = new VertsModel(copyMesh.getVerts().getVertexTable().clone());
		verts.parent = this;
		// Maps stay null when the source has no map table.
		maps = copyMesh.getMaps() == null || copyMesh.getMaps().getMapTable() == null ? null : new MapsModel(copyMesh.getMaps().getMapTable().clone());
		if (maps != null) maps.parent = this;
		faces = new FacesModel(copyMesh.getFaces(), copyGroup);
		faces.parent = this;
	}

	public void setParent(XMLSerializable parent) {
		this.parent = parent;
		// Clearing runtime makes the next updateObjectRuntime call push data even if it is given
		// the same runtime.
		runtime = null;
	}

	/**
	 * Synchronized with updateObjectRuntime so the caches are not cleared while it is filling
	 * them.
	 */
	public synchronized void setDirty() {
		coords = null;
		normals = null;
		texCoords = null;
		tris = null;
		runtime = null;
		parent.setDirty();
	}

	public VertsModel getVerts() {
		return verts;
	}

	public MapsModel getMaps() {
		return maps;
	}

	public FacesModel getFaces() {
		return faces;
	}

	public String getDecimation() {
		return decimation;
	}

	public void setDecimation(String decimation) {
		this.decimation = decimation;
	}

	public float getReductionFactor() {
		if (decimation == null) return -1f;
		// Cuts off the last field, then keeps what follows the new last semicolon; decimation must
		// contain at least one semicolon or substring throws.
		String reductionFactor = decimation.substring(0, decimation.lastIndexOf(";"));
		reductionFactor = reductionFactor.substring(reductionFactor.lastIndexOf(";")+1);
		return Float.valueOf(reductionFactor).floatValue();
	}

	public String getReductionPercent() {
		if (decimation == null) return "100%";
		return decimation.substring(decimation.lastIndexOf(";")+1);
	}

	public boolean isAutoReduced() {
		return decimation != null;
	}

	/**
	 * Takes a MeshModel, so it overloads rather than overrides Object.equals; each table must be
	 * null in both meshes or equal in both.
	 */
	public boolean equals(MeshModel compare) {
		if (compare == null) return false;
		return (verts==null) == (compare.verts==null) && 
		       (maps==null)  == (compare.maps==null)  && 
		       (faces==null) == (compare.faces==null) && 
		       (verts==null || verts.equals(compare.verts)) && 
		       (maps==null  || maps.equals(compare.maps))   && 
		       (faces==null || faces.equals(compare.faces));
	}

	public int getPolyCount() {
		if (faces == null) return 0;
		return faces.getPolyCount();
	}

	/**
	 * minmax holds three minima then three maxima; the caller seeds it, and each transformed
	 * vertex can only widen it.
	 */
	public void getCurrentMinMax(float[] parentXform, float[] minmax) {
		if (verts == null) return;

		float[] tbl = verts.getVertexTable();
		float[] xyz = new float[3];
		for (int i=0; i<tbl.length; i+=3) {
			MatMath.matMul(tbl[i], tbl[i+1], tbl[i+2], parentXform, xyz);
			for (int j=0; j<3; j++) {
				float t = xyz[j];
				if (t < minmax[j]) minmax[j] = t;
				if (t > minmax[j+3]) minmax[j+3] = t;
			}
		}
	}

	public void inPlaceTransform(float[] xform) {
		if (verts == null) return;

		float[] vtable = verts.getVertexTable();
		for (int i=0; i<vtable.length; i+=3) {
			// Writes the transformed point back into vtable at offset i, so the table is changed
			// in place.
			MatMath.matMul(vtable[i], vtable[i+1], vtable[i+2], xform, vtable, i);
		}
		verts.replaceVertexTable(vtable);
		setDirty();
	}

	public void scale(float factor) {
		if (verts == null) return;

		float[] vtable = verts.getVertexTable();
		for (int i=0; i<vtable.length; i++)
			vtable[i] *= factor;
		verts.replaceVertexTable(vtable);
		setDirty();
	}

	/**
	* Changes all smoothing groups in the mesh to have the given value.
	*/
	public void fixSmoothingGroups(int group) {
		if (faces == null) return;

		int[] ftable = faces.getFaceTable();

		int fstride = faces.getFaceTableStride();
		// The last int of each face row is the smoothing group; starting at fstride-1 and stepping
		// by fstride visits exactly that slot.
		for (int i=fstride-1; i<ftable.length; i+=fstride)
			ftable[i] = group;

		faces.replaceFaceTable(ftable);
		setDirty();
	}

	public void fixSmoothingGroups(float creaseAngle) {
		if (faces == null) return;
		if (verts == null) return;

		int[] ftable = faces.getFaceTable();
		int fstride = faces.getFaceTableStride();
		float[] vertData = verts.getVertexTable();

		// Returns one group per face, written into each row's last slot below.
		int[] smgr = smoothingGroups.getSmoothingGroups(fstride, ftable, vertData, creaseAngle);

		int nf = ftable.length / fstride;
		for (int j=0; j<nf; j++)
			ftable[fstride*j + fstride-1] = smgr[j];

		faces.replaceFaceTable(ftable);
		setDirty();
	}

	public boolean hasMultipleGroups() {
		if (faces == null) return false;

		return faces.hasMultipleGroups();
	}

	public void reverseFaces() {
		if (faces == null) return;

		int[] ftable = faces.getFaceTable();
		int fstride = faces.getFaceTableStride();
		
		for (int i=0; i<ftable.length; i+=fstride) {
			// Swaps the first two entries of each index triple (vertex, then each map) and stops
			// before the smoothing slot; with fstride 7 it swaps 0/1 and 3/4, reversing winding.
			for (int j=0; j<fstride-1; j+=3) {
				int tmp = ftable[i+j]; 
				ftable[i+j] = ftable[i+j+1]; 
				ftable[i+j+1] = tmp;
			}
		}

		faces.replaceFaceTable(ftable);
		setDirty();
	}

	/**
	 * Clears the same caches as setDirty but does not notify the parent.
	 */
	public void setChildrenDirty() {
		coords = null;
		normals = null;
		texCoords = null;
		tris = null;
		runtime = null;
	}

	/** Push the mesh data into the given runtime.
	*/
	synchronized void updateObjectRuntime(MasterModel master, ObjectRuntime runtime, MaterialRuntime[] materials, boolean newMaterials) {
		// Same runtime and unchanged materials means the cached data is already in place.
		if (runtime == this.runtime && !newMaterials) return;

		this.runtime = runtime;

		// Cached data: only the material index of each triangle is updated
		if (coords != null) {
			// Counts, for each material in order, how many faces belong to groups using it.
			if (newMaterials) {
				int[] facesPerMat = new int[materials.length];

				int oS = 0;
				for (int matIdx=0; matIdx<materials.length; matIdx++) {
					MaterialRuntime curMat = materials[matIdx];

					int firstVertex = 0;
					for (Enumeration e = this.faces.getGroup().elements(); e.hasMoreElements(); ) {
						GroupModel group = (GroupModel)e.nextElement();
						int groupCount = group.getCount();
						if (!group.getMaterial().equals(curMat.id)) {
							firstVertex += groupCount;
							continue;
						}
						facesPerMat[matIdx] += groupCount;
					}
				}
				// Triangles were laid out material by material, so the next facesPerMat[i]
				// triangles get material i; fi starts at the fourth slot and steps 4 per triangle.
				for (int i=0, fi=3; i<materials.length; i++) {
					for (int j=0; j<facesPerMat[i]; j++,fi+=4) {
						tris[fi] = i;
					}
				}
			}
			// Reuses the cached arrays instead of rebuilding from the tables.
			runtime.initMesh(coords, normals, texCoords, tris);
		}


		else {
			boolean computeNormals = true;
			float[] vtable = verts.getVertexTable();
			float[] mtable = maps != null ? maps.getMapTable() : null;

			int[] ftable = faces.getFaceTable();
			int fstride = faces.getFaceTableStride();
			// Each map adds three columns after the three vertex indices, with one trailing
			// smoothing slot; e.g. fstride 7 gives one map at offset 3.
			int numMaps = (fstride - 3 - 1) / 3;
			int mapOffset = 3;
			int numFaces = ftable.length / fstride;
			// A map table with no map columns reuses the vertex index columns as map indices
			// (offset 0).
			if (mtable != null && numMaps == 0) {
				numMaps = 1;
				mapOffset = 0;
			}
			else if (mtable == null) {
				numMaps = 0;
			}
			// e.g. numMaps 1 gives 7 ints per output row: three vertex indices, three map indices
			// and the smoothing group.
			int outStride = 3 + numMaps*3 + 1;

			int[] outFtable = new int[numFaces*outStride];

			// Fill up the outFtable with the correct order
			// depending on the materials.
			int[] facesPerMat = new int[materials.length];

			if (ftable.length > 0) {
				int oS = 0;
				for (int matIdx=0; matIdx<materials.length; matIdx++) {
					MaterialRuntime curMat = materials[matIdx];

					int firstVertex = 0;
					// Groups occupy consecutive face rows in group order, so firstVertex counts
					// rows to find where each group starts.
					for (Enumeration e = this.faces.getGroup().elements(); e.hasMoreElements(); ) {
						GroupModel group = (GroupModel)e.nextElement();
						int groupCount = group.getCount();
						if (!group.getMaterial().equals(curMat.id)) {
							firstVertex += groupCount;
							continue;
						}
						int previewSplit = group.previewSplitPoint;
						facesPerMat[matIdx] += groupCount;

						for (int i=0, iS=firstVertex*fstride; i<groupCount; i++,iS+=fstride) {
							outFtable[oS+0] = ftable[iS+0]; 
							outFtable[oS+1] = ftable[iS+1]; 
							// Rows before the group's previewSplitPoint get their second vertex
							// index copied into the third slot; rows from the split onward keep
							// all three.
							if (i >= previewSplit) {
								outFtable[oS+2] = ftable[iS+2];
							}
							else {
								outFtable[oS+2] = ftable[iS+1];
							}
							for (int m=0, oS_m3=oS+3, iS_m3=iS+mapOffset; m<numMaps; m++,oS_m3+=3,iS_m3+=3) {
								outFtable[oS_m3+0] = ftable[iS_m3+0];
								outFtable[oS_m3+1] = ftable[iS_m3+1];
								outFtable[oS_m3+2] = ftable[iS_m3+2];
							}
							outFtable[oS+outStride-1] = ftable[iS+fstride-1];
							oS += outStride;
						}
						firstVertex += groupCount;
					}
				}
			}

			// With no faces initMesh is skipped, but the caches are still copied from the
			// runtime's fields.
			if (ftable.length > 0) {
				this.runtime.initMesh(vtable, mtable, outFtable, facesPerMat, numMaps, computeNormals);
			}
			this.normals = runtime.normals;
			this.texCoords = runtime.texCoords;
			this.tris = runtime.tris;

			coords = runtime.coords;
		}
	}

	void collectUsedMaterials(Vector usedMaterials) {
		if (faces != null)
			faces.collectUsedMaterials(usedMaterials);
	}

	/**
	 * Z is negated for points and normals, and each triangle is written as indices 0,2,1, so the
	 * mirrored geometry keeps its facing.
	 */
	public void writeVRML(PrintWriter out) throws IOException {

		if (coords == null) return;

		// Texture coordinates are written only for the first map set, as u,v pairs.
		boolean hasTex = (texCoords != null && texCoords.length > 0 && texCoords[0] != null && texCoords[0].length > 0);

		++vrmlCounter;
		out.println("  Shape { geometry IndexedFaceSet {");

		// Emit the vertex buffer
		out.println("   coord DEF MC"+vrmlCounter+" Coordinate { point [");
		for (int i=0; i<coords.length; i+=3) {
			out.println("    "+VRMLExport.formatFloat(coords[i])+
							    VRMLExport.formatFloat(coords[i+1])+
							    VRMLExport.formatFloat(-coords[i+2])+",");
		}
		out.println("   ] }");

		// Emit the texture UV buffer
		if (hasTex) {
			out.println("   texCoord DEF MT"+vrmlCounter+" TextureCoordinate { point [");
			for (int i=0; i<texCoords[0].length; i+=2) {
				out.println("    "+VRMLExport.formatFloat(texCoords[0][i])+
								    VRMLExport.formatFloat(texCoords[0][i+1])+",");
			}
			out.println("   ] }");
		}

		// Emit the normals
		out.println("   normal DEF MN"+vrmlCounter+" Normal { vector [");
		for (int i=0; i<normals.length; i+=3) {
			out.println("    "+VRMLExport.formatFloat(normals[i])+
							    VRMLExport.formatFloat(normals[i+1])+
							    VRMLExport.formatFloat(-normals[i+2])+",");
		}
		out.println("   ] }");

		out.println("  } }");

		// Emit the actual shape nodes
		int lastMat = -1;
		// Collects the current shape's index list so it can be repeated as texCoordIndex and
		// normalIndex, which index the shared arrays the same way as the coordinates.
		StringBuffer saveIndex = new StringBuffer();

		for (int i=0; i<tris.length; i+=4) {
			int mat = tris[i+3];

			// Consecutive triangles with the same material share one Shape; a change closes the
			// open Shape and opens a new one that reuses the shared coordinate, texture and normal
			// nodes and refers to Material_ with the material index.
			if (mat != lastMat) {
				if (lastMat != -1) {
					out.println("   ]");
					String s = saveIndex.toString();
					if (hasTex)
						out.println("   texCoordIndex ["+s+"]");
					out.println("   normalIndex ["+s+"]");
					out.println("  } }");

					saveIndex.setLength(0);
				}
				lastMat = mat;
				out.println("  Shape {");
				out.println("   appearance USE Material_"+mat);
				out.println("   geometry IndexedFaceSet {");
				out.println("    coord USE MC"+vrmlCounter);
				if (hasTex)
					out.println("    texCoord USE MT"+vrmlCounter);
				out.println("    normal USE MN"+vrmlCounter);
				out.println("    coordIndex [");
			}

			String idxList = tris[i]+" "+tris[i+2]+" "+tris[i+1]+" -1 ";
			out.println("      "+idxList);
			saveIndex.append(idxList);
		}

		// Closes the last open Shape; with no triangles none was opened.
		if (lastMat != -1) {
			out.println("   ]");
			String s = saveIndex.toString();
			if (hasTex)
				out.println("   texCoordIndex ["+s+"]");
			out.println("   normalIndex ["+s+"]");
			out.println("  } }");
		}
	}

	/** Makes the ids unique by prepending a prefix.
	*
	* @param prefix the text to prepend to the current ids
	*/
	public void uniqifyIDs(String prefix) {
		if (faces != null) faces.uniqifyIDs(prefix);
	}

	/**
	* Replace a material reference.
	*
	* @param older the material being replaced
	* @param newer the material being used instead
	*/
	public void replaceMaterial(String older, String newer) {
		if (faces != null) faces.replaceMaterial(older,newer);
	}


	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("mesh", new Object[] { "decimation", decimation });

		xstream.serialize(verts);
		xstream.serialize(maps);
		xstream.serialize(faces);
		xstream.closeElement();
	}

	/**
	 * Each table type may arrive only once, enforced by Validation.assignOnce; any other child is
	 * reported as unexpected.
	 */
	public void newChild(Object obj) {
		if (obj instanceof VertsModel)
			verts = (VertsModel)Validation.assignOnce("mesh verts", verts, obj);
		else if (obj instanceof FacesModel)
			faces = (FacesModel)Validation.assignOnce("mesh faces", faces, obj);
		else if (obj instanceof MapsModel)
			maps = (MapsModel)Validation.assignOnce("mesh maps", maps, obj);
		else
			Validation.unexpectedChild("mesh", obj);
	}


	static Class meshClass;

	public static XMLFactory getFactory() {
		// Looks the class up once and keeps it in meshClass for later calls.
		return new DefaultXMLFactory("mesh", meshClass==null ? (meshClass = classForName("com.brivorio.master.model.MeshModel")) : meshClass);
	}

	/**
	* Vertex key (position, normal and map coordinates) compared within a tolerance.
	*/
	static class VertexTuple {
		/**
		 * Three position values, three normal values, then a u,v pair per map.
		 */
		public float[] tuple;
		public int numMaps;
		public int index;
		private int hash;

		public VertexTuple(int numMaps) {
			this.numMaps = numMaps;
			this.tuple = new float[3+3+numMaps*2];
		}

		/**
		 * maps must hold at least numMaps*2 values; returns this so a reused instance can be
		 * filled and looked up in one expression.
		 */
		public VertexTuple set(float cx, float cy, float cz, float nx, float ny, float nz, float[] maps) {
			tuple[0] = cx;
			tuple[1] = cy;
			tuple[2] = cz;
			tuple[3] = nx;
			tuple[4] = ny;
			tuple[5] = nz;
			for (int i=0, mapOff=0; i<numMaps; i++, mapOff+=2) {
				tuple[3+3+mapOff+0] = maps[mapOff+0];
				tuple[3+3+mapOff+1] = maps[mapOff+1];
			}

			// Quantize the key and determine the hash code.
			hash = 0;
			for (int i=0; i<tuple.length; i++) {
				// Each component is rounded to a multiple of tolerance, e.g. 0.00002 gives 2; odd
				// positions XOR the value and even ones XOR its complement.
				int v = Math.round(tuple[i]/tolerance);
				if ((i & 1) != 0) hash ^= v;
				else              hash ^= ~v;
			}

			return this;
		}

		// Test if all values are within the tolerance provided.
		public boolean equals(Object o) {
			// Compares component by component within tolerance; a non-VertexTuple argument fails
			// the cast, and both tuples are assumed to have the same length.
			if (o == null) return false;
			float[] otuple = ((VertexTuple)o).tuple;
			for (int i=0; i<tuple.length; i++) {
				float dif = tuple[i] - otuple[i];
				if (dif < -tolerance || dif > tolerance)  return false;
			}
			return true;
		}

		public int hashCode() {
			return hash;
		}

		public String toString() {
			return "(i="+index+", "+com.brivorio.formats.TextUtil.join(tuple, ", ", false, 3)+")";
		}
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Turns the checked exception into an error carrying it as cause, so getFactory needs
			// no throws clause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
