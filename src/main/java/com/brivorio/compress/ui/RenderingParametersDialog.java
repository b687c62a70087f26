/*
 * Shows a non-modal, fixed-size dialog with one CompressionOptionsPanel for each project image
 * that is not part of a composite, stacked in a single-column grid inside a scroll pane. The
 * dialog is placed 50 pixels right and below the current texture component, or at (150, 150) when
 * there is none. Its height grows by 30 pixels per image up to a cap.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.ScrollPane;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * RenderingParametersDialog lists the rendering parameters of every
 * image that is not part of a composite.
 */
public class RenderingParametersDialog extends JDialog {

    private vSpaceTexture texture;
    private JPanel scrollContainer = new JPanel();
    private Border titledBorder = BorderFactory.createTitledBorder(
            BorderFactory.createRaisedBevelBorder(), "Rendering Parameters");
    private JPanel imagesPanel = new JPanel();
    private ScrollPane scrollPane;
    /**
     * Holds every options panel added to imagesPanel.
     */
    private Vector renderers = new Vector();

    public RenderingParametersDialog(vSpaceTexture texture) {
        this.texture = texture;
        setModal(false);

        setResizable(false);

        setTitle("Rendering Parameters");
        Component currentTexture = texture.getCurrentTexture();
        Point p;
        if (currentTexture != null) {
            p = currentTexture.getLocationOnScreen();
        } else {
            p = new Point(100, 100);
        }
        setLocation(p.x + 50, p.y + 50);
        Container contentPane = getContentPane();
        contentPane.setLayout(new FlowLayout());
        int N = populateImages();

        imagesPanel.setSize(520, N * 30 + 80);
        imagesPanel.validate();
        // The dialog's height is capped at 330: three images give 220, while ten or more give 330;
        // the scroll pane is capped at 300 in the same way.
        setSize(1034, Math.min(330, N * 30 + 130));

        scrollPane = new ScrollPane();
        scrollPane.setSize(1024, Math.min(300, N * 30 + 100));
        scrollPane.add(imagesPanel);
        scrollContainer.add(scrollPane);
        contentPane.add(scrollPane);
        scrollContainer.validate();
        validate();
        setVisible(true);
    }

    /**
     * Populates all images in the dialog and returns their number.
     */
    private int populateImages() {
        // The first pass counts images so the grid gets one row per image; images without a web
        // model are counted but get no panel, so the grid can have more rows than panels.
        scrollContainer.setBorder(titledBorder);
        MasterModel model = texture.getProject().getMasterModel();
        ImagesModel imagesModel = model.getImages();
        Vector images = imagesModel.getImages();
        int N = 0;
// get number of images not in composite
        for (int j = 0; j < images.size(); j++) {
            ImageModel image = (ImageModel) images.elementAt(j);
            if (!image.isInComposite()) {
                N++;
            }
        }
        imagesPanel.setLayout(new GridLayout(N, 1));

// now populate
        for (int j = 0; j < images.size(); j++) {
            ImageModel image = (ImageModel) images.elementAt(j);
            if (!image.isInComposite()) {
                WebModel webModel = image.getWebModel();
                if (webModel != null) {
                    CompressionOptionsPanel optionsPanel = new CompressionOptionsPanel(
                            texture, image.getImage(), webModel);
                    renderers.addElement(optionsPanel);
                    imagesPanel.add(optionsPanel);
                }
            }
        }
        // Returns the number of images not in a composite, not the number of panels added.
        return N;
    }
}
