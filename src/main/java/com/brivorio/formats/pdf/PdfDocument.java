/*
 * Declares what a PDF view supports: opening a file at an optional page, changing pages, key/value
 * updates through an incremental updater, page editing, swapping in a screenshot and restoring it,
 * and releasing resources.
 */
package com.brivorio.formats.pdf;

public interface PdfDocument {

    public PageLayout getPdfPageMap();
    public PdfIncrementalUpdater getIncrementalUpdate();

    public int   getNumberOfPages();
    
    public void openFile() throws Exception;
    public void openFile(String filePath) throws Exception;
    public void openFile(String filePath, int pgno) throws Exception;
    public void setCurrentPage();
    public void setCurrentPage(int pgno);
    public int update(int pageOffset, String id, String key, String value) throws Exception;
    public int update(String key, String value) throws Exception;
    
    public void  initiateEditing(int pageNumber);
    public void release();
    
    public void  replaceWithScreenShot();
    public void  restore();
}
