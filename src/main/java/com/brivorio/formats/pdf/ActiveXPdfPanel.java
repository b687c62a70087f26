/*
 * Shows PDF files inside an embedded browser ActiveX control. Each file is copied to a temporary
 * PDF, and the control is pointed at a file URL whose fragment sets the toolbar, the page and a
 * fit view. openFile records the source path and page and sets tempPath. setCurrentPage and
 * prepareEditing copy from tempPath, so they need a successful openFile first. Each navigation
 * clears documentDone, the control's done event sets it, and isDone reports it once and clears it.
 */
package com.brivorio.formats.pdf;

import com.obtenex.axjni.JActiveX;
import com.obtenex.axjni.event.AxEvent;
import com.obtenex.axjni.event.AxEventListener;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jcw.SHDocVw.WebBrowser;

public class ActiveXPdfPanel extends PDFPanel implements AxEventListener {

    /**
     * Written into every navigation URL as the toolbar fragment value; being static, it is shared
     * by all panels.
     */
    static int toolbarFlag = 0;
    /**
     * Chooses the prepareEditing branch: true extracts into a new file shown from page 1, false
     * copies the file and keeps the current page.
     */
    static boolean extractPages = true;
    
    /**
     * When true, each navigating method releases its WebBrowser wrapper right after the navigate
     * call.
     */
    boolean             releaseBrowser = true;
    private JActiveX    activeX;
    private WebBrowser  browser;
    /**
     * Path of the temporary copy now displayed; every navigation replaces it with a newer copy.
     */
    private String      tempPath;
    
    private BrowserEventsListener listener;

    // set when the control reports done, cleared by isDone()
    private boolean     documentDone;

    
    public ActiveXPdfPanel(My3DPDF frame) {
        super(frame);
        activeX = new JActiveX("Shell.Explorer.1");
        setLayout(new BorderLayout());

        activeX.addAxEventListener(this);
        add(activeX, BorderLayout.CENTER);
        
        validate();
    }

 
    public void init(AxEvent e) {
    }
    /**
     * Called by the ActiveX control when it is done; flags the document as loaded.
     */
    public void done(AxEvent e) {
        documentDone = true;
    }

    /**
     * One-shot check: true once after a done event, then false until the next one.
     */
    public boolean isDone() {
        if (documentDone) {
            documentDone = false;
            return true;
        }
        return false;
    }
    
    public synchronized void openFile(String file, int pg) throws Exception {
        WebBrowser b = WebBrowser.getWebBrowserFromUnknown(activeX.getUnknown());
        if (b != null) {
            super.incrementalUpdate = new PdfIncrementalUpdater(file);
            super.incrementalUpdate.pageWithU3D();
            tempPath = copyToTemp(file);
            documentDone = false;
            
            b.navigate("file://" + tempPath + "#toolbar=" + toolbarFlag + "&pageMode=none&page=" + pg + "&view=fit");
            if (releaseBrowser) {
                b.release();
            }
            // Set only after the copy and navigation succeed, so an exception leaves the previous
            // path and page in place.
            super.filePath = file;
            super.pageNumber = pg;
        } else {
            System.err.println("AcroPDF object hasn't been created!");
        }
    }
    
    /**
     * Copies the current temporary file to a fresh temporary path before navigating, so each call
     * loads a new URL. Exceptions are printed and swallowed, and pageNumber keeps its old value.
     */
    public synchronized void setCurrentPage(int pg) {
        try {
            WebBrowser b = WebBrowser.getWebBrowserFromUnknown(activeX.getUnknown());
            if (b != null) {
                documentDone = false;
                tempPath = copyToTemp(tempPath);
                b.navigate("file://" + tempPath + "#toolbar=" + toolbarFlag + "&pageMode=none&page=" + pg + "&view=fit");
                if (releaseBrowser) {
                    b.release();
                }
                super.pageNumber = pg;
            }
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }
    
    
    /**
     * Returns false without navigating when the browser is unavailable; both branches leave
     * tempPath pointing at a new file.
     */
    protected synchronized boolean prepareEditing() throws Exception {
        WebBrowser b = WebBrowser.getWebBrowserFromUnknown(activeX.getUnknown());
        if (b != null) {
            documentDone = false;
            if (extractPages) {
                // The current page number goes to PdfIncrementalUpdater.extract, and the result is
                // shown from its first page.
                tempPath = extractPageToTemp(tempPath, super.pageNumber);
                b.navigate("file://" + tempPath + "#toolbar=" + toolbarFlag + "&pageMode=none&page=1&view=fit");
            }
            else {
                tempPath = copyToTemp(tempPath);
                b.navigate("file://" + tempPath + "#toolbar=" + toolbarFlag + "&pageMode=none&page=" + super.pageNumber + "&view=fit");
            }
            if (releaseBrowser) {
                b.release();
            }
            return true;
        }
        return false;
    }

    public void release() {
        activeX.release();
    }
    private boolean initialized = true;
    
    
    /**
     * The temporary file uses the shared view prefix and a .pdf suffix and is deleted on JVM exit.
     * It copies in 64 KB chunks until the source length is used up; a 150000-byte file takes reads
     * of 65536, 65536 and 18928 bytes when each read fills the buffer.
     */
    private String copyToTemp(String filename) throws Exception {
        File dest = File.createTempFile(ProjectController.VIEW_FILE_PREFIX, ".pdf");
        dest.deleteOnExit();
        FileOutputStream out = new FileOutputStream(dest);
        FileInputStream in = new FileInputStream(filename);
        int size = (int) new File(filename).length();
        byte[] bytes = new byte[64 * 1024];
        while (size > 0) {
            int len = in.read(bytes, 0, bytes.length);
            out.write(bytes, 0, len);
            size -= len;
        }
        out.close();
        in.close();
        return dest.getAbsolutePath();
    }
    
    /**
     * Opens src in a new updater, writes its extract result to a fresh temporary file deleted on
     * exit, and returns that path.
     */
    private String extractPageToTemp(String src, int pglimit) throws Exception {
        File dest = File.createTempFile(ProjectController.VIEW_FILE_PREFIX, ".pdf");
        dest.deleteOnExit();
        PdfIncrementalUpdater upt = new PdfIncrementalUpdater(src);
        upt.extract(pglimit, dest.getAbsolutePath());
        return dest.getAbsolutePath();
    }
}
