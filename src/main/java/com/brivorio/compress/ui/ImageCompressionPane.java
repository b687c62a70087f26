/*
 * A tabbed viewer that shows one image next to its wavelet, JPEG and lossless compression results,
 * plus three settings panels that it places in the frame's own tabs. init loads the original
 * image, either the one given at construction or one loaded from the project master model, and
 * must succeed before any method that touches the panels. Compressors hand over pixel arrays
 * through the setCompressed, setJPEGCompressed and setLosslessCompressed methods, which create or
 * refresh result tabs registered by title in tabsByTag. stateChanged keeps the scroll position
 * when the user switches tabs and ties result tabs to frame tab indices 0, 1 and 2. checkIfApplied
 * asks whether changed settings should be saved, and keyPressed opens diagnostic dialogs.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.BitsPerPixelEstimator;
import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.image.CompositeImage;
import com.brivorio.compress.image.ImageMetrics;
import com.brivorio.compress.image.PaletteCounter;
import com.brivorio.compress.image.QualityEvaluator;
import com.brivorio.compress.image.RoiManager;
import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.master.model.WebModel;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to its own tab changes and to the frame's tab changes, and receives key events from
 * itself and from every tab it adds.
 */
public class ImageCompressionPane extends JTabbedPane  implements ChangeListener, KeyListener
{
  /**
   * Tab titles also serve as keys in tabsByTag; stateChanged compares the selected title with them
   * to decide which settings panel to show.
   */
  static final String ORIGINAL_TAB="Original";
  static final String WAVELET_COMPRESSED_TAB="Wavelet Compressed";
  static final String WAVELET_COEFFICIENTS_TAB="Wavelet Coefficients";
  static final String JPEG_COMPRESSED_TAB="JPEG Compressed";
  static final String LOSSLESS_COMPRESSED_TAB="Lossless Compressed";
  /**
   * Replaced by the composite scale times 100 when the composite is scale based; for example, a
   * scale of 0.5 gives 50.
   */
  float scalePercent=100.0f;
  
  /**
   * Taken from the composite when it is TPI based; otherwise it stays 0.
   */
  float tpi=0;
  private vSpaceTexture frame;
  private String imageName;
  private BufferedImage sourceImage;//image passed in at construction, may be null
  private ImageScrollPane currentPane;
  private ImageScrollPane spareScrollPane;
  CompressionPanel waveletPanel; 
  CompressionPanel2 jpegPanel;
  CompressionPanel3 losslessPanel;
  /**
   * Set in init; replaceOriginalImage changes it only when called with permanently true.
   */
  private BufferedImage originalImage;
  private BufferedImage originalRescaledImage;//equals to original if not rescaled
  private BufferedImage waveletCompressedImage;
  private BufferedImage coefficientsImage;
  private BufferedImage jpegImage;
  private BufferedImage losslessImage;

  /**
   * Maps a tab title to its component so tabs can be found and removed by title;
   * replaceOriginalImage clears it together with all tabs.
   */
  private Hashtable tabsByTag=new Hashtable();
  /**
   * Tab that the space key returns to; it is set when a tab is added with view, and on every tab
   * switch.
   */
  private Component previous;
  private CompositeImage composite=null;
  private MagnifierWindow magnifier; 

  public ImageCompressionPane(vSpaceTexture frame, String name)
  {
	this(frame, name, null, null);
  }
  
  /**
   * Only stores its arguments; no image is loaded and no tab is built until init runs.
   */
  public ImageCompressionPane(vSpaceTexture frame, String name, BufferedImage image, CompositeImage composite)
  {
	 super();
	 this.frame=frame;
	 this.imageName=name;
	 this.sourceImage=image;
	 this.composite=composite;
	 readCompositeSettings();
  }
  
  /**
   * Returns null when there is nothing to show: no image was given and the name is null or empty,
   * or the master model load returned null. In that case no tab or panel is created, so the caller
   * should drop the pane. Otherwise it returns this.
   */
  public ImageCompressionPane init()
  {
	addChangeListener(this);
	if (sourceImage!=null)
	 originalImage=sourceImage;
	else
     {
      if (this.imageName==null || this.imageName.equals("")) 
      {
       return null;
      }
      // The progress text is shown only while loading, and the bar is reset whether or not the
      // load succeeded.
      ProgressPanel progressbar=frame.statusBar.getProgressbar();
      progressbar.setText("Loading original image...");
      originalImage=frame.getProject().loadFromMasterModel(imageName);
      progressbar.reset();
      if(originalImage==null)
      {
       return null;
      }
     }
    // No rescale has happened yet, so both fields refer to the same image.
    originalRescaledImage=originalImage;
    currentPane=new ImageScrollPane(frame, originalImage, imageName, true);
    addTab(ORIGINAL_TAB, currentPane);
    super.addKeyListener(this);
    this.addKeyListener(this);

    // The panels exist only after a successful load; methods that call them without a null check
    // rely on init having returned this.
    waveletPanel=new CompressionPanel(frame, this);
    waveletPanel.setVisible(true);
    jpegPanel=new CompressionPanel2(frame, this);
    jpegPanel.setVisible(true);
    losslessPanel=new CompressionPanel3(frame, this);
    losslessPanel.setVisible(true);
    return this;
  }
  
