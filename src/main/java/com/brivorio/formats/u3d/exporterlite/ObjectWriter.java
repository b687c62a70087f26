/*
 * Writes the binary blocks for one scene object and prints matching script lines describing it,
 * with the work split into phases chosen by setPhase. Phase 0 copies init-script waypoint values
 * into the object's runtime position, pivot and orientation. It then writes a group node for
 * objects without a plain mesh, prints the object entry, and for meshes writes the model node and
 * shading modifier. Phase 1 writes the CLOD mesh declaration and keeps its generator. Phase 2
 * writes the base and progressive continuations from that generator and the material index table,
 * so one instance must run phase 1 before phase 2.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.IntList;
import com.brivorio.master.model.AtModel;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A helper class that writes out the blocks for a single object, one phase at a time: <br>
 * 0. Node modifier chain (group node or model node + shading modifier) <br>
 * 1. Model resource modifier chain with the CLOD mesh declaration <br>
 * 2. Base mesh continuation + progressive mesh continuation <br>
 */
public class ObjectWriter {
	
	public static boolean EXPORT_NORMALS = false;
	private BinaryWriter context;
	private PrintStream out;
	private U3DExporterLite exporter;
	private MasterModel masterModel;
	private SceneRuntime sceneRuntime;
	private ObjectRuntime objectRuntime;
	private String parentName;
	/**
	 * Selects which blocks writeBlock emits; only 0, 1 and 2 write anything for a mesh.
	 */
	private int phase;
	
	/**
	 * Shader table with one row per used material, rebuilt on every writeBlock call for a mesh
	 * object and handed to the shading modifier and the CLOD declaration.
	 */
	private String[][] shaders;
	/**
	 * Maps a scene material number to its row in shaders; filled by collectShaderTable or
	 * collectEhlShaders and read by the phase 2 continuation blocks.
	 */
	private int[] materialIndices;
	/**
	 * Created in phase 1 and read in phase 2 and by getTriangleCount, so phase 1 must have run on
	 * this instance first.
	 */
	private CLODMeshBlock generator;
	
	public ObjectWriter( BinaryWriter context, PrintStream out, U3DExporterLite exporter, MasterModel masterModel, SceneRuntime sceneRuntime, ObjectRuntime objectRuntime, String parentName, int phase ) {
		this.context = context;
		this.out = out;
		this.exporter = exporter;
		this.masterModel = masterModel;
		this.sceneRuntime = sceneRuntime;
		this.objectRuntime = objectRuntime;
		this.parentName = parentName;
		this.phase = phase;
	}
	
	public void setPhase( int phase ) {
		this.phase = phase;
	}
	
	public String getObjectID () {
		return objectRuntime.id;
	}
	
	/**
	 * Zero until phase 1 has created the CLOD mesh block.
	 */
	public int getTriangleCount() {
		if ( generator != null ) return generator.triangleCount;
		return 0;
	}
	
