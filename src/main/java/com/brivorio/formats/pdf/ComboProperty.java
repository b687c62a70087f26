package com.brivorio.formats.pdf;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A combo box property editor.
 */
public class ComboProperty extends PropertyEditor
{
	
	private JLabel label;
	private JComboBox combo;
	private String currentValue;
	private String [] values;
	
	/**
	 * Constructor with non-editable combo box and non-right aligned
	 * combo box.
	 * 
	 * @param owner  The PropertyPanel using this control
	 * @param text   The label text
	 * @param key    The Properties key that this property
	 *               corresponds to
	 * @param items  The main items in the combo box
	 * @param values The matching property values for each
	 *               combo box item
	 */
	public ComboProperty( PropertyPanel owner, 
	                      String text,
	                      String key, 
	                      String [] items, 
	                      String [] values )
	{
		this( owner, text, key, items, values, false, false );
	}
		
	/**
	 * Constructor.
	 * 
	 * @param owner   The PropertyPanel using this control
	 * @param text    The label text
	 * @param key     The Properties key that this property
	 *                corresponds to
	 * @param items   The items in the combo box
	 * @param values  The matching property values for each
	 *                combo box item
	 * @param editable true if the combo box is editable
	 * @param rightAlign right-aligned combo box if true
	 */
	public ComboProperty( PropertyPanel owner, 
	                      String text, 
	                      String key, 
	                      String [] items, 
	                      String [] values, 
	                      boolean editable,
	                      boolean rightAlign )
	{
		super.owner = owner;
		super.propertyName = key;
		this.values = values;
		
		// get the current value for this property
		currentValue = owner.properties.getProperty( key );
		boolean selected = false;
		
		combo = new JComboBox( items );
		combo.setEditable( editable );
		// values must line up with items by index, because the combo index is used directly as an
		// index into values, here and in save.
		for ( int i=0; i<values.length; i++ )
		{
			if ( valuesMatch( currentValue, values[i] ) )
			{
				combo.setSelectedIndex( i );
				selected = true;
				break;
			}
		}
		// For an editable combo box the stored text is then shown as typed, and getSelectedIndex
		// returns -1.
		if ( !selected )
			combo.setSelectedItem( currentValue );
		
		label = new JLabel( text );
		owner.components.add( this );
		if ( rightAlign )
		{
			// place the combo box on the right of a separate panel
			JPanel comboPanel = new JPanel();
			comboPanel.setLayout( new BorderLayout() );
			comboPanel.add( new JLabel( "" ), 
			                BorderLayout.WEST ); // add gap
			comboPanel.add( new JLabel( "" ), 
			                BorderLayout.CENTER ); // force alignment
			comboPanel.add( combo, BorderLayout.EAST );
			owner.westPanel.add( comboPanel );
		}
		else
			owner.westPanel.add( combo, BorderLayout.EAST );
		owner.centerPanel.add( new JLabel( text ), BorderLayout.WEST );
	}

	/**
	 * Records the current selected value in the combo box.
	 */
	public void save()
	{
		// Index -1 means typed text that matches no item. Nothing is written in that case, so the
		// stored property keeps its old value.
		if ( combo.getSelectedIndex() != -1 )
			( (PropertyPanel)super.owner ).properties.putProperty( 
							super.propertyName, values[ combo.getSelectedIndex() ] );
	}

	// Try to catch the case when two floating point numbers 
	// may have equal values but aren't precisely equal.
	private boolean valuesMatch( String val1, String val2 )
	{
		try // try floating point 
		{
			float f1 = Float.parseFloat( val1 );
			float f2 = Float.parseFloat( val2 );
			// Numbers within 0.1 count as equal, e.g. "12" matches "12.05" but not "12.2".
			return Math.abs( f1 - f2 ) < 0.1; // accept small rounding differences
		}
		catch ( NumberFormatException e ) 
		{
			// not floating point, just use string equality
		}
		// Reached when either string fails to parse as a float.
		return val1.equals( val2 );
	}
}
