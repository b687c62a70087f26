/*
 * Prepares a master model for U3D export and re-encodes its texture images before the exporter
 * writes them. compress() first changes the model in place: it auto-scales it, bakes and swaps
 * materials, converts lofts and builds composite images. It then serializes the result into the
 * data source as MASTER.XML, reloads it, and hands the reloaded model to U3DExporterLite with the
 * menus, scripts, 2D objects and hotspots given earlier through the setters. Each collected
 * texture is then kept, rescaled, or JPEG/PNG encoded and substituted in the exporter, and a log
 * is written into the annotation JavaScript. The getters read the exporter's output and
 * statistics, so they need compress() to have run first.
 */
package com.brivorio.compress;

import com.brivorio.compress.image.CompositeImageBuilder;
import com.brivorio.compress.image.ImageReducer;
import com.brivorio.compress.image.QualityRescaler;
import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.formats.u3d.exporterlite.BinaryWriter;
import com.brivorio.formats.u3d.exporterlite.EhlLoftProcessor;
import com.brivorio.formats.u3d.exporterlite.FilterMaterialBaker;
import com.brivorio.formats.u3d.exporterlite.LoftMeshConverter;
import com.brivorio.formats.u3d.exporterlite.MaterialDuplicator;
import com.brivorio.formats.u3d.exporterlite.MaterialSwapper;
import com.brivorio.formats.u3d.exporterlite.MeshSplitter;
import com.brivorio.formats.u3d.exporterlite.ObjectWriter;
import com.brivorio.formats.u3d.exporterlite.PdfU3dEmbedder;
import com.brivorio.formats.u3d.exporterlite.U3DExporterLite;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.SwapMaterialModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.ScriptRuntime;
import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class compresses (optimizes) all images in the Master model
 * for U3D applications. It converts all system images to JPEGs with
 * reasonable compression level.
 */
public class MasterModelCompressorU3D {

	/**
	* The flag determines if the alpha channel of an image is encoded
	* separately from its JPEG image.
	*/
	public  boolean SPLIT_ALPHA_IMAGE = false;

	/**
	 * Replaced during compress() by the model reloaded from the serialized MASTER.XML, so after
	 * compress() this no longer refers to the object passed to the constructor.
	 */
	private MasterModel     model=null;
    private MasterDataSource dataSource=null;
    private WebModel        webModel=null;
    private ImagesModel     imagesModel=null;
    /**
     * Per-texture state set by each pass of the compress() loop; jpegCompression,
     * qualityDrivenJPEGCompression and measureQuality read webModel, currentImage, scaledPixels,
     * imageWidth, imageHeight and imageData from the current pass instead of taking them as
     * arguments.
     */
    private ImageModel      imageModel=null;
	private Image           currentImage;
	/**
	 * pixels holds the texture at its source size; scaledPixels holds the pixels actually encoded,
	 * and is the same array as pixels when no rescaling happened.
	 */
	private int[]           pixels, scaledPixels;
	private int             imageWidth, imageHeight;
    private byte[]          imageData;
    /**
     * Sticky: once set by cancel() or by an interrupted listener in checkCancelled(), it stays
     * true for any later compress() call on this instance.
     */
    private boolean         cancelled = false;
	/**
	 * Stays -1 until compress() reaches the texture loop, then becomes the image count plus one;
	 * the extra step is the final writeBlock(), which currentStep also counts.
	 */
	private int             numberOfSteps = -1;
	private int             currentStep;
	
	/**
	 * Both are created inside compress(); getU3D, getTotalSize, getTextureSize and getGeometrySize
	 * dereference them, so calling those earlier throws NullPointerException.
	 */
	private U3DExporterLite       exporter;						  
	private BinaryWriter          u3dOutput;
	/**
	 * jsBuffer gathers the annotation-level JavaScript, including the texture log; documentBuffer
	 * receives whatever the exporter writes to documentStream.
	 */
	private ByteArrayOutputStream jsBuffer = new ByteArrayOutputStream();
	private ByteArrayOutputStream documentBuffer = new ByteArrayOutputStream();
	private PrintStream           documentStream = new PrintStream(documentBuffer);


    /**
     * textureQuality is the target quality, in percent, for the current texture; jpegSize and
     * jpegQualityPercent record the last encode for the log, and jpegSize is -1 when the
     * quality-driven JPEG was not smaller than the source bytes.
     */
    private float textureQuality;
    private int   jpegSize;
    private int   jpegQualityPercent;

	/** An optional custom script to be executed during onPageOpen(). */
	private ScriptRuntime   initScript   = null;
	/** Scripts to be executed as menu items. */
	private ScriptRuntime[] scripts      = null;
	/** 2D objects to be added to the model.  */
	private Vector          objects2DNames  = new Vector();
	/**
	 * Parallel to objects2DNames: index i in one matches index i in the other, and add and remove
	 * always change both together.
	 */
	private Vector          objects2DImages = new Vector();
	/** Number of pixels in all textures.     */
	private int             pixelCount = 0;
	
	/** An optional menu items. */
	private Vector menuItems = null;	
	/** An optional menu items scripts. */
	private Vector menuScripts = null;
	/** An optional menu items tool tips. */
	private Vector menuTooltips = null;
    private boolean enabled = true;
	/** Custom properties passed to the exporter. */
	private java.util.Properties properties = null;
    private java.io.InputStream runtimeJavaScript = null;
    private java.io.InputStream uiJavaScript = null;
    private String branding = null;

	/**
	 * Both are snapshots of documentBuffer taken in compress(); viewerJavaScript is taken after
	 * two viewer flags are appended, so it is a superset of documentLevelJavaScript.
	 */
	private byte[] documentLevelJavaScript;
	private byte[] viewerJavaScript;
	
