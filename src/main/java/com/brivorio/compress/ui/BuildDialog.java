/*
 * Shows a non-modal dialog that copies the project's geometry and image auto-compression defaults
 * into controls, writes the user's edits back into the master model, and then builds the
 * compressed web model archive. The constructor lays out the panels and calls loadSettings. The
 * Build button hands "rebuild" to ThreadRunner. rebuild runs saveSettings, optimizes the model
 * with MasterOptimizer, compresses it with MasterModelCompressor, writes the JAR and the HTML or
 * platform files from templates, opens a contents report and can extract image entries. Cancel
 * reaches the running work through the shared compressor field and the cancelled flag, which
 * rebuild checks between stages.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.MasterModelCompressor;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.optimize.MasterOptimizer;
import com.brivorio.master.runtime.SequenceRuntime;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * BuildWebModel dialog
 */
public class BuildDialog extends JDialog implements ActionListener, ItemListener {

    /**
     * Parent window: the source of the project and status bar, and the owner of every error dialog
     * shown here.
     */
    private vSpaceTexture texture;
    /**
     * Fixed at construction. It picks the JPEG or palette slider, which default quality
     * saveSettings writes, the JAR and report names, and whether the platform file is written.
     */
    private boolean largeFormat = false;
    private Container contentPane;
    /**
     * Set in rebuild just before compression so the Cancel handler can call cancel() on it; it is
     * cleared again only at the end of a completed build.
     */
    private MasterModelCompressor compressor;
    /**
     * Set by Cancel and reset at the start of each rebuild. rebuild checks it after optimization,
     * after compression and around the contents report.
     */
    private boolean cancelled = false;
    /**
     * The model's lossless flag as loaded. saveSettings overwrites the model's copy before rebuild
     * compares, so rebuild must compare against this field.
     */
    private boolean losslessDefault;


    // common params
    private String[] weldThresholds = { "0.01", "0.03",  "0.001", "0.003", "0.0001", "0.0003", "0.00001" };
    /**
     * Loaded from the ObjectsModel quantization values; saveSettings rounds getValue() to an int
     * before storing it back.
     */
    private LabeledSlider xyzQuant = new LabeledSlider("XYZ Quantization", 8, 18, 11, 1.0f);
    private LabeledSlider uvQuant  = new LabeledSlider("UV Quantization", 8, 18, 11, 1.0f);
    /**
     * Filled from weldThresholds and made editable, so the user can type any threshold;
     * saveSettings parses the selected item as a float and rejects text that is not a number.
     */
    private JComboBox     weldThresholdBox;
    private JPanel     geometryPanel;
    private JPanel     qualityPanel;
    private JPanel     optionsPanel;
    private JCheckBox  checkBoxes[];
    private Border       geometryBorder, autoCompressionBorder;
    private JButton         buildButton, previewButton, cancelButton;
    /**
     * Only one of jpegQuality and paletteQuality is added to the layout, depending on largeFormat,
     * but all four are loaded, and paletteQuality is saved in both modes.
     */
    private LabeledSlider   waveletQuality, paletteQuality, scalingQuality, jpegQuality;
    private JPanel          buttonPanel;
    private JCheckBox       saveSettingBox, autoRescaleBox, losslessBox, recompressJpgBox, recompressGifBox;

    // set when the preview button is pressed
    private boolean previewRequested;

    // set when the last call to saveSettings met an invalid value
    private boolean settingsInvalid;

