/*
 * Shows one property as a labelled text field inside the owning panel, and writes the edited text
 * back when save is called. Single quotes around the stored value are removed for display and
 * added back on save.
 */
package com.brivorio.formats.pdf;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextProperty extends PropertyEditor
{
	
	/**
	 * This class keeps its own owner field, and save reads the owner from here rather than from
	 * the superclass.
	 */
	private PropertyPanel owner;
	private JTextField textField;
	private String value;
	
	public TextProperty( PropertyPanel owner, String text, String key, boolean rightAlign )
	{
		this.owner = owner;
		super.propertyName = key;
		
		// get the current value
		value = owner.properties.getProperty( key );
		// The stored value must not be null here. For example, 'abc' is shown as abc.
		if ( value.startsWith( "'" ) )
			value = value.substring( 1 ); // remove quote at start
		if ( value.endsWith( "'" ) )
			value = value.substring( 0, value.length() - 1 ); // remove quote at end
		textField = new JTextField( value );
		textField.setPreferredSize( new Dimension( 32, 16 ) );
		
		owner.components.add( this );
		if ( rightAlign )
		{
			// place the text field on the right of a separate panel
			JPanel comboPanel = new JPanel();
			comboPanel.setLayout( new BorderLayout() );
			comboPanel.add( new JLabel( "" ), 
			                BorderLayout.WEST ); // add gap
			comboPanel.add( new JLabel( "" ), 
			                BorderLayout.CENTER ); // force alignment
			comboPanel.add( textField, BorderLayout.EAST );
			owner.westPanel.add( comboPanel );
		}
		else
			owner.westPanel.add( textField, BorderLayout.EAST );
		owner.centerPanel.add( new JLabel( text ), 
			                BorderLayout.WEST );
	}
	
	
	/**
	 * The text is always wrapped in quotes, so abc is stored as 'abc'. This matches the quote
	 * stripping done in the constructor.
	 */
	public void save()
	{
		( (PropertyPanel)owner ).properties.putProperty( 
							super.propertyName, "'" + textField.getText() + "'" );
	}

}
