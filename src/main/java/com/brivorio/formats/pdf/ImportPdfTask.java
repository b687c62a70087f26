/*
 * Runnable wrapper that calls the controller's importPDF_Thread, so the PDF import can be started
 * on a separate thread.
 */
package com.brivorio.formats.pdf;

class ImportPdfTask implements Runnable
{
    private final ProjectController controller;
    
    ImportPdfTask(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        this.controller.importPDF_Thread();
    }
}