  /**
   * Return codes: 0 means nothing to do, 1 means go on after changes were discarded, 2 means stop,
   * and other values come from applyPanel. A panel marked primary decides alone, checked in the
   * order wavelet, JPEG, lossless. Only when no panel is primary are the changed panels counted.
   */
  public int checkIfApplied(String action)
  {
   if(waveletPanel.isPrimary())
   {
    if(waveletPanel.isChanged()) return applyPanel(waveletPanel); else return 0;
   }   
   if(jpegPanel.isPrimary())
   {
    if(jpegPanel.isChanged()) return applyPanel(jpegPanel); else return 0;
   }   
   if(losslessPanel.isPrimary())
   {
    if(losslessPanel.isChanged()) return applyPanel(losslessPanel); else return 0;
   }   
   
   int changedCount=0;
   if(waveletPanel.isChanged()) changedCount++;
   if(losslessPanel.isChanged()) changedCount++;
   if(jpegPanel.isChanged()) changedCount++;
   
   // With exactly one changed panel, the user is asked only if the image's web model is already
   // compressed. With prompt false, applyPanel saves the values without asking.
   if(changedCount==1)
   {
    // Looks up the image's web model in the master model by image name.
    WebModel webModel=this.frame.getProject().getMasterModel().getImages().getImage(imageName).getWebModel();
    boolean prompt=webModel.isCompressed();
    if(waveletPanel.isChanged()) { return applyPanel(waveletPanel, prompt);}
    
    if(losslessPanel.isChanged()) 
    {
     return applyPanel(losslessPanel, prompt);
    }
    
    if(jpegPanel.isChanged()) 
    {
      return applyPanel(jpegPanel, prompt);
    }
   }

   if(changedCount>1)
   {
    int result=JOptionPane.showConfirmDialog(frame, 
	  "Few compression settings of image "+this.imageName+" have been changed.\n"+ 
	  "You may want to apply one of them before "+action+".\n"+
	  "Do you still want to proceed?\n", this.imageName, JOptionPane.YES_NO_CANCEL_OPTION);
    
    // OK_OPTION has the same value as YES_OPTION, so Yes clears every changed flag and returns 1,
    // while No, Cancel or closing the dialog return 2 and keep the flags.
    if(result==JOptionPane.OK_OPTION)
    {
	 waveletPanel.setChanged(false);
	 jpegPanel.setChanged(false);
	 losslessPanel.setChanged(false);
	 return 1;
    }
    else return 2;
   }
   return 0;
  }
  
  private int applyPanel(JPanel panel)
  {
   return applyPanel(panel, true);
  }
  /**
   * With prompt false, result stays 0, which equals YES_OPTION, so the settings are saved
   * silently. Yes saves the values to the master model, and No reloads them from it. Both clear
   * the changed flags of all three panels, not just the one given.
   */
  private int applyPanel(JPanel panel, boolean prompt)
  {
   int result=0;
   String compression="";
   // The panel type picks only the word used in the dialog text.
   if(panel instanceof CompressionPanel) compression="Wavelet";
   if(panel instanceof CompressionPanel3) compression="Lossless";
   if(panel instanceof CompressionPanel2) compression="JPEG";

   if(prompt)
   {
    result=JOptionPane.showConfirmDialog(frame, "" +
	compression+" compression settings of image "+this.imageName+" have been changed.\n"+
    "Do you want to apply them? ",
	this.imageName+". Apply?", JOptionPane.YES_NO_CANCEL_OPTION);
   }
   
   // Closing the dialog (-1) is folded into CANCEL_OPTION so the caller sees one cancel value, and
   // it returns before any flag is cleared.
   if(result==JOptionPane.CLOSED_OPTION) result=JOptionPane.CANCEL_OPTION;
   if(result==JOptionPane.CANCEL_OPTION) return result;
   if(result==JOptionPane.YES_OPTION)
   {
	if(panel instanceof CompressionPanel) ((CompressionPanel)panel).saveToMasterModel();
	if(panel instanceof CompressionPanel3) ((CompressionPanel3)panel).applyValuesToModel();
	if(panel instanceof CompressionPanel2) ((CompressionPanel2)panel).saveToMasterModel();
   }
   if(result==JOptionPane.NO_OPTION)
   {
	if(panel instanceof CompressionPanel) ((CompressionPanel)panel).getValuesFromMasterModel();
	if(panel instanceof CompressionPanel3) ((CompressionPanel3)panel).getValuesFromMasterModel();
	if(panel instanceof CompressionPanel2) ((CompressionPanel2)panel).getValuesFromMasterModel();
   }
   waveletPanel.setChanged(false);
   jpegPanel.setChanged(false);
   losslessPanel.setChanged(false);
   return result;
  }

  
  public void setMagnifier(MagnifierWindow magnifier) {
    this.magnifier=magnifier;
  }

