/*
 * Loads a zipped model archive into a MasterDataSource and walks every runtime material. For each
 * plain image texture it clears pixels that no triangle of that material covers and grows the
 * covered area by averaging neighbours. It then drops fully empty rows and columns, remaps the
 * affected UVs and writes the re-encoded image and a new master.xml back into the archive bytes.
 * createPaddedXMM drives the sequence, processMaterial decides per image, and createCroppedImage
 * does the pixel work through shared fields (pixels, width, height, xMap, yMap, origWidth,
 * origHeight) that each step overwrites for the next. The cancelled flag is polled between steps
 * so that a cancel returns early.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.ImageRescaler;
import com.brivorio.compress.image.CompositeImageBuilder;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.formats.ImageFormatsConverter;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.ui.ImageWaiter;
import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** For every X3M model inside XMM, crop all images. Texture UV in objects is
 * also recalculated.
 */
public class XmmCropper implements Cancellable {
    /**
     * Owner of the confirmation dialogs and source of the status bar progress bar.
     */
    private vSpaceTexture parent;
    /**
     * Half-size of the neighbourhood averaged by createOnePixelPad; 1 gives a 3x3 window and also
     * leaves a 1-pixel frame of the image that is never padded.
     */
    private int padRadius=1;
    private MasterModel master;
    String xmmPath;
    /**
     * Per-image options; when null, the should* helpers and getPaddingWidth return fixed defaults
     * instead.
     */
    private ImagePreprocDialog settings;
    /**
     * Name of the image being processed, used both as the key into the data source and as the
     * ImagesModel entry.
     */
    private String currentImage;
    /**
     * Last decoded image, kept so the UV dialog can show a scaled preview of it.
     */
    private Image loadedImage;
    private
    int width,height;
    /**
     * Size before cropping, needed by remapFaceUVs to turn a UV back into an old column or row
     * index.
     */
    private int origWidth,origHeight;
    private int pixels[]; //ARGB==>alpha=0 means transparency
    private MasterDataSource dataSource;
    private MaterialRuntime materials[];
    private ObjectRuntime objects[];
    /**
     * Graphics of the mask image; only valid while padMaskedPixels runs, since it is disposed at
     * its end.
     */
    private Graphics graphics;
    /**
     * Number of triangles drawn into the mask for the current material, reset by each
     * padMaskedPixels call.
     */
    private int triangleCount=0;
    /**
     * An empty column or row gets the index of the next kept one. Example: columns empty, filled,
     * empty, filled give xMap 0,0,1,1 and a new width of 2.
     */
    private int xMap[],yMap[]; //old column/row index ==> new column/row index
    /**
     * Channel totals and count of every pixel filled by createOnePixelPad.
     */
    private long sumR,sumG,sumB,sampleCount;
    /**
     * Out-of-range UV farthest from 0.5 seen by the last counting pass; invalidUV resets it to
     * 0.5, which is at distance zero, so any invalid value replaces it.
     */
    private float extremeUV;
    /**
     * ID of the last object visited by countInvalidUV; shown in the invalid-UV dialog.
     */
    private String objectID;
    /**
     * Names already cropped in this run, so an image shared by several materials is processed only
     * once.
     */
    private Vector processedImages = new Vector();
    /**
     * Also mixed into padded pixels during the background pass of padMaskedPixels.
     */
    private int fillColor=0xff808080; //gray used to fill the background
    /**
     * Compared against the edge pixels by isMostlyBackground.
     */
    private int borderColor=0xff808080; //image bgr if any
    private ProgressPanel progressDialog;
    /**
     * Set by cancel and polled between steps and inside the padding loops.
     */
    private boolean cancelled = false;
    private ImageModel currentImageModel;
    public XmmCropper(vSpaceTexture parent,String xmmPath,ImagePreprocDialog settings)
    {
        this.parent=parent;
        this.xmmPath=xmmPath;
        this.settings=settings;
        // The progress bar is only taken when a parent exists.
        if (parent != null)
            progressDialog = parent.statusBar.getProgressbar();
    }

    public void cancel() {
        // Only sets the flag; running loops see it at their next check and return early.
        cancelled = true;
        progressDialog.reset();
    }

