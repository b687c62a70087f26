/*
 * Finds the first 3D annotation in a PDF opened for appending. It then exposes that annotation's
 * 3D stream, the stream's instantiation script, the document-level script and the widget controls
 * on the same page. The constructor measures the bounding boxes of the menu, popup, toolbar,
 * dynamic-content and model-title widget groups from an untransformed control list, then clears
 * the control cache. Callers may then set target rectangles, and the next getControls call
 * rebuilds the list with copies of the affected widgets, rescaled from the original group bounds
 * to the targets. Menu-item and hotspot counts come from scanning the instantiation script text.
 */
package com.brivorio.formats.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfIncrementalAccess;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

/**
* Class Pdf3DAnnotationReader is used for reading 3D data from PDF file
* <P>
* To load information from PDF document code should look like this:<BR>
* Pdf3DAnnotationReader pdfReader = new Pdf3DAnnotationReader(pdfFileName);<BR>
* stream = pdfReader.getU3DStream();<BR>
* <BR>
* To get the runtime JavaScript:<BR>
* byte[] javaScriptBytes = pdfReader.getRuntimeJavaScript();<BR>
*/
public class Pdf3DAnnotationReader
{
    private String fileName;

    /**
     * Stays open for the object's lifetime because getPRStreamBytes and getPRStreamBytesRaw read
     * stream data from it on demand; it is closed only in finalize.
     */
    private RandomAccessFileOrArray fileSource;

    private PdfReader reader;
    /**
     * Left pointing at the page that holds the 3D annotation, or at the last page when no page has
     * one; getControls reads this page's Annots entry.
     */
    private PdfDictionary currentPage; // dictionary of current page
    private int pageObjectNumber; // object number for current page

    private PdfArray annotsArray; // array of annotations
    private PdfDictionary annot3D; // dictionary of first 3D annotation found

    /**
     * Stays -1 when no page carries a 3D annotation.
     */
    private int page3DNumber = -1; // page number where annotation was found
    /**
     * Refreshed from getMenuCount on each getControls rebuild; Control_ widgets whose parsed index
     * is at or above it are left out of the list.
     */
    private int menuCount = 0;    
    /**
     * Largest width of any Control_ widget seen, measured after any transformation; it only ever
     * grows and also counts widgets that the index filter drops.
     */
    private float menuWidth = 0;
    /**
     * Height of the toolbar bounds measured in the constructor; stays 0 when the page has no
     * toolbar widgets.
     */
    private float toolbarHeight = 0;
    /**
     * Cached result of getControls, where null means stale; the constructor and every target
     * setter reset it so that the next call rebuilds with the current targets.
     */
    private Vector controlsCache = null;

    private PRStream u3dStream; // 3D stream object from annot3D

    /**
     * Each original rectangle is a bounding box measured in the constructor from untransformed
     * widgets; each target is supplied by a caller, and a null target means that group is not
     * moved.
     */
    private PdfRectangle originalMenuRect;
    private PdfRectangle targetMenuRect;
    private PdfRectangle originalPopupRect;
    private PdfRectangle targetPopupRect;
    private PdfRectangle originalToolbarRect;
    private PdfRectangle targetToolbarRect;
    private PdfRectangle originalDynamicContentRect;
    private PdfRectangle targetDynamicContentRect;
    private PdfRectangle originalModelTitleRect;
    private PdfRectangle targetModelTitleRect;

    /**
     * Filled once by the static block from the name arrays below; lookups match exact,
     * case-sensitive widget titles.
     */
    private static HashSet allToolbarNameSet = new HashSet(); // all controls including non-interactive 
    private static HashSet toolbarButtonNameSet = new HashSet(); // toolbar buttons
    private static HashSet alertControlNameSet = new HashSet(); // controls that display alert messages
    /**
     * Text from the opening bracket after DYNAMIC_CONTENT_CLASSES up to, but not including, the
     * closing bracket; set by getDynamicContentRectangle and null until then.
     */
    private String dynamicContentClasses;
    private static String allToolbarNames[] = {
        "ResetButton", "MeasureButton", "MeasureButtonOn", "MoveButton", "MoveButtonOn",
        "Move Up", "Move Left", "Move Right", "Move Down",
        "TurnButton", "TurnButtonOn", "Turn Up", "Turn Left", "Turn Right", "Turn Down",
        "ZoomOutButton", "ZoomInButton"};
    private static String toolbarButtonNames[] = {
        "ResetButton", "MeasureButton", "MoveButton", "TurnButton",
        "ZoomOutButton", "ZoomInButton"};
    private static String alertControlNames[] = {
        "Alert Message", "Display Measurement", "Display Measurement_hide"};

