package com.brivorio.formats.pdf;

class ProjectControllerClosure implements Runnable
{
    private final ProjectController controller;
    
    ProjectControllerClosure(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        ProjectController.runImport(this.controller);
    }
}
