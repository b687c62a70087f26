/*
 * Adds small sphere marker objects to the master model for each hotspot description, and writes
 * JavaScript that registers them with the viewer. createHotSpotObjects must run before
 * serializeHotSpots, because it fills hotSpotObjects and sets hasPhantoms, and serializeHotSpots
 * reads both by hotspot index. Each hotspot is a Hashtable of string attributes. currentHotSpot
 * holds the one being processed so that getHotSpotValue and getHotSpotFloat can read it. A hotspot
 * whose mouseOver is "true" (or absent) also gets a second, larger phantom sphere with the
 * sensitivity material, linked to its visible sphere through MASTER_OF.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.VertsModel;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HotSpotBuilder {
	/**
	 * Passed as the colour argument when the sensitivity material is created.
	 */
	private String hotspotAppearanceColor = "ffff00";
	public static final String HOTSPOT_DESC = "$$$Hotspot Object";
	
	/**
	 * Fraction of the initial view half-width; the constructor replaces this default with percent
	 * / 100.
	 */
	private float hotspotRadius = 0.02f;		
	
	private U3DExporterLite exporter;
	private MasterModel masterModel;
	private MasterDataSource dataSource;
	private Vector hotSpots;
	/**
	 * One entry per hotspot, in the order of hotSpots: the visible sphere's ID, or "" when its
	 * parent object was not found, so that indices stay aligned.
	 */
	private Vector hotSpotObjects = new Vector();	

	private Hashtable currentHotSpot;	
	
	private String appearanceMaterialName = "matHotspotAppearance";
	private String sensitivityMaterialName = "matHotspotSensitivity";	
	
	/**
	 * Set once any phantom sphere is added; it decides whether the sensitivity material is created
	 * and made transparent.
	 */
	private boolean hasPhantoms = false;
	
	private byte[] textureData;
	
	public HotSpotBuilder(U3DExporterLite exporter,
			              MasterModel masterModel,
			              MasterDataSource mds,
			              Vector hotSpots,
			              float hotspotRadiusInPercents, 
			              byte[] hotspotTexture) {
		this.exporter = exporter;
		this.masterModel = masterModel;
		this.dataSource = mds;		
		this.hotSpots = hotSpots;
		// For example, an input of 2.5 gives 0.025.
		this.hotspotRadius = hotspotRadiusInPercents / 100f;
		this.textureData = hotspotTexture;
	}
	
	public int getHotspotsCount() {
		if (hotSpots == null)
			return 0;
		
		return hotSpots.size();
	}
	
	public void serializeHotSpots(PrintStream js) {
		if (hotSpots == null)
			return;
		
		js.println();

		if (hasPhantoms) {
			js.println("    scene.materials.getByName(\"" + sensitivityMaterialName + "\").opacity = 0.0;");
		}
				
		// The initial radius is computed from the camera. The visible value turns the fraction
		// back into the percent the caller gave.
		js.println("    var HOTSPOT_INITIAL_RADIUS = " + getVisualRadius());
		js.println("    var HOTSPOT_VISIBLE_RADIUS = " + (hotspotRadius * 100.0));
				
		for (int j=0; j<hotSpots.size(); j++) {
			currentHotSpot = (Hashtable)hotSpots.elementAt(j);			
							
			String text = getHotSpotValue("text");
			String mouseOver = getHotSpotValue("mouseOver");
			if (mouseOver == null)
				mouseOver = "true";
						
			// This needs createHotSpotObjects to have run first; otherwise elementAt throws
			// ArrayIndexOutOfBoundsException.
			String hotSpotObject = (String)hotSpotObjects.elementAt(j);				
			
			// Hotspots whose parent object was missing get no sphere and so no script entry.
			if (hotSpotObject.equals(""))
				continue;
			
			js.println("    var temp = new Hotspot();");
			
			js.println("      temp.force = new Array();");			
				
			int forceIndex = 0;
			
			// Every attribute becomes a property of temp, including id, coordinates and radius.
			// Each "force" key takes the next array slot, in Hashtable enumeration order.
			for (Enumeration e = currentHotSpot.keys(); e.hasMoreElements();) {
				String name = (String)e.nextElement(); 
				String value = (String)currentHotSpot.get(name);
				
				String index = "";
				
				if (name.equals("force")) {
					index = "[" + forceIndex + "]";
					forceIndex++;
				}
				else if (name.equals("text")) {
					String
					trimmed = text.trim();					
					
					// Quoted text is treated as rich text and written into temp.richText, and the
					// plain text property is emptied. Unquoted text leaves richText as an empty
					// string.
					if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
						value = "";
						js.println("      temp.richText = new Array();");
						new RichTextWriter(trimmed, "      temp.richText", js, exporter.viewerPropertySerializer).serializeMesonText();
					}		
					else {
						js.println("      temp.richText = \"\";");
					}
				}
								
				// The literal string "null" becomes a JavaScript null rather than a quoted string.
				if (value.equals("null")) {
					js.println("      temp." + U3DExporterLite.validate(name) + index + " = null;");
				}
				else if (name.equals("script")) {
					js.println("      temp." + U3DExporterLite.validate(name) + index + " = " + U3DExporterLite.string(U3DExporterLite.validate(value)) + ";");					
				}
				else {
					js.println("      temp." + U3DExporterLite.validate(name) + index + " = " + U3DExporterLite.string(value) + ";");
				}
			}
				
			js.println("    HOTSPOT[" + U3DExporterLite.string(hotSpotObject) + "] = temp;");							
		
			// With mouseOver "false" no phantom was created, so the visible marker starts hidden.
			if (mouseOver.equals("false")) {
				js.println("    OBJECT[" + U3DExporterLite.string(hotSpotObject) + "].setVisible(false);");			
			}
		}
	}
	
	public void createHotSpotObjects(PrintStream js) {		
		if (hotSpots == null)
			return;
		
		if (hotSpots.size() > 0) {											
			// This one name serves as the material's resource, the classpath resource to load and
			// the data-source key.
			String resourceName = exporter.getProperty("HOTSPOT_TEXTURE");
			
			masterModel.getMaterials().addMaterial(appearanceMaterialName, appearanceMaterialName, resourceName, null);
			masterModel.getMaterials().getMaterial(appearanceMaterialName);
						
			// The texture is read from the classpath only when the constructor was given none. It
			// is read byte by byte into a 100 KB buffer and trimmed to the bytes read. A failure
			// is only logged, leaving textureData null.
			if (textureData == null) {
				try {
					InputStream stream = U3DExporterLite.class.getResourceAsStream(resourceName);
					byte[] buffer = new byte[100*1024];
					int n = 0;
					
					for (int byteRead = stream.read(); byteRead != -1; byteRead = stream.read()) {
						buffer[n++] = (byte)byteRead;
					}
					
					textureData = new byte[n];
					System.arraycopy(buffer, 0, textureData, 0, n);
				}
				catch (Exception e) {
					System.err.println("Exception while reading resource " + resourceName);
				}
			}
			
			String hotspotColor = exporter.getProperty("HOTSPOT_COLOR");
			
			// The texture is recoloured only when HOTSPOT_COLOR contains "RGB"; TextureColorizer
			// parses the rest of the value.
			if (hotspotColor != null && hotspotColor.indexOf("RGB") != -1) {
				String hotspotTransparency = exporter.getProperty("HOTSPOT_TRANSPARENCY");
				TextureColorizer colorizer = new TextureColorizer();
				textureData = colorizer.create(textureData, hotspotColor, hotspotTransparency);	
			}
						
			dataSource.putBytes(resourceName, textureData);
			
			exporter.substitute(resourceName, textureData, "PNG");
		}	
						
		for (int j=0; j<hotSpots.size(); j++) {
			currentHotSpot = (Hashtable)hotSpots.elementAt(j);			
							
			String id = getHotSpotValue("id");
								
			String objectID = getHotSpotValue("object");
			float x = getHotSpotFloat("x");
			float y = getHotSpotFloat("y");
			float z = getHotSpotFloat("z");
			float r = getHotSpotFloat("radius");
			String mouseOver = getHotSpotValue("mouseOver");
			if (mouseOver == null)
				mouseOver = "true";
			
			float visualRadius = getVisualRadius();			
			
			// Keeps the phantom at least as large as the visible sphere. For example, visual 0.5
			// and r 0.3 give r = 0.6.
			if (r < visualRadius)
				r = visualRadius * 1.2f;
								
			// z is negated for both spheres. The phantom is added only if the visible sphere was
			// created, since it needs its ID as master.
			String masterID = addHotSpotObject(js, id, objectID, null, x, y, -z, visualRadius, appearanceMaterialName, false); 			
			
			if (mouseOver.equals("true") && masterID != null) {
				addHotSpotObject(js, id, objectID, masterID, x, y, -z, r, sensitivityMaterialName, true);				
				hasPhantoms = true;
			}
		}
				
		if (hasPhantoms) {												
			masterModel.getMaterials().addMaterial(sensitivityMaterialName, "Hotspot Invisible Material", hotspotAppearanceColor);					
		}		
	}
		
	/**
	 * Looks up the parent as "<parentID>mesh" first and then as parentID. On a miss, a non-phantom
	 * call records "" to keep hotSpotObjects aligned, and the method returns null. Otherwise it
	 * builds a sphere mesh, attaches it as a private child tagged HOTSPOT_DESC and returns the new
	 * object's ID.
	 */
	private String addHotSpotObject(PrintStream js, String id, String parentID, String masterID, float x, float y, float z, float radius, String material, boolean phantom) {		
		ObjectModel parent = masterModel.getObjects().getObject(parentID + "mesh");
		
		if (parent == null) {
			parent = masterModel.getObjects().getObject(parentID);
		}

		if (parent == null) {
			if (!phantom)
				hotSpotObjects.add("");
			
			return null; // parent object not present in model
		}		 
				
		// create sphere
		
		SphereMesh sphere;
		
		if (phantom) {
			sphere = new SphereMesh(7, 6, radius);
		}
		else {
			sphere = new SphereMesh(radius);
		}
		
		Vector group = new Vector();
		// A single face group assigns the material to all of the sphere's faces, starting at face
		// 0.
		group.add(new GroupModel(material, sphere.getFaceCount(), 0));
		
		FacesModel facesModel = new FacesModel(sphere.getCoord(), sphere.getOrd(), group);

		// create hotspot object
		
		ObjectModel hotSpotObject = new ObjectModel(parent, true);
		MeshModel newMesh = new MeshModel(hotSpotObject, new VertsModel(sphere.getVert()), new MapsModel(sphere.getUV()), facesModel, true);

		hotSpotObject.setMesh(newMesh);
		
		hotSpotObject.setPosition(new PositionModel(x, y, z));			
		hotSpotObject.setOrientation(new OrientationModel(45.0f, 45.0f, 0.0f));
		hotSpotObject.setPrivate(true);
		hotSpotObject.setDesc(HOTSPOT_DESC);
		
		parent.addObject(hotSpotObject);
		
		// Only visible spheres go into hotSpotObjects; a phantom is instead mapped to its master
		// in the script.
		if (!phantom) {
			hotSpotObjects.add(hotSpotObject.getID());
		}
		else {
			String phantomID = hotSpotObject.getID();
			js.println("    MASTER_OF[" + U3DExporterLite.string(phantomID) + "] = " +
					U3DExporterLite.string(masterID) + ";");
		}
		
		return hotSpotObject.getID();
	}
	
	private String getHotSpotValue(String name) {
		return (String)currentHotSpot.get(name);
	}
	
	/**
	 * x, y, z and radius must be present and numeric; a missing key makes parseFloat throw
	 * NullPointerException.
	 */
	private float getHotSpotFloat(String name) {
		return Float.parseFloat((String)currentHotSpot.get(name));
	}

	/**
	 * Half-width of the initial view is distance × tan(fov / 2), with fov in degrees, and this is
	 * scaled by hotspotRadius. For example, distance 10, fov 90 and 0.02 give 10 × 1 × 0.02 = 0.2.
	 */
	private float getVisualRadius() {
		float distance = masterModel.getInitialCameraDistance();
		float fov = masterModel.getInitialCameraFOV();
		
		float width = (float)(distance * Math.tan(Math.PI * fov / 2 / 180));
		
		return width * hotspotRadius;
	}
}
