/*
 * Text-field editor for one integer property: it loads the stored value into a field in the
 * owner's panels, warns while the text does not parse as an int, and on save writes the text as
 * typed.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class IntegerProperty extends PropertyEditor implements KeyListener
{
	private String value;
	private JTextField textField;
	
	public IntegerProperty(PropertyPanel owner, String propertyDesc, String propertyName)
{
		super.owner = owner;
		super.propertyName = propertyName;
		
		value = owner.properties.getProperty(propertyName);
		textField = new JTextField(value);
		textField.setPreferredSize(new Dimension(32,16));
		textField.addKeyListener(this);
		owner.components.add(this);
		owner.westPanel.add(textField,BorderLayout.EAST);
		owner.centerPanel.add(new JLabel(propertyDesc),BorderLayout.WEST);
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	
	public void keyReleased(KeyEvent e)
	{
		String value = textField.getText();
		
		// Unlike FloatProperty, a lone "-" or an empty field also brings up the dialog, as does a
		// value outside int range such as "2147483648".
		try
		{
			Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(super.owner,Translator.get(getClass(),"invalid"),Translator.get(getClass(),"title"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public void keyPressed(KeyEvent e)
	{
	}
	
	/**
	 * Writes the raw text without checking it, so text that failed validation is stored unchanged.
	 */
	public void save()
	{
		((PropertyPanel)super.owner).properties.putProperty(super.propertyName, textField.getText());
	}
}
