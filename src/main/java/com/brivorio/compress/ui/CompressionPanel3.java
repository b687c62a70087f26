/*
 * Lets the user set lossless compression parameters for the project's current image, encode it,
 * preview the decoded result, and on Apply write the settings to the model and the encoded bytes
 * to a ".kif" file in the compressed directory. The constructor loads slider values from the model
 * through getValuesFromMasterModel, wires the buttons and sliders back to this panel, and when
 * lossless is the primary compression it rescales and loads any stored .kif. Compress runs
 * rescaleCompress through a ThreadRunner: it rescales or re-composites if resolution or TPI
 * changed, rebuilds the color-reduced pixel buffer if it is stale, then encodes, decodes for the
 * preview and updates the size and bits-per-pixel sliders. The cached pixels with their palette
 * size and dimensions, and the encoder parameters codepage, kh and kw, are shared state that
 * rescaling, re-compositing and parameter changes reset so that the next encode recomputes them.
 * Apply is only enabled after an encode that produced data.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.ColorReducer;
import com.brivorio.compress.image.RoiManager;
import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.compress.image.TpiCalculator;
import com.brivorio.compress.lossless.CodebookEncoder;
import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.lossless.LosslessImageEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.master.model.WebModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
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

/**
 * The control panel for setting compression parameters
 * and lossless compression.
 */
