package com.brivorio.ui.progress;

/**
 * Conveys progress data relative to an interval of the current progress.
 */
public interface IntervalProgressListener extends ProgressListener {
	
	/**
	 * Specify the interval in which progress is reported.
	 */
	public void setInterval(int interval);
	
	/**
	 * Call this method to start a new interval without finishing
	 * the previous one.
	 */
	public void start(String title,double from,double to);

	/**
	 * Reports the progress completed so far within the current interval.
	 */
	public void completed(double to);
}
