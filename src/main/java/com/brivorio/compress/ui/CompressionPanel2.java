/*
 * Provides the JPEG tab of a texture compression editor: sliders for quality, bits per pixel, file
 * size, resolution and TPI, plus Reset, Rescale, Compress and Apply buttons.
 * getValuesFromMasterModel fills the controls from the current image's web model, and stateChanged
 * keeps linked sliders consistent: bpp with file size, and resolution with TPI. Compress rescales
 * or recomposites the source, then encodes a JPEG either at a fixed quality or by searching for
 * the quality that meets a bpp or file-size target. encodeJPEG writes each attempt to the
 * compressed directory and feeds the decoded pixels back to the image entry. Apply then stores the
 * slider values in the model, saves the project and copies the last written JPEG into it.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.ImageReducer;
import com.brivorio.compress.image.TpiCalculator;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.JPEGCompressionModel;
import com.brivorio.master.model.WebModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompressionPanel2
   extends JPanel
   implements ActionListener, ChangeListener, Cancellable {

   private vSpaceTexture parentEditor;

   // true when JPEG is the active compression of the current image
   private boolean primary;
   /**
    * Set to true after rescaleCompress produces a new JPEG, and cleared again by
    * saveToMasterModel.
    */
   private boolean changed = false;
   private ImageCompressionPane imageEntry;

   private TextureCompressor container;

   private JPanel buttonPanel = new JPanel();
   private JButton rescaleButton = new JButton("Rescale");
   private JButton compressButton = new JButton("Compress");
   private JButton applyButton = new JButton("Apply");
   private JButton resetButton = new JButton("Reset");

   private JPanel paramsPanel = new JPanel();
   private ProgressPanel progressbar;
   private Border paramsBorder = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Compression Parameters");
   private ButtonGroup parameterGroup = new ButtonGroup();

   private JCheckBox noiseReductionBox = new JCheckBox("Noise Reduction", false);
   private JCheckBox subsamplingBox = new JCheckBox("Subsampling", false);

   /**
    * bpp, file size and quality share parameterGroup; compress() checks their isSelected state to
    * choose fixed quality, a bpp target or a file-size target.
    */
   LabeledSlider bppSlider = new LabeledSlider("Bits per Pixel", 1000, 30000, 5000, 10000f, parameterGroup, true, false);
   LabeledSlider fileSizeSlider = new LabeledSlider("File Size (K)", -1000, 3000, 1000, 1000f, parameterGroup, false, true);
   LabeledSlider qualitySlider = new LabeledSlider("JPEG Quality", 1, 100, 100, 1f, parameterGroup, false, false);
   /**
    * Resolution and TPI are not in the group; instead stateChanged converts each into the other.
    */
   LabeledSlider resolutionSlider = new LabeledSlider("Resolution (%)", 10, 100, 100, 1f);
   LabeledSlider tpiSlider = new LabeledSlider("TPI (texels/inch)", 0, 3000, 0, 10f);

   /**
    * Pixel size of the JPEG most recently decoded by encodeJPEG or loadCompressedJPEG.
    */
   private int imageWidth;
   private int imageHeight;

   /**
    * Set by cancel() and checked after every encode in searchQualityForTarget, which clears it
    * when it starts.
    */
   private boolean cancelled;

   /**
    * While one of these flags is set, stateChanged ignores events from the matching slider, so a
    * programmatic update does not bounce back and forth between resolution and TPI.
    */
   private boolean updatingResolution = false;
   private boolean updatingTpi = false; 


   /**
    * Full path of the last compressed JPEG written to the compressed directory.
    */
   private String compressedPath = null;
   /**
    * Refreshed from the project in getValuesFromMasterModel and saveToMasterModel; stateChanged
    * and rescaleOrRecomposite read it without a null check.
    */
   private ImageModel currentImage;

   /**
    * 
    * This creates a pane for float slider to edit JPEG compression parameters such as
    * bits-per-pixel, file size, and quality.
    */
   public CompressionPanel2(vSpaceTexture parent, ImageCompressionPane imageEntry) {
      this.parentEditor = parent;
      this.imageEntry = imageEntry;
      Dimension size = new Dimension(900, 350); // values set by layout, minimums set below
      setSize(size);
      setPreferredSize(size);
      setMaximumSize(size);
      setMinimumSize(new Dimension(900, 60));

      setLayout(new BorderLayout());

      // Runs before the change listeners are added, so loading the model's values into the sliders
      // does not trigger the bpp/file-size or resolution/TPI conversions. It also sets primary,
      // which the code below tests.
      getValuesFromMasterModel();                  

      buttonPanel.add(resetButton);
      resetButton.addActionListener(this);
      buttonPanel.add(rescaleButton);
      rescaleButton.addActionListener(this);
      buttonPanel.add(compressButton);
      compressButton.addActionListener(this);
      buttonPanel.add(applyButton);
      applyButton.addActionListener(this);
      // Apply stays disabled until a compression has produced something to save.
      applyButton.setEnabled(false);
      add(buttonPanel, BorderLayout.SOUTH);

      paramsPanel.setPreferredSize(size);  // controlled by layout, not this value
      paramsPanel.setMaximumSize(size);    // controlled by layout, not this value
      paramsPanel.setBorder(paramsBorder); 

      paramsPanel.setLayout(new GridLayout(3,2));
      paramsPanel.add(qualitySlider);
      paramsPanel.add(resolutionSlider);
      paramsPanel.add(bppSlider);
      paramsPanel.add(tpiSlider);
      paramsPanel.add(fileSizeSlider);
      
      addCheckBoxPanels(paramsPanel, noiseReductionBox, subsamplingBox);
      add(paramsPanel, BorderLayout.WEST);

      bppSlider.addChangeListener(this);
      fileSizeSlider.addChangeListener(this);
      resolutionSlider.addChangeListener(this);
      tpiSlider.addChangeListener(this);

      validate();

      progressbar = parent.statusBar.getProgressbar();
      // When JPEG is the active compression and the stored scale is not 100%, the original is
      // first rescaled synchronously, which makes the loaded JPEG match the working image.
      // Composite images skip this step.
      if (primary && resolutionSlider.getValue() != 100 && ! currentImage.isComposite()) {
         progressbar.setText("Rescaling original image ...");
         imageEntry.scalePercent = resolutionSlider.getValue();
         (new ImageRescaler(parent, imageEntry)).rescale(imageEntry.scalePercent, false);
      }
      if (primary) {
         progressbar.setText("Loading JPEG ...");
         loadCompressedJPEG();
      }

      setVisible(true);
      progressbar.reset();

      // Images with an alpha channel leave the panel visible, but all action buttons except Reset
      // are disabled.
      if (parent.getProject().hasAlphaChannel(imageEntry.getName()))
          disable();

      setTooltips();
   }

   public boolean isPrimary() {
      return primary;
   }

   public boolean isChanged() {
      return changed;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Leaves resetButton enabled.
    */
   public void disable() {
      rescaleButton.setEnabled(false);
      compressButton.setEnabled(false);
      applyButton.setEnabled(false); 
   }

   public void setTPI(float tpi) {
      tpiSlider.setValue(tpi);
   }

   /**
    * Fills the TPI slider with the value TpiCalculator returns for a scale argument of 0.
    */
   private void resetTpi() {
      updateTpiFromScale(0);
   }

   private void updateTpiFromScale(float scale) {
      tpiSlider.setValue(TpiCalculator.compute(parentEditor.getProject().getMasterModel(), parentEditor.getProject().getCurrentImageID(), scale));
   }
   
   /**
    * Resolution is the requested TPI divided by the image's TPI at scale 1, given as a percentage.
    * Example: 150 requested with 300 at full scale gives 150 / 300 * 100 = 50%.
    */
   private void updateResolutionFromTpi(float tpi) {
      float scale = resolutionSlider.getValue();
      float actualTPI = TpiCalculator.compute(parentEditor.getProject().getMasterModel(), parentEditor.getProject().getCurrentImageID(), 1);
      float newResolution = tpi / actualTPI * 100f; // scale is in %, tpis are not
      resolutionSlider.setValue(newResolution);
   }

   void setPrimary(boolean isPrimary) {
      this.primary = isPrimary;
      updateTabTitle();
   }

   /**
    * Tab index 1 is treated as the JPEG tab. When the panel is primary, that tab is also selected.
    * Nothing changes when there is only one tab.
    */
   void updateTabTitle() {
      // make sure primary index is correct
      if (parentEditor.tabs.getTabCount() > 1) {
         if (primary) {
            parentEditor.tabs.setTitleAt(1, "JPEG (primary)");
            parentEditor.tabs.setSelectedIndex(1);
         } else {
            parentEditor.tabs.setTitleAt(1, "JPEG");
         }
      }
   }

   private void addCheckBoxPanel(JPanel container, JCheckBox checkbox) {
      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.LEFT));
      panel.setBorder(BorderFactory.createLoweredBevelBorder());
      panel.add(checkbox);
      container.add(panel);
   }

   private void addCheckBoxPanels(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2) {
      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.LEFT));
      panel.setBorder(BorderFactory.createLoweredBevelBorder());
      panel.add(checkbox1);
      panel.add(checkbox2);
      container.add(panel);
   }

   public boolean useAlphaChannel() {
      return false;
   }

   public ProgressPanel getProgressbar() {
      return progressbar;
   }

   /**
    * If the project, current image, web model or JPEG model is missing, the method returns early
    * and leaves the sliders at their constructed defaults, with primary still false.
    */
   public void getValuesFromMasterModel() {
      if (parentEditor.getProject() == null)
         return;

      currentImage = parentEditor.getProject().getCurrentImage();
      if (currentImage == null)
         return;
      WebModel webModel = currentImage.getWebModel();
      if (webModel == null)
         return;
      JPEGCompressionModel comprModel = webModel.getJPEGCompressionModel();
      if (comprModel == null)
         return;
      
      if (currentImage.isComposite()) {
          if (currentImage.isTPIbased())
              resolutionSlider.setEnabled(false);
          if (currentImage.isScaleBased())
              tpiSlider.setEnabled(false);
      }
      
      bppSlider.setValue(comprModel.getBPP());
      qualitySlider.setValue(comprModel.getQuality());
      // The model stores file size in bytes, while the slider shows kilobytes.
      fileSizeSlider.setValue(webModel.getFilesize() / 1024f);

      // Both guard flags stay raised while the resolution and TPI sliders are loaded, so these
      // writes are not converted into each other.
      updatingResolution = true;
      
      // composite not updatable, set the scale slider accordingly and lock it for the duration
      if (currentImage.isComposite()) {
          if (currentImage.isTPIbased())
              resolutionSlider.setEnabled(false);
          if (currentImage.isScaleBased())
              tpiSlider.setEnabled(false);
      }
      
      // The TPI slider's bounds are taken from TpiCalculator's range over the whole master model.
      TpiCalculator.computeMinMaxTPI(parentEditor.getProject().getMasterModel());
      tpiSlider.setMinimum((int)TpiCalculator.getMin());
      tpiSlider.setMaximum((int)TpiCalculator.getMax() * 10);

      updatingTpi = true;
      // For a non-composite image, a stored TPI of 0 is replaced by a value computed from
      // TpiCalculator. A composite image uses its own TPI.
      tpiSlider.setValue(webModel.getTPI());

      if (currentImage.isComposite()) {
          tpiSlider.setValue(currentImage.getTPI());
      } else if (tpiSlider.getValue() == 0) {
          resetTpi();
      }
      
      if (currentImage.isComposite()) {
          // Scale is stored as a fraction and displayed as a percentage. For example, 0.5 becomes
          // 50.
          resolutionSlider.setValue(currentImage.getScale() * 100f);
      } else {
          resolutionSlider.setValue(webModel.getScale() * 100f);
      }

      updatingResolution = false;
      updatingTpi = false;
      
      // The box is checked for any subsampling mode other than "444". saveToMasterModel writes
      // "411" when it is checked.
      subsamplingBox.setSelected(!comprModel.getSubsampling().equals("444"));
      noiseReductionBox.setSelected(comprModel.getNoiseReduction());

      String type = webModel.getCompressionType();
      // JPEG is primary only when the model's compression type is "jpeg". The image entry and tab
      // title are updated to match.
      primary = type.equals("jpeg");
      imageEntry.setPrimaryCompression(type); // set current active compression 
      setPrimary(primary);
      applyButton.setEnabled(false);
   }

   /**
    * Writes every slider value into the image's web and JPEG models, marks JPEG as the active
    * compression, then saves the project and refreshes the editor.
    */
   void saveToMasterModel() {
      if (parentEditor.getProject() == null)
         return;
      currentImage = parentEditor.getProject().getCurrentImage();
      WebModel webModel = currentImage.getWebModel();
      webModel.setAutoCompressed(false);
      JPEGCompressionModel comprModel = webModel.getJPEGCompressionModel();
      if (comprModel == null)
         return;

      comprModel.setBPP(bppSlider.getValue());
      comprModel.setQuality(qualitySlider.getValue());
      comprModel.setSubsampling(subsamplingBox.isSelected() ? "411" : "444");
      if (!currentImage.isComposite())
          webModel.setScale(resolutionSlider.getValue() / 100f);
      webModel.setTPI(tpiSlider.getValue());
      comprModel.setNoiseReduction(noiseReductionBox.isSelected());
      webModel.setCompressionType("jpeg");
      
      // Kilobytes from the slider are converted to bytes. For example, 97.6 K becomes (int)(97.6 *
      // 1024) = 99942.
      webModel.setFilesize((int) (fileSizeSlider.getValue() * 1024));

      primary = true;
      imageEntry.setPrimaryCompression(webModel.getCompressionType());

      parentEditor.getProject().setChanged(true);
      parentEditor.getProject().save(); 
      parentEditor.updateInfo();  
      parentEditor.showStatus();

      // copy the last compressed JPEG into the project
      if (compressedPath != null)
         parentEditor.getProject().copyCompressedJPEG(compressedPath);
      
      changed = false;
      applyButton.setEnabled(false);
   }

   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == rescaleButton) {
         rescaleOrRecomposite(true);
      }
      if (e.getSource() == compressButton) {
         // Compress and Reset both turn off the composite-edit menu item and call
         // enableIncomposable on the thumbnails before acting.
         parentEditor.menus.editComposite.setSelected(false);
         parentEditor.thumbnails.enableIncomposable(true, true);
         // The rescale-and-compress work is handed to ThreadRunner by the method name
         // "rescaleCompress", together with this panel.
         ThreadRunner tr = new ThreadRunner(this, "rescaleCompress", -1, parentEditor);
      }
      if (e.getSource() == applyButton) {
         saveToMasterModel();
      }
      if (e.getSource() == resetButton) {
         parentEditor.menus.editComposite.setSelected(false);
         parentEditor.thumbnails.enableIncomposable(true, true);
         parentEditor.getProject().resetCompression();
      }
   }

   /**
    * Fires a bpp event so that, if bpp is the selected target, the file-size slider is
    * recalculated from the current image size.
    */
   public void updateFileSize() {
      stateChanged(new ChangeEvent(bppSlider));
   }

   public void stateChanged(ChangeEvent e) {
      if (e.getSource() == resolutionSlider) {
         if (updatingResolution)
            return;
         
         // composites are not rescaled, their scale is set manually 
         if (!currentImage.isComposite()) {
            // The flag keeps the TPI update from feeding back into the resolution slider. The same
            // resolution value is then pushed to the wavelet and lossless panels so all three tabs
            // agree.
            updatingTpi = true;
            updateTpiFromScale(resolutionSlider.getValue()/100);
            updatingTpi = false;
         }
         imageEntry.waveletPanel.resolutionSlider.setValue(resolutionSlider.getValue());
         imageEntry.losslessPanel.resolutionSlider.setValue(resolutionSlider.getValue());
      }

      if (e.getSource() == tpiSlider) {
          if (updatingTpi)
              return;
          updatingResolution = true;
          // For composites, TPI is not converted to resolution. It is only copied to the wavelet
          // and lossless panels.
          if (!currentImage.isComposite()) {
              updateResolutionFromTpi(tpiSlider.getValue());
          }
          updatingResolution = false;
          imageEntry.waveletPanel.tpiSlider.setValue(tpiSlider.getValue());
          imageEntry.losslessPanel.tpiSlider.setValue(tpiSlider.getValue());
      }
      
      if (e.getSource() == bppSlider &&
          bppSlider.isSelected()) {
         int w = imageEntry.getImageWidth();
         int h = imageEntry.getImageHeight();
         float bitrate = bppSlider.getValue();
         // Estimated size in bytes is width * height * bpp / 8. Example: 1000x800 at 1.0 bpp gives
         // 100000 bytes. Then 100000 * 10 / 1024 = 976.56, truncated to 976, divided by 10 gives
         // 97.6 K.
         float size = w * h * bitrate / 8;

         size = (int) (size * 10 / 1024) / 10f;  // round to one digit after decimal point
         fileSizeSlider.setValue(size);
      }
      if (e.getSource() == fileSizeSlider &&
          fileSizeSlider.isSelected()) {
         int w = imageEntry.getImageWidth();
         int h = imageEntry.getImageHeight();
         float size = fileSizeSlider.getValue() * 1024;
         // This is the reverse conversion. 97.6 K at 1000x800 gives 97.6 * 1024 * 8 / 800000,
         // about 0.999 bpp. The isSelected checks ensure only the slider the user chose as the
         // target drives the other one.
         float bitrate = size * 8 / (w * h);

         bppSlider.setValue(bitrate);
      }
   }

   /**
    * Called through ThreadRunner from the Compress button. The rescale runs unthreaded here, so
    * compress() encodes the updated image.
    */
   public void rescaleCompress() {
      rescaleOrRecomposite(false);
      compress();
      changed = true;
      applyButton.setEnabled(true); 
   }


   /**
    * Work is done only when the slider differs from the value last recorded on imageEntry, so
    * repeated compresses skip an unchanged rescale. Scale-based composites are rebuilt with TPI 0
    * and a scale fraction; TPI-based composites are rebuilt with scale 0. The thread argument is
    * passed on to the rescaler or the thumbnails.
    */
   private void rescaleOrRecomposite(boolean thread) {
      if (currentImage.isComposite()) {  // recomposite from contributing texels
          if (currentImage.isScaleBased()) {
              if (resolutionSlider.getValue() != imageEntry.scalePercent) {
                  progressbar.setText("Re-compositing ...");
                  imageEntry.scalePercent = resolutionSlider.getValue();
                  parentEditor.thumbnails.recreateComposite(0, imageEntry.scalePercent / 100f, thread);
              }
          } else {
              if (tpiSlider.getValue() != imageEntry.tpi) {
                  imageEntry.tpi = tpiSlider.getValue();
                  progressbar.setText("Re-compositing ...");
                  parentEditor.thumbnails.recreateComposite(tpiSlider.getValue(), 0, thread);
              }
          }
      } else { // rescale from original
          if (resolutionSlider.getValue() != imageEntry.scalePercent) {
             imageEntry.scalePercent = resolutionSlider.getValue();
             progressbar.setText("Rescaling ...");
             (new ImageRescaler(parentEditor, imageEntry)).rescale(imageEntry.scalePercent, thread);
          }
      }
   }

   public void compress() {
      float quality = qualitySlider.getValue();
      // Fixed quality needs a single encode, so progress runs from 0 to 1.
      if (qualitySlider.isSelected()) {
         ProgressPanel statusProgress = parentEditor.statusBar.getProgressbar();
         statusProgress.setMinMax(this, 0, 1);
         progressbar.setText("JPEG Encoding...");
         encodeJPEG(quality);
         statusProgress.setValue(1);
         statusProgress.reset();
      } else {
         if (bppSlider.isSelected()) {
            searchQualityForTarget(bppSlider.getValue(), true);
         } else { // selected file size
            searchQualityForTarget(fileSizeSlider.getValue(), false);
         }
      }
   }

   /** 
    *  Iterative search for the quality that reaches the target bits per pixel or file size
    */
   private void searchQualityForTarget(float target, boolean bppFlag) {
      // The progress maximum is 10, but the number of encodes is not limited to that.
      cancelled = false;
      ProgressPanel statusProgress = parentEditor.statusBar.getProgressbar();
      statusProgress.setMinMax(this, 0, 10);
      progressbar.setText("JPEG Encoding...");
      int n = 0; // compression number
      float previous = 0;
      float min = 0;
      float max = 0;
      float delta;
      float allowedError;
      // delta is how close to the target is close enough. allowedError is the smallest change
      // between two encodes that still counts as progress. Both are in bpp or kilobytes, depending
      // on the target.
      if (bppFlag) {
          delta = 0.01f; 
          allowedError = 0.001f; 
      } else {
          delta = 0.1f;  // kb
          allowedError = 0.01f; 
      }
      float quality = 50f;
      encodeJPEG(quality);   // JPEG at 50% quality as starting point
      // encodeJPEG refreshes the bpp and file-size sliders after every encode, so currentSizeValue
      // reads the result of the attempt just made.
      float current = currentSizeValue(bppFlag);
      // The first phase brackets the target. If 50 is too small, quality grows by 1.5x: 75, then
      // 112.5 capped at 100. If 50 is too large, quality shrinks: 33.3, 22.2 and so on. The phase
      // stops once the target is crossed or the size stops changing.
      if (current < target) {
         min = quality;
         float of = 1.5f;
         while (true) {
            quality *= of;
            if (quality > 100) quality = 100;
            encodeJPEG(quality);
            n++;
            statusProgress.setValue(n);
            progressbar.setText("JPEG Encoding, " + bppSlider.getValue() + "bpp...");
            if (cancelled) {
               statusProgress.reset();
               return;
            }
            current = currentSizeValue(bppFlag);
            // previous starts at 0, so the first comparison only stops the loop when the encoded
            // size is itself below allowedError.
            if (Math.abs(previous - current) < allowedError) {
               max = quality;
               break;
            }
            previous = current;
            if (current >= target) {
               max = quality;
               break;
            }
         }
      } else {
         max = quality;
         float df = 1.5f;
         while (true) {
            quality /= df;
            encodeJPEG(quality);
            n++;
            statusProgress.setValue(n);
            progressbar.setText("JPEG Encoding, " + bppSlider.getValue() + "bpp...");
            if (cancelled) {
               statusProgress.reset();
               return;
            }
            current = currentSizeValue(bppFlag);
            if (Math.abs(previous - current) < allowedError) {
               min = quality;
               break;
            }
            previous = current;
            if (current <= target) {
               min = quality;
               break;
            }
         }
      }
      // The second phase bisects between min and max. It stops when the result is within delta of
      // the target, or when two consecutive encodes differ by less than allowedError. For example,
      // a bracket of 50 to 75 tries 62.5, then 56.25 or 68.75.
      while (true) {
         if ((Math.abs(target - current) <= delta))
            break;
         quality = (max + min) / 2;
         encodeJPEG(quality);
         n++;
         statusProgress.setValue(n);
         progressbar.setText("JPEG Encoding, " + bppSlider.getValue() + "bpp...");
         // A cancel leaves the JPEG from the last attempt on disk and in the sliders.
         if (cancelled) {
            statusProgress.reset();
            return;
         }
         current = currentSizeValue(bppFlag);
         if (current < target) {
            min = quality;
         } else {
            max = quality;
         }
         if (Math.abs(previous - current) < allowedError)
            break;
         previous = current;
      }
      statusProgress.reset();

      if (quality > 100f)
         quality = 100f;
   }

   private float currentSizeValue(boolean useBpp) {
      if (useBpp) {
         return bppSlider.getValue();
      } else {
         return fileSizeSlider.getValue();
      }
   }

   /**
    * Encodes the rescaled original, optionally noise-reduced first, at the rounded quality. The
    * result is written under the image's name in the compressed directory and decoded back to hand
    * its pixels to the image entry. Finally the file-size, quality and bpp sliders are refreshed
    * from the written file.
    */
   private void encodeJPEG(float quality) {
      // save image and get pixels
      String cmprDir;
      
      cmprDir = parentEditor.getProject().getCompressedDir();
      try {
         BufferedImage image = imageEntry.getOriginalRescaledImage();
         BufferedImage noiseReduced;
         
         if (noiseReductionBox.isSelected()) {
             noiseReduced = ImageReducer.reduce(image, null);
         } else {
             noiseReduced = image;
         }
         
         // The subsampling option selects between two encoder mode arguments: 1041 when the box is
         // checked, 1092 otherwise.
         byte[] bytes = JpegEncoder.encode(noiseReduced, Math.round(quality), subsamplingBox.isSelected() ? 1041 : 1092, 1);
         
         // write to file
         String name = imageEntry.getName();
         // The name is forced to a .jpg extension. For example, "wall.png" becomes "wall.jpg" and
         // "wall" becomes "wall.jpg"; a name that already ends in .jpg or .JPG is kept.
         compressedPath = cmprDir + File.separator + name;
         // force a .jpg extension
         if (!(compressedPath.endsWith(".jpg") || compressedPath.endsWith(".JPG"))) {
            int l = compressedPath.lastIndexOf('.');
            if (l != -1) {
               compressedPath = compressedPath.substring(0,l) + ".jpg";
            } else {
               compressedPath = compressedPath + ".jpg";
            }
         }

         FileOutputStream f = new FileOutputStream(compressedPath);
         f.write(bytes);
         f.close();
         // get pixel data   
         // currently it grabs pixels from jpg file on disk that we just created
         Image decoded = MenuActionHandler.loadJPG_PNG(compressedPath);

         imageWidth = decoded.getWidth(null);
         imageHeight = decoded.getHeight(null);
         int pix[] = new int[imageWidth * imageHeight];
         PixelGrabber pg = new PixelGrabber(decoded, 0, 0,
                                            imageWidth, imageHeight,
                                            pix, 0, imageWidth);
         try {
            pg.grabPixels();
         } catch (InterruptedException e) {
            System.err.println("Interrupted while waiting for pixels!");
            return;
         }
         // compressed  
         imageEntry.setJPEGCompressed(pix, imageWidth, imageHeight);

         // setup values for sliders
         File fl = new File(compressedPath);
         fileSizeSlider.setValue(fl.length() / 1024f);
         qualitySlider.setValue(quality);
         // bpp is measured from the actual file. For example, 99942 bytes at 1000x800 gives 99942
         // * 8 / 800000, about 1.0.
         bppSlider.setValue(fl.length() * 8f / (imageWidth * imageHeight));
      } catch (Exception e) { 
         e.printStackTrace(System.out); 
         JOptionPane.showMessageDialog(parentEditor, "Exception on JPEG encoding", "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   // Cancellable interface
   public void cancel() {
      // Only searchQualityForTarget reacts to this flag; a fixed-quality encode runs to
      // completion.
      cancelled = true;
   }

   /* Load compressed JPEG image from a web model and update images */
   private void loadCompressedJPEG() {
      // get pixel data   
      String webDir = parentEditor.getProject().getWebModelDir();
      // The name gets the same .jpg handling as in encodeJPEG, but is resolved against the web
      // model directory.
      String name = imageEntry.getName();
      String filename = webDir + File.separator + name;
      // force a .jpg extension
      if (!(filename.endsWith(".jpg") || filename.endsWith(".JPG"))) {
         int l = filename.lastIndexOf('.');
         if (l != -1) {
            filename = filename.substring(0,l) + ".jpg";
         } else {
            filename = filename + ".jpg";
         }
      }      

      Image decoded = MenuActionHandler.loadJPG_PNG(filename);

      imageWidth = decoded.getWidth(null);
      imageHeight = decoded.getHeight(null);
      // A non-positive size is treated as a JPEG that could not be loaded, so a new one is encoded
      // at the current slider quality instead.
      if (imageWidth <= 0 || imageHeight <= 0) { // if JPEG is not loaded, encode it again
         encodeJPEG(qualitySlider.getValue()); 
         return;
      }

      int pix[] = new int[imageWidth * imageHeight];
      PixelGrabber pg = new PixelGrabber(decoded, 0, 0,
                                         imageWidth, imageHeight,
                                         pix, 0, imageWidth);
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
         System.err.println("Interrupted while waiting for pixels!");
         return;
      }
      // compressed  
      imageEntry.setJPEGCompressed(pix, imageWidth, imageHeight);
   }

   private void setTooltips() {
       noiseReductionBox.setToolTipText("Apply noise reduction prior to encoding");
       subsamplingBox.setToolTipText("When checked it decreases bit-rate but introduces some color distortion");
   }
   
}
