/*
 * Turns a Master model into a U3D file while printing JavaScript to two streams: js for the 3D
 * annotation and doc for the document. writeBlock runs the steps in order. The prelude declares
 * the JavaScript maps, then the file blocks are written, then the epilogue fills scripts,
 * sequences, hotspots, controls and menus, and last the document script. Declaration writing keeps
 * each ObjectWriter and each TextureBlock in vectors, so the continuation stage can emit texture
 * images and mesh data in the same order. Static counters and the static view name table are
 * shared across instances and reset by each constructor.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.ui.progress.IntervalProgressListener;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Writes a Master model as a U3D (ECMA-363) file: the file header, the
 * declaration blocks (nodes, views, lights, model resources, shaders,
 * materials, textures) and the continuation blocks (texture images and mesh
 * data), together with the annotation-level JavaScript (js) and the
 * document-level JavaScript (doc) the 3D annotation runs.
 */
public class U3DExporterLite extends FileBlock {

	/** Writes the meshes as a base mesh plus progressive updates */
	public static boolean USE_PROGRESSIVE = true;
	public static boolean FILTER_MATERIAL = true;
	/** Elliptical hermite lofts converted to static meshes */
	public static boolean EHL_STATIC = false;
	/** Elliptical hermite lofts built at run time by the JavaScript */
	public static boolean EHL_DYNAMIC = true;
	public static boolean EHL_TEXTURED = true;
	/** The right hand coordinate system is applied to the model before the export */
	public static boolean EMBEDDED_RIGHT_HAND_TRANSFORM = true;
	public static boolean SMOOTH_FADING = true;
	public static int BITS_PER_VERTEX = 16;
	public static boolean BREAK_APART_MESH_OF_THE_SAME_MATERIAL = true;
	public static boolean DEDUPLICATE_VERTICES = true;
	/** Welds equal texture coordinates of a mesh */
	public static boolean WELD_UVS = false;
	public static boolean COMPRESS_BY_PERCENT = true;
	public static boolean useLocalTexIndex = false;
	public static boolean trackNeighbors = false;
	public static boolean SWAP_COLORS = false;

	/**
	 * Background colour components, printed into the epilogue as the BACKGROUND_COLOR array.
	 */
	public static float BACKGROUND_COLOR_R = 1f;
	public static float BACKGROUND_COLOR_G = 1f;
	public static float BACKGROUND_COLOR_B = 1f;

	/** Bytes of texture data written */
	public static int m = 0;
	/** Bytes of base mesh data written */
	public static int meshDataBytes = 0;
	/** Bytes of progressive mesh data written */
	public static int totalCompressedBytes = 0;

	/** The node every object node hangs from */
	public static final String ROOT_NODE = "$$$Root";
	/** The orientation node under the root, the one TransformPatcher rewrites */
	public static final String ORIENTATION_NODE = "$$$Orientation";

	/** JavaScript maps the written entries go into */
	private static final String[] JS_MAPS = { "OBJECT", "OBJECT_MATERIALS", "MATERIAL", "HOTSPOT", "MASTER_OF",
			"CONTROL", "EHLs", "VIEW", "MENU_ITEM_NAME", "MENU_ITEM_SCRIPTS", "MENU_ITEM_TOOLTIPS", "OBJECT_2D" };

	/**
	 * Maps each ViewRuntime already written to its VIEW map name; static, so it lives across
	 * exports until a constructor clears it.
	 */
	private static Hashtable viewNames = new Hashtable();

	private PrintStream js;
	private PrintStream doc;
	private MasterModel model;
	private IntervalProgressListener ctl;
	private Vector controls;
	private Vector hotspots;
	private byte[] hotspotTexture;
	private MaterialSwapper swapper;

	public ViewerPropertySerializer viewerPropertySerializer;

	/**
	 * Replacement image bytes, type ("JPG" or "PNG") and separate alpha, keyed by image name;
	 * filled by substitute and read by the texture blocks.
	 */
	private Hashtable imageData = new Hashtable();
	private Hashtable imageType = new Hashtable();
	private Hashtable imageAlpha = new Hashtable();

	private byte[] runtimeJavaScript;
	private byte[] uiJavaScript;
	private String branding;
	private String title;
	private ScriptRuntime initScript;
	private ScriptRuntime[] scripts;
	private EhlLoftProcessor ehlProcessor;

	private Vector menuItems;
	private Vector menuScripts;
	private Vector menuTooltips;
	private Vector objects2D = new Vector();

