/*
 * Checks that ActiveXPdfPanel, once its frame is packed, points the browser control at a
 * byte-identical copy of the PDF with viewer options and the page in the URL fragment. It also
 * checks that prepareEditing switches the view to a one-page file cut from the shown page, and
 * that release brings the panel to done. The recorded call list from IDispatchJCW is static and
 * shared between tests. Each test clears it before acting, so lastNavigate sees only that test's
 * calls.
 */
package com.brivorio.formats.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.obtenex.comjni.jcw.IDispatchJCW;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Windows view panel on the COM stand-in: the control site is inert and records what the panel asks of
 * the IE WebBrowser control (vtable slot 44 is IWebBrowser.navigate).
 */
public class ActiveXPdfPanelTest {

    /**
     * Each test gets its own fresh folder, so the fixed name doc.pdf never collides.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three pages; page 2 has its own size, so it can be told apart. */
    private File makePdf() throws Exception {
        File file = tmp.newFile("doc.pdf");
        Document doc = new Document(new Rectangle(200, 300));
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph("one"));
        // A new size takes effect on the page that newPage starts, so only page 2 is 400 wide;
        // that width is what proves prepareEditing cut out page 2.
        doc.setPageSize(new Rectangle(400, 250));
        doc.newPage();
        doc.add(new Paragraph("two"));
        doc.setPageSize(new Rectangle(200, 300));
        doc.newPage();
        doc.add(new Paragraph("three"));
        doc.close();
        return file;
    }

    /** The URL of the last navigate call, or null if the panel navigated nowhere. */
    private static String lastNavigate() {
        // The list is read under its own lock because the code under test appends to it; scanning
        // from the end returns the most recent navigate.
        List<IDispatchJCW.VtblCall> calls = IDispatchJCW.getVtblCalls();
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).index == 44) {
                    return calls.get(i).args[0].getString();
                }
            }
        }
        return null;
    }

    private static String pathOf(String url) {
        assertTrue(url, url.startsWith("file://"));
        return url.substring("file://".length(), url.indexOf('#'));
    }

    @Test
    public void showsPageEditsItAndReleasesOnClose() throws Exception {
        File pdf = makePdf();
        final ActiveXPdfPanel panel = new ActiveXPdfPanel(null);
        final JFrame frame = new JFrame();
        // Adding and packing on the event thread makes the panel displayable; the second test
        // shows that without this no control exists and openFile navigates nowhere.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.getContentPane().add(panel);
                frame.pack();
            }
        });
        try {
            // Drops calls made while the frame was built, so a navigate found below comes from
            // openFile.
            IDispatchJCW.getVtblCalls().clear();
            panel.openFile(pdf.getAbsolutePath(), 2);
            String url = lastNavigate();
            assertTrue(url, url.endsWith("#toolbar=0&pageMode=none&page=2&view=fit"));
            File copy = new File(pathOf(url));
            assertNotEquals(pdf, copy);
            assertTrue(copy.getName().startsWith(ProjectController.VIEW_FILE_PREFIX));
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));

            // True means a control was there to navigate; the fragment now asks for page 1 because
            // the new file holds only the chosen page.
            assertTrue(panel.prepareEditing());
            url = lastNavigate();
            assertTrue(url, url.endsWith("&page=1&view=fit"));
            PdfReader page = new PdfReader(pathOf(url));
            assertEquals(1, page.getNumberOfPages());
            assertEquals(400f, page.getPageSize(1).getWidth(), 0f);

            panel.release();
            assertTrue("DONE reaches the panel", panel.isDone());
        } finally {
            // Runs in finally so the window is disposed on the event thread even when an assertion
            // fails.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    @Test
    public void openFileWithoutControlNavigatesNowhere() throws Exception {
        File pdf = makePdf();
        // never added to a window: no control is created
        ActiveXPdfPanel panel = new ActiveXPdfPanel(null);
        IDispatchJCW.getVtblCalls().clear();
        panel.openFile(pdf.getAbsolutePath(), 2);
        assertEquals(null, lastNavigate());
        // Without a control there is nothing to edit in, so prepareEditing reports false.
        assertFalse(panel.prepareEditing());
    }
}
