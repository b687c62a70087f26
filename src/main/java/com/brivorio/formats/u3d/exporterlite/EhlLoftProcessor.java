package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Expands Elliptical Hermite Loft extrusions into child objects holding one mesh per segment
 */
public class EhlLoftProcessor {
	
	public static float LENGTH_TO_RADIUS_RATIO = 1f;
	public static float SEGMENTS_COUNT_RATIO = 1f;
	public static float SEGMENTS_AROUND_RATIO = 1f;
	public static boolean EHL_IGNORE_FLATTEN = true;
	public static boolean EHL_MINIMIZE_TWIST = false;
	public static String EHL_TEXTURE = "$$$EHL_TEXTURE.png";
	public static int EHL_TEXTURE_SIZE = 256;
	
	// specifies the angular step in degrees
	private float domeAngleStep = 22.5f;
	private float glowStrength = .2f;
	
	private MasterModel model;
	private float [] vertexCoords;
	private int [] faceIndices;
	private int vertexCount = 0;
	private int texCoordCount = 0;
	private int faceCount = 0;
	private float [] texCoords = new float [2];
	private Hashtable segmentLengths = new Hashtable();
	private Hashtable extensionFlags = new Hashtable();
	private Hashtable ownerFlags = new Hashtable();
	private HashSet reversedIds = new HashSet();
	private ObjectModel lastChecked = null;
	private Hashtable clonedMaterials = new Hashtable();
	private int cloneCounter = 0;
	
    /**
     * Constructor.
     * 
     * @param model
     */
	public EhlLoftProcessor (MasterModel model) {
		this.model = model;
	}
	
	/**
	 * Gets array of segment lengths for the given loft object id
	 * 
	 * @param id
	 * @return
	 */
	public float [] getSegmentLengthArray (String id) {
		// Returns null for ids that perform has not processed.
		return (float []) segmentLengths.get (id);
	}
	
	/**
	 * Determines if the target of this loft carries another elliptical hermite loft
	 */
	public boolean hasExtension (String id) {
		// Only valid for ids that perform has processed; for other ids get returns null and
		// unboxing throws NullPointerException.
		return ((Boolean) extensionFlags.get (id)).booleanValue();
	}

	/**
	 * Determines if the loft was swapped with its target
	 * 
	 * @param id
	 */
	public boolean isReversed (String id) {
		return reversedIds.contains (id);
	}
	
	/**
	 * Recursively traverses object model and expands elliptical hermite loft extrusions to convex hull outlines
	 */
	public void perform () throws CloneNotSupportedException {
		
		ObjectsModel objectsModel = model.getObjects();
		Vector objects = objectsModel.getObject();   // list of object models

		// untwist extension relationships
		if (EHL_MINIMIZE_TWIST) {
			// This must run before the expansion. It restructures the tree and clears
			// extensionFlags, which the expansion then fills again.
			untwistLofts (objects);
		}
		
		this.perform (objects);
		
	}
	