	private Vector     hotspots;
	private Vector     controls;
	private byte[]      hotspotTexture = null;

    /**
     * Defaults used until setProperties overrides them: any subsampling other than "411" forces
     * factor 1092 in jpegCompression, and the texture limit is in megapixels as text, parsed into
     * textureSizeLimitValue.
     */
    private String jpegSubsampling = "411";
    private String usePresetScale = "true";
    private String textureSizeLimit = "6";
    private float   textureSizeLimitValue = 6f;

	/**
	 * Creates a compressor for the given model and data source.
	 */
	public MasterModelCompressorU3D( MasterModel masterModel, MasterDataSource mds ){
		// Nothing is done with the model here; setters may be called in any order before
		// compress().
		model = masterModel;
		dataSource = mds;
	}

    public void setBranding( String branding ) {
        this.branding = branding;
    }
    
    public void setRuntimeJavaScript( java.io.InputStream runtimeJS ) {
        runtimeJavaScript = runtimeJS;
    }

    public void setUIJavaScript( java.io.InputStream uiJS ) {
        uiJavaScript = uiJS;
    }

	public void setCompression( boolean compress ) {
		// Writes a static flag, so it affects every U3DExporterLite in the JVM; setExportNormals
		// and setBackgroundColorRGB likewise.
		U3DExporterLite.USE_PROGRESSIVE = compress;
	}
	
	public void setProperties( Properties properties ) {
		// properties must not be null, since getProperty is called on it directly; the same object
		// is later handed to the exporter, and setBackgroundColorRGB writes into it.
		this.properties = properties;

        String value = properties.getProperty( "COMPRESSION_JPEG_SUBSAMPLING" );
        if ( value != null ) {
            jpegSubsampling = value;
        }
        
        value = properties.getProperty( "COMPRESSION_USE_PRESET_SCALE" );
        if ( value != null ) {
            usePresetScale = value;
        }

        value = properties.getProperty( "COMPRESSION_TEXTURE_SIZE_LIMIT_MPELS" );
        if ( value != null ) {
            textureSizeLimit = value;
        }
        
        // An unparsable limit leaves the previous value in place, for example "abc" keeps the
        // default 6 megapixels.
        try {
            this.textureSizeLimitValue = Float.parseFloat( textureSizeLimit );
        } catch ( Exception e ) {
            // silent
        }

		value = properties.getProperty( "EHL_SEGMENTS_RATIO" );

		// When EHL_SEGMENTS_RATIO is absent, value is null, parseFloat throws, and the exception
		// is swallowed, so the static ratio keeps its current value.
		try {
			EhlLoftProcessor.SEGMENTS_COUNT_RATIO = Float.parseFloat( value );
		} catch ( Exception e ) {
		}

		value = properties.getProperty( "EHL_IGNORE_FLATTEN" );
		// Any value other than "true", in any case, turns the static flag off; an absent key
		// leaves it unchanged.
		if ( value != null ) EhlLoftProcessor.EHL_IGNORE_FLATTEN = value.equalsIgnoreCase( "true" );
	}
	
	public void setHotspots( Vector hotspots ) {
		this.hotspots = hotspots;
	}

	public void setControls( Vector controls ) {
		this.controls = controls;
	}

	public void setHotspotTexture( byte[] imageData ) {
		this.hotspotTexture = imageData;
	}

	/**
	 * Returns compressed 3D model in U3D format.
	 */
	public byte[] getU3D(){
        // Valid only after compress() has created u3dOutput.
        return u3dOutput.getData();
	}

	/**
	 * Returns JavaScript to be used inside 3D.
	 */
	public byte[] getJavaScript(){
        return jsBuffer.toByteArray();
	}

	/**
	 * Returns document-level JavaScript to be used in .pdf file.
	 */
	public byte[] getDocumentLevelJavaScript(){
		return documentLevelJavaScript;
	}

	public byte[] getPDF( byte[] templatePDF ) {
		// Embeds the current U3D, the annotation JavaScript and viewerJavaScript into the
		// template, so compress() must have completed first.
		return new PdfU3dEmbedder( templatePDF, getU3D(), getJavaScript(), viewerJavaScript ).export();
	}

	/**
     * Sets if the exporter should export normals.
     */
    public void setExportNormals( boolean export ) { ObjectWriter.EXPORT_NORMALS = export; }

    /**
     * Checks if the exporter should export normals.
     */
    public boolean getExportNormals() { return ObjectWriter.EXPORT_NORMALS; }

    /**
     * Sets background color for the Viewer.
     *
     * @param r   the red   component in [0..255] range.
     * @param g   the green component in [0..255] range.
     * @param b   the blue  component in [0..255] range.
     */
    public void setBackgroundColorRGB( int r, int g, int b ) {

        // Clamps each channel before scaling, for example r=300 becomes 255 (1.0f) and r=-5
        // becomes 0 (0.0f).
        if ( r < 0 ) r = 0; if ( r > 255 ) r = 255;
        if ( g < 0 ) g = 0; if ( g > 255 ) g = 255;
        if ( b < 0 ) b = 0; if ( b > 255 ) b = 255;

        U3DExporterLite.BACKGROUND_COLOR_R = r/255f;
        U3DExporterLite.BACKGROUND_COLOR_G = g/255f;
        U3DExporterLite.BACKGROUND_COLOR_B = b/255f;

        // For (255, 0, 128) the static components become 1.0, 0.0 and 0.5019608, giving the string
        // ["RGB",1.0, 0.0, 0.5019608].
        String color = "[\"RGB\"," + U3DExporterLite.BACKGROUND_COLOR_R + ", " + U3DExporterLite.BACKGROUND_COLOR_G + ", " + U3DExporterLite.BACKGROUND_COLOR_B + "]";
        // A Properties object created here is replaced by a later setProperties call, which drops
        // BGCOLOR_3D, so call order matters.
        if ( properties == null ) {
            properties = new Properties();
        }
        properties.setProperty( "BGCOLOR_3D", color );
    }

