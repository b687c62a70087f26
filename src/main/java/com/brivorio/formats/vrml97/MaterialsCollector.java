/*
 * Builds one shared list of material entries from a VRML97 scene, merging every Material, texture
 * and colour combination that yields the same key string into a single entry with a unique name.
 * collect is the pre-pass over shapes, and getMatID later returns the ID for a pair. serialize
 * writes the list as a materials element and copies each resolved texture into the model through
 * the converter. Registering a new material or switching on backface after serialize sets the
 * rewrite flag, which hasBackfaceMaterials reports so the caller can write the section again.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.ui.MaterialEntry;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.ui.progress.IntervalProgressListener;

import iicm.vrml.pw.br;
import iicm.vrml.pw.ce;
import iicm.vrml.pw.cl;
import iicm.vrml.pw.cq;
import iicm.vrml.pw.ct;
import iicm.vrml.pw.cu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects the materials of a VRML97 scene (Material + ImageTexture pairs, and one
 * material per colour of an IndexedFaceSet with a Color node), writes them as the
 * materials section of master.xml and copies their textures into the model.
 */
public class MaterialsCollector {
    private Vrml97Converter converter;
    private File imageDir;
    private Vector materials = new Vector();
    /**
     * Maps each key string built in register to its entry, so the same material, texture and
     * colour combination reuses one entry.
     */
    private Hashtable byKey = new Hashtable();
    /**
     * Holds entries registered without a material, plus alternates of those; serialize gives them
     * light "none".
     */
    private HashSet unlit = new HashSet();
    private HashSet usedNames = new HashSet();
    private HashSet copiedImages = new HashSet();
    /**
     * Maps each resolved image file to its name in the model, so one file is copied once and two
     * files never share a name.
     */
    private Hashtable imageNames = new Hashtable();
    private Vector missingImages = new Vector();
    private Vector exceptions = new Vector();
    private boolean selfIlluminated = false;
    /**
     * Set by serialize; from then on register and setBackface record changes in rewrite.
     */
    private boolean serialized = false;
    private boolean rewrite = false;
    private String meterText;
    private IntervalProgressListener meter;

    public MaterialsCollector(Vrml97Converter converter, File imageDir) {
        this.converter = converter;
        this.imageDir = imageDir;
    }

    /** Registers the materials a shape uses (pre-pass). */
    public void collect(br shape) {
        // Both stay null when the shape has no appearance; register then keys the material as "-"
        // and marks it unlit.
        ct material = null;
        cu texture = null;
        if (shape.appearance != null && shape.appearance.node != null) {
            cq app = (cq) shape.appearance.node;
            material = (ct) app.material.node;
            texture = (cu) app.texture.node;
        }
        getMatID(material, texture);
        if (shape.geometry.node instanceof ce) {
            ce faceSet = (ce) shape.geometry.node;
            // Per-colour materials are made only when every polygon of the index has three
            // vertices.
            if (faceSet.color.node != null && isTriangular(faceSet.coordIndex.getValueCopy())) {
                // one material per colour, looked up by colour index
                float[] colr = ((cl) faceSet.color.node).color.getValueCopy();
                Vector parts = new Vector();
                // The i + 2 bound drops an incomplete trailing triple, so 7 floats give 2 colours;
                // position k in parts is the material name for colour index k.
                for (int i = 0; i + 2 < colr.length; i += 3) {
                    parts.addElement(register(material, texture, hexColor(colr, i)).name);
                }
                converter.objectCache.put(shape, parts);
            }
        }
    }

    /** The ID of the material for this Material / ImageTexture pair (either may be null). */
    public String getMatID(ct material, cu texture) {
        return register(material, texture, null).name;
    }