    static {
        for (int j = 0; j < allToolbarNames.length; j++)
            allToolbarNameSet.add(allToolbarNames[j]);
        for (int j = 0; j < toolbarButtonNames.length; j++)
            toolbarButtonNameSet.add(toolbarButtonNames[j]);
        for (int j = 0; j < alertControlNames.length; j++)
            alertControlNameSet.add(alertControlNames[j]);
    }

    /**
     * Reads the whole file into memory for PdfReader while keeping the random-access source open
     * for later stream reads. The rectangle measurements rely on getControls running while every
     * target is null, so widgets are captured at their stored positions. The cache is cleared at
     * the end because it was built while originalModelTitleRect was still null; a rebuild now
     * drops Model Title unless a dynamic-content target is set.
     */
    public Pdf3DAnnotationReader(String filename)
        throws 
        IOException,
        DocumentException
    {
        fileName = filename;
        fileSource = new RandomAccessFileOrArray(filename,true,false);
        reader = new PdfReader(PdfIncrementalAccess.getBytes(fileSource));
        reader.setAppendable(true);
        findAnnot3D();
        // Without a 3D annotation no group is measured, so every original rectangle stays null.
        if (annot3D == null)
            return; // No 3D annotation on any page
        originalMenuRect = getMenuRectangle();
        originalPopupRect = getPopupRectangle();
        originalToolbarRect = getToolbarRectangle();
        if (originalToolbarRect != null)
            toolbarHeight = originalToolbarRect.getHeight();
        originalDynamicContentRect = getDynamicContentRectangle();
        originalModelTitleRect = getModelTitleRectangle();
        controlsCache = null;
    }
    
    public int get3DpageNumber()
    {
        return page3DNumber;
    }
    
    public boolean hasAnnot3D()
    {
        return (annot3D != null);
    }
    
    public float getMenuWidth()
    {
        return (menuCount > 0 ? menuWidth : 0);
    }
    
    public float getToolbarHeight()
    {
        return toolbarHeight;
    }

    public PdfReader getReader() {
        return reader;
    }

    public int getPageObjectNumber() {
        return pageObjectNumber;
    }

    /**
     * Each target setter only records the rectangle; the transformation itself happens on the next
     * getControls call.
     */
    public void setMenuRect(PdfRectangle rect)
    {
        targetMenuRect = rect;
        controlsCache = null;
    }

    public void setPopupRect(PdfRectangle rect)
    {
        targetPopupRect = rect;
        controlsCache = null;
    }

    public void setToolbarRect(PdfRectangle rect)
    {
        targetToolbarRect = rect;
        controlsCache = null;
    }

    public void setDynamicContentRect(PdfRectangle rect)
    {
        targetDynamicContentRect = rect;
        controlsCache = null;
    }

    public void setModelTitleRect(PdfRectangle rect)
    {
        targetModelTitleRect = rect;
        controlsCache = null;
    }