    /**
	 * Sets custom scripts to be executed during the Viewer Page Initialization.
	 * 
	 * @param initScript script to be executed during the Viewer's OnPageOpen().
	 * @param scripts to be executed as menu items.
	 */
	public void setCustomScripts( ScriptRuntime initScript, ScriptRuntime scripts[] ){
		this.initScript = initScript;
		this.scripts    = scripts;
	}

	/**
	 * Adds a new menu item with the specified script.
	 *
	 * @param menuItemText  the text of the menu item.
	 */
	public void setMenuItem( String menuItemText, String script ){
		// Wraps the single script in a one-element vector and passes null tooltips.
		Vector scripts = new Vector();  scripts.add(script);
		setMenuItem(menuItemText, scripts,null);
	}

	/**
	 * Adds a new menu item with the specified scripts and tooltips.
	 *
	 * @param menuItemText  the text of the menu item.
	 */
	public void setMenuItem( String menuItemText, Vector scripts, Vector tooltips ){

		// The three vectors are created together and always appended together, so index i refers
		// to the same menu item in each.
		if ( menuItems == null ) {
			menuItems = new Vector();
			menuScripts = new Vector();
			menuTooltips = new Vector();
		}

		menuItems.add( menuItemText );
		menuScripts.add( scripts );
		menuTooltips.add( tooltips );
	}
	
	public Vector getMenuItems(){
		// Falls back to the exporter's items when none were set here; that needs compress() to
		// have created the exporter.
		if ( menuItems != null ) return menuItems;
		return exporter.getMenuItems();
	}

	public Vector getMenuScripts(){
		if ( menuScripts != null ) return menuScripts;
		return exporter.getMenuScripts();
	}

	public Vector getMenuTooltips(){
		if ( menuTooltips != null ) return menuTooltips;
		return exporter.getMenuTooltips();
	}

	/**
	 * Sets an object 2D for the 3D model. The object 2D will be
	 * mapped on the 3D model's master plane.
	 * 
	 * @param name  the name of the object 2D.
	 * @param image the Image of the object 2D.
	 */
	public void addObject2D( String name, java.awt.Image image ){
        // A width or height of -1 means the image has not loaded yet; the object is then dropped
        // silently instead of waiting.
        if ( image == null ) return;
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if ( w == -1 || h == -1 ) return;
        int[] pixels = new int[ w * h ];
        // Copies the pixels into a new ARGB BufferedImage; an interrupted grab drops the object
        // silently.
        java.awt.image.PixelGrabber grabber = new java.awt.image.PixelGrabber( image, 0,0,w,h, pixels, 0, w );
        try { grabber.grabPixels(); } catch ( InterruptedException e ) {
            return;
        }
        BufferedImage bimage = new BufferedImage( w,h,BufferedImage.TYPE_INT_ARGB );
        bimage.setRGB( 0,0,w,h, pixels, 0, w );
		addObject2D( name, bimage );
	}

	/**
     * Sets an object 2D for the 3D model. The object 2D will be
     * mapped on the 3D model's master plane.
     * 
     * @param name  the name of the object 2D.
     * @param image the BufferedImage of the object 2D.
     */
    public void addObject2D( String name, BufferedImage image ){
        if ( image == null ) return;
		// Duplicate names are accepted; removeObject2D removes only the first match.
		objects2DNames.add( name );
		objects2DImages.add( image );
	}

	/**
	 * Removes an object 2D with the specified name
	 */
    public void removeObject2D( String name ) {
        // indexOf matches with equals(), so only the first entry with that name and its image at
        // the same index are removed.
        int index = objects2DNames.indexOf( name );
        if ( index != -1 ) {
			objects2DNames.remove( index );
			objects2DImages.remove( index );
        }
    }

    public void removeAllObject2D() {
		objects2DNames.removeAllElements();
		objects2DImages.removeAllElements();
    }


	/**
	 * Returns the number of steps the compression has.
	 */
	public int getNumberOfSteps(){
		return numberOfSteps;
	}

	/**
	 * Returns the current step.
	 */
	public int getCurrentStep(){
		return currentStep;
	}
	
	/**
	 * Returns number of pixels of all textures:
	 */
	public int getPixelCount(){
		return pixelCount;
	}
	
	/**
	 * Returns total size of U3D scene.
	 */
	public int getTotalSize(){
		return exporter.getTotalSize();
	}

	/**
	 * Returns texture size of U3D scene.
	 */
	public int getTextureSize(){
		return exporter.getTextureSize();
	}

	/**
	 * Returns geometry size of U3D scene.
	 */
	public int getGeometrySize(){
		return exporter.getGeometrySize();
	}

	/**
	 * Cancels compression.
	 */
	public void cancel(){
		cancelled = true;
	}
	
	/**
	 * Returns true if the compression was cancelled.
	 * <P>The method checks cancelled flag and data in the compresser controller.
	 * If any of them is true returns TRUE. This methods also makes a correction of
	 * internal cancelled flag as well.
	 */
	private final boolean checkCancelled( com.brivorio.ui.progress.IntervalProgressListener controller ){
		// Folds the listener's interruption into the sticky flag, so one interrupt cancels every
		// remaining step even if the listener later clears it.
		return cancelled = cancelled || (controller!=null && controller.isInterrupted());
	}
	
    /**
     * Compresses model to U3D format.
     * 
     * @return  byte[] with resulting U3D (compressed) file
     * @exception Exception if any error occurred.
     */
    public byte[] compress() throws Exception {
    	return compress((com.brivorio.ui.progress.IntervalProgressListener)null);
    }
	
