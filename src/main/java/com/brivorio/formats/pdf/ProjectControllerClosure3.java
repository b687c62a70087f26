package com.brivorio.formats.pdf;

class ProjectControllerClosure3 implements Runnable
{
    private final ProjectController controller;
    
    ProjectControllerClosure3(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        this.controller.importPDF_Thread();
    }
}