    /**
     * Scans pages in order and stops at the first annotation whose subtype is /3D, so later 3D
     * annotations are never seen. Each Annots entry is cast to PRIndirectReference, so entries are
     * expected to be indirect references.
     */
    private void findAnnot3D() 
    {
        PdfName subtype3D = new PdfName("3D");
        int pageCount = reader.getNumberOfPages();
        annot3D = null;
        for (int page = 1; page <= pageCount; page++) {
            currentPage = reader.getPageN(page);
            pageObjectNumber = currentPage.getIndRef().getNumber();
            // Annots may itself be an indirect reference, so it is resolved before the array test.
            PdfObject annotsObj = (PdfObject)currentPage.get(PdfName.ANNOTS);
            if (annotsObj != null) {
                annotsObj = PdfIncrementalUpdater.resolveReference(reader,annotsObj);
                if (annotsObj instanceof PdfArray) {
                    annotsArray = ((PdfArray)annotsObj);
                    // Lookup 3D annotation in annotation array, only first 3D annotation is accepted
                    ArrayList arrayList = ((PdfArray)annotsObj).getArrayList();
                    for (ListIterator iter = arrayList.listIterator();iter.hasNext();) {
                        Object item = iter.next();
                        PRIndirectReference annotRef = (PRIndirectReference)item;
                        PdfObject annotObj = PdfIncrementalUpdater.resolveReference(reader,annotRef);
                        if (annotObj instanceof PdfDictionary) {
                            PdfObject subtype = ((PdfDictionary)annotObj).get(PdfName.SUBTYPE);
                            // The subtype is cast to PdfName without a null check, so every
                            // annotation dictionary on the scanned pages is expected to carry
                            // /Subtype.
                            if (((PdfName)subtype).equals(subtype3D)) {
                                annot3D = (PdfDictionary)annotObj;
                                // Attaching the reference lets getAnnot3DObjectNumber report the
                                // object number later.
                                annot3D.setIndRef(annotRef);
                                page3DNumber = page;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public PdfDictionary getAnnot3D() 
    {
        return annot3D;
    }

    /**
     * Requires a 3D annotation; call hasAnnot3D first.
     */
    public int getAnnot3DObjectNumber() {
        return annot3D.getIndRef().getNumber();
    }

    /**
     * Resolves the annotation's /3DD entry once and caches it in u3dStream; later calls return the
     * cached stream without touching the reader.
     */
    public PRStream getU3DStream()
    {   
        if (annot3D == null)
            return null;
        if (u3dStream != null)
            return u3dStream;
        
        PRIndirectReference dRef = (PRIndirectReference)annot3D.get(new PdfName("3DD"));
        u3dStream = (PRStream)PdfIncrementalUpdater.resolveReference(reader, dRef);
        return u3dStream;    
    }
    
    /**
     * Reports the cached stream's number, so getU3DStream must have run first.
     */
    public int getU3DStreamObjectNumber() {
        if (annot3D == null)
            return -1;
        return u3dStream.getIndRef().getNumber();
    }

    public PdfRectangle getAnnot3DRectangle() 
    {
        return new PdfRectangle(annot3D);
    }
    
    /**
     * Returns the stored, still-encoded bytes. It returns null until getU3DStream has loaded the
     * stream, whereas getU3DStreamBytes loads it itself.
     */
    public byte[] getU3DStreamBytesRaw() throws IOException
    {
        if (annot3D == null) 
            return null;
        if (u3dStream == null)
            return null;
        
        return getPRStreamBytesRaw(u3dStream);
    }

    /**
     * Gets the U3D stream contents as a byte array.
     * 
     * @return The content data of the stream, decompressed using filters, if any
     * @throws IOException
     */
    public byte[] getU3DStreamBytes() throws IOException
    {
        if (annot3D == null) 
            return null;

        if (u3dStream == null)
            u3dStream = getU3DStream();
        return getPRStreamBytes(u3dStream);
    }

    /**
     * Reads through fileSource, so it works only while finalize has not yet closed the source.
     */
    public byte[] getPRStreamBytesRaw(PRStream stream) throws IOException
    {    
        if (stream == null)
            return null;

        byte res[] = PdfReader.getStreamBytesRaw(stream,fileSource);
        return res;
    }

    /**
     * Gets the stream contents as a byte array.
     * 
     * @param stream The stream to read.
     * @return The content data of the stream, decompressed using filters, if any
     * @throws IOException
     */
    public byte[] getPRStreamBytes(PRStream stream) throws IOException
    {    
        if (stream == null)
            return null;

        byte res[] = PdfReader.getStreamBytes(stream,fileSource);
        return res;
    }

    /**
     * Loads the 3D stream, resolves its /OnInstantiate entry to a stream and returns the decoded
     * bytes. The result is null when there is no 3D stream or no such entry. getMenuCount and
     * getHotspotCount each call this, so the script is fetched and decoded again on every call.
     */
    public byte[] getJavaScript() throws IOException {
        getU3DStream();
        if (u3dStream == null) {
            return null;
        }
        PRIndirectReference jsRef = (PRIndirectReference)getU3DStream().get(new PdfName("OnInstantiate"));
        if (jsRef == null)
            return null;
        PRStream jsStream = (PRStream)PdfIncrementalUpdater.resolveReference(reader, jsRef);
        byte[] runtimeJavaScriptBytes = getPRStreamBytes(jsStream);
        return runtimeJavaScriptBytes;
    }

    public byte[] getRuntimeJavaScript() throws IOException {
        byte[] js = getJavaScript();

        return trimRuntimeScript(js);
    }

    /**
     * Keeps only the part of the script between the first asterisk banner line and the MILLIMETER
     * declaration.
     */
    private byte[] trimRuntimeScript(byte[] js) {
        if (js == null)
            return null;
        StringBuffer sb = new StringBuffer(new String(js));
        // Drops everything before the banner; when the banner is absent, the start is left as is.
        int ind = sb.indexOf("/***************");
        if (ind != -1)
            sb.delete(0,ind);
        // Drops everything from the declaration to the end; when it is absent, the end is left as
        // is.
        ind = sb.indexOf("var MILLIMETER");
        if (ind != -1)
            sb.delete(ind,sb.length());
        // Decoding and encoding both use the platform default charset.
        return sb.toString().getBytes();
    }

    /**
     * reader.getJavaScript gathers the document-level scripts; lines touching .alignment are
     * commented out before the bytes are returned.
     */
    public byte[] getDocumentJavaScript() throws IOException {
        String js = reader.getJavaScript();
        if (js == null) {
            return null;
        }
        js = commentOutAlignment(js);
        byte[] documentLevelJavaScriptBytes = js.getBytes();
        return documentLevelJavaScriptBytes;
    }

    /**
     * Works line by line so that each changed line keeps its place, and every output line ends
     * with a single newline whatever ending the input used. The buffer gets 1000 extra characters
     * of headroom for the added comment text.
     */
    private String commentOutAlignment(String js) {
        StringBuffer sb = new StringBuffer(js.length() + 1000);
        BufferedReader reader = new BufferedReader(new StringReader(js));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int ind = line.indexOf(".alignment");
                // Lines already starting with // are left alone, so running this twice does not
                // double the prefix.
                if (ind != -1 && !line.startsWith("//"))
                    line = "//"+line+" // Statement deleted as a workaround of Adobe Reader 8.0 bug";
                sb.append(line+"\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Rebuilds the widget list of the annotation page, applying every target rectangle that is
     * set, and caches it until a setter or the constructor clears the cache. Menu and hotspot
     * counts are read first so that surplus Control_ and Popup_ widgets can be filtered out.
     * Popups are then padded with clones when the script declares more hotspots than there are
     * popup widgets.
     */
    public Vector getControls() throws IOException {
        if (controlsCache != null)
            return controlsCache;

        menuCount = getMenuCount();
        int hotspotCount = getHotspotCount();
        PdfDictionary lastPopup = null;
        // Sentinel below any parsed index; the first Popup_ widget replaces it, and the padding
        // step below runs only after a popup has also set lastPopup.
        int maxPopupIndex = -2147483647;
        controlsCache = new Vector();
        // Reads the page chosen by findAnnot3D, so it assumes the constructor has already located
        // it.
        PdfObject annotsObj = currentPage.get(PdfName.ANNOTS);
        if (annotsObj == null)
            return null;
        ArrayList arrayList = ((PdfArray)PdfIncrementalUpdater.resolveReference(reader,annotsObj)).getArrayList();
        for (ListIterator iter = arrayList.listIterator();iter.hasNext();) {
            Object item = iter.next();
            PRIndirectReference annotRef = (PRIndirectReference)item;
            PdfObject annotObj = PdfIncrementalUpdater.resolveReference(reader,annotRef);
            if (annotObj instanceof PdfDictionary) {
                PdfObject subtype = ((PdfDictionary)annotObj).get(PdfName.SUBTYPE);
                // Only widget annotations with a /T title are considered; other subtypes and
                // untitled widgets are skipped.
                if (((PdfName)subtype).equals(PdfName.WIDGET)) {
                    PdfString title = (PdfString)((PdfDictionary)annotObj).get(PdfName.T);
                    if (title == null)
                        continue;
                    String nm = title.toString();
                    if (nm.startsWith("Control_")) {
                        PdfObject obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                        PdfArray pos = (PdfArray)obj1;
                        // Transformation replaces annotObj with a rescaled copy, so the rectangle
                        // is read again to measure the width after the move.
                        if (targetMenuRect != null) {
                            annotObj = transformControl(nm,(PdfDictionary)annotObj,pos,originalMenuRect,targetMenuRect);
                            obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                            pos = (PdfArray)obj1;
                        }
                        ArrayList posv = pos.getArrayList();
                        // Width is /Rect entry 2 minus entry 0, that is urx minus llx; it is
                        // measured before the index filter, so dropped menu entries still widen
                        // the menu.
                        float mw = ((PdfNumber)posv.get(2)).floatValue()-((PdfNumber)posv.get(0)).floatValue(); // width of the control
                        if (mw > menuWidth)
                            menuWidth = mw;
                        // Keeps only entries whose index is below menuCount; with menuCount 3, for
                        // example, Control_3_text is dropped.
                        if (parseControlIndex(nm) >= menuCount)
                            continue;
                    }
                    if (nm.startsWith("Popup_")) {
                        if (targetPopupRect != null) {
                            PdfObject obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                            PdfArray pos = (PdfArray)obj1;
                            annotObj = transformControl(nm,(PdfDictionary)annotObj,pos,originalPopupRect,targetPopupRect);
                        }
                        // The index is read before the hotspot filter, so maxPopupIndex and
                        // lastPopup reflect every popup, including those skipped here.
                        int index = parseControlIndex(nm);
                        if (index > maxPopupIndex)
                            maxPopupIndex = index;
                        lastPopup = (PdfDictionary)annotObj;
                        if (index >= hotspotCount)
                            continue;
                    }
                    // Toolbar and alert widgets are passed a target built from the original
                    // toolbar box, shifted by the offset between its lower-left corner and the
                    // target's.
                    if (targetToolbarRect != null && (allToolbarNameSet.contains(nm) || alertControlNameSet.contains(nm))) {
                        PdfObject obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                        PdfArray pos = (PdfArray)obj1;
                        annotObj = transformControl(nm,(PdfDictionary)annotObj,pos,originalToolbarRect,translateRectangle(targetToolbarRect,originalToolbarRect));
                    }
                    // A widget already rescaled as a Control_, Popup_ or toolbar item is
                    // transformed again here if its title also matches the dynamic-content
                    // classes; each step works on the previous copy's rectangle.
                    if (targetDynamicContentRect != null && isDynamicContentControl(nm)) {
                        PdfObject obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                        PdfArray pos = (PdfArray)obj1;
                        annotObj = transformControl(nm,(PdfDictionary)annotObj,pos,originalDynamicContentRect,targetDynamicContentRect);
                    }
                    // Model Title is hidden when a title was measured but no dynamic-content
                    // target is set. With only a dynamic-content target it stays at its stored
                    // place, and it is rescaled only when both that target and the model-title
                    // target are set.
                    if (targetDynamicContentRect == null && originalModelTitleRect != null && nm.equals("Model Title"))
                        continue;
                    if (targetDynamicContentRect != null && targetModelTitleRect != null && nm.equals("Model Title")) {
                        PdfObject obj1 = ((PdfDictionary)annotObj).get(PdfName.RECT);
                        PdfArray pos = (PdfArray)obj1;
                        annotObj = transformControl(nm,(PdfDictionary)annotObj,pos,originalModelTitleRect,targetModelTitleRect);
                    }
                    // FPS widgets are always excluded, whatever their case.
                    if (nm.equalsIgnoreCase("FPS"))
                        continue;
                    controlsCache.add(annotObj);
                }
            }
        }
        // Check whether number of hotspots exceeds number of popup menu controls
        if (hotspotCount > 0 && lastPopup != null && hotspotCount >= maxPopupIndex) {  // Necessary condition for additional HotSpots to require additional controls
            // Adds clones of the last popup seen for each missing index. For example, hotspotCount
            // 5 with Popup_0 to Popup_2 gives maxPopupIndex 2, so Popup_3 and Popup_4 are appended
            // with the last popup's rectangle.
            for (int j = maxPopupIndex+1; j < hotspotCount; j++) {
                PdfDictionary popup = new PdfDictionary();
                // merge copies the entries into a fresh dictionary, so only /T differs from
                // lastPopup.
                popup.merge(lastPopup);
                // Add additional Popup controls
                popup.put(PdfName.T,new PdfString("Popup_"+j));
                controlsCache.add(popup);
            }
        }
        return controlsCache;
    }

    /**
     * Maps the widget's rectangle from its position inside originalRect to the same relative
     * position inside targetRect, then returns a new dictionary holding the moved rectangle. The
     * original rectangle must have a nonzero width and height, because float division by zero
     * yields Infinity or NaN rather than throwing.
     */
    private PdfObject transformControl(String nm,PdfDictionary annotObj,PdfArray pos,PdfRectangle originalRect,PdfRectangle targetRect) {
        // Scale according to difference between original and target rectangle
        PdfRectangle widgetRect = new PdfRectangle(pos);

        // Calculate relative position of widget inside the original rectangle
        float rllx = (widgetRect.llx-originalRect.llx)/(originalRect.urx-originalRect.llx);
        float rlly = (widgetRect.lly-originalRect.lly)/(originalRect.ury-originalRect.lly);
        float rurx = (widgetRect.urx-originalRect.llx)/(originalRect.urx-originalRect.llx);
        float rury = (widgetRect.ury-originalRect.lly)/(originalRect.ury-originalRect.lly);
        
        float width1 = widgetRect.urx-widgetRect.llx;
        float height1 = widgetRect.ury-widgetRect.lly;
        if (nm.startsWith("Control") && nm.endsWith("bullet")) {
            // Position anchored at the upper left corner; the result is not used
            float newLLX = targetRect.llx + rllx*(targetRect.urx - targetRect.llx);
            float newURY = targetRect.lly + rury*(targetRect.ury - targetRect.lly);
            float newLLY = newURY - height1;
            float newURX = newLLX+width1;
        }
        float newLLX, newLLY, newURY, newURX;
        // Popups are scaled on both axes like other widgets but are not allowed to become narrower
        // than before.
        if (nm.startsWith("Popup")) {
            newLLY = targetRect.lly + rlly*(targetRect.ury - targetRect.lly);
            newURY = targetRect.lly + rury*(targetRect.ury - targetRect.lly);
            newLLX = targetRect.llx + rllx*(targetRect.urx - targetRect.llx);
            newURX = targetRect.llx + rurx*(targetRect.urx - targetRect.llx);
            // Keep at least the original width, clamped to the target rectangle
            if ((newURX - newLLX) < width1) {
                newURX = Math.min(targetRect.urx,newLLX+width1);
                if ((newURX - newLLX) < width1)
                    newLLX = Math.max(targetRect.llx,newURX-width1);
            }
        } else {
            // Every other widget has each edge mapped proportionally. For example, an original box
            // from llx 100 to urx 300 and a widget llx of 150 give rllx 0.25, and a target
            // spanning 0 to 400 puts the new llx at 100.
            newLLX = targetRect.llx + rllx*(targetRect.urx - targetRect.llx);            
            newLLY = targetRect.lly + rlly*(targetRect.ury - targetRect.lly);
            newURX = targetRect.llx + rurx*(targetRect.urx - targetRect.llx);     
            newURY = targetRect.lly + rury*(targetRect.ury - targetRect.lly);
        }
        
        PdfArray newRect = new PdfArray(new float[] {newLLX,newLLY,newURX,newURY});
        PdfDictionary newAnnotObj = new PdfDictionary();
        // The copy keeps every entry of the source widget; only /Rect and the no-adjust marker are
        // replaced, so the reader's own annotation dictionary keeps its rectangle.
        newAnnotObj.merge(annotObj);
        newAnnotObj.put(PdfName.RECT,newRect);
        // Tags the copy with the key PdfIncrementalUpdater defines for this purpose, with the
        // value /yes.
        newAnnotObj.put(PdfIncrementalUpdater.PdfName_NOADJUST,new PdfName("yes"));
        return newAnnotObj;
    }

    /**
     * Reads the number between the first and second underscore, or after the first underscore when
     * there is no second: Control_3_text gives 3, and Popup_12 gives 12. A non-numeric part throws
     * NumberFormatException, which getControls does not catch.
     */
    private int parseControlIndex(String nm) 
    {
        int v1 = nm.indexOf("_");
        int v2 = nm.indexOf("_",v1+1);
        String ns;
        if (v2 == -1)
            ns = nm.substring(v1+1);
        else
            ns = nm.substring(v1+1,v2);
        return Integer.parseInt(ns);
    }

    /**
     * Resolves /Root from the trailer and then its /AcroForm entry, which is cast to an indirect
     * reference before being resolved.
     */
    public PdfDictionary getAcroForm() {
        PdfObject root = reader.getTrailer().get(PdfName.ROOT);
        PdfIndirectReference acroForm = (PdfIndirectReference)((PdfDictionary)PdfIncrementalUpdater.resolveReference(reader,root)).get(PdfName.ACROFORM);
        return ((PdfDictionary)PdfIncrementalUpdater.resolveReference(reader,acroForm));
    }

    /**
     * Determines how many menu items will be expected
     */
    public int getMenuCount() throws IOException {
        // Returns the index written in the last MENU_ITEM_NAME[...] occurrence that parses as an
        // integer, not a count of occurrences: entries [0] to [4] give 4. Non-numeric indexes
        // leave n unchanged, and a missing script gives 0.
        byte[] jsBytes = getJavaScript();
        if (jsBytes == null)
            return 0;
        String js = new String(jsBytes);
        int n = 0;
        int i = 0;
        while (i != -1) {
            i = js.indexOf("MENU_ITEM_NAME[",i);
            if (i != -1) {
                // 15 is the length of the search text, so i now points at the first character
                // inside the brackets.
                i += 15;
                int k = js.indexOf("]",i);
                try {
                    n = Integer.parseInt(js.substring(i,k));
                } catch (NumberFormatException e) {
                }
            }
        }
        return n;
    }

    /**
     * Counts occurrences of the Hotspot constructor call in the instantiation script; the result
     * is zero when there is no script.
     */
    public int getHotspotCount() throws IOException {
        byte[] jsBytes = getJavaScript();
        if (jsBytes == null)
            return 0;
        String js = new String(jsBytes);
        int n = 0;
        int i = 0;
        while (i != -1) {
            i = js.indexOf("new Hotspot(",i);
            if (i != -1) {
                // Moves the search past the match so that the same occurrence is not counted
                // twice.
                i += 14;
                n++;
            }
        }
        return n;
    }

    /**
     * Debug helper that writes each key and value to standard output.
     */
    public static void printDict(PdfDictionary dict) {
        Set keys = dict.getKeys();
        // Print entries of the dictionary
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            PdfName key = (PdfName)iter.next();
            System.out.println(key+" = "+dict.get(key));
        }
    }

    /**
     * Bounding box of all Control_ widgets in the current control list, which is still
     * untransformed while the constructor runs. It returns null when the script declares no menu
     * items, keeps the sentinel extremes when no Control_ widget exists, and prints the stack and
     * returns null on IOException.
     */
    public PdfRectangle getMenuRectangle() {
        try {
            float minllx = Float.MAX_VALUE;
            float minlly = Float.MAX_VALUE;
            float maxurx = -Float.MAX_VALUE;
            float maxury = -Float.MAX_VALUE;
            if (getMenuCount() == 0)
                return null;
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (nm.startsWith("Control_")) {
                    PdfRectangle rec = new PdfRectangle((PdfDictionary)control);
                    float[] v = rec.getArray();
                    if (v[0] < minllx)
                        minllx = v[0];
                    if (v[1] < minlly)
                        minlly = v[1];
                    if (v[2] > maxurx)
                        maxurx = v[2];
                    if (v[3] > maxury)
                        maxury = v[3];
                }
            }
            PdfRectangle menuRect = new PdfRectangle(minllx,minlly,maxurx,maxury);
            return menuRect;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Selects Control_ widgets whose titles end in _text or _bullet, taken from the list as
     * transformed by the current targets.
     */
    public Vector getMenuControls() throws IOException {
        Vector items = new Vector();
        Vector controls = getControls();
        for (int j = 0; j < controls.size(); j++) {
            PdfObject control = (PdfObject)controls.elementAt(j);
            String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
            if (nm.startsWith("Control_") && (nm.endsWith("_text") || nm.endsWith("_bullet"))) 
                items.add(control);
        }
        return items;
    }  

    /**
     * Same bounding-box scan as getMenuRectangle, but over Popup_ widgets and gated by the hotspot
     * count; popups appended by getControls for extra hotspots are included.
     */
    public PdfRectangle getPopupRectangle() {
        try {
            float minllx = Float.MAX_VALUE;
            float minlly = Float.MAX_VALUE;
            float maxurx = -Float.MAX_VALUE;
            float maxury = -Float.MAX_VALUE;
            if (getHotspotCount() == 0)
                return null;
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (nm.startsWith("Popup_")) {
                    PdfRectangle rec = new PdfRectangle((PdfDictionary)control);
                    float[] v = rec.getArray();
                    if (v[0] < minllx)
                        minllx = v[0];
                    if (v[1] < minlly)
                        minlly = v[1];
                    if (v[2] > maxurx)
                        maxurx = v[2];
                    if (v[3] > maxury)
                        maxury = v[3];
                }
            }
            PdfRectangle popupRect = new PdfRectangle(minllx,minlly,maxurx,maxury);
            return popupRect;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Covers every toolbar name, including the arrow controls, but not the alert controls. It
     * returns null when none is found, which leaves toolbarHeight at 0.
     */
    public PdfRectangle getToolbarRectangle() {
        try {
            float minllx = Float.MAX_VALUE;
            float minlly = Float.MAX_VALUE;
            float maxurx = -Float.MAX_VALUE;
            float maxury = -Float.MAX_VALUE;
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (allToolbarNameSet.contains(nm)) {
                    PdfRectangle rec = new PdfRectangle((PdfDictionary)control);
                    float[] v = rec.getArray();
                    if (v[0] < minllx)
                        minllx = v[0];
                    if (v[1] < minlly)
                        minlly = v[1];
                    if (v[2] > maxurx)
                        maxurx = v[2];
                    if (v[3] > maxury)
                        maxury = v[3];
                }
            }
            if (minllx == Float.MAX_VALUE)
                return null; // No toolbar controls found
            PdfRectangle menuRect = new PdfRectangle(minllx,minlly,maxurx,maxury);
            return menuRect;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps only widgets whose title is in toolbarButtonNameSet, so the arrow and On-state widgets
     * are excluded.
     */
    public Vector getToolbarControls() {
        try {
            Vector toolbarControls = new Vector();
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (toolbarButtonNameSet.contains(nm)) {
                    toolbarControls.add(control);
                }
            }
            return toolbarControls;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * As a side effect this sets dynamicContentClasses, which both isDynamicContentControl and
     * getControls depend on, so dynamic-content matching stays off until it has run once. The
     * constructor calls it before any target can be set. It returns null without a document
     * script, without the DYNAMIC_CONTENT_CLASSES marker, or without matching widgets.
     */
    public PdfRectangle getDynamicContentRectangle() {
        try {
            byte[] jsBytes = getDocumentJavaScript();
            if (jsBytes == null)
                return null;
            String js = new String(jsBytes);
            int index = js.indexOf("DYNAMIC_CONTENT_CLASSES");
            if (index == -1)
                return null;
            index = js.indexOf("[",index);
            // For script text such as DYNAMIC_CONTENT_CLASSES = [A,B], the stored text is [A,B,
            // with the closing bracket left out.
            int index1 = js.indexOf("]",index);
            dynamicContentClasses = js.substring(index,index1);
            float minllx = Float.MAX_VALUE;
            float minlly = Float.MAX_VALUE;
            float maxurx = -Float.MAX_VALUE;
            float maxury = -Float.MAX_VALUE;
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (isDynamicContentControl(nm)) {
                    PdfRectangle rec = new PdfRectangle((PdfDictionary)control);
                    float[] v = rec.getArray();
                    if (v[0] < minllx)
                        minllx = v[0];
                    if (v[1] < minlly)
                        minlly = v[1];
                    if (v[2] > maxurx)
                        maxurx = v[2];
                    if (v[3] > maxury)
                        maxury = v[3];
                }
            }
            if (minllx == Float.MAX_VALUE)
                return null; // No dynamic content controls found
            PdfRectangle menuRect = new PdfRectangle(minllx,minlly,maxurx,maxury);
            return menuRect;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Vector getDynamicContentControls() {
        try {
            Vector dynamicContentControls = new Vector();
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (isDynamicContentControl(nm)) {
                    dynamicContentControls.add(control);
                }
            }
            return dynamicContentControls;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Strips a trailing Title, then tests plain substring containment in the class-list text.
     * ArrowTitle therefore matches a list holding Arrow, and any fragment of a listed name also
     * matches. It is always false before dynamicContentClasses is set.
     */
    private boolean isDynamicContentControl(String nm) {
        if (nm.endsWith("Title"))
            nm = nm.substring(0,nm.length()-5);
        return (dynamicContentClasses != null && dynamicContentClasses.indexOf(nm) != -1);
    }

    /**
     * Returns the rectangle of the first Model Title widget in the current list; after
     * construction that widget is absent unless a dynamic-content target is set.
     */
    public PdfRectangle getModelTitleRectangle() {
        try {
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (nm.equals("Model Title")) {
                    return new PdfRectangle((PdfDictionary)control);
                }
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every widget titled exactly Model Title, under the same visibility rule as
     * getModelTitleRectangle.
     */
    public Vector getModelTitle() {
        try {
            Vector title = new Vector();
            Vector controls = getControls();
            for (int j = 0; j < controls.size(); j++) {
                PdfObject control = (PdfObject)controls.elementAt(j);
                String nm = ((PdfString)((PdfDictionary)control).get(PdfName.T)).toString();
                if (nm.equals("Model Title")) {
                    title.add(control);
                }
            }
            return title;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a copy of reference shifted by the offset from reference's lower-left corner to
     * origin's lower-left corner. For example, reference llx 10, lly 10 and origin llx 50, lly 200
     * give dx 40 and dy 190.
     */
    private PdfRectangle translateRectangle(PdfRectangle origin,PdfRectangle reference) {
        float dx = origin.llx - reference.llx;
        float dy = origin.lly - reference.lly;
        PdfRectangle moved = new PdfRectangle(reference);
        moved.move(dx,dy);
        return moved;
    }
    
    /**
     * Drops the leading lines of a script up to the first line whose trimmed text ends with a
     * semicolon, keeps that line in trimmed form, then copies the rest unchanged. For example,
     * lines a, b; and c give b; and c. Output uses PrintWriter line endings and the platform
     * default charset.
     */
    public byte[] removeProperties(byte[] js) {
        try {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(js));
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter os = new PrintWriter(bs);
            String line;
            while (true) {
                line = is.readLine().trim();
                int index = line.lastIndexOf(";");
                // The test passes only when the last semicolon is the final character of the
                // trimmed line.
                if (index != -1 && index >= line.length()-1)
                    break;
            }
            os.println(line);
            do {
                line = is.readLine();
                if (line != null)
                    os.println(line);
            } while (line != null);
            os.close();
            return bs.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first four numbers of the page's /MediaBox, in PDF order llx, lly, urx, ury;
     * pageNo is 1-based as in PdfReader.getPageN.
     */
    public float[] getMediaBox(int pageNo) {       
        ArrayList arr = ((PdfArray)reader.getPageN(pageNo).get(PdfName.MEDIABOX)).getArrayList();
        arr.toArray();
        float[] floatArr = new float[4];
        for (int j = 0; j < 4; j++) {
            floatArr[j] =  ((PdfNumber)arr.get(j)).floatValue();
        }
        return floatArr;
    }

    /**
     * Closes the shared file source when the object is collected; raw and decoded stream reads are
     * no longer possible afterwards.
     */
    public void finalize() {
        try {
            if (fileSource != null)
                fileSource.close();
            fileSource = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