  public MagnifierWindow getMagnifier() {
    return magnifier;
  }

  /**
   * Adds the panels in the order Wavelet, JPEG, Lossless, giving them frame tab indices 0, 1 and
   * 2, which viewCompressionDialog and stateChanged depend on. JPEG and Lossless are added only
   * when the wavelet panel exists.
   */
  public void setCurrent(boolean b)
  {
   if(!b) return;
   if(waveletPanel!=null) 
   {
    frame.tabs.addTab("Wavelet",waveletPanel);
    waveletPanel.updateTabTitle();
    if(jpegPanel!=null) 
    {
     frame.tabs.addTab("JPEG",jpegPanel);
     jpegPanel.updateTabTitle();
    }
    if(losslessPanel!=null) 
    {
     frame.tabs.addTab("Lossless",losslessPanel);
     losslessPanel.updateTabTitle();
    }
    frame.tabs.addChangeListener(this);
   }
  }

  /**
   * Passes the value to the wavelet and JPEG panels only; the tpi field itself is not changed.
   */
  public void updateTPI(float tpi)
  {
   waveletPanel.setTPI(tpi);
   jpegPanel.setTPI(tpi);
  }

  
  public String getImageName() { return imageName;}
  public BufferedImage getCompressedImage() { return  waveletCompressedImage;}
  /**
   * Type 0 is wavelet, 1 is JPEG and 2 is lossless. Afterwards the frame tab at index type is
   * selected when b is true or removed when b is false, but only if that index exists. Any other
   * type touches only the frame tab.
   */
  public void viewCompressionDialog(boolean b, int type)
  { if(type==0)
    {
	 if(waveletPanel!=null) waveletPanel.setVisible(b);
	}
	else
    if(type==1)
    {
	 if(jpegPanel!=null) jpegPanel.setVisible(b);
	}
	else
    if(type==2)
    {
	 if(losslessPanel!=null) losslessPanel.setVisible(b);
	}
   
   if(frame.tabs.getTabCount()>type)
   {
    if(b)
    {
	 frame.tabs.setSelectedIndex(type);
	}
	else 
 	 frame.tabs.remove(type);
   }
  }
  
  /**
   * Maps the web model's compression type string to a panel index; an unknown type, or no project,
   * does nothing.
   */
  public void viewCurrentCompressionDialog()
  {
    ProjectManager project=frame.getProject();
    if(project==null) return;
    
    WebModel webModel=project.getMasterModel().getImages().getImage(imageName).getWebModel();
    String compression=webModel.getCompressionType();
    if(compression.equals("wavelet"))
        viewCompressionDialog(true, 0);
    else
    if(compression.equals("jpeg"))
        viewCompressionDialog(true, 1);
    else
        if(compression.equals("lossless"))
	    viewCompressionDialog(true, 2);
  }
  
  public void viewWaveletCoefs()
  {
  }
  
  public void setComposite(CompositeImage composite)
  {
   this.composite=composite;
   readCompositeSettings();
  }
  
  /**
   * Each value changes only when the composite says it is scale or TPI based; for example,
   * getScale returning 0.75 sets scalePercent to 75.
   */
  private void readCompositeSettings()
  {
   if(composite!=null)
   {
    if(composite.isScaleBased()) this.scalePercent=composite.getScale()*100;
    if(composite.isTPIbased()) this.tpi=composite.getTPI();
   }
  }

  public CompositeImage getComposite()
  {
   return composite;
  }
  
