package com.brivorio.compress.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Button with toggle and label for image thumbnails.
 */
public class ThumbnailPanel extends JPanel
		implements ActionListener {
	private ThumbnailBrowser listener;
	private JToggleButton toggle;
	private JLabel label;
	private ImageIcon icon;
	private String name;
	private String thumbnailName;
	private ThumbnailManager manager;

	private Color color;

	/**
	 * Creates a thumbnail panel with the given image.
	 */
	public ThumbnailPanel(ThumbnailBrowser listener,
			ThumbnailManager manager, String name, String thumbnailName) {
		this.listener = listener;
		this.name = name;
		this.thumbnailName = thumbnailName;
		this.manager = manager;

		// Tries first without registering. On null, waitForImage() registers this panel so
		// create() can call imageReady(). The toggle is then built without an icon.
		icon = manager.getThumbnailImage(thumbnailName);
		if(icon==null){
			// wait for the thumbnail to be created
			waitForImage();
		}
		// Add toggle button and label to panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createRaisedBevelBorder());
		toggle = new JToggleButton(icon);
		toggle.addActionListener(this);
		label = new JLabel(name);
		// fixed maximum size for the label
		label.setMaximumSize(new Dimension(134, 40));
		label.setForeground(Color.red);
		this.add(label);
		this.add(toggle);
		this.validate();
	}

	/**
	 * Enable or disable the toggle button
	 *
	 * @param enable
	 */
	public void setEnabled(boolean enable){
		toggle.setEnabled(enable);
	}

	// Reset button
	public void reset() {
		toggle.setSelected(false);
	}

	public void setInfo(String text) {
		toggle.setToolTipText(text);
	}

	public void setIcon(ImageIcon icon) {
		toggle.setIcon(icon);
	}

	public String getText() {
		return label.getText();
	}

	public Rectangle getThumbnailSize(){
		// Always returns null.
		return null;
	}

	public String getThumbnailName(){
		return thumbnailName;
	}

	public void waitForImage(){
		icon = manager.getThumbnailImage(thumbnailName, this);
	}

	public void imageReady(){
		icon = manager.getThumbnailImage(thumbnailName, this);
		// Still missing: the call above has registered the panel again, so it keeps waiting.
		if(icon == null){
			return;
		}

		toggle.setIcon(icon);
		this.validate();

		// The browser is told only after the new icon is in place.
		listener.updateInfo(name,this);
	}

	/*  Called by thumbnail button */
	public void actionPerformed(ActionEvent event) {
		listener.click(name,this);
	}

	/**
	 * Set the panel color
	 */
	public void setColor(Color color) {
		this.label.setForeground(color);
	}
}
