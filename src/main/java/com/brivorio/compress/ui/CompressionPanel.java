/*
 * Edits the wavelet compression settings of one image and keeps them in sync with the project's
 * master model. getValuesFromMasterModel fills the sliders and checkboxes from the model, and
 * saveToMasterModel writes them back when Apply is pressed. Compression, bit-rate estimation and
 * quality estimation run on background threads; ThreadRunner starts each one by method name. The
 * flags forceCompress, rescaleOnCompress and pendingRecompress must be set before rescaleCompress
 * starts. The panel also acts as an ImageConsumer, so decoded wavelet pixels land in the
 * pixels/imageWidth/imageHeight fields. The flags updatingFromModel and updatingTpi stop the
 * resolution and TPI sliders from updating each other in a loop.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.SsimQualityEstimator;
import com.brivorio.compress.image.TpiCalculator;
import com.brivorio.compress.image.BitsPerPixelEstimator;
import com.brivorio.compress.image.StreamDecoder;
import com.brivorio.compress.image.CodecConstants;
import com.brivorio.compress.lossless.AlphaChannelEncoder;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WaveletCompressionModel;
import com.brivorio.master.model.WebModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Control panel for wavelet compression.
 */
public class CompressionPanel extends JPanel implements ActionListener, ChangeListener, ItemListener, ImageConsumer {
  private int           spacing = 12;
  private vSpaceTexture owner; // parent (main) frame
  private boolean       primary; // if true, this panel was designated as primary wavelet compression
  /**
   * Set true after a compression the user started; cleared by saveToMasterModel.
   */
  private boolean       changed = false; // if true, panel was changed after last compression
  /**
   * Set by loadCompressedImage when no stored output exists. It makes rescaleCompress keep the
   * model's bit-allocation powers and leave changed untouched.
   */
  private boolean       pendingRecompress = false;

  private ImageCompressionPane image; // parent panel
  private TextureCompressor compressor;

  private JPanel        buttonPanel = new JPanel();
  private JButton       rescaleButton = new JButton("Rescale");
  private JButton       estimateButton = new JButton("Estimate bit-rate");
  private JButton       compressButton = new JButton("Compress");
  private JButton       applyButton = new JButton("Apply");
  private JButton       resetButton = new JButton("Reset");
  private JPanel        controlPanel = new JPanel();
  private JPanel        sparePanel = new JPanel();
  private ProgressPanel progressBar;
  private Border        titledBorder   = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Compression Parameters");

  /**
   * Defaults used when the model has no value; "3" is the version the outdated-compression dialog
   * upgrades to.
   */
  private String        bitAllocVersion = "3";
  private float         bitAllocPower0  = CodecConstants.BIT_ALLOC_POWER_0;
  private float         bitAllocPower1  = CodecConstants.BIT_ALLOC_POWER_NORMAL;

  /**
   * Read by rescaleCompress. The caller sets both flags before the thread is started.
   */
  private boolean       forceCompress = true;
  private boolean       rescaleOnCompress = false;
  private ImageModel    imageModel;
  /**
   * Zeroed by every slider and checkbox event and when the stored power0 differs from the default.
   * Set from the model's BPP when the panel is primary, and from the BPP slider on a pending
   * recompress.
   */
  protected float       lastBitRate = 0.0f;
  /**
   * True when the model has no stored quality (NaN); loadCompressedImage then starts an SSIM
   * estimate.
   */
  protected boolean     qualityEstimated = false;

  /**
   * Shared by the file size, bits-per-pixel and quality sliders; stateChanged checks which of bpp
   * and file size is selected to decide which one drives the other.
   */
  private ButtonGroup   qualityGroup = new ButtonGroup();
  JCheckBox             roiCheck = new JCheckBox("ROI", false);
  JCheckBox             alphaCheck = new JCheckBox("Alpha", false);
  JCheckBox             losslessCheck = new JCheckBox("Lossl.", false);
  JCheckBox             noiseCheck = new JCheckBox("Noise", false);
  JCheckBox             sharpenCheck = new JCheckBox("Sharp", false);
  JCheckBox             channel1Check = new JCheckBox("1", false);
  JCheckBox             channel15Check = new JCheckBox("1.5", true);
  JCheckBox             channel3Check = new JCheckBox("3", false);
  ButtonGroup           channelGroup = new ButtonGroup();

  LabeledSlider         fileSizeSlider   = new LabeledSlider("File Size (K)", -1000, 3*1000,  1* 1000, 1000,   qualityGroup, false, true);
  LabeledSlider         bppSlider        = new LabeledSlider("Bits per Pixel",        10,  300,             50,  100.0f, qualityGroup, true,  false);
  LabeledSlider         colorAlphaSlider = new LabeledSlider("Color/Alpha",            1,  600,             10,  200.0f);
  LabeledSlider         roiQualitySlider = new LabeledSlider("ROI Quality",           10,  200,             20,   10.0f);
  LabeledSlider         resolutionSlider = new LabeledSlider("Resolution (%)",        10,  100,            100,    1.0f);
  LabeledSlider         tpiSlider        = new LabeledSlider("TPI (texels/inch)",      0, 3000,              0,   10.0f);
  LabeledSlider         qualitySlider    = new LabeledSlider("Quality",                1,  100,             80,    1.0f, qualityGroup, false, false);

