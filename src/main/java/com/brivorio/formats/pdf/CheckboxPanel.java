/*
 * Shows a single checkbox whose state is written to the persisted DONT_SHOW setting every time it
 * changes.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CheckboxPanel extends JPanel implements ItemListener{

	private JCheckBox checkBox = new JCheckBox(Translator.get(getClass(), "dontShowQuickStart"));

	public static String prop = "DONT_SHOW";

	public CheckboxPanel(JPanel panel) {
		add(checkBox);
		setVisible(true);
		validate();
		checkBox.addItemListener(this);
	}

	 
	public void itemStateChanged(ItemEvent e)
	{
		// Each toggle writes the setting and saves the settings at once.
		Settings.putBoolean(prop, ((JCheckBox)e.getItem()).isSelected());
		Settings.save();
	}
}