	/**
	 * Compresses model to U3D format.
	 * 
	 * @param controller controller of the compression 
	 * @return byte[] with resulting U3D file
	 * @exception Exception if any error occured.
	 */
	public byte[] compress( com.brivorio.ui.progress.IntervalProgressListener controller  ) throws Exception {
		// The same listener drives all four phases.
		return compress( controller, controller, controller, controller );
	}

	/**
	 * Compresses model to U3D format.
	 * 
	 * @param textureController   controller of the texture compression 
	 * @param exportController    controller of the model export 
	 * @return byte[] with resulting U3D file
	 * @exception Exception if any error occured.
	 */
	public byte[] compress( com.brivorio.ui.progress.IntervalProgressListener convertController,
			com.brivorio.ui.progress.IntervalProgressListener rescaleController,
			com.brivorio.ui.progress.IntervalProgressListener textureController,
			com.brivorio.ui.progress.IntervalProgressListener exportController ) throws Exception {

    	System.currentTimeMillis();

		// Without a model nothing is done and no output is created.
		if ( model == null ) return null;
		model.autoScaleForU3D();

        // filter material
        if ( U3DExporterLite.FILTER_MATERIAL ) {
            new FilterMaterialBaker( model ).perform();
        }
		
		// Copies each chosen swap material into its base material before images are collected, so
		// collectImages sees the swapped texture names.
		applySwapMaterials( model.getMaterials().getMaterial() );
    	
    	if ( U3DExporterLite.EHL_STATIC ) new LoftMeshConverter(model).perform();

		// Kept so the same processor can be handed to the exporter as its triangulator when
		// EHL_DYNAMIC is set.
		EhlLoftProcessor ehlProcess = null;
		if ( U3DExporterLite.EHL_DYNAMIC ) {
			ehlProcess = new EhlLoftProcessor(model);
			ehlProcess.perform();
		}

		if ( U3DExporterLite.EMBEDDED_RIGHT_HAND_TRANSFORM ) new com.brivorio.formats.ModelTransformer(model).transform();

		// MaterialSwapper, MaterialDuplicator and the exporter all write to this one stream, so
		// their JavaScript interleaves in call order.
		PrintStream jsStream = new PrintStream( jsBuffer );
		jsStream.println( com.brivorio.formats.u3d.exporterlite.BlockConstants.COPYRIGHT + " Annotation-Level JavaScript" );

		// This instance is passed to the exporter below, so it must exist before the exporter is
		// built.
		MaterialSwapper materialSwapper = new MaterialSwapper( jsStream, model );
		materialSwapper.perform();
		
		if ( U3DExporterLite.SMOOTH_FADING ) new MaterialDuplicator( jsStream, model ).duplicate();

		// The composite builder applies the preset scale flag and the megapixel limit;
		// interruption of convertController is checked right after.
		CompositeImageBuilder cib = new CompositeImageBuilder( model, usePresetScale.equals("true"), textureSizeLimitValue, false );
		cib.perform( convertController );

        // Returning here happens before MASTER.XML is touched, so there is nothing to restore.
        if ( convertController != null && convertController.isInterrupted() ) return null;

		if ( U3DExporterLite.BITS_PER_VERTEX < 32 ) new MeshSplitter( model ).perform();
		
		// Snapshots the original master bytes; serialize then overwrites MASTER.XML with the
		// transformed model, and each exit from the texture loop restores the snapshot.
		byte[] oldMaster = dataSource.getBytes( "MASTER.XML" );
		model.serialize( dataSource );

		// Reparsing the serialized XML gives the exporter a fresh model built from all the
		// in-place transforms above.
		com.brivorio.serialize.XMLInputStream xinstream = new com.brivorio.serialize.XMLInputStream( new ByteArrayInputStream( dataSource.getBytes("MASTER.XML") ) );
		model = MasterModel.openFromStream( dataSource, xinstream, null );

		u3dOutput = new BinaryWriter(null);
		// Start with creating U3D exporter:
		exporter = new U3DExporterLite( u3dOutput, jsStream, documentStream, model, exportController, properties, controls, hotspots, hotspotTexture, materialSwapper );
        exporter.setRuntimeJavaScript( runtimeJavaScript );
        exporter.setUIJavaScript( uiJavaScript );
		// An empty branding string is treated as no branding.
		if ( branding != null && !"".equals(branding) ) exporter.setBranding( branding );
		if ( initScript != null ) exporter.setCustomScripts( initScript, scripts );
		if ( U3DExporterLite.EHL_DYNAMIC ) exporter.setEHLTriangulator( ehlProcess );
		// Menu items built from controls are appended after any added through setMenuItem, so they
		// appear after them.
		if ( controls != null ) {
			String classname = exporter.getProperty( "MENU_CONTROL_CLASS" );
			String ignoreSubGroups = exporter.getProperty( "MENU_CONTROL_IGNORE_SUBGROUPS" );
			buildMenuItems( controls, classname, ignoreSubGroups );
		}		
		if ( menuItems != null ) {
			for ( int index = 0; index < menuItems.size(); ++index ) {
				String menuItem = (String)menuItems.elementAt(index);
				Vector scripts = (Vector)menuScripts.elementAt(index);
				Vector tooltips = (Vector)menuTooltips.elementAt(index);
				exporter.setMenuItem( menuItem, scripts, tooltips ); 
			}
		}
		if ( objects2DNames.size() > 0 )
			exporter.setObjects2D( objects2DNames, objects2DImages );

		// Write heading of the file:
		jsStream.println("// This JavaScript file and corresponding U3D binary file have been created with Kaon U3D Exporter v. " + com.brivorio.formats.u3d.exporterlite.BlockConstants.VERSION + " at " + new java.util.Date() );

    	// Collect images:
		imagesModel = collectImages( model.getImages() );
		Vector images = imagesModel.getImages();
        
        // A default auto-rescale quality below 100 turns on quality-driven rescaling; 100 or more
        // turns it off.
        float rescaleQuality = imagesModel.getDefaultQualityAutoRescale();
        boolean autoRescale = rescaleQuality < 100;

		numberOfSteps = images.size() + 1;

		// The 0 to size-1 range matches the indices passed to completed(i) in completeStep.
		if ( textureController != null )
			textureController.start( com.brivorio.i18n.Translator.get( compressorClass==null?(compressorClass=classForName("com.brivorio.compress.MasterModelCompressorU3D")):compressorClass, "prgCompressingTextures" ), 0.0, images.size() - 1 );

		// Now iterate textures:
		java.awt.image.PixelGrabber pg;
        int             undefinedCount = 0;

		jsStream.println( "// Texture Images Compression Log" );

        for ( int i = 0; i < images.size(); i++ ) {

			// Restores the original MASTER.XML before giving up, so the data source keeps its
			// original master.
			if ( checkCancelled( textureController ) ) { dataSource.putBytes( "MASTER.XML", oldMaster ); return null; }

			imageModel = (ImageModel)images.elementAt(i);
			webModel    = imageModel.getWebModel();
			
			String name = imageModel.getImage();
			
			// An image without a WebModel is skipped entirely, with no log line.
			if ( webModel == null ){
				continue;
			}

			String compressionType = webModel.getCompressionType();
            
            // Every type starts from the wavelet default; wavelet, jwl2 and lossless take their
            // own quality, falling back to the default on NaN, and are then handled as "undefined"
            // below. For example, a wavelet texture with NaN quality and default 80 gets 80.
            textureQuality = imagesModel.getDefaultQualityWavelet();
            if ( compressionType.equals("wavelet") || compressionType.equals("jwl2") ) {
                textureQuality = webModel.getWaveletCompressionModel().getQuality();
                if ( Float.isNaN(textureQuality) ) {
                    textureQuality = imagesModel.getDefaultQualityWavelet();
                }
                compressionType = "undefined";
            }
            if ( compressionType.equals("lossless") ) {
                textureQuality = webModel.getLosslessCompressionModel().getQuality();
                if ( Float.isNaN(textureQuality) ) textureQuality = imagesModel.getDefaultQualityWavelet();
                compressionType = "undefined";
            }
            if ( compressionType.equals("undefined") ) ++undefinedCount;
            
            // get image data:
            if ( (imageData = dataSource.getBytes( name )) == null ) {
                jsStream.println("// ERROR. " + name + " has been skipped. Can't get image data from Master Data Source." );
                completeStep( i, textureController );
                continue;
            }

			// Images included into a composite image are skipped.
            if ( imageModel.isInComposite() ) {
                completeStep( i, textureController );
                continue;
            }

            // A .jpg is kept as is when recompression is off or the file is under 5120 bytes; for
            // example, a 4000-byte JPEG is kept, while a 6000-byte one goes on when recompression
            // is on.
            if ( name.toLowerCase().endsWith(".jpg") && ( !imagesModel.getDefaultRecompressJPEG() || imageData.length < 5*1024 )) {
                completeStep( i, textureController );
                jsStream.println( "// " + name + " (" + imageWidth + "x" + imageHeight +") kept \"as is\"" );
                continue;
            }
            // We got something. Check compressionType:
            if ( webModel.isAutoCompressed() ) {
				boolean reset = false;
				// reset the scale of an autocompressed webModel if auto-rescaling is off
            	if ( !autoRescale && webModel.getScale() != 1.0f ) {
            		reset = true;
            		webModel.setScale( 1.0f );
            	}
				if ( reset ) {
					compressionType = "undefined";
				}
            }

            // Decodes the stored bytes through AWT and waits up to 300000 ms for the pixels before
            // reading the dimensions.
            Image uncompressedImage = Toolkit.getDefaultToolkit().createImage(imageData);
            com.brivorio.ui.ImageWaiter.waitForPixels( uncompressedImage, 300000L );
			imageWidth  = uncompressedImage.getWidth(null);
			imageHeight = uncompressedImage.getHeight(null);
			pixels = new int[ imageWidth * imageHeight ];

			pg = new java.awt.image.PixelGrabber( uncompressedImage, 0,0,imageWidth, imageHeight, pixels, 0, imageWidth );
			pg.grabPixels();

            if ( compressionType.equals("undefined") ) {
				// QualityRescaler returns a percentage, which is divided by 100, and a preset
				// scale below 1 caps it; for example, 70 gives 0.7, but with a preset of 0.5 the
				// result is 0.5. Composite images, or auto-rescaling being off, get 1.0.
				if ( autoRescale && !imageModel.isComposite() ) {
                    QualityRescaler qualityRescaler = new QualityRescaler( uncompressedImage, pixels );
					float scale = qualityRescaler.rescale( rescaleQuality ) / 100f;
                    if ( webModel.getScale() < 1f ) scale = Math.min( scale, webModel.getScale() );
					webModel.setScale( scale );

					if ( scale < 1 ) {
						jsStream.println( "// " + name + " has been assigned for the quality-driven rescaling with scale factor " + scale );
					}
				} else {
					webModel.setScale( 1.0f );
				}
            }

			float scale = webModel.getScale();

			// Only non-composite images with a scale other than 1 are resampled; the source pixels
			// are released and scaledPixels is grabbed again at the new size.
			if ( scale != 1f && !imageModel.isComposite() ) {
				if ( checkCancelled( textureController ) ) { dataSource.putBytes( "MASTER.XML", oldMaster ); return null; }
				currentImage = ImageRescaler.rescale( uncompressedImage, scale, imageModel.hasAlpha() );
				uncompressedImage.flush();
				uncompressedImage = null;
				pixels = null;

                com.brivorio.ui.ImageWaiter.waitForPixels( currentImage, 300000L );
				imageWidth  = currentImage.getWidth(null);
				imageHeight = currentImage.getHeight(null);
				scaledPixels = new int[ imageWidth * imageHeight ];

				pg = new java.awt.image.PixelGrabber( currentImage, 0,0,imageWidth, imageHeight, scaledPixels, 0, imageWidth );
				pg.grabPixels();

				jsStream.println( "// " + name + " has been rescaled with " + scale + " scale factor to (" + imageWidth + "x" + imageHeight + ")" );
			} else {
				// Without rescaling, the source image and pixels are used directly, so
				// scaledPixels aliases pixels.
				currentImage = uncompressedImage;
				scaledPixels = pixels;
			}
			 				
			// Counts the dimensions after rescaling, not the source size.
			pixelCount += imageWidth * imageHeight;

			// Preset JPEG textures use the model's JPEG quality as is; the log line is written
			// before the result is checked.
			if ( compressionType.equals("jpeg") ) {

				float jpgQuality = webModel.getJPEGCompressionModel().getQuality();
				boolean ok = jpegCompression( name, textureController, jpgQuality );
				jsStream.println( "// " + name + " has been compressed with JPEG, using preset compression parameter " + jpegQualityPercent + "%. Size = " + jpegSize );
				if ( !ok ) { dataSource.putBytes( "MASTER.XML", oldMaster ); return null; }
			} else
			if ( compressionType.equals("undefined") ) {
				// Check if image fits requirements:
				if ( (name.toLowerCase().endsWith(".jpg") && scale == 100 &&
					  currentImage.getWidth(null)  < 100 &&
					  currentImage.getHeight(null) < 100) || !imagesModel.getDefaultRecompressJPEG()) {

					jsStream.println("// " + name + " (" + imageWidth + "x" + imageHeight +") kept \"as is\"" );
					completeStep( i, textureController );
					continue;
				}
                // Textures with alpha become PNG at compression level 9, keeping transparency; the
                // others become JPEG.
                if ( imageModel.hasAlpha() ) {
					PngEncoder pngEncoder = new PngEncoder( currentImage, true );
					pngEncoder.setCompressionLevel(9);
					byte[] encodedData = pngEncoder.pngEncode(true);
					exporter.substitute( name, encodedData, "PNG" );
				} else {
                    if ( textureQuality > 100 ) textureQuality = 100;
                    if ( textureQuality < 0   ) textureQuality = 0;

                    // Maps the clamped target halfway towards 100, so the JPEG quality is never
                    // below 50; for example, 60 gives 80, 0 gives 50 and 100 stays 100.
                    float jpgQuality    = textureQuality + (100-textureQuality)/2;
					boolean ok = jpegCompression( name, textureController, jpgQuality );

					if ( jpegSize > 0 ) {
                        jsStream.println( "// " + name + " (" + imageWidth + "x" + imageHeight + ")  has been JPEG compressed with " + jpegQualityPercent + "%. Size = " + jpegSize );
                    } else {
                        jsStream.println( "// " + name + " kept \"as is\"" );
					}

					if ( !ok ) { dataSource.putBytes( "MASTER.XML", oldMaster ); return null; }
				}
				// Any other compression type reaches no branch here, gets no substitution, and
				// only completes its step.
				currentImage.flush();
				currentImage = null;
			}
			
			completeStep( i, textureController );
        }

		// Accounts for the extra step reserved in numberOfSteps for writing the block.
		currentStep++;
  		// The JavaScript buffers are closed and copied only after writeBlock, so anything the
  		// exporter writes during it is included.
  		exporter.writeBlock();
		jsStream.close();

		documentLevelJavaScript = documentBuffer.toByteArray();
		
		// documentStream is not reset, so these flags appear only in viewerJavaScript, and a
		// second compress() on this instance appends after them.
		documentStream.println( "IN_TEMPLATE=true;" );
		documentStream.println( "VIEWER_TYPE=\"Reader\"" );
		viewerJavaScript = documentBuffer.toByteArray();		
		
		// Puts back the original MASTER.XML so the data source is left with the untransformed
		// master.
		dataSource.putBytes( "MASTER.XML", oldMaster );

		if ( U3DExporterLite.EHL_TEXTURED ) model.getDataSource().dropBytes( EhlLoftProcessor.EHL_TEXTURE );

		return u3dOutput.getData();
	}

