package com.brivorio.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

class DialogRepaintListener extends WindowAdapter  {
	private int threshold = 2;  // number of paintComponent calls after the window opened before a repaint is scheduled
	private int delayMillis = 50;  // number of ms to pause before repainting

	/**
	 * Every paint up to the threshold is counted from zero only after windowOpened resets it, so
	 * painting before the window opens never triggers a repaint.
	 */
	private int paintCount = threshold; // no repaint until the window has opened
	private final OptionDialogs dialog;

	public DialogRepaintListener(OptionDialogs dialog) {
	    super();
	    this.dialog = dialog;
	}
	/**
	 * With threshold 2, the second paint after opening schedules exactly one repaint. Later paints
	 * are ignored until windowOpened runs again.
	 */
	public void paintComponentCalled() {
		if (paintCount < threshold) {
			paintCount++;
			if (paintCount == threshold) {
				scheduleRepaint();
			}
		}
	return;
	}
	public void windowOpened(WindowEvent ev) {
		paintCount = 0;
	}
	private void scheduleRepaint() {
		ActionListener taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Repaints the enclosing window instead of the option pane, with its class looked
				// up once and cached in OptionDialogs.windowClass.
				SwingUtilities.getAncestorOfClass(((OptionDialogs.windowClass==null)?(OptionDialogs.windowClass=OptionDialogs.classForName("java.awt.Window")):OptionDialogs.windowClass),dialog).repaint();
			}
	    };
		Timer timer = new Timer(delayMillis, taskPerformer);
		// One-shot: fires once, delayMillis after the threshold paint.
		timer.setRepeats(false);
		timer.start();
	}
}