    /**
     * Constructor
     * @param parent reference to parent texture window
     * @param largeFormatModel true to build the high-definition model
     */
    public BuildDialog(vSpaceTexture parent, boolean largeFormatModel) {
        // Creates the dialog with no owner; its position is taken from the parent's current
        // texture component further down.
        super();

        // loadSettings later selects Float.toString of the model's threshold. Because the box is
        // editable, that text is shown even when it matches none of the listed strings.
        weldThresholdBox = new JComboBox(weldThresholds);
        geometryPanel = new JPanel();
        qualityPanel = new JPanel();
        optionsPanel = new JPanel();
        geometryBorder = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Geometry Compression Parameters");
        autoCompressionBorder = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Quality-Driven Auto-Compression");
        buildButton = new JButton("Build");
        previewButton = new JButton("Preview");
        cancelButton = new JButton("Cancel");
        waveletQuality = new LabeledSlider("Wavelet Quality(%)", 10, 100, 50, 1.0f);
        paletteQuality = new LabeledSlider("Palette Quality(%)", 10, 100, 50, 1.0f);
        scalingQuality = new LabeledSlider("Scaling Quality(%)", 10, 100, 50, 1.0f);
        jpegQuality = new LabeledSlider("JPEG Quality(%)", 10, 100, 50, 1.0f);
        buttonPanel = new JPanel();
        saveSettingBox  = new JCheckBox("Save Auto-Compression Setting", false);
        autoRescaleBox = new JCheckBox("Auto-Rescale", false);
        losslessBox = new JCheckBox("Use Lossless", false);
        recompressJpgBox  = new JCheckBox("Re-compress JPG", false);
        recompressGifBox  = new JCheckBox("Re-compress GIF", false);


        texture = parent;
        largeFormat = largeFormatModel;
        // Non-modal, so the constructor returns right after setVisible while the build itself runs
        // through ThreadRunner.
        setModal(false);
        if (largeFormatModel) {
            setTitle("Build High-Definition Model");
        }
        else {
            setTitle("Build Web Model");
        }

        setResizable(false);
        // Fixed size; the GridLayout rows below are laid out to fit it, and setResizable(false)
        // keeps it.
        setSize (465, 445);

        Point location;
        // Places the dialog at the on-screen corner of the current texture component, which must
        // be showing for getLocationOnScreen to work. Without one, it falls back to (100, 100).
        Component currentTexture = parent.getCurrentTexture();
        if (currentTexture != null) {
            location = currentTexture.getLocationOnScreen();
        }
        else {
            location = new Point(100, 100);
        }
        setLocation(location.x, location.y);

        contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());


        // Geometry panel
        geometryPanel.setBorder(geometryBorder);
        // Three rows: the XYZ slider, the UV slider and the weld threshold row.
        geometryPanel.setLayout(new GridLayout(3, 1));
        // Auto-compression panel
        qualityPanel.setBorder(autoCompressionBorder);
        // Six rows: wavelet, then JPEG (large format) or palette, scaling, the recompress row, the
        // rescale/lossless row and the save-setting row.
        qualityPanel.setLayout(new GridLayout(6, 1));

        geometryPanel.add(xyzQuant);
        geometryPanel.add(uvQuant);

        JPanel panel2 = new JPanel();
        panel2.setBorder(BorderFactory.createLoweredBevelBorder());
        panel2.add(new JLabel("Weld threshold: "));
        panel2.add(weldThresholdBox);
        weldThresholdBox.setEditable(true);
        geometryPanel.add(panel2);

        // Button panel
        buttonPanel.add(buildButton);
        // Build and Cancel share this dialog as listener; actionPerformed tells them apart by
        // event source.
        buildButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        cancelButton.addActionListener(this);

        previewButton.addActionListener(this);

        qualityPanel.add(waveletQuality);
        if (largeFormatModel) {
            qualityPanel.add(jpegQuality);
        }
        else {
            qualityPanel.add(paletteQuality);
        }

        qualityPanel.add(scalingQuality);

        JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel1.setBorder(BorderFactory.createLoweredBevelBorder());
        panel1.add(recompressJpgBox);
        panel1.add(recompressGifBox);
        qualityPanel.add(panel1);

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(autoRescaleBox);
        // The item listeners keep the scaling and palette sliders enabled only while their check
        // boxes are ticked.
        autoRescaleBox.addItemListener(this);
        panel.add(losslessBox);
        losslessBox.addItemListener(this);
        qualityPanel.add(panel);

