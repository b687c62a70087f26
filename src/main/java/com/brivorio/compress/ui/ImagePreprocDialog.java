/*
 * Shows a modal dialog with one ImageOptionsPanel row per image name and answers per-image option
 * queries from those rows. The constructor builds the rows, sizes the dialog from the row count
 * and wraps the rows in a scroll pane. It leaves the dialog hidden, so the caller must make it
 * visible. The query methods read whatever the rows hold at the time of the call.
 */
package com.brivorio.compress.ui;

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

public class ImagePreprocDialog
	extends JDialog
{
	private Vector imageList;
	private vSpaceTexture textureSpace;
	private Vector rows;
	private ScrollPane scrollPane;
	private JPanel rowsPanel;
	private JPanel outerPanel;
	private Border titledBorder;

	public ImagePreprocDialog(vSpaceTexture _texSpace, Vector _imageList)
	{
		outerPanel = new JPanel();
		titledBorder = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Material Parameters");
		rowsPanel = new JPanel();
		rows = new Vector();
		textureSpace = _texSpace;
		imageList = _imageList;
		setModal(true);
		setResizable(false);
		setVisible(false);
		setTitle("Image Preprocessing Parameters");
		// Places the dialog 50 pixels right of and below the current texture component's screen
		// position, or at 150,150 when there is none.
		Point p = null;
		Component mtWin = _texSpace.getCurrentTexture();
		if(mtWin != null)
			p = mtWin.getLocationOnScreen();
		else
			p = new Point(100, 100);
		setLocation(p.x + 50, p.y + 50);

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new FlowLayout());

		// Each row adds 30 pixels. With 3 images the rows panel is 570 by 170, the dialog 740 by
		// 220 and the scroll pane 720 by 190. From 7 rows on, the dialog stays at 330 and the
		// scroll pane at 300, so further rows scroll.
		int dlgHeight = buildRows();
		rowsPanel.setSize(570, dlgHeight * 30 + 80);
		rowsPanel.validate();

		setSize(740, Math.min(330, dlgHeight * 30 + 130));

		scrollPane = new ScrollPane();
		scrollPane.setSize(720, Math.min(300, dlgHeight * 30 + 100));
		scrollPane.add(rowsPanel);
		outerPanel.add(scrollPane);
		mainPanel.add(scrollPane);

		outerPanel.validate();
		validate();
	}

	/**
	 * Adds rows in list order to a one-column grid and returns the image count for sizing; every
	 * list element must be a String or the cast fails.
	 */
	private int buildRows()
	{
		outerPanel.setBorder(titledBorder);
		rowsPanel.setLayout(new GridLayout(imageList.size(), 1));
		for(int i = 0; i < imageList.size(); i++)
		{
			String name = (String)imageList.elementAt(i);
			ImageOptionsPanel iop = new ImageOptionsPanel(textureSpace, name);
			rows.addElement(iop);
			rowsPanel.add(iop);
		}

		return imageList.size();
	}

	/**
	 * Each lookup scans the rows in order and compares names ignoring case, so with duplicate
	 * names the first row wins; an unknown name gives false.
	 */
	public boolean getPadding(String imgName)
	{
		for(int i = 0; i < rows.size(); i++)
		{
			ImageOptionsPanel iop = (ImageOptionsPanel)rows.elementAt(i);
			if(iop.getName().equalsIgnoreCase(imgName))
				return iop.getPadding();
		}
		
		return false;
	}

	public int getPaddingWidth(String imgName)
	{
		for(int i = 0; i < rows.size(); i++)
		{
			ImageOptionsPanel iop = (ImageOptionsPanel)rows.elementAt(i);
			if(iop.getName().equalsIgnoreCase(imgName))
				return iop.getPaddingWidth();
		}

		// Unknown names get the same width of 8 that a row uses for unparsable text.
		return 8;
	}

	public boolean getCrop(String imgName)
	{
		for(int i = 0; i < rows.size(); i++)
		{
			ImageOptionsPanel iop = (ImageOptionsPanel)rows.elementAt(i);
			if(iop.getName().equalsIgnoreCase(imgName))
				return iop.getCrop();
		}

		return false;
	}

	public boolean getFlatten(String imgName)
	{
		for(int i = 0; i < rows.size(); i++)
		{
			ImageOptionsPanel iop = (ImageOptionsPanel)rows.elementAt(i);
			if(iop.getName().equalsIgnoreCase(imgName))
				return iop.getFlatten();
		}

		return false;
	}

	public boolean getPreproc(String imgName)
	{
		for(int i = 0; i < rows.size(); i++)
		{
			ImageOptionsPanel iop = (ImageOptionsPanel)rows.elementAt(i);
			if(iop.getName().equalsIgnoreCase(imgName))
				return iop.getPreproc();
		}

		return false;
	}
}
