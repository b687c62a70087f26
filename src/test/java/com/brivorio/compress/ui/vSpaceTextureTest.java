/*
 * Drives the vSpaceTexture frame through its menu handler, panes and dialogs as user actions
 * would, and checks the opened project, the saved master.xml and the built files. One frame serves
 * the whole class: start points the TextureConstants folders at a temp directory, installs the
 * applet there and builds the frame; stop disposes it, removes a vSpaceTexture.cfg this run
 * created and deletes the folder. Each test opens its own freshly zipped model through openModel
 * and waits on isBackgroundThreadActive, so tests share the frame but not their models. Jobs that
 * may show message boxes run through runClosingMessages, which runs them on a helper thread while
 * the event thread answers each option pane, so a modal box cannot stall a test.
 */
package com.brivorio.compress.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brivorio.formats.vrml97.Vrml97Converter;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ROIModel;
import com.cytania.reader.ReadersTest;

/**
 * vSpace Texture's jobs as its menus start them (runs under Xvfb).
 * The program keeps its projects and applet files in folders named by TextureConstants; they point to a temp folder here.
 */
public class vSpaceTextureTest {

    /**
     * Root of every file the tests write; deleted in stop.
     */
    private static File tmp;
    /**
     * Records whether the cfg file existed before the run, so stop deletes it only if this run
     * created it.
     */
    private static boolean cfgExisted;
    /**
     * The one frame every test drives; also stored as vSpaceTexture.instance.
     */
    private static vSpaceTexture frame;

    /**
     * Two objects with different materials and textures, so an opened project shows two
     * thumbnails; openModel renames wood.png by plain text replacement.
     */
    private static final String MASTER =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<master xmlns=\"http://brivorio.com/master/1.0/\">\n" +
        " <materials>\n" +
        "  <material id=\"mat1\" desc=\"Tex\" color=\"ff0000\" image=\"tex.png\" light=\"phong\"/>\n" +
        "  <material id=\"mat2\" desc=\"Wood\" color=\"00ff00\" image=\"wood.png\" light=\"phong\"/>\n" +
        " </materials>\n" +
        " <objects>\n" +
        "  <object id=\"obj1\" desc=\"Quad\"><position x=\"0\" y=\"0\" z=\"0\"/><mesh>\n" +
        "   <verts><v x=\"-1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"1\" z=\"0\"/><v x=\"-1\" y=\"1\" z=\"0\"/></verts>\n" +
        "   <maps><m u=\"0\" v=\"0\"/><m u=\"1\" v=\"0\"/><m u=\"1\" v=\"1\"/><m u=\"0\" v=\"1\"/></maps>\n" +
        "   <faces><group material=\"mat1\" count=\"2\" s=\"1\">\n" +
        "    <f v1=\"0\" v2=\"1\" v3=\"2\" m1=\"0\" m2=\"1\" m3=\"2\"/><f v1=\"0\" v2=\"2\" v3=\"3\" m1=\"0\" m2=\"2\" m3=\"3\"/>\n" +
        "   </group></faces></mesh></object>\n" +
        "  <object id=\"obj2\" desc=\"Tri\"><position x=\"2\" y=\"0\" z=\"0\"/><mesh>\n" +
        "   <verts><v x=\"-1\" y=\"-1\" z=\"0.5\"/><v x=\"1\" y=\"-1\" z=\"0.5\"/><v x=\"0\" y=\"1\" z=\"0.5\"/></verts>\n" +
        "   <maps><m u=\"0\" v=\"0\"/><m u=\"1\" v=\"0\"/><m u=\"0.5\" v=\"1\"/></maps>\n" +
        "   <faces><group material=\"mat2\" count=\"1\" s=\"1\"><f v1=\"0\" v2=\"1\" v3=\"2\" m1=\"0\" m2=\"1\" m3=\"2\"/></group></faces>\n" +
        "  </mesh></object>\n" +
        " </objects>\n" +
        "</master>\n";