  /**
   * Guard flags set while one of the two sliders is written from code, so the other slider's
   * handler does not echo the change back.
   */
  private boolean       updatingFromModel = false;
  private boolean       updatingTpi = false;    

  /**
   * Copied from the model only for wavelet-typed images, otherwise 0; saveToMasterModel writes it
   * back.
   */
  public        float   compression = 0;

  AlphaChannelEncoder   coder;
  /**
   * Set to null whenever applyResize changes the image size, and rebuilt before the next
   * compression.
   */
  LosslessCompressionModel alphaLosslessModel;

  /**
   * Filled either by the ImageConsumer callbacks during wavelet decoding or directly from the
   * cached BMP.
   */
  private int[]         pixels;
  private int           imageWidth;
  private int           imageHeight;

  /**
   * Constructor.
   * @param owner -- parent frame (main application)
   */
  public CompressionPanel(vSpaceTexture owner, ImageCompressionPane image) {
    this.owner = owner;
    this.image = image;

    Dimension size = new Dimension(900, 200);
    setSize(size);
    setPreferredSize(size);
    setMaximumSize(size);
    setMinimumSize(new Dimension(900, 60));

    setLayout(new BorderLayout());

    // Runs before any listener is attached, so the setValue and setSelected calls it makes fire no
    // stateChanged or itemStateChanged. It also sets primary and imageModel, which the rest of the
    // constructor reads.
    getValuesFromMasterModel();

    buttonPanel.add(resetButton);
    resetButton.addActionListener(this);

    buttonPanel.add(estimateButton);
    estimateButton.addActionListener(this);

    buttonPanel.add(rescaleButton);
    rescaleButton.addActionListener(this);

    buttonPanel.add(compressButton);
    compressButton.addActionListener(this);

    buttonPanel.add(applyButton);
    applyButton.addActionListener(this);
    // Apply stays disabled until a compression has run.
    applyButton.setEnabled(false);

    add(buttonPanel, BorderLayout.SOUTH);

    controlPanel.setPreferredSize(size);
    controlPanel.setMaximumSize(size);
    controlPanel.setBorder(titledBorder);
    // A 4x2 grid: seven sliders plus the checkbox row fill the eight cells.
    controlPanel.setLayout(new GridLayout(4, 2));
    controlPanel.add(qualitySlider);
    controlPanel.add(resolutionSlider);
    controlPanel.add(bppSlider);
    controlPanel.add(tpiSlider);
    controlPanel.add(fileSizeSlider);
    controlPanel.add(roiQualitySlider);
    controlPanel.add(colorAlphaSlider);

    addCheckBoxGroup8(controlPanel, channel1Check, channel15Check, channel3Check, alphaCheck, losslessCheck,
                      noiseCheck, roiCheck, sharpenCheck);  

    noiseCheck.addItemListener(this);
    alphaCheck.addItemListener(this);
    losslessCheck.addItemListener(this);

    // ROI only becomes usable when noise reduction is on; see itemStateChanged.
    roiCheck.setEnabled(false);

    // The button group makes the three channel choices mutually exclusive.
    channelGroup.add(channel1Check);
    channel1Check.addItemListener(this);
    channelGroup.add(channel15Check);
    channel15Check.addItemListener(this);
    channelGroup.add(channel3Check);
    channel3Check.addItemListener(this);

    add(controlPanel, BorderLayout.WEST);

    // Only these four sliders report to stateChanged; quality, color/alpha and ROI quality changes
    // do not reach it.
    bppSlider.addChangeListener(this);
    fileSizeSlider.addChangeListener(this);
    resolutionSlider.addChangeListener(this);
    tpiSlider.addChangeListener(this);

    validate();

    setVisible(true);

    // The progress bar is fetched here because the rescale and load steps below write to it.
    progressBar = owner.statusBar.getProgressbar();

    // if rescaling required
    if (primary && resolutionSlider.getValue() != 100 && !imageModel.isComposite()) {
      progressBar.setText("Rescaling original image ...");
      image.scalePercent = resolutionSlider.getValue();
      // Passes false in the position where applyResize forwards its thread flag.
      new ImageRescaler(owner, image).rescale(image.scalePercent, false);
    }

    // load compressed image
    if (primary) {
      progressBar.setText("Loading wavelets ...");
      loadCompressedImage();
    }
    progressBar.reset();

    // if alpha is available
    if (owner.getProject().hasAlphaChannel(image.getName())) {
      alphaCheck.setEnabled(true);
      losslessCheck.setEnabled(true);
      if (alphaCheck.isSelected()) {
        noiseCheck.setEnabled(false);
        roiCheck.setEnabled(false);

        // lossy alpha encoding
        if (!losslessCheck.isSelected()) {
          channel1Check.setEnabled(false);
          channel15Check.setEnabled(false);

          // only in full
          channel3Check.setEnabled(true);
          channel3Check.setSelected(true);
        }
      }
    }
    else {
      alphaCheck.setEnabled(false);
      losslessCheck.setEnabled(false);
    }

    setToolTips();
  } // CompressionPanel()