	public void writeBlock() throws IOException {
			String objectName = objectRuntime.id;
			MaterialsModel materialsModel = masterModel.getMaterials();
						
			// build a block of modifiers: group node + model node/model + shader
			MeshModel mesh = masterModel.getObjects().getObject( objectName ).getCurrentMesh();

			BaseBlock chain;
			if ( phase == 0 ) { // once per object
				// Runs before any transform is built, because the waypoint overwrites the runtime
				// position, pivot and orientation used below and in later phases.
				this.loadWaypointTransforms();
			}
			// Objects with no mesh, or whose current mesh is an elliptical Hermite loft, get a
			// group node in phase 0.
			if ( (mesh == null) || (mesh instanceof EllipticalHermiteLoftModel)) { // group node for objects without a plain mesh
				
				if ( phase == 0 ) { 
					float[] transform;
					// A top-level object gets the root transform and hangs under the orientation
					// node; other objects get the plain transform and their named parent.
					if ( parentName.equals("")) { 
						transform = new CameraTransform ( objectRuntime.posX, objectRuntime.posY, objectRuntime.posZ, objectRuntime.oriTh, objectRuntime.oriPh, objectRuntime.oriPs, objectRuntime.pivX, objectRuntime.pivY, objectRuntime.pivZ ).getRootTransform();
					} else {
						transform = new CameraTransform ( objectRuntime.posX, objectRuntime.posY, objectRuntime.posZ, objectRuntime.oriTh, objectRuntime.oriPh, objectRuntime.oriPs, objectRuntime.pivX, objectRuntime.pivY, objectRuntime.pivZ ).getTransform();
					}
						
					chain = new ModifierChainBlock ( context, objectName, ModifierChainBlock.NODE_MODIFIER_CHAIN, 0, 1 );
					chain.writeBlock();
					
						new GroupNodeBlock ( context, objectName, parentName.equals("") ? U3DExporterLite.ORIENTATION_NODE : parentName, transform).writeBlock();

					// Called only after the nested node block is written, closing the chain opened
					// above.
					chain.setDatalength();
				}
			}
			if ( phase == 0 ) {
				// When the parent's mesh is a loft, the alpha object is taken from the parent
				// instead of from this object.
				String alphaObject = objectRuntime.getAlphaObject().id;
				if ( isEhlObject( parentName )) 
					alphaObject = objectRuntime.parent.getAlphaObject().id; 

				printObjectEntry( parentName, objectName, alphaObject, objectRuntime.posX, objectRuntime.posY, objectRuntime.posZ, objectRuntime.pivX, objectRuntime.pivY, objectRuntime.pivZ,
						objectRuntime.oriTh, objectRuntime.oriPh, objectRuntime.oriPs );
			}
			
			if ( mesh != null ) {
				
				float[] transform; 
				// With dynamic lofts enabled, a loft mesh writes no mesh blocks in any phase.
				if ( U3DExporterLite.EHL_DYNAMIC && mesh instanceof EllipticalHermiteLoftModel )
					return; // do not render object;		
				
				// Static lofts keep their position and pivot but are placed with zero orientation.
				if ( U3DExporterLite.EHL_STATIC && mesh instanceof EllipticalHermiteLoftModel ) 
						transform = new CameraTransform ( objectRuntime.posX, objectRuntime.posY, objectRuntime.posZ, 0, 0, 0,objectRuntime.pivX,  objectRuntime.pivY, objectRuntime.pivZ  ).getTransform();
				else 
						transform = new CameraTransform ( objectRuntime.posX, objectRuntime.posY, objectRuntime.posZ, objectRuntime.oriTh, objectRuntime.oriPh, objectRuntime.oriPs, objectRuntime.pivX,  objectRuntime.pivY, objectRuntime.pivZ  ).getTransform();
				boolean hasTexture = false;
				
				String[][] localShaders; 
				// Stays 1 unless some used material shows back faces, which makes it 3.
				int visibility = 1;
				if ( U3DExporterLite.EHL_STATIC && mesh instanceof EllipticalHermiteLoftModel ) {
					MaterialModel material = getMaterial(materialsModel, ( ( EllipticalHermiteLoftModel ) mesh).getMaterial());
					if ( material.getBackface() ) visibility = 3;
					if ( material.getImage() != null ) hasTexture = true;
					localShaders = collectEhlShaders(  ( EllipticalHermiteLoftModel ) mesh  );
				} else {
					// Any group whose material has back faces sets visibility to 3, and any
					// material with an image sets hasTexture.
					FacesModel facesModel = mesh.getFaces();
					Vector group = facesModel.getGroup();
					localShaders = new String[group.size()][1];
					for ( int j=0; j < group.size(); j++) {
						GroupModel grModel = ( GroupModel ) group.elementAt( j );

						MaterialModel material = getMaterial(materialsModel, grModel.getMaterial()); 

						localShaders[j][0] = material.getID();
						if ( material.getBackface() ) visibility = 3;
						if ( material.getImage() != null ) hasTexture = true;
					}
					// The shader table comes from the materials the triangles actually reference,
					// in first-use order.
					localShaders = collectShaderTable();
				}
				shaders = localShaders;
				
				if ( phase == 0  ) {
					// Objects whose description marks them as hotspots get no material listing.
					if ( U3DExporterLite.SMOOTH_FADING ) { // list the object's materials, hotspot objects excluded
						String desc = masterModel.getObjects().getObject( objectRuntime.id).getDesc();
						if (!desc.equals("$$$Hotspot Object")) printObjectMaterials ( objectName, shaders ); 
					}						
					
					
					// Opened before, and sized after, the model node and shading modifier written
					// inside it.
					chain = new ModifierChainBlock ( context, objectName, ModifierChainBlock.NODE_MODIFIER_CHAIN, 0, 2 );
					chain.writeBlock();
					
						// The model node refers to a resource named after the object, the same
						// name the phase 1 resource chain is given.
						String modelResourceName = objectName;
						new ModelNodeBlock ( context, objectName, parentName.equals("") ? U3DExporterLite.ORIENTATION_NODE : parentName, transform, modelResourceName, visibility ).writeBlock();
						
						new ModifierBlock( context, objectName, 1, shaders ).writeBlock();

					chain.setDatalength();			

				} else if ( phase == 1 ) { 
					chain = new ModifierChainBlock ( context, objectName, ModifierChainBlock.MODEL_RESOURCE_MODIFIER_CHAIN, 0, 1);
					chain.writeBlock();

						// The flag checks the parent's getMesh, not its current mesh; a missing
						// object, parent or mesh leaves it false.
						boolean ehl = false; // true if the parent object has an EHL mesh
						ObjectModel omodel  = masterModel.getObjects().getObject(objectName); 
						if (omodel != null) {
							omodel = omodel.getParentObject();
							if (omodel != null) {
								MeshModel meshModel = omodel.getMesh(); 
								if (meshModel != null) ehl = (meshModel instanceof EllipticalHermiteLoftModel);
							}
						}
						generator = new CLODMeshBlock( context, sceneRuntime, objectName, mesh, hasTexture, shaders.length, ehl );
						generator.writeBlock();
						chain.setDatalength();

				} else if ( phase == 2 ) {
					// The base continuation is written when there is no inner generator or its
					// base mesh has faces. The progressive one is written only when progressive
					// output is on and the full face count exceeds the base count, for example 120
					// faces over a base of 80.
					if ( generator.generator == null || generator.generator.getBaseMeshFaceCount() > 0 )
						new CLODBaseMeshContinuationBlock( context, exporter, generator, sceneRuntime, objectName, mesh, masterModel.getMaterials(), hasTexture, materialIndices).writeBlock();
					if ( U3DExporterLite.USE_PROGRESSIVE )
						if ( generator.generator != null && generator.generator.getFaceCount() > generator.generator.getBaseMeshFaceCount() )
							new ClodProgressiveMeshContinuation ( context, exporter, generator, objectName, hasTexture, materialIndices).writeBlock();
				}
			}
	}

