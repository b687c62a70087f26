/*
 * Dispatches the menu commands of the texture-compression window by comparing each action command
 * string against fixed labels, and carries out the longer file workflows those commands start.
 * Opening a master model, importing a VRML97 scene and cropping images all end on one path: a
 * chooser fills the fileToLoad field, saveXMMandReopen may write .xmm bytes to disk, and
 * loadNewProject unpacks the file and installs the project on the frame. Slow steps are handed by
 * method name to ThreadRunner, and actionPerformed drops every command while the frame reports a
 * background thread. Chosen directories are kept under ConfigStore keys and in the static
 * lastDirectory, so each chooser reopens where the user last was.
 */
package com.brivorio.compress.ui;

import com.brivorio.compress.image.TpiCalculator;
import com.brivorio.formats.vrml97.MaterialsCollector;
import com.brivorio.formats.vrml97.Vrml97Converter;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.ImageWaiter;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles vSpace Texture menu commands
 */
public class MenuActionHandler implements ActionListener {

    private static boolean initialized = true;
    public vSpaceTexture frame;
    /**
     * Directory returned by ProjectUnpacker in the latest loadNewProject call; it is null when
     * unpacking failed or was cancelled.
     */
    public String newProjectDir;
    /**
     * Static, so every handler instance shares it. Most choosers first overwrite it from their
     * ConfigStore key and then fall back to it only when that key is absent.
     */
    private static File lastDirectory = new File("");