  public boolean isComposite() { return composite!=null;}
  
  /**
   * The thumbnail is restored before the image leaves the composite. If no primary image remains,
   * the composite is deleted; otherwise it is rebuilt.
   */
  public void removeFromComposite(String name)
  {
   //restore removed image
   frame.thumbnails.restoreThumbnail(name, frame.getCurrentTexture().getComposite());
      
   composite.removeImage(name);
   if(composite.getPrimaryImagesCount()==0)
   {
    frame.thumbnails.deleteComposite(false);
   }
   else
   {
    frame.thumbnails.recreateComposite();
   }
  }
  
  /**
   * Returns -1 before an image is loaded and after close.
   */
  public int getImageWidth()
  {
   if(originalRescaledImage==null) return -1;
   return originalRescaledImage.getWidth();
  }
  
  public int getImageHeight()
  {
   if(originalRescaledImage==null) return -1;
   return originalRescaledImage.getHeight();
  }
  
  /**
   * For example, "photo (640x480) " for a 640 by 480 image, or a single space when no image is
   * loaded.
   */
  public String getImageTitle()
  {
   if(originalRescaledImage==null) return " ";
   return imageName+" ("+originalRescaledImage.getWidth()+"x"+originalRescaledImage.getHeight()+") ";
  }
  
  /**
   * Overrides the Component name so that it returns the image name.
   */
  public String getName()
  { return imageName;
  }

  public BufferedImage getOriginalImage()
  {
   return originalImage;
  }
  
  public BufferedImage getOriginalRescaledImage()
  { return originalRescaledImage;
  }

  public BufferedImage getWaveletCompressedImage()
  { return waveletCompressedImage;}

  public BufferedImage getLosslessCompressedImage()
  { return losslessImage;
  }
  
  /**
   * As a side effect, selects the Original tab.
   */
  public ImageScrollPane getOriginalScrollPane()
  {
   ImageScrollPane pane=getTab(ORIGINAL_TAB); 
   setSelectedComponent(pane);
   return pane;
  }
  
  public RoiManager getROIList()
  {
   return getTab(ORIGINAL_TAB).getROIList();
  }

  /**
   * False when the Original tab has no ROI list or the list is empty.
   */
  public boolean hasROI()
  {
   RoiManager manager=getTab(ORIGINAL_TAB).getROIList();
   if(manager==null||manager.isEmpty()) return false;
   else return true;
  }
  
  /**
   * The cast holds for every tab this class creates, since each one is an ImageScrollPane.
   */
  public BufferedImage getCurrentImage()
  { 
   return ((ImageScrollPane)getSelectedComponent()).getImage();
  }
  
  public void replaceOriginalImage(BufferedImage image) 
  {
   replaceOriginalImage(image,false);
  }

  /**
   * With permanently false, originalImage keeps the unscaled image, so the 'q' and 'w' keys still
   * compare against it. removeAll drops every result tab, and clearing tabsByTag makes getTab
   * return null, so the next compression result builds a fresh tab. previous is reset so the space
   * key cannot select a removed pane. Stored compressed codes are deleted and the file sizes are
   * recomputed for the new image.
   */
  public void replaceOriginalImage(BufferedImage image, boolean permanently) 
  {
   if(permanently) originalImage=image;
   originalRescaledImage=image;
   currentPane=new ImageScrollPane(frame, image, imageName, true);
   removeAll();
   tabsByTag.clear();
   previous=null;
   addTab(ORIGINAL_TAB, currentPane);
   frame.updateTitle();
   
   frame.getProject().deleteCompressedCodes(imageName);//need to recompress
   if(waveletPanel!=null)
    waveletPanel.updateFileSize();//new rescaledImage
   if(jpegPanel!=null)
    jpegPanel.updateFileSize();//new rescaledImage
  }

  public void repaintWaveletCompressedImage()
  {
   this.getTab(WAVELET_COMPRESSED_TAB).repaint();
   this.setSelectedComponent(this.getTab(WAVELET_COMPRESSED_TAB));
  }
  
  public void addTab(String tabTag, Component component)
  {
   addTab(tabTag, component, true);
  }
  
  /**
   * With view true, the current pane is remembered for the space key and the new tab is selected.
   * Adding the key listener to each tab keeps the shortcuts working while that tab has focus. A
   * repeated title replaces the map entry, although both tabs stay in the pane.
   */
  public void addTab(String tabTag, Component component, boolean view)
  {
   if(view) previous=currentPane;
   super.addTab(tabTag, component);
   if(view) setSelectedComponent(component);
   tabsByTag.put(tabTag, component);
   component.addKeyListener(this);
  }