	public void perform (Vector objects) throws CloneNotSupportedException {
		
		if (objects == null || objects.size() == 0)
			return;
		
		// For each object
		for (int i = 0; i < objects.size(); i++) {
			// get object model, traverse it
			ObjectModel om1 = (ObjectModel) objects.elementAt(i);
			
			// Children are expanded before their parent, so the segment objects added to om1 below
			// are not revisited by this traversal.
			this.perform (om1.getObject());
			
			MeshModel meshModel = om1.getCurrentMesh();
			if (meshModel == null || !(meshModel instanceof EllipticalHermiteLoftModel)) {
				continue;
			}

			// This runs for every loft; createTextureImage itself returns early when the name
			// collides.
			if (U3DExporterLite.EHL_TEXTURED) {
				createTextureImage (model);
			}

			// override segment counts
			((EllipticalHermiteLoftModel) meshModel).setSegmentsLong (Math.round (((EllipticalHermiteLoftModel) meshModel).getSegmentsLong() * SEGMENTS_COUNT_RATIO));
			((EllipticalHermiteLoftModel) meshModel).setSegmentsAround (Math.round (((EllipticalHermiteLoftModel) meshModel).getSegmentsAround() * SEGMENTS_AROUND_RATIO));
			
			// The scaled counts were written back into the model, so running perform twice scales
			// them twice. Math.round rounds half up: 3 segments at ratio 0.5 become 2.
			int nSegmentsLong = ((EllipticalHermiteLoftModel) meshModel).getSegmentsLong();
			int nSegmAround = ((EllipticalHermiteLoftModel) meshModel).getSegmentsAround();
			float flatten = ((EllipticalHermiteLoftModel) meshModel).getFlatten();
			float radius = ((EllipticalHermiteLoftModel) meshModel).getRadius();
			// Folding flatten into the radius gives a circular section. For example, radius 2 with
			// flatten 0.5 becomes radius 1.
			if (EHL_IGNORE_FLATTEN) {
				radius = radius * flatten;
				flatten = 1;
			}
			
			// This rebuilds the loft runtime with the overridden counts, so the result holds one
			// length per segment. length[j] below needs at least nSegmentsLong entries.
			float [] length = this.computeSegmentLengths (meshModel, om1.getID(), nSegmentsLong, nSegmAround);
			this.segmentLengths.put (om1.getID(), length);
			extensionFlags.put (om1.getID(), this.targetHasLoft ((EllipticalHermiteLoftModel) meshModel));

			// expand elliptical hermite loft model to convex hull object children
			// For each segment, create object model
			final int nRings = 9;
			// Each ring has nSegmAround vertices. With 8 around this gives 80 vertices (240
			// floats), 8 * 2 * 9 = 144 triangles and 1008 face ints.
			final int nVerts = nSegmAround * (nRings + 1);
			
			String material = ((EllipticalHermiteLoftModel) meshModel).getMaterial();
			
			for (int j = 0; j < nSegmentsLong; j++) {
				
				// create template vertices array
				vertexCoords = new float [nVerts * 3];
				if (U3DExporterLite.EHL_TEXTURED) {
					texCoords = new float [(nSegmAround + 1) * (nRings + 1) * 2];
				}
				vertexCount = 0;
				texCoordCount = 0;
				
				// Ten rings build a capsule along z: the top five climb from z = length[j] to a
				// pole at length[j] + radius, and the bottom five fall from z = 0 to a pole at
				// -radius. At 4 * 22.5 = 90 degrees cos is 0, so the first and last rings collapse
				// to a point. Example: radius 1 and length 5 span z from -1 to 6. v runs from 0 at
				// the top pole to 1 at the bottom pole. Ring order must match addLayerFaces, which
				// joins ring k to ring k + 1.
				addRingVertices (0, nSegmAround, radius, flatten, 4 * domeAngleStep, length[j], true, 0.0f);
				addRingVertices (0, nSegmAround, radius, flatten, 3 * domeAngleStep, length[j], true, 0.05f);
				addRingVertices (0, nSegmAround, radius, flatten, 2 * domeAngleStep, length[j], true, 0.1f);
				addRingVertices (0, nSegmAround, radius, flatten, 1 * domeAngleStep, length[j], true, 0.15f);
				addRingVertices (0, nSegmAround, radius, flatten, 0 * domeAngleStep, length[j], true, 0.2f);
				addRingVertices (0, nSegmAround, radius, flatten, 0 * domeAngleStep, 0, false, 0.8f);
				addRingVertices (0, nSegmAround, radius, flatten, 1 * domeAngleStep, 0, false, 0.85f);
				addRingVertices (0, nSegmAround, radius, flatten, 2 * domeAngleStep, 0, false, 0.9f);
				addRingVertices (0, nSegmAround, radius, flatten, 3 * domeAngleStep, 0, false, 0.95f);
				addRingVertices (0, nSegmAround, radius, flatten, 4 * domeAngleStep, 0, false, 1.0f);
							
				// create template face indices
				
				/* 
				Layer:    Vertex: 
				# 1    0 1 2 3
				# 2    4 5 6 7
				# 3    8 9 10 11
				*/
				int nFace = nSegmAround * 2 * nRings;
				faceIndices = new int [nFace * 7];
				faceCount = 0;
				for (int k = 0; k < nRings; k++) {
					addLayerFaces (k, nSegmAround);
				}
				
				// create new objectModel
				ObjectModel om2 = new ObjectModel (om1);
				
				material = ((EllipticalHermiteLoftModel) meshModel).getMaterial();
				if (U3DExporterLite.EHL_TEXTURED == true) {
					// Only one clone is made per source material id, and later segments and lofts
					// reuse it. cloneCounter keeps the clone ids distinct.
					String newMaterialID = (String) clonedMaterials.get (material);
					if (newMaterialID == null) {
						MaterialsModel materialsModel = model.getMaterials();
						MaterialModel materialModel = model.getMaterials().getMaterial (material);						
						newMaterialID = "clone_" + materialModel.getID() + "_ehl" + cloneCounter;
						cloneCounter++;
						materialsModel.addMaterial (newMaterialID, materialModel.getDesc(), this.EHL_TEXTURE, materialModel);
						materialModel = model.getMaterials().getMaterial (newMaterialID);
						materialModel.setLight (MaterialModel.LIGHT_NONE);
						
						clonedMaterials.put (material, newMaterialID);
					}
					material = newMaterialID;
				}
				
				// create facesmodel 
				Vector groupList = new Vector();
				GroupModel groupModel = new GroupModel (material, nFace, 1);
				groupList.add (groupModel);
				FacesModel faces = new FacesModel (faceIndices, 7, groupList);
				// create meshmodel
				MeshModel meshModel2 = new MeshModel (om2, new VertsModel (vertexCoords), new MapsModel (texCoords), faces, true);
				// add mesh model to objectModel
				om2.setMesh (meshModel2);
				// add id
				String om2ID = om1.getID() + '#' + j;
				// Child ids are the loft id, '#' and the segment index, e.g. "pipe#0", "pipe#1";
				// String plus char concatenates.
				om2.setID (om2ID);
				// add objectModel as child to parent
				om1.addObject (om2);
			}
			
			// material now holds the clone id used by the segments, so the loft itself names the
			// textured clone as well.
			if (U3DExporterLite.EHL_TEXTURED == true) {
				// update material id to clone if applicable
				((EllipticalHermiteLoftModel) meshModel).setMaterial (material);				
			}
		}
	}
	