    private void completeStep( int index, com.brivorio.ui.progress.IntervalProgressListener textureController ) {
        // Advances the shared counter read by getCurrentStep and reports the loop index to the
        // listener, when there is one.
        currentStep++;
        if ( textureController != null ) textureController.completed( index );
    }

	
	public boolean jpegCompression( String name, 
									com.brivorio.ui.progress.IntervalProgressListener textureController, 
									float jpgQuality ) {

        boolean noiseReduction = webModel.getJPEGCompressionModel().getNoiseReduction();
 		// Rounds to the nearest percent, for example 79.5 becomes 80.
 		jpegQualityPercent = Math.round( jpgQuality );

        String subsampling = webModel.getJPEGCompressionModel().getSubsampling();
		
        // Noise reduction replaces currentImage with the reduced image and flushes the earlier
        // one.
        if ( noiseReduction ) {
            if ( checkCancelled(textureController) ) return false;
            Image reducedImage = ImageReducer.reduce( currentImage );
			currentImage.flush();
			currentImage = reducedImage;
        }

		// A null per-image subsampling keeps 1041; "411" keeps 1041, any other value gives 1092,
		// and a global COMPRESSION_JPEG_SUBSAMPLING other than "411" forces 1092 over the
		// per-image setting.
		int subsamplingFactor = 1041;
		if ( subsampling != null ) subsamplingFactor = subsampling.equals( "411" ) ? 1041 : 1092;

		if ( !jpegSubsampling.equals("411") ) {
			subsamplingFactor = 1092;
		}

		if ( checkCancelled( textureController ) ) return false;

		byte[] bytes = JpegEncoder.encode( currentImage, Math.round( jpgQuality), subsamplingFactor, 1.0f );

		// Substitutes the encoded bytes for the named image in the exporter.
		exporter.substitute( name, bytes, "JPG" );

		currentImage.flush();
		jpegSize = bytes.length;

        // Reaching here means the encode and substitution ran; false is returned only on
        // cancellation.
        return true;
	}
	