  /**
   * An unknown title is ignored.
   */
  public void removeTab(String tabTag)
  {
   Component tab=(Component)tabsByTag.get(tabTag);
   if(tab==null) return;
   super.remove(tab);
   tabsByTag.remove(tabTag);
  }
  
  /**
   * Returns null when no tab has that title.
   */
  public ImageScrollPane getTab(String tabTag)
  {
   return (ImageScrollPane)tabsByTag.get(tabTag);
  }

  /**
   * Changes pix in place. Wherever the original pixel equals the mask value, the same x, y in pix
   * gets that value, but only inside width by height. For example, with an original 100 pixels
   * wide and a result 80 wide, a mask pixel at x=90 is skipped. The original rows are indexed with
   * origW and pix rows with width.
   */
  public void setCompressed(int []pix, int width, int height)
  { 
   //keep the mask colour of the original image in the compressed pixels
   BufferedImage orig=this.originalRescaledImage;
   if(orig==null) orig=originalImage;
   int origW=orig.getWidth();
   int origH=orig.getHeight();
   int []origPix=new int[origW*origH];
   orig.getRGB(0,0,origW, origH, origPix, 0, origW);
   int pixNum=origW*origH;
   for(int y=0; y<origH; y++)
    for(int x=0; x<origW; x++)
     if(origPix[y*origW+x]==-8355712)
	  if(y<height&&x<width)
       pix[y*width+x]=-8355712;
  
  
   // The first call creates the image and adds a selected tab. Later calls write into the existing
   // image when the size matches, then repaint and select the tab.
   if(getTab(WAVELET_COMPRESSED_TAB)==null)
   {
    //construct new image
    waveletCompressedImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    waveletCompressedImage.setRGB(0,0,width,height,pix, 0, width);
    //add new tab
    addTab(WAVELET_COMPRESSED_TAB, new ImageScrollPane(frame, waveletCompressedImage, imageName));
   }
   else
   {
    if(width==waveletCompressedImage.getWidth(null)&& 
	   height==waveletCompressedImage.getHeight(null))
    {
     //just update image
     waveletCompressedImage.setRGB(0,0,width,height,pix, 0, width);
    }
    else
    {
     //construct new image
     waveletCompressedImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
     waveletCompressedImage.setRGB(0,0,width,height,pix, 0, width);
    }
    getTab(WAVELET_COMPRESSED_TAB).repaint();
    setSelectedComponent(getTab(WAVELET_COMPRESSED_TAB));
   }
 }
  
 /**
  * The coefficients tab is added without being selected, and the wavelet compressed tab is
  * selected instead.
  */
 public void setPixelizedCoefs(int []pix, int width, int height)
 {
   if(getTab(WAVELET_COEFFICIENTS_TAB)==null)
   {
    //construct new image
    coefficientsImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    coefficientsImage.setRGB(0,0,width,height,pix, 0, width);
    //add new tab
    addTab(WAVELET_COEFFICIENTS_TAB, new ImageScrollPane(frame, coefficientsImage, imageName), false);
    setSelectedComponent(getTab(WAVELET_COMPRESSED_TAB));
   }
   else
   {
    // The null check is needed because removePixelizedCoefs sets coefficientsImage to null.
    if(coefficientsImage!=null&& 
	   width==coefficientsImage.getWidth(null)&& 
	   height==coefficientsImage.getHeight(null))
    {
     //just update image
     coefficientsImage.setRGB(0,0,width,height,pix, 0, width);
    }
    else
    {
     //construct new image
     coefficientsImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
     coefficientsImage.setRGB(0,0,width,height,pix, 0, width);
    }
    getTab(WAVELET_COMPRESSED_TAB).repaint();
    setSelectedComponent(getTab(WAVELET_COMPRESSED_TAB));
   }
 }
 
 /**
  * Removes both the image and its tab, so the next setPixelizedCoefs builds a new tab.
  */
 public void removePixelizedCoefs()
 {
  coefficientsImage=null;
  removeTab(WAVELET_COEFFICIENTS_TAB);
 }

 /**
  * At most one panel becomes primary; a type other than the three strings leaves none primary, so
  * checkIfApplied falls through to counting changed panels.
  */
 public void setPrimaryCompression(String compressionType)
 {
  if(waveletPanel!=null)
  {
   waveletPanel.setPrimary(compressionType.equals("wavelet"));
  }
  if(jpegPanel!=null)
  {
   jpegPanel.setPrimary(compressionType.equals("jpeg"));
  }
  if(losslessPanel!=null)
  {
   losslessPanel.setPrimary(compressionType.equals("lossless"));
  }
 }
  
