package com.brivorio.compress;

import com.brivorio.compress.image.ImageEntry;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * SerializeRuntime creates a serialized jar file version
 * of a model for execution by Meson.
 */
public class SerializeRuntime
{
	private final String nullToken = "null";
	private final boolean defaultFlag = false;
	private final boolean legacyFlag = false;

	private String sceneId;
	private final String sceneQName;
	private final String sceneName;
	private final String scenePrefix;
	private MasterModel masterModel;
	private MasterDataSource dataSource;
	private SceneRuntime sceneRuntime;

	private ZipOutputStream zipOut;				// Zip output stream
	private ZipOutputStream masterZip;			// Nested zip stream for master.txt file
	private ByteArrayOutputStream innerJarBytes;// Buffer for masterZip when it is nested in zipOut
	private ByteArrayOutputStream masterBuffer = new ByteArrayOutputStream();	// Buffer for master.txt
	private PrintWriter out = new PrintWriter(masterBuffer);

	private Hashtable lightNames = new Hashtable();	// Light name mapper
	private HashSet writtenNames = new HashSet();	// Set of filenames written so far (avoids duplication)
	private int materialCounter = 0;				// Unique material serial number
	private Vector topMaterialNames = new Vector(); // Top-level materials, ordered
	private Vector materialIDs = new Vector();		// Top-level materials, ordered by ID
	private Vector materialTextured = new Vector();	// Top-level materials, ordered by ID -
	// True if the material has any textures
	private Hashtable materialQNames = new Hashtable(); // All materials, name by material ID
	private int objectCounter = 0;					// Unique object serial number
	private Vector objectNames = new Vector();		// Top-level objects, ordered
	private Hashtable objectQNames = new Hashtable();   // ObjectRuntime objects, named by .id
	private int scriptCounter = 0;					// Unique script serial number
	private Vector scriptNames = new Vector();		// Top-level scripts, ordered
	private Hashtable scriptQNames = new Hashtable();   // ScriptRuntime objects to their names
	private Hashtable scriptMesonIDs = new Hashtable(); // Script IDs to Meson IDs
	private String initScriptName;					// Name of initscript
	private int sequenceCounter = 0;				// Unique sequence serial number
	private Vector sequenceList = new Vector();		// Sequence list, ordered
	private Hashtable sequenceQNames = new Hashtable(); // SequenceRuntime objects to their names
	private int viewCounter = 0;					// Unique view serial number
	private Vector viewList = new Vector();			// View list, ordered
	private Hashtable viewQNames = new Hashtable(); // ViewRuntime objects to their names
	private Hashtable substitutions = new Hashtable();// Map of (String imageFileName) => (Vector of dataBlocks)
	private Vector pendingBlocks = new Vector();	// List of dataBlocks

	private ScriptRuntime customInitScript;			// custom init script
	private ScriptRuntime[] customScripts;			// customizable scripts

	private HashSet excludedIDs = new HashSet();		// IDs of objects excluded from export

	private HashSet usedMaterialIDs = new HashSet();  // Union of IDs of all materials used by all geography.

	private Hashtable binaryMeshes = new Hashtable();	// <String uniqueName, byte[] mesh>

	// mapping from upper-case image name to mat id
	private Hashtable sharedImageMaterials = new Hashtable();

	private int serializeMode = 1;
	private boolean highDefinition = false;

	private Properties textureProps = new Properties();
	
	private int uniqueNameCounter = 0;

	/**
	 * Create a serializer.
	 */
	public SerializeRuntime(MasterModel masterModel)
	{
		this(masterModel, false);
	}

	/**
	 * Create a serializer.
	 */
	public SerializeRuntime(MasterModel masterModel, boolean HIGH_DEFINITION_MODEL)
	{
		this.masterModel = masterModel;
		this.highDefinition = HIGH_DEFINITION_MODEL;
		dataSource = masterModel.getDataSource();
		sceneRuntime = masterModel.getSceneRuntime();

		this.sceneId = masterModel.getID();
		if (sceneId == null) {
			// Without a model ID, a hex seconds value is used. It is fixed once here, and every
			// generated name for this scene derives from it.
			sceneId = Long.toHexString(System.currentTimeMillis()/1000 - (11680*24L*60L*60L));
		}

		sceneQName = "SceneRT.Scene_" + sceneId;
		sceneName = "Scene_" + sceneId;
		scenePrefix = sceneQName + ".";

		// High Definition Model
		if (HIGH_DEFINITION_MODEL) {
			// Printed in the constructor, so this is the first line of master.txt.
			out.println("@(Meson.currentDataSource~.scene)~.largeFormat=true");
		}

		// Not for HD.
		if (!HIGH_DEFINITION_MODEL)
			innerJarBytes = new ByteArrayOutputStream(400*1024);
	}