    /** Load XMM from the path passed to the constructor, crop its images
     * and serialize it again.
     * @return bytes of the new XMM, or null if cancelled
     */
    public byte[] createPaddedXMM() throws Exception
    {
        dataSource = new MasterDataSource();
        // The whole archive is read into the data source, and master.xml from it is parsed into
        // the model.
        dataSource.putZIP(new FileInputStream(xmmPath));
        InputStream stream = dataSource.getStream("master.xml"); //NOI18N
        master = MasterModel.openFromStream(dataSource, stream, "");
	if(master==null)
            throw new Exception("Master model not created from imported XMM");
        new ImageFormatsConverter(master, dataSource, new ProgressAdapter(parent.statusBar.getProgressbar())).convert();
	SceneRuntime sceneRuntime = master.getSceneRuntime();
	materials=sceneRuntime.getMaterials();
        // One progress step per material plus one for saving; for example, 5 materials give a
        // range of 0 to 6.
        progressDialog.setMinMax(this, 0, materials.length + 1);

        // Meshes can be shared among several objects, hence we split them

        new MeshSplitter(master,dataSource).split();

	// Objects and materials are read again after the split so that later steps work on the split
	// meshes.
	sceneRuntime = master.getSceneRuntime();
	objects=sceneRuntime.getObjects();
        materials=sceneRuntime.getMaterials();


        //crop each image

        triangleCount=0;
        processedImages = new Vector();
	// The loop index j is the material index stored in every fourth tris entry, which
	// drawTrianglesForMaterial matches to find this material's triangles.
	for(int j=0;j<materials.length;j++) {
            if(materials[j].image!=null) {
                progressDialog.setText("Cropping "+materials[j].image);
                processMaterial(j,materials[j]);
            }
            else
                markAlternateMaterials(j,materials[j]);
            progressDialog.setValue(j+1);
            // Checked after each material; a cancel returns null before anything is serialized.
            if (cancelled)
                return null;
        }
        //Save
        ByteArrayOutputStream newXmmInMemory = new ByteArrayOutputStream(8*1024*1024);
        ByteArrayOutputStream newMasterXML = new ByteArrayOutputStream(8*1024);

        // master.xml is serialized and stored first, then the whole data source is zipped, so the
        // archive holds the new XML together with the image bytes put earlier.
        XMLOutputStream str = new XMLOutputStream(newMasterXML);
	master.serialize(str);
        byte newMasterBytes[] = newMasterXML.toByteArray();
        dataSource.putBytes("master.xml", newMasterBytes);

        dataSource.serialize(newXmmInMemory, new ProgressAdapter(progressDialog), "Preparing XMM ...");
        progressDialog.setValue(materials.length + 1);
        progressDialog.reset();
        return newXmmInMemory.toByteArray();
    }

    /** Take a material referencing a proper (not composite) image, either
     * crop+pad it or mark it as not to be cropped.
     */
    private void processMaterial(int j,MaterialRuntime material) {
        currentImage = material.image;

        // Create the ImageModel
        ImagesModel imagesModel = master.getImages();
        // Reuse the image's existing model, otherwise create and register one so that its crop
        // state can be recorded.
        currentImageModel = imagesModel.getImage(currentImage);
        if (currentImageModel == null)
        {
            currentImageModel = new ImageModel(imagesModel, currentImage);
            imagesModel.addImage(currentImageModel);
        }

        // Images recognised by CompositeImageBuilder.isEHLTexture are never cropped.
        if(CompositeImageBuilder.isEHLTexture(master,currentImage)) {
            currentImageModel.setType("incomposable");
            currentImageModel.setNeverCrop();
        }
        else if(!currentImage.endsWith(".gif") && !currentImage.endsWith(".GIF"))
        {
            // Multitexture: the main image and every non-null alternate image get an incomposable,
            // never-crop model, so none of them are cropped.
            if ((material.alternateMaterials != null) && (material.alternateMaterials.length != 0))
            //handle case of multitexture
            {
                currentImageModel.setType("incomposable");
                currentImageModel.setNeverCrop();
                for (int i = 0; i < material.alternateMaterials.length; i++)
                {
                    MaterialRuntime alt = material.alternateMaterials[i];
                    if (alt != null)
                    if (alt.image != null)
                    {
                        ImageModel altImageModel = new ImageModel(imagesModel, alt.image);
                        imagesModel.addImage(altImageModel);
                        altImageModel.setType("incomposable");
                        altImageModel.setNeverCrop();
                    }
                }
            }
            else
            {
                if(currentImage==null)
                    return; //solid tex without image
                // These early returns skip images already handled in this run or already flagged
                // cropped or never in the model.
                if(processedImages.contains(currentImage)) //already processed
                    return; //already processed
                if(currentImageModel.getCropped().equals("true")) //already cropped
                    return;
                if(currentImageModel.getCropped().equals("never")) //never to be cropped
                    return;
                createCroppedImage(j,currentImageModel);
                // Recorded after createCroppedImage even when it returned early, so the image is
                // not tried again for another material.
                processedImages.add(currentImage);
            }
        }
        else
        {
            // GIF images (.gif or .GIF) are left as they are and flagged never to be cropped.
            currentImageModel.setType("incomposable");
            currentImageModel.setNeverCrop();
        }
    }
    /**
     * For each non-null alternate image of a material that has no own image, registers a new
     * incomposable, never-crop ImageModel.
     */
    private void markAlternateMaterials(int j,MaterialRuntime material) {
        // Create the ImageModel
        ImagesModel imagesModel = master.getImages();
        if (material.alternateMaterials != null)
        if (material.alternateMaterials.length > 0)
            for (int i = 0; i < material.alternateMaterials.length; i++)
            {
                MaterialRuntime alt = material.alternateMaterials[i];
                if (alt != null)
                if (alt.image != null)
                {
                    ImageModel altImageModel = new ImageModel(imagesModel, alt.image);
                    imagesModel.addImage(altImageModel);
                    altImageModel.setType("incomposable");
                    altImageModel.setNeverCrop();
                }
            }
    }



