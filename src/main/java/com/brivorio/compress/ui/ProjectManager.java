/*
 * Loads a project's master model from an archive-backed data source, builds the composite images
 * it declares, and writes changes back either as master.xml in the project directory (save) or
 * into the archive named by a reference file (saveMasterXML). The constructor runs in a fixed
 * order: fill the data source, parse master.xml, convert image formats, ensure an "init" view,
 * register with the host, compose images, build thumbnails, then carry over settings from the
 * host's previous model. Any exception there sets cancelled instead of propagating. The
 * unsaved-changes flag lives in ConfigStore under one key that setChanged, isChanged, checkIfSaved
 * and saveMasterXML share. Images are decoded on demand into ARGB buffers, and ids that failed
 * once are remembered so later calls return null at once.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.image.CompositeImage;
import com.brivorio.master.formats.ImageFormatsConverter;
import com.brivorio.master.model.AlphaModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.model.ViewsModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.ImageWaiter;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ProjectManager {
    /**
     * ConfigStore key for the unsaved-changes flag; the flag is held in ConfigStore, not in this
     * object.
     */
    private String changedKey  = "PROJECT_CHANGED";

    private MasterModel        masterModel;
    /**
     * Holds the project's files by name (master.xml, images, .BIN tables); filled in the
     * constructor and used for every image lookup and for serializing the model.
     */
    private MasterDataSource   dataSource;        
    /**
     * Set by setCurrentImage after each successful loadFromMasterModel; getCurrentImageID and
     * resetCompression dereference it, so they need an image loaded first.
     */
    private ImageModel         currentImage;
    private String             label;
    private Vector             extraItems;
    /**
     * True only when the constructor unpacked an .XMM archive; passed on to ThumbnailManager.
     */
    private boolean            xmmLoaded = false;
    private vSpaceTexture      host;
    private ThumbnailManager   thumbnails;
    private File               projectFile;
    private String             projectDir;
    private String             projectName;        
    private File               backupFile = null;
    private File               xmmFile;

    /**
     * CompositeImage objects built by composeImages or added through addComposite; every lookup by
     * id scans this list in order.
     */
    private Vector composites  = new Vector();
    /**
     * Package-visible; set to true when loading throws, when master.xml is missing or unparsable,
     * or when composition is cancelled from the progress bar.
     */
    boolean        cancelled   = false;
    /**
     * File in the project directory whose text is the path of the archive that saveMasterXML
     * writes into, optionally followed by "::" and a checksum.
     */
    static final String REF_FILE_NAME    = "SourceModelLink.ref";

    /**
     * Ids whose decoding failed; loadFromMasterModel returns null for them at once without
     * retrying.
     */
    private Vector failedImages = new Vector();


    /**
     * Same as the three-argument constructor with thumbnail creation turned on.
     */
    public ProjectManager(vSpaceTexture host, File projectFile ){
        this(host, projectFile, true);
    }
    
    public ProjectManager(vSpaceTexture host, File projectFile, boolean createThumbnails){
        this.host          = host;
        this.projectFile   = projectFile;
        projectName        = ConfigStore.getString( "PROJECT_NAME" );
        // Example: "/work/p/master.xmm" gives "/work/p". A path with no separator makes
        // lastIndexOf return -1 and substring throw, and this line is outside the try block.
        projectDir         = projectFile.toString().substring( 0, projectFile.toString().lastIndexOf( File.separator ) );
        dataSource         = new MasterDataSource(); 
        InputStream in     = null;

        try{
            host.statusBar.getProgressbar().setText( "Loading ..." );
            // Only names ending in .XMM, in any case, are unpacked into the data source; for any
            // other file in is still null when it reaches openFromStream.
            if(projectFile.toString().toUpperCase().endsWith(".XMM")){
                xmmLoaded = true;
                // Loads the archive's entries into the data source so that master.xml and the
                // images can later be fetched by name.
                dataSource.putZIP( new FileInputStream(projectFile) );
                in = dataSource.getStream("master.xml");
                if(in == null){
                    System.out.println("MASTER.XML file not found");
                    JOptionPane.showMessageDialog(host, "MASTER.XML file not found", "File Not Found",JOptionPane.ERROR_MESSAGE);
                    // Returning here leaves host.project unassigned, so the host keeps no
                    // reference to this manager.
                    cancelled = true; return;
                }
            }
            
            masterModel = MasterModel.openFromStream( dataSource, in, projectFile.toString() );

            if( masterModel == null ){
                JOptionPane.showMessageDialog(host, "Error on loading MASTER.XML file", "XML Error",JOptionPane.ERROR_MESSAGE);
                System.out.println("Master model not open");
                cancelled = true; return;
            }
            // Convert image formats; write the data back if anything was converted
            boolean changed = new ImageFormatsConverter( masterModel, dataSource, new ProgressAdapter( host.statusBar.getProgressbar() )  ).convert();                                           
            if( changed ){
                dataSource.serialize( new File( getProjectDir() ) );
            }
            
            // Ensures the model has an "init" view and its script before the host starts using the
            // model.
            ensureInitView(masterModel);
                                    
            // A cancel from the progress bar ends loading here without setting cancelled and
            // before the manager is registered with the host.
            if( host.statusBar.getProgressbar().isCancelled() ){
                return;
            }
            host.statusBar.getProgressbar().reset();            

            // Registration happens only after parsing and conversion succeeded, so those failures
            // leave the host's previous state.
            host.project = this;

            // The crop menu item is enabled only when the model reports at least one uncropped
            // image.
            host.menus.cropImages.setEnabled( masterModel.getImages().uncroppedCount() > 0 );

            // composeImages sets cancelled itself when the progress bar is cancelled mid-loop.
            composeImages();
            if( host.statusBar.getProgressbar().isCancelled() ){
                return;
            }

            if(createThumbnails){
                // Thumbnails are built only after composites exist, and only when requested.
                thumbnails = new ThumbnailManager( host, dataSource,  masterModel, projectFile,  xmmLoaded);
            }

            if( host.statusBar.getProgressbar().isCancelled() ){
                return;
            }

            // When the host still holds an earlier model, its per-image web settings are carried
            // into the new model for images of the same name, then the host's reference is
            // dropped.
            if( host.model != null ){
                copyImageSettings(masterModel, host.model);
                host.model = null;
            }

        }catch(Exception ex){ 
            // Any exception while loading is printed to standard output and marks the load as
            // cancelled; no dialog is shown for it.
            ex.printStackTrace( System.out );
            cancelled = true;
        }         

    }

    
    /**
     * Hides the current texture's compression dialogs for indices 2, 1 and 0, hides and drops the
     * material and rendering dialogs, clears the texture list and closes the current texture; the
     * model and data source stay referenced by this object.
     */
    public void close(){
        ImageCompressionPane ip = host.getCurrentTexture();
        if(ip != null){
            ip.viewCompressionDialog(false, 2);
            ip.viewCompressionDialog(false, 1);
            ip.viewCompressionDialog(false, 0);
        }
        if(host.materialDialog != null){
            host.materialDialog.setVisible(false);
            host.materialDialog = null;
        }
        if(host.renderingDialog != null){
            host.renderingDialog.setVisible(false);
            host.renderingDialog = null;
        }
        host.textures.clear();
        if(host.currentTexture != null) host.currentTexture.close();
        host.currentTexture = null;
        host.updateTitle();
    }
    
    /**
     * Reads the ConfigStore flag, so it reports changes recorded by setChanged until a No answer
     * in checkIfSaved or a successful saveMasterXML clears it.
     */
    public boolean isChanged(){
        return ConfigStore.getBoolean(changedKey);
    }
    
            
    /**
     * Appends without checking for duplicates; the lookups below return the first match.
     */
    public void addComposite( CompositeImage composite ){
        composites.add( composite );
    }
    
    /**
     * Removes the composite from the list and its image entry from the model by id, marks the
     * project changed and calls save, which writes only when licensed.
     */
    public void removeComposite(CompositeImage composite){
        composites.remove(composite);
        ImagesModel imagesM     = masterModel.getImages();        
        imagesM.removeImage( composite.getID() );
        setChanged(true);
        save();
    }
    /**
     * Sets the image's type to null, marks the project changed and saves; an id with no image in
     * the model changes nothing.
     */
    public void removeFromComposite(String imageID){
        ImagesModel imagesM     = masterModel.getImages();
        ImageModel imgM = imagesM.getImage( imageID );
        if(imgM != null){
            imgM.setType (null);
            setChanged(true);
            save();
        }
    }
        
    /**
     * True when any composite lists the id as one of its members, in contrast to isComposite,
     * which matches a composite's own id.
     */
    public boolean isAggregated( String id ){
        CompositeImage comp;
        for (int i = 0; i < composites.size( ); i++) {
            comp = (CompositeImage) composites.elementAt( i );
            if( comp.contains( id )) return true;
        }
        return false;
    }
    
    public boolean isComposite( String id ){
        CompositeImage comp;
        for (int i = 0; i < composites.size( ); i++) {
            comp = (CompositeImage) composites.elementAt( i );
            if( comp.getID().equals( id ) ) return true;
        }
        return false;
    }

    public CompositeImage getComposite( String id ){
        CompositeImage comp;
        for (int i = 0; i < composites.size( ); i++) {
            comp = (CompositeImage) composites.elementAt( i );
            if( comp.getID().equals(id) ) return comp;
        }
        return null;
    }

    /**
     * An id with no image model counts as composable and yields false.
     */
    public boolean isIncomposable( String id ){
        ImagesModel images  = masterModel.getImages();
        ImageModel image    = images.getImage( id );
        if(image == null) return false;
        return image.isIncomposable();
    }

    /**
     * Scans top-level materials only, not alternates; a material counts when its image name
     * matches the id ignoring case and its alpha value is below 1.0. Example: alpha 0.5 gives
     * true, alpha 1.0 or no alpha model keeps scanning.
     */
    public boolean materialHasAlpha( String id ){

        MaterialsModel materials   = masterModel.getMaterials();
        Vector mat       = materials.getMaterial();
        MaterialModel mm;
        for( int i = 0; i < mat.size(); i++ ){
            mm = (MaterialModel)mat.elementAt(i);
            String image = mm.getImage();
            if( image != null && image.equalsIgnoreCase( id ) ){
                AlphaModel alpha = mm.getAlpha();
                if( alpha != null )
                    if( alpha.getValue() < 1.0 ) return true;
            }
        }
        return false;
    }

    
    /**
     * Offers the thumbnail to each composite in order and stops at the first whose setThumbnail
     * returns true; if none accepts it, nothing is stored.
     */
    public void setThumbnail( String id, Object thumbnail ){
        CompositeImage comp;
        for (int i = 0; i < composites.size( ); i++) {
            comp = (CompositeImage) composites.elementAt( i );
            if( comp.setThumbnail( id, thumbnail ) ) break;
        }
    }
    
    public String getProjectDir(){
        return projectDir;
    }
    
    public String getProjectName(){
        return projectName;
    }

    public void setProjectName(String name){
        projectName = name;
    }

    public String getProjectFilename(){
        return xmmFile.toString();
    }                
    
    /**
     * The name is resolved against the project directory.
     */
    public boolean fileExists(String filename){
        return new File(projectDir + File.separator + filename).exists();
    }

    /**
     * Example: project name "demo" gives "demo_preview.jar" or "demo.jar"; getProjectHDJarName
     * gives "demo.HD.jar".
     */
    public String getProjectJarName(boolean isPreview){
        if(isPreview) return getProjectName() + "_preview.jar";
        return getProjectName() + ".jar";
    }
    public String getProjectHDJarName(){
        return getProjectName() + ".HD.jar";
    }
    public String getWebModelDir(){
        return projectDir + File.separator + "web";
    }
    
    public String getCompressedDir(){
        return projectDir + File.separator + "compressed";
    }
    
    /**
     * Stores the flag in ConfigStore and refreshes the host's status display so the change
     * indicator is current.
     */
    public void setChanged(boolean changed){
        ConfigStore.putBoolean(changedKey, changed);
        host.showStatus();
    }
    
    public  MasterModel         getMasterModel(){
        return masterModel;
    }

    public  MasterDataSource       getMasterDataSource(){
        return dataSource;
    }                           

    public ThumbnailManager getThumbnails(){
        return thumbnails;
    } 
    
    /**
     * Decodes whatever Toolkit.createImage accepts from the stored bytes, then blocks in
     * ImageWaiter.waitForPixels with 300000L; returns null only when the data source has no bytes
     * for the id. createBufferedImage treats a width or height of -1 as a failed load.
     */
    public  Image                 loadJPG_PNG(String id ){
        byte[] bytes = dataSource.getBytes( id );
        if(bytes == null) return null;
        Image image = Toolkit.getDefaultToolkit().createImage(bytes);                
        ImageWaiter.waitForPixels( image, 300000L );        
        return image;
    }
    
    /**
     * Synchronized, so calls on one manager run one at a time while they update failedImages and
     * currentImage.
     */
    public  synchronized BufferedImage loadFromMasterModel( String id ){
        if(failedImages.contains(id)) return null;

        try{        
            // For "wall.png" ext is "png"; an id with no dot gives lastIndexOf -1, so ext becomes
            // the whole id.
            String       ext    = id.substring( id.lastIndexOf('.')+1);
                        
            Image image = null;
            
            // Only JPG, PNG and GIF are decoded; any other extension leaves image null,
            // createBufferedImage returns null and the id is recorded as failed.
            if(  ext.equalsIgnoreCase( "JPG" ) || 
                 ext.equalsIgnoreCase( "PNG" )  ||
                 ext.equalsIgnoreCase( "GIF" )
              )
            {
                image = loadJPG_PNG( id );
                if (image == null){
                    failedImages.add(id);
                    return null;
                }
                
            }

            BufferedImage bufferedImage = createBufferedImage( image, id );
            if(bufferedImage == null){
                failedImages.add(id);
                return null;
            }

            // On success this id becomes the current image; the source Image is flushed because
            // its pixels now live in the buffer.
            setCurrentImage( id );
            image.flush();                                    
            image = null;
            return bufferedImage;
        }catch( OutOfMemoryError ex) {
            // OutOfMemoryError shows a dialog and returns null without recording the id, so a
            // later call tries again.
            JOptionPane.showMessageDialog(host, "Out of memory. Close and restart the application." );
            return null;
        } 
    }

    /**
     * Grabs the pixels with PixelGrabber into a TYPE_INT_ARGB buffer and, on the first load of an
     * image, decides whether it has alpha. Returns null when the size is unknown, when grabbing is
     * interrupted, or when the model has no entry for the name even though the pixels were read.
     */
    private BufferedImage createBufferedImage(Image image, String imageName){
        if(image == null) return null;
        int w = image.getWidth( null );
        int h = image.getHeight( null );
        if(w  == -1 || h == -1){
           JOptionPane.showMessageDialog(host, "Can not load image "+imageName );   
           return null;
        }
        // One int per pixel: a 2048 by 2048 image needs 4,194,304 ints, or 16 MiB.
        int[]  pix  = new int[ w*h ];
        PixelGrabber grabber = new PixelGrabber( image,0, 0, w, h, pix, 0, w );
        try{
            grabber.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            return null;
        }
        
        BufferedImage bufferedImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        bufferedImage.setRGB( 0, 0, w, h, pix, 0, w );                                                                
        
        ImageModel im     = getMasterModel().getImages().getImage( imageName );        
        if( im == null ){
            return null;
        }        
        // Alpha is derived from pixels only while the model has no alpha setting; the ignoreAlpha
        // menu forces false. When alpha is found, the web model switches to 32-bit depth with
        // alpha in use.
        if( ! im.isAlphaDefined() ){
            boolean hasAlpha =  ! host.menus.ignoreAlpha.isSelected()  && hasAlphaPixels( pix );
            im.setHasAlpha( hasAlpha );            
            if( hasAlpha ){
                WebModel wm = im.getWebModel();
                wm.setBitDepth( 32 );
                wm.setUseAlpha( true );
            }
        }        
        return bufferedImage;
    }
    
    /**
     * Returns at the first pixel that isn't fully opaque, so a fully opaque image is scanned to
     * the end.
     */
    private boolean hasAlphaPixels( int[] pix ){
        int alpha;
        for (int i = 0; i < pix.length; i++) {
            // The shift is arithmetic, so the mask keeps just the top byte. Example: 0x80FF0000
            // yields 0x80, which is not 0xff, so the method returns true.
            alpha  = (0xff & (pix[i]>>24));
            if(alpha != 0xff ) return true;
        }
        return false;
    }

    public boolean hasAlphaChannel(String imageName){
        ImageModel imageModel = masterModel.getImages().getImage(imageName);
        return imageModel.hasAlpha();
        
    }

    
    void setCurrentImage( String imageName ){
        ImagesModel images         = masterModel.getImages();
        currentImage               = images.getImage( imageName );
    }

    
    public  ImageModel            getCurrentImage(){
        return currentImage;
    }

    
    public String getCurrentImageID(){
        return currentImage.getImage();
    }

    
   public void  save(){
       save(false);
    }

    
   /**
    * Skips writing unless licensed or forced. Serializes the model into the data source, then
    * writes that master.xml to the project directory; write failures are only printed, while a
    * serialize IOException shows a dialog. The changed flag is left as it is.
    */
   public void  save(boolean forceSave){
       if( ! TextureConstants.IS_LICENSED && ! forceSave) return;

       try{
            if( masterModel != null ){

                masterModel.serialize( dataSource );

                byte[] b = dataSource.getBytes( "master.xml", false );                                                    
                
                try{
                    FileOutputStream out = new FileOutputStream(getProjectDir() + File.separator + "master.xml");
                    out.write(b);
                    out.close();
                }catch(Exception ex){
                    ex.printStackTrace(System.out);
                }

            }
       }catch(IOException ex){
           JOptionPane.showMessageDialog(host, "IO error while writing master.xml", "IO Error",JOptionPane.ERROR_MESSAGE);
       }         
    }
    
   /**
    * Returns NO_OPTION without asking when unlicensed or unchanged. No clears the flag; Yes (equal
    * to OK_OPTION) runs saveMasterXML, and if the flag is still set afterwards the save failed and
    * CANCEL_OPTION is returned so the caller can stop.
    */
   public int checkIfSaved(){
        if( ! TextureConstants.IS_LICENSED ) return JOptionPane.NO_OPTION; //do not know what to save

        if( ! ConfigStore.getBoolean( changedKey )) return JOptionPane.NO_OPTION; //project wasn't changed
                
        int resp = JOptionPane.showConfirmDialog(host, "Project has been changed since the last save.\nDo you want to save XMM file? ", "Save?",JOptionPane.YES_NO_CANCEL_OPTION);
        if(resp == JOptionPane.CANCEL_OPTION) return resp;
        if(resp == JOptionPane.NO_OPTION) setChanged(false);
        if(resp == JOptionPane.OK_OPTION){
            saveMasterXML();
            if( ConfigStore.getBoolean( changedKey )) return JOptionPane.CANCEL_OPTION;
        }
        return resp;
    }

   /**
    * Checksum read from the reference file by getXMMFileName; 0 means none known, and
    * has_XMM_been_changed then reports false.
    */
   private long savedChecksum = 0;
   
   /**
    * When true, saveMasterXML copies the current master.xml and the .BIN and .PNG entries into the
    * archive; when false, it reopens the archive's own master.xml and copies image settings into
    * it.
    */
   private boolean keepMasterBytes = true;
   
   /**
    * Writes into the archive named by the reference file: loads its entries, replaces master.xml
    * and the .BIN and .PNG entries from the data source, serializes it back, stores a checksum and
    * clears the changed flag. Without a reference file it reports "not saved" and returns.
    */
   public void saveMasterXML(){         
     host.setCursor(new Cursor(Cursor.WAIT_CURSOR));
     boolean newXMM = false;
     String refFileName = getXMMFileName();
     if(refFileName == null){
        host.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        JOptionPane.showMessageDialog(host, "MASTER.XML file has not been saved", "Not Done",JOptionPane.INFORMATION_MESSAGE);
        return;
     }
     newXMM = true;
     backupFile = null;
     if(!newXMM && new File(refFileName).exists()){
        backupFile = nextBackupFile(refFileName);
     }

     boolean saved = true;
     ProgressPanel progress = host.statusBar.getProgressbar();
     try{
         progress.setText("Preparing ... ");
         MasterDataSource aSource = new MasterDataSource();
         // 1048576 bytes, that is 1 MiB, for both the read and the write buffer.
         final int BUFF_LEN =  1048576;
         // The archive's existing entries are loaded first, so every entry not replaced below is
         // kept when it is rewritten.
         aSource.putZIP( new BufferedInputStream(new FileInputStream(refFileName) ,BUFF_LEN) );
         progress.reset();
         if(keepMasterBytes){
             // Takes master.xml as last written into the data source, for instance by save, which
             // serializes the model; the model itself isn't serialized again here.
             byte[] b = dataSource.getBytes( "master.xml" );                                                    
             aSource.putBytes("master.xml", b);
             // the mesh tables and converted (PNG) images master.xml now refers to
             for (java.util.Enumeration e = dataSource.listFiles(); e.hasMoreElements();) {
                 MasterDataSource.Filename fn = (MasterDataSource.Filename) e.nextElement();
                 // origCase keeps each name's original case in the rewritten archive.
                 if (fn.testExt(".BIN") || fn.testExt(".PNG")) aSource.putBytes(fn.origCase, dataSource.getBytes(fn.origCase));
             }

         }else{
             //copy image settings
             MasterModel mm =   MasterModel.openFromStream( aSource, aSource.getStream( "master.xml" ), refFileName);
             // Settings flow from the open model into the archive's model, which is then
             // serialized over the archive's master.xml.
             copyImageSettings(mm, masterModel);

             //now serialize master
             mm.serialize(aSource);
         }
         // When a backup name was chosen, the old archive is renamed to it before the new one is
         // written at the same path.
         if(backupFile !=  null){
            new File(refFileName).renameTo(backupFile);
         }
         aSource.serialize( new BufferedOutputStream(new FileOutputStream(refFileName),BUFF_LEN), new ProgressAdapter(progress), "Saving...");
         ProjectUnpacker.saveCheckSum(new File(refFileName));
         progress.reset();
         // The flag is cleared only after the write and the checksum succeed; on an exception it
         // stays set, which checkIfSaved turns into CANCEL_OPTION.
         ConfigStore.putBoolean(changedKey, false);
     }catch(FileNotFoundException ex){
        JOptionPane.showMessageDialog(host, "File "+refFileName+" not found", "IO Error",JOptionPane.ERROR_MESSAGE);
        saved = false;
     }catch(IOException ex){
        JOptionPane.showMessageDialog(host, "Can not write file: "+refFileName, "IO Error",JOptionPane.ERROR_MESSAGE);
        saved = false;
     }

     host.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     if(saved){
        JOptionPane.showMessageDialog(host, "MASTER.XML file has been saved into: " + refFileName, "Done",JOptionPane.INFORMATION_MESSAGE);

     }else{
        JOptionPane.showMessageDialog(host, "MASTER.XML file has not been saved", "Not Done",JOptionPane.INFORMATION_MESSAGE);
     }
  }
   
  /**
   * Makes one read of up to 1024 bytes from the reference file. Content "proj.xmm::12345" gives
   * "proj.xmm" and sets savedChecksum to 12345; an unparsable number sets it to 0; without "::"
   * the whole text is the name and the checksum is untouched. A missing reference file yields null
   * with no dialog.
   */
  public String getXMMFileName(){
    File ref = new  File(getProjectDir() + File.separator + REF_FILE_NAME);
    String refFileName = null;
    if(ref.exists()){
        try{
            FileInputStream in = new FileInputStream(ref);
            byte[] buff = new byte[1024];
            int len = in.read(buff);
            in.close();
            refFileName = new String( buff, 0, len );
           
            //get checksum
            int beg = refFileName.indexOf("::");
            if(beg != -1){
                try{
                    savedChecksum    = Long.parseLong(refFileName.substring(beg+2));
                }catch(NumberFormatException ex){
                    savedChecksum = 0;
                }
                refFileName = refFileName.substring(0, beg);
            }

        }catch(FileNotFoundException ex){
            host.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(host, "File "+ref.toString()+" not found", "IO Error",JOptionPane.ERROR_MESSAGE);
            return null;
        }catch(IOException ex){
            host.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(host, "Can not read file: "+ref.toString(), "IO Error",JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
    return refFileName;

  }

  /**
   * Returns the first unused numbered name and creates nothing. Example: with m.xmm.bak.1 and
   * m.xmm.bak.2 present, "m.xmm" gives m.xmm.bak.3.
   */
  private static File nextBackupFile(String fileName){
        File backup =  null;
        int count = 1;
        while(true){
            String fName = fileName.toString() + ".bak." + count;
             backup = new File(fName);
            if(! backup.exists()) break;
            count++;
        }
        return backup;
  }

  /**
   * Default view parameters are computed first; when there is no view with id "init", one is
   * created with id and description "init" and an init script is generated.
   */
  private void ensureInitView(MasterModel mm){
      mm.findDefaultViewParams();
      ViewsModel  views    = mm.getViews();
      ViewModel   init     = views.getView("init");
      if(init == null){
          init = views.createView(views, false);
          init.setID("init");
          init.setDesc("init");
          mm.getScripts().generateInit();
      }
  }

   /**
    * Copies settings from oldModel into newModel. Each new image takes the web model of the first
    * old image whose name matches ignoring case; its width and height, read before the swap, are
    * set again afterwards when positive.
    */
   static void copyImageSettings(MasterModel newModel, MasterModel oldModel){
        ImagesModel newImgM = newModel.getImages();
        Vector newImages = newImgM.getImages();
        // An empty image list is first rebuilt from the materials' images in the new model's data
        // source.
        if(newImages.isEmpty()){
            createImageModels(newModel, newModel.getDataSource());
            newImgM = newModel.getImages();
            newImages = newImgM.getImages();
        }
        ImagesModel oldImgM = oldModel.getImages();
        // When the old model has no images, nothing is copied, though the list may already have
        // been rebuilt above.
        if(oldImgM == null) return;
                
        Vector oldImages = oldImgM.getImages();
        ImageModel newImgM1, oldImgM1;

        for (int i = 0; i < newImages.size(); i++) {
             newImgM1 = (ImageModel)newImages.elementAt(i);
             String imageName = newImgM1.getImage();
             for (int j = 0; j < oldImages.size(); j++) {
                oldImgM1 = (ImageModel)oldImages.elementAt(j);
                if(oldImgM1.getImage().equalsIgnoreCase(imageName)){
                    int width = newImgM1.getWidth();
                    int height = newImgM1.getHeight();
                    newImgM1.setWebModel(oldImgM1.getWebModel());
                    if(width > 0) newImgM1.setWidth(width);
                    if(height > 0) newImgM1.setHeight(height);
                    break;
                }
             }
        }
        //outside this loop - copy composite textures
        for (int j = 0; j < oldImages.size(); j++) {
           oldImgM1 = (ImageModel)oldImages.elementAt(j);
           if(  "composite".equals( oldImgM1.getType() )){
               newImages.add(Math.min(j, newImages.size()), oldImgM1);
           }
        }
   }     
   
   /**
    * Opens the new master from zip bytes and the old one from its path, keeps the old scripts and
    * views, and the old sequences when asked, copies image settings, renames the old file to the
    * next .bak.N and writes the merged archive at the old path. Exceptions propagate to the
    * caller.
    */
   public static void mergeMasterModels(byte[] newMaster, String oldMasterPath, boolean keepSequences) throws Exception {        
        MasterDataSource newDS = new MasterDataSource();
        newDS.putZIP(new ByteArrayInputStream(newMaster));
        MasterModel newMM =   MasterModel.openFromStream( newDS, newDS.getStream( "master.xml" ), "");

        MasterDataSource oldDS = new MasterDataSource();
        oldDS.putZIP(new FileInputStream(oldMasterPath));
        MasterModel oldMM =   MasterModel.openFromStream( oldDS, oldDS.getStream( "master.xml" ), oldMasterPath);

        newMM.setScripts(oldMM.getScripts());
        newMM.setViews(oldMM.getViews());
        copyImageSettings(newMM, oldMM);
        if(keepSequences) newMM.setSequences(oldMM.getSequences());
        newMM.serialize( newDS );
        new File(oldMasterPath).renameTo(nextBackupFile(oldMasterPath));
        newDS.serialize(new FileOutputStream(oldMasterPath));
    }

    /**
     * Collects the distinct names of images used by materials and their alternates that have bytes
     * in mds, then sets the model's image list to the composite images followed by an existing or
     * new ImageModel for each name; any other existing entry is left out.
     */
    public static void createImageModels(MasterModel mm, MasterDataSource mds) {
        Vector namesImages = new Vector();
        ImagesModel    imgM        = mm.getImages();
        MaterialsModel matM        = mm.getMaterials();
        Vector         material    = matM.getMaterial();
        MaterialModel  mat         = null;

        for (int i = 0; i < material.size(); i++) {
            mat = (MaterialModel) material.elementAt(i);
            String image = mat.getImage();
            if (image != null) {
                byte[] imb = mds.getBytes(image);
                if ( imb != null) {
                    if ( ! namesImages.contains(image) ) {
                         namesImages.add(image);
                    }
                } //if (imb!=null) {
            } //if (image!=null) {

            Vector mats = mat.getAlternateMaterials();
            if (mats != null && mats.size() > 0 ) {
                for (int j = 0; j < mats.size(); j++) {
                    mat = (MaterialModel) mats.elementAt(j);
                    image = mat.getImage();
                    if (image != null) {
                        byte[] imb = mds.getBytes(image);
                        if (imb != null) {
                            if ( !namesImages.contains(mat.getImage())) {
                                namesImages.add(mat.getImage() );
                            }
                        } //if (imb!=null) {

                    } //if (image!=null) {
                } //for( int j = 0; j < mats.size(); j++ ){
            } //if( mats != null)  {
        } //for( int i = 0; i < material.size(); i++ ){

        Vector images =  imgM.getCompositeImages();
        String imageName;
        ImageModel image;
        for (int i = 0; i < namesImages.size(); i++) {
            imageName = (String)namesImages.elementAt(i);
            image = imgM.getImage(imageName);
            if(image == null) image = new ImageModel(imgM, imageName);
            images.addElement(image);
        }
        mm.getImages().setImages(images);
    }

                        
  /**
   * Builds a CompositeImage for each composite image model, bounded by
   * MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE in both dimensions, and registers it. A composite with no
   * bytes stored under its name is rendered and saved through the host's thumbnails. Cancelling
   * sets cancelled and stops the loop, so later composites are not built.
   */
  private void composeImages(){
        ImagesModel images         = masterModel.getImages();
        Vector  comp               = images.getCompositeImages();
        ImageModel imageM          = null;
        ProgressPanel p            = host.statusBar.getProgressbar();

        for (int i = 0; i < comp.size(); i++) {
            imageM         = (ImageModel) comp.elementAt( i );                        
            p.setText( "Compose " + imageM.getImage() );
            
            CompositeImage image   = new CompositeImage(   imageM, 
                                                           CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE, 
                                                           CodecConstants.MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE, 
                                                           masterModel, 
                                                           dataSource, 
                                                           null, 
                                                           false );
            addComposite( image );

            byte[] bytes = dataSource.getBytes( imageM.getImage() );            
            if( bytes == null ){
                BufferedImage bi = image.getCompositeImage(p);                
                host.thumbnails.saveCompositeImage(image, bi, null);                
            }

            if( p.isCancelled() ){
               cancelled = true;
               break;
            }
        }
        p.reset();
        images = masterModel.getImages();
  }

  /**
   * Copies compressed JPEGs across to the web model directory.
   */
  public void copyCompressedJPEG(String compressedFile) {
     try {
           java.io.FileInputStream jpegFile = new java.io.FileInputStream(compressedFile);

           // The whole file is read into one buffer sized by available().
           byte[] buffer = new byte[jpegFile.available()];
           jpegFile.read(buffer);
           jpegFile.close();
           // Keeps the part of the source path from its last separator on, so
           // ".../compressed/a.jpg" becomes "<project>/web/a.jpg"; any exception ends the copy
           // silently.
           String copyTo = getWebModelDir() + compressedFile.substring(compressedFile.lastIndexOf(java.io.File.separator)) ;
           FileOutputStream copy = new FileOutputStream(copyTo);
           copy.write(buffer);
           copy.close();
     } catch (Exception ex) {
       return;
     }
  }
  
  /**
   Returns texture to the original (uncompressed)
  */
  public void resetCompression(){
          // Needs a current image. Resets its web model to "undefined" compression at scale 1.0,
          // saves, updates the host, deletes the compressed files for the current texture's name
          // and only then marks the project changed, so saveMasterXML will still be due.
          ImageModel currImg = this.getCurrentImage();
          WebModel wm =  currImg.getWebModel();
          wm.setCompressionType("undefined");
          wm.setScale(1.0f);
          this.save();
          host.getCurrentTexture().setPrimaryCompression("undefined");
          host.updateInfo();
          host.showStatus();
          deleteCompressedCodes(host.getCurrentTexture().getName());
          this.setChanged(true);
  }

  /**
   * Deletes previously compressed codes of the image from the compressed and web directories.
   */
  public void deleteCompressedCodes(String imageName) {
      // Both the compressed and the web directory hold derived files under the same naming.
      deleteCompressedCodes(getCompressedDir(), imageName);
      deleteCompressedCodes(getWebModelDir(), imageName);
  }

  public void deleteCompressedCodes(String directory, String imageName) {                                    
     // The extension is stripped first: "wall.png" becomes "wall".
     int ext     = imageName.lastIndexOf('.');
     if (ext != -1) imageName = imageName.substring(0,ext);
     
     try {
        // Removes 0.wall.kwl through 11.wall.kwl, twelve files in all, then wall.jpg and wall.bmp;
        // files that are missing are skipped and exceptions are ignored.
        for (int i = 0; i < 12; i += 1) {
            java.io.File file = new java.io.File(directory + File.separator + i + "." + imageName + ".kwl");
            if ( file.exists() ) {
               file.delete();
            }                              
        }            
        java.io.File file = new java.io.File(directory + File.separator + imageName + ".jpg");
        if ( file.exists() ) {
           file.delete();
        }
        file = new java.io.File(directory + File.separator + imageName + ".bmp");
           if ( file.exists() ) {
              file.delete();
        }         
        
     } catch (Exception ex) {
         return;
     }
  }

  /**
   * Calls getXMMFileName first, which refreshes savedChecksum from the reference file, then
   * compares it with the archive's current checksum; no reference file or a zero on either side
   * gives false.
   */
  public boolean has_XMM_been_changed(){
      String xmmFileName = getXMMFileName();
      if(xmmFileName == null) return false;
      File xmm = new File(xmmFileName);
      long code = ProjectUnpacker.checkSum(xmm);
      if(savedChecksum == 0 || code == 0) return false;
      return code != savedChecksum;
  }
  
}
