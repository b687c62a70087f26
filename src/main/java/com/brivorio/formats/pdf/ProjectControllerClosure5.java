package com.brivorio.formats.pdf;

class ProjectControllerClosure5 implements Runnable
{
    private final ProjectController controller;
    
    ProjectControllerClosure5(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        ProjectController.showDocumentInfo(this.controller, this.controller.getOriginalPDF());
    }
}
