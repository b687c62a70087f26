package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ProjectControllerClosure6 implements Runnable
{
    private final ProjectController controller;
    
    ProjectControllerClosure6(final ProjectController controller) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        try {
            ProjectController.access$0(this.controller).show((JPanel)ProjectController.access$0(this.controller).acrobatPanel);
            if (ProjectController.access$7(ProjectController.getInstance()) != null) {
                ProjectController.access$0(this.controller).acrobatPanel.openFile(ProjectController.access$7(ProjectController.getInstance()).getAbsolutePath(), ProjectController.access$8(ProjectController.getInstance()));
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ProjectController.access$0(ProjectControllerClosure6.this.controller).menu.loaded(ProjectController.access$0(ProjectControllerClosure6.this.controller).acrobatPanel.getIncrementalUpdate().is3DPDF());
                        if (My3DPDF.isRunningOnMAC && ProjectController.access$9(ProjectController.getInstance())) {
                            ProjectControllerClosure6.this.controller.viewInReader();
                        }
                        ProjectController.access$6(ProjectControllerClosure6.this.controller, ProjectController.access$7(ProjectController.getInstance()));
                    }
                });
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProjectController.access$0(ProjectControllerClosure6.this.controller).acrobatPanel.openFile("", 1);
                        }
                        catch (Exception ex) {}
                        ProjectController.access$6(ProjectControllerClosure6.this.controller, null);
                    }
                });
            }
        }
        catch (Exception e) {
            My3DPDF.this_My3DPDF.resetProgressbar();
            e.printStackTrace();
            if (e.getMessage() != null && e.getMessage().startsWith("PDF header")) {
                JOptionPane.showMessageDialog(ProjectController.access$0(this.controller), Translator.get(ProjectController.class, "pdf_signature_not_found"), Translator.get(ProjectController.class, "error"), 0);
            }
            else {
                JOptionPane.showMessageDialog(ProjectController.access$0(this.controller), e.getMessage(), Translator.get(ProjectController.class, "error"), 0);
            }
        }
        ProjectController.access$10(this.controller, true);
    }
}