	/**
	 * Prints one script line listing the object's shader IDs in table order, each followed by a
	 * comma.
	 */
	private void printObjectMaterials( String objectName, String shader[][]) {
		out.print ( "    OBJECT_MATERIALS[" );
		printStringLiteral (objectName, false);
		out.print ( "] = [" );
		
		for (int list=0; list < shader.length; list++) {
			String[] shadingList = shader[list];
			for (int j=0; j < shadingList.length; j++) {
				printStringLiteral (shadingList[j], true);
			}
		}
		out.println ( "];" );
	}	
	
	/**
	 * Prints a script constructor call with the parent, object and alpha names, then position,
	 * pivot and orientation vectors; only the final vector omits its trailing comma.
	 */
	private void printObjectEntry( String parent, String object, String alphaObject, float x, float y, float z, float pivX, float pivY, float pivZ, float theta, float phi, float psi ) {
		out.print ( "    OBJECT[" );
		printStringLiteral (object, false);
		out.print ( "] = new Obj(" );
		printString( parent );
		printString( object );
		printString( alphaObject );
		
		printVector3 ( x, y, z );
		
		printVector3( pivX, pivY, pivZ );
		printVector3Item( theta, phi, psi, false );
		
		out.println ( ");" );
	}
	
	private void printString( String s ) {
		printStringLiteral( s, true );
	}
	
	/**
	 * Wraps s in double quotes and puts a backslash before each inner quote or backslash, so a
	 * name containing a quote stays one literal.
	 */
	private void printStringLiteral( String s, boolean comma ) {
		out.print ( "\"" );
		for (int j=0; j < s.length(); j++) {
			char c = s.charAt(j);
			if ( c == '\"' || c == '\\' ) out.print( "\\");
			out.print( c );
		}
		out.print ( "\"" );
		if ( comma ) out.print (",");
	}

	private void printVector3( float x, float y, float z ) {
		printVector3Item( x, y, z, true );
	}
	
	private void printVector3Item( float x, float y, float z, boolean comma ) {
		// Components use Java's default float text, such as 1.0 or 1.0E-5.
		out.print ( "new Vector3(" + x + "," + y + "," + z + ")" );
		if ( comma ) out.print (",");
	}
	
	/**
	* Helper function. Returns first material model with a given id or null, if not found
	**/
	public static MaterialModel getMaterial( MaterialsModel materialsModel, String mat) {
		// Searches the material tree depth-first; a null or empty list gives null.
		Vector mats = materialsModel.getMaterial();
		findMaterialIn( mat, mats );
		return findMaterialIn( mat, mats );
	}
	