    /**
     * Without settings the defaults are: preprocess yes, flatten no, crop yes, pad yes, padding
     * width 12.
     */
    private boolean shouldPreprocess(String image) {
        if(settings!=null)
            return settings.getPreproc(image);
        return true;
    }
    private boolean shouldFlatten(String image) {
        if(settings!=null)
            return settings.getFlatten(image);
        return false; //not passed, do not flatten
    }
    private boolean shouldCrop(String image) {
        if(settings!=null)
            return settings.getCrop(image);
        return true; //not passed, do crop
    }
    private boolean shouldPad(String image) {
        if(settings!=null)
            return settings.getPadding(image);
        return true; //not passed, do pad
    }
    /**
     * The width is passed to padMaskedPixels, which runs width/2 plain passes and width/2
     * background passes; the default 12 gives 6 + 6 passes, so up to 12 pixels of growth.
     */
    private int getPaddingWidth(String image) {
        if(settings!=null)
            return settings.getPaddingWidth(image);
        return 12; //not passed, default width is 12px
    }
    /** Load the current image, crop and pad it, and save it again into
     * the data source.
     * Delete pixels not covered by triangles of material j.
     * Crop the image to the size of its non-empty fragment.
     * Pad the remaining empty pixels by averaging the neighbors.
     * @param j
     * @param imageModel
     */
    public void createCroppedImage(int j,ImageModel imageModel)
    {
        boolean cropped = false;
        boolean hasAlpha = false;
        // With preprocessing off, the image bytes are left unchanged and only the model state is
        // set.
        if(!shouldPreprocess(currentImage)) {
            imageModel.setNotCropped();
            return;
        }
	pixels=null;
	// A load failure, including a null result, is printed to stdout and leaves the model state
	// unchanged.
	try {
            pixels=loadPixels(currentImage);
            if(pixels==null)
                throw new Exception();
	} catch(Exception e) {
            System.out.println("Can not load image "+currentImage);
            return;
	}
        // Transparency counts only when flattening is not requested; a flattened image goes on
        // like an opaque one.
        hasAlpha = hasTransparency(pixels) && !shouldFlatten(currentImage);
        if (hasAlpha)
        //transparent pixels shouldn't be cropped and padded
        {
            imageModel.setNeverCrop();
            return;
        }




        // First visit only: an image whose edge is mostly borderColor is flagged cropped and left
        // untouched; otherwise it is flagged not cropped and processing continues.
        if(imageModel.getCropped().equals("unknown"))
        {
            if (isMostlyBackground(pixels))
            {
                imageModel.setCropped();
                return;
            }
            else
            {
                imageModel.setNotCropped();
            }
        }
        boolean cropThis = true;
        if (cancelled)
            return;

        if (cancelled)
            return;
        // If UV coordinates are outside of 0-1 range, cropping is not possible.
        // Slightly invalid UV are rounded, otherwise we ask what to do.
        int ninv = invalidUV(currentImage, master.getObjects().getObject(), false);
        if (cancelled)
            return;
        // invalidUV returns -1 when no material uses the image, which this test treats like zero
        // invalid coordinates.
        if (shouldCrop(currentImage))
        if (ninv > 0)
        {
            int res = 0;
            // Near misses are rounded without asking. Example: an extreme of 1.02 or -0.03 gives
            // YES directly, while 1.2 opens the dialog.
            if ((extremeUV > 1) && (extremeUV < 1.05)
                || (extremeUV < 0) && (extremeUV > -0.05))
                res = JOptionPane.YES_OPTION;
            else
                res = JOptionPane.showConfirmDialog(parent, "There are "+ninv+" invalid UV coordinates in object "+objectID+" on image "+currentImage+"\n" +
                                              "The largest/smallest of them is "+extremeUV+"\n"+
                                              "Do you want to round all invalid UV to 0.0 or 1.0?\n"+
                                              "In case of NO, the UV will not be changed and the image will not be cropped",
			      currentImage, JOptionPane.YES_NO_CANCEL_OPTION,
			      JOptionPane.QUESTION_MESSAGE,new ImageIcon(scalePreview(loadedImage)));
            // Cancel in the dialog stops the whole run through cancel().
            if(res==JOptionPane.CANCEL_OPTION) {
                cancel();
                return;
            }
            // Second pass with correct=true clamps every invalid coordinate to 0 or 1.
            if (res == JOptionPane.YES_OPTION)
                invalidUV(currentImage, master.getObjects().getObject(), true);
            else
            {
                // On NO the UVs stay as they are; the pixels are still re-encoded below,
                // uncropped.
                cropThis = false;
                imageModel.setType("incomposable");
                imageModel.setNeverCrop();
            }
        }

        if (cropThis)
        {


            // ok starts true so that, with cropping disabled, padding and encoding still run.
            boolean ok=true;
            if(shouldCrop(currentImage)) {
                // Returns false when no triangle maps to the image or on cancel; cropping and UV
                // remapping are then skipped, but filling and encoding still run.
                ok=padMaskedPixels(j,getPaddingWidth(currentImage));
                if(ok) {
                    cropped=cropToContent();
                    // An empty crop returns before encoding, so the data source keeps the old
                    // bytes.
                    if(!cropped)
                        return; //nothing left after cropping
                    if (cancelled)
                        return;
                    // UVs can only be remapped after cropToContent, because remapping reads xMap,
                    // yMap and the new width and height.
                    applyCropToMaterial(currentImage, master.getObjects().getObject());
                    master.setDirty();
                    imageModel.setWidth(width);
                    imageModel.setHeight(height);
                }
            }
            if (cancelled)
                return;
            // Turns every alpha-0 pixel, including the zeros left by masking, into fillColor
            // before encoding.
            if(shouldPad(currentImage))
                fillTransparentPixels();
        }
        paddedPixels=null;


        //Retrieve image from cropped pixels, write into stream
        if (cancelled)
            return;
        // The scan size is the current width, which after a crop is the cropped width.
        Image paddedImage = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(width,height,ColorModel.getRGBdefault(),pixels,0,width));
        byte res[];
        // The encoder follows the extension: JPEG for .jpg or .JPG, PNG otherwise; hasAlpha is
        // always false here because alpha images returned above.
        if(currentImage.endsWith(".jpg") || currentImage.endsWith(".JPG")) {
            res = JpegEncoder.encode(paddedImage,100,1092,1);
        }
        else {
            PngEncoder encoder = new PngEncoder(paddedImage, hasAlpha);
            encoder.setCompressionLevel(9);
            res=encoder.pngEncode(true);
        }