  public boolean isPrimary() {
    return primary;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean value) {
    changed = value;
  }

  public void setTPI(float tpi) {
    tpiSlider.setValue(tpi);
  }

  /**
   * Passes a scale of 0 to the calculator; used when the stored TPI is 0.
   */
  private void resetTpi() {
    setTpiFromScale(0.0f);
  }

  /**
   * The scale is a fraction, not a percent: stateChanged passes the resolution slider's value
   * divided by 100.
   */
  private void setTpiFromScale(float scale) {
    tpiSlider.setValue(
        TpiCalculator.compute(owner.getProject().getMasterModel(),
                              owner.getProject().getCurrentImageID(),
                              scale)
    );
  }

  /**
   * Scales the resolution by the ratio of the requested TPI to the TPI at full scale. For example,
   * 150 requested against 300 at scale 1.0 gives 150 / 300 * 100 = 50%.
   */
  private void updateResolutionFromTpi(float tpi) {
    float actualTPI = TpiCalculator.compute(owner.getProject().getMasterModel(),
                                            owner.getProject().getCurrentImageID(),
                                            1.0f);
    float newResolution = tpi / actualTPI * 100.0f;
    resolutionSlider.setValue(newResolution);
  }

  void setPrimary(boolean isPrimary) {
    primary = isPrimary;

    updateTabTitle();
  }

  /**
   * Tab 0 holds the wavelet panel; marking it primary also selects that tab.
   */
  void updateTabTitle() {
    if (owner.tabs.getTabCount() > 0) {
      if (primary) {
        owner.tabs.setTitleAt(0, "Wavelet (primary)");
        owner.tabs.setSelectedIndex(0);
      }
      else {
        owner.tabs.setTitleAt(0, "Wavelet");
      }
    }
  }

  private void addCheckBox(JPanel container, JCheckBox checkbox) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    panel.add(checkbox);