        JPanel panel3 = new JPanel();
        panel3.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel3.setBorder(BorderFactory.createLoweredBevelBorder());
        panel3.add(saveSettingBox);
        qualityPanel.add(panel3);


        contentPane.add(geometryPanel, BorderLayout.NORTH);
        contentPane.add(qualityPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Lays out every control before loadSettings fills in values and the dialog is shown.
        validate();

        // Must follow the control construction above. With no project or master model, it returns
        // and the controls keep their defaults.
        loadSettings();

        setVisible(true);
    }


    /**
     * Loads the build parameters from the model
     */
    private void loadSettings() {
        // A missing project or master model leaves every control at its constructor default.
        ProjectManager project = texture.getProject();
        if (project == null) return;

        MasterModel model = project.getMasterModel();
        if (model == null) return;
        ObjectsModel objects = model.getObjects();
        // The local variable shadows the slider field, hence this.xyzQuant on the next line.
        int xyzQuant = objects.getXYZQuant();
        this.xyzQuant.setValue(xyzQuant);

        int uvQuant = objects.getUVQuant();
        this.uvQuant.setValue(uvQuant);

        float thresh = objects.getWeldThresh();
        // Float.toString gives "0.001" for 0.001f, which matches a list entry, but "1.0E-5" for
        // 0.00001f, which does not. The editable box still shows it, and parseFloat accepts it
        // again on save.
        weldThresholdBox.setSelectedItem(Float.toString(thresh));

        waveletQuality.setValue(model.getImages().getDefaultQualityWavelet());
        paletteQuality.setValue(model.getImages().getDefaultQualityLossless());
        scalingQuality.setValue(model.getImages().getDefaultQualityAutoRescale());
        jpegQuality.setValue(model.getImages().getDefaultJPEGQualityLFM());

        // With no undefined images, the auto-compression controls start disabled; the lines at the
        // end of this method can enable the palette and scaling sliders again.
        if (model.getImages().undefinedCount() == 0) {
            waveletQuality.setEnabled(false);
            paletteQuality.setEnabled(false);
            scalingQuality.setEnabled(false);
            saveSettingBox.setEnabled(false);
            autoRescaleBox.setEnabled(false);
            losslessBox.setEnabled(false);
        }

        // Large format forces lossless off and rescale and wavelet on, overriding the block above.
        if (largeFormat) {
            autoRescaleBox.setEnabled(true);
            scalingQuality.setEnabled(true);
            losslessBox.setEnabled(false);
            paletteQuality.setEnabled(false);
            waveletQuality.setEnabled(true);
        }

        saveSettingBox.setSelected(ConfigStore.getBoolean("SAVE_DEF_COMPRESSION"));

        // Rescale counts as on when the stored quality is below 100. saveSettings stores 100 when
        // the box is clear, so 75 loads as ticked with the slider at 75, and 100 loads as
        // unticked.
        autoRescaleBox.setSelected(model.getImages().getDefaultQualityAutoRescale() < 100.0f);
        losslessDefault = model.getImages().getDefaultUseLossless();
        losslessBox.setSelected(losslessDefault);

        // These run after the blocks above, so palette and scaling enablement ends up following
        // the two check boxes whatever those blocks set.
        paletteQuality.setEnabled(losslessBox.isSelected());
        scalingQuality.setEnabled(autoRescaleBox.isSelected());

        recompressJpgBox.setSelected(model.getImages().getDefaultRecompressJPEG());
        // Each recompress box is enabled only when some image name ends with that extension, in
        // any letter case.
        recompressJpgBox.setEnabled(hasImageFormat(model.getImages(), ".jpg"));

        recompressGifBox.setSelected(model.getImages().getDefaultRecompressGIF());
        recompressGifBox.setEnabled(hasImageFormat(model.getImages(), ".gif"));
    }