	/**
	 * Customize initscript and scripts.
	 */
	public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts)
	{
		customInitScript = initScript;
		customScripts = scripts;
	}

	private final boolean isCanceled(IntervalProgressListener progressListener) {
		return progressListener != null && progressListener.isInterrupted();
	}

	public void setTextureProperty(String image, String prop, String value) {
		textureProps.put(image + "." + prop, value);
	}
	
	/**
	 * Serialize the whole runtime, and then write it to the
	 * output stream.
	 */
	public void serialize(OutputStream outStream) throws IOException
	{
		serialize(outStream, null, 1);
	}

	public void serialize(OutputStream outStream, IntervalProgressListener progressListener)
	  throws IOException
	{
		serialize(outStream, progressListener, 1);
	}

	public void serialize(OutputStream outStream, IntervalProgressListener progressListener, int mode)
	  throws IOException
	{
		this.serializeMode = mode;
		
		// In high-definition mode, or with mode 0, master entries go straight into outStream.
		// Otherwise the master jar is built in memory and later stored as a deflated inner.jar in
		// an outer zip at level 9. Inner entries are STORED, so compression happens only in the
		// outer layer.
		if (highDefinition || mode == 0) { // no compression?
			this.masterZip = new ZipOutputStream(outStream);
		} else {
			zipOut = new ZipOutputStream(outStream);
			zipOut.setLevel(9);
			masterZip = new ZipOutputStream(innerJarBytes);
		}

		// Collect the materials used by all geography, recursively
		writeObjectList(masterModel.getObjects().getObject());

		// Write TextureProps - keys are of the form 'image.property'
		if (highDefinition) {
			writeTextureProps();			
		}
		
		// write out the lights
		writeLights(sceneRuntime.getLights());

		// write out the main materials list, including their
		// alternate materials, recursively.
		topMaterialNames = writeMaterials(sceneRuntime.getMaterials(), true);

		// write out all objects, recursively.
		if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");
		// Objects must be named before scripts. Sequences resolve object references through
		// objectQNames, and an unnamed object would print as null.
		objectNames = writeObjectTree(null, sceneRuntime.getObjects(), progressListener);

		if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");

		// write out all scripts
		scriptNames = writeScripts(
				customInitScript != null ? customInitScript : sceneRuntime.getInitScript(),
				customScripts != null ? customScripts : sceneRuntime.getScripts());

		if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");

		// last pass: write out the initializer for the whole scene

		writeSceneInit();

		// High Definition
		if (highDefinition) {
			// In high-definition mode, the extra substitute blocks precede master.txt in the jar.
			// Otherwise they follow it.
			writePendingBlocks();
		}

		// finish up.
		out.close();
		writeZipEntry(masterZip, ZipOutputStream.STORED, "master.txt", masterBuffer.toByteArray());   
		if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");

		if (!highDefinition) {
			writePendingBlocks();
		}

		// Closing writes the zip directory, so innerJarBytes is complete only after this. In
		// direct mode it also closes outStream.
		masterZip.close();

		if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");

		// This condition must mirror the one that created zipOut; in the other modes zipOut is
		// null.
		if (!highDefinition && mode != 0) { // wrap the master jar into a compressed outer jar
			writeZipEntry(zipOut, ZipOutputStream.DEFLATED, "inner.jar", innerJarBytes.toByteArray());
			zipOut.close();
		}
	}

	/**
	 * Get the Hashtable of fully qualified names for the exported
	 * model's geographical objects, keyed by object ID.
	 */
	public Hashtable getObjectQNames()
	{
		return objectQNames;
	}

	/**
	 * Get the Hashtable of MesonIDs for the exported
	 * model's scripts.
	 */
	public Hashtable getScriptMesonIDs()
	{
		return scriptMesonIDs;
	}
	
	/**
	 * Get the fully qualified name of the scene in the
	 * exported model.
	 */
	public String getSceneQName()
	{
		return sceneQName;
	}

	/**
	 * Get fully qualified name for an object's exported value,
	 * or null if the object has not been named yet.
	 */
	public String getObjectQName(String obj)
	{
		if (obj == null) return null;
		return (String)objectQNames.get(obj);
	}

	/**
	 * Get fully qualified name for an object's exported value,
	 * creating one if needed.
	 */
	public String getObjectQName(ObjectRuntime obj)
	{
		if (obj == null) return null;
		String name = (String)objectQNames.get(obj.id);
		if (name == null) {
			// Loft objects get a different prefix, but they share one counter with other objects.
			// A loft target can be named here before it is written, and it keeps that name.
			name = obj instanceof EHLoftRuntime ? "EHLoftRT" : "ObjectRT";
			name = name + ".Obj_" + sceneId + "_" + objectCounter++;
			objectQNames.put(obj.id, name);
		}
		return name;
	}

	/**
	 * Get Meson ID for a script
	 */
	public String getScriptMesonID(String scriptID)
	{
		if (scriptID == null) return null;
		return (String)scriptMesonIDs.get(scriptID);
	}

	/**
	 * Get the Hashtable of sequence names for the exported model.
	 */
	public Hashtable getSequences()
	{
		return sequenceQNames;
	}

	/**
	 * Substitute the specified filename(appearance) with another
	 * image, leaving out the original bitmap and including the 
	 * substitute.
	 *
	 * @param name The filename(appearance) to be replaced
	 * @param dataBlocks A set of zip blocks; first block is
	 * assigned to the appearance. Sub-sequent blocks will be
	 * stored with their specified filenames. Names are
	 * case-insensitive!
	 */
	public void substitute(String name, Vector dataBlocks)
	{
		// Keys are stored upper-case, so later lookups ignore case.
		substitutions.put(name.toUpperCase(), dataBlocks);
	}

	/**
	 * Returns true if the specified filename has been substituted
	 * through a call to substitute(). Substitutions are case-insensitive!
	 */
	public boolean isSubstituted(String name)
	{
		return substitutions.get(name.toUpperCase()) != null;
	}

	/**
	 * Exclude an object, on the basis of its ID, from
	 * export
	 */
	public void excludeObject(String objectID)
	{
		excludedIDs.add(objectID);
	}

	/**
	 * Write a file into the 'master text file' jar
	 */
	private void writeMasterEntry(String name, byte[] bytes) throws IOException
	{
		writeZipEntry(masterZip, ZipOutputStream.STORED, name, bytes);
	}

	private void writeZipEntry(ZipOutputStream zout, int method,
	  String name, byte[] bytes) throws IOException
	{
		if (bytes == null) return;

		// writtenNames is shared by both zip layers. The first write of a name wins, and later
		// writes of the same name are only reported on stderr.
		if (!writtenNames.add(name)) {
		  System.err.println("Skipping duplicate write of " + name);
		  return;
		}
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
		// ZipOutputStream throws. For a DEFLATED entry, -1 lets the stream fill in the compressed
		// size.
		entry.setMethod(method);
		entry.setSize(bytes.length);
		if (method==ZipOutputStream.DEFLATED) entry.setCompressedSize(-1);
		else entry.setCompressedSize(bytes.length);

		CRC32 crc = new CRC32();
		crc.update(bytes);
		entry.setCrc(crc.getValue());

		zout.putNextEntry(entry);
		zout.write(bytes, 0, bytes.length);
		zout.closeEntry();
	}

	/**
	 * Write TextureProps to the master jar
	 */
	private void writeTextureProps() throws IOException
	{
		if (textureProps.size() == 0) return;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bas);
		// At most 8192 properties fit in this array. Keys are sorted so texture.props comes out in
		// a stable order.
		String[] keys = new String[8192];
		int n = 0;
		for (Enumeration en = textureProps.keys(); en.hasMoreElements();)
			keys[n++] = (String)en.nextElement();
		Arrays.sort(keys, 0, n);
		for (int j=0; j<n; ++j) {
			String value = (String)textureProps.get(keys[j]);
			writer.println(keys[j] + "=" + value);
		}
		writer.close();
		writeMasterEntry("texture.props", bas.toByteArray());
	}
	
	private void writeLights(LightRuntime[] lights)
	{
		if (lights == null) return;

		for (int j=0; j<lights.length; ++j) {
			LightRuntime light = lights[j];
			if (light == null) continue;
			String lightName;
			if (light.isDirectional) {
				lightName = "DirectLightRT.Light_" + sceneId + "_" + j;
				out.println(lightName + ".init(["
				  + light.intensity + "," + light.x + ","
				  + light.y + "," + light.z + "])");
			} else {
				lightName = "AmbientLightRT.Light_" + sceneId + "_" + j;
				out.println(lightName + ".init(["
				  + light.intensity + "])");
			}
			// Lights are keyed by their runtime object. initLights later lists them in Hashtable
			// order, not array order. A null slot leaves a gap in the index-based names.
			lightNames.put(light, lightName);
		}
	}

	/**
	 * Returns a vector of material names, and
	 * populates the materials' files in the output stream.
	 * "primary" is true for the top-level materials,
	 * not for alternates.
	 */
	private Vector writeMaterials(MaterialRuntime[] materials, boolean primary) throws IOException
	{
		Vector materialNames = new Vector(); // return
		Vector alternateMaterials = null;
		for (int j=0; j<materials.length; ++j) {
			MaterialRuntime material = materials[j];	
			if (material == null) continue;

			if (material.alternateMaterials!=null && material.alternateMaterials.length>0) {
				// Alternates are written first, so their init lines precede the material that
				// names them.
				alternateMaterials = writeMaterials(material.alternateMaterials, false); // recursive!
			} else alternateMaterials = null;

			// At this point, we write the alt materials before the original so that
			// they are java initialized when needed.
			String materialName = "MaterialRT.Mat_" + sceneId + "_" + materialCounter++;
			materialQNames.put(material.id, materialName);
			// A bitmap missing from the data source is dropped, and the material becomes mid-gray.
			// Later steps then treat it as untextured.
			if (material.image != null && dataSource.getBytes(material.image) == null) {
				// Bitmap not found: drop it and fall back to gray
				material.image = null;
				material.color = 0xFF808080;
			}
			out.print(materialName + ".init([" + quoteString(material.id) + ",");
			writeHexInt(material.color);
			out.print("," + quoteTextureName(material.image) + ","
			  + "0"
			  + "," + material.backface + ","
			  + material.light + ","
			  + material.composite + ","
			  );
			writeNameArray(alternateMaterials, true);
			writeIntArrayFormatted(material.getCurve(), true, true);
			String swapMaterial = material.getCurrentMaterial().id;
			// null means the current material is the material itself.
			if (swapMaterial.equals(material.id)) swapMaterial = null;
			out.println("" + material.alpha + "," + quoteString(swapMaterial) + "])");

			if (material.light != 0) out.println("Meson.version>1.0?" + materialName + ".init2(["
				+ material.ambient + "," + material.diffuse
				+ "," + material.specular + "," + material.glossiness
				+ "," + material.chrome + "])");

			if (!material.wrapU || !material.wrapV) out.println("Meson.version>1.1?" + materialName + ".initWrap(["
				+ material.wrapU + "," + material.wrapV + "])");

			if (material.image!=null) {
				// check this image has already been used by other material
				String sharedImageMatID = (String) sharedImageMaterials.get(material.image.toUpperCase());
				if (sharedImageMatID != null) {
					//fully qualify material name
					String sharedMat = "Texture." + sceneName + "_" + sharedImageMatID;
					out.println("\"MaterialTextureMapping." + sceneName + "_" + material.id + ".texture\"=\"" + sharedMat + "\"");
				} else {
					// Write image properties
					ImagesModel imagesModel = masterModel.getImages();
					ImageModel imageModel = imagesModel.getImage(material.image);
					if (imageModel != null) {
						WebModel webModel = imageModel.getWebModel();
						if (webModel != null) {
							out.println("\"Texture." + sceneName + "_" + material.id + "\"<<");
							if (highDefinition) {
								out.println(".depth=32; ");
							} else {
								out.println(".depth=" + webModel.getBitDepth() + "; ");
								if (webModel.getBitDepth() == 16) {
									out.println(".dither=" + webModel.getDither() + "; ");
								}
							}
							out.println(".blur=" + webModel.getBlur() + ";");
							out.println(".mipmap=" + webModel.getMipmap() + ";");
							out.println(">>");
						}
					}
				}
			}
			materialNames.add(materialName);
			// materialIDs and materialTextured stay parallel, and hold top-level materials only.
			// writeMeshData indexes both by the same position.
			if (primary) {
				materialIDs.add(material.id);
				materialTextured.add(material.numTextures > 0 ? Boolean.TRUE : Boolean.FALSE);
			}

			// only write out images not used before!
			if (material.image!=null && sharedImageMaterials.get(material.image.toUpperCase())==null) {
				writeImage(material.image);
				sharedImageMaterials.put(material.image.toUpperCase(), material.id);
			}
		}
		return materialNames;
	}

	/**
	 * Walk the object list, in order to collect the used materials of all geography.
	 */
	private void writeObjectList(Vector objects)
	{
		if (objects == null) return;
		for (int j=0; j<objects.size(); ++j) {
			ObjectModel objectModel = (ObjectModel)objects.elementAt(j);
			// Ignore objects which are excluded:
			if (excludedIDs.contains(objectModel.getID())) continue;

			MeshModel mesh = objectModel.getCurrentMesh();
			if (mesh != null) {
				if (mesh instanceof EllipticalHermiteLoftModel) {
					usedMaterialIDs.add(((EllipticalHermiteLoftModel)mesh).getMaterial());
				} else {
					FacesModel facesModel = mesh.getFaces();
					if (facesModel == null) continue;
					Vector group =  facesModel.getGroup();
					for (int k=0;k<group.size();++k) {
						 GroupModel grModel = (GroupModel) group.elementAt(k);
						 String materialID = grModel.getMaterial();
						 usedMaterialIDs.add(materialID);
					}
				}
			}
			// Now recurse on children of object
			writeObjectList(objectModel.getObject());
		}
	}

	/**
	 * Write an image, or its substitute, into the 'master text file' jar
	 */
	private void writeImage(String imageName) throws IOException
	{
		Vector dataBlocks = (Vector)substitutions.get(imageName.toUpperCase());
		if (dataBlocks == null) {
			byte[] imageBytes = dataSource.getBytes(imageName);
			writeMasterEntry(imageName, imageBytes);
		} else {
			// Do not write appearance directly, look for substitution
			ImageEntry entry = (ImageEntry)dataBlocks.firstElement(); // substitute
			// The first substitute block stands in for the image under its own file name. The rest
			// are deferred to writePendingBlocks.
			writeZipEntry(masterZip, ZipOutputStream.STORED,
			  entry.fileName, entry.data);
			// Add remaining blocks to pending list for future processing
			for (int j=1; j<dataBlocks.size(); ++j) {
				pendingBlocks.addElement(dataBlocks.elementAt(j));
			}
		}
	}

	private void writePendingBlocks() throws IOException
	{
		if (pendingBlocks.size() == 0) return;
		ImageEntry[] ps = new ImageEntry[pendingBlocks.size()];
		pendingBlocks.copyInto(ps);
		// Blocks are sorted by ascending order. Arrays.sort on objects is stable, so equal orders
		// keep the order they were queued in.
		Arrays.sort(ps, new Comparator()
		{
			public int compare(Object first, Object second)
			{
				int na = ((ImageEntry)first).order;
				int nb = ((ImageEntry)second).order;
				if (na < nb) return -1;
				if (na == nb) return 0;
				return 1;
			}

			public boolean equals(Object first, Object second)
			{
				int na = ((ImageEntry)first).order;
				int nb = ((ImageEntry)second).order;
				return na == nb;
			}
		});

		for (int j=0; j<ps.length; ++j) {
			writeZipEntry(masterZip, ZipOutputStream.STORED,
			  ps[j].fileName, ps[j].data);
		}
	}

	/**
	 * @return the number of objects+subobjects
	 */
	private int countObjects(ObjectRuntime[] objects)
	{
		if (objects == null) return 0;
		int num = objects.length;
		for (int i=0; i<objects.length; ++i) {
			num += countObjects(objects[i].children);
		}
		return num;
	}

	private Vector writeObjectTree(String parent, ObjectRuntime[] objects, IntervalProgressListener progressListener)
	  throws IOException
	{  
		int totalNumObjects = countObjects(objects);
		int[] completedSoFar = new int[1];
		if (progressListener != null) {
			// The range ends at total-1, matching completion values that count up from 1.
			progressListener.start(
			  Translator.get(SerializeRuntime.class, "prgSerializingObjects"),
			  0.0, totalNumObjects-1);
		}
		
	  return writeObjectNodes(parent, objects, progressListener, completedSoFar);
	}
	
	private String floatToken(float value)
	{
		// NaN uses the same _N token that writeFloatArray emits. Infinities are not mapped here.
		return Float.isNaN(value)? "_N" : Float.toString(value);
	}
	
	private Vector writeObjectNodes(String parent, ObjectRuntime[] objects, IntervalProgressListener progressListener, int[] completedSoFar)
	  throws IOException
	{
		Vector objectNames = new Vector();
		Vector children = new Vector();
		for (int j=0; j<objects.length; ++j) {
			if (isCanceled(progressListener)) throw new RuntimeException("Canceled!");
			ObjectRuntime object = objects[j];
			if (object == null) continue;
			String objectName = null;
			if (!excludedIDs.contains(object.id)) {
				objectName = getObjectQName(object);
				out.print(objectName + ".init(["
				  + quoteString(object.id)
				  + "," + (parent==null?nullToken:parent+".javaObject")
				  + "," + object.posX + "," + object.posY
				  + "," + object.posZ
				  + "," + object.oriTh
				  + "," + object.oriPh
				  + "," + object.oriPs
				  + "," + object.pivX
				  + "," + object.pivY
				  + "," + object.pivZ
					+ "," + floatToken(object.alpha)
				  + "])");
				out.println();
				if (object.billboardMode != 0) {
					out.println("Meson.version>1.0?" + objectName + ".setBillboard(" + object.billboardMode + ")");
				}
				if (!object.castShadow) {
					out.println("Meson.version>1.0?" + objectName + ".setCastShadow(false)");
				}
				objectNames.add(objectName);
				if (object instanceof EHLoftRuntime) {
					EHLoftRuntime ehl = (EHLoftRuntime)object;
					out.println(
					  "Meson.version>1.0?"
					  + objectName + ".initEHLoft(["
					  + getObjectQName(ehl.target)+".javaObject,"
					  + ehl.sourceWeight+ ","
					  + ehl.targetWeight + ","
					  + ehl.segmentsLong + ","
					  + ehl.segmentsAround + ","
					  + ehl.radius + ","
					  + ehl.flatten + ","
					  + ehl.texP + ","
					  + ehl.texD + ","
					  + materialQNames.get(ehl.material.id)+".javaObject])");
				} else {
					writeMeshData(object, objectName);					
				}
			}
			// Write out all children
			if (object.children != null && object.children.length > 0) {
				// Pass the nearest non-excluded ancestor as parent. For an excluded object at the
				// top level, this is null.
				children = writeObjectNodes(objectName != null ? objectName : parent, object.children, progressListener, completedSoFar);
			}
			if (!excludedIDs.contains(object.id)) {
				if (children.size() > 0) {
					out.print(objectName + ".initChildren([");
					writeNameArray(children, false);
					out.println("])");
					// The children vector is reused across siblings, so it is emptied after each
					// use.
					children.removeAllElements();
				}
			} else {
				// Excluded object: keep its children at this level
				for (int k=0; k<children.size(); k++) {
					if (!objectNames.contains(children.elementAt(k)))
						objectNames.add(children.elementAt(k));
				}
				children.removeAllElements();
			}

			// Progress counts every node, including excluded ones, so it reaches the total that
			// countObjects gave.
			if (progressListener != null) {
				progressListener.completed(++completedSoFar[0]);
			}
		}
		return objectNames;
	}

	private void writeSceneInit()
	{
		out.print(scenePrefix + "initObjects([");
		writeNameArray(objectNames, true);
		writeNameArray(topMaterialNames, false);
		out.println("])");
		if (!lightNames.isEmpty()) {
			out.print(scenePrefix + "initLights([");
			writeNameEnumeration(lightNames.elements(), false);
			out.println("])");
		}
		// When nothing is excluded, initScriptName is always set, so this short-circuits before
		// calling size() on a list that may be null. When something is excluded, both are empty
		// and no line is written.
		if (initScriptName!=null || scriptNames.size()>0) {
		    out.print(scenePrefix + "initScripts([");
			writeNameArray(scriptNames, true);
			out.print(initScriptName);
			out.println("])");
		}
		double mm = masterModel.getObjects().getMillimeter();
		out.println("@(Meson.currentDataSource~.scene)~.runtime=\"" + sceneQName + "\"");
		out.println("@(Meson.currentDataSource~.scene)~.inch=" + (mm / 25.4));
		out.println("@(Meson.currentDataSource~.scene)~.cm=" + (mm / 10));
		float sne = masterModel.getObjects().getSphericalNormalEffect();
		out.println("@(Meson.currentDataSource~.scene)~.sphericalNormalEffect=" + sne);
		int bpc = masterModel.getObjects().getBetaPassCount();
		out.println("@(Meson.currentDataSource~.scene)~.betaPassCount=" + bpc);
	}

	private void writeSceneAttr(String attr, boolean haveAttr, float value0, float value1, float value2)
	{
		if (haveAttr) {
			out.print(scenePrefix + "set" + attr + "(" + value0
			  + "," + value1 + "," + value2 + ")");
		}
	}

	private Vector writeScripts(ScriptRuntime initScript, ScriptRuntime[] scripts)
	{
		// Any exclusion drops all scripts, the init script, sequences and views.
		if (excludedIDs.size() > 0) {
			// If any elements are excluded, omit scripts:
			return new Vector();
		} else {
			if (initScript == null) {
			  initScriptName = nullToken;
			} else {
				initScriptName = writeScript(initScript);
			}
			if (!initScriptName.equals(nullToken)) {   
				initScriptName += ".javaObject";
			}
			Vector names = writeScriptArray(scripts);
			return names;
		}
	}

	private Vector writeScriptArray(ScriptRuntime[] scripts)
	{
		Vector names = null;
		if (scripts != null) {
			names = new Vector();
			for (int j=0; j<scripts.length; ++j) {
				if (scripts[j] != null)
				  names.add(writeScript(scripts[j]));
			}
		}
		return names;
	}

	private String writeScript(ScriptRuntime script)
	{
		// Scripts are memoized by object. Dependencies are written first, so every name in this
		// script's init line was defined on an earlier line.
		String scriptName = (String)scriptQNames.get(script);
		if (scriptName != null) return scriptName;

		Vector beforeScripts = writeScriptArray(script.beforeScript);
		Vector atScripts = writeScriptArray(script.atScript);
		Vector atSequence = writeSequenceArray(script.atSequence);
		Vector atView = writeViewArray(script.atView);

		scriptName = "ScriptRT.Scr_" + sceneId + "_" + scriptCounter++;
		scriptQNames.put(script, scriptName);
		// Get Meson-legal ID
		String mesonID = toMesonId(script.id);
		scriptMesonIDs.put(script.id, mesonID);
		
		out.print(scriptName + ".init([\"");
		out.print(mesonID + "\",");
		out.print(scenePrefix + "javaObject,");
		writeStringArray(script.pre, true);
		writeStringArray(script.assign, true);
		writeNameArray(beforeScripts, true);
		writeFloatArray(script.beforeDuration, true);
		writeFloatArray(script.atT, true);
		writeIntArray(script.atNextIdx, true);
		writeNameArray(atSequence, true);
		writeFloatArray(script.atSequenceP, true);
		writeStringArray(script.atSequenceID, true);
		writeNameArray(atScripts, true);
		writeNameArray(atView, true);
		writeStringMatrix(script.atAssign, false);
		out.println("])");

		return scriptName;
	}

	private Vector writeSequenceArray(SequenceRuntime[] sequences)
	{
		if (excludedIDs.size() > 0) {
			// If any elements are excluded, omit script sequences:
			return new Vector();
		} else {
			Vector sequenceNames = null;
			if (sequences != null) {
				sequenceNames = new Vector();
				for (int j=0; j<sequences.length; ++j) {
					sequenceNames.add(writeSequence(sequences[j]));
				}
			}
			return sequenceNames;
		}
	}

	private String writeSequence(SequenceRuntime sequence)
	{
		if (sequence == null) return nullToken;
		String sequenceName = (String)sequenceQNames.get(sequence);
		if (sequenceName != null) return sequenceName;

		sequenceName = "SequenceRT.Seq_" + sceneId + "_" + sequenceCounter++;
		sequenceQNames.put(sequence, sequenceName);

		out.print(sequenceName + ".init([");
		out.print(quoteString(sequence.id) + ",");
		out.print(scenePrefix + "javaObject,");
		writeObjectRefs(sequence.object, sequence.light, true);
		writeFloatArray(sequence.wpP, true);
		writeStringArray(sequence.wpID, true);
		writeIntArray(sequence.wpMask, true);
		writeFloatArray(sequence.wpPosX, true);
		writeFloatArray(sequence.wpPosY, true);
		writeFloatArray(sequence.wpPosZ, true);
		writeFloatArray(sequence.wpOriTh, true);
		writeFloatArray(sequence.wpOriPh, true);
		writeFloatArray(sequence.wpOriPs, true);
		writeFloatArray(sequence.wpPivX, true);
		writeFloatArray(sequence.wpPivY, true);
		writeFloatArray(sequence.wpPivZ, true);
		writeFloatArray(sequence.wpAlpha, true);
		writeMaterialGrid(sequence.wpFilterMatSelector, true);
		writeIntMatrixFormatted(sequence.wpFilterMatCurve, true, true);
		writeFloatArray(sequence.wpFilterMatAlpha, true);
		writeMaterialGrid(sequence.wpSwapMatSelector, true);
		writeStringMatrix(sequence.wpSwapMatSubstID, true);
		out.println("])");

		return sequenceName;
	}

	private Vector writeViewArray(ViewRuntime[] views)
	{
		if (excludedIDs.size() > 0) {
			// If any elements are excluded, omit script views:
			return new Vector();
		} else {
			Vector viewNames = null;
			if (views != null) {
				viewNames = new Vector();
				for (int j=0; j<views.length; ++j) {
					viewNames.add(writeView(views[j]));
				}
			}
			return viewNames;
		}
	}

	private String writeView(ViewRuntime view)
	{
		if (view == null) return nullToken;
		String viewName = (String)viewQNames.get(view);
		if (viewName != null) return viewName;

		viewName = "ViewRT.View_" + sceneId + "_" + viewCounter++;
		viewQNames.put(view, viewName);

		out.print(viewName + ".init([");
		out.print(scenePrefix + "javaObject,");
		out.print("" + view.getTheta() + ",");
		out.print("" + view.getPhi() + ",");
		out.print("" + view.getCx() + ",");
		out.print("" + view.getCy() + ",");
		out.print("" + view.getAspect() + ",");
		out.print("" + view.getFOV() + ",");
		out.print("" + view.getDist() + ",");
		out.print("" + view.getX() + ",");
		out.print("" + view.getY() + ",");
		out.print("" + view.getZ() + ",");
		out.print("" + view.getMinPhi() + ",");
		out.print("" + view.getMaxPhi() + ",");
		out.print("" + view.getMinFOV() + ",");
		out.print(view.getMaxFOV());
		out.println("])");

		return viewName;
	}

	private void writeNameArray(Vector names, boolean comma)
	{
		if (names == null) {
			out.print(nullToken);
			if (comma) out.print(",");
		} else {
			writeNameEnumeration(names.elements(), comma);
		}
	}

	private void writeNameEnumeration(Enumeration names, boolean comma)
	{
		out.print("[");
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			// Both a missing name and the "null" token become a literal null entry. Every element
			// is followed by a comma.
			if (name == null) out.print("null,");
			else if (name.equals("null")) out.print("null,");
			else out.print(name + ".javaObject,");
		}
		out.print("]");
		if (comma) out.print(",");
	}

	private void writeMaterialGrid(MaterialRuntime[][] materials, boolean comma)
	{
		if (materials == null) out.print(nullToken);
		else {
			out.print("[");
			for (int i=0; i<materials.length; ++i) {
				MaterialRuntime[] materialsI = materials[i];
				if (materialsI == null) out.print(nullToken);
				else {
					out.print("[");
					for (int j=0; j<materialsI.length; ++j) {
						String name = materialsI[j]==null ? null
							: (String)materialQNames.get(materialsI[j].id);
						if (name==null) out.print("null,");
						else if (name.equals("null")) out.print("null,");
						else out.print(name + ".javaObject,");
					}
					out.print("]");
				}
				if (comma) out.print(",");
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	// For 'Sequences'
	private void writeObjectRefs(ObjectRuntime[] objects, LightRuntime[] lights, boolean comma)
	{
		if (objects == null) out.print(nullToken);
		else {
			out.print("[");
			for (int j=0; j<objects.length; ++j) {
				String name = objects[j]==null ? null
				    : (String)objectQNames.get(objects[j].id);
				// The lights array runs parallel to objects. A light fills a slot only when no
				// object name was found for that index.
				if (name==null && lights[j]!=null) name = (String)lightNames.get(lights[j]);
				if (name==null) out.print("null,");
				else if (name.equals("null")) out.print("null,");
				else out.print(name + ".javaObject,");
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private void writeIntArray(int[] values, boolean comma)
	{
		writeIntArrayFormatted(values, comma, false);
	}

	private void writeIntArrayFormatted(int[] values, boolean comma, boolean hex)
	{
		if (values == null) out.print(nullToken);
		else {
			out.print("[");
			if (hex) {
				for (int j=0; j<values.length; ++j)
				{
					out.print("0x");
					// Masking prints the value as unsigned. For example, -1 becomes 0xffffffff.
					out.print(Long.toString((long)values[j] & 0xFFFFFFFFL, 16));
					out.print(",");
				}
			} else {
				for (int j=0; j<values.length; ++j) {
					out.print(values[j] + ",");
				}
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private void writeIntMatrix(int[][] values, boolean comma)
	{
		writeIntMatrixFormatted(values, comma, false);
	}

	private void writeIntMatrixFormatted(int[][] values, boolean comma, boolean hex)
	{
		if (values == null) out.print(nullToken);
		else {
			out.print("[");
			for (int j=0; j<values.length; ++j) {
				writeIntArrayFormatted(values[j], true, hex);
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private void writeFloatArray(float[] values, boolean comma)
	{
		if (values == null) out.print(nullToken);
		else {
			out.print("[");
			for (int j=0; j<values.length; ++j) {
				float value = values[j];
				if (Float.isNaN(value)) out.print("_N,");
				else if (value == Float.POSITIVE_INFINITY) out.print("_P,");
				else if (value == Float.NEGATIVE_INFINITY) out.print("_M,");
				else out.print(value + ",");
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private void writeStringArray(String[] values, boolean comma)
	{
		if (values == null) out.print(nullToken);
		else {
			out.print("[");
			for (int j=0; j<values.length; ++j) {
				out.print(quoteString(values[j]) + ",");
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private void writeStringMatrix(String[][] values, boolean comma)
	{
		if (values == null) out.print(nullToken);
		else {
			out.print("[");
			for (int j=0; j<values.length; ++j) {
				writeStringArray(values[j], true);
			}
			out.print("]");
		}
		if (comma) out.print(",");
	}

	private String quoteString(String s)
	{
		if (s == null) return nullToken;
		return "\"" + s + "\"";
	}

	// Format a texture reference, including substitutions
	private String quoteTextureName(String s)
	{
		if (s == null) return nullToken;
		// The lookup is case-insensitive. The reference names the substitute, not the original
		// file.
		if (substitutions.get(s.toUpperCase()) != null) {
			Vector blocks = (Vector)substitutions.get(s.toUpperCase()); // look for substitution
			if (blocks != null) {
				s = ((ImageEntry)blocks.firstElement()).substituteName; // write out the substitute image
			}
		}
		return "\"" + s + "\"";
	}

	/**
	 * Transform an ID into a Meson-applicable ID, that is, one
	 * in which the non letter/non digit characters are replaced by
	 * _ (underscore).
	 */
	private String toMesonId(String s) {
		if (s == null) return "null_id";
		int slen = s.length();
		StringBuffer sbuf = new StringBuffer(slen);
		for (int i = 0; i < slen; i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sbuf.append(c);
			} else {
				sbuf.append('_');
			}
		}
		return sbuf.toString();  
	}

	private void writeHexInt(int value)
	{
		out.print("0x");
		// Only the low 24 bits are printed, as six hex digits, and the top byte is dropped. For
		// example, 0xFF808080 prints as 0x808080.
		for (int j=20; j>=0; j-=4)
		{
			char c = (char)((value >> j) & 15);
			if (c < 10) c += '0';
			else c += 'a' - 10;
			out.print((char)c);
		}
	}

	/**
	* Write out all MESH data for one object.
	*/
	private void writeMeshData(ObjectRuntime object, String objectMesonName) throws IOException
	{
		ObjectsModel objects = masterModel.getObjects();
		MaterialsModel materialsModel = masterModel.getMaterials();
		MeshModel mesh = objects.getObject(object.id).getCurrentMesh();
		if (mesh==null) return;
		FacesModel facesModel = mesh.getFaces();
		VertsModel vertsModel = mesh.getVerts();
		MapsModel mapsModel = mesh.getMaps();

		// Create Java arrays of required model pieces:
		int[] faces = facesModel.getFaceTable();
		// Number of integers per face:
		int ord = facesModel.getFaceTableStride();
		// Number of faces:
		int nFaces = faces.length/ord;
		float[] verts = vertsModel.getVertexTable();
		float[] uv = null; // optional map
		if (mapsModel != null) uv = mapsModel.getMapTable();

		// For optimal compression, the faces MUST be grouped by material, so we must take the Faces list and
		// arrange it so that we write out faces sequentially using mat[]

		// Obtain face sets grouped by material
		int[] mat = new int[materialIDs.size()];
		Vector group = facesModel.getGroup();

		int[] newFaces = new int[faces.length];
		Vector groupIDs = new Vector();
		Vector groupStart = new Vector();
		int count = 0;
		// groupStart holds the running face offset of each group. For example, group counts 4, 2,
		// 5 give starts 0, 4, 6.
		for (int j=0; j<group.size(); j++) {
			GroupModel grModel = (GroupModel)group.elementAt(j);
			groupIDs.add(grModel.getMaterial());
			groupStart.add(new Integer(count));
			count += grModel.getCount();
		}

		// Rebuild the face table so faces are contiguous per top-level material, in materialIDs
		// order. mat[j] ends up as the face count for materialIDs[j]. Several groups with the same
		// material are appended one after another.
		int startNew = 0;
		for (int j=0; j<materialIDs.size(); j++) {
			String material = (String)materialIDs.elementAt(j);
			// Search each group entry for this material
			for (int ind=0; ind<groupIDs.size(); ind++) {
				GroupModel grModel = (GroupModel)group.elementAt(ind);
				if (grModel.getMaterial().equals(material)) {
					count = grModel.getCount();
					mat[j] += count;
					int startInd = ((Integer)groupStart.elementAt(ind)).intValue();
					System.arraycopy(faces, startInd*ord, newFaces, startNew*ord, count*ord);
					// we have copied faces for 'material'. Now clear the last value of each copied face
					// unless the material uses Phong lighting.
					MaterialModel materialModel = materialsModel.getMaterial(material);
					// For non-Phong materials, the last int of every copied face is forced to 0.
					// Only Phong materials keep that value.
					if (!materialModel.getLight().equals(MaterialModel.LIGHT_PHONG)) {
						for (int l=startNew; l<startNew+count; l++) {
							newFaces[l*ord+ord-1]=0;
						}
					}
					startNew += count;
				}
			}
		}

		faces = newFaces;

		// for each material, determine the number required texture batches
		// faces[] now contains the materials' faces'. Count the zero triangle values encountered for each material.
		Boolean[] isTexture = new Boolean[materialIDs.size()];
		materialTextured.copyInto(isTexture);
		int[] nTextPerMat = new int[materialIDs.size()];
		// The texture-batch scan reads faces in the same order the copy loop above wrote them.
		// Within each face it starts at offset 3 and steps through nT triples, so mat[] and the
		// copy order must stay in step.
		int j=3;
		// This is how many triples after the first three ints fit in one face, leaving the last
		// int aside. For example, ord = 10 gives (10-1)/3 - 1 = 2.
		int nT = (ord-1)/3 - 1; // max no. of textures to process
		for (int m=0; m<materialIDs.size(); m++) {
			if (isTexture[m] && mat[m]>0) {
				int[] zeroes = new int[nT];
				for (int k=0; k<mat[m]; k++) {
					for (int l=0; l<nT; l++) if (faces[j+3*l]==0 && faces[j+3*l+1]==0 && faces[j+3*l+2]==0) zeroes[l]++;
					j+=ord;
				}
				int n;
				// Drop trailing triple slots that are all zero in every face of this material. For
				// example, with nT = 2, if slot 2 is zero everywhere and slot 1 is not, n ends at
				// 1. If every slot is zero in every face, n ends at 0.
				for (n=nT; n>=1; n--) {
					if (zeroes[n-1] == mat[m]) {}
					else break;
				}
				nTextPerMat[m]=n;
			} else j+=mat[m]*ord; // j+=mat[m]*ord = number of integers per triple * number of triples
		}

		// Small meshes of up to 8 faces go out as plain text. Larger ones are encoded into a
		// binary jar entry. nFaces comes from the original table length.
		if (nFaces <= 8) {
			this.out.print(objectMesonName + ".initMesh2([");
			writeFloatArray(verts, true);
			writeFloatArray(uv, true);
			writeIntArray(faces, true);
			writeIntArray(mat, true);
			int nT2=nT;
			this.out.print(nT2 + ",");
			this.out.print("true");
			this.out.println("])");
		} else {
			int xyzBits = objects.getXYZQuant();
			int uvBits = objects.getUVQuant();
			// Quantisation steps are powers of two. For example, 12 bits gives 4096 levels on each
			// axis.
			int[] q = {1<<xyzBits, 1<<xyzBits, 1<<xyzBits};
			int qUV = 1<<uvBits;

			MeshEncoder encoder = new MeshEncoder(nTextPerMat, verts, uv, faces, mat, q, qUV, ord);
			encoder.setTestMode(false);
			encoder.setMode(serializeMode);
			byte[] encodedBytes = null;
			try {
				encoder.initialize();
				encodedBytes = encoder.encodeOptimal();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

			// Reuse an identical binary mesh if one was already written
			String xname = findExistingBinary(encodedBytes);
			if (xname==null) {
				xname = generateUniqueName();
				writeMasterEntry(xname, encodedBytes);
				binaryMeshes.put(xname, encodedBytes); // save for later lookup
			}
			this.out.println(objectMesonName + ".initMeshBinary([\"" + xname + "\"])");
		} // end else (<= 8 faces)
	}

	/**
	 * Check if there is an existing binary entry in binaryMeshes which is identical
	 * to the argument
	 */
	private String findExistingBinary(byte[] bin)
	{
		nextBinary:
		for (Enumeration e = binaryMeshes.keys(); e.hasMoreElements(); ) {
			String xname = (String)e.nextElement();
			byte[] oldBin = (byte[])binaryMeshes.get(xname);
			// Arrays of different lengths cannot match, so skip them before comparing bytes.
			if (oldBin.length != bin.length) continue;
			for (int j=0; j<bin.length; j++) {
				if (bin[j]!=oldBin[j]) continue nextBinary;
			}
			return xname;
		}
		return null;
	}

	/**
	 * Generate a unique name to access a binary mesh stored in the jar
	 */
	public String generateUniqueName() {
		// For example, sceneId "abc" gives names like "uabc-0.bin" and "uabc-1.bin".
		return "u" + sceneId + "-" + (uniqueNameCounter++) + ".bin";
	}

	/**
	 * Sample main() method to call from command line.
	 */
	public static void main(String[] arg)
	{
		MasterDataSource mds = new MasterDataSource();
		// With fewer than two arguments, print usage and exit without serializing.
		if (arg.length < 2) {
			System.out.println("Usage: java com.brivorio.compress.SerializeRuntime input_XMM_file output_JAR_file");
			System.exit(0);
		}
		try {
			String filename = arg[0];
			mds.putZIP(new FileInputStream(filename));
			InputStream stream = mds.getStream("master.xml");
			if (stream == null) {
				System.out.println("MASTER.XML file not found");
				System.exit(0);
			}
			MasterModel model = MasterModel.openFromStream(mds, stream, filename);
			SerializeRuntime ser = new SerializeRuntime(model);
			ser.serialize(new FileOutputStream(arg[1]));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
}