	private SceneRuntime scene;
	private HotSpotBuilder hotSpotBuilder;
	/**
	 * ObjectWriters created in phase 0, kept so the same writers run phase 1 and phase 2.
	 */
	private Vector writers = new Vector();
	/**
	 * textures and textureNames are parallel: entry j of each belongs to the same image, in
	 * declaration order.
	 */
	private Vector textures = new Vector();
	private Vector textureNames = new Vector();
	/**
	 * Elliptical hermite lofts and their parent ids, parallel, gathered by collectObjects for the
	 * epilogue.
	 */
	private Vector ehls = new Vector();
	private Vector ehlParents = new Vector();

	public U3DExporterLite(BinaryWriter w, PrintStream js, PrintStream doc, MasterModel model,
			IntervalProgressListener ctl, Properties properties, Vector controls, Vector hotspots,
			byte[] hotspotTexture, MaterialSwapper swapper) {
		super(w);
		this.js = js;
		this.doc = doc;
		this.model = model;
		this.ctl = ctl;
		this.controls = controls;
		this.hotspots = hotspots;
		this.hotspotTexture = hotspotTexture;
		this.swapper = swapper;
		viewerPropertySerializer = new ViewerPropertySerializer(properties);
		// The size counters are static, so they are zeroed here or a second export would add to
		// the first one's totals.
		m = 0;
		meshDataBytes = 0;
		totalCompressedBytes = 0;
		viewNames.clear();
	}

