/*
 * Base tab panel: a west column and a centre column, each a seven-row grid, plus a list of
 * PropertyEditor objects that subclasses fill. The dialog asks the panel to save and to list its
 * editors.
 */
package com.brivorio.formats.pdf;

import com.brivorio.formats.u3d.exporterlite.ViewerPropertySerializer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;

public class PropertyPanel extends JPanel {
    protected ViewerPropertySerializer properties;
    protected JPanel westPanel   = new JPanel();
    protected JPanel centerPanel = new JPanel();

	protected Vector components = new Vector();
	
    public PropertyPanel() {
		westPanel = new JPanel();
        setLayout(new BorderLayout(10, 0));
        westPanel.setLayout(new GridLayout(7, 1, 5, 5));
        add(westPanel, BorderLayout.WEST);
        centerPanel.setLayout(new GridLayout(7, 1, 5, 5));
        add(centerPanel, BorderLayout.CENTER);
    }
    
    /**
     * Calls each editor's save in list order; any element that is not a PropertyEditor causes a
     * ClassCastException.
     */
    public void save() {
        getComponentCount();
        for (int j = 0; j < components.size(); j++) 
			((PropertyEditor) components.elementAt(j)).save();
    }
    
	public Vector getComponentsVector() {
		return components;
	}
}