    /**
     * Saves the build parameters back to the model
     */
    private void saveSettings() {
        // Reset on every call so rebuild sees only this call's outcome; the early returns below
        // leave it false.
        settingsInvalid = false;
        ProjectManager project = texture.getProject();
        if (project == null) return;

        MasterModel model = project.getMasterModel();
        if (model == null) return;
        ObjectsModel objects = model.getObjects();
        // Slider values are floats; Math.round turns them into the int the model stores.
        objects.setXYZQuant(Math.round(this.xyzQuant.getValue()));

        objects.setUVQuant(Math.round(this.uvQuant.getValue()));

        try {
            // On a bad number it shows an error, marks the settings invalid and returns. XYZ and
            // UV are already written by then, but no image defaults are written and the project is
            // not saved.
            float thresh = Float.parseFloat((String)weldThresholdBox.getSelectedItem());
            objects.setWeldThresh(thresh);
        }
        catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(texture, "Invalid number format", "Error", JOptionPane.ERROR_MESSAGE);
            settingsInvalid = true;
            return;
        }

        ImagesModel im = model.getImages();
        // Large format stores only the JPEG default and leaves the wavelet default untouched;
        // otherwise the wavelet default is stored. The palette value is stored in both cases.
        if (largeFormat) {
            im.setDefaultJPEGQualityLFM(jpegQuality.getValue());
        }
        else {
            im.setDefaultQualityWavelet(waveletQuality.getValue());
        }
        im.setDefaultQualityLossless(paletteQuality.getValue());

        if (autoRescaleBox.isSelected()) {
            im.setDefaultQualityAutoRescale(scalingQuality.getValue());
        }
        else {
            // 100 means no rescaling, which is how loadSettings reads the box back as unticked.
            im.setDefaultQualityAutoRescale(100.0f);
        }
        im.setDefaultUseLossless(losslessBox.isSelected());
        im.setDefaultRecompressJPEG(recompressJpgBox.isSelected());
        im.setDefaultRecompressGIF(recompressGifBox.isSelected());

        // The project is marked changed and saved on every successful call, even when no value
        // differs.
        project.setChanged(true);
        project.save();

