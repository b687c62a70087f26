/*
 * Builds one fixed-height row of controls for a single material: its ID, its image or else its
 * color, a backface check box, and two groups of check boxes for the light and compositing modes.
 * Each ButtonGroup keeps at most one box of its group selected. Every change calls apply, which
 * writes all three settings back to the model and, when a project is open, marks it changed and
 * saves it. Controls are placed with absolute bounds, and X accumulates each element's width along
 * the row.
 */
package com.brivorio.compress.ui;

import com.brivorio.master.model.MaterialModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MaterialEditorPanel extends JPanel implements ChangeListener, ActionListener
{
	private vSpaceTexture parent;
	private MaterialModel material;

	private JTextField nameField;

	private JCheckBox backfaceBox;
	private JCheckBox lightNoneBox;
	private JCheckBox lightPhongBox;
	private ButtonGroup lightGroup = new ButtonGroup();
	private JCheckBox composite0Box;
	private JCheckBox composite1Box;
	private JCheckBox composite2Box;
	private ButtonGroup compositeGroup = new ButtonGroup();

	private Border loweredBorder = BorderFactory.createLoweredBevelBorder();
	private JPanel lightPanel = new JPanel();
	private JPanel compositePanel = new JPanel();
	private JPanel backfacePanel = new JPanel();

	private int rowHeight = 35;

	public MaterialEditorPanel(vSpaceTexture parent, MaterialModel materialModel)
	{
		this.parent = parent;
		this.material = materialModel;

		// Running left edge for the next element. After the ID label (60) and the image label
		// (200), it stands at 265.
		int X = 5;
		setLayout(null);
		setBorder(BorderFactory.createLoweredBevelBorder());

		JLabel id = new JLabel(materialModel.getID());
		id.setBounds(X, 5, 60, rowHeight);
		add(id);
		X += 60;

        JLabel image = null;
        if (materialModel.getImage() != null) {
        	add(image = new JLabel(materialModel.getImage()));
        } else {
        	add(image = new JLabel(materialModel.getColor()));
        }
        image.setBounds(X, 5, 200, rowHeight);
		X += 200;

		int X0 = 5;
        backfacePanel.setLayout(null);
		backfacePanel.setBorder(loweredBorder);
		backfaceBox = new JCheckBox("backface", materialModel.getBackface());
        backfaceBox.addChangeListener(this);
    	backfacePanel.add( backfaceBox );
    	backfaceBox.setBounds(X0, 5, 90, 25);
    	X0 += 90;
        X0 += 5;
        // The backface panel is 5 + 90 + 5 = 100 wide, which moves X to 365.
        backfacePanel.setBounds(X, 5, X0, rowHeight);
        X += X0;
        add(backfacePanel);

        X0 = 5;
		lightPanel.setLayout(null);
		lightPanel.setBorder(loweredBorder);
        JLabel lightLabel = new JLabel("Light:");
        lightPanel.add(lightLabel);
        lightLabel.setBounds(X0, 2, 40, 30);
        X0 += 40;
    	// Each box starts selected when the model's light value matches its label, ignoring case.
    	// A value that matches neither leaves both boxes clear.
    	lightNoneBox = new JCheckBox(MaterialModel.LIGHT_NONE, materialModel.getLight().equalsIgnoreCase(MaterialModel.LIGHT_NONE));
    	lightPhongBox = new JCheckBox(MaterialModel.LIGHT_PHONG, materialModel.getLight().equalsIgnoreCase(MaterialModel.LIGHT_PHONG));
    	lightNoneBox.addActionListener(this);
    	lightPhongBox.addActionListener(this);
    	lightNoneBox.setBounds(X0, 2, 50, 30);
    	X0 += 50;
    	lightPhongBox.setBounds(X0, 2, 70, 30);
    	X0 += 70;
    	lightGroup.add(lightNoneBox);
    	lightGroup.add(lightPhongBox);
        lightPanel.add(lightNoneBox);
        lightPanel.add(lightPhongBox);
        add(lightPanel);
        X0 += 10;
        // The light panel is 5 + 40 + 50 + 70 + 10 = 175 wide, which moves X to 540.
        lightPanel.setBounds(X, 5, X0, rowHeight);
        X += X0;

        X0 = 5;
		compositePanel.setLayout(null);
		compositePanel.setBorder(loweredBorder);
        JLabel compositeLabel = new JLabel("Composite:");
        compositeLabel.setBounds(X0, 2, 80, 30);
        X0 += 80;
    	compositePanel.add(compositeLabel);
    	composite0Box = new JCheckBox(MaterialModel.COMPOSITING_MODE_0, materialModel.getComposite().equalsIgnoreCase(MaterialModel.COMPOSITING_MODE_0));
    	composite1Box = new JCheckBox(MaterialModel.COMPOSITING_MODE_1, materialModel.getComposite().equalsIgnoreCase(MaterialModel.COMPOSITING_MODE_1));
    	composite2Box = new JCheckBox(MaterialModel.COMPOSITING_MODE_2, materialModel.getComposite().equalsIgnoreCase(MaterialModel.COMPOSITING_MODE_2));
    	composite0Box.setBounds(X0, 2, 40, 30);
    	X0 += 40;
    	composite1Box.setBounds(X0, 2, 40, 30);
    	X0 += 40;
    	composite2Box.setBounds(X0, 2, 40, 30);
    	X0 += 40;
    	composite0Box.addActionListener(this);
    	composite1Box.addActionListener(this);
    	composite2Box.addActionListener(this);
    	compositeGroup.add(composite0Box);
    	compositeGroup.add(composite1Box);
    	compositeGroup.add(composite2Box);
        compositePanel.add(composite0Box);
        compositePanel.add(composite1Box);
        compositePanel.add(composite2Box);
        add(compositePanel);
        X0 += 10;
        // The composite panel is 5 + 80 + 3 × 40 + 10 = 215 wide, which moves X to 755.
        compositePanel.setBounds(X, 5, X0, rowHeight);
        X += X0;

        // Covers the whole row plus a 10-pixel margin, which gives 765 by 45 with the widths
        // above.
        setPreferredSize(new Dimension(X + 10, 45));
	}

    /**
     * The backface box reports through this ChangeListener, while the mode boxes use
     * actionPerformed, and both paths lead to apply.
     */
    public void stateChanged(ChangeEvent e)
    {
    	apply();
    }

    public void actionPerformed(ActionEvent e)
    {
    	apply();
    }

    /**
     * Writes every setting, not just the one that changed. Light is none only when that box is
     * selected, and Phong otherwise. Compositing takes mode 0 if its box is selected, else mode 1,
     * else mode 2, so mode 2 is also the result when no box is selected. Without a project the
     * model is still updated but nothing is saved.
     */
    public void apply()
    {
    	material.setBackface(backfaceBox.isSelected());

		material.setLight(lightNoneBox.isSelected() ? MaterialModel.LIGHT_NONE : MaterialModel.LIGHT_PHONG);
		material.setComposite(composite0Box.isSelected() ? MaterialModel.COMPOSITING_MODE_0 : (composite1Box.isSelected() ? MaterialModel.COMPOSITING_MODE_1 : MaterialModel.COMPOSITING_MODE_2));

		ProjectManager project = parent.getProject();
    	if (project==null) return;
        project.setChanged(true);
        project.save();
    }
}
