/*
 * Appends a PDF incremental update to a copy of a source PDF: the original bytes are copied
 * unchanged, then rewritten and new objects, an xref section and a trailer whose Prev points at
 * the previous xref are written after them. The main path is update, which copies a 3D annotation,
 * its form controls and document JavaScript from a configuration PDF onto one page of the source,
 * remapping object numbers as it recursively copies. extract and makeFirst use the same write
 * sequence to cut the page tree down to one page or swap a page with the first. Shared state
 * (pendingObjects, xrefEntries, objectOffsets, nextObjectNumber, objectRemap) is filled by the
 * paste methods and consumed by close, writeXref and writeTrailer, so one update must finish
 * before the next starts.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.TransformPatcher;
import com.brivorio.formats.u3d.exporterlite.U3DTextureRewriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfIndirectObject;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfIncrementalAccess;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class PdfIncrementalUpdater {

    public static final int EXACT_MATCH = 0;  // keeps the annotation rectangle of the source
    public static final int AUTOMATIC = 1; // uses PageLayout class to find a free spot on page
    public static final int MANUAL =2;      // uses the rectangles of the annotation panel

	/**
	 * Chosen by update: EXACT_MATCH when it picks the page itself, otherwise the stored setting
	 * with MANUAL as default.
	 */
	public int IMPORT_MODE = AUTOMATIC;

    /**
     * A copied dictionary carrying this key keeps its Rect unmoved, and copyAndAdjustDict removes
     * the key.
     */
    public static PdfName PdfName_NOADJUST = new PdfName("NoAdjust"); 

    
    private String sourceFilename;
    private String u3dFilename;

    private PdfReader reader;
    private PdfIncrementalAccess writer;
    private Pdf3DAnnotationReader currentAnnot3DReader;

    private Document document = new Document();
    private OutputStream outputStream;

    private PdfDictionary pageDictionary;
    private PdfIndirectReference pageOrigRef;
    /**
     * PdfIndirectObjects queued by addObjectWithNumber, written in queue order by close, extract
     * or makeFirst.
     */
    private Vector pendingObjects = new Vector();
    /**
     * Byte offsets of newly numbered objects, indexed by object number minus originalSize.
     */
    private int [] objectOffsets = new int[1024];
    /**
     * Flat pairs of (object number, byte offset) for objects below originalSize that the update
     * rewrites.
     */
    private Vector xrefEntries = new Vector();
    /**
     * The source trailer's Size; numbers below it belong to existing objects and numbers from it
     * upward are new.
     */
    private int originalSize;
    /**
     * Next free object number; reset to originalSize after extract and makeFirst.
     */
    private int nextObjectNumber;
    private PdfArray annotsArray;
    private PdfDictionary acroForm;
    private PdfArray fieldsArray;
    private PdfIndirectReference unusedRootRef;
    private PdfDictionary trailer;
    private int xrefOffset;
    private PdfRectangle targetRect;
    private PdfRectangle sourceRect;

    /**
     * Source object number to number in the output, so an object reached twice is copied once and
     * back references do not recurse.
     */
    private Hashtable objectRemap = new Hashtable(137); // objectN -> new objectN

    private byte [] documentJs;
    private boolean u3dChangeRequired = false;
    private byte [] runtimeJs;
    private byte [] u3dData;
    private PdfName onInstantiateKey = new PdfName("OnInstantiate");
    private PdfName u3dStreamKey = new PdfName("3DD");
    
    private String hotspotColor = null;
    private String hotspotTransparency = null;

    /**
     * Byte offset of an earlier update written by this class, or -1 when none was found or no
     * search ran.
     */
    private long incrementalOffset=-1;
    private String popupAlignment = "left";
    
    
    /**
     * Loads the source once and takes Size from its trailer, so new objects are numbered after all
     * existing ones.
     */
    public PdfIncrementalUpdater (String filename) throws IOException, DocumentException {
        this.sourceFilename = filename;
        this.reader = new PdfReader(ProjectController.loadFile(new File(filename)));
        // Marks the reader for appending, as the output keeps the original bytes and adds an
        // update after them.
        reader.setAppendable(true);
        this.trailer = reader.getTrailer();
        originalSize = nextObjectNumber = ((PdfNumber)trailer.get(PdfName.SIZE)).intValue();
    }

    /**
     * Offset found by the last is3DPDF or update call, or -1.
     */
    public long getIncrementalUpdateOffset() {
        return incrementalOffset;
    }

    /**
     * Sets document JavaScript that replaces the configuration's own and takes the popup alignment
     * from it; hotspot options stay as they were.
     */
    public void replaceJavaScript(byte[] js, boolean changeU3D) {
        this.documentJs = js;
        this.u3dChangeRequired = changeU3D;
        readPopupAlignment(js);
    }
    
    /**
     * Like the two-argument form, also setting the hotspot color and transparency that
     * applyHotspotOptions needs, both non-null, before it rewrites U3D textures.
     */
    public void replaceJavaScript(byte[] js, boolean changeU3D, String HOTSPOT_COLOR, String HOTSPOT_TRANSPARENCY) {
        this.documentJs = js;
        this.u3dChangeRequired = changeU3D;
        hotspotColor = HOTSPOT_COLOR;
        hotspotTransparency = HOTSPOT_TRANSPARENCY;
        readPopupAlignment(js);
    }
  
    /**
     * Reads the quoted value after the keyword, for example POPUP_ALIGNMENT='center' gives center;
     * without the keyword popupAlignment keeps its value.
     */
    private void readPopupAlignment(byte[] js) {
        String jsString=new String(js);
    
        final String keyword="POPUP_ALIGNMENT='";
        // The character count of keyword, so i+length is the first character of the value.
        final int length=17;
        
        int i=jsString.indexOf(keyword);
        if (i!=-1) {
            int j=jsString.indexOf("'", i+length);
            popupAlignment = jsString.substring(i+length, j);
        }
    }
    
    
    /**
     * Data that pasteChildren puts in place of the stream referenced under OnInstantiate.
     */
    public void replaceRuntimeJavaScript(byte[] js) {
        this.runtimeJs = js;
    }
    
    /**
     * U3D bytes used once in place of the configuration's own stream, when no U3D file name is
     * given.
     */
    public void replaceU3D(byte[] data) {
        this.u3dData = data;
    }
    
    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }
    
    /**
     * Writes a copy of the source whose page tree root lists only requestedPage (1-based),
     * rewritten under its own object number.
     */
    public void extract(int requestedPage, String destFilename) throws Exception {
        outputStream = new FileOutputStream(destFilename);
        writer = PdfIncrementalAccess.newWriter(document, outputStream);
        // The writer's counting stream replaces the file stream, so getCounter reports offsets for
        // the xref.
        outputStream = writer.getOs();

        // 1. read in original file
        copyFile(new FileInputStream(sourceFilename), writer.getOs());

        // 2. keep only the requested page in the page tree
        // get all pages
        PdfObject rootRef = reader.getTrailer().get(PdfName.ROOT);
        // The trailer holds Root as a reference; resolving gives the catalog dictionary.
        rootRef = resolveReference(reader, rootRef);
        PdfDictionary root = (PdfDictionary) rootRef;
        PdfIndirectReference pageRoot = (PdfIndirectReference) root.get(PdfName.PAGES);
        // Kept so the modified Pages dictionary replaces the original object number instead of
        // getting a new one.
        int origPageNumber = pageRoot.getNumber();
        PdfDictionary pagesDictionary = (PdfDictionary) resolveReference(reader, pageRoot);

        PdfArray pageKids = (PdfArray) pagesDictionary.get(PdfName.KIDS);
        PdfArray singlePage = new PdfArray();                  // store one leaf (the requested page) here.
        PdfArray flattenedKids = new PdfArray();
        // Nested Pages nodes are flattened so the page index is direct: with requestedPage 3,
        // flatKids.get(2) is taken.
        collectPages(pageKids, flattenedKids);     // easy way to get leafs down to one level

        ArrayList flatKids = flattenedKids.getArrayList();
        singlePage.add((PdfObject) flatKids.get(requestedPage-1));

        // Count must match the single kid that remains.
        pagesDictionary.put(PdfName.COUNT, new PdfNumber(1));
        pagesDictionary.put(PdfName.KIDS,  singlePage);
        addObjectWithNumber(pagesDictionary, origPageNumber);
        
        // 3. write down result
        writer.getOs().flush();
        // Marker comment that incrementalUpdateOffset searches for; its start shows where this
        // update begins.
        outputStream.write("%Incremental update below has been created with Acme My3Dpdf application\r\n\r\n\r\n".getBytes());
        for ( int i=0; i<pendingObjects.size(); i++) {
            PdfIndirectObject obj = (PdfIndirectObject) pendingObjects.elementAt(i);
            // The offset is taken before writing, so it points at the object's first byte.
            recordXrefOffset(obj);
            PdfIncrementalAccess.writeTo(obj, outputStream);
        }
        // The xref must follow all objects, since writeXref stores the xref start for startxref.
        writeXref();
        writeTrailer();
        outputStream.close();

        // 4. reset state
        pendingObjects = new Vector();
        // Clears the queued update so a later call on this instance starts from the original
        // object numbering.
        xrefEntries = new Vector();
        nextObjectNumber = originalSize;
    }

    /**
     * Swaps requestedPage and page 1 by writing each page dictionary under the other's object
     * number, with Parent values exchanged; page 1 itself leaves the file unwritten.
     */
    public void makeFirst(final int requestedPage, String destFilename) throws Exception {
        if (requestedPage==1) {
            return;
        }
        
        outputStream = new FileOutputStream(destFilename);
        writer = PdfIncrementalAccess.newWriter(document, outputStream);
        outputStream = writer.getOs();

        // 1. read in original file
        copyFile(new FileInputStream(sourceFilename), writer.getOs());

        // 2. get all pages
        PdfObject rootRef = reader.getTrailer().get(PdfName.ROOT);
        rootRef = resolveReference(reader, rootRef);
        PdfDictionary root = (PdfDictionary) rootRef;
        PdfIndirectReference pageRoot = (PdfIndirectReference) root.get(PdfName.PAGES);
        pageRoot.getNumber();
        PdfDictionary pagesDictionary = (PdfDictionary) resolveReference(reader, pageRoot);

        PdfArray pageKids = (PdfArray) pagesDictionary.get(PdfName.KIDS);
        PdfArray flattenedKids = new PdfArray();
        collectPages(pageKids, flattenedKids);     // easy way to get leafs down to one level

        ArrayList flatKids = flattenedKids.getArrayList();
        
        // 3. swap selected page & first page 
        PdfIndirectReference selPageRef = (PdfIndirectReference)flatKids.get(requestedPage-1);
        // Both references come from the flattened list, so pages in different Pages nodes can also
        // be swapped.
        PdfIndirectReference firstPageRef = (PdfIndirectReference)flatKids.get(0);
        PdfDictionary selectedPage = (PdfDictionary)resolveReference(reader, selPageRef);
        PdfDictionary firstPage = (PdfDictionary)resolveReference(reader, firstPageRef);
        
        // Each page keeps the parent of the slot it moves into, because the Kids arrays still list
        // the old numbers.
        PdfIndirectReference temp = (PdfIndirectReference)selectedPage.get(PdfName.PARENT);
        PdfIndirectReference temp2 = (PdfIndirectReference)firstPage.get(PdfName.PARENT);
        
        selectedPage.put(PdfName.PARENT, temp2);
        firstPage.put(PdfName.PARENT, temp);
        
        // The selected page's content is written under the first page's number, and the other way
        // round.
        addObjectWithNumber(selectedPage, firstPageRef.getNumber());
        addObjectWithNumber(firstPage, selPageRef.getNumber());
        
        // 4. write down result
        writer.getOs().flush();
        outputStream.write("%Incremental update below has been created with Acme My3Dpdf application\r\n\r\n\r\n".getBytes());
        for ( int i=0; i<pendingObjects.size(); i++) {
            PdfIndirectObject obj = (PdfIndirectObject) pendingObjects.elementAt(i);
            recordXrefOffset(obj);
            PdfIncrementalAccess.writeTo(obj, outputStream);
        }
        writeXref();
        writeTrailer();
        outputStream.close();

        // 5. reset state
        pendingObjects = new Vector();
        xrefEntries = new Vector();
        nextObjectNumber = originalSize;
        
        // The swap is undone on the two dictionary objects after they have been written.
        selectedPage.put(PdfName.PARENT, temp);
        firstPage.put(PdfName.PARENT, temp2);
    }
    
    
    /**
     * Depth-first walk appending references to leaf pages in document order; a node with Type
     * Pages is descended into instead of added.
     */
    private void collectPages(PdfArray pages, PdfArray singlePage) {
        ArrayList alPages = pages.getArrayList();
        for ( int i=0; i<alPages.size(); i++) {
            PdfIndirectReference leafRef = (PdfIndirectReference) alPages.get(i);
            PdfDictionary leaf = (PdfDictionary) resolveReference(reader, leafRef);
            if (  (leaf instanceof PdfDictionary) && leaf.get(PdfName.TYPE).equals(PdfName.PAGES) ) {
                PdfArray kids = (PdfArray) leaf.get(PdfName.KIDS);
                collectPages(kids, singlePage);
            } else {
                singlePage.add( leafRef );
            }
        }
    }

    
    
    /**
     * Pastes the configuration at its own 3D page and rectangle (EXACT_MATCH).
     */
    public int update(String ConfigurationFromWhichPDF, String destinationPDF) throws Exception {
        return update(-1, ConfigurationFromWhichPDF, null, destinationPDF);
    }

    /**
     * Copies the 3D annotation of ConfigurationFromWhichPDF onto a page of the source and writes
     * destinationPDF. Returns the page used, or -1 when the configuration has no 3D annotation or
     * AUTOMATIC finds no spot of at least 200 by 200.
     */
    public int update(final int pageNumberToUse, String ConfigurationFromWhichPDF, String ConfigurationFromWhichU3D, String destinationPDF)  throws Exception {
        // get copy for processing
        ProjectController project = My3DPDF.this_My3DPDF.getProject();

        // Project scripts are consumed here: copied into this updater, then cleared in the project
        // so they apply once.
        if (project.javaScript!=null) {
            runtimeJs = project.javaScript;
            project.javaScript = null;
        }

        if (project.documentJavaScript !=null) {
            documentJs = project.documentJavaScript;
            project.documentJavaScript = null;
            // Project document JavaScript overrides an earlier change request for U3D.
            u3dChangeRequired = false;
        }
        
        u3dFilename = ConfigurationFromWhichU3D;
        
        Pdf3DAnnotationReader configurator =  new Pdf3DAnnotationReader(ConfigurationFromWhichPDF);

        if (!configurator.hasAnnot3D()) {
            return -1; // indicates no annot 3d
        }

        // -1 means use the page holding the 3D annotation in the configuration, in EXACT_MATCH
        // mode.
        int pageNumber=pageNumberToUse;
        
        if (pageNumber==-1) {
            pageNumber = configurator.get3DpageNumber();
            IMPORT_MODE = EXACT_MATCH;
        } else {
            IMPORT_MODE = Settings.getInteger("IMPORT_MODE", MANUAL);
        }

        outputStream = new FileOutputStream(destinationPDF);
        writer = PdfIncrementalAccess.newWriter(document, outputStream);
        outputStream = writer.getOs();
        
        // 1. read in original file
        incrementalOffset =  incrementalUpdateOffset(sourceFilename);
        // When this class has already updated the source, the earlier update is dropped: only
        // bytes before its marker are parsed and copied, so results do not pile up.
        if (incrementalOffset!=-1) {
            // read only the part before the previous incremental update written by this application
            byte [] head = Arrays.copyOf(ProjectController.loadFile(new File(sourceFilename)), (int) incrementalOffset);
            // Reader, trailer and numbering are rebuilt from the truncated bytes, replacing what
            // the constructor read from the full file.
            reader = new PdfReader(head);
            reader.setAppendable(true);
            trailer = reader.getTrailer();
            originalSize = nextObjectNumber = ((PdfNumber)trailer.get(PdfName.SIZE)).intValue();
            // copy only the part before the previous incremental update written by this application
            writer.getOs().write(head);
        } else {
            // No earlier update from this class: copy the whole source.
            copyFile(new FileInputStream(sourceFilename), writer.getOs());
        }

        // 2. lock in target page
        setPageToUpdate(pageNumber);

        // 3. find empty spot on sheet of paper
        PdfRectangle target = null;

        // In EXACT_MATCH target stays null, as pasteAnnot3D then uses the source rectangle.
        if (IMPORT_MODE!=EXACT_MATCH) {
            if (IMPORT_MODE==MANUAL) {
                // MANUAL takes the 3D area and the five control areas from the annotation panel.
                target = My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.content_3D);
                
                configurator.setMenuRect (My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.menu));
                configurator.setPopupRect(My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.popup));
                configurator.setToolbarRect(My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.toolbar));
                configurator.setDynamicContentRect(My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.dynamic));
                configurator.setModelTitleRect(My3DPDF.this_My3DPDF.annotationPanel.getRect(AnnotationPanel.title));
            } else if (IMPORT_MODE==AUTOMATIC) {
                PageLayout pageMap = My3DPDF.this_My3DPDF.acrobatPanel.getPdfPageMap();
                // 5 percent margins on each side shrink the area searched for free space.
                pageMap.setMarginsPercentage(5, 5, 5, 5);
                target = pageMap.getEmptySpot(pageNumber);
                // A free spot under 200 units in either direction is refused.
                if (target.getWidth()<200 || target.getHeight()<200 ) {
                    return -1; // indicates off page
                }
            }
        }

        // 4. overwrite page with new content
        configurator.getControls();

        // The 3D area is shifted right by the menu width and up by the toolbar height, measured
        // after getControls, leaving room for them on the left and below.
        if (IMPORT_MODE==AUTOMATIC) {
            target.llx += configurator.getMenuWidth();
            target.lly += configurator.getToolbarHeight();
        }

        pasteAnnot3D(configurator, target);

        // 5. select page & create cross reference;
        close();
        
        return pageNumber;
    }

    /**
     * Selects the page that receives the annotations, loading its Annots array or starting an
     * empty one; throws IllegalArgumentException when the page does not exist.
     */
    public void setPageToUpdate(final int requestedPage) throws IllegalArgumentException
    {
        pageDictionary = reader.getPageN(requestedPage); // requestedPage is 1 based
        if (pageDictionary==null) {
            throw new IllegalArgumentException ("Invalid page number");
        }
        PdfObject annots = pageDictionary.get(PdfName.ANNOTS);
        // Annots may be direct or a reference; either gives the array, or null when absent.
        annotsArray = (PdfArray) resolveReference(reader, annots);

        // Original reference of the page, so close can rewrite the page dictionary under the same
        // number.
        pageOrigRef = reader.getPageOrigRef(requestedPage);
        if (annotsArray==null) {
            annotsArray = new PdfArray();
        }

        getMediaBox(requestedPage);
    }

    /**
     * Returns the four numbers of the page's MediaBox in stored order; the PDF rectangle order is
     * lower-left x, lower-left y, upper-right x, upper-right y.
     */
    public float [] getMediaBox(int pagenumber) {
        PdfArray a = (PdfArray)reader.getPageN(pagenumber).get(PdfName.MEDIABOX);
        ArrayList list = a.getArrayList();
        list.toArray();
        float [] mediaBox = new float[4];
        for (int i=0; i<4; i++) {
            mediaBox[i] = ((PdfNumber)list.get(i)).floatValue();
        }
        return mediaBox;
    }

    public PdfDictionary getPageDictionary() {
        return pageDictionary;
    }

    public PdfReader getReader() {
        return reader;
    }

    public Document getDocument() {
        return document;
    }

    public PdfWriter getWriter() {
        return writer;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Queues an object under the next free number.
     */
    private PdfIndirectReference addObject(PdfObject dictionary) {
        return addObjectWithNumber(dictionary, -1);
    }

    /**
     * Queues the object under owNumber, replacing an existing object, or under a new number when
     * owNumber is -1. The reference is returned straight away so it can be linked before writing.
     */
    private PdfIndirectReference addObjectWithNumber(PdfObject dictionary, final int owNumber) {
        int objectNumber = owNumber;
        if (objectNumber==-1) {
            objectNumber = nextObjectNumber++;
        }
        PdfIndirectObject object = PdfIncrementalAccess.newIndirectObject(objectNumber, dictionary, writer);
        pendingObjects.add(object);

        PdfIndirectReference objectReference = PdfIncrementalAccess.newReference(objectNumber);

        return objectReference;
    }

    /**
     * Queues an annotation and lists it on the page selected by setPageToUpdate.
     */
    public void addAnnotation(PdfAnnotation annotation) {
        PdfIndirectReference ref = addObject(annotation);
        annotsArray.add(ref);
    }

    /**
     * Queues a Flate-compressed stream of u3dContent with Type 3D and Subtype U3D.
     */
    public void addAnnotation3D(byte [] u3dContent, byte[] activationJs, byte[] documentJs, float left, float lower, float right, float upper) {
        PdfStream u3dStream = new PdfStream(u3dContent);
        u3dStream.flateCompress();
        u3dStream.put(PdfName.TYPE,    new PdfName("3D"));
        u3dStream.put(PdfName.SUBTYPE, new PdfName("U3D"));
        addObject(u3dStream);
    }

    /**
     * Pastes at the rectangle the 3D annotation has in its own file.
     */
    public void pasteAnnot3D(Pdf3DAnnotationReader ar) throws IOException {
        pasteAnnot3D(ar, ar.getAnnot3DRectangle());
    }

    /**
     * Copies document JavaScript, form controls and the 3D annotation from ar onto the selected
     * page. sourceRect and targetRect are set first because copyAndAdjustDict moves every copied
     * Rect from one to the other.
     */
    public void pasteAnnot3D(Pdf3DAnnotationReader ar, PdfRectangle target) throws IOException {
        this.sourceRect = ar.getAnnot3DRectangle();

        if (IMPORT_MODE==EXACT_MATCH) {
            this.targetRect = sourceRect;
        } else {
            this.targetRect = target;
        }

        this.currentAnnot3DReader = ar;
        writer.setCurrentPdfReaderInstance(ar.getReader());

        // The configuration's page maps to the target page, so P and similar page references in
        // copied objects point at the target page and the source page is never copied.
        objectRemap.put(new Integer(ar.getPageObjectNumber()), new Integer(pageOrigRef.getNumber()));


        // document javascript
        pasteDocumentJavaScript(ar);
        
        // form controls
        pasteFormControls();

        // paste 3D annot
        PdfDictionary ab3d = copyAndAdjustDict(ar.getAnnot3D(), false);

        // border width
        ab3d.put(PdfName.W,    new PdfNumber(0));

        // The 3D annotation gets the target rectangle directly instead of a moved one.
        ab3d.put(PdfName.RECT, targetRect.getPdfArray());

        // Listed in Annots but not in AcroForm Fields, since it is not a form field.
        pasteDictionary(ab3d, ar.getAnnot3DObjectNumber(), true, true, false);
    }

    /**
     * Makes the catalog have an AcroForm with a Fields array and a Names dictionary with a
     * JavaScript name tree, then adds one named action running the document JavaScript. The
     * catalog is rewritten only when an AcroForm or Names entry had to be added.
     */
    public void pasteDocumentJavaScript(Pdf3DAnnotationReader ar) throws IOException {
        PdfObject rootref = reader.getTrailer().get(PdfName.ROOT);
        PdfDictionary root = (PdfDictionary) resolveReference(reader, rootref);
        PdfIndirectReference acroFormRef;
        boolean rootChanged=false;

        // if acroform does not exist, copy it from the source
        acroFormRef = (PdfIndirectReference) root.get(PdfName.ACROFORM);
        // Without an AcroForm the configuration's one is copied with an empty Fields array;
        // pasteFormControls fills fieldsArray afterward.
        if (acroFormRef==null) {
            acroForm = ar.getAcroForm();
            fieldsArray = new PdfArray();
            acroForm.put(PdfName.FIELDS, fieldsArray);
            int acroFormNewObjNumber = pasteDictionary(acroForm, -1, false, false);
            acroFormRef = PdfIncrementalAccess.newReference(acroFormNewObjNumber);
            root.put(PdfName.ACROFORM, acroFormRef);
            rootChanged=true;
        } else {
            // acroform exists; make sure it has a "Fields" array
            acroForm = (PdfDictionary) resolveReference(reader, acroFormRef);
            // Rewritten under its own number in either branch so controls added later go into the
            // existing form.
            fieldsArray = (PdfArray) acroForm.get(PdfName.FIELDS);
            if (fieldsArray==null) {
                fieldsArray = new PdfArray();
                acroForm.put(PdfName.FIELDS, fieldsArray);
            }
            addObjectWithNumber(acroForm, acroFormRef.getNumber());
        }

        PdfDictionary namesDict;
        PdfIndirectReference namesRef;
        // Names may be absent, direct or a reference; resolveReference sets the indirect reference
        // that getIndRef reads below.
        namesDict = (PdfDictionary) resolveReference(reader, root.get(PdfName.NAMES));

        // if "names" does not exist; create
        if (namesDict==null) {
            namesDict = new PdfDictionary();
            namesRef = addObject(namesDict);
            root.put(PdfName.NAMES, namesRef);
            rootChanged=true;
        } else {
            namesRef = namesDict.getIndRef();
        }

        if (rootChanged) {
            addObjectWithNumber(root, root.getIndRef().getNumber());
        }

        // JavaScript object
        PdfDictionary javaScriptNamesDict;
        // The JavaScript entry is cast to a reference, so this code expects it to be indirect.
        PdfIndirectReference javaScriptNamesRef = (PdfIndirectReference) namesDict.get(PdfName.JAVASCRIPT);
       
        if (javaScriptNamesRef==null) {
            javaScriptNamesDict = new PdfDictionary();
            PdfIndirectReference javaScriptNamesDictRef = addObject(javaScriptNamesDict);
            namesDict.put(PdfName.JAVASCRIPT, javaScriptNamesDictRef);
            // Names changed because it gained a JavaScript entry, so it is rewritten under its
            // number.
            addObjectWithNumber(namesDict, namesRef.getNumber());
        } else {
            javaScriptNamesDict = (PdfDictionary) resolveReference(reader, javaScriptNamesRef);
            // The existing JavaScript tree is queued under its number before its Names array is
            // replaced below.
            addObjectWithNumber(javaScriptNamesDict, javaScriptNamesRef.getNumber());
        }

        // Uses the replacement script when one was set, otherwise the configuration's.
        PRStream contents = new PRStream (ar.getReader(), getDocumentJavaScript(ar));
        PdfIndirectReference contentsRef = addObject(contents);
        PdfDictionary jsAction = new PdfDictionary();
        PdfIndirectReference jsActionRef = addObject(jsAction);
        // A JavaScript action whose JS entry is the stream queued just above.
        jsAction.put(PdfName.S, PdfName.JAVASCRIPT);
        jsAction.put(PdfName.JS, contentsRef);
        PdfArray javascriptNamesArray = (PdfArray) javaScriptNamesDict.get(PdfName.NAMES);

        if (javascriptNamesArray==null) {
            javascriptNamesArray = new PdfArray();
        } else {
            // A previous entry of this class is dropped so that repeated updates keep one entry.
            javascriptNamesArray = this.stripKaonNames(javascriptNamesArray);   // copy without the previous entry of this application
        }

        javascriptNamesArray.add( new PdfString("Kaon"));
        javascriptNamesArray.add( jsActionRef);
        javaScriptNamesDict.put(PdfName.NAMES, javascriptNamesArray);
    }

    /**
     * documentJs set through replaceJavaScript or update takes priority over the configuration's
     * script.
     */
    private byte [] getDocumentJavaScript(Pdf3DAnnotationReader ar) throws IOException {
        byte [] javascript;
        if (documentJs == null) {
            javascript = ar.getDocumentJavaScript();
        } else {
            javascript = documentJs;
        }

        return javascript;
    }

    /**
     * Walks the name tree array as key/value pairs and copies every pair except one whose string
     * key equals the fixed name this class adds, compared ignoring case. For example keys A, B
     * with B matching give a two-element array holding A and its value.
     */
    private PdfArray stripKaonNames(PdfArray oa) {
        PdfArray newOa = new PdfArray();
        ArrayList ol = oa.getArrayList();

        for (int i=0; i<ol.size(); i+=2) {
            PdfObject key = (PdfObject) ol.get(i);
            if ( !(key instanceof PdfString &&  ((PdfString)key).toString().equalsIgnoreCase("Kaon")) ) {
                newOa.add(key);
                newOa.add( (PdfObject) ol.get(i+1));
            }
        }

        return newOa;
    }

    /**
     * Copies each control of the current configuration as a form field and widget annotation.
     * Names starting with Popup get Q (text justification) 0, 1 or 2 for left, center or right.
     * ChangeLock is copied without moving its Rect, and when the configuration has none a 1 by 1
     * text field of that name is added at the page origin.
     */
    private void pasteFormControls() throws IOException {
        Vector controls = this.currentAnnot3DReader.getControls();
        int i;
        boolean moveToOrigin;
        PdfDictionary control;

        boolean changeLockPresent = false;

        for (i=0; i<controls.size(); i++) {
            moveToOrigin=true;
            control = (PdfDictionary) controls.elementAt(i);
            PdfString controlName =  (PdfString) control.get(PdfName.T);

            // Quadding follows readPopupAlignment; any value other than center or right gives 0.
            if (controlName!=null && controlName.toString().startsWith("Popup")) {
                int justify=0;
                if (popupAlignment.equals("center")) justify=1;
                if (popupAlignment.equals("right")) justify=2;
                control.put(PdfName.Q, new PdfNumber(justify));
            }

            
            if (controlName!=null && controlName.toString().equals("ChangeLock")) {
                changeLockPresent = true;
                moveToOrigin = false;
            }

            // Every control goes into both Annots and Fields, with its Rect moved from sourceRect
            // to targetRect unless moveToOrigin is false.
            pasteDictionary(control, -1, true, moveToOrigin);
        }

        if (!changeLockPresent) {
            // add ChangeLock text field
            PdfDictionary check = new PdfDictionary();
            check.put(PdfName.T,  new PdfString("ChangeLock"));
            check.put(PdfName.TYPE, PdfName.ANNOT);
            check.put(PdfName.SUBTYPE,  PdfName.WIDGET);
            check.put(PdfName.FT,  PdfName.TX);
            check.put(PdfName.MK, new PdfDictionary());
            check.put(PdfName.P, pageOrigRef);
            check.put(PdfName.RECT, new PdfRectangle(0, 0, 1, 1).getPdfArray());
            
            // The added ChangeLock field is registered in Fields only, not in the page's Annots.
            fieldsArray.add(addObject(check));
        }
    }

    /**
     * Pastes a dictionary that is not a 3D annotation.
     */
    public int pasteDictionary(PdfDictionary dic, int oldN, boolean isAnnot, boolean moveToOrigin) {
        return pasteDictionary(dic, oldN, isAnnot, false, moveToOrigin);
    }

    /**
     * Queues dic under a new number after moving its Rect, registers it in Annots and Fields as
     * asked, then copies everything it references. Returns the new number.
     */
    public int pasteDictionary(PdfDictionary dic, int oldN, boolean isAnnot, boolean is3DAnnot, boolean moveToOrigin) {
        // The returned copy is ignored; the Rect change is written into dic itself, which is the
        // object queued next.
        copyAndAdjustDict(dic, moveToOrigin);
        PdfIndirectReference ref = addObject(dic);
        int newN = ref.getNumber();

        if (isAnnot) {
            annotsArray.add(ref);
            // A 3D annotation appears in Annots only; other annotations are also form fields.
            if (!is3DAnnot) {
                fieldsArray.add(ref);
            }
        }

        // The mapping is stored before children are copied, so a child that refers back to dic
        // gets the new number instead of a second copy.
        if (oldN>0) {
            objectRemap.put(new Integer(oldN), new Integer(newN));
        }

        // dic's references are rewritten in place, so its queued object ends up pointing to the
        // copies.
        pasteChildren(dic, null);
        return newN;
    }

    /**
     * Rewrites dictionary oldRoot in place: direct subdictionaries are copied and walked, and each
     * indirect reference into the configuration becomes a reference to an object copied from it or
     * already mapped. The stream under OnInstantiate can be replaced by runtimeJs and the stream
     * under 3DD by new U3D data.
     */
    public void pasteChildren(PdfDictionary oldRoot, String name) {
        boolean pasteJs = false;
        boolean pasteU3Dstream = false;
        Set keys = oldRoot.getKeys();
        Iterator ki = keys.iterator();
        while (ki.hasNext()) {
            PdfName key = (PdfName) ki.next();
            PdfObject value = (PdfObject) oldRoot.get(key);

            // Direct dictionaries are copied with their Rect moved, then walked.
            if (value instanceof PdfDictionary) {
                PdfDictionary newDic = copyAndAdjustDict((PdfDictionary) value, true);
                oldRoot.put(key, newDic);
                pasteChildren(newDic, key.toString());

            } else if (value instanceof PRIndirectReference) {
                // The flag is set when this key is read and cleared only when a stream takes the
                // replacement.
                if (key.equals(onInstantiateKey)) {
                    pasteJs = true;
                }

                if (key.equals(u3dStreamKey)) {
                    pasteU3Dstream = true;
                }
                
                int oldN = ((PRIndirectReference)value).getNumber();

                // Already copied, or the source page mapped in pasteAnnot3D: only the reference is
                // swapped.
                Integer newNInt = (Integer) objectRemap.get(new Integer(oldN));
                if (newNInt!=null) {
                    oldRoot.put(key, PdfIncrementalAccess.newReference(newNInt.intValue()));
                    continue;
                }

                PdfObject target = resolveReference(this.currentAnnot3DReader.getReader(), (PdfObject) value);
                int newN;
                if (target instanceof PRStream) {
                    // A new stream built from the source stream, so setData below works on the
                    // copy.
                    PRStream stream = new PRStream((PRStream)target, (PdfDictionary)target);

                    if (pasteJs) {
                        if (runtimeJs!=null) {
                            stream.setData(runtimeJs);
                            pasteJs= false;
                        }
                    }
                    if (pasteU3Dstream) {
                        try {
                            // With a U3D file name the file is read whole and passed through
                            // TransformPatcher using the project's three orientation angles;
                            // hotspot options are not applied on this branch.
                            if (u3dFilename!=null) {
                                File fin=new File(u3dFilename);

                                int l = (int) fin.length();
                                byte [] original = new byte[l];
                                DataInputStream din = new DataInputStream(new FileInputStream(u3dFilename));
                                din.readFully(original);
                                din.close();
                                ProjectController project = My3DPDF.this_My3DPDF.getProject();

                                TransformPatcher tp=new TransformPatcher(original, project.ORI_THETA, project.ORI_PHI, project.ORI_PSI);
                                tp.perform();
                                stream.setData(original);

                            } else {
                                // Without a file, the configuration's U3D bytes are used, or
                                // u3dData which is consumed here so it replaces one stream only.
                                byte [] uncompressed = this.currentAnnot3DReader.getU3DStreamBytes();
                                if (u3dData!=null) {
                                    uncompressed = u3dData;
                                    u3dData = null;
                                }

                                ProjectController project = My3DPDF.this_My3DPDF.getProject();
                                TransformPatcher tp = new TransformPatcher(uncompressed, project.ORI_THETA, project.ORI_PHI, project.ORI_PSI);
                                tp.perform();

                                stream.setData(applyHotspotOptions(uncompressed));
                            }
                        } catch (IOException e) {
                            // On a read failure the copied stream keeps its source data.
                            e.printStackTrace();
                        }
                        pasteU3Dstream = false;
                    }
                    
                    // Streams are pasted like dictionaries, which also copies what their
                    // dictionary references.
                    newN = pasteDictionary(stream, oldN, false, true);
                } else if (target instanceof PdfDictionary) {
                    PdfDictionary newOne = new PdfDictionary();
                    newOne.merge( (PdfDictionary)target);
                    newN = pasteDictionary(newOne, oldN, false, true);
                } else if (target instanceof PdfArray && !key.equals(PdfName.RECT)) {
                    PdfArray src = (PdfArray) target;
                    PdfArray newOne = copyArray(src);
                    newN = pasteArray(newOne);
                } else {
                    newN = addObject(target).getNumber();
                }

                // The key now points to the copy in the output.
                oldRoot.put(key, PdfIncrementalAccess.newReference(newN));
            }
        }
    }

    /**
     * Returns a new dictionary holding src's entries. When moveToOrigin is set and src has a Rect,
     * the Rect moved from sourceRect to targetRect is written into src, not into the returned
     * copy, which got its entries before the change.
     */
    private PdfDictionary copyAndAdjustDict(PdfDictionary src, boolean moveToOrigin) {
        PdfDictionary newOne = new PdfDictionary();
        // copy all properties to new dictionary
        newOne.merge(src);

        PdfArray oa = (PdfArray) src.get(PdfName.RECT);
        if (oa!=null && moveToOrigin) {
            // NoAdjust marks a Rect that must stay put; the key itself is removed from src.
            if ((PdfName)src.get(PdfName_NOADJUST)==null) {
                PdfRectangle r = new PdfRectangle(oa);
                r.move(sourceRect, targetRect);
                src.put(PdfName.RECT, r.getPdfArray());
            } else {
                src.remove(PdfName_NOADJUST);
            }
        }

        return newOne;
    }

    /**
     * Shallow copy: a new array holding the same element objects.
     */
    private PdfArray copyArray(PdfArray root) {
        PdfArray newOne = new PdfArray();
        ArrayList ol = root.getArrayList();

        for (int i=0; i<ol.size(); i++) {
            newOne.add((PdfObject)ol.get(i));
        }

        return newOne;
    }

    /**
     * Queues the array under a new number, then replaces each indirect element with a reference to
     * its copy in the output. Returns the array's own number, not the numbers of copied elements.
     */
    public int pasteArray(PdfArray root) {
        // Numbered before its elements are copied, so the array comes before them in the output.
        int newN = addObject((PdfObject)root).getNumber();
        final int arrayN = newN;

        ArrayList ol = root.getArrayList();
        for (int i=0; i<ol.size(); i++) {
            PdfObject value = (PdfObject) ol.get(i);
            // Direct dictionaries inside the array are queued as separate objects with their own
            // references copied.
            if (value instanceof PdfDictionary) {
                pasteDictionary((PdfDictionary)value, -1, false, false);
            } else if (value instanceof PRIndirectReference) {
                int oldN = ((PRIndirectReference)value).getNumber();

                // Elements already copied only get their reference swapped.
                Integer newNInt = (Integer) objectRemap.get(new Integer(oldN));
                if (newNInt!=null) {
                    ol.set(i, PdfIncrementalAccess.newReference(newNInt.intValue()));
                    continue;
                }
                
                PdfObject target = resolveReference(currentAnnot3DReader.getReader(), (PdfObject) value);
                if (target instanceof PRStream) {
                    newN = pasteDictionary(new PRStream((PRStream)target, (PdfDictionary)target), oldN, false, true);
                } else if (target instanceof PdfDictionary) {
                    PdfDictionary newOne = new PdfDictionary();
                    newOne.merge( (PdfDictionary)target);
                    newN = pasteDictionary(newOne, oldN, false, true);
                } else if (target instanceof PdfArray) {
                    PdfArray src = (PdfArray) target;
                    PdfArray newOne = copyArray(src);
                    newN = pasteArray(newOne);
                } else {
                    newN = addObject(target).getNumber();
                }

                // The element is replaced in the array's list.
                ol.set(i, PdfIncrementalAccess.newReference(newN));
            }
        }
        return arrayN;
    }

    /**
     * Finishes an update: writes the marker, the queued objects, the page's Annots array as a new
     * object, the page dictionary under its original number pointing to that array, then the xref
     * and trailer, and closes the output.
     */
    public void close() throws IOException {
        // Bytes buffered by the writer go out first so the marker and objects follow the copied
        // original.
        writer.getOs().flush();
        // write data
        outputStream.write("%Incremental update below has been created with Acme My3Dpdf application\r\n\r\n\r\n".getBytes());

        for ( int i=0; i<pendingObjects.size(); i++) {
            PdfIndirectObject obj = (PdfIndirectObject) pendingObjects.elementAt(i);
            recordXrefOffset(obj);
            PdfIncrementalAccess.writeTo(obj, outputStream);
        }

        // write annot array
        int newN = nextObjectNumber++;
        // The Annots array takes the last new number, so new numbers in the xref stay contiguous.
        PdfIndirectObject obj = PdfIncrementalAccess.newIndirectObject(newN, annotsArray, writer);
        recordXrefOffset(obj);
        PdfIncrementalAccess.writeTo(obj, outputStream);

        // set annot array in page
        pageDictionary.put(PdfName.ANNOTS, PdfIncrementalAccess.newReference(newN));

        // write page
        obj = PdfIncrementalAccess.newIndirectObject(pageOrigRef.getNumber(), pageDictionary, writer);
        // The page keeps its original number, so the xref entry overrides the old page object.
        recordXrefOffset(obj);
        PdfIncrementalAccess.writeTo(obj, outputStream);

        // write end of document stuff
        writeXref();
        // The trailer must follow the xref because it records the xref offset.
        writeTrailer();
        outputStream.close();
    }

    /**
     * Records where obj begins in the output. An existing object (number below originalSize) is
     * added as a pair to xrefEntries; a new one is stored at objectOffsets[n - originalSize], e.g.
     * object 42 with originalSize 40 goes to slot 2.
     */
    private void recordXrefOffset(PdfIndirectObject obj) {
        int n = PdfIncrementalAccess.getNumber(obj);
        // The counter counts bytes written through the writer's stream, including the copied
        // original.
        int offs = writer.getOs().getCounter();
        if (!(n>=originalSize)) {
            // existing object overwritten by the update
            xrefEntries.add(new Integer(n));
            xrefEntries.add(new Integer(offs));
        } else {
            objectOffsets[n-originalSize] = offs;
        }
    }


    /**
     * Copies all of in to out and leaves out open.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        copyFile(in, out, Long.MAX_VALUE, false);
    }

    /**
     * Copies at most length bytes in 10240-byte reads, always closes in, and closes out only on
     * request. With length 15000, a first read of 10240 leaves 4760, and a second read of 10240
     * writes just 4760 and stops.
     */
    public static void copyFile(InputStream in, OutputStream out, long length, boolean closeOutputStream) throws IOException {
        byte[] buf = new byte[10240];
        int len = in.read(buf);
        while (len != -1) {
            if (len>=length) {
                int l=(int) length;
                out.write(buf, 0, l);
                break;
            }
            length-=len;
            out.write(buf, 0, len);
            len = in.read(buf);
        }
        in.close();
        if (closeOutputStream) out.close();
    }

    /**
     * Writes the update's xref: one single-entry subsection per rewritten existing object, then
     * one subsection covering every new number. Each entry is a zero-padded 10-digit offset with
     * generation 00000, e.g. offset 1234 gives 0000001234 00000 n.
     */
    private void writeXref() throws IOException {
        // Stored for startxref in writeTrailer.
        xrefOffset = writer.getOs().getCounter();
        outputStream.write("xref\r\n".getBytes());
        // xrefEntries holds number/offset pairs, hence the step of 2.
        for (int i=0; i<xrefEntries.size(); i+=2) {
            int objectN = ((Integer)xrefEntries.elementAt(i)).intValue();
            int offset  = ((Integer)xrefEntries.elementAt(i+1)).intValue();
            outputStream.write( (""+objectN + " 1\r\n").getBytes());
            String entry = "0000000000"+offset;
            entry=entry.substring(entry.length()-10);
            entry +=" 00000 n\r\n";
            outputStream.write(entry.getBytes());
        }

        // Every number from originalSize to nextObjectNumber-1 was handed out by
        // addObjectWithNumber or close, each for a written object, so the new range has no gaps;
        // e.g. originalSize 40 and nextObjectNumber 43 give the header 40 3 and three entries.
        int l = nextObjectNumber-originalSize;
        if (l>0) {
            outputStream.write(
                    (""+originalSize+" " + (nextObjectNumber - originalSize) +"\r\n").getBytes()
            );
            for (int i=0; i<(nextObjectNumber-originalSize); i++) {
                String entry = "0000000000"+objectOffsets[i];
                entry=entry.substring(entry.length()-10);
                entry += " 00000 n\r\n";
                outputStream.write(entry.getBytes());
            }
        }
    }

    /**
     * Writes the source trailer with Prev set to the source's last xref offset and Size set to the
     * next free number, then startxref and the end marker.
     */
    private void writeTrailer() throws IOException {
        trailer.put(PdfName.PREV,     new PdfNumber(reader.getLastXref()));
        trailer.put(PdfName.SIZE,     new PdfNumber(nextObjectNumber));

        outputStream.write("trailer\n".getBytes());
        // The trailer keeps its other entries such as Root, whose object number does not change.
        trailer.toPdf(writer, outputStream);

        outputStream.write("\nstartxref\n".getBytes());
        outputStream.write((""+xrefOffset).getBytes());
        outputStream.write("\n%%EOF\n".getBytes());
    }

    /**
     * Records that source object oldN is written as newN.
     */
    private void mapObjectNumber(int oldN, int newN) {
        objectRemap.put(new Integer(oldN), new Integer(newN));
    }

    /**
     * Returns a reference's target from reader and tags it with that reference so getIndRef works
     * later; null and direct objects come back unchanged.
     */
    static PdfObject resolveReference(PdfReader reader, PdfObject dic) {
        if (dic==null){
            return dic;
        }
        if (dic instanceof PRIndirectReference) {
            PdfObject o= reader.getPdfObject(((PRIndirectReference) dic).getNumber());
            if (o!=null) {
                o.setIndRef((PRIndirectReference)dic);
            }
            return o;
        } else {
            return dic;
        }
    }
    
    /**
     * True when the source holds an update written by this class; the offset found is kept for
     * getIncrementalUpdateOffset.
     */
    public boolean is3DPDF() {
        incrementalOffset=incrementalUpdateOffset(sourceFilename);
        return incrementalOffset!=-1;
    } 
    
    /**
     * Returns the byte offset where the first 40 characters of the marker written before each
     * update first occur in the file, or -1. Only the prefix is compared, so the line-ending bytes
     * after it do not matter; a read error is printed and leaves offset as it was.
     */
    public static long incrementalUpdateOffset(String filename) {
        boolean marksequence=false;
        long offset=-1;
        long currentOffset=0;
        String mark="%Incremental update below has been created with Acme My3Dpdf application\r\n\r\n";
        
        mark = mark.substring(0, 40);
        
        byte [] markbuf = mark.getBytes();
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename), 10240);
            int i = bis.read();
            while ( i != -1) {
                // A byte equal to the first marker byte starts a candidate match; offset holds its
                // position while the rest is compared.
                if (i==markbuf[0]) {
                    marksequence=true;
                    offset=currentOffset;
                    for (int j=1; j<markbuf.length; j++) {
                        i= bis.read();
                        currentOffset++;
                        // A mismatch drops the candidate and scanning goes on after the mismatched
                        // byte.
                        if (i!=markbuf[j]) {
                            marksequence=false;
                            offset=-1;
                            break;
                        }
                    }
                    if (marksequence) {
                        break;
                    }
                }
                i = bis.read();
                currentOffset++;
            }
            bis.close();
            
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return offset;
    }

    
    /**
     * Rewrites U3D textures with the hotspot color and transparency when both are set; otherwise,
     * or on any exception, the input array is returned.
     */
    private byte[] applyHotspotOptions(byte[] original) {  
        byte[] result = original; 
        boolean needRewrite= hotspotTransparency!=null && hotspotColor!=null;
        
        if (needRewrite) {
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(original);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                U3DTextureRewriter tr = new U3DTextureRewriter(bin, bout, hotspotColor, hotspotTransparency);

                tr.perform();
                result=bout.toByteArray();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        
        return result;
    }
    
    

    /**
     * Returns the first page (1-based) with an annotation of Subtype 3D, or 0 if none. As it goes
     * it leaves pageDictionary and annotsArray set to the last page it examined.
     */
    public int pageWithU3D() {
        PdfName u3dSubtype = new PdfName("3D");
        int i, n=reader.getNumberOfPages();
        int multipagePDF=0;

        // Pages are searched in order and the first match ends the search.
        for(i=1; i<=n; i++){
            pageDictionary = reader.getPageN(i);
            pageDictionary.getIndRef().getNumber();

            PdfObject annotslimb = pageDictionary.get(PdfName.ANNOTS);
            if (annotslimb == null) {
                continue;
            }

            // Annots may be a reference; a page whose entry is not an array is skipped.
            annotslimb = resolveReference(reader, annotslimb);
            if (!(annotslimb instanceof PdfArray)) {
                continue;
            }
            annotsArray = (PdfArray) annotslimb;

            PdfArray annots = (PdfArray) annotslimb;
            ArrayList alAnnots = annots.getArrayList();
            ListIterator liAnnots = alAnnots.listIterator();
            PRIndirectReference object;
            PdfObject leaf;

            // check all annots in page
            while (liAnnots.hasNext()) {
                Object annot = liAnnots.next();

                object= (PRIndirectReference) annot;
                leaf = resolveReference(reader, object);

                if ( !(leaf instanceof PdfDictionary) ) {
                    continue;
                }

                // Every annotation entry is resolved as an indirect reference and non-dictionaries
                // are skipped.
                PdfName keyWord = (PdfName)((PdfDictionary)leaf).get(PdfName.SUBTYPE);
                if (keyWord.equals(u3dSubtype)) {
                    multipagePDF=i;
                    break;
                }
            }

            // -0 equals 0, so this stops once a page was found.
            if (multipagePDF!=-0) {
                break;
            }
        }
        
        return multipagePDF;
    }

    // arguments: source pdf, destination pdf, page to move to the front
    public static void main(String[] arg) {
        try {
            // Arguments: source PDF, destination PDF, 1-based page to move to the front; exits
            // only on success.
            new PdfIncrementalUpdater(arg[0]).makeFirst(Integer.parseInt(arg[2]), arg[1]);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