	/** Returns a property of the viewer, without one pair of enclosing quotes */
	public String getProperty(String key) {
		// One pair of matching quotes is stripped: 'abc' becomes abc, but 'abc" and a lone quote
		// stay as they are.
		String value = viewerPropertySerializer.getProperty(key);
		if (value != null && value.length() >= 2) {
			char c = value.charAt(0);
			if ((c == '\'' || c == '"') && value.charAt(value.length() - 1) == c)
				value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	public void setRuntimeJavaScript(InputStream in) throws IOException {
		runtimeJavaScript = readAll(in);
	}

	public void setUIJavaScript(InputStream in) throws IOException {
		uiJavaScript = readAll(in);
	}

	public void setBranding(String branding) {
		this.branding = branding;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCustomScripts(ScriptRuntime initScript, ScriptRuntime[] scripts) {
		this.initScript = initScript;
		this.scripts = scripts;
	}

	public void setEHLTriangulator(EhlLoftProcessor processor) {
		ehlProcessor = processor;
	}

	public void setMenuItem(String item, Vector scripts, Vector tooltips) {
		// The first call creates all three parallel vectors; after that buildScriptMenu no longer
		// derives items from the scripts.
		if (menuItems == null) {
			menuItems = new Vector();
			menuScripts = new Vector();
			menuTooltips = new Vector();
		}
		menuItems.add(item);
		menuScripts.add(scripts);
		menuTooltips.add(tooltips);
	}

	public Vector getMenuItems() {
		// The getters build the default menu first, so they never return null.
		buildScriptMenu();
		return menuItems;
	}

	public Vector getMenuScripts() {
		buildScriptMenu();
		return menuScripts;
	}

	public Vector getMenuTooltips() {
		buildScriptMenu();
		return menuTooltips;
	}

	/** Without menu items set, each custom script becomes one */
	private void buildScriptMenu() {
		// Explicit items from setMenuItem take precedence over items derived from scripts.
		if (menuItems != null) return;
		menuItems = new Vector();
		menuScripts = new Vector();
		menuTooltips = new Vector();
		if (scripts == null) return;
		for (int j = 0; j < scripts.length; j++) {
			// The init script runs on its own and is not offered as a menu item.
			if (scripts[j] == null || scripts[j] == initScript) continue;
			Vector s = new Vector();
			s.add(validate(scripts[j].id));
			Vector t = new Vector();
			t.add("");
			setMenuItem(scripts[j].id, s, t);
		}
	}

	/** Adds 2D objects (images) to the scene */
	public void setObjects2D(Vector names, Vector images) {
		for (int j = 0; j < names.size(); j++) {
			String name = (String) names.elementAt(j);
			// Each image is PNG encoded with its alpha at the highest compression and stored under
			// its name. A texture of that name then uses these bytes; names and images are read as
			// parallel vectors.
			PngEncoder encoder = new PngEncoder((BufferedImage) images.elementAt(j), true);
			encoder.setCompressionLevel(9);
			substitute(name, encoder.pngEncode(true), "PNG");
			objects2D.add(name);
		}
	}

	/** Replaces the data of an image by the given one, of type "JPG" or "PNG" */
	public void substitute(String name, byte[] data, String type) {
		substitute(name, data, type, null);
	}

	/** Replaces the data of an image by the given one, with a separate alpha channel */
	public void substitute(String name, byte[] data, String type, byte[] alpha) {
		imageData.put(name, data);
		imageType.put(name, type);
		// A null alpha leaves any alpha stored earlier under that name in place.
		if (alpha != null) imageAlpha.put(name, alpha);
	}

	public int getTotalSize() {
		return writer.getLength();
	}

	public int getTextureSize() {
		return m;
	}

	public int getGeometrySize() {
		return meshDataBytes + totalCompressedBytes;
	}

	/** Writes the JavaScript prelude, the U3D file, the epilogue and the document JavaScript */
	public void writeBlock() throws IOException {
		// The prelude must come first so the map declarations precede the entries the block
		// writers print into js. The epilogue uses scene and hotSpotBuilder, which
		// writeDeclarationBlocks sets.
		writePrelude();
		super.writeBlock();
		writeEpilogue();
		writeDocumentJavaScript();
	}

	public void writeDeclarationBlocks() throws IOException {
		// A missing or non-numeric HOTSPOT_VISIBLE_RADIUS property makes parseFloat throw here.
		hotSpotBuilder = new HotSpotBuilder(this, model, model.getDataSource(), hotspots,
				Float.parseFloat(getProperty("HOTSPOT_VISIBLE_RADIUS")), hotspotTexture);
		hotSpotBuilder.createHotSpotObjects(js);
		// Runs before the light blocks below read the intensities.
		new LightIntensityNormalizer(model).perform();
		scene = model.getSceneRuntime();

		// the root node and the orientation node under it
		ModifierChainBlock chain = new ModifierChainBlock(writer, ROOT_NODE, ModifierChainBlock.NODE_MODIFIER_CHAIN, 0, 1);
		// Each node goes inside its modifier chain, and setDatalength is called only after the
		// node block is written. The orientation node is parented to the root; both start with the
		// identity transform.
		chain.writeBlock();
		new GroupNodeBlock(writer, ROOT_NODE, "", new CameraTransform().getTransform()).writeBlock();
		chain.setDatalength();
		chain = new ModifierChainBlock(writer, ORIENTATION_NODE, ModifierChainBlock.NODE_MODIFIER_CHAIN, 0, 1);
		chain.writeBlock();
		new GroupNodeBlock(writer, ORIENTATION_NODE, ROOT_NODE, new CameraTransform().getTransform()).writeBlock();
		chain.setDatalength();

		// views
		Vector views = model.getViews().getView();
		// A model without views gets one default view, so at least one view block is always
		// written.
		if (views == null || views.size() == 0) {
			views = new Vector();
			views.add(new ViewModel(model.getViews()));
		}
		for (int j = 0; j < views.size(); j++) {
			ViewModel view = (ViewModel) views.elementAt(j);
			// An unnamed view takes its position, for example "View2" for the third one.
			String id = view.getID() != null ? view.getID() : "View" + j;
			new ViewBlock(writer, view, id).writeBlock();
		}
		new DefaultCameraBlock(writer).writeBlock();

		// lights
		Vector lights = model.getObjects().getDirectionalLight();
		for (int j = 0; lights != null && j < lights.size(); j++) {
			DirectionalLightModel light = (DirectionalLightModel) lights.elementAt(j);
			String id = light.getID();
			// The model stores the light angles in radians, and CameraTransform takes degrees.
			// Each light resource is named after the node plus "_r", so light "Sun" uses "Sun_r".
			float[] transform = new CameraTransform(0, 0, 0, (float) Math.toDegrees(light.getTheta()),
					(float) Math.toDegrees(light.getPhi()), 0).getTransform();
			new LightNode(writer, id, "", transform, id + "_r").writeBlock();
			new LightResource(writer, id + "_r", true, light.getIntensity()).writeBlock();
		}
		lights = model.getObjects().getAmbientLight();
		for (int j = 0; lights != null && j < lights.size(); j++) {
			AmbientLightModel light = (AmbientLightModel) lights.elementAt(j);
			String id = light.getID();
			new LightNode(writer, id, "", new CameraTransform().getTransform(), id + "_r").writeBlock();
			new LightResource(writer, id + "_r", false, light.getRuntime().intensity).writeBlock();
		}

		// objects: node chains, then model resources
		Vector objects = new Vector();
		Vector parents = new Vector();
		// Depth first, parent before children; top-level objects have the parent "".
		collectObjects(scene.getObjects(), "", objects, parents);
		if (ctl != null)
			ctl.start(Translator.get(U3DExporterLite.class, "prgExporting"), 0, objects.size());
		for (int j = 0; j < objects.size(); j++) {
			// An interrupt returns at once, leaving only the objects written so far in writers.
			if (ctl != null && ctl.isInterrupted()) return;
			ObjectWriter ow = new ObjectWriter(writer, js, this, model, scene, (ObjectRuntime) objects.elementAt(j),
					(String) parents.elementAt(j), 0);
			ow.writeBlock();
			writers.add(ow);
			if (ctl != null) ctl.completed(j + 1);
		}
		// Phase 1 runs only after every object's phase 0, so all node declarations precede the
		// model resources.
		for (int j = 0; j < writers.size(); j++) {
			ObjectWriter ow = (ObjectWriter) writers.elementAt(j);
			ow.setPhase(1);
			ow.writeBlock();
		}

		// shaders and materials
		Vector materials = new Vector();
		// Materials are deduplicated by ID, alternates included, so each is declared once.
		collectMaterials(model.getMaterials().getMaterial(), materials, new Hashtable());
		for (int j = 0; j < materials.size(); j++) {
			MaterialModel mat = (MaterialModel) materials.elementAt(j);
			String image = mat.getImage();
			// Transparency is assumed when a separate alpha was substituted or the image type is
			// PNG.
			boolean hasAlpha = image != null && (imageAlpha.get(image) != null || "PNG".equals(imageType.get(image)));
			new MaterialResource(writer, mat).writeBlock();
			new MaterialBlock(writer, js, mat, hasAlpha).writeBlock();
			// A texture is declared once per image name, for the first material using it.
			if (image != null && !textureNames.contains(image)) {
				textureNames.add(image);
				TextureBlock texture = new TextureBlock(writer, mat, model.getDataSource(), imageData, imageType, imageAlpha);
				texture.writeBlock();
				textures.add(texture);
			}
		}
	}

	public void writeContinuationBlocks() throws IOException {
		for (int j = 0; j < textures.size(); j++) {
			TextureBlock texture = (TextureBlock) textures.elementAt(j);
			String name = (String) textureNames.elementAt(j);
			// With a separate alpha the alpha image is written at index 0 and the colour image at
			// index 1; otherwise the colour image alone takes index 0.
			if (texture.getAlphaData() != null) {
				new TextureImageBlock(writer, name, texture.getAlphaData(), 0).writeBlock();
				new TextureImageBlock(writer, name, texture.getImageData(), 1).writeBlock();
			} else {
				new TextureImageBlock(writer, name, texture.getImageData(), 0).writeBlock();
			}
		}
		// Mesh data goes in the same order as the declarations made by phases 0 and 1.
		for (int j = 0; j < writers.size(); j++) {
			if (ctl != null && ctl.isInterrupted()) return;
			ObjectWriter ow = (ObjectWriter) writers.elementAt(j);
			ow.setPhase(2);
			ow.writeBlock();
		}
	}

	private void collectObjects(ObjectRuntime[] objects, String parent, Vector all, Vector parents) {
		if (objects == null) return;
		for (int j = 0; j < objects.length; j++) {
			// Lofts are also kept in the full object list, so they get normal node blocks as well
			// as their epilogue entry.
			if (objects[j] instanceof EHLoftRuntime) {
				ehls.add(objects[j]);
				ehlParents.add(parent);
			}
			all.add(objects[j]);
			parents.add(parent);
			collectObjects(objects[j].children, objects[j].id, all, parents);
		}
	}

	private void collectMaterials(Vector materials, Vector all, Hashtable seen) {
		if (materials == null) return;
		for (int j = 0; j < materials.size(); j++) {
			MaterialModel mat = (MaterialModel) materials.elementAt(j);
			// The first material with a given ID wins; later ones with that ID are skipped.
			if (seen.get(mat.getID()) == null) {
				seen.put(mat.getID(), mat);
				all.add(mat);
			}
			// Alternates are visited even for a skipped duplicate, so their own new IDs are still
			// collected.
			collectMaterials(mat.getAlternateMaterials(), all, seen);
		}
	}

	private void writePrelude() {
		String runtime = "";
		if (runtimeJavaScript != null) {
			runtime = new String(runtimeJavaScript);
			js.print(runtime);
			if (!runtime.endsWith("\n")) js.println();
		}
		js.println("var MILLIMETER = " + model.getObjects().getMillimeter() + ";");
		// A map is declared only when the runtime script lacks "var NAME " or "var NAME="; for
		// example a runtime containing "var VIEW = ..." keeps its own VIEW.
		for (int j = 0; j < JS_MAPS.length; j++) {
			if (runtime.indexOf("var " + JS_MAPS[j] + " ") == -1 && runtime.indexOf("var " + JS_MAPS[j] + "=") == -1)
				js.println("var " + JS_MAPS[j] + " = new Array();");
		}
		js.println();
	}

	private void writeEpilogue() {
		// Scripts given through setCustomScripts replace the scene's own init script and script
		// list.
		ScriptRuntime init = initScript != null ? initScript : scene.getInitScript();
		ScriptRuntime[] all = scripts != null ? scripts : scene.getScripts();
		new ScriptWriter(js).serializeScripts(model.getScripts(), init, all);
		new SequenceSerializer(js, swapper).serializeSequences(model.getSequences().getSequence());
		hotSpotBuilder.serializeHotSpots(js);
		new ControlSerializer(this, controls).serialize(js);
		// Lofts are serialised for run-time building only when EHL_DYNAMIC is set.
		if (EHL_DYNAMIC) {
			for (int j = 0; j < ehls.size(); j++) {
				new EHLSerializer(js, this, (EHLoftRuntime) ehls.elementAt(j), (String) ehlParents.elementAt(j),
						ehlProcessor).serialize();
			}
		}
		for (int j = 0; j < objects2D.size(); j++) {
			// The JavaScript maps are filled from index 1.
			js.println("    OBJECT_2D[" + (j + 1) + "] = " + string((String) objects2D.elementAt(j)) + ";");
		}
		Vector items = getMenuItems();
		for (int j = 0; j < items.size(); j++) {
			js.println("    MENU_ITEM_NAME[" + (j + 1) + "] = " + string((String) items.elementAt(j)) + ";");
			js.println("    MENU_ITEM_SCRIPTS[" + (j + 1) + "] = " + array((Vector) menuScripts.elementAt(j)) + ";");
			js.println("    MENU_ITEM_TOOLTIPS[" + (j + 1) + "] = " + array((Vector) menuTooltips.elementAt(j)) + ";");
		}
		// A null title or branding is printed as an unquoted null.
		js.println("    var TITLE = " + string(title) + ";");
		js.println("    var BRANDING = " + string(branding) + ";");
		js.println("    var BACKGROUND_COLOR = [" + BACKGROUND_COLOR_R + ", " + BACKGROUND_COLOR_G + ", "
				+ BACKGROUND_COLOR_B + "];");
	}

	private void writeDocumentJavaScript() {
		doc.println(BlockConstants.COPYRIGHT + " Application-Level JavaScript");
		viewerPropertySerializer.serialize(doc);
		if (uiJavaScript != null) {
			String ui = new String(uiJavaScript);
			doc.print(ui);
			if (!ui.endsWith("\n")) doc.println();
		}
	}

	private static String array(Vector v) {
		// A null vector gives null; for example a vector holding a and b gives ["a", "b"].
		if (v == null) return "null";
		StringBuffer sb = new StringBuffer("[");
		for (int j = 0; j < v.size(); j++) {
			if (j > 0) sb.append(", ");
			sb.append(string((String) v.elementAt(j)));
		}
		return sb.append("]").toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Returns the string as a JavaScript literal, or null unquoted */
	public static String string(String s) {
		if (s == null) return "null";
		StringBuffer sb = new StringBuffer("\"");
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c > 0x7E) {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for (int k = hex.length(); k < 4; k++) sb.append('0');
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	/** Returns the string as a JavaScript identifier (quotes are kept) */
	public static String validate(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
					|| c == '$' || c == '"';
			sb.append(ok ? c : '_');
		}
		// Every disallowed character becomes '_', and a leading digit gets '_' in front, so "3
		// doors" becomes "_3_doors".
		if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) sb.insert(0, '_');
		return sb.toString();
	}

	public static String vector3(float x, float y, float z) {
		return "new Vector3(" + x + "," + y + "," + z + ")";
	}

	/** Writes the view as an entry of the VIEW map once and returns its name */
	public static String serializeRuntimeView(PrintStream out, ViewRuntime v) {
		// A view already in the map returns its name and prints nothing again.
		String name = (String) viewNames.get(v);
		if (name != null) return name;
		// Names follow the map's size, so the first view is VIEW_1, the next VIEW_2.
		name = "VIEW_" + (viewNames.size() + 1);
		viewNames.put(v, name);
		out.println("    VIEW[" + string(name) + "] = new View(" + v.getTheta() + "," + v.getPhi() + "," + v.getCx() + ","
				+ v.getCy() + "," + v.getAspect() + "," + v.getFOV() + "," + v.getDist() + "," + v.getX() + ","
				+ v.getY() + "," + v.getZ() + "," + v.getMinPhi() + "," + v.getMaxPhi() + "," + v.getMinFOV() + ","
				+ v.getMaxFOV() + ");");
		return name;
	}
}
