/*
 * Runs the application's menu jobs (open, import, delete with undo and redo, properties, save,
 * close and new, template, about, a bad file, VRML and XMM import, JavaScript write-back) in name
 * order on one shared window. Each test starts from the document the previous one left in
 * project.currentPDF. Dialog and file-chooser answers are queued on a single answer thread, where
 * each waits for its window, acts on the event thread and then lets the next one run. menu posts
 * the job without blocking, so the test thread stays free to poll results with waitFor while the
 * job's modal dialogs run. After each test the queue must be empty, so no answer leaks into the
 * next test.
 */
package com.brivorio.formats.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivorio.i18n.Translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Live 3D PDF's menu jobs on one window, started as My3DPDF.main starts it on
 * Mac OS X (QuickTime view) and run in its trial: the licence prompt is cancelled.
 * Dialogs are answered the way a user would; file choosers hand back the test's files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class My3DPDFTest {

	/**
	 * A class rule, because files made in one test, such as brochure.pdf, are used by later tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Relative to the working directory; cfgExisted is recorded so stop deletes the file only when
	 * this run created it.
	 */
	static final File CFG = new File("StrataLive3Dpdf.cfg");
	static boolean cfgExisted;
	static My3DPDF frame;
	static ProjectController project;
	static File doc;

	@BeforeClass
	public static void start() throws Exception {
		cfgExisted = CFG.exists();
		// Set before the frame is built, so construction takes the Mac branches.
		My3DPDF.isRunningOnMAC = true;
		My3DPDF.isRunningOnMAC_TigerOrLater = true;
		doc = tmp.newFile("brochure.pdf");
		writeTwoPagePdf(doc);
		Settings.putBoolean(CheckboxPanel.prop, true); // no quick start page
		Settings.putBoolean("AUTO_START_READER", false);
		// This is queued first, so it is the first answer given, before any test's answers.
		click(Translator.get(null, "licenseTtl"), Translator.get(null, "cancel")); // licence prompt: trial
		My3DPDF.this_My3DPDF = frame = new My3DPDF();
		frame.init(null);
		project = frame.getProject();
	}

	/** The user's answers to the dialogs and file choosers of one test, given one after the other in the order asked for. */
	static ExecutorService answers = newAnswers();

	/**
	 * The thread is a daemon, so an answer still waiting for a dialog cannot keep the JVM running
	 * after the tests.
	 */
	static ExecutorService newAnswers() {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
	}

	@Before
	public void noDialogIsOpen() {
		// A dialog still showing would be matched by this test's answers by title, so the test
		// fails at once instead.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing()) throw new AssertionError("left open: " + ((Dialog) w).getTitle());
	}

	/** Every answer of a test must have been asked for; none is carried into the next test. */
	@After
	public void allAnswersWereUsed() throws InterruptedException {
		// The new queue is swapped in first so later answers go to it; shutdown lets the queued
		// tasks finish, and false after 2 s means one is still polling for a window that never
		// showed; shutdownNow then interrupts it.
		ExecutorService given = answers;
		answers = newAnswers();
		given.shutdown();
		boolean used = given.awaitTermination(2, TimeUnit.SECONDS);
		given.shutdownNow();
		assertTrue("an answer was never asked for", used);
	}

	@AfterClass
	public static void stop() {
		if (frame != null) {
			// The viewer is released before the window is disposed.
			frame.acrobatPanel.release();
			frame.dispose();
		}
		if (!cfgExisted) CFG.delete();
	}

	@Test
	public void a_openShowsThePages() throws Exception {
		choose(project.openChooser, doc);
		menu(Constants.OPEN);
		// The page count of 2 matches writeTwoPagePdf; viewed alone could be true before the
		// incremental update data is ready.
		waitFor(() -> viewed() && frame.acrobatPanel.getIncrementalUpdate() != null && frame.acrobatPanel.getNumberOfPages() == 2);
		assertEquals(doc, project.currentPDF);
	}

	@Test
	public void b_importExactPutsTheAnnotationOnThePage() throws Exception {
		File before = project.currentPDF;
		choose(project.importChooser, new File("PDFTemplates/Live3D_Toolbar.pdf"));
		// The answers run in order: the toggle is pressed first, and click waits until it is
		// selected rather than closed, so OK in the same dialog comes after it.
		click(Translator.get(ImportDialog.class, "title"), Translator.get(ImportDialog.class, "exact"));
		click(Translator.get(ImportDialog.class, "title"), Translator.get(null, "ok"));
		menu(Constants.IMPORT_PDF);
		// The import writes a new file, so a reference change of currentPDF marks the job as done.
		waitFor(() -> project.currentPDF != before && has3D(project.currentPDF) && viewed());
		Pdf3DAnnotationReader r = new Pdf3DAnnotationReader(project.currentPDF.getAbsolutePath());
		assertEquals(1, r.get3DpageNumber());
		// A positive offset shows the annotation was appended as an incremental update rather than
		// written as a new file.
		assertTrue(PdfIncrementalUpdater.incrementalUpdateOffset(project.currentPDF.getAbsolutePath()) > 0);
	}

	@Test
	public void c_deleteRemovesItAndUndoRedoFollow() throws Exception {
		File with3D = project.currentPDF;
		// Delete asks to confirm first and then whether to save, so the answers are queued in that
		// order.
		AtomicReference<String> confirmed = click(title("deleteTitle"), Translator.get(null, "yes"));
		AtomicReference<String> kept = click(title("saveTitle"), Translator.get(null, "no")); // keep the import unsaved
		menu(Constants.DELETE);
		waitFor(() -> confirmed.get() != null && kept.get() != null); // openFile sets currentPDF again after this prompt
		assertTrue(confirmed.get(), confirmed.get().contains(Translator.get(ProjectController.class, "delete")));
		// Each undo and redo is started only after the previous view is done, because viewed also
		// keeps an old viewer thread from setting viewReady late.
		waitFor(() -> project.currentPDF != with3D && !has3D(project.currentPDF) && viewed());
		menu(Constants.UNDO);
		waitFor(() -> project.currentPDF == with3D && viewed());
		menu(Constants.REDO);
		waitFor(() -> project.currentPDF != with3D && !has3D(project.currentPDF) && viewed());
		menu(Constants.UNDO);
		waitFor(() -> project.currentPDF == with3D && has3D(project.currentPDF) && viewed());
	}

	@Test
	public void d_propertiesApplyRewritesTheDocumentJavaScript() throws Exception {
		File before = project.currentPDF;
		// The template JavaScript has no POPUP_FONT setting until Apply rewrites it.
		assertFalse(documentJs(before).contains("POPUP_FONT="));
		AtomicReference<String> applied = click(Translator.get(PropertiesEditorPane.class, "props"), Translator.get(null, "apply"));
		menu(Constants.EDIT_UI_PROPERTIES);
		waitFor(() -> applied.get() != null && project.currentPDF != before
				&& documentJs(project.currentPDF).contains("POPUP_FONT=") && viewed());
		assertTrue(documentJs(project.currentPDF).contains("var IN_TEMPLATE = true;"));
	}

	@Test
	public void f_saveWritesTheChosenFile() throws Exception {
		File out = new File(tmp.getRoot(), "saved.pdf");
		choose(project.saveChooser, out);
		AtomicReference<String> saved = click(title("savedTitle"), Translator.get(null, "ok"));
		menu(Constants.SAVE);
		waitFor(() -> saved.get() != null);
		// The chosen file is finished when its length equals the current document's length and the
		// modified flag is cleared.
		waitFor(() -> out.length() == project.currentPDF.length() && !project.modified);
		assertTrue(has3D(out));
	}

	@Test
	public void g_closeThenNewShowsTheBlankPage() throws Exception {
		menu(Constants.CLOSE);
		waitFor(() -> project.currentPDF == null);
		menu(Constants.NEW);
		// New shows a blank one-page document with no 3D annotation.
		waitFor(() -> project.currentPDF != null && viewed() && frame.acrobatPanel.getIncrementalUpdate() != null
				&& frame.acrobatPanel.getNumberOfPages() == 1);
		assertFalse(has3D(project.currentPDF));
	}

	@Test
	public void h_chooseTemplateSetsTheTemplate() throws Exception {
		File template = tmp.newFile("template.pdf");
		Files.copy(new File("PDFTemplates/Live3D_Toolbar.pdf").toPath(), template.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		choose(project.templateChooser, template);
		menu(Constants.CHOOSE_TEMPLATE);
		// The setting holds the absolute path, so it is compared with getAbsolutePath rather than
		// the File.
		waitFor(() -> template.getAbsolutePath().equals(Settings.getString("TEMPLATE_FILE")));
		assertEquals(template, project.getTemplatePDF().getAbsoluteFile());
	}

	@Test
	public void i_aboutNamesTheVersion() throws Exception {
		AtomicReference<String> text = click(Translator.get(MenuHandler.class, "about"), Translator.get(null, "ok"));
		menu(Constants.ABOUT);
		waitFor(() -> text.get() != null);
		assertTrue(text.get(), text.get().contains(VersionInfo.RELEASE));
	}

	@Test
	public void j_openingAFileThatIsNoPdfIsReported() throws Exception {
		File bad = tmp.newFile("bad.pdf");
		// The content has no PDF header, which is what the expected error text names.
		Files.write(bad.toPath(), "no PDF here".getBytes());
		choose(project.openChooser, bad);
		AtomicReference<String> text = click(title("error"), Translator.get(null, "ok"));
		menu(Constants.OPEN);
		waitFor(() -> text.get() != null && viewed()); // the viewer thread reports it, then is done
		assertTrue(text.get(), text.get().contains(Translator.get(ProjectController.class, "pdf_signature_not_found")));
	}

	@Test
	public void k_importVrmlPutsItsModelOnTheChosenPage() throws Exception {
		choose(project.openChooser, doc);
		menu(Constants.OPEN);
		waitFor(() -> doc.equals(project.currentPDF) && viewed() && frame.acrobatPanel.getNumberOfPages() == 2);
		File wrl = tmp.newFile("model.wrl");
		// The texture goes in the same folder as model.wrl, which names it by the relative URL
		// "tex.png".
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "tex.png"));
		// The scene has a textured square made of two triangles and a blue unit box shifted 3
		// along x, so the U3D stream must carry both a texture name and a material.
		Files.write(wrl.toPath(), ("#VRML V2.0 utf8\n"
				+ "Shape { appearance Appearance { texture ImageTexture { url \"tex.png\" } }\n"
				+ " geometry IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0, -1 1 0 ] }\n"
				+ "  coordIndex [ 0 1 2 -1 0 2 3 -1 ] texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] } } }\n"
				+ "Transform { translation 3 0 0 children [ Shape { appearance Appearance {\n"
				+ " material Material { diffuseColor 0 0.4 1 } } geometry Box { size 1 1 1 } } ] }\n").getBytes());
		choose(project.importChooser, wrl);
		importOnPage(2); // exact placement is off for models: automatic places it in a free spot
		menu(Constants.IMPORT_VRML);
		waitFor(() -> project.currentPDF != doc && has3D(project.currentPDF) && viewed());
		assertEquals(2, new Pdf3DAnnotationReader(project.currentPDF.getAbsolutePath()).get3DpageNumber());
		String u3d = u3d(project.currentPDF);
		// The stream is read as ISO-8859-1, so each byte is one char and the NUL in the header can
		// be matched.
		assertTrue(u3d.startsWith("U3D\0"));
		assertTrue(u3d.contains("tex.png") && u3d.contains("Material")); // the textured face and the box
		File saved = new File(tmp.getRoot(), "with3d.pdf");
		choose(project.saveChooser, saved);
		AtomicReference<String> ok = click(title("savedTitle"), Translator.get(null, "ok"));
		menu(Constants.SAVE);
		waitFor(() -> ok.get() != null && !project.modified);
		// The file is opened again from disk, so the status message comes from reading the saved
		// model page, not from the import.
		choose(project.openChooser, saved); // the viewer turns to the page with the model
		menu(Constants.OPEN);
		waitFor(() -> saved.equals(project.currentPDF) && viewed());
		StringBuilder status = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> collectLabels(frame.messagePanel, status)); // after the viewer's message
		assertTrue(status.toString(), status.toString().contains(Translator.get(ProjectController.class, "page2", "2", "2")));
	}

	@Test
	public void l_editedDocumentJavaScriptIsWrittenBack() throws Exception {
		// what editJavaScript does once `open` has shown the temporary file: the test is the editor
		File before = project.currentPDF;
		File js = tmp.newFile("document.txt");
		Files.write(js.toPath(), documentJs(before).getBytes());
		// Backdating by 5 s ensures the appended write below gets a later modification time than
		// the one the watcher has read, even with coarse file times.
		js.setLastModified(js.lastModified() - 5000);
		Thread watch = new FileWatchThread(project, null, ProjectController.DOCUMENT_JS, js);
		watch.start();
		waitFor(() -> watch.getState() == Thread.State.TIMED_WAITING); // it has read the file's time
		Files.write(js.toPath(), "var EDITED = 1;\n".getBytes(), StandardOpenOption.APPEND);
		AtomicReference<String> asked = click(title("fileChanged"), Translator.get(null, "yes"));
		waitFor(() -> asked.get() != null);
		assertTrue(asked.get().contains(Translator.get(ProjectController.class, "jsChanged")));
		waitFor(() -> project.currentPDF != before && documentJs(project.currentPDF).contains("var EDITED = 1;") && viewed());
		assertTrue(has3D(project.currentPDF));
	}

	@Test
	public void m_importXmmReplacesTheModel() throws Exception {
		File withVrml = project.currentPDF;
		File xmm = tmp.newFile("model.xmm");
		// The XMM file is a zip holding the texture and a master.xml with one triangle using
		// material mat1.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xmm))) {
			zip.putNextEntry(new ZipEntry("tex.png"));
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", zip);
			zip.putNextEntry(new ZipEntry("master.xml"));
			zip.write(("<master><materials><material id=\"mat1\" color=\"ff0000\" image=\"tex.png\"/></materials>"
					+ "<objects><object id=\"obj1\"><mesh><verts><v x=\"-1\" y=\"-1\" z=\"0\"/><v x=\"1\" y=\"-1\" z=\"0\"/>"
					+ "<v x=\"0\" y=\"1\" z=\"0\"/></verts><maps><m u=\"0\" v=\"0\"/><m u=\"1\" v=\"0\"/><m u=\"0\" v=\"1\"/></maps>"
					+ "<faces><group material=\"mat1\" count=\"1\" s=\"1\"><f v1=\"0\" v2=\"1\" v3=\"2\"/></group></faces>"
					+ "</mesh></object></objects></master>").getBytes("UTF-8"));
		}
		// The VRML edits are unsaved, so the save prompt comes before the replace prompt, and the
		// answers are queued in that order.
		AtomicReference<String> save = click(title("saveTitle"), Translator.get(null, "no")); // leave the edits unsaved
		AtomicReference<String> replace = click(title("replaceTitle"), Translator.get(null, "yes"));
		choose(project.importChooser, xmm);
		importOnPage(1);
		menu(Constants.IMPORT_XMM);
		waitFor(() -> save.get() != null && replace.get() != null);
		assertTrue(replace.get().contains(Translator.get(ProjectController.class, "replace")));
		waitFor(() -> project.currentPDF != withVrml && has3D(project.currentPDF) && u3d(project.currentPDF).contains("mat1")
				&& viewed());
		assertEquals(1, new Pdf3DAnnotationReader(project.currentPDF.getAbsolutePath()).get3DpageNumber());
		// The box's Material from the VRML is gone, so the model was replaced rather than added
		// to.
		assertFalse(u3d(project.currentPDF).contains("Material"));
	}

	// ---- helpers: the user's side of the dialogs ----

	/** Picks the page in the next import dialog and presses OK. */
	static void importOnPage(int page) {
		answers.submit(() -> {
			waitFor(() -> importDialog() != null);
			ImportDialog d = importDialog();
			SwingUtilities.invokeAndWait(() -> {
				// The combo box is zero-based, so page 2 selects index 1.
				find(d, JComboBox.class).setSelectedIndex(page - 1);
				findButton(d, Translator.get(null, "ok")).doClick();
			});
			return null;
		});
	}

	static ImportDialog importDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof ImportDialog && w.isShowing()) return (ImportDialog) w;
		return null;
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) return type.cast(x);
			// Depth-first in component order, so the first match found is returned; a match costs
			// a second search of that subtree.
			if (x instanceof Container && find((Container) x, type) != null) return find((Container) x, type);
		}
		return null;
	}

	static void menu(String label) throws Exception {
		// invokeLater returns at once; invoking the handler directly would block the caller inside
		// any modal dialog the job opens.
		SwingUtilities.invokeLater(() -> frame.getMenuHandler().actionPerformed(
				new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, label)));
	}

	/** The next time this file chooser is shown (after the answers asked for before) it hands back this file. */
	static void choose(JFileChooser chooser, File file) {
		answers.submit(() -> {
			// isShowing is polled from the answer thread, so the chooser's modal loop on the event
			// thread is not held up.
			waitFor(chooser::isShowing);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			});
			return null;
		});
	}

	static String title(String key) {
		return Translator.get(ProjectController.class, key);
	}

	/**
	 * Presses the button with this text in the dialog with this title once it shows, after the answers asked for
	 * before it; returns the labels of the dialog.
	 */
	static AtomicReference<String> click(String title, String text) {
		AtomicReference<String> labels = new AtomicReference<>();
		answers.submit(() -> {
			try {
				// Each answer has 30 s to find its dialog, checking every 100 ms; an exact title
				// match lets answers for different dialogs wait side by side in order.
				long end = System.currentTimeMillis() + 30000;
				while (System.currentTimeMillis() < end) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof Dialog) || !w.isShowing() || !title.equals(((Dialog) w).getTitle())) continue;
						AbstractButton b = findButton(w, text);
						if (b != null) {
							StringBuilder sb = new StringBuilder();
							// Labels are read before the click, while the dialog still holds them.
							collectLabels(w, sb);
							SwingUtilities.invokeLater(b::doClick);
							// For a toggle the wait ends when it is selected; otherwise it ends
							// when the dialog hides. This keeps the next answer from finding the
							// same dialog again.
							while ((b instanceof JToggleButton ? !b.isSelected() : w.isShowing())
									&& System.currentTimeMillis() < end)
								Thread.sleep(50);
							// labels is set only after the wait, so a non-null value tells the
							// test the dialog was answered.
							labels.set(sb.toString());
							return;
						}
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
			}
		});
		return labels;
	}

	static AbstractButton findButton(Container c, String text) {
		for (Component x : c.getComponents()) {
			// Menu items are AbstractButtons too and are skipped, as are hidden buttons, so only
			// visible dialog buttons are clicked.
			if (x instanceof AbstractButton && !(x instanceof JMenuItem) && x.isShowing()
					&& text.equals(((AbstractButton) x).getText()))
				return (AbstractButton) x;
			if (x instanceof Container && !(x instanceof JFileChooser)) { // choose() answers those
				AbstractButton b = findButton((Container) x, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	static void collectLabels(Container c, StringBuilder sb) {
		for (Component x : c.getComponents()) {
			// A label without text adds "null" as its line.
			if (x instanceof JLabel) sb.append(((JLabel) x).getText()).append('\n');
			if (x instanceof Container) collectLabels((Container) x, sb);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				// A RuntimeException counts as not ready, for example reading a PDF still being
				// written; the final check outside the loop lets the last failure or false show.
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException e) {
				// not ready yet
			}
			Thread.sleep(100);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Whether the viewer thread is done with the current document: viewPDF clears viewReady before it names the file,
	 * so the file is read first; a job must not start while an earlier viewer thread can still set viewReady.
	 */
	static boolean viewed() {
		// viewReady is private, so it is read by reflection; the shown file must also be the
		// current one, or an earlier document's view would count.
		File shown = ProjectController.getViewFile(project);
		try {
			java.lang.reflect.Field f = ProjectController.class.getDeclaredField("viewReady");
			f.setAccessible(true);
			return shown != null && shown.equals(project.currentPDF) && f.getBoolean(project);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean has3D(File pdf) {
		try {
			return new Pdf3DAnnotationReader(pdf.getAbsolutePath()).hasAnnot3D();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String u3d(File pdf) {
		try {
			return new String(new Pdf3DAnnotationReader(pdf.getAbsolutePath()).getU3DStreamBytes(), "ISO-8859-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String documentJs(File pdf) {
		try {
			byte[] js = new Pdf3DAnnotationReader(pdf.getAbsolutePath()).getDocumentJavaScript();
			// A null script gives "", so contains checks simply fail instead of throwing.
			return js == null ? "" : new String(js);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void writeTwoPagePdf(File f) throws Exception {
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>" };
		// Every character is ASCII, so each string length equals the byte offset once written as
		// ISO-8859-1.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offs = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			// For example, object 1 starts at 9, the length of "%PDF-1.4\n".
			offs[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// Entry 0 is the free-list head, so the table has objs.length + 1 entries, each exactly 20
		// bytes, such as "0000000009 00000 n \n".
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offs) sb.append(String.format("%010d 00000 n \n", o));
		// /Size counts entry 0 too, giving 5 for four objects, and startxref gives the byte offset
		// of the "xref" keyword.
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
			.append(xref).append("\n%%EOF\n");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(sb.toString().getBytes("ISO-8859-1"));
		}
	}
}