	public boolean qualityDrivenJPEGCompression( String name, com.brivorio.ui.progress.IntervalProgressListener textureController ) throws Exception {
        int width = imageWidth, height = imageHeight;
        
        // Works on scaledPixels and the dimensions of the current pass, so it must run inside the
        // texture loop after the pixels are grabbed.
        int[] pix = scaledPixels;
 
        if ( checkCancelled( textureController ) ) return false;
 		
 		// check for transparent pixels first
 		boolean hasAlpha = false;
 		// Any pixel with alpha below 255 marks the image as transparent; scanning stops at the
 		// first one.
 		for ( int i = pix.length-1; i >= 0; --i ) 
 			if ( ((pix[i] >> 24) & 0xff ) < 255 ) {
 				hasAlpha = true;
				break;
             }
 
        // Transparent images go to PNG unless SPLIT_ALPHA_IMAGE asks for a separate alpha JPEG.
        if ( hasAlpha && !SPLIT_ALPHA_IMAGE ) {
			// PNG Encoder:
			PngEncoder pngEncoder = new PngEncoder( currentImage, true );
			pngEncoder.setCompressionLevel(9);
			byte[] encodedData = pngEncoder.pngEncode(true);
			exporter.substitute( name, encodedData, "PNG" );
			return true;
        } else {
			float loJPGquality  = 20;
			float hiJPGquality  = 100;
			float currentJPGquality = 100;
			// Bisects the JPEG quality between 20 and 100 until the measured SSIM is within 1 of
			// textureQuality or the interval is at most 1 wide; a result at or above the target
			// lowers the upper bound. For example, with target 90 the first probe is at 60. A
			// target of 100 or more skips the search and encodes at 100.
			if ( textureQuality < 100 ) {
				measureQuality(loJPGquality);
				float hiQuality = measureQuality(hiJPGquality);

				float currQuality = hiQuality;

				while ( Math.abs(currQuality-textureQuality) > 1 && Math.abs(loJPGquality-hiJPGquality) > 1 ) {
					currentJPGquality = (loJPGquality + hiJPGquality)/2;
					currQuality       = measureQuality(currentJPGquality);

					if ( currQuality >= textureQuality ) hiJPGquality = currentJPGquality;
					else                                  loJPGquality = currentJPGquality;
				}
			}
			 
			jpegQualityPercent = Math.round( currentJPGquality );
			byte[] bytes = JpegEncoder.encode(  currentImage, Math.round(currentJPGquality), 1041, 1.0f );
            
			// With split alpha, the color JPEG and a grayscale JPEG of the alpha channel are
			// substituted together.
			if ( hasAlpha && SPLIT_ALPHA_IMAGE ) {
        		jpegSize = bytes.length;
                byte[] alphaChannel = encodeAlphaChannel( pix, width, height, Math.round(currentJPGquality) );
				exporter.substitute( name, bytes, "JPG", alphaChannel );
			} else {
				// Without alpha, the JPEG replaces the image only when it is smaller than the
				// source bytes; otherwise the original stays and jpegSize is -1.
				if ( bytes.length < imageData.length ) {
					jpegSize = bytes.length;
					exporter.substitute( name, bytes, "JPG" );
				} else {
					jpegSize = -1;
				}	
			}	
        }
        return true;
	}
	