 /**
  * Same create-or-refresh pattern as setCompressed, without mask handling.
  */
 public void setJPEGCompressed(int []pix, int width, int height)
 { 
   if(getTab(JPEG_COMPRESSED_TAB)==null)
   {
    //construct new image
    jpegImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    jpegImage.setRGB(0,0,width,height,pix, 0, width);
    //add new tab
    addTab(JPEG_COMPRESSED_TAB, new ImageScrollPane(frame, jpegImage, imageName));
   }
   else
   {
    if(width==jpegImage.getWidth(null)&& 
	   height==jpegImage.getHeight(null))
    {
     //just update image
     jpegImage.setRGB(0,0,width,height,pix, 0, width);
    }
    else
    {
     //construct new image
     jpegImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
     jpegImage.setRGB(0,0,width,height,pix, 0, width);
    }
    getTab(JPEG_COMPRESSED_TAB).repaint();
    setSelectedComponent(getTab(JPEG_COMPRESSED_TAB));
   }
 }
  
  /**
   * The raster is copied into a new ARGB image held by this pane; later calls copy into that image
   * again.
   */
  public void setLosslessCompressed(BufferedImage image)
  { 
    if(getTab(LOSSLESS_COMPRESSED_TAB)==null)
    {
     //construct new image
     losslessImage=new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
     losslessImage.setData(image.getRaster());
    
     //add new tab
     addTab(LOSSLESS_COMPRESSED_TAB, new ImageScrollPane(frame, losslessImage, imageName));
    }
    else
    {
     losslessImage.setData(image.getRaster());
     getTab(LOSSLESS_COMPRESSED_TAB).repaint();
     setSelectedComponent(getTab(LOSSLESS_COMPRESSED_TAB));
    }
  }

  public void setLosslessCompressed(int []pix, int width, int height)
  { 
    if(getTab(LOSSLESS_COMPRESSED_TAB)==null)
    {
     //construct new image
     losslessImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
     losslessImage.setRGB(0,0,width,height,pix, 0, width);
    
     //add new tab
     addTab(LOSSLESS_COMPRESSED_TAB, new ImageScrollPane(frame, losslessImage, imageName));
    }
    else
    {
     if(width==losslessImage.getWidth(null)&& 
	   height==losslessImage.getHeight(null))
     {
      //just update image
      losslessImage.setRGB(0,0,width,height,pix, 0, width);
     }
     else
     {
      //construct new image
      losslessImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      losslessImage.setRGB(0,0,width,height,pix, 0, width);
     }
     getTab(LOSSLESS_COMPRESSED_TAB).repaint();
     setSelectedComponent(getTab(LOSSLESS_COMPRESSED_TAB));
    }
  }

  /**
   * Events from this pane and from the frame's tabs are handled separately. Selecting an index
   * that is already selected fires no new event, which stops the two handlers from calling each
   * other in a loop.
   */
  public void stateChanged(ChangeEvent e)
  {
    if(e.getSource()==this) 
    {
      ImageScrollPane selected=(ImageScrollPane)getSelectedComponent();
      // Nothing is selected after every tab has been removed.
      if (selected==null) return;
      if (currentPane!=null) 
       {
         // Copies the scroll position so the same region stays in view on the new tab.
         Point pnt=currentPane.getViewPortPosition();
         selected.setViewPortPosition(pnt);
     
         previous=currentPane;    
         currentPane=selected;
         currentPane.requestFocus();
       }

      // The tab title decides which settings panel is brought forward.
      String tab=getTitleAt(getSelectedIndex());
      if(tab.equals(WAVELET_COMPRESSED_TAB)) 
        viewCompressionDialog(true, 0);
      if(tab.equals(JPEG_COMPRESSED_TAB)) 
        viewCompressionDialog(true, 1);
      if(tab.equals(LOSSLESS_COMPRESSED_TAB)) 
        viewCompressionDialog(true, 2);
      selected.requestFocus();
    }//if e.getSource()==this

    if(e.getSource()==frame.tabs) 
    {
     // Indices 0, 1 and 2 follow the order of the panels added in setCurrent; a result tab that
     // does not exist yet is skipped.
     int ind=frame.tabs.getSelectedIndex();
     if(ind==-1) return;
     ImageScrollPane pane=null;
      if(ind==0) 
      {
       pane=getTab(WAVELET_COMPRESSED_TAB);
      }
     if(ind==1) 
      {
       pane=getTab(JPEG_COMPRESSED_TAB);
      }
     if(ind==2) 
      {
       pane=getTab(LOSSLESS_COMPRESSED_TAB);
      }
     if(pane!=null) setSelectedComponent(pane);
    }
  }//StateChanged
  
