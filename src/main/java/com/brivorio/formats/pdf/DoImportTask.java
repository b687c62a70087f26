/*
 * Runnable wrapper that calls the controller's doImport_Thread, so that import step can run on its
 * own thread.
 */
package com.brivorio.formats.pdf;

class DoImportTask implements Runnable
{
    private final ProjectController controller;
    
    DoImportTask(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        this.controller.doImport_Thread();
    }
}
