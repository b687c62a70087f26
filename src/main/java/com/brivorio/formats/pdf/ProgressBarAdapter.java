/*
 * Adapts progress callbacks onto a ProgressPanel: start sets the panel's text and range, completed
 * sets its value, and isInterrupted reports the panel's cancel state. Double arguments are cast to
 * int, which truncates them. Each remaining callback is an empty no-op.
 */
package com.brivorio.formats.pdf;

import com.brivorio.ui.progress.IntervalProgressListener;

/**
 * Progress listener wrapper for progress panel
 */
public class ProgressBarAdapter implements IntervalProgressListener {
	private ProgressPanel progressBar;
	
	public ProgressBarAdapter(ProgressPanel progressBar) {
		this.progressBar = progressBar;
	}
	
	public void setInterval(int value) {
		// No-op
	}
	
    public void start(String msg, double bpc, double epc) {
		progressBar.setText(msg);
		// The cast drops the fraction, so a range of 0.0 to 99.9 becomes 0 to 99; the null first
		// argument is passed through as given.
		progressBar.setMinMax(null, (int) bpc, (int) epc);
    }
    
    public void start(String msg, int bpc, int epc) {
		progressBar.setText(msg);
		progressBar.setMinMax(null, bpc, epc);
    }
    
    public void completed(double pc) {
		progressBar.setValue((int) pc);
    }
    
    public void completed(int pc) {
		progressBar.setValue(pc);
    }
    
    public boolean isInterrupted() {
		return progressBar.isCancelled();
    }
   
    public void progress(double prog) {  } 
    public void message(String msg, int kind) {  }
    public void message(String msg) {  }
    public void title(String title) {  }
	public void post(Object obj) { }

}
