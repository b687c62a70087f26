/*
 * Copies a run of count faces, starting at face offset, out of a shared face table and renumbers
 * its vertex and texture-coordinate indices densely in order of first use. Each face row holds
 * stride ints: three vertex indices, stride - 4 uv indices, then a material number. getVertsCount
 * and getTVertsCount build the index maps lazily and only once, and getFaces, getVertices and
 * getTVertices read those maps. deleteGroups separately drops whole face groups from a mesh's
 * table.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.LongHashMap;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MeshModel;

import java.util.Vector;

/**
 * Extracts smaller mesh (specified submesh) out of the larger mesh (source mesh)
 */
public class SubMeshExtractor {

	private int offset;
	private int count;
	private int faces[];
	/**
	 * Ints per face row; stride 7 gives three uv indices and one texture layer.
	 */
	private int stride;
	private float[] verts; 
	private float[] uv;
	
	private LongHashMap vertexMap;
	private LongHashMap uvMap;
	
	/**
	 * Inverse of the maps: entry i holds the source index that became new index i.
	 */
	private int[] vertexOrder;
	private int[] uvOrder;
	
	public SubMeshExtractor ( int offset, int count, int faces[], int stride, float[]verts, float[] uv  ) {
		this.offset = offset;
		this.count = count;
		this.faces = faces;
		this.stride = stride;
		this.verts = verts;
		this.uv = uv;
	}
	
	public int getVertsCount() {
		if ( vertexMap == null ) {
			vertexMap = new LongHashMap (1027);
			// Sized for every source vertex, the most that can be distinct.
			vertexOrder = new int [verts.length/3]; // we can't undo the hashmap order
				
			int k = stride * offset;
			for (int j = 0; j < count; j++) {
				addVertex ( faces[k] );
				addVertex ( faces[k+1] );
				addVertex ( faces[k+2] );
				k += stride;
			}
		}
		return vertexMap.getSize();
	}
	
	private void addVertex ( int v ) {
		if ( vertexMap.contains(v)) return;
		vertexOrder[vertexMap.getSize()] = v;
		// The new index is the map size before insertion, so faces using vertices 8, 3, 8 number
		// them 0 and 1.
		vertexMap.put( v, vertexMap.getSize());
	}
	
	public int[] getFaces() {
		getVertsCount(); // populate vertices table
		getTVertsCount(); // populate uv table
		int[] subMeshFaces = new int[count * stride];
		int k = stride * offset;
		int l = 0;
		for (int j = 0; j < count; j++) {
			//**** vertex * 3 ****
			for ( int v=0; v < 3; v++ ) {
				subMeshFaces[ l++ ] = ( int ) vertexMap.get( faces[ k + v ]);
				// Vertex and uv slots of the source table are cleared as each face is copied, so
				// the caller's array is changed.
				faces[ k + v ] = 0;
			}
			//**** uvs * (stride -4) ****
			for ( int v=3; v < stride - 1; v++ ) {
				// Without uv data, every uv slot in the result is 0.
				if ( uv == null) 
					subMeshFaces[ l++ ] = 0;
				else
					subMeshFaces[ l++ ] = ( int ) uvMap.get( faces[ k + v ]);
				
				faces[ k + v ] = 0;
			}
			
			//**** material ****
			subMeshFaces[ l++ ] = faces[ k + stride - 1];
			k += stride;
		}
		return subMeshFaces;
	}
	
	public int getTextureLayersCount() {
		// Integer division: stride 4 gives 0 layers, 7 gives 1 and 10 gives 2.
		return (stride - 4) / 3;
	}
	
	public float[] getVertices() {
			int vertCount = getVertsCount();
			float[] subMeshVertex = new float[vertCount * 3];
			
			for (int j = 0; j < vertCount; j++) {
				int oldV = vertexOrder[j];
				
				subMeshVertex[3*j] = verts[3*oldV];
				subMeshVertex[3*j + 1] = verts[3*oldV + 1];
				subMeshVertex[3*j + 2] = verts[3*oldV + 2];
			}
			return subMeshVertex;
	}
	
	public int getTVertsCount() {
		if ( uv == null ) return 0;
		
		if ( uvMap == null ) {
			uvMap = new LongHashMap (1027);
			uvOrder = new int [uv.length/2]; // we can't undo the hashmap order
			
			int k = stride * offset;
			int ntv = stride - 4;
			for (int j = 0; j < count; j++) {
				for (int tv = 0; tv < ntv; tv++) {
					addUV (faces[k + 3 + tv]);
				}
				k += stride;
			}
		}
		return uvMap.getSize();
	}
	
	private void addUV( int tv ) {
		if (uvMap.contains( tv )) return;
		uvOrder[uvMap.getSize()] = tv;
		uvMap.put( tv, uvMap.getSize());
	}
	
	public float[] getTVertices() {
		if ( uv == null ) return null;
		
		int tVertCount = getTVertsCount();
		float[] subMeshTVertex = new float[tVertCount * 2];
		for (int j = 0; j < tVertCount; j++) {
			int oldTV = uvOrder[j];
			
			subMeshTVertex[2*j] = uv[2*oldTV];
			subMeshTVertex[2*j+1] = uv[2*oldTV+1];
		}
		return subMeshTVertex;
	}
	
//===========================================================================
// several functions that deal with face groups
	
	public static int[] deleteGroups( MeshModel meshModel, Vector groupsToDelete ) {

		int[] faces = meshModel.getFaces().getFaceTable();
		int ord = meshModel.getFaces().getFaceTableStride();
		Vector groups = meshModel.getFaces().getGroup();

		//-------------------------- re-write base mesh, by removing triangles of the selected groups ----------------
		int offset0 = 0;
		int offset1 = 0;
		for (int m = 0; m < groups.size(); m++) {
			GroupModel groupModel = ( GroupModel ) groups.elementAt( m );

			int count = groupModel.getCount();
			// Groups are matched by their position, boxed as Integer, in groupsToDelete.
			if ( groupsToDelete.contains( new Integer(m) )) {
				// skip the deleted group
			} else { //repack
				// Kept groups slide down over deleted ones. With group sizes 2, 3 and 4 and group
				// 1 deleted, the last group's 4 faces move from face 5 to face 2, leaving 6 faces.
				if ( offset0 != offset1) {
					System.arraycopy ( faces, offset1 * ord, faces, offset0 * ord, count * ord);
				}
				offset0 += count;
			}
			offset1 += count;
		}
		
		// Returns null when every group was deleted; otherwise returns a trimmed copy of the
		// table, whose original array has been compacted in place.
		if ( offset0 == 0 ) return null; // delete object completely 
		int[] newFaces = new int[offset0 * ord];
		System.arraycopy( faces, 0, newFaces, 0, newFaces.length);
		return newFaces;
	}
}
