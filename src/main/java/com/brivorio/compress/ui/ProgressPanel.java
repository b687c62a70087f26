/*
 * Shows a label, a green progress bar and a Cancel button in one Swing panel. setMinMax starts a
 * run by storing the cancel handler, setting the bar range and re-enabling Cancel, while reset
 * clears the bar and disables Cancel. Pressing Cancel sets a flag that isCancelled returns and
 * notifies the stored handler, if there is one.
 */
package com.brivorio.compress.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel
	extends JPanel 
 	implements ActionListener
{
	int currentValue;
	JLabel label;
	JButton cancelButton;
	int ignoredMin = -1;
	int reserved = -1;
	long startTime;
	boolean cancelled;
	
	JProgressBar progressBar;
	Cancellable cancelHandler;

	public ProgressPanel() {
		this(150);
	}
	
	public ProgressPanel(int maxLabelWidth) {
		label = new JLabel();
		cancelButton = new JButton("Cancel");
		startTime = System.currentTimeMillis();
		cancelled = false;
	   progressBar = new JProgressBar();
	   label.setText("");
	   label.setPreferredSize(new Dimension(maxLabelWidth, 30));
	   add(label);
	   add(progressBar);
	   add(cancelButton);
	   cancelButton.addActionListener(this);
	   progressBar.setForeground(Color.green);
		this.setVisible(true);
	}
	
	public void setSize(int width, int height) {
	   super.setSize(width, height);
	   // The bar takes the panel width minus the button width and a 20 pixel gap, at a fixed 15
	   // pixel height.
	   progressBar.setSize(width - cancelButton.getWidth() - 20, 15);
	}
	
	public void setValue(Cancellable handler, int value) {
		// Only the handler given to the latest setMinMax can move the bar, so updates from an
		// older run are ignored.
		if (handler == cancelHandler)
			progressBar.setValue(value);
	}
	
	public void setValue(int value) {
			progressBar.setValue(value);
	}
	
	public void setText(String text) {
		label.setText(text);
	}
	
	public void setMinMax(Cancellable handler, int min, int max) {
		cancelHandler = handler;
	   progressBar.setMinimum(min);
	   progressBar.setMaximum(max);
	   progressBar.setValue(min);
	   cancelButton.setEnabled(true);
	   // Each new run clears any earlier cancel.
	   cancelled = false;
		this.setVisible(true);
	}
	
	public void reset() {
	   progressBar.setMinimum(0);
	   progressBar.setMaximum(0);
	   progressBar.setValue(0);
	   setText("");
	   cancelButton.setEnabled(false);
	   cancelled = false;	
		cancelHandler = null;		
	}
	
	/**
	 * Only the Cancel button's events act. The flag is set even when no handler is stored.
	 */
	public void actionPerformed(ActionEvent event) {
   	if (event.getSource() == cancelButton) {
		   cancelled = true;
		   if (cancelHandler != null) {
		   	cancelHandler.cancel();
		   }
   	}		
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
