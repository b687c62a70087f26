package com.brivorio.ui;

/**
 * Interface for handling quit request
 */
public interface QuitHandler {
    /**
     * Handles request to quit.
     */
    public void handleQuit();
}
