/*
 * A non-modal dialog that, when constructed, builds one MaterialEditorPanel per material of the
 * owner's project, stacks the panels in a single-column grid inside an AWT ScrollPane and shows
 * itself. Its height grows with the number of materials up to a fixed cap.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;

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

public class MaterialParametersDialog extends JDialog {

	private vSpaceTexture frame;

	private JPanel outerPanel = new JPanel();
	private Border titledBorder = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Material Parameters");
	private JPanel materialsPanel = new JPanel();
	private ScrollPane scrollPane;
	/**
	 * Holds every editor panel created, in material order.
	 */
	private Vector materialPanels = new Vector();

	public MaterialParametersDialog(vSpaceTexture parent) {
		this.frame = parent;
		setModal(false);
		setResizable(false);
		setTitle("Material Parameters");
		// The dialog opens 50 pixels right of and below the current texture's screen position, or
		// at 150,150 when there is no current texture.
		Component currentTexture = parent.getCurrentTexture();
		Point p;
		if (currentTexture != null) {
			p = currentTexture.getLocationOnScreen();
		}
		else
			p = new Point(100, 100);
		setLocation(p.x + 50, p.y + 50);

		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout());
 		
 		int N;
 		N = addMaterialPanels();
      	// Heights grow by 30 pixels per material. With 5 materials, the panel is 230 high, the
      	// dialog 280 and the scroll area 250; from 7 materials on, the dialog is capped at 330 and
      	// the scroll area at 300.
      	materialsPanel.setSize(500, (N * 30) + 80);
      	materialsPanel.validate();

 		setSize(810, Math.min(330, (N * 30) + 130));
		scrollPane = new ScrollPane();
		scrollPane.setSize(800, Math.min(300, (N * 30) + 100));
		scrollPane.add(materialsPanel);
		outerPanel.add(scrollPane);
		contentPane.add(scrollPane);
		outerPanel.validate();
		validate();

		// The dialog is shown here, so creating it is enough to display it.
		setVisible(true);
	}

	/** Adds one editor panel per project material and returns the number of materials. */
	private int addMaterialPanels() {
		MaterialEditorPanel materialPanel;
		outerPanel.setBorder(titledBorder);
		// Needs the frame to have a project; the grid gets one row per material and a single
		// column.
		final MasterModel model = frame.getProject().getMasterModel();
        MaterialsModel materialsModel = model.getMaterials();
        Vector materials = materialsModel.getMaterial();
        materialsPanel.setLayout(new GridLayout(materials.size(), 1));
        for (int j=0; j<materials.size(); j++) {
        	MaterialModel material = (MaterialModel)materials.elementAt(j);
			materialPanel = new MaterialEditorPanel(frame, material);
			materialPanels.addElement(materialPanel);
			materialsPanel.add(materialPanel);
        }
		return materials.size();
	}
}
