/*
 * Runnable that passes its controller to the static ProjectController.runImport, so that import
 * step can be scheduled on a thread or queue.
 */
package com.brivorio.formats.pdf;

class RunImportTask implements Runnable
{
    private final ProjectController controller;
    
    RunImportTask(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        ProjectController.runImport(this.controller);
    }
}