    container.add(panel);
  }

  private void addCheckBoxGroup3(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2, JCheckBox checkbox3) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    panel.add(checkbox1);
    panel.add(checkbox2);
    panel.add(checkbox3);

    container.add(panel);
  }

  private void addChannelCheckBoxes(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2,
                                    JCheckBox checkbox3, JCheckBox checkbox4, JCheckBox checkbox5) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    panel.add(new JLabel("Channels:"));
    panel.add(checkbox1);
    panel.add(checkbox2);
    panel.add(checkbox3);

    panel.add(new JLabel("Preserve:"));
    panel.add(checkbox4);
    panel.add(checkbox5);

    container.add(panel);
  }

  private void addCheckBoxGroup5(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2, JCheckBox checkbox3, JCheckBox checkbox4, JCheckBox checkbox5) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    panel.add(checkbox1);
    panel.add(checkbox2);
    panel.add(checkbox3);
    panel.add(checkbox4);
    panel.add(checkbox5);

    container.add(panel);
  }

  /**
   * Each check box group is wrapped in its own left-aligned bevelled panel, so it fills one grid
   * cell.
   */
  private void addCheckBoxGroup8(JPanel container, JCheckBox checkbox1, JCheckBox checkbox2, JCheckBox checkbox3, JCheckBox checkbox4,
                                 JCheckBox checkbox5, JCheckBox checkbox6, JCheckBox checkbox7, JCheckBox checkbox8) {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    panel.add(checkbox1);
    panel.add(checkbox2);
    panel.add(checkbox3);
    panel.add(checkbox4);
    panel.add(checkbox5);
    panel.add(checkbox6);
    panel.add(checkbox7);
    panel.add(checkbox8);

    container.add(panel);
  }

  public String getBitAllocVersion() {
    return bitAllocVersion;
  }

  public float getBitAllocPower0() {
    return bitAllocPower0;
  }

  public float getBitAllocPower1() {
    return bitAllocPower1;
  }

  public ProgressPanel getProgressbar() {
    return progressBar;
  }

  /**
   * NaN means "no value" in the model, so the slider keeps its current setting; any other value is
   * rounded to a whole number.
   */
  public void setQuality(float quality) {
    if (!Float.isNaN(quality)) {
      qualitySlider.setValue(Math.round(quality));
    }
  }

  public void getValuesFromMasterModel() {
    // Each early return leaves the remaining widgets at their field defaults.
    if (owner.getProject() == null) return;

    ImagesModel   imagesModel = owner.getProject().getMasterModel().getImages();
    imageModel = imagesModel.getImage(image.getName());

    if (imageModel == null) return;

    WebModel      webModel = imageModel.getWebModel();
    if (webModel == null) return;

    alphaCheck.setSelected(webModel.getUseAlpha());

    // Any alpha compression string other than "lossless" leaves the lossless box unchecked.
    losslessCheck.setSelected(webModel.getAlphaCompression().equals("lossless"));

    String type = webModel.getCompressionType();
    primary = type.equals("wavelet");

    WaveletCompressionModel comprModel = webModel.getWaveletCompressionModel();

    if (comprModel == null) return;

    bppSlider.setValue(comprModel.getBPP());

    // A missing quality falls back to the project-wide wavelet default and flags it for SSIM
    // estimation after loading.
    float quality = comprModel.getQuality();
    if (Float.isNaN(quality)) {
      quality = imagesModel.getDefaultQualityWavelet();
      qualityEstimated = true;
    }
    setQuality(quality);

    // A primary panel makes bits-per-pixel the driving slider and records the stored rate.
    if (primary) {
      bppSlider.setSelected(true);

      lastBitRate = comprModel.getBPP();
    }

    if (webModel.getCompressionType().equals("wavelet")) {
      compression = comprModel.getCompression();
    }
    else {
      compression = 0;
    }

    // The model stores bytes and the slider shows K: 65536 bytes gives 64.0.
    fileSizeSlider.setValue(webModel.getFilesize() / 1024.0f);

    // An image with alpha and no compression type yet starts at a color/alpha ratio of 1.
    if (type.equals("undefined") && imageModel.hasAlpha()) {
      colorAlphaSlider.setValue(1.0f);
    }
    else {
      colorAlphaSlider.setValue(comprModel.getColorCompression());
    }
    roiQualitySlider.setValue(comprModel.getROIQuality());

    // This method is public, so it may run again after the listeners are attached; these flags
    // stop the TPI and resolution writes below from triggering each other.
    updatingFromModel = true;
    updatingTpi = true;

    // The TPI range is computed across the master model before the slider limits are set from it.
    TpiCalculator.computeMinMaxTPI(owner.getProject().getMasterModel());

    tpiSlider.setMinimum((int) TpiCalculator.getMin());
    tpiSlider.setMaximum((int) TpiCalculator.getMax() * 10);

    tpiSlider.setValue(webModel.getTPI());

    // A composite always takes its TPI from the image model. Otherwise a TPI of 0 means none was
    // set, so one is computed.
    if (imageModel.isComposite()) {
      tpiSlider.setValue(imageModel.getTPI());
    }
    else // if value wasn't explicitly set
      if (tpiSlider.getValue() == 0.0f) {
        resetTpi();
    }

    // The scale is stored as a fraction and shown in percent: 0.5 becomes 50.
    if (imageModel.isComposite()) {
      resolutionSlider.setValue(imageModel.getScale()*100);
    }
    else {
      resolutionSlider.setValue(webModel.getScale()*100);
    }

    updatingFromModel = false;
    updatingTpi = false;

    // A composite is either TPI-based or scale-based, and the slider for the other basis is
    // locked.
    if (imageModel.isComposite()) {
      if (imageModel.isTPIbased()) {
        resolutionSlider.setEnabled(false);
      }
      if (imageModel.isScaleBased()) {
        tpiSlider.setEnabled(false);
      }
    }

    noiseCheck.setSelected(comprModel.getNoiseReduction());
    roiCheck.setSelected(comprModel.getExcludeROI());
    sharpenCheck.setSelected(comprModel.getSharpen());
    
    bitAllocVersion = comprModel.getBitAllocVersion();

    // Images that are not wavelet-compressed silently adopt version "3". Wavelet images with any
    // other version prompt the user. Answering no stores null, and saveToMasterModel writes that
    // back unchanged.
    if (!webModel.getCompressionType().equals("wavelet")) { // image is not wavelet-compressed
      bitAllocVersion = "3";
    }
    else
      if (bitAllocVersion == null || !bitAllocVersion.equals("3")) {
        int response = JOptionPane.showConfirmDialog(owner,
                                                     "This image has been compressed using outdated bit allocation algorithm.\n" +
                                                     "Do you want to recompress it now using the current one?",
                                                     "Outdated Compression",
                                                     JOptionPane.YES_NO_OPTION);
        
        if (response == JOptionPane.YES_OPTION) {
          bitAllocVersion = "3";
        }
        else {
          bitAllocVersion = null;
        }

        // The modal dialog can push the pending texture window behind, so it is raised again.
        if (owner.pendingTexture != null && owner.pendingTexture.isVisible()) {
          owner.pendingTexture.toFront();
        }
      }

    // Missing (NaN) powers fall back to the codec defaults.
    bitAllocPower0 = comprModel.getBitAllocPower0();
    if (Float.isNaN(bitAllocPower0)) {
      bitAllocPower0 = CodecConstants.BIT_ALLOC_POWER_0;
    }

    bitAllocPower1 = comprModel.getBitAllocPower1();
    if (Float.isNaN(bitAllocPower1)) {
      bitAllocPower1 = CodecConstants.BIT_ALLOC_POWER_NORMAL;
    }

    // A non-default power0 means the stored bit-rate does not reflect the default allocation, so
    // it is discarded.
    if (bitAllocPower0 != CodecConstants.BIT_ALLOC_POWER_0) {
      lastBitRate = 0.0f;
    }

    // The model stores the channel count as the strings "1", "1.5" or "3".
    String nCh = comprModel.getNChannels();
    channel1Check.setSelected(nCh.equals("1"));
    channel15Check.setSelected(nCh.equals("1.5"));
    channel3Check.setSelected(nCh.equals("3"));

    image.setPrimaryCompression(type);
    // Goes through setPrimary so the tab title matches the loaded type.
    setPrimary(primary);

    alphaLosslessModel = new LosslessCompressionModel(comprModel.getAlphaLosslessCompressionModel());

    // The widgets now match the saved state, so there is nothing to apply.
    applyButton.setEnabled(false);
  } // getValuesFromMasterModel()

  void saveToMasterModel() {
    if (owner.getProject() == null) return;

    // The local name hides the image field; the current project image is written, not the one this
    // panel was built for.
    ImageModel image = owner.getProject().getCurrentImage();

    WebModel      webModel = image.getWebModel();

    webModel.setUseAlpha(alphaCheck.isSelected());
    webModel.setAlphaCompression(losslessCheck.isSelected() ? "lossless" : "wavelet");
    webModel.setAutoCompressed(false);

    WaveletCompressionModel comprModel = webModel.getWaveletCompressionModel();

    if (comprModel == null) return;

    // The lossless alpha model is kept only when alpha is used and encoded losslessly; otherwise
    // it is cleared.
    if (alphaCheck.isSelected() && losslessCheck.isSelected()) {
      comprModel.setAlphaLosslessCompressionModel(alphaLosslessModel);
    }
    else {
      comprModel.setAlphaLosslessCompressionModel(null);
    }

    comprModel.setBPP(bppSlider.getValue());
    comprModel.setQuality(qualitySlider.getValue());
    comprModel.setCompression(compression);
    // K back to bytes: 64.0 becomes 65536.
    webModel.setFilesize((int) (fileSizeSlider.getValue()*1024));
    comprModel.setColorCompression(colorAlphaSlider.getValue());
    comprModel.setROIQuality(roiQualitySlider.getValue());

    // Composite scale is owned by the image model, so only plain images store a scale. Percent
    // becomes a fraction: 50 becomes 0.5.
    if (!image.isComposite()) {
      webModel.setScale(resolutionSlider.getValue() / 100);
    }

    webModel.setTPI(tpiSlider.getValue());

    comprModel.setNoiseReduction(noiseCheck.isSelected());
    comprModel.setExcludeROI(roiCheck.isSelected());
    comprModel.setSharpen(sharpenCheck.isSelected());
    
    // Falls back to "3" when neither the 1 nor the 1.5 box is selected.
    String nCh = "3";
    if (channel1Check.isSelected()) {
      nCh = "1";
    }
    else if (channel15Check.isSelected()) {
      nCh = "1.5";
    }
    comprModel.setNChannels(nCh);

    comprModel.setBitAllocVersion(bitAllocVersion);
    comprModel.setBitAllocPower0(bitAllocPower0);
    comprModel.setBitAllocPower1(bitAllocPower1);

    // Applying always makes wavelet the primary compression for this image.
    webModel.setCompressionType("wavelet");

    primary = true;
    this.image.setPrimaryCompression("wavelet");

    // Saves the project to disk and refreshes the owner's info and status display.
    owner.getProject().setChanged(true);
    owner.getProject().save();
    owner.updateInfo();
    owner.showStatus();

    // Writes the decoded result as a BMP, which loadCompressedImage reads back on the next open.
    setCompressed();

    changed = false;
    applyButton.setEnabled(false);
  } // saveToMasterModel()

  public void setCompressed() {
    saveCompressedBmp();
  }

  /**
   * Saves the decoded image as BMP into the compressed directory.
   */
  private void saveCompressedBmp() {
    // images with an alpha channel are skipped
    if (owner.getProject().hasAlphaChannel(image.getName())) return;

    String name = image.getName();
    int ind = name.lastIndexOf('.');

    String cmpDir = owner.getProject().getCompressedDir();
    Image compressed = image.getCompressedImage();
    // Strips the last extension: "wall.png" becomes "wall.bmp" in the compressed directory.
    new BmpImage(new File(cmpDir, (ind != -1 ? name.substring(0, ind) : name) + ".bmp")).save(compressed);
  }

  /**
   * Handle button events.
   */
  public void actionPerformed(ActionEvent event) {
    // Rescale
    if (event.getSource() == rescaleButton) {
      // true asks for the rescale or recomposite to run threaded.
      applyResize(true);
    }

    // Estimate bit-rate
    if (event.getSource() == estimateButton) {
      owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      // The wait cursor is reset at the end of estimateBitRateThread.
      new ThreadRunner(this, "estimateBitRateThread", 0);
    }

    // Compress
    if (event.getSource() == compressButton) {
      // applyResize may have cleared the alpha model, so it is rebuilt from the current wavelet
      // settings before compressing.
      if (alphaLosslessModel == null) {
        alphaLosslessModel = new LosslessCompressionModel(imageModel.getWebModel().getWaveletCompressionModel(), "Alpha Channel");
      }

      owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      owner.menus.editComposite.setSelected(false);
      owner.thumbnails.enableIncomposable(true, true);

      // A user-started compression forces encoding and applies any pending resize first.
      forceCompress = true;
      rescaleOnCompress = true;
      new ThreadRunner(this, "rescaleCompress", 0);
    }

    // Apply
    if (event.getSource() == applyButton) {
      saveToMasterModel();
    }

    // Reset
    if (event.getSource() == resetButton) {
      owner.menus.editComposite.setSelected(false);
      owner.thumbnails.enableIncomposable(true, true);
      // Clears the project's compression for this image; the handling is done by the project.
      owner.getProject().resetCompression();
    }
  } // actionPerformed()

  /**
   * Handle estimateBitRate button event.
   */
  public void estimateBitRateThread() {
    // The local image hides the field; the estimate uses the rescaled original.
    BufferedImage   image = this.image.getOriginalRescaledImage();

    // perform noise reduction if indicated
    if (noiseCheck.isSelected()) {
      if (roiCheck.isSelected()) {
        image = new ImageRescaler(owner, this.image).removeColorNoise(false, this.image.getROIList());
      }
      else {
        image = new ImageRescaler(owner, this.image).removeColorNoise(false);
      }
    }

    int width  = image.getWidth(null);
    int height = image.getHeight(null);

    int[] pix = new int [width*height];

    // Reads packed ARGB pixels row by row, using the width as the scanline stride.
    image.getRGB(0, 0, width, height, pix, 0, width);

    BitsPerPixelEstimator estimator = new BitsPerPixelEstimator(pix, width, height);
    estimator.perform(channel1Check.isSelected());

    bppSlider.setValue(estimator.getBPP());
    // Selecting the BPP slider makes it the driver, so stateChanged derives the file size from it.
    bppSlider.setSelected(true); // switch to the BPP

    owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  } // estimateBitRateThread()

  private void applyResize(boolean thread) {
    // Composites are rebuilt, not rescaled. A scale-based composite passes a scale fraction and a
    // TPI of 0; a TPI-based one passes the TPI and a scale of 0.
    if (imageModel.isComposite()) {
      if (imageModel.isScaleBased()) {
        if (resolutionSlider.getValue() != image.scalePercent) {
          // A size change makes the stored lossless alpha model stale.
          alphaLosslessModel = null;
          progressBar.setText("Re-compositing ...");
          image.scalePercent = resolutionSlider.getValue();
          owner.thumbnails.recreateComposite(0, image.scalePercent / 100, thread);
        }
      }
      else {
        if (tpiSlider.getValue() != image.tpi) {
          alphaLosslessModel = null;
          image.tpi = tpiSlider.getValue();
          progressBar.setText("Re-compositing ...");
          owner.thumbnails.recreateComposite(tpiSlider.getValue(), 0, thread);
        }
      }
    }
    else {
      // Only runs when the slider's percent differs from the current scale, so pressing Rescale
      // again without a change does nothing.
      if (resolutionSlider.getValue() != image.scalePercent) {
        alphaLosslessModel = null;
        image.scalePercent = resolutionSlider.getValue();
        progressBar.setText("Rescaling ...");
        new ImageRescaler(owner, image).rescale(image.scalePercent, thread);
      }
    }
  } // applyResize()

  /**
   * Handle Rescale and/or Compress buttons event.
   */
  public void rescaleCompress() {
    // A pending recompress restores the stored image's powers and bit-rate; a user compression
    // starts from the codec defaults.
    if (pendingRecompress) {
      MasterModel   model = owner.getProject().getMasterModel();
      ImageModel    imageModel = model.getImages().getImage(image.getImageName());
      WebModel      webModel = imageModel.getWebModel();
      WaveletCompressionModel waveletModel = webModel.getWaveletCompressionModel();

      bitAllocPower0 = waveletModel.getBitAllocPower0();
      bitAllocPower1 = waveletModel.getBitAllocPower1();
      lastBitRate = bppSlider.getValue();
    }
    else {
      bitAllocPower0 = CodecConstants.BIT_ALLOC_POWER_0;
      bitAllocPower1 = CodecConstants.BIT_ALLOC_POWER_NORMAL;
    }

    if (rescaleOnCompress) {
      // Runs the resize inline with false, so it completes before compression starts on this same
      // thread.
      applyResize(false);
    }

    // A fresh compressor is used for each run and dropped afterwards.
    compressor = new TextureCompressor(owner, image, this);
    compressor.compress(progressBar, forceCompress);
    compressor = null;

    owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    // A pending recompress only rebuilds the output of settings that are already saved, so it does
    // not mark the panel changed.
    if (pendingRecompress) {
      pendingRecompress = false;
    }
    else {
      changed = true;
    }

    applyButton.setEnabled(true);
  } // rescaleCompress()

  public void updateFileSize() {
    // A synthetic event whose source is the BPP slider matches neither the resolution nor the TPI
    // branch, so only the bits-per-pixel and file size recompute runs.
    stateChanged(new ChangeEvent(bppSlider));
  }

  /**
   * Handle sliders update event.
   */
  public void stateChanged(ChangeEvent event) {
    lastBitRate = 0.0f;

    // BPP changed by user
    if (bppSlider.isSelected()) {
      int   width  = image.getImageWidth();
      int   height = image.getImageHeight();
      float bitrate = bppSlider.getValue();
      // For example, 1024x1024 at 0.5 bpp gives 1024*1024*0.5/8 = 65536 bytes. Then 65536*10/1024
      // = 640, and 640/10 = 64.0 K.
      float size = width*height*bitrate/8; // bytes
      size = (int)(size*10/1024)/10f; // Kbytes, truncated to one decimal
      fileSizeSlider.setValue(size);
    }

    // fileSize changed by user
    if (fileSizeSlider.isSelected()) {
      int   width  = image.getImageWidth();
      int   height = image.getImageHeight();
      float size = fileSizeSlider.getValue()*1024;
      // The inverse: 64.0 K gives 65536*8/(1024*1024) = 0.5 bpp.
      float bitrate = size*8/(width*height);
      bppSlider.setValue(bitrate);
    }

    // scale changed by user
    if (event.getSource() == resolutionSlider) {
      // Ignored while the model is being loaded or while a TPI change is rewriting the resolution.
      if (updatingFromModel) return;

      if (!this.imageModel.isComposite()) {
        // updatingTpi stops the TPI slider's own event from recalculating the resolution.
        updatingTpi = true;
        setTpiFromScale(resolutionSlider.getValue()/100);
        updatingTpi = false;
      }

      // The JPEG and lossless panels are kept at the same resolution and TPI.
      this.image.jpegPanel.resolutionSlider.setValue(resolutionSlider.getValue());
      this.image.losslessPanel.resolutionSlider.setValue(resolutionSlider.getValue());
    }

    // TPI changed by user
    if (event.getSource() == tpiSlider) {
      if (updatingTpi) return;

      // Reuses updatingFromModel so the resulting resolution change returns before recomputing
      // TPI.
      updatingFromModel = true;

      if (!this.imageModel.isComposite()) {
        updateResolutionFromTpi(tpiSlider.getValue());
      }

      updatingFromModel = false;

      this.image.jpegPanel.tpiSlider.setValue(tpiSlider.getValue());
      this.image.losslessPanel.tpiSlider.setValue(tpiSlider.getValue());
    }
  } // stateChanged()

  /**
   * Handle checkbox events.
   */
  public void itemStateChanged(ItemEvent event) {
    lastBitRate = 0.0f;

    if (event.getSource() == noiseCheck) {
      // ROI exclusion only applies to noise reduction.
      roiCheck.setEnabled(noiseCheck.isSelected());
    }

    if (event.getSource() == alphaCheck) {
      losslessCheck.setEnabled(alphaCheck.isSelected());
      // Alpha encoding turns off the noise options, and ROI stays enabled only if noise is still
      // on.
      noiseCheck.setEnabled(!alphaCheck.isSelected());
      roiCheck.setEnabled(!alphaCheck.isSelected() && noiseCheck.isSelected());
    }

    // Alpha or lossless change -- channels selection
    if (event.getSource() == alphaCheck || event.getSource() == losslessCheck) {
      // lossy alpha encoding
      if (alphaCheck.isSelected() && losslessCheck.isEnabled() && !losslessCheck.isSelected()) {
        channel1Check.setEnabled(false);
        channel15Check.setEnabled(false);

        // only in full
        channel3Check.setEnabled(true);
        channel3Check.setSelected(true);
      }
      else {
        channel1Check.setEnabled(true);
        channel15Check.setEnabled(true);
        channel3Check.setEnabled(true);

        channel15Check.setSelected(true);
      }
    }
  } // itemStateChanged()

  private void loadCompressedImage() {
    BmpImage            bmp;

    String name = this.image.getName();

    int ind = name.lastIndexOf('.');

    String cmpDir = owner.getProject().getCompressedDir();
    // A cached BMP named after the image is preferred. If there is none, the wavelet parts
    // "0.<base>.kwl", "1.<base>.kwl" and so on are decoded.
    File cmprBMP = new File(cmpDir, (ind != -1 ? name.substring(0, ind) : name) + ".bmp");

    if (!cmprBMP.exists()) {
      String  webDir = cmpDir;

      if (ind != -1) {
        name = name.substring(0, ind) + ".kwl";
      }
      else {
        name = name + ".kwl";
      }

      File file = new File(webDir + File.separator + "0." + name);
      // With no first part there is nothing to decode, so a background recompress using the stored
      // settings is scheduled. The method returns before setCompressed.
      if (!file.exists()) {
        forceCompress = false;
        rescaleOnCompress = false;
        pendingRecompress = true;
        new ThreadRunner(this, "rescaleCompress", 0);
        return;
      }

      StreamDecoder decoder = new StreamDecoder();

      try {
        FileInputStream inblock;
        byte block[];
        int j;

        decoder.addImage(name);
        // This panel is registered as the consumer, so decoded pixels arrive through setDimensions
        // and setPixels.
        decoder.addConsumer(this, name);

        // -1 lets the check after the loop skip setCompressed if the decoder never reported a
        // size.
        imageWidth = -1;
        imageHeight = -1;

        // Reads up to 12 parts in order and stops at the first missing one; a missing part 0
        // returns without output.
        for (j = 0; j < 12; j++) {
          file = new File(webDir + File.separator  + j + "." + name);

          if (!file.exists()) {
            if (j == 0) return;
            break;
          }

          inblock = new FileInputStream(file);

          // Sizes the buffer from available() and reads it in one call.
          block = new byte[inblock.available()];
          inblock.read(block);
          inblock.close();

          decoder.decode(j + "." + name, block);
        }
      }
      catch(Exception exp) {
        System.out.println("Exception in wavelet decoding or KWL file is not found :");
        exp.printStackTrace(System.out);

        return;
      }
    }
    else {
      bmp = new BmpImage(cmprBMP);

      pixels = bmp.loadPixels();
      imageWidth  = bmp.getWidth();
      imageHeight = bmp.getHeight();
    }

    // Only a positive size, from the BMP or from the decoder, reaches the compression pane.
    if (imageWidth > 0 && imageHeight > 0) image.setCompressed(pixels, imageWidth, imageHeight);

    // A quality missing from the model is estimated in the background from the decoded pixels.
    if (qualityEstimated) {
      new ThreadRunner(this, "estimateQuality", -1);
    }
  } // loadCompressedImage()

  public void estimateQuality() {
    Thread.yield();

    BufferedImage   image = this.image.getOriginalRescaledImage();

    // Reads the original at the decoded dimensions, so the two pixel arrays line up for the SSIM
    // comparison.
    int[]           origPix = new int[imageWidth*imageHeight];
    image.getRGB(0, 0, imageWidth, imageHeight, origPix, 0, imageWidth);
    float quality = (new SsimQualityEstimator(origPix, imageWidth, imageHeight, new ProgressAdapter(progressBar))).getQuality(pixels);

    qualitySlider.setValue(quality);

    progressBar.reset();
  }

  /**
   * Completion is not tracked here; loadCompressedImage checks imageWidth after the decode loop
   * instead.
   */
  public void imageComplete(int code){
  }

  /**
   * Records the decoded size and allocates the buffer that setPixels fills.
   */
  public void setDimensions(int width, int height){
    imageWidth = width;
    imageHeight = height;
    pixels = new int[width * height];
  }

  public void setPixels(int x, int y, int width, int height, ColorModel colorModel, int[] pix, int offset, int scanline){
    // Copies width*height ints from pix, starting at offset, into pixels starting at index
    // y*width+x.
    System.arraycopy(pix, offset, pixels, y * width + x, width * height);
  }

  /**
   * Byte-indexed pixels are ignored; only the int variant fills the buffer.
   */
  public void setPixels(int x, int y, int width, int height, ColorModel colorModel, byte[] pix, int offset, int scanline){
  }

  public void setHints(int code){
  }

  public void setColorModel(ColorModel colorModel) {
  }

  public void setProperties(Hashtable properties) {
  }

  /**
   * The tooltips describe each checkbox option, including what the 1, 1.5 and 3 channel choices
   * encode.
   */
  private void setToolTips() {
    alphaCheck.setToolTipText("Encode Alpha channel");
    losslessCheck.setToolTipText("Use lossless encoding for Alpha channel");

    noiseCheck.setToolTipText("Apply noise reduction prior to encoding");
    roiCheck.setToolTipText("Exclude ROI from noise reduction");

    sharpenCheck.setToolTipText("Apply sharpen filter after decoding");

    channel1Check.setToolTipText("Encode luminance channel only");
    channel15Check.setToolTipText("Encode luminance and 1/4 of two color channels");
    channel3Check.setToolTipText("Encode all three channels in full");
  }

} // CompressionPanel