  /**
   * Flushes and drops the image references, so the image getters return null afterwards, then
   * closes the composite and the panes.
   */
  public void close()
  {
   if(sourceImage!=null)
    sourceImage.flush();
   sourceImage=null;
   if(originalImage!=null)
    originalImage.flush();
   originalImage=null;
   if(originalRescaledImage!=null)
    originalRescaledImage.flush();
   originalRescaledImage=null;
   if(waveletCompressedImage!=null)
    waveletCompressedImage.flush();
   waveletCompressedImage=null;
   if(jpegImage!=null)
    jpegImage.flush();
   jpegImage=null;

   if(losslessImage!=null)
    losslessImage.flush();
   losslessImage=null;
   if(composite!=null)
    composite.close();
   if(currentPane!=null)
    currentPane.close();
   ImageScrollPane tab=getTab(ORIGINAL_TAB);
   if(tab!=null)
    tab.close();
  }
  
/**
 * Diagnostic shortcuts chosen by the key character; space returns to the previous tab.
 */
public void keyPressed(KeyEvent e)
{
 if(e.getKeyChar()==' ') 
 { 
  if(previous!=null) setSelectedComponent(previous);
 }
 
 // Alpha is bits 24 to 31 of each packed pixel. alphaCount counts pixels that are not fully
 // opaque, and alphaImage holds alpha as a grey value. For example, 0x80FF0000 gives alpha 128 and
 // grey 0xFF808080.
 if(e.getKeyChar()=='a') //alpha mask present
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();


  int []orig=new int[width*height];
   image.getRGB(0,0,width, height, orig, 0, width); //Left to right, then top to bottom
  int almin=Integer.MAX_VALUE, alpha=-1, 
      alphaCount=0;
  int []alphaImage=new int[width*height];
  for(int i=0; i<orig.length; i++)
  {
   alpha=orig[i]>>24&0xFF; //get transparency
   if(alpha!=255) alphaCount++;
   if(alpha<almin) almin=alpha;
   alphaImage[i]=0xFF000000|alpha<<16|alpha<<8|alpha;
  }
  JOptionPane.showMessageDialog(frame, 
      "Alpha Count = "+alphaCount+" Min Alpha = "+almin);
  
  // Adds tabs only when some pixel is not fully opaque: one showing the alpha channel and one made
  // opaque by OR-ing 0xFF000000 into each pixel.
  if(alphaCount>0)
  {
   BufferedImage alphaChannelImage=new BufferedImage(width,height,
      BufferedImage.TYPE_INT_ARGB);
   alphaChannelImage.setRGB(0,0,width,height,alphaImage, 0, width);
   addTab("ALPHA CHANNEL", new ImageScrollPane(frame, alphaChannelImage,imageName));
  
   BufferedImage noAlphaImage=new BufferedImage(width,height,
      BufferedImage.TYPE_INT_ARGB);
   for(int i=0; i<orig.length; i++) alphaImage[i]=0xFF000000|orig[i];
   noAlphaImage=new BufferedImage(width,height,
      BufferedImage.TYPE_INT_ARGB);
   noAlphaImage.setRGB(0,0,width,height,alphaImage, 0, width);
   addTab("NO ALPHA",new ImageScrollPane(frame, noAlphaImage, imageName));
  }
 }
 
 // Compares the rescaled original with the lossless result. PSNR is truncated to one decimal, so
 // 38.47 becomes 384 and then 38.4. BPP is estimated from the compressed pixels.
 if(e.getKeyChar()=='p') //check codec
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();

  int []orig=new int[width*height];
   image.getRGB(0,0,width, height, orig, 0, width);

  image=losslessImage;
  width=image.getWidth();
  height=image.getHeight();
  int []cmpr=new int[width*height];
  image.getRGB(0,0,width, height, cmpr, 0, width);
  
  double psnr=ImageMetrics.getPSNR(orig, cmpr);
  psnr=(int)(psnr*10)/10f;
  double psnrRGB=ImageMetrics.getPSNR_RGB(orig, cmpr);
  psnrRGB=(int)(psnrRGB*10)/10f;
  