	private float measureQuality( float jpegFactor ) throws Exception {

		// encode currentImage as JPEG and return the SSIM quality of the decoded result
		byte[] bytes = JpegEncoder.encode( currentImage, Math.round(jpegFactor), 1041, 1.0f );

		Image decoded = Toolkit.getDefaultToolkit().createImage(bytes);
		com.brivorio.ui.ImageWaiter.waitForPixels( decoded, 300000L );

		int[] decodedImagePixels = new int[ imageWidth * imageHeight];

		PixelGrabber pg = new PixelGrabber( decoded, 0,0,imageWidth, imageHeight, decodedImagePixels, 0, imageWidth );
		pg.grabPixels();

		float minSSIM = new SsimQualityEstimator( scaledPixels, imageWidth, imageHeight ).getQuality( decodedImagePixels );

		return minSSIM;
	}

	/** Analyzes model and collects all images from the model. */
	private ImagesModel collectImages( ImagesModel imagesModel ){
		Vector images = new Vector();
		MaterialsModel materialsModel = model.getMaterials();
		Vector material = materialsModel.getMaterial();
		// Returns the same ImagesModel it was given, after adding any missing material images.
		collectMaterialImages( imagesModel, material );
		return imagesModel;
	}

	private void collectMaterialImages( ImagesModel imagesModel, Vector material ){
		if ( material == null ){
			return;
		}
		for ( int i=0; i<material.size();i++ ){
			MaterialModel mat = (MaterialModel)material.elementAt(i);
			String image = mat.getImage();
			// getImage(name) detects names already present, so each image name is added at most
			// once, however many materials share it.
			if ( image!=null && imagesModel.getImage(image) == null ){
				ImageModel imageModel = new ImageModel( imagesModel, image );
				new WebModel(imageModel);
				imagesModel.addImage( imageModel );
			}
			// Recurses into alternate materials, so swap textures are also collected.
			collectMaterialImages( imagesModel, mat.getAlternateMaterials() );
		}
	}

