/*
 * Text-field editor for one floating-point property: it loads the stored value, or a given
 * default, into a field placed in the owner's panels, warns on each key release while the text
 * does not parse, and on save writes the text back, or "0" if it does not parse.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FloatProperty extends PropertyEditor implements KeyListener
{
	private PropertyPanel owner;
	private String value;
	private JTextField textField;
	
	public FloatProperty(PropertyPanel owner, String propertyDesc, String propertyName, boolean alignRight)
	{
		this(owner,propertyDesc,propertyName,alignRight,null);
	}

	public FloatProperty(PropertyPanel owner, String propertyDesc, String propertyName, boolean alignRight, String defaultVal)
	{
		this.owner = owner;
		super.propertyName = propertyName;
		
		value = owner.properties.getProperty(propertyName);
		// A non-null defaultVal replaces the stored value even when one exists, not only when it
		// is missing.
		if (defaultVal!=null)
			value = defaultVal;
		
		textField = new JTextField(value);
		textField.setPreferredSize(new Dimension(32,16));
		textField.addKeyListener(this);
		owner.components.add(this);
		// The right-aligned form puts the field at the east edge of a BorderLayout panel, with
		// empty labels taking the west and center space.
		if (alignRight)
		{
			JPanel temp = new JPanel();
			temp.setLayout(new BorderLayout());
			temp.add(new JLabel(""), BorderLayout.WEST);
			temp.add(new JLabel(""), BorderLayout.CENTER);
			temp.add(textField,BorderLayout.EAST);
			owner.westPanel.add(temp);
		}
		else owner.westPanel.add(textField,BorderLayout.EAST);
		owner.centerPanel.add(new JLabel(propertyDesc),BorderLayout.WEST);
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	
	public void keyReleased(KeyEvent e)
	{
		String value = textField.getText();
		// A lone "-" is let through so a negative number can be typed; an empty field or text such
		// as "1.2x" fails parseFloat and shows the error dialog on every key release.
		if (!value.equals("-")) {
			try
			{
				Float.parseFloat(value);
			} 
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(owner,Translator.get(getClass(),"invalid"),Translator.get(getClass(),"title") , JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public void keyPressed(KeyEvent e)
	{
	}
	
	public void save()
	{
		try
		{
			// parseFloat also accepts forms such as "1e3" or "NaN", which are then saved exactly
			// as typed.
			Float.parseFloat(textField.getText());
			owner.properties.putProperty(propertyName, textField.getText());
		} 
		catch (NumberFormatException ex)
		{
			// Text that does not parse is stored as "0" rather than leaving the old value.
			owner.properties.putProperty(propertyName, "0");		
		}
	}
}