  ImageMetrics.getMaximumDifferenceWeighed(orig, cmpr);
  ImageMetrics.getMaximumRelativeDifferenceWeighed(orig, cmpr);
  ImageMetrics.getMaximumDifferenceWeighedAveraged(orig, cmpr);
  
  BitsPerPixelEstimator bpp=new BitsPerPixelEstimator(cmpr, width, height);
  bpp.perform(true);
  double bits=bpp.getBPP();
  JOptionPane.showMessageDialog(frame, 
      "PSNR="+psnr+" PSNR_RGB="+psnrRGB+" BPP="+bits);
 }

 // SSIM-based quality of the wavelet result against the rescaled original; both arrays are sized
 // from the original's dimensions.
 if(e.getKeyChar()=='s') //check codec SSIM
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();

  int []orig=new int[width*height];
  image.getRGB(0,0,width, height, orig, 0, width);

  image=this.waveletCompressedImage;
  int []cmpr=new int[width*height];
  image.getRGB(0,0,width, height, cmpr, 0, width);
  
  float minSSIM=Float.NaN;  
  float minSSIMOpt=new SsimQualityEstimator(orig, width, height).getQuality(cmpr);
 
 JOptionPane.showMessageDialog(frame, 
      " Quality ="+minSSIMOpt);

 }
 
  // Same SSIM comparison as the 's' key, using the JPEG result.
  if(e.getKeyChar()=='j') //check codec SSIM
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();

  int []orig=new int[width*height];
  image.getRGB(0,0,width, height, orig, 0, width);

  image=this.jpegImage;
  int []cmpr=new int[width*height];
  image.getRGB(0,0,width, height, cmpr, 0, width);
  
  float minSSIM=Float.NaN;  
  float minSSIMOpt=new SsimQualityEstimator(orig, width, height).getQuality(cmpr);
 
  JOptionPane.showMessageDialog(frame, 
      " JPEG quality ="+minSSIMOpt);
 }

 // Same SSIM comparison, using the lossless result.
 if(e.getKeyChar()=='l') //check codec SSIM
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();

  int []orig=new int[width*height];
  image.getRGB(0,0,width, height, orig, 0, width);

  image=this.losslessImage;
  int []cmpr=new int[width*height];
  image.getRGB(0,0,width, height, cmpr, 0, width);
  
  float minSSIMOpt=new SsimQualityEstimator(orig, width, height).getQuality(cmpr);
 
  JOptionPane.showMessageDialog(frame, 
      " Min SSIM="+minSSIMOpt);
 }
 
 // Compares the unscaled original with the rescaled image.
 if(e.getKeyChar()=='q') 
 {
  float quality=new QualityEvaluator(originalImage, originalRescaledImage).getQuality();
  JOptionPane.showMessageDialog(frame, " Quality of Rescaled ="+quality);
 }
 // Compares the unscaled original with the wavelet result.
 if(e.getKeyChar()=='w') 
 {
  float quality=new QualityEvaluator(originalImage, waveletCompressedImage).getQuality();
  JOptionPane.showMessageDialog(frame, " Quality of Compressed Rescaled ="+quality);
 }

 // Toggles a static flag in CodecConstants, which affects all later codec work that reads it, not
 // only this pane, and then shows the new value.
 if(e.getKeyChar()=='d') 
 {
   CodecConstants.DISCARD_LAST_HH_CRCB_BANDS=!CodecConstants.DISCARD_LAST_HH_CRCB_BANDS;
   JOptionPane.showMessageDialog(frame, 
      " DISCARD_LAST_HH_CRCB_BANDS ="+CodecConstants.DISCARD_LAST_HH_CRCB_BANDS);
 }

 
 // Counts pixels per colour over all pixels, truncated to three decimals; for example, 12.34567
 // becomes 12.345.
 if(e.getKeyChar()=='c') 
 {
  BufferedImage image=originalRescaledImage;
  int width=image.getWidth();
  int height=image.getHeight();

  int []orig=new int[width*height];
   image.getRGB(0,0,width, height, orig, 0, width);
   
  PaletteCounter pc=new PaletteCounter(orig, width*height);
  float scale=90;//%
  float pixelsPerColor=pc.getPixelsPerColor();
  pixelsPerColor=(int)(pixelsPerColor*1000)/1000f;
  
  JOptionPane.showMessageDialog(frame, 
      pixelsPerColor+" pixels/color");
}
}

/**
 * Only keyPressed reacts to keys; the other two handlers are empty.
 */
public void keyReleased(KeyEvent e){}    
public void keyTyped(KeyEvent e){ 
}
}//ImageCompressionPane
