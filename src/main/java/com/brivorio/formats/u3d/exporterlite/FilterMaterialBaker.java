/*
 * Turns each waypoint's filter material into solid-color alternate materials. perform walks every
 * sequence and waypoint and calls createFilteredMaterial for each selected material. That method
 * may first replace an image that no face samples beyond (0,0) with a single color. It then
 * derives a filtered color, adds it as an alternate and records a swap on the waypoint. The filter
 * is then removed from the waypoint. Images are decoded once per name into imageCache. On that
 * first decode, applyLuminanceLut rewrites the stored image using the averaged curve of every
 * filter selecting the material.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.image.ColorTransform;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SelectModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.ui.ImageWaiter;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

public class FilterMaterialBaker {

    private boolean bakeImages = true;       // bake the averaged curve into cached images
    
    private MasterModel model;
    /**
     * Maps image name to decoded pixels; entries keep the pixels read before applyLuminanceLut
     * replaces the stored bytes.
     */
    private Hashtable imageCache = new Hashtable();
    /**
     * Result of the latest scanObjects pass; replaceImageWithColor resets it before each scan, and
     * any textured face clears it.
     */
    private boolean solidColorOnly = true;
    
    public FilterMaterialBaker(MasterModel model) {
        this.model = model;
    }

    public void perform() {
        Vector sequence = model.getSequences().getSequence();
        for (int i=0; i<sequence.size(); i++) {
            SequenceModel seqModel = (SequenceModel)sequence.elementAt(i);
            Vector waypoint = seqModel.getWaypoint();
            for (int j=0; j<waypoint.size(); j++) {
                WaypointModel waypointModel = (WaypointModel)waypoint.elementAt(j);
                FilterMaterialModel filter = waypointModel.getFilterMaterial();
                if (filter != null) {
                    Vector selectList = filter.getSelect();
                    for (int k=0; k<selectList.size(); k++) {
                        SelectModel selectModel = (SelectModel)selectList.elementAt(k);
                        createFilteredMaterial(waypointModel, filter, selectModel.getID());
                    }
                    // Once removed here, later applyLuminanceLut scans see only filters of
                    // waypoints not yet handled, the current one included.
                    waypointModel.setFilterMaterial(null);
                }
            }
        }
    }
    
    private void createFilteredMaterial(WaypointModel waypoint, FilterMaterialModel filter, String selectMat) {
        MaterialModel mat = (MaterialModel)model.getMaterials().getMaterial(selectMat);
        // Ids with no matching material are skipped.
        if (mat == null) return;    
        
        if (mat.getImage() != null) {
            replaceImageWithColor(mat);
        }
        
        // Read after replaceImageWithColor, which may have set the image to null and so moved this
        // material onto the color branch.
        String imageName = mat.getImage();
        int lut[] = null;
        if (filter.getCurve() != null) {
            lut = filter.getCurve().getLut();
        }
        
        int color = 0;
        String prefix = "";
        if (imageName != null) {
            CachedImage cached = (CachedImage)imageCache.get(imageName);
            if (cached == null) {
                cached = new CachedImage(imageName);
                if (bakeImages) {
                    applyLuminanceLut(cached, mat.getID());
                }
                imageCache.put(imageName, cached);
            }
            // Average of the cached pixels, each mapped through this filter's lut.
            color = (new ColorCurve(cached.pixels, cached.width, cached.height, lut)).getColor();
        }
        else {
            color = ColorCurve.getColor(mat.getColor32(), lut);
            // The prefix marks color-based alternates in the new id and skips the lighting change
            // below.
            prefix = "c";
        }
        // For id "wood" the requested id is "filter_wood_alt" for an image material or
        // "cfilter_wood_alt" for a solid one; getUniqueAlternateID returns the final id.
        MaterialModel newMat = new MaterialModel(mat, mat.getUniqueAlternateID(prefix+"filter_"+mat.getID()+"_alt"), waypoint.getDesc(), null, mat);
        newMat.setColor32(color);
        // Image-derived colors get an ambient of at least 1 and a diffuse of 0; solid-color
        // alternates keep the copied lighting values.
        if (prefix.equals("")) {
            if (newMat.getAmbient() < 1.0f) newMat.setAmbient(1.0f);
            newMat.setDiffuse(0);
        }
        mat.addAlternateMaterial(newMat);
        // At this waypoint the original material id is swapped for the new one.
        waypoint.addSwapMaterial(mat.getID(), newMat.getID());
    }
    
    /**
     * Sums each channel of every color-curve lut that selects matID and divides by the match count
     * with integer division; red entries 100 and 201 at one index average to 150. Only the
     * luminance of each averaged entry is kept. The image's brightness is then remapped while its
     * U and V stay as they were.
     */
    private void applyLuminanceLut(CachedImage cached, String matID) {
        float[] avLUT = new float[256];
        int sumR[] = new int[256];
        int sumG[] = new int[256];
        int sumB[] = new int[256];
        int count = 0;              // amount of times this material is named in a select
        
        Vector sequence = this.model.getSequences().getSequence();
        for (int i=0; i<sequence.size(); i++) {
            SequenceModel seqModel = (SequenceModel)sequence.elementAt(i);
            Vector waypoint = seqModel.getWaypoint();
            for (int j=0; j<waypoint.size(); j++) {
                WaypointModel waypointModel = (WaypointModel)waypoint.elementAt(j);
                FilterMaterialModel filter = waypointModel.getFilterMaterial();
                if (filter == null)                 continue;
                if (filter.getCurve() == null)      continue;       // only do Color Curves as filters 
                
                Vector selectList = filter.getSelect();
                for (int k=0; k<selectList.size(); k++) {
                    SelectModel selectModel = (SelectModel)selectList.elementAt(k);
                    if (selectModel.getID().equals(matID)) {
                        count++;
                        int lut[] = filter.getCurve().getLut();
                        for (int z=0; z<256; z++) {
                            sumR[z] += (lut[z] >> 16) & 0xFF;
                            sumG[z] += (lut[z] >> 8) & 0xFF;
                            sumB[z] += lut[z] & 0xFF;
                        }
                    }
                }
            }
        }
        // When no curve filter selects this material, its stored image is left as it is.
        if (count==0)   return;

        float yuv[] = new float[3];
        float rgb[] = new float[3];
        for (int i=0; i<256; i++) {
            int r = sumR[i] / count;
            int g = sumG[i] / count;
            int b = sumB[i] / count;
            ColorTransform.forwardICT(r/255.0f, g/255.0f, b/255.0f, yuv);
            avLUT[i] = yuv[0];
        }

        // apply to the image
        int pix[] = cached.pixels;
        int newPix[] = new int[pix.length];
        for (int i=pix.length-1; i>=0; i--) {
            int a = pix[i];
            int r = (a >> 16) & 0xFF;
            int g = (a >> 8) & 0xFF;
            int b = a & 0xFF;
            ColorTransform.forwardICT(r/255.0f, g/255.0f, b/255.0f, yuv);
        
            // apply curve to the luminance
            int Y = Math.round(yuv[0]*255.0f);
            yuv[0] = avLUT[Y];

            ColorTransform.inverseICT(yuv[0], yuv[1], yuv[2], rgb);
            r = (int)(rgb[0]*255);
            if (r>255)  r = 255;
            if (r<0)    r = 0;
            g = (int)(rgb[1]*255);
            if (g>255)  g = 255;
            if (g<0)    g = 0;
            b = (int)(rgb[2]*255);
            if (b>255)  b = 255;
            if (b<0)    b = 0;
            
            // Output pixels are opaque; the source alpha is dropped.
            newPix[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        
        // Encoded as PNG at best compression and written back under the material's image name,
        // replacing its bytes in the data source.
        BufferedImage img = new BufferedImage(cached.width, cached.height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, cached.width, cached.height, newPix, 0, cached.width);
        PngEncoder png = new PngEncoder(img, true);
        png.setCompressionLevel(Deflater.BEST_COMPRESSION);
        byte[] imageData = png.pngEncode(true);

        String imageName = ((MaterialModel)(model.getMaterials().getMaterial(matID))).getImage();
        model.getDataSource().putBytes(imageName, imageData);
    }
    
    /**
     * Scans every object tree for faces using this material. If no face samples a texture
     * coordinate other than (0,0), it decodes the image, uses the bottom-left pixel as the
     * material color and removes the image. For a 4x3 image that pixel is index 4*(3-1) = 8.
     */
    private void replaceImageWithColor(MaterialModel materialModel) {

        solidColorOnly = true;
        Vector object = model.getObjects().getObject();
        scanObjects(object, materialModel);
        if (solidColorOnly) {
            byte[] imageData = model.getDataSource().getBytes(materialModel.getImage());
            
            Image image = Toolkit.getDefaultToolkit().createImage(imageData);
            ImageWaiter.waitForPixels(image, 300000);
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            // An image that decodes without a size leaves the material unchanged.
            if (w==-1 || h==-1) return;

            int pix[] = new int[w*h];
            PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pix, 0, w);
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");
                return;
            }
            image.flush();
            int color = pix[w*(h-1)];

            materialModel.setImage(null);
            materialModel.setColor32(color);
        }
    }
    
    /**
     * Recurses over child objects; a mesh whose face table stride is 4 only has its children
     * scanned. Elsewhere offset counts the faces of earlier groups, so z walks this group's rows
     * of seven ints. Entries 3 to 5 of a row index pairs in mapTable: face 2 reads
     * faceTable[17..19], and index 5 reads mapTable[10] and [11].
     */
    private void scanObjects(Vector object, MaterialModel materialModel) {
        if (object == null)     return;
        
        for (int i=0; i<object.size(); i++) {
            ObjectModel objModel = (ObjectModel)object.elementAt(i);
            MeshModel meshModel = objModel.getCurrentMesh();
            if (meshModel != null && meshModel.getFaces() != null) {
                Vector group = meshModel.getFaces().getGroup();
                
                if (meshModel.getFaces().getFaceTableStride()==4) {
                    scanObjects(objModel.getObject(), materialModel);
                    continue;
                }
                
                int offset = 0;
                for (int j=0; j<group.size(); j++) {
                    GroupModel groupModel = (GroupModel)group.elementAt(j);
                    int faces = groupModel.getCount();
                    String mat = groupModel.getMaterial();
                    if (mat.equals(materialModel.getID())) {
                        // without a map table there are no texels to test
                        if (meshModel.getMaps() == null)    continue;
                        
                        // test all the map texels for 0,0
                        int faceTable[] = meshModel.getFaces().getFaceTable();
                        float mapTable[] = meshModel.getMaps().getMapTable();
                        boolean allZeroes = true;
                        for (int z=offset; z<offset+faces; z++) {
                            int index0 = faceTable[7*z+3];
                            int index1 = faceTable[7*z+4];
                            int index2 = faceTable[7*z+5];
                            if (mapTable[2*index0]!=0 || mapTable[2*index0+1]!=0) {
                                allZeroes = false;
                                break;
                            }
                            if (mapTable[2*index1]!=0 || mapTable[2*index1+1]!=0) {
                                allZeroes = false;
                                break;
                            }
                            if (mapTable[2*index2]!=0 || mapTable[2*index2+1]!=0) {
                                allZeroes = false;
                                break;
                            }
                        }
                        // A group whose texels are all (0,0) leaves solidColorOnly unchanged.
                        if (allZeroes) {
                            offset += faces;
                            continue;
                        }
                        
                        // One group with any nonzero texel keeps the image for the whole material.
                        solidColorOnly = false;
                    }
                    offset += faces;
                }
            }
            scanObjects(objModel.getObject(), materialModel);
        }
    }
    
    /**
     * Decodes the named image from the data source and grabs its pixels as packed ARGB ints; an
     * interrupted grab is ignored.
     */
    private class CachedImage {
        int pixels[];
        int width;
        int height;
        
        CachedImage(String name) {
            byte[] imageData = getModel(FilterMaterialBaker.this).getDataSource().getBytes(name);
            Image image = Toolkit.getDefaultToolkit().createImage(imageData);
            ImageWaiter.waitForPixels(image, 300000);
            width = image.getWidth(null);
            height = image.getHeight(null);
            pixels = new int[width*height];
            try {
                PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
                pg.grabPixels();
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Gives CachedImage access to the enclosing baker's model.
     */
    static MasterModel getModel(FilterMaterialBaker filterMaterialBaker) {
        return filterMaterialBaker.model;
    }
    
}
