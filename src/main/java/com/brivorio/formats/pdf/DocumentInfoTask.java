/*
 * Runnable that asks ProjectController to show document information for the controller's original
 * PDF, so the call can be scheduled elsewhere.
 */
package com.brivorio.formats.pdf;

class DocumentInfoTask implements Runnable
{
    private final ProjectController controller;
    
    DocumentInfoTask(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        ProjectController.showDocumentInfo(this.controller, this.controller.getOriginalPDF());
    }
}
