/*
 * Holds the list of ImageModel entries together with the default compression settings for images,
 * and reads and writes them as one images element. The XML constructor loads the defaults from
 * attributes and registers the image factory, after which the stream passes each parsed image to
 * newChild. Name lookups ignore case, and the counting and cleanup methods walk the list, going
 * through each image's web model and composite state. ImageModel.isInComposite calls back into
 * inComposite here, so an image needs this collection as its parent for those queries.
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

public class ImagesModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    /**
     * Images read from XML are appended in document order, while addImage puts new ones at the
     * front.
     */
    Vector images = new Vector();
    /**
     * The quality defaults are percentages. Their setters clamp them to 0 to 100, while the XML
     * constructor stores attribute values as read.
     */
    public float default_quality_wavelet = 60.0f;
    public float default_quality_lossless = 60.0f;
    public float default_quality_autorescale = 60.0f;
    public float default_JPEG_quality_LFM = 80.0f;
    public boolean default_JPEG_subsampling_LFM = true;
    public float default_JWL_quality = 95.0f;
    /**
     * The setters for quantization and HD texture size store any value without clamping.
     */
    public int default_JWL_quantization = 8;
    public int default_HD_texture_size_mpels = 24;
    public boolean default_use_lossless = false;
    public boolean default_recompress_jpeg = true;
    public boolean default_recompress_gif = false;
    
    public ImagesModel(XMLInputStream xstream, 
                       XMLAttributes attrs,
                       Object parent) {
        this.parent = (XMLSerializable)parent;

        // The current field value is passed as the fallback for each attribute, so an absent
        // attribute leaves the initializer value in place.
        default_quality_wavelet = attrs.get("default-quality-wavelet",
                                            default_quality_wavelet);
        default_quality_lossless = attrs.get("default-quality-lossless",
                                            default_quality_lossless);
        default_quality_autorescale = attrs.get("default-quality-autorescale",
                                            default_quality_autorescale);
        
        default_use_lossless = attrs.get("default-use-lossless",
                                    default_use_lossless);
        default_recompress_jpeg = attrs.get("default-recompress-jpeg",
                                    default_recompress_jpeg);
        default_recompress_gif = attrs.get("default-recompress-gif",
                                    default_recompress_gif);
        default_JPEG_quality_LFM = attrs.get("default-quality-jpeg-lfm",default_JPEG_quality_LFM);
        default_JPEG_subsampling_LFM = attrs.get("default-subsampling-jpeg-lfm",default_JPEG_subsampling_LFM);
        default_JWL_quality = attrs.get("default-quality-jwl",default_JWL_quality);
        default_JWL_quantization = attrs.get("default-quantization-jwl",default_JWL_quantization);
        default_HD_texture_size_mpels = attrs.get("default-hd-texture-size-mpels",default_HD_texture_size_mpels);
        xstream.register((XMLParent)this, ImageModel.getFactory());
    }

    public ImagesModel(Object parent) {
        this.parent = (XMLSerializable)parent;
    }

    public Vector getImages() { return images; }
    public void setImages(Vector images) {
        this.images = images;
    }
    
    public float getDefaultQualityWavelet() { return default_quality_wavelet; }
    public void setDefaultQualityWavelet(float qual) { 
        // Example: 120 becomes 100 and -5 becomes 0. NaN fails both comparisons and is stored as
        // is.
        if (qual < 0.0f) qual = 0.0f;
        if (qual > 100.0f) qual = 100.0f;
        default_quality_wavelet = qual;
    }

    public float getDefaultJPEGQualityLFM() { return default_JPEG_quality_LFM; }
    public void setDefaultJPEGQualityLFM(float qual) { 
        if (qual < 0.0f) qual = 0.0f;
        if (qual > 100.0f) qual = 100.0f;
        default_JPEG_quality_LFM = qual;
    }
    
    public boolean getDefaultJPEGSubsamplingLFM() { return default_JPEG_subsampling_LFM; }
    public void setDefaultJPEGSubsamplingLFM(boolean subsampling) { 
        default_JPEG_subsampling_LFM = subsampling; 
    }

    public float getDefaultJWLQuality() { return default_JWL_quality; }
    public void setDefaultJWLQuality(float qual) { 
        if (qual < 0.0f) qual = 0.0f;
        if (qual > 100.0f) qual = 100.0f;
        default_JWL_quality = qual;
    }
 
    public int getDefaultHDTextureSize() { return default_HD_texture_size_mpels; }
    public void setDefaultHDTextureSize(int mpels) { 
        default_HD_texture_size_mpels = mpels; 
    }
     
    public float getDefaultQualityLossless() { return default_quality_lossless; }
    
    public void setDefaultJWLQuantization(int quant) {
        default_JWL_quantization = quant;
    }
    
    public int getDefaultJWLQuantization() { return default_JWL_quantization; }
    
    public void setDefaultQualityLossless(float qual) { 
        if (qual < 0.0f) qual = 0.0f;
        if (qual > 100.0f) qual = 100.0f;
        default_quality_lossless = qual;
    }
    
    public float getDefaultQualityAutoRescale() { return default_quality_autorescale; }
    public void setDefaultQualityAutoRescale(float qual) { 
        if (qual < 0.0f) qual = 0.0f;
        if (qual > 100.0f) qual = 100.0f;
        default_quality_autorescale = qual;
    }

    public boolean getDefaultUseLossless() { return default_use_lossless; }
    public void setDefaultUseLossless(boolean b) { default_use_lossless = b; }
    public boolean getDefaultRecompressJPEG() { return default_recompress_jpeg; }
    public void setDefaultRecompressJPEG(boolean b) { default_recompress_jpeg = b; }
    public boolean getDefaultRecompressGIF() { return default_recompress_gif; }
    public void setDefaultRecompressGIF(boolean b) { default_recompress_gif = b; }

    public void resetAutoCompression() {
        for (int index = 0; index < images.size(); index++) {
            ImageModel im = (ImageModel)images.elementAt(index);
            // getWebModel creates a web model for any image that lacks one, so this pass can add
            // web models. Only auto-compressed images are changed: their compression type goes
            // back to undefined and the auto flag is cleared.
            WebModel web = im.getWebModel();
            if (web.isAutoCompressed()) {
                web.setCompressionType("undefined");
                web.setAutoCompressed(false);
            }
        }
    }
    
    public Vector getCompositeImages() {
        Vector composites = new Vector();
        for (int index = 0; index < images.size(); index++) {
            ImageModel im = (ImageModel)images.elementAt(index);
            // Compares the type ignoring case, where ImageModel.isComposite uses an exact match.
            if ((im.type != null) && im.type.equalsIgnoreCase(ImageModel.COMPOSITE)) {
                composites.addElement(im);
            }
        }
        return composites;
    }

    public void removeCompositeImages(boolean clearInComposite) {
        // Walks backwards so that removing an element does not shift an unvisited one into the
        // current index.
        for (int index = images.size() - 1; index >= 0; index--) {
            ImageModel im = (ImageModel)images.elementAt(index);
            if ((im.type != null) && im.type.equalsIgnoreCase(ImageModel.COMPOSITE)) {
                images.removeElement(im);
            }
            // With clearInComposite, images marked IN_COMPOSITE lose their type, so they no longer
            // count as parts of a composite.
            if (clearInComposite && (im.type != null) && im.type.equalsIgnoreCase(ImageModel.IN_COMPOSITE)) {
                im.setType(null);
            }
        }
    }
    
    public int uncroppedCount() {
        int cnt = 0;
        for (int index = 0; index < images.size(); index++) {
            ImageModel im = (ImageModel)images.elementAt(index);
            // Composites are skipped. UNKNOWN and FALSE both count as uncropped, while TRUE and
            // NEVER do not.
            if (im.isComposite()) continue;
            String cropped = im.getCropped();
            if (cropped.equals(ImageModel.UNKNOWN)) 
                cnt++;
            else if (cropped.equals(ImageModel.FALSE)) 
                cnt++;
        }
        return cnt;
    }
    
    public int undefinedCount() {
        int cnt = 0;
        for (int index = 0; index < images.size(); index++) {
            ImageModel im = (ImageModel)images.elementAt(index);
            // Skips composites and images inside one; isInComposite may also update each image's
            // type along the way. An image counts when its compression was chosen automatically or
            // it has none, and getWebModel creates a web model where one is missing.
            if (im.isComposite()) continue;
            if (im.isInComposite()) continue;
            if (im.getWebModel().isAutoCompressed()) 
                cnt++;
            else if (!im.getWebModel().isCompressed()) 
                cnt++;
        }
        return cnt;
    }
    
    public ImageModel getImage(String id) {
        Enumeration i = images.elements();
        while (i.hasMoreElements()) {
            ImageModel img = (ImageModel)i.nextElement();
            // The first match by case-insensitive name wins, and the result is null when nothing
            // matches.
            if (img.getImage().equalsIgnoreCase(id)) {
                return img;
            }
        }
        return null;
    }

    public ImageModel getOrCreateImage(String id) {
        ImageModel im = getImage(id);
        if (im == null) {
            // The two-argument ImageModel constructor gives the new image a web model, and
            // addImage puts it at the front of the list.
            im = new ImageModel(this, id);
            addImage(im);
        }
        return im; 
    }

    public void addImage(ImageModel image) {
        // Inserting at index 0 puts the newest image first, which also makes it the first one
        // getImage finds for a given name.
        images.insertElementAt(image, 0);
    }

    public void removeImage(String image) {
        // Only the first case-insensitive match is removed.
        for (int index = 0; index < images.size(); index++) {
            ImageModel im = (ImageModel)images.elementAt(index);
            if (im.getImage().equalsIgnoreCase(image)) {
                images.removeElement(im);
                return;
            }
        }
    }
    
    public WebModel getWebModel(String id) {
        Enumeration i = images.elements();
        while (i.hasMoreElements()) {
            ImageModel img = (ImageModel)i.nextElement();
            if (img.getImage().equalsIgnoreCase(id)) {
                return img.getWebModel();
            }
        }
        return null;
    }
    
    public void setDirty() {
    }

    /**
     * Asks each composite whether one of its sub-images has this name. ImageModel.isInComposite
     * relies on this answer.
     */
    public boolean inComposite(String name) {
        Enumeration i = images.elements();
        while (i.hasMoreElements()) {
            ImageModel img = (ImageModel)i.nextElement();
            if (img.isComposite()) {
                if (img.inComposite(name)) return true;
            }
        }
        return false;
    }

    public void removeUnlistedMaterials(Vector list) {
        // Rebuilds the list from the images whose removeUnlistedMaterials returns true. Composites
        // are pruned of unlisted sub-images in the same call.
        Vector toKeep = new Vector();
        Enumeration i = images.elements();
        while (i.hasMoreElements()) {
            ImageModel im = (ImageModel)i.nextElement();
            if (im.removeUnlistedMaterials(list)) {
                toKeep.addElement(im);
            }
        }
        images = toKeep;
        setDirty();
    }

    /**
     * Adds each image of images2 whose name, compared with exact case, is not already present. The
     * check runs against the growing list, so a name repeated inside images2 is added only once.
     * The added objects are the same instances and keep their existing parent field.
     */
    public void merge(ImagesModel images2) {
        if (images2 == null) return;
        Enumeration e = images2.images.elements();
        while (e.hasMoreElements()) {
            ImageModel im = (ImageModel)e.nextElement();
            boolean skip = false;
            Enumeration j = images.elements();
            while (j.hasMoreElements()) {
                ImageModel im2 = (ImageModel)j.nextElement();
                if (im2.getImage().equals(im.getImage())) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                images.addElement(im);
            }
        }
    }
    