	/**
	 * Adds ring of points to the vertices list
	 * 
	 * @param rotationModulo
	 * @param nSegmAround
	 * @param radius
	 * @param flatten
	 * @param angle
	 * @param baseZ
	 * @param top
	 * @param v
	 */
	private void addRingVertices (int rotationModulo, int nSegmAround, float radius, float flatten, float angle, float baseZ, boolean top, float v) {
		
		float zFactor = (top ? 1 : -1);

		float height = zFactor * radius * (float) Math.sin (Math.PI * angle / 180);
		float z = baseZ + height;
		
		// start the ring rotationModulo half-steps around
		float step = 2 * (float) Math.PI / nSegmAround;
		// rotationModulo shifts the starting angle by half steps. Every call here passes 0, so
		// vertex j lines up at the same angle on every ring. Example: with 8 around the step is 45
		// degrees, and rotationModulo 1 would start at 22.5.
		float angleRad = (float) rotationModulo * step / 2;
		
		// adjust radius for current dome angle
		float hRadius = radius * (float) Math.cos(Math.PI * angle / 180);

		for (int j = 0; j < nSegmAround; j++) {
			
			float x = hRadius * (float) Math.cos(angleRad);
			// flatten scales only y, giving an elliptical section. With EHL_IGNORE_FLATTEN it is
			// always 1 here.
			float y = hRadius * (float) Math.sin(angleRad) * flatten;

			vertexCoords [3 * vertexCount] = x;
			vertexCoords [3 * vertexCount + 1] = y;
			vertexCoords [3 * vertexCount + 2] = z;

			angleRad += step;
			
			if (U3DExporterLite.EHL_TEXTURED) {
				texCoords [2 * texCoordCount] = (float) j / nSegmAround;
				texCoords [2 * texCoordCount + 1] = v;
				texCoordCount++;
			}

			vertexCount++;
		}
		
		// add last vertex
		if (U3DExporterLite.EHL_TEXTURED) {
			// The seam entry sits one past the ring's last texture coordinate, with u = 1.0. Its v
			// is 0 for rings with baseZ 0 and 1 for the others.
			texCoords [2 * texCoordCount] = 1.0f;
			if (baseZ == 0) {
				texCoords [2 * texCoordCount + 1] = 0;
			} else {
				texCoords [2 * texCoordCount + 1] = 1;
			}
			texCoordCount++;
		}
	}
	
