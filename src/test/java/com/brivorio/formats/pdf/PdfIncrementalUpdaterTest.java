/*
 * Checks that PdfIncrementalUpdater changes a PDF by appending an incremental update: the original
 * file's bytes must stay an unchanged prefix and the cross-reference data must read without a
 * rebuild. Each test starts from the three-page file that setUp writes to the temporary folder.
 * Where a 3D annotation is involved, a two-page template carrying a U3D stream and a text-field
 * widget is built as well. For those cases startProject first installs a frame and
 * ProjectController in the static My3DPDF.this_My3DPDF. Results are read back with PdfReader,
 * PdfTextExtractor and Pdf3DAnnotationReader.
 */
package com.brivorio.formats.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfIncrementalUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The three-page source file that every test updates; assertStartsWithOriginal compares
     * results against its bytes.
     */
    private File threePages;

    @Before
    public void setUp() throws Exception {
        // Each page carries its own text ("Page one", "Page two", "Page three"), so later text
        // extraction shows which original page ended up where.
        threePages = tmp.newFile("three.pdf");
        Document d = new Document(PageSize.A4);
        PdfWriter.getInstance(d, new FileOutputStream(threePages));
        d.open();
        d.add(new Paragraph("Page one"));
        d.newPage();
        d.add(new Paragraph("Page two"));
        d.newPage();
        d.add(new Paragraph("Page three"));
        d.close();
    }

    @Test
    public void makeFirstSwapsThePageWithTheFirstInAnIncrementalUpdate() throws Exception {
        File dest = new File(tmp.getRoot(), "first.pdf");
        // Expected result: page 3 comes first, page 1 goes last and page 2 stays. That is a swap
        // of two pages, not a rotation, which would give three, one, two.
        new PdfIncrementalUpdater(threePages.getPath()).makeFirst(3, dest.getPath());

        assertStartsWithOriginal(dest);
        PdfReader r = new PdfReader(dest.getPath());
        // isRebuilt is false only if the appended cross-reference section parses as written; wrong
        // offsets in the update would make PdfReader rebuild it.
        assertFalse("xref must be readable without rebuild", r.isRebuilt());
        assertEquals(3, r.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(r);
        assertTrue(text.getTextFromPage(1).contains("Page three"));
        assertTrue(text.getTextFromPage(2).contains("Page two"));
        assertTrue(text.getTextFromPage(3).contains("Page one"));
    }

    @Test
    public void updatePutsThe3DAnnotationOnThePageAndReadsBack() throws Exception {
        byte[] u3d = u3dHeaderBlock();
        File u3dFile = tmp.newFile("model.u3d");
        FileOutputStream out = new FileOutputStream(u3dFile);
        out.write(u3d);
        out.close();
        // The template's own annotation script is "var MENU_COUNT = 0;". The project's javaScript
        // is set to a different script just below, and getJavaScript is later expected to return
        // the project's script.
        File template = templateWith3DOnPage2("var MENU_COUNT = 0;");
        ProjectController project = startProject();
        byte[] runtimeJs = "var runtime = 'model';".getBytes();
        project.javaScript = runtimeJs;

        File dest = new File(tmp.getRoot(), "with3d.pdf");
        // With -1 passed as the page, the test expects 2, the page on which the template's
        // annotation sits.
        int page = new PdfIncrementalUpdater(threePages.getPath())
                .update(-1, template.getPath(), u3dFile.getPath(), dest.getPath());

        assertEquals(2, page);
        assertStartsWithOriginal(dest);
        // The offset of the incremental update must equal the original file length, so the
        // appended section begins exactly at the old end of file.
        assertEquals(threePages.length(), PdfIncrementalUpdater.incrementalUpdateOffset(dest.getPath()));
        Pdf3DAnnotationReader back = new Pdf3DAnnotationReader(dest.getPath());
        assertTrue(back.hasAnnot3D());
        assertEquals(2, back.get3DpageNumber());
        // The stored model must be the bytes written to model.u3d. The template's placeholder
        // differs from these in its last twelve bytes.
        assertArrayEquals(u3d, back.getU3DStreamBytes());
        assertArrayEquals(runtimeJs, back.getJavaScript());
        // The template's document-level script, added with addJavaScript, must be carried into the
        // result.
        assertTrue(new String(back.getDocumentJavaScript()).contains("var DOCUMENT_LEVEL = 1;"));
        // The height comes from the template's annotation rectangle (100, 300, 400, 600): 600 −
        // 300 = 300.
        assertEquals(300f, back.getAnnot3DRectangle().getHeight(), 0.01f);

        PdfReader r = new PdfReader(dest.getPath());
        assertFalse(r.isRebuilt());
        PdfTextExtractor text = new PdfTextExtractor(r);
        assertTrue(text.getTextFromPage(1).contains("Page one"));
        assertTrue(text.getTextFromPage(2).contains("Page two"));
        assertTrue(text.getTextFromPage(3).contains("Page three"));
        // the form fields are references; the added ChangeLock field among them
        PdfArray fields = (PdfArray) PdfReader.getPdfObject(
                ((PdfDictionary) PdfReader.getPdfObject(r.getCatalog().get(PdfName.ACROFORM))).get(PdfName.FIELDS));
        // Every /Fields entry must be an indirect reference, and one of them must carry the title
        // "ChangeLock", besides the template's "ResetButton" field.
        boolean changeLock = false;
        for (Iterator i = fields.getArrayList().iterator(); i.hasNext();) {
            Object field = i.next();
            assertTrue(field instanceof PdfIndirectReference);
            PdfDictionary dict = (PdfDictionary) PdfReader.getPdfObject((PdfIndirectReference) field);
            changeLock |= "ChangeLock".equals(((PdfString) dict.get(PdfName.T)).toString());
        }
        assertTrue(changeLock);
    }

    @Test
    public void replacedDocumentJavaScriptGoesIntoTheNextUpdate() throws Exception {
        File template = templateWith3DOnPage2("var MENU_COUNT = 0;");
        startProject();
        PdfIncrementalUpdater updater = new PdfIncrementalUpdater(threePages.getPath());
        // The replacement is registered before update runs. The result's document script then
        // holds the new text and no longer the template's DOCUMENT_LEVEL line, so the script is
        // replaced rather than appended.
        updater.replaceJavaScript("var POPUP_ALIGNMENT='right';".getBytes(), false);
        File dest = new File(tmp.getRoot(), "js.pdf");
        assertEquals(2, updater.update(template.getPath(), dest.getPath()));

        Pdf3DAnnotationReader back = new Pdf3DAnnotationReader(dest.getPath());
        String documentJs = new String(back.getDocumentJavaScript());
        assertTrue(documentJs.contains("var POPUP_ALIGNMENT='right';"));
        assertFalse(documentJs.contains("DOCUMENT_LEVEL"));
        // model and script come from the template's annotation
        assertArrayEquals(new Pdf3DAnnotationReader(template.getPath()).getU3DStreamBytes(), back.getU3DStreamBytes());
        assertEquals("var MENU_COUNT = 0;", new String(back.getJavaScript()));
    }

    @Test
    public void updateRejectsAPagePastTheEnd() throws Exception {
        File template = templateWith3DOnPage2("var MENU_COUNT = 0;");
        startProject();
        try {
            // Page 4 of a three-page file must raise IllegalArgumentException; the null model path
            // is never needed on that route.
            new PdfIncrementalUpdater(threePages.getPath())
                    .update(4, template.getPath(), null, new File(tmp.getRoot(), "bad.pdf").getPath());
            fail("page 4 of 3 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readerAcceptsHotspotsWithoutPopupWidget() throws Exception {
        File template = templateWith3DOnPage2("var h = new Hotspot('a'); var h2 = new Hotspot('b');");
        Pdf3DAnnotationReader reader = new Pdf3DAnnotationReader(template.getPath());
        // The script constructs two Hotspot objects, so the count is 2. The template has one
        // widget, the text field, and one control is expected. A toolbar rectangle must be found
        // even though no popup widget exists.
        assertEquals(2, reader.getHotspotCount());
        assertEquals(1, reader.getControls().size());
        assertNotNull(reader.getToolbarRectangle());
    }

    /** The frame and controller the updater asks for, without the window and licence prompt. */
    private ProjectController startProject() throws Exception {
        // allocateInstance creates the My3DPDF object without running any constructor, so all its
        // fields keep default values. The project is then assigned before the frame is published
        // in the static this_My3DPDF field, which the next test overwrites when it calls this
        // again.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        My3DPDF frame = (My3DPDF) ((sun.misc.Unsafe) f.get(null)).allocateInstance(My3DPDF.class);
        frame.project = new ProjectController(frame);
        My3DPDF.this_My3DPDF = frame;
        return frame.project;
    }

    /** Two pages; page 2 holds a 3D annotation (U3D stream with OnInstantiate script) and a toolbar button. */
    private File templateWith3DOnPage2(String runtimeJs) throws Exception {
        File f = tmp.newFile();
        Document d = new Document(PageSize.A4);
        // The script and annotations are added after d.newPage(), so they land on page 2, which is
        // the page the updater and reader are expected to report.
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        w.addJavaScript("var DOCUMENT_LEVEL = 1;");
        d.add(new Paragraph("Template one"));
        d.newPage();
        PdfStream js = new PdfStream(runtimeJs.getBytes());
        js.flateCompress();
        byte[] placeholder = u3dHeaderBlock();
        // Overwriting bytes 24 to 35 with 7 makes this placeholder differ from u3dHeaderBlock's
        // output, so a check can tell the template's model from the file passed to update.
        Arrays.fill(placeholder, 24, 36, (byte) 7);
        PdfStream model = new PdfStream(placeholder);
        model.put(PdfName.TYPE, new PdfName("3D"));
        model.put(PdfName.SUBTYPE, new PdfName("U3D"));
        // OnInstantiate points at the Flate-compressed runtime script.
        // Pdf3DAnnotationReader.getJavaScript returns this script when no other script replaces
        // it.
        model.put(new PdfName("OnInstantiate"), w.addToBody(js).getIndirectReference());
        model.flateCompress();
        PdfAnnotation annot = new PdfAnnotation(w, new Rectangle(100, 300, 400, 600));
        annot.put(PdfName.SUBTYPE, new PdfName("3D"));
        annot.put(new PdfName("3DD"), w.addToBody(model).getIndirectReference());
        w.addAnnotation(annot);
        // The field named "ResetButton" lies just below the annotation, whose lower edge is at y =
        // 300.
        w.addAnnotation(new TextField(w, new Rectangle(100, 280, 120, 298), "ResetButton").getTextField());
        d.add(new Paragraph("Template two"));
        d.close();
        return f;
    }

    /** A U3D file header block (little-endian). */
    private static byte[] u3dHeaderBlock() {
        // The first 12 bytes hold the block type, a data size of 24 and a metadata size of 0. The
        // 24 data bytes follow as 2 + 2 + 4 + 4 + 8 + 4, which makes the 36 bytes allocated.
        ByteBuffer b = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x00443355).putInt(24).putInt(0);
        b.putShort((short) 0).putShort((short) 0).putInt(0).putInt(36).putLong(36).putInt(106);
        return b.array();
    }

    private void assertStartsWithOriginal(File dest) throws Exception {
        byte[] original = ProjectController.loadFile(threePages);
        byte[] result = ProjectController.loadFile(dest);
        // The result must be strictly longer than the original, because an incremental update only
        // appends.
        assertTrue(result.length > original.length);
        assertArrayEquals(original, Arrays.copyOf(result, original.length));
    }
}