        // Stores the save-setting preference under the key that loadSettings reads on the next
        // opening.
        ConfigStore.putBoolean("SAVE_DEF_COMPRESSION", saveSettingBox.isSelected());
    }

    /**
     * Handles UI events
     * @param e ActionEvent object
     */
    public void actionPerformed(ActionEvent e) {
        // The three checks are independent, but a source matches at most one button. Preview sets
        // previewRequested and hands "make" to ThreadRunner.
        if (e.getSource() == previewButton) {
            previewRequested = true;
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            new ThreadRunner(this, "make", 1, texture);
        }
        if (e.getSource() == buildButton) {
            // Cancel stays disabled while a build runs; rebuild enables it again only when
            // saveSettings reports an invalid value.
            cancelButton.setEnabled(false);
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Hands the method name "rebuild" to ThreadRunner, which reaches the no-argument
            // overload below.
            new ThreadRunner(this, "rebuild", 1, texture);
        }
        if (e.getSource() == cancelButton) {
            // Raises the flag rebuild polls between stages, stops any compressor in progress, and
            // hides the dialog at once.
            cancelled = true;
            if (compressor != null) {
                compressor.cancel();
            }
            setVisible(false);
        }
    }

    /**
     * Copies the given archive to the test web model file
     * @param archivePath file system path to the archive
     * @throws Exception if it occurs during processing
     */
    private void copyArchiveToTestModel(String archivePath) throws Exception {
        // Reads the whole archive into a buffer sized from the file length, then overwrites the
        // test web model file with it.
        FileInputStream fs = new FileInputStream(archivePath);
        byte[] jar = new byte[(int) new java.io.File(archivePath).length()];
        fs.read(jar);
        fs.close();

        File testJar = new File(TextureConstants.TEST_WEB_MODEL);
        FileOutputStream fso = new FileOutputStream(testJar);
        fso.write(jar);
        fso.close();
    }

    /**
     * Builds the compressed model
     */
    public void rebuild() {
        // The save-setting box doubles as saveParameters: when it is ticked, the compressor also
        // receives the project's own model.
        rebuild(saveSettingBox.isSelected());
    }

    /**
     * Builds the compressed model
     * Called in a separate thread by thread runner
     */
    public void rebuild(boolean saveParameters) {

        // Clears any cancel left over from an earlier run before starting.
        cancelled = false;
        // Settings must be in the model before MasterOptimizer reads it. An invalid threshold
        // restores the cursor and the Cancel button and stops without building.
        saveSettings();
        if (settingsInvalid) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            cancelButton.setEnabled(true);
            return;
        }

        ProjectManager project = texture.getProject();
        if (project == null) return;

        MasterModel model = project.getMasterModel();
        if (model == null)  return;

        // Resets auto-compression only when lossless was turned on in this dialog. If the model
        // had false and the box is ticked, it resets; if both are true, it does not.
        if (losslessBox.isSelected() && !losslessDefault) {
            model.getImages().resetAutoCompression();
        }

        System.currentTimeMillis();

        // The returned model is what gets compressed; the project's own model reaches the
        // compressor only when saveParameters is true.
        MasterModel optimized = new MasterOptimizer(model).optimize(null, null, null, 0);

        // A Cancel during optimization stops here, before any compressor exists.
        if (cancelled) {
            return;
        }

        // Stored in the field so the Cancel handler can reach it while compress runs.
        compressor = new MasterModelCompressor(optimized, optimized.getDataSource(),
                                                saveParameters ? model : null,
                                                largeFormat);

        // One adapter around the status-bar progress bar is passed for all four progress
        // arguments.
        ProgressPanel progressbar = texture.statusBar.getProgressbar();
        ProgressAdapter adapter = new ProgressAdapter(progressbar);

        byte[] jar = null;
        try {
            // StackOverflowError and OutOfMemoryError are Errors, so they need their own catches.
            // Every failure resets the progress bar, reports the problem and returns with the
            // dialog still open.
            jar = compressor.compress(adapter, adapter, adapter, adapter, autoRescaleBox.isSelected(), false);
        }
        catch(StackOverflowError so) {
            progressbar.reset();
            so.printStackTrace(System.err);
            JOptionPane.showMessageDialog(texture, "Stack Overflow condition while compressing the model", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(OutOfMemoryError em) {
            progressbar.reset();
            em.printStackTrace(System.err);
            JOptionPane.showMessageDialog(texture, "Out of Memory condition while compressing the model", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(Exception e) {
            progressbar.reset();
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(texture, "Exception occured while compressing the model\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The success path resets the progress bar too, before anything is written.
        progressbar.reset();

        // A cancelled run or a null result hides the dialog without writing any file.
        if (cancelled || jar == null) {
            setVisible(false);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        project.getProjectDir();
        String projectName = project.getProjectName();
        // For a project "demo" this is <webdir>/demo.jar; large format uses the HD JAR name in the
        // same directory instead.
        String jarPath = project.getWebModelDir() + File.separator + projectName + ".jar";
        if (largeFormat) {
            jarPath = project.getWebModelDir() + File.separator + project.getProjectHDJarName();
        }

        try {
            // Overwrites any existing JAR of the same name.
            FileOutputStream f = new FileOutputStream(jarPath);
            f.write(jar);
            f.close();

            // Install the applet
            if (! new File(project.getWebModelDir() + File.separator + "annArbor.jar").exists())
                vSpaceTexture.installApplet(project.getWebModelDir());

            // write applet html
            writeAppletHtml(optimized, compressor.getSequences(),
                            project.getWebModelDir() + File.separator + TextureConstants.TEST_HTML,
                            project.getProjectJarName(false));

            // The test page is written in both modes from getProjectJarName(false). Large format
            // also writes <projectName>.meson from the platform template, pointing at the HD JAR.
            if (largeFormat) {
                // write platform html
                writePlatformHtml(project.getWebModelDir() + File.separator + project.getProjectName() + ".meson",
                                  project.getProjectHDJarName());

            }
        }
        catch(Exception e) {
            // writeAppletHtml and writePlatformHtml catch their own I/O errors and return, so
            // their failures do not reach this handler.
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "IO Error while writing web-model JAR\n" + e.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The cursor is restored before the report is built, so the report runs with the normal
        // cursor.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The report name depends on the mode: report.html or report.HD.html in the web model
        // directory.
        String filename = project.getWebModelDir() + File.separator + "report.html";
        if (largeFormat) {
            filename = project.getWebModelDir() + File.separator + "report.HD.html";
        }

        if (cancelled) {
            return;
        }
        // Builds the contents report from the JAR just written, into the report file chosen above.
        new ContentsReport(texture, jarPath, filename, true, largeFormat);

        if (cancelled) {
            return;
        }

        // With the save-setting box ticked, the JPG and KWL entries are also written out beside
        // the JAR.
        if (saveSettingBox.isSelected()) {
            extractJarResources(jar);
        }
        // The dialog is hidden only once the whole build has succeeded.
        setVisible(false);

        // Saves the project and refreshes the parent's info and status only when the compressor
        // reports that it changed the model.
        if (compressor.hasBeenChanged()) {
            project.setChanged(true);
            project.save();
            texture.updateInfo();
            texture.showStatus();
        }

        // Dropping the reference means a later Cancel finds no compressor to stop.
        compressor = null;
        vSpaceTexture.instance.menus.enableViewItems();
    }

    /**
     * Prints each composite image name, then one indented line per subimage with its x, y, width
     * and height, and finally a separator line.
     */
    private void printCompositeImages(MasterModel model) {
        System.out.println("Composite Images");
        ImagesModel im = model.getImages();
        Vector composites = im.getCompositeImages();
        for (int j = 0; j < composites.size(); j++) {
            ImageModel image = (ImageModel) composites.elementAt(j);
            System.out.println(image.getImage());
            Vector subImages = image.getSubimages();
            for (int k = 0; k < subImages.size(); k++) {
                SubImageModel subImage = (SubImageModel) subImages.elementAt(k);
                System.out.println("   " + subImage.getImage() + " " + subImage.getX() + " " + subImage.getY() + " " + subImage.getWidth() + " " + subImage.getHeight());
            }
            System.out.println();
        }
        System.out.println("------------------------");

    }

    // Writes the JPG and KWL entries of the nested archive to the web model directory
    private void extractJarResources(byte[] jar) {
        // One buffer is reused across entries and replaced only when an entry's declared size
        // exceeds it.
        byte[] buffer = null;
        String webDir = texture.getProject().getWebModelDir();
        ZipInputStream zipStream;
        ZipEntry entry;
        try {
            // Only the outer archive's first entry is scanned. getNextEntry positions the outer
            // stream at that entry's data, and the second ZipInputStream reads that data as an
            // archive.
            zipStream = new ZipInputStream(new ByteArrayInputStream(jar));
            zipStream.getNextEntry();
            ZipInputStream innerJar = new ZipInputStream(zipStream);
            while ((entry = innerJar.getNextEntry()) != null) {
                String name = entry.getName();
                // Takes the text after the last dot; a name without a dot gives lastIndexOf -1, so
                // the whole name is compared.
                String ext = name.substring(name.lastIndexOf(".") + 1);
                if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("kwl")) {
                    long size = entry.getSize();
                    if (buffer == null || buffer.length < size) {
                        buffer = new byte[(int) size];
                    }
                    int count = 0;
                    int length = 0;
                    // count adds up the bytes read. With size 10, reads of 6 and 4 give count 10;
                    // the next read asks for 0 bytes, returns 0 and ends the loop.
                    while (true) {
                        count += length;
                        length = innerJar.read(buffer, count, (int)size - count);
                        if (length <= 0) {
                            break;
                        }
                    }
                    // Written into the web model directory under the entry's own name, replacing
                    // any existing file.
                    FileOutputStream f = new FileOutputStream(webDir + File.separator + name);
                    f.write(buffer, 0, count);
                    f.close();
                }
            }
        }
        catch(IOException e) {
            // An I/O error stops extraction; files already written stay in place.
            e.printStackTrace(System.out);
            return;
        }
    }


    private void pause(int millis) {
        try {
          Thread.sleep(32L);
        } catch (InterruptedException e) {}
    }


    /**
     * Writes the applet HTML page from the Meson template
     * @param masterModel model providing the sequence descriptions
     * @param sequences sequence runtimes mapped to their runtime names
     * @param fileName file system path of the HTML file to write
     * @param jarName name of the model JAR archive
     */
    private void writeAppletHtml(MasterModel masterModel, Hashtable sequences, String fileName, String jarName) {
        // The template is read whole into a string using the platform's default charset.
        String template = null;

        try {
            FileInputStream f = new FileInputStream(TextureConstants.APPLET_DIR
                                                                + File.separator + "Meson.tmpl");
            byte[] tmpl = new byte[f.available()];
            f.read(tmpl);
            f.close();
            template = new String(tmpl);
        }
        catch(FileNotFoundException e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "Template file " + TextureConstants.APPLET_DIR + File.separator + "Meson.tmpl" + " not found", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(IOException e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "IO Error while reading " +  TextureConstants.APPLET_DIR + File.separator + "Meson.tmpl" + "\n" + e.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Calc applet size
        int seqCount = sequences.size();
        // 35 per table entry, so 3 sequences give "105". Entries skipped below still count.
        int appletHeight = 35 * seqCount;
        template = replaceToken(template, "$1", String.valueOf(appletHeight));


        // Builds a customizeModel block in which every line ends with CRLF.
        String param = "customizeModel={\r\n";
        // Keys are SequenceRuntime objects and values their runtime names. Hashtable order is
        // unspecified, so the S numbers follow enumeration order, not sequence order.
        Enumeration e = sequences.keys();
        int seqIndex = 1;
        while (e.hasMoreElements()) {
            SequenceRuntime seqRT = (SequenceRuntime) e.nextElement();
            String rtName = (String) sequences.get(seqRT);
            SequenceModel seqModel = masterModel.getSequences().getSequence(seqRT.id);
            // A runtime with no matching sequence model is skipped without advancing seqIndex, so
            // control numbers stay consecutive.
            if (seqModel == null) {
                continue;
            }
            String name = seqModel.getDesc();
            Vector wayPointModels = seqModel.getWaypoint();
            // Needs at least one waypoint. The sequence counts as discrete when the first waypoint
            // has no P value.
            boolean discrete = ((WaypointModel)wayPointModels.firstElement()).getP() == null;
            int nDiscrete = wayPointModels.size();

            // For the second kept sequence, the lines read SeqCtrl.S2.name=..., SeqCtrl.S2.rt=...
            // and SeqCtrl.S2.id=....
            String control = "SeqCtrl.S" + seqIndex;
            param = param + control + ".name=\"" + name + "\";" + "\r\n"
                    + control + ".rt=\"" + rtName + "\";" + "\r\n"
                    + control + ".id=\"" + seqRT.id + "\";" + "\r\n";

            // Discrete sequences add one .discrete line per waypoint, carrying its P value and id.
            if (discrete) {
                for (int j = 0; j < nDiscrete; j++) {
                    WaypointModel wp =  (WaypointModel) wayPointModels.elementAt(j);
                    param = param + control + ".discrete(^p=" + wp.getP() + ",^id=\"" + wp.getID() + "\");" + "\r\n";
                }
            }
            seqIndex++;
        }
        param = param + "};";

        // replaceToken changes only the first occurrence. $2 is replaced last, so text from the
        // sequence descriptions is never searched for the other placeholders.
        template = replaceToken(template, "$0", jarName);
        template = replaceToken(template, "$2", param);

        PrintWriter pr = null;
        try {
            // Opening the output file is where FileNotFoundException arises; after a failure the
            // caller carries on without knowing the page was not written.
            pr = new PrintWriter(new FileOutputStream(fileName));
            pr.print(template);
            pr.close();
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "File " + TextureConstants.TEST_HTML + " not found", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(IOException e2) {
            e2.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "IO Error while writing file " + TextureConstants.TEST_HTML + "\n" + e2.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    /**
     * Writes the platform file from the MesonPlatform template
     * @param fileName file system path of the file to write
     * @param jarName name of the model JAR archive
     */
    private void writePlatformHtml(String fileName, String jarName) {
        // Reads the platform template the same way writeAppletHtml reads its template.
        String template = null;

        try {
            FileInputStream f = new FileInputStream(TextureConstants.APPLET_DIR
                                                                + File.separator + "MesonPlatform.tmpl");
            byte[] tmpl = new byte[f.available()];
            f.read(tmpl);
            f.close();
            template = new String(tmpl);
        }
        catch(FileNotFoundException e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "Template file " + TextureConstants.APPLET_DIR
                                                   + File.separator + "MesonPlatform.tmpl" + " not found",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(IOException e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "IO Error while reading " +  TextureConstants.APPLET_DIR
                + File.separator + "MesonPlatform.tmpl" + "\n" + e.getMessage() ,
                                          "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Only the $0 placeholder is filled here, with the HD JAR name passed by rebuild.
        template = replaceToken(template, "$0", jarName);

        PrintWriter pr = null;
        try {
            // Overwrites fileName. Failures are only reported in a dialog; the caller does not
            // learn of them.
            pr = new PrintWriter(new FileOutputStream(fileName));
            pr.print(template);
            pr.close();
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "File " + fileName+ " not found", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(IOException e2) {
            e2.printStackTrace(System.out);
            JOptionPane.showMessageDialog(texture, "IO Error while writing file " + fileName + "\n" + e2.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    /**
     * Replaces the first occurence of a substring within a given string.
     * If no occurence found, return the original string
     * @param source source string
     * @param search substring to search for
     * @param replacement string to replace the substring with
     */
    private String replaceToken(String source, String search, String replacement) {
        // Replacing "$0" with "X" in "a$0b$0" gives "aXb$0", since only the first occurrence is
        // replaced.
        int ind = source.indexOf(search);
        int searchLength = search.length();
        if (ind == -1) return source;
        String replaced = source.substring(0, ind) + replacement
                             + source.substring(ind + searchLength);
        return replaced;
    }

    /**
     * Lower-cases each image name before the suffix test, so the format must be given in lower
     * case with its dot. "Photo.JPG" matches ".jpg"; an empty image list gives false.
     */
    private boolean hasImageFormat(ImagesModel imagesModel, String format) {
        Vector images = imagesModel.getImages();
        for (int j = 0; j < images.size(); j++) {
            ImageModel image = (ImageModel) images.elementAt(j);
            if (image.getImage().toLowerCase().endsWith(format))
                return true;
        }
        return false;
    }


    /**
     * Applies, on each toggle, the same enablement rule that loadSettings applies once at the end
     * of loading.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == losslessBox) {
            paletteQuality.setEnabled(losslessBox.isSelected());
        }

        if (e.getSource() == autoRescaleBox) {
            scalingQuality.setEnabled(autoRescaleBox.isSelected());
        }
    }
}