	/**
	 * Adds triangle band elements between rings 
	 * 
	 * @param layer
	 * @param vertexCountAround
	 */
	private void addLayerFaces (int layer, int vertexCountAround) {
		// vertex indices of this ring and the next
		int iv1 = layer * vertexCountAround;
		int ivn1 = (layer + 1) * vertexCountAround;
		
		// texture coordinate indices, one extra per ring for the seam
		int itv1 = layer * (vertexCountAround + 1);
		int itvn1 = (layer + 1) * (vertexCountAround + 1);
		
		// loop around
		for (int j = 0; j < vertexCountAround; j++) {
			
			// The vertex index wraps with modulo, so the last quad closes onto vertex 0 of the
			// ring. The texture index does not wrap; it uses the extra seam entry at position
			// nSegmAround, so u can reach 1.0 without reusing u = 0.
			int iv1j = iv1 + (j + 1) % vertexCountAround;
			int ivn1j = ivn1 + (j + 1) % vertexCountAround;
			
			int itv1j = itv1 + (j + 1);
			int itvn1j = itvn1 + (j + 1);
			
			// quadset, diagonal alternates from layer to layer
			if (layer % 2 == 0) {
				this.addTriangle (iv1 + j, ivn1 + j, iv1j, itv1 + j, itvn1 + j, itv1j);
				this.addTriangle (ivn1 + j, ivn1j, iv1j, itvn1 + j, itvn1j, itv1j);
			} else {
				this.addTriangle (iv1 + j, ivn1 + j, ivn1j, itv1 + j, itvn1 + j, itvn1j);
				this.addTriangle (iv1 + j, ivn1j, iv1j, itv1 + j, itvn1j, itv1j);				
			}
		}
	}
	
	
	/**
	 * Adds three vertex indices to faces array 
	 * 
	 * @param vi1
	 * @param vi2
	 * @param vi3
	 */
	private void addTriangle (int vi1, int vi2, int vi3, int tvi1, int tvi2, int tvi3) {

		// Each face takes 7 ints: three vertex indices, three texture coordinate indices and a
		// trailing 1. Without EHL_TEXTURED the texture slots keep the array's initial zeros.
		faceIndices [7 * faceCount] = vi1; 
		faceIndices [7 * faceCount + 1] = vi2; 
		faceIndices [7 * faceCount + 2] = vi3;
		if (U3DExporterLite.EHL_TEXTURED) {
			faceIndices [7 * faceCount + 3] = tvi1; 
			faceIndices [7 * faceCount + 4] = tvi2; 
			faceIndices [7 * faceCount + 5] = tvi3;
		}
		faceIndices [7 * faceCount + 6] = 1;
		faceCount++;
	}
	
