/*
 * Gives every UV index a single material. When faces in different material groups share a UV, the
 * later groups get a copy of that UV appended to the UV table, and their face entries are
 * rewritten to point at the copy. The no-argument and Vector overloads walk the object tree, and
 * the ObjectModel overload hands one mesh's face table and per-group face counts to the array
 * overload, which does the remapping. The tables sit in fields for the length of one array-level
 * call, so calls on one instance must not overlap.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.ObjectRuntime;

import java.util.Vector;

/**
	split mesh into several only if neccessary
	 in case if the same UV have been used for the different materials
	then UV will be splitted
 */
public class MeshSplitter
{
	private MasterModel       master;
	private MasterDataSource dataSource;

	/**
	 * Seven ints per face; slots 3 to 5 hold the face's UV indices, which are rewritten in place.
	 */
	private int[]    faceTable;
	private float[]  uvTable;
	private int[]    matTable;
	/**
	 * For each UV index, the material that last claimed it, or -1 if no face has used it yet.
	 */
	private int[]    uvMaterial;
	/**
	 * For each UV index, the index the current owning material's faces should use: the original
	 * one, or an appended copy.
	 */
	private int[]    uvRemap;
	private Vector<Float>   newUvs;

	private int	 uvCount;	 // counts all new UV 
	private int	 originalUvCount;	// UV as it was originaly
	
	private ObjectRuntime[] runtimes;

	public MeshSplitter(MasterModel model, MasterDataSource mds)
	{
		master = model;
		dataSource = mds;
	}
	
	public boolean split()
	{
		return split( master.getObjects().getObject() );
	}
	
	public boolean split(Vector objects)
	{
		boolean splitted = false;
		for (int j=0; j<objects.size(); j++)
		{
			ObjectModel object = (ObjectModel)objects.elementAt(j);
			// The non-short-circuit |= makes sure every object and its children are processed,
			// even after an earlier split.
			splitted |= split(object);
			splitted |= split(object.getObject());
		}
		return splitted;
	}
	
	public boolean split(ObjectModel object)
	{
		boolean splitted = false;
		
		MeshModel mesh = object.getCurrentMesh();
		if (mesh == null)
			return false;
			
		if ( mesh.getFaces() == null )
			return false;
		
		Vector groups = mesh.getFaces().getGroup();
		
		uvTable = mesh.getMaps().getMapTable();
		int[] face = mesh.getFaces().getFaceTable();
		int[] mat = new int[groups.size()];
		for (int g=0; g<groups.size(); g++)
		{
			GroupModel group = (GroupModel)groups.elementAt(g);
			mat[g] = group.getCount();
		}
		// Both tables change only when a split happens: the face table is edited in place, and
		// uvTable now holds the grown table, so they are written back only in that case.
		boolean thisMeshSplitted = split(face, uvTable, mat);
		if (thisMeshSplitted)
		{
			String src = mesh.getMaps().getSrc();
			mesh.getMaps().setMapTable( uvTable );

			src = mesh.getFaces().getSrc();
			dataSource.putInts( src, face);
			splitted = true;
		}
		return splitted;
		
	}
	
	public boolean split(int[] face, float[] uv, int[] mat)
	{
		faceTable = face;
		uvTable = uv;
		matTable = mat;
		newUvs = new Vector<>();
		
		boolean splitted = false;

		if (mat.length == 1)	// only one material, no splitting
			return false;
			
		originalUvCount = uvCount = uv.length/2;
		int nFaces = face.length / 7;
		uvMaterial = new int[uvCount];
		uvRemap = new int[uvCount];
		for (int j=0; j<uvCount; j++)
		{
			uvMaterial[j] = -1;
			uvRemap[j] = j;
		}
		
		// scan materials, and create new UVs if neccessary
		int currFace = 0;
		// Groups cover consecutive faces in order. With counts {2,3}, faces 0-1 belong to material
		// 0 and faces 2-4 to material 1.
		for (int m=0; m<mat.length; m++)
		{
			int matCount = mat[m];
			for (int j=0; j<matCount; j++)
			{
				face[7*currFace+3] = remapVertex(face[7*currFace+3], m);
				face[7*currFace+4] = remapVertex(face[7*currFace+4], m);
				face[7*currFace+5] = remapVertex(face[7*currFace+5], m);
				currFace++;
			}
		}
		
		// copy new UVs
		if (uvCount > originalUvCount)
		{
			splitted = true;

			float[] newUV = new float[2*uvCount];
			System.arraycopy( uv, 0, newUV, 0, 2*originalUvCount );
			int nCoords = 2*(uvCount-originalUvCount);
			int offset = 2*originalUvCount;
			for (int j=0; j<nCoords; j++)
				newUV [offset+j] = ((Float)newUvs.elementAt(j)).floatValue();
			uvTable = newUV;
		}
		mat = null;
		face = null;
		uvRemap = null;
		newUvs = null;
		
		return splitted;
	}
	
	/**
	 * Example with 4 original UVs: a material-0 face claims UV 2 and keeps index 2. A material-1
	 * face then finds it owned, appends uv[4] and uv[5], remaps it to 4 and returns 4, and later
	 * material-1 faces get 4 directly. Materials are visited in ascending order, so a UV never
	 * returns to an earlier owner.
	 */
	private int remapVertex(int tv, int mat)
	{
		if (uvMaterial[tv] == mat)
			return uvRemap[tv];
		if (uvMaterial[tv] == -1)
		{
			uvMaterial[tv] = mat;
			return uvRemap[tv];
		}
		newUvs.add( new Float(uvTable[2*tv]) );
		newUvs.add( new Float(uvTable[2*tv+1]) );
		uvMaterial[tv] = mat;
		uvRemap[tv] = uvCount;
		uvCount++;
		return uvRemap[tv];
	}

   
	/**
	 * Returns the table from the last array-level call: the caller's own array when nothing was
	 * split, otherwise the grown copy.
	 */
	public float[] getUV()
	{
		return uvTable;
	}
}
