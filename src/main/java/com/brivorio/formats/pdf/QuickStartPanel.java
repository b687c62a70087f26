package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Welcome panel shown in the main window on start until the user ticks
 * "Don't show" (CheckboxPanel): the steps to put a 3D model into a PDF.
 */
public class QuickStartPanel extends JPanel {

	public QuickStartPanel() {
		setLayout(new BorderLayout());
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
		JLabel title = new JLabel(Translator.get(getClass(), "title"), SwingConstants.CENTER);
		title.setFont(title.getFont().deriveFont(20f));
		add(title, BorderLayout.NORTH);
		JLabel text = new JLabel("<html>" + Translator.get(getClass(), "steps",
				Constants.OPEN, Constants.IMPORT, Constants.EDIT_UI_PROPERTIES, Constants.SAVE) + "</html>");
		text.setVerticalAlignment(SwingConstants.TOP);
		text.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		add(text, BorderLayout.CENTER);
	}
}
