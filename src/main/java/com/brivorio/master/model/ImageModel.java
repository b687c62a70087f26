/*
 * Describes one image used by the model: its name, a type string that marks it as composite, part
 * of a composite or incomposable, tri-state cropped and alpha flags, and an optional WebModel with
 * its output settings. A composite image also carries a tile size, a tpi or scale value, and a
 * list of SubImageModel entries naming the images packed into it. The XML constructor reads the
 * attributes and registers the web and sub-image factories, and newChild stores the children the
 * stream then parses. ImagesModel drives the cross-image queries: isInComposite asks the parent
 * collection, which in turn calls inComposite on each composite.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ImageModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    String image = "";
    /**
     * Null means no type. The constants below give the other values, and getType maps null to an
     * empty string.
     */
    String type = null;
    /**
     * Holds one of UNKNOWN, TRUE, FALSE or NEVER, set through the three crop setters.
     */
    String cropped = "unknown";
    /**
     * Stays UNKNOWN until setHasAlpha or the has-alpha attribute sets it. setHasAlpha can only
     * store TRUE or FALSE, never UNKNOWN again.
     */
    String hasAlpha = "unknown";
    int tileSize = 32;
    /**
     * Composites use tpi and scale as alternatives: a nonzero value in one makes the setters zero
     * the other, and scale 0 means tpi-based.
     */
    float tpi = 0.0f;
    float scale = 0.0f;
    WebModel webModel;
    /**
     * Stays null until the first sub-image is added, so readers check for null first.
     */
    Vector subimages = null;

    public static final String COMPOSITE = "composite";
    public static final String IN_COMPOSITE = "in-composite";
    public static final String INCOMPOSABLE = "incomposable";
    public static final String UNKNOWN = "unknown";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String NEVER = "never";
    
    public ImageModel(XMLInputStream xstream, 
                      XMLAttributes attrs,
                      Object parent) {
        this.parent = (XMLSerializable)parent;
        image = attrs.get("image", image);
        type = attrs.get("type", type);
        cropped = attrs.get("cropped", cropped);
        hasAlpha = attrs.get("has-alpha", hasAlpha);
        // The tile, tpi and scale attributes are read only for composites; other images keep the
        // field defaults.
        if ((type != null) && (type.equals(COMPOSITE))) {
            tileSize = attrs.get("tile", tileSize);
            tpi = attrs.get("tpi", tpi);
            scale = attrs.get("scale", scale);
        }
        xstream.register((XMLParent)this, WebModel.getFactory());
        xstream.register((XMLParent)this, SubImageModel.getFactory());
    }

    public ImageModel(Object parent) {
        this.parent = (XMLSerializable)parent;
    }
    
    /**
     * Unlike the one-argument constructor, this one creates a WebModel. As a result hasSettings is
     * true, and getWidth and getHeight ask the web model instead of returning -1.
     */
    public ImageModel(Object parent, String name) {
        this.parent = (XMLSerializable)parent;
        image = name;
        webModel = new WebModel(this);
    }

    public ImageModel(Object parent, 
                      String name, boolean composite,int tileSize,int tpi,
                      float scale) {
        this.parent = (XMLSerializable)parent;
        image = name;
        type = COMPOSITE;
        this.tileSize = tileSize;
        this.tpi = tpi;
        this.scale = scale;
        webModel = new WebModel(this);
    }

    /**
     * For a composite, keeps only the sub-images whose name some material in list contains, and
     * reports whether any remain; with no sub-images it reports false. For other images nothing
     * changes, and the result says whether any material contains this image's name.
     * ImagesModel.removeUnlistedMaterials drops each image for which this returns false.
     */
    public boolean removeUnlistedMaterials(Vector list) {
        if (isComposite()) {
            if (subimages == null) return false;
            Vector toKeep = new Vector();
            Enumeration i = subimages.elements();
            while (i.hasMoreElements()) {
                SubImageModel im = (SubImageModel)i.nextElement();
                Enumeration j = list.elements();
                while (j.hasMoreElements()) {
                    MaterialModel mm = (MaterialModel)j.nextElement();
                    if (mm.containsImage(im.getImage())) {
                        toKeep.addElement(im);
                        break;
                    }
                }
            }
            subimages = toKeep;
            return (subimages.size() > 0);
        } else {
            Enumeration j = list.elements();
            while (j.hasMoreElements()) {
                MaterialModel mm = (MaterialModel)j.nextElement();
                if (mm.containsImage(image)) {
                    return true;
                }
            }
            return false;
        }
    }

    public String getImage() { return image; }
    public void setImage(String img) { image = img; }

    public int getTileSize() { return tileSize; }
    public void setTileSize(int tile) { tileSize = tile; }

    public float getTPI() { return tpi; }
    public void setTPI(float tpi) {
        this.tpi = tpi;
        // Example: on a composite with scale 1.5, setTPI(300) zeroes scale, so isTPIbased becomes
        // true. Non-composites keep their scale.
        if (isComposite() && (tpi != 0.0f)) 
            scale = 0.0f;
    }

    public float getScale() { return scale; }
    public void setScale(float scale) {
        // Ignored for non-composites. The nested setTPI(0) cannot zero scale again, because its
        // own check needs a nonzero tpi.
        if (isComposite()) {
            this.scale = scale;
            if (scale != 0.0f) 
                setTPI(0.0f);
        }
    }

    /**
     * Both tests look only at scale, so a composite with tpi and scale both 0 counts as tpi-based.
     */
    public boolean isTPIbased() { return (scale == 0.0f); }
    public boolean isScaleBased() { return (scale != 0.0f); }
    
    public String getType() { 
        if (type == null) return "";
        return type; 
    }
    public void setType(String type) { this.type = type; }
    
    public String getHasAlpha() { return hasAlpha; }
    public void setHasAlpha(boolean alpha) { 
        String val = null;
        if (alpha) val = TRUE;
        else val = FALSE;
        hasAlpha = val;
    }
    public boolean isAlphaDefined(){
        return !hasAlpha.equals(UNKNOWN);
    }
    public boolean hasAlpha() { return hasAlpha.equals(TRUE); }
    
    public String getCropped() { return cropped; }
    public void setCropped() { cropped = TRUE; }
    public void setNotCropped() { cropped = FALSE; }
    public void setNeverCrop() { cropped = NEVER; }
    
    public boolean isComposite() {
        if (type == null) return false;
        return type.equals(COMPOSITE);
    }

    /**
     * Matches sub-image names ignoring case, and only on composites that have sub-images.
     * ImagesModel.inComposite calls this on each composite.
     */
    public boolean inComposite(String name) {
        if (!isComposite()) return false;
        if (subimages == null) return false;
        for (int index = 0; index < subimages.size(); index++) {
            SubImageModel im = (SubImageModel)subimages.elementAt(index);
            if (im.getImage().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public boolean isInComposite() {
        // Requires the parent to be an ImagesModel. Besides answering, it keeps type in step: an
        // untyped image found in a composite becomes IN_COMPOSITE, and an IN_COMPOSITE image no
        // longer found goes back to null. Composite and incomposable types are left as they are.
        ImagesModel parentImages = (ImagesModel)parent;
        boolean result = parentImages.inComposite(image);
        if (result) {
            if (type == null) type = IN_COMPOSITE;
        } else {
            if ((type != null) && (type.equals(IN_COMPOSITE))) type = null;
        }
        return result;
    }
    
    public boolean isIncomposable() {
        if (type == null) return false;
        return type.equals(INCOMPOSABLE);
    }
    
    public void addSubImage(SubImageModel im) {
        if (subimages == null) subimages = new Vector();
        subimages.addElement(im);
    }

    public SubImageModel getSubImage(String name) {
        if (subimages == null) return null;
        for (int index = 0; index < subimages.size(); index++) {
            SubImageModel im = (SubImageModel)subimages.elementAt(index);
            if (im.getImage().equalsIgnoreCase(name)) return im;
        }
        return null;
    }

    public void removeImage(String img) {
        // Expects subimages to exist already. Only the first case-insensitive match is removed.
        for (int index = 0; index < subimages.size(); index++) {
            SubImageModel im = (SubImageModel)subimages.elementAt(index);
            if (im.getImage().equalsIgnoreCase(img)) {
                subimages.removeElement(im);
                return;
            }
        }
    }


    public boolean hasSettings() {
        // Calls isInComposite, so checking for settings can also change type.
        return (isInComposite() || (webModel != null));
    }
    
    public WebModel getWebModel() {
        // Created on the first request, so callers such as ImagesModel.resetAutoCompression always
        // get a web model, and the image gains one as a side effect.
        if (webModel == null) {
            webModel = new WebModel(this);
        }
        return webModel;
    }

    public void setWebModel(WebModel webModel) {
        if (webModel != null) webModel.setParent(this);
        this.webModel = webModel;
    }

    public Vector getSubimages() {
        return subimages;
    }

    public void setSubimages(Vector subimages) {
        this.subimages = subimages;
    }

    public int getWidth() {
        // Returns -1 when no web model exists. Unlike getWebModel, these accessors never create
        // one, and the matching setters do nothing in that case.
        if (webModel == null) return -1;
        return webModel.getWidth();
    }
    
    public void setWidth(int width) {
        if (webModel == null) return;
        webModel.setWidth(width);
    }
    public int getHeight() {
        if (webModel == null) return -1;
        return webModel.getHeight();
    }
    
    public void setHeight(int height) {
        if (webModel == null) return;
        webModel.setHeight(height);
    }
    

    public void setDirty() {
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Serialization /////////////////////////////////
    public void serialize(XMLOutputStream xstream) throws IOException {
        if ((type != null) && (type.equals(COMPOSITE))) { 
            // A composite with no sub-images writes nothing at all, not even its web settings.
            if ((subimages == null) || (subimages.size() == 0)) return;
            // tpi and scale are passed as null when zero, so only the one in use carries a value.
            xstream.openElement("image", new Object[]{"image", image,
                                                      "type", type,
                                                      "tile", new Integer(tileSize),
                                                      "tpi",
                                                      (tpi != 0.0f) ? new Float(tpi):null,
                                                      "scale",
                                                      (scale != 0.0f) ? new Float(scale):null
            });
            if (subimages != null) xstream.serialize(subimages);
        } else {
            // The has-alpha attribute is written only once the alpha state is known.
            if (hasAlpha.equals(UNKNOWN)) {
                xstream.openElement("image", new Object[]{"image", image,
                                                          "cropped", cropped,
                                                          "type", type});
            } else {
                xstream.openElement("image", new Object[]{"image", image,
                                                          "cropped", cropped,
                                                          "type", type,
                                                          "has-alpha", hasAlpha});
            }
        }
        // The web model follows the sub-images inside the same image element.
        xstream.serialize(webModel);
        xstream.closeElement();
    }
    
    public void newChild(Object child){
        if (child instanceof SubImageModel){
            // Sub-images are appended in document order, and the list is created with the first
            // one.
            if (subimages == null) subimages = new Vector();
            subimages.addElement(child);
        } else if (child instanceof WebModel){
            webModel = (WebModel)Validation.assignOnce("web", webModel, child);
        } else {
            Validation.unexpectedChild("image", child);
        }
    }
    
    public static XMLFactory getFactory() {
        return new DefaultXMLFactory("image", ImageModel.class);
    }
}
