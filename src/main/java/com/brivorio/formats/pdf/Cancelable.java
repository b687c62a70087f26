package com.brivorio.formats.pdf;

/**
 * Implemented by operations that the caller can stop while they run.
 */
public interface Cancelable {
    /**
     * Cancels the current operation
     */
    public void cancel();
};