	// A recursive function that helps find materials in hierarchical material structure
	private static MaterialModel findMaterialIn( String mat, Vector mats ) {
		if (( mats == null ) || ( mats.size() == 0 )) return null;
		for (int j = 0; j < mats.size(); j++) {
			MaterialModel materialModel = ( MaterialModel ) mats.elementAt ( j );
			
			// Each material is checked before its alternates, so a match earlier in the list wins
			// over one nested further in.
			if ( materialModel.getID().equals( mat )) return materialModel;
			MaterialModel found = findMaterialIn( mat, materialModel.getAlternateMaterials());
			if ( found != null ) return found;
		}
		return null;
	}
	
//	=================================================================================
//	collect material shaders associated with triangles of single object
	private String[][] collectShaderTable() {
		MaterialRuntime[] materials = sceneRuntime.getMaterials();
		// Triangles take four ints apiece, the fourth being the scene material number.
		int[] face = objectRuntime.tris; 

		IntList materialList = new IntList();
		
		int nFaces = face.length / 4;

		materialIndices = new int[ materials.length ];
		int currMat = -1;
		int lastMatNo = -1;
		
		int[] matCount = new int[ materials.length ];
		// Numbers local rows by first appearance: materials 5, 2, 5 give materialIndices[5]=0 and
		// materialIndices[2]=1, with shader rows for 5 then 2. Material numbers must be below the
		// scene material count, and unused materials keep index 0.
		for ( int j=0; j < nFaces; j++ ) {
			int matNo = face[j * 4 + 3];
			lastMatNo = matNo;
			if ( !materialList.contains( matNo )) {
				materialList.add ( matNo );
				currMat++;
				materialIndices[ matNo ] = currMat;
			}
			matCount[ matNo ]++;
		}
		
		String[][] shaders = new String[ materialList.length][ 1 ];
			for( int m = 0; m < materialList.length; m++ ) {
				shaders[m][0] = materials[ materialList.element[m] ].id;
			}
		return shaders;
	}
	
	private String[][] collectEhlShaders(EllipticalHermiteLoftModel mesh) {
		MaterialRuntime[] materials = sceneRuntime.getMaterials();
		String mat = mesh.getMaterial();

		// Every entry is 0, so every material number maps to the single shader row.
		materialIndices = new int[ materials.length ];
		for (int j=0; j < materials.length; j++) {
			if (materials[j].id.equals( mat )) { 
						materialIndices[ j ] = 0;
						break;
			}
		}
		
		String[][] shaders = new String[ 1 ][ 1 ];
			shaders[0][0] = mat;
		return shaders;
	}
//	=================================================================================
	
	private void loadWaypointTransforms () {
		// Only the init script is read. Each At entry with a sequence and a waypoint for this
		// object copies that waypoint's position, pivot and orientation, leaving absent parts
		// unchanged; a later matching entry overrides an earlier one.
		ScriptModel init = masterModel.getScripts().getInitScript();
		if ( init == null ) return;
		Vector ats = init.getAt();
		for (int  j = 0; j < ats.size(); j++) {
			AtModel at = ( AtModel ) ats.elementAt(j);
			SequenceModel seq = at.getSequenceModel();
			if ( seq != null ) {
				String wpID = at.getWaypoint();
				if ( wpID != null ) {
					String objectID = seq.getObject();
					if ( (objectID != null) && (objectID.equals( objectRuntime.id)) ) { 
						WaypointModel wp = seq.getWaypoint( wpID );
						if ( wp != null ) {
							PositionModel pos = wp.getPosition();
							if ( pos != null ) {
								objectRuntime.posX = pos.getX();
								objectRuntime.posY = pos.getY();
								objectRuntime.posZ = pos.getZ();
							}
							PivotModel piv = wp.getPivot();
							if ( piv != null ) {
								objectRuntime.pivX = piv.getX();
								objectRuntime.pivY = piv.getY();
								objectRuntime.pivZ = piv.getZ();
							}
							OrientationModel ori = wp.getOrientation();
							if ( ori != null ) {
								objectRuntime.oriTh = ori.getTheta();
								objectRuntime.oriPh = ori.getPhi();
								objectRuntime.oriPs = ori.getPsi();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	* Helper. Is the parent object EHL object?
	**/
	private boolean isEhlObject( String id ) {
		// Null or empty means no parent. Otherwise the object must exist, since its current mesh
		// is read directly.
		if (( id == null ) || ( id.equals(""))) return false;
		MeshModel mesh = masterModel.getObjects().getObject( id ).getCurrentMesh();
		if ( mesh == null ) return false;
		return mesh instanceof EllipticalHermiteLoftModel;
	}
}