    private MaterialEntry register(ct material, cu texture, String color) {
        // Only the first url of the texture is used.
        String url = null;
        if (texture != null && texture.url.getValueCount() > 0) {
            url = texture.url.getValueCopy()[0];
        }
        // With no material, url "a.png", both repeats true and no colour, the key is "-|a.png|true
        // true|null", because string concatenation writes null as "null".
        String key = (material == null ? "-" : material.diffuseColor.getValue()[0] + " " + material.diffuseColor.getValue()[1] + " "
                      + material.diffuseColor.getValue()[2] + " " + material.ambientIntensity.getValue() + " "
                      + material.specularColor.getValue()[0] + " " + material.shininess.getValue() + " " + material.transparency.getValue())
                     + "|" + url + "|" + (texture == null ? "" : texture.repeatS.getValue() + " " + texture.repeatT.getValue()) + "|" + color;
        MaterialEntry entry = (MaterialEntry) byKey.get(key);
        if (entry != null) {
            return entry;
        }
        // The name is chosen in this order: colour ("Color_ff0000"), material object name, url
        // base name, then "Material"; spaces become underscores before uniqueName.
        String name = color != null ? "Color_" + color
                      : material != null && material.objname != null ? material.objname
                      : url != null ? baseName(fileName(url)) : "Material";
        entry = new MaterialEntry(uniqueName(name.replace(' ', '_')), null);
        entry.desc = url != null ? fileName(url) : entry.name;
        if (material != null) {
            float[] diffuse = material.diffuseColor.getValue();
            entry.color = hexColor(diffuse, 0);
            entry.ambient = material.ambientIntensity.getValue();
            float[] spec = material.specularColor.getValue();
            // Specular is the mean of the three channels, so (0.3, 0.6, 0.9) gives 0.6.
            entry.specular = (spec[0] + spec[1] + spec[2]) / 3f;
            entry.glossiness = Math.max(0f, Math.min(1f, material.shininess.getValue()));
            // MaterialEntry writes an alpha element only when this is below 1, that is, when
            // transparency is above 0.
            entry.alpha = 1f - material.transparency.getValue();
        } else {
            unlit.add(entry);   // VRML97: no Material means unlit
        }
        // A per-vertex colour overrides the diffuse colour taken from the material.
        if (color != null) {
            entry.color = color;
        }
        if (url != null) {
            entry.imageFile = resolveImage(url);
            // An unresolved texture still keeps its file name as url, so the element names the
            // image, but copyImage skips it because imageFile is null.
            entry.url = entry.imageFile != null ? imageName(fileName(url), entry.imageFile) : fileName(url);
            entry.wrapU = texture.repeatS.getValue();
            entry.wrapV = texture.repeatT.getValue();
            // Each missing url is logged and listed once, however many materials use it.
            if (entry.imageFile == null && !missingImages.contains(url)) {
                missingImages.addElement(url);
                converter.log("Warning! Image file " + url + " not found");
            }
        }
        byKey.put(key, entry);
        materials.addElement(entry);
        if (serialized) {
            rewrite = true;   // found after the materials section was written
        }
        return entry;
    }

    public void setBackface(String matID) {
        for (int i = 0; i < materials.size(); i++) {
            MaterialEntry entry = (MaterialEntry) materials.elementAt(i);
            // Names pass through uniqueName, so this matches one entry; rewrite is set only when
            // backface actually changes.
            if (entry.name.equals(matID) && !entry.backface) {
                entry.backface = true;
                rewrite = true;
            }
        }
    }

    /** True if materials changed after the materials section was written (so it must be written again). */
    public boolean hasBackfaceMaterials() {
        // True after setBackface changed an entry or register added one after serialize.
        return rewrite;
    }

    public void setSelfIlluminated(boolean selfIlluminated) {
        this.selfIlluminated = selfIlluminated;
    }

    public void setMeter(String text, IntervalProgressListener meter) {
        this.meterText = text;
        this.meter = meter;
    }

    public Vector getMaterials() {
        return materials;
    }

    public Vector getMissingImagesList() {
        return missingImages;
    }

    public Vector getExceptionList() {
        return exceptions;
    }

    public void remove(MaterialEntry entry) {
        materials.removeElement(entry);
        // The entry is also taken out of every swaps list, so no base writes it inside itself.
        for (int i = 0; i < materials.size(); i++) {
            ((MaterialEntry) materials.elementAt(i)).swaps.removeElement(entry);
        }
    }

    /** Makes an alternate of the base material, to be swapped in; it is listed at the given index. */
    public MaterialEntry getEmptyMaterial(MaterialEntry base, int index) {
        // Only the lighting values and backface are copied from the base; colour and texture keep
        // the MaterialEntry defaults (white, no image).
        MaterialEntry entry = new MaterialEntry(uniqueName(base.name + "_alt"), base);
        entry.ambient = base.ambient;
        entry.specular = base.specular;
        entry.glossiness = base.glossiness;
        entry.alpha = base.alpha;
        entry.backface = base.backface;
        if (unlit.contains(base)) {
            unlit.add(entry);
        }
        base.swaps.addElement(entry);
        // The alternate is listed at index, but isAlternate is true, so serialize writes it only
        // inside its base.
        materials.insertElementAt(entry, index);
        return entry;
    }

