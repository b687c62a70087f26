package com.brivorio.ui.progress;

/**
 * A progress bar listener.
 */
public interface ProgressListener {

	/** Indicates an informational message */
	public final static int MSG_INFO=0;
	/** Indicates a warning */
	public final static int MSG_WARNING=1;
	/** Indicates an error */
	public final static int MSG_ERROR=2;

	/**
	 * Reports progress from 0-1
	 */	
	public void progress(double d);
	
	/**
	 * Reports a message of the given type (MSG_INFO, MSG_WARNING or MSG_ERROR).
	 */	
	public void message(String message, int type);
	
	/**
	 * Put a message in the text display of the ProgressBar.
	 */	
	public void message(String message);
	
	/**
	 * Sets the current title of the object.
	 */	
	public void title(String message);
		
	/**
	 * Posts an object to the listener.
	 */
	public void post(Object o);

	/**
	 * Polls if the program is interrupted.
	 */	
	public boolean isInterrupted();
}
