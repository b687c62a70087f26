package com.brivorio.formats.pdf;

class ProjectControllerClosure2 implements Runnable
{
    private final ProjectController controller;
    
    ProjectControllerClosure2(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        this.controller.doImport_Thread();
    }
}