    public MenuActionHandler(vSpaceTexture frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent event) {
        // While a ThreadRunner job is active, every menu command is ignored, including Exit. This
        // keeps a second load, import or save from starting against the same frame and fields.
        if (frame.isBackgroundThreadActive()) return;
        String command = event.getActionCommand();
        // Any command containing the platform path separator is taken as a recent-project entry
        // whose command text is the file path. It is checked before the fixed labels and returns
        // at once.
        if (command.indexOf(File.separator) != -1) {
            openRecentProject(command);
            return;
        }
        // exit() only returns when the user cancels. In that case the remaining checks run against
        // "Exit", and none of them match.
        if (command.equals("Exit")) exit();

        if (command.equals("Open")) {
            // The wait cursor and the chooser are deferred to a later task on the event-dispatch
            // thread. newProject restores the default cursor itself on each early return.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    newProject();
                }
            });
        }

        if(command.equals("Save")) saveProject();
        if(command.equals("Close")) closeProject();

        if(command.equals("Save Image")) saveImage();

        // Both import commands run their method by name through ThreadRunner. Each then reaches
        // blocking dialogs, and saveXMMandReopen, which uses invokeAndWait and therefore must not
        // run on the event-dispatch thread.
        if(command.equals("Import VRML97 Model")) new ThreadRunner(this, "importVRML", 0, frame);                
        if(command.equals("Import Compression Schema")) new ThreadRunner(this, "importSettings", 0, frame);

        if(command.equals("View")) {
            // Hiding regions of interest also turns off editing, so editing is never left on while
            // the regions are invisible.
            if (!frame.menus.viewROIs.isSelected())
                frame.menus.editROIs.setSelected(frame.menus.viewROIs.isSelected()); 
            frame.repaint();
        }
        if(command.equals("Mesh")) frame.repaint();
        if(command.equals("Edit")) {
            // Turning editing on forces viewing on. Add, Delete and Delete All are enabled only
            // while editing is selected.
            if (frame.menus.editROIs.isSelected())
                frame.menus.viewROIs.setSelected(frame.menus.editROIs.isSelected());
            frame.menus.add.setEnabled(frame.menus.editROIs.isSelected());
            frame.menus.delete.setEnabled(frame.menus.editROIs.isSelected());
            frame.menus.deleteAll.setEnabled(frame.menus.editROIs.isSelected());
            frame.repaint();
        }
        if(command.equals("Rectangle")) {
            // Starting a new selector switches both view and edit on before the scroll pane begins
            // the shape.
            frame.menus.viewROIs.setSelected(true);
            frame.menus.editROIs.setSelected(true);
            frame.repaint();
            frame.getCurrentTexture().getOriginalScrollPane().newRectangularSelector();
        }
        if(command.equals("Circle")) {
            frame.menus.viewROIs.setSelected(true);
            frame.menus.editROIs.setSelected(true);
            frame.repaint();
            frame.getCurrentTexture().getOriginalScrollPane().newCircularSelector();
        }
        if(command.equals("Polygon")) {
            frame.menus.viewROIs.setSelected(true);
            frame.menus.editROIs.setSelected(true);
            frame.repaint();
            frame.getCurrentTexture().getOriginalScrollPane().newPolygonalSelector();
        }                
        if(command.equals("Delete")) {
            // Both delete commands mark the project as changed, so the save prompt in checkIfSaved
            // will catch the removal.
            frame.getCurrentTexture().getOriginalScrollPane().roiList.deleteROI();
            frame.getProject().setChanged(true);            
        }
        if(command.equals("Delete All")) {
            frame.getCurrentTexture().getOriginalScrollPane().roiList.clear();
            frame.getProject().setChanged(true);
        }
        if (command.equals("Web Model") || command.equals("High-Definition Model")) {
            ImageCompressionPane currentTexture = frame.getCurrentTexture();
            if (currentTexture != null) {
                // Unapplied changes on the current image are settled first. Cancel aborts the
                // build, and the build runs with no texture open. The boolean tells BuildDialog
                // whether the high-definition variant was chosen.
                int response = currentTexture.checkIfApplied("building the web-model");
                if (response == JOptionPane.CANCEL_OPTION) return;
            }
            BuildDialog buildDialog = new BuildDialog(frame, command.equals("High-Definition Model"));
        }
        if(command.equals("Rendering Parameters")) {
            // Any earlier parameters dialog is hidden before the field is replaced by a fresh one.
            if (frame.renderingDialog != null) frame.renderingDialog.setVisible(false);
            frame.renderingDialog = new RenderingParametersDialog(frame);
        }
        if (command.equals("Crop Images")) new ThreadRunner(this, "cropImages", 0, frame);

        if (command.equals("Reset Auto-Compression")) {
            ProjectManager project = frame.getProject();
            if (project != null) {
                // The reset is saved to disk at once, not just marked as changed. The info panel
                // and the status line are then refreshed.
                project.getMasterModel().getImages().resetAutoCompression();
                project.setChanged(true);
                project.save();
                frame.updateInfo();
                frame.showStatus();
            }
        }

        if (command.equals("New Composite Image")) frame.thumbnails.createCompositeImage();
        if (command.equals("Edit Mode")) {
            // The checked state decides whether thumbnails that cannot join a composite are
            // disabled. A non-composite image gets a message and the box is unticked, but
            // enableIncomposable(false) is still called.
            if (frame.menus.editComposite.isSelected()) {
                if (!frame.getCurrentTexture().isComposite()) {
                    JOptionPane.showMessageDialog(frame, "This image is not a composite one", "Not a composite", JOptionPane.INFORMATION_MESSAGE);
                    frame.menus.editComposite.setSelected(false);
                }
                frame.thumbnails.enableIncomposable(false);
            } else {
                frame.thumbnails.enableIncomposable(true);
            }
        }
        if (command.equals("Delete Composite Image")) {
            if (!frame.getCurrentTexture().isComposite()) {
                JOptionPane.showMessageDialog(frame, "This image is not a composite one", "Not a composite", JOptionPane.INFORMATION_MESSAGE);
            } else {
                frame.thumbnails.deleteComposite(true);
            }
        }
        if (command.equals("Master.xml")) openFileInBrowser("master.xml");
        if (command.equals("ImportLog.txt")) openFileInBrowser("ImportLog.txt");
        if (command.equals("Web Model Contents")) openWebModelReport(false);
        if (command.equals("HD Model Contents")) openWebModelReport(true);
        if (command.equals("HD Model")) {
            // The path is absolute, built from the working directory, then the web-model
            // directory, then the project name with a .meson suffix. The empty quoted argument
            // fills the window-title slot of the Windows start command, so a quoted path is not
            // taken as the title.
            String meson = new File(".").getAbsolutePath() + File.separator +
                    frame.project.getWebModelDir() + File.separator +
                    frame.project.getProjectName() + ".meson";
            try {
                Runtime.getRuntime().exec(new String[] {"cmd", "/C", "start", "\"\"", meson});
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }            
        }
        if (command.equals("Show Compression Coefficients")) frame.getCurrentTexture().viewWaveletCoefs();            

        if (command.equals("Java Look-and-Feel")) setLookAndFeel(true);
        if (command.equals("Native Look-and-Feel")) setLookAndFeel(false);

        if (command.equals("Mesh Color")) {
            Color intiialColor = Color.blue;
            // The colour is stored as the decimal text of an ARGB int. For example, Color.blue
            // gives getRGB() = 0xFF0000FF, stored as "-16776961". new Color(int) reads that back
            // ignoring alpha, and blue is the default when nothing is stored.
            String MESH_COLOR = ConfigStore.getString("Mesh Color");        
            if (MESH_COLOR != null) {
                int color = Integer.parseInt(MESH_COLOR);
                intiialColor = new Color(color);
            }
            Color selectedColor = JColorChooser.showDialog(frame, "Pick Mesh Color", intiialColor);
            if (selectedColor != null) {
                int rgb = selectedColor.getRGB();
                ConfigStore.putString("Mesh Color", new Integer(rgb).toString());
            }
            frame.repaint();
        }

        // Sorting.
        if (command.equals("Sort by Name")) {
            // This check must come first and return. "Sort by Name" also starts with "Sort" and
            // would otherwise reach sortBySize as well.
            if (frame.getProject() != null) frame.thumbnails.sortByName();
            return;
        }
        if (command.startsWith("Sort")) {
            if(frame.getProject()==null)return;
            // Every other "Sort..." command passes its full text to sortBySize, which receives the
            // label unchanged.
            frame.thumbnails.sortBySize(command);
        }
        if (command.equals("User Manual")) openUrl(TextureConstants.MANUAL_URL);
        if (command.equals("Check for Update")) openUrl(TextureConstants.UPDATE_URL);
        if (command.equals("About")) showAbout();
    }

    /**
     * Only records "JAVA" or "PLATFORM" under LOOK_AND_FEEL and tells the user to restart. Nothing
     * here applies the new look-and-feel to the running window. Choosing the mode already stored
     * just shows a notice and writes nothing.
     */
    private void setLookAndFeel(boolean java) {
        String LOOK_AND_FEEL = ConfigStore.getString("LOOK_AND_FEEL");
        if (java) {
            if (LOOK_AND_FEEL != null && LOOK_AND_FEEL.equals("JAVA")) {
                JOptionPane.showMessageDialog(
                        frame,
                        "The application already has Java Look-and-Feel",
                        "", JOptionPane.INFORMATION_MESSAGE);
            } else {
                ConfigStore.putString("LOOK_AND_FEEL", "JAVA");
                JOptionPane.showMessageDialog(
                        frame,
                        "You should restart this application the change to take effect",
                        "Restart application", JOptionPane.INFORMATION_MESSAGE);                
            }

        } else {
            if (LOOK_AND_FEEL != null && LOOK_AND_FEEL.equals("PLATFORM")) {
                JOptionPane.showMessageDialog(
                        frame,
                        "The application already has native Look-and-Feel",
                        "", JOptionPane.INFORMATION_MESSAGE);
            } else {
                ConfigStore.putString("LOOK_AND_FEEL", "PLATFORM");
                JOptionPane.showMessageDialog(
                        frame,
                        "You should restart this application the change to take effect",
                        "Restart application", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Saves the current image to BMP file.
     */
    private void saveImage() {
        ImageCompressionPane currentTexture = frame.getCurrentTexture();
        // Saves the image currently shown in the texture pane, as returned by getCurrentImage,
        // through BmpImage.
        BufferedImage image = currentTexture.getCurrentImage();
        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("bmp");
        filter.setDescription("BMP Images only");
        chooser.setFileFilter(filter);

        String SAVE_DIR = ConfigStore.getString("SAVE_DIR");
        // Start directory: the stored SAVE_DIR wins, then any saveDir left by an earlier save,
        // then the shared lastDirectory.
        if (SAVE_DIR != null) saveDir = new File(SAVE_DIR);
        if (saveDir == null) saveDir = lastDirectory;
        chooser.setCurrentDirectory(saveDir);

        String fileName = currentTexture.getName();
        // Assumes the name ends with a dot and a three-letter extension. For example, "wall.jpg"
        // loses its last four characters and becomes "wall.bmp".
        fileName = fileName.substring(0, fileName.length()-4) + ".bmp";
        chooser.setSelectedFile(new File(fileName));
        int returnVal = chooser.showSaveDialog(frame);
        if(returnVal == JFileChooser.CANCEL_OPTION) return;
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // Zero equals JOptionPane.YES_OPTION. A new file therefore skips the question and is
            // saved at once, while an existing one is written only after Yes. Any chooser result
            // other than approve or cancel does nothing.
            int response = 0;
            saveDir = chooser.getCurrentDirectory();
            ConfigStore.putString("SAVE_DIR", saveDir.getPath());
            if (chooser.getSelectedFile().exists()) response = JOptionPane.showConfirmDialog(frame, "File exists. Replace?", "File exists", JOptionPane.YES_NO_OPTION);
            if(response == JOptionPane.YES_OPTION) new BmpImage(chooser.getSelectedFile()).save(image);
        }
    }

    /**
     * Needs an open project and the built JAR. The web build is read from
     * projectDir/web/<name>.jar, and the HD build from the file name the project reports. The
     * report goes to report.html or report.HD.html in the web-model directory, and both paths are
     * passed to ContentsReport.
     */
    private void openWebModelReport(boolean hd) {
        ProjectManager project = frame.getProject();
        if (project == null) {
            JOptionPane.showMessageDialog(frame, "Project not open", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String projectDir = project.getProjectDir();
        String projectName = project.getProjectName();
        String jarPath = projectDir + File.separator + "web" + File.separator + projectName + ".jar";
        if (hd) jarPath = projectDir + File.separator + "web" + File.separator + project.getProjectHDJarName();
        if (!new File(jarPath).exists()) {
            JOptionPane.showMessageDialog(frame, "JAR file " + projectName + ".jar" +" not found", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String filename = project.getWebModelDir() + File.separator + "report.html";
        if (hd) filename = project.getWebModelDir() + File.separator + "report.HD.html";
        ContentsReport report = new ContentsReport(frame, jarPath, filename, true, hd);
    }

    public void saveProject() {
        // Writing master.xml runs on ThreadRunner. With no project open it does nothing.
        if(frame.getProject() != null) new ThreadRunner(frame.getProject(), "saveMasterXML", 0, frame);                
    }

    private void closeProject() {
        doCloseProject(true);
    }

    /**
     * With prompt false, response stays 0, which equals YES_OPTION, so the project is closed
     * without asking. Unsaved changes still go through checkIfSaved, where Cancel aborts. Closing
     * clears the stored OPEN_PROJECT, saves the config and resets the static TpiCalculator state.
     */
    private void doCloseProject(boolean prompt) {
        int response = 0;
        if (prompt) response = JOptionPane.showConfirmDialog(frame, "Do you really want to close the current project?", "Close?", JOptionPane.YES_NO_OPTION);
        if(response == JOptionPane.YES_OPTION) {
            if (frame.getProject().checkIfSaved() == JOptionPane.CANCEL_OPTION) return;
            frame.setProject(null);
            frame.updateTitle();
            ConfigStore.putString("OPEN_PROJECT", "");
            frame.thumbnails.resetViewport();
            ConfigStore.save();
            TpiCalculator.reset();
        }
    }

    /**
     * Handoff between the chooser methods and loadNewProject. It must be assigned before a
     * ThreadRunner is created for "loadNewProject", because that job reads it.
     */
    public File fileToLoad = new File("");

    /** Chooses and loads the master model. */
    public void newProject() {
        // Runs after the wait cursor was set in actionPerformed. Every exit that does not start a
        // load must restore the default cursor.
        if(frame.getProject() !=null && frame.getProject().checkIfSaved() == JOptionPane.CANCEL_OPTION) {
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); return;
        }
        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xmm");
        filter.setDescription("Open Master Model");
        chooser.setFileFilter(filter);
        String OPEN_MASTER_DIR = ConfigStore.getString("OPEN_MASTER_DIR");
        if (OPEN_MASTER_DIR != null) lastDirectory = new File(OPEN_MASTER_DIR);
        chooser.setCurrentDirectory(lastDirectory);
        int returnVal = chooser.showOpenDialog(frame);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            ConfigStore.putString("OPEN_MASTER_DIR", lastDirectory.getPath());
            try {
                fileToLoad = chooser.getSelectedFile();
                // Loading continues on ThreadRunner. The OutOfMemoryError handler covers only this
                // thread's own work up to that point.
                new ThreadRunner(this, "loadNewProject", 0, frame);
            } catch (OutOfMemoryError e) {
                JOptionPane.showMessageDialog(frame, "Out of memory. Close and restart the application.");
            }
        } else {
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The File menu stays disabled until loading ends. On failure or cancel it is re-enabled here.
     * ProjectUnpacker.create turns fileToLoad into a project directory, or null.
     */
    public void loadNewProject() {
        frame.menus.file.setEnabled(false);
        TpiCalculator.reset();
        frame.setProject(null);
        newProjectDir = new ProjectUnpacker(frame, fileToLoad).create();
        if (newProjectDir == null) {
            frame.menus.file.setEnabled(true);
            frame.menus.enableItems();
            return;
        }
        // The unpacked directory becomes the start point for the .xml chooser in openProject. The
        // source archive is added to the recent-files list.
        ConfigStore.putString("OPEN_DIR", newProjectDir);
        RecentFiles.put(fileToLoad.getAbsolutePath());
        String newMasterXml = newProjectDir + File.separator + "master.xml";
        if (newMasterXml != null) {
            // ProjectManager sets cancelled when the user aborts while it opens. The frame is then
            // left with no project, since setProject(null) ran above.
            ProjectManager project = new ProjectManager(frame, new File(newMasterXml));
            if (project.cancelled) {
                frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                frame.menus.file.setEnabled(true);
                frame.menus.enableItems();
                return;
            }
            frame.setProject(project);
            ConfigStore.putString("OPEN_PROJECT", newMasterXml);
            // OPEN_IMAGE is cleared, so no image from the previous project is restored. Cropping
            // is offered only when the model has at least one uncropped image.
            ConfigStore.putString("OPEN_IMAGE", "");
            frame.thumbnails.setThumbnails(frame.getProject().getThumbnails());
            frame.menus.cropImages.setEnabled(frame.getProject().getMasterModel().getImages().uncroppedCount() > 0);
        }


    }

    /** Opens recent project file. */
    public void openRecentProject(String fileName) {
        openRecentProject(fileName, true);
    }

    public void openRecentProject(String fileName, boolean thread) {
        // Cancel in the unsaved-changes prompt keeps the current project and leaves the cursor
        // unchanged.
        if (frame.getProject() != null && frame.getProject().checkIfSaved() == JOptionPane.CANCEL_OPTION) return;
        fileToLoad = new File(fileName);
        frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // With thread false, loadNewProject runs on the caller's thread and blocks it until
        // loading ends.
        if (thread) {
            ThreadRunner runner = new ThreadRunner(this, "loadNewProject", 0, frame);
        } else {
            loadNewProject();
        }            
    }

    /**
     * Strips the directory and the last extension and replaces spaces with underscores. For
     * example, "C:\models\my house.xmm" becomes "my_house". The path must contain a dot after its
     * last separator.
     */
    private String fileBaseName(String path) {
        int index0 = path.lastIndexOf(File.separator);
        int index1 = path.lastIndexOf('.');
        String name = path.substring(index0+1, index1);
        name = name.replace(' ', '_');
        return name;
    }

    /**
     * Choses and opens the master model.
     * @param load true if the model must be set as the current project,
     *             false if the model must be open separately.
     */
    public ProjectManager openProject(boolean load) {
        // The static TpiCalculator state is reset before the chooser opens, even if the user
        // cancels it.
        TpiCalculator.reset();

        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xml");
        filter.setDescription("Open Master Model");
        chooser.setFileFilter(filter);

        String OPEN_DIR = ConfigStore.getString("OPEN_DIR");
        if (OPEN_DIR != null) lastDirectory = new File(OPEN_DIR);            
        chooser.setCurrentDirectory(lastDirectory);
        int returnVal = chooser.showOpenDialog(frame);

        if(returnVal == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            ConfigStore.putString("OPEN_DIR", lastDirectory.getPath());
            try {
                fileToLoad = chooser.getSelectedFile();
                // With load, the chosen master.xml becomes the frame's project and is remembered
                // as OPEN_PROJECT. Without it, the ProjectManager built with false is only
                // returned, and the frame is not touched. The result is null on cancel or out of
                // memory.
                if (load) {
                    ConfigStore.putString("OPEN_PROJECT", fileToLoad.toString());
                    ProjectManager project = new ProjectManager(frame, fileToLoad);
                    frame.setProject(project);
                    frame.thumbnails.setThumbnails(frame.getProject().getThumbnails());
                    return project;
                } else {
                    return new ProjectManager(frame, fileToLoad, false);
                }
            } catch (OutOfMemoryError e) {
                JOptionPane.showMessageDialog(frame, "Out of memory. Close and restart the application.");
            }
        }
        return null;
    }

    public void importSettings() {
        ProjectManager project = frame.getProject();
        if (project == null) {
            JOptionPane.showMessageDialog(frame, "You should open the project first");
            return;
        }
        // The source model is read from a separate .xmm file. Returning null means the user
        // cancelled or reading failed.
        MasterModel importFrom = chooseMasterModel(true);
        if (importFrom == null) return;

        // Settings go from importFrom into the open project's model, and the result is saved
        // before the project is dropped. openPreviousProject then reloads it from the saved state.
        ProjectManager.copyImageSettings(project.getMasterModel(), importFrom);
        project.save();
        frame.thumbnails.updateInfo();
        frame.setProject(null);
        frame.openPreviousProject();
    }

    private File vrmlFile, saveDir;

    public byte[] xmmBytes;

    public void importVRML() {
        // Same relative name as the temp file created below. XmmCropper and the plain read-back
        // both reopen it by this name in the working directory.
        String TEMP_XMM = "TEMP.XMM";
        ProgressPanel progressbar = frame.statusBar.getProgressbar();
        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("wrl");
        filter.setDescription("Open VRML97 Model");
        chooser.setFileFilter(filter);
        String OPEN_DIR = ConfigStore.getString("VRML_DIR");
        if (OPEN_DIR != null) lastDirectory = new File(OPEN_DIR);
        chooser.setCurrentDirectory(lastDirectory);
        int returnVal = chooser.showOpenDialog(frame);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // The current project is dropped as soon as a file is chosen, before the file is
            // validated.
            frame.setProject(null);
            lastDirectory = chooser.getCurrentDirectory();
            ConfigStore.putString("VRML_DIR", lastDirectory.getPath());
            try {
                fileToLoad = chooser.getSelectedFile();
                try {
                    // The file is rejected early if the converter's check fails. Parsing itself
                    // uses a separate stream.
                    if (!Vrml97Converter.isValidVRML97(new FileInputStream(fileToLoad))) {
                        JOptionPane.showMessageDialog(frame,
                            "This file is not a VRML-97 model",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    File tempFile = new File("TEMP.XMM");
                    // The intermediate model is removed when the JVM exits. It is not removed when
                    // this method returns.
                    tempFile.deleteOnExit();
                    FileOutputStream tempXMM = new FileOutputStream(tempFile);
                    progressbar.setText("Parsing VRML97 ...");
                    // The range is the file size in bytes. ProgressInputStream advances the bar as
                    // the converter reads, so the bar tracks parsing.
                    progressbar.setMinMax(null, 0, (int) fileToLoad.length());
                    Vrml97Converter converter =
                            new Vrml97Converter(new ProgressInputStream(new FileInputStream(fileToLoad),
                                    progressbar),
                                    new DataOutputStream(tempXMM),
                                    lastDirectory);

                    progressbar.reset();
                    // The dialog is given the converter before conversion starts. Cancelling it
                    // abandons the import before any conversion work.
                    ImportParamsDialog v = new ImportParamsDialog(frame, converter);

                    if (v.isCancelled()) return;
                    converter.setSource(vrmlDescription());

                    // A single adapter drives the same status bar, both for the material
                    // collection step and for the conversion.
                    ProgressAdapter progressAdapter = new ProgressAdapter(frame.statusBar.getProgressbar());
                    converter.
                            getMaterialsCollector().
                            setMeter("Collecting materials ...", progressAdapter);

                    converter.convert(progressAdapter);
                    // The temp stream is closed before anything reopens TEMP.XMM, so the read-back
                    // sees the complete output.
                    tempXMM.close();
                    if (converter.isCancelled()) {
                        frame.statusBar.getProgressbar().reset();
                        return;
                    }
                    // Converter errors do not stop the import by themselves. They are joined one
                    // per line into a Yes/No prompt, and only No aborts it.
                    Vector exceptionList = converter.getExceptionList();
                    if (exceptionList.size() > 0) {
                        String msg = "";
                        for (int j = 0; j < exceptionList.size(); j++) {
                            msg += (String) exceptionList.elementAt(j) + "\n";
                        }
                        msg += "Do you want to continue?";
                        int res = JOptionPane.showConfirmDialog(frame,
                                "Error occured while importing VRML97\n" + msg,
                                "Error",
                                JOptionPane.YES_NO_OPTION);
                        if (res == JOptionPane.NO_OPTION) {
                            frame.statusBar.getProgressbar().reset();
                            return;
                        }
                    }

                    // With preprocessing, XmmCropper builds a padded model from the temp file
                    // using the chosen parameters. Otherwise the temp file is read back unchanged.
                    if (v.preprocessCheckBox.isSelected()) {
                        xmmBytes = new XmmCropper(frame, TEMP_XMM, v.imagePreprocessorParams).createPaddedXMM();
                    } else {
                        FileInputStream inStream = new FileInputStream(TEMP_XMM);
                        // available() is used as the size of a local file, so one read fills the
                        // array with the whole temp model.
                        xmmBytes = new byte[inStream.available()];
                        inStream.read(xmmBytes);
                        inStream.close();
                    }
                    // Called with openInThread false, because this method already runs on
                    // ThreadRunner. The reload happens on this same thread.
                    if (xmmBytes != null) saveXMMandReopen(fileToLoad, xmmBytes, false);
                } catch(Exception e) {
                    e.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(frame,
                        "Errors occured while importing VRML97\n" + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            } catch (OutOfMemoryError e) {
                JOptionPane.showMessageDialog(frame, "Out of memory. Close and restart the application.");
                return;
            }
            // Reached after a finished import or a caught Exception. Early returns above skip it.
            progressbar.reset();
        }
    }

    /**
     * Reads only the first 1024 bytes, looking for a "MAX File: " header, and returns null on
     * IOException. For example, "MAX File: house.max, Date..." gives "house.max exported to" plus
     * the VRML file name. The name must be followed by a comma inside that buffer.
     */
    private String vrmlDescription() {
        try {
            FileInputStream input = new FileInputStream(fileToLoad);
            byte[] buffer = new byte[1024];
            input.read(buffer);
            input.close();
            String text = new String(buffer);
            int ind0 = text.indexOf("MAX File: ");
            if (ind0 == -1) return MaterialsCollector.fileName(fileToLoad.toString());
            // 10 is the length of "MAX File: ", so the text now starts at the name.
            text = text.substring( ind0 + 10 );
            int ind1 = text.indexOf(",");
            text = text.substring(0, ind1);
            return text + " exported to " + MaterialsCollector.fileName(fileToLoad.toString());
        } catch(IOException e) {
            return null;
        }
    }

    /** Choses the master model. */
    private MasterModel chooseMasterModel(boolean forImport) {
        // Import choosers start in IMPORT_DIR, falling back to VRML_DIR. Normal opens use
        // OPEN_DIR, and each case writes back only its own key.
        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xmm");
        filter.setDescription("Open Master Model");
        chooser.setFileFilter(filter);
        String OPEN_DIR;
        if (forImport) {
            OPEN_DIR = ConfigStore.getString("IMPORT_DIR");
            if (OPEN_DIR == null) OPEN_DIR = ConfigStore.getString("VRML_DIR");
        } else {
            OPEN_DIR = ConfigStore.getString("OPEN_DIR");
        }
        if (OPEN_DIR != null) lastDirectory = new File(OPEN_DIR);
        chooser.setCurrentDirectory(lastDirectory);
        int returnVal = chooser.showOpenDialog(frame);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            if (forImport) {
                ConfigStore.putString("IMPORT_DIR", lastDirectory.getPath());
            } else {
                ConfigStore.putString("OPEN_DIR", lastDirectory.getPath());
            }
        } else {
            return null;
        }

        // This local shadows the fileToLoad field, so choosing a model here leaves the pending
        // load path unchanged.
        File fileToLoad = chooser.getSelectedFile();
        if (!forImport) RecentFiles.put(fileToLoad.getAbsolutePath());
        MasterDataSource mds = new MasterDataSource(true);
        try {
            ProgressPanel progressbar = frame.statusBar.getProgressbar();
            progressbar.setText("Importing...");
            progressbar.setMinMax(null, 0, (int) fileToLoad.length());
            // The whole file is read into memory as a ZIP through the progress stream. The model
            // is then parsed from its MASTER.XML entry.
            mds.putZIP(new ProgressInputStream(new FileInputStream(fileToLoad.getAbsolutePath()), progressbar));
            MasterModel masterModel = MasterModel.openFromStream(mds, mds.getStream("MASTER.XML"), null);
            return masterModel;
        } catch ( FileNotFoundException e ) {
            JOptionPane.showMessageDialog(
                    frame,
                    "File not found " + fileToLoad.getAbsolutePath(),
                    "IO Error",
                    JOptionPane.ERROR_MESSAGE );
            System.out.println( "File not found " + fileToLoad.getAbsolutePath() );
            return null;
        } catch ( Exception e ) {
            // Any other failure is only printed, and the method returns null as for cancel.
            e.printStackTrace( System.err );
        }
        return null;
    }

    /**
     * Same as saveXMMandReopen, except the reload is started on ThreadRunner and not run inline.
     */
    private void saveXMMAndOpenInThread(File vrmlFile, byte[] xmmBytes) {
        saveXMMandReopen(vrmlFile, xmmBytes, true);
    }

    /**
     * These fields carry results out of the invokeAndWait Runnable, which cannot assign the
     * caller's locals.
     */
    private int saveResult;
    private String savePath;
    private JFileChooser chooser;

    public void saveXMMandReopen(File vrml, byte[] xmmBytes, final boolean openInThread) {
        vrmlFile = vrml;
        try {
            // The chooser is shown on the event-dispatch thread, and the calling worker thread
            // blocks until it closes. This method therefore must not be called from the
            // event-dispatch thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    chooser = new JFileChooser();
                    ExtensionFileFilter filter = new ExtensionFileFilter();
                    filter.addExtension("xmm");
                    filter.setDescription("XMM Master Model");
                    chooser.setFileFilter(filter);
                    String SAVE_DIR = ConfigStore.getString("SAVE_DIR");
                    // Start directory: stored SAVE_DIR, else a saveDir already set, else VRML_DIR,
                    // else OPEN_DIR.
                    if (SAVE_DIR != null) saveDir = new File(SAVE_DIR);
                    if (saveDir == null) {
                        if (ConfigStore.getString("VRML_DIR") != null) {
                            saveDir = new File(ConfigStore.getString("VRML_DIR"));
                        } else {
                            saveDir = new File(ConfigStore.getString("OPEN_DIR"));
                        }                            
                    }

                    chooser.setCurrentDirectory(saveDir);
                    savePath = vrmlFile.toString();
                    // The suggestion swaps the last four characters of the source path. For
                    // example, "house.wrl" is offered as "house.xmm".
                    savePath = savePath.substring(0, savePath.length()-4) + ".xmm";
                    chooser.setSelectedFile(new File(savePath));
                    saveResult = chooser.showSaveDialog(frame);
                }
            });
        } catch(Exception e) {
            e.printStackTrace(System.out);
            return;
        }
        if(saveResult == JFileChooser.CANCEL_OPTION) return;
        if(saveResult == JFileChooser.APPROVE_OPTION) {
            // Zero equals YES_OPTION, so a new file is written without a question. An existing
            // file needs Yes, and No returns before anything is written.
            int response = 0;
            saveDir = chooser.getCurrentDirectory();
            ConfigStore.putString("SAVE_DIR", saveDir.getPath());
            if (chooser.getSelectedFile().exists()) response =
                JOptionPane.showConfirmDialog(frame, "File exists. Do you want to rewrite it?", "File exists", JOptionPane.YES_NO_OPTION);
            if(response == JOptionPane.NO_OPTION) return;
            if(response == JOptionPane.YES_OPTION) {
                try {
                    // 10 × 1048576 = 10,485,760 bytes per write, and also the buffer size. For
                    // example, a 25 MiB array is written as 10, 10 and 5 MiB, moving the bar after
                    // each write. An empty array makes one zero-length write and stops.
                    int chunk = 10 * 1048576; // ~Write 10Mb at once.
                    savePath = chooser.getSelectedFile().toString();
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(savePath), chunk);
                    int len = xmmBytes.length;
                    int written = 0;
                    ProgressPanel progressbar = frame.statusBar.getProgressbar();
                    progressbar.setText("Saving ...");
                    progressbar.setMinMax(null, 0, len);
                    do {
                        chunk = Math.min(chunk, len - written);
                        out.write(xmmBytes, written, chunk);
                        written += chunk;
                        progressbar.setValue(written);
                    } while (written < len);
                    out.close();
                    progressbar.reset();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(frame,
                            "IO Error while writing file " + savePath,
                            "IO Error",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            try {
                // The saved .xmm becomes the file that loadNewProject unpacks, so the converted or
                // cropped model opens as the new project.
                fileToLoad = new File(savePath);
                if (openInThread) {
                    new ThreadRunner(this, "loadNewProject", 0, frame);                    
                } else {
                    loadNewProject();
                }
            } catch (OutOfMemoryError e) {
                JOptionPane.showMessageDialog(frame, "Out of memory. Close and restart the application.");
            }
        }
    }

    /**
     * Loads and displays the current image in the new texture pane.
     */
    public synchronized void load() {
        // The loader is chosen by the case-insensitive extension of fileToLoad. Only jpg, png and
        // bmp produce an image.
        try {
            
        String filename = fileToLoad.toString();
        String extension = filename.substring(filename.lastIndexOf('.') + 1);
        Image image = null;

        // Choose the way to load appropriate image type.
        if (extension.equalsIgnoreCase("JPG") || extension.equalsIgnoreCase("PNG")) image = loadJPG_PNG(filename);
        if (extension.equalsIgnoreCase("BMP")) image = new BmpImage(new File(filename)).load();

        setTextureFromImage(image, filename);

        // Releases the decoded source once its pixels are copied into the new texture, then
        // restores the cursor.
        image.flush();
        image = null;
        frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } catch (OutOfMemoryError e) {
            JOptionPane.showMessageDialog(frame, "Out of memory. Close and restart the application.");
        }
    }


    public static Image loadJPG_PNG(String filename) {
        // Toolkit decodes asynchronously. The wait of up to 300000 ms (five minutes) lets width,
        // height and pixels be read right after this returns.
        Image image = Toolkit.getDefaultToolkit().createImage(filename);

        // Wait until the image pixels are loaded.
        ImageWaiter.waitForPixels(image, 300000L);
        return image;
    }

    private void setTextureFromImage(Image image, String filename) {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // One ARGB int per pixel in row order, with scan width w. For example, a 4×3 image uses 12
        // ints.
        int[] pix = new int[w * h];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pix, 0, w);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            // An interrupted grab leaves the current texture unchanged.
            System.err.println("interrupted waiting for pixels!");
            return;
        }

        // Copying into TYPE_3BYTE_BGR drops the alpha channel of the grabbed pixels.
        BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        bimage.setRGB(0, 0, w, h, pix, 0, w);
        
        // Fill new texture and display it.
        frame.setCurrentTexture(filename, bimage);
    }
    
    /**
     * The file is looked up in the project directory and opened in the browser as a file: URL.
     * With no project open, nothing happens.
     */
    private void openFileInBrowser(String fileName) {
        ProjectManager project = frame.getProject();
        if (project == null) return;
        String dir = project.getProjectDir();
        if (new File(dir, fileName).exists()) {
            try {
                BrowserLauncher.openURL((new File(dir, fileName)).toURL().toString());
            } catch(Exception e) {
                e.printStackTrace(System.out);
            }
        } else {
            JOptionPane.showMessageDialog(frame, "File not found", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openUrl(String url) {
        try {
            // Browser failures are only printed. The user gets no dialog.
            BrowserLauncher.openURL(url);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    public void cropImages() {
        ProjectManager project = frame.getProject();
        if (project != null) {
            // Runs on ThreadRunner. Zero uncropped images ends with a notice, before any save or
            // reload.
            int uncropped = project.getMasterModel().getImages().uncroppedCount();
            if (uncropped == 0) {
                JOptionPane.showMessageDialog(frame, "There are no uncropped images in the model");
                return;
            }
            int res = JOptionPane.showConfirmDialog(frame,
                    "There are " + uncropped + " uncropped images in the model.\n" +
                    "Image cropping will include saving the model, cropping images and re-opening the model.\n" +
                    "Do you want to continue?",
                    "Continue?",
                    JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.NO_OPTION) return;

            // The model must be saved first, because the crop reads the project's .xmm file from
            // disk.
            if (project.checkIfSaved() == JOptionPane.CANCEL_OPTION) return;
            String refFileName = project.getXMMFileName();

            try {
                // Passing null parameters runs XmmCropper without the import preprocessing
                // options. The padded bytes are then saved and reopened inline on this worker
                // thread.
                byte[] xmmBytes = new XmmCropper(frame, refFileName, null).createPaddedXMM();
                if (xmmBytes != null) saveXMMandReopen(new File(refFileName), xmmBytes, false);
            } catch(Exception e) {
                e.printStackTrace(System.out);
                JOptionPane.showMessageDialog(frame,
                        "Errors occured while cropping images\n" + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

    }

    /**
     * Exits the application.
     */
    public void exit () {
        // Save the currently viewed set of thumbnails.
        frame.thumbnails.saveViewport();
        // Save current tpi-based and scale-based modes.
        ConfigStore.putBoolean("TPI_BASED", frame.menus.tpiBased.isSelected());
        // The toggles are only put into the store here. They reach disk only through a later
        // ConfigStore.save, which the first cancel path below skips.
        ConfigStore.putBoolean("SCALE_BASED", frame.menus.scaleBased.isSelected());
        ConfigStore.putBoolean("IGNORE_ALPHA", frame.menus.ignoreAlpha.isSelected());
        ConfigStore.putBoolean("VIEW_COEFS", frame.menus.viewCoefs.isSelected());
        ConfigStore.putBoolean("CLOSE_ON_EXIT", frame.menus.closeOnExit.isSelected());

        if(frame.getProject() != null) {
            ImageCompressionPane currentTexture = frame.getCurrentTexture();
            if (currentTexture != null) {
                int response = currentTexture.checkIfApplied("closing the application");
                if (response == JOptionPane.CANCEL_OPTION) {
                    // DO_NOTHING_ON_CLOSE keeps the window open when this was reached through a
                    // window close.
                    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    return;
                }                
            }
            int response = frame.getProject().checkIfSaved();
            // The configuration is saved before the cancel check, so the stored toggles persist
            // even when exiting is refused at this prompt.
            ConfigStore.save();
            if(response == JOptionPane.CANCEL_OPTION) {
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                return;
            } else if (frame.menus.closeOnExit.isSelected()) {
                // Close-on-exit closes the project without asking. This clears the stored
                // OPEN_PROJECT and saves the config once more before the JVM stops.
                doCloseProject(false);
            }
        } else {
            ConfigStore.save();            
        }
        System.exit(0);
    }

    /**
     * Shows the fixed about text with the runtime description appended on a new line.
     */
    private void showAbout () {
        JOptionPane.showMessageDialog(
                frame,
                TextureConstants.ABOUT_TEXT + "\nJava VM: " + TextureConstants.RUN_TIME_ENV,
                "About vSpace Texture",
                JOptionPane.INFORMATION_MESSAGE );
    }
}