        if (cancelled)
            return;
        // Overwrites the image's entry in the data source with the processed bytes.
        dataSource.putBytes(currentImage, res);

        // Final state: cropped; crop disabled gives not cropped; a crop that was wanted but did
        // not happen gives never.
        if(cropped)
            imageModel.setCropped();
        else if(!shouldCrop(currentImage))
            imageModel.setNotCropped();
        else
            imageModel.setNeverCrop();
    }

    /** Load image to pixel array.
     */
    private int[] loadPixels(String image) throws Exception {
	//Load
	byte b[] = dataSource.getBytes(image);
        loadedImage = Toolkit.getDefaultToolkit().createImage(b);
	Image im = loadedImage;
        // Waits up to 5 minutes (5*60*1000 ms) for the image to decode.
        ImageWaiter.waitForPixels(im, 5*60*1000);
	width = im.getWidth(null);
	height = im.getHeight(null);
        // limitResolution may replace the image with a smaller one, so the size is read again.
        im=loadedImage=limitResolution(im,width,height);
	width = im.getWidth(null);
	height = im.getHeight(null);

	//image loaded
	if(width!=-1 && height!=-1) {

	    // The grabbed pixels also become the pixels field, so createCroppedImage works on this
	    // same array.
	    pixels = new int[width*height];
	    PixelGrabber pg = new PixelGrabber(
            im, 0, 0, width, height, pixels, 0, width);

	    try {
		pg.grabPixels();
	    } catch (InterruptedException e) {
		System.err.println("interrupted waiting for pixels!");
		return null;
	    }
	} else {
	    return null;
	}

	im.flush();
	return pixels;
    }
    private Image limitResolution(Image image,int width,int height)
    {
        // The limit is 4*1024*1024 pixels; 2048x2048 (exactly 4194304) passes unchanged, while
        // 2049x2048 asks.
        if (width * height > 4*1024*1024)
        {
            int res= JOptionPane.showConfirmDialog(parent,"Image "+currentImage +" is of too high resolution "+width+"x"+height+"\n" +
                "It's recommended to lower its resolution. Do you want to do this?\n",
                currentImage, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,new ImageIcon(scalePreview(image)));
                if(res==JOptionPane.YES_OPTION)
                {
                    // On YES the image is rescaled by a factor of 0.5 and re-encoded into the data
                    // source, so the archive keeps the smaller version too; PNG output keeps alpha
                    // here.
                    image = ImageRescaler.rescale(image,0.50f);
                    byte res2[];
                    if(currentImage.endsWith(".jpg") || currentImage.endsWith(".JPG")) {
                        res2 = JpegEncoder.encode(image,100,1092,1);
                    }
                    else {
                        PngEncoder encoder = new PngEncoder(image, true);
                        encoder.setCompressionLevel(9);
                        res2=encoder.pngEncode(true);
                    }
                    dataSource.putBytes(currentImage,res2);
                    return image;
                } else
                    return image;
        }
        else
            return image;
    }

    private boolean hasTransparency(int pix[]) {
	for(int i=0;i<pix.length;i++)
            if(((pix[i]>>24)&0xff)!=0xff)
                return true;
	return false; //no transparent pixels
    }
    /**
     * Counts edge pixels equal to borderColor; corner pixels are checked twice. Example: a 10x10
     * image checks 40 positions and needs at least 21 matches.
     */
    private boolean isMostlyBackground(int pix[])
    {
        int np = 0;
        int nbgr = 0;
        //top & bottom rows
        for (int x = 0; x < width; x++)
        {
            if (pix[x] == borderColor)
                nbgr++;
            if (pix[(height - 1) * width + x] == borderColor)
                nbgr++;
            np += 2;
        }
        //left & right columns
        for (int y = 0; y < height; y++)
        {
            if (pix[y * width + 0] == borderColor)
                nbgr++;
            if (pix[y * width + width - 1] == borderColor)
                nbgr++;
            np += 2;
        }
        if (nbgr > np / 2)
            return true;
        else
            return false;
    }

    private Image scalePreview(Image image)
    {
        // Uses the width and height fields, not the passed image's size. Example: 800x600 gives
        // min(0.5, 0.5) = 0.5, so 400x300; 200x100 gives 2 and 3, capped to 1.
        float wScale = 400f / width;
        float hScale = 300f / height;
        float scale = Math.min(wScale, hScale);
        if (scale > 1.0f)
            scale = 1.0f;
        return ImageRescaler.rescale(image, scale, false);
    }

    /** Clear all pixels not covered by triangles of material j and pad
     *  the cleared pixels next to the covered ones.
     *  In pixels array, 0 is used as non-defined color.
     * @return false, if no triangle is mapped to the image or if cancelled
     */
    private boolean padMaskedPixels(int j,int width) {
	// The parameter width is the padding width, so the mask size uses this.width and this.height.
	BufferedImage img = new BufferedImage(this.width,this.height,BufferedImage.TYPE_INT_RGB);
	graphics = img.getGraphics();
	// Triangles are filled white on a black background; every pixel not exactly white becomes 0,
	// which marks it as empty.
	graphics.setColor(Color.white);
	// Reset so the check below counts only this material's triangles.
	triangleCount=0;
	for(int i=0;i<objects.length;i++)
	    drawTrianglesForMaterial(j,objects[i]);
	if(triangleCount==0) {
	    // *** no triangles mapped ****
	    JOptionPane.showMessageDialog(parent,"There are no triangles mapped to the image "+currentImage+"\n"
					  +"You may want to exclude this image from the original model",
					  "No triangles mapped", JOptionPane.ERROR_MESSAGE);
	    return false; //image has no triangle
	} 
	int mask[] = new int[this.width*this.height];
	img.getRGB(0,0,this.width,this.height,mask,0,this.width);
	for(int i=0;i<pixels.length;i++)
	    if(mask[i]!=0xffffffff) //not white
		pixels[i]=0;
        //Now use averaging to pad as much as passed padWidth
        paddedPixels = null;
        // First pass set: averages only real neighbours, growing the covered region by one pixel
        // per pass.
        for (int i = 0; (i < width / 2) && !cancelled; i++)
        {
            createOnePixelPad(false, 0);
        }
        // Second pass set: empty neighbours may also add fillColor, up to i/2+1 of them (passes 0
        // and 1 allow 1, passes 2 and 3 allow 2), fading the edge toward gray.
        for (int i = 0; (i < width / 2) && !cancelled; i++)
        {
            createOnePixelPad(true, i/2);
        }
	graphics.dispose();
	img.flush();
	// A cancel during padding also reports failure.
	return !cancelled;
    }
    
    /**
     * Reused vertex buffers for fillPolygon, which avoids allocating per triangle.
     */
    private int polyX[] = new int[3];
    private int polyY[] = new int[3];

    /**
     * Scratch copy written by createOnePixelPad while it reads pixels; allocated on the first
     * pass.
     */
    private int [] paddedPixels;
    /** Draw all triangles of material j into the mask, recursively.
     */
    private void drawTrianglesForMaterial(int j,ObjectRuntime object) {
	if(object==null)
	    return;
	if(object.children!=null) {
	    // Children are drawn first, then this object's own triangles.
	    for(int i=0;i<object.children.length;i++)
		drawTrianglesForMaterial(j,object.children[i]);
	}
	int tris[] = object.tris;
	if(tris==null || object.texCoords==null)
	    return;
	float []tex = object.texCoords[0];
	if(tex==null)
	    return;
	// tris holds 4 ints per triangle: three vertex indices, then the material index.
	for(int x=0 ;x<tris.length;x+=4) {
	    if(tris[x+3]==j) {
		int v0 = tris[x];
		int v1 = tris[x+1];
		int v2 = tris[x+2];
		// UV is scaled to pixels with v flipped, since image rows go downward. Example: u=0.25,
		// v=0.75 on 200x100 gives x=50, y=25.
		polyX[0] = Math.round(tex[2*v0+0]*width);
		polyY[0] = Math.round((1-tex[2*v0+1])*height);
                
		polyX[1] = Math.round(tex[2*v1+0]*width);
		polyY[1] = Math.round((1-tex[2*v1+1])*height);
                
		polyX[2] = Math.round(tex[2*v2+0]*width);
		polyY[2] = Math.round((1-tex[2*v2+1])*height);
                                
		graphics.fillPolygon(polyX,polyY,3);
		triangleCount++;
	    }
	}
    }

    /**
     * Each pass reads pixels and writes paddedPixels, so a pixel filled now only feeds its
     * neighbours in the next pass; growth is one pixel per call.
     */
    public void createOnePixelPad(boolean considerBackground,int limbgr) {
        if (paddedPixels == null || paddedPixels.length < width*height)
        {
            paddedPixels = new int[width * height];
            // The copy keeps the known pixels; only positions that are exactly 0 are changed
            // below.
            System.arraycopy(pixels,0,paddedPixels,0,pixels.length);
        }
        //average non-null neighbours of every pixel, averaged is original
        int stride = width;
	int h1=height-padRadius;
        int w1;
	// The frame of padRadius rows and columns is skipped so that neighbour indices stay inside the
	// array.
	for(int y=padRadius;y<h1;y++) {
	    w1=width-padRadius;
	    for(int x=padRadius;x<w1;x++) {
                int sum0 = 0;
                int sum1 = 0;
                int sum2 = 0;
                int index = y*stride+x;
                int p=pixels[index];
		if(p==0) {
		    //no pixel value, try to pad it
		    int n = 0;
                    int nonbgr = 0; //number of neighbors which are not bgr-filled
                    int bgr=0;
		    for(int dy=-padRadius;dy<=padRadius;dy++) {
                        int y1 = (y+dy)*stride;
			for(int dx=-padRadius;dx<=padRadius;dx++) {
                                int index1 = y1+x+dx;
                                int p1 = pixels[index1];
                                if(p1!=0) //has value
				{
                                    sum0+=(p1>>>16)&0xff;
                                    sum1+=(p1>>>8)&0xff;
                                    sum2+=p1&0xff;
				    n++;
                                    nonbgr++;
				}
				else if(considerBackground && (bgr<=limbgr)) { //use image's bgr to fill the moat
                                    sum0+=(fillColor>>>16)&0xff;
                                    sum1+=(fillColor>>>8)&0xff;
                                    sum2+=fillColor&0xff;
				    n++;
                                    bgr++;
                                }
			}
		    }
                    // At least two real neighbours are needed. Example: red 200 and 100 give 150;
                    // with one gray slot (128) added, (200+100+128)/3 gives 142.
                    if(nonbgr>1) 
		    {
                        int r = sum0 / n;
                        int g = sum1 / n;
                        int b = sum2 / n;
                        if (r < 0)
                            r = 0;
                        else if (r > 255)
                            r = 255;
                        if (g < 0)
                            g = 0;
                        else if (g > 255)
                            g = 255;
                        if (b < 0)
                            b = 0;
                        else if (b > 255)
                            b = 255;
                        // Padded pixels are made fully opaque.
                        paddedPixels[index] = 0xff000000 | (r << 16) | (g << 8) | b;
                        sumR += r;
                        sumG += g;
                        sumB += b;
                        sampleCount++;
		    }
		}
	    }
	}
        // Publishes this pass's result for the next pass.
        System.arraycopy(paddedPixels,0,pixels,0,pixels.length);
    }
    
    private void fillTransparentPixels() {
	int N=pixels.length;
	for(int i=0;i<N;i++) {
	    // Alpha 0 includes the value 0 used to mark empty pixels.
	    if((pixels[i]>>24&0xff)==0) //transparent
		pixels[i]=fillColor;
	}
    }
    
    
    /**
     * Remove empty rows/columns and remember where old columns and rows
     * are moved to, so that the UV can be remapped.
     * @return false, if nothing is left after cropping
     */
    private boolean cropToContent() {
        xMap = new int[width];
        yMap = new int[height];
        int xn = 0;
        for (int x = 0; x < width; x++) {
            //check if column is empty
            boolean empty = true;
            for (int y = 0; y < height; y++) {
                int p = pixels[y * width + x];
                if (p != 0) {
                    empty = false;
                    break;
                }
            }
            // An empty column shares the index of the next kept column; trailing empty columns get
            // xn, which equals the new width.
            xMap[x] = xn;
            if (!empty) {
                xn++;
            }
        }
        int yn = 0;
        for (int y = 0; y < height; y++) {
            boolean empty = true;
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                if (p != 0) {
                    empty = false;
                    break;
                }
            }
            yMap[y] = yn;
            if (!empty) {
                yn++;
            }
        }
        //yn==new height
        //xn==new width
        int wNew = xn;
        int hNew = yn;
        int pixNew[] = new int[wNew * hNew];
        int row[] = new int[width];
        int rowNew[] = new int[wNew];
        // An empty column or row writes into the same slot as the next kept one, and that kept one
        // overwrites it later because x and y increase; trailing empties map to wNew or hNew and
        // are skipped.
        for (int y = 0; y < height; y++) {
            //read into row
            for (int x = 0; x < width; x++) {
                int xm = xMap[x];
                if (xm < wNew) {
                    rowNew[xm] = pixels[y * width + x];
                }
            }
            int ym = yMap[y];
            if (ym < hNew) {
                System.arraycopy(rowNew, 0, pixNew, ym * wNew, wNew);
            }
        }
        //swap buffers
        pixels = pixNew;
        origWidth = width;
        origHeight = height;
        width = wNew;
        height = hNew;
        // With no content left the size is zero and pixels is an empty array.
        return (width > 0 && height > 0);
    }

    //**UV WRAPPING CONTROL STARTS HERE***/
    private void applyCropToMaterial(String image,Vector objects) {
        // Only the first material whose image matches, ignoring case, has its UVs remapped.
        MaterialsModel materialsModel = master.getMaterials();
        Vector materials = materialsModel.getMaterial();
        for (int i = 0; i < materials.size(); i++)
        {
            MaterialModel material = (MaterialModel)materials.elementAt(i);
            if (material.getImage() != null)
            if (material.getImage().equalsIgnoreCase(image))
            { recalculateUVsForMaterial(material.getID(), objects);return;}
        }
    }


    
    /** Recalculate the UV (stored in 0-th streams) for all objects,
     * recursively.
     */
    private void recalculateUVsForMaterial(String id,Vector objects) {
	if(objects==null)
	    return;
	for(int i=0;i<objects.size();i++) {
	    ObjectModel object = (ObjectModel)objects.elementAt(i);
	    if(object!=null) {
		//this object and its children
		recalculateUVsForMaterial(id,object.getObject());
                MeshModel mesh = object.getCurrentMesh();
		if(mesh!=null) {
		    FacesModel facesModel = mesh.getFaces();
		    if(facesModel!=null) {
			Vector groups = facesModel.getGroup();
			// Groups lie one after another in the face table, so f adds up their counts to get
			// each group's first face.
			int f=0;
			for(int j=0;j<groups.size();j++) {
			    GroupModel group = (GroupModel)groups.elementAt(j);
			    int n = group.getCount();
			    if(group.getMaterial().equals(id)) //this group used this material
				remapFaceUVs(id,mesh,facesModel,f,n);
			    f+=n;
			}
		    }
		}
	    }
	}
    }
    
    /** Remap UV for all faces found in group described in facesModel.
     * The recalculated array is used to remap every vertex just once.
     */
    private void remapFaceUVs(String matID,MeshModel mesh,FacesModel facesModel,int start,int count) {
	int stride = facesModel.getFaceTableStride();
	int face[] = facesModel.getFaceTable();
	float uv[] = mesh.getMaps().getMapTable();
	int f=start*stride;
	// Shared texture vertices are remapped only once; a second remap would apply the crop twice.
	boolean recalculated[] = new boolean[uv.length/2]; //if uv is already recalculated
	for(int j,l=0;l<count;l++) {
	    // Entries 3 through stride-2 of each face row are read as texture vertex indices.
	    for(j=3;j<stride-1;j++) {
		int tv = face[f+j];
                if (!recalculated[tv])
                {
                    float u = uv[2 * tv + 0];
                    // Clamping to 0.9999 keeps the index below the old size. Example: origWidth
                    // 100, u=0.5 gives column 50; if xMap[50]=20 and the new width is 40, the new
                    // u is 0.5.
                    if (u >= 1)
                        u = 0.9999f;
                    int un = (int) (u * origWidth);
                    uv[2 * tv + 0] = (float) (xMap[un]) / (float) (width);
                    // v is flipped to a row index and flipped back after mapping, as in
                    // drawTrianglesForMaterial.
                    float v = 1 - uv[2 * tv + 1];
                    if (v >= 1)
                        v = 0.9999f;
                    int vn = (int) (v * origHeight);
                    uv[2 * tv + 1] = 1 - (float) (yMap[vn]) / (float) (height);
                    recalculated[tv] = true;
                }
	    }
	    f+=stride;
	}
	// The changed table is also written out through saveUVs.
	saveUVs(mesh,uv);
    }
    
    /** Count the UV of the image's material which are outside of 0-1 range.
     * If 'correct', incorrect coords are reset to 0 or 1.
     * @return number of invalid UV, or -1 if no material uses the image
     */
    public int invalidUV(String image,Vector objects,boolean correct) {
        // 0.5 is at distance zero from the centre, so any invalid coordinate replaces it.
        extremeUV = .5f;
        MaterialsModel materialsModel = master.getMaterials();
        Vector materials = materialsModel.getMaterial();
        for (int i = 0; i < materials.size(); i++)
        {
            MaterialModel material = (MaterialModel)materials.elementAt(i);
            if (material.getImage() != null)
            if (material.getImage().equalsIgnoreCase(image))
            {
                int ninv= countInvalidUV(material.getID(), objects,correct);
                return ninv;
            }
        }
        return -1;
    }
    private int countInvalidUV(String id,Vector objects,boolean correct) {
	int ninv=0;
	if(objects==null)
	    return 0;
	for(int i=0;i<objects.size();i++) {
	    ObjectModel object = (ObjectModel)objects.elementAt(i);
	    if(object!=null) {
		//this object and its children
		ninv+=countInvalidUV(id,object.getObject(),correct);
                // Overwritten for each object after its children, so it ends as the last object
                // visited.
                objectID=object.getID();
                MeshModel mesh = object.getCurrentMesh();
		if(mesh!=null) {
		    FacesModel facesModel = mesh.getFaces();
		    if(facesModel!=null) {
			Vector groups = facesModel.getGroup();
			int f=0;
			for(int j=0;j<groups.size();j++) {
			    GroupModel group = (GroupModel)groups.elementAt(j);
			    int n = group.getCount();
			    if(group.getMaterial().equals(id)) //this group used this material
            				ninv+=countInvalidFaceUV(id,mesh,facesModel,f,n,correct);
			    f+=n;
			}
		    }
		}
	    }
	}
	return ninv;
    }
    
    /** Count (and, if 'correct', round) invalid UV for all faces found in
     * group described in facesModel.
     */
    private int countInvalidFaceUV(String matID,MeshModel mesh,FacesModel facesModel,int start,int count,boolean correct) {
	int stride = facesModel.getFaceTableStride();
	int face[] = facesModel.getFaceTable();
	float uv[] = mesh.getMaps().getMapTable();
	int f=start*stride;
	int n=0; //number of invalid UV
	// Each texture vertex is counted at most once, even when several faces share it.
	boolean checked[]=new boolean[uv.length/2]; //vertex already checked
	for(int j,l=0;l<count;l++) {
	    for(j=3;j<stride-1;j++) {
		int tv = face[f+j]; //texture vertex
		if(!checked[tv]) {
		    float u = uv[2*tv+0];
                    // Exactly 1 counts as valid; only values below 0 or above 1 count as invalid.
                    if (u == 1) //subtract .000001
                        u = 0.999999f;
                    if(u<0 || u>=1) {
			n++;
			// When correcting, values are clamped; otherwise the one farthest from 0.5 is kept,
			// and a tie goes to the later value. Example: 1.3 replaces 0.5 because 0.8 is at least
			// 0.
			if(correct) {
			    if(u<0)
				u=0;
			    if(u>=1)
				u=1;
			    uv[2*tv+0]=u;
			}
                        else if (Math.abs(u - 0.5f) >= Math.abs(extremeUV - 0.5f))
                            extremeUV = u;
		    }
                    float v = uv[2 * tv + 1];
                    if (v == 1) //subtract .000001
                        v = 0.999999f;
                    if (v < 0 || v >= 1)
                    {
                        n++;
                        if (correct)
                        {
                            if (v < 0)
                                v = 0;
                            if (v >= 1)
                                v = 1;
                            uv[2 * tv + 1] = v;
                        } else if (Math.abs(v-0.5f) >= Math.abs(extremeUV-0.5f))
                            extremeUV=v;
                    }
		    checked[tv]=true;
		}
	    }
	    f+=stride;
	}
	return n;
    }
    
    /** Store the UVs in the data source under the mesh's map source.
     */
    void saveUVs(MeshModel mesh,float uv[]) {
        // The UV table is stored as floats under the maps' src name in the data source.
        String src = mesh.getMaps().getSrc();
        if (src != null) dataSource.putFloats(src, uv); // inline <maps>: uv is the model's own table, already changed
    }
    
   
    
}