//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Serialization /////////////////////////////////
    public void serialize(XMLOutputStream xstream) throws IOException {
        // Writes every default as an attribute, under the same names the XML constructor reads,
        // before the image children.
        xstream.openElement("images",
                            new Object[]{"default-quality-wavelet",
                                         new Float(default_quality_wavelet),
                                         "default-quality-lossless",
                                         new Float(default_quality_lossless),
                                         "default-quality-autorescale",
                                         new Float(default_quality_autorescale),
                                         "default-use-lossless",
                                         new Boolean(default_use_lossless),
                                         "default-recompress-jpeg",
                                         new Boolean(default_recompress_jpeg),
                                         "default-recompress-gif",
                                         new Boolean(default_recompress_gif),
                                         "default-quality-jpeg-lfm",
                                         new Float(default_JPEG_quality_LFM),
                                         "default-subsampling-jpeg-lfm",
                                         new Boolean(default_JPEG_subsampling_LFM),
                                         "default-quality-jwl",
                                         new Float(default_JWL_quality),
                                         "default-quantization-jwl",
                                         new Integer(default_JWL_quantization),
                                         "default-hd-texture-size-mpels",
                                         new Integer(default_HD_texture_size_mpels)
                            });
        xstream.serialize(images);
        xstream.closeElement();
    }

    public void newChild(Object child){
        if (child instanceof ImageModel){
            images.addElement(child);
        } else {
            Validation.unexpectedChild("images", child);
        }
    }
    
    public static XMLFactory getFactory() {
        return new DefaultXMLFactory("images", ImagesModel.class);
    }
}
