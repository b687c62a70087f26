/*
 * Edits one colour-valued property of a PropertyPanel. The stored string is converted to a Color
 * through JsColor and shown as a clickable swatch. Clicking opens a colour chooser, and the result
 * is written back in JsColor form only when save is called. The constructor also registers this
 * editor in the panel's components list and adds the swatch and its caption to the panel's west
 * and center columns.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ColorProperty extends PropertyEditor implements MouseListener {
	private String propertyValue;
	private JPanel swatch;
	private JLabel label;
	private Color color;

	public ColorProperty(PropertyPanel panel, String text, String propName)
	{
		super.owner = panel;
		super.propertyName = propName;
		propertyValue = panel.properties.getProperty(propName);
		swatch = new JPanel();
		swatch.setSize(new Dimension(40, 40));
		swatch.setPreferredSize(new Dimension(40, 40));
		swatch.addMouseListener(this);
		color = new JsColor(propertyValue).getColor();
		swatch.setBackground(color);
		swatch.setBorder(BorderFactory.createRaisedBevelBorder());
		panel.components.add(this);
		JPanel temp = new JPanel();
		temp.setLayout(new BorderLayout());
		temp.add(new JLabel(""), BorderLayout.WEST);
		temp.add(new JLabel(""), BorderLayout.CENTER);
		temp.add(swatch, BorderLayout.EAST);
		panel.westPanel.add(temp);
		panel.centerPanel.add(new JLabel(text));
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
		Color picked = JColorChooser.showDialog(super.owner, Translator.get(getClass(), "pick"), color);
		// A cancelled chooser returns null, which keeps the previous colour.
		if (picked != null) {
			color = picked;
			swatch.setBackground(color);
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void save()
	{
		// Nothing reaches the properties until this runs; picking a colour on its own only changes
		// the swatch.
		String jsColor = JsColor.getJSColor(color);
		((PropertyPanel)super.owner).properties.putProperty(propertyName, jsColor);
	}

}