    @BeforeClass
    public static void start() throws Exception {
        // Checked before the frame is built, since the frame may write that file.
        cfgExisted = new File("vSpaceTexture.cfg").exists();
        tmp = Files.createTempDirectory("vstexture").toFile();
        // Set before installApplet and before the frame exists, so project and applet files land
        // under tmp.
        TextureConstants.PROJECTS_DIR = new File(tmp, "Project").getPath();
        TextureConstants.APPLET_DIR = new File(tmp, "Applet").getPath();
        TextureConstants.IS_LICENSED = true;                  // as vSpaceTexture.main sets it
        vSpaceTexture.installApplet(TextureConstants.APPLET_DIR);
        // Built on the event thread; the wait lets its start-up background work finish before any
        // test runs.
        SwingUtilities.invokeAndWait(() -> frame = vSpaceTexture.instance = new vSpaceTexture(null));
        while (frame.isBackgroundThreadActive()) Thread.sleep(50);
    }

    @AfterClass
    public static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        // Leaves a cfg that existed before the run.
        if (!cfgExisted) new File("vSpaceTexture.cfg").delete();
        deleteAll(tmp);
    }

    /** File ▸ Open Recent on a fresh two-texture model, through the menu handler as the menu calls it. */
    private static File openModel(String name) throws Exception {
        // The second texture is a 32-pixel blue PNG under its usual name.
        return openModel(name, "wood.png", png(32, Color.blue));
    }

    /** As above, with the second texture under another name. */
    private static File openModel(String name, String wood, byte[] woodData) throws Exception {
        File xmm = new File(tmp, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xmm));
        // Both the material's image name and the zip entry use the given name.
        put(zip, "master.xml", MASTER.replace("wood.png", wood).getBytes("UTF-8"));
        put(zip, "tex.png", png(64, Color.red));
        put(zip, wood, woodData);
        zip.close();
        // Clearing the changed flag stops the open from asking to save the previous project, a
        // question nobody would answer.
        if (frame.getProject() != null) frame.getProject().setChanged(false);   // no "Save?" question between tests
        frame.menus.getMenuHandler().openRecentProject(xmm.getPath(), false);
        while (frame.isBackgroundThreadActive()) Thread.sleep(50);
        return xmm;
    }

    /** The Photoshop texture is turned into wood.png on open; File > Save keeps it in the XMM. */
    @Test
    public void openShowsOneThumbnailPerTextureAndSaveKeepsTheConvertedOne() throws Exception {
        // The second texture is given as a 3x2 PSD named wood.psd.
        File xmm = openModel("open.xmm", "wood.psd", ReadersTest.psd(3, 2, new int[] {0xff, 0xff, 0xff, 0xff, 0xff, 0xff}, true));
        ProjectManager project = frame.getProject();
        assertNotNull(project);
        // Thumbnails list the converted wood.png, not wood.psd.
        assertEquals("[tex.png, wood.png]", Arrays.toString(project.getThumbnails().getImageNames()));
        assertTrue(frame.getTitle().contains(xmm.getName()));
        assertEquals(2, frame.getProject().getMasterModel().getImages().getImages().size());

        // Save shows a message box, so it runs through runClosingMessages.
        runClosingMessages(() -> frame.getProject().saveMasterXML());
        // Reopening the same file shows what the save wrote.
        frame.menus.getMenuHandler().openRecentProject(xmm.getPath(), false);
        waitIdle();
        assertEquals("[tex.png, wood.png]", Arrays.toString(frame.getProject().getThumbnails().getImageNames()));
        BufferedImage wood = ImageIO.read(new File(frame.getProject().getProjectDir(), "wood.png"));
        // Reads the converted texture from the project folder; the sampled pixel must be blue.
        assertEquals(Color.blue.getRGB(), wood.getRGB(2, 1));
    }

    @Test
    public void jpegSettingAppliedInThePaneIsSavedIntoTheModel() throws Exception {
        openModel("jpeg.xmm");
        // The click makes tex.png the current pane.
        frame.thumbnails.click("tex.png", null);
        ImageCompressionPane pane = frame.getCurrentTexture();
        assertEquals("tex.png", pane.getName());
        // The slider's 55 must appear in the saved XML as quality 55.0.
        pane.jpegPanel.qualitySlider.setValue(55);
        pane.jpegPanel.compress();
        pane.jpegPanel.saveToMasterModel();           // the JPEG tab's Apply button

        ImageModel image = frame.getProject().getMasterModel().getImages().getImage("tex.png");
        assertEquals("jpeg", image.getWebModel().getCompressionType());
        // master.xml is read without File > Save, so Apply must have written the file itself.
        String saved = new String(Files.readAllBytes(new File(frame.getProject().getProjectDir(), "master.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("compression-type=\"jpeg\""));
        assertTrue(saved, saved.contains("quality=\"55.0\""));
    }

    @Test
    public void losslessSettingsReloadedAndAppliedKeepTheAlphaFlag() throws Exception {
        openModel("lossless.xmm");
        frame.thumbnails.click("tex.png", null);
        ImageCompressionPane pane = frame.getCurrentTexture();
        // Both calls run on the event thread in one step: the pane reloads from the model, then
        // applies back.
        SwingUtilities.invokeAndWait(() -> {
            pane.losslessPanel.getValuesFromMasterModel();
            pane.losslessPanel.applyValuesToModel();                       // the Lossless tab's Apply
        });
        ImageModel image = frame.getProject().getMasterModel().getImages().getImage("tex.png");
        assertEquals("lossless", image.getWebModel().getCompressionType());
        // tex.png is an opaque RGB PNG, so alpha must stay off.
        assertFalse(image.getWebModel().getUseAlpha());
    }

    @Test
    public void buildWritesWebJarWhoseTexturesDecode() throws Exception {
        openModel("build.xmm");
        frame.thumbnails.click("tex.png", null);
        // tex.png gets a JPEG setting before the build.
        frame.getCurrentTexture().jpegPanel.compress();
        frame.getCurrentTexture().jpegPanel.saveToMasterModel();
        BuildDialog[] dialog = new BuildDialog[1];
        // false builds the web model; the composite test passes true for Build HD.
        SwingUtilities.invokeAndWait(() -> dialog[0] = new BuildDialog(frame, false));
        // the report at the end of a build asks a browser to show it; none here, so its message is closed
        List<String> messages = runClosingMessages(() -> dialog[0].rebuild(false));
        SwingUtilities.invokeAndWait(() -> dialog[0].dispose());

        // build.jar goes into the project's web model folder, next to the test page that must name
        // it.
        File web = new File(frame.getProject().getWebModelDir());
        File jar = new File(web, "build.jar");
        assertTrue(messages.toString(), jar.isFile());
        String page = new String(Files.readAllBytes(new File(web, TextureConstants.TEST_HTML).toPath()), "UTF-8");
        assertTrue(page, page.contains("build.jar") && page.contains("customizeModel={"));

        List<String> names = new ArrayList<>();
        BufferedImage tex = null;
        // Each entry of the built JAR is opened as a nested zip; an entry whose bytes yield no zip
        // entries adds no names.
        ZipInputStream outer = new ZipInputStream(new FileInputStream(jar));
        for (ZipEntry e; (e = outer.getNextEntry()) != null;) {
            ZipInputStream inner = new ZipInputStream(new ByteArrayInputStream(outer.readAllBytes()));
            for (ZipEntry i; (i = inner.getNextEntry()) != null;) {
                byte[] data = inner.readAllBytes();
                names.add(i.getName());
                // The last inner entry whose lower-cased name contains "tex." is decoded and must
                // be 64 wide like the source.
                if (i.getName().toLowerCase().contains("tex.")) tex = ImageIO.read(new ByteArrayInputStream(data));
            }
        }
        outer.close();
        assertTrue(names.toString(), names.contains("master.txt"));
        assertNotNull(names.toString(), tex);
        assertEquals(64, tex.getWidth());
    }

    @Test
    public void openingAFileThatIsNoXmmReportsAndOpensNothing() throws Exception {
        // No project is open, so the open asks no save question.
        frame.setProject(null);
        File bad = new File(tmp, "bad.xmm");
        Files.write(bad.toPath(), "not a model".getBytes());
        List<String> messages = runClosingMessages(
            () -> frame.menus.getMenuHandler().openRecentProject(bad.getPath(), false));
        // Exactly one message box, with this text, is shown.
        assertEquals("[Error on loading MASTER.XML file]", messages.toString());
        assertNull(frame.getProject());
        // After the failed open the File menu is enabled again.
        assertTrue(frame.menus.file.isEnabled());                               // File > Open can be used again
    }


    @Test
    public void compositeOfTwoTexturesIsSavedInTheModelAndDeletedAgain() throws Exception {
        openModel("composite.xmm");
        BuildDialog[] hd = new BuildDialog[1];                                  // Build HD first: its composites lift the size limit
        SwingUtilities.invokeAndWait(() -> hd[0] = new BuildDialog(frame, true));
        // The HD build's message boxes are closed as they appear.
        runClosingMessages(() -> hd[0].rebuild(false));
        SwingUtilities.invokeAndWait(() -> hd[0].dispose());
        // "atlas" is typed into the name prompt, so the composite becomes atlas.png.
        runClosingMessages("atlas", () -> menu("New Composite Image"));          // answers the name prompt
        assertTrue(frame.getCurrentTexture().isComposite());
        for (String name : new String[] {"tex.png", "wood.png"}) {              // a click on a thumbnail adds it
            ThumbnailPanel thumb = thumbnail(name);
            // Each click runs on a helper thread and waits for background work, so any boxes it
            // raises are closed.
            runClosingMessages(() -> { thumb.actionPerformed(null); waitIdle(); });
        }
        // Both textures are now primary images of the composite.
        assertEquals(2, frame.getCurrentTexture().getComposite().getPrimaryImagesCount());
        String saved = masterXml();
        assertTrue(saved, saved.contains("<image image=\"atlas.png\" type=\"composite\""));
        assertTrue(saved, saved.contains("<subimage image=\"tex.png\"") && saved.contains("<subimage image=\"wood.png\""));
        BufferedImage atlas = ImageIO.read(new File(frame.getProject().getProjectDir(), "atlas.png"));
        assertEquals(64, atlas.getWidth());                                      // both scaled to one tile, side by side
        assertEquals(32, atlas.getHeight());
        // In a 32-pixel tile the white bar that png draws covers rows 8 to 11, so row 30 shows the
        // fill colours: red from tex.png at the left, blue from wood.png at the right.
        assertEquals(Color.red.getRGB(), atlas.getRGB(2, 30));
        assertEquals(Color.blue.getRGB(), atlas.getRGB(61, 30));

        List<String> asked = runClosingMessages(() -> menu("Delete Composite Image"));   // answered Yes
        // The first box must be the confirmation; afterwards the composite is gone from the
        // project and the XML, and both thumbnails must be visible.
        assertTrue(asked.toString(), asked.get(0).contains("delete permanently composite image atlas.png"));
        assertFalse(frame.getProject().isComposite("atlas.png"));
        assertFalse(masterXml().contains("atlas.png"));
        assertTrue(thumbnail("tex.png").isVisible() && thumbnail("wood.png").isVisible());
    }

    @Test
    public void roiAddedIsSavedAndReloads() throws Exception {
        File xmm = openModel("roi.xmm");
        frame.thumbnails.click("tex.png", null);
        waitIdle();
        // The Rectangle command starts drawing a rectangle ROI.
        menu("Rectangle");                                                      // ROI > Add > Rectangle
        ImageScrollPane pane = frame.getCurrentTexture().getOriginalScrollPane();
        SwingUtilities.invokeAndWait(() -> {
            int x = pane.getWidth() / 2, y = pane.getHeight() / 2;              // the 64x64 image is centred
            // Press, drag, release are dispatched in order on the event thread; the drag spans 16
            // pixels across and 32 down.
            mouse(pane, MouseEvent.MOUSE_PRESSED, x - 16, y - 16);
            mouse(pane, MouseEvent.MOUSE_DRAGGED, x, y + 16);
            mouse(pane, MouseEvent.MOUSE_RELEASED, x, y + 16);
        });
        assertFalse(pane.getROIList().isEmpty());
        // Compress and Apply put the ROI into the wavelet settings before saving.
        frame.getCurrentTexture().waveletPanel.rescaleCompress();               // the Wavelet tab's Compress, then Apply
        frame.getCurrentTexture().waveletPanel.saveToMasterModel();
        runClosingMessages(() -> frame.getProject().saveMasterXML());           // File > Save; "saved" message closed
        frame.menus.getMenuHandler().openRecentProject(xmm.getPath(), false);
        waitIdle();
        ImageModel image = frame.getProject().getMasterModel().getImages().getImage("tex.png");
        // The ROI list comes from the reopened model's wavelet settings.
        List<?> rois = image.getWebModel().getWaveletCompressionModel().getROIsModel().getROIs();
        assertEquals(1, rois.size());
        ROIModel roi = (ROIModel) rois.get(0);
        assertEquals("rect", roi.getType());
        // 16 / 64 = 0.25 of the width and 32 / 64 = 0.5 of the height; 0.05 allows for the
        // screen-to-image mapping.
        assertEquals(0.25f, roi.getWidth(), 0.05f);
        assertEquals(0.5f, roi.getHeight(), 0.05f);
    }

    @Test
    public void importVrmlListsTheModelsMaterialsInTheParamsDialog() throws Exception {
        File wrl = new File(tmp, "scene.wrl");
        // Brick has a texture, tex.png; Paint has only diffuse colour 0 0 1.
        Files.write(wrl.toPath(), ("#VRML V2.0 utf8\n"
            + "Shape { appearance Appearance { material DEF Brick Material { diffuseColor 1 0 0 } texture ImageTexture { url \"tex.png\" } }\n"
            + " geometry IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0 ] } coordIndex [ 0 1 2 -1 ]\n"
            + "  texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1 ] } texCoordIndex [ 0 1 2 -1 ] } }\n"
            + "Shape { appearance Appearance { material DEF Paint Material { diffuseColor 0 0 1 } }\n"
            + " geometry IndexedFaceSet { coord Coordinate { point [ 0 0 1, 1 0 1, 0 1 1 ] } coordIndex [ 0 1 2 -1 ] } }\n").getBytes("UTF-8"));
        // tex.png goes beside the .wrl in tmp, the folder handed to the converter.
        Files.write(new File(tmp, "tex.png").toPath(), png(16, Color.red));
        assertTrue(Vrml97Converter.isValidVRML97(new FileInputStream(wrl)));     // as File > Import VRML97 Model
        // Converter output goes to a discarded buffer; only the dialog's list is checked.
        Vrml97Converter converter = new Vrml97Converter(new FileInputStream(wrl), new ByteArrayOutputStream(), tmp);
        ImportParamsDialog[] dialog = new ImportParamsDialog[1];
        // The dialog is modal and its constructor returns only on OK, so it is built on a helper
        // thread.
        Thread t = new Thread(() -> dialog[0] = new ImportParamsDialog(frame, converter));   // modal: returns on OK
        t.start();
        List<String> listed = new ArrayList<>();
        // Each round, on the event thread, a showing import dialog has every JList row read once
        // (guarded by listed.isEmpty()) and its OK button clicked.
        while (t.isAlive()) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof ImportParamsDialog && w.isShowing() && listed.isEmpty()) {
                        for (Component c : all((Container) w)) {
                            if (c instanceof JList) for (int i = 0; i < ((JList<?>) c).getModel().getSize(); i++)
                                listed.add(String.valueOf(((JList<?>) c).getModel().getElementAt(i)));
                        }
                        for (Component c : all((Container) w))
                            if (c instanceof JButton && "OK".equals(((JButton) c).getText())) ((JButton) c).doClick();
                    }
            });
            t.join(100);
        }
        assertFalse(dialog[0].isCancelled());
        // Each row is the material name, two spaces, then the texture name or the colour as
        // #rrggbb; diffuse 0 0 1 gives #0000ff.
        assertEquals("[Brick  tex.png, Paint  #0000ff]", listed.toString());   // textured, and solid colour
        SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
    }

    // --- helpers ---

    /** Runs the job on its own thread; closes each message box it shows and returns their texts. */
    private static List<String> runClosingMessages(Runnable job) throws Exception {
        // No text input: prompts get null.
        return runClosingMessages(null, job);
    }

    /** As above; questions are answered Yes/OK, and a prompt for text gets {@code input}. */
    private static List<String> runClosingMessages(String input, Runnable job) throws Exception {
        List<String> messages = new ArrayList<>();
        // The job runs off the event thread, so its modal boxes leave the event thread free to
        // close them.
        Thread t = new Thread(job);
        t.start();
        while (t.isAlive()) {
            SwingUtilities.invokeAndWait(() -> {
                // a modal dialog shown off the EDT is visible before its thread waits in it; closed earlier, that thread never wakes
                boolean waiting = t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING;
                for (Window w : Window.getWindows()) {
                    if (waiting && w instanceof JDialog && w.isShowing()
                            && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane op = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        messages.add(String.valueOf(op.getMessage()));
                        // Text prompts get input before the box is closed.
                        if (op.getWantsInput()) op.setInputValue(input);
                        // Plain message boxes get OK, questions Yes; the value is set before
                        // dispose so the waiting call returns that answer.
                        op.setValue(op.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : JOptionPane.YES_OPTION);
                        w.dispose();
                    }
                }
            });
            // The windows are checked every 100 ms until the job's thread ends.
            t.join(100);
        }
        return messages;
    }

    private static void menu(String command) {
        // The command string is dispatched as if from a menu item, synchronously on the calling
        // thread.
        frame.menus.getMenuHandler().actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command));
    }

    private static void waitIdle() {
        // Sleeps once before checking, so work queued just before the call has time to start.
        try { do Thread.sleep(50); while (frame.isBackgroundThreadActive()); } catch (InterruptedException e) { }
    }

    private static String masterXml() throws Exception {
        return new String(Files.readAllBytes(new File(frame.getProject().getProjectDir(), "master.xml").toPath()), "UTF-8");
    }

    private static ThumbnailPanel thumbnail(String name) {
        // First ThumbnailPanel with this text in the content pane tree, or null.
        for (Component c : all(frame.getContentPane()))
            if (c instanceof ThumbnailPanel && name.equals(((ThumbnailPanel) c).getText())) return (ThumbnailPanel) c;
        return null;
    }

    /**
     * Depth-first list of all descendants, not just direct children.
     */
    private static List<Component> all(Container parent) {
        List<Component> list = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            list.add(c);
            if (c instanceof Container) list.addAll(all((Container) c));
        }
        return list;
    }

    private static void mouse(Component c, int id, int x, int y) {
        // Button 1 held down, click count 1, timestamped now.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * A square of c with a white bar at (size/4, size/4), size/2 wide and size/8 high; for 32 that
     * is x 8 to 23, rows 8 to 11.
     */
    private static byte[] png(int size, Color c) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.white);
        g.fillRect(size / 4, size / 4, size / 2, size / 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void deleteAll(File f) {
        // Children first, since File.delete cannot remove a folder that still has contents.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }
}
