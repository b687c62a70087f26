/*
 * Shows the viewer panel and loads the project's view file at its view page, then queues follow-up
 * work on the Swing event thread: updating the menu for 3D content, opening the file in the reader
 * on the Mac when requested, and showing document info. With no view file it opens an empty path
 * instead. Any exception thrown here resets the progress bar and shows an error dialog, and the
 * view is marked ready at the end.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ViewPdfTask implements Runnable
{
    private final ProjectController controller;
    
    ViewPdfTask(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        try {
            ProjectController.getFrame(this.controller).show((JPanel)ProjectController.getFrame(this.controller).acrobatPanel);
            // The file and page come from ProjectController.getInstance(), while the frame comes
            // from this task's controller.
            if (ProjectController.getViewFile(ProjectController.getInstance()) != null) {
                ProjectController.getFrame(this.controller).acrobatPanel.openFile(ProjectController.getViewFile(ProjectController.getInstance()).getAbsolutePath(), ProjectController.getViewPage(ProjectController.getInstance()));
                // The menu and info updates are queued after openFile returns, so they read the
                // updater for the file just opened.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ProjectController.getFrame(ViewPdfTask.this.controller).menu.loaded(ProjectController.getFrame(ViewPdfTask.this.controller).acrobatPanel.getIncrementalUpdate().is3DPDF());
                        if (My3DPDF.isRunningOnMAC && ProjectController.isOpenInReader(ProjectController.getInstance())) {
                            ViewPdfTask.this.controller.viewInReader();
                        }
                        ProjectController.showDocumentInfo(ViewPdfTask.this.controller, ProjectController.getViewFile(ProjectController.getInstance()));
                    }
                });
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Errors from the empty open are ignored, so document info is still
                            // shown, with null.
                            ProjectController.getFrame(ViewPdfTask.this.controller).acrobatPanel.openFile("", 1);
                        }
                        catch (Exception ex) {}
                        ProjectController.showDocumentInfo(ViewPdfTask.this.controller, null);
                    }
                });
            }
        }
        catch (Exception e) {
            My3DPDF.this_My3DPDF.resetProgressbar();
            e.printStackTrace();
            // A message starting with PDF header gets the translated missing-signature text; other
            // messages are shown as they are. 0 is JOptionPane.ERROR_MESSAGE.
            if (e.getMessage() != null && e.getMessage().startsWith("PDF header")) {
                JOptionPane.showMessageDialog(ProjectController.getFrame(this.controller), Translator.get(ProjectController.class, "pdf_signature_not_found"), Translator.get(ProjectController.class, "error"), 0);
            }
            else {
                JOptionPane.showMessageDialog(ProjectController.getFrame(this.controller), e.getMessage(), Translator.get(ProjectController.class, "error"), 0);
            }
        }
        // Reached both on success and after a caught error, so the view-ready flag is set even
        // when loading failed. Exceptions inside the queued runnables are not caught here.
        ProjectController.setViewReady(this.controller, true);
    }
}