public class CompressionPanel3 extends JPanel
  implements ActionListener, ChangeListener, Cancellable, ThreadListener {

  private vSpaceTexture spaceTexture;
  /**
   * primary becomes true when the model's compression type is "lossless" or after Apply; changed
   * is set when an encode produced data and cleared again by Apply.
   */
  private boolean primary, changed;
  private ImageCompressionPane imageEntry;
  private TextureCompressor textureHelper;

  private JPanel buttonPanel = new JPanel();
  private JButton rescaleButton = new JButton("Rescale");
  private JButton reduceColorsButton = new JButton("Reduce Colors");
  private JButton compressButton = new JButton("Compress");
  private JButton applyButton = new JButton("Apply");
  private JButton resetButton = new JButton("Reset");

  private JPanel settingsPanel = new JPanel();
  private ProgressPanel progressBar;
  private Border titledBorder = BorderFactory.createTitledBorder(
    BorderFactory.createRaisedBevelBorder(), "Compression Parameters");
  private ButtonGroup buttonGroup = new ButtonGroup();
  private JCheckBox alphaCheckBox = new JCheckBox("Alpha", false);

  /**
   * Bits per pixel and file size share a button group; when one of them is selected, stateChanged
   * derives the other from it and the image dimensions.
   */
  LabeledSlider bitsPerPixelSlider = new LabeledSlider("Bits per Pixel", 1000, 60000, 5000,
    10000f, buttonGroup, false, false);
  LabeledSlider fileSizeSlider = new LabeledSlider("File Size (K)", -1000, 3000, 1000, 1000f,
    buttonGroup, false, true);
  LabeledSlider paletteSizeSlider = new LabeledSlider("Palette Size", 1, 256, 32, 1f,
    buttonGroup, false, false);
  LabeledSlider resolutionSlider = new LabeledSlider("Resolution (%)", 10, 100, 100, 1f);
  LabeledSlider tpiSlider = new LabeledSlider("TPI (texels/inch)", 0, 3000, 0, 10f);
  LabeledSlider roiQualitySlider = new LabeledSlider("ROI Quality", 10, 200, 20, 10f);
  LabeledSlider qualitySlider = new LabeledSlider("Quality", 1, 100, 80, 1f,
    buttonGroup, true, false);

  private int rescaledWidth, rescaledHeight;
  private boolean cancelled;
  /**
   * Guard flags that break the resolution/TPI feedback loop in stateChanged: while valuesLoading
   * is set, resolution changes are ignored, and while tpiUpdating is set, TPI changes are ignored.
   */
  private boolean valuesLoading = false, tpiUpdating = false;
  private String compressedFilePath = null;
  private ImageModel currentImage;
  private byte[] losslessData;

  /**
   * pixelPaletteSize, pixelWidth and pixelHeight describe the cached pixels buffer, with -1
   * meaning no valid cache; codepage, kh and kw at -1 make the next encode search for optimal
   * values; fileSize is the byte count of the last encode.
   */
  private int[] pixels; // the pixels to encode
  private int pixelPaletteSize = -1, pixelWidth = -1, pixelHeight = -1,
    originalColorCount = -1, codepage = -1, kh = -1, kw = -1, fileSize = 0;


  /**
   * Constructor: main method for all GUI elements related to UI
   */
  public CompressionPanel3(vSpaceTexture spaceTexture,
    ImageCompressionPane imageEntry) {
    super();
    this.spaceTexture = spaceTexture;
    this.imageEntry = imageEntry;
    Dimension size = new Dimension(900, 350);
    setSize(size);
    setPreferredSize(size);
    setMaximumSize(size);
    setMinimumSize(new Dimension(900, 60));
    setLayout(new BorderLayout());

    // first button panel south side
    getValuesFromMasterModel(); // init slider settings from model
    // Model values are loaded before any slider listener is registered, so the slider updates made
    // during loading do not reach stateChanged; loading also sets primary, which is read further
    // down.
    buttonPanel.add(resetButton);
    resetButton.addActionListener(this);
    buttonPanel.add(rescaleButton);
    reduceColorsButton.addActionListener(this);
    buttonPanel.add(reduceColorsButton);
    rescaleButton.addActionListener(this);
    buttonPanel.add(compressButton);
    compressButton.addActionListener(this);
    buttonPanel.add(applyButton);
    applyButton.addActionListener(this);
    applyButton.setEnabled(false);
    add(buttonPanel, BorderLayout.SOUTH);

    // then settings panel west side
    settingsPanel.setPreferredSize(size);
    settingsPanel.setMaximumSize(size);
    settingsPanel.setBorder(titledBorder);
    // Four rows by two columns hold the seven sliders plus the alpha check box panel, filled row
    // by row in the order added.
    settingsPanel.setLayout(new GridLayout(4, 2));

    settingsPanel.add(qualitySlider);
    settingsPanel.add(resolutionSlider);
    settingsPanel.add(bitsPerPixelSlider);
    settingsPanel.add(tpiSlider);
    settingsPanel.add(fileSizeSlider);
    settingsPanel.add(roiQualitySlider);
    settingsPanel.add(paletteSizeSlider);
    addCheckBoxPanel(settingsPanel, alphaCheckBox);

    add(settingsPanel, BorderLayout.WEST);

    // Bits-per-pixel and file-size sliders start disabled; encodeLossless writes their values from
    // the encoded length. The palette-size and ROI-quality sliders get no listener and are only
    // read when reducing colors or encoding.
    bitsPerPixelSlider.addChangeListener(this);
    bitsPerPixelSlider.setEnabled(false);
    fileSizeSlider.addChangeListener(this);
    fileSizeSlider.setEnabled(false);
    resolutionSlider.addChangeListener(this);

    tpiSlider.addChangeListener(this);
    qualitySlider.addChangeListener(this);
    validate();

    progressBar = spaceTexture.statusBar.getProgressbar();
    // For a non-composite image whose lossless compression is primary and whose stored resolution
    // is below 100 %, the original is rescaled without a separate thread before the stored .kif is
    // loaded.
    if (primary && resolutionSlider.getValue() != 100 && !currentImage.isComposite()) {
      progressBar.setText("Rescaling original image ...");
      imageEntry.scalePercent = resolutionSlider.getValue();
      new ImageRescaler(spaceTexture, imageEntry, this).rescale(imageEntry.scalePercent, false);
    }
    if (primary) {
      progressBar.setText("Loading Lossless...");
      loadLosslessFromFile();
    }
    setVisible(true);
    progressBar.reset();

    // This overrides the alpha setting read from the web model in getValuesFromMasterModel:
    // without an alpha channel the box is cleared and disabled, otherwise it is always selected.
    if (!spaceTexture.getProject().hasAlphaChannel(imageEntry.getName())) { // no Alpha channel
      alphaCheckBox.setEnabled(false);
      alphaCheckBox.setSelected(false);
    } else {
      alphaCheckBox.setSelected(true);
    }
    setAlphaToolTip();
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
   * Sets the given TPI value in the GUI.
   * @param tpi float
   */
  public void setTPI(float tpi) {
    tpiSlider.setValue(tpi);
  }

  private void resetTPIToDefault() {
    computeTPI(0f);
  }

  /**
   * Computes TPI for the given image and scale and
   * sets the corresponding value in the GUI.
   */
  private void computeTPI(float scale) {
    tpiSlider.setValue(TpiCalculator.compute(spaceTexture.getProject().
      getMasterModel(),
      spaceTexture.getProject().getCurrentImageID(), scale));
  }

  private void updateResolutionFromTPI(float tpi) {
    float scale = resolutionSlider.getValue();
    float actualTPI = TpiCalculator.compute(spaceTexture.getProject().getMasterModel(), spaceTexture.getProject().getCurrentImageID(), 1f);
    // The TPI at scale 1 is the reference, so the resolution percentage is the ratio of the
    // requested TPI to it; for example a requested 150 against a reference of 300 gives 50 %.
    float newResolution = ((float) tpi / actualTPI) * 100;
    resolutionSlider.setValue(newResolution);
  }

  void setPrimary(boolean isPrimary) {
    this.primary = isPrimary;
    updateTabTitle();
  }

  /**
   * Updates the tab title in the GUI, depending on the
   * <code>primary</code> flag.
   */
  void updateTabTitle() {
    // Index 2 is only touched when at least three tabs exist; when primary, the tab is also
    // selected.
    if (spaceTexture.tabs.getTabCount() > 2) {
      if (primary) {
        spaceTexture.tabs.setTitleAt(2, "Lossless (primary)");
        spaceTexture.tabs.setSelectedIndex(2);
      } else {
        spaceTexture.tabs.setTitleAt(2, "Lossless");
      }
    }
  }

  private void addPanel(JPanel container) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());
    container.add(panel);
  }

  /**
   * Wraps the check box in a left-aligned, bevelled panel so that it fills one cell of the
   * settings grid.
   */
  private void addCheckBoxPanel(JPanel container, JCheckBox checkbox) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());
    panel.add(checkbox);
    container.add(panel);
  }

  private void addTwoCheckBoxPanel(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());
    panel.add(checkbox1);
    panel.add(checkbox2);
    container.add(panel);
  }

  public boolean useAlphaChannel() {
    return alphaCheckBox.isSelected();
  }

  public ProgressPanel getProgressbar() {
    return progressBar;
  }

  /**
   * Fills in the UI values from the model, when
   * a new selection is made for an existing image.
   */
  public void getValuesFromMasterModel() {
    // Each missing piece (project, current image, web model or lossless model) returns early
    // without changing the UI; in that case primary stays as it was and the pixel cache is not
    // seeded.
    if (spaceTexture.getProject() == null) {
      return;
    }
    currentImage = spaceTexture.getProject().getCurrentImage();
    if (currentImage == null) {
      return;
    }
    WebModel webModel = currentImage.getWebModel();
    if (webModel == null) {
      return;
    }
    LosslessCompressionModel comprModel = webModel.getLosslessCompressionModel();
    if (comprModel == null) {
      return;
    }
    // A composite is driven either by TPI or by scale, so the slider for the other quantity is
    // disabled.
    if (currentImage.isComposite()) {
      if (currentImage.isTPIbased()) {
        resolutionSlider.setEnabled(false);
      }
      if (currentImage.isScaleBased()) {
        tpiSlider.setEnabled(false);
      }
    }
    bitsPerPixelSlider.setValue(comprModel.getBPP());
    float q = comprModel.getQuality();

    // NaN means no quality is stored, so the project's default lossless quality is used.
    if (Float.isNaN(q)) {
      q = spaceTexture.getProject().getMasterModel().getImages().
        getDefaultQualityLossless();
    }
    qualitySlider.setValue(q);
    int paletteSize = comprModel.getPalette();
    // The color count comes from the original rescaled image; a stored palette of -1 means no
    // reduction, shown as the full color count.
    originalColorCount = countColors();
    if (paletteSize == -1) {
      paletteSize = originalColorCount;
    }
    paletteSizeSlider.setValue(paletteSize);

    // The model stores bytes and the slider shows K, so 51200 bytes appear as 50.
    fileSizeSlider.setValue((float) webModel.getFilesize() / 1024);
    roiQualitySlider.setValue((float) webModel.getWaveletCompressionModel().
      getROIQuality());
    // Set before resolution and TPI are written so that, on later calls when listeners are
    // registered, those writes do not recompute each other.
    valuesLoading = true;
    if (currentImage.isComposite()) {
      if (currentImage.isTPIbased()) {
        resolutionSlider.setEnabled(false);
      }
      if (currentImage.isScaleBased()) {
        tpiSlider.setEnabled(false);
      }
    }
    // The TPI range is computed over the master model; the maximum is truncated to int before
    // being multiplied by 10.
    TpiCalculator.computeMinMaxTPI(spaceTexture.getProject().getMasterModel());
    tpiSlider.setMinimum((int) TpiCalculator.getMin());
    tpiSlider.setMaximum((int) TpiCalculator.getMax() * 10);
    tpiUpdating = true;
    tpiSlider.setValue((float) webModel.getTPI());

    // A composite takes its own TPI; otherwise the web model's TPI is kept, and zero means none is
    // stored, so it is computed with resetTPIToDefault.
    if (currentImage.isComposite()) {
      tpiSlider.setValue(currentImage.getTPI());
    } else {
      if (tpiSlider.getValue() == 0) {
        resetTPIToDefault(); // causes computeTPI(...)
      }
    }
    // Scale is stored as a fraction and shown as a percentage, so 0.75 becomes 75.
    if (currentImage.isComposite()) {
      resolutionSlider.setValue(currentImage.getScale() * 100);
    } else {
      resolutionSlider.setValue(webModel.getScale() * 100);
    }
    valuesLoading = false;
    tpiUpdating = false;
    alphaCheckBox.setSelected(webModel.getUseAlpha());

    // other settings and primary determination
    String type = webModel.getCompressionType();
    // Encoder parameters come from the model; if they are -1, the next encode runs the
    // optimization search.
    primary = type.equals("lossless");
    codepage = comprModel.getCodepage();
    kh = comprModel.getKH();
    kw = comprModel.getKW();
    imageEntry.setPrimaryCompression(type);
    setPrimary(primary);
    // The pixel cache is seeded from the unreduced image, and Apply is disabled because model and
    // UI now agree.
    setPixelsFromOriginal();
    applyButton.setEnabled(false);
  }

  /**
   * Save the settings and other ui values into the model.
   * Do this only explicitly by pressing the <i>Apply</i> button.
   */
  void applyValuesToModel() {
    // Writes every slider value into the lossless and web models, makes lossless the primary
    // compression, saves the project, and then writes the last encoded bytes to the .kif file.
    if (spaceTexture.getProject() == null) {
      return;
    }
    currentImage = spaceTexture.getProject().getCurrentImage();
    WebModel webModel = currentImage.getWebModel();
    webModel.setAutoCompressed(false);
    LosslessCompressionModel comprModel = webModel.getLosslessCompressionModel();
    if (comprModel == null) {
      return;
    }
    comprModel.setBPP(bitsPerPixelSlider.getValue());
    comprModel.setQuality(qualitySlider.getValue());
    // The model keeps the palette as an int, so the slider value is rounded, e.g. 31.6 becomes 32.
    comprModel.setPalette((int) Math.round(paletteSizeSlider.getValue()));
    comprModel.setCodepage(codepage);
    comprModel.setKH(kh);
    comprModel.setKW(kw);
    comprModel.setFilesize(fileSize);
    webModel.setUseAlpha(alphaCheckBox.isSelected());

    if (!currentImage.isComposite()) {
      // Only non-composite images store a scale, converted back to a fraction, e.g. 75 % becomes
      // 0.75.
      webModel.setScale(((float) resolutionSlider.getValue()) / 100);
    }
    webModel.setTPI(tpiSlider.getValue());
    webModel.setCompressionType("lossless");

    // Converts K back to bytes, so 50 on the slider is stored as 51200.
    webModel.setFilesize((int) (fileSizeSlider.getValue() * 1024));
    webModel.getWaveletCompressionModel().setROIQuality(roiQualitySlider.
      getValue());

    // Apply always makes lossless the primary compression, whatever was primary before.
    primary = true;
    imageEntry.setPrimaryCompression("lossless");
    spaceTexture.getProject().setChanged(true);
    spaceTexture.getProject().save();
    spaceTexture.updateInfo();
    spaceTexture.showStatus();

    // copy to the compressed folder
    if (compressedFilePath != null) {
      spaceTexture.getProject().copyCompressedJPEG(compressedFilePath);
    }
    // save buffer
    if (losslessData != null) {
      try {
        String name = imageEntry.getName();
        String cmprDir = spaceTexture.getProject().getCompressedDir();
        compressedFilePath = cmprDir + File.separator + name;
        // The image name's extension is replaced by ".kif", so "photo.png" becomes "photo.kif"; a
        // name without a dot just gets ".kif" appended.
        int dotIndex = compressedFilePath.lastIndexOf('.');
        if (dotIndex != -1) {
          compressedFilePath = compressedFilePath.substring(0, dotIndex) +
            ".kif";
        } else {
          compressedFilePath += ".kif";
        }

        FileOutputStream output = new FileOutputStream(compressedFilePath);
        output.write(losslessData);
        output.close();
      } catch (Exception e) {
        e.printStackTrace(System.out);
        JOptionPane.showMessageDialog(spaceTexture,
          "Exception on lossless encoding/decoding",
          "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
    changed = false;
    applyButton.setEnabled(false);
  }

  /**
   * Dispatches by comparing the event source with each button; the separate if blocks mean only
   * the matching branch runs.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == rescaleButton) {
      resetCompressionParams();
      // Rescale clears the encoder parameters first so that the next encode searches again for the
      // new image size.
      rescaleIfChanged(true);
    }
    if (e.getSource() == compressButton) {
      spaceTexture.menus.editComposite.setSelected(false);
      spaceTexture.thumbnails.enableIncomposable(true, true);
      // Compress hands the work to a ThreadRunner by passing the method name "rescaleCompress" as
      // a string, with this panel as the owner.
      new ThreadRunner(this, "rescaleCompress", -1, spaceTexture);
    }
    if (e.getSource() == applyButton) {
      applyValuesToModel();
    }
    if (e.getSource() == resetButton) {
      spaceTexture.menus.editComposite.setSelected(false);
      spaceTexture.thumbnails.enableIncomposable(true, true);
      // Reset delegates to the project.
      spaceTexture.getProject().resetCompression();
    }

    if (e.getSource() == reduceColorsButton) {
      startReduceColors();
    }
  }

  /**
   * Clears the encoder parameters because reducing colors changes the pixels, then runs the public
   * no-argument reduceColors on a ThreadRunner, which updates the preview.
   */
  private void startReduceColors() {
    resetCompressionParams();
    progressBar.setText("Reducing colors ...");
    new ThreadRunner(this, "reduceColors", -1, spaceTexture);
  }

  /**
   * Sets filesize value derived from bpp*width*height
   */
  public void updateFileSize() {
    // Raises a change event from the bits-per-pixel slider so stateChanged recomputes the file
    // size; this only has an effect while that slider is selected.
    stateChanged(new ChangeEvent(bitsPerPixelSlider));
  }

  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == resolutionSlider) {
      // Programmatic resolution writes made while loading or while following a TPI change stop
      // here, which prevents an endless back-and-forth.
      if (valuesLoading) {
        return;
      }
      if (!currentImage.isComposite()) {
        tpiUpdating = true;
        // tpiUpdating suppresses the TPI event this write triggers; it is not reset in a finally
        // block, so an exception in computeTPI would leave TPI changes ignored.
        computeTPI(resolutionSlider.getValue() / 100);
        tpiUpdating = false; // not in finally()
      }
      // The resolution is mirrored to the wavelet and JPEG panels.
      imageEntry.waveletPanel.resolutionSlider.setValue(resolutionSlider.
        getValue());
      imageEntry.jpegPanel.resolutionSlider.setValue(resolutionSlider.getValue());
    }
    if (e.getSource() == tpiSlider) {
      // A TPI write coming from a resolution change stops here.
      if (tpiUpdating) {
        return;
      }
      valuesLoading = true;
      if (!currentImage.isComposite()) {
        updateResolutionFromTPI(tpiSlider.getValue());
      }
      valuesLoading = false;
      imageEntry.waveletPanel.tpiSlider.setValue(tpiSlider.getValue());
      imageEntry.jpegPanel.tpiSlider.setValue(tpiSlider.getValue());
    }
    if (e.getSource() == bitsPerPixelSlider &&
      bitsPerPixelSlider.isSelected()) {
      int w = imageEntry.getImageWidth();
      int h = imageEntry.getImageHeight();
      float bitrate = bitsPerPixelSlider.getValue();
      // Estimated size in K, truncated to one decimal: 1000x1000 pixels at 0.5 bpp gives 62500
      // bytes, 610.35 tenths of a K truncated to 610, shown as 61.0.
      float size = w * h * bitrate / 8;
      size = (int) (size * 10 / 1024) / 10f;
      fileSizeSlider.setValue(size);
    }
    if (e.getSource() == fileSizeSlider && fileSizeSlider.isSelected()) {
      int w = imageEntry.getImageWidth();
      int h = imageEntry.getImageHeight();
      float size = fileSizeSlider.getValue() * 1024;
      // The inverse: 61 K is 62464 bytes, or 499712 bits, which over 1000x1000 pixels gives about
      // 0.4997 bpp.
      float bitrate = size * 8 / (w * h);
      bitsPerPixelSlider.setValue(bitrate);
    }
    if (e.getSource() == this.qualitySlider) {
      // A new quality target makes the cached pixels stale, so the next encode reduces colors
      // again.
      pixels = null;
    }
  }

  /**
   * Invoked from separate thread: rescale, compose, and compress.
   */
  public void rescaleCompress() {
    // Runs on the ThreadRunner's thread. losslessData is cleared before encoding, so any early
    // return or failure in encodeLossless leaves it null and Apply disabled.
    rescaleIfChanged(false);
    losslessData = null;
    encodeLossless();
    changed = losslessData != null;
    applyButton.setEnabled(changed);
  }

  /**
   * Rescales or re-composites the image via {@link ImageRescaler} or the
   * thumbnails if the resolution or TPI setting has changed.
   */
  private void rescaleIfChanged(boolean thread) {
    // Compares the sliders with the values last applied and stored in imageEntry, so nothing is
    // redone when they are unchanged; scale-based composites are rebuilt with TPI 0 and a scale
    // fraction, TPI-based ones with scale 0.
    if (currentImage.isComposite()) {
      if (currentImage.isScaleBased()) {
        if (resolutionSlider.getValue() != imageEntry.scalePercent) {
          progressBar.setText("Re-compositing ...");
          imageEntry.scalePercent = resolutionSlider.getValue();
          spaceTexture.thumbnails.recreateComposite(0,
            imageEntry.scalePercent / 100, thread);
          // After re-compositing, the pixel cache is dropped and the colors are recounted, and the
          // encoder parameters are reset.
          resetPixelCache();
          resetCompressionParams();
        }
      } else { // TPI-based
        if (tpiSlider.getValue() != imageEntry.tpi) {
          imageEntry.tpi = tpiSlider.getValue();
          progressBar.setText("Re-compositing ...");
          spaceTexture.thumbnails.recreateComposite(tpiSlider.getValue(), 0,
            thread);
          resetPixelCache();
          resetCompressionParams();
        }
      }
    } else if (resolutionSlider.getValue() != imageEntry.scalePercent) {
      // For a single image the pixel cache is not cleared here; encodeLossless detects the new
      // dimensions through its size check.
      imageEntry.scalePercent = resolutionSlider.getValue();
      progressBar.setText("Rescaling ...");
      new ImageRescaler(spaceTexture, imageEntry, this).
        rescale(imageEntry.scalePercent, thread);
      resetCompressionParams();
    }
  }

  /**
   * Implements ThreadListener. Called when rescale thread is finished.
   */
  public void threadEnded(ThreadRunner runner) {
    // Drops the pixel cache and recounts colors, which also sets the palette slider back to the
    // full color count.
    resetPixelCache();
  }

  public boolean threadStarted(ThreadRunner runner) {
    return true;
  }

  /**
   * Reduces colors and then invokes LosslessImageEncoder to compress the actual (rescaled) representation of pixels.
   * Called via the Compress button.
   * The compression supports ROI.
   */
  private void encodeLossless() {
    // Dimensions come from the current rescaled original, and the pixel cache is checked against
    // them below.
    int w = imageEntry.getOriginalRescaledImage().getWidth();
    int h = imageEntry.getOriginalRescaledImage().getHeight();
// check if pixels need to be re-computed
    if (pixels == null || Math.round(paletteSizeSlider.getValue()) ==
      originalColorCount ||
      Math.round(paletteSizeSlider.getValue()) != pixelPaletteSize ||
      pixelWidth != w || pixelHeight != h) {
      // Pixels are rebuilt when there is no cache, when the palette slider equals the original
      // color count, when it differs from the cached palette size, or when the image size changed;
      // reduceColors(false) does this without touching the preview and fails when cancelled or
      // when no palette fits the quality.
      resetCompressionParams(); // pixels will get updated, anyway
      progressBar.setText("Reducing colors ...");
      boolean ok = reduceColors(false);
      if (!ok) {
        return;
      }
    }
    String cmprDir = spaceTexture.getProject().getCompressedDir();
    try {
      // do lossless compression starting from the (rescaled) pixel buffer with ROI included
      int nChannels = alphaCheckBox.isSelected() ? 4 : 3;
      // The ROI quality slider moves in steps of 0.1 and is rounded to an int factor for the
      // encoder.
      int roiFactor = Math.round(roiQualitySlider.getValue());
      RoiManager roiList = imageEntry.getROIList();
      LosslessImageEncoder losslessEncoder = new LosslessImageEncoder(pixels, w, h,
        null, alphaCheckBox.isSelected(), roiList, roiFactor, progressBar, Integer.MAX_VALUE);
      ImageModel image = spaceTexture.getProject().getCurrentImage();
      if (image == null) {
        return;
      }
      WebModel webModel = image.getWebModel();
      if (webModel == null) {
        return;
      }
      byte buf[];
      // Without encoder parameters, the optimization search runs and its codepage size, kh and kw
      // are kept, so later encodes reuse them until resetCompressionParams clears them.
      if (codepage == -1) {
        progressBar.setText("Encoding optimization ...");
        progressBar.setMinMax(null, 0, CodebookEncoder.getOptimizationStepsCount());
        buf = losslessEncoder.encodeOptimal();

        if (buf == null) {
          return;
        }
        codepage = losslessEncoder.getCodepageSize();
        kh = losslessEncoder.getKH();
        kw = losslessEncoder.getKW();
      } else {
        progressBar.setText("Lossless compression ...");
        progressBar.setMinMax(null, 0, 1);
        buf = losslessEncoder.encode(codepage, kh, kw);
      }
      losslessData = buf;
      // The bytes just produced are decoded immediately so the preview shows exactly what the file
      // will contain.
      LosslessDecoder decoder = new LosslessDecoder(buf, true, false);
      decoder.decode();
      imageEntry.setLosslessCompressed(decoder.getPixels(), decoder.getWidth(),
        decoder.getHeight());
      // Bits per pixel are derived from the encoded length: 40000 bytes for 400x400 pixels gives
      // 320000 bits over 160000 pixels, that is 2.0.
      fileSize = buf.length;
      fileSizeSlider.setValue(fileSize / 1024f);
      bitsPerPixelSlider.setValue(buf.length * 8.0f / (w * h));
    } catch (Exception e) {
      // Any exception discards the encoded data so Apply stays disabled.
      losslessData = null;
      e.printStackTrace(System.out);
      JOptionPane.showMessageDialog(spaceTexture,
        "Exception on lossless encoding/decoding",
        "Error", JOptionPane.ERROR_MESSAGE);
    }
    progressBar.reset();
  }

  private void resetCompressionParams() {
    // The value -1 makes encodeLossless run encodeOptimal instead of reusing stale parameters.
    codepage = -1;
    kw = -1;
    kh = -1;
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Builds the same .kif path that applyValuesToModel writes, reads and decodes the file into the
   * lossless preview; any failure, including a missing file, is silently ignored.
   */
  private void loadLosslessFromFile() {
    String cmprDir = spaceTexture.getProject().getCompressedDir();
    String name = imageEntry.getName();

    String filename = cmprDir + File.separator + name;
    int dotIndex = filename.lastIndexOf('.');
    if (dotIndex != -1) {
      filename = filename.substring(0, dotIndex) + ".kif";
    } else {
      filename += ".kif";
    }
    try {
      FileInputStream in = new FileInputStream(filename);
      byte[] buffer = new byte[(int) new File(filename).length()];
      in.read(buffer);
      in.close();
      LosslessDecoder decoder = new LosslessDecoder(buffer, true, false);
      decoder.decode();
      int[] pix = decoder.getPixels();
      int w = decoder.getWidth();
      int h = decoder.getHeight();
      imageEntry.setLosslessCompressed(pix, w, h);
    } catch (Exception e) {}
  }

  public void reduceColors() {
    // No-argument form for the ThreadRunner started by the Reduce Colors button; it also updates
    // the preview.
    reduceColors(true);
  }

  /**
   * Reduces colors; returns false if cancelled or if no suitable
   * palette size was found for the quality level.
   */
  public boolean reduceColors(boolean update) {
    boolean ok = true;
    // In quality mode below 100, ColorReducer searches for a palette size that meets the quality
    // target; if it finds none (-1), a warning is shown and the result becomes false, but the
    // reduction below still runs with the current palette slider value.
    if (qualitySlider.isSelected() && qualitySlider.getValue() < 100) {
      int nc = new ColorReducer(imageEntry.getOriginalRescaledImage())
        .getOptimalPaletteSize(originalColorCount, 128, qualitySlider.getValue(),
        new ProgressAdapter(progressBar));
      if (progressBar.isCancelled()) {
        progressBar.reset();
        return false;
      }
      if (nc != -1) {
        paletteSizeSlider.setValue(nc);
      } else {
        JOptionPane.showMessageDialog(spaceTexture,
          "At the " + qualitySlider.getValue() +
          "% quality level this image is not a good candidate for lossless compression.\n" +
          "You may want to set Palette Size manually or reduce the quality level.",
          "Warning", JOptionPane.INFORMATION_MESSAGE);
        ok = false;
      }
    }
    // Reduction happens only when the palette is smaller than the original color count and quality
    // is not selected at exactly 100; otherwise the unreduced pixels are used.
    if (Math.round(paletteSizeSlider.getValue()) < originalColorCount &&
      (!qualitySlider.isSelected() ||
       qualitySlider.getValue() != 100f)) {
      int roiFactor = Math.round(roiQualitySlider.getValue());
      RoiManager roiList = imageEntry.getROIList();

      ColorReducer colorReducer = new ColorReducer(imageEntry.
        getOriginalRescaledImage(), roiList,
        roiFactor);
      // The palette size and dimensions of the cache are recorded so encodeLossless can tell later
      // whether the buffer is still current.
      pixelPaletteSize = Math.round(paletteSizeSlider.getValue());
      colorReducer.convert(Math.round(paletteSizeSlider.getValue()));
      pixels = colorReducer.getPixels();
      rescaledWidth = imageEntry.getOriginalRescaledImage().getWidth();
      rescaledHeight = imageEntry.getOriginalRescaledImage().getHeight();
      pixelWidth = rescaledWidth;
      pixelHeight = rescaledHeight;
      if (update) {
        imageEntry.setLosslessCompressed(pixels, rescaledWidth, rescaledHeight);
      }
      // In palette-size mode, the quality is measured back from the reduced image and shown on the
      // quality slider.
      if (paletteSizeSlider.isSelected()) {
        estimateQuality();
      }
    } else {
      // The palette slider is reset to the full count and the cache refilled from the original
      // image.
      paletteSizeSlider.setValue(originalColorCount);
      setPixelsFromOriginal();
      if (update) {
        imageEntry.setLosslessCompressed(imageEntry.getOriginalRescaledImage());
      }
    }
    progressBar.reset();
    return ok;
  }

  public void estimateQuality() {
    // Compares the original rescaled pixels with the current lossless preview image using the SSIM
    // estimator; both are read at rescaledWidth by rescaledHeight, which reduceColors sets before
    // calling this.
    Thread.yield();
    BufferedImage image = imageEntry.getOriginalRescaledImage();
    int[] origPix = new int[rescaledWidth * rescaledHeight];
    image.getRGB(0, 0, rescaledWidth, rescaledHeight, origPix, 0, rescaledWidth);

    SsimQualityEstimator estimator = new SsimQualityEstimator(origPix,
      rescaledWidth, rescaledHeight,
      new ProgressAdapter(progressBar));
    image = imageEntry.getLosslessCompressedImage();
    int[] pix = new int[rescaledWidth * rescaledHeight];
    image.getRGB(0, 0, rescaledWidth, rescaledHeight, pix, 0, rescaledWidth);
    float q = estimator.getQuality(pix);
    // The quality score is rounded before it is shown.
    qualitySlider.setValue(Math.round(q));
    progressBar.reset();
  }

  private void setPixelsFromOriginal() {
    // Fills the cache with the unreduced pixels, whose palette size is by definition the original
    // color count.
    pixelPaletteSize = originalColorCount;
    BufferedImage image = imageEntry.getOriginalRescaledImage();
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixel = new int[w * h];
    image.getRGB(0, 0, w, h, pixel, 0, w);
    pixels = pixel;
    pixelWidth = w;
    pixelHeight = h;
  }

  private void resetPixelCache() {
    // The -1 markers and null pixels force the next encode to rebuild the buffer; colors are
    // recounted because the rescaled image may have changed.
    pixels = null;
    pixelPaletteSize = -1;
    pixelWidth = -1;
    pixelHeight = -1;
    originalColorCount = countColors();
    paletteSizeSlider.setValue(originalColorCount);
  }

  private int countColors() {
    BufferedImage image = imageEntry.getOriginalRescaledImage();
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixel = new int[w * h];
    image.getRGB(0, 0, w, h, pixel, 0, w);
    // Returns the color count that ColorReducer reports for the full pixel array of the rescaled
    // original.
    return new ColorReducer(pixel, w, h).getNColors();
  }

  private void setAlphaToolTip() {
    alphaCheckBox.setToolTipText("Encode Alpha channel");
  }
}
