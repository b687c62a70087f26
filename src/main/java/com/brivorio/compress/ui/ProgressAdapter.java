/*
 * Bridges a progress listener onto a ProgressPanel. Start calls set the label and the bar range,
 * completed calls set the bar value, and isInterrupted reports the panel's cancel flag. Title,
 * message, interval, progress and post calls are ignored.
 */
package com.brivorio.compress.ui;

import com.brivorio.ui.progress.IntervalProgressListener;

public class ProgressAdapter
	implements IntervalProgressListener
{
	private ProgressPanel panel;
	
	public ProgressAdapter(ProgressPanel panel) {
		this.panel = panel;
	}

   public void title(String title) {
   }

   public void message(String msg) {
   }

   public void message(String msg, int options) {
   }
   
   public void setInterval(int interval) {
   }
   
   public void start(String msg, double bpc, double epc) {
   	panel.setText(msg);
      // Double bounds are truncated to int. The null handler means a cancel only sets the panel's
      // flag, which callers must poll through isInterrupted.
      panel.setMinMax(null, (int) bpc, (int) epc);   	
   }
   
   public void start(String msg, int bpc, int epc) {
   	panel.setText(msg);
      panel.setMinMax(null, bpc, epc);   	
   }
   
   public void progress(double prog) {
   }
   
   public void completed(double completed) {
      panel.setValue((int) completed);
   }
   
   public void completed(int completed) {
      panel.setValue(completed);
   }
   
   // test the state of the dialog
   public boolean isInterrupted() {
   	return panel.isCancelled();
   }
   
   public void post(Object message) {
   }
}