	private byte[] encodeAlphaChannel(int[] pix, int width, int height, int jpgQuality ) {

		// encode alpha channel
		BufferedImage alpha = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_GRAY );

		for ( int y=0; y < height; y++ ) {
			for ( int x=0; x < width; x++ ) {
				// The unsigned shift takes the top byte as alpha, for example 0x80FF0000 gives
				// 128.
				int alphaValue = pix[ width * y + x ] >>> 24;
				alpha.setRGB( x, y, (byte)(alphaValue) );
			}
		}

		// The alpha mask is always encoded with factor 1092, at the same quality as the color
		// JPEG.
		byte[] bytes = JpegEncoder.encode(  alpha, jpgQuality, 1092, 1.0f );
		return bytes;
	}

	private void buildMenuItems( Vector controls, String className, String ignoreSubGroups ) {
	
		// Starting with the current subgroup as "" means controls whose subGroup is "" are
		// appended to the pending "Reset" item, whose first script is "init".
		String currentSubGroup = "";
	
		Vector scripts = new Vector();
		scripts.add( "init" );
		
		Vector tooltips = new Vector();
		tooltips.add( "" );

		String item = "Reset";

		for ( int i = 0; i < controls.size(); ++i ) {
			
			Hashtable fields = (Hashtable)controls.elementAt(i);
			
			String controlClass = (String)fields.get( "class" );
	
			// className lists the accepted classes in single quotes, and a control is used only if
			// its quoted class appears there, for example 'slider' within "'slider','button'".
			if ( className.indexOf( "'" + controlClass + "'" ) != -1 ) {
				
				String subGroup = (String)fields.get( "subGroup" );

				// Controls of ignored classes each become their own item titled text plus a space
				// plus tipText, after any pending item is flushed; item is then null, so nothing
				// is added twice.
				if ( ignoreSubGroups != null && ignoreSubGroups.indexOf( "'" + controlClass + "'" ) != -1 ) {
					
					if ( item != null ) {
						setMenuItem( item, scripts, tooltips );
					}
									
					item = (String)fields.get( "text" ) + " " + (String)fields.get( "tipText" );
		
					scripts = new Vector();
					tooltips = new Vector();
			
					scripts.add( (String)fields.get( "script" ) );
					tooltips.add( (String)fields.get( "tipText" ) );
			
					currentSubGroup = subGroup;
		
					setMenuItem( item, scripts, tooltips );
					item = null;
				}
				else {
					// Other controls are grouped by consecutive equal subGroup, and a null
					// subGroup always starts a new item. For example, A(g1), B(g1), C(g2) give
					// "Reset", A's text with scripts A and B, then C's text.
					if ( subGroup == null || !subGroup.equals(currentSubGroup) ) {
						if ( item != null ) setMenuItem( item, scripts, tooltips );
						item = (String)fields.get( "text" );
						scripts = new Vector();
						tooltips = new Vector();
						currentSubGroup = subGroup;
					}
					scripts.add( (String)fields.get( "script" ) );
					tooltips.add( (String)fields.get( "tipText" ) );
				}
			}
		}	
	
		// Flushes the last pending item, which is "Reset" alone when no control matched.
		if ( item != null ) {
			setMenuItem( item, scripts, tooltips );		
		}
	}

    /**
     * Copies the properties of the selected swap material into its base material.
     */
    private void applySwapMaterials( Vector materials ) {
        // Only top-level materials are examined; those with alternates and a swap naming their own
        // ID get the alternate's properties copied in.
        if ( materials == null ) return;
        for ( int i = 0; i < materials.size(); ++i ) {
            MaterialModel material = (MaterialModel)materials.elementAt(i);
            Vector        alt      = material.getAlternateMaterials();
            if ( alt != null && alt.size() > 0 ) {
                SwapMaterialModel swap = material.getSwapMaterial();
                if ( swap != null ) {
                    String mat    = swap.getMaterial();
                    String swapTo = swap.getSwap();
                    // swapTo must name an existing alternate of this material, since its
                    // properties are read without a null check.
                    if ( mat.equals( material.getID() ) ) {
                        MaterialModel swapMaterial = material.getAlternateMaterial(swapTo);
                        material.setImage(             swapMaterial.getImage            () );
                        material.setColor(             swapMaterial.getColor            () );
                        material.setAmbient(           swapMaterial.getAmbient          () );
                        material.setDiffuse(           swapMaterial.getDiffuse      	() );
                        material.setSpecular(          swapMaterial.getSpecular     	() );
                        material.setChrome(            swapMaterial.getChrome       	() );
                        material.setGlossiness(        swapMaterial.getGlossiness   	() );
						material.setAlphaValue(        swapMaterial.getAlphaValue       () );
                        material.setLight(             swapMaterial.getLight        	() );
                        material.setBackface(          swapMaterial.getBackface     	() );
                        material.setWrapU(             swapMaterial.getWrapU        	() );
                        material.setWrapV(             swapMaterial.getWrapV        	() );
                    }
                }
            }
        }
    }

	/**
	 * Caches the Class used for the Translator lookup; it is loaded the first time compress()
	 * reaches the texture loop.
	 */
	static Class compressorClass;
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError and throws it unchecked through
	 * rethrow.
	 */
	static Class classForName( String className ) {
		try {
			try {
				return Class.forName( className );
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		}catch ( Throwable throwable ) {
			throw rethrow( throwable );
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable be thrown without being declared; it never
	 * returns, and the RuntimeException return type only lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
