/*
 * Builds one row of preprocessing controls for a single image: the image name, a padding checkbox
 * with a width field, a crop checkbox and an alpha-erasing checkbox. The constructor places every
 * component at absolute pixel coordinates. A running x offset makes each bordered sub-panel start
 * where the previous one ended. The getters read the live checkbox and field state each time they
 * are called.
 */
package com.brivorio.compress.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ImageOptionsPanel
	extends JPanel
{
	private vSpaceTexture textureSpace;
	private JTextField widthField;
	private JCheckBox paddingBox;
	private JCheckBox cropBox;
	private JCheckBox flattenBox;
	private Border loweredBorder;
	private JPanel paddingPanel;
	private JPanel cropPanel;
	private JPanel flattenPanel;
	private String imageName;
	private int rowHeight;

	/**
	 * Widths add up as 5, plus 200 for the label, 180 for the padding group, 115 for crop and 175
	 * for the alpha group. That makes currentX end at 675 and the preferred size 685 by 45.
	 */
	public ImageOptionsPanel(vSpaceTexture _texSpace, String _imageName)
	{
		widthField = new JTextField("12");
		loweredBorder = BorderFactory.createLoweredBevelBorder();
		paddingPanel = new JPanel();
		cropPanel = new JPanel();
		flattenPanel = new JPanel();
		rowHeight = 35;

		textureSpace = _texSpace;
		imageName = _imageName;
		int currentX = 5;
		setLayout(null);
		setBorder(BorderFactory.createLoweredBevelBorder());
		JLabel nameLabel = new JLabel(_imageName);
		add(nameLabel);
		nameLabel.setBounds(currentX, 5, 200, rowHeight);
		currentX += 200;

		int paddingCurrentX = 5;
		paddingPanel.setLayout(null);
		paddingPanel.setBorder(loweredBorder);
		paddingBox = new JCheckBox("Padding", true);
		paddingPanel.add(paddingBox);
		paddingBox.setBounds(paddingCurrentX, 5, 90, 25);
		paddingCurrentX += 90;
		paddingCurrentX += 5;
		JLabel widthLabel = new JLabel("width:");
		paddingPanel.add(widthLabel);
		widthLabel.setBounds(paddingCurrentX, 5, 40, 25);
		paddingCurrentX += 40;
		paddingCurrentX += 5;
		paddingPanel.add(widthField);
		widthField.setBounds(paddingCurrentX, 5, 30, 25);
		paddingCurrentX += 30;
		paddingCurrentX += 5;
		// The group width equals the summed offsets: 5+90+5+40+5+30+5 = 180.
		paddingPanel.setBounds(currentX, 5, paddingCurrentX, rowHeight);
		currentX += paddingCurrentX;
		add(paddingPanel);

		int cropCurrentX = 5;
		cropPanel.setLayout(null);
		cropPanel.setBorder(loweredBorder);
		cropBox = new JCheckBox("Crop", true);
		cropBox.setBounds(cropCurrentX, 2, 100, 30);
		cropCurrentX += 100;
		cropPanel.add(cropBox);
		add(cropPanel);
		cropCurrentX += 10;
		cropPanel.setBounds(currentX, 5, cropCurrentX, rowHeight);
		currentX += cropCurrentX;

		int flattenCurrentX = 5;
		flattenPanel.setLayout(null);
		flattenPanel.setBorder(loweredBorder);
		// Starts checked only if the texture space's ignoreAlpha menu item is selected when the
		// row is built; later menu changes do not reach this box.
		flattenBox = new JCheckBox("Erase alpha-channel", _texSpace.menus.ignoreAlpha.isSelected());
		flattenPanel.add(flattenBox);
		flattenBox.setBounds(flattenCurrentX, 2, 160, 30);
		flattenCurrentX += 160;
		flattenPanel.add(flattenBox);
		add(flattenPanel);
		flattenCurrentX += 10;
		flattenPanel.setBounds(currentX, 5, flattenCurrentX, rowHeight);
		currentX += flattenCurrentX;

		setPreferredSize(new Dimension(currentX + 10, 45));
	}

	/**
	 * Overrides Component.getName, so the dialog's name matching uses the image name.
	 */
	public String getName()
	{
		return imageName;
	}

	public boolean getPadding()
	{
		return paddingBox.isSelected();
	}

	public boolean getCrop()
	{
		return cropBox.isSelected();
	}

	public boolean getFlatten()
	{
		return flattenBox.isSelected();
	}

	/**
	 * True when at least one of the three options is checked.
	 */
	public boolean getPreproc()
	{
		return paddingBox.isSelected() || cropBox.isSelected() || flattenBox.isSelected();
	}

	/**
	 * Parses the field on every call; empty or non-numeric text such as "abc" yields 8, while the
	 * default text "12" yields 12.
	 */
	public int getPaddingWidth()
	{
		int ret = 8;
		try
		{
			ret = Integer.parseInt(widthField.getText());
		}
		catch(NumberFormatException nfe)
		{
			ret = 8;
		}

		return ret;
	}
}
