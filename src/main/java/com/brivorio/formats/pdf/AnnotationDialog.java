/*
 * Shows a strip in the main frame asking the user to confirm drawing or editing annotation areas
 * on a page. A background thread blinks the label red and black until OK or Cancel is pressed. OK
 * starts the import for the stored page and mode. Cancel returns to the Acrobat view, reopens the
 * file, deletes drawn annotations and re-enables the menu. The frame stays non-resizable until a
 * button is pressed.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AnnotationDialog extends JPanel implements ActionListener, Runnable {

	private JPanel buttonPanel = new JPanel();
	private JLabel label;
	private JButton okButton = new JButton(Translator.get(null, "ok"));
	private JButton cancelButton = new JButton(Translator.get(null, "cancel"));
	private int pageNo;
	private boolean editMode;
	private boolean done = false;

	public AnnotationDialog(int pageNo, boolean layout)	{
		this.pageNo = pageNo;
		editMode = layout;
		setLayout(new FlowLayout(FlowLayout.CENTER));
		if (layout) {
			label = new JLabel(Translator.get(getClass(), "edit"));
		}
		else {
			label = new JLabel(Translator.get(getClass(), "draw"));
		}

		add(label);
		add(okButton);
		add(cancelButton);
		// Adding a component that is already in this container moves it, so after this branch the
		// order is OK then Cancel on Windows, and Cancel then OK elsewhere.
		if (My3DPDF.isRunningOnWindows) {
			add(okButton);
			add(cancelButton);
		}
		else {
			add(cancelButton);
			add(okButton);
		};
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		new Thread(this).start();
		My3DPDF.this_My3DPDF.setResizable(false);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			My3DPDF.this_My3DPDF.setMessage("");
			My3DPDF.this_My3DPDF.getProject().doImport(pageNo, editMode);
		}
		else {
			My3DPDF.this_My3DPDF.setMessage("");
			My3DPDF.this_My3DPDF.show((JPanel) My3DPDF.this_My3DPDF.acrobatPanel);
			try {
				My3DPDF.this_My3DPDF.acrobatPanel.openFile();
			} catch (Exception ex) { }
			My3DPDF.this_My3DPDF.annotationPanel.deleteAnnotations();
			My3DPDF.this_My3DPDF.menu.setEnabled(true);
		}
		// Setting this ends the loop in run, which stops the blinking within about one second.
		done = true;
		My3DPDF.this_My3DPDF.setResizable(true);
	}

	public void run() {
		boolean red = false;
		while(!done) {
			try { Thread.sleep(1000); } catch (InterruptedException e) {};
			if (red) {
				label.setForeground(Color.red);
			}
			else {
				label.setForeground(Color.black);
			}
			red = !red;
		}
	}
}