	/**
	 * Finds the segment lengths by updating the loft runtime
	 * 
	 * @param meshModel
	 * @param id
	 * @param segmentsLong
	 * @param segmentsAround
	 * @return
	 */
	private float [] computeSegmentLengths (MeshModel meshModel, String id, int segmentsLong, int segmentsAround) throws CloneNotSupportedException {
		
		SceneRuntime sceneRuntime = model.getSceneRuntime();

		EHLoftRuntime loft = (EHLoftRuntime) findRuntimeById (sceneRuntime.getObjects(), id);

		loft.initEHLoft(loft.target, loft.sourceWeight, loft.targetWeight, segmentsLong, segmentsAround, loft.radius, loft.flatten, loft.texP, loft.texD, loft.material);
		
		int [] tris = loft.tris;
		float [] coords = loft.coords;
		float [] texCoords = null;
		if (loft.texCoords != null)
			texCoords = loft.texCoords [0];

		
		// Buffer sizes come from the arrays before the update: 3 floats per point and 4 ints per
		// triangle.
		int npts = coords.length / 3;
		int order = 4;
		int ntris = tris.length / order;
		
		
		// create geometry buffer to access loft updater
		GeometryBuffer geomBuff = new GeometryBuffer (sceneRuntime, npts, 0, ntris, 0, 3, sceneRuntime.getMaterials(), sceneRuntime.getObjects(), sceneRuntime.getLights());

		// get target object runtime, assign to loft runtime
		String id2 = ((EllipticalHermiteLoftModel) meshModel).getTarget();
		// initEHLoft above receives the target the runtime already held; the target is looked up
		// by id only at this point.
		loft.target = this.findRuntimeById (sceneRuntime.getObjects(), id2);

		// assign world coordinates to geometry buffer
		loft.index = 0;
		// Slot 0 holds the loft's world transform and slot 1 the target's. The index fields set on
		// each runtime must match these slots.
		geomBuff.world4x3 = new float [2][];
		geomBuff.world4x3 [0] = loft.getCurrentScene4x3();
		ObjectRuntime targetRuntime = loft.target;
		loft.target.index = 1;
		geomBuff.world4x3 [1] = loft.target.getCurrentScene4x3();
		       
		// update loft
		loft.update(geomBuff);
		
		
		// Read after update, so the lengths reflect the current loft and target transforms.
		return loft.segmentLength;		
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
		// wins, and null means no object has the id.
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

	
	/**
	 * Determines if the target of the given loft, or one of its children, is an elliptical hermite loft 
	 * @param loft
	 * @return
	 */
	private Boolean targetHasLoft (EllipticalHermiteLoftModel loft) {

		// get attached object id
		String id = loft.getTarget();
		
		// The target id must exist in the objects model. Only the target and its direct children
		// are checked, not deeper descendants. lastChecked ends on the object holding the loft, or
		// null when none is found; markExtensionLofts reads it right after this call.
		ObjectModel om = model.getObjects().getObject (id);
		MeshModel mesh = om.getCurrentMesh();
		this.lastChecked = om;
		if (mesh instanceof EllipticalHermiteLoftModel) {
			return new Boolean (true);
		}

		// scan children, search for ehl
		Vector children = om.getObject();
		if (children == null)
			return new Boolean (false);
		for (int j = 0; j < children.size(); j++) {
			om = (ObjectModel) children.elementAt (j);
			mesh = om.getCurrentMesh();	
			this.lastChecked = om;
			if (mesh instanceof EllipticalHermiteLoftModel) {
				return new Boolean (true);
			}
		}
		
		this.lastChecked = null;
		return new Boolean (false);
	}
	
    public static void createTextureImage (MasterModel model) {

    	MasterDataSource mds = model.getDataSource();
    	
    	String name = EHL_TEXTURE;
    	// Does nothing when the data source's checkCollision reports the texture name.
    	if (mds.checkCollision (name))
    		return;
    	
    	int [] pix = new int [EHL_TEXTURE_SIZE * EHL_TEXTURE_SIZE];
    	BufferedImage im = new BufferedImage (EHL_TEXTURE_SIZE, EHL_TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);

    	float backLighting = 0.4f;

    	// create the first row
		for (int i = 0; i < EHL_TEXTURE_SIZE; i++) {

			// create cosine bumps on the s axis
			float ramp = (1 - backLighting) / 2;
			// Two cosine periods span the width, ranging from backLighting to 1. i = 0 gives 1.0
			// (255), i = SIZE / 4 gives about 0.4 (about 102), and i = SIZE / 2 gives 255 again.
			// The clamps keep the value within 0..255.
			float bump = backLighting + ramp + ramp * (float) Math.cos (4 * Math.PI * i / EHL_TEXTURE_SIZE);
			int bump8bit = (int) (255 * bump);
			if (bump8bit > 255)
				bump8bit = 255;
			if (bump8bit < 0)
				bump8bit = 0;
			
			// Opaque gray: alpha 0xFF and the same 8-bit value in red, green and blue.
			pix [i] = 0xFF000000 | (bump8bit) << 16 | (bump8bit) << 8 | (bump8bit);
		}

		for (int i = 1; i < EHL_TEXTURE_SIZE; i++) {

			int offset = i * EHL_TEXTURE_SIZE;
			// Every row copies row 0, so the image varies only along u.
			System.arraycopy (pix, 0, pix, offset, EHL_TEXTURE_SIZE);
		}
    	
		// encode as array of bytes
	    im.setRGB (0, 0, EHL_TEXTURE_SIZE, EHL_TEXTURE_SIZE, pix, 0, EHL_TEXTURE_SIZE);
    	PngEncoder png = new PngEncoder (im, true);
		png.setCompressionLevel(9);
	    byte[] imageBytes = png.pngEncode (true);
	    
	    // inject data into master data source
		mds.putBytes (name, imageBytes);
    }

    /**
     * Detaches extension elliptical hermite loft extrusions and attaches them to the target instead
     * 
     * @param objects
     */
    private void untwistLofts (Vector objects) {

    	// Fills extensionFlags and ownerFlags for the whole tree before any swap, so the tests
    	// below see the tree as it was.
    	this.markExtensionLofts (objects);
    	
    	Enumeration keys = extensionFlags.keys();
    	while (keys.hasMoreElements()) {
    		
    		String id = (String) keys.nextElement();
    		Boolean isExtension = (Boolean) extensionFlags.get (id);
    		// has sub-extension
    		if (isExtension) {
    			// isn't extension (hasn't parent)
    			isExtension = (Boolean) ownerFlags.get (id);
    			// A loft is swapped only when its target carries a loft and no other loft's check
    			// found it, which makes it the head of a chain.
    			if (isExtension == null) {
    				this.swapLoftWithTarget (id);
    			}
    		}
    	}
    	
    	// Cleared so that perform recomputes the flags on the restructured tree.
    	this.extensionFlags.clear();
    }
            
    /**
     * Discovers extension elliptical hermite lofts 
     * 
     * @param objects
     */
    private void markExtensionLofts (Vector objects) {

		if (objects == null)
			return;
		
		for (int j = 0; j < objects.size(); j++) {
			
			ObjectModel objectModel = (ObjectModel) objects.elementAt (j);
			
			MeshModel mesh = objectModel.getCurrentMesh();
			if (mesh != null) {
				if (mesh instanceof EllipticalHermiteLoftModel) {
	    			// for each targeting ehl, make sure it doesn't itself have an ehl attached 
	    			Boolean isExtension = this.targetHasLoft ((EllipticalHermiteLoftModel) mesh);
	    			this.extensionFlags.put (objectModel.getID(), isExtension);
	    			if (isExtension) {
	    				// Marks the object holding the found loft, which keeps it from being
	    				// swapped as a chain head.
	    				this.ownerFlags.put (this.lastChecked.getID(), new Boolean (true));
	    			}
	    		}
			}
    		this.markExtensionLofts (objectModel.getObject());
    	}
    }
    
    
    /**
     * For non-terminal lofts, maps target onto ehl and assigns loft to dome.
     * 
     * @param objectID
     */
    private void swapLoftWithTarget (String objectID) {
    	
    	// get originating objectModel
    	ObjectModel loftO = model.getObjects().getObject (objectID);
    	// get parent ObjectModel 
    	ObjectModel parentO = loftO.getParentObject();
    	// get loft from objectModel
    	EllipticalHermiteLoftModel loft = (EllipticalHermiteLoftModel) loftO.getCurrentMesh();
    	// get target from ehl
    	ObjectModel targetO = model.getObjects().getObject (loft.getTarget());
    	
    	// create new baseObjectModel from 
    	ObjectModel emptyO = new ObjectModel (parentO);
    	
    	// assign dertivative of loftObjectModel transform to empty objectModel (flip + align to target)
    	// copy the loft position
    	emptyO.setPosition (loftO.getPosition());
    	// flip the theta and phi values
    	float theta = loftO.getOrientation().getTheta();
    	float phi = loftO.getOrientation().getPhi();
    	float psi = loftO.getOrientation().getPsi();
    	// Turns theta by 180 while keeping it within -180..180: 30 becomes -150 and -30 becomes
    	// 150. Phi is negated below.
    	if (theta >= 0) {
    		theta = theta - 180;
    	} else {
    		theta = theta + 180;
     	}
    	phi = -phi;
    	emptyO.setOrientation (new OrientationModel (theta, phi, psi));
    	
    	// remove loft objectModel from its parent
    	parentO.removeObject (loftO);
    	// add empty objectModel to parent objectModel
    	parentO.addObject (emptyO);
    	
    	// invert target model transform, apply
    	float thetaTarget = targetO.getOrientation().getTheta();
    	float phiTarget = targetO.getOrientation().getPhi();
    	float psiTarget = targetO.getOrientation().getPsi();
    	if (thetaTarget >= 0) {
    		thetaTarget = thetaTarget - 180;
    	} else {
    		thetaTarget = thetaTarget + 180;
     	}
    	// Unlike on the empty object, psi is negated here too. The loft is then placed at the
    	// origin of its former target.
    	loftO.setOrientation (new OrientationModel (thetaTarget, -phiTarget, -psiTarget));
    	// set loft object position to the origin
    	loftO.setPosition (new PositionModel (0, 0, 0));
    	
    	// set loft target link to empty objectModel
    	loft.setTarget (emptyO.getID());

    	// linearly invert source / target weights
    	float tmp = loft.getTargetWeight();
    	// The ends are reversed, so the source and target weights trade places.
    	loft.setTargetWeight (loft.getSourceWeight());
    	loft.setSourceWeight (tmp);

    	// attach loft object to its former target
    	targetO.getParentObject();
    	// The loft becomes a child of its former target and points at the empty object standing
    	// where it used to be.
    	targetO.addObject (loftO);
    	
    	// add objectID to reversedSet
    	this.reversedIds.add (loftO.getID());
    	
    	model.setDirty();
    	model.getObjects().setChildrenDirty();   	
    }
    
    
    /**
     * Returns a modified color value with raised brightness for dark colors. 
     * 
     * @param hex
     * @return
     */
    private String enhanceColorHex (int hex) {

    	// >> binds tighter than &, so each line extracts one byte.
    	int red = hex >> 16 & 0xFF;
    	int green = hex >> 8 & 0xFF;
    	int blue = hex >> 0 & 0xFF;

    	// reduce scale to 0.0 - 1.0
    	float red01 = (float) red / 255;
    	float green01 = (float) green / 255;
    	float blue01 = (float) blue / 255;

    	// convert to YUV
		float luma = .299f * red01 + .587f * green01 + .114f * blue01;
		float cU = -.16875f * red01 - .33126f * green01 + .5f * blue01;
		float cV = .5f * red01 - .41869f * green01 - .08131f * blue01;
		
		// enhance luma
		luma = (float) (luma + glowStrength * Math.exp (-10 * luma));

		// convert back to r g b
		red01 = luma + 1.402f * cV;
		green01 = luma - 0.34413f * cU - 0.71414f * cV;
		blue01 = luma + 1.772f * cU;
		
		// update color registers, convert back to 8-bit
		red = (int) (red01 * 255);
    	if (red > 255)
    		red = 255;
    	if (red < 0)
    		red = 0;  	

    	green = (int) (green01 * 255);
    	if (green > 255)
    		green = 255;
    	if (green < 0)
    		green = 0;  	

    	blue = (int) (blue01 * 255);
    	if (blue > 255)
    		blue = 255;
    	if (blue < 0)
    		blue = 0;  	

    	hex = (red << 16) | (green << 8) | blue;

    	// No leading zeros are kept: 0x0000FF yields "ff".
    	return Integer.toHexString (hex);
    }
    
    public static void printMaterials (MasterModel model) {

    	Vector materials = model.getMaterials().getMaterial();   // list of material models

    	for (int j = 0; j < materials.size(); j++) {
    		
    		MaterialModel mat = (MaterialModel) materials.elementAt (j);
    		
    		System.out.println(mat.getID() + " " + mat.getImage());
    	}
    }

    
}