    /** Writes the materials section and copies the textures into the model. */
    public void serialize(XMLOutputStream out) throws IOException {
        // Set before writing, so any material registered from here on marks the section for
        // rewriting.
        serialized = true;
        if (meter != null) {
            meter.start(meterText, 0.0, materials.size());
        }
        out.openElement("materials", null);
        for (int i = 0; i < materials.size(); i++) {
            MaterialEntry entry = (MaterialEntry) materials.elementAt(i);
            // Light is recomputed on each call, so a later setSelfIlluminated takes effect when
            // the section is written again.
            entry.light = (selfIlluminated || unlit.contains(entry)) ? "none" : "phong";
            // Textures of alternates are copied here too, although their elements are written
            // inside their base.
            copyImage(entry);
            if (!entry.isAlternate()) {
                entry.serialize(out);   // alternates are written inside their base
            }
            if (meter != null) {
                meter.completed(i + 1);
            }
        }
        out.closeElement();
    }

    private void copyImage(MaterialEntry entry) {
        // copiedImages holds model names, and imageName gives each file its own name, so each file
        // is written once across repeated serialize calls.
        if (entry.url.equals("") || entry.imageFile == null || copiedImages.contains(entry.url)) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(entry.imageFile);
            // The buffer is sized to the file length; the loop reads until it is full or the
            // stream ends.
            byte[] bytes = new byte[(int) entry.imageFile.length()];
            int n = 0;
            while (n < bytes.length) {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            in.close();
            converter.writeEntry(entry.url, bytes);
            copiedImages.add(entry.url);
        } catch (IOException exc) {
            // A read failure is recorded in the exception list, and the entry is still written
            // with its image name.
            exceptions.addElement("Can't read image " + entry.imageFile + ": " + exc.getMessage());
        }
    }

    // Finds a texture inside the image directory (or the working directory if none is set),
    // first by its relative path, then by its bare file name
    private File resolveImage(String url) {
        String path = url.startsWith("file:") ? url.substring(5) : url;
        try {
            // The base is made canonical and given a trailing separator, so a base of /img does
            // not accept a file under /images.
            File base = (imageDir != null ? imageDir : new File("")).getCanonicalFile();
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            File file = new File(base, path).getCanonicalFile();
            if (file.getPath().startsWith(prefix) && file.isFile()) {
                return file;
            }
            // Fallback: the bare file name directly in the base directory.
            file = new File(base, fileName(path));
            return file.isFile() ? file : null;
        } catch (IOException exc) {
            return null;
        }
    }

    // The name an image file gets in the model; different files never share one
    private String imageName(String name, File file) {
        // The same file always gets back the name it was given first.
        String known = (String) imageNames.get(file);
        if (known != null) {
            return known;
        }
        String base = baseName(name);
        String unique = name;
        // If "tex.png" is taken, this tries "tex_1.png", then "tex_2.png", keeping the extension.
        for (int suffix = 1; imageNames.containsValue(unique); suffix++) {
            unique = base + "_" + suffix + name.substring(base.length());
        }
        imageNames.put(file, unique);
        return unique;
    }

    private String uniqueName(String name) {
        String unique = name;
        // HashSet.add returns false for a name already used, so "Mat" becomes "Mat_1", then
        // "Mat_2".
        for (int suffix = 1; !usedNames.add(unique); suffix++) {
            unique = name + "_" + suffix;
        }
        return unique;
    }

    private static String hexColor(float[] rgb, int offset) {
        int color = 0;
        for (int i = 0; i < 3; i++) {
            // Each channel is clamped to 0..1 and scaled to 0..255, so (1, 0.5, 0) gives ff, 80,
            // 00, that is "ff8000".
            int c = Math.round(Math.max(0f, Math.min(1f, rgb[offset + i])) * 255f);
            color = (color << 8) | c;
        }
        String hex = Integer.toHexString(color);
        // Pads leading zeros: (0, 0, 1) gives "ff", which becomes "0000ff".
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    // The same test as MeshCollector: all polygons have three vertices
    private static boolean isTriangular(int[] index) {
        // n counts the vertices of the current polygon; a last polygon with no closing -1 is
        // checked at the end.
        int n = 0;
        for (int i = 0; i < index.length; i++) {
            if (index[i] == -1) {
                if (n != 3) {
                    return false;
                }
                n = 0;
            } else {
                n++;
            }
        }
        // An empty index counts as triangular.
        return n == 0 || n == 3;
    }

    private static String baseName(String file) {
        int dot = file.lastIndexOf('.');
        // dot > 0 keeps a name such as ".png" whole.
        return dot > 0 ? file.substring(0, dot) : file;
    }

    /** The file name of a path or url, without its folders. */
    public static String fileName(String path) {
        // Both slash kinds are checked; with neither, slash is -1 and the whole path is returned.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }
}
